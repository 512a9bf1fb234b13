package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The chapter map behind the hub: tile layers, a marker per zone, the travel target and the
 * walking player. The view scrolls to a chosen zone, follows the walk and can be panned. Zones are
 * found by their order, whatever their place in zones.
 */
public final class MapView {
    /** Scroll speed of the view and walking speed of the player, in pixels per second. */
    private static final int SCROLL_SPEED = 400;
    private static final int WALK_SPEED = 120;

    /** The chapter's zones. */
    public Zone[] zones;
    /** The zone the player is in. */
    public Zone zone;
    /** Order of the zone chosen as travel target, or walked to. */
    public int currentSelection;
    public boolean isScrolling;
    public boolean isMoving;

    private Image tiles;
    private int tileWidth;
    private int tileHeight;
    private int[][] layerCells;
    private TiledLayer[] layers;
    private int screenWidth;
    private int screenHeight;
    private int mapWidth;
    private int mapHeight;
    private int viewX;
    private int viewY;
    private int targetX;
    private int targetY;
    private int walkX;
    private int walkY;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int walkTime;
    private int walkDuration;
    private int animTime;

    /**
     * Each layer holds its column count, its row count and then its cells row by row; reload
     * builds the tiled layers from them.
     */
    public MapView(Image tiles, int tileWidth, int tileHeight, int layerCount, int[][] layers, int screenWidth, int screenHeight) {
        this.tiles = tiles;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.layerCells = new int[layerCount][];
        System.arraycopy(layers, 0, this.layerCells, 0, layerCount);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * Builds the tiled layers and resets the view, the selection and the walk.
     */
    public final void reload() {
        layers = new TiledLayer[layerCells.length];
        for (int i = 0; i < layers.length; i++) {
            int[] cells = layerCells[i];
            layers[i] = new TiledLayer(cells[0], cells[1], tiles, tileWidth, tileHeight);
            for (int cell = 0; cell < cells[0] * cells[1]; cell++) {
                layers[i].setCell(cell % cells[0], cell / cells[0], cells[2 + cell]);
            }
            mapWidth = Math.max(mapWidth, layers[i].getWidth());
            mapHeight = Math.max(mapHeight, layers[i].getHeight());
        }
        viewX = viewY = targetX = targetY = 0;
        isScrolling = isMoving = false;
    }

    /**
     * The zone with this order; an unknown order gives the current zone, or the first one.
     */
    private Zone find(int order) {
        for (int i = 0; i < zones.length; i++) {
            if (zones[i].order == order) {
                return zones[i];
            }
        }
        return zone != null ? zone : zones[0];
    }

    /**
     * Puts the player in the zone with this order and brings it to the middle of the view,
     * scrolling there when scroll is set and jumping there otherwise.
     */
    public final void selectZone(int order, boolean scroll) {
        zone = find(order);
        currentSelection = zone.order;
        walkX = toX = zone.width;
        walkY = toY = zone.height;
        isMoving = false;
        centreOn(walkX, walkY, scroll);
    }

    /**
     * Shows the zone with this order at once; with select set it also becomes the selection.
     */
    public final void snapToZone(int order, boolean select) {
        Zone target = find(order);
        if (select) {
            currentSelection = target.order;
        }
        centreOn(target.width, target.height, false);
    }

    /**
     * Opens the travel choice on the neighbour with this order, or on the first neighbour when
     * it is none, and scrolls to it.
     */
    public final void selectNeighbour(int order) {
        if (zone.entries.size() == 0) {
            currentSelection = zone.order;
        } else if (zone.entries.indexOf(new Integer(order)) >= 0) {
            currentSelection = order;
        } else {
            currentSelection = ((Integer) zone.entries.elementAt(0)).intValue();
        }
        Zone target = find(currentSelection);
        centreOn(target.width, target.height, true);
    }

    /** Selects the previous neighbour of the player's zone. */
    public final void moveUp() {
        step(-1);
    }

    /** Selects the next neighbour of the player's zone. */
    public final void moveDown() {
        step(1);
    }

    private void step(int direction) {
        int count = zone.entries.size();
        if (count == 0) {
            return;
        }
        int index = zone.entries.indexOf(new Integer(currentSelection));
        index = index < 0 ? 0 : (index + direction + count) % count;
        selectNeighbour(((Integer) zone.entries.elementAt(index)).intValue());
    }

    /**
     * Starts the player's walk from where the marker stands to the zone with this order.
     */
    public final void walkTo(int order) {
        Zone target = find(order);
        currentSelection = target.order;
        fromX = walkX;
        fromY = walkY;
        toX = target.width;
        toY = target.height;
        walkTime = 0;
        walkDuration = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) * 1000 / WALK_SPEED + 1;
        isMoving = true;
    }

    public final void panUp(int pixels) {
        pan(0, -pixels);
    }

    public final void panDown(int pixels) {
        pan(0, pixels);
    }

    public final void panLeft(int pixels) {
        pan(-pixels, 0);
    }

    public final void panRight(int pixels) {
        pan(pixels, 0);
    }

    /**
     * Moves the view and stops any scroll.
     */
    private void pan(int dx, int dy) {
        viewX = targetX = clamp(viewX + dx, mapWidth - screenWidth);
        viewY = targetY = clamp(viewY + dy, mapHeight - screenHeight);
        isScrolling = false;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /**
     * Sets the view target so that x, y is in the middle of the screen.
     */
    private void centreOn(int x, int y, boolean scroll) {
        targetX = clamp(x - screenWidth / 2, mapWidth - screenWidth);
        targetY = clamp(y - screenHeight / 2, mapHeight - screenHeight);
        if (!scroll) {
            viewX = targetX;
            viewY = targetY;
        }
        isScrolling = viewX != targetX || viewY != targetY;
    }

    /**
     * Moves the walk and the view on by delta milliseconds; the view follows a walking player.
     */
    public final void advance(int delta) {
        if (isMoving) {
            walkTime = Math.min(walkTime + delta, walkDuration);
            walkX = fromX + (toX - fromX) * walkTime / walkDuration;
            walkY = fromY + (toY - fromY) * walkTime / walkDuration;
            isMoving = walkTime < walkDuration;
            centreOn(walkX, walkY, true);
        }
        int speed = Math.max(1, delta * SCROLL_SPEED / 1000);
        viewX += Math.max(-speed, Math.min(speed, targetX - viewX));
        viewY += Math.max(-speed, Math.min(speed, targetY - viewY));
        isScrolling = viewX != targetX || viewY != targetY;
    }

    /**
     * Draws the layers, a marker on every zone, the travel target while choosing (travel) or
     * walking, and the animated player marker.
     */
    public final void draw(Graphics g, int width, int height, boolean travel, int delta) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].setPosition(-viewX, -viewY);
            layers[i].paint(g);
        }
        for (int i = 0; i < zones.length; i++) {
            g.drawImage(GameHud.locationMarkImage, zones[i].width - viewX, zones[i].height - viewY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (travel || isMoving) {
            Zone target = find(currentSelection);
            g.drawImage(GameHud.waypointMarkImage, target.width - viewX, target.height - viewY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The player marker changes frame every 150 ms while walking and stands still otherwise.
        Sprite player = GameHud.locationAnimSprite;
        if (isMoving) {
            animTime += delta;
        }
        player.setFrame(animTime / 150 % player.getFrameSequenceLength());
        player.setPosition(walkX - viewX - player.getWidth() / 2, walkY - viewY - player.getHeight());
        player.paint(g);
    }

    public final void dispose() {
        if (zones != null) {
            for (int i = 0; i < zones.length; i++) {
                zones[i].dispose();
            }
        }
        zones = null;
        zone = null;
        layers = null;
        layerCells = null;
        tiles = null;
    }
}
