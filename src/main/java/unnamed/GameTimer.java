/*
 * Turns raw key codes into held-key bits and measures frame time for a subclass. setKey and
 * clearKey update heldKeys and report the bit through onKeyDown and onKeyUp. tick, run once per
 * frame, shifts the timestamps, computes delta, passes it to AppContext and adds it to elapsed
 * unless the pause bit is set. start must run before the first tick so the timestamps begin at the
 * current time, and setFlags restarts them when it lifts the pause.
 */
package unnamed;

/**
 * Keeps held-key bits in heldKeys and a separate private flag word whose value 2 pauses elapsed
 * time; subclasses are told of each change through the callbacks.
 */
public abstract class GameTimer {
    private long pauseFlags;
    /**
     * Bitmask of held keys; setKey maps each known key code to one bit.
     */
    public int heldKeys;
    /**
     * The last code passed to setKey, including codes that have no bit.
     */
    public int lastKeyCode;
    /**
     * Despite its name, the timestamp of the latest tick.
     */
    public long startTime;
    /**
     * Timestamp of the tick before the latest one.
     */
    public long lastTime;
    /**
     * Milliseconds summed while not paused.
     */
    public long elapsed;
    /**
     * Milliseconds between the last two ticks.
     */
    public long delta;

    public abstract int loadNextStep();

    public abstract void onLeave();

    /**
     * Receives the single bit just set, and is called on every press even when that bit was
     * already set.
     */
    public abstract void onKeyDown(int keyBit);

    public abstract void onKeyUp(int keyBit);

    /**
     * Receives the clearBits of setFlags, even when it is 0.
     */
    public abstract void onFlagsCleared(long clearedFlags);

    public abstract void onFrame();

    public abstract void paintForeground();

    public abstract void paintBackground();

    /**
     * Clears the key state without calling onKeyUp.
     */
    public final void clearKeys() {
        heldKeys = 0;
        lastKeyCode = 0;
    }

    /**
     * 48..57, 42 and 35 are the standard MIDP codes for digits, '*' and '#'. Several codes share a
     * bit: -1 and 50, -2 and 56, -3 and 52, -4 and 54, -5 and 53. Unknown codes only update
     * lastKeyCode.
     */
    public final void setKey(int code) {
        // Recorded before the switch, so unknown codes still land here.
        lastKeyCode = code;
        switch (code) {
            case -7:
                heldKeys |= 262144;
                onKeyDown(262144);
                break;
            case -6:
                heldKeys |= 131072;
                onKeyDown(131072);
                break;
            case -2:
                heldKeys |= 65536;
                onKeyDown(65536);
                break;
            case -5:
                heldKeys |= 4096;
                onKeyDown(4096);
                break;
            case -4:
                heldKeys |= 16384;
                onKeyDown(16384);
                break;
            case -3:
                heldKeys |= 8192;
                onKeyDown(8192);
                break;
            case -1:
                heldKeys |= 32768;
                onKeyDown(32768);
                break;
            case -666:
                heldKeys |= 1048576;
                onKeyDown(1048576);
                break;
            case 48:
                heldKeys |= 1;
                onKeyDown(1);
                break;
            case 50:
                heldKeys |= 32768;
                onKeyDown(32768);
                break;
            case 53:
                heldKeys |= 4096;
                onKeyDown(4096);
                break;
            case 51:
                heldKeys |= 8;
                onKeyDown(8);
                break;
            case 54:
                heldKeys |= 16384;
                onKeyDown(16384);
                break;
            case 57:
                heldKeys |= 512;
                onKeyDown(512);
                break;
            case 56:
                heldKeys |= 65536;
                onKeyDown(65536);
                break;
            case 52:
                heldKeys |= 8192;
                onKeyDown(8192);
                break;
            case 55:
                heldKeys |= 128;
                onKeyDown(128);
                break;
            case 49:
                heldKeys |= 2;
                onKeyDown(2);
                break;
            case 42:
                heldKeys |= 1024;
                onKeyDown(1024);
                break;
            case 35:
                heldKeys |= 2048;
                onKeyDown(2048);
                break;
            case -11:
                heldKeys |= 2097152;
                onKeyDown(2097152);
                break;
            case -8:
                heldKeys |= 4194304;
                onKeyDown(4194304);
                break;
            case -10:
                heldKeys |= 8388608;
                onKeyDown(8388608);
                break;
            case -999:
                heldKeys |= 524288;
                onKeyDown(524288);
        }
    }

    /**
     * Each mask is the complement of the bit set in setKey, e.g. -262145 == ~262144. Releasing
     * either of two keys that share a bit clears it even if the other is still held. lastKeyCode is
     * not changed.
     */
    public final void clearKey(int code) {
        // Releasing a key that is not held still calls onKeyUp.
        switch (code) {
            case -7:
                heldKeys &= -262145;
                onKeyUp(262144);
                break;
            case -6:
                heldKeys &= -131073;
                onKeyUp(131072);
                break;
            case -2:
                heldKeys &= -65537;
                onKeyUp(65536);
                break;
            case -5:
                heldKeys &= -4097;
                onKeyUp(4096);
                break;
            case -4:
                heldKeys &= -16385;
                onKeyUp(16384);
                break;
            case -3:
                heldKeys &= -8193;
                onKeyUp(8192);
                break;
            case -1:
                heldKeys &= -32769;
                onKeyUp(32768);
                break;
            case -666:
                heldKeys &= -1048577;
                onKeyUp(1048576);
                break;
            case 48:
                heldKeys &= -2;
                onKeyUp(1);
                break;
            case 50:
                heldKeys &= -32769;
                onKeyUp(32768);
                break;
            case 53:
                heldKeys &= -4097;
                onKeyUp(4096);
                break;
            case 51:
                heldKeys &= -9;
                onKeyUp(8);
                break;
            case 54:
                heldKeys &= -16385;
                onKeyUp(16384);
                break;
            case 57:
                heldKeys &= -513;
                onKeyUp(512);
                break;
            case 56:
                heldKeys &= -65537;
                onKeyUp(65536);
                break;
            case 52:
                heldKeys &= -8193;
                onKeyUp(8192);
                break;
            case 55:
                heldKeys &= -129;
                onKeyUp(128);
                break;
            case 49:
                heldKeys &= -3;
                onKeyUp(2);
                break;
            case 42:
                heldKeys &= -1025;
                onKeyUp(1024);
                break;
            case 35:
                heldKeys &= -2049;
                onKeyUp(2048);
                break;
            case -11:
                heldKeys &= -2097153;
                onKeyUp(2097152);
                break;
            case -8:
                heldKeys &= -4194305;
                onKeyUp(4194304);
                break;
            case -10:
                heldKeys &= -8388609;
                onKeyUp(8388608);
                break;
            case -999:
                heldKeys &= -524289;
                onKeyUp(524288);
        }
    }

    /**
     * Sets the bits of setBits, then clears those of clearBits, so a bit present in both ends up
     * clear. onFlagsCleared always receives clearBits.
     */
    public final void setFlags(long setBits, long clearBits) {
        // Setting bit 2 stops elapsed from growing in tick.
        pauseFlags |= setBits;
        pauseFlags &= ~clearBits;
        // Only a clearBits of exactly 2 restarts timing. Clearing bit 2 together with other bits,
        // e.g. 3, lifts the pause without the restart.
        if (clearBits == 2L) {
            startTime = lastTime = System.currentTimeMillis();
            // A non-zero delta lets the next tick compute a real difference.
            delta = 1L;
        }
        onFlagsCleared(clearBits);
    }

    /**
     * Resets only the private flag word; heldKeys is untouched.
     */
    public final void clearFlags() {
        // Ends any pause without the timing restart that setFlags performs.
        pauseFlags = 0L;
    }

    public final void start() {
        // Both timestamps start at now, so the first tick measures from here.
        startTime = lastTime = System.currentTimeMillis();
        elapsed = 0L;
        // Set to 1 rather than 0, because tick forces the next delta to 1 after a zero.
        delta = 1L;
    }

    public final void tick() {
        lastTime = startTime;
        startTime = System.currentTimeMillis();
        // After a zero delta, the next tick uses 1 instead of the measured time: ticks at 1000 and
        // 1000 give 0, and a tick at 1016 then gives 1 rather than 16.
        delta = (delta == 0L ? 1L : startTime - lastTime);
        // AppContext gets the delta even while paused.
        AppContext.updateFrameDelta(delta);
        // Elapsed time only advances while flag bit 2 is clear.
        if ((pauseFlags & 2L) == 0L) {
            elapsed += delta;
        }
    }
}
