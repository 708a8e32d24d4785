/*
 * Walks two directory trees side by side and returns one row per relative path. compare lists both
 * roots, then Walk.compareLevel merges each level's children by name in sorted order. A name on
 * one side becomes a one-sided subtree, a file against a directory becomes a type conflict, two
 * files are matched by metadata, and two directories are listed and descended into. Walk holds the
 * rows and a running scan count for the whole recursion, and it checks for cancellation before
 * each listing.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Compares two directory trees of any providers by name, type, size and modification time. Files
 * are not read. A directory that cannot be listed becomes an inaccessible row and the comparison
 * goes on; only failing to list a root ends it.
 */
public final class DirectoryCompareService {
    /**
     * Times this close count as equal, since FAT and many servers keep only whole or even seconds.
     */
    private static final Duration MODIFIED_AT_TOLERANCE = Duration.ofSeconds(2);

    public DirectoryCompareResult compare(
            PanelLocation leftRoot,
            PanelLocation rightRoot,
            boolean includeHiddenFiles,
            Consumer<DirectoryCompareProgress> progressSink,
            BooleanSupplier cancellationRequested
    ) throws IOException {
        if (leftRoot == null || rightRoot == null) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        // A new Walk per call, so rows and the scanned count start empty each time.
        Walk walk = new Walk(includeHiddenFiles, progressSink, cancellationRequested);
        // Roots go through list, not listChildren, so their errors are not caught. Neither root
        // gets a row of its own: the first rows are their children, such as "docs", then
        // "docs/a.txt".
        List<FileItem> leftChildren = walk.list(leftRoot);
        List<FileItem> rightChildren = walk.list(rightRoot);
        walk.compareLevel("", leftChildren, rightChildren);
        return new DirectoryCompareResult(leftRoot, rightRoot, walk.rows);
    }

    /**
     * Files match when their sizes are equal and their times are both missing or at most two
     * seconds apart.
     */
    public static boolean sameFileMetadata(long leftSize, Instant leftModifiedAt, long rightSize, Instant rightModifiedAt) {
        if (leftSize != rightSize) {
            return false;
        }
        if (leftModifiedAt == null || rightModifiedAt == null) {
            // A time on only one side never matches, even with equal sizes.
            return leftModifiedAt == null && rightModifiedAt == null;
        }
        // Example: sizes both 100 and times 10:00:00 and 10:00:02 are two seconds apart and match,
        // while 10:00:03 would not; abs makes the order of the sides irrelevant.
        return Duration.between(leftModifiedAt, rightModifiedAt).abs().compareTo(MODIFIED_AT_TOLERANCE) <= 0;
    }

    private static String childPath(String parentPath, String name) {
        // The top level has the empty parent path, so "a" stays "a", while parent "a" and name "b"
        // give "a/b".
        return parentPath.isEmpty() ? name : parentPath + "/" + name;
    }

    /**
     * Mutable state of one comparison. Rows are appended in visiting order, which is what gives
     * the result its tree order.
     */
    private static final class Walk {
        private final boolean includeHiddenFiles;
        private final Consumer<DirectoryCompareProgress> progressSink;
        private final BooleanSupplier cancellationRequested;
        private final List<DirectoryCompareRow> rows = new ArrayList<>();
        /**
         * Running total of listed entries over both sides, after filtering; sent with each
         * progress update.
         */
        private int scannedItems;

        private Walk(boolean includeHiddenFiles, Consumer<DirectoryCompareProgress> progressSink, BooleanSupplier cancellationRequested) {
            this.includeHiddenFiles = includeHiddenFiles;
            this.progressSink = progressSink == null ? progress -> {
            } : progressSink;
            this.cancellationRequested = cancellationRequested == null ? () -> false : cancellationRequested;
        }

        private void compareLevel(String parentPath, List<FileItem> leftItems, List<FileItem> rightItems) throws IOException {
            Map<String, FileItem> left = byName(leftItems);
            Map<String, FileItem> right = byName(rightItems);
            // The TreeSet gives one sorted pass over the union of names. String order is
            // case-sensitive, so "B" sorts before "a".
            TreeSet<String> names = new TreeSet<>(left.keySet());
            names.addAll(right.keySet());
            for (String name : names) {
                String path = childPath(parentPath, name);
                FileItem leftItem = left.get(name);
                FileItem rightItem = right.get(name);
                if (leftItem == null || rightItem == null) {
                    addOneSided(path, leftItem == null ? rightItem : leftItem, leftItem != null);
                } else if (leftItem.directory() != rightItem.directory()) {
                    // A file against a directory of the same name is a single row; the directory's
                    // contents are not listed.
                    addRow(path, DirectoryCompareStatus.TYPE_CONFLICT, DirectoryEntrySnapshot.of(leftItem), DirectoryEntrySnapshot.of(rightItem));
                } else if (!leftItem.directory()) {
                    boolean same = sameFileMetadata(leftItem.sizeBytes(), leftItem.modifiedAt(), rightItem.sizeBytes(), rightItem.modifiedAt());
                    addRow(path, same ? DirectoryCompareStatus.EQUAL : DirectoryCompareStatus.DIFFERENT,
                            DirectoryEntrySnapshot.of(leftItem), DirectoryEntrySnapshot.of(rightItem));
                } else {
                    compareDirectories(path, leftItem, rightItem);
                }
            }
        }

        private void compareDirectories(String path, FileItem leftItem, FileItem rightItem) throws IOException {
            // Both sides are listed before any row is added, because the directory's own status
            // depends on whether each listing worked.
            Listing leftListing = listChildren(leftItem);
            Listing rightListing = listChildren(rightItem);
            DirectoryEntrySnapshot left = leftListing.snapshot(leftItem);
            DirectoryEntrySnapshot right = rightListing.snapshot(rightItem);
            // If either side fails, the other side's contents are neither compared nor reported.
            if (left.inaccessible() || right.inaccessible()) {
                DirectoryCompareStatus status = left.inaccessible() && right.inaccessible()
                        ? DirectoryCompareStatus.INACCESSIBLE
                        : left.inaccessible() ? DirectoryCompareStatus.LEFT_INACCESSIBLE : DirectoryCompareStatus.RIGHT_INACCESSIBLE;
                addRow(path, status, left, right);
                return;
            }
            // EQUAL here only means both directories exist and were listed. Differences below show
            // up in their own rows, which follow this one.
            addRow(path, DirectoryCompareStatus.EQUAL, left, right);
            compareLevel(path, leftListing.items(), rightListing.items());
        }

        /**
         * An entry on one side only; a directory brings all of its contents as one-sided rows too.
         */
        private void addOneSided(String path, FileItem item, boolean leftSide) throws IOException {
            DirectoryEntrySnapshot snapshot = DirectoryEntrySnapshot.of(item);
            List<FileItem> children = List.of();
            if (item.directory()) {
                Listing listing = listChildren(item);
                snapshot = listing.snapshot(item);
                children = listing.items();
            }
            DirectoryCompareStatus status = snapshot.inaccessible()
                    ? leftSide ? DirectoryCompareStatus.LEFT_INACCESSIBLE : DirectoryCompareStatus.RIGHT_INACCESSIBLE
                    : leftSide ? DirectoryCompareStatus.ONLY_LEFT : DirectoryCompareStatus.ONLY_RIGHT;
            addRow(path, status, leftSide ? snapshot : null, leftSide ? null : snapshot);
            // Going through byName sorts the children and drops null and ".." entries, so
            // one-sided subtrees keep the same order as compared ones. An inaccessible directory
            // brings no children, so the recursion stops there.
            for (FileItem child : byName(children).values()) {
                addOneSided(childPath(path, child.fileName()), child, leftSide);
            }
        }

        private void addRow(String path, DirectoryCompareStatus status, DirectoryEntrySnapshot left, DirectoryEntrySnapshot right) {
            rows.add(new DirectoryCompareRow(path, status, left, right));
        }

        /**
         * A directory that gives no location or fails to list is reported with the reason
         * instead of its contents.
         */
        private Listing listChildren(FileItem directory) throws IOException {
            try {
                PanelLocation location = directory.entry() == null
                        ? null
                        : directory.entry().provider().locationForEntry(directory.entry());
                // No location, or a listing error, yields an empty item list plus an error text,
                // which Listing.snapshot turns into an inaccessible snapshot.
                if (location == null) {
                    return new Listing(List.of(), I18n.tr("error.invalid_source", directory.fileName()));
                }
                return new Listing(list(location), null);
            } catch (InterruptedIOException ex) {
                throw ex;
            } catch (IOException | UnsupportedOperationException ex) {
                String message = ex.getMessage();
                // Falls back to ex.toString() so the reason is never blank.
                return new Listing(List.of(), message == null || message.isBlank() ? ex.toString() : message);
            }
        }

        private List<FileItem> list(PanelLocation location) throws IOException {
            // Checked before every listing, roots included, so a cancel takes effect at the next
            // directory.
            if (cancellationRequested.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException(I18n.tr("dialog.operation_cancelled"));
            }
            List<FileItem> items = location.provider().list(location, includeHiddenFiles).stream()
                    .filter(item -> item != null && !"..".equals(item.fileName()))
                    .toList();
            scannedItems += items.size();
            // Example: 12 entries on the left root and then 8 on the right are reported as 12 and
            // then 20.
            progressSink.accept(new DirectoryCompareProgress(location.displayPath(), scannedItems));
            return items;
        }

        private static Map<String, FileItem> byName(List<FileItem> items) {
            Map<String, FileItem> byName = new TreeMap<>();
            for (FileItem item : items) {
                if (item != null && item.fileName() != null && !"..".equals(item.fileName())) {
                    // If two items share a name, the later one replaces the earlier.
                    byName.put(item.fileName(), item);
                }
            }
            return byName;
        }
    }

    private record Listing(List<FileItem> items, String error) {
        private DirectoryEntrySnapshot snapshot(FileItem item) {
            return error == null ? DirectoryEntrySnapshot.of(item) : DirectoryEntrySnapshot.inaccessible(item, error);
        }
    }
}
