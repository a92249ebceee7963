/**
 * Shared base for minigame screens, with update, render and handleInput chosen by state number.
 * State 1000 runs the stage intro, or a first-play help panel. State 1002 runs the closing text
 * until ResultScreen opens as the sub screen, and state 1007 enters the level once loadStep is
 * 100. Other states defer to BaseScreen while the ObjectLayer ticks, and any open sub screen, such
 * as the PauseMenu from enterMenu, takes over update and render. The class also keeps a fixed pool
 * of collectibles in parallel arrays, a no-repeat random index picker, HUD helpers and a loader
 * for layer data held in byte resources.
 */
public abstract class MinigameScreen extends BaseScreen
{

    /**
     * Sound and input are cleared before the PauseMenu becomes the sub screen.
     */
    final void enterMenu()
    {
        GameUtil.stopSound();
        GameUtil.resetInput();
        screenType = 1;
        subScreen = new PauseMenu(false);
        GameUtil.setSoftKeys(2, 3);
    }

    final void enterTitle()
    {
        screenType = 1;
        subScreen = new ResultScreen(false);
    }

    /**
     * Only once index equals limit does fire (-5) or '5' (53) set loadStep to 100, which update
     * answers in state 1007 by calling enterLevel.
     */
    final void checkConfirm(int index, int limit)
    {
        if(index == limit)
        {
            if(GameUtil.keyCode == -5 || GameUtil.keyCode == 53)
                loadStep = 100;
        }
    }

    /**
     * createObjects must have run, since updateObjects at the end clears the ObjectLayer; stage
     * sprites load only if missing.
     */
    final void resetStage()
    {
        GameUtil.resetInput();
        frameCount = 0;
        loadImages();
        stageTextSprite.play(0, 3, false);
        stage = 0;
        stageBackSprite.setPalette(stage);
        updateObjects();
    }

    /**
     * Sets the active projectile and its scaled power value.
     * @param proj the projectile to activate
     * @param power base power value, scaled by the current screen
     * @param mass the projectile mass
     */
    final void setProjectile(Projectile proj, int power, int mass)
    {
        ResultScreen.mascot = proj;
        // Power is scaled by the screen's percentage: 50 on screenId 2 gives 50 * 40 / 100 = 20.
        ResultScreen.baseScore = scaleValue(power);
        ResultScreen.bonusCount = mass;
    }

    final void handleSelect()
    {
        // Only while the help panel is up does fire clear firstPlay and record the character flag;
        // after that, updateStage starts the intro.
        if(GameUtil.firstPlay)
        {
            switch(GameUtil.keyCode)
            {
            case -5: // '\uFFFB'
            case 53: // '5'
                GameUtil.setSoftKeys(1, 4);
                GameUtil.firstPlay = false;
                SaveData.setFlag(SaveData.character, true);
                break;
            }
        }
    }

    final void updateStage()
    {
        if(GameUtil.firstPlay)
            return;
        if(stageBackSprite == null || stageTextSprite == null)
            return;
        if(frameCount == 0)
            GameUtil.playSound(684, false);
        frameCount++;
        // The animation index is the stage number. When one finishes, the palette is set to that
        // stage number (only below 3), and a sound plays before stage increments: 693 when leaving
        // stage 2, 684 otherwise.
        int i = 0 + stage;
        if(stageTextSprite.isDone(i))
        {
            if(stage < 3)
                stageBackSprite.setPalette(stage);
            GameUtil.resetInput();
            if(0 + stage == 2)
                GameUtil.playSound(693, false);
            else
                GameUtil.playSound(684, false);
            stage++;
        } else
        {
            stageTextSprite.updateAnimation(0 + stage);
        }
        // The intro ends by time, not by stage: after 35 updates the state becomes 1001 whatever
        // stage is showing.
        if(frameCount > 34)
            changeState(1001);
    }

    final void paintStage()
    {
        // While firstPlay is set, the stage is replaced by a help panel with text 92 + character
        // and two numberFont frames.
        if(GameUtil.firstPlay)
        {
            waitTimer++;
            GameUtil.setSoftKeys(4, 3);
            int i = GameUtil.centerX;
            GameUtil.drawPanel(0, 20, 240, 275, 0);
            GameUtil.primaryFont.drawText(GameUtil.graphics, 185, GameUtil.centerX, 2, 17);
            GameUtil.textRenderer.setAlign(0);
            String s = TextRenderer.getText(92 + SaveData.character);
            GameUtil.textRenderer.setAlign(0);
            GameUtil.textRenderer.drawText(GameUtil.graphics, s, i, 111, GameUtil.screenWidth - 40, 163, GameCanvas.frameCount * 2, 17, true);
            GameUtil.numberFont.drawFrame(GameUtil.graphics, 19 + 2 + SaveData.character, GameUtil.screenWidth / 2, 49, 0);
            GameUtil.numberFont.drawFrame(GameUtil.graphics, 33, GameUtil.screenWidth / 2, 86, 0);
            GameUtil.drawHint(GameUtil.centerX, GameUtil.screenHeight * 90 / 100 - 3);
            return;
        }
        // Missing sprites are reloaded here, so painting before resetStage still draws.
        if(stageTextSprite == null || stageBackSprite == null)
            resetStage();
        stageBackSprite.drawFrame(GameUtil.graphics, 0, GameUtil.centerX, GameUtil.centerY, 20);
        stageTextSprite.drawFrame(GameUtil.graphics, 0 + stage, GameUtil.centerX, GameUtil.centerY, 20);
    }

    final void startEffect()
    {
        frameCount = 0;
        effectText = new Tweener(1);
        // A one-channel tween; paintEffectText uses value 0 as the text's y.
        effectText.start(0, 0, GameUtil.centerY, 50, 60, 60);
    }

    final void updateEffect()
    {
        effectText.step();
        frameCount++;
        // After 17 updates ResultScreen opens as the sub screen and the count restarts.
        if(frameCount == 17)
        {
            enterTitle();
            frameCount = 0;
        }
    }

    final void paintEffectText()
    {
        if(frameCount > 17)
            startEffect();
        // Character 8 gets text 175, and every other character gets 176.
        if(SaveData.character == 8)
            GameUtil.primaryFont.drawText(GameUtil.graphics, GameUtil.getTextId(175), GameUtil.centerX, effectText.valueAt(0), 17, 1);
        else
            GameUtil.primaryFont.drawText(GameUtil.graphics, GameUtil.getTextId(176), GameUtil.centerX, effectText.valueAt(0), 17, 1);
    }

    final void startPause()
    {
        // Saves immediately and zeroes the counter that updatePause and advanceTimer share.
        SaveData.save(false);
        paused = true;
        ticks = 0;
    }

    final void updatePause()
    {
        // ticks moves only in advanceTimer during render, so score gains one per update while
        // ticks is below 5, and paused clears only after render has pushed ticks past 7.
        if(ticks < 5)
            score++;
        if(ticks > 7)
            paused = false;
    }

    void advanceTimer()
    {
        drawTitle(40, 22, ticks);
        ticks++;
    }

    final void createObjects()
    {
        objects = new ObjectLayer(GameUtil.graphics);
    }

    final void updateObjects()
    {
        // ObjectLayer.update clears its list, dropping every actor.
        objects.update();
    }

    final void paintObjects()
    {
        // tick updates each actor and removes those whose state is -1; update calls this in states
        // 1001 and 1008.
        objects.tick();
    }

    final void disposeObjects()
    {
        // Afterwards objects is null, so neither states 1001/1008 nor resetStage may run again.
        objects.release();
        objects = null;
    }

    final void enterLevel()
    {
        clearScreen(false);
        resetView(false);
        GameUtil.setLooping(false);
        // objectSprite must exist before drawSprite, resetSprite, drawCollected or
        // updateObjectTimers run.
        objectSprite = new Sprite(GameUtil.loadSprite(76, true));
        objectSprite.play(0, true);
        GameUtil.showSoftKeys(true);
    }

    final int scaleValue(int i)
    {
        // Integer division truncates: 30 on screenId 6 gives 30 * 5 / 100 = 1. screenId must lie
        // in 0 to 11.
        return i * scoreScale[SaveData.screenId] / 100;
    }

    final void drawSprite(int i, int j)
    {
        objectSprite.drawAnimation(GameUtil.graphics, 0, i, j);
    }

    final void resetSprite()
    {
        objectSprite.updateAnimation(0);
    }

    static void drawLabelBar(int currentStar, int x, int y)
    {
        GameUtil.iconFont.drawFrame(GameUtil.graphics, 0, x, y + 4, 20);
        GameUtil.drawNumber(GameUtil.iconFont, currentStar, 1, x + 18 + 3, y + 1, 20);
    }

    final void drawGauge(int heightPercent, int x, int y)
    {
        GameUtil.drawNumber(GameUtil.iconFont, scaleValue(heightPercent), 22, x, y, 24);
    }

    static void drawNumber(int score, int x, int y)
    {
        int digits = 0;
        int tmp = score;
        // Counts decimal digits; 0 and negative scores count as 0 digits.
        for(; 0 < tmp; digits++)
            tmp /= 10;

        // Half the total width, 12 pixels per digit plus 21 for the icon: for 345, (36 + 21) / 2 =
        // 28, so the icon sits at x - 38 and the digits start at x - 16.
        int totalWidth = (digits * 12 + 21) / 2;
        GameUtil.iconFont.drawFrame(GameUtil.graphics, 33, x - totalWidth - 10, y + 7 - 9, 20);
        GameUtil.drawNumber(GameUtil.iconFont, score, 22, x + 12 - totalWidth, y, 20);
    }

    static void drawProgressBar(int current, int total, int x, int y)
    {
        // total must not be 0; a full bar is 32 pixels, so 3 of 4 gives 24.
        int barWidth = 32 * current / total;
        GameUtil.iconFont.drawFrame(GameUtil.graphics, 34, x, y, 20);
        if(0 > barWidth)
            return;
        // The clip limits the fill frame to a barWidth by 2 strip inside the border; the full 240
        // x 320 clip is restored afterwards.
        GameUtil.graphics.setClip(x + 1, y + 1, barWidth, 2);
        GameUtil.iconFont.drawFrame(GameUtil.graphics, 35, x, y, 20);
        GameUtil.graphics.setClip(0, 0, 240, 320);
    }

    final void initObjects(int size, int hitRadius)
    {
        // Slot i across all arrays is one object; hitMargin widens both the hit test and the
        // on-screen check.
        capacity = size;
        hitMargin = hitRadius;
        activeFlags = new boolean[size];
        modes = new int[size];
        xs = new int[size];
        ys = new int[size];
        timers = new int[size];
        spawnTypes = new int[size];
    }

    final void spawnObject(int x, int y, int spawnFlag)
    {
        // Takes the first free slot; with all slots active, the spawn is dropped.
        for(int i = 0; i < capacity; i++)
        {
            if(activeFlags[i])
                continue;
            spawnTypes[i] = spawnFlag;
            activeFlags[i] = true;
            // Type 0 is a collectible starting in mode 0. Any other type is an effect whose mode
            // is the type, and its sprite loads on first use. The timer keeps its old value, which
            // mode 0 never reads and setObjectType resets.
            if(spawnFlag == 0)
            {
                modes[i] = 0;
            } else
            {
                if(effectSprite == null)
                {
                    effectSprite = new Sprite(GameUtil.loadSprite(49, true));
                    effectSprite.play(0, 4, true);
                }
                modes[i] = spawnFlag;
            }
            xs[i] = x;
            ys[i] = y;
            break;
        }
    }

    final void setObjectType(int index, int type)
    {
        modes[index] = type;
        timers[index] = 0;
    }

    void updateObjectTimers()
    {
        // These flags advance the shared object and effect sprites once per call, however many
        // slots use them.
        boolean flag = true;
        boolean flag1 = true;
        for(int i = 0; i < capacity; i++)
        {
            if(!activeFlags[i])
                continue;
            if(spawnTypes[i] == 0)
            {
                timers[i]++;
                switch(modes[i])
                {
                case 0: // '\0'
                    if(flag1)
                    {
                        flag1 = false;
                        objectSprite.updateAnimation(0);
                    }
                    break;

                case 1: // '\001'
                    // A collected object lingers 5 updates after setObjectType zeroed its timer.
                    if(timers[i] >= 5)
                        activeFlags[i] = false;
                    break;
                }
                continue;
            }
            if(!flag)
                continue;
            flag = false;
            effectSprite.updateAnimation(0);
            effectSprite.updateAnimation(1);
            effectSprite.updateAnimation(2);
            effectSprite.updateAnimation(3);
            effectSprite.updateAnimation(4);
        }

    }

    final boolean tryHit(int hitX, int hitY, int maxDistance)
    {
        for(int i = 0; i < capacity; i++)
        {
            // Only active collectibles in mode 0 can be hit; the first within maxDistance +
            // hitMargin becomes collected, and the search stops there.
            if(!activeFlags[i] || spawnTypes[i] != 0 || modes[i] != 0)
                continue;
            if(GameUtil.overlaps(hitX, hitY, xs[i], ys[i], maxDistance + hitMargin))
            {
                int hitX1 = 0;
                setObjectType(i, 1);
                int i1 = getHitBonus();
                score += i1;
                if(i1 > 1)
                    objects.handlePointer(i1 - 2, hitX, hitY);
                return true;
            }
        }

        return false;
    }

    final void drawObjects(int offsetX, int offsetY)
    {
        for(int i = 0; i < capacity; i++)
        {
            // Collectibles use hitMargin as the screen margin and effects use 20; an effect of
            // type t plays animation t - 1.
            if(activeFlags[i])
                if(isOnScreen(xs[i] + offsetX, ys[i] + offsetY, hitMargin) && spawnTypes[i] == 0)
                {
                    if(modes[i] == 0)
                        drawSprite(xs[i] + offsetX, ys[i] + offsetY);
                    else
                        drawCollected(xs[i] + offsetX, ys[i] + offsetY, timers[i]);
                } else
                if(spawnTypes[i] != 0 && isOnScreen(xs[i] + offsetX, ys[i] + offsetY, 20))
                    drawEffectAt(xs[i] + offsetX, ys[i] + offsetY, spawnTypes[i] - 1);
        }

    }

    final void drawHud(int currentStar, int heightPercent)
    {
        drawLabelBar(currentStar, 4, 6);
        drawNumber(score, 110, 6);
        drawGauge(heightPercent, 230, 6);
    }

    final void drawEffectAt(int x, int y, int frameIndex)
    {
        effectSprite.drawAnimation(GameUtil.graphics, frameIndex, x, y);
    }

    static boolean isOnScreen(int x, int y, int margin)
    {
        if(y - margin > GameUtil.screenHeight || y + margin < 0)
            return false;
        // Bounds are inclusive and widened by margin: x -5 with margin 10 still counts.
        return x - margin <= GameUtil.screenWidth && x + margin >= 0;
    }

    static int getHitBonus()
    {
        return 1;
    }

    /**
     * The row stride is 2 when SaveData.level is non-zero and 1 otherwise.
     */
    static int gridIndex(int x, int y)
    {
        int rowStride = 1;
        if(0 != SaveData.level)
            rowStride = 2;
        // With level non-zero, (3, 2) gives 3 + 2 * 2 = 7.
        return x + y * rowStride;
    }

    final void initRandomOrder(int count)
    {
        availableFlags = null;
        availableFlags = new int[count];
        availableCount = count;
        for(int i = 0; i < count; i++)
            availableFlags[i] = 1;

    }

    /**
     * Picks the k-th still-available index at random and takes it out of the order. It returns 0
     * when nothing matches.
     */
    final int pickRandomIndex()
    {
        // k counts only available slots: with flags {1, 0, 1, 1} and k 1, index 0 uses up k, index
        // 1 is skipped, and index 2 is returned and cleared.
        int k = GameUtil.random(availableCount);
        availableCount--;
        for(int i = 0; i < availableFlags.length; i++)
        {
            if(1 != availableFlags[i])
                continue;
            if(0 == k)
            {
                availableFlags[i] = 0;
                return i;
            }
            k--;
        }

        return 0;
    }

    final void loadImages()
    {
        if(stageBackSprite == null)
            stageBackSprite = new Sprite(GameUtil.loadSpriteSheet(78, 7, true));
        if(stageTextSprite == null)
            stageTextSprite = new Sprite(GameUtil.loadSpriteSheet(79, 7, true));
    }

    final int[][][] buildLayers(int index, int rows[][])
    {
        int i;
        // index counts from 1, and 0 or less gives null. Row index - 1 needs at least 4 ids; its
        // first and fourth become the first and last of three picks.
        if((i = index - 1) < 0)
            return (int[][][])null;
        return buildLayers(pickDistinct(rows[i], 3, rows[i][0], rows[i][3]), 3);
    }

    static int[] pickDistinct(int idList[], int count, int first, int last)
    {
        int len = idList.length;
        if(count > len)
            count = len;
        int result[] = new int[count];
        for(int j = 0; j < count; j++)
            result[j] = -1;

        result[0] = first;
        result[count - 1] = last;
        int idx = 1;
        int attempts = 0;
        do
        {
            // duplicate counts slots differing from the drawn id, so it equals count only for a
            // new id. With {4, 7, 9, 2}, first 4 and last 2, drawing 9 fills the middle, while
            // drawing 4 retries. The list needs an id not yet chosen for the loop to end.
            int duplicate = 0;
            int index = GameUtil.random(len);
            for(int k = 0; k < count; k++)
                if(result[k] != idList[index])
                    duplicate++;

            if(duplicate == count)
            {
                result[idx] = idList[index];
                idx++;
            }
        } while(idx != count - 1);
        return result;
    }

    final int[][][] buildLayers(int rows[], int count)
    {
        frameCounts = new int[count];
        dataSizes = new int[count];
        int grid[][][] = new int[count][][];
        for(int i = 0; i < count; i++)
        {
            // Header: tile count at offset 0, size at 36, tiles from 50; each read advances
            // GameUtil.dataOffset, which readTile depends on.
            byte data[] = GameUtil.loadBytes(rows[i], true);
            GameUtil.dataOffset = 0;
            frameCounts[i] = GameUtil.readCount(data);
            GameUtil.dataOffset = 36;
            dataSizes[i] = GameUtil.readInt(data);
            grid[i] = new int[frameCounts[i]][];
            GameUtil.dataOffset = 50;
            for(int j = 0; j < frameCounts[i]; j++)
                grid[i][j] = readTile(data);

            // totalBytes is static and only grows, summing sizes over every call on every screen.
            totalBytes += dataSizes[i];
        }

        frameCounts = null;
        return grid;
    }

    static int[] readTile(byte data[])
    {
        int row[] = new int[8];
        // One byte then seven ints, read in order from the shared offset.
        row[0] = GameUtil.readByte(data);
        row[1] = GameUtil.readInt(data);
        row[2] = GameUtil.readInt(data);
        row[3] = GameUtil.readInt(data);
        row[4] = GameUtil.readInt(data);
        row[5] = GameUtil.readInt(data);
        row[6] = GameUtil.readInt(data);
        row[7] = GameUtil.readInt(data);
        return row;
    }

    /**
     * The states every minigame shares, around the game's own hooks: in 1000 the stage intro
     * takes the key, the update and the top of the frame; in 1002 the results' text runs until
     * it opens ResultScreen; in play the score popups move and the level-up banner runs, and the
     * soft key labelled pause opens the pause menu.
     */
    void handleInput()
    {
        // With no sub screen, keys go to handleSelect in state 1000, and any key state in 1001
        // opens the pause menu; everything else gets BaseScreen's handling.
        if(openSubScreen() == null && state == 1000)
            handleSelect();
        else if(openSubScreen() == null && state == 1001 && GameUtil.getKeyState() != 0)
            pause();
        else
            super.handleInput();
    }

    void update()
    {
        if(openSubScreen() != null)
        {
            super.update();
            return;
        }
        switch(state)
        {
        case 1000:
            updateStage();
            break;

        case 1002:
            updateEffect();
            break;

        case 1007:
            // the key that ends the loading enters the level before the game starts
            if(loadStep == 100)
                enterLevel();
            super.update();
            break;

        default:
            super.update();
            // ObjectLayer actors move only in states 1001 and 1008.
            if(state == 1001 || state == 1008)
                paintObjects();
            if(paused)
                updatePause();
            break;
        }
    }

    void render()
    {
        if(openSubScreen() != null)
        {
            super.render();
            return;
        }
        // The game is always painted first, with the intro, closing text or pause banner drawn
        // over it.
        paintGame();
        if(state == 1000)
            paintStage();
        else if(state == 1002)
            paintEffectText();
        else if(paused)
            advanceTimer();
    }

    /** GameCanvas pauses a minigame: the pause menu opens over it. */
    void pause()
    {
        enterMenu();
    }

    /**
     * The run is over (state 1002): the hero, the points and the score go to the results, and the
     * results' text starts; updateEffect opens ResultScreen when it is done.
     */
    final void showResults(Projectile hero, int points, int score)
    {
        setProjectile(hero, points, score);
        startEffect();
    }

    /** The level-up banner of advanceTimer, bobbing on alternate frames. */
    static void drawTitle(int x, int y, int frame)
    {
        // Even frames draw at y and odd frames 3 pixels higher.
        GameUtil.primaryFont.drawText(GameUtil.graphics, GameUtil.getText(210), x, y - frame % 2 * 3, 20);
    }

    /** A collected object, timer 0..4 steps after the catch: it rises as it goes. */
    final void drawCollected(int x, int y, int timer)
    {
        // Rises 4 pixels per step, reaching 16 above the spot at timer 4.
        objectSprite.drawAnimation(GameUtil.graphics, 0, x, y - timer * 4);
    }

    int frameCount;
    int ticks;
    int stage;
    GameScene scene;
    int waitTimer;
    Sprite extraSprite;
    Sprite stageBackSprite;
    Sprite stageTextSprite;
    Sprite objectSprite;
    Sprite effectSprite;
    int bonusCount;
    int score;
    int levelWidth;
    int levelHeight;
    int timeLeft;
    int lastBonus;
    int pendingBonus;
    Projectile mapDrawer;
    ObjectLayer objects;
    Tweener effectText;
    /**
     * Percent used by scaleValue, one entry per SaveData.screenId.
     */
    int scoreScale[] = {
        100, 20, 40, 80, 50, 100, 5, 100, 300, 30, 
        6, 50
    };
    int capacity;
    int hitMargin;
    boolean activeFlags[];
    int spawnTypes[];
    int modes[];
    int xs[];
    int ys[];
    int timers[];
    /**
     * 1 marks an index pickRandomIndex has not yet returned, and 0 one it has.
     */
    int availableFlags[];
    int availableCount;
    static int totalBytes;
    static int frameCounts[] = null;
    static int dataSizes[];

}
