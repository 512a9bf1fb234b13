/*
 * Holds one GameItem of kind 2 in one of two forms chosen by its constructor: a permanent form
 * carrying burn, attack and poison turn counts and stat gains, or a consumable form carrying
 * restores, damage, drains and a transform duration. isPermanent records the form, and copy and
 * describe branch on it. apply resolves one use against a user and a target and returns 0, 4 or 7.
 * addBonus and removeBonus set and clear a combatant's pending values from the turn counts.
 * activate, deactivate and consumeStack maintain the active flag, the turn counter and the stack
 * count.
 */
package unnamed;

public final class StatusEffect extends GameItem {

	public boolean active4;
	/**
	 * copy either keeps this count or resets it to 1.
	 */
	public int stacks;
	/**
	 * Counts activate calls since the last deactivate.
	 */
	private int turns;
	public int pendingBurnTurns;
	public int pendingAttackTurns;
	public int pendingPoisonTurns;
	public int manaGain;
	public int hpGain;
	public int spGain;
	public int speedGain;
	public int shield;
	public int hpRestore;
	public int spiritRestore;
	public int luckRestore;
	public int hpDamage;
	public int spiritDamage;
	public int luckDamage;
	/**
	 * Only the permanent constructor assigns this.
	 */
	public int effectTurns;
	public boolean isPermanent;
	public int statusType;
	/**
	 * A positive value makes apply transform the user.
	 */
	private int duration;

	public StatusEffect(int id, String name, String description, int iconIndex, int bonusValue,
						int bonusType, int level, int price, int pendingAttackTurns, int pendingBurnTurns, int manaGain,
						int hpGain, int spGain, int speedGain, int shield, int pendingPoisonTurns) {
		// Permanent-bonus form; copy relies on this parameter-to-field mapping.
		super(id, name, description, 2, level, price, true, 0, iconIndex, bonusValue, bonusType);
		statusType = 0;
		stacks = 1;
		turns = 0;
		this.pendingBurnTurns = pendingBurnTurns;
		this.pendingAttackTurns = pendingAttackTurns;
		this.pendingPoisonTurns = pendingPoisonTurns;
		this.manaGain = manaGain;
		this.hpGain = hpGain;
		this.spGain = spGain;
		this.speedGain = speedGain;
		this.shield = shield;
		hpRestore = 0;
		spiritRestore = 0;
		luckRestore = 0;
		hpDamage = 0;
		spiritDamage = 0;
		luckDamage = 0;
		duration = 0;
		// effectTurns takes the last positive of the burn, attack and poison turns, so the poison
		// turns win; with none positive it stays 0.
		if (pendingBurnTurns > 0) {
			effectTurns = pendingBurnTurns;
		}
		if (pendingAttackTurns > 0) {
			effectTurns = pendingAttackTurns;
		}
		if (pendingPoisonTurns > 0) {
			effectTurns = pendingPoisonTurns;
		}
		isPermanent = true;
	}

	public StatusEffect(int id, String name, String description, int iconIndex, int bonusValue,
						int bonusType, int level, int price, int hpRestore, int spiritRestore,
						int luckRestore, int hpDamage, int spiritDamage, int luckDamage, int statusType,
						int duration, int itemType) {
		// Consumable form; GameItem receives true unless statusType is -1 or 2.
		super(id, name, description, 2, level, price, statusType != -1 &&
																		   statusType != 2, 0, iconIndex, bonusValue, bonusType);
		this.statusType = statusType;
		stacks = 1;
		turns = 0;
		this.hpRestore = hpRestore;
		this.spiritRestore = spiritRestore;
		this.luckRestore = luckRestore;
		this.hpDamage = hpDamage;
		this.spiritDamage = spiritDamage;
		this.luckDamage = luckDamage;
		this.duration = duration;
		pendingBurnTurns = 0;
		pendingAttackTurns = 0;
		pendingPoisonTurns = 0;
		hpGain = 0;
		spGain = 0;
		speedGain = 0;
		shield = 0;
		isPermanent = false;
	}

	/**
	 * Called by apply before any positive gain or shield is applied, clearing the target's block
	 * value and focus.
	 */
	private static void resetStats(Combatant target) {
		target.setBlockValue(0);
		target.focus = 0;
	}

	/**
	 * Returns 7 when the queued HP loss reaches or passes current HP and 4 otherwise, so a
	 * pendingHpLoss of 30 against HP 30 gives 7.
	 */
	private static int resolveOutcome(Combatant target) {
		if (target.pendingHpLoss >= target.getHp()) {
			return 7;
		}
		return 4;
	}

	public final void activate() {
		active4 = true;
		turns++;
	}

	public final void deactivate() {
		active4 = false;
		turns = 0;
	}

	public final void consumeStack() {
		stacks--;
	}

	public final void removeBonus(Combatant combatant) {
		// Each of the three turn counts drives the pending value of its name; -1 clears each one.
		if (pendingBurnTurns > 0) {
			combatant.setPendingBurn(-1);
		}
		if (pendingAttackTurns > 0) {
			combatant.setPendingAttack(-1);
		}
		if (pendingPoisonTurns > 0) {
			combatant.setPendingPoison(-1);
		}
	}

	public final void addBonus(Combatant combatant) {
		if (pendingBurnTurns > 0) {
			combatant.setPendingBurn(pendingBurnTurns);
		}
		if (pendingAttackTurns > 0) {
			combatant.setPendingAttack(pendingAttackTurns);
		}
		if (pendingPoisonTurns > 0) {
			combatant.setPendingPoison(pendingPoisonTurns);
		}
	}

	public final int apply(Combatant user, Combatant target, int roll) {
		// The reset runs first so that a positive shield set just below survives it as the
		// target's focus.
		if (hpGain > 0 || spGain > 0 || manaGain > 0 || speedGain > 0 || shield > 0) {
			resetStats(target);
		}
		// A positive duration transforms the user and restarts its transform turn counter.
		if (duration > 0) {
			user.setTransformed(true);
			user.transformTurns = 0;
		}
		if (shield < 0) {
			user.focus = 0;
		} else if (shield > 0) {
			target.focus = shield;
		}
		// Negative turn counts clear the target's pending value to 0, whereas removeBonus uses -1.
		if (pendingBurnTurns < 0) {
			target.setPendingBurn(0);
		}
		if (pendingAttackTurns < 0) {
			target.setPendingAttack(0);
		}
		if (pendingPoisonTurns < 0) {
			target.setPendingPoison(0);
		}
		// drains move the amount from the target to the user
		if (hpDamage > 0 && hpRestore != 0) {
			// The user's gain is capped at the target's HP while the full hpDamage is still queued
			// on the target, so 40 against HP 25 gives the user 25.
			if (hpDamage < target.getHp()) {
				user.addHpLoss(-hpDamage);
			} else {
				user.addHpLoss(-target.getHp());
			}
			target.addHpLoss(hpDamage);
			return resolveOutcome(target);
		}
		if (spiritDamage > 0 && spiritRestore != 0) {
			// The transfer is capped at the target's spirit: spiritDamage 15 against spirit 10 moves 10.
			if (target.getSpirit() < spiritDamage) {
				user.addSpiritLoss(-target.getSpirit());
			} else {
				user.addSpiritLoss(-spiritDamage);
			}
			target.addSpiritLoss(spiritDamage);
			return resolveOutcome(target);
		}
		// Luck drains follow the same cap as the spirit drain above.
		if (luckDamage > 0 && luckRestore != 0) {
			if (target.getLuck() < luckDamage) {
				user.addLuckLoss(-target.getLuck());
			} else {
				user.addLuckLoss(-luckDamage);
			}
			target.addLuckLoss(luckDamage);
			return resolveOutcome(target);
		}
		// Neither trade branch returns, so the plain damage and restore checks below still run
		// afterwards.
		if (hpRestore < 0 && spiritRestore > 0) {
			// When HP does not exceed the cost, both amounts become HP - 1; with HP 30 and hpRestore
			// -50 that gives 29.
			if (user.getHp() > hpRestore * -1) {
				user.addHpLoss(-hpRestore);
				user.addSpiritLoss(-spiritRestore);
			} else {
				user.addHpLoss(user.getHp() - 1);
				user.addSpiritLoss(-(user.getHp() - 1));
			}
		}
		if (spiritRestore < 0 && hpRestore > 0) {
			// The spirit cost is always charged in full, but the HP gained is capped at current
			// spirit: with spiritRestore -20, hpRestore 50 and spirit 12, HP gains 12 and spirit
			// loses 20.
			if (user.getSpirit() < spiritRestore * -1) {
				user.addHpLoss(-user.getSpirit());
				user.addSpiritLoss(spiritRestore * -1);
			} else {
				user.addHpLoss(-hpRestore);
				user.addSpiritLoss(spiritRestore * -1);
			}
		}
		// Plain damage returns early, so an item with damage never reaches the restores below.
		if (hpDamage > 0) {
			target.addHpLoss(hpDamage);
			return resolveOutcome(target);
		}
		if (spiritDamage > 0) {
			target.addSpiritLoss(spiritDamage);
			return resolveOutcome(target);
		}
		if (luckDamage > 0) {
			target.addLuckLoss(luckDamage);
			return resolveOutcome(target);
		}
		// 1111 restores the full amount
		if (hpRestore > 0) {
			if (hpRestore == 1111) {
				// HP restore assigns pendingHpLoss directly and replaces any queued value, while
				// spirit and luck restores add to theirs.
				user.pendingHpLoss = -user.getMaxHp();
			} else {
				user.pendingHpLoss = -hpRestore;
			}
		}
		if (spiritRestore > 0) {
			if (spiritRestore == 1111) {
				user.addSpiritLoss(-user.getMaxSpirit());
			} else {
				user.addSpiritLoss(-spiritRestore);
			}
		}
		if (luckRestore > 0) {
			if (luckRestore == 1111) {
				user.addLuckLoss(-user.getMaxLuck());
			} else {
				user.addLuckLoss(-luckRestore);
			}
		}
		// Only a use without a target applies the user's pending effects immediately.
		if (target == null) {
			user.applyPendingEffects();
		}
		return 0;
	}

	public final StatusEffect copy(boolean keepState) {
		StatusEffect result = null;
		if (isPermanent) {
			// bonusAttack and bonusDefense fill the bonusValue and bonusType slots and buy fills
			// price; the turn counts are passed in the order the permanent constructor declares
			// them.
			result = new StatusEffect(id, name, description, iconIndex, bonusAttack, bonusDefense, level, buy, pendingAttackTurns, pendingBurnTurns, manaGain, hpGain, spGain,
					speedGain, shield, pendingPoisonTurns);
		} else {
			result = new StatusEffect(id, name, description, iconIndex, bonusAttack, bonusDefense, level, buy, hpRestore, spiritRestore, luckRestore, hpDamage, spiritDamage, luckDamage, statusType, duration, 0);
		}
		// Without keepState the copy starts with a single stack.
		if (keepState) {
			result.stacks = stacks;
		} else {
			result.stacks = 1;
		}
		// Every copy comes back active, with its turn counter at 1.
		result.activate();
		return result;
	}

	public final String describe(DescriptionText descriptionText) {
		String header = "";
		String flavor = null;
		if (isPermanent) {
			// Flavor text comes from entry 129 + id for permanent effects and 73 + id for
			// consumables, so permanent id 3 reads entry 132; flavor of one character or fewer is
			// left out.
			flavor = descriptionText.getText(129 + id);
		} else {
			flavor = descriptionText.getText(73 + id);
		}
		if (flavor.length() > 1) {
			header = header + "\n" + flavor + "\n";
		}

		String result = header + "\n";
		// The burn, attack and poison lines always show a fixed 75%.
		if (pendingBurnTurns > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(167) + " " + 75 + "% " + " (" + pendingBurnTurns + " " + descriptionText
					.getText(170) + ")\n";
		}
		if (pendingAttackTurns > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(168) + " " + 75 + "% " + " (" + pendingAttackTurns + " " + descriptionText.getText
					(170) + ")\n";
		}
		if (pendingPoisonTurns > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(169) + " " + 75 + "% " + " (" + pendingPoisonTurns + " " + descriptionText.getText
					(170) + ")\n";
		}
		// An item with a drain also satisfies the plain-damage checks below, so both lines appear
		// for it.
		if (hpDamage > 0 && hpRestore != 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(172) + " " + hpDamage + "\n";
		}
		if (spiritDamage > 0 && spiritRestore != 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(173) + " " + spiritDamage + "\n";
		}
		if (luckDamage > 0 && luckRestore != 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(174) + " " + luckDamage + "\n";
		}
		// The trade line shows the gain with '+' and the cost with its own minus sign, for example
		// "+50" then "/-20".
		if (hpRestore > 0 && spiritRestore < 0) {
			String prefix = result;
			String withGain = prefix + descriptionText.getText(175) + " " + "+" + hpRestore;
			result = withGain + descriptionText.getText(176) + "/" + spiritRestore;
			result = result + descriptionText.getText(177) + "\n";
		}
		if (spiritRestore > 0 && hpRestore < 0) {
			String prefix = result;
			String withGain = prefix + descriptionText.getText(175) + " " + "+" + spiritRestore;
			result = withGain + descriptionText.getText(177) + "/" + hpRestore;
			result = result + descriptionText.getText(176) + "\n";
		}
		if (hpDamage > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(178) + " " + hpDamage + "\n";
		}
		if (spiritDamage > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(179) + " " + spiritDamage + "\n";
		}
		if (luckDamage > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(180) + " " + luckDamage + "\n";
		}
		if (hpRestore > 0) {
			// The value 1111 prints full-restore text without a number.
			if (hpRestore == 1111) {
				String prefix = result;
				result = prefix + descriptionText.getText(181) + "\n";
			} else {
				String prefix = result;
				result = prefix + descriptionText.getText(182) + " " + hpRestore + "\n";
			}
		}
		if (spiritRestore > 0) {
			if (spiritRestore == 1111) {
				String prefix = result;
				result = prefix + descriptionText.getText(183) + "\n";
			} else {
				String prefix = result;
				result = prefix + descriptionText.getText(184) + " " + spiritRestore + "\n";
			}
		}
		if (luckRestore > 0) {
			if (luckRestore == 1111) {
				String prefix = result;
				result = prefix + descriptionText.getText(185) + "\n";
			} else {
				String prefix = result;
				result = prefix + descriptionText.getText(186) + " " + luckRestore + "\n";
			}
		}
		// The level line appears only above level 1.
		if (level > 1) {
			String prefix = result;
			result = prefix + descriptionText.getText(187) + " " + level + "\n";
		}
		return result;
	}
}
