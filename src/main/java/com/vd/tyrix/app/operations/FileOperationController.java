/*
 * Turns panel actions (copy, move, in-place duplicate, delete, trash, restore, directory sync,
 * clipboard paste and drag-and-drop) into background jobs. Each entry point reads the active and
 * passive panels, checks location capabilities, validates the sources and asks for confirmation on
 * the calling thread. It then hands a unit of work to submitJob, which wraps it in a
 * FileOperationJobRunner queued on the ActivityJobManager. On completion the job logs the result,
 * can reselect transferred items in panels showing the destination, and can offer a retry limited
 * to the items the result marks for retry. Copy and cut store stable keys in an internal clipboard
 * and mirror the items to the system clipboard, tracking the latest export with three generation
 * counters so paste knows which clipboard to trust. All constructors chain into one full
 * constructor that substitutes defaults for null collaborators.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.DirectoryEntrySnapshot;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.operations.DirectorySyncPlanRow;
import com.vd.tyrix.operations.DirectorySyncPlanValidationService;
import com.vd.tyrix.operations.DirectorySyncPreviewStaleException;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.OperationCapability;
import com.vd.tyrix.operations.OperationCapabilityMatrix;
import com.vd.tyrix.operations.OperationProgressListener;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.volumes.VolumeOperationTracker;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Orchestrates copy, move, delete, and drop operations. It combines prompt
 * handling, clipboard state, system clipboard integration, background execution, and post-operation
 * refresh policy.
 */
public final class FileOperationController {

    /** Progress-dialog factory for unit tests that must not create a visible owned frame. */
    FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager,
            Consumer<String> statusSink,
            Executor systemClipboardExportExecutor,
            VolumeOperationTracker volumeOperationTracker,
            Supplier<OperationProgressDialogsView> operationDialogsFactory
    ) {
        // Delegates to the dialog-replaceable constructor with a selection policy that always
        // reselects transferred items; that chain passes a null limiter, so transfers end up
        // unlimited.
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                dialogs,
                refreshPanelsAction,
                errorHandler,
                operationLogService,
                clipboard,
                systemClipboard,
                activityJobManager,
                statusSink,
                systemClipboardExportExecutor,
                volumeOperationTracker,
                () -> true,
                operationDialogsFactory
        );
    }

    /**
     * One daemon thread shared by every controller built through a constructor that does not take
     * its own executor, so background clipboard exports from all of them run one at a time in
     * submission order.
     */
    private static final Executor SYSTEM_CLIPBOARD_EXPORT_EXECUTOR =
            Executors.newSingleThreadExecutor(new ClipboardExportThreadFactory());

    private final Component parent;
    private final JFrame parentFrame;
    private final Supplier<FilePanel> activePanelSupplier;
    private final Supplier<FilePanel> passivePanelSupplier;
    private final FileOperationPromptService dialogs;
    /**
     * Wraps the log service so each finished job records one entry with provider id, locations,
     * items and details reference.
     */
    private final OperationLogMapper logMapper;
    private final FileOperationClipboard clipboard;
    private final SystemFileClipboard systemClipboard;
    /**
     * Used only for pre-submission checks such as trash support and single-transfer validation;
     * the real work runs on the per-job virtual operations supplied by the runner.
     */
    private final OperationValidationService validationService;
    /**
     * Checks a sync plan inside the background work, immediately before synchronize runs.
     */
    private final DirectorySyncPlanValidationService directorySyncPlanValidationService =
            new DirectorySyncPlanValidationService();
    private final OperationMetadataResolver metadataResolver;
    private final ActivityJobManager activityJobManager;
    private final Runnable refreshPanelsAction;
    private final ActivityProgressExecutor.ErrorHandler errorHandler;
    private final Consumer<String> statusSink;
    private final Executor systemClipboardExportExecutor;
    private final VolumeOperationTracker volumeOperationTracker;
    private final Supplier<OperationProgressDialogsView> operationDialogsFactory;
    /**
     * Read each time a transfer completes, so a change to this setting affects the next completion
     * without rebuilding the controller.
     */
    private final BooleanSupplier selectTransferredItemsAfterOperationSupplier;
    private final TransferBandwidthLimiter bandwidthLimiter;
    /**
     * Incremented on every publish; the current value identifies the newest clipboard selection,
     * and older background exports compare against it to detect that they are stale.
     */
    private final AtomicLong clipboardExportGeneration = new AtomicLong();
    /**
     * Holds the generation whose background export is still running, or 0 when none; it only
     * counts as pending while it equals the current generation.
     */
    private final AtomicLong pendingClipboardExportGeneration = new AtomicLong();
    /**
     * Holds the generation whose export failed, or 0; paste falls back to the internal clipboard
     * only while this equals the current generation.
     */
    private final AtomicLong failedClipboardExportGeneration = new AtomicLong();
    /** Guards each store to the system clipboard together with its currency check. */
    private final Object clipboardStoreLock = new Object();

    /**
     * Public constructor without status output: messages are discarded, exports use the shared
     * daemon thread, and the tracker, selection policy, progress dialogs and limiter all take
     * their defaults.
     */
    public FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager
    ) {
        // Routes through the executor-taking constructor with a null tracker, which later becomes
        // a fresh VolumeOperationTracker.
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                dialogs,
                refreshPanelsAction,
                errorHandler,
                operationLogService,
                clipboard,
                systemClipboard,
                activityJobManager,
                message -> {
                },
                SYSTEM_CLIPBOARD_EXPORT_EXECUTOR,
                null
        );
    }

    /** Convenience constructor that enables opt-in system clipboard participation and background activity status. */
    public FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager,
            Consumer<String> statusSink
    ) {
        // Same chain as the shorter constructor, but status messages such as clipboard-export
        // progress reach the given sink.
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                dialogs,
                refreshPanelsAction,
                errorHandler,
                operationLogService,
                clipboard,
                systemClipboard,
                activityJobManager,
                statusSink,
                SYSTEM_CLIPBOARD_EXPORT_EXECUTOR,
                null
        );
    }

    /** Convenience constructor that enables coordinated transfer progress for related panels. */
    public FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager,
            Consumer<String> statusSink,
            VolumeOperationTracker volumeOperationTracker
    ) {
        // Passes the caller's tracker so jobs can coordinate progress for panels on the same
        // volumes; the remaining collaborators take their defaults.
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                dialogs,
                refreshPanelsAction,
                errorHandler,
                operationLogService,
                clipboard,
                systemClipboard,
                activityJobManager,
                statusSink,
                SYSTEM_CLIPBOARD_EXPORT_EXECUTOR,
                volumeOperationTracker
        );
    }

    /** Convenience constructor with a configurable post-operation selection policy. */
    public FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager,
            Consumer<String> statusSink,
            VolumeOperationTracker volumeOperationTracker,
            BooleanSupplier selectTransferredItemsAfterOperationSupplier
    ) {
        // Passes a null limiter, which the full constructor replaces with
        // TransferBandwidthLimiter.unlimited().
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                dialogs,
                refreshPanelsAction,
                errorHandler,
                operationLogService,
                clipboard,
                systemClipboard,
                activityJobManager,
                statusSink,
                volumeOperationTracker,
                selectTransferredItemsAfterOperationSupplier,
                null
        );
    }

    /** Constructor with the opt-in global transfer-rate limiter. */
    public FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager,
            Consumer<String> statusSink,
            VolumeOperationTracker volumeOperationTracker,
            BooleanSupplier selectTransferredItemsAfterOperationSupplier,
            TransferBandwidthLimiter bandwidthLimiter
    ) {
        // Fills in the shared export executor and real OperationProgressDialogs before reaching
        // the full constructor.
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                dialogs,
                refreshPanelsAction,
                errorHandler,
                operationLogService,
                clipboard,
                systemClipboard,
                activityJobManager,
                statusSink,
                SYSTEM_CLIPBOARD_EXPORT_EXECUTOR,
                volumeOperationTracker,
                selectTransferredItemsAfterOperationSupplier,
                OperationProgressDialogs::new,
                bandwidthLimiter
        );
    }

    /** Full constructor for tests and controllers that need external clipboard and status integration. */
    FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager,
            Consumer<String> statusSink,
            Executor systemClipboardExportExecutor,
            VolumeOperationTracker volumeOperationTracker
    ) {
        // Keeps the caller's executor, fixes reselection to always on and uses real progress
        // dialogs.
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                dialogs,
                refreshPanelsAction,
                errorHandler,
                operationLogService,
                clipboard,
                systemClipboard,
                activityJobManager,
                statusSink,
                systemClipboardExportExecutor,
                volumeOperationTracker,
                () -> true,
                OperationProgressDialogs::new
        );
    }

    /** Full constructor including replaceable dialogs for Swing regression tests. */
    FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager,
            Consumer<String> statusSink,
            Executor systemClipboardExportExecutor,
            VolumeOperationTracker volumeOperationTracker,
            BooleanSupplier selectTransferredItemsAfterOperationSupplier,
            Supplier<OperationProgressDialogsView> operationDialogsFactory
    ) {
        // Adds only the null limiter, so tests that swap dialogs still run transfers without rate
        // limiting.
        this(
                parent,
                activePanelSupplier,
                passivePanelSupplier,
                dialogs,
                refreshPanelsAction,
                errorHandler,
                operationLogService,
                clipboard,
                systemClipboard,
                activityJobManager,
                statusSink,
                systemClipboardExportExecutor,
                volumeOperationTracker,
                selectTransferredItemsAfterOperationSupplier,
                operationDialogsFactory,
                null
        );
    }

    /** Full constructor with every collaborator, including bandwidth limiting. */
    FileOperationController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            FileOperationPromptService dialogs,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationLogService operationLogService,
            FileOperationClipboard clipboard,
            SystemFileClipboard systemClipboard,
            ActivityJobManager activityJobManager,
            Consumer<String> statusSink,
            Executor systemClipboardExportExecutor,
            VolumeOperationTracker volumeOperationTracker,
            BooleanSupplier selectTransferredItemsAfterOperationSupplier,
            Supplier<OperationProgressDialogsView> operationDialogsFactory,
            TransferBandwidthLimiter bandwidthLimiter
    ) {
        this.parent = parent;
        // Only a JFrame parent becomes the owner frame; any other component leaves it null, and
        // each job runner receives that null owner.
        this.parentFrame = parent instanceof JFrame frame ? frame : null;
        this.activePanelSupplier = activePanelSupplier;
        this.passivePanelSupplier = passivePanelSupplier;
        this.dialogs = dialogs;
        // Every optional collaborator is replaced by a no-op or fresh default here, so the rest of
        // the class calls them without null checks.
        this.refreshPanelsAction = refreshPanelsAction == null ? () -> {
        } : refreshPanelsAction;
        this.errorHandler = errorHandler == null ? (title, ex) -> {
        } : errorHandler;
        this.logMapper = new OperationLogMapper(operationLogService);
        this.clipboard = clipboard == null ? new FileOperationClipboard() : clipboard;
        this.systemClipboard = systemClipboard == null ? new SystemFileClipboard() : systemClipboard;
        // This VirtualFileOperations reports to a no-op listener because it serves validation
        // queries only, never progress-bearing work.
        this.validationService = new OperationValidationService(new VirtualFileOperations(com.vd.tyrix.operations.OperationProgressListener.noOp()));
        this.metadataResolver = new OperationMetadataResolver();
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
        this.statusSink = statusSink == null ? message -> {
        } : statusSink;
        // Without an executor the export runs inline through Runnable::run, so
        // publishSelectionToSystemClipboard finishes materializing and storing before it returns.
        this.systemClipboardExportExecutor = systemClipboardExportExecutor == null
                ? Runnable::run
                : systemClipboardExportExecutor;
        this.volumeOperationTracker = volumeOperationTracker == null
                ? new VolumeOperationTracker()
                : volumeOperationTracker;
        this.operationDialogsFactory = operationDialogsFactory == null
                ? OperationProgressDialogs::new
                : operationDialogsFactory;
        this.selectTransferredItemsAfterOperationSupplier = selectTransferredItemsAfterOperationSupplier == null
                ? () -> true
                : selectTransferredItemsAfterOperationSupplier;
        // A null limiter means no rate limit rather than a missing collaborator.
        this.bandwidthLimiter = bandwidthLimiter == null ? TransferBandwidthLimiter.unlimited() : bandwidthLimiter;
    }

    /** Runs copy for the active panel selection to the passive panel directory. */
    public void runCopy() {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.COPY);
        FilePanel activePanel = activePanelSupplier.get();
        FilePanel passivePanel = passivePanelSupplier.get();
        // A missing passive panel is not checked here; panelLocationSupports reports it as
        // unsupported, which produces the read-only warning below.
        if (activePanel == null) {
            return;
        }
        List<FileItem> sourceItems = activePanel.getOperationTargetItems();
        // Source exportability is checked before the destination, so an unexportable selection
        // reports its own message even when the target is read-only.
        if (!validateExportableSources(sourceItems, presentation.errorTitle())) {
            return;
        }
        if (!panelLocationSupports(passivePanel, OperationCapability.TRANSFER_TARGET)) {
            showReadOnlyLocationWarning(presentation.dialogTitle());
            return;
        }
        PanelLocation destination = passivePanel.getCurrentLocation();
        // A null decision means the user cancelled the prompt; nothing is queued.
        FileOperationPromptService.EntryCopyMoveDecision decision =
                dialogs.confirmCopyOrMove(parent, OperationType.COPY, sourceItems, destination);
        if (decision == null) {
            return;
        }
        // When exactly one item was selected and the prompt returned a new name, the item is
        // rebuilt under that name; otherwise the original list passes through.
        List<FileItem> operationItems = remapSingleTarget(sourceItems, decision);
        // Validation uses the directory chosen in the prompt, which may differ from the passive
        // panel's location.
        if (!prevalidateSingleTransfer(OperationType.COPY, operationItems, decision.destinationDirectory())) {
            return;
        }
        // The source location comes from the active panel and is used only for logging and
        // affected-path tracking; the completion callback does nothing extra.
        submitTransferJob(
                OperationType.COPY,
                operationItems,
                activePanel.getCurrentLocation(),
                decision.destinationDirectory(),
                true,
                result -> {
                }
        );
    }

    /** Duplicates the current selection in its source folder using auto-generated unique names. */
    public void runDuplicateInPlace() {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.COPY);
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel == null) {
            return;
        }
        // Duplicates land in the same folder they come from, so that folder must accept transfers.
        PanelLocation destination = activePanel.getCurrentLocation();
        List<FileItem> sourceItems = activePanel.getOperationTargetItems();
        if (!validateExportableSources(sourceItems, presentation.errorTitle())) {
            return;
        }
        if (!locationSupports(destination, OperationCapability.TRANSFER_TARGET)) {
            showReadOnlyLocationWarning(presentation.dialogTitle());
            return;
        }
        List<FileItem> operationItems;
        try {
            // The generator assigns each item a name that does not collide in the destination; an
            // I/O or runtime failure aborts before any job is queued.
            operationItems = InPlaceDuplicateNameGenerator.remapTargets(sourceItems, destination);
        } catch (IOException | RuntimeException ex) {
            // Falls back to the localized unknown-error text when the exception has no message or
            // only whitespace.
            String message = ex.getMessage() == null || ex.getMessage().isBlank()
                    ? com.vd.tyrix.i18n.I18n.tr("error.unknown_error") : ex.getMessage();
            dialogs.showMessage(parent, message, presentation.errorTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Checks the renamed items, not the originals, since the new names are what will be
        // created.
        if (!prevalidateSingleTransfer(OperationType.COPY, operationItems, destination)) {
            return;
        }
        submitTransferJob(
                OperationType.COPY,
                operationItems,
                activePanel.getCurrentLocation(),
                destination,
                true,
                result -> {
                }
        );
    }

    /** Runs move for the active panel selection to the passive panel directory. */
    public void runMove() {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.MOVE);
        FilePanel activePanel = activePanelSupplier.get();
        FilePanel passivePanel = passivePanelSupplier.get();
        // A null active panel also fails this check, so a move without a panel shows the read-only
        // warning instead of returning silently as copy does.
        if (!panelLocationSupports(activePanel, OperationCapability.MOVE_SOURCE)) {
            showReadOnlyLocationWarning(presentation.dialogTitle());
            return;
        }
        // Both ends are checked before the selection is read: the source must allow moving out and
        // the destination must accept transfers.
        if (!panelLocationSupports(passivePanel, OperationCapability.TRANSFER_TARGET)) {
            showReadOnlyLocationWarning(presentation.dialogTitle());
            return;
        }
        // Safe to dereference here because the capability check above returned false for a null
        // panel.
        List<FileItem> sourceItems = activePanel.getOperationTargetItems();
        if (!validateExportableSources(sourceItems, presentation.errorTitle())) {
            return;
        }
        PanelLocation destination = passivePanel.getCurrentLocation();
        FileOperationPromptService.EntryCopyMoveDecision decision =
                dialogs.confirmCopyOrMove(parent, OperationType.MOVE, sourceItems, destination);
        if (decision == null) {
            return;
        }
        List<FileItem> operationItems = remapSingleTarget(sourceItems, decision);
        if (!prevalidateSingleTransfer(OperationType.MOVE, operationItems, decision.destinationDirectory())) {
            return;
        }
        submitTransferJob(
                OperationType.MOVE,
                operationItems,
                activePanel.getCurrentLocation(),
                decision.destinationDirectory(),
                true,
                result -> {
                }
        );
    }

    /** Deletes current selection with confirmation. */
    public void runDelete() {
        // Ordinary delete lets runDelete choose trash or permanent removal from the location and
        // items.
        runDelete(false);
    }

    /**
     * Checks the operation matrix for native trash before surfaces enable or expose the action.
     *
     * @param sourceItems current panel-relative targets
     * @return {@code true} only when every target can use the native trash backend
     */
    public boolean canMoveItemsToTrash(List<FileItem> sourceItems) {
        // Null becomes an empty list and the input is copied, so the answer cannot change because
        // the caller mutates its list during the check.
        List<FileItem> operationItems = sourceItems == null ? List.of() : List.copyOf(sourceItems);
        return validationService.canMoveToTrash(operationItems);
    }

    /**
     * Moves targets to the native recoverable trash with a compact confirmation.
     *
     * @param sourceItems current panel-relative targets
     * @return {@code true} when a trash job was accepted
     */
    public boolean runMoveItemsToTrash(List<FileItem> sourceItems) {
        return runMoveItemsToTrash(sourceItems, true);
    }

    /**
     * Moves targets to native trash with optional confirmation.
     *
     * @param sourceItems current panel-relative targets
     * @param confirm whether to show a compact trash confirmation
     * @return {@code true} when a trash job was accepted
     */
    public boolean runMoveItemsToTrash(List<FileItem> sourceItems, boolean confirm) {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.DELETE);
        // Copies the selection once; the same immutable list is validated, counted in the prompt
        // and handed to the job.
        List<FileItem> operationItems = sourceItems == null ? List.of() : List.copyOf(sourceItems);
        if (operationItems.isEmpty()) {
            dialogs.showMessage(
                    parent,
                    I18n.tr("error.no_selection"),
                    presentation.dialogTitle(),
                    JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        // Every target must support native trash; a single unsupported item blocks the whole
        // request.
        if (!validationService.canMoveToTrash(operationItems)) {
            dialogs.showMessage(
                    parent,
                    I18n.tr("error.trash_not_supported"),
                    presentation.dialogTitle(),
                    JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        // With confirm false the job is queued immediately; when the prompt is declined the method
        // returns false and nothing is queued.
        if (confirm && !dialogs.confirmDeleteCount(parent, operationItems.size(), true)) {
            return false;
        }
        // No source location is passed, so affected paths come only from the items, and
        // deleteToTrash true makes the job run without a progress bar.
        submitDeleteJob(operationItems, null, true);
        return true;
    }

    /** Stores current selection into the internal clipboard and optionally mirrors it to the system clipboard. */
    public void copySelectionToClipboard() {
        captureSelectionToClipboard(OperationType.COPY, I18n.tr("dialog.copy_title"));
    }

    /** Stores current selection into the internal clipboard as a move operation and optionally mirrors it to the system clipboard. */
    public void cutSelectionToClipboard() {
        captureSelectionToClipboard(OperationType.MOVE, I18n.tr("dialog.move_title"));
    }

    /** Reports whether a paste request is known to have something to try. */
    public boolean canPasteFromClipboard() {
        // While our own export is still running the system clipboard may not yet hold it, so the
        // internal selection decides as long as it can still be resolved.
        if (isClipboardExportPending() && clipboard.canResolveCurrentContents()) {
            return true;
        }
        // The checks mirror resolveClipboardSelection step by step so that the paste action is
        // enabled exactly when resolving can return something.
        if (!systemClipboard.isAvailable()) {
            return clipboard.hasContents();
        }
        // When this application owns the system clipboard, its contents are the internal
        // selection, so the internal state is authoritative.
        if (systemClipboard.isOwnedByTyrix()) {
            return clipboard.hasContents();
        }
        // Foreign contents are assumed pasteable; whether they really resolve to files is only
        // learned at paste time.
        if (systemClipboard.hasContents()) {
            return true;
        }
        // A failed export left the system clipboard without our selection, so the internal
        // selection remains usable if it still resolves.
        return isClipboardExportFailed() && clipboard.canResolveCurrentContents();
    }

    /** Pastes current clipboard content to the active panel directory. */
    public void pasteClipboardToActivePanel() {
        OperationPresentation copyPresentation = OperationPresentation.forType(OperationType.COPY);
        OperationPresentation movePresentation = OperationPresentation.forType(OperationType.MOVE);
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel == null) {
            return;
        }
        // Rejects read-only targets before touching either clipboard, so a failed paste never
        // consumes or clears anything.
        if (!panelLocationSupports(activePanel, OperationCapability.TRANSFER_TARGET)) {
            showReadOnlyLocationWarning(copyPresentation.dialogTitle());
            return;
        }
        FileOperationClipboard.ResolvedSelection selection;
        try {
            // Reading the system clipboard can fail; its message is shown as an error and no job
            // is queued.
            selection = resolveClipboardSelection();
        } catch (IOException ex) {
            dialogs.showMessage(parent, ex.getMessage(), copyPresentation.errorTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A null selection means neither clipboard offered anything usable.
        if (selection == null || selection.items().isEmpty()) {
            dialogs.showMessage(
                    parent,
                    I18n.tr("error.clipboard_empty"),
                    copyPresentation.dialogTitle(),
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        // Only internal selections can be MOVE; external ones are always COPY with no source
        // location, so this check never applies to them.
        if (selection.type() == OperationType.MOVE
                && !locationSupports(selection.sourceLocation(), OperationCapability.MOVE_SOURCE)) {
            showReadOnlyLocationWarning(movePresentation.dialogTitle());
            return;
        }

        PanelLocation destination = activePanel.getCurrentLocation();
        // Goes through executeTransfer, which repeats destination and source validation because
        // clipboard contents may be stale.
        executeTransfer(selection.type(), selection.items(), selection.sourceLocation(), destination, true, result -> {
            // A cut is cleared only after a move that finished without issues, so a partial
            // failure leaves the selection available for another paste; copies are never cleared.
            if (selection.type() == OperationType.MOVE && !result.hasIssues()) {
                clipboard.clear();
            }
        });
    }

    /** Executes a transfer initiated by file-list drag-and-drop. */
    public void runDrop(PanelLocation sourceLocation, List<FileItem> sourceItems, PanelLocation destination, boolean move) {
        // Drag-and-drop has no confirmation prompt; validation in executeTransfer is the only gate
        // before the job is queued.
        executeTransfer(
                move ? OperationType.MOVE : OperationType.COPY,
                sourceItems,
                sourceLocation,
                destination,
                true,
                result -> {
                }
        );
    }

    /** Runs a prepared directory synchronization plan in the common background job runner. */
    public boolean runDirectorySync(DirectorySyncPlan plan) {
        return runDirectorySync(plan, null);
    }

    /** Runs a prepared directory synchronization, offering a recompare when the preview turned out stale. */
    public boolean runDirectorySync(DirectorySyncPlan plan, Runnable recompareHandler) {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.SYNC);
        // With no plan or no planned changes the prompt service still receives the plan, its
        // answer is ignored, and nothing runs.
        if (plan == null || plan.summary().plannedChanges() <= 0) {
            dialogs.confirmDirectorySync(parent, plan);
            return false;
        }
        PanelLocation sourceRoot = plan.sourceRoot();
        PanelLocation targetRoot = plan.targetRoot();
        if (sourceRoot == null || targetRoot == null) {
            dialogs.showMessage(
                    parent,
                    I18n.tr("error.invalid_destination"),
                    presentation.dialogTitle(),
                    JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        // Every sync writes into the target root, so it must accept transfers before anything else
        // is checked.
        if (!locationSupports(targetRoot, OperationCapability.TRANSFER_TARGET)) {
            showReadOnlyLocationWarning(presentation.dialogTitle());
            return false;
        }
        // Deletion support is demanded only when the plan actually deletes something; a plan with
        // zero deletions passes even on a target that cannot delete.
        if (plan.summary().deletions() > 0 && !locationSupports(targetRoot, OperationCapability.DELETE_SOURCE)) {
            showReadOnlyLocationWarning(presentation.dialogTitle());
            return false;
        }
        if (!dialogs.confirmDirectorySync(parent, plan)) {
            return false;
        }
        // The conflict resolver is created here on the calling thread, unlike transfer jobs, which
        // create theirs inside the background work.
        EntryConflictResolver conflictResolver = dialogs.createEntryConflictResolver(parent);
        // These items, taken from the source side of each planned change, drive both the
        // affected-path set and the log entry.
        List<FileItem> sourceItems = syncSourceItems(plan);
        String detailsRef = syncDetailsRef(plan);
        submitJob(
                presentation,
                true,
                affectedLocalPaths(sourceItems, sourceRoot, targetRoot),
                resources -> {
                    // Progress is attached before validation so the runner's progress view is
                    // connected before any work starts.
                    resources.executor().attachProgressOperations(resources.virtualOperations());
                    // Validating inside the work means an exception thrown here reaches
                    // directorySyncErrorHandler, which treats DirectorySyncPreviewStaleException
                    // specially.
                    directorySyncPlanValidationService.validate(plan);
                    return resources.virtualOperations().synchronize(plan, conflictResolver);
                },
                result -> logMapper.logResult(
                        presentation,
                        result,
                        syncProviderId(plan),
                        sourceRoot,
                        targetRoot,
                        sourceItems,
                        detailsRef
                ),
                directorySyncErrorHandler(recompareHandler)
        );
        // True means the job was queued, not that the synchronization succeeded.
        return true;
    }

    /** Deletes selected items permanently after confirmation, bypassing native trash. */
    public void runPermanentDelete() {
        runDelete(true);
    }

    /** Restores selected items from trash into their original paths. */
    public void runRestoreFromTrash() {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.RESTORE);
        FilePanel activePanel = activePanelSupplier.get();
        // A missing panel is treated as an empty selection and produces the no-selection warning.
        List<FileItem> sourceItems = activePanel == null ? List.of() : activePanel.getOperationTargetItems();
        if (sourceItems.isEmpty()) {
            dialogs.showMessage(
                    parent,
                    I18n.tr("error.no_selection"),
                    presentation.dialogTitle(),
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        try {
            // Any item that cannot be restored blocks the request; the localized message is shown
            // instead of the exception text.
            OperationCapabilityMatrix.requireRestoreSources(sourceItems);
        } catch (IOException ex) {
            dialogs.showMessage(
                    parent,
                    I18n.tr("error.trash_restore_not_supported"),
                    presentation.dialogTitle(),
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        if (!dialogs.confirmRestoreFromTrashCount(parent, sourceItems.size())) {
            return;
        }
        // The panel location is passed only for logging and affected-path tracking; each item's
        // restore target comes from its provider.
        submitRestoreJob(sourceItems, activePanel == null ? null : activePanel.getCurrentLocation());
    }

    private void runDelete(boolean permanently) {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.DELETE);
        FilePanel activePanel = activePanelSupplier.get();
        // A null panel also fails this check, so it surfaces as the read-only warning.
        if (!panelLocationSupports(activePanel, OperationCapability.DELETE_SOURCE)) {
            showReadOnlyLocationWarning(presentation.dialogTitle());
            return;
        }
        List<FileItem> sourceItems = activePanel.getOperationTargetItems();
        // Permanent delete always bypasses trash; otherwise the validation service decides from
        // the location and items, and the prompt is told which mode applies.
        boolean deleteToTrash = !permanently
                && validationService.shouldDeleteToTrash(activePanel.getCurrentLocation(), sourceItems);
        if (!dialogs.confirmDeleteCount(parent, sourceItems.size(), deleteToTrash)) {
            return;
        }
        // Trash deletes run without a progress bar because submitDeleteJob passes the negation of
        // deleteToTrash.
        submitDeleteJob(sourceItems, activePanel.getCurrentLocation(), deleteToTrash);
    }

    private void captureSelectionToClipboard(OperationType type, String title) {
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel == null) {
            return;
        }
        // Copying needs no source capability, but cutting requires the location to allow moving
        // items out.
        if (type == OperationType.MOVE
                && !panelLocationSupports(activePanel, OperationCapability.MOVE_SOURCE)) {
            showReadOnlyLocationWarning(title);
            return;
        }
        List<FileItem> sourceItems = activePanel.getOperationTargetItems();
        if (sourceItems.isEmpty()) {
            dialogs.showMessage(parent, I18n.tr("error.no_selection"), title, JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (!validateExportableSources(sourceItems, title)) {
            return;
        }
        // Only stable keys are stored, so a later paste re-resolves them against what currently
        // exists rather than reusing these FileItem objects.
        clipboard.store(type, activePanel.getCurrentLocation(), sourceItems.stream().map(FileItem::stableKey).toList());
        // Publishing runs after the internal store so both clipboards describe the same selection.
        publishSelectionToSystemClipboard(sourceItems);
    }

    private FileOperationClipboard.ResolvedSelection resolveClipboardSelection() throws IOException {
        // Must follow the same order as canPasteFromClipboard; reordering these branches would let
        // the paste action be enabled while paste finds nothing.
        if (isClipboardExportPending() && clipboard.canResolveCurrentContents()) {
            return clipboard.resolveSelection();
        }
        if (!systemClipboard.isAvailable()) {
            return clipboard.resolveSelection();
        }
        if (systemClipboard.isOwnedByTyrix() && clipboard.canResolveCurrentContents()) {
            return clipboard.resolveSelection();
        }
        List<FileItem> externalItems;
        try {
            // Reads foreign clipboard contents; a failure falls back to the internal selection
            // only when our own export failed, and is otherwise rethrown to the paste action.
            externalItems = systemClipboard.resolveSelection();
        } catch (IOException ex) {
            if (isClipboardExportFailed() && clipboard.canResolveCurrentContents()) {
                return clipboard.resolveSelection();
            }
            throw ex;
        }
        if (!externalItems.isEmpty()) {
            // External files are always pasted as a copy with an unknown source location, so a cut
            // from another application never deletes its originals here.
            return new FileOperationClipboard.ResolvedSelection(OperationType.COPY, null, externalItems);
        }
        if (isClipboardExportFailed() && clipboard.canResolveCurrentContents()) {
            return clipboard.resolveSelection();
        }
        // Null tells the caller both clipboards are empty or unresolvable.
        return null;
    }

    /** Exports selections that need materialization in the background; others are stored immediately. */
    void publishSelectionToSystemClipboard(List<FileItem> sourceItems) {
        // Incrementing first makes any export still running stale. Example: publish A gets
        // generation 1 and sets pending to 1; publish B increments to 2 and resets pending to 0,
        // so A's worker later sees isCurrentClipboardExport(1) as false and discards its paths.
        long generation = clipboardExportGeneration.incrementAndGet();
        // Clearing both markers ensures an earlier pending or failed state never applies to the
        // new selection.
        pendingClipboardExportGeneration.set(0L);
        failedClipboardExportGeneration.set(0L);
        // Without a system clipboard the generation still advances, but pending and failed stay 0,
        // so paste relies on the internal clipboard alone.
        if (!systemClipboard.isAvailable()) {
            return;
        }
        // Items that need no materialization are stored synchronously under the same lock the
        // background exporter uses for its currency check and store.
        if (!systemClipboard.requiresMaterialization(sourceItems)) {
            try {
                synchronized (clipboardStoreLock) {
                    systemClipboard.store(sourceItems);
                }
            } catch (IOException ignored) {
                // Marks this generation failed so canPasteFromClipboard and paste fall back to the
                // internal selection.
                markClipboardExportFailed(generation);
                statusSink.accept(I18n.tr("status.clipboard_export_failed"));
            }
            return;
        }
        // Pending is set before the task is queued so that the worker's currency check sees its
        // own generation.
        pendingClipboardExportGeneration.set(generation);
        statusSink.accept(I18n.tr("status.clipboard_export_preparing"));
        systemClipboardExportExecutor.execute(() -> exportSystemClipboardInBackground(generation, sourceItems));
    }

    private void exportSystemClipboardInBackground(long generation, List<FileItem> sourceItems) {
        SystemFileClipboard.MaterializedPaths materializedPaths = null;
        try {
            // Materialization runs outside the lock because it can be slow; only the staleness
            // check and the store are serialized.
            materializedPaths = systemClipboard.materializePaths(sourceItems);
            synchronized (clipboardStoreLock) {
                // Because this check and the store share the lock with synchronous stores, and
                // publish advances the generation before its own store, an older export cannot
                // store after a newer synchronous store.
                if (!isCurrentClipboardExport(generation)) {
                    // A stale result is released and nothing is stored.
                    materializedPaths.close();
                    return;
                }
                systemClipboard.storeMaterializedPaths(materializedPaths);
            }
            // After a successful store the system clipboard holds the paths, so the local
            // reference is dropped to keep the finally block from closing them.
            materializedPaths = null;
            // Reports ready only if this generation is still the pending one; a newer publish has
            // already reset pending, so no stale message appears.
            if (pendingClipboardExportGeneration.compareAndSet(generation, 0L)) {
                statusSink.accept(I18n.tr("status.clipboard_export_ready"));
            }
        } catch (IOException ex) {
            // Failures of superseded exports are ignored; only the current pending export becomes
            // failed and reports a status.
            if (pendingClipboardExportGeneration.compareAndSet(generation, 0L)) {
                markClipboardExportFailed(generation);
                statusSink.accept(I18n.tr("status.clipboard_export_failed"));
            }
        } finally {
            if (materializedPaths != null) {
                materializedPaths.close();
            }
        }
    }

    /**
     * Pending counts only while it equals the current generation, so a leftover value from an
     * older selection reads as not pending.
     */
    private boolean isClipboardExportPending() {
        long pendingGeneration = pendingClipboardExportGeneration.get();
        return pendingGeneration != 0L && pendingGeneration == clipboardExportGeneration.get();
    }

    /**
     * True only while this generation is both the newest selection and the one still awaiting
     * export.
     */
    private boolean isCurrentClipboardExport(long generation) {
        return clipboardExportGeneration.get() == generation
                && pendingClipboardExportGeneration.get() == generation;
    }

    /**
     * Example: failed is 3 but a new copy advanced the generation to 4, so this returns false and
     * paste no longer falls back on the strength of the old failure.
     */
    private boolean isClipboardExportFailed() {
        long failedGeneration = failedClipboardExportGeneration.get();
        return failedGeneration != 0L && failedGeneration == clipboardExportGeneration.get();
    }

    /**
     * Failures of older generations are dropped so they cannot mark the newer selection as failed.
     */
    private void markClipboardExportFailed(long generation) {
        if (clipboardExportGeneration.get() == generation) {
            failedClipboardExportGeneration.set(generation);
        }
    }

    private void executeTransfer(
            OperationType type,
            List<FileItem> sourceItems,
            PanelLocation sourceLocation,
            PanelLocation destination,
            boolean showProgressBar,
            java.util.function.Consumer<OperationResult> afterCompletion
    ) {
        OperationPresentation presentation = OperationPresentation.forType(type);
        // Paste and drop enter here without a confirmation prompt, so emptiness, destination,
        // capability, exportability and single-item rules are all checked in this order.
        if (sourceItems == null || sourceItems.isEmpty()) {
            dialogs.showMessage(parent, I18n.tr("error.no_selection"), presentation.dialogTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (destination == null) {
            dialogs.showMessage(parent, I18n.tr("error.invalid_destination"), presentation.dialogTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (!locationSupports(destination, OperationCapability.TRANSFER_TARGET)) {
            showReadOnlyLocationWarning(presentation.dialogTitle());
            return;
        }
        if (!validateExportableSources(sourceItems, presentation.errorTitle())) {
            return;
        }
        if (!prevalidateSingleTransfer(type, sourceItems, destination)) {
            return;
        }
        submitTransferJob(type, sourceItems, sourceLocation, destination, showProgressBar, afterCompletion);
    }

    private void submitTransferJob(
            OperationType type,
            List<FileItem> sourceItems,
            PanelLocation sourceLocation,
            PanelLocation destination,
            boolean showProgressBar,
            java.util.function.Consumer<OperationResult> afterCompletion
    ) {
        OperationPresentation presentation = OperationPresentation.forType(type);
        // Copied once so the background work, logging and retry all see the same immutable list
        // regardless of what the caller does with its own.
        List<FileItem> operationItems = sourceItems == null ? List.of() : List.copyOf(sourceItems);
        // Retries pass this wrapped completion back in, so the no-op default is applied only once.
        java.util.function.Consumer<OperationResult> completion = afterCompletion == null ? result -> {
        } : afterCompletion;
        submitJob(
                presentation,
                showProgressBar,
                affectedLocalPaths(operationItems, sourceLocation, destination),
                resources -> {
            // Progress must be attached to the job's own operations before copy or move starts
            // reporting.
            resources.executor().attachProgressOperations(resources.virtualOperations());
            // The conflict resolver is created when the job runs, inside the work, rather than at
            // submission.
            EntryConflictResolver conflictResolver = dialogs.createEntryConflictResolver(parent);
            // Only MOVE moves; every other type passed in, in practice COPY, performs a copy.
            return type == OperationType.MOVE
                    ? resources.virtualOperations().move(operationItems, destination, conflictResolver)
                    : resources.virtualOperations().copy(operationItems, destination, conflictResolver);
        },
                result -> {
            // Logging happens first, then selection, then the caller's completion, so a paste-cut
            // clears the clipboard only after the destination selection has been applied.
            logMapper.logResult(
                    presentation,
                    result,
                    metadataResolver.providerIdForTransfer(operationItems, destination),
                    sourceLocation,
                    destination,
                    operationItems,
                    metadataResolver.detailsRefForTransfer(operationItems, destination)
            );
            applyPostTransferSelection(result, destination);
            completion.accept(result);
        },
                errorHandler,
                result -> retryTransferAction(type, operationItems, sourceLocation, destination, showProgressBar, completion, result)
        );
    }

    private Runnable retryTransferAction(
            OperationType type,
            List<FileItem> sourceItems,
            PanelLocation sourceLocation,
            PanelLocation destination,
            boolean showProgressBar,
            java.util.function.Consumer<OperationResult> afterCompletion,
            OperationResult result
    ) {
        // Null returned below tells the summary dialog not to offer a retry.
        List<FileItem> retryItems = retryItemsFor(result, sourceItems);
        if (retryItems.isEmpty()) {
            return null;
        }
        // A retry reuses the same locations, progress setting and completion, so a retried
        // paste-cut can still clear the clipboard once it finishes cleanly.
        return () -> submitTransferJob(type, retryItems, sourceLocation, destination, showProgressBar, afterCompletion);
    }

    private void submitDeleteJob(List<FileItem> sourceItems, PanelLocation sourceLocation, boolean deleteToTrash) {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.DELETE);
        List<FileItem> operationItems = sourceItems == null ? List.of() : List.copyOf(sourceItems);
        // Permanent deletes show a progress bar; trash deletes do not.
        submitJob(
                presentation,
                !deleteToTrash,
                affectedLocalPaths(operationItems, sourceLocation, null),
                resources -> {
            resources.executor().attachProgressOperations(resources.virtualOperations());
            // The same flag chosen before confirmation decides trash versus permanent removal
            // here, so the job matches what the prompt told the user.
            return resources.virtualOperations().delete(operationItems, deleteToTrash);
        },
                result -> logMapper.logResult(
                        presentation,
                        result,
                        metadataResolver.sourceProviderId(operationItems),
                        sourceLocation,
                        null,
                        operationItems,
                        metadataResolver.detailsRefForEntries(operationItems)
                ),
                errorHandler,
                result -> retryDeleteAction(operationItems, sourceLocation, deleteToTrash, result)
        );
    }

    private Runnable retryDeleteAction(
            List<FileItem> sourceItems,
            PanelLocation sourceLocation,
            boolean deleteToTrash,
            OperationResult result
    ) {
        // A retry keeps the original trash-or-permanent mode, so the prompt's choice holds for the
        // retried items as well.
        List<FileItem> retryItems = retryItemsFor(result, sourceItems);
        if (retryItems.isEmpty()) {
            return null;
        }
        return () -> submitDeleteJob(retryItems, sourceLocation, deleteToTrash);
    }

    private void submitRestoreJob(List<FileItem> sourceItems, PanelLocation sourceLocation) {
        OperationPresentation presentation = OperationPresentation.forType(OperationType.RESTORE);
        List<FileItem> operationItems = sourceItems == null ? List.of() : List.copyOf(sourceItems);
        submitJob(
                presentation,
                true,
                affectedRestorePaths(operationItems, sourceLocation),
                resources -> {
            resources.executor().attachProgressOperations(resources.virtualOperations());
            // Restore uses its own conflict resolver, separate from the one used by copy and move.
            EntryConflictResolver conflictResolver = dialogs.createRestoreConflictResolver(parent);
            return resources.virtualOperations().restoreFromTrash(operationItems, conflictResolver);
        },
                result -> logMapper.logResult(
                        presentation,
                        result,
                        metadataResolver.sourceProviderId(operationItems),
                        sourceLocation,
                        null,
                        operationItems,
                        metadataResolver.detailsRefForEntries(operationItems)
                ),
                errorHandler,
                result -> retryRestoreAction(operationItems, sourceLocation, result)
        );
    }

    private Runnable retryRestoreAction(
            List<FileItem> sourceItems,
            PanelLocation sourceLocation,
            OperationResult result
    ) {
        // Only items the result lists for retry are restored again, keeping the original source
        // location.
        List<FileItem> retryItems = retryItemsFor(result, sourceItems);
        if (retryItems.isEmpty()) {
            return null;
        }
        return () -> submitRestoreJob(retryItems, sourceLocation);
    }

    private void applyPostTransferSelection(OperationResult result, PanelLocation destination) {
        // Deletes and results with any issue leave the destination selection untouched.
        if (result == null || destination == null || result.type() == OperationType.DELETE || result.hasIssues()) {
            return;
        }
        // With the policy off the key list is empty, which still clears any explicit selection in
        // panels showing the destination.
        List<String> targetKeys = selectTransferredItemsAfterOperationSupplier.getAsBoolean()
                ? result.completedTargetKeys()
                : List.of();
        // Runs when the job completes, after the runner has presumably refreshed panels, so the
        // selected keys can match the new entries.
        applyDestinationSelection(destination, targetKeys);
    }

    private void applyDestinationSelection(PanelLocation destination, List<String> targetKeys) {
        FilePanel activePanel = activePanelSupplier.get();
        FilePanel passivePanel = passivePanelSupplier.get();
        applyDestinationSelection(activePanel, destination, targetKeys);
        // When both suppliers return the same panel it is updated once, not twice.
        if (passivePanel != activePanel) {
            applyDestinationSelection(passivePanel, destination, targetKeys);
        }
    }

    private void applyDestinationSelection(FilePanel panel, PanelLocation destination, List<String> targetKeys) {
        // Panels not currently showing the destination keep their own selection.
        if (panel == null || !sameLocation(panel.getCurrentLocation(), destination)) {
            return;
        }
        // Clearing before remembering replaces the selection rather than adding the new keys to
        // the old ones.
        panel.clearExplicitSelectionState();
        panel.rememberExplicitSelectionKeys(targetKeys == null ? List.of() : targetKeys);
    }

    private static List<FileItem> retryItemsFor(OperationResult result, List<FileItem> sourceItems) {
        if (result == null
                || sourceItems == null
                || sourceItems.isEmpty()
                || result.retrySourceKeys().isEmpty()) {
            return List.of();
        }
        // Example: sources a, b, c with retry keys c, a give a retry list a, c, keeping source
        // order; sources whose key is absent are not retried.
        LinkedHashSet<String> retryKeys = new LinkedHashSet<>(result.retrySourceKeys());
        return sourceItems.stream()
                .filter(item -> item != null && retryKeys.contains(item.stableKey()))
                .toList();
    }

    private static boolean sameLocation(PanelLocation left, PanelLocation right) {
        // Identity and equal provider ids are checked first; different providers never count as
        // the same location.
        if (left == right) {
            return true;
        }
        if (left == null || right == null || !Objects.equals(left.providerId(), right.providerId())) {
            return false;
        }
        // Matching entry keys prove equality, but different keys do not decide anything; the path
        // checks below still run.
        if (left.asEntry() != null && right.asEntry() != null
                && Objects.equals(left.asEntry().stableKey(), right.asEntry().stableKey())) {
            return true;
        }
        if (left.localPath() != null && right.localPath() != null) {
            try {
                // Example: "/data/./docs" and "/data/docs" normalize to the same absolute path and
                // match.
                return left.localPath().toAbsolutePath().normalize()
                        .equals(right.localPath().toAbsolutePath().normalize());
            } catch (RuntimeException ignored) {
                // Compare display paths for malformed or provider-specific locations.
            }
        }
        // Final fallback when local paths are missing or cannot be resolved.
        return Objects.equals(left.displayPath(), right.displayPath());
    }

    private void submitJob(
            OperationPresentation presentation,
            boolean showProgressBar,
            Set<Path> affectedLocalPaths,
            FileOperationJobRunner.OperationWork work,
            java.util.function.Consumer<OperationResult> completionHandler
    ) {
        // Uses the controller's default error handler and offers no retry.
        submitJob(presentation, showProgressBar, affectedLocalPaths, work, completionHandler, errorHandler, null);
    }

    private void submitJob(
            OperationPresentation presentation,
            boolean showProgressBar,
            Set<Path> affectedLocalPaths,
            FileOperationJobRunner.OperationWork work,
            java.util.function.Consumer<OperationResult> completionHandler,
            ActivityProgressExecutor.ErrorHandler jobErrorHandler
    ) {
        // Same as the full form but without a retry factory, so the summary never shows a retry
        // option.
        submitJob(presentation, showProgressBar, affectedLocalPaths, work, completionHandler, jobErrorHandler, null);
    }

    private void submitJob(
            OperationPresentation presentation,
            boolean showProgressBar,
            Set<Path> affectedLocalPaths,
            FileOperationJobRunner.OperationWork work,
            java.util.function.Consumer<OperationResult> completionHandler,
            ActivityProgressExecutor.ErrorHandler jobErrorHandler,
            Function<OperationResult, Runnable> retryActionFactory
    ) {
        // Each job gets a new runner and a new progress dialogs view from the factory; the
        // tracker, status sink and limiter are shared across all jobs.
        FileOperationJobRunner runner = new FileOperationJobRunner(
                parentFrame,
                refreshPanelsAction,
                jobErrorHandler == null ? errorHandler : jobErrorHandler,
                presentation,
                showProgressBar,
                result -> showOperationSummaryWithRetry(result, retryActionFactory),
                work,
                completionHandler,
                operationDialogsFactory.get(),
                volumeOperationTracker,
                affectedLocalPaths,
                statusSink,
                bandwidthLimiter
        );
        // The manager decides when runner::start runs; this method only queues the job under the
        // operation's dialog title.
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.OPERATION,
                presentation.dialogTitle(),
                runner::start
        ));
    }

    private void showOperationSummaryWithRetry(
            OperationResult result,
            Function<OperationResult, Runnable> retryActionFactory
    ) {
        // The retry action is computed before the dialog so the dialog offers retry only when at
        // least one item is retryable.
        Runnable retryAction = retryActionFactory == null ? null : retryActionFactory.apply(result);
        boolean retryRequested = dialogs.showOperationSummary(parent, result, retryAction != null);
        if (retryRequested && retryAction != null) {
            // Resubmission is deferred onto the Swing event queue, so it starts after the summary
            // handling has returned.
            SwingUtilities.invokeLater(retryAction);
        }
    }

    private ActivityProgressExecutor.ErrorHandler directorySyncErrorHandler(Runnable recompareHandler) {
        return (title, exception) -> {
            // A stale preview with a recompare handler asks the user instead of showing the
            // generic error; declining ends the error handling with no further message.
            if (exception instanceof DirectorySyncPreviewStaleException && recompareHandler != null) {
                if (dialogs.confirmDirectorySyncPreviewStale(parent, exception.getMessage(), title)) {
                    // The recompare runs later on the event queue, after the prompt has closed.
                    SwingUtilities.invokeLater(recompareHandler);
                }
                return;
            }
            // Any other failure, or a stale preview with no handler, goes to the controller's
            // default error display.
            errorHandler.showError(title, exception);
        };
    }

    private void showReadOnlyLocationWarning(String title) {
        dialogs.showMessage(parent, I18n.tr("error.read_only_location"), title, JOptionPane.WARNING_MESSAGE);
    }

    private static boolean panelLocationSupports(FilePanel panel, OperationCapability capability) {
        // A null panel is treated as not supporting any capability.
        return panel != null && locationSupports(panel.getCurrentLocation(), capability);
    }

    private static boolean locationSupports(PanelLocation location, OperationCapability capability) {
        return OperationCapabilityMatrix.locationSupports(location, capability);
    }

    private boolean prevalidateSingleTransfer(
            OperationType type,
            List<FileItem> sourceItems,
            PanelLocation destination
    ) {
        OperationValidationService.ValidationFailure failure =
                validationService.validateSingleTransfer(type, sourceItems, destination);
        if (failure == null) {
            return true;
        }
        dialogs.showMessage(parent, failure.message(), failure.title(), failure.messageType());
        return false;
    }

    private boolean validateExportableSources(List<FileItem> sourceItems, String title) {
        try {
            // Exportability is checked by the capability matrix; its IOException message is shown
            // to the user as is.
            OperationCapabilityMatrix.requireCopySources(sourceItems);
            return true;
        } catch (IOException ex) {
            dialogs.showMessage(parent, ex.getMessage(), title, JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    private List<FileItem> remapSingleTarget(
            List<FileItem> sources,
            FileOperationPromptService.EntryCopyMoveDecision decision
    ) {
        // Renaming applies only to a single-item selection with a non-blank name; multi-item
        // selections and blank names keep the original list.
        if (sources.size() != 1 || decision.singleTargetName() == null || decision.singleTargetName().isBlank()) {
            return sources;
        }
        FileItem source = sources.get(0);
        // All fields come from the source item except the name argument, which takes the name
        // typed in the prompt.
        return List.of(FileItem.from(
                source.entry(),
                source.navigationTarget(),
                decision.singleTargetName(),
                source.sizeBytes(),
                source.modifiedAt(),
                source.attributes(),
                source.directory()
        ));
    }

    private static List<FileItem> syncSourceItems(DirectorySyncPlan plan) {
        if (plan == null || plan.rows().isEmpty()) {
            return List.of();
        }
        // Only rows with a planned change contribute; rows whose source-side snapshot is missing
        // or inaccessible, or has no item, are skipped.
        return plan.rows().stream()
                .filter(row -> row != null && row.action() != null && row.action().plannedChange())
                .map(FileOperationController::syncSourceSnapshot)
                .filter(snapshot -> snapshot != null && !snapshot.inaccessible())
                .map(DirectoryEntrySnapshot::item)
                .filter(item -> item != null)
                .toList();
    }

    private static DirectoryEntrySnapshot syncSourceSnapshot(DirectorySyncPlanRow row) {
        if (row == null || row.compareRow() == null || row.action() == null) {
            return null;
        }
        // The snapshot on the side being copied from is taken as the source.
        return switch (row.action()) {
            // Actions that write to the right take their source from the left snapshot.
            case COPY_FILE_TO_RIGHT, CREATE_DIRECTORY_RIGHT, UPDATE_RIGHT -> row.compareRow().left();
            // Actions that write to the left take their source from the right snapshot.
            case COPY_FILE_TO_LEFT, CREATE_DIRECTORY_LEFT, UPDATE_LEFT -> row.compareRow().right();
            // Any other action yields null, so that row adds no source item.
            default -> null;
        };
    }

    private static String syncProviderId(DirectorySyncPlan plan) {
        // Example: roots with provider ids p1 and p1 give p1, p1 and p2 give "mixed", and two
        // roots with missing or blank ids give "app".
        LinkedHashSet<String> providerIds = new LinkedHashSet<>();
        addProviderId(providerIds, plan == null ? null : plan.leftRoot());
        addProviderId(providerIds, plan == null ? null : plan.rightRoot());
        if (providerIds.isEmpty()) {
            return "app";
        }
        if (providerIds.size() == 1) {
            return providerIds.iterator().next();
        }
        return "mixed";
    }

    private static String syncDetailsRef(DirectorySyncPlan plan) {
        LinkedHashSet<String> refs = new LinkedHashSet<>();
        addDetailsRef(refs, plan == null ? null : plan.leftRoot());
        addDetailsRef(refs, plan == null ? null : plan.rightRoot());
        // A details reference is logged only when the roots yield exactly one distinct value; two
        // different references or none give an empty string.
        return refs.size() == 1 ? refs.iterator().next() : "";
    }

    private static void addProviderId(LinkedHashSet<String> providerIds, PanelLocation location) {
        // Missing or blank provider ids are ignored so they cannot turn a single-provider sync
        // into "mixed".
        if (location == null || location.providerId() == null || location.providerId().isBlank()) {
            return;
        }
        providerIds.add(location.providerId());
    }

    private static void addDetailsRef(LinkedHashSet<String> refs, PanelLocation location) {
        if (location == null || location.provider() == null) {
            return;
        }
        // The root's provider supplies the reference; blank results are ignored.
        String detailsRef = location.provider().detailsRef(location);
        if (detailsRef != null && !detailsRef.isBlank()) {
            refs.add(detailsRef);
        }
    }

    /** Collects every local directory that can be visibly changed by a queued file operation. */
    private static Set<Path> affectedLocalPaths(
            List<FileItem> sourceItems,
            PanelLocation sourceLocation,
            PanelLocation destination
    ) {
        Set<Path> paths = new LinkedHashSet<>();
        // Both location directories are included because either side's listing can change.
        addPath(paths, sourceLocation == null ? null : sourceLocation.localPath());
        addPath(paths, destination == null ? null : destination.localPath());
        if (sourceItems == null) {
            return paths;
        }
        for (FileItem item : sourceItems) {
            if (item == null) {
                continue;
            }
            // Each item contributes its own path and its entry's local path; after normalization
            // the set drops duplicates.
            addPath(paths, item.path());
            addPath(paths, item.entry() == null ? null : item.entry().localPath());
        }
        return paths;
    }

    /** Adds source, destination, and original trash paths touched by restore-from-trash. */
    private static Set<Path> affectedRestorePaths(List<FileItem> sourceItems, PanelLocation sourceLocation) {
        Set<Path> paths = new LinkedHashSet<>();
        // The panel location directory is included even when no item resolves to a local path.
        addPath(paths, sourceLocation == null ? null : sourceLocation.localPath());
        if (sourceItems == null) {
            return paths;
        }
        for (FileItem item : sourceItems) {
            // Items without an entry are skipped because their provider and restore target cannot
            // be reached.
            if (item == null || item.entry() == null) {
                continue;
            }
            addPath(paths, item.entry().localPath());
            // The parent directory is added as well because restoring creates an entry inside it.
            item.entry().provider().trashRestoreTarget(item.entry()).ifPresent(target -> {
                addPath(paths, target);
                addPath(paths, target.getParent());
            });
        }
        return paths;
    }

    private static void addPath(Set<Path> paths, Path path) {
        if (path == null) {
            return;
        }
        try {
            // Absolute, normalized form keeps equal directories as one member; paths that cannot
            // be made absolute are left out.
            paths.add(path.toAbsolutePath().normalize());
        } catch (RuntimeException ignored) {
            // Remote display paths are not coordinated as local directories.
        }
    }

    /** Creates one daemon clipboard-export worker independently of filesystem-copy operations. */
    private static final class ClipboardExportThreadFactory implements ThreadFactory {
        /**
         * Named so the worker is identifiable, and marked daemon so a pending export never keeps
         * the JVM running at exit.
         */
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "tyrix-system-clipboard-export");
            thread.setDaemon(true);
            return thread;
        }
    }
}
