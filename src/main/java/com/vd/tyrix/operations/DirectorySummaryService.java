package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryRef;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Summarizes all readable files and directories below one source directory.
 */
public final class DirectorySummaryService {
    /**
     * Summarizes {@code root}.
     *
     * @param root directory to summarize
     * @return recursive summary
     * @throws IOException when the root is not a directory or cannot be read
     */
    public DirectorySummary summarize(FileItem root) throws IOException {
        // Cancellation is never requested here, but thread interruption still stops the walk.
        return summarize(root, () -> false);
    }

    /**
     * Summarizes {@code root} and checks whether the user requested cancellation.
     *
     * @param root directory to summarize
     * @param cancellationRequested cancellation callback
     * @return recursive summary
     * @throws IOException when the root cannot be read
     * @throws InterruptedIOException when cancellation is requested before completion
     */
    public DirectorySummary summarize(FileItem root, BooleanSupplier cancellationRequested) throws IOException {
        // The root is rejected up front so that a missing or non-directory root fails instead of
        // being counted as inaccessible.
        if (root == null || root.entry() == null || !root.directory()) {
            throw new IOException(I18n.tr("error.directory_summary_directory_required"));
        }
        Accumulator accumulator = new Accumulator();
        // The visited set is shared by the whole walk, so a physical directory reached by two
        // routes is summarized only once.
        visitDirectory(root, accumulator, new HashSet<>(), true, cancellationRequested);
        return new DirectorySummary(
                root.entry().provider().displayEntryPath(root.entry()),
                accumulator.directoryCount,
                accumulator.fileCount,
                accumulator.totalBytes,
                accumulator.inaccessibleDirectories,
                accumulator.skippedRepeatedDirectories
        );
    }

    /**
     * Depth-first walk; recursion depth follows directory depth. Failures at the root propagate,
     * while failures below it are counted and the walk continues.
     */
    private void visitDirectory(
            FileItem directory,
            Accumulator accumulator,
            Set<String> visitedDirectories,
            boolean root,
            BooleanSupplier cancellationRequested
    ) throws IOException {
        ensureNotCancelled(cancellationRequested);
        EntryRef entry = directory == null ? null : directory.entry();
        // A child that claims to be a directory but has no entry counts as a directory and also as
        // inaccessible.
        if (entry == null || directory == null || !directory.directory()) {
            if (root) {
                throw new IOException(I18n.tr("error.directory_summary_directory_required"));
            }
            accumulator.directoryCount = saturatedAdd(accumulator.directoryCount, 1L);
            accumulator.inaccessibleDirectories = saturatedAdd(accumulator.inaccessibleDirectories, 1L);
            return;
        }
        String directoryKey = directoryKey(entry);
        // A repeat is counted only as skipped, not as a directory, so directoryCount holds each
        // key once.
        if (!visitedDirectories.add(directoryKey)) {
            accumulator.skippedRepeatedDirectories = saturatedAdd(accumulator.skippedRepeatedDirectories, 1L);
            return;
        }
        // The directory is counted before listing, so one whose listing fails appears in both
        // directoryCount and inaccessibleDirectories.
        accumulator.directoryCount = saturatedAdd(accumulator.directoryCount, 1L);
        List<FileItem> children;
        try {
            children = entry.provider().listChildren(entry, true);
        } catch (UnsupportedOperationException exception) {
            if (root) {
                throw new IOException(I18n.tr("error.directory_summary_not_supported"), exception);
            }
            accumulator.inaccessibleDirectories = saturatedAdd(accumulator.inaccessibleDirectories, 1L);
            return;
        } catch (IOException exception) {
            if (root) {
                throw exception;
            }
            accumulator.inaccessibleDirectories = saturatedAdd(accumulator.inaccessibleDirectories, 1L);
            return;
        } catch (RuntimeException exception) {
            if (root) {
                throw new IOException(I18n.tr("error.directory_summary_failed", exception.getMessage()), exception);
            }
            accumulator.inaccessibleDirectories = saturatedAdd(accumulator.inaccessibleDirectories, 1L);
            return;
        }
        for (FileItem child : children) {
            ensureNotCancelled(cancellationRequested);
            // Skipping ".." keeps the walk from climbing back to the parent.
            if (child == null || "..".equals(child.fileName())) {
                continue;
            }
            if (child.directory()) {
                visitDirectory(child, accumulator, visitedDirectories, false, cancellationRequested);
            } else {
                accumulator.fileCount = saturatedAdd(accumulator.fileCount, 1L);
                // Negative sizes add nothing, so an unknown size never lowers the total.
                accumulator.totalBytes = saturatedAdd(accumulator.totalBytes, Math.max(child.sizeBytes(), 0L));
            }
        }
    }

    /**
     * The provider id prefix keeps equal paths from different providers apart. toRealPath resolves
     * links, so two routes to one directory share a key. The fallback path is only normalized, so
     * links there stay distinct.
     */
    private static String directoryKey(EntryRef entry) {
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

    private static void ensureNotCancelled(BooleanSupplier cancellationRequested) throws InterruptedIOException {
        // The interrupt flag is read, not cleared. A null callback leaves interruption as the only
        // stop.
        if (Thread.currentThread().isInterrupted() || cancellationRequested != null && cancellationRequested.getAsBoolean()) {
            throw new InterruptedIOException(I18n.tr("dialog.operation_cancelled"));
        }
    }

    private static long saturatedAdd(long left, long right) {
        long result = left + right;
        // Overflow occurred when both operands differ in sign from the result. For example,
        // Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE and is clamped back. Callers only add
        // non-negative values.
        if (((left ^ result) & (right ^ result)) < 0L) {
            return Long.MAX_VALUE;
        }
        return result;
    }

    private static final class Accumulator {
        private long directoryCount;
        private long fileCount;
        private long totalBytes;
        private long inaccessibleDirectories;
        private long skippedRepeatedDirectories;
    }

    /**
     * Directory-summary result.
     *
     * <p>Counters saturate at {@link Long#MAX_VALUE}.</p>
     *
     * @param displayPath source directory display path
     * @param directoryCount visited directory count, including the requested root
     * @param fileCount readable file count
     * @param totalBytes sum of known file sizes, clamped per file to non-negative values
     * @param inaccessibleDirectories directories whose children could not be listed
     * @param skippedRepeatedDirectories physical directories skipped after a repeat was confirmed
     */
    public record DirectorySummary(
            String displayPath,
            long directoryCount,
            long fileCount,
            long totalBytes,
            long inaccessibleDirectories,
            long skippedRepeatedDirectories
    ) {
        public long entryCount() {
            // Saturates, so two counters near Long.MAX_VALUE do not wrap to a negative total.
            return saturatedAdd(directoryCount, fileCount);
        }

        public boolean complete() {
            // A summary is complete only when no directory was unreadable or skipped as a repeat.
            return inaccessibleDirectories == 0L && skippedRepeatedDirectories == 0L;
        }
    }
}
