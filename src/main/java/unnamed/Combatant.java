/*
 * Models one fighter: a stats object, inventories of weapons, armors, skills, charms, relics and
 * summons, a queue of up to five pending actions, and the visual effects and animator that show
 * results. A battle turn queues items with tryAddAction. performAction then applies the head item
 * against target and picks an animation, and applyPendingEffects turns the accumulated HP, luck
 * and spirit losses into stat changes. It also schedules lasting item effects in delayedEffects,
 * which tickDelayedEffects counts down and undoes, and syncWithTarget applies per-round regen
 * against the target's drain. Each method first compares one of six static keys with an entry of
 * Guard.codes and returns 0, null or false, or does nothing, on a mismatch. setTransformed and
 * stashInventory move state into the stashed fields for a later restore.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public final class Combatant {

    // Core identity and stats
    public Map stats;
    /**
     * Created or reset by updateState, and disposed and set to null by disposeView and
     * releaseResources; the animation and action methods call it without a null check.
     */
    public AnimationController animator;
    public Sprite sprite;
    public int shownHints;

    // Item collections - the combatant's inventory
    public EquipmentItem[] summons;
    /**
     * Skills stack by id and permanence together, so the same id can appear twice, once permanent
     * and once not.
     */
    public StatusEffect[] skills;
    /**
     * Charms are appended as copies without a duplicate check; only learned ones count in the
     * active, ready and selected views.
     */
    public TimedEffect[] charms;
    public Modifier[] relics;
    /**
     * Weapons stack by id in one entry each; weaponIndex caches where the equipped one is.
     */
    public Chest[] weapons;
    public Armor[] armors;
    /**
     * Holds at most five GameItems; performAction applies only the first element and leaves it in
     * place unless the result is 2, 3, 9 or 10, and applyPendingEffects reads that same first
     * element.
     */
    public Vector pendingActions;

    // Selection indices for UI navigation
    private int charmIndex;
    /**
     * Indexes the array from getReadyRelics, not relics itself, so its meaning shifts when
     * readiness changes; getSelectedRelic returns null once it is out of range.
     */
    private int relicIndex;
    /**
     * Indexes the array from getActiveSkills; nextSkill and removeSkill put it back to 0 when it
     * runs past the end.
     */
    private int skillIndex;
    /**
     * Cached position of the equipped weapon; getCurrentWeapon rescans when the entry there is
     * missing or no longer equipped.
     */
    private int weaponIndex;
    /**
     * Cached position of the equipped armor, kept the same way by getCurrentArmor and removeArmor.
     */
    private int armorIndex;

    // Battle targeting and state
    public Combatant target;
    /**
     * Read by an opponent whose target is this combatant: that opponent's syncWithTarget subtracts
     * this from its own hpRegenPerRound.
     */
    public int hpDrainPerRound;
    /**
     * Luck gained each round in syncWithTarget, offset by the target's luckDrainPerRound;
     * resetFightState sets it to 0.
     */
    public int luckRegenPerRound;

    // Values checked against Guard.codes before each method runs
    public static int keyCharm = 45144;
    /**
     * Each key pairs with one Guard.codes slot: keyCharm with 8, keyWeapon with 9, keyAction with
     * 10, keyArmor with 11, keyTurn with 12 and keyBattle with 13. A method whose key differs
     * returns 0, null or false, or does nothing.
     */
    public static int keyWeapon = 52972;
    public static int keyAction = 27361;
    public static int keyArmor = 28380;
    public static int keyTurn = 63786;
    public static int keyBattle = 4896;
    /**
     * Subtracted from an opponent's luckRegenPerRound when that opponent's syncWithTarget runs
     * with this combatant as its target.
     */
    public int luckDrainPerRound;
    /**
     * Added to HP in syncWithTarget after subtracting the target's hpDrainPerRound;
     * resetFightState leaves it unchanged.
     */
    public int hpRegenPerRound;
    /**
     * While the target's focus is positive, applyPendingEffects skips charms with ids 6 to 8
     * entirely.
     */
    public int focus;
    /**
     * A positive value makes tryAddAction refuse type 4 items with result 4; setBlockValue also
     * sets stunTurns to -1 when storing a positive value.
     */
    public int blockAmount;
    /**
     * A positive value makes tryAddAction refuse type 3 items with result 4.
     */
    public int stunTurns;

    // Pending effects that will be applied
    public int pendingAttack;
    public int pendingBurn;
    public int pendingPoison;

    // Turn and combat state
    public int magicChange;
    public int attackChange;
    public int defenseChange;
    /**
     * A positive value is HP still to lose; applyPendingEffects subtracts it and resets it to 0.
     */
    public int pendingHpLoss;
    private int pendingSpiritLoss;
    private int pendingLuckLoss;
    /**
     * Holds the bonusAttack of the item last played by performAction.
     */
    private int actionX;
    /**
     * Set on the target by performAction for result 7, and by syncWithTarget when HP falls to 0 or
     * below.
     */
    public boolean knockedOut;
    /**
     * Starts at 1; setZone copies the old value into previousZone before overwriting it.
     */
    public int zone;
    public int previousZone;

    // Identity and appearance
    public int aiType;
    /**
     * Used by rollLoot together with getEnergy; this field is separate from stats.level, which
     * getEnergy, setEnergy and setLevel read and write.
     */
    public int level;
    /**
     * Kinds -1, 33 and 34 make updateState rebuild the animator on every call and derive animState
     * and direction from equipment.
     */
    private int unitKind;
    /**
     * Passed to AnimationController and to pickAnimation as this side's subType; updateState
     * overwrites it for equipment-posed kinds.
     */
    public int animState;
    /**
     * For equipment-posed kinds updateState sets this to the current weapon's pose, or to -1 while
     * transformed.
     */
    private int direction;
    public long eventFlags;

    public int sideQuest;
    public int sideQuestStep;
    public int mainQuest;
    public int mainQuestStep;
    public int chapter;
    public int storyStage;
    public byte chapterSideQuests;
    public byte totalSideQuests;
    public long chapterStartTime;
    /**
     * addWeapon and addArmor increment chapterSummons and totalSummons each time a permanent item
     * is first recorded as learned; as bytes they wrap past 127.
     */
    public byte chapterSummons;
    public byte totalSummons;

    // Targeting and effect tracking
    public int[] targets;
    /**
     * Flat triples of item type, item id and turns left, or null when empty; scheduleEffect adds
     * or refreshes entries and tickDelayedEffects counts them down and undoes expired ones.
     */
    private int[] delayedEffects;
    /**
     * Flat triples of Integer type, value and age, so indices 0, 3, 6 hold types and 2, 5, 8 hold
     * ages; advanceTimers ages and removes them.
     */
    public Vector effects;
    /**
     * Set by performAction when a charm or relic returns result 1; applyPendingEffects clears it
     * and shows effect 6.
     */
    private boolean justMissed;
    /**
     * Set by varyDamage on a critical roll; applyPendingEffects clears it and shows effect 15.
     */
    private boolean doubled;
    /**
     * Item from the last performAction whose effectTurns is positive; applyPendingEffects
     * schedules it and clears it.
     */
    private GameItem pendingItem;

    // Energy, state and action animation timing
    public int faceId;
    public boolean leveledUp;
    /**
     * Animation id chosen by pickAnimation, or -1 for none.
     */
    private int pickedAnimation;
    /**
     * Countdown set to 600 by performAction and lowered by advanceTimers; once below 0 it clears
     * pickedAnimation.
     */
    private int timer;

    // Transformation system data
    public boolean transformed;

    // Saved state for a later restore
    public Chest[] stashedWeapons;
    public Armor[] stashedArmors;
    public StatusEffect[] stashedSkills;
    public EquipmentItem[] stashedSummons;
    /**
     * Holds stats.level while stashInventory has set it to 0; restoreInventory adds it back and
     * zeroes this.
     */
    public int stashedEnergy;

    /**
     * The stats object saved by setTransformed(true) while the transformation stats are in use;
     * setTransformed(false) puts it back only when it is non-null.
     */
    public Map stashedStats;
    public TimedEffect[] stashedCharms;
    public Modifier[] stashedRelics;
    /**
     * Ids of permanent armors already counted; addArmor narrows the id to a byte before checking
     * and storing it.
     */
    public byte[] learnedArmorIds;
    public byte[] learnedWeaponIds;

    public int transformTurns;

    // Constructor - creates a combatant with given type, state, direction, and energy
    public Combatant(int kind, int state, int direction, int faceId) {
        // stats is not set here and must be assigned before any stat method is used. Null item
        // arrays mean none, the last-used ids start at -1, and pickedAnimation -1 means no picked
        // animation.
        this.unitKind = kind;
        this.animState = state;
        this.direction = direction;
        this.faceId = faceId;
        this.pendingActions = new Vector();
        this.charmIndex = 0;
        this.relicIndex = 0;
        this.skillIndex = 0;
        this.knockedOut = false;
        this.zone = 1;
        this.sideQuestStep = -1;
        this.sideQuest = -1;
        this.mainQuest = -1;
        this.mainQuestStep = -1;
        this.effects = new Vector();
        this.pickedAnimation = -1;
    }

    // Apply random variation to a value, doubling it on a critical roll
    public final int varyDamage(int power) {
        // Adds a random change of -20 to +20 percent to power using integer math, then doubles the
        // result with a chance of stats.critChance() percent. For example power 50 with variation
        // 20 gives 50 + 50*20/100 = 60, and a critical roll makes it 120.
        if (keyWeapon != Guard.codes[9]) {
            return 0;
        }

        // Returning before any random draw keeps a zero power at 0 and consumes nothing from
        // AppContext.random.
        if (power == 0) {
            return 0;
        }

        int variation = AppContext.random.nextInt(21);
        if (AppContext.random.nextInt(2) == 0) {
            variation = -variation;
        }

        // When the percentage rounds to nothing, as with power 3 and variation 12 giving 3*12/100
        // = 0, a one-in-three roll still moves power by 1 in the variation's direction; otherwise
        // the else branch adds that 0. A variation of 0 counts as non-negative and can add 1, and
        // the third draw only happens when the first condition holds.
        if (Math.abs(power * variation / 100) < 1 && AppContext.random.nextInt(3) == 0) {
            if (variation < 0) {
                power--;
            } else {
                power++;
            }
        } else {
            power += power * variation / 100;
        }

        // The critical check runs whatever the variation was, and doubled stays true until
        // applyPendingEffects shows it.
        if (AppContext.random.nextInt(100) < stats.critChance()) {
            power *= 2;
            this.doubled = true;
        }

        return power;
    }

    // Queue a visual effect to display
    public final void queueEffect(int effectType, int statToAffect) {
        // Appends one effect with starting age 400; advanceTimers removes it once its age passes
        // 460, or 520 for types 3 to 5.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        // Type 0 carries an HP change, as applyPendingEffects and syncWithTarget use it, so only
        // HP loss on the player vibrates the display, and only with vibration on.
        if (effectType == 0 && statToAffect < 0 && AppContext.player == this && AppContext.vibrationOn) {
            AppContext.display.vibrate(100);
        }

        // Effects are stored as: [type, value, age]
        this.effects.addElement(new Integer(effectType));
        this.effects.addElement(new Integer(statToAffect));
        this.effects.addElement(new Integer(400));
    }

    // Tick down cooldowns on charms and relics
    public final void tickAll() {
        // Ticks the cooldown of every charm and relic once; entries must be non-null since there
        // is no per-element check.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        if (charms != null) {
            for (int i = 0; i < charms.length; i++) {
                charms[i].tickCooldown();
            }
        }

        if (relics != null) {
            for (int i = 0; i < relics.length; i++) {
                relics[i].tickCooldown();
            }
        }
    }

    // Update animation timers and remove expired effects
    public final void advanceTimers(int elapsed) {
        // Meant to be called each frame with the elapsed time; it ages every queued effect and
        // drops the expired ones.
        if (keyAction != Guard.codes[10]) {
            return;
        }

        // performAction sets timer to 600, and pickAnimation may zero it. Once the timer goes
        // negative, the picked animation in pickedAnimation is cleared back to -1.
        this.timer -= elapsed;

        if (this.timer < 0 && this.pickedAnimation != -1) {
            this.pickedAnimation = -1;
        }

        // Age all effects based on elapsed time
        for (int i = 2; i < this.effects.size(); i += 3) {
            int currentAge = ((Integer) this.effects.elementAt(i)).intValue();
            // Each call adds elapsed/16, at least 1, so short frames still age effects. From age
            // 400 a type 0 effect needs more than 60 units: 61 calls at elapsed 16, or 31 calls at
            // elapsed 32.
            int ageIncrement = Math.max(elapsed >> 4, 1);
            this.effects.setElementAt(new Integer(currentAge + ageIncrement), i);
        }

        // Remove expired effects - types 3 to 5 last longer
        int i = 2;
        // i always points at an age slot; after a removal it stays put because the next triple
        // shifts down into the same slots.
        while (i < this.effects.size()) {
            boolean shouldRemove;
            switch (((Integer) this.effects.elementAt(i - 2)).intValue()) {
                case 3:
                case 4:
                case 5:
                    // These expire at age 520
                    shouldRemove = ((Integer) this.effects.elementAt(i)).intValue() > 520;
                    break;
                default:
                    // Most effects expire at age 460
                    shouldRemove = ((Integer) this.effects.elementAt(i)).intValue() > 460;
                    break;
            }

            if (shouldRemove) {
                // Remove 3 elements: type, value, age
                this.effects.removeElementAt(i - 2);
                this.effects.removeElementAt(i - 2);
                this.effects.removeElementAt(i - 2);
            } else {
                i += 3; // Move to next effect
            }
        }
    }

    // Determine what animation state the combatant should be in
    public final int updateState() {
        // Rebuilds or resets the animator to match animState and direction, and for kinds -1, 33
        // and 34 first derives both from equipment. It returns 0 on every path.
        if (keyBattle != Guard.codes[13]) {
            return 0;
        }

        boolean needsNewAnimator = this.animator == null;

        // Unit kinds -1, 33 and 34 take their pose from their equipment
        if (this.unitKind == -1 || this.unitKind == 33 || this.unitKind == 34) {
            needsNewAnimator = true;
            // This first call can equip weapons[0] when none is equipped, so the reads below see
            // an equipped weapon; for these kinds weapons must be non-null.
            this.getCurrentWeapon();

            // Transformed units skip equipment poses. Otherwise a weapon whose defenseScale
            // exceeds attackScale selects 16, 18 or 20, and any other weapon 15, 17 or 19. For
            // example defenseScale 12 against attackScale 10 with armor class 2 gives 20, and the
            // same armor with the larger attackScale gives 19. No armor, or a class other than 1
            // or 2, gives 16 or 15.
            if (this.transformed) {
                // Transformed units get a special animation
                this.animState = 10;
                this.direction = -1;
            } else {
                // Determine animation based on the current weapon and armor
                if (this.getCurrentWeapon().defenseScale > this.getCurrentWeapon().attackScale) {
                    if (this.getCurrentArmor() == null) {
                        this.animState = 16;
                    } else {
                        switch (this.getCurrentArmor().armorClass) {
                            case 1: this.animState = 18; break;
                            case 2: this.animState = 20; break;
                            default: this.animState = 16; break;
                        }
                    }
                } else {
                    if (this.getCurrentArmor() != null) {
                        switch (this.getCurrentArmor().armorClass) {
                            case 1: this.animState = 17; break;
                            case 2: this.animState = 19; break;
                            default: this.animState = 15; break;
                        }
                    } else {
                        this.animState = 15;
                    }
                }
                this.direction = this.getCurrentWeapon().pose;
            }
        }

        // Create or reuse animation controller
        if (needsNewAnimator || this.animator == null) {
            // The old controller is disposed before being replaced; when no rebuild is needed,
            // reset restarts the existing one instead.
            if (this.animator != null) {
                this.animator.dispose();
            }
            this.animator = null;
            this.animator = new AnimationController(this.unitKind, this.animState, this.direction);
        } else if (this.animator != null) {
            this.animator.reset();
        }

        return 0;
    }

    // Public stat getters
    public final int getAttack() {
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }
        // Weapon scales are tenths, so scale 10 is neutral and is also used when there is no
        // weapon. For example, attack 25 with attackScale 14 gives 25*14/10 = 35.
        return this.stats.attack() * this.getWeaponAttackScale() / 10;
    }

    public final int getDefense() {
        // Uses stats.magic() scaled by the weapon's defenseScale in tenths; magic 20 with
        // defenseScale 15 gives 30.
        if (keyAction != Guard.codes[10]) {
            return 0;
        }
        return this.stats.magic() * this.getWeaponDefenseScale() / 10;
    }

    public final int getSpeed() {
        if (keyArmor != Guard.codes[11]) {
            return 0;
        }
        return this.stats.speed();
    }

    public final int getArmorMin() {
        // Both armor bounds fall back to 10 when there is no armor; getCurrentArmor may equip the
        // first armor as a side effect.
        if (keyArmor != Guard.codes[11]) {
            return 0;
        }
        return this.getCurrentArmor() == null ? 10 : this.getCurrentArmor().armorMin;
    }

    public final int getArmorMax() {
        if (keyArmor != Guard.codes[11]) {
            return 0;
        }
        return this.getCurrentArmor() == null ? 10 : this.getCurrentArmor().armorMax;
    }

    // The current weapon's scales
    private int getWeaponAttackScale() {
        // Returns 10, the neutral tenth scale, when weapons is null, so getAttack then returns the
        // plain attack stat.
        if (keyAction != Guard.codes[10]) {
            return 0;
        }
        return this.getCurrentWeapon() == null ? 10 : this.getCurrentWeapon().attackScale;
    }

    private int getWeaponDefenseScale() {
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }
        return this.getCurrentWeapon() == null ? 10 : this.getCurrentWeapon().defenseScale;
    }

    // Try to add an action to pending actions
    public final int tryAddAction(GameItem item) {
        // Checks run in a fixed order and the first failure decides the result: a cooldown gives
        // 5, type 3 with too little luck gives 2, type 4 with too little spirit gives 3, a blocked
        // type 4 or stunned type 3 gives 4, a full queue of five gives 1, and 0 means queued. The
        // cost and the block or stun failures also queue a visual effect.
        if (keyAction != Guard.codes[10]) {
            return 0;
        }

        // Check cooldowns
        if (item.type == 3 && !((TimedEffect)item).isReady()) {
            return 5; // Cooldown error
        }
        if (item.type == 4 && !((Modifier)item).isReady()) {
            return 5; // Cooldown error
        }

        // Check the use cost against luck
        if (item.type == 3 && this.stats.luck < item.useCost) {
            // The cost is only compared here, not deducted; a charm with useCost 5 is refused when
            // luck is 4.
            this.queueEffect(8, 0);
            return 2;
        }

        // Check the use cost against spirit
        if (item.type == 4 && this.stats.mp < item.useCost) {
            this.queueEffect(9, 0);
            return 3;
        }

        // Blocked/stunned errors
        if (item.type == 4 && this.blockAmount > 0) {
            this.queueEffect(11, 0);
            return 4; // Blocked
        }
        if (item.type == 3 && this.stunTurns > 0) {
            this.queueEffect(12, 0);
            return 4; // Stunned
        }

        // Max 5 actions
        if (this.pendingActions.size() < 5) {
            this.pendingActions.addElement(item);

            // Consume skill stacks if needed
            if (item.type == 2) {
                // A skill is used up when queued. With more than one stack consumeStack is called;
                // with one, removeSkill deletes the entry by id and permanence while the queued
                // object stays in pendingActions.
                if (((StatusEffect)item).stacks > 1) {
                    ((StatusEffect)item).consumeStack();
                } else {
                    this.removeSkill(item.id, ((StatusEffect)item).isPermanent);
                }
            }
            return 0; // Success
        }
        return 1; // Max actions reached
    }

    // Total weapon stacks minus 4
    public final int getWeaponsOverLimit() {
        // Sums stacks over all weapon entries and subtracts 4, so the result is negative while
        // under the limit: 6 stacks give 2 and no weapons give -4.
        if (keyBattle != Guard.codes[13]) {
            return 0;
        }

        int bonus = 0;
        if (this.weapons != null) {
            for (int i = 0; i < this.weapons.length; i++) {
                bonus += this.weapons[i].stacks;
            }
        }
        return bonus - 4;
    }

    // Total armor stacks minus 3
    public final int getArmorsOverLimit() {
        // Same as the weapon count with a limit of 3: 2 armor stacks give -1.
        if (keyAction != Guard.codes[10]) {
            return 0;
        }

        int bonus = 0;
        if (this.armors != null) {
            for (int i = 0; i < this.armors.length; i++) {
                bonus += this.armors[i].stacks;
            }
        }
        return bonus - 3;
    }

    // Total skill stacks minus 7
    public final int getSkillsOverLimit() {
        // Same with a limit of 7, counting stacks of every skill entry, permanent or not.
        if (keyWeapon != Guard.codes[9]) {
            return 0;
        }

        int bonus = 0;
        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; i++) {
                bonus += this.skills[i].stacks;
            }
        }
        return bonus - 7;
    }

    // Summon count minus 5
    public final int getSummonsOverLimit() {
        // Counts entries rather than stacks, since summons don't stack; 7 summons give 2.
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }

        int count = 0;
        if (this.summons != null) {
            count = this.summons.length;
        }
        return count - 5;
    }

    // Reset turn-specific stats
    public final void resetFightState() {
        // Clears per-fight accumulators and refills spirit and luck to their maxima, leaving HP as
        // it is; hpRegenPerRound and luckDrainPerRound are kept. delayedEffects is dropped without
        // undoing its effects, and queued visual effects are cleared.
        if (keyBattle != Guard.codes[13]) {
            return;
        }

        this.pendingHpLoss = 0;
        this.hpDrainPerRound = 0;
        this.pendingLuckLoss = 0;
        this.luckRegenPerRound = 0;
        this.pendingSpiritLoss = 0;
        this.attackChange = 0;
        this.magicChange = 0;
        this.defenseChange = 0;

        this.stats.setMp(this.stats.getMaxMp());
        this.stats.setLuck(this.stats.getMaxLuck());
        this.delayedEffects = null;

        if (this.effects != null) {
            this.effects.removeAllElements();
        }
    }

    // Remove a specific pending action by index
    public final void removeAction(int index) {
        // Only an empty queue is guarded; index must lie inside the queue, or removeElementAt
        // throws.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        if (this.pendingActions.size() > 0) {
            this.pendingActions.removeElementAt(index);
        }
    }

    // Remove all pending actions
    public final void removeAllActions() {
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        this.pendingActions.removeAllElements();
    }

    // Get all active (usable) skills
    public final StatusEffect[] getActiveSkills() {
        // Keeps skills of type 2 whose active4 and active are both set, in their order in skills.
        // Returns null rather than an empty array when none match, which the selection and cycling
        // methods test for.
        if (keyWeapon != Guard.codes[9]) {
            return null;
        }

        if (this.skills == null) {
            return null;
        }

        // Count active skills
        int count = 0;
        for (int i = 0; i < this.skills.length; i++) {
            if (this.skills[i] != null &&
                    this.skills[i].type == 2 &&
                    this.skills[i].active4 &&
                    this.skills[i].active) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        }

        // Create array of active skills
        StatusEffect[] active = new StatusEffect[count];
        int j = 0;
        for (int i = 0; i < this.skills.length; i++) {
            if (this.skills[i] != null &&
                    this.skills[i].type == 2 &&
                    this.skills[i].active4 &&
                    this.skills[i].active) {
                active[j++] = this.skills[i];
            }
        }
        return active;
    }

    // Get all equipped charm items
    public final TimedEffect[] getActiveCharms() {
        // Returns learned charms, or null only when charms is null; with charms but none learned
        // it returns an empty array. Entries must be non-null.
        if (keyAction != Guard.codes[10]) {
            return null;
        }

        TimedEffect[] active = null;
        if (this.charms != null) {
            int count = 0;
            for (int i = 0; i < this.charms.length; i++) {
                if (this.charms[i].learned) {
                    count++;
                }
            }

            active = new TimedEffect[count];
            int j = 0;
            for (int i = 0; i < this.charms.length; i++) {
                if (this.charms[i].learned) {
                    active[j++] = this.charms[i];
                }
            }
        }
        return active;
    }

    // Get all equipped relic items
    public final Modifier[] getActiveRelics() {
        // Same as getActiveCharms for relics: null only when relics is null, possibly empty
        // otherwise.
        if (keyCharm != Guard.codes[8]) {
            return null;
        }

        Modifier[] active = null;
        if (this.relics != null) {
            int count = 0;
            for (int i = 0; i < this.relics.length; i++) {
                if (this.relics[i].learned) {
                    count++;
                }
            }

            active = new Modifier[count];
            int j = 0;
            for (int i = 0; i < this.relics.length; i++) {
                if (this.relics[i].learned) {
                    active[j++] = this.relics[i];
                }
            }
        }
        return active;
    }

    // Get skills that should be shown in UI
    public final StatusEffect[] getVisibleSkills() {
        // Filters only on active4, so inactive skills and skills of any type appear; null when
        // skills is null, possibly empty otherwise.
        if (keyTurn != Guard.codes[12]) {
            return null;
        }

        StatusEffect[] visible = null;
        if (this.skills != null) {
            int count = 0;
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i] != null && this.skills[i].active4) {
                    count++;
                }
            }

            visible = new StatusEffect[count];
            int j = 0;
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i] != null &&
                        this.skills[i].active4) {
                    visible[j++] = this.skills[i];
                }
            }
        }
        return visible;
    }

    // Count stacks of skills whose status type is 0 or 1
    public final int countSkillsOfKind() {
        // Adds stacks, not entries: a status-type 0 skill with 2 stacks and a status-type 1 skill
        // with 3 stacks give 5.
        if (keyCharm != Guard.codes[8]) {
            return 0;
        }

        int stacks = 0;
        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i] != null &&
                        (this.skills[i].statusType == 0 ||
                                this.skills[i].statusType == 1)) {
                    stacks += this.skills[i].stacks;
                }
            }
        }
        return stacks;
    }

    // Check if combatant has a specific skill type with minimum stacks
    public final boolean hasSkill(int skillType, int minStacks) {
        // A minStacks of 1 tests mere presence; an id held only as a permanent skill returns false
        // here.
        if (keyCharm != Guard.codes[8]) {
            return false;
        }

        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; i++) {
                // Only non-permanent skills match; hasPermanentSkill checks permanent ones.
                if (this.skills[i] != null &&
                        !this.skills[i].isPermanent && // Temporary skill
                        this.skills[i].id == skillType &&
                        this.skills[i].stacks >= minStacks) {
                    return true;
                }
            }
        }
        return false;
    }

    // Check if combatant has a permanent skill with minimum stacks
    public final boolean hasPermanentSkill(int skillType, int minStacks) {
        if (keyCharm != Guard.codes[8]) {
            return false;
        }

        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i] != null &&
                        this.skills[i].isPermanent && // Permanent skill
                        this.skills[i].id == skillType &&
                        this.skills[i].stacks >= minStacks) {
                    return true;
                }
            }
        }
        return false;
    }

    // Check if combatant has a specific summon
    public final boolean hasSummon(int summonType) {
        if (keyBattle != Guard.codes[13]) {
            return false;
        }

        if (this.summons != null) {
            for (int i = 0; i < this.summons.length; i++) {
                if (this.summons[i] != null && this.summons[i].id == summonType) {
                    return true;
                }
            }
        }
        return false;
    }

    // Check if combatant has specific equipment (charm or relic)
    public final boolean hasEquipment(int equipmentType, int category) {
        // Category 3 searches charms and 4 searches relics, and any other category returns false;
        // an unlearned entry with the right id does not count.
        if (keyTurn != Guard.codes[12]) {
            return false;
        }

        switch (category) {
            case 3: // TYPE_CHARM
                if (this.charms != null) {
                    for (int i = 0; i < this.charms.length; i++) {
                        if (this.charms[i] != null &&
                                this.charms[i].id == equipmentType &&
                                this.charms[i].learned) {
                            return true;
                        }
                    }
                }
                break;
            case 4: // TYPE_RELIC
                if (this.relics != null) {
                    for (int i = 0; i < this.relics.length; i++) {
                        if (this.relics[i] != null &&
                                this.relics[i].id == equipmentType &&
                                this.relics[i].learned) {
                            return true;
                        }
                    }
                }
                break;
        }
        return false;
    }

    // Get all charms that are ready to use
    private TimedEffect[] getReadyCharms() {
        // Ready means learned and active; returns null, not an empty array, when none are ready,
        // which getSelectedCharm and the charm cycling treat as an empty list.
        if (keyCharm != Guard.codes[8]) {
            return null;
        }

        if (this.charms == null) {
            return null;
        }

        // Count ready charms
        int count = 0;
        for (int i = 0; i < this.charms.length; i++) {
            if (this.charms[i].learned && this.charms[i].active) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        }

        // Create array of ready charms
        TimedEffect[] ready = new TimedEffect[count];
        int j = 0;
        for (int i = 0; i < this.charms.length; i++) {
            if (this.charms[i].learned && this.charms[i].active) {
                ready[j++] = this.charms[i];
            }
        }
        return ready;
    }

    // Get all relics that are ready to use
    public final Modifier[] getReadyRelics() {
        // Same rule as getReadyCharms, applied to relics.
        if (keyWeapon != Guard.codes[9]) {
            return null;
        }

        if (this.relics == null) {
            return null;
        }

        // Count ready relics
        int count = 0;
        for (int i = 0; i < this.relics.length; i++) {
            if (this.relics[i].learned && this.relics[i].active) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        }

        // Create array of ready relics
        Modifier[] ready = new Modifier[count];
        int j = 0;
        for (int i = 0; i < this.relics.length; i++) {
            if (this.relics[i].learned && this.relics[i].active) {
                ready[j++] = this.relics[i];
            }
        }
        return ready;
    }

    // Get the currently equipped weapon
    public final Chest getCurrentWeapon() {
        // Finds the equipped weapon in three steps: the cached weaponIndex if that entry is
        // equipped, else the first equipped entry, whose index is then cached, else it equips
        // weapons[0]. Returns null only when weapons is null, so callers check that before reading
        // fields.
        if (keyArmor != Guard.codes[11]) {
            return null;
        }

        if (this.weapons == null) {
            return null;
        }

        // Check if current weapon index is valid
        if (this.weaponIndex < this.weapons.length && this.weapons[this.weaponIndex] != null && this.weapons[this.weaponIndex].equipped) {
            return this.weapons[this.weaponIndex];
        }

        // Find first equipped weapon
        for (int i = 0; i < this.weapons.length; i++) {
            if (this.weapons[i].equipped) {
                this.weaponIndex = i;
                return this.weapons[i];
            }
        }

        // None equipped - equip the first one
        this.weapons[0].equip(this);
        return this.weapons[0];
    }

    // Get the currently equipped armor
    public final Armor getCurrentArmor() {
        // Same three-step lookup as getCurrentWeapon, using armorIndex; null only when armors is
        // null.
        if (keyArmor != Guard.codes[11]) {
            return null;
        }

        if (this.armors == null) {
            return null;
        }

        // Check if current armor index is valid
        if (this.armorIndex < this.armors.length && this.armors[this.armorIndex] != null && this.armors[this.armorIndex].equipped) {
            return this.armors[this.armorIndex];
        }

        // Find first equipped armor
        for (int i = 0; i < this.armors.length; i++) {
            if (this.armors[i].equipped) {
                this.armorIndex = i;
                return this.armors[i];
            }
        }

        // None equipped - equip the first one
        this.armors[0].equip(this);
        return this.armors[0];
    }

    // Add a target id if not already present
    public final void addTarget(int targetId) {
        // Keeps targets free of duplicates and grows it by one per new id: [4, 7] with 7 stays as
        // is, with 9 becomes [4, 7, 9]. clearTargets sets it back to null.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        if (this.targets == null) {
            this.targets = new int[1];
            this.targets[0] = targetId;
        } else {
            boolean alreadyTargeted = false;
            for (int i = 0; i < this.targets.length && !alreadyTargeted; i++) {
                if (this.targets[i] == targetId) {
                    alreadyTargeted = true;
                }
            }

            if (!alreadyTargeted) {
                int[] newTargets = new int[this.targets.length + 1];
                System.arraycopy(this.targets, 0, newTargets, 0, this.targets.length);
                newTargets[this.targets.length] = targetId;
                this.targets = newTargets;
            }
        }
    }

    // Add to the pending HP change
    public final void addHpLoss(int points) {
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        // pendingHpLoss accumulates HP loss until applyPendingEffects subtracts it.
        this.pendingHpLoss += points;
    }

    // Add to the pending spirit change
    public final void addSpiritLoss(int amount) {
        if (keyAction != Guard.codes[10]) {
            return;
        }
        // pendingSpiritLoss accumulates spirit loss, which applyPendingEffects subtracts through
        // reduceSpirit.
        this.pendingSpiritLoss += amount;
    }

    // Add to the pending luck change
    public final void addLuckLoss(int amount) {
        if (keyAction != Guard.codes[10]) {
            return;
        }
        // pendingLuckLoss accumulates luck loss, which applyPendingEffects subtracts through reduceLuck.
        this.pendingLuckLoss += amount;
    }

    // Clear all targets
    public final void clearTargets() {
        if (keyCharm != Guard.codes[8]) {
            return;
        }
        this.targets = null;
    }

    // Add a weapon to inventory
    public final void addWeapon(Chest weapon) {
        // Adds one stack of a weapon. The weapon is copied, and the first weapon ever added is
        // equipped; later distinct weapons are appended unequipped, and a repeated id only
        // increments the existing entry's stacks, discarding the copy.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        // Record permanent weapons once
        if (weapon.isPermanent && !this.hasLearnedWeapon((byte)weapon.id)) {
            // A permanent weapon not yet recorded bumps both counters even when it then only
            // stacks. The id is narrowed to a byte, so ids that differ by 256 count as the same.
            this.addLearnedWeapon((byte)weapon.id);
            this.totalSummons++;
            this.chapterSummons++;
        }

        // Work on a copy
        weapon = weapon.copy(false);

        if (this.weapons == null) {
            this.weapons = new Chest[1];
            weapon.equip(this);
            this.weapons[0] = weapon;
        } else {
            boolean foundDuplicate = false;
            for (int i = 0; i < this.weapons.length; i++) {
                if (this.weapons[i].id == weapon.id) {
                    this.weapons[i].stacks++;
                    foundDuplicate = true;
                    break;
                }
            }

            if (!foundDuplicate) {
                Chest[] newWeapons = new Chest[this.weapons.length + 1];
                System.arraycopy(this.weapons, 0, newWeapons, 0, this.weapons.length);
                newWeapons[this.weapons.length] = weapon;
                this.weapons = newWeapons;
            }
        }
    }

    // Add armor to inventory (similar logic to weapons)
    public final void addArmor(Armor armor) {
        // Works like addWeapon for armors; here the first armor is stored before equip is called,
        // while addWeapon equips before storing.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        // Permanent armor is recorded in learnedArmorIds, while permanent weapons go to learnedWeaponIds.
        if (armor.isPermanent && !this.hasLearnedArmor((byte)armor.id)) {
            this.addLearnedArmor((byte)armor.id);
            this.totalSummons++;
            this.chapterSummons++;
        }

        armor = armor.copy(false);

        if (this.armors == null) {
            this.armors = new Armor[1];
            this.armors[0] = armor;
            this.armors[0].equip(this);
        } else {
            boolean foundDuplicate = false;
            for (int i = 0; i < this.armors.length; i++) {
                if (this.armors[i].id == armor.id) {
                    this.armors[i].stacks++;
                    foundDuplicate = true;
                    break;
                }
            }

            if (!foundDuplicate) {
                Armor[] newArmors = new Armor[this.armors.length + 1];
                System.arraycopy(this.armors, 0, newArmors, 0, this.armors.length);
                newArmors[this.armors.length] = armor;
                this.armors = newArmors;
            }
        }
    }

    // Add a skill to this combatant
    public final void addSkill(StatusEffect skill) {
        // Copies and activates the skill, then either appends it or, when an entry with the same
        // id and permanence exists, increments that entry's stacks and activates it again,
        // discarding the copy.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        // Create a copy and activate it
        skill = skill.copy(false);
        skill.activate();

        if (this.skills == null) {
            this.skills = new StatusEffect[1];
            this.skills[0] = skill;
        } else {
            boolean foundDuplicate = false;
            for (int i = 0; i < this.skills.length; i++) {
                // Same skill stacks when id and permanence match
                if (this.skills[i].id == skill.id &&
                        this.skills[i].isPermanent == skill.isPermanent) {
                    this.skills[i].stacks++;
                    this.skills[i].activate();
                    foundDuplicate = true;
                    break;
                }
            }

            if (!foundDuplicate) {
                StatusEffect[] newSkills = new StatusEffect[this.skills.length + 1];
                System.arraycopy(this.skills, 0, newSkills, 0, this.skills.length);
                newSkills[this.skills.length] = skill;
                this.skills = newSkills;
            }
        }
    }

    // Add a summon to this combatant
    public final void addSummon(EquipmentItem summon) {
        // Stores the given object, not a copy, and applies its bonuses only when it is actually
        // added; a summon whose id is already present is ignored and applies nothing.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        if (this.summons == null) {
            this.summons = new EquipmentItem[1];
            this.summons[0] = summon;
            summon.applyBonuses(this);
        } else {
            boolean foundDuplicate = false;
            for (int i = 0; i < this.summons.length; i++) {
                if (this.summons[i].id == summon.id) {
                    foundDuplicate = true;
                    break;
                }
            }

            if (!foundDuplicate) {
                // Bonuses are applied before the array grows, so applyBonuses runs while summons
                // does not yet hold the new entry.
                summon.applyBonuses(this);
                EquipmentItem[] newSummons = new EquipmentItem[this.summons.length + 1];
                System.arraycopy(this.summons, 0, newSummons, 0, this.summons.length);
                newSummons[this.summons.length] = summon;
                this.summons = newSummons;
            }
        }
    }

    // Add a relic to this combatant
    public final void addRelic(Modifier relic) {
        // Always appends a copy, so the same id can appear more than once; the copy is activated
        // only when the source is learned. replaceRelic acts on the first entry with a matching
        // id.
        if (keyBattle != Guard.codes[13]) {
            return;
        }

        Modifier copy = relic.copy();
        if (relic.learned) {
            copy.activate();
        }

        if (this.relics == null) {
            this.relics = new Modifier[1];
            this.relics[0] = copy;
        } else {
            Modifier[] newRelics = new Modifier[this.relics.length + 1];
            System.arraycopy(this.relics, 0, newRelics, 0, this.relics.length);
            newRelics[this.relics.length] = copy;
            this.relics = newRelics;
        }
    }

    // Replace the relic with the given id
    public final void replaceRelic(int index, Modifier newRelic) {
        // The index parameter is matched against relic ids, not positions; only the first relic
        // with that id is replaced, and nothing changes when none matches or relics is null. The
        // replacement copy is made and activated before these checks.
        if (keyBattle != Guard.codes[13]) {
            return;
        }

        Modifier copy = newRelic.copy();
        if (newRelic.learned) {
            copy.activate();
        }

        if (this.relics == null) {
            return;
        }

        int foundIndex = -1;
        for (int i = 0; i < this.relics.length && foundIndex == -1; i++) {
            if (this.relics[i].id == index) {
                foundIndex = i;
            }
        }

        if (foundIndex != -1) {
            this.relics[foundIndex] = copy;
        }
    }

    // Replace the charm with the given id
    public final void replaceCharm(int index, TimedEffect newCharm) {
        // Same as replaceRelic for charms, matching index against charm ids.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        TimedEffect copy = newCharm.copy();
        if (newCharm.learned) {
            copy.activate();
        }

        if (this.charms == null) {
            return;
        }

        int foundIndex = -1;
        for (int i = 0; i < this.charms.length && foundIndex == -1; i++) {
            if (this.charms[i].id == index) {
                foundIndex = i;
            }
        }

        if (foundIndex != -1) {
            this.charms[foundIndex] = copy;
        }
    }

    // Put a charm or relic in place of the one with the given id
    public final void equip(int id, GameItem item) {
        // Type 3 goes to replaceCharm and every other type to replaceRelic, so item must be a
        // TimedEffect for type 3 and a Modifier otherwise.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        if (item.type == 3) {
            this.replaceCharm(id, (TimedEffect) item);
        } else {
            this.replaceRelic(id, (Modifier) item);
        }
    }

    // Money
    public final int getGold() {
        if (keyArmor != Guard.codes[11]) {
            return 0;
        }
        return this.stats.gold;
    }

    public final void spendGold(int amount) {
        // No lower bound is applied: spending 30 from 20 gold leaves -10.
        if (keyArmor != Guard.codes[11]) {
            return;
        }
        this.stats.gold -= amount;
    }

    // The idols, an empty array when there are none
    public final EquipmentItem[] getItems() {
        // Returns the live summons array, so writes to it change this combatant; a fresh empty
        // array stands for none while summons itself stays null.
        if (keyArmor != Guard.codes[11]) {
            return null;
        }

        return this.summons == null ? new EquipmentItem[0] : this.summons;
    }

    // Add a charm to this combatant
    public final void addCharm(TimedEffect charm) {
        // Same append rule as addRelic: no duplicate check, and the copy is activated only for a
        // learned source.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        TimedEffect copy = charm.copy();
        if (charm.learned) {
            copy.activate();
        }

        if (this.charms == null) {
            this.charms = new TimedEffect[1];
            this.charms[0] = copy;
        } else {
            TimedEffect[] newCharms = new TimedEffect[this.charms.length + 1];
            System.arraycopy(this.charms, 0, newCharms, 0, this.charms.length);
            newCharms[this.charms.length] = copy;
            this.charms = newCharms;
        }
    }

    // Set all relics at once
    public final void setRelics(Modifier[] relics) {
        // Replaces relics with copies of the given ones, activating copies of learned relics; null
        // clears the list. Source entries must be non-null.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        this.relics = null;
        if (relics != null) {
            this.relics = new Modifier[relics.length];
            for (int i = 0; i < this.relics.length; i++) {
                this.relics[i] = relics[i].copy();
                if (relics[i].learned) {
                    this.relics[i].activate();
                }
            }
        }
    }

    // Set all weapons at once
    public final void setWeapons(Chest[] weapons) {
        // Unlike addWeapon, learnedWeaponIds and the learned counters are left unchanged.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        // The caller's array is stored as-is, and equipped weapons are equipped onto AppContext.player
        // rather than this combatant.
        this.weapons = weapons;
        if (weapons != null) {
            for (int i = 0; i < weapons.length; i++) {
                if (weapons[i].equipped) {
                    weapons[i].equip(AppContext.player);
                }
            }
        }
    }

    // Set all armors at once
    public final void setArmors(Armor[] armors) {
        // As with setWeapons, learnedArmorIds and the learned counters are left unchanged.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        // The caller's array is stored as-is, and equipped armors are equipped onto AppContext.player.
        this.armors = armors;
        if (armors != null) {
            for (int i = 0; i < armors.length; i++) {
                if (armors[i].equipped) {
                    armors[i].equip(AppContext.player);
                }
            }
        }
    }

    // Set all skills at once
    public final void setSkills(StatusEffect[] skills) {
        // Copies each skill with copy(true) and does not activate them, while addSkill uses
        // copy(false) and activates.
        if (keyCharm != Guard.codes[8]) {
            return;
        }

        this.skills = null;
        if (skills != null) {
            this.skills = new StatusEffect[skills.length];
            for (int i = 0; i < this.skills.length; i++) {
                this.skills[i] = skills[i].copy(true);
            }
        }
    }

    // Set all summons at once
    public final void setSummons(EquipmentItem[] summons) {
        // Stores the given array itself and applies every entry's bonuses once; duplicate ids
        // within it are kept and each applies its bonuses.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        this.summons = summons;
        if (this.summons != null) {
            for (int i = 0; i < this.summons.length; i++) {
                this.summons[i].applyBonuses(this);
            }
        }
    }

    // Set all charms at once
    public final void setCharms(TimedEffect[] charms) {
        // Same copying and activation rule as setRelics, for charms.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        this.charms = null;
        if (charms != null) {
            this.charms = new TimedEffect[charms.length];
            for (int i = 0; i < this.charms.length; i++) {
                this.charms[i] = charms[i].copy();
                if (charms[i].learned) {
                    this.charms[i].activate();
                }
            }
        }
    }

    // Various stat getters
    public final int getHp() {
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }
        return this.stats.hp;
    }

    public final int getMaxHp() {
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }
        return this.stats.getMaxHp();
    }

    public final int getSpirit() {
        // Spirit is stored as stats.mp.
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }
        return this.stats.mp;
    }

    public final int getMaxSpirit() {
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }
        return this.stats.getMaxMp();
    }

    public final int getLuck() {
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }
        return this.stats.luck;
    }

    public final int getMaxLuck() {
        if (keyArmor != Guard.codes[11]) {
            return 0;
        }
        return this.stats.getMaxLuck();
    }

    // Get currently selected charm
    public final TimedEffect getSelectedCharm() {
        // charmIndex indexes the ready list, so once a charm stops being ready the same index can
        // name a different charm, or fall out of range and give null.
        if (keyCharm != Guard.codes[8]) {
            return null;
        }

        TimedEffect[] charms;
        if ((charms = this.getReadyCharms()) != null && this.charmIndex < charms.length) {
            return charms[this.charmIndex];
        }
        return null;
    }

    // Get currently selected relic
    public final Modifier getSelectedRelic() {
        // Indexes the ready relics the same way; null when none are ready or relicIndex is past
        // the end.
        if (keyCharm != Guard.codes[8]) {
            return null;
        }

        Modifier[] relics;
        if ((relics = this.getReadyRelics()) != null && this.relicIndex < relics.length) {
            return relics[this.relicIndex];
        }
        return null;
    }

    // Get currently selected skill item
    public final StatusEffect getSelectedSkillItem() {
        // Indexes getActiveSkills; null when none are active or skillIndex is past the end.
        if (keyWeapon != Guard.codes[9]) {
            return null;
        }

        StatusEffect[] skills;
        if ((skills = this.getActiveSkills()) != null && this.skillIndex < skills.length) {
            return skills[this.skillIndex];
        }
        return null;
    }

    // Reset all selection indices
    public final void resetSelection() {
        // Resets the skill, relic and charm indices but not weaponIndex or armorIndex.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        this.skillIndex = 0;
        this.relicIndex = 0;
        this.charmIndex = 0;
    }

    // Cycle to next skill
    public final void nextSkill() {
        // Wraps to 0 past the end: with three active skills, index 2 advances to 3 and becomes 0;
        // with none it stays 0.
        if (keyAction != Guard.codes[10]) {
            return;
        }

        this.skillIndex++;
        if (this.getActiveSkills() == null || this.skillIndex >= this.getActiveSkills().length) {
            this.skillIndex = 0;
        }
    }

    // Cycle to previous skill
    public final void previousSkill() {
        if (keyCharm != Guard.codes[8]) {
            return;
        }

        this.skillIndex--;
        // The index wraps to the last entry. It is reset to 0 when no skills are active.
        if (this.skillIndex < 0) {
            this.skillIndex = this.getActiveSkills() == null ? 0 : this.getActiveSkills().length - 1;
        }
    }

    // Cycle to next charm
    public final void nextCharm() {
        // Same wrap as nextSkill, over the ready charms.
        if (keyAction != Guard.codes[10]) {
            return;
        }

        this.charmIndex++;
        if (this.getReadyCharms() == null || this.charmIndex >= this.getReadyCharms().length) {
            this.charmIndex = 0;
        }
    }

    // Cycle to previous charm
    public final void previousCharm() {
        // Moves back and wraps to the last ready charm, or to 0 when none are ready.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        this.charmIndex--;
        if (this.charmIndex < 0) {
            this.charmIndex = this.getReadyCharms() == null ? 0 : this.getReadyCharms().length - 1;
        }
    }

    // Cycle to next relic
    public final void nextRelic() {
        // Same wrap as nextCharm, over the ready relics.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        this.relicIndex++;
        if (this.getReadyRelics() == null || this.relicIndex >= this.getReadyRelics().length) {
            this.relicIndex = 0;
        }
    }

    // Cycle to previous relic
    public final void previousRelic() {
        // Same backward wrap as previousCharm, over the ready relics.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        this.relicIndex--;
        if (this.relicIndex < 0) {
            this.relicIndex = this.getReadyRelics() == null ? 0 : this.getReadyRelics().length - 1;
        }
    }

    // Activate all charms
    public final void tickCharms() {
        // Activates every charm, learned or not, whereas addCharm and setCharms activate only
        // copies of learned charms; entries must be non-null.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        if (this.charms == null) {
            return;
        }

        for (int i = 0; i < this.charms.length; i++) {
            this.charms[i].activate();
        }
    }

    // Activate all relics
    public final void tickRelics() {
        // Activates every relic, learned or not; entries must be non-null.
        if (keyBattle != Guard.codes[13]) {
            return;
        }

        if (this.relics == null) {
            return;
        }

        for (int i = 0; i < this.relics.length; i++) {
            this.relics[i].activate();
        }
    }

    // Pose check used when picking an animation
    private static boolean isOffensive(int effectType, int affectedStat) {
        // States 2, 4, 5 and 7 count as offensive, and 17 to 20 unless affectedStat is 5.
        // pickAnimation passes the target's animState and the target's weapon id here.
        if (keyAction != Guard.codes[10]) {
            return false;
        }

        switch (effectType) {
            case 2:
            case 4:
            case 5:
            case 7:
                return true;
            case 17:
            case 18:
            case 19:
            case 20:
                return affectedStat != 5;
            default:
                return false;
        }
    }

    // Pose check used when picking an animation
    private static boolean isSupportive(int effectType, int affectedStat) {
        // Accepts state 3 as well as 2, 4, 5 and 7, and 15 to 20 unless affectedStat is 5.
        // pickAnimation always passes -1, so 15 to 20 always count.
        if (keyCharm != Guard.codes[8]) {
            return false;
        }

        switch (effectType) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                return true;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return affectedStat != 5;
            default:
                return false;
        }
    }

    // Pick an appropriate animation based on action type
    private int pickAnimation(int actionType, int effect, int animFlags, int subType,
                              int targetType, int targetWeaponId, boolean isPermanent) {
        // Returns the animation chosen for an action, or -1 for none; performAction stores it in
        // pickedAnimation. performAction passes the item id as effect, the result as animFlags,
        // this.animState as subType and the target's animState as targetType.
        if (keyArmor != Guard.codes[11]) {
            return 0;
        }

        // The local direction carries the animation id that is returned; it stays -1 when no case
        // sets it, for example for a charm whose result is 2.
        int direction = -1;

        switch (actionType) {
            case 2: // Skill
                // Permanent skills always use animation 13 and leave timer as performAction set
                // it.
                if (isPermanent) {
                    return 13;
                }

                // Non-permanent skill ids 6, 7 and 9 to 17 use 13; id 8 and all others return -1
                // with timer set to 0.
                switch (effect) {
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        direction = 13;
                        break;
                    default:
                        // Setting timer to 0 makes the next advanceTimers call with positive
                        // elapsed clear pickedAnimation right away.
                        this.timer = 0;
                        break;
                }
                break;

            case 3: // Charm
                // Charm ids 15 to 23 use 13; otherwise an own state of 9 uses 14, and the rest
                // depends on the action result.
                if (effect >= 15 && effect <= 23) {
                    direction = 13;
                } else if (subType == 9) {
                    direction = 14;
                } else {
                    // Only results 1, 4 and 7 pick an animation here; other results return -1. The
                    // random picks are 4 + nextInt(5) for 4 to 8, 0 + nextInt(4) for 0 to 3, and 9
                    // + nextInt(3) for 9 to 11.
                    switch (animFlags) {
                        case 1:
                            switch (subType) {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                    // For result 1, own states 2, 3, 4, 5 and 7 take 4 to 8 only
                                    // when the target's state is also supportive, and states 15 to
                                    // 20 take 9 to 11.
                                    if (isSupportive(targetType, -1) &&
                                            isSupportive(this.animState, -1)) {
                                        direction = 4 + AppContext.random.nextInt(5);
                                    } else {
                                        direction = 0 + AppContext.random.nextInt(4);
                                    }
                                    break;
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                    direction = 9 + AppContext.random.nextInt(3);
                                    break;
                                default:
                                    direction = 0 + AppContext.random.nextInt(4);
                                    break;
                            }
                            break;
                        case 4:
                        case 7:
                            // For results 4 and 7, 4 to 8 needs this side supportive and the
                            // target offensive given its weapon id; target state 17 with a weapon
                            // id other than 5 counts as offensive.
                            if (isSupportive(subType, -1) && isOffensive(targetType, targetWeaponId)) {
                                direction = 4 + AppContext.random.nextInt(5);
                            } else {
                                direction = 0 + AppContext.random.nextInt(4);
                            }
                            break;
                    }
                }
                break;

            case 4: // Relic
                // Relic ids map in groups: 0 to 2 give 15; 3 to 8 and 24 to 27 give 12; 9 to 11,
                // 18 to 20 and 28 to 31 give 14; 12 to 17 and 21 to 23 give 13. Any other id
                // returns -1, and every relic sets timer to 0.
                switch (effect) {
                    case 0:
                    case 1:
                    case 2:
                        direction = 15; break;
                    case 3:
                    case 4:
                    case 5:
                        direction = 12; break;
                    case 6:
                    case 7:
                    case 8:
                        direction = 12; break;
                    case 9:
                    case 10:
                    case 11:
                        direction = 14; break;
                    case 12:
                    case 13:
                    case 14:
                        direction = 13; break;
                    case 15:
                    case 16:
                    case 17:
                        direction = 13; break;
                    case 18:
                    case 19:
                    case 20:
                        direction = 14; break;
                    case 21:
                    case 22:
                    case 23:
                        direction = 13; break;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        direction = 12; break;
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        direction = 14; break;
                    default:
                        break;
                }
                this.timer = 0;
                break;
        }

        return direction;
    }

    // Perform the pending action
    public final int performAction(boolean forceOutcome, int outcome) {
        // Applies the head of pendingActions against target, passing outcome only when
        // forceOutcome is set and -1 otherwise. Results 2, 3, 9 and 10 show their effect, drop the
        // action and return at once. Any other result keeps the action at the head, plays this
        // side's animation, sets pickedAnimation and the target's reaction, and returns the
        // result. target and both animators must be non-null past the empty check.
        if (keyBattle != Guard.codes[13]) {
            return 0;
        }

        this.timer = 600; // Set timer for action
        this.pickedAnimation = -1;

        // The timer and pickedAnimation are reset above even when there is nothing to perform.
        if (this.pendingActions.size() == 0) {
            return 1; // No actions to perform
        }

        // Execute the first pending action
        int result;
        if (!forceOutcome) {
            result = ((GameItem)this.pendingActions.firstElement()).apply(this, this.target, -1);
        } else {
            result = ((GameItem)this.pendingActions.firstElement()).apply(this, this.target, outcome);
        }

        // Result 2 shows effect 9, 3 shows 8, 9 shows 11 and 10 shows 12; none of these picks an
        // animation, so pickedAnimation stays -1.
        switch (result) {
            case 2:
                this.queueEffect(9, 0);
                this.pendingActions.removeElementAt(0);
                return result;
            case 3:
                this.queueEffect(8, 0);
                this.pendingActions.removeElementAt(0);
                return result;
            case 9:
                this.queueEffect(11, 0);
                this.pendingActions.removeElementAt(0);
                return result;
            case 10:
                this.queueEffect(12, 0);
                this.pendingActions.removeElementAt(0);
                return result;
        }

        // Effect 16 is queued for every result that gets this far, including 1 and 7.
        this.queueEffect(16, 0);

        // Remember items whose effect lasts for some turns
        if (result == 0 || result == 4 || result == 5) {
            // Only results 0, 4 and 5 can leave a lasting effect; a charm that missed with result
            // 1 schedules nothing.
            switch (((GameItem)this.pendingActions.firstElement()).type) {
                case 2: // Skill
                    // An item is remembered for a later scheduleEffect only if its duration field
                    // is positive: effectTurns for skills, charms and relics.
                    if (((StatusEffect)this.pendingActions.firstElement()).effectTurns > 0) {
                        this.pendingItem = (GameItem)this.pendingActions.firstElement();
                    }
                    break;
                case 3: // Charm
                    if (((TimedEffect)this.pendingActions.firstElement()).effectTurns > 0) {
                        this.pendingItem = (GameItem)this.pendingActions.firstElement();
                    }
                    break;
                case 4: // Relic
                    if (((Modifier)this.pendingActions.firstElement()).effectTurns > 0) {
                        this.pendingItem = (GameItem)this.pendingActions.firstElement();
                    }
                    break;
            }
        }

        // Play the item's animation
        this.actionX = ((GameItem)this.pendingActions.firstElement()).bonusAttack;
        // The item's bonusAttack and bonusDefense are the two play arguments for this side's
        // animation.
        this.animator.play(actionX, ((GameItem)this.pendingActions.firstElement()).bonusDefense);

        // Determine target weapon for animation selection
        this.pendingActions.firstElement();
        int targetWeaponId = -1;

        if (this.getCurrentWeapon() != null) {
            this.getCurrentWeapon();
        }
        // The target's current weapon id feeds isOffensive in pickAnimation and stays -1 when the
        // target has no weapons; reading it may equip the target's first weapon.
        if (this.target.getCurrentWeapon() != null) {
            targetWeaponId = this.target.getCurrentWeapon().id;
        }

        // Set animation and timing
        this.pickedAnimation = this.pickAnimation(
                ((GameItem)this.pendingActions.firstElement()).type,
                ((GameItem)this.pendingActions.firstElement()).id,
                result, this.animState, this.target.animState, targetWeaponId,
                ((GameItem)this.pendingActions.firstElement()).type == 2 &&
                        ((StatusEffect)this.pendingActions.firstElement()).isPermanent
        );

        // Apply visual feedback on target
        switch (((GameItem)this.pendingActions.firstElement()).type) {
            // Target reactions: animation 3 for result 4 and, for relics, 5; 4 with knockedOut for
            // 7; 5 for a charm or relic miss with result 1. All use 204 as the second argument.
            case 2: // Skill
                switch (result) {
                    case 4:
                        this.target.animator.play(3, 204);
                        break;
                    case 7:
                        this.target.animator.play(4, 204);
                        // Result 7 marks the target as knocked out. For charms and relics, result
                        // 1 also sets justMissed, which applyPendingEffects turns into effect 6.
                        this.target.knockedOut = true;
                        break;
                }
                break;
            case 3: // Charm
                switch (result) {
                    case 1:
                        this.target.animator.play(5, 204);
                        this.justMissed = true;
                        break;
                    case 4:
                        this.target.animator.play(3, 204);
                        break;
                    case 7:
                        this.target.animator.play(4, 204);
                        this.target.knockedOut = true;
                        break;
                }
                break;
            case 4: // Relic
                switch (result) {
                    case 1:
                        this.target.animator.play(5, 204);
                        this.justMissed = true;
                        break;
                    case 4:
                        this.target.animator.play(3, 204);
                        break;
                    case 5:
                        this.target.animator.play(3, 204);
                        break;
                    case 7:
                        this.target.animator.play(4, 204);
                        this.target.knockedOut = true;
                        break;
                }
                break;
        }

        // Queue effect indicators
        switch (result) {
            // Results 11 and 12 only add an indicator, effect 14 and 13 respectively.
            case 11:
                this.queueEffect(14, 0);
                break;
            case 12:
                this.queueEffect(13, 0);
                break;
        }

        return result;
    }

    // Apply pending stat changes and schedule lasting item effects
    public final void applyPendingEffects() {
        // Turns the losses accumulated since the last call into stat changes and indicators in a
        // fixed order: HP, luck, spirit, then the miss and critical flags, then any remembered
        // lasting item. A negative pending amount raises the stat and shows a positive value.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        // Positive pending amounts are losses. For example, pendingHpLoss 7 lowers HP by 7 and shows
        // -7, which also vibrates when this is AppContext.player.
        if (this.pendingHpLoss != 0) {
            this.reduceHp(this.pendingHpLoss);
            this.queueEffect(0, -this.pendingHpLoss);
            this.pendingHpLoss = 0;
        }

        if (this.pendingLuckLoss != 0) {
            this.reduceLuck(this.pendingLuckLoss);
            this.queueEffect(2, -this.pendingLuckLoss);
            this.pendingLuckLoss = 0;
        }

        if (this.pendingSpiritLoss != 0) {
            this.reduceSpirit(this.pendingSpiritLoss);
            this.queueEffect(1, -this.pendingSpiritLoss);
            this.pendingSpiritLoss = 0;
        }

        if (this.justMissed) {
            this.justMissed = false;
            this.queueEffect(6, 0);
        }

        if (this.doubled) {
            this.doubled = false;
            this.queueEffect(15, 0);
        }

        // The effect is scheduled from pendingItem's id and turns before the item is applied, so
        // scheduleEffect can first undo an earlier run of the same item. The apply calls read the
        // head of pendingActions, which must still be there.
        if (this.pendingItem != null) {
            switch (this.pendingItem.type) {
                case 2: // Skill
                    this.scheduleEffect(2, this.pendingItem.id,
                            ((StatusEffect)this.pendingItem).effectTurns);
                    ((StatusEffect)this.pendingActions.firstElement()).addBonus(this);
                    break;
                case 3: // Charm
                    // The skip applies only to charms 6 to 8 against a focused target; pendingItem
                    // is still cleared below, so that charm is not tried again.
                    if (this.pendingItem.id >= 6 && this.pendingItem.id <= 8 && this.target.focus > 0) {
                        // Charms 6 to 8 do nothing on focused targets
                    } else {
                        this.scheduleEffect(3, this.pendingItem.id,
                                ((TimedEffect)this.pendingItem).effectTurns);
                        ((TimedEffect)this.pendingActions.firstElement()).applyEffect(this, this.target);
                    }
                    break;
                case 4: // Relic
                    this.scheduleEffect(4, this.pendingItem.id,
                            ((Modifier)this.pendingItem).effectTurns);
                    ((Modifier)this.pendingActions.firstElement()).apply(this, this.target);
                    break;
            }
            this.pendingItem = null;
        }
    }

    // Get frame index for current animation
    public final int getFrameIndex(int animState, int frame) {
        // The animState argument is not used; only frame is passed to the animator.
        if (keyWeapon != Guard.codes[9]) {
            return 0;
        }
        return this.animator.frameAt(frame);
    }

    // Roll a random outcome of three values; -1 marks an unset entry
    public final int[] rollLoot() {
        // Returns three slots: slot 0 is an amount, 0 when the 60 percent roll fails, and slots 1
        // and 2 stay -1 unless the second roll succeeds.
        if (keyWeapon != Guard.codes[9]) {
            return null;
        }

        int[] result = new int[3];
        result[0] = 0;

        // Initialize result array
        for (int i = 1; i < result.length; i++) {
            result[i] = -1;
        }

        // 60% chance
        if (AppContext.random.nextInt(100) < 60) {
            // The amount runs from level times getEnergy() up to twice that: level 3 and
            // stats.level 4 give 12 + nextInt(13), so 12 to 24. The +1 keeps the bound positive
            // when the product is 0.
            result[0] = this.level * this.getEnergy() +
                    AppContext.random.nextInt(this.level * this.getEnergy() + 1);
        }

        // 35% chance, only with a positive level
        if (this.level <= 0 || AppContext.random.nextInt(100) >= 35) {
            return result;
        }

        int animRoll = AppContext.random.nextInt(100);
        // With a roll under 10 (10%), slot 1 is 1. Slot 2 is then 3 if the player's energy is at
        // least 6, otherwise 1 or 0 on a coin flip. Note the energy read is AppContext.player's, not
        // this combatant's.
        if (animRoll < 10) {
            result[1] = 1;
            if (AppContext.player.getEnergy() >= 6) {
                result[2] = 3;
            } else if (AppContext.random.nextInt(2) <= 0) {
                result[2] = 1;
            } else {
                result[2] = 0;
            }
        } else if (animRoll < 20) {
            result[1] = 0;
            if (AppContext.player.getEnergy() >= 6) {
                result[2] = 2;
            } else {
                result[2] = 0;
            }
        } else {
            result[1] = 2;
            switch (AppContext.random.nextInt(4)) {
                case 0:
                    result[2] = 4;
                    break;
                case 1:
                    result[2] = 2;
                    break;
                default:
                    result[2] = 0;
                    break;
            }
        }

        return result;
    }

    // Start an animation
    public final void startAnimation(int animState) {
        // Needs animator, which disposeView and releaseResources set to null and updateState
        // builds again.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        this.animator.setAnimation(animState);
        this.animator.start();
    }

    // Stop current animation
    public final void stopAnimation() {
        if (keyArmor != Guard.codes[11]) {
            return;
        }
        this.animator.stop();
    }

    // HP management
    public final void reduceHp(int amount) {
        // Goes through stats.setHp, so any bounds on HP are those that setter applies.
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        this.stats.setHp(this.stats.hp - amount);
    }

    private void restoreHp(int amount) {
        // Used by refillHp and syncWithTarget; in syncWithTarget a negative amount lowers HP.
        if (keyAction != Guard.codes[10]) {
            return;
        }
        this.stats.setHp(this.stats.hp + amount);
    }

    // Spirit management
    public final void reduceSpirit(int amount) {
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        this.stats.setMp(this.stats.mp - amount);
    }

    private void restoreSpirit(int amount) {
        if (keyCharm != Guard.codes[8]) {
            return;
        }
        this.stats.setMp(this.stats.mp + amount);
    }

    // Luck management
    public final void reduceLuck(int amount) {
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        this.stats.setLuck(this.stats.luck - amount);
    }

    private void restoreLuck(int amount) {
        if (keyTurn != Guard.codes[12]) {
            return;
        }
        this.stats.setLuck(this.stats.luck + amount);
    }

    // Advance animation by time delta
    public final void advanceAnimation(int delta) {
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        this.animator.update(delta);
    }

    // Check if animation is currently playing
    public final boolean isAnimating() {
        if (keyBattle != Guard.codes[13]) {
            return false;
        }
        return this.animator.playing;
    }

    // Play animation 6
    public final void playDeathAnimation() {
        if (keyCharm != Guard.codes[8]) {
            return;
        }
        this.animator.play(6, -1);
    }

    // Restore spirit by the stats' refill amount
    public final void refillSpirit() {
        if (keyArmor != Guard.codes[11]) {
            return;
        }
        this.restoreSpirit(this.stats.mpRefill());
    }

    // Restore luck by the stats' refill amount
    public final void refillLuck() {
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        this.restoreLuck(this.stats.luckRefill());
    }

    // Restore HP by the shared refill amount
    public final void refillHp() {
        // Unlike refillSpirit and refillLuck, the amount comes from the static Map.hpRefill() and
        // is the same for every combatant.
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        this.restoreHp(Map.hpRefill());
    }

    // Set block/shield amount
    public final void setBlockValue(int blockAmount) {
        // A positive block also ends any stun by setting stunTurns to -1; zero or a negative value
        // only replaces blockAmount.
        if (keyAction != Guard.codes[10]) {
            return;
        }

        if (blockAmount > 0) {
            this.stunTurns = -1; // Remove stun when blocking
        }

        this.blockAmount = blockAmount;
    }

    // Set pending effects that will be applied
    public final void setPendingAttack(int amount) {
        // Passing -1 leaves all three pending fields at -1.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }
        this.pendingBurn = -1;
        this.pendingPoison = -1;
        this.pendingAttack = amount;
    }

    public final void setPendingBurn(int amount) {
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        this.pendingAttack = -1;
        this.pendingPoison = -1;
        this.pendingBurn = amount;
    }

    public final void setPendingPoison(int amount) {
        if (keyTurn != Guard.codes[12]) {
            return;
        }
        this.pendingAttack = -1;
        this.pendingBurn = -1;
        this.pendingPoison = amount;
    }

    // Shield management
    public final int getShield() {
        if (keyTurn != Guard.codes[12]) {
            return 0;
        }
        return this.stats.shield;
    }

    public final void reduceShield(int amount) {
        // Writes stats.shield directly with no lower bound.
        if (keyAction != Guard.codes[10]) {
            return;
        }
        this.stats.shield = this.stats.shield - amount;
    }

    // Armor management
    public final int getArmor() {
        if (keyArmor != Guard.codes[11]) {
            return 0;
        }
        return this.stats.armor;
    }

    public final void reduceArmor(int amount) {
        if (keyArmor != Guard.codes[11]) {
            return;
        }
        this.stats.armor = this.stats.armor - amount;
    }

    // Energy management
    public final int getEnergy() {
        // Reads stats.level; setEnergy and setLevel both write that same field under different
        // keys, while the level field of this class is separate.
        if (keyWeapon != Guard.codes[9]) {
            return 0;
        }
        return this.stats.level;
    }

    public final void setEnergy(int energy) {
        if (keyArmor != Guard.codes[11]) {
            return;
        }
        this.stats.level = energy;
    }

    // Moves the player to a map zone
    public final void setZone(int zone) {
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        // The old value is kept in previousZone before overwriting.
        this.previousZone = this.zone;
        this.zone = zone;
    }

    // Set level
    public final void setLevel(int level) {
        if (keyBattle != Guard.codes[13]) {
            return;
        }
        this.stats.level = level;
    }

    // Clean up view/animation
    public final void disposeView() {
        // Disposes the animator and drops it; the next updateState builds a new one because
        // animator is null.
        if (keyCharm != Guard.codes[8]) {
            return;
        }

        if (this.animator != null) {
            this.animator.dispose();
        }
        this.animator = null;
    }

    // Clear current target
    public final void clearTarget() {
        if (keyCharm != Guard.codes[8]) {
            return;
        }
        this.target = null;
    }

    // Release all resources
    public final void releaseResources() {
        // Drops everything this combatant holds, after which the stat, animation and action
        // methods would hit null references. Entries are nulled before each array is dropped,
        // which also empties arrays passed in through setWeapons, setArmors or setSummons, since
        // those are stored as-is. Stashed fields and learned ids are kept.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        this.pendingItem = null;

        if (this.animator != null) {
            this.animator.dispose();
        }
        this.animator = null;
        this.stats = null;
        this.sprite = null;

        if (this.summons != null) {
            for (int i = 0; i < this.summons.length; i++) {
                if (this.summons[i] != null) {
                    this.summons[i] = null;
                }
            }
        }
        this.summons = null;

        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i] != null) {
                    this.skills[i] = null;
                }
            }
        }
        this.skills = null;

        if (this.charms != null) {
            for (int i = 0; i < this.charms.length; i++) {
                if (this.charms[i] != null) {
                    this.charms[i] = null;
                }
            }
        }
        this.charms = null;

        if (this.relics != null) {
            for (int i = 0; i < this.relics.length; i++) {
                if (this.relics[i] != null) {
                    this.relics[i] = null;
                }
            }
        }
        this.relics = null;

        if (this.weapons != null) {
            for (int i = 0; i < this.weapons.length; i++) {
                if (this.weapons[i] != null) {
                    this.weapons[i] = null;
                }
            }
        }
        this.weapons = null;

        if (this.armors != null) {
            for (int i = 0; i < this.armors.length; i++) {
                if (this.armors[i] != null) {
                    this.armors[i] = null;
                }
            }
        }
        this.armors = null;

        if (this.pendingActions != null) {
            this.pendingActions.removeAllElements();
        }
        this.pendingActions = null;

        if (this.effects != null) {
            this.effects.removeAllElements();
        }
        this.effects = null;

        this.target = null;
        this.targets = null;
        this.delayedEffects = null;
    }

    // Undo all delayed effects
    public final void undoDelayedEffects() {
        // Reverses every scheduled effect by building a fresh item from its type and id and
        // calling removeBonus, undoEffect or revert; delayedEffects itself is left unchanged.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        if (this.delayedEffects != null) {
            for (int i = 0; i < this.delayedEffects.length; i += 3) {
                switch (this.delayedEffects[i]) {
                    case 2: // Skill
                        ItemFactory.createSkill(this.delayedEffects[i + 1], true).removeBonus(this);
                        break;
                    case 3: // Charm
                        ItemFactory.createCharm(this.delayedEffects[i + 1]).undoEffect(this, this.target);
                        break;
                    case 4: // Relic
                        ItemFactory.createRelic(this.delayedEffects[i + 1]).revert(this, this.target);
                        break;
                }
            }
        }
    }

    // Reduce duration of delayed effects and remove expired ones
    public final void tickDelayedEffects() {
        // Takes one turn off every entry and undoes those that drop below 0: an effect scheduled
        // for 2 turns reads 1, then 0, and expires on the third tick. Survivors are copied in
        // order into a shorter array, or the list becomes null when all expire.
        if (keyAction != Guard.codes[10]) {
            return;
        }

        int expiredCount = 0;

        // Count expired effects
        if (this.delayedEffects != null) {
            for (int i = 0; i < this.delayedEffects.length; i += 3) {
                this.delayedEffects[i + 2]--;
                if (this.delayedEffects[i + 2] < 0) {
                    ++expiredCount;
                }
            }

            if (expiredCount > 0) {
                int[] newEffects;
                // When every entry has expired, newEffects is null; the copy branch is then never
                // reached because no entry is still at 0 or above.
                if (expiredCount * 3 >= this.delayedEffects.length) {
                    newEffects = null;
                } else {
                    newEffects = new int[this.delayedEffects.length - 3 * expiredCount];
                }

                int j = 0;
                for (int i = 0; i < this.delayedEffects.length; i += 3) {
                    if (this.delayedEffects[i + 2] >= 0) {
                        // Effect still active - copy to new array
                        newEffects[j] = this.delayedEffects[i];
                        newEffects[j + 1] = this.delayedEffects[i + 1];
                        newEffects[j + 2] = this.delayedEffects[i + 2];
                        j += 3;
                    } else {
                        // Effect expired - undo it
                        switch (this.delayedEffects[i]) {
                            case 2: // Skill
                                ItemFactory.createSkill(this.delayedEffects[i + 1], true).removeBonus(this);
                                break;
                            case 3: // Charm
                                ItemFactory.createCharm(this.delayedEffects[i + 1]).undoEffect(this, this.target);
                                break;
                            case 4: // Relic
                                ItemFactory.createRelic(this.delayedEffects[i + 1]).revert(this, this.target);
                                break;
                        }
                    }
                }
                this.delayedEffects = newEffects;
            }
        }
    }

    // Sync stats with target
    public final void syncWithTarget() {
        // Needs a non-null target; luck changes the same way as HP but never knocks out.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        // The difference is applied as an HP change. For example, hpRegenPerRound 10 against
        // target.hpDrainPerRound 14 restores -4, lowering HP by 4 and showing -4.
        if (this.hpRegenPerRound - this.target.hpDrainPerRound != 0) {
            this.queueEffect(0, this.hpRegenPerRound - this.target.hpDrainPerRound);
            this.restoreHp(this.hpRegenPerRound - this.target.hpDrainPerRound);

            // Reaching 0 HP or less plays animation 4 and marks this as knocked out.
            if (this.getHp() <= 0) {
                this.animator.play(4, -1);
                this.knockedOut = true;
            }
        }

        if (this.luckRegenPerRound - this.target.luckDrainPerRound != 0) {
            this.queueEffect(2, this.luckRegenPerRound - this.target.luckDrainPerRound);
            this.restoreLuck(this.luckRegenPerRound - this.target.luckDrainPerRound);
        }
    }

    // Reset all stats to their maximum values
    public final void resetStats() {
        // Fills HP, spirit and luck to their maxima, whereas resetFightState fills only spirit and
        // luck.
        if (keyCharm != Guard.codes[8]) {
            return;
        }

        this.stats.setHp(this.stats.getMaxHp());
        this.stats.setMp(this.stats.getMaxMp());
        this.stats.setLuck(this.stats.getMaxLuck());
    }

    // Schedule an effect to be removed after duration
    private void scheduleEffect(int effectType, int effectId, int duration) {
        // Records an item effect for undoing after duration turns; a non-positive duration records
        // nothing. An entry with the same type and id is undone and its turns reset to the new
        // duration, not added: 2 turns left and a new 3 give 3. Since applyPendingEffects applies
        // the item right after this call, the undo keeps one application in effect.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        if (duration <= 0) {
            return; // No duration
        }

        if (this.delayedEffects == null) {
            this.delayedEffects = new int[3];
            this.delayedEffects[0] = effectType;
            this.delayedEffects[1] = effectId;
            this.delayedEffects[2] = duration;
        } else {
            boolean foundExisting = false;

            // Check if effect already exists
            for (int i = 0; i < this.delayedEffects.length && !foundExisting; i += 3) {
                if (this.delayedEffects[i] == effectType &&
                        this.delayedEffects[i + 1] == effectId) {
                    foundExisting = true;

                    // Undo existing effect first
                    if (effectType == 3) { // Charm
                        ItemFactory.createCharm(this.delayedEffects[i + 1]).undoEffect(this, this.target);
                    } else if (effectType == 4) { // Relic
                        ItemFactory.createRelic(this.delayedEffects[i + 1]).revert(this, this.target);
                    } else if (effectType == 2) {
                        ItemFactory.createSkill(this.delayedEffects[i + 1], true).removeBonus(this);
                    }

                    // Update duration
                    this.delayedEffects[i + 2] = duration;
                }
            }

            if (!foundExisting) {
                // Add new effect
                int[] newEffects = new int[this.delayedEffects.length + 3];
                System.arraycopy(this.delayedEffects, 0, newEffects, 0, this.delayedEffects.length);
                newEffects[this.delayedEffects.length] = effectType;
                newEffects[this.delayedEffects.length + 1] = effectId;
                newEffects[this.delayedEffects.length + 2] = duration;
                this.delayedEffects = newEffects;
            }
        }
    }

    // Set transformed state
    public final void setTransformed(boolean transformed) {
        // Turning on saves stats, charms and relics, loads stats for character 20 and makes an
        // activated charm 2 the only charm, selected at index 0, with relics null. Turning off
        // restores all three only when stashedStats is set, and refills HP; the stash fields are
        // not cleared. updateState shows the change through animState 10.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        this.transformed = transformed;

        if (transformed) {
            // Stash current stats and items
            this.stashedStats = this.stats;
            this.stashedRelics = this.relics;
            this.stashedCharms = this.charms;
            this.relics = null;
            this.charms = null;

            // Load transformation stats from file
            this.stats = Loader.loadCharacter(20, "/data/text/characters.txt").stats;

            // Give the transformation charm
            this.addCharm(ItemFactory.createCharm(2));
            this.charmIndex = 0;
            this.charms[0].activate();
        } else {
            // Restore stashed stats and items
            if (this.stashedStats != null) {
                this.stats = this.stashedStats;
                this.stats.setHp(this.stats.getMaxHp());
                this.charms = this.stashedCharms;
                this.relics = this.stashedRelics;
            }
        }
    }

    // Stash all inventory items
    public final void stashInventory() {
        // Moves weapons, skills and armors aside, removes each summon so its bonuses come off,
        // sets stats.level to 0 keeping the old value in stashedEnergy, then fills HP to the new
        // maximum. restoreInventory reverses it.
        if (keyBattle != Guard.codes[13]) {
            return;
        }

        // Stash weapons
        this.stashedWeapons = this.weapons;
        this.weapons = null;

        // Stash skills
        this.stashedSkills = this.skills;
        this.skills = null;

        // Stash armors
        this.stashedArmors = this.armors;
        this.armors = null;

        // Stash summons (remove all and re-apply later)
        this.stashedSummons = this.summons;
        // removeSummon builds new arrays, so stashedSummons keeps every summon; the loop ends when
        // removing the last one sets summons to null.
        while (this.summons != null) {
            this.removeSummon(this.summons[0].id);
        }

        // Stash level
        this.stashedEnergy = this.stats.level;
        this.stats.level = 0;

        // Reset HP to base
        this.stats.setHp(this.stats.getMaxHp());
    }

    // Restore stashed inventory
    public final void restoreInventory() {
        // Rebuilds items from their ids with one add call per stashed stack, so 3 stacks of a
        // weapon come back as 3 stacks of fresh copies. Because the add methods run on the empty
        // lists stashInventory leaves, the first weapon and armor are equipped, unrecorded
        // permanent items are recorded, and summon bonuses apply again. The stashed level is added
        // rather than assigned, so stats.level 2 after stashing 5 becomes 7.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        // Restore weapons
        if (this.stashedWeapons != null) {
            for (int i = 0; i < this.stashedWeapons.length; i++) {
                for (int j = 0; j < this.stashedWeapons[i].stacks; j++) {
                    this.addWeapon(ItemFactory.createWeapon(this.stashedWeapons[i].id));
                }
            }
        }

        // Restore armors
        if (this.stashedArmors != null) {
            for (int i = 0; i < this.stashedArmors.length; i++) {
                for (int j = 0; j < this.stashedArmors[i].stacks; j++) {
                    this.addArmor(ItemFactory.createArmor(this.stashedArmors[i].id));
                }
            }
        }

        // Restore skills
        if (this.stashedSkills != null) {
            for (int i = 0; i < this.stashedSkills.length; i++) {
                for (int j = 0; j < this.stashedSkills[i].stacks; j++) {
                    this.addSkill(ItemFactory.createSkill(this.stashedSkills[i].id,
                            this.stashedSkills[i].isPermanent));
                }
            }
        }

        // Restore summons
        if (this.stashedSummons != null) {
            for (int i = 0; i < this.stashedSummons.length; i++) {
                this.addSummon(ItemFactory.createSummon(this.stashedSummons[i].id));
            }
        }

        // Clear stashes
        this.stashedWeapons = null;
        this.stashedArmors = null;
        this.stashedSkills = null;
        this.stashedSummons = null;

        // Restore level
        this.stats.level += this.stashedEnergy;
        this.stashedEnergy = 0;
    }

    // Remove a specific summon
    public final void removeSummon(int summonId) {
        // Removes the first summon with the id, taking its bonuses off first; removing the last
        // summon leaves summons null rather than empty.
        if (keyArmor != Guard.codes[11]) {
            return;
        }

        if (this.summons == null) {
            return;
        }

        int foundIndex = -1;
        for (int i = 0; i < this.summons.length && foundIndex == -1; i++) {
            if (this.summons[i].id == summonId) {
                foundIndex = i;
            }
        }

        if (foundIndex != -1) {
            if (this.summons.length == 1) {
                this.summons[0].removeBonuses(this);
                this.summons = null;
                return;
            }

            this.summons[foundIndex].removeBonuses(this);
            EquipmentItem[] newSummons = new EquipmentItem[this.summons.length - 1];
            System.arraycopy(this.summons, 0, newSummons, 0, foundIndex);
            System.arraycopy(this.summons, foundIndex + 1, newSummons, foundIndex,
                    this.summons.length - foundIndex - 1);
            this.summons = newSummons;
        }
    }

    // Remove an armor item
    public final void removeArmor(int armorId) {
        // Removes one stack of an armor by id. When that is the equipped armor's last stack and
        // other armors exist, it is unequipped and the first other armor is equipped and cached in
        // armorIndex before the entry goes. A lone armor is dropped with no replacement, leaving
        // armors null.
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        if (this.armors == null) {
            return;
        }

        int foundIndex = -1;
        for (int i = 0; i < this.armors.length && foundIndex == -1; i++) {
            if (this.armors[i].id == armorId) {
                foundIndex = i;

                // If this is currently equipped and it's the last one,
                // switch to another armor before removing
                if (this.armors[i].equipped && this.armors[i].stacks == 1 && this.armors.length > 1) {
                    this.armors[i].unequip(this);

                    for (int j = 0; j < this.armors.length; j++) {
                        if (j != foundIndex) {
                            this.armorIndex = j;
                            this.armors[j].equip(this);
                            break;
                        }
                    }
                }
            }
        }

        if (foundIndex != -1) {
            // Extra stacks are decremented in place: 2 stacks become 1 and the entry stays, still
            // equipped if it was.
            if (this.armors[foundIndex].stacks > 1) {
                this.armors[foundIndex].stacks = this.armors[foundIndex].stacks - 1;
                return;
            }

            if (this.armors.length == 1) {
                this.armors = null;
                return;
            }

            Armor[] newArmors = new Armor[this.armors.length - 1];
            System.arraycopy(this.armors, 0, newArmors, 0, foundIndex);
            System.arraycopy(this.armors, foundIndex + 1, newArmors, foundIndex,
                    this.armors.length - foundIndex - 1);
            this.armors = newArmors;
        }
    }

    // Remove a weapon item
    public final void removeWeapon(int weaponId) {
        // Same rules as removeArmor for weapons, caching the replacement in weaponIndex.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        if (this.weapons == null) {
            return;
        }

        int foundIndex = -1;
        for (int i = 0; i < this.weapons.length && foundIndex == -1; i++) {
            if (this.weapons[i].id == weaponId) {
                foundIndex = i;

                // If this is currently equipped and it's the last one,
                // switch to another weapon before removing
                if (this.weapons[i].equipped && this.weapons[i].stacks == 1 && this.weapons.length > 1) {
                    this.weapons[i].unequip(this);

                    for (int j = 0; j < this.weapons.length; j++) {
                        if (j != foundIndex) {
                            this.weaponIndex = j;
                            this.weapons[j].equip(this);
                            break;
                        }
                    }
                }
            }
        }

        if (foundIndex != -1) {
            if (this.weapons[foundIndex].stacks > 1) {
                this.weapons[foundIndex].stacks = this.weapons[foundIndex].stacks - 1;
                return;
            }

            if (this.weapons.length == 1) {
                this.weapons = null;
                return;
            }

            Chest[] newWeapons = new Chest[this.weapons.length - 1];
            System.arraycopy(this.weapons, 0, newWeapons, 0, foundIndex);
            System.arraycopy(this.weapons, foundIndex + 1, newWeapons, foundIndex,
                    this.weapons.length - foundIndex - 1);
            this.weapons = newWeapons;
        }
    }

    // Remove a skill
    public final void removeSkill(int skillId, boolean isPermanent) {
        // Removes one stack of the skill matching both id and permanence; removing the last stack
        // removes the entry and checks skillIndex against the active skills again.
        if (keyWeapon != Guard.codes[9]) {
            return;
        }

        if (this.skills == null) {
            return;
        }

        int foundIndex = -1;
        for (int i = 0; i < this.skills.length && foundIndex == -1; i++) {
            // Match both ID and permanence
            if (this.skills[i].id == skillId && isPermanent == this.skills[i].isPermanent) {
                foundIndex = i;
            }
        }

        if (foundIndex != -1) {
            if (this.skills[foundIndex].stacks > 1) {
                this.skills[foundIndex].stacks = this.skills[foundIndex].stacks - 1;
                return;
            }

            if (this.skills.length == 1) {
                this.skills = null;
                return;
            }

            StatusEffect[] newSkills = new StatusEffect[this.skills.length - 1];
            System.arraycopy(this.skills, 0, newSkills, 0, foundIndex);
            System.arraycopy(this.skills, foundIndex + 1, newSkills, foundIndex,
                    this.skills.length - foundIndex - 1);
            this.skills = newSkills;

            // Reset skill selection if we removed from list
            if (this.getActiveSkills() == null || this.skillIndex >= this.getActiveSkills().length) {
                this.skillIndex = 0;
            }
        }
    }

    // Records a learned permanent armour
    public final void addLearnedArmor(byte armorId) {
        if (keyAction != Guard.codes[10]) {
            return;
        }

        // Duplicates are not checked here; addArmor calls hasLearnedArmor first.
        if (this.learnedArmorIds == null) {
            this.learnedArmorIds = new byte[1];
            this.learnedArmorIds[0] = armorId;
        } else {
            byte[] newIds = new byte[this.learnedArmorIds.length + 1];
            System.arraycopy(this.learnedArmorIds, 0, newIds, 0, this.learnedArmorIds.length);
            newIds[this.learnedArmorIds.length] = armorId;
            this.learnedArmorIds = newIds;
        }
    }

    // Checks whether a permanent armour was learned
    public final boolean hasLearnedArmor(byte armorId) {
        if (keyWeapon != Guard.codes[9]) {
            return false;
        }

        if (this.learnedArmorIds == null) {
            return false;
        }

        for (int i = 0; i < this.learnedArmorIds.length; i++) {
            if (this.learnedArmorIds[i] == armorId) {
                return true;
            }
        }

        return false;
    }

    // Records a learned permanent weapon
    public final void addLearnedWeapon(byte weaponId) {
        if (keyTurn != Guard.codes[12]) {
            return;
        }

        // Duplicates are not checked here; addWeapon calls hasLearnedWeapon first.
        if (this.learnedWeaponIds == null) {
            this.learnedWeaponIds = new byte[1];
            this.learnedWeaponIds[0] = weaponId;
        } else {
            byte[] newIds = new byte[this.learnedWeaponIds.length + 1];
            System.arraycopy(this.learnedWeaponIds, 0, newIds, 0, this.learnedWeaponIds.length);
            newIds[this.learnedWeaponIds.length] = weaponId;
            this.learnedWeaponIds = newIds;
        }
    }

    // Checks whether a permanent weapon was learned
    public final boolean hasLearnedWeapon(byte weaponId) {
        if (keyWeapon != Guard.codes[9]) {
            return false;
        }

        if (this.learnedWeaponIds == null) {
            return false;
        }

        for (int i = 0; i < this.learnedWeaponIds.length; i++) {
            if (this.learnedWeaponIds[i] == weaponId) {
                return true;
            }
        }

        return false;
    }
}
