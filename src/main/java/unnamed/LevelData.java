/*
 * A plain holder for one level's state, with only public fields and no behaviour of its own.
 */
package unnamed;

public final class LevelData 
{
    public Map map;
    public TimedEffect[] sprites;
    public Modifier[] npcs;
    public StatusEffect[] monsters;
    public Armor[] traps;
    public Chest[] chests;
    public EquipmentItem[] items;
    public int mapWidth;
    public int mapHeight;
    public int startX;
    public int startY;
    public int lightLevel;
    public int turn;
    public int score;
    public int level;
    public int stepCount;
    public byte weather;
    public byte difficulty;
    public byte mood;
    public byte phase;
    public long startedAt;
    public long endedAt;
    public int[] tileIds;
    /**
     * Each entity array above has a spawn counterpart here with the same element type: monsters,
     * traps, chests, items, sprites and npcs.
     */
    public StatusEffect[] spawnMonsters;
    public Armor[] spawnTraps;
    public Chest[] spawnChests;
    public EquipmentItem[] spawnItems;
    public TimedEffect[] spawnSprites;
    public Modifier[] spawnNpcs;
    public int cursor;
    public long time;
    public boolean finished;
    /**
     * A second Map of the same type as map.
     */
    public Map backupMap;
    public byte[] savedTiles;
    public byte[] savedFlags;
}
