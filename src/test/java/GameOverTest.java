import static org.junit.Assert.*;

import org.junit.Test;

/** A game played through the program's own loop until the last life is lost. */
public class GameOverTest {
    /**
     * 12 * 21 + 10 = 262. This must stay equal to PlayTest.START.
     */
    static final int START = 12 * 21 + 10;

    @Test
    public void lostLivesEndTheGameAndKeepTheScore() throws Exception {
        Main main = Emulator.start();
        Object level = Emulator.newGame(main);
        byte[] maze = (byte[]) Emulator.get(level, "mazeTiles");
        for (int life = 3; life > 0; life--) {
            Emulator.waitFor(() -> main.state == 1 && (Integer) Emulator.get(level, "state") >= 0, 5000);
            // A score above 0 means the dot at START has been eaten, which the check inside the
            // loop relies on.
            Emulator.waitFor(() -> main.score > 0, 2000);
            // a ghost is put where the player is
            Sprite ghost = ((Sprite[]) Emulator.get(level, "ghosts"))[0];
            Sprite player = (Sprite) Emulator.get(level, "player");
            ghost.mode = 0;
            // With state 0 the touch costs a life. With state 1 the ghost is eaten instead (see
            // MazeRulesTest).
            ghost.state = 0;
            ghost.x = player.x;
            ghost.y = player.y;
            if (life > 1) {
                Emulator.waitFor(() -> main.state == 3, 5000);
                assertEquals("Forsøk igjen: " + (life - 1), Emulator.get(main, "retryText"));
                Emulator.waitFor(() -> main.state == 1, 5000);
                // the dot eaten at the start stays eaten
                assertEquals(-1, maze[START]);
            }
        }
        Emulator.waitFor(() -> main.state == 2, 5000);
        // The score is read in state 2, before the game returns to the menu.
        int score = main.score;
        Emulator.waitFor(() -> main.state == 0 && main.menuShown, 6000);
        // the first score is a new high score: the page's node keyed "" shows it
        assertEquals("NY REKORD!", main.menuScreen.currentPage.nodeName);
        // The new high score ends up in the variables "" and "HIS" and in the record store.
        assertEquals(String.valueOf(score), MarkupLayout.getVar("", null));
        assertEquals(String.valueOf(score), MarkupLayout.getVar("HIS", null));
        assertEquals(String.valueOf(score), GameCanvas.loadString("", null));
    }
}
