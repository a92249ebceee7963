import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A font over a SpriteSheet (its `sheet`), and the game's texts by id. The font's character map
 * is its own resource; SpriteSheet draws the characters it maps above 255 with SpriteSheet.font.
 * The colour is the sheet's palette page; the line gap is the sheet's lineGap.
 */
final class TextRenderer {
    /** Texts by id: line n of the resource /d/text is text n. */
    static String[] texts;

    SpriteSheet sheet;

    /** Font sprite spriteId; mapId holds its charMap as 16-bit little-endian numbers. */
    TextRenderer(int spriteId, int mapId) {
        prepare();
        sheet = GameUtil.loadSprite(spriteId, true);
        byte[] map = GameUtil.loadBytes(mapId, true);
        // Two bytes per entry, so an odd last byte in the map is ignored.
        sheet.charMap = new short[map.length >> 1];
        // Low byte first. For example, bytes 0x41 then 0x01 give 0x0141 (321); the cast keeps the
        // low 16 bits, so sign extension of the high byte has no effect.
        for (int i = 0; i < sheet.charMap.length; i++)
            sheet.charMap[i] = (short) ((map[i << 1] & 0xFF) | (map[(i << 1) + 1] << 8));
    }

    /** Reads the texts once and makes the system-font drawer. */
    static void prepare() {
        if (SpriteSheet.font == null)
            SpriteSheet.font = new CharFont();
        // The text file is read at most once per run; the font is still created on every call if
        // it is missing.
        if (texts != null)
            return;
        try {
            InputStream in = TextRenderer.class.getResourceAsStream("/d/text");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Stops on a read of 0 or -1, so the whole stream is copied before decoding.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            // Splits on '\n' only; a '\r' before it stays at the end of the line.
            for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1)
                lines.addElement(all.substring(start, end));
            // The piece after the last newline is always added, so a file ending in '\n' gives one
            // extra empty text at the end.
            lines.addElement(all.substring(start));
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (Exception e) {
            // Any failure, including a missing resource, leaves an empty array that is never
            // re-read, so every later getText throws.
            texts = new String[0];
        }
    }

    static String getText(int id) {
        prepare();
        // An id at or past the number of lines throws ArrayIndexOutOfBoundsException.
        return texts[id];
    }

    /** The texts have no placeholder, so the value is appended. */
    static String format(String s, String value) {
        return s + " " + value;
    }

    static String format(String s, int value) {
        return format(s, "" + value);
    }

    /** Breaks s with '|' between words so no line of the body font is wider than width. */
    static String wrap(String s, int width) {
        SpriteSheet font = GameUtil.textRenderer.sheet;
        StringBuffer out = new StringBuffer();
        String line = "";
        int start = 0;
        // Uses <= so the word after the last space, or all of s when it has no space, is still
        // taken. Empty s gives "".
        while (start <= s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0)
                end = s.length();
            String word = s.substring(start, end);
            // Two spaces in a row give an empty word, which still adds a space to the line.
            String longer = line.length() == 0 ? word : line + " " + word;
            font.measureText(longer);
            // maxLineWidth holds the width measureText just found. The first word of a line is
            // always kept even if wider than width, so one long word is never split.
            if (line.length() > 0 && SpriteSheet.maxLineWidth > width) {
                out.append(line).append('|');
                line = word;
            } else {
                line = longer;
            }
            start = end + 1;
        }
        return out.append(line).toString();
    }

    // ---- state ----

    final void reset() {
        sheet.lineGap = 1;
        setColor(0);
    }

    final void resetColor() {
        setColor(0);
    }

    /** The next paragraph measures its line breaks afresh. */
    final void resetScroll() {
        SpriteSheet.linesComputed = false;
    }

    /** The gap between lines, in pixels. */
    final void setAlign(int gap) {
        sheet.lineGap = gap;
    }

    /** The colour: the palette page that SpriteSheet.drawText picks glyph colours by. */
    final void setColor(int color) {
        sheet.setCurrentPage(color);
    }

    // ---- measuring ----

    final int getLineHeight() {
        return SpriteSheet.lineHeight;
    }

    final int stringWidth(String s) {
        sheet.measureText(s);
        // maxLineWidth is static and shared, so it is read straight after measureText, before any
        // other measuring.
        return SpriteSheet.maxLineWidth;
    }

    final int stringWidth(int id) {
        return stringWidth(getText(id));
    }

    // ---- one line at x, y by a Graphics anchor ('|' breaks lines) ----

    final void drawText(Graphics g, String s, int x, int y, int anchor) {
        sheet.drawText(g, s, x, y, anchor);
    }

    final void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawText(g, getText(id), x, y, anchor);
    }

    /** In the given colour for this call only. */
    final void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        int saved = sheet.getCurrentPage();
        setColor(color);
        drawText(g, s, x, y, anchor);
        // Puts the earlier page back, so this call leaves the caller's colour as it was.
        setColor(saved);
    }

    final void drawText(Graphics g, int id, int x, int y, int anchor, int color) {
        drawText(g, getText(id), x, y, anchor, color);
    }

    // ---- a paragraph wrapped to a w x h box; scroll moves it up, cycling when loop is set ----

    final void drawText(Graphics g, String s, int x, int y, int w, int h, int scroll, int anchor, boolean loop) {
        // MenuScreen draws its empty notice box with no text.
        if (s == null)
            return;
        sheet.drawParagraph(g, s, x, y, w, h, scroll, loop, anchor);
    }

    final void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor, boolean loop) {
        drawText(g, s, x, y, w, h, 0, anchor, loop);
    }

    final void drawText(Graphics g, int id, int x, int y, int w, int h, int anchor, boolean loop) {
        drawText(g, getText(id), x, y, w, h, 0, anchor, loop);
    }
}
