/*
 * Serves a file to the text viewer as fixed-size byte pages decoded as UTF-8, reading each page
 * through a fresh channel at a clamped offset. The file size is taken once in the constructor, so
 * every page bound and the last-page offset use that size. When requested, the file is deleted on
 * close.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.TextViewerPage;
import com.vd.tyrix.app.dialog.TextViewerPageSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.OptionalLong;

final class PathTextViewerPageSource implements TextViewerPageSource {
    private final Path path;
    private final int pageBytes;
    private final boolean deleteOnClose;
    private final long size;

    PathTextViewerPageSource(Path path, int pageBytes, boolean deleteOnClose) throws IOException {
        this.path = path;
        // Page size is forced to at least one byte.
        this.pageBytes = Math.max(1, pageBytes);
        this.deleteOnClose = deleteOnClose;
        this.size = Files.size(path);
    }

    @Override
    public TextViewerPage readPage(long offset) throws IOException {
        // The offset is clamped to 0..size and the length to what remains: with size 10 and
        // pageBytes 4, offset 8 reads 2 bytes and offset 20 reads none.
        long startOffset = Math.max(0L, Math.min(offset, size));
        int bytesToRead = (int) Math.min(pageBytes, Math.max(0L, size - startOffset));
        ByteBuffer buffer = ByteBuffer.allocate(bytesToRead);
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            channel.position(startOffset);
            // A single read may return fewer bytes, so reading repeats until the buffer is full or
            // end of file is hit, as when the file shrank after size was taken.
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read < 0) {
                    break;
                }
            }
        }
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return page(bytes, startOffset);
    }

    @Override
    public boolean canLoadInitialPageSynchronously() {
        return true;
    }

    @Override
    public OptionalLong lastPageOffset() {
        // With size 10 and pageBytes 4 the last page starts at 6; a file shorter than one page
        // gives 0.
        return OptionalLong.of(Math.max(0L, size - pageBytes));
    }

    @Override
    public TextViewerPage readLastPage() throws IOException {
        return readPage(lastPageOffset().orElse(0L));
    }

    @Override
    public void close() throws IOException {
        if (deleteOnClose) {
            // deleteIfExists means an already-missing file is not an error.
            Files.deleteIfExists(path);
        }
    }

    private TextViewerPage page(byte[] bytes, long startOffset) {
        // After the text it passes start, end, a start one page earlier clamped at zero, the end
        // again, whether bytes precede the page, whether bytes follow it, then the size; for start
        // 4, 4 bytes read, pageBytes 4 and size 10 that is 4, 8, 0, 8, true, true, 10.
        long endOffset = startOffset + bytes.length;
        return new TextViewerPage(new String(bytes, StandardCharsets.UTF_8),
            startOffset,
            endOffset,
            Math.max(0L, startOffset - pageBytes),
            endOffset,
            startOffset > 0L,
            endOffset < size,
            size);
    }
}
