import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Minigame 0 (ModeScreen0): ropes rising through the sky, from the board's start to the results. */
public class ModeScreen0Test {
    /**
     * The frame delay is static and the tests drop it to 10 ms; this puts it back for whatever
     * runs next.
     */
    @After
    public void normalPace() {
        GameCanvas.frameDelayMs = 100;
    }

    /**
     * Opens screen 0 as the board does for character 0 with its instructions seen (the board,
     * screen 14, loads the HUD first), waits for the load steps and presses the start key.
     */
    static ModeScreen0 open() throws Exception {
        Harness.boot();
        GameCanvas.frameDelayMs = 10;
        Harness.setScreen(14);
        Harness.frames(3);
        Harness.onGameThread(new Runnable() {
            public void run() {
                SaveData.character = 0;
                SaveData.level = 0;                     // the first start level
                SaveData.saveName("PLAYER");            // as the name entry does
                GameUtil.firstPlay = false;          // the instructions seen
                GameUtil.rng.setSeed(0);                // the same ropes each time
                GameCanvas.setScreen(0, false);
            }
        });
        ModeScreen0 game = (ModeScreen0) GameCanvas.currentScreen;
        // 1007 is the loading state; the loop gives the seven load steps at most 50 frames.
        assertEquals(1007, game.state);
        for (int i = 0; i < 50 && game.loadStep < 7; i++)
            Harness.frames(1);
        Harness.press(-5);
        assertTrue("stage intro", Harness.until(1000, 50));
        return game;
    }

    /** In play with the time held and every rope still, far below the hero. */
    static ModeScreen0 playing() throws Exception {
        GameCanvas.frameDelayMs = 10;
        // An open screen 0 is reused, with the ropes and score earlier tests left in it.
        if (!(GameCanvas.currentScreen instanceof ModeScreen0))
            open();
        assertTrue("play", Harness.until(1001, 100));
        final ModeScreen0 game = (ModeScreen0) GameCanvas.currentScreen;
        // Far more time than any test here takes, so the round cannot end under it.
        game.timeLeft = 100000;
        // ropes let go of by an earlier test finish their fall and are replaced
        for (int i = 0; i < 200 && !allRising(game); i++)
            Harness.frames(1);
        // Ropes stand at x 30, 90, 150 and on every 60 pixels, their tips 460 pixels down, out of
        // the hero's reach.
        Harness.onGameThread(new Runnable() {
            public void run() {
                game.heroX = 120;
                for (int i = 0; i < ModeScreen0.ROPE_COUNT; i++)
                    place(game.ropes[i], 30 + i * 60, 400);
            }
        });
        Harness.frames(3);
        return game;
    }

    static boolean allRising(ModeScreen0 game) {
        for (int i = 0; i < ModeScreen0.ROPE_COUNT; i++)
            if (game.ropes[i].getState() != 1)
                return false;
        return true;
    }

    /** Holds rope r still with its head at x, y (its tip hangs 60 pixels below). */
    static void place(RopeSwing r, int x, int y) {
        // World coordinates are kept in thousandths of a pixel.
        r.worldX = x * 1000;
        r.worldY = y * 1000;
        // A rise speed of 0 holds the rope where it is; negative speeds rise.
        r.riseSpeed = 0;
    }

    /** A key as GameCanvas hands it to the screen, run on the game's thread between frames. */
    static void key(ModeScreen0 game, int code) {
        // Sets the key the screen reads and runs its input step at once, without a frame; callers
        // must be on the game thread.
        GameUtil.keyCode = code;
        game.handleInput();
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        final ModeScreen0 game = open();
        assertEquals(1, game.levelNumber);
        assertEquals(ModeScreen0.ROUND_TICKS, game.timeLeft);
        assertTrue("play after the countdown", Harness.until(1001, 100));
        int coins = SaveData.getCoins();
        int[] before = new int[10];
        for (int k = 0; k < 10; k++)
            before[k] = SaveData.getValue(30 + k);

        int x = game.heroX;
        // -4 steps right by HERO_STEP and '4' steps back left.
        Harness.press(-4);
        assertEquals(x + ModeScreen0.HERO_STEP, game.heroX);
        Harness.press('4');
        assertEquals(x, game.heroX);
        // a rope's tip reaches the hero's hands, and fire lets go of it
        Harness.onGameThread(new Runnable() {
            public void run() {
                // With the head 60 pixels above HERO_Y, the tip hangs at the hero's height, 5
                // pixels to its left.
                place(game.ropes[0], game.heroX - 5, ModeScreen0.HERO_Y - 60);
            }
        });
        // Two frames let the rope's screen position catch up with the placement before fire looks
        // for a tip in reach.
        Harness.frames(2);
        Harness.press(-5);
        // State 7 is a rope let go of; the score counts ropes and points grow by ROPE_POINTS each.
        assertEquals(7, game.ropes[0].getState());
        assertEquals(1, game.score);
        assertEquals(ModeScreen0.ROPE_POINTS, game.points);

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

        // the rest of the round: an arrow held towards the next rope to come up, fire at its tip
        int held = 0;
        // Bounded at 2000 frames so a round that never ends fails at the assertions below instead
        // of hanging. Each frame aims at the rising rope whose tip is still below the hero's hands
        // (screenY past HERO_Y - 10) and nearest to coming up.
        for (int i = 0; i < 2000 && game.state == 1001; i++) {
            RopeSwing next = null;
            for (int k = 0; k < ModeScreen0.ROPE_COUNT; k++) {
                RopeSwing r = game.ropes[k];
                if (r.getState() == 1 && r.screenY / 1000 > ModeScreen0.HERO_Y - 10
                        && (next == null || r.screenY < next.screenY))
                    next = r;
            }
            int dx = next == null ? 0 : next.screenX / 1000 - game.heroX;
            int dy = next == null ? 100 : next.screenY / 1000 - ModeScreen0.HERO_Y;
            // Fire once the tip is within 20 pixels, an arrow while it is more than 4 pixels to
            // either side, otherwise no key. With no rope to aim at, dy of 100 keeps fire out of
            // range.
            int key = dx * dx + dy * dy < 20 * 20 ? -5 : dx > 4 ? -4 : dx < -4 ? -3 : 0;
            // A change of key is sent as a release, one frame, then the press, so two keys are
            // never held at once.
            if (key != held) {
                GloftRRR3.instance.keyReleased(held);
                Harness.frames(1);
                GloftRRR3.instance.keyPressed(key);
                held = key;
            }
            // Fire is released at once, so the next rope needs a fresh press.
            if (key == -5) {
                GloftRRR3.instance.keyReleased(key);
                held = 0;
            }
            Harness.frames(1);
        }
        GloftRRR3.instance.keyReleased(held);
        // the time runs out: the crash effect, then the results
        assertTrue("fail animation", Harness.until(1008, 30));
        assertTrue("results", Harness.until(1002, 60));
        for (int i = 0; i < 60 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        ResultScreen results = (ResultScreen) game.subScreen;
        assertEquals(0, results.stageId);
        assertSame(game.hero, ResultScreen.mascot);
        // A rope is worth ROPE_POINTS of base score and 2 of bonus: 5 ropes at 10 points give a
        // base of 50, a bonus count of 5 and a total of 60.
        assertEquals(game.score * ModeScreen0.ROPE_POINTS, ResultScreen.baseScore);
        assertEquals(game.score, ResultScreen.bonusCount);
        assertEquals(game.score * (ModeScreen0.ROPE_POINTS + 2), results.totalScore);
        // the round enters the first commit's table where its total belongs
        Harness.assertEntered(before, results);
        // One coin for each rope let go of.
        assertEquals(coins + game.score, SaveData.getCoins());

        // one round only: the results offer restart, which starts the round again
        assertFalse(results.bonusAvailable);
        Harness.frames(12);
        Harness.press(-5);
        assertEquals(1000, game.state);
        assertEquals(0, game.score);
        assertEquals(0, game.points);
        assertEquals(ModeScreen0.ROUND_TICKS, game.timeLeft);
        // the new round's ropes enter below the sky, set to rise
        for (int i = 0; i < ModeScreen0.ROPE_COUNT; i++) {
            // worldY beyond screenHeight × 1000 lies below the bottom of the screen.
            assertTrue(game.ropes[i].worldY > GameUtil.screenHeight * 1000);
            assertTrue(game.ropes[i].riseSpeed < 0);
        }
    }

    @Test
    public void ropesRiseAndComeBackBelowUnderTheClimbingSky() throws Exception {
        final ModeScreen0 game = playing();
        final int[] before = new int[ModeScreen0.ROPE_COUNT];
        Harness.onGameThread(new Runnable() {
            public void run() {
                for (int i = 0; i < ModeScreen0.ROPE_COUNT; i++) {
                    game.ropes[i].setRiseSpeed(-4000 - 1000 * i);
                    before[i] = game.ropes[i].worldY;
                }
                // Zeroed so the checks below see only how far the clouds climbed in these three
                // frames.
                game.scene.layerOffset3 = 0;
                game.scene.layerOffsetC = 0;
                // this one is about to pass the top
                game.ropes[3].worldY = -149000;
                game.ropes[3].riseSpeed = -4000;
            }
        });
        Harness.frames(3);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, game.ropes[i].getState());
            assertTrue(game.ropes[i].worldY < before[i]);
        }
        // the rope that rose past the top came back in below, and goes on rising
        assertTrue(game.ropes[3].worldY > 330000 && game.ropes[3].worldY <= 400000);
        // the clouds climb each update, the sprite ones faster than the arcs
        assertTrue(game.scene.layerOffset3 < game.scene.layerOffsetC);
        assertTrue(game.scene.layerOffsetC < 0);
        // the sky is painted at every frame, so nothing drawn over it the frame before stays
        final int[] sky = new int[2];
        Harness.onGameThread(new Runnable() {
            public void run() {
                // A black 240 × 320 frame is painted twice; pixel 2, 300 left black would mean the
                // sky was skipped that frame.
                Image frame = Image.createImage(240, 320);
                int[] pixel = new int[1];
                Graphics screen = GameUtil.graphics;
                for (int i = 0; i < 2; i++) {
                    GameUtil.graphics = frame.getGraphics();
                    GameUtil.graphics.setColor(0);
                    GameUtil.graphics.fillRect(0, 0, 240, 320);
                    game.paintGame();
                    frame.getRGB(pixel, 0, 1, 2, 300, 1, 1);
                    sky[i] = pixel[0] & 0xffffff;       // sky or cloud, not the black below
                }
                GameUtil.graphics = screen;
            }
        });
        assertTrue(sky[0] != 0);
        assertTrue(sky[1] != 0);
    }

    @Test
    public void heroMovesAtItsHeightAndLetsGoOfTheNearestRopeInReach() throws Exception {
        final ModeScreen0 game = playing();
        final Object[] seen = new Object[8];
        Harness.onGameThread(new Runnable() {
            public void run() {
                // the hero stops at the sides
                game.heroX = 14;
                // From 14 a step left ends at 10, and from 226 a step right ends at 230.
                key(game, -3);
                seen[0] = new Integer(game.heroX);
                game.heroX = 226;
                key(game, '6');
                seen[1] = new Integer(game.heroX);
                game.heroX = 120;
                // no tip within reach: nothing happens
                key(game, -5);
                seen[2] = new Integer(game.score);
                // two tips in reach, 10 px left and 20 px right of the hero: the nearer one goes
                place(game.ropes[1], 110, ModeScreen0.HERO_Y - 60);
                place(game.ropes[2], 140, ModeScreen0.HERO_Y - 60);
                game.ropes[1].setPower(6);              // a short fall
                game.update();
                // 53 is the '5' key, taken as fire like -5.
                key(game, 53);
                seen[3] = new Integer(game.ropes[1].getState());
                seen[4] = new Integer(game.ropes[2].getState());
                // the hero is on its right, so the rope tilts away to the left
                game.update();
                seen[5] = new Boolean(game.ropes[1].screenX < game.ropes[1].worldX);
                // the one left, with the hero now on its left, tilts away to the right
                game.heroX = 130;
                key(game, -5);
                game.update();
                seen[6] = new Boolean(game.ropes[2].screenX > game.ropes[2].worldX);
                seen[7] = new Integer(game.points);
            }
        });
        assertEquals(10, ((Integer) seen[0]).intValue());
        assertEquals(230, ((Integer) seen[1]).intValue());
        assertEquals(0, ((Integer) seen[2]).intValue());
        assertEquals(7, ((Integer) seen[3]).intValue());
        assertEquals(1, ((Integer) seen[4]).intValue());
        assertTrue(((Boolean) seen[5]).booleanValue());
        assertTrue(((Boolean) seen[6]).booleanValue());
        assertEquals(2, game.score);
        assertEquals(2 * ModeScreen0.ROPE_POINTS, ((Integer) seen[7]).intValue());
        assertEquals(ModeScreen0.HERO_Y, game.hero.posY);

        // the released rope falls, shows its end pose, is removed and a new one comes up from below
        RopeSwing released = game.ropes[1];
        int fallingFrom = released.worldY;
        boolean endPose = false;
        // Up to 80 frames for the fall to end and the slot to get a new rope; state 14 is the end
        // pose, -1 a removed rope.
        for (int i = 0; i < 80 && game.ropes[1] == released; i++) {
            endPose |= released.getState() == 14;
            Harness.frames(1);
        }
        assertTrue(released.worldY > fallingFrom);
        assertTrue(endPose);
        assertEquals(-1, released.getState());
        assertNotSame(released, game.ropes[1]);
        assertTrue(game.ropes[1].worldY > GameUtil.screenHeight * 1000);
    }

    @Test
    public void upLiftsAndDownPushesTheNearestRisingRope() throws Exception {
        final ModeScreen0 game = playing();
        final int[] seen = new int[8];
        Harness.onGameThread(new Runnable() {
            public void run() {
                // Tips at 160, 120 and 100 pixels down, with the hero at x 120.
                place(game.ropes[0], 100, 100);
                place(game.ropes[1], 125, 60);
                place(game.ropes[2], 120, 40);
                game.update();
                // the nearest tip is rope 2's, but it is falling: rope 1 is the nearest rising one
                game.ropes[2].handleKey(1, 0, 0, 0);
                // -1 and '2' lift the rope 7 pixels each, -2 and '8' push it down 9; rope 0,
                // farther off, never moves.
                key(game, -1);
                seen[0] = game.ropes[1].worldY;
                seen[1] = game.ropes[0].worldY;
                key(game, '2');
                seen[2] = game.ropes[1].worldY;
                key(game, -2);
                seen[3] = game.ropes[1].worldY;
                key(game, '8');
                seen[4] = game.ropes[1].worldY;
                seen[5] = game.ropes[0].worldY;
            }
        });
        assertEquals(60000 - 7000, seen[0]);
        assertEquals(100000, seen[1]);
        assertEquals(60000 - 14000, seen[2]);
        assertEquals(60000 - 14000 + 9000, seen[3]);
        assertEquals(60000 - 14000 + 18000, seen[4]);
        assertEquals(100000, seen[5]);
    }
}
