/*
 * Times the same 32 KiB read through the limiter twice, once as a local copy and once as a
 * download, with a 32 KiB per second limit in force.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.settings.model.TransferBandwidthSettings;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TransferBandwidthLimiterTest {

    @Test
    void holdsDownloadsToTheLimitAndLeavesLocalCopiesAlone() throws IOException {
        TransferBandwidthLimiter limiter = new TransferBandwidthLimiter();
        limiter.updateLimits(new TransferBandwidthSettings(32 * 1024, 0));
        byte[] data = new byte[32 * 1024];

        long start = System.nanoTime();
        try (InputStream local = limiter.throttle(new ByteArrayInputStream(data), false, false)) {
            local.readAllBytes();
        }
        long localNanos = System.nanoTime() - start;
        try (InputStream download = limiter.throttle(new ByteArrayInputStream(data), true, false)) {
            download.readAllBytes();
        }
        // start is not reset, so the local time is subtracted to get the download's time alone.
        long downloadNanos = System.nanoTime() - start - localNanos;

        assertTrue(localNanos < 200_000_000L, "local copy was throttled");
        // 32 KiB at 32 KiB per second needs about one second; 0.9 s leaves room for timer slack,
        // while the local copy had to finish under 0.2 s.
        assertTrue(downloadNanos >= 900_000_000L, "32 KiB at 32 KiB/s took " + downloadNanos + " ns");
    }
}
