package com.vd.txviewer.binary;

import java.io.IOException;
import java.util.OptionalLong;

/** Random access page source for large binary files. */
public interface BinaryPageSource extends AutoCloseable {
    /** Reads at most {@code length} bytes starting at offset zero-based. */
    BinaryPage readPage(long offset, int length) throws IOException;

    /** Total source size in bytes, or {@link OptionalLong#empty()} when unknown. */
    OptionalLong size();

    /** Page offset that shows the tail of the source when the size is known. */
    default OptionalLong lastPageOffset(int length) {
        // The tail offset can only be computed when the size is known up front.
        if (size().isEmpty()) {
            return OptionalLong.empty();
        }
        int safeLength = Math.max(0, length);
        // Example: size 1000 and length 256 give offset 744; size 100 gives 0.
        return OptionalLong.of(Math.max(0L, size().getAsLong() - safeLength));
    }

    /** Reads the last visible page without loading the full source. */
    default BinaryPage readLastPage(int length) throws IOException {
        int safeLength = Math.max(0, length);
        OptionalLong knownOffset = lastPageOffset(safeLength);
        if (knownOffset.isPresent()) {
            return readPage(knownOffset.getAsLong(), safeLength);
        }

        // Size unknown: page forward from zero and keep the last page read.
        BinaryPage page = readPage(0L, safeLength);
        while (page.hasNext()) {
            long nextOffset = page.endOffset();
            // An empty page ends where it starts; stopping here prevents an endless loop.
            if (nextOffset <= page.startOffset()) {
                break;
            }
            BinaryPage next = readPage(nextOffset, safeLength);
            // An empty page past the tail is dropped so the last page with data is kept.
            if (next.endOffset() <= next.startOffset()) {
                break;
            }
            page = next;
        }
        return page;
    }

    @Override
    void close() throws IOException;
}
