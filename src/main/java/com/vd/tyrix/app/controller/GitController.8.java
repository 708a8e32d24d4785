package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.git.GitAbortOperation;
import com.vd.tyrix.git.GitAbortResult;
import com.vd.tyrix.git.GitAmendResult;
import com.vd.tyrix.git.GitBranchList;
import com.vd.tyrix.git.GitCherryPickResult;
import com.vd.tyrix.git.GitCloneResult;
import com.vd.tyrix.git.GitCommitResult;
import com.vd.tyrix.git.GitConflictSide;
import com.vd.tyrix.git.GitContinueOperation;
import com.vd.tyrix.git.GitContinueResult;
import com.vd.tyrix.git.GitHeadCommit;
import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.git.GitInitResult;
import com.vd.tyrix.git.GitMergeResult;
import com.vd.tyrix.git.GitPullMode;
import com.vd.tyrix.git.GitPullResult;
import com.vd.tyrix.git.GitPushResult;
import com.vd.tyrix.git.GitRebaseResult;
import com.vd.tyrix.git.GitRemoteList;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitResetMode;
import com.vd.tyrix.git.GitResetRequest;
import com.vd.tyrix.git.GitResetResult;
import com.vd.tyrix.git.GitRevertResult;
import com.vd.tyrix.git.GitStashList;
import com.vd.tyrix.git.GitTagList;
import com.vd.tyrix.git.GitUndoLastCommitResult;
import com.vd.tyrix.i18n.I18n;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

/**
 * Turns git operation results into localized plain-text reports and shows them in report dialogs
 * owned by the parent component. Every report builder returns an empty string for a null result,
 * and every show method skips a blank report, so a missing result never opens an empty dialog.
 */
public final class GitController {
    /**
     * All operation report dialogs share this size, so changing it resizes every report at once.
     */
    private static final Dimension GIT_OPERATION_REPORT_SIZE = new Dimension(640, 420);

    private final Component parent;
    private final AppDialogService dialogService;

    private String gitCloneReportDetails(GitCloneResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.remote", result.remoteUri()));
        appendReportBranchStatus(report, result.status());
        // A null status still prints the remaining-changes line with 0. The branch lines above are
        // skipped for a null status, so the count can appear without any branch context.
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitInitReportDetails(GitInitResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitPullReportDetails(GitPullResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.remote", result.remoteName()));
        appendReportLine(report, I18n.tr("git.report.branch", result.branchName()));
        appendReportLine(report, I18n.tr("git.report.remote_branch", result.remoteBranchName()));
        appendReportLine(report, I18n.tr("git.report.integration", pullModeText(result.mode())));
        appendReportLine(report, I18n.tr("git.report.updated_refs", result.trackingRefUpdateCount()));
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        return report.toString().trim();
    }

    /**
     * A null mode is labelled as merge. Adding a GitPullMode constant requires a new case here,
     * because the switch expression must cover every constant.
     */
    private static String pullModeText(GitPullMode mode) {
        return switch (mode == null ? GitPullMode.MERGE : mode) {
            case MERGE -> I18n.tr("git.pull_mode.merge");
            case REBASE -> I18n.tr("git.pull_mode.rebase");
        };
    }

    /**
     * If the result is null, the details are empty and appendReportLine drops them, so the report
     * holds only the error line. A failure still produces a report even without a result.
     */
    private String gitPullFailureReportDetails(GitPullResult result, String message) {
        StringBuilder report = new StringBuilder();
        // The nested report is already trimmed, so appending it as one line keeps its own internal
        // separators.
        appendReportLine(report, gitPullReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    private String gitMergeReportDetails(GitMergeResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.source_branch", result.sourceBranchName()));
        appendReportLine(report, I18n.tr("git.report.target_branch", result.targetBranchName()));
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        // commitId must not be null, because only a blank value is treated as absent. A merge that
        // produced no commit leaves out the commit line rather than printing an empty value.
        if (!result.commitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.commit", result.commitId()));
        }
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitMergeFailureReportDetails(GitMergeResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitMergeReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    private String gitRebaseReportDetails(GitRebaseResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.source_branch", result.upstreamBranchName()));
        appendReportLine(report, I18n.tr("git.report.target_branch", result.rebasedBranchName()));
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        if (!result.headCommitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.commit", result.headCommitId()));
        }
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitRebaseFailureReportDetails(GitRebaseResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitRebaseReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    private String gitRevertReportDetails(GitRevertResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.reverted_commit", result.revertedCommitId()));
        if (!result.revertCommitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.revert_commit", result.revertCommitId()));
        }
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitRevertFailureReportDetails(GitRevertResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitRevertReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    private String gitCherryPickReportDetails(GitCherryPickResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.picked_commit", result.pickedCommitId()));
        if (!result.cherryPickCommitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.cherry_pick_commit", result.cherryPickCommitId()));
        }
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitCherryPickFailureReportDetails(GitCherryPickResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitCherryPickReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    private String gitPushReportDetails(GitPushResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.remote", result.remoteName()));
        appendReportLine(report, I18n.tr("git.report.branch", result.branchName()));
        appendReportLine(report, I18n.tr("git.report.remote_branch", result.remoteBranchName()));
        appendReportLine(report, I18n.tr("git.report.updated_refs", result.updateCount()));
        appendReportBranchStatus(report, result.status());
        return report.toString().trim();
    }

    private String gitCommitReportDetails(GitCommitResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.commit", result.commitId()));
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitAmendReportDetails(GitAmendResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.previous_commit", result.previousCommitId()));
        appendReportLine(report, I18n.tr("git.report.commit", result.commitId()));
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitUndoLastCommitReportDetails(GitUndoLastCommitResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.previous_head", result.previousCommitId()));
        appendReportLine(report, I18n.tr("git.report.new_head", result.commitId()));
        appendReportLine(report, I18n.tr("git.report.reset_mode", result.resetMode()));
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitResetReportDetails(GitResetResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.previous_head", result.previousCommitId()));
        appendReportLine(report, I18n.tr("git.report.new_head", result.commitId()));
        appendReportLine(report, I18n.tr("git.report.reset_mode", resetModeText(result.mode())));
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * The warning is chosen from request.mode() itself, not from the label. A null mode therefore
     * shows the mixed label and gets no hard-reset warning.
     */
    private String gitResetConfirmMessage(GitResetRequest request) {
        if (request == null) {
            return "";
        }
        String message = I18n.tr(
                "dialog.git_reset_confirm_message",
                request.targetRevision(),
                resetModeText(request.mode()));
        // The two line separators leave one blank line between the confirmation text and the
        // hard-reset warning.
        if (request.mode() == GitResetMode.HARD) {
            return message
                    + System.lineSeparator()
                    + System.lineSeparator()
                    + I18n.tr("dialog.git_reset_confirm_hard_warning");
        }
        return message;
    }

    /**
     * A null mode is labelled as mixed. The confirmation message and the reset report both depend
     * on this fallback.
     */
    private String resetModeText(GitResetMode mode) {
        GitResetMode safeMode = mode == null ? GitResetMode.MIXED : mode;
        return switch (safeMode) {
            case SOFT -> I18n.tr("git.reset.mode.soft");
            case MIXED -> I18n.tr("git.reset.mode.mixed");
            case HARD -> I18n.tr("git.reset.mode.hard");
        };
    }

    /**
     * Every value other than THEIRS, including null, is shown as ours.
     */
    private String conflictSideText(GitConflictSide side) {
        return side == GitConflictSide.THEIRS
                ? I18n.tr("git.conflict_side.theirs")
                : I18n.tr("git.conflict_side.ours");
    }

    /**
     * The operation line is always written, showing the unknown label if needed. The state line
     * needs a non-null operation and a non-blank stateName.
     */
    private String gitAbortReportDetails(GitAbortResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.operation", gitOperationName(result.operation())));
        if (result.operation() != null && !result.operation().stateName().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.state", result.operation().stateName()));
        }
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * The result status and commit lines are optional here because a continue step may end without
     * either. Both must be non-null, since only blank counts as absent.
     */
    private String gitContinueReportDetails(GitContinueResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.operation", gitOperationName(result.operation())));
        if (result.operation() != null && !result.operation().stateName().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.state", result.operation().stateName()));
        }
        if (!result.resultStatus().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        }
        if (!result.commitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.commit", result.commitId()));
        }
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitContinueFailureReportDetails(GitContinueResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitContinueReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    /**
     * A null operation is treated like a blank name and ends up as the unknown-operation label.
     */
    private String gitOperationName(GitAbortOperation operation) {
        return gitOperationName(operation == null ? "" : operation.operationName());
    }

    private String gitOperationName(GitContinueOperation operation) {
        return gitOperationName(operation == null ? "" : operation.operationName());
    }

    /**
     * Switching on a null String would throw, so null is mapped to "" first.
     */
    private String gitOperationName(String operationName) {
        String safeOperationName = operationName == null ? "" : operationName;
        return switch (safeOperationName) {
            case "merge" -> I18n.tr("git.operation.merge");
            case "rebase" -> I18n.tr("git.operation.rebase");
            case "revert" -> I18n.tr("git.operation.revert");
            case "cherry-pick" -> I18n.tr("git.operation.cherry_pick");
            // A known operation name gets a localized label. Any other non-blank name is shown as
            // it is, and a blank name shows the unknown-operation label. For example, "bisect" is
            // printed unchanged.
            default -> safeOperationName.isBlank()
                    ? I18n.tr("git.operation.unknown")
                    : safeOperationName;
        };
    }

    /**
     * The branch line is skipped when there is no status or no branchStatus.
     */
    private void appendReportBranchStatus(StringBuilder report, GitRepositoryStatus status) {
        if (status == null || status.branchStatus() == null) {
            return;
        }
        appendReportLine(report, I18n.tr("git.report.branch", status.branchStatus().branchName()));
        // Upstream, ahead and behind are reported only when an upstream exists, so their absence
        // means "no upstream" rather than zero counts.
        if (status.branchStatus().hasUpstream()) {
            appendReportLine(report, I18n.tr("git.report.upstream", status.branchStatus().upstreamName()));
            appendReportLine(report, I18n.tr("git.report.ahead", status.branchStatus().aheadCount()));
            appendReportLine(report, I18n.tr("git.report.behind", status.branchStatus().behindCount()));
        }
    }

    /**
     * With no paths, or a null list, nothing is written, not even the count. Otherwise the output
     * is a count line, a heading line, and each path indented by two spaces. For example,
     * ["a.txt", "b/c.txt"] gives a count of 2 followed by "  a.txt" and "  b/c.txt".
     */
    private void appendReportConflictPaths(StringBuilder report, List<String> conflictPaths) {
        if (conflictPaths == null || conflictPaths.isEmpty()) {
            return;
        }
        appendReportLine(report, I18n.tr("git.report.conflicts", conflictPaths.size()));
        appendReportLine(report, I18n.tr("git.report.conflict_paths"));
        for (String path : conflictPaths) {
            // An empty path becomes "  ", which is blank, so appendReportLine drops it even though
            // the count above still includes it. A null path is printed as "  null".
            appendReportLine(report, "  " + path);
        }
    }

    /**
     * This is the only place that inserts separators. Null or blank lines are dropped, so a
     * separator is written only between two non-blank lines, and a report never starts with one.
     */
    private void appendReportLine(StringBuilder report, String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        // Checking emptiness before appending means the first kept line has no leading separator.
        // For example, the lines "a", "", "b" become "a", separator, "b".
        if (!report.isEmpty()) {
            report.append(System.lineSeparator());
        }
        report.append(line);
    }

    /**
     * All show methods follow the same rule: a null or blank report opens no dialog. They differ
     * only in the title key.
     */
    private void showGitPushReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_push_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitCloneReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_clone_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitInitReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_init_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitPullReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_pull_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitMergeReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_merge_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitRebaseReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_rebase_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitRevertReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_revert_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitCherryPickReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_cherry_pick_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitAmendReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_amend_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitUndoLastCommitReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_undo_last_commit_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitResetReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_reset_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitContinueReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_continue_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitAbortReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_abort_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    /**
     * Each run method may throw any checked Exception, so lambdas can call git operations directly
     * and the caller handles the failure.
     */
    @FunctionalInterface
    private interface GitStatusOperation {
        GitRepositoryStatus run() throws Exception;
    }

    @FunctionalInterface
    private interface GitBranchOperation {
        GitBranchList run() throws Exception;
    }

    @FunctionalInterface
    private interface GitRemoteOperation {
        GitRemoteList run() throws Exception;
    }

    @FunctionalInterface
    private interface GitStashOperation {
        GitStashList run() throws Exception;
    }

    @FunctionalInterface
    private interface GitTagOperation {
        GitTagList run() throws Exception;
    }

    /**
     * Pairs a merge result with a branch list so both can be returned from one operation.
     */
    private record GitBranchMergeResult(GitMergeResult mergeResult, GitBranchList branches) {
    }

    private record GitBranchRebaseResult(GitRebaseResult rebaseResult, GitBranchList branches) {
    }

    /**
     * Pairs a revert result with a history result so both can be returned from one operation.
     */
    private record GitRevertOperationResult(GitRevertResult revertResult, GitHistoryResult history) {
    }

    private record GitCherryPickOperationResult(GitCherryPickResult cherryPickResult, GitHistoryResult history) {
    }

    /**
     * Holds the status and the head commit together, as one value, for an amend.
     */
    private record GitAmendPreparationResult(GitRepositoryStatus status, GitHeadCommit head) {
    }

    /**
     * Holds the status and the head commit together, as one value, for undoing the last commit.
     */
    private record GitUndoLastCommitPreparationResult(GitRepositoryStatus status, GitHeadCommit head) {
    }
}
