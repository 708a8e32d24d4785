/*
 * Covers page sources built on viewer sources that can only be streamed or read by range, plus the
 * parser for typed offsets. The first test runs once with temporary materialization off and once
 * with it on, and counts stream opens. The cached source must answer repeated and backward reads
 * without reopening, learn the size only once the stream is used up, and clamp reads past the end.
 * The second test asks a range source of unknown size for its last page, and the third checks
 * which offset strings are accepted and which are rejected.
 */
package com.vd.txviewer.binary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.ViewerSourceKind;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class StreamingCachedBinaryPageSourceTest {

    @Test
    void pagesOfAStreamOnlySourceAreReadOnceAndServedAgain() throws Exception {
        byte[] content = new byte[1000];
        // Each byte holds its index modulo 256, so any misplaced slice fails the array comparison.
        for (int index = 0; index < content.length; index++) {
            content[index] = (byte) index;
        }
        // The counter is shared by both passes; one open per pass gives the total of 2 checked at
        // the end.
        AtomicInteger opens = new AtomicInteger();
        for (boolean materialize : new boolean[] {false, true}) {
            ViewerSource source = new ViewerSource() {
                @Override
                public ViewerSourceKind kind() {
                    return ViewerSourceKind.FILE;
                }

                @Override
                public String displayName() {
                    return "entry.bin";
                }

                @Override
                public boolean allowsTemporaryMaterialization() {
                    return materialize;
                }

                @Override
                public InputStream openInput() {
                    opens.incrementAndGet();
                    return new ByteArrayInputStream(content);
                }
            };
            try (StreamingCachedBinaryPageSource pages = StreamingCachedBinaryPageSource.create(source)) {
                // This middle page is read before the size is known, and it must hold bytes 300 to
                // 399.
                assertArrayEquals(Arrays.copyOfRange(content, 300, 400), pages.readPage(300, 100).bytes());
                // The size is unknown until the stream ends; the last page then reads to it.
                assertEquals(OptionalLong.empty(), pages.size());
                BinaryPage last = pages.readLastPage(256);
                // With 1000 bytes and a 256-byte request, the last page ends at 1000, and the
                // stream has now been read to its end.
                assertEquals(1000L, last.endOffset());
                assertEquals(OptionalLong.of(1000L), pages.size());
                // Going back to offset 0 must be served from the cache, because a second open
                // would push the final count past 2.
                assertArrayEquals(Arrays.copyOfRange(content, 0, 10), pages.readPage(0, 10).bytes());
                // An offset past the end is clamped, so the page starts at 1000, the end of the
                // data.
                assertEquals(1000L, pages.readPage(5000, 10).startOffset());
            }
        }
        assertEquals(2, opens.get());
    }

    @Test
    void lastPageOfARangeSourceOfUnknownSizeHoldsTheTail() throws Exception {
        byte[] content = new byte[1000];
        ViewerSource source = new ViewerSource() {
            @Override
            public ViewerSourceKind kind() {
                return ViewerSourceKind.FILE;
            }

            @Override
            public String displayName() {
                return "entry.bin";
            }

            @Override
            public boolean supportsRangeRead() {
                return true;
            }

            @Override
            public InputStream openInput() {
                return new ByteArrayInputStream(content);
            }
        };
        try (RangeViewerBinaryPageSource pages = new RangeViewerBinaryPageSource(source)) {
            BinaryPage last = pages.readLastPage(256);
            // 1000 − 256 = 768, so the page holds the last 256 bytes even though the source never
            // reported its size up front.
            assertEquals(768L, last.startOffset());
            assertEquals(1000L, last.endOffset());
        }
    }

    @Test
    void offsetsAreDecimalOrPrefixedHex() {
        assertEquals(4096L, HexOffsetParser.parse(" 4096 "));
        assertEquals(4096L, HexOffsetParser.parse("0x1000"));
        // Negative offsets are refused, and hex digits without the 0x prefix are rejected rather
        // than read as hex.
        assertThrows(IllegalArgumentException.class, () -> HexOffsetParser.parse("-1"));
        assertThrows(IllegalArgumentException.class, () -> HexOffsetParser.parse("12ab"));
    }
}
