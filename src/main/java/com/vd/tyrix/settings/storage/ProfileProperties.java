package com.vd.tyrix.settings.storage;

import java.util.Locale;
import java.util.Properties;

/**
 * Writes and reads the typed values of the profile sections. Readers never throw: a missing or
 * unreadable value gives the caller's fallback.
 */
final class ProfileProperties {

    private ProfileProperties() {
    }

    /**
     * A null value is left out, so reading the key back gives null.
     */
    static void put(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    static int intValue(Properties properties, String key, int fallback) {
        Integer value = intObject(properties, key);
        return value == null ? fallback : value;
    }

    /**
     * Missing, blank or non-numeric text gives null.
     */
    static Integer intObject(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Only "true" and "false", trimmed and in any case, are read; anything else gives the
     * fallback.
     */
    static boolean booleanValue(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "true" -> true;
            case "false" -> false;
            default -> fallback;
        };
    }

    static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
