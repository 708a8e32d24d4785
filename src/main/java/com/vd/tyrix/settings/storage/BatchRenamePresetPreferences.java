/*
 * Persists named batch rename presets with the same layout as the archive presets: one child node
 * per preset with a random UUID name, plus an order key. Reads sync the node, drop invalid presets
 * and sort by order, then by name ignoring case. A read failure makes savePreset and deletePreset
 * stop without writing. Writes remove every child and rewrite the valid presets with order 0 to
 * n-1. clearPresets also runs when AppPreferences resets all stored values.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.operations.BatchRenameCaseMode;
import com.vd.tyrix.operations.BatchRenameOptions;
import com.vd.tyrix.operations.BatchRenamePreset;
import com.vd.tyrix.operations.BatchRenameSearchMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class BatchRenamePresetPreferences {
    private static final String NODE_BATCH_RENAME_PRESETS = "batch_rename_presets";
    private static final String KEY_ORDER = "order";
    private static final String KEY_NAME = "name";
    private static final String KEY_PATTERN = "pattern";
    private static final String KEY_PRESERVE_EXTENSIONS = "preserve_extensions";
    private static final String KEY_SEARCH_TEXT = "search_text";
    private static final String KEY_REPLACEMENT_TEXT = "replacement_text";
    private static final String KEY_SEARCH_MODE = "search_mode";
    private static final String KEY_CASE_MODE = "case_mode";

    private BatchRenamePresetPreferences() {
    }

    /**
     * A failed read gives the caller an empty list instead of null.
     */
    public static List<BatchRenamePreset> getPresets() {
        List<BatchRenamePreset> presets = readStoredPresets();
        return presets == null ? List.of() : presets;
    }

    private static List<BatchRenamePreset> readStoredPresets() {
        List<StoredPreset> presets = new ArrayList<>();
        Preferences node = presetsNode();
        try {
            // Syncs only this node with the backing store before listing its children. Unlike the
            // archive presets, it does not flush first.
            node.sync();
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                BatchRenamePreset preset = readPreset(child);
                if (preset.valid()) {
                    // A missing order sorts last, and equal orders are broken by name ignoring
                    // case.
                    presets.add(new StoredPreset(preset, child.getInt(KEY_ORDER, Integer.MAX_VALUE)));
                }
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.batch_rename_presets_read_failed", Map.of(), ex);
            return null;
        }
        return presets.stream()
                .sorted(
                        Comparator.comparingInt(StoredPreset::order)
                                .thenComparing(stored -> stored.preset().name(), String.CASE_INSENSITIVE_ORDER)
                )
                .map(StoredPreset::preset)
                .toList();
    }

    public static void savePreset(BatchRenamePreset preset) {
        if (preset == null || !preset.valid()) {
            return;
        }
        List<BatchRenamePreset> stored = readStoredPresets();
        if (stored == null) {
            return;
        }
        List<BatchRenamePreset> presets = new ArrayList<>(stored);
        // Replaces a preset of the same name, ignoring case, and appends it, so the saved preset
        // moves to the end of the order.
        presets.removeIf(existing -> existing.name().equalsIgnoreCase(preset.name()));
        presets.add(preset);
        setPresets(presets);
    }

    public static void deletePreset(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        List<BatchRenamePreset> stored = readStoredPresets();
        if (stored == null) {
            return;
        }
        List<BatchRenamePreset> presets = new ArrayList<>(stored);
        // Only the argument is trimmed, and stored names are matched without trimming.
        presets.removeIf(existing -> existing.name().equalsIgnoreCase(name.trim()));
        setPresets(presets);
    }

    public static void clearPresets() {
        Preferences node = presetsNode();
        clearPresetNodes(node);
        flush(node);
    }

    /**
     * Children are written without their own flushes and persisted by the single flush of the
     * parent, which also covers its descendants.
     */
    static void setPresets(List<BatchRenamePreset> presets) {
        Preferences node = presetsNode();
        clearPresetNodes(node);
        List<BatchRenamePreset> sanitized = presets == null
                ? List.of()
                : presets.stream()
                .filter(candidate -> candidate != null && candidate.valid())
                .toList();
        for (int index = 0; index < sanitized.size(); index++) {
            BatchRenamePreset preset = sanitized.get(index);
            Preferences child = node.node(UUID.randomUUID().toString());
            child.putInt(KEY_ORDER, index);
            writePreset(child, preset);
        }
        flush(node);
    }

    private static BatchRenamePreset readPreset(Preferences child) {
        BatchRenameOptions defaults = BatchRenameOptions.defaults();
        // Each text field falls back to its default only when its key is missing, and a stored
        // empty string is kept as it is.
        BatchRenameOptions options = new BatchRenameOptions(
                child.get(KEY_PATTERN, defaults.pattern()),
                child.getBoolean(KEY_PRESERVE_EXTENSIONS, defaults.preserveFileExtensions()),
                child.get(KEY_SEARCH_TEXT, defaults.searchText()),
                child.get(KEY_REPLACEMENT_TEXT, defaults.replacementText()),
                searchMode(child.get(KEY_SEARCH_MODE, defaults.searchMode().name())),
                caseMode(child.get(KEY_CASE_MODE, defaults.caseMode().name()))
        );
        // An unnamed child yields name "", and whether it survives depends on valid() in
        // readStoredPresets.
        return new BatchRenamePreset(child.get(KEY_NAME, ""), options);
    }

    private static void writePreset(Preferences child, BatchRenamePreset preset) {
        BatchRenameOptions options = preset.options();
        child.put(KEY_NAME, preset.name());
        child.put(KEY_PATTERN, options.pattern());
        child.putBoolean(KEY_PRESERVE_EXTENSIONS, options.preserveFileExtensions());
        child.put(KEY_SEARCH_TEXT, options.searchText());
        child.put(KEY_REPLACEMENT_TEXT, options.replacementText());
        child.put(KEY_SEARCH_MODE, options.searchMode().name());
        child.put(KEY_CASE_MODE, options.caseMode().name());
    }

    /**
     * Matches the exact constant name with no trimming or case change, so "literal" falls back to
     * LITERAL.
     */
    private static BatchRenameSearchMode searchMode(String value) {
        try {
            return BatchRenameSearchMode.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return BatchRenameSearchMode.LITERAL;
        }
    }

    /**
     * Any text that is not an exact constant name falls back to NONE.
     */
    private static BatchRenameCaseMode caseMode(String value) {
        try {
            return BatchRenameCaseMode.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return BatchRenameCaseMode.NONE;
        }
    }

    private static Preferences presetsNode() {
        return PreferenceStore.PREFS.node(NODE_BATCH_RENAME_PRESETS);
    }

    private static void clearPresetNodes(Preferences node) {
        try {
            for (String childName : node.childrenNames()) {
                node.node(childName).removeNode();
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.batch_rename_presets_clear_failed", Map.of(), ex);
        }
    }

    private static void flush(Preferences node) {
        try {
            // Preferences.flush writes this node and all of its descendants, so one call covers
            // every child written in setPresets.
            node.flush();
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.batch_rename_presets_flush_failed", Map.of(), ex);
        }
    }

    /**
     * Holds a preset with its stored order only while sorting.
     */
    private record StoredPreset(BatchRenamePreset preset, int order) {
    }
}
