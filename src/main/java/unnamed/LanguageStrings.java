/*
 * Reads 43 UTF strings from the English language file at construction and returns them by index
 * until release drops them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class LanguageStrings {
    private String[] strings;
    
    public LanguageStrings() {
        this.strings = new String[43];
        if (this.strings == null) {
            this.strings = new String[43];
        }
        DataInputStream dataInputStream = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/data/lang/gb/ModMenu.lang");
            dataInputStream = new DataInputStream(resourceAsStream);
            // Entries are read in file order with readUTF, so index n holds the n-th record.
            for (int i = 0; i < this.strings.length; ++i) {
                this.strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            // Any failure overwrites every entry, including the ones already read, with the same
            // marker, so getString does not return null before release.
            for (int j = 0; j < this.strings.length; ++j) {
                this.strings[j] = "<ERROR|LANG>";
            }
            try { if (dataInputStream != null) dataInputStream.close(); } catch (Exception closeEx) {}
        }
    }
    
    /**
     * Valid indices are 0 to 42; after release the array is null and any call throws
     * NullPointerException.
     */
    public final String getString(final int n) {
        return this.strings[n];
    }
    
    public final void release() {
        if (this.strings != null) {
            for (int i = 0; i < this.strings.length; ++i) {
                if (this.strings[i] != null) {
                    this.strings[i] = null;
                }
            }
        }
        this.strings = null;
    }
}
