/*
 * Lists the display modes of a file panel, each with a lowercase string used for saving settings.
 * Parsing trims and lowercases the input, accepts either that string or the constant's name, and
 * returns DETAILS for null, blank or unrecognised values.
 */
package com.vd.tyrix.ui.view;

import java.util.Locale;

public enum FilePanelViewMode
{
    DETAILS("details"),
    SIMPLE_LIST("simple_list"),
    MULTI_COLUMN_NAMES("multi_column_names"),
    TREE("tree"),
    ICON_GRID("icon_grid");

    private static final FilePanelViewMode DEFAULT = DETAILS;

    private final String storageValue;

    FilePanelViewMode(final String storageValue)
    {
        this.storageValue = storageValue;
    }

    public static FilePanelViewMode defaultMode()
    {
        return DEFAULT;
    }

    public static FilePanelViewMode fromStorageValue(final String storageValue)
    {
        if (storageValue == null || storageValue.isBlank()) {
            return defaultMode();
        }
        final String normalized = storageValue.trim().toLowerCase(Locale.ROOT);
        for (final FilePanelViewMode mode : values()) {
            // Example: " Icon_Grid " is normalised to "icon_grid" and matches ICON_GRID.
            if (mode.storageValue.equals(normalized) || mode.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return mode;
            }
        }
        return defaultMode();
    }

    public String storageValue()
    {
        return storageValue;
    }
}
