/**
 * Shows a minigame's results once its stage ends: the constructor opens the panel tweens, reads
 * the finished stage, records the score and coins, and builds the summary lines. Input and drawing
 * then follow the phase: 0 is the summary menu, 1 confirms leaving for the menu and 2 confirms
 * restarting. retryCount, baseScore, bonusCount, subSelection and the mascot are static, so they
 * outlive each instance.
 */
final class ResultScreen extends BaseScreen {
    int selectedItem;

    static int subSelection;

    MinigameScreen world;
    static Projectile mascot;
    String[] summaryLines;
    int stageId;


    /**
     * computeResults reads these static totals, so they must already hold the finished stage's
     * figures when the screen is constructed.
     */
    static int baseScore;
    static int bonusCount;
    int totalScore;
    int coinCount;
    boolean qualifies;
    int rank;


    /**
     * Counts the continues taken through startStage; the continue option is offered only while
     * this is below 3.
     */
    static int retryCount;
    /**
     * When true, the summary offers a continue option, which adds a third menu item.
     */
    boolean bonusAvailable;
    int phase;
    /**
     * Six tween channels. Channels 0 to 3 give the panel's left, right, top and bottom edges as
     * render reads them, channel 4 offsets the selected summary label, and channel 5 is restarted
     * when the dialog choice moves.
     */
    Tweener buttons;

    /**
     * Casts the current screen to MinigameScreen, so this must run while the stage screen is still
     * current.
     */
    private void computeResults() {
        world = (MinigameScreen) GameCanvas.currentScreen;
        stageId = SaveData.screenId;
        bonusAvailable = false;
        // On level 2 after two continues, one more continue is offered; taking it raises
        // retryCount to 3 and removes the option.
        if (retryCount < 3 && world.levelNumber > 1) {
            bonusAvailable = true;
        }
        // Read before applyResults adds the bonus coins, so it holds the earlier total.
        coinCount = SaveData.getCoins();
        // Each bonus counts double: a base of 500 with 12 bonuses scores 524.
        totalScore = baseScore + bonusCount * 2;
        rank = SaveData.findRank(stageId, totalScore);
        // findRank gives a negative rank when the score places nowhere in the table.
        qualifies = rank >= 0;
        GameEngine.resetInput();
        if (qualifies) {
            GameEngine.playSound(706, false);
        } else {
            GameEngine.playSound(704, false);
        }
        // The new entry and bonus coins are stored before the summary lines are built and the
        // stage's entries are loaded.
        applyResults();
        buildSummaryLines();
        SaveData.loadEntries(stageId);
    }

    private void applyResults() {
        if (qualifies) {
            SaveData.insertEntry(stageId, totalScore, SaveData.savedName);
        }
        SaveData.addCoins(bonusCount);
    }

    private void buildSummaryLines() {
        // Three label/value pairs. render draws even indices left-aligned at x 25 and odd ones
        // right-aligned at x 215, one row per pair.
        summaryLines = new String[6];
        summaryLines[0] = GameEngine.localize(167);
        summaryLines[1] = "^2" + GameEngine.localize(baseScore + "") + GameEngine.localize(169);
        // The bonus line ends with the multiplier 2 that computeResults applies.
        summaryLines[2] = TextRenderer.format(GameEngine.localize(170), bonusCount) + " " + 2;
        summaryLines[3] = "^2" + GameEngine.localize((bonusCount * 2) + "") + GameEngine.localize(169);
        summaryLines[4] = GameEngine.localize(168);
        summaryLines[5] = "^2" + GameEngine.localize(totalScore + "") + GameEngine.localize(169);
    }

    public ResultScreen(boolean restart) {
        super.interactive = restart;
        selectedItem = 0;
        prepareAssets();
        buttons = new Tweener(6);
        buttons.start(0, GameEngine.centerX - 30, 13, 80, 90, 40);
        buttons.start(1, GameEngine.centerX + 30, 227, 80, 90, 40);
        buttons.start(2, GameEngine.centerY - 40, 38, 80, 90, 40);
        buttons.start(3, GameEngine.centerY + 40, 298, 80, 90, 40);
        GameEngine.setSoftKeys(4, 3);
        // setPhase(0) sets the summary soft keys and puts subSelection back to 1 before the
        // results are computed.
        setPhase(0);
        computeResults();
        // The static mascot can be left over from an earlier result screen, so it is hidden and
        // reset here rather than rebuilt.
        if (mascot != null) {
            mascot.setVisible(false);
            mascot.setParticlesVisible(false);
            mascot.reset();
            mascot.setLevel(16);
            mascot.setMode(8);
        }
        // Zeroing animTick starts the 10-tick input wait in handleInput and the blink cycles in
        // render.
        animTick = 0;
    }

    private static void prepareAssets() {
        GameEngine.loadResources();
    }

    @Override
    final void onSelect(int item) {
        // Any item other than -1 drops the Projectile caches and the mascot.
        if (item != -1) {
            Projectile.clearCaches();
            releaseMascot();
        }
    }

    static void releaseMascot() {
        if (mascot != null) {
            mascot.release();
            mascot = null;
        }
    }

    @Override
    final void setFrame(int frame) {
        this.frame = frame;
    }

    @Override
    final void handleInput() {
        // Key states 2 and 1 are turned into codes -5 and 126, so the phase handlers only have to
        // check one set of codes.
        if (GameEngine.getKeyState() == 2) {
            GameEngine.keyCode = -5;
        } else if (GameEngine.getKeyState() == 1) {
            GameEngine.keyCode = 126;
        }
        // Input waits until update has raised animTick to 10.
        if (animTick < 10) {
            return;
        }
        switch (phase) {
            case 0:
                updateSummaryInput();
                return;
            case 1:
                updateDetailInput();
                return;
            case 2:
                updateRankInput();
                break;
        }
    }

    private void updateSummaryInput() {
        switch (GameEngine.keyCode) {
            case -5:
            case 53:
                // With the continue option, item 0 continues, item 1 opens the restart
                // confirmation and item 2 opens the exit confirmation. Without it, item 0 restarts
                // and item 1 leaves at once.
                if (bonusAvailable) {
                    switch (selectedItem) {
                        case 0:
                            screenType = 2;
                            startStage();
                            return;
                        case 1:
                            setPhase(2);
                            return;
                        case 2:
                            setPhase(1);
                            return;
                        default:
                            return;
                    }
                }
                switch (selectedItem) {
                    case 0:
                        restartStage();
                        return;
                    case 1:
                        exitToMenu();
                        return;
                    default:
                        return;
                }
            case -2:
            case 56:
                GameEngine.playSound(692, false);
                if (bonusAvailable) {
                    // The item count, 3 or 2, matches the labels that render draws.
                    selectedItem = GameEngine.nextIndex(selectedItem, 3);
                } else {
                    selectedItem = GameEngine.nextIndex(selectedItem, 2);
                }
                // Restarting channel 4 replays the offset that render adds to the selected label's
                // x.
                buttons.start(4, -8, 0, 60, 60, 80);
                return;
            case -1:
            case 50:
                GameEngine.playSound(692, false);
                if (bonusAvailable) {
                    selectedItem = GameEngine.prevIndex(selectedItem, 3);
                } else {
                    selectedItem = GameEngine.prevIndex(selectedItem, 2);
                }
                buttons.start(4, -8, 0, 60, 60, 80);
                return;
            default:
                return;
        }
    }

    private void updateDetailInput() {
        switch (GameEngine.keyCode) {
            case -5:
            case 53:
                // subSelection 0 confirms. setPhase sets it to 1, so the dialog opens on the other
                // choice, and any other value returns to the summary.
                if (subSelection == 0) {
                    exitToMenu();
                    return;
                }
                setPhase(0);
                break;
            case -4:
            case 54:
                GameEngine.playSound(692, false);
                subSelection = GameEngine.nextIndex(subSelection, 2);
                buttons.start(5, -8, 0, 60, 60, 80);
                return;
            case -3:
            case 52:
                GameEngine.playSound(692, false);
                subSelection = GameEngine.prevIndex(subSelection, 2);
                buttons.start(5, -8, 0, 60, 60, 80);
                return;
            // Code 126, which handleInput gives for key state 1, closes the dialog.
            case 126:
                setPhase(0);
                return;
            default:
                return;
        }
    }

    /**
     * Same keys as updateDetailInput, but confirming restarts the stage instead of leaving.
     */
    private void updateRankInput() {
        switch (GameEngine.keyCode) {
            case -5:
            case 53:
                if (subSelection == 0) {
                    restartStage();
                    return;
                }
                setPhase(0);
                break;
            case -4:
            case 54:
                GameEngine.playSound(692, false);
                subSelection = GameEngine.nextIndex(subSelection, 2);
                buttons.start(5, -8, 0, 60, 60, 80);
                return;
            case -3:
            case 52:
                GameEngine.playSound(692, false);
                subSelection = GameEngine.prevIndex(subSelection, 2);
                buttons.start(5, -8, 0, 60, 60, 80);
                return;
            case 126:
                setPhase(0);
                return;
            default:
                return;
        }
    }

    private void startStage() {
        GameEngine.setSoftKeys(1, 4);
        // Counting each continue here is what caps the continue option at three in a row, because
        // restart and exit set retryCount back to 0.
        retryCount++;
        world.focusIndex = 0;
        world.startLevel();
        world.resetStage();
    }

    private void restartStage() {
        // Restart and exit clear the retry count; continuing through startStage counts one retry.
        retryCount = 0;
        screenType = 2;
        world.restartGame();
        world.resetStage();
    }

    private void exitToMenu() {
        retryCount = 0;
        // The stage's map data is dropped, then onSelect(0) frees the caches and the mascot before
        // screen 14 is set.
        world.mapSprites = null;
        world.mapData = null;
        onSelect(0);
        GameCanvas.setScreen(14, true);
    }

    private void setPhase(int phase) {
        this.phase = phase;
        // Each phase change puts the dialog choice back on 1, the choice that does not confirm.
        subSelection = 1;
        switch (phase) {
            case 0:
                GameEngine.setSoftKeys(4, 3);

                return;
            case 1:
            case 2:
                GameEngine.setSoftKeys(2, 3);
                return;
            default:
                return;
        }
    }

    @Override
    final void update() {
        buttons.step();
        // animTick drives the input wait and the 8-tick blinks in render.
        animTick++;
    }

    @Override
    final void render() {
        drawBackground(0, 0, GameEngine.screenWidth, GameEngine.screenHeight, false, true);
        GameEngine.primaryFont.drawText(GameEngine.graphics, 176, GameEngine.centerX, 10, 17);
        GameEngine.drawPanel(buttons.valueAt(0), buttons.valueAt(2), buttons.valueAt(1) - buttons.valueAt(0), buttons.valueAt(3) - buttons.valueAt(2), 2);
        // The clip stays on the panel bounds for the rest of render, so the mascot and text are
        // cut off at the panel edges.
        GameEngine.graphics.setClip(buttons.valueAt(0), buttons.valueAt(2), buttons.valueAt(1) - buttons.valueAt(0), buttons.valueAt(3) - buttons.valueAt(2));
        if (mascot != null) {
            mascot.updatePosition(187, 265);
            mascot.paint(GameEngine.graphics, 0, 0);
        }
        GameEngine.textRenderer.setColor(0);
        // Each pair of summary lines shares a row, starting at y 47 with 19 pixels between rows.
        for (int idx = 0; idx < summaryLines.length; idx += 2) {
            GameEngine.textRenderer.drawText(GameEngine.graphics, summaryLines[idx], 25, 47 + (idx / 2 * 19), 20);
            GameEngine.textRenderer.drawText(GameEngine.graphics, summaryLines[idx + 1], 215, 47 + (idx / 2 * 19), 24);
        }
        GameEngine.graphics.setColor(16777215);
        GameEngine.graphics.drawLine(25, 79, 215, 79);
        GameEngine.graphics.setColor(16483840);
        GameEngine.graphics.drawLine(25, 80, 215, 80);
        int[] thresholds = SaveData.thresholds;
        String[] names = SaveData.entryNames;
        GameEngine.textRenderer.drawText(GameEngine.graphics, GameEngine.localize(166), GameEngine.centerX, 124, 17, 2);

        int min;
        // Shows three table rows around the rank, because min is rank-1 clamped to 0..7. Rank 0
        // shows rows 0-2, rank 5 shows rows 4-6 and rank 9 shows rows 7-9. A negative rank shows
        // rows 0-2 with none highlighted.
        for (int idx = min = Math.min(Math.max(0, rank - 1), 7); idx < min + 3; idx++) {
            // The player's row flashes and is highlighted on 5 of every 8 ticks.
            if (idx == rank && animTick % 8 >= 3) {
                GameEngine.textRenderer.setColor(2);
            } else {
                GameEngine.textRenderer.setColor(1);
            }
            GameEngine.textRenderer.drawText(GameEngine.graphics, (idx + 1) + ". " + names[idx], 25, 145 + ((idx - min) * 16), 20);
            GameEngine.textRenderer.drawText(GameEngine.graphics, GameEngine.localize(thresholds[idx] + ""), 215, 145 + ((idx - min) * 16), 24);
        }
        GameEngine.graphics.setColor(16777215);
        GameEngine.graphics.drawLine(25, 139, 215, 139);
        GameEngine.graphics.drawLine(25, 193, 215, 193);
        GameEngine.graphics.setColor(16483840);
        GameEngine.graphics.drawLine(25, 140, 215, 140);
        GameEngine.graphics.drawLine(25, 194, 215, 194);
        String scoreText = "  " + SaveData.getCoins();
        GameEngine.textRenderer.drawText(GameEngine.graphics, GameEngine.localize(171), 25, 208, 20, 2);
        GameEngine.textRenderer.drawText(GameEngine.graphics, "  " + GameEngine.localize(scoreText + ""), 215, 208, 24, 2);
        // The coin icon sits left of the right-aligned coin text, at 215 minus that text's width.
        GameEngine.iconFont.drawFrame(GameEngine.graphics, 33, 215 - GameEngine.textRenderer.stringWidth(scoreText), 205, 24);
        if (qualifies && animTick % 8 >= 3) {
            GameEngine.primaryFont.drawText(GameEngine.graphics, GameEngine.localize(165), 120, 100, 17, 4);
        }
        int[] labelIds;
        // The label list matches the menu size used in updateSummaryInput.
        if (bonusAvailable) {
            labelIds = new int[]{172, 173, 174};
        } else {
            labelIds = new int[]{173, 174};
        }
        for (int idx = 0; idx < labelIds.length; idx++) {
            // The selected label is shifted by tween channel 4 and drawn over a label background;
            // the others stay at x 35.
            if (selectedItem == idx) {
                int buttonX = buttons.valueAt(4);
                GameEngine.drawLabel(35 + buttonX, (238 + (18 * idx)), GameEngine.localize(labelIds[idx]), GameEngine.textRenderer, false);
                GameEngine.textRenderer.drawText(GameEngine.graphics, GameEngine.localize(labelIds[idx]), 35 + buttonX, (238 + (18 * idx)), 20, 2);
            } else {
                GameEngine.textRenderer.drawText(GameEngine.graphics, GameEngine.localize(labelIds[idx]), 35, (238 + (18 * idx)), 20, 1);
            }
        }
        // The dialog box is inset 20 pixels from the panel on each side and 40 pixels at the top
        // and bottom.
        int areaX = buttons.valueAt(0) + 20;
        int areaY = (buttons.valueAt(2) + 40);
        int areaW = buttons.valueAt(1) - buttons.valueAt(0) - 40;
        int areaH = buttons.valueAt(3) - buttons.valueAt(2) - 80;
        if (phase != 0) {
            GameEngine.drawPanel(areaX, areaY, areaW, areaH, 2);
            GameEngine.textRenderer.setColor(0);
        }
        if (phase == 1) {
            GameEngine.textRenderer.resetColor();
            GameEngine.textRenderer.drawText(GameEngine.graphics, GameEngine.localize(181), GameEngine.centerX, 110, 150, 100, 17, false);
            GameEngine.drawYesNo(GameEngine.centerX - 30, 200, 60, subSelection);
            // Phase 1 returns here, so only one dialog text is ever drawn.
            return;
        }
        if (phase == 2) {
            GameEngine.textRenderer.resetColor();
            GameEngine.textRenderer.drawText(GameEngine.graphics, GameEngine.localize(180), GameEngine.centerX, 110, 150, 100, 17, false);
            GameEngine.drawYesNo(GameEngine.centerX - 30, 200, 60, subSelection);
        }
    }

}
