/*
 * Checks that a case-insensitive text search over paged bytes reports a byte offset, not a
 * character index, when the text is multi-byte UTF-8.
 */
package com.vd.txviewer.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinarySearchTest {

    @Test
    void caseInsensitiveSearchReportsTheByteOffsetOfNonAsciiText(@TempDir Path directory) throws Exception {
        // Each of é, é, Ä and Ö takes two UTF-8 bytes, so the file is 8 bytes long and "ÄÖ" starts
        // at byte 4, though it is the third character.
        Path file = Files.write(directory.resolve("text.txt"), "ééÄÖ".getBytes(StandardCharsets.UTF_8));
        // Four-byte pages: the bytes carried into the second page begin inside an "é".
        try (SeekableFileBinaryPageSource source = new SeekableFileBinaryPageSource(file)) {
            assertEquals(OptionalLong.of(4L),
                    BinarySearch.findTextIgnoringCase(source, "äö", StandardCharsets.UTF_8, 0L, 4));
        }
    }
}
