/*
 * Reads 40 UTF strings in sequence from a bundled language resource into a fixed array, and serves
 * them by index until release() drops the array.
 */
package unnamed;

import java.io.DataInputStream;

public final class LangLoader {
    private String[] strings = new String[40];

    public LangLoader() {
        if (this.strings == null) {
            this.strings = new String[40];
        }
        int i = 0;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/data/lang/gb/ModShop.lang"));
            while (true) {
                if (i >= this.strings.length) {
                    break;
                }
                this.strings[i] = dataInputStream.readUTF();
                i++;
            }
            dataInputStream.close();
        } catch (Exception e) {
            for (int i2 = 0; i2 < this.strings.length; i2++) {
                this.strings[i2] = "<ERROR|LANG>";
            }
            try { if (dataInputStream != null) dataInputStream.close(); } catch (Exception closeEx) {}
        }
    }

    /**
     * After release() the array is null and this throws NullPointerException. An index outside
     * 0..39 throws ArrayIndexOutOfBoundsException.
     */
    public final String getString(int index) {
        return this.strings[index];
    }

    public final void release() {
        if (this.strings != null) {
            for (int i = 0; i < this.strings.length; i++) {
                if (this.strings[i] != null) {
                    this.strings[i] = null;
                }
            }
        }
        this.strings = null;
    }
}
