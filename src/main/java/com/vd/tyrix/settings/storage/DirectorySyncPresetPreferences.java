/*
 * Stores named directory-sync presets as child nodes under one preferences node, each holding
 * name, direction, mode, filter and an integer order. Reads keep only presets that report valid
 * and sort them by order, then by name. Every write goes through setPresets, which deletes all
 * children and writes the whole list back. So savePreset and deletePreset read the full list, edit
 * it in memory and rewrite it, and both stop without writing when the read fails.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.operations.DirectorySyncDirection;
import com.vd.tyrix.operations.DirectorySyncMode;
import com.vd.tyrix.operations.DirectorySyncPreset;
import com.vd.tyrix.operations.DirectorySyncPresetOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class DirectorySyncPresetPreferences {

    private static final String NODE_DIRECTORY_SYNC_PRESETS = "directory_sync_presets";
    private static final String KEY_ORDER = "order";
    private static final String KEY_NAME = "name";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_MODE = "mode";
    private static final String KEY_FILTER = "filter";

    private DirectorySyncPresetPreferences() {}

    /**
     * A failed read (null) reaches callers as an empty list; the null stays internal so writers
     * can tell a failure from having no presets.
     */
    public static List<DirectorySyncPreset> getPresets() {
        List<DirectorySyncPreset> presets = readStoredPresets();
        return presets == null ? List.of() : presets;
    }

    /**
     * Returns null rather than an empty list when the backing store fails, so writers skip a
     * rewrite that would otherwise clear every stored preset.
     */
    private static List<DirectorySyncPreset> readStoredPresets() {
        List<StoredPreset> presets = new ArrayList<>();
        Preferences node = presetsNode();

        try {
            // flushTree runs before syncTree; an exception from either, or from listing children,
            // ends the read with null.
            PreferenceStore.flushTree(node);
            PreferenceStore.syncTree(node);
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                DirectorySyncPreset preset = readPreset(child);
                if (preset.valid()) {
                    // A child without an order key gets Integer.MAX_VALUE, so it sorts after every
                    // ordered preset.
                    presets.add(new StoredPreset(preset, child.getInt(KEY_ORDER, Integer.MAX_VALUE)));
                }
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.directory_sync_presets_read_failed", Map.of(), ex);
            return null;
        }

        // Equal orders fall back to a case-insensitive name compare: orders 0, 0 and missing with
        // names "b", "A", "c" come out A, b, c.
        return presets.stream()
                .sorted(Comparator.comparingInt(StoredPreset::order)
                        .thenComparing(stored -> stored.preset().name(), String.CASE_INSENSITIVE_ORDER))
                .map(StoredPreset::preset)
                .toList();
    }

    public static void savePreset(DirectorySyncPreset preset) {
        if (preset == null || !preset.valid()) {
            return;
        }
        List<DirectorySyncPreset> stored = readStoredPresets();
        if (stored == null) {
            return;
        }
        List<DirectorySyncPreset> presets = new ArrayList<>(stored);
        // Names match ignoring case, and the saved preset goes to the end: stored A(0), B(1) plus
        // a new "a" is rewritten as B(0), a(1).
        presets.removeIf(existing -> existing.name().equalsIgnoreCase(preset.name()));
        presets.add(preset);
        setPresets(presets);
    }

    public static void deletePreset(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        List<DirectorySyncPreset> stored = readStoredPresets();
        if (stored == null) {
            return;
        }
        List<DirectorySyncPreset> presets = new ArrayList<>(stored);
        // Only the argument is trimmed; stored names are compared as read.
        presets.removeIf(existing -> existing.name().equalsIgnoreCase(name.trim()));
        setPresets(presets);
    }

    public static void clearPresets() {
        Preferences node = presetsNode();
        clearPresetNodes(node);
        flush(node);
    }

    /**
     * Removes all children before writing, so the given list becomes the entire stored set; a null
     * list leaves the node empty.
     */
    static void setPresets(List<DirectorySyncPreset> presets) {
        Preferences node = presetsNode();
        clearPresetNodes(node);

        // Null and invalid entries are dropped before numbering, so orders stay consecutive: [A,
        // invalid, B] stores A as 0 and B as 1.
        List<DirectorySyncPreset> sanitized = presets == null
                ? List.of()
                : presets.stream()
                        .filter(candidate -> candidate != null && candidate.valid())
                        .toList();

        for (int index = 0; index < sanitized.size(); index++) {
            DirectorySyncPreset preset = sanitized.get(index);
            // Child names are new random UUIDs on every rewrite, so they do not identify a preset
            // across saves; only KEY_ORDER keeps the sequence.
            Preferences child = node.node(UUID.randomUUID().toString());
            child.putInt(KEY_ORDER, index);
            writePreset(child, preset);
            flush(child);
        }

        flush(node);
    }

    private static DirectorySyncPreset readPreset(Preferences child) {
        DirectorySyncPresetOptions defaults = DirectorySyncPresetOptions.defaults();
        DirectorySyncPresetOptions options = new DirectorySyncPresetOptions(
                enumValue(DirectorySyncDirection.class, child.get(KEY_DIRECTION, defaults.direction().name()), defaults.direction()),
                enumValue(DirectorySyncMode.class, child.get(KEY_MODE, defaults.mode().name()), defaults.mode()),
                child.get(KEY_FILTER, defaults.filterName())
        );
        return new DirectorySyncPreset(child.get(KEY_NAME, ""), options);
    }

    private static void writePreset(Preferences child, DirectorySyncPreset preset) {
        DirectorySyncPresetOptions options = preset.options();
        child.put(KEY_NAME, preset.name());
        child.put(KEY_DIRECTION, options.direction().name());
        child.put(KEY_MODE, options.mode().name());
        child.put(KEY_FILTER, options.filterName());
    }

    /**
     * Trims and upper-cases with Locale.ROOT before Enum.valueOf, so case and surrounding spaces
     * do not matter; null, blank or unknown text returns the fallback instead of throwing.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    private static Preferences presetsNode() {
        return PreferenceStore.PREFS.node(NODE_DIRECTORY_SYNC_PRESETS);
    }

    private static void clearPresetNodes(Preferences node) {
        try {
            for (String childName : node.childrenNames()) {
                node.node(childName).removeNode();
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.directory_sync_presets_clear_failed", Map.of(), ex);
        }
    }

    private static void flush(Preferences node) {
        try {
            PreferenceStore.flushTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.directory_sync_presets_flush_failed", Map.of(), ex);
        }
    }

    private record StoredPreset(DirectorySyncPreset preset, int order) {
    }
}
