package unnamed;

/**
 * An armour (type 1). Damage taken from charms is divided by armorMin and from relics by armorMax
 * (10 when no armour is worn); armorClass picks the holder's animation state. One armour is
 * equipped at a time: equipping adds bonusAttack and bonusDefense to the holder's attack and
 * defence once, unequipping takes them back once.
 */
public final class Armor extends GameItem {
    public int armorMin;
    public int armorMax;
    public int armorClass;
    public int stacks;
    public boolean isPermanent;
    public boolean equipped;

    public Armor(int id, String name, int level, int buy, int iconIndex, int bonusAttack, int bonusDefense, int armorMin, int armorMax, int armorClass, boolean isPermanent) {
        super(id, name, "", 1, level, buy, true, 0, iconIndex, bonusAttack, bonusDefense);
        this.armorMin = armorMin;
        this.armorMax = armorMax;
        this.armorClass = armorClass;
        this.isPermanent = isPermanent;
        this.stacks = 1;
    }

    /** An armour is never queued as an action. */
    public final int apply(Combatant user, Combatant target, int amount) {
        return 0;
    }

    public final void equip(Combatant user) {
        if (equipped) {
            return;
        }
        if (user.armors != null) {
            for (int i = 0; i < user.armors.length; i++) {
                if (user.armors[i] != null && user.armors[i] != this) {
                    user.armors[i].unequip(user);
                }
            }
        }
        equipped = true;
        user.stats.addAttack(bonusAttack);
        user.stats.addDefense(bonusDefense);
    }

    public final void unequip(Combatant user) {
        if (!equipped) {
            return;
        }
        equipped = false;
        user.stats.removeAttack(bonusAttack);
        user.stats.removeDefense(bonusDefense);
    }

    /** Without keepState the copy is a single unequipped armour. */
    public final Armor copy(boolean keepState) {
        Armor copy = new Armor(id, name, level, buy, iconIndex, bonusAttack, bonusDefense, armorMin, armorMax, armorClass, isPermanent);
        if (keepState) {
            copy.stacks = stacks;
            copy.equipped = equipped;
        }
        return copy;
    }
}
