/*
 * Stores named search presets as children of the search_presets node; each child holds an order
 * index plus every SearchPresetOptions field. Child nodes get random UUID names, so a preset is
 * found by its stored name, not by its node name. savePreset and deletePreset read the whole list,
 * edit it in memory by matching names without regard to case, and hand it to setPresets, which
 * deletes all children and rewrites them with order 0, 1, 2 and so on. readStoredPresets returns
 * null when the backing store fails; the mutators then do nothing, so a failed read cannot lead to
 * a rewrite that drops stored presets.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.operations.EntrySearchService;
import com.vd.tyrix.operations.SearchPreset;
import com.vd.tyrix.operations.SearchPresetOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import static com.vd.tyrix.settings.storage.PreferenceStore.PREFS;
import static com.vd.tyrix.settings.storage.PreferenceStore.flushTree;
import static com.vd.tyrix.settings.storage.PreferenceStore.syncTree;

/**
 * Persists named search presets in a Preferences node.
 */
public final class SearchPresetPreferences {

    private static final String NODE_SEARCH_PRESETS = "search_presets";

    /**
     * Position the preset held in the list given to setPresets; it is the primary sort key on
     * read.
     */
    private static final String KEY_ORDER = "order";
    private static final String KEY_NAME = "name";
    private static final String KEY_NAME_PATTERN = "name_pattern";
    private static final String KEY_CURRENT_FOLDER = "current_folder";
    private static final String KEY_DOCUMENTS = "documents";
    private static final String KEY_DOWNLOADS = "downloads";
    private static final String KEY_DESKTOP = "desktop";
    private static final String KEY_HOME = "home";
    private static final String KEY_CURRENT_DRIVE = "current_drive";
    private static final String KEY_ALL_LOCAL_DRIVES = "all_local_drives";
    private static final String KEY_CONTENT_SEARCH_ENABLED = "content_search_enabled";
    private static final String KEY_CONTENT_TEXT = "content_text";
    private static final String KEY_INCLUDE_ARCHIVES = "include_archives";
    private static final String KEY_PATTERN_MODE = "pattern_mode";
    private static final String KEY_CASE_SENSITIVE = "case_sensitive";
    private static final String KEY_TYPE_FILTER = "type_filter";
    private static final String KEY_MIN_SIZE_TEXT = "min_size_text";
    private static final String KEY_MAX_SIZE_TEXT = "max_size_text";
    private static final String KEY_MODIFIED_FROM_TEXT = "modified_from_text";
    private static final String KEY_MODIFIED_TO_TEXT = "modified_to_text";
    private static final String KEY_EXCLUDE_PATTERNS_TEXT = "exclude_patterns_text";
    private static final String KEY_MAX_DEPTH_TEXT = "max_depth_text";

    private SearchPresetPreferences() {
    }

    /**
     * Turns the read-failure null into an empty list for outside callers.
     */
    public static List<SearchPreset> getPresets() {
        List<SearchPreset> presets = readStoredPresets();
        return presets == null ? List.of() : presets;
    }

    /**
     * Returns null rather than an empty list on a backing-store failure, so callers can tell a
     * failed read from having no presets.
     */
    private static List<SearchPreset> readStoredPresets() {
        List<StoredPreset> presets = new ArrayList<>();
        Preferences prefs = presetsNode();
        try {
            flushTree(prefs);
            syncTree(prefs);
            for (String childName : prefs.childrenNames()) {
                Preferences child = prefs.node(childName);
                SearchPreset preset = readPreset(child);
                // Only presets that pass valid() are kept. A child with no order key gets
                // Integer.MAX_VALUE and so sorts after every ordered one.
                if (preset.valid()) {
                    presets.add(new StoredPreset(preset, child.getInt(KEY_ORDER, Integer.MAX_VALUE)));
                }
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.search_presets_read_failed", Map.of(), ex);
            return null;
        }
        // Sorts by stored order, then by name ignoring case. For example, two children that both
        // lack an order end up in name order.
        return presets.stream()
                .sorted(Comparator.comparingInt(StoredPreset::order)
                        .thenComparing(stored -> stored.preset().name(), String.CASE_INSENSITIVE_ORDER))
                .map(StoredPreset::preset)
                .toList();
    }

    /**
     * Null or invalid presets and failed reads leave storage untouched. Otherwise any preset with
     * the same name, ignoring case, is replaced, and the new one is appended, so a re-saved preset
     * moves to the end of the order.
     */
    public static void savePreset(SearchPreset preset) {
        if (preset == null || !preset.valid()) {
            return;
        }
        List<SearchPreset> stored = readStoredPresets();
        if (stored == null) {
            return;
        }
        List<SearchPreset> presets = new ArrayList<>(stored);
        presets.removeIf(existing -> existing.name().equalsIgnoreCase(preset.name()));
        presets.add(preset);
        setPresets(presets);
    }

    /**
     * A blank name is ignored. The argument is trimmed and then compared with each stored name
     * ignoring case, so " Report " removes a preset named "report". The whole list is rewritten
     * under new node names even when nothing matches.
     */
    public static void deletePreset(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        List<SearchPreset> stored = readStoredPresets();
        if (stored == null) {
            return;
        }
        List<SearchPreset> presets = new ArrayList<>(stored);
        presets.removeIf(existing -> existing.name().equalsIgnoreCase(name.trim()));
        setPresets(presets);
    }

    /**
     * Does not read the presets first, so it proceeds even when a read would have failed; any
     * failure while removing children is logged.
     */
    public static void clearPresets() {
        Preferences prefs = presetsNode();
        clearPresetNodes(prefs);
        flush(prefs);
    }

    /**
     * Package-private bulk replace. It deletes all existing children, then writes the non-null,
     * valid presets with order equal to their list index: [A, B] stores A with order 0 and B with
     * order 1. A null list just clears the node.
     */
    static void setPresets(List<SearchPreset> presets) {
        Preferences prefs = presetsNode();
        clearPresetNodes(prefs);
        List<SearchPreset> sanitized = presets == null ? List.of() : presets.stream()
                .filter(preset -> preset != null && preset.valid())
                .toList();
        for (int index = 0; index < sanitized.size(); index++) {
            SearchPreset preset = sanitized.get(index);
            // The node name only has to be unique; identity comes from the stored name and
            // position from KEY_ORDER.
            Preferences child = prefs.node(UUID.randomUUID().toString());
            child.putInt(KEY_ORDER, index);
            writePreset(child, preset);
            flush(child);
        }
        flush(prefs);
    }

    /**
     * Each missing key falls back to the matching value from SearchPresetOptions.defaults(), and
     * an absent name reads as an empty string.
     */
    private static SearchPreset readPreset(Preferences child) {
        SearchPresetOptions defaults = SearchPresetOptions.defaults();
        SearchPresetOptions options = new SearchPresetOptions(
                child.get(KEY_NAME_PATTERN, defaults.namePattern()),
                child.getBoolean(KEY_CURRENT_FOLDER, defaults.currentFolder()),
                child.getBoolean(KEY_DOCUMENTS, defaults.documents()),
                child.getBoolean(KEY_DOWNLOADS, defaults.downloads()),
                child.getBoolean(KEY_DESKTOP, defaults.desktop()),
                child.getBoolean(KEY_HOME, defaults.home()),
                child.getBoolean(KEY_CURRENT_DRIVE, defaults.currentDrive()),
                child.getBoolean(KEY_ALL_LOCAL_DRIVES, defaults.allLocalDrives()),
                child.getBoolean(KEY_CONTENT_SEARCH_ENABLED, defaults.contentSearchEnabled()),
                child.get(KEY_CONTENT_TEXT, defaults.contentText()),
                child.getBoolean(KEY_INCLUDE_ARCHIVES, defaults.includeArchives()),
                patternMode(child.get(KEY_PATTERN_MODE, defaults.patternMode().name())),
                child.getBoolean(KEY_CASE_SENSITIVE, defaults.caseSensitive()),
                typeFilter(child.get(KEY_TYPE_FILTER, defaults.typeFilter().name())),
                child.get(KEY_MIN_SIZE_TEXT, defaults.minSizeText()),
                child.get(KEY_MAX_SIZE_TEXT, defaults.maxSizeText()),
                child.get(KEY_MODIFIED_FROM_TEXT, defaults.modifiedFromText()),
                child.get(KEY_MODIFIED_TO_TEXT, defaults.modifiedToText()),
                child.get(KEY_EXCLUDE_PATTERNS_TEXT, defaults.excludePatternsText()),
                child.get(KEY_MAX_DEPTH_TEXT, defaults.maxDepthText()));
        return new SearchPreset(child.get(KEY_NAME, ""), options);
    }

    /**
     * Writes exactly the keys that readPreset reads, storing the enums by constant name.
     * Preferences.put throws NullPointerException on a null value, so the name and the text
     * options must be non-null.
     */
    private static void writePreset(Preferences child, SearchPreset preset) {
        SearchPresetOptions options = preset.options();
        child.put(KEY_NAME, preset.name());
        child.put(KEY_NAME_PATTERN, options.namePattern());
        child.putBoolean(KEY_CURRENT_FOLDER, options.currentFolder());
        child.putBoolean(KEY_DOCUMENTS, options.documents());
        child.putBoolean(KEY_DOWNLOADS, options.downloads());
        child.putBoolean(KEY_DESKTOP, options.desktop());
        child.putBoolean(KEY_HOME, options.home());
        child.putBoolean(KEY_CURRENT_DRIVE, options.currentDrive());
        child.putBoolean(KEY_ALL_LOCAL_DRIVES, options.allLocalDrives());
        child.putBoolean(KEY_CONTENT_SEARCH_ENABLED, options.contentSearchEnabled());
        child.put(KEY_CONTENT_TEXT, options.contentText());
        child.putBoolean(KEY_INCLUDE_ARCHIVES, options.includeArchives());
        child.put(KEY_PATTERN_MODE, options.patternMode().name());
        child.putBoolean(KEY_CASE_SENSITIVE, options.caseSensitive());
        child.put(KEY_TYPE_FILTER, options.typeFilter().name());
        child.put(KEY_MIN_SIZE_TEXT, options.minSizeText());
        child.put(KEY_MAX_SIZE_TEXT, options.maxSizeText());
        child.put(KEY_MODIFIED_FROM_TEXT, options.modifiedFromText());
        child.put(KEY_MODIFIED_TO_TEXT, options.modifiedToText());
        child.put(KEY_EXCLUDE_PATTERNS_TEXT, options.excludePatternsText());
        child.put(KEY_MAX_DEPTH_TEXT, options.maxDepthText());
    }

    /**
     * An unknown or differently cased constant name falls back to WILDCARD instead of failing the
     * whole load, because valueOf is case-sensitive.
     */
    private static EntrySearchService.PatternMode patternMode(String value) {
        try {
            return EntrySearchService.PatternMode.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return EntrySearchService.PatternMode.WILDCARD;
        }
    }

    /**
     * Applies the same fallback to the entry type filter, using ANY.
     */
    private static EntrySearchService.EntryTypeFilter typeFilter(String value) {
        try {
            return EntrySearchService.EntryTypeFilter.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return EntrySearchService.EntryTypeFilter.ANY;
        }
    }

    private static Preferences presetsNode() {
        return PREFS.node(NODE_SEARCH_PRESETS);
    }

    /**
     * Shared by clearPresets and setPresets; keeps the presets node itself. A failure part way is
     * logged, and the children not yet removed stay.
     */
    private static void clearPresetNodes(Preferences prefs) {
        try {
            for (String childName : prefs.childrenNames()) {
                prefs.node(childName).removeNode();
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.search_presets_clear_failed", Map.of(), ex);
        }
    }

    /**
     * Lets the write paths log a flushTree failure instead of throwing BackingStoreException.
     */
    private static void flush(Preferences prefs) {
        try {
            flushTree(prefs);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.search_presets_flush_failed", Map.of(), ex);
        }
    }

    /**
     * Carries a preset's stored order only long enough to sort in readStoredPresets.
     */
    private record StoredPreset(SearchPreset preset, int order) {
    }
}
