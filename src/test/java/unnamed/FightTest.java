/*
 * Tests the fight screen end to end, and its rules directly. The end-to-end bodies start a new
 * game and either travel to the Hills with the random source fixed (toHills) or jump to a story
 * stage (storyFight). They then open the fight, play rounds with fightOut, and read the hub panel
 * or story stage that follows. damage, queue and choice instead build fighters from the character
 * data and call Combatant and ActionPicker directly, replacing AppContext.random wherever a draw
 * must be fixed. Every body runs in its own emulated game through Emulator.run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The fight screen as the hub and the story open it, and the fight rules it rests on. */
public class FightTest {
    @Test
    public void winGivesRewardsAndLevelUp() throws Throwable {
        // Each test starts its own emulated game, so state from one body cannot reach another.
        Emulator.run(FightTest.class, "win");
    }

    @Test
    public void lossEndsTheGame() throws Throwable {
        Emulator.run(FightTest.class, "lose");
    }

    @Test
    public void charmRelicAndItemAreUsed() throws Throwable {
        Emulator.run(FightTest.class, "useAll");
    }

    @Test
    public void storyFightReturnsToStory() throws Throwable {
        Emulator.run(FightTest.class, "story");
    }

    @Test
    public void lostStoryFightEndsTheGame() throws Throwable {
        Emulator.run(FightTest.class, "storyLoss");
    }

    @Test
    public void damageMissAndLethalHit() throws Throwable {
        Emulator.run(FightTest.class, "damage");
    }

    @Test
    public void queueLimitAndRefusals() throws Throwable {
        Emulator.run(FightTest.class, "queue");
    }

    @Test
    public void enemyChoosesByKind() throws Throwable {
        Emulator.run(FightTest.class, "choice");
    }

    public static void win() {
        // No random fight is offered on arrival. The right soft key and two FIREs lead to the
        // fight offer that open accepts.
        GameMenuScreen hub = toHills(false);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.FIRE, 2);
        GameplayScreen fight = open(hub);
        // The opponent cannot hurt the player and falls to one hit, so five queued attacks end the
        // fight.
        harmless(enemy(fight)).stats.hp = 1;
        Map stats = AppContext.player.stats;
        int gold = stats.gold;
        int reward = AppContext.activeEvent.goldReward;
        // So much experience that the win must raise the level.
        stats.experience = 1000;
        fightOut(fight, 5);
        hub = (GameMenuScreen) Emulator.waitFor(GameMenuScreen.class);
        // Panel 12 follows a win. The gold check is "at least" because the fight may pay more than
        // the event's reward.
        assertEquals(12, panel(hub));
        assertTrue(stats.gold >= gold + reward);
        // The report must name the gold actually gained, between " - " and a space.
        assertTrue(AppContext.fightReport, AppContext.fightReport.indexOf(" - " + (stats.gold - gold) + " ") >= 0);
        assertTrue(stats.level > 1);
        Emulator.press(Emulator.LEFT_SOFT);
        // The left soft key moves from the win panel to panel 26.
        assertEquals(26, panel(hub));
    }

    public static void lose() {
        GameMenuScreen hub = toHills(true);
        // With the random fight forced on arrival, the hub offers it on panel 11.
        assertEquals(11, panel(hub));
        hub = loseOut(open(hub));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(6, panel(hub));
    }

    /** Loses the fight to a strengthened opponent; the hub follows on its Defeated panel. */
    static GameMenuScreen loseOut(GameplayScreen fight) {
        // Large buffs make the opponent overwhelming, and zero attacks are queued each round, so
        // the player only takes hits until knocked out.
        enemy(fight).stats.attackBuff += 1000;
        enemy(fight).stats.magicBuff += 1000;
        fightOut(fight, 0);
        GameMenuScreen hub = (GameMenuScreen) Emulator.waitFor(GameMenuScreen.class);
        assertTrue(AppContext.player.knockedOut);
        // Panel 24 follows a defeat.
        assertEquals(24, panel(hub));
        return hub;
    }

    /** Learned beforehand: charm 3 and relic 0 (the skills screen, with skill points and an idol). */
    public static void useAll() {
        GameplayScreen fight = open(toHills(true));
        Combatant p = AppContext.player;
        harmless(enemy(fight));
        p.charms[1].activate();
        p.relics[0].activate();
        // HP 10 leaves room below the maximum for the herb's heal to show.
        p.stats.hp = 10;
        int herbs = p.skills[0].stacks;
        // One FIRE in each of three columns queues three actions: the herb, the charm and the
        // relic.
        int[] keys = {Emulator.DOWN, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE};
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
        assertEquals(3, p.pendingActions.size());
        // The herb stack shrinks when the action is queued, before the round runs.
        assertEquals(herbs - 1, p.skills[0].stacks);
        Map s = p.stats;
        int heal = p.skills[0].hpRestore;
        Emulator.press(Emulator.LEFT_SOFT);
        // Phase 1 lasts while the round plays, so the checks wait until it ends.
        while (phase(fight) == 1) {
            Emulator.sleep(50);
        }
        // Luck and MP started full, so after one round each equals the maximum minus the cost plus
        // one refill, capped at the maximum. HP is 10 plus the herb's heal plus the refill, capped
        // the same way.
        assertEquals(Math.min(s.getMaxLuck(), s.getMaxLuck() - p.charms[1].useCost + s.luckRefill()), s.luck);
        assertEquals(Math.min(s.getMaxMp(), s.getMaxMp() - p.relics[0].useCost + s.mpRefill()), s.mp);
        assertEquals(Math.min(s.getMaxHp(), 10 + heal + Map.hpRefill()), s.hp);
        // A sixth action is refused with the queue-full text; the right soft key takes one back.
        Emulator.press(Emulator.LEFT, 2);
        Emulator.press(Emulator.UP);
        // Six presses on one entry: five fill the queue, and the sixth is refused and records
        // effect 10.
        Emulator.press(Emulator.FIRE, 6);
        assertEquals(5, p.pendingActions.size());
        assertTrue(effect(p, 10));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, p.pendingActions.size());
    }

    /** From a new game to the story's first fight, stage 20's scene ended with the left soft key. */
    static GameplayScreen storyFight() {
        Emulator.newGame();
        // Setting stage 20 and reopening screen 6 starts the story there. Ending its scene with
        // the left soft key opens its fight.
        AppContext.player.storyStage = 20;
        AppContext.screens.setScreen(6);
        Emulator.waitFor(StoryScreen.class);
        Emulator.press(Emulator.LEFT_SOFT);
        return (GameplayScreen) Emulator.waitFor(GameplayScreen.class);
    }

    public static void story() {
        GameplayScreen fight = storyFight();
        Combatant enemy = enemy(fight);
        // The story's opponent is built from character 38.
        assertEquals(Loader.loadCharacter(38, "/data/text/characters.txt").stats.level, enemy.stats.level);
        harmless(enemy).stats.hp = 1;
        fightOut(fight, 5);
        Emulator.waitFor(StoryScreen.class);
        // Winning moves the story on by one stage and returns to the story screen.
        assertEquals(21, AppContext.player.storyStage);
    }

    public static void storyLoss() {
        loseOut(storyFight());
    }

    public static void damage() {
        // Two fresh copies of character 1, set to target each other, used outside any screen.
        Combatant a = fighter();
        Combatant d = fighter();
        a.target = d;
        d.target = a;
        TimedEffect charm = ItemFactory.createCharm(0).copy();
        charm.power = 10;
        // A defence far above the charm's chance makes the draw fail: a miss, told by effect 6.
        d.stats.defenseBuff = 100000;
        a.pendingActions.addElement(charm);
        // Result 1 is the miss. Effect 6 is recorded on the attacker, and d keeps full HP.
        assertEquals(1, a.performAction(false, 0));
        a.applyPendingEffects();
        d.applyPendingEffects();
        assertTrue(effect(a, 6));
        assertEquals(d.stats.getMaxHp(), d.stats.hp);
        d.stats.defenseBuff = 0;
        // No variation and no critical hit from here on.
        AppContext.random = new Random() {
            public int nextInt(int n) {
                // Bounds of 3 and 100 return n - 1 and any other bound returns 0, so every draw in
                // the rest of this body is fixed.
                return n == 3 || n == 100 ? n - 1 : 0;
            }
        };
        // Shifts the buff by the gap between 40 and the present attack. With power 10 the charm
        // then takes 4 HP. The weapon raises that to 6, and the defender's armour lowers it to 5.
        a.stats.attackBuff += 40 - a.stats.attack();
        assertEquals(4, hit(a, d, charm));
        a.weapons = new Chest[] {new Chest(0, "", 1, 0, 0, 0, 0, 15, 10, 0, false)};
        assertEquals(6, hit(a, d, charm));
        d.armors = new Armor[] {new Armor(0, "", 1, 0, 0, 0, 0, 12, 10, 0, false)};
        assertEquals(5, hit(a, d, charm));
        // A hit taking all HP left is lethal (7) and marks the target; one short of it is not.
        d.stats.hp = 6;
        // Weapon and armour stay on, so each hit takes 5. From 6 HP one point is left and the
        // result is 4, an ordinary hit. From 5 HP it reaches 0, the result is 7, and the target is
        // knocked out.
        assertEquals(4, a.performAction(true, 0));
        d.applyPendingEffects();
        assertFalse(d.knockedOut);
        d.stats.hp = 5;
        assertEquals(7, a.performAction(true, 0));
        d.applyPendingEffects();
        assertEquals(0, d.getHp());
        assertTrue(d.knockedOut);
    }

    public static void queue() {
        Combatant c = fighter();
        TimedEffect charm = ItemFactory.createCharm(0);
        for (int i = 0; i < 5; i++) {
            // Five actions fill the queue, and the sixth call returns 1.
            assertEquals(0, c.tryAddAction(charm));
        }
        assertEquals(1, c.tryAddAction(charm));
        c.removeAllActions();
        TimedEffect dear = charm.copy();
        dear.useCost = c.getLuck() + 1;
        // Each refusal has its own code and effect: 2 and 8 for too little luck, 3 and 9 for too
        // little spirit, 4 and 11 while blockAmount is set, 4 and 12 while stunTurns is set.
        assertEquals(2, c.tryAddAction(dear));
        assertTrue(effect(c, 8));
        Modifier relic = ItemFactory.createRelic(0).copy();
        relic.useCost = c.getSpirit() + 1;
        assertEquals(3, c.tryAddAction(relic));
        assertTrue(effect(c, 9));
        relic.useCost = 0;
        c.blockAmount = 1;
        assertEquals(4, c.tryAddAction(relic));
        assertTrue(effect(c, 11));
        c.stunTurns = 1;
        assertEquals(4, c.tryAddAction(charm));
        assertTrue(effect(c, 12));
        // None of the refused actions entered the queue.
        assertEquals(0, c.pendingActions.size());
        // An item is used up when it is queued.
        c.skills = null;
        // The two copies of skill 0 stack on one entry. Each queue call takes one, and the last
        // leaves no active skills.
        c.addSkill(ItemFactory.createSkill(0));
        c.addSkill(ItemFactory.createSkill(0));
        assertEquals(0, c.tryAddAction(c.skills[0]));
        assertEquals(1, c.skills[0].stacks);
        assertEquals(0, c.tryAddAction(c.skills[0]));
        assertNull(c.getActiveSkills());
    }

    public static void choice() {
        Combatant c = fighter();
        TimedEffect dear = ItemFactory.createCharm(0).copy();
        dear.useCost = c.getLuck() + 1;
        c.charms = new TimedEffect[] {dear};
        c.relics = null;
        c.skills = null;
        c.addSkill(ItemFactory.createSkill(0));
        StatusEffect herb = c.skills[0];
        // Kind 0 never takes an item, and a charm it cannot pay for becomes the plain attack.
        for (int i = 0; i < 30; i++) {
            // assertSame expects the very object createCharm(0) returns. Thirty rounds cover the
            // choice's random draws.
            assertSame(ItemFactory.createCharm(0), ActionPicker.selectAction(c, 0));
        }
        // Kind 2 takes its first healing item at once; kind 4 only when low on HP.
        assertSame(herb, ActionPicker.selectAction(c, 2));
        for (int i = 0; i < 30; i++) {
            // With full HP, kind 4 passes over the herb in thirty draws. At 1 HP it takes the
            // herb.
            assertNotSame(herb, ActionPicker.selectAction(c, 4));
        }
        c.stats.hp = 1;
        assertSame(herb, ActionPicker.selectAction(c, 4));
    }

    /** From a new game's village to the Hills, with the arrival roll fixed to offer a random fight or none. */
    static GameMenuScreen toHills(final boolean randomFight) {
        GameMenuScreen hub = Emulator.newGame();
        // Keys that choose the Hills from the village. The FIRE after the random source is fixed
        // sets out.
        Emulator.press(Emulator.LEFT_SOFT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        // Every draw returns 0 to force the random fight, or n - 1 to avoid it.
        AppContext.random = new Random() {
            public int nextInt(int n) {
                return randomFight ? 0 : n - 1;
            }
        };
        Emulator.press(Emulator.FIRE);
        // Waits up to 200 times 50 ms for zone 3 and for the hub to leave panel 17.
        for (int i = 0; i < 200 && (AppContext.player.zone != 3 || panel(hub) == 17); i++) {
            Emulator.sleep(50);
        }
        // A plain Random is restored so that later draws are not forced.
        AppContext.random = new Random();
        return hub;
    }

    /** Accepts the fight the hub offers and waits until the fight screen draws whole frames. */
    static GameplayScreen open(GameMenuScreen hub) {
        Emulator.press(Emulator.LEFT_SOFT);
        GameplayScreen fight = (GameplayScreen) Emulator.waitFor(GameplayScreen.class);
        boolean drawn = false;
        for (int i = 0; i < 20 && !drawn; i++) {
            // debugText ending in "ok" shows that the fight screen has drawn. It is checked up to
            // 20 times, 20 ms apart.
            drawn = AppContext.screens.debugText.endsWith("ok");
            Emulator.sleep(20);
        }
        assertTrue(drawn);
        return fight;
    }

    /** Queues the given number of attacks each round and starts rounds until the fight is left. */
    static void fightOut(GameplayScreen fight, int attacks) {
        // Plays at most 40 rounds. Each round queues the attacks, starts the round and waits for
        // phase 0 or for the screen to change.
        for (int i = 0; i < 40 && Emulator.screen() == fight; i++) {
            Emulator.press(Emulator.FIRE, attacks);
            Emulator.press(Emulator.LEFT_SOFT);
            while (Emulator.screen() == fight && phase(fight) != 0) {
                Emulator.sleep(50);
            }
        }
    }

    static Combatant harmless(Combatant c) {
        // Cancels the computed attack and magic by subtracting them through the buffs.
        c.stats.attackBuff -= c.stats.attack();
        c.stats.magicBuff -= c.stats.magic();
        return c;
    }

    static Combatant fighter() {
        Combatant c = Loader.loadCharacter(1, "/data/text/characters.txt");
        // The loaded character is readied for fighting before direct calls use it.
        c.resetFightState();
        return c;
    }

    /** The HP the charm takes from d when it hits. */
    static int hit(Combatant a, Combatant d, TimedEffect charm) {
        int hp = d.stats.hp;
        charm.apply(a, d, 0);
        d.applyPendingEffects();
        int lost = hp - d.stats.hp;
        // HP is put back so that each call measures from the same starting HP.
        d.stats.hp = hp;
        return lost;
    }

    static boolean effect(Combatant c, int type) {
        // effects holds three entries per effect with the type first, so the loop steps by three.
        for (int i = 0; i < c.effects.size(); i += 3) {
            if (((Integer) c.effects.elementAt(i)).intValue() == type) {
                return true;
            }
        }
        return false;
    }

    static int phase(GameplayScreen fight) {
        // phase is private. The waits in this class treat 1 as a round playing and 0 as waiting
        // for orders.
        return ((Integer) Emulator.field(fight, "phase")).intValue();
    }

    static Combatant enemy(GameplayScreen fight) {
        return (Combatant) Emulator.field(fight, "enemy");
    }

    static int panel(GameMenuScreen hub) {
        return ((Integer) Emulator.field(hub, "screen")).intValue();
    }
}
