/*
 * Tests how ActivityProgressJobRunner drives a progress dialog and an ActivityJobManager job
 * through three paths: a finished foreground job, a job sent to the background that then fails,
 * and a cancelled job. Each test submits a job on the Swing event thread whose start action is the
 * runner's start method. It then waits until the manager has no active job and drains the event
 * queue. The callbacks given to the runner append to the shared events list or set shownError, and
 * a recording dialogs view logs every call it gets. The assertions compare those recordings, in
 * order where order matters.
 */
package com.vd.tyrix.app.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.activity.ActivityJobSnapshot;
import com.vd.tyrix.app.activity.ActivityStatus;
import com.vd.tyrix.operations.OperationExecutionControl;
import com.vd.tyrix.operations.OperationExecutionState;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ActivityProgressJobRunnerTest {
    /**
     * JUnit makes a new instance for each test method by default, so the manager, the recordings
     * and the error slot start empty in every test.
     */
    private final ActivityJobManager manager = new ActivityJobManager();
    private final RecordingDialogs dialogs = new RecordingDialogs();
    /**
     * Filled by the refresh, completion and foreground callbacks built in runner; the first test
     * asserts the exact sequence, so the order of appends matters.
     */
    private final List<String> events = new ArrayList<>();
    private final AtomicReference<Exception> shownError = new AtomicReference<>();

    @Test
    void foregroundJobShowsProgressThenReportsItsResultAndLeaves() throws Exception {
        OperationProgress progress = new OperationProgress(OperationType.COPY, "a", "b", 1, 2, 10L, 20L, "copying");
        runToEnd(runner(executor -> {
            // One progress update is what makes the dialog log "update copying RUNNING": the
            // message of this progress, then the running state.
            executor.updateProgress(progress);
            return "copied";
        }));

        // Completion comes before refresh and the foreground callback comes last; afterwards the
        // manager holds no job, so a finished foreground job is removed rather than kept in the
        // list.
        assertEquals(List.of("completion copied", "refresh", "foreground copied"), events);
        assertTrue(dialogs.events.contains("show"));
        assertTrue(dialogs.events.contains("update copying RUNNING"));
        assertTrue(dialogs.events.contains("hide"));
        assertTrue(manager.jobs().isEmpty());
    }

    @Test
    void jobSentToTheBackgroundLeavesItsOutcomeInTheActivityCenter() throws Exception {
        CountDownLatch backgrounded = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> manager.submit(new ActivityJobDefinition(ActivityJobKind.OPERATION, "Copy",
                runner(executor -> {
                    // The work blocks on the latch so the job is still running when it is sent to
                    // the background; the five second bound keeps a broken run from hanging.
                    backgrounded.await(5, TimeUnit.SECONDS);
                    throw new IllegalStateException("disk full");
                })::start)));
        // Runs the background action of the current foreground job, which the recording dialog
        // logs as "background".
        SwingUtilities.invokeAndWait(manager::runForegroundBackgroundAction);
        backgrounded.countDown();
        awaitEnd();

        // The failure mapper turned the IllegalStateException into a FAILED outcome titled "failed
        // " plus the message, so "disk full" becomes "failed disk full".
        ActivityJobSnapshot job = manager.visibleJobs().getFirst();
        assertEquals(ActivityStatus.FAILED, job.status());
        assertEquals("failed disk full", job.title());
        assertTrue(dialogs.events.contains("background"));
        // A failure after backgrounding is left in the activity center instead of going to the
        // error callback, so shownError stays null.
        assertNull(shownError.get());
    }

    @Test
    void cancelStopsTheWorkAtItsNextCheckpointAndRemovesTheJobQuietly() throws Exception {
        CountDownLatch attached = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> manager.submit(new ActivityJobDefinition(ActivityJobKind.OPERATION, "Copy",
                runner(executor -> {
                    OperationExecutionControl control = new OperationExecutionControl();
                    executor.attachProgressOperations(control);
                    attached.countDown();
                    // The loop has no exit of its own; only checkCancelled throwing once the
                    // control is cancelled ends it, polling every 5 ms.
                    while (true) {
                        control.checkCancelled();
                        Thread.sleep(5);
                    }
                })::start)));
        // Waiting until the control is attached makes sure cancelActiveJobs reaches this control
        // instead of racing the work's start.
        attached.await(5, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(manager::cancelActiveJobs);
        awaitEnd();

        // Cancelling updates the dialog with no progress and the CANCELLED state, and only refresh
        // runs: no completion, foreground or error callback fires, and the job is removed.
        assertTrue(dialogs.events.contains("update null CANCELLED"));
        assertEquals(List.of("refresh"), events);
        assertNull(shownError.get());
        assertTrue(manager.jobs().isEmpty());
    }

    /**
     * Builds a runner whose callbacks write into this test's fields; the completion mapper titles
     * outcomes "done " plus the result, the failure mapper "failed " plus the exception message,
     * and no lifecycle hooks are used.
     */
    private ActivityProgressJobRunner<String> runner(ActivityProgressJobRunner.TaskWork<String> work) {
        return new ActivityProgressJobRunner<>(
                null,
                () -> events.add("refresh"),
                (title, error) -> shownError.set(error),
                "Copy",
                "Copying",
                "Copy failed",
                true,
                dialogs,
                work,
                result -> events.add("completion " + result),
                result -> events.add("foreground " + result),
                result -> ActivityProgressJobRunner.TerminalOutcome.completed(new ActivityJobOutcome("done " + result, null)),
                error -> ActivityProgressJobRunner.TerminalOutcome.failed(new ActivityJobOutcome("failed " + error.getMessage(), null)),
                ActivityProgressJobRunner.LifecycleHooks.NO_OP);
    }

    private void runToEnd(ActivityProgressJobRunner<String> runner) throws Exception {
        SwingUtilities.invokeAndWait(() -> manager.submit(new ActivityJobDefinition(ActivityJobKind.OPERATION, "Copy", runner::start)));
        awaitEnd();
    }

    /**
     * The runner reports on the event thread, so it is drained once no job is active any more.
     */
    private void awaitEnd() throws Exception {
        manager.awaitNoActiveJobs();
        // invokeAndWait with an empty task returns only after every event queued before it has
        // run, so any report the runner posted is recorded by then.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Logs each dialog call as a short string; update writes the progress message, or null when
     * the progress is null, followed by the state.
     */
    private static final class RecordingDialogs implements OperationProgressDialogsView {
        private final List<String> events = new ArrayList<>();

        @Override
        public void showProgressDialog(JFrame owner, String title, boolean determinate, Runnable pauseAction,
                                       Runnable backgroundAction, Runnable cancelAction, OperationExecutionState initialState) {
            events.add("show");
        }

        @Override
        public void update(OperationProgress progress, OperationExecutionState state) {
            events.add("update " + (progress == null ? null : progress.message()) + " " + state);
        }

        @Override
        public void hideProgressDialog() {
            events.add("hide");
        }

        @Override
        public void sendToBackground() {
            events.add("background");
        }

        @Override
        public void restoreFromBackground(OperationExecutionState state) {
            events.add("restore");
        }
    }
}
