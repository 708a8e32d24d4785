/*
 * Exports the batch-rename presets to Properties and imports them back. write stores
 * batch_rename_presets.count, then for preset N stores its name, pattern, extension flag, search
 * and replacement texts, and search and case modes under batch_rename_presets.N.<field>. read
 * rebuilds each preset from those keys, with fallbacks for the flag and the two modes, and hands
 * the whole list to BatchRenamePresetPreferences.setPresets; clear empties the stored list.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.operations.BatchRenameCaseMode;
import com.vd.tyrix.operations.BatchRenameOptions;
import com.vd.tyrix.operations.BatchRenamePreset;
import com.vd.tyrix.operations.BatchRenameSearchMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ProfileBatchRenamePresetsSection implements ProfileSection {
    @Override
    public String id() {
        // Matches the first segment of every key this section writes and reads.
        return "batch_rename_presets";
    }

    @Override
    public void write(Properties properties, ProfileSectionContext context) {
        List<BatchRenamePreset> presets = BatchRenamePresetPreferences.getPresets();
        // Stored before the indexed entries; read loops exactly this many times, so keys at higher
        // indices are never looked at.
        properties.setProperty("batch_rename_presets.count", String.valueOf(presets.size()));
        for (int index = 0; index < presets.size(); index++) {
            BatchRenamePreset preset = presets.get(index);
            BatchRenameOptions options = preset.options();
            String prefix = "batch_rename_presets." + index + ".";
            ProfileProperties.put(properties, prefix + "name", preset.name());
            ProfileProperties.put(properties, prefix + "pattern", options.pattern());
            ProfileProperties.put(
                    properties,
                    prefix + "preserve_extensions",
                    Boolean.toString(options.preserveFileExtensions()));
            ProfileProperties.put(properties, prefix + "search_text", options.searchText());
            ProfileProperties.put(properties, prefix + "replacement_text", options.replacementText());
            // Modes are stored by enum constant name, which is what the enumValue lookups in read
            // are given back.
            ProfileProperties.put(properties, prefix + "search_mode", options.searchMode().name());
            ProfileProperties.put(properties, prefix + "case_mode", options.caseMode().name());
        }
    }

    @Override
    public void clear(ProfileSectionContext context) {
        BatchRenamePresetPreferences.clearPresets();
    }

    @Override
    public void read(Properties properties, ProfileSectionContext context) {
        // A fallback of 0 means a profile without this key produces an empty list, which still
        // replaces the current presets at the end.
        int count = ProfileProperties.intValue(properties, "batch_rename_presets.count", 0);
        List<BatchRenamePreset> presets = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String prefix = "batch_rename_presets." + index + ".";
            // The text fields (name, pattern, search and replacement) are passed through as read,
            // so a missing key yields null. Only the extension flag (true), search mode (LITERAL)
            // and case mode (NONE) get explicit fallbacks.
            presets.add(new BatchRenamePreset(
                    properties.getProperty(prefix + "name"),
                    new BatchRenameOptions(
                            properties.getProperty(prefix + "pattern"),
                            ProfileProperties.booleanValue(properties, prefix + "preserve_extensions", true),
                            properties.getProperty(prefix + "search_text"),
                            properties.getProperty(prefix + "replacement_text"),
                            ProfileProperties.enumValue(
                                    BatchRenameSearchMode.class,
                                    properties.getProperty(prefix + "search_mode"),
                                    BatchRenameSearchMode.LITERAL),
                            ProfileProperties.enumValue(
                                    BatchRenameCaseMode.class,
                                    properties.getProperty(prefix + "case_mode"),
                                    BatchRenameCaseMode.NONE))));
        }
        // Called once after the loop, so a failure while building an entry leaves the existing
        // presets unchanged.
        BatchRenamePresetPreferences.setPresets(presets);
    }
}
