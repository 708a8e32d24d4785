/*
 * Names a saved set of archive options: the name is trimmed, null options become the defaults, and
 * a blank name makes the preset invalid.
 */
package com.vd.tyrix.operations.archive;

public record ArchiveCreatePreset(String name, ArchiveCreatePresetOptions options) {
    public ArchiveCreatePreset {
        name = name == null ? "" : name.trim();
        options = options == null ? ArchiveCreatePresetOptions.defaults() : options;
    }

    public boolean valid() {
        return !name.isBlank();
    }

    @Override
    public String toString() {
        return name;
    }
}
