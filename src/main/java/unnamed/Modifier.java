package unnamed;

/**
 * Item whose effects are split in two: the combat apply(attacker, target, turnPhase) pays costs
 * and computes damage, while apply(user, target) adds stat changes that revert(user, target) takes
 * back.
 */
public final class Modifier extends GameItem {
    public int bonusMana;
    public int bonusEnergy;
    public int bonusSpeed;
    private byte cooldown;
    private byte rarity;
    public boolean active2;
    public int minRank;
    private int accuracy;
    private int requiredFlag;
    public int cost;
    public int healAmount;
    public int bonusDefense2;
    private int bonusAttack2;
    private int bonusMagic;
    private int bonusDamage;
    private int bonusAgility;
    private int bonusPower;
    private boolean stuns;
    private boolean dispels;
    private int specialEffect;
    public int slot;
    public int level2;

    public Modifier(int id, String name, String description, int iconIndex,
     int bonusAttack, int bonusDefense, int tileSize,
     int requiredFlag, int minRank, int accuracy, int useCost, int cost,
     int healAmount, int speedBonus, int defenseBonus, int magicBonus,
     int attackBonus, boolean stuns, boolean dispels, int specialEffect,
     int slot, int rarity, int requireLevel, int bonusMana2, int bonusEnergy2) {
        // The fixed kind 4 passed here is the same value canUse() passes to hasEquipment().
        super(id, name, description, 4, tileSize, 0, true, useCost,
         iconIndex, bonusAttack, bonusDefense);
        this.accuracy = accuracy;
        this.minRank = minRank;
        this.requiredFlag = requiredFlag;
        this.cost = cost;
        this.healAmount = healAmount;
        // bonusSpeed, bonusAgility and bonusPower are not taken from the arguments
        this.bonusSpeed = this.bonusSpeed;
        this.bonusSpeed = this.bonusSpeed;
        // Arguments land in fields by position, not by name: speedBonus goes to bonusDefense2,
        // defenseBonus to bonusAttack2 and attackBonus to bonusDamage. copy() passes the fields
        // back in this same order.
        this.bonusDefense2 = speedBonus;
        this.bonusAttack2 = defenseBonus;
        this.bonusMagic = magicBonus;
        this.bonusDamage = attackBonus;
        this.bonusAgility = this.bonusAgility;
        this.bonusPower = this.bonusPower;
        this.stuns = stuns;
        this.slot = slot;
        this.bonusMana = bonusMana2;
        this.bonusEnergy = bonusEnergy2;
        this.dispels = dispels;
        this.specialEffect = specialEffect;
        this.level2 = requireLevel;
        // Narrowed to a byte, so values outside -128..127 wrap.
        this.rarity = (byte) rarity;
        // Every new instance, including one made by copy(), starts ready for isReady().
        this.cooldown = (byte) 0;
    }

    public final void activate() {
        this.active2 = true;
    }

    public final void deactivate() {
        this.active2 = false;
    }

    /**
     * Builds a multi-line text with a header, then one line per nonzero stat in a fixed order.
     * Zero values and false flags add nothing. Per-stat lines end with the slot number and the
     * element label chosen below.
     */
    public final String describe(String prefix, DescriptionText text) {
        String str = "";
        // getClass() has no effect beyond throwing NullPointerException when text is null, so text
        // must be non-null.
        text.getClass();
        String elementName = text.getText(170);
        if (this.slot == 1) {
            text.getClass();
            elementName = text.getText(171);
        }
        // A prefix of zero or one character is left out, and a null prefix throws.
        if (prefix.length() > 1) {
            str = new StringBuffer().append(str).append("\n").append(prefix).append("\n\n").toString();
        }
        str = new StringBuffer().append(str).append(super.name).append(" Lvl ").append(this.level2).append("\n--------------\n").toString();
        if (this.minRank > 0) {
            StringBuffer stringBuffer = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer.append(text.getText(207)).append(" ").append(this.minRank).append("\n").toString();
        }
        StringBuffer stringBuffer2 = new StringBuffer().append(str);
        text.getClass();
        str = stringBuffer2.append(text.getText(192)).append(" ").toString();
        // An accuracy of exactly 1000 is shown by label 193 instead of its number.
        if (this.accuracy != 1000) {
            str = new StringBuffer().append(str).append(this.accuracy).append("\n").toString();
        } else {
            StringBuffer stringBuffer3 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer3.append(text.getText(193)).append("\n").toString();
        }
        StringBuffer stringBuffer4 = new StringBuffer().append(str);
        text.getClass();
        str = stringBuffer4.append(text.getText(205)).append(" ").append(this.useCost).append("\n").toString();
        if (this.bonusPower > 0) {
            StringBuffer stringBuffer5 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer5.append(text.getText(182)).append(" ").append(this.bonusPower).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        if (this.bonusDamage > 0) {
            StringBuffer stringBuffer6 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer6.append(text.getText(207)).append(" ").append(this.bonusDamage).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        if (this.bonusAgility > 0) {
            StringBuffer stringBuffer7 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer7.append(text.getText(186)).append(" ").append(this.bonusAgility).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        // A negative agility is shown as its magnitude under a separate label, not with a minus
        // sign.
        if (this.bonusAgility < 0) {
            StringBuffer stringBuffer8 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer8.append(text.getText(180)).append(" ").append(Math.abs(this.bonusAgility)).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        if (this.stuns) {
            StringBuffer stringBuffer9 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer9.append(text.getText(195)).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        if (this.dispels) {
            StringBuffer stringBuffer10 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer10.append(text.getText(196)).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        // Positive values get an explicit "+", negative values carry their own minus sign, and
        // zero is skipped.
        if (this.bonusDefense2 > 0) {
            StringBuffer stringBuffer11 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer11.append(text.getText(198)).append(": +").append(this.bonusDefense2).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        } else if (this.bonusDefense2 < 0) {
            StringBuffer stringBuffer12 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer12.append(text.getText(198)).append(": ").append(this.bonusDefense2).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        if (this.healAmount > 0) {
            StringBuffer stringBuffer13 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer13.append(text.getText(199)).append(": +").append(this.healAmount).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        } else if (this.healAmount < 0) {
            StringBuffer stringBuffer14 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer14.append(text.getText(199)).append(": ").append(this.healAmount).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        if (this.bonusSpeed > 0) {
            StringBuffer stringBuffer15 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer15.append(text.getText(200)).append(": +").append(this.bonusSpeed).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        } else if (this.bonusSpeed < 0) {
            StringBuffer stringBuffer16 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer16.append(text.getText(200)).append(": ").append(this.bonusSpeed).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        // These two stats reuse labels 199 and 200, prefixed with label 204.
        if (this.bonusAttack2 > 0) {
            StringBuffer stringBuffer17 = new StringBuffer().append(str);
            text.getClass();
            StringBuffer append = stringBuffer17.append(text.getText(204)).append(" ");
            text.getClass();
            str = append.append(text.getText(199)).append(": +").append(this.bonusAttack2).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        } else if (this.bonusAttack2 < 0) {
            StringBuffer stringBuffer18 = new StringBuffer().append(str);
            text.getClass();
            StringBuffer append2 = stringBuffer18.append(text.getText(204)).append(" ");
            text.getClass();
            str = append2.append(text.getText(199)).append(": ").append(this.bonusAttack2).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        if (this.bonusMagic > 0) {
            StringBuffer stringBuffer19 = new StringBuffer().append(str);
            text.getClass();
            StringBuffer append3 = stringBuffer19.append(text.getText(204)).append(" ");
            text.getClass();
            str = append3.append(text.getText(200)).append(": +").append(this.bonusMagic).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        } else if (this.bonusMagic < 0) {
            StringBuffer stringBuffer20 = new StringBuffer().append(str);
            text.getClass();
            StringBuffer append4 = stringBuffer20.append(text.getText(204)).append(" ");
            text.getClass();
            str = append4.append(text.getText(200)).append(": ").append(this.bonusMagic).append(" (").append(this.slot).append(" ").append(elementName).append(")\n").toString();
        }
        if (this.specialEffect > 0) {
            // Values above 10000 are the drain form used by apply(). They show a fixed label
            // without the number.
            if (this.specialEffect > 10000) {
                StringBuffer append5 = new StringBuffer().append(str);
                text.getClass();
                str = append5.append(text.getText(211)).append("\n").toString();
            } else {
                StringBuffer stringBuffer21 = new StringBuffer().append(str);
                text.getClass();
                str = stringBuffer21.append(text.getText(182)).append(" ").append(this.specialEffect).append("\n").toString();
            }
        }
        // level is the value canUse() compares against the user's level.
        if (this.level > 0) {
            StringBuffer stringBuffer22 = new StringBuffer().append(str);
            text.getClass();
            str = stringBuffer22.append(text.getText(187)).append(" ").append(this.level).append("\n").toString();
        }
        return str;
    }

    /**
     * Hit chance in percent is accuracy * 100 / (evasion * 2 + 100), truncated. Accuracy 80
     * against evasion 25 gives 8000 / 150 = 53%. Any result of 100 or more always hits.
     */
    private boolean rollAccuracy(Combatant target) {
        if (AppContext.random.nextInt(100)
         < (this.accuracy * 100) / ((target.stats.getEvasion() * 2) + 100)) {
            return true;
        }
        return false;
    }

    /**
     * Damage before variation is (defense * minRank / 10) / armorMax. Defense 50, minRank 30 and
     * armorMax 3 give 150 / 3 = 50. An armorMax of 0 throws ArithmeticException.
     */
    private int computeDamage(Combatant attacker, Combatant target) {
        int dmg = ((attacker.getDefense() * this.minRank) / 10) / target.getArmorMax();
        // Doubles only when both the target state and the attacker's weapon id match.
        // getCurrentWeapon() is only read when the target is in state 6.
        if (target.animState == 6 && (attacker.getCurrentWeapon().id == 11 || attacker.getCurrentWeapon().id == 25)) {
            dmg *= 2;
        }
        return attacker.varyDamage(dmg);
    }

    /**
     * Returns a status code: 9 while blocking, 2 when spirit is below useCost, 6 when max hp is
     * below cost, otherwise 0, 1, 4 or 7 as set below.
     */
    public final int apply(Combatant attacker, Combatant target, int turnPhase) {
        int dmg = 0;
        if (attacker.blockAmount > 0) {
            return 9;
        } else if (attacker.getSpirit() < this.useCost) {
            return 2;
        } else if (attacker.getHp() < this.cost) {
            return 6;
        } else if (attacker.blockAmount > 0) {
            return 8;
        } else {
            // Costs are paid before the outcome is known, so a miss or an early return of 1 still
            // consumes them.
            attacker.reduceSpirit(this.useCost);
            attacker.reduceHp(this.cost);
            // An effect of 1..9999 replaces the attack. It only writes a negative pendingHpLoss on
            // the attacker and leaves the target untouched.
            if (this.specialEffect > 0 && this.specialEffect < 10000) {
                attacker.pendingHpLoss = -this.specialEffect;
                return 0;
            } else if (turnPhase == 1) {
                return 1;
            } else {
                // The accuracy roll only happens in phase -1 when the target has no focus. Any
                // other phase, or a target with focus above 0, always hits.
                if ((turnPhase == -1 && rollAccuracy(target)) || turnPhase != -1 || target.focus > 0) {
                    dmg = computeDamage(attacker, target);
                    // The two quartering cases exclude each other by the attacker's state, so
                    // damage is divided by 4 at most once: 50 becomes 12.
                    if (target.pendingBurn > 0 && attacker.animState != 6 && attacker.animState != 9) {
                        dmg /= 4;
                    }
                    if ((attacker.animState == 6 || attacker.animState == 9) && target.pendingPoison > 0) {
                        dmg /= 4;
                    }
                    // The target's hp is not changed here. The damage is handed over through
                    // pendingHpLoss, overwriting any earlier value.
                    target.pendingHpLoss = dmg;
                    // specialEffect 10025 drains 25% of the damage, so 40 damage gives 40 * 25 /
                    // 100 = 10.
                    if (this.specialEffect > 10000) {
                        // drain a share of the damage, capped at the target's remaining hp
                        int drain = (dmg * (this.specialEffect - 10000)) / 100;
                        if (drain > target.getHp()) {
                            drain = target.getHp();
                        }
                        attacker.pendingHpLoss = -drain;
                    }
                    // Tested against max hp as it was before this hit. 7 means the damage reaches
                    // or exceeds it.
                    if (target.getHp() - dmg <= 0) {
                        return 7;
                    }
                    return dmg > 0 ? 4 : 0;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * A negative requiredFlag means no equipment is needed.
     */
    public final boolean canUse(Combatant user) {
        return this.level <= user.getEnergy() && (this.requiredFlag < 0 || user.hasEquipment(this.requiredFlag, 4));
    }

    /**
     * Undoes apply(user, target). It must be called with the same user and target, once for each
     * apply, or the counters drift. stuns and dispels are reset to -1, not 0.
     */
    public final void revert(Combatant user, Combatant target) {
        if (this.healAmount > 0) {
            user.stats.removeAttack(this.healAmount);
            user.attackChange -= this.healAmount;
        }
        if (this.bonusSpeed > 0) {
            user.stats.removeMagic(this.bonusSpeed);
            user.magicChange -= this.bonusSpeed;
        }
        if (this.bonusDefense2 > 0) {
            user.stats.removeDefense(this.bonusDefense2);
            user.defenseChange -= this.bonusDefense2;
        }
        if (this.bonusAttack2 < 0) {
            target.stats.addAttack(Math.abs(this.bonusAttack2));
            target.attackChange -= this.bonusAttack2;
        }
        if (this.bonusMagic < 0) {
            target.stats.addMagic(Math.abs(this.bonusMagic));
            target.magicChange -= this.bonusMagic;
        }
        if (this.bonusDamage > 0) {
            user.hpDrainPerRound -= this.bonusDamage;
        }
        if (this.bonusPower > 0) {
            user.hpRegenPerRound -= this.bonusPower;
        }
        if (this.bonusAgility > 0) {
            user.luckRegenPerRound -= this.bonusAgility;
        } else if (this.bonusAgility < 0) {
            user.luckDrainPerRound += this.bonusAgility;
        }
        if (this.stuns) {
            target.focus = -1;
        }
        if (this.dispels) {
            user.setPendingAttack(-1);
        }
    }

    /**
     * Each call stacks on top of earlier ones. Buffs go to the user, while negative bonusAttack2
     * and bonusMagic go to the target. queueEffect receives the new running total.
     */
    public final void apply(Combatant user, Combatant target) {
        if (this.healAmount > 0) {
            user.stats.addAttack(this.healAmount);
            user.attackChange += this.healAmount;
            user.queueEffect(3, user.attackChange);
        }
        if (this.bonusSpeed > 0) {
            user.stats.addMagic(this.bonusSpeed);
            user.magicChange += this.bonusSpeed;
            user.queueEffect(4, user.magicChange);
        }
        if (this.bonusDefense2 > 0) {
            user.stats.addDefense(this.bonusDefense2);
            user.defenseChange += this.bonusDefense2;
            user.queueEffect(5, user.defenseChange);
        }
        if (this.bonusAttack2 < 0) {
            target.stats.removeAttack(-this.bonusAttack2);
            target.attackChange += this.bonusAttack2;
            target.queueEffect(3, target.attackChange);
        }
        if (this.bonusMagic < 0) {
            target.stats.removeMagic(-this.bonusMagic);
            target.magicChange += this.bonusMagic;
            target.queueEffect(4, target.magicChange);
        }
        if (this.bonusDamage > 0) {
            user.hpDrainPerRound += this.bonusDamage;
        }
        if (this.bonusAgility > 0) {
            user.luckRegenPerRound += this.bonusAgility;
        } else if (this.bonusAgility < 0) {
            user.luckDrainPerRound -= this.bonusAgility;
        }
        if (this.bonusPower > 0) {
            user.hpRegenPerRound += this.bonusPower;
        }
        if (this.stuns) {
            target.focus = 1;
        }
        if (this.dispels) {
            user.setPendingAttack(1);
        }
    }

    /**
     * bonusSpeed, bonusAgility and bonusPower have no constructor parameter, so they are 0 in the
     * copy. active2 and cooldown also start fresh.
     */
    public final Modifier copy() {
        return new Modifier(this.id, super.name, super.description,
         super.iconIndex, this.bonusAttack, this.bonusDefense,
         super.level, this.requiredFlag, this.minRank, this.accuracy,
         this.useCost, this.cost, this.healAmount, this.bonusDefense2,
         this.bonusAttack2, this.bonusMagic, this.bonusDamage,
         this.stuns, this.dispels, this.specialEffect, this.slot,
         this.rarity, this.level2, this.bonusMana, this.bonusEnergy);
    }

    public final boolean isReady() {
        if (this.cooldown == 0) {
            return true;
        }
        return false;
    }

    /**
     * Stops at 0, so extra ticks are harmless.
     */
    public final void tickCooldown() {
        if (this.cooldown > 0) {
            this.cooldown--;
        }
    }
}
