/*
 * Draws signed integers in red, blue or yellow by copying glyph regions out of one digit-strip
 * image per color, and measures the width such text takes. loadImages must run before measureWidth
 * or drawNumber, because both read the static glyph tables it fills; releaseImages nulls the
 * images and tables again. Each glyph advances the pen by its width plus one pixel.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class DigitFont {

	private static Image redDigits;
	private static Image blueDigits;
	private static Image yellowDigits;
	private static int glyphHeight;
	private static int[] glyphX;
	private static int[] glyphWidth;

	public static void loadImages() {
		redDigits = null;
		blueDigits = null;
		yellowDigits = null;

		redDigits = ImageLoader.loadImage("/data/interface/R240x320/digits_red.png");
		blueDigits = ImageLoader.loadImage("/data/interface/R240x320/digits_blue.png");
		yellowDigits = ImageLoader.loadImage("/data/interface/R240x320/digits_yellow.png");

		// All three colors are cut with the blue strip's height.
		glyphHeight = blueDigits.getHeight();

		glyphX = new int[12];
		glyphWidth = new int[12];
		// Slot i starts at x = 13 * i with a default width of 11, so slot 3 covers x 39 to 49.
		for (int i = 0; i < glyphX.length; i++) {
			glyphX[i] = i * 13;
			glyphWidth[i] = 11;
		}
		// Widths are overridden for '1' and '-' (8) and for '4' and '+' (12), while start
		// positions stay on the 13-pixel grid.
		glyphWidth[1] = 8;
		glyphWidth[4] = 12;
		glyphWidth[10] = 8;
		glyphWidth[11] = 12;
	}

	public static void releaseImages() {
		redDigits = null;
		blueDigits = null;
		yellowDigits = null;
		glyphWidth = null;
		glyphX = null;
	}

	// glyphs 0-9 are the digits, 10 is '-', 11 is '+'
	private static int glyphIndex(char ch) {
		switch (ch) {
			case '-':
				return 10;
			case '+':
				return 11;
			default:
				// Digits map by subtracting '0', so '7' gives slot 7.
				return ch - 48;
		}
	}

	/**
	 * The result sums width + 1 per character, so "+12" measures 13 + 9 + 12 = 34; it only matches
	 * drawNumber when given the same text, including the leading '+' for positives.
	 */
	public static final int measureWidth(String text) {
		int tw = 0;
		int idx = 0;
		for (int i = 0; i < text.length(); i++) {
			idx = glyphIndex(text.charAt(i));
			tw += glyphWidth[idx] + 1;
		}

		return tw;
	}

	public static void drawNumber(int value, int x, int y, int color) {
		String t = null;
		// Zero and negatives keep the plain integer text, so 0 draws "0" and -5 draws "-5".
		if (value > 0) {
			t = "" + "+" + value;
		} else {
			t = "" + value;
		}
		int offset = 0;
		int idx = 0;

		for (int i = 0; i < t.length(); i++) {
			idx = glyphIndex(t.charAt(i));
			// A color other than 0, 1 or 2 draws nothing but still advances the offset.
			switch (color) {
				case 0:
					AppContext.graphics.drawRegion(redDigits, glyphX[idx], 0, glyphWidth[idx], glyphHeight, 0,
							x + offset, y, 0);
					break;
				case 1:
					AppContext.graphics.drawRegion(blueDigits, glyphX[idx], 0, glyphWidth[idx], glyphHeight, 0,
							x + offset, y, 0);
					break;
				case 2:
					AppContext.graphics.drawRegion(yellowDigits, glyphX[idx], 0, glyphWidth[idx], glyphHeight, 0,
							x + offset, y, 0);
					break;
			}
			offset += glyphWidth[idx] + 1;
		}
	}
}
