/*
 * Builds and runs the main window of a two-panel file manager. The constructor wires settings,
 * licensing, dialogs, logs and many controllers in a fixed order, then composes the menu bar, the
 * tool bar and a workspace host that switches between the file, terminal and editor views.
 * Collaborators do not hold panels directly. They get method references such as getActivePanel,
 * which return null while a non-file workspace is shown. Settings changes reach applySettings
 * through a settings listener. Closing runs through requestWindowClosing, which confirms and
 * cancels active jobs, persists state and then ends the JVM.
 */
package com.vd.tyrix.app;

import com.vd.txeditor.TxEditorMessages;
import com.vd.txeditor.swing.TxEditorDialogSupport;
import com.vd.tyrix.app.actions.AppActionAvailabilityController;
import com.vd.tyrix.app.actions.AppActions;
import com.vd.tyrix.app.actions.AppMenus;
import com.vd.tyrix.app.actions.AppShortcuts;
import com.vd.tyrix.app.activity.ActivityCenterController;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobSnapshot;
import com.vd.tyrix.app.archive.ArchiveController;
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
import com.vd.tyrix.app.dialog.AppToastOverlay;
import com.vd.tyrix.app.dialog.ArchivePasswordDialogPrompter;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.dialog.SshHostKeyTrustDialogPrompter;
import com.vd.tyrix.app.dialog.SshKeyboardInteractiveDialogPrompter;
import com.vd.tyrix.app.dialog.TxVaultPasswordDialogPrompter;
import com.vd.tyrix.app.editor.TextEditorWorkspaceController;
import com.vd.tyrix.app.favorites.FavoriteLocationsController;
import com.vd.tyrix.app.features.FeatureGate;
import com.vd.tyrix.app.features.FeatureGuard;
import com.vd.tyrix.app.features.FeatureId;
import com.vd.tyrix.app.operations.ApplicationLogStore;
import com.vd.tyrix.app.operations.FileOperationClipboard;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.app.operations.FileOperationPromptService;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.app.operations.SystemFileClipboard;
import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.app.theme.UiThemeManager;
import com.vd.tyrix.app.update.UpdateController;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.i18n.LanguageOption;
import com.vd.tyrix.license.LicenseActivationClient;
import com.vd.tyrix.license.LicenseBootstrap;
import com.vd.tyrix.license.LicenseService;
import com.vd.tyrix.license.MachineIdentityService;
import com.vd.tyrix.monitoring.FileSystemEventCoordinator;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.settings.controller.SettingsController;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.settings.model.SettingsChangeSet;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.settings.model.ViewerUiSettings;
import com.vd.tyrix.settings.runtime.ApplicationSettingsBootstrap;
import com.vd.tyrix.settings.runtime.ApplicationSettingsService;
import com.vd.tyrix.ui.controller.PanelCoordinator;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelActions;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.ui.view.PanelLocationAccessPolicy;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.volumes.VolumeCatalogService;
import com.vd.tyrix.volumes.VolumeMonitorService;
import com.vd.tyrix.volumes.VolumeOperationTracker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Main application window that wires the focused collaborators together.
 */
public final class TyrixApplicationFrame extends JFrame {

    /**
     * Used both as the frame title and as the application name passed to the macOS startup
     * properties in main, so the two stay the same.
     */
    public static final String FRAME_TITLE = "Tyrix";

    /**
     * Command-line flag handed to every ApplicationFailureSupport created here; main also passes
     * the raw argument array to prepareFirstRunTestMode.
     */
    private static final String FIRST_RUN_TEST_FLAG = "--first-run-test";
    /**
     * Applied directly with setMinimumSize and also passed to MainWindowLifecycleSupport, so the
     * initial size it resolves is built with the same lower bound.
     */
    private static final Dimension MINIMUM_WINDOW_SIZE = new Dimension(1024, 640);
    /**
     * This ratio and the three values below are read only as constructor arguments of
     * MainWindowLifecycleSupport; this class never interprets them itself.
     */
    private static final double DEFAULT_WINDOW_WIDTH_RATIO = 0.82;
    private static final double DEFAULT_WINDOW_HEIGHT_RATIO = 0.82;
    private static final int SCREEN_MARGIN = 96;
    private static final int MINIMUM_VISIBLE_AREA = 120;

    /**
     * Final but assigned partway through the constructor, after initializePanels. Lambdas created
     * earlier read the field when they run, which is why getLeftPanel, getRightPanel and
     * toastBottomReservedInset cope with null.
     */
    private final PanelHost leftHost;
    private final PanelHost rightHost;
    /**
     * A plain button created in createStartupSupport; ActivityCenterController configures it, and
     * the same instance is handed to every tool bar composition.
     */
    private final JButton backgroundOperationsButton;
    private final ActivityCenterController activityCenterController;
    /**
     * One job manager is shared by the dialog service, the controllers, the update controller, the
     * activity center and the close logic, so all of them see the same set of active jobs.
     */
    private final ActivityJobManager activityJobManager = new ActivityJobManager();
    private final AppToastOverlay toastOverlay = new AppToastOverlay();
    private final VolumeMonitorService volumeMonitorService;
    /**
     * Tracks which of the two hosts is active and which is passive; most panel lookups in this
     * class go through it.
     */
    private final PanelCoordinator panelCoordinator = new PanelCoordinator();
    private final AppDialogService dialogService = new AppDialogService();
    /**
     * Shares dialogService and outlives each rebuilt FileOperationController, so the conflict
     * compare handler set in initializeControllers stays in place after rebuilds.
     */
    private final FileOperationPromptService fileOperationDialogs = new FileOperationPromptService(dialogService);
    private final OperationLogService operationLogService = new OperationLogService();
    /**
     * Obtained from EntryProviders rather than created here, so the provider layer and this window
     * write to and read from the same remote session log.
     */
    private final RemoteSessionLogService remoteSessionLogService = EntryProviders.remoteSessionLogs();
    private final ApplicationLogStore applicationLogStore = new ApplicationLogStore();
    /**
     * Both identity inputs are suppliers. The platform family name is lower-cased with Locale.ROOT
     * so that the default locale cannot change it. For example, a Turkish locale would otherwise
     * alter an upper-case I.
     */
    private final MachineIdentityService machineIdentityService = LicenseBootstrap.createDefaultMachineIdentityService(
            () -> PlatformSupport.currentFamily().name().toLowerCase(Locale.ROOT),
            AppMetadata::version);
    /**
     * Field initializers run in textual order before the constructor body, so
     * machineIdentityService already exists here, and licenseService.refresh in the constructor
     * runs after both are built.
     */
    private final LicenseService licenseService = LicenseBootstrap.createDefaultService(machineIdentityService);
    private final LicenseActivationClient licenseActivationClient = LicenseBootstrap.createDefaultActivationClient();
    /**
     * featureGate answers yes/no from the license state. featureGuard adds user interaction: when
     * a required feature is missing, it can run showLicenseRegistrationAndRefresh.
     */
    private final FeatureGate featureGate = FeatureGate.forLicenseService(licenseService);
    private final FeatureGuard featureGuard = new FeatureGuard(
            featureGate,
            this,
            dialogService,
            this::showLicenseRegistrationAndRefresh);
    /**
     * These clipboards and the volume tracker are passed to every FileOperationController that
     * rebuildOperationInfrastructure creates. Their state therefore survives a controller rebuild.
     */
    private final FileOperationClipboard fileOperationClipboard = new FileOperationClipboard();
    private final SystemFileClipboard systemFileClipboard = new SystemFileClipboard();
    private final VolumeOperationTracker volumeOperationTracker = new VolumeOperationTracker();
    /**
     * Shared by the panel initializer and the favorites controller, so favorites and saved panel
     * state go through one persistence service.
     */
    private final PanelPersistenceService panelPersistenceService = new PanelPersistenceService();
    private final ApplicationSettingsService settingsService;
    /**
     * Limits are pushed in at startup by applyInitialWindowSettings and again by applySettings
     * when the bandwidth settings change; every operation controller receives this instance.
     */
    private final TransferBandwidthLimiter transferBandwidthLimiter = new TransferBandwidthLimiter();

    private final MainWindowLifecycleSupport lifecycleSupport;
    private final FavoriteLocationsController favoriteLocationsController;
    private final MainWindowUiComposer uiComposer = new MainWindowUiComposer();
    private final OptionPaneLocalizationSupport optionPaneLocalizationSupport = new OptionPaneLocalizationSupport();
    /**
     * Fixed for the life of the window. It decides menu presentation syncing and whether
     * focusFirstMenu does anything, and it is passed negated to the runtime support factory.
     */
    private final boolean nativeMacMenuBarEnabledAtStartup;
    private final AppShortcuts shortcuts;
    private final MainWindowShortcutController mainWindowShortcutController;
    private final UiThemeManager uiThemeManager = new UiThemeManager();
    private final ApplicationFailureSupport failureSupport = new ApplicationFailureSupport(FIRST_RUN_TEST_FLAG);
    /**
     * Assigned from the StartupSupport result. setStatus and showError both delegate to it, so
     * neither may run before that assignment in the constructor.
     */
    private final MainWindowFeedbackSupport feedbackSupport;

    /**
     * Non-final because each is assigned after the constructor's first steps or replaced at
     * runtime. Callbacks created before their target exists either read the field lazily or check
     * for null.
     */
    private MainWindowPanelOperationsSupport panelOperationsSupport;
    private MainWindowLogPersistenceSupport logPersistenceSupport;
    /**
     * Replaced by each call to rebuildOperationInfrastructure; collaborators reach it through
     * currentFileOperationController so that they always get the latest instance.
     */
    private FileOperationController fileOperationController;
    private ArchiveController archiveController;
    private JToolBar toolBar;
    private SearchController searchController;
    private DirectoryCompareController directoryCompareController;
    private DirectoryNavigationController directoryNavigationController;
    private FileEntryActionsController fileSystemActionsController;
    private TextEditorWorkspaceController textEditorWorkspaceController;
    private TerminalWorkspaceController terminalWorkspaceController;
    private GitController gitController;
    private TxVaultController txVaultController;
    private ContainerSessionController containerSessionController;
    private UiRefreshController uiRefreshController;
    private SettingsController settingsController;
    private MainWindowSettingsApplier settingsApplier;
    private MainWindowRuntimeCoordinator runtimeCoordinator;
    /**
     * Set both from the runtime support result and through acceptRuntimeActions, a callback the
     * runtime support factory receives, so either path may replace these two fields.
     */
    private AppActions appActions;
    private AppActionAvailabilityController appActionAvailabilityController;
    private VolumeNavigationController volumeNavigationController;
    private NetworkNavigationController networkNavigationController;
    private UpdateController updateController;
    private Component topChrome;
    private MainWorkspaceHost workspaceHost;
    /**
     * exitInProgress blocks repeated close requests while jobs are being cancelled and is reset if
     * waiting is interrupted. exitCompleted makes the shutdown sequence run at most once. The
     * waiter thread changes neither directly; it goes through invokeLater.
     */
    private boolean exitInProgress;
    private boolean exitCompleted;

    /**
     * Uses a freshly bootstrapped settings service; main instead passes the service it has already
     * read, so startup code and the frame share one instance.
     */
    public TyrixApplicationFrame() {
        this(new ApplicationSettingsBootstrap().createSettingsService());
    }

    TyrixApplicationFrame(ApplicationSettingsService settingsService) {
        super(FRAME_TITLE);
        // Static hooks for the text editor library are installed before any editor component is
        // created, so its messages are translated through I18n and its dialogs get the application
        // chrome.
        TxEditorMessages.setTranslator(I18n::tr);
        TxEditorDialogSupport.setDialogCustomizer(DialogUi::applyDialogChrome);
        // A null argument falls back to a newly bootstrapped service rather than failing.
        this.settingsService = settingsService == null
                ? new ApplicationSettingsBootstrap().createSettingsService()
                : settingsService;
        // Refreshed before controllers, panels and the feature gate are consulted later in the
        // constructor, so initial availability reflects the stored license.
        licenseService.refresh();
        // Built on each call from the current settings, combining viewer options with the active
        // appearance's viewer and markdown colors, so a theme change reaches viewers opened
        // afterwards.
        dialogService.setViewerSettingsSupplier(() -> {
            UiSettings current = this.settingsService.current();
            return current.viewerSettings().toViewerSettings(
                    current.activeAppearance().viewerColors(),
                    current.activeAppearance().markdownViewerColors());
        });
        // Viewer changes are written back through settingsService.update, so they are stored and
        // delivered to settings listeners like any other change.
        dialogService.setViewerSettingsUpdater(viewerSettings -> this.settingsService.update(
                current -> current.withViewerSettings(ViewerUiSettings.fromViewerSettings(viewerSettings))));
        dialogService.setShortcutSettingsSupplier(() -> this.settingsService.current().shortcuts());
        dialogService.setActivityJobManager(activityJobManager);
        // The lifecycle support receives focus and close callbacks instead of closing the frame
        // itself; the window close path therefore always runs requestWindowClosing.
        this.lifecycleSupport = new MainWindowLifecycleSupport(
                this,
                this::requestActivePanelDefaultFocus,
                this::requestWindowClosing,
                MINIMUM_WINDOW_SIZE,
                DEFAULT_WINDOW_WIDTH_RATIO,
                DEFAULT_WINDOW_HEIGHT_RATIO,
                SCREEN_MARGIN,
                MINIMUM_VISIBLE_AREA);
        // Runs before any Swing component beyond the frame is built, because it applies the
        // persisted look and feel; components made later pick it up.
        UiSettings initialSettings = initializeFrameShell();
        // Whether the native macOS menu bar is used is fixed here from the startup settings.
        this.nativeMacMenuBarEnabledAtStartup = MacOsMenuBarSupport.isNativeMenuBarEnabled(initialSettings);
        // Bound to the root pane; installGlobalShortcuts later registers and installs actions into
        // it on every chrome rebuild.
        this.shortcuts = new AppShortcuts(getRootPane());
        // Restores logs, installs the toast overlay and builds feedback support, the activity
        // center and the volume monitor; the results come back as one record so the final fields
        // can be assigned here.
        StartupSupport startupSupport = createStartupSupport();
        this.logPersistenceSupport = startupSupport.logPersistenceSupport();
        this.feedbackSupport = startupSupport.feedbackSupport();
        // Gets refreshAppActionAvailability, which works before runtimeCoordinator exists by
        // falling back to the availability controller or doing nothing.
        this.favoriteLocationsController = new FavoriteLocationsController(
                this,
                panelPersistenceService,
                this::getActivePanel,
                this::setStatus,
                this::refreshAppActionAvailability,
                this::openFavoriteLocation);
        this.backgroundOperationsButton = startupSupport.backgroundOperationsButton();
        this.activityCenterController = startupSupport.activityCenterController();
        this.volumeMonitorService = startupSupport.volumeMonitorService();
        // Must run before initializePanels, because createFilePanelActions passes
        // directoryNavigationController, fileSystemActionsController, gitController,
        // archiveController and searchController as values, not suppliers.
        initializeControllers();
        // Supplies both hosts and the panel operations support; until this point refreshPanels,
        // swapPanels and requestActivePanelDefaultFocus would fail on a null
        // panelOperationsSupport.
        MainWindowPanels panels = initializePanels(initialSettings);
        this.leftHost = panels.leftHost();
        this.rightHost = panels.rightHost();
        this.panelOperationsSupport = panels.panelOperationsSupport();
        // Constructed before the runtime support, which takes this controller as a dependency.
        this.volumeNavigationController = new VolumeNavigationController(
                this,
                () -> leftHost.activePanel(),
                () -> rightHost.activePanel(),
                this::setStatus,
                this::refreshPanelsSilently,
                new VolumeCatalogService(),
                volumeOperationTracker,
                rootPath -> {
                    // The same root path goes to both hosts, so tabs in either panel that are on
                    // that root are handled together.
                    leftHost.fallbackTabsOnLocalRoot(rootPath);
                    rightHost.fallbackTabsOnLocalRoot(rootPath);
                },
                dialogService);
        // Constructed before the runtime coordinator, which takes this controller as a dependency.
        this.networkNavigationController = new NetworkNavigationController(
                this,
                this::getActivePanel,
                this::setStatus,
                directoryNavigationController);
        // Must exist before createRuntimeSupport, because the method reference
        // updateController::checkForUpdatesManually is bound when it is evaluated and would throw
        // NullPointerException on a null field.
        this.updateController = new UpdateController(
                this,
                dialogService,
                activityJobManager,
                this.settingsService::current,
                this::setStatus);
        // The runtime support factory needs the hosts, the controllers and the update controller
        // created above; it returns the shortcut, settings, action and refresh collaborators
        // assigned next.
        MainWindowRuntimeSupport runtimeSupport = createRuntimeSupport(initialSettings);
        this.mainWindowShortcutController = runtimeSupport.shortcutController();
        this.settingsController = runtimeSupport.settingsController();
        this.runtimeCoordinator = runtimeSupport.runtimeCoordinator();
        this.appActions = runtimeSupport.appActions();
        this.appActionAvailabilityController = runtimeSupport.availabilityController();
        this.uiRefreshController = runtimeSupport.uiRefreshController();
        this.settingsApplier = runtimeSupport.settingsApplier();
        // Composes the UI and registers listeners only once every field used by the chrome and by
        // applySettings has been assigned.
        completeInitialization();
    }

    /**
     * Sets up the bare frame and returns the settings snapshot that the rest of the constructor
     * builds from, so all startup steps work from one consistent UiSettings value.
     */
    private UiSettings initializeFrameShell() {
        // Closing goes through requestWindowClosing so active jobs can be confirmed and
        // cancelled before the window is disposed.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setMinimumSize(MINIMUM_WINDOW_SIZE);
        applyApplicationIcon();
        UiSettings initialSettings = settingsService.current();
        applyInitialWindowSettings(initialSettings);
        return initialSettings;
    }

    /**
     * An empty icon list leaves the platform default icon in place; the dock icon step is
     * attempted either way.
     */
    private void applyApplicationIcon() {
        List<Image> icons = ApplicationIcons.windowIcons();
        if (!icons.isEmpty()) {
            setIconImages(icons);
        }
        ApplicationIcons.applyDockIconIfSupported();
    }

    /**
     * Entry providers get their timeouts and prompters before any controller that might open a
     * remote or archive location is created.
     */
    private void initializeControllers() {
        configureEntryProviders();
        MainWindowControllerBundle controllers = MainWindowControllerBundle.create(
                this,
                this::getActivePanel,
                this::getPassivePanel,
                this::getLeftPanel,
                this::getRightPanel,
                this::getLeftHost,
                this::getRightHost,
                activityJobManager,
                dialogService,
                operationLogService,
                remoteSessionLogService,
                this::currentFileOperationController,
                () -> settingsService.current().shortcuts(),
                () -> {
                    // Terminal settings are merged with the active appearance's terminal colors on
                    // each call, so a theme switch applies to terminals created afterwards.
                    UiSettings current = settingsService.current();
                    return current.terminalSettings().withColors(current.activeAppearance().terminalColors());
                },
                transferBandwidthLimiter,
                this::setStatus,
                this::refreshPanelsSilently,
                () -> logPersistenceSupport.clearLogs(),
                featureGuard);
        this.searchController = controllers.searchController();
        this.directoryNavigationController = controllers.directoryNavigationController();
        this.fileSystemActionsController = controllers.fileEntryActionsController();
        // Created directly here rather than taken from the controller bundle; the next steps give
        // the file actions controller a way to open files in it.
        this.textEditorWorkspaceController = new TextEditorWorkspaceController(
                this,
                dialogService,
                this::setStatus,
                this::refreshPanelsSilently);
        this.fileSystemActionsController.setTextEditorOpener(textEditorWorkspaceController::open);
        this.archiveController = controllers.archiveController();
        this.gitController = controllers.gitController();
        this.directoryCompareController = controllers.directoryCompareController();
        this.terminalWorkspaceController = controllers.terminalWorkspaceController();
        this.txVaultController = controllers.txVaultController();
        this.containerSessionController = controllers.containerSessionController();
        // Route conflict decisions into the compare workflow so users can inspect the source/
        // target files that caused the collision before overwriting them.
        fileOperationDialogs.setConflictCompareHandler(
                fileSystemActionsController::compareFilesInWorkflow);
        // Archive conflicts use the same compare workflow.
        archiveController.setConflictCompareHandler(
                fileSystemActionsController::compareFilesInWorkflow);
    }

    /**
     * Each remote provider reads the connection timeout through a supplier when it needs it, so a
     * changed setting applies to later connections without reconfiguring the providers.
     */
    private void configureEntryProviders() {
        EntryProviders.ftp().setConnectionTimeoutSecondsSupplier(
                () -> settingsService.current().connectionTimeoutSeconds());
        EntryProviders.ftps().setConnectionTimeoutSecondsSupplier(
                () -> settingsService.current().connectionTimeoutSeconds());
        EntryProviders.sftp().setHostKeyTrustPrompter(
                new SshHostKeyTrustDialogPrompter(this, dialogService));
        EntryProviders.sftp().setKeyboardInteractivePrompter(
                new SshKeyboardInteractiveDialogPrompter(this));
        EntryProviders.sftp().setConnectionTimeoutSecondsSupplier(
                () -> settingsService.current().connectionTimeoutSeconds());
        EntryProviders.webDav().setConnectionTimeoutSecondsSupplier(
                () -> settingsService.current().connectionTimeoutSeconds());
        EntryProviders.s3().setConnectionTimeoutSecondsSupplier(
                () -> settingsService.current().connectionTimeoutSeconds());
        // A single prompter instance serves the zip, 7z and rar providers; the vault provider gets
        // its own dialog type.
        ArchivePasswordDialogPrompter archivePasswordPrompter = new ArchivePasswordDialogPrompter(this);
        EntryProviders.zip().setPasswordPrompter(archivePasswordPrompter);
        EntryProviders.sevenZ().setPasswordPrompter(archivePasswordPrompter);
        EntryProviders.rar().setPasswordPrompter(archivePasswordPrompter);
        EntryProviders.txVault().setPasswordPrompter(new TxVaultPasswordDialogPrompter(this));
    }

    /**
     * Sets process-wide formatter state, chrome colors and bandwidth limits before any table or
     * panel renders a value.
     */
    private void applyInitialWindowSettings(UiSettings initialSettings) {
        FileFormatters.setSizeUnitSystem(initialSettings.sizeUnitSystem());
        FileFormatters.setTimestampPattern(initialSettings.activeAppearance().timestampPattern());
        MacOsWindowChromeSupport.setChromeColors(initialSettings.activeAppearance().chromeColors());
        transferBandwidthLimiter.updateLimits(initialSettings.transferBandwidthSettings());
        // Apply the persisted look and feel before any component is created.
        uiThemeManager.apply(initialSettings);
        // Applied after the theme, so option pane localization is installed on top of the look and
        // feel just set.
        optionPaneLocalizationSupport.apply();
    }

    /**
     * Retention is read through a supplier, so the current logRetentionDays setting is used
     * whenever logs are handled rather than the value at startup.
     */
    private MainWindowLogPersistenceSupport createLogPersistenceSupport() {
        return new MainWindowLogPersistenceSupport(
                applicationLogStore,
                operationLogService,
                remoteSessionLogService,
                () -> settingsService.current().logRetentionDays());
    }

    /**
     * The shortcuts text supplier returns an empty string while mainWindowShortcutController is
     * still null, so feedback support can be built before runtime support exists.
     */
    private MainWindowFeedbackSupport createFeedbackSupport() {
        return new MainWindowFeedbackSupport(
                this,
                toastOverlay,
                dialogService,
                this::currentKeyboardShortcutsText,
                settingsService::current,
                operationLogService,
                remoteSessionLogService,
                licenseService,
                machineIdentityService,
                licenseActivationClient);
    }

    /**
     * Returns a blank button; ActivityCenterController.initializeButton gives it its content.
     */
    private JButton createBackgroundOperationsButton() {
        return new JButton();
    }

    /**
     * Order matters: logs are restored first, then the toast overlay is installed, then feedback
     * support is built and registered as the support bundle handler, before any other startup
     * object is made.
     */
    private StartupSupport createStartupSupport() {
        MainWindowLogPersistenceSupport logPersistenceSupport = createLogPersistenceSupport();
        // Restore persisted logs before any work can append to them.
        logPersistenceSupport.restoreLogs();
        toastOverlay.installOn(getRootPane());
        // The inset supplier reads the panel hosts, which do not exist yet; bottomBarHeight
        // returns 0 for a null host, so until panels are built the reserved inset is max(0, 0) =
        // 0.
        toastOverlay.setReservedBottomInsetSupplier(this::toastBottomReservedInset);
        MainWindowFeedbackSupport feedbackSupport = createFeedbackSupport();
        // Failure reports open the support bundle dialog.
        ApplicationFailureSupport.setSupportBundleHandler(feedbackSupport::showSupportBundleDialog);

        JButton backgroundOperationsButton = createBackgroundOperationsButton();
        // The activity center needs the button first, because it configures that same instance.
        ActivityCenterController activityCenterController = createActivityCenterController(backgroundOperationsButton);

        // Created here but started only at the end of initializeUi, after the panels its refresh
        // callbacks touch exist.
        VolumeMonitorService volumeMonitorService = createVolumeMonitorService();
        return new StartupSupport(
                logPersistenceSupport,
                feedbackSupport,
                backgroundOperationsButton,
                activityCenterController,
                volumeMonitorService);
    }

    /**
     * The border color supplier reads the active appearance on each call. The completion sound
     * flag is taken once from the current settings at creation.
     */
    private ActivityCenterController createActivityCenterController(JButton backgroundOperationsButton) {
        ActivityCenterController controller = new ActivityCenterController(
                this,
                backgroundOperationsButton,
                this::resolveActivityBorderColor,
                activityJobManager);
        controller.initializeButton();
        controller.setCompletionSoundEnabled(settingsService.current().activityCompletionSoundEnabled());
        return controller;
    }

    /**
     * The drives-refreshed status text is resolved through a supplier, so it is translated in the
     * language active when the event arrives.
     */
    private VolumeMonitorService createVolumeMonitorService() {
        FileSystemEventCoordinator eventCoordinator = new FileSystemEventCoordinator(
                this::refreshPanelsSilently,
                this::refreshPanelStorageInfo,
                this::setStatus,
                () -> I18n.tr("status.drives_refreshed"));
        return new VolumeMonitorService(eventCoordinator::onVolumeSnapshotChanged);
    }

    /**
     * Panel actions are created first, so the panels receive handlers that already refer to the
     * controllers built in initializeControllers.
     */
    private MainWindowPanels initializePanels(UiSettings initialSettings) {
        FilePanelActions panelActions = createFilePanelActions();
        return new MainWindowPanelInitializer().initialize(
                new MainWindowPanelInitializer.Dependencies(
                        panelPersistenceService,
                        panelCoordinator,
                        panelActions,
                        this::setStatus,
                        this::activateLeftPanel,
                        this::activateRightPanel,
                        this::activateLeftPanelWithoutFocus,
                        this::activateRightPanelWithoutFocus,
                        panelLocationAccessPolicy(),
                        initialSettings,
                        uiThemeManager.currentTableRowHeight()));
    }

    /**
     * canOpen only asks the feature gate. requireOpen may also prompt: a location the gate rejects
     * is allowed only if it is a remote provider location and featureGuard grants
     * REMOTE_PROVIDERS. A rejected local location or a null location returns false without
     * prompting.
     */
    private PanelLocationAccessPolicy panelLocationAccessPolicy() {
        return new PanelLocationAccessPolicy() {
            @Override
            public boolean canOpen(PanelLocation location) {
                return featureGate.canUseLocation(location);
            }

            @Override
            public boolean requireOpen(PanelLocation location) {
                if (featureGate.canUseLocation(location)) {
                    return true;
                }
                return location != null
                        && EntryProviders.isRemoteProviderId(location.providerId())
                        && featureGuard.require(FeatureId.REMOTE_PROVIDERS);
            }
        };
    }

    /**
     * Builds a first FileOperationController before the factory runs, so that
     * currentFileOperationController returns a non-null instance from then on.
     */
    private MainWindowRuntimeSupport createRuntimeSupport(UiSettings initialSettings) {
        rebuildOperationInfrastructure();
        return new MainWindowRuntimeSupportFactory().create(new MainWindowRuntimeSupportFactory.Dependencies(
                this,
                getRootPane(),
                initialSettings,
                settingsService,
                licenseService,
                optionPaneLocalizationSupport,
                uiThemeManager,
                leftHost,
                rightHost,
                panelCoordinator,
                fileOperationClipboard,
                systemFileClipboard,
                this::getActivePanel,
                this::getPassivePanel,
                this::getActiveHost,
                this::getLeftPanel,
                this::getRightPanel,
                this::currentFileOperationController,
                archiveController,
                directoryNavigationController,
                fileSystemActionsController,
                gitController,
                txVaultController,
                containerSessionController,
                searchController,
                directoryCompareController,
                networkNavigationController,
                terminalWorkspaceController,
                textEditorWorkspaceController,
                feedbackSupport,
                activityCenterController,
                activityJobManager,
                applicationLogStore,
                operationLogService,
                remoteSessionLogService,
                favoriteLocationsController,
                volumeNavigationController,
                this::refreshPanelsFromMenu,
                this::syncPassivePanelPathToActivePanel,
                this::swapPanels,
                this::openNewTab,
                this::closeCurrentTab,
                this::showFilesWorkspace,
                this::isTerminalWorkspaceActive,
                this::isEditorWorkspaceActive,
                updateController::checkForUpdatesManually,
                this::rebuildChrome,
                this::refreshPanelsSilently,
                transferBandwidthLimiter,
                () -> logPersistenceSupport.persistLogs(),
                this::minimizeToTaskbar,
                this::focusFirstMenu,
                !nativeMacMenuBarEnabledAtStartup,
                uiThemeManager::currentTableRowHeight,
                backgroundOperationsButton,
                this::acceptRuntimeActions));
    }

    /**
     * The settings listener is added after the UI is composed and sized, so applySettings runs
     * only against a frame that has its chrome; the automatic update check is scheduled last.
     */
    private void completeInitialization() {
        initializeUi();
        applyInitialWindowSize();
        installMacOsMenuHandlers();
        installLifecycleHooks();
        settingsService.addListener(this::applySettings);
        updateController.scheduleAutomaticCheck();
    }

    /**
     * Composition may read runtime coordinator actions, so it runs after createRuntimeSupport. The
     * operation controller is then rebuilt, and the volume monitor starts only after the workspace
     * and the shortcuts are installed.
     */
    private void initializeUi() {
        MainWindowUiComposer.Composition composition = composeUi();
        setJMenuBar(composition.menuBar());
        this.topChrome = composition.topChrome();
        this.toolBar = composition.toolBar();
        rebuildOperationInfrastructure();
        add(topChrome, BorderLayout.NORTH);

        this.workspaceHost = createWorkspaceHost(composition.content());
        add(workspaceHost, BorderLayout.CENTER);
        if (terminalWorkspaceController != null) {
            terminalWorkspaceController.setWorkspacePresenter(this::showTerminalWorkspace);
        }
        if (textEditorWorkspaceController != null) {
            textEditorWorkspaceController.setWorkspacePresenter(this::showEditorWorkspace);
        }

        MacOsWindowChromeSupport.configure(this, settingsService.current());
        installGlobalShortcuts();
        appActionAvailabilityController.refresh();
        volumeMonitorService.start();
    }

    /**
     * pack realises the components first; the size from lifecycleSupport then replaces the packed
     * size.
     */
    private void applyInitialWindowSize() {
        pack();
        setSize(lifecycleSupport.resolvePreferredWindowSize());
    }

    /**
     * The file workspace is always added; terminal and editor workspaces are added only when their
     * controllers exist. The change listener is set before the host first shows FILES.
     */
    private MainWorkspaceHost createWorkspaceHost(JPanel fileWorkspace) {
        MainWorkspaceHost host = new MainWorkspaceHost();
        host.addWorkspace(MainWorkspace.FILES, fileWorkspace, this::requestActivePanelDefaultFocus);
        if (terminalWorkspaceController != null) {
            host.addWorkspace(
                    MainWorkspace.TERMINAL,
                    terminalWorkspaceController.component(),
                    terminalWorkspaceController::requestFocusInTerminal);
        }
        if (textEditorWorkspaceController != null) {
            host.addWorkspace(
                    MainWorkspace.EDITOR,
                    textEditorWorkspaceController.component(),
                    textEditorWorkspaceController::requestFocusInEditor);
        }
        host.setWorkspaceChangeListener(this::handleWorkspaceChanged);
        host.showWorkspace(MainWorkspace.FILES);
        return host;
    }

    /**
     * Used as the rebuild callback passed to the runtime support factory; it always asks to carry
     * over the existing menu presentation.
     */
    private void rebuildChrome() {
        rebuildChrome(true);
    }

    /**
     * Replaces the menu bar and the top chrome, which holds the tool bar, then reapplies window
     * chrome and shortcuts. The operation controller is rebuilt both before the menu bar is
     * composed and after the tool bar is.
     */
    private void rebuildChrome(boolean synchronizeExistingMenuPresentation) {
        rebuildOperationInfrastructure();
        installComposedMenuBar(synchronizeExistingMenuPresentation);
        if (this.topChrome != null) {
            remove(this.topChrome);
        }

        MainWindowUiComposer.ToolBarBuild toolBarBuild = composeToolBar();
        this.toolBar = toolBarBuild.toolBar();
        this.topChrome = uiComposer.createTopChrome(
                this,
                this.toolBar,
                currentUseUnifiedMacWindowChrome());
        rebuildOperationInfrastructure();
        add(this.topChrome, BorderLayout.NORTH);

        MacOsWindowChromeSupport.configure(this, settingsService.current());
        installGlobalShortcuts();
    }

    /**
     * The previous native menu presentation is synchronized only when the caller asks for it, the
     * native menu bar was enabled at startup and a menu bar already exists. Workspace switches
     * pass false, so they install the rebuilt bar as-is.
     */
    private void installComposedMenuBar(boolean synchronizeExistingPresentation) {
        JMenuBar previousMenuBar = getJMenuBar();
        JMenuBar rebuiltMenuBar = composeMenuBar();
        if (synchronizeExistingPresentation
                && nativeMacMenuBarEnabledAtStartup
                && previousMenuBar != null) {
            // Carry the presentation state of the previous native menu bar over to the rebuilt one.
            MenuBarPresentationSynchronizer.synchronize(previousMenuBar, rebuiltMenuBar);
        }
        setJMenuBar(rebuiltMenuBar);
        MacOsMenuBarSupport.installApplicationMenuIfEnabled(nativeMacMenuBarEnabledAtStartup);
    }

    /**
     * Runtime coordinator menus fall back to empty lists when no coordinator exists yet. The menu
     * context depends on the visible workspace, so each composition matches the current view.
     */
    private MainWindowUiComposer.Composition composeUi() {
        UiSettings currentSettings = settingsService.current();
        return uiComposer.compose(
                this,
                leftHost,
                rightHost,
                this::getActivePanel,
                this::getActiveHost,
                appActions,
                runtimeCoordinator == null ? List.of() : runtimeCoordinator.userMainMenuActions(),
                runtimeCoordinator == null ? List.of() : runtimeCoordinator.recipeMainMenuActions(),
                currentSettings.shortcuts(),
                currentSettings.showHiddenFiles(),
                this::changeHiddenFilesVisibility,
                currentSettings.filePanelColumns(),
                currentSettings.treeFilePanelColumns(),
                currentSettings.activeAppearance().filePanelDividerColors(),
                currentSettings.gitOverlayEnabled(),
                this::changeFilePanelColumns,
                nativeMacMenuBarEnabledAtStartup,
                currentMenuContext(),
                currentUseUnifiedMacWindowChrome(),
                currentSettings.showToolbar(),
                currentSettings.toolbarSettings(),
                backgroundOperationsButton,
                activityCenterController);
    }

    /**
     * Settings are read through the service at call time, so a rebuild after a settings change
     * uses the new tool bar visibility and layout.
     */
    private MainWindowUiComposer.ToolBarBuild composeToolBar() {
        return uiComposer.createToolBar(
                appActions,
                this::getActivePanel,
                this::getActiveHost,
                backgroundOperationsButton,
                activityCenterController,
                currentMenuContext(),
                settingsService.current().showToolbar(),
                settingsService.current().toolbarSettings());
    }

    private boolean currentUseUnifiedMacWindowChrome() {
        return MacOsWindowChromeSupport.usesUnifiedWindowChrome(settingsService.current());
    }

    /**
     * Mirrors the menu-related arguments of composeUi so that a rebuilt menu bar matches the one
     * installed during startup.
     */
    private JMenuBar composeMenuBar() {
        UiSettings currentSettings = settingsService.current();
        return uiComposer.createMenuBar(
                this,
                this::getActivePanel,
                appActions,
                runtimeCoordinator == null ? List.of() : runtimeCoordinator.userMainMenuActions(),
                runtimeCoordinator == null ? List.of() : runtimeCoordinator.recipeMainMenuActions(),
                currentSettings.shortcuts(),
                currentSettings.showHiddenFiles(),
                this::changeHiddenFilesVisibility,
                currentSettings.filePanelColumns(),
                currentSettings.treeFilePanelColumns(),
                currentSettings.gitOverlayEnabled(),
                this::changeFilePanelColumns,
                nativeMacMenuBarEnabledAtStartup,
                currentMenuContext());
    }

    /**
     * The terminal is checked before the editor. FILES is also the answer while workspaceHost is
     * still null during construction.
     */
    private AppMenus.MenuContext currentMenuContext() {
        if (workspaceHost != null && workspaceHost.isActive(MainWorkspace.TERMINAL)) {
            return AppMenus.MenuContext.TERMINAL;
        }
        if (workspaceHost != null && workspaceHost.isActive(MainWorkspace.EDITOR)) {
            return AppMenus.MenuContext.EDITOR;
        }
        return AppMenus.MenuContext.FILES;
    }

    /**
     * Both checks report false while workspaceHost is null, so runtime collaborators treat
     * construction time as the file workspace.
     */
    private boolean isTerminalWorkspaceActive() {
        return workspaceHost != null && workspaceHost.isActive(MainWorkspace.TERMINAL);
    }

    private boolean isEditorWorkspaceActive() {
        return workspaceHost != null && workspaceHost.isActive(MainWorkspace.EDITOR);
    }

    /**
     * Runtime coordinator actions and the availability controller are passed as suppliers because
     * they do not exist yet. The volume handlers check for null because volumeNavigationController
     * is assigned only after the panels are built.
     */
    private FilePanelActions createFilePanelActions() {
        return new MainWindowFilePanelActions(new MainWindowFilePanelActions.Dependencies(
                this,
                dialogService,
                this::getActivePanel,
                this::getPassivePanel,
                this::getActiveHost,
                () -> leftHost.activePanel(),
                () -> rightHost.activePanel(),
                () -> appActionAvailabilityController,
                featureGate,
                featureGuard,
                () -> runtimeCoordinator == null ? List.of() : runtimeCoordinator.userContextActions(),
                () -> runtimeCoordinator == null ? List.of() : runtimeCoordinator.recipeContextActions(),
                this::currentFileOperationController,
                directoryNavigationController,
                fileSystemActionsController,
                gitController,
                archiveController,
                searchController,
                panelCoordinator::switchActivePanel,
                this::openNewTab,
                this::closeCurrentTab,
                this::selectPreviousTab,
                this::selectNextTab,
                this::navigateHistoryBack,
                this::navigateHistoryForward,
                this::showLocationHistoryForPanel,
                this::canShowLocationHistoryForPanel,
                favoriteLocationsController::addCurrentLocation,
                favoriteLocationsController::canAddCurrentLocation,
                this::refreshPanelsFromMenu,
                this::syncPassivePanelPathToActivePanel,
                this::swapPanels,
                () -> {
                    // Does nothing when no active panel is returned, for example while the
                    // terminal or editor workspace is shown.
                    FilePanel activePanel = getActivePanel();
                    if (volumeNavigationController != null && activePanel != null) {
                        volumeNavigationController.chooseVolumeForPanel(activePanel);
                    }
                },
                panel -> {
                    if (volumeNavigationController != null && panel != null) {
                        volumeNavigationController.chooseVolumeForPanel(panel);
                    }
                },
                panel -> volumeNavigationController != null && panel != null,
                () -> {
                    // Same guard as the volume chooser; the matching predicate reports false until
                    // the volume navigation controller has been assigned.
                    FilePanel activePanel = getActivePanel();
                    if (volumeNavigationController != null && activePanel != null) {
                        volumeNavigationController.showVolumeDetailsForPanel(activePanel);
                    }
                },
                panel -> {
                    if (volumeNavigationController != null && panel != null) {
                        volumeNavigationController.showVolumeDetailsForPanel(panel);
                    }
                },
                panel -> volumeNavigationController != null && panel != null,
                () -> chooseFavoritesForPanel(getActivePanel()),
                this::chooseFavoritesForPanel,
                panel -> favoriteLocationsController != null && panel != null,
                this::toggleHiddenFilesVisibility,
                this::applyViewModeForPanel));
    }

    /**
     * Called by the runtime support whenever it produces actions; the support bundle and
     * send-to-background handlers are attached to each new AppActions instance.
     */
    private void acceptRuntimeActions(
            AppActions appActions,
            AppActionAvailabilityController availabilityController) {
        this.appActions = appActions;
        this.appActionAvailabilityController = availabilityController;
        appActions.setSupportBundleHandler(feedbackSupport::showSupportBundleDialog);
        appActions.setSendToBackgroundHandler(this::sendCurrentOperationToBackground);
    }

    /**
     * Availability is refreshed after the registration dialog call returns, so actions gated by
     * the license reflect a newly activated license; without a runtime coordinator, only the
     * dialog runs.
     */
    private void showLicenseRegistrationAndRefresh() {
        feedbackSupport.showLicenseRegistrationDialog();
        if (runtimeCoordinator != null) {
            runtimeCoordinator.refreshAvailability();
        }
    }

    private void installLifecycleHooks() {
        lifecycleSupport.installLifecycleHooks();
    }

    /**
     * The preferences handler checks settingsController for null when invoked instead of when
     * installed.
     */
    private void installMacOsMenuHandlers() {
        MacOsMenuBarSupport.installIfEnabled(
                nativeMacMenuBarEnabledAtStartup,
                feedbackSupport::showAboutDialog,
                () -> {
                    if (settingsController != null) {
                        settingsController.openSettings();
                    }
                });
    }

    /**
     * Called from main before the frame becomes visible, so the window appears at its restored or
     * computed position.
     */
    private void applyInitialWindowPlacement() {
        lifecycleSupport.applyInitialWindowPlacement();
    }

    /**
     * Rebuilt on every chrome rebuild, so changed key bindings take effect. Workspace switch
     * actions are added only when a key stroke is bound for them.
     */
    private void installGlobalShortcuts() {
        List<Action> shortcutActions = new ArrayList<>(appActions.globalShortcutActions());
        if (runtimeCoordinator != null) {
            shortcutActions.addAll(runtimeCoordinator.userShortcutActions());
        }
        addWorkspaceShortcutAction(
                shortcutActions,
                "showPreviousWorkspace",
                settingsService.current().shortcuts().primaryKeyStroke(ShortcutId.PREVIOUS_WORKSPACE),
                this::showPreviousWorkspace);
        addWorkspaceShortcutAction(
                shortcutActions,
                "showNextWorkspace",
                settingsService.current().shortcuts().primaryKeyStroke(ShortcutId.NEXT_WORKSPACE),
                this::showNextWorkspace);
        shortcuts.registerActions(shortcutActions);
        shortcuts.install();
        mainWindowShortcutController.installAdditionalShortcuts();
    }

    private void addWorkspaceShortcutAction(
            List<Action> shortcutActions,
            String commandKey,
            KeyStroke accelerator,
            Runnable handler) {
        Action action = workspaceShortcutAction(commandKey, accelerator, handler);
        if (action != null) {
            shortcutActions.add(action);
        }
    }

    /**
     * Returns null when no key stroke is bound or no handler exists; the command key serves as
     * both the action name and its command key.
     */
    private Action workspaceShortcutAction(
            String commandKey, KeyStroke accelerator, Runnable handler) {
        if (accelerator == null || handler == null) {
            return null;
        }
        AbstractAction action = new AbstractAction(commandKey) {
            @Override
            public void actionPerformed(ActionEvent event) {
                handler.run();
            }
        };
        action.putValue(Action.ACTION_COMMAND_KEY, commandKey);
        action.putValue(Action.ACCELERATOR_KEY, accelerator);
        return action;
    }

    /**
     * ICONIFIED is ORed into the current state so maximization bits survive. For example,
     * MAXIMIZED_BOTH (6) | ICONIFIED (1) gives 7, so restoring returns to a maximized window.
     */
    private void minimizeToTaskbar() {
        setExtendedState(getExtendedState() | JFrame.ICONIFIED);
    }

    /**
     * doClick(0) opens the first Swing menu with no press delay; a missing or empty menu bar
     * leaves focus unchanged.
     */
    private void focusFirstMenu() {
        JMenuBar menuBar = getJMenuBar();
        if (menuBar == null || menuBar.getMenuCount() <= 0) {
            return;
        }
        if (nativeMacMenuBarEnabledAtStartup) {
            // With the native menu bar installed there is no Swing JMenu to open.
            return;
        }
        JMenu firstMenu = menuBar.getMenu(0);
        if (firstMenu == null) {
            return;
        }
        firstMenu.doClick(0);
    }

    /**
     * The feature check comes first; when the guard refuses, neither a job nor viewer playback is
     * moved.
     */
    private void sendCurrentOperationToBackground() {
        if (!featureGuard.require(FeatureId.BACKGROUND_OPERATIONS)) {
            return;
        }
        if (activityJobManager.runForegroundBackgroundAction()) {
            return;
        }
        // No foreground job took the action; offer it to the viewer playback instead.
        dialogService.sendViewerPlaybackToBackground();
    }

    /**
     * Empty until the shortcut controller exists, which keeps feedback support usable during
     * construction.
     */
    private String currentKeyboardShortcutsText() {
        return mainWindowShortcutController == null ? "" : mainWindowShortcutController.keyboardShortcutsText();
    }

    /**
     * Returns null while a non-file workspace is shown, so file commands become no-ops there.
     * Before workspaceHost exists it defers to the panel coordinator.
     */
    private FilePanel getActivePanel() {
        if (workspaceHost != null && !workspaceHost.isActive(MainWorkspace.FILES)) {
            return null;
        }
        return panelCoordinator.getActivePanel();
    }

    private FilePanel getLeftPanel() {
        if (workspaceHost != null && !workspaceHost.isActive(MainWorkspace.FILES)) {
            return null;
        }
        return leftHost == null ? null : leftHost.activePanel();
    }

    private FilePanel getRightPanel() {
        if (workspaceHost != null && !workspaceHost.isActive(MainWorkspace.FILES)) {
            return null;
        }
        return rightHost == null ? null : rightHost.activePanel();
    }

    /**
     * Gated like getActivePanel, so the tab and history helpers below do nothing outside the file
     * workspace.
     */
    private PanelHost getActiveHost() {
        if (workspaceHost != null && !workspaceHost.isActive(MainWorkspace.FILES)) {
            return null;
        }
        return panelCoordinator.getActiveHost();
    }

    /**
     * Unlike the panel getters, the host getters are not gated by the visible workspace.
     */
    private PanelHost getLeftHost() {
        return leftHost;
    }

    private PanelHost getRightHost() {
        return rightHost;
    }

    private FilePanel getPassivePanel() {
        if (workspaceHost != null && !workspaceHost.isActive(MainWorkspace.FILES)) {
            return null;
        }
        return panelCoordinator.getPassivePanel();
    }

    private PanelHost getPassiveHost() {
        return panelCoordinator.getPassiveHost();
    }

    /**
     * The two activation kinds differ only in whether focus moves; the initializer receives both
     * so panels can be activated without stealing focus.
     */
    private void activateLeftPanel() {
        panelCoordinator.activate(leftHost);
    }

    private void activateRightPanel() {
        panelCoordinator.activate(rightHost);
    }

    private void activateLeftPanelWithoutFocus() {
        panelCoordinator.activateWithoutFocus(leftHost);
    }

    private void activateRightPanelWithoutFocus() {
        panelCoordinator.activateWithoutFocus(rightHost);
    }

    /**
     * Both refresh paths delegate to panelOperationsSupport, which exists only after
     * initializePanels; the silent variant is used for event-driven refreshes.
     */
    private void refreshPanels() {
        panelOperationsSupport.refreshPanels();
    }

    private void refreshPanelsSilently() {
        panelOperationsSupport.refreshPanelsSilently();
    }

    /**
     * Both hosts receive the same set of changed volume roots; each one decides which of its
     * panels are affected.
     */
    private void refreshPanelStorageInfo(Set<Path> volumeRoots) {
        leftHost.refreshStorageInfo(volumeRoots);
        rightHost.refreshStorageInfo(volumeRoots);
    }

    private void syncPassivePanelPathToActivePanel() {
        panelOperationsSupport.syncPassivePanelPathToActivePanel();
    }

    /**
     * The new tab duplicates the active tab of the active host; nothing happens outside the file
     * workspace.
     */
    private void openNewTab() {
        PanelHost activeHost = getActiveHost();
        if (activeHost != null) {
            activeHost.openDuplicateActiveTab();
        }
    }

    private void closeCurrentTab() {
        PanelHost activeHost = getActiveHost();
        if (activeHost != null) {
            activeHost.closeCurrentTab();
        }
    }

    private void selectPreviousTab() {
        PanelHost activeHost = getActiveHost();
        if (activeHost != null) {
            activeHost.selectPreviousTab();
        }
    }

    private void selectNextTab() {
        PanelHost activeHost = getActiveHost();
        if (activeHost != null) {
            activeHost.selectNextTab();
        }
    }

    private void navigateHistoryBack() {
        PanelHost activeHost = getActiveHost();
        if (activeHost != null) {
            activeHost.navigateBack();
        }
    }

    private void navigateHistoryForward() {
        PanelHost activeHost = getActiveHost();
        if (activeHost != null) {
            activeHost.navigateForward();
        }
    }

    /**
     * hostForPanel resolves a null panel to the active host; a panel that neither host is showing
     * yields no history popup.
     */
    private void showLocationHistoryForPanel(FilePanel panel, Component invoker) {
        PanelHost host = hostForPanel(panel);
        if (host != null) {
            host.showLocationHistory(invoker);
        }
    }

    private boolean canShowLocationHistoryForPanel(FilePanel panel) {
        PanelHost host = hostForPanel(panel);
        return host != null && host.canShowLocationHistory();
    }

    private void chooseFavoritesForPanel(FilePanel panel) {
        if (favoriteLocationsController != null && panel != null) {
            favoriteLocationsController.chooseFavoritesForPanel(panel, favoriteTitleForPanel(panel));
        }
    }

    /**
     * Saved remote locations go through the navigation controller so a connection is made; other
     * locations are opened directly on the panel. A null panel or location returns false.
     */
    private boolean openFavoriteLocation(FilePanel panel, PanelLocation location) {
        if (panel == null || location == null) {
            return false;
        }
        if (directoryNavigationController != null
                && directoryNavigationController.canConnectSavedRemoteLocation(location)) {
            return directoryNavigationController.connectToSavedRemoteLocation(panel, location);
        }
        return panel.navigateToLocation(location);
    }

    /**
     * When one of the hosts is showing the panel, the view mode is applied inside
     * runWithPinnedActiveHost for that host; otherwise it is applied to the panel directly.
     */
    private void applyViewModeForPanel(FilePanel panel, FilePanelViewMode viewMode) {
        if (panel == null) {
            return;
        }
        PanelHost host = hostForPanel(panel);
        if (host != null) {
            panelCoordinator.runWithPinnedActiveHost(host, () -> panel.applyViewMode(viewMode));
            return;
        }
        panel.applyViewMode(viewMode);
    }

    /**
     * Identity comparison against each host's active panel; a panel that is not the visible tab of
     * either host gets the generic title.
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

    /**
     * Prefers the runtime coordinator; during construction it falls back to the availability
     * controller, and before either exists it does nothing.
     */
    private void refreshAppActionAvailability() {
        if (runtimeCoordinator != null) {
            runtimeCoordinator.refreshAvailability();
        } else if (appActionAvailabilityController != null) {
            appActionAvailabilityController.refresh();
        }
    }

    /**
     * A non-null panel maps to a host only if it is that host's active panel, otherwise null; it
     * never falls back to the active host. Only a null panel yields getActiveHost, which is null
     * outside the file workspace.
     */
    private PanelHost hostForPanel(FilePanel panel) {
        if (panel != null) {
            if (leftHost != null && leftHost.activePanel() == panel) {
                return leftHost;
            }
            if (rightHost != null && rightHost.activePanel() == panel) {
                return rightHost;
            }
            return null;
        }
        return getActiveHost();
    }

    private void swapPanels() {
        panelOperationsSupport.swapPanels();
    }

    private void setStatus(String message) {
        feedbackSupport.showStatus(message);
    }

    /**
     * Reserves the taller of the two bottom bars. For example, heights of 24 and 0 give 24, so
     * toasts clear the left panel's bar.
     */
    private int toastBottomReservedInset() {
        return Math.max(bottomBarHeight(leftHost), bottomBarHeight(rightHost));
    }

    private static int bottomBarHeight(PanelHost host) {
        return host == null || host.activePanel() == null ? 0 : host.activePanel().bottomBarHeight();
    }

    private void showError(String title, Exception exception) {
        feedbackSupport.showError(title, exception);
    }

    /**
     * The menu variant refreshes and then reports it in the status bar; the silent variant passed
     * to collaborators does not.
     */
    private void refreshPanelsFromMenu() {
        refreshPanels();
        feedbackSupport.showPanelsRefreshedStatus();
    }

    /**
     * Creates a new controller each time while reusing the shared clipboards, tracker, log service
     * and limiter. Anything that kept an older reference keeps the old instance, which is why
     * callers use currentFileOperationController.
     */
    private void rebuildOperationInfrastructure() {
        fileOperationController = new FileOperationController(
                this,
                this::getActivePanel,
                this::getPassivePanel,
                fileOperationDialogs,
                this::refreshPanels,
                this::showError,
                operationLogService,
                fileOperationClipboard,
                systemFileClipboard,
                activityJobManager,
                this::setStatus,
                volumeOperationTracker,
                () -> settingsService.current().selectTransferredItemsAfterOperation(),
                transferBandwidthLimiter);
    }

    private FileOperationController currentFileOperationController() {
        return fileOperationController;
    }

    /**
     * Changes go through the settings service, so the settings listener applies the new visibility
     * instead of this method changing the panels itself.
     */
    private void changeHiddenFilesVisibility(boolean showHiddenFiles) {
        settingsService.update(currentSettings -> currentSettings.withShowHiddenFiles(showHiddenFiles));
    }

    private void toggleHiddenFilesVisibility() {
        changeHiddenFilesVisibility(!settingsService.current().showHiddenFiles());
    }

    /**
     * The tree view stores its own column settings; every other view mode shares one column set.
     */
    private void changeFilePanelColumns(FilePanelViewMode viewMode, FilePanelColumnSettings filePanelColumns) {
        settingsService.update(currentSettings -> viewMode == FilePanelViewMode.TREE
                ? currentSettings.withTreeFilePanelColumns(filePanelColumns)
                : currentSettings.withFilePanelColumns(filePanelColumns));
    }

    private void persistPanelState() {
        panelOperationsSupport.persistPanelState();
    }

    /**
     * Only Activity Center jobs trigger the prompt. For example, with two active jobs of which
     * none are Activity Center jobs, there is no dialog: the exit flag is set and a waiter thread
     * cancels both.
     */
    private void requestWindowClosing() {
        if (exitInProgress || exitCompleted) {
            return;
        }
        List<ActivityJobSnapshot> activeJobs = activityJobManager.activeJobs();
        List<ActivityJobSnapshot> activeActivityCenterJobs = activityJobManager.activeActivityCenterJobs();
        if (!activeActivityCenterJobs.isEmpty() && !confirmExitWithActiveJobs(activeActivityCenterJobs)) {
            // Only Activity Center jobs ask for confirmation; every active job is cancelled on exit.
            return;
        }
        exitInProgress = true;
        if (activeJobs.isEmpty()) {
            completeWindowClosing();
            return;
        }

        setStatus(I18n.tr("status.exit_waiting_for_activity_cancel"));
        // The wait runs off the event thread because awaitNoActiveJobs blocks. As a daemon thread,
        // it does not keep the JVM alive by itself.
        Thread waiter = new Thread(this::cancelActiveJobsAndExit, "tyrix-exit-cancel-waiter");
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Exit is index 0 and Cancel is the default option; any result other than 0 keeps the window
     * open.
     */
    private boolean confirmExitWithActiveJobs(List<ActivityJobSnapshot> activeJobs) {
        Object[] options = new Object[]{
                I18n.tr("button.exit"),
                I18n.tr("button.cancel")
        };
        int result = dialogService.choose(
                this,
                I18n.tr("dialog.exit_active_jobs_message", activeJobs.size(), activeJobSummary(activeJobs)),
                I18n.tr("dialog.exit_active_jobs_title"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                options,
                options[1]);
        return result == 0;
    }

    /**
     * At most five titles are listed. For example, seven jobs give five lines plus one extra line
     * reporting 7 - 5 = 2 more jobs.
     */
    private static String activeJobSummary(List<ActivityJobSnapshot> activeJobs) {
        int visibleLimit = 5;
        String summary = activeJobs.stream()
                .limit(visibleLimit)
                .map(ActivityJobSnapshot::title)
                .map(TyrixApplicationFrame::safeActivityTitle)
                .map(title -> "- " + title)
                .collect(Collectors.joining(System.lineSeparator()));
        if (activeJobs.size() <= visibleLimit) {
            return summary;
        }
        return summary + System.lineSeparator()
                + I18n.tr("dialog.exit_active_jobs_more", activeJobs.size() - visibleLimit);
    }

    /**
     * Null or blank titles are shown with a translated placeholder; other titles are trimmed.
     */
    private static String safeActivityTitle(String title) {
        return title == null || title.isBlank()
                ? I18n.tr("dialog.exit_active_jobs_untitled")
                : title.trim();
    }

    /**
     * Runs on the waiter thread. Success hands completion back to the event thread. An interrupt
     * restores the thread's interrupt flag and clears exitInProgress on the event thread, so the
     * user can try to close again.
     */
    private void cancelActiveJobsAndExit() {
        try {
            activityJobManager.cancelActiveJobs();
            activityJobManager.awaitNoActiveJobs();
            SwingUtilities.invokeLater(this::completeWindowClosing);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            SwingUtilities.invokeLater(() -> {
                exitInProgress = false;
                setStatus(I18n.tr("status.exit_cancel_interrupted"));
            });
        }
    }

    /**
     * Guarded by exitCompleted so the sequence runs once. Panel state is saved before the hosts
     * shut down, terminal state before its sessions close, and logs last before dispose and
     * System.exit(0).
     */
    private void completeWindowClosing() {
        if (exitCompleted) {
            return;
        }
        exitCompleted = true;
        persistPanelState();
        fileOperationClipboard.clear();
        systemFileClipboard.shutdown();
        if (fileSystemActionsController != null) {
            fileSystemActionsController.shutdown();
        }
        leftHost.shutdown();
        rightHost.shutdown();
        volumeMonitorService.shutdown();
        if (updateController != null) {
            updateController.shutdown();
        }
        if (terminalWorkspaceController != null) {
            terminalWorkspaceController.persistState();
            terminalWorkspaceController.closeAllSessions();
        }
        logPersistenceSupport.persistLogs();
        dispose();
        System.exit(0);
    }

    /**
     * Outside the file workspace, focus goes to the visible workspace instead of a file panel.
     */
    private void requestActivePanelDefaultFocus() {
        if (workspaceHost != null && !workspaceHost.isActive(MainWorkspace.FILES)) {
            workspaceHost.requestWorkspaceFocus();
            return;
        }
        panelOperationsSupport.requestActivePanelDefaultFocus();
    }

    private void showFilesWorkspace() {
        showWorkspace(MainWorkspace.FILES);
    }

    private void showTerminalWorkspace() {
        showWorkspace(MainWorkspace.TERMINAL);
    }

    private void showEditorWorkspace() {
        showWorkspace(MainWorkspace.EDITOR);
    }

    /**
     * The neighbouring workspace comes from MainWorkspaceNavigation based on the one currently
     * shown, defaulting to FILES while no host exists.
     */
    private void showPreviousWorkspace() {
        showAdjacentWorkspace(MainWorkspaceNavigation.previous(activeWorkspace()));
    }

    private void showNextWorkspace() {
        showAdjacentWorkspace(MainWorkspaceNavigation.next(activeWorkspace()));
    }

    private MainWorkspace activeWorkspace() {
        return workspaceHost == null ? MainWorkspace.FILES : workspaceHost.activeWorkspace();
    }

    /**
     * Does nothing when the target is already shown or was never registered, for example when no
     * terminal controller exists.
     */
    private void showAdjacentWorkspace(MainWorkspace workspace) {
        if (workspaceHost == null || workspaceHost.isActive(workspace) || !workspaceHost.containsWorkspace(workspace)) {
            return;
        }
        showWorkspace(workspace);
    }

    private void showWorkspace(MainWorkspace workspace) {
        if (workspaceHost == null) {
            return;
        }
        workspaceHost.showWorkspace(workspace);
    }

    /**
     * Availability is refreshed before the chrome is rebuilt. The rebuild passes false, so the new
     * menu bar for the new context is not synchronized with the previous one.
     */
    private void handleWorkspaceChanged() {
        refreshAppActionAvailability();
        rebuildChrome(false);
    }

    /**
     * Both hosts receive the same shortcut settings.
     */
    private void applyPanelShortcutSettings(ShortcutSettings shortcutSettings) {
        leftHost.setShortcutSettings(shortcutSettings);
        rightHost.setShortcutSettings(shortcutSettings);
    }

    /**
     * Decoded from the active appearance on each call, so theme switches reach the activity
     * border; Color.decode throws NumberFormatException for a value it cannot parse.
     */
    private Color resolveActivityBorderColor() {
        UiSettings settings = settingsService.current();
        return Color.decode(settings.activeAppearance().applicationColors().borderColorHex());
    }

    /**
     * Most changes are handled by settingsApplier. Update-check scheduling and bandwidth limits
     * are touched only when their change flags are set, so unrelated edits leave them alone.
     */
    private void applySettings(
            UiSettings previousSettings,
            UiSettings settings,
            SettingsChangeSet changeSet) {
        settingsApplier.apply(settings, changeSet);
        if (changeSet.automaticUpdateChecksChanged() && updateController != null) {
            if (settings.automaticUpdateChecks()) {
                updateController.scheduleAutomaticCheck();
            } else {
                updateController.cancelScheduledAutomaticCheck();
            }
        }
        if (changeSet.transferBandwidthSettingsChanged()) {
            transferBandwidthLimiter.updateLimits(settings.transferBandwidthSettings());
        }
    }

    /**
     * Groups the startup objects so the constructor can assign its final fields from a single
     * createStartupSupport call.
     */
    private record StartupSupport(
            MainWindowLogPersistenceSupport logPersistenceSupport,
            MainWindowFeedbackSupport feedbackSupport,
            JButton backgroundOperationsButton,
            ActivityCenterController activityCenterController,
            VolumeMonitorService volumeMonitorService) {
    }

    /**
     * The uncaught-exception handler is installed first, so failures in any later step are
     * reported. Settings are read on the main thread because the macOS properties must be set
     * before AWT starts.
     */
    public static void main(String[] args) {
        ApplicationFailureSupport failureSupport = new ApplicationFailureSupport(FIRST_RUN_TEST_FLAG);
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> failureSupport.reportUnhandledFailure(throwable));
        failureSupport.prepareFirstRunTestMode(args);
        ApplicationSettingsService settingsService = new ApplicationSettingsBootstrap().createSettingsService();
        // JVM-level macOS properties must be set before AWT initializes.
        MacOsMenuBarSupport.configureStartupProperties(settingsService.current(), FRAME_TITLE);
        SwingUtilities.invokeLater(() -> {
            try {
                UiSettings currentSettings = settingsService.current();
                // Language, chrome colors and theme are set on the event thread before the frame
                // exists, so its components are created already localized and themed.
                I18n.setLanguage(LanguageOption.fromCode(currentSettings.languageCode()));
                MacOsWindowChromeSupport.setChromeColors(currentSettings.activeAppearance().chromeColors());
                new UiThemeManager().apply(currentSettings);

                TyrixApplicationFrame app = new TyrixApplicationFrame(settingsService);
                // Placement happens before setVisible so the window does not appear at a default
                // position first. Focus is requested after it is shown.
                app.applyInitialWindowPlacement();
                app.setVisible(true);
                app.requestActivePanelDefaultFocus();
            } catch (Throwable throwable) {
                // Any Throwable during frame creation is passed to the startup failure report
                // instead of ending the event thread's task silently.
                failureSupport.reportStartupFailure(throwable);
            }
        });
    }
}
