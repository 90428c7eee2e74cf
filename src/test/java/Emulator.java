import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/**
 * Starts the game once per test JVM on MicroEmulator, headless, and plays it through the
 * emulator's own key events.
 */
public class Emulator {
    /**
     * Only the first call launches the game; later calls return the running instance, so all tests
     * in one JVM share one game and its variables.
     */
    public static Main start() throws Exception {
        if (Main.instance == null) {
            // A fresh home for each JVM, so the file record stores start empty.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
            launch();
            // Tests read loaded assets straight away, so a non-null instance alone is not enough.
            waitFor(() -> Main.instance != null && Main.instance.loaded, 20000);
            // the title, then the main menu
            focus(Main.instance);
        }
        return Main.instance;
    }

    /** Starts the MIDlet; the record stores are files under user.home. */
    public static void launch() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Main"});
    }

    /** Waits until the page on the menu has its focus; a key the frame it is set is not taken. */
    public static void focus(Main main) throws Exception {
        // focusIndex is -1 while nothing on the page can take the focus.
        waitFor(() -> main.menuShown && main.menuScreen.focusIndex >= 0, 10000);
        Thread.sleep(100);
    }

    /** Has the menu follow a link to url and waits for the page named name. */
    public static void open(Main main, String url, String name) throws Exception {
        // the loop's own page change in the frame under way would drop the target
        Thread.sleep(100);
        // The menu loop picks this up on a later frame. The page must then be shown within 3 s.
        main.menuScreen.pendingTarget = url;
        waitFor(() -> name.equals(main.menuScreen.currentPage.nodeName), 3000);
    }

    /** The text of the page's element that starts with prefix. */
    public static String text(MarkupLayout page, String prefix) {
        for (Object value : page.values) {
            if (value instanceof String && ((String) value).startsWith(prefix)) {
                return (String) value;
            }
        }
        // Null when no element matches, which callers use as "not shown yet".
        return null;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * The check always runs at least once, even for 0 ms. An exception from it ends the wait at
     * once.
     */
    public static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError, so JUnit reports a time-out as a failed test.
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key given as a game action (Canvas.UP, FIRE, ...). */
    public static void press(int gameAction) throws Exception {
        // The key code comes from the game's own canvas, so it matches the emulated device.
        key(Main.instance.displayCanvas.getKeyCode(gameAction));
    }

    public static void key(int keyCode) throws Exception {
        // The pauses keep the press and release apart, so each key takes at least 120 ms.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** The left soft key: "Meny" in the game, "Velg" in the menus. */
    public static void softKey() throws Exception {
        key(-6);
    }

    public static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only the runtime class itself, so a field of a superclass throws
        // NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Field.set unwraps a boxed value for a primitive field, as in set(level, "direction", 0).
        field.set(target, value);
    }

    /** Picks "Nytt spill" on the page that is up and waits for the level to be in play. */
    public static Object newGame(Main main) throws Exception {
        focus(main);
        // Fire starts a game only if the first link has the focus.
        assertEquals(":new", main.menuScreen.currentPage.keys[MarkupLayout.focusIndex]);
        press(Canvas.FIRE);
        // State 3 does not last, so its texts are read as soon as it appears, before play (state
        // 1).
        waitFor(() -> main.state == 3, 2000);
        assertEquals("Brett 1", get(main, "levelText"));
        assertEquals("Forsøk igjen: 3", get(main, "retryText"));
        waitFor(() -> main.state == 1, 5000);
        return get(main, "level");
    }

}
