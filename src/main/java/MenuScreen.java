/**
 * Runs a menu screen as a state machine with three views: a 6×2 character board (states 0–3, 5 and
 * the state 7 unlock animation), a per-character score list with a sliding carousel (state 4), and
 * a paged 4-column stage grid (states 6 and 15–17). handleInput reads Engine.keyCode and changes
 * state through setState, which rebuilds the grid geometry shared by moveSelection, columnX and
 * rowY. update advances the four Tweener channels, and render draws from their current values.
 * Locked characters and stages are bought for 50 coins by setting the same SaveData keys that
 * Engine.isUnlocked tests, at offset 6 for characters and 392 for stages.
 */
final class MenuScreen extends BaseScreen
{
    /**
     * Maps a board position to a character id. Every lookup of character data, unlock keys and
     * text ids goes through this array, so board position 1 shows character 10 and position 10
     * shows character 1.
     */
    static final int[] slotOrder =
    {
        0, 10, 2, 3, 4, 5, 6, 7, 8, 9, 1, 11
    };
    int slotCount;
    /**
     * Per-slot phase counters for the vertical bob drawn in paintBoard. They are seeded randomly
     * so the slots move out of step with one another.
     */
    int[] slotTicks;
    /**
     * Selection in a yes/no dialog: 0 is yes and 1 is no. Left and right toggle it.
     */
    int subCursor;
    /**
     * Board index into slotOrder. State 4 uses it too, as the centre of the score carousel.
     */
    int cursor;
    /**
     * First score row shown in state 4. Five rows are drawn, starting at this one.
     */
    int scrollOffset;
    /**
     * Four tween channels: 0 and 1 slide the cursor in x and y, 2 is the 5→0 bounce offset of the
     * selected item, and 3 is the horizontal slide of the score carousel.
     */
    Tweener sprites;
    /**
     * Cursor position last drawn. paintBoard and paintSelection copy it from tweens 0 and 1, and
     * moveSelection starts the next slide from it.
     */
    int cellX;
    int cellY;
    /**
     * columns, rows and visibleCount describe the grid currently laid out. setState sets them, and
     * columnX and rowY divide by columns, so columns must be nonzero before either is used.
     */
    int columns;
    int rows;
    int visibleCount;
    int originX;
    int originY;
    int cellWidth;
    int cellHeight;
    /**
     * Stage grid index into tileOrder, counted over all 16 tiles rather than within the visible
     * page.
     */
    int selected;
    /**
     * Grid index of the first tile on the visible page, always a multiple of columns*rows.
     */
    int firstVisible;
    int itemTotal;
    /**
     * Number of tile rows in the stage grid, not pages. moveIndex uses it as the row count, so up
     * and down wrap across every row.
     */
    int scrollPages;
    /**
     * Maps a stage grid position to a stage id, used for stage sprites, text ids and the 392-based
     * unlock keys.
     */
    static final int[] tileOrder =
    {
        0, 11, 7, 2, 13, 14, 10, 5, 8, 9, 
        15, 12, 1, 3, 6, 4
    };
    int tileCount;
    /**
     * Frame counter for purchase effects. paintBoard runs the state 7 sequence while it is below
     * 18, and paintSelection plays a burst while it is below 5. The constructor starts it at 18 so
     * neither effect plays on entry.
     */
    int animStep;
    /**
     * targetX and pendingY hold the cursor cell where a purchase was made, captured before the
     * effect starts so the effect stays anchored while the cursor tweens.
     */
    int targetX;
    int pendingY;
    /**
     * Fly-in and fly-out margins for the unlock sprite. The static block derives them from
     * Engine.screenWidth.
     */
    public static final int slideMarginX;
    public static final int slideMarginY;
    
    
    /**
     * Loads the shared sprites, then opens the board in state 5 (the coin notice) only when the
     * player holds at least 50 coins and at least one character is still locked. Otherwise it
     * opens in state 0. Either path sets the 6-column board geometry, which later moveSelection
     * calls rely on.
     */
    public MenuScreen(boolean entryFlag)
    {
        this.columns = 0;
        this.rows = 0;
        this.visibleCount = 0;
        this.itemTotal = 0;
        this.scrollPages = 0;
        this.slotCount = slotOrder.length;
        this.tileCount = tileOrder.length;
        super.interactive = entryFlag;
        this.load(100);
        // Channel indices 0 to 3 are used, so the tweener needs four channels.
        this.sprites = new Tweener(4);
        this.cursor = 0;
        boolean hasLocked = false;
        // The loop stops at no point, so hasLocked becomes true if any of the 12 characters is
        // locked.
        for (int slot = 0; slot < this.slotCount; ++slot)
        {
            if (!Engine.isUnlocked(slotOrder[slot] + 6))
            {
                hasLocked = true;
            }
        }
        if (SaveData.getCoins() >= 50 && hasLocked)
        {
            this.setState(5);
        }
        else
        {
            this.setState(0);
        }
        if (Engine.uiSprite != null)
        {
            Engine.uiSprite.play(0, 0, true);
        }
        // 18 marks the unlock animation as finished until a purchase resets it to 0.
        this.animStep = 18;
        Engine.showSoftKeys(true);
        Engine.setSoftKeys(2, 3);
    }
    
    
    /**
     * Builds the screen and then switches it straight to the score list. setState(4) keeps the
     * board geometry that the constructor's setState(0 or 5) left behind, so the carousel cursor
     * has a valid column count.
     */
    public static MenuScreen createScreen(boolean entryFlag)
    {
        MenuScreen screen;
        (screen = new MenuScreen(entryFlag)).setState(4);
        return screen;
    }
    
    
    /**
     * Only phase 100 loads anything. It clears the camera photo and creates each shared Engine
     * sprite only when that sprite is null, so sprites kept from an earlier screen are reused
     * rather than reloaded.
     */
    private void load(int phase)
    {
        switch (phase)
        {
        case 0:
        case 4:
            if (Engine.uiSprite != null)
            {
                Engine.uiSprite.play(0, 0, true);
            }
            System.gc();
            return;
        
        case 6:
            return;
        
        case 100:
            CameraScreen.photo = null;
            Engine.preload(85 + 2);
            if (Engine.uiSprite == null)
            {
                Engine.uiSprite = new Sprite(Engine.loadSprite(68 + 2, true));
                Engine.uiSprite.play(0, 0, true);
            }
            if (Engine.stageSprite == null)
            {
                Engine.stageSprite = new Sprite(Engine.loadSpriteSheet(64 + 2, 3, true));
            }
            if (Engine.characterSprite == null)
            {
                Engine.characterSprite = new Sprite(Engine.loadSprite(66 + 2, true));
            }
            Engine.loadResources();
            super.setLoaded(true);
            return;
        
        default:
            return;
        }
    }
    
    
    /**
     * Phase 100 frees this screen's resources and drops characterSprite, so the next load(100)
     * recreates it. uiSprite and stageSprite stay in Engine.
     */
    final void unload(int phase)
    {
        switch (phase)
        {
        case 0:
        case 4:
            return;
        
        case 6:
            return;
        
        case 100:
            this.slotTicks = null;
            super.freeResources();
            Engine.characterSprite = null;
            return;
        
        default:
            return;
        }
    }
    
    
    /**
     * Resets animTick and stores the state before the layout work, so code below that tests
     * this.state sees the new value. Cases that end in break also reset the text renderer at the
     * end. Cases that return skip that reset, and case 1–3 does its own reset instead.
     */
    final void setState(int newState)
    {
        this.animTick = 0;
        this.state = newState;
        switch (newState)
        {
        default:
            return;
        
        case 0:
        case 5:
            // Any out-of-range character id is clamped back to 0 before it is used with slotOrder.
            if (SaveData.character >= 12)
            {
                SaveData.character = 0;
            }
            this.originX = 25;
            this.originY = 80;
            this.cellWidth = 38;
            this.cellHeight = 42;
            this.columns = 6;
            this.rows = 2;
            this.visibleCount = this.slotCount;
            // Seeding cellX and cellY with the cursor's own cell and then calling moveSelection(4)
            // makes the slide tweens start and end on the same cell, so the cursor appears without
            // gliding. In state 5, moveSelection matches no case and aims the tweens at (0, 0).
            // The next setState(0) re-seeds them.
            this.cellX = this.columnX(this.cursor);
            this.cellY = this.rowY(this.cursor);
            this.moveSelection(4);
            this.slotTicks = null;
            // Random phases, for example 3 for one slot and 0 for another, make the wave offsets
            // in paintBoard differ between slots.
            this.slotTicks = new int[this.slotCount];
            for (int slot = 0; slot < this.slotCount; ++slot)
            {
                this.slotTicks[slot] = Engine.random(7);
            }
            Engine.setSoftKeys(2, 3);
            break;
        
        case 1:
        case 2:
        case 3:
            this.subCursor = 0;
            // Stores the character under the cursor so the dialogs and any later purchase refer to
            // it.
            SaveData.character = slotOrder[this.cursor];
            if (this.state == 1)
            {
                Engine.setSoftKeys(2, 3);
            }
            else
            {
                Engine.setSoftKeys(2 + 2, 3);
            }
            Engine.textRenderer.reset();
            if (this.state == 3)
            {
                this.animStep = 0;
                return;
            }
            return;
        
        case 4:
            if (SaveData.character >= 12)
            {
                SaveData.character = 0;
            }
            this.scrollOffset = 0;
            this.moveSelection(4);
            // Tween 3 runs from 0 to 0, which leaves the carousel centred when the list opens.
            this.sprites.start(3, 0, 0, 50, 60, 20);
            Engine.setSoftKeys(2, 2 + 2);
            // Loads the score table for the character under the cursor. The arrays are then read
            // from SaveData.thresholds and SaveData.entryNames in paintScoreList.
            SaveData.loadEntries(slotOrder[this.cursor]);
            break;
        
        case 6:
            Engine.setSoftKeys(2, 3);
            this.originX = 50;
            this.originY = 85;
            this.cellWidth = 50;
            this.cellHeight = 55;
            this.columns = 4;
            this.rows = 2;
            // Counts tile rows by ceiling division: (16 - 1) / 4 + 1 = 4 rows. visibleCount is
            // min(16, 4 * 2) = 8, so two rows are shown per page.
            this.scrollPages = (this.tileCount - 1) / this.columns + 1;
            this.visibleCount = Math.min(this.tileCount, this.columns * this.rows);
            this.itemTotal = this.tileCount;
            // Places the cursor within the page holding selected. For example, selected 11 gives
            // 11 % 8 = 3, which is column 3 of row 0. moveSelection(4) then sets firstVisible to
            // 8.
            int pageIndex = this.selected % (this.columns * this.rows);
            this.firstVisible = 0;
            this.cellX = this.columnX(pageIndex);
            this.cellY = this.rowY(pageIndex);
            this.moveSelection(4);
            break;
        
        // Starts the fly-in animation used by the state 7 sequence in paintBoard. It returns
        // before the text renderer reset.
        case 7:
            Engine.fxSprite.play(28, 30, true);
            return;
        
        case 15:
        case 16:
        case 17:
            this.subCursor = 0;
            // Stores the stage under the cursor for the stage dialogs.
            SaveData.stage = tileOrder[this.selected];
            if (this.state == 15)
            {
                Engine.setSoftKeys(2, 3);
            }
            else
            {
                Engine.setSoftKeys(2 + 2, 3);
            }
            break;
        }
        Engine.textRenderer.reset();
    }
    
    
    /**
     * Dispatches one key per call according to the current state. Fire is -5 or '5', back is '~',
     * and direction keys are mapped to moveSelection codes as listed in the comment on moveIndex.
     * Sound ids 691, 692 and 690 accompany confirm, move and back.
     */
    final void handleInput()
    {
        // Pointer taps act as the fire and back keys.
        if (Engine.getKeyState() == 2)
        {
            Engine.keyCode = 53;
        }
        else if (Engine.getKeyState() == 1)
        {
            Engine.keyCode = '~';
        }
        switch (this.state)
        {
        case 0:
            switch (Engine.keyCode)
            {
            case -5:
            case '5':
                if (this.state != 0)
                {
                    return;
                }
                Engine.playSound(691, false);
                // An unlocked character goes straight to stage selection, with level and stage
                // reset to 0. A locked one opens the buy dialog when 50 coins are affordable, or
                // the "cannot afford" notice otherwise.
                if (Engine.isUnlocked(6 + slotOrder[this.cursor]))
                {
                    SaveData.character = slotOrder[this.cursor];
                    SaveData.level = 0;
                    SaveData.stage = 0;
                    this.setState(6);
                    return;
                }
                if (Engine.canAfford(50, SaveData.getCoins()))
                {
                    this.setState(1);
                    return;
                }
                this.setState(2);
                return;
            
            case -4:
            case '6':
                Engine.playSound(692, false);
                this.moveSelection(3);
                return;
            
            case -3:
            case '4':
                Engine.playSound(692, false);
                this.moveSelection(2);
                return;
            
            case -2:
            case '8':
                Engine.playSound(692, false);
                this.moveSelection(1);
                return;
            
            case -1:
            case '2':
                Engine.playSound(692, false);
                this.moveSelection(0);
                return;
            
            // Back leaves for screen 12 and frees this screen's resources after the switch.
            case '~':
                Engine.playSound(690, false);
                TitleScreen.mode = 1;
                GameCanvas.setScreen(12, true);
                this.unload(100);
                return;
            
            default:
                return;
            }
        
        case 1:
            switch (Engine.keyCode)
            {
            case -5:
            case '5':
                if (this.subCursor == 0)
                {
                    Engine.playSound(691, false);
                    // Affordability is checked again at confirm time. On success the unlock key 6
                    // + character is set before the coins are spent, and the cursor cell is
                    // captured so the state 7 animation plays over the slot that was bought.
                    if (Engine.canAfford(50, SaveData.getCoins()))
                    {
                        SaveData.setValue(6 + slotOrder[this.cursor], 1);
                        SaveData.spendCoins(50);
                        this.targetX = this.cellX;
                        this.pendingY = this.cellY;
                        this.animStep = 0;
                        super.effectSprite.play(0, 0, false);
                        this.setState(7);
                        return;
                    }
                    this.setState(2);
                    return;
                }
                Engine.playSound(690, false);
                this.setState(0);
                return;
            
            case -4:
            case -3:
            case '4':
            case '6':
                Engine.playSound(692, false);
                this.subCursor = ((this.subCursor == 0) ? 1 : 0);
                return;
            
            case '~':
                Engine.playSound(690, false);
                this.setState(0);
                return;
            
            default:
                return;
            }
        
        // These are notice-only states: fire or back returns to the board.
        case 2:
        case 3:
        case 5:
            switch (Engine.keyCode)
            {
            case -5:
            case '5':
            case '~':
                this.setState(0);
                return;
            
            default:
                return;
            }
        
        case 4:
            switch (Engine.keyCode)
            {
            case -4:
            case '6':
                Engine.playSound(692, false);
                // The carousel wraps through all 12 slots. Each step reloads that character's
                // scores, returns to the top row and slides the new centre in from -100 or 140 to
                // 0.
                this.cursor = Engine.prevIndex(this.cursor, this.slotCount);
                SaveData.loadEntries(slotOrder[this.cursor]);
                this.scrollOffset = 0;
                this.sprites.start(3, -100, 0, 40, 80, 20);
                return;
            
            case -3:
            case '4':
                Engine.playSound(692, false);
                this.cursor = Engine.nextIndex(this.cursor, this.slotCount);
                SaveData.loadEntries(slotOrder[this.cursor]);
                this.scrollOffset = 0;
                this.sprites.start(3, 140, 0, 40, 80, 20);
                return;
            
            case -2:
            case '8':
                Engine.playSound(692, false);
                // Down and up step scrollOffset through Engine.incrementTo with limit 6 and
                // Engine.decrementTo with limit 0.
                this.scrollOffset = Engine.incrementTo(this.scrollOffset, 6);
                return;
            
            case -1:
            case '2':
                Engine.playSound(692, false);
                this.scrollOffset = Engine.decrementTo(this.scrollOffset, 0);
                return;
            
            // Same exit as on the board, but the title screen is also flagged to restart.
            case '~':
                Engine.playSound(690, false);
                TitleScreen.mode = 1;
                TitleScreen.restartFlag = true;
                GameCanvas.setScreen(12, true);
                this.unload(100);
                return;
            
            default:
                return;
            }
        
        case 6:
            switch (Engine.keyCode)
            {
            case -5:
            case '5':
                Engine.playSound(691, false);
                // For an unlocked stage this tears down the menu before switching screens. It
                // stops sound, stores the stage, unloads and releases the stage sheet and Engine
                // resources.
                if (Engine.isUnlocked(392 + tileOrder[this.selected]))
                {
                    Engine.stopSound();
                    SaveData.stage = tileOrder[this.selected];
                    this.unload(100);
                    if (Engine.stageSprite != null)
                    {
                        Engine.stageSprite.release();
                        Engine.stageSprite = null;
                    }
                    Engine.releaseResources();
                    Engine.firstPlay = (SaveData.getValue(408 + SaveData.character) != 1);
                    // Screen 15 is shown when SaveData.isFlagSet is false for the character.
                    // Otherwise the character id itself is used as the screen number.
                    if (!SaveData.isFlagSet(SaveData.character))
                    {
                        GameCanvas.setScreen(15, false);
                        return;
                    }
                    // The listed values are exactly 0 to 11, so any character set from slotOrder
                    // takes this branch and gets a false second argument.
                    if (SaveData.character == 2 || SaveData.character == 1 || SaveData.character == 11 || SaveData.character == 5 || SaveData.character == 9 || SaveData.character == 7 || SaveData.character == 10 || SaveData.character == 4 || SaveData.character == 0 || SaveData.character == 8 || SaveData.character == 6 || SaveData.character == 3)
                    {
                        GameCanvas.setScreen(SaveData.character, false);
                    }
                    else
                    {
                        GameCanvas.setScreen(SaveData.character, true);
                    }
                    // On this path this assignment replaces the firstPlay value computed from key
                    // 408 + character above. That earlier value stands only on the screen 15 path.
                    Engine.firstPlay = (SaveData.getValue(18 + SaveData.character) != 1);
                    return;
                }
                // A locked stage opens the buy dialog (15) or the "cannot afford" notice (16).
                if (Engine.canAfford(50, SaveData.getCoins()))
                {
                    this.setState(15);
                    return;
                }
                this.setState(16);
                return;
            
            case -4:
            case '6':
                this.moveSelection(3);
                Engine.playSound(692, false);
                return;
            
            case -3:
            case '4':
                this.moveSelection(2);
                Engine.playSound(692, false);
                return;
            
            case -2:
            case '8':
                this.moveSelection(1);
                Engine.playSound(692, false);
                return;
            
            case -1:
            case '2':
                this.moveSelection(0);
                Engine.playSound(692, false);
                return;
            
            case '#':
                return;
            
            case '~':
                Engine.playSound(690, false);
                this.setState(0);
                return;
            
            default:
                return;
            }
        
        case 16:
        case 17:
            switch (Engine.keyCode)
            {
            case -5:
            case '5':
            case '~':
                this.setState(6);
                return;
            
            default:
                return;
            }
        
        case 15:
            switch (Engine.keyCode)
            {
            case -5:
            case '5':
                if (this.subCursor == 0)
                {
                    if (Engine.canAfford(50, SaveData.getCoins()))
                    {
                        // 166 + 226 = 392, the same base isUnlocked checks for stages. Unlike the
                        // character purchase, this returns straight to state 6, and paintSelection
                        // shows the short effect because animStep is reset to 0.
                        SaveData.setValue(166 + 226 + tileOrder[this.selected], 1);
                        SaveData.spendCoins(50);
                        this.targetX = this.cellX;
                        this.pendingY = this.cellY;
                        this.animStep = 0;
                        Engine.playSound(696, false);
                        super.effectSprite.play(0, 0, false);
                        this.setState(6);
                    }
                    else
                    {
                        this.setState(16);
                    }
                }
                else
                {
                    this.setState(6);
                }
                // Sound 691 plays after every fire outcome in this state, including the purchase,
                // which also plays 696.
                Engine.playSound(691, false);
                return;
            
            case -4:
            case -3:
            case '4':
            case '6':
                Engine.playSound(692, false);
                this.subCursor = ((this.subCursor == 0) ? 1 : 0);
                return;
            
            case '~':
                Engine.playSound(690, false);
                this.setState(6);
                return;
            
            default:
                return;
            }
        
        default:
            return;
        }
    }
    
    
    /**
     * Moves the active index for the current state, then starts tweens 0 and 1 that slide the
     * cursor from its drawn position (cellX, cellY) to the new cell, and restarts the bounce tween
     * 2 from 5 to 0. In any state other than 0, 4 and 6, x and y stay 0.
     */
    private void moveSelection(int direction)
    {
        int x = 0;
        int y = 0;
        switch (this.state)
        {
        case 0:
        case 4:
            // States 0 and 4 share cursor and the board grid. visibleCount is 12, so every cell
            // holds an item.
            this.cursor = moveIndex(this.cursor, this.columns, this.rows, this.visibleCount, direction);
            x = this.columnX(this.cursor);
            y = this.rowY(this.cursor);
            if (!Engine.isUnlocked(6 + slotOrder[this.cursor]))
            {
                Engine.textRenderer.reset();
                break;
            }
            break;
        
        case 6:
            // Moves over the full tile list using scrollPages as the row count. Pressing up from
            // row 0 therefore wraps to the last row of the last page, not of the current page.
            this.selected = moveIndex(this.selected, this.columns, this.scrollPages, this.itemTotal, direction);
            // Rounds down to the start of the selected tile's page. For example, selected 13 gives
            // 13 - 13 % 8 = 8, so the cursor is drawn at local index 5, which is column 1 of row
            // 1.
            this.firstVisible = this.selected - this.selected % (this.columns * this.rows);
            x = this.columnX(this.selected - this.firstVisible);
            y = this.rowY(this.selected - this.firstVisible);
            break;
        }
        this.sprites.start(0, this.cellX, x, 70, 80, 50);
        this.sprites.start(1, this.cellY, y, 70, 80, 50);
        this.sprites.start(2, 5, 0, 70, 60, 90);
    }
    
    
    /**
     * Advances the frame counter and the tweens once per tick. Only the board bobs its slots.
     */
    final void update()
    {
        ++this.animTick;
        this.sprites.step();
        switch (this.state)
        {
        case 0:
            this.tickSlots();
            break;
        }
    }
    
    
    private void tickSlots()
    {
        // Slot phases advance only on ticks where the shared BaseScreen.tickPhase is 0, which
        // slows the bob.
        if (BaseScreen.tickPhase == 0)
        {
            for (int slot = 0; slot < this.slotCount; ++slot)
            {
                ++this.slotTicks[slot];
            }
        }
    }
    
    
    final void render()
    {
        switch (this.state)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 7:
            this.paintBoard();
            break;
        
        case 4:
            this.paintScoreList();
            break;
        
        case 6:
        case 15:
        case 16:
        case 17:
            this.paintSelection();
            break;
        }
        Engine.drawSoftKeys();
    }
    
    
    /**
     * Draws the character frame, then frame 13 over it at the same point.
     */
    private void drawSlot(int x, int y, int slot)
    {
        Engine.characterSprite.drawFrame(Engine.graphics, 0 + slotOrder[slot], x, y);
        Engine.characterSprite.drawFrame(Engine.graphics, 13, x, y);
    }
    
    
    /**
     * Shows five score rows of the cursor's character, with the top three ranks in colour 2. Above
     * them is a three-slot carousel that is offset by tween 3 while it slides and shows jittering
     * arrows once it stops.
     */
    private void paintScoreList()
    {
        drawBackground(0, 0, Engine.screenWidth, Engine.screenHeight, false, true);
        Engine.primaryFont.drawText(Engine.graphics, 12, Engine.centerX, 6, 17);
        int[] scores = SaveData.thresholds;
        String[] names = SaveData.entryNames;
        Engine.drawPanel(0, 190, Engine.screenWidth, 110, 0);
        // Draws rows scrollOffset to scrollOffset + 4. For example, offset 2 draws rows 2 to 6 at
        // y = 200, 220 and so on, labelled "3." to "7.". Only row 2 gets the rank colour.
        for (int row = this.scrollOffset; row - this.scrollOffset < 5; ++row)
        {
            if (row < 3)
            {
                Engine.textRenderer.setColor(2);
            }
            else
            {
                Engine.textRenderer.setColor(1);
            }
            Engine.textRenderer.drawText(Engine.graphics, row + 1 + ". " + names[row], 30, 200 + (row - this.scrollOffset) * 20, 20);
            // The score is anchored with 24 (TOP|RIGHT in MIDP Graphics constants) at x = 210,
            // while the name uses 20 (TOP|LEFT), so the two columns line up.
            Engine.textRenderer.drawText(Engine.graphics, Engine.formatNumber(scores[row] + ""), 210, 200 + (row - this.scrollOffset) * 20, 24);
        }
        Engine.drawPanel(0, 145, Engine.screenWidth, 30, 0);
        Engine.primaryFont.drawText(Engine.graphics, 78 + slotOrder[this.cursor], Engine.centerX, 150, 17);
        int current = this.cursor;
        // The previous and next slots sit 140 pixels left and right of centre and move with the
        // same offset, so the whole strip slides together.
        if (this.sprites.active[3])
        {
            int offset = this.sprites.valueAt(3);
            this.drawSlot(120 + offset, 85, current);
            this.drawSlot(-20 + offset, 85, Engine.prevIndex(current, this.slotCount));
            this.drawSlot(260 + offset, 85, Engine.nextIndex(current, this.slotCount));
        }
        else
        {
            this.drawSlot(120, 85, current);
            this.drawSlot(-20, 85, Engine.prevIndex(current, this.slotCount));
            this.drawSlot(260, 85, Engine.nextIndex(current, this.slotCount));
            Engine.uiSprite.drawFrame(Engine.graphics, 0, 52 + this.animTick % 2, 85);
            Engine.uiSprite.drawFrame(Engine.graphics, 1, 188 - this.animTick % 2, 85);
            // The scroll arrows show only while there is room to move: the up arrow when offset >
            // 0, and the down arrow while offset + 5 < 10.
            if (this.scrollOffset > 0)
            {
                Engine.uiSprite.drawFrame(Engine.graphics, 2, 120, 190 + this.animTick % 2 - 3);
            }
            if (this.scrollOffset + 5 < 10)
            {
                Engine.uiSprite.drawFrame(Engine.graphics, 3, 120, 300 - this.animTick % 2 + 3);
            }
        }
        Engine.drawSoftKeys();
    }
    
    
    /**
     * Draws the 12-slot board, coin badge, large preview and name of the cursor's character, plus
     * a blinking price hint when it is locked. It then either plays the state 7 unlock sequence or
     * draws the dialog for states 1, 2, 3 and 5 or the cursor for state 0.
     */
    private void paintBoard()
    {
        drawBackground(0, 0, Engine.screenWidth, Engine.screenHeight, false, true);
        Engine.primaryFont.drawText(Engine.graphics, 104, Engine.centerX, 6, 17);
        // The panel starts one cell above originY and covers both rows plus 12 pixels.
        Engine.drawPanel(0, this.originY - this.cellHeight, Engine.screenWidth, this.cellHeight * this.rows + 12, 0);
        for (int slot = 0; slot < this.slotCount; ++slot)
        {
            int x;
            if (slot == this.cursor)
            {
                // During the unlock animation the bought slot is drawn by the animation code
                // below, so the loop skips it.
                if (this.state == 7)
                {
                    continue;
                }
                x = this.columnX(slot) + this.sprites.valueAt(2);
            }
            else
            {
                x = this.columnX(slot);
            }
            int y = this.rowY(slot);
            Engine.uiSprite.drawFrame(Engine.graphics, 4, x, y);
            if (Engine.isUnlocked(6 + slotOrder[slot]))
            {
                // Unlocked slots show static frame 6 and locked slots show animation 0. Both bob
                // by wave(4, phase) - 2.
                Engine.uiSprite.drawFrame(Engine.graphics, 6, x, y + Engine.wave(4, this.slotTicks[slot]) - 2);
            }
            else
            {
                Engine.uiSprite.drawAnimation(Engine.graphics, 0, x, y + Engine.wave(4, this.slotTicks[slot]) - 2);
            }
        }
        // Advanced once after the loop so every locked slot shares the same frame in this paint.
        Engine.uiSprite.updateAnimation(0);
        this.drawCountBadge(236, 170);
        Engine.drawPanel(0, 250, Engine.screenWidth, 30, 0);
        this.drawSlot(60, 190, this.cursor);
        // animTick % 8 >= 3 shows the hint on 5 of every 8 ticks, which makes it blink.
        if (!Engine.isUnlocked(6 + slotOrder[this.cursor]) && this.animTick % 8 >= 3)
        {
            Engine.primaryFont.drawText(Engine.graphics, Engine.getText(148), Engine.centerX, 285, 17, 1);
            Engine.textRenderer.setColor(2);
            String hint = TextRenderer.format(Engine.getText(150), 50);
            Engine.textRenderer.drawText(Engine.graphics, hint, 120, 226, Engine.screenWidth, Engine.screenHeight, 3, false);
        }
        Engine.primaryFont.drawText(Engine.graphics, 78 + slotOrder[this.cursor], Engine.centerX, 255, 17);
        // The unlock sequence runs in three stages of 6 paints, since animStep grows by one per
        // paint. In 0–5, fx 28 flies in from past the right edge to the slot. In 6–11, fx 30 plays
        // on the slot. In 12–17 the slot switches to the unlocked frame while fx 28 flies off to
        // the left. At 18 it returns to the board.
        if (this.state == 7)
        {
            int fxY = this.pendingY - 9;
            if (this.animStep < 6)
            {
                // Engine.lerp interpolates from screenWidth + slideMarginX toward targetX +
                // slideMarginY over 6 steps.
                int fxX = Engine.lerp(this.animStep, 6, Engine.screenWidth + slideMarginX, this.targetX + slideMarginY);
                Engine.fxSprite.updateAnimation(28);
                Engine.fxSprite.drawAnimation(Engine.graphics, 28, fxX, fxY);
                Engine.uiSprite.updateAnimation(0);
                Engine.uiSprite.drawAnimation(Engine.graphics, 0, this.columnX(this.cursor) + this.sprites.valueAt(2), this.pendingY);
                Engine.uiSprite.drawFrame(Engine.graphics, 4, this.columnX(this.cursor) + this.sprites.valueAt(2), this.rowY(this.cursor));
            }
            else if (this.animStep < 12)
            {
                int fxX = this.targetX;
                Engine.fxSprite.updateAnimation(30);
                Engine.fxSprite.drawAnimation(Engine.graphics, 30, fxX, fxY);
                Engine.uiSprite.updateAnimation(0);
                Engine.uiSprite.drawAnimation(Engine.graphics, 0, this.columnX(this.cursor) + this.sprites.valueAt(2), this.pendingY);
                Engine.uiSprite.drawFrame(Engine.graphics, 4, this.columnX(this.cursor) + this.sprites.valueAt(2), this.rowY(this.cursor));
            }
            else if (this.animStep < 18)
            {
                // The sound is played only on the first paint of the third stage.
                if (this.animStep == 12)
                {
                    Engine.playSound(696, false);
                }
                Engine.uiSprite.drawFrame(Engine.graphics, 4, this.columnX(this.cursor) + this.sprites.valueAt(2), this.rowY(this.cursor));
                super.effectSprite.drawAnimation(Engine.graphics, 0, this.targetX, this.pendingY - 9);
                super.effectSprite.updateAnimation(0);
                Engine.uiSprite.drawFrame(Engine.graphics, 6, this.columnX(this.cursor) + this.sprites.valueAt(2), this.pendingY);
                int fxX = Engine.lerp(this.animStep - 12, 6, this.targetX - slideMarginY, -slideMarginX);
                Engine.fxSprite.updateAnimation(28);
                Engine.fxSprite.drawAnimation(Engine.graphics, 28, fxX, fxY);
            }
            else
            {
                // After returning to state 0, clearing keyCode and setting a 50 input delay keep a
                // held key from acting on the board at once.
                this.setState(0);
                Engine.keyCode = -1;
                Engine.inputDelay = 50;
            }
            ++this.animStep;
            return;
        }
        if (this.state != 0)
        {
            this.drawDialog(50);
        }
        else
        {
            // The cursor is drawn at the tween's current values. Storing them here makes them the
            // start point of the next moveSelection slide.
            this.cellX = this.sprites.valueAt(0);
            this.cellY = this.sprites.valueAt(1);
            Engine.drawCursor(this.cellX - 2, this.cellY - 16);
        }
        Engine.drawSoftKeys();
    }
    
    
    /**
     * Draws the visible page of stage tiles, greyed with palette 1 when locked, with the selected
     * tile bouncing. Below the grid come the coin badge, paging arrows, the stage name and
     * description, and then either a dialog for states 15–17 or the cursor for state 6.
     */
    private void paintSelection()
    {
        drawBackground(0, 0, Engine.screenWidth, Engine.screenHeight, false, true);
        Engine.primaryFont.drawText(Engine.graphics, 106, Engine.centerX, 6, 17);
        int first;
        // Loops from the page start until the list ends or a page's worth (8) has been drawn,
        // using local indices for positions.
        int index = first = this.firstVisible;
        while (index < this.itemTotal && index - first < this.visibleCount)
        {
            int x = this.columnX(index - first);
            int y = this.rowY(index - first);
            Engine.stageSprite.drawFrame(Engine.graphics, 17, x, y + 3);
            boolean mirrored = false;
            // Tiles left of the screen centre are drawn mirrored.
            if (x < Engine.centerX)
            {
                mirrored = true;
            }
            if (index == this.selected)
            {
                if (Engine.isUnlocked(392 + tileOrder[index]))
                {
                    Engine.stageSprite.drawMirrored(Engine.graphics, tileOrder[index], x, y + this.sprites.valueAt(2), mirrored);
                }
                else
                {
                    // The palette is switched to 1 only for this draw and put back to 0 so later
                    // draws are unaffected.
                    Engine.stageSprite.setPalette(1);
                    Engine.stageSprite.drawMirrored(Engine.graphics, tileOrder[index], x, y + this.sprites.valueAt(2), mirrored);
                    Engine.stageSprite.setPalette(0);
                }
            }
            else if (Engine.isUnlocked(392 + tileOrder[index]))
            {
                Engine.stageSprite.drawMirrored(Engine.graphics, tileOrder[index], x, y, mirrored);
            }
            else
            {
                Engine.stageSprite.setPalette(1);
                Engine.stageSprite.drawMirrored(Engine.graphics, tileOrder[index], x, y, mirrored);
                Engine.stageSprite.setPalette(0);
            }
            ++index;
        }
        this.drawCountBadge(236, 176);
        // With 16 tiles and 8 per page this holds for the shown layout, so the arrows are drawn.
        if (this.visibleCount < this.itemTotal)
        {
            Engine.uiSprite.drawFrame(Engine.graphics, 2, 120, 43 - this.animTick % 2);
            Engine.uiSprite.drawFrame(Engine.graphics, 3, 120, 43 + this.rows * this.cellHeight + this.animTick % 2);
        }
        Engine.drawPanel(0, 205, Engine.screenWidth, 30, 0);
        Engine.primaryFont.setColor(0);
        Engine.primaryFont.drawText(Engine.graphics, 114 + tileOrder[this.selected], 10, 210, 20);
        Engine.drawPanel(0, 237, Engine.screenWidth, 63, 0);
        Engine.textRenderer.reset();
        Engine.textRenderer.setColor(2);
        Engine.textRenderer.drawText(Engine.graphics, 130 + tileOrder[this.selected], 23, 246, Engine.screenWidth - 46, 40, 20, false);
        // Locked stages get a blinking notice on 5 of every 8 ticks and a price hint at 54% of the
        // screen height.
        if (!Engine.isUnlocked(392 + tileOrder[this.selected]))
        {
            if (this.animTick % 8 >= 3)
            {
                Engine.primaryFont.drawText(Engine.graphics, Engine.getText(149), Engine.centerX, Engine.screenHeight * 96 / 100, 3, 1);
            }
            Engine.textRenderer.setColor(2);
            String hint = TextRenderer.format(TextRenderer.getText(151), 50);
            Engine.textRenderer.drawText(Engine.graphics, hint, 2, Engine.screenHeight * 54 / 100, 20);
        }
        if (this.state != 6)
        {
            this.drawDialog(50);
        }
        else
        {
            this.cellX = this.sprites.valueAt(0);
            this.cellY = this.sprites.valueAt(1);
            Engine.drawCursor(this.cellX - 2, this.cellY - 19);
        }
        Engine.drawSoftKeys();
        // Plays the short purchase effect over the bought tile for five paints after a stage
        // purchase sets animStep to 0.
        if (this.animStep < 5)
        {
            ++this.animStep;
            super.effectSprite.drawAnimation(Engine.graphics, 0, this.targetX, this.pendingY);
            super.effectSprite.updateAnimation(0);
        }
    }
    
    
    /**
     * Draws the coin count right-aligned at right - 7, with the coin icon to its left and a panel
     * sized from the digit count. For example, 1234 coins gives 4 digits, iconOffset 50 and a
     * width of 55 plus the icon width. Zero coins counts as 0 digits.
     */
    private void drawCountBadge(int right, int top)
    {
        int coins = SaveData.getCoins();
        int rest = coins;
        int digits = 0;
        while (rest > 0)
        {
            rest /= 10;
            ++digits;
        }
        int iconOffset = 30 + digits * 5;
        int width = iconOffset + Engine.iconSprite.getFrameWidth(33) + 5;
        // The panel's left edge is right - width, so its right edge stays fixed as the number
        // grows.
        Engine.drawPanel(right - width, top - 8, width, 35, 2);
        Engine.textRenderer.setColor(2);
        Engine.textRenderer.drawText(Engine.graphics, Engine.formatNumber("" + coins), right - 7, top + 5, 24);
        Engine.iconSprite.drawFrame(Engine.graphics, 33, right - iconOffset, top, 24);
    }
    
    
    /**
     * Draws a dialog box 30 pixels in from each side and 50 pixels from the top. Buy states 1 and
     * 15 get a question filled with the price and then the coin count, plus yes/no buttons. Notice
     * states 2, 3, 5, 16 and 17 get a message and a next arrow.
     */
    private void drawDialog(int price)
    {
        String message = null;
        int boxWidth = Engine.screenWidth - 60;
        int boxHeight = Engine.screenHeight - 100;
        boolean affordable = Engine.canAfford(price, SaveData.getCoins());
        Engine.drawPanel(30, 50, boxWidth, boxHeight, 2);
        if (this.state == 1 || this.state == 15)
        {
            Engine.textRenderer.reset();
            Engine.textRenderer.setColor(2);
            String question;
            if (this.state == 1)
            {
                question = TextRenderer.format(TextRenderer.getText(152), price);
            }
            else
            {
                question = TextRenderer.format(TextRenderer.getText(155), price);
            }
            // The question text is formatted first with the price and then the result is formatted
            // with the current coin count.
            String text = TextRenderer.format(question, SaveData.getCoins());
            Engine.textRenderer.drawText(Engine.graphics, text, Engine.centerX, 70, boxWidth - 20, boxHeight - 20, 17, false);
            Engine.drawYesNo(Engine.centerX - 30, 50 + boxHeight - 50, 60, this.subCursor);
            return;
        }
        else if (this.state == 2 || this.state == 3 || this.state == 16 || this.state == 17 || this.state == 5)
        {
            Engine.textRenderer.reset();
            Engine.textRenderer.setColor(2);
            if (this.state == 2)
            {
                message = TextRenderer.format(TextRenderer.getText(154), price);
            }
            else if (this.state == 16)
            {
                message = TextRenderer.format(TextRenderer.getText(157), price);
            }
            else if (this.state == 5)
            {
                message = TextRenderer.format(TextRenderer.getText(147), SaveData.getCoins());
            }
            else if (this.state == 3)
            {
                message = TextRenderer.format(TextRenderer.getText(153), SaveData.getCoins());
            }
            else if (this.state == 17)
            {
                message = TextRenderer.format(TextRenderer.getText(156), SaveData.getCoins());
            }
            Engine.textRenderer.drawText(Engine.graphics, message, Engine.centerX, 90, boxWidth - 20, boxHeight - 20, 17, false);
        }
        else
        {
            Engine.textRenderer.reset();
            Engine.textRenderer.setColor(2);
            Engine.textRenderer.drawText(Engine.graphics, null, Engine.centerX, Engine.centerY, boxWidth - 20, boxHeight - 20, 3, false);
            if (affordable)
            {
                Engine.drawYesNo(Engine.centerX - 30, 50 + boxHeight - 50, 60, this.subCursor);
                return;
            }
        }
        // Reached only by the notice states and by the final branch when the price is not
        // affordable.
        Engine.drawNextArrow(30 + boxWidth - 15, 50 + boxHeight - 15);
    }
    
    
    // Moves a grid index: 0 up, 1 down, 2 left, 3 right, 4 keeps it.
    private static int moveIndex(int index, int columns, int rows, int count, int direction)
    {
        int result = 0;
        int cols = columns;
        int rowCount = rows;
        // lastItem can be below lastCell when the final row is partly filled, so several moves
        // clamp to it.
        int lastItem = count - 1;
        int lastCell = cols * rowCount - 1;
        switch (direction)
        {
        // Up wraps from the top row to the bottom row of the grid. For example, with 6 columns, 2
        // rows and 12 items, index 2 gives -4, plus 12, which is 8.
        case 0:
            result = index - cols;
            if (result < 0)
            {
                result += lastCell + 1;
            }
            if (result > lastItem)
            {
                result = lastItem;
            }
            return result;
        
        // Down wraps from the bottom row to the top. For example, index 8 gives 14, which is over
        // 11, so 14 - 12 = 2. A move into an empty cell of a partial row clamps to the last item.
        case 1:
            result = index + cols;
            if (result > lastCell)
            {
                result -= lastCell + 1;
            }
            else if (result > lastItem)
            {
                result = lastItem;
            }
            return result;
        
        // Left wraps within the row. For example, with 6 columns, index 6 gives 5, which is in the
        // last column, so it becomes 11. Index 0 gives -1 and becomes 5.
        case 2:
            result = index - 1;
            if (result < 0)
            {
                result += cols;
            }
            else if (result % cols == cols - 1)
            {
                result += cols;
            }
            if (result > lastItem)
            {
                result = lastItem;
            }
            return result;
        
        // Right wraps to the start of the row. For example, index 5 gives 6, which is a multiple
        // of 6, so it becomes 0. Index 11 gives 12, past the last item, so 12 - (11 % 6 + 1) = 6.
        // With the stage grid, index 15 gives 16 - 4 = 12.
        case 3:
            result = index + 1;
            if (result > lastItem)
            {
                result -= lastItem % cols + 1;
            }
            else if (result % cols == 0)
            {
                result -= cols;
            }
            return result;
        
        // Direction 4 keeps the index. Any unlisted direction code returns 0.
        case 4:
            result = index;
            break;
        }
        return result;
    }
    
    
    /**
     * Column is index % columns. For example, on the board index 7 is column 1, so x = 25 + 38 =
     * 63.
     */
    private int columnX(int index)
    {
        return this.originX + index % this.columns * this.cellWidth;
    }
    
    
    /**
     * Row is index / columns. For example, on the board index 7 is row 1, so y = 80 + 42 = 122.
     */
    private int rowY(int index)
    {
        return this.originY + index / this.columns * this.cellHeight;
    }
    /**
     * Runs at class initialisation, so Engine.screenWidth must already be set when MenuScreen is
     * first loaded. For example, a width of 240 gives margins of 12 and 31 - 1 = 30.
     */
    static
    {
        slideMarginX = Engine.screenWidth * 5 / 100;
        slideMarginY = Engine.screenWidth * 13 / 100 - 1;
    }
    
}
