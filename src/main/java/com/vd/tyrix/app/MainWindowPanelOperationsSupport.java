/*
 * Runs operations on both panel hosts after setup: saving their state, refreshing them, pointing
 * the passive panel at the active panel's location, swapping the sides, and focusing the active
 * panel. The active and passive panels come from suppliers that are read on each call.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.ui.controller.PanelCoordinator;
import com.vd.tyrix.ui.controller.PanelSide;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.function.Supplier;

final class MainWindowPanelOperationsSupport {

    private final PanelHost leftHost;
    private final PanelHost rightHost;
    private final PanelCoordinator panelCoordinator;
    private final PanelPersistenceService panelPersistenceService;
    private final Supplier<FilePanel> activePanelSupplier;
    private final Supplier<FilePanel> passivePanelSupplier;

    MainWindowPanelOperationsSupport(
            PanelHost leftHost,
            PanelHost rightHost,
            PanelCoordinator panelCoordinator,
            PanelPersistenceService panelPersistenceService,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier
    ) {
        this.leftHost = leftHost;
        this.rightHost = rightHost;
        this.panelCoordinator = panelCoordinator;
        this.panelPersistenceService = panelPersistenceService;
        this.activePanelSupplier = activePanelSupplier;
        this.passivePanelSupplier = passivePanelSupplier;
    }

    void persistPanelState() {
        panelPersistenceService.persist(leftHost, rightHost, panelCoordinator.activePanelSide());
    }

    void refreshPanels() {
        // Saves state before refreshing; refreshPanelsSilently does the same refresh without
        // saving.
        persistPanelState();
        refreshPanelsSilently();
    }

    void refreshPanelsSilently() {
        leftHost.refresh();
        rightHost.refresh();
    }

    void syncPassivePanelPathToActivePanel() {
        FilePanel activePanel = activePanelSupplier.get();
        FilePanel passivePanel = passivePanelSupplier.get();
        PanelLocation activeLocation = activePanel == null ? null : activePanel.getCurrentLocation();
        // Does nothing when either panel is missing or the active panel has no current location.
        if (activePanel == null || passivePanel == null || activeLocation == null) {
            return;
        }
        passivePanel.navigateToLocation(activeLocation);
    }

    void swapPanels() {
        // The active side is read before the swap because the activation below depends on it.
        PanelSide activeSideBeforeSwap = panelCoordinator.activePanelSide();
        leftHost.swapSessions(rightHost);
        // The opposite host is activated: if the left was active before the swap, the right host
        // becomes active afterwards.
        if (activeSideBeforeSwap == PanelSide.LEFT) {
            panelCoordinator.activate(rightHost);
        } else {
            panelCoordinator.activate(leftHost);
        }
    }

    void requestActivePanelDefaultFocus() {
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel != null) {
            activePanel.requestPanelFocus();
        }
    }
}
