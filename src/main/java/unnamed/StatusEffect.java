package unnamed;

public final class StatusEffect extends GameItem {

	public boolean active4;
	public int stacks;
	private int turns;
	public int firstBonus;
	public int secondBonus;
	public int thirdBonus;
	public int manaGain;
	public int hpGain;
	public int spGain;
	public int speedGain;
	public int shield;
	public int hpValue;
	public int mpValue;
	public int spValue;
	public int hpCost;
	public int mpCost;
	public int spCost;
	public int basePower;
	public boolean isPermanent;
	public int statusType;
	private int duration;

	public StatusEffect(int id, String name, String description, int iconIndex, int bonusValue,
						int bonusType, int level, int price, int burnDamage, int poisonDamage, int shield,
						int hpBoost, int mpBoost, int spBoost, int hpRestore, int mpRestore) {
		// Permanent-bonus form; copy relies on this parameter-to-field mapping, where burnDamage
		// feeds secondBonus and hpRestore feeds shield.
		super(id, name, description, 2, level, price, true, 0, iconIndex, bonusValue, bonusType);
		statusType = 0;
		stacks = 1;
		turns = 0;
		firstBonus = poisonDamage;
		secondBonus = burnDamage;
		thirdBonus = mpRestore;
		manaGain = shield;
		hpGain = hpBoost;
		spGain = mpBoost;
		speedGain = spBoost;
		this.shield = hpRestore;
		hpValue = 0;
		mpValue = 0;
		spValue = 0;
		hpCost = 0;
		mpCost = 0;
		spCost = 0;
		duration = 0;
		// basePower takes the last positive of poison, burn and mpRestore, so mpRestore wins; with
		// none positive it stays 0.
		if (poisonDamage > 0) {
			basePower = poisonDamage;
		}
		if (burnDamage > 0) {
			basePower = burnDamage;
		}
		if (mpRestore > 0) {
			basePower = mpRestore;
		}
		isPermanent = true;
	}

	public StatusEffect(int id, String name, String description, int iconIndex, int bonusValue,
						int bonusType, int level, int price, int instantEffectType, int hpChange,
						int mpChange, int hpDrain, int mpDrain, int spDrain, int specialEffect,
						int duration, int itemType) {
		// Consumable form; GameItem receives true unless specialEffect is -1 or 2.
		super(id, name, description, 2, level, price, specialEffect != -1 &&
																		   specialEffect != 2, 0, iconIndex, bonusValue, bonusType);
		statusType = specialEffect;
		stacks = 1;
		turns = 0;
		hpValue = instantEffectType;
		mpValue = hpChange;
		spValue = mpChange;
		this.hpCost = hpDrain;
		mpCost = mpDrain;
		spCost = spDrain;
		this.duration = duration;
		firstBonus = 0;
		secondBonus = 0;
		thirdBonus = 0;
		hpGain = 0;
		spGain = 0;
		speedGain = 0;
		shield = 0;
		isPermanent = false;
	}

	private static void resetStats(Combatant target) {
		target.setBlockValue(0);
		target.focus = 0;
	}

	private static int resolveOutcome(Combatant target) {
		if (target.pendingHpLoss >= target.getHp()) {
			return 7;
		}
		return 4;
	}

	public final void activate() {
		active4 = true;
		// turns counts activations; copy activates its result, so a fresh copy is active with
		// turns 1.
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
		// firstBonus drives pending burn, secondBonus pending attack and thirdBonus pending
		// poison; -1 clears each one.
		if (firstBonus > 0) {
			combatant.setPendingBurn(-1);
		}
		if (secondBonus > 0) {
			combatant.setPendingAttack(-1);
		}
		if (thirdBonus > 0) {
			combatant.setPendingPoison(-1);
		}
	}

	public final void addBonus(Combatant combatant) {
		if (firstBonus > 0) {
			combatant.setPendingBurn(firstBonus);
		}
		if (secondBonus > 0) {
			combatant.setPendingAttack(secondBonus);
		}
		if (thirdBonus > 0) {
			combatant.setPendingPoison(thirdBonus);
		}
	}

	public final int apply(Combatant user, Combatant target, int roll) {
		// Every step before the null check dereferences target, so null is only valid when none of
		// these branches fire.
		if (hpGain > 0 || spGain > 0 || manaGain > 0 || speedGain > 0 || shield > 0) {
			resetStats(target);
		}
		if (duration > 0) {
			user.setTransformed(true);
			user.transformTurns = 0;
		}
		if (shield < 0) {
			user.focus = 0;
		} else if (shield > 0) {
			target.focus = shield;
		}
		if (firstBonus < 0) {
			target.setPendingBurn(0);
		}
		if (secondBonus < 0) {
			target.setPendingAttack(0);
		}
		if (thirdBonus < 0) {
			target.setPendingPoison(0);
		}
		// drains move the amount from the target to the user
		if (hpCost > 0 && hpValue != 0) {
			// Only the first matching drain applies, because each one returns early and skips all
			// restores below.
			if (hpCost < target.getHp()) {
				user.addHpLoss(-hpCost);
			} else {
				user.addHpLoss(-target.getHp());
			}
			target.addHpLoss(hpCost);
			return resolveOutcome(target);
		}
		if (mpCost > 0 && mpValue != 0) {
			// The transfer is capped at the target's spirit: mpCost 15 against spirit 10 moves 10.
			if (target.getSpirit() < mpCost) {
				user.addSpiritLoss(-target.getSpirit());
			} else {
				user.addSpiritLoss(-mpCost);
			}
			target.addSpiritLoss(mpCost);
			return resolveOutcome(target);
		}
		if (spCost > 0 && spValue != 0) {
			if (target.getLuck() < spCost) {
				user.addLuckLoss(-target.getLuck());
			} else {
				user.addLuckLoss(-spCost);
			}
			target.addLuckLoss(spCost);
			return resolveOutcome(target);
		}
		if (hpValue < 0 && mpValue > 0) {
			// When HP does not exceed the cost, both amounts become HP - 1; with HP 30 and hpValue
			// -50 that gives 29.
			if (user.getHp() > hpValue * -1) {
				user.addHpLoss(-hpValue);
				user.addSpiritLoss(-mpValue);
			} else {
				user.addHpLoss(user.getHp() - 1);
				user.addSpiritLoss(-(user.getHp() - 1));
			}
		}
		if (mpValue < 0 && hpValue > 0) {
			if (user.getSpirit() < mpValue * -1) {
				user.addHpLoss(-user.getSpirit());
				user.addSpiritLoss(mpValue * -1);
			} else {
				user.addHpLoss(-hpValue);
				user.addSpiritLoss(mpValue * -1);
			}
		}
		// Costs without a matching value land here and skip the restores.
		if (hpCost > 0) {
			target.addHpLoss(hpCost);
			return resolveOutcome(target);
		}
		if (mpCost > 0) {
			target.addSpiritLoss(mpCost);
			return resolveOutcome(target);
		}
		if (spCost > 0) {
			target.addLuckLoss(spCost);
			return resolveOutcome(target);
		}
		// 1111 restores the full amount
		if (hpValue > 0) {
			if (hpValue == 1111) {
				user.pendingHpLoss = -user.getMaxHp();
			} else {
				user.pendingHpLoss = -hpValue;
			}
		}
		if (mpValue > 0) {
			if (mpValue == 1111) {
				user.addSpiritLoss(-user.getMaxSpirit());
			} else {
				user.addSpiritLoss(-mpValue);
			}
		}
		if (spValue > 0) {
			if (spValue == 1111) {
				user.addLuckLoss(-user.getMaxLuck());
			} else {
				user.addLuckLoss(-spValue);
			}
		}
		// A null target applies the user's pending effects instead.
		if (target == null) {
			user.applyPendingEffects();
		}
		return 0;
	}

	public final StatusEffect copy(boolean keepState) {
		StatusEffect result = null;
		if (isPermanent) {
			result = new StatusEffect(id, name, description, iconIndex, bonusAttack, bonusDefense, level, buy, secondBonus, firstBonus, manaGain, hpGain, spGain,
					speedGain, shield, thirdBonus);
		} else {
			result = new StatusEffect(id, name, description, iconIndex, bonusAttack, bonusDefense, level, buy, hpValue, mpValue, spValue, hpCost, mpCost, spCost, statusType, duration, 0);
		}
		// Without keepState a copy starts with a single stack; itemType is always passed as 0.
		if (keepState) {
			result.stacks = stacks;
		} else {
			result.stacks = 1;
		}
		result.activate();
		return result;
	}

	public final String describe(DescriptionText descriptionText) {
		String header = "";
		String flavor = null;
		if (isPermanent) {
			descriptionText.getClass();
			// The text index is offset by id: id 5 gives 134 for permanent effects and 78
			// otherwise.
			flavor = descriptionText.getText(129 + id);
		} else {
			descriptionText.getClass();
			flavor = descriptionText.getText(73 + id);
		}
		if (flavor.length() > 1) {
			header = header + "\n" + flavor + "\n";
		}

		String result = header + "\n";
		if (firstBonus > 0) {
			String prefix = result;
			descriptionText.getClass();
			descriptionText.getClass();
			// The percentage is fixed at 75 for all three bonus lines.
			result = prefix + descriptionText.getText(167) + " " + 75 + "% " + " (" + firstBonus + " " + descriptionText
					.getText(170) + ")\n";
		}
		if (secondBonus > 0) {
			String prefix = result;
			descriptionText.getClass();
			descriptionText.getClass();
			result = prefix + descriptionText.getText(168) + " " + 75 + "% " + " (" + secondBonus + " " + descriptionText.getText
					(170) + ")\n";
		}
		if (thirdBonus > 0) {
			String prefix = result;
			descriptionText.getClass();
			descriptionText.getClass();
			result = prefix + descriptionText.getText(169) + " " + 75 + "% " + " (" + thirdBonus + " " + descriptionText.getText
					(170) + ")\n";
		}
		if (hpCost > 0 && hpValue != 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(172) + " " + hpCost + "\n";
		}
		if (mpCost > 0 && mpValue != 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(173) + " " + mpCost + "\n";
		}
		if (spCost > 0 && spValue != 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(174) + " " + spCost + "\n";
		}
		if (hpValue > 0 && mpValue < 0) {
			String prefix = result;
			descriptionText.getClass();
			String withGain = prefix + descriptionText.getText(175) + " " + "+" + hpValue;
			descriptionText.getClass();
			result = withGain + descriptionText.getText(176) + "/" + mpValue;
			descriptionText.getClass();
			result = result + descriptionText.getText(177) + "\n";
		}
		if (mpValue > 0 && hpValue < 0) {
			String prefix = result;
			descriptionText.getClass();
			String withGain = prefix + descriptionText.getText(175) + " " + "+" + mpValue;
			descriptionText.getClass();
			result = withGain + descriptionText.getText(177) + "/" + hpValue;
			descriptionText.getClass();
			result = result + descriptionText.getText(176) + "\n";
		}
		if (hpCost > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(178) + " " + hpCost + "\n";
		}
		if (mpCost > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(179) + " " + mpCost + "\n";
		}
		if (spCost > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(180) + " " + spCost + "\n";
		}
		if (hpValue > 0) {
			if (hpValue == 1111) {
				String prefix = result;
				descriptionText.getClass();
				result = prefix + descriptionText.getText(181) + "\n";
			} else {
				String prefix = result;
				descriptionText.getClass();
				result = prefix + descriptionText.getText(182) + " " + hpValue + "\n";
			}
		}
		if (mpValue > 0) {
			if (mpValue == 1111) {
				String prefix = result;
				descriptionText.getClass();
				result = prefix + descriptionText.getText(183) + "\n";
			} else {
				String prefix = result;
				descriptionText.getClass();
				result = prefix + descriptionText.getText(184) + " " + mpValue + "\n";
			}
		}
		if (spValue > 0) {
			if (spValue == 1111) {
				String prefix = result;
				descriptionText.getClass();
				result = prefix + descriptionText.getText(185) + "\n";
			} else {
				String prefix = result;
				descriptionText.getClass();
				result = prefix + descriptionText.getText(186) + " " + spValue + "\n";
			}
		}
		// A level of 1 or less is not shown.
		if (level > 1) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(187) + " " + level + "\n";
		}
		return result;
	}
}
