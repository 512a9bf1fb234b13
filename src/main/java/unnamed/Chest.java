package unnamed;

/**
 * A weapon (type 0). attackScale and defenseScale are tenths applied to the holder's attack and
 * magic, 10 being neutral; pose is the direction the holder's animation takes. One weapon is
 * equipped at a time: equipping adds bonusAttack and bonusDefense to the holder's attack and
 * defence once, unequipping takes them back once.
 */
public final class Chest extends GameItem {
    public int attackScale;
    public int defenseScale;
    public int pose;
    public int stacks;
    public boolean isPermanent;
    public boolean equipped;

    public Chest(int id, String name, int level, int buy, int iconIndex, int bonusAttack, int bonusDefense, int attackScale, int defenseScale, int pose, boolean isPermanent) {
        super(id, name, "", 0, level, buy, true, 0, iconIndex, bonusAttack, bonusDefense);
        this.attackScale = attackScale;
        this.defenseScale = defenseScale;
        this.pose = pose;
        this.isPermanent = isPermanent;
        this.stacks = 1;
    }

    /** A weapon is never queued as an action. */
    public final int apply(Combatant user, Combatant target, int amount) {
        return 0;
    }

    public final void equip(Combatant user) {
        if (equipped) {
            return;
        }
        if (user.weapons != null) {
            for (int i = 0; i < user.weapons.length; i++) {
                if (user.weapons[i] != null && user.weapons[i] != this) {
                    user.weapons[i].unequip(user);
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

    /** Without keepState the copy is a single unequipped weapon. */
    public final Chest copy(boolean keepState) {
        Chest copy = new Chest(id, name, level, buy, iconIndex, bonusAttack, bonusDefense, attackScale, defenseScale, pose, isPermanent);
        if (keepState) {
            copy.stacks = stacks;
            copy.equipped = equipped;
        }
        return copy;
    }
}
