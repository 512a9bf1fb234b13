/*
 * Reads 45 skill strings from a bundled resource when constructed, serves them by index, and drops
 * them on release().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SkillLang {

    private String[] strings;

    public SkillLang() {
        strings = new String[45];
        if (strings == null) {
            strings = new String[45];
        }
        DataInputStream langStream = null;
        try {
            InputStream in = getClass().getResourceAsStream(
                    "/data/lang/gb/ModSkills.lang");
            langStream = new DataInputStream(in);
            // Each entry is read in file order with DataInputStream.readUTF, which expects a
            // two-byte length followed by modified UTF-8. A missing resource or a short file
            // throws, and the catch then overwrites all 45 entries, including any already read,
            // with the error marker.
            for (int i = 0; i < strings.length; i++) {
                strings[i] = langStream.readUTF();
            }
            langStream.close();
        } catch (Exception ex) {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = "<ERROR|LANG>";
            }
            try { if (langStream != null) langStream.close(); } catch (Exception closeEx) {}
        }
    }

    /**
     * index must be 0 to 44 and release() must not have run yet; otherwise this throws.
     */
    public final String getString(int index) {
        return strings[index];
    }

    public final void release() {
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                if (strings[i] != null) {
                    strings[i] = null;
                }
            }
        }
        strings = null;
    }

}
