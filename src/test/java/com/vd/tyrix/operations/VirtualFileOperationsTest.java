/*
 * Tests copy, move, delete and trash through VirtualFileOperations on local files and a zip
 * archive. It also provides the static helpers that other test classes in this package import.
 * Each test writes its own tree under the temporary directory, runs one or more operations, and
 * checks both the OperationResult counts and the files on disk. The conflict resolver helper
 * records the name suggested for a conflict, so renames can be checked.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.archive.ArchiveCreateOptions;
import com.vd.tyrix.operations.archive.ArchiveService;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VirtualFileOperationsTest {
    @TempDir
    Path temp;

    /**
     * The constructor argument is null for every test here.
     */
    private final VirtualFileOperations operations = new VirtualFileOperations(null);

    @Test
    void copyResolvesEachConflictStrategy() throws IOException {
        Path source = write(temp.resolve("src/a.txt"), "new");
        Instant sourceTime = Instant.parse("2020-01-02T03:04:05Z");
        Files.setLastModifiedTime(source, FileTime.from(sourceTime));
        Path target = write(temp.resolve("dst/a.txt"), "old");
        PanelLocation destination = location(target.getParent());
        AtomicReference<String> suggested = new AtomicReference<>();

        // Each copy below meets the same existing a.txt, so the four strategies run in turn
        // against one conflict; SKIP must leave the old content.
        OperationResult skipped = operations.copy(List.of(item(source)), destination, resolver(ConflictStrategy.SKIP, suggested));
        assertEquals(1, skipped.skippedCount());
        assertEquals("old", Files.readString(target));

        operations.copy(List.of(item(source)), destination, resolver(ConflictStrategy.RENAME, suggested));
        // The suggested name puts " (1)" before the extension, and RENAME writes the copy under it
        // beside the original.
        assertEquals("a (1).txt", suggested.get());
        assertEquals("new", Files.readString(target.resolveSibling("a (1).txt")));

        OperationResult overwritten = operations.copy(List.of(item(source)), destination, resolver(ConflictStrategy.OVERWRITE, suggested));
        assertEquals(1, overwritten.processedCount());
        assertEquals("new", Files.readString(target));
        // Overwriting also carries the source's modification time over to the target.
        assertEquals(sourceTime, Files.getLastModifiedTime(target).toInstant());

        // CANCEL stops the whole copy by throwing, instead of being counted in the result.
        assertThrows(CancellationException.class,
                () -> operations.copy(List.of(item(source)), destination, resolver(ConflictStrategy.CANCEL, suggested)));
    }

    @Test
    void copiesTreeAndRefusesCopyIntoItself() throws IOException {
        write(temp.resolve("tree/sub/b.txt"), "b");
        write(temp.resolve("tree/c.txt"), "c");
        Files.createDirectories(temp.resolve("out"));

        OperationResult copied = operations.copy(List.of(item(temp.resolve("tree"))), location(temp.resolve("out")), null);
        // Four entries are processed: tree, sub, b.txt and c.txt.
        assertEquals(4, copied.processedCount());
        assertEquals("b", Files.readString(temp.resolve("out/tree/sub/b.txt")));
        // Only the top-level copy is listed as a completed target, not the entries inside it.
        assertEquals(List.of(EntryProviders.local().entryForPath(temp.resolve("out/tree")).stableKey()), copied.completedTargetKeys());

        // Copying a directory into its own subdirectory counts as one failure, and nothing is
        // created there.
        OperationResult refused = operations.copy(List.of(item(temp.resolve("tree"))), location(temp.resolve("tree/sub")), null);
        assertEquals(1, refused.failedCount());
        assertFalse(Files.exists(temp.resolve("tree/sub/tree")));
    }

    @Test
    void duplicatesInPlaceUnderNewNameAndRefusesCopyOntoItself() throws IOException {
        FileItem source = item(write(temp.resolve("a.txt"), "a"));
        // The same entry is wrapped under the name a (1).txt, so its target in the same directory
        // no longer equals the source.
        FileItem duplicate = FileItem.from(source.entry(), source.navigationTarget(), "a (1).txt",
                source.sizeBytes(), source.modifiedAt(), source.attributes(), false);

        // Copying an item into the directory it already lives in, under the same name, is refused.
        assertThrows(IOException.class, () -> operations.validateSingleItemTransfer(source, location(temp)));
        operations.validateSingleItemTransfer(duplicate, location(temp));
        operations.copy(List.of(duplicate), location(temp), null);

        assertEquals("a", Files.readString(temp.resolve("a (1).txt")));
    }

    @Test
    void movesLocallyAndIntoZipArchive() throws IOException {
        write(temp.resolve("dir/x.txt"), "x");
        Files.createDirectories(temp.resolve("moved"));
        // A null resolver is passed because this destination has no conflict.
        operations.move(List.of(item(temp.resolve("dir"))), location(temp.resolve("moved")), null);
        assertFalse(Files.exists(temp.resolve("dir")));
        assertEquals("x", Files.readString(temp.resolve("moved/dir/x.txt")));

        Path seed = write(temp.resolve("seed.txt"), "seed");
        Path zip = temp.resolve("box.zip");
        new ArchiveService().createArchive(zip, List.of(seed), ArchiveCreateOptions.defaults());
        PanelLocation zipRoot = EntryProviders.zip().locationForArchive(zip);
        // The second move crosses providers, from the local disk into the archive, and must remove
        // the local directory afterward.
        OperationResult moved = operations.move(List.of(item(temp.resolve("moved/dir"))), zipRoot, null);
        assertFalse(moved.hasIssues());
        assertFalse(Files.exists(temp.resolve("moved/dir")));
        // The moved directory is found as a child of the archive root, then x.txt is looked up as
        // a child of that directory.
        PanelLocation zipDir = EntryProviders.zip().locationForEntry(EntryProviders.zip().findChild(zipRoot, "dir"));
        assertTrue(zipDir.provider().findChild(zipDir, "x.txt") != null);
    }

    @Test
    void deletesTreeForGood() throws IOException {
        write(temp.resolve("gone/inner/f.txt"), "f");

        OperationResult result = operations.delete(List.of(item(temp.resolve("gone"))));

        // The count is three: gone, inner and f.txt.
        assertEquals(3, result.processedCount());
        assertFalse(Files.exists(temp.resolve("gone")));
    }

    @Test
    void deletesToTrashOnlyWhereTheSystemHasOne() throws IOException {
        Path file = write(temp.resolve("trashed/a.txt"), "a");
        List<FileItem> sources = List.of(item(file));

        // The branch follows what the system offers, so the test passes with or without a trash;
        // without one the delete throws and the file stays.
        if (operations.canMoveToTrash(sources)) {
            operations.delete(sources, true);
            assertFalse(Files.exists(file));
        } else {
            assertThrows(IOException.class, () -> operations.delete(sources, true));
            assertTrue(Files.exists(file));
        }
    }

    static EntryConflictResolver resolver(ConflictStrategy strategy, AtomicReference<String> suggested) {
        // Ignores the conflict type and labels, stores the suggested name for the assertions, and
        // always answers with the given strategy.
        return (type, sourceLabel, targetLabel, suggestedTargetName) -> {
            suggested.set(suggestedTargetName);
            return new EntryConflictResolution(strategy, null, false);
        };
    }

    /**
     * Creates any missing parent directories and returns the path Files.writeString wrote, so
     * callers can chain on it.
     */
    static Path write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    /**
     * Shared with the other test classes through static imports, as is location below.
     */
    static FileItem item(Path path) {
        return EntryProviders.local().fileItemForPath(path);
    }

    static PanelLocation location(Path path) {
        return EntryProviders.local().locationForPath(path);
    }
}
