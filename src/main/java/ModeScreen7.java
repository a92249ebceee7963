import javax.microedition.lcdui.Graphics;

/**
 * Minigame 7: collecting items along the city. The hero walks right by itself, and the camera
 * with him, over the city of GameScene variant 7; fire jumps. Items (ItemSprite) lie ahead along
 * the way, on the ground or up in the air: one the hero touches scores and is removed, those left
 * behind mark themselves done and are dropped. A FixedBlock holds the spot where the round ends:
 * reaching it ends the run with the results. One round, no levels; the points are the items
 * taken, counted through gridIndex, the score their bonuses. The results go to table 7.
 */
final class ModeScreen7 extends MinigameScreen {
    /** The load steps of state 1007. */
    static final int LOAD_STEPS = 5;
    /** Pixels the hero walks each update. */
    static final int SPEED = 6;
    /** The line the hero walks on, in world and screen y (the top of the scene's ground row). */
    static final int GROUND_Y = 296;
    /** Where the hero is shown on the screen; the camera keeps him there. */
    static final int HERO_SCREEN_X = 60;
    /** Where the first item lies, the room between two items, and where the round ends. */
    static final int FIRST_ITEM = 240;
    static final int ITEM_GAP = 100;
    static final int COURSE_LENGTH = 1800;
    /** How far above the ground an item up in the air lies (reached at the top of a jump). */
    static final int HIGH_ITEM = 50;
    /** The hero's point that touches the items lies this far above his feet. */
    static final int HIT_LIFT = 25;
    /** Frames the hero is in the air after fire. */
    static final int JUMP_TICKS = 10;
    /**
     * Points of an item taken, counted through gridIndex (double on the harder start): a round with
     * every item taken enters table 7, one with an item missed (or the high ones left) does not.
     */
    static final int ITEM_POINTS = 21;
    /**
     * The scene's ground row starts 67 pixels left of the x it is given and covers a little more
     * than the screen, so the x given stays within one ground tile of this.
     */
    static final int GROUND_LEFT = 67;

    Projectile hero;
    /** The items still ahead or on the screen, in world pixels. */
    NodeList items;
    /** The spot where the round ends. */
    FixedBlock block;
    /** The hero's feet, in world pixels. */
    int heroX;
    int heroY;
    /** 0 on the ground; in the air the frame of the jump, 1..JUMP_TICKS. */
    int jumpTick;
    /** The left edge of the view, in world pixels. */
    int camX;

    ModeScreen7(boolean interactive) {
        this.interactive = interactive;
        setState(1007);
    }

    /**
     * State 1000 resets the round and uses hero, items and scene, which the load steps of state
     * 1007 create, so it must not run before loading is through.
     */
    final void setState(int newState) {
        state = newState;
        switch (newState) {
        case 1000:
            GameUtil.setSoftKeys(1, 4);
            score = 0;
            points = 0;
            levelNumber = 1;
            heroX = 0;
            heroY = GROUND_Y;
            jumpTick = 0;
            // Starts at -60, so the hero at world x 0 shows at screen x HERO_SCREEN_X.
            camX = heroX - HERO_SCREEN_X;
            hero.reset();
            hero.setVisible(true);
            hero.setMode(1);
            hero.updatePosition(heroX, heroY);
            placeItems();
            block = new FixedBlock(COURSE_LENGTH, GROUND_Y);
            scene.resetScene();
            break;
        case 1001:
            GameUtil.playMusic(SaveData.character);
            break;
        case 1002:
            showResults(hero, points, score);
            break;
        }
    }

    final void startGame() {
        setState(1000);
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

    /** The items along the way, one every ITEM_GAP pixels up to the end, on the ground or high. */
    private void placeItems() {
        items.reset();
        // Items lie at 240, 340, ... 1740, sixteen in all, none at or past the end at
        // COURSE_LENGTH.
        for (int x = FIRST_ITEM; x < COURSE_LENGTH; x += ITEM_GAP) {
            ItemSprite item = new ItemSprite(x, GROUND_Y - GameUtil.random(2) * HIGH_ITEM);
            item.setAnimation(objectSprite, 0);
            items.add(item);
        }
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
                // A jump starts only from the ground; a press in the air is ignored until jumpTick
                // is back to 0.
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
            walk();
            scene.updateScene();
            takeItems();
            // At SPEED 6 the end at 1800 is reached on the 300th update of play.
            if (heroX >= block.worldX)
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
                scene = new GameScene(GameUtil.graphics, 7);
                break;
            case 3:
                items = new NodeList();
                break;
            case 4:
                GameUtil.loadResources();
                break;
            case 100:
                startGame();
                break;
            }
            // The counter stops at LOAD_STEPS, so case 100 runs only when loadStep is set to 100
            // from outside this method.
            if (loadStep < LOAD_STEPS)
                loadStep++;
            break;
        }
    }

    /** The hero walks on, along the jump's arc while in the air, and the camera keeps up. */
    private void walk() {
        heroX += SPEED;
        if (jumpTick != 0) {
            jumpTick++;
            if (jumpTick > JUMP_TICKS) {
                jumpTick = 0;
                hero.setMode(1);
            }
        }
        // The height above the ground is jumpTick * (11 - jumpTick) * 2. jumpTick is already 2 at
        // the first arc step, so the heights are 36, 48, 56, 60, 60, 56, 48, 36, 20, then 0 back
        // on the ground; the peak of 60 is above HIGH_ITEM's 50.
        heroY = GROUND_Y - jumpTick * (JUMP_TICKS + 1 - jumpTick) * 2;
        hero.updatePosition(heroX, heroY);
        camX = heroX - HERO_SCREEN_X;
    }

    /**
     * Each item the hero touches scores and leaves the list; one left behind (marked done by its
     * paint) is dropped.
     */
    private void takeItems() {
        items.rewindToStart();
        while (null != items.cursor) {
            Actor item = items.cursor;
            // Read before the item can be removed, because the walk stops after the tail instead
            // of waiting for the cursor to run out.
            boolean last = item == items.tail;
            item.update();
            boolean taken = item.hitTest(heroX, heroY - HIT_LIFT);
            if (taken) {
                points = gridIndex(points, ITEM_POINTS);
                int bonus = MinigameScreen.getHitBonus();
                score += bonus;
                // spawn takes bonus - 2, so it runs only for bonuses above 1.
                if (bonus > 1)
                    objects.handlePointer(bonus - 2, heroX, heroY - HIT_LIFT);
                GameUtil.playSound(697, false);
                hero.applyEffectValue(256, 10);
            }
            if (taken || -1 == item.getState()) {
                // removing moves the cursor on (null after the tail)
                items.remove();
                continue;
            }
            if (last)
                break;
            items.moveNext();
        }
    }

    final void paintGame() {
        Graphics g = GameUtil.graphics;
        if (state == 1007) {
            paintLoading(loadStep, LOAD_STEPS, SaveData.screenId);
            return;
        }
        // the ground row goes on with the camera, a tile's width at a time; its top is GROUND_Y
        int tile = scene.sprites.getFrameWidth(5);
        // The double modulo keeps the offset in 0..tile-1 for a negative camX too. With a 32-pixel
        // tile, camX -60 gives 4, so the row is drawn at 63.
        scene.renderScene(g, GROUND_LEFT - (camX % tile + tile) % tile, GROUND_Y - GameUtil.screenHeight);
        for (items.rewindToStart(); null != items.cursor; items.moveNext()) {
            items.cursor.paint(g, camX, 0);
            // Stops after the tail, as takeItems does.
            if (items.cursor == items.tail)
                break;
        }
        hero.paint(g, camX, 0);
        drawHud(levelNumber, points);
        drawProgressBar(heroX, block.worldX, 4, 25);
        objects.paint(g, camX, 0);
    }
}
