package com.vd.txviewer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.OptionalLong;

/**
 * One item opened for viewing. Content is read through fresh streams, so a source can be read more
 * than once; closing the source releases whatever it holds.
 */
public interface ViewerSource extends Closeable {
    ViewerSourceKind kind();

    String displayName();

    /** Where the source lives, for display; "" when it has no path to show. */
    default String displayPath() {
        return "";
    }

    /** Size in bytes, or empty when the source does not know it. */
    default OptionalLong size() {
        return OptionalLong.empty();
    }

    /** Extra facts about the source, such as "localPath" or "itemCount". */
    default Map<String, String> metadata() {
        return Map.of();
    }

    /** A source without content, such as a directory, reads as an empty stream. */
    default InputStream openInput() throws IOException {
        return InputStream.nullInputStream();
    }

    /** Whether {@link #openInput(long)} is cheap enough to serve page-by-page reads. */
    default boolean supportsRangeRead() {
        return false;
    }

    /** Whether the content may be copied to a temporary file while it is viewed. */
    default boolean allowsTemporaryMaterialization() {
        return false;
    }

    /**
     * Opens the content at offset by reading from the start and skipping. An offset past the end
     * yields an exhausted stream.
     */
    default InputStream openInput(long offset) throws IOException {
        InputStream input = openInput();
        try {
            long remaining = Math.max(0L, offset);
            while (remaining > 0L) {
                long skipped = input.skip(remaining);
                // skip may return 0 before the end, so one byte is read to tell the two apart.
                if (skipped <= 0L) {
                    if (input.read() < 0) {
                        break;
                    }
                    skipped = 1L;
                }
                remaining -= skipped;
            }
            return input;
        } catch (IOException | RuntimeException ex) {
            input.close();
            throw ex;
        }
    }

    @Override
    default void close() throws IOException {
        // Sources that hold nothing open have nothing to release.
    }
}
