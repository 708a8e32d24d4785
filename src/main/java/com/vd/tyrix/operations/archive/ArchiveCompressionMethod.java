/*
 * Lists compression methods with their zip4j and 7z equivalents; a null zip4j method means ZIP
 * cannot use that method. Callers use defaultFor and optionsFor to get the methods valid for a
 * format, and toString gives the display name.
 */
package com.vd.tyrix.operations.archive;

import java.util.Arrays;

import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZMethod;

public enum ArchiveCompressionMethod {
    STORE("Store", CompressionMethod.STORE, SevenZMethod.COPY),
    DEFLATE("Deflate", CompressionMethod.DEFLATE, SevenZMethod.DEFLATE),
    BZIP2("BZIP2", null, SevenZMethod.BZIP2),
    LZMA("LZMA", null, SevenZMethod.LZMA),
    LZMA2("LZMA2", null, SevenZMethod.LZMA2);

    private final String displayName;
    private final CompressionMethod zip4jMethod;
    private final SevenZMethod sevenZMethod;

    ArchiveCompressionMethod(String displayName, CompressionMethod zip4jMethod, SevenZMethod sevenZMethod) {
        this.displayName = displayName;
        this.zip4jMethod = zip4jMethod;
        this.sevenZMethod = sevenZMethod;
    }

    CompressionMethod zip4jMethod() {
        return zip4jMethod;
    }

    SevenZMethod sevenZMethod() {
        return sevenZMethod;
    }

    public boolean supportsZip() {
        return zip4jMethod != null;
    }

    public boolean supportsSevenZ() {
        return sevenZMethod != null;
    }

    /**
     * 7z-family formats default to LZMA2; every other format, null included, gets DEFLATE.
     */
    public static ArchiveCompressionMethod defaultFor(ArchiveFormat format) {
        return format != null && format.sevenZFamily() ? LZMA2 : DEFLATE;
    }

    /**
     * For example, a ZIP-family format gets STORE and DEFLATE, and a 7z-family format gets all
     * five. The 7z test runs first, and any other format gets a one-element array holding its
     * default.
     */
    public static ArchiveCompressionMethod[] optionsFor(ArchiveFormat format) {
        if (format != null && format.sevenZFamily()) {
            return Arrays.stream(values())
                    .filter(ArchiveCompressionMethod::supportsSevenZ)
                    .toArray(ArchiveCompressionMethod[]::new);
        }
        if (format != null && format.zipFamily()) {
            return Arrays.stream(values())
                    .filter(ArchiveCompressionMethod::supportsZip)
                    .toArray(ArchiveCompressionMethod[]::new);
        }
        return new ArchiveCompressionMethod[] {
                defaultFor(format)
        };
    }

    @Override
    public String toString() {
        return displayName;
    }
}
