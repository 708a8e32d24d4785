/*
 * Synthesizes a three-note rising chime once at class load as 16-bit signed mono little-endian PCM
 * at 44.1 kHz, and plays it on a daemon thread. An atomic flag allows one playback at a time: play
 * claims it, the thread writes and drains the whole buffer, and a finally block clears the flag
 * even when no audio line is available.
 */
package com.vd.tyrix.app.activity;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class ActivityCompletionSound {
    private static final float SAMPLE_RATE = 44_100f;
    private static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
    private static final byte[] COMPLETION_TONE = createCompletionTone();
    private static final AtomicBoolean PLAYING = new AtomicBoolean();

    private ActivityCompletionSound() {
    }

    /**
     * A call made while a chime is still playing returns at once and is dropped, not queued,
     * because the flag is already set.
     */
    static void play() {
        if (!PLAYING.compareAndSet(false, true)) {
            return;
        }
        Thread soundThread = new Thread(ActivityCompletionSound::playSynchronously, "tyrix-activity-completion-sound");
        soundThread.setDaemon(true);
        soundThread.start();
    }

    static byte[] completionToneForTesting() {
        // Cloned so callers cannot alter the buffer that every playback shares.
        return COMPLETION_TONE.clone();
    }

    private static void playSynchronously() {
        try {
            try (SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
                // The line buffer is sized to the full chime, and drain blocks until it has all
                // played before try-with-resources closes the line.
                line.open(FORMAT, COMPLETION_TONE.length);
                line.start();
                line.write(COMPLETION_TONE, 0, COMPLETION_TONE.length);
                line.drain();
            }
        } catch (LineUnavailableException | IllegalArgumentException ignored) {
            // No usable audio line; the sound is skipped.
        } finally {
            PLAYING.set(false);
        }
    }

    private static byte[] createCompletionTone() {
        Tone[] tones = new Tone[]{
                new Tone(659.25, 0.070),
                new Tone(783.99, 0.080),
                new Tone(987.77, 0.120)
        };
        // At 44.1 kHz the tones take 3,087, 3,528 and 5,292 samples and each of the two gaps 794,
        // so the buffer holds 13,495 samples, or 26,990 bytes.
        int gapSamples = samples(0.018);
        int totalSamples = 0;
        for (Tone tone : tones) {
            totalSamples += samples(tone.durationSeconds());
        }
        totalSamples += gapSamples * (tones.length - 1);

        byte[] data = new byte[totalSamples * Short.BYTES];
        int offset = 0;
        for (int toneIndex = 0; toneIndex < tones.length; toneIndex++) {
            Tone tone = tones[toneIndex];
            int toneSamples = samples(tone.durationSeconds());
            for (int sampleIndex = 0; sampleIndex < toneSamples; sampleIndex++) {
                double envelope = envelope(sampleIndex, toneSamples);
                double sample = Math.sin(2.0 * Math.PI * tone.frequencyHz() * sampleIndex / SAMPLE_RATE);
                short value = (short) Math.round(sample * envelope * Short.MAX_VALUE * 0.22);
                data[offset++] = (byte) (value & 0xff);
                data[offset++] = (byte) ((value >>> 8) & 0xff);
            }
            if (toneIndex < tones.length - 1) {
                // Gap bytes are skipped rather than written, so they keep their initial zero,
                // which is silence in signed PCM.
                offset += gapSamples * 2;
            }
        }
        return data;
    }

    private static double envelope(int sampleIndex, int totalSamples) {
        // Fades in and out linearly over 529 samples (12 ms); the half-length cap keeps the two
        // ramps from overlapping on short tones, and the minus one below makes the last sample
        // exactly zero.
        int rampSamples = Math.min(samples(0.012), Math.max(1, totalSamples / 2));
        if (sampleIndex < rampSamples) {
            return (double) sampleIndex / rampSamples;
        }
        int remaining = totalSamples - sampleIndex - 1;
        if (remaining < rampSamples) {
            return Math.max(0.0, (double) remaining / rampSamples);
        }
        return 1.0;
    }

    private static int samples(double seconds) {
        return (int) Math.round(seconds * SAMPLE_RATE);
    }

    private record Tone(double frequencyHz, double durationSeconds) {
    }
}
