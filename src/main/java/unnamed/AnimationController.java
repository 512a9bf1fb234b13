package unnamed;

/**
 * Runs one row of SpriteTables.frameData for a character: frame after frame, frameTime ms each
 * (100 unless play was given a length). A character rests on the row of its animation state; play
 * runs another row once and then returns to the resting row.
 */
public final class AnimationController {
    public int kind;
    public int state;
    public int direction;
    /** The frameData row shown. */
    public int row;
    /** The frame of row shown, 0 based. */
    public int frame;
    public int frameTime;
    public boolean playing;
    private int time;

    public AnimationController(int kind, int state, int direction) {
        this.kind = kind;
        this.state = state;
        this.direction = direction;
        reset();
    }

    /** Back to frame 0 of the resting row, not playing. */
    public final void reset() {
        setAnimation(state);
        playing = false;
    }

    public final void setAnimation(int row) {
        this.row = row;
        frame = 0;
        time = 0;
        frameTime = 100;
    }

    public final void start() {
        playing = true;
    }

    public final void stop() {
        playing = false;
    }

    /** Runs row once in length ms, or at 100 ms a frame when length is -1. */
    public final void play(int row, int length) {
        setAnimation(row);
        if (length > 0) {
            frameTime = Math.max(1, length / frameCount());
        }
        start();
    }

    /** Frames in the row; its last entry only marks the strip's end. */
    public final int frameCount() {
        return SpriteTables.frameData[row].length - 1;
    }

    /** The frame shown after elapsed ms of the row. */
    public final int frameAt(int elapsed) {
        return Math.min(elapsed / frameTime, frameCount() - 1);
    }

    public final void update(int delta) {
        if (!playing) {
            return;
        }
        time += delta;
        frame = frameAt(time);
        if (time >= frameCount() * frameTime) {
            reset();
        }
    }

    public final void dispose() {
        playing = false;
    }
}
