/*
 * One page of viewer text with its offset range, the offsets of neighbouring pages and the total
 * size; the constructor turns null text into an empty string and clamps offsets so the end is
 * never before the start.
 */
package com.vd.tyrix.app.dialog;

public record TextViewerPage(
        String text,
        long startOffset,
        long endOffset,
        long previousOffset,
        long nextOffset,
        boolean hasPrevious,
        boolean hasNext,
        long totalBytes) {

    public TextViewerPage {
        text = text == null ? "" : text;
        startOffset = Math.max(0, startOffset);
        endOffset = Math.max(startOffset, endOffset);
        previousOffset = Math.max(0, previousOffset);
        nextOffset = Math.max(endOffset, nextOffset);
    }

    /**
     * A negative totalBytes means the total is unknown.
     */
    public boolean totalKnown() {
        return totalBytes >= 0;
    }
}
