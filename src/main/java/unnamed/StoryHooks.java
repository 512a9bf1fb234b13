package unnamed;

/**
 * Called by StoryScreen when a story stage has ended, before the stage counter moves on.
 */
public final class StoryHooks {
    public static void onSceneEnd() {
    }
}
