/*
 * Holds total and usable byte counts and rejects negatives. Used space is total minus usable,
 * floored at zero when usable exceeds total.
 */
package com.vd.tyrix.filesystem;

public record StorageSpaceInfo(long totalBytes, long usableBytes) {
    public StorageSpaceInfo {
        if (totalBytes < 0 || usableBytes < 0) {
            throw new IllegalArgumentException("Storage space values must be non-negative.");
        }
    }

    public long usedBytes() {
        return Math.max(0, totalBytes - usableBytes);
    }
}
