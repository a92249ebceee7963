/*
 * Runs a catching game in which carriers walk in from alternating screen edges and each drops a
 * catchable piece (kinds 25, 34, 43), an item (1000) or a bomb (6) into a pool of twenty falling
 * objects. The player moves left or right at a speed that builds up each tick, and must catch
 * pieces before they break on the ground, avoid bombs and pick up items. setState drives the
 * states: 1007 loading, 1010/1011 capture menu and capture, 1000 fresh start, 1001 play, 1005 next
 * level, 1008 crash and 1002 results. updateGame advances and paintGame draws for the current
 * state. Every method works on the same parallel arrays, and levelTable supplies each level's
 * timing and odds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The inherited state field picks the branch in updateGame, paintGame and handleKey, so each state
 * needs a matching case there to do anything each frame.
 */
final class GameLevel extends MinigameScreen {

    CameraScreen    cameraScreen;
    public boolean   spawnEnabled;
    /**
     * The twenty falling-object slots share these parallel arrays under one index. sway and travel
     * are horizontal and vertical offsets from startX and startY in hundredths of a pixel. speed,
     * velocity and accel use the same units per tick.
     */
    int              xPos[];
    int              yPos[];
    int              hitState[];
    int              speed[];
    int              sway[];
    int              accel[];
    int              velocity[];
    int              travel[];
    int              startX[];
    int              startY[];
    int              age[];
    int              lives[];
    int              despawnY[];
    int              kind[];
    /**
     * Raised by launchObject and used by updateObjects2 to stop its scan early.
     */
    int              activeCount;
    boolean          active[];
    /**
     * When true, xPos grows toward the right wall at 230; when false, it shrinks toward the left
     * wall at 10.
     */
    boolean          movingUp[];
    /**
     * False while an object still rises after a launch or bounce. It turns true once velocity is
     * no longer negative.
     */
    boolean          falling[];
    /**
     * Used as the x of the player sprite, which is drawn at y 285 and tested at y 289 for catches.
     * updateCamera keeps it in 0..239.
     */
    int              cameraY;
    /**
     * Holds the value from the previous tick, so drawPlayer can tell whether the player moved and
     * choose walking or standing frames.
     */
    int              prevCameraY = 0;
    int              bonusType;
    int              frameCount2;
    int              bonusX;
    /**
     * scrollOffset flips between 0 and scrollStep (-3) on every tick, which bobs the walking
     * sprite by 3 pixels.
     */
    int              scrollOffset = 0;
    int              scrollTick   = 0;
    int              scrollStep   = -3;
    /**
     * carX and carY mark the point that bombs and items are tested against. carX is the road
     * position wrapped into the screen width.
     */
    int              carX;
    int              roadX;
    int              carY;
    int              stepCount;
    int              phase;
    int              accelStep;
    /**
     * maxSpeed caps roadSpeed at 1220 hundredths of a pixel per tick in either direction.
     * accelStep (700) is added to or taken from roadSpeed each tick.
     */
    int              maxSpeed;
    int              roadSpeed;
    int              difficulty;
    int              levelIndex;
    int              ticks2;
    int              startLevel;
    Sprite           spriteSheet;
    Sprite           trafficSprites;
    Sprite           currentScene;
    /**
     * After a catch, a flash is painted at bonusPos for four frames, counted by bonusFrame.
     */
    boolean          bonusShownFlag = false;
    int              bonusPos[]     = new int[2];
    int              bonusFrame     = 0;
    // per level: id, duration, spawn interval, base fall acceleration, boost chance, boost,
    // item chance, bomb chance, bomb hits
    int              levelTable[][] = { { 0, 342, 50, 50, 8, 35, 25, 16, 1, },
            { 1, 480, 47, 52, 10, 40, 32, 17, 1, }, { 2, 594, 44, 54, 12, 45, 32, 18, 1 },
            { 3, 627, 41, 56, 15, 50, 34, 19, 1 },  { 4, 717, 38, 58, 17, 55, 30, 22, 1 },
            { 5, 717, 36, 60, 19, 65, 29, 23, 1 },  { 6, 711, 34, 63, 20, 70, 27, 23, 1 },
            { 7, 717, 32, 66, 20, 70, 27, 24, 1 },  { 8, 717, 30, 69, 20, 70, 27, 25, 2 },
            { 9, 711, 29, 72, 22, 72, 30, 24, 2 },  { 10, 711, 28, 75, 22, 72, 30, 24, 2 },
            { 11, 711, 27, 78, 22, 74, 30, 24, 2 }, { 12, 699, 26, 81, 25, 74, 30, 24, 2 },
            { 13, 699, 25, 84, 25, 70, 30, 25, 2 }, { 14, 699, 24, 87, 25, 75, 30, 25, 2 },
            { 15, 711, 23, 90, 27, 76, 30, 28, 3 }, { 16, 717, 22, 93, 30, 80, 30, 28, 3 },
            { 17, 753, 21, 96, 33, 85, 30, 30, 3 }, { 18, 855, 20, 99, 35, 90, 30, 33, 3 },
            { 19, 867, 20, 100, 38, 100, 30, 35, 3 }, };
    /**
     * targetY is the unwrapped player position. It trails roadX with a 30-pixel dead zone before
     * being wrapped into cameraY.
     */
    int              targetY;
    /**
     * position is the road coordinate in hundredths of a pixel. Dividing by 100 gives roadX.
     */
    int              position;
    /**
     * sideLeft toggles on each spawn, so carriers enter from the left edge and then the right edge
     * in turn.
     */
    boolean          sideLeft;
    /**
     * The five carrier slots share these parallel arrays. objSide 0 carries a piece or item;
     * objSide 1 carries a bomb.
     */
    boolean          objAlive[];
    boolean          objFromRight[];
    int              objX[];
    int              objY[];
    int              lastYValue     = 0;
    int              objState[];
    int              objTimer[];
    int              objSide[];
    int              objKind[];
    /**
     * Set while a bomb is out, which stops spawnObjects from rolling for another bomb. Cleared
     * when a bomb's last bounce breaks it.
     */
    boolean          spawnedOnce    = false;
    // the level's length in ticks, the ticks played, and when the last catch came (the time bar)
    int              levelDuration;
    int              elapsedTicks;
    int              lastCatchTime;
    // frames since the crash began; the first one flashes
    int              crashFrames;

    private void loadLevel(int level) {
        // levelNumber keeps the requested value even when a higher level is mapped onto the table
        // below.
        this.levelNumber = level;
        // The table has twenty rows, so levels above 20 are replaced by 20 minus a random
        // GameUtil.random(3) draw.
        if (level > 20) {
            level = 20 - GameUtil.random(3) * 1;
        }
        // Converts to a row index, so level 1 reads row 0. The level must therefore be at least 1.
        level--;
        levelDuration = levelTable[level][1];
        // Resetting lastCatchTime and elapsedTicks together restarts the time bar for the new
        // level.
        lastCatchTime = 0;
        elapsedTicks = 0;
        ticks2 = 0;
        levelIndex = level;
    }

    private void updateSpawn() {
        ticks2++;
        elapsedTicks++;
        // Spawns on ticks that leave remainder 1 by the level's interval. With an interval of 50,
        // that is ticks 1, 51, 101 and so on.
        if (ticks2 % levelTable[levelIndex][2] == 1) {
            spawnObjects(false);
        }
        // Once the tick count passes the level's duration (342 on level 1), the level ends and
        // state 1005 loads the next one.
        if (ticks2 > levelTable[levelIndex][1]) {
            ticks2 = 0;
            setState(1005);
        }
    }

    final void onIdle(int time) {
    }

    final void setState(int state) {
        this.state = state;

        switch (state) {

        case 1000: {
            // A fresh run: setPhase(0) needs mapDrawer, which loading step 0 creates. The object
            // arrays must be built before updateGame runs state 1001, because every update reads
            // them.
            GameUtil.setSoftKeys(1, 4);
            spawnedOnce = false;
            score = 0;
            // setPhase(0) overwrites cameraY with carX, so resetCamera runs again afterwards to
            // put the player back at centerX - 30.
            resetCamera();
            setPhase(0);
            difficulty = 3;
            loadLevel(startLevel);
            initArrays();
            resetCamera();
            super.scene.resetScene();
            initObjectArrays();
            // The crash animation is restarted here. Its end, checked in state 1008, moves the
            // game to results.
            currentScene = Projectile.fxSprite;
            currentScene.play(0, false);
            crashFrames = 0;
            break;
        }

        case 1011: {
            try {
                // If capture cannot start, the game starts at once without a photo.
                MediaManager.startCapture(GloftRRR3.instance, GameCanvas.midlet);
            } catch (Exception e) {
                setState(1000);
            }
            break;
        }

        case 1010: {
            cameraScreen = new CameraScreen();
            break;
        }
        case 1005: {
            // Level numbers stop at 99. loadLevel maps anything above 20 back onto the last table
            // rows.
            levelNumber++;
            if (99 < levelNumber) {
                levelNumber = 99;
            }
            loadLevel(levelNumber);
            startPause();
            // The state is assigned directly rather than through setState(1001), so the music call
            // in case 1001 is not repeated between levels.
            this.state = 1001;
            mapDrawer.applyEffectValue(16, 40);
            break;
        }

        case 1002: {
            showResults(mapDrawer, points, score);
            break;
        }

        case 1001: {
            GameUtil.playMusic(SaveData.character);
            break;
        }
        }
    }

    final void startGame() {
        points = 0;
        // The run starts at level 1 when SaveData.level is 0, and at level 6 otherwise.
        if ((byte) 0 == SaveData.level) {
            startLevel = 1;
        } else {
            startLevel = 6;
        }
        // The capture menu is offered only when there is no photo and spawnEnabled is set. Loading
        // step 4 sets that flag, and both branches clear it, so later restarts go straight to
        // play.
        if (CameraScreen.photo == null && spawnEnabled) {
            setState(1010);
            GameUtil.setSoftKeys(4, 3);
            spawnEnabled = false;
        } else {
            setState(1000);
            GameUtil.setSoftKeys(1, 4);
            spawnEnabled = false;
        }
        GameCanvas.frameCount = 0;
    }

    final void restart() {
        // Replays from the level reached, because levelNumber still holds it when this is called.
        startLevel = levelNumber;
        setState(1000);
    }

    final void startAtLevel(int level) {

        // Only the upper end is clamped. loadLevel needs the level to be at least 1.
        if (level > 20) {
            level = 20;
        }
        startLevel = level;
        setState(1000);
    }

    /** ResultScreen: go on at the current level. */
    final void startLevel() {
        restart();
    }

    /** ResultScreen: restart the game. */
    final void restartGame() {
        startGame();
    }

    private void onCrash() {
        // Crashing again while already in 1008, or while GameUtil.invulnerable is set, changes
        // nothing, so the crash animation is not restarted.
        if (state == 1008) {
            return;
        }
        if (GameUtil.invulnerable) {
            return;
        }
        mapDrawer.applyEffectValue(2048, 10);
        setState(1008);
    }

    private void launchObject(int x, int y, int type) {
        // Takes the first free slot of twenty. If all slots are busy, the launch is dropped.
        for (int i = 0; i < 20; i++) {
            if (active[i]) {
                continue;
            }
            // range grows with the launch height. Carrier heights give y of at least 55, so range
            // is at least 1. For y = 127, range = 127/20 - 1 = 5.
            int range = y / (2 * 10) - 1;
            if (GameUtil.random(2) == 0) {
                movingUp[i] = (true);
            } else {
                movingUp[i] = (false);
            }
            falling[i] = (false);
            // The velocity is 200 minus a draw from GameUtil.random(range * 200). A draw above 200
            // makes it negative, so the object first rises before falling.
            velocity[i] = -(GameUtil.random(range * 200) - 200) * 1;
            xPos[i] = x;
            yPos[i] = y;
            hitState[i] = (0);
            speed[i] = (GameUtil.random(500) + 200) * 1;
            sway[i] = (0);
            // The fall acceleration is a random part plus the table's base. A chance roll from the
            // table can add the boost on top.
            accel[i] = GameUtil.random(50) * 1 + levelTable[levelIndex][3] * 1;
            if (GameUtil.chance(levelTable[levelIndex][4])) {
                accel[i] += levelTable[levelIndex][5] * 1;
            }
            kind[i] = type;
            travel[i] = (0);
            startX[i] = x;
            startY[i] = y;
            // age starts at 10, so the squash frames that drawObjects shows at ages 0 and 1 appear
            // only after a bounce.
            age[i] = (10);
            // Pieces and items get difficulty (3) lives. Bombs get the table's hit count, 1 to 3.
            if (type != 6) {
                lives[i] = difficulty;
            } else {
                lives[i] = levelTable[levelIndex][8];
            }
            despawnY[i] = GameUtil.screenHeight;
            active[i] = (true);
            activeCount++;
            break;
        }
    }

    public GameLevel(boolean isRunner) {
        // Every screen starts in the loading state 1007, which updateGame walks through step by
        // step.
        interactive = isRunner;
        setState(1007);
    }

    private void initArrays() {
        xPos = new int[20];
        yPos = new int[20];
        hitState = new int[20];
        speed = new int[20];
        sway = new int[20];
        accel = new int[20];
        velocity = new int[20];
        travel = new int[20];
        startX = new int[20];
        startY = new int[20];
        age = new int[20];
        lives = new int[20];
        despawnY = new int[20];
        // The counters restart along with the fresh arrays, so no slot is left marked active.
        activeCount = 0;
        active = new boolean[20];
        movingUp = new boolean[20];
        falling = new boolean[20];
        kind = new int[20];
    }

    private void updateObjects2() {
        // Each active slot ages by one tick. Unhit slots move; hit slots finish their breaking or
        // blast before the slot is freed.
        for (int i = 0, cnt = 0; i < (byte) 20; i++) {
            if (active[i]) {
                age[i]++;
                if (hitState[i] == 0) {
                    // Velocity and travel are in hundredths of a pixel, so yPos moves travel/100
                    // pixels from startY.
                    velocity[i] += accel[i];
                    travel[i] += velocity[i];
                    if (falling[i]) {
                        if (movingUp[i]) {
                            sway[i] += speed[i];
                            xPos[i] = startX[i] + (sway[i] / 100);
                            // At either wall, x is clamped and sway is recomputed so that startX +
                            // sway/100 equals the wall; then the direction flips. For example,
                            // startX 200 at the right wall gives sway (230 - 200) * 100 = 3000.
                            if (xPos[i] >= (byte) 23 * 10) {
                                xPos[i] = ((byte) 23 * 10);
                                sway[i] = (((byte) 23 * 10) - startX[i]) * 100;
                                movingUp[i] = (false);
                            }
                        } else {
                            sway[i] -= speed[i];
                            xPos[i] = startX[i] + (sway[i] / 100);
                            if (xPos[i] <= 10) {
                                xPos[i] = (10);
                                sway[i] = (10 - startX[i]) * 100;
                                movingUp[i] = (true);
                            }
                        }
                        yPos[i] = startY[i] + (travel[i] / 100);
                        switch (kind[i]) {
                        case 25:
                        case 34:
                        case 43:
                            // A piece reaching the ground at y 287 bounces. Velocity is reversed
                            // and 260 is added, so 1000 becomes -740 and each bounce rises less.
                            // One life is lost per bounce.
                            if (yPos[i] >= 287) {
                                yPos[i] = (287);
                                travel[i] = (287 - startY[i]) * 100;
                                falling[i] = (false);
                                velocity[i] = -velocity[i] + 1300 / 5;
                                age[i] = (0);
                                lives[i]--;
                                // On its last bounce the piece breaks. Five ticks later, the hit
                                // branch below frees the slot and calls onCrash, so a dropped
                                // piece ends the run.
                                if (lives[i] == 0) {
                                    if (state != 1008) {
                                        GameUtil.playSound(695, false);
                                    }
                                    hitState[i] = (1);
                                    age[i] = (0);
                                } else {
                                    GameUtil.playSound(682, false);
                                }
                            }
                            break;
                        case 6:
                            // A falling bomb that touches the car point crashes the run unless a
                            // crash is already playing.
                            if (state != 1008 && GameUtil
                                    .overlaps(xPos[i], yPos[i], carX, carY, ((byte) 23))) {
                                GameUtil.playSound(686, false);
                                onCrash();
                                hitState[i] = (1);
                                age[i] = (0);
                            }
                            break;
                        case 1000:
                            if (GameUtil
                                    .overlaps(xPos[i], yPos[i], carX, carY, ((byte) 23))) {
                                collectItem(i);
                            } else if (yPos[i] > GameUtil.screenHeight) {
                                active[i] = (false);
                            }
                            break;
                        }
                    } else {
                        if (movingUp[i]) {
                            sway[i] += speed[i];
                            xPos[i] = startX[i] + (sway[i] / 100);
                            if (xPos[i] >= (byte) 23 * 10) {
                                xPos[i] = ((byte) 23 * 10);
                                sway[i] = (((byte) 23 * 10) - startX[i]) * 100;
                                movingUp[i] = (false);
                            }
                        } else {
                            sway[i] -= speed[i];
                            xPos[i] = (startX[i] + (sway[i] / 100));
                            if (xPos[i] <= 10) {
                                xPos[i] = ((byte) 10);
                                sway[i] = ((byte) 10 - startX[i]) * 100;
                                movingUp[i] = ((byte) 1 != 0);
                            }
                        }
                        yPos[i] = (startY[i] + (travel[i] / 100));
                        // While the object rises, only its position is updated. Once velocity is
                        // zero or positive, the object switches to the falling branch.
                        yPos[i] = (startY[i] + (travel[i] / 100));
                        if (velocity[i] >= 0) {
                            falling[i] = ((byte) 1 != 0);
                        }
                    }
                    // Bombs are tested again after either branch, so a rising bomb can also hit
                    // the car or bounce on the ground.
                    if (kind[i] == 6) {
                        if (state != 1008 && GameUtil
                                .overlaps(xPos[i], yPos[i], carX, carY, ((byte) 23))) {
                            GameUtil.playSound(686, false);
                            onCrash();
                            hitState[i] = (1);
                            age[i] = (0);
                        } else if (yPos[i] >= 287) {
                            yPos[i] = (287);
                            travel[i] = (287 - startY[i]) * 100;
                            falling[i] = (false);
                            velocity[i] = -velocity[i] + 1300 / 5;
                            age[i] = (0);
                            lives[i]--;
                            if (lives[i] == 0) {
                                GameUtil.playSound(686, false);
                                hitState[i] = (1);
                                age[i] = (0);
                                // When a bomb finally breaks, another bomb may be rolled by
                                // spawnObjects.
                                spawnedOnce = (false);
                            }
                        }
                    }
                    // cnt counts only unhit active slots. The scan stops once it reaches
                    // activeCount.
                    cnt++;
                    if (cnt == activeCount) {
                        break;
                    }
                } else if (age[i] > 4) {
                    active[i] = (false);
                    if (kind[i] == 25 ||
                            kind[i] == 34 ||
                            kind[i] == 43) {
                        onCrash();
                        mapDrawer.applyEffectValue(16384, ((byte) 10));
                    }
                } else {
                    mapDrawer.applyEffect(64);
                }
            }
        }
    }

    /**
     * Phase 0 is only a setup step. It places the car and the road at centerX, clears the speed,
     * and then switches to phase 1, which starts moving right.
     */
    private void setPhase(int newPhase) {
        stepCount = 0;
        phase = newPhase;

        if (phase == 0) {
            carX = GameUtil.centerX;
            carY = 279;
            cameraY = carX;
            accelStep = 700;
            maxSpeed = ((byte) 122 * 10);
            position = carX * 100;
            roadSpeed = 0;
            // The recursive call sets phase to 1 and resets stepCount. Then this call goes on to
            // configure mapDrawer for the start position.
            setPhase(1);
            mapDrawer.setMode(2);
            mapDrawer.setLevel(16);
            mapDrawer.setVisible(false);
            mapDrawer.setParticlesVisible(((byte) 1 != 0));
            mapDrawer.updatePosition(carX, carY);
        } else {
            mapDrawer.setMode(2);
        }
    }

    private void resetCamera() {
        targetY = GameUtil.centerX - ((byte) 10 * 3);
        cameraY = (targetY);
    }

    /**
     * Callers pass the object's lives as kind and its kind as x. The result is a sprite frame: 1
     * life adds 6, 2 lives add 3, otherwise 0. A kind 34 piece with 2 lives gives frame 37.
     */
    private void setBonus(int state, int kind, int x) {
        bonusType = state;
        frameCount2 = 0;
        if (kind == 1) {
            bonusX = x + (1 + 2 + 3);
        } else if (kind == 2) {
            bonusX = x + (1 + 2);
        } else {
            bonusX = x + (0);
        }
    }

    private void checkCollisions() {
        for (int i = 0; i < (byte) 20; i++) {
            if (!active[i] ||
                    hitState[i] != 0) {
                continue;
            }
            // The player is tested at (cameraY, 289) with size 29. That reach is larger than the
            // 23 used for the car point.
            if (GameUtil.overlaps(cameraY, 289, xPos[i], yPos[i], ((byte) 29))) {
                if (kind[i] == 25 ||
                        kind[i] == 34 ||
                        kind[i] == 43) {
                    active[i] = (((byte) 0 != 0));
                    setBonus((byte) 1, lives[i], kind[i]);
                    // Pieces are worth 10 on levels 1 to 5, 20 on levels 6 to 10, and so on,
                    // passed through gridIndex.
                    points = gridIndex(points, (10) * (((levelNumber - 1)) / 5 + 1));
                    // Marks the catch time that drawProgressBar measures the level against.
                    lastCatchTime = elapsedTicks;
                    GameUtil.playSound(685, false);
                    mapDrawer.applyEffectValue(32768, ((byte) 15));
                    bonusShownFlag = true;
                    bonusPos[0] = xPos[i];
                    bonusPos[1] = yPos[i];
                    bonusFrame = 0;
                } else if (kind[i] == 1000) {
                    collectItem(i);
                } else if (kind[i] == 6) {
                    GameUtil.playSound(686, false);
                    onCrash();
                    hitState[i] = (1);
                    age[i] = (0);
                }
            }
        }
    }

    private void collectItem(int i) {
        // Nothing is collected during a crash. The item's slot is left unhit in that case.
        if (state == 1008) {
            return;
        }
        int bonus = MinigameScreen.getHitBonus();
        score += bonus;
        if (bonus > 1) {
            // Bonuses above 1 also pass bonus - 2 to objects.handlePointer at the item's position.
            objects.handlePointer(bonus - (1 + 1), xPos[i], yPos[i]);
        }
        GameUtil.playSound(697, false);
        mapDrawer.applyEffectValue(256, ((byte) 15));
        // Marks the item hit, so it shows drawCollected for five ticks and is then freed.
        hitState[i] = (1);
        age[i] = (0);
    }

    private void updateCamera(int x, boolean flag) {
        // targetY follows x only when x leaves a 30-pixel band in the direction of travel. flag is
        // true when moving left.
        if (!flag) {
            if (x > targetY + 30) {
                targetY = x - 30;
            }
        } else {
            if (x < targetY - 30) {
                targetY = x + 30;
            }
        }
        frameCount2++;
        prevCameraY = cameraY;
        scrollTick++;
        // Any number mod 1 is 0, so the bob offset flips on every tick.
        if (scrollTick % ((byte) 1) == 0) {
            if (scrollOffset == scrollStep) {
                scrollOffset = ((byte) 0);
            } else {
                scrollOffset = (scrollStep);
            }
        }
        // The big offset keeps the dividend positive, so the result stays in 0..239. 2400000 is a
        // multiple of 240, so a targetY of -50 gives 190.
        cameraY = (targetY + 2400000) % 240;
        // A catch shows its bonus frames for eight ticks; after that, bonusType goes back to 0.
        if (frameCount2 > (8)) {
            setBonus((byte) 0, 0, 6);
        }
    }

    private void updateRoad() {
        stepCount++;
        switch (phase) {
        case 1: {
            // Phase 1 speeds right by 700 each tick, up to 1220. When the direction is switched at
            // full speed, phase 2 goes 1220, 520, -180, so the car reverses within two ticks.
            roadSpeed += accelStep;
            if (roadSpeed > maxSpeed) {
                roadSpeed = maxSpeed;
            }
            position += roadSpeed;
            roadX = (position / 100);
            if (roadX < 0) {
                // Java's % keeps the sign of roadX, so a negative roadX is shifted by one width.
                // For a width of 240, roadX -10 gives carX 230.
                carX = (roadX % GameUtil.screenWidth + GameUtil.screenWidth) % GameUtil.screenWidth;
            } else {
                carX = roadX % GameUtil.screenWidth;
            }
            mapDrawer.setLevel(16);
            break;
        }
        case 2: {
            roadSpeed -= accelStep;
            if (roadSpeed < -maxSpeed) {
                roadSpeed = -maxSpeed;
            }
            position += roadSpeed;
            roadX = (position / 100);
            if (roadX < 0) {
                carX = (roadX % GameUtil.screenWidth + GameUtil.screenWidth) % GameUtil.screenWidth;
            } else {
                carX = roadX % GameUtil.screenWidth;
            }
            mapDrawer.setLevel((1));
            break;
        }
        }
        mapDrawer.updatePosition(carX, carY);
    }

    private void onSelect() {
        if (state == 1007) {
            // While loading, select calls checkConfirm with the current step and the last step, 8.
            checkConfirm(loadStep, (byte) 2 * ((byte) 1 + (byte) 3));

            return;
        }
        // Outside loading, every select press reverses the direction between phase 1 and phase 2.
        if (phase == ((byte) 1)) {
            setPhase((byte) 2);
        } else {
            setPhase((byte) 1);
        }
    }

    final void handleKey() {
        if (state == 1010) {
            // Key codes 52, 53 and 54 are the MIDP keys 4, 5 and 6. On the capture menu, 5 or -5
            // confirms, and 4, 6, -3 or -4 flip between the two options.
            switch (GameUtil.keyCode) {
            case 53:
            case -5:
                // Option 0 starts the capture. Any other option starts the game without a photo.
                if (CameraScreen.selectedOption == 0) {
                    setState(1011);
                } else {
                    setState(1000);
                    GameUtil.setSoftKeys(1, 4);
                }
                break;
            case 52:
            case 54:
            case -4:
            case -3:
                CameraScreen.selectedOption = CameraScreen.selectedOption == 0 ? 1 : 0;
                break;
            }
            return;
        }
        switch (GameUtil.keyCode) {
        case 53:
        case -5:
            onSelect();
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001: {
            // Collisions are tested before updateCamera, so catches use the player position from
            // the previous tick.
            updateSpawn();
            updateRoad();
            checkCollisions();
            if (phase == ((byte) 2)) {
                updateCamera(roadX, ((byte) 2 * ((byte) 0 + 1) != 0));
            } else {
                updateCamera(roadX, ((byte) 0 != 0));
            }
            updateObjects2();
            updateEnemies();
            super.objectSprite.updateAnimation(0);
            break;
        }
        case 1008: {
            // During a crash nothing spawns, the road stops and catches are not tested. Objects
            // and carriers keep moving until the crash animation, advanced in paintGame, reports
            // it is done.
            if (phase == ((byte) 2)) {
                updateCamera(roadX, ((byte) 2 * ((byte) 0 + 1) != 0));
            } else {
                updateCamera(roadX, ((byte) 0 != 0));
            }
            updateObjects2();
            updateEnemies();
            super.objectSprite.updateAnimation(0);
            mapDrawer.playEffects();
            if (currentScene.isDone(0)) {
                setState(1002);
            }
            break;
        }

        case 1007: {
            // Each frame runs one loading step and then advances loadStep, which stops at 8. Steps
            // 1, 7 and 8 do nothing here.
            switch (loadStep) {
            case 0:
                mapDrawer = new Projectile(GameUtil.graphics, SaveData.stage);
                mapDrawer.loadSprites();
                break;

            case 2:
                trafficSprites = new Sprite(GameUtil.loadSprite((byte) 49 + 5 + 3 + 1, ((byte) 2 * (5 + 1) * (2 * (1 + 2) + (2 + 2)) * 5 != 0)));
                trafficSprites.play(1, ((byte) 2 * ((byte) 0 + 1) != 0));
                break;

            case 3:
                spriteSheet = new Sprite(GameUtil.loadSprite((byte) 49 + 5 + 2, ((byte) 2 * (5 + 1) * (2 * (1 + 2) + (2 + 2)) * 5 != 0)));
                spriteSheet.play(0, ((byte) 2 * ((byte) 0 + 1)), ((byte) 2 * ((byte) 0 + 1) != 0));
                break;

            case 4:
                CameraScreen.selectedOption = ((byte) 1);
                // Setting this flag lets startGame offer the capture menu after loading.
                spawnEnabled = ((byte) 1 != 0);
                createObjects();
                break;

            case 5:
                super.scene = new GameScene(GameUtil.graphics, ((byte) 1 + (byte) 3 + 1));
                break;

            case 6:

                GameUtil.loadResources();
                break;

            case 100:
                startGame();
                break;
            }
            if (loadStep < (byte) 2 * ((byte) 1 + (byte) 3)) {
                loadStep++;
            }
            break;
        }
        }
    }

    final void paintGame() {
        if (state == 1010) {
            cameraScreen.drawMenu(GameUtil.graphics, ((byte) 1 != 0));
            return;
        }
        if (state == 1007) {
            paintLoading(loadStep, (byte) 2 * ((byte) 1 + (byte) 3), SaveData.screenId);
            return;
        }
        // Nothing is painted during capture.
        if (state == 1011) {
            return;
        }
        super.scene.renderScene(GameUtil.graphics, 0, 0);
        drawEnemies();
        // The first crash frame flashes the screen. The crash animation is then drawn at the
        // mapDrawer position and at the player.
        if (state == 1008) {
            drawObjects(GameUtil.graphics);
            crashFrames++;
            if (crashFrames == ((byte) 1)) {
                GameUtil.flash(GameUtil.graphics);
            }
            currentScene.drawAnimation(GameUtil.graphics, 0, mapDrawer.posX, mapDrawer.posY);
            currentScene.drawAnimation(GameUtil.graphics, 0, cameraY, 285);
            currentScene.updateAnimation(0);
            mapDrawer.paintText(GameUtil.graphics, 0, 0);
        } else if (currentScene.isDone(0)) {
            drawObjects(GameUtil.graphics);
            crashFrames++;
            currentScene.drawAnimation(GameUtil.graphics, 0, mapDrawer.posX, mapDrawer.posY);
            currentScene.drawAnimation(GameUtil.graphics, 0, cameraY, 285);
        } else {
            drawPlayer(GameUtil.graphics);
            mapDrawer.paint(GameUtil.graphics, 0, 0);
            drawObjects(GameUtil.graphics);
        }
        drawHud(levelNumber, points);
        // The time bar is drawn from the last catch time against the level's duration.
        drawProgressBar(lastCatchTime, levelDuration, 4, 25);
        objects.paint(GameUtil.graphics, 0, (byte) 70 / ((byte) 1 + (byte) 1));
    }

    private void drawSpeedLines(Graphics g, int i, int step) {
        // drift moves the lines up by 0 to 9 pixels as age grows. shake moves the middle dash left
        // or right by 1 pixel.
        int drift = step % 10;
        int shake = step % (1 + 2) - 1;
        g.setColor(0x00001100);
        // Draws three columns 4 pixels apart, starting 4 pixels left of the object. The middle
        // column is raised by 5 pixels, and each column is made of three short dashes above the
        // object.
        for (int z = 0, x = -4, y = 0; z < ((byte) 1 + (byte) 2); z++) {
            y = z % ((byte) 1 + 1) * -(1 + 1 + 1 + 1 + 1);
            g.drawLine(x + xPos[i], y + yPos[i] - 8 - drift, x + xPos[i], y + yPos[i] - 10 - drift);
            g.drawLine(x + xPos[i] + shake, y + yPos[i] - 5 - drift, x + xPos[i] + shake, y + yPos[i] - 7 - drift);
            g.drawLine(x + xPos[i], y + yPos[i] - 2 - drift, x + xPos[i], y + yPos[i] - 4 - drift);
            x += (1 + 1 + 1 + 1);
        }
    }

    private void drawPlayer(Graphics g) {
        switch (bonusType) {

        case 0: {
            // If the player moved this tick, two walking frames alternate with the bob: frames 0
            // and 1 when moving left, 2 and 3 otherwise. If the player stood still, frame 2 is
            // drawn without the bob.
            if (prevCameraY != cameraY) {
                if (phase == ((byte) 2)) {
                    spriteSheet.drawFrame(g, frameCount2 % ((byte) 1 + (byte) 1) + 0, cameraY, 285 + scrollOffset);
                } else {
                    spriteSheet.drawFrame(g, frameCount2 % ((byte) 1 + (byte) 1) + (1 + 1), cameraY, 285 + scrollOffset);
                }
            } else {
                spriteSheet.drawFrame(g, (1 + 1), cameraY, 285);
            }
            break;
        }

        case (byte) 1: {
            // For the first three ticks after a catch, the bonus frame chosen by setBonus is drawn
            // 8 pixels above the player.
            if (frameCount2 < (1 + 2)) {
                spriteSheet.drawFrame(g, bonusX, cameraY, 277);
            }
            spriteSheet
                    .drawFrame(g, GameUtil.cycle((byte) 2 * ((byte) 1 + 1), frameCount2) + 0, cameraY, 285);
            break;
        }}
    }

    private void drawObjects(Graphics g) {
        for (int i = 0; i < ((byte) 20); i++) {
            if (!active[i]) {
                continue;
            }
            if (hitState[i] == (0)) {
                if (kind[i] == 25 ||
                        kind[i] == 34 ||
                        kind[i] == 43 ||
                        kind[i] == 6) {
                    // Each piece or bomb kind owns nine frames after its kind number. More than 2
                    // lives uses frames +0 to +2, 2 lives uses +3 to +5, and 1 life uses +6 to +8.
                    // Ages 0 and 1 after a bounce pick the squash frames, so kind 25 with 3 lives
                    // at age 0 shows frame 26.
                    if (lives[i] > (1 + 1)) {
                        if (age[i] == ((byte) 0)) {
                            spriteSheet.drawFrame(g, kind[i] + 1, xPos[i], yPos[i]);
                        } else if (age[i] == ((byte) 0 + 1)) {
                            spriteSheet.drawFrame(g, kind[i] + (1 + 1), xPos[i], yPos[i]);
                        } else {
                            spriteSheet.drawFrame(g, kind[i] + 0, xPos[i], yPos[i]);
                        }
                    } else if (lives[i] == 2) {
                        if (age[i] == (0 + 0)) {
                            spriteSheet.drawFrame(g, kind[i] + (2 * 2), xPos[i], yPos[i]);
                        } else if (age[i] == (1 + 0)) {
                            spriteSheet.drawFrame(g, kind[i] + (2 * 2 + 1), xPos[i], yPos[i]);
                        } else {
                            spriteSheet.drawFrame(g, kind[i] + 3, xPos[i], yPos[i]);
                        }
                    } else {
                        if (age[i] == (0 + 0)) {
                            spriteSheet.drawFrame(g, kind[i] + (1 + 3 + 3), xPos[i], yPos[i]);
                        } else if (age[i] == (1 + 0)) {
                            spriteSheet.drawFrame(g, kind[i] + 8, xPos[i], yPos[i]);
                        } else {
                            spriteSheet.drawFrame(g, kind[i] + (6), xPos[i], yPos[i]);
                        }
                        // Pieces on their last life also get speed lines, which bombs do not.
                        if (kind[i] != 6) {
                            drawSpeedLines(g, i, age[i]);
                        }
                    }
                } else {
                    if (kind[i] == 1000) {
                        drawSprite(xPos[i], yPos[i]);
                    }
                }
            } else {
                if (kind[i] == 25 ||
                        kind[i] == 34 ||
                        kind[i] == 43) {
                    paintCatch(xPos[i], yPos[i], age[i]);
                } else {
                    if (kind[i] == 6) {
                        paintExplosion(xPos[i], yPos[i], age[i]);
                        int radius;
                        // While the blast still has a radius (ages 0 to 3), touching the car
                        // within 12 + radius or the player within 18 + radius crashes the run. At
                        // age 2 that is 24 and 30 pixels.
                        if ((radius = explosionRadius(age[i])) > 0) {
                            if (GameUtil.overlaps(xPos[i], yPos[i], carX, carY, 12 + radius)
                                    || GameUtil.overlaps(cameraY, 291, xPos[i], yPos[i], 18 + radius)) {
                                onCrash();
                            }
                        }
                    } else {
                        drawCollected(xPos[i], yPos[i], age[i]);
                    }
                }
            }
        }
        // The catch flash reuses the blast drawing for frames 0 to 3 and is then turned off.
        if (bonusShownFlag) {
            paintExplosion(bonusPos[0], bonusPos[1], bonusFrame);
            bonusFrame++;
            if (bonusFrame >= 4) {
                bonusShownFlag = (((byte) 0 != 0));
                bonusFrame = 0;
            }
        }
    }

    /** A missed catch breaking on the ground, age 0..4 ticks: a white splash spreading out. */
    private void paintCatch(int x, int y, int age) {
        GameUtil.graphics.setColor(0xffffff);
        // The arc covers the top half of an ellipse. At age 2 it is 20 by 8 pixels, starting 10
        // pixels left of x.
        GameUtil.graphics.drawArc(x - 4 - age * 3, y - 2 - age, 8 + age * 6, 4 + age * 2, 0, 180);
    }

    /**
     * A bomb's blast at age ticks (and the flash of a catch): a disc of the blast radius, which
     * stays at its last size once the blast no longer reaches anything.
     */
    private void paintExplosion(int x, int y, int age) {
        // Clamping the age gives radii of 8, 12, 16 and then 20 for age 3 and beyond. The colour
        // alternates between two shades on even and odd ticks.
        int radius = 4 + explosionRadius(Math.min(age, 3));
        GameUtil.graphics.setColor(age % 2 == 0 ? 0xffcc00 : 0xff6600);
        GameUtil.graphics.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
    }

    /** The reach of a bomb's blast at age ticks: growing for four ticks, then 0 (harmless). */
    private int explosionRadius(int age) {
        if (age < 4) {
            // Ages 0 to 3 give 4, 8, 12 and 16.
            return 4 + age * 4;
        }
        return 0;
    }

    private void initObjectArrays() {
        // Five carrier slots, matching the loops in spawnObjects, updateEnemies and drawEnemies.
        objAlive = new boolean[5];
        objFromRight = new boolean[5];
        objX = new int[5];
        objY = new int[5];
        objState = new int[5];
        objTimer = new int[5];
        objSide = new int[5];
        objKind = new int[5];
    }

    private void spawnObjects(boolean forceSpawn) {
        // Fills only the first free carrier slot of five. When all five are busy, the spawn is
        // skipped.
        for (int i = 0; i < ((byte) 100 / 20); i++) {
            if (objAlive[i]) {
                continue;
            }
            objAlive[i] = (((byte) 1 != 0));
            if (!sideLeft) {
                objX[i] = -20;
                objFromRight[i] = (((byte) 1 == 0));
                sideLeft = (((byte) 1 != 0));
            } else if (sideLeft) {
                objX[i] = GameUtil.screenWidth + 20;
                objFromRight[i] = (((byte) 1 != 0));
                sideLeft = (((byte) 1 == 0));
            }
            // The drop height is one of five lanes: 60, 78, 96, 114 or 132.
            objY[i] = 60 + GameUtil.random(5) * 18;

            // While a bomb is out, or for the bomb itself, the lane is redrawn until it is at
            // least two lanes (36 pixels) from the previous spawn's lane.
            if (spawnedOnce || forceSpawn) {
                while (Math.abs(objY[i] - lastYValue) < 36) {
                    objY[i] = 60 + GameUtil.random(5) * 18;
                }
            }
            lastYValue = objY[i];
            objState[i] = (((byte) 0));
            objTimer[i] = (((byte) 0));
            if (!forceSpawn) {
                objSide[i] = ((byte) 0);
                // Normal spawns carry an item by the table's item chance, or else one of the three
                // piece kinds at random.
                if (GameUtil.chance(levelTable[levelIndex][6])) {
                    objKind[i] = (1000);
                } else {
                    switch (GameUtil.random((1 + 2))) {
                    case 0:
                        objKind[i] = (25);
                        break;
                    case 1:
                        objKind[i] = (34);
                        break;
                    case 2:
                        objKind[i] = (43);
                        break;
                    }
                }
                // When no bomb is out, a chance roll from the table also spawns a bomb carrier in
                // the next free slot in the same call.
                if (!spawnedOnce && GameUtil.chance(levelTable[levelIndex][7])) {
                    spawnObjects(((byte) 1 != 0));
                    break;
                }
            } else {
                // Bomb carriers use side 1 and kind 6. spawnedOnce stays set until that bomb
                // breaks.
                spawnedOnce = ((byte) 1 != 0);
                objSide[i] = ((byte) 1);
                objKind[i] = (6);
            }
            break;
        }
    }

    private void setObjState(int i, int state) {
        objTimer[i] = (((byte) 0));
        objState[i] = state;
    }

    private void updateEnemies() {
        // Each carrier walks in, drops its object once, then walks off. objState 0, 1 and 2 mark
        // those steps, and setObjState resets the timer on every change.
        for (int i = 0; i < (5); i++) {
            if (!objAlive[i]) {
                continue;
            }
            switch (objState[i]) {
            case 0: {
                // Side 0 carriers move 10 pixels per tick and stop exactly at x 50 from the left
                // or x 190 from the right. From -20 they pass -10, 0 and so on until 60, which is
                // clamped back to 50.
                if (objSide[i] == ((byte) 0)) {
                    if (!objFromRight[i]) {
                        objX[i] += 10;
                        if (objX[i] > 50) {
                            objX[i] = 50;
                            setObjState(i, 1);
                        }
                    } else {
                        objX[i] -= 10;
                        if (objX[i] < 190) {
                            objX[i] = 190;
                            setObjState(i, 1);
                        }
                    }
                } else {
                    // Bomb carriers are not clamped, so a carrier entering from the left drops its
                    // bomb from x 60.
                    if (objSide[i] == 1) {
                        if (!objFromRight[i]) {
                            objX[i] += 10;
                            if (objX[i] > 50) {
                                setObjState(i, 1);
                            }
                        } else {
                            objX[i] -= 10;
                            if (objX[i] < 190) {
                                setObjState(i, 1);
                            }
                        }
                    }
                }
                break;
            }

            case 1: {
                if (objSide[i] == ((byte) 0)) {
                    // The launch starts just above the carrier. Bombs are also moved 5 pixels
                    // left.
                    launchObject(objX[i], objY[i] - 5, objKind[i]);
                } else {
                    launchObject(objX[i] - 5, objY[i] - 3, objKind[i]);
                }
                setObjState(i, ((byte) 2));
                break;
            }

            case 2: {
                // Side 0 carriers go back out the way they came. Bomb carriers keep walking across
                // and leave by the far edge. Both are freed once x passes -20 or 260.
                if (objSide[i] == ((byte) 0)) {
                    if (!objFromRight[i]) {
                        objX[i] -= 10;
                        if (objX[i] < -20) {
                            objAlive[i] = (((byte) 0 != 0));
                        }
                    } else {
                        objX[i] += 10;
                        if (objX[i] > 260) {
                            objAlive[i] = (((byte) 0 != 0));
                        }
                    }
                } else {
                    if (objSide[i] == 1) {
                        if (!objFromRight[i]) {
                            objX[i] += 10;
                            if (objX[i] > 260) {
                                objAlive[i] = (((byte) 0 != 0));
                            }
                        } else {
                            objX[i] -= 10;
                            if (objX[i] < -20) {
                                objAlive[i] = (((byte) 0 != 0));
                            }
                        }
                    }
                }
                break;
            }
            }
        }
    }

    private void drawEnemies() {
        for (int i = 0; i < (5); i++) {
            if (!objAlive[i]) {
                continue;
            }
            // Side 0 carriers use frame 52 of spriteSheet. Bomb carriers use the animated
            // trafficSprites, drawn with an extra argument when entering from the left.
            if (objSide[i] == ((byte) 0)) {
                spriteSheet.drawFrame(GameUtil.graphics, 52, objX[i], objY[i], 0, 0);
            } else {
                trafficSprites.updateAnimation(1);
                if (!objFromRight[i]) {
                    trafficSprites.drawAnimation(GameUtil.graphics, 1, objX[i],
                            objY[i], 1);
                } else {
                    trafficSprites.drawAnimation(GameUtil.graphics, 1, objX[i],
                            objY[i]);
                }
            }
            // Once the object has been dropped, the carrier is drawn with nothing in hand.
            if (objState[i] == ((byte) 2)) {
                continue;
            }

            switch (objKind[i]) {
            case 25:
            case 34:
            case 43:
                spriteSheet.drawFrame(GameUtil.graphics, objKind[i] + 0, objX[i], objY[i] - 5);
                break;
            case 6:
                // A bomb in hand uses the frame for its hit count: 1 hit gives frame 12 and 3 hits
                // give frame 6. These match the frames drawObjects uses once the bomb falls.
                spriteSheet.drawFrame(GameUtil.graphics, objKind[i] + (3 - levelTable[levelIndex][8]) * 3,
                        objX[i] - 5, objY[i] - 3);
                break;
            case 1000:
                super.objectSprite.drawFrame(GameUtil.graphics, 0, objX[i], objY[i] - 5);
                break;
            }
        }
    }
}
