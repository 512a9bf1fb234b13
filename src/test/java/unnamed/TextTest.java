package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.lang.reflect.Field;

import org.junit.Test;

public class TextTest {
    @Test
    public void wrappingKeepsBreaksAndFitsTheBox() throws Throwable {
        Emulator.run(TextTest.class, "wraps");
    }

    @Test
    public void everyLanguageFileLoads() throws Throwable {
        Emulator.run(TextTest.class, "languageFiles");
    }

    @Test
    public void screensFindTheirImages() throws Throwable {
        Emulator.run(TextTest.class, "images");
    }

    /**
     * Wraps at the widths TextBox and TypewriterBox use: "\n" breaks stay, a word wider than the
     * box is split, no line is wider than the box, nothing but break spaces is lost, and the box
     * heights follow the line count.
     */
    public static void wraps() {
        Emulator.waitFor(TitleScreen.class);
        // "~" has no bitmap glyph and counts 11 wide, so the rest after the last space break is
        // still too wide and must be cut again.
        String text = "First line\nA Incomprehensibilities word in a box that is narrow\n\na bbbbbbbbb~";
        int width = 64;
        String[] lines = TextDrawer.wrap(text, width);
        assertEquals("First line", lines[0]);
        assertEquals("A", lines[1]);
        assertTrue(lines[2].length() > 1 && "Incomprehensibilities".startsWith(lines[2]) && lines[3].length() > 0);
        StringBuffer joined = new StringBuffer();
        boolean blank = false;
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i] + " is too wide", TextDrawer.textWidth(lines[i]) <= width);
            joined.append(lines[i]);
            blank |= lines[i].length() == 0;
        }
        assertTrue(blank);
        assertEquals(text.replace(" ", "").replace("\n", ""), joined.toString().replace(" ", ""));
        assertEquals(1, TextDrawer.wrap("", width).length);

        TextBox box = new TextBox(0, 10, 0, 10 + width + 2 * GameHud.textPaddingX, text);
        assertEquals(lines.length * TextDrawer.lineHeight() + 2 * GameHud.textPaddingY, box.measureHeight());
        int left = (AppContext.screenWidth - width - 2 * GameHud.textPaddingX) / 2;
        assertFalse(new TypewriterBox(0, left, null, text).finished);
        assertTrue(new TypewriterBox(0, left, null, "First line\nShort").finished);
    }

    /** Each reader gets exactly the records its file holds, none of them the error marker. */
    public static void languageFiles() throws Exception {
        Emulator.waitFor(TitleScreen.class);
        check("ModMenu", new LanguageStrings());
        check("ModShop", new LangLoader());
        check("ModSkills", new SkillLang());
        check("ItemsSkills", new ItemsSkillsText());
        check("Descriptions", new DescriptionText());
        check("ModTexts", new TextTable());
        for (int c = 1; c <= 9; c++) {
            check("Chapter0" + c, new ChapterText(c));
        }
        check("Story", new Cutscene(22));
    }

    // The reader's first String[] field holds what it read.
    private static void check(String file, Object reader) throws Exception {
        String[] entries = null;
        Field[] fields = reader.getClass().getDeclaredFields();
        for (int i = 0; entries == null; i++) {
            fields[i].setAccessible(true);
            entries = fields[i].getType() == String[].class ? (String[]) fields[i].get(reader) : null;
        }
        DataInputStream in = new DataInputStream(TextTest.class.getResourceAsStream("/data/lang/gb/" + file + ".lang"));
        int records = 0;
        try {
            for (;; records++) {
                in.readUTF();
            }
        }
        catch (EOFException end) {
            in.close();
        }
        assertEquals(file, entries.length, records);
        for (int i = 0; i < entries.length; i++) {
            assertFalse(file + " " + i, "<ERROR|LANG>".equals(entries[i]) || entries[i].length() == 0);
        }
    }

    /** The hub and, through its Character tab, the skills screen find every image they draw. */
    public static void images() throws Exception {
        GameMenuScreen hub = Emulator.newGame();
        assertLoaded(hub, "menuIcons");
        assertLoaded(hub, "highlightIcon");
        assertNotNull(GameHud.locationAnimSprite);
        assertNotNull(GameHud.locationMarkImage);
        assertNotNull(GameHud.waypointMarkImage);
        assertNotNull(GameHud.greyImage);
        assertNotNull(GameHud.highlightImage);
        Emulator.press(Emulator.FIRE, 3);
        Emulator.press(Emulator.RIGHT, 2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        CharacterMenuScreen skills = (CharacterMenuScreen) Emulator.waitFor(CharacterMenuScreen.class);
        assertLoaded(skills, "tabIcons");
        assertLoaded(skills, "highlightIcon");
        assertNotNull(ItemFactory.getCursorSprite());
    }

    private static void assertLoaded(Object screen, String name) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(screen);
        assertNotNull(name, value);
        if (value instanceof Object[]) {
            for (int i = 0; i < ((Object[]) value).length; i++) {
                assertNotNull(name + i, ((Object[]) value)[i]);
            }
        }
    }
}
