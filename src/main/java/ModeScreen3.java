import javax.microedition.lcdui.Graphics;

/**
 * Minigame 3 (screen 3): jumping through rings in space. Over the asteroid backdrop (GameScene
 * variant 3) rings (PointRing) come out of the depth toward the viewer one after another; fire
 * makes the hero jump a fixed arc. A ring that reaches the front while the hero is in the air is
 * passed and scores the bonus; one that reaches it while the hero is on the ground ends the run.
 * One round, no levels; the results go to table 3.
 */
final class ModeScreen3 extends MinigameScreen {
    /** The load steps of state 1007. */
    static final int LOAD_STEPS = 5;
    /**
     * The number of rings in play. A passed ring goes back behind the deepest one, so the count
     * never changes.
     */
    static final int RING_COUNT = 3;
    /** A ring's radius in pixels at the front, depth 0. */
    static final int RING_RADIUS = 100;
    /** The depth the first ring comes from, and how much nearer the rings come each frame. */
    static final int FAR_DEPTH = 2304;
    /**
     * A ring from FAR_DEPTH reaches the front in 24 frames. The gaps of 640 to 1280 put about 7 to
     * 13 frames between rings, against a 10-frame jump.
     */
    static final int SPEED = 96;
    /** Least and most depth between a ring and the one after it. */
    static final int GAP_MIN = 640;
    static final int GAP_MAX = 1280;
    /** Frames the hero is in the air after fire. */
    static final int JUMP_TICKS = 10;
    /** Points of a ring passed, counted through gridIndex (double on the harder start). */
    static final int RING_POINTS = 50;

    Projectile hero;
    PointRing[] rings;
    /** The depth of each ring; 0 is the front. */
    int[] depths;
    /** 0 on the ground; in the air the frame of the jump, 1..JUMP_TICKS. */
    int jumpTick;
    /**
     * The hero's screen y: groundY() on the ground, less in the air.
     */
    int heroY;
    /** Frames since the crash began; the first one flashes. */
    int crashFrames;

    ModeScreen3(boolean interactive) {
        this.interactive = interactive;
        setState(1007);
    }

    final void setState(int newState) {
        state = newState;
        switch (newState) {
        case 1000:
            score = 0;
            resetStage();
            scene.resetScene();
            hero.reset();
            hero.setVisible(true);
            jumpTick = 0;
            heroY = groundY();
            hero.setMode(1);
            hero.updatePosition(GameUtil.centerX, heroY);
            // The first ring starts at FAR_DEPTH and each later one a random gap further, for
            // example 2304, then 2304 + 640..1280.
            int depth = FAR_DEPTH;
            for (int i = 0; i < RING_COUNT; i++) {
                placeRing(i, depth);
                depth += GameUtil.randomRange(GAP_MIN, GAP_MAX);
            }
            crashFrames = 0;
            break;
        case 1001:
            GameUtil.playMusic(SaveData.character);
            break;
        case 1008:
            GameUtil.playSound(695, false);
            hero.applyEffectValue(2048, 10);
            Projectile.fxSprite.play(0, false);
            crashFrames = 0;
            break;
        case 1002:
            showResults(hero, points, score);
            break;
        }
    }

    final void startNewGame() {
        points = 0;
        levelNumber = 1;
        setState(1000);
        GameUtil.setSoftKeys(1, 4);
    }

    /** ResultScreen: go on at the current level; there is one round only, so it starts again. */
    final void startLevel() {
        startNewGame();
    }

    /** ResultScreen: restart the game. */
    final void restartGame() {
        startNewGame();
    }

    final void handleKey() {
        switch (state) {
        case 1007:
            checkConfirm(loadStep, LOAD_STEPS);
            break;
        case 1001:
            // a soft key with a label (in play only pause has one) opens the pause menu
            if (GameUtil.getKeyState() != 0) {
                pause();
                break;
            }
            switch (GameUtil.keyCode) {
            case -5:
            case 53:
                // A jump starts only from the ground; presses in the air are ignored.
                if (jumpTick == 0) {
                    jumpTick = 1;
                    hero.setMode(16);
                    GameUtil.playSound(699, false);
                }
                break;
            }
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001:
            // The rings are judged with the hero as the key left him, then he moves on.
            moveRings();
            // moveRings may have started the crash. Then the hero stays where the ring caught him.
            if (state == 1001)
                moveHero();
            scene.updateScene();
            break;
        case 1008:
            hero.playEffects();
            scene.updateScene();
            Projectile.fxSprite.updateAnimation(0);
            if (Projectile.fxSprite.isDone(0))
                setState(1002);
            break;
        case 1007:
            switch (loadStep) {
            case 0:
                hero = new Projectile(GameUtil.graphics, SaveData.stage);
                hero.loadSprites();
                break;
            case 1:
                createObjects();
                break;
            case 2:
                // the backdrop's mirrored half starts at the middle of the screen
                GameUtil.originX = GameUtil.centerX;
                scene = new GameScene(GameUtil.graphics, 3);
                break;
            case 3:
                rings = new PointRing[RING_COUNT];
                depths = new int[RING_COUNT];
                for (int i = 0; i < RING_COUNT; i++)
                    rings[i] = new PointRing(GameUtil.centerX, RING_RADIUS, FAR_DEPTH, 0);
                break;
            case 4:
                GameUtil.loadResources();
                break;
            case 100:
                startNewGame();
                break;
            }
            // The cap keeps steps 0 to 4 from running twice. Step 100 never comes from this
            // increment.
            if (loadStep < LOAD_STEPS)
                loadStep++;
            break;
        }
    }

    /**
     * Every ring comes one step nearer. One that reaches the front is passed when the hero is in
     * the air, and goes back behind the last ring; on the ground it stays at the front and the
     * run fails.
     */
    private void moveRings() {
        for (int i = 0; i < RING_COUNT; i++) {
            int depth = depths[i] - SPEED;
            // A ring is judged only once it reaches or passes the front.
            if (depth <= 0) {
                if (jumpTick == 0) {
                    // The failed ring is held at depth 0, so it is drawn full size at the front
                    // during the crash.
                    placeRing(i, 0);
                    setState(1008);
                    // Returning here means the rings after this one do not move on the crash
                    // frame.
                    return;
                }
                passRing();
                // Rings later in the array have not moved yet this frame, so the new gap counts
                // from their depth before this step.
                depth = deepestRing() + GameUtil.randomRange(GAP_MIN, GAP_MAX);
            }
            placeRing(i, depth);
        }
    }

    private void passRing() {
        points = gridIndex(points, RING_POINTS);
        int bonus = MinigameScreen.getHitBonus();
        score += bonus;
        // the popup takes bonus - 2, so it shows only for bonuses above 1
        if (bonus > 1)
            objects.handlePointer(bonus - 2, GameUtil.centerX, heroY);
        GameUtil.playSound(697, false);
        hero.applyEffectValue(256, 10);
    }

    /** The jump's arc: up and down again over JUMP_TICKS frames, then back on the ground. */
    private void moveHero() {
        if (jumpTick != 0) {
            jumpTick++;
            if (jumpTick > JUMP_TICKS) {
                jumpTick = 0;
                hero.setMode(1);
            }
        }
        // The height is jumpTick × (11 − jumpTick) × 2. Ticks 1 and 10 give 20, ticks 5 and 6 give
        // the peak of 60, and tick 0 gives 0.
        heroY = groundY() - jumpTick * (JUMP_TICKS + 1 - jumpTick) * 2;
        hero.updatePosition(GameUtil.centerX, heroY);
    }

    /** The ring rebuilt at its depth and projected onto the screen. */
    private void placeRing(int i, int depth) {
        depths[i] = depth;
        rings[i].rebuild(RING_RADIUS, depth);
        rings[i].normalize();
    }

    private int deepestRing() {
        int deepest = 0;
        for (int i = 0; i < RING_COUNT; i++)
            deepest = Math.max(deepest, depths[i]);
        return deepest;
    }

    private int nearestRing() {
        int nearest = depths[0];
        for (int i = 1; i < RING_COUNT; i++)
            nearest = Math.min(nearest, depths[i]);
        return nearest;
    }

    /** The hero stands just under the front ring's lower edge. */
    static int groundY() {
        return GameUtil.centerY + RING_RADIUS + 10;
    }

    final void paintGame() {
        Graphics g = GameUtil.graphics;
        if (state == 1007) {
            paintLoading(loadStep, LOAD_STEPS, SaveData.screenId);
            return;
        }
        // space behind the backdrop's layers; the camera follows the hero up
        clearScreen(true);
        // In the air this is negative, for example −60 at the peak, so the backdrop shifts by the
        // jump's height.
        scene.renderScene(g, 0, heroY - groundY());
        g.setColor(0xffcc00);
        for (int i = 0; i < RING_COUNT; i++)
            rings[i].draw(g);
        if (state == 1008) {
            crashFrames++;
            Projectile.fxSprite.drawAnimation(g, 0, hero.posX, hero.posY);
            hero.paintText(g, 0, 0);
        } else if (state != 1002) {
            hero.paint(g, 0, 0);
        }
        drawHud(levelNumber, points);
        // how near the next ring is
        drawProgressBar(FAR_DEPTH - nearestRing(), FAR_DEPTH, 4, 25);
        objects.paint(g, 0, 35);
        // crashFrames is raised in paint, so the flash falls on the first painted frame of the
        // crash.
        if (crashFrames == 1)
            GameUtil.flash(g);
    }
}
