/*
 * Defines how to page through two byte sources and jump between differing offsets. By default,
 * readLastPage reads at lastPageOffset and uses 0 when that offset is empty.
 */
package com.vd.tyrix.app.compare;

import java.io.IOException;
import java.util.OptionalLong;

public interface BinaryComparePageSource extends AutoCloseable {
    BinaryComparePage readPage(long offset) throws IOException;

    default BinaryComparePage readLastPage() throws IOException {
        return readPage(lastPageOffset().orElse(0L));
    }

    default boolean canLoadInitialPageSynchronously() {
        return true;
    }

    OptionalLong lastPageOffset();

    OptionalLong findNextDifference(long offset) throws IOException;

    /**
     * The search returns only offsets strictly below the given bound.
     */
    OptionalLong findPreviousDifference(long beforeOffsetExclusive) throws IOException;

    @Override
    void close() throws IOException;
}
