/**
 * Minigame 6: the ball (PlayerBall) bounds along the trees of GameScene variant 6. The distance
 * grows every update and scrolls the scene's trees and coins past the ball, which stays at its
 * screen x. Fire launches the ball, and a press in the air adds to the jump; a coin the ball
 * touches scores, a tree it touches ends the run. One round: the points are the distance rolled
 * in play, the score the coins taken.
 */
final class ModeScreen6 extends MinigameScreen {
    /** Pixels the distance grows by each update (the scene keeps it in thousandths). */
    static final int SPEED = 6;
    /** The power of a launch (PlayerBall caps the upward speed at -20). */
    static final int JUMP_POWER = -20;
    /** The scene's ground row (282) lies this far below the ball's ground line (218). */
    static final int GROUND_SHIFT = 64;
    /** The ball touches a coin or a tree whose position is closer than this. */
    static final int TOUCH = 30;
    /**
     * The distance a round starts at, in pixels: the patterns the scene starts with (x 50 to 340)
     * are then behind the ball, which stays at x 62, but for the last (x 400 on), just ahead.
     */
    static final int START_DISTANCE = 290;
    /** The view follows the ball up once it would be drawn above this line. */
    static final int VIEW_TOP = 40;

    PlayerBall ball;
    // frames since the fail began; the first one flashes
    int failFrames;

    ModeScreen6(boolean interactive) {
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
            // The distance is kept in thousandths, so 290 px is 290000.
            distance = START_DISTANCE * 1000;
            ball.resetState();
            scene.resetScene();
            failFrames = 0;
            break;
        case 1001:
            GameUtil.playMusic(SaveData.character);
            break;
        case 1008:
            GameUtil.playSound(695, false);
            break;
        case 1002:
            showResults(ball.sprite, points, score);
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

    /** Whether the ball touches the actor (a coin or a tree of the scene, in thousandths). */
    private boolean touches(Actor actor) {
        // Both sides are in pixels. An actor at worldX 400000 with distance 296000 is 104 px from
        // the screen's left. The ball's y moves down by GROUND_SHIFT into the scene's rows.
        return GameUtil.overlaps(ball.screenX, ball.screenY + GROUND_SHIFT,
                (actor.worldX - distance) / 1000, actor.worldY / 1000, TOUCH);
    }

    /** Each coin the ball touches scores, cheers the ball and leaves the scene's list. */
    private void takeCoins() {
        NodeList coins = scene.coinList;
        coins.rewindToStart();
        while (null != coins.cursor) {
            // This is taken before the touch test. The loop stops at the tail itself rather than
            // stepping past it with moveNext.
            boolean last = coins.cursor == coins.tail;
            if (touches(coins.cursor)) {
                int bonus = MinigameScreen.getHitBonus();
                score += bonus;
                // spawn takes bonus - 2, so it runs only for bonuses above 1.
                if (bonus > 1)
                    objects.handlePointer(bonus - 2, ball.screenX, ball.screenY);
                ball.startCelebration();
                GameUtil.playSound(697, false);
                // removing moves the cursor on (null after the tail)
                coins.remove();
                continue;
            }
            if (last)
                break;
            coins.moveNext();
        }
    }

    /** A tree the ball touches ends the run: the warning, then the ball's fail animation. */
    private void checkTrees() {
        NodeList trees = scene.treeList;
        for (trees.rewindToStart(); null != trees.cursor; trees.moveNext()) {
            if (touches(trees.cursor)) {
                ball.startWarning();
                ball.startHighlight();
                setState(1008);
                return;
            }
            // The walk ends at the tail rather than relying on moveNext to run out.
            if (trees.cursor == trees.tail)
                break;
        }
    }

    final void handleKey() {
        switch (state) {
        case 1007:
            checkConfirm(loadStep, 4);
            break;
        case 1001:
            switch (GameUtil.keyCode) {
            case -5:
            case 53:
                ball.launch(JUMP_POWER);
                break;
            }
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001:
            // The distance and the points grow together, only in play. START_DISTANCE and the
            // intro never count toward the points.
            distance += SPEED * 1000;
            points += SPEED;
            ball.update();
            scene.updateScene();
            // Coins are taken before trees are checked, so a coin touched on the update of a crash
            // still scores.
            takeCoins();
            checkTrees();
            break;
        case 1008:
            // the ball stays where it hit the tree until its animation is done
            if (ball.isAnimationDone())
                setState(1002);
            break;
        case 1007:
            switch (loadStep) {
            case 0:
                // the ball's sprite is the hero, new Projectile(g, SaveData.stage)
                ball = new PlayerBall(GameUtil.graphics);
                break;
            case 1:
                createObjects();
                break;
            case 2:
                scene = new GameScene(GameUtil.graphics, 6);
                break;
            case 3:
                GameUtil.loadResources();
                break;
            case 100:
                startGame();
                break;
            }
            // The cap keeps steps 0 to 3 from running twice. Step 100 never comes from this
            // increment.
            if (loadStep < 4)
                loadStep++;
            break;
        }
    }

    final void paintGame() {
        if (state == 1007) {
            paintLoading(loadStep, 4, SaveData.screenId);
            return;
        }
        // the view's top, in pixels: 0, or above it while the ball is high
        int viewY = Math.min(0, ball.screenY - VIEW_TOP);
        // The scene takes the distance and view in thousandths; the ball and popups take pixels.
        scene.renderScene(GameUtil.graphics, distance, viewY * 1000);
        ball.paint(GameUtil.graphics, 0, viewY);
        if (state == 1008) {
            // The frames are counted in paint, so the flash falls on the first painted frame of
            // the fail.
            failFrames++;
            if (failFrames == 1)
                GameUtil.flash(GameUtil.graphics);
        }
        drawHud(levelNumber, points);
        objects.paint(GameUtil.graphics, 0, viewY);
    }
}
