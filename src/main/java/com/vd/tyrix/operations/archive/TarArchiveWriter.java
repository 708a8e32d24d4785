/*
 * Builds a tar file by stacking a TarArchiveOutputStream on a compressor chosen from the format,
 * which sits on a buffered file stream. ArchiveSupport.writeSources then reports each entry: files
 * get a header and their bytes, directories a header only. finish writes the end-of-archive
 * records, and the streams then close from the tar stream outward.
 */
package com.vd.tyrix.operations.archive;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;

/**
 * Writes a TAR archive, compressed as its format names, from local files and directories. Long
 * names and large files use the POSIX extensions.
 */
final class TarArchiveWriter {

    private TarArchiveWriter() {
    }

    static void create(Path archivePath,
                       List<Path> sources,
                       ArchiveFormat format,
                       boolean includeRootFolder,
                       BooleanSupplier cancellationRequested) throws IOException {
        try (OutputStream fileOutput = new BufferedOutputStream(Files.newOutputStream(archivePath));
             TarArchiveOutputStream tar = new TarArchiveOutputStream(compressed(fileOutput, format))) {
            // POSIX mode writes names longer than the 100-character header field as PAX extended
            // headers.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            // Likewise, sizes and other numbers too big for the octal header fields go into PAX
            // headers.
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            ArchiveSupport.writeSources(sources, includeRootFolder, cancellationRequested, (path, entryName, directory) -> {
                // Entry names from writeSources have no trailing slash, so one is added for
                // directories, the tar convention that marks a directory entry.
                tar.putArchiveEntry(new TarArchiveEntry(path, directory ? entryName + "/" : entryName));
                if (!directory) {
                    ArchiveSupport.copyContent(path, tar::write, cancellationRequested);
                }
                tar.closeArchiveEntry();
            });
            tar.finish();
        }
    }

    private static OutputStream compressed(OutputStream output, ArchiveFormat format) throws IOException {
        return switch (format) {
            case TAR_GZ -> new GzipCompressorOutputStream(output);
            case TAR_BZ2 -> new BZip2CompressorOutputStream(output);
            case TAR_XZ -> new XZCompressorOutputStream(output);
            case TAR_ZST -> new ZstdCompressorOutputStream(output);
            case TAR_LZ4 -> new FramedLZ4CompressorOutputStream(output);
            // Plain TAR, and any format not listed here, writes uncompressed to the buffered file
            // stream.
            default -> output;
        };
    }
}
