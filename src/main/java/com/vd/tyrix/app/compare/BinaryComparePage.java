/*
 * Holds one immutable page of a side-by-side byte comparison. The compact constructors normalise
 * their input: null collections become empty, arrays and lists are copied, negative sizes become
 * zero, and offsets are clamped so that 0 ≤ startOffset ≤ endOffset ≤ nextOffset.
 */
package com.vd.tyrix.app.compare;

import java.util.List;

public record BinaryComparePage(
        List<Row> rows,
        long startOffset,
        long endOffset,
        long previousOffset,
        long nextOffset,
        boolean hasPrevious,
        boolean hasNext,
        long leftTotalBytes,
        long rightTotalBytes) {
    public BinaryComparePage {
        rows = rows == null ? List.of() : List.copyOf(rows);
        startOffset = Math.max(0L, startOffset);
        // This uses the already clamped start, so start -5 and end -2 both become 0.
        endOffset = Math.max(startOffset, endOffset);
        previousOffset = Math.max(0L, previousOffset);
        nextOffset = Math.max(endOffset, nextOffset);
        leftTotalBytes = Math.max(0L, leftTotalBytes);
        rightTotalBytes = Math.max(0L, rightTotalBytes);
    }

    public long totalBytes() {
        return Math.max(leftTotalBytes, rightTotalBytes);
    }

    public record Row(
            long offset,
            byte[] leftBytes,
            byte[] rightBytes,
            boolean[] differences) {
        public Row {
            offset = Math.max(0L, offset);
            leftBytes = leftBytes == null ? new byte[0] : leftBytes.clone();
            rightBytes = rightBytes == null ? new byte[0] : rightBytes.clone();
            differences = differences == null ? new boolean[0] : differences.clone();
        }

        /**
         * Returns false for an empty row. Otherwise it returns true as soon as one position is
         * flagged.
         */
        public boolean hasDifferences() {
            for (boolean difference : differences) {
                if (difference) {
                    return true;
                }
            }
            return false;
        }
    }
}
