package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.OperationLogAction;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.git.GitAbortOperation;
import com.vd.tyrix.git.GitAbortResult;
import com.vd.tyrix.git.GitBranchList;
import com.vd.tyrix.git.GitCherryPickResult;
import com.vd.tyrix.git.GitCloneResult;
import com.vd.tyrix.git.GitContinueOperation;
import com.vd.tyrix.git.GitContinueResult;
import com.vd.tyrix.git.GitFetchResult;
import com.vd.tyrix.git.GitFileVersion;
import com.vd.tyrix.git.GitHistoryCommit;
import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.git.GitInitResult;
import com.vd.tyrix.git.GitMergeResult;
import com.vd.tyrix.git.GitPullMode;
import com.vd.tyrix.git.GitPullResult;
import com.vd.tyrix.git.GitRebaseResult;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public final class GitController {

    private static final Dimension GIT_FILE_VERSION_VIEW_SIZE = new Dimension(820, 560);

    private final Component parent;
    private final Supplier<FilePanel> activePanelSupplier;
    private final GitService gitService;
    private final AppDialogService dialogService;
    private final OperationLogService logService;
    private final Consumer<String> statusSink;
    /**
     * There is one flag per operation. Two different operations may run at the same time, but two
     * of the same kind may not.
     */
    private final AtomicBoolean fetchInProgress = new AtomicBoolean();
    private final AtomicBoolean pullInProgress = new AtomicBoolean();
    private final AtomicBoolean pushInProgress = new AtomicBoolean();
    private final AtomicBoolean cherryPickInProgress = new AtomicBoolean();
    private final AtomicBoolean abortInProgress = new AtomicBoolean();
    private final AtomicBoolean continueInProgress = new AtomicBoolean();

    /**
     * These records pair an operation result with data reloaded on the same worker thread, so
     * done() gets both from a single get().
     */
    private record GitBranchMergeResult(GitMergeResult mergeResult, GitBranchList branches) {
    }

    private record GitBranchRebaseResult(GitRebaseResult rebaseResult, GitBranchList branches) {
    }

    private record GitCherryPickOperationResult(GitCherryPickResult cherryPickResult, GitHistoryResult history) {
    }

    /**
     * Cherry-picks one commit onto the repository of the shown history, then reloads that history
     * so the caller's view reflects the new commit. A filtered history is refused because its list
     * is only a subset of the commits.
     */
    private void cherryPickCommit(
            GitHistoryResult history,
            GitHistoryCommit commit,
            Consumer<GitHistoryResult> historyUpdater) {
        if (history == null
                || history.repositoryRoot() == null
                || history.filtered()
                || commit == null
                || commit.commitId().isBlank()) {
            statusSink.accept(I18n.tr("status.git_cherry_pick_unavailable"));
            return;
        }
        if (commit.mergeCommit()) {
            statusSink.accept(I18n.tr("status.git_cherry_pick_unavailable_merge"));
            return;
        }
        // The flag is claimed before the confirmation dialog. This keeps a second request from
        // opening another dialog while the first one is still pending. Every exit after this point
        // must release it.
        if (!cherryPickInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_cherry_pick_already_running"));
            return;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_cherry_pick_confirm_message", commit.shortCommitId(), commit.summary()),
                I18n.tr("dialog.git_cherry_pick_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // A declined or closed dialog starts no work, so the flag is released here.
        if (choice != JOptionPane.YES_OPTION) {
            cherryPickInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_cherry_pick_started", commit.shortCommitId()));
        new SwingWorker<GitCherryPickOperationResult, Void>() {
            @Override
            protected GitCherryPickOperationResult doInBackground() throws Exception {
                // History is reloaded from the root returned by the cherry-pick, not from the one
                // passed in. Both run on the worker thread, so the event thread never waits on
                // git.
                GitCherryPickResult result = gitService.cherryPickCommit(
                        history.repositoryRoot(), commit.commitId());
                return new GitCherryPickOperationResult(
                        result, gitService.history(result.repositoryRoot()));
            }

            @Override
            protected void done() {
                // The flag is released before the result is handled. A dialog or exception raised
                // in the handlers then cannot leave cherry-pick blocked.
                cherryPickInProgress.set(false);
                try {
                    handleCherryPickSuccess(get(), historyUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleCherryPickFailure(history.repositoryRoot(), commit.commitId(), ex);
                } catch (ExecutionException ex) {
                    handleCherryPickFailure(
                            history.repositoryRoot(), commit.commitId(), workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Opens a temporary copy of a file at one commit in a read-only viewer. A null commit only
     * leaves the short id out of the title.
     */
    private void openFileVersionViewer(GitFileVersion version, GitHistoryCommit commit) {
        if (version == null || version.contentPath() == null) {
            statusSink.accept(I18n.tr("status.git_file_version_unavailable"));
            return;
        }
        try {
            PathTextViewerPageSource source = new PathTextViewerPageSource(
                    version.contentPath(), 65536, true);
            dialogService.showTextViewer(
                    parent, source,
                    I18n.tr("dialog.git_file_version_title",
                            version.path(),
                            commit == null ? "" : commit.shortCommitId()),
                    GIT_FILE_VERSION_VIEW_SIZE);
        } catch (IOException ex) {
            // If the viewer cannot be opened, nothing else will use the temporary copy, so it is
            // removed here. A failed removal is only logged, and the original error is still
            // reported below.
            try {
                Files.deleteIfExists(version.contentPath());
            } catch (IOException deleteFailure) {
                DiagnosticsLog.warn(
                        "git.file_version_temp_delete_failed",
                        Map.of("path", pathText(version.contentPath())),
                        deleteFailure);
            }
            handleFileVersionFailure(version.repositoryRoot(), version.path(), ex);
        }
    }

    /**
     * Fetch needs no confirmation. UiBackgroundOperationRunner claims fetchInProgress and reports
     * "already running" when the claim fails.
     */
    public void fetchActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_fetch_unavailable"));
            return;
        }
        UiBackgroundOperationRunner.run(
                fetchInProgress,
                () -> statusSink.accept(I18n.tr("status.git_fetch_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_fetch_started")),
                () -> gitService.fetch(directory),
                result -> handleFetchSuccess(panel, directory, result),
                failure -> handleFetchFailure(directory, failure));
    }

    public void pullActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_pull_unavailable"));
            return;
        }
        // This early check means the mode prompt is not shown while a pull is running. The runner
        // below still makes the atomic claim, so two prompts answered close together still start
        // only one pull.
        if (pullInProgress.get()) {
            statusSink.accept(I18n.tr("status.git_pull_already_running"));
            return;
        }
        GitPullMode mode = promptPullMode();
        // Null means the user cancelled the prompt, and cancelling shows no status message.
        if (mode == null) {
            return;
        }
        UiBackgroundOperationRunner.run(
                pullInProgress,
                () -> statusSink.accept(I18n.tr("status.git_pull_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_pull_started")),
                () -> gitService.pull(directory, mode),
                result -> handlePullSuccess(panel, directory, result),
                failure -> handlePullFailure(directory, failure));
    }

    /**
     * Maps the chosen button index to a pull mode, so the cases must match the order of the
     * options array. Any other value, such as Cancel, gives null.
     */
    private GitPullMode promptPullMode() {
        Object[] options = {
                I18n.tr("button.git_pull_merge"),
                I18n.tr("button.git_pull_rebase"),
                I18n.tr("button.cancel")
        };
        int choice = dialogService.choose(
                parent,
                I18n.tr("dialog.git_pull_mode_message"),
                I18n.tr("dialog.git_pull_mode_title"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                options,
                options[0]);
        return switch (choice) {
            case 0 -> GitPullMode.MERGE;
            case 1 -> GitPullMode.REBASE;
            default -> null;
        };
    }

    public void pushActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_push_unavailable"));
            return;
        }
        UiBackgroundOperationRunner.run(
                pushInProgress,
                () -> statusSink.accept(I18n.tr("status.git_push_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_push_started")),
                () -> gitService.push(directory),
                result -> handlePushSuccess(panel, directory, result),
                failure -> handlePushFailure(directory, failure));
    }

    /**
     * Aborts an operation in progress in the active panel's directory. There is no status view to
     * refresh, so the updater is null.
     */
    public void abortActiveOperation() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_abort_unavailable"));
            return;
        }
        prepareAbortOperation(directory, null);
    }

    private void abortStatusOperation(
            GitRepositoryStatus status,
            Consumer<GitRepositoryStatus> statusUpdater) {
        if (status == null || status.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_abort_unavailable"));
            return;
        }
        prepareAbortOperation(status.repositoryRoot(), statusUpdater);
    }

    /**
     * Aborting takes two steps on background threads with a confirmation in between. First the
     * service is asked which operation, if any, can be aborted. abortInProgress stays set across
     * both steps and is cleared on each path: nothing to abort, lookup failure, declined
     * confirmation, or completion of the abort.
     */
    private void prepareAbortOperation(
            Path directory,
            Consumer<GitRepositoryStatus> statusUpdater) {
        if (!abortInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_abort_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_abort_prepare_started"));
        new SwingWorker<GitAbortOperation, Void>() {
            @Override
            protected GitAbortOperation doInBackground() throws Exception {
                return gitService.abortableOperation(directory);
            }

            @Override
            protected void done() {
                try {
                    GitAbortOperation operation = get();
                    if (operation == null || !operation.abortable()) {
                        abortInProgress.set(false);
                        statusSink.accept(I18n.tr("status.git_abort_none"));
                        return;
                    }
                    // The flag is not cleared here. confirmAndAbort now owns it and clears it
                    // itself.
                    confirmAndAbort(directory, operation, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    abortInProgress.set(false);
                    handleAbortFailure(directory, ex);
                } catch (ExecutionException ex) {
                    abortInProgress.set(false);
                    handleAbortFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    public void continueActiveOperation() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_continue_unavailable"));
            return;
        }
        prepareContinueOperation(directory, null);
    }

    private void continueStatusOperation(
            GitRepositoryStatus status,
            Consumer<GitRepositoryStatus> statusUpdater) {
        if (status == null || status.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_continue_unavailable"));
            return;
        }
        prepareContinueOperation(status.repositoryRoot(), statusUpdater);
    }

    /**
     * Works like prepareAbortOperation but asks for no confirmation. continueInProgress stays set
     * from the lookup until continueOperation's worker finishes.
     */
    private void prepareContinueOperation(
            Path directory,
            Consumer<GitRepositoryStatus> statusUpdater) {
        if (!continueInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_continue_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_continue_prepare_started"));
        new SwingWorker<GitContinueOperation, Void>() {
            @Override
            protected GitContinueOperation doInBackground() throws Exception {
                return gitService.continuableOperation(directory);
            }

            @Override
            protected void done() {
                try {
                    GitContinueOperation operation = get();
                    if (operation == null || !operation.continuable()) {
                        continueInProgress.set(false);
                        statusSink.accept(I18n.tr("status.git_continue_none"));
                        return;
                    }
                    // continueOperation owns the flag from here on.
                    continueOperation(directory, operation, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    continueInProgress.set(false);
                    handleContinueFailure(directory, ex);
                } catch (ExecutionException ex) {
                    continueInProgress.set(false);
                    handleContinueFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Runs the continue step itself. The flag is cleared first in done(), so a failing handler
     * cannot keep continue blocked.
     */
    private void continueOperation(
            Path directory,
            GitContinueOperation operation,
            Consumer<GitRepositoryStatus> statusUpdater) {
        String operationName = gitOperationName(operation);
        statusSink.accept(I18n.tr("status.git_continue_started", operationName));
        new SwingWorker<GitContinueResult, Void>() {
            @Override
            protected GitContinueResult doInBackground() throws Exception {
                return gitService.continueOperation(directory);
            }

            @Override
            protected void done() {
                continueInProgress.set(false);
                try {
                    GitContinueResult result = get();
                    handleContinueSuccess(directory, result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleContinueFailure(directory, ex);
                } catch (ExecutionException ex) {
                    handleContinueFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Confirms with the user, then runs the abort on a worker. It is entered with abortInProgress
     * already set and must clear it on every path.
     */
    private void confirmAndAbort(
            Path directory,
            GitAbortOperation operation,
            Consumer<GitRepositoryStatus> statusUpdater) {
        String operationName = gitOperationName(operation);
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_abort_confirm_message", operationName),
                I18n.tr("dialog.git_abort_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            abortInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_abort_started", operationName));
        new SwingWorker<GitAbortResult, Void>() {
            @Override
            protected GitAbortResult doInBackground() throws Exception {
                return gitService.abortOperation(directory);
            }

            @Override
            protected void done() {
                abortInProgress.set(false);
                try {
                    GitAbortResult result = get();
                    handleAbortSuccess(directory, result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleAbortFailure(directory, ex);
                } catch (ExecutionException ex) {
                    handleAbortFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Confirmation is asked only when the directory already has entries. An empty directory, a
     * null one, or one that cannot be listed goes ahead without a prompt.
     */
    private boolean confirmInitRepository(Path directory) {
        if (!directoryHasEntries(directory)) {
            return true;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_init_confirm_message", pathText(directory)),
                I18n.tr("dialog.git_init_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        return choice == JOptionPane.YES_OPTION;
    }

    private boolean directoryHasEntries(Path directory) {
        if (directory == null) {
            return false;
        }
        // One entry is enough to decide, and try-with-resources closes the directory stream even
        // on an early return.
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.findAny().isPresent();
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A null result is tolerated: the path and remote become empty text. The same report text is
     * logged and then shown to the user.
     */
    private void handleCloneSuccess(FilePanel panel, GitCloneResult result) {
        Path repositoryRoot = result == null ? null : result.repositoryRoot();
        String report = gitOperationReport(
                I18n.tr("log.action.git_clone"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                result == null ? "" : result.remoteUri(),
                gitCloneReportDetails(result));
        statusSink.accept(I18n.tr("status.git_clone_success", pathText(repositoryRoot)));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CLONE,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    result == null ? "" : result.remoteUri(),
                    I18n.tr("log.git_clone_success", pathText(repositoryRoot)),
                    "",
                    report);
        }
        // The panel navigates only when both the panel and the cloned root are known.
        if (panel != null && repositoryRoot != null) {
            panel.navigateTo(repositoryRoot);
        }
        showGitCloneReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleInitSuccess(FilePanel panel, GitInitResult result) {
        Path repositoryRoot = result == null ? null : result.repositoryRoot();
        String report = gitOperationReport(
                I18n.tr("log.action.git_init"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                "",
                gitInitReportDetails(result));
        statusSink.accept(I18n.tr("status.git_init_success", pathText(repositoryRoot)));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_INIT,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    "",
                    I18n.tr("log.git_init_success", pathText(repositoryRoot)),
                    "",
                    report);
        }
        if (panel != null) {
            panel.refreshGitOverlay();
        }
        showGitInitReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Fetch shows no report dialog. The report is built only when a log service exists, because
     * only the log uses it.
     */
    private void handleFetchSuccess(FilePanel panel, Path directory, GitFetchResult result) {
        String remoteName = result == null ? "" : result.remoteName();
        statusSink.accept(I18n.tr("status.git_fetch_success", remoteName));
        if (logService != null) {
            String report = gitOperationReport(
                    I18n.tr("log.action.git_fetch"),
                    I18n.tr("log.outcome.success"),
                    pathText(directory),
                    remoteName,
                    result == null ? "" : I18n.tr(
                            "git.report.updated_refs",
                            Integer.valueOf(result.trackingRefUpdateCount())));
            logService.log(
                    "git",
                    OperationLogAction.GIT_FETCH,
                    OperationLogOutcome.SUCCESS,
                    pathText(directory),
                    remoteName,
                    I18n.tr("log.git_fetch_success", remoteName),
                    "",
                    report);
        }
        if (panel != null) {
            panel.refreshGitOverlay();
        }
    }

    private void handlePullSuccess(FilePanel panel, Path directory, GitPullResult result) {
        String source = result == null ? "" : result.source();
        String report = gitOperationReport(
                I18n.tr("log.action.git_pull"),
                I18n.tr("log.outcome.success"),
                pathText(directory),
                source,
                gitPullReportDetails(result));
        statusSink.accept(I18n.tr("status.git_pull_success", source));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_PULL,
                    OperationLogOutcome.SUCCESS,
                    pathText(directory),
                    source,
                    I18n.tr("log.git_pull_success", source),
                    "",
                    report);
        }
        if (panel != null) {
            panel.refreshGitOverlay();
        }
        showGitPullReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleMergeSuccess(
            GitBranchMergeResult result,
            Consumer<GitBranchList> branchUpdater) {
        GitMergeResult mergeResult = result == null ? null : result.mergeResult();
        Path repositoryRoot = mergeResult == null ? null : mergeResult.repositoryRoot();
        String source = mergeResult == null ? "" : mergeResult.sourceBranchName();
        String report = gitOperationReport(
                I18n.tr("log.action.git_merge"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                source,
                gitMergeReportDetails(mergeResult));
        statusSink.accept(I18n.tr("status.git_branch_merge_success", source));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_MERGE,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    source,
                    I18n.tr("log.git_merge_success", source),
                    "",
                    report);
        }
        // The refreshed branch list is passed on only when the worker produced one and a caller
        // asked for it.
        if (result != null && result.branches() != null && branchUpdater != null) {
            branchUpdater.accept(result.branches());
        }
        // The active panel is refreshed after the branch list, and only the branch list is skipped
        // when there is no updater.
        refreshActivePanelRepository(repositoryRoot);
        showGitMergeReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleRebaseSuccess(
            GitBranchRebaseResult result,
            Consumer<GitBranchList> branchUpdater) {
        GitRebaseResult rebaseResult = result == null ? null : result.rebaseResult();
        Path repositoryRoot = rebaseResult == null ? null : rebaseResult.repositoryRoot();
        String upstream = rebaseResult == null ? "" : rebaseResult.upstreamBranchName();
        String report = gitOperationReport(
                I18n.tr("log.action.git_rebase"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                upstream,
                gitRebaseReportDetails(rebaseResult));
        statusSink.accept(I18n.tr("status.git_branch_rebase_success", upstream));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_REBASE,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    upstream,
                    I18n.tr("log.git_rebase_success", upstream),
                    "",
                    report);
        }
        // Same rule as for merge: there is no branch update without both a list and an updater.
        if (result != null && result.branches() != null && branchUpdater != null) {
            branchUpdater.accept(result.branches());
        }
        refreshActivePanelRepository(repositoryRoot);
        showGitRebaseReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

}
