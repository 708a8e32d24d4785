/*
 * Named set of search options; valid only when the trimmed name is non-blank, with null options
 * replaced by defaults.
 */
package com.vd.tyrix.operations;

public record SearchPreset(String name, SearchPresetOptions options) {
    public SearchPreset {
        name = name == null ? "" : name.trim();
        options = options == null ? SearchPresetOptions.defaults() : options;
    }

    public boolean valid() {
        return !name.isBlank();
    }

    @Override
    public String toString() {
        return name;
    }
}
