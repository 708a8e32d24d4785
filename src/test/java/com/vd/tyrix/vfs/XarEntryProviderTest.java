/*
 * Builds a small xar archive in memory with a zlib-compressed table of contents and checks that,
 * saved as a .pkg file, it opens through XarEntryProvider, lists its one folder and reads both a
 * compressed and a stored file.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vd.tyrix.model.FileItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XarEntryProviderTest {
    @TempDir
    Path folder;

    @Test
    void listsAndReadsStoredAndCompressedFiles() throws IOException {
        Path xar = Files.write(folder.resolve("Installer.pkg"), xar());

        PanelLocation root = EntryProviders.containerLocationForPath(xar);
        assertEquals(XarEntryProvider.ID, root.providerId());
        assertEquals(List.of("..", "Docs"), names(root.provider().list(root, false)));

        PanelLocation docs = root.provider().childDirectoryLocation(root, "Docs");
        List<FileItem> items = docs.provider().list(docs, false);
        assertEquals(List.of("..", "packed.txt", "plain.txt"), names(items));
        // Sizes come from each entry's size element, not its stored length: 0 for the parent
        // entry, 19 for the compressed packed.txt and 5 for plain.txt.
        assertEquals(List.of(0L, 19L, 5L), items.stream().map(FileItem::sizeBytes).toList());
        assertEquals("compressed contents", read(docs, "packed.txt"));
        assertEquals("plain", read(docs, "plain.txt"));
    }

    private static String read(PanelLocation directory, String name) throws IOException {
        try (InputStream input = directory.provider().openInput(directory.provider().findChild(directory, name))) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The 28-byte header, the zlib-compressed table of contents, then the heap: first the zlib
     * data of packed.txt, then plain.txt as stored.
     */
    private static byte[] xar() throws IOException {
        byte[] packed = deflate("compressed contents".getBytes(StandardCharsets.UTF_8));
        // packed.txt starts at heap offset 0 with its compressed length; plain.txt follows at
        // offset packed.length for 5 bytes. The application/x-gzip style marks data in the zlib
        // form that deflate() writes.
        String toc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xar><toc>"
                + "<file id=\"1\"><name>Docs</name><type>directory</type>"
                + "<file id=\"2\"><name>packed.txt</name><type>file</type><data><offset>0</offset><length>" + packed.length
                + "</length><size>19</size><encoding style=\"application/x-gzip\"/></data></file>"
                + "<file id=\"3\"><name>plain.txt</name><type>file</type><data><offset>" + packed.length
                + "</offset><length>5</length><size>5</size><encoding style=\"application/octet-stream\"/></data></file>"
                + "</file></toc></xar>";
        byte[] tocBytes = toc.getBytes(StandardCharsets.UTF_8);
        byte[] compressedToc = deflate(tocBytes);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x78617221);
        // The header fields add up to 4 + 2 + 2 + 8 + 8 + 4 = 28 bytes, the header size written
        // here, so the table starts right after them.
        out.writeShort(28);
        out.writeShort(1);
        out.writeLong(compressedToc.length);
        out.writeLong(tocBytes.length);
        out.writeInt(0);
        // Heap offsets count from the end of the compressed table, so packed.txt follows it at
        // offset 0.
        out.write(compressedToc);
        out.write(packed);
        out.write("plain".getBytes(StandardCharsets.UTF_8));
        return bytes.toByteArray();
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A default Deflater writes zlib-wrapped data; closing the stream finishes it before the
        // bytes are taken.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static List<String> names(List<FileItem> items) {
        return items.stream().map(FileItem::fileName).toList();
    }
}
