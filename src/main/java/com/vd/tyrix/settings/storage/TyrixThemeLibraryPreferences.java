/*
 * Keeps a library of themes under one preferences node, one child per theme, holding an order
 * index and the theme's JSON split into chunks of at most 7,000 characters. Reading flushes and
 * syncs the node, rebuilds and parses each child, drops any that fail to parse or validate, and
 * sorts by stored order, then by name. Saving or deleting one theme loads the whole list, edits it
 * in memory and rewrites it through setThemes. setThemes deletes every child and recreates them
 * under new random UUID names, with the order equal to list position.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.settings.model.TyrixTheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class TyrixThemeLibraryPreferences {
    private static final String NODE_THEMES = "tyrix_themes";
    private static final String KEY_ORDER = "order";
    private static final String KEY_PAYLOAD_CHUNK_COUNT = "payload_chunk_count";
    private static final String KEY_PAYLOAD_CHUNK_PREFIX = "payload.";
    /**
     * Keeps each chunk below Preferences.MAX_VALUE_LENGTH (8,192 characters), the limit put
     * enforces on a single value.
     */
    private static final int PAYLOAD_CHUNK_LENGTH = 7_000;
    private static final TyrixThemeTransferService TRANSFER_SERVICE = new TyrixThemeTransferService();

    private TyrixThemeLibraryPreferences() {
    }

    public static List<TyrixTheme> getThemes() {
        List<TyrixTheme> themes = loadThemes();
        // loadThemes returns null when the read fails; public callers get an empty list either
        // way.
        return themes == null ? List.of() : themes;
    }

    private static List<TyrixTheme> loadThemes() {
        List<StoredTheme> themes = new ArrayList<>();
        Preferences node = themesNode();
        try {
            PreferenceStore.flushTree(node);
            PreferenceStore.syncTree(node);
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                TyrixTheme theme = readTheme(child);
                if (theme == null || !theme.valid()) {
                    continue;
                }
                // A child with no order key sorts after all ordered ones because it gets
                // Integer.MAX_VALUE.
                themes.add(new StoredTheme(theme, child.getInt(KEY_ORDER, Integer.MAX_VALUE)));
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.tyrix_theme_library_read_failed", Map.of(), ex);
            // Returns null instead of an empty list so saveTheme and deleteTheme can tell a failed
            // read from an empty library and skip the rewrite.
            return null;
        }
        return themes.stream()
                .sorted(Comparator.comparingInt(StoredTheme::order)
                        .thenComparing(stored -> stored.theme().name(), String.CASE_INSENSITIVE_ORDER))
                .map(StoredTheme::theme)
                .toList();
    }

    public static void saveTheme(TyrixTheme theme) {
        if (theme == null || !theme.valid()) {
            return;
        }
        List<TyrixTheme> stored = loadThemes();
        if (stored == null) {
            return;
        }
        List<TyrixTheme> themes = new ArrayList<>(stored);
        // Replaces by id: any stored theme with the same id is removed and the new one is
        // appended, so saving moves that theme to the last position.
        themes.removeIf(existing -> existing.id().equals(theme.id()));
        themes.add(theme);
        setThemes(themes);
    }

    public static void deleteTheme(String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        List<TyrixTheme> stored = loadThemes();
        if (stored == null) {
            return;
        }
        List<TyrixTheme> themes = new ArrayList<>(stored);
        // Only the argument is trimmed; stored ids are compared as they are.
        themes.removeIf(theme -> theme.id().equals(id.trim()));
        setThemes(themes);
    }

    public static void clearThemes() {
        Preferences node = themesNode();
        clearThemeNodes(node);
        flush(node);
    }

    /**
     * Null and invalid entries are filtered out before numbering, so the stored orders run 0, 1, 2
     * with no gaps. Because children get fresh random names on every call, node names do not stay
     * the same from one save to the next.
     */
    static void setThemes(List<TyrixTheme> themes) {
        Preferences node = themesNode();
        clearThemeNodes(node);
        List<TyrixTheme> sanitized = themes == null
                ? List.of()
                : themes.stream().filter(candidate -> candidate != null && candidate.valid()).toList();
        for (int index = 0; index < sanitized.size(); index++) {
            TyrixTheme theme = sanitized.get(index);
            Preferences child = node.node(UUID.randomUUID().toString());
            child.putInt(KEY_ORDER, index);
            writeTheme(child, theme);
            flush(child);
        }
        flush(node);
    }

    private static TyrixTheme readTheme(Preferences child) {
        int chunkCount = child.getInt(KEY_PAYLOAD_CHUNK_COUNT, 0);
        // A missing or zero chunk count, or any missing chunk, makes the child unreadable; it
        // returns null and loadThemes skips it.
        if (chunkCount <= 0) {
            return null;
        }
        StringBuilder payload = new StringBuilder();
        for (int index = 0; index < chunkCount; index++) {
            String chunk = child.get(KEY_PAYLOAD_CHUNK_PREFIX + index, null);
            if (chunk == null) {
                return null;
            }
            payload.append(chunk);
        }
        try {
            return TRANSFER_SERVICE.fromJson(payload.toString());
        } catch (TyrixThemeException ex) {
            DiagnosticsLog.warn("prefs.tyrix_theme_library_theme_invalid", Map.of(), ex);
            return null;
        }
    }

    private static void writeTheme(Preferences child, TyrixTheme theme) {
        try {
            String payload = TRANSFER_SERVICE.toJson(theme);
            // Ceiling division. Example: a 15,000-character payload gives (15,000 + 6,999) / 7,000
            // = 3 chunks of 7,000, 7,000 and 1,000 characters.
            int chunkCount = (payload.length() + PAYLOAD_CHUNK_LENGTH - 1) / PAYLOAD_CHUNK_LENGTH;
            child.putInt(KEY_PAYLOAD_CHUNK_COUNT, chunkCount);
            for (int index = 0; index < chunkCount; index++) {
                int from = index * PAYLOAD_CHUNK_LENGTH;
                int to = Math.min(payload.length(), from + PAYLOAD_CHUNK_LENGTH);
                child.put(KEY_PAYLOAD_CHUNK_PREFIX + index, payload.substring(from, to));
            }
        } catch (TyrixThemeException ex) {
            // toJson fails before any key is written here, so the child holds only its order key
            // and is skipped on the next read.
            DiagnosticsLog.warn("prefs.tyrix_theme_library_theme_write_failed", Map.of(), ex);
        }
    }

    private static Preferences themesNode() {
        return PreferenceStore.PREFS.node(NODE_THEMES);
    }

    private static void clearThemeNodes(Preferences node) {
        try {
            for (String childName : node.childrenNames()) {
                node.node(childName).removeNode();
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.tyrix_theme_library_clear_failed", Map.of(), ex);
        }
    }

    private static void flush(Preferences node) {
        try {
            PreferenceStore.flushTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.tyrix_theme_library_flush_failed", Map.of(), ex);
        }
    }

    private record StoredTheme(TyrixTheme theme, int order) {
    }
}
