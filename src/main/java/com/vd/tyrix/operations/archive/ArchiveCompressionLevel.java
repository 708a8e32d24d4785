/*
 * Maps each archive compression level one to one onto a zip4j CompressionLevel, exposed only
 * inside this package.
 */
package com.vd.tyrix.operations.archive;

import net.lingala.zip4j.model.enums.CompressionLevel;

public enum ArchiveCompressionLevel {
    FASTEST(CompressionLevel.FASTEST),
    FAST(CompressionLevel.FAST),
    NORMAL(CompressionLevel.NORMAL),
    MAXIMUM(CompressionLevel.MAXIMUM),
    ULTRA(CompressionLevel.ULTRA);

    private final CompressionLevel zip4jLevel;

    ArchiveCompressionLevel(CompressionLevel zip4jLevel) {
        this.zip4jLevel = zip4jLevel;
    }

    CompressionLevel zip4jLevel() {
        return zip4jLevel;
    }
}
