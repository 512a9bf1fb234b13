/*
 * Holds one map zone's settings and contents: numbers and id lists filled key by key from text,
 * random picks from the loot and enemy lists, and arrays of places and events without duplicate
 * ids. The lists start empty, while capacity and limit start at 20. After dispose() the zone
 * cannot be used again.
 */
package unnamed;

import java.util.Vector;

public final class Zone {
    /**
     * Counts constructed zones. Nothing in this class decreases it.
     */
    private static int instances = 0;
    public int capacity;
    public int limit;
    public int depth;
    public int width;
    public int height;
    public Vector enemyIds;
    public Vector lootIds;
    public Vector spawns;
    public String name;
    public Vector entries;
    public Vector reserved;
    public Vector spawnTable;
    public Vector npcs;
    public Vector triggers;
    /**
     * Null until the first addPlace call, then grows by one slot for each new id. events follows
     * the same rule through addEvent.
     */
    public Spell[] places;
    public Enemy[] events;
    public int order;

    public Zone() {
        instances++;
        this.name = "";
        this.entries = new Vector();
        this.reserved = new Vector();
        this.spawns = new Vector();
        this.spawnTable = new Vector();
        this.npcs = new Vector();
        this.lootIds = new Vector();
        this.enemyIds = new Vector();
        this.triggers = new Vector();
        this.limit = 20;
        this.capacity = 20;
    }

    public final String toString() {
        return this.name;
    }

    /**
     * Sets the field named key from a .map line. width and height place the zone on the map in
     * pixels (x, y); entries, lootIds and enemyIds add one id per line.
     */
    public final void set(String key, String value) {
        if (key.equals("name")) {
            this.name = value;
            return;
        }
        // Every key except name is parsed as an int first. An unknown key with a non-numeric value
        // therefore throws NumberFormatException, and an unknown numeric key is silently ignored.
        int v = Integer.parseInt(value);
        if (key.equals("order")) {
            this.order = v;
        } else if (key.equals("width")) {
            this.width = v;
        } else if (key.equals("height")) {
            this.height = v;
        } else if (key.equals("entries")) {
            this.entries.addElement(new Integer(v));
        } else if (key.equals("lootIds")) {
            this.lootIds.addElement(new Integer(v));
        } else if (key.equals("enemyIds")) {
            this.enemyIds.addElement(new Integer(v));
        }
    }

    public final int randomLootId() {
        // Returns -1 for an empty list. Otherwise each entry is equally likely, so an id listed
        // twice is twice as likely.
        if (this.lootIds.size() == 0) {
            return -1;
        }
        return ((Integer) this.lootIds.elementAt(AppContext.random.nextInt(this.lootIds.size()))).intValue();
    }

    public final int randomEnemyId() {
        if (this.enemyIds.size() == 0) {
            // An empty enemy list falls back to the fixed id 117.
            return 117;
        }
        return ((Integer) this.enemyIds.elementAt(AppContext.random.nextInt(this.enemyIds.size()))).intValue();
    }

    public final void addPlace(Spell place) {
        // The first place creates a one-slot array. After that, a place whose id is already
        // present is ignored, so the earliest object with a given id is the one kept.
        if (this.places == null) {
            this.places = new Spell[1];
            this.places[0] = place;
            return;
        }
        boolean found = false;
        int i = 0;
        while (true) {
            if (i >= this.places.length) {
                break;
            } else if (this.places[i].id == place.id) {
                found = true;
                break;
            } else {
                i++;
            }
        }
        if (!found) {
            // Growing by exactly one with a full copy means n additions copy about n²/2 elements
            // in total.
            Spell[] placeArr = new Spell[(this.places.length + 1)];
            System.arraycopy(this.places, 0, placeArr, 0, this.places.length);
            placeArr[this.places.length] = place;
            this.places = placeArr;
        }
    }

    /**
     * Same id-based deduplication and grow-by-one rule as addPlace().
     */
    public final void addEvent(Enemy event) {
        if (this.events == null) {
            this.events = new Enemy[1];
            this.events[0] = event;
            return;
        }
        boolean found = false;
        int i = 0;
        while (true) {
            if (i >= this.events.length) {
                break;
            } else if (this.events[i].id == event.id) {
                found = true;
                break;
            } else {
                i++;
            }
        }
        if (!found) {
            Enemy[] eventArr = new Enemy[(this.events.length + 1)];
            System.arraycopy(this.events, 0, eventArr, 0, this.events.length);
            eventArr[this.events.length] = event;
            this.events = eventArr;
        }
    }

    /**
     * Releases everything the zone holds, and afterwards the other methods throw
     * NullPointerException. Places and events are disposed as well as dropped.
     */
    public final void dispose() {
        this.name = null;
        // Emptying a list before dropping it also empties it for any other holder of the same
        // Vector reference.
        if (this.entries != null) {
            this.entries.removeAllElements();
        }
        this.entries = null;
        if (this.reserved != null) {
            this.reserved.removeAllElements();
        }
        this.reserved = null;
        if (this.spawns != null) {
            this.spawns.removeAllElements();
        }
        this.spawns = null;
        if (this.spawnTable != null) {
            this.spawnTable.removeAllElements();
        }
        this.spawnTable = null;
        if (this.npcs != null) {
            this.npcs.removeAllElements();
        }
        this.npcs = null;
        if (this.lootIds != null) {
            this.lootIds.removeAllElements();
        }
        this.lootIds = null;
        if (this.enemyIds != null) {
            this.enemyIds.removeAllElements();
        }
        this.enemyIds = null;
        if (this.triggers != null) {
            this.triggers.removeAllElements();
        }
        if (this.triggers != null) {
            for (int i = 0; i < this.triggers.size(); i++) {
                ((Trigger) this.triggers.elementAt(i)).dispose();
            }
            this.triggers.removeAllElements();
        }
        this.triggers = null;
        // Null slots are skipped for dispose but still cleared. The events loop below does the
        // same.
        if (this.places != null) {
            for (int i2 = 0; i2 < this.places.length; i2++) {
                if (this.places[i2] != null) {
                    this.places[i2].dispose();
                }
                this.places[i2] = null;
            }
        }
        this.places = null;
        if (this.events != null) {
            for (int i3 = 0; i3 < this.events.length; i3++) {
                if (this.events[i3] != null) {
                    this.events[i3].dispose();
                }
                this.events[i3] = null;
            }
        }
        this.events = null;
    }
}
