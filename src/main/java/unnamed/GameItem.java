/*
 * Holds the shared data of an item (identity, text, type code, level, price, use cost, icon and
 * attack and defense bonuses) in public fields that the constructor sets in one call; subclasses
 * supply apply, which takes a user, a target and an amount and returns an int, and may override
 * describe, which here yields an empty string.
 */
package unnamed;

public abstract class GameItem {
	public int id;
	public String name;
	public String description;
	public int type;
	public int level;
	public int buy;
	public boolean active;
	public int useCost;
	public int iconIndex;
	public int bonusAttack;
	public int bonusDefense;

	public GameItem(int id, String name, String description, int type, int level, int buy, boolean active, int useCost, int iconIndex, int bonusAttack, int bonusDefense) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.level = level;
		this.buy = buy;
		this.active = active;
		this.iconIndex = iconIndex;
		this.useCost = useCost;
		this.bonusAttack = bonusAttack;
		this.bonusDefense = bonusDefense;
	}

	public abstract int apply(Combatant user, Combatant target, int amount);

	public String describe(DescriptionText text) {
		return "";
	}

	public String toString() {
		String typeName = "";
		// Type codes 0 to 4 and 6 get a name; any other code, 5 included, leaves typeName empty in
		// the dump.
		switch (type) {
		case 0:
			typeName = "Weapon";
			break;

		case 1:
			typeName = "Armor";
			break;

		case 2:
			typeName = "Item";
			break;

		case 3:
			typeName = "Attack-Skill";
			break;

		case 4:
			typeName = "Magic";
			break;

		case 6:
			typeName = "Idol";
			break;
		}
		// Each field goes on its own line after a dashed separator, with labels padded so the
		// values line up.
		return (new StringBuffer()).append("-------------------------------------------\n").append("id:            ").append(id).append("\n").append("name:          ").append(name).append("\n").append("descr:         ").append(description).append("\n").append("type:          ").append(typeName).append("\n").append("level:         ").append(level).append("\n").append("buy:           ").append(buy).append("\n").append("active:        ").append(active).append("\n").append("cost (use):    ").append(useCost).append("\n").append("icon index:    ").append(iconIndex).append("\n").toString();
	}
}
