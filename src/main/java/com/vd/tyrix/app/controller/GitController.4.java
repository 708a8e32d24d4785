package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.git.GitChange;
import com.vd.tyrix.git.GitCompareRefsRequest;
import com.vd.tyrix.git.GitConflictFile;
import com.vd.tyrix.git.GitConflictSide;
import com.vd.tyrix.git.GitDiff;
import com.vd.tyrix.git.GitFileRestoreResult;
import com.vd.tyrix.git.GitFileVersion;
import com.vd.tyrix.git.GitHistoryCommit;
import com.vd.tyrix.git.GitHistoryFile;
import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.git.GitPartialStageFile;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitRevertResult;
import com.vd.tyrix.git.GitRevisionList;
import com.vd.tyrix.git.GitService;
import com.vd.tyrix.git.GitStatusKind;
import com.vd.tyrix.i18n.I18n;

import java.awt.Component;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Starts each Git action on a SwingWorker and reports progress through statusSink. Each action
 * kind is guarded by its own flag, so a second request of the same kind is refused with an
 * "already running" status instead of being queued.
 */
public final class GitController {

    private final Component parent;
    private final GitService gitService;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    /**
     * Shared by showDiff, showCommitDiff, promptAndRunCompareRefs and showCommitCompare. Only one
     * diff-producing worker can be in flight across all four.
     */
    private final AtomicBoolean diffInProgress = new AtomicBoolean();
    private final AtomicBoolean conflictInProgress = new AtomicBoolean();
    private final AtomicBoolean partialStageInProgress = new AtomicBoolean();
    private final AtomicBoolean fileVersionInProgress = new AtomicBoolean();
    private final AtomicBoolean fileRestoreInProgress = new AtomicBoolean();
    /**
     * Shared by stagePartialHunks and useConflictSide. Both return a new repository status, so a
     * hunk stage and a conflict resolution can never run at the same time, even when started from
     * different dialogs.
     */
    private final AtomicBoolean indexOperationInProgress = new AtomicBoolean();
    private final AtomicBoolean revertInProgress = new AtomicBoolean();

    /**
     * Lets the revert worker hand back the revert outcome and the reloaded history together, so
     * done() gets both from a single get().
     */
    private record GitRevertOperationResult(
            GitRevertResult revertResult,
            GitHistoryResult history
    ) {
    }

    private void showPartialStage(
            GitRepositoryStatus status,
            GitChange change,
            Consumer<GitRepositoryStatus> statusUpdater
    ) {
        if (status == null || status.repositoryRoot() == null || change == null || change.path().isBlank()) {
            statusSink.accept(I18n.tr("status.git_partial_stage_unavailable"));
            return;
        }
        // Only MODIFIED and PARTIALLY_STAGED entries have hunks to offer. Every other kind gets
        // the same unavailable message as invalid input.
        if (change.kind() != GitStatusKind.MODIFIED && change.kind() != GitStatusKind.PARTIALLY_STAGED) {
            statusSink.accept(I18n.tr("status.git_partial_stage_unavailable"));
            return;
        }
        if (!partialStageInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_partial_stage_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_partial_stage_prepare_started"));
        new SwingWorker<GitPartialStageFile, Void>() {
            @Override
            protected GitPartialStageFile doInBackground() throws Exception {
                return gitService.partialStageFile(status.repositoryRoot(), change.path());
            }

            @Override
            protected void done() {
                // The flag is cleared before get(), so it is released even when get() throws
                // something these catch blocks do not handle. It is also cleared before the dialog
                // opens, so the dialog's staging callback is governed by indexOperationInProgress,
                // not by this flag.
                partialStageInProgress.set(false);
                try {
                    GitPartialStageFile result = get();
                    statusSink.accept(I18n.tr("status.git_partial_stage_prepare_ready"));
                    dialogService.showGitPartialStage(
                            parent,
                            result,
                            hunkIndices -> stagePartialHunks(
                                    result.repositoryRoot(),
                                    result.path(),
                                    hunkIndices,
                                    statusUpdater
                            )
                    );
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared before reporting the failure.
                    // The same pattern is used in every worker below.
                    Thread.currentThread().interrupt();
                    handlePartialStageFailure(status.repositoryRoot(), change.path(), ex);
                } catch (ExecutionException ex) {
                    handlePartialStageFailure(status.repositoryRoot(), change.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void stagePartialHunks(
            Path repositoryRoot,
            String path,
            List<Integer> hunkIndices,
            Consumer<GitRepositoryStatus> statusUpdater
    ) {
        // An empty selection is refused up front, so the service is never asked to stage zero
        // hunks.
        if (repositoryRoot == null || path == null || path.isBlank() || hunkIndices == null || hunkIndices.isEmpty()) {
            statusSink.accept(I18n.tr("status.git_partial_stage_unavailable"));
            return;
        }
        if (!indexOperationInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_partial_stage_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_partial_stage_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.stagePartialHunks(repositoryRoot, path, hunkIndices);
            }

            @Override
            protected void done() {
                indexOperationInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(I18n.tr("status.git_partial_stage_ready"));
                    // statusUpdater may be null. In that case the new status is dropped and only
                    // the overlay refresh below happens.
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    // Runs after the updater, so the overlay is redrawn after the caller has seen
                    // the new status.
                    refreshActivePanelGitOverlay(repositoryRoot);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handlePartialStageFailure(repositoryRoot, path, ex);
                } catch (ExecutionException ex) {
                    handlePartialStageFailure(repositoryRoot, path, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void showConflict(
            GitRepositoryStatus status,
            GitChange change,
            Consumer<GitRepositoryStatus> statusUpdater
    ) {
        if (status == null || status.repositoryRoot() == null || change == null || change.path().isBlank()) {
            statusSink.accept(I18n.tr("status.git_conflict_details_unavailable"));
            return;
        }
        // Conflict sides only exist for CONFLICTED entries.
        if (change.kind() != GitStatusKind.CONFLICTED) {
            statusSink.accept(I18n.tr("status.git_conflict_details_unavailable"));
            return;
        }
        if (!conflictInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_conflict_details_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_conflict_details_started"));
        new SwingWorker<GitConflictFile, Void>() {
            @Override
            protected GitConflictFile doInBackground() throws Exception {
                return gitService.conflictFile(status.repositoryRoot(), change.path());
            }

            @Override
            protected void done() {
                conflictInProgress.set(false);
                try {
                    GitConflictFile result = get();
                    statusSink.accept(I18n.tr("status.git_conflict_details_ready"));
                    dialogService.showGitConflict(
                            parent,
                            result,
                            side -> useConflictSide(
                                    result.repositoryRoot(),
                                    result.path(),
                                    side,
                                    statusUpdater
                            )
                    );
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleConflictDetailsFailure(status.repositoryRoot(), change.path(), ex);
                } catch (ExecutionException ex) {
                    handleConflictDetailsFailure(status.repositoryRoot(), change.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void useConflictSide(
            Path repositoryRoot,
            String path,
            GitConflictSide side,
            Consumer<GitRepositoryStatus> statusUpdater
    ) {
        if (repositoryRoot == null || path == null || path.isBlank() || side == null) {
            statusSink.accept(I18n.tr("status.git_conflict_resolve_unavailable"));
            return;
        }
        if (!indexOperationInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_conflict_resolve_already_running"));
            return;
        }

        // The chosen side is named in both the start and the ready message.
        statusSink.accept(I18n.tr("status.git_conflict_resolve_started", conflictSideText(side)));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.useConflictSide(repositoryRoot, path, side);
            }

            @Override
            protected void done() {
                indexOperationInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(I18n.tr("status.git_conflict_resolve_ready", conflictSideText(side)));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    refreshActivePanelGitOverlay(repositoryRoot);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleConflictResolveFailure(repositoryRoot, path, side, ex);
                } catch (ExecutionException ex) {
                    handleConflictResolveFailure(repositoryRoot, path, side, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void showDiff(GitRepositoryStatus status, GitChange change) {
        // Unlike the other entry points, this one does not check repositoryRoot before starting
        // the worker.
        if (status == null || change == null || change.path().isBlank()) {
            statusSink.accept(I18n.tr("status.git_diff_unavailable"));
            return;
        }
        if (!diffInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_diff_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_diff_started"));
        new SwingWorker<GitDiff, Void>() {
            @Override
            protected GitDiff doInBackground() throws Exception {
                return gitService.diff(status.repositoryRoot(), change.path());
            }

            @Override
            protected void done() {
                diffInProgress.set(false);
                try {
                    GitDiff result = get();
                    statusSink.accept(I18n.tr("status.git_diff_ready"));
                    dialogService.showGitDiff(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleDiffFailure(status.repositoryRoot(), change.path(), ex);
                } catch (ExecutionException ex) {
                    handleDiffFailure(status.repositoryRoot(), change.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void showCommitDiff(
            Path repositoryRoot,
            GitHistoryCommit commit,
            GitHistoryFile file
    ) {
        if (repositoryRoot == null || commit == null || file == null || file.path().isBlank()) {
            statusSink.accept(I18n.tr("status.git_diff_unavailable"));
            return;
        }
        if (!diffInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_diff_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_diff_started"));
        new SwingWorker<GitDiff, Void>() {
            @Override
            protected GitDiff doInBackground() throws Exception {
                // Diffs one file as changed by one commit. showCommitCompare diffs two commits
                // against each other.
                return gitService.commitDiff(repositoryRoot, commit.commitId(), file.path());
            }

            @Override
            protected void done() {
                diffInProgress.set(false);
                try {
                    GitDiff result = get();
                    statusSink.accept(I18n.tr("status.git_diff_ready"));
                    dialogService.showGitDiff(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleDiffFailure(repositoryRoot, file.path(), ex);
                } catch (ExecutionException ex) {
                    handleDiffFailure(repositoryRoot, file.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    // The diff flag is already held on entry; every path that does not start the worker releases it.
    private void promptAndRunCompareRefs(
            Path repositoryRoot,
            GitRevisionList revisions
    ) {
        // Each early return below clears diffInProgress itself, because the caller acquired it
        // before this method was called.
        if (repositoryRoot == null || revisions == null || revisions.empty()) {
            diffInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_compare_refs_unavailable"));
            return;
        }
        GitCompareRefsRequest request = dialogService.promptGitCompareRefs(parent, revisions);
        // A null request ends silently, with no status message, after releasing the flag.
        if (request == null) {
            diffInProgress.set(false);
            return;
        }
        // Both revisions must be non-blank. A half-filled request is reported as unavailable
        // rather than sent to compareCommits.
        if (request.oldRevision().isBlank() || request.newRevision().isBlank()) {
            diffInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_compare_refs_unavailable"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_compare_refs_started"));
        new SwingWorker<GitDiff, Void>() {
            @Override
            protected GitDiff doInBackground() throws Exception {
                return gitService.compareCommits(
                        repositoryRoot,
                        request.oldRevision(),
                        request.newRevision()
                );
            }

            @Override
            protected void done() {
                diffInProgress.set(false);
                try {
                    GitDiff result = get();
                    statusSink.accept(I18n.tr("status.git_compare_refs_ready"));
                    dialogService.showGitDiff(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleCompareRefsFailure(repositoryRoot, request.oldRevision(), request.newRevision(), ex);
                } catch (ExecutionException ex) {
                    handleCompareRefsFailure(
                            repositoryRoot,
                            request.oldRevision(),
                            request.newRevision(),
                            workerFailure(ex)
                    );
                }
            }
        }.execute();
    }

    private void showCommitCompare(
            GitHistoryResult history,
            GitHistoryCommit oldCommit,
            GitHistoryCommit newCommit
    ) {
        if (history == null
                || history.repositoryRoot() == null
                || oldCommit == null
                || newCommit == null
                || oldCommit.commitId().isBlank()
                || newCommit.commitId().isBlank()) {
            statusSink.accept(I18n.tr("status.git_commit_compare_unavailable"));
            return;
        }
        if (!diffInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_commit_compare_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_commit_compare_started"));
        new SwingWorker<GitDiff, Void>() {
            @Override
            protected GitDiff doInBackground() throws Exception {
                return gitService.compareCommits(
                        history.repositoryRoot(),
                        oldCommit.commitId(),
                        newCommit.commitId(),
                        history.filtered() ? history.pathFilter() : ""
                );
            }

            @Override
            protected void done() {
                diffInProgress.set(false);
                try {
                    GitDiff result = get();
                    statusSink.accept(I18n.tr("status.git_commit_compare_ready"));
                    dialogService.showGitDiff(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleCommitCompareFailure(history.repositoryRoot(), oldCommit, newCommit, ex);
                } catch (ExecutionException ex) {
                    handleCommitCompareFailure(
                            history.repositoryRoot(),
                            oldCommit,
                            newCommit,
                            workerFailure(ex)
                    );
                }
            }
        }.execute();
    }

    private void showCommitFileVersion(
            Path repositoryRoot,
            GitHistoryCommit commit,
            GitHistoryFile file
    ) {
        // Entries whose change type is "DELETE" are refused here and in restoreCommitFileVersion,
        // so neither action reaches the service for them.
        if (repositoryRoot == null || commit == null || file == null
                || file.path().isBlank() || "DELETE".equals(file.changeType())) {
            statusSink.accept(I18n.tr("status.git_file_version_unavailable"));
            return;
        }
        if (!fileVersionInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_file_version_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_file_version_started", file.path()));
        new SwingWorker<GitFileVersion, Void>() {
            @Override
            protected GitFileVersion doInBackground() throws Exception {
                return gitService.fileVersion(repositoryRoot, commit.commitId(), file.path());
            }

            @Override
            protected void done() {
                fileVersionInProgress.set(false);
                try {
                    GitFileVersion version = get();
                    statusSink.accept(I18n.tr("status.git_file_version_ready", version.path()));
                    // The commit is passed along with the version so the viewer can show which
                    // commit the content came from.
                    openFileVersionViewer(version, commit);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleFileVersionFailure(repositoryRoot, file.path(), ex);
                } catch (ExecutionException ex) {
                    handleFileVersionFailure(repositoryRoot, file.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void restoreCommitFileVersion(
            Path repositoryRoot,
            GitHistoryCommit commit,
            GitHistoryFile file
    ) {
        if (repositoryRoot == null || commit == null || file == null
                || file.path().isBlank() || "DELETE".equals(file.changeType())) {
            statusSink.accept(I18n.tr("status.git_file_restore_unavailable"));
            return;
        }
        // The flag is taken before the confirmation dialog opens, so a second restore request made
        // while the dialog is showing is refused. Any answer other than YES releases it again.
        if (!fileRestoreInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_file_restore_already_running"));
            return;
        }

        // Asks before calling restoreFileVersion. The message names the file and the short commit
        // id.
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_file_restore_confirm_message", file.path(), commit.shortCommitId()),
                I18n.tr("dialog.git_file_restore_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            fileRestoreInProgress.set(false);
            return;
        }

        statusSink.accept(I18n.tr("status.git_file_restore_started", file.path()));
        new SwingWorker<GitFileRestoreResult, Void>() {
            @Override
            protected GitFileRestoreResult doInBackground() throws Exception {
                return gitService.restoreFileVersion(repositoryRoot, commit.commitId(), file.path());
            }

            @Override
            protected void done() {
                fileRestoreInProgress.set(false);
                try {
                    GitFileRestoreResult result = get();
                    statusSink.accept(I18n.tr("status.git_file_restore_ready", result.path()));
                    // Refreshes the whole repository for the root reported by the result. The
                    // index operations above refresh only the overlay.
                    refreshActivePanelRepository(result.repositoryRoot());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleFileRestoreFailure(repositoryRoot, file.path(), ex);
                } catch (ExecutionException ex) {
                    handleFileRestoreFailure(repositoryRoot, file.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void revertCommit(
            GitHistoryResult history,
            GitHistoryCommit commit,
            Consumer<GitHistoryResult> historyUpdater
    ) {
        // Reverting is refused while the history is path-filtered. The history reloaded afterwards
        // is always unfiltered, so refusing keeps the updater from swapping a filtered view for a
        // full one.
        if (history == null
                || history.repositoryRoot() == null
                || history.filtered()
                || commit == null
                || commit.commitId().isBlank()) {
            statusSink.accept(I18n.tr("status.git_revert_unavailable"));
            return;
        }
        // Merge commits are rejected before the flag is taken, with their own message.
        if (commit.mergeCommit()) {
            statusSink.accept(I18n.tr("status.git_revert_unavailable_merge"));
            return;
        }
        // As with restore, the flag covers the confirmation dialog, and declining releases it.
        if (!revertInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_revert_already_running"));
            return;
        }

        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_revert_confirm_message", commit.shortCommitId(), commit.summary()),
                I18n.tr("dialog.git_revert_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            revertInProgress.set(false);
            return;
        }

        statusSink.accept(I18n.tr("status.git_revert_started", commit.shortCommitId()));
        new SwingWorker<GitRevertOperationResult, Void>() {
            @Override
            protected GitRevertOperationResult doInBackground() throws Exception {
                // The history is reloaded in the same background call, from the root the revert
                // reported. If either step fails, the whole operation is reported as a revert
                // failure, and the updater is not called.
                GitRevertResult result = gitService.revertCommit(history.repositoryRoot(), commit.commitId());
                return new GitRevertOperationResult(result, gitService.history(result.repositoryRoot()));
            }

            @Override
            protected void done() {
                revertInProgress.set(false);
                try {
                    // handleRevertSuccess receives both the revert result and the fresh history
                    // together with historyUpdater.
                    handleRevertSuccess(get(), historyUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleRevertFailure(history.repositoryRoot(), commit.commitId(), ex);
                } catch (ExecutionException ex) {
                    handleRevertFailure(history.repositoryRoot(), commit.commitId(), workerFailure(ex));
                }
            }
        }.execute();
    }
}
