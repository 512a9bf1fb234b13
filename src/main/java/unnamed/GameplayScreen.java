package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * The fight: the player against one opponent. The player queues up to five actions from the charm,
 * relic and skill slots, the opponent queues as many through ActionPicker, and the two queues
 * resolve one action at a time, taking turns, the faster side first. Between rounds the lasting
 * effects run down and HP, spirit and luck refill. The fight ends when one side has no HP left.
 */
public final class GameplayScreen extends GameTimer {

	/** Pause after each resolved action; performAction gives its animation the same 600. */
	private static final int ACTION_TIME = 600;
	/** How long the last numbers stay on screen before the fight is left. */
	private static final int END_TIME = 2000;

	private int loadStep;
	private Combatant player;
	private Combatant enemy;
	/** 0 the player picks and queues actions, 1 the queues resolve, 2 the fight is over. */
	private int phase;
	/** 0 charm, 1 relic, 2 skill: the slot that up, down and fire act on. */
	private int slot;
	private int timer;
	/** The side whose turn is next while the queues resolve. */
	private Combatant actor;
	/** Opened by the story (stages 21 and 22) rather than by the hub. */
	private boolean storyFight;
	private int track;

	public final int loadNextStep() {
		switch (loadStep++) {
		case 0:
			GameHud.loadBattleAssets();
			return 2;
		case 1:
			storyFight = AppContext.player.storyStage == 21 || AppContext.player.storyStage == 22;
			player = AppContext.player;
			// The story sets the opponent in storyOpponentId; the hub sets encounterId.
			enemy = Loader.loadCharacter(storyFight ? AppContext.storyOpponentId : AppContext.encounterId, "/data/text/characters.txt");
			player.sprite = portrait(player);
			enemy.sprite = portrait(enemy);
			// performAction plays animations on both sides, so both need their animator.
			player.updateState();
			enemy.updateState();
			player.target = enemy;
			enemy.target = player;
			player.removeAllActions();
			player.resetFightState();
			enemy.resetFightState();
			player.resetSelection();
			return 1;
		default:
			track = 18 + AppContext.random.nextInt(5);
			if (AppContext.volumeIndex != 4)
				AppContext.musicPlayer.playTrack(track);
			return 0;
		}
	}

	/**
	 * The character icon the hub also shows: icon_ch_ and faceId padded to two digits.
	 */
	private static Sprite portrait(Combatant c) {
		return new Sprite(ImageLoader.loadImage("/data/interface/R240x320/icon_ch_" + (c.faceId < 10 ? "0" : "") + c.faceId + ".png"));
	}

	public final void onLeave() {
		AppContext.musicPlayer.stop();
		player.removeAllActions();
		enemy.removeAllActions();
		// Lasting effects are undone before resetFightState drops them, the opponent's too, since its
		// effects may have lowered the player's stats.
		player.undoDelayedEffects();
		enemy.undoDelayedEffects();
		player.resetFightState();
		player.clearTarget();
		player.disposeView();
		player.sprite = null;
		enemy.releaseResources();
		enemy = null;
		player = null;
		actor = null;
		GameHud.releaseResources();
		System.gc();
	}

	public final void onKeyDown(int keyBit) {
		if (phase != 0)
			return;
		switch (keyBit) {
		case 8192:
			selectSlot(-1);
			break;
		case 16384:
			selectSlot(1);
			break;
		case 32768:
			if (slot == 0)
				player.previousCharm();
			else if (slot == 1)
				player.previousRelic();
			else
				player.previousSkill();
			break;
		case 65536:
			if (slot == 0)
				player.nextCharm();
			else if (slot == 1)
				player.nextRelic();
			else
				player.nextSkill();
			break;
		case 4096:
			// The cost, block and stun refusals queue their own effect text (8, 9, 11, 12). A full
			// queue queues none; it gets effect 10, the one text drawCombatText shows that
			// Combatant never queues.
			if (selected() != null && player.tryAddAction(selected()) == 1)
				player.queueEffect(10, 0);
			break;
		case 262144:
			if (player.pendingActions.size() > 0)
				player.removeAction(player.pendingActions.size() - 1);
			break;
		case 131072:
			startRound();
			break;
		}
	}

	public final void onKeyUp(int keyBit) {
	}

	public final void onFlagsCleared(long clearedFlags) {
		if (clearedFlags == 2 && AppContext.volumeIndex != 4 && !AppContext.musicPlayer.isPlaying())
			AppContext.musicPlayer.playTrack(track);
	}

	public final void onFrame() {
		player.advanceTimers((int) delta);
		enemy.advanceTimers((int) delta);
		player.advanceAnimation((int) delta);
		enemy.advanceAnimation((int) delta);
		if (!usable(slot))
			slot = 0;
		timer -= delta;
		if (phase == 0 || timer > 0)
			return;
		if (phase == 2) {
			AppContext.screens.setScreen(storyFight && !player.knockedOut ? 6 : 4);
			return;
		}
		if (actor.pendingActions.size() == 0)
			actor = actor.target;
		if (actor.pendingActions.size() == 0) {
			endRound();
		} else {
			perform(actor);
			actor = actor.target;
		}
		timer = ACTION_TIME;
		if (player.getHp() <= 0 || enemy.getHp() <= 0)
			finish();
	}

	public final void paintForeground() {
		GameItem item = selected();
		GameHud.drawStatBars(player, enemy, phase == 0 ? item : null);
		GameHud.drawCombatText(player, enemy);
		GameHud.drawActionQueue(player);
		// A name wider than its frame scrolls along under the clip and starts over.
		int scroll = 0;
		if (item != null) {
			TextDrawer.setColor(2);
			int over = TextDrawer.textWidth(item.name) - GameHud.actionQueueImage.getWidth() + 12;
			if (over > 0)
				scroll = (int) (elapsed / 50 % (over + 1));
		}
		GameHud.drawSkillName(player, slot, scroll);
		GameHud.drawSkillSlots(player, slot, (heldKeys & 32768) != 0 ? 1 : (heldKeys & 65536) != 0 ? 2 : 0);
	}

	public final void paintBackground() {
		GameHud.drawBackgroundTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
	}

	/**
	 * The relic and skill slots can be chosen only while drawSkillSlots shows their arrows.
	 */
	private boolean usable(int s) {
		return !(s == 1 && player.getReadyRelics() == null || s == 2 && player.getActiveSkills() == null);
	}

	private void selectSlot(int step) {
		do {
			slot = (slot + step + 3) % 3;
		} while (!usable(slot));
	}

	private GameItem selected() {
		switch (slot) {
		case 1:
			return player.getSelectedRelic();
		case 2:
			return player.getSelectedSkillItem();
		default:
			return player.getSelectedCharm();
		}
	}

	/**
	 * The opponent queues as many actions as the player did, at least one; a refused pick is tried
	 * again a few times.
	 */
	private void startRound() {
		int count = Math.max(player.pendingActions.size(), 1);
		for (int tries = 0; tries < 2 * count && enemy.pendingActions.size() < count; tries++)
			enemy.tryAddAction(ActionPicker.selectAction(enemy, enemy.aiType));
		actor = player.getSpeed() >= enemy.getSpeed() ? player : enemy;
		phase = 1;
		timer = 0;
	}

	/**
	 * performAction pops a failed action itself and leaves any other at the head of the queue, where
	 * applyPendingEffects still reads it; only then is it removed. The target's pending damage is
	 * applied at once.
	 */
	private static void perform(Combatant a) {
		int queued = a.pendingActions.size();
		a.performAction(false, 0);
		a.applyPendingEffects();
		a.target.applyPendingEffects();
		if (a.pendingActions.size() == queued)
			a.removeAction(0);
	}

	/**
	 * The drains of lasting effects come first, so a side they bring to 0 HP is not refilled.
	 */
	private void endRound() {
		player.syncWithTarget();
		enemy.syncWithTarget();
		if (player.getHp() <= 0 || enemy.getHp() <= 0)
			return;
		nextRound(player);
		nextRound(enemy);
		phase = 0;
	}

	private static void nextRound(Combatant c) {
		c.tickDelayedEffects();
		c.refillHp();
		c.refillSpirit();
		c.refillLuck();
		c.tickAll();
	}

	/**
	 * A lost fight marks the player and, from the story too, leads to the hub's Defeated panel; a
	 * won one gives the rewards of the hub's event and the loot rolled by the opponent, and
	 * describes them in fightReport for the hub's panel 12.
	 */
	private void finish() {
		phase = 2;
		timer = END_TIME;
		AppContext.fightReport = "";
		if (player.getHp() <= 0) {
			player.playDeathAnimation();
			player.knockedOut = true;
			// The hub opens on panel 12, which turns into the Defeated panel 24.
			AppContext.savedScreen = 12;
			return;
		}
		enemy.playDeathAnimation();
		int level = player.getEnergy();
		int experience = 0;
		int[] loot = enemy.rollLoot();
		int gold = loot[0];
		String text = "";
		Enemy event = AppContext.activeEvent;
		if (event != null) {
			gold += event.goldReward;
			experience = event.experienceReward;
			text = give(event.charmIds, 3) + give(event.skillIds, 2) + give(event.weaponIds, 0) + give(event.armorIds, 1) + give(event.summonIds, 6);
		}
		// Slot 1 of the loot is an item kind (0 weapon, 1 armour, 2 item) and slot 2 its id.
		if (loot[1] >= 0)
			text = text + give(loot[1], loot[2]);
		player.stats.gold += gold;
		player.stats.addExperience(experience);
		if (player.getEnergy() != level)
			player.leveledUp = true;
		TextTable texts = new TextTable();
		if (gold > 0)
			text = " - " + gold + " " + texts.getText(81) + "\n" + text;
		if (text.length() > 0)
			text = texts.getText(44) + ":\n" + text;
		if (experience > 0)
			text = text + texts.getText(36) + ": " + experience + "\n";
		AppContext.fightReport = text;
	}

	private String give(Vector ids, int kind) {
		String text = "";
		for (int i = 0; i < ids.size(); i++)
			text = text + give(kind, ((Byte) ids.elementAt(i)).byteValue());
		return text;
	}

	/**
	 * Adds one item of the given GameItem type to the player and returns its summary line.
	 */
	private String give(int kind, int id) {
		GameItem item;
		switch (kind) {
		case 0:
			item = ItemFactory.createWeapon(id);
			player.addWeapon((Chest) item);
			break;
		case 1:
			item = ItemFactory.createArmor(id);
			player.addArmor((Armor) item);
			break;
		case 2:
			item = ItemFactory.createSkill(id);
			player.addSkill((StatusEffect) item);
			break;
		case 3:
			item = ItemFactory.createCharm(id);
			player.addCharm((TimedEffect) item);
			break;
		default:
			item = ItemFactory.createSummon(id);
			player.addSummon((EquipmentItem) item);
			player.totalSummons++;
			player.chapterSummons++;
		}
		return " - " + item.name + "\n";
	}
}
