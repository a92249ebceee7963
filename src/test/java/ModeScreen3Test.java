import static org.junit.Assert.*;

import org.junit.Test;

/** Minigame 3, jumping through rings in space: a round from loading to the results, and its rules. */
public class ModeScreen3Test {
    /** Boots, and sets up what the board leaves behind when character 3 is picked. */
    private static void pickCharacter3(final boolean firstPlay) throws Exception {
        // Boot first: the setup below runs on the game's thread, so the game reads it between
        // frames.
        Harness.boot();
        Harness.onGameThread(new Runnable() {
            public void run() {
                GameUtil.setSoundOn(false);
                SaveData.character = 3;
                SaveData.level = 0;
                GameUtil.preload(87);
                // With firstPlay true the instructions wait for fire after the intro; the ring
                // test passes false and goes straight on.
                GameUtil.firstPlay = firstPlay;
            }
        });
    }

    /** The screen the program creates for id 3, loaded and started with fire. */
    private static ModeScreen3 loadGame() throws Exception {
        // Screen 3 starts in 1007 and stays there after its load steps until fire is pressed.
        Harness.setScreen(3);
        ModeScreen3 game = (ModeScreen3) GameCanvas.currentScreen;
        assertEquals(1007, game.state);
        // The loop is bounded at 100 frames and ends early once all LOAD_STEPS are done.
        for (int i = 0; i < 100 && game.loadStep < ModeScreen3.LOAD_STEPS; i++)
            Harness.frames(1);
        assertEquals(1007, game.state);
        Harness.press(-5);
        assertTrue("stage intro", Harness.until(1000, 20));
        return game;
    }

    /**
     * The ring the hero meets next: the smallest of the three depths, which shrink as the rings
     * come nearer.
     */
    private static int nearest(ModeScreen3 game) {
        return Math.min(game.depths[0], Math.min(game.depths[1], game.depths[2]));
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        pickCharacter3(true);
        final int[] before = new int[10];
        Harness.onGameThread(new Runnable() {
            public void run() {
                SaveData.saveName("ROOKIE");
                SaveData.setCoins(150);
                // the last place of table 3 made one that any round with a ring passed beats
                SaveData.setValue(30 + 3 * 10 + 9, 0);
                // A snapshot of table 3 before the round, so assertEntered can check where the
                // total went in.
                for (int k = 0; k < 10; k++)
                    before[k] = SaveData.getValue(30 + 3 * 10 + k);
            }
        });
        ModeScreen3 game = loadGame();
        assertEquals(1, game.levelNumber);
        // the first play shows the instructions until fire, and marks them seen
        Harness.frames(2);
        assertEquals(1000, game.state);
        Harness.press(-5);
        assertFalse(GameUtil.firstPlay);
        // The seen mark is stored per game, at 408 plus the game's id.
        assertEquals(1, SaveData.getValue(408 + 3));
        assertTrue("countdown, then play", Harness.until(1001, 100));

        // jump as the first ring comes near
        for (int i = 0; i < 400 && game.state == 1001 && game.score < 1; i++) {
            // Fire only on the ground (jumpTick 0) and once the ring is within three updates of
            // the front. A press in the air does nothing, and an earlier one may land before the
            // ring arrives.
            if (game.jumpTick == 0 && nearest(game) <= 3 * ModeScreen3.SPEED)
                Harness.press(-5);
            else
                Harness.frames(1);
        }
        assertEquals(1, game.score);

        // then no more keys: a ring that reaches the hero on the ground fails the run (one still
        // reached in the air of the last jump is passed), and the results come up
        assertTrue("fail", Harness.until(1008, 100));
        assertTrue("results", Harness.until(1002, 50));
        // The result screen can open some frames after state 1002 is reached.
        for (int i = 0; i < 50 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        assertTrue(game.subScreen instanceof ResultScreen);
        ResultScreen results = (ResultScreen) game.subScreen;
        assertSame(game.hero, ResultScreen.mascot);
        assertEquals(3, results.stageId);
        int rings = game.score;
        // Each ring is worth RING_POINTS. For game 3 the base is 80 percent with integer division:
        // 125 points give 100. The total adds 2 per ring, and the coins gain 1 per ring.
        assertEquals(rings * ModeScreen3.RING_POINTS, game.points);
        assertEquals(game.points * 80 / 100, ResultScreen.baseScore);
        assertEquals(rings, ResultScreen.bonusCount);
        assertEquals(ResultScreen.baseScore + 2 * rings, results.totalScore);
        Harness.assertEntered(before, results);
        assertEquals("ROOKIE", SaveData.entryNames[results.rank].trim());
        assertEquals(150 + rings, SaveData.getCoins());
        // Loading again from storage shows the coins were written, not only held in memory.
        SaveData.load();
        assertEquals(150 + rings, SaveData.getCoins());

        // restart from the results: a new round at the intro
        Harness.frames(12);
        // Fire on the results restarts: back to the intro, with no sub screen and score and points
        // at zero.
        Harness.press(-5);
        assertEquals(1000, game.state);
        assertNull(game.openSubScreen());
        assertEquals(0, game.score);
        assertEquals(0, game.points);
    }

    @Test
    public void ringsComeNearerAndTheJumpDecides() throws Exception {
        pickCharacter3(false);
        final ModeScreen3 game = loadGame();
        // Deep enough that no ring placed at it reaches the front during the updates below.
        final int far = 100000;

        final int[] seen = new int[16];
        Harness.onGameThread(new Runnable() {
            public void run() {
                // Straight to play, skipping the countdown.
                game.changeState(1001);
                // rings come one step nearer each frame, rebuilt and projected at their depth
                game.depths[0] = 1000;
                game.depths[1] = 3000;
                game.depths[2] = far;
                // One update moves every depth SPEED nearer, so 1000 becomes 1000 - SPEED.
                game.update();
                // Point 0 is the ring's right edge and point 5 its bottom, as the projection
                // asserts below show.
                Point3D right = game.rings[0].points[0];
                Point3D bottom = game.rings[0].points[5];
                seen[0] = game.depths[0];
                seen[1] = right.z;
                seen[2] = right.screenX;
                seen[3] = right.screenY;
                seen[4] = bottom.screenX;
                seen[5] = bottom.screenY;
                seen[6] = game.rings[1].points[0].screenX;
                // fire jumps; in the air fire does nothing; the hero lands after the arc
                game.depths[0] = far;
                GameUtil.keyCode = -5;
                // The first fire starts the jump. After one update jumpTick reads 2, and a second
                // fire in the air leaves it at 2.
                game.handleInput();
                game.update();
                seen[7] = game.heroY;
                seen[8] = game.jumpTick;
                game.handleInput();
                seen[9] = game.jumpTick;
                // JUMP_TICKS updates end the arc: jumpTick back to 0 and heroY on groundY.
                for (int i = 0; i < ModeScreen3.JUMP_TICKS; i++)
                    game.update();
                seen[10] = game.jumpTick;
                seen[11] = game.heroY;
                // a ring reaching the front while the hero is in the air is passed
                game.depths[0] = ModeScreen3.SPEED;
                game.handleInput();
                game.update();
                seen[12] = game.score;
                seen[13] = game.points;
                seen[14] = game.state;
                // A passed ring is put back behind the farthest one, at least GAP_MIN deeper.
                seen[15] = game.depths[0] - Math.max(game.depths[1], game.depths[2]);
            }
        });
        int d = 1000 - ModeScreen3.SPEED;
        // Projected radius with integer division. If FOCAL equalled d, r would be half of
        // RING_RADIUS.
        int r = ModeScreen3.RING_RADIUS * Projection.FOCAL / (Projection.FOCAL + d);
        assertEquals(d, seen[0]);
        assertEquals(d, seen[1]);
        assertEquals(GameUtil.centerX + r, seen[2]);
        assertEquals(GameUtil.centerY, seen[3]);
        assertEquals(GameUtil.centerX, seen[4]);
        assertEquals(GameUtil.centerY + r, seen[5]);
        assertTrue("the deeper ring is smaller", seen[6] < seen[2]);
        assertTrue("in the air", seen[7] < ModeScreen3.groundY());
        assertEquals(2, seen[8]);
        assertEquals(2, seen[9]);
        assertEquals(0, seen[10]);
        assertEquals(ModeScreen3.groundY(), seen[11]);
        assertEquals(1, seen[12]);
        assertEquals(ModeScreen3.RING_POINTS, seen[13]);
        assertEquals(1001, seen[14]);
        assertTrue("back behind the last ring", seen[15] >= ModeScreen3.GAP_MIN);

        // the pause menu (the soft key labelled pause, 1) stops the rings; back resumes
        Harness.onGameThread(new Runnable() {
            public void run() {
                // All rings far away, so none can reach the hero while the pause is checked.
                game.depths[0] = far;
                game.depths[1] = far;
                game.depths[2] = far;
            }
        });
        // The pause soft key is whichever side shows label 1: -6 for the left, -7 for the right.
        Harness.press(GameUtil.leftSoftKey == 1 ? -6 : -7);
        assertTrue(game.openSubScreen() instanceof PauseMenu);
        int depth = nearest(game);
        Harness.frames(3);
        // Paused, the depths do not change over three frames.
        assertEquals(depth, nearest(game));
        Harness.press(-7);
        assertNull(game.openSubScreen());
        assertEquals(1001, game.state);

        // a ring reaching the front while the hero is on the ground fails the run
        Harness.onGameThread(new Runnable() {
            public void run() {
                // jumpTick 0 puts the hero on the ground.
                game.jumpTick = 0;
                game.depths[0] = ModeScreen3.SPEED;
                game.update();
                seen[0] = game.state;
                seen[1] = game.depths[0];
                seen[2] = game.score;
            }
        });
        assertEquals(1008, seen[0]);
        // The failing ring stops at depth 0, and the score keeps the ring passed earlier.
        assertEquals(0, seen[1]);
        assertEquals(1, seen[2]);
    }
}
