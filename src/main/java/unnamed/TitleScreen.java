/*
 * Runs the three-row title menu. loadNextStep reads the labels and starts the theme unless the
 * volume is off. onKeyDown moves the selection with wraparound and acts on the chosen row. onLeave
 * stops the music. drawMenu is shared with SettingsScreen and lays out centred panel rows from any
 * header and row array.
 */
package unnamed;

/**
 * The title: New game, Continue (the autosave made when quitting to the title) and Exit, with
 * the theme music.
 */
public final class TitleScreen extends GameTimer {

	private String[] labels;
	private int selected;

	public final int loadNextStep() {
		GameHud.loadLayoutAndOverlay();
		LanguageStrings strings = new LanguageStrings();
		labels = new String[] {strings.getString(38), strings.getString(39), strings.getString(40)};
		strings.release();
		selected = 0;
		if (AppContext.volumeIndex != 4 && !AppContext.musicPlayer.isPlaying())
			AppContext.musicPlayer.playTrack(16);
		return 0;
	}

	public final void onLeave() {
		AppContext.musicPlayer.stop();
		labels = null;
	}

	public final void onKeyDown(int keyBit) {
		switch (keyBit) {
		case 32768:
			// Adding 2 modulo 3 steps back with wraparound, so from 0 the selection goes to 2.
			selected = (selected + 2) % 3;
			break;

		case 65536:
			selected = (selected + 1) % 3;
			break;

		case 4096:
		case 131072:
			// Both confirming keys act the same way.
			if (selected == 0) {
				// A new game loads character 0 afresh, resets chapter, stage and play time, and
				// opens screen 6, where the story begins.
				AppContext.player = Loader.loadCharacter(0, "/data/text/characters.txt");
				AppContext.player.chapter = 1;
				AppContext.player.storyStage = 0;
				AppContext.playTime = 0L;
				AppContext.savedScreen = -1;
				AppContext.screens.setScreen(6);
			} else if (selected == 1) {
				// Continue moves on only when slot 5 loads. If loading fails, the title stays as
				// it was.
				if (AppContext.loadSlot(5)) {
					AppContext.savedScreen = -1;
					AppContext.screens.setScreen(4);
				}
			} else {
				// The music is stopped before the MIDlet reports itself destroyed.
				AppContext.musicPlayer.stop();
				AppContext.midlet.notifyDestroyed();
			}
			break;
		}
	}

	public final void onKeyUp(int keyBit) {
	}

	public final void onFlagsCleared(long clearedFlags) {
		if (clearedFlags == 2 && AppContext.volumeIndex != 4 && !AppContext.musicPlayer.isPlaying())
			AppContext.musicPlayer.playTrack(16);
	}

	public final void onFrame() {
	}

	public final void paintForeground() {
		drawMenu(null, labels, selected);
	}

	public final void paintBackground() {
		GameHud.drawBackgroundTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
	}

	/**
	 * Draws an optional header panel and one panel per row, centred on the screen, the selected
	 * row highlighted.
	 */
	static void drawMenu(String header, String[] rows, int selected) {
		int height = TextDrawer.lineHeight() + 2 * GameHud.panelSpacing;
		// The first row starts half the block's height above the centre. For 3 rows with no
		// header, a screen height of 320 and a row pitch of 24, y = 160 - 3 * 24 / 2 = 124.
		int y = AppContext.screenHeight / 2 - (rows.length + (header != null ? 1 : 0)) * (height + GameHud.gapSize) / 2;
		int right = AppContext.screenWidth - GameHud.panelLeftX;
		// The header, when present, is drawn as row -1. No selection index matches -1, so the
		// header is always a plain bevel panel.
		for (int i = header != null ? -1 : 0; i < rows.length; i++) {
			String text = i < 0 ? header : rows[i];
			if (i == selected)
				GameHud.drawHighlightPanel(y, GameHud.panelLeftX, y + height, right, AppContext.graphics);
			else
				GameHud.drawBevelPanel(y, GameHud.panelLeftX, y + height, right, AppContext.graphics);
			TextDrawer.drawText(text, AppContext.screenWidth / 2 - TextDrawer.textWidth(text) / 2, y + GameHud.panelSpacing);
			y += height + GameHud.gapSize;
		}
	}
}
