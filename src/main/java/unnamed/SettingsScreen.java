/*
 * Runs the settings choice as a screen. loadNextStep builds the texts, the tab labels and the two
 * option rows, and starts the theme when sound is on. onKeyDown moves the selection, changes the
 * volume or vibration and rebuilds the rows. onLeave stops the music and drops the tables. Volume
 * index 4 counts as off throughout, so every music start checks it first.
 */
package unnamed;

/**
 * The sound and vibration choice between two story scenes, as on the hub's settings panel; the
 * left soft key goes on to the story.
 */
public final class SettingsScreen extends GameTimer {

	private TextTable texts;
	private String[] options;
	private String[] tabLabels;
	private int selected;

	public final int loadNextStep() {
		GameHud.loadLayoutAndOverlay();
		texts = new TextTable();
		LanguageStrings strings = new LanguageStrings();
		// The tab labels come from two tables. The LanguageStrings table is released at once, but
		// texts is kept because updateOptions reads it on every change.
		tabLabels = new String[] {strings.getString(28), texts.getText(63), ""};
		strings.release();
		options = new String[2];
		updateOptions();
		selected = 0;
		if (AppContext.volumeIndex != 4 && !AppContext.musicPlayer.isPlaying())
			AppContext.musicPlayer.playTrack(16);
		return 0;
	}

	/**
	 * Rebuilds both row texts from the current settings, so it must run after each change for the
	 * menu to show that change.
	 */
	private void updateOptions() {
		if (AppContext.volumeIndex != 4)
			options[0] = texts.getText(7) + ": " + MusicPlayer.volumeLevels[AppContext.volumeIndex] + "%";
		else
			options[0] = texts.getText(8);
		options[1] = texts.getText(AppContext.vibrationOn ? 9 : 10);
	}

	public final void onLeave() {
		AppContext.musicPlayer.stop();
		if (texts != null)
			texts.release();
		texts = null;
		options = null;
		tabLabels = null;
	}

	public final void onKeyDown(int keyBit) {
		switch (keyBit) {
		case 32768:
		case 65536:
			// With two rows, 1 - selected flips between 0 and 1, so both keys move the selection
			// the same way.
			selected = 1 - selected;
			break;

		case 4096:
			// Volume steps through 0..4 (4 is off); vibration toggles and buzzes once when on.
			if (selected == 0) {
				// Adds one modulo the number of levels, so the last index wraps back to 0. Leaving
				// 4 this way restarts the theme below.
				AppContext.volumeIndex = (byte) ((AppContext.volumeIndex + 1) % MusicPlayer.volumeLevels.length);
				if (AppContext.volumeIndex == 4)
					AppContext.musicPlayer.stop();
				AppContext.applyChanges();
				if (AppContext.volumeIndex != 4 && !AppContext.musicPlayer.isPlaying())
					AppContext.musicPlayer.playTrack(16);
			} else {
				AppContext.vibrationOn = !AppContext.vibrationOn;
				if (AppContext.vibrationOn)
					AppContext.display.vibrate(100);
				AppContext.applyChanges();
			}
			updateOptions();
			break;

		case 131072:
			// Screen 6 is the story, which this key goes on to.
			AppContext.screens.setScreen(6);
			break;
		}
	}

	public final void onKeyUp(int keyBit) {
	}

	/**
	 * Restarts the theme when exactly the value 2 is cleared, as long as sound is not off and
	 * nothing is playing.
	 */
	public final void onFlagsCleared(long clearedFlags) {
		if (clearedFlags == 2 && AppContext.volumeIndex != 4 && !AppContext.musicPlayer.isPlaying())
			AppContext.musicPlayer.playTrack(16);
	}

	public final void onFrame() {
	}

	public final void paintForeground() {
		TitleScreen.drawMenu(texts.getText(6), options, selected);
		// The held-key bits light each tab button while its key is down.
		GameHud.drawTabButtons(tabLabels, (heldKeys & 131072) != 0, (heldKeys & 4096) != 0, false);
	}

	public final void paintBackground() {
		GameHud.drawBackgroundTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
	}
}
