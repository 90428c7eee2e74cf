/*
 * Builds a second MazeGameScreen beside the running game and drives it by calling update directly
 * in 40 ms steps with a KeyState that no key is set on, so each test sets the timing instead of
 * the game loop. setUp starts level 0, resets score and lives on the shared Main and plays 2 s.
 * Each test then moves sprites by hand and reads score, lives and ghost fields.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The maze's rules, stepped 40 ms at a time on a level of the shipped maze. */
public class MazeRulesTest {
    Main main;
    MazeGameScreen level;
    KeyState keys = new KeyState();
    Sprite player;
    Sprite[] ghosts;

    @Before
    public void setUp() throws Exception {
        main = Emulator.start();
        level = new MazeGameScreen();
        level.loadAssets();
        level.resetView();
        level.startLevel(0, false);
        // The Main instance lives for the whole test JVM, so score and lives left by other tests
        // are reset here.
        main.score = 0;
        main.lives = 3;
        player = (Sprite) Emulator.get(level, "player");
        ghosts = (Sprite[]) Emulator.get(level, "ghosts");
        step(2000);
    }

    /**
     * Rounds up to whole 40 ms updates: 100 ms runs three updates, at 100, 60 and 20 remaining.
     */
    void step(int millis) {
        for (; millis > 0; millis -= 40) {
            level.update(40, keys);
        }
    }

    void at(Sprite sprite, int col, int row) {
        // x = col * 32768 + 16384, the middle of the cell: column 10 gives 344064, and x >> 15
        // gives back 10.
        sprite.x = (col << 15) + 16384;
        sprite.y = (row << 15) + 16384;
    }

    @Test
    public void extraLifeOnlyOnceAt500() throws Exception {
        // One step from 499 must reach 500 and a fourth life; 6 s of play from 999 must not add
        // another.
        main.score = 499;
        step(40);
        assertEquals(500, main.score);
        assertEquals(4, main.lives);
        main.score = 999;
        step(6000);
        assertEquals(4, main.lives);
    }

    @Test
    public void eatenGhostsGive20Then40Then60AndGoHomeAsEyes() throws Exception {
        // The level's own direction field is set with the sprite's so both steer the same way;
        // after 400 ms the test expects a score of 6 and state 1 on every ghost.
        at(player, 1, 3);
        player.direction = 0;
        Emulator.set(level, "direction", 0);
        step(400);
        assertEquals(6, main.score);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, ghosts[i].state);
            // With mode 0 on the player's spot, one step scores 20, 40, then 60 for the first,
            // second and third ghost and sets mode 3.
            ghosts[i].mode = 0;
            ghosts[i].x = player.x;
            ghosts[i].y = player.y;
            int before = main.score;
            step(40);
            assertEquals(20 * (i + 1), main.score - before);
            assertEquals(3, ghosts[i].mode);
            // -1 << 20 is -1048576, far off the maze, so the eaten ghost cannot meet the player
            // again during the 600 ms.
            ghosts[i].x = -1 << 20;
            step(600);
        }
        Sprite eyes = ghosts[0];
        // From column 1, row 14, the eyes must reach mode 1 within 20 s and stop on cell 10, 10.
        at(eyes, 1, 14);
        for (int time = 0; eyes.mode != 1; time += 40) {
            assertTrue("eyes still out after " + time + " ms", time < 20000);
            step(40);
        }
        assertEquals(10, eyes.x >> 15);
        assertEquals(10, eyes.y >> 15);
    }
}
