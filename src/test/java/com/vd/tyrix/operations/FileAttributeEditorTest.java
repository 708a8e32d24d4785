package com.vd.tyrix.operations;

import com.vd.tyrix.vfs.EntryAttributes;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.List;

import static com.vd.tyrix.operations.VirtualFileOperationsTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FileAttributeEditorTest {
    @TempDir
    Path temp;

    @Test
    void appliesEditedPermissionsAndTimeThroughTheLocalProvider() throws IOException {
        Path file = write(temp.resolve("f.txt"), "f");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        EntryRef entry = EntryProviders.local().entryForPath(file);
        EntryAttributes read = EntryProviders.local().readAttributes(entry);
        assertEquals("644", read.posixPermissions().octal());

        List<EntryAttributes.Toggle> toggles = read.toggles().stream()
                .map(toggle -> toggle.id().equals("posix.othersRead") || toggle.id().equals("posix.ownerExecute")
                        ? new EntryAttributes.Toggle(toggle.id(), toggle.labelKey(), !toggle.selected())
                        : toggle)
                .toList();
        Instant time = Instant.parse("2018-08-08T08:08:08Z");
        EntryProviders.local().applyAttributes(entry, new EntryAttributes(toggles, time, read.owner(), read.group(), null, read.aclDetails()));

        assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertEquals(time, Files.getLastModifiedTime(file).toInstant());
    }
}
