/*
 * Opens test pages through Emulator.open and works them with key events and the TextBox the menu
 * screen raises for a field, checking MarkupLayout's static variables, the page's metrics or the
 * page reached. One test runs PageServer on a free port and points the variable "server" at it so
 * pages load and post over HTTP. All tests share the Main started once per JVM, and the static
 * variables carry over between tests, so each sets what it reads.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import server.PageServer;

/** Forms, timed pages, pages from the server and purchase targets, on test pages under /pages. */
public class PageFeaturesTest {
    Main main;

    @Before
    public void setUp() throws Exception {
        main = Emulator.start();
    }

    Object focused() {
        return main.menuScreen.currentPage.keys[MarkupLayout.focusIndex];
    }

    DisplayAccess display() {
        // The emulator's display access, used both to read which displayable is up and to deliver
        // commands to it.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Fire on the focused field, then the given text and command in the box that opens. */
    TextBox type(String text, String command) throws Exception {
        // Fire opens the box for the focused field; the test waits for it before setting text.
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> display().getCurrent() instanceof TextBox, 2000);
        TextBox box = (TextBox) display().getCurrent();
        assertEquals("Tast inn verdi", box.getTitle());
        box.setString(text);
        // The command object is read from menuScreen by field name ("okCommand" or
        // "cancelCommand") and delivered as if chosen; waiting for menuScreen to be current again
        // lets later key presses reach the page.
        display().commandAction((Command) Emulator.get(main.menuScreen, command), box);
        Emulator.waitFor(() -> display().getCurrent() == main.menuScreen, 2000);
        return box;
    }

    @Test
    public void inputFieldsWriteTheirVariable() throws Exception {
        Emulator.open(main, "/pages/form", "Skjema");
        Emulator.focus(main);
        assertEquals("navn", focused());
        type("Ola", "okCommand");
        assertEquals("Ola", MarkupLayout.getVar("navn", null));
        // Cancel leaves the value stored by the earlier OK, so "Per" never reaches the variable.
        type("Per", "cancelCommand");
        assertEquals("Ola", MarkupLayout.getVar("navn", null));
        Emulator.press(Canvas.DOWN);
        assertEquals("alder", focused());
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> display().getCurrent() instanceof TextBox, 2000);
        try {
            ((TextBox) display().getCurrent()).setString("4x");
            fail("a numeric field takes digits only");
        } catch (IllegalArgumentException expected) {
        }
        // The box left open by the refused text is cancelled before typing again.
        display().commandAction((Command) Emulator.get(main.menuScreen, "cancelCommand"), display().getCurrent());
        Emulator.waitFor(() -> display().getCurrent() == main.menuScreen, 2000);
        type("42", "okCommand");
        assertEquals("42", MarkupLayout.getVar("alder", null));
    }

    @Test
    public void togglesListTheirFlagsInTheVariable() throws Exception {
        Emulator.open(main, "/pages/form", "Skjema");
        Emulator.focus(main);
        assertEquals("navn", focused());
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        assertEquals("farge.rod", focused());
        // Fire on rod, down to bla, fire: "bla;rod". Fire on bla again clears it, leaving "rod".
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals("bla;rod", MarkupLayout.getVar("farge", null));
        Emulator.press(Canvas.FIRE);
        assertEquals("rod", MarkupLayout.getVar("farge", null));
        // a radio button clears the others of its group
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals("lett", MarkupLayout.getVar("niva", null));
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals("vanskelig", MarkupLayout.getVar("niva", null));
        // shown again, the page shows the flags that are set
        Emulator.open(main, "/pages/b", "B");
        Emulator.open(main, "/pages/form", "Skjema");
        MarkupLayout page = main.menuScreen.currentPage;
        for (int i = 0; i < page.keys.length; i++) {
            // Each element has six metrics words; the elements whose fifth word has 0x200 under
            // mask 0xF00 are checked, and a negative word must match the flag being set, true only
            // for farge.rod and niva.vanskelig.
            if (page.keys[i] != null && (page.metrics[i * 6 + 4] & 0xF00) == 0x200) {
                boolean set = page.keys[i].equals("farge.rod") || page.keys[i].equals("niva.vanskelig");
                assertEquals(page.keys[i].toString(), set, page.metrics[i * 6 + 4] < 0);
            }
        }
    }

    @Test
    public void timedPagesAndRedirectsGoOn() throws Exception {
        Emulator.open(main, "/pages/vent", "Vent");
        // Opened again, the page moves on to B by itself within the 3 s that open waits.
        Emulator.open(main, "/pages/vent", "B");
        Emulator.open(main, "/pages/lenge", "Lenge");
        Thread.sleep(200);
        // Fire 200 ms after Lenge appears brings B.
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> "B".equals(main.menuScreen.currentPage.nodeName), 2000);
        Emulator.open(main, "/pages/videre", "B");
        // Reached through /pages/videre, the page keeps the url /pages/b.
        assertEquals("/pages/b", main.menuScreen.currentPage.url);
    }

    @Test
    public void pagesComeFromTheServerAndFormsArePosted() throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        // The copied file "svar" is what the server returns for /svar; port 0 takes a free port,
        // and its number goes into "server".
        Files.copy(getClass().getResourceAsStream("/server/svar"), new File(folder, "svar").toPath());
        HttpServer server = PageServer.start(folder, 0);
        try {
            MarkupLayout.putVar("server", "http://127.0.0.1:" + server.getAddress().getPort());
            MarkupLayout.putVar("navn", "Ola");
            MarkupLayout.putVar("alder", "42");
            Emulator.open(main, "/pages/server", "Tjener");
            Emulator.focus(main);
            // First link: the Svar page is fetched from the server.
            Emulator.press(Canvas.FIRE);
            Emulator.waitFor(() -> "Svar".equals(main.menuScreen.currentPage.nodeName), 5000);
            Emulator.open(main, "/pages/server", "Tjener");
            Emulator.focus(main);
            Emulator.press(Canvas.DOWN);
            Emulator.press(Canvas.FIRE);
            // Second link: the server appends the path and the form body to "posted", built from
            // the variables navn and alder set above.
            Emulator.waitFor(() -> new File(folder, "posted").exists(), 5000);
            Emulator.waitFor(() -> "Svar".equals(main.menuScreen.currentPage.nodeName), 5000);
            assertEquals("/svar navn=Ola&alder=42\n", new String(Files.readAllBytes(new File(folder, "posted").toPath())));
            Emulator.open(main, "/pages/server", "Tjener");
            Emulator.focus(main);
            Emulator.press(Canvas.DOWN);
            Emulator.press(Canvas.DOWN);
            // Third link: the test expects the main menu.
            Emulator.press(Canvas.FIRE);
            Emulator.waitFor(() -> "Meny".equals(main.menuScreen.currentPage.nodeName), 5000);
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anItemThatIsNotInTheListIsRefused() throws Exception {
        Emulator.open(main, "/pages/kjop", "Kjøp");
        MarkupLayout shop = main.menuScreen.currentPage;
        Emulator.focus(main);
        // Fire on the shop's target; the test expects a page whose text starts "Du har ikke
        // tilgang til dette" and that holds MarkupLayout.images[1].
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(() -> Emulator.text(main.menuScreen.currentPage, "Du har") != null, 3000);
        assertTrue(Emulator.text(main.menuScreen.currentPage, "Du har").startsWith("Du har ikke tilgang til dette"));
        assertTrue(java.util.Arrays.asList(main.menuScreen.currentPage.values).contains(MarkupLayout.images[1]));
        Emulator.focus(main);
        Emulator.press(Canvas.FIRE);
        // Fire again must return the very same shop page object, and "ekstra" must stay
        // unpurchased.
        Emulator.waitFor(() -> main.menuScreen.currentPage == shop, 3000);
        assertFalse(main.isPurchased("ekstra"));
    }
}
