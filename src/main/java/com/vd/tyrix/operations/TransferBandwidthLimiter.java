package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * One limiter is shared by every running transfer, so the download and upload limits hold for all
 * of them together. A limit of 0 means unlimited, and new limits apply to transfers already
 * running.
 */
public final class TransferBandwidthLimiter {
    /**
     * Reads are cut to this size, so a waiting transfer sleeps in short steps.
     */
    private static final int MAX_CHUNK_BYTES = 16 * 1024;

    private final Lane download = new Lane();
    private final Lane upload = new Lane();

    public static TransferBandwidthLimiter unlimited() {
        return new TransferBandwidthLimiter();
    }

    public void updateLimits(TransferBandwidthSettings settings) {
        TransferBandwidthSettings effective = settings == null ? TransferBandwidthSettings.defaults() : settings;
        download.setRate(effective.downloadBytesPerSecond());
        upload.setRate(effective.uploadBytesPerSecond());
    }

    /**
     * Data read from a remote source counts as download, data written to a remote target as
     * upload; a remote-to-remote copy is held to both limits.
     */
    InputStream throttle(InputStream input, boolean downloading, boolean uploading) {
        if (input == null || (!downloading && !uploading)) {
            return input;
        }
        return new FilterInputStream(input) {
            @Override
            public int read() throws IOException {
                int value = super.read();
                if (value >= 0) {
                    pace(1, downloading, uploading);
                }
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, Math.min(length, MAX_CHUNK_BYTES));
                if (read > 0) {
                    pace(read, downloading, uploading);
                }
                return read;
            }
        };
    }

    private void pace(long bytes, boolean downloading, boolean uploading) throws IOException {
        long delayNanos = Math.max(
            downloading ? download.reserve(bytes) : 0L,
            uploading ? upload.reserve(bytes) : 0L);
        if (delayNanos <= 0L) {
            return;
        }
        try {
            TimeUnit.NANOSECONDS.sleep(delayNanos);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(I18n.tr("dialog.operation_cancelled"));
        }
    }

    /**
     * Hands out transfer time in order: each reservation starts when the previous one ends, or now
     * if the lane was idle, so idle time never builds up into a burst.
     */
    private static final class Lane {
        private long bytesPerSecond;
        private long nextFreeNanos = System.nanoTime();

        private synchronized void setRate(long bytesPerSecond) {
            this.bytesPerSecond = TransferBandwidthSettings.sanitize(bytesPerSecond);
            nextFreeNanos = System.nanoTime();
        }

        /**
         * Returns how long the caller waits so its bytes fit the rate. Example: at 1,000 B/s an idle
         * lane makes 500 bytes wait 0.5 s.
         */
        private synchronized long reserve(long bytes) {
            if (bytesPerSecond <= 0L) {
                return 0L;
            }
            long now = System.nanoTime();
            long start = Math.max(now, nextFreeNanos);
            nextFreeNanos = start + TimeUnit.SECONDS.toNanos(bytes) / bytesPerSecond;
            return nextFreeNanos - now;
        }
    }
}
