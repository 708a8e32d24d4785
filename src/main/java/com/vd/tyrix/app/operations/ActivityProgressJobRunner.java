/*
 * Drives one job from start to finish on the event thread. start builds an
 * ActivityProgressExecutor wired to showProgress, showControls and finish, then executes it.
 * Progress updates the dialog and the activity-center text, and finish reads the executor's result
 * and sends it to the foreground or background handlers. The flags backgrounded,
 * cancellationRequested and finished gate every user action, and cancel reposts itself to the
 * event thread so they change only there. start must run before the other methods, since it sets
 * jobContext and executor.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationExecutionState;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationProgressControl;

import java.awt.Component;
import java.io.InterruptedIOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Runs one job with a progress dialog as an activity job. The dialog can pause the work (once the
 * work hands over a control), send it to the background and cancel it. A job that finishes in the
 * foreground reports through its foreground handlers and leaves the activity center; one that
 * finishes in the background leaves an outcome there. A cancelled job just disappears.
 */
public final class ActivityProgressJobRunner<T> {

    /**
     * The job's work; it runs off the event thread and reports through the executor. The executor
     * is taken raw, so that the value a lambda returns is enough to fix the job's result type.
     */
    @FunctionalInterface
    public interface TaskWork<T> {
        /**
         * Silences the warning for the raw parameter; the work calls only updateProgress and
         * attachProgressOperations on it, and neither uses the type argument.
         */
        @SuppressWarnings("rawtypes")
        T run(ActivityProgressExecutor executor) throws Exception;
    }

    /**
     * Callbacks around the work itself, both on the event thread.
     */
    public interface LifecycleHooks {
        /**
         * Shared instance whose two hooks do nothing; the constructor uses it when given null
         * hooks.
         */
        LifecycleHooks NO_OP = new LifecycleHooks() {
        };

        /** Runs just before the work starts. */
        default void onStarted(ActivityJobContext context) {
        }

        /** Runs once the work has ended, however it ended, before any result is reported. */
        default void onExecutionFinished(ActivityJobContext context) {
        }
    }

    /**
     * How a job that finished in the background is shown in the activity center.
     */
    public record TerminalOutcome(boolean failure, ActivityJobOutcome outcome) {
        /**
         * showTerminalOutcome reads the false flag and routes this to jobContext.showCompleted.
         */
        public static TerminalOutcome completed(ActivityJobOutcome outcome) {
            return new TerminalOutcome(false, outcome);
        }

        /**
         * The true flag makes showTerminalOutcome route this to jobContext.showFailed.
         */
        public static TerminalOutcome failed(ActivityJobOutcome outcome) {
            return new TerminalOutcome(true, outcome);
        }
    }

    private final Component parent;
    private final Runnable refreshPanelsAction;
    private final ActivityProgressExecutor.ErrorHandler errorHandler;
    private final String dialogTitle;
    private final String inProgressStatus;
    private final String errorTitle;
    private final boolean showProgressBar;
    private final OperationProgressDialogsView operationDialogs;
    private final TaskWork<T> work;
    private final Consumer<T> completionHandler;
    private final Consumer<T> foregroundCompletion;
    private final Function<T, TerminalOutcome> backgroundCompletion;
    private final Function<Exception, TerminalOutcome> backgroundFailure;
    private final LifecycleHooks lifecycleHooks;
    private final Function<OperationProgress, String> progressText;
    /**
     * Read by cancelAction each time the buttons or the activity-center entry are rebuilt.
     */
    private boolean cancelable = true;
    private boolean showProgressDialogImmediately = true;
    /**
     * Set the first time the dialog opens and never cleared, so restoreFromBackground knows
     * whether to restore that dialog or open one.
     */
    private boolean progressDialogShown;
    /**
     * Both stay null until start sets them.
     */
    private ActivityJobContext jobContext;
    private ActivityProgressExecutor<T> executor;
    /**
     * Newest progress, reused when pause or cancel redraws the dialog; it is null until the first
     * report, so such a redraw may pass null.
     */
    private OperationProgress latestProgress;
    /**
     * The three flags below only ever turn true through cancel and finish, except backgrounded,
     * which restoreFromBackground clears again.
     */
    private boolean backgrounded;
    private boolean cancellationRequested;
    private boolean finished;

    /**
     * Uses the default progress formatter.
     */
    public ActivityProgressJobRunner(
            Component parent,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            String dialogTitle,
            String inProgressStatus,
            String errorTitle,
            boolean showProgressBar,
            OperationProgressDialogsView operationDialogs,
            TaskWork<T> work,
            Consumer<T> completionHandler,
            Consumer<T> foregroundCompletion,
            Function<T, TerminalOutcome> backgroundCompletion,
            Function<Exception, TerminalOutcome> backgroundFailure,
            LifecycleHooks lifecycleHooks
    ) {
        this(parent, refreshPanelsAction, errorHandler, dialogTitle, inProgressStatus, errorTitle, showProgressBar,
                operationDialogs, work, completionHandler, foregroundCompletion, backgroundCompletion, backgroundFailure,
                lifecycleHooks, OperationProgressFormatter::activityProgressText);
    }

    /**
     * Has no dialogs parameter; it passes null, so the main constructor creates a new
     * OperationProgressDialogs.
     */
    public ActivityProgressJobRunner(
            Component parent,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            String dialogTitle,
            String inProgressStatus,
            String errorTitle,
            boolean showProgressBar,
            TaskWork<T> work,
            Consumer<T> completionHandler,
            Consumer<T> foregroundCompletion,
            Function<T, TerminalOutcome> backgroundCompletion,
            Function<Exception, TerminalOutcome> backgroundFailure,
            LifecycleHooks lifecycleHooks,
            Function<OperationProgress, String> progressText
    ) {
        this(parent, refreshPanelsAction, errorHandler, dialogTitle, inProgressStatus, errorTitle, showProgressBar,
                null, work, completionHandler, foregroundCompletion, backgroundCompletion, backgroundFailure,
                lifecycleHooks, progressText);
    }

    /**
     * Null callbacks do nothing. Without background handlers a finished background job offers
     * the foreground result, or the error, as its outcome's action.
     */
    public ActivityProgressJobRunner(
            Component parent,
            Runnable refreshPanelsAction,
            ActivityProgressExecutor.ErrorHandler errorHandler,
            String dialogTitle,
            String inProgressStatus,
            String errorTitle,
            boolean showProgressBar,
            OperationProgressDialogsView operationDialogs,
            TaskWork<T> work,
            Consumer<T> completionHandler,
            Consumer<T> foregroundCompletion,
            Function<T, TerminalOutcome> backgroundCompletion,
            Function<Exception, TerminalOutcome> backgroundFailure,
            LifecycleHooks lifecycleHooks,
            Function<OperationProgress, String> progressText
    ) {
        this.parent = parent;
        this.refreshPanelsAction = refreshPanelsAction == null ? () -> { } : refreshPanelsAction;
        this.errorHandler = errorHandler == null ? (title, error) -> { } : errorHandler;
        this.dialogTitle = dialogTitle;
        this.inProgressStatus = inProgressStatus;
        this.errorTitle = errorTitle;
        this.showProgressBar = showProgressBar;
        // A null view gets a dialog set of its own for this runner.
        this.operationDialogs = operationDialogs == null ? new OperationProgressDialogs() : operationDialogs;
        this.work = work;
        this.completionHandler = completionHandler == null ? result -> { } : completionHandler;
        this.foregroundCompletion = foregroundCompletion == null ? result -> { } : foregroundCompletion;
        // The default action reads this.foregroundCompletion rather than the parameter, so a null
        // parameter still yields the no-op instead of failing when the user opens the outcome.
        this.backgroundCompletion = backgroundCompletion == null
                ? result -> TerminalOutcome.completed(new ActivityJobOutcome(dialogTitle, () -> this.foregroundCompletion.accept(result)))
                : backgroundCompletion;
        // Reads this.errorHandler for the same reason, so a null handler gives an outcome whose
        // action does nothing.
        this.backgroundFailure = backgroundFailure == null
                ? error -> TerminalOutcome.failed(new ActivityJobOutcome(errorTitle, () -> this.errorHandler.showError(errorTitle, error)))
                : backgroundFailure;
        this.lifecycleHooks = lifecycleHooks == null ? LifecycleHooks.NO_OP : lifecycleHooks;
        this.progressText = progressText == null ? OperationProgressFormatter::activityProgressText : progressText;
    }

    /**
     * A job that is not cancelable shows no cancel button.
     */
    public ActivityProgressJobRunner<T> setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * False holds the progress dialog back until the work reports its first progress, so work that
     * first asks the user something, such as a password, is not covered by the dialog.
     */
    public ActivityProgressJobRunner<T> setShowProgressDialogImmediately(boolean showProgressDialogImmediately) {
        // Must be set before start, which reads it once.
        this.showProgressDialogImmediately = showProgressDialogImmediately;
        return this;
    }

    /**
     * Called on the event thread with the new job's context.
     */
    public void start(ActivityJobContext context) {
        // jobContext comes first because showStateInActivityCenter uses it. The executor is built
        // before the dialog because pauseAction reads it without a null check. execute runs last,
        // so no progress or finish callback can arrive before the hook has run and the context is
        // set.
        jobContext = context;
        executor = new ActivityProgressExecutor<>(work, this::showProgress, this::showControls, this::finish);
        lifecycleHooks.onStarted(context);
        showStateInActivityCenter();
        if (showProgressDialogImmediately) {
            showProgressDialog();
        }
        executor.execute();
    }

    /**
     * Passes null as the pause action until the work attaches a control.
     */
    private void showProgressDialog() {
        progressDialogShown = true;
        operationDialogs.showProgressDialog(ownerFrame(), dialogTitle, showProgressBar, pauseAction(), this::sendToBackground,
                cancelAction(), executionState());
    }

    private void showProgress(OperationProgress progress) {
        // Drops progress that reaches the event thread after finish has run, so a closed dialog is
        // not reopened or updated.
        if (finished) {
            return;
        }
        latestProgress = progress;
        // When the dialog was held back, the first progress opens it, unless the job was sent to
        // the background first.
        if (!progressDialogShown && !backgrounded) {
            showProgressDialog();
        }
        operationDialogs.update(progress, executionState());
        jobContext.setProgressText(progressText.apply(progress));
    }

    /**
     * Runs after the work attaches its control, rebuilding the buttons so that pauseAction now
     * yields togglePause.
     */
    private void showControls() {
        if (!finished) {
            operationDialogs.updateControls(pauseAction(), this::sendToBackground, cancelAction(), executionState());
        }
    }

    private void togglePause() {
        OperationProgressControl control = executor.progressControl();
        if (finished || cancellationRequested || control == null) {
            return;
        }
        // Flips the pause state on the work's own control; the dialog and activity center are then
        // redrawn from executionState, which now reads PAUSED or RUNNING.
        control.setPaused(!control.isPaused());
        operationDialogs.update(latestProgress, executionState());
        showStateInActivityCenter();
    }

    private void sendToBackground() {
        if (finished || backgrounded || cancellationRequested) {
            return;
        }
        // progressDialogShown stays true, so restoreFromBackground brings this same dialog back.
        backgrounded = true;
        operationDialogs.sendToBackground();
        showStateInActivityCenter();
    }

    private void restoreFromBackground() {
        if (finished || !backgrounded || cancellationRequested) {
            return;
        }
        backgrounded = false;
        // A job backgrounded before its held-back dialog ever opened gets the dialog opened here
        // instead.
        if (progressDialogShown) {
            operationDialogs.restoreFromBackground(executionState());
        } else {
            showProgressDialog();
        }
        showStateInActivityCenter();
    }

    /**
     * May come from any thread, for example when the application exits; it is handled on the
     * event thread.
     */
    private void cancel() {
        // Reposts itself so the flags and the dialog are only touched on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::cancel);
            return;
        }
        if (finished || cancellationRequested) {
            return;
        }
        // Set before the request so executionState reports CANCELLED at once and finish treats a
        // resulting interruption as a cancel rather than an error. The work may still run until
        // its next checkpoint.
        cancellationRequested = true;
        executor.requestCancel();
        jobContext.showCancelling(I18n.tr("dialog.operation_cancelling"));
        operationDialogs.update(latestProgress, OperationExecutionState.CANCELLED);
    }

    private void showStateInActivityCenter() {
        // A cancelled job counts as not paused here, since executionState returns CANCELLED before
        // it checks pause.
        boolean paused = executionState() == OperationExecutionState.PAUSED;
        if (backgrounded && paused) {
            jobContext.showPausedInBackground(inProgressStatus, this::restoreFromBackground, cancelAction());
        } else if (backgrounded) {
            jobContext.showRunningInBackground(inProgressStatus, this::restoreFromBackground, cancelAction());
        } else if (paused) {
            jobContext.showPausedInForeground(inProgressStatus, cancelAction(), this::sendToBackground);
        } else {
            jobContext.showRunningInForeground(inProgressStatus, cancelAction(), this::sendToBackground);
        }
    }

    /**
     * Runs on the event thread once the work has ended.
     */
    private void finish() {
        // Set first so any progress or control update still queued is ignored.
        finished = true;
        lifecycleHooks.onExecutionFinished(jobContext);
        operationDialogs.hideProgressDialog();
        T result;
        try {
            // done runs only once the work has ended, so get returns at once.
            result = executor.get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared.
            Thread.currentThread().interrupt();
            jobContext.remove();
            return;
        } catch (ExecutionException | CancellationException ex) {
            // Unwraps the work's own exception; a CancellationException is used as it stands.
            Throwable cause = ex instanceof ExecutionException && ex.getCause() != null ? ex.getCause() : ex;
            refreshPanelsAction.run();
            // An interruption only counts as a cancel if the user asked for one; an unrequested
            // interrupt is reported as an error below.
            if (cause instanceof CancellationException
                    || (cancellationRequested && (cause instanceof InterruptedException || cause instanceof InterruptedIOException))) {
                jobContext.remove();
                return;
            }
            // A Throwable that is not an Exception, such as an Error, is wrapped so the handlers
            // can take it.
            Exception error = cause instanceof Exception exception ? exception : new Exception(cause);
            if (backgrounded) {
                showTerminalOutcome(backgroundFailure.apply(error));
                return;
            }
            jobContext.remove();
            errorHandler.showError(errorTitle, error);
            return;
        }
        // completionHandler runs in both cases and before the panels refresh; foregroundCompletion
        // runs only when the job stayed in the foreground.
        completionHandler.accept(result);
        refreshPanelsAction.run();
        if (backgrounded) {
            showTerminalOutcome(backgroundCompletion.apply(result));
            return;
        }
        jobContext.remove();
        foregroundCompletion.accept(result);
    }

    private void showTerminalOutcome(TerminalOutcome outcome) {
        // A custom handler that returns null shows as completed, titled with the dialog title and
        // without an action.
        if (outcome != null && outcome.failure()) {
            jobContext.showFailed(outcome.outcome());
        } else {
            jobContext.showCompleted(outcome == null ? new ActivityJobOutcome(dialogTitle, null) : outcome.outcome());
        }
    }

    private OperationExecutionState executionState() {
        // Before start the executor is null, so the state is RUNNING.
        OperationProgressControl control = executor == null ? null : executor.progressControl();
        // Cancel takes precedence over pause.
        if (cancellationRequested) {
            return OperationExecutionState.CANCELLED;
        }
        return control != null && control.isPaused() ? OperationExecutionState.PAUSED : OperationExecutionState.RUNNING;
    }

    /**
     * Null until the work attaches a control.
     */
    private Runnable pauseAction() {
        return executor.progressControl() == null ? null : this::togglePause;
    }

    /**
     * Null when the job is not cancelable.
     */
    private Runnable cancelAction() {
        return cancelable ? this::cancel : null;
    }

    /**
     * The progress dialog belongs to the parent's frame, or to no window.
     */
    private JFrame ownerFrame() {
        if (parent instanceof JFrame frame) {
            return frame;
        }
        // A parent inside a dialog or other non-frame window, or a null parent, gives no owner.
        return parent != null && SwingUtilities.getWindowAncestor(parent) instanceof JFrame frame ? frame : null;
    }
}
