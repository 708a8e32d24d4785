/*
 * Pairs a target side with its display label and rejects a null side or a blank label; toString()
 * returns the label so combo boxes display it.
 */
package com.vd.tyrix.app.archive;

record ArchiveTargetSideOption(ArchiveTargetSide side, String label) {
    ArchiveTargetSideOption {
        if (side == null) {
            throw new IllegalArgumentException("side");
        }
        if (label == null || label.isBlank()) {
            throw new IllegalArgumentException("label");
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
