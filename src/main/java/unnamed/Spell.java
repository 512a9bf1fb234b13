package unnamed;

/**
 * A place of a zone, listed on the places tab while its flags match the player's eventFlags; choosing
 * it starts the first eligible of its events.
 */
public final class Spell {
    public int id;
    /** Name: TextTable text 128 plus this. */
    public int nameIndex;
    public long requiredFlags;
    public long blockingFlags;
    public Enemy[] unlockEnemies;

    /**
     * Sets the field named key from a .map line.
     */
    public final void set(final String key, final String value) {
        final long v = Long.parseLong(value);
        if (key.equals("id")) {
            id = (int) v;
        } else if (key.equals("nameIndex")) {
            nameIndex = (int) v;
        } else if (key.equals("requiredFlags")) {
            requiredFlags = v;
        } else if (key.equals("blockingFlags")) {
            blockingFlags = v;
        }
    }

    public final void addEvent(final Enemy event) {
        final Enemy[] events = new Enemy[unlockEnemies == null ? 1 : unlockEnemies.length + 1];
        if (unlockEnemies != null) {
            System.arraycopy(unlockEnemies, 0, events, 0, unlockEnemies.length);
        }
        events[events.length - 1] = event;
        unlockEnemies = events;
    }

    public final void dispose() {
        if (unlockEnemies != null) {
            for (int i = 0; i < unlockEnemies.length; i++) {
                unlockEnemies[i].dispose();
            }
        }
        unlockEnemies = null;
    }
}
