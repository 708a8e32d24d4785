/*
 * Builds a 7z file by letting ArchiveSupport.writeSources walk the sources. For each entry it
 * reports, an entry is opened in the SevenZOutputFile, a non-directory's bytes are copied into it,
 * and the entry is closed. One content method, with options derived from the chosen level, is set
 * on the output before any entry is written. The output is finished when the walk ends and closed
 * in any case.
 */
package com.vd.tyrix.operations.archive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.tukaani.xz.LZMA2Options;

/**
 * Writes a 7z archive from local files and directories with the chosen method and level. A
 * password encrypts the contents with AES-256.
 */
final class SevenZArchiveWriter {

    private SevenZArchiveWriter() {
    }

    static void create(Path archivePath,
                       List<Path> sources,
                       boolean includeRootFolder,
                       ArchiveCompressionMethod compressionMethod,
                       ArchiveCompressionLevel compressionLevel,
                       char[] password,
                       BooleanSupplier cancellationRequested) throws IOException {
        ArchiveCompressionMethod method = compressionMethod == null
                ? ArchiveCompressionMethod.defaultFor(ArchiveFormat.SEVEN_Z)
                : compressionMethod;
        // A null or empty password gives an unencrypted archive; only a non-empty one takes the
        // password constructor.
        try (SevenZOutputFile output = password == null || password.length == 0
                ? new SevenZOutputFile(archivePath.toFile())
                : new SevenZOutputFile(archivePath.toFile(), password)) {
            output.setContentMethods(List.of(new SevenZMethodConfiguration(
                    method.sevenZMethod(), methodOptions(method.sevenZMethod(), compressionLevel))));
            ArchiveSupport.writeSources(sources, includeRootFolder, cancellationRequested, (path, entryName, directory) -> {
                output.putArchiveEntry(output.createArchiveEntry(path, entryName));
                if (!directory) {
                    // A cancellation thrown during the copy leaves the try block, so the output is
                    // closed without finish being called.
                    ArchiveSupport.copyContent(path, output::write, cancellationRequested);
                }
                output.closeArchiveEntry();
            });
            output.finish();
        }
    }

    /**
     * The level becomes the preset 1, 3, 5, 7 or 9: the LZMA preset, the Deflate level or the
     * BZIP2 block size in 100 KB. Store takes no options.
     */
    private static Object methodOptions(SevenZMethod method, ArchiveCompressionLevel level) throws IOException {
        // A null level counts as NORMAL, so FAST maps to 3 and null maps to 5.
        int preset = switch (level == null ? ArchiveCompressionLevel.NORMAL : level) {
            case FASTEST -> 1;
            case FAST -> 3;
            case NORMAL -> 5;
            case MAXIMUM -> 7;
            case ULTRA -> 9;
        };
        // LZMA and LZMA2 take an LZMA2Options built from the preset, while Deflate and BZIP2 take
        // the bare number; every other method gets null.
        return switch (method) {
            case LZMA, LZMA2 -> new LZMA2Options(preset);
            case DEFLATE, BZIP2 -> preset;
            default -> null;
        };
    }
}
