package com.vd.tyrix.operations.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.tukaani.xz.LZMA2Options;

/**
 * Writes a 7z archive from local files and directories with the chosen method and level. A
 * password encrypts the contents with AES-256.
 */
final class SevenZArchiveWriter {
    private static final int BUFFER_SIZE = 64 * 1024;

    private SevenZArchiveWriter() {
    }

    /**
     * Sources are laid out as in TarArchiveWriter.create.
     */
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
        try (SevenZOutputFile output = password == null || password.length == 0
                ? new SevenZOutputFile(archivePath.toFile())
                : new SevenZOutputFile(archivePath.toFile(), password)) {
            output.setContentMethods(List.of(new SevenZMethodConfiguration(
                    method.sevenZMethod(), methodOptions(method.sevenZMethod(), compressionLevel))));
            for (Path source : sources) {
                String rootName = source.getFileName() == null ? "" : source.getFileName().toString();
                if (Files.isDirectory(source) && !includeRootFolder) {
                    addChildren(output, source, "", cancellationRequested);
                } else {
                    add(output, source, rootName, cancellationRequested);
                }
            }
            output.finish();
        }
    }

    /**
     * The level becomes the preset 1, 3, 5, 7 or 9: the LZMA preset, the Deflate level or the
     * BZIP2 block size in 100 KB. Store takes no options.
     */
    private static Object methodOptions(SevenZMethod method, ArchiveCompressionLevel level) throws IOException {
        int preset = switch (level == null ? ArchiveCompressionLevel.NORMAL : level) {
            case FASTEST -> 1;
            case FAST -> 3;
            case NORMAL -> 5;
            case MAXIMUM -> 7;
            case ULTRA -> 9;
        };
        return switch (method) {
            case LZMA, LZMA2 -> new LZMA2Options(preset);
            case DEFLATE, BZIP2 -> preset;
            default -> null;
        };
    }

    private static void add(SevenZOutputFile output, Path path, String entryName, BooleanSupplier cancellationRequested)
            throws IOException {
        TarArchiveWriter.checkCancelled(cancellationRequested);
        SevenZArchiveEntry entry = output.createArchiveEntry(path, entryName);
        output.putArchiveEntry(entry);
        if (!entry.isDirectory()) {
            try (InputStream input = Files.newInputStream(path)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    TarArchiveWriter.checkCancelled(cancellationRequested);
                    output.write(buffer, 0, read);
                }
            }
        }
        output.closeArchiveEntry();
        if (entry.isDirectory()) {
            addChildren(output, path, entryName + "/", cancellationRequested);
        }
    }

    private static void addChildren(SevenZOutputFile output, Path directory, String prefix, BooleanSupplier cancellationRequested)
            throws IOException {
        List<Path> children;
        try (Stream<Path> stream = Files.list(directory)) {
            children = stream.sorted().toList();
        }
        for (Path child : children) {
            add(output, child, prefix + child.getFileName(), cancellationRequested);
        }
    }
}
