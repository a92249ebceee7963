import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Minigame 4 (ModeScreen4): shooting the targets on the road, from the board's start to the results. */
public class ModeScreen4Test {
    @After
    public void normalPace() {
        // open and playing lower the frame delay to 10 ms. This puts it back to 100 ms, so later
        // tests run at the normal pace.
        GameCanvas.frameDelayMs = 100;
    }

    /**
     * Opens screen 4 as the board does for character 4 with its instructions seen (the board,
     * screen 14, loads the HUD first), waits for the load steps and presses the start key.
     */
    static ModeScreen4 open() throws Exception {
        Harness.boot();
        GameCanvas.frameDelayMs = 10;
        // The board, screen 14, gets three frames to load the HUD before screen 4 opens.
        Harness.setScreen(14);
        Harness.frames(3);
        Harness.onGameThread(new Runnable() {
            public void run() {
                SaveData.character = 4;
                SaveData.level = 0;                     // the first start level
                SaveData.saveName("PLAYER");            // as the name entry does
                GameUtil.firstPlay = false;          // the instructions seen
                GameCanvas.setScreen(4, false);
            }
        });
        ModeScreen4 game = (ModeScreen4) GameCanvas.currentScreen;
        assertEquals(1007, game.state);
        // Up to 50 frames for the load steps; the screen stays at 1007 meanwhile.
        for (int i = 0; i < 50 && game.loadStep < ModeScreen4.LOAD_STEPS; i++)
            Harness.frames(1);
        Harness.press(-5);
        assertTrue("stage intro", Harness.until(1000, 50));
        return game;
    }

    /** In play with the time held. */
    static ModeScreen4 playing() throws Exception {
        GameCanvas.frameDelayMs = 10;
        // a round ended by an earlier test starts again from the board
        if (!(GameCanvas.currentScreen instanceof ModeScreen4) || Harness.state() > 1001)
            open();
        assertTrue("play", Harness.until(1001, 100));
        ModeScreen4 game = (ModeScreen4) GameCanvas.currentScreen;
        // A time large enough that the round cannot run out during a test.
        game.timeLeft = 100000;
        return game;
    }

    /** A key as GameCanvas hands it to the screen; run on the game's thread between frames. */
    static void key(ModeScreen4 game, int code) {
        // pointerAction is cleared so handleInput acts on the key, not on a pointer.
        GameUtil.pointerAction = 0;
        GameUtil.keyCode = code;
        game.handleInput();
    }

    /** A target put on the road at screen position x, y. */
    static TargetSprite target(ModeScreen4 game, int x, int y) {
        // Targets are kept in road coordinates: screen y plus roadOffset. The tests subtract
        // roadOffset to get screen y back.
        TargetSprite t = new TargetSprite(game, x, y + game.roadOffset);
        game.targets.addElement(t);
        return t;
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        final ModeScreen4 game = open();
        assertEquals(1, game.levelNumber);
        // Each round starts with ROUND_TICKS on the clock.
        assertEquals(ModeScreen4.ROUND_TICKS, game.timeLeft);
        assertTrue("play after the countdown", Harness.until(1001, 100));
        int coins = SaveData.getCoins();
        // a fresh table 4, so that the round's total enters it at the top
        for (int k = 0; k < 10; k++)
            SaveData.setValue(30 + 4 * 10 + k, 0);

        // the road scrolls down and brings targets
        int offset = game.roadOffset;
        Harness.frames(3);
        // roadOffset shrinks as the road scrolls down.
        assertTrue(game.roadOffset < offset);
        assertTrue(game.targets.size() > 0);

        int x = game.crossX, y = game.crossY;
        // -4 moves right and -2 down, one CROSS_STEP each; '4' and '2' move back, so the crosshair
        // returns to where it was.
        Harness.press(-4);
        Harness.press(-2);
        assertEquals(x + ModeScreen4.CROSS_STEP, game.crossX);
        assertEquals(y + ModeScreen4.CROSS_STEP, game.crossY);
        Harness.press('4');
        Harness.press('2');
        assertEquals(x, game.crossX);
        assertEquals(y, game.crossY);

        // a target coming down just above the crosshair: fire hits it
        final TargetSprite[] t = new TargetSprite[1];
        Harness.onGameThread(new Runnable() {
            public void run() {
                game.targets.removeAllElements();
                // 12 px above the crosshair, well inside the reach tested below.
                t[0] = target(game, game.crossX, game.crossY - 12);
            }
        });
        Harness.press(-5);
        assertEquals(1, game.score);
        assertEquals(ModeScreen4.TARGET_POINTS, game.points);
        // A hit target explodes over several frames, then is dropped with state -1.
        for (int i = 0; i < 20 && game.targets.contains(t[0]); i++)
            Harness.frames(1);
        assertEquals(-1, t[0].getState());
        assertFalse(game.targets.contains(t[0]));

        // the right soft key (labelled pause) opens the pause menu; its first entry resumes
        Harness.press(-7);
        assertTrue(game.subScreen instanceof PauseMenu);
        // Two frames pass before fire, so the menu takes the key.
        Harness.frames(2);
        Harness.press(-5);
        assertNull(game.openSubScreen());
        assertEquals(1001, game.state);

        // the time runs out: the crash effect, then the results
        Harness.onGameThread(new Runnable() {
            public void run() {
                // Three updates left, so the round ends within a few frames.
                game.timeLeft = 3;
            }
        });
        assertTrue("fail animation", Harness.until(1008, 30));
        assertTrue("results", Harness.until(1002, 60));
        for (int i = 0; i < 60 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        ResultScreen results = (ResultScreen) game.subScreen;
        assertEquals(4, results.stageId);
        assertSame(game.hero, ResultScreen.mascot);
        // the points scaled by scoreScale[4], 50 percent
        assertEquals(ModeScreen4.TARGET_POINTS / 2, ResultScreen.baseScore);
        assertEquals(1, ResultScreen.bonusCount);
        assertEquals(ModeScreen4.TARGET_POINTS / 2 + 2, results.totalScore);
        assertEquals(0, results.rank);
        // The new top total shows both in the thresholds and in stored value 70.
        assertEquals(ModeScreen4.TARGET_POINTS / 2 + 2, SaveData.thresholds[0]);
        assertEquals(ModeScreen4.TARGET_POINTS / 2 + 2, SaveData.getValue(70));
        // One coin per target hit.
        assertEquals(coins + 1, SaveData.getCoins());

        // one round only: the results offer restart, which starts the round again
        assertFalse(results.bonusAvailable);
        Harness.frames(12);
        Harness.press(-5);
        assertEquals(1000, game.state);
        assertEquals(0, game.score);
        assertEquals(0, game.points);
        // A restart resets the road, the targets and the clock as well as the score.
        assertEquals(0, game.roadOffset);
        assertEquals(0, game.targets.size());
        assertEquals(ModeScreen4.ROUND_TICKS, game.timeLeft);
    }

    @Test
    public void targetsComeDownWithTheRoadAndAreDroppedPastTheBottom() throws Exception {
        final ModeScreen4 game = playing();
        final int[] seen = new int[12];
        Harness.onGameThread(new Runnable() {
            public void run() {
                game.targets.removeAllElements();
                // With spawnTimer at 0, the next update spawns a target.
                game.spawnTimer = 0;
                int offset = game.roadOffset;
                game.update();
                // one new target, just above the top of the screen, on the road
                seen[0] = game.targets.size();
                TargetSprite t = (TargetSprite) game.targets.elementAt(0);
                seen[1] = t.screenY - game.roadOffset;
                seen[2] = t.screenX;
                // One update scrolls the road one ROAD_SPEED.
                seen[3] = offset - game.roadOffset;
                // it comes down with the road, one step an update, and the next comes
                // SPAWN_TICKS updates after it
                int y = t.screenY - game.roadOffset;
                // SPAWN_TICKS - 1 more updates move the target that many ROAD_SPEED steps. The
                // next target comes on the update after.
                for (int i = 1; i < ModeScreen4.SPAWN_TICKS; i++)
                    game.update();
                seen[4] = t.screenY - game.roadOffset - y;
                seen[5] = game.targets.size();
                game.update();
                seen[6] = game.targets.size();
                // one at the bottom edge stays, one just past it goes
                game.targets.removeAllElements();
                // A high spawnTimer keeps new targets out of the edge check.
                game.spawnTimer = 100;
                // After one update, low sits exactly at screenHeight + TARGET_MARGIN and is kept;
                // gone is one pixel past and is dropped. The edge is inclusive.
                TargetSprite low = target(game, 100, GameUtil.screenHeight + ModeScreen4.TARGET_MARGIN - ModeScreen4.ROAD_SPEED);
                TargetSprite gone = target(game, 100, GameUtil.screenHeight + ModeScreen4.TARGET_MARGIN - ModeScreen4.ROAD_SPEED + 1);
                game.update();
                seen[7] = game.targets.contains(low) ? 1 : 0;
                seen[8] = game.targets.contains(gone) ? 1 : 0;
                // the time runs out after its last update: the round ends
                game.timeLeft = 2;
                game.update();
                seen[9] = game.state;
                game.update();
                seen[10] = game.state;
            }
        });
        assertEquals(1, seen[0]);
        assertTrue(seen[1] < 0);
        assertTrue(seen[2] >= ModeScreen4.ROAD_LEFT && seen[2] <= ModeScreen4.ROAD_RIGHT);
        assertEquals(ModeScreen4.ROAD_SPEED, seen[3]);
        assertEquals((ModeScreen4.SPAWN_TICKS - 1) * ModeScreen4.ROAD_SPEED, seen[4]);
        assertEquals(1, seen[5]);
        assertEquals(2, seen[6]);
        assertEquals(1, seen[7]);
        assertEquals(0, seen[8]);
        assertEquals(1001, seen[9]);
        assertEquals(1008, seen[10]);
    }

    @Test
    public void fireExplodesTheLiveTargetsUnderTheCrosshairAndTheCrosshairStaysOnScreen() throws Exception {
        final ModeScreen4 game = playing();
        final int[] seen = new int[16];
        Harness.onGameThread(new Runnable() {
            public void run() {
                game.targets.removeAllElements();
                // No spawns during this test.
                game.spawnTimer = 1000;
                game.crossX = 120;
                game.crossY = 160;
                game.score = 0;
                game.points = 0;
                // two within reach (24 px and 17 px off), one just out of it (25 px), one exploding
                TargetSprite near = target(game, 120, 136);
                TargetSprite diagonal = target(game, 132, 172);
                TargetSprite far = target(game, 145, 160);
                TargetSprite hit = target(game, 120, 160);
                // This target is already exploding before fire. It is not counted again, so fire
                // scores two, not three.
                hit.hitTest(hit.screenX, hit.screenY);
                key(game, -5);
                seen[0] = near.getState();
                seen[1] = diagonal.getState();
                seen[2] = far.getState();
                seen[3] = game.score;
                seen[4] = game.points;
                // fire with nothing live under the crosshair scores nothing
                key(game, 53);
                seen[5] = game.score;
                // a hit one explodes for five updates, then it is gone
                int frames = 0;
                while (game.targets.contains(near) && frames < 10) {
                    game.update();
                    frames++;
                }
                seen[6] = frames;
                seen[7] = near.hitFrames;
                seen[8] = game.targets.contains(far) ? 1 : 0;
                // the crosshair stops at the sides, the bottom and under the HUD
                game.crossX = 4;
                key(game, -3);
                seen[9] = game.crossX;
                game.crossX = 236;
                key(game, '6');
                seen[10] = game.crossX;
                game.crossY = ModeScreen4.CROSS_TOP + 4;
                key(game, -1);
                seen[11] = game.crossY;
                game.crossY = 316;
                key(game, '8');
                seen[12] = game.crossY;
            }
        });
        assertEquals(15, seen[0]);
        assertEquals(15, seen[1]);
        assertEquals(2, seen[2]);
        assertEquals(2, seen[3]);
        assertEquals(2 * ModeScreen4.TARGET_POINTS, seen[4]);
        assertEquals(2, seen[5]);
        assertEquals(5, seen[6]);
        assertEquals(5, seen[7]);
        assertEquals(1, seen[8]);
        assertEquals(0, seen[9]);
        assertEquals(240, seen[10]);
        assertEquals(ModeScreen4.CROSS_TOP, seen[11]);
        assertEquals(320, seen[12]);
    }
}
