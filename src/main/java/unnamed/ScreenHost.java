package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas and game loop: every frame runs the screen manager once and shows the
 * off-screen buffer. Keys go to the manager unchanged, and hiding the canvas pauses the game.
 */
public final class ScreenHost extends GameCanvas implements Runnable {
    public GameCanvas canvas;
    public GameStateManager gameState;
    public boolean loaded;

    public ScreenHost() {
        super(false);
        setFullScreenMode(true);
    }

    public final Graphics getGraphics() {
        return super.getGraphics();
    }

    public final void run() {
        while (true) {
            final long frameStart = System.currentTimeMillis();
            gameState.update();
            flushGraphics();
            final long rest = 40L - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 1L ? rest : 1L);
            }
            catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Brackets a screen switch: while loaded, AppContext.loading keeps the game from pausing.
     */
    public final void load() {
        loaded = true;
        AppContext.loading = true;
    }

    public final void unload() {
        loaded = false;
        AppContext.loading = false;
    }

    protected final void keyPressed(final int keyCode) {
        gameState.onKeyPressed(keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        gameState.onKeyReleased(keyCode);
    }

    protected final void hideNotify() {
        gameState.pause();
    }
}
