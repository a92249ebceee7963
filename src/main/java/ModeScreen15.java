/**
 * The tutorial (screen 15) shown instead of a minigame while its tutorial is not marked seen: the
 * chosen character's help page (title 78 + k, text 92 + k); fire marks it seen (save slot 18 + k)
 * and starts the minigame, back returns to the board.
 */
final class ModeScreen15 extends BaseScreen {
    ModeScreen15(boolean interactive) {
        this.interactive = interactive;
        GameUtil.loadResources();
        GameUtil.setSoftKeys(2, 3);
    }

    void handleInput() {
        // Fire, the 5 key or the soft key reported as 2 accepts the tutorial. Back is the '~' key
        // or soft key 1.
        if (GameUtil.keyCode == -5 || GameUtil.keyCode == 53 || GameUtil.getKeyState() == 2) {
            GameUtil.playSound(691, false);
            // The tutorial is marked seen and saved at once, before the screen changes. This way
            // the choice survives even if the game is left inside the minigame.
            SaveData.setOption(SaveData.character, true);
            SaveData.save(false);
            // The character index is used as the screen number, so its own minigame opens next.
            GameCanvas.setScreen(SaveData.character, false);
        } else if (GameUtil.keyCode == '~' || GameUtil.getKeyState() == 1) {
            GameUtil.playSound(690, false);
            GameCanvas.setScreen(14, true);
        }
    }

    void render() {
        GameUtil.drawBackground(0, 0, GameUtil.screenWidth, GameUtil.screenHeight, false, true);
        GameUtil.drawPanel(0, 20, 240, 275, 0);
        GameUtil.primaryFont.drawText(GameUtil.graphics, 78 + SaveData.character, GameUtil.centerX, 30, 17);
        GameUtil.textRenderer.setAlign(0);
        GameUtil.textRenderer.drawText(GameUtil.graphics, TextRenderer.getText(92 + SaveData.character),
                GameUtil.centerX, 111, GameUtil.screenWidth - 40, 163, GameCanvas.frameCount * 2, 17, true);
        GameUtil.drawHint(GameUtil.centerX, GameUtil.screenHeight * 90 / 100 - 3);
        GameUtil.drawSoftKeys();
    }
}
