/*
 * Shows text in a framed panel one page of wrapped lines at a time, optionally with an icon on the
 * left. With an icon, the text is revealed one character per 30 paint ticks. The constructor sizes
 * the panel and wraps the text, paint draws the current page each frame, and nextPage advances
 * until finished is set. defaultVisibleLines is static, so an icon that needs more lines raises
 * the page size for every later box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TypewriterBox {

    private int top, left, bottom, right;
    private String[] wrappedLines;
    private String[] shownLines;
    private String text;
    private int firstLine, visibleLines;
    private static int defaultVisibleLines = 3;
    public boolean finished;
    private Image icon;
    private int phase, typeTicks;

    public TypewriterBox(int top, int left, Image icon, String text) {
        this.top = top;
        this.left = left;
        this.text = text;

        firstLine = 0;

        this.icon = icon;

        // right mirrors left, so the panel is centred across the screen width.
        right = AppContext.screenWidth - left;

        if (icon == null) {
            visibleLines = defaultVisibleLines;
            bottom = top + GameHud.textPaddingY * 3 + visibleLines * TextDrawer.lineHeight();
            wrappedLines = TextDrawer.wrap(text, (right - left) - GameHud.textPaddingX * 2);
        } else {
            // A tall icon enlarges the page, and storing the new size in the static field carries
            // it to nextPage and to later boxes.
            visibleLines = Math.max(defaultVisibleLines, icon.getHeight() / TextDrawer.lineHeight());
            defaultVisibleLines = visibleLines;
            bottom = Math.max(top + GameHud.textPaddingY * 2 + icon.getHeight(), top + GameHud.textPaddingY * 3 + visibleLines * TextDrawer.lineHeight());
            wrappedLines = TextDrawer.wrap(text, (right - left) - GameHud.textPaddingX * 3 - icon.getWidth());
        }
        shownLines = new String[wrappedLines.length];
        // finished is already true when the whole text fits on the first page.
        finished = firstLine + visibleLines >= wrappedLines.length;
    }

    public final void paint(Graphics g, int td) {
        phase += td;
        typeTicks += td;
        if (phase > 900) {
            phase -= 900;
        }
        GameHud.drawHighlightPanel(top, left, bottom, right, g);
        // Refilled every frame so that truncation always starts again from the full lines.
        for (int i = 0; i < wrappedLines.length; i++) {
            shownLines[i] = wrappedLines[i];
        }

        //Cut the lines from the first line on to the characters typed so far
        int limit;
        // For example, typeTicks 95 gives 3 characters; without an icon the full length is used,
        // so all the text shows at once.
        limit = typeTicks / 30;
        if (icon == null) {
            limit = text.length();
        }
        int total = 0;
        // With line lengths 10, 10 and 10 and a limit of 13, the first line is drawn whole, the
        // second is cut to 3 characters and the third to none.
        for (int i = firstLine; i < shownLines.length; i++) {
            if (limit < total + shownLines[i].length()) {
                shownLines[i] = shownLines[i].substring(0, limit - total);
            }
            total += shownLines[i].length();
        }

        int count = 0;
        if (wrappedLines != null) {
            for (int i = firstLine; i < firstLine + visibleLines; i++) {
                if (i >= wrappedLines.length) {
                    break;
                }
                if (icon == null) {
                    TextDrawer.drawText(shownLines[i], left + GameHud.textPaddingX, top + GameHud.textPaddingY + count * (TextDrawer.lineHeight()));
                } else {
                    if (i == firstLine) {
                        g.drawImage(icon, left + GameHud.textPaddingX, top + GameHud.textPaddingY, 0);
                    }
                    TextDrawer.drawText(shownLines[i], left + 2 * GameHud.textPaddingX + icon.getWidth(), top + GameHud.textPaddingY + count * TextDrawer.lineHeight());
                }
                count++;
            }
        }
    }

    public final void nextPage() {
        typeTicks = 0;
        if (firstLine + visibleLines < wrappedLines.length) {
            firstLine += visibleLines;
            visibleLines = defaultVisibleLines;
            if (firstLine + visibleLines + 1 == wrappedLines.length) {
                visibleLines--;
            }
            if (firstLine + visibleLines >= wrappedLines.length) {
                finished = true;
            }
        }
    }

    /**
     * After release, both paint and nextPage throw NullPointerException.
     */
    public final void release() {
        if (shownLines != null) {
            for (int i = 0; i < shownLines.length; i++) {
                shownLines[i] = null;
            }
            shownLines = null;
        }
        if (wrappedLines != null) {
            for (int i = 0; i < wrappedLines.length; i++) {
                wrappedLines[i] = null;
            }
            wrappedLines = null;
        }
        text = null;
        icon = null;
    }
}
