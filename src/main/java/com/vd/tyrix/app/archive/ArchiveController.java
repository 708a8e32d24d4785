/*
 * Runs archive creation, extraction and integrity tests as background jobs, using two file panels
 * as the sources and the destinations. The public createArchive and extractArchive methods hand
 * local paths straight to ArchiveService. The panel-driven actions take a longer path: read the
 * source panel's selection, prompt for a target side and options, stage the inputs into temporary
 * local space, run the archive or integrity service there, and publish the result into the chosen
 * panel's location through a conflict resolver. Every job goes to ActivityJobManager as an ARCHIVE
 * job built on an ArchiveJobRunner. The success action of a create or extract job can be swapped
 * by the work once publishing finishes. Panels are read through suppliers on each call, so every
 * check sees the panels as they are at that moment.
 */
package com.vd.tyrix.app.archive;

import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobHandle;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.FileOperationPromptService;
import com.vd.tyrix.filesystem.FileUtils;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.archive.ArchiveCreateOptions;
import com.vd.tyrix.operations.archive.ArchiveExtractOptions;
import com.vd.tyrix.operations.archive.ArchiveFormat;
import com.vd.tyrix.operations.archive.ArchiveIntegrityService;
import com.vd.tyrix.operations.archive.ArchiveSelection;
import com.vd.tyrix.operations.archive.ArchiveService;
import com.vd.tyrix.operations.archive.ArchiveStagingService;
import com.vd.tyrix.operations.archive.ArchiveSupport;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.ZipEntryProvider;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JOptionPane;

/**
 * Takes user-facing archive actions and turns them into submitted jobs. The canX methods run the
 * same checks that the matching action repeats before prompting, so a menu state and the action
 * agree as long as the panels do not change in between.
 */
public final class ArchiveController {
    private final Component parent;
    /**
     * Supplies the panel whose selection is compressed, extracted or tested. It may return null,
     * and every caller handles that case.
     */
    private final Supplier<FilePanel> sourcePanelSupplier;
    /**
     * The left and right suppliers are the only possible destinations. A side is offered only
     * while its panel's current location allows MUTATE.
     */
    private final Supplier<FilePanel> leftPanelSupplier;
    private final Supplier<FilePanel> rightPanelSupplier;
    private final AppDialogService dialogService;
    private final ArchivePromptService promptService;
    private final ArchiveService archiveService;
    private final ArchiveIntegrityService archiveIntegrityService;
    private final ArchiveStagingService stagingService;
    private final ActivityJobManager activityJobManager;
    /**
     * Always built from the resolved dialog service and never injected. Resolvers and operation
     * summaries for publishing both come from it.
     */
    private final FileOperationPromptService conflictPromptService;
    /**
     * May be null when the constructor without a limiter is used. It is passed unchanged to every
     * publish call.
     */
    private final TransferBandwidthLimiter bandwidthLimiter;

    /**
     * Delegates with null prompt, staging and integrity services, so the full constructor puts its
     * default instances in their place.
     */
    public ArchiveController(Component parent,
                             Supplier<FilePanel> sourcePanelSupplier,
                             Supplier<FilePanel> leftPanelSupplier,
                             Supplier<FilePanel> rightPanelSupplier,
                             AppDialogService dialogService,
                             ArchiveService archiveService,
                             ActivityJobManager activityJobManager,
                             TransferBandwidthLimiter bandwidthLimiter) {
        this(parent,
                sourcePanelSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                dialogService,
                archiveService,
                activityJobManager,
                bandwidthLimiter,
                null,
                null,
                null);
    }

    /**
     * Same as the constructor above but with no bandwidth limiter, so published transfers get a
     * null limiter.
     */
    public ArchiveController(Component parent,
                             Supplier<FilePanel> sourcePanelSupplier,
                             Supplier<FilePanel> leftPanelSupplier,
                             Supplier<FilePanel> rightPanelSupplier,
                             AppDialogService dialogService,
                             ArchiveService archiveService,
                             ActivityJobManager activityJobManager) {
        this(parent,
                sourcePanelSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                dialogService,
                archiveService,
                activityJobManager,
                null);
    }

    /**
     * Package-private constructor that accepts every collaborator. Null suppliers become suppliers
     * that return null, so later get() calls never need a null check on the supplier itself. Null
     * services are replaced with fresh default instances.
     */
    ArchiveController(Component parent,
                      Supplier<FilePanel> sourcePanelSupplier,
                      Supplier<FilePanel> leftPanelSupplier,
                      Supplier<FilePanel> rightPanelSupplier,
                      AppDialogService dialogService,
                      ArchiveService archiveService,
                      ActivityJobManager activityJobManager,
                      TransferBandwidthLimiter bandwidthLimiter,
                      ArchivePromptService promptService,
                      ArchiveStagingService stagingService,
                      ArchiveIntegrityService archiveIntegrityService) {
        this.parent = parent;
        // With a null-returning supplier in place, selectedSourceItems and the other panel readers
        // see "no panel" instead of throwing.
        this.sourcePanelSupplier = sourcePanelSupplier == null ? (() -> null) : sourcePanelSupplier;
        this.leftPanelSupplier = leftPanelSupplier == null ? (() -> null) : leftPanelSupplier;
        this.rightPanelSupplier = rightPanelSupplier == null ? (() -> null) : rightPanelSupplier;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.archiveService = archiveService == null ? new ArchiveService() : archiveService;
        this.archiveIntegrityService = archiveIntegrityService == null ? new ArchiveIntegrityService() : archiveIntegrityService;
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
        this.bandwidthLimiter = bandwidthLimiter;
        // Must run after dialogService has been resolved on the line above. Otherwise a default
        // prompt service would receive the raw argument, which may be null.
        this.promptService = promptService == null ? new ArchivePromptService(this.dialogService) : promptService;
        this.stagingService = stagingService == null ? new ArchiveStagingService() : stagingService;
        this.conflictPromptService = new FileOperationPromptService(this.dialogService);
    }

    /**
     * Forwards the handler to the internal conflict prompt service, which creates the conflict
     * resolvers used when publishing.
     */
    public void setConflictCompareHandler(FileOperationPromptService.ConflictCompareHandler handler) {
        conflictPromptService.setConflictCompareHandler(handler);
    }

    /**
     * Creates an archive directly at a local path, with no staging and no publish step. No default
     * success action is set, so a successful run opens nothing. The returned handle is the one
     * ActivityJobManager gives back.
     */
    public ActivityJobHandle createArchive(Path archivePath, List<Path> sources, ArchiveCreateOptions options) {
        // A null path still gets a readable job label: the dialog title is used instead of a file
        // name.
        String archiveLabel = archivePath == null
                ? I18n.tr("dialog.archive_create_title")
                : archivePath.getFileName().toString();
        return submitJob(
                archiveLabel,
                I18n.tr("dialog.archive_create_title"),
                I18n.tr("dialog.archive_create_running", archiveLabel),
                null,
                (progress, outcomeSetter) -> {
                    // The cancellation predicate is the progress object's flag, polled by the
                    // archive service while it writes.
                    archiveService.createArchive(archivePath, sources, options, progress::isCancellationRequested);
                    return null;
                },
                createdArchiveStatus(archiveLabel, options));
    }

    /**
     * Extracts a local archive straight into destinationDirectory with the given selection and
     * options. As with createArchive, nothing is staged or published and no panel is opened
     * afterwards.
     */
    public ActivityJobHandle extractArchive(Path archivePath,
                                            ArchiveSelection selection,
                                            Path destinationDirectory,
                                            ArchiveExtractOptions options) {
        String archiveLabel = archivePath == null
                ? I18n.tr("dialog.archive_extract_title")
                : archivePath.getFileName().toString();
        return submitJob(
                archiveLabel,
                I18n.tr("dialog.archive_extract_title"),
                I18n.tr("dialog.archive_extract_running", archiveLabel),
                null,
                (progress, outcomeSetter) -> {
                    archiveService.extractArchive(
                            archivePath,
                            selection,
                            destinationDirectory,
                            options,
                            progress::isCancellationRequested);
                    return null;
                },
                I18n.tr("status.background_archive_extracted", archiveLabel));
    }

    /**
     * True only when compressSelection would get past both of its early checks: at least one
     * usable selected item and at least one writable target panel.
     */
    public boolean canCompressSelection() {
        return !selectedSourceItems().isEmpty() && !availableTargetSideOptions().isEmpty();
    }

    /**
     * Compresses the source panel's selection into a new archive placed in a chosen panel. The
     * steps run in order: validate, prompt, resolve the destination, then submit a job that
     * stages, archives and publishes.
     */
    public void compressSelection() {
        List<FileItem> sources = selectedSourceItems();
        if (sources.isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.archive_sources_missing"));
            return;
        }
        List<ArchiveTargetSideOption> targetSideOptions = availableTargetSideOptions();
        if (targetSideOptions.isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.invalid_destination"));
            return;
        }

        // The prompt receives a suggested base name, only the writable sides, a preferred side and
        // whether split archives may be offered for this selection. A null request means the user
        // cancelled, and the method returns quietly.
        var request = promptService.promptForCreateArchive(
                parent,
                defaultArchiveBaseName(sources),
                targetSideOptions,
                defaultTargetSide(),
                splitArchivesSupported(sources));
        if (request == null) {
            return;
        }

        // The side is resolved again after the prompt because the panel may have navigated or lost
        // MUTATE while the dialog was open. A null location aborts with the same
        // invalid-destination message.
        PanelLocation destinationDirectory = resolveTargetDirectory(request.targetSide());
        if (destinationDirectory == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.invalid_destination"));
            return;
        }

        // Built on the calling thread before the job is submitted. The resolver is then captured
        // by the work lambda and used during publishing.
        EntryConflictResolver conflictResolver = conflictPromptService.createEntryConflictResolver(parent);
        String archiveLabel = request.archiveFileName();
        // The default success action opens the destination with a null publish result. It is used
        // only if the work never replaces it.
        submitJob(
                archiveLabel,
                I18n.tr("dialog.archive_create_title"),
                I18n.tr("dialog.archive_create_running", archiveLabel),
                () -> openArchiveOutcome(request.targetSide(), destinationDirectory, request.archiveFileName(), null),
                (progress, outcomeSetter) -> {
                    progress.updateStatus(I18n.tr("dialog.archive_phase_staging_sources", archiveLabel));
                    // Both staged resources are opened by try-with-resources, so they are closed
                    // after publishing or on any exception or cancellation, in the reverse order
                    // of opening. Staged sources are materialized for USER_INITIATED_EXPORT,
                    // meaning the selection may come from any provider, not only local disk.
                    try (var stagedSources = stagingService.stageSources(
                            sources,
                            EntryMaterializationPurpose.USER_INITIATED_EXPORT,
                            progress::isCancellationRequested);
                         var stagedArchive = stagingService.prepareNewArchive(
                                 request.archiveFileName(),
                                 request.options().format())) {
                        progress.updateStatus(I18n.tr("dialog.archive_phase_creating_archive", archiveLabel));
                        // The archive is written to the staged local path from the staged source
                        // roots, never directly into the destination panel's location.
                        archiveService.createArchive(
                                stagedArchive.archivePath(),
                                stagedSources.sourceRoots(),
                                request.options(),
                                progress::isCancellationRequested);
                        progress.updateStatus(I18n.tr("dialog.archive_phase_uploading_archive", archiveLabel));
                        // Copies the finished local archive into the destination location. Name
                        // clashes go to the conflict resolver, byte progress is reported, and the
                        // transfer passes through the optional limiter. The returned result
                        // carries any per-item issues.
                        OperationResult publishResult = stagingService.publishArchive(
                                stagedArchive.archivePath(),
                                destinationDirectory,
                                conflictResolver,
                                progress::isCancellationRequested,
                                progress::updateTransferProgress,
                                bandwidthLimiter);
                        // Replaces the default success action so that the panel opens with the
                        // real publish result and can show an issue summary.
                        outcomeSetter.accept(() -> openArchiveOutcome(
                                request.targetSide(),
                                destinationDirectory,
                                request.archiveFileName(),
                                publishResult));
                    }
                    return null;
                },
                createdArchiveStatus(archiveLabel, request.options()));
    }

    /**
     * Mirrors extractSelectionTo's two early checks: an extractable selection must exist, and at
     * least one side must be writable.
     */
    public boolean canExtractTo() {
        return resolveExtractRequest(true) != null && !availableTargetSideOptions().isEmpty();
    }

    /**
     * Extracts the source panel's archive, or the entries selected inside a browsed zip, into a
     * chosen panel. The prompt's options and side are merged into the resolved request before
     * runExtract starts the job.
     */
    public void extractSelectionTo() {
        ExtractRequest request = resolveExtractRequest(true);
        if (request == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.archive_source_missing"));
            return;
        }
        List<ArchiveTargetSideOption> targetSideOptions = availableTargetSideOptions();
        if (targetSideOptions.isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.invalid_destination"));
            return;
        }

        // Only writable sides are offered. A null prompt result means the user cancelled.
        var promptRequest = promptService.promptForExtract(parent, targetSideOptions, defaultTargetSide());
        if (promptRequest == null) {
            return;
        }
        PanelLocation destinationDirectory = resolveTargetDirectory(promptRequest.targetSide());
        if (destinationDirectory == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.invalid_destination"));
            return;
        }
        // Created here on the calling thread so that conflict prompts during publishing belong to
        // this action's parent component.
        EntryConflictResolver conflictResolver = conflictPromptService.createEntryConflictResolver(parent);
        // withOptions keeps the request's own options or side wherever the prompt returned null.
        runExtract(request.withOptions(promptRequest.options(), promptRequest.targetSide()), destinationDirectory, conflictResolver);
    }

    /**
     * True when testSelectedArchive would find an archive item to test.
     */
    public boolean canTestArchive() {
        return testArchiveItem() != null;
    }

    /**
     * Tests one selected archive and reports its counts and integrity checks. The runner is built
     * directly here, not through submitJob, because the work returns an ArchiveTestResult instead
     * of Void, and the handle from submit is not returned.
     */
    public void testSelectedArchive() {
        FileItem archiveItem = testArchiveItem();
        if (archiveItem == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.archive_source_missing"));
            return;
        }

        String archiveLabel = archiveItem.fileName();
        ArchiveJobRunner<ArchiveIntegrityService.ArchiveTestResult> runner = new ArchiveJobRunner<>(
                parent,
                dialogService,
                I18n.tr("dialog.archive_test_title"),
                I18n.tr("dialog.archive_test_running", archiveLabel),
                I18n.tr("dialog.archive_error_title"),
                progress -> {
                    progress.updateStatus(I18n.tr("dialog.archive_phase_staging_archive", archiveLabel));
                    // The archive is materialized for INTERNAL_PROCESSING, not for export, since
                    // only a local copy to read is needed. The staged copy is closed once the test
                    // returns or fails.
                    try (var stagedArchive = stagingService.stageContainerSource(
                            archiveItem,
                            EntryMaterializationPurpose.INTERNAL_PROCESSING,
                            progress::isCancellationRequested)) {
                        progress.updateStatus(I18n.tr("dialog.archive_phase_testing_archive", archiveLabel));
                        return archiveIntegrityService.testArchive(stagedArchive.archivePath(), progress::isCancellationRequested);
                    }
                },
                result -> showArchiveTestResult(archiveLabel, result),
                result -> new ActivityJobOutcome(
                        I18n.tr("status.background_archive_tested", archiveLabel),
                        () -> showArchiveTestResult(archiveLabel, result)),
                error -> new ActivityJobOutcome(
                        I18n.tr("status.background_archive_failed", archiveLabel),
                        () -> dialogService.showMessage(
                                parent,
                                error.getMessage(),
                                I18n.tr("dialog.archive_error_title"),
                                JOptionPane.ERROR_MESSAGE)));
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.ARCHIVE,
                archiveLabel,
                runner::start));
    }

    /**
     * Runs an extract job that stages the archive, extracts into a temporary workspace, then
     * publishes the workspace's contents into the destination. Extracting into a workspace first
     * means the destination can be any mutable provider, not only a local directory.
     */
    private void runExtract(ExtractRequest request,
                            PanelLocation destinationDirectory,
                            EntryConflictResolver conflictResolver) {
        String archiveLabel = request.archiveItem().fileName();
        submitJob(
                archiveLabel,
                I18n.tr("dialog.archive_extract_title"),
                I18n.tr("dialog.archive_extract_running", archiveLabel),
                () -> openExtractOutcome(
                        request.targetSide(),
                        destinationDirectory,
                        archiveLabel,
                        List.of(),
                        null),
                (progress, outcomeSetter) -> {
                    progress.updateStatus(I18n.tr("dialog.archive_phase_staging_archive", archiveLabel));
                    // stageArchiveSource materializes the archive for USER_INITIATED_EXPORT. The
                    // workspace directory gets the given prefix, and both are closed when the
                    // block exits, on success or failure.
                    try (var stagedArchive = stagingService.stageArchiveSource(
                            request.archiveItem(),
                            EntryMaterializationPurpose.USER_INITIATED_EXPORT,
                            progress::isCancellationRequested);
                         var extractWorkspace = stagingService.createWorkspace("tyrix-archive-extract-")) {
                        progress.updateStatus(I18n.tr("dialog.archive_phase_extracting_archive", archiveLabel));
                        // The selection is either all entries or the entry roots picked inside a
                        // zip, as decided by resolveExtractRequest.
                        archiveService.extractArchive(
                                stagedArchive.archivePath(),
                                request.selection(),
                                extractWorkspace.workspaceRoot(),
                                request.options(),
                                progress::isCancellationRequested);
                        progress.updateStatus(I18n.tr("dialog.archive_phase_copying_results", archiveLabel));
                        // Checks for cancellation once more after extraction and before anything
                        // is listed or published.
                        progress.checkCancelled();

                        // Collected before publishing and before the workspace is closed, because
                        // openExtractOutcome later needs these names and the workspace may no
                        // longer exist by then.
                        List<String> topLevelNames = listTopLevelNames(extractWorkspace.workspaceRoot());
                        OperationResult publishResult = stagingService.publishExtractedItems(
                                extractWorkspace.workspaceRoot(),
                                destinationDirectory,
                                conflictResolver,
                                progress::isCancellationRequested,
                                progress::updateTransferProgress,
                                bandwidthLimiter);
                        // Replaces the default action, which passed an empty name list and no
                        // publish result, with one that uses the actual names and result.
                        outcomeSetter.accept(() -> openExtractOutcome(
                                request.targetSide(),
                                destinationDirectory,
                                archiveLabel,
                                topLevelNames,
                                publishResult));
                    }
                    return null;
                },
                I18n.tr("status.background_archive_extracted", archiveLabel));
    }

    // The work may replace the default success action once it knows the publish result.
    private ActivityJobHandle submitJob(String archiveLabel,
                                        String dialogTitle,
                                        String runningStatus,
                                        Runnable defaultSuccessOpenAction,
                                        ArchiveJobWork<Void> work,
                                        String completionStatus) {
        // Shared between the work, which may call set through outcomeSetter, and the completion
        // lambdas, which read it. The atomic reference lets a value set on the job's thread be
        // seen by whichever thread reads it afterwards.
        AtomicReference<Runnable> successOpenAction = new AtomicReference<>(defaultSuccessOpenAction);
        ArchiveJobRunner<Void> runner = new ArchiveJobRunner<>(
                parent,
                dialogService,
                dialogTitle,
                runningStatus,
                I18n.tr("dialog.archive_error_title"),
                progress -> work.run(progress, successOpenAction::set),
                ignored -> {
                    // A null action, as in createArchive and extractArchive, means success has no
                    // visible follow-up.
                    if (successOpenAction.get() != null) {
                        successOpenAction.get().run();
                    }
                },
                ignored -> new ActivityJobOutcome(completionStatus, successOpenAction.get()),
                error -> new ActivityJobOutcome(
                        I18n.tr("status.background_archive_failed", archiveLabel),
                        () -> dialogService.showMessage(
                                parent,
                                error.getMessage(),
                                I18n.tr("dialog.archive_error_title"),
                                JOptionPane.ERROR_MESSAGE)));
        // The job's label is the archive label, and the runner's start method is what the manager
        // invokes.
        return activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.ARCHIVE,
                archiveLabel,
                runner::start));
    }

    /**
     * Returns the source panel's operation targets after dropping null items, items with no entry
     * and the ".." parent entry. The result is empty when there is no panel.
     */
    private List<FileItem> selectedSourceItems() {
        FilePanel panel = sourcePanelSupplier.get();
        if (panel == null) {
            return List.of();
        }
        return panel.getOperationTargetItems().stream()
                .filter(item -> item != null && item.entry() != null && !"..".equals(item.name()))
                .toList();
    }

    /**
     * Suggests an archive base name. Only a single item yields a name of its own, taken from its
     * file name with a known archive extension stripped. No items, several items or a blank name
     * all give the localized default.
     */
    private String defaultArchiveBaseName(List<FileItem> sources) {
        if (sources == null || sources.isEmpty()) {
            return I18n.tr("dialog.archive_default_name");
        }
        if (sources.size() == 1) {
            String fileName = sources.get(0).fileName();
            if (fileName == null || fileName.isBlank()) {
                return I18n.tr("dialog.archive_default_name");
            }
            String baseName = ArchiveFormat.stripKnownExtension(fileName);
            // If stripping the extension leaves nothing, the full file name is kept so the
            // suggestion is never blank.
            return baseName.isBlank() ? fileName : baseName;
        }
        return I18n.tr("dialog.archive_default_name");
    }

    /**
     * Lists writable sides in a fixed order, left then right. The list can hold zero, one or two
     * options and is returned as an unmodifiable copy.
     */
    private List<ArchiveTargetSideOption> availableTargetSideOptions() {
        ArrayList<ArchiveTargetSideOption> options = new ArrayList<>();
        FilePanel leftPanel = leftPanelSupplier.get();
        FilePanel rightPanel = rightPanelSupplier.get();
        addTargetSideOption(options, leftPanel, ArchiveTargetSide.LEFT, I18n.tr("dialog.archive_target_left"));
        addTargetSideOption(options, rightPanel, ArchiveTargetSide.RIGHT, I18n.tr("dialog.archive_target_right"));
        return List.copyOf(options);
    }

    private void addTargetSideOption(List<ArchiveTargetSideOption> options,
                                     FilePanel panel,
                                     ArchiveTargetSide side,
                                     String label) {
        if (side != null && panelCanMutate(panel)) {
            options.add(new ArchiveTargetSideOption(side, label));
        }
    }

    /**
     * Prefers the panel opposite the source panel when that panel is writable. For example, with
     * the source on the left and a writable right panel, the result is RIGHT. Panels are compared
     * by identity.
     */
    private ArchiveTargetSide defaultTargetSide() {
        FilePanel sourcePanel = sourcePanelSupplier.get();
        FilePanel leftPanel = leftPanelSupplier.get();
        FilePanel rightPanel = rightPanelSupplier.get();
        boolean leftCanMutate = panelCanMutate(leftPanel);
        boolean rightCanMutate = panelCanMutate(rightPanel);
        if (sourcePanel == leftPanel && rightCanMutate) {
            return ArchiveTargetSide.RIGHT;
        }
        if (sourcePanel == rightPanel && leftCanMutate) {
            return ArchiveTargetSide.LEFT;
        }
        // Fallback when the source is neither panel, or its opposite is read-only: RIGHT if
        // writable, otherwise LEFT. LEFT may also be read-only, and then resolveTargetDirectory
        // returns null.
        return rightCanMutate ? ArchiveTargetSide.RIGHT : ArchiveTargetSide.LEFT;
    }

    /**
     * Split archives are allowed only for plain files, or for exactly one directory on its own.
     * For example, two files give true, one directory alone gives true, and a directory plus a
     * file or two directories give false. An empty or null list gives false.
     */
    static boolean splitArchivesSupported(List<FileItem> sources) {
        if (sources == null || sources.isEmpty()) {
            return false;
        }
        long directoryCount = sources.stream().filter(FileItem::directory).count();
        // The && binds tighter than ||, so this reads: no directories, or exactly one item that is
        // a directory.
        return directoryCount == 0 || sources.size() == 1 && directoryCount == 1;
    }

    /**
     * A null options argument is treated as the defaults. A non-null split size selects the
     * split-archive completion message.
     */
    static String createdArchiveStatus(String archiveLabel, ArchiveCreateOptions options) {
        ArchiveCreateOptions effectiveOptions = options == null ? ArchiveCreateOptions.defaults() : options;
        return effectiveOptions.splitSizeBytes() == null
                ? I18n.tr("status.background_archive_created", archiveLabel)
                : I18n.tr("status.background_split_archive_created", archiveLabel);
    }

    /**
     * A null side falls back to defaultTargetSide. The result is null when the chosen panel is
     * missing or cannot mutate, and callers turn that into an invalid-destination message.
     */
    private PanelLocation resolveTargetDirectory(ArchiveTargetSide targetSide) {
        return switch (targetSide == null ? defaultTargetSide() : targetSide) {
            case LEFT -> leftPanelDirectory();
            case RIGHT -> rightPanelDirectory();
        };
    }

    private PanelLocation leftPanelDirectory() {
        FilePanel leftPanel = leftPanelSupplier.get();
        return panelCanMutate(leftPanel) ? leftPanel.getCurrentLocation() : null;
    }

    private PanelLocation rightPanelDirectory() {
        FilePanel rightPanel = rightPanelSupplier.get();
        return panelCanMutate(rightPanel) ? rightPanel.getCurrentLocation() : null;
    }

    /**
     * A panel counts as writable only when it exists, its current location reports MUTATE, and
     * that location is not null.
     */
    private boolean panelCanMutate(FilePanel panel) {
        return panel != null
                && panel.currentLocationHas(EntryCapability.MUTATE)
                && panel.getCurrentLocation() != null;
    }

    /**
     * Returns the names of the workspace's direct children, not its deeper entries, sorted
     * case-insensitively. A missing workspace, or one that is not a directory, gives an empty
     * list. A path with no file name falls back to its full string.
     */
    private List<String> listTopLevelNames(Path workspaceRoot) throws IOException {
        if (workspaceRoot == null || !Files.isDirectory(workspaceRoot)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(workspaceRoot)) {
            return stream.map(path -> {
                        Path fileName = path.getFileName();
                        return fileName == null ? path.toString() : fileName.toString();
                    })
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        }
    }

    /**
     * A null result still produces a dialog, with zero counts and the "not available" integrity
     * text.
     */
    private void showArchiveTestResult(String archiveLabel, ArchiveIntegrityService.ArchiveTestResult result) {
        dialogService.showMessage(
                parent,
                I18n.tr("dialog.archive_test_summary_message",
                        archiveLabel,
                        result == null ? 0L : result.fileCount(),
                        result == null ? 0L : result.directoryCount(),
                        result == null ? 0L : result.bytesRead(),
                        archiveIntegritySummary(result)),
                I18n.tr("dialog.archive_test_title"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Builds one localized line per integrity check and joins the lines with newlines. A null
     * result or an empty check list gives the single "not available" message.
     */
    private static String archiveIntegritySummary(ArchiveIntegrityService.ArchiveTestResult result) {
        if (result == null || result.integrityChecks().isEmpty()) {
            return I18n.tr("dialog.archive_integrity_not_available");
        }
        return result.integrityChecks().stream()
                .map(ArchiveController::archiveIntegrityCheckText)
                .toList()
                .stream()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Maps a check's type to its message key. This switch expression has no default, so it must
     * name every constant of the type's enum. A null check gives the "not available" text.
     */
    private static String archiveIntegrityCheckText(ArchiveIntegrityService.IntegrityCheck check) {
        if (check == null) {
            return I18n.tr("dialog.archive_integrity_not_available");
        }
        String key = switch (check.type()) {
            case ZIP_CRC32 -> "dialog.archive_integrity_zip_crc32";
            case ZIP_AES_AUTHENTICATION -> "dialog.archive_integrity_zip_aes";
            case SEVENZ_CRC -> "dialog.archive_integrity_7z_crc";
            case TAR_HEADER_CHECKSUM -> "dialog.archive_integrity_tar_header";
            case GZIP_CRC -> "dialog.archive_integrity_gzip_crc";
            case BZIP2_CRC -> "dialog.archive_integrity_bzip2_crc";
            case XZ_INTEGRITY -> "dialog.archive_integrity_xz";
            case ZSTD_FRAME_CHECK -> "dialog.archive_integrity_zstd";
            case LZ4_FRAME_CHECK -> "dialog.archive_integrity_lz4";
            case DEB_CONTAINER_CHECK -> "dialog.archive_integrity_deb";
            case AR_CONTAINER_CHECK -> "dialog.archive_integrity_ar";
            case ARJ_CONTAINER_CHECK -> "dialog.archive_integrity_arj";
            case RAR_CONTAINER_CHECK -> "dialog.archive_integrity_rar";
            case CPIO_CONTAINER_CHECK -> "dialog.archive_integrity_cpio";
            case RPM_CONTAINER_CHECK -> "dialog.archive_integrity_rpm";
            case ISO_CONTAINER_CHECK -> "dialog.archive_integrity_iso";
            case CAB_CONTAINER_CHECK -> "dialog.archive_integrity_cab";
            case XAR_CONTAINER_CHECK -> "dialog.archive_integrity_xar";
        };
        String label = I18n.tr(key);
        // A positive item count selects the message that includes the count. A zero or negative
        // count shows only the check's label.
        return check.itemCount() > 0
                ? I18n.tr("dialog.archive_integrity_ok_with_count", label, check.itemCount())
                : I18n.tr("dialog.archive_integrity_ok", label);
    }

    /**
     * Success follow-up for creation. It navigates the target panel to the destination, moves the
     * cursor onto the new archive without opening it, focuses the panel, and shows the operation
     * summary only when the publish result reports issues.
     */
    private void openArchiveOutcome(ArchiveTargetSide targetSide,
                                    PanelLocation destinationDirectory,
                                    String archiveFileName,
                                    OperationResult publishResult) {
        FilePanel panel = resolvePanel(targetSide);
        if (panel == null || destinationDirectory == null) {
            return;
        }
        panel.navigateToLocation(destinationDirectory);
        revealChildIfPresent(panel, destinationDirectory, archiveFileName, true);
        panel.requestPanelFocus();
        if (publishResult != null && publishResult.hasIssues()) {
            conflictPromptService.showOperationSummary(parent, publishResult);
        }
    }

    /**
     * Success follow-up for extraction. A single top-level name is revealed in the panel. Issues
     * in the publish result show their summary and end the method, so the multi-item message is
     * skipped. Two or more names with no issues give an information message with the count and
     * destination path. Zero names add nothing after focusing.
     */
    private void openExtractOutcome(ArchiveTargetSide targetSide,
                                    PanelLocation destinationDirectory,
                                    String archiveLabel,
                                    List<String> topLevelNames,
                                    OperationResult publishResult) {
        FilePanel panel = resolvePanel(targetSide);
        if (panel == null || destinationDirectory == null) {
            return;
        }
        panel.navigateToLocation(destinationDirectory);
        if (topLevelNames != null && topLevelNames.size() == 1) {
            revealChildIfPresent(panel, destinationDirectory, topLevelNames.get(0), false);
        }
        panel.requestPanelFocus();
        if (publishResult != null && publishResult.hasIssues()) {
            conflictPromptService.showOperationSummary(parent, publishResult);
            return;
        }
        if (topLevelNames != null && topLevelNames.size() > 1) {
            dialogService.showMessage(
                    parent,
                    I18n.tr("dialog.archive_extract_summary_message",
                            topLevelNames.size(),
                            destinationDirectory.displayPath()),
                    I18n.tr("dialog.archive_extract_title"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Like resolveTargetDirectory, but returns the panel itself even when it is not writable. It
     * can return null when the supplier does.
     */
    private FilePanel resolvePanel(ArchiveTargetSide targetSide) {
        return switch (targetSide == null ? defaultTargetSide() : targetSide) {
            case LEFT -> leftPanelSupplier.get();
            case RIGHT -> rightPanelSupplier.get();
        };
    }

    /**
     * Looks the child up through the directory's own provider and reveals it only if found. With
     * cursorOnly set, only the cursor moves. A lookup IOException is swallowed, leaving the panel
     * at the directory.
     */
    private void revealChildIfPresent(FilePanel panel,
                                      PanelLocation directory,
                                      String childName,
                                      boolean cursorOnly) {
        if (panel == null || directory == null || childName == null || childName.isBlank()) {
            return;
        }
        try {
            EntryRef childEntry = directory.provider().findChild(directory, childName);
            if (childEntry != null) {
                if (cursorOnly) {
                    panel.revealEntryCursorOnly(childEntry);
                } else {
                    panel.revealEntry(childEntry);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Decides what to extract. A single selected item whose name is a supported archive means the
     * whole archive. Otherwise, if allowed, a panel browsing inside a zip turns its selected
     * entries into entry roots within that zip's local file. Every other case returns null.
     */
    private ExtractRequest resolveExtractRequest(boolean allowZipSelection) {
        FilePanel panel = sourcePanelSupplier.get();
        if (panel == null) {
            return null;
        }

        FileItem singleTarget = singleTarget(panel);
        if (singleTarget != null
                && singleTarget.fileName() != null
                && ArchiveSupport.isSupportedArchiveName(singleTarget.fileName())) {
            return new ExtractRequest(
                    singleTarget,
                    ArchiveSelection.allEntries(),
                    ArchiveExtractOptions.defaults(),
                    defaultTargetSide());
        }

        if (!allowZipSelection) {
            return null;
        }

        PanelLocation currentLocation = panel.getCurrentLocation();
        // The second path applies only when the current location's provider is the shared zip
        // provider instance, compared by identity.
        if (currentLocation == null || currentLocation.provider() != EntryProviders.zip()) {
            return null;
        }

        List<FileItem> items = panel.getOperationTargetItems();
        if (items.isEmpty()) {
            return null;
        }

        ZipEntryProvider zipProvider = EntryProviders.zip();
        Path archivePath = zipProvider.archivePath(currentLocation);
        if (archivePath == null) {
            return null;
        }

        // Keeps only entries from the zip provider, converts them to paths inside the archive,
        // drops null paths and the archive root "/", and removes duplicates. For example,
        // selecting "/docs" twice yields a single root.
        List<String> entryRoots = items.stream()
                .map(FileItem::entry)
                .filter(entry -> entry != null && entry.provider() == zipProvider)
                .map(zipProvider::archiveEntryPath)
                .filter(entryPath -> entryPath != null && !"/".equals(entryPath))
                .distinct()
                .toList();
        if (entryRoots.isEmpty()) {
            return null;
        }

        // The extract job needs a FileItem for the zip file itself, which is rebuilt from the
        // local path behind the browsed location.
        FileItem archiveItem = localArchiveItem(archivePath);
        return archiveItem == null
                ? null
                : new ExtractRequest(
                        archiveItem,
                        ArchiveSelection.entryRoots(entryRoots),
                        ArchiveExtractOptions.defaults(),
                        defaultTargetSide());
    }

    /**
     * Builds a FileItem for a local archive file from its filesystem attributes. Its location is
     * the zip provider's location for the archive. A path unknown to the local provider, or an
     * attribute read that fails, gives null.
     */
    private FileItem localArchiveItem(Path archivePath) {
        if (archivePath == null) {
            return null;
        }
        EntryRef entry = EntryProviders.local().entryForPath(archivePath);
        if (entry == null) {
            return null;
        }
        try {
            BasicFileAttributes attrs = Files.readAttributes(archivePath, BasicFileAttributes.class);
            return FileItem.from(
                    entry,
                    EntryProviders.zip().locationForArchive(archivePath),
                    archivePath.getFileName() == null ? archivePath.toString() : archivePath.getFileName().toString(),
                    attrs.size(),
                    attrs.lastModifiedTime().toInstant(),
                    FileUtils.formatAttributes(archivePath, attrs),
                    attrs.isDirectory());
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns the panel's only operation target. Zero or several targets give null.
     */
    private static FileItem singleTarget(FilePanel panel) {
        if (panel == null) {
            return null;
        }
        List<FileItem> items = panel.getOperationTargetItems();
        return items.size() == 1 ? items.get(0) : null;
    }

    /**
     * An item can be tested only when it is a single non-directory entry, its name is accepted by
     * the integrity service, and its provider can export it. Any failed check gives null.
     */
    private FileItem testArchiveItem() {
        FileItem item = singleTarget(sourcePanelSupplier.get());
        if (item == null || item.entry() == null || item.directory()) {
            return null;
        }
        String fileName = item.fileName();
        if (!ArchiveIntegrityService.isSupportedArchiveName(fileName)) {
            return null;
        }
        return item.entry().provider().canExport(item.entry()) ? item : null;
    }

    /**
     * Job body that gets the runner's progress and a setter that may replace the success action.
     * It may throw any exception.
     */
    @FunctionalInterface
    private interface ArchiveJobWork<T> {
        T run(ArchiveJobRunner.ArchiveProgress progress, Consumer<Runnable> outcomeSetter) throws Exception;
    }

    /**
     * Snapshot of what to extract: the archive item, which entries, the options and the
     * destination side.
     */
    private record ExtractRequest(FileItem archiveItem,
                                  ArchiveSelection selection,
                                  ArchiveExtractOptions options,
                                  ArchiveTargetSide targetSide) {
        /**
         * Returns a copy with new options and side. Null arguments keep the current values.
         */
        private ExtractRequest withOptions(ArchiveExtractOptions updatedOptions, ArchiveTargetSide updatedTargetSide) {
            return new ExtractRequest(
                    archiveItem,
                    selection,
                    updatedOptions == null ? options : updatedOptions,
                    updatedTargetSide == null ? targetSide : updatedTargetSide);
        }
    }
}
