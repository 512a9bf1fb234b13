package unnamed;

public final class TimedEffect extends GameItem {

	public boolean active3;
	public int power;
	private int chance;
	public int attackBonus;
	public int defenseBonus;
	public int dodgeBonus;
	public int requiredMana;
	public int hpDelta;
	public int mpDelta;
	private int hpDrain;
	private int mpDrain;
	private int stealHp;
	private int hpChange;
	private int bleedDamage;
	private boolean isFreezing;
	private boolean isSilencing;
	private boolean isStunning;
	private int criticalThreshold;
	public int targetKind;
	public int level3;
	private int requiredTrait;
	private byte turnsCost;
	private byte cooldown;

	public TimedEffect(int id, String name, String description, int iconIndex, int val, int requiredVal, int energy,
					   int skillReq, int power,
					   int chance, int useCost, int requiredMana, int dodgeBonus, int hpDelta, int mpDelta, int hpDrain,
					   int mpDrain, int stealHp, int hpChange, int bleedDamage, boolean isFreezing, boolean isSilencing,
					   boolean isStunning, int criticalThreshold, int targetKind, int turnsCost, int level, int attackBonus,
					   int defenseBonus) {
		// copy passes its fields back in this parameter order, so the constructor signature and
		// copy must change together.
		super(id, name, description, 3, energy, 0, true, useCost, iconIndex, val, requiredVal);
		this.chance = chance;
		this.power = power;
		this.requiredTrait = skillReq;
		this.requiredMana = requiredMana;
		this.dodgeBonus = dodgeBonus;
		this.hpDelta = hpDelta;
		this.mpDelta = mpDelta;
		this.hpDrain = hpDrain;
		this.mpDrain = mpDrain;
		this.stealHp = stealHp;
		this.hpChange = hpChange;
		this.bleedDamage = bleedDamage;
		this.isFreezing = isFreezing;
		this.isSilencing = isSilencing;
		this.targetKind = targetKind;
		this.attackBonus = attackBonus;
		this.defenseBonus = defenseBonus;
		this.isStunning = isStunning;
		this.criticalThreshold = criticalThreshold;
		this.level3 = level;
		// Stored as a byte, so values outside -128..127 wrap.
		this.turnsCost = (byte) turnsCost;
		// New and copied effects start ready; a use sets turnsCost and tickCooldown counts it down.
		this.cooldown = 0;
	}

	public final boolean isUsable(Combatant combatant) {
		// A negative requiredTrait means no equipment is required.
		if (this.level <= combatant.getEnergy() && (this.requiredTrait < 0 || combatant.hasEquipment(this.requiredTrait, 3))) {
			return true;
		}
		return false;
	}

	public final void activate() {
		this.active3 = true;
	}

	public final void deactivate() {
		this.active3 = false;
	}

	private boolean rollChance(Combatant combatant) {
		// Integer odds shrink as the target's stat grows: chance 80 against a stat of 50 gives 100
		// * 80 / 200 = 40, a 40% hit.
		int max = 100 * this.chance / (2 * combatant.stats.getStatValue() + 100);
		if (AppContext.random.nextInt(100) < max) {
			return true;
		}
		return false;
	}

	private int computeDamage(Combatant attacker, Combatant defender) {
		// power is in tenths: attack 30 and power 15 give 45, then armor 5 leaves 9.
		int x = attacker.getAttack() * this.power / 10;
		x /= defender.getArmorMin();

		if (defender.animState == 6 && (attacker.getCurrentWeapon().id == 10 || attacker.getCurrentWeapon().id == 25)) {
			x *= 2;
		}

		return attacker.varyDamage(x);
	}

	/**
	 * The checks run in order and the first failing one decides the code: 10 stunned, 3 luck below
	 * useCost, 2 spirit below dodgeBonus, 6 HP below requiredMana. Costs are deducted only
	 * once every check passes.
	 */
	public final int apply(Combatant user, Combatant target, int roll) {
		int result = 4;
		if (user.stunTurns > 0) {
			result = 10;
		} else if (user.getLuck() < this.useCost) {
			result = 3;
		} else if (user.getSpirit() < this.dodgeBonus) {
			result = 2;
		} else if (user.getHp() < this.requiredMana) {
			result = 6;
		} else {
			if (this.useCost > 0) {
				user.reduceLuck(this.useCost);
			}
			if (this.requiredMana > 0) {
				user.reduceHp(this.requiredMana);
			}
			if (this.dodgeBonus > 0) {
				user.reduceSpirit(this.dodgeBonus);
			}
			this.cooldown = this.turnsCost;
			// Roll 1 always misses and any roll other than -1 always hits. Roll -1 draws from the
			// random source, and a failed draw still hits while the target's focus is positive.
			if (roll == 1) {
				result = 1;
			} else if (roll == -1 && this.rollChance(target) || roll != -1 || target.focus > 0) {
				int damage = this.computeDamage(user, target);
				// Both reductions can stack, and integer division rounds down: 9 becomes 2.
				if (target.pendingAttack > 0 && user.animState != 9) {
					damage /= 4;
				}
				if (user.animState == 9 && target.pendingPoison > 0) {
					damage /= 4;
				}
				target.addHpLoss(damage);
				if (this.criticalThreshold > 10000) {
					// the part above 10000 is the percentage of the damage given back to the user
					int drained = damage * (this.criticalThreshold - 10000) / 100;
					// The cap reads the target's HP from before the hit: addHpLoss only queues the
					// damage.
					if (drained > target.getHp()) {
						drained = target.getHp();
					}
					user.pendingHpLoss = -drained;
				}
				// 7 means the hit reaches zero, 4 means it dealt damage, and 0 means it dealt
				// none.
				if (target.getHp() - damage <= 0) {
					result = 7;
				} else if (damage > 0) {
					result = 4;
				} else {
					result = 0;
				}
			} else {
				result = 1;
			}
		}
		return result;
	}

	public final String describe(String str, DescriptionText descriptionText) {
		String header = "";
		// These calls throw when descriptionText is null before any text is built.
		descriptionText.getClass();
		String targetLabel = descriptionText.getText(170);
		if (this.targetKind == 1) {
			descriptionText.getClass();
			targetLabel = descriptionText.getText(171);
		}
		// A single-character or empty header string is left out.
		if (str.length() > 1) {
			header = header + "\n" + str + "\n" + "\n";
		}
		String titlePrefix = header + this.name + " ";
		descriptionText.getClass();
		String title = titlePrefix + descriptionText.getText(190) + " " + this.level3 + "\n" + "--------------" + "\n";
		if (this.power > 0) {
			String prefix = title;
			descriptionText.getClass();
			title = prefix + descriptionText.getText(208) + " " + this.power + "\n";
		}
		String beforeChance = title;
		descriptionText.getClass();
		String chanceLabel = beforeChance + descriptionText.getText(192) + " ";
		String withChance;
		// A chance of exactly 1000 shows fixed text instead of the number.
		if (this.chance != 1000) {
			withChance = chanceLabel + this.chance + "\n";
		} else {
			String prefix = chanceLabel;
			descriptionText.getClass();
			withChance = prefix + descriptionText.getText(193) + "\n";
		}
		String beforeCost = withChance;
		descriptionText.getClass();
		String result = beforeCost + descriptionText.getText(205) + " " + this.useCost + "\n";
		if (this.bleedDamage > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(182) + " " + this.bleedDamage + " (" + this.targetKind + " "
					+ targetLabel + ")" + "\n";
		}
		if (this.stealHp > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(208) + " " + this.stealHp + " (" + this.targetKind + " "
					+ targetLabel + ")" + "\n";
		}
		if (this.hpChange > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(186) + this.hpChange + " (" + this.targetKind + " " + targetLabel + ")"
					+ "\n";
		}
		if (this.hpChange < 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(180) + " " + Math.abs(this.hpChange) + " (" + this.targetKind + " "
					+ targetLabel + ")" + "\n";
		}
		if (this.isFreezing) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(195) + " (" + this.targetKind + " " + targetLabel + ")" + "\n";
		}
		if (this.isSilencing) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(206) + " (" + this.targetKind + " " + targetLabel + ")" + "\n";
		}
		if (this.isStunning) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(197) + " (" + this.targetKind + " " + targetLabel + ")" + "\n";
		}
		if (this.hpDelta > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(199) + ": +" + this.hpDelta + " (" + this.targetKind + " "
					+ targetLabel + ")" + "\n";
		} else if (this.hpDelta < 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(199) + ": " + this.hpDelta + " (" + this.targetKind + " " + targetLabel
					+ ")" + "\n";
		}
		if (this.mpDelta > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(200) + ": +" + this.mpDelta + " (" + this.targetKind + " "
					+ targetLabel + ")" + "\n";
		} else if (this.mpDelta < 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(200) + ": " + this.mpDelta + " (" + this.targetKind + " " + targetLabel
					+ ")" + "\n";
		}
		if (this.hpDrain > 0) {
			String prefix = result;
			descriptionText.getClass();
			String drainPrefix = prefix + descriptionText.getText(204) + " ";
			descriptionText.getClass();
			result = drainPrefix + descriptionText.getText(199) + ": +" + this.hpDrain + " (" + this.targetKind + " "
					+ targetLabel + ")" + "\n";
		} else if (this.hpDrain < 0) {
			String prefix = result;
			descriptionText.getClass();
			String drainPrefix = prefix + descriptionText.getText(204) + " ";
			descriptionText.getClass();
			result = drainPrefix + descriptionText.getText(199) + ": " + this.hpDrain + " (" + this.targetKind + " " + targetLabel
					+ ")" + "\n";
		}
		if (this.mpDrain > 0) {
			String prefix = result;
			descriptionText.getClass();
			String drainPrefix = prefix + descriptionText.getText(204) + " ";
			descriptionText.getClass();
			result = drainPrefix + descriptionText.getText(200) + ": +" + this.mpDrain + " (" + this.targetKind + " "
					+ targetLabel + ")" + "\n";
		} else if (this.mpDrain < 0) {
			String prefix = result;
			descriptionText.getClass();
			String drainPrefix = prefix + descriptionText.getText(204) + " ";
			descriptionText.getClass();
			result = drainPrefix + descriptionText.getText(200) + ": " + this.mpDrain + " (" + this.targetKind + " " + targetLabel
					+ ")" + "\n";
		}
		if (this.level > 0) {
			String prefix = result;
			descriptionText.getClass();
			result = prefix + descriptionText.getText(187) + " " + this.level + "\n";
		}
		return result;
	}

	/**
	 * Each branch reverses the matching branch of applyEffect, but it queues no effects.
	 */
	public final void undoEffect(Combatant user, Combatant target) {
		if (this.hpDelta != 0) {
			user.stats.removeAttack(this.hpDelta);
			user.attackChange -= this.hpDelta;
		}
		if (this.mpDelta != 0) {
			user.stats.removeMagic(this.mpDelta);
			user.magicChange -= this.mpDelta;
		}
		if (this.hpDrain < 0) {
			target.stats.addAttack(Math.abs(this.hpDrain));
			target.attackChange -= this.hpDrain;
		}
		if (this.mpDrain < 0) {
			target.stats.addMagic(Math.abs(this.mpDrain));
			target.magicChange -= this.mpDrain;
		}
		if (this.stealHp > 0) {
			user.hpDrainPerRound -= this.stealHp;
		}
		if (this.bleedDamage > 0) {
			user.hpRegenPerRound -= this.bleedDamage;
		}
		if (this.hpChange > 0) {
			user.luckRegenPerRound -= this.hpChange;
		} else if (this.hpChange < 0) {
			// Mirrors applyEffect, where luckDrainPerRound -= hpChange adds the magnitude back.
			user.luckDrainPerRound += this.hpChange;
		}
		if (this.isFreezing) {
			target.focus = -1;
		}
		if (this.isSilencing) {
			target.setBlockValue(-1);
		}
		if (this.isStunning) {
			user.setPendingBurn(-1);
		}
	}

	/**
	 * Drains act only when negative: an hpDrain of -5 removes 5 HP and lowers attackChange by 5.
	 * queueEffect receives the running total after the update.
	 */
	public final void applyEffect(Combatant user, Combatant target) {
		if (this.hpDelta != 0) {
			user.stats.addAttack(this.hpDelta);
			user.attackChange += this.hpDelta;
			user.queueEffect(3, user.attackChange);
		}
		if (this.mpDelta != 0) {
			user.stats.addMagic(this.mpDelta);
			user.magicChange += this.mpDelta;
			user.queueEffect(4, user.magicChange);
		}
		if (this.hpDrain < 0) {
			target.stats.removeAttack(Math.abs(this.hpDrain));
			target.attackChange += this.hpDrain;
			target.queueEffect(3, target.attackChange);
		}
		if (this.mpDrain < 0) {
			target.stats.removeMagic(Math.abs(this.mpDrain));
			target.magicChange += this.mpDrain;
			target.queueEffect(4, target.magicChange);
		}
		if (this.stealHp > 0) {
			user.hpDrainPerRound += this.stealHp;
		}
		if (this.hpChange > 0) {
			user.luckRegenPerRound += this.hpChange;
		} else if (this.hpChange < 0) {
			user.luckDrainPerRound -= this.hpChange;
		}
		if (this.bleedDamage > 0) {
			user.hpRegenPerRound += this.bleedDamage;
		}
		if (this.isFreezing) {
			target.focus = 1;
		}
		if (this.isSilencing) {
			target.setBlockValue(1);
		}
		if (this.isStunning) {
			user.setPendingBurn(1);
		}
	}

	public final TimedEffect copy() {
		return new TimedEffect(this.id, this.name, this.description, this.iconIndex, this.bonusAttack, this.bonusDefense,
				this.level, this.requiredTrait, this.power, this.chance, this.useCost, this.requiredMana, this.dodgeBonus,
				this.hpDelta,
				this.mpDelta, this.hpDrain, this.mpDrain, this.stealHp, this.hpChange, this.bleedDamage, this.isFreezing,
				this.isSilencing,
				this.isStunning, this.criticalThreshold, this.targetKind, this.turnsCost, this.level3, this.attackBonus,
				this.defenseBonus);
	}

	public final boolean isReady() {
		if (this.cooldown == 0) {
			return true;
		}
		return false;
	}

	public final void tickCooldown() {
		if (this.cooldown > 0) {
			this.cooldown--;
		}
	}
}
