package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.OperationLogAction;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.git.GitAbortOperation;
import com.vd.tyrix.git.GitAbortResult;
import com.vd.tyrix.git.GitCherryPickException;
import com.vd.tyrix.git.GitCherryPickResult;
import com.vd.tyrix.git.GitCloneRequest;
import com.vd.tyrix.git.GitContinueException;
import com.vd.tyrix.git.GitContinueOperation;
import com.vd.tyrix.git.GitContinueResult;
import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.git.GitMergeException;
import com.vd.tyrix.git.GitMergeResult;
import com.vd.tyrix.git.GitPullException;
import com.vd.tyrix.git.GitPullResult;
import com.vd.tyrix.git.GitPushResult;
import com.vd.tyrix.git.GitRebaseException;
import com.vd.tyrix.git.GitRebaseResult;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitRevertException;
import com.vd.tyrix.git.GitRevertResult;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;

import java.awt.Component;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import javax.swing.JOptionPane;

/**
 * Turns the outcome of each git operation into a status line, an optional operation log entry, a
 * diagnostics warning for failures, a view refresh, and a report dialog. Every handler accepts
 * null results and failures and substitutes "" or the caller's directory.
 */
public final class GitController {

    private final Component parent;
    private final AppDialogService dialogService;
    /**
     * May be null; every use is guarded. statusSink and dialogService are used without checks, so
     * they must not be null.
     */
    private final OperationLogService logService;
    private final Consumer<String> statusSink;

    /**
     * Pairs the revert result with a history to show afterwards. Either component may be null;
     * handleRevertSuccess checks both before use.
     */
    private record GitRevertOperationResult(GitRevertResult revertResult, GitHistoryResult history) {}
    /**
     * Pairs the cherry-pick result with a history to show afterwards. Either component may be
     * null; handleCherryPickSuccess checks both before use.
     */
    private record GitCherryPickOperationResult(GitCherryPickResult cherryPickResult, GitHistoryResult history) {}

    /**
     * Order matters: status, log, history, refresh, then the dialog last, so the view already
     * shows the reverted state when the report appears.
     */
    private void handleRevertSuccess(GitRevertOperationResult operationResult,
                                     Consumer<GitHistoryResult> historyUpdater) {
        // A null operationResult or revertResult still produces a report, with a null repository
        // root and an empty target.
        GitRevertResult result = operationResult == null ? null : operationResult.revertResult();
        Path repositoryRoot = result == null ? null : result.repositoryRoot();
        String target = result == null ? "" : shortObjectId(result.revertedCommitId());
        String report = gitOperationReport(
                I18n.tr("log.action.git_revert"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                target,
                gitRevertReportDetails(result));

        statusSink.accept(I18n.tr("status.git_revert_success", target));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_REVERT,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    target,
                    I18n.tr("log.git_revert_success", target),
                    "",
                    report);
        }

        // The history view changes only when a history came back and an updater was given.
        // Otherwise it keeps what it showed before.
        if (operationResult != null && operationResult.history() != null && historyUpdater != null) {
            historyUpdater.accept(operationResult.history());
        }

        // Revert changes the commit graph and working tree, so the whole repository view is
        // refreshed, not just the overlay.
        refreshActivePanelRepository(repositoryRoot);
        showGitRevertReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Same steps and order as handleRevertSuccess, with the picked commit as the target.
     */
    private void handleCherryPickSuccess(GitCherryPickOperationResult operationResult,
                                         Consumer<GitHistoryResult> historyUpdater) {
        GitCherryPickResult result = operationResult == null ? null : operationResult.cherryPickResult();
        Path repositoryRoot = result == null ? null : result.repositoryRoot();
        String target = result == null ? "" : shortObjectId(result.pickedCommitId());
        String report = gitOperationReport(
                I18n.tr("log.action.git_cherry_pick"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                target,
                gitCherryPickReportDetails(result));

        statusSink.accept(I18n.tr("status.git_cherry_pick_success", target));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CHERRY_PICK,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    target,
                    I18n.tr("log.git_cherry_pick_success", target),
                    "",
                    report);
        }

        // The history view changes only when both a history and an updater are present.
        if (operationResult != null && operationResult.history() != null && historyUpdater != null) {
            historyUpdater.accept(operationResult.history());
        }

        refreshActivePanelRepository(repositoryRoot);
        showGitCherryPickReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Push refreshes the panel it was started from rather than the active panel. A null panel
     * skips the refresh, but the status, log and dialog still happen.
     */
    private void handlePushSuccess(FilePanel panel, Path directory, GitPushResult result) {
        // A null result gives an empty destination in the status, log and report.
        String destination = result == null ? "" : result.destination();
        String report = gitOperationReport(
                I18n.tr("log.action.git_push"),
                I18n.tr("log.outcome.success"),
                pathText(directory),
                destination,
                gitPushReportDetails(result));

        statusSink.accept(I18n.tr("status.git_push_success", destination));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_PUSH,
                    OperationLogOutcome.SUCCESS,
                    pathText(directory),
                    destination,
                    I18n.tr("log.git_push_success", destination),
                    "",
                    report);
        }

        if (panel != null) {
            panel.refreshGitOverlay();
        }
        showGitPushReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The repository path prefers result.repositoryRoot() and falls back to directory only when
     * result is null.
     */
    private void handleAbortSuccess(Path directory,
                                    GitAbortResult result,
                                    Consumer<GitRepositoryStatus> statusUpdater) {
        GitAbortOperation operation = result == null ? null : result.operation();
        String operationName = gitOperationName(operation);
        String report = gitOperationReport(
                I18n.tr("log.action.git_abort"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? directory : result.repositoryRoot()),
                operationName,
                gitAbortReportDetails(result));

        statusSink.accept(I18n.tr("status.git_abort_success", operationName));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_ABORT,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    operationName,
                    I18n.tr("log.git_abort_success", operationName),
                    "",
                    report);
        }

        // The updater receives result.status() exactly as returned. Nothing is passed when result
        // is null, so the caller's status view stays as it was.
        if (result != null && statusUpdater != null) {
            statusUpdater.accept(result.status());
        }
        // Abort and continue refresh only the git overlay, not the whole repository view.
        refreshActivePanelGitOverlay(result == null ? directory : result.repositoryRoot());
        showGitAbortReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Same steps as handleAbortSuccess, with the continued operation named in the status and
     * report.
     */
    private void handleContinueSuccess(Path directory,
                                       GitContinueResult result,
                                       Consumer<GitRepositoryStatus> statusUpdater) {
        GitContinueOperation operation = result == null ? null : result.operation();
        String operationName = gitOperationName(operation);
        String report = gitOperationReport(
                I18n.tr("log.action.git_continue"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? directory : result.repositoryRoot()),
                operationName,
                gitContinueReportDetails(result));

        statusSink.accept(I18n.tr("status.git_continue_success", operationName));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CONTINUE,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    operationName,
                    I18n.tr("log.git_continue_success", operationName),
                    "",
                    report);
        }

        if (result != null && statusUpdater != null) {
            statusUpdater.accept(result.status());
        }
        refreshActivePanelGitOverlay(result == null ? directory : result.repositoryRoot());
        showGitContinueReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The status is set before the report is built, so it shows even if the log or dialog step
     * throws. A null request leaves a null target directory and an empty remote.
     */
    private void handleCloneFailure(GitCloneRequest request, Throwable failure) {
        statusSink.accept(cloneFailureStatus(failure));
        String message = failureMessage(failure);
        Path targetDirectory = request == null ? null : request.targetDirectory();
        String remoteUri = request == null ? "" : request.remoteUri();
        String report = gitOperationReport(
                I18n.tr("log.action.git_clone"),
                I18n.tr("log.outcome.failure"),
                pathText(targetDirectory),
                remoteUri,
                I18n.tr("git.report.error", message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CLONE,
                    OperationLogOutcome.FAILURE,
                    pathText(targetDirectory),
                    remoteUri,
                    I18n.tr("log.git_clone_failed", message),
                    "",
                    report);
        }
        // Map.of rejects null keys and values and throws NullPointerException, so every value here
        // must be non-null. That is why a missing failure becomes "" instead of null. The same
        // rule holds for every DiagnosticsLog.warn call in this class, and adding a key means
        // supplying a non-null value for it.
        DiagnosticsLog.warn("git.clone_failed", Map.of(
                "target", pathText(targetDirectory),
                "remote", remoteUri,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        showGitCloneReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleInitFailure(Path directory, Throwable failure) {
        // Init failure has no typed exception to inspect, so it always uses the generic failure
        // status and reports the raw message.
        statusSink.accept(I18n.tr("status.git_init_failed"));
        String message = failureMessage(failure);
        String report = gitOperationReport(
                I18n.tr("log.action.git_init"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_INIT,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_init_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.init_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        showGitInitReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handlePullFailure(Path directory, Throwable failure) {
        // When no GitPullException is found in failure, both pullFailure and result stay null. The
        // handler then falls back to pullFailureStatus, failureMessage, an empty target and the
        // caller's directory.
        GitPullException pullFailure = findCause(failure, GitPullException.class);
        GitPullResult result = pullFailure == null ? null : pullFailure.result();
        // The conflict check repeats for the status, the message and the dialog type. All three
        // must agree: with conflicts, each uses the conflict text and a warning; otherwise they
        // use the generic failure text and an error.
        statusSink.accept(pullFailure != null && pullFailure.hasConflicts()
                ? I18n.tr("status.git_pull_conflicts")
                : pullFailureStatus(failure));
        String message = pullFailure != null && pullFailure.hasConflicts()
                ? I18n.tr("status.git_pull_conflicts")
                : failureMessage(failure);
        String target = result == null ? "" : result.source();
        String report = gitOperationReport(
                I18n.tr("log.action.git_pull"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                target,
                gitPullFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_PULL,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    target,
                    I18n.tr("log.git_pull_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.pull_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        // Pull failure refreshes the overlay using the caller's directory, since the pull result
        // carries no repository root here.
        refreshActivePanelGitOverlay(directory);
        showGitPullReport(
                report,
                pullFailure != null && pullFailure.hasConflicts()
                        ? JOptionPane.WARNING_MESSAGE
                        : JOptionPane.ERROR_MESSAGE);
    }

    private void handleMergeFailure(Path directory, String sourceBranch, Throwable failure) {
        // Only a GitMergeException carries a GitMergeResult. For any other failure the report path
        // falls back to directory, and the source falls back to the sourceBranch the caller
        // passed, or "" when that is null.
        GitMergeException mergeFailure = findCause(failure, GitMergeException.class);
        GitMergeResult result = mergeFailure == null ? null : mergeFailure.result();
        // Conflicts are reported as a warning and every other failure as an error. The status and
        // message both switch to the conflict text so they match the dialog.
        boolean hasConflicts = mergeFailure != null && mergeFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_branch_merge_conflicts")
                : I18n.tr("status.git_branch_merge_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_branch_merge_conflicts")
                : failureMessage(failure);
        String source = result == null ? (sourceBranch == null ? "" : sourceBranch) : result.sourceBranchName();
        String report = gitOperationReport(
                I18n.tr("log.action.git_merge"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                source,
                gitMergeFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_MERGE,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    source,
                    I18n.tr("log.git_merge_failed", message),
                    "",
                    report);
        }
        // Diagnostics record the caller's directory, while the report and log above prefer
        // result.repositoryRoot(). The two paths can differ when the operation resolved a
        // different repository root.
        DiagnosticsLog.warn("git.merge_failed", Map.of(
                "repository", pathText(directory),
                "source", source,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        // Refresh the whole repository, because a failed or conflicted merge can leave a changed
        // working tree.
        refreshActivePanelRepository(result == null ? directory : result.repositoryRoot());
        showGitMergeReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    private void handleRebaseFailure(Path directory, String upstreamBranch, Throwable failure) {
        GitRebaseException rebaseFailure = findCause(failure, GitRebaseException.class);
        GitRebaseResult result = rebaseFailure == null ? null : rebaseFailure.result();
        boolean hasConflicts = rebaseFailure != null && rebaseFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_branch_rebase_conflicts")
                : I18n.tr("status.git_branch_rebase_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_branch_rebase_conflicts")
                : failureMessage(failure);
        // Without a result, upstream falls back to the upstreamBranch the caller passed, or "" for
        // null. With a result, the result's branch name wins over the caller's.
        String upstream = result == null ? (upstreamBranch == null ? "" : upstreamBranch) : result.upstreamBranchName();
        String report = gitOperationReport(
                I18n.tr("log.action.git_rebase"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                upstream,
                gitRebaseFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_REBASE,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    upstream,
                    I18n.tr("log.git_rebase_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.rebase_failed", Map.of(
                "repository", pathText(directory),
                "upstream", upstream,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelRepository(result == null ? directory : result.repositoryRoot());
        showGitRebaseReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    private void handleRevertFailure(Path directory, String commitId, Throwable failure) {
        GitRevertException revertFailure = findCause(failure, GitRevertException.class);
        GitRevertResult result = revertFailure == null ? null : revertFailure.result();
        boolean hasConflicts = revertFailure != null && revertFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_revert_conflicts")
                : I18n.tr("status.git_revert_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_revert_conflicts")
                : failureMessage(failure);
        // Without a result, the target is shortened from the commit id the caller asked to revert.
        // With a result, it comes from the result's revertedCommitId.
        String target = result == null ? shortObjectId(commitId) : shortObjectId(result.revertedCommitId());
        String report = gitOperationReport(
                I18n.tr("log.action.git_revert"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                target,
                gitRevertFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_REVERT,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    target,
                    I18n.tr("log.git_revert_failed", message),
                    "",
                    report);
        }
        // The commit entry uses the caller's commitId, with "" for null, and not the id from the
        // result. So diagnostics keep the requested id even when the report shows the one the
        // revert actually used.
        DiagnosticsLog.warn("git.revert_failed", Map.of(
                "repository", pathText(directory),
                "commit", commitId == null ? "" : commitId,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelRepository(result == null ? directory : result.repositoryRoot());
        showGitRevertReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same fallbacks as revert. The target is the picked commit, or the caller's commitId when no
     * result is available.
     */
    private void handleCherryPickFailure(Path directory, String commitId, Throwable failure) {
        GitCherryPickException cherryPickFailure = findCause(failure, GitCherryPickException.class);
        GitCherryPickResult result = cherryPickFailure == null ? null : cherryPickFailure.result();
        boolean hasConflicts = cherryPickFailure != null && cherryPickFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_cherry_pick_conflicts")
                : I18n.tr("status.git_cherry_pick_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_cherry_pick_conflicts")
                : failureMessage(failure);
        String target = result == null ? shortObjectId(commitId) : shortObjectId(result.pickedCommitId());
        String report = gitOperationReport(
                I18n.tr("log.action.git_cherry_pick"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                target,
                gitCherryPickFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CHERRY_PICK,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    target,
                    I18n.tr("log.git_cherry_pick_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.cherry_pick_failed", Map.of(
                "repository", pathText(directory),
                "commit", commitId == null ? "" : commitId,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelRepository(result == null ? directory : result.repositoryRoot());
        showGitCherryPickReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Push failure shows no conflict case and refreshes no view. The status text comes from
     * pushFailureStatus(failure).
     */
    private void handlePushFailure(Path directory, Throwable failure) {
        statusSink.accept(pushFailureStatus(failure));
        String message = failureMessage(failure);
        String report = gitOperationReport(
                I18n.tr("log.action.git_push"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_PUSH,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_push_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.push_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        showGitPushReport(report, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Abort failure refreshes the overlay with the caller's directory, because no result is
     * available on this path.
     */
    private void handleAbortFailure(Path directory, Throwable failure) {
        statusSink.accept(I18n.tr("status.git_abort_failed"));
        String message = failureMessage(failure);
        String report = gitOperationReport(
                I18n.tr("log.action.git_abort"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_ABORT,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_abort_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.abort_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelGitOverlay(directory);
        showGitAbortReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleContinueFailure(Path directory, Throwable failure) {
        GitContinueException continueFailure = findCause(failure, GitContinueException.class);
        GitContinueResult result = continueFailure == null ? null : continueFailure.result();
        boolean hasConflicts = continueFailure != null && continueFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_continue_conflicts")
                : I18n.tr("status.git_continue_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_continue_conflicts")
                : failureMessage(failure);
        // Both a missing result and a missing operation give an empty target. gitOperationName is
        // called only with a non-null operation here.
        String target = result == null || result.operation() == null ? "" : gitOperationName(result.operation());
        String report = gitOperationReport(
                I18n.tr("log.action.git_continue"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                target,
                gitContinueFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CONTINUE,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    target,
                    I18n.tr("log.git_continue_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.continue_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        // Continue failures refresh only the git overlay, not the whole repository as merge,
        // rebase, revert and cherry-pick failures do.
        refreshActivePanelGitOverlay(result == null ? directory : result.repositoryRoot());
        showGitContinueReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Fetch failure sets the status, logs and writes diagnostics, but shows no dialog and leaves
     * the overlay alone.
     */
    private void handleFetchFailure(Path directory, Throwable failure) {
        statusSink.accept(fetchFailureStatus(failure));
        String message = failureMessage(failure);
        // The report is built only when logService exists, because nothing else here uses it.
        if (logService != null) {
            String report = gitOperationReport(
                    I18n.tr("log.action.git_fetch"),
                    I18n.tr("log.outcome.failure"),
                    pathText(directory),
                    "",
                    I18n.tr("git.report.error", message));
            logService.log(
                    "git",
                    OperationLogAction.GIT_FETCH,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_fetch_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.fetch_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
    }

    /**
     * Branch and remote listing failures write no operation log entry. They show the raw failure
     * message in a plain dialog instead of a formatted report.
     */
    private void handleBranchFailure(Path directory, Throwable failure) {
        statusSink.accept(I18n.tr("status.git_branches_failed"));
        String message = failureMessage(failure);
        DiagnosticsLog.warn("git.branches_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelGitOverlay(directory);
        dialogService.showMessage(
                parent,
                message,
                I18n.tr("dialog.git_branches_error_title"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same handling as branch listing failures, with the remotes error title.
     */
    private void handleRemoteFailure(Path directory, Throwable failure) {
        statusSink.accept(I18n.tr("status.git_remotes_failed"));
        String message = failureMessage(failure);
        DiagnosticsLog.warn("git.remotes_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelGitOverlay(directory);
        dialogService.showMessage(
                parent,
                message,
                I18n.tr("dialog.git_remotes_error_title"),
                JOptionPane.ERROR_MESSAGE);
    }

}
