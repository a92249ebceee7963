/**
 * The tutorial shown instead of a minigame while its tutorial is not marked seen: the
 * character's instructions, then fire marks them seen and starts the minigame.
 */
final class ModeScreen15 extends GameScreen4 {
    ModeScreen15(boolean flag) {
        interactive = flag;
        GameUtil.loadResources();
        GameUtil.setSoftKeys(2, 4);
    }

    void handleInput() {
        if (GameUtil.keyCode == -5 || GameUtil.keyCode == 53 || GameUtil.getKeyState() == 2) {
            SaveData.setOption(SaveData.coins, true);
            SaveData.save(false);
            GameCanvas.setScreen(SaveData.coins, false);
        }
    }

    void render() {
        GameUtil.drawBackground(0, 0, GameUtil.screenWidth, GameUtil.screenHeight, false, true);
        GameUtil.drawPanel(0, 20, 240, 275, 0);
        GameUtil.textRenderer.setAlign(0);
        GameUtil.textRenderer.drawText(GameUtil.graphics, TextRenderer.getString(92 + SaveData.coins),
                GameUtil.centerX, 111, GameUtil.screenWidth - 40, 163, GameCanvas.frameCount * 2, 17, true);
        GameUtil.drawHint(GameUtil.centerX, GameUtil.screenHeight * 90 / 100 - 3);
        GameUtil.flushScreen();
    }
}
