/*
 * Checks IsoEntryProvider on a real image built from a temporary folder with genisoimage, and on a
 * file of zeros. The first test walks the image root and a nested folder, and reads a short file
 * and one larger than a sector. The second expects listing to fail with the shared invalid-source
 * message. The image test is skipped when genisoimage is not installed.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IsoEntryProviderTest {
    private final IsoEntryProvider provider = new IsoEntryProvider();

    @TempDir
    Path folder;

    @Test
    void browsesAndReadsAnImage() throws Exception {
        Path content = Files.createDirectories(folder.resolve("content/docs/sub"));
        Files.writeString(folder.resolve("content/readme.txt"), "hello iso\n");
        // 5000 bytes span three 2048-byte ISO sectors, so reading the file checks data past its
        // first sector.
        Files.writeString(content.resolve("deep.txt"), "x".repeat(5000));
        Path image = buildImage(folder.resolve("content"), folder.resolve("disc.iso"));

        PanelLocation root = provider.locationForArchive(image);
        assertEquals(List.of("..", "docs", "readme.txt"), names(provider.list(root, false)));

        PanelLocation docs = provider.childDirectoryLocation(root, "docs");
        PanelLocation sub = provider.childDirectoryLocation(docs, "sub");
        assertEquals(List.of("..", "deep.txt"), names(provider.list(sub, false)));

        try (InputStream input = provider.openInput(provider.findChild(root, "readme.txt"))) {
            assertEquals("hello iso\n", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream input = provider.openInput(provider.findChild(sub, "deep.txt"))) {
            assertEquals(5000, input.readAllBytes().length);
        }
    }

    @Test
    void fileThatIsNoImageIsRefused() throws IOException {
        // 40,000 zero bytes reach past the volume descriptor area, which starts at 16 × 2048 =
        // 32,768 bytes, yet hold no descriptor.
        Path image = Files.write(folder.resolve("broken.iso"), new byte[40_000]);

        IOException refused = assertThrows(IOException.class,
                () -> provider.list(provider.locationForArchive(image), false));
        assertEquals(VfsMessages.invalidSource(), refused.getMessage());
    }

    private static List<String> names(List<FileItem> items) {
        return items.stream().map(FileItem::fileName).toList();
    }

    /** Builds a Joliet/Rock Ridge image with genisoimage. */
    private static Path buildImage(Path content, Path image) throws Exception {
        // assumeTrue marks the test as skipped rather than failed when the tool is missing.
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/genisoimage")), "genisoimage is needed to build the test image");
        // -r adds Rock Ridge records and -J adds Joliet records to the image.
        Process process = new ProcessBuilder("genisoimage", "-quiet", "-r", "-J", "-o", image.toString(), content.toString())
                .redirectErrorStream(true).start();
        // Draining the merged output keeps the process from blocking on a full pipe before waitFor
        // returns.
        process.getInputStream().transferTo(OutputStream.nullOutputStream());
        // The 60-second limit turns a hung tool into a failure instead of a stuck build.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        return image;
    }
}
