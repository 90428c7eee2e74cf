/*
 * Checks, on the level the started game holds, that 72 sprite frames (the first 22 pixels wide)
 * and a 21 × 22 tile grid were loaded and MarkupLayout image 5 exists, then that the menu comes up
 * showing Meny.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsSpritesAndLevelFromTheShippedFiles() throws Exception {
        Main main = Emulator.start();
        Object level = Emulator.get(main, "level");
        Image[] frames = (Image[]) Emulator.get(level, "frames");
        for (int i = 0; i < 72; i++) {
            assertNotNull("frame " + i, frames[i]);
        }
        assertEquals(22, frames[0].getWidth());
        TileSetData data = (TileSetData) Emulator.get(level, "levelData");
        assertEquals(21 * 22, data.tiles[0].length);
        assertNotNull(MarkupLayout.images[5]);
        // The menu can come up well after loaded is set, since the title is shown before it.
        Emulator.waitFor(() -> main.menuShown, 8000);
        assertEquals("Meny", main.menuScreen.currentPage.nodeName);
    }
}
