/*
 * Pairs a trimmed display name with rename options, which default when missing. A blank name makes
 * the preset invalid.
 */
package com.vd.tyrix.operations;

public record BatchRenamePreset(String name, BatchRenameOptions options) {
    public BatchRenamePreset {
        name = name == null ? "" : name.trim();
        options = options == null ? BatchRenameOptions.defaults() : options;
    }

    public boolean valid() {
        return !name.isBlank();
    }

    @Override
    public String toString() {
        return name;
    }
}
