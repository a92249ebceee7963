import static org.junit.Assert.*;

import org.junit.Test;

/** Minigame 2 (ModeScreen2): the runner jumps the trees and takes the coins, from the board's start to the results. */
public class ModeScreen2Test {
    /**
     * Opens screen 2 as the board does for character 2 with its instructions seen (the board,
     * screen 14, loads the HUD first), waits for the load steps and presses the start key.
     */
    static ModeScreen2 open() throws Exception {
        Harness.boot();
        Harness.setScreen(14);
        Harness.frames(3);
        SaveData.character = 2;
        GameUtil.firstPlay = false;
        Harness.setScreen(2);
        ModeScreen2 game = (ModeScreen2) GameCanvas.currentScreen;
        assertEquals(1007, game.state);
        // Screen 2 has four load steps.
        for (int i = 0; i < 50 && game.loadStep < 4; i++)
            Harness.frames(1);
        Harness.press(-5);
        assertTrue("stage intro", Harness.until(1000, 50));
        return game;
    }

    /**
     * In play with the scene emptied (new patterns come in at x 300 and more, 6 px an update) and
     * the runner on the ground: the screen open (or still open from another test), and the
     * countdown ended as its last frame does.
     */
    static ModeScreen2 playing() throws Exception {
        // Only the intro and play states can be taken over; any other state reopens the screen.
        if (!(GameCanvas.currentScreen instanceof ModeScreen2) || (Harness.state() != 1000 && Harness.state() != 1001))
            open();
        final ModeScreen2 game = (ModeScreen2) GameCanvas.currentScreen;
        Harness.onGameThread(new Runnable() {
            public void run() {
                // Skips the countdown as its last frame does.
                if (game.state == 1000)
                    game.changeState(1001);
                clear(game.scene);
                while (game.runner.state != 1)
                    step(game, 1);
            }
        });
        return game;
    }

    static void clear(GameScene scene) {
        scene.treeList.reset();
        scene.coinList.reset();
        scene.bushList.reset();
        scene.blockList.reset();
    }

    /** A key as GameCanvas hands it to the screen, run on the game's thread between frames. */
    static void key(ModeScreen2 game, int code) {
        GameUtil.keyCode = code;
        game.handleInput();
    }

    /** The scene's list of kind (2 trees, 7 coins) holds one actor more at x, y. */
    static SceneItem put(GameScene scene, int kind, int x, int y) {
        SceneItem actor = new SceneItem(x, y, 0, kind);
        (kind == 2 ? scene.treeList : scene.coinList).add(actor);
        return actor;
    }

    static boolean holds(NodeList list, Actor actor) {
        // The walk ends at tail rather than on a null next.
        for (Actor a = list.head; a != null; a = a == list.tail ? null : a.next)
            if (a == actor)
                return true;
        return false;
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        final ModeScreen2 game = open();
        assertTrue("play after the countdown", Harness.until(1001, 100));
        assertEquals(1, game.levelNumber);
        if (SaveData.savedName == null)
            SaveData.saveName("RUNNER");
        int coins = SaveData.getCoins();
        // a fresh table 2, so that the round's total enters it at the top
        for (int k = 0; k < 10; k++)
            SaveData.setValue(30 + 20 + k, 0);

        // a coin on the ground at the runner is taken
        Harness.onGameThread(new Runnable() {
            public void run() {
                clear(game.scene);
                // One past runnerX on the ground line, so the next frames take it.
                put(game.scene, 7, game.runnerX + 1, ModeScreen2.GROUND_Y);
            }
        });
        Harness.frames(3);
        assertEquals(1, game.score);
        assertEquals(0, game.scene.coinList.count());

        // fire jumps
        Harness.press(-5);
        // State 2 is the runner in the air.
        assertEquals(2, game.runner.state);
        assertTrue(game.runner.worldY < ModeScreen2.GROUND_Y);

        // covering the canvas opens the pause menu; its first entry resumes
        Harness.onGameThread(new Runnable() {
            public void run() {
                game.pause();
            }
        });
        assertTrue(game.subScreen instanceof PauseMenu);
        Harness.frames(2);
        Harness.press(-5);
        assertNull(game.openSubScreen());
        assertEquals(1001, game.state);

        // the runner lands on a tree: the run ends
        Harness.onGameThread(new Runnable() {
            public void run() {
                // Put under the falling runner, the tree ends the run on landing within 30 frames.
                put(game.scene, 2, game.runnerX, ModeScreen2.GROUND_Y);
            }
        });
        assertTrue("fail animation", Harness.until(1008, 30));
        final int points = game.points;
        assertTrue(points > 0);
        assertTrue("results", Harness.until(1002, 100));
        for (int i = 0; i < 60 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        ResultScreen results = (ResultScreen) game.subScreen;
        assertEquals(2, results.stageId);
        assertSame(game.runner.view, ResultScreen.mascot);
        // The base is 40% of the points and the one coin adds 2: 250 points give 100 + 2 = 102.
        assertEquals(points * 40 / 100, ResultScreen.baseScore);
        assertEquals(1, ResultScreen.bonusCount);
        assertEquals(points * 40 / 100 + 2, results.totalScore);
        assertEquals(0, results.rank);
        assertEquals(points * 40 / 100 + 2, SaveData.thresholds[0]);
        assertEquals(coins + 1, SaveData.getCoins());

        // one round only: the results offer restart, which starts the round again
        assertFalse(results.bonusAvailable);
        for (int i = 0; i < 30 && results.animTick < 10; i++)
            Harness.frames(1);
        GloftRRR3.instance.keyPressed(-5);
        GloftRRR3.instance.keyReleased(-5);
        assertTrue("restarted", Harness.until(1000, 5));
        assertEquals(0, game.score);
        assertEquals(0, game.points);
        // The restart puts the runner back on the ground line.
        assertEquals(ModeScreen2.GROUND_Y, game.runner.worldY);
    }

    /** Updates of the game (state 1001) run on the game's thread, as a frame runs them. */
    static void step(ModeScreen2 game, int updates) {
        for (int i = 0; i < updates; i++)
            game.updateGame();
    }

    @Test
    public void runnerRunsRightJumpsTwiceInTheAirAndLands() throws Exception {
        final ModeScreen2 game = playing();
        final int[] seen = new int[16];
        Harness.onGameThread(new Runnable() {
            public void run() {
                ChargeBar r = game.runner;
                // the scene's distance is the runner's baseX, drawn last frame
                seen[0] = game.scene.distance - r.baseX;
                int x = r.baseX;
                step(game, 1);
                // The runner moves 10 an update.
                seen[1] = r.baseX - x;
                // The points are the runner's baseX less runnerX.
                seen[2] = game.points - (r.baseX - game.runnerX);
                seen[3] = r.worldY;
                // other keys do not jump
                key(game, -1);
                key(game, -4);
                step(game, 1);
                seen[4] = r.state;
                // fire jumps: up first, the fall brings it back
                key(game, -5);
                // After three updates the runner is still on the first jump and more than 40 above
                // the ground.
                step(game, 3);
                seen[5] = r.stage;
                seen[6] = r.worldY;
                // a second press in the air jumps again from where the runner is
                key(game, 53);
                seen[7] = r.stage;
                seen[8] = r.baseY;
                step(game, 2);
                seen[9] = r.worldY;
                // a third does nothing
                int elapsed = r.elapsed;
                // A third press leaves the stage at 2 and the jump timer as it was.
                key(game, -5);
                seen[10] = r.stage;
                seen[11] = r.elapsed - elapsed;
                // it lands on the ground line and can jump again from there
                int updates = 0;
                // Landing takes more than 5 updates; 100 bounds the wait.
                while (r.state != 1 && updates < 100) {
                    step(game, 1);
                    updates++;
                }
                seen[12] = r.worldY;
                seen[13] = r.stage;
                seen[14] = updates;
                key(game, -5);
                seen[15] = r.stage;
            }
        });
        assertEquals(0, seen[0]);
        assertEquals(10, seen[1]);
        assertEquals(0, seen[2]);
        assertEquals(ModeScreen2.GROUND_Y, seen[3]);
        assertEquals(1, seen[4]);
        assertEquals(1, seen[5]);
        assertTrue(seen[6] < ModeScreen2.GROUND_Y - 40);
        assertEquals(2, seen[7]);
        assertEquals(seen[6], seen[8]);
        assertTrue(seen[9] < seen[6]);
        assertEquals(2, seen[10]);
        assertEquals(0, seen[11]);
        assertEquals(ModeScreen2.GROUND_Y, seen[12]);
        assertEquals(0, seen[13]);
        assertTrue(seen[14] > 5 && seen[14] < 100);
        assertEquals(1, seen[15]);
    }

    @Test
    public void coinsTouchedScoreAndLeaveTreesTouchedEndTheRun() throws Exception {
        final ModeScreen2 game = playing();
        final Object[] seen = new Object[12];
        Harness.onGameThread(new Runnable() {
            public void run() {
                GameScene scene = game.scene;
                int score = game.score;
                // Only the near coin, 8 ahead and 8 up, is in reach. The coins 40 ahead and 60
                // above are not, and they stay in the list.
                SceneItem near = put(scene, 7, game.runnerX + 8, ModeScreen2.GROUND_Y - 8);
                SceneItem ahead = put(scene, 7, game.runnerX + 40, ModeScreen2.GROUND_Y);
                SceneItem above = put(scene, 7, game.runnerX, ModeScreen2.GROUND_Y - 60);
                step(game, 1);
                seen[0] = new Integer(game.score - score);
                seen[1] = new Boolean(holds(scene.coinList, near));
                seen[2] = new Boolean(holds(scene.coinList, ahead) && holds(scene.coinList, above));
                seen[3] = new Integer(game.runner.view.textState);
                // a tree under the jumping runner is passed
                key(game, -5);
                step(game, 3);
                put(scene, 2, game.runnerX, ModeScreen2.GROUND_Y);
                step(game, 1);
                seen[4] = new Integer(game.state);
                clear(scene);
                while (game.runner.state != 1)
                    step(game, 1);
                // a tree touched on the ground ends the run, and the results wait for the runner
                put(scene, 2, game.runnerX + 10, ModeScreen2.GROUND_Y + 10);
                step(game, 1);
                seen[5] = new Integer(game.state);
                // The runner is in state 3 after the crash.
                seen[6] = new Integer(game.runner.state);
                seen[7] = new Integer(game.runner.view.textState);
                seen[8] = new Integer(game.runner.view.mode);
                int points = game.points;
                // The points stop growing in state 1008.
                step(game, 1);
                seen[9] = new Integer(game.state);
                seen[10] = new Integer(game.points - points);
            }
        });
        assertEquals(1, ((Integer) seen[0]).intValue());
        assertEquals(Boolean.FALSE, seen[1]);
        assertEquals(Boolean.TRUE, seen[2]);
        assertEquals(16, ((Integer) seen[3]).intValue());
        assertEquals(1001, ((Integer) seen[4]).intValue());
        assertEquals(1008, ((Integer) seen[5]).intValue());
        assertEquals(3, ((Integer) seen[6]).intValue());
        assertEquals(1024, ((Integer) seen[7]).intValue());
        assertEquals(256, ((Integer) seen[8]).intValue());
        assertEquals(1008, ((Integer) seen[9]).intValue());
        assertEquals(0, ((Integer) seen[10]).intValue());
        assertTrue("results once the runner is done", Harness.until(1002, 100));
        // The results come only after the runner's crash has finished.
        assertTrue(game.runner.isDone());
    }
}
