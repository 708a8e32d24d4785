package com.vd.tyrix.operations.archive;

import com.vd.tyrix.i18n.I18n;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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
    private static final int BUFFER_SIZE = 64 * 1024;

    private TarArchiveWriter() {
    }

    /**
     * A directory source adds its contents under its own name when includeRootFolder is set,
     * otherwise at the archive root; a file source is added by its name.
     */
    static void create(Path archivePath,
                       List<Path> sources,
                       ArchiveFormat format,
                       boolean includeRootFolder,
                       BooleanSupplier cancellationRequested) throws IOException {
        try (OutputStream fileOutput = new BufferedOutputStream(Files.newOutputStream(archivePath));
             TarArchiveOutputStream tar = new TarArchiveOutputStream(compressed(fileOutput, format))) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            for (Path source : sources) {
                String rootName = source.getFileName() == null ? "" : source.getFileName().toString();
                if (Files.isDirectory(source) && !includeRootFolder) {
                    addChildren(tar, source, "", cancellationRequested);
                } else {
                    add(tar, source, rootName, cancellationRequested);
                }
            }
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
            default -> output;
        };
    }

    private static void add(TarArchiveOutputStream tar, Path path, String entryName, BooleanSupplier cancellationRequested)
            throws IOException {
        checkCancelled(cancellationRequested);
        boolean directory = Files.isDirectory(path);
        TarArchiveEntry entry = new TarArchiveEntry(path, directory ? entryName + "/" : entryName);
        tar.putArchiveEntry(entry);
        if (!directory) {
            try (InputStream input = Files.newInputStream(path)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    checkCancelled(cancellationRequested);
                    tar.write(buffer, 0, read);
                }
            }
        }
        tar.closeArchiveEntry();
        if (directory) {
            addChildren(tar, path, entryName + "/", cancellationRequested);
        }
    }

    private static void addChildren(TarArchiveOutputStream tar, Path directory, String prefix, BooleanSupplier cancellationRequested)
            throws IOException {
        List<Path> children;
        try (Stream<Path> stream = Files.list(directory)) {
            children = stream.sorted().toList();
        }
        for (Path child : children) {
            add(tar, child, prefix + child.getFileName(), cancellationRequested);
        }
    }

    static void checkCancelled(BooleanSupplier cancellationRequested) {
        if ((cancellationRequested != null && cancellationRequested.getAsBoolean()) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }
}
