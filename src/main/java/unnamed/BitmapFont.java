/*
 * Draws single characters from bitmap font packs bundled as resources, and falls back to the
 * system font when no glyph exists. charCode sorts a character into printable ASCII (code 0 or
 * below), a CJK index entry (code above 0) or unmapped (-255), and drawText and measureWidth
 * branch on that code. loadIndex reads the glyph sizes and the CJK character list. It must run
 * before either pack loads, because those sizes pick the pack file names; charCode calls it first.
 * The index and both packs are cached in static fields after the first successful read, and
 * drawing colours each glyph row from palette.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * Index k gives the bit for pixel column k, most significant bit first; with eight entries,
     * one glyph byte holds at most eight columns.
     */
    static int[] bitMasks = {1 << 7, 1 << 6, 1 << 5, 1 << 4, 1 << 3, 1 << 2, 1 << 1, 1 << 0};
    /**
     * Each row repeats one ARGB value twelve times, the one-colour-per-row shape that drawText
     * expects of palette, for glyphs up to twelve rows high.
     */
    public static int[][] colorTable = {
            {-65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536,
                    -65536, -65536},
            {255 << 24, 255 << 24, 255 << 24, 255 << 24, 255 << 24, 255 << 24, 255 << 24, 255 << 24, 255 << 24, 255 << 24,
                    255 << 24, 255 << 24},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1}
    };

    /**
     * Overwritten by loadIndex; used as the CJK glyph height, as its row stride and in the CJK
     * pack file name.
     */
    public static int cnGlyphSize = 10;
    /**
     * Overwritten by loadIndex; the height of ASCII glyphs and part of the ASCII pack file name.
     */
    static int enGlyphSize = 10;
    /**
     * loadIndex sets this equal to cnGlyphSize, and drawText relies on that: it fills the CJK
     * bitmap with stride cnGlyphSize but gives drawRGB a scan length of glyphSize.
     */
    static int glyphSize = 10;

    /**
     * Advance returned when drawing an ASCII glyph throws.
     */
    static int fallbackWidth = 6;
    /**
     * Added to enGlyphSize to get the byte length of one ASCII record (the row bytes plus the one
     * width byte), so changing it moves where every record is read.
     */
    static int spacing = 1;
    /**
     * Characters firstChar..lastChar come from the ASCII pack, and character c uses record c - 32,
     * so 'A' (65) is record 33.
     */
    static int firstChar = 32;
    static int lastChar = 126;

    /**
     * One ARGB colour per glyph row, indexed by row; it must hold at least as many entries as the
     * tallest glyph drawn.
     */
    public static int[] palette;

    /**
     * Null until loadCnPak succeeds.
     */
    public static byte[] cnBytes;
    public static byte[] enBytes;

    /**
     * Maps a one-character string to its zero-based position in the CJK pack.
     */
    public static Hashtable index;

    /**
     * The header read here is a byte for the CJK glyph size, a byte for the ASCII glyph size, a
     * short count, then that many UTF strings whose order gives their pack positions. Returns null
     * if reading fails.
     */
    public static Hashtable loadIndex() {
        if (index != null) return index;
        DataInputStream stream = null;
        try {
            // "a".getClass() is String.class, and the leading slash resolves the name from the
            // root of the application's resources.
            stream = new DataInputStream("a".getClass().getResourceAsStream("/minisoyo_index.pak"));
            cnGlyphSize = stream.readByte();
            glyphSize = cnGlyphSize;
            enGlyphSize = stream.readByte();
            int size = stream.readShort();
            index = new Hashtable(size);
            for (short i = 0; i < size; i++) {
                String needle = stream.readUTF();
                // Stored zero-based; charCode adds one so that code 0 stays free for the space
                // character.
                index.put(needle, new Integer(i));
            }
            stream.close();
            return index;
        } catch (Exception e) {
            e.printStackTrace();
            try { if (stream != null) stream.close(); } catch (Exception closeEx) {}
            return null;
        }
    }

    /**
     * Reads the whole pack for the current cnGlyphSize into memory in 1024-byte chunks. On failure
     * it returns null and caches nothing, so the next call tries again. drawText calls it lazily,
     * so the size in force at that first call decides which file is loaded.
     */
    public static byte[] loadCnPak() {
        if (cnBytes != null) return cnBytes;
        else {
            try {
                DataInputStream stream = new DataInputStream(
                        "a".getClass().getResourceAsStream(new StringBuffer("/minisoyo_cn_").append(cnGlyphSize).append(".pak").toString()));
                byte[] buf = new byte[1024];
                int len;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                while ((len = stream.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }

                cnBytes = bos.toByteArray();
                stream.close();
                bos.close();
                return cnBytes;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Works like loadCnPak, for the ASCII pack named by enGlyphSize.
     */
    public static byte[] loadEnPak() {
        if (enBytes != null) return enBytes;
        else {
            try {
                DataInputStream stream = new DataInputStream(
                        "a".getClass().getResourceAsStream(new StringBuffer("/minisoyo_en_").append(enGlyphSize).append(".pak").toString()));
                byte[] buf = new byte[1024];
                int len;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                while ((len = stream.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }

                enBytes = bos.toByteArray();
                stream.close();
                bos.close();
                return enBytes;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Measures the whole string.
     */
    public static int measureWidth(String s) {
        return measureWidth(s, 0, s.length());
    }

    // Sums the glyph widths of the characters from offset up to (not including) end.
    public static int measureWidth(String s, int offset, int end) {
        int width = 0;
        for (int i = offset; i < end; i++) {
            int code = charCode(s.charAt(i) + "");
            // For printable ASCII, reads the record's width byte and counts one less. For '!' (33)
            // the code is -1 and base is 1 * (10 + 1) = 11 with the default sizes, so a width byte
            // of 4 adds 3, while drawText advances the full 4.
            if (code <= 0 && code > -255) {
                int base = ((0 - code) * (enGlyphSize + spacing));
                int w = loadEnPak()[base++] - 1;
                // The cast wraps the value into -128..127.
                width += (byte) w;
            } else {
                // CJK and unmapped characters each count a flat 11. drawText instead advances
                // glyphSize (10 by default) for CJK and the system font's width for unmapped
                // characters.
                width += 11;
            }
        }
        return width;
    }

    // Non-positive codes index the ASCII glyph table, positive codes the CJK table,
    // -255 means no bitmap glyph is available.
    public static int charCode(String s) {
        Hashtable idx = loadIndex();
        if (s.charAt(0) < firstChar) {
            return -255;
        } else if (s.charAt(0) <= lastChar) {
            // Maps 32..126 onto 0..-94, e.g. ' ' gives 0 and '~' gives -94.
            return (0 - (s.charAt(0) - firstChar));
        } else {
            Integer x = (Integer) idx.get(s);
            if (x == null) {
                return -255;
            }
            // Index position 5 becomes code 6; drawText subtracts the one again.
            return (x.intValue() + 1);
        }
    }

    /**
     * Draws the glyph for s at x, y and returns how far the caller should advance x.
     */
    public static int drawText(Graphics g, String s, int x, int y, int flags) {
        DirectUtils.getDirectGraphics(g);
        int code = charCode(s);
        if (code <= 0 && code > -255) {
            try {
                // Each ASCII glyph: one width byte followed by one bit row per line.
                int base = ((0 - code) * (enGlyphSize + spacing));
                byte[] data = loadEnPak();
                int w = data[base++];
                // Pixels left at 0 are fully transparent, because createRGBImage is told to
                // process alpha.
                int[] bitmap = new int[w * enGlyphSize];
                for (int i = 0; i < enGlyphSize; i++) {
                    int raw = data[base++];
                    // Rows with no set bits are skipped.
                    if (raw != 0)
                        for (int k = 0; k < w; k++) {
                            if ((raw & bitMasks[k]) == bitMasks[k]) {
                                int idx = (i * w) + k;
                                bitmap[idx] = palette[i];
                            }
                        }
                }
                // ASCII glyphs sit 2 pixels lower than CJK glyphs drawn at the same y. Drawn as an
                // image: the host's drawRGB writes transparent pixels as black and ignores the clip.
                g.drawImage(Image.createRGBImage(bitmap, w, enGlyphSize, true), x, y + 2, 0);
                return (w);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a pack that failed to load, still yields an advance so that
                // layout can continue.
                return fallbackWidth;
            }
        } else if (code == -255) {
            // Fall back to the system font, drawn with an outline.
            g.setColor(2117632);
            // Four copies, each offset by one pixel in one direction, form the outline; the white
            // copy drawn last sits on top.
            g.drawString(s, x - 1, y, flags);
            g.drawString(s, x + 1, y, flags);
            g.drawString(s, x, y - 1, flags);
            g.drawString(s, x, y + 1, flags);
            g.setColor(255 << 16 | 255 << 8 | 255);
            g.drawString(s, x, y, flags);
            // The advance is the system font width of the whole string.
            return (g.getFont().stringWidth(s));
        } else {
            // Turns the code back into the zero-based index position.
            code--;
            try {
                // Each CJK glyph row is stored in two bytes.
                int[] bitmap = new int[glyphSize * cnGlyphSize];
                // Each glyph takes 2 bytes per row times cnGlyphSize rows, so position 3 at size
                // 10 starts at byte 3 * 2 * 10 = 60.
                int base = ((code * 2) * cnGlyphSize);
                byte[] data = loadCnPak();
                for (int i = 0; i < cnGlyphSize; i++) {
                    byte raw = data[base++];
                    if (raw != 0) {
                        // The first byte of a row covers columns 0..7.
                        for (int k = 0; k < 8; k++) {
                            if ((raw & bitMasks[k]) == bitMasks[k]) {
                                int idx = (i * cnGlyphSize) + k;
                                bitmap[idx] = palette[i];
                            }
                        }
                    }
                    raw = data[base++];
                    if (raw != 0) {
                        // The second byte covers columns 8 up to cnGlyphSize - 1, so a row holds
                        // at most 16 columns.
                        for (int k = 0; k < (cnGlyphSize - 8); k++) {
                            if ((raw & bitMasks[k]) == bitMasks[k]) {
                                int idx = i * cnGlyphSize + k + 8;
                                bitmap[idx] = palette[i];
                            }
                        }
                    }
                }
                g.drawRGB(bitmap, 0, glyphSize, x, y, glyphSize, cnGlyphSize, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returned even when drawing failed, so text after the glyph keeps its place.
            return (glyphSize);
        }
    }
}
