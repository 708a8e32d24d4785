/*
 * Holds one page of bytes read at a start offset, plus the source length when known. Bytes are
 * copied on the way in and out, so a caller cannot change a page.
 */
package com.vd.txviewer.binary;

import java.util.OptionalLong;

/** Binary page boundaries plus bytes loaded from the original source. */
public record BinaryPage(byte[] bytes, long startOffset, OptionalLong totalBytes) {
    public BinaryPage {
        bytes = bytes == null ? new byte[0] : bytes.clone();
        startOffset = Math.max(0L, startOffset);
        totalBytes = totalBytes == null ? OptionalLong.empty() : totalBytes;
    }

    @Override
    public byte[] bytes() {
        return bytes.clone();
    }

    public long endOffset() {
        return startOffset + bytes.length;
    }

    public boolean totalKnown() {
        return totalBytes.isPresent();
    }

    public boolean hasPrevious() {
        return startOffset > 0L;
    }

    public boolean hasNext() {
        // An unknown total always reports more, so callers that page forward must stop on an empty
        // read or on a page that does not advance.
        return totalBytes.isEmpty() || endOffset() < totalBytes.getAsLong();
    }
}
