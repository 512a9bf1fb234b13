/*
 * Loads 179 strings in order from ItemsSkills.lang and returns them by index. A short file, or any
 * read error, replaces every entry with a placeholder and closes the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ItemsSkillsText
{
    private String[] names;

    public ItemsSkillsText() 
    {
        // Fixed count, so valid indices are 0..178.
        names = new String[179];
        DataInputStream dis = null;
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream("/data/lang/gb/ItemsSkills.lang");
            dis = new DataInputStream(is);
            for(int i = 0; i < names.length; i++)
            {
                names[i] = dis.readUTF();
            }
            dis.close();
        }
        catch(Exception err)
        {
            for(int i = 0; i < names.length; i++)
            {
                names[i] = "<ERROR|LANG>";
            }
            try { if(dis != null) dis.close(); } catch(Exception closeErr) {}
        }
    }

    public final String getText(int index)
    {
        // Throws once release has nulled the array.
        return names[index];
    }
    public final void release() {
        if(names != null)
        {
            for(int i = 0; i < names.length; i++)
            {
                if(names[i] != null) names[i] = null;
            }
        }
        names = null;
    }
}
