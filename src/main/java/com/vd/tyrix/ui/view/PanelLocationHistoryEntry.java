package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

/**
 * One entry in the location-history picker. It keeps the exact {@link PanelLocation}
 * and derives the text that should be shown to the user from it.
 */
record PanelLocationHistoryEntry(PanelLocation location) {
    /**
     * @return the location text shown in history menus, or an empty string without a location
     */
    String displayPath() {
        // Returns whatever the location reports, which is not checked for null.
        return location == null ? "" : location.displayPath();
    }
}
