/*
 * Plays a Cutscene: loadNextStep builds it and starts its music, onKeyDown advances or skips it
 * behind a 200-unit key guard, and onFrame updates it each frame. For two scenes of stage 4 it
 * runs a fade to black, swaps the scene while the screen is black, and fades back. When the
 * cutscene finishes, onFrame fades to full black before switching screens, and paintForeground
 * stamps the overlay row over the drawn scene.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Cutscene for the stage in player.storyStage. Once the scene has faded to black, that counter is
 * incremented and decides the next screen.
 */
public final class StoryScreen extends GameTimer {

	private Cutscene story;
	/**
	 * Set to 200 on load and after each handled key and lowered by delta every frame; keys 4096,
	 * 131072 and 262144 act only while it is below zero.
	 */
	private int timer;
	/**
	 * One screen row of black whose alpha is overlayAlpha; for example, 128 gives 0x80000000.
	 * paintForeground stamps it over every row.
	 */
	private int[] pixels;
	private int overlayAlpha;
	private boolean fading;
	/**
	 * True on the way back from black, after the scene has advanced.
	 */
	private boolean fadingBack;
	private String[] tabLabels;
	/**
	 * At the end it sends stages 2 and 3, 13 to 16, and 18 and 19 straight to screen 4, moving
	 * storyStage to 4, 17 or 20.
	 */
	private boolean skipRequested;
	/**
	 * Compared after each advance so the music restarts only when the scene's track changes; a
	 * value of -1 is never played.
	 */
	private int playingTrack;

	public final int loadNextStep() {
		GameHud.reloadLayout();
		story = new Cutscene(AppContext.player.storyStage);
		timer = 200;
		pixels = new int[AppContext.screenWidth];
		overlayAlpha = 0;
		fading = false;
		fadingBack = false;
		tabLabels = new String[3];
		LanguageStrings strings = new LanguageStrings();
		tabLabels[0] = strings.getString(28);
		tabLabels[1] = "";
		tabLabels[2] = strings.getString(29);
		skipRequested = false;
		playingTrack = story.musicTrack;
		if (AppContext.volumeIndex != 4 && playingTrack != -1 && AppContext.musicPlayer != null)
			AppContext.musicPlayer.playTrack(story.musicTrack);
		return 0;
	}

	public final void onLeave() {
		// Matches the volume check used when music is started.
		if(AppContext.volumeIndex != 4)
		  AppContext.musicPlayer.stop();
		pixels = null;
		if (story != null)
			story.dispose();
		AppContext.player.disposeView();
		story = null;
		tabLabels = null;
		System.gc();
	}

	public final void onKeyDown(int keyBit) {
		switch (keyBit) {
		case 2:
			// Returns to screen 0 only while storyStage is below 3.
			if (AppContext.player.storyStage < 3)
				AppContext.screens.setScreen(0);
			break;

		case 4096:
		case 131072:
			if (timer < 0) {
				timer = 200;
				// These scenes do not advance on the key; fading starts instead, and onFrame
				// advances them once the overlay is fully black.
				if (story != null && AppContext.player.storyStage == 4 && story.needsFade() && (story.sceneIndex == 1 || story.sceneIndex == 2)) {
					fading = true;
				} else {
					story.advance();
					if (story.musicTrack != playingTrack) {
						playingTrack = story.musicTrack;
						if (AppContext.volumeIndex != 4 && playingTrack != -1) {
						 AppContext.musicPlayer.stop();
						  AppContext.musicPlayer.playTrack(story.musicTrack);
						}
					}
				}
			}
			break;

		case 262144:
			if (timer < 0) {
				timer = 200;
				skipRequested = true;
				if (story != null)
					story.skip();
			}
			break;
		}
	}

	public final void onKeyUp(int keyBit) {
	}

	public final void onFlagsCleared(long clearedFlags) {
		if (clearedFlags == 2 && AppContext.volumeIndex != 4 && story.musicTrack != -1 && !AppContext.musicPlayer.isPlaying()) {
			AppContext.musicPlayer.playTrack(story.musicTrack);
		}
	}

	public final void onFrame() {
		timer -= delta;
		if (story != null)
			story.update((int) delta);
		// The step is half of delta but at least 1, so delta 33 moves overlayAlpha by 16 and a tiny
		// delta still progresses.
		if (fading) {
			if (fadingBack)
				overlayAlpha -= Math.max(delta / 2, 1);
			else
				overlayAlpha += Math.max(delta / 2, 1);
			// Past 255 the screen is black, so the scene advances unseen and the fade turns back
			// from 254.
			if (overlayAlpha > 255) {
				if (story != null)
					story.advance();
				fadingBack = true;
				overlayAlpha = 254;
			}
			if (overlayAlpha <= 0) {
				overlayAlpha = 0;
				fading = false;
				fadingBack = false;
			}
			// Rebuild the overlay row after every overlayAlpha change.
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = overlayAlpha << 24;
		}
		if (story.finished) {
			// A scene fade still running would take back each step below and hold the screen.
			fading = false;
			overlayAlpha += Math.max(delta / 2, 1);
			if (overlayAlpha > 255)
				overlayAlpha = 255;
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = overlayAlpha << 24;
			// With delta 33 the alpha goes 16, 32 and so on, reaching the 255 clamp on the
			// sixteenth frame before leaving.
			if (overlayAlpha < 254)
				return;
			StoryHooks.onSceneEnd();
			AppContext.player.storyStage++;
			// storyStage now holds the stage after the one just shown; unlisted stages go to
			// screen 4.
			switch (AppContext.player.storyStage) {
			default:
				AppContext.screens.setScreen(4);
				return;

			case 1:
			case 5:
				AppContext.screens.setScreen(7);
				return;

			case 2:
			case 3:
				// Without a skip, stages 2 and 3 fall through and go to screen 6.
				if (skipRequested) {
					AppContext.player.storyStage = 4;
					AppContext.screens.setScreen(4);
					return;
				}
				// fall through

			case 13:
			case 14:
			case 15:
			case 16:
				if (skipRequested) {
					AppContext.player.storyStage = 17;
					AppContext.screens.setScreen(4);
					return;
				}
				AppContext.screens.setScreen(6);
				return;

			case 9:
				AppContext.screens.setScreen(6);
				return;

			case 18:
			case 19:
				if (skipRequested) {
					AppContext.player.storyStage = 20;
					AppContext.screens.setScreen(4);
					return;
				} else {
					AppContext.screens.setScreen(6);
					return;
				}

			case 21:
				// Stages 21 and 22 share spawn column 12 and spawn index 132, differ only in
				// opponent id, and open screen 2.
				AppContext.spawnCol = 12;
				AppContext.storyOpponentId = 38;
				AppContext.spawnIndex = 132;
				AppContext.screens.setScreen(2);
				return;

			case 22:
				AppContext.spawnCol = 12;
				AppContext.storyOpponentId = 19;
				AppContext.spawnIndex = 132;
				AppContext.screens.setScreen(2);
				return;

			case 23:
				// The choice made in the cutscene picks screen 6 for 1 and screen 0 otherwise.
				if (story.getChoice() != 1) {
					AppContext.screens.setScreen(0);
					return;
				} else {
					AppContext.screens.setScreen(6);
					return;
				}

			case 24:
				AppContext.screens.setScreen(0);
				return;
			}
		}
	}

	public final void paintForeground() {
		if (story != null) {
			story.draw();
			// Stage 22 shows the scene without tab buttons.
			if (AppContext.player.storyStage == 22) {
				return;
			}
			GameHud.drawTabButtons(tabLabels, (heldKeys & 131072) != 0, (heldKeys & 4096) != 0, (heldKeys & 262144) != 0);
		}
		// The overlay is skipped while overlayAlpha is 0 or 1.
		if (overlayAlpha > 1) {
			// Drawn as an image: MicroEmulator's drawRGB writes the pixels without blending them.
			final Image row = Image.createRGBImage(pixels, AppContext.screenWidth, 1, true);
			// The same one-row image is drawn on every row, so the whole screen darkens evenly.
			for (int i = 0; i < AppContext.screenHeight; i++)
				AppContext.graphics.drawImage(row, 0, i, 0);

		}
	}

	public final void paintBackground() {
		// Clearing to black first keeps old frames from showing where the scene leaves gaps.
		AppContext.graphics.setColor(0);
		AppContext.graphics.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
		if (story != null)
			story.drawBackground();
	}
}
