/*
 * Tests GameMenuScreen's event rules in two ways. rules calls the private static checks by
 * reflection on events built from .map-style field strings. flagsAndRewards puts one such event in
 * the current zone, opens a tab so the hub tries to start it, and then reads the player's state.
 * Both bodies run inside a fresh emulated game through Emulator.run.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.HubTest.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Which map events may start, what they give, and the advance past the last chapter. */
public class EventRulesTest {
    @Test public void conditionsGoldStepAndLastChapter() throws Throwable { run(EventRulesTest.class, "rules"); }
    @Test public void flagsAndRewardsOnTheMap() throws Throwable { run(EventRulesTest.class, "flagsAndRewards"); }

    /** An event of action type 3 with the fields named as in the .map files. */
    static Enemy event(String fields) {
        Enemy e = new Enemy((byte) 0, (byte) 3);
        // Splitting on a space or '=' turns "a=1 b=2" into a, 1, b, 2, so names and values
        // alternate. Every name needs a value after it.
        String[] pairs = fields.split("[ =]");
        for (int i = 0; i < pairs.length; i += 2) e.set(pairs[i], pairs[i + 1]);
        return e;
    }

    /** Runs one of GameMenuScreen's private static rules. */
    static Object call(String rule, Enemy e) throws Exception {
        // A null event selects the rule that takes no arguments, such as advanceChapter.
        Method m = e == null ? GameMenuScreen.class.getDeclaredMethod(rule) : GameMenuScreen.class.getDeclaredMethod(rule, Enemy.class);
        m.setAccessible(true);
        return e == null ? m.invoke(null) : m.invoke(null, e);
    }

    static void check(String rule, boolean passes, String... events) throws Exception {
        // The event string is the failure message, so a failure names the case that went wrong.
        for (int i = 0; i < events.length; i++) assertEquals(events[i], Boolean.valueOf(passes), call(rule, event(events[i])));
    }

    /** The new game's player: weapon 0, armour 0, skill 0 twice, no idol, 20 gold. */
    public static void rules() throws Exception {
        waitFor(TitleScreen.class);
        // The player is loaded directly, without a new game, so only the character data decides
        // these checks.
        Combatant p = AppContext.player = Loader.loadCharacter(0, "/data/text/characters.txt");
        String c = "passesConditionCheck", g = "passesGoldCheck", s = "passesSideQuestCheck";
        check(c, true, "conditionType=-1", "conditionType=4 negateCondition=1", "conditionType=3 conditionValue=1",
                "conditionType=2 conditionValue=1", "conditionType=0 conditionValue=2");
        check(c, false, "conditionType=4", "conditionType=3 conditionId=5", "conditionType=2 conditionValue=2",
                "conditionType=0 conditionValue=3", "conditionType=1", "conditionType=6");
        // With 20 gold, a requirement of 20 passes and 21 fails. A negative requirement passes
        // only when gold is below its size, so -21 passes and -20 fails.
        check(g, true, "goldRequirement=0", "goldRequirement=20", "goldRequirement=-21");
        check(g, false, "goldRequirement=21", "goldRequirement=-20");
        check(s, false, "resultType=2 requiredEventId=0");
        check(s, true, "resultType=2 requiredEventId=0 actionType=5", "resultType=1 requiredEventId=0");
        // Setting sideQuest to 0 lets through the same event that failed before.
        p.sideQuest = 0;
        check(s, true, "resultType=2 requiredEventId=0");

        // At chapter 9, advanceChapter changes neither the chapter, the flags nor
        // pendingTransition.
        p.chapter = 9;
        p.eventFlags = 5;
        call("advanceChapter", null);
        assertEquals("9 5 false", p.chapter + " " + p.eventFlags + " " + AppContext.pendingTransition);
    }

    /** Whether the zone event starts when a tab opens: its dialog shows instead of the tab. */
    static boolean starts(Enemy e) {
        Zone zone = map().zone;
        // The event is the zone's only one just for this key press. It is removed at once so it
        // cannot start again later.
        zone.events = new Enemy[] {e};
        keys(RIGHT);
        zone.events = null;
        // Panel 1 means the tab itself opened, so any other panel means the event took over.
        return panel() != 1;
    }

    static void back() {
        // A tab is left with LEFT and an event dialog with FIRE. Both must end on panel 0.
        keys(panel() == 1 ? LEFT : FIRE);
        closeHint();
        assertEquals(0, panel());
    }

    public static void flagsAndRewards() {
        Combatant p = start();
        Enemy e = event("requiredFlags=64");
        assertFalse(starts(e));
        back();
        p.eventFlags |= 64;
        assertTrue(starts(e));
        back();
        // A forbidden bit that the player holds blocks the event again, even with the required
        // flag present.
        e.forbiddenFlags = 1;
        assertFalse(starts(e));
        back();
        assertTrue(starts(event("effectType=2 effectId=1 effectCount=1")));
        // The charm reward is appended as the last charm, and summons stay null.
        assertEquals("1 null", p.charms[p.charms.length - 1].id + " " + p.summons);
        back();
        assertTrue(starts(event("effectType=1 effectId=0 effectCount=1 isItem=1")));
        assertNull(p.armors);
        back();
        int gold = p.stats.gold;
        // The gold change is net: 5 given and 2 taken makes 3 more. The summon and flag 128 are
        // added as well.
        assertTrue(starts(event("actionType=4 goldReward=5 goldAdjust=-2 experienceReward=1 flagMask=128 summonIds=1")));
        assertEquals((gold + 3) + " 1 128", p.stats.gold + " " + p.summons[0].id + " " + (p.eventFlags & 128));
        expect(13, FIRE);
        // The report names the gross 5 gold, not the net 3.
        assertTrue(text().indexOf("5 gold") > 0);
        back();
    }
}
