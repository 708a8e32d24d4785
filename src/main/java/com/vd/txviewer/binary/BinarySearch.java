/*
 * Searches a paged byte source for a byte pattern or for text, reading fixed-size chunks from a
 * start offset and returning the absolute offset of the first match at or after it. Each loop puts
 * a carry of the previous chunk's last (pattern length minus one) bytes in front of the new chunk,
 * so a match split across a page boundary is still found. A scan ends with no match on an empty
 * page, on a page that does not move forward, or when the known total size is reached. Text is
 * first encoded with the given charset, UTF-8 when none is given. Case-insensitive search folds
 * raw ASCII bytes when both the charset and the pattern allow it; otherwise it decodes each chunk
 * to a string and maps the match back to a byte offset.
 */
package com.vd.txviewer.binary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.OptionalLong;

/** Streaming byte search over {@link BinaryPageSource}. */
public final class BinarySearch {
    private BinarySearch() {
    }

    /** Finds a UTF-8 text pattern starting at {@code startOffset}. */
    public static OptionalLong findText(BinaryPageSource source, String pattern, long startOffset, int chunkBytes)
            throws IOException {
        return findText(source, pattern, StandardCharsets.UTF_8, startOffset, chunkBytes);
    }

    public static OptionalLong findText(
            BinaryPageSource source,
            String pattern,
            Charset charset,
            long startOffset,
            int chunkBytes
    ) throws IOException {
        // A null pattern becomes empty, which find reports as an immediate match at the clamped
        // start. A null charset becomes UTF-8.
        String safePattern = pattern == null ? "" : pattern;
        Charset safeCharset = charset == null ? StandardCharsets.UTF_8 : charset;
        // The byte pattern depends on the charset; for example, "é" is two bytes in UTF-8 but one
        // byte in ISO-8859-1.
        return find(source, safePattern.getBytes(safeCharset), startOffset, chunkBytes);
    }

    public static OptionalLong findTextIgnoringCase(
            BinaryPageSource source,
            String pattern,
            long startOffset,
            int chunkBytes
    ) throws IOException {
        return findTextIgnoringCase(source, pattern, StandardCharsets.UTF_8, startOffset, chunkBytes);
    }

    public static OptionalLong findTextIgnoringCase(
            BinaryPageSource source,
            String pattern,
            Charset charset,
            long startOffset,
            int chunkBytes
    ) throws IOException {
        // A missing source throws, while null patterns and charsets are replaced instead.
        if (source == null) {
            throw new IOException("Binary source is missing.");
        }
        String safePattern = pattern == null ? "" : pattern;
        Charset safeCharset = charset == null ? StandardCharsets.UTF_8 : charset;
        byte[] patternBytes = safePattern.getBytes(safeCharset);
        long offset = Math.max(0L, startOffset);
        // An empty pattern matches at once at the start, with a negative start clamped to zero.
        if (safePattern.isEmpty()) {
            return OptionalLong.of(offset);
        }
        // ASCII is the only case-insensitive raw-byte fast path we trust for arbitrary charsets.
        if (isAsciiCompatible(safeCharset) && isAscii(patternBytes)) {
            // For example, "abc" in UTF-8 takes the byte path, while "Straße" goes to the decoded
            // path because ß encodes with the high bit set.
            return findAsciiIgnoringCase(source, patternBytes, startOffset, chunkBytes);
        }
        return findDecodedTextIgnoringCase(source, safePattern, safeCharset, startOffset, chunkBytes);
    }

    /**
     * Decodes the carried bytes plus each chunk into a string and searches it with
     * case-insensitive region matching. It then converts the char index of the match back into a
     * byte offset with bytePrefixLength.
     */
    private static OptionalLong findDecodedTextIgnoringCase(
            BinaryPageSource source,
            String safePattern,
            Charset safeCharset,
            long startOffset,
            int chunkBytes
    ) throws IOException {
        long offset = Math.max(0L, startOffset);
        int safeChunkBytes = Math.max(1, chunkBytes);
        // The encoded pattern length sets how many trailing bytes are carried into the next chunk.
        // It is at least one, so the carry length below is never negative.
        int patternByteLength = Math.max(1, safePattern.getBytes(safeCharset).length);
        byte[] carry = new byte[0];
        while (true) {
            // Decoded case-insensitive fallback keeps multibyte charsets safe when raw ASCII folding is invalid.
            BinaryPage page = source.readPage(offset, safeChunkBytes);
            byte[] bytes = page.bytes();
            if (bytes.length == 0) {
                return OptionalLong.empty();
            }

            byte[] combined = combine(carry, bytes);
            String decoded = new String(combined, safeCharset);
            int searchStart = 0;
            // Matches are tried in order, so the first one at or after the start offset is the one
            // returned.
            while (searchStart <= decoded.length()) {
                int found = indexOfIgnoringCase(decoded, safePattern, searchStart);
                if (found < 0) {
                    break;
                }
                // The byte offset is recovered by decoding the combined bytes up to the match
                // and counting the bytes consumed.
                long prefixBytes = bytePrefixLength(combined, found, safeCharset);
                // The carried bytes sit just before the page start. For example, a page at 100
                // with 3 carried bytes and a 5-byte prefix gives offset 102.
                long foundOffset = page.startOffset() - carry.length + prefixBytes;
                // Only matches at or after the requested start are returned; an earlier one makes
                // the scan resume one char later.
                if (foundOffset >= startOffset) {
                    return OptionalLong.of(foundOffset);
                }
                searchStart = found + 1;
            }

            // Keeps the last pattern-length-minus-one bytes of the combined array, or all of it
            // when it is shorter.
            int carryLength = Math.min(patternByteLength - 1, combined.length);
            carry = carryLength == 0 ? new byte[0] : Arrays.copyOfRange(combined, combined.length - carryLength, combined.length);
            long nextOffset = page.endOffset();
            // A page that does not advance past the current offset would make the loop reread the
            // same range forever, so the search ends.
            if (nextOffset <= offset) {
                return OptionalLong.empty();
            }
            offset = nextOffset;
            // Once the next offset reaches the known total there is nothing left to read, and this
            // saves one extra empty read.
            if (page.totalKnown() && offset >= page.totalBytes().getAsLong()) {
                return OptionalLong.empty();
            }
        }
    }

    /**
     * Matches bytes after lowering only A to Z. Because no decoding happens, a match index maps
     * straight to a byte offset.
     */
    private static OptionalLong findAsciiIgnoringCase(
            BinaryPageSource source,
            byte[] pattern,
            long startOffset,
            int chunkBytes
    ) throws IOException {
        long offset = Math.max(0L, startOffset);
        int safeChunkBytes = Math.max(1, chunkBytes);
        byte[] carry = new byte[0];
        while (true) {
            BinaryPage page = source.readPage(offset, safeChunkBytes);
            byte[] bytes = page.bytes();
            if (bytes.length == 0) {
                return OptionalLong.empty();
            }

            byte[] combined = combine(carry, bytes);
            int searchStart = 0;
            // The bound leaves room for the whole pattern, so no index runs past the end of the
            // combined array.
            while (searchStart <= combined.length - pattern.length) {
                int found = indexOfAsciiIgnoringCase(combined, pattern, searchStart);
                if (found < 0) {
                    break;
                }
                long foundOffset = page.startOffset() - carry.length + found;
                if (foundOffset >= startOffset) {
                    return OptionalLong.of(foundOffset);
                }
                searchStart = found + 1;
            }

            int carryLength = Math.min(pattern.length - 1, combined.length);
            carry = carryLength == 0 ? new byte[0] : Arrays.copyOfRange(combined, combined.length - carryLength, combined.length);
            long nextOffset = page.endOffset();
            if (nextOffset <= offset) {
                return OptionalLong.empty();
            }
            offset = nextOffset;
            if (page.totalKnown() && offset >= page.totalBytes().getAsLong()) {
                return OptionalLong.empty();
            }
        }
    }

    /**
     * Exact byte search. The pattern is cloned, so changes the caller makes to its array during
     * the scan have no effect.
     */
    public static OptionalLong find(BinaryPageSource source, byte[] pattern, long startOffset, int chunkBytes)
            throws IOException {
        if (source == null) {
            throw new IOException("Binary source is missing.");
        }
        byte[] safePattern = pattern == null ? new byte[0] : pattern.clone();
        long offset = Math.max(0L, startOffset);
        if (safePattern.length == 0) {
            return OptionalLong.of(offset);
        }
        int safeChunkBytes = Math.max(1, chunkBytes);
        byte[] carry = new byte[0];
        while (true) {
            BinaryPage page = source.readPage(offset, safeChunkBytes);
            byte[] bytes = page.bytes();
            if (bytes.length == 0) {
                return OptionalLong.empty();
            }

            byte[] combined = combine(carry, bytes);
            // Matches in combined are checked in order; any match here includes at least one
            // new byte because the carry is shorter than the pattern.
            int searchStart = 0;
            while (searchStart <= combined.length - safePattern.length) {
                int found = indexOf(combined, safePattern, searchStart);
                if (found < 0) {
                    break;
                }
                // For example, a page at 4096 with 3 carried bytes and a match at index 1 gives
                // offset 4094.
                long foundOffset = page.startOffset() - carry.length + found;
                if (foundOffset >= startOffset) {
                    return OptionalLong.of(foundOffset);
                }
                searchStart = found + 1;
            }

            // For example, a 4-byte pattern keeps the last 3 bytes. A match that starts in those
            // bytes is then completed by the next page.
            int carryLength = Math.min(safePattern.length - 1, combined.length);
            carry = carryLength == 0 ? new byte[0] : Arrays.copyOfRange(combined, combined.length - carryLength, combined.length);
            long nextOffset = page.endOffset();
            if (nextOffset <= offset) {
                return OptionalLong.empty();
            }
            offset = nextOffset;
            if (page.totalKnown() && offset >= page.totalBytes().getAsLong()) {
                return OptionalLong.empty();
            }
        }
    }

    /**
     * Puts the carry first so that indexes in the result follow source order.
     */
    private static byte[] combine(byte[] left, byte[] right) {
        byte[] combined = new byte[left.length + right.length];
        System.arraycopy(left, 0, combined, 0, left.length);
        System.arraycopy(right, 0, combined, left.length, right.length);
        return combined;
    }

    /**
     * Plain scan that compares at every start position. It returns -1 when there is no match or
     * the pattern is longer than the bytes, since the loop then never runs.
     */
    private static int indexOf(byte[] bytes, byte[] pattern, int fromIndex) {
        for (int i = Math.max(0, fromIndex); i <= bytes.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && bytes[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The output buffer holds exactly charCount chars, so decoding stops once it is full. The
     * input position is then the number of bytes those chars used. For example, UTF-8 "héllo" with
     * a char count of 2 consumes 3 bytes. Replacement keeps malformed bytes counted instead of
     * stopping there.
     */
    private static long bytePrefixLength(byte[] bytes, int charCount, Charset charset) {
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer input = ByteBuffer.wrap(bytes);
        decoder.decode(input, CharBuffer.allocate(charCount), true);
        return input.position();
    }

    private static int indexOfAsciiIgnoringCase(byte[] bytes, byte[] pattern, int fromIndex) {
        int start = Math.max(0, fromIndex);
        for (int i = start; i <= bytes.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && toAsciiLower(bytes[i + j]) == toAsciiLower(pattern[j])) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive region matching compares char by char. When the pattern is longer than the
     * text, the limit is negative and the result is -1.
     */
    private static int indexOfIgnoringCase(String text, String pattern, int fromIndex) {
        if (pattern.isEmpty()) {
            return Math.max(0, fromIndex);
        }
        int safeFromIndex = Math.max(0, fromIndex);
        int limit = text.length() - pattern.length();
        for (int i = safeFromIndex; i <= limit; i++) {
            if (text.regionMatches(true, i, pattern, 0, pattern.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A byte with the high bit clear is in the range 0 to 127, which is ASCII.
     */
    private static boolean isAscii(byte[] bytes) {
        for (byte value : bytes) {
            if ((value & 0x80) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes a probe and checks that it yields exactly the ASCII codes. UTF-16, for example, adds
     * a byte order mark and two bytes per char, so it is rejected.
     */
    private static boolean isAsciiCompatible(Charset charset) {
        byte[] probe = "AZaz".getBytes(charset);
        return probe.length == 4
                && probe[0] == 'A'
                && probe[1] == 'Z'
                && probe[2] == 'a'
                && probe[3] == 'z';
    }

    /**
     * Only A to Z are shifted by 32. Every other byte, negative ones included, is returned
     * unchanged.
     */
    private static byte toAsciiLower(byte value) {
        return value >= 'A' && value <= 'Z' ? (byte) (value + ('a' - 'A')) : value;
    }
}
