/*
 * Persists named archive creation presets, each as a child node with a random UUID name under one
 * preferences node. A read flushes and syncs the tree, skips invalid presets and sorts the rest by
 * stored order, then by name ignoring case. A failed read returns null internally, and savePreset
 * and deletePreset then stop so they never rewrite the set from a partial list. Every write
 * replaces the whole set: all children are removed and the valid presets are written again with
 * order 0 to n-1.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.operations.archive.ArchiveCompressionLevel;
import com.vd.tyrix.operations.archive.ArchiveCompressionMethod;
import com.vd.tyrix.operations.archive.ArchiveCreatePreset;
import com.vd.tyrix.operations.archive.ArchiveCreatePresetOptions;
import com.vd.tyrix.operations.archive.ArchiveEncryption;
import com.vd.tyrix.operations.archive.ArchiveFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class ArchiveCreatePresetPreferences {
    private static final String NODE_ARCHIVE_CREATE_PRESETS = "archive_create_presets";
    private static final String KEY_ORDER = "order";
    private static final String KEY_NAME = "name";
    private static final String KEY_FORMAT = "format";
    private static final String KEY_COMPRESSION_METHOD = "compression_method";
    private static final String KEY_COMPRESSION_LEVEL = "compression_level";
    private static final String KEY_ENCRYPTION = "encryption";
    private static final String KEY_INCLUDE_ROOT_FOLDER = "include_root_folder";
    private static final String KEY_SPLIT_SIZE_BYTES = "split_size_bytes";

    private ArchiveCreatePresetPreferences() {
    }

    /**
     * A read failure gives the caller an empty list, not null.
     */
    public static List<ArchiveCreatePreset> getPresets() {
        List<ArchiveCreatePreset> presets = readStoredPresets();
        return presets == null ? List.of() : presets;
    }

    private static List<ArchiveCreatePreset> readStoredPresets() {
        List<StoredPreset> presets = new ArrayList<>();
        Preferences node = presetsNode();
        try {
            // Pending local writes are flushed before syncing, so the child listing reflects both
            // this process's changes and the backing store.
            PreferenceStore.flushTree(node);
            PreferenceStore.syncTree(node);
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                ArchiveCreatePreset preset = readPreset(child);
                if (preset.valid()) {
                    // A child without an order sorts after all ordered ones. Orders 0, missing
                    // "beta" and missing "Alpha" sort as the order-0 preset, then "Alpha", then
                    // "beta".
                    presets.add(new StoredPreset(preset, child.getInt(KEY_ORDER, Integer.MAX_VALUE)));
                }
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.archive_create_presets_read_failed", Map.of(), ex);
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

    public static void savePreset(ArchiveCreatePreset preset) {
        if (preset == null || !preset.valid()) {
            return;
        }
        List<ArchiveCreatePreset> stored = readStoredPresets();
        if (stored == null) {
            return;
        }
        List<ArchiveCreatePreset> presets = new ArrayList<>(stored);
        // An existing preset with the same name, ignoring case, is replaced, and the new one is
        // appended, so it gets the highest order. Stored [A(0), B(1)] plus a new "a" gives [B(0),
        // a(1)].
        presets.removeIf(existing -> existing.name().equalsIgnoreCase(preset.name()));
        presets.add(preset);
        setPresets(presets);
    }

    public static void deletePreset(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        List<ArchiveCreatePreset> stored = readStoredPresets();
        if (stored == null) {
            return;
        }
        List<ArchiveCreatePreset> presets = new ArrayList<>(stored);
        // The argument is trimmed before the case-insensitive match, but the stored names are
        // compared as they are.
        presets.removeIf(existing -> existing.name().equalsIgnoreCase(name.trim()));
        setPresets(presets);
    }

    public static void clearPresets() {
        Preferences node = presetsNode();
        clearPresetNodes(node);
        flush(node);
    }

    /**
     * Old children are removed before the input is filtered, so null input or input with only
     * invalid presets leaves the node empty.
     */
    static void setPresets(List<ArchiveCreatePreset> presets) {
        Preferences node = presetsNode();
        clearPresetNodes(node);
        List<ArchiveCreatePreset> sanitized = presets == null
                ? List.of()
                : presets.stream()
                .filter(candidate -> candidate != null && candidate.valid())
                .toList();
        for (int index = 0; index < sanitized.size(); index++) {
            ArchiveCreatePreset preset = sanitized.get(index);
            // Child names carry no meaning, and the list position is kept only in KEY_ORDER.
            Preferences child = node.node(UUID.randomUUID().toString());
            child.putInt(KEY_ORDER, index);
            writePreset(child, preset);
            // Each child is flushed on its own, and the parent is flushed after the loop.
            flush(child);
        }
        flush(node);
    }

    private static ArchiveCreatePreset readPreset(Preferences child) {
        ArchiveCreatePresetOptions defaults = ArchiveCreatePresetOptions.defaults();
        ArchiveFormat format = enumValue(
                ArchiveFormat.class,
                child.get(KEY_FORMAT, defaults.format().name()),
                defaults.format()
        );
        // Unknown or blank enum text falls back to the defaults, except the compression method,
        // which falls back to the default for the format just read rather than the global default.
        ArchiveCreatePresetOptions options = new ArchiveCreatePresetOptions(
                format,
                enumValue(
                        ArchiveCompressionMethod.class,
                        child.get(KEY_COMPRESSION_METHOD, defaults.compressionMethod().name()),
                        ArchiveCompressionMethod.defaultFor(format)
                ),
                enumValue(
                        ArchiveCompressionLevel.class,
                        child.get(KEY_COMPRESSION_LEVEL, defaults.compressionLevel().name()),
                        defaults.compressionLevel()
                ),
                enumValue(
                        ArchiveEncryption.class,
                        child.get(KEY_ENCRYPTION, defaults.encryption().name()),
                        defaults.encryption()
                ),
                child.getBoolean(KEY_INCLUDE_ROOT_FOLDER, defaults.includeRootFolder()),
                longValue(child.get(KEY_SPLIT_SIZE_BYTES, null))
        );
        // A missing name becomes "", and readStoredPresets then drops the preset if valid()
        // rejects it.
        return new ArchiveCreatePreset(child.get(KEY_NAME, ""), options);
    }

    private static void writePreset(Preferences child, ArchiveCreatePreset preset) {
        ArchiveCreatePresetOptions options = preset.options();
        child.put(KEY_NAME, preset.name());
        child.put(KEY_FORMAT, options.format().name());
        child.put(KEY_COMPRESSION_METHOD, options.compressionMethod().name());
        child.put(KEY_COMPRESSION_LEVEL, options.compressionLevel().name());
        child.put(KEY_ENCRYPTION, options.encryption().name());
        child.putBoolean(KEY_INCLUDE_ROOT_FOLDER, options.includeRootFolder());
        // A null split size removes the key instead of storing text, and longValue later reads the
        // missing key back as null.
        if (options.splitSizeBytes() == null) {
            child.remove(KEY_SPLIT_SIZE_BYTES);
        } else {
            child.put(KEY_SPLIT_SIZE_BYTES, options.splitSizeBytes().toString());
        }
    }

    /**
     * Trims and upper-cases with Locale.ROOT before the lookup, so " zip " is looked up as "ZIP".
     * Blank or unknown names return the fallback.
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

    /**
     * Only positive numbers are kept: "1048576" gives 1048576, while "0", "-5" and "abc" give
     * null.
     */
    private static Long longValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            long parsed = Long.parseLong(value.trim());
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Preferences presetsNode() {
        return PreferenceStore.PREFS.node(NODE_ARCHIVE_CREATE_PRESETS);
    }

    /**
     * A failure is only logged, so callers go on to write or flush regardless.
     */
    private static void clearPresetNodes(Preferences node) {
        try {
            for (String childName : node.childrenNames()) {
                node.node(childName).removeNode();
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.archive_create_presets_clear_failed", Map.of(), ex);
        }
    }

    private static void flush(Preferences node) {
        try {
            PreferenceStore.flushTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.archive_create_presets_flush_failed", Map.of(), ex);
        }
    }

    /**
     * Pairs a preset with its stored order only for sorting during a read.
     */
    private record StoredPreset(ArchiveCreatePreset preset, int order) {
    }
}
