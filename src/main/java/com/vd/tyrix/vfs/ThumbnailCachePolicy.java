/*
 * Levels of thumbnail caching: none, memory only, or memory and disk.
 */
package com.vd.tyrix.vfs;

public enum ThumbnailCachePolicy {
    NONE,
    MEMORY_ONLY,
    MEMORY_AND_DISK
}
