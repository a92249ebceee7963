/*
 * Runs the pause menu over a MinigameScreen: a tweened panel of six entries, moved with up and
 * down and chosen with fire. Each entry resumes the game, opens an OptionsMenu in one of two
 * states, or raises a yes/no popup. The state number drives handleKey, updateGame and paintGame: 0
 * is the menu, 1 and 2 the sub menus, 3 to 5 the popups, and 6 and 7 screens drawn through
 * TitleScreen. Soft keys are folded into key codes, -5 for fire and 126 for back.
 */
import javax.microedition.midlet.MIDlet;

final class PauseMenu extends BaseScreen
{

    /**
     * The current screen must be a MinigameScreen for the owner cast; sound is unmuted and music
     * enabled each time the menu opens.
     */
    public PauseMenu(boolean is_subscreen)
    {
        interactive = is_subscreen;
        resetState();
        cursor = 0;
        GameUtil.soundMuted = false;
        GameUtil.musicEnabled = true;
        // Per drawButtons, channels 0 and 1 are the panel's left and right x, and 2 and 3 its top
        // and bottom y; channels 4 and 5 offset the highlighted label and the cursor.
        buttons = new Tweener(6);
        buttons.start(0, GameUtil.centerX, 50, 80, 90, 30);
        buttons.start(1, GameUtil.centerX, 190, 80, 90, 30);
        buttons.start(2, GameUtil.centerY, 71, 80, 90, 30);
        buttons.start(3, GameUtil.centerY, 230, 80, 90, 30);
        owner = (MinigameScreen)GameCanvas.currentScreen;
        GameUtil.setSoftKeys(2, 3);
        changeState(0);
    }

    private static void resetState()
    {
        GameUtil.resetInput();
    }

    final void onIdle(int pos)
    {
    }

    final void setState(int state)
    {
        this.state = state;
        // Every state change resets the yes/no choice to 1; only 0 confirms, so popups open on the
        // other choice.
        subIndex = 1;
        switch(state)
        {
        case 0: // '\0'
            break;

        case 1: // '\001'
            openLevels();
            break;

        case 6: // '\006'
            GameUtil.setSoftKeys(8, 3);
            break;

        case 2: // '\002'
            openOptions();
            break;

        case 3: // '\003'
            break;

        case 4: // '\004'
            break;
        }
    }

    private void startGame()
    {
        screenType = 2;
        GameUtil.setSoftKeys(1, 4);
        // The stage banner is skipped while the current screen is in state 1000.
        if(GameCanvas.currentScreen.state != 1000)
            GameUtil.playMusic(SaveData.character);
    }

    private void openOptions()
    {
        screenType = 1;
        subScreen = new OptionsMenu(false, 1, this);
        subScreen.changeState(16);
    }

    private void openLevels()
    {
        screenType = 1;
        subScreen = new OptionsMenu(false, 1, this);
        // Both sub menus are the same OptionsMenu class, told apart by state 16 for options and 8
        // for levels.
        subScreen.changeState(8);
    }

    final void handleKey()
    {
        switch(state)
        {
        case 0: // '\0'
            handleSoftKeys();
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            handleSoftKeysInGame();
            break;

        default:
            break;
        }
    }

    private void handleSoftKeys()
    {
        // Soft key state 2 becomes fire (-5) and 1 becomes back (126), so the switch treats soft
        // keys and keypad alike.
        if(GameUtil.getKeyState() == 2)
            GameUtil.keyCode = -5;
        else
        if(GameUtil.getKeyState() == 1)
            GameUtil.keyCode = 126;
        switch(GameUtil.keyCode)
        {
        case 56: // '8'
        case -2:
            // The cursor wraps over six entries; both highlight offsets restart at -10 on down and
            // 10 on up.
            cursor = GameUtil.nextIndex(cursor, 6);
            buttons.start(4, -10, 0, 60, 60, 70);
            buttons.start(5, -10, 0, 60, 60, 70);
            GameUtil.playSound(692, false);
            break;

        case 50: // '2'
        case -1:
            cursor = GameUtil.prevIndex(cursor, 6);
            buttons.start(4, 10, 0, 60, 60, 70);
            buttons.start(5, 10, 0, 60, 60, 70);
            GameUtil.playSound(692, false);
            break;

        case 53: // '5'
        case -5:
            GameUtil.playSound(691, false);
            // Entry 0 resumes. Entries 1, 2 and 5 open the state of the same number, entry 3 opens
            // state 4, and entry 4 opens state 3.
            switch(cursor)
            {
            case 0: // '\0'
                startGame();
                break;

            case 1: // '\001'
                changeState(1);
                break;

            case 2: // '\002'
                changeState(2);
                break;

            case 3: // '\003'
                changeState(4);
                break;

            case 4: // '\004'
                changeState(3);
                break;

            case 5: // '\005'
                changeState(5);
                break;
	    }
            break;

        // Back resumes the game just as entry 0 does.
        case 126: 
            GameUtil.playSound(690, false);
            startGame();
            break;
        }
    }

    final void updateGame()
    {
        switch(state)
        {
        case 0: // '\0'
            // Only the menu state steps the tweens, so the panel holds still under popups.
            buttons.step();
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        default:
            break;
        }
    }

    private void handleSoftKeysInGame()
    {
        if(GameUtil.getKeyState() == 2)
            GameUtil.keyCode = -5;
        else
        if(GameUtil.getKeyState() == 1)
            GameUtil.keyCode = 126;
        switch(GameUtil.keyCode)
        {
        case 54: // '6'
        case -4:
            GameUtil.playSound(692, false);
            subIndex = GameUtil.nextIndex(subIndex, 2);
            break;

        case 52: // '4'
        case -3:
            GameUtil.playSound(692, false);
            subIndex = GameUtil.prevIndex(subIndex, 2);
            break;

        case 53: // '5'
        case -5:
            // With subIndex 0, state 3 sets TitleScreen.mode 1 and goes to screen 12, and state 4
            // goes to screen 14, both after reloading projectile resources and releasing the
            // mascot. State 5 moves to 6, and 6 moves to 7; any other choice returns to the menu.
            switch(state)
            {
            case 3: // '\003'
                if(subIndex == 0)
                {
                    TitleScreen.mode = 1;
                    Projectile.loadResources();
                    ResultScreen.releaseMascot();
                    GameCanvas.setScreen(12, true);
                } else
                {
                    changeState(0);
                }
                break;

            case 4: // '\004'
                if(subIndex == 0)
                {
                    Projectile.loadResources();
                    ResultScreen.releaseMascot();
                    GameCanvas.setScreen(14, true);
                } else
                {
                    changeState(0);
                }
                break;

            case 5: // '\005'
                if(subIndex == 0)
                    changeState(6);
                else
                    changeState(0);
                break;

            case 6: // '\006'
                changeState(7);
                break;
            }
            break;

        case 126: 
            // In state 6, back ends the MIDlet; elsewhere it returns to the menu with a sound.
            TitleScreen.lastImage = null;
            if(state == 6)
            {
                ((MIDlet)GameCanvas.midlet).notifyDestroyed();
                break;
            } else
            {
                GameUtil.playSound(690, false);
                changeState(0);
            }
            break;
        }
    }

    final void paintGame()
    {
        // Popups draw over the menu, while states 6 and 7 leave the whole screen to TitleScreen.
        switch(state)
        {
        case 0: // '\0'
            drawButtons();
            break;

        case 3: // '\003'
            drawButtons();
            drawPopup(3);
            break;

        case 4: // '\004'
            drawButtons();
            drawPopup(4);
            break;

        case 5: // '\005'
            drawButtons();
            drawPopup(5);
            break;

        case 6: // '\006'
            TitleScreen.drawLastScreen(GameUtil.graphics);
            break;

        case 7: // '\007'
            TitleScreen.openUrl();
            break;

        case 1: // '\001'
            GameUtil.drawPanel(20, 85, 200, 125, 2);
            GameUtil.primaryFont.drawText(GameUtil.graphics, 184, GameUtil.centerX, 68, 17);
            break;

        default:
            break;

        case 2: // '\002'
            GameUtil.drawPanel(0, 20, 240, 275, 0);
            GameUtil.primaryFont.drawText(GameUtil.graphics, 185, GameUtil.centerX, 2, 17);
            break;
        }
    }

    private void drawButtons()
    {
        GameUtil.drawPanel(buttons.valueAt(0), buttons.valueAt(2), buttons.valueAt(1) - buttons.valueAt(0), buttons.valueAt(3) - buttons.valueAt(2), 2);
        GameUtil.primaryFont.drawText(GameUtil.graphics, 20, GameUtil.centerX, buttons.valueAt(2) - 20, 17);
        // Rows sit 21 pixels apart from y 97 with text ids 14 to 19; the chosen row is offset by
        // channel 4 and drawn in style 2.
        for(int i = 0; i < 6; i++)
        {
            if(i == cursor)
                GameUtil.textRenderer.drawText(GameUtil.graphics, 14 + i, GameUtil.centerX + buttons.valueAt(4), 97 + i * 21, 17, 2);
            else
                GameUtil.textRenderer.drawText(GameUtil.graphics, 14 + i, GameUtil.centerX, 97 + i * 21, 17, 1);
        }

        // The cursor is hidden while a popup is up.
        if(state == 0)
            GameUtil.drawCursor(GameUtil.centerX, 97 + cursor * 21 + buttons.valueAt(5), GameUtil.getTextId(14 + cursor), GameUtil.textRenderer, true);
    }

    private void drawPopup(int state)
    {
        String badge = null;
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        if(state == 3)
            badge = TextRenderer.getText(182);
        else
        if(state == 4)
            badge = TextRenderer.getText(181);
        else
            badge = TextRenderer.getText(183);
        // On a 240 x 320 screen the panel is 180 x 160 at (30, 80), and the yes/no pair sits at y
        // 80 + 160 - 40 + 5 = 205.
        i = GameUtil.screenWidth - 60;
        j = GameUtil.screenHeight - 160;
        k = GameUtil.centerX - 25;
        l = 80 + j - j / 4 + 5;
        GameUtil.drawPanel(30, 80, i, j, 2);
        GameUtil.textRenderer.setAlign(2);
        GameUtil.textRenderer.drawText(GameUtil.graphics, badge, GameUtil.centerX, 80 + j / 4 - 10, i - 5, j - 10, 17, false);
        GameUtil.drawYesNo(k, l, 50, subIndex);
    }
    
    
    /**
     * Static, so the yes/no choice is shared by every PauseMenu until setState resets it.
     */
    static int subIndex;
    int cursor;
    Tweener buttons;
    MinigameScreen owner;
}
