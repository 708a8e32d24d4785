/*
 * One hex dump row: its offset, a copy of the row bytes and the three preformatted column strings.
 * Null values become empty and a negative offset becomes zero.
 */
package com.vd.txviewer.binary;

/** One row in the hex pane. */
public record HexRow(
        long offset,
        byte[] bytes,
        String offsetText,
        String hexText,
        String text
) {
    public HexRow {
        offset = Math.max(0L, offset);
        bytes = bytes == null ? new byte[0] : bytes.clone();
        offsetText = offsetText == null ? "" : offsetText;
        hexText = hexText == null ? "" : hexText;
        text = text == null ? "" : text;
    }

    @Override
    public byte[] bytes() {
        return bytes.clone();
    }
}
