/*
 * Copies virtual-filesystem entries into real temporary directories so they can be used as
 * ordinary files, then deletes those copies again. exportManaged gives each export its own fresh
 * temp root and tracks the returned handle. Closing the handle calls back into release, which
 * drops it from the list and deletes the root with scheduled retries. One daemon scheduler thread,
 * shared by all instances, runs delayed releases, retries and a one-time sweep of export roots
 * older than a day.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class TemporaryEntryExporter implements AutoCloseable {
    private static final String EXPORT_ROOT_PREFIX = "tyrix-export-";
    private static final Duration STALE_EXPORT_MAX_AGE = Duration.ofHours(24);
    private static final int DELETE_RETRY_ATTEMPTS = 10;
    private static final AtomicBoolean STALE_CLEANUP_STARTED = new AtomicBoolean();
    /**
     * Daemon thread: pending delayed releases and retries don't keep the JVM alive and are dropped
     * when it exits.
     */
    private static final ScheduledExecutorService CLEANUP_EXECUTOR =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tyrix-temp-cleanup");
            thread.setDaemon(true);
            return thread;
        });

    private final Object exportsLock = new Object();
    private final List<ExportedPath> exports = new ArrayList<>();

    public TemporaryEntryExporter() {
        cleanupStaleExportsOnce();
    }

    public ExportedPath exportManaged(FileItem item, EntryMaterializationPurpose purpose) throws IOException {
        if (item == null || item.entry() == null) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        // Validation runs before the temp directory is made, so a rejection thrown here leaves
        // nothing on disk.
        item.entry().provider().validateMaterialization(item.entry(), purpose);
        String exportName = sanitizedExportName(item.fileName(), item.entry());
        // A fresh directory per export keeps two exports with the same name apart.
        Path exportRoot = Files.createTempDirectory(EXPORT_ROOT_PREFIX);
        Path exportedPath = exportRoot.resolve(exportName);
        try {
            exportEntry(item.entry(), exportedPath);
            ExportedPath exported = new ExportedPath(exportedPath, exportRoot, this::release);
            synchronized (exportsLock) {
                exports.add(exported);
            }
            return exported;
        } catch (IOException | RuntimeException ex) {
            deleteRecursively(exportRoot);
            throw ex;
        }
    }

    public void releaseLater(ExportedPath exportedPath, Duration delay) {
        if (exportedPath == null) {
            return;
        }
        // A null or negative delay, or one under a millisecond, closes at once on the calling
        // thread; otherwise the close runs on the cleanup thread.
        long delayMillis = delay == null || delay.isNegative() ? 0 : delay.toMillis();
        if (delayMillis <= 0) {
            exportedPath.close();
            return;
        }
        CLEANUP_EXECUTOR.schedule(exportedPath::close, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // Copy and clear under the lock, then close outside it. Each close calls release, which
        // removes from exports, so iterating the live list would fail with a concurrent
        // modification.
        List<ExportedPath> snapshot;
        synchronized (exportsLock) {
            snapshot = List.copyOf(exports);
            exports.clear();
        }
        for (ExportedPath export : snapshot) {
            export.close();
        }
    }

    private void exportEntry(EntryRef entry, Path targetPath) throws IOException {
        // A non-null location marks the entry as a container. Its children are exported
        // recursively under their own names, skipping null items, the ".." item and items without
        // an entry.
        PanelLocation location = entry.provider().locationForEntry(entry);
        if (location != null) {
            // Entry is a container: recreate it as a directory and export its children
            Files.createDirectories(targetPath);
            for (FileItem child : entry.provider().listChildren(entry, true)) {
                if (child == null || "..".equals(child.name()) || child.entry() == null) {
                    continue;
                }
                exportEntry(child.entry(), targetPath.resolve(child.fileName()));
            }
            return;
        }
        // Plain entries are streamed into the target after their parent directory exists,
        // overwriting any file already there.
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (InputStream input = entry.provider().openInput(entry)) {
            Files.copy(input, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void release(ExportedPath exportedPath) {
        if (exportedPath == null) {
            return;
        }
        synchronized (exportsLock) {
            exports.remove(exportedPath);
        }
        deleteWithRetry(exportedPath.root(), 1);
    }

    private static void deleteWithRetry(Path root, int attempt) {
        if (deleteRecursively(root)) {
            return;
        }
        if (attempt >= DELETE_RETRY_ATTEMPTS) {
            DiagnosticsLog.warn("temp.export_cleanup_failed", Map.of(
                "root", String.valueOf(root),
                "attempts", String.valueOf(attempt)));
            return;
        }
        // Back-off grows by five seconds per failed attempt: 5 s after attempt 1, 10 s after
        // attempt 2, up to 45 s after attempt 9. If attempt 10 also fails, only a warning is
        // logged.
        long delaySeconds = Math.min(60, 5L * attempt);
        CLEANUP_EXECUTOR.schedule(() -> deleteWithRetry(root, attempt + 1), delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Reverse path order puts children before their parents, so each directory is empty when it is
     * deleted. A single failure doesn't stop the walk. The result is true only if nothing failed
     * and the root is gone; a null or missing root counts as already deleted.
     */
    private static boolean deleteRecursively(Path root) {
        if (root == null || Files.notExists(root)) {
            return true;
        }
        AtomicBoolean deleted = new AtomicBoolean(true);
        try (Stream<Path> stream = Files.walk(root)) {
            stream.sorted(Comparator.reverseOrder())
                .forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ignored) {
                        deleted.set(false);
                    }
                });
        } catch (IOException ignored) {
            deleted.set(false);
        }
        return deleted.get() && Files.notExists(root);
    }

    private static void cleanupStaleExportsOnce() {
        // Because the flag is static, only the first constructor call in the JVM schedules the
        // sweep, and the scan runs on the cleanup thread rather than in the constructor.
        if (!STALE_CLEANUP_STARTED.compareAndSet(false, true)) {
            return;
        }
        CLEANUP_EXECUTOR.execute(() -> cleanupStaleExports(Path.of(System.getProperty("java.io.tmpdir", "."))));
    }

    /**
     * Deletes direct children of tempRoot that are directories with the export prefix and were
     * last modified over 24 hours ago, using the same retry path as releases. A root whose time
     * can't be read is kept.
     */
    static void cleanupStaleExports(Path tempRoot) {
        if (tempRoot == null || !Files.isDirectory(tempRoot)) {
            return;
        }
        Instant cutoff = Instant.now().minus(STALE_EXPORT_MAX_AGE);
        try (Stream<Path> stream = Files.list(tempRoot)) {
            stream.filter(TemporaryEntryExporter::isExportRoot)
                .filter(path -> isOlderThan(path, cutoff))
                .forEach(path -> deleteWithRetry(path, 1));
        } catch (IOException ex) {
            DiagnosticsLog.warn("temp.export_stale_cleanup_scan_failed", Map.of(
                "root", String.valueOf(tempRoot)), ex);
        }
    }

    private static boolean isExportRoot(Path path) {
        if (path == null || !Files.isDirectory(path)) {
            return false;
        }
        Path fileName = path.getFileName();
        return fileName != null && fileName.toString().startsWith(EXPORT_ROOT_PREFIX);
    }

    private static boolean isOlderThan(Path path, Instant cutoff) {
        try {
            return Files.getLastModifiedTime(path).toInstant().isBefore(cutoff);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Without a file name, the text after the last '/' or '!' of the display path is used:
     * "a/b.zip!x/y.txt" gives "y.txt". A path ending in a separator is used whole. Characters \ /
     * : * ? " < > | become '_', so "a:b?.txt" becomes "a_b_.txt", and a blank result falls back to
     * "export".
     */
    private static String sanitizedExportName(String fileName, EntryRef entry) {
        String candidate = fileName;
        if (candidate == null || candidate.isBlank()) {
            // Fall back to the last segment of the display path ('/' or archive separator '!')
            String displayPath = entry == null ? "" : entry.provider().displayEntryPath(entry);
            int slash = Math.max(displayPath.lastIndexOf('/'), displayPath.lastIndexOf('!'));
            candidate = slash >= 0 && slash < displayPath.length() - 1
                ? displayPath.substring(slash + 1)
                : displayPath;
        }
        if (candidate == null || candidate.isBlank()) {
            return "export";
        }
        return candidate.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static final class ExportedPath implements AutoCloseable {
        private final Path path;
        private final Path root;
        private final Consumer<ExportedPath> cleanup;
        private final AtomicBoolean closed = new AtomicBoolean();

        private ExportedPath(Path path, Path root, Consumer<ExportedPath> cleanup) {
            this.path = path;
            this.root = root;
            this.cleanup = cleanup == null ? ignored -> {
            } : cleanup;
        }

        public Path path() {
            return path;
        }

        private Path root() {
            return root;
        }

        @Override
        public void close() {
            // The flag makes close idempotent, so an explicit close, a delayed release and
            // exporter shutdown together run the cleanup only once.
            if (closed.compareAndSet(false, true)) {
                cleanup.accept(this);
            }
        }
    }
}
