/*
 * Tracks jobs in an insertion-ordered map of immutable entries keyed by random UUIDs, and
 * publishes snapshots to listeners on the Swing event thread. Jobs enter through submit or
 * createJob, and the package-private update and show methods then replace an entry whole under the
 * manager's monitor. Each change then calls notifyListeners outside the monitor, which also wakes
 * threads blocked in awaitNoActiveJobs. User actions (open, secondary, background) are looked up
 * under the lock but run after it is released, so other threads are not held up while they
 * execute. visibleSequence stamps jobs as they enter the activity center so that newer ones sort
 * first.
 */
package com.vd.tyrix.app.activity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import javax.swing.SwingUtilities;

public final class ActivityJobManager {
    /**
     * Guarded by this. Replacing a value under an existing key keeps its slot, so jobs(),
     * activeJobs() and runForegroundBackgroundAction see jobs in creation order.
     */
    private final Map<String, ActivityJobEntry> jobs = new LinkedHashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while notifyListeners iterates without
     * holding the monitor.
     */
    private final List<JobListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this and bumped only when a job moves into the activity center from outside it. A
     * fresh entry has order 0, so it sorts after any stamped job.
     */
    private long visibleSequence;

    /**
     * The job is registered before the runner starts, so the context's id already resolves. If
     * start throws a RuntimeException, the entry is removed, listeners are notified and the
     * exception is rethrown. Without that, a RUNNING job would be left behind to block
     * awaitNoActiveJobs.
     */
    public ActivityJobHandle submit(ActivityJobDefinition definition) {
        if (definition == null || definition.runner() == null) {
            throw new IllegalArgumentException("Activity job definition and runner are required.");
        }
        ActivityJobHandle handle = createJob(definition.kind(), definition.title());
        try {
            definition.runner().start(new ActivityJobContext(this, handle.id()));
            return handle;
        } catch (RuntimeException ex) {
            remove(handle.id());
            throw ex;
        }
    }

    /**
     * A new job is RUNNING and FOREGROUND with order 0, so it counts as active at once but is
     * absent from visibleJobs until it becomes BACKGROUND. A null kind becomes OPERATION.
     */
    public ActivityJobHandle createJob(ActivityJobKind kind, String initialTitle) {
        String id = UUID.randomUUID().toString();
        synchronized (this) {
            jobs.put(id, new ActivityJobEntry(id, kind, initialTitle));
        }
        notifyListeners();
        return new ActivityJobHandle(this, id);
    }

    /**
     * A null listener is ignored. A new listener is at once queued a delivery of the current
     * visible list, so it does not wait for the next change.
     */
    public void addListener(JobListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        notifyListener(listener, visibleJobs());
    }

    public void removeListener(JobListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns only BACKGROUND jobs, newest visibleOrder first: orders 3, 1 and 5 come out as 5, 3,
     * 1. openEnabled is true when either the live open action or the outcome's open action exists.
     * The list is unmodifiable.
     */
    public List<ActivityJobSnapshot> visibleJobs() {
        synchronized (this) {
            return jobs.values().stream()
                    .filter(job -> job.visibility().visibleInActivityCenter())
                    .sorted(Comparator.comparingLong(ActivityJobEntry::visibleOrder).reversed())
                    .map(job -> new ActivityJobSnapshot(
                            job.id(),
                            job.kind(),
                            job.title(),
                            job.status(),
                            job.visibility(),
                            job.progressText(),
                            job.openAction() != null || (job.outcome() != null && job.outcome().openAction() != null),
                            job.cancelAction() != null,
                            job.dismissAction() != null,
                            job.backgroundAction() != null
                    ))
                    .toList();
        }
    }

    /**
     * Returns every job in creation order, whatever its visibility, DISMISSED and FOREGROUND
     * included.
     */
    public List<ActivityJobSnapshot> jobs() {
        synchronized (this) {
            return jobs.values().stream()
                    .map(job -> new ActivityJobSnapshot(
                            job.id(),
                            job.kind(),
                            job.title(),
                            job.status(),
                            job.visibility(),
                            job.progressText(),
                            job.openAction() != null || (job.outcome() != null && job.outcome().openAction() != null),
                            job.cancelAction() != null,
                            job.dismissAction() != null,
                            job.backgroundAction() != null
                    ))
                    .toList();
        }
    }

    /**
     * Active here means RUNNING, CANCELLING or PAUSED (see isActive), in creation order.
     */
    public List<ActivityJobSnapshot> activeJobs() {
        synchronized (this) {
            return jobs.values().stream()
                    .filter(job -> isActive(job.status()))
                    .map(ActivityJobManager::snapshot)
                    .toList();
        }
    }

    /**
     * Active jobs that are also in the activity center, newest order first.
     */
    public List<ActivityJobSnapshot> activeActivityCenterJobs() {
        synchronized (this) {
            return jobs.values().stream()
                    .filter(job -> isActive(job.status()))
                    .filter(job -> job.visibility().visibleInActivityCenter())
                    .sorted(Comparator.comparingLong(ActivityJobEntry::visibleOrder).reversed())
                    .map(ActivityJobManager::snapshot)
                    .toList();
        }
    }

    /**
     * Actions are collected under the lock and run after it is released. The count is of actions
     * run, not of active jobs: three active jobs where one has no cancel action give 2.
     */
    public int cancelActiveJobs() {
        List<Runnable> cancelActions;
        synchronized (this) {
            cancelActions = jobs.values().stream()
                    .filter(job -> isActive(job.status()))
                    .map(ActivityJobEntry::cancelAction)
                    .filter(action -> action != null)
                    .toList();
        }
        // If an action throws, the remaining ones are skipped and the exception propagates.
        cancelActions.forEach(Runnable::run);
        return cancelActions.size();
    }

    /**
     * Woken by the notifyAll in notifyListeners after every change, then re-checks in a loop;
     * there is no timeout.
     */
    public void awaitNoActiveJobs() throws InterruptedException {
        synchronized (this) {
            while (hasActiveJobsLocked()) {
                wait();
            }
        }
    }

    /**
     * Returns true once no job is active, false when time runs out. A timeout of zero or less
     * returns false at once if anything is active, and true if nothing is.
     */
    boolean awaitNoActiveJobs(long timeoutMillis) throws InterruptedException {
        long remaining = timeoutMillis;
        // Math.max keeps a negative timeout from putting the deadline in the past.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        synchronized (this) {
            while (hasActiveJobsLocked()) {
                if (timeoutMillis <= 0 || remaining <= 0) {
                    return false;
                }
                wait(remaining);
                // Recomputed from the clock after each wakeup, so unrelated notifications do not
                // stretch the total wait. With 500 ms and a wake at 200 ms, the wait resumes for
                // 300 ms.
                remaining = deadline - System.currentTimeMillis();
            }
            return true;
        }
    }

    /**
     * A terminal job uses its outcome's open action; any other job uses its live open action. A
     * terminal job is removed after its action runs. The status is captured before the action
     * runs, so a job that only becomes terminal during the action is kept. If the action throws,
     * removal is skipped.
     */
    public void open(String id) {
        Runnable action;
        ActivityStatus status;
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            if (job == null) {
                action = null;
            } else {
                action = job.status().terminal()
                        ? (job.outcome() == null ? null : job.outcome().openAction())
                        : job.openAction();
            }
            status = job == null ? null : job.status();
        }
        if (action != null) {
            action.run();
            if (status == null || status.terminal()) {
                remove(id);
            }
        }
    }

    /**
     * A terminal job dismisses and any other job cancels. For jobs finished by showTerminal,
     * dismissing also removes the entry.
     */
    public void runSecondaryAction(String id) {
        Runnable action;
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            if (job == null) {
                action = null;
            } else {
                action = job.status().terminal() ? job.dismissAction() : job.cancelAction();
            }
        }
        if (action != null) {
            action.run();
        }
    }

    /**
     * Runs regardless of the job's status.
     */
    public void runBackgroundAction(String id) {
        Runnable action;
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            action = job == null ? null : job.backgroundAction();
        }
        if (action != null) {
            action.run();
        }
    }

    /**
     * Picks the last match in creation order, because reduce keeps the second element. If
     * foreground active jobs A then B both have background actions, B's runs. Returns whether
     * anything ran.
     */
    public boolean runForegroundBackgroundAction() {
        Runnable action;
        synchronized (this) {
            action = jobs.values().stream()
                    .filter(job -> job.visibility() == ActivityJobVisibility.FOREGROUND)
                    .filter(job -> isActive(job.status()))
                    .map(ActivityJobEntry::backgroundAction)
                    .filter(backgroundAction -> backgroundAction != null)
                    .reduce((first, second) -> second)
                    .orElse(null);
        }
        if (action == null) {
            return false;
        }
        action.run();
        return true;
    }

    /**
     * Stores the title as given, null or blank included, unlike the show methods, which fall back
     * to the old title.
     */
    void updateTitle(String id, String title) {
        update(id, job -> job.withTitle(title));
    }

    void updateStatus(String id, ActivityStatus status) {
        // A null status becomes INACTIVE, which no longer counts as active and so can release
        // awaiting threads.
        update(id, job -> job.withStatus(status == null ? ActivityStatus.INACTIVE : status));
    }

    void updateVisibility(String id, ActivityJobVisibility visibility) {
        // A null visibility becomes FOREGROUND. visibleOrder is untouched, so moving to BACKGROUND
        // here keeps the old order (0 if the job was never stamped).
        update(id, job -> job.withVisibility(visibility == null ? ActivityJobVisibility.FOREGROUND : visibility));
    }

    void updateProgressText(String id, String progressText) {
        // Trimmed, and blank text is stored as null.
        update(id, job -> job.withProgressText(sanitizeProgressText(progressText)));
    }

    void updateOpenAction(String id, Runnable openAction) {
        update(id, job -> job.withOpenAction(openAction));
    }

    void updateCancelAction(String id, Runnable cancelAction) {
        update(id, job -> job.withCancelAction(cancelAction));
    }

    void updateDismissAction(String id, Runnable dismissAction) {
        update(id, job -> job.withDismissAction(dismissAction));
    }

    void updateBackgroundAction(String id, Runnable backgroundAction) {
        update(id, job -> job.withBackgroundAction(backgroundAction));
    }

    /**
     * An unknown or removed id reads as INACTIVE.
     */
    ActivityStatus status(String id) {
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            return job == null ? ActivityStatus.INACTIVE : job.status();
        }
    }

    /**
     * An unknown or removed id reads as DISMISSED.
     */
    ActivityJobVisibility visibility(String id) {
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            return job == null ? ActivityJobVisibility.DISMISSED : job.visibility();
        }
    }

    /**
     * Foreground variants get no open action and background variants get no background action; all
     * four go through showActive.
     */
    void showRunningInForeground(String id, String title, Runnable cancelAction, Runnable backgroundAction) {
        showActive(id, title, ActivityStatus.RUNNING, ActivityJobVisibility.FOREGROUND, null, cancelAction, backgroundAction);
    }

    void showPausedInForeground(String id, String title, Runnable cancelAction, Runnable backgroundAction) {
        showActive(id, title, ActivityStatus.PAUSED, ActivityJobVisibility.FOREGROUND, null, cancelAction, backgroundAction);
    }

    void showRunningInBackground(String id, String title, Runnable openAction, Runnable cancelAction) {
        showActive(id, title, ActivityStatus.RUNNING, ActivityJobVisibility.BACKGROUND, openAction, cancelAction, null);
    }

    void showPausedInBackground(String id, String title, Runnable openAction, Runnable cancelAction) {
        showActive(id, title, ActivityStatus.PAUSED, ActivityJobVisibility.BACKGROUND, openAction, cancelAction, null);
    }

    /**
     * Keeps visibility and order, and keeps the title unless a non-blank one is given. Progress
     * text, all four actions and the outcome are cleared, so cancel cannot be triggered twice. The
     * job stays active until a terminal update or remove.
     */
    void showCancelling(String id, String title) {
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            if (job == null) {
                return;
            }
            jobs.put(id, new ActivityJobEntry(
                    job.id(),
                    job.kind(),
                    effectiveTitle(job, title),
                    ActivityStatus.CANCELLING,
                    job.visibility(),
                    job.visibleOrder(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            ));
        }
        notifyListeners();
    }

    /**
     * Replaces all actions with those given, clears the dismiss action and outcome, and keeps the
     * progress text. Order is stamped fresh only when entering the center from outside it. With
     * visibleSequence at 4, a FOREGROUND job shown in the background gets 5, and showing it there
     * again keeps 5.
     */
    private void showActive(String id, String title, ActivityStatus status, ActivityJobVisibility visibility,
                            Runnable openAction, Runnable cancelAction, Runnable backgroundAction) {
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            if (job == null) {
                return;
            }
            long order = visibility != null && visibility.visibleInActivityCenter()
                    ? (job.visibility().visibleInActivityCenter() ? job.visibleOrder() : ++visibleSequence)
                    : job.visibleOrder();
            jobs.put(id, new ActivityJobEntry(
                    job.id(),
                    job.kind(),
                    effectiveTitle(job, title),
                    status == null ? ActivityStatus.RUNNING : status,
                    visibility == null ? ActivityJobVisibility.FOREGROUND : visibility,
                    order,
                    job.progressText(),
                    openAction,
                    cancelAction,
                    null,
                    backgroundAction,
                    null
            ));
        }
        notifyListeners();
    }

    void showCompleted(String id, ActivityJobOutcome outcome) {
        showTerminal(id, ActivityStatus.COMPLETED, outcome);
    }

    void showFailed(String id, ActivityJobOutcome outcome) {
        showTerminal(id, ActivityStatus.FAILED, outcome);
    }

    /**
     * Moves the job to BACKGROUND and stamps a new order only if it was not already there; status
     * and actions are untouched.
     */
    void showInActivityCenter(String id) {
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            if (job == null) {
                return;
            }
            long order = job.visibility().visibleInActivityCenter()
                    ? job.visibleOrder()
                    : ++visibleSequence;
            jobs.put(id, job.withVisibility(ActivityJobVisibility.BACKGROUND).withVisibleOrder(order));
        }
        notifyListeners();
    }

    /**
     * Keeps the old visibleOrder, but a later showInActivityCenter stamps a fresh one, since
     * FOREGROUND is outside the center.
     */
    void hideFromActivityCenter(String id) {
        update(id, job -> job.withVisibility(ActivityJobVisibility.FOREGROUND));
    }

    /**
     * Listeners are notified even when the id was unknown.
     */
    void remove(String id) {
        synchronized (this) {
            jobs.remove(id);
        }
        notifyListeners();
    }

    /**
     * A missing id is ignored without notifying anyone.
     */
    private void update(String id, UnaryOperator<ActivityJobEntry> updater) {
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            if (job == null) {
                return;
            }
            jobs.put(id, updater.apply(job));
        }
        notifyListeners();
    }

    /**
     * The finished job is forced to BACKGROUND so it appears in the activity center. Progress text
     * and the open, cancel and background actions are cleared. Opening then goes through the
     * stored outcome, and dismissing goes through the wrapper from terminalDismissAction.
     */
    private void showTerminal(String id, ActivityStatus status, ActivityJobOutcome outcome) {
        synchronized (this) {
            ActivityJobEntry job = jobs.get(id);
            if (job == null) {
                return;
            }
            long order = job.visibility().visibleInActivityCenter()
                    ? job.visibleOrder()
                    : ++visibleSequence;
            jobs.put(id, new ActivityJobEntry(
                    job.id(),
                    job.kind(),
                    effectiveOutcomeTitle(job, outcome),
                    status,
                    ActivityJobVisibility.BACKGROUND,
                    order,
                    null,
                    null,
                    null,
                    terminalDismissAction(id, outcome),
                    null,
                    outcome
            ));
        }
        notifyListeners();
    }

    private String effectiveTitle(ActivityJobEntry job, String title) {
        return title == null || title.isBlank() ? job.title() : title;
    }

    private String effectiveOutcomeTitle(ActivityJobEntry job, ActivityJobOutcome outcome) {
        return outcome == null || outcome.title() == null || outcome.title().isBlank()
                ? job.title()
                : outcome.title();
    }

    /**
     * The job is removed even if the outcome's own dismiss step throws, because of the finally
     * block.
     */
    private Runnable terminalDismissAction(String id, ActivityJobOutcome outcome) {
        if (outcome == null || outcome.dismissAction() == null) {
            return () -> remove(id);
        }
        return () -> {
            try {
                outcome.dismissAction().run();
            } finally {
                remove(id);
            }
        };
    }

    /**
     * Waiters are woken first, then one snapshot list is built and shared by all listeners. Every
     * caller invokes this after leaving its synchronized block.
     */
    private void notifyListeners() {
        synchronized (this) {
            notifyAll();
        }
        List<ActivityJobSnapshot> snapshots = visibleJobs();
        for (JobListener listener : new ArrayList<>(listeners)) {
            notifyListener(listener, snapshots);
        }
    }

    /**
     * The caller must hold the monitor.
     */
    private boolean hasActiveJobsLocked() {
        return jobs.values().stream().anyMatch(job -> isActive(job.status()));
    }

    /**
     * Null and INACTIVE are inactive, and so are COMPLETED, COMPLETED_WITH_ISSUES and FAILED.
     */
    private static boolean isActive(ActivityStatus status) {
        return status != null && status.active() && !status.terminal();
    }

    private static ActivityJobSnapshot snapshot(ActivityJobEntry job) {
        return new ActivityJobSnapshot(
                job.id(),
                job.kind(),
                job.title(),
                job.status(),
                job.visibility(),
                job.progressText(),
                job.openAction() != null || (job.outcome() != null && job.outcome().openAction() != null),
                job.cancelAction() != null,
                job.dismissAction() != null,
                job.backgroundAction() != null
        );
    }

    private void notifyListener(JobListener listener, List<ActivityJobSnapshot> snapshots) {
        // Delivery is asynchronous on the Swing event thread. A listener sees the list as it was
        // when built, even if jobs changed since.
        SwingUtilities.invokeLater(() -> listener.onJobsChanged(snapshots));
    }

    private static String sanitizeProgressText(String progressText) {
        if (progressText == null) {
            return null;
        }
        String trimmed = progressText.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    @FunctionalInterface
    public interface JobListener {
        void onJobsChanged(List<ActivityJobSnapshot> visibleJobs);
    }

    /**
     * Immutable; each change builds a new instance and puts it in place of the old one in the map.
     */
    private record ActivityJobEntry(
            String id,
            ActivityJobKind kind,
            String title,
            ActivityStatus status,
            ActivityJobVisibility visibility,
            long visibleOrder,
            String progressText,
            Runnable openAction,
            Runnable cancelAction,
            Runnable dismissAction,
            Runnable backgroundAction,
            ActivityJobOutcome outcome
    ) {
        /**
         * Default entry used by createJob: RUNNING, FOREGROUND, order 0, with no actions, progress
         * or outcome.
         */
        private ActivityJobEntry(String id, ActivityJobKind kind, String title) {
            this(
                    id,
                    kind == null ? ActivityJobKind.OPERATION : kind,
                    title,
                    ActivityStatus.RUNNING,
                    ActivityJobVisibility.FOREGROUND,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
        }

        private ActivityJobEntry withTitle(String title) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }

        private ActivityJobEntry withStatus(ActivityStatus status) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }

        private ActivityJobEntry withVisibility(ActivityJobVisibility visibility) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }

        private ActivityJobEntry withVisibleOrder(long visibleOrder) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }

        private ActivityJobEntry withProgressText(String progressText) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }

        private ActivityJobEntry withOpenAction(Runnable openAction) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }

        private ActivityJobEntry withCancelAction(Runnable cancelAction) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }

        private ActivityJobEntry withDismissAction(Runnable dismissAction) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }

        private ActivityJobEntry withBackgroundAction(Runnable backgroundAction) {
            return new ActivityJobEntry(id, kind, title, status, visibility, visibleOrder, progressText, openAction, cancelAction, dismissAction, backgroundAction, outcome);
        }
    }
}
