/**
 * Minigame 2: the runner (ChargeBar) runs right by itself through GameScene variant 2, whose
 * clouds, bushes, coins and trees move left by themselves. Fire jumps, and a second press in the
 * air jumps again; a coin the runner touches scores, a tree it touches ends the run. One round:
 * the points are the distance run, the score the coins taken.
 */
final class ModeScreen2 extends MinigameScreen {
    /** The ground line the runner lands on, in the scene's coordinates (its trees stand 290..339). */
    static final int GROUND_Y = 310;
    /** The scene and the runner are drawn this far up, so that the ground row shows whole. */
    static final int VIEW_Y = 40;
    /** The upward speed of a jump (the runner's fall adds 4 an update). */
    static final int JUMP_SPEED = -28;
    /** The runner touches a coin or a tree whose position is closer than this. */
    static final int TOUCH = 20;

    ChargeBar runner;
    /** The runner's x in the scene and on the screen: where it starts, its baseX after reset. */
    int runnerX;
    // frames since the fail began; the first one flashes
    int failFrames;

    ModeScreen2(boolean interactive) {
        this.interactive = interactive;
        // Play starts in the loading state 1007, which runs one load step per update before the
        // first round.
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
            runner.reset();
            // The start x is taken from baseX after reset and before the round moves, so points
            // count from zero.
            runnerX = runner.baseX;
            // the round starts with the runner on the ground
            runner.setBase(GROUND_Y);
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
            showResults(runner.view, points, score);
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

    /** Whether the runner touches the actor (a coin or a tree of the scene). */
    private boolean touches(Actor actor) {
        // There is no scroll offset here: the scene's actors move left by themselves, so their
        // worldX is compared with runnerX directly.
        return GameUtil.overlaps(runnerX, runner.worldY, actor.worldX, actor.worldY, TOUCH);
    }

    /** Each coin the runner touches scores, shows the check and leaves the scene's list. */
    private void takeCoins() {
        NodeList coins = scene.coinList;
        coins.rewindToStart();
        while (null != coins.cursor) {
            Actor coin = coins.cursor;
            // This is taken before the touch test. The loop stops at the tail itself rather than
            // stepping past it with moveNext.
            boolean last = coin == coins.tail;
            if (touches(coin)) {
                int bonus = MinigameScreen.getHitBonus();
                score += bonus;
                // spawn takes bonus - 2, so it runs only for bonuses above 1.
                if (bonus > 1)
                    objects.handlePointer(bonus - 2, coin.worldX, coin.worldY);
                runner.showCheck();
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

    /** A tree the runner touches ends the run: the alert, the runner's wait, then the results. */
    private void checkTrees() {
        NodeList trees = scene.treeList;
        for (trees.rewindToStart(); null != trees.cursor; trees.moveNext()) {
            if (touches(trees.cursor)) {
                runner.showAlert();
                runner.enterWait();
                // Returning at the first tree touched keeps the fail sound and the runner's wait
                // from starting twice on one update.
                setState(1008);
                return;
            }
            // The walk ends at the tail rather than relying on moveNext to run out.
            if (trees.cursor == trees.tail)
                break;
        }
    }

    /**
     * MinigameScreen runs the stage intro without the game's update; the scene goes on moving under
     * the countdown, so that the patterns it starts with are past the runner when the run begins.
     */
    void update() {
        // State 1000 is the stage intro. The scene moves only while no sub-screen such as pause is
        // open.
        if (state == 1000 && null == openSubScreen())
            scene.updateScene();
        super.update();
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
                runner.start(JUMP_SPEED);
                break;
            }
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001:
            runner.update();
            // A fall that reaches or passes the ground is put back on it, so the runner never
            // sinks below GROUND_Y.
            if (runner.worldY >= GROUND_Y)
                runner.setBase(GROUND_Y);
            // The distance run since the round began: for example, baseX 460 with a start of 100
            // gives 360 points.
            points = runner.baseX - runnerX;
            scene.updateScene();
            // Coins are taken before trees are checked, so a coin touched on the update of a crash
            // still scores.
            takeCoins();
            checkTrees();
            break;
        case 1008:
            scene.updateScene();
            if (runner.isDone())
                setState(1002);
            break;
        case 1007:
            switch (loadStep) {
            case 0:
                // the runner's view is the hero, new Projectile(g, SaveData.stage)
                runner = new ChargeBar(GameUtil.graphics);
                break;
            case 1:
                createObjects();
                break;
            case 2:
                scene = new GameScene(GameUtil.graphics, 2);
                break;
            case 3:
                GameUtil.loadResources();
                break;
            // Step 100 never comes from the increment below, which stops at 4.
            case 100:
                startGame();
                break;
            }
            // The cap keeps steps 0 to 3 from running again once loading is done.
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
        // the scene's distance is the runner's baseX; the runner stays at runnerX on the screen
        scene.renderScene(GameUtil.graphics, runner.baseX, VIEW_Y);
        runner.paint(GameUtil.graphics, runner.baseX - runnerX, VIEW_Y);
        if (state == 1008) {
            // The frames are counted in paint, so the flash falls on the first painted frame of
            // the fail.
            failFrames++;
            if (failFrames == 1)
                GameUtil.flash(GameUtil.graphics);
        }
        drawHud(levelNumber, points);
        // The popups are painted last, over the scene, the runner and the HUD.
        objects.paint(GameUtil.graphics, 0, VIEW_Y);
    }
}
