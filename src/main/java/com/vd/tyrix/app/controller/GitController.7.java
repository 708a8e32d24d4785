package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.OperationLogAction;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.git.GitAmendResult;
import com.vd.tyrix.git.GitAuthenticationException;
import com.vd.tyrix.git.GitChange;
import com.vd.tyrix.git.GitCommitResult;
import com.vd.tyrix.git.GitConflictSide;
import com.vd.tyrix.git.GitHistoryCommit;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitResetResult;
import com.vd.tyrix.git.GitStashApplyException;
import com.vd.tyrix.git.GitStatusKind;
import com.vd.tyrix.git.GitUndoLastCommitResult;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.JOptionPane;

/**
 * Routes the outcome of Git operations to the status line, the diagnostics log, the operation log
 * (only when logService is non-null), dialogs and a refresh of the active panel. Every handler
 * accepts a null result or error and falls back to empty text.
 */
public final class GitController {

    private final Component parent;
    private final Supplier<FilePanel> activePanelSupplier;
    private final AppDialogService dialogService;
    private final OperationLogService logService;
    private final Consumer<String> statusSink;

    /**
     * A GitStashApplyException anywhere in the cause chain selects the apply-specific status text.
     * Any other stash failure gets the generic text.
     */
    private void handleStashFailure(Path directory, Throwable error) {
        GitStashApplyException stashApplyError = findCause(error, GitStashApplyException.class);
        statusSink.accept(stashApplyError == null
                ? I18n.tr("status.git_stashes_failed")
                : I18n.tr("status.git_stash_apply_failed"));
        // Map.of rejects null values, so every optional field is replaced by "" before logging.
        // Only the exception's simple class name goes into the fields; the throwable itself is
        // passed separately.
        DiagnosticsLog.warn("git.stashes_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        // Reloads the whole panel rather than just the overlay. This happens before any dialog,
        // whichever dialog follows.
        refreshActivePanelRepository(directory);
        // If the apply error carries a repository status, that status dialog replaces the error
        // message box. The return prevents showing both.
        if (stashApplyError != null && stashApplyError.status() != null) {
            showGitStatusDialog(stashApplyError.status());
            return;
        }
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_stashes_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Tag failures redraw only the overlay, not the panel contents, and then show the message.
     */
    private void handleTagFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_tags_failed"));
        // The message is taken before logging, and the same text is shown in the dialog.
        String message = failureMessage(error);
        DiagnosticsLog.warn("git.tags_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        refreshActivePanelGitOverlay(directory);
        dialogService.showMessage(
                parent,
                message,
                I18n.tr("dialog.git_tags_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Reports only to the status line and diagnostics log. No dialog is shown and no panel is
     * refreshed; the history, file history, blame, diff, compare and index handlers behave the
     * same way.
     */
    private void handleStatusFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_status_failed"));
        DiagnosticsLog.warn("git.status_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleHistoryFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_history_failed"));
        DiagnosticsLog.warn("git.history_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleFileHistoryFailure(Path directory, Path path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_file_history_failed"));
        DiagnosticsLog.warn("git.file_history_failed", Map.of(
                "repository", pathText(directory),
                "path", pathText(path),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleBlameFailure(Path directory, Path path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_blame_failed"));
        DiagnosticsLog.warn("git.blame_failed", Map.of(
                "repository", pathText(directory),
                "path", pathText(path),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    /**
     * The path here is repository-relative text rather than a Path, so null is logged as ""
     * directly.
     */
    private void handleFileVersionFailure(Path directory, String path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_file_version_failed"));
        DiagnosticsLog.warn("git.file_version_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_file_version_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleFileRestoreFailure(Path directory, String path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_file_restore_failed"));
        DiagnosticsLog.warn("git.file_restore_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_file_restore_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleDiffFailure(Path directory, String path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_diff_failed"));
        DiagnosticsLog.warn("git.diff_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleConflictDetailsFailure(Path directory, String path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_conflict_details_failed"));
        DiagnosticsLog.warn("git.conflict_details_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_conflict_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * The chosen conflict side is logged by enum name, or "" when null.
     */
    private void handleConflictResolveFailure(Path directory, String path, GitConflictSide side, Throwable error) {
        statusSink.accept(I18n.tr("status.git_conflict_resolve_failed"));
        DiagnosticsLog.warn("git.conflict_resolve_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "side", side == null ? "" : side.name(),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_conflict_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handlePartialStageFailure(Path directory, String path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_partial_stage_failed"));
        DiagnosticsLog.warn("git.partial_stage_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_partial_stage_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Commits are identified in the log by commitId. A missing commit is logged as "".
     */
    private void handleCommitCompareFailure(
            Path directory,
            GitHistoryCommit oldCommit,
            GitHistoryCommit newCommit,
            Throwable error
    ) {
        statusSink.accept(I18n.tr("status.git_commit_compare_failed"));
        DiagnosticsLog.warn("git.commit_compare_failed", Map.of(
                "repository", pathText(directory),
                "oldCommit", oldCommit == null ? "" : oldCommit.commitId(),
                "newCommit", newCommit == null ? "" : newCommit.commitId(),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleCompareRefsFailure(
            Path directory,
            String oldRevision,
            String newRevision,
            Throwable error
    ) {
        statusSink.accept(I18n.tr("status.git_compare_refs_failed"));
        DiagnosticsLog.warn("git.compare_refs_failed", Map.of(
                "repository", pathText(directory),
                "oldRevision", oldRevision == null ? "" : oldRevision,
                "newRevision", newRevision == null ? "" : newRevision,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    /**
     * staged selects both the status text and the diagnostics event: true logs a stage failure,
     * false an unstage failure.
     */
    private void handleIndexOperationFailure(Path directory, String path, boolean staged, Throwable error) {
        statusSink.accept(staged
                ? I18n.tr("status.git_stage_failed")
                : I18n.tr("status.git_unstage_failed"));
        DiagnosticsLog.warn(staged ? "git.stage_failed" : "git.unstage_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleDiscardFailure(Path directory, String path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_discard_failed"));
        DiagnosticsLog.warn("git.discard_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_discard_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleIgnoreFailure(Path directory, String path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_ignore_failed"));
        DiagnosticsLog.warn("git.ignore_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_ignore_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleCommitSuccess(
            GitCommitResult result,
            Consumer<GitRepositoryStatus> statusDialogRefresher
    ) {
        // With a null result the short id is "", and the status message is still shown.
        String shortId = result == null ? "" : result.shortCommitId();
        statusSink.accept(I18n.tr("status.git_commit_success", shortId));
        // Here the report is built only when it will be logged. A commit success shows no report
        // dialog, unlike amend, undo and reset.
        if (logService != null) {
            String report = gitOperationReport(
                    I18n.tr("log.action.git_commit"),
                    I18n.tr("log.outcome.success"),
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    gitCommitReportDetails(result)
            );
            logService.log(
                    "git",
                    OperationLogAction.GIT_COMMIT,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    I18n.tr("log.git_commit_success", shortId),
                    "",
                    report
            );
        }
        // The refresher receives the new status only when both the result and the refresher are
        // present.
        if (result != null && statusDialogRefresher != null) {
            statusDialogRefresher.accept(result.status());
        }
        // A null root makes this a no-op.
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
    }

    /**
     * A commit failure reaches the status line and logs only. No dialog is shown here.
     */
    private void handleCommitFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_commit_failed"));
        String message = failureMessage(error);
        if (logService != null) {
            String report = gitOperationReport(
                    I18n.tr("log.action.git_commit"),
                    I18n.tr("log.outcome.failure"),
                    pathText(directory),
                    "",
                    I18n.tr("git.report.error", message)
            );
            logService.log(
                    "git",
                    OperationLogAction.GIT_COMMIT,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_commit_failed", message),
                    "",
                    report
            );
        }
        DiagnosticsLog.warn("git.commit_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleAmendSuccess(
            GitAmendResult result,
            Consumer<GitRepositoryStatus> statusDialogRefresher
    ) {
        String shortId = result == null ? "" : result.shortCommitId();
        // The report is built before the logService check because it is shown in a dialog whether
        // or not it is logged.
        String report = gitOperationReport(
                I18n.tr("log.action.git_amend"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? null : result.repositoryRoot()),
                shortId,
                gitAmendReportDetails(result)
        );
        statusSink.accept(I18n.tr("status.git_amend_success", shortId));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_AMEND,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    I18n.tr("log.git_amend_success", shortId),
                    "",
                    report
            );
        }
        if (result != null && statusDialogRefresher != null) {
            statusDialogRefresher.accept(result.status());
        }
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
        // The dialog comes last, after the status line, logs and overlay have been updated.
        showGitAmendReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleAmendFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_amend_failed"));
        String message = failureMessage(error);
        String report = gitOperationReport(
                I18n.tr("log.action.git_amend"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message)
        );
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_AMEND,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_amend_failed", message),
                    "",
                    report
            );
        }
        DiagnosticsLog.warn("git.amend_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        // The failure report is shown with ERROR_MESSAGE. The amend success path uses
        // INFORMATION_MESSAGE.
        showGitAmendReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleUndoLastCommitSuccess(
            GitUndoLastCommitResult result,
            Consumer<GitRepositoryStatus> statusDialogRefresher
    ) {
        // The target recorded for an undo is the short id of the previous commit, not of a new
        // one.
        String shortId = result == null ? "" : result.shortPreviousCommitId();
        String report = gitOperationReport(
                I18n.tr("log.action.git_undo_last_commit"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? null : result.repositoryRoot()),
                shortId,
                gitUndoLastCommitReportDetails(result)
        );
        statusSink.accept(I18n.tr("status.git_undo_last_commit_success", shortId));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_UNDO_LAST_COMMIT,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    I18n.tr("log.git_undo_last_commit_success", shortId),
                    "",
                    report
            );
        }
        if (result != null && statusDialogRefresher != null) {
            statusDialogRefresher.accept(result.status());
        }
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
        showGitUndoLastCommitReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleUndoLastCommitFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_undo_last_commit_failed"));
        String message = failureMessage(error);
        String report = gitOperationReport(
                I18n.tr("log.action.git_undo_last_commit"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message)
        );
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_UNDO_LAST_COMMIT,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_undo_last_commit_failed", message),
                    "",
                    report
            );
        }
        DiagnosticsLog.warn("git.undo_last_commit_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        // Same dialog as the success path, but with the error message type.
        showGitUndoLastCommitReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleResetBranchSuccess(
            GitResetResult result,
            Consumer<GitRepositoryStatus> statusDialogRefresher
    ) {
        String shortId = result == null ? "" : result.shortCommitId();
        String report = gitOperationReport(
                I18n.tr("log.action.git_reset"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? null : result.repositoryRoot()),
                shortId,
                gitResetReportDetails(result)
        );
        statusSink.accept(I18n.tr("status.git_reset_success", shortId));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_RESET,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    I18n.tr("log.git_reset_success", shortId),
                    "",
                    report
            );
        }
        if (result != null && statusDialogRefresher != null) {
            statusDialogRefresher.accept(result.status());
        }
        // A reset reloads the panel contents and then its overlay. Both calls share the same
        // inside-repository guard.
        refreshActivePanelRepository(result == null ? null : result.repositoryRoot());
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
        showGitResetReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleResetBranchFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_reset_failed"));
        String message = failureMessage(error);
        String report = gitOperationReport(
                I18n.tr("log.action.git_reset"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message)
        );
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_RESET,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_reset_failed", message),
                    "",
                    report
            );
        }
        DiagnosticsLog.warn("git.reset_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        // The reset failure report is shown in an error dialog after logging.
        showGitResetReport(report, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Fully reloads the active panel, but only when it shows a local path inside repositoryRoot.
     * Both paths are made absolute and normalized first, so "/work/x/../repo/src" counts as inside
     * "/work/repo". Path.startsWith compares whole name elements, so "/work/repo2" does not count
     * as inside "/work/repo".
     */
    private void refreshActivePanelRepository(Path repositoryRoot) {
        FilePanel activePanel = activePanelSupplier.get();
        Path currentPath = currentLocalPath(activePanel);
        if (activePanel == null
                || repositoryRoot == null
                || currentPath == null
                || !currentPath.toAbsolutePath().normalize().startsWith(repositoryRoot.toAbsolutePath().normalize())) {
            return;
        }
        activePanel.refresh();
    }

    /**
     * Uses the same guard as refreshActivePanelRepository, but redraws only the Git overlay. A
     * null root or a panel without a local path does nothing.
     */
    private void refreshActivePanelGitOverlay(Path repositoryRoot) {
        FilePanel activePanel = activePanelSupplier.get();
        Path currentPath = currentLocalPath(activePanel);
        if (activePanel == null
                || repositoryRoot == null
                || currentPath == null
                || !currentPath.toAbsolutePath().normalize().startsWith(repositoryRoot.toAbsolutePath().normalize())) {
            return;
        }
        activePanel.refreshGitOverlay();
    }

    /**
     * Any GitAuthenticationException in the cause chain switches to the "authentication required"
     * text. The fetch, pull and push variants below follow the same rule.
     */
    private String cloneFailureStatus(Throwable error) {
        return findCause(error, GitAuthenticationException.class) == null
                ? I18n.tr("status.git_clone_failed")
                : I18n.tr("status.git_clone_authentication_required");
    }

    private String fetchFailureStatus(Throwable error) {
        return findCause(error, GitAuthenticationException.class) == null
                ? I18n.tr("status.git_fetch_failed")
                : I18n.tr("status.git_fetch_authentication_required");
    }

    private String pullFailureStatus(Throwable error) {
        return findCause(error, GitAuthenticationException.class) == null
                ? I18n.tr("status.git_pull_failed")
                : I18n.tr("status.git_pull_authentication_required");
    }

    private String pushFailureStatus(Throwable error) {
        return findCause(error, GitAuthenticationException.class) == null
                ? I18n.tr("status.git_push_failed")
                : I18n.tr("status.git_push_authentication_required");
    }

    /**
     * Returns null when there is no panel, no current location, or the location has no local path.
     */
    private Path currentLocalPath(FilePanel panel) {
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        return location == null ? null : location.localPath();
    }

    /**
     * Unwraps the exception thrown by the background task. If it has no cause, the wrapper itself
     * is returned, so the result is never null.
     */
    private Throwable workerFailure(ExecutionException error) {
        return error.getCause() == null ? error : error.getCause();
    }

    /**
     * Walks the getCause chain from the error itself outward and returns the first element that is
     * an instance of type, subclasses included. Returns null for a null error or when nothing
     * matches.
     */
    private <T extends Throwable> T findCause(Throwable error, Class<T> type) {
        Throwable current = error;
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * Returns the localized unknown-error text when the error is null, or its message is null or
     * whitespace only. Otherwise the raw message is returned unchanged.
     */
    private String failureMessage(Throwable error) {
        return error == null || error.getMessage() == null || error.getMessage().isBlank()
                ? I18n.tr("error.unknown_error")
                : error.getMessage();
    }

    /**
     * Maps a null path to "" so it can be used in Map.of fields and report lines.
     */
    private String pathText(Path path) {
        return path == null ? "" : path.toString();
    }

    /**
     * Trims, then keeps at most the first 8 characters. A 40-character id becomes its first 8;
     * "abc" stays "abc"; null becomes "".
     */
    private String shortObjectId(String objectId) {
        String text = objectId == null ? "" : objectId.trim();
        return text.length() <= 8 ? text : text.substring(0, 8);
    }

    /**
     * A root path such as "/" has no file name, so the full path text is used instead. A null path
     * gives "".
     */
    private String fileNameText(Path path) {
        Path fileName = path == null ? null : path.getFileName();
        return fileName == null ? pathText(path) : fileName.toString();
    }

    /**
     * Keeps fully and partially staged changes and drops null entries. A null status yields an
     * empty list.
     */
    private List<GitChange> stagedChanges(GitRepositoryStatus status) {
        if (status == null) {
            return List.of();
        }
        return status.changes().stream()
                .filter(change -> change != null)
                .filter(change -> change.kind() == GitStatusKind.STAGED
                        || change.kind() == GitStatusKind.PARTIALLY_STAGED)
                .toList();
    }

    /**
     * Null changes and blank paths are skipped, with the null check first so path() is never
     * called on null. Duplicate paths are removed, keeping the first occurrence's order.
     */
    private List<String> gitPaths(List<GitChange> changes) {
        if (changes == null || changes.isEmpty()) {
            return List.of();
        }
        return changes.stream()
                .filter(change -> change != null && !change.path().isBlank())
                .map(GitChange::path)
                .distinct()
                .toList();
    }

    /**
     * Empty or null input gives "". Otherwise the paths are joined as "a, b".
     */
    private String changePathText(List<GitChange> changes) {
        return String.join(", ", gitPaths(changes));
    }

    /**
     * Action, outcome and repository lines are always present, even when blank. Target and details
     * are added only when non-blank. The result is trimmed at both ends.
     */
    private String gitOperationReport(
            String action,
            String outcome,
            String repository,
            String target,
            String details
    ) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.action", action));
        appendReportLine(report, I18n.tr("git.report.outcome", outcome));
        appendReportLine(report, I18n.tr("git.report.repository", repository));
        if (target != null && !target.isBlank()) {
            appendReportLine(report, I18n.tr("git.report.target", target));
        }
        if (details != null && !details.isBlank()) {
            appendReportLine(report, details);
        }
        return report.toString().trim();
    }

}
