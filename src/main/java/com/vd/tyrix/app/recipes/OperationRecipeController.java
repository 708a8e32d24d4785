/*
 * Turns configured operation recipes into Swing actions and runs a chosen recipe against the
 * active and passive file panels. applySettings builds the action list, which menus read through
 * mainMenuActions and contextMenuActions and which refreshAvailability re-evaluates. execute
 * checks the license feature and whether the recipe can run, asks RecipeRunPlanner for a plan, and
 * shows a text preview for confirmation. It then runs the plan either as a foreground progress job
 * or as a background SwingWorker tied to an activity job handle. Both paths build a fresh
 * RecipeRunner and write success, failure or cancellation entries to the operation log.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobHandle;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.features.FeatureGate;
import com.vd.tyrix.app.features.FeatureGuard;
import com.vd.tyrix.app.features.FeatureId;
import com.vd.tyrix.app.operations.ActivityProgressJobRunner;
import com.vd.tyrix.app.operations.FileOperationPromptService;
import com.vd.tyrix.app.operations.OperationLogAction;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationProgressListener;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.archive.ArchiveService;
import com.vd.tyrix.operations.archive.ArchiveStagingService;
import com.vd.tyrix.operations.recipes.OperationRecipeSettings;
import com.vd.tyrix.operations.recipes.RecipeDefinition;
import com.vd.tyrix.operations.recipes.RecipeDisplayContext;
import com.vd.tyrix.operations.recipes.RecipeExecutionMode;
import com.vd.tyrix.operations.recipes.RecipeSecretMode;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.settings.storage.SystemSecretStore;
import com.vd.tyrix.ui.view.FilePanel;

import java.awt.Component;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public final class OperationRecipeController {

    private final Component parent;
    private final Supplier<FilePanel> activePanelSupplier;
    private final Supplier<FilePanel> passivePanelSupplier;
    private final ActivityJobManager activityJobManager;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    private final Runnable refreshPanelsAction;
    private final TransferBandwidthLimiter bandwidthLimiter;
    private final OperationLogService operationLogService;
    private final FeatureGate featureGate;
    private final FeatureGuard featureGuard;
    private final SecretStore secretStore;
    private final RecipeRunPlanner planner;
    private final ArchiveService archiveService = new ArchiveService();
    private final ArchiveStagingService stagingService = new ArchiveStagingService();
    private final FileOperationPromptService promptService;

    /**
     * Replaced as a whole by applySettings and read by other methods without locking; volatile
     * makes each new list visible to readers on any thread.
     */
    private volatile List<OperationRecipeAction> actions = List.of();

    public OperationRecipeController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Consumer<String> statusSink,
            Runnable refreshPanelsAction,
            TransferBandwidthLimiter bandwidthLimiter,
            OperationLogService operationLogService
    ) {
        // Delegates with an unrestricted feature gate and no license registration action.
        this(parent, activePanelSupplier, passivePanelSupplier, activityJobManager, dialogService, statusSink,
                refreshPanelsAction, bandwidthLimiter, operationLogService, FeatureGate.unrestricted(), null);
    }

    public OperationRecipeController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Consumer<String> statusSink,
            Runnable refreshPanelsAction,
            TransferBandwidthLimiter bandwidthLimiter,
            OperationLogService operationLogService,
            FeatureGate featureGate,
            Runnable licenseRegistrationAction
    ) {
        // Null collaborators are replaced by no-op lambdas or new default instances, so later code
        // never checks them. bandwidthLimiter is the exception and is passed on as given, possibly
        // null.
        this.parent = parent;
        this.activePanelSupplier = activePanelSupplier == null ? () -> null : activePanelSupplier;
        this.passivePanelSupplier = passivePanelSupplier == null ? () -> null : passivePanelSupplier;
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.statusSink = statusSink == null ? ignored -> { } : statusSink;
        this.refreshPanelsAction = refreshPanelsAction == null ? () -> { } : refreshPanelsAction;
        this.bandwidthLimiter = bandwidthLimiter;
        this.operationLogService = operationLogService == null ? new OperationLogService() : operationLogService;
        this.featureGate = featureGate == null ? FeatureGate.unrestricted() : featureGate;
        this.featureGuard = new FeatureGuard(this.featureGate, parent, this.dialogService, licenseRegistrationAction);
        // The secret store cannot be injected; each runner built here uses the system default.
        this.secretStore = SystemSecretStore.DEFAULT;
        this.planner = new RecipeRunPlanner(new PanelPersistenceService());
        this.promptService = new FileOperationPromptService(this.dialogService);
    }

    public void applySettings(OperationRecipeSettings settings) {
        // Null entries in the recipe list are dropped, and each remaining recipe gets a new action
        // bound to this controller.
        OperationRecipeSettings effective = settings == null ? OperationRecipeSettings.defaults() : settings;
        this.actions = effective.recipes().stream()
                .filter(Objects::nonNull)
                .map(recipe -> new OperationRecipeAction(recipe, this))
                .toList();
        refreshAvailability();
    }

    /**
     * A recipe whose contexts include both MAIN_MENU and CONTEXT_MENU appears in both lists as the
     * same action object.
     */
    public List<Action> mainMenuActions() {
        return actions.stream()
                .filter(action -> action.definition().contexts().contains(RecipeDisplayContext.MAIN_MENU))
                .map(Action.class::cast)
                .toList();
    }

    public List<Action> contextMenuActions() {
        return actions.stream()
                .filter(action -> action.definition().contexts().contains(RecipeDisplayContext.CONTEXT_MENU))
                .map(Action.class::cast)
                .toList();
    }

    public void refreshAvailability() {
        actions.forEach(OperationRecipeAction::refreshAvailability);
    }

    /**
     * Only the active panel is required; the passive panel may be missing and is handed to the
     * planner as null.
     */
    boolean canExecute(RecipeDefinition definition) {
        if (!operationSequenceFeatureAvailable()) {
            return false;
        }
        return definition != null
                && definition.valid()
                && activePanelSupplier.get() != null;
    }

    void execute(RecipeDefinition definition) {
        // The guard is consulted first; when it refuses, execute returns without showing the
        // unavailable message below.
        if (!featureGuard.require(FeatureId.OPERATION_SEQUENCES)) {
            return;
        }
        if (!canExecute(definition)) {
            dialogService.showTransientMessage(parent, I18n.tr("recipe.error.unavailable"));
            return;
        }
        RecipeRunPlan plan;
        try {
            // Panels are read again here, so the plan uses the panels current at execution time
            // rather than those present when availability was last refreshed.
            plan = planner.plan(definition, new RecipeInvocationContext(activePanelSupplier.get(), passivePanelSupplier.get()));
        } catch (IOException ex) {
            // Planning I/O errors are shown with their raw message, not as a translation key.
            dialogService.showMessage(parent, ex.getMessage(), I18n.tr("recipe.dialog.error_title"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!confirmPreview(plan)) {
            return;
        }
        // Any execution mode other than BACKGROUND runs in the foreground.
        if (definition.executionMode() == RecipeExecutionMode.BACKGROUND) {
            runBackground(plan);
        } else {
            runForeground(plan);
        }
    }

    boolean operationSequenceFeatureAvailable() {
        return featureGate.canUse(FeatureId.OPERATION_SEQUENCES);
    }

    private boolean confirmPreview(RecipeRunPlan plan) {
        String preview = previewText(plan);
        Object[] options = {I18n.tr("recipe.button.run"), I18n.tr("option_pane.cancel")};
        int choice = dialogService.choose(
                parent,
                preview,
                I18n.tr("recipe.dialog.preview_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                options,
                options[0]
        );
        // YES_OPTION is 0, which matches the index of the first option, Run; Cancel at index 1 and
        // a closed dialog at -1 both decline.
        return choice == JOptionPane.YES_OPTION;
    }

    private void runForeground(RecipeRunPlan plan) {
        // State and report text are shared between the worker thread and the runner's callbacks,
        // hence the atomic references. reportText is only set after a successful run, so failure
        // and cancellation entries log its initial empty string.
        AtomicReference<RunState> state = new AtomicReference<>(RunState.RUNNING);
        AtomicReference<String> reportText = new AtomicReference<>("");
        RecipeRunner runner = recipeRunner();
        ActivityProgressJobRunner<RecipeRunResult> jobRunner = new ActivityProgressJobRunner<>(
                parent,
                refreshPanelsAction,
                (title, exception) -> {
                    state.set(RunState.FAILED);
                    log(plan, OperationLogOutcome.FAILURE, exception.getMessage(), reportText.get());
                    dialogService.showMessage(parent, exception.getMessage(), title, JOptionPane.ERROR_MESSAGE);
                },
                I18n.tr("recipe.dialog.progress_title"),
                I18n.tr("recipe.status.running", plan.recipe().name()),
                I18n.tr("recipe.dialog.error_title"),
                true,
                executor -> {
                    // Cancellation is detected through the worker thread's interrupt flag. Each
                    // catch records the state before rethrowing, so the later hooks can tell a
                    // cancel from a failure.
                    try {
                        RecipeRunResult result = runner.run(
                                plan,
                                executor::updateProgress,
                                () -> Thread.currentThread().isInterrupted()
                        );
                        reportText.set(result.reportText());
                        state.set(RunState.SUCCESS);
                        return result;
                    } catch (CancellationException ex) {
                        state.set(RunState.CANCELLED);
                        throw ex;
                    } catch (Exception ex) {
                        state.set(RunState.FAILED);
                        throw ex;
                    }
                },
                result -> {
                },
                result -> {
                    log(plan, OperationLogOutcome.SUCCESS, result.message(), result.reportText());
                    statusSink.accept(result.message());
                },
                result -> {
                    log(plan, OperationLogOutcome.SUCCESS, result.message(), result.reportText());
                    return ActivityProgressJobRunner.TerminalOutcome.completed(new ActivityJobOutcome(result.message(), null));
                },
                error -> {
                    log(plan, OperationLogOutcome.FAILURE, error.getMessage(), reportText.get());
                    return ActivityProgressJobRunner.TerminalOutcome.failed(new ActivityJobOutcome(error.getMessage(), null));
                },
                new ActivityProgressJobRunner.LifecycleHooks() {
                    @Override
                    public void onExecutionFinished(ActivityJobContext context) {
                        // Only a cancelled run gets a WARNING log entry and a status line here;
                        // success and failure are logged by the callbacks above.
                        if (state.get() == RunState.CANCELLED) {
                            log(plan, OperationLogOutcome.WARNING, I18n.tr("dialog.operation_cancelled"), reportText.get());
                            statusSink.accept(I18n.tr("dialog.operation_cancelled"));
                        }
                    }
                },
                progress -> ""
        );
        // The job starts through the manager by way of jobRunner::start rather than being started
        // directly.
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.RECIPE,
                plan.recipe().name(),
                jobRunner::start
        ));
    }

    private void runBackground(RecipeRunPlan plan) {
        ActivityJobHandle handle = activityJobManager.createJob(ActivityJobKind.RECIPE, plan.recipe().name());
        // The handle receives the cancel action before the worker exists, so a cancel in that
        // window only sets this flag, which the run checks. workerRef lets a later cancel also
        // interrupt the worker.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicReference<SwingWorker<RecipeRunResult, Void>> workerRef = new AtomicReference<>();
        Runnable cancelAction = () -> {
            cancelled.set(true);
            handle.showCancelling(I18n.tr("dialog.operation_cancelling"));
            SwingWorker<RecipeRunResult, Void> runningWorker = workerRef.get();
            if (runningWorker != null) {
                runningWorker.cancel(true);
            }
        };
        handle.showRunningInBackground(I18n.tr("recipe.status.running", plan.recipe().name()), null, cancelAction);
        RecipeRunner runner = recipeRunner();
        SwingWorker<RecipeRunResult, Void> worker = new SwingWorker<>() {
            @Override
            protected RecipeRunResult doInBackground() throws Exception {
                // Background mode reports no progress, and its cancel check combines the handle's
                // flag with the worker's own cancellation.
                return runner.run(plan, OperationProgressListener.noOp(), () -> cancelled.get() || isCancelled());
            }

            @Override
            protected void done() {
                try {
                    // Checked before get(), because get() on a cancelled SwingWorker throws
                    // CancellationException.
                    if (cancelled.get() || isCancelled()) {
                        log(plan, OperationLogOutcome.WARNING, I18n.tr("dialog.operation_cancelled"), "");
                        handle.showFailed(new ActivityJobOutcome(I18n.tr("dialog.operation_cancelled"), null));
                        return;
                    }
                    RecipeRunResult result = get();
                    log(plan, OperationLogOutcome.SUCCESS, result.message(), result.reportText());
                    handle.showCompleted(new ActivityJobOutcome(result.message(), null));
                    refreshPanelsAction.run();
                } catch (Exception ex) {
                    // get() wraps task failures in ExecutionException, so the cause carries the
                    // real error; other exceptions are used as they are.
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    // A cancel raised during the run, or requested through the flag, is reported
                    // as cancelled rather than failed.
                    if (cause instanceof CancellationException || cancelled.get()) {
                        log(plan, OperationLogOutcome.WARNING, I18n.tr("dialog.operation_cancelled"), "");
                        handle.showFailed(new ActivityJobOutcome(I18n.tr("dialog.operation_cancelled"), null));
                        return;
                    }
                    // Falls back to a translated failure text when the cause has no message.
                    String message = cause.getMessage() == null
                            ? I18n.tr("recipe.status.failed")
                            : cause.getMessage();
                    log(plan, OperationLogOutcome.FAILURE, message, "");
                    handle.showFailed(new ActivityJobOutcome(message, null));
                    // Panels are refreshed after success and after failure, but not after
                    // cancellation.
                    refreshPanelsAction.run();
                }
            }
        };
        workerRef.set(worker);
        worker.execute();
    }

    /**
     * A new runner is built for each run. It shares the controller's archive and staging services
     * but gets a fresh entry conflict resolver.
     */
    private RecipeRunner recipeRunner() {
        return new RecipeRunner(
                parent,
                archiveService,
                stagingService,
                bandwidthLimiter,
                secretStore,
                dialogService,
                promptService.createEntryConflictResolver(parent)
        );
    }

    /**
     * Lays out one block per plan step, each followed by a blank line. The delete list appears
     * only for DELETE steps, and a cleanup note is added when the plan uses a temporary target.
     * The final trim removes the trailing line separator left by the last blank line.
     */
    private String previewText(RecipeRunPlan plan) {
        StringBuilder text = new StringBuilder();
        appendLine(text, I18n.tr("recipe.preview.recipe", plan.recipe().name()));
        appendLine(text, "");
        for (RecipePlanStep step : plan.steps()) {
            appendLine(text, I18n.tr("recipe.preview.step", step.index(), stepTypeLabel(step.step())));
            appendLine(text, I18n.tr("recipe.preview.source", valueLabel(step.source())));
            if (step.target() != null) {
                appendLine(text, I18n.tr("recipe.preview.target", valueLabel(step.target())));
            }
            appendLine(text, I18n.tr("recipe.preview.conflict", conflictLabel(step.step())));
            appendLine(text, I18n.tr("recipe.preview.output", outputLabel(step.step())));
            if (step.step().needsSecret()) {
                appendLine(text, I18n.tr("recipe.preview.secret", secretLabel(step.step())));
            }
            if (step.step().type() == RecipeStepType.DELETE) {
                appendDeletePreview(text, step.source().entries());
            }
            appendLine(text, "");
        }
        if (plan.usesTemporaryTarget()) {
            appendLine(text, I18n.tr("recipe.preview.tmp_cleanup"));
        }
        return text.toString().trim();
    }

    private void appendDeletePreview(StringBuilder text, List<FileItem> entries) {
        appendLine(text, I18n.tr("recipe.preview.delete_items"));
        List<FileItem> safeEntries = entries == null ? List.of() : entries;
        // Lists at most 20 entries; with 25 entries, 20 are listed and a further line reports the
        // remaining 5.
        int limit = Math.min(20, safeEntries.size());
        for (int index = 0; index < limit; index++) {
            appendLine(text, "  - " + itemLabel(safeEntries.get(index)));
        }
        if (safeEntries.size() > limit) {
            appendLine(text, I18n.tr("recipe.preview.more_items", safeEntries.size() - limit));
        }
    }

    /**
     * Precedence runs from previous result to temporary location, then a non-blank label, then the
     * location's display path, with "-" when none applies.
     */
    private String valueLabel(RecipeResolvedValue value) {
        if (value == null) {
            return "-";
        }
        if (value.previousResult()) {
            return I18n.tr("recipe.location.previous_result");
        }
        if (value.temporary()) {
            return I18n.tr("recipe.location.tmp");
        }
        if (!value.label().isBlank()) {
            return value.label();
        }
        return value.location() == null ? "-" : value.location().displayPath();
    }

    private String stepTypeLabel(RecipeStep step) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, so a type DELETE yields
        // the key recipe.step_type.delete.
        return I18n.tr("recipe.step_type." + step.type().name().toLowerCase(Locale.ROOT));
    }

    private String conflictLabel(RecipeStep step) {
        return I18n.tr("recipe.conflict." + step.conflictPolicy().name().toLowerCase(Locale.ROOT));
    }

    private String outputLabel(RecipeStep step) {
        return I18n.tr("recipe.output." + step.outputKind().name().toLowerCase(Locale.ROOT));
    }

    private String secretLabel(RecipeStep step) {
        // A stored secret with a blank key is labelled as missing; any mode other than STORED is
        // shown as a prompt.
        if (step.secretMode() == RecipeSecretMode.STORED) {
            return step.secretKey().isBlank()
                    ? I18n.tr("recipe.secret.stored_missing")
                    : I18n.tr("recipe.secret.stored");
        }
        return I18n.tr("recipe.secret.prompt");
    }

    private String itemLabel(FileItem item) {
        if (item == null) {
            return "";
        }
        // Prefers the provider's display path for the entry and falls back to the plain file name
        // when there is no entry or the path is blank.
        if (item.entry() != null) {
            String display = item.entry().provider().displayEntryPath(item.entry());
            if (display != null && !display.isBlank()) {
                return display;
            }
        }
        return item.fileName();
    }

    private void log(RecipeRunPlan plan, OperationLogOutcome outcome, String message, String reportText) {
        // Each recipe entry uses the same category and action, the recipe name as subject, and
        // empty strings for the unused fields.
        operationLogService.log(
                "recipe",
                OperationLogAction.RECIPE,
                outcome,
                plan.recipe().name(),
                "",
                message,
                "",
                reportText
        );
    }

    /**
     * A separator is added only between lines, so the first line has none and appending an empty
     * string produces a blank line. Null text is written as empty.
     */
    private static void appendLine(StringBuilder builder, String text) {
        if (builder.length() > 0) {
            builder.append(System.lineSeparator());
        }
        builder.append(text == null ? "" : text);
    }

    /**
     * Tracks a foreground run from RUNNING to its final outcome for the hooks that run after
     * execution.
     */
    private enum RunState {
        RUNNING,
        SUCCESS,
        FAILED,
        CANCELLED
    }
}
