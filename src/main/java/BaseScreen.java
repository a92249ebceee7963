/**
 * Base of every screen. GameCanvas calls handleInput (a key this frame), update and render on the
 * current screen, changeState(-1) when it leaves, cleanup for the minigames and pause when the
 * canvas is covered.
 *
 * The dispatch is written once here: a screen that opens a sub-screen (the minigames and their
 * pause menu PauseMenu) keeps its own hooks handleKey, updateGame and paintGame, and while the
 * sub-screen is open (screenType 1) the calls go to the sub-screen instead, drawn over the screen.
 * A sub-screen closes when screenType leaves 1, or when it sets its own nextScene to 2. The other
 * screens take GameCanvas's calls directly.
 */
abstract class BaseScreen {
    static String debugText;
    /** Slot animations advance when this is 0. */
    static int tickPhase;
    /** 1 while a sub-screen is open; shared by every screen. */
    static int screenType;
    /**
     * Entry 0 is the character bought from the start (SaveData.save reads it as
     * MenuScreen.startCharacters; declared here so that reading it does not initialize MenuScreen
     * before the screen size is set).
     */
    static int[] startCharacters = {0};

    int state;
    /** The flag each screen is constructed with. */
    boolean interactive;
    int frame;
    int animTick;
    int nextScene;
    boolean loaded;
    BaseScreen subScreen;
    Sprite effectSprite;

    final BaseScreen openSubScreen() {
        // A sub-screen is forgotten here the first time it is found closed. It then gets no
        // further calls, even if screenType goes back to 1. Every dispatch below passes through
        // this check.
        if (subScreen != null && (screenType != 1 || subScreen.nextScene == 2))
            subScreen = null;
        return subScreen;
    }

    void handleInput() {
        if (openSubScreen() != null)
            subScreen.handleInput();
        else
            handleKey();
    }

    void update() {
        if (openSubScreen() != null)
            subScreen.update();
        else
            updateGame();
    }

    void render() {
        // The screen paints every frame, also while a sub-screen is open, so the sub-screen always
        // lands on top of it.
        paintGame();
        if (openSubScreen() != null)
            subScreen.render();
    }

    void handleKey() {
    }

    void updateGame() {
    }

    void paintGame() {
    }

    void setState(int newState) {
        // setState only stores the state. Screens that react to a change override it, and
        // changeState reaches those overrides too.
        state = newState;
    }

    /** Another name of setState. */
    final void changeState(int newState) {
        setState(newState);
    }

    /** A minigame is left: the next one starts with its retries unused. */
    void cleanup() {
        ResultScreen.retryCount = 0;
    }

    void pause() {
    }

    void onSelect(int item) {
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    /** Once loaded, the screen's purchase effect (the effect sheet MinigameScreen uses) is there. */
    final void setLoaded(boolean loaded) {
        this.loaded = loaded;
        // The sheet loads only on the first true. setLoaded(false) leaves it in place, and only
        // freeResources lets it go.
        if (loaded && effectSprite == null)
            effectSprite = new Sprite(GameUtil.loadSprite(49, true));
    }

    final void freeResources() {
        // Dropping the reference before System.gc lets the sheet be reclaimed, and the next
        // setLoaded(true) loads it again.
        effectSprite = null;
        System.gc();
    }

    static void drawBackground(int x, int y, int w, int h, boolean unused, boolean fill) {
        GameUtil.drawBackground(x, y, w, h, unused, fill);
    }

    // ---- the minigame frame (MinigameScreen's states and the results' calls) ----

    /**
     * The minigame's load step in state 1007, one per update; MinigameScreen.checkConfirm sets it to
     * 100 once the steps are done, and the next update starts the game.
     */
    int loadStep;
    /**
     * The level played. GameLevel and ModeScreen9 count from 1; GameScreen counts from 0 while
     * playing and from 1 once the results are up. ResultScreen offers to go on above level 1.
     */
    int levelNumber;
    /** The points of the run; the results show them scaled as the base score. */
    int points;
    /** ModeScreen9's climb: height gained in the level, and the level's height. */
    int distance;
    int progress;
    /** Set by MinigameScreen.startPause while the level-up banner runs. */
    boolean paused;
    /** ResultScreen clears it before going on at the current level; no minigame reads it. */
    int focusIndex;
    /** ResultScreen drops them before leaving for the board; no minigame sets them. */
    Object mapSprites, mapData;

    /** ResultScreen's "go on at the current level"; each minigame overrides it. */
    void startLevel() {
    }

    /** ResultScreen's "restart the game"; each minigame overrides it. */
    void restartGame() {
    }

    /**
     * The loading frame of state 1007: a bar of step out of steps, and once the steps are done the
     * prompt for the key that starts the game. game is the minigame's id.
     */
    final void paintLoading(int step, int steps, int game) {
        int w = GameUtil.screenWidth * 60 / 100;
        int x = GameUtil.centerX - (w >> 1);
        // The bar sits 40 pixels above the bottom edge, and the key prompt 12 pixels below the
        // bar.
        int y = GameUtil.screenHeight - 40;
        drawBackground(0, 0, GameUtil.screenWidth, GameUtil.screenHeight, false, true);
        GameUtil.graphics.setColor(0x405080);
        GameUtil.graphics.fillRect(x, y, w, 5);
        GameUtil.graphics.setColor(0xffcc00);
        // Math.min keeps the filled part inside the track once step passes steps, and steps must
        // be above 0. On a 240-wide screen w is 144, and step 3 of 4 fills 108 pixels.
        GameUtil.graphics.fillRect(x, y, w * Math.min(step, steps) / steps, 5);
        if (step >= steps)
            GameUtil.drawHint(GameUtil.centerX, y + 12);
    }

    /** Clears the frame to black when fill is set (MinigameScreen.enterLevel). */
    final void clearScreen(boolean fill) {
        if (fill) {
            GameUtil.graphics.setColor(0);
            GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
    }

    /** Starts or stops the view's shake (MinigameScreen.enterLevel). */
    final void resetView(boolean shake) {
        GameUtil.shaking = shake;
    }
}
