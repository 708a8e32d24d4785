/*
 * Stand-in for the korlibs audio minimp3 decoder, which no registry serves: only what
 * com.vd.txviewer.audio.TxAudioSpectrumAnalyzer calls, written from that caller. The decoding is
 * handed to the served JLayer (com.googlecode.soundlibs:jlayer).
 */
package korlibs.audio.format.mp3.minimp3;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import java.io.InputStream;

/** The MP3 decoder. */
public final class Minimp3AudioFormat {
    private Minimp3AudioFormat() {
    }

    /**
     * Decodes the frames its {@link #getInfo() info} hands it, one at a time and in order, so
     * layer III frames can draw on the bit reservoir of the frames before them.
     */
    public static final class Minimp3Decoder {
        private final BaseMinimp3AudioFormat.BaseMp3DecoderInfo info = new BaseMinimp3AudioFormat.BaseMp3DecoderInfo();
        private final FrameFeed feed = new FrameFeed();
        private Bitstream bitstream;
        private Decoder decoder;

        public BaseMinimp3AudioFormat.BaseMp3DecoderInfo getInfo() {
            return info;
        }

        public void close() {
            feed.clear();
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (JavaLayerException ignored) {
                    // Nothing is left to read from it.
                }
            }
            bitstream = null;
            decoder = null;
        }

        /**
         * The PCM of one whole frame, or null when JLayer rejects it; the next frame then starts a
         * fresh JLayer decoder.
         */
        SampleBuffer decodeFrame(byte[] frame, int length) {
            feed.offer(frame, length);
            try {
                if (bitstream == null) {
                    bitstream = new Bitstream(feed);
                    decoder = new Decoder();
                }
                Header header = bitstream.readFrame();
                if (header == null) {
                    return null;
                }
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                return output;
            } catch (JavaLayerException | RuntimeException ex) {
                close();
                return null;
            }
        }
    }

    /** The input JLayer reads: the frames offered so far, then end of data until the next one. */
    private static final class FrameFeed extends InputStream {
        private final BaseMinimp3AudioFormat.ByteDeque bytes = new BaseMinimp3AudioFormat.ByteDeque();
        private final byte[] single = new byte[1];

        void offer(byte[] frame, int length) {
            bytes.write(frame, 0, length);
        }

        void clear() {
            bytes.clear();
        }

        @Override
        public int read() {
            return read(single, 0, 1) < 0 ? -1 : single[0] & 0xFF;
        }

        @Override
        public int read(byte[] target, int offset, int length) {
            int count = Math.min(length, bytes.getAvailableRead());
            if (count <= 0) {
                return length == 0 ? 0 : -1;
            }
            bytes.read(target, offset, count);
            return count;
        }

        @Override
        public int available() {
            return bytes.getAvailableRead();
        }
    }
}
