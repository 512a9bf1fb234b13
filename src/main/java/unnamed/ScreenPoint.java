package unnamed;

/**
 * A screen position for the HUD's floating numbers.
 */
public final class ScreenPoint {
    public int x;
    public int y;

    // The third coordinate is not kept: nothing reads it.
    public ScreenPoint(int x, int y, int z) {
        this.x = x;
        this.y = y;
    }
}
