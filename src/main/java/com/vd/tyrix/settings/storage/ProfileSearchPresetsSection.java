/*
 * Exports search presets as a count plus one group of keys per preset under search_presets.N., and
 * rebuilds them on import. write stores booleans as true or false text, enums by constant name and
 * the free-text fields as they are. read parses each key back with fallbacks: true for
 * current_folder, false for every other flag, WILDCARD for pattern_mode and ANY for type_filter.
 * Text fields come back as stored, or null when absent. The rebuilt list replaces the stored
 * presets.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.operations.EntrySearchService;
import com.vd.tyrix.operations.SearchPreset;
import com.vd.tyrix.operations.SearchPresetOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ProfileSearchPresetsSection implements ProfileSection {
    @Override
    public String id() {
        return "search_presets";
    }

    @Override
    public void write(Properties payload, ProfileSectionContext context) {
        List<SearchPreset> presets = SearchPresetPreferences.getPresets();
        // Written before the entries; read uses it as the loop bound and ignores any index at or
        // past it.
        payload.setProperty("search_presets.count", String.valueOf(presets.size()));
        for (int index = 0; index < presets.size(); index++) {
            SearchPreset preset = presets.get(index);
            SearchPresetOptions options = preset.options();
            // Each preset uses its own index, so the case flag of preset 2 lands at
            // search_presets.2.case_sensitive.
            String prefix = "search_presets." + index + ".";
            ProfileProperties.put(payload, prefix + "name", preset.name());
            ProfileProperties.put(payload, prefix + "name_pattern", options.namePattern());
            // Boolean.toString always gives exactly true or false.
            ProfileProperties.put(payload, prefix + "current_folder", Boolean.toString(options.currentFolder()));
            ProfileProperties.put(payload, prefix + "documents", Boolean.toString(options.documents()));
            ProfileProperties.put(payload, prefix + "downloads", Boolean.toString(options.downloads()));
            ProfileProperties.put(payload, prefix + "desktop", Boolean.toString(options.desktop()));
            ProfileProperties.put(payload, prefix + "home", Boolean.toString(options.home()));
            ProfileProperties.put(payload, prefix + "current_drive", Boolean.toString(options.currentDrive()));
            ProfileProperties.put(payload, prefix + "all_local_drives", Boolean.toString(options.allLocalDrives()));
            ProfileProperties.put(payload, prefix + "content_search_enabled", Boolean.toString(options.contentSearchEnabled()));
            ProfileProperties.put(payload, prefix + "content_text", options.contentText());
            ProfileProperties.put(payload, prefix + "include_archives", Boolean.toString(options.includeArchives()));
            // Enums go out by name(), so read must map the text back with the same enum type.
            ProfileProperties.put(payload, prefix + "pattern_mode", options.patternMode().name());
            ProfileProperties.put(payload, prefix + "case_sensitive", Boolean.toString(options.caseSensitive()));
            ProfileProperties.put(payload, prefix + "type_filter", options.typeFilter().name());
            // Size, date, exclude and depth fields are kept as text and not parsed here, so the
            // value written is the value read back.
            ProfileProperties.put(payload, prefix + "min_size_text", options.minSizeText());
            ProfileProperties.put(payload, prefix + "max_size_text", options.maxSizeText());
            ProfileProperties.put(payload, prefix + "modified_from_text", options.modifiedFromText());
            ProfileProperties.put(payload, prefix + "modified_to_text", options.modifiedToText());
            ProfileProperties.put(payload, prefix + "exclude_patterns_text", options.excludePatternsText());
            ProfileProperties.put(payload, prefix + "max_depth_text", options.maxDepthText());
        }
    }

    @Override
    public void clear(ProfileSectionContext context) {
        SearchPresetPreferences.clearPresets();
    }

    /**
     * The arguments below are passed by position and must follow the SearchPresetOptions
     * constructor order exactly; swapping two boolean keys would swap those flags without any
     * error.
     */
    @Override
    public void read(Properties payload, ProfileSectionContext context) {
        // The fallback is 0, so a payload without this key stores an empty list.
        int count = ProfileProperties.intValue(payload, "search_presets.count", 0);
        List<SearchPreset> presets = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String prefix = "search_presets." + index + ".";
            // current_folder is the only flag whose fallback is true, so a preset missing that key
            // comes back with it set.
            presets.add(new SearchPreset(
                    payload.getProperty(prefix + "name"),
                    new SearchPresetOptions(
                            payload.getProperty(prefix + "name_pattern"),
                            ProfileProperties.booleanValue(payload, prefix + "current_folder", true),
                            ProfileProperties.booleanValue(payload, prefix + "documents", false),
                            ProfileProperties.booleanValue(payload, prefix + "downloads", false),
                            ProfileProperties.booleanValue(payload, prefix + "desktop", false),
                            ProfileProperties.booleanValue(payload, prefix + "home", false),
                            ProfileProperties.booleanValue(payload, prefix + "current_drive", false),
                            ProfileProperties.booleanValue(payload, prefix + "all_local_drives", false),
                            ProfileProperties.booleanValue(payload, prefix + "content_search_enabled", false),
                            payload.getProperty(prefix + "content_text"),
                            ProfileProperties.booleanValue(payload, prefix + "include_archives", false),
                            ProfileProperties.enumValue(
                                    EntrySearchService.PatternMode.class,
                                    payload.getProperty(prefix + "pattern_mode"),
                                    EntrySearchService.PatternMode.WILDCARD),
                            ProfileProperties.booleanValue(payload, prefix + "case_sensitive", false),
                            ProfileProperties.enumValue(
                                    EntrySearchService.EntryTypeFilter.class,
                                    payload.getProperty(prefix + "type_filter"),
                                    EntrySearchService.EntryTypeFilter.ANY),
                            payload.getProperty(prefix + "min_size_text"),
                            payload.getProperty(prefix + "max_size_text"),
                            payload.getProperty(prefix + "modified_from_text"),
                            payload.getProperty(prefix + "modified_to_text"),
                            payload.getProperty(prefix + "exclude_patterns_text"),
                            payload.getProperty(prefix + "max_depth_text"))));
        }
        // Replaces the stored list as a whole.
        SearchPresetPreferences.setPresets(presets);
    }
}
