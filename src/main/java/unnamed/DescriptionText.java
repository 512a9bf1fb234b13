/*
 * Loads 212 description strings in order from one resource and returns them by index. A file with
 * fewer strings, or any read error, fills every entry with a placeholder. EquipmentItem.describe
 * reads its stat labels and item texts from here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class DescriptionText
{
    private String[] descriptions;

    public DescriptionText()
    {
        // Fixed count, so every index a caller uses must be below 212.
        this.descriptions = new String[212];
        DataInputStream dis = null;
        InputStream is = null;
        try
        {
            is = this.getClass().getResourceAsStream("/data/lang/gb/Descriptions.lang");
            dis = new DataInputStream(is);
            for(int i = 0; i < this.descriptions.length; i++)
            {
                this.descriptions[i] = dis.readUTF();
            }
            dis.close();
        }
        catch(Exception e)
        {
            for(int i = 0; i < this.descriptions.length; i++)
            {
                this.descriptions[i] = "<ERROR|LANG>";
            }
        }

    }

    public final String getText(int index)
    {
        return this.descriptions[index];
    }

    public final void release()
    {
        if(this.descriptions != null)
        {
            for (int i = 0; i < this.descriptions.length; i++) {
                if (this.descriptions[i] != null)
                {
                    this.descriptions[i] = null;
                }
            }
        }
        // After this, getText throws.
        this.descriptions = null;
    }
}
