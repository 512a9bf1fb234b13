/*
 * Runs the world-map menu of the game. loadNextStep fills the map view, icons and text tables over
 * several calls. setScreen then builds a numbered panel's header, option rows, button labels and
 * text box. onKeyDown turns key bits into selection moves and panel changes, onFrame advances fade
 * timers, panning and travel, and paintForeground draws the current panel or the chapter overview.
 * Zone and place events pass a flag, condition, gold and side-quest filter, then startEvent
 * changes player state and picks the next panel, with screen, returnScreen, pendingEvent, the
 * pending flags and AppContext carrying state between these calls.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The GameMenuScreen handles the display and logic of in-game menus, story progression narratives,
 * quest tracking, character encounters, and inn interaction.
 *
 * It acts as the hub between exploration and gameplay within the world map,
 * dialogue loading, menu state transitions, and interactive events.
 */
public final class GameMenuScreen extends GameTimer {
    // Number of required collected summons per chapter.
    private static final byte[] chapterQuota = {1, 1, 3, 6, 3, 3, 6, 3, 1};

    // Drawing offsets and layout regions for menu, dialog and map panels.
    private int headerTop;
    private int headerBottom;
    /**
     * detailTop and detailBottom bound the body panel under the header. setScreen sets them for
     * panels outside the tab group. For tabs 0 to 4 and 19, paintForeground recomputes both every
     * frame from the icon height and the option count, and for panels 5 to 8 it recomputes
     * detailBottom from the option count.
     */
    private int detailTop;
    private int detailBottom;
    // Position of the left/right arrow markers.
    private int arrowX;
    /**
     * setScreen centres the arrows on the icon row for tabs, on the header for travel panel 14,
     * and near the screen centre for pan panel 18.
     */
    private int arrowY;
    // Cooldown in milliseconds before the next input is accepted.
    private int inputDelay = 200;
    // Reference to map view used for rendering map and markers.
    private MapView mapView;
    // Button-down state used for background pan / navigation.
    private boolean[] pressedButtons;
    // Tab menu icons for navigation (main menu icons).
    private Image[] menuIcons;
    /**
     * Drawn over the icon of the current tab, shifted right by screen times icon width plus
     * GameHud.gapSize.
     */
    private Image highlightIcon;
    // Index of the selected option for each screen.
    private int[] menuSelection = new int[28];
    /**
     * Labels of the three soft buttons handed to GameHud.drawTabButtons. Nearly every panel case
     * in setScreen overwrites all three, and an empty string hides that button.
     */
    private String[] menuLabels = new String[3];
    /**
     * Rows of the option list on list panels. setScreen rebuilds it for panels 0 to 8, and its
     * length is both the wrap point of menuSelection and the number of rows used to size the list
     * panel.
     */
    private String[] optionLabels;
    /**
     * Drawn upper-cased in the header panel on every map frame, so it must be set before the first
     * paint after loading.
     */
    private String headerText;
    /**
     * Starts on the main quest panel; loadNextStep may replace it with AppContext.savedScreen.
     */
    private int screen = 20;
    /**
     * Panel to go back to from confirmation panel 8 and result panels 16, 20, 25 and 26. It also
     * picks the text of panel 8: 6 for load, 7 for save, 22 for replacing a side quest. Confirming
     * travel sets it to -1, and the back key on travel then returns to tab 0.
     */
    private int returnScreen;
    /**
     * Slot index chosen on the load list 6 or save list 7, kept until panel 8 confirms the load or
     * save.
     */
    private int selectedSlot;
    /**
     * True when the slot picked on the save list already holds a save. Only then does panel 8 show
     * the overwrite text 76; otherwise it shows no text.
     */
    private boolean slotUsed;

    /**
     * Scrollable text of the current body panel. The up and down keys scroll it whenever it is
     * non-null, whatever the panel.
     */
    private TextBox textBox;

    /**
     * Set by retreat while walking back, so the arrival does not roll a random fight.
     */
    private boolean retreating;
    /**
     * Alpha from 0 to 255 written into every fadeBuffer pixel. Both the chapter fade in onFrame
     * and the fight fade in paintForeground raise it.
     */
    private int fadeAlpha;
    /**
     * Milliseconds spent on the chapter overview. The fade starts only once it reaches fadeDelay,
     * 3000, so the overview is shown unfaded for about three seconds.
     */
    private int fadeTimer = 0;
    private int fadeDelay = 3000;
    /**
     * overviewImage and crossImage are loaded only on a chapter transition, in step 8.
     * paintForeground centres the overview and places the cross by markerPositions.
     */
    private Image overviewImage;
    private Image crossImage;

    /**
     * Text of rest panel 15, set by action type 1 before the panel opens.
     */
    private String restText;
    /**
     * Loaded when overview panel 24 opens and drawn centred over the map while the player is
     * knocked out.
     */
    private Image smallOverview;
    /**
     * Zone chosen on the travel panel. -1 means no walk is waiting; onFrame starts the walk and
     * resets it.
     */
    private int travelTarget;
    /**
     * Energy of the encounter character, drawn as "Lvl" on panels 9 to 12.
     */
    private int characterLevel;
    private Image characterIcon;
    /**
     * Face number for the next dialog panel 21 or 22. Values of 0 or less give a dialog without a
     * face. setScreen resets it to -1 after loading, so a face is used only once.
     */
    private int iconIndex = -1;
    /**
     * Text handed to the TypewriterBox when panel 21 or 22 is built: a quest dialogue line or a
     * random idle line.
     */
    private String pendingCharacterText;
    /**
     * Paged dialog of panels 21 and 22. Its finished flag decides whether accept turns a page or
     * moves on, and which buttons are labelled.
     */
    private TypewriterBox dialogPanel;
    /**
     * Copy of the event being handled, made with copyEvent in startEvent. Later key handling reads
     * its flagMask, statusA, result fields and action type from this copy.
     */
    private Enemy pendingEvent;
    /**
     * The current zone's events. It is kept so loadGame and the quit path can dispose each entry.
     */
    private Enemy[] eventList;
    /**
     * mainQuestPending, sideQuestPending and rewardSummaryPending make the next accept open panel
     * 20, 16 or 13 before the current panel's own action. startEvent clears all three before it
     * sets any.
     */
    private boolean mainQuestPending;
    private boolean sideQuestPending;
    private boolean rewardSummaryPending;
    /**
     * Set when a fight is accepted; blocks input while paintForeground fades to black.
     */
    private boolean inputLocked;
    /**
     * While set, onKeyDown hands every key to the popup, and paintForeground draws popupBox with a
     * single button labelled by text 69.
     */
    private boolean tooManyItemsOpen;
    /**
     * Box of the current hint or too-many-items popup. Its bottom is at popupBottom, four icon
     * spacings above the bottom button panel.
     */
    private TextBox popupBox;
    private int popupBottom;
    /**
     * Set when applied rewards change the player's energy. The status bar is drawn with it.
     * Dismissing panel 13, 15, 21, 16 or 20 then opens level-up panel 26 first.
     */
    private boolean levelUpPending;
    /**
     * Set by action type 11 after its autosave. The next key press of any kind clears it and shows
     * save confirmation panel 25.
     */
    private boolean introPending;
    private static int[] fadeBuffer;
    /**
     * Source of every interface string by number. It is created in step 9, so setScreen and all
     * drawing need that step done.
     */
    private TextTable textTable;
    /**
     * Quest, dialogue and target lines of the current chapter. Its start tables give each
     * chapter's offset into the lines.
     */
    private ChapterText questText;
    /**
     * Loading steps left; loadNextStep counts it down from 10.
     */
    private int loadStepsLeft = 10;
    /**
     * Number of zones Loader.loadZone has read so far in step 5. onLeave resets it to 0.
     */
    private int loadProgress = 0;
    /**
     * In onKeyDown only the accept bits 4096 and 131072 clear it.
     */
    private boolean hintOpen;

    // Offsets of the chapter marker on the overview map, one pair per chapter.
    private static final int[][] markerPositions = {
        {195, 290}, {170, 290}, {110, 290}, {80, 285}, {45, 290}, {20, 210}, {50, 85}, {85, 180}, {180, 140}
    };

    /**
     * Each method compares one of these with the same-letter slot of Guard.codes (A with 0
     * through H with 7) and returns early on a mismatch.
     */
    public static int sceneTokenA = 27361;
    public static int sceneTokenB = 37397;
    public static int sceneTokenC = 60597;
    public static int sceneTokenD = 9493;
    public static int sceneTokenE = 63786;
    public static int sceneTokenF = 27361;
    public static int sceneTokenG = 17223;
    public static int sceneTokenH = 36076;

    /**
     * Constructs the world-map menu screen; its resources are loaded step by step in loadNextStep().
     */
    public GameMenuScreen() {
        // With the countdown at 10, the first loadNextStep call runs the icon step.
        this.loadStepsLeft = 10;
    }

    /**
     * Runs one loading step and returns the number of steps left, or 0 when a chapter intro is shown.
     */
    public final int loadNextStep() {
        // Each method starts by comparing one sceneToken field with the same-letter slot of
        // Guard.codes. On a mismatch it does nothing and returns its neutral value. Here
        // that is 0, which the caller cannot tell apart from "no steps left".
        if (sceneTokenF != Guard.codes[5]) {
            return 0;
        }

        // A panel stored by onLeave is reopened; -1 leaves the panel as it is, 20 on a fresh
        // instance.
        if (AppContext.savedScreen != -1) {
            screen = AppContext.savedScreen;
        }

        // Loading counts down: each call runs one case, then decrements loadStepsLeft. The order is icons
        // and fade buffer (10), text tables (9), markers (8), map view (7), reload (6), map data
        // (5, 4), zone state (3), music (2), and setScreen (1). setScreen needs menuIcons,
        // textTable and mapView, so it must stay the last step.
        switch (loadStepsLeft) {
            case 1:
                setScreen(screen, false);
                break;
            case 2:
                // Resets the debounce so that keys are ignored until onFrame has counted down 200
                // ms of frames.
                inputDelay = 200;
                // Track 17 starts only when the volume index is not the muted 4 and nothing is
                // playing, so a running track continues across reloads.
                if (AppContext.volumeIndex != 4) {
                    if (!AppContext.musicPlayer.isPlaying()) {
                        AppContext.musicPlayer.playTrack(17);
                    }
                }
                break;
            case 3:
                // Without a player the map starts on zone 7. The lists and flags below are fresh
                // for every load.
                if (AppContext.player != null) {
                    mapView.selectZone(AppContext.player.zone, false);
                } else {
                    mapView.selectZone(7, false);
                }

                menuLabels = new String[3];
                pressedButtons = new boolean[4];
                travelTarget = -1;
                inputLocked = false;
                break;
            case 4:
                // Runs after case 5 because of the countdown. mapView takes over the filled array
                // and Loader drops its reference.
                mapView.zones = Loader.mapData;
                Loader.mapData = null;
                break;
            case 5:
                // loadZone continues from loadProgress. Until every zone of Loader.mapData is read,
                // loadStepsLeft is raised by one here so the decrement below leaves it at 5 and
                // this case runs again for the next zone.
                loadProgress = Loader.loadZone(loadProgress, "/data/text/0" + AppContext.player.chapter + ".map");
                if (loadProgress != Loader.mapData.length) {
                    loadStepsLeft += 1;
                }
                break;
            case 6:
                mapView.reload();
                break;
            case 7: {
                // length is the number of layer files listed for the chapter. rows has 10 slots,
                // so a chapter may list at most 10 layers.
                int length = AppContext.mapLayers[AppContext.player.chapter - 1].length;
                int[][] rows = new int[10][];
                for (int index = 0; index < length; index++) {
                    rows[index] = Loader.loadIntArray(AppContext.mapLayers[AppContext.player.chapter - 1][index]);
                }

                // Copies the loaded rows into an array of exactly length layers for MapView.
                int[][] layers = new int[length][rows[0].length];
                for (int index = 0; index < length; index++) {
                    layers[index] = rows[index];
                }

                Image image = ImageLoader.loadImage("/data/interface/R240x320/map_tex.png");
                // MapView gets the tile texture, a 32 by 32 tile size, the layer count and arrays,
                // and the screen size. Steps 6 down to 3 then work on this object.
                mapView = new MapView(image, 32, 32, length, layers, AppContext.screenWidth, AppContext.screenHeight);
                break;
            }
            case 8:
                // HUD images load before the transition test, so the chapter overview can still
                // draw border tiles and highlight panels.
                GameHud.loadMapAssets();
                // During a chapter transition this returns before the decrement. loadStepsLeft stays at 8
                // and steps 7 to 1 are not run; paintForeground draws the chapter overview instead.
                if (AppContext.pendingTransition) {
                    try {
                        overviewImage = ImageLoader.loadImage("/data/interface/R240x320/map_overview.png");
                        crossImage = ImageLoader.loadImage("/data/interface/R240x320/m_map_cross_2.png");
                        fadeTimer = 0;
                    } catch (Exception error) {
                        error.printStackTrace();
                        System.out.println("Error loading intro image");
                    }

                    return 0;
                }
                break;
            case 9:
                // Quest lines are picked for the current chapter. Every later lookup indexes
                // chapter - 1, so chapter must be at least 1.
                questText = new ChapterText(AppContext.player.chapter);
                textTable = new TextTable();
                break;
            case 10:
                try {
                    // Load static icon set for menu nodes.
                    menuIcons = new Image[5];
                    menuIcons[0] = ImageLoader.loadImage("/data/interface/R240x320/m_map_places.png");
                    menuIcons[1] = ImageLoader.loadImage("/data/interface/R240x320/m_map_map.png");
                    menuIcons[2] = ImageLoader.loadImage("/data/interface/R240x320/m_map_character.png");
                    menuIcons[3] = ImageLoader.loadImage("/data/interface/R240x320/m_map_quests.png");
                    menuIcons[4] = ImageLoader.loadImage("/data/interface/R240x320/m_map_settings.png");
                    highlightIcon = ImageLoader.loadImage("/data/interface/R240x320/m_map_highlight.png");
                } catch (Exception error) {
                    error.printStackTrace();
                }

                // fadeAlpha starts at 0, so the chapter overview draws no fade layer until onFrame
                // raises it above 1.
                fadeAlpha = 0;
                // fadeBuffer is static and holds one 32x32 tile (1024 pixels) that
                // drawFadeBackground repeats. onLeave clears it so the next load rebuilds it.
                if (fadeBuffer == null) {
                    fadeBuffer = new int[1024];
                    for (int index = 0; index < fadeBuffer.length; index++) {
                        // Semi-transparent black.
                        fadeBuffer[index] = 0x88000000;
                    }
                }
                break;
            default:
                break;
        }

        // Every case except the transition branch of step 8 reaches this decrement. Example: the
        // call made with loadStepsLeft 1 runs setScreen and returns 0, the end of loading.
        loadStepsLeft -= 1;
        // A collection is requested after every step so each load's garbage is freed before the
        // next.
        System.gc();
        return loadStepsLeft;
    }

    /**
     * Builds the chapter title string for the current player's progress.
     */
    private String buildChapterTitle() {
        if (sceneTokenF != Guard.codes[5]) {
            return null;
        }

        // Text 52 followed by a Roman numeral. For example, chapter 3 gives text 52 plus " III".
        // Chapters outside 1 to 10 get the bare text.
        String title = textTable.getText(52);
        switch (AppContext.player.chapter) {
            case 1: title = title + " I"; break;
            case 2: title = title + " II"; break;
            case 3: title = title + " III"; break;
            case 4: title = title + " IV"; break;
            case 5: title = title + " V"; break;
            case 6: title = title + " VI"; break;
            case 7: title = title + " VII"; break;
            case 8: title = title + " VIII"; break;
            case 9: title = title + " IX"; break;
            case 10: title = title + "X"; break;
            default: break;
        }
        return title;
    }

    /**
     * Builds a short subtitle string, based on the player's current progress or state.
     */
    private String buildSubtitle() {
        if (sceneTokenH != Guard.codes[7]) {
            return null;
        }

        // One subtitle per chapter, starting at text 53. For example, chapter 1 uses 53 and
        // chapter 9 uses 61.
        return textTable.getText(53 + AppContext.player.chapter - 1);
    }

    /**
     * Cleans up all allocated resources when this screen is exited.
     */
    public final void onLeave() {
        // Releases everything this screen holds. loadStepsLeft and loadProgress are reset so the next load
        // starts again from step 10, and AppContext.savedScreen keeps the panel to restore.
        if (sceneTokenH != Guard.codes[7]) {
            return;
        }
        // The panel is stored before anything is released, so the next loadNextStep can restore
        // it.
        AppContext.savedScreen = screen;
        if (mapView != null) {
            mapView.dispose();
        }

        mapView = null;
        if (menuIcons != null) {
            for (int index = 0; index < menuIcons.length; index++) {
                menuIcons[index] = null;
            }
            menuIcons = null;
        }
        smallOverview = null;
        highlightIcon = null;
        pressedButtons = null;
        if (menuLabels != null) {
            for (int index = 0; index < menuLabels.length; index++) {
                menuLabels[index] = null;
            }
            menuLabels = null;
        }
        if (optionLabels != null) {
            for (int index = 0; index < optionLabels.length; index++) {
                optionLabels[index] = null;
            }
            optionLabels = null;
        }
        fadeBuffer = null;
        headerText = null;
        textBox = null;
        overviewImage = null;
        crossImage = null;
        restText = null;
        characterIcon = null;
        pendingCharacterText = null;
        if (dialogPanel != null) {
            dialogPanel.release();
        }

        dialogPanel = null;
        if (popupBox != null) {
            popupBox.release();
        }

        popupBox = null;
        // HUD images go with this screen; step 8 loads them again.
        GameHud.releaseResources();
        if (textTable != null) {
            textTable.release();
        }

        textTable = null;
        if (questText != null) {
            questText.release();
        }

        questText = null;
        loadStepsLeft = 10;
        loadProgress = 0;
        System.gc();
    }

    /**
     * Loads the saved game at the given save-slot index.
     */
    private void loadGame(int slot) {
        if (sceneTokenB != Guard.codes[1]) {
            return;
        }

        // The chapter before loading is kept so a chapter change can be detected afterwards.
        int previousChapter = AppContext.player.chapter;
        // Only a successful load disposes the events and resets to panel 20 with returnScreen 0. A
        // failed load changes nothing here apart from the log line.
        if (AppContext.loadSlot(slot)) {
            if (pendingEvent != null) {
                pendingEvent.dispose();
            }

            pendingEvent = null;

            if (eventList != null) {
                for (int index = 0; index < eventList.length; index++) {
                    if (eventList[index] != null) {
                        eventList[index].dispose();
                    }

                    eventList[index] = null;
                }

                eventList = null;
            }

            returnScreen = 0;
            screen = 20;
            // A different chapter sets pendingTransition, so the next load of this screen stops at
            // step 8 and shows the chapter overview.
            if (previousChapter != AppContext.player.chapter) {
                AppContext.pendingTransition = true;
            }

            AppContext.screens.setScreen(4);
        } else {
            System.out.println("Konnte nicht geladen werden!");
        }
    }

    /**
     * Saves the current player state to the specified save slot.
     */
    private void saveGame(int slot) {
        if (sceneTokenD != Guard.codes[3]) {
            return;
        }

        // A successful save shows confirmation panel 25, which returns to returnScreen. A failure
        // only logs and keeps the current panel.
        if (AppContext.saveSlot(slot)) {
            setScreen(25, false);
        } else {
            System.out.println("Konnte nicht gespeichert werden!");
        }
    }

    /**
     * Changes the active on-screen panel / layout and applies layout transforms for drawing.
     *
     * Panel identifiers:
     * - 0, 1, 2, 3, 4, 19: tab panels / main menu variants.
     * - 5: sound and vibration settings.
     * - 6/7: load and save slot lists.
     * - 8: confirmation menu (back-to-main vs resume).
     * - 9/10/11/12: encounter screens.
     * - 13: event reward summary panel.
     * - 14: map travel panel.
     * - 15: rest panel.
     * - 16: quest/dialogue results panel.
     * - 17: transition screen while moving on the map.
     * - 18: map pan interface.
     * - 20: main quest panel.
     * - 21/22: scripted dialog scenes.
     * - 23: target summary panel.
     * - 24: overview map panel.
     * - 25: save confirmation panel.
     * - 26: level-up summary panel.
     */
    private void setScreen(int panelId, boolean resetSelection) {
        if (sceneTokenH != Guard.codes[7]) {
            return;
        }

      // Tab panels 0 to 4 and main quest panel 20 first re-select the current zone and scan its
      // events. The first eligible event is started, and this call returns without building the
      // requested panel.
      screen = panelId;
      if (screen <= 4 || screen == 20) {
          Zone activeZone = mapView.zone;
          mapView.selectZone(activeZone.order, true);

          eventList = mapView.zone.events;
          if (eventList != null) {
              for (int index = 0; index < eventList.length; index++) {
                  if (eventList[index] == null) {
                      continue;
                  }
                  // Eligibility rule, shared with enterSelectedZone and selectPlace: every
                  // requiredFlags bit must be set in eventFlags and no forbiddenFlags bit may be set.
                  // After that the condition, gold and unlock checks must pass. In chapter 9 while
                  // transformed, action types 7 and 8 are skipped.
                  if ((AppContext.player.eventFlags & eventList[index].requiredFlags) != eventList[index].requiredFlags || (AppContext.player.eventFlags & eventList[index].forbiddenFlags) != 0L) {
                      continue;
                  }
                  if (!passesConditionCheck(eventList[index]) || !passesGoldCheck(eventList[index]) || !passesSideQuestCheck(eventList[index])) {
                      continue;
                  }
                  if (AppContext.player.chapter == 9 && AppContext.player.transformed && (eventList[index].actionType == 8 || eventList[index].actionType == 7)) {
                      continue;
                  }

                  // Zone names shorter than 3 characters are replaced by text 46 as the header.
                  headerText = mapView.zone.name;
                  if (headerText.length() < 3) {
                      headerText = textTable.getText(46);
                  }

                  startEvent(eventList[index]);
                  return;
              }
          }
      }

      // The sprite transform is set before its width and height are read for the arrow position.
      GameHud.scrollGreySprite.setTransform(7);
      // Centres the arrow vertically on the icon row.
      arrowY = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing + menuIcons[0].getHeight() / 2 - GameHud.scrollGreySprite.getHeight() / 2;
      arrowX = GameHud.panelLeftX - GameHud.scrollGreySprite.getWidth() - 1;
      switch (screen) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 19:
              // Each hint shows at most once, recorded as a bit in shownHints. Only the first
              // unseen one in this order appears: 2, 8192 (place tab only), 1024, 2048, 512.
              if ((AppContext.player.shownHints & 2) == 0) {
                  showHintOnce(2);
              } else if (screen == 0 && (AppContext.player.shownHints & 8192) == 0) {
                  showHintOnce(8192);
              } else if (AppContext.player.weapons != null && AppContext.player.weapons.length > 1 && (AppContext.player.shownHints & 1024) == 0) {
                  showHintOnce(1024);
              } else if (AppContext.player.armors != null && AppContext.player.armors.length > 1 && (AppContext.player.shownHints & 2048) == 0) {
                  showHintOnce(2048);
              } else if (AppContext.player.summons != null && (AppContext.player.shownHints & 512) == 0) {
                  showHintOnce(512);
              }

              arrowY = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing + menuIcons[0].getHeight() / 2 - GameHud.scrollGreySprite.getHeight() / 2;
              arrowX = GameHud.panelLeftX - GameHud.scrollGreySprite.getWidth() - 1;
              // The tab header sits one icon row plus two icon spacings below the top panel, and
              // is one text line plus two panel spacings tall.
              headerTop = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing + menuIcons[0].getHeight() + GameHud.iconSpacing;
              headerBottom = headerTop + TextDrawer.lineHeight() + 2 * GameHud.panelSpacing;
              break;
          default:
              // Without the icon row, the header sits directly under the top panel and is one icon
              // spacing taller.
              headerTop = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing;
              headerBottom = headerTop + TextDrawer.lineHeight() + 2 * GameHud.panelSpacing + GameHud.iconSpacing;
              // Only non-tab screens set detailTop here. For the tab screens paintForeground computes it
              // each frame from the number of options.
              detailTop = headerBottom + 3 * GameHud.iconSpacing;
              break;
      }

      switch (screen) {
          case 0: {
              headerText = textTable.getText(5);
              // The place list keeps only places whose flags match eventFlags. If none match it holds
              // just text 47, which selectPlace ignores.
              if (mapView.zone.places == null) {
                  optionLabels = new String[1];
                  optionLabels[0] = textTable.getText(47);
              } else {
                  Spell[] places = mapView.zone.places;
                  optionLabels = new String[places.length];
                  int found = 0;
                  for (int index = 0; index < places.length; index++) {
                      // A place is listed when all of its requiredFlags bits and none of its
                      // blockingFlags bits are set in eventFlags. Every other place is marked "-1"
                      // and dropped below.
                      if ((AppContext.player.eventFlags & places[index].requiredFlags) == places[index].requiredFlags && (AppContext.player.eventFlags & places[index].blockingFlags) == 0L) {
                          optionLabels[index] = textTable.getText(128 + places[index].nameIndex);
                          found++;
                      } else {
                          optionLabels[index] = "-1";
                      }
                  }

                  if (found == 0) {
                      optionLabels = new String[1];
                      optionLabels[0] = textTable.getText(47);
                  } else {
                      // Example: with places A, B and C and only B hidden, found is 2 and filtered
                      // is [A, C]. The marker is the same literal written above, so the reference
                      // comparison matches it.
                      String[] filtered = new String[found];
                      int idx = 0;
                      for (int index = 0; index < optionLabels.length; index++) {
                          if (optionLabels[index] != "-1") {
                              filtered[idx++] = optionLabels[index];
                          }
                      }
                      optionLabels = filtered;
                  }
              }

              // Another zone may list fewer places; the selection then starts at the top.
              if (menuSelection[screen] >= optionLabels.length) {
                  menuSelection[screen] = 0;
              }

              // The three menuLabels are the labels passed to GameHud.drawTabButtons; an empty string
              // hides one.
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(1);

              break;
          }
          // Travel tab: option 0 starts travel and option 1 opens pan panel 18.
          case 1: {
              headerText = textTable.getText(3);
              optionLabels = new String[2];
              optionLabels[0] = textTable.getText(1);
              optionLabels[1] = textTable.getText(0);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(1);

              break;
          }
          // In onKeyDown the three options hand over with screens 9, 8 and 3.
          case 2: {
              headerText = textTable.getText(21);
              optionLabels = new String[3];
              optionLabels[0] = textTable.getText(22);
              optionLabels[1] = textTable.getText(23);
              optionLabels[2] = textTable.getText(24);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(1);

              break;
          }
          // Quest tab: the options open main quest 20, side quest 16 and targets 23, each with
          // returnScreen 3.
          case 3: {
              headerText = textTable.getText(27);
              optionLabels = new String[3];
              optionLabels[0] = textTable.getText(26);
              optionLabels[1] = textTable.getText(28);
              optionLabels[2] = textTable.getText(25);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(1);

              break;
          }
          // Options: load list 6, save list 7, settings 5, and confirmation 8 for leaving.
          case 4: {
              headerText = textTable.getText(187);
              optionLabels = new String[4];
              optionLabels[0] = textTable.getText(11);
              optionLabels[1] = textTable.getText(12);
              optionLabels[2] = textTable.getText(6);
              optionLabels[3] = textTable.getText(4);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(1);

              break;
          }
          // Option 0 shows the volume percent from MusicPlayer.volumeLevels, or text 8 when the
          // index is 4. Option 1 shows the vibration state as text 9 or 10.
          case 5:
              headerText = textTable.getText(6);
              optionLabels = new String[2];
              if (AppContext.vibrationOn) {
                  optionLabels[1] = textTable.getText(9);
              } else {
                  optionLabels[1] = textTable.getText(10);
              }

              if (AppContext.volumeIndex != 4) {
                  optionLabels[0] = textTable.getText(7) + ": " + MusicPlayer.volumeLevels[AppContext.volumeIndex] + "%";
              } else {
                  optionLabels[0] = textTable.getText(8);
              }

              menuLabels[0] = textTable.getText(63);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(65);

              break;
          case 6: {
              headerText = textTable.getText(11);
              // The load list shows every slot name; empty slots read "---- ----".
              optionLabels = SaveSlotNames.getNames();
              if (resetSelection) {
                  menuSelection[screen] = 0;
              }

              // Moves the selection down past empty slots, so it starts on the first filled slot
              // at or below the current row.
              while (menuSelection[screen] <= optionLabels.length - 1 && optionLabels[menuSelection[screen]].equalsIgnoreCase("---- ----")) {
                  menuSelection[screen] += 1;
              }

              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(65);

              break;
          }
          case 7: {
              headerText = textTable.getText(12);
              String[] names = SaveSlotNames.getNames();

              // The save list copies every name except the last, so the last slot can be picked
              // only on the load list.
              optionLabels = new String[names.length - 1];
              for (int index = 0; index < optionLabels.length; index++) {
                  optionLabels[index] = names[index];
              }

              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(65);

              break;
          }
          case 8: {
              // Confirmation: two options, with a body text chosen by why the panel opened.
              headerText = textTable.getText(14);
              optionLabels = new String[2];
              optionLabels[0] = textTable.getText(66);
              optionLabels[1] = textTable.getText(67);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(65);
              // Sized for the two option rows. The explanation text starts three icon spacings
              // below this bottom.
              detailBottom = detailTop + 2 * GameHud.panelSpacing + optionLabels.length * (TextDrawer.lineHeight() + 1) + 2;

              // Text choice: 72 when replacing a running side quest, 74 at a chapter end, 76 when
              // overwriting a used slot, 75 before loading, and 73 for the tab and overview paths.
              if (returnScreen == 22) {
                  textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, textTable.getText(72), TextBox.STYLE_PLAIN);
              } else if (pendingEvent != null && pendingEvent.actionType == 10) {
                  textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, textTable.getText(74), TextBox.STYLE_PLAIN);
              } else if (returnScreen == 7) {
                  if (slotUsed) {
                      textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, textTable.getText(76), TextBox.STYLE_PLAIN);
                  } else {
                      textBox = null;
                  }
              } else if (returnScreen == 6) {
                  textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, textTable.getText(75), TextBox.STYLE_PLAIN);
              } else {
                  textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, textTable.getText(73), TextBox.STYLE_PLAIN);
              }

              if (textBox != null) {
                  // The box bottom is capped so the text stops above the bottom button panel; a
                  // longer text scrolls with the up and down keys.
                  int textH = Math.min(AppContext.screenHeight - GameHud.panelHeight - 3 * GameHud.topMargin, detailBottom + GameHud.iconSpacing * 3 + textBox.measureHeight());
                  textBox.setBounds(detailBottom + GameHud.iconSpacing * 3, GameHud.panelLeftX, textH, AppContext.screenWidth -  GameHud.panelLeftX);
              }

              // Once the player is knocked out, no explanation text is shown.
              if (AppContext.player.knockedOut) {
                  textBox = null;
              }

              break;
          }
          // Fight offer with only the accept label. onKeyDown has no back action for panel 9.
          case 9:
              headerText = textTable.getText(16);
              menuLabels[0] = textTable.getText(18);
              menuLabels[1] = "";
              menuLabels[2] = "";
              break;
          case 10:
              // The icon is loaded only when none is cached; the event or random encounter has
              // normally loaded it already. The file number is faceId padded to two digits: 7
              // gives icon_ch_07.png and 12 gives icon_ch_12.png.
              if (characterIcon == null) {
                  try {
                      Combatant enemy = Loader.loadCharacter(AppContext.encounterId, "/data/text/characters.txt");
                      String base = "/data/interface/R240x320/icon_ch_";
                      String path = enemy.faceId < 10 ? base + "0" + enemy.faceId : base + enemy.faceId;
                      characterIcon = ImageLoader.loadImage(path + ".png");
                      characterLevel = enemy.getEnergy();
                  } catch (Exception ignored) {
                  }
              }

              // Panels 10 and 11 label the back button, which retreats in onKeyDown.
              headerText = textTable.getText(15);
              menuLabels[0] = textTable.getText(18);
              menuLabels[1] = textTable.getText(19);
              menuLabels[2] = textTable.getText(20);
              break;
          case 11:
              headerText = textTable.getText(17);
              menuLabels[0] = textTable.getText(18);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(20);
              break;
          case 12:
              // Once the player is knocked out, panel 12 is replaced by the overview panel 24.
              if (AppContext.player.knockedOut) {
                  setScreen(24, false);
                  return;
              }
              // Fight report: reloads the encounter face and energy, then shows
              // AppContext.fightReport.
              headerText = textTable.getText(40);

              try {
                  Combatant protagonist = Loader.loadCharacter(AppContext.encounterId, "/data/text/characters.txt");
                  String prefix = "/data/interface/R240x320/icon_ch_";
                  String fullPath = protagonist.faceId < 10 ? prefix + "0" + protagonist.faceId : prefix + protagonist.faceId;
                  characterIcon = ImageLoader.loadImage(fullPath + ".png");
                  characterLevel = protagonist.getEnergy();
                  protagonist.releaseResources();
              } catch (Exception ignored) {
              }

              textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, AppContext.fightReport);
              // The report starts below the face box: two panel spacings plus the icon height plus
              // three icon spacings under detailTop. characterIcon must be non-null here, because
              // a failed load above keeps the previous icon.
              detailBottom = Math.min(AppContext.screenHeight - GameHud.panelHeight - 3 * GameHud.topMargin, detailTop + GameHud.panelSpacing * 2 + characterIcon.getHeight() + 3 * GameHud.iconSpacing + textBox.measureHeight());
              textBox.setBounds(detailTop + GameHud.panelSpacing * 2 + characterIcon.getHeight() + 3 * GameHud.iconSpacing, GameHud.panelLeftX, detailBottom, AppContext.screenWidth - GameHud.panelLeftX);
              if (pendingEvent != null) {
                  AppContext.screens.debugText = "Bert mitteilen: Bug 3";
              }

              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = "";

              break;
          case 13:
              // Reward summary built from buildEventSummary, plus an experience line when the
              // reward is positive. pendingEvent must be set, so a random fight cannot reach this
              // panel.
              textBox = new TextBox(0, 0, 0, 0, "");
              String rewardText = "" + buildEventSummary(pendingEvent);
              if (pendingEvent.experienceReward > 0) {
                  rewardText += textTable.getText(36) + ": " + pendingEvent.experienceReward + "\n";
              }
              textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, rewardText);
              detailBottom = Math.min(AppContext.screenHeight - GameHud.panelHeight - 3 * GameHud.topMargin, detailTop + textBox.measureHeight());
              textBox.setBounds(detailTop, GameHud.panelLeftX, detailBottom, AppContext.screenWidth - GameHud.panelLeftX);
              headerText = textTable.getText(43);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = "";
              break;
          case 14:
              // Travel panel: hint 4 shows once, and the arrows are centred on the header because
              // the destination is chosen with the left and right keys.
              if ((AppContext.player.shownHints & 4) == 0) {
                  showHintOnce(4);
              }

              arrowY = headerTop + (headerBottom - headerTop) / 2 - GameHud.scrollGreySprite.getHeight() / 2;
              headerText = textTable.getText(1);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(68);
              break;
          case 15:
              headerText = textTable.getText(38);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = "";
              break;
          case 16:
              // Text 29 stays when no side-quest line is running.
              String summaryText = textTable.getText(29);
              // A running side-quest line (sideQuest >= 0) finished by an action-6 event raises
              // totalSideQuests and chapterSideQuests once. Both ids are reset, so re-entering this
              // panel does not count it again.
              if (AppContext.player.sideQuest >= 0) {
                  if (pendingEvent != null && pendingEvent.actionType == 6) {
                      AppContext.player.totalSideQuests += 1;
                      AppContext.player.chapterSideQuests += 1;
                      AppContext.player.sideQuestStep = -1;
                      AppContext.player.sideQuest = -1;
                      summaryText = textTable.getText(30) + "\n\n";
                      summaryText = summaryText + buildEventSummary(pendingEvent);
                      summaryText = summaryText + textTable.getText(36) + ": " + pendingEvent.experienceReward + "\n";
                  } else {
                      // The line index is the chapter's start offset plus the quest id. With
                      // sideQuestStarts 40 and sideQuest 3, line 43 is shown.
                      summaryText = questText.getLine(ChapterText.sideQuestStarts[AppContext.player.chapter - 1] + AppContext.player.sideQuest);
                      if (AppContext.player.sideQuestStep >= 0) {
                          summaryText = summaryText + "\n\n" + questText.getLine(questText.sideQuestStepStarts[AppContext.player.chapter - 1] + AppContext.player.sideQuestStep);
                      }
                  }
              }

              textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, summaryText, TextBox.STYLE_CENTERED);
              detailBottom = Math.min(AppContext.screenHeight - GameHud.panelHeight - 3 * GameHud.topMargin, detailTop + textBox.measureHeight());
              textBox.setBounds(detailTop, GameHud.panelLeftX, detailBottom, AppContext.screenWidth - GameHud.panelLeftX);
              headerText = textTable.getText(28);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = "";
              break;
          case 17:
              // Walk panel: no buttons while the map moves. onFrame leaves this panel when the
              // walk ends.
              for (int index = 0; index < 3; index++) {
                  menuLabels[index] = "";
              }
              break;
          case 18:
              if ((AppContext.player.shownHints & 8) == 0) {
                  showHintOnce(8);
              }

              // Pan panel: the arrows meet near the centre, and detailTop and detailBottom give
              // the span of the vertical arrows drawn by drawScrollArrows.
              arrowY = AppContext.screenHeight / 2 - GameHud.scrollGreySprite.getHeight() / 2;
              arrowX = AppContext.screenWidth / 2 - GameHud.scrollGreySprite.getWidth() * 2;
              detailTop = AppContext.screenHeight / 2 - GameHud.scrollGreySprite.getHeight() / 2;
              detailBottom = AppContext.screenHeight / 2 + GameHud.scrollGreySprite.getHeight() / 2;
              headerText = textTable.getText(0);
              menuLabels[0] = "";
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(65);
              break;
          case 20: {
              headerText = textTable.getText(26);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = "";

              // Shown as is when mainQuest is below 0.
              String report = "<ERROR> Main Quest not found";
              // Action type 10 marks the chapter end: instead of the current quest line, a report
              // shows side quests, collected summons against chapterQuota, chapter time since
              // chapterStartTime, and total time.
              if (AppContext.player.mainQuest >= 0) {
                  if (pendingEvent != null && pendingEvent.actionType == 10) {
                      AppContext.player.mainQuestStep = -1;
                      AppContext.player.mainQuest = -1;
                      report = textTable.getText(31) + "\n\n";
                      // The side-quest total is lineCounts minus sideQuestStarts for the chapter. For
                      // example, 50 - 42 shows chapterSideQuests/8.
                      report = report + textTable.getText(32) + ": " + AppContext.player.chapterSideQuests + "/" + (ChapterText.lineCounts[AppContext.player.chapter - 1] - ChapterText.sideQuestStarts[AppContext.player.chapter - 1]) + "\n";
                      report = report + textTable.getText(33) + ": " + AppContext.player.chapterSummons + "/" + chapterQuota[AppContext.player.chapter - 1] + "\n";
                      report = report + textTable.getText(34) + ": " + AppContext.formatTime(AppContext.elapsedTime() - AppContext.player.chapterStartTime) + "\n";
                      report = report + textTable.getText(35) + ": " + AppContext.formatTime(AppContext.elapsedTime()) + "\n";
                  } else {
                      // The line is mainQuestStarts for the chapter plus mainQuest, followed by
                      // the step line from mainQuestStepStarts plus mainQuestStep when a step is
                      // stored.
                      report = questText.getLine(questText.mainQuestStarts[AppContext.player.chapter - 1] + AppContext.player.mainQuest);

                      if (AppContext.player.mainQuestStep >= 0) {
                          report = report + "\n\n" + questText.getLine(questText.mainQuestStepStarts[AppContext.player.chapter - 1] + AppContext.player.mainQuestStep);
                      }
                  }
              }

              textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, report, TextBox.STYLE_CENTERED);
              detailBottom = Math.min(AppContext.screenHeight - GameHud.panelHeight - 3 * GameHud.topMargin, detailTop + textBox.measureHeight());
              textBox.setBounds(detailTop, GameHud.panelLeftX, detailBottom, AppContext.screenWidth - GameHud.panelLeftX);
              break;
          }
          case 21:
          case 22:
              try {
                  // A face number below 10 gets a leading zero, so 5 gives icon_ch_05.png. A
                  // failed load or an index of 0 or less leaves the dialog without a face.
                  if (iconIndex > 0) {
                      String iconPath = "/data/interface/R240x320/icon_ch_";
                      if (iconIndex < 10) {
                          iconPath = iconPath + "0";
                      }

                      iconPath = iconPath + iconIndex + "";
                      iconPath = iconPath + ".png";
                      iconIndex = -1;
                      characterIcon = ImageLoader.loadImage(iconPath);
                  } else {
                      characterIcon = null;
                  }
              } catch (Exception error) {
                  characterIcon = null;
              }

              // The dialog starts three icon spacings under the header, at panelLeftX.
              dialogPanel = new TypewriterBox(headerBottom + GameHud.iconSpacing * 3, GameHud.panelLeftX, characterIcon, pendingCharacterText);
              // Panel 21 offers one button. Choice panel 22 shows only the page-forward label
              // until the last page, then shows accept and decline.
              if (screen == 21) {
                  if (dialogPanel.finished) {
                      menuLabels[0] = textTable.getText(64);
                  } else {
                      menuLabels[0] = textTable.getText(186);
                  }
                  menuLabels[1] = "";
                  menuLabels[2] = "";
              } else {
                  if (dialogPanel.finished) {
                      menuLabels[0] = textTable.getText(66);
                  } else {
                      menuLabels[0] = textTable.getText(186);
                  }
                  headerText = textTable.getText(39);
                  menuLabels[1] = "";

                  if (dialogPanel.finished) {
                      menuLabels[2] = textTable.getText(67);
                  } else {
                      menuLabels[2] = "";
                  }
              }
              break;
          case 23: {
              headerText = textTable.getText(25);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = "";

              // Text 80 is shown when there are no targets; otherwise each target gets one dash
              // line.
              String targetSummary = textTable.getText(80);
              if (AppContext.player.targets != null) {
                  targetSummary = "";
                  int[] targets = AppContext.player.targets;

                  for (int index = 0; index < targets.length; index++) {
                      // Each target's line is found from the chapter's targetStarts plus the target
                      // id.
                      targetSummary = targetSummary + "- " + questText.getLine(questText.targetStarts[AppContext.player.chapter - 1] + targets[index]) + "\n";
                  }
              }

              textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, targetSummary, TextBox.STYLE_PLAIN);
              detailBottom = Math.min(AppContext.screenHeight - GameHud.panelHeight - 3 * GameHud.topMargin, detailTop + textBox.measureHeight());
              textBox.setBounds(detailTop, GameHud.panelLeftX, detailBottom, AppContext.screenWidth - GameHud.panelLeftX);
              break;
          }
          case 24:
              // The old image is dropped before loading, so a failed load leaves nothing to draw.
              smallOverview = null;
              try {
                  smallOverview = ImageLoader.loadImage("/data/interface/R240x320/map_overview.png");
              } catch (Exception ignored) {
              }

              headerText = textTable.getText(41);
              menuLabels[0] = textTable.getText(42);
              menuLabels[1] = "";
              menuLabels[2] = textTable.getText(4);
              break;
          case 25:
              // Save confirmation. Hint 256 shows once, when the player's energy is above 1.
              headerText = textTable.getText(13);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = "";
              if (AppContext.player.getEnergy() > 1 && (AppContext.player.shownHints & 256) == 0) {
                  showHintOnce(256);
              }
              break;
          case 26: {
              headerText = textTable.getText(37);
              // Lists the charms and relics whose level equals the new energy. Relics are
              // listed only from chapter 2 on. A length above 1 means at least one entry was
              // added.
              String info = textTable.getText(70) + ": " + AppContext.player.getEnergy() + "\n\n";
              info = info + textTable.getText(77) + "\n\n";
              String newCharms = "";
              TimedEffect[] charms = ItemFactory.allCharms();

              for (int index = 0; index < charms.length; index++) {
                  if (charms[index].level == AppContext.player.getEnergy()) {
                      newCharms = newCharms + " - " + charms[index].name + " Lvl " + charms[index].skillLevel + "\n";
                  }
              }

              if (newCharms.length() > 1) {
                  info = info + "\n" + textTable.getText(78) + ":\n" + newCharms;
              }

              String newRelics = "";
              Modifier[] relics = ItemFactory.allRelics();

              for (int index = 0; index < relics.length; index++) {
                  if (relics[index].level == AppContext.player.getEnergy()) {
                      newRelics = newRelics + " - " + relics[index].name + " Lvl " + relics[index].skillLevel + "\n";
                  }
              }

              if (newRelics.length() > 1 && AppContext.player.chapter > 1) {
                  info = info + "\n" + textTable.getText(79) + ":\n" + newRelics;
              }

              textBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, info);
              detailBottom = Math.min(AppContext.screenHeight - GameHud.panelHeight - 3 * GameHud.topMargin, detailTop + textBox.measureHeight());
              textBox.setBounds(detailTop, GameHud.panelLeftX, detailBottom, AppContext.screenWidth - GameHud.panelLeftX);
              menuLabels[0] = textTable.getText(64);
              menuLabels[1] = "";
              menuLabels[2] = "";
              break;
          }
          default:
              break;
      }

      // The load list 6 already reset its selection and skipped empty slots above, so it is left
      // out here.
      if (resetSelection && screen != 6) {
          menuSelection[screen] = 0;
      }
    }

    /**
     * Copies event data into a local structure.
     */
    private static Enemy copyEvent(Enemy source) {
        if (sceneTokenB != Guard.codes[1]) {
            return null;
        }

        // Builds a fresh Enemy and copies each field, the flag and condition groups through their
        // setters, and then the id lists element by element.
        Enemy duplicate = new Enemy(source.category, source.actionType);
        duplicate.variant = source.variant;
        duplicate.textOffset = source.textOffset;
        duplicate.imageIndex = source.imageIndex;
        duplicate.targetId = source.targetId;
        duplicate.textId = source.textId;
        duplicate.encounterId = source.encounterId;
        duplicate.goldAdjust = source.goldAdjust;
        duplicate.setFlags(source.flagMask, source.clearMask);
        duplicate.setEffect(source.effectType, source.effectId, source.effectCount, source.isItem);
        duplicate.goldRequirement = source.goldRequirement;
        duplicate.setRequired(source.requiredFlags, source.forbiddenFlags);
        duplicate.setCondition(source.conditionType, source.conditionId, source.conditionValue, source.negateCondition);
        duplicate.setStatus(source.statusA, source.statusB);
        duplicate.resultValue = source.resultValue;
        duplicate.requiredEventId = source.requiredEventId;
        duplicate.resultType = source.resultType;
        duplicate.goldReward = source.goldReward;
        duplicate.experienceReward = source.experienceReward;
        duplicate.actionType = source.actionType;

        // The id lists are copied only when the source has them. The duplicate's own lists must
        // exist, since addElement is called on them directly.
        if (source.summonIds != null) {
            for (int index = 0; index < source.summonIds.size(); index++) {
                duplicate.summonIds.addElement(new Byte(((Byte) source.summonIds.elementAt(index)).byteValue()));
            }
        }

        if (source.weaponIds != null) {
            for (int index = 0; index < source.weaponIds.size(); index++) {
                duplicate.weaponIds.addElement(new Byte(((Byte) source.weaponIds.elementAt(index)).byteValue()));
            }
        }

        if (source.charmIds != null) {
            for (int index = 0; index < source.charmIds.size(); index++) {
                duplicate.charmIds.addElement(new Byte(((Byte) source.charmIds.elementAt(index)).byteValue()));
            }
        }

        if (source.armorIds != null) {
            for (int index = 0; index < source.armorIds.size(); index++) {
                duplicate.armorIds.addElement(new Byte(((Byte) source.armorIds.elementAt(index)).byteValue()));
            }
        }

        if (source.skillIds != null) {
            for (int index = 0; index < source.skillIds.size(); index++) {
                duplicate.skillIds.addElement(new Byte(((Byte) source.skillIds.elementAt(index)).byteValue()));
            }
        }

        return duplicate;
    }

    /**
     * Builds a text summary of an event reward.
     */
    private String buildEventSummary(Enemy event) {
        if (sceneTokenC != Guard.codes[2]) {
            return null;
        }

        // Lists the gold first, then charm, summon, weapon, armor and skill names, each on a " - "
        // line. The names come from new ItemFactory objects built from the stored ids.
        String summary = "";
        if (event.goldReward > 0) {
            summary = summary + " - " + event.goldReward + " " + textTable.getText(81) + "\n";
        }

        int index;
        if (event.charmIds.size() > 0) {
            for (index = 0; index < event.charmIds.size(); index++) {
                summary = summary + " - " + ItemFactory.createCharm(((Byte) event.charmIds.elementAt(index)).byteValue()).name + "\n";
            }
        }

        if (event.summonIds.size() > 0) {
            for (index = 0; index < event.summonIds.size(); index++) {
                summary = summary + " - " + ItemFactory.createSummon(((Byte) event.summonIds.elementAt(index)).byteValue()).name + "\n";
            }
        }

        if (event.weaponIds.size() > 0) {
            for (index = 0; index < event.weaponIds.size(); index++) {
                summary = summary + " - " + ItemFactory.createWeapon(((Byte) event.weaponIds.elementAt(index)).byteValue()).name + "\n";
            }
        }

        if (event.armorIds.size() > 0) {
            for (index = 0; index < event.armorIds.size(); index++) {
                summary = summary + " - " + ItemFactory.createArmor(((Byte) event.armorIds.elementAt(index)).byteValue()).name + "\n";
            }
        }

        if (event.skillIds.size() > 0) {
            for (index = 0; index < event.skillIds.size(); index++) {
                summary = summary + " - " + ItemFactory.createSkill(((Byte) event.skillIds.elementAt(index)).byteValue()).name + "\n";
            }
        }

        // With nothing to list, "" is returned without the heading. startEvent compares the result
        // with "" to decide whether reward panel 13 follows. Example: 50 gold and one charm give
        // text 44, a colon, then two lines.
        if (summary != "") {
            return textTable.getText(44) + ":\n" + summary;
        }

        return "";
    }

    /**
     * Applies rewards from an event to the player state.
     */
    private void applyEventRewards(Enemy event) {
        if (sceneTokenE != Guard.codes[4]) {
            return;
        }

        if (event != null) {
            // Gold and experience are added first. Each id list then adds one new item per entry.
            AppContext.player.stats.gold += event.goldReward;
            // Energy is compared before and after the experience; a change sets levelUpPending,
            // which later opens the level-up panel 26.
            int previousLevel = AppContext.player.getEnergy();
            AppContext.player.stats.addExperience(event.experienceReward);

            if (previousLevel != AppContext.player.getEnergy()) {
                levelUpPending = true;
            }

            int index;
            for (index = 0; index < event.charmIds.size(); index++) {
                AppContext.player.addCharm(ItemFactory.createCharm(((Byte) event.charmIds.elementAt(index)).byteValue()));
            }

            for (index = 0; index < event.skillIds.size(); index++) {
                AppContext.player.addSkill(ItemFactory.createSkill(((Byte) event.skillIds.elementAt(index)).byteValue()));
            }

            for (index = 0; index < event.weaponIds.size(); index++) {
                AppContext.player.addWeapon(ItemFactory.createWeapon(((Byte) event.weaponIds.elementAt(index)).byteValue()));
            }

            for (index = 0; index < event.armorIds.size(); index++) {
                AppContext.player.addArmor(ItemFactory.createArmor(((Byte) event.armorIds.elementAt(index)).byteValue()));
            }

            // Each summon also raises the total and chapter counters. The chapter-end report shows
            // chapterSummons against chapterQuota.
            for (index = 0; index < event.summonIds.size(); index++) {
                AppContext.player.addSummon(ItemFactory.createSummon(((Byte) event.summonIds.elementAt(index)).byteValue()));
                AppContext.player.totalSummons = (byte) (AppContext.player.totalSummons + 1);
                AppContext.player.chapterSummons = (byte) (AppContext.player.chapterSummons + 1);
            }
        }
    }

    /**
     * Executes the runtime side effects of a given event.
     */
    private void startEvent(Enemy event) {
        if (sceneTokenG != Guard.codes[6]) {
            return;
        }

        // The copy replaces pendingEvent before the chapter 9 test, so even a skipped fight
        // changes pendingEvent.
        pendingEvent = copyEvent(event);
        if (AppContext.player.chapter == 9 && AppContext.player.transformed && (event.actionType == 8 || event.actionType == 7)) {
            return;
        }

        // For action types 5, 8 and 9 the event's flagMask is not added now. It is added later,
        // when the choice dialog is accepted or the fight is accepted or won in onKeyDown. The
        // value is computed before the effects below and written to eventFlags after them.
        long flags = event.actionType != 5 && event.actionType != 8 && event.actionType != 9 ? AppContext.player.eventFlags | event.flagMask : AppContext.player.eventFlags;
        // An effectType below 0 or equal to 5 means no inventory effect. Otherwise the effect
        // repeats effectCount times, and isItem picks removal instead of adding.
        if (event.effectType >= 0 && event.effectType != 5) {
            for (int iteration = 0; iteration < event.effectCount; iteration++) {
                switch (event.effectType) {
                    case 0:
                        if (event.isItem) {
                            AppContext.player.removeWeapon(event.effectId);
                        } else {
                            AppContext.player.addWeapon(ItemFactory.createWeapon(event.effectId));
                        }
                        break;
                    case 1:
                        if (event.isItem) {
                            AppContext.player.removeArmor(event.effectId);
                        } else {
                            AppContext.player.addArmor(ItemFactory.createArmor(event.effectId));
                        }
                        break;
                    case 2:
                        if (event.isItem) {
                            AppContext.player.removeArmor(event.effectId);
                        } else {
                            AppContext.player.addCharm(ItemFactory.createCharm(event.effectId));
                        }
                        break;
                    case 4:
                        if (event.isItem) {
                            AppContext.player.removeSummon(event.effectId);
                        } else {
                            AppContext.player.addSummon(ItemFactory.createSummon(event.effectId));
                            AppContext.player.totalSummons = (byte) (AppContext.player.totalSummons + 1);
                            AppContext.player.chapterSummons = (byte) (AppContext.player.chapterSummons + 1);
                        }
                        break;
                    case 3:
                        if (event.isItem) {
                            AppContext.player.removeSkill(event.effectId, true);
                        } else {
                            AppContext.player.addSkill(ItemFactory.createSkill(event.effectId));
                        }
                }
            }
        }

        // goldAdjust is applied here for every action type except the chapter end, 10, where it is
        // added when the end report is dismissed.
        if (event.actionType != 10 && event.goldAdjust != 0) {
            AppContext.player.stats.gold += event.goldAdjust;
        }

        AppContext.player.eventFlags = flags;
        mainQuestPending = false;
        sideQuestPending = false;
        rewardSummaryPending = false;

        // resultType 2 stores a side-quest line (sideQuestStep, shown on panel 16). resultType 1
        // stores a main-quest line (mainQuestStep, shown on panel 20). The pending flags make the
        // next confirm open that panel.
        if (pendingEvent.resultValue >= 0) {
            // Action type 5 only stores the step. Its side-quest panel opens when the choice is
            // accepted.
            if (pendingEvent.resultType == 2) {
                if (pendingEvent.actionType != 5) {
                    sideQuestPending = true;
                }

                AppContext.player.sideQuestStep = pendingEvent.resultValue;
            } else if (pendingEvent.resultType == 1) {
                // No pending main-quest flag is set while panel 20 is the current screen.
                if (screen != 20) {
                    mainQuestPending = true;
                }

                AppContext.player.mainQuestStep = pendingEvent.resultValue;
            }
        }

        // A target listed on the event is added to the player's targets, which panel 23 lists.
        if (pendingEvent.targetId >= 0) {
            AppContext.player.addTarget(pendingEvent.targetId);
        }

        // Action types: 0 hands over with setScreen(5). 1 fully heals and opens the rest panel. 3
        // is a dialog. 4, 6 and 12 to 15 are a dialog with rewards. 5 is a choice dialog. 7, 8 and
        // 9 are fights on panels 9, 11 and 10. 10 is the chapter end. 11 resets and autosaves. 16
        // moves to zone 12. 17 stashes the inventory.
        switch (event.actionType) {
            case 0:
                // Hands over with AppContext.screens.setScreen(5); no panel is built here.
                AppContext.screens.setScreen(5);
                break;
            case 1:
                // Rest restores full HP and MP before panel 15 shows text 45.
                AppContext.player.stats.setHp(AppContext.player.stats.getMaxHp());
                AppContext.player.stats.setMp(AppContext.player.stats.getMaxMp());
                restText = textTable.getText(45);
                setScreen(15, true);
                break;
            case 3:
                if (event.targetId >= 0) {
                    AppContext.player.addTarget(event.targetId);
                }

                pendingCharacterText = questText.getLine(questText.dialogueStarts[AppContext.player.chapter - 1] + event.textOffset);
                iconIndex = event.imageIndex;
                setScreen(21, false);
                break;
            case 4:
            case 6:
            case 12:
            case 13:
            case 14:
            case 15:
                // 13 stores the inventory and transforms the player, 12 ends the transformation,
                // 14 restores the inventory, and 15 refills MP. Then each of these shows the
                // dialog and applies the rewards.
                if (event.actionType == 13) {
                    AppContext.player.stashInventory();
                    AppContext.player.setTransformed(true);
                } else if (event.actionType == 12) {
                    AppContext.player.setTransformed(false);
                } else if (event.actionType == 14) {
                    AppContext.player.restoreInventory();
                } else if (event.actionType == 15) {
                    AppContext.player.stats.setMp(AppContext.player.stats.getMaxMp());
                }

                // Action 6 ends a side-quest line, so panel 16 follows. The others get reward
                // panel 13 only when buildEventSummary has something to list.
                if (event.actionType == 6) {
                    sideQuestPending = true;
                } else if (buildEventSummary(event) != "") {
                    rewardSummaryPending = true;
                }

                if (event.targetId >= 0) {
                    AppContext.player.addTarget(event.targetId);
                }

                pendingCharacterText = questText.getLine(questText.dialogueStarts[AppContext.player.chapter - 1] + event.textOffset);
                iconIndex = event.imageIndex;
                // Rewards are applied before the dialog opens, so levelUpPending is already set
                // when the dialog is dismissed.
                applyEventRewards(event);
                setScreen(21, false);
                break;
            case 5:
                pendingCharacterText = questText.getLine(questText.dialogueStarts[AppContext.player.chapter - 1] + event.textOffset);
                iconIndex = event.imageIndex;
                setScreen(22, false);
                break;
            case 7:
            case 8:
            case 9:
                // activeEvent gets its own copy, so it can be disposed after the fight separately
                // from pendingEvent.
                AppContext.activeEvent = copyEvent(pendingEvent);
                // No quest panel may open during the fight offer. Accepting the fight queues it
                // again from pendingEvent.
                mainQuestPending = false;
                sideQuestPending = false;
                // The area comes from a random enemy id of the zone, and the opponent from the
                // event's encounterId. Its name is text 91 plus the id minus 1, so id 1 gives text
                // 91.
                AppContext.encounterArea = mapView.zone.randomEnemyId();
                AppContext.encounterId = event.encounterId;
                AppContext.encounterName = textTable.getText(91 + event.encounterId - 1);

                try {
                    Combatant enemy = Loader.loadCharacter(AppContext.encounterId, "/data/text/characters.txt");
                    String iconPath = "/data/interface/R240x320/icon_ch_";
                    String faceImage = enemy.faceId < 10 ? iconPath + "0" + enemy.faceId : iconPath + enemy.faceId;
                    characterIcon = ImageLoader.loadImage(faceImage + ".png");
                    characterLevel = enemy.getEnergy();
                    enemy.releaseResources();
                } catch (Exception ignored) {
                }

                switch (event.actionType) {
                    case 7:
                        screen = 9;
                        break;
                    case 8:
                        screen = 11;
                        break;
                    case 9:
                        screen = 10;
                }

                // setScreen for panel 10 loads an icon only when none is cached, so the face
                // loaded above is used. Panels 9 and 11 load none themselves.
                setScreen(screen, false);
                break;
            case 10:
                // Chapter end opens confirmation 8 with the selection reset. Its options then
                // follow the action type 10 branch in onKeyDown.
                setScreen(8, true);
                break;
            case 11:
                // Resets stats, takes mainQuest from requiredEventId and autosaves to slot 4. The
                // panel 25 opened by the save is replaced by main quest panel 20, and introPending
                // shows 25 on the next key.
                AppContext.player.resetStats();
                AppContext.player.mainQuest = pendingEvent.requiredEventId;
                saveGame(4);
                introPending = true;
                returnScreen = 0;
                setScreen(20, false);
                break;
            case 16:
                // Moves the player and the map to zone 12 and reopens the place tab with its
                // selection reset.
                AppContext.player.setZone(12);
                mapView.selectZone(12, true);
                setScreen(0, true);
                break;
            case 17:
                // Stores the inventory, grants skill 5, and shows main quest panel 20.
                AppContext.player.stashInventory();
                AppContext.player.addSkill(ItemFactory.createSkill(5));
                returnScreen = 0;
                setScreen(20, false);
                break;
            default:
                break;
        }
    }

    /**
     * Checks that a side-quest step follows the side-quest line that is running.
     */
    private static boolean passesSideQuestCheck(Enemy event) {
        if (sceneTokenA != Guard.codes[0]) {
            return false;
        }

        // Side-quest steps (resultType 2) must follow the running line: requiredEventId has to
        // equal sideQuest. Action type 5 is exempt because it offers a new line.
        if (event.resultType == 2 && event.actionType != 5 && event.requiredEventId != AppContext.player.sideQuest) {
            return false;
        }

        return true;
    }

    /**
     * Checks the event's gold requirement: a positive value needs at least that much gold,
     * a negative one needs less than its magnitude.
     */
    private static boolean passesGoldCheck(Enemy event) {
        if (sceneTokenE != Guard.codes[4]) {
            return false;
        }

        int gold;
        // Examples: a requirement of 50 passes with 50 gold or more, and one of -50 passes with 49
        // or less.
        if ((gold = event.goldRequirement) == 0) {
            return true;
        } else if (gold > 0) {
            if (AppContext.player.stats.gold >= gold) {
                return true;
            }
        } else if (AppContext.player.stats.gold < -gold) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether generic conditions allow the event.
     */
    private static boolean passesConditionCheck(Enemy event) {
        if (sceneTokenE != Guard.codes[4]) {
            return false;
        }

        // An event with no condition passes. Types: 0 has skill, 1 has permanent skill, 2 wears
        // armor conditionId with at least conditionValue stacks, 3 the same for the weapon, 4 owns
        // summon conditionId. Any other type counts as false.
        if (event.conditionType >= 0 && event.conditionType != 5) {
            boolean result = false;
            switch (event.conditionType) {
                case 0:
                    result = AppContext.player.hasSkill(event.conditionId, event.conditionValue);
                    break;
                case 1:
                    result = AppContext.player.hasPermanentSkill(event.conditionId, event.conditionValue);
                    break;
                case 2:
                    result = AppContext.player.getCurrentArmor().id == event.conditionId && AppContext.player.getCurrentArmor().stacks >= event.conditionValue;
                    break;
                case 3:
                    result = AppContext.player.getCurrentWeapon().id == event.conditionId && AppContext.player.getCurrentWeapon().stacks >= event.conditionValue;
                    break;
                case 4:
                    result = AppContext.player.hasSummon(event.conditionId);
            }

            // negateCondition turns the result around: a failed check with negation passes, and a
            // passed check with negation fails.
            if (result && !event.negateCondition || !result && event.negateCondition) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Shows the too-many-items popup when the player carries more than a limit allows; returns
     * whether it was shown.
     */
    private boolean showTooManyItemsPopup() {
        if (sceneTokenG != Guard.codes[6]) {
            return false;
        }

        // Sets the AppContext.*OverLimit flags from what the player carries over each limit. If any is
        // set, popup 51 appears and the caller must not start travelling.
        AppContext.armorsOverLimit = AppContext.player.getArmorsOverLimit() > 0;
        AppContext.skillsOverLimit = AppContext.player.getSkillsOverLimit() > 0;
        AppContext.weaponsOverLimit = AppContext.player.getWeaponsOverLimit() > 0;
        AppContext.summonsOverLimit = AppContext.player.getSummonsOverLimit() > 0;

        if (!AppContext.armorsOverLimit && !AppContext.skillsOverLimit && !AppContext.weaponsOverLimit && !AppContext.summonsOverLimit) {
            return false;
        }

        String popup = textTable.getText(51);
        tooManyItemsOpen = true;
        // popupBottom is four icon spacings above the bottom button panel; showHint uses the same
        // value.
        popupBottom = AppContext.screenHeight - GameHud.topMargin - GameHud.panelHeight - 4 * GameHud.iconSpacing;
        popupBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, popup);

        int popupHeight = popupBox.measureHeight();
        // The popup's bottom is fixed at popupBottom. Its top is popupBottom minus the text height, but
        // never above screenHeight minus popupBottom.
        popupBox.setBounds(Math.max(popupBottom - popupHeight, AppContext.screenHeight - popupBottom), GameHud.panelLeftX, popupBottom, AppContext.screenWidth - GameHud.panelLeftX);
        return true;
    }

    /**
     * Shows a hint and records it in the player's hint flags.
     */
    private void showHintOnce(int flag) {
        if (sceneTokenG != Guard.codes[6]) {
            return;
        }

        // The bit is recorded after the hint opens. Callers test shownHints first, so each hint
        // shows at most once per player.
        showHint(flag);
        AppContext.player.shownHints |= flag;
    }

    // Shows a floating popup message depending on flag.
    private void showHint(int flag) {
        if (sceneTokenA != Guard.codes[0]) {
            return;
        }

        // hintOpen makes onKeyDown treat the next keys as closing or scrolling this hint only.
        hintOpen = true;
        // Hint bits and their texts: 2 to 82, 4 to 83, 8 to 84, 256 to 85, 512 to 88, 1024 to 90,
        // 2048 to 89, 4096 to 87, 8192 to 86. Any other bit leaves the text empty.
        String hintText = "";
      switch (flag) {
        case 2:
          hintText = textTable.getText(82);
          break;
        case 4:
          hintText = textTable.getText(83);
          break;
        case 8:
          hintText = textTable.getText(84);
          break;
        case 256:
          hintText = textTable.getText(85);
          break;
        case 512:
          hintText = textTable.getText(88);
          break;
        case 1024:
          hintText = textTable.getText(90);
          break;
        case 2048:
          hintText = textTable.getText(89);
          break;
        case 4096:
          hintText = textTable.getText(87);
          break;
        case 8192:
          hintText = textTable.getText(86);
      }

      // Placed like the too-many-items popup: bottom fixed, top raised by the text height within
      // the screen limit.
      popupBottom = AppContext.screenHeight - GameHud.topMargin - GameHud.panelHeight - 4 * GameHud.iconSpacing;
      popupBox = new TextBox(0, GameHud.panelLeftX, 0, AppContext.screenWidth - GameHud.panelLeftX, hintText);
      popupBox.setBounds(
          Math.max(popupBottom - popupBox.measureHeight(), AppContext.screenHeight - popupBottom), GameHud.panelLeftX, popupBottom, AppContext.screenWidth - GameHud.panelLeftX);
    }

    // Runs the events of the reached map location, or picks a random enemy encounter there.
    private void enterSelectedZone() {
        if (sceneTokenA != Guard.codes[0]) {
            return;
        }

        // The roll, 0 to 99, is taken first. Values 0 to 25 allow a random fight, 26 chances in
        // 100.
        int chance = AppContext.random.nextInt(100);

        // The map and the player move to the zone the walk reached.
        mapView.selectZone(mapView.currentSelection, true);
        AppContext.player.setZone(mapView.currentSelection);
        // Each arrival while transformed counts a turn. In chapter 9 the fourth turn ends the
        // transformation.
        if (AppContext.player.transformed) {
            AppContext.player.transformTurns += 1;
            if (AppContext.player.chapter == 9 && AppContext.player.transformTurns >= 4) {
                AppContext.player.setTransformed(false);
            }
        }

        eventList = mapView.zone.events;
        if (eventList != null) {
            for (int index = 0; index < eventList.length; index++) {
                if (eventList[index] == null) {
                    continue;
                }
                if ((AppContext.player.eventFlags & eventList[index].requiredFlags) != eventList[index].requiredFlags || (AppContext.player.eventFlags & eventList[index].forbiddenFlags) != 0L) {
                    continue;
                }
                if (!passesConditionCheck(eventList[index]) || !passesGoldCheck(eventList[index]) || !passesSideQuestCheck(eventList[index])) {
                    continue;
                }
                if (AppContext.player.chapter == 9 && AppContext.player.transformed && (eventList[index].actionType == 8 || eventList[index].actionType == 7)) {
                    continue;
                }

                headerText = mapView.zone.name;
                if (headerText.length() < 3) {
                    headerText = textTable.getText(46);
                }

                startEvent(eventList[index]);
                return;
            }
        }

        // No event ran, so the old pendingEvent is disposed. A random fight then has no event,
        // which the fight panels test for.
        if (pendingEvent != null) {
            pendingEvent.dispose();
        }

        pendingEvent = null;
        // A random fight needs the roll, a positive loot id for the zone, and no retreat in
        // progress.
        if (chance <= 25 && mapView.zone.randomLootId() > 0 && !retreating) {
            AppContext.encounterId = mapView.zone.randomLootId();
            AppContext.encounterName = textTable.getText(91 + AppContext.encounterId - 1);
            AppContext.encounterArea = mapView.zone.randomEnemyId();

            try {
                Combatant enemy = Loader.loadCharacter(AppContext.encounterId, "/data/text/characters.txt");
                String iconPath = "/data/interface/R240x320/icon_ch_";
                String faceImage = enemy.faceId < 10 ? iconPath + "0" + enemy.faceId : iconPath + enemy.faceId;
                characterIcon = ImageLoader.loadImage(faceImage + ".png");
                characterLevel = enemy.getEnergy();
            } catch (Exception ignored) {
            }

            // Each of the three offer panels 11, 9 and 10 is equally likely.
            switch (AppContext.random.nextInt(3)) {
                case 0:
                    screen = 11;
                    break;
                case 1:
                    screen = 9;
                    break;
                case 2:
                    screen = 10;
            }

            setScreen(screen, false);
            return;
        }

        // With neither an event nor a fight, travel panel 14 opens again, pointing at the
        // neighbour the player came from.
        mapView.selectNeighbour(AppContext.player.previousZone);
        setScreen(14, false);
    }

    // Retreats from an encounter back to the previous map position.
    private void retreat() {
        if (sceneTokenH != Guard.codes[7]) {
            return;
        }

        // A retreat counts one step and walks back to previousZone on walk panel 17.
        AppContext.player.stats.steps = AppContext.player.stats.steps + 1;
        mapView.walkTo(AppContext.player.previousZone);
        // retreating blocks a random fight on arriving back. onFrame clears it after
        // enterSelectedZone.
        retreating = true;
        setScreen(17, false);
    }

    // Advances the story to the next chapter.
    private static void advanceChapter() {
        if (sceneTokenF != Guard.codes[5]) {
            return;
        }

        // The chapter is capped at 9, but the hand-over below always happens. Per-chapter progress
        // is cleared and chapterStartTime restarts the chapter clock used in the report.
        if (AppContext.player.chapter < 9) {
            // Example: chapter 3 becomes 4, and the player starts at zone 1 with no event flags,
            // quests or targets.
            AppContext.player.chapter = AppContext.player.chapter + 1;
            AppContext.player.setZone(1);
            AppContext.player.eventFlags = 0L;
            AppContext.player.sideQuestStep = -1;
            AppContext.player.sideQuest = -1;
            AppContext.player.mainQuest = -1;
            AppContext.player.mainQuestStep = -1;
            AppContext.player.clearTargets();
            AppContext.player.chapterStartTime = AppContext.elapsedTime();
            AppContext.player.chapterSummons = 0;
            AppContext.player.chapterSideQuests = 0;
            AppContext.pendingTransition = true;
        }

        if (AppContext.musicPlayer != null) {
            AppContext.musicPlayer.stop();
        }

        AppContext.screens.setScreen(6);
    }

    /**
     * Handles newly pressed button flags and carries out the logic for each menu screen.
     */
    public final void onKeyDown(int keyBit) {
        if (sceneTokenF != Guard.codes[5]) {
            return;
        }

        if (introPending) {
            introPending = false;
            setScreen(25, false);
            return;
        }

      // The too-many-items popup swallows every key. Any press other than exactly 262144 hands over with
      // setScreen(3); 262144 leaves the popup open.
      if (tooManyItemsOpen) {
          if (keyBit != 262144) {
              AppContext.screens.setScreen(3);
          }
          return;
      }

      if (hintOpen) {
          // The accept bits close the hint, and up and down scroll its text.
          if ((keyBit & 4096) != 0 || (keyBit & 131072) != 0) {
              hintOpen = false;
          }

          if ((keyBit & 65536) != 0) {
              popupBox.scrollDown();
          }

          if ((keyBit & 32768) != 0) {
              popupBox.scrollUp();
          }

          return;
      }
      // No input is taken during the fight fade or while the chapter overview shows.
      if (inputLocked || AppContext.pendingTransition) {
          return;
      }

      // With AppContext.fastForward set, key bit 2 skips straight to the next chapter.
      if (AppContext.fastForward && (keyBit & 2) != 0) {
          advanceChapter();
          return;
      }

      // Key 32768 scrolls text up and moves the selection up. On the pan screen 18 it sets
      // pressedButtons[0], which onFrame turns into panUp.
      if ((keyBit & 32768) != 0) {
          if (textBox != null) {
              textBox.scrollUp();
          }

          if (popupBox != null) {
              popupBox.scrollUp();
          }

          switch (screen) {
              case 6:
                  menuSelection[screen]--;
                  if (optionLabels != null) {
                      if (menuSelection[screen] < 0) {
                          menuSelection[screen] = optionLabels.length - 1;
                      }
                  }

                  // Moving up skips empty slots. If slot 0 is reached and is also empty, the
                  // selection jumps to slot 4.
                  while (optionLabels[menuSelection[screen]].equalsIgnoreCase("---- ----") && menuSelection[screen] >= 1) {
                      menuSelection[screen]--;
                  }

                  if (optionLabels[menuSelection[screen]].equalsIgnoreCase("---- ----")) {
                      menuSelection[screen] = 4;
                  }

                  inputDelay = 200;
                  break;
              case 18:
                  pressedButtons[0] = true;
                  break;
              default:
                  // Debounce rule: inputDelay is set to 200 after an accepted move, and onFrame
                  // lowers it by each frame's delta. A move is only accepted once it is negative.
                  // The save-slot list (6) moves on every press regardless.
                  if (inputDelay >= 0) {
                      break;
                  }
                  menuSelection[screen]--;
                  if (optionLabels != null) {
                      if (menuSelection[screen] < 0) {
                          menuSelection[screen] = optionLabels.length - 1;
                      }
                  }

                  inputDelay = 200;
          }
      }

      if ((keyBit & 65536) != 0) {
          if (textBox != null) {
              textBox.scrollDown();
          }

          if (popupBox != null) {
              popupBox.scrollDown();
          }

          switch (screen) {
              case 6:
                  menuSelection[screen]++;
                  if (optionLabels != null) {
                      if (menuSelection[screen] >= optionLabels.length) {
                          menuSelection[screen] = 0;
                      }
                  }
                  // Moving down skips empty slots with wrap-around, trying at most
                  // optionLabels.length times. Example: with 5 slots, selection 3, and slots 4 and
                  // 0 empty, down stops at 1.
                  for (int n = 0; n < optionLabels.length && optionLabels[menuSelection[screen]].equalsIgnoreCase("---- ----"); n++) {
                      menuSelection[screen] = (menuSelection[screen] + 1) % optionLabels.length;
                  }

                  inputDelay = 200;
                  break;
              case 18:
                  pressedButtons[1] = true;
                  break;
              default:
                  // Debounced like the up move.
                  if (inputDelay < 0) {
                      menuSelection[screen]++;
                      if (optionLabels != null) {
                          if (menuSelection[screen] >= optionLabels.length) {
                              menuSelection[screen] = 0;
                          }
                      }

                      inputDelay = 200;
                  }
          }
      }

      // Key 8192 moves one tab left with wrap-around from 0 to 4. On pan panel 18 it sets
      // pressedButtons[2], and on travel panel 14 it steps the destination with moveUp.
      if ((keyBit & 8192) != 0) {
          if (screen <= 4 && inputDelay < 0) {
              inputDelay = 200;
              screen--;
              if (screen < 0) {
                  screen = 4;
              }

              setScreen(screen, false);
          } else {
              switch (screen) {
                  case 18:
                      pressedButtons[2] = true;
                      break;
                  case 14:
                      mapView.moveUp();
                      break;
              }
          }
      }

      // Key 16384 first opens a pending main or side quest panel. Otherwise it moves one tab right
      // with wrap-around from 4 to 0, pans on 18, or steps the destination with moveDown on 14.
      if ((keyBit & 16384) != 0) {
          if (mainQuestPending) {
              mainQuestPending = false;
              returnScreen = 0;
              setScreen(20, false);
              return;
          }

          if (sideQuestPending) {
              sideQuestPending = false;
              returnScreen = 0;
              setScreen(16, false);
              return;
          }

          if (screen <= 4 && inputDelay < 0) {
              inputDelay = 200;
              screen += 1;
              if (screen > 4) {
                  screen = 0;
              }

              setScreen(screen, false);
          } else {
              switch (screen) {
                  case 18:
                      pressedButtons[3] = true;
                      break;
                  case 14:
                      mapView.moveDown();
                      break;
              }
          }
      }

      // Accept keys, debounced. Queued reward, main quest and side quest panels open first, in
      // that order, once any dialog has reached its last page.
      if (((keyBit & 4096) != 0 || (keyBit & 131072) != 0) && inputDelay < 0) {
          inputDelay = 200;
          if (rewardSummaryPending && (dialogPanel == null || dialogPanel.finished)) {
              rewardSummaryPending = false;
              setScreen(13, false);
              return;
          }

          if (mainQuestPending && (dialogPanel == null || dialogPanel.finished)) {
              mainQuestPending = false;
              returnScreen = 0;
              setScreen(20, false);
              return;
          }

          if (sideQuestPending && (dialogPanel == null || dialogPanel.finished)) {
              sideQuestPending = false;
              returnScreen = 0;
              setScreen(16, false);
              return;
          }

          switch (screen) {
              case 0:
                  // The selected name is passed on; selectPlace finds the place again by matching
                  // that name.
                  selectPlace(optionLabels[menuSelection[screen]]);
                  break;
              case 1:
                  switch (menuSelection[screen]) {
                      case 0:
                          // Travel needs the inventory within limits; otherwise the popup shows
                          // and no travel starts.
                          if (showTooManyItemsPopup()) {
                              return;
                          }

                          mapView.selectNeighbour(AppContext.player.previousZone);
                          setScreen(14, true);
                          break;
                      case 1:
                          setScreen(18, true);
                  }
                  break;
              case 2:
                  switch (menuSelection[screen]) {
                      case 0:
                          AppContext.screens.setScreen(9);
                          break;
                      case 1:
                          AppContext.screens.setScreen(8);
                          break;
                      case 2:
                          AppContext.screens.setScreen(3);
                  }
                  break;
              case 3:
                  // returnScreen 3 makes the quest panels come back to this tab.
                  returnScreen = 3;
                  switch (menuSelection[screen]) {
                      case 0:
                          setScreen(20, true);
                          break;
                      case 1:
                          setScreen(16, true);
                          break;
                      case 2:
                          setScreen(23, true);
                  }
                  break;
              case 4:
                  switch (menuSelection[screen]) {
                      case 0:
                          setScreen(6, true);
                          break;
                      case 1:
                          setScreen(7, true);
                          break;
                      case 2:
                          setScreen(5, true);
                          break;
                      case 3:
                          // With returnScreen 4, option 0 of panel 8 stops the music, autosaves
                          // and hands over with setScreen(0).
                          returnScreen = screen;
                          setScreen(8, true);
                  }
                  break;
              case 5:
                  switch (menuSelection[screen]) {
                      case 0:
                          // Volume cycles through MusicPlayer.volumeLevels with wrap-around to 0.
                          // Leaving index 4 restarts track 17, and reaching 4 stops the music and
                          // shows text 8.
                          if (AppContext.volumeIndex == 4) {
                              AppContext.musicPlayer.playTrack(17);
                          }

                          AppContext.volumeIndex += 1;
                          if (AppContext.volumeIndex == MusicPlayer.volumeLevels.length) {
                              AppContext.volumeIndex = 0;
                          }

                          if (AppContext.volumeIndex != 4) {
                              optionLabels[0] = textTable.getText(7) + ": " + MusicPlayer.volumeLevels[AppContext.volumeIndex] + "%";
                              AppContext.musicPlayer.setVolume(AppContext.volumeIndex);
                          } else {
                              AppContext.musicPlayer.stop();
                              optionLabels[0] = textTable.getText(8);
                          }

                          AppContext.applyChanges();
                          break;
                      case 1:
                          if (AppContext.vibrationOn) {
                              AppContext.vibrationOn = false;
                              optionLabels[1] = textTable.getText(10);
                          } else {
                              AppContext.vibrationOn = true;
                              // Turning vibration on vibrates for 100 ms. applyChanges runs after
                              // each setting change.
                              AppContext.display.vibrate(100);
                              optionLabels[1] = textTable.getText(9);
                          }

                          AppContext.applyChanges();
                  }
                  break;
              case 6:
                  returnScreen = 6;
                  selectedSlot = menuSelection[screen];
                  setScreen(8, true);
                  break;
              case 7:
                  returnScreen = 7;
                  selectedSlot = menuSelection[screen];
                  // slotUsed decides whether panel 8 warns about overwriting.
                  slotUsed = !optionLabels[menuSelection[screen]].equalsIgnoreCase("---- ----");
                  setScreen(8, true);
                  break;
              case 8:
                  // At a chapter end, option 0 shows the end report on panel 20. Option 1 drops
                  // the event and returns to the place tab.
                  if (pendingEvent != null && pendingEvent.actionType == 10) {
                      if (menuSelection[screen] == 0) {
                          setScreen(20, false);
                          return;
                      }

                      if (pendingEvent != null) {
                          pendingEvent.dispose();
                      }

                      pendingEvent = null;
                      setScreen(0, false);
                      return;
                  }

                  switch (menuSelection[screen]) {
                      case 0:
                          // Option 0 from a tab or the overview stops the music, autosaves to slot
                          // 5 unless the player is knocked out, releases the events, and hands
                          // over with setScreen(0).
                          switch (returnScreen) {
                              case 0:
                              case 1:
                              case 2:
                              case 3:
                              case 4:
                              case 24:
                                  if (AppContext.musicPlayer != null) {
                                      AppContext.musicPlayer.stop();
                                  }

                                  if (!AppContext.player.knockedOut) {
                                      saveGame(5);
                                  }

                                  if (pendingEvent != null) {
                                      pendingEvent.dispose();
                                  }

                                  pendingEvent = null;
                                  if (eventList != null) {
                                      for (int index = 0; index < eventList.length; index++) {
                                          if (eventList[index] != null) {
                                              eventList[index].dispose();
                                          }

                                          eventList[index] = null;
                                      }

                                      eventList = null;
                                  }

                                  smallOverview = null;
                                  menuSelection = null;
                                  AppContext.screens.setScreen(0);
                                  break;
                              case 6:
                                  loadGame(selectedSlot);
                                  break;
                              case 7:
                                  saveGame(selectedSlot);
                                  break;
                              // Accepting the replacement sets sideQuest from requiredEventId and
                              // adds the event's flagMask, as the direct path of panel 22 does.
                              case 22: {
                                  AppContext.player.sideQuest = pendingEvent.requiredEventId;
                                  if (pendingEvent.resultValue >= 0) {
                                      AppContext.player.sideQuestStep = pendingEvent.resultValue;
                                  }

                                  AppContext.player.eventFlags |= pendingEvent.flagMask;
                                  returnScreen = 0;
                                  setScreen(16, false);
                              }
                          }
                          break;
                      case 1:
                          // Option 1 declines. After a side-quest question it goes to the place
                          // tab; otherwise it rebuilds returnScreen.
                          if (returnScreen == 22 && pendingEvent != null) {
                              iconIndex = pendingEvent.imageIndex;
                              setScreen(0, false);
                          } else {
                              screen = returnScreen;
                              setScreen(returnScreen, false);
                          }
                  }
                  break;
              case 9:
              case 11:
                  // On panel 11 a press of exactly 4096 does nothing.
                  if (screen == 11 && keyBit == 4096) {
                      return;
                  }

                  if (pendingEvent != null) {
                      // Accepting a fight adds the event's flagMask now and queues its quest panel
                      // for after the fight.
                      AppContext.player.eventFlags |= pendingEvent.flagMask;
                      if (pendingEvent.resultType == 2) {
                          sideQuestPending = true;
                      } else if (pendingEvent.resultType == 1) {
                          mainQuestPending = true;
                      }
                  }

                  // screen is set directly, not through setScreen. inputLocked starts the fade in
                  // paintForeground, and onLeave then stores 12 in AppContext.savedScreen. On the next load
                  // loadNextStep restores it, and setScreen(12) builds the panel only then.
                  screen = 12;
                  inputLocked = true;
                  return;
              case 10:
                  // If bit 4096 is also set in heldKeys, this hands over with setScreen(3)
                  // instead of accepting the fight.
                  if ((super.heldKeys & 4096) != 0) {
                      if (pendingEvent != null) {
                          screen = 0;
                      }

                      AppContext.screens.setScreen(3);
                      return;
                  }

                  if (pendingEvent != null) {
                      AppContext.player.eventFlags |= pendingEvent.flagMask;
                      if (pendingEvent.resultType == 2) {
                          sideQuestPending = true;
                      } else if (pendingEvent.resultType == 1) {
                          mainQuestPending = true;
                      }
                  }

                  screen = 12;
                  inputLocked = true;
                  return;
              case 12: {
                  // After a fight, a stored quest result opens panel 16 or 20; otherwise tab 0
                  // opens. If player.leveledUp is set, panel 26 comes first, with returnScreen
                  // pointing at that result panel.
                  int nextScreen = 0;
                  // activeEvent holds the fight's copy of the event. Its result is read here, and
                  // then it is disposed.
                  if (AppContext.activeEvent != null) {
                      if (AppContext.activeEvent.resultValue >= 0) {
                          if (AppContext.activeEvent.resultType == 2) {
                              nextScreen = 16;
                          } else {
                              nextScreen = 20;
                          }
                      }

                      AppContext.activeEvent.dispose();
                      AppContext.activeEvent = null;
                  }

                  if (AppContext.player.leveledUp) {
                      AppContext.player.leveledUp = false;
                      setScreen(26, true);
                      returnScreen = nextScreen;
                  } else {
                      setScreen(nextScreen, true);
                  }
                  break;
              }
              case 13:
              case 15:
              case 21:
                  // On dialog panel 21, accept turns pages first, and the last page switches
                  // button 0 to text 64.
                  if (screen == 21 && dialogPanel != null && !dialogPanel.finished) {
                      dialogPanel.nextPage();
                      if (dialogPanel.finished) {
                          menuLabels[0] = textTable.getText(64);
                      }
                      return;
                  }

                  // After the dialog, rest or reward panel, a level-up opens panel 26; otherwise
                  // the place tab opens.
                  if (levelUpPending) {
                      levelUpPending = false;
                      returnScreen = 0;
                      setScreen(26, true);
                  } else {
                      setScreen(0, false);
                  }
                  break;
              // travelTarget makes onFrame wait for the map scroll to end before the walk starts.
              case 14:
                  // Rebuilds panel 14 with returnScreen -1 and records the target. onFrame starts
                  // the walk once the map stops scrolling.
                  returnScreen = -1;
                  setScreen(14, false);
                  travelTarget = mapView.currentSelection;
                  break;
              case 16:
              case 20:
                  // Dismissing the chapter-end report adds goldAdjust and moves to the next
                  // chapter.
                  if (pendingEvent != null && pendingEvent.actionType == 10) {
                      if (pendingEvent.goldAdjust != 0) {
                          AppContext.player.stats.gold += pendingEvent.goldAdjust;
                      }

                      advanceChapter();
                      return;
                  }

                  // Level-up comes first: panel 26 opens, and a returnScreen of -1 becomes tab 3.
                  // Otherwise returnScreen 1 leads to tab 3, one equal to this panel leads to tab
                  // 0, and any other value is rebuilt.
                  if (levelUpPending) {
                      levelUpPending = false;
                      if (returnScreen == -1) {
                          returnScreen = 3;
                      }

                      setScreen(26, true);
                  } else if (returnScreen != 1) {
                      if (returnScreen != screen) {
                          setScreen(returnScreen, false);
                      } else {
                          setScreen(0, false);
                      }
                  } else {
                      setScreen(3, false);
                  }
                  break;
              case 22: {
                  if (dialogPanel != null && !dialogPanel.finished) {
                      dialogPanel.nextPage();
                      if (dialogPanel.finished) {
                          menuLabels[0] = textTable.getText(66);
                          menuLabels[2] = textTable.getText(67);
                      }
                      return;
                  }

                  // The choice dialog is accepted only by a press that is exactly 131072. If a
                  // side-quest line is already running (sideQuest not -1), confirmation panel 8
                  // asks first, and its text 72 is chosen by returnScreen 22.
                  if (keyBit == 131072) {
                      returnScreen = 0;
                      if (AppContext.player.sideQuest != -1) {
                          returnScreen = screen;
                          setScreen(8, true);
                          break;
                      }

                      // sideQuest takes requiredEventId, which passesSideQuestCheck then demands
                      // from later steps of this line.
                      AppContext.player.sideQuest = pendingEvent.requiredEventId;
                      if (pendingEvent.resultValue >= 0) {
                          AppContext.player.sideQuestStep = pendingEvent.resultValue;
                      }

                      AppContext.player.eventFlags |= pendingEvent.flagMask;
                      if ((AppContext.player.shownHints & 4096) == 0) {
                          showHintOnce(4096);
                      }

                      setScreen(16, false);
                  }
                  break;
              }
              case 23:
                  // The targets panel returns to quest tab 3.
                  setScreen(3, false);
                  break;
              case 24:
                  // Overview panel 24 accepts only 131072, which opens the load list.
                  if (keyBit == 131072) {
                      setScreen(6, true);
                  }
                  break;
              case 25:
                  // Save confirmation returns to returnScreen.
                  setScreen(returnScreen, false);
                  break;
              case 26:
                  // The level-up panel autosaves to slot 4. On success that opens panel 25, which
                  // returns to returnScreen.
                  saveGame(4);
                  break;
              default:
                  break;
          }
      }

      // Key 262144 goes back. From a tab it opens travel unless the too-many-items popup shows.
      // From settings, load or save it goes to tab 4, or to the overview once knocked out. From 10
      // or 11 it retreats. From 14 it cancels travel. From 18 it goes to tab 1, from 22 it
      // declines, and from 24 it opens the confirmation.
      if ((keyBit & 262144) != 0 && inputDelay < 0) {
          inputDelay = 200;
          switch (screen) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
                  if (!showTooManyItemsPopup()) {
                      mapView.selectNeighbour(AppContext.player.previousZone);
                      returnScreen = screen;
                      setScreen(14, false);
                      return;
                  }
                  return;
              case 5:
              case 6:
              case 7:
                  if (!AppContext.player.knockedOut) {
                      setScreen(4, false);
                      return;
                  }

                  setScreen(24, false);
                  return;
              case 8:
                  // Back from panel 8 restores the side-question's face index, or at a chapter end
                  // drops the event and targets the place tab. Then returnScreen is rebuilt.
                  if (returnScreen == 22 && pendingEvent != null) {
                      iconIndex = pendingEvent.imageIndex;
                  } else if (pendingEvent != null && pendingEvent.actionType == 10) {
                      if (pendingEvent != null) {
                          pendingEvent.dispose();
                      }

                      pendingEvent = null;
                      returnScreen = 0;
                  }

                  screen = returnScreen;
                  setScreen(screen, false);
                  return;
              case 10:
              case 11:
                  if (pendingEvent != null) {
                      // Retreating adds the event's statusA bits to eventFlags and drops the
                      // fight's event copy.
                      AppContext.player.eventFlags |= pendingEvent.statusA;
                  }

                  if (AppContext.activeEvent != null) {
                      AppContext.activeEvent.dispose();
                      AppContext.activeEvent = null;
                  }

                  retreat();
                  return;
              case 14:
                  // Snaps the map back to the player's zone. It then returns to returnScreen, or
                  // to the place tab when that is -1.
                  mapView.snapToZone(AppContext.player.zone, true);
                  if (returnScreen != -1) {
                      setScreen(returnScreen, true);
                      return;
                  }

                  setScreen(0, true);
                  return;
              case 18:
                  setScreen(1, false);
                  return;
              case 22:
                  // Declining works only after the last page, and adds the event's statusA bits.
                  if (dialogPanel.finished) {
                      AppContext.player.eventFlags |= pendingEvent.statusA;
                      setScreen(0, false);
                  }
                  break;
              case 24:
                  returnScreen = screen;
                  setScreen(8, true);
                  return;
              default:
                  break;
          }
      }
    }

    /**
     * Clears flags for previously held buttons (release handling).
     */
    public final void onKeyUp(int keyBit) {
        if (sceneTokenF != Guard.codes[5]) {
            return;
        }

        // The chapter overview builds no map and leaves pressedButtons null.
        if (pressedButtons == null) {
            return;
        }

        // Uses the same key-bit to index mapping as onKeyDown, so holding a key pans until it is
        // released.
        if ((keyBit & 32768) != 0) {
            pressedButtons[0] = false;
        }

        if ((keyBit & 65536) != 0) {
            pressedButtons[1] = false;
        }

        if ((keyBit & 8192) != 0) {
            pressedButtons[2] = false;
        }

        if ((keyBit & 16384) != 0) {
            pressedButtons[3] = false;
        }
    }

    public final void onFlagsCleared(long clearedFlags) {
        if (sceneTokenF != Guard.codes[5]) {
            return;
        }

        // Restarts track 17 when clearedFlags is 2, sound is not muted (index 4) and nothing is playing.
        if (clearedFlags == 2L && AppContext.volumeIndex != 4 && AppContext.musicPlayer != null && !AppContext.musicPlayer.isPlaying()) {
            AppContext.musicPlayer.playTrack(17);
        }
    }

    /**
     * Advances map panning, state, and fade timers.
     */
    public final void onFrame() {
        if (sceneTokenD != Guard.codes[3]) {
            return;
        }

        if (AppContext.pendingTransition) {
            // Once fadeDelay has passed, fadeAlpha rises each frame by half of super.delta, at
            // least 1. Example: 40 ms frames add 20, so full black comes after 13 frames.
            fadeTimer = (int) (fadeTimer + super.delta);
            if (fadeTimer >= fadeDelay) {
                fadeAlpha = (int) (fadeAlpha + Math.max(super.delta / 2L, 1L));
                if (fadeAlpha > 255) {
                    fadeAlpha = 255;
                }

                for (int index = 0; index < fadeBuffer.length; index++) {
                    // Every tile pixel becomes black with this alpha.
                    fadeBuffer[index] = fadeAlpha << 24;
                }

                // At full black the transition ends: panel 20 is set, and the hand-over goes
                // through AppContext.screens.setScreen(4).
                if (fadeAlpha == 255) {
                    fadeTimer = 0;
                    AppContext.pendingTransition = false;
                    screen = 20;
                    mainQuestPending = false;
                    AppContext.screens.setScreen(4);
                }
            }
        } else {
            // inputDelay keeps falling below zero; onKeyDown accepts moves only once it is
            // negative.
            inputDelay = (int) (inputDelay - super.delta);
            if (pressedButtons[0]) {
                // Pan speed is super.delta shifted right by 3, an eighth of the frame time, so a
                // 40 ms frame pans by 5.
                mapView.panUp((int) (super.delta >> 3));
            }

            if (pressedButtons[1]) {
                mapView.panDown((int) (super.delta >> 3));
            }

            if (pressedButtons[2]) {
                mapView.panLeft((int) (super.delta >> 3));
            }

            if (pressedButtons[3]) {
                mapView.panRight((int) (super.delta >> 3));
            }

            // advance moves the map's scrolling and walking by the elapsed time. The isScrolling
            // and isMoving tests below read the state after it.
            mapView.advance((int) super.delta);
            // Travel happens in two phases. Once the confirmed scroll stops, the selection is
            // fixed and panel 17 shows the walk. When the walk stops, enterSelectedZone runs
            // events or a random fight for the new zone.
            if (screen == 14 && travelTarget != -1 && !mapView.isScrolling) {
                mapView.walkTo(travelTarget);
                setScreen(17, false);
                travelTarget = -1;
            } else if (screen == 17 && !mapView.isMoving) {
                enterSelectedZone();
                retreating = false;
            }
        }
    }

    // Draws the semi-transparent tiles behind modal panels or fades.
    private static void drawFadeBackground() {
        if (sceneTokenC != Guard.codes[2]) {
            return;
        }

        // Covers the screen with 32x32 tiles plus one extra column and row for the remainder. A
        // 240x320 screen gives 8 columns and 11 rows. The tile is drawn as an image, which blends
        // and is cut at the screen's edge; MicroEmulator's drawRGB does neither and throws there.
        Image tile = Image.createRGBImage(fadeBuffer, 32, 32, true);
        for (int column = 0; column < AppContext.screenWidth / 32 + 1; column++) {
            for (int row = 0; row < AppContext.screenHeight / 32 + 1; row++) {
                AppContext.graphics.drawImage(tile, column * 32, row * 32, 0);
            }
        }
    }

    /**
     * Main draw routine.
     */
    public final void paintForeground() {
        if (sceneTokenC != Guard.codes[2]) {
            return;
        }

        // The screen is cleared to black first. With no map yet, as during loading, nothing else
        // is drawn.
        AppContext.graphics.setColor(0);
        AppContext.graphics.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        if (!AppContext.pendingTransition) {
            if (mapView == null) {
                return;
            }

            // The map gets the flag for travel mode on panel 14.
            mapView.draw(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight, screen == 14, (int) super.delta);
            GameHud.drawBorderTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
            // A knocked-out player sees the overview image centred over the map instead of the
            // status bar.
            if (!AppContext.player.knockedOut) {
                GameHud.drawStatusBar(levelUpPending);
            } else {
                GameHud.drawBackgroundTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
                if (smallOverview != null) {
                    AppContext.graphics.drawImage(smallOverview, AppContext.screenWidth / 2, AppContext.screenHeight / 2, 3);
                }

                GameHud.drawBorderTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
            }

            // The fight fade shares fadeAlpha with the chapter fade. At full black it stops the
            // music, releases the HUD images and hands over with setScreen(2).
            if (inputLocked) {
                fadeAlpha = (int) (fadeAlpha + Math.max(super.delta / 2L, 1L));
                if (fadeAlpha > 255) {
                    fadeAlpha = 255;
                }

                for (int index = 0; index < fadeBuffer.length; index++) {
                    fadeBuffer[index] = fadeAlpha << 24;
                }

                drawFadeBackground();
                if (fadeAlpha >= 255) {
                    if (AppContext.musicPlayer != null) {
                        AppContext.musicPlayer.stop();
                    }

                    GameHud.releaseResources();
                    AppContext.screens.setScreen(2);
                }

                return;
            }

            switch (screen) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 19:
                    // Five icons in a row, each shifted by the icon width plus gapSize, with the
                    // highlight drawn over the current tab.
                    int itemWidth = menuIcons[0].getWidth();

                    for (int index = 0; index < menuIcons.length; index++) {
                        AppContext.graphics.drawImage(
                                menuIcons[index],
                                GameHud.panelLeftX + index * (itemWidth + GameHud.gapSize),
                                GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing,
                                0
                        );
                    }

                    AppContext.graphics.drawImage(
                            highlightIcon, GameHud.panelLeftX + screen * (itemWidth + GameHud.gapSize), GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing, 0
                    );

                    // detailTop is the header bottom plus three icon spacings, written out in
                    // full. detailBottom adds two panel spacings and one text line plus 1 per
                    // option, plus 2.
                    detailTop = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing + menuIcons[0].getHeight() + GameHud.iconSpacing + TextDrawer.lineHeight() + 2 * GameHud.panelSpacing + GameHud.iconSpacing + GameHud.iconSpacing + GameHud.iconSpacing;
                    detailBottom = GameHud.topMargin + GameHud.panelHeight + GameHud.iconSpacing + menuIcons[0].getHeight() + GameHud.iconSpacing + TextDrawer.lineHeight() + 2 * GameHud.panelSpacing + GameHud.iconSpacing + GameHud.iconSpacing + 2 * GameHud.panelSpacing + optionLabels.length * (TextDrawer.lineHeight() + 1) + 2;
                    GameHud.drawHighlightPanel(detailTop, GameHud.panelLeftX, detailBottom, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);

                    for (int index = 0; index < optionLabels.length; index++) {
                        if (optionLabels[index] != null) {
                            // Colour 0 marks the selected row and colour 1 the others.
                            if (index == menuSelection[screen]) {
                                TextDrawer.setColor(0);
                            } else {
                                TextDrawer.setColor(1);
                            }

                            TextDrawer.drawText(
                                    optionLabels[index],
                                    AppContext.screenWidth / 2 - TextDrawer.textWidth(optionLabels[index]) / 2,
                                    detailTop + GameHud.panelSpacing + index * (TextDrawer.lineHeight() + 1)
                            );
                        }
                    }

                    GameHud.drawScrollEnds(
                            arrowX,
                            arrowY,
                            (super.heldKeys & 8192) != 0,
                            (super.heldKeys & 16384) != 0
                    );
                    break;
                default:
                    break;
            }

            // The header is drawn for every panel. Panels 15, 21, 22 and 24 draw it again below
            // without upper-casing.
            GameHud.drawHighlightPanel(headerTop, GameHud.panelLeftX, headerBottom, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
            TextDrawer.drawAligned(
                    headerText.toUpperCase(),
                    AppContext.screenWidth / 2,
                    headerTop + GameHud.panelSpacing,
                    (byte) 1,
                    8
            );
            switch (screen) {
                case 5:
                case 6:
                case 7:
                case 8:
                    if (screen != 14 && screen != 3) {
                        detailBottom = detailTop + 2 * GameHud.panelSpacing + optionLabels.length * (TextDrawer.lineHeight() + 1) + 2;
                        GameHud.drawHighlightPanel(detailTop, GameHud.panelLeftX, detailBottom, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);

                        for (int index = 0; index < optionLabels.length; index++) {
                            if (optionLabels[index] != null) {
                                if (index == menuSelection[screen]) {
                                    TextDrawer.setColor(0);
                                } else {
                                    TextDrawer.setColor(1);
                                }

                                TextDrawer.drawText(
                                        optionLabels[index],
                                        AppContext.screenWidth / 2 - TextDrawer.textWidth(optionLabels[index]) / 2,
                                        detailTop + GameHud.panelSpacing + index * (TextDrawer.lineHeight() + 1)
                                );
                            }
                        }
                    }

                    if (screen == 8 && textBox != null) {
                        TextDrawer.setColor(1);
                        textBox.paint(AppContext.graphics, (int) super.delta);
                    }
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    // Encounter panels: a box as tall as the face plus two panel spacings, with
                    // the name and "Lvl" lines right of centre.
                    GameHud.drawHighlightPanel(detailTop, GameHud.panelLeftX, detailTop + GameHud.panelSpacing * 2 + characterIcon.getHeight(), AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
                    AppContext.graphics.drawImage(
                            characterIcon,
                            GameHud.panelLeftX + GameHud.panelSpacing * 2,
                            detailTop + GameHud.panelSpacing,
                            0
                    );
                    TextDrawer.drawText(
                            AppContext.encounterName.toUpperCase(),
                            AppContext.screenWidth / 2 + characterIcon.getWidth() / 2,
                            detailTop + 4 + TextDrawer.lineHeight(),
                            8
                    );
                    TextDrawer.drawText(
                            "Lvl " + characterLevel,
                            AppContext.screenWidth / 2 + characterIcon.getWidth() / 2,
                            detailTop + 4 + 2 * TextDrawer.lineHeight(),
                            8
                    );
                    if (screen == 12) {
                        textBox.paint(AppContext.graphics, (int) super.delta);
                    }
                    break;
                case 13:
                case 16:
                case 20:
                case 23:
                case 26:
                    textBox.paint(AppContext.graphics, (int) super.delta);
                    break;
                case 14:
                    // Arrows show only when the zone has more than one entry to choose from.
                    if (mapView.zone.entries.size() > 1) {
                        GameHud.drawScrollEnds(
                                arrowX,
                                arrowY,
                                (super.heldKeys & 8192) != 0,
                                (super.heldKeys & 16384) != 0
                        );
                    }
                    break;
                case 15:
                    GameHud.drawHighlightPanel(headerTop, GameHud.panelLeftX, headerBottom, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
                    TextDrawer.drawAligned(
                            headerText,
                            AppContext.screenWidth / 2,
                            headerTop + GameHud.panelSpacing,
                            (byte) 1,
                            8
                    );
                    // The rest panel's body ends at a fixed y of 100.
                    GameHud.drawHighlightPanel(detailTop, GameHud.panelLeftX, 100, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
                    TextDrawer.drawLines(
                            TextDrawer.wrap(restText, AppContext.screenWidth - 2 * (GameHud.panelLeftX + 4)),
                            GameHud.panelLeftX + 4,
                            detailTop + 4
                    );
                    break;
                case 18:
                    GameHud.drawScrollEnds(
                            arrowX,
                            arrowY,
                            (super.heldKeys & 8192) != 0,
                            (super.heldKeys & 16384) != 0
                    );
                    GameHud.drawScrollArrows(
                            detailTop,
                            detailBottom,
                            (super.heldKeys & 32768) != 0,
                            (super.heldKeys & 65536) != 0
                    );
                    break;
                case 21:
                case 22:
                    GameHud.drawHighlightPanel(headerTop, GameHud.panelLeftX, headerBottom, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
                    TextDrawer.drawAligned(
                            headerText,
                            AppContext.screenWidth / 2,
                            headerTop + GameHud.panelSpacing,
                            (byte) 1,
                            8
                    );
                    if (dialogPanel != null) {
                        dialogPanel.paint(AppContext.graphics, (int) super.delta);
                    }
                    break;
                case 24:
                    GameHud.drawHighlightPanel(headerTop, GameHud.panelLeftX, headerBottom, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
                    TextDrawer.drawAligned(
                            headerText,
                            AppContext.screenWidth / 2,
                            headerTop + GameHud.panelSpacing,
                            (byte) 1,
                            8
                    );
            }

            // While a popup or hint is open, only one label is shown: 69 for the too-many-items popup, 64
            // for a hint.
            if (!tooManyItemsOpen && !hintOpen) {
                GameHud.drawTabButtons(
                        menuLabels,
                        (super.heldKeys & 131072) != 0,
                        (super.heldKeys & 4096) != 0,
                        (super.heldKeys & 262144) != 0
                );
            } else {
                GameHud.drawBackgroundPattern();
                if (popupBox != null) {
                    popupBox.paint(AppContext.graphics, (int) super.delta);
                }

                String[] buttonLabels = {textTable.getText(69), "", ""};
                if (hintOpen) {
                    buttonLabels[0] = textTable.getText(64);
                }

                GameHud.drawTabButtons(
                        buttonLabels,
                        (super.heldKeys & 131072) != 0,
                        (super.heldKeys & 4096) != 0,
                        (super.heldKeys & 262144) != 0
                );
            }
        } else {
            // Chapter overview: the background fills with colour 917504, then the overview image
            // is centred and the cross is placed at the chapter's marker offset. Example: chapter
            // 1 puts the cross 195 right and 290 down from the image's corner.
            AppContext.graphics.setColor(917504);
            AppContext.graphics.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            // The shift halves the spare width and height, which centres the image.
            int overviewX = AppContext.screenWidth - overviewImage.getWidth() >> 1;
            int overviewY = AppContext.screenHeight - overviewImage.getHeight() >> 1;
            AppContext.graphics.drawImage(overviewImage, overviewX, overviewY, 0);
            // markerPositions has one entry per chapter, so chapter must be 1 to 9.
            AppContext.graphics.drawImage(
                    crossImage,
                    overviewX + markerPositions[AppContext.player.chapter - 1][0],
                    overviewY + markerPositions[AppContext.player.chapter - 1][1],
                    0
            );
            GameHud.drawBorderTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
            GameHud.drawHighlightPanel(GameHud.topMargin + GameHud.panelHeight, GameHud.panelLeftX, GameHud.topMargin + GameHud.panelHeight + 35, AppContext.screenWidth - GameHud.panelLeftX, AppContext.graphics);
            // Title and subtitle are centred by their measured widths, at 5 and 17 below the top
            // panel.
            TextDrawer.drawText(
                    buildChapterTitle(),
                    AppContext.screenWidth / 2 - TextDrawer.textWidth(buildChapterTitle()) / 2,
                    GameHud.topMargin + GameHud.panelHeight + 5,
                    0
            );
            TextDrawer.drawText(
                    buildSubtitle(),
                    AppContext.screenWidth / 2 - TextDrawer.textWidth(buildSubtitle()) / 2,
                    GameHud.topMargin + GameHud.panelHeight + 17,
                    0
            );
            // The fade layer is drawn once onFrame has started raising fadeAlpha.
            if (fadeAlpha > 1) {
                drawFadeBackground();
            }
        }
    }

    /**
     * Draws nothing; every frame is drawn in paintForeground.
     */
    public final void paintBackground() {
        if (sceneTokenC != Guard.codes[2]) {
            return;
        }
    }

    // Handles a chosen place entry: starts its first eligible event, else shows a random idle line.
    private void selectPlace(String optionLabel) {
        if (sceneTokenD != Guard.codes[3]) {
            return;
        }

        if (optionLabel.equals(textTable.getText(47))) {
            return;
        }

        boolean eventStarted = false;
        Spell[] places = mapView.zone.places;
        headerText = optionLabel;

        int placeIndex;
        // The first place whose name text equals the label is used, so two places with the same
        // name text resolve to the first.
        for (placeIndex = 0; !textTable.getText(128 + places[placeIndex].nameIndex).equals(optionLabel); placeIndex++) {
        }

        Enemy[] placeEvents;
        if ((placeEvents = places[placeIndex].events) != null) {
            for (int index = 0; index < placeEvents.length; index++) {
                if ((AppContext.player.eventFlags & placeEvents[index].requiredFlags) != placeEvents[index].requiredFlags || (AppContext.player.eventFlags & placeEvents[index].forbiddenFlags) != 0L) {
                    continue;
                }
                if (!passesConditionCheck(placeEvents[index]) || !passesGoldCheck(placeEvents[index]) || !passesSideQuestCheck(placeEvents[index])) {
                    continue;
                }
                if (AppContext.player.chapter == 9 && AppContext.player.transformed && (placeEvents[index].actionType == 8 || placeEvents[index].actionType == 7)) {
                    continue;
                }

                startEvent(placeEvents[index]);
                eventStarted = true;
                break;
            }
        }

        if (!eventStarted) {
            // With no eligible event, one of texts 48, 49 or 50 is picked at random and shown as
            // dialog 21.
            pendingCharacterText = textTable.getText(48 + AppContext.random.nextInt(3));
            setScreen(21, false);
        }
    }
}
