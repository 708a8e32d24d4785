/*
 * Turns a page or a byte array into hex dump rows of a fixed width. Each row carries its absolute
 * offset, uppercase hex digits and a text column that shows printable ASCII and dots.
 */
package com.vd.txviewer.binary;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** Formats binary pages into stable hex dump rows. */
public final class HexFormatter {
    /**
     * Uppercase digits keep the hex column and the offset column in the same style.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private HexFormatter() {
    }

    public static List<HexRow> formatRows(BinaryPage page, int bytesPerRow) {
        if (page == null) {
            return List.of();
        }
        return formatRows(page.bytes(), page.startOffset(), bytesPerRow);
    }

    public static List<HexRow> formatRows(byte[] bytes, long startOffset, int bytesPerRow) {
        byte[] safeBytes = bytes == null ? new byte[0] : bytes;
        int rowSize = Math.max(1, bytesPerRow);
        List<HexRow> rows = new ArrayList<>();
        // A width below one is treated as one. The last row may be shorter; for example, 20 bytes
        // at width 16 give rows of 16 and 4.
        for (int index = 0; index < safeBytes.length; index += rowSize) {
            int rowLength = Math.min(rowSize, safeBytes.length - index);
            byte[] rowBytes = new byte[rowLength];
            System.arraycopy(safeBytes, index, rowBytes, 0, rowLength);
            // A negative start is clamped before the row index is added, so a page at 32 gives
            // rows at 32, 48 and so on.
            long rowOffset = Math.max(0L, startOffset) + index;
            rows.add(new HexRow(
                    rowOffset,
                    rowBytes,
                    formatOffset(rowOffset),
                    formatHex(rowBytes),
                    formatText(rowBytes)
            ));
        }
        return rows;
    }

    public static String formatOffset(long offset) {
        long safeOffset = Math.max(0L, offset);
        // Offsets up to 32 bits show as 8 digits, for example 00001F40; larger ones switch to 16
        // digits, so column width changes only for big sources.
        if (safeOffset <= 0xFFFF_FFFFL) {
            return String.format("%08X", safeOffset);
        }
        return String.format("%016X", safeOffset);
    }

    public static String formatHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (int index = 0; index < bytes.length; index++) {
            if (index > 0) {
                builder.append(' ');
            }
            // Each byte becomes two digits with one space between bytes, so 3 bytes give "0A FF
            // 10".
            builder.append(HEX.toHexDigits(bytes[index]));
        }
        return builder.toString();
    }

    public static String formatText(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte value : bytes) {
            int unsigned = value & 0xFF;
            // Only printable ASCII is shown as is; every other byte becomes a dot.
            builder.append(unsigned >= 0x20 && unsigned <= 0x7E ? (char) unsigned : '.');
        }
        return builder.toString();
    }
}
