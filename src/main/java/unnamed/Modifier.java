/*
 * Turns one item's combat numbers into display text, hit rolls, damage and stat changes on
 * Combatant objects. The three-argument apply checks and charges costs first. It then hands any
 * damage over only through pendingHpLoss, so the target's hp changes wherever that field is read.
 * The two-argument apply and revert add to and subtract from running totals on both combatants
 * (stats, change counters and per-round rates), so they stay correct only when each apply is
 * matched by one revert. cooldown starts at 0 and tickCooldown counts it down toward isReady.
 */
package unnamed;

/**
 * Item whose effects are split in two: the combat apply(attacker, target, outcome) pays costs
 * and computes damage, while apply(user, target) adds stat changes that revert(user, target) takes
 * back.
 */
public final class Modifier extends GameItem {
    /**
     * Stored only to be passed on by copy(). No other code in this class reads it or nextLevelId.
     */
    public int previousLevelId;
    public int nextLevelId;
    /**
     * Raises the user's magic in the two-argument apply when positive. describe() also prints a
     * negative value, with its own minus sign.
     */
    public int magicBoost;
    /**
     * Starts at 0 and is only decreased by tickCooldown, which stops at 0. isReady is true exactly
     * when it is 0.
     */
    private byte cooldown;
    /**
     * Narrowed to a byte in the constructor, so values outside -128..127 wrap. Kept only so that
     * copy() can pass it on.
     */
    private byte rarity;
    /**
     * Set by activate() and cleared by deactivate(). canUse() and both apply methods do not
     * consult it.
     */
    public boolean learned;
    /**
     * Scales the attacker's defense in computeDamage. describe() lists it only when positive.
     */
    public int power;
    /**
     * Base for the hit chance in rollAccuracy. describe() shows the value 1000 as a text label
     * rather than a number.
     */
    private int accuracy;
    private int requiredRelicId;
    /**
     * Paid from the attacker's hp by the three-argument apply. An attacker with less hp than this
     * gets status 6 and pays neither cost.
     */
    public int hpCost;
    public int attackBoost;
    public int defenseBoost;
    /**
     * Only a negative value lowers the target's attack in apply and raises it back in revert.
     * describe() still prints positive values, with a plus sign. enemyMagicDrop below follows the
     * same rule.
     */
    private int enemyAttackDrop;
    private int enemyMagicDrop;
    /**
     * Added to the user's hpDrainPerRound, not the target's, by the two-argument apply.
     */
    private int damagePerRound;
    private int luckPerRound;
    private int healPerRound;
    /**
     * When true, the two-argument apply sets target.focus to 1, and a target with focus above 0 is
     * hit without an accuracy roll.
     */
    private boolean freezes;
    /**
     * When true, the two-argument apply calls setPendingAttack(1) on the user, and revert calls it
     * with -1.
     */
    private boolean wardsMelee;
    /**
     * Picks the mode of the three-argument apply. 1..9999 replaces the attack by writing its
     * negation to the attacker's pendingHpLoss. Above 10000, the part over 10000 is a drain
     * percentage. 0 or less, and exactly 10000, give a plain attack.
     */
    private int specialEffect;
    /**
     * Used in this class only as the turn count printed by describe(). Nothing here counts it
     * down.
     */
    public int effectTurns;
    public int skillLevel;

    public Modifier(int id, String name, String description, int iconIndex,
     int bonusAttack, int bonusDefense, int level,
     int requiredRelicId, int power, int accuracy, int useCost, int hpCost,
     int attackBoost, int defenseBoost, int enemyAttackDrop, int enemyMagicDrop,
     int damagePerRound, boolean freezes, boolean wardsMelee, int specialEffect,
     int effectTurns, int rarity, int skillLevel, int previousLevelId, int nextLevelId) {
        // The fixed values 4, 0 and true go to GameItem along with the level, useCost, icon and
        // bonuses. This class later reads those back as inherited fields, such as this.level and
        // this.useCost.
        super(id, name, description, 4, level, 0, true, useCost,
         iconIndex, bonusAttack, bonusDefense);
        this.accuracy = accuracy;
        this.power = power;
        this.requiredRelicId = requiredRelicId;
        this.hpCost = hpCost;
        this.attackBoost = attackBoost;
        // magicBoost, luckPerRound and healPerRound are not taken from the arguments. copy()
        // passes the fields back in this same order.
        this.defenseBoost = defenseBoost;
        this.enemyAttackDrop = enemyAttackDrop;
        this.enemyMagicDrop = enemyMagicDrop;
        this.damagePerRound = damagePerRound;
        this.freezes = freezes;
        this.effectTurns = effectTurns;
        this.previousLevelId = previousLevelId;
        this.nextLevelId = nextLevelId;
        this.wardsMelee = wardsMelee;
        this.specialEffect = specialEffect;
        this.skillLevel = skillLevel;
        // Values above 127 become negative through the byte narrowing.
        this.rarity = (byte) rarity;
        // Starting at 0 makes a new or copied modifier ready at once.
        this.cooldown = (byte) 0;
    }

    /**
     * learned is written only here and in deactivate().
     */
    public final void activate() {
        this.learned = true;
    }

    public final void deactivate() {
        this.learned = false;
    }

    /**
     * Builds a multi-line text with a header, then one line per nonzero stat in a fixed order.
     * Zero values and false flags add nothing. Per-stat lines end with the number of turns and the
     * turns label chosen below.
     */
    public final String describe(String prefix, DescriptionText text) {
        String str = "";
        // Label 171 replaces 170 only when effectTurns is exactly 1. So 0 and 2 turns both use
        // 170.
        String turnsLabel = text.getText(170);
        if (this.effectTurns == 1) {
            turnsLabel = text.getText(171);
        }
        // A prefix of length 0 or 1 is dropped. A longer one is framed by a newline before and a
        // blank line after. A null prefix throws NullPointerException.
        if (prefix.length() > 1) {
            str = new StringBuffer().append(str).append("\n").append(prefix).append("\n\n").toString();
        }
        str = new StringBuffer().append(str).append(super.name).append(" Lvl ").append(this.skillLevel).append("\n--------------\n").toString();
        if (this.power > 0) {
            StringBuffer stringBuffer = new StringBuffer().append(str);
            str = stringBuffer.append(text.getText(207)).append(" ").append(this.power).append("\n").toString();
        }
        StringBuffer stringBuffer2 = new StringBuffer().append(str);
        str = stringBuffer2.append(text.getText(192)).append(" ").toString();
        // Only exactly 1000 shows label 193. Any other value, including one above 1000, prints as
        // a number.
        if (this.accuracy != 1000) {
            str = new StringBuffer().append(str).append(this.accuracy).append("\n").toString();
        } else {
            StringBuffer stringBuffer3 = new StringBuffer().append(str);
            str = stringBuffer3.append(text.getText(193)).append("\n").toString();
        }
        StringBuffer stringBuffer4 = new StringBuffer().append(str);
        str = stringBuffer4.append(text.getText(205)).append(" ").append(this.useCost).append("\n").toString();
        if (this.healPerRound > 0) {
            StringBuffer stringBuffer5 = new StringBuffer().append(str);
            str = stringBuffer5.append(text.getText(182)).append(" ").append(this.healPerRound).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        if (this.damagePerRound > 0) {
            StringBuffer stringBuffer6 = new StringBuffer().append(str);
            str = stringBuffer6.append(text.getText(207)).append(" ").append(this.damagePerRound).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        if (this.luckPerRound > 0) {
            StringBuffer stringBuffer7 = new StringBuffer().append(str);
            str = stringBuffer7.append(text.getText(186)).append(" ").append(this.luckPerRound).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        // Negative luck gets its own label and prints as an absolute value, so -3 shows as 3.
        if (this.luckPerRound < 0) {
            StringBuffer stringBuffer8 = new StringBuffer().append(str);
            str = stringBuffer8.append(text.getText(180)).append(" ").append(Math.abs(this.luckPerRound)).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        if (this.freezes) {
            StringBuffer stringBuffer9 = new StringBuffer().append(str);
            str = stringBuffer9.append(text.getText(195)).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        if (this.wardsMelee) {
            StringBuffer stringBuffer10 = new StringBuffer().append(str);
            str = stringBuffer10.append(text.getText(196)).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        // Positive values get ": +" added. Negatives carry their own sign, so -5 prints ": -5" and
        // 0 prints nothing. The same pattern repeats for attack, magic and both enemy drops.
        if (this.defenseBoost > 0) {
            StringBuffer stringBuffer11 = new StringBuffer().append(str);
            str = stringBuffer11.append(text.getText(198)).append(": +").append(this.defenseBoost).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        } else if (this.defenseBoost < 0) {
            StringBuffer stringBuffer12 = new StringBuffer().append(str);
            str = stringBuffer12.append(text.getText(198)).append(": ").append(this.defenseBoost).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        if (this.attackBoost > 0) {
            StringBuffer stringBuffer13 = new StringBuffer().append(str);
            str = stringBuffer13.append(text.getText(199)).append(": +").append(this.attackBoost).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        } else if (this.attackBoost < 0) {
            StringBuffer stringBuffer14 = new StringBuffer().append(str);
            str = stringBuffer14.append(text.getText(199)).append(": ").append(this.attackBoost).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        if (this.magicBoost > 0) {
            StringBuffer stringBuffer15 = new StringBuffer().append(str);
            str = stringBuffer15.append(text.getText(200)).append(": +").append(this.magicBoost).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        } else if (this.magicBoost < 0) {
            StringBuffer stringBuffer16 = new StringBuffer().append(str);
            str = stringBuffer16.append(text.getText(200)).append(": ").append(this.magicBoost).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        // Enemy lines put label 204 before the stat label, so they read as label 204, then label
        // 199, then the amount.
        if (this.enemyAttackDrop > 0) {
            StringBuffer stringBuffer17 = new StringBuffer().append(str);
            StringBuffer append = stringBuffer17.append(text.getText(204)).append(" ");
            str = append.append(text.getText(199)).append(": +").append(this.enemyAttackDrop).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        } else if (this.enemyAttackDrop < 0) {
            StringBuffer stringBuffer18 = new StringBuffer().append(str);
            StringBuffer append2 = stringBuffer18.append(text.getText(204)).append(" ");
            str = append2.append(text.getText(199)).append(": ").append(this.enemyAttackDrop).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        if (this.enemyMagicDrop > 0) {
            StringBuffer stringBuffer19 = new StringBuffer().append(str);
            StringBuffer append3 = stringBuffer19.append(text.getText(204)).append(" ");
            str = append3.append(text.getText(200)).append(": +").append(this.enemyMagicDrop).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        } else if (this.enemyMagicDrop < 0) {
            StringBuffer stringBuffer20 = new StringBuffer().append(str);
            StringBuffer append4 = stringBuffer20.append(text.getText(204)).append(" ");
            str = append4.append(text.getText(200)).append(": ").append(this.enemyMagicDrop).append(" (").append(this.effectTurns).append(" ").append(turnsLabel).append(")\n").toString();
        }
        if (this.specialEffect > 0) {
            // Above 10000 only a fixed label is shown, not the drain percentage. 1..10000 prints
            // the raw value under label 182, so exactly 10000 is listed even though apply treats
            // it as a plain attack.
            if (this.specialEffect > 10000) {
                StringBuffer append5 = new StringBuffer().append(str);
                str = append5.append(text.getText(211)).append("\n").toString();
            } else {
                StringBuffer stringBuffer21 = new StringBuffer().append(str);
                str = stringBuffer21.append(text.getText(182)).append(" ").append(this.specialEffect).append("\n").toString();
            }
        }
        // level is the inherited value that canUse() compares with the user's energy.
        if (this.level > 0) {
            StringBuffer stringBuffer22 = new StringBuffer().append(str);
            str = stringBuffer22.append(text.getText(187)).append(" ").append(this.level).append("\n").toString();
        }
        return str;
    }

    /**
     * The hit chance in percent is accuracy * 100 / (evasion * 2 + 100), compared against a 0..99
     * roll. Accuracy 90 against evasion 25 gives 9000 / 150 = 60, so rolls 0..59 hit. Accuracy
     * 1000 always hits while evasion is at most 450.
     */
    private boolean rollAccuracy(Combatant target) {
        if (AppContext.random.nextInt(100)
         < (this.accuracy * 100) / ((target.stats.getEvasion() * 2) + 100)) {
            return true;
        }
        return false;
    }

    /**
     * Damage before variation is (defense * power / 10) / armorMax. Defense 50, power 30 and
     * armorMax 3 give 150 / 3 = 50. An armorMax of 0 throws ArithmeticException.
     */
    private int computeDamage(Combatant attacker, Combatant target) {
        int dmg = ((attacker.getDefense() * this.power) / 10) / target.getArmorMax();
        // The doubling happens before varyDamage, only when the target's animState is 6 and the
        // attacker's current weapon id is 11 or 25. For example, 50 becomes 100 before variation.
        if (target.animState == 6 && (attacker.getCurrentWeapon().id == 11 || attacker.getCurrentWeapon().id == 25)) {
            dmg *= 2;
        }
        // The returned value comes from attacker.varyDamage, so it can differ from dmg.
        return attacker.varyDamage(dmg);
    }

    /**
     * Returns a status code: 9 while blocking, 2 when spirit is below useCost, 6 when hp is
     * below hpCost, otherwise 0, 1, 4 or 7 as set below.
     */
    public final int apply(Combatant attacker, Combatant target, int outcome) {
        int dmg = 0;
        // The order of the checks sets the priority: a blocking attacker gets 9 even without
        // enough spirit. All checks run before anything is paid, so a refused use costs nothing.
        if (attacker.blockAmount > 0) {
            return 9;
        } else if (attacker.getSpirit() < this.useCost) {
            return 2;
        } else if (attacker.getHp() < this.hpCost) {
            return 6;
        } else if (attacker.blockAmount > 0) {
            return 8;
        } else {
            // Both costs are paid before the outcome is looked at, so status 1 and the
            // specialEffect branch still cost spirit and hp.
            attacker.reduceSpirit(this.useCost);
            attacker.reduceHp(this.hpCost);
            // An effect of 1..9999 replaces the attack. It only writes a negative pendingHpLoss on
            // the attacker and leaves the target untouched.
            if (this.specialEffect > 0 && this.specialEffect < 10000) {
                attacker.pendingHpLoss = -this.specialEffect;
                return 0;
            } else if (outcome == 1) {
                return 1;
            } else {
                // Only outcome -1 rolls, and any outcome other than -1 or 1 hits without rolling.
                // A target with focus above 0 is hit even after a failed roll. With outcome -1 the
                // random number is drawn first, even when focus would have forced the hit.
                if ((outcome == -1 && rollAccuracy(target)) || outcome != -1 || target.focus > 0) {
                    dmg = computeDamage(attacker, target);
                    // At most one quarter applies, chosen by the attacker's animState. States
                    // other than 6 and 9 check the target's pendingBurn, while 6 or 9 check
                    // pendingPoison. Integer division makes 50 into 12.
                    if (target.pendingBurn > 0 && attacker.animState != 6 && attacker.animState != 9) {
                        dmg /= 4;
                    }
                    if ((attacker.animState == 6 || attacker.animState == 9) && target.pendingPoison > 0) {
                        dmg /= 4;
                    }
                    // The target's hp is not changed here. The damage is handed over through
                    // pendingHpLoss, overwriting any earlier value.
                    target.pendingHpLoss = dmg;
                    if (this.specialEffect > 10000) {
                        // drain a share of the damage, capped at the target's remaining hp
                        int drain = (dmg * (this.specialEffect - 10000)) / 100;
                        if (drain > target.getHp()) {
                            drain = target.getHp();
                        }
                        attacker.pendingHpLoss = -drain;
                    }
                    // Tested against hp as it was before this hit. 7 means the damage reaches
                    // or exceeds it.
                    if (target.getHp() - dmg <= 0) {
                        return 7;
                    }
                    // Damage of 0 that does not reach the hp gives 0, the same status as the
                    // specialEffect branch.
                    return dmg > 0 ? 4 : 0;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * A negative requiredRelicId means no equipment is needed.
     */
    public final boolean canUse(Combatant user) {
        // A level-0 modifier passes the energy test whenever energy is not negative. The 4 given
        // to hasEquipment is the same 4 the constructor passes to GameItem.
        return this.level <= user.getEnergy() && (this.requiredRelicId < 0 || user.hasEquipment(this.requiredRelicId, 4));
    }

    /**
     * Undoes apply(user, target). It must be called with the same user and target, once for each
     * apply, or the counters drift. freezes and wardsMelee are reset to -1, not 0.
     */
    public final void revert(Combatant user, Combatant target) {
        // Unlike apply, revert calls no queueEffect, so the counters go back without a new queued
        // effect.
        if (this.attackBoost > 0) {
            user.stats.removeAttack(this.attackBoost);
            user.attackChange -= this.attackBoost;
        }
        if (this.magicBoost > 0) {
            user.stats.removeMagic(this.magicBoost);
            user.magicChange -= this.magicBoost;
        }
        if (this.defenseBoost > 0) {
            user.stats.removeDefense(this.defenseBoost);
            user.defenseChange -= this.defenseBoost;
        }
        // Drops are undone by adding the absolute amount back. Subtracting the negative drop
        // raises the counter, so a drop of -4 turns attackChange from -4 back to 0.
        if (this.enemyAttackDrop < 0) {
            target.stats.addAttack(Math.abs(this.enemyAttackDrop));
            target.attackChange -= this.enemyAttackDrop;
        }
        if (this.enemyMagicDrop < 0) {
            target.stats.addMagic(Math.abs(this.enemyMagicDrop));
            target.magicChange -= this.enemyMagicDrop;
        }
        if (this.damagePerRound > 0) {
            user.hpDrainPerRound -= this.damagePerRound;
        }
        if (this.healPerRound > 0) {
            user.hpRegenPerRound -= this.healPerRound;
        }
        if (this.luckPerRound > 0) {
            user.luckRegenPerRound -= this.luckPerRound;
        } else if (this.luckPerRound < 0) {
            // luckPerRound is negative here, so adding it lowers luckDrainPerRound by the amount
            // apply added.
            user.luckDrainPerRound += this.luckPerRound;
        }
        if (this.freezes) {
            target.focus = -1;
        }
        if (this.wardsMelee) {
            user.setPendingAttack(-1);
        }
    }

    /**
     * Each call stacks on top of earlier ones. Buffs go to the user, while negative enemyAttackDrop
     * and enemyMagicDrop go to the target. queueEffect receives the new running total.
     */
    public final void apply(Combatant user, Combatant target) {
        if (this.attackBoost > 0) {
            user.stats.addAttack(this.attackBoost);
            user.attackChange += this.attackBoost;
            // queueEffect receives the running total, so two applies of attackBoost 5 send 5 and
            // then 10.
            user.queueEffect(3, user.attackChange);
        }
        if (this.magicBoost > 0) {
            user.stats.addMagic(this.magicBoost);
            user.magicChange += this.magicBoost;
            user.queueEffect(4, user.magicChange);
        }
        if (this.defenseBoost > 0) {
            user.stats.addDefense(this.defenseBoost);
            user.defenseChange += this.defenseBoost;
            user.queueEffect(5, user.defenseChange);
        }
        // Only negative drops act here. Positive enemyAttackDrop or enemyMagicDrop values change
        // nothing, although describe() prints them.
        if (this.enemyAttackDrop < 0) {
            // Negating the drop makes the removal positive: a drop of -4 removes 4 attack and
            // moves attackChange down by 4.
            target.stats.removeAttack(-this.enemyAttackDrop);
            target.attackChange += this.enemyAttackDrop;
            target.queueEffect(3, target.attackChange);
        }
        if (this.enemyMagicDrop < 0) {
            target.stats.removeMagic(-this.enemyMagicDrop);
            target.magicChange += this.enemyMagicDrop;
            target.queueEffect(4, target.magicChange);
        }
        if (this.damagePerRound > 0) {
            user.hpDrainPerRound += this.damagePerRound;
        }
        if (this.luckPerRound > 0) {
            user.luckRegenPerRound += this.luckPerRound;
        } else if (this.luckPerRound < 0) {
            user.luckDrainPerRound -= this.luckPerRound;
        }
        if (this.healPerRound > 0) {
            user.hpRegenPerRound += this.healPerRound;
        }
        if (this.freezes) {
            // With focus at 1, the three-argument apply skips the accuracy roll against this
            // target.
            target.focus = 1;
        }
        if (this.wardsMelee) {
            user.setPendingAttack(1);
        }
    }

    /**
     * magicBoost, luckPerRound and healPerRound have no constructor parameter, so they are 0 in the
     * copy. learned and cooldown also start fresh.
     */
    public final Modifier copy() {
        return new Modifier(this.id, super.name, super.description,
         super.iconIndex, this.bonusAttack, this.bonusDefense,
         super.level, this.requiredRelicId, this.power, this.accuracy,
         this.useCost, this.hpCost, this.attackBoost, this.defenseBoost,
         this.enemyAttackDrop, this.enemyMagicDrop, this.damagePerRound,
         this.freezes, this.wardsMelee, this.specialEffect, this.effectTurns,
         this.rarity, this.skillLevel, this.previousLevelId, this.nextLevelId);
    }

    public final boolean isReady() {
        if (this.cooldown == 0) {
            return true;
        }
        return false;
    }

    /**
     * Stops at 0, so extra calls never make cooldown negative.
     */
    public final void tickCooldown() {
        if (this.cooldown > 0) {
            this.cooldown--;
        }
    }
}
