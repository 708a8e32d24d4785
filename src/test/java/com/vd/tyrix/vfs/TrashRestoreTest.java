/*
 * Tests restoring from a freedesktop-style trash, where each trashed file sits in files with a
 * .trashinfo record in the sibling info folder giving its original Path. TrashEntryProvider lists
 * the trash folder, and VirtualFileOperations.restoreFromTrash moves the listed items back, asking
 * a conflict callback when the target exists. One test covers absolute paths and a name clash, the
 * other a relative path.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.ConflictStrategy;
import com.vd.tyrix.operations.EntryConflictResolution;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.VirtualFileOperations;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrashRestoreTest {
    @TempDir
    Path temp;

    @Test
    void restoresToTheOriginalPlaceAndRenamesOnConflict() throws IOException {
        Path home = Files.createDirectories(temp.resolve("home"));
        Path trashFiles = Files.createDirectories(temp.resolve("Trash/files"));
        Files.createDirectories(temp.resolve("Trash/info"));
        trash(trashFiles, "a.txt", home, "trashed a");
        trash(trashFiles, "b.txt", home, "trashed b");
        // A newer b.txt already sits at the original place, so restoring b meets a conflict.
        Files.writeString(home.resolve("b.txt"), "newer b");
        TrashEntryProvider provider = new TrashEntryProvider(() -> Optional.of(trashFiles));
        PanelLocation trashRoot = provider.locationForPath(trashFiles);
        // The parent entry is dropped and the rest sorted by name, giving a.txt then b.txt.
        List<FileItem> items = provider.list(trashRoot, true).stream()
                .filter(item -> !"..".equals(item.fileName()))
                .sorted(Comparator.comparing(FileItem::fileName))
                .toList();
        VirtualFileOperations operations = new VirtualFileOperations(null);
        assertTrue(operations.canRestoreFromTrash(items));

        OperationResult result = operations.restoreFromTrash(items,
                (type, sourceLabel, targetLabel, suggestedName) -> new EntryConflictResolution(ConflictStrategy.RENAME, null, false));

        assertEquals(2, result.processedCount());
        assertEquals("trashed a", Files.readString(home.resolve("a.txt")));
        assertEquals("newer b", Files.readString(home.resolve("b.txt")));
        // The renamed copy gets " (1)" before its extension.
        assertEquals("trashed b", Files.readString(home.resolve("b (1).txt")));
        // The info record of a restored item is removed.
        assertFalse(Files.exists(temp.resolve("Trash/info/a.txt.trashinfo")));
    }

    @Test
    void restoresARelativePathIntoTheVolumeOfItsTrash() throws IOException {
        Path volume = Files.createDirectories(temp.resolve("volume"));
        Path original = Files.createDirectories(volume.resolve("tyrix-restore-test-folder"));
        Path trashFiles = Files.createDirectories(volume.resolve(".Trash-1000/files"));
        Files.createDirectories(volume.resolve(".Trash-1000/info"));
        Files.writeString(trashFiles.resolve("c.txt"), "trashed c");
        Files.writeString(trashFiles.resolveSibling("info").resolve("c.txt.trashinfo"),
                "[Trash Info]\nPath=tyrix-restore-test-folder/c.txt\nDeletionDate=2024-01-01T00:00:00\n");
        TrashEntryProvider provider = new TrashEntryProvider(() -> Optional.of(trashFiles));
        List<FileItem> items = provider.list(provider.locationForPath(trashFiles), true).stream()
                .filter(item -> !"..".equals(item.fileName()))
                .toList();

        new VirtualFileOperations(null).restoreFromTrash(items,
                (type, sourceLabel, targetLabel, suggestedName) -> new EntryConflictResolution(ConflictStrategy.RENAME, null, false));

        assertEquals("trashed c", Files.readString(original.resolve("c.txt")));
    }

    /**
     * Puts text into the trash under name and writes its record with an absolute Path built from
     * originalDirectory.
     */
    private static void trash(Path trashFiles, String name, Path originalDirectory, String text) throws IOException {
        Files.writeString(trashFiles.resolve(name), text);
        Files.writeString(trashFiles.resolveSibling("info").resolve(name + ".trashinfo"),
                "[Trash Info]\nPath=" + originalDirectory.resolve(name) + "\nDeletionDate=2024-01-01T00:00:00\n");
    }
}
