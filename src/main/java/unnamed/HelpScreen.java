package unnamed;

/**
 * The inventory (screen 3): four tabs listing the player's weapons, armour, items and idols, with
 * a detail view, equipping of weapons and armour and dropping. ScoreScreen reuses it as the shop,
 * where the tabs list a fixed stock and the action is buying. Labels come from ModShop.lang.
 */
public class HelpScreen extends GameTimer {

    /**
     * The limits the hub's over-limit popup checks: total stacks of weapons 4, armour 3, items 7,
     * and 5 idols (Combatant.getWeaponsOverLimit, getArmorsOverLimit, getSkillsOverLimit, getSummonsOverLimit).
     */
    private static final int[] LIMITS = {4, 3, 7, 5};
    /** Shop stock: weapon, armour, item (skill) and idol ids, one row per tab. */
    private static final int[][] STOCK = {{5, 10, 11}, {1, 2}, {0, 1, 2, 3}, {0, 1}};

    private boolean shop;
    private LangLoader strings;
    private DescriptionText descriptions;
    private ItemListView[] lists;
    private TextBox detailBox;
    private TextBox messageBox;
    private String[] footerLabels;
    private int tab;
    // 1 = list, 2 = detail view, 4 = confirmation prompt, 5 = result message
    private int state;
    /** The state a prompt returns to when declined. */
    private int savedState;
    private int cooldown;
    private int headerTop;
    private int headerBottom;
    private int barTop;
    private int listTop;
    private int listBottom;
    private int scrollArrowX;
    private int scrollArrowY;

    public HelpScreen() {
        this(false);
    }

    HelpScreen(boolean shop) {
        this.shop = shop;
    }

    public final int loadNextStep() {
        strings = new LangLoader();
        descriptions = new DescriptionText();
        GameHud.loadStatusAssets();
        int right = AppContext.screenWidth - GameHud.panelLeftX;
        headerTop = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing;
        headerBottom = headerTop + TextDrawer.lineHeight() + GameHud.panelSpacing * 2;
        barTop = headerBottom + GameHud.iconSpacing;
        // Four gaps below the bar leave room for the list's up arrow.
        listTop = barTop + TextDrawer.lineHeight() + GameHud.panelSpacing * 2 + GameHud.iconSpacing * 4;
        listBottom = AppContext.screenHeight - GameHud.topMargin - GameHud.panelHeight - GameHud.iconSpacing * 4;
        // Transform 5 turns the scroll sprite on its side before its size is read, as
        // drawScrollEnds draws it.
        GameHud.scrollGreySprite.setTransform(5);
        scrollArrowX = GameHud.panelLeftX - GameHud.scrollGreySprite.getWidth() - GameHud.gapSize;
        scrollArrowY = headerTop + (headerBottom - headerTop) / 2 - GameHud.scrollGreySprite.getHeight() / 2;
        lists = new ItemListView[4];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new ItemListView(listTop, GameHud.panelLeftX, listBottom, right, GameHud.tileSize, shop);
            if (shop) {
                GameItem[] stock = new GameItem[STOCK[i].length];
                for (int j = 0; j < stock.length; j++) {
                    stock[j] = create(i, STOCK[i][j]);
                }
                lists[i].setItems(stock, false);
            } else {
                refresh(i);
            }
        }
        detailBox = new TextBox(listTop, GameHud.panelLeftX, listBottom, right, "");
        footerLabels = new String[3];
        // Opened from the over-limit popup, the inventory shows the first tab over its limit.
        tab = shop ? 0 : AppContext.weaponsOverLimit ? 0 : AppContext.armorsOverLimit ? 1 : AppContext.skillsOverLimit ? 2 : AppContext.summonsOverLimit ? 3 : 0;
        state = 1;
        onFlagsCleared(2);
        cooldown = 200;
        return 0;
    }

    public final void onLeave() {
        if (lists != null) {
            for (int i = 0; i < lists.length; i++) {
                lists[i].dispose();
            }
        }
        lists = null;
        if (detailBox != null) {
            detailBox.release();
        }
        detailBox = null;
        if (messageBox != null) {
            messageBox.release();
        }
        messageBox = null;
        if (strings != null) {
            strings.release();
        }
        strings = null;
        if (descriptions != null) {
            descriptions.release();
        }
        descriptions = null;
        footerLabels = null;
        GameHud.releaseResources();
        System.gc();
    }

    /**
     * A fresh item of the tab's kind.
     */
    private static GameItem create(int kind, int id) {
        switch (kind) {
            case 0: return ItemFactory.createWeapon(id);
            case 1: return ItemFactory.createArmor(id);
            case 2: return ItemFactory.createSkill(id);
            default: return ItemFactory.createSummon(id);
        }
    }

    /**
     * Refills a tab from the player's inventory, keeping the selection.
     */
    private void refresh(int kind) {
        Combatant p = AppContext.player;
        Object[][] owned = {p.weapons, p.armors, p.skills, p.summons};
        lists[kind].setItems(owned[kind], true);
    }

    /**
     * How far the player is over a tab's limit (0 or less when within it).
     */
    private static int overLimit(int kind) {
        Combatant p = AppContext.player;
        switch (kind) {
            case 0: return p.getWeaponsOverLimit();
            case 1: return p.getArmorsOverLimit();
            case 2: return p.getSkillsOverLimit();
            default: return p.getSummonsOverLimit();
        }
    }

    private GameItem selected() {
        return (GameItem) lists[tab].getSelected();
    }

    private boolean isEquipped(GameItem item) {
        return item instanceof Chest ? ((Chest) item).equipped : item instanceof Armor && ((Armor) item).equipped;
    }

    /**
     * Equipping is offered for a weapon or armour that is not worn.
     */
    private boolean canEquip(GameItem item) {
        return !shop && item != null && tab < 2 && !isEquipped(item);
    }

    private void showMessage(String text, int nextState) {
        savedState = state;
        state = nextState;
        if (messageBox != null) {
            messageBox.release();
        }
        int right = AppContext.screenWidth - GameHud.panelLeftX;
        messageBox = new TextBox(0, GameHud.panelLeftX, 0, right, text);
        messageBox.setBounds(listBottom - messageBox.measureHeight(), GameHud.panelLeftX, listBottom, right);
    }

    /**
     * The main action on the selected item: equip it, or in the shop ask to buy it.
     */
    private void act(GameItem item) {
        if (shop) {
            if (item != null) {
                showMessage(strings.getString(18) + "\n\n" + item.name + "\n" + strings.getString(13) + ": " + item.buy, 4);
            }
        } else if (canEquip(item)) {
            // Equipping takes off the one worn before.
            if (tab == 0) {
                ((Chest) item).equip(AppContext.player);
            } else {
                ((Armor) item).equip(AppContext.player);
            }
            showMessage(strings.getString(14) + ": " + item.name, 5);
        }
    }

    /**
     * Carries out a confirmed prompt: buys the item when the gold suffices, or drops one of it.
     */
    private void confirm(GameItem item) {
        Combatant p = AppContext.player;
        if (shop) {
            if (p.getGold() < item.buy) {
                showMessage(strings.getString(20), 5);
                return;
            }
            p.spendGold(item.buy);
            switch (tab) {
                case 0: p.addWeapon((Chest) create(0, item.id)); break;
                case 1: p.addArmor((Armor) create(1, item.id)); break;
                case 2: p.addSkill((StatusEffect) create(2, item.id)); break;
                default: p.addSummon((EquipmentItem) create(3, item.id));
            }
            showMessage(strings.getString(19) + ": " + item.name, 5);
            return;
        }
        switch (tab) {
            case 0: p.removeWeapon(item.id); break;
            case 1: p.removeArmor(item.id); break;
            case 2: p.removeSkill(item.id, ((StatusEffect) item).isPermanent); break;
            default: p.removeSummon(item.id);
        }
        refresh(tab);
        // The hub sets these only when its popup shows; kept current for the next opening.
        AppContext.weaponsOverLimit = overLimit(0) > 0;
        AppContext.armorsOverLimit = overLimit(1) > 0;
        AppContext.skillsOverLimit = overLimit(2) > 0;
        AppContext.summonsOverLimit = overLimit(3) > 0;
        showMessage(strings.getString(16) + ": " + item.name, 5);
    }

    public final void onKeyDown(int keyBit) {
        // As in CharacterMenuScreen, input is dropped until 200 ms after the last accepted key.
        if (cooldown > 0) {
            return;
        }
        cooldown = 200;
        GameItem item = selected();
        switch (keyBit) {
            case 8192:
            case 16384:
                if (state == 1) {
                    tab = (tab + (keyBit == 8192 ? 3 : 1)) % 4;
                }
                break;
            case 32768:
                if (state == 1) {
                    lists[tab].selectPrevious();
                } else if (state == 2) {
                    detailBox.scrollUp();
                } else {
                    messageBox.scrollUp();
                }
                break;
            case 65536:
                if (state == 1) {
                    lists[tab].selectNext();
                } else if (state == 2) {
                    detailBox.scrollDown();
                } else {
                    messageBox.scrollDown();
                }
                break;
            case 4096:
            case 131072:
                if (state == 4) {
                    state = 1;
                    confirm(item);
                } else if (state == 5) {
                    state = 1;
                } else if (keyBit == 4096) {
                    act(item);
                } else if (state == 1 && item != null) {
                    state = 2;
                    String text = isEquipped(item) ? strings.getString(14) + "\n" : "";
                    if (shop) {
                        text = strings.getString(13) + ": " + item.buy + "\n";
                    }
                    detailBox.setText(text + item.describe(descriptions));
                } else if (state == 2 && !shop) {
                    // The worn weapon or armour is not dropped unless another of it is carried,
                    // so the player always keeps one.
                    if (isEquipped(item) && (item instanceof Chest ? ((Chest) item).stacks : ((Armor) item).stacks) == 1) {
                        showMessage(strings.getString(17), 5);
                    } else {
                        showMessage(strings.getString(15) + "\n\n" + item.name, 4);
                    }
                }
                break;
            case 262144:
                if (state == 1) {
                    AppContext.screens.setScreen(4);
                } else if (state == 2) {
                    state = 1;
                } else if (state == 4) {
                    state = savedState;
                }
                break;
        }
    }

    public final void onKeyUp(int keyBit) {
    }

    public final void onFlagsCleared(long clearedFlags) {
        if (clearedFlags == 2 && AppContext.volumeIndex != 4 && AppContext.musicPlayer != null && !AppContext.musicPlayer.isPlaying()) {
            AppContext.musicPlayer.playTrack(17);
        }
    }

    public final void onFrame() {
        cooldown -= delta;
    }

    public final void paintForeground() {
        int right = AppContext.screenWidth - GameHud.panelLeftX;
        GameItem item = selected();
        GameHud.drawBackgroundTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
        GameHud.drawStatusBar(false);
        GameHud.drawHighlightPanel(headerTop, GameHud.panelLeftX, headerBottom, right, AppContext.graphics);
        TextDrawer.setColor(1);
        TextDrawer.drawAligned(state == 2 ? item.name : strings.getString(tab), AppContext.screenWidth / 2, headerTop + GameHud.panelSpacing, (byte) 1, 8);
        if (state == 1) {
            GameHud.drawScrollEnds(scrollArrowX, scrollArrowY, (heldKeys & 0x2000) != 0, (heldKeys & 0x4000) != 0);
        }
        GameHud.drawBevelPanel(barTop, GameHud.panelLeftX, barTop + TextDrawer.lineHeight() + GameHud.panelSpacing * 2, right, AppContext.graphics);
        String bar = strings.getString(12) + ": " + (overLimit(tab) + LIMITS[tab]) + "/" + LIMITS[tab];
        if (shop) {
            bar = item == null ? "" : strings.getString(13) + ": " + item.buy;
        }
        TextDrawer.drawText(bar, GameHud.panelLeftX + GameHud.textPaddingX * 2, barTop + GameHud.panelSpacing - 1);
        // Left soft: details in the list, drop in the detail view; fire: equip or buy.
        footerLabels[0] = item == null || state == 2 && shop ? "" : strings.getString(state == 2 ? 6 : 4);
        footerLabels[1] = shop && item != null ? strings.getString(8) : canEquip(item) ? strings.getString(5) : "";
        footerLabels[2] = strings.getString(7);
        if (state == 2) {
            detailBox.paint(AppContext.graphics, (int) delta);
        } else {
            lists[tab].paint(AppContext.graphics, (int) delta);
        }
        if (state >= 4) {
            // The prompt and the result are drawn over the dimmed view.
            GameHud.drawBackgroundPattern();
            TextDrawer.setColor(1);
            messageBox.paint(AppContext.graphics, (int) delta);
            footerLabels[0] = strings.getString(state == 4 ? 9 : 11);
            footerLabels[1] = "";
            footerLabels[2] = state == 4 ? strings.getString(10) : "";
        }
        GameHud.drawTabButtons(footerLabels, (heldKeys & 0x20000) != 0, (heldKeys & 0x1000) != 0, (heldKeys & 0x40000) != 0);
    }

    public final void paintBackground() {
    }
}
