package unnamed;

/**
 * Keeps held-key bits in statusFlags and a separate private flag word whose value 2 pauses elapsed
 * time; subclasses are told of each change through the callbacks.
 */
public abstract class GameTimer {
    private long flags;
    public int statusFlags;
    public int lastCode;
    public long startTime;
    public long lastTime;
    public long elapsed;
    public long delta;

    public abstract int getState();

    public abstract void onStart();

    public abstract void onFlagSet(int flag);

    public abstract void onFlagClear(int flag);

    public abstract void onPulse(long mask);

    public abstract void onStop();

    public abstract void onReset();

    public abstract void onTick();

    /**
     * Clears the key state without calling onFlagClear.
     */
    public final void resetFlags() {
        statusFlags = 0;
        lastCode = 0;
    }

    /**
     * 48..57, 42 and 35 are the standard MIDP codes for digits, '*' and '#'. Several codes share a
     * bit: -1 and 50, -2 and 56, -3 and 52, -4 and 54, -5 and 53. Unknown codes only update
     * lastCode.
     */
    public final void setKey(int code) {
        lastCode = code;
        switch (code) {
            case -7:
                statusFlags |= 262144;
                onFlagSet(262144);
                break;
            case -6:
                statusFlags |= 131072;
                onFlagSet(131072);
                break;
            case -2:
                statusFlags |= 65536;
                onFlagSet(65536);
                break;
            case -5:
                statusFlags |= 4096;
                onFlagSet(4096);
                break;
            case -4:
                statusFlags |= 16384;
                onFlagSet(16384);
                break;
            case -3:
                statusFlags |= 8192;
                onFlagSet(8192);
                break;
            case -1:
                statusFlags |= 32768;
                onFlagSet(32768);
                break;
            case -666:
                statusFlags |= 1048576;
                onFlagSet(1048576);
                break;
            case 48:
                statusFlags |= 1;
                onFlagSet(1);
                break;
            case 50:
                statusFlags |= 32768;
                onFlagSet(32768);
                break;
            case 53:
                statusFlags |= 4096;
                onFlagSet(4096);
                break;
            case 51:
                statusFlags |= 8;
                onFlagSet(8);
                break;
            case 54:
                statusFlags |= 16384;
                onFlagSet(16384);
                break;
            case 57:
                statusFlags |= 512;
                onFlagSet(512);
                break;
            case 56:
                statusFlags |= 65536;
                onFlagSet(65536);
                break;
            case 52:
                statusFlags |= 8192;
                onFlagSet(8192);
                break;
            case 55:
                statusFlags |= 128;
                onFlagSet(128);
                break;
            case 49:
                statusFlags |= 2;
                onFlagSet(2);
                break;
            case 42:
                statusFlags |= 1024;
                onFlagSet(1024);
                break;
            case 35:
                statusFlags |= 2048;
                onFlagSet(2048);
                break;
            case -11:
                statusFlags |= 2097152;
                onFlagSet(2097152);
                break;
            case -8:
                statusFlags |= 4194304;
                onFlagSet(4194304);
                break;
            case -10:
                statusFlags |= 8388608;
                onFlagSet(8388608);
                break;
            case -999:
                statusFlags |= 524288;
                onFlagSet(524288);
        }
    }

    /**
     * Each mask is the complement of the bit set in setKey, e.g. -262145 == ~262144. Releasing
     * either of two keys that share a bit clears it even if the other is still held. lastCode is
     * not changed.
     */
    public final void clearKey(int code) {
        switch (code) {
            case -7:
                statusFlags &= -262145;
                onFlagClear(262144);
                break;
            case -6:
                statusFlags &= -131073;
                onFlagClear(131072);
                break;
            case -2:
                statusFlags &= -65537;
                onFlagClear(65536);
                break;
            case -5:
                statusFlags &= -4097;
                onFlagClear(4096);
                break;
            case -4:
                statusFlags &= -16385;
                onFlagClear(16384);
                break;
            case -3:
                statusFlags &= -8193;
                onFlagClear(8192);
                break;
            case -1:
                statusFlags &= -32769;
                onFlagClear(32768);
                break;
            case -666:
                statusFlags &= -1048577;
                onFlagClear(1048576);
                break;
            case 48:
                statusFlags &= -2;
                onFlagClear(1);
                break;
            case 50:
                statusFlags &= -32769;
                onFlagClear(32768);
                break;
            case 53:
                statusFlags &= -4097;
                onFlagClear(4096);
                break;
            case 51:
                statusFlags &= -9;
                onFlagClear(8);
                break;
            case 54:
                statusFlags &= -16385;
                onFlagClear(16384);
                break;
            case 57:
                statusFlags &= -513;
                onFlagClear(512);
                break;
            case 56:
                statusFlags &= -65537;
                onFlagClear(65536);
                break;
            case 52:
                statusFlags &= -8193;
                onFlagClear(8192);
                break;
            case 55:
                statusFlags &= -129;
                onFlagClear(128);
                break;
            case 49:
                statusFlags &= -3;
                onFlagClear(2);
                break;
            case 42:
                statusFlags &= -1025;
                onFlagClear(1024);
                break;
            case 35:
                statusFlags &= -2049;
                onFlagClear(2048);
                break;
            case -11:
                statusFlags &= -2097153;
                onFlagClear(2097152);
                break;
            case -8:
                statusFlags &= -4194305;
                onFlagClear(4194304);
                break;
            case -10:
                statusFlags &= -8388609;
                onFlagClear(8388608);
                break;
            case -999:
                statusFlags &= -524289;
                onFlagClear(524288);
        }
    }

    /**
     * Sets the bits of f, then clears those of f2, so a bit present in both ends up clear. onPulse
     * always receives f2.
     */
    public final void setFlags(long f, long f2) {
        flags |= f;
        flags &= (f2 ^ 0xFFFFFFFFFFFFFFFFL);
        // Clearing exactly value 2 restarts the clock, so the next tick's delta does not include
        // the paused span.
        if (f2 == 2L) {
            startTime = lastTime = System.currentTimeMillis();
            delta = 1L;
        }
        onPulse(f2);
    }

    /**
     * Resets only the private flag word; statusFlags is untouched.
     */
    public final void clearFlags() {
        flags = 0L;
    }

    public final void start() {
        startTime = lastTime = System.currentTimeMillis();
        elapsed = 0L;
        delta = 1L;
    }

    /**
     * delta is the gap in ms since the previous tick. If the previous delta was 0 (never started,
     * or two ticks in the same millisecond), this tick reports 1 instead of the measured gap.
     */
    public final void tick() {
        lastTime = startTime;
        startTime = System.currentTimeMillis();
        delta = (delta == 0L ? 1L : startTime - lastTime);
        // AppContext receives every delta, paused or not.
        AppContext.updateFrameDelta(delta);
        // Elapsed time only advances while flag bit 2 is clear.
        if ((flags & 2L) == 0L) {
            elapsed += delta;
        }
    }
}
