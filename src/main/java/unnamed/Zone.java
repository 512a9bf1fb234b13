package unnamed;

import java.util.Vector;

public final class Zone {
    /**
     * Counts constructions only. dispose() does not decrement it.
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
    public Spell[] spells;
    public Enemy[] enemies;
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

    /**
     * Returns -1 when the zone has no loot ids. Entries must be Integer objects.
     */
    public final int randomLootId() {
        if (this.lootIds.size() == 0) {
            return -1;
        }
        return ((Integer) this.lootIds.elementAt(AppContext.random.nextInt(this.lootIds.size()))).intValue();
    }

    /**
     * Falls back to id 117 when the list is empty, so callers always get an id.
     */
    public final int randomEnemyId() {
        if (this.enemyIds.size() == 0) {
            return 117;
        }
        return ((Integer) this.enemyIds.elementAt(AppContext.random.nextInt(this.enemyIds.size()))).intValue();
    }

    /**
     * Ignores a spell whose id is already present, keeping the first one. The array grows by
     * exactly one per new id, copying all earlier entries. spell must be non-null, since later
     * adds read the id of every slot.
     */
    public final void addSpell(Spell spell) {
        if (this.spells == null) {
            this.spells = new Spell[1];
            this.spells[0] = spell;
            return;
        }
        boolean found = false;
        int i = 0;
        while (true) {
            if (i >= this.spells.length) {
                break;
            } else if (this.spells[i].id == spell.id) {
                found = true;
                break;
            } else {
                i++;
            }
        }
        if (!found) {
            Spell[] spellArr = new Spell[(this.spells.length + 1)];
            System.arraycopy(this.spells, 0, spellArr, 0, this.spells.length);
            spellArr[this.spells.length] = spell;
            this.spells = spellArr;
        }
    }

    /**
     * Same id-based deduplication and grow-by-one rule as addSpell().
     */
    public final void addEnemy(Enemy enemy) {
        if (this.enemies == null) {
            this.enemies = new Enemy[1];
            this.enemies[0] = enemy;
            return;
        }
        boolean found = false;
        int i = 0;
        while (true) {
            if (i >= this.enemies.length) {
                break;
            } else if (this.enemies[i].id == enemy.id) {
                found = true;
                break;
            } else {
                i++;
            }
        }
        if (!found) {
            Enemy[] enemyArr = new Enemy[(this.enemies.length + 1)];
            System.arraycopy(this.enemies, 0, enemyArr, 0, this.enemies.length);
            enemyArr[this.enemies.length] = enemy;
            this.enemies = enemyArr;
        }
    }

    /**
     * Releases everything the zone holds, and afterwards the other methods throw
     * NullPointerException. Spells and enemies are disposed as well as dropped.
     */
    public final void dispose() {
        this.name = null;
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
        if (this.spells != null) {
            for (int i2 = 0; i2 < this.spells.length; i2++) {
                if (this.spells[i2] != null) {
                    this.spells[i2].dispose();
                }
                this.spells[i2] = null;
            }
        }
        this.spells = null;
        if (this.enemies != null) {
            for (int i3 = 0; i3 < this.enemies.length; i3++) {
                if (this.enemies[i3] != null) {
                    this.enemies[i3].dispose();
                }
                this.enemies[i3] = null;
            }
        }
        this.enemies = null;
    }
}
