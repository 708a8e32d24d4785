/*
 * Builds a small Debian package as an ar archive that holds the version member and two gzipped tar
 * sections, then opens it as a container location. The test checks that the Deb provider picks up
 * the package. It also checks that the control and data sections appear as child folders named
 * without the .tar.gz suffix. Finally, it checks that entries inside those folders are listed and
 * read with the leading ./ removed.
 */
package com.vd.tyrix.vfs;

import static com.vd.tyrix.vfs.TarEntryProviderTest.names;
import static com.vd.tyrix.vfs.TarEntryProviderTest.putEntries;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebEntryProviderTest {
    @TempDir
    Path folder;

    @Test
    void packageBuiltByDpkgDebListsItsControlAndDataSections() throws IOException {
        // dpkg-deb stores every name in both sections with a leading "./".
        Path deb = folder.resolve("tool_1.0_all.deb");
        // The try block closes the ar stream before the package is opened, so the file is complete
        // on disk.
        try (ArArchiveOutputStream ar = new ArArchiveOutputStream(Files.newOutputStream(deb))) {
            putMember(ar, "debian-binary", "2.0\n".getBytes(StandardCharsets.US_ASCII));
            putMember(ar, "control.tar.gz", tarGz("./", "./control"));
            putMember(ar, "data.tar.gz", tarGz("./", "./usr/", "./usr/bin/", "./usr/bin/tool"));
        }

        PanelLocation root = EntryProviders.containerLocationForPath(deb);
        assertEquals(DebEntryProvider.ID, root.providerId());
        PanelLocation control = root.provider().childDirectoryLocation(root, "control");
        // The ./ root entry does not show up; only the parent entry and control are listed.
        assertEquals(List.of("..", "control"), names(control.provider().list(control, false)));
        try (InputStream input = control.provider().openInput(control.provider().findChild(control, "control"))) {
            // The expected body is the entry's own name, ./control.
            assertEquals("./control", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        PanelLocation data = root.provider().childDirectoryLocation(root, "data");
        // Only the top level of the data section shows; usr/bin/tool stays nested under usr.
        assertEquals(List.of("..", "usr"), names(data.provider().list(data, false)));
    }

    private static byte[] tarGz(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream, so the trailer is written before
        // toByteArray copies the bytes.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            putEntries(tar, names);
        }
        return bytes.toByteArray();
    }

    private static void putMember(ArArchiveOutputStream ar, String name, byte[] content) throws IOException {
        // An ar entry header carries the member length, so the entry is created with
        // content.length before the bytes are written.
        ar.putArchiveEntry(new ArArchiveEntry(name, content.length));
        ar.write(content);
        ar.closeArchiveEntry();
    }
}
