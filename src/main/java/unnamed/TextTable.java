package unnamed;

import java.io.DataInputStream;

/**
 * The 188 texts of the world map hub, read in order as UTF entries from ModTexts.lang. Any failure
 * makes every entry the placeholder, as in LanguageStrings.
 */
public final class TextTable {
    private String[] texts = new String[188];

    public TextTable() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data/lang/gb/ModTexts.lang"));
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            for (int i = 0; i < texts.length; i++) {
                texts[i] = "<ERROR|LANG>";
            }
        }
    }

    public final String getText(int index) {
        return texts[index];
    }

    public final void release() {
        texts = null;
    }
}
