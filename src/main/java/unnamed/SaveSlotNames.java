package unnamed;

import java.io.DataInputStream;

/**
 * The names of the six save slots (4 and 5 are the autosaves), "---- ----" for an empty slot.
 */
public final class SaveSlotNames {
    public static String[] getNames() {
        final String[] names = new String[6];
        for (int slot = 0; slot < names.length; slot++) {
            names[slot] = "---- ----";
            final DataInputStream in = AppContext.readRecord("save" + slot);
            try {
                names[slot] = in.readUTF();
            }
            catch (Exception ex) {
            }
        }
        return names;
    }
}
