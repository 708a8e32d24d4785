package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.git.GitAmendResult;
import com.vd.tyrix.git.GitChange;
import com.vd.tyrix.git.GitCommitResult;
import com.vd.tyrix.git.GitHeadCommit;
import com.vd.tyrix.git.GitRemoteList;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitResetMode;
import com.vd.tyrix.git.GitResetRequest;
import com.vd.tyrix.git.GitResetResult;
import com.vd.tyrix.git.GitRevisionList;
import com.vd.tyrix.git.GitService;
import com.vd.tyrix.git.GitUndoLastCommitResult;
import com.vd.tyrix.i18n.I18n;

import java.awt.Component;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Runs git actions for the UI. Inputs are checked and dialogs shown on the calling thread, git
 * work runs in a SwingWorker, and results come back in done() on the event dispatch thread through
 * statusSink and the given updaters. The entry points open dialogs synchronously, so they are
 * expected to be called on the event dispatch thread.
 */
public final class GitController {
    private final Component parent;
    private final GitService gitService;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    /**
     * One flag per kind of action, so a second request of the same kind is refused with an
     * "already running" status instead of being queued. A flag is set by compareAndSet and must be
     * cleared on every exit path, or that action stays blocked until restart.
     */
    private final java.util.concurrent.atomic.AtomicBoolean discardInProgress = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicBoolean ignoreInProgress = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicBoolean indexOperationInProgress = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicBoolean commitInProgress = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicBoolean amendInProgress = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicBoolean undoLastCommitInProgress = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicBoolean resetBranchInProgress = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicBoolean remoteInProgress = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * Lets a git service call that throws checked exceptions be passed as a lambda and run inside
     * doInBackground.
     */
    @FunctionalInterface
    private interface GitStatusOperation {
        GitRepositoryStatus run() throws Exception;
    }

    @FunctionalInterface
    private interface GitRemoteOperation {
        GitRemoteList run() throws Exception;
    }

    /**
     * Carries the status and head read in one background pass over to the event dispatch thread
     * for the amend dialog.
     */
    private record GitAmendPreparationResult(
            GitRepositoryStatus status,
            GitHeadCommit head
    ) {
    }

    /**
     * Same shape as the amend preparation result, kept separate so each flow has its own type.
     */
    private record GitUndoLastCommitPreparationResult(
            GitRepositoryStatus status,
            GitHeadCommit head
    ) {
    }

    /**
     * A null root or operation only reports unavailable; the remote flag is not touched in that
     * case.
     */
    private void runRemoteOperation(Path repositoryRoot, String startStatus, GitRemoteOperation operation, Consumer<GitRemoteList> successHandler) {
        if (repositoryRoot == null || operation == null) {
            statusSink.accept(I18n.tr("status.git_remotes_unavailable"));
            return;
        }
        // The shared runner gets the remote flag plus callbacks for already running, start, work,
        // success and failure, in that order.
        UiBackgroundOperationRunner.run(
                remoteInProgress,
                () -> statusSink.accept(I18n.tr("status.git_remotes_already_running")),
                () -> statusSink.accept(startStatus),
                operation::run,
                successHandler,
                failure -> handleRemoteFailure(repositoryRoot, failure)
        );
    }

    private void handleRemoteSuccess(GitRemoteList result, Consumer<GitRemoteList> remoteUpdater, String statusMessage) {
        statusSink.accept(statusMessage);
        if (result != null && remoteUpdater != null) {
            remoteUpdater.accept(result);
        }
        // A null result still triggers a refresh, with a null root.
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
    }

    /**
     * The path list is computed again inside the background call from the same changes list, so
     * the list must not change while the operation runs.
     */
    private void stage(GitRepositoryStatus status, List<GitChange> changes, Consumer<GitRepositoryStatus> statusUpdater) {
        runIndexOperation(status, changes, statusUpdater, true,
                () -> gitService.stage(status.repositoryRoot(), gitPaths(changes)));
    }

    private void unstage(GitRepositoryStatus status, List<GitChange> changes, Consumer<GitRepositoryStatus> statusUpdater) {
        runIndexOperation(status, changes, statusUpdater, false,
                () -> gitService.unstage(status.repositoryRoot(), gitPaths(changes)));
    }

    /**
     * Flow: validate, take the flag, confirm, then discard in the background. The flag is taken
     * before the dialog so a second request made while the dialog is open is refused.
     */
    private void discard(GitRepositoryStatus status, List<GitChange> changes, Consumer<GitRepositoryStatus> statusUpdater) {
        // Computed once so the paths named in the confirmation are exactly the paths passed to
        // discardChanges.
        List<String> paths = gitPaths(changes);
        if (status == null || status.repositoryRoot() == null || paths.isEmpty()) {
            statusSink.accept(I18n.tr("status.git_discard_unavailable"));
            return;
        }
        if (!discardInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_discard_already_running"));
            return;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_discard_confirm_message", paths.size(), String.join(", ", paths)),
                I18n.tr("dialog.git_discard_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        // Any answer other than yes, including closing the dialog, gives the flag back with no
        // status message.
        if (choice != JOptionPane.YES_OPTION) {
            discardInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_discard_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.discardChanges(status.repositoryRoot(), paths);
            }

            @Override
            protected void done() {
                // Cleared before get() so the flag is released even if the success or failure
                // handling throws, and so an action started from the updater is not refused.
                discardInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(I18n.tr("status.git_discard_ready"));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    // Unlike stage and unstage, this refreshes the whole repository view, not just
                    // the git overlay.
                    refreshActivePanelRepository(status.repositoryRoot());
                } catch (InterruptedException ex) {
                    // Restores the interrupt status that get() cleared before reporting the
                    // failure.
                    Thread.currentThread().interrupt();
                    handleDiscardFailure(status.repositoryRoot(), changePathText(changes), ex);
                } catch (ExecutionException ex) {
                    // ExecutionException wraps whatever doInBackground threw.
                    handleDiscardFailure(status.repositoryRoot(), changePathText(changes), workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Same flow as discard, with its own flag: validate, take the flag, confirm, then ignore the
     * paths in the background.
     */
    private void ignore(GitRepositoryStatus status, List<GitChange> changes, Consumer<GitRepositoryStatus> statusUpdater) {
        List<String> paths = gitPaths(changes);
        if (status == null || status.repositoryRoot() == null || paths.isEmpty()) {
            statusSink.accept(I18n.tr("status.git_ignore_unavailable"));
            return;
        }
        if (!ignoreInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_ignore_already_running"));
            return;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_ignore_confirm_message", paths.size(), String.join(", ", paths)),
                I18n.tr("dialog.git_ignore_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            ignoreInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_ignore_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.ignorePaths(status.repositoryRoot(), paths);
            }

            @Override
            protected void done() {
                ignoreInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(I18n.tr("status.git_ignore_ready"));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    refreshActivePanelRepository(status.repositoryRoot());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleIgnoreFailure(status.repositoryRoot(), changePathText(changes), ex);
                } catch (ExecutionException ex) {
                    handleIgnoreFailure(status.repositoryRoot(), changePathText(changes), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void commit(GitRepositoryStatus status, Consumer<GitRepositoryStatus> statusUpdater) {
        if (status == null || status.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_commit_unavailable"));
            return;
        }
        List<GitChange> stagedChanges = stagedChanges(status);
        if (stagedChanges.isEmpty()) {
            statusSink.accept(I18n.tr("status.git_commit_no_staged_changes"));
            return;
        }
        // The dialog lists only the staged changes. A null or blank message means cancel and is
        // dropped without a status message.
        String message = dialogService.promptGitCommit(parent, stagedChanges);
        if (message == null || message.trim().isBlank()) {
            return;
        }
        // The message is passed untrimmed; the trim is used only for the blank check.
        runCommit(status.repositoryRoot(), message, statusUpdater);
    }

    private void runCommit(Path repositoryRoot, String message, Consumer<GitRepositoryStatus> statusUpdater) {
        // The flag is taken only after the message dialog, so two commit dialogs can be open at
        // once. Whichever is confirmed second is refused here.
        if (!commitInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_commit_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_commit_started"));
        new SwingWorker<GitCommitResult, Void>() {
            @Override
            protected GitCommitResult doInBackground() throws Exception {
                return gitService.commit(repositoryRoot, message);
            }

            @Override
            protected void done() {
                commitInProgress.set(false);
                try {
                    GitCommitResult result = get();
                    handleCommitSuccess(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleCommitFailure(repositoryRoot, ex);
                } catch (ExecutionException ex) {
                    handleCommitFailure(repositoryRoot, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Only the root of the given status is used. Status and head are read again in the background
     * so the amend dialog reflects the current repository.
     */
    private void amend(GitRepositoryStatus status, Consumer<GitRepositoryStatus> statusUpdater) {
        if (status == null || status.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_amend_unavailable"));
            return;
        }
        prepareAmend(status.repositoryRoot(), statusUpdater);
    }

    /**
     * Two-phase flow. The flag is held from here through preparation, dialogs and the amend
     * itself. On a successful preparation the flag passes to promptAndRunAmend, which must clear
     * it on each of its exits.
     */
    private void prepareAmend(Path directory, Consumer<GitRepositoryStatus> statusUpdater) {
        if (!amendInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_amend_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_amend_prepare_started"));
        new SwingWorker<GitAmendPreparationResult, Void>() {
            @Override
            protected GitAmendPreparationResult doInBackground() throws Exception {
                // Both reads run on the worker thread. If either throws, the failure path handles
                // it.
                GitRepositoryStatus status = gitService.repositoryStatus(directory);
                GitHeadCommit head = gitService.headCommit(directory);
                return new GitAmendPreparationResult(status, head);
            }

            @Override
            protected void done() {
                // Success does not clear the flag here; ownership moves to promptAndRunAmend.
                try {
                    GitAmendPreparationResult result = get();
                    promptAndRunAmend(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    amendInProgress.set(false);
                    handleAmendFailure(directory, ex);
                } catch (ExecutionException ex) {
                    amendInProgress.set(false);
                    handleAmendFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void promptAndRunAmend(GitAmendPreparationResult preparation, Consumer<GitRepositoryStatus> statusUpdater) {
        GitRepositoryStatus status = preparation == null ? null : preparation.status();
        GitHeadCommit head = preparation == null ? null : preparation.head();
        // Needs a status with a root, a head with a non-blank commit id, and hasHead(); any gap is
        // reported as "no head".
        if (status == null || status.repositoryRoot() == null || head == null || head.commitId().isBlank() || !status.hasHead()) {
            amendInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_amend_no_head"));
            return;
        }
        // While operationState reports an active operation, amending is refused.
        if (status.operationState() != null && status.operationState().active()) {
            amendInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_amend_unavailable"));
            return;
        }
        // The list of staged changes may be empty. The amend dialog still opens, prefilled with
        // the head message.
        List<GitChange> stagedChanges = stagedChanges(status);
        String message = dialogService.promptGitAmend(parent, stagedChanges, head.message());
        if (message == null || message.trim().isBlank()) {
            amendInProgress.set(false);
            return;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_amend_confirm_message", head.shortCommitId()),
                I18n.tr("dialog.git_amend_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            amendInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_amend_started"));
        new SwingWorker<GitAmendResult, Void>() {
            @Override
            protected GitAmendResult doInBackground() throws Exception {
                return gitService.amendCommit(status.repositoryRoot(), message);
            }

            @Override
            protected void done() {
                // Final phase: the flag is cleared here whatever the outcome.
                amendInProgress.set(false);
                try {
                    GitAmendResult result = get();
                    handleAmendSuccess(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleAmendFailure(status.repositoryRoot(), ex);
                } catch (ExecutionException ex) {
                    handleAmendFailure(status.repositoryRoot(), workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Same two-phase ownership as prepareAmend: the flag is cleared in done() only on failure, and
     * otherwise by promptAndRunUndoLastCommit.
     */
    private void prepareUndoLastCommit(Path directory, Consumer<GitRepositoryStatus> statusUpdater) {
        if (!undoLastCommitInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_undo_last_commit_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_undo_last_commit_prepare_started"));
        new SwingWorker<GitUndoLastCommitPreparationResult, Void>() {
            @Override
            protected GitUndoLastCommitPreparationResult doInBackground() throws Exception {
                GitRepositoryStatus status = gitService.repositoryStatus(directory);
                GitHeadCommit head = gitService.headCommit(directory);
                return new GitUndoLastCommitPreparationResult(status, head);
            }

            @Override
            protected void done() {
                try {
                    GitUndoLastCommitPreparationResult result = get();
                    promptAndRunUndoLastCommit(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    undoLastCommitInProgress.set(false);
                    handleUndoLastCommitFailure(directory, ex);
                } catch (ExecutionException ex) {
                    undoLastCommitInProgress.set(false);
                    handleUndoLastCommitFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Applies the same head and operation-state checks as amend, but asks for no message, only a
     * yes/no confirmation naming the short commit id.
     */
    private void promptAndRunUndoLastCommit(GitUndoLastCommitPreparationResult preparation, Consumer<GitRepositoryStatus> statusUpdater) {
        GitRepositoryStatus status = preparation == null ? null : preparation.status();
        GitHeadCommit head = preparation == null ? null : preparation.head();
        if (status == null || status.repositoryRoot() == null || head == null || head.commitId().isBlank() || !status.hasHead()) {
            undoLastCommitInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_undo_last_commit_no_head"));
            return;
        }
        if (status.operationState() != null && status.operationState().active()) {
            undoLastCommitInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_undo_last_commit_unavailable"));
            return;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_undo_last_commit_confirm_message", head.shortCommitId()),
                I18n.tr("dialog.git_undo_last_commit_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            undoLastCommitInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_undo_last_commit_started"));
        new SwingWorker<GitUndoLastCommitResult, Void>() {
            @Override
            protected GitUndoLastCommitResult doInBackground() throws Exception {
                return gitService.undoLastCommit(status.repositoryRoot());
            }

            @Override
            protected void done() {
                undoLastCommitInProgress.set(false);
                try {
                    GitUndoLastCommitResult result = get();
                    handleUndoLastCommitSuccess(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleUndoLastCommitFailure(status.repositoryRoot(), ex);
                } catch (ExecutionException ex) {
                    handleUndoLastCommitFailure(status.repositoryRoot(), workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Two-phase flow: the revision list is loaded in the background first. On success the flag
     * passes to promptAndRunResetBranch.
     */
    private void prepareResetBranch(Path directory, Consumer<GitRepositoryStatus> statusUpdater) {
        if (!resetBranchInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_reset_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_reset_prepare_started"));
        new SwingWorker<GitRevisionList, Void>() {
            @Override
            protected GitRevisionList doInBackground() throws Exception {
                return gitService.revisions(directory);
            }

            @Override
            protected void done() {
                try {
                    GitRevisionList revisions = get();
                    // directory is passed on because the reset targets the directory given here,
                    // not a root taken from a status.
                    promptAndRunResetBranch(directory, revisions, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    resetBranchInProgress.set(false);
                    handleResetBranchFailure(directory, ex);
                } catch (ExecutionException ex) {
                    resetBranchInProgress.set(false);
                    handleResetBranchFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Every early return below must clear resetBranchInProgress, since preparation left it set.
     */
    private void promptAndRunResetBranch(Path directory, GitRevisionList revisions, Consumer<GitRepositoryStatus> statusUpdater) {
        if (revisions == null || revisions.empty()) {
            resetBranchInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_reset_unavailable"));
            return;
        }
        GitResetRequest request = dialogService.promptGitReset(parent, revisions);
        // A null request means the dialog was cancelled; there is no status message.
        if (request == null) {
            resetBranchInProgress.set(false);
            return;
        }
        // A blank target is reported as unavailable rather than sent to resetBranch.
        if (request.targetRevision().isBlank()) {
            resetBranchInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_reset_unavailable"));
            return;
        }
        // A HARD reset shows the error icon and other modes the warning icon, so the riskier mode
        // looks different.
        int choice = dialogService.confirm(
                parent,
                gitResetConfirmMessage(request),
                I18n.tr("dialog.git_reset_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                request.mode() == GitResetMode.HARD ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            resetBranchInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_reset_started"));
        new SwingWorker<GitResetResult, Void>() {
            @Override
            protected GitResetResult doInBackground() throws Exception {
                return gitService.resetBranch(
                        directory,
                        request.targetRevision(),
                        request.mode()
                );
            }

            @Override
            protected void done() {
                resetBranchInProgress.set(false);
                try {
                    GitResetResult result = get();
                    handleResetBranchSuccess(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleResetBranchFailure(directory, ex);
                } catch (ExecutionException ex) {
                    handleResetBranchFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Shared by stage and unstage. The stage argument only picks status texts; the actual call
     * comes from operation.
     */
    private void runIndexOperation(
            GitRepositoryStatus status,
            List<GitChange> changes,
            Consumer<GitRepositoryStatus> statusUpdater,
            boolean stage,
            GitStatusOperation operation
    ) {
        // A status with a null root passes this check, unlike discard and ignore.
        if (status == null || gitPaths(changes).isEmpty() || operation == null) {
            statusSink.accept(stage ? I18n.tr("status.git_stage_unavailable") : I18n.tr("status.git_unstage_unavailable"));
            return;
        }
        // Stage and unstage share one flag, so neither can start while the other is running.
        if (!indexOperationInProgress.compareAndSet(false, true)) {
            statusSink.accept(stage ? I18n.tr("status.git_stage_already_running") : I18n.tr("status.git_unstage_already_running"));
            return;
        }
        statusSink.accept(stage ? I18n.tr("status.git_stage_started") : I18n.tr("status.git_unstage_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return operation.run();
            }

            @Override
            protected void done() {
                // Cleared before get() for the same reason as in discard.
                indexOperationInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(stage ? I18n.tr("status.git_stage_ready") : I18n.tr("status.git_unstage_ready"));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    // Only the git overlay is refreshed, because the working tree files are left
                    // as they are.
                    refreshActivePanelGitOverlay(status.repositoryRoot());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleIndexOperationFailure(status.repositoryRoot(), changePathText(changes), stage, ex);
                } catch (ExecutionException ex) {
                    handleIndexOperationFailure(status.repositoryRoot(), changePathText(changes), stage, workerFailure(ex));
                }
            }
        }.execute();
    }
}
