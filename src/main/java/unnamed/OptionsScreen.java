/*
 * Gives every GameTimer hook an empty body, so this screen reacts to no key, cleared flag or frame
 * and paints nothing; loadNextStep always returns 0.
 */
package unnamed;

/**
 * Screen 1 of GameStateManager; nothing in the game opens it.
 */
public final class OptionsScreen extends GameTimer {

    public final int loadNextStep() {
        return 0;
    }

    public final void onLeave() {
    }

    public final void onKeyDown(int keyBit) {
    }

    public final void onKeyUp(int keyBit) {
    }

    public final void onFlagsCleared(long clearedFlags) {
    }

    public final void onFrame() {
    }

    public final void paintForeground() {
    }

    public final void paintBackground() {
    }
}
