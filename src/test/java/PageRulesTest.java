/*
 * Opens test pages with Emulator.open and walks their links with follow, which presses DOWN a
 * given number of times, checks the focused link's key, fires and waits for the named page. The
 * tests cover relative links, a fragment link, a missing page, a table wider than the page and a
 * page of many links.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Focus order and link resolution, on test pages under /pages. */
public class PageRulesTest {
    Main main;

    void open(String url, String name) throws Exception {
        Emulator.open(main, url, name);
        Emulator.focus(main);
    }

    void follow(int downs, String key, String name) throws Exception {
        for (int i = 0; i < downs; i++) {
            Emulator.press(Canvas.DOWN);
        }
        assertEquals(key, main.menuScreen.currentPage.keys[MarkupLayout.focusIndex]);
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> name.equals(main.menuScreen.currentPage.nodeName), 3000);
    }

    @Test
    public void linksResolveAgainstThePageAndAMissingPageBringsBackTheMainMenu() throws Exception {
        main = Emulator.start();
        open("/pages/a", "A");
        // The relative link "b" on /pages/a resolves to /pages/b.
        follow(0, "b", "B");
        assertEquals("/pages/b", main.menuScreen.currentPage.url);
        open("/pages/a", "A");
        follow(1, "#c", "C");
        open("/pages/a", "A");
        // Down, down, up leaves the focus on the second link, so one more down reaches "mangler";
        // that missing page brings back "Meny".
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.UP);
        follow(1, "mangler", "Meny");
    }

    @Test
    public void aTableWiderThanThePageAndAPageOfManyLinksAreShown() throws Exception {
        main = Emulator.start();
        // the last column of the table is empty
        open("/pages/tabell", "Tabell");
        follow(0, "b", "B");
        // more than 64 links
        open("/pages/mange", "Mange");
        // On the page of more than 64 links the first focus is "b#1".
        assertEquals("b#1", main.menuScreen.currentPage.keys[MarkupLayout.focusIndex]);
    }
}
