/*
 * Builds the main window's nine controllers in one place and returns them as a record. Shared
 * collaborators such as the parent frame, job manager, dialog service, log services and status
 * sink go to several controllers. Panels and settings come in as suppliers, so create never reads
 * their current values itself. The terminal workspace controller is built first, because two
 * launcher adapters forward to it. The search and compare services are created fresh on each call.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.archive.ArchiveController;
import com.vd.tyrix.app.controller.ApplicationTerminalLauncher;
import com.vd.tyrix.app.controller.ContainerSessionController;
import com.vd.tyrix.app.controller.DirectoryCompareController;
import com.vd.tyrix.app.controller.DirectoryNavigationController;
import com.vd.tyrix.app.controller.FileEntryActionsController;
import com.vd.tyrix.app.controller.GitController;
import com.vd.tyrix.app.controller.SearchController;
import com.vd.tyrix.app.controller.SshTerminalLauncher;
import com.vd.tyrix.app.controller.TxVaultController;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.features.FeatureGuard;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.operations.DirectoryCompareService;
import com.vd.tyrix.operations.EntrySearchService;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.TerminalSettings;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;

/**
 * Plain holder for the controllers; create sets each component once, and the record adds no
 * behaviour of its own.
 */
record MainWindowControllerBundle(
        SearchController searchController,
        DirectoryNavigationController directoryNavigationController,
        FileEntryActionsController fileEntryActionsController,
        ArchiveController archiveController,
        GitController gitController,
        DirectoryCompareController directoryCompareController,
        TerminalWorkspaceController terminalWorkspaceController,
        TxVaultController txVaultController,
        ContainerSessionController containerSessionController
) {

    /**
     * create itself never calls any supplier. It hands each one on to the constructors, or
     * captures it in the working-directory lambda for later calls.
     */
    static MainWindowControllerBundle create(
            JFrame parentFrame,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            OperationLogService operationLogService,
            RemoteSessionLogService remoteSessionLogService,
            Supplier<FileOperationController> fileOperationControllerSupplier,
            Supplier<ShortcutSettings> shortcutSettingsSupplier,
            Supplier<TerminalSettings> terminalSettingsSupplier,
            TransferBandwidthLimiter transferBandwidthLimiter,
            Consumer<String> statusSink,
            Runnable refreshPanelsAction,
            Runnable clearLogsAction,
            FeatureGuard featureGuard) {
        // A new EntrySearchService is made on each create call, so separate bundles do not share
        // one.
        SearchController searchController = new SearchController(
                parentFrame,
                activePanelSupplier,
                leftHostSupplier,
                rightHostSupplier,
                new EntrySearchService(),
                activityJobManager,
                dialogService,
                shortcutSettingsSupplier,
                statusSink
        );

        // Must be built before sshTerminalLauncher and the ApplicationTerminalLauncher, since both
        // forward to this instance.
        TerminalWorkspaceController terminalWorkspaceController = new TerminalWorkspaceController(
                parentFrame,
                dialogService,
                remoteSessionLogService,
                terminalSettingsSupplier,
                () -> {
                    // Gives a start directory from the active panel each time it is asked. Any
                    // missing step (a null supplier, no active panel, no current location) yields
                    // null; otherwise it returns the location's localPath().
                    FilePanel activePanel = activePanelSupplier == null ? null : activePanelSupplier.get();
                    PanelLocation location = activePanel == null ? null : activePanel.getCurrentLocation();
                    return location == null ? null : location.localPath();
                }
        );
        // Both methods forward unchanged to terminalWorkspaceController, so an IOException it
        // throws reaches whoever calls the launcher; only DirectoryNavigationController is given
        // this launcher.
        SshTerminalLauncher sshTerminalLauncher = new SshTerminalLauncher() {
            @Override
            public void open(SshConnectionSpec spec) throws IOException {
                terminalWorkspaceController.open(spec);
            }

            @Override
            public void openSavedConnection(String connectionId, SshConnectionSpec fallbackSpec) throws IOException {
                terminalWorkspaceController.openSavedConnection(connectionId, fallbackSpec);
            }
        };

        DirectoryNavigationController directoryNavigationController = new DirectoryNavigationController(
                parentFrame,
                activePanelSupplier,
                operationLogService,
                remoteSessionLogService,
                sshTerminalLauncher,
                featureGuard
        );

        // Gets both the active/passive and the left/right panel suppliers, and reaches terminals
        // through an ApplicationTerminalLauncher wrapped around the same workspace controller.
        FileEntryActionsController fileEntryActionsController = new FileEntryActionsController(
                parentFrame,
                activePanelSupplier,
                passivePanelSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                dialogService,
                operationLogService,
                remoteSessionLogService,
                statusSink,
                clearLogsAction,
                refreshPanelsAction,
                activityJobManager,
                fileOperationControllerSupplier,
                new ApplicationTerminalLauncher(terminalWorkspaceController)
        );

        // Gets no status sink or log services; besides the panel suppliers it receives only the
        // dialog service, job manager and bandwidth limiter.
        ArchiveController archiveController = new ArchiveController(
                parentFrame,
                activePanelSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                dialogService,
                null,
                activityJobManager,
                transferBandwidthLimiter
        );

        GitController gitController = new GitController(
                parentFrame,
                activePanelSupplier,
                dialogService,
                operationLogService,
                statusSink
        );

        // Works on the fixed left and right panels rather than the active one, with its own
        // DirectoryCompareService. It is handed fileOperationControllerSupplier itself rather than
        // a resolved controller.
        DirectoryCompareController directoryCompareController = new DirectoryCompareController(
                parentFrame,
                leftPanelSupplier,
                rightPanelSupplier,
                new DirectoryCompareService(),
                activityJobManager,
                dialogService,
                statusSink,
                fileOperationControllerSupplier
        );

        // Like FileEntryActionsController, it is given refreshPanelsAction, so both can trigger
        // the same panel refresh.
        TxVaultController txVaultController = new TxVaultController(
                parentFrame,
                activePanelSupplier,
                dialogService,
                statusSink,
                refreshPanelsAction,
                activityJobManager
        );

        // The only controller built without the parent frame or dialog service; it works from the
        // two panel hosts and reports through statusSink.
        ContainerSessionController containerSessionController = new ContainerSessionController(
                leftHostSupplier,
                rightHostSupplier,
                statusSink
        );

        // All nine component types are distinct, so an argument placed in the wrong position here
        // fails to compile instead of silently swapping controllers.
        return new MainWindowControllerBundle(
                searchController,
                directoryNavigationController,
                fileEntryActionsController,
                archiveController,
                gitController,
                directoryCompareController,
                terminalWorkspaceController,
                txVaultController,
                containerSessionController
        );
    }
}
