/**
 * Minigame 0: ropes rising through the sky (GameScene variant 0). The hero hangs at a fixed height
 * and moves left and right; fire lets go of the nearest rising rope whose tip is within reach (it
 * tilts away from the hero, falls and is replaced by a new one coming up from below), up lifts
 * the nearest rising rope and down pushes it. A released rope scores ROPE_POINTS and the
 * MinigameScreen bonus. One round of ROUND_TICKS updates, shown by the progress bar; when the time is
 * up the hero's crash effect plays and the results open.
 */
final class ModeScreen0 extends MinigameScreen {
    /**
     * Ropes occupy lanes 0..3, with heads near x = 30, 90, 150 and 210 (each plus or minus 10).
     */
    static final int ROPE_COUNT = 4;
    /** The height the hero hangs at, and its hands' reach to a rope's tip, in pixels. */
    static final int HERO_Y = 90;
    /**
     * nearestRope compares squared distances with a strict less-than, so a tip exactly 24 pixels
     * away (576 squared) is out of reach.
     */
    static final int REACH = 24;
    static final int HERO_STEP = 8;
    /**
     * Counts updates in state 1001 only; the crash animation in state 1008 does not use up time.
     */
    static final int ROUND_TICKS = 450;
    /** A released rope's points: eight ropes or more in a round enter table 0. */
    static final int ROPE_POINTS = 100;
    /** A rope hangs 60 pixels below its head (a negative length points the tip down). */
    static final int ROPE_LENGTH = -60000;
    /**
     * The swing passed to initSegments along with ROPE_LENGTH.
     */
    static final int ROPE_SWING = 40;
    static final int ROPE_COLOR = 0x804020;

    Projectile hero;
    Sprite ropeSprite;
    Sprite crashSprite;
    RopeSwing[] ropes;
    int heroX;
    // frames since the crash began; the first one flashes
    int crashFrames;

    ModeScreen0(boolean interactive) {
        this.interactive = interactive;
        // Every screen starts in the loading state; updateGame builds one resource per update
        // before the round can begin.
        setState(1007);
    }

    final void setState(int newState) {
        state = newState;
        switch (newState) {
        case 1000:
            score = 0;
            levelNumber = 1;
            timeLeft = ROUND_TICKS;
            heroX = GameUtil.centerX;
            // State 1000 uses the hero, the ropes array and the scene created in loading steps 1,
            // 2 and 4, so it must not run before them.
            hero.reset();
            hero.setVisible(true);
            hero.setMode(1);
            hero.updatePosition(heroX, HERO_Y);
            // The first ropes come up one after another from below the screen.
            for (int i = 0; i < ROPE_COUNT; i++)
                ropes[i] = newRope(i, GameUtil.screenHeight + 10 + i * 70);
            scene.resetScene();
            // The crash sprite is rewound at each round start so that state 1008 waits for a fresh
            // run of its animation.
            crashSprite = Projectile.fxSprite;
            crashSprite.play(0, false);
            // Resetting this makes the flash fire again in the next round's crash.
            crashFrames = 0;
            break;
        case 1001:
            GameUtil.playMusic(SaveData.character);
            break;
        case 1008:
            GameUtil.playSound(695, false);
            hero.applyEffectValue(2048, 10);
            break;
        case 1002:
            showResults(hero, points, score);
            break;
        }
    }

    final void startGame() {
        points = 0;
        setState(1000);
        // The soft keys are set after setState, so state 1000 does not overwrite them.
        GameUtil.setSoftKeys(1, 4);
    }

    /** ResultScreen: go on (one round only, so the round starts again). */
    final void startLevel() {
        startGame();
    }

    /** ResultScreen: restart the game. */
    final void restartGame() {
        startGame();
    }

    /** A rope in lane 0..3 whose head starts y pixels down, rising 4 to 7 pixels an update. */
    private RopeSwing newRope(int lane, int y) {
        // Positions are in thousandths of a pixel; lane 2 gives an x between 140000 and 160000.
        RopeSwing rope = new RopeSwing((30 + lane * 60 + GameUtil.randomRange(-10, 10)) * 1000, y * 1000, ROPE_COLOR);
        rope.setSprites(ropeSprite, ropeSprite, 0);
        rope.initSegments(ROPE_LENGTH, ROPE_SWING, 0);
        rope.setPower(40);
        // A negative speed moves the head up the screen; 4 to 7 pixels becomes -4000 to -7000.
        rope.setRiseSpeed(-GameUtil.randomRange(4, 7) * 1000);
        rope.setFallSpeed(8000);
        rope.setLayer(lane);
        return rope;
    }

    /** The rising rope whose tip is nearest the hero's hands and closer than reach, or null. */
    private RopeSwing nearestRope(int reach) {
        RopeSwing nearest = null;
        // The search starts at reach squared, so no square root is needed; moveRope's reach of
        // 1000 (a million squared) takes in any rising rope.
        int best = reach * reach;
        for (int i = 0; i < ROPE_COUNT; i++) {
            // Only rising ropes (state 1) can be released or moved; falling ones are skipped.
            if (ropes[i].getState() != 1)
                continue;
            int dx = ropes[i].screenX / 1000 - heroX;
            int dy = ropes[i].screenY / 1000 - HERO_Y;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = ropes[i];
            }
        }
        return nearest;
    }

    private void releaseRope() {
        RopeSwing rope = nearestRope(REACH);
        if (rope == null)
            return;
        // The side the hero is on: the rope tilts away from it.
        rope.handleKey(1, heroX - rope.screenX / 1000, 0, 0);
        points = MinigameScreen.gridIndex(points, ROPE_POINTS);
        int bonus = MinigameScreen.getHitBonus();
        score += bonus;
        // spawn takes bonus - 2, so it runs only for bonuses above 1.
        if (bonus > 1)
            objects.handlePointer(bonus - 2, rope.screenX / 1000, rope.screenY / 1000);
        GameUtil.playSound(697, false);
    }

    /** Event 2 lifts the nearest rising rope, event 16 pushes it down. */
    private void moveRope(int event) {
        RopeSwing rope = nearestRope(1000);
        if (rope != null)
            rope.handleKey(event, 0, 0, 0);
    }

    private void moveHero(int step) {
        heroX += step;
        // Keeps the hero 10 pixels inside each edge; on a 240-pixel screen that is 10..230.
        if (heroX < 10)
            heroX = 10;
        if (heroX > GameUtil.screenWidth - 10)
            heroX = GameUtil.screenWidth - 10;
    }

    /** Moves the ropes; a rope that has finished falling is replaced by a new one from below. */
    private void updateRopes() {
        for (int i = 0; i < ROPE_COUNT; i++) {
            ropes[i].update();
            // A rope in state -1 has finished falling; its lane gets a new rope up to 60 pixels
            // further below the screen.
            if (ropes[i].getState() == -1)
                ropes[i] = newRope(i, GameUtil.screenHeight + 10 + GameUtil.random(60));
        }
    }

    final void handleKey() {
        switch (state) {
        case 1007:
            checkConfirm(loadStep, 7);
            break;
        case 1001:
            switch (GameUtil.keyCode) {
            case -3:
            case 52:
                moveHero(-HERO_STEP);
                break;
            case -4:
            case 54:
                moveHero(HERO_STEP);
                break;
            case -5:
            case 53:
                releaseRope();
                break;
            case -1:
            case 50:
                moveRope(2);
                break;
            case -2:
            case 56:
                moveRope(16);
                break;
            }
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001:
            scene.updateScene();
            updateRopes();
            hero.updatePosition(heroX, HERO_Y);
            timeLeft--;
            // Any state change ends the round countdown, so 1008 is entered only once.
            if (timeLeft <= 0)
                setState(1008);
            break;
        case 1008:
            scene.updateScene();
            // The ropes keep moving while the crash plays.
            updateRopes();
            hero.playEffects();
            crashSprite.updateAnimation(0);
            // The results come once the crash animation has finished.
            if (crashSprite.isDone(0))
                setState(1002);
            break;
        case 1007:
            switch (loadStep) {
            case 0:
                ropeSprite = new Sprite(GameUtil.loadSprite(63, true));
                break;
            case 1:
                hero = new Projectile(GameUtil.graphics, SaveData.stage);
                hero.loadSprites();
                break;
            case 2:
                ropes = new RopeSwing[ROPE_COUNT];
                break;
            case 3:
                createObjects();
                break;
            case 4:
                scene = new GameScene(GameUtil.graphics, 0);
                break;
            case 5:
                GameUtil.loadResources();
                break;
            case 100:
                startGame();
                break;
            }
            // loadStep stops at 7, the count given to paintLoading, so the bar shows full.
            if (loadStep < 7)
                loadStep++;
            break;
        }
    }

    final void paintGame() {
        if (state == 1007) {
            paintLoading(loadStep, 7, SaveData.screenId);
            return;
        }
        // sceneState is reset before each render, so the sky is painted every frame.
        scene.sceneState = 0;
        scene.renderScene(GameUtil.graphics, 0, 0);
        for (int i = 0; i < ROPE_COUNT; i++)
            ropes[i].paint(GameUtil.graphics, 0, 0);
        if (state == 1008) {
            // Counted in paint, so the flash follows drawn frames rather than updates.
            crashFrames++;
            if (crashFrames == 1)
                GameUtil.flash(GameUtil.graphics);
            // The crash is drawn where the hero stands.
            crashSprite.drawAnimation(GameUtil.graphics, 0, hero.posX, hero.posY);
            hero.paintText(GameUtil.graphics, 0, 0);
        } else {
            hero.paint(GameUtil.graphics, 0, 0);
        }
        drawHud(levelNumber, points);
        drawProgressBar(timeLeft, ROUND_TICKS, 4, 25);
        objects.paint(GameUtil.graphics, 0, 0);
    }
}
