/*
 * Drives the shared game's menus by key events and checks the outcome through menuScreen's current
 * page, its focus and its scroll. The help test scrolls a long page until its last link takes the
 * focus, follows it and expects the menu back at scroll 0. The in-game test opens the pause page
 * with the soft key, resumes, then gives up and expects the score page.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu, its help page, and the in-game menu. */
public class MenuTest {
    static Object focused(Main main) {
        // Reads the key through the static MarkupLayout.focusIndex, while menuScreen.focusIndex,
        // checked for -1 below, is a separate field.
        return main.menuScreen.currentPage.keys[MarkupLayout.focusIndex];
    }

    @Test
    public void helpPageScrollsAndLeadsBackToTheMenu() throws Exception {
        Main main = Emulator.start();
        Emulator.focus(main);
        Emulator.press(Canvas.DOWN);
        assertEquals("h", focused(main));
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> "Hjelp".equals(main.menuScreen.currentPage.nodeName), 2000);
        // "Tilbake" is below the screen: down scrolls until it can take the focus
        assertEquals(-1, main.menuScreen.focusIndex);
        // At most 40 presses, so a focus that never arrives fails the assertions below instead of
        // hanging.
        for (int i = 0; i < 40 && main.menuScreen.focusIndex < 0; i++) {
            Emulator.press(Canvas.DOWN);
        }
        assertTrue(main.menuScreen.scrollY > 0);
        assertEquals(":menu", focused(main));
        // fire counts once the scroll step has ended
        Thread.sleep(300);
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> "Meny".equals(main.menuScreen.currentPage.nodeName), 2000);
        assertEquals(0, main.menuScreen.scrollY);
    }

    @Test
    public void inGameMenuResumesOrGivesUpTheGame() throws Exception {
        Main main = Emulator.start();
        Object level = Emulator.newGame(main);
        // A score above zero shows play is under way before the menu is opened.
        Emulator.waitFor(() -> main.score > 0, 4000);
        Emulator.softKey();
        Emulator.waitFor(() -> main.menuShown, 2000);
        assertEquals("Pause", main.menuScreen.currentPage.nodeName);
        Sprite player = (Sprite) Emulator.get(level, "player");
        // x sampled, then compared 300 ms later: any movement would mean the level kept updating
        // behind the menu.
        int x = player.x;
        Thread.sleep(300);
        assertEquals("the game stands while the menu is up", x, player.x);
        assertEquals(":back", focused(main));
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> !main.menuShown, 2000);
        assertEquals(1, main.state);

        Emulator.softKey();
        Emulator.waitFor(() -> main.menuShown, 2000);
        Emulator.press(Canvas.DOWN);
        assertEquals(":exit", focused(main));
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> main.state == 0 && main.menuShown, 3000);
        // The wait ends when the page's node keyed "" is the page itself; the test then expects
        // equal Poeng and Rekord lines, since this score becomes the high score.
        Emulator.waitFor(() -> main.menuScreen.currentPage.nodes.get("") == main.menuScreen.currentPage, 2000);
        assertEquals("NY REKORD!", main.menuScreen.currentPage.nodeName);
        assertEquals("Poeng: " + main.score, Emulator.text(main.menuScreen.currentPage, "Poeng"));
        assertEquals("Rekord: " + main.score, Emulator.text(main.menuScreen.currentPage, "Rekord"));
    }
}
