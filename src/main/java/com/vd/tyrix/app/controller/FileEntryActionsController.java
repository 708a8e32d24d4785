package com.vd.tyrix.app.controller;

import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRegistry;
import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.image.ImageEditSupport;
import com.vd.tyrix.app.actions.FileActionAvailability;
import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.compare.BinaryComparePageSource;
import com.vd.tyrix.app.compare.FileComparePair;
import com.vd.tyrix.app.compare.FileComparePairResolver;
import com.vd.tyrix.app.compare.SeekableFileBinaryComparePageSource;
import com.vd.tyrix.app.compare.TextCompareService;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.BatchRenameDialog;
import com.vd.tyrix.app.dialog.ChecksumDialog;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.dialog.FileAttributesEditorPanel;
import com.vd.tyrix.app.dialog.FilenameNormalizationDialog;
import com.vd.tyrix.app.dialog.FilenamePortabilityAuditDialog;
import com.vd.tyrix.app.dialog.TextConversionDialog;
import com.vd.tyrix.app.editor.EntryEditorDocument;
import com.vd.tyrix.app.editor.EntryTextEditorService;
import com.vd.tyrix.app.operations.ActivityProgressJobRunner;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.app.operations.FileOperationPromptService;
import com.vd.tyrix.app.operations.OperationLogAction;
import com.vd.tyrix.app.operations.OperationLogMapper;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.OperationPresentation;
import com.vd.tyrix.app.operations.OperationProgressDialogs;
import com.vd.tyrix.app.operations.OperationProgressDialogsView;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.app.viewer.EntryViewerSourceFactory;
import com.vd.tyrix.app.viewer.ViewerNavigationPlan;
import com.vd.tyrix.app.viewer.ViewerNavigationPlanner;
import com.vd.tyrix.app.viewer.ViewerOpenData;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.BatchRenamePlan;
import com.vd.tyrix.operations.DirectorySummaryService;
import com.vd.tyrix.operations.DuplicateSearchService;
import com.vd.tyrix.operations.EntryChecksumService;
import com.vd.tyrix.operations.FileNameValidator;
import com.vd.tyrix.operations.FilenamePortabilityAuditService;
import com.vd.tyrix.operations.OperationExecutionControl;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.OperationRuntimeControl;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.operations.TemporaryEntryExporter;
import com.vd.tyrix.operations.TextConversionOptions;
import com.vd.tyrix.operations.TextFileConverter;
import com.vd.tyrix.operations.TimestampModificationRequest;
import com.vd.tyrix.operations.TimestampModificationService;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryAttributes;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.PermissionApplyScope;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public final class FileEntryActionsController {
    /**
     * How long the temporary copy of an exported, non-local entry is kept after a default-app open
     * before it is released; see openItemWithDefaultApp.
     */
    private static final Duration DEFAULT_APP_EXPORT_CLEANUP_DELAY = Duration.ofMinutes(10);
    /**
     * Finds a macOS open failure code inside an exception message. It looks for a case-insensitive
     * label (error code, code, OSStatus, status or error), an optional colon or equals sign, then
     * a number from -10300 to -10399, -10400 to -10499, -10600 to -10699 or -10800 to -10899. For
     * example, in "open failed, status = -10814" the group is "-10814", while "-10500" is not
     * matched because 5 is not an allowed hundreds digit. Nothing anchors the end, so a longer
     * number that starts with such a code still yields its first six characters.
     */
    private static final Pattern MAC_OPEN_ERROR_CODE_PATTERN = Pattern.compile("(?i)(?:error\\s*code|code|osstatus|status|error)\\s*[:=]?\\s*(-10(?:3\\d{2}|4\\d{2}|6\\d{2}|8\\d{2}))");

    /**
     * Owner component for every dialog, and the starting point for resolving the frame used by
     * compare progress.
     */
    private final Component parent;
    /**
     * Read again on each command and never cached, so a command acts on whichever panel is active
     * at that moment.
     */
    private final Supplier<FilePanel> activePanelSupplier;
    /**
     * The passive, left and right suppliers are consulted only for file comparison. The
     * constructor replaces null suppliers with ones that return null, so callers never need to
     * null-check the supplier itself.
     */
    private final Supplier<FilePanel> passivePanelSupplier;
    private final Supplier<FilePanel> leftPanelSupplier;
    private final Supplier<FilePanel> rightPanelSupplier;
    private final AppDialogService dialogService;
    private final OperationLogService logService;
    private final RemoteSessionLogService remoteSessionLogService;
    /**
     * Runs the long compare and duplicate-search jobs; a fresh private manager is created when
     * none is injected.
     */
    private final ActivityJobManager activityJobManager;
    /**
     * Source of the controller that owns trash moves for duplicate results; it may yield null, and
     * the trash callbacks then return false.
     */
    private final Supplier<FileOperationController> fileOperationControllerSupplier;
    /**
     * May stay null; it is passed unchanged to the operation-log dialog.
     */
    private final Runnable clearLogsAction;
    private final DesktopAdapter desktopAdapter;
    private final TerminalLauncher terminalLauncher;
    private final BatchRenamePrompter batchRenamePrompter;
    /**
     * Receives status-bar text; a null sink is replaced by one that discards messages.
     */
    private final Consumer<String> statusSink;
    /**
     * Runs after mutations, following the panel refresh when there is one; a null value becomes a
     * no-op.
     */
    private final Runnable postMutationRefreshAction;
    /**
     * Called once per internal compare request to obtain a fresh progress dialog view.
     */
    private final Supplier<OperationProgressDialogsView> compareProgressDialogsSupplier;
    /**
     * Exports entries that have no local path so they can be opened externally, and holds those
     * copies until release; shutdown closes it.
     */
    private final TemporaryEntryExporter temporaryEntryExporter = new TemporaryEntryExporter();
    private final EntryViewerSourceFactory viewerSourceFactory = new EntryViewerSourceFactory();
    private final ViewerProbeService viewerProbeService = new ViewerProbeService();
    private final ViewerNavigationPlanner viewerNavigationPlanner = new ViewerNavigationPlanner();
    private final EntryTextEditorService textEditorService = new EntryTextEditorService();
    private final EntryChecksumService checksumService = new EntryChecksumService();
    private final DirectorySummaryService directorySummaryService = new DirectorySummaryService();
    private final DuplicateSearchService duplicateSearchService = new DuplicateSearchService();
    private final FilenamePortabilityAuditService filenamePortabilityAuditService = new FilenamePortabilityAuditService();
    private final TimestampModificationService timestampModificationService = new TimestampModificationService();
    private final FileComparePairResolver comparePairResolver = new FileComparePairResolver();
    private final TextCompareService textCompareService = new TextCompareService();
    /**
     * Incremented for each preview request. A finished preview is shown only if its number is
     * still the latest, so quick successive previews cannot appear out of order.
     */
    private final AtomicInteger previewSequence = new AtomicInteger();
    /**
     * Not final so it can be replaced, but never null after construction: setTextEditorOpener
     * substitutes a handler that reports the editor workspace as unavailable.
     */
    private TextEditorOpener textEditorOpener;

    /**
     * Minimal public form with no remote-session log, the system desktop and the terminal
     * disabled. It reaches the full constructor through the eight-argument package-private
     * overload and then the ten-argument one.
     */
    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            Consumer<String> statusSink) {
        this(parent, activePanelSupplier, dialogService, logService, null, statusSink, DesktopAdapter.SYSTEM, TerminalLauncher.UNSUPPORTED);
    }

    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink) {
        this(parent, activePanelSupplier, dialogService, logService, remoteSessionLogService, statusSink, DesktopAdapter.SYSTEM, TerminalLauncher.UNSUPPORTED);
    }

    /**
     * Delegates to the overload that also takes postMutationRefreshAction and passes null, which
     * the full constructor turns into a no-op.
     */
    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction) {
        this(parent, activePanelSupplier, dialogService, logService, remoteSessionLogService, statusSink, clearLogsAction, null);
    }

    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction) {
        this(parent, activePanelSupplier, dialogService, logService, remoteSessionLogService, statusSink, clearLogsAction, postMutationRefreshAction, DesktopAdapter.SYSTEM, TerminalLauncher.UNSUPPORTED);
    }

    /**
     * Single-panel public form that accepts an ActivityJobManager. The comparison panels are fixed
     * to suppliers that return null, and no FileOperationController is available.
     */
    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction,
            ActivityJobManager activityJobManager) {
        this(
                parent,
                activePanelSupplier,
                () -> null,
                () -> null,
                () -> null,
                dialogService,
                logService,
                remoteSessionLogService,
                statusSink,
                clearLogsAction,
                postMutationRefreshAction,
                DesktopAdapter.SYSTEM,
                TerminalLauncher.UNSUPPORTED,
                BatchRenameDialog::show,
                activityJobManager,
                null,
                OperationProgressDialogs::new);
    }

    /**
     * Full public form with all four panel suppliers; the desktop uses the system adapter and the
     * terminal stays disabled.
     */
    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction,
            ActivityJobManager activityJobManager,
            Supplier<FileOperationController> fileOperationControllerSupplier) {
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                dialogService,
                logService,
                remoteSessionLogService,
                statusSink,
                clearLogsAction,
                postMutationRefreshAction,
                DesktopAdapter.SYSTEM,
                TerminalLauncher.UNSUPPORTED,
                BatchRenameDialog::show,
                activityJobManager,
                fileOperationControllerSupplier,
                OperationProgressDialogs::new);
    }

    /**
     * Same as the previous form but with a caller-supplied terminal launcher. A null launcher
     * falls back to TerminalLauncher.UNSUPPORTED here because the full constructor stores the
     * launcher as given.
     */
    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction,
            ActivityJobManager activityJobManager,
            Supplier<FileOperationController> fileOperationControllerSupplier,
            TerminalLauncher terminalLauncher) {
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                dialogService,
                logService,
                remoteSessionLogService,
                statusSink,
                clearLogsAction,
                postMutationRefreshAction,
                DesktopAdapter.SYSTEM,
                terminalLauncher == null ? TerminalLauncher.UNSUPPORTED : terminalLauncher,
                BatchRenameDialog::show,
                activityJobManager,
                fileOperationControllerSupplier,
                OperationProgressDialogs::new);
    }

    /**
     * Two-panel form: the left and right suppliers return null, so comparePairResolver receives
     * null for those panels.
     */
    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction,
            ActivityJobManager activityJobManager,
            Supplier<FileOperationController> fileOperationControllerSupplier) {
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                () -> null,
                () -> null,
                dialogService,
                logService,
                remoteSessionLogService,
                statusSink,
                clearLogsAction,
                postMutationRefreshAction,
                activityJobManager,
                fileOperationControllerSupplier);
    }

    /**
     * Active-panel-only form of the previous constructor; all three comparison suppliers return
     * null.
     */
    public FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction,
            ActivityJobManager activityJobManager,
            Supplier<FileOperationController> fileOperationControllerSupplier) {
        this(
                parent,
                activePanelSupplier,
                () -> null,
                () -> null,
                () -> null,
                dialogService,
                logService,
                remoteSessionLogService,
                statusSink,
                clearLogsAction,
                postMutationRefreshAction,
                activityJobManager,
                fileOperationControllerSupplier);
    }

    /**
     * Package-private forms let a caller inject DesktopAdapter, TerminalLauncher or
     * BatchRenamePrompter. This one chains through the overload that adds a null remote-session
     * log.
     */
    FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            Consumer<String> statusSink,
            DesktopAdapter desktopAdapter,
            TerminalLauncher terminalLauncher) {
        this(parent, activePanelSupplier, dialogService, logService, null, statusSink, desktopAdapter, terminalLauncher);
    }

    /**
     * No activity job manager or file operation controller is given, so a private manager is
     * created and the duplicate trash callbacks return false.
     */
    FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction,
            DesktopAdapter desktopAdapter,
            TerminalLauncher terminalLauncher) {
        this(
                parent,
                activePanelSupplier,
                () -> null,
                () -> null,
                () -> null,
                dialogService,
                logService,
                remoteSessionLogService,
                statusSink,
                clearLogsAction,
                postMutationRefreshAction,
                desktopAdapter,
                terminalLauncher,
                BatchRenameDialog::show,
                null,
                null,
                OperationProgressDialogs::new);
    }

    /**
     * Used when a custom batch-rename prompt replaces BatchRenameDialog::show.
     */
    FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction,
            DesktopAdapter desktopAdapter,
            TerminalLauncher terminalLauncher,
            BatchRenamePrompter batchRenamePrompter) {
        this(parent, activePanelSupplier, () -> null, () -> null, () -> null, dialogService, logService, remoteSessionLogService, statusSink, clearLogsAction, postMutationRefreshAction, desktopAdapter, terminalLauncher, batchRenamePrompter, null, null, OperationProgressDialogs::new);
    }

    /**
     * Every other constructor ends here. Optional collaborators get null defaults, but
     * activePanelSupplier, dialogService, logService, desktopAdapter and terminalLauncher are
     * stored as given and are dereferenced later without checks, so they must be non-null.
     */
    FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            Runnable clearLogsAction,
            Runnable postMutationRefreshAction,
            DesktopAdapter desktopAdapter,
            TerminalLauncher terminalLauncher,
            BatchRenamePrompter batchRenamePrompter,
            ActivityJobManager activityJobManager,
            Supplier<FileOperationController> fileOperationControllerSupplier,
            Supplier<OperationProgressDialogsView> compareProgressDialogsSupplier) {
        this.parent = parent;
        this.activePanelSupplier = activePanelSupplier;
        this.passivePanelSupplier = passivePanelSupplier == null ? () -> null : passivePanelSupplier;
        this.leftPanelSupplier = leftPanelSupplier == null ? () -> null : leftPanelSupplier;
        this.rightPanelSupplier = rightPanelSupplier == null ? () -> null : rightPanelSupplier;
        this.dialogService = dialogService;
        this.logService = logService;
        this.remoteSessionLogService = remoteSessionLogService;
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
        this.fileOperationControllerSupplier = fileOperationControllerSupplier == null
                ? () -> null
                : fileOperationControllerSupplier;
        this.statusSink = statusSink == null ? message -> {
        } : statusSink;
        this.clearLogsAction = clearLogsAction;
        this.postMutationRefreshAction = postMutationRefreshAction == null ? () -> {
        } : postMutationRefreshAction;
        this.desktopAdapter = desktopAdapter;
        this.terminalLauncher = terminalLauncher;
        // A null prompter falls back to the standard BatchRenameDialog.
        this.batchRenamePrompter = batchRenamePrompter == null ? BatchRenameDialog::show : batchRenamePrompter;
        this.compareProgressDialogsSupplier = compareProgressDialogsSupplier == null
                ? OperationProgressDialogs::new
                : compareProgressDialogsSupplier;
        // Installs the fallback opener so textEditorOpener can be used before any caller sets one.
        setTextEditorOpener(null);
    }

    /**
     * Passing null restores the fallback, which only reports the workspace as unavailable.
     */
    public void setTextEditorOpener(TextEditorOpener opener) {
        this.textEditorOpener = opener == null ? this::showEditorWorkspaceUnavailable : opener;
    }

    /**
     * The playback commands forward straight to the dialog service; this controller keeps no
     * viewer state of its own.
     */
    public void toggleViewerPlayback() {
        dialogService.toggleViewerPlayback();
    }

    public void increaseViewerPlaybackVolume() {
        dialogService.increaseViewerPlaybackVolume();
    }

    public void decreaseViewerPlaybackVolume() {
        dialogService.decreaseViewerPlaybackVolume();
    }

    public void previousViewerPlaybackTrack() {
        dialogService.previousViewerPlaybackTrack();
    }

    public void nextViewerPlaybackTrack() {
        dialogService.nextViewerPlaybackTrack();
    }

    /**
     * Fallback TextEditorOpener: it ignores the document and the save callback, so nothing is
     * opened and no refresh follows.
     */
    private void showEditorWorkspaceUnavailable(EntryEditorDocument document, Runnable savedCallback) {
        dialogService.showTransientMessage(parent, I18n.tr("error.editor_workspace_unavailable"));
        statusSink.accept(I18n.tr("error.editor_workspace_unavailable"));
    }

    /**
     * Chains with a null clearLogsAction, which stays null, and a null postMutationRefreshAction,
     * which becomes a no-op.
     */
    FileEntryActionsController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            Consumer<String> statusSink,
            DesktopAdapter desktopAdapter,
            TerminalLauncher terminalLauncher) {
        this(parent, activePanelSupplier, dialogService, logService, remoteSessionLogService, statusSink, null, null, desktopAdapter, terminalLauncher);
    }

    /**
     * Checks the name on the calling thread before any work is queued, so an invalid name is
     * reported and logged without touching the provider; only the directory creation itself runs
     * in the background.
     */
    public void createNewFolder() {
        // A null result means either there is no active panel, which is not reported, or the
        // location is read-only, which requireWritableActivePanel has already reported.
        FilePanel panel = requireWritableActivePanel();
        if (panel == null) {
            return;
        }
        if (panel.getCurrentLocation() == null) {
            return;
        }

        String folderName = dialogService.prompt(
                parent,
                I18n.tr("dialog.new_folder_prompt"),
                I18n.tr("dialog.new_folder_title"),
                JOptionPane.PLAIN_MESSAGE);
        // Cancel returns null; a blank entry is treated the same way, and nothing is logged.
        if (folderName == null || folderName.isBlank()) {
            return;
        }
        String validatedFolderName;
        try {
            // requireValidName returns the name to use, and that result, not the raw input, is
            // what reaches the provider.
            validatedFolderName = FileNameValidator.requireValidName(folderName);
        } catch (IOException ex) {
            dialogService.showMessage(
                    parent,
                    ex.getMessage(),
                    I18n.tr("dialog.new_folder_error"),
                    JOptionPane.ERROR_MESSAGE);
            // The failure is logged with the trimmed input as the target name.
            log(providerId(panel.getCurrentLocation()),
                    OperationLogAction.CREATE_FOLDER,
                    OperationLogOutcome.FAILURE,
                    panel.getCurrentLocation().displayPath(),
                    folderName.trim(),
                    I18n.tr("log.new_folder_failed", folderName.trim(), ex.getMessage()),
                    detailsRef(panel.getCurrentLocation()));
            return;
        }
        createNewFolderInBackground(panel, panel.getCurrentLocation(), validatedFolderName);
    }

    /**
     * Unlike createNewFolder, no name check runs here. The name goes to createNewFileInBackground,
     * and any rejection by the editor service comes back as a failed worker.
     */
    public void createNewFile() {
        FilePanel panel = requireWritableActivePanel();
        if (panel == null) {
            return;
        }
        PanelLocation directory = panel.getCurrentLocation();
        if (directory == null) {
            return;
        }

        String fileName = dialogService.prompt(
                parent,
                I18n.tr("dialog.new_file_prompt"),
                I18n.tr("dialog.new_file_title"),
                JOptionPane.PLAIN_MESSAGE);
        if (fileName == null || fileName.isBlank()) {
            return;
        }

        createNewFileInBackground(panel, directory, fileName);
    }

    /**
     * Creates an empty file through the editor service on a worker thread, then opens it in the
     * editor. The creating message stays on the status line until done resets it to ready after
     * success, interruption or failure.
     */
    private void createNewFileInBackground(FilePanel panel, PanelLocation directory, String fileName) {
        // A null name becomes empty so that a trimmed value is always available for the failure
        // log.
        String targetName = fileName == null ? "" : fileName.trim();
        statusSink.accept(I18n.tr("status.editor_creating"));
        new SwingWorker<EntryEditorDocument, Void>() {
            @Override
            protected EntryEditorDocument doInBackground() throws IOException {
                return textEditorService.createEmpty(directory, targetName);
            }

            @Override
            protected void done() {
                try {
                    // get() does not block here, because done runs only after doInBackground has
                    // finished.
                    EntryEditorDocument document = get();
                    // Logging and revealing use the file name reported by the created document
                    // rather than targetName.
                    log(providerId(directory),
                            OperationLogAction.CREATE_FILE,
                            OperationLogOutcome.SUCCESS,
                            directory.displayPath(),
                            joinPath(directory.displayPath(), document.document().fileName()),
                            I18n.tr("log.new_file", document.document().fileName(), directory.displayPath()),
                            detailsRef(directory));
                    revealCreatedEntryAfterMutation(panel, directory, document.document().fileName());
                    // The save callback refreshes the panel, so later saves made in the editor
                    // show up in the listing.
                    textEditorOpener.open(document, () -> refreshAfterMutation(panel));
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    // A wrapped failure that is not an IOException is converted into one so its
                    // message can be shown.
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(parent, failure.getMessage(), I18n.tr("dialog.new_file_error"), JOptionPane.ERROR_MESSAGE);
                    log(providerId(directory),
                            OperationLogAction.CREATE_FILE,
                            OperationLogOutcome.FAILURE,
                            directory.displayPath(),
                            targetName,
                            I18n.tr("log.new_file_failed", targetName, failure.getMessage()),
                            detailsRef(directory));
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    /**
     * Runs the provider's createDirectory on a worker thread. On success the creation is logged
     * and the new folder is revealed; on failure it is shown and logged. Unlike file creation, no
     * status text is set.
     */
    private void createNewFolderInBackground(FilePanel panel, PanelLocation directory, String folderName) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                directory.provider().createDirectory(directory, folderName);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    log(providerId(directory),
                            OperationLogAction.CREATE_FOLDER,
                            OperationLogOutcome.SUCCESS,
                            directory.displayPath(),
                            joinPath(directory.displayPath(), folderName),
                            I18n.tr("log.new_folder", folderName, directory.displayPath()),
                            detailsRef(directory));
                    revealCreatedEntryAfterMutation(panel, directory, folderName);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(parent, failure.getMessage(), I18n.tr("dialog.new_folder_error"), JOptionPane.ERROR_MESSAGE);
                    log(providerId(directory),
                            OperationLogAction.CREATE_FOLDER,
                            OperationLogOutcome.FAILURE,
                            directory.displayPath(),
                            folderName,
                            I18n.tr("log.new_folder_failed", folderName, failure.getMessage()),
                            detailsRef(directory));
                }
            }
        }.execute();
    }

    /**
     * Turns a worker failure into an IOException with a readable message. An IOException is
     * returned as is. Any other throwable is wrapped with its message, or with its simple class
     * name when the message is blank, so an IllegalStateException without a message becomes
     * "IllegalStateException". A null cause uses the unknown-error text.
     */
    private static IOException ioFailure(Throwable cause) {
        if (cause instanceof IOException ioException) {
            return ioException;
        }
        String message = cause == null ? I18n.tr("error.unknown_error") : cause.getMessage();
        if (message == null || message.isBlank()) {
            message = cause == null ? I18n.tr("error.unknown_error") : cause.getClass().getSimpleName();
        }
        return new IOException(message, cause);
    }

    /**
     * Moves the panel cursor to the new entry when the provider can find it by name, then runs the
     * post-mutation action; otherwise it falls back to refreshAfterMutation. When the panel or
     * directory is missing, the lookup is skipped and only the post-mutation action runs, without
     * a panel refresh.
     */
    private void revealCreatedEntryAfterMutation(FilePanel panel, PanelLocation directory, String entryName) {
        if (panel == null || directory == null) {
            postMutationRefreshAction.run();
            return;
        }
        try {
            // findChild may return null or throw; both cases lead to the plain refresh at the end.
            EntryRef createdEntry = directory.provider().findChild(directory, entryName);
            if (createdEntry != null) {
                panel.revealEntryCursorOnly(createdEntry);
                postMutationRefreshAction.run();
                return;
            }
        } catch (IOException | UnsupportedOperationException ignored) {
            // Fall back to a regular refresh.
        }
        refreshAfterMutation(panel);
    }

    /**
     * Renames one entry on the calling thread: it prompts with the current name filled in,
     * validates the new name, calls the provider, logs the result and refreshes.
     */
    public void renameSelected() {
        FilePanel panel = requireWritableActivePanel();
        if (panel == null) {
            return;
        }

        // Anything other than exactly one target is reported and rejected.
        FileItem source = requireSingleSelectedItem(I18n.tr("dialog.rename_title"));
        if (source == null || source.entry() == null) {
            return;
        }

        String currentName = source.fileName();
        // The last two arguments preselect from index 0 up to renameSelectionEnd, so typing
        // replaces only that leading part of the name.
        String targetName = dialogService.prompt(
                parent,
                I18n.tr("dialog.rename_prompt", currentName),
                I18n.tr("dialog.rename_title"),
                JOptionPane.PLAIN_MESSAGE,
                currentName,
                0,
                renameSelectionEnd(source, currentName));
        // A target that equals the current name after trimming counts as no change and is skipped
        // without logging.
        if (targetName == null || targetName.isBlank() || currentName.equals(targetName.trim())) {
            return;
        }

        try {
            // The validated name, not the raw input, is passed to rename and written to the log.
            String validatedTargetName = FileNameValidator.requireValidName(targetName);
            source.entry().provider().rename(source.entry(), validatedTargetName);
            log(providerId(source),
                    OperationLogAction.RENAME,
                    OperationLogOutcome.SUCCESS,
                    currentName,
                    validatedTargetName,
                    I18n.tr("log.rename", currentName, validatedTargetName),
                    detailsRef(source.entry()));
            refreshAfterMutation(panel);
        } catch (IOException ex) {
            // One handler catches both validation errors and provider failures, so an invalid name
            // is also logged as a failed rename.
            dialogService.showMessage(parent, ex.getMessage(), I18n.tr("dialog.rename_error"), JOptionPane.ERROR_MESSAGE);
            log(providerId(source),
                    OperationLogAction.RENAME,
                    OperationLogOutcome.FAILURE,
                    currentName,
                    targetName.trim(),
                    I18n.tr("log.rename_failed", currentName, ex.getMessage()),
                    detailsRef(source.entry()));
        }
    }

    /**
     * Chooses where the preselection in the rename prompt ends. With the display name "report" and
     * the current name "report.txt" it returns min(6, 10) = 6. Without a display name it covers
     * the whole current name, and a null current name counts as empty, giving 0.
     */
    private static int renameSelectionEnd(FileItem source, String currentName) {
        String displayName = source == null ? null : source.name();
        String safeCurrentName = currentName == null ? "" : currentName;
        if (displayName == null || displayName.isEmpty()) {
            return safeCurrentName.length();
        }
        return Math.min(displayName.length(), safeCurrentName.length());
    }

    /**
     * Works in three steps: filter the targets, list each parent directory in the background to
     * build the peer context, then show the prompt in done and run the chosen plan.
     */
    public void batchRenameSelected() {
        FilePanel panel = requireWritableActivePanel();
        if (panel == null) {
            return;
        }

        // Drops null items, items without an EntryRef and the ".." parent link.
        List<FileItem> sourceItems = selectableRenameTargets(panel.getOperationTargetItems());
        if (sourceItems.isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("dialog.batch_rename_no_selection"));
            statusSink.accept(I18n.tr("dialog.batch_rename_no_selection"));
            return;
        }

        loadBatchRenamePeerContext(panel, sourceItems, peerContext -> {
            // The prompter runs inside the worker's done callback, so it is on the event thread
            // and receives sibling listings that are already loaded.
            BatchRenamePlan plan = batchRenamePrompter.prompt(parent, sourceItems, peerContext);
            // Null means cancelled; a plan that is not executable is also dropped without a
            // message.
            if (plan == null || !plan.executable()) {
                return;
            }

            executeBatchRenamePlan(panel, plan,
                    "status.batch_rename_completed",
                    "status.batch_rename_failed",
                    "dialog.batch_rename_error");
        });
    }

    /**
     * Same flow as batchRenameSelected, except that the normalization dialog builds the plan and
     * its own status and error keys are used.
     */
    public void normalizeFilenamesSelected() {
        FilePanel panel = requireWritableActivePanel();
        if (panel == null) {
            return;
        }

        List<FileItem> sourceItems = selectableRenameTargets(panel.getOperationTargetItems());
        if (sourceItems.isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("dialog.filename_normalization_no_selection"));
            statusSink.accept(I18n.tr("dialog.filename_normalization_no_selection"));
            return;
        }

        loadBatchRenamePeerContext(panel, sourceItems, peerContext -> {
            BatchRenamePlan plan = FilenameNormalizationDialog.show(parent, sourceItems, peerContext);
            if (plan == null || !plan.executable()) {
                return;
            }

            executeBatchRenamePlan(panel, plan,
                    "status.filename_normalization_completed",
                    "status.filename_normalization_failed",
                    "dialog.filename_normalization_error");
        });
    }

    /**
     * Runs the portability audit over the selected roots in a background worker, then shows the
     * issues found in a dialog; the worker's isCancelled is passed to the service as its
     * cancellation check.
     */
    public void auditFilenamePortabilitySelected() {
        FilePanel panel = activePanelSupplier.get();
        if (!FileActionAvailability.canAuditFilenamePortability(panel)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.selection_required"));
            statusSink.accept(I18n.tr("error.selection_required"));
            return;
        }
        // Copied so that later changes to the panel's selection do not reach the background audit.
        List<FileItem> roots = List.copyOf(panel.getOperationTargetItems());
        statusSink.accept(I18n.tr("status.filename_portability_audit_in_progress"));
        new SwingWorker<FilenamePortabilityAuditService.AuditResult, Void>() {
            @Override
            protected FilenamePortabilityAuditService.AuditResult doInBackground() throws IOException {
                // The sibling listings are also fetched on the worker thread, one per distinct
                // parent, and are passed along with the roots.
                return filenamePortabilityAuditService.auditWithPeerGroups(
                        roots,
                        siblingGroupsFor(panel, roots),
                        this::isCancelled);
            }

            @Override
            protected void done() {
                try {
                    FilenamePortabilityAuditService.AuditResult result = get();
                    statusSink.accept(I18n.tr(
                            "status.filename_portability_audit_completed",
                            result.issues().size()));
                    FilenamePortabilityAuditDialog.show(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(parent, failure.getMessage(),
                            I18n.tr("dialog.filename_portability_audit_error"),
                            JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.filename_portability_audit_failed"));
                }
            }
        }.execute();
    }

    /**
     * Builds the peer context off the event thread and hands it to the consumer in done. On
     * failure the consumer is never called; both callers then get the batch rename error title and
     * the batch rename failure status.
     */
    private void loadBatchRenamePeerContext(
            FilePanel panel,
            List<FileItem> sourceItems,
            Consumer<BatchRenamePlan.PeerContext> peerContextConsumer) {
        new SwingWorker<BatchRenamePlan.PeerContext, Void>() {
            @Override
            protected BatchRenamePlan.PeerContext doInBackground() throws IOException {
                return batchRenamePeerContext(panel, sourceItems);
            }

            @Override
            protected void done() {
                try {
                    peerContextConsumer.accept(get());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(parent, failure.getMessage(),
                            I18n.tr("dialog.batch_rename_error"),
                            JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.batch_rename_failed"));
                }
            }
        }.execute();
    }

    /**
     * Maps each item's stable key to a key for its parent directory and lists each distinct parent
     * once. For three items in one folder and one in another, two listings are made and the key
     * map has four entries. Items without an entry are skipped and appear in neither map.
     */
    private BatchRenamePlan.PeerContext batchRenamePeerContext(
            FilePanel panel,
            List<FileItem> sourceItems) throws IOException {
        Map<String, String> parentKeysByStableKey = new LinkedHashMap<>();
        Map<String, List<FileItem>> siblingsByParentKey = new LinkedHashMap<>();
        PanelLocation fallback = panel == null ? null : panel.getCurrentLocation();
        for (FileItem item : sourceItems == null ? List.<FileItem>of() : sourceItems) {
            if (item == null || item.entry() == null) {
                continue;
            }
            PanelLocation parentLocation = parentLocationForItem(item, fallback);
            String parentKey = parentLocationKey(parentLocation);
            parentKeysByStableKey.put(item.stableKey(), parentKey);
            // LinkedHashMap keeps parents in the order they were first seen, so the groups follow
            // the selection order.
            if (!siblingsByParentKey.containsKey(parentKey)) {
                siblingsByParentKey.put(parentKey, siblingItems(parentLocation));
            }
        }
        return BatchRenamePlan.PeerContext.grouped(parentKeysByStableKey, siblingsByParentKey);
    }

    /**
     * Same grouping as batchRenamePeerContext, but returns only the sibling lists, one per
     * distinct parent, in first-seen order.
     */
    private List<List<FileItem>> siblingGroupsFor(
            FilePanel panel,
            List<FileItem> roots) throws IOException {
        Map<String, List<FileItem>> siblingsByParentKey = new LinkedHashMap<>();
        PanelLocation fallback = panel == null ? null : panel.getCurrentLocation();
        for (FileItem item : roots == null ? List.<FileItem>of() : roots) {
            if (item == null || item.entry() == null) {
                continue;
            }
            PanelLocation parentLocation = parentLocationForItem(item, fallback);
            String parentKey = parentLocationKey(parentLocation);
            if (!siblingsByParentKey.containsKey(parentKey)) {
                siblingsByParentKey.put(parentKey, siblingItems(parentLocation));
            }
        }
        return List.copyOf(siblingsByParentKey.values());
    }

    /**
     * Resolves an item's parent through its provider. A null item, a null parent or an
     * UnsupportedOperationException from parentOf yields the fallback; an IOException passes on to
     * the caller.
     */
    private static PanelLocation parentLocationForItem(
            FileItem item,
            PanelLocation fallback) throws IOException {
        if (item == null || item.entry() == null) {
            return fallback;
        }
        try {
            PanelLocation parentLocation = item.entry().provider().parentOf(item.entry());
            return parentLocation == null ? fallback : parentLocation;
        } catch (UnsupportedOperationException ex) {
            return fallback;
        }
    }

    /**
     * Builds a grouping key of the form providerId:key, where key is the provider's persistence
     * key or, when that is blank, the display path. A null location gives the empty string, so all
     * items that resolved to no location share one group.
     */
    private static String parentLocationKey(PanelLocation location) {
        if (location == null) {
            return "";
        }
        String key = location.provider().persistenceKey(location);
        if (key == null || key.isBlank()) {
            key = location.displayPath();
        }
        return location.providerId() + ":" + key;
    }

    /**
     * Lists the parent through its provider and removes null rows and the ".." link, so only real
     * siblings remain; a null parent gives an empty list.
     */
    private static List<FileItem> siblingItems(PanelLocation parentLocation) throws IOException {
        if (parentLocation == null) {
            return List.of();
        }
        return parentLocation.provider().list(parentLocation, true).stream()
                .filter(item -> item != null && !"..".equals(item.fileName()))
                .toList();
    }

    /**
     * Renames the plan's rows in order on the calling thread and stops at the first failure. For
     * rows a→a1, b→b1 and c→c1 where b fails, succeeded is [a]: a1 is renamed back to a, c is
     * never tried, and the message reports one failure plus the rollback outcome. The panel is
     * refreshed on both paths.
     */
    private void executeBatchRenamePlan(
            FilePanel panel,
            BatchRenamePlan plan,
            String completedStatusKey,
            String failedStatusKey,
            String errorTitleKey) {
        // A conflict found here stops the plan before any rename; the check has already shown its
        // own message.
        if (!validateBatchRenameTargetsStillAvailable(panel, plan)) {
            return;
        }
        List<BatchRenamePlan.Row> succeeded = new ArrayList<>();
        // Each success is logged at once, so the log keeps the rename even when a later row
        // triggers a rollback; the rollback then logs its own reverse entries.
        for (BatchRenamePlan.Row row : plan.renames()) {
            try {
                row.item().entry().provider().rename(row.item().entry(), row.targetName());
                succeeded.add(row);
                log(providerId(row.item()),
                        OperationLogAction.RENAME,
                        OperationLogOutcome.SUCCESS,
                        row.currentName(),
                        row.targetName(),
                        I18n.tr("log.rename", row.currentName(), row.targetName()),
                        detailsRef(row.item().entry()));
            } catch (IOException ex) {
                // Only the failing row is listed, because processing stops right after it.
                List<String> failureDetails = new ArrayList<>();
                failureDetails.add(I18n.tr("dialog.batch_rename_failure_item",
                        row.currentName(),
                        row.targetName(),
                        ex.getMessage()));
                log(providerId(row.item()),
                        OperationLogAction.RENAME,
                        OperationLogOutcome.FAILURE,
                        row.currentName(),
                        row.targetName(),
                        I18n.tr("log.rename_failed", row.currentName(), ex.getMessage()),
                        detailsRef(row.item().entry()));
                // The rollback runs before the refresh, so the listing shows the restored names.
                BatchRenameRollbackResult rollbackResult = rollbackBatchRename(panel, succeeded);
                refreshAfterMutation(panel);
                dialogService.showMessage(parent,
                        batchRenameFailureMessage(1, failureDetails, rollbackResult),
                        I18n.tr(errorTitleKey),
                        JOptionPane.ERROR_MESSAGE);
                statusSink.accept(I18n.tr(failedStatusKey));
                return;
            }
        }
        refreshAfterMutation(panel);
        // changedCount comes from the plan, not from the number of rows renamed here.
        statusSink.accept(I18n.tr(completedStatusKey, plan.changedCount()));
    }

    /**
     * Rewrites the selected files according to TextConversionOptions. The selection is accepted
     * only as a whole: every target must be a non-directory entry that its provider can export,
     * otherwise nothing runs. Conversion happens in a background worker; afterwards the panel is
     * refreshed and any per-file failures are shown in one report.
     */
    public void convertSelectedTextFiles() {
        FilePanel panel = activePanelSupplier.get();
        // MUTATE is checked here on the current location; each file's own parent directory is
        // checked again during conversion.
        if (panel == null || !panel.currentLocationHas(EntryCapability.MUTATE)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.text_conversion_not_supported_here"));
            statusSink.accept(I18n.tr("error.text_conversion_not_supported_here"));
            return;
        }

        PanelLocation fallbackDirectory = panel.getCurrentLocation();
        List<FileItem> operationTargets = panel.getOperationTargetItems();
        if (operationTargets.isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.selection_required"));
            statusSink.accept(I18n.tr("error.selection_required"));
            return;
        }

        List<FileItem> selected = operationTargets.stream()
                .filter(item -> item != null && item.entry() != null && !item.directory()
                        && item.entry().provider().canExport(item.entry()))
                .toList();
        // A single unsuitable target, for example a folder among nine files, rejects the whole
        // request with the not-supported message.
        if (selected.size() != operationTargets.size()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.text_conversion_not_supported_here"));
            statusSink.accept(I18n.tr("error.text_conversion_not_supported_here"));
            return;
        }

        // The dialog receives the file count; a null result means the user cancelled.
        TextConversionOptions options = TextConversionDialog.show(parent, selected.size());
        if (options == null) {
            return;
        }

        FilePanel mutationPanel = panel;
        statusSink.accept(I18n.tr("status.text_conversion_in_progress"));
        new SwingWorker<TextConversionBatchResult, Void>() {
            @Override
            protected TextConversionBatchResult doInBackground() {
                return convertTextFiles(selected, fallbackDirectory, options);
            }

            @Override
            protected void done() {
                try {
                    TextConversionBatchResult result = get();
                    // The refresh runs before any report, so the listing is current even when some
                    // files failed.
                    refreshAfterMutation(mutationPanel);
                    if (!result.failures().isEmpty()) {
                        dialogService.showScrollableText(
                                parent,
                                textConversionFailureReport(result),
                                I18n.tr("dialog.text_conversion_error"),
                                JOptionPane.ERROR_MESSAGE,
                                null);
                    }
                    statusSink.accept(textConversionStatus(result));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(parent, failure.getMessage(), I18n.tr("dialog.text_conversion_error"), JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.text_conversion_failed"));
                }
            }
        }.execute();
    }

    /**
     * Processes each file independently, so one failure does not stop the rest. Each file is read
     * whole into memory and converted, then written back under the same name into its parent
     * directory, but only when TextFileConverter reports a change. Unchanged files are counted but
     * not written. Successes and failures are logged from the worker thread.
     */
    private TextConversionBatchResult convertTextFiles(
            List<FileItem> items,
            PanelLocation fallbackDirectory,
            TextConversionOptions options) {
        int converted = 0;
        int unchanged = 0;
        List<TextConversionFailure> failures = new ArrayList<>();
        for (FileItem item : items) {
            try {
                PanelLocation directory = textConversionDirectory(item, fallbackDirectory);
                // A parent that cannot be resolved or cannot be written to is counted as a failure
                // for this file only.
                if (directory == null || !directory.provider().supports(directory, EntryCapability.MUTATE)) {
                    throw new IOException(I18n.tr("error.text_conversion_write_not_supported"));
                }
                byte[] original;
                // Try-with-resources closes the input stream before the conversion starts.
                try (InputStream input = item.entry().provider().openInput(item.entry())) {
                    original = input.readAllBytes();
                }
                TextFileConverter.ConversionResult result = TextFileConverter.convert(original, options);
                if (result.changed()) {
                    // Writes by name into the directory through the provider's writeFile rather
                    // than through the item's entry.
                    directory.provider().writeFile(directory, item.fileName(), new java.io.ByteArrayInputStream(result.bytes()));
                    converted++;
                } else {
                    unchanged++;
                }
                // The target column of the log holds the name of the target encoding.
                log(providerId(item),
                        OperationLogAction.TEXT_CONVERSION,
                        OperationLogOutcome.SUCCESS,
                        item.fileName(),
                        options.targetEncoding().name(),
                        I18n.tr("log.text_conversion_completed", item.fileName()),
                        detailsRef(item.entry()));
            } catch (IOException ex) {
                // Each failure keeps the file name and message for the summary report that is
                // built in done.
                failures.add(new TextConversionFailure(item.fileName(), ex.getMessage()));
                log(providerId(item),
                        OperationLogAction.TEXT_CONVERSION,
                        OperationLogOutcome.FAILURE,
                        item.fileName(),
                        options.targetEncoding().name(),
                        I18n.tr("log.text_conversion_failed", item.fileName(), ex.getMessage()),
                        detailsRef(item.entry()));
            }
        }
        return new TextConversionBatchResult(converted, unchanged, failures);
    }

    /**
     * Uses the same parent rule as parentLocationForItem: a null parent or an unsupported parentOf
     * falls back to the panel's directory.
     */
    private static PanelLocation textConversionDirectory(FileItem item, PanelLocation fallbackDirectory) throws IOException {
        if (item == null || item.entry() == null) {
            return fallbackDirectory;
        }
        try {
            PanelLocation parent = item.entry().provider().parentOf(item.entry());
            return parent == null ? fallbackDirectory : parent;
        } catch (UnsupportedOperationException ignored) {
            return fallbackDirectory;
        }
    }

    /**
     * Picks the status text. Any failure switches to the with-issues message, which also carries
     * the failure count; for example, 5 converted, 2 unchanged and 1 failed gives that message
     * with 5, 2 and 1.
     */
    private static String textConversionStatus(TextConversionBatchResult result) {
        if (result == null) {
            return I18n.tr("status.text_conversion_failed");
        }
        if (!result.failures().isEmpty()) {
            return I18n.tr("status.text_conversion_completed_with_issues",
                    result.convertedCount(),
                    result.unchangedCount(),
                    result.failures().size());
        }
        return I18n.tr("status.text_conversion_completed", result.convertedCount(), result.unchangedCount());
    }

    /**
     * Starts with the summary counts, then adds one line per failure as "name: message", separated
     * by the platform line separator.
     */
    private static String textConversionFailureReport(TextConversionBatchResult result) {
        StringBuilder builder = new StringBuilder(I18n.tr(
                "dialog.text_conversion_failure_summary",
                result.convertedCount(),
                result.unchangedCount(),
                result.failures().size()));
        for (TextConversionFailure failure : result.failures()) {
            builder.append(System.lineSeparator())
                    .append(failure.fileName())
                    .append(": ")
                    .append(failure.message());
        }
        return builder.toString();
    }

    /**
     * Opens exactly one selected entry with the system's default application, provided the current
     * location allows external opening.
     */
    public void openSelectedWithDefaultApp() {
        FilePanel panel = activePanelSupplier.get();
        if (panel == null || !panel.currentLocationHas(EntryCapability.EXTERNAL_OPEN)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.open_not_supported_here"));
            statusSink.accept(I18n.tr("error.open_not_supported_here"));
            return;
        }
        FileItem item = requireSingleSelectedItem(I18n.tr("dialog.open_error"));
        if (item == null || item.entry() == null) {
            return;
        }
        openItemWithDefaultApp(item);
    }

    /**
     * Filter shared by both batch rename commands; a null or empty input yields an empty list.
     */
    private static List<FileItem> selectableRenameTargets(List<FileItem> items) {
        if (items == null || items.isEmpty()) {
            return List.of();
        }
        return items.stream()
                .filter(item -> item != null && item.entry() != null && !"..".equals(item.fileName()))
                .toList();
    }

    /**
     * Undoes successful renames in reverse order, finding each entry under its new name and
     * renaming it back. Reverse order matters when one row took a name that another row gave up:
     * with rows y→z then x→y, undoing x→y first frees y so that z→y can follow. Each undo is
     * logged, and each row that cannot be undone adds a detail to the result.
     */
    private BatchRenameRollbackResult rollbackBatchRename(FilePanel panel, List<BatchRenamePlan.Row> succeededRows) {
        if (succeededRows == null || succeededRows.isEmpty()) {
            return BatchRenameRollbackResult.notNeeded();
        }
        // The panel location is the fallback parent. Without it no undo is attempted, and the
        // rollback is reported as failed for all succeeded rows with a single explanatory detail.
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        if (location == null) {
            return BatchRenameRollbackResult.failed(
                    succeededRows.size(),
                    List.of(I18n.tr("dialog.batch_rename_rollback_no_location")));
        }
        List<String> failures = new ArrayList<>();
        // Copied so the caller's list is only read.
        List<BatchRenamePlan.Row> rows = new ArrayList<>(succeededRows);
        for (int index = rows.size() - 1; index >= 0; index--) {
            BatchRenamePlan.Row row = rows.get(index);
            try {
                PanelLocation rowLocation = parentLocationForItem(row.item(), location);
                // The entry is looked up again by targetName in the row's parent directory instead
                // of being reused from the plan.
                EntryRef renamedEntry = rowLocation == null
                        ? null
                        : rowLocation.provider().findChild(rowLocation, row.targetName());
                // An entry that is no longer found under its new name is recorded as missing
                // instead of raising an error.
                if (renamedEntry == null) {
                    failures.add(I18n.tr("dialog.batch_rename_rollback_missing", row.targetName()));
                } else {
                    renamedEntry.provider().rename(renamedEntry, row.currentName());
                    log(providerId(row.item()),
                            OperationLogAction.RENAME,
                            OperationLogOutcome.SUCCESS,
                            row.targetName(),
                            row.currentName(),
                            I18n.tr("log.batch_rename_rollback", row.targetName(), row.currentName()),
                            detailsRef(renamedEntry));
                }
            } catch (IOException | UnsupportedOperationException ex) {
                failures.add(I18n.tr("dialog.batch_rename_rollback_item",
                        row.targetName(),
                        row.currentName(),
                        ex.getMessage()));
                log(providerId(row.item()),
                        OperationLogAction.RENAME,
                        OperationLogOutcome.FAILURE,
                        row.targetName(),
                        row.currentName(),
                        I18n.tr("log.batch_rename_rollback_failed", row.targetName(), ex.getMessage()),
                        detailsRef(row.item().entry()));
            }
        }
        if (failures.isEmpty()) {
            return BatchRenameRollbackResult.success(succeededRows.size());
        }
        return BatchRenameRollbackResult.failed(succeededRows.size(), failures);
    }

    private static String batchRenameFailureMessage(int failures, List<String> failureDetails) {
        return batchRenameFailureMessage(failures, failureDetails, BatchRenameRollbackResult.notNeeded());
    }

    /**
     * Builds the error text: a summary with the failure count, up to 8 detail lines and a "more"
     * line, then a rollback section only if a rollback was attempted. With 11 details, 8 are
     * listed and the more line reports 3. A failed rollback also lists up to 8 of its own details.
     * Trimming the result drops trailing separators.
     */
    private static String batchRenameFailureMessage(
            int failures,
            List<String> failureDetails,
            BatchRenameRollbackResult rollbackResult) {
        StringBuilder builder = new StringBuilder(I18n.tr("dialog.batch_rename_failure_summary", failures));
        if (failureDetails != null && !failureDetails.isEmpty()) {
            builder.append(System.lineSeparator()).append(System.lineSeparator());
            failureDetails.stream()
                    .limit(8)
                    .forEach(detail -> builder.append(detail).append(System.lineSeparator()));
            if (failureDetails.size() > 8) {
                builder.append(I18n.tr("dialog.batch_rename_failure_more", failureDetails.size() - 8));
            }
        }
        // attempted is 0 for notNeeded, so a failure on the first row adds no rollback section.
        if (rollbackResult != null && rollbackResult.attempted() > 0) {
            builder.append(System.lineSeparator()).append(System.lineSeparator());
            if (rollbackResult.successful()) {
                builder.append(I18n.tr("dialog.batch_rename_rollback_success", rollbackResult.attempted()));
            } else {
                builder.append(I18n.tr("dialog.batch_rename_rollback_failed", rollbackResult.failed()));
                rollbackResult.failureDetails().stream()
                        .limit(8)
                        .forEach(detail -> builder.append(System.lineSeparator()).append(detail));
            }
        }
        return builder.toString().trim();
    }

    /**
     * Checks, before any rename, that no row's target name is already held by another entry in
     * that row's parent. A target that does not exist, or that resolves to the same stable key as
     * the entry being renamed, is allowed. A target held by another selected entry also counts as
     * a conflict, even if a later row would rename that entry away. The first conflict shows a
     * message and returns false.
     */
    private boolean validateBatchRenameTargetsStillAvailable(FilePanel panel, BatchRenamePlan plan) {
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        // Without a panel location or a plan the check is skipped and execution may proceed.
        if (location == null || plan == null) {
            return true;
        }
        for (BatchRenamePlan.Row row : plan.renames()) {
            try {
                PanelLocation rowLocation = parentLocationForItem(row.item(), location);
                EntryRef existing = rowLocation == null
                        ? null
                        : rowLocation.provider().findChild(rowLocation, row.targetName());
                if (existing == null || existing.stableKey().equals(row.item().entry().stableKey())) {
                    continue;
                }
            } catch (UnsupportedOperationException ex) {
                return true;
            } catch (IOException ex) {
                dialogService.showMessage(parent, ex.getMessage(),
                        I18n.tr("dialog.batch_rename_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            dialogService.showMessage(parent,
                    I18n.tr("dialog.batch_rename_target_exists", row.targetName()),
                    I18n.tr("dialog.batch_rename_error"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Opens a local path directly, without the txVault confirmation or the temporary export used
     * for panel entries; any failure becomes a message through openFailureMessage.
     */
    public void openPathWithDefaultApp(Path selected) {
        try {
            if (!desktopAdapter.isOpenSupported()) {
                throw new IOException(I18n.tr("error.open_not_supported"));
            }
            desktopAdapter.open(selected);
        } catch (IOException ex) {
            dialogService.showMessage(parent, openFailureMessage(selected, ex), I18n.tr("dialog.open_error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Entry point for callers that already hold a FileItem; unlike openSelectedWithDefaultApp, it
     * does not check the panel's EXTERNAL_OPEN capability.
     */
    public void openEntryWithDefaultApp(FileItem item) {
        if (item == null || item.entry() == null) {
            return;
        }
        openItemWithDefaultApp(item);
    }

    /**
     * Prefers the location's local path. A location without one goes to the launcher's location
     * overload, whose default version fails when there is no local path.
     */
    public void openTerminalAtActivePath() {
        FilePanel panel = activePanelSupplier.get();
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        if (panel == null || location == null || !panel.currentLocationHas(EntryCapability.OPEN_TERMINAL)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.terminal_not_supported_here"));
            statusSink.accept(I18n.tr("error.terminal_not_supported_here"));
            return;
        }
        Path currentPath = location.localPath();
        if (currentPath != null) {
            openTerminalAtPath(currentPath);
        } else {
            openTerminalAtLocation(location);
        }
    }

    /**
     * Launcher errors are shown as a dialog; with the UNSUPPORTED launcher this is its localized
     * not-supported message.
     */
    void openTerminalAtPath(Path directory) {
        try {
            terminalLauncher.openAt(directory);
        } catch (IOException ex) {
            dialogService.showMessage(parent, ex.getMessage(), I18n.tr("dialog.open_terminal_error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    void openTerminalAtLocation(PanelLocation location) {
        try {
            terminalLauncher.openAt(location);
        } catch (IOException ex) {
            dialogService.showMessage(parent, ex.getMessage(), I18n.tr("dialog.open_terminal_error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Uses the default viewer registry; previewSelectedAsHex uses the hex-only registry instead.
     */
    public void previewSelected() {
        previewSelected(ViewerRegistries.defaults());
    }

    public void previewSelectedAsHex() {
        previewSelected(ViewerRegistries.hexOnly());
    }

    /**
     * Loads the preview off the event thread: the viewer source is created and probed, and for
     * non-remote items a navigation plan over the panel's visible items is prepared too. Only the
     * request whose sequence number is still the newest is shown; older ones have their source
     * closed.
     */
    private void previewSelected(ViewerRegistry viewerRegistry) {
        FilePanel panel = activePanelSupplier.get();
        if (panel == null || !panel.currentLocationHas(EntryCapability.PREVIEW)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.preview_not_supported_here"));
            statusSink.accept(I18n.tr("error.preview_not_supported_here"));
            return;
        }
        FileItem item = requireSingleSelectedItem(I18n.tr("dialog.preview_title"));
        if (item == null || item.entry() == null) {
            return;
        }

        // A snapshot of the visible items at request time, which the navigation planner works
        // from.
        List<FileItem> listedItems = List.copyOf(panel.visibleItems());
        ViewerRegistry effectiveViewerRegistry = viewerRegistry == null ? ViewerRegistries.defaults() : viewerRegistry;
        // Taken on the event thread before the worker starts; see previewSequence.
        int sequence = previewSequence.incrementAndGet();
        statusSink.accept(I18n.tr("status.preview_loading"));
        new SwingWorker<ViewerDialogRequest, Void>() {
            @Override
            protected ViewerDialogRequest doInBackground() throws IOException {
                ViewerOpenData openData = openViewerData(item);
                ViewerNavigationPlan navigationPlan = shouldPrepareViewerNavigation(item)
                        ? viewerNavigationPlanner.planFor(item, openData, listedItems, effectiveViewerRegistry)
                        : null;
                return new ViewerDialogRequest(openData, navigationPlan);
            }

            @Override
            protected void done() {
                // For example, preview A gets sequence 1 and preview B gets 2 before A finishes.
                // A's done then sees 1 != 2, closes A's source and returns, so only B is shown.
                if (sequence != previewSequence.get()) {
                    try {
                        // get() can fail for an outdated request; there is then no source to
                        // close, and the failure is ignored.
                        closeViewerSourceQuietly(get().openData().source());
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    } catch (CancellationException | ExecutionException ignored) {
                        // Cancelled or failed prepared previews have no resources worth delivering to the UI.
                    }
                    return;
                }
                try {
                    ViewerDialogRequest request = get();
                    // When a navigation plan exists, the viewer also receives openViewerData as
                    // its loader, so further items open the same way as this one.
                    dialogService.showViewer(parent, request.openData(), I18n.tr("dialog.viewer_title", item.fileName()), null,
                            request.navigationPlan(),
                            request.navigationPlan() == null ? null : FileEntryActionsController.this::openViewerData,
                            effectiveViewerRegistry);
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    // showPreviewFailure gives an out-of-memory error its own message.
                    showPreviewFailure(ex.getCause());
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    /**
     * Opens one entry for editing. Known image extensions go to the image adjuster in the viewer;
     * other files are loaded by the text editor service in the background and handed to
     * textEditorOpener.
     */
    public void editSelected() {
        FilePanel panel = activePanelSupplier.get();
        if (!FileActionAvailability.canEditFile(panel)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.editor_not_supported_here"));
            statusSink.accept(I18n.tr("error.editor_not_supported_here"));
            return;
        }
        FileItem item = requireSingleSelectedItem(I18n.tr("dialog.editor_title", ""));
        if (item == null || item.entry() == null) {
            return;
        }
        // Returns true whenever the image path handled the request, including when it only showed
        // an error, so the text editor is not tried as well.
        if (openImageAdjusterIfRequested(panel, item)) {
            return;
        }
        statusSink.accept(I18n.tr("status.editor_loading"));
        new SwingWorker<EntryEditorDocument, Void>() {
            @Override
            protected EntryEditorDocument doInBackground() throws IOException {
                return textEditorService.load(item);
            }

            @Override
            protected void done() {
                try {
                    EntryEditorDocument document = get();
                    // Saving in the editor refreshes the panel through this callback.
                    textEditorOpener.open(document, () -> refreshAfterMutation(panel));
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    Throwable failure = ex.getCause();
                    // A failure without a message falls back to the generic editor-open text.
                    String message = failure == null || failure.getMessage() == null
                            ? I18n.tr("error.editor_open_failed")
                            : failure.getMessage();
                    dialogService.showMessage(parent, message, I18n.tr("dialog.editor_open_error"), JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    /**
     * Decides whether an edit request belongs to the image adjuster, returning false only when the
     * extension is not a known image type. A known but non-editable type, or an editable image
     * without a local path, gets an error and true. Otherwise the viewer opens in image edit mode
     * and true is returned before loading finishes; for example "photo.JPG" is tested as "jpg".
     */
    private boolean openImageAdjusterIfRequested(FilePanel panel, FileItem item) {
        String extension = itemExtension(item);
        if (!ImageEditSupport.isKnownImageExtension(extension)) {
            return false;
        }
        if (!ImageEditSupport.isEditableExtension(extension)) {
            dialogService.showMessage(
                    parent,
                    I18n.tr("error.image_adjuster_unsupported_format"),
                    I18n.tr("dialog.editor_open_error"),
                    JOptionPane.ERROR_MESSAGE);
            statusSink.accept(I18n.tr("status.ready"));
            return true;
        }
        // The adjuster requires a local file path; entries reachable only through a provider are
        // refused.
        if (item.entry().localPath() == null) {
            dialogService.showMessage(
                    parent,
                    I18n.tr("error.image_adjuster_local_only"),
                    I18n.tr("dialog.editor_open_error"),
                    JOptionPane.ERROR_MESSAGE);
            statusSink.accept(I18n.tr("status.ready"));
            return true;
        }

        List<FileItem> listedItems = List.copyOf(panel.visibleItems());
        ViewerRegistry effectiveViewerRegistry = ViewerRegistries.defaults();
        statusSink.accept(I18n.tr("status.preview_loading"));
        // Unlike previewSelected, no sequence number guards this worker, so every request that
        // gets here shows its viewer.
        new SwingWorker<ViewerDialogRequest, Void>() {
            @Override
            protected ViewerDialogRequest doInBackground() throws IOException {
                // Edit mode and a mutation callback are attached so that saving an adjusted image
                // refreshes the panel.
                ViewerOpenData openData = openViewerData(item)
                        .withInitialImageEditMode(true)
                        .withMutationCallback(() -> refreshAfterMutation(panel));
                ViewerNavigationPlan navigationPlan = shouldPrepareViewerNavigation(item)
                        ? viewerNavigationPlanner.planFor(item, openData, listedItems, effectiveViewerRegistry)
                        : null;
                return new ViewerDialogRequest(openData, navigationPlan);
            }

            @Override
            protected void done() {
                try {
                    ViewerDialogRequest request = get();
                    dialogService.showViewer(parent, request.openData(), I18n.tr("dialog.viewer_title", item.fileName()), null,
                            request.navigationPlan(),
                            request.navigationPlan() == null
                                    ? null
                                    : target -> openViewerData(target).withMutationCallback(() -> refreshAfterMutation(panel)),
                            effectiveViewerRegistry);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    Throwable failure = ex.getCause();
                    String message = failure == null || failure.getMessage() == null
                            ? I18n.tr("error.editor_open_failed")
                            : failure.getMessage();
                    dialogService.showMessage(parent, message, I18n.tr("dialog.editor_open_error"), JOptionPane.ERROR_MESSAGE);
                } finally {
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
        return true;
    }

    /**
     * Summarizes one selected directory (total size and counts of directories, files and entries)
     * in a background worker and shows the result.
     */
    public void showDirectorySummarySelected() {
        FileItem item = requireSingleSelectedItem(I18n.tr("dialog.directory_summary_title"));
        if (item == null || item.entry() == null) {
            return;
        }
        if (!item.directory()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.directory_summary_directory_required"));
            statusSink.accept(I18n.tr("error.directory_summary_directory_required"));
            return;
        }

        statusSink.accept(I18n.tr("status.directory_summary_scanning"));
        new SwingWorker<DirectorySummaryService.DirectorySummary, Void>() {
            @Override
            protected DirectorySummaryService.DirectorySummary doInBackground() throws IOException {
                // The worker's isCancelled is passed to the service as its stop check.
                return directorySummaryService.summarize(item, this::isCancelled);
            }

            @Override
            protected void done() {
                try {
                    DirectorySummaryService.DirectorySummary summary = get();
                    statusSink.accept(I18n.tr("status.directory_summary_ready"));
                    showDirectorySummary(summary);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(parent, failure.getMessage(), I18n.tr("dialog.directory_summary_error"), JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    /**
     * Starts a duplicate search as a background activity job, inside the selected folder when
     * exactly one folder is selected and otherwise in the current location.
     */
    public void findDuplicatesInActiveLocation() {
        FilePanel panel = activePanelSupplier.get();
        if (panel == null || panel.getCurrentLocation() == null || !panel.currentLocationHas(EntryCapability.SEARCH)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.search_not_supported_here"));
            statusSink.accept(I18n.tr("error.search_not_supported_here"));
            return;
        }
        // duplicateSearchTarget returns null only when there is no panel location, which was
        // already checked above.
        DuplicateSearchTarget target = duplicateSearchTarget(panel);
        if (target == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.search_not_supported_here"));
            statusSink.accept(I18n.tr("error.search_not_supported_here"));
            return;
        }
        findDuplicatesInBackground(panel, target);
    }

    /**
     * Compares two files as an activity job with a progress dialog. The pair comes from the
     * panels' selections. The job prepares both inputs and summarizes them while reporting byte
     * progress; on completion the summary is offered, and showing it ends by closing or handing
     * off the prepared sources.
     */
    public void compareSelectedFiles() {
        FileComparePair pair = resolveComparePair();
        if (pair == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.compare_files_selection_required"));
            statusSink.accept(I18n.tr("error.compare_files_selection_required"));
            return;
        }

        // The display paths are computed once on the event thread and reused for every progress
        // update.
        String firstPath = safeDisplayPath(pair.first());
        String secondPath = safeDisplayPath(pair.second());
        // A runner is built for each request with the compare titles and a fresh progress dialog
        // view from compareProgressDialogsSupplier.
        ActivityProgressJobRunner<PreparedInternalCompareSummary> runner = new ActivityProgressJobRunner<>(
                parentFrame(parent),
                () -> {
                },
                this::showCompareError,
                I18n.tr("dialog.compare_files_internal_title"),
                I18n.tr("status.compare_files_running"),
                I18n.tr("dialog.compare_files_internal_error"),
                true,
                compareProgressDialogsSupplier.get(),
                executor -> {
                    // A fresh execution control is created for each run, attached to the executor
                    // and passed into the summary as its runtime control, linking the progress
                    // dialog's operations to this comparison.
                    OperationExecutionControl runtimeControl = new OperationExecutionControl();
                    executor.attachProgressOperations(runtimeControl);
                    executor.updateProgress(initialCompareProgress(firstPath, secondPath));
                    // Each CompareProgress from the service is turned into an OperationProgress
                    // for the dialog by compareProgress.
                    return summarizeInternalCompare(
                            pair,
                            progress -> executor.updateProgress(compareProgress(firstPath, secondPath, progress)),
                            runtimeControl);
                },
                prepared -> {
                },
                prepared -> showPreparedCompareSummary(prepared, false),
                prepared -> ActivityProgressJobRunner.TerminalOutcome.completed(new ActivityJobOutcome(
                        I18n.tr("status.compare_files_complete"),
                        () -> showPreparedCompareSummary(prepared, false),
                        prepared::closeNow)),
                error -> ActivityProgressJobRunner.TerminalOutcome.failed(new ActivityJobOutcome(
                        I18n.tr("status.background_compare_failed"),
                        () -> showCompareError(I18n.tr("dialog.compare_files_internal_error"), error))),
                ActivityProgressJobRunner.LifecycleHooks.NO_OP,
                FileEntryActionsController::compareActivityProgressText);
        // runner::start is handed to the job manager as the job's start action rather than called
        // here. The completed outcome carries both a way to show the summary and
        // prepared::closeNow for releasing the open sources.
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.COMPARE,
                I18n.tr("dialog.compare_files_internal_title"),
                runner::start));
    }

    /**
     * Synchronous variant for callers that already have both items: it prepares, summarizes and
     * shows the result on the calling thread, using the blocking compare dialogs. Null items do
     * nothing.
     */
    public void compareFilesInWorkflow(FileItem first, FileItem second) {
        if (first == null || second == null) {
            return;
        }
        FileComparePair pair = new FileComparePair(first, second);
        try {
            PreparedInternalCompareSummary prepared = summarizeInternalCompare(pair);
            showPreparedCompareSummary(prepared, true);
        } catch (IOException ex) {
            showCompareError(I18n.tr("dialog.compare_files_internal_error"), ex);
        }
    }

    /**
     * The availability check uses only the active and passive panels.
     */
    public boolean canCompareSelectedFiles() {
        return FileActionAvailability.canCompareFiles(activePanelSupplier.get(), passivePanelSupplier.get());
    }

    /**
     * Passes all four panels; the suppliers default to returning null, so panels that were never
     * set arrive as null.
     */
    private FileComparePair resolveComparePair() {
        return comparePairResolver.resolve(
                activePanelSupplier.get(),
                passivePanelSupplier.get(),
                leftPanelSupplier.get(),
                rightPanelSupplier.get());
    }

    /**
     * The runner receives the trash callbacks as method references, so trash availability is
     * checked against the FileOperationController current at the time of use.
     */
    private void findDuplicatesInBackground(FilePanel panel, DuplicateSearchTarget target) {
        DuplicateSearchJobRunner runner = new DuplicateSearchJobRunner(
                parent,
                panel,
                target.location(),
                target.directoryItem(),
                target.displayPath(),
                duplicateSearchService,
                dialogService,
                statusSink,
                this::canMoveDuplicatesToTrash,
                this::moveDuplicatesToTrash);
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.SEARCH,
                I18n.tr("status.background_duplicates_running"),
                runner::start));
    }

    /**
     * Overload with a progress sink that ignores updates and no runtime control.
     */
    private PreparedInternalCompareSummary summarizeInternalCompare(FileComparePair pair) throws IOException {
        return summarizeInternalCompare(pair, progress -> {
        }, null);
    }

    /**
     * Opens both sources and computes the summary. On success both sources become owned by the
     * returned record; on any exception the finally block closes whatever was opened. If the
     * second input fails to open, second is still null and only the first is closed.
     */
    private PreparedInternalCompareSummary summarizeInternalCompare(
            FileComparePair pair,
            Consumer<TextCompareService.CompareProgress> progressSink,
            OperationRuntimeControl runtimeControl) throws IOException {
        PreparedCompareInput first = prepareCompareInput(pair.first(), "file1");
        PreparedCompareInput second = null;
        boolean completed = false;
        try {
            second = prepareCompareInput(pair.second(), "file2");
            TextCompareService.CompareSummary summary = textCompareService.summarize(
                    first.source(),
                    second.source(),
                    progressSink,
                    runtimeControl);
            completed = true;
            return new PreparedInternalCompareSummary(first, second, summary);
        } finally {
            if (!completed) {
                if (second != null) {
                    second.close();
                }
                first.close();
            }
        }
    }

    /**
     * Shows the summary and ends with the sources either closed or handed to a detailed view. Only
     * files that differ and support a detailed view get a two-button choice: choosing the first
     * button opens that view, and any other result closes the sources.
     */
    private void showPreparedCompareSummary(PreparedInternalCompareSummary prepared, boolean blocking) {
        TextCompareService.CompareSummary summary = prepared.summary();
        if (summary == null) {
            prepared.closeNow();
            return;
        }
        Object message = compareSummaryMessage(summary);
        String title = I18n.tr("dialog.compare_files_internal_title");
        if (!summary.sameContent() && summary.canOpenDetailedCompare()) {
            Object[] options = new Object[] {
                    I18n.tr("button.view_differences"),
                    I18n.tr("button.close")
            };
            int selected = dialogService.choose(
                    parent,
                    message,
                    title,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    options,
                    options[0]);
            // Index 0 is the View differences button.
            if (selected == 0) {
                openDetailedCompare(prepared, blocking);
            } else {
                prepared.closeNow();
            }
            return;
        }
        dialogService.showMessage(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        prepared.closeNow();
    }

    /**
     * Dispatches on the summary's detail viewer kind; NONE only repeats the summary message and
     * closes the sources.
     */
    private void openDetailedCompare(PreparedInternalCompareSummary prepared, boolean blocking) {
        TextCompareService.CompareSummary summary = prepared.summary();
        if (summary == null) {
            prepared.closeNow();
            return;
        }
        switch (summary.detailViewerKind()) {
            case TEXT -> openTextCompare(prepared, blocking);
            case BINARY -> openBinaryCompare(prepared, blocking);
            case NONE -> {
                dialogService.showMessage(parent,
                        compareSummaryMessage(summary),
                        I18n.tr("dialog.compare_files_internal_title"),
                        JOptionPane.INFORMATION_MESSAGE);
                prepared.closeNow();
            }
        }
    }

    /**
     * Computes the full text comparison before the dialog opens, then closes the sources once the
     * show call returns; a compare failure also closes them before the error is shown.
     */
    private void openTextCompare(PreparedInternalCompareSummary prepared, boolean blocking) {
        try {
            TextCompareService.CompareResult result = textCompareService.compare(
                    prepared.first().source(),
                    prepared.second().source());
            if (blocking) {
                dialogService.showTextCompareBlocking(parent, result,
                        I18n.tr("dialog.compare_files_internal_title"), null);
            } else {
                dialogService.showTextCompare(parent, result,
                        I18n.tr("dialog.compare_files_internal_title"), null);
            }
            prepared.closeNow();
        } catch (IOException ex) {
            prepared.closeNow();
            showCompareError(I18n.tr("dialog.compare_files_internal_error"), ex);
        }
    }

    /**
     * Builds a page source over both prepared sources and gives prepared::closeNow to the dialog
     * call instead of closing here, because the page source reads from those sources. On an
     * IOException the page source, if it was created, and the prepared sources are closed before
     * the error is shown.
     */
    private void openBinaryCompare(PreparedInternalCompareSummary prepared, boolean blocking) {
        BinaryComparePageSource source = null;
        try {
            TextCompareService.CompareResult result = textCompareService.binaryCompareResult(prepared.summary());
            source = new SeekableFileBinaryComparePageSource(prepared.first().source(), prepared.second().source());
            if (blocking) {
                dialogService.showBinaryCompareBlocking(parent, source, result,
                        I18n.tr("dialog.compare_files_internal_title"), null, prepared::closeNow);
            } else {
                dialogService.showBinaryCompare(parent, source, result,
                        I18n.tr("dialog.compare_files_internal_title"), null, prepared::closeNow);
            }
        } catch (IOException ex) {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                    // Closing the source on this error path must not hide the original open failure.
                }
            }
            prepared.closeNow();
            showCompareError(I18n.tr("dialog.compare_files_internal_error"), ex);
        }
    }

    /**
     * A null exception gives an empty message; a blank title falls back to the compare error
     * title.
     */
    private void showCompareError(String title, Exception exception) {
        dialogService.showMessage(
                parent,
                exception == null ? "" : exception.getMessage(),
                title == null || title.isBlank() ? I18n.tr("dialog.compare_files_internal_error") : title,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Zero counts and bytes mark the preparing phase, before any byte totals are known.
     */
    private static OperationProgress initialCompareProgress(String firstPath, String secondPath) {
        return new OperationProgress(
                null,
                firstPath == null ? "" : firstPath,
                secondPath == null ? "" : secondPath,
                0,
                0,
                0L,
                0L,
                I18n.tr("dialog.compare_files_internal_progress_preparing"));
    }

    /**
     * The progress runner takes a JFrame, so an owner window of any other type, such as a dialog,
     * yields null.
     */
    private static JFrame parentFrame(Component parent) {
        Window window = DialogUi.resolveOwner(parent);
        return window instanceof JFrame frame ? frame : null;
    }

    /**
     * Maps a compare progress event to the dialog's progress record: the phase picks the message,
     * and the bytes are clamped so processed stays between 0 and the total. For example, total
     * 1000 and processed 1200 give 1000 of 1000; total 0 and processed 500 keep 500 with a total
     * of 0; a negative total becomes 0.
     */
    private static OperationProgress compareProgress(
            String firstPath,
            String secondPath,
            TextCompareService.CompareProgress progress) {
        if (progress == null) {
            return initialCompareProgress(firstPath, secondPath);
        }
        String message = switch (progress.phase()) {
            case LEFT_INPUT -> I18n.tr("dialog.compare_files_internal_progress_scanning_first");
            case RIGHT_INPUT -> I18n.tr("dialog.compare_files_internal_progress_scanning_second");
            case CONTENT_COMPARE -> I18n.tr("dialog.compare_files_internal_progress_binary");
        };
        long totalBytes = Math.max(0L, progress.totalBytes());
        long processedBytes = Math.max(0L, Math.min(progress.processedBytes(),
                totalBytes == 0L ? progress.processedBytes() : totalBytes));
        return new OperationProgress(
                null,
                firstPath == null ? "" : firstPath,
                secondPath == null ? "" : secondPath,
                0,
                0,
                processedBytes,
                totalBytes,
                message);
    }

    /**
     * Percentage text for the activity list. For example, 250 of 1000 bytes gives "25%", and 999
     * of 1000 gives "99%" because the value is floored; processed counts above the total are
     * clamped to "100%".
     */
    private static String compareActivityProgressText(OperationProgress progress) {
        if (progress == null || progress.totalBytes() <= 0L) {
            // No percentage without a known total.
            return null;
        }
        long clampedBytes = Math.max(0L, Math.min(progress.processedBytes(), progress.totalBytes()));
        int percent = (int) Math.floor(clampedBytes * 100.0d / progress.totalBytes());
        return Math.max(0, Math.min(100, percent)) + "%";
    }

    /**
     * Plain-text summary: both paths with formatted sizes and the same-or-different verdict. When
     * a difference offset exists, it adds that offset and a hex preview from each side, using the
     * no-preview text for a blank preview.
     */
    private String compareSummaryMessage(TextCompareService.CompareSummary summary) {
        StringBuilder builder = new StringBuilder();
        builder.append(I18n.tr("dialog.compare_files_internal_result_intro")).append(System.lineSeparator())
                .append(System.lineSeparator())
                .append(I18n.tr("dialog.compare_files_first_file")).append(':').append(System.lineSeparator())
                .append(summary.left().displayPath()).append(System.lineSeparator())
                .append(I18n.tr("dialog.compare_files_internal_size")).append(": ")
                .append(FileFormatters.formatSize(summary.left().sizeBytes()))
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append(I18n.tr("dialog.compare_files_second_file")).append(':').append(System.lineSeparator())
                .append(summary.right().displayPath()).append(System.lineSeparator())
                .append(I18n.tr("dialog.compare_files_internal_size")).append(": ")
                .append(FileFormatters.formatSize(summary.right().sizeBytes()))
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append(I18n.tr("dialog.compare_files_internal_content_result")).append(": ")
                .append(summary.sameContent()
                        ? I18n.tr("dialog.compare_files_internal_content_same")
                        : I18n.tr("dialog.compare_files_internal_content_different"));
        if (summary.binaryComparison().hasDifferenceOffset()) {
            builder.append(System.lineSeparator())
                    .append(I18n.tr("dialog.compare_files_internal_first_difference")).append(": ")
                    .append(summary.binaryComparison().firstDifferenceOffset())
                    .append(System.lineSeparator())
                    .append(I18n.tr("dialog.compare_files_internal_left_preview")).append(": ")
                    .append(summary.binaryComparison().leftPreviewHex().isBlank()
                            ? I18n.tr("dialog.compare_files_internal_no_preview")
                            : summary.binaryComparison().leftPreviewHex())
                    .append(System.lineSeparator())
                    .append(I18n.tr("dialog.compare_files_internal_right_preview")).append(": ")
                    .append(summary.binaryComparison().rightPreviewHex().isBlank()
                            ? I18n.tr("dialog.compare_files_internal_no_preview")
                            : summary.binaryComparison().rightPreviewHex());
        }
        return builder.toString();
    }

    /**
     * Returns false when no FileOperationController is available.
     */
    private boolean canMoveDuplicatesToTrash(List<DuplicateSearchService.DuplicateFile> files) {
        FileOperationController controller = fileOperationControllerSupplier.get();
        return controller != null && controller.canMoveItemsToTrash(duplicateFileItems(files));
    }

    /**
     * Moves the duplicates' items through the FileOperationController and returns its result, or
     * false when no controller is available.
     */
    private boolean moveDuplicatesToTrash(List<DuplicateSearchService.DuplicateFile> files) {
        FileOperationController controller = fileOperationControllerSupplier.get();
        return controller != null && controller.runMoveItemsToTrash(duplicateFileItems(files), false);
    }

    /**
     * Collects the FileItems of the duplicates, one per stable key in first-seen order, dropping
     * nulls; a later item with the same key replaces the earlier value, so an item listed twice is
     * passed once.
     */
    private static List<FileItem> duplicateFileItems(List<DuplicateSearchService.DuplicateFile> files) {
        if (files == null || files.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<String, FileItem> items = new LinkedHashMap<>();
        for (DuplicateSearchService.DuplicateFile file : files) {
            if (file != null && file.item() != null) {
                items.put(file.item().stableKey(), file.item());
            }
        }
        return List.copyOf(items.values());
    }

    /**
     * tokenName ("file1" or "file2") fills the placeholder in the unavailable message, so it names
     * the missing side.
     */
    private PreparedCompareInput prepareCompareInput(FileItem item, String tokenName) throws IOException {
        if (item == null || item.entry() == null) {
            throw new IOException(I18n.tr("dialog.compare_files_unavailable_placeholder", tokenName));
        }
        ViewerSource source = viewerSourceFactory.create(item);
        return new PreparedCompareInput(
                item,
                source,
                safeDisplayPath(item));
    }

    /**
     * Creates a checksum file for the selection. One file produces a standard checksum file, and
     * two or more produce a single aggregate file. Either is written into the parent directory of
     * the first selected item, which must allow MUTATE.
     */
    public void generateChecksumSelected() {
        List<FileItem> items = requireChecksumGenerationTargets();
        if (items.isEmpty()) {
            return;
        }
        // For example, three files give aggregate = true and the label "3", while one file gives
        // its file name.
        boolean aggregate = items.size() > 1;
        String targetLabel = aggregate
                ? String.valueOf(items.size())
                : items.get(0).fileName();
        ChecksumDialog.GenerateRequest request = dialogService.promptChecksumGenerationOptions(
                parent,
                targetLabel,
                aggregate);
        if (request == null) {
            return;
        }

        PanelLocation directory;
        try {
            // Only the first item's parent is used, even when the selected items come from
            // different directories.
            directory = checksumDirectory(items.get(0));
        } catch (IOException ex) {
            dialogService.showMessage(
                    parent,
                    ex.getMessage(),
                    I18n.tr("dialog.checksum_error"),
                    JOptionPane.ERROR_MESSAGE);
            statusSink.accept(I18n.tr("status.ready"));
            return;
        }
        if (directory == null || !directory.provider().supports(directory, EntryCapability.MUTATE)) {
            dialogService.showMessage(
                    parent,
                    I18n.tr("error.checksum_write_not_supported"),
                    I18n.tr("dialog.checksum_error"),
                    JOptionPane.ERROR_MESSAGE);
            statusSink.accept(I18n.tr("error.checksum_write_not_supported"));
            return;
        }

        if (aggregate) {
            generateAggregateChecksumInBackground(items, directory, request.algorithm());
        } else {
            generateChecksumInBackground(items.get(0), directory, request.algorithm());
        }
    }

    /**
     * Verifies one file against a checksum file found for it; directories are refused. The parent
     * directory is resolved first and may be null; the lookup and the verification then run in
     * background workers.
     */
    public void verifyChecksumSelected() {
        FileItem item = requireSingleSelectedItem(I18n.tr("dialog.checksum_verify_title"));
        if (item == null || item.entry() == null) {
            return;
        }
        if (item.directory()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.checksum_file_required"));
            statusSink.accept(I18n.tr("error.checksum_file_required"));
            return;
        }
        PanelLocation directory;
        try {
            directory = checksumDirectory(item);
        } catch (IOException ex) {
            dialogService.showMessage(
                    parent,
                    ex.getMessage(),
                    I18n.tr("dialog.checksum_error"),
                    JOptionPane.ERROR_MESSAGE);
            statusSink.accept(I18n.tr("status.ready"));
            return;
        }
        discoverAndVerifyChecksumInBackground(item, directory);
    }

    /**
     * Computes and writes the checksum file in the same worker, so a write failure is reported
     * like a calculation failure and no result dialog appears.
     */
    private void generateChecksumInBackground(
            FileItem item,
            PanelLocation directory,
            EntryChecksumService.ChecksumAlgorithm algorithm) {
        statusSink.accept(I18n.tr("status.checksum_calculating"));
        new SwingWorker<EntryChecksumService.GeneratedChecksum, Void>() {
            @Override
            protected EntryChecksumService.GeneratedChecksum doInBackground() throws IOException {
                EntryChecksumService.GeneratedChecksum checksum =
                        checksumService.generateStandardFile(item, algorithm);
                checksumService.writeStandardFile(directory, checksum);
                return checksum;
            }

            @Override
            protected void done() {
                try {
                    EntryChecksumService.GeneratedChecksum result = get();
                    statusSink.accept(I18n.tr("status.checksum_ready"));
                    showChecksumResult(item, directory, result);
                    // Runs postMutationRefreshAction without refreshing a specific panel, since
                    // this path holds no panel reference.
                    postMutationRefreshAction.run();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(
                            parent,
                            failure.getMessage(),
                            I18n.tr("dialog.checksum_error"),
                            JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    private void generateAggregateChecksumInBackground(
            List<FileItem> items,
            PanelLocation directory,
            EntryChecksumService.ChecksumAlgorithm algorithm) {
        statusSink.accept(I18n.tr("status.checksum_calculating"));
        // Copied so the worker uses the item list as it was when the request was made.
        List<FileItem> checksumItems = List.copyOf(items);
        new SwingWorker<EntryChecksumService.GeneratedChecksumSet, Void>() {
            @Override
            protected EntryChecksumService.GeneratedChecksumSet doInBackground() throws IOException {
                EntryChecksumService.GeneratedChecksumSet checksum =
                        checksumService.generateAggregateFile(checksumItems, algorithm);
                checksumService.writeAggregateFile(directory, checksum);
                return checksum;
            }

            @Override
            protected void done() {
                try {
                    EntryChecksumService.GeneratedChecksumSet result = get();
                    statusSink.accept(I18n.tr("status.checksum_ready"));
                    showAggregateChecksumResult(directory, result);
                    postMutationRefreshAction.run();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(
                            parent,
                            failure.getMessage(),
                            I18n.tr("dialog.checksum_error"),
                            JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    /**
     * The first worker finds candidate checksum files. None gives an error, one is used directly,
     * and several let the user choose, where a null choice cancels. The chosen match starts a
     * second worker for the verification itself.
     */
    private void discoverAndVerifyChecksumInBackground(FileItem item, PanelLocation directory) {
        statusSink.accept(I18n.tr("status.checksum_verifying"));
        new SwingWorker<List<EntryChecksumService.ChecksumFileMatch>, Void>() {
            @Override
            protected List<EntryChecksumService.ChecksumFileMatch> doInBackground() throws IOException {
                return checksumService.findChecksumFiles(item, directory);
            }

            @Override
            protected void done() {
                try {
                    List<EntryChecksumService.ChecksumFileMatch> matches = get();
                    if (matches.isEmpty()) {
                        dialogService.showMessage(
                                parent,
                                I18n.tr("error.checksum_file_not_found", item.fileName()),
                                I18n.tr("dialog.checksum_error"),
                                JOptionPane.ERROR_MESSAGE);
                        statusSink.accept(I18n.tr("status.ready"));
                        return;
                    }
                    EntryChecksumService.ChecksumFileMatch match = matches.size() == 1
                            ? matches.get(0)
                            : dialogService.chooseChecksumFile(parent, item.fileName(), matches);
                    if (match == null) {
                        statusSink.accept(I18n.tr("status.ready"));
                        return;
                    }
                    verifyChecksumInBackground(item, match);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(
                            parent,
                            failure.getMessage(),
                            I18n.tr("dialog.checksum_error"),
                            JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    private void verifyChecksumInBackground(
            FileItem item,
            EntryChecksumService.ChecksumFileMatch match) {
        statusSink.accept(I18n.tr("status.checksum_verifying"));
        new SwingWorker<EntryChecksumService.VerificationResult, Void>() {
            @Override
            protected EntryChecksumService.VerificationResult doInBackground() throws IOException {
                // Reads the item and compares its checksum with the expected value from the chosen
                // checksum file.
                return checksumService.verifyUsingChecksumMatch(item, match);
            }

            @Override
            protected void done() {
                try {
                    EntryChecksumService.VerificationResult result = get();
                    // A mismatch is not an error: it gets its own status text and a warning-level
                    // result dialog.
                    statusSink.accept(result.matches()
                            ? I18n.tr("status.checksum_verified")
                            : I18n.tr("status.checksum_mismatch"));
                    showChecksumVerificationResult(item, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(
                            parent,
                            failure.getMessage(),
                            I18n.tr("dialog.checksum_error"),
                            JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    /**
     * Edits one entry's attributes on the calling thread: it reads the attributes, shows the
     * editor panel in a confirm dialog, applies the changes, optionally applies permissions
     * recursively, then logs and refreshes.
     */
    public void editSelectedAttributes() {
        FilePanel panel = activePanelSupplier.get();
        if (panel == null || !panel.currentLocationHas(EntryCapability.EDIT_ATTRIBUTES)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.attributes_not_supported_here"));
            statusSink.accept(I18n.tr("error.attributes_not_supported_here"));
            return;
        }
        // The location must also be writable; a read-only one is reported by
        // requireWritableActivePanel.
        panel = requireWritableActivePanel();
        if (panel == null) {
            return;
        }

        FileItem selected = requireSingleSelectedItem(I18n.tr("dialog.attributes_title"));
        if (selected == null || selected.entry() == null) {
            return;
        }

        try {
            EntryRef entry = selected.entry();
            // The attributes are read before the dialog so the editor starts from the current
            // values; a read failure goes to the shared IOException handler and is logged as a
            // failed update.
            FileAttributesEditorPanel editorPanel = new FileAttributesEditorPanel(
                    entry.provider().displayEntryPath(entry),
                    entry.provider().readAttributes(entry),
                    selected.directory(),
                    entry.provider().supportsRecursivePermissionApply(entry));
            int result = dialogService.confirm(
                    parent,
                    editorPanel,
                    I18n.tr("dialog.attributes_title"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
            EntryAttributes editedValues;
            try {
                // values() rejects invalid input with IllegalArgumentException; that is shown
                // without logging, and nothing is applied.
                editedValues = editorPanel.values();
            } catch (IllegalArgumentException ex) {
                dialogService.showMessage(
                        parent,
                        ex.getMessage(),
                        I18n.tr("dialog.attributes_error"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The entry's own attributes are applied first; if the recursive step then fails, the
            // entry keeps its new values and the whole update is logged as failed.
            entry.provider().applyAttributes(entry, editedValues);
            PermissionApplyScope permissionApplyScope = editorPanel.permissionApplyScope();
            // Recursion needs all three: a directory, a scope other than THIS_ENTRY, and provider
            // support.
            if (selected.directory()
                    && permissionApplyScope != PermissionApplyScope.THIS_ENTRY
                    && entry.provider().supportsRecursivePermissionApply(entry)) {
                entry.provider().applyPermissionsRecursively(entry, editedValues, permissionApplyScope);
            }
            String displayPath = entry.provider().displayEntryPath(entry);
            log(entry.providerId(),
                    OperationLogAction.ATTRIBUTES,
                    OperationLogOutcome.SUCCESS,
                    displayPath,
                    "",
                    I18n.tr("log.attributes_updated", displayPath),
                    detailsRef(entry));
            refreshAfterMutation(panel);
        } catch (IOException ex) {
            dialogService.showMessage(parent, ex.getMessage(), I18n.tr("dialog.attributes_error"), JOptionPane.ERROR_MESSAGE);
            String displayPath = selected.entry().provider().displayEntryPath(selected.entry());
            log(selected.entry().providerId(),
                    OperationLogAction.ATTRIBUTES,
                    OperationLogOutcome.FAILURE,
                    displayPath,
                    "",
                    I18n.tr("log.attributes_update_failed", displayPath, ex.getMessage()),
                    detailsRef(selected.entry()));
        }
    }

    /**
     * Changes the timestamps of all selected entries in a background worker through
     * TimestampModificationService. It then refreshes, logs per-entry results through
     * OperationLogMapper and shows a summary only when there were issues.
     */
    public void modifySelectedTimestamps() {
        FilePanel panel = activePanelSupplier.get();
        if (panel == null || !panel.currentLocationHas(EntryCapability.EDIT_ATTRIBUTES)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.timestamp_not_supported_here"));
            statusSink.accept(I18n.tr("error.timestamp_not_supported_here"));
            return;
        }
        List<FileItem> selected = panel.getOperationTargetItems();
        if (selected.isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.selection_required"));
            statusSink.accept(I18n.tr("error.selection_required"));
            return;
        }
        // The dialog is told how many entries are affected; null means cancelled.
        TimestampModificationRequest request = dialogService.promptTimestampModification(parent, selected.size());
        if (request == null) {
            return;
        }

        // Location and targets are captured on the event thread for the logging done after the
        // worker finishes.
        PanelLocation location = panel.getCurrentLocation();
        FilePanel mutationPanel = panel;
        List<FileItem> targets = List.copyOf(selected);
        statusSink.accept(I18n.tr("status.timestamp_in_progress"));
        new SwingWorker<OperationResult, Void>() {
            @Override
            protected OperationResult doInBackground() {
                return timestampModificationService.modify(targets, request);
            }

            @Override
            protected void done() {
                try {
                    OperationResult result = get();
                    refreshAfterMutation(mutationPanel);
                    logTimestampResult(location, targets, result);
                    // The summary dialog appears only when the result has issues; a clean run only
                    // updates the status.
                    if (result.hasIssues()) {
                        new FileOperationPromptService(dialogService).showOperationSummary(parent, result);
                    }
                    statusSink.accept(timestampStatus(result));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    IOException failure = ioFailure(ex.getCause());
                    dialogService.showMessage(parent, failure.getMessage(),
                            I18n.tr("dialog.timestamp_error"), JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.timestamp_failed"));
                }
            }
        }.execute();
    }

    /**
     * Shows the operation log together with the remote session log service, which may be null, and
     * the optional clear action.
     */
    public void showOperationLog() {
        dialogService.showOperationLog(
                parent,
                logService,
                remoteSessionLogService,
                I18n.tr("dialog.log_title"),
                null,
                I18n.tr("dialog.log_empty"),
                clearLogsAction);
    }

    /**
     * Finds the remote session log for the active location, first by the provider's details
     * reference and then by the latest session for that location; a blank reference skips the
     * first lookup.
     */
    public void showActivePanelRemoteSessionLog() {
        FilePanel panel = activePanelSupplier.get();
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        if (remoteSessionLogService == null || location == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.remote_session_log_not_available"));
            statusSink.accept(I18n.tr("error.remote_session_log_not_available"));
            return;
        }
        // isBlank is called directly on the result, so the provider's detailsRef is expected to
        // return a string, blank when there is no reference.
        String detailsRef = location.provider().detailsRef(location);
        RemoteSessionLogService.SessionSnapshot snapshot = detailsRef.isBlank()
                ? null
                : remoteSessionLogService.snapshot(detailsRef);
        if (snapshot == null) {
            snapshot = remoteSessionLogService.latestFor(location);
        }
        if (snapshot == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.remote_session_log_not_available"));
            statusSink.accept(I18n.tr("error.remote_session_log_not_available"));
            return;
        }
        dialogService.showRemoteSessionLog(parent, snapshot);
    }

    /**
     * Returns the only operation target, or null. A missing panel and any count other than one
     * both show the single-selection message. The returned item may still lack an entry, which
     * callers check.
     */
    private FileItem requireSingleSelectedItem(String title) {
        FilePanel panel = activePanelSupplier.get();
        if (panel == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.single_selection_required"));
            statusSink.accept(I18n.tr("error.single_selection_required"));
            return null;
        }
        List<FileItem> selected = panel.getOperationTargetItems();
        if (selected.size() != 1) {
            dialogService.showTransientMessage(parent, I18n.tr("error.single_selection_required"));
            statusSink.accept(I18n.tr("error.single_selection_required"));
            return null;
        }
        return selected.get(0);
    }

    /**
     * Returns a copy of the selection only if every item is a non-directory entry; one folder or
     * item without an entry rejects the whole selection with the file-required message.
     */
    private List<FileItem> requireChecksumGenerationTargets() {
        FilePanel panel = activePanelSupplier.get();
        if (panel == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.selection_required"));
            statusSink.accept(I18n.tr("error.selection_required"));
            return List.of();
        }
        List<FileItem> selected = panel.getOperationTargetItems();
        if (selected.isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.selection_required"));
            statusSink.accept(I18n.tr("error.selection_required"));
            return List.of();
        }
        if (selected.stream().anyMatch(item -> item == null || item.entry() == null || item.directory())) {
            dialogService.showTransientMessage(parent, I18n.tr("error.checksum_file_required"));
            statusSink.accept(I18n.tr("error.checksum_file_required"));
            return List.of();
        }
        return List.copyOf(selected);
    }

    /**
     * Returns null with a read-only message when the location lacks MUTATE; a missing panel also
     * yields null, but without any message.
     */
    private FilePanel requireWritableActivePanel() {
        FilePanel panel = activePanelSupplier.get();
        if (panel != null && !panel.currentLocationHas(EntryCapability.MUTATE)) {
            dialogService.showTransientMessage(parent, I18n.tr("error.read_only_location"));
            statusSink.accept(I18n.tr("error.read_only_location"));
            return null;
        }
        return panel;
    }

    /**
     * Refreshes the given panel if there is one, then always runs the post-mutation action.
     */
    private void refreshAfterMutation(FilePanel panel) {
        if (panel != null) {
            panel.refresh();
        }
        postMutationRefreshAction.run();
    }

    /**
     * Opens an entry with the default application. An item with a local path is opened directly;
     * otherwise it is first exported to a managed temporary file. After a successful open, the
     * export's release is scheduled after DEFAULT_APP_EXPORT_CLEANUP_DELAY; a failed open closes
     * it at once.
     */
    private void openItemWithDefaultApp(FileItem item) {
        Path pathToOpen = null;
        TemporaryEntryExporter.ExportedPath exportedPath = null;
        try {
            if (!desktopAdapter.isOpenSupported()) {
                throw new IOException(I18n.tr("error.open_not_supported"));
            }
            // A declined txVault confirmation returns quietly, before anything is exported.
            if (!confirmExternalOpenIfNeeded(item)) {
                return;
            }
            if (item.path() != null) {
                pathToOpen = item.path();
            } else {
                exportedPath = temporaryEntryExporter.exportManaged(item,
                        EntryMaterializationPurpose.USER_INITIATED_EXPORT);
                pathToOpen = exportedPath.path();
            }
            desktopAdapter.open(pathToOpen);
            if (exportedPath != null) {
                temporaryEntryExporter.releaseLater(exportedPath, DEFAULT_APP_EXPORT_CLEANUP_DELAY);
            }
            // From here the exporter owns the delayed release, so this method no longer closes the
            // export.
            exportedPath = null;
        } catch (IOException ex) {
            if (exportedPath != null) {
                exportedPath.close();
            }
            // The item's file name is preferred in the message; pathToOpen, which is null if the
            // failure came before a path was chosen, is only the fallback.
            dialogService.showMessage(parent, openFailureMessage(item, pathToOpen, ex), I18n.tr("dialog.open_error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Asks for confirmation only for txVault entries in SUPER_SECURE mode; every other item passes
     * without a prompt.
     */
    private boolean confirmExternalOpenIfNeeded(FileItem item) throws IOException {
        if (!isSuperSecureTxVaultItem(item)) {
            return true;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.txvault_external_open_warning_message"),
                I18n.tr("dialog.txvault_external_open_warning_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Compares the provider by identity with EntryProviders.txVault() before asking for the
     * security mode; an IOException from that call propagates to the open error dialog.
     */
    private static boolean isSuperSecureTxVaultItem(FileItem item) throws IOException {
        if (item == null || item.entry() == null || item.entry().provider() != EntryProviders.txVault()) {
            return false;
        }
        return EntryProviders.txVault().securityMode(item.entry()) == TxVaultSecurityMode.SUPER_SECURE;
    }

    /**
     * Closes the shared exporter that holds the temporary copies made for default-app opens.
     */
    public void shutdown() {
        temporaryEntryExporter.close();
    }

    /**
     * Builds the open-failure text in priority order: a recognized macOS error code in the message
     * first, then an ExecutableLaunchException (incompatible or general), then the exception's own
     * message or a generic fallback. This overload names the file after the path.
     */
    private static String openFailureMessage(Path path, IOException exception) {
        String launchServicesFailure = launchServicesOpenFailureMessage(displayName(path), exception);
        if (launchServicesFailure != null) {
            return launchServicesFailure;
        }
        if (exception instanceof ExecutableLaunchException launchFailure) {
            if (isIncompatibleExecutableFailure(launchFailure)) {
                return I18n.tr("error.open_executable_incompatible", displayName(
                        launchFailure.executable() == null ? path : launchFailure.executable()));
            }
            return I18n.tr("error.open_executable_failed", displayName(
                    launchFailure.executable() == null ? path : launchFailure.executable()),
                    launchFailureDetail(launchFailure));
        }
        return safeExceptionMessage(exception);
    }

    /**
     * Same order as the Path overload, but it prefers the item's file name for display.
     */
    private static String openFailureMessage(FileItem item, Path path, IOException exception) {
        String launchServicesFailure = launchServicesOpenFailureMessage(displayName(item, path), exception);
        if (launchServicesFailure != null) {
            return launchServicesFailure;
        }
        if (exception instanceof ExecutableLaunchException launchFailure) {
            if (isIncompatibleExecutableFailure(launchFailure)) {
                return I18n.tr("error.open_executable_incompatible", displayName(
                        item,
                        launchFailure.executable() == null ? path : launchFailure.executable()));
            }
            return I18n.tr("error.open_executable_failed", displayName(
                    item,
                    launchFailure.executable() == null ? path : launchFailure.executable()),
                    launchFailureDetail(launchFailure));
        }
        return safeExceptionMessage(exception);
    }

    /**
     * Maps a code parsed from the message to localized text. Listed codes get specific messages.
     * Any other code inside the ranges of isLaunchServicesErrorCode gets the generic
     * launch-services message with the code. Codes outside them return null, so the caller moves
     * on to the next rule; for example "-10350" matches the pattern but lies in no range and gives
     * null.
     */
    private static String launchServicesOpenFailureMessage(String displayName, IOException exception) {
        Integer code = macOpenErrorCode(exception);
        if (code == null) {
            return null;
        }
        return switch (code) {
            case -10829, -10828, -10827, -10825, -10811, -10666, -10665, -10664, -10661,
                    -10400, -10386 ->
                    I18n.tr("error.open_file_incompatible", displayName);
            case -10826 ->
                    I18n.tr("error.open_file_permission_denied", displayName);
            case -10824, -10823, -10822, -10819, -10817, -10816, -10813, -10812, -10810 ->
                    I18n.tr("error.open_launch_services_failed", displayName, code);
            case -10820, -10815, -10814 ->
                    I18n.tr("error.open_no_associated_application", displayName);
            case -10818 ->
                    I18n.tr("error.open_launch_in_progress", displayName);
            case -10660 ->
                    I18n.tr("error.open_file_from_trash", displayName);
            default -> isLaunchServicesErrorCode(code)
                    ? I18n.tr("error.open_launch_services_failed", displayName, code)
                    : null;
        };
    }

    /**
     * Returns the first code found by MAC_OPEN_ERROR_CODE_PATTERN, or null for a null or blank
     * message or when nothing matches.
     */
    private static Integer macOpenErrorCode(IOException exception) {
        String message = exception == null ? null : exception.getMessage();
        if (message == null || message.isBlank()) {
            return null;
        }
        Matcher matcher = MAC_OPEN_ERROR_CODE_PATTERN.matcher(message);
        if (!matcher.find()) {
            return null;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Worked example: -10449 is accepted here, while -10450, which the pattern also parses, falls
     * outside every range.
     */
    private static boolean isLaunchServicesErrorCode(int code) {
        // Launch Services error code ranges.
        return code == -10386
                || (code >= -10449 && code <= -10400)
                || (code >= -10699 && code <= -10650)
                || (code >= -10829 && code <= -10810);
    }

    /**
     * A missing or blank message falls back to the generic open-error text.
     */
    private static String safeExceptionMessage(IOException exception) {
        String message = exception == null ? null : exception.getMessage();
        return message == null || message.isBlank() ? I18n.tr("dialog.open_error") : message;
    }

    /**
     * Keeps only the part of the message from "CreateProcess error=" onward when that marker is
     * present; otherwise it returns the whole message, or the generic text when the message is
     * blank.
     */
    private static String launchFailureDetail(ExecutableLaunchException exception) {
        String message = exception == null ? null : exception.getMessage();
        if (message == null || message.isBlank()) {
            return I18n.tr("dialog.open_error");
        }
        int createProcessIndex = message.indexOf("CreateProcess error=");
        return createProcessIndex < 0 ? message : message.substring(createProcessIndex);
    }

    /**
     * A message containing "CreateProcess error=216" is treated as an incompatible executable; any
     * other launch failure gets the general executable message.
     */
    private static boolean isIncompatibleExecutableFailure(ExecutableLaunchException exception) {
        String message = exception == null ? null : exception.getMessage();
        return message != null && message.contains("CreateProcess error=216");
    }

    /**
     * Uses the item's file name first; a null or blank name falls back to the path's last segment.
     */
    private static String displayName(FileItem item, Path fallbackPath) {
        if (item != null && item.fileName() != null && !item.fileName().isBlank()) {
            return item.fileName();
        }
        return displayName(fallbackPath);
    }

    /**
     * Returns the lower-cased text after the last dot: "Photo.JPG" gives "jpg" and ".bashrc" gives
     * "bashrc", while "archive." and "README" give the empty string.
     */
    private static String itemExtension(FileItem item) {
        String name = item == null ? "" : item.fileName();
        if (name == null || name.isBlank()) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns the last path segment, or the whole path when it has none, as for a root; null gives
     * an empty string.
     */
    private static String displayName(Path path) {
        if (path == null) {
            return "";
        }
        Path fileName = path.getFileName();
        return fileName == null ? path.toString() : fileName.toString();
    }

    /**
     * Used for sources that will not reach a viewer; errors while closing are dropped.
     */
    private static void closeViewerSourceQuietly(ViewerSource source) {
        if (source == null) {
            return;
        }
        try {
            source.close();
        } catch (IOException ignored) {
            // Discarded preview-preparation resources have no recovery path.
        }
    }

    /**
     * Creates the viewer source and probes it. If probing throws, the source is closed before the
     * exception is rethrown, so a failed open leaves no source behind.
     */
    private ViewerOpenData openViewerData(FileItem item) throws IOException {
        ViewerSource source = viewerSourceFactory.create(item);
        try {
            return new ViewerOpenData(source, viewerProbeService.probe(source));
        } catch (IOException | RuntimeException ex) {
            closeViewerSourceQuietly(source);
            throw ex;
        }
    }

    /**
     * Null items and items without an entry get no navigation plan either.
     */
    static boolean shouldPrepareViewerNavigation(FileItem item) {
        return item != null
                && item.entry() != null
                // Items from remote providers are previewed without folder navigation.
                && !EntryProviders.isRemoteProviderId(item.entry().providerId());
    }

    /**
     * Carries the worker's result to done: the opened data and an optional navigation plan, which
     * is null when navigation was not prepared.
     */
    private record ViewerDialogRequest(
            ViewerOpenData openData,
            ViewerNavigationPlan navigationPlan) {
    }

    /**
     * Formats the source path, output path, size, algorithm and checksum file content for the
     * result dialog; the output path joins the directory's display path with the generated file
     * name.
     */
    private void showChecksumResult(
            FileItem item,
            PanelLocation directory,
            EntryChecksumService.GeneratedChecksum result) {
        String sourcePath = item == null || item.entry() == null
                ? ""
                : item.entry().provider().displayEntryPath(item.entry());
        String checksumPath = joinPath(directory == null ? "" : directory.displayPath(), result.fileName());
        String text = I18n.tr("dialog.checksum_file", sourcePath) + System.lineSeparator()
                + I18n.tr("dialog.checksum_output_file", checksumPath) + System.lineSeparator()
                + I18n.tr("dialog.checksum_size", result.bytes()) + System.lineSeparator()
                + I18n.tr("dialog.checksum_algorithm", result.algorithm().displayName()) + System.lineSeparator()
                + System.lineSeparator()
                + result.content();
        dialogService.showChecksumResult(
                parent,
                text,
                I18n.tr("dialog.checksum_generate_title"),
                JOptionPane.INFORMATION_MESSAGE,
                null);
    }

    /**
     * Like showChecksumResult, but shows the number of files covered instead of a single source
     * path.
     */
    private void showAggregateChecksumResult(
            PanelLocation directory,
            EntryChecksumService.GeneratedChecksumSet result) {
        String checksumPath = joinPath(directory == null ? "" : directory.displayPath(), result.fileName());
        String text = I18n.tr("dialog.checksum_files", result.itemCount()) + System.lineSeparator()
                + I18n.tr("dialog.checksum_output_file", checksumPath) + System.lineSeparator()
                + I18n.tr("dialog.checksum_size", result.bytes()) + System.lineSeparator()
                + I18n.tr("dialog.checksum_algorithm", result.algorithm().displayName()) + System.lineSeparator()
                + System.lineSeparator()
                + result.content();
        dialogService.showChecksumResult(
                parent,
                text,
                I18n.tr("dialog.checksum_generate_title"),
                JOptionPane.INFORMATION_MESSAGE,
                null);
    }

    /**
     * Shows the expected and actual values; a mismatch uses the warning message type instead of
     * the information type.
     */
    private void showChecksumVerificationResult(
            FileItem item,
            EntryChecksumService.VerificationResult result) {
        String sourcePath = item == null || item.entry() == null
                ? ""
                : item.entry().provider().displayEntryPath(item.entry());
        String text = I18n.tr("dialog.checksum_file", sourcePath) + System.lineSeparator()
                + I18n.tr("dialog.checksum_size", result.bytes()) + System.lineSeparator()
                + I18n.tr("dialog.checksum_algorithm", result.algorithm().displayName()) + System.lineSeparator()
                + I18n.tr("dialog.checksum_source_file", result.checksumFileName()) + System.lineSeparator()
                + I18n.tr(result.matches()
                ? "dialog.checksum_verify_match"
                : "dialog.checksum_verify_mismatch")
                + System.lineSeparator()
                + System.lineSeparator()
                + I18n.tr("dialog.checksum_expected_value", result.expected())
                + System.lineSeparator()
                + I18n.tr("dialog.checksum_actual_value", result.actual());
        dialogService.showChecksumResult(
                parent,
                text,
                I18n.tr("dialog.checksum_verify_title"),
                result.matches() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE,
                null);
    }

    /**
     * The parent of the item's entry as reported by its provider. There is no fallback: a null
     * parent stays null, and callers deal with it.
     */
    private PanelLocation checksumDirectory(FileItem item) throws IOException {
        if (item == null || item.entry() == null) {
            return null;
        }
        return item.entry().provider().parentOf(item.entry());
    }

    /**
     * Builds the summary text and adds the lines for inaccessible or repeated directories only
     * when their counts are above zero; an incomplete summary is shown as a warning.
     */
    private void showDirectorySummary(DirectorySummaryService.DirectorySummary summary) {
        StringBuilder text = new StringBuilder();
        text.append(I18n.tr("dialog.directory_summary_path", summary.displayPath())).append(System.lineSeparator());
        text.append(I18n.tr("dialog.directory_summary_size",
                FileFormatters.formatSize(summary.totalBytes()),
                summary.totalBytes())).append(System.lineSeparator());
        text.append(I18n.tr("dialog.directory_summary_directories", summary.directoryCount()))
                .append(System.lineSeparator());
        text.append(I18n.tr("dialog.directory_summary_files", summary.fileCount()))
                .append(System.lineSeparator());
        text.append(I18n.tr("dialog.directory_summary_entries", summary.entryCount()));
        if (summary.inaccessibleDirectories() > 0) {
            text.append(System.lineSeparator())
                    .append(I18n.tr("dialog.directory_summary_inaccessible", summary.inaccessibleDirectories()));
        }
        if (summary.skippedRepeatedDirectories() > 0) {
            text.append(System.lineSeparator())
                    .append(I18n.tr("dialog.directory_summary_repeated", summary.skippedRepeatedDirectories()));
        }

        dialogService.showScrollableText(
                parent,
                text.toString(),
                I18n.tr("dialog.directory_summary_title"),
                summary.complete() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE,
                directorySummaryDialogSize(text.toString()));
    }

    /**
     * Sizes the dialog to the text: 24 pixels per line plus 28, kept between 132 and 220, with the
     * width fixed at 560. Five lines give 148; ten lines give 268, which is capped at 220; one
     * line gives 52, which is raised to 132.
     */
    private static java.awt.Dimension directorySummaryDialogSize(String text) {
        int lineCount = Math.max(1, text == null || text.isBlank() ? 1 : text.split("\\R", -1).length);
        int height = Math.max(132, Math.min(220, lineCount * 24 + 28));
        return new java.awt.Dimension(560, height);
    }

    /**
     * Exactly one selected real folder becomes the search root, recorded as directoryItem with a
     * null location; otherwise the current location is used with a null directoryItem.
     */
    private DuplicateSearchTarget duplicateSearchTarget(FilePanel panel) {
        if (panel == null || panel.getCurrentLocation() == null) {
            return null;
        }
        List<FileItem> targets = panel.getOperationTargetItems();
        if (targets.size() == 1) {
            FileItem item = targets.get(0);
            if (item != null && item.entry() != null && item.directory() && !"..".equals(item.fileName())) {
                return new DuplicateSearchTarget(
                        null,
                        item,
                        item.entry().provider().displayEntryPath(item.entry()));
            }
        }
        PanelLocation location = panel.getCurrentLocation();
        return new DuplicateSearchTarget(location, null, location.displayPath());
    }

    /**
     * OutOfMemoryError gets a dedicated message; any other failure shows its own message, or the
     * generic preview error when the message is blank.
     */
    private void showPreviewFailure(Throwable failure) {
        if (failure instanceof OutOfMemoryError) {
            dialogService.showMessage(
                    parent,
                    I18n.tr("error.preview_out_of_memory"),
                    I18n.tr("dialog.preview_error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        String message = failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
                ? I18n.tr("dialog.preview_error")
                : failure.getMessage();
        dialogService.showMessage(parent, message, I18n.tr("dialog.preview_error"), JOptionPane.ERROR_MESSAGE);
    }

    private void log(String providerId, OperationLogAction action, OperationLogOutcome outcome, String source, String target, String message) {
        log(providerId, action, outcome, source, target, message, "");
    }

    /**
     * Writes one entry to logService; detailsRef may be empty.
     */
    private void log(String providerId, OperationLogAction action, OperationLogOutcome outcome, String source, String target, String message, String detailsRef) {
        logService.log(providerId, action, outcome, source, target, message, detailsRef);
    }

    /**
     * Hands per-item logging of the timestamp result to OperationLogMapper with the timestamp
     * presentation; a null result logs nothing.
     */
    private void logTimestampResult(PanelLocation location, List<FileItem> targets, OperationResult result) {
        if (result == null) {
            return;
        }
        new OperationLogMapper(logService).logResult(
                OperationPresentation.forType(OperationType.TIMESTAMP),
                result,
                providerId(location),
                location,
                null,
                targets,
                detailsRef(location));
    }

    /**
     * A full failure and an aborted run both report failure; issues report the processed and
     * failed counts; otherwise only the processed count is reported.
     */
    private String timestampStatus(OperationResult result) {
        if (result == null) {
            return I18n.tr("status.ready");
        }
        if (result.isFullFailure() || result.aborted()) {
            return I18n.tr("status.timestamp_failed");
        }
        if (result.hasIssues()) {
            return I18n.tr("status.timestamp_completed_with_issues",
                    result.processedCount(),
                    result.failedCount());
        }
        return I18n.tr("status.timestamp_completed", result.processedCount());
    }

    /**
     * Items without an EntryRef, and a null item, are logged under the provider id "app".
     */
    private static String providerId(FileItem item) {
        return item == null || item.entry() == null ? "app" : item.entry().providerId();
    }

    private static String providerId(PanelLocation location) {
        return location == null ? "app" : location.providerId();
    }

    private static String detailsRef(EntryRef entry) {
        return entry == null ? "" : entry.provider().detailsRef(entry);
    }

    private static String detailsRef(PanelLocation location) {
        return location == null ? "" : location.provider().detailsRef(location);
    }

    /**
     * Joins with a single slash: ("/docs", "a.txt") gives "/docs/a.txt", ("/", "a.txt") gives
     * "/a.txt", and a blank base returns the name alone.
     */
    private static String joinPath(String base, String name) {
        if (base == null || base.isBlank()) {
            return name == null ? "" : name;
        }
        if (name == null || name.isBlank()) {
            return base;
        }
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    /**
     * As built by duplicateSearchTarget, exactly one of location and directoryItem is set;
     * displayPath is passed to the job runner.
     */
    private record DuplicateSearchTarget(PanelLocation location, FileItem directoryItem, String displayPath) {
    }

    /**
     * One side of a comparison: the item, its open viewer source and its display path.
     */
    private record PreparedCompareInput(
            FileItem item,
            ViewerSource source,
            String displayPath) {
        /**
         * Null sources are skipped and errors while closing are swallowed.
         */
        void close() {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                    // Source closing must not mask the original open/compare/display outcome.
                }
            }
        }
    }

    /**
     * Owns both prepared inputs after a successful summary; the display code calls closeNow on its
     * exit paths to release them.
     */
    private record PreparedInternalCompareSummary(
            PreparedCompareInput first,
            PreparedCompareInput second,
            TextCompareService.CompareSummary summary) {
        /**
         * Closes first and then second; each close swallows its own error, so the second close is
         * always attempted.
         */
        void closeNow() {
            first.close();
            second.close();
        }
    }

    private static String fileName(Path path) {
        if (path == null) {
            return null;
        }
        Path fileName = path.getFileName();
        return fileName == null ? path.toString() : fileName.toString();
    }

    private static String parentPath(Path path) {
        if (path == null || path.getParent() == null) {
            return "";
        }
        return path.getParent().toString();
    }

    /**
     * Path for display: the provider's display path when there is an entry, otherwise the local
     * path, otherwise the bare file name.
     */
    private static String safeDisplayPath(FileItem item) {
        if (item == null) {
            return "";
        }
        if (item.entry() != null) {
            return item.entry().provider().displayEntryPath(item.entry());
        }
        return item.path() == null ? item.fileName() : item.path().toString();
    }

    /**
     * Opens a path with the desktop; it can be replaced through the package-private constructors.
     */
    interface DesktopAdapter {
        /**
         * Shared default that uses the real desktop and platform detection.
         */
        DesktopAdapter SYSTEM = new SystemDesktopAdapter();

        boolean isOpenSupported();

        void open(Path path) throws IOException;
    }

    /**
     * Chooses how to open a path. On macOS a .command script goes to macCommandOpenAction; on
     * Windows an .exe, .com, .bat or .cmd file is started through the ExecutableLauncher; anything
     * else goes to the desktop open action. Every decision goes through injected suppliers and
     * actions.
     */
    static final class SystemDesktopAdapter implements DesktopAdapter {
        private final BooleanSupplier openSupportedSupplier;
        private final BooleanSupplier windowsSupplier;
        private final BooleanSupplier macSupplier;
        private final DesktopOpenAction desktopOpenAction;
        private final DesktopOpenAction macCommandOpenAction;
        private final ExecutableLauncher executableLauncher;

        /**
         * Production wiring: the AWT Desktop for the support check and for opening,
         * PlatformSupport for the operating system, /usr/bin/open for .command scripts, and
         * ExecutableLauncher.SYSTEM for executables.
         */
        SystemDesktopAdapter() {
            this(
                    () -> Desktop.isDesktopSupported()
                            && Desktop.getDesktop().isSupported(Desktop.Action.OPEN),
                    () -> Platform.current() == Platform.WINDOWS,
                    () -> Platform.current() == Platform.MAC,
                    path -> Desktop.getDesktop().open(path.toFile()),
                    SystemDesktopAdapter::openMacCommandScript,
                    ExecutableLauncher.SYSTEM);
        }

        /**
         * Turns the macOS branch off and uses the same action for both open paths.
         */
        SystemDesktopAdapter(
                BooleanSupplier openSupportedSupplier,
                BooleanSupplier windowsSupplier,
                DesktopOpenAction desktopOpenAction,
                ExecutableLauncher executableLauncher) {
            this(openSupportedSupplier, windowsSupplier, () -> false,
                    desktopOpenAction, desktopOpenAction, executableLauncher);
        }

        SystemDesktopAdapter(
                BooleanSupplier openSupportedSupplier,
                BooleanSupplier windowsSupplier,
                BooleanSupplier macSupplier,
                DesktopOpenAction desktopOpenAction,
                DesktopOpenAction macCommandOpenAction,
                ExecutableLauncher executableLauncher) {
            this.openSupportedSupplier = openSupportedSupplier;
            this.windowsSupplier = windowsSupplier;
            this.macSupplier = macSupplier;
            this.desktopOpenAction = desktopOpenAction;
            this.macCommandOpenAction = macCommandOpenAction;
            this.executableLauncher = executableLauncher;
        }

        @Override
        public boolean isOpenSupported() {
            return openSupportedSupplier.getAsBoolean();
        }

        @Override
        public void open(Path path) throws IOException {
            // The macOS check comes first, so on macOS a .command file never reaches the
            // executable check.
            if (macSupplier.getAsBoolean() && isMacCommandScript(path)) {
                macCommandOpenAction.open(path);
                return;
            }
            if (shouldLaunchWindowsExecutable(path)) {
                try {
                    executableLauncher.launch(path);
                } catch (IOException ex) {
                    // Wraps launch failures so openFailureMessage can recognize them and name the
                    // executable.
                    throw new ExecutableLaunchException(path, ex);
                }
                return;
            }
            desktopOpenAction.open(path);
        }

        private boolean shouldLaunchWindowsExecutable(Path path) {
            return windowsSupplier.getAsBoolean() && isWindowsExecutable(path);
        }

        /**
         * Case-insensitive suffix test: "SETUP.EXE" and "run.cmd" match, while "app.exe.txt" does
         * not.
         */
        private static boolean isWindowsExecutable(Path path) {
            if (path == null || path.getFileName() == null) {
                return false;
            }
            String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            return name.endsWith(".exe")
                    || name.endsWith(".com")
                    || isWindowsCommandScript(path);
        }

        private static boolean isWindowsCommandScript(Path path) {
            if (path == null || path.getFileName() == null) {
                return false;
            }
            String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            return name.endsWith(".bat") || name.endsWith(".cmd");
        }

        private static boolean isMacCommandScript(Path path) {
            return path != null
                    && path.getFileName() != null
                    && path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".command");
        }

        /**
         * Starts /usr/bin/open with the absolute, normalized path and does not wait for the
         * process to finish.
         */
        private static void openMacCommandScript(Path path) throws IOException {
            new ProcessBuilder(
                    "/usr/bin/open",
                    path.toAbsolutePath().normalize().toString())
                    .start();
        }
    }

    @FunctionalInterface
    interface DesktopOpenAction {
        void open(Path path) throws IOException;
    }

    /**
     * Starts an executable; the SYSTEM instance builds the process with
     * windowsExecutableProcessBuilder and starts it without waiting.
     */
    @FunctionalInterface
    interface ExecutableLauncher {
        ExecutableLauncher SYSTEM = path -> windowsExecutableProcessBuilder(path).start();

        void launch(Path path) throws IOException;
    }

    /**
     * Keeps the executable's path along with the original message and cause, so the error text can
     * name the program.
     */
    private static final class ExecutableLaunchException extends IOException {
        private final Path executable;

        private ExecutableLaunchException(Path executable, IOException cause) {
            super(cause == null ? null : cause.getMessage(), cause);
            this.executable = executable;
        }

        private Path executable() {
            return executable;
        }
    }

    /**
     * Local view of the operating system family from PlatformSupport, used for the open-path
     * decisions.
     */
    private enum Platform {
        WINDOWS,
        MAC,
        LINUX,
        OTHER;

        private static Platform current() {
            return switch (PlatformSupport.currentFamily()) {
                case WINDOWS -> WINDOWS;
                case MAC_OS -> MAC;
                case LINUX -> LINUX;
                case OTHER -> OTHER;
            };
        }
    }

    /**
     * When the executable has a parent directory, the process runs from it, so relative paths used
     * by the program resolve there.
     */
    static ProcessBuilder windowsExecutableProcessBuilder(Path path) {
        Path executable = path.toAbsolutePath().normalize();
        ProcessBuilder processBuilder = new ProcessBuilder(windowsExecutableLaunchCommand(executable));
        Path parent = executable.getParent();
        if (parent != null) {
            processBuilder.directory(parent.toFile());
        }
        return processBuilder;
    }

    /**
     * A .bat or .cmd file is started through cmd.exe /c start; anything else is run directly by
     * the given path.
     */
    static List<String> windowsExecutableLaunchCommand(Path executable) {
        if (SystemDesktopAdapter.isWindowsCommandScript(executable)) {
            // The empty title is mandatory so cmd.exe treats a quoted script path as a path, not a title.
            return List.of("cmd.exe", "/c", "start", "", executable.toString());
        }
        return List.of(executable.toString());
    }

    /**
     * Opens a terminal in a directory; UNSUPPORTED always fails with the not-supported message.
     */
    public interface TerminalLauncher {
        TerminalLauncher UNSUPPORTED = directory -> {
            throw new IOException(I18n.tr("error.open_terminal_not_supported"));
        };

        void openAt(Path directory) throws IOException;

        /**
         * Default for panel locations: only a location with a local path can be opened;
         * implementations may override this for other locations.
         */
        default void openAt(PanelLocation location) throws IOException {
            Path directory = location == null ? null : location.localPath();
            if (directory == null) {
                throw new IOException(I18n.tr("error.open_terminal_not_supported"));
            }
            openAt(directory);
        }
    }

    /**
     * Receives a loaded or newly created document along with a callback; the callback this
     * controller passes refreshes the panel.
     */
    @FunctionalInterface
    public interface TextEditorOpener {
        void open(EntryEditorDocument document, Runnable savedCallback);
    }

    /**
     * Builds a batch rename plan from the items and their sibling context; callers treat null as
     * cancelled.
     */
    @FunctionalInterface
    interface BatchRenamePrompter {
        BatchRenamePlan prompt(Component parent, List<FileItem> sourceItems, BatchRenamePlan.PeerContext peerContext);
    }

    /**
     * Counts and failures of one conversion run; the compact constructor turns null into an empty
     * list and stores an unmodifiable copy.
     */
    private record TextConversionBatchResult(
            int convertedCount,
            int unchangedCount,
            List<TextConversionFailure> failures) {
        private TextConversionBatchResult {
            failures = failures == null ? List.of() : List.copyOf(failures);
        }
    }

    private record TextConversionFailure(String fileName, String message) {
    }

    /**
     * Outcome of a rollback: the rows attempted, the number of failure details and the details
     * themselves.
     */
    private record BatchRenameRollbackResult(
            int attempted,
            int failed,
            List<String> failureDetails) {
        private static BatchRenameRollbackResult notNeeded() {
            return new BatchRenameRollbackResult(0, 0, List.of());
        }

        private static BatchRenameRollbackResult success(int attempted) {
            return new BatchRenameRollbackResult(attempted, 0, List.of());
        }

        /**
         * failed is the number of detail messages, not a count of rows; the no-location case gives
         * 1 however many rows were attempted.
         */
        private static BatchRenameRollbackResult failed(int attempted, List<String> failureDetails) {
            List<String> details = failureDetails == null ? List.of() : List.copyOf(failureDetails);
            return new BatchRenameRollbackResult(attempted, details.size(), details);
        }

        /**
         * notNeeded has attempted 0 and so is not successful; callers check attempted before
         * calling this.
         */
        private boolean successful() {
            return attempted > 0 && failed == 0;
        }
    }
}
