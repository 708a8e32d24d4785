package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

/**
 * Pending history update for one tab: the navigation mode together with the
 * target location and the location that was shown before.
 */
record PendingHistoryNavigation(HistoryNavigationMode mode,
                                PanelLocation targetLocation,
                                PanelLocation previousLocation) {
}
