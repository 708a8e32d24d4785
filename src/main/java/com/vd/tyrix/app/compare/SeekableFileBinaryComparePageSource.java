/*
 * Compares two sources of known size in pages of 256 rows of 16 bytes, which is 4096 bytes per
 * page. readPage clamps the requested offset so a page ends at the larger size, reads each side
 * only up to its own length, and builds rows that flag every position where the bytes differ or
 * only one side has a byte. Both difference searches stream the two sides in 64 KiB blocks and
 * treat bytes past the shorter side's end as differences. Sizes are read once at construction, and
 * each call opens its own streams.
 */
package com.vd.tyrix.app.compare;

import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.ViewerSourceKind;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

public final class SeekableFileBinaryComparePageSource implements BinaryComparePageSource {
    public static final int BYTES_PER_ROW = 16;
    public static final int ROWS_PER_PAGE = 256;
    public static final int PAGE_BYTES = BYTES_PER_ROW * ROWS_PER_PAGE;
    private static final int SEARCH_BUFFER_BYTES = 64 * 1024;

    private final ViewerSource leftSource;
    private final ViewerSource rightSource;
    private final long leftSize;
    private final long rightSize;
    /**
     * Everything works to the longer side's length, so the tail of the shorter side shows as
     * differing bytes.
     */
    private final long totalBytes;

    /**
     * File sizes are captured here through Files.size. A file that grows or shrinks later is still
     * read to the old size.
     */
    public SeekableFileBinaryComparePageSource(Path leftPath, Path rightPath) throws IOException {
        this(pathSource(leftPath), pathSource(rightPath));
    }

    public SeekableFileBinaryComparePageSource(ViewerSource leftSource, ViewerSource rightSource)
            throws IOException {
        this.leftSource = leftSource;
        this.rightSource = rightSource;
        // Throws IOException when either source is null or reports no size.
        this.leftSize = requiredSize(leftSource);
        this.rightSize = requiredSize(rightSource);
        this.totalBytes = Math.max(leftSize, rightSize);
    }

    @Override
    public BinaryComparePage readPage(long offset) throws IOException {
        long requestedOffset = clampRequestedOffset(offset);
        long alignedLastPageOffset = alignToRow(lastRequestedOffset());
        // Offsets between the row-aligned last page start and the last requested offset snap to
        // the latter, so the final page ends exactly at totalBytes. For totalBytes 10005, the last
        // requested offset is 5909 and the aligned start is 5904. A request for 5906 becomes 5909,
        // and the page spans 5904 to 10005: 4101 bytes in 257 rows.
        if (offset >= alignedLastPageOffset && offset <= lastRequestedOffset()) {
            requestedOffset = lastRequestedOffset();
        }
        // The page starts on a row boundary at or below the request, while its end is measured
        // from the request. A page can therefore hold up to 15 bytes more than PAGE_BYTES.
        long startOffset = alignToRow(requestedOffset);
        long logicalEnd = Math.min(totalBytes, requestedOffset + PAGE_BYTES);
        // A side whose size is at or before startOffset reads nothing, so its bytes are all
        // reported missing.
        int leftBytesToRead = bytesAvailable(leftSize, startOffset, logicalEnd);
        int rightBytesToRead = bytesAvailable(rightSize, startOffset, logicalEnd);
        byte[] leftBytes = readRange(leftSource, startOffset, leftBytesToRead);
        byte[] rightBytes = readRange(rightSource, startOffset, rightBytesToRead);
        List<BinaryComparePage.Row> rows = rows(startOffset, leftBytes, rightBytes);
        long endOffset = Math.max(startOffset, logicalEnd);
        return new BinaryComparePage(
                rows,
                startOffset,
                endOffset,
                Math.max(0L, requestedOffset - PAGE_BYTES),
                endOffset,
                requestedOffset > 0L,
                endOffset < totalBytes,
                leftSize,
                rightSize);
    }

    @Override
    public OptionalLong lastPageOffset() {
        // For empty sources this is 0.
        return OptionalLong.of(alignToRow(lastRequestedOffset()));
    }

    @Override
    public BinaryComparePage readLastPage() throws IOException {
        // Reads at the unaligned offset so the page ends at totalBytes, as described in readPage.
        return readPage(lastRequestedOffset());
    }

    @Override
    public OptionalLong findNextDifference(long offset) throws IOException {
        // Negative offsets search from the start.
        long effectiveOffset = Math.max(0L, offset);
        // This holds when the offset is at or past the end, including when both sources are empty.
        if (effectiveOffset >= totalBytes) {
            return OptionalLong.empty();
        }
        try (InputStream leftInput = openAt(leftSource, effectiveOffset);
             InputStream rightInput = openAt(rightSource, effectiveOffset)) {
            byte[] leftBuffer = new byte[SEARCH_BUFFER_BYTES];
            byte[] rightBuffer = new byte[SEARCH_BUFFER_BYTES];
            for (long cursor = effectiveOffset; cursor < totalBytes; ) {
                int leftRead = readBlock(leftInput, leftBuffer, cursor, leftSize, leftBuffer.length);
                int rightRead = readBlock(rightInput, rightBuffer, cursor, rightSize, rightBuffer.length);
                int blockBytes = Math.max(leftRead, rightRead);
                // Both sides returned nothing, for example when a stream ends before its reported
                // size.
                if (blockBytes <= 0) {
                    break;
                }
                for (int index = 0; index < blockBytes; index++) {
                    boolean leftPresent = index < leftRead;
                    boolean rightPresent = index < rightRead;
                    // A byte present on only one side counts as a difference. With left 100 bytes,
                    // right 120 bytes and equal prefixes, the result is 100.
                    if (!leftPresent || !rightPresent || leftBuffer[index] != rightBuffer[index]) {
                        return OptionalLong.of(cursor + index);
                    }
                }
                cursor += blockBytes;
            }
        }
        return OptionalLong.empty();
    }

    @Override
    public OptionalLong findPreviousDifference(long beforeOffsetExclusive) throws IOException {
        // Scans the whole prefix from 0 and keeps the last mismatch, so the cost grows with the
        // limit rather than with the distance to the difference.
        long limit = Math.min(beforeOffsetExclusive, totalBytes);
        if (limit <= 0L) {
            return OptionalLong.empty();
        }
        try (InputStream leftInput = openAt(leftSource, 0L);
             InputStream rightInput = openAt(rightSource, 0L)) {
            byte[] leftBuffer = new byte[SEARCH_BUFFER_BYTES];
            byte[] rightBuffer = new byte[SEARCH_BUFFER_BYTES];
            Long lastDifference = null;
            for (long cursor = 0L; cursor < limit; ) {
                // Trims the final block so nothing at or after the limit is compared. A limit of
                // 70000 reads 65536 bytes and then 4464.
                int requested = (int) Math.min(leftBuffer.length, limit - cursor);
                int leftRead = readBlock(leftInput, leftBuffer, cursor, leftSize, requested);
                int rightRead = readBlock(rightInput, rightBuffer, cursor, rightSize, requested);
                int blockBytes = Math.max(leftRead, rightRead);
                if (blockBytes <= 0) {
                    break;
                }
                for (int index = 0; index < blockBytes; index++) {
                    boolean leftPresent = index < leftRead;
                    boolean rightPresent = index < rightRead;
                    if (!leftPresent || !rightPresent || leftBuffer[index] != rightBuffer[index]) {
                        // Overwritten on each mismatch, so the highest one below the limit is
                        // kept.
                        lastDifference = cursor + index;
                    }
                }
                cursor += blockBytes;
            }
            return lastDifference == null ? OptionalLong.empty() : OptionalLong.of(lastDifference);
        }
    }

    @Override
    public void close() {
    }

    private static long alignToRow(long offset) {
        // Rounds down to a multiple of 16, so 37 becomes 32. Negative input yields 0.
        return Math.max(0L, offset - offset % BYTES_PER_ROW);
    }

    private long clampRequestedOffset(long offset) {
        return Math.max(0L, Math.min(offset, lastRequestedOffset()));
    }

    private long lastRequestedOffset() {
        // This is the start of a page that ends exactly at totalBytes. It is 0 whenever totalBytes
        // is 4096 or less.
        return Math.max(0L, totalBytes - PAGE_BYTES);
    }

    private static int bytesAvailable(long size, long startOffset, long endOffset) {
        // Counts how many bytes of this side fall in the range, which is 0 when size ≤
        // startOffset. The range is at most PAGE_BYTES plus the alignment bytes.
        return (int) Math.max(0L, Math.min(size, endOffset) - startOffset);
    }

    private static byte[] readRange(ViewerSource source, long startOffset, int bytesToRead) throws IOException {
        if (bytesToRead <= 0) {
            return new byte[0];
        }
        try (InputStream input = openAt(source, startOffset)) {
            // readNBytes returns fewer bytes if the stream ends early, which gives a shorter row
            // set.
            return input.readNBytes(bytesToRead);
        }
    }

    private static int readBlock(
            InputStream input,
            byte[] buffer,
            long startOffset,
            long size,
            int requested) throws IOException {
        if (requested <= 0 || startOffset >= size) {
            return 0;
        }
        // Caps the read at what remains of this side. With size 70000 and a cursor at 65536, at
        // most 4464 bytes are read.
        int bytesToRead = (int) Math.min(requested, size - startOffset);
        return input.readNBytes(buffer, 0, bytesToRead);
    }

    private static InputStream openAt(ViewerSource source, long offset) throws IOException {
        // Range-capable sources position themselves. Other sources are opened at the start and
        // skipped forward.
        if (source.supportsRangeRead()) {
            return source.openInput(Math.max(0L, offset));
        }
        InputStream input = source.openInput();
        try {
            skipUpTo(input, Math.max(0L, offset));
            return input;
        } catch (IOException | RuntimeException ex) {
            input.close();
            throw ex;
        }
    }

    private static void skipUpTo(InputStream input, long byteCount) throws IOException {
        long remaining = byteCount;
        while (remaining > 0L) {
            // skip may return 0 without the stream being at its end. Reading one byte tells
            // end-of-stream, which stops quietly, apart from a stall.
            long skipped = input.skip(remaining);
            if (skipped <= 0L) {
                if (input.read() < 0) {
                    return;
                }
                remaining--;
                continue;
            }
            remaining -= skipped;
        }
    }

    private static long requiredSize(ViewerSource source) throws IOException {
        if (source == null || source.size().isEmpty()) {
            throw new IOException("Binary compare requires a known source size.");
        }
        return source.size().getAsLong();
    }

    private static ViewerSource pathSource(Path path) throws IOException {
        // The size is taken once, and size() returns this captured value.
        long size = Files.size(path);
        return new ViewerSource() {
            @Override
            public ViewerSourceKind kind() {
                return ViewerSourceKind.FILE;
            }

            @Override
            public String displayName() {
                Path name = path.getFileName();
                return name == null ? path.toString() : name.toString();
            }

            @Override
            public OptionalLong size() {
                return OptionalLong.of(size);
            }

            @Override
            public Map<String, String> metadata() {
                return Map.of("localPath", path.toString());
            }

            @Override
            public java.io.InputStream openInput() throws IOException {
                return Files.newInputStream(path);
            }

            @Override
            public boolean supportsRangeRead() {
                // The source claims range reads, but openInput(offset) still skips from the file
                // start through skipUpTo.
                return true;
            }

            @Override
            public java.io.InputStream openInput(long offset) throws IOException {
                java.io.InputStream input = openInput();
                SeekableFileBinaryComparePageSource.skipUpTo(input, offset);
                return input;
            }
        };
    }

    private static List<BinaryComparePage.Row> rows(long startOffset, byte[] leftBytes, byte[] rightBytes) {
        ArrayList<BinaryComparePage.Row> rows = new ArrayList<>();
        // Rows cover the longer side, so the last row can be shorter than 16 bytes.
        int total = Math.max(leftBytes.length, rightBytes.length);
        for (int offset = 0; offset < total; offset += BYTES_PER_ROW) {
            // With left at 20 bytes and right at 16, the row at offset 16 has left length 4, right
            // length 0 and width 4, so all four positions are flagged.
            int leftLength = Math.max(0, Math.min(BYTES_PER_ROW, leftBytes.length - offset));
            int rightLength = Math.max(0, Math.min(BYTES_PER_ROW, rightBytes.length - offset));
            int width = Math.max(leftLength, rightLength);
            byte[] leftSlice = slice(leftBytes, offset, leftLength);
            byte[] rightSlice = slice(rightBytes, offset, rightLength);
            boolean[] differences = new boolean[width];
            for (int index = 0; index < width; index++) {
                boolean leftPresent = index < leftLength;
                boolean rightPresent = index < rightLength;
                differences[index] = !leftPresent || !rightPresent || leftSlice[index] != rightSlice[index];
            }
            rows.add(new BinaryComparePage.Row(
                    startOffset + offset,
                    leftSlice,
                    rightSlice,
                    differences));
        }
        return List.copyOf(rows);
    }

    private static byte[] slice(byte[] source, int offset, int length) {
        byte[] slice = new byte[length];
        if (length > 0) {
            // A zero length skips the copy, which keeps an empty source array from being indexed.
            System.arraycopy(source, offset, slice, 0, length);
        }
        return slice;
    }
}
