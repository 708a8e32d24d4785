/*
 * Builds the left and right panel hosts from the persisted start state and the initial settings,
 * links them, registers them with the coordinator, and returns them with an operations helper.
 * Each host gets a factory, and every FilePanel it creates is tied to one shared column layout
 * model. Relays make tab header visibility match across both sides and let a watched-path or
 * virtual-location change reported by either host refresh both. UI action runners are set after
 * registration and run each host's actions through the coordinator with that host pinned as
 * active.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.ui.controller.PanelCoordinator;
import com.vd.tyrix.ui.controller.PanelSide;
import com.vd.tyrix.ui.table.ColumnLayoutModel;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelActions;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.ui.view.PanelLocationAccessPolicy;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

final class MainWindowPanelInitializer {
    /**
     * Shared by the panels of both sides and all their tabs, so a column width dragged in one
     * table reaches the others.
     */
    private final ColumnLayoutModel columnLayoutModel = new ColumnLayoutModel();

    MainWindowPanels initialize(Dependencies dependencies) {
        // Loaded once; it supplies each side's tab state and the side that starts active.
        PanelPersistenceService.PanelStartState panelStartState = dependencies.panelPersistenceService.loadStartState();
        PanelHost leftHost = createHost(
                PanelSide.LEFT,
                panelStartState.leftState(),
                dependencies.statusSink,
                dependencies.activateLeftPanelAction,
                dependencies.activateLeftPanelWithoutFocusAction,
                dependencies.panelActions,
                dependencies.panelLocationAccessPolicy,
                dependencies.initialSettings,
                dependencies.initialTableRowHeight
        );
        PanelHost rightHost = createHost(
                PanelSide.RIGHT,
                panelStartState.rightState(),
                dependencies.statusSink,
                dependencies.activateRightPanelAction,
                dependencies.activateRightPanelWithoutFocusAction,
                dependencies.panelActions,
                dependencies.panelLocationAccessPolicy,
                dependencies.initialSettings,
                dependencies.initialTableRowHeight
        );
        // The three relays need both hosts, so they are installed only after both exist.
        installAlignedTabHeaders(leftHost, rightHost);
        installWatchedPathRefreshRelay(leftHost, rightHost);
        installVirtualLocationRefreshRelay(leftHost, rightHost);
        // The stored active side decides which host the coordinator starts with.
        dependencies.panelCoordinator.register(leftHost, rightHost, panelStartState.activePanelSide());
        // An action started by a host runs through the coordinator with that host pinned as
        // active, even if the other side is active at the time.
        leftHost.setHostUiActionRunner(action -> dependencies.panelCoordinator.runWithPinnedActiveHost(leftHost, action));
        rightHost.setHostUiActionRunner(action -> dependencies.panelCoordinator.runWithPinnedActiveHost(rightHost, action));
        // The active and passive panels are passed as method references, so the helper resolves
        // them from the coordinator on each call, not once here.
        return new MainWindowPanels(
                leftHost,
                rightHost,
                new MainWindowPanelOperationsSupport(
                        leftHost,
                        rightHost,
                        dependencies.panelCoordinator,
                        dependencies.panelPersistenceService,
                        dependencies.panelCoordinator::getActivePanel,
                        dependencies.panelCoordinator::getPassivePanel
                )
        );
    }

    private PanelHost createHost(
            PanelSide side,
            PanelPersistenceService.PanelSideStartState startState,
            Consumer<String> statusSink,
            Runnable activationAction,
            Runnable activationWithoutFocusAction,
            FilePanelActions panelActions,
            PanelLocationAccessPolicy panelLocationAccessPolicy,
            UiSettings initialSettings,
            int initialTableRowHeight
    ) {
        PanelHost host = new PanelHost(
                side,
                (initialLocation, activationListener) -> withCoupledColumnLayout(new FilePanel(
                        initialLocation,
                        statusSink,
                        activationListener,
                        panelActions,
                        panelLocationAccessPolicy
                )),
                activationAction,
                activationWithoutFocusAction
        );
        host.setShowHiddenFiles(initialSettings.showHiddenFiles());
        host.setShowFileTypeIcons(initialSettings.showFileTypeIcons());
        host.setFilePanelColumns(initialSettings.filePanelColumns(), initialSettings.treeFilePanelColumns());
        host.setGitOverlayEnabled(initialSettings.gitOverlayEnabled());
        host.setColorGitStatuses(initialSettings.colorGitStatuses());
        host.applyAppearance(initialTableRowHeight, initialSettings.activeAppearance());
        host.setShortcutSettings(initialSettings.shortcuts());
        // A side with no stored state gets empty tab lists and active tab index 0.
        host.restoreTabs(
                startState == null ? List.of() : startState.tabLocations(),
                startState == null ? List.of() : startState.tabSortStates(),
                startState == null ? List.of() : startState.tabViewModes(),
                startState == null ? 0 : startState.activeTabIndex()
        );
        return host;
    }

    private FilePanel withCoupledColumnLayout(FilePanel panel) {
        // The panel is passed as both arguments when it is linked to the shared model.
        panel.synchronizeColumnLayoutWith(columnLayoutModel, panel);
        return panel;
    }

    private void installAlignedTabHeaders(PanelHost leftHost, PanelHost rightHost) {
        // Without both hosts there is nothing to align, so no listener is set.
        if (leftHost == null || rightHost == null) {
            return;
        }
        Runnable sync = () -> {
            // Headers show on both sides if either side prefers them. If only the left has several
            // tabs and wants a header, the right is forced to show one too, keeping the two tables
            // level.
            boolean showHeadersOnBoth = leftHost.prefersVisibleTabHeader() || rightHost.prefersVisibleTabHeader();
            leftHost.setForceTabHeaderVisible(showHeadersOnBoth);
            rightHost.setForceTabHeaderVisible(showHeadersOnBoth);
        };
        leftHost.setTabHeaderVisibilityChangeListener(sync);
        rightHost.setTabHeaderVisibilityChangeListener(sync);
        // Runs once now so the two sides match before any change event arrives.
        sync.run();
    }

    private void installWatchedPathRefreshRelay(PanelHost leftHost, PanelHost rightHost) {
        if (leftHost == null || rightHost == null) {
            return;
        }
        // Both hosts refresh for any reported path, because a tab on either side may show the
        // place that changed.
        Consumer<Path> refreshAffectedTabs = path -> {
            leftHost.refreshWatchedPath(path);
            rightHost.refreshWatchedPath(path);
        };
        leftHost.setWatchedPathChangeListener(refreshAffectedTabs);
        rightHost.setWatchedPathChangeListener(refreshAffectedTabs);
    }

    private void installVirtualLocationRefreshRelay(PanelHost leftHost, PanelHost rightHost) {
        if (leftHost == null || rightHost == null) {
            return;
        }
        Consumer<PanelLocation> refreshAffectedTabs = location -> {
            leftHost.refreshVirtualLocation(location);
            rightHost.refreshVirtualLocation(location);
        };
        leftHost.setVirtualLocationChangeListener(refreshAffectedTabs);
        rightHost.setVirtualLocationChangeListener(refreshAffectedTabs);
    }

    /**
     * Groups the initializer's inputs; the left and right activation actions are split into normal
     * and no-focus variants for each side.
     */
    record Dependencies(
            PanelPersistenceService panelPersistenceService,
            PanelCoordinator panelCoordinator,
            FilePanelActions panelActions,
            Consumer<String> statusSink,
            Runnable activateLeftPanelAction,
            Runnable activateRightPanelAction,
            Runnable activateLeftPanelWithoutFocusAction,
            Runnable activateRightPanelWithoutFocusAction,
            PanelLocationAccessPolicy panelLocationAccessPolicy,
            UiSettings initialSettings,
            int initialTableRowHeight
    ) {
    }
}
