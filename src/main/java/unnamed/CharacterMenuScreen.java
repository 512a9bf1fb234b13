/*
 * Runs the character menu, which has three tabs numbered 3 to 5: two item lists filled from the
 * player's charms and relics, and a six-row attribute menu. loadNextStep builds the images, layout
 * values, widgets and strings. onKeyDown moves a small state machine between the list view, a
 * detail view, a confirmation prompt and a result message, and spends skill or attribute points
 * when a prompt is confirmed. A separate messageShowing flag puts one-time notices over everything
 * and blocks other input. Each frame, paintForeground draws the view for the current state, and
 * each draw helper refills footerLabels before the footer buttons are drawn last.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The fields delta and heldKeys used below are not declared here, so they are inherited from
 * GameTimer or its supertypes.
 */
final public class CharacterMenuScreen extends GameTimer {

/**
 * Only indices 3 and 4 receive items, matching selectedTab. Tab 5 paints attributeMenu instead.
 */
private ItemListView[] slots;
/**
 * Holds the text built by buildDescription, which is shown and scrolled only in state 2.
 */
private TextBox detailBox;
/**
 * Each notice, prompt and result creates a new box and stores it here, replacing the previous one,
 * so only one of them has text at a time.
 */
private TextBox messageBox;
/**
 * Row order is strength, dexterity, intellect, vitality, spirit, luck; buildDescription and the
 * raise step in onKeyDown both switch on this index.
 */
private ListMenu attributeMenu;
/**
 * Indexed by selectedTab - 3, so icon 0 belongs to tab 3 and icon 2 to tab 5.
 */
private Image[] tabIcons;
private Image highlightIcon;
/**
 * Holds the left, middle and right footer labels. They are overwritten every frame by whichever
 * draw helper runs, and read only by drawTabButtons at the end of paintForeground.
 */
private String[] footerLabels;
/**
 * Always 3, 4 or 5, because the left and right keys wrap within that range.
 */
private int selectedTab;
/**
 * Set when the detail view opens from a list tab; null means the attribute tab, which
 * buildDescription and drawItemDetail treat as the attribute case.
 */
private GameItem selectedItem;
private String selectedTitle;
/**
 * Sprite frame for the attribute header in the detail view, chosen by buildDescription.
 */
private int iconFrame;
// 1 = list, 2 = detail view, 4 = confirmation prompt, 5 = result message
private int state;
/**
 * Holds the state (1 or 2) that was active when a prompt opened; cancelling the prompt or closing
 * the result goes back to it.
 */
private int savedState;
/**
 * Counts down by delta in onFrame; key presses are ignored while it is above zero.
 */
private int cooldown;
private String[] tabNames;
private String[] tabSubtitles;
/**
 * Top of the header panel. It has one value in the list view and a smaller one in the detail view,
 * while panelBottom stays fixed.
 */
private int panelTop;
private int panelBottom;
/**
 * contentTop and contentBottom bound every list, menu and text box vertically.
 */
private int contentTop;
private int contentBottom;
private int iconsLeft;
/**
 * scrollArrowX and scrollArrowY position the tab scroll arrows that drawTabs draws to the left of
 * the icon row.
 */
private int scrollArrowX;
private int scrollArrowY;
private SkillLang strings;
private DescriptionText descriptions;
/**
 * While true, a one-time notice is painted over the screen and onKeyDown only scrolls or dismisses
 * it.
 */
private boolean messageShowing;

/**
 * Does all loading in one call and returns 0.
 */
public final int loadNextStep() {
    try {
        tabIcons = new Image[3];
        tabIcons[0] = ImageLoader.loadImage("/data/interface/R240x320/m_character_s_melee.png");
        tabIcons[1] = ImageLoader.loadImage("/data/interface/R240x320/m_character_s_magic.png");
        tabIcons[2] = ImageLoader.loadImage("/data/interface/R240x320/m_character_s_attrib.png");
        highlightIcon = ImageLoader.loadImage("/data/interface/R240x320/m_map_highlight.png");
    } catch (Exception e) {
        e.printStackTrace();
    }
    // The string tables must exist before the attribute labels, tab names and notices below read
    // from them.
    strings = new SkillLang();
    descriptions = new DescriptionText();
    GameHud.loadStatusAssets();
    // The middle of three icons is centred on the screen. With width 240, icon 32 and gap 2: 120 -
    // 16 - 32 - 2 = 70, so the icons start at 70, 104 and 138.
    iconsLeft = (AppContext.screenWidth / 2) - (tabIcons[0].getWidth() / 2) - tabIcons[0].getWidth() - GameHud.gapSize;
    // List-view value: the status bar height, then one iconSpacing above and one below the tab
    // icon row. With topMargin 4, panelHeight 20, iconSpacing 4 and icon height 32, this is 4 + 20
    // + 4 + 32 + 4 = 64.
    panelTop = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing + tabIcons[0].getHeight() + GameHud.iconSpacing;
    // The header holds one text line with panelSpacing above and below it. With line height 12 and
    // spacing 4: 64 + 12 + 8 = 84.
    panelBottom = panelTop + TextDrawer.lineHeight() + (GameHud.panelSpacing * 2);
    // This is the top of the list panels. panelBottom plus the header height gives the bottom of
    // the gold/skill-point bar drawn in paintForeground, and four iconSpacing gaps follow it.
    contentTop = (2 * panelBottom + 5 * GameHud.iconSpacing) - panelTop;
    // Mirrors the top status bar at the bottom of the screen. With height 320, topMargin 4,
    // panelHeight 20 and iconSpacing 4: 320 - 4 - 20 - 16 = 280.
    contentBottom = AppContext.screenHeight - GameHud.topMargin - GameHud.panelHeight - (GameHud.iconSpacing * 4);
    // Transform 5 is Sprite.TRANS_ROT90. It is set before scrollArrowX and scrollArrowY read the sprite
    // sizes.
    GameHud.scrollGreySprite.setTransform(5);
    GameHud.scrollRedSprite.setTransform(5);
    // The arrows sit one gap to the left of the first icon. With icons starting at 70, arrow width
    // 8 and gap 2, this gives 60.
    scrollArrowX = iconsLeft - GameHud.scrollGreySprite.getWidth() - GameHud.gapSize;
    // The arrows are centred on the icon row vertically. With a row top of 28, icon height 32 and
    // arrow height 8: 28 + 16 - 4 = 40.
    scrollArrowY = (GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing) + (tabIcons[0].getHeight() / 2) - (GameHud.scrollGreySprite.getHeight() / 2);
    footerLabels = new String[3];
    slots = new ItemListView[6];
    // Bounds are passed as top, left, bottom, right, the same order setBounds uses later. All six
    // views share the same content rectangle.
    for (int i = 0; i < slots.length; i++) { slots[i] = new ItemListView(contentTop, GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX, GameHud.tileSize, false); }
    detailBox = new TextBox(contentTop, GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX, "");
    // Placeholder box; each notice, prompt or result replaces it before anything is painted from
    // it.
    messageBox = new TextBox(contentTop, GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX, "");
    // Rows are one text line plus 2 pixels tall.
    attributeMenu = new ListMenu(contentTop, GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX, TextDrawer.lineHeight() + 2);
    // Labels and values are paired by index. The same six-entry call is repeated after an
    // attribute is raised so that the values refresh.
    attributeMenu.setItems(
        new String[] { 
            strings.getString(8), 
            strings.getString(14), 
            strings.getString(16), 
            strings.getString(18), 
            strings.getString(21), 
            strings.getString(24) 
        }, 
        new String[] { 
            AppContext.player.stats.getStrength(), 
            AppContext.player.stats.getDexterity(), 
            AppContext.player.stats.getIntellect(), 
            AppContext.player.stats.getVitality(), 
            AppContext.player.stats.getSpirit(), 
            AppContext.player.stats.getLuck() 
        }
    );
    // With wrapAround set, moving past the first or last row continues at the other end.
    attributeMenu.wrapAround = true;
    slots[3].setItems(AppContext.player.charms, false);
    slots[4].setItems(AppContext.player.relics, false);
    selectedTab = 3;
    // Sized 7 so that selectedTab can index it directly; slots 0 to 2 and 6 stay null.
    tabNames = new String[7];
    tabNames[3] = strings.getString(0);
    tabNames[4] = strings.getString(2);
    tabNames[5] = strings.getString(6);
    tabSubtitles = new String[7];
    tabSubtitles[3] = strings.getString(1);
    tabSubtitles[4] = strings.getString(3);
    tabSubtitles[5] = strings.getString(7);
    // The screen always opens in the list view on the first tab.
    state = 1;
    // These are one-time notices. The 0x20 notice shows on the first visit; otherwise the 0x80
    // notice shows once attribute or skill points are non-zero. Only one can appear per call, and
    // the 0x80 one can follow when the first is dismissed.
    if ((AppContext.player.shownHints & 0x20) == 0) { applyStatusFlag(32); }
    else if (AppContext.player.stats.attributePoints != 0 || AppContext.player.stats.skillPoints != 0) {
        if ((AppContext.player.shownHints & 0x80) == 0) { applyStatusFlag(128); }
    }
    // Music starts only when volumeIndex is not 4, a player object exists, and nothing is already
    // playing.
    if (AppContext.volumeIndex != 4 && AppContext.musicPlayer != null && !AppContext.musicPlayer.isPlaying()) {
        AppContext.musicPlayer.playTrack(17);
    }
    // Arms the input delay so that a key still held from the previous screen is not taken as a
    // press here.
    cooldown = 200;
    return 0;
}

/**
 * This releases what loadNextStep created and nulls the fields, then frees the HUD resources. Painting
 * or input after this would reach null fields, so loadNextStep must run again first.
 */
public final void onLeave() {
    if (detailBox != null) {
        detailBox.release();
    }
    detailBox = null;
    if (messageBox != null) {
        messageBox.release();
    }
    messageBox = null;
    if (attributeMenu != null) {
        attributeMenu.dispose();
    }
    attributeMenu = null;
    if (tabIcons != null) {
        for (int i = 0; i < tabIcons.length; i++) {
            if (tabIcons[i] != null) { tabIcons[i] = null; }
        }
        tabIcons = null;
    }
    if (slots != null) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].dispose();
            }
            slots[i] = null;
        }
        slots = null;
    }
    highlightIcon = null;
    if (footerLabels != null) {
        for (int i = 0; i < footerLabels.length; i++) {
            footerLabels[i] = null;
        }
        footerLabels = null;
    }
    selectedTitle = null;
    if (tabNames != null) {
        for (int i = 0; i < tabNames.length; i++) {
            tabNames[i] = null;
        }
        tabNames = null;
    }
    if (tabSubtitles != null) {
        for (int i = 0; i < tabSubtitles.length; i++) {
            tabSubtitles[i] = null;
        }
        tabSubtitles = null;
    }
    selectedItem = null;
    detailBox = null;
    if (strings != null) {
        strings.release();
    }
    strings = null;
    if (descriptions != null) {
        descriptions.release();
    }
    descriptions = null;
    // The HUD resources are released after this screen's own widgets, and then a garbage
    // collection is requested.
    GameHud.releaseResources();
    System.gc();
}

/**
 * The flag value also serves as the message id. Setting the bit in shownHints makes the checks in
 * loadNextStep and onKeyDown skip that notice from then on.
 */
private void applyStatusFlag(int flag) {
    showStatusMessage(flag);
    AppContext.player.shownHints |= flag;
}

private void showStatusMessage(int id) {
    // Any id other than 32 or 128 gives an empty notice.
    messageShowing = true;
    String message = "";
    switch (id) {
        case 32: message = strings.getString(43); break;
        case 128: message = strings.getString(44); break;
    }
    // The box is first made with zero top and bottom, so that measureHeight can size the text
    // before the real bounds are set.
    messageBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, message);
    // The box grows upward from contentBottom by measureHeight(), but its top never goes above
    // screenHeight - contentBottom. With contentBottom 280 on a 320-high screen, text size 100 gives
    // top 180, and 260 gives 40 rather than 20.
    messageBox.setBounds(Math.max(contentBottom - messageBox.measureHeight(), AppContext.screenHeight - contentBottom), GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX);
}

/**
 * This fills detailBox and enters state 2. With selectedItem null it describes the attribute
 * chosen in attributeMenu and sets selectedTitle and iconFrame, which drawItemDetail reads. Item types
 * other than 3 and 4 give empty text.
 */
private void buildDescription() {
    state = 2;
    String text = "";
    GameItem rootItem;
    if (selectedItem != null) {
        if (selectedItem.type == 3) {
            GameItem current = selectedItem;
            rootItem = selectedItem;
            // walk down to the first level of the chain to pick its description text
            while (((TimedEffect) current).previousLevelId != -1) {
                // Each step builds a fresh charm from an id, and only the id of the last one is
                // used. For example, if the selected level's previousLevelId is 7 and level 7's is
                // -1, the loop stops at id 7 and the text index becomes 37.
                current = ItemFactory.createCharm(((TimedEffect) current).previousLevelId);
            }
            // The selected level describes itself using the first level's description text, so
            // every level of one chain shares that base text.
            text = ((TimedEffect) selectedItem).describe(descriptions.getText(30 + current.id), descriptions);
            // From the selected level forward, each level reached through nextLevelId is appended
            // after a blank line. Both chains must end in -1, or these loops never stop.
            while (((TimedEffect) rootItem).nextLevelId != -1) {
                rootItem = ItemFactory.createCharm(((TimedEffect) rootItem).nextLevelId);
                text = text + "\n\n" + ((TimedEffect) rootItem).describe("", descriptions);
            }
        } else if (selectedItem.type == 4) {
            GameItem current = selectedItem;
            rootItem = selectedItem;
            // The same two walks for modifiers: previousLevelId back to the first level for text 105 +
            // id, then nextLevelId forward for the later levels.
            while (((Modifier) current).previousLevelId != -1) {
                current = ItemFactory.createRelic(((Modifier) current).previousLevelId);
            }
            text = ((Modifier) selectedItem).describe(descriptions.getText(105 + current.id), descriptions);
            while (((Modifier) rootItem).nextLevelId != -1) {
                rootItem = ItemFactory.createRelic(((Modifier) rootItem).nextLevelId);
                text = text + "\n\n" + ((Modifier) rootItem).describe("", descriptions);
            }
        }
    } else {
        // The cases follow the attribute menu's row order. Each case sets the title and icon frame
        // that drawItemDetail reads, and starts the text with a blank line.
        switch (attributeMenu.getSelectedIndex()) {
            case 0: {
                selectedTitle = strings.getString(8);
                iconFrame = 19;
                text = text + "\n"
                     + strings.getString(9) + "\n\n"
                     + strings.getString(8) + ": " + AppContext.player.stats.getStrength() + "\n"
                     + strings.getString(10) + ": " + AppContext.player.getAttack() + "\n"
                     + strings.getString(13) + ": " + AppContext.player.stats.attackBuff + "\n";
                break;
            }
            case 1: {
                selectedTitle = strings.getString(14);
                iconFrame = 16;
                text = text + "\n"
                     + strings.getString(15) + "\n\n"
                     + strings.getString(14) + ": " + AppContext.player.stats.getDexterity() + "\n"
                     + strings.getString(11) + ": " + AppContext.player.getDefense() + "\n"
                     + strings.getString(13) + ": " + AppContext.player.stats.magicBuff + "\n";
                break;
            }
            case 2: {
                selectedTitle = strings.getString(16);
                iconFrame = 20;
                text = text + "\n"
                     + strings.getString(17) + "\n\n"
                     + strings.getString(16) + ": " + AppContext.player.stats.getIntellect() + "\n"
                     + strings.getString(12) + ": " + AppContext.player.getSpeed() + "\n"
                     + strings.getString(13) + ": " + AppContext.player.stats.speedBonus + "\n";
                break;
            }
            case 3: {
                selectedTitle = strings.getString(18);
                iconFrame = 18;
                text = text + "\n"
                     + strings.getString(19) + "\n\n"
                     + strings.getString(18) + ": " + AppContext.player.stats.getVitality() + "\n"
                     + strings.getString(20) + ": " + AppContext.player.getMaxHp() + "\n";
                break;
            }
            case 4: {
                selectedTitle = strings.getString(21);
                iconFrame = 17;
                text = text + "\n"
                     + strings.getString(22) + "\n\n"
                     + strings.getString(21) + ": " + AppContext.player.stats.getSpirit() + "\n"
                     + strings.getString(23) + ": " + AppContext.player.stats.getEvasion() + "\n";
                break;
            }
            case 5: {
                selectedTitle = strings.getString(24);
                iconFrame = 21;
                text = text + "\n"
                     + strings.getString(25) + "\n\n"
                     + strings.getString(24) + ": " + AppContext.player.stats.getLuck() + "\n"
                     + strings.getString(26) + ": " + AppContext.player.getMaxLuck() + "\n"
                     + strings.getString(27) + ": " + AppContext.player.stats.critChance() + "%\n";
                break;
            }
        }
    }
    // Because state was set to 2 at the start, the next paintForeground draws this box through
    // drawItemDetail.
    detailBox.setText(text);
}

public final void onKeyDown(int keyBit) {
    // Input is dropped until onFrame has counted cooldown down by the frame deltas. Each accepted
    // input re-arms it to 200, and loadNextStep arms it too, so input in the first 200 after opening
    // is ignored.
    if (cooldown > 0) { return; }
    cooldown = 200;
    if (messageShowing) {
        // While a notice is up, only scrolling and dismissal act. Scrolling tests bits, but
        // dismissal needs the key bit to equal 131072 or 4096 exactly.
        if ((keyBit & 0x10000) != 0) { messageBox.scrollDown(); }
        if ((keyBit & 0x8000) != 0) { messageBox.scrollUp(); }
        if (keyBit == 131072 || keyBit == 4096) {
            messageShowing = false;
            // This is the same test as in loadNextStep, so the 0x80 notice appears straight after the
            // 0x20 one is dismissed.
            if (AppContext.player.stats.attributePoints != 0 || AppContext.player.stats.skillPoints != 0) {
                if ((AppContext.player.shownHints & 0x80) == 0) {
                    applyStatusFlag(128);
                }
            }
        }
        return;
    }
    // keyBit is compared for exact equality here, so a value with more than one bit set matches no
    // case.
    switch (keyBit) {
        // Outside the notice, this key does three things: it closes a result in state 5, does
        // nothing in state 4, and in state 1 or 2 opens a prompt for the current tab.
        case 4096: {
            if (state == 5) {
                state = savedState;
                break;
            }
            if (state == 4) { break; }
            // A prompt opens only when the action is allowed, and the current state (list or
            // detail) is stored so that closing returns to it. Learning needs the skill inactive
            // and usable; upgrading needs it active with a usable next level. Both need a skill
            // point, magic also needs at least one idol, and attributes need an attribute point.
            if (selectedTab == 5) {
                if (AppContext.player.stats.attributePoints > 0) {
                    // The prompt box is placed the same way as a notice: it grows up from
                    // contentBottom, with its top held at screenHeight - contentBottom or lower.
                    messageBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, strings.getString(42));
                    messageBox.setBounds(Math.max(contentBottom - messageBox.measureHeight(), AppContext.screenHeight - contentBottom), GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX);
                    savedState = state;
                    state = 4;
                }
            } else if (slots[selectedTab].getSelected() != null) {
                switch (selectedTab) {
                    case 3: {
                        if (!((TimedEffect)slots[selectedTab].getSelected()).learned && AppContext.player.stats.skillPoints > 0) {
                            if (((TimedEffect)slots[selectedTab].getSelected()).isUsable(AppContext.player)) {
                                messageBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, strings.getString(37));
                                messageBox.setBounds(Math.max(contentBottom - messageBox.measureHeight(), AppContext.screenHeight - contentBottom), GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX);
                                savedState = state;
                                state = 4;
                            }
                        } else if (((TimedEffect)slots[selectedTab].getSelected()).learned && AppContext.player.stats.skillPoints > 0) {
                            // nextLevelId -1 means there is no higher level, and it is tested
                            // before createCharm is asked to build one.
                            if (((TimedEffect)slots[selectedTab].getSelected()).nextLevelId != -1 && ItemFactory.createCharm(((TimedEffect)slots[selectedTab].getSelected()).nextLevelId).isUsable(AppContext.player)) {
                                messageBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, strings.getString(38));
                                messageBox.setBounds(Math.max(contentBottom - messageBox.measureHeight(), AppContext.screenHeight - contentBottom), GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX);
                                savedState = state;
                                state = 4;
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (!((Modifier)slots[selectedTab].getSelected()).learned && AppContext.player.stats.skillPoints > 0) {
                            if (((Modifier)slots[selectedTab].getSelected()).canUse(AppContext.player) && AppContext.player.getItems().length > 0) {
                                messageBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, strings.getString(37));
                                messageBox.setBounds(Math.max(contentBottom - messageBox.measureHeight(), AppContext.screenHeight - contentBottom), GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX);
                                savedState = state;
                                state = 4;
                            }
                        } else if (((Modifier)slots[selectedTab].getSelected()).learned && AppContext.player.stats.skillPoints > 0) {
                            if (((Modifier)slots[selectedTab].getSelected()).nextLevelId != -1 && ItemFactory.createRelic(((Modifier)slots[selectedTab].getSelected()).nextLevelId).canUse(AppContext.player)) {
                                messageBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, strings.getString(38));
                                messageBox.setBounds(Math.max(contentBottom - messageBox.measureHeight(), AppContext.screenHeight - contentBottom), GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX);
                                savedState = state;
                                state = 4;
                            }
                        }
                        break;
                    }
                }
            }
            break;
        }
        case 8192: {
            // Tabs only change in the list view. Going left from 3 gives 2, which wraps to 5.
            if (state == 1) { selectedTab--; if (selectedTab < 3) { selectedTab = 5; } }
            break;
        }
        case 16384: {
            // Going right from 5 gives 6, which wraps to 3.
            if (state == 1) { selectedTab++; if (selectedTab > 5) { selectedTab = 3; } }
            break;
        }
        case 32768: {
            switch (state) {
                case 1: {
                    // In the list view this moves the selection in the current tab; in the detail
                    // view it scrolls the text; prompts and results ignore it.
                    if (selectedTab == 5) { attributeMenu.selectPrevious(); } else { slots[selectedTab].selectPrevious(); }
                    break;
                }
                case 2: { detailBox.scrollUp(); break; }
            }
            break;
        }
        case 65536: {
            switch (state) {
                case 1: {
                    if (selectedTab == 5) { attributeMenu.selectNext(); } else { slots[selectedTab].selectNext(); }
                    break;
                }
                case 2: { detailBox.scrollDown(); break; }
            }
            break;
        }
        // This key opens the detail view from the list, does nothing in the detail view, applies
        // the action in a prompt, and closes a result.
        case 131072: {
            switch (state) {
                case 1: {
                    if (selectedTab == 5) {
                        // A null item tells buildDescription to describe the selected attribute
                        // row.
                        selectedItem = null;
                    } else {
                        selectedItem = (GameItem)slots[selectedTab].getSelected();
                    }
                    buildDescription();
                    break;
                }
                case 2: break;
                case 4: {
                    String text = strings.getString(39);
                    switch (selectedTab) {
                        case 3: {
                            // Learning activates the selected level in place. Upgrading
                            // deactivates it, activates the next level from nextLevelId, equips
                            // that in place of its id and reloads the list. Either way one skill point
                            // is spent, and the upgrade path keeps string 39.
                            if (!((TimedEffect)slots[selectedTab].getSelected()).learned) {
                                ((TimedEffect)slots[selectedTab].getSelected()).activate();
                                text = strings.getString(40);
                            } else {
                                ((TimedEffect)slots[selectedTab].getSelected()).deactivate();
                                ItemFactory.createCharm(((TimedEffect)slots[selectedTab].getSelected()).nextLevelId).activate();
                                AppContext.player.equip(((TimedEffect)slots[selectedTab].getSelected()).id, ItemFactory.createCharm(((TimedEffect)slots[selectedTab].getSelected()).nextLevelId));
                                // The list is reloaded only after the last getSelected() read in
                                // this branch, so every read above refers to the same selected
                                // entry.
                                slots[3].setItems(AppContext.player.charms, true);
                            }
                            // The prompt opens only when skillPoints is above 0, so this decrement
                            // leaves it at 0 or more.
                            AppContext.player.stats.skillPoints--;
                            break;
                        }
                        case 4: {
                            if (!((Modifier)slots[selectedTab].getSelected()).learned) {
                                ((Modifier)slots[selectedTab].getSelected()).activate();
                                text = strings.getString(40);
                            } else {
                                ((Modifier)slots[selectedTab].getSelected()).deactivate();
                                ItemFactory.createRelic(((Modifier)slots[selectedTab].getSelected()).nextLevelId).activate();
                                AppContext.player.equip(((Modifier)slots[selectedTab].getSelected()).id, ItemFactory.createRelic(((Modifier)slots[selectedTab].getSelected()).nextLevelId));
                                slots[4].setItems(AppContext.player.relics, true);
                            }
                            AppContext.player.stats.skillPoints--;
                            break;
                        }
                        // Raising an attribute costs one attribute point. The tabs are rebuilt so
                        // the menu shows the new values.
                        case 5: {
                            text = strings.getString(41);
                            switch (attributeMenu.getSelectedIndex()) {
                                case 0: { AppContext.player.stats.upgradeStrength(1); break; }
                                case 1: { AppContext.player.stats.upgradeDexterity(1); break; }
                                case 2: { AppContext.player.stats.upgradeIntellect(1); break; }
                                // Vitality, spirit and luck raise their base fields directly,
                                // while the first three go through the stats upgrade methods.
                                case 3: { AppContext.player.stats.vitalityBase++; break; }
                                case 4: { AppContext.player.stats.spiritBase++; break; }
                                case 5: { AppContext.player.stats.luckBase++; break; }
                            }
                            attributeMenu.setItems(
                                new String[] { 
                                    strings.getString(8), 
                                    strings.getString(14), 
                                    strings.getString(16), 
                                    strings.getString(18), 
                                    strings.getString(21), 
                                    strings.getString(24) 
                                }, 
                                new String[] { 
                                    AppContext.player.stats.getStrength(), 
                                    AppContext.player.stats.getDexterity(), 
                                    AppContext.player.stats.getIntellect(), 
                                    AppContext.player.stats.getVitality(), 
                                    AppContext.player.stats.getSpirit(), 
                                    AppContext.player.stats.getLuck() 
                                }
                            );
                            AppContext.player.stats.attributePoints--;
                            break;
                        }
                    }
                    // savedState still holds the list or detail state, so closing the result
                    // returns to the view the prompt was opened from.
                    state = 5;
                    messageBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, text);
                    // Unlike the prompt and the notice, this top has no lower limit: with
                    // contentBottom 280 and text height 60, the box runs from 220 to 280.
                    messageBox.setBounds(contentBottom - messageBox.measureHeight(), GameHud.panelLeftX, contentBottom, AppContext.screenWidth - GameHud.panelLeftX);
                    break;
                }
                case 5: {
                    state = savedState;
                    break;
                }
            }
            break;
        }
        // This key leaves the screen from the list view (to screen 2 when fromGame is set,
        // otherwise 4), returns from the detail view to the list, and cancels a prompt; it is
        // ignored in state 5.
        case 262144: {
            switch (state) {
                case 1: {
                    if (AppContext.fromGame) {
                        AppContext.screens.setScreen(2);
                    } else {
                        AppContext.screens.setScreen(4);
                    }
                    break;
                }
                case 2: {
                    // Uses the same formula as loadNextStep, putting back the list-view panelTop
                    // that drawItemDetail lowered.
                    panelTop = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing + tabIcons[0].getHeight() + GameHud.iconSpacing;
                    state = 1;
                    break;
                }
                case 4: {
                    state = savedState;
                    break;
                }
            }
            break;
        }
    }
}

/**
 * All actions happen on key down, so key releases are ignored.
 */
public final void onKeyUp(int keyBit) { }

/**
 * This repeats the request from loadNextStep, under the same conditions, when the pause flag 2 is cleared.
 */
public final void onFlagsCleared(long clearedFlags) { 
    if (clearedFlags == 2) {
        if (AppContext.volumeIndex != 4 && AppContext.musicPlayer != null && !AppContext.musicPlayer.isPlaying()) {
            AppContext.musicPlayer.playTrack(17);
        }
    }
}

/**
 * cooldown can go below zero, and any value at or below zero lets the next key through.
 */
public final void onFrame() { cooldown -= delta; }

/**
 * Draws the list view: the three icons with a highlight over the current one, the tab header, the
 * scroll arrows, and then the list or menu. It also sets the footer labels for this view.
 */
private void drawTabs() {
    // Gives 0, 1 or 2, the icon slot to highlight.
    int tabIdx = selectedTab - 3;
    int iconWidth = tabIcons[0].getWidth();

    for (int i = 0; i < tabIcons.length; i++) {
        AppContext.graphics.drawImage(tabIcons[i], iconsLeft + i * (iconWidth + GameHud.gapSize), GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing, 0);
    }
    AppContext.graphics.drawImage(highlightIcon, iconsLeft + tabIdx * (iconWidth + GameHud.gapSize), GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing, 0);
    
    // Cleared every frame so that a hint from the previous tab or selection does not carry over.
    footerLabels[1] = "";
    
    switch (selectedTab) {
        case 3: {
            // String 28 appears when the selected charm is not learned, is usable and a skill
            // point remains. String 29 appears when a usable next level exists and a skill point
            // remains.
            if (!((TimedEffect)slots[selectedTab].getSelected()).learned && ((TimedEffect)slots[selectedTab].getSelected()).isUsable(AppContext.player) && AppContext.player.stats.skillPoints > 0) {
                footerLabels[1] = strings.getString(28);
            } else if (((TimedEffect)slots[selectedTab].getSelected()).nextLevelId != -1 && ItemFactory.createCharm(((TimedEffect)slots[selectedTab].getSelected()).nextLevelId).isUsable(AppContext.player) && AppContext.player.stats.skillPoints > 0) {
                footerLabels[1] = strings.getString(29);
            }
            break;
        }
        case 4: {
            // For relics, both hints also require the player's getItems() list to be non-empty.
            if (!((Modifier)slots[selectedTab].getSelected()).learned && ((Modifier)slots[selectedTab].getSelected()).canUse(AppContext.player) && AppContext.player.getItems().length > 0 && AppContext.player.stats.skillPoints > 0) {
                footerLabels[1] = strings.getString(28);
            } else if (((Modifier)slots[selectedTab].getSelected()).nextLevelId != -1 && ItemFactory.createRelic(((Modifier)slots[selectedTab].getSelected()).nextLevelId).canUse(AppContext.player) && AppContext.player.getItems().length > 0 && AppContext.player.stats.skillPoints > 0) {
                footerLabels[1] = strings.getString(29);
            }
            break;
        }
        case 5: {
            if (AppContext.player.stats.attributePoints > 0) {
                footerLabels[1] = strings.getString(29);
            } else {
                footerLabels[1] = "";
            }
            break;
        }
    }
    
    // The header uses the list-view panelTop, and the tab name is centred on the screen one
    // panelSpacing below it.
    GameHud.drawHighlightPanel(panelTop, GameHud.panelLeftX, panelBottom, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
    TextDrawer.setColor(1);
    TextDrawer.drawAligned(tabNames[selectedTab], AppContext.screenWidth / 2, panelTop + GameHud.panelSpacing, (byte) 1, 8);
    footerLabels[0] = strings.getString(30);
    footerLabels[2] = strings.getString(31);
    // Masks 0x2000 and 0x4000 are the 8192 and 16384 keys that change tabs, so each arrow is lit
    // while its key is held.
    GameHud.drawScrollEnds(scrollArrowX, scrollArrowY, (heldKeys & 0x2000) != 0, (heldKeys & 0x4000) != 0);
    
    // The attribute menu is always painted. A list is skipped while a notice is showing, because
    // the notice is painted over this area later.
    if (selectedTab == 5) {
        attributeMenu.paint(AppContext.graphics, (int) delta);
    } else if (!messageShowing) {
        slots[selectedTab].paint(AppContext.graphics, (int) delta);
    }
}

/**
 * Removes one character at a time until the text plus "..." fits. A text that already fits is
 * returned unchanged, without the dots.
 */
private static String truncateText(String text, int maxWidth) {
    String result = text;
    if (TextDrawer.textWidth(text) > maxWidth) {
        while (TextDrawer.textWidth(result + "...") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        result = result + "...";
    }
    return result;
}

/**
 * This centres the wider of the two texts together with the sprite and gap. With screen 240, text
 * 100, sprite 24 and gap 2: 120 - 63 = 57, so the text runs from 83 to 183.
 */
private static int centerX(String title, String subtitle, int spriteWidth) {
    String text = title;

    if (TextDrawer.textWidth(title) < TextDrawer.textWidth(subtitle)) {
        text = subtitle;
    }
    return (AppContext.screenWidth / 2) - ((TextDrawer.textWidth(text) + spriteWidth + GameHud.gapSize) / 2);
}

/**
 * Draws the detail view: a header with the item or attribute icon, its name and the tab subtitle,
 * and below it the scrollable description.
 */
private void drawItemDetail() {

    // This overwrites the list value of panelTop, which the back key in onKeyDown restores. Keep
    // the two formulas in step.
    panelTop = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing;
    // Because panelBottom is unchanged, this header is taller than the list one and also covers
    // the row where the tab icons were.
    GameHud.drawHighlightPanel(panelTop, GameHud.panelLeftX, panelBottom, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
    
    // A new sprite is created every frame, and its frame is chosen below.
    Sprite itemIcon = ItemFactory.createSprite();
    
    if (selectedItem != null) {
        itemIcon.setFrame(selectedItem.iconIndex);
        // The text width is the screen less both panel margins, four textPaddingX, the icon and the
        // gap. The icon is centred in the header panel, one pixel up.
        itemIcon.setPosition(centerX(truncateText(selectedItem.name.toUpperCase(), (AppContext.screenWidth - (GameHud.panelLeftX * 2) - (GameHud.textPaddingX * 4) - itemIcon.getWidth()) - GameHud.gapSize), truncateText(tabSubtitles[selectedTab], (AppContext.screenWidth - (GameHud.panelLeftX * 2) - (GameHud.textPaddingX * 4) - itemIcon.getWidth()) - GameHud.gapSize), itemIcon.getWidth()), panelBottom - ((panelBottom - panelTop) / 2) - (itemIcon.getHeight() / 2) - 1);
        itemIcon.paint(AppContext.graphics);
        TextDrawer.setColor(1);
        // The name sits just above the header's middle line and the subtitle starts on it. With
        // panelTop 28, panelBottom 84 and line height 12, the middle is 56, the name is drawn at
        // 42 and the subtitle at 56.
        TextDrawer.drawText(truncateText(selectedItem.name.toUpperCase(), (AppContext.screenWidth - (GameHud.panelLeftX * 2) - (GameHud.textPaddingX * 4) - itemIcon.getWidth()) - GameHud.gapSize), itemIcon.getX() + itemIcon.getWidth() + GameHud.gapSize, panelBottom - ((panelBottom - panelTop) / 2) - TextDrawer.lineHeight() - 2);

        // Types other than 3 and 4 count as available, so they never get the grey overlay.
        boolean isAvailable = true;
        switch (selectedItem.type) {
            case 3: { isAvailable = ((TimedEffect)selectedItem).learned; break; }
            case 4: { isAvailable = ((Modifier)selectedItem).learned; break; }
        }
        
        // A charm or relic that is not yet learned has its icon covered by greyImage.
        if (!isAvailable) {
            AppContext.graphics.drawImage(GameHud.greyImage, itemIcon.getX(), itemIcon.getY(), 0);
        }
    } else {
        // Relies on buildDescription having set iconFrame and selectedTitle for the selected
        // attribute before state 2 was entered.
        itemIcon.setFrame(iconFrame);
        itemIcon.setPosition(centerX(truncateText(selectedTitle.toUpperCase(), (AppContext.screenWidth - (GameHud.panelLeftX * 2) - (GameHud.textPaddingX * 4) - itemIcon.getWidth()) - GameHud.gapSize), truncateText(tabSubtitles[selectedTab], (AppContext.screenWidth - (GameHud.panelLeftX * 2) - (GameHud.textPaddingX * 4) - itemIcon.getWidth()) - GameHud.gapSize), itemIcon.getWidth()), panelBottom - ((panelBottom - panelTop) / 2) - (itemIcon.getHeight() / 2) - 1);
        itemIcon.paint(AppContext.graphics);
        TextDrawer.setColor(1);
        TextDrawer.drawText(truncateText(selectedTitle.toUpperCase(), (AppContext.screenWidth - (GameHud.panelLeftX * 2) - (GameHud.textPaddingX * 4) - itemIcon.getWidth()) - GameHud.gapSize), itemIcon.getX() + itemIcon.getWidth() + GameHud.gapSize, panelBottom - ((panelBottom - panelTop) / 2) - TextDrawer.lineHeight() - 2);
    }
    
    TextDrawer.drawText(truncateText(tabSubtitles[selectedTab], (AppContext.screenWidth - (GameHud.panelLeftX * 2) - (GameHud.textPaddingX * 4) - itemIcon.getWidth()) - GameHud.gapSize), itemIcon.getX() + itemIcon.getWidth() + GameHud.gapSize, panelBottom - ((panelBottom - panelTop) / 2));
    // The detail view shows only the right footer label.
    footerLabels[1] = "";
    footerLabels[2] = strings.getString(31);
    footerLabels[0] = "";
    detailBox.paint(AppContext.graphics, (int) delta);
}

/**
 * Painted over the tab view and background pattern while in state 4, with labels on both the left
 * and right buttons.
 */
private void drawPrompt() {
    TextDrawer.setColor(1);
    if (messageBox != null) {
        messageBox.paint(AppContext.graphics, (int) delta);
    }
    footerLabels[0] = strings.getString(32);
    footerLabels[1] = "";
    footerLabels[2] = strings.getString(33);
}

/**
 * Used for state 5; only the left button gets a label, matching the keys that close the result.
 */
private void drawResult() {
    TextDrawer.setColor(1);
    if (messageBox != null) {
        messageBox.paint(AppContext.graphics, (int) delta);
    }
    footerLabels[0] = strings.getString(34);
    footerLabels[1] = "";
    footerLabels[2] = "";
}

/**
 * Paint order is background, status bar, points bar, the view for the current state, then any
 * notice, and finally the footer buttons, so the buttons use the labels set earlier in this same
 * frame.
 */
public final void paintForeground() {
    GameHud.drawBackgroundTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
    GameHud.drawStatusBar(false);
    GameHud.drawBevelPanel(panelBottom + 1 * GameHud.iconSpacing, GameHud.panelLeftX, panelBottom + 1 * GameHud.iconSpacing + TextDrawer.lineHeight() + (GameHud.panelSpacing * 2), AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
    // The attribute tab shows the remaining attribute points; both list tabs show skill points.
    if (selectedTab == 5) {
        TextDrawer.drawText(strings.getString(35) + ": " + AppContext.player.stats.attributePoints, GameHud.panelLeftX + (GameHud.textPaddingX * 2), panelBottom + 1 * GameHud.iconSpacing + GameHud.panelSpacing - 1);
    } else {
        TextDrawer.drawText(strings.getString(36) + ": " + AppContext.player.stats.skillPoints, GameHud.panelLeftX + (GameHud.textPaddingX * 2), panelBottom + 1 * GameHud.iconSpacing + GameHud.panelSpacing - 1);
    }
    switch (state) {
        case 1: {
            drawTabs();
            break;
        }
        case 2: {
            drawItemDetail();
            break;
        }
        // The prompt and result draw the tab view first, then the pattern, then their own box on
        // top.
        case 4: {
            drawTabs();
            GameHud.drawBackgroundPattern();
            drawPrompt();
            break;
        }
        case 5: {
            drawTabs();
            GameHud.drawBackgroundPattern();
            drawResult();
            break;
        }
    }
    // A notice is painted after any state view and overrides its footer labels.
    if (messageShowing) {
        GameHud.drawBackgroundPattern();
        TextDrawer.setColor(1);
        if (messageBox != null) {
            messageBox.paint(AppContext.graphics, (int) delta);
        }
        footerLabels[0] = strings.getString(34);
        footerLabels[1] = "";
        footerLabels[2] = "";
    }
    // Masks 0x20000, 0x1000 and 0x40000 are the 131072, 4096 and 262144 keys that onKeyDown
    // handles, so each button appears pressed while its key is held.
    GameHud.drawTabButtons(
        footerLabels, 
        (heldKeys & 0x20000) != 0, 
        (heldKeys & 0x1000) != 0, 
        (heldKeys & 0x40000) != 0 
    );
}

/**
 * Nothing is drawn here; paintForeground draws the whole screen, background tiles included.
 */
public final void paintBackground( ) { }
}
