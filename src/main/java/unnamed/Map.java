package unnamed;

/**
 * The numbers of one character (Combatant.stats): level and experience, the three resources hp,
 * mp (spirit) and luck, money, steps, skill and attribute points, the six attributes and the
 * bonuses that equipment, idols, charms and relics add and take back. Maximums and derived values
 * are worked out from these each time they are read.
 */
public final class Map {
    public int level;
    public int experience;
    public int hp;
    public int mp;
    public int luck;
    public int gold;
    public int steps;
    public int skillPoints;
    public int attributePoints;
    public int strengthBase;
    public int dexterityBase;
    public int intellectBase;
    public int vitalityBase;
    public int spiritBase;
    public int luckBase;
    public int attackBuff;
    public int magicBuff;
    public int defenseBuff;
    public int speedBonus;
    public int luckBonus;
    public int hitBonus;
    public int shield;
    public int armor;

    /**
     * Every level takes the same 40 experience, so zeroing the level while the inventory is
     * stashed (Combatant.stashInventory) neither raises it nor loses the progress towards the
     * next; each level gained gives one skill point and two attribute points.
     */
    public void addExperience(int amount) {
        experience += amount;
        while (experience >= 40) {
            experience -= 40;
            level++;
            skillPoints++;
            attributePoints += 2;
        }
    }

    public int getMaxHp() {
        return 20 + level * 5 + vitalityBase * 5;
    }

    public int getMaxMp() {
        return 10 + level * 2 + spiritBase * 3;
    }

    public int getMaxLuck() {
        return 10 + level * 2 + luckBase * 3;
    }

    /** The resources stay between 0 and their maximum. */
    public void setHp(int value) {
        hp = Math.max(0, Math.min(value, getMaxHp()));
    }

    public void setMp(int value) {
        mp = Math.max(0, Math.min(value, getMaxMp()));
    }

    public void setLuck(int value) {
        luck = Math.max(0, Math.min(value, getMaxLuck()));
    }

    /** HP regained between rounds, the same for every character. */
    public static int hpRefill() {
        return 1;
    }

    public int mpRefill() {
        return 2 + intellectBase / 2;
    }

    public int luckRefill() {
        return 2 + luckBase / 2;
    }

    public String getStrength() {
        return "" + strengthBase;
    }

    public String getDexterity() {
        return "" + dexterityBase;
    }

    public String getIntellect() {
        return "" + intellectBase;
    }

    public String getVitality() {
        return "" + vitalityBase;
    }

    public String getSpirit() {
        return "" + spiritBase;
    }

    public String getLuck() {
        return "" + luckBase;
    }

    public void upgradeStrength(int amount) {
        strengthBase += amount;
    }

    public void upgradeDexterity(int amount) {
        dexterityBase += amount;
    }

    public void upgradeIntellect(int amount) {
        intellectBase += amount;
    }

    /** Charm damage before the weapon's attackScale. */
    public int attack() {
        return 10 + strengthBase * 10 + attackBuff;
    }

    /** Relic damage before the weapon's defenseScale. */
    public int magic() {
        return 10 + dexterityBase * 10 + magicBuff;
    }

    public int speed() {
        return intellectBase + speedBonus;
    }

    /** Lowers the hit chance of charms used against this character. */
    public int getStatValue() {
        return vitalityBase * 2 + defenseBuff;
    }

    /** Lowers the hit chance of relics used against this character. */
    public int getEvasion() {
        return spiritBase * 2 + defenseBuff + hitBonus;
    }

    /** Percent chance that a hit does double damage. */
    public int critChance() {
        return luckBase + luckBonus;
    }

    public void addAttack(int amount) {
        attackBuff += amount;
    }

    public void removeAttack(int amount) {
        attackBuff -= amount;
    }

    public void addMagic(int amount) {
        magicBuff += amount;
    }

    public void removeMagic(int amount) {
        magicBuff -= amount;
    }

    public void addDefense(int amount) {
        defenseBuff += amount;
    }

    public void removeDefense(int amount) {
        defenseBuff -= amount;
    }

    public void addSpeed(int amount) {
        speedBonus += amount;
    }

    public void removeSpeed(int amount) {
        speedBonus -= amount;
    }

    public void addLuck(int amount) {
        luckBonus += amount;
    }

    public void removeLuck(int amount) {
        luckBonus -= amount;
    }

    public void addHit(int amount) {
        hitBonus += amount;
    }

    public void removeHit(int amount) {
        hitBonus -= amount;
    }
}
