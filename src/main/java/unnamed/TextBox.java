/*
 * Wraps a text to a box's inner width and shows the rows that fit, starting at firstLine, on a
 * highlight panel. Blinking arrows appear when more rows lie above or below. The constructor sets
 * the bounds before the text because wrapping needs the width. setBounds rewraps only when the
 * width changes, and every rewrap scrolls back to the top. paint advances a 900-tick counter by
 * the ticks it is given, and that counter drives the arrow colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A scrolling block of wrapped text on a highlight panel, drawn in the current TextDrawer colour.
 * The text sits textPaddingY below the top and textPaddingX inside the sides.
 */
public final class TextBox {

    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_CENTERED = 1;

    /**
     * Edges in pixels. The constructors take them in the order top, left, bottom, right.
     */
    private int top, left, bottom, right;
    private int style;
    private String text;
    private String[] lines;
    /**
     * Index of the first wrapped line shown. Scrolling keeps it between 0 and the value that
     * leaves the last line in view.
     */
    private int firstLine;
    private int animTick;

    public TextBox(int top, int left, int bottom, int right, String text) {
        this(top, left, bottom, right, text, STYLE_PLAIN);
    }

    public TextBox(int top, int left, int bottom, int right, String text, int style) {
        this.style = style;
        setBounds(top, left, bottom, right);
        setText(text);
    }

    public final void setBounds(int top, int left, int bottom, int right) {
        this.top = top;
        this.bottom = bottom;
        // The new width is compared with the old edges before they are overwritten. On the
        // constructor's call text is still null, so setText does the first wrap.
        if (text != null && right - left != this.right - this.left) {
            lines = TextDrawer.wrap(text, right - left - GameHud.textPaddingX * 2);
            firstLine = 0;
        }
        this.left = left;
        this.right = right;
    }

    public final void setText(String text) {
        this.text = text;
        lines = TextDrawer.wrap(text, right - left - GameHud.textPaddingX * 2);
        firstLine = 0;
    }

    // The panel height the whole text needs, margins included.
    public final int measureHeight() {
        return lines.length * TextDrawer.lineHeight() + GameHud.textPaddingY * 2;
    }

    private int visibleLines() {
        // Counts whole rows only. With a height of 100, textPaddingY 5 and a line height of 14,
        // (100 - 10) / 14 = 6 rows.
        return (bottom - top - GameHud.textPaddingY * 2) / TextDrawer.lineHeight();
    }

    public final void scrollUp() {
        if (firstLine > 0) {
            firstLine--;
        }
    }

    public final void scrollDown() {
        // Stops once the last line is in view. With 10 lines and 6 rows, firstLine never goes
        // above 4.
        if (firstLine + visibleLines() < lines.length) {
            firstLine++;
        }
    }

    public final void paint(Graphics g, int td) {
        // Keeps the counter in 0..899, so drawArrows can split it into three colour phases.
        animTick = (animTick + td) % 900;
        GameHud.drawHighlightPanel(top, left, bottom, right, g);
        int rows = visibleLines();
        for (int i = 0; i < rows && firstLine + i < lines.length; i++) {
            String line = lines[firstLine + i];
            int y = top + GameHud.textPaddingY + i * TextDrawer.lineHeight();
            if (style == STYLE_CENTERED) {
                // Anchor 8 centres the line on the middle of the box.
                TextDrawer.drawText(line, left + (right - left) / 2, y, 8);
            } else {
                TextDrawer.drawText(line, left + GameHud.textPaddingX, y);
            }
        }
        // The up arrow shows whenever the view is scrolled down. The down arrow shows while lines
        // remain below the last visible row.
        drawArrows(g, top, left, bottom, right, animTick, firstLine > 0, firstLine + rows < lines.length);
    }

    /**
     * The blinking scroll arrows of ItemListView: up above top, down below bottom, grey, red and
     * yellow by thirds of a 900 tick cycle.
     */
    static void drawArrows(Graphics g, int top, int left, int bottom, int right, int tick, boolean up, boolean down) {
        Sprite arrow = tick < 300 ? GameHud.scrollGreySprite : tick < 600 ? GameHud.scrollRedSprite : GameHud.scrollYellowSprite;
        if (up) {
            arrow.setTransform(Sprite.TRANS_NONE);
            // Centred across the box and placed just above the top edge. The down arrow rotates
            // the same sprite so it points down.
            arrow.setPosition(left + (right - left) / 2 - arrow.getWidth() / 2, top - 1 - arrow.getHeight());
            arrow.paint(g);
        }
        if (down) {
            arrow.setTransform(Sprite.TRANS_ROT180);
            arrow.setPosition(left + (right - left) / 2 - arrow.getWidth() / 2, bottom + 2);
            arrow.paint(g);
        }
    }

    /**
     * After release, lines is null, so the box must not be painted, scrolled or measured again.
     */
    public final void release() {
        text = null;
        lines = null;
    }
}
