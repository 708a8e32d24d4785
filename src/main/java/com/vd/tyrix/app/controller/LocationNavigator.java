package com.vd.tyrix.app.controller;

import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

/**
 * Opens a location in a panel. DEFAULT navigates the panel itself; a null panel is ignored.
 */
@FunctionalInterface
interface LocationNavigator {
    LocationNavigator DEFAULT = (panel, location) -> {
        if (panel != null) {
            panel.navigateToLocation(location);
        }
    };

    void navigate(FilePanel panel, PanelLocation location);
}
