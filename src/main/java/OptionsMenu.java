/*
 * Runs the options and information screens that sit over a parent screen: a two-entry menu, a
 * settings list, a confirm dialog, a notice and several paged text views, each an integer state
 * set by setState. handleInput reads Engine.keyCode each frame and either switches state or edits
 * settings. setState prepares the layout fields and resets the selection indexes, update steps a
 * Tweener that slides the selected entry, and render draws whatever the current state needs.
 * Selection lives in the static SaveData.pauseRequested and SaveData.exitRequested rather than in
 * this object. Backing out sends the parent to state 0 or 5 depending on mode.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class OptionsMenu extends BaseScreen
{
    /**
     * Text ids of the settings entries. handleInput branches on these names, and paintOptions
     * tests the same values as the literals 21, 22, 24, 26 and 27.
     */
    static final int ITEM_RESUME = 21;
    static final int ITEM_CONTINUE = 22;
    static final int ITEM_LANGUAGE = 24;
    static final int ITEM_LEADERBOARD = 26;
    static final int ITEM_REVIEW = 27;
    int titleY;
    /**
     * 0 selects the five-entry settings list and 1 the two-entry one. It also picks which parent
     * state backing out sets.
     */
    int mode;
    int panelHeight;
    int centerX;
    int panelY;
    /**
     * Vertical spacing of the two entries in state 9. setState(9) raises it to 40.
     */
    int itemGap;
    /**
     * First text id of the current paged view. The page shown is labelBase plus
     * SaveData.exitRequested, except in state 17.
     */
    int labelBase;
    /**
     * Number of pages in the current paged view, used as the bound for paging.
     */
    int itemCount;
    /**
     * Total for the combined page counter of states 16 and 17.
     */
    int labelCount;
    private Tweener animator;
    BaseScreen parentScreen;
    /**
     * Loaded on the first entry to state 19 and kept for later visits.
     */
    Image gradeImage;
    /**
     * Row order here is the on-screen order and the index space of SaveData.pauseRequested. Mode 1
     * keeps only the first two entries.
     */
    static final int[] optionsA = new int[] {ITEM_RESUME, ITEM_CONTINUE, ITEM_LANGUAGE, ITEM_REVIEW, ITEM_LEADERBOARD};
    static final int[] optionsB = new int[] {ITEM_RESUME, ITEM_CONTINUE};
    /**
     * Static, so every instance shares it. Each entry is a text id that paintOptions draws as one
     * row.
     */
    static int[] currentOptions;
    int optionTotal;
    /**
     * Read by findEnabled and toVisibleIndex to skip or discount disabled pages.
     */
    public static boolean[] enabledOptions;
    /**
     * Cached MIDlet-Version property, read on the first draw of page 0 in state 18.
     */
    static String appVersion;

    public OptionsMenu(boolean modal, int mode, BaseScreen parentScreen)
    {
        this.titleY = 0;
        this.mode = 0;
        this.panelHeight = 0;
        this.centerX = Engine.centerX;
        this.panelY = 96;
        this.itemGap = 25;
        this.labelBase = 0;
        this.itemCount = 0;
        this.labelCount = 0;
        super.interactive = modal;
        // The animator must exist before setState(9), which starts slot 3 on it.
        this.createAnimator();
        this.mode = mode;
        this.setState(9);
        this.parentScreen = parentScreen;
        SaveData.pauseRequested = 0;
        SaveData.exitRequested = 0;
        // A mode other than 0 or 1 leaves the shared array as an earlier instance set it.
        if (mode == 1)
        {
            currentOptions = OptionsMenu.optionsB;
        }
        else if (mode == 0)
        {
            currentOptions = OptionsMenu.optionsA;
        }
        this.optionTotal = currentOptions.length;
    }

    static
    {
        OptionsMenu.appVersion = null;
        OptionsMenu.currentOptions = null;
        // Twelve flags, one per page of state 17, all enabled at start.
        OptionsMenu.enabledOptions = new boolean[] {true, true, true, true, true, true, true, true, true, true, true, true};
    }

    // Steps from start (down when direction is 0, up otherwise) to the next enabled entry; may return -1 or 12
    private static int findEnabled(int start, int direction)
    {
        int index = start;
        while (true) {
            // Example: starting at 4 going up with entries 4 and 5 disabled stops at 6. Callers
            // treat -1 and 12 as running off the list.
            if (OptionsMenu.enabledOptions[index]) break;
            if (direction == 0) {
                index--;
                if (index < 0) break;
            } else {
                index++;
                if (index > 11) break;
            }
        }
        return index;
    }

    // Page numbers past the first six skip disabled entries
    private static int toVisibleIndex(int page)
    {
        // Pages 1 to 6 are the six pages of state 16, which has no disabled entries.
        if (page <= 6)
        {
            return page;
        }
        int disabled = 0;
        int index = 0;
        // page - 7 equals the state 17 index, so this counts the disabled entries before the
        // current one. With page 10 and only entry 1 disabled, it returns 9.
        while (index < page - 6 - 1)
        {
            if (!OptionsMenu.enabledOptions[index])
            {
                disabled++;
            }
            index++;
        }
        return page - disabled;
    }

    final void handleInput()
    {
        // A key state of 2 acts as code 53 and a key state of 1 as code 126, so the state handlers
        // below only branch on keyCode. Key state 1 also refreshes the animator.
        if (Engine.getKeyState() == 2)
        {
            Engine.keyCode = 53;
        } else if (Engine.getKeyState() == 1) {
            Engine.keyCode = 126;
            this.releaseAnimatorIfStale(0);
        };
        switch (this.state)
        {
            case 8:
            {
                // Select on any entry other than leaderboard or review is rewritten to code -4, so
                // it toggles or cycles that setting like a side key.
                if ((OptionsMenu.currentOptions[SaveData.pauseRequested] != ITEM_LEADERBOARD) && (OptionsMenu.currentOptions[SaveData.pauseRequested] != ITEM_REVIEW) && ((Engine.keyCode == -5) || (Engine.keyCode == 53)))
                {
                    Engine.keyCode = -4;
                }
                switch (Engine.keyCode)
                {
                    case -5:
                    case 53:
                    {
                        Engine.playSound(691, false);
                        switch (OptionsMenu.currentOptions[SaveData.pauseRequested])
                        {
                            case ITEM_LEADERBOARD:
                            {
                                // Leaderboard opens the confirm dialog of state 12.
                                this.setState(12);
                                return;
                            }
                            case ITEM_REVIEW:
                            {
                                // Review sets TitleScreen's mode and hands control to parent state
                                // 20. This menu's own state is left unchanged.
                                TitleScreen.mode = 4;
                                this.parentScreen.setState(20);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                    {
                        switch (OptionsMenu.currentOptions[SaveData.pauseRequested])
                        {
                            case ITEM_RESUME:
                            {
                                // ITEM_RESUME toggles sound and ITEM_CONTINUE toggles vibration.
                                Engine.setSoundOn(!Engine.isSoundEnabled());
                                Engine.playSound(691, false);
                                break;
                            }
                            case ITEM_CONTINUE:
                            {
                                Engine.setVibrationEnabled(!Engine.isVibrationEnabled());
                                if (Engine.isSoundEnabled())
                                {
                                    Engine.playSound(691, false);
                                }
                                break;
                            }
                            case ITEM_LANGUAGE:
                            {
                                Engine.playSound(692, false);
                                // The key code is passed on to cycleOption unchanged, including
                                // the -4 produced from a rewritten select.
                                Engine.cycleOption(Engine.keyCode);
                                break;
                            }
                        }
                        // Any side key saves the settings, even on the leaderboard or review row
                        // where nothing changed.
                        SaveData.save(false);
                        break;
                    }
                    case -1:
                    case 50:
                    {
                        // Moving up restarts slot 3 thirty pixels right of the label column.
                        // Moving down starts it thirty pixels to the left.
                        this.animator.start(3, (7 * Engine.screenWidth / 100) + 30, 7 * Engine.screenWidth / 100, 80, 80, 30);
                        SaveData.pauseRequested = Engine.prevIndex(SaveData.pauseRequested, this.optionTotal);
                        Engine.playSound(692, false);
                        break;
                    }
                    case -2:
                    case 56:
                    {
                        this.animator.start(3, (7 * Engine.screenWidth / 100) - 30, 7 * Engine.screenWidth / 100, 80, 80, 30);
                        SaveData.pauseRequested = Engine.nextIndex(SaveData.pauseRequested, this.optionTotal);
                        Engine.playSound(692, false);
                        break;
                    }
                    case 126:
                    {
                        Engine.playSound(690, false);
                        // Back: mode 1 returns the parent to state 0 with soft keys restored, and
                        // mode 0 sends it to state 5. nextScene becomes 2 in both cases.
                        this.nextScene = 2;
                        if (this.mode == 1)
                        {
                            Engine.setSoftKeys(2, 3);
                            this.parentScreen.setState(0);
                        }
                        else
                        {
                            if (this.mode != 0) return;
                            this.parentScreen.setState(5);
                        }

                        break;
                    }
                    default:
                        return;
                }
                break;
            }
            case 9:
            {
                if (Engine.getKeyState() == 2) {
                    Engine.keyCode = 53;
                } else if (Engine.getKeyState() == 1) {
                    Engine.keyCode = 126;
                }
                switch (Engine.keyCode)
                {
                    case -5:
                    case 53:
                    {
                        // Only indices 0 and 1 are reachable here, because the movement keys pass
                        // 2 as the entry count. Index 0 opens page view 16 and index 1 opens page
                        // view 17.
                        switch (SaveData.pauseRequested)
                        {
                            case 0:
                            {
                                this.setState(16);
                                return;
                            }
                            case 1:
                            {
                                this.setState(17);
                                return;
                            }
                            case 2:
                            {
                                this.setState(18);
                                return;
                            }
                            case 3:
                            {
                                this.setState(19);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    case -2:
                    case 56:
                    {
                        Engine.playSound(692, false);
                        SaveData.pauseRequested = Engine.nextIndex(SaveData.pauseRequested, 2);
                        // The newly selected entry slides in from 30 pixels left of centre, or
                        // from the right when moving up.
                        this.animator.start(3, Engine.centerX - 30, Engine.centerX, 80, 80, 30);
                        break;
                    }
                    case -1:
                    case 50:
                    {
                        Engine.playSound(692, false);
                        SaveData.pauseRequested = Engine.prevIndex(SaveData.pauseRequested, 2);
                        this.animator.start(3, Engine.centerX + 30, Engine.centerX, 80, 80, 30);
                        break;
                    }
                    case 126:
                    {
                        Engine.playSound(690, false);
                        this.nextScene = 2;
                        if (this.mode == 1)
                        {
                            this.parentScreen.setState(0);
                            return;
                        }
                        if (this.mode != 0) return;
                        this.parentScreen.setState(5);

                        break;
                    }
                    default:
                        return;
                }
                break;
            }
            case 12:
            {
                switch (Engine.keyCode)
                {
                    case -5:
                    case 53:
                    {
                        Engine.playSound(691, false);
                        // Index 0 confirms into notice state 13. Index 1, the default that
                        // setState gives, falls through to the list like code 126.
                        if (SaveData.exitRequested == 0)
                        {
                            this.setState(13);
                            return;
                        }
                        break;
                    }
                    case -4:
                    case 54:
                    {
                        Engine.playSound(692, false);
                        // Side keys only flip the choice, and the dialog stays open.
                        SaveData.exitRequested = Engine.nextIndex(SaveData.exitRequested, 2);
                        return;
                    }
                    case -3:
                    case 52:
                    {
                        Engine.playSound(692, false);
                        SaveData.exitRequested = Engine.prevIndex(SaveData.exitRequested, 2);
                        return;
                    }
                    case 126:
                    {
                        Engine.playSound(690, false);
                        break;
                    }
                    default:
                        return;
                }
                this.setState(8);
                break;
            }
            case 13:
            {
                switch (Engine.keyCode)
                {
                    case -5:
                    case 53:
                    {
                        Engine.playSound(691, false);
                        // Only select leaves the notice. It sends the parent to state 5;
                        // setState(13) has already reset the save data.
                        this.nextScene = 2;
                        this.parentScreen.setState(5);
                        break;
                    }
                }
                break;
            }
            case 16:
            case 17:
            case 19:
            {
                if (Engine.getKeyState() == 1) {
                    Engine.keyCode = 126;
                };
                switch (Engine.keyCode)
                {
                    case -4:
                    case 54:
                    {
                        Engine.playSound(692, false);
                        // Restarts the scroll timer that render uses for the state 17 text offset.
                        GameCanvas.frameCount = 0;
                        SaveData.exitRequested++;
                        // In state 17, stepping right skips disabled pages. If none are left,
                        // findEnabled returns 12 and the check below wraps to state 16.
                        if ((SaveData.exitRequested < this.itemCount) && (this.state == 17))
                        {
                            SaveData.exitRequested = findEnabled(SaveData.exitRequested, 1);
                        }
                        if (SaveData.exitRequested >= this.itemCount)
                        {
                            // Running past the last page of 16 moves to 17. setState zeroes
                            // exitRequested first, so the search starts at page 0. Running past
                            // the end of 17 wraps to page 0 of 16, and state 19 returns without
                            // changing state.
                            if (this.state == 16)
                            {
                                this.setState(17);
                                SaveData.exitRequested = findEnabled(SaveData.exitRequested, 1);
                            }
                            else if (this.state == 17)
                            {
                                this.setState(16);
                                return;
                            }
                            else
                            {
                                return;
                            }
                        } else {
                            // Only a move within the same view resets scroll here, because
                            // setState does it on a change of view.
                            Engine.textRenderer.resetScroll();
                        };
                        break;
                    }
                    case -3:
                    case 52:
                    {
                        Engine.playSound(692, false);
                        GameCanvas.frameCount = 0;
                        SaveData.exitRequested--;
                        if ((SaveData.exitRequested >= 0) && (this.state == 17))
                        {
                            // Searching backwards may return -1, which the check below treats as
                            // leaving the start of 17.
                            SaveData.exitRequested = findEnabled(SaveData.exitRequested, 0);
                        }
                        if (SaveData.exitRequested < 0)
                        {
                            if (this.state == 16)
                            {
                                this.setState(17);
                                // From the first page of 16 it wraps to the last enabled page of
                                // 17, and from the first page of 17 to page 5, the last of 16.
                                SaveData.exitRequested = findEnabled(11, 0);
                            }
                            else if (this.state == 17)
                            {
                                this.setState(16);
                                SaveData.exitRequested = 5;
                            }
                            else
                            {
                                return;
                            }
                        } else
                        {
                            Engine.textRenderer.resetScroll();
                        }
                        break;
                    }
                    case 126:
                    {
                        Engine.playSound(690, false);
                        this.nextScene = 2;
                        if (this.mode == 1)
                        {
                            Engine.setSoftKeys(2, 3);
                            this.parentScreen.setState(0);
                        }
                        else
                        {
                            if (this.mode != 0) return;
                            this.parentScreen.setState(5);
                        }
                        break;
                    }
                    default:
                        return;
                }
                break;
            }
            case 18:
            {
                if (Engine.getKeyState() == 1) {
                    Engine.keyCode = 126;
                };
                switch (Engine.keyCode)
                {
                    case -4:
                    case 54:
                    {
                        Engine.playSound(692, false);
                        // The nineteen pages of state 18 are stepped by Engine's index helpers
                        // with no enabled check.
                        SaveData.exitRequested = Engine.nextIndex(SaveData.exitRequested, this.itemCount);
                        Engine.textRenderer.resetScroll();
                        break;
                    }
                    case -3:
                    case 52:
                    {
                        Engine.playSound(692, false);
                        SaveData.exitRequested = Engine.prevIndex(SaveData.exitRequested, this.itemCount);
                        Engine.textRenderer.resetScroll();
                        break;
                    }
                    case 126:
                    {
                        Engine.playSound(690, false);
                        this.nextScene = 2;
                        if (this.mode == 1)
                        {
                            this.parentScreen.setState(0);
                        }
                        else
                        {
                            if (this.mode != 0) return;
                            this.parentScreen.setState(5);
                        }
                        break;
                    }
                }
            }
            default:
                return;
        }
        return;
    }

    private void createAnimator()
    {
        this.animator = new Tweener(5);
    }

    final void releaseAnimatorIfStale(int code)
    {
        // The animator is replaced by a fresh one unless this is screen 12 with no background
        // loaded, so later calls that start or step it find one.
        if ((SaveData.screenId != 12)  || ((((TitleScreen) GameCanvas.currentScreen).backgroundSprite != null)) )
        {
            this.createAnimator();
        }
    }

    final void setState(int newState)
    {
        // The state is stored before the branch, so an unlisted value is kept and render draws
        // nothing for it.
        this.state = newState;
        switch (newState)
        {
            case 8:
            case 12:
            case 13:
            {
                // The settings list, confirm dialog and notice share one layout. pauseRequested
                // returns to the first row and exitRequested to 1, the second choice of the
                // dialog.
                this.titleY = 60;
                this.panelHeight = 200;
                SaveData.pauseRequested = 0;
                SaveData.exitRequested = 1;
                this.animator.start(3, (7 * Engine.screenWidth / 100) + 30, 7 * Engine.screenWidth / 100, 80, 80, 30);
                Engine.textRenderer.resetScroll();
                if (newState == 13)
                {
                    // The notice resets SaveData, stops play and sets its own soft keys, then
                    // returns early so the shared setSoftKeys(2, 3) below is skipped.
                    SaveData.reset();
                    Engine.setPlaying(false);
                    Engine.setSoftKeys(4, 3);
                    return;
                }
                break;
            }
            case 9:
            {
                this.centerX = Engine.centerX;
                this.itemGap = 40;
                // Centres the two entries around centerY. With centerY 160 and a gap of 40, they
                // sit at 140 and 180.
                this.panelY = Engine.centerY - (1 * this.itemGap / 2);
                this.titleY = 60;
                this.panelHeight = 200;
                // from and to are both centerX, so nothing slides on entry.
                this.animator.start(3, this.centerX, this.centerX, 80, 80, 30);
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            {
                // Every page view opens on its first page.
                SaveData.exitRequested = 0;
                this.titleY = 20;
                this.panelHeight = 265;
                this.centerX = Engine.centerX;
                // The 12 flags plus the 6 pages of state 16 give the 18 pages counted across
                // states 16 and 17.
                this.labelCount = OptionsMenu.enabledOptions.length + 6;
                if (newState == 16)
                {
                    this.labelBase = 71;
                    this.itemCount = 6;
                }
                else
                {
                    if (newState != 17)
                    {
                        if (newState == 18)
                        {
                            this.labelBase = 51;
                            this.itemCount = 19;
                        }
                        else if (newState == 19)
                        {
                            this.labelBase = 51;
                            this.itemCount = 1;
                            if (this.gradeImage == null)
                            {
                                this.gradeImage = Engine.loadImage("gamegrade.png");
                            }
                        }
                    }
                    else
                    {
                        this.labelBase = 78;
                        this.itemCount = 12;
                    }
                }
                Engine.textRenderer.resetScroll();
                Engine.setSoftKeys(2, 4);
                return;
            }
            default:
                return;
        }
        Engine.setSoftKeys(2, 3);
    }

    final void update()
    {
        // Advances every active animation slot once per frame.
        this.animator.step();
    }

    final void render()
    {
        if ((this.mode == 1) && (this.state != 9))
        {
            Engine.graphics.translate(0, 0);
        }
        switch (this.state)
        {
            case 8:
            case 12:
            case 13:
            {
                // Dialogs 12 and 13 are drawn over the settings list, which is always painted
                // first.
                this.paintOptions();
                if (this.state != 8)
                {
                    int left;
                    int top;
                    String message;
                    if (this.state == 12) {
                        left = 20;
                        top = 40;
                        message = TextRenderer.getText(34);
                    } else {
                        left = 30;
                        top = 80;
                        message = TextRenderer.getText(35);
                    }
                    // Example on a 240 by 320 screen: state 12 gives a 200 by 240 box at (20, 40).
                    // The message sits at y 88 and the choices at y 232, each a fifth of the box
                    // from its top or bottom.
                    int boxWidth = Engine.screenWidth - (2 * left);
                    int boxHeight = Engine.screenHeight - (2 * top);
                    int choiceX = Engine.centerX - 30;
                    int choiceY = top + boxHeight - (boxHeight / 5);
                    Engine.drawPanel(left, top, boxWidth, boxHeight, 2);
                    Engine.textRenderer.setColor(2);
                    Engine.textRenderer.drawText(Engine.graphics, message, Engine.centerX, top + (boxHeight / 5), boxWidth - 10, boxHeight - 10, 17, false);
                    if (this.state == 12)
                    {
                        Engine.drawYesNo(choiceX, choiceY, 60, SaveData.exitRequested);
                    }
                    else
                    {
                        Engine.drawNextArrow(left + boxWidth - 15, top + boxHeight - 25);
                    }
                }
                break;
            }
            case 9:
            {
                this.drawBackground(0, 0, 240, 320, false, true);
                Engine.drawPanel(0, this.titleY, 240, this.panelHeight, 0);
                int index = 0;
                while (index < 2)
                {
                    // Only the selected entry follows the animator's slot 3, and the other stays
                    // at centerX. The text ids are 36 and 37.
                    if (index == SaveData.pauseRequested)
                    {
                        Engine.textRenderer.setColor(1);
                        Engine.textRenderer.drawText(Engine.graphics, 36 + index, this.animator.valueAt(3), this.panelY + (index * this.itemGap), 3);
                    }
                    else
                    {
                        Engine.textRenderer.setColor(1);
                        Engine.textRenderer.drawText(Engine.graphics, 36 + index, this.centerX, this.panelY + (index * this.itemGap), 3);
                    }
                    index++;
                }
                Engine.drawCursor(this.centerX, this.panelY + (SaveData.pauseRequested * this.itemGap));
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            {
                int pageOffset = 0;
                // State 17 pages follow state 16's six pages in the page counter.
                if (this.state == 17)
                {
                    pageOffset = 6;
                }
                if (this.state == 17)
                {
                    // State 17 takes its title frame, text and icon from fixed bases plus the page
                    // index, not from labelBase.
                    Engine.titleSprites.drawFrame(Engine.graphics, 78 + SaveData.exitRequested, Engine.centerX, this.titleY + 18, 3);
                }
                String text = null;
                Engine.textRenderer.setColor(1);
                Engine.textRenderer.setColor(0);
                if ((this.state == 18)  && (SaveData.exitRequested == 0))
                {
                    if (OptionsMenu.appVersion == null)
                    {
                        // The property is read once and kept in a static field.
                        OptionsMenu.appVersion = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version");
                    }
                    text = TextRenderer.format(TextRenderer.getText(labelBase + SaveData.exitRequested), OptionsMenu.appVersion);
                }
                else
                {
                    if (state == 17)
                    {
                        text = TextRenderer.getText(92 + SaveData.exitRequested);
                    }
                    else
                    {
                        text = TextRenderer.getText(labelBase + SaveData.exitRequested);
                    }
                }
                if (this.state == 18)
                {
                    Engine.textRenderer.drawText(Engine.graphics, text, this.centerX, this.titleY + 70, Engine.screenWidth, this.panelHeight - 40, 17, false);
                }
                else if (this.state == 17)
                {
                    try
                    {
                        // The text scrolls by twice GameCanvas.frameCount, which the paging keys
                        // reset to 0. Exceptions from this draw are dropped so the rest of the
                        // frame still draws.
                        Engine.textRenderer.drawText(Engine.graphics, text, this.centerX, this.titleY + 111, Engine.screenWidth - 40, this.panelHeight - 130, GameCanvas.frameCount * 2, 17, true);
                    }
                    catch (Exception ignored)
                    {
                    }
                    Engine.iconSprites.drawFrame(Engine.graphics, 21 + SaveData.exitRequested, Engine.screenWidth / 2, this.titleY + 49, 0);
                    Engine.iconSprites.drawFrame(Engine.graphics, 33, Engine.screenWidth / 2, this.titleY + 86, 0);
                }
                else
                {
                    // The line gap is set to 2 for this draw only and then restored, so other text
                    // keeps its spacing.
                    int savedSpacing = Engine.textRenderer.sheet.lineGap;
                    Engine.textRenderer.sheet.lineGap = 2;
                    Engine.textRenderer.drawText(Engine.graphics, text, this.centerX, this.titleY + 30, Engine.screenWidth - 30, this.panelHeight - 40, 17, false);
                    Engine.textRenderer.sheet.lineGap = savedSpacing;
                }
                if (this.state != 19)
                {
                    if ((this.state != 17) && (this.state != 16))
                    {
                        if (this.mode == 1)
                        {
                            int page = SaveData.exitRequested + 1 + pageOffset;
                            paintLabelWithArrows(this.centerX, 300, page, this.itemCount);
                        }
                        else
                        {
                            int page = SaveData.exitRequested + 1 + pageOffset;
                            paintLabelWithArrows(this.centerX, 300, page, this.itemCount);
                        }
                    }
                    else
                    {
                        // States 16 and 17 share one counter. The page is remapped to skip
                        // disabled entries, and the total is labelCount.
                        int page = toVisibleIndex(SaveData.exitRequested + 1 + pageOffset);
                        if (this.mode == 1)
                        {
                            paintLabelWithArrows(this.centerX, 300, page, this.labelCount);
                        }
                        else
                        {
                            paintLabelWithArrows(this.centerX, 300, page, this.labelCount);
                            break;
                        }
                    }
                }
                else
                {
                    // Anchor 33 is HCENTER | BOTTOM, so the image's bottom edge sits 15 pixels
                    // above the end of the panel.
                    Engine.graphics.drawImage(this.gradeImage, this.centerX, this.titleY + this.panelHeight - 15, 33);
                    break;
                }
                break;
            }
        }
        if ((this.mode == 1)  && ((this.state != 9)  && (this.state != 17))  && (this.state != 16))
        {
            Engine.graphics.translate(0, 0);
        }
    }

    // Draws "current / total" with arrows on both sides
    private static void paintLabelWithArrows(int x, int y, int current, int total)
    {
        Engine.graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        int totalWidth = Engine.drawNumber(Engine.digitSprites, total, 11, x + 10, y, 20);
        int currentWidth = Engine.drawNumber(Engine.digitSprites, current, 11, x - 10, y, 24);
        int widest;
        // The wider of the two returned widths places both arrows the same distance from x, so
        // they sit symmetrically even when the two numbers differ in width.
        if (totalWidth > currentWidth)
        {
            widest = totalWidth;
        }
        else
        {
            widest = currentWidth;
        }
        int arrowOffset = widest + 5;
        Engine.digitSprites.drawFrame(Engine.graphics, 32, x, y + 1, 17);
        Engine.arrowSprites.drawFrame(Engine.graphics, 1, x + arrowOffset + 10, y, 20);
        Engine.arrowSprites.drawFrame(Engine.graphics, 0, x - arrowOffset, y, 24);
    }

    private void paintOptions()
    {
        // Example at width 240: labels start at x 16, or 45 in mode 1 (16 + 10 + 19). Values
        // centre at centerX + 60, or centerX + 50 in mode 1.
        int labelX = (7 * Engine.screenWidth / 100);
        int valueX = Engine.centerX + 60;
        if (this.mode == 1)
        {
            labelX = labelX + 10 + (8 * Engine.screenWidth / 100);
            valueX -= 10;
        }
        // Rows are 30 pixels apart and centred vertically, then moved down 10. Five rows with
        // centerY 160 start at y 95.
        int top = (Engine.centerY - (this.optionTotal * 30 / 2)) + 10;
        int valueWidth = 0;
        int index = 0;
        while (index < this.optionTotal)
        {
            if (index == SaveData.pauseRequested)
            {
                Engine.textRenderer.setColor(2);
                Engine.drawHighlight(labelX, top + (index * 30), Engine.labelWidth(OptionsMenu.currentOptions[index]), Engine.textRenderer, false);
            }
            else
            {
                Engine.textRenderer.setColor(1);
            }
            Engine.textRenderer.drawText(Engine.graphics, OptionsMenu.currentOptions[index], labelX, top + (index * 30), 20);
            // 44 is the default value text. 45 replaces it when sound is on for entry 21 or
            // vibration is on for entry 22, since && binds tighter than ||.
            int valueLabel = 44;
            if ((OptionsMenu.currentOptions[index] != 26)  && (OptionsMenu.currentOptions[index] != 27))
            {
                if ((OptionsMenu.currentOptions[index] == 21)  && Engine.isSoundEnabled() || (OptionsMenu.currentOptions[index] == 22)  && Engine.isVibrationEnabled())
                {
                    valueLabel = 45;
                }
                else if (OptionsMenu.currentOptions[index] == 24)
                {
                    // The language entry picks text 30, 28 or 29 for saved values 0, 1 or 2. Any
                    // other value keeps 44.
                    if (SaveData.saveValues[0] == 0)
                    {
                        valueLabel = 30;
                    }
                    else
                    {
                        if (SaveData.saveValues[0] == 1)
                        {
                            valueLabel = 28;
                        }
                        else
                        {
                            if (SaveData.saveValues[0] == 2)
                            {
                                valueLabel = 29;
                            }
                        }
                    }
                }
                Engine.textRenderer.drawText(Engine.graphics, valueLabel, valueX, top + (index * 30), 17);
                // Only the selected row's value width is kept, for placing the arrows below. A
                // value that runs past the right edge counts as 80 percent of its width, which
                // pulls the arrows in.
                if (index == SaveData.pauseRequested)
                {
                    valueWidth = Engine.textRenderer.stringWidth(valueLabel);
                    if (valueX + valueWidth - 5 > Engine.screenWidth - 5)
                    {
                        valueWidth = valueWidth * 80 / 100;
                    }
                }
            }
            index++;
        }
        // Leaderboard and review rows have no value, so they get no arrows.
        if ((OptionsMenu.currentOptions[SaveData.pauseRequested] != 26)  && (OptionsMenu.currentOptions[SaveData.pauseRequested] != 27))
        {
            Engine.arrowSprites.drawFrame(Engine.graphics, 0, (valueX - (valueWidth / 2)) - 15, (top + (SaveData.pauseRequested * 30)) - 2);
            Engine.arrowSprites.drawFrame(Engine.graphics, 1, valueX + (valueWidth / 2) + 15, (top + (SaveData.pauseRequested * 30)) - 2);
        }
        return;
    }
}
