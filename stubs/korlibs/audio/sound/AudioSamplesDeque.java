/*
 * Stand-in for the korlibs audio library, which no registry serves: only what
 * com.vd.txviewer.audio.TxAudioSpectrumAnalyzer calls, written from that caller.
 */
package korlibs.audio.sound;

import java.util.Arrays;

/** A queue of 16-bit PCM samples, one lane per channel, read a sample at a time per channel. */
public final class AudioSamplesDeque {
    private final int channels;
    private final short[][] lanes;
    private final int[] readPositions;
    private final int[] writePositions;

    public AudioSamplesDeque(int channels) {
        this.channels = Math.max(1, channels);
        this.lanes = new short[this.channels][1024];
        this.readPositions = new int[this.channels];
        this.writePositions = new int[this.channels];
    }

    public int getChannels() {
        return channels;
    }

    /** Frames that can be read on every channel. */
    public int getAvailableRead() {
        int available = Integer.MAX_VALUE;
        for (int channel = 0; channel < channels; channel++) {
            available = Math.min(available, writePositions[channel] - readPositions[channel]);
        }
        return available;
    }

    /** The next sample of the channel; reading an empty lane throws IllegalStateException. */
    public short read(int channel) {
        if (readPositions[channel] >= writePositions[channel]) {
            throw new IllegalStateException("No sample queued on channel " + channel);
        }
        return lanes[channel][readPositions[channel]++];
    }

    /** Appends interleaved samples: frame by frame, one sample per channel. */
    public void writeInterleaved(short[] samples, int length) {
        int frames = length / channels;
        for (int channel = 0; channel < channels; channel++) {
            makeRoom(channel, frames);
            short[] lane = lanes[channel];
            for (int frame = 0; frame < frames; frame++) {
                lane[writePositions[channel]++] = samples[frame * channels + channel];
            }
        }
    }

    private void makeRoom(int channel, int frames) {
        // Samples already read are dropped first; the lane grows only when that is not enough.
        int unread = writePositions[channel] - readPositions[channel];
        short[] lane = lanes[channel];
        if (unread + frames > lane.length) {
            lane = Arrays.copyOf(lane, Math.max(lane.length * 2, unread + frames));
        }
        System.arraycopy(lanes[channel], readPositions[channel], lane, 0, unread);
        lanes[channel] = lane;
        readPositions[channel] = 0;
        writePositions[channel] = unread;
    }
}
