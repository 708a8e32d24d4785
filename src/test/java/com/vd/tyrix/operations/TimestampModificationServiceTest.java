/*
 * Sets one modification time on a local directory tree and on an entry inside a zip archive in a
 * single request. It then checks the processed and failed counts and the times written on disk.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.operations.archive.ArchiveCreateOptions;
import com.vd.tyrix.operations.archive.ArchiveService;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import static com.vd.tyrix.operations.VirtualFileOperationsTest.item;
import static com.vd.tyrix.operations.VirtualFileOperationsTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TimestampModificationServiceTest {
    @TempDir
    Path temp;

    @Test
    void setsTimeDownTheTreeAndReportsEntriesWithoutWritableTimes() throws IOException {
        write(temp.resolve("dir/sub/f.txt"), "f");
        Path zip = temp.resolve("a.zip");
        // The archive supplies an entry whose time the modification service cannot set, which is
        // reported as a failure.
        new ArchiveService().createArchive(zip, List.of(temp.resolve("dir/sub/f.txt")), ArchiveCreateOptions.defaults());
        PanelLocation zipRoot = EntryProviders.zip().locationForArchive(zip);
        Instant time = Instant.parse("2019-09-09T09:09:09Z");

        // The second source is the last item the zip provider lists at the archive root.
        OperationResult result = new TimestampModificationService().modify(
                List.of(item(temp.resolve("dir")), zipRoot.provider().list(zipRoot, true).getLast()),
                new TimestampModificationRequest(time, true));

        // The three local entries dir, dir/sub and dir/sub/f.txt count as processed, and the zip
        // entry is the one failure.
        assertEquals(3, result.processedCount());
        assertEquals(1, result.failedCount());
        assertEquals(time, Files.getLastModifiedTime(temp.resolve("dir/sub/f.txt")).toInstant());
        assertEquals(time, Files.getLastModifiedTime(temp.resolve("dir")).toInstant());
    }
}
