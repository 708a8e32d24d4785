/*
 * Checks that probing a file and then selecting from the default viewer registry picks the
 * expected renderer id for each kind of content. The first test writes a small sample of each kind
 * into a temporary directory and maps each path to the renderer id it should get. Each sample goes
 * through the same steps as in the application: a local file item becomes a ViewerSource, is
 * probed, and is matched against the registry. The second test checks that a PDF made only of
 * ASCII text is still sent to the PDF renderer.
 */
package com.vd.txviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.viewer.EntryViewerSourceFactory;
import com.vd.tyrix.vfs.EntryProviders;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerRegistriesTest {

    @Test
    void defaultRegistryPicksTheRendererForEachKindOfFile(@TempDir Path directory) throws Exception {
        // LinkedHashMap keeps insertion order, so the files are probed in the order listed and a
        // failure reports the first mismatch in that order.
        Map<Path, String> expected = new LinkedHashMap<>();
        expected.put(text(directory.resolve("notes.txt"), "hello world\n"), "text");
        // The zero and 0xFF bytes keep this content from reading as text, and the expected
        // renderer is hex.
        expected.put(Files.write(directory.resolve("data.bin"), new byte[] {0, 1, 2, (byte) 0xFF, 0}), "hex");
        expected.put(text(directory.resolve("README.md"), "# Title\n\nSome *text*.\n"), "markdown");
        expected.put(text(directory.resolve("data.json"), "{\"a\": [1, 2]}"), "structure");
        expected.put(text(directory.resolve("data.xml"), "<root><item id=\"1\"/></root>"), "structure");
        expected.put(text(directory.resolve("table.csv"), "a,b\n1,2\n"), "table");
        Path image = directory.resolve("photo.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
        expected.put(image, "image");
        Path pdf = directory.resolve("doc.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf.toFile());
        }
        expected.put(pdf, "pdf");
        // Six bytes with no font tables behind them, so the probe must recognise the font from its
        // leading bytes alone.
        expected.put(Files.write(directory.resolve("face.ttf"), new byte[] {0, 1, 0, 0, 0, 9}), "font");
        Path database = directory.resolve("app.db");
        // Creating a table makes SQLite write a real database page, so the probe does not see an
        // empty file.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database)) {
            connection.createStatement().execute("CREATE TABLE t (x INTEGER)");
        }
        expected.put(database, "sqlite");
        Path midi = directory.resolve("song.mid");
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        sequence.createTrack();
        MidiSystem.write(sequence, 0, midi.toFile());
        expected.put(midi, "midi");
        // A module of 1084 header bytes plus one 1024-byte pattern, all zero except for the "M.K."
        // tag at offset 1080 that marks the format.
        byte[] module = new byte[1084 + 1024];
        System.arraycopy("M.K.".getBytes(StandardCharsets.US_ASCII), 0, module, 1080, 4);
        expected.put(Files.write(directory.resolve("song.mod"), module), "tracker-module");
        expected.put(Files.createDirectory(directory.resolve("folder")), "directory");

        ViewerProbeService probes = new ViewerProbeService();
        for (Map.Entry<Path, String> entry : expected.entrySet()) {
            ViewerProbe probe = probes.probe(source(entry.getKey()));
            // The path is the assertion message, so a failure names the file that got the wrong
            // renderer.
            assertEquals(entry.getValue(), ViewerRegistries.defaults().select(probe).renderer().id(), entry.getKey().toString());
        }
        // The hex-only registry has nothing for a folder.
        ViewerProbe folder = probes.probe(source(directory.resolve("folder")));
        // When select finds no match, it throws NoSuchElementException instead of returning an
        // empty result.
        assertThrows(NoSuchElementException.class, () -> ViewerRegistries.hexOnly().select(folder));
    }

    @Test
    void asciiPdfReadsAsTextButKeepsItsBinarySignature(@TempDir Path directory) throws Exception {
        // The content begins with the PDF header but is plain ASCII in a .txt file, so both the
        // extension and the text check point away from PDF.
        ViewerProbe probe = new ViewerProbeService().probe(source(text(directory.resolve("misnamed.txt"), "%PDF-1.4\n%%EOF\n")));

        assertEquals("application/pdf", probe.detectedType());
        // The probe reports both the text and the binary traits, and the registry must let the
        // detected PDF type win over the text look.
        assertTrue(probe.likelyText() && probe.likelyBinary());
        assertEquals("pdf", ViewerRegistries.defaults().select(probe).renderer().id());
    }

    private static Path text(Path path, String content) throws IOException {
        return Files.writeString(path, content, StandardCharsets.UTF_8);
    }

    /**
     * Sources are built the way the application builds them, from a local file item, so probing
     * sees what real entries give it.
     */
    private static ViewerSource source(Path path) throws IOException {
        return new EntryViewerSourceFactory().create(EntryProviders.local().fileItemForPath(path));
    }
}
