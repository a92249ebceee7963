import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The system-font drawer SpriteSheet uses for characters its charMap sends above 255: one
 * character in the Graphics' current colour, its top left at x, y.
 */
final class CharFont {
    /**
     * One font is made per drawer. It is set on the Graphics for every character, as other drawing
     * may have changed it.
     */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    final void drawChar(Graphics g, char ch, int x, int y) {
        g.setFont(font);
        g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
