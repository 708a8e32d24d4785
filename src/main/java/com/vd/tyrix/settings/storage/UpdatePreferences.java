/*
 * Persists two update-check values in the shared PreferenceStore.PREFS node: the time of the last
 * automatic check, stored as Instant text, and a version the user chose to skip. Setters remove
 * the key instead of writing an empty value, so the getters then return their defaults.
 */
package com.vd.tyrix.settings.storage;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;

public final class UpdatePreferences {
    private static final String KEY_LAST_AUTOMATIC_CHECK = "update_last_automatic_check";
    private static final String KEY_SKIPPED_VERSION = "update_skipped_version";

    private UpdatePreferences() {
    }

    static List<String> storedKeys() {
        return List.of(
                KEY_LAST_AUTOMATIC_CHECK,
                KEY_SKIPPED_VERSION
        );
    }

    /**
     * Returns null when nothing is stored or the text does not parse as an Instant, so a corrupt
     * value is treated like a missing one.
     */
    public static Instant lastAutomaticCheck() {
        String rawValue = PreferenceStore.PREFS.get(KEY_LAST_AUTOMATIC_CHECK, "");
        if (rawValue.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(rawValue);
        } catch (DateTimeParseException exception) {
            return null;
        }
    }

    public static void setLastAutomaticCheck(Instant instant) {
        if (instant == null) {
            PreferenceStore.PREFS.remove(KEY_LAST_AUTOMATIC_CHECK);
            return;
        }
        PreferenceStore.PREFS.put(KEY_LAST_AUTOMATIC_CHECK, instant.toString());
    }

    public static String skippedVersion() {
        return PreferenceStore.PREFS.get(KEY_SKIPPED_VERSION, "");
    }

    /**
     * Null or blank clears the key; other values are trimmed, so " 1.2 " is stored as "1.2".
     */
    public static void setSkippedVersion(String version) {
        if (version == null || version.isBlank()) {
            PreferenceStore.PREFS.remove(KEY_SKIPPED_VERSION);
            return;
        }
        PreferenceStore.PREFS.put(KEY_SKIPPED_VERSION, version.trim());
    }
}
