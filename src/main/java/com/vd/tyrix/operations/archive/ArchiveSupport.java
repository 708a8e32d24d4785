package com.vd.tyrix.operations.archive;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Name rules for the ZIP family that zip4j reads and writes (plain ZIP files and the packages
 * built on ZIP), and the source walk the TAR and 7z writers share.
 */
public final class ArchiveSupport {
    private static final int COPY_BUFFER_SIZE = 64 * 1024;
    private static final List<String> ZIP_PACKAGE_EXTENSIONS = List.of(
            ".ipa", ".xpi", ".vsix", ".nupkg", ".whl", ".aab");

    private ArchiveSupport() {
    }

    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        Path fileName = path.getFileName();
        return isSupportedArchiveName(fileName == null ? path.toString() : fileName.toString());
    }

    public static boolean isSupportedArchiveName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String lowerCaseName = name.trim().toLowerCase(Locale.ROOT);
        return ArchiveFormat.ZIP.matchesFileName(lowerCaseName)
                || ZIP_PACKAGE_EXTENSIONS.stream().anyMatch(lowerCaseName::endsWith);
    }

    /**
     * Appends the format's default extension unless the name already carries one of its
     * extensions, so "backup" becomes "backup.tar.gz" and "backup.tgz" stays.
     */
    public static Path ensureExtension(Path path, ArchiveFormat format) {
        ArchiveFormat effectiveFormat = format == null ? ArchiveFormat.ZIP : format;
        Path fileName = path.getFileName();
        if (fileName == null || effectiveFormat.matchesFileName(fileName.toString())) {
            return path;
        }
        return path.resolveSibling(fileName + effectiveFormat.defaultExtension());
    }

    /**
     * Entry names use "/" and have no leading "./" or "/" and no trailing "/", so "\docs\a.txt"
     * and "./docs/a.txt" both give "docs/a.txt". Null gives "".
     */
    public static String normalizeArchiveEntryName(String entryName) {
        String normalized = entryName == null ? "" : entryName.trim().replace('\\', '/');
        while (normalized.startsWith("./") || normalized.startsWith("/")) {
            normalized = normalized.startsWith("./") ? normalized.substring(2) : normalized.substring(1);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Hands the TAR and 7z writers every entry to write, each directory before its contents and
     * siblings by name. A directory source adds its contents under its own name when
     * includeRootFolder is set, otherwise at the archive root; a file source is added by its name.
     */
    static void writeSources(List<Path> sources,
                             boolean includeRootFolder,
                             BooleanSupplier cancellationRequested,
                             EntryWriter writer) throws IOException {
        for (Path source : sources) {
            if (Files.isDirectory(source) && !includeRootFolder) {
                writeChildren(source, "", cancellationRequested, writer);
            } else {
                writeEntry(source, source.getFileName() == null ? "" : source.getFileName().toString(), cancellationRequested, writer);
            }
        }
    }

    /**
     * Streams a file's bytes to sink, checking for cancellation between chunks.
     */
    static void copyContent(Path file, ContentSink sink, BooleanSupplier cancellationRequested) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                checkCancelled(cancellationRequested);
                sink.write(buffer, 0, read);
            }
        }
    }

    private static void writeEntry(Path path, String entryName, BooleanSupplier cancellationRequested, EntryWriter writer)
            throws IOException {
        checkCancelled(cancellationRequested);
        boolean directory = Files.isDirectory(path);
        writer.write(path, entryName, directory);
        if (directory) {
            writeChildren(path, entryName + "/", cancellationRequested, writer);
        }
    }

    private static void writeChildren(Path directory, String prefix, BooleanSupplier cancellationRequested, EntryWriter writer)
            throws IOException {
        List<Path> children;
        try (Stream<Path> stream = Files.list(directory)) {
            children = stream.sorted().toList();
        }
        for (Path child : children) {
            writeEntry(child, prefix + child.getFileName(), cancellationRequested, writer);
        }
    }

    private static void checkCancelled(BooleanSupplier cancellationRequested) {
        if ((cancellationRequested != null && cancellationRequested.getAsBoolean()) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }

    @FunctionalInterface
    interface EntryWriter {
        void write(Path path, String entryName, boolean directory) throws IOException;
    }

    @FunctionalInterface
    interface ContentSink {
        void write(byte[] buffer, int offset, int length) throws IOException;
    }
}
