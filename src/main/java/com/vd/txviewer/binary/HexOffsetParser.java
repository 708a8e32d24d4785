package com.vd.txviewer.binary;

import java.util.Locale;

/** Parses user-entered byte offsets for the hex viewer. */
public final class HexOffsetParser {
    private HexOffsetParser() {
    }

    /**
     * Accepts a decimal offset such as "4096", or a hexadecimal one with a "0x" prefix such as
     * "0x1000". Surrounding whitespace is ignored. Blank, negative or malformed input throws
     * IllegalArgumentException.
     */
    public static long parse(String value) {
        String text = value.trim().toLowerCase(Locale.ROOT);
        // Blank or malformed text fails here with NumberFormatException, an IllegalArgumentException.
        long offset = text.startsWith("0x")
                ? Long.parseLong(text.substring(2), 16)
                : Long.parseLong(text);
        if (offset < 0L) {
            throw new IllegalArgumentException("Offset must not be negative: " + value);
        }
        return offset;
    }
}
