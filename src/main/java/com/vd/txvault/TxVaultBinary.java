/*
 * Encodes and decodes the container's little-endian binary fields. Writer appends each value to an
 * in-memory buffer in call order. Reader moves one cursor forward over a byte array and checks
 * bounds before every read, so short input raises a format exception instead of an index error.
 * Variable fields carry a u16 length prefix, so Writer and Reader must be called with the same
 * sequence of field types. The channel helpers read or write a whole buffer at an absolute file
 * position, looping because one call may transfer only part of it.
 */
package com.vd.txvault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class TxVaultBinary {
    private TxVaultBinary() {}

    static final class Writer {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();

        /**
         * Only the low 8 bits are kept; for example, 0x1FF is written as 0xFF.
         */
        void u8(int value) {
            output.write(value & 0xff);
        }

        /**
         * Low byte first: 0x1234 is written as 0x34 then 0x12, and bits above 16 are dropped.
         */
        void u16(int value) {
            output.write(value & 0xff);
            output.write((value >>> 8) & 0xff);
        }

        void u32(long value) {
            output.write((int) (value & 0xff));
            output.write((int) ((value >>> 8) & 0xff));
            output.write((int) ((value >>> 16) & 0xff));
            output.write((int) ((value >>> 24) & 0xff));
        }

        /**
         * The loop shifts by 0, 8, ..., 56 and emits eight bytes, least significant first.
         */
        void u64(long value) {
            for (int index = 0; index < Long.BYTES * 8; index += 8) {
                output.write((int) ((value >>> index) & 0xffL));
            }
        }

        /**
         * Signed values share the u64 encoding and their two's-complement bits are written
         * unchanged, so -1 becomes eight 0xFF bytes.
         */
        void i64(long value) {
            u64(value);
        }

        void bytes(byte[] value) {
            if (value != null && value.length != 0) {
                output.writeBytes(value);
            }
        }

        /**
         * Always writes exactly width bytes: shorter values are padded with zero bytes, longer
         * ones are cut at width, and a null value becomes width zeros.
         */
        void fixedAscii(String value, int width) {
            byte[] encoded = value == null ? new byte[0] : value.getBytes(StandardCharsets.US_ASCII);
            for (int index = 0; index < width; index++) {
                output.write(index < encoded.length ? encoded[index] : 0);
            }
        }

        void bytesU16(byte[] value) {
            byte[] safe = value == null ? new byte[0] : value;
            // The limit matches what the u16 prefix can hold, 65535; a longer field could not be
            // read back.
            if (safe.length > 0xffff) {
                throw new IllegalArgumentException("Byte field is too long.");
            }
            u16(safe.length);
            bytes(safe);
        }

        void stringU16(String value) {
            bytesU16((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        }

        byte[] toByteArray() {
            return output.toByteArray();
        }
    }

    static final class Reader {
        private final byte[] data;
        /**
         * Position of the next unread byte; each successful read advances it by the bytes
         * consumed, and a failed require leaves it unchanged.
         */
        private int offset;

        Reader(byte[] data) {
            this.data = data == null ? new byte[0] : data;
        }

        boolean hasRemaining() {
            return offset < data.length;
        }

        int offset() {
            return offset;
        }

        int u8() throws TxVaultFormatException {
            require(1);
            return data[offset++] & 0xff;
        }

        int u16() throws TxVaultFormatException {
            require(2);
            int value = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
            offset += 2;
            return value;
        }

        /**
         * Returned as a long so that values from 2^31 up to 2^32-1 stay positive.
         */
        long u32() throws TxVaultFormatException {
            require(4);
            long value = (data[offset] & 0xffL)
                | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16)
                | ((data[offset + 3] & 0xffL) << 24);
            offset += Integer.BYTES;
            return value;
        }

        long u64() throws TxVaultFormatException {
            require(Long.BYTES);
            long value = 0L;
            for (int index = 0; index < Long.BYTES; index++) {
                value |= (data[offset + index] & 0xffL) << (index * 8);
            }
            offset += Long.BYTES;
            return value;
        }

        long i64() throws TxVaultFormatException {
            return u64();
        }

        byte[] bytes(int length) throws TxVaultFormatException {
            // A negative length would pass require, so it is rejected first.
            if (length < 0) {
                throw new TxVaultFormatException("Negative byte field length.");
            }
            require(length);
            byte[] value = Arrays.copyOfRange(data, offset, offset + length);
            offset += length;
            return value;
        }

        byte[] bytesU16() throws TxVaultFormatException {
            return bytes(u16());
        }

        String stringU16() throws TxVaultFormatException {
            return new String(bytesU16(), StandardCharsets.UTF_8);
        }

        /**
         * Consumes all width bytes but keeps only the text before the first zero byte, which
         * undoes the padding from Writer.fixedAscii.
         */
        String fixedAscii(int width) throws TxVaultFormatException {
            byte[] raw = bytes(width);
            int end = 0;
            while (end < raw.length && raw[end] != 0) {
                end++;
            }
            return new String(raw, 0, end, StandardCharsets.US_ASCII);
        }

        private void require(int length) throws TxVaultFormatException {
            if (offset + length > data.length) {
                throw new TxVaultFormatException("Unexpected end of TxVault data.");
            }
        }
    }

    /**
     * Null and empty parts add nothing; the result is a new array holding the other parts in
     * argument order, with length equal to their sum.
     */
    static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] part : parts) {
            total += part == null ? 0 : part.length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] part : parts) {
            if (part == null || part.length == 0) {
                continue;
            }
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    static void writeFully(FileChannel channel, long position, byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long offset = position;
        // The position is passed on each call, so the loop tracks it itself and advances it by
        // each partial write.
        while (buffer.hasRemaining()) {
            int written = channel.write(buffer, offset);
            offset += written;
        }
    }

    static byte[] readFully(FileChannel channel, long position, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Negative read length.");
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        long offset = position;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, offset);
            // A negative count means the file ended before length bytes were read.
            if (read < 0) {
                throw new IOException("Unexpected end of file.");
            }
            offset += read;
        }
        return buffer.array();
    }
}
