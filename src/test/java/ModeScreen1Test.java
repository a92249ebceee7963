/*
 * Tests minigame screen 1 through the shared Harness. open boots the program, sets the save data
 * and statics that the board would leave, and waits out the load steps. The tests then either send
 * keys through the running frame loop, or call update and handleInput directly on the game's
 * thread so that updates can be counted exactly. Assertion failures raised on the game's thread
 * are caught into a one-slot array and reported by assertNull on the test thread. open shortens
 * the frame delay, so the @After method puts it back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Minigame 1: hit the objects on the 3x3 grid over the photo backdrop. */
public class ModeScreen1Test {
    @After
    public void normalPace() {
        // frameDelayMs is static, so without this reset the 1 ms delay set by open would carry
        // into later test classes.
        GameCanvas.frameDelayMs = 100;
    }

    /**
     * Boots, picks character 1 (its instructions seen or not) and opens screen 1 at its load
     * prompt.
     */
    private static ModeScreen1 open(final boolean firstPlay) throws Exception {
        Harness.boot();
        GameCanvas.frameDelayMs = 1;                    // the game at full speed
        // Set-up runs on the game's thread, so no frame sees the statics half written.
        Harness.onGameThread(new Runnable() {
            public void run() {
                SaveData.character = 1;
                SaveData.level = 0;
                // The flag is set only when firstPlay is false, so the saved data and
                // GameUtil.firstPlay agree.
                SaveData.setFlag(1, !firstPlay);
                SaveData.saveName("PLAYER");            // as the name entry does
                GameUtil.firstPlay = firstPlay;      // as the board does
                // With no photo, starting shows the camera menu (state 1010).
                // thePhotoIsTheBackdrop sets one to skip that menu.
                CameraScreen.photo = null;
                GameUtil.preload(87);                   // as the board does
                GameCanvas.setScreen(1, false);
            }
        });
        ModeScreen1 game = (ModeScreen1) GameCanvas.currentScreen;
        // 1007 is the loading state. The loop below allows up to 50 frames for loadStep to reach
        // LOAD_STEPS, and the assert makes a stalled load fail here rather than in a later wait.
        assertEquals(1007, game.state);
        for (int i = 0; i < 50 && game.loadStep < ModeScreen1.LOAD_STEPS; i++)
            Harness.frames(1);
        assertEquals(ModeScreen1.LOAD_STEPS, game.loadStep);
        return game;
    }

    /**
     * Presses a key that starts the game. The game restarts the canvas's frame count then, so the
     * count is taken to 0 first and Harness's frame waits go on counting from there.
     */
    private static void pressStart(int key) throws Exception {
        Harness.onGameThread(new Runnable() {
            public void run() {
                GameCanvas.frameCount = 0;
            }
        });
        Harness.press(key);
    }

    /** The cell (0..8) of the object on the grid, or -1 when the grid is empty. */
    private static int objectCell(ModeScreen1 game) {
        // Only slots that are active and in mode 0 count, because a hit object turns to mode 1 and
        // stays active for a few ticks. The cell comes from the pixel offset: x = GRID_X + 2*CELL
        // and y = GRID_Y + CELL give 2 + 1*3 = 5. Only the first such slot is reported.
        for (int i = 0; i < game.capacity; i++)
            if (game.activeFlags[i] && game.modes[i] == 0)
                return (game.xs[i] - ModeScreen1.GRID_X) / ModeScreen1.CELL
                        + (game.ys[i] - ModeScreen1.GRID_Y) / ModeScreen1.CELL * 3;
        return -1;
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        ModeScreen1 game = open(true);
        int coins = SaveData.getCoins();
        // Key -5 is fire, and the camera menu must come up within 20 frames.
        pressStart(-5);
        assertTrue("camera menu", Harness.until(1010, 20));
        assertEquals(1, CameraScreen.selectedOption);  // play without a photo
        Harness.press(-5);
        assertTrue("intro", Harness.until(1000, 20));
        Harness.frames(45);
        assertEquals("the instructions wait for fire", 1000, game.state);
        Harness.press(-5);
        assertFalse(GameUtil.firstPlay);
        // Save value 408 + 1 records that character 1's instructions were seen, once fire
        // dismisses them.
        assertEquals(1, SaveData.getValue(408 + 1));
        assertTrue("play", Harness.until(1001, 100));

        Harness.onGameThread(new Runnable() {
            public void run() {
                GameCanvas.currentScreen.pause();       // the canvas was covered
            }
        });
        assertTrue(game.subScreen instanceof PauseMenu);
        // While the pause menu is open, elapsed must not advance. After fire resumes, it must grow
        // again.
        int elapsed = game.elapsed;
        Harness.frames(5);
        assertEquals(elapsed, game.elapsed);
        Harness.press(-5);                              // resume
        Harness.frames(3);
        assertNull(game.openSubScreen());
        assertTrue(game.elapsed > elapsed);

        int hits = 0;
        // Key codes 49 to 57 are the MIDP number keys 1 to 9, so cell 4 is pressed as 53. A press
        // counts as a hit only if the score rose. The loop has no bound and relies on the round's
        // fixed length to leave state 1001.
        while (game.state == 1001) {
            int cell = objectCell(game);
            if (cell >= 0) {
                int before = game.score;
                Harness.press(49 + cell);
                if (game.score > before)
                    hits++;
            } else {
                Harness.frames(1);
            }
        }
        assertTrue("some hits: " + hits, hits >= 10);
        assertTrue("results", Harness.until(1002, 100));
        for (int i = 0; i < 100 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        assertTrue(game.subScreen instanceof ResultScreen);
        // Each hit adds 1 to score and HIT_POINTS to points. The base score is 20% of the points,
        // e.g. 300 points give 60. The total adds 2 per hit, and that total must be stored at the
        // rank's slot in table 1.
        assertEquals(hits, game.score);
        assertEquals(hits * ModeScreen1.HIT_POINTS, game.points);
        assertEquals(game.points * 20 / 100, ResultScreen.baseScore);
        assertEquals(hits, ResultScreen.bonusCount);
        int total = ResultScreen.baseScore + hits * 2;
        int rank = ((ResultScreen) game.subScreen).rank;
        assertTrue("ranked: " + total, rank >= 0);
        SaveData.loadEntries(1);
        assertEquals(total, SaveData.thresholds[rank]);
        // One coin per hit is saved. SaveData.load re-reads storage to show the coins persisted.
        assertEquals(coins + hits, SaveData.getCoins());
        SaveData.load();
        assertEquals(coins + hits, SaveData.getCoins());

        Harness.frames(12);
        pressStart(-5);                                 // restart: no camera menu this time
        // After the restart, the round is back at the intro with points and score cleared.
        assertEquals(1000, game.state);
        assertEquals(0, game.points);
        assertEquals(0, game.score);
    }

    /** Gets a new round of screen 1 to its play state, without a photo. */
    private static ModeScreen1 play() throws Exception {
        // Passing false skips the wait at the instructions. The fire at the camera menu takes its
        // selected option, which the first test shows is playing without a photo.
        ModeScreen1 game = open(false);
        pressStart(-5);
        assertTrue(Harness.until(1010, 20));
        Harness.press(-5);
        assertTrue(Harness.until(1001, 200));
        return game;
    }

    /** One frame's update, as the canvas calls it (run on the game's thread). */
    private static void tick(ModeScreen1 game, int n) {
        // update is called straight, without the canvas loop, so every tick is counted exactly.
        for (int i = 0; i < n; i++)
            game.update();
    }

    private static void key(ModeScreen1 game, int key) {
        // One key press is simulated by setting the shared key code and letting the screen read
        // it.
        GameUtil.keyCode = key;
        game.handleInput();
    }

    @Test
    public void keysHitTheirCellOnly() throws Exception {
        final ModeScreen1 game = play();
        final String[] fail = {null};
        Harness.onGameThread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < 20 && objectCell(game) < 0; i++)
                        tick(game, 1);
                    int cell = objectCell(game);
                    assertTrue(cell >= 0);
                    // These asserts expect the object in slot 0, and check that its position is
                    // the cell's top-left corner.
                    assertEquals(ModeScreen1.GRID_X + cell % 3 * ModeScreen1.CELL, game.xs[0]);
                    assertEquals(ModeScreen1.GRID_Y + cell / 3 * ModeScreen1.CELL, game.ys[0]);
                    int score = game.score, points = game.points;
                    // (cell + 4) % 9 never equals cell: for example, cell 7 presses the key for
                    // cell 2.
                    key(game, 49 + (cell + 4) % 9);     // another cell: nothing there
                    key(game, -5);
                    assertEquals(score, game.score);
                    assertEquals(points, game.points);
                    assertEquals(0, game.modes[0]);
                    key(game, 49 + cell);               // its own cell: collected
                    assertEquals(1, game.modes[0]);
                    assertEquals(score + 1, game.score);
                    assertEquals(points + ModeScreen1.HIT_POINTS, game.points);
                    key(game, 49 + cell);               // already collected: nothing
                    assertEquals(score + 1, game.score);
                    // A collected object stays active for four more ticks and is freed on the
                    // fifth.
                    tick(game, 4);
                    assertTrue(game.activeFlags[0]);
                    tick(game, 1);                      // freed after five timer steps
                    assertFalse(game.activeFlags[0]);
                    key(game, 49 + cell);
                    assertEquals(score + 1, game.score);

                    // the next one appears after the gap and leaves when not hit in time
                    tick(game, ModeScreen1.GAP_TICKS - 1);
                    // The grid is still empty one tick before GAP_TICKS, and an object appears on
                    // the next tick. Left alone, it stays for exactly STAY_TICKS and never adds to
                    // the score.
                    assertEquals(-1, objectCell(game));
                    tick(game, 1);
                    assertTrue(objectCell(game) >= 0);
                    tick(game, ModeScreen1.STAY_TICKS - 1);
                    assertTrue(objectCell(game) >= 0);
                    tick(game, 1);
                    assertEquals(-1, objectCell(game));
                    assertEquals(score + 1, game.score);
                } catch (Throwable t) {
                    fail[0] = String.valueOf(t);
                }
            }
        });
        assertNull(fail[0], fail[0]);
    }

    @Test
    public void objectsTakeTheNineCellsInRandomOrder() throws Exception {
        final ModeScreen1 game = play();
        final String[] fail = {null};
        Harness.onGameThread(new Runnable() {
            public void run() {
                try {
                    // up to the first object of a fresh order
                    int last = objectCell(game);
                    // This waits for the first object of a fresh order. An object is present, the
                    // previous tick had none, and availableCount is 8, so eight cells are left to
                    // draw. The 200-tick bound keeps the loop from hanging.
                    for (int i = 0; i < 200 && !(objectCell(game) >= 0 && last < 0 && game.availableCount == 8); i++) {
                        last = objectCell(game);
                        tick(game, 1);
                    }
                    // Two passes of nine show that the order refills after all nine cells are
                    // used, and that no cell repeats within a pass.
                    for (int round = 0; round < 2; round++) {
                        boolean[] seen = new boolean[9];
                        for (int n = 0; n < 9; n++) {
                            int cell = objectCell(game);
                            assertTrue("object " + n, cell >= 0);
                            assertFalse("cell " + cell + " twice", seen[cell]);
                            seen[cell] = true;
                            assertEquals(8 - n, game.availableCount);
                            for (int i = 0; i < 40 && objectCell(game) >= 0; i++)
                                tick(game, 1);  // it leaves its cell
                            for (int i = 0; i < 40 && objectCell(game) < 0; i++)
                                tick(game, 1);  // the next one comes
                        }
                    }
                    assertEquals(1001, game.state);
                } catch (Throwable t) {
                    fail[0] = String.valueOf(t);
                }
            }
        });
        assertNull(fail[0], fail[0]);
    }

    @Test
    public void theRoundLastsAFixedTime() throws Exception {
        final ModeScreen1 game = play();
        final int[] played = {0, 0};
        Harness.onGameThread(new Runnable() {
            public void run() {
                int start = game.elapsed;
                // The 1000-tick bound guards against a round that never ends. Adding the starting
                // elapsed makes the count run from the round's start.
                while (game.state == 1001 && played[0] < 1000) {
                    tick(game, 1);
                    played[0]++;
                }
                played[0] += start;
                played[1] = game.state;
            }
        });
        assertEquals(ModeScreen1.ROUND_TICKS, played[0]);
        assertEquals(1008, played[1]);                  // the end animation, then the results
        assertTrue(Harness.until(1002, 100));
    }

    @Test
    public void thePhotoIsTheBackdrop() throws Exception {
        ModeScreen1 game = open(false);
        // A red frame-sized image is drawn, and Image.createImage(Image) gives an immutable copy
        // of it, as a camera snapshot would.
        Image photo = Image.createImage(240, 320);
        Graphics pg = photo.getGraphics();
        pg.setColor(0xff0000);
        pg.fillRect(0, 0, 240, 320);
        CameraScreen.photo = Image.createImage(photo); // as a snapshot leaves it
        pressStart(-5);
        assertTrue("no camera menu with a photo", Harness.until(1000, 20));

        Image frame = Image.createImage(240, 320);
        Graphics g = frame.getGraphics();
        int[] px = new int[1];
        game.scene.renderScene(g, 0, 0);
        // One pixel near the bottom centre, at (120, 300), is read back.
        frame.getRGB(px, 0, 1, 120, 300, 1, 1);
        assertEquals(0xff0000, px[0] & 0xffffff);
        CameraScreen.photo = null;                     // without one, the (blank) tiles
        // The frame is filled blue first, so a pixel still blue after rendering shows that nothing
        // was drawn there without a photo.
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 240, 320);
        game.scene.renderScene(g, 0, 0);
        frame.getRGB(px, 0, 1, 120, 300, 1, 1);
        assertEquals(0x0000ff, px[0] & 0xffffff);
    }
}
