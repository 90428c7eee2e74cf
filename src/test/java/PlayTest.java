import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A game played through the program's own loop to a cleared level. */
public class PlayTest {
    /**
     * Must stay equal to GameOverTest.START.
     */
    static final int START = 12 * 21 + 10;

    static int pixel(Image image) {
        int[] rgb = new int[1];
        // One pixel from the middle of the tile.
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0];
    }

    @Test
    public void clearedLevelGoesOnToTheNextLevel() throws Exception {
        Main main = Emulator.start();
        Object level = Emulator.newGame(main);
        byte[] maze = (byte[]) Emulator.get(level, "mazeTiles");
        int wallColour = pixel(((Image[]) Emulator.get(level, "tiles"))[5]);
        // all dots and power items but the one beside the player's start are eaten
        int items = 0, powers = 0;
        for (int i = 0; i < maze.length; i++) {
            // Codes from 25 are eaten: 27 and up count as items, 25 and 26 as powers.
            if (maze[i] >= 25 && i != START - 1) {
                if (maze[i] >= 27) items++; else powers++;
                maze[i] = -1;
            }
        }
        // The counters are set to match the tiles cleared here.
        Emulator.set(level, "itemsEaten", items);
        Emulator.set(level, "powersEaten", powers);
        Emulator.waitFor(() -> main.state == 4, 10000);
        // Only the dot left beside the start gives points: 1.
        assertEquals(1, main.score);
        Emulator.waitFor(() -> main.state == 3, 5000);
        assertEquals("Brett 2", Emulator.get(main, "levelText"));
        assertEquals(3, main.lives);
        Emulator.waitFor(() -> main.state == 1, 5000);
        // a fresh maze in the next wall colours
        assertEquals(27, maze[START - 1]);
        assertNotEquals(wallColour, pixel(((Image[]) Emulator.get(level, "tiles"))[5]));
    }
}
