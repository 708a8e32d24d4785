/*
 * Holds the archive settings kept in a preset, which has no password, and forces them into a
 * combination the chosen format supports. fromCreateOptions copies the non-password fields of an
 * ArchiveCreateOptions. The constructor then replaces any incompatible method, encryption or split
 * size.
 */
package com.vd.tyrix.operations.archive;

import java.util.Arrays;

public record ArchiveCreatePresetOptions(
        ArchiveFormat format,
        ArchiveCompressionMethod compressionMethod,
        ArchiveCompressionLevel compressionLevel,
        ArchiveEncryption encryption,
        boolean includeRootFolder,
        Long splitSizeBytes) {

    public ArchiveCreatePresetOptions {
        format = format == null ? ArchiveFormat.ZIP : format;
        // For example, ZIP with LZMA is not among ZIP's options, so it becomes DEFLATE, while 7z
        // with DEFLATE is kept.
        compressionMethod = compatibleCompressionMethod(format, compressionMethod);
        compressionLevel = compressionLevel == null ? ArchiveCompressionLevel.NORMAL : compressionLevel;
        encryption = compatibleEncryption(format, encryption);
        // Splitting is kept only for ZIP-family formats; format is already non-null at this point.
        splitSizeBytes = splitSizeBytes == null || splitSizeBytes.longValue() <= 0L || !format.zipFamily()
                ? null
                : splitSizeBytes;
    }

    public static ArchiveCreatePresetOptions defaults() {
        ArchiveCreateOptions defaults = ArchiveCreateOptions.defaults();
        return fromCreateOptions(defaults);
    }

    public static ArchiveCreatePresetOptions fromCreateOptions(ArchiveCreateOptions options) {
        ArchiveCreateOptions safeOptions = options == null ? ArchiveCreateOptions.defaults() : options;
        return new ArchiveCreatePresetOptions(
                safeOptions.format(),
                safeOptions.compressionMethod(),
                safeOptions.compressionLevel(),
                safeOptions.encryption(),
                safeOptions.includeRootFolder(),
                safeOptions.splitSizeBytes());
    }

    private static ArchiveCompressionMethod compatibleCompressionMethod(
            ArchiveFormat format,
            ArchiveCompressionMethod compressionMethod) {
        ArchiveCompressionMethod[] options = ArchiveCompressionMethod.optionsFor(format);
        if (compressionMethod != null && Arrays.asList(options).contains(compressionMethod)) {
            return compressionMethod;
        }
        return ArchiveCompressionMethod.defaultFor(format);
    }

    /**
     * ZIP-family formats keep any encryption, 7z-family formats keep only AES_256, and all other
     * formats get NONE. For example, 7z with ZIP_STANDARD becomes NONE.
     */
    private static ArchiveEncryption compatibleEncryption(ArchiveFormat format, ArchiveEncryption encryption) {
        if (encryption == null || encryption == ArchiveEncryption.NONE) {
            return ArchiveEncryption.NONE;
        }
        if (format == null || (!format.zipFamily() && !format.sevenZFamily())) {
            return ArchiveEncryption.NONE;
        }
        if (format.sevenZFamily()) {
            return encryption == ArchiveEncryption.AES_256 ? ArchiveEncryption.AES_256 : ArchiveEncryption.NONE;
        }
        return encryption;
    }
}
