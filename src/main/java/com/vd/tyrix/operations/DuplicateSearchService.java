/*
 * Walks a directory tree through its provider and puts every non-directory entry into a bucket by
 * size. It then hashes only the files whose size is shared with at least one other file, and
 * reports the sets of two or more files that have equal size and equal SHA-256. Both entry points
 * build one Accumulator, which holds the counters, the size buckets, the progress sink and the
 * cancellation check. The recursive visit methods fill it, and buildResult turns it into an
 * immutable result. Directories go into a visited set keyed by provider and path or stable key, so
 * a repeat is counted instead of walked again. Cancellation surfaces as InterruptedIOException
 * from any step.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Finds likely duplicate files by size, then confirms candidates with SHA-256.
 *
 * <p>The pipeline is read-only: it never deletes, renames or modifies files.</p>
 */
public final class DuplicateSearchService {

    /**
     * Hashing reads chunks of up to 65536 bytes, and the cancellation check runs once per chunk.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * A scan event is sent after files 100, 200, 300 and so on, in addition to the one sent for
     * each directory.
     */
    private static final int SCAN_PROGRESS_FILE_INTERVAL = 100;

    /**
     * Uses a progress sink that ignores events and a check that never cancels.
     */
    public DuplicateSearchResult findDuplicates(PanelLocation root) throws IOException {
        return findDuplicates(root, progress -> {
        }, () -> false);
    }

    public DuplicateSearchResult findDuplicates(
            PanelLocation root,
            Consumer<DuplicateSearchProgress> progressSink,
            BooleanSupplier cancellationRequested
    ) throws IOException {
        // The root must resolve to an entry with a provider. Otherwise the search fails with a
        // localized error before any listing starts.
        if (root == null || root.provider() == null || root.asEntry() == null) {
            throw new IOException(I18n.tr("error.invalid_search_root", ""));
        }
        Accumulator accumulator = new Accumulator(root.displayPath(), progressSink, cancellationRequested);
        // The visited set is new for each search, so repeats are detected only within this walk.
        visitLocation(root, accumulator, new HashSet<>());
        return buildResult(accumulator);
    }

    /**
     * Same as above but for a FileItem root, with no progress events and no cancellation.
     */
    public DuplicateSearchResult findDuplicates(FileItem root) throws IOException {
        return findDuplicates(root, progress -> {
        }, () -> false);
    }

    public DuplicateSearchResult findDuplicates(
            FileItem root,
            Consumer<DuplicateSearchProgress> progressSink,
            BooleanSupplier cancellationRequested
    ) throws IOException {
        // Only a directory item can be searched; a file or an item without an entry is rejected up
        // front.
        if (root == null || root.entry() == null || !root.directory()) {
            throw new IOException(I18n.tr("error.directory_summary_directory_required"));
        }
        String rootDisplayPath = root.entry().provider().displayEntryPath(root.entry());
        Accumulator accumulator = new Accumulator(rootDisplayPath, progressSink, cancellationRequested);
        // Passing true makes an unusable starting directory fatal instead of merely counted.
        visitDirectory(root, accumulator, new HashSet<>(), true);
        return buildResult(accumulator);
    }

    /**
     * Visits the starting location listed through the panel's provider. Any IOException from
     * listing propagates, and UnsupportedOperationException is wrapped with a "not supported here"
     * message, because the root cannot be skipped.
     */
    private static void visitLocation(PanelLocation location, Accumulator accumulator, Set<String> visitedDirectories)
            throws IOException {
        accumulator.ensureNotCancelled();
        EntryRef rootEntry = location.asEntry();
        String directoryKey = directoryKey(rootEntry);
        // Set.add returns false when the key is already present. Such a directory is counted and
        // not descended again, which keeps a cycle with matching keys from recursing forever.
        if (!visitedDirectories.add(directoryKey)) {
            accumulator.skippedRepeatedDirectories++;
            return;
        }
        accumulator.scannedDirectories++;
        // force=true means each directory sends an event whatever the file count is.
        accumulator.reportScan(location.displayPath(), true);
        List<FileItem> children;
        try {
            children = location.provider().list(location, true);
        } catch (UnsupportedOperationException ex) {
            throw new IOException(I18n.tr("error.search_not_supported_here"), ex);
        }
        for (FileItem child : children) {
            visitChild(child, accumulator, visitedDirectories);
        }
    }

    /**
     * Recursive step for a directory item. A missing entry or a failed listing is fatal only when
     * root is true; deeper down it increments inaccessibleDirectories and the walk goes on with
     * siblings.
     */
    private static void visitDirectory(
            FileItem directory,
            Accumulator accumulator,
            Set<String> visitedDirectories,
            boolean root
    ) throws IOException {
        accumulator.ensureNotCancelled();
        EntryRef entry = directory == null ? null : directory.entry();
        if (entry == null || directory == null || !directory.directory()) {
            if (root) {
                throw new IOException(I18n.tr("error.directory_summary_directory_required"));
            }
            accumulator.inaccessibleDirectories++;
            return;
        }
        String directoryKey = directoryKey(entry);
        if (!visitedDirectories.add(directoryKey)) {
            accumulator.skippedRepeatedDirectories++;
            return;
        }
        accumulator.scannedDirectories++;
        accumulator.reportScan(entry.provider().displayEntryPath(entry), true);
        List<FileItem> children;
        try {
            children = entry.provider().listChildren(entry, true);
        } catch (IOException | RuntimeException ex) {
            if (root) {
                // An IOException is rethrown unchanged, and a RuntimeException is wrapped so the
                // method only ever throws IOException.
                throw ex instanceof IOException io ? io : new IOException(I18n.tr("error.search_not_supported_here"), ex);
            }
            accumulator.inaccessibleDirectories++;
            return;
        }
        for (FileItem child : children) {
            visitChild(child, accumulator, visitedDirectories);
        }
    }

    /**
     * Skips null entries and the ".." parent link so the walk never climbs above its start. It
     * recurses into directories and files every other entry into a size bucket.
     */
    private static void visitChild(FileItem child, Accumulator accumulator, Set<String> visitedDirectories)
            throws IOException {
        accumulator.ensureNotCancelled();
        if (child == null || child.entry() == null || "..".equals(child.fileName())) {
            return;
        }
        if (child.directory()) {
            visitDirectory(child, accumulator, visitedDirectories, false);
            return;
        }
        accumulator.scannedFiles++;
        // Negative sizes are clamped to 0, so two entries that both report -1 share bucket 0 and
        // are later compared by hash.
        accumulator.filesBySize
                .computeIfAbsent(Math.max(child.sizeBytes(), 0L), ignored -> new ArrayList<>())
                .add(DuplicateFile.from(child));
        // A non-forced scan event with the file's path, sent on each 100th file.
        if (accumulator.scannedFiles % SCAN_PROGRESS_FILE_INTERVAL == 0) {
            accumulator.reportScan(displayPath(child), false);
        }
    }

    /**
     * Second phase: a file with a unique size cannot have a duplicate, so only buckets with two or
     * more files are read and hashed, then regrouped by size and hash together.
     */
    private static DuplicateSearchResult buildResult(Accumulator accumulator) throws IOException {
        accumulator.ensureNotCancelled();
        // For example, buckets {10: [a], 20: [b, c]} give the candidates [b, c], and a is never
        // opened.
        List<DuplicateFile> candidateFiles = accumulator.filesBySize.values().stream()
                .filter(files -> files.size() > 1)
                .flatMap(List::stream)
                .toList();
        accumulator.candidateFiles = candidateFiles.size();

        Map<HashKey, List<DuplicateFile>> filesByHash = new LinkedHashMap<>();
        for (DuplicateFile file : candidateFiles) {
            accumulator.ensureNotCancelled();
            accumulator.reportHash(file.displayPath());
            try {
                // Passing the accumulator's check lets a large file abort between chunks.
                String hash = sha256(file.item(), accumulator::ensureNotCancelled);
                filesByHash
                        .computeIfAbsent(new HashKey(file.sizeBytes(), hash), ignored -> new ArrayList<>())
                        .add(file);
                accumulator.hashedFiles++;
            } catch (InterruptedIOException ex) {
                throw ex;
            } catch (IOException | RuntimeException ex) {
                accumulator.unreadableFiles++;
            }
        }

        // Only hash buckets with at least two files become groups. Groups are ordered by size
        // descending, with ties broken by the first sorted path, ignoring case first and then
        // exact case.
        List<DuplicateGroup> groups = filesByHash.entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(entry -> new DuplicateGroup(
                        entry.getKey().sizeBytes(),
                        entry.getKey().sha256(),
                        sortedFiles(entry.getValue())
                ))
                .sorted(Comparator
                        .comparingLong(DuplicateGroup::sizeBytes).reversed()
                        .thenComparing(group -> group.files().get(0).displayPath(), String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(group -> group.files().get(0).displayPath()))
                .toList();

        return new DuplicateSearchResult(
                accumulator.rootDisplayPath,
                groups,
                accumulator.scannedDirectories,
                accumulator.scannedFiles,
                accumulator.candidateFiles,
                accumulator.hashedFiles,
                accumulator.inaccessibleDirectories,
                accumulator.skippedRepeatedDirectories,
                accumulator.unreadableFiles
        );
    }

    /**
     * Orders files case-insensitively, then case-sensitively, so "A.txt" and "a.txt" always come
     * out in the same order; the group sort relies on element 0 of this list.
     */
    private static List<DuplicateFile> sortedFiles(List<DuplicateFile> files) {
        return files.stream()
                .sorted(Comparator.comparing(DuplicateFile::displayPath, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(DuplicateFile::displayPath))
                .toList();
    }

    /**
     * Streams the entry through its provider into a SHA-256 digest and returns 64 lowercase hex
     * characters. validateExport runs first and may throw before anything is opened.
     */
    private static String sha256(FileItem item, CancellationCheck cancellationCheck) throws IOException {
        if (item == null || item.entry() == null || item.directory()) {
            throw new IOException(I18n.tr("error.checksum_file_required"));
        }
        EntryRef entry = item.entry();
        entry.provider().validateExport(entry);
        MessageDigest digest = digest("SHA-256");
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream input = entry.provider().openInput(entry)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs after each read and before the update, so a cancelled file is
                // never finished.
                if (cancellationCheck != null) {
                    cancellationCheck.ensureNotCancelled();
                }
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an IOException to match the throws clause;
     * SHA-256 is an algorithm every Java platform must provide.
     */
    private static MessageDigest digest(String algorithm) throws IOException {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(I18n.tr("error.checksum_algorithm_unavailable", algorithm), ex);
        }
    }

    /**
     * Returns an empty string when the item or its entry is null, so progress events and records
     * never hold a null path.
     */
    private static String displayPath(FileItem item) {
        return item == null || item.entry() == null ? "" : item.entry().provider().displayEntryPath(item.entry());
    }

    /**
     * Builds the visited-set identity. Local entries use the provider id plus the real path, so
     * two links to one folder produce the same key. If resolving fails, the absolute normalized
     * path is used instead; for example, provider p with path /x/../y gives "p:/y". Entries
     * without a local path use the provider's stable key.
     */
    private static String directoryKey(EntryRef entry) {
        if (entry == null) {
            return "";
        }
        Path localPath = entry.localPath();
        if (localPath != null) {
            try {
                return entry.providerId() + ":" + localPath.toRealPath();
            } catch (IOException | RuntimeException ignored) {
                return entry.providerId() + ":" + localPath.toAbsolutePath().normalize();
            }
        }
        return entry.providerId() + ":" + entry.stableKey();
    }

    /**
     * Narrow callback so sha256 can poll for cancellation without knowing about Accumulator.
     */
    @FunctionalInterface
    private interface CancellationCheck {
        void ensureNotCancelled() throws InterruptedIOException;
    }

    /**
     * Mutable state for one search. Null arguments are replaced by a display path of "", a sink
     * that ignores events and a check that never cancels.
     */
    private static final class Accumulator {
        private final String rootDisplayPath;
        private final Consumer<DuplicateSearchProgress> progressSink;
        private final BooleanSupplier cancellationRequested;
        /**
         * Maps a size in bytes to the files of that size; it is filled only while scanning.
         */
        private final Map<Long, List<DuplicateFile>> filesBySize = new HashMap<>();
        private long scannedDirectories;
        private long scannedFiles;
        /**
         * Set only once scanning has ended, so every SCANNING event reports 0 here, and 0 hashed
         * files as well.
         */
        private long candidateFiles;
        private long hashedFiles;
        private long inaccessibleDirectories;
        private long skippedRepeatedDirectories;
        private long unreadableFiles;

        private Accumulator(
                String rootDisplayPath,
                Consumer<DuplicateSearchProgress> progressSink,
                BooleanSupplier cancellationRequested
        ) {
            this.rootDisplayPath = rootDisplayPath == null ? "" : rootDisplayPath;
            this.progressSink = progressSink == null ? progress -> {
            } : progressSink;
            this.cancellationRequested = cancellationRequested == null ? () -> false : cancellationRequested;
        }

        /**
         * Reads the thread's interrupt flag without clearing it, then asks the caller's supplier;
         * either one aborts the search.
         */
        private void ensureNotCancelled() throws InterruptedIOException {
            if (Thread.currentThread().isInterrupted() || cancellationRequested.getAsBoolean()) {
                throw new InterruptedIOException(I18n.tr("dialog.operation_cancelled"));
            }
        }

        /**
         * Unforced calls send an event only when scannedFiles is a multiple of 100.
         */
        private void reportScan(String currentPath, boolean force) {
            if (!force && scannedFiles % SCAN_PROGRESS_FILE_INTERVAL != 0) {
                return;
            }
            progressSink.accept(new DuplicateSearchProgress(
                    DuplicateSearchPhase.SCANNING,
                    rootDisplayPath,
                    currentPath == null ? "" : currentPath,
                    scannedDirectories,
                    scannedFiles,
                    candidateFiles,
                    hashedFiles
            ));
        }

        /**
         * Sent before each candidate is read, so hashedFiles counts the files finished before this
         * one.
         */
        private void reportHash(String currentPath) {
            progressSink.accept(new DuplicateSearchProgress(
                    DuplicateSearchPhase.HASHING,
                    rootDisplayPath,
                    currentPath == null ? "" : currentPath,
                    scannedDirectories,
                    scannedFiles,
                    candidateFiles,
                    hashedFiles
            ));
        }
    }

    /**
     * Grouping key: equal hashes from different sizes never merge, because the size is part of the
     * key.
     */
    private record HashKey(long sizeBytes, String sha256) {
    }

    public enum DuplicateSearchPhase {
        SCANNING,
        HASHING
    }

    public record DuplicateSearchProgress(
            DuplicateSearchPhase phase,
            String rootDisplayPath,
            String currentDisplayPath,
            long scannedDirectories,
            long scannedFiles,
            long candidateFiles,
            long hashedFiles
    ) {
    }

    public record DuplicateFile(
            FileItem item,
            String displayPath,
            String fileName,
            long sizeBytes,
            Instant modifiedAt
    ) {
        /**
         * Snapshot of a FileItem, with negative sizes clamped to 0. A null item maps to empty
         * strings, size 0 and the epoch.
         */
        private static DuplicateFile from(FileItem item) {
            return new DuplicateFile(
                    item,
                    DuplicateSearchService.displayPath(item),
                    item == null ? "" : item.fileName(),
                    item == null ? 0L : Math.max(item.sizeBytes(), 0L),
                    item == null ? Instant.EPOCH : item.modifiedAt()
            );
        }
    }

    public record DuplicateGroup(long sizeBytes, String sha256, List<DuplicateFile> files) {
        public DuplicateGroup {
            // Defensive immutable copy; List.copyOf throws on null elements.
            files = files == null ? List.of() : List.copyOf(files);
        }

        /**
         * Bytes freed by keeping one copy: 3 files of 1000 bytes give (3-1)*1000 = 2000, and an
         * empty group gives 0 through the max.
         */
        public long reclaimableBytes() {
            return Math.max(0L, files.size() - 1L) * Math.max(0L, sizeBytes);
        }
    }

    public record DuplicateSearchResult(
            String rootDisplayPath,
            List<DuplicateGroup> groups,
            long scannedDirectories,
            long scannedFiles,
            long candidateFiles,
            long hashedFiles,
            long inaccessibleDirectories,
            long skippedRepeatedDirectories,
            long unreadableFiles
    ) {
        public DuplicateSearchResult {
            groups = groups == null ? List.of() : List.copyOf(groups);
        }

        public int duplicateGroupCount() {
            return groups.size();
        }

        /**
         * Includes the copy in each group that would be kept.
         */
        public long duplicateFileCount() {
            return groups.stream().mapToLong(group -> group.files().size()).sum();
        }

        public long reclaimableBytes() {
            return groups.stream().mapToLong(DuplicateGroup::reclaimableBytes).sum();
        }

        /**
         * True only when no directory was inaccessible or visited twice and no candidate failed to
         * read; one repeated directory alone makes the result incomplete.
         */
        public boolean complete() {
            return inaccessibleDirectories == 0L
                    && skippedRepeatedDirectories == 0L
                    && unreadableFiles == 0L;
        }
    }
}
