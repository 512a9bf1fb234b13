package unnamed;

/**
 * Screen 1 of GameStateManager; nothing in the game opens it.
 */
public final class OptionsScreen extends GameTimer {

    public final int getState() {
        return 0;
    }

    public final void onStart() {
    }

    public final void onFlagSet(int flag) {
    }

    public final void onFlagClear(int flag) {
    }

    public final void onPulse(long mask) {
    }

    public final void onStop() {
    }

    public final void onReset() {
    }

    public final void onTick() {
    }
}
