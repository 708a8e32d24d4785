/*
 * Exports the directory sync presets from preferences as indexed payload keys and rebuilds them on
 * import. write stores a count and, for each preset N, keys under directory_sync_presets.N.
 * holding name, direction, mode and filter, with the enums stored by constant name. read loops up
 * to the stored count, passes the default options' direction and mode as enum fallbacks, and
 * replaces the stored presets with the rebuilt list.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.operations.DirectorySyncDirection;
import com.vd.tyrix.operations.DirectorySyncMode;
import com.vd.tyrix.operations.DirectorySyncPreset;
import com.vd.tyrix.operations.DirectorySyncPresetOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ProfileDirectorySyncPresetsSection implements ProfileSection {
    @Override
    public String id() {
        return "directory_sync_presets";
    }

    @Override
    public void write(Properties payload, ProfileSectionContext context) {
        List<DirectorySyncPreset> presets = DirectorySyncPresetPreferences.getPresets();
        // The count bounds the read loop, so keys at or past it are ignored on import.
        payload.setProperty("directory_sync_presets.count", String.valueOf(presets.size()));
        for (int index = 0; index < presets.size(); index++) {
            DirectorySyncPreset preset = presets.get(index);
            DirectorySyncPresetOptions options = preset.options();
            String prefix = "directory_sync_presets." + index + ".";
            ProfileProperties.put(payload, prefix + "name", preset.name());
            ProfileProperties.put(payload, prefix + "direction", options.direction().name());
            ProfileProperties.put(payload, prefix + "mode", options.mode().name());
            ProfileProperties.put(payload, prefix + "filter", options.filterName());
        }
    }

    @Override
    public void clear(ProfileSectionContext context) {
        DirectorySyncPresetPreferences.clearPresets();
    }

    @Override
    public void read(Properties payload, ProfileSectionContext context) {
        // The fallback is 0, so a payload without this key stores an empty preset list.
        int count = ProfileProperties.intValue(payload, "directory_sync_presets.count", 0);
        List<DirectorySyncPreset> presets = new ArrayList<>();
        // Fetched once and used only for the enum fallbacks; name and filter are taken as stored,
        // and are null when their keys are absent.
        DirectorySyncPresetOptions defaults = DirectorySyncPresetOptions.defaults();
        for (int index = 0; index < count; index++) {
            String prefix = "directory_sync_presets." + index + ".";
            presets.add(new DirectorySyncPreset(
                    payload.getProperty(prefix + "name"),
                    new DirectorySyncPresetOptions(
                            ProfileProperties.enumValue(
                                    DirectorySyncDirection.class,
                                    payload.getProperty(prefix + "direction"),
                                    defaults.direction()),
                            ProfileProperties.enumValue(
                                    DirectorySyncMode.class,
                                    payload.getProperty(prefix + "mode"),
                                    defaults.mode()),
                            payload.getProperty(prefix + "filter"))));
        }
        // Replaces the whole list rather than merging into it.
        DirectorySyncPresetPreferences.setPresets(presets);
    }
}
