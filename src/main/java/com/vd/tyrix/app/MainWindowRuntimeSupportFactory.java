/*
 * Assembles the main window's runtime support objects from one bundle of collaborators and returns
 * them together as a MainWindowRuntimeSupport. create first builds the shortcut and settings
 * controllers, then a runtime coordinator that owns the application actions and their
 * availability. Next it hooks the optional terminal and editor workspaces to that coordinator and
 * builds the actions once with the initial shortcuts. Last it wraps every settings-driven callback
 * in a MainWindowUiSettingsBridge shared by the UI refresh controller and the settings applier.
 * The bridge and the refresh controller depend on each other, so an AtomicReference holds the
 * controller until it exists, and the availability wiring is installed only after everything else
 * is built.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.actions.AppActionAvailabilityController;
import com.vd.tyrix.app.actions.AppActions;
import com.vd.tyrix.app.activity.ActivityCenterController;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.archive.ArchiveController;
import com.vd.tyrix.app.commands.ExternalOperationController;
import com.vd.tyrix.app.controller.ContainerSessionController;
import com.vd.tyrix.app.controller.DirectoryCompareController;
import com.vd.tyrix.app.controller.DirectoryNavigationController;
import com.vd.tyrix.app.controller.FileEntryActionsController;
import com.vd.tyrix.app.controller.GitController;
import com.vd.tyrix.app.controller.MainWindowShortcutController;
import com.vd.tyrix.app.controller.NetworkNavigationController;
import com.vd.tyrix.app.controller.SearchController;
import com.vd.tyrix.app.controller.TxVaultController;
import com.vd.tyrix.app.controller.UiRefreshController;
import com.vd.tyrix.app.controller.VolumeNavigationController;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.editor.TextEditorWorkspaceController;
import com.vd.tyrix.app.favorites.FavoriteLocationsController;
import com.vd.tyrix.app.features.FeatureGate;
import com.vd.tyrix.app.features.FeatureGuard;
import com.vd.tyrix.app.operations.ApplicationLogStore;
import com.vd.tyrix.app.operations.FileOperationClipboard;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.app.operations.SystemFileClipboard;
import com.vd.tyrix.app.profile.ProfileTransferController;
import com.vd.tyrix.app.recipes.OperationRecipeController;
import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.app.theme.UiThemeManager;
import com.vd.tyrix.license.LicenseService;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.settings.controller.SettingsController;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.settings.runtime.ApplicationSettingsService;
import com.vd.tyrix.settings.storage.ProfileTransferService;
import com.vd.tyrix.ui.controller.PanelCoordinator;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.PanelHost;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JRootPane;

/**
 * Holds no fields, so each call to create builds a fresh, independent set of controllers from the
 * given dependencies.
 */
final class MainWindowRuntimeSupportFactory {
    /**
     * Builds the result in a fixed order: controllers, coordinator, workspace hooks, first action
     * build, settings bridge, refresh controller and applier, and finally the availability wiring.
     * Each later step uses objects made by an earlier one.
     */
    MainWindowRuntimeSupport create(Dependencies dependencies) {
        // Only the record itself is checked here. Its components are checked, if at all, where
        // they are used, and many are dereferenced eagerly through method references below.
        Objects.requireNonNull(dependencies, "dependencies");
        // The shortcut supplier re-reads settingsService().current() on every call. The controller
        // therefore sees shortcut changes applied later rather than a snapshot taken now.
        MainWindowShortcutController shortcutController = new MainWindowShortcutController(
            dependencies.rootPane(),
            dependencies.minimizeAction(),
            dependencies.focusFirstMenuAction(),
            () -> dependencies.settingsService().current().shortcuts(),
            dependencies.focusMenuShortcutAvailable());
        // The method reference settingsService()::current resolves the service once, now. The
        // apply lambda looks the service up again on each call.
        SettingsController settingsController = new SettingsController(
            dependencies.frame(),
            dependencies.settingsService()::current,
            settings -> dependencies.settingsService().apply(settings),
            dependencies.focusMenuShortcutAvailable());
        // Built before the workspaces are hooked, because their state-change listeners point at
        // this coordinator's refreshAvailability.
        MainWindowRuntimeCoordinator runtimeCoordinator = createRuntimeCoordinator(dependencies, settingsController);
        // The terminal workspace is optional. With no controller, no listener is set and no
        // initial colors are applied.
        if (dependencies.terminalWorkspaceController() != null) {
            // When the terminal workspace changes window state, the coordinator recomputes which
            // actions are enabled.
            dependencies.terminalWorkspaceController().setWindowStateChangeListener(runtimeCoordinator::refreshAvailability);
            // Initial tab strip colors come from the initialSettings snapshot. Later changes
            // arrive through the bridge's tab strip callback.
            dependencies.terminalWorkspaceController().applyTabStripColors(
                dependencies.initialSettings().activeAppearance().tabStripColors());
        }
        // The text editor workspace is optional too, and it gets the same listener plus its editor
        // settings, tab strip colors and editor colors from the initial snapshot.
        if (dependencies.textEditorWorkspaceController() != null) {
            dependencies.textEditorWorkspaceController().setWindowStateChangeListener(runtimeCoordinator::refreshAvailability);
            dependencies.textEditorWorkspaceController().applyEditorSettings(
                dependencies.initialSettings().editorSettings());
            dependencies.textEditorWorkspaceController().applyTabStripColors(
                dependencies.initialSettings().activeAppearance().tabStripColors());
            dependencies.textEditorWorkspaceController().applyEditorColors(
                dependencies.initialSettings().activeAppearance().editorColors());
        }
        // A mutable holder, because the bridge needs a supplier of the UiRefreshController before
        // that controller can be built from the bridge. The supplier returns null until the
        // reference is set below.
        AtomicReference<UiRefreshController> uiRefreshControllerRef = new AtomicReference<>();
        // The single path for rebuilding actions. The coordinator regenerates its actions, the new
        // AppActions and availability controller are pushed to the sink, and the editor, if
        // present, gets the same shortcut settings.
        Consumer<ShortcutSettings> rebuildActions = shortcutSettings -> {
            runtimeCoordinator.rebuildActions(shortcutSettings);
            // The sink is called after rebuildActions, so it always receives the objects produced
            // by this rebuild rather than the previous ones.
            dependencies.runtimeActionsSink().accept(
                runtimeCoordinator.appActions(),
                runtimeCoordinator.availabilityController());
            if (dependencies.textEditorWorkspaceController() != null) {
                dependencies.textEditorWorkspaceController().applyShortcutSettings(shortcutSettings);
            }
        };
        // The first build runs here with the initial shortcuts, so actions exist before the bridge
        // is created and before the coordinator's actions are read for the result. The same
        // consumer goes into the bridge so later shortcut changes rebuild through it.
        rebuildActions.accept(dependencies.initialSettings().shortcuts());
        // Gathers every callback a settings change can trigger. The workspace lambdas check for a
        // null controller on each call rather than once, so an absent workspace simply ignores
        // that setting.
        MainWindowUiSettingsBridge targets =
            new MainWindowUiSettingsBridge(
                dependencies.frame(),
                dependencies.optionPaneLocalizationSupport(),
                dependencies.uiThemeManager(),
                dependencies.leftHost(),
                dependencies.rightHost(),
                dependencies.rebuildChromeAction(),
                rebuildActions,
                dependencies.tableRowHeightSupplier(),
                uiRefreshControllerRef::get,
                dependencies.activityCenterController()::refreshPresentation,
                dependencies.activityCenterController()::setCompletionSoundEnabled,
                runtimeCoordinator::refreshAvailability,
                tabStripColors -> {
                    // Tab strip colors go to both workspaces, and each is updated only if it
                    // exists.
                    if (dependencies.terminalWorkspaceController() != null) {
                        dependencies.terminalWorkspaceController().applyTabStripColors(tabStripColors);
                    }
                    if (dependencies.textEditorWorkspaceController() != null) {
                        dependencies.textEditorWorkspaceController().applyTabStripColors(tabStripColors);
                    }
                },
                settings -> {
                    // Terminal settings reach only the terminal workspace, and nothing happens
                    // when it is absent.
                    if (dependencies.terminalWorkspaceController() != null) {
                        dependencies.terminalWorkspaceController().applyTerminalSettings(settings);
                    }
                },
                settings -> {
                    // Editor settings and editor colors are passed separately so each can be
                    // applied on its own.
                    if (dependencies.textEditorWorkspaceController() != null) {
                        dependencies.textEditorWorkspaceController().applyEditorSettings(settings);
                    }
                },
                settings -> {
                    if (dependencies.textEditorWorkspaceController() != null) {
                        dependencies.textEditorWorkspaceController().applyEditorColors(settings);
                    }
                },
                dependencies.refreshPanelsSilentlyAction(),
                retentionDays -> dependencies.applicationLogStore().applyRetention(
                    dependencies.operationLogService(),
                    dependencies.remoteSessionLogService(),
                    retentionDays),
                dependencies.persistLogsAction(),
                dependencies.feedbackSupport()::showStatus,
                dependencies.backgroundOperationsButton());
        // Built from the bridge, so it refreshes the same targets that settings changes reach.
        UiRefreshController uiRefreshController = new UiRefreshController(targets);
        // Must run before anything calls the bridge's refresh-controller supplier. Until then that
        // supplier yields null.
        uiRefreshControllerRef.set(uiRefreshController);
        // Shares the bridge with the refresh controller, so applying settings and refreshing the
        // UI act on the same frame, hosts and workspaces.
        MainWindowSettingsApplier settingsApplier = new MainWindowSettingsApplier(targets);
        // Runs last, after the actions are built and the workspaces hooked, so the wiring attaches
        // to the final action set.
        runtimeCoordinator.installAvailabilityRefreshWiring();
        // The appActions and availability controller are read after the initial rebuild, so they
        // are the same instances just handed to the sink.
        return new MainWindowRuntimeSupport(
            shortcutController,
            settingsController,
            runtimeCoordinator,
            runtimeCoordinator.appActions(),
            runtimeCoordinator.availabilityController(),
            uiRefreshController,
            settingsApplier);
    }

    /**
     * Builds the license-driven feature checks and three helper controllers, then passes
     * everything to the coordinator as one long positional argument list. The order must match the
     * coordinator's parameters exactly. Many neighbouring arguments are no-argument lambdas of the
     * same shape, so a misplaced one may still compile while wiring the wrong action.
     */
    private MainWindowRuntimeCoordinator createRuntimeCoordinator(
        Dependencies dependencies,
        SettingsController settingsController
    ) {
        // The one gate made from the license service. The guard, the external operation
        // controller, the recipe controller and the coordinator all share this instance.
        FeatureGate featureGate = FeatureGate.forLicenseService(dependencies.licenseService());
        // One registration action, resolved now against feedbackSupport. It is reused by the
        // guard, both operation controllers and the coordinator.
        Runnable licenseRegistrationAction = dependencies.feedbackSupport()::showLicenseRegistrationDialog;
        // The guard pairs the gate with the frame, a dialog service and the registration action,
        // so blocked features can prompt for registration.
        FeatureGuard featureGuard = new FeatureGuard(
            featureGate,
            dependencies.frame(),
            new AppDialogService(),
            licenseRegistrationAction);
        // Like the guard and the other controllers here, it gets its own new AppDialogService
        // instance. It reads both the active and passive panels and each host's active panel.
        ExternalOperationController externalOperationController =
            new ExternalOperationController(
                dependencies.frame(),
                dependencies.activePanelSupplier(),
                dependencies.passivePanelSupplier(),
                dependencies.leftHost()::activePanel,
                dependencies.rightHost()::activePanel,
                dependencies.activityJobManager(),
                new AppDialogService(),
                dependencies.feedbackSupport()::showStatus,
                featureGate,
                licenseRegistrationAction);
        // Recipes can run as background jobs. They refresh panels silently afterwards, obey the
        // shared bandwidth limiter and record to the operation log.
        OperationRecipeController operationRecipeController =
            new OperationRecipeController(
                dependencies.frame(),
                dependencies.activePanelSupplier(),
                dependencies.passivePanelSupplier(),
                dependencies.activityJobManager(),
                new AppDialogService(),
                dependencies.feedbackSupport()::showStatus,
                dependencies.refreshPanelsSilentlyAction(),
                dependencies.transferBandwidthLimiter(),
                dependencies.operationLogService(),
                featureGate,
                licenseRegistrationAction);
        // Only the export and import method references of this controller reach the coordinator.
        // The controller itself is not kept elsewhere.
        ProfileTransferController profileTransferController =
            new ProfileTransferController(
                dependencies.frame(),
                new AppDialogService(),
                new ProfileTransferService(),
                dependencies.settingsService());
        // For each optional workspace, a null controller becomes a no-op Runnable. The ternary is
        // required because a bound method reference like controller::method throws at once on a
        // null receiver. Enablement lambdas test the workspace-active supplier first, then null,
        // then the controller, and short-circuiting means the controller is queried only while its
        // workspace is active. For example, with the editor inactive, the save check returns false
        // without calling canSaveCurrentDocument. The SSH connection check needs both the terminal
        // and the directory navigation controller. External operations and recipes are read lazily
        // from current settings.
        return new MainWindowRuntimeCoordinator(
            dependencies.leftHost(),
            dependencies.rightHost(),
            dependencies.panelCoordinator(),
            dependencies.fileOperationClipboard(),
            dependencies.systemFileClipboard(),
            dependencies.activePanelSupplier(),
            dependencies.passivePanelSupplier(),
            dependencies.activeHostSupplier(),
            dependencies.leftPanelSupplier(),
            dependencies.rightPanelSupplier(),
            dependencies.fileOperationControllerSupplier(),
            dependencies.archiveController(),
            dependencies.directoryNavigationController(),
            dependencies.fileEntryActionsController(),
            dependencies.gitController(),
            dependencies.txVaultController(),
            dependencies.containerSessionController(),
            dependencies.searchController(),
            dependencies.directoryCompareController(),
            dependencies.networkNavigationController(),
            () -> settingsController,
            dependencies.refreshPanelsFromMenuAction(),
            dependencies.syncPassivePanelPathAction(),
            dependencies.swapPanelsAction(),
            dependencies.openNewTabAction(),
            dependencies.closeCurrentTabAction(),
            dependencies.feedbackSupport()::showAboutDialog,
            dependencies.checkForUpdatesAction(),
            dependencies.feedbackSupport()::showKeyboardShortcutsDialog,
            licenseRegistrationAction,
            dependencies.activityCenterController()::toggle,
            profileTransferController::exportProfile,
            profileTransferController::importProfile,
            dependencies.showFilesWorkspaceAction(),
            dependencies.terminalWorkspaceController() == null ? () -> { } : dependencies.terminalWorkspaceController()::showTerminalWorkspace,
            () -> true,
            dependencies.terminalWorkspaceController() == null ? () -> { } : dependencies.terminalWorkspaceController()::openNewTab,
            dependencies.terminalWorkspaceController() == null ? () -> { } : dependencies.terminalWorkspaceController()::closeCurrentTab,
            dependencies.terminalWorkspaceController() == null ? () -> { } : dependencies.terminalWorkspaceController()::closeAllTabs,
            () -> dependencies.terminalWorkspaceActiveSupplier().get()
                && dependencies.terminalWorkspaceController() != null
                && dependencies.terminalWorkspaceController().canOpenNewTab(),
            () -> dependencies.terminalWorkspaceActiveSupplier().get()
                && dependencies.terminalWorkspaceController() != null
                && dependencies.terminalWorkspaceController().canCloseCurrentTab(),
            () -> dependencies.terminalWorkspaceActiveSupplier().get()
                && dependencies.terminalWorkspaceController() != null
                && dependencies.terminalWorkspaceController().canCloseAllTabs(),
            dependencies.terminalWorkspaceController() == null ? () -> { } : dependencies.terminalWorkspaceController()::showTerminalWorkspace,
            () -> false,
            dependencies.directoryNavigationController() == null ? () -> { } : dependencies.directoryNavigationController()::openSshTerminalConnection,
            dependencies.terminalWorkspaceController() == null ? () -> { } : dependencies.terminalWorkspaceController()::reopenCurrentTab,
            dependencies.terminalWorkspaceController() == null ? () -> { } : dependencies.terminalWorkspaceController()::closeCurrentTab,
            dependencies.terminalWorkspaceController() == null ? () -> { } : dependencies.terminalWorkspaceController()::closeAllTabs,
            () -> dependencies.terminalWorkspaceActiveSupplier().get()
                && dependencies.terminalWorkspaceController() != null
                && dependencies.directoryNavigationController() != null,
            () -> dependencies.terminalWorkspaceActiveSupplier().get()
                && dependencies.terminalWorkspaceController() != null
                && dependencies.terminalWorkspaceController().canReopenCurrentTab(),
            () -> dependencies.terminalWorkspaceActiveSupplier().get()
                && dependencies.terminalWorkspaceController() != null
                && dependencies.terminalWorkspaceController().canCloseCurrentTab(),
            () -> dependencies.terminalWorkspaceActiveSupplier().get()
                && dependencies.terminalWorkspaceController() != null
                && dependencies.terminalWorkspaceController().canCloseAllTabs(),
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::showEditorWorkspace,
            () -> true,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::createNewFile,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::openFromFileChooser,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::saveCurrentDocument,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::saveCurrentDocumentAs,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::closeCurrentTab,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::closeOtherTabs,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::closeAllTabs,
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canSaveCurrentDocument(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canSaveCurrentDocumentAs(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canCloseCurrentTab(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canCloseOtherTabs(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canCloseAllTabs(),
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::copySelection,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::cutSelection,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::pasteClipboard,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::undo,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::redo,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::showFindDialog,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::showReplaceDialog,
            dependencies.textEditorWorkspaceController() == null ? () -> { } : dependencies.textEditorWorkspaceController()::showGoToLineDialog,
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canCopySelection(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canCutSelection(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canPasteClipboard(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canUndo(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().canRedo(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().hasCurrentDocument(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().hasCurrentDocument(),
            () -> dependencies.editorWorkspaceActiveSupplier().get()
                && dependencies.textEditorWorkspaceController() != null
                && dependencies.textEditorWorkspaceController().hasCurrentDocument(),
            dependencies.textEditorWorkspaceController() == null
                ? Optional::empty
                : dependencies.textEditorWorkspaceController()::currentPrintTarget,
            dependencies.favoriteLocationsController(),
            dependencies.volumeNavigationController(),
            () -> dependencies.settingsService().current().externalOperations(),
            () -> dependencies.settingsService().current().operationRecipes(),
            externalOperationController,
            operationRecipeController,
            featureGate,
            featureGuard);
    }

    /**
     * A plain carrier with no validation of its own. The factory guards null only for the terminal
     * and text editor workspace controllers, and for directoryNavigationController where it builds
     * the SSH action. focusMenuShortcutAvailable is passed to both the shortcut and settings
     * controllers. runtimeActionsSink is called on every action rebuild, not just once.
     */
    record Dependencies(
        JFrame frame,
        JRootPane rootPane,
        UiSettings initialSettings,
        ApplicationSettingsService settingsService,
        LicenseService licenseService,
        OptionPaneLocalizationSupport optionPaneLocalizationSupport,
        UiThemeManager uiThemeManager,
        PanelHost leftHost,
        PanelHost rightHost,
        PanelCoordinator panelCoordinator,
        FileOperationClipboard fileOperationClipboard,
        SystemFileClipboard systemFileClipboard,
        Supplier<FilePanel> activePanelSupplier,
        Supplier<FilePanel> passivePanelSupplier,
        Supplier<PanelHost> activeHostSupplier,
        Supplier<FilePanel> leftPanelSupplier,
        Supplier<FilePanel> rightPanelSupplier,
        Supplier<FileOperationController> fileOperationControllerSupplier,
        ArchiveController archiveController,
        DirectoryNavigationController directoryNavigationController,
        FileEntryActionsController fileEntryActionsController,
        GitController gitController,
        TxVaultController txVaultController,
        ContainerSessionController containerSessionController,
        SearchController searchController,
        DirectoryCompareController directoryCompareController,
        NetworkNavigationController networkNavigationController,
        TerminalWorkspaceController terminalWorkspaceController,
        TextEditorWorkspaceController textEditorWorkspaceController,
        MainWindowFeedbackSupport feedbackSupport,
        ActivityCenterController activityCenterController,
        ActivityJobManager activityJobManager,
        ApplicationLogStore applicationLogStore,
        OperationLogService operationLogService,
        RemoteSessionLogService remoteSessionLogService,
        FavoriteLocationsController favoriteLocationsController,
        VolumeNavigationController volumeNavigationController,
        Runnable refreshPanelsFromMenuAction,
        Runnable syncPassivePanelPathAction,
        Runnable swapPanelsAction,
        Runnable openNewTabAction,
        Runnable closeCurrentTabAction,
        Runnable showFilesWorkspaceAction,
        Supplier<Boolean> terminalWorkspaceActiveSupplier,
        Supplier<Boolean> editorWorkspaceActiveSupplier,
        Runnable checkForUpdatesAction,
        Runnable rebuildChromeAction,
        Runnable refreshPanelsSilentlyAction,
        TransferBandwidthLimiter transferBandwidthLimiter,
        Runnable persistLogsAction,
        Runnable minimizeAction,
        Runnable focusFirstMenuAction,
        boolean focusMenuShortcutAvailable,
        IntSupplier tableRowHeightSupplier,
        AbstractButton backgroundOperationsButton,
        BiConsumer<AppActions, AppActionAvailabilityController> runtimeActionsSink) {
    }
}
