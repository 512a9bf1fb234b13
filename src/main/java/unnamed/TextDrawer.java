package unnamed;

import java.util.Vector;

/**
 * Draws text with BitmapFont onto AppContext.graphics. The colour is a row of
 * BitmapFont.colorTable: 0 red (selection), 1 black, 2 white. Anchors: 0 left, 2 right, 8 centre.
 */
public final class TextDrawer {

    static {
        setColor(1);
    }

    public static void setColor(int row) {
        BitmapFont.palette = BitmapFont.colorTable[row];
    }

    // Glyphs are drawn 2 pixels below y, so a line is the glyph height plus 2.
    public static int lineHeight() {
        return BitmapFont.cnGlyphSize + 2;
    }

    public static int textWidth(String s) {
        return BitmapFont.measureWidth(s);
    }

    public static void drawText(String s, int x, int y) {
        drawText(s, x, y, 0);
    }

    public static void drawText(String s, int x, int y, int anchor) {
        if (anchor == 2) {
            x -= textWidth(s);
        } else if (anchor == 8) {
            x -= textWidth(s) / 2;
        }
        // Each character advances by its measured width, so drawn text matches textWidth.
        for (int i = 0; i < s.length(); i++) {
            BitmapFont.drawText(AppContext.graphics, s.substring(i, i + 1), x, y, 0);
            x += BitmapFont.measureWidth(s, i, i + 1);
        }
    }

    // Left-aligned in colour row color, which stays the current colour.
    public static void drawText(String s, int x, int y, byte color) {
        drawAligned(s, x, y, color, 0);
    }

    public static void drawAligned(String s, int x, int y, byte color, int anchor) {
        setColor(color);
        drawText(s, x, y, anchor);
    }

    public static void drawLines(String[] lines, int x, int y) {
        for (int i = 0; i < lines.length; i++) {
            drawText(lines[i], x, y + i * lineHeight());
        }
    }

    /**
     * Breaks text into lines no wider than width: at each "\n", else at the last space that fits,
     * else inside a word wider than the box. Always returns at least one line.
     */
    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String s = end < 0 ? text.substring(start) : text.substring(start, end);
            int lineStart = 0;
            int lastSpace = -1;
            int w = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ') {
                    lastSpace = i;
                }
                w += BitmapFont.measureWidth(s, i, i + 1);
                // Repeats when the rest after a space break is still too wide: it ends inside a word.
                while (w > width && i > lineStart) {
                    int cut = lastSpace > lineStart ? lastSpace : i;
                    lines.addElement(s.substring(lineStart, cut));
                    lineStart = cut == lastSpace ? cut + 1 : cut;
                    lastSpace = -1;
                    w = BitmapFont.measureWidth(s, lineStart, i + 1);
                }
            }
            lines.addElement(s.substring(lineStart));
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
