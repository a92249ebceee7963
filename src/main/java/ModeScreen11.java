/**
 * Minigame 11 (screen 11): steering down the scrolling road. The road and the city at its sides
 * (GameScene variant 11) scroll by themselves with the distance, and the distance scores. The
 * carrier (Pendulum, the hero riding it as its body) swings across the road on its own; fire turns
 * its steering. The road speeds up every SPEED_UP_DISTANCE pixels, which scores the bonus; coming
 * within SCRAPE pixels of a side scrapes it and slows the road a step; leaving the road (the
 * scene's layer bounds, ROAD_LEFT to ROAD_RIGHT) ends the run. One round, no levels; the results
 * go to table 11.
 */
final class ModeScreen11 extends MinigameScreen {
    /** The load steps of state 1007. */
    static final int LOAD_STEPS = 5;
    /** The carrier's sprite: sequences 0..4 lean from left to right. */
    static final int CARRIER_SPRITE = 54;
    /** The road between the sides, as the scene's layer bounds it. */
    static final int ROAD_LEFT = 26;
    /**
     * The carrier's worldX must stay within 26..211, or the run ends.
     */
    static final int ROAD_RIGHT = 211;
    /** Closer than this to a side the carrier scrapes it. */
    static final int SCRAPE = 10;
    /** Pixels the road scrolls each update at the start, and at most. */
    static final int SPEED_START = 4;
    /**
     * Without scrapes the speed rises from 4 to 10 over six speed-ups, reached at distance 2400.
     */
    static final int SPEED_MAX = 10;
    /** The road speeds up each time it has scrolled this far. */
    static final int SPEED_UP_DISTANCE = 400;

    Pendulum pendulum;
    /** The carrier's rider, ResultScreen's mascot. */
    Projectile hero;
    Sprite crashSprite;
    /** Pixels the road scrolls each update. */
    int speed;
    /** The distance at which the road next speeds up. */
    int nextSpeedUp;
    /** Set while the carrier is within SCRAPE of a side. */
    boolean scraping;
    // frames since the crash began; the first one flashes
    int crashFrames;

    ModeScreen11(boolean interactive) {
        this.interactive = interactive;
        setState(1007);
    }

    final void setState(int newState) {
        state = newState;
        switch (newState) {
        case 1000:
            GameUtil.setSoftKeys(1, 4);
            score = 0;
            points = 0;
            levelNumber = 1;
            distance = 0;
            // Speed and the first speed-up point are reset for each round.
            speed = SPEED_START;
            nextSpeedUp = SPEED_UP_DISTANCE;
            scraping = false;
            pendulum.reset();
            // the rider stands on the carrier during the countdown
            pendulum.body.update();
            scene.resetScene();
            crashSprite = Projectile.fxSprite;
            crashSprite.play(0, false);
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
        setState(1000);
        // Resets the shared frame counter.
        GameCanvas.frameCount = 0;
    }

    /** ResultScreen: go on (one round only, so the round starts again). */
    final void startLevel() {
        startGame();
    }

    /** ResultScreen: restart the game. */
    final void restartGame() {
        startGame();
    }

    /**
     * The road scrolls on and the distance scores; at each SPEED_UP_DISTANCE the bonus scores and
     * the road speeds up (up to SPEED_MAX). The carrier swings on; off the road the run ends, and
     * coming near a side scrapes it (once until it leaves the side again), which slows the road a
     * step.
     */
    private void drive() {
        distance += speed;
        points = MinigameScreen.gridIndex(points, speed);
        scene.updateScene();
        // At speed 4 the first speed-up comes on the 100th update; since no speed exceeds 400, it
        // happens at most once per update.
        if (distance >= nextSpeedUp) {
            nextSpeedUp += SPEED_UP_DISTANCE;
            int bonus = MinigameScreen.getHitBonus();
            score += bonus;
            // spawn takes bonus - 2, so it runs only for bonuses above 1.
            if (bonus > 1)
                objects.handlePointer(bonus - 2, hero.posX, hero.posY);
            GameUtil.playSound(697, false);
            if (speed < SPEED_MAX) {
                speed++;
                // Power is raised only when speed actually rises, but a scrape lowers it even at
                // SPEED_START.
                pendulum.increasePower();
            }
        }
        pendulum.update();
        int x = pendulum.worldX;
        // Leaving the road returns at once, so scraping keeps its previous value.
        if (x < ROAD_LEFT || x > ROAD_RIGHT) {
            setState(1008);
            return;
        }
        // Near means x in 26..35 or 202..211.
        boolean near = x < ROAD_LEFT + SCRAPE || x > ROAD_RIGHT - SCRAPE;
        // Only the update that reaches a side slows the road; staying near it costs nothing more.
        if (near && !scraping) {
            pendulum.decreasePower();
            if (speed > SPEED_START)
                speed--;
        }
        scraping = near;
    }

    final void handleKey() {
        switch (state) {
        case 1007:
            checkConfirm(loadStep, LOAD_STEPS);
            break;
        case 1001:
            switch (GameUtil.keyCode) {
            case -5:
            case 53:
                pendulum.toggleDirection();
                break;
            }
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001:
            drive();
            break;
        case 1008:
            scene.updateScene();
            hero.playEffects();
            crashSprite.updateAnimation(0);
            // The results come once the crash animation has finished.
            if (crashSprite.isDone(0))
                setState(1002);
            break;
        case 1007:
            switch (loadStep) {
            case 0:
                // the body's projectile is the hero, new Projectile(g, SaveData.stage)
                pendulum = new Pendulum(GameUtil.graphics);
                // The hero is the carrier's rider, so hero.posX and posY follow the carrier for
                // the bonus and the crash.
                hero = pendulum.body.projectile;
                break;
            case 1:
                Sprite carrier = new Sprite(GameUtil.loadSprite(CARRIER_SPRITE, true));
                carrier.play(0, 4, true);
                pendulum.setSprites(carrier);
                break;
            case 2:
                createObjects();
                break;
            case 3:
                scene = new GameScene(GameUtil.graphics, 11);
                break;
            case 4:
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
        if (state == 1007) {
            paintLoading(loadStep, LOAD_STEPS, SaveData.screenId);
            return;
        }
        // The distance is the scene's vertical offset, which scrolls the road.
        scene.renderScene(GameUtil.graphics, 0, distance);
        if (state == 1008) {
            crashFrames++;
            if (crashFrames == 1)
                GameUtil.flash(GameUtil.graphics);
            crashSprite.drawAnimation(GameUtil.graphics, 0, hero.posX, hero.posY);
            hero.paintText(GameUtil.graphics, 0, 0);
        } else {
            pendulum.paint(GameUtil.graphics, 0, 0);
        }
        drawHud(levelNumber, points);
        // The bar shows progress toward the next speed-up: at distance 950 with the next at 1200,
        // that is 150 of 400.
        drawProgressBar(distance - (nextSpeedUp - SPEED_UP_DISTANCE), SPEED_UP_DISTANCE, 4, 25);
        objects.paint(GameUtil.graphics, 0, 0);
    }
}
