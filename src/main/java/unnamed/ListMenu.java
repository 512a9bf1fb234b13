package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list of label/value rows laid out like ItemListView: a highlight panel, rows of rowHeight plus
 * GameHud.rowGap, the label at the left and the value at the right, the selected row in red.
 */
public final class ListMenu {

    private int top, left, bottom, right;
    private int rowHeight, visibleRows, selectedIndex, scrollOffset;
    private String[] labels;
    private String[] values;
    /** Stepping past either end jumps to the other end. */
    public boolean wrapAround;
    private int animTick;

    public ListMenu(int top, int left, int bottom, int right, int rowHeight) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.rowHeight = rowHeight;
        visibleRows = (bottom - top - GameHud.textPaddingY) / (GameHud.rowGap + rowHeight);
    }

    // A refresh keeps the selection, so values can be redrawn after a change.
    public final void setItems(String[] labels, String[] values) {
        this.labels = labels;
        this.values = values;
        if (selectedIndex >= labels.length) {
            selectedIndex = 0;
            scrollOffset = 0;
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void selectNext() {
        if (selectedIndex < labels.length - 1) {
            selectedIndex++;
            if (selectedIndex >= scrollOffset + visibleRows) {
                scrollOffset++;
            }
        } else if (wrapAround) {
            selectedIndex = 0;
            scrollOffset = 0;
        }
    }

    public final void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }
        } else if (wrapAround) {
            selectedIndex = labels.length - 1;
            scrollOffset = Math.max(0, labels.length - visibleRows);
        }
    }

    public final void paint(Graphics g, int td) {
        animTick = (animTick + td) % 900;
        GameHud.drawHighlightPanel(top, left, bottom, right, g);
        for (int i = scrollOffset; i < scrollOffset + visibleRows && i < labels.length; i++) {
            int y = 1 + top + GameHud.textPaddingY + (i - scrollOffset) * (rowHeight + GameHud.rowGap);
            TextDrawer.setColor(i == selectedIndex ? 0 : 1);
            TextDrawer.drawText(labels[i], left + GameHud.textPaddingX, y);
            TextDrawer.drawText(values[i], right - GameHud.textPaddingX, y, 2);
        }
        TextBox.drawArrows(g, top, left, bottom, right, animTick, scrollOffset > 0, scrollOffset + visibleRows < labels.length);
    }

    public final void dispose() {
        labels = null;
        values = null;
    }
}
