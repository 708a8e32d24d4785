/*
 * Checks findNextDifference on two 5000-byte files that differ only at offsets 1000 and 4500. Each
 * search starts at the given offset, so starting one byte past a difference finds the next one,
 * and starting past 4500 finds nothing.
 */
package com.vd.tyrix.app.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeekableFileBinaryComparePageSourceTest {

    @Test
    void nextDifferenceInTheLastPageLiesAfterTheOffset(@TempDir Path directory) throws Exception {
        byte[] left = new byte[5000];
        byte[] right = left.clone();
        right[1000] = 1;
        right[4500] = 1;
        try (SeekableFileBinaryComparePageSource source = new SeekableFileBinaryComparePageSource(
                Files.write(directory.resolve("left.bin"), left), Files.write(directory.resolve("right.bin"), right))) {
            assertEquals(OptionalLong.of(1000L), source.findNextDifference(0L));
            assertEquals(OptionalLong.of(4500L), source.findNextDifference(1001L));
            // Empty, not an error, once no difference remains before the end of the files.
            assertEquals(OptionalLong.empty(), source.findNextDifference(4501L));
        }
    }
}
