/*
 * Reads pages from a file on disk. Each read opens its own seekable channel, moves it to the
 * offset and fills a buffer sized to the page, clipped by the file size taken when the object is
 * built.
 */
package com.vd.txviewer.binary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.OptionalLong;

/** Random access binary page source for plain files. */
public final class SeekableFileBinaryPageSource implements BinaryPageSource {
    private final Path path;
    private final long size;

    public SeekableFileBinaryPageSource(Path path) throws IOException {
        this.path = Objects.requireNonNull(path, "path");
        // The size is read once, and every page reports it as the known total.
        this.size = Files.size(path);
    }

    @Override
    public BinaryPage readPage(long offset, int length) throws IOException {
        int safeLength = Math.max(0, length);
        long startOffset = Math.max(0L, Math.min(offset, size));
        // For example, with a size of 100, offset 90 and length 64 read 10 bytes, while offset 150
        // becomes an empty page at 100.
        int bytesToRead = (int) Math.min(safeLength, Math.max(0L, size - startOffset));
        ByteBuffer buffer = ByteBuffer.allocate(bytesToRead);
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            channel.position(startOffset);
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                // Loop because SeekableByteChannel can return fewer bytes than requested before EOF.
            }
        }
        // Flip limits the buffer to what was read, so if the channel reaches end of file early the
        // page is shorter than planned.
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new BinaryPage(bytes, startOffset, OptionalLong.of(size));
    }

    @Override
    public OptionalLong size() {
        return OptionalLong.of(size);
    }

    /**
     * Each read opens and closes its own channel, so close has nothing to release.
     */
    @Override
    public void close() {
    }
}
