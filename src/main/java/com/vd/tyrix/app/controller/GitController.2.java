package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.git.GitBranchInfo;
import com.vd.tyrix.git.GitBranchList;
import com.vd.tyrix.git.GitMergeResult;
import com.vd.tyrix.git.GitRebaseResult;
import com.vd.tyrix.git.GitRemoteInfo;
import com.vd.tyrix.git.GitRemoteList;
import com.vd.tyrix.git.GitRemoteUpdateRequest;
import com.vd.tyrix.git.GitService;
import com.vd.tyrix.git.GitStashList;
import com.vd.tyrix.git.GitTagCreateRequest;
import com.vd.tyrix.git.GitTagEntry;
import com.vd.tyrix.git.GitTagList;
import com.vd.tyrix.i18n.I18n;

import java.awt.Component;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import javax.swing.JOptionPane;

/**
 * Runs Git actions for the branch, stash, tag and remote views. It checks the inputs, asks for
 * confirmation on destructive actions, and hands the Git work to UiBackgroundOperationRunner. Each
 * family reports progress through statusSink and sends refreshed lists to the caller's updater.
 */
public final class GitController {
    private final Component parent;
    private final GitService gitService;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;

    /**
     * One flag per operation family is passed to UiBackgroundOperationRunner together with an
     * "already running" message. Branch, merge and rebase work all share branchInProgress, while
     * stash and tag work each have their own flag.
     */
    private final AtomicBoolean branchInProgress = new AtomicBoolean();
    private final AtomicBoolean stashInProgress = new AtomicBoolean();
    private final AtomicBoolean tagInProgress = new AtomicBoolean();

    private void createTag(
        GitTagList tags,
        GitTagCreateRequest request,
        Consumer<GitTagList> tagUpdater
    ) {
        // request.name() is read only after request is known not to be null, and blank tag names
        // are rejected.
        if (tags == null || tags.repositoryRoot() == null || request == null
            || request.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_tag_create_unavailable"));
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_create_started", request.name()),
            () -> gitService.createTag(tags.repositoryRoot(), request),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_create_success", request.name())
            )
        );
    }

    private void deleteTag(
        GitTagList tags,
        GitTagEntry tag,
        Consumer<GitTagList> tagUpdater
    ) {
        if (tags == null || tags.repositoryRoot() == null || tag == null
            || tag.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_tag_delete_unavailable"));
            return;
        }

        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_tag_delete_confirm_message", tag.name()),
            I18n.tr("dialog.git_tag_delete_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        // Any answer other than YES_OPTION ends here without a status message.
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_delete_started", tag.name()),
            () -> gitService.deleteTag(tags.repositoryRoot(), tag.name()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_delete_success", tag.name())
            )
        );
    }

    private void pushTag(
        GitTagList tags,
        GitTagEntry tag,
        Consumer<GitTagList> tagUpdater
    ) {
        // Only local tags can be pushed.
        if (tags == null || tags.repositoryRoot() == null || tag == null
            || tag.name().isBlank() || !tag.local()) {
            statusSink.accept(I18n.tr("status.git_tag_push_unavailable"));
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_push_started", tag.name()),
            () -> gitService.pushTag(tags.repositoryRoot(), tag.name()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_push_success", tag.name())
            )
        );
    }

    private void fetchTag(
        GitTagList tags,
        GitTagEntry tag,
        Consumer<GitTagList> tagUpdater
    ) {
        // Fetch is offered only for tags that are not local.
        if (tags == null || tags.repositoryRoot() == null || tag == null
            || tag.name().isBlank() || tag.local()) {
            statusSink.accept(I18n.tr("status.git_tag_fetch_unavailable"));
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_fetch_started", tag.name()),
            () -> gitService.fetchTag(tags.repositoryRoot(), tag.name()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_fetch_success", tag.name())
            )
        );
    }

    private void deleteRemoteTag(
        GitTagList tags,
        GitTagEntry tag,
        Consumer<GitTagList> tagUpdater
    ) {
        // Only tags present on the remote can be deleted there, and the confirmation names
        // tags.remoteName().
        if (tags == null || tags.repositoryRoot() == null || tag == null
            || tag.name().isBlank() || !tag.remote()) {
            statusSink.accept(I18n.tr("status.git_tag_delete_remote_unavailable"));
            return;
        }

        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_tag_delete_remote_confirm_message", tag.name(), tags.remoteName()),
            I18n.tr("dialog.git_tag_delete_remote_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_delete_remote_started", tag.name()),
            () -> gitService.deleteRemoteTag(tags.repositoryRoot(), tag.name()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_delete_remote_success", tag.name())
            )
        );
    }

    private void refreshTags(
        GitTagList tags,
        Consumer<GitTagList> tagUpdater
    ) {
        if (tags == null || tags.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_tags_unavailable"));
            return;
        }

        // A refresh just re-reads the tags, and still goes through tagInProgress so it can't
        // overlap another tag operation.
        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tags_refresh_started"),
            () -> gitService.tags(tags.repositoryRoot()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tags_refresh_success")
            )
        );
    }

    private void checkoutBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_checkout_unavailable"));
            return;
        }

        // Both messages are chosen up front from branch.remote(). The same flag picks
        // checkoutRemoteBranch or checkoutBranch inside the job.
        String startStatus = branch.remote()
            ? I18n.tr("status.git_branch_remote_checkout_started", branch.name())
            : I18n.tr("status.git_branch_checkout_started", branch.name());
        String successStatus = branch.remote()
            ? I18n.tr("status.git_branch_remote_checkout_success", branch.name())
            : I18n.tr("status.git_branch_checkout_success", branch.name());

        runBranchOperation(
            branches.repositoryRoot(),
            startStatus,
            () -> branch.remote()
                ? gitService.checkoutRemoteBranch(branches.repositoryRoot(), branch.name())
                : gitService.checkoutBranch(branches.repositoryRoot(), branch.name()),
            result -> handleBranchSuccess(result, branchUpdater, successStatus)
        );
    }

    private void mergeBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // The current branch is rejected because merging a branch into itself has no target.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.current() || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_merge_unavailable"));
            return;
        }

        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_branch_merge_confirm_message", branch.name()),
            I18n.tr("dialog.git_branch_merge_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runBranchMergeOperation(branches.repositoryRoot(), branch, branchUpdater);
    }

    private void runBranchMergeOperation(
        Path repositoryRoot,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // This repeats the caller's checks so that a null root or blank name never reaches the
        // background job.
        if (repositoryRoot == null || branch == null || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_merge_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
            branchInProgress,
            () -> statusSink.accept(I18n.tr("status.git_branches_already_running")),
            () -> statusSink.accept(I18n.tr("status.git_branch_merge_started", branch.name())),
            () -> {
                // The merge and the branch re-read run in the same background job, so the success
                // handler gets the branch list as it stands after the merge. If either call
                // throws, handleMergeFailure gets the root and branch name, not a list.
                GitMergeResult mergeResult =
                    gitService.mergeBranch(repositoryRoot, branch.name(), branch.remote());
                // Re-reading the branch list here means the result carries fresh branch state,
                // whatever the merge reported.
                GitBranchList branches = gitService.branches(repositoryRoot);
                return new GitBranchMergeResult(mergeResult, branches);
            },
            result -> handleMergeSuccess(result, branchUpdater),
            failure -> handleMergeFailure(repositoryRoot, branch.name(), failure)
        );
    }

    private void rebaseOntoBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // The current branch is rejected because there is nothing to rebase it onto.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.current() || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_rebase_unavailable"));
            return;
        }

        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_branch_rebase_confirm_message", branch.name()),
            I18n.tr("dialog.git_branch_rebase_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runBranchRebaseOperation(branches.repositoryRoot(), branch, branchUpdater);
    }

    private void runBranchRebaseOperation(
        Path repositoryRoot,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // This repeats the caller's checks so that a null root or blank name never reaches the
        // background job.
        if (repositoryRoot == null || branch == null || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_rebase_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
            branchInProgress,
            () -> statusSink.accept(I18n.tr("status.git_branches_already_running")),
            () -> statusSink.accept(I18n.tr("status.git_branch_rebase_started", branch.name())),
            () -> {
                // As with merge, the branch list is re-read after the rebase in the same job, and
                // a throw from either call goes to handleRebaseFailure.
                GitRebaseResult rebaseResult =
                    gitService.rebaseOntoBranch(repositoryRoot, branch.name(), branch.remote());
                GitBranchList branches = gitService.branches(repositoryRoot);
                return new GitBranchRebaseResult(rebaseResult, branches);
            },
            result -> handleRebaseSuccess(result, branchUpdater),
            failure -> handleRebaseFailure(repositoryRoot, branch.name(), failure)
        );
    }

    private void renameBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Only local branches can be renamed, and the prompt below is pre-filled with the current
        // name.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.remote() || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_rename_unavailable"));
            return;
        }

        String newBranchName = dialogService.prompt(
            parent,
            I18n.tr("dialog.git_branch_rename_prompt"),
            I18n.tr("dialog.git_branch_rename_title"),
            JOptionPane.PLAIN_MESSAGE,
            branch.name()
        );

        // A null answer means the prompt was dismissed. It ends silently, with no status message.
        if (newBranchName == null) {
            return;
        }

        // The name is trimmed before use. An answer that is blank, or equal to the old name after
        // trimming, such as " main " for "main", is rejected.
        String safeNewBranchName = newBranchName.trim();
        if (safeNewBranchName.isBlank() || safeNewBranchName.equals(branch.name())) {
            statusSink.accept(I18n.tr("status.git_branch_rename_unavailable"));
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_rename_started", branch.name()),
            () -> gitService.renameBranch(branches.repositoryRoot(), branch.name(), safeNewBranchName),
            result -> handleBranchSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_rename_success", safeNewBranchName)
            )
        );
    }

    private void deleteBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // The current branch and remote branches can't be deleted here.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.current() || branch.remote() || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_delete_unavailable"));
            return;
        }

        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_branch_delete_confirm_message", branch.name()),
            I18n.tr("dialog.git_branch_delete_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_delete_started", branch.name()),
            () -> gitService.deleteBranch(branches.repositoryRoot(), branch.name()),
            result -> handleBranchSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_delete_success", branch.name())
            )
        );
    }

    private void pushBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Push also needs branches.pushAvailable(), so a list without push support rejects it
        // before any dialog or job.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.remote() || branch.name().isBlank() || !branches.pushAvailable()) {
            statusSink.accept(I18n.tr("status.git_branch_push_unavailable"));
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_push_started", branch.name()),
            () -> gitService.pushBranch(branches.repositoryRoot(), branch.name()),
            result -> handleBranchRefreshSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_push_success", branch.name())
            )
        );
    }

    private void deleteRemoteBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // This is resolved before the null checks because remoteBranchName itself accepts a null
        // branch. This lets both local branches with an upstream and remote branches be deleted on
        // the remote.
        String remoteBranchName = remoteBranchName(branch);

        if (branches == null || branches.repositoryRoot() == null || remoteBranchName.isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_delete_remote_unavailable"));
            return;
        }

        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_branch_delete_remote_confirm_message", remoteBranchName),
            I18n.tr("dialog.git_branch_delete_remote_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_delete_remote_started", remoteBranchName),
            () -> gitService.deleteRemoteBranch(branches.repositoryRoot(), remoteBranchName),
            result -> handleBranchRefreshSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_delete_remote_success", remoteBranchName)
            )
        );
    }

    /**
     * A remote branch is addressed by its own name and a local branch by its upstream. A null
     * branch gives "", which the caller's isBlank check then rejects.
     */
    private static String remoteBranchName(GitBranchInfo branch) {
        if (branch == null) {
            return "";
        }

        return branch.remote() ? branch.name() : branch.upstreamName();
    }

    private void createBranch(
        GitBranchList branches,
        Consumer<GitBranchList> branchUpdater
    ) {
        if (branches == null || branches.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_branch_create_unavailable"));
            return;
        }

        String branchName = dialogService.prompt(
            parent,
            I18n.tr("dialog.git_branch_create_prompt"),
            I18n.tr("dialog.git_branch_create_title"),
            JOptionPane.PLAIN_MESSAGE
        );

        if (branchName == null) {
            return;
        }

        // The trimmed name is what gets created and shown in both status messages.
        String safeBranchName = branchName.trim();

        if (safeBranchName.isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_create_unavailable"));
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_create_started", safeBranchName),
            () -> gitService.createBranch(branches.repositoryRoot(), safeBranchName),
            result -> handleBranchSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_create_success", safeBranchName)
            )
        );
    }

    private void fetchBranches(
        GitBranchList branches,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Fetch is offered only when the list reports fetchAvailable().
        if (branches == null || branches.repositoryRoot() == null || !branches.fetchAvailable()) {
            statusSink.accept(I18n.tr("status.git_branch_fetch_unavailable"));
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_fetch_started"),
            () -> {
                // Fetch's own result is not used. The branch list is re-read afterwards so the
                // updater sees newly fetched remote branches.
                gitService.fetch(branches.repositoryRoot());
                return gitService.branches(branches.repositoryRoot());
            },
            result -> handleBranchRefreshSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_fetch_success")
            )
        );
    }

    private void runBranchOperation(
        Path repositoryRoot,
        String startStatus,
        GitBranchOperation operation,
        Consumer<GitBranchList> successHandler
    ) {
        // A null root or operation posts the "unavailable" status and starts no background work.
        if (repositoryRoot == null || operation == null) {
            statusSink.accept(I18n.tr("status.git_branches_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
            branchInProgress,
            () -> statusSink.accept(I18n.tr("status.git_branches_already_running")),
            () -> statusSink.accept(startStatus),
            operation::run,
            successHandler,
            failure -> handleBranchFailure(repositoryRoot, failure)
        );
    }

    private void runStashOperation(
        Path repositoryRoot,
        String startStatus,
        GitStashOperation operation,
        Consumer<GitStashList> successHandler
    ) {
        if (repositoryRoot == null || operation == null) {
            statusSink.accept(I18n.tr("status.git_stashes_unavailable"));
            return;
        }

        // The stash family has its own flag, so stash work is gated separately from branch and tag
        // work.
        UiBackgroundOperationRunner.run(
            stashInProgress,
            () -> statusSink.accept(I18n.tr("status.git_stashes_already_running")),
            () -> statusSink.accept(startStatus),
            operation::run,
            successHandler,
            failure -> handleStashFailure(repositoryRoot, failure)
        );
    }

    private void runTagOperation(
        Path repositoryRoot,
        String startStatus,
        GitTagOperation operation,
        Consumer<GitTagList> successHandler
    ) {
        if (repositoryRoot == null || operation == null) {
            statusSink.accept(I18n.tr("status.git_tags_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
            tagInProgress,
            () -> statusSink.accept(I18n.tr("status.git_tags_already_running")),
            () -> statusSink.accept(startStatus),
            operation::run,
            successHandler,
            failure -> handleTagFailure(repositoryRoot, failure)
        );
    }

    /**
     * This is used for checkout, create, rename and local delete. It refreshes the full panel
     * repository rather than only the Git overlay.
     */
    private void handleBranchSuccess(
        GitBranchList result,
        Consumer<GitBranchList> branchUpdater,
        String statusMessage
    ) {
        // The status is posted before the updater runs. A null result still posts success but
        // skips the updater, and passes a null root to the refresh.
        statusSink.accept(statusMessage);

        if (result != null && branchUpdater != null) {
            branchUpdater.accept(result);
        }

        refreshActivePanelRepository(result == null ? null : result.repositoryRoot());
    }

    /**
     * Same as handleBranchSuccess, except that only the Git overlay of the active panel is
     * refreshed.
     */
    private void handleBranchRefreshSuccess(
        GitBranchList result,
        Consumer<GitBranchList> branchUpdater,
        String statusMessage
    ) {
        statusSink.accept(statusMessage);

        if (result != null && branchUpdater != null) {
            branchUpdater.accept(result);
        }

        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
    }

    /**
     * Stash changes refresh the full panel repository, like local branch changes.
     */
    private void handleStashSuccess(
        GitStashList result,
        Consumer<GitStashList> stashUpdater,
        String statusMessage
    ) {
        statusSink.accept(statusMessage);

        if (result != null && stashUpdater != null) {
            stashUpdater.accept(result);
        }

        refreshActivePanelRepository(result == null ? null : result.repositoryRoot());
    }

    /**
     * Tag changes refresh only the Git overlay, not the whole panel repository.
     */
    private void handleTagSuccess(
        GitTagList result,
        Consumer<GitTagList> tagUpdater,
        String statusMessage
    ) {
        statusSink.accept(statusMessage);

        if (result != null && tagUpdater != null) {
            tagUpdater.accept(result);
        }

        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
    }

    private void addRemote(
        GitRemoteList remotes,
        GitRemoteUpdateRequest request,
        Consumer<GitRemoteList> remoteUpdater
    ) {
        // A blank remote name is rejected before any background work.
        if (remotes == null || remotes.repositoryRoot() == null || request == null
            || request.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_remote_add_unavailable"));
            return;
        }

        runRemoteOperation(
            remotes.repositoryRoot(),
            I18n.tr("status.git_remote_add_started", request.name()),
            () -> gitService.addRemote(remotes.repositoryRoot(), request),
            result -> handleRemoteSuccess(
                result,
                remoteUpdater,
                I18n.tr("status.git_remote_add_success", request.name())
            )
        );
    }

    private void updateRemote(
        GitRemoteList remotes,
        GitRemoteUpdateRequest request,
        Consumer<GitRemoteList> remoteUpdater
    ) {
        // Updates are keyed by originalName, since the name may change. The start status shows the
        // old name and the success status shows the new one.
        if (remotes == null || remotes.repositoryRoot() == null || request == null
            || request.originalName().isBlank()) {
            statusSink.accept(I18n.tr("status.git_remote_update_unavailable"));
            return;
        }

        runRemoteOperation(
            remotes.repositoryRoot(),
            I18n.tr("status.git_remote_update_started", request.originalName()),
            () -> gitService.updateRemote(remotes.repositoryRoot(), request),
            result -> handleRemoteSuccess(
                result,
                remoteUpdater,
                I18n.tr("status.git_remote_update_success", request.name())
            )
        );
    }

    private void removeRemote(
        GitRemoteList remotes,
        GitRemoteInfo remote,
        Consumer<GitRemoteList> remoteUpdater
    ) {
        if (remotes == null || remotes.repositoryRoot() == null || remote == null
            || remote.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_remote_remove_unavailable"));
            return;
        }

        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_remote_remove_confirm_message", remote.name()),
            I18n.tr("dialog.git_remote_remove_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runRemoteOperation(
            remotes.repositoryRoot(),
            I18n.tr("status.git_remote_remove_started", remote.name()),
            () -> gitService.removeRemote(remotes.repositoryRoot(), remote.name()),
            result -> handleRemoteSuccess(
                result,
                remoteUpdater,
                I18n.tr("status.git_remote_remove_success", remote.name())
            )
        );
    }

    /**
     * run() may throw any exception, so checked Git failures reach the family's failure handler
     * instead of being wrapped.
     */
    @FunctionalInterface
    private interface GitBranchOperation {
        GitBranchList run() throws Exception;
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
     * This pairs the merge outcome with the branch list re-read after it, so one success callback
     * gets both.
     */
    private record GitBranchMergeResult(GitMergeResult mergeResult, GitBranchList branches) {
    }

    /**
     * This pairs the rebase outcome with the branch list re-read after it, so one success callback
     * gets both.
     */
    private record GitBranchRebaseResult(GitRebaseResult rebaseResult, GitBranchList branches) {
    }

}
