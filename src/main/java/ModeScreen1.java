/**
 * Minigame 1: objects appear one at a time on the cells of a 3x3 grid over the photo backdrop
 * (GameScene variant 1, tiles when there is no photo), and keys 1-9 hit their cell until the
 * round's time runs out. One round, no levels.
 */
final class ModeScreen1 extends MinigameScreen {
    /** The round's length in ticks (45 s at 10 fps), shown by the progress bar. */
    static final int ROUND_TICKS = 450;
    /** An object not hit leaves its cell after this many ticks. */
    static final int STAY_TICKS = 12;
    /** Updates the grid stays empty before the next object appears. */
    static final int GAP_TICKS = 3;
    /** Points of a hit, before the results scale them by scoreScale[1]. */
    static final int HIT_POINTS = 100;
    /** The centre of the top-left cell (key 1), and the distance between two cells. */
    static final int GRID_X = 40;
    /**
     * Cell c (0..8) is centred at (40 + c % 3 * 80, 100 + c / 3 * 80); key 6 is cell 5 at (200,
     * 180).
     */
    static final int GRID_Y = 100;
    static final int CELL = 80;
    /**
     * Matches load cases 0..3.
     */
    static final int LOAD_STEPS = 4;

    Projectile hero;
    CameraScreen cameraScreen;
    /** Set when loading ends: the camera menu is offered before the first round only. */
    boolean cameraOffer;
    /** Ticks played in the round, and updates the grid has been empty. */
    int elapsed;
    int gapTimer;
    /** The end-of-round animation (state 1008) and its frames drawn; the first one flashes. */
    Sprite endSprite;
    int endFrames;

    ModeScreen1(boolean interactive) {
        this.interactive = interactive;
        setState(1007);
    }

    final void setState(int newState) {
        state = newState;
        switch (newState) {
        case 1000:
            GameUtil.setSoftKeys(1, 4);
            score = 0;
            elapsed = 0;
            gapTimer = 0;
            initObjects(1, 20);
            // Each round starts with a fresh order of the nine cells.
            initRandomOrder(9);
            scene.resetScene();
            endSprite = Projectile.fxSprite;
            // Rewound here so the end animation plays from its start in state 1008.
            endSprite.play(0, false);
            endFrames = 0;
            break;

        case 1001:
            GameUtil.playMusic(SaveData.character);
            break;

        case 1002:
            showResults(hero, points, score);
            break;

        case 1010:
            cameraScreen = new CameraScreen();
            break;

        case 1011:
            try {
                // If capture cannot start, the round begins without a photo.
                MediaManager.startCapture(GloftRRR3.instance, GameCanvas.midlet);
            } catch (Exception e) {
                setState(1000);
            }
            break;
        }
    }

    /** A new game: the camera menu before the first round when there is no photo, else the intro. */
    final void startGame() {
        points = 0;
        levelNumber = 1;
        // The camera menu appears only when there is no photo and this is the first start after
        // loading; cameraOffer is then cleared, so restarts skip it.
        if (CameraScreen.photo == null && cameraOffer) {
            setState(1010);
            GameUtil.setSoftKeys(4, 3);
        } else {
            setState(1000);
        }
        cameraOffer = false;
        GameCanvas.frameCount = 0;
    }

    /** ResultScreen: restart the game. */
    final void restartGame() {
        startGame();
    }

    /** The next object, at the next cell of the random order; a fresh order when it runs out. */
    private void spawnNext() {
        // When the order has been used up a new one of nine is drawn.
        if (availableCount == 0)
            initRandomOrder(9);
        int cell = pickRandomIndex();
        spawnObject(GRID_X + cell % 3 * CELL, GRID_Y + cell / 3 * CELL, 0);
        // the grid was empty, so the object took slot 0; its stay starts now
        setObjectType(0, 0);
    }

    /** Frees an object left on its cell too long; spawns the next one after a gap. */
    private void updateGrid() {
        updateObjectTimers();
        boolean empty = true;
        for (int i = 0; i < capacity; i++) {
            // Only objects in mode 0 expire after STAY_TICKS; objects in other modes are not freed
            // here.
            if (activeFlags[i] && modes[i] == 0 && timers[i] >= STAY_TICKS)
                activeFlags[i] = false;
            if (activeFlags[i])
                empty = false;
        }
        // The gap is counted only while the grid is empty; with GAP_TICKS 3 the next object
        // appears on the fourth empty update.
        if (empty && ++gapTimer > GAP_TICKS) {
            gapTimer = 0;
            spawnNext();
        }
    }

    final void handleKey() {
        switch (state) {
        case 1007:
            checkConfirm(loadStep, LOAD_STEPS);
            break;

        case 1010:
            switch (GameUtil.keyCode) {
            case 53:
            case -5:
                // option 0 takes a photo first, option 1 plays without one
                if (CameraScreen.selectedOption == 0) {
                    setState(1011);
                } else {
                    setState(1000);
                }
                break;
            case 52:
            case 54:
            case -4:
            case -3:
                // With two options, left and right both toggle between 0 and 1.
                CameraScreen.selectedOption = CameraScreen.selectedOption == 0 ? 1 : 0;
                break;
            }
            break;

        case 1001:
            // keys 1-9 are the cells, row by row from the top left
            if (GameUtil.keyCode >= 49 && GameUtil.keyCode <= 57) {
                int cell = GameUtil.keyCode - 49;
                // A hit must land within 10 pixels of the cell's centre.
                if (tryHit(GRID_X + cell % 3 * CELL, GRID_Y + cell / 3 * CELL, 10)) {
                    points = gridIndex(points, HIT_POINTS);
                    GameUtil.playSound(697, false);
                }
            }
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001:
            scene.updateScene();
            updateGrid();
            elapsed++;
            if (elapsed >= ROUND_TICKS)
                setState(1008);
            break;

        case 1008:
            scene.updateScene();
            // Object timers keep running during the end animation, but nothing new spawns.
            updateObjectTimers();
            endSprite.updateAnimation(0);
            if (endSprite.isDone(0))
                setState(1002);
            break;

        case 1007:
            switch (loadStep) {
            case 0:
                hero = new Projectile(GameUtil.graphics, SaveData.stage);
                hero.loadSprites();
                break;
            case 1:
                scene = new GameScene(GameUtil.graphics, 1);
                break;
            case 2:
                createObjects();
                // The menu opens on option 1, playing without a photo.
                CameraScreen.selectedOption = 1;
                cameraOffer = true;
                break;
            case 3:
                GameUtil.loadResources();
                break;
            case 100:
                startGame();
                break;
            }
            if (loadStep < LOAD_STEPS)
                loadStep++;
            break;
        }
    }

    final void paintGame() {
        switch (state) {
        case 1007:
            paintLoading(loadStep, LOAD_STEPS, SaveData.screenId);
            return;
        case 1010:
            cameraScreen.drawMenu(GameUtil.graphics, true);
            return;
        case 1011:
            // Nothing is painted while the capture runs.
            return;
        }
        scene.renderScene(GameUtil.graphics, 0, 0);
        drawObjects(0, 0);
        if (state == 1008) {
            endFrames++;
            if (endFrames == 1)
                GameUtil.flash(GameUtil.graphics);
            endSprite.drawAnimation(GameUtil.graphics, 0, GameUtil.centerX, GameUtil.centerY);
        }
        drawHud(levelNumber, points);
        // The bar shows the ticks remaining.
        drawProgressBar(ROUND_TICKS - elapsed, ROUND_TICKS, 4, 25);
        objects.paint(GameUtil.graphics, 0, 0);
    }
}
