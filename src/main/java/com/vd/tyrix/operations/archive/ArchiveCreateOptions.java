/*
 * Holds the full settings for creating an archive, with every field normalized on construction so
 * readers need not handle nulls or nonpositive split sizes. The password is copied both in and
 * out, so neither the caller's array nor the returned array shares storage with the record.
 */
package com.vd.tyrix.operations.archive;

import java.util.Arrays;

public record ArchiveCreateOptions(
        ArchiveFormat format,
        ArchiveCompressionMethod compressionMethod,
        ArchiveCompressionLevel compressionLevel,
        ArchiveEncryption encryption,
        char[] password,
        boolean includeRootFolder,
        Long splitSizeBytes) {

    public ArchiveCreateOptions {
        format = format == null ? ArchiveFormat.ZIP : format;
        // Runs after format is defaulted, so a null format and a null method yield DEFLATE. Method
        // and encryption are not checked against the format here.
        compressionMethod = compressionMethod == null ? ArchiveCompressionMethod.defaultFor(format) : compressionMethod;
        compressionLevel = compressionLevel == null ? ArchiveCompressionLevel.NORMAL : compressionLevel;
        encryption = encryption == null ? ArchiveEncryption.NONE : encryption;
        password = copyPassword(password);
        // A zero or negative split size means no splitting and is stored as null.
        splitSizeBytes = splitSizeBytes == null || splitSizeBytes.longValue() <= 0L ? null : splitSizeBytes;
    }

    public static ArchiveCreateOptions defaults() {
        return new ArchiveCreateOptions(
                ArchiveFormat.ZIP,
                ArchiveCompressionMethod.DEFLATE,
                ArchiveCompressionLevel.NORMAL,
                ArchiveEncryption.NONE,
                null,
                true,
                null);
    }

    public char[] password() {
        return copyPassword(password);
    }

    private static char[] copyPassword(char[] password) {
        return password == null ? null : Arrays.copyOf(password, password.length);
    }
}
