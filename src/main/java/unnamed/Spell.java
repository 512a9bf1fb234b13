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
    public Enemy[] events;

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
        final Enemy[] grown = new Enemy[events == null ? 1 : events.length + 1];
        if (events != null) {
            System.arraycopy(events, 0, grown, 0, events.length);
        }
        grown[grown.length - 1] = event;
        events = grown;
    }

    public final void dispose() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                events[i].dispose();
            }
        }
        events = null;
    }
}
