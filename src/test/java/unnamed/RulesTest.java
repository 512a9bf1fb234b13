package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Rules of the player's stats and items that need no screen. */
public class RulesTest {
    private static Combatant character() {
        final Combatant c = new Combatant(0, 0, 0, 0);
        c.stats = new Map();
        c.stats.level = 1;
        c.resetStats();
        return c;
    }

    /** Equipment bonuses go on once when equipped and come off once when it is taken off or swapped. */
    @Test
    public void equipmentBonusesAreAppliedAndTakenBackOnce() {
        final Combatant c = character();
        c.addWeapon(ItemFactory.createWeapon(10));
        c.addWeapon(ItemFactory.createWeapon(25));
        assertEquals(1, c.stats.attackBuff);
        assertEquals(0, c.stats.defenseBuff);
        c.weapons[1].equip(c);
        c.weapons[1].equip(c);
        assertEquals(2, c.stats.attackBuff);
        assertEquals(2, c.stats.defenseBuff);
        assertSame(c.weapons[1], c.getCurrentWeapon());
        c.weapons[1].unequip(c);
        c.weapons[1].unequip(c);
        assertEquals(0, c.stats.attackBuff + c.stats.defenseBuff);
        c.weapons[1].equip(c);
        c.removeWeapon(25);
        assertEquals(1, c.stats.attackBuff);
        assertEquals(0, c.stats.defenseBuff);

        c.addArmor(ItemFactory.createArmor(1));
        c.addArmor(ItemFactory.createArmor(3));
        assertEquals(1, c.stats.defenseBuff);
        c.armors[1].equip(c);
        assertEquals(3, c.stats.defenseBuff);
        c.removeArmor(3);
        assertEquals(1, c.stats.defenseBuff);

        c.addSummon(ItemFactory.createSummon(0));
        c.addSummon(ItemFactory.createSummon(0));
        assertEquals(4, c.stats.attackBuff);
        c.removeSummon(0);
        assertEquals(1, c.stats.attackBuff);
    }

    /** Every charm and relic chain runs back to its first level and on to -1, one level a step. */
    @Test
    public void skillChainsEndInMinusOne() {
        final TimedEffect[] charms = ItemFactory.allCharms();
        for (int i = 0; i < charms.length; i++) {
            TimedEffect c = charms[i];
            for (int steps = 0; c.previousLevelId != -1; steps++) {
                final TimedEffect previous = ItemFactory.createCharm(c.previousLevelId);
                assertTrue(steps < charms.length && previous.nextLevelId == c.id && previous.skillLevel == c.skillLevel - 1);
                c = previous;
            }
            assertEquals(1, c.skillLevel);
            for (int steps = 0; c.nextLevelId != -1; steps++) {
                final TimedEffect next = ItemFactory.createCharm(c.nextLevelId);
                assertTrue(steps < charms.length && next.previousLevelId == c.id && next.level > c.level);
                c = next;
            }
        }
        final Modifier[] relics = ItemFactory.allRelics();
        for (int i = 0; i < relics.length; i++) {
            Modifier r = relics[i];
            for (int steps = 0; r.previousLevelId != -1; steps++) {
                final Modifier previous = ItemFactory.createRelic(r.previousLevelId);
                assertTrue(steps < relics.length && previous.nextLevelId == r.id && previous.skillLevel == r.skillLevel - 1);
                r = previous;
            }
            assertEquals(1, r.skillLevel);
            for (int steps = 0; r.nextLevelId != -1; steps++) {
                final Modifier next = ItemFactory.createRelic(r.nextLevelId);
                assertTrue(steps < relics.length && next.previousLevelId == r.id && next.level > r.level);
                r = next;
            }
        }
    }

    /** Without skills, relics or a charm it can pay for, every AI type falls back to charm 0. */
    @Test
    public void aiFallsBackToTheFirstCharm() {
        final Combatant c = character();
        for (int seed = 0; seed < 40; seed++) {
            AppContext.random = new Random(seed);
            assertSame(ItemFactory.createCharm(0), ActionPicker.selectAction(c, seed % 6));
        }
        c.addCharm(ItemFactory.createCharm(3));
        c.charms[0].activate();
        c.stats.setLuck(0);
        for (int seed = 0; seed < 40; seed++) {
            AppContext.random = new Random(seed);
            assertSame(ItemFactory.createCharm(0), ActionPicker.selectAction(c, seed % 6));
        }
    }

    /**
     * Stashing the inventory zeroes the level but keeps the experience: gaining none while stashed
     * must not raise it, and the restore gives back the stashed level plus those gained meanwhile.
     */
    @Test
    public void stashedLevelComesBackWithTheLevelsGainedSince() {
        final Combatant c = character();
        c.stats.level = 4;
        c.stats.addExperience(35);
        c.stashInventory();
        c.stats.addExperience(0);
        assertEquals(0, c.stats.level);
        c.stats.addExperience(10);
        c.restoreInventory();
        assertEquals(5, c.stats.level);
        assertEquals(5, c.stats.experience);
        assertEquals(1, c.stats.skillPoints);
    }

    /** A relic whose bonuses are negative changes nothing on apply, so its revert takes nothing back. */
    @Test
    public void revertingARelicUndoesOnlyWhatItApplied() {
        final Combatant user = character();
        final Combatant target = character();
        final Modifier relic = new Modifier(9, "", "", 0, 0, 0, 1, -1, 10, 90, 0, 0, -3, -2, 0, 0, 0, false, false, 0, 2, 0, 1, -1, -1);
        relic.apply(user, target);
        relic.revert(user, target);
        assertEquals(0, user.stats.attackBuff + user.stats.defenseBuff);
        assertEquals(0, user.attackChange + user.defenseChange);
    }

    /** An hp drain as large as the target's hp heals the user by that hp. */
    @Test
    public void aDrainBeyondTheTargetsHpHealsTheUser() {
        final Combatant user = character();
        final Combatant target = character();
        final StatusEffect drain = new StatusEffect(9, "", "", 0, 0, 0, 1, 0, 5, 0, 0, 1000, 0, 0, 0, 0, 0);
        drain.apply(user, target, 0);
        assertEquals(-target.getHp(), user.pendingHpLoss);
        assertEquals(1000, target.pendingHpLoss);
    }

    /** Stepping back through an empty charm or item list leaves a selection that a later entry fills. */
    @Test
    public void stepsBackOverAnEmptyListSelectTheFirstLaterEntry() {
        final Combatant c = character();
        c.previousSkill();
        c.previousCharm();
        c.addSkill(ItemFactory.createSkill(0));
        c.addCharm(ItemFactory.createCharm(0));
        c.charms[0].activate();
        assertSame(c.skills[0], c.getSelectedSkillItem());
        assertSame(c.charms[0], c.getSelectedCharm());
    }

    /** A charm with a turn cost is refused until that many rounds have passed. */
    @Test
    public void aCharmWithATurnCostWaitsThatManyRounds() {
        AppContext.random = new Random(1);
        final Combatant c = character();
        c.target = character();
        c.addCharm(new TimedEffect(9, "", "", 0, 0, 0, 1, -1, 10, 90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, 0, 0, 2, 1, -1, -1));
        final TimedEffect charm = c.charms[0];
        charm.activate();
        charm.apply(c, c.target, 0);
        c.tickAll();
        assertEquals(5, c.tryAddAction(charm));
        c.tickAll();
        assertEquals(0, c.tryAddAction(charm));
    }
}
