/*
 * Manages switching between numbered screens and forwards frames and keys to whichever one is
 * active, using a three-phase state held in state. setScreen only queues a screen in nextScreen.
 * Each later update call then moves one phase: it runs onLeave on the old screen, installs the new
 * one and polls its loading until start can run, and from then on calls the per-frame methods. Key
 * events reach the screen only while it is running and the manager is not paused. While paused,
 * every update call draws a full-screen resume prompt.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public final class GameStateManager {
    private GameCanvas canvas;
    /**
     * Phase driven by update: 0 runs the current screen each frame, 1 tears the current screen
     * down, and 2 installs nextScreen and polls its loading until it is ready.
     */
    private short state;
    /**
     * Starts at -1 so that the first setScreen call with any id from 0 to 10 builds a new screen
     * instead of reusing one.
     */
    private int currentScreenId = -1;
    private ScreenHost host;
    private GameTimer currentScreen;
    private GameTimer nextScreen;
    public boolean paused = false;
    /**
     * Grows on every key press, pause and resume, and is never trimmed here; the text is appended
     * through AppContext.screens, not necessarily through this instance.
     */
    public String keyLog = "";
    /**
     * Reset to empty at the start of each update, so its markers show the last stage that frame
     * completed when an exception cut the frame short.
     */
    public String debugText = "";
    public int debugX;
    public int debugY;
    
    /**
     * Starts in phase 2 with no nextScreen, so update does nothing until setScreen queues a
     * screen. A non-null host gets the canvas and this manager set on it.
     */
    public GameStateManager(final GameCanvas canvas, final ScreenHost host) {
        this.state = 2;
        this.canvas = canvas;
        this.host = host;
        this.paused = false;
        if (this.host != null) {
            this.host.canvas = canvas;
            this.host.gameState = this;
        }
    }
    
    /**
     * Only queues the switch: the next update runs the old screen's onLeave, and the one after
     * that installs the new screen. Asking for the id that is already current reuses that instance
     * with its flags cleared, so it still goes through onLeave and start.
     */
    public final void setScreen(final int screenId) {
        this.state = 1;
        if (screenId == this.currentScreenId) {
            this.currentScreen.clearFlags();
            this.nextScreen = this.currentScreen;
        }
        else {
            // An id outside 0 to 10 leaves nextScreen as it was, while currentScreenId still records
            // the new id.
            switch (screenId) {
                case 0: {
                    this.nextScreen = new TitleScreen();
                    break;
                }
                case 1: {
                    this.nextScreen = new OptionsScreen();
                    break;
                }
                case 2: {
                    this.nextScreen = new GameplayScreen();
                    break;
                }
                case 3: {
                    this.nextScreen = new HelpScreen();
                    break;
                }
                case 4: {
                    this.nextScreen = new GameMenuScreen();
                    break;
                }
                case 5: {
                    this.nextScreen = new ScoreScreen();
                    break;
                }
                case 6: {
                    this.nextScreen = new StoryScreen();
                    break;
                }
                case 7: {
                    this.nextScreen = new SettingsScreen();
                    break;
                }
                case 8: {
                    this.nextScreen = new CharacterMenuScreen();
                    break;
                }
                case 9: {
                    this.nextScreen = new CharacterScreen();
                    break;
                }
                case 10: {
                    this.nextScreen = new PauseScreen();
                    break;
                }
            }
        }
        this.currentScreenId = screenId;
    }
    
    /**
     * While paused, only -5 or 53 has any effect. It unpauses and, if a screen is running, passes
     * flags (0, 2), the reverse of the pair pause passes; that key is not forwarded to the screen.
     * When not paused, keys reach the screen only in phase 0.
     */
    public final synchronized void onKeyPressed(final int keyCode) {
        if (this.paused && (keyCode == -5 || keyCode == 53)) {
            this.paused = false;
            final GameStateManager logOwner = AppContext.screens;
            logOwner.keyLog = new StringBuffer().append(logOwner.keyLog).append("kp(").append(keyCode).append(")").toString();
            if (this.currentScreen != null && this.state == 0) {
                this.currentScreen.setFlags(0L, 2L);
            }
        }
        else if (!this.paused && this.currentScreen != null && this.state == 0) {
            final GameStateManager logOwner = AppContext.screens;
            logOwner.keyLog = new StringBuffer().append(logOwner.keyLog).append("k(").append(keyCode).append(")").toString();
            this.currentScreen.setKey(keyCode);
        }
    }
    
    /**
     * Releases are forwarded even while paused, so a key held down when the game paused still gets
     * cleared.
     */
    public final synchronized void onKeyReleased(final int keyCode) {
        if (this.currentScreen != null && this.state == 0) {
            this.currentScreen.clearKey(keyCode);
        }
    }
    
    /**
     * Advances at most one phase per call. Any exception is printed and swallowed without changing
     * state, so a failure during phase 1 or 2 is retried on the next call.
     */
    public final synchronized void update() {
        this.debugText = "";
        try {
            switch (this.state) {
                case 0: {
                    // The stages always run in the order tick, onFrame, background, then
                    // foreground, and a pause skips all four.
                    if (this.currentScreen != null && !this.paused) {
                        this.currentScreen.tick();
                        this.debugText = new StringBuffer().append(this.debugText).append("u").toString();
                        this.currentScreen.onFrame();
                        this.debugText = new StringBuffer().append(this.debugText).append(" 3D").toString();
                        this.currentScreen.paintBackground();
                        this.debugText = new StringBuffer().append(this.debugText).append(" 2D").toString();
                        this.currentScreen.paintForeground();
                        this.debugText = new StringBuffer().append(this.debugText).append(" ok").toString();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.currentScreen != null) {
                        // The host is loaded before the outgoing screen's onLeave runs and
                        // unloaded again in state 2.
                        if (this.host != null && !this.host.loaded) {
                            this.host.load();
                        }
                        this.currentScreen.onLeave();
                    }
                    // Cleared even when there was no screen, so the next call in phase 2 always
                    // picks up nextScreen.
                    this.currentScreen = null;
                    this.state = 2;
                    break;
                }
                case 2: {
                    // If nextScreen is null, currentScreen stays null and the manager waits in
                    // phase 2 until setScreen supplies a screen.
                    this.currentScreen = this.nextScreen;
                    if (this.currentScreen != null) {
                        this.currentScreen.clearKeys();
                        // A positive loadNextStep keeps the manager in state 2, and every later update
                        // repeats clearKeys and this check until it drops to 0 or below.
                        if (this.currentScreen.loadNextStep() <= 0) {
                            if (this.host != null) {
                                this.host.unload();
                            }
                            // start runs once, after loading has finished and the host has
                            // unloaded; from here on, frames and keys reach the screen.
                            this.currentScreen.start();
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            // Runs after whichever phase step ran, so the prompt covers that frame on every update
            // while paused.
            if (this.paused) {
                this.debugText = new StringBuffer().append(this.debugText).append(" p1").toString();
                this.debugText = new StringBuffer().append(this.debugText).append(" p2").toString();
                this.drawPauseMenu();
                this.debugText = new StringBuffer().append(this.debugText).append(" p3").toString();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final synchronized void pause() {
        if (!this.paused && !AppContext.loading) {
            final GameStateManager logOwner = AppContext.screens;
            logOwner.keyLog = new StringBuffer().append(logOwner.keyLog).append("p").toString();
            this.paused = true;
            if (AppContext.musicPlayer != null) {
                AppContext.musicPlayer.stop();
            }
            if (this.currentScreen != null) {
                this.currentScreen.setFlags(2L, 0L);
            }
            final GameStateManager logOwnerAfter = AppContext.screens;
            logOwnerAfter.keyLog = new StringBuffer().append(logOwnerAfter.keyLog).append("ok").toString();
        }
    }
    
    /**
     * Clears to black and writes the resume label in white, centred horizontally with its top at
     * mid-height (anchor 17 is HCENTER | TOP). The path tested is a constant ending in gb/, so the
     * first branch is the one taken.
     */
    public final void drawPauseMenu() {
        AppContext.graphics.setColor(0);
        AppContext.graphics.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        AppContext.graphics.setColor(16777215);
        if ("/data/lang/gb/".endsWith("gb/")) {
            AppContext.graphics.drawString("RESUME", AppContext.screenWidth / 2, AppContext.screenHeight / 2, 17);
        }
        else
			if ("/data/lang/gb/".endsWith("de/")) {
				AppContext.graphics.drawString("FORTSETZEN", AppContext.screenWidth / 2, AppContext.screenHeight / 2, 17);
			}
			else
				if ("/data/lang/gb/".endsWith("es/")) {
					AppContext.graphics.drawString("CONTINUAR", AppContext.screenWidth / 2, AppContext.screenHeight / 2, 17);
				}
				else
					if ("/data/lang/gb/".endsWith("fr/")) {
						AppContext.graphics.drawString("CONTINUER", AppContext.screenWidth / 2, AppContext.screenHeight / 2, 17);
					}
					else
						if ("/data/lang/gb/".endsWith("it/")) {
							AppContext.graphics.drawString("CONTINUARE", AppContext.screenWidth / 2, AppContext.screenHeight / 2, 17);
						}
						else {
							AppContext.graphics.drawString("RESUME", AppContext.screenWidth / 2, AppContext.screenHeight / 2, 17);
						}
        // Pushes the GameCanvas off-screen buffer to the display, because this method can run
        // outside the normal frame drawing.
        this.canvas.flushGraphics();
    }
}
