/*
 * Parses typed hex search text into bytes. It accepts whitespace-separated tokens, each with an
 * optional 0x prefix, or a compact run of digits split into pairs. Bad input throws
 * IllegalArgumentException with a message naming the problem.
 */
package com.vd.txviewer.binary;

import java.io.ByteArrayOutputStream;

/** Parses user-entered raw hex search patterns. */
public final class HexPatternParser {
    private HexPatternParser() {
    }

    public static byte[] parse(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Hex pattern is empty.");
        }
        if (containsWhitespace(text)) {
            // Each token must be one or two digits after its prefix, so "0x4 FF" gives 04 FF, and
            // "123 4" fails.
            return parseTokens(text.split("\\s+"));
        }
        String normalized = stripHexPrefix(text);
        // One or two digits make a single byte, so "0xA" gives 0A. A bare "0x" leaves an empty
        // string, which parseByte rejects.
        if (normalized.length() <= 2) {
            return new byte[]{(byte) parseByte(normalized)};
        }
        if (normalized.length() % 2 != 0) {
            throw new IllegalArgumentException("Compact hex pattern must contain an even number of digits.");
        }
        // Splits into pairs, for example "A1B2C3" into A1, B2 and C3.
        String[] tokens = new String[normalized.length() / 2];
        for (int index = 0; index < tokens.length; index++) {
            tokens[index] = normalized.substring(index * 2, index * 2 + 2);
        }
        return parseTokens(tokens);
    }

    private static byte[] parseTokens(String[] tokens) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(tokens.length);
        for (String token : tokens) {
            output.write(parseByte(stripHexPrefix(token)));
        }
        return output.toByteArray();
    }

    /**
     * Builds the value four bits per digit from at most two digits, so it stays within 0 to 255.
     * For example, "7f" gives 7*16+15 = 127, and both letter cases are accepted.
     */
    private static int parseByte(String token) {
        if (token == null || token.isBlank() || token.length() > 2) {
            throw new IllegalArgumentException("Invalid byte token: " + token);
        }
        int value = 0;
        for (int index = 0; index < token.length(); index++) {
            int digit = Character.digit(token.charAt(index), 16);
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid byte token: " + token);
            }
            value = (value << 4) + digit;
        }
        return value;
    }

    private static String stripHexPrefix(String token) {
        String text = token == null ? "" : token.trim();
        if (text.startsWith("0x") || text.startsWith("0X")) {
            return text.substring(2);
        }
        return text;
    }

    private static boolean containsWhitespace(String text) {
        for (int index = 0; index < text.length(); index++) {
            if (Character.isWhitespace(text.charAt(index))) {
                return true;
            }
        }
        return false;
    }
}
