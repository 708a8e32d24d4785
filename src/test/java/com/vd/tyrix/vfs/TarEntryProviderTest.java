/*
 * Checks that a gzip-compressed tar whose names carry a "./" prefix opens through TarEntryProvider
 * with those entries at its root rather than under a folder named "."; the static helpers write
 * named entries and collect listed file names.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TarEntryProviderTest {
    @TempDir
    Path folder;

    @Test
    void tarMadeFromTheCurrentFolderListsItsEntriesAtTheRoot() throws IOException {
        // As "tar czf x.tgz ." stores them: every name starts with "./".
        Path archive = folder.resolve("x.tgz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(archive)))) {
            // The bare "./" entry is the root itself and must not appear as a listed name.
            putEntries(tar, "./", "./docs/", "./docs/a.txt", "./readme.txt");
        }

        PanelLocation root = EntryProviders.containerLocationForPath(archive);
        assertEquals(TarEntryProvider.ID, root.providerId());
        // The parent entry comes first, and docs/a.txt stays out of the root listing.
        assertEquals(List.of("..", "docs", "readme.txt"), names(root.provider().list(root, false)));
        try (InputStream input = root.provider().openInput(root.provider().findChild(root, "readme.txt"))) {
            // The content still reads "./readme.txt": the prefix is gone from the listed name, but
            // the stored entry is the one opened.
            assertEquals("./readme.txt", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Directories end in "/"; each file holds its own stored name. */
    static void putEntries(TarArchiveOutputStream tar, String... names) throws IOException {
        for (String name : names) {
            byte[] content = name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // The size goes into the tar header that putArchiveEntry writes, so it is set first;
            // directories get size 0.
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
    }

    static List<String> names(List<FileItem> items) {
        return items.stream().map(FileItem::fileName).toList();
    }
}
