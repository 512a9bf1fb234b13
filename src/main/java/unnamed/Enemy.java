package unnamed;

import java.util.Vector;

/**
 * A map event of a zone or a place: what starts it (flags, condition, gold, side-quest step), what
 * it does (actionType, see GameMenuScreen.startEvent) and what it gives.
 */
public final class Enemy {
    public int id;
    public byte category;
    public byte actionType;
    public byte variant;
    /** Dialog line: ChapterText.dialogueStarts of the chapter plus this. */
    public byte textOffset;
    /** Portrait icon_ch_NN.png of the dialog; 0 or less shows none. */
    public byte imageIndex = -1;
    /** Target added to the player, or -1. */
    public byte targetId = -1;
    public int textId;
    /** Character fought by action types 7, 8 and 9. */
    public int encounterId;
    public int goldAdjust;
    /** Flags added to the player's eventFlags when the event runs or is accepted. */
    public long flagMask;
    public long clearMask;
    /** Item kind given or taken (0 weapon, 1 armour, 2 charm, 3 skill, 4 summon); -1 or 5 is none. */
    public int effectType = -1;
    public int effectId;
    public int effectCount;
    /** Takes the item instead of giving it. */
    public boolean isItem;
    public int goldRequirement;
    public long requiredFlags;
    public long forbiddenFlags;
    /** 0 skill, 1 used skill, 2 armour, 3 weapon, 4 summon; -1 or 5 is none. */
    public int conditionType = -1;
    public int conditionId;
    public int conditionValue;
    public boolean negateCondition;
    /** Flags added when the offer or fight is declined. */
    public long statusA;
    public long statusB;
    /** Quest step shown with resultType (1 main quest, 2 side quest), or -1. */
    public byte resultValue = -1;
    /** Main quest of a start event; side quest offered or followed by a side-quest event. */
    public byte requiredEventId = -1;
    public byte resultType;
    public int goldReward;
    public int experienceReward;
    public Vector charmIds = new Vector();
    public Vector skillIds = new Vector();
    public Vector weaponIds = new Vector();
    public Vector armorIds = new Vector();
    public Vector summonIds = new Vector();

    public Enemy(final byte category, final byte actionType) {
        this.category = category;
        this.actionType = actionType;
    }

    public final void setFlags(final long flagMask, final long clearMask) {
        this.flagMask = flagMask;
        this.clearMask = clearMask;
    }

    public final void setEffect(final int effectType, final int effectId, final int effectCount, final boolean isItem) {
        this.effectType = effectType;
        this.effectId = effectId;
        this.effectCount = effectCount;
        this.isItem = isItem;
    }

    public final void setRequired(final long requiredFlags, final long forbiddenFlags) {
        this.requiredFlags = requiredFlags;
        this.forbiddenFlags = forbiddenFlags;
    }

    public final void setCondition(final int conditionType, final int conditionId, final int conditionValue, final boolean negateCondition) {
        this.conditionType = conditionType;
        this.conditionId = conditionId;
        this.conditionValue = conditionValue;
        this.negateCondition = negateCondition;
    }

    public final void setStatus(final long statusA, final long statusB) {
        this.statusA = statusA;
        this.statusB = statusB;
    }

    /**
     * Sets the field named key from a .map line; booleans are 0 or 1, and a key naming an id list
     * adds one id, so a list repeats its key.
     */
    public final void set(final String key, final String value) {
        final long v = Long.parseLong(value);
        final Vector ids = key.equals("charmIds") ? charmIds : key.equals("skillIds") ? skillIds : key.equals("weaponIds") ? weaponIds : key.equals("armorIds") ? armorIds : key.equals("summonIds") ? summonIds : null;
        if (ids != null) {
            ids.addElement(new Byte((byte) v));
        } else if (key.equals("id")) {
            id = (int) v;
        } else if (key.equals("category")) {
            category = (byte) v;
        } else if (key.equals("actionType")) {
            actionType = (byte) v;
        } else if (key.equals("variant")) {
            variant = (byte) v;
        } else if (key.equals("textOffset")) {
            textOffset = (byte) v;
        } else if (key.equals("imageIndex")) {
            imageIndex = (byte) v;
        } else if (key.equals("targetId")) {
            targetId = (byte) v;
        } else if (key.equals("textId")) {
            textId = (int) v;
        } else if (key.equals("encounterId")) {
            encounterId = (int) v;
        } else if (key.equals("goldAdjust")) {
            goldAdjust = (int) v;
        } else if (key.equals("flagMask")) {
            flagMask = v;
        } else if (key.equals("clearMask")) {
            clearMask = v;
        } else if (key.equals("effectType")) {
            effectType = (int) v;
        } else if (key.equals("effectId")) {
            effectId = (int) v;
        } else if (key.equals("effectCount")) {
            effectCount = (int) v;
        } else if (key.equals("isItem")) {
            isItem = v != 0;
        } else if (key.equals("goldRequirement")) {
            goldRequirement = (int) v;
        } else if (key.equals("requiredFlags")) {
            requiredFlags = v;
        } else if (key.equals("forbiddenFlags")) {
            forbiddenFlags = v;
        } else if (key.equals("conditionType")) {
            conditionType = (int) v;
        } else if (key.equals("conditionId")) {
            conditionId = (int) v;
        } else if (key.equals("conditionValue")) {
            conditionValue = (int) v;
        } else if (key.equals("negateCondition")) {
            negateCondition = v != 0;
        } else if (key.equals("statusA")) {
            statusA = v;
        } else if (key.equals("statusB")) {
            statusB = v;
        } else if (key.equals("resultValue")) {
            resultValue = (byte) v;
        } else if (key.equals("requiredEventId")) {
            requiredEventId = (byte) v;
        } else if (key.equals("resultType")) {
            resultType = (byte) v;
        } else if (key.equals("goldReward")) {
            goldReward = (int) v;
        } else if (key.equals("experienceReward")) {
            experienceReward = (int) v;
        }
    }

    /**
     * Drops the id lists; calling it again does nothing.
     */
    public final void dispose() {
        charmIds = skillIds = weaponIds = armorIds = summonIds = null;
    }
}
