/*
 * Drives the map hub through the Emulator with timed key presses, reading its private fields
 * through field() to assert on the panel shown, its text and the player's state. Each test hands
 * run the name of one public static scenario below. Each scenario calls start() for a new game,
 * then alternates keys, expect, walk and travel with assertions. Every reader built on hub()
 * blocks until the hub screen is current. The dice helper swaps AppContext.random, so later rolls
 * in that scenario are fixed.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Random;

import org.junit.Test;

/** The map hub driven by keys on chapter 1's data from a new game. */
public class HubTest {
    /**
     * The string passed to run names the static scenario method of this class with that name.
     */
    @Test public void tabsQuestsHintsAndPan() throws Throwable { run(HubTest.class, "tabs"); }
    @Test public void villagePlacesRewardsAndOverLimit() throws Throwable { run(HubTest.class, "village"); }
    @Test public void offerSideQuestTravelAndFights() throws Throwable { run(HubTest.class, "journey"); }
    @Test public void scriptedChangesAndTeleport() throws Throwable { run(HubTest.class, "shrine"); }
    @Test public void endChapter() throws Throwable { run(HubTest.class, "gate"); }

    /**
     * If another screen is current, this waits for the hub before reading, so every helper below
     * can be called right after a key that leaves the hub.
     */
    static Object hub(String field) {
        GameTimer screen = screen();
        return field(screen instanceof GameMenuScreen ? screen : waitFor(GameMenuScreen.class), field);
    }
    /**
     * The panel id is the hub's boxed screen field; 0 is the village places tab that start() ends
     * on.
     */
    static int panel() { return ((Integer) hub("screen")).intValue(); }
    static String text() { return (String) field(hub("textBox"), "text"); }
    static MapView map() { return (MapView) hub("mapView"); }
    /**
     * Comparing against Boolean.TRUE makes a null field count as closed.
     */
    static boolean hint() { return Boolean.TRUE.equals(hub("hintOpen")); }

    /** Presses the keys in turn; the hub takes a key 200 ms after the last one it took. */
    static void keys(int... codes) {
        // Each key takes 30 ms down plus 270 ms after release, 300 ms in all, which is more than
        // the hub's 200 ms gap, so no press is dropped.
        for (int i = 0; i < codes.length; i++) {
            // The host is fetched again for every key because a press can switch the current
            // displayable.
            ScreenHost host = (ScreenHost) AppContext.display.getCurrent();
            host.keyPressed(codes[i]);
            sleep(30);
            host.keyReleased(codes[i]);
            sleep(270);
        }
    }

    /**
     * The panel is checked once after the last pause, with no polling, unlike waitPanel.
     */
    static void expect(int panel, int... codes) {
        keys(codes);
        assertEquals(panel, panel());
    }

    static void shows(String text) {
        // The whole displayed text is the failure message, so a miss shows what was on screen.
        assertTrue(text(), text().indexOf(text) >= 0);
    }

    /**
     * The walk must pass through panel 17 before reaching the target panel; each wait fails after
     * about 10 s.
     */
    static void walk(int panel) {
        waitPanel(17);
        waitPanel(panel);
    }

    static void closeHint() {
        // Fire is sent only when a hint is open, so this can follow any key safely whether or not
        // a hint appeared.
        if (hint()) keys(FIRE);
    }

    static void waitPanel(int id) {
        // Polls up to 100 times at 100 ms; the assert then reports the panel actually reached.
        for (int i = 0; i < 100 && panel() != id; i++) sleep(100);
        assertEquals(id, panel());
    }

    /** A new game on the village's places tab: the autosave notice, then the first hint closed. */
    static Combatant start() {
        newGame();
        expect(0, FIRE, FIRE, FIRE);
        return AppContext.player;
    }

    /** Every roll of the game's dice gives 0 (low) or its highest value. */
    static void dice(final boolean low) {
        // Only nextInt(int) is overridden: for n = 6 it gives 0 when low and 5 when high.
        AppContext.random = new Random() { public int nextInt(int n) { return low ? 0 : n - 1; } };
    }

    /** Opens travel from a tab, chooses the neighbour, walks there and waits for the next panel. */
    static void travel(int zone, int panel) {
        // Hints are closed both before and after opening travel, since either step may raise one.
        closeHint();
        keys(RIGHT_SOFT);
        closeHint();
        while (map().currentSelection != zone) keys(RIGHT);
        keys(FIRE);
        walk(panel);
        assertEquals(zone, AppContext.player.zone);
    }

    public static void tabs() {
        Combatant p = start();
        expect(18, RIGHT, DOWN, FIRE);
        closeHint();
        Object x = field(map(), "viewX");
        press(RIGHT);
        // A RIGHT press on the map tab must pan the view, raising viewX.
        assertTrue(((Integer) field(map(), "viewX")).intValue() > ((Integer) x).intValue());
        expect(1, RIGHT_SOFT);
        expect(3, RIGHT, RIGHT);
        expect(20, FIRE);
        shows("Main quest 0");
        expect(16, FIRE, DOWN, FIRE);
        shows("No side quest");
        expect(23, FIRE, DOWN, FIRE);
        shows("target 1");
        expect(6, FIRE, RIGHT, FIRE, DOWN);
        expect(5, RIGHT_SOFT, DOWN, DOWN, FIRE);
        int volume = AppContext.volumeIndex;
        keys(FIRE);
        // Confirming the volume option raises volumeIndex by one and plays track 17.
        assertEquals((volume + 1) + " 17", AppContext.volumeIndex + " " + AppContext.musicPlayer.currentTrack);
        expect(0, RIGHT_SOFT, RIGHT);
        // Returning to the places tab raises a hint and sets its bit, 8192, in shownHints.
        assertTrue(hint() && (p.shownHints & 8192) != 0);
        expect(4, FIRE, LEFT);
        expect(0, RIGHT);
        assertFalse(hint());
    }

    public static void village() {
        Combatant p = start();
        keys(FIRE);
        waitFor(ScoreScreen.class);
        keys(RIGHT_SOFT);
        closeHint();
        // With hp set to 1, the heal at panel 15 can be seen bringing it back to max.
        p.stats.setHp(1);
        expect(15, DOWN, FIRE);
        assertEquals(p.stats.getMaxHp(), p.stats.hp);
        expect(21, FIRE, DOWN, DOWN, FIRE);
        assertTrue(hub("pendingCharacterText").toString().startsWith("Guide dialog"));
        assertNotNull(hub("characterIcon"));
        while (panel() == 21) keys(FIRE);
        expect(21, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(hub("pendingCharacterText").toString().startsWith("Nothing here"));
        expect(21, FIRE, UP, UP, UP, FIRE);
        assertEquals(70, p.stats.gold);
        expect(13, FIRE);
        shows("Experience: 100");
        expect(26, FIRE);
        assertTrue(p.getEnergy() > 1);
        expect(25, FIRE);
        closeHint();
        keys(FIRE);
        closeHint();
        assertEquals("Gate", ((String[]) hub("optionLabels"))[4]);
        expect(13, DOWN, FIRE, FIRE);
        keys(FIRE);
        closeHint();
        // The crate gives five weapons, one over the limit, so leaving opens the too-many-items
        // popup.
        assertEquals(5, p.weapons.length);
        keys(RIGHT_SOFT);
        assertEquals(Boolean.TRUE, hub("tooManyItemsOpen"));
        keys(FIRE);
        waitFor(HelpScreen.class);
        keys(RIGHT_SOFT);
        closeHint();
        assertEquals(0, panel());
    }

    /**
     * Fire speeds the typewriter until it has finished; there is no limit.
     */
    static void readChoice() {
        while (!((TypewriterBox) hub("dialogPanel")).finished) keys(FIRE);
    }

    public static void journey() {
        Combatant p = start();
        expect(22, DOWN, DOWN, FIRE);
        readChoice();
        expect(0, RIGHT_SOFT);
        // Declining with RIGHT_SOFT leaves bit 2 of eventFlags clear; accepting with LEFT_SOFT
        // later sets it.
        assertEquals(0, p.eventFlags & 2);
        closeHint();
        keys(FIRE);
        readChoice();
        expect(16, LEFT_SOFT);
        assertEquals(2, p.eventFlags & 2);
        closeHint();
        keys(FIRE);
        travel(2, 21);
        assertEquals(8, p.eventFlags & 8);
        while (panel() == 21) keys(FIRE);
        expect(16, FIRE, FIRE);
        shows("Side quest done");
        assertEquals("1 -1 50", p.chapterSideQuests + " " + p.sideQuest + " " + p.stats.gold);
        keys(FIRE);
        // With low dice the trip to zone 3 stops at panel 11, and RIGHT_SOFT walks back to zone 2;
        // with high dice, FIRE then reaches zone 3.
        dice(true);
        travel(3, 11);
        keys(RIGHT_SOFT);
        walk(14);
        assertEquals(2, p.zone);
        dice(false);
        keys(FIRE);
        walk(14);
        assertEquals(3, p.zone);
        keys(RIGHT_SOFT);
        closeHint();
        expect(10, DOWN, DOWN, FIRE);
        keys(FIRE);
        waitFor(HelpScreen.class);
        keys(RIGHT_SOFT);
        closeHint();
        expect(9, DOWN, FIRE);
        keys(FIRE);
        waitFor(GameplayScreen.class);
        // The fight leaves the hub with savedScreen 12 and encounter 1.
        assertEquals("12 1", AppContext.savedScreen + " " + AppContext.encounterId);
    }

    /** Visits the selected place: the panel it opens, then whether transformed and armed. */
    static void visit(int panel, Combatant p, String state) {
        expect(panel, FIRE);
        assertEquals(state, p.transformed + " " + (p.weapons != null));
        keys(FIRE);
        closeHint();
        assertEquals(0, panel());
    }

    public static void shrine() {
        Combatant p = start();
        // UP selects the shrine; each visit to it gives a different scripted change.
        keys(UP);
        visit(21, p, "true false");
        visit(21, p, "false false");
        visit(21, p, "false true");
        visit(20, p, "false false");
        assertEquals(5, p.skills[0].id);
        visit(21, p, "false true");
        expect(0, UP, FIRE);
        // UP then FIRE teleports the player to zone 12, named Tower.
        assertEquals("12 Tower", p.zone + " " + map().zone.name);
    }

    public static void gate() {
        Combatant p = start();
        expect(8, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        expect(20, FIRE);
        shows("Chapter complete");
        keys(FIRE);
        waitFor(StoryScreen.class);
        // After the chapter ends, the chapter is 2, gold is 30 and targets is cleared.
        assertEquals("2 30 null", p.chapter + " " + p.stats.gold + " " + p.targets);
        keys(RIGHT_SOFT);
        waitFor(SettingsScreen.class);
        keys(LEFT_SOFT);
        waitFor(StoryScreen.class);
        keys(RIGHT_SOFT);
        waitFor(GameMenuScreen.class);
        assertTrue(AppContext.pendingTransition);
        keys(UP);
        // Polls up to 100 times at 100 ms for eventFlags to become 1 before the combined check.
        for (int i = 0; i < 100 && p.eventFlags != 1; i++) sleep(100);
        assertEquals("1 20 Camp", p.eventFlags + " " + panel() + " " + map().zone.name);
    }
}
