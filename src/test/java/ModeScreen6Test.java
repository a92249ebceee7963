import static org.junit.Assert.*;

import org.junit.Test;

/** Minigame 6 (ModeScreen6): the ball bounds over the trees and takes the coins, from the board's start to the results. */
public class ModeScreen6Test {
    /** The ball's ground line as PlayerBall keeps it, and where that lies in the scene. */
    static final int BALL_GROUND = 218;
    /**
     * The scene's y for the ball's ground line.
     */
    static final int SCENE_GROUND = BALL_GROUND + ModeScreen6.GROUND_SHIFT;

    /**
     * Opens screen 6 as the board does for character 6 with its instructions seen (the board,
     * screen 14, loads the HUD first), waits for the load steps and presses the start key. The
     * game counts frames, not time, so its loop runs at 30 ms a frame here to keep the class quick.
     */
    static ModeScreen6 open() throws Exception {
        Harness.boot();
        // The game counts frames, so a 30 ms frame only speeds the test.
        GameCanvas.frameDelayMs = 30;
        Harness.setScreen(14);
        Harness.frames(3);
        SaveData.character = 6;
        GameUtil.firstPlay = false;
        Harness.setScreen(6);
        ModeScreen6 game = (ModeScreen6) GameCanvas.currentScreen;
        assertEquals(1007, game.state);
        // Screen 6 has four load steps.
        for (int i = 0; i < 50 && game.loadStep < 4; i++)
            Harness.frames(1);
        Harness.press(-5);
        assertTrue("stage intro", Harness.until(1000, 50));
        return game;
    }

    /**
     * In play with the scene emptied (new patterns come in at x 300 and more, 6 px an update) and
     * the ball on the ground: the screen open (or still open from another test), and the
     * countdown ended as its last frame does.
     */
    static ModeScreen6 playing() throws Exception {
        // The open screen is reused only at the intro or in play; any other state reopens it.
        if (!(GameCanvas.currentScreen instanceof ModeScreen6) || (Harness.state() != 1000 && Harness.state() != 1001))
            open();
        final ModeScreen6 game = (ModeScreen6) GameCanvas.currentScreen;
        Harness.onGameThread(new Runnable() {
            public void run() {
                // Ends the countdown the way its last frame does.
                if (game.state == 1000)
                    game.changeState(1001);
                clear(game.scene);
                // Updates until the ball is back on the ground, state 0.
                while (game.ball.state != 0)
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
    static void key(ModeScreen6 game, int code) {
        GameUtil.keyCode = code;
        game.handleInput();
    }

    /** The scene's list of kind (2 trees, 7 coins) holds one actor more, now at screen x, y. */
    static SceneItem put(ModeScreen6 game, int kind, int x, int y) {
        // Scene coordinates are in thousandths, x measured from the game's distance. At distance
        // 300000, x 50 becomes 350000.
        SceneItem actor = new SceneItem(game.distance + x * 1000, y * 1000, 0, kind);
        (kind == 2 ? game.scene.treeList : game.scene.coinList).add(actor);
        return actor;
    }

    static boolean holds(NodeList list, Actor actor) {
        // The walk stops at tail instead of waiting for a null next.
        for (Actor a = list.head; a != null; a = a == list.tail ? null : a.next)
            if (a == actor)
                return true;
        return false;
    }

    /** Updates of the game (state 1001) run on the game's thread, as a frame runs them. */
    static void step(ModeScreen6 game, int updates) {
        // Updates only, with no drawing, so scene.distance lags until the next frame draws.
        for (int i = 0; i < updates; i++)
            game.updateGame();
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        final ModeScreen6 game = open();
        // the round starts with every tree of the scene's first patterns out of the ball's reach;
        // then the scene is emptied, so that the test's own coin and tree come first
        final int[] near = new int[1];
        Harness.onGameThread(new Runnable() {
            public void run() {
                NodeList trees = game.scene.treeList;
                for (Actor a = trees.head; a != null; a = a == trees.tail ? null : a.next) {
                    // Screen x of a tree: its world x less the distance, in whole pixels, measured
                    // from the ball.
                    int dx = (a.worldX - game.distance) / 1000 - game.ball.screenX;
                    near[0] += dx > -ModeScreen6.TOUCH && dx < ModeScreen6.TOUCH ? 1 : 0;
                }
                clear(game.scene);
            }
        });
        // The round starts START_DISTANCE pixels in, in thousandths.
        assertEquals(ModeScreen6.START_DISTANCE * 1000, game.distance);
        assertEquals(0, near[0]);
        assertTrue("play after the countdown", Harness.until(1001, 100));
        assertEquals(1, game.levelNumber);
        // A name is saved only if none exists.
        if (SaveData.savedName == null)
            SaveData.saveName("BALLER");
        int coins = SaveData.getCoins();
        // a fresh table 6, so that the round's total enters it at the top
        for (int k = 0; k < 10; k++)
            SaveData.setValue(30 + 60 + k, 0);

        // fire launches the ball
        Harness.press(-5);
        // State 1 is the ball in the air.
        assertEquals(1, game.ball.state);
        assertTrue(game.ball.screenY < BALL_GROUND);
        for (int i = 0; i < 60 && game.ball.state != 0; i++)
            Harness.frames(1);
        assertEquals(BALL_GROUND, game.ball.screenY);

        // a coin on the ground at the ball is taken
        final int[] before = new int[1];
        Harness.onGameThread(new Runnable() {
            public void run() {
                clear(game.scene);
                before[0] = game.score;
                put(game, 7, game.ball.screenX + 1, SCENE_GROUND);
            }
        });
        // Three frames to take the coin.
        Harness.frames(3);
        assertEquals(before[0] + 1, game.score);
        assertEquals(0, game.scene.coinList.count());
        final int score = game.score;

        // covering the canvas opens the pause menu; its first entry resumes
        Harness.onGameThread(new Runnable() {
            public void run() {
                // pause() is what covering the canvas calls.
                game.pause();
            }
        });
        assertTrue(game.subScreen instanceof PauseMenu);
        Harness.frames(2);
        Harness.press(-5);
        assertNull(game.openSubScreen());
        assertEquals(1001, game.state);

        // a tree on the ground at the ball ends the run
        Harness.onGameThread(new Runnable() {
            public void run() {
                put(game, 2, game.ball.screenX + 10, SCENE_GROUND - 2);
            }
        });
        assertTrue("fail animation", Harness.until(1008, 30));
        final int points = game.points;
        assertTrue(points > 0);
        assertTrue("results", Harness.until(1002, 100));
        for (int i = 0; i < 60 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        ResultScreen results = (ResultScreen) game.subScreen;
        assertEquals(6, results.stageId);
        assertSame(game.ball.sprite, ResultScreen.mascot);
        assertEquals(score, game.score);
        // 5 percent with integer division: 1000 points give 50. Each coin adds 2 to the total.
        assertEquals(points * 5 / 100, ResultScreen.baseScore);
        assertEquals(score, ResultScreen.bonusCount);
        assertEquals(points * 5 / 100 + score * 2, results.totalScore);
        assertEquals(0, results.rank);
        assertEquals(points * 5 / 100 + score * 2, SaveData.thresholds[0]);
        assertEquals(coins + score, SaveData.getCoins());

        // one round only: the results offer restart, which starts the round again
        assertFalse(results.bonusAvailable);
        Harness.frames(12);
        Harness.press(-5);
        assertEquals(1000, game.state);
        assertEquals(0, game.score);
        assertEquals(0, game.points);
        assertEquals(BALL_GROUND, game.ball.screenY);
        assertEquals(8, game.ball.sprite.mode);
    }

    @Test
    public void distanceScrollsTheSceneFireLaunchesAndAPressInTheAirAddsToTheJump() throws Exception {
        final ModeScreen6 game = playing();
        final int[] seen = new int[16];
        Harness.onGameThread(new Runnable() {
            public void run() {
                PlayerBall b = game.ball;
                // the scene's distance is the game's, drawn last frame
                seen[0] = game.scene.distance - game.distance;
                int distance = game.distance;
                int points = game.points;
                int x = b.screenX;
                // One update adds SPEED * 1000 to the distance and SPEED to the points. The ball
                // keeps its x; the scene moves.
                step(game, 1);
                seen[1] = game.distance - distance;
                seen[2] = game.points - points;
                seen[3] = b.screenX - x;
                // other keys do not launch
                key(game, -1);
                key(game, -4);
                step(game, 1);
                seen[4] = b.state;
                // fire launches: a single jump's top, and back on the ground line
                key(game, -5);
                // Smaller screenY is higher, so the minimum is the jump's top.
                int top = BALL_GROUND;
                int updates = 0;
                while (updates < 100) {
                    step(game, 1);
                    updates++;
                    top = Math.min(top, b.screenY);
                    if (b.state == 0)
                        break;
                }
                seen[5] = top;
                seen[6] = updates;
                seen[7] = b.screenY;
                seen[8] = b.screenX - x;
                // a press in the air (53 as well) goes on from where the ball is, higher
                clear(game.scene);
                // A second press in the air does not move the ball at once. It carries the jump
                // higher and longer than a single one.
                key(game, 53);
                step(game, 3);
                int height = b.screenY;
                key(game, -5);
                seen[9] = b.screenY - height;
                int top2 = BALL_GROUND;
                updates = 0;
                while (updates < 100) {
                    step(game, 1);
                    updates++;
                    top2 = Math.min(top2, b.screenY);
                    if (b.state == 0)
                        break;
                }
                seen[10] = top2;
                seen[11] = updates;
                seen[12] = b.screenY;
            }
        });
        assertEquals(0, seen[0]);
        assertEquals(ModeScreen6.SPEED * 1000, seen[1]);
        assertEquals(ModeScreen6.SPEED, seen[2]);
        assertEquals(0, seen[3]);
        assertEquals(0, seen[4]);
        assertTrue(seen[5] < BALL_GROUND - 40);
        assertTrue(seen[6] > 5 && seen[6] < 100);
        assertEquals(BALL_GROUND, seen[7]);
        assertEquals(0, seen[8]);
        assertEquals(0, seen[9]);
        assertTrue("higher than one jump", seen[10] < seen[5]);
        assertTrue("longer than one jump", seen[11] > seen[6]);
        assertEquals(BALL_GROUND, seen[12]);
    }

    @Test
    public void coinsTouchedScoreAndLeaveTreesTouchedEndTheRun() throws Exception {
        final ModeScreen6 game = playing();
        final Object[] seen = new Object[12];
        Harness.onGameThread(new Runnable() {
            public void run() {
                GameScene scene = game.scene;
                int x = game.ball.screenX;
                int score = game.score;
                // A coin 8 px right and 8 px low is taken; those 60 px ahead or 60 px up are left.
                SceneItem near = put(game, 7, x + 8, SCENE_GROUND + 8);
                SceneItem ahead = put(game, 7, x + 60, SCENE_GROUND);
                SceneItem above = put(game, 7, x, SCENE_GROUND - 60);
                step(game, 1);
                seen[0] = new Integer(game.score - score);
                seen[1] = new Boolean(holds(scene.coinList, near));
                seen[2] = new Boolean(holds(scene.coinList, ahead) && holds(scene.coinList, above));
                seen[3] = new Integer(game.ball.sprite.effectState);
                // a tree under the jumping ball is passed; a coin up there is taken
                key(game, -5);
                step(game, 4);
                put(game, 2, x, SCENE_GROUND - 2);
                // Adding GROUND_SHIFT turns the ball's y into the scene's y.
                put(game, 7, x, game.ball.screenY + ModeScreen6.GROUND_SHIFT);
                score = game.score;
                step(game, 1);
                seen[4] = new Integer(game.state);
                seen[5] = new Integer(game.score - score);
                clear(scene);
                while (game.ball.state != 0)
                    step(game, 1);
                // a tree touched on the ground ends the run: the warning, then the ball's fail
                put(game, 2, x + 20, SCENE_GROUND - 2);
                step(game, 1);
                seen[6] = new Integer(game.state);
                seen[7] = new Integer(game.ball.sprite.textState);
                seen[8] = new Integer(game.ball.sprite.mode);
                int distance = game.distance;
                int points = game.points;
                step(game, 1);
                seen[9] = new Integer(game.state);
                seen[10] = new Integer(game.distance - distance + game.points - points);
            }
        });
        assertEquals(1, ((Integer) seen[0]).intValue());
        assertEquals(Boolean.FALSE, seen[1]);
        assertEquals(Boolean.TRUE, seen[2]);
        assertEquals(256, ((Integer) seen[3]).intValue());
        assertEquals(1001, ((Integer) seen[4]).intValue());
        assertEquals(1, ((Integer) seen[5]).intValue());
        assertEquals(1008, ((Integer) seen[6]).intValue());
        assertEquals(16, ((Integer) seen[7]).intValue());
        assertEquals(256, ((Integer) seen[8]).intValue());
        assertEquals(1008, ((Integer) seen[9]).intValue());
        assertEquals(0, ((Integer) seen[10]).intValue());
        // The results wait for the ball's fail animation to finish.
        assertTrue("results once the ball's animation is done", Harness.until(1002, 100));
        assertTrue(game.ball.isAnimationDone());
    }
}
