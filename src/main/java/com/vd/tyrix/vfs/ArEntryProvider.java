/*
 * Reads Unix ar archives, recognized by a case-insensitive ".ar" or ".a" name ending, through
 * Commons Compress for the read-only archive provider base. Listing scans every header once,
 * normalizes and filters names, and records size and modification time, timing the scan under the
 * "ar.openArchive" diagnostics key. Opening an entry rescans the archive from the start until a
 * normalized name matches the target, then returns a stream that reads that entry's data.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.OperationDiagnostics;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;

public final class ArEntryProvider extends AbstractReadOnlyArchiveEntryProvider {
    public static final String ID = "ar";

    @Override
    protected String providerId() {
        return ID;
    }

    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        // getFileName is null for a root path, so the whole path string is tested instead.
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return isSupportedArchiveName(fileName);
    }

    public static boolean isSupportedArchiveName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        return lowerCaseName.endsWith(".ar") || lowerCaseName.endsWith(".a");
    }

    @Override
    protected boolean isSupportedArchiveNameForProvider(String name) {
        return isSupportedArchiveName(name);
    }

    @Override
    protected List<ArchiveEntryInfo> readArchiveEntries(Path archivePath) throws IOException {
        long start = OperationDiagnostics.start();
        try (ArArchiveInputStream arInput = openArInput(archivePath)) {
            List<ArchiveEntryInfo> entries = new ArrayList<>();
            ArArchiveEntry entry;
            while ((entry = arInput.getNextArEntry()) != null) {
                String name = normalizeStoredEntryName(entry.getName(), entry.isDirectory());
                // Names that normalize to blank are skipped, so they never appear in listings or
                // become targets.
                if (name.isBlank()) {
                    continue;
                }
                // Directory sizes are forced to 0 and negative lengths clamped to 0; a missing
                // date becomes the epoch so the modified time is never null.
                entries.add(new ArchiveEntryInfo(
                        name,
                        entry.isDirectory(),
                        !entry.isDirectory(),
                        entry.isDirectory() ? 0L : Math.max(0L, entry.getLength()),
                        entry.getLastModifiedDate() == null
                                ? Instant.EPOCH
                                : entry.getLastModifiedDate().toInstant()));
            }
            return entries;
        } finally {
            OperationDiagnostics.record("ar.openArchive", start);
        }
    }

    @Override
    protected InputStream openArchiveEntryInput(Path archivePath, ArchiveEntryInfo target) throws IOException {
        ArArchiveInputStream arInput = openArInput(archivePath);
        // Tracks ownership: until an entry stream is returned, the finally block closes the
        // archive stream; after a return the caller owns it.
        boolean success = false;
        try {
            String targetName = archiveEntryNameOf(target);
            ArArchiveEntry entry;
            while ((entry = arInput.getNextArEntry()) != null) {
                // Names are normalized the same way as in readArchiveEntries, so a target taken
                // from the listing matches its stored header.
                if (!normalizeStoredEntryName(entry.getName(), entry.isDirectory()).equals(targetName)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    throw new IOException(VfsMessages.invalidSource());
                }
                success = true;
                // After getNextArEntry the archive stream yields only the current entry's bytes,
                // so wrapping it limits reads to that entry, and closing the wrapper closes the
                // whole archive stream.
                return new FilterInputStream(arInput) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                    }
                };
            }
            // Reached when the scan ends without a match, for example if the archive changed since
            // it was listed.
            throw new IOException(VfsMessages.invalidSource());
        } finally {
            if (!success) {
                arInput.close();
            }
        }
    }

    private static ArArchiveInputStream openArInput(Path archivePath) throws IOException {
        return new ArArchiveInputStream(Files.newInputStream(normalizeArchivePath(archivePath)));
    }
}
