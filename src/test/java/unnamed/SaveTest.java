/*
 * Drives the game through Emulator to test saving, loading, quitting to the title, settings,
 * pausing and music. Each test hands the name of a public static scenario method below to
 * Emulator.run. The scenarios press keys and check the current screen by reflection, reading its
 * "screen" panel number and "optionLabels", along with AppContext state. Most of them begin with
 * systemTab, which starts a new game and lands on the System tab; the save and load helpers assume
 * that position. For roundTrip, state and dump turn a Combatant into text so that a player before
 * and after a save can be compared as strings.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    private static final int DOWN = Emulator.DOWN;
    private static final int FIRE = Emulator.FIRE;

    @Test
    public void savesToASlotAndLoadsItBack() throws Throwable {
        // The scenario runs in the saveAndLoad method, not in this test method.
        Emulator.run(SaveTest.class, "saveAndLoad");
    }

    @Test
    public void loadsAnotherChapterThroughTheOverview() throws Throwable {
        Emulator.run(SaveTest.class, "loadOtherChapter");
    }

    @Test
    public void stepsTheVolumeAndTogglesVibration() throws Throwable {
        Emulator.run(SaveTest.class, "settings");
    }

    @Test
    public void quitsToTheTitleAndContinues() throws Throwable {
        Emulator.run(SaveTest.class, "quitAndContinue");
    }

    @Test
    public void pausesAndResumes() throws Throwable {
        Emulator.run(SaveTest.class, "pauseAndResume");
    }

    @Test
    public void screensStartTheirMusicUnlessMuted() throws Throwable {
        Emulator.run(SaveTest.class, "music");
    }

    @Test
    public void aSaveBringsBackEveryFieldWithBonusesOnceAndABrokenOneNothing() throws Throwable {
        Emulator.run(SaveTest.class, "roundTrip");
    }

    /**
     * The panel numbers the helpers rely on are 4 for the System tab, 7 for the save list and 6
     * for the load list.
     */
    static int panel() {
        return ((Integer) Emulator.field(Emulator.screen(), "screen")).intValue();
    }

    static String[] labels() {
        return (String[]) Emulator.field(Emulator.screen(), "optionLabels");
    }

    /**
     * Keys are pressed one at a time, in array order.
     */
    static void press(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
    }

    /** New game, past the chapter start's notices, to the System tab. */
    static void systemTab() {
        Emulator.newGame();
        // The three FIRE presses pass the chapter start's notices, and LEFT moves to the System
        // tab.
        press(new int[] {FIRE, FIRE, FIRE, Emulator.LEFT});
        assertEquals(4, panel());
    }

    /** Saves to slot 0 from the System tab, back to the save list. */
    static void saveToSlot0() {
        // From the System tab the entry below the first one is the save entry, and the FIRE
        // presses pick slot 0 and reach panel 25. One more FIRE returns to the save list.
        press(new int[] {DOWN, FIRE, FIRE, FIRE});
        assertEquals(25, panel());
        Emulator.press(FIRE);
        assertEquals(7, panel());
    }

    /** From the save list back to the System tab, then to the load list. */
    static void openLoadList() {
        // RIGHT_SOFT leaves the save list, and UP moves back to the first System entry, which
        // opens the load list.
        press(new int[] {Emulator.RIGHT_SOFT, Emulator.UP, FIRE});
        assertEquals(6, panel());
    }

    static void loadSlot0() {
        openLoadList();
        press(new int[] {FIRE, FIRE});
    }

    /** Frames run to their end (no exception in the loop). */
    static void framesRun() {
        // Polls up to 20 times with 20 ms sleeps, about 400 ms, for a frame to finish.
        boolean ok = false;
        for (int i = 0; i < 20 && !ok; i++) {
            ok = AppContext.screens.debugText.endsWith("ok");
            Emulator.sleep(20);
        }
        assertTrue(ok);
    }

    public static void saveAndLoad() throws Exception {
        systemTab();
        // Saves are cleared only after the game has started, so the load list opened next shows
        // every slot as empty.
        deleteSaves();
        Emulator.press(FIRE);
        assertEquals(6, panel());
        for (int i = 0; i < 6; i++) {
            assertEquals("---- ----", labels()[i]);
        }
        // Moves the cursor away and back, then checks that frames still finish on the empty list
        // before RIGHT_SOFT returns to the System tab.
        press(new int[] {DOWN, Emulator.UP});
        framesRun();
        Emulator.press(Emulator.RIGHT_SOFT);
        // The old reference is kept to show that loading builds a new Combatant and does not reuse
        // this one.
        Combatant before = AppContext.player;
        saveToSlot0();
        // A slot label is the chapter, then the play time, so under a minute of play gives "1 -
        // 0:00:". The save list holds 5 labels while the load list holds 6.
        assertTrue(labels()[0].startsWith("1 - 0:00:"));
        assertEquals(5, labels().length);
        openLoadList();
        Emulator.press(DOWN);
        // Entry 6 of menuSelection, the same number as the load list's panel, must still be 0
        // after DOWN.
        assertEquals(0, ((int[]) Emulator.field(Emulator.screen(), "menuSelection"))[6]);
        press(new int[] {FIRE, FIRE});
        Emulator.waitFor(GameMenuScreen.class);
        assertNotSame(before, AppContext.player);
        assertEquals(1, AppContext.player.chapter);
        assertEquals(before.eventFlags, AppContext.player.eventFlags);
        assertEquals(20, panel());
    }

    public static void loadOtherChapter() {
        systemTab();
        // Slot 0 is saved as chapter 2 and the player is then set back to chapter 1. Loading it
        // has to change chapter, which sets pendingTransition, so the loop waits up to 10 s for
        // that to clear.
        AppContext.player.chapter = 2;
        saveToSlot0();
        AppContext.player.chapter = 1;
        loadSlot0();
        assertTrue(AppContext.pendingTransition);
        for (int i = 0; i < 100 && AppContext.pendingTransition; i++) {
            Emulator.sleep(100);
        }
        Emulator.waitFor(GameMenuScreen.class);
        assertEquals(2, AppContext.player.chapter);
        assertEquals(20, panel());
    }

    public static void settings() throws Exception {
        systemTab();
        press(new int[] {DOWN, DOWN, FIRE});
        assertEquals(5, panel());
        // Each FIRE steps the volume index, going 1, 2, 3, 4 and then wrapping to 0. Every step is
        // checked in AppContext, in the music player's private volume field, in the first byte of
        // the "settings" record, and in the label. At index 4 the label must not end in a
        // percentage.
        int[] steps = {1, 2, 3, 4, 0};
        for (int i = 0; i < steps.length; i++) {
            Emulator.press(FIRE);
            assertEquals(steps[i], AppContext.volumeIndex);
            assertEquals(steps[i], ((Byte) Emulator.field(AppContext.musicPlayer, "volume")).byteValue());
            assertEquals(steps[i], AppContext.readRecord("settings").readByte());
            assertEquals(steps[i] != 4, labels()[0].endsWith(MusicPlayer.volumeLevels[steps[i]] + "%"));
        }
        // The vibration label is remembered so the test can check that two toggles give back the
        // same text.
        String on = labels()[1];
        press(new int[] {DOWN, FIRE});
        assertFalse(AppContext.vibrationOn);
        assertFalse(on.equals(labels()[1]));
        Emulator.press(FIRE);
        assertTrue(AppContext.vibrationOn);
        assertEquals(on, labels()[1]);
    }

    public static void quitAndContinue() {
        systemTab();
        Combatant before = AppContext.player;
        // Gold is set to 77 as a marker, so finding 77 after continuing proves the save written on
        // quitting was loaded.
        before.stats.gold = 77;
        press(new int[] {DOWN, DOWN, DOWN, FIRE, FIRE});
        Emulator.waitFor(TitleScreen.class);
        // Quitting fills the label at index 5, which the title's second entry (DOWN, FIRE) then
        // continues from.
        assertTrue(SaveSlotNames.getNames()[5].startsWith("1 - "));
        press(new int[] {DOWN, FIRE});
        Emulator.waitFor(GameMenuScreen.class);
        assertNotSame(before, AppContext.player);
        assertEquals(77, AppContext.player.stats.gold);
        assertEquals(before.eventFlags, AppContext.player.eventFlags);
        assertEquals(20, panel());
    }

    public static void pauseAndResume() {
        Emulator.newGame();
        ((ScreenHost) AppContext.display.getCurrent()).hideNotify();
        assertTrue(AppContext.screens.paused);
        assertFalse(AppContext.musicPlayer.isPlaying());
        Emulator.sleep(200);
        assertTrue(AppContext.screens.debugText.endsWith("p3"));
        Emulator.press(DOWN);
        assertTrue(AppContext.screens.paused);
        // currentTrack is reset to -1, so it only reads 17 if resuming restarts the track.
        AppContext.musicPlayer.currentTrack = -1;
        Emulator.press('5');
        assertFalse(AppContext.screens.paused);
        assertEquals(17, AppContext.musicPlayer.currentTrack);
        framesRun();
        // With volume index 4, resuming after pauseApp leaves currentTrack at -1, because no music
        // starts.
        AppContext.volumeIndex = 4;
        AppContext.midlet.pauseApp();
        assertTrue(AppContext.screens.paused);
        AppContext.musicPlayer.currentTrack = -1;
        Emulator.press(FIRE);
        assertFalse(AppContext.screens.paused);
        assertEquals(-1, AppContext.musicPlayer.currentTrack);
        assertEquals(20, panel());
    }

    public static void music() {
        // The title plays track 16, and a new game plays track 17.
        Emulator.waitFor(TitleScreen.class);
        assertEquals(16, AppContext.musicPlayer.currentTrack);
        Emulator.newGame();
        assertEquals(17, AppContext.musicPlayer.currentTrack);
        press(new int[] {FIRE, FIRE, FIRE, Emulator.RIGHT, Emulator.RIGHT});
        // The music is stopped and the track reset, so the CharacterScreen check only passes if
        // that screen starts track 17 itself.
        AppContext.musicPlayer.stop();
        AppContext.musicPlayer.currentTrack = -1;
        Emulator.press(FIRE);
        Emulator.waitFor(CharacterScreen.class);
        assertEquals(17, AppContext.musicPlayer.currentTrack);
        AppContext.volumeIndex = 4;
        AppContext.musicPlayer.stop();
        AppContext.musicPlayer.currentTrack = -1;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(GameMenuScreen.class);
        assertEquals(-1, AppContext.musicPlayer.currentTrack);
    }

    /** Every field a save holds, with the stats and the items' own fields. */
    static String state(Combatant p) throws Exception {
        StringBuffer s = new StringBuffer();
        // Each name must be a public field of Combatant, since getField finds only public fields.
        // The order of the array fixes the order of the resulting string.
        String[] names = {"chapter", "storyStage", "zone", "previousZone", "sideQuest", "sideQuestStep", "mainQuest", "mainQuestStep", "shownHints", "transformTurns", "stashedEnergy", "chapterSideQuests", "totalSideQuests", "chapterSummons", "totalSummons", "eventFlags", "chapterStartTime", "transformed", "targets", "learnedArmorIds", "learnedWeaponIds", "stats", "stashedStats", "weapons", "armors", "skills", "summons", "charms", "relics", "stashedWeapons", "stashedArmors", "stashedSkills", "stashedSummons", "stashedCharms", "stashedRelics"};
        for (int i = 0; i < names.length; i++) {
            dump(s.append(names[i]).append('='), Combatant.class.getField(names[i]).get(p));
        }
        return s.toString();
    }

    /**
     * Nulls, numbers and booleans are appended as they are, and arrays are recursed into brackets.
     * For example, int[]{3,9} gives "[3,9]", while an empty array gives only "]". Any other object
     * adds only its public, non-static primitive fields, so references inside it are not compared.
     */
    static void dump(StringBuffer s, Object o) throws Exception {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            s.append(o);
        }
        else if (o.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
                dump(s.append(i == 0 ? "[" : ","), java.lang.reflect.Array.get(o, i));
            }
            s.append(']');
        }
        else {
            Field[] fields = o.getClass().getFields();
            for (int i = 0; i < fields.length; i++) {
                if (!Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType().isPrimitive()) {
                    s.append(fields[i].getName()).append(':').append(fields[i].get(o)).append(' ');
                }
            }
        }
    }

    public static void roundTrip() throws Exception {
        Emulator.waitFor(TitleScreen.class);
        // Every field is filled with a non-default value, so that any field a save drops would
        // change the string.
        Combatant p = Loader.loadCharacter(0, "/data/text/characters.txt");
        p.chapter = 1;
        AppContext.player = p;
        p.addWeapon(ItemFactory.createWeapon(10));
        p.addWeapon(ItemFactory.createWeapon(25));
        p.weapons[1].equip(p);
        p.addArmor(ItemFactory.createArmor(2));
        p.addSummon(ItemFactory.createSummon(0));
        p.addSkill(ItemFactory.createSkill(1, true));
        p.addTarget(3);
        p.addLearnedArmor((byte) 9);
        p.previousZone = 5;
        p.transformTurns = 6;
        p.eventFlags = 1L << 40;
        p.chapterStartTime = 1234L;
        Field[] stats = Map.class.getFields();
        for (int i = 0; i < stats.length; i++) {
            if (!Modifier.isStatic(stats[i].getModifiers()) && stats[i].getType() == int.class) {
                // Each public int instance field of the stats object is raised by 10 plus its
                // index, so a field at index 0 gains 10 and one at index 3 gains 13.
                stats[i].setInt(p.stats, stats[i].getInt(p.stats) + 10 + i);
            }
        }
        // knockedOut is not among the compared fields, and after loading it is expected to be
        // false.
        p.knockedOut = true;
        // One hour of play time gives the label "1 - 1:00:00".
        AppContext.playTime = 3600000L;
        String saved = state(p);
        int attack = p.getAttack();
        int defense = p.getDefense();
        assertTrue(AppContext.saveSlot(1));
        assertEquals("1 - 1:00:00", SaveSlotNames.getNames()[1]);
        assertTrue(AppContext.loadSlot(1));
        Combatant q = AppContext.player;
        assertNotSame(p, q);
        assertEquals(saved, state(q));
        assertEquals(attack, q.getAttack());
        assertEquals(defense, q.getDefense());
        assertFalse(q.knockedOut);
        // The loaded play time must be back at one hour, within 2 seconds.
        assertTrue(AppContext.elapsedTime() - 3600000L < 2000L);
        // A second round trip checks that the transformed state survives saving as well.
        q.setTransformed(true);
        String transformed = state(q);
        assertTrue(AppContext.saveSlot(1));
        assertTrue(AppContext.loadSlot(1));
        assertEquals(transformed, state(AppContext.player));
        Combatant r = AppContext.player;
        // Slot 3 has never been saved, so loading it fails.
        assertFalse(AppContext.loadSlot(3));
        RecordStore broken = RecordStore.openRecordStore("save1", true);
        // Record 1 of "save1" is overwritten with three bytes. Loading must then fail, keep the
        // current player, and show the slot as empty.
        broken.setRecord(1, new byte[] {0, 9, 'x'}, 0, 3);
        broken.closeRecordStore();
        assertFalse(AppContext.loadSlot(1));
        assertSame(r, AppContext.player);
        assertEquals("---- ----", SaveSlotNames.getNames()[1]);
    }

    static void deleteSaves() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores, so the loop checks for null before
        // using the array.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].startsWith("save")) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        }
    }
}
