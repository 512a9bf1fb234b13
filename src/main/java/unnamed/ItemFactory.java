package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The item table and the item icons. Names come from ItemsSkills.lang: weapon id at 0 + id,
 * armour at 30 + id, charm at 45 + id, relic at 90 + id, item at 125 + id, lasting item at
 * 155 + id, idol at 165 + id. Charms and relics are one shared object per id; weapons, armour,
 * items and idols are made fresh on each call.
 */
public final class ItemFactory {
    /** The item icon sheet: 20 x 20 frames, eight to a row, 32 in all; 16 to 21 are stat icons. */
    private static final String ICONS = "/data/interface/R240x320/items.png";

    /** id, level, buy, icon, bonusAttack, bonusDefense, attackScale, defenseScale, pose, permanent */
    private static final int[][] WEAPONS = {
        {0, 1, 10, 0, 0, 0, 10, 8, 0, 0},
        {2, 6, 200, 0, 2, 0, 16, 10, 0, 0},
        {5, 1, 30, 1, 0, 0, 8, 13, 1, 0},
        {10, 3, 60, 2, 1, 0, 13, 8, 0, 0},
        {11, 3, 60, 3, 0, 1, 8, 14, 1, 0},
        {25, 5, 150, 4, 2, 2, 15, 14, 2, 1}
    };

    /** By id: level, buy, icon, bonusAttack, bonusDefense, armorMin, armorMax, armorClass, permanent */
    private static final int[][] ARMORS = {
        {1, 10, 5, 0, 0, 10, 10, 0, 0},
        {2, 40, 6, 0, 1, 12, 11, 1, 0},
        {4, 90, 7, 0, 2, 15, 12, 2, 0},
        {6, 200, 7, 0, 3, 18, 14, 2, 0}
    };

    /**
     * By id, in TimedEffect's parameter order: icon, animation, frame time, level, needed charm,
     * power, chance, luck cost, hp cost, spirit cost, attack up, magic up, target attack down,
     * target magic down, damage per round, luck per round, heal per round, freeze, silence, magic
     * ward, drain, turns, cooldown turns, skill level, previous level, next level. 0 is the plain
     * attack, 2 the transformation's.
     */
    private static final int[][] CHARMS = {
        {8, 0, -1, 1, -1, 10, 90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, 1},
        {8, 0, -1, 3, -1, 13, 95, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, -1},
        {9, 1, -1, 1, -1, 18, 90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, -1},
        {10, 2, -1, 1, -1, 20, 75, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, 4},
        {10, 2, -1, 4, -1, 27, 80, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, -1},
        {11, 0, -1, 2, -1, 0, 1000, 3, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, -1, -1}
    };

    /**
     * By id, in Modifier's parameter order: icon, animation, frame time, level, needed relic,
     * power, accuracy, spirit cost, hp cost, attack up, defence up, target attack down, target
     * magic down, damage per round, freezes, melee ward, special, turns, rarity, skill level,
     * previous level, next level.
     */
    private static final int[][] RELICS = {
        {12, 7, -1, 1, -1, 15, 90, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, 1},
        {12, 7, -1, 3, -1, 21, 95, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, -1},
        {13, 8, -1, 2, -1, 0, 1000, 4, 0, 0, 10, 0, 0, 0, 0, 0, 0, 2, 0, 1, -1, -1},
        {14, 9, -1, 4, -1, 12, 85, 6, 0, 0, 0, 0, 0, 0, 0, 0, 10025, 0, 0, 1, -1, -1}
    };

    /**
     * Items by id: icon, animation, frame time, level, buy, hp, spirit and luck restored (1111 is
     * all), hp, spirit and luck taken, status (-1 not for fights), duration, kind. 5 is the item
     * event action 17 hands out.
     */
    private static final int[][] SKILLS = {
        {22, 10, -1, 1, 10, 20, 0, 0, 0, 0, 0, 0, 0, 0},
        {23, 10, -1, 1, 10, 0, 15, 0, 0, 0, 0, 0, 0, 0},
        {24, 10, -1, 1, 10, 0, 0, 15, 0, 0, 0, 0, 0, 0},
        {25, 10, -1, 3, 80, 1111, 1111, 1111, 0, 0, 0, 0, 0, 0},
        {26, 10, -1, 1, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0},
        {27, 10, -1, 1, 5, 10, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Lasting items by id, in StatusEffect's first constructor's order: icon, animation, frame
     * time, level, buy, melee ward turns, magic ward turns, mana gain, hp gain, spirit gain,
     * speed gain, shield, fire ward turns.
     */
    private static final int[][] LASTING = {
        {28, 11, -1, 2, 40, 3, 0, 0, 0, 0, 0, 0, 0},
        {29, 11, -1, 2, 40, 0, 3, 0, 0, 0, 0, 0, 0}
    };

    /** Idols by id: icon, level, buy, attack, defence, magic, speed, luck, hit. */
    private static final int[][] IDOLS = {
        {30, 1, 50, 3, 0, 0, 0, 0, 0},
        {31, 1, 50, 0, 0, 3, 0, 0, 0}
    };

    private static ItemsSkillsText names;
    private static TimedEffect[] charms;
    private static Modifier[] relics;
    private static Image icons;
    private static Sprite cursorSprite;
    private static Sprite slotSprite;
    private static Sprite queueSprite;

    private ItemFactory() {
    }

    private static String name(int index) {
        if (names == null) {
            names = new ItemsSkillsText();
        }
        return names.getText(index);
    }

    public static Chest createWeapon(int id) {
        for (int i = 0; i < WEAPONS.length; i++) {
            int[] w = WEAPONS[i];
            if (w[0] == id) {
                return new Chest(id, name(id), w[1], w[2], w[3], w[4], w[5], w[6], w[7], w[8], w[9] == 1);
            }
        }
        return null;
    }

    public static Armor createArmor(int id) {
        int[] a = ARMORS[id];
        return new Armor(id, name(30 + id), a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8] == 1);
    }

    public static TimedEffect createCharm(int id) {
        return allCharms()[id];
    }

    public static TimedEffect[] allCharms() {
        if (charms == null) {
            charms = new TimedEffect[CHARMS.length];
            for (int i = 0; i < charms.length; i++) {
                int[] c = CHARMS[i];
                charms[i] = new TimedEffect(i, name(45 + i), "", c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10], c[11], c[12], c[13], c[14], c[15], c[16], c[17] == 1, c[18] == 1, c[19] == 1, c[20], c[21], c[22], c[23], c[24], c[25]);
            }
        }
        return charms;
    }

    public static Modifier createRelic(int id) {
        return allRelics()[id];
    }

    public static Modifier[] allRelics() {
        if (relics == null) {
            relics = new Modifier[RELICS.length];
            for (int i = 0; i < relics.length; i++) {
                int[] r = RELICS[i];
                relics[i] = new Modifier(i, name(90 + i), "", r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14] == 1, r[15] == 1, r[16], r[17], r[18], r[19], r[20], r[21]);
            }
        }
        return relics;
    }

    public static StatusEffect createSkill(int id) {
        return createSkill(id, false);
    }

    /** permanent picks the lasting form of the id. */
    public static StatusEffect createSkill(int id, boolean permanent) {
        if (permanent) {
            int[] p = LASTING[id];
            return new StatusEffect(id, name(155 + id), "", p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12]);
        }
        int[] s = SKILLS[id];
        return new StatusEffect(id, name(125 + id), "", s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11], s[12], s[13]);
    }

    public static EquipmentItem createSummon(int id) {
        int[] e = IDOLS[id];
        return new EquipmentItem(id, name(165 + id), "", e[0], e[1], e[2], e[3], e[4], e[5], e[6], e[7], e[8], 0, 0, false);
    }

    public static void load() {
        icons = ImageLoader.loadImage(ICONS);
        cursorSprite = createSprite();
        slotSprite = createSprite();
        queueSprite = createSprite();
    }

    public static void unload() {
        icons = null;
        cursorSprite = null;
        slotSprite = null;
        queueSprite = null;
    }

    /** Item icons in lists. */
    public static Sprite getCursorSprite() {
        return cursorSprite;
    }

    /** Slot and stat icons in the fight. */
    public static Sprite getSlotSprite() {
        return slotSprite;
    }

    /** Queued action icons in the fight. */
    public static Sprite getQueueSprite() {
        return queueSprite;
    }

    public static Sprite createSprite() {
        return new Sprite(icons, 20, 20);
    }
}
