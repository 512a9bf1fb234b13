/*
 * Holds one GameItem of kind 3 used as a skill: apply checks stun and costs, deducts the costs,
 * starts the cooldown and then decides from roll and chance whether damage lands, returning 10, 3,
 * 2, 6, 1, 0, 4 or 7. applyEffect adds boosts, enemy drops, per-round drain and regen, and status
 * flags to the combatants, and undoEffect subtracts the same numeric changes, so the two should be
 * called in pairs on the same user and target. The flag fields are set to 1 on apply and to -1 on
 * undo rather than restored. isReady and tickCooldown control reuse after apply.
 */
package unnamed;

public final class TimedEffect extends GameItem {

	public boolean learned;
	public int power;
	/**
	 * rollChance scales this by the defender's stat, and describe prints special text when it is
	 * 1000.
	 */
	private int chance;
	public int previousLevelId;
	public int nextLevelId;
	public int spiritCost;
	public int hpCost;
	public int attackBoost;
	public int magicBoost;
	private int enemyAttackDrop;
	private int enemyMagicDrop;
	private int damagePerRound;
	private int luckPerRound;
	private int healPerRound;
	private boolean isFreezing;
	private boolean isSilencing;
	private boolean wardsMagic;
	/**
	 * Values above 10000 turn part of the dealt damage into HP for the user.
	 */
	private int criticalThreshold;
	public int effectTurns;
	public int skillLevel;
	private int requiredCharmId;
	/**
	 * Stored as a byte, so cooldown lengths above 127 wrap when cast.
	 */
	private byte cooldownTurns;
	private byte cooldown;

	public TimedEffect(int id, String name, String description, int iconIndex, int val, int requiredVal, int level,
					   int requiredCharmId, int power,
					   int chance, int useCost, int hpCost, int spiritCost, int attackBoost, int magicBoost,
					   int enemyAttackDrop, int enemyMagicDrop, int damagePerRound, int luckPerRound, int healPerRound,
					   boolean isFreezing, boolean isSilencing, boolean wardsMagic, int criticalThreshold, int effectTurns,
					   int cooldownTurns, int skillLevel, int previousLevelId, int nextLevelId) {
		super(id, name, description, 3, level, 0, true, useCost, iconIndex, val, requiredVal);
		this.chance = chance;
		this.power = power;
		this.requiredCharmId = requiredCharmId;
		this.hpCost = hpCost;
		this.spiritCost = spiritCost;
		this.attackBoost = attackBoost;
		this.magicBoost = magicBoost;
		this.enemyAttackDrop = enemyAttackDrop;
		this.enemyMagicDrop = enemyMagicDrop;
		this.damagePerRound = damagePerRound;
		this.luckPerRound = luckPerRound;
		this.healPerRound = healPerRound;
		this.isFreezing = isFreezing;
		this.isSilencing = isSilencing;
		this.effectTurns = effectTurns;
		this.previousLevelId = previousLevelId;
		this.nextLevelId = nextLevelId;
		this.wardsMagic = wardsMagic;
		this.criticalThreshold = criticalThreshold;
		this.skillLevel = skillLevel;
		this.cooldownTurns = (byte) cooldownTurns;
		// New and copied effects start ready; a use sets cooldown to cooldownTurns and tickCooldown
		// counts it down.
		this.cooldown = 0;
	}

	public final boolean isUsable(Combatant combatant) {
		// A negative requiredCharmId means no equipment is required.
		if (this.level <= combatant.getEnergy() && (this.requiredCharmId < 0 || combatant.hasEquipment(this.requiredCharmId, 3))) {
			return true;
		}
		return false;
	}

	public final void activate() {
		this.learned = true;
	}

	public final void deactivate() {
		this.learned = false;
	}

	private boolean rollChance(Combatant combatant) {
		// Chance falls as the defender's stat rises: chance 60 against stat 25 gives 100 * 60 /
		// 150 = 40, a 40% hit, and stat 0 leaves chance unchanged.
		int max = 100 * this.chance / (2 * combatant.stats.getStatValue() + 100);
		if (AppContext.random.nextInt(100) < max) {
			return true;
		}
		return false;
	}

	private int computeDamage(Combatant attacker, Combatant defender) {
		// Integer division applies at each step: attack 30 with power 20 gives 60, and armor 4
		// then gives 15.
		int x = attacker.getAttack() * this.power / 10;
		x /= defender.getArmorMin();

		// Damage is doubled against animState 6 when the attacker's current weapon id is 10 or 25.
		if (defender.animState == 6 && (attacker.getCurrentWeapon().id == 10 || attacker.getCurrentWeapon().id == 25)) {
			x *= 2;
		}

		return attacker.varyDamage(x);
	}

	/**
	 * The checks run in order and the first failing one decides the code: 10 stunned, 3 luck below
	 * useCost, 2 spirit below spiritCost, 6 HP below hpCost. Costs are deducted only
	 * once every check passes.
	 */
	public final int apply(Combatant user, Combatant target, int roll) {
		int result = 4;
		if (user.stunTurns > 0) {
			result = 10;
		} else if (user.getLuck() < this.useCost) {
			result = 3;
		} else if (user.getSpirit() < this.spiritCost) {
			result = 2;
		} else if (user.getHp() < this.hpCost) {
			result = 6;
		} else {
			if (this.useCost > 0) {
				user.reduceLuck(this.useCost);
			}
			if (this.hpCost > 0) {
				user.reduceHp(this.hpCost);
			}
			if (this.spiritCost > 0) {
				user.reduceSpirit(this.spiritCost);
			}
			// The cooldown starts on every use that passes the checks, whether it hits or misses.
			this.cooldown = this.cooldownTurns;
			// A roll of 1 forces a miss with code 1.
			if (roll == 1) {
				result = 1;
			} else if (roll == -1 && this.rollChance(target) || roll != -1 || target.focus > 0) {
				int damage = this.computeDamage(user, target);
				// Only one reduction applies, chosen by animState 9, and integer division rounds down: 9
				// becomes 2.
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
				// The kill check uses HP from before the queued damage: HP 20 with 20 damage gives
				// 7, and zero damage against a survivor gives 0.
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
		String targetLabel = descriptionText.getText(170);
		// Every per-turn line uses the singular label when effectTurns is 1.
		if (this.effectTurns == 1) {
			targetLabel = descriptionText.getText(171);
		}
		// Text passed in str of more than one character becomes a header followed by a blank line.
		if (str.length() > 1) {
			header = header + "\n" + str + "\n" + "\n";
		}
		String titlePrefix = header + this.name + " ";
		String title = titlePrefix + descriptionText.getText(190) + " " + this.skillLevel + "\n" + "--------------" + "\n";
		if (this.power > 0) {
			String prefix = title;
			title = prefix + descriptionText.getText(208) + " " + this.power + "\n";
		}
		String beforeChance = title;
		String chanceLabel = beforeChance + descriptionText.getText(192) + " ";
		String withChance;
		// A chance of 1000 prints entry 193 instead of a number.
		if (this.chance != 1000) {
			withChance = chanceLabel + this.chance + "\n";
		} else {
			String prefix = chanceLabel;
			withChance = prefix + descriptionText.getText(193) + "\n";
		}
		String beforeCost = withChance;
		String result = beforeCost + descriptionText.getText(205) + " " + this.useCost + "\n";
		if (this.healPerRound > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(182) + " " + this.healPerRound + " (" + this.effectTurns + " "
					+ targetLabel + ")" + "\n";
		}
		if (this.damagePerRound > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(208) + " " + this.damagePerRound + " (" + this.effectTurns + " "
					+ targetLabel + ")" + "\n";
		}
		if (this.luckPerRound > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(186) + this.luckPerRound + " (" + this.effectTurns + " " + targetLabel + ")"
					+ "\n";
		}
		if (this.luckPerRound < 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(180) + " " + Math.abs(this.luckPerRound) + " (" + this.effectTurns + " "
					+ targetLabel + ")" + "\n";
		}
		if (this.isFreezing) {
			String prefix = result;
			result = prefix + descriptionText.getText(195) + " (" + this.effectTurns + " " + targetLabel + ")" + "\n";
		}
		if (this.isSilencing) {
			String prefix = result;
			result = prefix + descriptionText.getText(206) + " (" + this.effectTurns + " " + targetLabel + ")" + "\n";
		}
		if (this.wardsMagic) {
			String prefix = result;
			result = prefix + descriptionText.getText(197) + " (" + this.effectTurns + " " + targetLabel + ")" + "\n";
		}
		if (this.attackBoost > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(199) + ": +" + this.attackBoost + " (" + this.effectTurns + " "
					+ targetLabel + ")" + "\n";
		} else if (this.attackBoost < 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(199) + ": " + this.attackBoost + " (" + this.effectTurns + " " + targetLabel
					+ ")" + "\n";
		}
		if (this.magicBoost > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(200) + ": +" + this.magicBoost + " (" + this.effectTurns + " "
					+ targetLabel + ")" + "\n";
		} else if (this.magicBoost < 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(200) + ": " + this.magicBoost + " (" + this.effectTurns + " " + targetLabel
					+ ")" + "\n";
		}
		// Enemy drop lines carry entry 204 before the stat name.
		if (this.enemyAttackDrop > 0) {
			String prefix = result;
			String drainPrefix = prefix + descriptionText.getText(204) + " ";
			result = drainPrefix + descriptionText.getText(199) + ": +" + this.enemyAttackDrop + " (" + this.effectTurns + " "
					+ targetLabel + ")" + "\n";
		} else if (this.enemyAttackDrop < 0) {
			String prefix = result;
			String drainPrefix = prefix + descriptionText.getText(204) + " ";
			result = drainPrefix + descriptionText.getText(199) + ": " + this.enemyAttackDrop + " (" + this.effectTurns + " " + targetLabel
					+ ")" + "\n";
		}
		if (this.enemyMagicDrop > 0) {
			String prefix = result;
			String drainPrefix = prefix + descriptionText.getText(204) + " ";
			result = drainPrefix + descriptionText.getText(200) + ": +" + this.enemyMagicDrop + " (" + this.effectTurns + " "
					+ targetLabel + ")" + "\n";
		} else if (this.enemyMagicDrop < 0) {
			String prefix = result;
			String drainPrefix = prefix + descriptionText.getText(204) + " ";
			result = drainPrefix + descriptionText.getText(200) + ": " + this.enemyMagicDrop + " (" + this.effectTurns + " " + targetLabel
					+ ")" + "\n";
		}
		// Unlike StatusEffect, the level line appears from level 1 up.
		if (this.level > 0) {
			String prefix = result;
			result = prefix + descriptionText.getText(187) + " " + this.level + "\n";
		}
		return result;
	}

	public final void undoEffect(Combatant user, Combatant target) {
		if (this.attackBoost != 0) {
			user.stats.removeAttack(this.attackBoost);
			user.attackChange -= this.attackBoost;
		}
		if (this.magicBoost != 0) {
			user.stats.removeMagic(this.magicBoost);
			user.magicChange -= this.magicBoost;
		}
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
			// Mirrors applyEffect, where luckDrainPerRound -= luckPerRound adds the magnitude back.
			user.luckDrainPerRound += this.luckPerRound;
		}
		// Flags are set to -1 here rather than returned to an earlier value.
		if (this.isFreezing) {
			target.focus = -1;
		}
		if (this.isSilencing) {
			target.setBlockValue(-1);
		}
		if (this.wardsMagic) {
			user.setPendingBurn(-1);
		}
	}

	/**
	 * Drops act only when negative: an enemyAttackDrop of -5 removes 5 attack from the target and
	 * lowers its attackChange by 5.
	 * queueEffect receives the running total after the update.
	 */
	public final void applyEffect(Combatant user, Combatant target) {
		if (this.attackBoost != 0) {
			user.stats.addAttack(this.attackBoost);
			user.attackChange += this.attackBoost;
			user.queueEffect(3, user.attackChange);
		}
		if (this.magicBoost != 0) {
			user.stats.addMagic(this.magicBoost);
			user.magicChange += this.magicBoost;
			user.queueEffect(4, user.magicChange);
		}
		if (this.enemyAttackDrop < 0) {
			target.stats.removeAttack(Math.abs(this.enemyAttackDrop));
			target.attackChange += this.enemyAttackDrop;
			target.queueEffect(3, target.attackChange);
		}
		if (this.enemyMagicDrop < 0) {
			target.stats.removeMagic(Math.abs(this.enemyMagicDrop));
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
		if (this.isFreezing) {
			target.focus = 1;
		}
		if (this.isSilencing) {
			target.setBlockValue(1);
		}
		if (this.wardsMagic) {
			user.setPendingBurn(1);
		}
	}

	/**
	 * learned is not carried over, so the copy stays unlearned until activate is called.
	 */
	public final TimedEffect copy() {
		return new TimedEffect(this.id, this.name, this.description, this.iconIndex, this.bonusAttack, this.bonusDefense,
				this.level, this.requiredCharmId, this.power, this.chance, this.useCost, this.hpCost, this.spiritCost,
				this.attackBoost,
				this.magicBoost, this.enemyAttackDrop, this.enemyMagicDrop, this.damagePerRound, this.luckPerRound, this.healPerRound, this.isFreezing,
				this.isSilencing,
				this.wardsMagic, this.criticalThreshold, this.effectTurns, this.cooldownTurns, this.skillLevel, this.previousLevelId,
				this.nextLevelId);
	}

	public final boolean isReady() {
		if (this.cooldown == 0) {
			return true;
		}
		return false;
	}

	/**
	 * The count stops at 0, so a cooldown of 3 makes the skill ready again after three ticks.
	 */
	public final void tickCooldown() {
		if (this.cooldown > 0) {
			this.cooldown--;
		}
	}
}
