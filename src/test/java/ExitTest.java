import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheGameAndTheNextStartReadsTheSavedHighScoreAndVariables() throws Exception {
        Main main = Emulator.start();
        // Written straight to the store, so the next run must read 42 from the record, not from
        // memory.
        GameCanvas.saveRecord("", "42");
        // a page marks the variable "navn" persistent
        main.menuScreen.loadPage("/pages/persist");
        MarkupLayout.putVar("navn", "Kari");
        MarkupLayout.saveVars();
        // "Avslutt" is the third link of the main menu
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.waitFor(() -> ":exit".equals(main.menuScreen.currentPage.keys[MarkupLayout.focusIndex]), 2000);
        Emulator.press(Canvas.FIRE);
        // The old MIDlet stops being current once the exit has run.
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != main, 3000);
        // started again, as on a phone, with none of the last run's variables
        MarkupLayout.variables.clear();
        Emulator.launch();
        // The static field still holds the old instance until the new one replaces it.
        Emulator.waitFor(() -> Main.instance != main && Main.instance.loaded, 10000);
        Main next = Main.instance;
        Emulator.focus(next);
        assertEquals("Rekord: 42", Emulator.text(next.menuScreen.currentPage, "Rekord"));
        assertEquals("Kari", MarkupLayout.getVar("navn", null));
    }
}
