package unnamed;

/**
 * Reads the game's plain text data: characters and chapter maps.
 */
public final class Loader {
    /** The chapter's zones while loadZone fills them; GameMenuScreen hands them to its MapView. */
    public static Zone[] mapData;

    /**
     * Builds character id from the first line of the characters file whose id field holds it (a
     * number or a range a-b). The line's fields are described at the top of the file; a missing
     * number is 0, a missing list empty. The character comes back with its resources full, its
     * animation controller set and its portrait icon_ch_NN.png as sprite.
     */
    public static Combatant loadCharacter(final int id, final String path) {
        final String line = characterLine(id, path);
        final int face = fieldNumber(line, "face", id);
        final Combatant character = new Combatant(fieldNumber(line, "kind", 0), fieldNumber(line, "state", 0), fieldNumber(line, "dir", -1), face);
        character.stats = new Map();
        character.stats.level = fieldNumber(line, "level", 1);
        character.stats.strengthBase = fieldNumber(line, "str", 0);
        character.stats.dexterityBase = fieldNumber(line, "dex", 0);
        character.stats.intellectBase = fieldNumber(line, "int", 0);
        character.stats.vitalityBase = fieldNumber(line, "vit", 0);
        character.stats.spiritBase = fieldNumber(line, "spi", 0);
        character.stats.luckBase = fieldNumber(line, "luck", 0);
        character.stats.gold = fieldNumber(line, "gold", 0);
        character.stats.skillPoints = fieldNumber(line, "skillpoints", 0);
        character.stats.attributePoints = fieldNumber(line, "attributepoints", 0);
        character.level = fieldNumber(line, "loot", 0);
        character.aiType = fieldNumber(line, "ai", 0);
        final String[] lists = {"weapons", "armors", "charms", "relics", "skills", "idols"};
        for (int list = 0; list < lists.length; list++) {
            final String ids = fieldText(line, lists[list]);
            for (int start = 0, end; start < ids.length(); start = end + 1) {
                end = ids.indexOf(',', start) < 0 ? ids.length() : ids.indexOf(',', start);
                final char mark = ids.charAt(end - 1);
                final int item = Integer.parseInt(ids.substring(start, mark == '*' || mark == 'p' ? end - 1 : end));
                switch (list) {
                    case 0:
                        character.addWeapon(ItemFactory.createWeapon(item));
                        break;
                    case 1:
                        character.addArmor(ItemFactory.createArmor(item));
                        break;
                    case 2:
                        character.addCharm(ItemFactory.createCharm(item));
                        character.charms[character.charms.length - 1].learned = mark == '*';
                        break;
                    case 3:
                        character.addRelic(ItemFactory.createRelic(item));
                        character.relics[character.relics.length - 1].learned = mark == '*';
                        break;
                    case 4:
                        character.addSkill(ItemFactory.createSkill(item, mark == 'p'));
                        break;
                    default:
                        character.addSummon(ItemFactory.createSummon(item));
                        break;
                }
            }
        }
        character.resetStats();
        character.updateState();
        character.sprite = new javax.microedition.lcdui.game.Sprite(ImageLoader.loadImage("/data/interface/R240x320/icon_ch_" + (face < 10 ? "0" : "") + face + ".png"));
        return character;
    }

    private static String characterLine(final int id, final String path) {
        try {
            final java.io.InputStream in = Loader.class.getResourceAsStream(path);
            final StringBuffer buffer = new StringBuffer();
            for (int c = in.read(); ; c = in.read()) {
                if (c != -1 && c != '\n') {
                    buffer.append((char) c);
                    continue;
                }
                final String line = buffer.toString().trim();
                buffer.setLength(0);
                if (line.length() > 0 && line.charAt(0) != '#') {
                    final String ids = fieldText(line, "id");
                    final int dash = ids.indexOf('-');
                    if (dash < 0 ? Integer.parseInt(ids) == id : Integer.parseInt(ids.substring(0, dash)) <= id && id <= Integer.parseInt(ids.substring(dash + 1))) {
                        in.close();
                        return line;
                    }
                }
                if (c == -1) {
                    in.close();
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The value of key=value in a line of space separated fields, "" when the key is missing. */
    private static String fieldText(final String line, final String key) {
        final String fields = " " + line + " ";
        final int at = fields.indexOf(" " + key + "=");
        return at < 0 ? "" : fields.substring(at + key.length() + 2, fields.indexOf(' ', at + 1));
    }

    private static int fieldNumber(final String line, final String key, final int missing) {
        final String value = fieldText(line, key);
        return value.length() == 0 ? missing : Integer.parseInt(value);
    }

    /**
     * Builds zone number progress of a .map file into mapData and returns progress + 1; the first
     * call sizes mapData by the file's "zone" lines. Lines are "zone", "place" or "event", each
     * followed by key=value lines naming fields of Zone, Spell or Enemy; an event belongs to the
     * last place of its zone, or to the zone itself before the zone's first place. '#' starts a
     * comment line.
     */
    public static int loadZone(final int progress, final String path) {
        final StringBuffer text = new StringBuffer();
        try {
            final java.io.InputStream in = Loader.class.getResourceAsStream(path);
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The closing "zone" line stores the last item and is counted with the zones, so zones
        // ends as the number of zones in the file.
        final String lines = text.append("\nzone\n").toString();
        int zones = -1;
        Zone zone = null;
        Spell place = null;
        Object item = null;
        for (int start = 0, end; (end = lines.indexOf('\n', start)) >= 0; start = end + 1) {
            final String line = lines.substring(start, end).trim();
            final int equals = line.indexOf('=');
            if (line.startsWith("#")) {
                continue;
            } else if (equals > 0 && item != null) {
                final String key = line.substring(0, equals).trim();
                final String value = line.substring(equals + 1).trim();
                if (item == zone) {
                    zone.set(key, value);
                } else if (item == place) {
                    place.set(key, value);
                } else {
                    ((Enemy) item).set(key, value);
                }
            } else if (line.equals("zone") || line.equals("place") || line.equals("event")) {
                // An item is added once all its keys are read, since zones and places keep only
                // the first entry of each id.
                if (item instanceof Spell) {
                    zone.addPlace(place);
                } else if (item instanceof Enemy && place != null) {
                    place.addEvent((Enemy) item);
                } else if (item instanceof Enemy) {
                    zone.addEvent((Enemy) item);
                }
                item = null;
                if (line.equals("zone")) {
                    zones++;
                    place = null;
                    if (zones == progress) {
                        item = zone = new Zone();
                    }
                } else if (zones == progress) {
                    item = line.equals("place") ? (Object) (place = new Spell()) : new Enemy((byte) 0, (byte) 0);
                }
            }
        }
        if (progress == 0) {
            mapData = new Zone[zones];
        }
        mapData[progress] = zone;
        return progress + 1;
    }

    /**
     * Reads a tile layer: its column count, its row count and then one tile index per cell, row by
     * row (0 is empty); any other character separates the numbers.
     */
    public static int[] loadIntArray(final String path) {
        int[] values = new int[2];
        int count = 0;
        try {
            final java.io.InputStream in = Loader.class.getResourceAsStream(path);
            int value = -1;
            for (int c = in.read(); value >= 0 || c != -1; c = in.read()) {
                if (c >= '0' && c <= '9') {
                    value = (value < 0 ? 0 : value * 10) + c - '0';
                } else if (value >= 0) {
                    // The size is known once both counts are read.
                    if (count == 2) {
                        final int[] cells = new int[2 + values[0] * values[1]];
                        System.arraycopy(values, 0, cells, 0, 2);
                        values = cells;
                    }
                    values[count++] = value;
                    value = -1;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }
}
