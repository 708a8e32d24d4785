/*
 * Builds a minimal RPM in memory and writes it to a temporary file. It checks that a container
 * location lists and reads the cpio payload as folders and files, and that a file of zeros is
 * refused once it is listed. The payload holds one file, ./usr/share/doc/readme.txt, so the root
 * shows only usr and the path is walked one childDirectoryLocation at a time.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vd.tyrix.model.FileItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RpmEntryProviderTest {
    @TempDir
    Path folder;

    @Test
    void listsAndReadsThePayload() throws IOException {
        Path rpm = Files.write(folder.resolve("tool-1.0.x86_64.rpm"), rpm());

        PanelLocation root = EntryProviders.containerLocationForPath(rpm);
        assertEquals(RpmEntryProvider.ID, root.providerId());
        assertEquals(List.of("..", "usr"), names(root.provider().list(root, false)));

        PanelLocation doc = root.provider().childDirectoryLocation(
                root.provider().childDirectoryLocation(root.provider().childDirectoryLocation(root, "usr"), "share"), "doc");
        assertEquals(List.of("..", "readme.txt"), names(doc.provider().list(doc, false)));
        try (InputStream input = doc.provider().openInput(doc.provider().findChild(doc, "readme.txt"))) {
            assertEquals("rpm payload", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void fileWithoutTheRpmLeadIsRefused() throws IOException {
        Path broken = Files.write(folder.resolve("broken.rpm"), new byte[200]);

        // Creating the location does not fail; the refusal only surfaces on the first list call.
        PanelLocation root = EntryProviders.rpm().locationForArchive(broken);
        IOException refused = assertThrows(IOException.class, () -> root.provider().list(root, false));
        assertEquals(VfsMessages.invalidSource(), refused.getMessage());
    }

    /**
     * The lead, a signature header whose 37 bytes need padding to 40, an empty main header and an
     * xz-compressed newc cpio payload.
     */
    private static byte[] rpm() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This int and the 92 zero bytes after it form the lead, 96 bytes in all.
        out.writeInt(0xEDABEEDB);
        out.write(new byte[92]);
        out.writeInt(0x8EADE801);
        out.writeInt(0);
        // Both headers open with the same marker; this one declares one index entry and five data
        // bytes.
        out.writeInt(1);
        out.writeInt(5);
        // Sixteen header bytes, one 16-byte index entry and 5 data bytes make 37, and the 3 extra
        // zero bytes bring the total to 40.
        out.write(new byte[16 + 5 + 3]);
        out.writeInt(0x8EADE801);
        // The main header declares no index entries and no data, so the payload follows it at
        // once.
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        // Closing the cpio stream writes its trailer and finishes the xz stream before the bytes
        // are collected.
        try (CpioArchiveOutputStream cpio = new CpioArchiveOutputStream(new XZCompressorOutputStream(out))) {
            byte[] content = "rpm payload".getBytes(StandardCharsets.UTF_8);
            CpioArchiveEntry entry = new CpioArchiveEntry("./usr/share/doc/readme.txt", content.length);
            // The regular-file type bit plus 0644 permissions makes the entry a plain file rather
            // than a directory.
            entry.setMode(CpioArchiveEntry.C_ISREG | 0644);
            cpio.putArchiveEntry(entry);
            cpio.write(content);
            cpio.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    private static List<String> names(List<FileItem> items) {
        return items.stream().map(FileItem::fileName).toList();
    }
}
