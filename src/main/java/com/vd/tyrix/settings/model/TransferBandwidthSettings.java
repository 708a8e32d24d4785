/*
 * Holds download and upload rates in bytes per second; the constructor raises any negative value
 * to 0, and defaults() sets both rates to 0.
 */
package com.vd.tyrix.settings.model;

public record TransferBandwidthSettings(long downloadBytesPerSecond, long uploadBytesPerSecond) {

    public TransferBandwidthSettings {
        downloadBytesPerSecond = sanitize(downloadBytesPerSecond);
        uploadBytesPerSecond = sanitize(uploadBytesPerSecond);
    }

    public static TransferBandwidthSettings defaults() {
        return new TransferBandwidthSettings(0L, 0L);
    }

    public static long sanitize(long bytesPerSecond) {
        return Math.max(0L, bytesPerSecond);
    }
}
