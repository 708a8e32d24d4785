/*
 * Stand-in for the IBXM tracker module player, which no registry serves: only what
 * com.vd.txviewer.tracker calls, written from those callers. A plain stand-in: it steps through
 * the module's orders, rows and ticks at the module's speed and tempo, so the song's duration,
 * seeking and the position are right, but it mixes no samples: the audio it gives is silence.
 */
package ibxm;

import java.util.Arrays;

/** Plays a {@link Module} one tick at a time into stereo buffers. */
public final class IBXM {
    private static final int MIN_TEMPO = 32;

    private final Module module;
    private final int sampleRate;
    private int orderIndex;
    private int row;
    private int tick;
    private int speed;
    private int tempo;
    private int nextOrderIndex;
    private int nextRow;

    public IBXM(Module module, int sampleRate) {
        this.module = module;
        this.sampleRate = sampleRate;
        setSequencePos(0);
    }

    /** The resampling mode for the mixer (0 none, 1 linear). */
    public void setInterpolation(int interpolation) {
        // The stand-in mixes no samples, so there is nothing to resample.
    }

    /** Ints needed for the longest tick: two per stereo frame. */
    public int getMixBufferLength() {
        return (tickFrames(MIN_TEMPO) + 1) * 2;
    }

    /**
     * The song's length in frames, from the first order until it ends or comes back to a row it
     * has played (a jump that loops).
     */
    public int calculateSongDuration() {
        setSequencePos(0);
        boolean[][] played = new boolean[module.sequence.length][];
        long duration = 0;
        while (orderIndex < module.sequence.length) {
            Module.Pattern pattern = module.patterns[module.sequence[orderIndex]];
            if (played[orderIndex] == null) {
                played[orderIndex] = new boolean[pattern.rows()];
            }
            if (played[orderIndex][row]) {
                break;
            }
            played[orderIndex][row] = true;
            startRow();
            duration += (long) speed * tickFrames(tempo);
            orderIndex = nextOrderIndex;
            row = nextRow;
        }
        setSequencePos(0);
        return (int) Math.min(Integer.MAX_VALUE, duration);
    }

    /** Moves to the start of the given order, with the module's initial speed and tempo. */
    public void setSequencePos(int position) {
        orderIndex = Math.max(0, Math.min(position, module.sequence.length));
        row = 0;
        tick = 0;
        speed = module.initialSpeed;
        tempo = module.initialTempo;
    }

    /** Plays silently from the start up to the tick that reaches the frame; returns where it stopped. */
    public int seek(int samplePosition) {
        setSequencePos(0);
        int position = 0;
        while (position < samplePosition) {
            position += nextTick();
        }
        return position;
    }

    /** Renders one tick into the buffer as interleaved left/right values; returns its frames. */
    public int getAudio(int[] mixBuffer) {
        int frames = nextTick();
        Arrays.fill(mixBuffer, 0, Math.min(mixBuffer.length, frames * 2), 0);
        return frames;
    }

    /** Advances one tick; past the last order the song starts over. */
    private int nextTick() {
        if (orderIndex >= module.sequence.length) {
            setSequencePos(0);
            if (module.sequence.length == 0) {
                return tickFrames(tempo);
            }
        }
        if (tick == 0) {
            startRow();
        }
        int frames = tickFrames(tempo);
        if (++tick >= speed) {
            tick = 0;
            orderIndex = nextOrderIndex;
            row = nextRow;
        }
        return frames;
    }

    /** Applies the row's speed and tempo commands and works out which row follows it. */
    private void startRow() {
        Module.Pattern pattern = module.patterns[module.sequence[orderIndex]];
        int[] commands = pattern.rowCommands()[Math.min(row, pattern.rows() - 1)];
        nextOrderIndex = orderIndex;
        nextRow = row + 1;
        boolean jumped = false;
        boolean broke = false;
        for (int command : commands) {
            int parameter = command & 0xFF;
            switch (command >> 8) {
                case Module.SPEED -> speed = parameter;
                case Module.TEMPO -> tempo = parameter;
                case Module.JUMP -> {
                    nextOrderIndex = parameter;
                    jumped = true;
                    if (!broke) {
                        nextRow = 0;
                    }
                }
                case Module.BREAK -> {
                    nextRow = parameter;
                    broke = true;
                }
                default -> {
                }
            }
        }
        if (broke && !jumped) {
            nextOrderIndex = orderIndex + 1;
        }
        if (!broke && !jumped && nextRow >= pattern.rows()) {
            nextOrderIndex = orderIndex + 1;
            nextRow = 0;
        }
        // A break into a row the next pattern lacks starts that pattern at its top.
        if (nextOrderIndex < module.sequence.length
                && nextRow >= module.patterns[module.sequence[nextOrderIndex]].rows()) {
            nextRow = 0;
        }
    }

    /** A tick lasts 2.5 seconds divided by the tempo in BPM. */
    private int tickFrames(int bpm) {
        return sampleRate * 5 / (Math.max(MIN_TEMPO, bpm) * 2);
    }
}
