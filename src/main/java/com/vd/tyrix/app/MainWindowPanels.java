/*
 * Groups the two hosts built by the panel initializer with the helper that operates on them.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.ui.view.PanelHost;

record MainWindowPanels(
        PanelHost leftHost,
        PanelHost rightHost,
        MainWindowPanelOperationsSupport panelOperationsSupport
) {
}
