/*
 * Serves pages from a viewer source that supports range reads. Each page opens a new stream at its
 * offset and reads up to the page length. The size is taken once when the object is built, and
 * every page reports it as the total.
 */
package com.vd.txviewer.binary;

import com.vd.txviewer.ViewerSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.OptionalLong;

/** Binary page source backed by generic seekable viewer source primitives. */
public final class RangeViewerBinaryPageSource implements BinaryPageSource {
    private final ViewerSource source;
    private final OptionalLong size;

    public RangeViewerBinaryPageSource(ViewerSource source) {
        this.source = Objects.requireNonNull(source, "source");
        // Sources without range reads are rejected here rather than failing on the first page.
        if (!source.supportsRangeRead()) {
            throw new IllegalArgumentException("Viewer source does not support range reads.");
        }
        this.size = source.size();
    }

    @Override
    public BinaryPage readPage(long offset, int length) throws IOException {
        int safeLength = Math.max(0, length);
        long startOffset = Math.max(0L, offset);
        if (size.isPresent()) {
            // Clamp the requested range to the known source size.
            startOffset = Math.min(startOffset, size.getAsLong());
            // For example, with a size of 1000, a request at 1200 becomes an empty page at 1000,
            // and a request at 900 for 512 bytes reads 100.
            safeLength = (int) Math.min(safeLength, Math.max(0L, size.getAsLong() - startOffset));
        }

        // Try-with-resources closes the stream after each page, so no stream stays open between
        // reads.
        try (InputStream input = source.openInput(startOffset)) {
            return new BinaryPage(readUpTo(input, safeLength), startOffset, size);
        }
    }

    @Override
    public OptionalLong size() {
        return size;
    }

    @Override
    public void close() throws IOException {
        // Closing the page source also closes the wrapped viewer source.
        source.close();
    }

    /**
     * Returns fewer bytes than asked only when the stream ends. The copy buffer is capped at 8192
     * bytes, however large the page.
     */
    private static byte[] readUpTo(InputStream input, int length) throws IOException {
        if (length <= 0) {
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            // InputStream.read may be short even before EOF, so loop until page capacity or EOF is reached.
            int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            output.write(buffer, 0, read);
            remaining -= read;
        }
        return output.toByteArray();
    }
}
