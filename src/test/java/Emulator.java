import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/**
 * Starts the game once per test JVM on MicroEmulator, headless, and plays it through the
 * emulator's own key events.
 */
public class Emulator {
    public static Main start() throws Exception {
        if (Main.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Main"});
        }
        waitFor(() -> Main.instance != null && Main.instance.loaded, 20000);
        return Main.instance;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key given as a game action (Canvas.UP, FIRE, ...). */
    public static void press(int gameAction) throws Exception {
        key(Main.instance.displayCanvas.getKeyCode(gameAction));
    }

    public static void key(int keyCode) throws Exception {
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
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
