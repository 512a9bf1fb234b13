package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import static unnamed.Emulator.*;

/**
 * The inventory (screen 3) and the shop (screen 5), driven by keys from the hub of a new game.
 */
public class InventoryTest {
    @Test
    public void equipsAndDropsFromTheCharacterTab() throws Throwable {
        run(InventoryTest.class, "equipAndDrop");
    }

    @Test
    public void theOverLimitPopupOpensTheInventoryAndTravelFollowsTheDrops() throws Throwable {
        run(InventoryTest.class, "dropToTheLimit");
    }

    /**
     * A list refilled after a drop keeps a selection on a row it holds and scrolls back to it; two
     * rows show.
     */
    @Test
    public void aRefilledListKeepsItsSelectionInView() {
        final ItemListView list = new ItemListView(0, 0, 52, 100, 20, false);
        list.setItems(new Object[0], true);
        list.setItems(new Object[] {"a"}, true);
        assertEquals("a", list.getSelected());
        list.setItems(new Object[] {"a", "b", "c", "d"}, true);
        list.selectNext();
        list.selectNext();
        list.selectNext();
        list.setItems(new Object[] {"a", "b", "c"}, true);
        list.setItems(new Object[] {"a", "b"}, true);
        assertEquals(1, list.scrollOffset);
        list.selectPrevious();
        assertEquals(0, list.scrollOffset);
    }

    @Test
    public void theShopSellsForGold() throws Throwable {
        run(InventoryTest.class, "buy");
    }

    @Test
    public void theShopRefusesWhenTheGoldIsShort() throws Throwable {
        run(InventoryTest.class, "buyWithoutGold");
    }

    /** Total stacks of the player's weapons. */
    private static int weaponStacks() {
        int n = 0;
        for (int i = 0; i < AppContext.player.weapons.length; i++) {
            n += AppContext.player.weapons[i].stacks;
        }
        return n;
    }

    /**
     * New game (opening panel, save notice, hint), then the Village's crate (two notices, the
     * places hint): Sword plus Staff x2, Silver sword, Silver staff, Blessed blade.
     */
    private static void openCrate() {
        newGame();
        press(FIRE, 3);
        press(DOWN, 6);
        press(FIRE, 4);
        assertEquals(6, weaponStacks());
    }

    /** The attack row of the status screen, opened from the character tab. */
    private static String statusAttack() {
        press(FIRE);
        Object menu = field(waitFor(CharacterScreen.class), "menu");
        String attack = ((String[]) field(menu, "values"))[3];
        press(RIGHT_SOFT);
        waitFor(GameMenuScreen.class);
        return attack;
    }

    public static void equipAndDrop() {
        openCrate();
        // The next tab shows the weapons hint once.
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        String before = statusAttack();
        press(DOWN, 2);
        press(FIRE);
        waitFor(HelpScreen.class);
        // Silver sword: fire equips it, fire closes the notice.
        press(DOWN, 2);
        press(FIRE, 2);
        assertEquals(10, AppContext.player.getCurrentWeapon().id);
        // Staff x2: details, drop, yes.
        press(UP);
        press(LEFT_SOFT, 2);
        press(FIRE, 2);
        assertEquals(5, weaponStacks());
        press(RIGHT_SOFT);
        waitFor(GameMenuScreen.class);
        String after = statusAttack();
        assertTrue(before + " -> " + after, Integer.parseInt(after) > Integer.parseInt(before));
        assertEquals("" + AppContext.player.getAttack(), after);
    }

    public static void dropToTheLimit() {
        openCrate();
        GameMenuScreen hub = (GameMenuScreen) screen();
        press(RIGHT_SOFT);
        assertTrue(AppContext.weaponsOverLimit);
        assertEquals(Boolean.TRUE, field(hub, "tooManyItemsOpen"));
        press(FIRE);
        waitFor(HelpScreen.class);
        // The worn Sword cannot go; two Staffs can.
        press(LEFT_SOFT, 2);
        press(FIRE);
        assertEquals(6, weaponStacks());
        for (int i = 0; i < 2; i++) {
            press(DOWN);
            press(LEFT_SOFT, 2);
            press(FIRE, 2);
            press(UP);
        }
        assertEquals(4, weaponStacks());
        assertFalse(AppContext.weaponsOverLimit);
        press(RIGHT_SOFT);
        hub = (GameMenuScreen) waitFor(GameMenuScreen.class);
        // The weapons hint, then travel.
        press(FIRE);
        press(RIGHT_SOFT);
        assertEquals(Boolean.FALSE, field(hub, "tooManyItemsOpen"));
        assertEquals(Integer.valueOf(14), field(hub, "screen"));
    }

    /** New game (opening panel, save notice, hint), then the Village's first place, the shop. */
    private static void openShop() {
        newGame();
        press(FIRE, 4);
        waitFor(ScoreScreen.class);
    }

    public static void buy() {
        openShop();
        int gold = AppContext.player.getGold();
        int herbs = AppContext.player.skills[0].stacks;
        // Items tab, Healing herb: buy, yes.
        press(RIGHT, 2);
        press(FIRE, 2);
        assertEquals(gold - 10, AppContext.player.getGold());
        press(FIRE);
        press(RIGHT_SOFT);
        waitFor(GameMenuScreen.class);
        // The places hint.
        press(FIRE);
        press(RIGHT, 2);
        press(DOWN, 2);
        press(FIRE);
        HelpScreen inventory = (HelpScreen) waitFor(HelpScreen.class);
        press(RIGHT, 2);
        StatusEffect herb = (StatusEffect) ((ItemListView[]) field(inventory, "lists"))[2].getSelected();
        assertEquals(0, herb.id);
        assertEquals(herbs + 1, herb.stacks);
    }

    public static void buyWithoutGold() {
        openShop();
        // Staff at 30 with 20 gold: buy, yes.
        assertEquals(20, AppContext.player.getGold());
        press(FIRE, 2);
        assertEquals(20, AppContext.player.getGold());
        assertEquals(1, weaponStacks());
        assertTrue(screen() instanceof ScoreScreen);
    }
}
