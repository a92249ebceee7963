/*
 * Full-screen MIDP canvas that draws and drives a paged text dialog whose data and state live in
 * an AdDialog instance, reached through static accessors. Taps in the bottom strip become soft-key
 * codes and go to keyPressed, which first scrolls the line buffer and then acts on AdDialog's
 * current state. The run loop puts the canvas on the display on its first pass and repaints at
 * most once per repaint delay. layoutText fills the shared line buffer that paint draws, so it
 * must run before any text can appear.
 */
package com.jaldania;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class DialogCanvas extends Canvas implements Runnable {

    /**
     * Set when the device reports key code -6 as the DOWN game action; keyPressed then treats -6
     * as a scroll down instead of a soft key.
     */
    private boolean leftSoftKey;
    private final AdDialog game;

    private DialogCanvas(AdDialog g) {
        this.game = g;
        this.setFullScreenMode(true);
        try {
            // getGameAction throws IllegalArgumentException for a code the device does not know,
            // so the probe is wrapped and a failure leaves the flag false.
            if (this.getGameAction(-6) == 6) {
                leftSoftKey = true;
            }
        } catch (Exception e) {
        }
    }

    DialogCanvas(AdDialog g, UpdateThread unused) {
        this(g);
    }

    protected final void pointerPressed(int x, int y) {
        int w = this.getWidth();

        // Only taps in the bottom 20-pixel strip count, the same strip paint leaves white; with
        // width 240, x 1 to 79 acts as code -21, x 161 to 239 as -22, and the middle third is
        // ignored.
        if (y > this.getHeight() - 20) {
            if (x > 0 && x < w / 3) {
                this.keyPressed(-21);
            } else if (x > (w << 1) / 3 && x < w) {
                this.keyPressed(-22);
            }
        }
    }

    protected final void keyPressed(int code) {
        // Map raw key codes to actions; 126 and 127 stand for the two soft keys
        int ga;

        switch (code) {

            case -22:
            case -7:
            case 22:
            case 127:
                // When the soft keys are swapped, 126 and 127 trade places; paint swaps the two
                // corner icons under the same flag.
                ga = AdDialog.isSoftKeysSwapped(this.game) ? 126
                        : 127;
                break;
            case -21:
            case 21:
            case 126:
                ga = AdDialog.isSoftKeysSwapped(this.game) ? 127
                        : 126;
                break;
            // These codes always give 127, whatever the swap flag.
            case -8:
            case -11:
                ga = 127;
                break;
            case -6:
                ga = this.leftSoftKey ? 6
                        : (AdDialog.isSoftKeysSwapped(this.game) ? 127
                        : 126);
                break;
            default:
                // FIRE (game action 8) is treated like the 126 soft key; any other code passes
                // through as its plain game action, such as UP (1) or DOWN (6).
                ga = this.getGameAction(code) == 8 ? 126 : super.getGameAction(code);
                break;
        }
        // Scrolling is clamped: DOWN moves only while lines remain below the page, and UP only
        // while the first visible line is past zero.
        if (ga == 6) {
            if (AdDialog.getFirstVisible(this.game) + AdDialog.getVisibleCount(this.game) < AdDialog.getLineCount(this.game)) {
                AdDialog.scrollDown(this.game);
            }
        } else if (ga == 1) {
            if (AdDialog.getFirstVisible(this.game) > 0) {
                AdDialog.scrollUp(this.game);
            }
        }

        // After scrolling, the same action is applied to the dialog state; states 2 and 3, which
        // are set below while opening, ignore keys.
        switch (AdDialog.getState()) {
            case 0:
            case 5:
                if (ga == 126) {
                    AdDialog.setState(this.game, (byte) 2);
                    AdDialog.openFirst(this.game);
                } else if (ga == 127) {
                    AdDialog.navigate(this.game, false);
                }
                return;
            case 6:
            case 1:
                if (ga == 126) {
                    AdDialog.setState(this.game, (byte) 3);
                    AdDialog.openSecond(this.game);
                } else if (ga == 127) {
                    AdDialog.navigate(this.game, false);
                }
                return;
            case 4:
                if (ga == 126) {
                    AdDialog.navigate(this.game, true);
                }
                return;
            case 7:
                if (ga == 126) {
                    AdDialog.activateOption(this.game);
                }
                return;
            case 2:
            case 3:
            default:
        }
    }

    protected final void paint(Graphics g) {
        AdDialog.setScreenWidth(this.game, this.getWidth());
        AdDialog.setScreenHeight(this.game, this.getHeight());
        // Slots 2 and 3 of the shared bounds array are refreshed with the dialog size on every
        // paint, so a size change shows up in the next frame.
        AdDialog.getBounds(this.game)[2] = AdDialog.getWidth(this.game);
        AdDialog.getBounds(this.game)[3] = AdDialog.getHeight(this.game);
        g.setFont(AdDialog.getFont(this.game));

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, AdDialog.getWidth(this.game), AdDialog.getHeight(this.game));
        g.setColor(0);
        // The black band starts at y 24 and is 44 pixels shorter than the screen, leaving a
        // 24-pixel white title strip at the top and a 20-pixel white soft-key strip at the bottom.
        g.fillRect(0, 24, AdDialog.getWidth(this.game), AdDialog.getHeight(this.game) - 24 - 20);

        if (AdDialog.getBackgroundImage(this.game) != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
            g.drawImage(AdDialog.getBackgroundImage(this.game), AdDialog.getWidth(this.game) >> 1, AdDialog.getHeight(this.game) >> 1, 3);
        }
        if (AdDialog.getTitleImage(this.game) != null) {
            AdDialog.drawIcon(this.game, g, AdDialog.getTitleImage(this.game), AdDialog.getWidth(this.game) >> 1, 22, 33, AdDialog.getTitleDx(this.game), AdDialog.getTitleDy(this.game));
        }

        // Anchor 36 is LEFT|BOTTOM and anchor 40 below is RIGHT|BOTTOM; the swap flag chooses
        // which image sits in each corner.
        if ((AdDialog.isSoftKeysSwapped(this.game) ? AdDialog.getLeftImage(this.game) : AdDialog.getRightImage(this.game)) != null) {
            AdDialog.drawIcon(this.game, g, AdDialog.isSoftKeysSwapped(this.game) ? AdDialog.getLeftImage(this.game) : AdDialog.getRightImage(this.game), 2, AdDialog.getHeight(this.game) - 2, 36, AdDialog.getIconDx(this.game), AdDialog.getIconDy(this.game));
        }

        if ((AdDialog.isSoftKeysSwapped(this.game) ? AdDialog.getRightImage(this.game) : AdDialog.getLeftImage(this.game)) != null) {
            AdDialog.drawIcon(this.game, g, AdDialog.isSoftKeysSwapped(this.game) ? AdDialog.getRightImage(this.game) : AdDialog.getLeftImage(this.game), AdDialog.getWidth(this.game) - 2, AdDialog.getHeight(this.game) - 2, 40, AdDialog.getIconDx(this.game), AdDialog.getIconDy(this.game));
        }

        final int x = AdDialog.getWidth(this.game) >> 1;
        g.setColor(0xffffff);
        // Drawing starts at y 26, just under the title strip, with anchor HCENTER|TOP (17), and
        // stops at the line count, at the end of the page or at the first null slot.
        for (int y = 26, j = AdDialog.getFirstVisible(this.game); j < AdDialog.getLineCount(this.game) && j < AdDialog.getFirstVisible(this.game) + AdDialog.getVisibleCount(this.game) && AdDialog.getLines(this.game)[j] != null; ++j) {
            AdDialog.drawLine(this.game, g, AdDialog.getLines(this.game)[j], x, y, 17, AdDialog.getLineDx(this.game), AdDialog.getLineDy(this.game));
            y += AdDialog.getLineHeight(this.game);
        }

        // The up and down arrows use the same tests as the scroll clamp in keyPressed.
        if (AdDialog.getFirstVisible(this.game) > 0) {
            AdDialog.drawArrow(this.game, g, true, AdDialog.getLineDx(this.game), AdDialog.getLineDy(this.game));
        }

        if (AdDialog.getFirstVisible(this.game) + AdDialog.getVisibleCount(this.game) < AdDialog.getLineCount(this.game)) {
            AdDialog.drawArrow(this.game, g, false, AdDialog.getLineDx(this.game), AdDialog.getLineDy(this.game));
        }
    }

    public final void run() {
        while (AdDialog.isRunning(this.game)) {
            // A repaint happens only when the last one is older than the repaint delay.
            if (AdDialog.getLastRepaint(this.game) < System.currentTimeMillis() - AdDialog.getRepaintDelay(this.game)) {
                // The display is fetched once, and this canvas is made current on the first
                // repaint pass.
                if (AdDialog.getDisplay(this.game) == null) {
                    AdDialog.setDisplay(this.game, Display.getDisplay(AdDialog.getMidlet(this.game)));
                    AdDialog.getDisplay(this.game).setCurrent(this);
                }
                this.repaint();
                // serviceRepaints blocks until paint has finished, so the frame is complete before
                // the thread sleeps.
                this.serviceRepaints();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // Wraps the text into the line buffer by character width and explicit line breaks
    static void layoutText(DialogCanvas g, String text) {
        AdDialog.clearLines(g.game);
        // Page size is the number of lines that fit in the black band; with height 320 and line
        // height 16 it is (320 - 44) / 16 = 17.
        AdDialog.setPageSize(g.game, (g.getHeight() - 24 - 20) / AdDialog.getLineHeight(g.game));

        for (int j = 0; j < AdDialog.getLines(g.game).length; ++j) {
            AdDialog.getLines(g.game)[j] = null;
        }
        // Holds the usable line width: the screen width minus 12 pixels.
        int textH = g.getWidth() - 12;
        int lineIdx = 0;
        int curW = 0;
        int textLen = text.length();
        char[] str = text.toCharArray();
        StringBuffer chunk = new StringBuffer();

        for (int i = 0; i < textLen; i++) {
            char ch;
            // A newline ends the current line even when it is empty, so two newlines in a row give
            // a blank line.
            if ((ch = str[i]) == '\n') {
                curW = 0;
                AdDialog.getLines(g.game)[lineIdx++] = chunk.toString();
                chunk.setLength(0);
            } else {
                int chW = AdDialog.getFont(g.game).charWidth(ch);
                curW += chW;
                // With width 240 the limit is 228; at 6 pixels per character, 38 fit and the 39th
                // starts the next line, whose width then begins at that character's width.
                if (curW > textH) {
                    curW = chW;
                    // Each flush writes the next slot of the line buffer, which must hold every
                    // wrapped line, or the write throws ArrayIndexOutOfBoundsException.
                    AdDialog.getLines(g.game)[lineIdx++] = chunk.toString();
                    chunk.setLength(0);
                    chunk.append(ch);
                } else {
                    chunk.append(ch);
                }
            }
        }
        // A trailing partial line is kept only if it is not empty, so empty text gives a line
        // count of zero.
        if (chunk.length() > 0) {
            AdDialog.getLines(g.game)[lineIdx++] = chunk.toString();
            chunk.setLength(0);
        }
        AdDialog.setLineCount(g.game, lineIdx);
    }
}
