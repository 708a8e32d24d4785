/*
 * Turns an audio file into 80 spectrum levels for a playback position: 40 log-spaced bands from 20
 * Hz to 20 kHz for the left half and 40 for the right half, each scaled to 0..1 over a -70..0 dB
 * range. open tries Java Sound first. A decoded length that is known and no more than 64 MiB of
 * 16-bit PCM is loaded into memory and analyzed on each levelsAt call. An unknown or larger
 * length, or an .mp3 file that Java Sound cannot read, goes to a SpectrumCache that decodes on a
 * background thread and precomputes one level array per 33 ms. Both paths share the same Hann
 * window, in-place FFT and band-binning code, and close stops a cache's worker.
 */
package com.vd.txviewer.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.util.Duration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import korlibs.audio.format.mp3.minimp3.BaseMinimp3AudioFormat;
import korlibs.audio.format.mp3.minimp3.Minimp3AudioFormat;
import korlibs.audio.sound.AudioSamplesDeque;

final class TxAudioSpectrumAnalyzer implements AutoCloseable {
    /**
     * Decoded PCM is always requested as 16-bit, so each channel sample is two bytes and a frame
     * is channels * 2 bytes.
     */
    private static final int BYTES_PER_SAMPLE = 2;
    /**
     * The fft routine needs a power-of-two length; 4096 frames at 44.1 kHz span about 93 ms and
     * give bins about 10.8 Hz wide.
     */
    private static final int FFT_SIZE = 4096;
    private static final int MP3_READ_CHUNK_BYTES = 4096;
    /**
     * DecodedWindow keeps this many of the most recent frames per channel (16384), for both
     * streaming caches.
     */
    private static final int MP3_WINDOW_BUFFER_FRAMES = FFT_SIZE * 4;
    /**
     * Spacing of the level arrays the streaming caches precompute: index i belongs to position i *
     * 33 ms.
     */
    static final int REFRESH_MS = 33;
    /**
     * A band at or below -70 dB maps to level 0, and 0 dB maps to 1.
     */
    static final int LEVEL_THRESHOLD_DB = -70;
    private static final double MIN_FREQUENCY_HZ = 20.0;
    private static final double MAX_FREQUENCY_HZ = 20_000.0;
    /**
     * Natural log of the 1000:1 ratio that the 40 bands span; bandPosition divides by it.
     */
    private static final double LOG_FREQUENCY_RANGE = Math.log(MAX_FREQUENCY_HZ / MIN_FREQUENCY_HZ);
    private static final long MAX_PCM_BYTES = 64L * 1024L * 1024L;

    /**
     * These fields hold in-memory PCM; in streaming mode they are zero or null and spectrumCache
     * does the work.
     */
    private final byte[] pcm;
    private final int channels;
    private final float sampleRate;
    private final int frameSize;
    private final int frames;
    private final SpectrumCache spectrumCache;

    /**
     * Counts whole frames only, so a trailing partial frame is ignored; for example, 10 bytes with
     * frameSize 4 give 2 frames.
     */
    private TxAudioSpectrumAnalyzer(byte[] pcm, int channels, float sampleRate, int frameSize) {
        this.pcm = pcm;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
        this.frames = pcm.length / frameSize;
        this.spectrumCache = null;
    }

    /**
     * Streaming mode leaves pcm null and frames 0, so levelsAt must delegate before it touches
     * them.
     */
    private TxAudioSpectrumAnalyzer(SpectrumCache spectrumCache) {
        this.pcm = null;
        this.channels = 0;
        this.sampleRate = 0;
        this.frameSize = 0;
        this.frames = 0;
        this.spectrumCache = spectrumCache;
    }

    /**
     * Returns null only when Java Sound fails and the path is not a readable .mp3 file. An MP3
     * cache opens without decoding anything, so decode errors show up later as zero levels.
     */
    static TxAudioSpectrumAnalyzer open(Path path) {
        TxAudioSpectrumAnalyzer analyzer = openWithJavaSound(path);
        if (analyzer != null) {
            return analyzer;
        }
        if (!isMp3(path)) {
            return null;
        }
        return openWithMinimp3(path);
    }

    private static TxAudioSpectrumAnalyzer openWithJavaSound(Path path) {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(path.toFile())) {
            AudioFormat sourceFormat = source.getFormat();
            // A channel count or rate of 0 or -1 (unspecified) would make the frame arithmetic
            // meaningless, so such files are rejected.
            if (sourceFormat.getChannels() <= 0 || sourceFormat.getSampleRate() <= 0) {
                return null;
            }
            AudioFormat pcmFormat = decodedFormat(sourceFormat);
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcmFormat, source)) {
                long decodedBytes = decodedByteLength(decoded, pcmFormat);
                // For example, an unknown length (-1), or 10 minutes of 48 kHz stereo (115,200,000
                // bytes), switches to the streaming cache, which reopens the path on its own
                // thread.
                if (decodedBytes < 0 || decodedBytes > MAX_PCM_BYTES) {
                    return new TxAudioSpectrumAnalyzer(new JavaSoundSpectrumCache(path));
                }
                // readPcm enforces the cap again while it reads; an overrun throws IOException,
                // which the catch below turns into null.
                byte[] bytes = readPcm(decoded);
                if (bytes.length < pcmFormat.getFrameSize()) {
                    return null;
                }
                return new TxAudioSpectrumAnalyzer(bytes, pcmFormat.getChannels(), pcmFormat.getSampleRate(), pcmFormat.getFrameSize());
            }
        } catch (IOException | IllegalArgumentException | UnsupportedAudioFileException ex) {
            return null;
        }
    }

    private static TxAudioSpectrumAnalyzer openWithMinimp3(Path path) {
        // Only checks that the file exists and is readable; MP3 decoding happens later, on the
        // cache's worker thread.
        if (path == null || !Files.isRegularFile(path) || !Files.isReadable(path)) {
            return null;
        }
        return new TxAudioSpectrumAnalyzer(new Mp3SpectrumCache(path));
    }

    /**
     * Returns 80 floats: indices 0..39 are the left bands from low to high, and 40..79 are the
     * right bands. In-memory mode runs two FFTs on every call and keeps no cache.
     */
    float[] levelsAt(Duration position) {
        if (spectrumCache != null) {
            return spectrumCache.levelsAt(position);
        }
        float[] levels = new float[80];
        // No data, or an unknown or indefinite position, yields all-zero levels.
        if (frames <= 0 || position == null || position.isUnknown() || position.isIndefinite()) {
            return levels;
        }

        // For example, a 1000-frame clip uses a 1000-frame window, which is zero-padded to 4096 in
        // the FFT input.
        int windowFrames = Math.max(1, Math.min(frames, FFT_SIZE));
        int startFrame = windowStart(position, windowFrames);
        fillLevels(levels, channels, sampleRate, windowFrames, (frame, channel) -> sample(startFrame + frame, channel));
        return levels;
    }

    @Override
    public void close() {
        if (spectrumCache != null) {
            spectrumCache.close();
        }
    }

    /**
     * Used by the streaming caches, which build a new array for every published index.
     */
    private static float[] levelsForWindow(int channels, float sampleRate, int windowFrames, WindowSampleReader sampleReader) {
        float[] levels = new float[80];
        fillLevels(levels, channels, sampleRate, windowFrames, sampleReader);
        return levels;
    }

    /**
     * Always fills two output halves. A mono source gives sourceChannel 0 for both, so the halves
     * are identical. channels must be at least 1, or sourceChannel would be -1.
     */
    private static void fillLevels(float[] levels, int channels, float sampleRate, int windowFrames, WindowSampleReader sampleReader) {
        for (int channel = 0; channel < 2; channel++) {
            int sourceChannel = Math.min(channel, channels - 1);
            fillChannelLevels(levels, channel, sourceChannel, sampleRate, windowFrames, sampleReader);
        }
    }

    private static void fillChannelLevels(
            float[] levels,
            int targetChannel,
            int sourceChannel,
            float sampleRate,
            int windowFrames,
            WindowSampleReader sampleReader
    ) {
        // New arrays start at zero, so frames past windowFrames act as zero padding and the
        // imaginary input is zero.
        double[] real = new double[FFT_SIZE];
        double[] imaginary = new double[FFT_SIZE];
        // The total weight of the Hann window, used later to undo its attenuation when magnitudes
        // are scaled.
        double windowSum = 0.0;
        for (int frame = 0; frame < windowFrames; frame++) {
            double window = hann(frame, windowFrames);
            windowSum += window;
            real[frame] = sampleReader.sample(frame, sourceChannel) * window;
        }

        fft(real, imaginary);

        double[] bandEnergy = new double[40];
        // For example, at 44.1 kHz a bin is about 10.77 Hz wide, so bin 100 sits near 1077 Hz.
        double binWidth = sampleRate / (float) FFT_SIZE;
        // Only bins 0..N/2 are used; for real input, the upper half mirrors them.
        for (int bin = 0; bin <= FFT_SIZE / 2; bin++) {
            double frequency = bin * binWidth;
            if (frequency - binWidth / 2.0 > MAX_FREQUENCY_HZ) {
                break;
            }
            // Scaling by 2/windowSum makes a full-scale sine that peaks in one bin come out near
            // 1.0 (0 dB); the max(1, ...) guard avoids dividing by a tiny sum for very short
            // windows.
            double magnitude = (Math.hypot(real[bin], imaginary[bin]) * 2.0) / Math.max(1.0, windowSum);
            // Squared magnitudes are summed per band and square-rooted afterwards, so several bins
            // in one band combine by energy rather than by adding amplitudes.
            addBandEnergy(bandEnergy, frequency, binWidth, magnitude * magnitude);
        }

        int offset = targetChannel * 40;
        for (int band = 0; band < 40; band++) {
            levels[offset + band] = magnitudeToLevel(Math.sqrt(bandEnergy[band]));
        }
    }

    /**
     * Reads a little-endian signed 16-bit sample and scales it to [-1, 1); for example, the bytes
     * 0x00, 0x80 give -32768, which is -1.0. There is no bounds check, so frame must be below
     * frames and channel below channels.
     */
    private double sample(int frame, int channel) {
        int offset = frame * frameSize + channel * BYTES_PER_SAMPLE;
        int low = pcm[offset] & 0xff;
        int high = pcm[offset + 1];
        short value = (short) (high << 8 | low);
        return value / 32768.0;
    }

    /**
     * Centers the window on the position and clamps it inside the clip. For example, at 44.1 kHz
     * and 1.0 s the center is 44100 and the start is 42052; at 0.01 s the start would be -1607, so
     * it is clamped to 0.
     */
    private int windowStart(Duration position, int windowFrames) {
        long centerFrame = Math.round(position.toSeconds() * sampleRate);
        long start = centerFrame - windowFrames / 2L;
        long maxStart = Math.max(0L, (long) frames - windowFrames);
        return (int) Math.max(0L, Math.min(maxStart, start));
    }

    /**
     * The weight rises from 0 at both ends to 1 in the middle; a one-frame window gets 1 to avoid
     * dividing by zero.
     */
    private static double hann(int frame, int frames) {
        if (frames <= 1) {
            return 1.0;
        }
        return 0.5 - 0.5 * Math.cos((2.0 * Math.PI * frame) / (frames - 1.0));
    }

    /**
     * Treats a bin as covering frequency ± binWidth/2 and spreads its energy over the bands that
     * range touches. A bin wholly below 20 Hz, including DC, adds everything to band 0, and the
     * range is cut at 20 kHz while the bin's full energy is kept.
     */
    private static void addBandEnergy(double[] bandEnergy, double frequency, double binWidth, double energy) {
        if (energy <= 0.0) {
            return;
        }
        double lowerFrequency = Math.max(0.0, frequency - binWidth / 2.0);
        double upperFrequency = Math.min(MAX_FREQUENCY_HZ, frequency + binWidth / 2.0);
        if (upperFrequency <= MIN_FREQUENCY_HZ) {
            bandEnergy[0] += energy;
            return;
        }
        if (lowerFrequency >= MAX_FREQUENCY_HZ || upperFrequency <= lowerFrequency) {
            return;
        }

        // A bin that straddles 20 Hz starts at position 0, so its energy is spread from band 0
        // upward.
        double lowerPosition = lowerFrequency <= MIN_FREQUENCY_HZ
                ? 0.0
                : bandPosition(lowerFrequency);
        double upperPosition = bandPosition(upperFrequency);
        if (upperPosition <= lowerPosition) {
            addPointBandEnergy(bandEnergy, lowerPosition, energy);
        } else {
            distributeBandEnergy(bandEnergy, lowerPosition, upperPosition, energy);
        }
    }

    /**
     * Maps frequency logarithmically onto 0..39 after clamping: 20 Hz gives 0, 20 kHz gives 39,
     * and about 632 Hz, the geometric midpoint, gives 19.5.
     */
    private static double bandPosition(double frequency) {
        double clampedFrequency = Math.max(MIN_FREQUENCY_HZ, Math.min(MAX_FREQUENCY_HZ, frequency));
        return (Math.log(clampedFrequency / MIN_FREQUENCY_HZ) / LOG_FREQUENCY_RANGE) * 39.0;
    }

    /**
     * Band b owns positions b - 0.5 to b + 0.5, except that band 0 starts at 0 and band 39 ends at
     * 39. Each band gets energy in proportion to its overlap with the span. For example,
     * 10.2..11.8 (width 1.6) gives band 10 0.3/1.6, band 11 1.0/1.6 and band 12 0.3/1.6.
     */
    private static void distributeBandEnergy(double[] bandEnergy, double lowerPosition, double upperPosition, double energy) {
        double span = upperPosition - lowerPosition;
        // Rounding to the nearest integer picks the bands whose ranges contain the two ends of the
        // span.
        int firstBand = Math.max(0, (int) Math.floor(lowerPosition + 0.5));
        int lastBand = Math.min(39, (int) Math.floor(upperPosition + 0.5));
        for (int band = firstBand; band <= lastBand; band++) {
            double bandStart = band == 0 ? 0.0 : band - 0.5;
            double bandEnd = band == 39 ? 39.0 : band + 0.5;
            double overlap = Math.min(upperPosition, bandEnd) - Math.max(lowerPosition, bandStart);
            if (overlap > 0.0) {
                bandEnergy[band] += energy * overlap / span;
            }
        }
    }

    /**
     * Splits energy linearly between the two bands around a fractional position: 12.25 gives 75%
     * to band 12 and 25% to band 13. At 39, band 39 alone receives it.
     */
    private static void addPointBandEnergy(double[] bandEnergy, double position, double energy) {
        int lowerBand = Math.max(0, Math.min(39, (int) Math.floor(position)));
        int upperBand = Math.min(39, lowerBand + 1);
        double upperWeight = Math.max(0.0, Math.min(1.0, position - lowerBand));
        bandEnergy[lowerBand] += energy * (1.0 - upperWeight);
        if (upperBand != lowerBand) {
            bandEnergy[upperBand] += energy * upperWeight;
        }
    }

    /**
     * For example, magnitude 0.1 is -20 dB, which gives (-20 + 70) / 70 ≈ 0.714. Anything above 0
     * dB caps at 1, and the 1e-9 floor keeps log10 defined for silence.
     */
    private static float magnitudeToLevel(double magnitude) {
        double db = 20.0 * Math.log10(Math.max(1.0e-9, magnitude));
        double level = (Math.max(LEVEL_THRESHOLD_DB, Math.min(0.0, db)) - LEVEL_THRESHOLD_DB) / -LEVEL_THRESHOLD_DB;
        return (float) Math.max(0.0, Math.min(1.0, level));
    }

    /**
     * An in-place iterative radix-2 transform that leaves bin k in real[k] and imaginary[k]; the
     * length must be a power of two, as FFT_SIZE is.
     */
    private static void fft(double[] real, double[] imaginary) {
        int length = real.length;
        // Bit-reversal permutation: j follows the bit-reversed value of i by incrementing from the
        // top bit down, and the i < j test swaps each pair only once.
        for (int i = 1, j = 0; i < length; i++) {
            int bit = length >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                swap(real, i, j);
                swap(imaginary, i, j);
            }
        }

        // Each pass combines pairs of transforms of length size/2 into transforms of length size,
        // using twiddle factors e^(-2πik/size).
        for (int size = 2; size <= length; size <<= 1) {
            double angle = (-2.0 * Math.PI) / size;
            double stepReal = Math.cos(angle);
            double stepImaginary = Math.sin(angle);
            for (int start = 0; start < length; start += size) {
                double unitReal = 1.0;
                double unitImaginary = 0.0;
                int half = size >> 1;
                for (int offset = 0; offset < half; offset++) {
                    int even = start + offset;
                    int odd = even + half;
                    double oddReal = real[odd] * unitReal - imaginary[odd] * unitImaginary;
                    double oddImaginary = real[odd] * unitImaginary + imaginary[odd] * unitReal;
                    real[odd] = real[even] - oddReal;
                    imaginary[odd] = imaginary[even] - oddImaginary;
                    real[even] += oddReal;
                    imaginary[even] += oddImaginary;

                    // Advances the twiddle by complex multiplication with the step rather than
                    // calling cos and sin for every butterfly.
                    double nextReal = unitReal * stepReal - unitImaginary * stepImaginary;
                    unitImaginary = unitReal * stepImaginary + unitImaginary * stepReal;
                    unitReal = nextReal;
                }
            }
        }
    }

    private static void swap(double[] values, int left, int right) {
        double value = values[left];
        values[left] = values[right];
        values[right] = value;
    }

    /**
     * Gives a sample in [-1, 1] for a frame offset inside the window and a source channel, so the
     * in-memory and streaming modes share the FFT code.
     */
    @FunctionalInterface
    private interface WindowSampleReader {
        double sample(int frame, int channel);
    }

    /**
     * Requests signed 16-bit little-endian PCM at the source rate and channel count, with frame
     * size channels * 2; sample and pcmSample depend on this layout.
     */
    private static AudioFormat decodedFormat(AudioFormat sourceFormat) {
        return new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                sourceFormat.getSampleRate(),
                16,
                sourceFormat.getChannels(),
                sourceFormat.getChannels() * BYTES_PER_SAMPLE,
                sourceFormat.getSampleRate(),
                false
        );
    }

    /**
     * close is redeclared without throws, so callers need not handle checked exceptions.
     */
    private interface SpectrumCache extends AutoCloseable {
        float[] levelsAt(Duration position);

        @Override
        void close();
    }

    /**
     * Decodes the file in order on one worker thread and appends one level array per 33 ms of
     * audio; levelsAt reads by index under the lock and never waits for decoding.
     */
    private static final class JavaSoundSpectrumCache implements SpectrumCache {
        private final Path path;
        /**
         * lock guards cachedLevels and worker. sampleRate, channels and nextLevelIndex are read
         * and written only on the worker thread.
         */
        private final Object lock = new Object();
        private final List<float[]> cachedLevels = new ArrayList<>();
        private volatile boolean closed;
        private volatile boolean finished;
        private Thread worker;
        private int sampleRate;
        private int channels;
        private long nextLevelIndex;

        private JavaSoundSpectrumCache(Path path) {
            this.path = path;
        }

        @Override
        public float[] levelsAt(Duration position) {
            if (position == null || position.isUnknown() || position.isIndefinite()) {
                return new float[80];
            }
            start();
            // toMillis returns a double, so this is floating-point division rounded to the nearest
            // index: 1000 ms gives 30.3, which becomes index 30.
            int index = Math.max(0, (int) Math.round(position.toMillis() / REFRESH_MS));
            synchronized (lock) {
                // Copies are returned so callers cannot change cached arrays. Before the worker
                // reaches an index the result is zeros; once it has finished, later positions
                // repeat the last levels.
                if (index < cachedLevels.size()) {
                    return cachedLevels.get(index).clone();
                }
                if (finished && !cachedLevels.isEmpty()) {
                    return cachedLevels.get(cachedLevels.size() - 1).clone();
                }
            }
            return new float[80];
        }

        /**
         * Starts at most one worker per cache, on the first levelsAt call; no worker starts after
         * close or after one has already run.
         */
        private void start() {
            synchronized (lock) {
                if (worker != null || closed) {
                    return;
                }
                worker = new Thread(this::decodeSpectrum, "tyrix-javasound-spectrum");
                worker.setDaemon(true);
                worker.start();
            }
        }

        /**
         * Reopens the file apart from the probe in openWithJavaSound. The finally block sets
         * finished on every exit, including errors and close, so levelsAt can fall back to the
         * last level.
         */
        private void decodeSpectrum() {
            DecodedWindow window = new DecodedWindow();
            try (AudioInputStream source = AudioSystem.getAudioInputStream(path.toFile())) {
                AudioFormat sourceFormat = source.getFormat();
                if (sourceFormat.getChannels() <= 0 || sourceFormat.getSampleRate() <= 0) {
                    return;
                }
                AudioFormat decodedFormat = decodedFormat(sourceFormat);
                try (AudioInputStream decoded = AudioSystem.getAudioInputStream(decodedFormat, source)) {
                    // Set before any publishing, because publishAvailableLevels does nothing while
                    // these are zero.
                    sampleRate = Math.round(decodedFormat.getSampleRate());
                    channels = Math.min(2, decodedFormat.getChannels());
                    readDecodedPcm(decoded, decodedFormat, window);
                    publishAvailableLevels(window, true);
                }
            } catch (IOException | IllegalArgumentException | UnsupportedAudioFileException ignored) {
                // The visualizer can keep rendering idle bars if a file is not decodable.
            } finally {
                synchronized (lock) {
                    finished = true;
                    lock.notifyAll();
                }
            }
        }

        /**
         * For stereo, frameSize is 4, so each read takes up to 1024 frames. Levels are published
         * after every buffer, and closed is checked before each read.
         */
        private void readDecodedPcm(AudioInputStream decoded, AudioFormat decodedFormat, DecodedWindow window) throws IOException {
            int frameSize = decodedFormat.getFrameSize();
            if (frameSize <= 0) {
                return;
            }
            int framesPerRead = Math.max(1, 4096 / frameSize);
            byte[] buffer = new byte[framesPerRead * frameSize];
            int read;
            while (!closed && (read = decoded.read(buffer, 0, buffer.length)) >= 0) {
                int framesRead = read / frameSize;
                for (int frame = 0; frame < framesRead; frame++) {
                    int frameOffset = frame * frameSize;
                    short left = pcmSample(buffer, frameOffset);
                    // Mono fills both DecodedWindow channels with the same sample.
                    short right = decodedFormat.getChannels() > 1
                            ? pcmSample(buffer, frameOffset + BYTES_PER_SAMPLE)
                            : left;
                    window.append(left, right);
                }
                publishAvailableLevels(window, false);
            }
        }

        /**
         * Publishes as many consecutive level arrays as the decoded frames allow. For example, at
         * 44.1 kHz, index 30 is centered on frame round(30 * 44100 * 33 / 1000) = 43659 and waits
         * until 45707 frames are decoded, unless endOfFile is set.
         */
        private void publishAvailableLevels(DecodedWindow window, boolean endOfFile) {
            if (sampleRate <= 0 || channels <= 0) {
                return;
            }
            while (!closed) {
                long decodedFrames = window.frameCount();
                if (decodedFrames <= 0) {
                    return;
                }
                // nextLevelIndex is a long, so the product cannot overflow int.
                long centerFrame = Math.round(nextLevelIndex * sampleRate * REFRESH_MS / 1000.0);
                if (centerFrame >= decodedFrames) {
                    return;
                }
                int windowFrames = (int) Math.min(FFT_SIZE, decodedFrames);
                long halfWindow = windowFrames / 2L;
                long requiredFrames = Math.max(windowFrames, centerFrame + halfWindow);
                if (!endOfFile && decodedFrames < requiredFrames) {
                    return;
                }
                // Near the end of the file, the window slides left to stay inside decoded data;
                // this is why the final call with endOfFile can publish the last positions.
                long maxStart = Math.max(0, decodedFrames - windowFrames);
                long startFrame = Math.max(0, Math.min(maxStart, centerFrame - halfWindow));
                // Stops if the window start has already been overwritten in the 16384-frame ring.
                if (!window.hasRange(startFrame, windowFrames)) {
                    return;
                }

                float[] levels = levelsForWindow(channels, sampleRate, windowFrames, (frame, channel) -> window.sample(startFrame + frame, channel));
                synchronized (lock) {
                    cachedLevels.add(levels);
                }
                // Incremented only after the array is added, so list index and level index stay
                // equal.
                nextLevelIndex++;
            }
        }

        /**
         * Sets closed under the lock so start cannot spawn a worker afterwards, then interrupts
         * the worker and waits up to 500 ms. A call from the worker itself skips the join, which
         * would otherwise wait on its own thread.
         */
        @Override
        public void close() {
            Thread currentWorker;
            synchronized (lock) {
                closed = true;
                currentWorker = worker;
            }
            if (currentWorker == null) {
                return;
            }
            currentWorker.interrupt();
            if (Thread.currentThread() == currentWorker) {
                return;
            }
            try {
                currentWorker.join(500);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Decodes a little-endian signed 16-bit sample: the low byte is masked to 0..255 and the high
     * byte keeps its sign, so 0xFF, 0x7F gives 32767.
     */
    private static short pcmSample(byte[] pcm, int offset) {
        int low = pcm[offset] & 0xff;
        int high = pcm[offset + 1];
        return (short) (high << 8 | low);
    }

    /**
     * Follows the same cache, threading and publishing rules as JavaSoundSpectrumCache, but its
     * worker feeds raw file bytes to a minimp3 decoder.
     */
    private static final class Mp3SpectrumCache implements SpectrumCache {
        private final Path path;
        private final Object lock = new Object();
        private final List<float[]> cachedLevels = new ArrayList<>();
        private volatile boolean closed;
        private volatile boolean finished;
        private Thread worker;
        private int sampleRate;
        private int channels;
        private long nextLevelIndex;

        private Mp3SpectrumCache(Path path) {
            this.path = path;
        }

        @Override
        public float[] levelsAt(Duration position) {
            if (position == null || position.isUnknown() || position.isIndefinite()) {
                return new float[80];
            }
            start();
            int index = Math.max(0, (int) Math.round(position.toMillis() / REFRESH_MS));
            synchronized (lock) {
                if (index < cachedLevels.size()) {
                    return cachedLevels.get(index).clone();
                }
                if (finished && !cachedLevels.isEmpty()) {
                    return cachedLevels.get(cachedLevels.size() - 1).clone();
                }
            }
            return new float[80];
        }

        private void start() {
            synchronized (lock) {
                if (worker != null || closed) {
                    return;
                }
                worker = new Thread(this::decodeSpectrum, "tyrix-mp3-spectrum");
                worker.setDaemon(true);
                worker.start();
            }
        }

        private void decodeSpectrum() {
            DecodedWindow window = new DecodedWindow();
            Minimp3AudioFormat.Minimp3Decoder decoder = new Minimp3AudioFormat.Minimp3Decoder();
            try (InputStream input = new BufferedInputStream(Files.newInputStream(path))) {
                // Skipping the tags keeps their bytes away from the decoder; BufferedInputStream
                // provides the mark and reset this needs.
                skipLeadingId3v2Tags(input);
                BaseMinimp3AudioFormat.BaseMp3DecoderInfo info = decoder.getInfo();
                info.reset();
                byte[] chunk = new byte[MP3_READ_CHUNK_BYTES];
                boolean endOfFile = false;
                while (!closed) {
                    // Tops up the compressed buffer until it holds at least the decoder's
                    // temp-buffer length, or until the file ends.
                    while (!endOfFile && info.getCompressedData().getAvailableRead() < info.getTempBuffer().length) {
                        int read = input.read(chunk);
                        if (read < 0) {
                            endOfFile = true;
                        } else {
                            info.getCompressedData().write(chunk, 0, read);
                        }
                    }
                    if (endOfFile && info.getCompressedData().getAvailableRead() == 0) {
                        break;
                    }
                    // The result is treated as whether a frame was decoded; samples are drained
                    // and published after every step either way.
                    boolean decoded = info.step(decoder);
                    consumeDecodedSamples(info, window);
                    publishAvailableLevels(window, false);
                    // Once the file has ended, a step that decodes nothing means no more frames
                    // remain.
                    if (!decoded && endOfFile) {
                        break;
                    }
                    if (!decoded && info.getFrame_bytes() == 0 && info.getSamples() == 0
                            && info.getCompressedData().getAvailableRead() >= info.getTempBuffer().length) {
                        // No frame was found at this position; skip one byte and keep scanning.
                        info.getCompressedData().skip(1);
                    }
                }
                publishAvailableLevels(window, true);
            } catch (IOException | RuntimeException ignored) {
                // Decoding errors leave the visualizer idle.
            } finally {
                decoder.close();
                synchronized (lock) {
                    finished = true;
                    lock.notifyAll();
                }
            }
        }

        /**
         * Rate and channels change only when the decoder reports positive values, so frames
         * buffered before that are held but not published. Every available frame is then drained:
         * channels 0 and 1 are kept, mono is duplicated, and any further channels are read and
         * dropped so the deque stays aligned on frames.
         */
        private void consumeDecodedSamples(BaseMinimp3AudioFormat.BaseMp3DecoderInfo info, DecodedWindow window) {
            if (info.getHz() > 0 && info.getNchannels() > 0) {
                sampleRate = info.getHz();
                channels = Math.min(2, info.getNchannels());
            }
            AudioSamplesDeque pcmDeque = info.getPcmDeque();
            if (pcmDeque == null || pcmDeque.getAvailableRead() <= 0) {
                return;
            }
            int sourceChannels = Math.max(1, pcmDeque.getChannels());
            int framesToRead = pcmDeque.getAvailableRead();
            for (int frame = 0; frame < framesToRead; frame++) {
                short left = pcmDeque.read(0);
                short right = sourceChannels > 1 ? pcmDeque.read(1) : left;
                for (int channel = 2; channel < sourceChannels; channel++) {
                    pcmDeque.read(channel);
                }
                window.append(left, right);
            }
        }

        private void publishAvailableLevels(DecodedWindow window, boolean endOfFile) {
            if (sampleRate <= 0 || channels <= 0) {
                return;
            }
            while (!closed) {
                long decodedFrames = window.frameCount();
                if (decodedFrames <= 0) {
                    return;
                }
                long centerFrame = Math.round(nextLevelIndex * sampleRate * REFRESH_MS / 1000.0);
                if (centerFrame >= decodedFrames) {
                    return;
                }
                int windowFrames = (int) Math.min(FFT_SIZE, decodedFrames);
                long halfWindow = windowFrames / 2L;
                long requiredFrames = Math.max(windowFrames, centerFrame + halfWindow);
                if (!endOfFile && decodedFrames < requiredFrames) {
                    return;
                }
                long maxStart = Math.max(0, decodedFrames - windowFrames);
                long startFrame = Math.max(0, Math.min(maxStart, centerFrame - halfWindow));
                if (!window.hasRange(startFrame, windowFrames)) {
                    return;
                }

                float[] levels = levelsForWindow(channels, sampleRate, windowFrames, (frame, channel) -> window.sample(startFrame + frame, channel));
                synchronized (lock) {
                    cachedLevels.add(levels);
                }
                nextLevelIndex++;
            }
        }

        @Override
        public void close() {
            Thread currentWorker;
            synchronized (lock) {
                closed = true;
                currentWorker = worker;
            }
            if (currentWorker == null) {
                return;
            }
            currentWorker.interrupt();
            if (Thread.currentThread() == currentWorker) {
                return;
            }
            try {
                currentWorker.join(500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Skips back-to-back ID3v2 tags at the start of the stream. Each tag is a 10-byte header and a
     * synchsafe payload size, plus a 10-byte footer when bit 0x10 of byte 5 is set. A stream
     * without mark support is left untouched.
     */
    static void skipLeadingId3v2Tags(InputStream input) throws IOException {
        if (input == null || !input.markSupported()) {
            return;
        }
        byte[] header = new byte[10];
        while (true) {
            // The mark lets reset unread a header that is not a tag, so the first audio bytes are
            // kept.
            input.mark(header.length);
            int read = readHeader(input, header);
            if (read < header.length || !isId3v2Header(header)) {
                input.reset();
                return;
            }

            // For example, the size bytes 00 00 02 01 give 2 * 128 + 1 = 257 payload bytes,
            // skipped after the header already read.
            long payloadSize = synchsafeInt(header[6], header[7], header[8], header[9]);
            long footerSize = (header[5] & 0x10) != 0 ? 10L : 0L;
            skipFully(input, payloadSize + footerSize);
        }
    }

    /**
     * Loops because read may return fewer bytes than asked for; the count is below 10 only at end
     * of stream.
     */
    private static int readHeader(InputStream input, byte[] header) throws IOException {
        int offset = 0;
        while (offset < header.length) {
            int read = input.read(header, offset, header.length - offset);
            if (read < 0) {
                break;
            }
            offset += read;
        }
        return offset;
    }

    /**
     * Matches an ID3v2 header: "ID3", version bytes other than 0xFF, and size bytes with the high
     * bit clear, as synchsafe integers require.
     */
    private static boolean isId3v2Header(byte[] header) {
        return header != null
                && header.length >= 10
                && header[0] == 'I'
                && header[1] == 'D'
                && header[2] == '3'
                && (header[3] & 0xff) != 0xff
                && (header[4] & 0xff) != 0xff
                && (header[6] & 0x80) == 0
                && (header[7] & 0x80) == 0
                && (header[8] & 0x80) == 0
                && (header[9] & 0x80) == 0;
    }

    /**
     * Each byte contributes 7 bits, so the 28-bit result is at most 268,435,455.
     */
    private static long synchsafeInt(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 0x7fL) << 21)
                | ((b2 & 0x7fL) << 14)
                | ((b3 & 0x7fL) << 7)
                | (b4 & 0x7fL);
    }

    /**
     * skip may return 0 before the end of the stream, so a single read is used to make progress or
     * detect the end; reaching the end simply stops.
     */
    private static void skipFully(InputStream input, long bytes) throws IOException {
        long remaining = Math.max(0, bytes);
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            if (input.read() < 0) {
                return;
            }
            remaining--;
        }
    }

    /**
     * A ring buffer of the most recent 16384 frames per channel, addressed by absolute frame
     * number: frameCount counts every appended frame and firstFrame is the oldest frame still
     * held.
     */
    private static final class DecodedWindow {
        private final float[][] samples = new float[2][MP3_WINDOW_BUFFER_FRAMES];
        private long firstFrame;
        private long frameCount;

        void append(short left, short right) {
            int offset = (int) (frameCount % MP3_WINDOW_BUFFER_FRAMES);
            samples[0][offset] = shortToSample(left);
            samples[1][offset] = shortToSample(right);
            frameCount++;
            // For example, after 20000 appends firstFrame is 3616, and that frame sits in slot
            // 3616.
            long retainedStart = frameCount - MP3_WINDOW_BUFFER_FRAMES;
            if (retainedStart > firstFrame) {
                firstFrame = retainedStart;
            }
        }

        long frameCount() {
            return frameCount;
        }

        /**
         * True only when every frame of the window is decoded and still in the ring.
         */
        boolean hasRange(long startFrame, int frames) {
            return startFrame >= firstFrame && startFrame + frames <= frameCount;
        }

        /**
         * Returns silence for frames outside the held range, and clamps channel to 0 or 1.
         */
        double sample(long frame, int channel) {
            if (frame < firstFrame || frame >= frameCount) {
                return 0.0;
            }
            int offset = (int) (frame % MP3_WINDOW_BUFFER_FRAMES);
            return samples[Math.max(0, Math.min(1, channel))][offset];
        }

        private static float shortToSample(short sample) {
            return sample / 32768.0F;
        }
    }

    /**
     * Checks only the extension, case-insensitively, so SONG.MP3 matches; the content is not
     * inspected.
     */
    private static boolean isMp3(Path path) {
        return path != null
                && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    /**
     * Returns -1 for an unknown length, either because the stream reports none
     * (AudioSystem.NOT_SPECIFIED is -1) or because the frame size is not positive. For example,
     * 441,000 frames of 16-bit stereo give 1,764,000 bytes.
     */
    private static long decodedByteLength(AudioInputStream decoded, AudioFormat decodedFormat) {
        long frames = decoded == null ? -1L : decoded.getFrameLength();
        int frameSize = decodedFormat == null ? -1 : decodedFormat.getFrameSize();
        if (frames == -1L || frameSize <= 0) {
            return -1L;
        }
        return frames * frameSize;
    }

    /**
     * Reads to end of stream in 64 KiB chunks and throws as soon as the running total passes
     * MAX_PCM_BYTES.
     */
    private static byte[] readPcm(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 16];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > MAX_PCM_BYTES) {
                throw new IOException("Decoded audio is too large for spectrum analysis.");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
