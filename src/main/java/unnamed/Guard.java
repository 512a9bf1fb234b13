package unnamed;

/**
 * The shared table that Combatant, GameHud and GameMenuScreen compare their own values with before
 * each method runs: slots 0 to 7 for GameMenuScreen, 8 to 13 for Combatant and 18 to 19 for
 * GameHud. Slots 14 to 17 are unused.
 */
public final class Guard {
    public static int[] codes = {27361, 37397, 60597, 9493, 63786, 27361, 17223, 36076, 45144, 52972, 27361, 28380, 63786, 4896, 0, 0, 0, 0, 28265, 51206};
}
