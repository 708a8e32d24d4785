/*
 * Stand-in for the korlibs audio minimp3 decoder, which no registry serves: only what
 * com.vd.txviewer.audio.TxAudioSpectrumAnalyzer calls, written from that caller. Frames are found
 * here and decoded by the served JLayer (com.googlecode.soundlibs:jlayer) through
 * Minimp3AudioFormat.Minimp3Decoder.
 */
package korlibs.audio.format.mp3.minimp3;

import javazoom.jl.decoder.SampleBuffer;
import korlibs.audio.sound.AudioSamplesDeque;

/** Holds the decoding state of the MP3 decoder. */
public final class BaseMinimp3AudioFormat {
    private BaseMinimp3AudioFormat() {
    }

    /**
     * Compressed input is written into {@link #getCompressedData()}; each {@link #step} takes the
     * frame at the front of it, decodes it and queues the PCM in {@link #getPcmDeque()}.
     */
    public static final class BaseMp3DecoderInfo {
        /** Larger than any MPEG audio frame (2881 bytes at most), so a full buffer holds one. */
        private static final int TEMP_BUFFER_BYTES = 4096;
        private static final int[][] BITRATES_KBPS = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 layer II
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 layer III
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 layer I
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},         // MPEG-2/2.5 layer II and III
        };
        private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

        private final ByteDeque compressedData = new ByteDeque();
        private final byte[] tempBuffer = new byte[TEMP_BUFFER_BYTES];
        private AudioSamplesDeque pcmDeque;
        private int frameBytes;
        private int samples;
        private int hz;
        private int nchannels;

        public void reset() {
            compressedData.clear();
            pcmDeque = null;
            frameBytes = 0;
            samples = 0;
            hz = 0;
            nchannels = 0;
        }

        public ByteDeque getCompressedData() {
            return compressedData;
        }

        public byte[] getTempBuffer() {
            return tempBuffer;
        }

        /** Null until the first frame is decoded. */
        public AudioSamplesDeque getPcmDeque() {
            return pcmDeque;
        }

        /** Bytes the last step took; 0 when no whole frame starts at the front of the input. */
        public int getFrame_bytes() {
            return frameBytes;
        }

        /** Samples per channel the last step decoded. */
        public int getSamples() {
            return samples;
        }

        public int getHz() {
            return hz;
        }

        public int getNchannels() {
            return nchannels;
        }

        /**
         * Decodes the frame at the front of the compressed data. Returns false, taking nothing,
         * when no valid frame header is there or the frame is not all buffered yet, and false,
         * taking the frame, when the decoder rejects it.
         */
        public boolean step(Minimp3AudioFormat.Minimp3Decoder decoder) {
            frameBytes = 0;
            samples = 0;
            int length = frameLength(compressedData.peekHeader());
            if (length <= 0 || compressedData.getAvailableRead() < length) {
                return false;
            }
            compressedData.read(tempBuffer, 0, length);
            frameBytes = length;
            SampleBuffer output = decoder.decodeFrame(tempBuffer, length);
            if (output == null) {
                return false;
            }
            hz = output.getSampleFrequency();
            nchannels = output.getChannelCount();
            samples = output.getBufferLength() / nchannels;
            if (pcmDeque == null || pcmDeque.getChannels() != nchannels) {
                pcmDeque = new AudioSamplesDeque(nchannels);
            }
            pcmDeque.writeInterleaved(output.getBuffer(), output.getBufferLength());
            return true;
        }

        /**
         * The length of the MPEG audio frame whose 4-byte header is given, or 0 when it is no
         * valid header (free-format bitrate included).
         */
        private static int frameLength(int header) {
            if ((header >>> 21) != 0x7FF) {
                return 0;
            }
            int version = (header >>> 19) & 3; // 0 = MPEG-2.5, 2 = MPEG-2, 3 = MPEG-1
            int layer = 4 - ((header >>> 17) & 3); // 1, 2 or 3; 4 is reserved
            int bitrateIndex = (header >>> 12) & 15;
            int sampleRateIndex = (header >>> 10) & 3;
            int padding = (header >>> 9) & 1;
            if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
                return 0;
            }
            boolean mpeg1 = version == 3;
            int table = mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4);
            int bitrate = BITRATES_KBPS[table][bitrateIndex - 1] * 1000;
            int sampleRate = MPEG1_SAMPLE_RATES[sampleRateIndex] >> (mpeg1 ? 0 : (version == 2 ? 1 : 2));
            if (layer == 1) {
                return (12 * bitrate / sampleRate + padding) * 4;
            }
            int slotsFactor = layer == 3 && !mpeg1 ? 72 : 144;
            return slotsFactor * bitrate / sampleRate + padding;
        }
    }

    /** A growing first-in first-out queue of bytes. */
    public static final class ByteDeque {
        private byte[] data = new byte[8192];
        private int start;
        private int end;

        public int getAvailableRead() {
            return end - start;
        }

        public void write(byte[] bytes, int offset, int length) {
            if (end + length > data.length) {
                int unread = end - start;
                byte[] target = unread + length > data.length ? new byte[Math.max(data.length * 2, unread + length)] : data;
                System.arraycopy(data, start, target, 0, unread);
                data = target;
                start = 0;
                end = unread;
            }
            System.arraycopy(bytes, offset, data, end, length);
            end += length;
        }

        /** Drops up to count bytes from the front. */
        public void skip(int count) {
            start += Math.max(0, Math.min(count, end - start));
        }

        void read(byte[] target, int offset, int length) {
            System.arraycopy(data, start, target, offset, length);
            start += length;
        }

        /** The first four bytes as a big-endian int, or 0 when fewer are queued. */
        int peekHeader() {
            if (end - start < 4) {
                return 0;
            }
            return (data[start] & 0xFF) << 24 | (data[start + 1] & 0xFF) << 16
                    | (data[start + 2] & 0xFF) << 8 | (data[start + 3] & 0xFF);
        }

        void clear() {
            start = 0;
            end = 0;
        }
    }
}
