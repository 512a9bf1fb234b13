/*
 * Draws a scrollable, framed list of GameItem rows and tracks which row is selected. Each row
 * shows a wrapped name, an icon from ItemFactory's cursor sprite and an optional stack count.
 * Callers fill the list with setItems or addItem, move the cursor with selectNext and
 * selectPrevious, read it with getSelected, and call paint each frame with the elapsed time. paint
 * and the selection methods all read selectedIndex and scrollOffset, so any code that changes the
 * list must keep the two in step. Rows are greyed out by type-specific flags, and dispose ends the
 * view's use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class ItemListView {

    /**
     * Panel bounds in pixels; note that the constructor takes them in the order top, left, bottom,
     * right.
     */
    public int top,  bottom,  left,  right;
    /**
     * visibleRows is fixed at construction, scrollOffset is the index of the first drawn item, and
     * selectedIndex becomes -1 only when the list empties.
     */
    public int rowHeight,  visibleRows,  selectedIndex,  scrollOffset;
    /**
     * Elements are held as Object, but paint casts each one to GameItem, so only GameItems may be
     * stored.
     */
    public Vector<Object> items = new Vector<Object>();
    private Image greyOverlay;
    public Image watermarkImage;
    public boolean showWatermark;
    /**
     * Written by paint for each drawn row, so after a frame it holds the state of the last row
     * drawn.
     */
    public boolean rowAvailable;
    /**
     * When true, inactive chests, armour and status effects are drawn without the grey overlay;
     * unlearned types 3 and 4 are greyed out either way.
     */
    public boolean allowUnavailable;
    /**
     * Running total of paint time, kept within about 0 to 900 so that the scroll-arrow colour
     * cycles.
     */
    public int animTick;

    public ItemListView(int top, int left, int bottom, int right, int rowHeight, boolean allowUnavailable) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.rowHeight = rowHeight;

        // Loaded outside the try block, unlike the watermark; paint skips the overlay when this is
        // null.
        greyOverlay = ImageLoader.loadImage("/data/interface/R240x320/grey.png");

        // Each row takes rowHeight plus GameHud.rowGap, after a top margin. For example, (200 -
        // 8) / (4 + 20) = 8 rows.
        visibleRows = (bottom - top - GameHud.textPaddingY) / (GameHud.rowGap + rowHeight);
        selectedIndex = 0;
        this.allowUnavailable = allowUnavailable;

        watermarkImage = null;
        showWatermark = false;
        // Any failure while loading or measuring the image leaves showWatermark false. The
        // watermark is shown only when the panel is strictly larger than the image in both
        // directions.
        try {
            watermarkImage = ImageLoader.loadImage("/data/interface/R240x320/dragon_watermark.png");
            if (((bottom - top) > watermarkImage.getHeight()) && ((right - left) > watermarkImage.getWidth())) {
                showWatermark = true;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the elements of data in order, and null leaves the list empty. When stable is false,
     * the cursor and the scroll also go back to the first row.
     */
    public final void setItems(Object[] data, boolean stable) {
        items.removeAllElements();
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                items.addElement(data[i]);
            }
        }
        if (!stable) {
            selectedIndex = 0;
            scrollOffset = 0;
        } else {
            // A stable refresh keeps the selection and only clamps it when it sits exactly one
            // past the new end. An empty list leaves -1, which the next filled list resets to 0.
            if (selectedIndex == items.size()) {
                selectedIndex = items.size() - 1;
            }
            if (selectedIndex < 0 && items.size() > 0) {
                selectedIndex = 0;
            }
            if (selectedIndex < scrollOffset) {
                scrollOffset = Math.max(selectedIndex, 0);
            }
        }
    }

    /**
     * selectedIndex must be a valid index, because removeElementAt throws otherwise.
     */
    public final void removeSelected() {
        items.removeElementAt(selectedIndex);
        // Removing the last row steps the selection back, to -1 once the list is empty, and
        // scrolls back when it leaves the top visible row.
        if (selectedIndex == items.size()) {
            selectedIndex--;
        }
        if (selectedIndex < scrollOffset) {
            scrollOffset = Math.max(selectedIndex, 0);
        }
    }

    /**
     * Appends without touching scrollOffset, and a -1 selection left by an emptied list becomes 0.
     */
    public final void addItem(Object adder) {
        items.addElement(adder);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
    }

    /**
     * Returns null after dispose has cleared items or while the list is empty; otherwise returns
     * the item at selectedIndex.
     */
    public final Object getSelected() {
        if (items == null) {
            return null;
        }

        if (selectedIndex > items.size()) {
            return null;
        }

        if (items.size() == 0) {
            return null;
        }
        return items.elementAt(selectedIndex);
    }

    public void paint(Graphics g, int td) {
        // The time falls into three 300-tick bands that pick grey, red, then yellow arrows. For
        // example, 850 plus td 100 gives 950, which wraps to 50 and is grey.
        animTick += td;
        if (animTick > 900) {
            animTick -= 900;
        }
        Sprite drawSprite;
        if (animTick < 300) {
            drawSprite = GameHud.scrollGreySprite;
        } else if (animTick < 600) {
            drawSprite = GameHud.scrollRedSprite;
        } else {
            drawSprite = GameHud.scrollYellowSprite;
        }
        GameHud.drawHighlightPanel(top, left, bottom, right, g);
        if (showWatermark) {
            g.drawImage(watermarkImage, left + (right-left)/2, top + (bottom - top)/2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // count is the on-screen row number and grows only for drawn items, so a null entry is
        // skipped without leaving a gap.
        int count = 0;
        if (items != null) {
            // Draws at most visibleRows items, starting at scrollOffset, each at y = top +
            // textPaddingY + count * (rowHeight + rowGap).
            for (int i = scrollOffset; i < scrollOffset + visibleRows; i++) {
                if (i < items.size()) {
                    GameItem it = (GameItem) items.elementAt(i);
                    if (it == null) {
                        continue;
                    }
                    // Text colour 0 marks the selected row, and colour 1 is used for the rest.
                    TextDrawer.setColor(1);
                    if (i == selectedIndex) {
                        TextDrawer.setColor(0);
                    }
                    String[] s = null;
                    rowAvailable = true;
                    // One shared sprite is reused for every row: its frame comes from the item's
                    // iconIndex, and it sits flush against the right padding.
                    Sprite drawItem = ItemFactory.getCursorSprite();
                    drawItem.setFrame(it.iconIndex);
                    drawItem.setPosition(right - GameHud.textPaddingX - drawItem.getWidth(), top + GameHud.textPaddingY + (count) * (rowHeight + GameHud.rowGap));
                    drawItem.paint(g);

                    //If item is a skill or modifier, indicate the level
                    String add = "";
                    // Types 3 and 4 are cast to TimedEffect and Modifier, and show their level
                    // only while active.
                    switch (it.type) {
                        case 3:
                            if (((TimedEffect) it).learned) {
                                add = " Lvl " + ((TimedEffect) it).skillLevel;
                            }
                            // The text width leaves a textPaddingX margin on both sides plus room for
                            // the icon at the right.
                            s = TextDrawer.wrap(it.name + add, right - left - GameHud.textPaddingX * 2 - drawItem.getWidth());
                            break;
                        case 4:
                            if (((Modifier) it).learned) {
                                add = " Lvl " + ((Modifier) it).skillLevel;
                            }
                            s = TextDrawer.wrap(it.name + add, right - left - GameHud.textPaddingX * 2 - drawItem.getWidth());
                            break;
                        default:
                            s = TextDrawer.wrap(it.name, right - left - GameHud.textPaddingX * 2 - drawItem.getWidth());
                            break;
                    }
                    // A name that wraps onto several lines starts at the row top, while a single
                    // line is pushed down by half a line height.
                    if (s.length > 1) {
                        TextDrawer.drawLines(s, 1 + left + GameHud.textPaddingX, 1 + top + GameHud.textPaddingY + (count) * (rowHeight + GameHud.rowGap));
                    } else {
                        TextDrawer.drawLines(s, 1 + left + GameHud.textPaddingX, 1 + top + GameHud.textPaddingY + (count) * (rowHeight + GameHud.rowGap) + (TextDrawer.lineHeight() / 2));
                    }
                    if (s != null) {
                        for (int j = 0; j < s.length; j++) {
                            s[j] = null;
                        }
                    }

                    //Determine availability
                    switch (it.type) {
                        // Types 0, 1 and 2 are greyed out only when inactive and allowUnavailable
                        // is false, while types 3 and 4 are greyed out whenever they are not
                        // learned.
                        case 0: {
                            if ((!((Chest) it).active) && (!allowUnavailable)) {
                                rowAvailable = false;
                            }
                            break;
                        }
                        case 1: {
                            if ((!((Armor) it).active) && (!allowUnavailable)) {
                                rowAvailable = false;
                            }
                            break;
                        }
                        case 2: {
                            if ((!((StatusEffect) it).active4) && (!allowUnavailable)) {
                                rowAvailable = false;
                            }
                            break;
                        }
                        case 4: {
                            if (!((Modifier) it).learned) {
                                rowAvailable = false;
                            }
                            break;
                        }
                        case 3: {
                            if (!((TimedEffect) it).learned) {
                                rowAvailable = false;
                            }
                            break;
                        }
                    }

                    // The overlay covers the icon area and is drawn on AppContext.graphics rather
                    // than on g.
                    if (!rowAvailable) {
                        if (greyOverlay != null) {
                            AppContext.graphics.drawImage(greyOverlay, right - GameHud.textPaddingX - drawItem.getWidth(), top + GameHud.textPaddingY + (count) * (rowHeight + GameHud.rowGap), 0);
                        }
                        drawItem.setPosition(right - GameHud.textPaddingX - drawItem.getWidth(), top + GameHud.textPaddingY + (count) * (rowHeight + GameHud.rowGap));
                    }

                    //Draw stacks
                    switch (it.type) {
                        // Only types 0, 1 and 2 show a stack count, and only when the count
                        // exceeds 1.
                        case 0: {
                            if (((Chest) it).stacks > 1) {
                                // The getWidth terms cancel, so the count ends 4 pixels left of
                                // right - textPaddingX and sits right-aligned over the icon.
                                TextDrawer.drawText("" + ((Chest) it).stacks, (-3) - 1 + right - GameHud.textPaddingX - drawItem.getWidth()  + drawItem.getWidth() - TextDrawer.textWidth("" + ((Chest) it).stacks), 1 + top + GameHud.textPaddingY + (count) * (rowHeight + GameHud.rowGap), (byte) 2);
                            }
                            if ((!((Chest) it).active) && (!allowUnavailable)) {
                                rowAvailable = false;
                            }
                            break;
                        }
                        case 1: {
                            if (((Armor) it).stacks > 1) {
                                TextDrawer.drawText("" + ((Armor) it).stacks, (-3) - 1 + right - GameHud.textPaddingX - drawItem.getWidth()  + drawItem.getWidth() - TextDrawer.textWidth("" + ((Armor) it).stacks), 1 + top + GameHud.textPaddingY + (count) * (rowHeight + GameHud.rowGap), (byte) 2);
                            }
                            if ((!((Armor) it).active) && (!allowUnavailable)) {
                                rowAvailable = false;
                            }
                            break;
                        }
                        case 2: {
                            if (((StatusEffect) it).stacks > 1) {
                                TextDrawer.drawText("" + ((StatusEffect) it).stacks, (-3) - 1 + right - GameHud.textPaddingX - drawItem.getWidth()  + drawItem.getWidth() - TextDrawer.textWidth("" + ((StatusEffect) it).stacks), 1 + top + GameHud.textPaddingY + (count) * (rowHeight + GameHud.rowGap), (byte) 2);
                            }
                            break;
                        }
                    }

                    // The highlight is drawn over the icon at row selectedIndex - scrollOffset,
                    // which matches count only while no earlier visible entry was null.
                    if (i == selectedIndex) {
                        g.drawImage(GameHud.highlightImage, right - GameHud.textPaddingX - drawItem.getWidth(), top + GameHud.textPaddingY + (selectedIndex - scrollOffset) * (rowHeight + GameHud.rowGap), 0);
                    }
                    count++;
                }
            }
        }

        // Arrows appear only when the items outnumber visibleRows. The up arrow sits above the
        // panel while the list is scrolled down, and the flipped arrow sits below it until the
        // last item is selected. For example, 10 items in 8 rows with offset 0 and selection 3
        // show only the down arrow.
        if (visibleRows < getItemCount()) {
            if (scrollOffset > 0) {
                drawSprite.setTransform(Sprite.TRANS_NONE);
                drawSprite.setPosition(left + (right - left)/2 - drawSprite.getWidth()/2, top - 1 - drawSprite.getHeight());
                drawSprite.paint(g);
            }
            if (selectedIndex < items.size() - 1) {
                drawSprite.setTransform(Sprite.TRANS_ROT180);
                drawSprite.setPosition(left + (right - left)/2 - drawSprite.getWidth()/2, bottom + 2);
                drawSprite.paint(g);
            }
        }
    }

    /**
     * Moving past the last visible row scrolls down by one; for example, with offset 0 and 8 rows,
     * going from 7 to 8 sets the offset to 1. Nothing happens at the last item.
     */
    public void selectNext() {
        if (selectedIndex < items.size() - 1) {
            if (selectedIndex == scrollOffset + visibleRows - 1) {
                scrollOffset++;
            }
            selectedIndex++;
        }
    }

    /**
     * Scrolls up by one when the selection is on the top visible row, and does nothing at the
     * first item.
     */
    public void selectPrevious() {
        if (selectedIndex > 0) {
            if (selectedIndex == scrollOffset) {
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            selectedIndex--;
        }
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * Drops both images and the item list. Afterwards only getSelected and dispose run without a
     * NullPointerException, because paint reaches items through getItemCount.
     */
    public void dispose() {
        greyOverlay = null;
        watermarkImage = null;
        if (items != null) {
            items.removeAllElements();
        }
        items = null;
    }
}
