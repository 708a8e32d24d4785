package com.vd.txviewer.binary;

import com.vd.txviewer.ViewerSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.OptionalLong;

/**
 * Page source over a viewer source that can only be read from the start. One stream is read
 * forward only as far as the requested pages need, and every byte read is kept, so earlier pages
 * come back without reopening the source. The bytes are kept in a temporary file when the source
 * allows one, otherwise in memory.
 */
public final class StreamingCachedBinaryPageSource implements BinaryPageSource {
    private static final int READ_CHUNK_BYTES = 64 * 1024;

    private final ViewerSource source;
    private final Cache cache;
    private final InputStream input;
    private boolean endReached;

    private StreamingCachedBinaryPageSource(ViewerSource source, Cache cache, InputStream input) {
        this.source = source;
        this.cache = cache;
        this.input = input;
    }

    public static StreamingCachedBinaryPageSource create(ViewerSource source) throws IOException {
        Cache cache = source.allowsTemporaryMaterialization() ? new FileCache() : new MemoryCache();
        try {
            return new StreamingCachedBinaryPageSource(source, cache, source.openInput());
        } catch (IOException | RuntimeException ex) {
            cache.close();
            throw ex;
        }
    }

    @Override
    public synchronized BinaryPage readPage(long offset, int length) throws IOException {
        long startOffset = Math.max(0L, offset);
        int safeLength = Math.max(0, length);
        readUpTo(startOffset + safeLength);
        // A start past the end is clamped to the end, which gives an empty page there.
        long cached = cache.size();
        long from = Math.min(startOffset, cached);
        int count = (int) Math.min(safeLength, cached - from);
        return new BinaryPage(cache.read(from, count), from, size());
    }

    /** The source's declared size until the stream ends; from then on the count actually read. */
    @Override
    public synchronized OptionalLong size() {
        return endReached ? OptionalLong.of(cache.size()) : source.size();
    }

    /** Closing this page source also closes the wrapped viewer source and drops the kept bytes. */
    @Override
    public synchronized void close() throws IOException {
        try (source; cache; input) {
            endReached = true;
        }
    }

    private void readUpTo(long target) throws IOException {
        byte[] buffer = new byte[READ_CHUNK_BYTES];
        while (!endReached && cache.size() < target) {
            int read = input.read(buffer);
            if (read < 0) {
                endReached = true;
            } else {
                cache.append(buffer, read);
            }
        }
    }

    private interface Cache extends Closeable {
        long size();

        void append(byte[] bytes, int length) throws IOException;

        byte[] read(long offset, int length) throws IOException;
    }

    private static final class MemoryCache implements Cache {
        private byte[] data = new byte[READ_CHUNK_BYTES];
        private int size;

        @Override
        public long size() {
            return size;
        }

        @Override
        public void append(byte[] bytes, int length) {
            if (size + length > data.length) {
                data = Arrays.copyOf(data, Math.max(size + length, data.length * 2));
            }
            System.arraycopy(bytes, 0, data, size, length);
            size += length;
        }

        @Override
        public byte[] read(long offset, int length) {
            return Arrays.copyOfRange(data, (int) offset, (int) offset + length);
        }

        @Override
        public void close() {
            data = new byte[0];
            size = 0;
        }
    }

    /** The file is deleted when the channel closes. */
    private static final class FileCache implements Cache {
        private final FileChannel channel;
        private long size;

        private FileCache() throws IOException {
            channel = FileChannel.open(Files.createTempFile("tyrix-viewer-", ".cache"),
                    StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE);
        }

        @Override
        public long size() {
            return size;
        }

        @Override
        public void append(byte[] bytes, int length) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, length);
            while (buffer.hasRemaining()) {
                size += channel.write(buffer, size);
            }
        }

        @Override
        public byte[] read(long offset, int length) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) >= 0) {
                // FileChannel may read fewer bytes than asked, so the loop runs until the page is full.
            }
            return buffer.array();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
