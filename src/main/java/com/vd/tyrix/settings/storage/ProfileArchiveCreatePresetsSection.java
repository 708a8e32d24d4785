/*
 * Saves the archive-creation presets into a flat Properties map and rebuilds them from one. write
 * records a count under archive_create_presets.count, then for the preset at position N writes its
 * name and option fields under archive_create_presets.N.<field>, with enums stored by constant
 * name. read walks indices 0 to count minus one with the same key scheme and fills in defaults for
 * missing option values. It then replaces the stored preset list in a single call at the end,
 * while clear empties that list.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.operations.archive.ArchiveCompressionLevel;
import com.vd.tyrix.operations.archive.ArchiveCompressionMethod;
import com.vd.tyrix.operations.archive.ArchiveCreatePreset;
import com.vd.tyrix.operations.archive.ArchiveCreatePresetOptions;
import com.vd.tyrix.operations.archive.ArchiveEncryption;
import com.vd.tyrix.operations.archive.ArchiveFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ProfileArchiveCreatePresetsSection implements ProfileSection {
    @Override
    public String id() {
        // The id equals the first segment of every key that write and read use in this section.
        return "archive_create_presets";
    }

    @Override
    public void write(Properties properties, ProfileSectionContext context) {
        List<ArchiveCreatePreset> presets = ArchiveCreatePresetPreferences.getPresets();
        // The count is written before the entries so that read knows how many indexed groups to
        // look for; with no presets it is 0 and the loop adds nothing.
        properties.setProperty("archive_create_presets.count", String.valueOf(presets.size()));
        for (int index = 0; index < presets.size(); index++) {
            ArchiveCreatePreset preset = presets.get(index);
            ArchiveCreatePresetOptions options = preset.options();
            String prefix = "archive_create_presets." + index + ".";
            ProfileProperties.put(properties, prefix + "name", preset.name());
            ProfileProperties.put(properties, prefix + "format", options.format().name());
            ProfileProperties.put(properties, prefix + "compression_method", options.compressionMethod().name());
            ProfileProperties.put(properties, prefix + "compression_level", options.compressionLevel().name());
            ProfileProperties.put(properties, prefix + "encryption", options.encryption().name());
            ProfileProperties.put(
                    properties,
                    prefix + "include_root_folder",
                    Boolean.toString(options.includeRootFolder()));
            // An absent split size is stored as an empty string, which longValue turns back into
            // null on read.
            ProfileProperties.put(
                    properties,
                    prefix + "split_size_bytes",
                    options.splitSizeBytes() == null ? "" : options.splitSizeBytes().toString());
        }
    }

    @Override
    public void clear(ProfileSectionContext context) {
        ArchiveCreatePresetPreferences.clearPresets();
    }

    @Override
    public void read(Properties properties, ProfileSectionContext context) {
        // With 0 as the fallback count, a profile lacking this key yields an empty list, and
        // setPresets below still replaces the current presets with it.
        int count = ProfileProperties.intValue(properties, "archive_create_presets.count", 0);
        List<ArchiveCreatePreset> presets = new ArrayList<>();
        ArchiveCreatePresetOptions defaults = ArchiveCreatePresetOptions.defaults();
        for (int index = 0; index < count; index++) {
            String prefix = "archive_create_presets." + index + ".";
            // The format is resolved first because the compression-method fallback depends on it
            // through ArchiveCompressionMethod.defaultFor(format).
            ArchiveFormat format = ProfileProperties.enumValue(
                    ArchiveFormat.class,
                    properties.getProperty(prefix + "format"),
                    defaults.format());
            // The name is taken as read, so a missing name key passes null to ArchiveCreatePreset;
            // only the option fields get fallbacks.
            presets.add(new ArchiveCreatePreset(
                    properties.getProperty(prefix + "name"),
                    new ArchiveCreatePresetOptions(
                            format,
                            ProfileProperties.enumValue(
                                    ArchiveCompressionMethod.class,
                                    properties.getProperty(prefix + "compression_method"),
                                    ArchiveCompressionMethod.defaultFor(format)),
                            ProfileProperties.enumValue(
                                    ArchiveCompressionLevel.class,
                                    properties.getProperty(prefix + "compression_level"),
                                    defaults.compressionLevel()),
                            ProfileProperties.enumValue(
                                    ArchiveEncryption.class,
                                    properties.getProperty(prefix + "encryption"),
                                    defaults.encryption()),
                            ProfileProperties.booleanValue(
                                    properties,
                                    prefix + "include_root_folder",
                                    defaults.includeRootFolder()),
                            longValue(properties.getProperty(prefix + "split_size_bytes")))));
        }
        // The list is built completely before this call, so an exception while constructing any
        // entry leaves the stored presets as they were.
        ArchiveCreatePresetPreferences.setPresets(presets);
    }

    /**
     * Parses the stored split size: null, blank, unparseable or non-positive text gives null, and
     * anything else gives the trimmed number. For example " 1048576 " gives 1048576, while "0",
     * "-5" and "10MB" all give null.
     */
    private static Long longValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            long parsed = Long.parseLong(value.trim());
            return parsed > 0L ? parsed : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
