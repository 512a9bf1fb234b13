package unnamed;

/**
 * Character status screen: a value list plus tab buttons. Everything built in loadNextStep is released
 * in onLeave, so the two must stay paired.
 */
public final class CharacterScreen extends GameTimer {

	private int state;
	private ListMenu menu;
	private String[] footerLabels;
	private Combatant character;
	private int cooldown = 200;
	private LanguageStrings strings;

	public final int loadNextStep() {
		strings = new LanguageStrings();

		ImageLoader.loadImage("/data/interface/R240x320/m_character_s_melee.png");

		GameHud.loadStatusAssets();

		// The list sits below the status panel and four icon rows. Each row is one text line plus
		// 2 pixels tall.
		menu = new ListMenu(GameHud.panelHeight + GameHud.iconSpacing * 4, GameHud.panelLeftX, AppContext.screenHeight - GameHud.topMargin - GameHud.panelHeight - 4 * GameHud.iconSpacing, AppContext.screenWidth - GameHud.panelLeftX, TextDrawer.lineHeight() + 2);
		menu.setItems(
				new String[] {
						strings.getString(30),
						strings.getString(31),
						strings.getString(32),
						strings.getString(33),
						strings.getString(34),
						strings.getString(35),
						strings.getString(36),
						strings.getString(37) },
				new String[] {
						AppContext.player.getEnergy() + "",
						AppContext.player.stats.hp + "",
						AppContext.player.stats.getMaxMp() + "",
						AppContext.player.getAttack() + "",
						AppContext.player.getDefense() + "",
						AppContext.player.stats.mp + "",
						AppContext.player.stats.luck + "",
						AppContext.getVersion() });
		menu.wrapAround = false;

		footerLabels = new String[3];
		footerLabels[0] = strings.getString(16);
		footerLabels[1] = "";
		footerLabels[2] = strings.getString(15);

		state = 0;
		// The character shown is either the player or, while the player is transformed or without weapons,
		// an alternate loaded from the characters file. Either way it is refreshed before the first
		// draw.
		if ( !AppContext.player.transformed && AppContext.player.weapons != null) {
			this.character = AppContext.player;
			character.updateState();
		} else {
			this.character = Loader.loadCharacter(26, "/data/text/characters.txt");
			character.updateState();
		}
		// Track 17 starts only if nothing is playing and AppContext.volumeIndex is not 4; onFlagsCleared
		// repeats this check when the pause flag 2 is cleared.
		if (AppContext.volumeIndex != 4 && AppContext.musicPlayer != null && !AppContext.musicPlayer.isPlaying())
			AppContext.musicPlayer.playTrack(17);
		cooldown = 200;
		// The screen opens straight into state 1, so the left tab label is cleared just as case
		// 131072 would clear it.
		footerLabels[0] = "";
		state = 1;
		return 0;
	}

	public final void onLeave() {
		if (strings != null)
			strings.release();
		strings = null;
		if (menu != null)
			menu.dispose();
		menu = null;
		if (footerLabels != null) {
			for (int i = 0; i < footerLabels.length; i++)
				footerLabels[i] = null;
			footerLabels = null;
		}
		character.disposeView();
		character = null;
	}

	public final void onKeyDown(int keyBit) {
		// Input is throttled: after a handled key, further keys are ignored until 200 units of
		// delta have elapsed.
		if (cooldown > 0) {
			cooldown -= delta;
			return;
		}
		cooldown = 200;
		switch (keyBit) {
		case 32768:
			menu.selectPrevious();
			break;

		case 65536:
			menu.selectNext();
			break;

		case 131072:
			if (state == 0) {
				state = 1;
				footerLabels[0] = "";
			}
			break;

		// Both states leave for screen 4.
		case 262144:
			if (state == 0) {
				AppContext.screens.setScreen(4);
			} else if (state == 1) {
				AppContext.screens.setScreen(4);
			}
			break;
		}
	}

	public final void onKeyUp(int keyBit) {
	}

	public final void onFlagsCleared(long clearedFlags) {
		if (clearedFlags == 2 && AppContext.volumeIndex != 4 && AppContext.musicPlayer != null && !AppContext.musicPlayer.isPlaying())
			AppContext.musicPlayer.playTrack(17);
	}

	public final void onFrame() {
		cooldown -= delta;
	}

	public final void paintForeground() {
		GameHud.drawBorderTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
		GameHud.drawStatusBar(false);
		if (state == 1)
			menu.paint(AppContext.graphics, (int) delta);
		// Each tab button is drawn pressed while its bit is set in heldKeys.
		GameHud.drawTabButtons(footerLabels, (heldKeys & 131072) != 0, (heldKeys & 4096) != 0, (heldKeys & 262144) != 0);
	}

	public final void paintBackground() {
		GameHud.drawBackgroundTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
		if (state == 0)
			character.startAnimation((int) delta);
	}
}
