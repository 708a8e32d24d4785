/*
 * Runs a recipe plan one step at a time. Each step takes its sources and target either from the
 * plan or from the previous step's output, then copies, archives, packs into a TxVault, extracts,
 * renames, retimestamps or deletes entries. A step's output is gathered only when the next step
 * refers to the previous result, so the lookups for created entries are skipped otherwise. A
 * per-run execution state holds the progress listener, the cancellation check and a local
 * temporary directory created on first use, which is removed once the steps finish. Status lines
 * are collected into a plain-text report that is returned with the result.
 */
package com.vd.tyrix.app.recipes;

import com.vd.txvault.TxVaultCreateOptions;
import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultStore;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.BatchRenamePlan;
import com.vd.tyrix.operations.ConflictStrategy;
import com.vd.tyrix.operations.EntryConflictResolution;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.FileNameValidator;
import com.vd.tyrix.operations.OperationFailure;
import com.vd.tyrix.operations.OperationFailureKind;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationProgressListener;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.TimestampModificationRequest;
import com.vd.tyrix.operations.TimestampModificationService;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.operations.archive.ArchiveCreateOptions;
import com.vd.tyrix.operations.archive.ArchiveExtractOptions;
import com.vd.tyrix.operations.archive.ArchiveSelection;
import com.vd.tyrix.operations.archive.ArchiveService;
import com.vd.tyrix.operations.archive.ArchiveStagingService;
import com.vd.tyrix.operations.recipes.RecipeConflictPolicy;
import com.vd.tyrix.operations.recipes.RecipeSecretMode;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.operations.recipes.StepOutputKind;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.EntryTransferTarget;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Turns a resolved recipe plan into calls on the file operations, archive, staging and vault
 * services, and passes each step's output on to the next step.
 */
final class RecipeRunner {
    private final Component parent;
    private final ArchiveService archiveService;
    private final ArchiveStagingService stagingService;
    private final TransferBandwidthLimiter bandwidthLimiter;
    private final SecretStore secretStore;
    private final AppDialogService dialogService;
    /**
     * Used for the ASK conflict policy. When it is null, ASK falls back to a fixed CANCEL
     * resolver.
     */
    private final EntryConflictResolver promptConflictResolver;

    /**
     * The archive, staging and dialog services are created when null. The limiter, secret store
     * and prompt resolver may stay null: a null secret store makes stored secrets fail as missing,
     * and a null prompt resolver turns ASK into CANCEL.
     */
    RecipeRunner(
            Component parent,
            ArchiveService archiveService,
            ArchiveStagingService stagingService,
            TransferBandwidthLimiter bandwidthLimiter,
            SecretStore secretStore,
            AppDialogService dialogService,
            EntryConflictResolver promptConflictResolver
    ) {
        this.parent = parent;
        this.archiveService = archiveService == null ? new ArchiveService() : archiveService;
        this.stagingService = stagingService == null ? new ArchiveStagingService() : stagingService;
        this.bandwidthLimiter = bandwidthLimiter;
        this.secretStore = secretStore;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.promptConflictResolver = promptConflictResolver;
    }

    /**
     * A null plan fails at once with an IOException. Any exception from a step, including the
     * CancellationException raised by cancellation or a dismissed password prompt, propagates only
     * after the finally block has tried to remove the temporary directory.
     */
    RecipeRunResult run(
            RecipeRunPlan plan,
            OperationProgressListener progressListener,
            BooleanSupplier cancellationRequested
    ) throws Exception {
        if (plan == null) {
            throw new IOException(I18n.tr("recipe.error.invalid"));
        }
        RecipeExecutionState state = new RecipeExecutionState(progressListener, cancellationRequested);
        StringBuilder report = new StringBuilder();
        RecipeStepOutput previous = RecipeStepOutput.NONE;
        try {
            List<RecipePlanStep> planSteps = plan.steps();
            for (int stepIndex = 0; stepIndex < planSteps.size(); stepIndex++) {
                RecipePlanStep planStep = planSteps.get(stepIndex);
                // Cancellation is checked before each step starts, not after the last one, so a
                // cancel request that arrives during the final step is left to that step's own
                // checks.
                state.checkCancelled();
                RecipeStep step = planStep.step();
                String stepStatus = I18n.tr("recipe.report.step_started", planStep.index(), stepLabel(step.type()));
                state.updateStatus(stepStatus);
                appendLine(report, stepStatus);
                // The last argument is true only when the following step reads the previous result
                // as its source or target, so this step looks up what it produced only when that
                // will be used.
                RecipeStepOutput output = runStep(planStep, previous, state, nextStepUsesPreviousResult(planSteps, stepIndex));
                // A null step output is replaced by NONE, so the next step always sees a non-null
                // output with a kind.
                previous = output == null ? RecipeStepOutput.NONE : output;
                appendLine(report, I18n.tr("recipe.report.step_completed", planStep.index(), outputLabel(previous)));
            }
            // Cleaning up here, before the result is built, puts the cleanup line into the
            // returned report. The finally call matters on failure paths. On success it finds the
            // directory already gone, and its report line is added after the report text has been
            // taken.
            state.cleanupTemporaryTargets(report);
            return new RecipeRunResult(I18n.tr("recipe.status.completed", plan.recipe().name()), report.toString().trim());
        } finally {
            state.cleanupTemporaryTargets(report);
        }
    }

    /**
     * Resolves sources and target, then dispatches on the step type. A conflict resolver is built
     * for every step, but only copy, archive, vault and extract use it.
     */
    private RecipeStepOutput runStep(
            RecipePlanStep planStep,
            RecipeStepOutput previous,
            RecipeExecutionState state,
            boolean captureOutput
    ) throws Exception {
        RecipeStep step = planStep.step();
        List<FileItem> sources = resolveSource(planStep, previous);
        PanelLocation target = resolveTarget(planStep, previous, state);
        // The purpose is INTERNAL_PROCESSING only when the target is this run's own temporary
        // directory (compared by identity). Every other target counts as a user-initiated export,
        // which providers can check through validateMaterialization.
        EntryMaterializationPurpose materializationPurpose = state.isTemporaryLocation(target)
                ? EntryMaterializationPurpose.INTERNAL_PROCESSING
                : EntryMaterializationPurpose.USER_INITIATED_EXPORT;
        EntryConflictResolver conflictResolver = conflictResolver(step.conflictPolicy());
        return switch (step.type()) {
            case COPY -> copy(sources, target, materializationPurpose, conflictResolver, state, captureOutput);
            case ARCHIVE -> archive(sources, target, step, materializationPurpose, conflictResolver, state, captureOutput);
            case TXVAULT -> txVault(sources, target, step, materializationPurpose, conflictResolver, state, captureOutput);
            case EXTRACT -> extract(sources, target, step, materializationPurpose, conflictResolver, state, captureOutput);
            // Rename, timestamp and delete work on their sources in place and get no target.
            case RENAME -> rename(sources, step);
            case TIMESTAMP -> timestamp(sources, step);
            case DELETE -> delete(sources, step, state);
        };
    }

    /**
     * Explicit sources are returned as they are. A previous result must have a kind that the step
     * type accepts.
     */
    private List<FileItem> resolveSource(RecipePlanStep planStep, RecipeStepOutput previous) throws IOException {
        RecipeResolvedValue value = planStep.source();
        if (value == null) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        if (!value.previousResult()) {
            return value.entries();
        }
        if (!planStep.step().type().acceptsPreviousSource(previous.kind())) {
            throw new IOException(I18n.tr("recipe.error.previous_result_incompatible"));
        }
        List<FileItem> entries = previous.entries();
        // A DIRECTORY output that carries only a location, such as a step that wrote into a
        // folder, becomes one item for that folder so the next step has a source.
        if (entries.isEmpty() && previous.location() != null && previous.kind() == StepOutputKind.DIRECTORY) {
            FileItem item = fileItemForLocation(previous.location());
            entries = item == null ? List.of() : List.of(item);
        }
        // An empty previous result is an error, so a step never runs on nothing when it refers to
        // the previous result.
        if (entries.isEmpty()) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        return entries;
    }

    /**
     * Returns null for step types that need no target. Otherwise the precedence is: temporary
     * target, then a fixed location, then the previous result.
     */
    private PanelLocation resolveTarget(RecipePlanStep planStep, RecipeStepOutput previous, RecipeExecutionState state) throws IOException {
        RecipeStep step = planStep.step();
        if (!step.type().requiresTarget()) {
            return null;
        }
        RecipeResolvedValue value = planStep.target();
        if (value == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        if (value.temporary()) {
            // Every step marked temporary shares the one temporary directory, which is created on
            // the first request.
            return state.temporaryLocation();
        }
        if (!value.previousResult()) {
            return value.location();
        }
        if (!step.type().acceptsPreviousTarget(previous.kind())) {
            throw new IOException(I18n.tr("recipe.error.previous_result_incompatible"));
        }
        PanelLocation location = previous.location();
        // When a DIRECTORY output has entries but no location, the first entry's navigation target
        // is used as the destination.
        if (location == null && previous.kind() == StepOutputKind.DIRECTORY && !previous.entries().isEmpty()) {
            location = previous.entries().get(0).navigationTarget();
        }
        if (location == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return location;
    }

    /**
     * Materialization is validated before anything is copied, so a provider can reject the export
     * before any transfer starts.
     */
    private RecipeStepOutput copy(
            List<FileItem> sources,
            PanelLocation target,
            EntryMaterializationPurpose materializationPurpose,
            EntryConflictResolver conflictResolver,
            RecipeExecutionState state,
            boolean captureOutput
    ) throws IOException {
        validateMaterialization(sources, materializationPurpose);
        OperationResult result = operations(state).copy(sources, target, conflictResolver);
        failIfOperationFailed(result);
        // Copied entries are found by each source's file name inside the target. Names that cannot
        // be found there are dropped.
        return RecipeStepOutput.entries(captureOutput ? resolveCopiedEntries(sources, target) : List.of());
    }

    /**
     * An empty or null source list does nothing. The output is always NONE, so nothing flows on to
     * the next step.
     */
    private RecipeStepOutput delete(List<FileItem> sources, RecipeStep step, RecipeExecutionState state) throws IOException {
        if (sources == null || sources.isEmpty()) {
            return RecipeStepOutput.NONE;
        }
        // Items go to the trash only when the step is not a permanent delete and the operations
        // report that trashing is possible. Otherwise they are deleted permanently.
        boolean moveToTrash = !step.permanentDelete() && operations(state).canMoveToTrash(sources);
        OperationResult result = operations(state).delete(sources, moveToTrash);
        failIfDeleteOperationFailed(result);
        return RecipeStepOutput.NONE;
    }

    /**
     * The output is the same source list, so a following step works on the entries that were just
     * retimestamped.
     */
    private RecipeStepOutput timestamp(List<FileItem> sources, RecipeStep step) throws IOException {
        Instant timestamp = resolveTimestamp(step.timestamp());
        OperationResult result = new TimestampModificationService().modify(sources,
                new TimestampModificationRequest(timestamp, step.includeDirectoryContents()));
        failIfOperationFailed(result);
        return RecipeStepOutput.entries(sources);
    }

    /**
     * The plan is built against the current contents of the first source's parent, so the batch
     * plan can see clashes with existing names. Each item's template is rendered with its 1-based
     * position in the sources.
     */
    private RecipeStepOutput rename(List<FileItem> sources, RecipeStep step) throws IOException {
        List<FileItem> existingItems = listExistingItemsForRename(sources);
        BatchRenamePlan plan = BatchRenamePlan.createFromTargetNames(sources, existingItems,
                item -> RecipeTemplateRenderer.render(step.renameTemplate(), item, sources.indexOf(item) + 1));
        // The batch plan decides whether the whole set of renames can run. If it cannot, nothing
        // is renamed.
        if (!plan.executable()) {
            throw new IOException(I18n.tr("recipe.error.rename_not_executable"));
        }
        List<FileItem> renamed = new ArrayList<>();
        for (BatchRenamePlan.Row row : plan.renames()) {
            // Each target name is checked again just before its rename. A failure here leaves the
            // earlier rows already renamed.
            FileNameValidator.requireValidName(row.targetName());
            EntryRef entry = row.item().entry();
            // The parent is read before the rename so the child can be looked up again under its
            // new name afterwards.
            PanelLocation parent = entry.provider().parentOf(entry);
            entry.provider().rename(entry, row.targetName());
            EntryRef renamedEntry = parent == null
                    ? null
                    : parent.provider().findChild(parent, row.targetName());
            FileItem renamedItem = renamedEntry == null
                    ? null
                    : fileItemForEntry(renamedEntry, parent);
            if (renamedItem != null) {
                renamed.add(renamedItem);
            }
        }
        // Renamed entries that could not be found again are left out. If none were found, the
        // original sources are passed on instead.
        return RecipeStepOutput.entries(renamed.isEmpty() ? sources : renamed);
    }

    private RecipeStepOutput archive(
            List<FileItem> sources,
            PanelLocation target,
            RecipeStep step,
            EntryMaterializationPurpose materializationPurpose,
            EntryConflictResolver conflictResolver,
            RecipeExecutionState state,
            boolean captureOutput
    ) throws IOException {
        // The password is fetched before staging, so a prompt or a missing stored secret stops the
        // step before any files are staged.
        char[] password = passwordFor(step);
        // The archive name comes from the step template plus the format's default extension. A
        // target that exists is probed for a free counter value.
        String archiveFileName = packageFileName(step.nameTemplate(), step.archiveFormat().defaultExtension(), sources, target, state);
        state.updateStatus(I18n.tr("dialog.archive_phase_staging_sources", archiveFileName));
        // Sources are staged locally and an empty archive path is prepared. Both are closed by the
        // try-with-resources once the archive is published or the step fails.
        try (ArchiveStagingService.StagedSources stagedSources =
                     stagingService.stageSources(sources, materializationPurpose, state::cancelled);
             ArchiveStagingService.StagedArchive stagedArchive =
                     stagingService.prepareNewArchive(archiveFileName, step.archiveFormat())) {
            ArchiveCreateOptions options = new ArchiveCreateOptions(
                    step.archiveFormat(),
                    step.compressionMethod(),
                    step.compressionLevel(),
                    step.encryption(),
                    step.encryption().encrypted() ? password : null,
                    true,
                    null
            );
            state.updateStatus(I18n.tr("dialog.archive_phase_creating_archive", archiveFileName));
            archiveService.createArchive(stagedArchive.archivePath(), stagedSources.sourceRoots(), options, state::cancelled);
            state.updateStatus(I18n.tr("dialog.archive_phase_uploading_archive", archiveFileName));
            OperationResult result = stagingService.publishArchive(
                    stagedArchive.archivePath(),
                    target,
                    conflictResolver,
                    state::cancelled,
                    state.progressListener(),
                    bandwidthLimiter
            );
            failIfOperationFailed(result);
            // The output is looked up under the staged archive's own file name, and it is null
            // when the next step does not need it.
            return RecipeStepOutput.file(captureOutput ? findChildItem(target, stagedArchive.archiveFileName()) : null);
        } finally {
            // Wipes the password characters once the archive is published or has failed.
            Arrays.fill(password, '\0');
        }
    }

    private RecipeStepOutput txVault(
            List<FileItem> sources,
            PanelLocation target,
            RecipeStep step,
            EntryMaterializationPurpose materializationPurpose,
            EntryConflictResolver conflictResolver,
            RecipeExecutionState state,
            boolean captureOutput
    ) throws IOException {
        // A vault cannot be created without a password, so an empty result from passwordFor is an
        // error here, unlike for archives.
        char[] password = passwordFor(step);
        if (password.length == 0) {
            throw new IOException(I18n.tr("recipe.error.secret_missing"));
        }
        String fileName = packageFileName(step.nameTemplate(), ".txvault", sources, target, state);
        try (ArchiveStagingService.StagedSources stagedSources =
                     stagingService.stageSources(sources, materializationPurpose, state::cancelled);
             ArchiveStagingService.StagedWorkspace workspace = stagingService.createWorkspace("tyrix-recipe-txvault-")) {
            // The vault file is built inside a temporary workspace and copied to the target only
            // after it is complete.
            Path vaultPath = workspace.workspaceRoot().resolve(fileName);
            TxVaultCreateOptions createOptions = TxVaultCreateOptions.basic(password);
            TxVaultStore.create(vaultPath, createOptions);
            // The inner try closes the store before the vault file is published. Each staged
            // source root is written recursively under the vault root.
            try (TxVaultStore store = TxVaultStore.open(vaultPath, TxVaultCredentials.basic(password))) {
                for (Path sourceRoot : stagedSources.sourceRoots()) {
                    state.checkCancelled();
                    writePathToVault(store, "/", sourceRoot, state);
                }
            }
            OperationResult result = stagingService.publishArchive(
                    vaultPath,
                    target,
                    conflictResolver,
                    state::cancelled,
                    state.progressListener(),
                    bandwidthLimiter
            );
            failIfOperationFailed(result);
            return RecipeStepOutput.file(captureOutput ? findChildItem(target, fileName) : null);
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Only the first source is extracted. Any further sources are ignored.
     */
    private RecipeStepOutput extract(
            List<FileItem> sources,
            PanelLocation target,
            RecipeStep step,
            EntryMaterializationPurpose materializationPurpose,
            EntryConflictResolver conflictResolver,
            RecipeExecutionState state,
            boolean captureOutput
    ) throws IOException {
        if (sources.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        char[] password = passwordFor(step);
        try (ArchiveStagingService.StagedArchive stagedArchive =
                     stagingService.stageArchiveSource(sources.get(0), materializationPurpose, state::cancelled);
             ArchiveStagingService.StagedWorkspace workspace = stagingService.createWorkspace("tyrix-recipe-extract-")) {
            archiveService.extractArchive(
                    stagedArchive.archivePath(),
                    ArchiveSelection.allEntries(),
                    workspace.workspaceRoot(),
                    new ArchiveExtractOptions(password.length == 0 ? null : password, true, false),
                    state::cancelled
            );
            // Top-level names are read from the workspace so the published items can be looked up
            // in the target afterwards.
            List<String> names = immediateNames(workspace.workspaceRoot());
            OperationResult result = stagingService.publishExtractedItems(
                    workspace.workspaceRoot(),
                    target,
                    conflictResolver,
                    state::cancelled,
                    state.progressListener(),
                    bandwidthLimiter
            );
            failIfOperationFailed(result);
            if (!captureOutput) {
                return RecipeStepOutput.entries(List.of());
            }
            return RecipeStepOutput.entries(
                    names.stream()
                            .map(name -> findChildItem(target, name))
                            .filter(item -> item != null)
                            .toList()
            );
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * False for the last step and for an index outside the list, so the final step never gathers
     * its output.
     */
    private boolean nextStepUsesPreviousResult(List<RecipePlanStep> planSteps, int currentIndex) {
        if (planSteps == null || currentIndex < 0 || currentIndex + 1 >= planSteps.size()) {
            return false;
        }
        RecipePlanStep next = planSteps.get(currentIndex + 1);
        return usesPreviousResult(next.source()) || usesPreviousResult(next.target());
    }

    private boolean usesPreviousResult(RecipeResolvedValue value) {
        return value != null && value.previousResult();
    }

    private VirtualFileOperations operations(RecipeExecutionState state) {
        return new VirtualFileOperations(state.progressListener(), bandwidthLimiter);
    }

    /**
     * A null policy means ASK. ASK uses the prompting resolver, or a fixed CANCEL when there is
     * none.
     */
    private EntryConflictResolver conflictResolver(RecipeConflictPolicy policy) {
        RecipeConflictPolicy effective = policy == null ? RecipeConflictPolicy.ASK : policy;
        if (effective == RecipeConflictPolicy.ASK) {
            return promptConflictResolver == null
                    ? fixedConflictResolver(RecipeConflictPolicy.CANCEL)
                    : promptConflictResolver;
        }
        return fixedConflictResolver(effective);
    }

    /**
     * The resolver ignores the conflict type and labels and always answers with the policy's
     * strategy. The suggested name is passed on only for RENAME.
     */
    private EntryConflictResolver fixedConflictResolver(RecipeConflictPolicy policy) {
        return (type, sourceLabel, targetLabel, suggestedTargetName) -> {
            ConflictStrategy strategy = policy.strategy();
            String targetName = strategy == ConflictStrategy.RENAME ? suggestedTargetName : null;
            return new EntryConflictResolution(strategy, targetName, true);
        };
    }

    /**
     * Returns an empty array when no secret is needed. STORED mode needs an available store, a
     * non-blank key and a non-null value. Any other mode prompts the user. Callers own the
     * returned array and wipe it.
     */
    private char[] passwordFor(RecipeStep step) throws IOException {
        if (step == null || !step.needsSecret()) {
            return new char[0];
        }
        if (step.secretMode() == RecipeSecretMode.STORED) {
            if (secretStore == null || !secretStore.available() || step.secretKey().isBlank()) {
                throw new IOException(I18n.tr("recipe.error.secret_missing"));
            }
            String secret = secretStore.load(step.secretKey());
            if (secret == null) {
                throw new IOException(I18n.tr("recipe.error.secret_missing"));
            }
            return secret.toCharArray();
        }
        return promptPassword();
    }

    private char[] promptPassword() {
        char[] password = dialogService.promptPassword(
                parent,
                I18n.tr("recipe.dialog.password_title"),
                I18n.tr("recipe.dialog.password_message"),
                I18n.tr("dialog.archive_password_label")
        );
        if (password == null) {
            // Dismissing the dialog cancels the whole run, because run does not catch this
            // exception.
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
        return password;
    }

    /**
     * Without a target, or without "{counter}" in the template, the name is rendered once with
     * counter 1. Otherwise counters are tried from 1 upward through one transfer-target handle,
     * and the first rendered name not present in the target is returned.
     */
    private String packageFileName(
            String template,
            String extension,
            List<FileItem> sources,
            PanelLocation target,
            RecipeExecutionState state
    ) throws IOException {
        String suffix = extension == null ? "" : extension;
        String effectiveTemplate = template == null ? "" : template;
        if (target == null || !effectiveTemplate.contains("{counter}")) {
            return renderedPackageFileName(effectiveTemplate, suffix, sources, 1);
        }
        try (EntryTransferTarget lookup = target.provider().openTransferTarget(target)) {
            // At most 9999 candidates are tried. Each try checks for cancellation, and running out
            // of candidates ends in name_template_exhausted.
            for (int counter = 1; counter < 10000; counter++) {
                state.checkCancelled();
                String fileName = renderedPackageFileName(effectiveTemplate, suffix, sources, counter);
                if (lookup.findChild(target, fileName) == null) {
                    return fileName;
                }
            }
        }
        throw new IOException(I18n.tr("recipe.error.name_template_exhausted"));
    }

    private String renderedPackageFileName(String template, String suffix, List<FileItem> sources, int counter) throws IOException {
        String rendered = RecipeTemplateRenderer.renderForFirst(template, sources, counter);
        // The suffix is added only when missing. A rendered "data" becomes "data.zip" with ".zip",
        // while "data.zip" stays as it is, and an empty suffix changes nothing.
        String fileName = rendered.endsWith(suffix) ? rendered : rendered + suffix;
        FileNameValidator.requireValidName(fileName);
        return fileName;
    }

    /**
     * Gathers the entries that now exist in the target under each source's name. A null source or
     * a missing name is skipped.
     */
    private List<FileItem> resolveCopiedEntries(List<FileItem> sources, PanelLocation target) {
        if (sources == null || target == null) {
            return List.of();
        }
        return sources.stream()
                .map(source -> source == null ? null : findChildItem(target, source.fileName()))
                .filter(item -> item != null)
                .toList();
    }

    /**
     * Lookup errors are swallowed and give null, so a failed lookup only makes a step's output
     * smaller and never fails the step.
     */
    private FileItem findChildItem(PanelLocation target, String name) {
        if (target == null || name == null || name.isBlank()) {
            return null;
        }
        try {
            EntryRef entry = target.provider().findChild(target, name);
            return entry == null ? null : fileItemForEntry(entry, target);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only locations that can be seen as an entry become an item. The location itself serves as
     * the fallback parent.
     */
    private FileItem fileItemForLocation(PanelLocation location) {
        if (location == null || location.asEntry() == null) {
            return null;
        }
        return fileItemForEntry(location.asEntry(), location);
    }

    /**
     * Local entries use the local provider's full metadata. For other entries the item counts as a
     * directory when the provider can give a location for it. Size 0, the current time and an
     * empty string fill the fields that are not read here. A runtime error gives null.
     */
    private FileItem fileItemForEntry(EntryRef entry, PanelLocation parentOrSelfLocation) {
        if (entry == null) {
            return null;
        }
        try {
            if (entry.localPath() != null) {
                return EntryProviders.local().fileItemForPath(entry.localPath());
            }
            PanelLocation navigationTarget = null;
            boolean directory = false;
            try {
                // If this lookup fails, the entry is treated as a plain file placed in the given
                // location, rather than dropping it.
                navigationTarget = entry.provider().locationForEntry(entry);
                directory = navigationTarget != null;
            } catch (IOException | RuntimeException ignored) {
                directory = false;
            }
            return FileItem.from(
                    entry,
                    navigationTarget == null ? parentOrSelfLocation : navigationTarget,
                    fileNameFrom(entry.provider().displayEntryPath(entry)),
                    0,
                    Instant.now(),
                    "",
                    directory
            );
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only the first source's parent is listed, on the assumption that all rename sources share
     * that folder. Any error gives an empty list.
     */
    private List<FileItem> listExistingItemsForRename(List<FileItem> sources) {
        if (sources == null || sources.isEmpty() || sources.get(0).entry() == null) {
            return List.of();
        }
        try {
            PanelLocation parent = sources.get(0).entry().provider().parentOf(sources.get(0).entry());
            return parent == null ? List.of() : parent.provider().list(parent, true);
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * A blank value or "{now}" (in any case) means the current instant. Any other text must be in
     * the form Instant.parse accepts, and invalid text throws DateTimeParseException.
     */
    private Instant resolveTimestamp(String timestamp) {
        String value = timestamp == null ? "" : timestamp.trim();
        if (value.isBlank() || "{now}".equalsIgnoreCase(value)) {
            return Instant.now();
        }
        return Instant.parse(value);
    }

    /**
     * Issues or an abort fail the step with the first failure's message. When there are none
     * listed, the generic report title is used.
     */
    private void failIfOperationFailed(OperationResult result) throws IOException {
        if (result != null && (result.hasIssues() || result.aborted())) {
            if (result.failures().isEmpty()) {
                throw new IOException(I18n.tr("dialog.operation_report_title"));
            }
            OperationFailure failure = result.failures().get(0);
            throw new IOException(failure.message());
        }
    }

    /**
     * Like failIfOperationFailed, but a NOT_FOUND failure is ignored. For example, failures
     * [NOT_FOUND, ACCESS] report the second one's message, and a lone NOT_FOUND without an abort
     * succeeds.
     */
    private void failIfDeleteOperationFailed(OperationResult result) throws IOException {
        if (result == null || !result.hasIssues() && !result.aborted()) {
            return;
        }
        // Entries that are already gone do not count as failures.
        OperationFailure failure = result.failures().stream()
                .filter(candidate -> candidate.kind() != OperationFailureKind.NOT_FOUND)
                .findFirst()
                .orElse(null);
        if (failure == null && !result.aborted()) {
            return;
        }
        // An abort with no countable failure still fails, using the generic message.
        if (failure == null) {
            throw new IOException(I18n.tr("dialog.operation_report_title"));
        }
        throw new IOException(failure.message());
    }

    /**
     * Copies one local path into the vault, recursing into directories, and checks for
     * cancellation at every path. Files keep their last-modified time.
     */
    private void writePathToVault(TxVaultStore store, String parentPath, Path path, RecipeExecutionState state) throws IOException {
        state.checkCancelled();
        String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        if (Files.isDirectory(path)) {
            store.createDirectory(parentPath, name);
            // Avoids a double slash at the root: parent "/" with "docs" gives "/docs", and its
            // children then go under "/docs/name".
            String childParent = "/".equals(parentPath) ? "/" + name : parentPath + "/" + name;
            try (Stream<Path> stream = Files.list(path)) {
                for (Path child : stream.toList()) {
                    writePathToVault(store, childParent, child, state);
                }
            }
            return;
        }
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        try (InputStream input = Files.newInputStream(path)) {
            store.writeFile(parentPath, name, input, attributes.lastModifiedTime().toInstant());
        }
    }

    /**
     * Lets each entry's provider refuse materialization for the given purpose. Null items and
     * items without an entry are skipped.
     */
    private static void validateMaterialization(List<FileItem> sources, EntryMaterializationPurpose purpose) throws IOException {
        if (sources == null) {
            return;
        }
        for (FileItem source : sources) {
            if (source != null && source.entry() != null) {
                source.entry().provider().validateMaterialization(source.entry(), purpose);
            }
        }
    }

    /**
     * Lists only the directory's direct children. Nested entries are not included.
     */
    private List<String> immediateNames(Path directory) throws IOException {
        try (Stream<Path> stream = Files.list(directory)) {
            return stream.map(path -> path.getFileName() == null ? path.toString() : path.getFileName().toString()).toList();
        }
    }

    private String stepLabel(RecipeStepType type) {
        // A null type is labeled as COPY. The key is the enum name in lower case, so COPY reads
        // "recipe.step_type.copy".
        return I18n.tr("recipe.step_type." + (type == null ? RecipeStepType.COPY : type).name().toLowerCase(Locale.ROOT));
    }

    private String outputLabel(RecipeStepOutput output) {
        return I18n.tr("recipe.output." + output.kind().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Keeps the text after the last slash or backslash. For example, "dir/sub/file.txt" gives
     * "file.txt", while "dir/" has nothing after the slash and is kept whole.
     */
    private static String fileNameFrom(String displayPath) {
        String text = displayPath == null ? "" : displayPath.trim();
        int slash = Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\'));
        return slash >= 0 && slash < text.length() - 1 ? text.substring(slash + 1) : text;
    }

    /**
     * The separator goes only between lines, so the report never starts with a blank line. Null
     * text adds an empty line.
     */
    private static void appendLine(StringBuilder builder, String text) {
        if (builder.length() > 0) {
            builder.append(System.lineSeparator());
        }
        builder.append(text == null ? "" : text);
    }

    /**
     * Per-run state shared by all steps: the progress sink, the cancellation check, and the
     * temporary directory with its panel location.
     */
    private static final class RecipeExecutionState {
        private final OperationProgressListener progressListener;
        private final BooleanSupplier cancellationRequested;
        /**
         * Set together with temporaryLocation on first use. It stays non-null afterwards, so
         * cleanup knows which directory to remove.
         */
        private Path temporaryRoot;
        private PanelLocation temporaryLocation;

        private RecipeExecutionState(OperationProgressListener progressListener, BooleanSupplier cancellationRequested) {
            // Null arguments are replaced with a no-op listener and a supplier that is never
            // cancelled, so callers never need to check for null.
            this.progressListener = progressListener == null ? OperationProgressListener.noOp() : progressListener;
            this.cancellationRequested = cancellationRequested == null ? () -> false : cancellationRequested;
        }

        private OperationProgressListener progressListener() {
            return progressListener;
        }

        private void updateStatus(String message) {
            // Sends a progress event that carries only a message, with no item names or counts.
            progressListener.onProgress(new OperationProgress(null, null, null, 0, 0, 0L, 0L, message));
        }

        private boolean cancelled() {
            // An interrupted worker thread counts as cancellation too, as does the supplied flag.
            return cancellationRequested.getAsBoolean() || Thread.currentThread().isInterrupted();
        }

        private void checkCancelled() {
            if (cancelled()) {
                throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
            }
        }

        /**
         * The directory is created only the first time it is asked for. Later calls return the
         * same location object, which isTemporaryLocation depends on.
         */
        private PanelLocation temporaryLocation() throws IOException {
            if (temporaryLocation == null) {
                temporaryRoot = Files.createTempDirectory("tyrix-recipe-");
                temporaryLocation = EntryProviders.local().locationForPath(temporaryRoot);
            }
            return temporaryLocation;
        }

        private boolean isTemporaryLocation(PanelLocation location) {
            // Compared by reference, so another PanelLocation object for the same path is not
            // treated as temporary.
            return location != null && location == temporaryLocation;
        }

        /**
         * Does nothing when no temporary directory was ever created. A failure to delete is
         * written to the report instead of being thrown, so it never hides a step's own exception.
         */
        private void cleanupTemporaryTargets(StringBuilder report) {
            if (temporaryRoot == null) {
                return;
            }
            try {
                deleteRecursively(temporaryRoot);
                RecipeRunner.appendLine(report, I18n.tr("recipe.report.tmp_cleanup_completed"));
            } catch (IOException ex) {
                RecipeRunner.appendLine(report, I18n.tr("recipe.report.tmp_cleanup_failed", ex.getMessage()));
            }
        }

        private static void deleteRecursively(Path root) throws IOException {
            // A root that is missing or already removed is treated as done.
            if (root == null || !Files.exists(root)) {
                return;
            }
            try (Stream<Path> stream = Files.walk(root)) {
                // Reverse order deletes children before their parents.
                List<Path> paths = stream.sorted(Comparator.reverseOrder()).toList();
                for (Path path : paths) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }
}
