/*
 * Pairs a sync preset name with its options; the name is trimmed with null turned to empty, and
 * null options are replaced by the defaults.
 */
package com.vd.tyrix.operations;

public record DirectorySyncPreset(String name, DirectorySyncPresetOptions options) {
    public DirectorySyncPreset {
        name = name == null ? "" : name.trim();
        options = options == null ? DirectorySyncPresetOptions.defaults() : options;
    }

    /**
     * Only a name with visible characters after trimming makes a usable preset.
     */
    public boolean valid() {
        return !name.isBlank();
    }

    @Override
    public String toString() {
        return name;
    }
}
