/*
 * Exercises EntryTextEditorService load and save on real files: a UTF-8 file with a byte-order
 * mark and CRLF endings, an eight-bit windows-1252 file, a file with POSIX permissions and a
 * binary file. It also checks language detection by EditorLanguageRegistry. The document returned
 * by load exposes text with LF line ends and records the charset and line separator, and save
 * writes new text back with the properties of the loaded file.
 */
package com.vd.tyrix.app.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vd.txeditor.EditorLanguageRegistry;
import com.vd.txeditor.LineSeparator;
import com.vd.txeditor.TextDocumentException;
import com.vd.tyrix.i18n.I18n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntryTextEditorServiceTest {
    private static final byte[] UTF_8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    private final EntryTextEditorService service = new EntryTextEditorService();

    @TempDir
    Path folder;

    @Test
    void utf8FileWithBomAndCrlfIsSavedBackTheSameWay() throws IOException {
        Path file = folder.resolve("notes.txt");
        Files.write(file, concat(UTF_8_BOM, "héllo\r\nwörld\r\n".getBytes(StandardCharsets.UTF_8)));

        EntryEditorDocument opened = service.load(file);
        // The loaded text uses LF only, while CRLF is recorded as the separator; save restores
        // CRLF on every line, including the appended one.
        assertEquals("héllo\nwörld\n", opened.document().text());
        assertEquals(LineSeparator.CRLF, opened.document().lineSeparator());

        service.save(opened, opened.document().text() + "more\n");

        // The expected bytes keep the mark in front of the re-encoded text.
        assertArrayEquals(concat(UTF_8_BOM, "héllo\r\nwörld\r\nmore\r\n".getBytes(StandardCharsets.UTF_8)),
                Files.readAllBytes(file));
    }

    @Test
    void eightBitFileKeepsItsCharsetAndRefusesTextItCannotHold() throws IOException {
        Charset windows1252 = Charset.forName("windows-1252");
        String text = "Grüße aus Köln – schöne Straße, naïve Bücher für die Äpfel.\nZweite Zeile mit Größe.\n";
        Path file = folder.resolve("brief.txt");
        // Written in windows-1252; load must detect that charset rather than reading the bytes as
        // UTF-8.
        Files.write(file, text.getBytes(windows1252));

        EntryEditorDocument opened = service.load(file);
        assertEquals(windows1252, opened.document().charset());
        assertEquals(text, opened.document().text());

        service.save(opened, text + "Übrigens: Ça va?\n");
        assertArrayEquals((text + "Übrigens: Ça va?\n").getBytes(windows1252), Files.readAllBytes(file));

        // The Chinese characters cannot be encoded in windows-1252, so save throws an IOException
        // whose cause is a TextDocumentException with ENCODE_FAILED.
        IOException refused = assertThrows(IOException.class, () -> service.save(opened, "漢字"));
        assertEquals(TextDocumentException.Reason.ENCODE_FAILED, ((TextDocumentException) refused.getCause()).reason());
        // The failed save must leave the file exactly as the previous save wrote it.
        assertArrayEquals((text + "Übrigens: Ça va?\n").getBytes(windows1252), Files.readAllBytes(file));
    }

    @Test
    void savedFileKeepsItsPermissions() throws IOException {
        // Skipped on file systems without POSIX attributes.
        assumeTrue(FileSystems.getDefault().supportedFileAttributeViews().contains("posix"));
        Path file = folder.resolve("run.sh");
        Files.writeString(file, "echo one\n");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwx------"));

        service.save(service.load(file), "echo two\n");

        assertEquals("echo two\n", Files.readString(file));
        // The owner-only rwx------ mode must be unchanged after save.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    @Test
    void binaryFileIsRefused() throws IOException {
        Path file = folder.resolve("data.txt");
        // Raw bytes under a .txt name, so the refusal depends on the content and not on the
        // extension.
        Files.write(file, new byte[] {'P', 'K', 3, 4, 0, 0, 8, 0, (byte) 0x9C, 0x1F});

        IOException refused = assertThrows(IOException.class, () -> service.load(file));
        // The message is compared with the localized text from I18n.
        assertEquals(I18n.tr("error.editor_binary_file"), refused.getMessage());
    }

    @Test
    void languageFollowsTheFileName() {
        EditorLanguageRegistry registry = new EditorLanguageRegistry();
        assertEquals("text/java", registry.detect("Main.java").syntaxStyle());
        assertEquals("text/css", registry.detect("site/Style.CSS").syntaxStyle());
        assertEquals("text/makefile", registry.detect("Makefile").syntaxStyle());
        assertEquals("text/plain", registry.detect("README").syntaxStyle());
        // A name with no known extension falls back to text/plain, as does archive.tar.gz; the
        // .CSS case shows that matching ignores case and the directory part.
        assertEquals("text/plain", registry.detect("archive.tar.gz").syntaxStyle());
    }

    /**
     * Joins two byte arrays; used to put the mark in front of the encoded text.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.writeBytes(first);
        output.writeBytes(second);
        return output.toByteArray();
    }
}
