package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the one static context every screen reads: display, graphics, screen size, the
 * screen manager, music, settings, the player and the state handed between screens.
 */
public final class AppContext extends MIDlet {
    /** The running MIDlet, for its properties and for ending it. */
    public static AppContext midlet;
    /** Play time in ms, counted by updateFrameDelta and kept in saves. */
    public static long playTime;
    public static Display display;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static Random random;
    public static GameStateManager screens;
    public static MusicPlayer musicPlayer;
    public static LanguageStrings strings;
    public static Combatant player;
    public static Enemy activeEvent;
    /** Index into MusicPlayer.volumeLevels; 4 is muted. */
    public static byte volumeIndex;
    public static boolean vibrationOn;
    public static boolean soundError;
    public static boolean loading;
    public static boolean pendingTransition;
    public static boolean fastForward;
    public static boolean fromGame;
    public static boolean armorsOverLimit;
    public static boolean skillsOverLimit;
    public static boolean weaponsOverLimit;
    public static boolean summonsOverLimit;
    public static int savedScreen;
    public static int encounterId;
    public static int encounterArea;
    public static String encounterName;
    public static int spawnCol;
    public static int storyOpponentId;
    public static int spawnIndex;
    public static String fightReport;
    /** The tile layer files of each chapter, in drawing order. */
    public static String[][] mapLayers;

    protected final void startApp() {
        if (screens != null) {
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        final ScreenHost host = new ScreenHost();
        graphics = host.getGraphics();
        screenWidth = host.getWidth();
        screenHeight = host.getHeight();
        random = new Random();
        volumeIndex = 0;
        vibrationOn = true;
        final DataInputStream settings = readRecord("settings");
        try {
            volumeIndex = settings.readByte();
            vibrationOn = settings.readBoolean();
        }
        catch (Exception ex) {
        }
        screens = new GameStateManager(host, host);
        musicPlayer = new MusicPlayer();
        savedScreen = -1;
        strings = new LanguageStrings();
        fightReport = "";
        // Every chapter draws the same ground and top layer; the zones differ by chapter.
        mapLayers = new String[9][];
        for (int chapter = 0; chapter < mapLayers.length; chapter++) {
            mapLayers[chapter] = new String[] {"/data/text/ground.layer", "/data/text/top.layer"};
        }
        screens.setScreen(0);
        display.setCurrent(host);
        new Thread(host).start();
    }

    /**
     * The host pausing the MIDlet pauses the game as hiding the canvas does.
     */
    protected final void pauseApp() {
        screens.pause();
    }

    protected final void destroyApp(final boolean unconditional) {
        musicPlayer.stop();
    }

    /**
     * Called by every screen tick with the frame's length in ms; adds it to the play time.
     */
    public static void updateFrameDelta(final long delta) {
        playTime += delta;
    }

    public static long elapsedTime() {
        return playTime;
    }

    /**
     * A time in ms as h:mm:ss.
     */
    public static String formatTime(final long time) {
        final long seconds = time / 1000L;
        return seconds / 3600L + ":" + twoDigits(seconds / 60L % 60L) + ":" + twoDigits(seconds % 60L);
    }

    private static String twoDigits(final long n) {
        return (n < 10L ? "0" : "") + n;
    }

    /**
     * Hands the volume to the music player and keeps volume and vibration in the record store.
     */
    public static void applyChanges() {
        musicPlayer.setVolume(volumeIndex);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(volumeIndex);
            out.writeBoolean(vibrationOn);
        }
        catch (IOException ex) {
        }
        writeRecord("settings", bytes.toByteArray());
    }

    public static String getVersion() {
        final String version = midlet.getAppProperty("MIDlet-Version");
        return version != null ? version : "1.0";
    }

    /**
     * The first record of a record store, or null when there is none.
     */
    static DataInputStream readRecord(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static boolean writeRecord(final String name, final byte[] data) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Saves the player to slot 0..5 (record store "save" + slot); see loadSlot for the layout.
     */
    public static boolean saveSlot(final int slot) {
        final Combatant p = player;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(p.chapter + " - " + formatTime(playTime));
            out.writeLong(playTime);
            final int[] values = {p.chapter, p.storyStage, p.zone, p.previousZone, p.sideQuest, p.sideQuestStep, p.mainQuest, p.mainQuestStep, p.shownHints, p.transformTurns, p.stashedEnergy, p.chapterSideQuests, p.totalSideQuests, p.chapterSummons, p.totalSummons};
            writeInts(out, values);
            out.writeLong(p.eventFlags);
            out.writeLong(p.chapterStartTime);
            writeInts(out, p.targets);
            writeBytes(out, p.learnedArmorIds);
            writeBytes(out, p.learnedWeaponIds);
            out.writeBoolean(p.transformed);
            writeStats(out, p.stats);
            if (p.transformed) {
                writeStats(out, p.stashedStats);
            }
            final GameItem[][] items = {p.weapons, p.armors, p.skills, p.summons, p.charms, p.relics, p.stashedWeapons, p.stashedArmors, p.stashedSkills, p.stashedSummons, p.stashedCharms, p.stashedRelics};
            for (int i = 0; i < items.length; i++) {
                writeItems(out, items[i]);
            }
        }
        catch (IOException ex) {
            return false;
        }
        return writeRecord("save" + slot, bytes.toByteArray());
    }

    /**
     * Replaces the player with the one saved in the slot. The record holds: the slot name (UTF),
     * play time (long), an int count and the ints chapter, story stage, zone, previous zone, the
     * four quest ids, hint bits, transformation turns, stashed level, side quests and summons of
     * the chapter and in total; the event flags and the chapter start time (longs); targets (int
     * count, -1 for none, then ints); learned armour and weapon ids (int count, -1 for none, then
     * bytes); transformed; the stats
     * and, while transformed, the stashed stats; then weapons, armours, skills, idols, charms,
     * relics and the six stashed lists, each an int count (-1 for none) and per item its id,
     * stacks and a flag (equipped, permanent for skills, active for charms and relics). Items and
     * stats are set directly, so the saved stats already hold every bonus once; a new player is
     * not knocked out. An empty or broken slot returns false and keeps the current player.
     */
    public static boolean loadSlot(final int slot) {
        final DataInputStream in = readRecord("save" + slot);
        try {
            in.readUTF();
            final long time = in.readLong();
            final Combatant p = Loader.loadCharacter(0, "/data/text/characters.txt");
            final int[] values = readInts(in);
            p.chapter = values[0];
            p.storyStage = values[1];
            p.zone = values[2];
            p.previousZone = values[3];
            p.sideQuest = values[4];
            p.sideQuestStep = values[5];
            p.mainQuest = values[6];
            p.mainQuestStep = values[7];
            p.shownHints = values[8];
            p.transformTurns = values[9];
            p.stashedEnergy = values[10];
            p.chapterSideQuests = (byte) values[11];
            p.totalSideQuests = (byte) values[12];
            p.chapterSummons = (byte) values[13];
            p.totalSummons = (byte) values[14];
            p.eventFlags = in.readLong();
            p.chapterStartTime = in.readLong();
            p.targets = readInts(in);
            p.learnedArmorIds = readBytes(in);
            p.learnedWeaponIds = readBytes(in);
            p.transformed = in.readBoolean();
            if (p.transformed) {
                p.stashedStats = p.stats;
                p.stats = Loader.loadCharacter(20, "/data/text/characters.txt").stats;
            }
            readStats(in, p.stats);
            if (p.transformed) {
                readStats(in, p.stashedStats);
            }
            p.weapons = (Chest[]) readItems(in, 0);
            p.armors = (Armor[]) readItems(in, 1);
            p.skills = (StatusEffect[]) readItems(in, 2);
            p.summons = (EquipmentItem[]) readItems(in, 6);
            p.charms = (TimedEffect[]) readItems(in, 3);
            p.relics = (Modifier[]) readItems(in, 4);
            p.stashedWeapons = (Chest[]) readItems(in, 0);
            p.stashedArmors = (Armor[]) readItems(in, 1);
            p.stashedSkills = (StatusEffect[]) readItems(in, 2);
            p.stashedSummons = (EquipmentItem[]) readItems(in, 6);
            p.stashedCharms = (TimedEffect[]) readItems(in, 3);
            p.stashedRelics = (Modifier[]) readItems(in, 4);
            player = p;
            playTime = time;
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static void writeInts(final DataOutputStream out, final int[] values) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(final DataInputStream in) throws IOException {
        final int count = in.readInt();
        if (count < 0) {
            return null;
        }
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static void writeBytes(final DataOutputStream out, final byte[] values) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        if (values != null) {
            out.write(values);
        }
    }

    private static byte[] readBytes(final DataInputStream in) throws IOException {
        final int count = in.readInt();
        if (count < 0) {
            return null;
        }
        final byte[] values = new byte[count];
        in.readFully(values);
        return values;
    }

    private static void writeStats(final DataOutputStream out, final Map m) throws IOException {
        final int[] values = {m.level, m.experience, m.hp, m.mp, m.luck, m.gold, m.steps, m.skillPoints, m.attributePoints, m.strengthBase, m.dexterityBase, m.intellectBase, m.vitalityBase, m.spiritBase, m.luckBase, m.attackBuff, m.magicBuff, m.defenseBuff, m.speedBonus, m.luckBonus, m.hitBonus, m.shield, m.armor};
        writeInts(out, values);
    }

    private static void readStats(final DataInputStream in, final Map m) throws IOException {
        final int[] v = readInts(in);
        m.level = v[0];
        m.experience = v[1];
        m.hp = v[2];
        m.mp = v[3];
        m.luck = v[4];
        m.gold = v[5];
        m.steps = v[6];
        m.skillPoints = v[7];
        m.attributePoints = v[8];
        m.strengthBase = v[9];
        m.dexterityBase = v[10];
        m.intellectBase = v[11];
        m.vitalityBase = v[12];
        m.spiritBase = v[13];
        m.luckBase = v[14];
        m.attackBuff = v[15];
        m.magicBuff = v[16];
        m.defenseBuff = v[17];
        m.speedBonus = v[18];
        m.luckBonus = v[19];
        m.hitBonus = v[20];
        m.shield = v[21];
        m.armor = v[22];
    }

    private static void writeItems(final DataOutputStream out, final GameItem[] items) throws IOException {
        out.writeInt(items == null ? -1 : items.length);
        for (int i = 0; items != null && i < items.length; i++) {
            int stacks = 1;
            boolean flag = false;
            if (items[i] instanceof Chest) {
                stacks = ((Chest) items[i]).stacks;
                flag = ((Chest) items[i]).equipped;
            }
            else if (items[i] instanceof Armor) {
                stacks = ((Armor) items[i]).stacks;
                flag = ((Armor) items[i]).equipped;
            }
            else if (items[i] instanceof StatusEffect) {
                stacks = ((StatusEffect) items[i]).stacks;
                flag = ((StatusEffect) items[i]).isPermanent;
            }
            else if (items[i] instanceof TimedEffect) {
                flag = ((TimedEffect) items[i]).learned;
            }
            else if (items[i] instanceof Modifier) {
                flag = ((Modifier) items[i]).learned;
            }
            out.writeInt(items[i].id);
            out.writeInt(stacks);
            out.writeBoolean(flag);
        }
    }

    /**
     * Rebuilds a list written by writeItems as fresh copies of the kind given by the item type
     * (0 weapon, 1 armour, 2 skill, 3 charm, 4 relic, 6 idol).
     */
    private static GameItem[] readItems(final DataInputStream in, final int type) throws IOException {
        final int count = in.readInt();
        if (count < 0) {
            return null;
        }
        final GameItem[] items = type == 0 ? new Chest[count] : type == 1 ? new Armor[count] : type == 2 ? new StatusEffect[count] : type == 3 ? new TimedEffect[count] : type == 4 ? (GameItem[]) new Modifier[count] : new EquipmentItem[count];
        for (int i = 0; i < count; i++) {
            final int id = in.readInt();
            final int stacks = in.readInt();
            final boolean flag = in.readBoolean();
            switch (type) {
                case 0: {
                    final Chest weapon = ItemFactory.createWeapon(id);
                    weapon.stacks = stacks;
                    weapon.equipped = flag;
                    items[i] = weapon;
                    break;
                }
                case 1: {
                    final Armor armor = ItemFactory.createArmor(id);
                    armor.stacks = stacks;
                    armor.equipped = flag;
                    items[i] = armor;
                    break;
                }
                case 2: {
                    final StatusEffect skill = ItemFactory.createSkill(id, flag).copy(false);
                    skill.stacks = stacks;
                    items[i] = skill;
                    break;
                }
                case 3: {
                    final TimedEffect charm = ItemFactory.createCharm(id).copy();
                    if (flag) {
                        charm.activate();
                    }
                    items[i] = charm;
                    break;
                }
                case 4: {
                    final Modifier relic = ItemFactory.createRelic(id).copy();
                    if (flag) {
                        relic.activate();
                    }
                    items[i] = relic;
                    break;
                }
                default:
                    items[i] = ItemFactory.createSummon(id);
            }
        }
        return items;
    }
}
