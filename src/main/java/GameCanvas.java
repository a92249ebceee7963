/*
 * Runs the game's single canvas: the constructor loads saved data, opens the title screen and
 * starts a thread whose loop repaints at a fixed pace, and each paint does one frame of work. A
 * paint first checks whether the canvas is covered and pauses or resumes, then waits out a short
 * resume delay, passes the latest key to the current screen, updates it, applies screen shake and
 * renders it. Key callbacks only record state in static fields that the next paint reads, so input
 * is handled on the painting side. While MediaManager reports it has started, keys go to
 * CameraScreen and paint draws a loading view instead of the screen. Screens are swapped through
 * setScreen, which releases the old screen before building the new one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable, GameConstants {
    static GloftRRR3 midlet;
    static BaseScreen currentScreen;
    static int pendingKey;
    static Thread gameThread;
    /**
     * Makes the next paint pass input to the screen even with no key held; paint clears it.
     */
    static boolean repaintRequested;
    /**
     * Set by paint when the clip is smaller than the full screen and cleared when it is full
     * again; while set, paint draws only the black pause text.
     */
    static boolean paused = false;

    static boolean repaintDone;
    /**
     * Paints still to delay after a resume: resumeGame sets it to 5, each paint sleeps 50 ms and
     * lowers it by one, and the last step restores the saved screen.
     */
    static int transitionCounter;
    /**
     * True between pauseGame and resumeGame; while set, paint returns after the pause and
     * countdown checks, without input, update or render.
     */
    static boolean suspended;

    public GameCanvas(GloftRRR3 gloftrrr3) {
        setFullScreenMode(true);
        midlet = gloftrrr3;
        SaveData.load();
        GameUtil.initScreen(240, 320);
        // Built directly rather than through ScreenLoader, so screenId becomes 12 and createScreen
        // gives the title screen.
        setScreen(12, false);
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run() {
        while (true) {
            long l = System.currentTimeMillis();
            // While MediaManager has started, the loop paints every 500 ms; l is not reset here,
            // so that sleep counts toward the frame time and the throttle below adds no wait.
            if (MediaManager.isStarted()) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException interruptedexception2) {
                }
            } else {
                // Otherwise any key left for CameraScreen is dropped and the frame timing starts
                // afresh.
                CameraScreen.pendingKey = 0;
                l = System.currentTimeMillis();
            }
            repaint();
            serviceRepaints();
            // Throttles each pass to frameDelayMs: with the default 100 ms and a 30 ms frame it
            // sleeps 70 ms, and a frame over 100 ms gets no sleep.
            if (frameDelayMs > 0) {
                lastFrameTime = System.currentTimeMillis() - l;
                long l1;
                if ((l1 = frameDelayMs - lastFrameTime) >= 0L) {
                    try {
                        Thread.sleep(l1);
                    } catch (InterruptedException interruptedexception) {
                    }
                }
            }
            frameCount++;
            totalElapsed += System.currentTimeMillis() - l;
        }
    }

    /**
     * Only records the key; the screen sees it in the next paint as GameUtil.keyCode.
     */
    protected final void keyPressed(int i) {
        if (MediaManager.isStarted()) {
            CameraScreen.pendingKey = i;
            return;
        }
        pendingKey = i;
        GameUtil.onKeyPressed();
        GameUtil.keyDown = true;
    }

    protected final void keyReleased(int i) {
        // Release sets a marker, so that a press released before any paint is still handled once;
        // a press a paint has handled already ends here, and is not handled again. Only the release
        // of the key pressed last ends a press.
        if (i != pendingKey)
            return;
        GameUtil.keyUp = true;
        if (GameUtil.keyHandled)
            GameUtil.keyDown = false;
    }

    /**
     * The order of steps matters: the early returns for paused, suspended and a started
     * MediaManager skip input, update and render for that frame.
     */
    public final void paint(Graphics graphics) {
        int i;
        // a clip smaller than the full screen means the canvas is covered
        if (graphics.getClipHeight() != 320
				|| graphics.getClipWidth() != 240)
            i = 1;
        else
            i = 0;
        // Only a change of covered state acts, so pauseGame and the capture stop run once per
        // covering rather than every frame.
        if (i != 0 && !paused) {
            pauseGame();
            paused = true;
            // In state 1011 the capture is stopped when covered and restarted when uncovered; if
            // restarting throws, the screen falls back to state 1000.
            if (currentScreen.state == 1011)
                try {
                    MediaManager.stopCapture();
                    CameraScreen.snapshotConfirmed = false;
                } catch (Exception exception1) {
                    exception1.printStackTrace();
                }
        } else if (i == 0 && paused) {
            resumeGame();
            paused = false;
            if (currentScreen.state == 1011)
                try {
                    MediaManager.startCapture(GloftRRR3.instance, midlet);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    currentScreen.setState(1000);
                }
        }
        if (paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Text 233 is drawn with anchor 17, horizontally centred at x 120 near the top, on a
            // black screen; the renderer is created on the first pause only.
            TextRenderer.prepare();
            if (GameUtil.textRenderer == null)
                GameUtil.textRenderer = new TextRenderer(84, 92);
            String s = TextRenderer.getText(233);
            GameUtil.textRenderer.drawText(graphics, s, 120, 90,
                    240, 320, frameCount * 1, 17, true);
            return;
        }
        // The restore on the last step is skipped for screens below 12 and for screens 14 and 15.
        if (transitionCounter == 1) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException _ex) {
            }
            if (SaveData.screenId >= 12 && SaveData.screenId != 15
                    && SaveData.screenId != 14)
                GameUtil.restoreScreen();
            transitionCounter--;
        } else if (transitionCounter != 0) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException _ex) {
            }
            transitionCounter--;
        }
        if(GameCanvas.suspended) {
            try {
                Thread.yield();
                return;
            } catch(Exception e) {
                return;
            }
        }
        if (MediaManager.isStarted()) {
            CameraScreen.drawLoading(graphics);
            return;
        }
        // Input is passed on once per frame, either on a key press or when a repaint is requested;
        // a press is handled by the first frame that sees it, and repeats once held for 4 frames.
        if (GameUtil.keyDown && (!GameUtil.keyHandled || ++GameUtil.heldFrames > 3)
                || repaintRequested) {
            repaintRequested = false;
            GameUtil.keyCode = pendingKey;
            currentScreen.handleInput();
            GameUtil.keyHandled = true;
        }
        // A release marked by keyReleased ends the press only after this frame's input was passed
        // on, so a tap shorter than one frame is still seen.
        if (GameUtil.keyUp) {
            GameUtil.keyUp = false;
            GameUtil.keyDown = false;
        }
        currentScreen.update();
        GameUtil.graphics = graphics;
        // Shifts the drawing origin one pixel, alternating right and left each frame, until
        // shakeTick reaches shakeDuration.
        if (GameUtil.shaking) {
            if(GameUtil.shakeTick < GameUtil.shakeDuration) {
                if(GameUtil.shakeLeft) {
                    graphics.translate(1, 0);
                    GameUtil.shakeLeft = false;
                } else {
                    graphics.translate(-1, 0);
                    GameUtil.shakeLeft = true;
                }
            } else {
                GameUtil.shaking = false;
            }
            GameUtil.shakeTick++;
        }
        if (GameUtil.showFps) {
            long l1 = System.currentTimeMillis();
            if (fpsStartTime == 0L)
                fpsStartTime = System.currentTimeMillis();
            else if (l1 - fpsStartTime > 0L) {
                // Frames per second from the gap since the last paint: a 100 ms gap gives 2000 /
                // 200 = 10.
                long l = 2000L / (l1 - fpsStartTime << 1);
                // The debug line is rebuilt at most every 500 ms and shows FPS, then free and
                // total heap in thousands of bytes.
                if (l1 - fpsReportTime > 500L) {
                    fpsReportTime = l1;
                    BaseScreen.debugText = (new StringBuffer()).append("FPS ")
							.append(l).toString();
                    BaseScreen.debugText = (new StringBuffer())
							.append(BaseScreen.debugText)
							.append("|")
							.append(Runtime.getRuntime().freeMemory() / 1000L)
							.append("/")
							.append(Runtime.getRuntime().totalMemory() / 1000L)
							.toString();
                }
                fpsStartTime = l1;
            }
        }
        currentScreen.render();
        repaintDone = false;
    }

    public static long totalElapsed = 0L;
    public static long lastFrameTime = 0L;
    public static int frameCount = 0;
    public static long fpsStartTime = 0L;
    public static long fpsReportTime = 0L;
    /**
     * True only while the screen built last by createScreen has id 8.
     */
    static boolean bonusScreen = false;
    /**
     * Target period of one loop pass in milliseconds; zero or less turns the throttle off.
     */
    static int frameDelayMs = 100;

    static void exitGame() {
        GameUtil.shutdown();
        midlet.notifyDestroyed();
    }

    /**
     * With flag set a ScreenLoader is made for id i and screenId is left unchanged here; otherwise
     * the previous id is kept and the screen is built at once. The old screen is dropped and the
     * collector called before the new one is allocated.
     */
    static void setScreen(int i, boolean flag) {
        if (currentScreen != null) {
            // cleanup runs only while screenId is below 12, but every old screen gets
            // changeState(-1).
            if (SaveData.screenId < 12)
                currentScreen.cleanup();
            currentScreen.changeState(-1);
        }
        currentScreen = null;
        System.gc();
        if (flag) {
            currentScreen = new ScreenLoader(false, i);
            return;
        } else {
            SaveData.previousScreenId = SaveData.screenId;
            SaveData.screenId = i;
            currentScreen = createScreen(i);
            return;
        }
    }

    /**
     * Ids not listed, such as 13 and 16, give null; id 7 is the only screen built with true.
     */
    static BaseScreen createScreen(int i) {
        System.gc();
        if(i == 8) {
            GameCanvas.bonusScreen = true;
        } else {
            GameCanvas.bonusScreen = false;
        }
        switch (i) {
            case 8:
                return new GameScreen(false);

            case 12:
                return new TitleScreen(false);

            case 1:
                return new ModeScreen1(false);

            case 0:
                return new ModeScreen0(false);

            case 17:
                return MenuScreen.createScreen(false);

            case 5:
                return new GameLevel(false);

            case 6:
                return new ModeScreen6(false);

            case 7:
                return new ModeScreen7(true);

            case 14:
                return new MenuScreen(false);

            case 10:
                return new ModeScreen10(false);

            case 9:
                return new ModeScreen9(false);

            case 4:
                return new ModeScreen4(false);

            case 2:
                return new ModeScreen2(false);

            case 15:
                return new ModeScreen15(false);

            case 11:
                return new ModeScreen11(false);

            case 3:
                return new ModeScreen3(false);

            default:
                return null;
        }
    }
    /**
     * The system's hide and show notices go through the same pause and resume as a covered canvas.
     */
    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
        resumeGame();
    }

    /**
     * Clears input so no key stays held across the pause and stops sound, then picks a response by
     * screen state.
     */
    private static void pauseGame() {
        suspended = true;
        GameUtil.keyCode = -1;
        GameUtil.keyDown = false;
        GameUtil.keyUp = true;
        GameUtil.stopSound();
        Thread.yield();
        if (currentScreen != null && currentScreen.state == 3) {
            TitleScreen.selection = 1;
        } else if (SaveData.screenId >= 12
				|| currentScreen == null
				|| currentScreen.state == 1007
				|| currentScreen.state == 1000
				&& GameUtil.pauseBlocked) {
            if (SaveData.screenId == 12 && currentScreen != null) {
                if (currentScreen.state == 11)
                    SaveData.pauseRequested = 1;
                else if (currentScreen.state == 8)
                    SaveData.exitRequested = 1;
            }
        } else if (currentScreen.state == 1010) {
            CameraScreen.selectedOption = 1;
        } else if (currentScreen.state != 1011
				&& currentScreen.state != 1012) {
            // With a sub screen open or MediaManager started, only the sub menu cursors are set to
            // 1 and the screen is not paused.
            if (((BaseScreen) currentScreen).subScreen != null
					|| MediaManager.isStarted()) {
                PauseMenu.subIndex = 1;
                ResultScreen.subSelection = 1;
                return;
            }
            // The screen is paused only when more than 3 seconds have passed since
            // MediaManager.frameTime.
            if (System.currentTimeMillis() > MediaManager.frameTime
					+ 3000L) {
                currentScreen.pause();
                GameUtil.onGamePaused();
            }
        }
    }
    /**
     * Input does not go on at once: clearing suspended lets paint run, but the 5-step countdown
     * there delays each of the next frames by 50 ms.
     */
    private static void resumeGame() {
        if (SaveData.screenId >= 12) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException _ex) {
            }
        }
        repaintDone = true;
        transitionCounter = 5;
        suspended = false;
    }
}
