package unnamed;

/**
 * An entry of Zone.triggers; the chapter data lists none.
 */
public final class Trigger {
    public final void dispose() {
    }
}
