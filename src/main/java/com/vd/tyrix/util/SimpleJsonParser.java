package com.vd.tyrix.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one JSON value (RFC 8259) into plain Java objects: an object becomes a
 * Map&lt;String, Object&gt; in document order, an array a List&lt;Object&gt;, a string a String, a
 * number a BigDecimal, true and false a Boolean, and null a null. Any syntax error, including
 * empty input or text after the value, throws IllegalArgumentException.
 */
public final class SimpleJsonParser {

    private final String text;
    private int position;

    private SimpleJsonParser(String text) {
        this.text = text;
    }

    public static Object parse(String json) {
        if (json == null) {
            throw new IllegalArgumentException("JSON text is missing");
        }
        SimpleJsonParser parser = new SimpleJsonParser(json);
        Object value = parser.readValue();
        parser.skipWhitespace();
        if (parser.position < json.length()) {
            throw parser.error("unexpected text after the value");
        }
        return value;
    }

    private Object readValue() {
        skipWhitespace();
        if (position >= text.length()) {
            throw error("value expected");
        }
        char ch = text.charAt(position);
        return switch (ch) {
            case '{' -> readObject();
            case '[' -> readArray();
            case '"' -> readString();
            case 't' -> readLiteral("true", Boolean.TRUE);
            case 'f' -> readLiteral("false", Boolean.FALSE);
            case 'n' -> readLiteral("null", null);
            default -> {
                if (ch == '-' || (ch >= '0' && ch <= '9')) {
                    yield readNumber();
                }
                throw error("value expected");
            }
        };
    }

    private Map<String, Object> readObject() {
        position++;
        Map<String, Object> object = new LinkedHashMap<>();
        skipWhitespace();
        if (consume('}')) {
            return object;
        }
        do {
            skipWhitespace();
            if (position >= text.length() || text.charAt(position) != '"') {
                throw error("member name expected");
            }
            String name = readString();
            skipWhitespace();
            expect(':');
            object.put(name, readValue());
            skipWhitespace();
        } while (consume(','));
        expect('}');
        return object;
    }

    private List<Object> readArray() {
        position++;
        List<Object> array = new ArrayList<>();
        skipWhitespace();
        if (consume(']')) {
            return array;
        }
        do {
            array.add(readValue());
            skipWhitespace();
        } while (consume(','));
        expect(']');
        return array;
    }

    private String readString() {
        position++;
        StringBuilder builder = new StringBuilder();
        while (position < text.length()) {
            char ch = text.charAt(position++);
            if (ch == '"') {
                return builder.toString();
            }
            if (ch < 0x20) {
                throw error("control character in string");
            }
            if (ch != '\\') {
                builder.append(ch);
                continue;
            }
            if (position >= text.length()) {
                break;
            }
            char escape = text.charAt(position++);
            switch (escape) {
                case '"', '\\', '/' -> builder.append(escape);
                case 'b' -> builder.append('\b');
                case 'f' -> builder.append('\f');
                case 'n' -> builder.append('\n');
                case 'r' -> builder.append('\r');
                case 't' -> builder.append('\t');
                case 'u' -> builder.append(readUnicodeEscape());
                default -> throw error("invalid escape");
            }
        }
        throw error("unterminated string");
    }

    private char readUnicodeEscape() {
        if (position + 4 > text.length()) {
            throw error("invalid unicode escape");
        }
        int value = 0;
        for (int index = 0; index < 4; index++) {
            int digit = Character.digit(text.charAt(position++), 16);
            if (digit < 0) {
                throw error("invalid unicode escape");
            }
            value = value * 16 + digit;
        }
        return (char) value;
    }

    /**
     * Follows the JSON grammar: an optional minus, no leading zeros, an optional fraction and an
     * optional exponent, each with at least one digit.
     */
    private BigDecimal readNumber() {
        int start = position;
        consume('-');
        // A leading zero stands alone: "01" stops after the 0 and fails as text after the value.
        if (!consume('0') && !skipDigits()) {
            throw error("digit expected");
        }
        if (consume('.') && !skipDigits()) {
            throw error("digit expected");
        }
        if (consume('e') || consume('E')) {
            if (!consume('+')) {
                consume('-');
            }
            if (!skipDigits()) {
                throw error("digit expected");
            }
        }
        return new BigDecimal(text.substring(start, position));
    }

    private boolean skipDigits() {
        int start = position;
        while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
            position++;
        }
        return position > start;
    }

    private Object readLiteral(String literal, Object value) {
        if (!text.startsWith(literal, position)) {
            throw error("value expected");
        }
        position += literal.length();
        return value;
    }

    private void skipWhitespace() {
        while (position < text.length()) {
            char ch = text.charAt(position);
            if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
                return;
            }
            position++;
        }
    }

    private boolean consume(char expected) {
        if (position < text.length() && text.charAt(position) == expected) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(char expected) {
        if (!consume(expected)) {
            throw error("'" + expected + "' expected");
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Invalid JSON at offset " + position + ": " + message);
    }
}
