/*
 * Sets the shared graphics to the font from Font.getFont(0, 0, 8) and keeps the font the graphics
 * then reports.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontSetup {
    private Font font;

    public FontSetup() {
        AppContext.graphics.setFont(Font.getFont(0, 0, 8));
        this.font = AppContext.graphics.getFont();
        this.font.getHeight();
    }
}
