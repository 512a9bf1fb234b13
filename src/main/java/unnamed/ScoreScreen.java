package unnamed;

/**
 * The shop (screen 5), opened by an event of action type 0: the inventory screen listing a fixed
 * stock, where the player buys with gold at each item's price.
 */
public final class ScoreScreen extends HelpScreen {

    public ScoreScreen() {
        super(true);
    }
}
