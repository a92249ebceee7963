/**
 * Minigame 10: gathering the pieces on the tiled ground (GameScene variant 10). The hero walks a
 * field of FIELD_WIDTH x FIELD_HEIGHT pixels in four directions; the camera follows it, kept
 * within the field, and the ground scrolls under it on both axes. PIECE_COUNT pieces (FrameSprite,
 * in thousandths of a pixel, each showing its own frame) lie about the field; a piece the hero
 * reaches is gathered, scores PIECE_POINTS and the MinigameScreen bonus, and is put down again
 * elsewhere. One round of ROUND_TICKS updates, shown by the progress bar; when the time is up the
 * hero's crash effect plays and the results open.
 */
final class ModeScreen10 extends MinigameScreen {
    /**
     * The field is larger than the screen; followHero keeps the view inside it.
     */
    static final int FIELD_WIDTH = 720;
    static final int FIELD_HEIGHT = 960;
    /** The hero keeps this far from the field's edges. */
    static final int EDGE = 16;
    static final int HERO_STEP = 8;
    static final int PIECE_COUNT = 6;
    /** Frames (and animation slots) of the piece sheet the pieces pick from. */
    static final int PIECE_KINDS = 4;
    /** The hero gathers a piece closer than this; a piece is put down at least AWAY from it. */
    static final int REACH = 20;
    /**
     * putDown keeps drawing places until one is more than AWAY from the hero, so the field must
     * leave room outside that distance.
     */
    static final int AWAY = 80;
    /** A piece's points, before the 6 percent of scoreScale[10]; eight pieces enter table 10. */
    static final int PIECE_POINTS = 1100;
    static final int ROUND_TICKS = 450;
    /**
     * Matches load cases 0..5.
     */
    static final int LOAD_STEPS = 6;

    Projectile hero;
    Sprite pieceSprite;
    Sprite crashSprite;
    FrameSprite[] pieces;
    /** The hero's point in the field, and the view's top-left, in pixels. */
    int heroX;
    int heroY;
    int cameraX;
    int cameraY;
    // frames since the crash began; the first one flashes
    int crashFrames;

    ModeScreen10(boolean interactive) {
        this.interactive = interactive;
        setState(1007);
    }

    final void setState(int newState) {
        state = newState;
        switch (newState) {
        case 1000:
            score = 0;
            levelNumber = 1;
            timeLeft = ROUND_TICKS;
            heroX = FIELD_WIDTH / 2;
            heroY = FIELD_HEIGHT / 2;
            hero.reset();
            hero.setVisible(true);
            hero.setMode(1);
            hero.updatePosition(heroX, heroY);
            // The camera must follow heroX and heroY after they are set, not the previous round's
            // position.
            followHero();
            for (int i = 0; i < PIECE_COUNT; i++)
                putDown(pieces[i]);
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
        points = 0;
        setState(1000);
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

    /** The view centres on the hero but shows nothing beyond the field. */
    private void followHero() {
        // With a 240-pixel screen (centre 120): hero at 360 gives min(480, 240) = 240; hero at 30
        // gives max(0, -90) = 0. If the screen is wider than the field, the view stays at 0.
        cameraX = Math.max(0, Math.min(FIELD_WIDTH - GameUtil.screenWidth, heroX - GameUtil.centerX));
        cameraY = Math.max(0, Math.min(FIELD_HEIGHT - GameUtil.screenHeight, heroY - GameUtil.centerY));
    }

    private void moveHero(int dx, int dy) {
        // The hero stays within 16..704 across and 16..944 down.
        heroX = Math.max(EDGE, Math.min(FIELD_WIDTH - EDGE, heroX + dx));
        heroY = Math.max(EDGE, Math.min(FIELD_HEIGHT - EDGE, heroY + dy));
    }

    /** Puts the piece down at a random place of the field, out of the hero's reach, as any kind. */
    private void putDown(FrameSprite piece) {
        int x, y;
        do {
            x = GameUtil.randomRange(EDGE, FIELD_WIDTH - EDGE);
            y = GameUtil.randomRange(EDGE, FIELD_HEIGHT - EDGE);
        } while (GameUtil.overlaps(x, y, heroX, heroY, AWAY));
        // Pieces are held in thousandths of a pixel.
        piece.worldX = x * 1000;
        piece.worldY = y * 1000;
        piece.setAnimation(pieceSprite, GameUtil.random(PIECE_KINDS));
    }

    /** Each piece the hero reaches is gathered: it scores and is put down elsewhere. */
    private void gatherPieces() {
        for (int i = 0; i < PIECE_COUNT; i++) {
            FrameSprite piece = pieces[i];
            // Pieces animate only here, so they stand still during the crash.
            piece.update();
            int x = piece.worldX / 1000;
            int y = piece.worldY / 1000;
            if (!GameUtil.overlaps(heroX, heroY, x, y, REACH))
                continue;
            points += PIECE_POINTS;
            int bonus = MinigameScreen.getHitBonus();
            score += bonus;
            // spawn takes bonus - 2, so it runs only for bonuses above 1.
            if (bonus > 1)
                objects.handlePointer(bonus - 2, x, y);
            GameUtil.playSound(697, false);
            // The spot was read into x and y before the piece moved, so the bonus appears where
            // the piece was gathered.
            putDown(piece);
        }
    }

    final void handleKey() {
        switch (state) {
        case 1007:
            checkConfirm(loadStep, LOAD_STEPS);
            break;
        case 1001:
            switch (GameUtil.keyCode) {
            case -1:
            case 50:
                moveHero(0, -HERO_STEP);
                break;
            case -2:
            case 56:
                moveHero(0, HERO_STEP);
                break;
            case -3:
            case 52:
                moveHero(-HERO_STEP, 0);
                break;
            case -4:
            case 54:
                moveHero(HERO_STEP, 0);
                break;
            }
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001:
            scene.updateScene();
            // Order matters: the key moves are applied to the hero, the camera follows, and then
            // pieces are gathered at the new position.
            hero.updatePosition(heroX, heroY);
            followHero();
            gatherPieces();
            timeLeft--;
            if (timeLeft <= 0)
                setState(1008);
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
                pieceSprite = new Sprite(GameUtil.loadSprite(46, true));
                pieceSprite.play(0, PIECE_KINDS - 1, true);
                break;
            case 1:
                hero = new Projectile(GameUtil.graphics, SaveData.stage);
                hero.loadSprites();
                break;
            case 2:
                pieces = new FrameSprite[PIECE_COUNT];
                for (int i = 0; i < PIECE_COUNT; i++)
                    pieces[i] = new FrameSprite();
                break;
            case 3:
                createObjects();
                break;
            case 4:
                scene = new GameScene(GameUtil.graphics, 10);
                break;
            case 5:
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
        // black under the ground, where its tiles leave the frame clear
        clearScreen(true);
        scene.renderScene(GameUtil.graphics, cameraX, cameraY);
        for (int i = 0; i < PIECE_COUNT; i++)
            pieces[i].paint(GameUtil.graphics, cameraX * 1000, cameraY * 1000);
        if (state == 1008) {
            crashFrames++;
            if (crashFrames == 1)
                GameUtil.flash(GameUtil.graphics);
            // A screen position is the field position minus the camera.
            crashSprite.drawAnimation(GameUtil.graphics, 0, heroX - cameraX, heroY - cameraY);
            hero.paintText(GameUtil.graphics, cameraX, cameraY);
        } else {
            hero.paint(GameUtil.graphics, cameraX, cameraY);
        }
        drawHud(levelNumber, points);
        drawProgressBar(timeLeft, ROUND_TICKS, 4, 25);
        objects.paint(GameUtil.graphics, cameraX, cameraY);
    }
}
