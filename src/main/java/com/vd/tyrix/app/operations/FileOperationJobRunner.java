/*
 * Configures and starts one file operation as an activity job through `ActivityProgressJobRunner`.
 * The supplied work receives the executor together with a `VirtualFileOperations` that reports
 * progress through that executor and is throttled by the bandwidth limiter. A foreground finish
 * shows an issue summary only when there are issues. Background finishes and failures become
 * terminal outcomes that carry a status message and, where there is something to show, a deferred
 * action. Lifecycle hooks register the affected local paths with the volume tracker under the job
 * id when the job starts, and unregister that id when execution finishes.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.volumes.VolumeOperationTracker;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JFrame;

final class FileOperationJobRunner {
    private final JFrame parentFrame;
    private final Runnable refreshPanelsAction;
    private final ActivityProgressExecutor.ErrorHandler errorHandler;
    private final OperationPresentation presentation;
    private final boolean showProgressBar;
    private final Consumer<OperationResult> issueSummaryHandler;
    private final OperationWork work;
    private final Consumer<OperationResult> completionHandler;
    private final OperationProgressDialogsView operationDialogs;
    /**
     * May be null, in which case the job registers no volumes.
     */
    private final VolumeOperationTracker volumeOperationTracker;
    /**
     * Paths handed to the volume tracker for the lifetime of the job; empty means nothing is
     * registered.
     */
    private final Set<Path> affectedLocalPaths;
    private final Consumer<String> statusSink;
    private final TransferBandwidthLimiter bandwidthLimiter;

    /**
     * Chains to the full constructor with fresh progress dialogs, no volume tracker, no affected
     * paths, no status sink and no bandwidth limit.
     */
    FileOperationJobRunner(
            JFrame parentFrame,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationPresentation presentation,
            boolean showProgressBar,
            Consumer<OperationResult> issueSummaryHandler,
            OperationWork work,
            Consumer<OperationResult> completionHandler) {
        this(parentFrame,
                refreshPanelsAction,
                errorHandler,
                presentation,
                showProgressBar,
                issueSummaryHandler,
                work,
                completionHandler,
                new OperationProgressDialogs(),
                null,
                Set.of(),
                null,
                null);
    }

    /**
     * Same defaults as above, but the caller supplies the progress dialogs.
     */
    FileOperationJobRunner(
            JFrame parentFrame,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationPresentation presentation,
            boolean showProgressBar,
            Consumer<OperationResult> issueSummaryHandler,
            OperationWork work,
            Consumer<OperationResult> completionHandler,
            OperationProgressDialogsView operationDialogs) {
        this(parentFrame,
                refreshPanelsAction,
                errorHandler,
                presentation,
                showProgressBar,
                issueSummaryHandler,
                work,
                completionHandler,
                operationDialogs,
                null,
                Set.of(),
                null,
                null);
    }

    /**
     * Adds volume tracking; status messages are dropped and bandwidth is unlimited.
     */
    FileOperationJobRunner(
            JFrame parentFrame,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationPresentation presentation,
            boolean showProgressBar,
            Consumer<OperationResult> issueSummaryHandler,
            OperationWork work,
            Consumer<OperationResult> completionHandler,
            OperationProgressDialogsView operationDialogs,
            VolumeOperationTracker volumeOperationTracker,
            Set<Path> affectedLocalPaths) {
        this(parentFrame,
                refreshPanelsAction,
                errorHandler,
                presentation,
                showProgressBar,
                issueSummaryHandler,
                work,
                completionHandler,
                operationDialogs,
                volumeOperationTracker,
                affectedLocalPaths,
                null,
                null);
    }

    /**
     * Adds a status sink; bandwidth stays unlimited.
     */
    FileOperationJobRunner(
            JFrame parentFrame,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationPresentation presentation,
            boolean showProgressBar,
            Consumer<OperationResult> issueSummaryHandler,
            OperationWork work,
            Consumer<OperationResult> completionHandler,
            OperationProgressDialogsView operationDialogs,
            VolumeOperationTracker volumeOperationTracker,
            Set<Path> affectedLocalPaths,
            Consumer<String> statusSink) {
        this(parentFrame,
                refreshPanelsAction,
                errorHandler,
                presentation,
                showProgressBar,
                issueSummaryHandler,
                work,
                completionHandler,
                operationDialogs,
                volumeOperationTracker,
                affectedLocalPaths,
                statusSink,
                null);
    }

    /**
     * Every optional collaborator is normalized here, so later code never null-checks callbacks.
     * `parentFrame`, `presentation` and `work` are kept as given, and `start` reads `presentation`
     * at once.
     */
    FileOperationJobRunner(
            JFrame parentFrame,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            OperationPresentation presentation,
            boolean showProgressBar,
            Consumer<OperationResult> issueSummaryHandler,
            OperationWork work,
            Consumer<OperationResult> completionHandler,
            OperationProgressDialogsView operationDialogs,
            VolumeOperationTracker volumeOperationTracker,
            Set<Path> affectedLocalPaths,
            Consumer<String> statusSink,
            TransferBandwidthLimiter bandwidthLimiter) {
        this.parentFrame = parentFrame;
        this.refreshPanelsAction = refreshPanelsAction == null ? () -> {
        } : refreshPanelsAction;
        this.errorHandler = errorHandler == null ? (title, failure) -> {
        } : errorHandler;
        this.presentation = presentation;
        this.showProgressBar = showProgressBar;
        this.issueSummaryHandler = issueSummaryHandler == null ? result -> {
        } : issueSummaryHandler;
        this.work = work;
        this.completionHandler = completionHandler == null ? result -> {
        } : completionHandler;
        this.operationDialogs = operationDialogs == null ? new OperationProgressDialogs() : operationDialogs;
        this.volumeOperationTracker = volumeOperationTracker;
        // Takes a snapshot, so later changes to the caller's set are not seen; `Set.copyOf` throws
        // if the set holds a null path.
        this.affectedLocalPaths = affectedLocalPaths == null ? Set.of() : Set.copyOf(affectedLocalPaths);
        this.statusSink = statusSink == null ? message -> {
        } : statusSink;
        this.bandwidthLimiter = bandwidthLimiter == null ? TransferBandwidthLimiter.unlimited() : bandwidthLimiter;
    }

    /**
     * Each call builds a new runner, and each execution of the work gets its own
     * `VirtualFileOperations`.
     */
    void start(ActivityJobContext jobContext) {
        ActivityProgressJobRunner<OperationResult> runner = new ActivityProgressJobRunner<>(
                parentFrame,
                refreshPanelsAction,
                errorHandler,
                presentation.dialogTitle(),
                presentation.inProgressStatus(),
                presentation.errorTitle(),
                showProgressBar,
                operationDialogs,
                executor -> {
                    // Transfer progress reaches the executor through `updateProgress`, and
                    // transfer rate is governed by the shared limiter.
                    VirtualFileOperations virtualOperations = new VirtualFileOperations(executor::updateProgress, bandwidthLimiter);
                    return work.run(new ExecutionResources(executor, virtualOperations));
                },
                completionHandler,
                this::handleForegroundCompletion,
                this::backgroundCompletionOutcome,
                this::backgroundFailureOutcome,
                new ActivityProgressJobRunner.LifecycleHooks() {
                    @Override
                    public void onStarted(ActivityJobContext context) {
                        // Registration happens when the job starts, so the tracked paths cover the
                        // whole execution.
                        registerTrackedVolumes(context);
                    }

                    @Override
                    public void onExecutionFinished(ActivityJobContext context) {
                        // Unregistration runs when execution finishes, before any completion
                        // outcome is handled by the runner's later stages.
                        unregisterTrackedVolumes(context);
                    }
                }
        );
        runner.start(jobContext);
    }

    /**
     * A null result or one without issues shows nothing; the completion handler given to the
     * runner is separate from this.
     */
    private void handleForegroundCompletion(OperationResult result) {
        if (result != null && result.hasIssues()) {
            issueSummaryHandler.accept(result);
        }
    }

    /**
     * Checks run in order. A full failure gives a failed outcome whose action shows the summary.
     * Otherwise a result with issues pushes the "completed with issues" message to the status sink
     * and attaches the summary action. A clean or null result yields a completed outcome with no
     * action, and the sink is not called.
     */
    private ActivityProgressJobRunner.TerminalOutcome backgroundCompletionOutcome(OperationResult result) {
        if (result != null && result.isFullFailure()) {
            statusSink.accept(I18n.tr("status.background_operation_failed", presentation.dialogTitle()));
            return ActivityProgressJobRunner.TerminalOutcome.failed(new ActivityJobOutcome(
                    I18n.tr("status.background_operation_failed", presentation.dialogTitle()),
                    () -> issueSummaryHandler.accept(result)
            ));
        }
        String message = result != null && result.hasIssues()
                ? I18n.tr("status.background_operation_completed_with_issues", presentation.dialogTitle())
                : I18n.tr("status.background_operation_completed", presentation.dialogTitle());
        if (result != null && result.hasIssues()) {
            statusSink.accept(message);
            return ActivityProgressJobRunner.TerminalOutcome.completed(new ActivityJobOutcome(message, () -> issueSummaryHandler.accept(result)));
        }
        return ActivityProgressJobRunner.TerminalOutcome.completed(new ActivityJobOutcome(message, null));
    }

    private ActivityProgressJobRunner.TerminalOutcome backgroundFailureOutcome(Exception error) {
        // The status sink gets the same failure message as the outcome; the error dialog appears
        // only when the outcome's action is run.
        statusSink.accept(I18n.tr("status.background_operation_failed", presentation.dialogTitle()));
        return ActivityProgressJobRunner.TerminalOutcome.failed(new ActivityJobOutcome(
                I18n.tr("status.background_operation_failed", presentation.dialogTitle()),
                () -> errorHandler.showError(presentation.errorTitle(), error)
        ));
    }

    private void registerTrackedVolumes(ActivityJobContext context) {
        // Skips when there is no context, no tracker or nothing to track.
        if (context == null || volumeOperationTracker == null || affectedLocalPaths.isEmpty()) {
            return;
        }
        volumeOperationTracker.register(context.id(), affectedLocalPaths);
    }

    private void unregisterTrackedVolumes(ActivityJobContext context) {
        // Does not check `affectedLocalPaths`, so the tracker may be asked to unregister an id it
        // never registered.
        if (context == null || volumeOperationTracker == null) {
            return;
        }
        volumeOperationTracker.unregister(context.id());
    }

    @FunctionalInterface
    interface OperationWork {
        OperationResult run(ExecutionResources resources) throws Exception;
    }

    /**
     * Bundles what the work receives: the executor for progress and control, and the file
     * operations bound to that executor.
     */
    record ExecutionResources(
            ActivityProgressExecutor<OperationResult> executor,
            VirtualFileOperations virtualOperations
    ) {
    }
}
