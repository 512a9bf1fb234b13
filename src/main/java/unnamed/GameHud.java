/*
 * Draws the battle and map HUD onto MIDP Graphics: bevelled panels, tiled menu backgrounds and
 * borders, the top status bar, tab buttons, scroll arrows, skill slots, the action queue, stat
 * gauges and floating combat numbers. All state is static. The load methods fill the image, sprite
 * and layout fields, always through loadLayoutSprites, and the draw methods read those fields, so
 * a loader must run before drawing; releaseResources nulls most of them again. Each method first
 * compares layoutGuard or imageGuard with an entry of Guard.codes. drawCombatText and drawStatBars
 * share the show and last fields: the former clears a flag while a stat-modifier animation plays,
 * and the latter then keeps the previously stored delta for that stat.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * GameHud - HUD layout, panels, sprites, and text overlays.
 *
 * This class draws the visual elements of the battle and map screens:
 * - Status bars (HP, level, gold)
 * - Action queue icons
 * - Item slots and selection arrows
 * - Effect animations and status text
 * - Menu panels and scroll indicators
 */
public final class GameHud {
  // Layout constants (pixel values) used across the HUD.
  public static int textPaddingY = 6, textPaddingX = 6;
  /**
   * rowGap and the two text paddings keep their initial values; no load method below assigns them.
   */
  public static int rowGap = 3;
  /**
   * sideMargin insets the left portrait and both stat columns from the screen edges, and
   * edgeMargin insets the right portrait and the action queue images. No loader reassigns them, so
   * both stay 3.
   */
  private static int sideMargin = 3, edgeMargin = 3;
  /**
   * Pixel offsets inside the action queue images: the first two nudge the queued icons, and
   * labelYOffset places the skill name. They stay zero until loadLayoutSprites sets them to 1, 8
   * and 4.
   */
  private static int queueYOffset, queueXOffset, labelYOffset;
  /**
   * slotSpacing is the gap between neighbouring skill slots and slotLeftX is the x of the first
   * slot, so slot k starts at slotLeftX + k * (slotSpacing + slot width).
   */
  private static int slotSpacing, slotLeftX;
  /**
   * gaugeXOffset is the gap between a portrait and its stat frames, gaugeInnerX and gaugeInnerY
   * inset a bar inside its frame, and gaugeMaxWidth is the bar length at a full value. Bars are
   * drawn gaugeHeight - 4 pixels tall.
   */
  private static int gaugeXOffset, gaugeInnerX, gaugeInnerY, gaugeMaxWidth,
      gaugeHeight;
  /**
   * Distances from the screen bottom to the lower action queue image and to the bottom of the slot
   * row.
   */
  private static int queueBottomMargin, slotBottomMargin;
  /**
   * Public layout values that loadLayoutSprites overwrites on every call; panelLeftX is derived
   * from an image width, while the rest are fixed numbers.
   */
  public static int topMargin, lineOffset, gapSize, textOffset, iconSpacing, panelSpacing,
      panelLeftX;
  /**
   * panelWidth is the width of the middle status panel and panelHeight is the height of the status
   * and tab panels.
   */
  public static int tileSize, panelWidth, panelHeight;

  // --- UI sprites and images ---
  private static Image statsIcon; // frame drawn behind each stat bar

  /**
   * Each sprite here wraps a whole image as one frame. The draw methods set transform and position
   * before every paint, and that state stays on the shared sprite after a method returns.
   */
  public static Sprite arrowRedSprite;
  public static Sprite arrowGreySprite;
  public static Sprite arrowYellowSprite;
  /**
   * Scroll sprites: grey marks an end that cannot scroll and red marks one that can, drawn over
   * the grey when the flag is set.
   */
  public static Sprite scrollRedSprite;
  public static Sprite scrollGreySprite;
  public static Sprite scrollYellowSprite;
  /**
   * One corner image that drawBevelPanelStyled rotates into the four corners of a highlight panel.
   */
  public static Sprite menuCornerSprite;

  /**
   * actionQueueImage is drawn twice, one copy above the other. The two map marks are loaded only
   * by loadMapAssets.
   */
  public static Image actionQueueImage, locationMarkImage, waypointMarkImage;
  /**
   * Built with 14x20 frames in loadMapAssets.
   */
  public static Sprite locationAnimSprite;
  /**
   * Drawn over a skill slot to show that it cannot be used now.
   */
  public static Image greyImage;
  /**
   * ingameMenuImage sits in the lower right corner, and highlightImage frames the selected skill
   * slot.
   */
  public static Image ingameMenuImage, highlightImage;
  /**
   * Loaded only on a 176x208 screen and drawn only there, in place of the tiled background and
   * border.
   */
  private static Image borderImage, menuBackImage;
  /**
   * Border tile that drawBorderTiles mirrors into the four corners of the screen.
   */
  public static Sprite menuBorderSprite;
  // Tiled background/border art used across menus and panels.

  private static Sprite menuBackTileSprite;

  // Effect icon images displayed next to combatants.
  private static Image magicProtIcon,
                       meleeProtIcon,
                       fireProtIcon,
                       attribPosIcon,
                       attribNegIcon,
                       attribNeutralIcon,
                       goldIcon,
                       healthIcon;

  // Flags for rendering deltas on combatant stats.
  private static boolean showMagicStat1,
                         showMeleeStat1,
                         showFireStat1,
                         showMagicStat2,
                         showMeleeStat2,
                         showFireStat2;

  // Last computed stat deltas for animation/effect display.
  private static int lastMagicStat1,
                     lastMeleeStat1,
                     lastFireStat1,
                     lastMagicStat2,
                     lastMeleeStat2,
                     lastFireStat2;

  /**
   * Draw calls go to DigitFont's static methods; this field is non-null only after
   * loadBattleAssets, and releaseResources tests it to decide whether to call
   * DigitFont.releaseImages.
   */
  private static DigitFont iconAtlas;
  // Semi-transparent black (0x44000000) pixels used to dim the screen.
  private static int[] backgroundPixels;

  // Guards compared against Guard.codes; a mismatch skips the call.
  public static int layoutGuard = 28265;
  /**
   * layoutGuard pairs with Guard.codes[18] and imageGuard with Guard.codes[19]. A method behind
   * one guard that calls a method behind the other does its full work only when both match.
   */
  public static int imageGuard = 51206;

  /**
   * Load status bar icons (health, gold) and the grey overlay image.
   */
  private static void loadStatusIcons() {
    if (layoutGuard != Guard.codes[18])
      return;
    // healthIcon and goldIcon are read only by drawStatusBar, so that method needs a loader that
    // calls this one.
    healthIcon = ImageLoader.loadImage("/data/interface/R240x320/map_health.png");
    goldIcon = ImageLoader.loadImage("/data/interface/R240x320/map_gold.png");
    // greyImage is loaded by loadBattleAssets too; whichever runs later replaces the field.
    greyImage = ImageLoader.loadImage("/data/interface/R240x320/grey.png");
  }

  /**
   * Load HUD layout sprites and images from resources.
   */
  private static void loadLayoutSprites() {
    // Every public loader routes through here, so each load resets the layout numbers and builds
    // new sprites, dropping any transform set on the old ones.
    if (layoutGuard != Guard.codes[18])
      return;
    Image arrowRedImage,
        arrowGreyImage,
        arrowYellowImage,
        scrollRedImage,
        scrollGreyImage,
        scrollYellowImage,
        cornerImage,
        mapPlacesImage,
        borderTileImage,
        backTileImage;

    // The 176x208 screen uses prebuilt border and background images.
    if (AppContext.screenWidth == 176 && AppContext.screenHeight == 208) {
      // drawBackgroundTiles and drawBorderTiles test the same resolution and draw these two images
      // instead of the tiles. On any other size the fields stay as they were, null after a
      // release.
      borderImage = ImageLoader.loadImage("/data/interface/R240x320/border_176x208.png");
      menuBackImage = ImageLoader.loadImage("/data/interface/R240x320/menu_back.png");
    }

    // All paths point into the R240x320 folder whatever the screen size; only the 176x208 case
    // above swaps in other art.
    arrowRedImage = ImageLoader.loadImage("/data/interface/R240x320/arrow_red.png");
    arrowRedSprite = new Sprite(arrowRedImage);
    arrowGreyImage = ImageLoader.loadImage("/data/interface/R240x320/arrow_grey.png");
    arrowGreySprite = new Sprite(arrowGreyImage);
    arrowYellowImage = ImageLoader.loadImage("/data/interface/R240x320/arrow_yellow.png");
    arrowYellowSprite = new Sprite(arrowYellowImage);
    scrollRedImage = ImageLoader.loadImage("/data/interface/R240x320/scroll_red.png");
    scrollRedSprite = new Sprite(scrollRedImage);
    scrollGreyImage = ImageLoader.loadImage("/data/interface/R240x320/scroll_grey.png");
    scrollGreySprite = new Sprite(scrollGreyImage);
    scrollYellowImage = ImageLoader.loadImage("/data/interface/R240x320/scroll_yellow.png");
    scrollYellowSprite = new Sprite(scrollYellowImage);
    borderTileImage = ImageLoader.loadImage("/data/interface/R240x320/menu_border_tile.png");
    menuBorderSprite = new Sprite(borderTileImage);
    cornerImage = ImageLoader.loadImage("/data/interface/R240x320/menu_corner.png");
    menuCornerSprite = new Sprite(cornerImage);
    backTileImage = ImageLoader.loadImage("/data/interface/R240x320/menu_back_tile.png");
    // mapPlacesImage is used only for its width in the panelLeftX formula below and is not kept in
    // a field.
    mapPlacesImage = ImageLoader.loadImage("/data/interface/R240x320/m_map_places.png");
    highlightImage = ImageLoader.loadImage("/data/interface/R240x320/highlight_red.png");
    // These are fixed pixel values. Because the public ones are reassigned on every call, a change
    // made to them elsewhere lasts only until the next load.
    topMargin = 3;
    lineOffset = 3;
    panelSpacing = 6;
    textOffset = 3;
    iconSpacing = 3;
    gapSize = 2;
    tileSize = 32;
    queueYOffset = 1;
    queueXOffset = 8;
    labelYOffset = 4;
    slotSpacing = 9;
    slotLeftX = 6;
    gaugeXOffset = 8;
    gaugeInnerX = 5;
    gaugeInnerY = 4;
    gaugeMaxWidth = 41;
    gaugeHeight = 9;
    queueBottomMargin = 14;
    slotBottomMargin = 20;
    panelWidth = 49;
    panelHeight = 20;

    int panelWidthPx = mapPlacesImage.getWidth();
    // Centres the status bar row. For an image w pixels wide, panelLeftX = screenWidth/2 - w/2 - 4
    // - 2w; with a 240-wide screen and w = 40 that gives 120 - 20 - 4 - 80 = 16, and the right
    // panel ends at 240 - 16 = 224.
    panelLeftX = AppContext.screenWidth / 2 - panelWidthPx / 2 - 2 * gapSize - 2 * panelWidthPx;
    menuBackTileSprite = new Sprite(backTileImage);
  }

  /**
   * Load the layout sprites.
   */
  public static void loadLayout() {
    // Same body as reloadLayout, but behind the other guard.
    if (layoutGuard != Guard.codes[18])
      return;
    loadLayoutSprites();
  }

  /**
   * Load layout sprites and the battle UI icons.
   */
  public static void loadBattleAssets() {
    // loadLayoutSprites and createBackgroundBuffer test layoutGuard, so this loader does its full
    // work only when both guards match.
    if (imageGuard != Guard.codes[19])
      return;
    loadLayoutSprites();
    createBackgroundBuffer();
    // DigitFont.loadImages loads the digit images for drawCombatText; the instance only marks for
    // releaseResources that they were loaded.
    iconAtlas = new DigitFont();
    DigitFont.loadImages();
    // ItemFactory supplies the slot and queue sprites used by drawSkillSlots, drawActionQueue and
    // drawCombatText.
    ItemFactory.load();
    magicProtIcon = ImageLoader.loadImage("/data/interface/R240x320/prot_mag.png");
    meleeProtIcon = ImageLoader.loadImage("/data/interface/R240x320/prot_mel.png");
    fireProtIcon = ImageLoader.loadImage("/data/interface/R240x320/prot_fire.png");
    attribPosIcon = ImageLoader.loadImage("/data/interface/R240x320/attrib_pos.png");
    attribNeutralIcon = ImageLoader.loadImage("/data/interface/R240x320/attrib_neu.png");
    attribNegIcon = ImageLoader.loadImage("/data/interface/R240x320/attrib_neg.png");
    // statsIcon, the protection icons and the attribute icons come only from this loader, so
    // drawStatBars and the late stage of drawCombatText need it to have run.
    statsIcon = ImageLoader.loadImage("/data/interface/R240x320/stats.png");
    actionQueueImage = ImageLoader.loadImage("/data/interface/R240x320/action_queue.png");
    greyImage = ImageLoader.loadImage("/data/interface/R240x320/grey.png");
    ingameMenuImage = ImageLoader.loadImage("/data/interface/R240x320/ingame_menu.png");
  }

  /**
   * Create the dimming overlay buffer.
   */
  private static void createBackgroundBuffer() {
    if (layoutGuard != Guard.codes[18])
      return;
    // Allocated once and kept across reloads, so repeat calls cost nothing until releaseResources
    // clears the array.
    if (backgroundPixels == null) {
      // 1024 = 32 * 32, matching the 32x32 size that drawBackgroundPattern passes to
      // Image.createRGBImage.
      backgroundPixels = new int[1024];

      // 32x32 block of semi-transparent black.
      for (int i = 0; i < backgroundPixels.length; i++) {
        backgroundPixels[i] = 1140850688;
      }
    }
  }

  /**
   * Refresh layout sprites.
   */
  public static void reloadLayout() {
    // Same body as loadLayout, but behind imageGuard.
    if (imageGuard != Guard.codes[19])
      return;
    loadLayoutSprites();
  }

  /**
   * Load layout sprites and the dimming overlay.
   */
  public static void loadLayoutAndOverlay() {
    if (layoutGuard != Guard.codes[18])
      return;
    loadLayoutSprites();
    createBackgroundBuffer();
  }

  /**
   * Load layout sprites, status icons, the dimming overlay and item sprites.
   */
  public static void loadStatusAssets() {
    // Same body as reloadStatusAssets; both add the status icons that drawStatusBar draws.
    if (layoutGuard != Guard.codes[18])
      return;
    loadLayoutSprites();
    loadStatusIcons();
    createBackgroundBuffer();
    ItemFactory.load();
  }

  /**
   * Load layout sprites, status icons, the dimming overlay and item sprites.
   */
  public static void reloadStatusAssets() {
    // Identical steps to loadStatusAssets.
    if (layoutGuard != Guard.codes[18])
      return;
    loadLayoutSprites();
    loadStatusIcons();
    createBackgroundBuffer();
    ItemFactory.load();
  }

  /**
   * Load extended HUD assets (map markers, animations).
   */
  public static void loadMapAssets() {
    if (imageGuard != Guard.codes[19])
      return;

    // Any exception is printed and swallowed, so a failed load leaves the fields after the failing
    // step unchanged and the method still returns normally.
    try {
      loadLayoutSprites();
      loadStatusIcons();
      createBackgroundBuffer();
      locationMarkImage = ImageLoader.loadImage("/data/interface/R240x320/location_mark.png");
      waypointMarkImage = ImageLoader.loadImage("/data/interface/R240x320/waypoint_mark.png");
      Image locationAnimImage =
          ImageLoader.loadImage("/data/interface/R240x320/location_anim.png");
      // MIDP's Sprite constructor throws IllegalArgumentException unless the image's width and
      // height are multiples of 14 and 20; the catch below would absorb that too.
      locationAnimSprite = new Sprite(locationAnimImage, 14, 20);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return;
  }

  /**
   * Draw tiled background and borders for a screen region.
   */
  public static void drawBackgroundTiles(Graphics g, int width, int height) {
    if (imageGuard != Guard.codes[19])
      return;

    // The 176x208 screen uses the prebuilt background instead of tiles, and drawBorderTiles then
    // draws the matching border image over it.
    if (AppContext.screenHeight == 208 && AppContext.screenWidth == 176) {
      AppContext.graphics.drawImage(menuBackImage, 0, 0, 0);
    } else {
      // Four copies form a mirror-symmetric 2x2 block: MIDP transform 0 is unchanged, 2 is
      // TRANS_MIRROR, 1 (TRANS_MIRROR_ROT180) flips vertically and 3 (TRANS_ROT180) flips both
      // ways.
      menuBackTileSprite.setTransform(0);
      menuBackTileSprite.setPosition(0, 0);
      menuBackTileSprite.paint(g);

      menuBackTileSprite.setTransform(2);
      menuBackTileSprite.setPosition(menuBackTileSprite.getWidth(), 0);
      menuBackTileSprite.paint(g);

      menuBackTileSprite.setTransform(1);
      menuBackTileSprite.setPosition(0, menuBackTileSprite.getHeight());
      menuBackTileSprite.paint(AppContext.graphics);

      menuBackTileSprite.setTransform(3);
      menuBackTileSprite.setPosition(menuBackTileSprite.getWidth(),
          menuBackTileSprite.getHeight());
      menuBackTileSprite.paint(g);

      // A third column is added only when width exceeds two tiles, as an unflipped top tile over a
      // vertically flipped bottom one. height is not used for the background, only passed on to
      // the border.
      if (width > menuBackTileSprite.getWidth() * 2) {
        menuBackTileSprite.setTransform(0);
        menuBackTileSprite.setPosition(menuBackTileSprite.getWidth() * 2, 0);
        menuBackTileSprite.paint(g);

        menuBackTileSprite.setTransform(1);
        menuBackTileSprite.setPosition(menuBackTileSprite.getWidth() * 2,
            menuBackTileSprite.getHeight());
        menuBackTileSprite.paint(AppContext.graphics);
      }
    }

    // Borders go on after the background so they cover its edges.
    drawBorderTiles(g, width, height);
    return;
  }

  /**
   * Draw border tiles around the screen.
   */
  public static void drawBorderTiles(Graphics g, int width, int height) {
    if (imageGuard != Guard.codes[19])
      return;

    // The prebuilt border covers the whole screen, so width and height are ignored here.
    if (AppContext.screenHeight == 208 && AppContext.screenWidth == 176) {
      AppContext.graphics.drawImage(borderImage, 0, 0, 0);
      return;
    }

    // Same mirror scheme as the background, with each copy anchored to one corner of the width by
    // height area.
    menuBorderSprite.setTransform(0);
    menuBorderSprite.setPosition(0, 0);
    menuBorderSprite.paint(g);
    menuBorderSprite.setTransform(2);
    menuBorderSprite.setPosition(width - menuBorderSprite.getWidth(), 0);
    menuBorderSprite.paint(g);
    menuBorderSprite.setTransform(1);
    menuBorderSprite.setPosition(0, height - menuBorderSprite.getHeight());
    menuBorderSprite.paint(g);
    menuBorderSprite.setTransform(3);
    menuBorderSprite.setPosition(width - menuBorderSprite.getWidth(),
        height - menuBorderSprite.getHeight());
    menuBorderSprite.paint(g);

    // When the corners leave a horizontal gap, the top and bottom edges are filled with one more
    // copy.
    if (width > menuBorderSprite.getWidth() * 2) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();

      // The clip limits drawing to the column from one tile width to two; the previous clip was
      // saved above and is restored afterwards.
      g.setClip(menuBorderSprite.getWidth(), 0, menuBorderSprite.getWidth(), height);

      menuBorderSprite.setTransform(0);
      // The copy starts 20 pixels left of the clipped column, so the column shows the tile's part
      // that begins 20 pixels in.
      menuBorderSprite.setPosition(menuBorderSprite.getWidth() - 20, 0);
      menuBorderSprite.paint(g);
      menuBorderSprite.setTransform(1);
      menuBorderSprite.setPosition(menuBorderSprite.getWidth() - 20,
          height - menuBorderSprite.getHeight());
      menuBorderSprite.paint(g);

      g.setClip(clipX, clipY, clipW, clipH);
    }

    return;
  }

  /**
   * Draw a beveled panel at the given bounds.
   */
  public static void drawBevelPanel(int top, int left, int bottom, int right, Graphics g) {
    if (imageGuard != Guard.codes[19])
      return;
    drawBevelPanelStyled(top, left, bottom, right, g, false, false);
    return;
  }

  /**
   * Draw a beveled panel with optional highlight and corners.
   */
  private static void drawBevelPanelStyled(int top,
                                           int left,
                                           int bottom,
                                           int right,
                                           Graphics g,
                                           boolean drawCorners,
                                           boolean highlight) {
    if (layoutGuard != Guard.codes[18])
      return;

    // Default outer band colours; the highlight state swaps only these two, and the fill and inner
    // bands stay the same.
    int light = 12957100;
    int mid = 10717819;

    // Bevel colors vary by highlight state to imitate a pseudo-3D panel.
    if (highlight) {
      mid = 8811110;
      light = 11246225;
    }

    // Fill and trace the panel edges using layered color bands.
    g.setColor(13683119);
    // The fill spans right - left by bottom - top, leaving the column at right and the row at
    // bottom to the black edge lines drawn below.
    g.fillRect(left, top, right - left, bottom - top);
    g.setColor(mid);
    // Left edge, outermost first: mid, light and black lines at left to left + 2, then three inner
    // shades that start 3, 4 and 5 pixels lower.
    g.drawLine(left, top, left, bottom);
    g.setColor(light);
    g.drawLine(left + 1, top, left + 1, bottom);
    g.setColor(0);
    g.drawLine(left + 2, top, left + 2, bottom);
    g.setColor(11906970);
    g.drawLine(left + 3, top + 3, left + 3, bottom);
    g.setColor(12235937);
    g.drawLine(left + 4, top + 4, left + 4, bottom - 2);
    g.setColor(13025191);
    g.drawLine(left + 5, top + 5, left + 5, bottom - 3);
    g.setColor(mid);
    // The right edge repeats the bands inward from right: black at right, light at right - 1, mid
    // at right - 2, then the three shades.
    g.drawLine(right - 2, top, right - 2, bottom);
    g.setColor(light);
    g.drawLine(right - 1, top, right - 1, bottom);
    g.setColor(0);
    g.drawLine(right, top, right, bottom);
    g.setColor(11906970);
    g.drawLine(right - 3, top, right - 3, bottom);
    g.setColor(12235937);
    g.drawLine(right - 4, top, right - 4, bottom);
    g.setColor(13025191);
    g.drawLine(right - 5, top, right - 5, bottom);
    g.setColor(mid);
    // Top edge: mid, light and black on the first three rows, each line shortened so it meets the
    // matching side bands.
    g.drawLine(left + 1, top, right - 1, top);
    g.setColor(light);
    g.drawLine(left + 2, top + 1, right - 2, top + 1);
    g.setColor(0);
    g.drawLine(left + 3, top + 2, right - 3, top + 2);
    g.setColor(11906970);
    g.drawLine(left + 3, top + 3, right - 3, top + 3);
    g.setColor(12235937);
    g.drawLine(left + 4, top + 4, right - 4, top + 4);
    g.setColor(13025191);
    g.drawLine(left + 5, top + 5, right - 5, top + 5);
    g.setColor(mid);
    // Bottom edge: black is the outermost row at bottom, with light and mid above it, so all four
    // sides end in black.
    g.drawLine(left + 3, bottom - 2, right - 2, bottom - 2);
    g.setColor(light);
    g.drawLine(left + 2, bottom - 1, right - 2, bottom - 1);
    g.setColor(0);
    g.drawLine(left + 1, bottom, right - 1, bottom);
    g.setColor(11906970);
    g.drawLine(left + 4, bottom - 3, right - 4, bottom - 3);
    g.setColor(12235937);
    g.drawLine(left + 5, bottom - 4, right - 5, bottom - 4);
    g.setColor(13025191);
    g.drawLine(left + 6, bottom - 5, right - 6, bottom - 5);

    if (drawCorners) {
      // Corner pieces are optional and used by highlight panels.
      menuCornerSprite.setTransform(6);
      menuCornerSprite.setPosition(left, top);
      menuCornerSprite.paint(AppContext.graphics);

      menuCornerSprite.setTransform(0);
      menuCornerSprite.setPosition(right - menuCornerSprite.getWidth(), top);
      menuCornerSprite.paint(AppContext.graphics);

      menuCornerSprite.setTransform(5);
      menuCornerSprite.setPosition(right - menuCornerSprite.getWidth(),
          bottom - menuCornerSprite.getHeight() + 1);
      menuCornerSprite.paint(AppContext.graphics);

      menuCornerSprite.setTransform(3);
      // The + 1 aligns the lower corners with the black line drawn at y = bottom, one row below
      // the fill.
      menuCornerSprite.setPosition(left, bottom - menuCornerSprite.getHeight() + 1);
      menuCornerSprite.paint(AppContext.graphics);
    }

    return;
  }

  /**
   * Dim the whole screen with the semi-transparent overlay.
   */
  public static void drawBackgroundPattern() {
    if (layoutGuard != Guard.codes[18])
      return;

    // Tile the 32x32 overlay block across the screen.
    Image tile = Image.createRGBImage(backgroundPixels, 32, 32, true);
    // backgroundPixels is read just above, so a loader that calls createBackgroundBuffer must have
    // run since the last releaseResources.
    for (int x = 0; x < AppContext.screenWidth / 32 + 1; x++) {
      for (int y = 0; y < AppContext.screenHeight / 32 + 1; y++) {
        // The image keeps its alpha, so the pixels blend rather than copy, and drawImage clips
        // what falls off-screen: columns number screenWidth/32 + 1, so a 240-wide screen gets 8
        // (256 pixels), and with 320/32 = 10 an eleventh row lies below the screen.
        AppContext.graphics.drawImage(tile, x * 32, y * 32, 0);
      }
    }
    return;
  }

  /**
   * Draw top status bar with HP, level, and gold stats.
   *
   * @param showPreviousLevel show the level minus one if true
   */
  public static void drawStatusBar(boolean showPreviousLevel) {
    if (layoutGuard != Guard.codes[18])
      return;

    // Left panel, holding HP. On a 240-wide screen it spans from panelLeftX to 120 - 24 - 2 = 94,
    // since 49 / 2 is 24, and from y 2 to 22.
    drawBevelPanel(topMargin - 1,
        panelLeftX,
        panelHeight + topMargin - 1,
        AppContext.screenWidth / 2 - panelWidth / 2 - gapSize,
        AppContext.graphics);
    {
      // Shown as getHp()/getMaxHp(); drawStatBars uses the same pair as the value and maximum
      // of the health bar.
      String hpText = AppContext.player.getHp() + "/" + AppContext.player.getMaxHp();
      // The HP text is set against x 92, two pixels inside the panel's right edge, in TextDrawer
      // mode 2, as the gold value is below.
      int rightEdge = AppContext.screenWidth / 2 - panelWidth / 2 - 2 * gapSize;
      int textY = topMargin + textOffset;
      TextDrawer.drawText(hpText, rightEdge, textY, 2);
      // The health icon sits in the panel's left end, 3 pixels in from its left edge and 2 pixels
      // below topMargin.
      AppContext.graphics.drawImage(healthIcon, panelLeftX + 3, topMargin + 2, 0);
    }
    // Middle panel, holding the level, from 96 to 144 on a 240-wide screen, leaving a gapSize gap
    // on each side.
    drawBevelPanel(topMargin - 1,
        AppContext.screenWidth / 2 - panelWidth / 2,
        panelHeight + topMargin - 1,
        AppContext.screenWidth / 2 + panelWidth / 2,
        AppContext.graphics);

    if (showPreviousLevel) {
      // showPreviousLevel shows one less than getEnergy().
      String levelText = "Lvl " + (AppContext.player.getEnergy() - 1);
      // Centred on the screen by subtracting half the measured text width.
      int textX = AppContext.screenWidth / 2 - TextDrawer.textWidth(levelText) / 2;
      int textY = topMargin + textOffset;
      TextDrawer.drawText(levelText, textX, textY, 0);
    } else {
      String levelText = "Lvl " + AppContext.player.getEnergy();
      int textX = AppContext.screenWidth / 2 - TextDrawer.textWidth(levelText) / 2;
      int textY = topMargin + textOffset;
      TextDrawer.drawText(levelText, textX, textY, 0);
    }

    // Right panel, holding gold, the mirror of the left one: from 146 to screenWidth - panelLeftX.
    drawBevelPanel(topMargin - 1,
        AppContext.screenWidth / 2 + panelWidth / 2 + gapSize,
        panelHeight + topMargin - 1,
        AppContext.screenWidth - panelLeftX,
        AppContext.graphics);
    {
      String goldText = AppContext.player.stats.gold + "";
      // The gold text is set against the right panel's edge minus gapSize, 2 pixels inside like
      // the HP text.
      int rightX = AppContext.screenWidth - panelLeftX - 1 * gapSize;
      int textY = topMargin + textOffset;
      TextDrawer.drawText(goldText, rightX, textY, 2);
      AppContext.graphics.drawImage(
          goldIcon, AppContext.screenWidth / 2 + panelWidth / 2 + gapSize + 3, topMargin + 2, 0);
    }
    return;
  }

  /**
   * Draw bottom tab buttons with highlighted state.
   */
  public static void drawTabButtons(String[] labels,
                                    boolean highlight0,
                                    boolean highlight1,
                                    boolean highlight2) {
    if (layoutGuard != Guard.codes[18])
      return;

    TextDrawer.setColor(1);

    // This local shadows the panelWidth field. With panelLeftX 16 on a 240-wide screen it is (240
    // - 32 - 4) / 3 = 68, so panels start at 16, 86 and 156 and the last ends at 224, matching the
    // status bar above.
    int panelWidth = (AppContext.screenWidth - panelLeftX * 2 - 2 * gapSize) / 3;
    // labels needs at least three entries. An empty label gets no panel. The font set above stays
    // in effect after return.
    for (int i = 0; i < 3; i++)
      if (!"".equals(labels[i])) {
        if ((highlight0 && i == 0) || (highlight1 && i == 1) || (highlight2 && i == 2)) {

          // Tabs run from screenHeight - 24 to screenHeight - 4 (296 to 316 on a 320-high screen),
          // the status bar's distance from the top mirrored at the bottom.
          drawBevelPanelStyled(AppContext.screenHeight - panelHeight - topMargin - 1,
              panelLeftX + i * (panelWidth + gapSize),
              AppContext.screenHeight - topMargin - 1,
              panelLeftX + i * (panelWidth + gapSize) + panelWidth,
              AppContext.graphics,
              false,
              true);

        } else
          drawBevelPanel(AppContext.screenHeight - panelHeight - topMargin - 1,
              panelLeftX + i * (panelWidth + gapSize),
              AppContext.screenHeight - topMargin - 1,
              panelLeftX + i * (panelWidth + gapSize) + panelWidth,
              AppContext.graphics);

        // The label is centred in its panel; on a 320-high screen its y is 320 - 20 - 3 + 3 = 300.
        TextDrawer.drawText(labels[i],
            panelLeftX + i * (panelWidth + gapSize) + panelWidth / 2 -
                TextDrawer.textWidth(labels[i]) / 2,
            AppContext.screenHeight - panelHeight - topMargin + lineOffset);
      }

    return;
  }

  /**
   * Draw horizontal scroll indicators at both sides.
   */
  public static void drawScrollEnds(int offsetX, int y, boolean left, boolean right) {
    if (imageGuard != Guard.codes[19])
      return;

    // Transforms 4 (TRANS_MIRROR_ROT270) and 7 (TRANS_MIRROR_ROT90) are mirror images of each
    // other, so both ends point outward. Grey is drawn at both ends first, then red over at most
    // one end, with left winning when both flags are set.
    scrollGreySprite.setTransform(4);
    scrollGreySprite.setPosition(offsetX, y);
    scrollGreySprite.paint(AppContext.graphics);
    scrollGreySprite.setTransform(7);
    scrollGreySprite.setPosition(
        AppContext.screenWidth - offsetX - scrollGreySprite.getWidth(), y);
    scrollGreySprite.paint(AppContext.graphics);
    if (left) {
      scrollRedSprite.setTransform(4);
      scrollRedSprite.setPosition(offsetX, y);
      scrollRedSprite.paint(AppContext.graphics);
    } else if (right) {
      scrollRedSprite.setTransform(7);
      scrollRedSprite.setPosition(
          AppContext.screenWidth - offsetX - scrollGreySprite.getWidth(), y);
      scrollRedSprite.paint(AppContext.graphics);
    }

    return;
  }

  /**
   * Draw vertical scroll indicators at top/bottom.
   */
  public static void drawScrollArrows(int topY, int bottomY, boolean up, boolean down) {
    if (imageGuard != Guard.codes[19])
      return;

    // Transform 0 points the arrow up above the list; transform 3 later turns it down below the
    // list. Each flag picks red or grey for its end.
    scrollGreySprite.setTransform(0);
    scrollRedSprite.setTransform(0);
    if (up) {
      // The up arrow's bottom edge sits one pixel above topY, centred horizontally.
      scrollRedSprite.setPosition(
          AppContext.screenWidth / 2 - scrollRedSprite.getWidth() / 2,
          topY - 1 - scrollRedSprite.getHeight());
      scrollRedSprite.paint(AppContext.graphics);
    } else {
      scrollGreySprite.setPosition(
          AppContext.screenWidth / 2 - scrollGreySprite.getWidth() / 2,
          topY - 1 - scrollGreySprite.getHeight());
      scrollGreySprite.paint(AppContext.graphics);
    }
    scrollGreySprite.setTransform(3);
    scrollRedSprite.setTransform(3);
    if (down) {
      // The down arrow's top edge sits two pixels below bottomY.
      scrollRedSprite.setPosition(
          AppContext.screenWidth / 2 - scrollRedSprite.getWidth() / 2, bottomY + 2);
      scrollRedSprite.paint(AppContext.graphics);
    } else {
      scrollGreySprite.setPosition(
          AppContext.screenWidth / 2 - scrollGreySprite.getWidth() / 2, bottomY + 2);
      scrollGreySprite.paint(AppContext.graphics);
    }
    return;
  }

  /**
   * Draw a bevel panel with corner pieces.
   */
  public static void drawHighlightPanel(int top, int left, int bottom, int right, Graphics g) {
    if (imageGuard != Guard.codes[19])
      return;
    drawBevelPanelStyled(top, left, bottom, right, g, true, false);
    return;
  }

  /**
   * Release all layout resources.
   */
  public static void releaseResources() {
    if (layoutGuard != Guard.codes[18])
      return;

    // Layout numbers, menuBorderSprite and menuBackTileSprite are not reset here; everything
    // cleared must be reloaded before its draw method runs again.
    borderImage = null;
    menuBackImage = null;
    // DigitFont's images are released only when loadBattleAssets loaded them, which the non-null
    // iconAtlas records.
    if (iconAtlas != null)
      DigitFont.releaseImages();
    ItemFactory.unload();
    ingameMenuImage = null;
    highlightImage = null;
    iconAtlas = null;
    statsIcon = null;
    arrowRedSprite = null;
    arrowGreySprite = null;
    arrowYellowSprite = null;
    scrollRedSprite = null;
    scrollGreySprite = null;
    scrollYellowSprite = null;
    menuCornerSprite = null;
    actionQueueImage = null;
    meleeProtIcon = null;
    magicProtIcon = null;
    fireProtIcon = null;
    attribNegIcon = null;
    attribNeutralIcon = null;
    attribPosIcon = null;
    goldIcon = null;
    healthIcon = null;
    locationMarkImage = null;
    waypointMarkImage = null;
    locationAnimSprite = null;
    greyImage = null;
    // With the array cleared, the next createBackgroundBuffer call allocates and fills a new one.
    backgroundPixels = null;

    return;
  }

  /**
   * Draw action queue panel and icons.
   */
  public static void drawActionQueue(Combatant combatant) {
    if (imageGuard != Guard.codes[19])
      return;

    // A null sprite means the ItemFactory sprites are not loaded, and the whole panel, including
    // the menu image, is skipped.
    Sprite queueSprite = ItemFactory.getQueueSprite();
    if (queueSprite == null)
      return;
    // pendingActions holds GameItem objects, and each one's iconIndex picks the frame of the queue
    // sprite.
    Vector actions = combatant.pendingActions;
    int itemWidth = queueSprite.getWidth();
    int itemHeight = queueSprite.getHeight();
    int actionCount = actions.size();

    // Lower copy, bottom edge queueBottomMargin above the screen bottom; drawSkillName writes into
    // this one.
    AppContext.graphics.drawImage(
        actionQueueImage,
        AppContext.screenWidth - actionQueueImage.getWidth() - edgeMargin * 2,
        AppContext.screenHeight - queueBottomMargin - actionQueueImage.getHeight(),
        0);
    // Upper copy, one image height plus 2 pixels higher; the queued icons are drawn into it.
    AppContext.graphics.drawImage(actionQueueImage,
        AppContext.screenWidth - actionQueueImage.getWidth() - edgeMargin * 2,
        AppContext.screenHeight - queueBottomMargin - 2 * actionQueueImage.getHeight() - 2,
        0);

    // i counts down from 4 for the first action, so the first action sits leftmost. With a 16-wide
    // icon on a 240-wide screen, action 0 lands at 240 - 18 - 80 - 4 + 8 = 146 and action 1 at
    // 163, 17 pixels apart.
    int i = 5;
    for (int j = 0; j < actionCount; j++) {
      i--;
      queueSprite.setFrame(((GameItem) actions.elementAt(j)).iconIndex);
      queueSprite.setPosition(AppContext.screenWidth - sideMargin * 6 - itemWidth * (i + 1) -
                                  i * 1 + queueXOffset,
          AppContext.screenHeight - queueBottomMargin - 2 * actionQueueImage.getHeight() +
              queueYOffset);
      queueSprite.paint(AppContext.graphics);
    }
    // The in-game menu image is anchored 12 pixels from the right edge and 3 from the bottom,
    // after the queue so it paints over it.
    AppContext.graphics.drawImage(
        ingameMenuImage,
        AppContext.screenWidth - ingameMenuImage.getWidth() - edgeMargin * 4,
        AppContext.screenHeight - ingameMenuImage.getHeight() - 3,
        0);
    return;
  }

  /**
   * Builds the text for a stat modifier: 3 reads attackChange, 4 reads magicChange, anything else reads
   * defenseChange. Positive values get "+", negative ones keep their own minus, and zero shows "+-0".
   * For example, 2 gives "+2" and -3 gives "-3". Returns null when the layout guard does not
   * match.
   */
  private static String formatStatDelta(Combatant combatant, int operation) {
    if (layoutGuard != Guard.codes[18])
      return null;

    String result = null;
    if (operation == 3) {
      if (combatant.attackChange > 0)
        result = "+" + combatant.attackChange;
      else if (combatant.attackChange < 0)
        result = "" + combatant.attackChange;
      else
        result = "+-" + combatant.attackChange;
    } else if (operation == 4) {
      if (combatant.magicChange > 0)
        result = "+" + combatant.magicChange;
      else if (combatant.magicChange < 0)
        result = "" + combatant.magicChange;
      else
        result = "+-" + combatant.magicChange;
    } else if (combatant.defenseChange > 0)
      result = "+" + combatant.defenseChange;
    else if (combatant.defenseChange < 0)
      result = "" + combatant.defenseChange;
    else
      result = "+-" + combatant.defenseChange;

    return result;
  }

  /**
   * Draw queued effect animations (numbers, stat changes, status text) for both combatants.
   */
  public static void drawCombatText(Combatant first, Combatant second) {
    if (layoutGuard != Guard.codes[18])
      return;

    // The first combatant's portrait height sets the text rows for both sides, and its width
    // starts the second side's late animation.
    int heightA = first.sprite.getHeight();
    int widthA = first.sprite.getWidth();
    int statYOffset = 0;
    int xOffset = 0;
    int lastIndicator = 0;
    int lastOperation = -1;

    // All six flags are set again on each call, and the loops below clear only those for modifiers
    // present now; drawStatBars then keeps the old delta for any cleared stat.
    showFireStat2 = showFireStat1 = showMagicStat1 = showMeleeStat1 = showMagicStat2 =
        showMeleeStat2 = true;

    // effects is a flat Vector of Integer triples (operation, value, indicator); a size that is
    // not a multiple of three makes elementAt throw on the last partial triple.
    for (int i = 0; i < first.effects.size(); i += 3) {
      int indicator = (Integer) first.effects.elementAt(i + 2);
      int value = (Integer) first.effects.elementAt(i + 1);
      int operation = (Integer) first.effects.elementAt(i);

      switch (operation) {
        case 0:
        case 1:
        // Numbers on the same indicator step follow each other across, each shifted by the width
        // of the previous value plus a "+".
        case 2:
          // Numbers left of centre; several on the same step are laid out side by side.
          if (lastIndicator == indicator &&
              (lastOperation == 0 || lastOperation == 1 || lastOperation == 2))
            xOffset += DigitFont.measureWidth(value + "+");
          else
            xOffset = 0;

          lastIndicator = indicator;
          lastOperation = operation;

          // y = screenHeight/2 + 400 - indicator, so a number rises one pixel per indicator step.
          // On a 320-high screen, indicator 400 draws at 160 and 420 at 140.
          ScreenPoint position = new ScreenPoint(
              AppContext.screenWidth / 2 - 40,
              AppContext.screenHeight / 2 + 400 - ((Integer) first.effects.elementAt(i + 2)).intValue(), 0);

          // The style passed to DigitFont.drawNumber always equals the operation, 0, 1 or 2.
          if (operation == 0)
            DigitFont.drawNumber(value, position.x - 3 + xOffset, position.y, 0);
          else if (operation == 1)
            DigitFont.drawNumber(value, position.x - 3 + xOffset, position.y, 1);
          else
            DigitFont.drawNumber(value, position.x - 3 + xOffset, position.y, 2);

          break;

        case 3:
        case 4:
        case 5:
          // Stat modifiers slide in as slot icons; from 505 on they shrink toward the attribute icons.
          Sprite slotSprite = ItemFactory.getSlotSprite();
          // Text such as "+2" comes from the combatant's change field for this operation;
          // formatStatDelta returns null only on a guard mismatch.
          String deltaText = formatStatDelta(first, operation);
          // Clearing the flag freezes the matching stored delta in drawStatBars: operation 3
          // covers attackChange, 4 magicChange and 5 defenseChange.
          if (operation == 3)
            showMagicStat1 = false;
          else if (operation == 4)
            showMeleeStat1 = false;
          else if (operation == 5)
            showFireStat1 = false;

          int stepSize = slotSprite.getHeight();

          // Modifiers on the same indicator step stack downward by one slot height; any other step
          // or a number effect in between restarts the column.
          if (lastIndicator != indicator || lastOperation < 3 || lastOperation > 5) {
            statYOffset = 0;

          } else {
            statYOffset += stepSize;
          }

          if (indicator < 505) {
            // The icon slides in 3 pixels per step. With a 24-wide slot, indicator 400 gives 3 +
            // min(3, -24) = -21, off screen; from 409 on it stays at 3 + 3 = 6.
            int xOffsetPos = sideMargin + Math.min(sideMargin, -slotSprite.getWidth() + (indicator - 400) * 3);
            if (operation == 3)
              slotSprite.setFrame(21);
            else if (operation == 4)
              slotSprite.setFrame(18);
            else
              slotSprite.setFrame(17);

            // The icon row starts one text line below the status text row, which sits at 3 +
            // heightA + 2.
            slotSprite.setPosition(
                xOffsetPos, 3 + heightA + 2 + TextDrawer.lineHeight() + statYOffset);
            slotSprite.paint(AppContext.graphics);

            TextDrawer.setColor(2);
            TextDrawer.drawText(deltaText,
                slotSprite.getX() + slotSprite.getWidth() - 4 - TextDrawer.textWidth(deltaText),
                slotSprite.getY() + 2,
                0);

          } else {
            int yTop = heightA;
            int yEnd = 3 + heightA + 2 + TextDrawer.lineHeight() + statYOffset;
            // phase runs from 0 at 505 to 1 at 520; at 512 it is 7/15, about 0.47.
            float phase = (float) (indicator - 505) / 15;
            // The square rises from the icon row toward heightA as phase grows.
            int yOffset = yEnd - (int) (phase * (yEnd - yTop));
            int mid = sideMargin;
            // At phase 1 x reaches sideMargin + widthA/2 - 5/2 icon widths + (operation-3)*2 icon
            // widths + 1. That is where drawStatBars draws the plus or minus icon for attribute
            // operation-3, when first is the active combatant given there.
            int xOffsetPos =
                mid +
                (int) (phase * (widthA / 2 - attribNeutralIcon.getWidth() * 5 / 2 +
                                (operation - 3) * (attribNeutralIcon.getWidth() * 2))) +
                1;
            // The square shrinks from a full slot height to zero at phase 1; the nested fills
            // below inset by 2 and 4 pixels.
            int size = slotSprite.getHeight() -
                       (int) (phase * slotSprite.getHeight());

            // Three nested squares: green for a gain, red for a loss.
            if (value > 0)
              AppContext.graphics.setColor(23597);
            else
              AppContext.graphics.setColor(6488064);
            AppContext.graphics.fillRect(xOffsetPos, yOffset, size, size);
            if (value > 0)
              AppContext.graphics.setColor(62072);
            else
              AppContext.graphics.setColor(16712451);
            AppContext.graphics.fillRect(xOffsetPos + 2, yOffset + 2, size - 4, size - 4);
            if (value > 0)
              AppContext.graphics.setColor(7864250);
            else
              AppContext.graphics.setColor(16683152);
            AppContext.graphics.fillRect(xOffsetPos + 4, yOffset + 4, size - 8, size - 8);
          }

          lastIndicator = indicator;
          lastOperation = operation;

          break;

        // Status events are drawn as centered text below the portraits.
        case 6:
          // Each status operation draws its own string at the same spot, so several at once
          // overlap. Operations not listed draw nothing.
          TextDrawer.setColor(2);
          TextDrawer.drawText(AppContext.strings.getString(14),
              AppContext.screenWidth >> 1, 3 + heightA + 2, 8);
          break;

        case 8:
          TextDrawer.setColor(2);
          TextDrawer.drawText(AppContext.strings.getString(20),
              AppContext.screenWidth >> 1, 3 + heightA + 2, 8);
          break;

        case 9:
          TextDrawer.setColor(2);
          TextDrawer.drawText(AppContext.strings.getString(19),
              AppContext.screenWidth >> 1, 3 + heightA + 2, 8);
          break;

        case 10:
          TextDrawer.setColor(2);
          TextDrawer.drawText(AppContext.strings.getString(18),
              AppContext.screenWidth >> 1, 3 + heightA + 2, 8);
          break;

        case 11:
          TextDrawer.setColor(2);
          TextDrawer.drawText(AppContext.strings.getString(17),
              AppContext.screenWidth >> 1, 3 + heightA + 2, 8);
          break;

        case 12:
          TextDrawer.setColor(2);
          TextDrawer.drawText(AppContext.strings.getString(16),
              AppContext.screenWidth >> 1, 3 + heightA + 2, 8);
          break;

        case 15:
          TextDrawer.setColor(2);
          TextDrawer.drawText(AppContext.strings.getString(27),
              AppContext.screenWidth >> 1, 3 + heightA + 2, 8);
          break;
      }
    }

    // xOffset and lastOperation carry over from the first combatant's effects.
    statYOffset = 0;
    // statYOffset and lastIndicator restart for the opponent, but lastOperation does not.
    lastIndicator = 0;

    // Repeat the same animation pipeline for the opponent's queued effects.
    for (int i = 0; i < second.effects.size(); i += 3) {
      // Same triple layout as above, read in a different order.
      int indicator = (Integer) second.effects.elementAt(i + 2);
      int operation = (Integer) second.effects.elementAt(i);
      int value = (Integer) second.effects.elementAt(i + 1);

      switch (operation) {
        case 0:
        case 1:
        case 2:
          if (lastIndicator == indicator &&
              (lastOperation == 0 || lastOperation == 1 || lastOperation == 2))
            xOffset += DigitFont.measureWidth(value + "+");
          else
            xOffset = 0;

          lastIndicator = indicator;
          lastOperation = operation;

          // The opponent's numbers start 30 pixels right of centre instead of 40 left.
          ScreenPoint position = new ScreenPoint(
              AppContext.screenWidth / 2 + 30,
              AppContext.screenHeight / 2 + 400 - ((Integer) second.effects.elementAt(i + 2)).intValue(), 0);

          if (operation == 0)
            DigitFont.drawNumber(value, position.x - 3 + xOffset, position.y, 0);
          else if (operation == 1)
            DigitFont.drawNumber(value, position.x - 3 + xOffset, position.y, 1);
          else
            DigitFont.drawNumber(value, position.x - 3 + xOffset, position.y, 2);

          break;

        case 3:
        case 4:
        case 5:
          Sprite slotSprite = ItemFactory.getSlotSprite();
          if (operation == 3)
            showMagicStat2 = false;
          else if (operation == 4)
            showMeleeStat2 = false;
          else if (operation == 5)
            showFireStat2 = false;

          String deltaText = formatStatDelta(second, operation);

          // Here stacked modifiers are spaced 2 pixels more than on the first side.
          int stepSize = slotSprite.getHeight() + 2;

          if (lastIndicator != indicator || lastOperation < 3 || lastOperation > 5) {
            statYOffset = 0;

          } else {
            statYOffset += stepSize;
          }

          if (indicator < 505) {
            // Mirror of the first side's slide. With a 24-wide slot on a 240-wide screen, from
            // indicator 409 on x is 240 - 3 - 3 - 24 = 210, so the right edge rests at 234.
            int xOffsetPos2 = AppContext.screenWidth - sideMargin -
                                       Math.min(sideMargin, -slotSprite.getWidth() + (indicator - 400) * 3) -
                                       slotSprite.getWidth();
            if (operation == 3)
              slotSprite.setFrame(21);
            else if (operation == 4)
              slotSprite.setFrame(18);
            else
              slotSprite.setFrame(17);

            slotSprite.setPosition(
                xOffsetPos2, 3 + heightA + 2 + TextDrawer.lineHeight() + statYOffset);
            slotSprite.paint(AppContext.graphics);
            TextDrawer.setColor(2);
            TextDrawer.drawText(deltaText,
                slotSprite.getX() + slotSprite.getWidth() - 4 - TextDrawer.textWidth(deltaText),
                slotSprite.getY() + 2,
                0);

          } else {
            int yTop = heightA;
            int yEnd = 3 + heightA + 2 + TextDrawer.lineHeight() + statYOffset;
            float phase = (float) (indicator - 505) / 15;
            // Clamped so the square never starts below the icon row or grows past a full slot
            // height.
            if (phase < 0)
              phase = 0;

            int yOffset = yEnd - (int) (phase * (yEnd - yTop));
            // At phase 0, x is screenWidth - sideMargin - widthA, and x then moves right by the
            // same amount as on the first side.
            int xOffsetPos2 = AppContext.screenWidth - sideMargin - widthA + (int) (phase * (widthA / 2 - attribNeutralIcon.getWidth() * 5 / 2 + (operation - 3) * (attribNeutralIcon.getWidth() * 2))) + 1;
            int size = slotSprite.getHeight() - (int) (phase * slotSprite.getHeight());

            if (value > 0) AppContext.graphics.setColor(23597);
            else AppContext.graphics.setColor(6488064);
            AppContext.graphics.fillRect(xOffsetPos2, yOffset, size, size);
            if (value > 0) AppContext.graphics.setColor(62072);
            else AppContext.graphics.setColor(16712451);
            AppContext.graphics.fillRect(xOffsetPos2 + 2, yOffset + 2, size - 4, size - 4);
            if (value > 0) AppContext.graphics.setColor(7864250);
            else AppContext.graphics.setColor(16683152);
            AppContext.graphics.fillRect(xOffsetPos2 + 4, yOffset + 4, size - 8, size - 8);
          }

          lastIndicator = indicator;
          lastOperation = operation;

          break;

        // Of the status events, only operation 15 is shown for the opponent.
        case 15:
          TextDrawer.setColor(2);
          TextDrawer.drawText(AppContext.strings.getString(27),
              AppContext.screenWidth >> 1, 3 + heightA + 2, 8);
          break;
      }
    }

    return;
  }

  /**
   * Draw the item name for the selected slot.
   */
  public static void drawSkillName(Combatant combatant, int slotType, int scrollOffset) {
    if (layoutGuard != Guard.codes[18])
      return;

    GameItem skill = null;
    String name = "";

    // 0 picks the charm, 1 the relic and 2 the skill item; any other value falls back to the
    // charm.
    switch (slotType) {
      case 0:
        skill = combatant.getSelectedCharm();
        break;
      case 1:
        skill = combatant.getSelectedRelic();
        break;
      case 2:
        skill = combatant.getSelectedSkillItem();
        break;
      default:
        skill = combatant.getSelectedCharm();
    }

    // With no item in the slot, the name stays empty and nothing is drawn.
    if (skill != null)
      name = skill.name;

    int clipWidth = actionQueueImage.getWidth() - 12;
    // The clip is a 20-pixel-high box inside the lower action queue image, 6 pixels in from each
    // side, so long names are cut at its edges.
    AppContext.graphics.setClip(
        AppContext.screenWidth - actionQueueImage.getWidth() - edgeMargin * 2 + 6,
        AppContext.screenHeight - queueBottomMargin - actionQueueImage.getHeight() + 2,
        clipWidth,
        20);

    TextDrawer.setColor(2);
    // Raising scrollOffset moves the name left, letting a caller scroll a long name through the
    // clip box.
    TextDrawer.drawText(name,
        AppContext.screenWidth - actionQueueImage.getWidth() - edgeMargin * 2 + 6 -
            scrollOffset,
        AppContext.screenHeight - queueBottomMargin - actionQueueImage.getHeight() +
            labelYOffset);
    // The clip is reset to the whole screen, not to whatever it was before the call.
    AppContext.graphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);

    return;
  }

  /**
   * Draw item slots and selection arrows.
   */
  public static void drawSkillSlots(Combatant combatant, int selectedSlot, int arrowDirection) {
    if (imageGuard != Guard.codes[19])
      return;

    // The same sprite is reused for all three slots by changing its frame and position.
    Sprite slotSprite = ItemFactory.getSlotSprite();
    if (slotSprite == null)
      return;

    int itemWidth = slotSprite.getWidth();
    int itemHeight = slotSprite.getHeight();

    // Slot 0 holds the charm. With 24-wide slots the three slots start at x 6, 39 and 72, and each
    // sits slotBottomMargin above the screen bottom.
    if (combatant.getSelectedCharm() != null) {
      slotSprite.setFrame(combatant.getSelectedCharm().iconIndex);
      slotSprite.setPosition(slotLeftX,
          AppContext.screenHeight - itemHeight - slotBottomMargin);
      slotSprite.paint(AppContext.graphics);

      // Disabled states are shown by drawing the grey overlay on top of the active sprite.
      if (combatant.stunTurns > 0 || combatant.focus > 0 || !combatant.getSelectedCharm().isReady() ||
          combatant.getSelectedCharm().useCost > combatant.getLuck())
        AppContext.graphics.drawImage(
            greyImage, slotSprite.getX(), slotSprite.getY(), 0);
    }

    // The relic is greyed by block, focus, not being ready, or a use cost above current spirit;
    // the charm above checks stun and luck instead.
    if (combatant.getSelectedRelic() != null) {
      slotSprite.setFrame(combatant.getSelectedRelic().iconIndex);
      slotSprite.setPosition(slotLeftX + slotSpacing + itemWidth,
          AppContext.screenHeight - itemHeight - slotBottomMargin);
      slotSprite.paint(AppContext.graphics);
      if (combatant.blockAmount > 0 || combatant.focus > 0 || !combatant.getSelectedRelic().isReady() ||
          combatant.getSelectedRelic().useCost > combatant.getSpirit())
        AppContext.graphics.drawImage(
            greyImage, slotSprite.getX(), slotSprite.getY(), 0);
    }

    if (combatant.getSelectedSkillItem() != null) {
      slotSprite.setFrame(combatant.getSelectedSkillItem().iconIndex);
      slotSprite.setPosition(slotLeftX + slotSpacing * 2 + itemWidth * 2,
          AppContext.screenHeight - itemHeight - slotBottomMargin);
      slotSprite.paint(AppContext.graphics);
      {
        // The stack count appears only above 1, set against the third slot's right edge. With
        // 24-wide slots its right side is 6 + 18 + 72 - 5 = 91, five pixels inside the slot's end
        // at 96.
        int count = combatant.getSelectedSkillItem().stacks;
        if (count > 1)
          TextDrawer.drawText(count + "",
              sideMargin * 2 + slotSpacing * 2 + itemWidth * 3 -
                  TextDrawer.textWidth(combatant.getSelectedSkillItem().stacks + "") - 5,
              AppContext.screenHeight - itemHeight - slotBottomMargin + 2,
              (byte) 2);
      }
      // The skill item is greyed only by focus.
      if (combatant.focus > 0)
        AppContext.graphics.drawImage(
            greyImage, slotSprite.getX(), slotSprite.getY(), 0);
    }

    // The highlight frame goes over the selected slot, at the same x formula as the slots.
    AppContext.graphics.drawImage(
        highlightImage, slotLeftX + slotSpacing * selectedSlot + itemWidth * selectedSlot,
        AppContext.screenHeight - itemHeight - slotBottomMargin, 0);

    // The third arrow pair is dropped when combatant has no active skills. The second is skipped when
    // AppContext.player has no ready relics, and the third when the player has no active skills;
    // these tests read the player, not combatant.
    int s = 3;
    // s caps the arrow pairs at 2 when combatant has no active skills, so the third pair is never
    // drawn then.
    if (combatant.getActiveSkills() == null)
      s--;

    // Each pair is a grey up arrow 8 pixels above the slot and a flipped down arrow 2 pixels below
    // its bottom edge, centred on the slot.
    for (int j = 0; j < s; j++)
      if (j != 1 || AppContext.player.getReadyRelics() != null)
        if (j != 2 || AppContext.player.getActiveSkills() != null) {
          arrowGreySprite.setTransform(0);
          arrowGreySprite.setPosition(
              slotLeftX + slotSpacing * j + itemWidth * j + itemWidth / 2 -
                  arrowGreySprite.getWidth() / 2,
              AppContext.screenHeight - itemHeight - slotBottomMargin - 8);
          arrowGreySprite.paint(AppContext.graphics);
          arrowGreySprite.setTransform(1);
          arrowGreySprite.setPosition(
              slotLeftX + slotSpacing * j + itemWidth * j + itemWidth / 2 -
                  arrowGreySprite.getWidth() / 2,
              AppContext.screenHeight - slotBottomMargin + 2);
          arrowGreySprite.paint(AppContext.graphics);
        }

    // 1 marks the up arrow of the selected slot in red and 2 the down arrow; any other value adds
    // no red arrow.
    if (arrowDirection == 1) {
      arrowRedSprite.setTransform(0);
      arrowRedSprite.setPosition(
          slotLeftX + slotSpacing * selectedSlot + itemWidth * selectedSlot + itemWidth / 2 -
              arrowGreySprite.getWidth() / 2,
          AppContext.screenHeight - itemHeight - slotBottomMargin - 8);
      arrowRedSprite.paint(AppContext.graphics);
    } else if (arrowDirection == 2) {
      arrowRedSprite.setTransform(1);
      arrowRedSprite.setPosition(
          slotLeftX + slotSpacing * selectedSlot + itemWidth * selectedSlot + itemWidth / 2 -
              arrowGreySprite.getWidth() / 2,
          AppContext.screenHeight - slotBottomMargin + 2);
      arrowRedSprite.paint(AppContext.graphics);
    }
    return;
  }

  /**
   * Draw health/spirit/luck bars, sprites, and effect icons.
   *
   * @param sfActive active combatant
   * @param sfTarget target combatant
   * @param selectedSkill currently selected skill/item for preview
   */
  public static void drawStatBars(Combatant sfActive,
                                  Combatant sfTarget,
                                  GameItem selectedSkill) {
    if (imageGuard != Guard.codes[19])
      return;

    int hpA = sfActive.getHp();
    int hpB = sfTarget.getHp();
    int spiritA = sfActive.getSpirit();
    int spiritB = sfTarget.getSpirit();
    int luckA = sfActive.getLuck();
    int luckB = sfTarget.getLuck();
    int spiritCost = 0;
    int hpCost = 0;
    int luckCost = 0;

    // Selected-skill preview extracts the three counter values that the UI should subtract
    // from the active side optimistically.
    if (selectedSkill != null) {
      // Type 3 previews spirit, HP and luck costs; type 4 previews spirit and HP; any other type
      // previews nothing.
      switch (selectedSkill.type) {
        case 3:
          spiritCost = ((TimedEffect) selectedSkill).spiritCost;
          hpCost = ((TimedEffect) selectedSkill).hpCost;
          luckCost = ((TimedEffect) selectedSkill).useCost;
          break;

        case 4:
          spiritCost = ((Modifier) selectedSkill).useCost;
          hpCost = ((Modifier) selectedSkill).hpCost;
          break;
      }

      // Preview deltas are clipped to the values the player currently has available.
      if (spiritCost > sfActive.getSpirit())
        spiritCost = sfActive.getSpirit();
      // Costs are capped at the current values, so the preview segment never reaches past the
      // bar's left end.
      if (hpCost > sfActive.getHp())
        hpCost = sfActive.getHp();
      if (luckCost > sfActive.getLuck())
        luckCost = sfActive.getLuck();

      // A cost is dropped whenever its bar is drawn grey below, using the same conditions: focus
      // or block for spirit, focus or stun for luck, focus alone for HP.
      if (sfActive.focus > 0 || sfActive.blockAmount > 0)
        spiritCost = 0;

      if (sfActive.focus > 0 || sfActive.stunTurns > 0)
        luckCost = 0;

      if (sfActive.focus > 0)
        hpCost = 0;
    }

    int sign = 0;
    int statSpriteWidth = sfActive.sprite.getWidth();
    int statSpriteHeight = sfActive.sprite.getHeight();
    int toggle = 0;

    // Stat frames sit between each portrait and its bar block.
    for (int i = 0; i < 3; i++) {
      // Three frames per side, one per stat, stacked every frame height + 2 pixels; the right
      // column mirrors the left about the screen centre.
      AppContext.graphics.drawImage(statsIcon, sideMargin + statSpriteWidth + gaugeXOffset,
          3 + i * (statsIcon.getHeight() + 2) + 1, 0);
      AppContext.graphics.drawImage(
          statsIcon, AppContext.screenWidth - sideMargin - gaugeXOffset -
                         statSpriteWidth - statsIcon.getWidth(),
          3 + i * (statsIcon.getHeight() + 2) + 1, 0);
    }

    // Each bar's length is value * gaugeMaxWidth / max with integer division: HP 50 of 100 gives
    // 50 * 41 / 100 = 20 pixels.
    int barWidth = gaugeMaxWidth;
    int barHeight = gaugeHeight;
    int iconHeight = statsIcon.getHeight();

    // A bar blinks while the other side's matching counter is above zero.
    if (sfTarget.hpDrainPerRound <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
      // The blink test uses currentTimeMillis() / 500, so a blinking bar shows for half a second
      // and hides for the next.
      if (sfActive.focus > 0)
        AppContext.graphics.setColor(8947848);
      else
        AppContext.graphics.setColor(13052458);
      AppContext.graphics.fillRect(
          sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX,
          3 + gaugeInnerY, hpA * barWidth / sfActive.getMaxHp(),
          barHeight - 4);
    }
    if (sfActive.hpDrainPerRound <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
      if ((sfTarget.focus > 0))
        AppContext.graphics.setColor(8947848);
      else
        AppContext.graphics.setColor(13052458);
      AppContext.graphics.fillRect(
          AppContext.screenWidth - sideMargin - gaugeXOffset + gaugeInnerX -
              statSpriteWidth - statsIcon.getWidth(),
          3 + gaugeInnerY, hpB * barWidth / sfTarget.getMaxHp(),
          barHeight - 4);
    }
    // Spirit bars never blink; they turn grey under block or focus.
    if (sfActive.blockAmount > 0 || sfActive.focus > 0)
      AppContext.graphics.setColor(8947848);
    else
      AppContext.graphics.setColor(2388421);
    AppContext.graphics.fillRect(
        sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX,
        3 + gaugeInnerY + iconHeight + 2,
        spiritA * barWidth / sfActive.getMaxSpirit(),
        barHeight - 4);
    if (sfTarget.blockAmount > 0 || sfTarget.focus > 0)
      AppContext.graphics.setColor(8947848);
    else
      AppContext.graphics.setColor(2388421);
    AppContext.graphics.fillRect(
        AppContext.screenWidth - sideMargin - gaugeXOffset + gaugeInnerX -
            statSpriteWidth - statsIcon.getWidth(),
        3 + gaugeInnerY + iconHeight + 2,
        spiritB * barWidth / sfTarget.getMaxSpirit(),
        barHeight - 4);
    if ((sfTarget.luckDrainPerRound <= 0) || System.currentTimeMillis() / 500L % 2L == 0L) {
      if (sfActive.stunTurns > 0 || sfActive.focus > 0)
        AppContext.graphics.setColor(8947848);
      else
        AppContext.graphics.setColor(13739297);
      AppContext.graphics.fillRect(
          sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX,
          3 + gaugeInnerY + iconHeight * 2 + 2 * 2,
          luckA * barWidth / sfActive.getMaxLuck(),
          barHeight - 4);
    }
    if (sfActive.luckDrainPerRound <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
      if (sfTarget.stunTurns > 0 || sfTarget.focus > 0)
        AppContext.graphics.setColor(8947848);
      else
        AppContext.graphics.setColor(13739297);
      AppContext.graphics.fillRect(
          AppContext.screenWidth - sideMargin - gaugeXOffset + gaugeInnerX -
              statSpriteWidth - statsIcon.getWidth(),
          3 + gaugeInnerY + iconHeight * 2 + 2 * 2,
          luckB * barWidth / sfTarget.getMaxLuck(),
          barHeight - 4);
    }
    // Second pass: a lighter, narrower strip one pixel inside each bar, scaled to 39 pixels. HP 50
    // of 100 gives 19 pixels here against 20 for the outer bar.
    barWidth -= 2;
    barHeight -= 2;
    if ((sfTarget.hpDrainPerRound <= 0) || System.currentTimeMillis() / 500L % 2L == 0L) {
      if (sfActive.focus > 0)
        AppContext.graphics.setColor(11184810);
      else
        AppContext.graphics.setColor(14574692);
      // y 8 is the same as 3 + gaugeInnerY + 1 used for the right HP strip.
      AppContext.graphics.fillRect(
          sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX + 1, 8,
          hpA * barWidth / sfActive.getMaxHp(),
          barHeight - 4);
    }
    if ((sfActive.hpDrainPerRound <= 0) || System.currentTimeMillis() / 500L % 2L == 0L) {
      if (sfTarget.focus > 0)
        AppContext.graphics.setColor(11184810);
      else
        AppContext.graphics.setColor(14574692);
      AppContext.graphics.fillRect(
          AppContext.screenWidth - sideMargin - gaugeXOffset + gaugeInnerX -
              statSpriteWidth - statsIcon.getWidth() + 1,
          3 + gaugeInnerY + 1,
          hpB * barWidth / sfTarget.getMaxHp(),
          barHeight - 4);
    }
    if (sfActive.blockAmount > 0 || sfActive.focus > 0)
      AppContext.graphics.setColor(11184810);
    else
      AppContext.graphics.setColor(5152244);
    AppContext.graphics.fillRect(
        sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX + 1,
        3 + gaugeInnerY + 1 + iconHeight + 2,
        spiritA * barWidth / sfActive.getMaxSpirit(),
        barHeight - 4);
    if (sfTarget.blockAmount > 0 || sfTarget.focus > 0)
      AppContext.graphics.setColor(11184810);
    else
      AppContext.graphics.setColor(5152244);
    AppContext.graphics.fillRect(
        AppContext.screenWidth - sideMargin - gaugeXOffset + gaugeInnerX -
            statSpriteWidth - statsIcon.getWidth() + 1,
        3 + gaugeInnerY + 1 + iconHeight + 2,
        spiritB * barWidth / sfTarget.getMaxSpirit(),
        barHeight - 4);
    if ((sfTarget.luckDrainPerRound <= 0) || System.currentTimeMillis() / 500L % 2L == 0L) {
      if (sfActive.stunTurns > 0 || sfActive.focus > 0)
        AppContext.graphics.setColor(11184810);
      else
        AppContext.graphics.setColor(15123804);
      AppContext.graphics.fillRect(
          sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX + 1,
          3 + gaugeInnerY + 1 + iconHeight * 2 + 2 * 2,
          luckA * barWidth / sfActive.getMaxLuck(),
          barHeight - 4);
    }
    if ((sfActive.luckDrainPerRound <= 0) || System.currentTimeMillis() / 500L % 2L == 0L) {
      if (sfTarget.stunTurns > 0 || sfTarget.focus > 0)
        AppContext.graphics.setColor(11184810);
      else
        AppContext.graphics.setColor(15123804);
      AppContext.graphics.fillRect(
          AppContext.screenWidth - sideMargin - gaugeXOffset + gaugeInnerX -
              statSpriteWidth - statsIcon.getWidth() + 1,
          3 + gaugeInnerY + 1 + iconHeight * 2 + 2 * 2,
          luckB * barWidth / sfTarget.getMaxLuck(),
          barHeight - 4);
    }
    // The preview cost is drawn at the right end of the active side's inner strips. HP 50 of 100
    // with cost 10 starts at 40 * 39 / 100 = 15 and is 10 * 39 / 100 = 3 pixels wide.
    AppContext.graphics.setColor(8137772);
    AppContext.graphics.fillRect(
        sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX + 1 +
            (hpA - hpCost) * barWidth / sfActive.getMaxHp(),
        3 + gaugeInnerY + 1,
        hpCost * barWidth / sfActive.getMaxHp(),
        barHeight - 4);
    AppContext.graphics.setColor(3562629);
    AppContext.graphics.fillRect(
        sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX + 1 +
            (spiritA - spiritCost) * barWidth / sfActive.getMaxSpirit(),
        3 + gaugeInnerY + 1 + iconHeight + 2,
        spiritCost * barWidth / sfActive.getMaxSpirit(),
        barHeight - 4);
    AppContext.graphics.setColor(9993511);
    AppContext.graphics.fillRect(
        sideMargin + statSpriteWidth + gaugeXOffset + gaugeInnerX + 1 +
            (luckA - luckCost) * barWidth / sfActive.getMaxLuck(),
        3 + gaugeInnerY + 1 + iconHeight * 2 + 2 * 2,
        luckCost * barWidth / sfActive.getMaxLuck(),
        barHeight - 4);

    Sprite targetSprite;
    (targetSprite = sfTarget.sprite).setTransform(2);
    targetSprite.setPosition(AppContext.screenWidth - edgeMargin - statSpriteWidth, 3);

    if (targetSprite.getX() == (AppContext.screenWidth - edgeMargin - statSpriteWidth))
      targetSprite.paint(AppContext.graphics);

    Sprite activeSprite;
    (activeSprite = sfActive.sprite).setPosition(sideMargin, 3);

    if (activeSprite.getX() == sideMargin) {
      activeSprite.paint(AppContext.graphics);
    }

    // Only one protection icon per side, in this order: burn, then attack, then poison. It
    // overlaps the portrait's top right corner by two thirds of its width.
    if (sfActive.pendingBurn > 0)
      AppContext.graphics.drawImage(magicProtIcon, sideMargin + statSpriteWidth -
                                                       magicProtIcon.getWidth() * 2 / 3,
          3 - magicProtIcon.getHeight() / 8, 0);
    else if (sfActive.pendingAttack > 0)
      AppContext.graphics.drawImage(meleeProtIcon, sideMargin + statSpriteWidth -
                                                       magicProtIcon.getWidth() * 2 / 3,
          3 - magicProtIcon.getHeight() / 8, 0);
    else if (sfActive.pendingPoison > 0)
      AppContext.graphics.drawImage(fireProtIcon, sideMargin + statSpriteWidth -
                                                      magicProtIcon.getWidth() * 2 / 3,
          3 - magicProtIcon.getHeight() / 8, 0);

    // On the right the icon overlaps the mirrored portrait's inner corner by one third of its
    // width.
    if (sfTarget.pendingBurn > 0)
      AppContext.graphics.drawImage(magicProtIcon, AppContext.screenWidth - sideMargin -
                                                       statSpriteWidth - magicProtIcon.getWidth() / 3,
          3 - magicProtIcon.getHeight() / 8, 0);
    else if (sfTarget.pendingAttack > 0)
      AppContext.graphics.drawImage(meleeProtIcon, AppContext.screenWidth - sideMargin -
                                                       statSpriteWidth - magicProtIcon.getWidth() / 3,
          3 - magicProtIcon.getHeight() / 8, 0);
    else if (sfTarget.pendingPoison > 0)
      AppContext.graphics.drawImage(fireProtIcon, AppContext.screenWidth - sideMargin -
                                                      statSpriteWidth - magicProtIcon.getWidth() / 3,
          3 - magicProtIcon.getHeight() / 8, 0);

    // The flags come from drawCombatText's last call; while a modifier animation clears one, the
    // stored value from earlier calls stays on screen.
    if (showMagicStat1)
      lastMagicStat1 = sfActive.attackChange;
    if (showMagicStat2)
      lastMagicStat2 = sfTarget.attackChange;

    if (showMeleeStat1)
      lastMeleeStat1 = sfActive.magicChange;
    if (showMeleeStat2)
      lastMeleeStat2 = sfTarget.magicChange;

    if (showFireStat1)
      lastFireStat1 = sfActive.defenseChange;
    if (showFireStat2)
      lastFireStat2 = sfTarget.defenseChange;

    for (int k = 0; k < 3; k++) {
      // Three icons centred under the portrait, one icon width apart. With a 48-wide portrait and
      // 8-wide icons, t is 7, 23 and 39, spanning 7 to 47 around the centre 27.
      int t = sideMargin + statSpriteWidth / 2 -
              attribNeutralIcon.getWidth() * 5 / 2 +
              k * (attribNeutralIcon.getWidth() * 2);
      AppContext.graphics.drawImage(attribNeutralIcon, t, statSpriteHeight, 0);
      // Anchor 0x18 is Graphics.RIGHT | Graphics.TOP, so the right side's icons end at screenWidth
      // - t and mirror the left row.
      AppContext.graphics.drawImage(
          attribNeutralIcon, AppContext.screenWidth - t, statSpriteHeight, 0x18);
      if ((k == 0 && lastMagicStat1 > 0) || (k == 1 && lastMeleeStat1 > 0) ||
          (k == 2 && lastFireStat1 > 0))
        AppContext.graphics.drawImage(
            attribPosIcon, t + 1, statSpriteHeight + 1, 0);
      else if ((k == 0 && lastMagicStat1 < 0) || (k == 1 && lastMeleeStat1 < 0) ||
               (k == 2 && lastFireStat1 < 0))
        AppContext.graphics.drawImage(
            attribNegIcon, t + 1, statSpriteHeight + 1, 0);
      // The opponent's k order is reversed (magic at k = 2, defense at k = 0), so the right row
      // reads as a mirror of the left.
      if ((k == 2 && lastMagicStat2 > 0) || (k == 1 && lastMeleeStat2 > 0) ||
          (k == 0 && lastFireStat2 > 0))
        AppContext.graphics.drawImage(attribPosIcon, AppContext.screenWidth - t - 1,
            statSpriteHeight + 1, 0x18);
      else if ((k == 2 && lastMagicStat2 < 0) || (k == 1 && lastMeleeStat2 < 0) ||
               (k == 0 && lastFireStat2 < 0))
        AppContext.graphics.drawImage(attribNegIcon, AppContext.screenWidth - t - 1,
            statSpriteHeight + 1, 0x18);
    }

    return;
  }
}
