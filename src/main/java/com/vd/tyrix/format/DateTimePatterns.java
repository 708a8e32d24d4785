/*
 * Builds and validates date-time patterns for display. A blank or invalid pattern is replaced by a
 * default: the format locale's short date pattern rewritten to numeric fields, plus the fixed time
 * "HH:mm:ss". widestSample runs its input through normalizeDateTimePattern first, so it never
 * works on an invalid pattern.
 */
package com.vd.tyrix.format;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class DateTimePatterns {

    /**
     * Used when the locale gives no SimpleDateFormat pattern or when rewriting leaves nothing.
     */
    private static final String FALLBACK_NUMERIC_DATE_PATTERN = "yyyy-MM-dd";
    private static final String NUMERIC_TIME_PATTERN = "HH:mm:ss";

    private DateTimePatterns() {
    }

    public static String defaultLocalizedNumericDateTimePattern() {
        return localizedNumericDatePattern() + " " + NUMERIC_TIME_PATTERN;
    }

    public static String normalizeDateTimePattern(String pattern) {
        String normalized = pattern == null ? "" : pattern.trim();
        if (normalized.isBlank()) {
            return defaultLocalizedNumericDateTimePattern();
        }
        try {
            // Parsed only to validate it; ofPattern throws IllegalArgumentException for an invalid
            // pattern, and the formatter is discarded.
            DateTimeFormatter.ofPattern(normalized);
            return normalized;
        } catch (IllegalArgumentException ex) {
            return defaultLocalizedNumericDateTimePattern();
        }
    }

    // Replaces every pattern letter with '8' to get a sample text for width measurement.
    public static String widestSample(String pattern) {
        String normalized = normalizeDateTimePattern(pattern);
        StringBuilder sample = new StringBuilder(normalized.length());
        // Example: "dd.MM.yyyy HH:mm" becomes "88.88.8888 88:88", with separators kept as they
        // are.
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (Character.isLetter(ch)) {
                sample.append('8');
            } else {
                sample.append(ch);
            }
        }
        return sample.toString();
    }

    public static Locale formatLocale() {
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        // Falls back to the JVM default locale when the format-category locale is null.
        return locale == null ? Locale.getDefault() : locale;
    }

    private static String localizedNumericDatePattern() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, formatLocale());
        // Only a SimpleDateFormat exposes its pattern through toPattern, so any other DateFormat
        // type gets the fallback.
        if (dateFormat instanceof SimpleDateFormat simpleDateFormat) {
            return normalizeNumericDatePattern(simpleDateFormat.toPattern());
        }
        return FALLBACK_NUMERIC_DATE_PATTERN;
    }

    private static String normalizeNumericDatePattern(String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return FALLBACK_NUMERIC_DATE_PATTERN;
        }

        StringBuilder normalized = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char ch = pattern.charAt(i);
            if (Character.isLetter(ch)) {
                // Consumes the whole run of one letter, so the run length in the source is
                // ignored: "M/d/yy" becomes "MM/dd/yyyy".
                int j = i;
                while (j < pattern.length() && pattern.charAt(j) == ch) {
                    j++;
                }
                String replacement = switch (ch) {
                    case 'd' -> "dd";
                    case 'M', 'L' -> "MM";
                    case 'y' -> "yyyy";
                    case 'Y' -> "yyyy";
                    // Any other letter, such as an era or weekday field, is dropped.
                    default -> "";
                };
                normalized.append(replacement);
                i = j;
                continue;
            }
            // Whitespace is dropped, so "d. M. yy" becomes "dd.MM.yyyy".
            if (!Character.isWhitespace(ch)) {
                normalized.append(ch);
            }
            i++;
        }
        return normalized.isEmpty() ? FALLBACK_NUMERIC_DATE_PATTERN : normalized.toString();
    }
}
