import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * A round of each first-commit minigame (GameLevel 5, GameScreen 8, ModeScreen9 9) on the shared
 * frame: loading, the camera menu's "play without photo", the stage intro, play, the next level,
 * the fail and the results (ResultScreen: score into the table, coins saved); then the rules the
 * rounds rest on, the results' retry choices and the pause menu.
 */
public class MinigameFrameTest {

    static Image screen;

    /** The game's loop runs again at its own pace. */
    @After
    public void startLoop() {
        // Wakes the loop from its long sleep so it runs at 100 ms again.
        GameCanvas.frameDelayMs = 100;
        GameCanvas.gameThread.interrupt();
    }

    /**
     * The board (which loads the HUD sprites), then the minigame of character id as the board
     * starts it. From here on the test draws the frames itself (frames), so that they are counted.
     */
    static MinigameScreen enter(final int id, boolean firstPlay) throws Exception {
        Harness.boot();
        // Parks the loop only once until startLoop resets the delay; a 1 << 30 ms sleep leaves
        // frames() as the only source of frames, so the test counts every one.
        if (GameCanvas.frameDelayMs != 1 << 30) {
            // the loop sleeps after its next frame until startLoop wakes it
            GameCanvas.frameDelayMs = 1 << 30;
            Harness.frames(1);
            // Waits at most 100 × 5 ms for the game thread to be asleep; otherwise a loop frame
            // could overlap the test's first frames.
            for (int i = 0; i < 100 && GameCanvas.gameThread.getState() != Thread.State.TIMED_WAITING; i++)
                Thread.sleep(5);
        }
        if (screen == null)
            screen = Image.createImage(240, 320);
        GameUtil.drawHelp();                     // what the title loads on the way to the board
        GameUtil.setSoundOn(false);
        SaveData.saveName("TESTER");
        SaveData.setValue(2, 1);
        Harness.setScreen(14);
        SaveData.character = id;
        SaveData.level = 0;
        CameraScreen.photo = null;
        ResultScreen.retryCount = 0;
        GameUtil.firstPlay = firstPlay;
        Harness.setScreen(id);
        assertEquals(1007, Harness.state());
        return (MinigameScreen) GameCanvas.currentScreen;
    }

    /** n frames of the game's own frame (GameCanvas.paint: input, update, drawing), on its thread. */
    static void frames(final int n) throws InterruptedException {
        final boolean[] done = {false};
        // Runs the frames through callSerially so they never overlap the display's own key and
        // paint handling.
        Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                for (int i = 0; i < n; i++) {
                    GloftRRR3.instance.paint(screen.getGraphics());
                    // Counted like the loop's frames, one per paint.
                    GameCanvas.frameCount++;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // Gives up after 100 × 50 ms; the test's later asserts then fail instead of hanging.
            for (int i = 0; i < 100 && !done[0]; i++)
                done.wait(50);
        }
    }

    /** A key pressed and released, then the frame that takes it. */
    static void key(int k) throws InterruptedException {
        GloftRRR3.instance.keyPressed(k);
        GloftRRR3.instance.keyReleased(k);
        frames(1);
    }

    static boolean until(int state, int n) throws InterruptedException {
        // Checks the state before each frame, so no frame is drawn when the state is already
        // reached.
        for (int i = 0; i < n && Harness.state() != state; i++)
            frames(1);
        return Harness.state() == state;
    }

    /** Loading one step a frame, then the key that starts the game. */
    static void load(MinigameScreen game, int steps) throws InterruptedException {
        // A fire press during loading must not start the game.
        key(-5);                                 // too early: loading goes on
        assertEquals(1007, game.state);
        for (int i = 0; i < 50 && game.loadStep < steps; i++)
            frames(1);
        assertEquals(steps, game.loadStep);
        // Three more frames show that loading stops at its last step.
        frames(3);
        assertEquals(steps, game.loadStep);
        key(-5);
    }

    /** Sets the ten scores of a character's table. */
    static void table(int id, int[] scores) {
        // Each character's table uses ten save slots from 30 + id × 10, so id 9 uses slots 120 to
        // 129.
        for (int k = 0; k < 10; k++)
            SaveData.setValue(30 + id * 10 + k, scores[k]);
    }

    /** Lowers the character's table so that any score enters it. */
    static void lowTable(int id) {
        // Descending scores ending at 0, so any positive total ranks.
        table(id, new int[] {90, 80, 70, 60, 50, 40, 30, 20, 10, 0});
    }

    /** Waits for the results to open, then checks base, bonus, total, rank, table and coins. */
    static ResultScreen results(MinigameScreen game, int scale) throws InterruptedException {
        assertTrue("results", until(1002, 3000));
        // Read before the results screen opens, because the results add the bonus to the coins.
        int points = game.points, bonus = game.score, coins = SaveData.getCoins();
        // The base is the points scaled by the game's percentage, truncated; each bonus coin adds
        // 2. For example, 250 points at 300 plus 3 coins gives 750 + 6 = 756.
        int total = points * scale / 100 + bonus * 2;
        // Ranked against the table before the results enter the score.
        int rank = SaveData.findRank(SaveData.screenId, total);
        for (int i = 0; i < 40 && !(game.subScreen instanceof ResultScreen); i++)
            frames(1);
        ResultScreen r = (ResultScreen) game.subScreen;
        assertEquals(points * scale / 100, ResultScreen.baseScore);
        assertEquals(bonus, ResultScreen.bonusCount);
        assertEquals(total, r.totalScore);
        assertEquals(rank, r.rank);
        assertTrue("the score enters the table", rank >= 0);
        assertEquals("TESTER", SaveData.entryNames[rank].trim());
        assertEquals(total, SaveData.thresholds[rank]);
        assertEquals(coins + bonus, SaveData.getCoins());
        // Reloading from storage checks that the coins were written, not only kept in memory.
        SaveData.load();
        assertEquals("coins saved", coins + bonus, SaveData.getCoins());
        return r;
    }

    /** Leaves the results for the board: the exit prompt, yes. */
    static void leave(ResultScreen r) throws InterruptedException {
        frames(12);
        // A third option exists only while a retry is available; up from option 0 wraps to the
        // last option, leave.
        int options = r.bonusAvailable ? 3 : 2;
        key(-1);                                 // up wraps to the last option, leave
        assertEquals(options - 1, r.selectedItem);
        key(-5);
        // With three options, leaving asks for confirmation (phase 1); left moves the choice to
        // yes, subSelection 0.
        if (options == 3) {
            assertEquals(1, r.phase);
            key(-3);
            assertEquals(0, ResultScreen.subSelection);
            key(-5);
        }
        for (int i = 0; i < 20 && !(GameCanvas.currentScreen instanceof MenuScreen); i++)
            frames(1);
        assertEquals("the board", 14, SaveData.screenId);
    }

    @Test
    public void catchGameRound() throws Exception {
        // First play brings up the camera menu and the instructions.
        GameLevel game = (GameLevel) enter(5, true);
        lowTable(5);
        load(game, 8);
        assertEquals("camera menu on the first start", 1010, game.state);
        assertEquals(1, CameraScreen.selectedOption);
        key(-5);                                 // play without photo
        assertEquals(1000, game.state);
        frames(45);
        assertEquals("the instructions hold the intro", 1000, game.state);
        key(-5);
        assertFalse(GameUtil.firstPlay);
        // Slot 408 + id records that character 5's instructions were seen.
        assertEquals(1, SaveData.getValue(408 + 5));
        assertTrue("countdown", until(1001, 60));
        assertEquals(1, game.levelNumber);
        results(game, 100);
        leave((ResultScreen) game.subScreen);
    }

    /** Presses fire when the bubble the game would pick has its ring in the hit window. */
    static void hitBot(GameScreen game) throws InterruptedException {
        Bubble best = null;
        NodeList list = game.spriteList;
        list.rewindToStart();
        for (int i = 0; i < list.size && list.cursor != null; i++, list.moveNext()) {
            Bubble b = (Bubble) list.cursor;
            // Picks, among bubbles in state 0, the one whose ring is closest to closing.
            if (b.state == 0 && (best == null || b.targetRadius < best.targetRadius))
                best = b;
        }
        // Fires only when the ring is within radius + 4 and still larger than one step of speed.
        // With radius 12 and speed 2, that is a targetRadius from 3 to 16.
        if (best != null && best.targetRadius <= best.radius + 4 && best.targetRadius > best.speed)
            key(-5);
        else
            frames(1);
    }

    @Test
    public void bubbleGameRound() throws Exception {
        GameScreen game = (GameScreen) enter(8, false);
        lowTable(8);
        load(game, 7);
        assertEquals(1010, game.state);
        key(-5);
        assertTrue(until(1001, 60));
        assertEquals(10, game.hitGoal);
        for (int i = 0; i < 2000 && game.levelNumber == 0; i++)
            hitBot(game);
        assertEquals("next level", 1, game.levelNumber);
        assertEquals(1001, game.state);
        // no more hits: the misses drain the health, the curtain closes, the results open
        ResultScreen r = results(game, 300);
        assertEquals("the results count levels from one", 2, game.levelNumber);
        assertTrue(r.bonusAvailable);
        leave(r);
    }

    /**
     * Presses fire when the hero, circling its centre, points from the centre toward x, y: the
     * new circle then lies that way. Phase 0 launches at once.
     */
    static void steer(ModeScreen9 game, int x, int y) throws InterruptedException {
        double want = Math.toDegrees(Math.atan2(y - game.flightY, x - game.flightX));
        // Normalises angle minus want into -180..179 degrees; the +540 keeps the second % operand
        // positive, since Java's % keeps the sign of the dividend. For angle 350 and want 10, (340
        // + 540) % 360 - 180 = -20; for angle -30 and want 10, (-40 + 540) % 360 - 180 = -40.
        double off = ((game.angle - want) % 360 + 540) % 360 - 180;
        // Phase 0 fires at once to launch; in phase 2 it fires only when the hero points within 8
        // degrees of the target, otherwise it draws one frame and checks again.
        if (game.state == 1001 && (game.phase == 0 || game.phase == 2 && Math.abs(off) <= 8))
            key(-5);
        else
            frames(1);
    }

    @Test
    public void climbGameRound() throws Exception {
        ModeScreen9 game = (ModeScreen9) enter(9, false);
        lowTable(9);
        load(game, 7);
        assertEquals("no camera menu", 1000, game.state);
        assertTrue(until(1001, 60));
        int end = game.levelEnd;
        for (int i = 0; i < 1500 && game.levelNumber == 1; i++)
            steer(game, 180, game.heroY + 300);
        assertEquals("the climb reaches the next level", 2, game.levelNumber);
        assertTrue(game.levelEnd > end);
        // then into the nearest enemy below
        for (int i = 0; i < 600 && game.state == 1001; i++) {
            int best = -1;
            // Enemy slots run 0 to 59. Kind 4 is the pickup, so it is skipped as a target.
            for (int e = 0; e < 60; e++)
                if (game.enemyActive[e] && game.enemyKind[e] != 4 && game.enemyY[e] > game.heroY
                        && (best < 0 || game.enemyY[e] < game.enemyY[best]))
                    best = e;
            if (best < 0)
                steer(game, 25, game.heroY + 300);
            else
                steer(game, game.enemyX[best], game.enemyY[best]);
        }
        assertEquals(1008, game.state);
        ResultScreen r = results(game, 30);
        assertTrue(r.bonusAvailable);
        leave(r);
    }

    @Test
    public void bubbleHitWindowAndLevelGoal() throws Exception {
        GameScreen game = (GameScreen) enter(8, false);
        load(game, 7);
        key(-5);
        assertTrue(until(1001, 60));
        // An empty list with a far-off spawn timer leaves only the test's bubble in play.
        game.spriteList = new NodeList();
        game.spawnTimer = -1000;                 // no other bubble comes
        int health = game.health;
        // the ring is one pixel outside the window (bubble radius 12 + 4): a miss
        Bubble b = new Bubble(120, 200, 2, 17, 12, 0, false, 33);
        game.spriteList.add(b);
        key(-5);
        assertEquals(1, b.state);
        assertEquals(health - 4, game.health);
        assertEquals(0, game.hitCount);
        assertEquals(0, game.points);
        // at the window's edge: a hit
        game.spriteList = new NodeList();
        // At 16 the ring is inside the window. A hit gives back 3 health and scores 2 points.
        b = new Bubble(120, 200, 2, 16, 12, 0, false, 33);
        game.spriteList.add(b);
        key(-5);
        assertEquals(2, b.state);
        assertEquals(health - 4 + 3, game.health);
        assertEquals(1, game.hitCount);
        assertEquals(2, game.points);
        // a ring that closes unhit is a miss too
        game.spriteList = new NodeList();
        // The ring of 2 closes within the two frames at speed 2 without any key.
        b = new Bubble(120, 200, 2, 2, 12, 0, false, 33);
        game.spriteList.add(b);
        frames(2);
        assertEquals(1, b.state);
        assertEquals(health - 4 + 3 - 4, game.health);
        // a finished bubble at the list's end goes, and the one before it moves once
        game.spriteList = new NodeList();
        b = new Bubble(120, 200, 2, 40, 12, 0, false, 33);
        Bubble done = new Bubble(60, 100, 2, 40, 12, 0, false, 33);
        ((Actor) b).state = ((Actor) done).state = done.state = 1;
        done.popTimer = 7;
        game.spriteList.add(b);
        game.spriteList.add(done);
        frames(1);
        assertEquals(1, game.spriteList.count());
        // The live bubble shrank by its speed once, 40 - 2 = 38, while the finished one was
        // dropped.
        assertEquals(38, b.targetRadius);
        // a coin bubble's hit scores a coin
        game.spriteList = new NodeList();
        game.spriteList.add(new Bubble(120, 200, 2, 10, 12, 0, true, 33));
        key(-5);
        assertEquals(1, game.score);
        // the hit that reaches the level's goal starts the next level, and its banner
        game.hitCount = game.hitGoal - 1;
        game.spriteList = new NodeList();
        game.spriteList.add(new Bubble(120, 200, 2, 10, 12, 0, false, 33));
        key(-5);
        assertEquals(1001, game.state);
        assertEquals(1, game.levelNumber);
        assertEquals(0, game.hitCount);
        assertEquals(game.levelTable[1][7], game.hitGoal);
        frames(6);
        // The banner adds 5 coins over the following frames, on top of the coin bubble's 1.
        assertEquals("the level-up banner", 1 + 5, game.score);
    }

    /** A catchable (kind 25) or bomb (6) in slot 0, falling from x, y at speed dy; the rest cleared. */
    static void drop(GameLevel game, int kind, int x, int y, int dy, int lives) {
        for (int i = 0; i < 20; i++)
            game.active[i] = false;
        for (int i = 0; i < 5; i++)
            game.objAlive[i] = false;
        game.active[0] = true;
        game.kind[0] = kind;
        game.hitState[0] = 0;
        game.lives[0] = lives;
        game.falling[0] = true;
        game.speed[0] = 0;
        game.accel[0] = 0;
        game.velocity[0] = dy * 100;
        game.travel[0] = 0;
        game.startX[0] = game.xPos[0] = x;
        game.startY[0] = game.yPos[0] = y;
        game.age[0] = 10;
        game.ticks2 = 2;                         // no emitter for the next 48 ticks
    }

    /** Across the screen from x. */
    static int away(int x) {
        // Half a screen over, kept within 20 to 220. For example, x 200 gives 80, x 10 gives 130
        // and x 110 gives 230, clamped to 220.
        return Math.max(20, Math.min(220, (x + 120) % 240));
    }

    static void restartLevel(GameLevel game) throws InterruptedException {
        assertEquals(1008, game.state);
        // Leaves the failed state 1008 for a fresh run, so the next rule starts from play.
        game.startLevel();
        game.resetStage();
        assertTrue(until(1001, 60));
    }

    @Test
    public void catchBounceAndBombRules() throws Exception {
        GameLevel game = (GameLevel) enter(5, false);
        load(game, 8);
        key(-5);
        assertTrue(until(1001, 60));
        // a catch at the player's box scores 10 a level, 20 from level 6
        drop(game, 25, game.cameraY, 289, 0, 3);
        frames(1);
        assertFalse(game.active[0]);
        assertEquals(10, game.points);
        assertEquals(game.elapsedTicks, game.lastCatchTime);
        // From level 6 a catch is worth 20, so the total is 10 + 20 = 30.
        game.levelNumber = 6;
        drop(game, 34, game.cameraY, 289, 0, 3);
        frames(1);
        assertEquals(30, game.points);
        // on the ground a catchable bounces up, losing a life
        drop(game, 43, away(game.cameraY), 280, 8, 3);
        frames(1);
        assertTrue(game.active[0]);
        assertEquals(2, game.lives[0]);
        assertFalse(game.falling[0]);
        assertTrue(game.velocity[0] < 0);
        // a bomb that bounces out does no harm
        drop(game, 6, away(game.carX), 280, 8, 1);
        frames(6);
        assertEquals(1001, game.state);
        assertFalse(game.active[0]);
        // the last bounce breaks the catchable, and the miss ends the run
        drop(game, 25, away(game.cameraY), 280, 8, 1);
        frames(1);
        assertEquals(1, game.hitState[0]);
        assertEquals(1001, game.state);
        frames(5);
        assertEquals(1008, game.state);
        // a bomb caught by the player ends the run
        restartLevel(game);
        drop(game, 6, game.cameraY, 289, 0, 1);
        frames(1);
        assertEquals(1008, game.state);
        // and so does a bomb falling on the car
        restartLevel(game);
        drop(game, 6, game.carX, 279, 0, 1);
        frames(1);
        assertEquals(1008, game.state);
    }

    /** An enemy of kind (4 is the pickup) at the hero's test point. */
    static int meet(ModeScreen9 game, int kind) {
        int e = 0;
        // Takes the first free enemy slot.
        while (game.enemyActive[e])
            e++;
        game.enemyActive[e] = true;
        game.enemyKind[e] = kind;
        game.enemyState[e] = 0;
        game.enemyMove[e] = 6;
        game.enemyRadius[e] = 10;
        game.enemyX[e] = game.heroX;
        // Seven pixels above the hero, within both radii, so the next frame registers the contact.
        game.enemyY[e] = game.heroY - 7;
        return e;
    }

    @Test
    public void climbPickupAndLevelEnd() throws Exception {
        ModeScreen9 game = (ModeScreen9) enter(9, false);
        load(game, 7);
        assertTrue(until(1001, 60));
        key(-5);                                 // the launch
        for (int i = 0; i < 20 && game.phase != 2; i++)
            frames(1);
        assertEquals(2, game.phase);
        int y = game.heroY;
        frames(1);
        // One frame after the launch the hero moves at most 2 pixels, so the arc carries on
        // without a jump.
        assertTrue("the arc goes on from the launch: " + (game.heroY - y), Math.abs(game.heroY - y) <= 2);
        // a pickup scores a coin and goes
        int e = meet(game, 4);
        frames(1);
        assertEquals(1001, game.state);
        assertEquals(1, game.score);
        assertEquals(1, game.enemyState[e]);
        frames(7);
        assertFalse(game.enemyActive[e]);
        // once the view is within 400 of the level's end, the next level's rows follow on
        int end = game.levelEnd;
        game.flightX = 180;
        // Puts the view at the level's end, well within the 400 that brings in the next rows.
        game.flightY = end;
        frames(2);
        assertEquals(1001, game.state);
        assertEquals(2, game.levelNumber);
        assertEquals(0, game.distance);
        assertEquals(end + game.progress, game.levelEnd);
        assertTrue("the level-up banner", game.paused);
        boolean ahead = false;
        for (int i = 0; i < 60; i++)
            ahead |= game.enemyActive[i] && game.enemyY[i] > end;
        assertTrue(ahead);
        // any other enemy ends the run
        meet(game, 0);
        frames(1);
        assertEquals(1008, game.state);
    }

    /** Ends the climb on an enemy and waits for the results. */
    static ResultScreen fail(ModeScreen9 game) throws InterruptedException {
        assertTrue(until(1001, 60));
        meet(game, 1);
        frames(1);
        assertEquals(1008, game.state);
        assertTrue(until(1002, 100));
        for (int i = 0; i < 40 && !(game.subScreen instanceof ResultScreen); i++)
            frames(1);
        frames(10);                              // the results take keys after ten frames
        return (ResultScreen) game.subScreen;
    }

    @Test
    public void resultsRankAndRetryChoices() throws Exception {
        ModeScreen9 game = (ModeScreen9) enter(9, false);
        // Uses the game's default table, so a quick fail from level 6 falls below it and gets rank
        // -1.
        table(9, GameConstants.highScores[9]);
        SaveData.level = 1;                      // start at level 6
        load(game, 7);
        assertTrue(until(1001, 60));
        meet(game, 1);
        frames(1);
        assertTrue(until(1002, 100));
        SaveData.loadEntries(9);
        int[] table = SaveData.thresholds;
        for (int i = 0; i < 40 && !(game.subScreen instanceof ResultScreen); i++)
            frames(1);
        ResultScreen r = (ResultScreen) game.subScreen;
        key(-5);                                 // too early: ignored
        assertSame(r, game.subScreen);
        assertEquals(-1, r.rank);                // below the table: not entered
        assertFalse(r.qualifies);
        SaveData.loadEntries(9);
        // The table stays as it was because the score did not enter it.
        assertArrayEquals(table, SaveData.thresholds);
        frames(10);
        assertTrue(r.bonusAvailable);
        // the restart prompt, answered no
        key(-2);
        key(-5);
        assertEquals(2, r.phase);
        key(-5);
        assertEquals(0, r.phase);
        // Back up to option 0, go on, which each retry below expects.
        key(-1);
        // go on at the current level, three times
        int points = game.points;
        for (int retry = 1; retry <= 3; retry++) {
            r = retry == 1 ? r : fail(game);
            assertTrue(r.bonusAvailable);
            assertEquals(0, r.selectedItem);
            key(-5);
            assertNull(game.openSubScreen());
            assertEquals(1000, game.state);
            assertEquals(6, game.levelNumber);
            assertEquals(retry, ResultScreen.retryCount);
            // Going on keeps the points; only a restart clears them.
            assertEquals(points, game.points);
        }
        // after three: only restart and leave; restart goes back to the start level
        r = fail(game);
        assertFalse(r.bonusAvailable);
        key(-5);
        assertNull(game.openSubScreen());
        assertEquals(1000, game.state);
        assertEquals(0, ResultScreen.retryCount);
        assertEquals(0, game.points);
        assertEquals(6, game.levelNumber);
    }

    /** The soft key with a label in play: pause. */
    static int pauseKey() {
        // Uses -6 when rightSoftKey is 4, else -7.
        return GameUtil.rightSoftKey != 4 ? -7 : -6;
    }

    @Test
    public void pauseMenu() throws Exception {
        ModeScreen9 game = (ModeScreen9) enter(9, false);
        load(game, 7);
        assertTrue(until(1001, 60));
        // covering the canvas opens the pause menu over the game, which stands still
        GloftRRR3.instance.hideNotify();
        GloftRRR3.instance.showNotify();
        PauseMenu menu = (PauseMenu) game.openSubScreen();
        int tick = game.animTick;
        frames(8);
        // The game's animation tick stays put while the menu is open.
        assertEquals(tick, game.animTick);
        assertEquals(0, menu.state);
        // the settings and the help pages (OptionsMenu) over it, and back
        key(-2);
        key(-5);
        assertEquals(1, menu.state);
        assertEquals(8, ((OptionsMenu) menu.openSubScreen()).state);
        key(-7);
        assertEquals(0, menu.state);
        assertNull(menu.openSubScreen());
        key(-2);
        key(-5);
        assertEquals(2, menu.state);
        assertEquals(16, ((OptionsMenu) menu.openSubScreen()).state);
        key(-7);
        assertEquals(0, menu.state);
        // each question opens on no, which goes back to the list
        int[] popups = {4, 3, 5};
        for (int i = 0; i < 3; i++) {
            key(-2);
            key(-5);
            assertEquals(popups[i], menu.state);
            assertEquals(1, PauseMenu.subIndex);
            key(-5);
            assertEquals(0, menu.state);
        }
        // resume: the game goes on
        key(-2);
        assertEquals(0, menu.cursor);
        key(-5);
        assertNull(game.openSubScreen());
        frames(3);
        assertEquals(1001, game.state);
        assertTrue(game.animTick > tick);
        // the soft key labelled pause opens it too; quit to the board, yes
        key(pauseKey());
        menu = (PauseMenu) game.openSubScreen();
        // Three ups from the top wrap to the question with state 4, quit to the board.
        key(-1);
        key(-1);
        key(-1);
        key(-5);
        assertEquals(4, menu.state);
        key(-3);
        key(-5);
        frames(3);
        assertEquals(14, SaveData.screenId);
        // from another game: the exit sequence, yes, shows the last screen
        game = (ModeScreen9) enter(9, false);
        load(game, 7);
        assertTrue(until(1001, 60));
        key(pauseKey());
        menu = (PauseMenu) game.openSubScreen();
        // One up from the top reaches the exit question, state 5; yes leads to state 6.
        key(-1);
        key(-5);
        assertEquals(5, menu.state);
        key(-3);
        key(-5);
        assertEquals(6, menu.state);
    }
}
