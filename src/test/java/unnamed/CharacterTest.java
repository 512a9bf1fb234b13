/*
 * Checks the screens of the character tab by driving a running game through Emulator. Each test
 * method starts a fresh game and calls one static body inside the game's class loader. That lets
 * the body read the live AppContext and screen objects, often through their private fields. The
 * bodies reach the screens through openCharacterTab and openSkills, press keys as a player would,
 * and compare what the screens hold with the player's own values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** The status and skill screens opened from the hub's character tab. */
public class CharacterTest {
    @Test
    public void statusScreenListsThePlayersValues() throws Throwable {
        // Runs statusScreen in its own emulated game. Exceptions and failed assertions from the
        // static body are rethrown here.
        Emulator.run(CharacterTest.class, "statusScreen");
    }

    @Test
    public void skillsAreLearnedAndUpgradedWithSkillPoints() throws Throwable {
        Emulator.run(CharacterTest.class, "skills");
    }

    @Test
    public void attributesAreRaisedWithAttributePoints() throws Throwable {
        Emulator.run(CharacterTest.class, "attributes");
    }

    public static void statusScreen() {
        openCharacterTab();
        Emulator.press(Emulator.FIRE);
        final GameTimer screen = Emulator.waitFor(CharacterScreen.class);
        final Combatant p = AppContext.player;
        // menu is a private field, so its labels and values are read by reflection.
        final String[] labels = (String[]) Emulator.field(Emulator.field(screen, "menu"), "labels");
        final String[] values = (String[]) Emulator.field(Emulator.field(screen, "menu"), "values");
        assertEquals(8, labels.length);
        for (int i = 0; i < labels.length; i++) {
            // The "<ERROR" prefix is the placeholder the text tables fill in when their file
            // cannot be read, so this check catches unreadable texts.
            assertFalse(labels[i], labels[i].length() == 0 || labels[i].startsWith("<ERROR"));
        }
        // For a new player, the first value shown is expected to be "1".
        assertEquals("1", values[0]);
        assertEquals(p.getMaxHp() + "", values[1]);
        assertEquals(p.stats.getMaxMp() + "", values[2]);
        assertEquals(p.getAttack() + "", values[3]);
        assertEquals(p.getDefense() + "", values[4]);
        assertTrue(p.getAttack() > 0 && p.getDefense() > 0 && p.stats.mp > 0);
        // The right soft key leaves the status screen for the hub.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(GameMenuScreen.class);
    }

    /**
     * The two one-time notices, learning a charm, refusing without a skill point, and upgrading a
     * learned charm to its next level once the player is high enough.
     */
    public static void skills() {
        final CharacterMenuScreen screen = openSkills();
        final Combatant p = AppContext.player;
        final ItemListView[] slots = (ItemListView[]) Emulator.field(screen, "slots");
        // Slot lists 3 and 4 must hold one entry for each charm and each relic.
        assertEquals(p.charms.length, slots[3].getItemCount());
        assertEquals(p.relics.length, slots[4].getItemCount());

        // Selects the second charm and confirms. Learning it takes the player's skill point and
        // leaves none. The next FIRE closes the result.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(p.charms[1].learned);
        assertEquals(0, p.stats.skillPoints);
        Emulator.press(Emulator.FIRE);

        // At level 3 with no skill points, confirming the third charm is refused. The screen goes
        // to state 1 and the charm stays unlearned.
        p.stats.level = 3;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.field(screen, "state"));
        assertFalse(p.charms[2].learned);

        // With one point given back, two steps up reach the first charm. Its entry becomes charm
        // id 1 at skill level 2, and the list keeps that entry selected.
        p.stats.skillPoints = 1;
        Emulator.press(Emulator.UP, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, p.charms[0].id);
        assertEquals(2, p.charms[0].skillLevel);
        assertTrue(p.charms[0].learned);
        assertEquals(0, p.stats.skillPoints);
        assertTrue(slots[3].getSelected() == p.charms[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Back on the hub and into the skills screen again, no notice shows, because the hint bits
        // set the first time keep the notices away.
        Emulator.waitFor(GameMenuScreen.class);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.field(Emulator.waitFor(CharacterMenuScreen.class), "messageShowing"));
    }

    /** Each attribute point raises the chosen attribute by one; with none left nothing is offered. */
    public static void attributes() {
        final CharacterMenuScreen screen = openSkills();
        final Map stats = AppContext.player.stats;
        // Two steps right reach the attributes. Each FIRE, LEFT_SOFT, FIRE round raises one
        // attribute: strength first, then dexterity after DOWN.
        Emulator.press(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        assertEquals("4", stats.getStrength());
        assertEquals("4", stats.getDexterity());
        assertEquals(0, stats.attributePoints);
        assertEquals("4", ((String[]) Emulator.field(Emulator.field(screen, "attributeMenu"), "values"))[1]);
        Emulator.press(Emulator.FIRE);
        // With no attribute points left, choosing again leads to state 1, the same state as the
        // refused charm.
        assertEquals(1, Emulator.field(screen, "state"));
    }

    /** From chapter 1's map: close the opening panels and the hint, then step right to the character tab. */
    private static void openCharacterTab() {
        Emulator.newGame();
        Emulator.press(Emulator.FIRE, 3);
        Emulator.press(Emulator.RIGHT, 2);
    }

    /** Opens the skills screen and checks that its two one-time notices show once each. */
    private static CharacterMenuScreen openSkills() {
        openCharacterTab();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        final CharacterMenuScreen screen = (CharacterMenuScreen) Emulator.waitFor(CharacterMenuScreen.class);
        final SkillLang texts = new SkillLang();
        assertEquals(texts.getString(43), Emulator.field(Emulator.field(screen, "messageBox"), "text"));
        Emulator.press(Emulator.FIRE);
        assertEquals(texts.getString(44), Emulator.field(Emulator.field(screen, "messageBox"), "text"));
        // Both notices leave their bits in shownHints, so the two bits of 0xa0 must both be set.
        assertEquals(0xa0, AppContext.player.shownHints & 0xa0);
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.field(screen, "messageShowing"));
        return screen;
    }
}
