/*
 * An equipment item that carries six stat bonuses. It adds them to or takes them from a
 * Combatant's stats, and lists them in a text description. applyBonuses and removeBonuses test the
 * same fields with the same positive check, so a negative bonus is shown by describe but never
 * applied. All texts come from a DescriptionText by fixed index.
 */
package unnamed;

public final class EquipmentItem extends GameItem 
{
    private int attackBonus;
    private int defenseBonus;
    private int magicBonus;
    private int speedBonus;
    private int luckBonus;
    private int hitBonus;
    
    public EquipmentItem(int id, String name, String desc, int price, int iconId, int rarity, int attack, int defense, int magic, int speed, int luck, int hit, int reservedValue, int reservedCount, boolean reservedFlag)
    {
        super(id, name, desc, 6, iconId, rarity, true, 0, price, -1, -1);
        attackBonus = attack;
        defenseBonus = defense;
        magicBonus = magic;
        speedBonus = speed;
        luckBonus = luck;
        hitBonus = hit;
    }
    
    /**
     * Using equipment has no effect; the method always returns 0.
     */
    public final int apply(Combatant user, Combatant target, int amount) {
        return 0;
    }
    
    /**
     * Only positive bonuses are added.
     */
    public final void applyBonuses(Combatant cmb) 
    {
        if (attackBonus > 0) {
            cmb.stats.addAttack(attackBonus);
        }
        if (defenseBonus > 0) {
            cmb.stats.addDefense(defenseBonus);
        }
        if (magicBonus > 0) {
            cmb.stats.addMagic(magicBonus);
        }
        if (speedBonus > 0) {
            cmb.stats.addSpeed(speedBonus);
        }
        if (luckBonus > 0) {
            cmb.stats.addLuck(luckBonus);
        }
        if (hitBonus > 0) {
            cmb.stats.addHit(hitBonus);
        }
    }
    
    /**
     * Matches applyBonuses check for check, so calling it after applyBonuses takes off the same
     * stats.
     */
    public final void removeBonuses(Combatant cmb) 
    {
        if (attackBonus > 0) {
            cmb.stats.removeAttack(attackBonus);
        }
        if (defenseBonus > 0) {
            cmb.stats.removeDefense(defenseBonus);
        }
        if (magicBonus > 0) {
            cmb.stats.removeMagic(magicBonus);
        }
        if (speedBonus > 0) {
            cmb.stats.removeSpeed(speedBonus);
        }
        if (luckBonus > 0) {
            cmb.stats.removeLuck(luckBonus);
        }
        if (hitBonus > 0) {
            cmb.stats.removeHit(hitBonus);
        }
    }
    
    /**
     * Builds, in order: the item's own text at index 54 + id if it is longer than one character, a
     * heading from index 209, one line per non-zero bonus, and a level line when level exceeds 1.
     */
    public final String describe(DescriptionText lang){
        String desc = "";
        // Item texts start at entry 54, so with 212 entries id must stay below 158.
        String txt = lang.getText(54 + id);
        if (txt.length() > 1) {
            desc = desc + "\n" + txt + "\n";
        }
        desc = desc + "\n";
        desc = desc + lang.getText(209) + "\n\n";
        if (attackBonus > 0) {
            // A bonus of 5 gives "<label>: +5"; a negative bonus prints its own minus sign, so -3
            // gives "<label>: -3".
            desc = desc + lang.getText(199) + ": +" + attackBonus + "\n";
        }
        else if (attackBonus < 0) {
            desc = desc + lang.getText(199) + ": " + attackBonus + "\n";
        }
        if (defenseBonus > 0) {
            desc = desc + lang.getText(198) + ": +" + defenseBonus + "\n";
        }
        else if (defenseBonus < 0) {
            desc = desc + lang.getText(198) + ": " + defenseBonus + "\n";
        }
        if (magicBonus > 0) {
            desc = desc + lang.getText(200) + ": +" + magicBonus + "\n";
        }
        else if (magicBonus < 0) {
            desc = desc + lang.getText(200) + ": " + magicBonus + "\n";
        }
        if (speedBonus > 0) {
            desc = desc + lang.getText(201) + ": +" + speedBonus + "\n";
        }
        else if (speedBonus < 0) {
            desc = desc + lang.getText(201) + ": " + speedBonus + "\n";
        }
        if (luckBonus > 0) {
            desc = desc + lang.getText(202) + ": +" + luckBonus + "\n";
        }
        else if (luckBonus < 0) {
            desc = desc + lang.getText(202) + ": " + luckBonus + "\n";
        }
        if (hitBonus > 0) {
            desc = desc + lang.getText(203) + ": +" + hitBonus + "\n";
        }
        else if (hitBonus < 0) {
            desc = desc + lang.getText(203) + ": " + hitBonus + "\n";
        }
        if(level > 1)
        {
            desc = desc + lang.getText(187) + " " + level + "\n";
        }
        return desc;
    }
}
