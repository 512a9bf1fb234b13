/*
 * Loads every line of one chapter's text from a resource of sequential UTF strings, using a fixed
 * line count per chapter, and serves the lines by index until release drops them. The per-chapter
 * arrays hold the line positions where groups of lines begin within each chapter.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ChapterText {
    /**
     * Indexed by chapterIndex - 1, so chapters 1 to 9 are covered.
     */
    public static final short[] lineCounts = { 9, 25, 35, 28, 40, 47, 55, 45, 21 };
    /**
     * release nulls these five instance arrays; lineCounts and sideQuestStarts are static and
     * stay.
     */
    public short[] dialogueStarts = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public short[] targetStarts = { -1, 14, 19, 16, 22, 29, 32, 29, 14 };
    public short[] mainQuestStepStarts = { 4, 17, 25, 18, 25, 33, 35, 35, 15 };
    public short[] sideQuestStepStarts = { 5, 21, 27, 23, 32, 38, 44, 39, 18 };
    public short[] mainQuestStarts = { 7, 23, 32, 26, 37, 43, 52, 43, 19 };
    public static final short[] sideQuestStarts = { 8, 24, 33, 27, 38, 44, 53, 44, 21 };
    private String[] lines;
    
    public ChapterText(int chapterIndex) {
        String chapterNumber = "" + chapterIndex;
        InputStream is = null;
        DataInputStream dis = null;
        // Pads the number to two digits, so chapter 3 reads /data/lang/gb/Chapter03.lang.
        if(chapterIndex < 10)
        {
            chapterNumber = "0" + chapterIndex;
        }
        try
        {
            is = getClass().getResourceAsStream("/data/lang/gb/Chapter"+chapterNumber+".lang");
            dis = new DataInputStream(is);
            lines = new String[(int)lineCounts[chapterIndex - 1]];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            // A read failure replaces every line with the placeholder, including lines already
            // read.
            for (int i = 0; i < lines.length; i++) {
                lines[i] = "<ERROR|LANG>";
            }
        }
    }
    
    public final String getLine(int lineIndex) 
    {
        // Throws once release has run, because lines is then null.
        return lines[lineIndex];
    }
    
    public final void release() 
    {
        if(lines != null)
        {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null)
                {
                    lines[i] = null;
                }
            }
        }
        lines = null;
        dialogueStarts = (targetStarts = (mainQuestStepStarts = (sideQuestStepStarts =
            (mainQuestStarts = null))));
    }
}
