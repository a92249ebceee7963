import static org.junit.Assert.*;

import org.junit.Test;

/** Minigame 11 (ModeScreen11): steering down the scrolling road, from the board's start to the results. */
public class ModeScreen11Test {
    /**
     * Opens screen 11 as the board does for character 11 with its instructions seen (the board,
     * screen 14, loads the HUD first), waits for the load steps and presses the start key. The
     * game counts frames, not time, so its loop runs at 20 ms a frame here to keep the class quick.
     */
    static ModeScreen11 open() throws Exception {
        Harness.boot();
        GameCanvas.frameDelayMs = 20;
        Harness.setScreen(14);
        Harness.frames(3);
        SaveData.character = 11;
        SaveData.level = 0;
        GameUtil.firstPlay = false;
        Harness.setScreen(11);
        ModeScreen11 game = (ModeScreen11) GameCanvas.currentScreen;
        // The screen opens in state 1007 and stays there until its load steps are done and fire is
        // pressed.
        assertEquals(1007, game.state);
        // Bounded at 50 frames, so a load that stalls fails at the intro wait below instead of
        // hanging the test.
        for (int i = 0; i < 50 && game.loadStep < ModeScreen11.LOAD_STEPS; i++)
            Harness.frames(1);
        // Fire (-5) takes the stage on from its load prompt to the intro, state 1000.
        Harness.press(-5);
        assertTrue("stage intro", Harness.until(1000, 50));
        return game;
    }

    /** The screen open, or still open from another test. */
    static ModeScreen11 opened() throws Exception {
        // A screen left with its pause menu or its results on top is opened again, since the tests
        // below drive the game directly.
        if (!(GameCanvas.currentScreen instanceof ModeScreen11) || GameCanvas.currentScreen.openSubScreen() != null)
            open();
        return (ModeScreen11) GameCanvas.currentScreen;
    }

    /** The round started afresh and the countdown ended as its last frame does (on the game's thread). */
    static void start(ModeScreen11 game) {
        game.setState(1000);
        game.changeState(1001);
    }

    /** A key as GameCanvas hands it to the screen, run on the game's thread between frames. */
    static void key(ModeScreen11 game, int code) {
        GameUtil.keyCode = code;
        // handleInput takes the key from GameUtil.keyCode, so the code is set just before the
        // call.
        game.handleInput();
    }

    /** Updates of the game (state 1001) run on the game's thread, as a frame runs them. */
    static void step(ModeScreen11 game, int updates) {
        for (int i = 0; i < updates; i++)
            game.updateGame();
    }

    /** The carrier put at x, swinging toward direction (0 left, 1 right) at velocity. */
    static void place(ModeScreen11 game, int x, int direction, int velocity) {
        game.pendulum.worldX = x;
        game.pendulum.direction = direction;
        game.pendulum.velocity = velocity;
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        final ModeScreen11 game = open();
        assertTrue("play after the countdown", Harness.until(1001, 100));
        assertEquals(1, game.levelNumber);
        // The rider is the pendulum body's projectile, the same hero the results later show as
        // their mascot.
        assertSame(game.pendulum.body.projectile, game.hero);
        if (SaveData.savedName == null)
            SaveData.saveName("DRIVER");
        int coins = SaveData.getCoins();
        // a fresh table 11, so that the round's total enters it at the top
        for (int k = 0; k < 10; k++)
            SaveData.setValue(30 + 110 + k, 0);

        // the road scrolls by itself and the distance scores
        Harness.frames(3);
        // The Runnable can hand values out only through a final array; reading both on the game's
        // thread keeps them from the same frame.
        final int[] seen = new int[2];
        Harness.onGameThread(new Runnable() {
            public void run() {
                seen[0] = game.distance;
                seen[1] = game.points;
            }
        });
        assertTrue(seen[0] > 0);
        // At level 0 every update adds the speed to both, so the points equal the distance.
        assertEquals(seen[0], seen[1]);

        // fire turns the steering, and again back
        int direction = game.pendulum.direction;
        Harness.press(-5);
        assertEquals(1 - direction, game.pendulum.direction);
        Harness.press(-5);
        assertEquals(direction, game.pendulum.direction);

        // the road speeds up at its next mark, and the bonus scores
        Harness.onGameThread(new Runnable() {
            public void run() {
                // One short of the mark, so the next frame's scroll crosses it.
                game.distance = game.nextSpeedUp - 1;
            }
        });
        Harness.frames(2);
        assertEquals(1, game.score);
        // The mark moves on by SPEED_UP_DISTANCE each time it is passed.
        assertEquals(2 * ModeScreen11.SPEED_UP_DISTANCE, game.nextSpeedUp);

        // steer it away from the sides for a while
        for (int i = 0; i < 20 && game.state == 1001; i++) {
            Pendulum p = game.pendulum;
            // The carrier starts at 120; turning back once it is past 80 or 160 while still
            // heading out keeps it off both sides. The loop also stops if the run ends.
            if ((p.worldX < 80 && p.direction == 0) || (p.worldX > 160 && p.direction == 1))
                Harness.press(-5);
            else
                Harness.frames(1);
        }
        assertEquals(1001, game.state);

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

        // left alone, the carrier swings off the road: the run ends
        assertTrue("fail animation", Harness.until(1008, 100));
        final int points = game.points;
        assertTrue(points > 0);
        assertTrue("results", Harness.until(1002, 100));
        for (int i = 0; i < 60 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        ResultScreen results = (ResultScreen) game.subScreen;
        assertEquals(11, results.stageId);
        assertSame(game.hero, ResultScreen.mascot);
        // The base is half the points and each bonus adds 2: 300 points with one bonus make 150 +
        // 2 = 152. Rank 0 because the table was emptied, and one coin per bonus.
        assertEquals(points * 50 / 100, ResultScreen.baseScore);
        assertEquals(1, ResultScreen.bonusCount);
        assertEquals(points * 50 / 100 + 2, results.totalScore);
        assertEquals(0, results.rank);
        assertEquals(points * 50 / 100 + 2, SaveData.thresholds[0]);
        assertEquals(coins + 1, SaveData.getCoins());

        // one round only: the results offer restart, which starts the round again
        assertFalse(results.bonusAvailable);
        // Up to 30 frames for the results animation to reach tick 10 before the restart key.
        for (int i = 0; i < 30 && results.animTick < 10; i++)
            Harness.frames(1);
        GloftRRR3.instance.keyPressed(-5);
        GloftRRR3.instance.keyReleased(-5);
        assertTrue("restarted", Harness.until(1000, 5));
        assertEquals(0, game.score);
        assertEquals(0, game.points);
        assertEquals(0, game.distance);
        // 120 is the carrier's start x.
        assertEquals(120, game.pendulum.worldX);
    }

    @Test
    public void fireTurnsTheSteeringAndTheCarrierAndItsRiderFollow() throws Exception {
        final ModeScreen11 game = opened();
        final int[] seen = new int[16];
        Harness.onGameThread(new Runnable() {
            public void run() {
                start(game);
                Pendulum p = game.pendulum;
                // from rest fire steers right
                place(game, 120, 0, 0);
                key(game, -5);
                seen[0] = p.direction;
                // other keys do not steer
                key(game, -3);
                key(game, -1);
                seen[1] = p.direction;
                // the velocity grows by one an update up to 5, and the frame leans with it
                step(game, 7);
                seen[2] = p.velocity;
                seen[3] = p.worldX;
                seen[4] = p.frame;
                // fire (or 5) turns it: the velocity falls through 0 down to -5
                key(game, 53);
                seen[5] = p.direction;
                step(game, 5);
                seen[6] = p.velocity;
                seen[7] = p.frame;
                step(game, 5);
                seen[8] = p.velocity;
                seen[9] = p.frame;
                // the rider stands 40 above the carrier, on the point of the carrier's frame
                // (part 0 of its sequence's first element, x then y), as drawn last frame
                SpriteSheet sheet = p.sprites.data;
                // Frame records are 5 bytes and the first names the element; parts are 4 bytes,
                // with x at byte 1 and y at byte 2. The point is set to 3, 7 and put back
                // afterwards, because later tests may reuse the open screen and its sheet.
                int elem = sheet.frameRecords[sheet.sequenceStart[p.frame] * 5] & 0xFF;
                int part = sheet.partStart[elem] << 2;
                byte oldX = sheet.partTable[part + 1];
                byte oldY = sheet.partTable[part + 2];
                sheet.partTable[part + 1] = 3;
                sheet.partTable[part + 2] = 7;
                // The rider follows the point as last painted, so the paint has to come before the
                // update.
                p.paint(GameUtil.graphics, 0, 0);
                int frame = p.frame;
                step(game, 1);
                // At -5 the velocity, and so the frame, stays put, so the painted point still
                // holds.
                seen[10] = p.frame - frame;
                seen[11] = game.hero.posX - p.worldX;
                seen[12] = game.hero.posY - p.worldY;
                sheet.partTable[part + 1] = oldX;
                sheet.partTable[part + 2] = oldY;
            }
        });
        assertEquals(1, seen[0]);
        assertEquals(1, seen[1]);
        assertEquals(5, seen[2]);
        assertEquals(120 + 1 + 2 + 3 + 4 + 5 + 5 + 5, seen[3]);
        assertEquals(4, seen[4]);
        assertEquals(0, seen[5]);
        assertEquals(0, seen[6]);
        assertEquals(2, seen[7]);
        assertEquals(-5, seen[8]);
        assertEquals(0, seen[9]);
        assertEquals(0, seen[10]);
        assertEquals(3, seen[11]);
        // The rider is 3 right of the carrier and 7 - 40 = -33 below it.
        assertEquals(7 - 40, seen[12]);
    }

    @Test
    public void theRoadSpeedsUpScrapesSlowItAndLeavingItEndsTheRun() throws Exception {
        final ModeScreen11 game = opened();
        final int[] seen = new int[24];
        Harness.onGameThread(new Runnable() {
            public void run() {
                start(game);
                Projectile hero = game.hero;
                // the distance and the points grow by the speed
                place(game, 120, 1, 0);
                // One update at SPEED_START adds it to both the distance and the points.
                step(game, 1);
                seen[0] = game.distance;
                seen[1] = game.points;
                // on the harder start (SaveData.level) the points count double
                SaveData.level = 1;
                step(game, 1);
                SaveData.level = 0;
                seen[2] = game.points;
                // at the mark the road speeds up (the rider cheers) and the bonus scores
                game.distance = ModeScreen11.SPEED_UP_DISTANCE - ModeScreen11.SPEED_START;
                place(game, 120, 1, 0);
                step(game, 1);
                seen[3] = game.speed;
                seen[4] = game.score;
                seen[5] = game.nextSpeedUp;
                seen[6] = hero.effectState;
                // at most SPEED_MAX, and the bonus still scores at each mark
                game.speed = ModeScreen11.SPEED_MAX;
                hero.effectState = 0;
                game.distance = game.nextSpeedUp;
                place(game, 120, 1, 0);
                step(game, 1);
                seen[7] = game.speed;
                seen[8] = game.score;
                seen[9] = hero.effectState;
                // coming near a side scrapes it once: the mark, and the road a step slower
                hero.textState = 0;
                // Heading left, the velocity goes from -3 to -4, taking x to ROAD_LEFT + SCRAPE -
                // 2, inside the scrape zone.
                place(game, ModeScreen11.ROAD_LEFT + ModeScreen11.SCRAPE + 2, 0, -3);
                step(game, 1);
                seen[10] = game.speed;
                seen[11] = hero.textState;
                seen[12] = hero.textId;
                // Still inside the zone: there is no second slow-down.
                step(game, 1);
                seen[13] = game.speed;
                // away from the side and back again it scrapes again, but never below the start
                place(game, 120, 1, 0);
                step(game, 1);
                game.speed = ModeScreen11.SPEED_START;
                // The velocity goes from 0 to 1, taking x to ROAD_RIGHT - SCRAPE + 2. The speed is
                // already SPEED_START and does not drop.
                place(game, ModeScreen11.ROAD_RIGHT - ModeScreen11.SCRAPE + 1, 1, 0);
                step(game, 1);
                seen[14] = game.speed;
                seen[15] = game.scraping ? 1 : 0;
                // on the side line it is still on the road; past it the run ends
                place(game, ModeScreen11.ROAD_RIGHT, 1, -1);
                step(game, 1);
                seen[16] = game.state;
                place(game, ModeScreen11.ROAD_RIGHT, 1, 0);
                step(game, 1);
                seen[17] = game.state;
                seen[18] = hero.textState;
                // the road stops while the crash plays
                int distance = game.distance;
                // In state 1008 an update leaves the distance as it was.
                step(game, 1);
                seen[19] = game.distance - distance;
                start(game);
                // The same holds on the left: velocity 1 to 0 stays on ROAD_LEFT, then 0 to -1
                // goes one past it.
                place(game, ModeScreen11.ROAD_LEFT, 0, 1);
                step(game, 1);
                seen[20] = game.state;
                place(game, ModeScreen11.ROAD_LEFT, 0, 0);
                step(game, 1);
                seen[21] = game.state;
            }
        });
        assertEquals(ModeScreen11.SPEED_START, seen[0]);
        assertEquals(ModeScreen11.SPEED_START, seen[1]);
        assertEquals(3 * ModeScreen11.SPEED_START, seen[2]);
        assertEquals(ModeScreen11.SPEED_START + 1, seen[3]);
        assertEquals(1, seen[4]);
        assertEquals(2 * ModeScreen11.SPEED_UP_DISTANCE, seen[5]);
        assertEquals(256, seen[6]);
        assertEquals(ModeScreen11.SPEED_MAX, seen[7]);
        assertEquals(2, seen[8]);
        assertEquals(0, seen[9]);
        assertEquals(ModeScreen11.SPEED_MAX - 1, seen[10]);
        assertEquals(16, seen[11]);
        assertEquals(210, seen[12]);
        assertEquals(ModeScreen11.SPEED_MAX - 1, seen[13]);
        assertEquals(ModeScreen11.SPEED_START, seen[14]);
        assertEquals(1, seen[15]);
        assertEquals(1001, seen[16]);
        assertEquals(1008, seen[17]);
        assertEquals(2048, seen[18]);
        assertEquals(0, seen[19]);
        assertEquals(1001, seen[20]);
        assertEquals(1008, seen[21]);
        assertTrue("results once the crash is done", Harness.until(1002, 100));
    }
}
