/*
 * Builds the main window's full set of application actions and keeps their enabled state in step
 * with the panels, the clipboards and feature licensing. The constructor stores hosts, controllers
 * and many per-command runnables and suppliers, replacing most null arguments with no-op
 * runnables, false suppliers, empty optionals or defaults. rebuildActions pushes the current
 * external-operation and recipe settings into their controllers, builds AppActions with one
 * handler per command, wrapping licensed commands in a guard check, and then builds an
 * AppActionAvailabilityController over the same state suppliers. installAvailabilityRefreshWiring
 * hooks host, coordinator and clipboard listeners to refreshAvailability, either at once or
 * through a short single-shot Swing timer that merges bursts of host state changes. Until
 * rebuildActions has run, appActions() and availabilityController() return null and refreshes
 * reach only the external-operation and recipe controllers.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.actions.AppActionAvailabilityController;
import com.vd.tyrix.app.actions.AppActions;
import com.vd.tyrix.app.archive.ArchiveController;
import com.vd.tyrix.app.commands.ExternalOperationController;
import com.vd.tyrix.app.controller.ContainerSessionController;
import com.vd.tyrix.app.controller.DirectoryCompareController;
import com.vd.tyrix.app.controller.DirectoryNavigationController;
import com.vd.tyrix.app.controller.FileEntryActionsController;
import com.vd.tyrix.app.controller.GitController;
import com.vd.tyrix.app.controller.NetworkNavigationController;
import com.vd.tyrix.app.controller.SearchController;
import com.vd.tyrix.app.controller.TxVaultController;
import com.vd.tyrix.app.controller.VolumeNavigationController;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.favorites.FavoriteLocationsController;
import com.vd.tyrix.app.features.FeatureGate;
import com.vd.tyrix.app.features.FeatureGuard;
import com.vd.tyrix.app.features.FeatureId;
import com.vd.tyrix.app.operations.FileOperationClipboard;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.app.operations.SystemFileClipboard;
import com.vd.tyrix.app.print.ActivePrintTargetResolver;
import com.vd.tyrix.app.print.FilePanelPrintTargets;
import com.vd.tyrix.app.print.PrintContext;
import com.vd.tyrix.app.print.PrintService;
import com.vd.tyrix.app.recipes.OperationRecipeController;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.recipes.OperationRecipeSettings;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.settings.controller.SettingsController;
import com.vd.tyrix.settings.model.ExternalOperationSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.ui.controller.PanelCoordinator;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Holds no Swing components of its own; all work happens through the injected hosts, controllers
 * and callbacks, and the only mutable state is the two objects built by rebuildActions and the
 * refresh timer.
 */
final class MainWindowRuntimeCoordinator {
    /**
     * Delay before a scheduled refresh runs. Because each scheduled refresh restarts the timer,
     * host state changes at 0, 20 and 40 ms produce one refresh at about 90 ms rather than three.
     */
    private static final int AVAILABILITY_REFRESH_COALESCE_MILLIS = 50;

    /**
     * Not replaced when null: installAvailabilityRefreshWiring, closeHiddenTabs and the feature
     * guard fallback use this host directly, so it must be present before those run.
     */
    private final PanelHost leftHost;
    private final PanelHost rightHost;
    private final PanelCoordinator panelCoordinator;
    /**
     * Also used without a null check, to register the clipboard change listener during wiring.
     */
    private final FileOperationClipboard clipboard;
    /**
     * Falls back to a freshly built SystemFileClipboard, so the wiring step can always attach its
     * listener here.
     */
    private final SystemFileClipboard systemClipboard;
    /**
     * The supplier itself is called without a null check in many places, but the panel it returns
     * may be null and every caller handles that case.
     */
    private final Supplier<FilePanel> activePanelSupplier;
    private final Supplier<FilePanel> passivePanelSupplier;
    /**
     * These three suppliers fall back to ones that return null, so the availability controller
     * always receives a callable supplier.
     */
    private final Supplier<PanelHost> activeHostSupplier;
    private final Supplier<FilePanel> leftPanelSupplier;
    private final Supplier<FilePanel> rightPanelSupplier;
    /**
     * Read each time a file operation runs rather than once, so the controller it returns may
     * change between calls; a null result turns the command into a no-op.
     */
    private final Supplier<FileOperationController> fileOperationControllerSupplier;
    /**
     * Archive, search, directory navigation and file entry controllers are used through bound
     * method references in rebuildActions without null checks; Java throws NullPointerException
     * when such a reference is built on a null receiver, so these must be non-null before the
     * first rebuild.
     */
    private final ArchiveController archiveController;
    private final DirectoryNavigationController directoryNavigationController;
    private final FileEntryActionsController fileEntryActionsController;
    /**
     * The optional controllers in this group are each checked for null in rebuildActions and
     * replaced by a no-op there.
     */
    private final GitController gitController;
    private final TxVaultController txVaultController;
    private final ContainerSessionController containerSessionController;
    private final SearchController searchController;
    private final DirectoryCompareController directoryCompareController;
    private final NetworkNavigationController networkNavigationController;
    /**
     * The supplier is called when the settings command runs and its result is null-checked, so the
     * settings controller may appear later than construction.
     */
    private final Supplier<SettingsController> settingsControllerSupplier;

    /**
     * Every plain Runnable in this group is replaced by a no-op when null, so AppActions never
     * receives a null handler from these fields.
     */
    private final Runnable refreshPanelsAction;
    private final Runnable syncPassivePanelPathAction;
    private final Runnable swapPanelsAction;
    private final Runnable newTabAction;
    private final Runnable closeTabAction;
    private final Runnable aboutAction;
    private final Runnable checkForUpdatesAction;
    private final Runnable keyboardShortcutsAction;
    private final Runnable licenseRegistrationAction;
    private final Runnable activityCenterAction;
    private final Runnable exportProfileAction;
    private final Runnable importProfileAction;
    private final Runnable showFilesWorkspaceAction;
    private final Runnable showTerminalWindowAction;
    /**
     * Each availability supplier defaults to one returning false, which leaves the matching
     * command disabled when no provider is given.
     */
    private final Supplier<Boolean> canShowTerminalWindowSupplier;
    private final Runnable terminalNewTabAction;
    private final Runnable terminalCloseTabAction;
    private final Runnable terminalCloseAllTabsAction;
    private final Supplier<Boolean> canTerminalNewTabSupplier;
    private final Supplier<Boolean> canTerminalCloseTabSupplier;
    private final Supplier<Boolean> canTerminalCloseAllTabsSupplier;
    private final Runnable showSshTerminalWindowAction;
    private final Supplier<Boolean> canShowSshTerminalWindowSupplier;
    private final Runnable sshNewTabAction;
    private final Runnable sshReconnectTabAction;
    private final Runnable sshCloseTabAction;
    private final Runnable sshCloseAllTabsAction;
    private final Supplier<Boolean> canSshNewTabSupplier;
    private final Supplier<Boolean> canSshReconnectTabSupplier;
    private final Supplier<Boolean> canSshCloseTabSupplier;
    private final Supplier<Boolean> canSshCloseAllTabsSupplier;
    private final Runnable showEditorWindowAction;
    private final Supplier<Boolean> canShowEditorWindowSupplier;
    private final Runnable editorNewFileAction;
    private final Runnable editorOpenAction;
    private final Runnable editorSaveAction;
    private final Runnable editorSaveAsAction;
    private final Runnable editorCloseTabAction;
    private final Runnable editorCloseOtherTabsAction;
    private final Runnable editorCloseAllTabsAction;
    private final Supplier<Boolean> canEditorSaveSupplier;
    private final Supplier<Boolean> canEditorSaveAsSupplier;
    private final Supplier<Boolean> canEditorCloseTabSupplier;
    private final Supplier<Boolean> canEditorCloseOtherTabsSupplier;
    private final Supplier<Boolean> canEditorCloseAllTabsSupplier;
    private final Runnable editorCopyAction;
    private final Runnable editorCutAction;
    private final Runnable editorPasteAction;
    private final Runnable editorUndoAction;
    private final Runnable editorRedoAction;
    private final Runnable editorFindAction;
    private final Runnable editorReplaceAction;
    private final Runnable editorGoToLineAction;
    private final Supplier<Boolean> canEditorCopySupplier;
    private final Supplier<Boolean> canEditorCutSupplier;
    private final Supplier<Boolean> canEditorPasteSupplier;
    private final Supplier<Boolean> canEditorUndoSupplier;
    private final Supplier<Boolean> canEditorRedoSupplier;
    private final Supplier<Boolean> canEditorFindSupplier;
    private final Supplier<Boolean> canEditorReplaceSupplier;
    private final Supplier<Boolean> canEditorGoToLineSupplier;
    /**
     * Defaults to an empty optional, so printing falls through to the file panel target when no
     * editor target source exists.
     */
    private final Supplier<Optional<PrintTarget>> editorPrintTargetSupplier;
    private final FavoriteLocationsController favoriteLocationsController;
    private final VolumeNavigationController volumeNavigationController;
    /**
     * Both settings suppliers default to their type's defaults factory and are read again on every
     * rebuildActions call.
     */
    private final Supplier<ExternalOperationSettings> externalOperationSettingsSupplier;
    private final Supplier<OperationRecipeSettings> operationRecipeSettingsSupplier;
    private final ExternalOperationController externalOperationController;
    private final OperationRecipeController operationRecipeController;
    /**
     * Defaults to an unrestricted gate; the same effective gate is handed to the availability
     * controller.
     */
    private final FeatureGate featureGate;
    /**
     * Checked at run time by every command wrapped with paid, and by openTerminalAtActivePath for
     * non-local locations.
     */
    private final FeatureGuard featureGuard;

    /**
     * Single-shot timer whose tick performs a full refresh; it is configured as non-repeating and
     * coalescing at the end of the constructor.
     */
    private final Timer availabilityRefreshTimer = new Timer(AVAILABILITY_REFRESH_COALESCE_MILLIS,
            event -> refreshAvailability());

    /**
     * Null until the first rebuildActions call and replaced wholesale on each later call.
     */
    private AppActions appActions;
    /**
     * Built together with appActions and tied to that same instance, so both are replaced as a
     * pair.
     */
    private AppActionAvailabilityController availabilityController;

    MainWindowRuntimeCoordinator(
            PanelHost leftHost,
            PanelHost rightHost,
            PanelCoordinator panelCoordinator,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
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
            Supplier<SettingsController> settingsControllerSupplier,
            Runnable refreshPanelsAction,
            Runnable syncPassivePanelPathAction,
            Runnable swapPanelsAction,
            Runnable newTabAction,
            Runnable closeTabAction,
            Runnable aboutAction,
            Runnable checkForUpdatesAction,
            Runnable keyboardShortcutsAction,
            Runnable licenseRegistrationAction,
            Runnable activityCenterAction,
            Runnable exportProfileAction,
            Runnable importProfileAction,
            Runnable showFilesWorkspaceAction,
            Runnable showTerminalWindowAction,
            Supplier<Boolean> canShowTerminalWindowSupplier,
            Runnable terminalNewTabAction,
            Runnable terminalCloseTabAction,
            Runnable terminalCloseAllTabsAction,
            Supplier<Boolean> canTerminalNewTabSupplier,
            Supplier<Boolean> canTerminalCloseTabSupplier,
            Supplier<Boolean> canTerminalCloseAllTabsSupplier,
            Runnable showSshTerminalWindowAction,
            Supplier<Boolean> canShowSshTerminalWindowSupplier,
            Runnable sshNewTabAction,
            Runnable sshReconnectTabAction,
            Runnable sshCloseTabAction,
            Runnable sshCloseAllTabsAction,
            Supplier<Boolean> canSshNewTabSupplier,
            Supplier<Boolean> canSshReconnectTabSupplier,
            Supplier<Boolean> canSshCloseTabSupplier,
            Supplier<Boolean> canSshCloseAllTabsSupplier,
            Runnable showEditorWindowAction,
            Supplier<Boolean> canShowEditorWindowSupplier,
            Runnable editorNewFileAction,
            Runnable editorOpenAction,
            Runnable editorSaveAction,
            Runnable editorSaveAsAction,
            Runnable editorCloseTabAction,
            Runnable editorCloseOtherTabsAction,
            Runnable editorCloseAllTabsAction,
            Supplier<Boolean> canEditorSaveSupplier,
            Supplier<Boolean> canEditorSaveAsSupplier,
            Supplier<Boolean> canEditorCloseTabSupplier,
            Supplier<Boolean> canEditorCloseOtherTabsSupplier,
            Supplier<Boolean> canEditorCloseAllTabsSupplier,
            Runnable editorCopyAction,
            Runnable editorCutAction,
            Runnable editorPasteAction,
            Runnable editorUndoAction,
            Runnable editorRedoAction,
            Runnable editorFindAction,
            Runnable editorReplaceAction,
            Runnable editorGoToLineAction,
            Supplier<Boolean> canEditorCopySupplier,
            Supplier<Boolean> canEditorCutSupplier,
            Supplier<Boolean> canEditorPasteSupplier,
            Supplier<Boolean> canEditorUndoSupplier,
            Supplier<Boolean> canEditorRedoSupplier,
            Supplier<Boolean> canEditorFindSupplier,
            Supplier<Boolean> canEditorReplaceSupplier,
            Supplier<Boolean> canEditorGoToLineSupplier,
            Supplier<Optional<PrintTarget>> editorPrintTargetSupplier,
            FavoriteLocationsController favoriteLocationsController,
            VolumeNavigationController volumeNavigationController,
            Supplier<ExternalOperationSettings> externalOperationSettingsSupplier,
            Supplier<OperationRecipeSettings> operationRecipeSettingsSupplier,
            ExternalOperationController externalOperationController,
            OperationRecipeController operationRecipeController,
            FeatureGate featureGate,
            FeatureGuard featureGuard) {
        this.leftHost = leftHost;
        this.rightHost = rightHost;
        this.panelCoordinator = panelCoordinator;
        this.clipboard = clipboard;
        // A missing system clipboard is replaced here rather than left null, because wiring later
        // attaches a listener to it unconditionally.
        this.systemClipboard = systemClipboard == null ? new SystemFileClipboard() : systemClipboard;
        this.activePanelSupplier = activePanelSupplier;
        this.passivePanelSupplier = passivePanelSupplier;
        // Panel and host suppliers fall back to suppliers of null, which callers already treat as
        // "no panel".
        this.activeHostSupplier = activeHostSupplier == null ? () -> null : activeHostSupplier;
        this.leftPanelSupplier = leftPanelSupplier == null ? () -> null : leftPanelSupplier;
        this.rightPanelSupplier = rightPanelSupplier == null ? () -> null : rightPanelSupplier;
        this.fileOperationControllerSupplier = fileOperationControllerSupplier;
        this.archiveController = archiveController;
        this.directoryNavigationController = directoryNavigationController;
        this.fileEntryActionsController = fileEntryActionsController;
        this.gitController = gitController;
        this.txVaultController = txVaultController;
        this.containerSessionController = containerSessionController;
        this.searchController = searchController;
        this.directoryCompareController = directoryCompareController;
        this.networkNavigationController = networkNavigationController;
        this.settingsControllerSupplier = settingsControllerSupplier;

        // From here on, every absent command becomes a silent no-op and every absent availability
        // check answers false.
        this.refreshPanelsAction = refreshPanelsAction == null ? () -> {} : refreshPanelsAction;
        this.syncPassivePanelPathAction = syncPassivePanelPathAction == null ? () -> {} : syncPassivePanelPathAction;
        this.swapPanelsAction = swapPanelsAction == null ? () -> {} : swapPanelsAction;
        this.newTabAction = newTabAction == null ? () -> {} : newTabAction;
        this.closeTabAction = closeTabAction == null ? () -> {} : closeTabAction;
        this.aboutAction = aboutAction == null ? () -> {} : aboutAction;
        this.checkForUpdatesAction = checkForUpdatesAction == null ? () -> {} : checkForUpdatesAction;
        this.keyboardShortcutsAction = keyboardShortcutsAction == null ? () -> {} : keyboardShortcutsAction;
        this.licenseRegistrationAction = licenseRegistrationAction == null ? () -> {} : licenseRegistrationAction;
        this.activityCenterAction = activityCenterAction == null ? () -> {} : activityCenterAction;
        this.exportProfileAction = exportProfileAction == null ? () -> {} : exportProfileAction;
        this.importProfileAction = importProfileAction == null ? () -> {} : importProfileAction;
        this.showFilesWorkspaceAction = showFilesWorkspaceAction == null ? () -> {} : showFilesWorkspaceAction;
        this.showTerminalWindowAction = showTerminalWindowAction == null ? () -> {} : showTerminalWindowAction;
        // A false default here keeps the terminal window command shown as unavailable when no
        // check is supplied.
        this.canShowTerminalWindowSupplier = canShowTerminalWindowSupplier == null ? () -> false
                : canShowTerminalWindowSupplier;
        this.terminalNewTabAction = terminalNewTabAction == null ? () -> {} : terminalNewTabAction;
        this.terminalCloseTabAction = terminalCloseTabAction == null ? () -> {} : terminalCloseTabAction;
        this.terminalCloseAllTabsAction = terminalCloseAllTabsAction == null ? () -> {} : terminalCloseAllTabsAction;
        this.canTerminalNewTabSupplier = canTerminalNewTabSupplier == null ? () -> false : canTerminalNewTabSupplier;
        this.canTerminalCloseTabSupplier = canTerminalCloseTabSupplier == null ? () -> false
                : canTerminalCloseTabSupplier;
        this.canTerminalCloseAllTabsSupplier = canTerminalCloseAllTabsSupplier == null ? () -> false
                : canTerminalCloseAllTabsSupplier;
        this.showSshTerminalWindowAction = showSshTerminalWindowAction == null ? () -> {}
                : showSshTerminalWindowAction;
        this.canShowSshTerminalWindowSupplier = canShowSshTerminalWindowSupplier == null ? () -> false
                : canShowSshTerminalWindowSupplier;
        this.sshNewTabAction = sshNewTabAction == null ? () -> {} : sshNewTabAction;
        this.sshReconnectTabAction = sshReconnectTabAction == null ? () -> {} : sshReconnectTabAction;
        this.sshCloseTabAction = sshCloseTabAction == null ? () -> {} : sshCloseTabAction;
        this.sshCloseAllTabsAction = sshCloseAllTabsAction == null ? () -> {} : sshCloseAllTabsAction;
        this.canSshNewTabSupplier = canSshNewTabSupplier == null ? () -> false : canSshNewTabSupplier;
        this.canSshReconnectTabSupplier = canSshReconnectTabSupplier == null ? () -> false
                : canSshReconnectTabSupplier;
        this.canSshCloseTabSupplier = canSshCloseTabSupplier == null ? () -> false : canSshCloseTabSupplier;
        this.canSshCloseAllTabsSupplier = canSshCloseAllTabsSupplier == null ? () -> false
                : canSshCloseAllTabsSupplier;
        this.showEditorWindowAction = showEditorWindowAction == null ? () -> {} : showEditorWindowAction;
        this.canShowEditorWindowSupplier = canShowEditorWindowSupplier == null ? () -> false
                : canShowEditorWindowSupplier;
        this.editorNewFileAction = editorNewFileAction == null ? () -> {} : editorNewFileAction;
        this.editorOpenAction = editorOpenAction == null ? () -> {} : editorOpenAction;
        this.editorSaveAction = editorSaveAction == null ? () -> {} : editorSaveAction;
        this.editorSaveAsAction = editorSaveAsAction == null ? () -> {} : editorSaveAsAction;
        this.editorCloseTabAction = editorCloseTabAction == null ? () -> {} : editorCloseTabAction;
        this.editorCloseOtherTabsAction = editorCloseOtherTabsAction == null ? () -> {} : editorCloseOtherTabsAction;
        this.editorCloseAllTabsAction = editorCloseAllTabsAction == null ? () -> {} : editorCloseAllTabsAction;
        this.canEditorSaveSupplier = canEditorSaveSupplier == null ? () -> false : canEditorSaveSupplier;
        this.canEditorSaveAsSupplier = canEditorSaveAsSupplier == null ? () -> false : canEditorSaveAsSupplier;
        this.canEditorCloseTabSupplier = canEditorCloseTabSupplier == null ? () -> false : canEditorCloseTabSupplier;
        this.canEditorCloseOtherTabsSupplier = canEditorCloseOtherTabsSupplier == null ? () -> false
                : canEditorCloseOtherTabsSupplier;
        this.canEditorCloseAllTabsSupplier = canEditorCloseAllTabsSupplier == null ? () -> false
                : canEditorCloseAllTabsSupplier;
        this.editorCopyAction = editorCopyAction == null ? () -> {} : editorCopyAction;
        this.editorCutAction = editorCutAction == null ? () -> {} : editorCutAction;
        this.editorPasteAction = editorPasteAction == null ? () -> {} : editorPasteAction;
        this.editorUndoAction = editorUndoAction == null ? () -> {} : editorUndoAction;
        this.editorRedoAction = editorRedoAction == null ? () -> {} : editorRedoAction;
        this.editorFindAction = editorFindAction == null ? () -> {} : editorFindAction;
        this.editorReplaceAction = editorReplaceAction == null ? () -> {} : editorReplaceAction;
        this.editorGoToLineAction = editorGoToLineAction == null ? () -> {} : editorGoToLineAction;
        this.canEditorCopySupplier = canEditorCopySupplier == null ? () -> false : canEditorCopySupplier;
        this.canEditorCutSupplier = canEditorCutSupplier == null ? () -> false : canEditorCutSupplier;
        this.canEditorPasteSupplier = canEditorPasteSupplier == null ? () -> false : canEditorPasteSupplier;
        this.canEditorUndoSupplier = canEditorUndoSupplier == null ? () -> false : canEditorUndoSupplier;
        this.canEditorRedoSupplier = canEditorRedoSupplier == null ? () -> false : canEditorRedoSupplier;
        this.canEditorFindSupplier = canEditorFindSupplier == null ? () -> false : canEditorFindSupplier;
        this.canEditorReplaceSupplier = canEditorReplaceSupplier == null ? () -> false : canEditorReplaceSupplier;
        this.canEditorGoToLineSupplier = canEditorGoToLineSupplier == null ? () -> false : canEditorGoToLineSupplier;
        // Method reference to Optional.empty, matching the Supplier of Optional type without
        // allocating a new lambda per call.
        this.editorPrintTargetSupplier = editorPrintTargetSupplier == null ? Optional::empty
                : editorPrintTargetSupplier;
        this.favoriteLocationsController = favoriteLocationsController;
        this.volumeNavigationController = volumeNavigationController;
        // Defaults are used so that applySettings in rebuildActions always receives a settings
        // object.
        this.externalOperationSettingsSupplier = externalOperationSettingsSupplier == null
                ? ExternalOperationSettings::defaults : externalOperationSettingsSupplier;
        this.operationRecipeSettingsSupplier = operationRecipeSettingsSupplier == null
                ? OperationRecipeSettings::defaults : operationRecipeSettingsSupplier;
        this.externalOperationController = externalOperationController;
        this.operationRecipeController = operationRecipeController;
        // Must be assigned before the guard below, which reads this field rather than the raw
        // parameter.
        this.featureGate = featureGate == null ? FeatureGate.unrestricted() : featureGate;
        // The fallback guard is built from the already defaulted gate and license action fields,
        // so it never sees a null for either; the left host is passed as its window reference.
        this.featureGuard = featureGuard == null
                ? new FeatureGuard(this.featureGate, leftHost, new AppDialogService(), this.licenseRegistrationAction)
                : featureGuard;

        // Without these two settings the timer would tick every 50 ms forever; as configured, each
        // restart yields at most one refresh.
        availabilityRefreshTimer.setRepeats(false);
        availabilityRefreshTimer.setCoalesce(true);
    }

    /**
     * Can be called again, for example after shortcut or settings changes; each call rebuilds
     * every handler and the availability controller from scratch.
     */
    void rebuildActions(ShortcutSettings shortcutSettings) {
        // Settings are applied first on every rebuild, so the menu and shortcut action lists
        // fetched later through the user and recipe accessors come from current settings.
        if (externalOperationController != null) {
            externalOperationController.applySettings(externalOperationSettingsSupplier.get());
        }
        if (operationRecipeController != null) {
            operationRecipeController.applySettings(operationRecipeSettingsSupplier.get());
        }
        // Arguments are positional and most are plain Runnables, so swapping two entries still
        // compiles but binds a menu command to the wrong handler; the order must follow the
        // AppActions constructor exactly.
        AppActions actions = new AppActions(
                () -> withFileOperations(FileOperationController::runCopy),
                () -> withFileOperations(FileOperationController::runMove),
                () -> withFileOperations(FileOperationController::runDelete),
                () -> withFileOperations(FileOperationController::runRestoreFromTrash),
                archiveController::compressSelection,
                archiveController::extractSelectionTo,
                archiveController::testSelectedArchive,
                searchController::runSearch,
                refreshPanelsAction,
                this::chooseActivePanelVolume,
                this::showActivePanelVolumeDetails,
                volumeNavigationController == null ? () -> {} : volumeNavigationController::chooseLeftPanelVolume,
                volumeNavigationController == null ? () -> {} : volumeNavigationController::chooseRightPanelVolume,
                paid(FeatureId.REMOTE_PROVIDERS, networkNavigationController == null
                        ? () -> {} : networkNavigationController::chooseNetworkLocation),
                directoryNavigationController::openTrash,
                paid(FeatureId.REMOTE_PROVIDERS, directoryNavigationController::connectToRemote),
                paid(FeatureId.REMOTE_PROVIDERS, directoryNavigationController::disconnectRemote),
                paid(FeatureId.REMOTE_PROVIDERS, fileEntryActionsController::showActivePanelRemoteSessionLog),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::cloneRepository),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::initActiveRepository),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::showActiveRepositoryRemotes),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::showActiveRepositoryStashes),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::showActiveRepositoryTags),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::showActiveRepositoryHistory),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::showActiveFileHistory),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::showActiveFileBlame),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::showActiveRepositoryStatus),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::showActiveRepositoryBranches),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::commitActiveRepository),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::amendActiveRepository),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::undoLastCommitActiveRepository),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::fetchActiveRepository),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::pullActiveRepository),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::continueActiveOperation),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::abortActiveOperation),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::pushActiveRepository),
                this::openTerminalAtActivePath,
                showFilesWorkspaceAction,
                showTerminalWindowAction,
                terminalNewTabAction,
                terminalCloseTabAction,
                terminalCloseAllTabsAction,
                paid(FeatureId.SSH_TERMINAL, showSshTerminalWindowAction),
                paid(FeatureId.SSH_TERMINAL, sshNewTabAction),
                paid(FeatureId.SSH_TERMINAL, sshReconnectTabAction),
                paid(FeatureId.SSH_TERMINAL, sshCloseTabAction),
                paid(FeatureId.SSH_TERMINAL, sshCloseAllTabsAction),
                showEditorWindowAction,
                editorOpenAction,
                editorNewFileAction,
                editorSaveAction,
                editorSaveAsAction,
                editorCloseTabAction,
                editorCloseOtherTabsAction,
                editorCloseAllTabsAction,
                editorCopyAction,
                editorCutAction,
                editorPasteAction,
                editorUndoAction,
                editorRedoAction,
                editorFindAction,
                editorReplaceAction,
                editorGoToLineAction,
                fileEntryActionsController::createNewFolder,
                fileEntryActionsController::renameSelected,
                paid(FeatureId.BATCH_TOOLS, fileEntryActionsController::batchRenameSelected),
                paid(FeatureId.ADVANCED_TOOLS, fileEntryActionsController::normalizeFilenamesSelected),
                paid(FeatureId.ADVANCED_TOOLS, fileEntryActionsController::auditFilenamePortabilitySelected),
                paid(FeatureId.ADVANCED_TOOLS, fileEntryActionsController::convertSelectedTextFiles),
                paid(FeatureId.ADVANCED_TOOLS, fileEntryActionsController::editSelectedAttributes),
                paid(FeatureId.ADVANCED_TOOLS, fileEntryActionsController::modifySelectedTimestamps),
                this::openSelectionExternally,
                fileEntryActionsController::editSelected,
                fileEntryActionsController::previewSelected,
                paid(FeatureId.COMPARE_SYNC, fileEntryActionsController::compareSelectedFiles),
                fileEntryActionsController::showDirectorySummarySelected,
                paid(FeatureId.ADVANCED_TOOLS, fileEntryActionsController::findDuplicatesInActiveLocation),
                fileEntryActionsController::showOperationLog,
                syncPassivePanelPathAction,
                swapPanelsAction,
                newTabAction,
                closeTabAction,
                this::closeHiddenTabs,
                this::chooseActivePanelFavorites,
                () -> chooseFavoritesForHost(leftHost, I18n.tr("dialog.choose_left_panel_favorites_title")),
                () -> chooseFavoritesForHost(rightHost, I18n.tr("dialog.choose_right_panel_favorites_title")),
                favoriteLocationsController == null ? () -> {} : favoriteLocationsController::addCurrentLocation,
                favoriteLocationsController == null ? () -> {} : favoriteLocationsController::removeCurrentLocation,
                favoriteLocationsController == null ? () -> {} : favoriteLocationsController::manageFavorites,
                () -> setActivePanelViewMode(FilePanelViewMode.DETAILS),
                () -> setActivePanelViewMode(FilePanelViewMode.SIMPLE_LIST),
                () -> setActivePanelViewMode(FilePanelViewMode.MULTI_COLUMN_NAMES),
                txVaultController == null ? () -> {} : txVaultController::createTxVault,
                txVaultController == null ? () -> {} : txVaultController::showTxVaultStatus,
                txVaultController == null ? () -> {} : txVaultController::optimizeTxVault,
                txVaultController == null ? () -> {} : txVaultController::changeTxVaultSecurity,
                txVaultController == null ? () -> {} : txVaultController::changeTxVaultPassword,
                containerSessionController == null ? () -> {} : containerSessionController::lockUnlockedContainers,
                exportProfileAction,
                importProfileAction,
                () -> {
                    // Looked up when the command runs, not when actions are built, so a settings
                    // controller supplied later is still reached; a null result does nothing.
                    SettingsController settingsController = settingsControllerSupplier.get();
                    if (settingsController != null) {
                        settingsController.openSettings();
                    }
                },
                checkForUpdatesAction,
                aboutAction,
                keyboardShortcutsAction,
                activityCenterAction,
                paid(FeatureId.COMPARE_SYNC, directoryCompareController == null
                        ? () -> {} : directoryCompareController::runCompare),
                () -> withFileOperations(FileOperationController::runDuplicateInPlace),
                paid(FeatureId.ADVANCED_TOOLS, fileEntryActionsController::generateChecksumSelected),
                paid(FeatureId.ADVANCED_TOOLS, fileEntryActionsController::verifyChecksumSelected),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::compareRefsActiveRepository),
                paid(FeatureId.GIT, gitController == null ? () -> {} : gitController::resetBranchActiveRepository));
        // Handlers not covered by the constructor are attached through setters before accelerators
        // are applied.
        actions.setNewFileHandler(fileEntryActionsController::createNewFile);
        actions.setTreeViewHandler(() -> setActivePanelViewMode(FilePanelViewMode.TREE));
        actions.setIconGridViewHandler(() -> setActivePanelViewMode(FilePanelViewMode.ICON_GRID));
        // Refreshes availability right after registration so licensed commands can become enabled
        // without waiting for another state change.
        actions.setLicenseRegistrationHandler(() -> {
            licenseRegistrationAction.run();
            refreshAvailability();
        });
        // Printing resolves its target at the moment the command runs, through
        // printCurrentContext.
        actions.setPrintHandler(this::printCurrentContext);
        // Lets AppActions ask for an updated print label, which refreshPrintPresentation derives
        // from the same context resolution as printing.
        actions.setPrintPresentationRefreshHandler(this::refreshPrintPresentation);
        actions.setTogglePlaybackHandler(fileEntryActionsController::toggleViewerPlayback);
        actions.setIncreasePlaybackVolumeHandler(fileEntryActionsController::increaseViewerPlaybackVolume);
        actions.setDecreasePlaybackVolumeHandler(fileEntryActionsController::decreaseViewerPlaybackVolume);
        actions.setPreviousPlaybackTrackHandler(fileEntryActionsController::previousViewerPlaybackTrack);
        actions.setNextPlaybackTrackHandler(fileEntryActionsController::nextViewerPlaybackTrack);
        // Accelerators are applied once every handler is attached, using the shortcut settings
        // passed to this rebuild.
        actions.applyAccelerators(shortcutSettings);
        // Published only after the object is fully configured, so refreshPrintPresentation never
        // sees a half-built action set.
        appActions = actions;

        // Receives the same state suppliers as the commands plus the gate and the new actions, so
        // enablement and execution use the same inputs.
        availabilityController = new AppActionAvailabilityController(
                activePanelSupplier,
                passivePanelSupplier,
                activeHostSupplier,
                () -> leftHost,
                () -> rightHost,
                leftPanelSupplier,
                rightPanelSupplier,
                () -> {
                    // Evaluated on each availability check; paste is enabled only when a file
                    // operation controller exists and reports clipboard content it can paste.
                    FileOperationController controller = fileOperationControllerSupplier.get();
                    return controller != null && controller.canPasteFromClipboard();
                },
                favoriteLocationsController == null ? () -> false : favoriteLocationsController::canAddCurrentLocation,
                favoriteLocationsController == null
                        ? () -> false : favoriteLocationsController::canRemoveCurrentLocation,
                canShowTerminalWindowSupplier,
                canTerminalNewTabSupplier,
                canTerminalCloseTabSupplier,
                canTerminalCloseAllTabsSupplier,
                canShowSshTerminalWindowSupplier,
                canSshNewTabSupplier,
                canSshReconnectTabSupplier,
                canSshCloseTabSupplier,
                canSshCloseAllTabsSupplier,
                canShowEditorWindowSupplier,
                canEditorSaveSupplier,
                canEditorSaveAsSupplier,
                canEditorCloseTabSupplier,
                canEditorCloseOtherTabsSupplier,
                canEditorCloseAllTabsSupplier,
                canEditorCopySupplier,
                canEditorCutSupplier,
                canEditorPasteSupplier,
                canEditorUndoSupplier,
                canEditorRedoSupplier,
                canEditorFindSupplier,
                canEditorReplaceSupplier,
                canEditorGoToLineSupplier,
                featureGate,
                actions);
    }

    /**
     * Must run after the hosts, coordinator and clipboards exist; the final immediate refresh sets
     * the initial enabled state, and if rebuildActions has not run yet it reaches only the
     * external-operation and recipe controllers.
     */
    void installAvailabilityRefreshWiring() {
        Runnable scheduledRefresh = this::scheduleAvailabilityRefresh;
        Runnable immediateRefresh = this::refreshAvailability;
        // Host state changes can arrive in bursts, so they go through the timer and collapse into
        // one refresh.
        leftHost.setStateChangeListener(scheduledRefresh);
        rightHost.setStateChangeListener(scheduledRefresh);
        // Active panel changes refresh at once so commands match the newly focused panel without a
        // visible delay.
        leftHost.setActivePanelChangeListener(immediateRefresh);
        rightHost.setActivePanelChangeListener(immediateRefresh);
        panelCoordinator.setActivePanelChangeListener(immediateRefresh);
        // Clipboard changes also refresh at once, since paste availability depends on them.
        clipboard.setChangeListener(immediateRefresh);
        systemClipboard.setChangeListener(immediateRefresh);
        immediateRefresh.run();
    }

    /**
     * Restarting rather than starting pushes the pending refresh back by the full delay each time,
     * so a steady stream of calls less than 50 ms apart keeps deferring it until the stream stops.
     */
    void scheduleAvailabilityRefresh() {
        if (SwingUtilities.isEventDispatchThread()) {
            availabilityRefreshTimer.restart();
            return;
        }
        // Off the event dispatch thread the restart is posted to it, so the timer is only ever
        // controlled from the Swing thread.
        SwingUtilities.invokeLater(availabilityRefreshTimer::restart);
    }

    /**
     * Runs all refresh targets at once and cancels any pending timer tick first, so an immediate
     * refresh is not followed by a redundant scheduled one.
     */
    void refreshAvailability() {
        if (availabilityRefreshTimer.isRunning()) {
            availabilityRefreshTimer.stop();
        }
        // Each target is optional; a missing one is skipped, which makes this safe to call before
        // rebuildActions.
        if (availabilityController != null) {
            availabilityController.refresh();
        }
        if (externalOperationController != null) {
            externalOperationController.refreshAvailability();
        }
        if (operationRecipeController != null) {
            operationRecipeController.refreshAvailability();
        }
    }

    /**
     * Returns null until rebuildActions has been called at least once.
     */
    AppActions appActions() {
        return appActions;
    }

    AppActionAvailabilityController availabilityController() {
        return availabilityController;
    }

    /**
     * The four list accessors return an empty list when their controller is absent, so menu
     * building never has to check for null.
     */
    List<Action> userMainMenuActions() {
        return externalOperationController == null ? List.of() : externalOperationController.mainMenuActions();
    }

    List<Action> userContextActions() {
        return externalOperationController == null ? List.of() : externalOperationController.contextMenuActions();
    }

    List<Action> recipeMainMenuActions() {
        return operationRecipeController == null ? List.of() : operationRecipeController.mainMenuActions();
    }

    List<Action> recipeContextActions() {
        return operationRecipeController == null ? List.of() : operationRecipeController.contextMenuActions();
    }

    List<Action> userShortcutActions() {
        return externalOperationController == null ? List.of() : externalOperationController.shortcutActions();
    }

    /**
     * Fetches the controller at call time and runs the operation only when one exists; otherwise
     * the command silently does nothing.
     */
    private void withFileOperations(Consumer<FileOperationController> consumer) {
        FileOperationController fileOperationController = fileOperationControllerSupplier.get();
        if (fileOperationController != null) {
            consumer.accept(fileOperationController);
        }
    }

    /**
     * Wraps a command so the feature check happens on every invocation rather than at build time;
     * a license change therefore affects the next run without rebuilding, and a null action still
     * passes through the check before doing nothing.
     */
    private Runnable paid(FeatureId featureId, Runnable action) {
        Runnable effectiveAction = action == null ? () -> {} : action;
        return () -> {
            if (featureGuard.require(featureId)) {
                effectiveAction.run();
            }
        };
    }

    /**
     * Only non-local locations need the SSH feature; a local location, or a missing panel or
     * location, opens the terminal without a check.
     */
    private void openTerminalAtActivePath() {
        FilePanel panel = activePanelSupplier.get();
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        // For example, a remote location whose localPath is null runs the guard, and if the guard
        // refuses the method returns before opening anything.
        if (location != null && location.localPath() == null && !featureGuard.require(FeatureId.SSH_TERMINAL)) {
            return;
        }
        fileEntryActionsController.openTerminalAtActivePath();
    }

    /**
     * Does nothing when there is no active panel.
     */
    private void openSelectionExternally() {
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel != null) {
            activePanel.openSelectionExternally();
        }
    }

    /**
     * The parent window is whichever window has focus now; when no context resolves, a null target
     * is passed to PrintService.
     */
    private void printCurrentContext() {
        Optional<PrintContext> context = currentPrintContext();
        PrintService.print(
                activePrintParent(),
                context.map(PrintContext::target).orElse(null));
    }

    /**
     * Skipped before the first rebuild; otherwise the label is cleared to null when nothing
     * printable is found.
     */
    private void refreshPrintPresentation() {
        if (appActions != null) {
            appActions.setPrintTargetLabel(currentPrintContext()
                    .map(PrintContext::label)
                    .orElse(null));
        }
    }

    /**
     * ActivePrintTargetResolver gets this class's fallback, which it can consult when it finds no
     * target itself.
     */
    private Optional<PrintContext> currentPrintContext() {
        return ActivePrintTargetResolver.resolveActive(this::fallbackPrintContext);
    }

    /**
     * Prefers an editor target, then the active file panel, and yields nothing when focus sits in
     * a window other than the main one.
     */
    private Optional<PrintContext> fallbackPrintContext() {
        // The editor's find availability is used as the signal that an editor is usable;
        // Boolean.TRUE.equals also treats a null answer as false.
        Optional<PrintTarget> editorTarget = Boolean.TRUE.equals(canEditorFindSupplier.get())
                ? editorPrintTarget()
                : Optional.empty();
        if (editorTarget.isPresent()) {
            return editorTarget.flatMap(PrintContext::from);
        }

        // Guards against printing a file panel while a different window is focused, such as a
        // detached tool window.
        Window activeWindow = activePrintParent();
        Window mainWindow = mainWindow();
        // If either window is unknown the check is skipped and the file panel target is still
        // tried.
        if (activeWindow != null && mainWindow != null && activeWindow != mainWindow) {
            return Optional.empty();
        }

        // The active panel may be null here; FilePanelPrintTargets.from receives it as is.
        return FilePanelPrintTargets.from(activePanelSupplier.get()).flatMap(PrintContext::from);
    }

    /**
     * May be null when no window of this application has focus.
     */
    private Window activePrintParent() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * Takes the window holding the left host, falling back to the right host's window, and returns
     * null if neither is in a window.
     */
    private Window mainWindow() {
        Window leftWindow = SwingUtilities.getWindowAncestor(leftHost);
        if (leftWindow != null) {
            return leftWindow;
        }
        return SwingUtilities.getWindowAncestor(rightHost);
    }

    /**
     * Returns whatever the supplier gives, an empty optional when the default supplier is in use.
     */
    private Optional<PrintTarget> editorPrintTarget() {
        return editorPrintTargetSupplier.get();
    }

    /**
     * When the coordinator reports an active host, the view mode is applied while that host is
     * pinned as active, so the switch cannot move activity to the other side midway.
     */
    private void setActivePanelViewMode(FilePanelViewMode viewMode) {
        FilePanel activePanel = activePanelSupplier.get();
        PanelHost activeHost = panelCoordinator.getActiveHost();
        if (activeHost != null && activePanel != null) {
            panelCoordinator.runWithPinnedActiveHost(activeHost, () -> activePanel.applyViewMode(viewMode));
        } else if (activePanel != null) {
            activePanel.applyViewMode(viewMode);
        }
    }

    /**
     * With no volume controller the command does nothing; the active panel, possibly null, is
     * passed through unchecked.
     */
    private void chooseActivePanelVolume() {
        if (volumeNavigationController == null) {
            return;
        }
        volumeNavigationController.chooseVolumeForPanel(activePanelSupplier.get());
    }

    /**
     * Same null handling as chooseActivePanelVolume, for the details view.
     */
    private void showActivePanelVolumeDetails() {
        if (volumeNavigationController == null) {
            return;
        }
        volumeNavigationController.showVolumeDetailsForPanel(activePanelSupplier.get());
    }

    /**
     * Both hosts are cleaned, then availability refreshes at once because tab commands depend on
     * the tab count.
     */
    private void closeHiddenTabs() {
        leftHost.closeHiddenTabs();
        rightHost.closeHiddenTabs();
        refreshAvailability();
    }

    /**
     * Picks the dialog title from which host currently shows this panel.
     */
    private void chooseActivePanelFavorites() {
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel != null) {
            chooseFavoritesForPanel(activePanel, favoriteTitleForPanel(activePanel));
        }
    }

    /**
     * Takes the host's own active panel, so it works even when that host is not the focused side.
     */
    private void chooseFavoritesForHost(PanelHost host, String title) {
        if (favoriteLocationsController == null || host == null) {
            return;
        }
        FilePanel panel = host.activePanel();
        chooseFavoritesForPanel(panel, title);
    }

    /**
     * Single exit point for favorites selection; skips when either the controller or the panel is
     * missing.
     */
    private void chooseFavoritesForPanel(FilePanel panel, String title) {
        if (favoriteLocationsController == null || panel == null) {
            return;
        }
        favoriteLocationsController.chooseFavoritesForPanel(panel, title);
    }

    /**
     * Matches by identity against each host's active panel, left first; a panel active in neither
     * host gets the generic title.
     */
    private String favoriteTitleForPanel(FilePanel panel) {
        if (panel != null && leftHost != null && leftHost.activePanel() == panel) {
            return I18n.tr("dialog.choose_left_panel_favorites_title");
        }
        if (panel != null && rightHost != null && rightHost.activePanel() == panel) {
            return I18n.tr("dialog.choose_right_panel_favorites_title");
        }
        return I18n.tr("dialog.choose_panel_favorites_title");
    }
}
