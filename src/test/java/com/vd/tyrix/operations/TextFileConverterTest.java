/*
 * Converts byte arrays between text encodings and line-ending styles with TextFileConverter. It
 * checks the exact output bytes, the unchanged flag, and the refusal of characters the target
 * encoding cannot hold.
 */
package com.vd.tyrix.operations;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TextFileConverterTest {

    @Test
    void reencodesAndRewritesLineEndings() throws IOException {
        byte[] windows1252 = "caf\u00e9\r\nna\u00efve\r\n".getBytes(Charset.forName("windows-1252"));

        TextFileConverter.ConversionResult result = TextFileConverter.convert(windows1252,
                new TextConversionOptions(TextEncoding.WINDOWS_1252, TextEncoding.UTF_8_BOM, LineEndingMode.LF));

        // The UTF-8-with-BOM target puts U+FEFF first, and LF mode turns each CRLF into a single
        // LF.
        byte[] expected = ("\uFEFFcaf\u00e9\nna\u00efve\n").getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, result.bytes());
        // With AUTO as the source, the first result is read back and written as UTF-16LE with
        // CRLF; the expected bytes carry no byte order mark.
        byte[] back = TextFileConverter.convert(result.bytes(),
                new TextConversionOptions(TextEncoding.AUTO, TextEncoding.UTF_16_LE, LineEndingMode.CRLF)).bytes();
        assertArrayEquals("caf\u00e9\r\nna\u00efve\r\n".getBytes(StandardCharsets.UTF_16LE), back);
    }

    @Test
    void leavesConvertedTextUnchangedAndRefusesWhatTheTargetCannotHold() throws IOException {
        byte[] utf8 = "plain\n".getBytes(StandardCharsets.UTF_8);
        // The defaults leave plain UTF-8 text with LF endings as it is, so changed() is false.
        assertFalse(TextFileConverter.convert(utf8, TextConversionOptions.defaults()).changed());

        byte[] cyrillic = "\u0436".getBytes(StandardCharsets.UTF_8);
        // ISO-8859-1 holds only code points up to U+00FF, so U+0436 cannot be written and the
        // conversion throws rather than substituting.
        assertThrows(IOException.class, () -> TextFileConverter.convert(cyrillic,
                new TextConversionOptions(TextEncoding.UTF_8, TextEncoding.ISO_8859_1, LineEndingMode.KEEP)));
    }
}
