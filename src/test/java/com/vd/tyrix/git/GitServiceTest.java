/*
 * Exercises GitService on real repositories created in a JUnit temp folder. The tests cover
 * status, staging, partial staging, commits, branches, merges and rebases with conflict
 * resolution, cherry-pick, revert, stashes, history, blame, diffs, reset, tags and remotes.
 * Remotes are bare repositories addressed by file URIs, so clone, fetch, pull and push run without
 * a network. The helpers create each repository with a configured user so commits succeed. They
 * also reduce a status to a map from path to kind, which many assertions compare.
 */
package com.vd.tyrix.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitServiceTest {
    private final GitService service = new GitService();

    @TempDir
    Path temp;

    @Test
    void initStageUnstageAndCommitTrackTheStatusOfEachFile() throws Exception {
        Path repository = repository("work");
        // A repository with no commit has no HEAD yet and still counts as clean.
        GitRepositoryStatus empty = service.repositoryStatus(repository);
        assertFalse(empty.hasHead());
        assertTrue(empty.clean());

        write(repository, "a.txt", "a\n");
        assertEquals(Map.of("a.txt", GitStatusKind.UNTRACKED), kinds(service.repositoryStatus(repository)));
        assertEquals(Map.of("a.txt", GitStatusKind.STAGED), kinds(service.stage(repository, List.of("a.txt"))));
        // Before the first commit, unstaging drops the file from the index.
        assertEquals(Map.of("a.txt", GitStatusKind.UNTRACKED), kinds(service.unstage(repository, List.of("a.txt"))));

        write(repository, "b.txt", "b\n");
        service.stage(repository, List.of("a.txt", "b.txt"));
        GitCommitResult commit = service.commit(repository, "first");
        assertTrue(commit.status().clean());
        assertTrue(commit.status().hasHead());

        // a.txt is staged at a2 and then edited to a3, so the index and the working tree both
        // differ from HEAD; b.txt is deleted only in the working tree.
        write(repository, "a.txt", "a2\n");
        service.stage(repository, List.of("a.txt"));
        write(repository, "a.txt", "a3\n");
        Files.delete(repository.resolve("b.txt"));
        assertEquals(Map.of("a.txt", GitStatusKind.PARTIALLY_STAGED, "b.txt", GitStatusKind.DELETED),
                kinds(service.repositoryStatus(repository)));
        // Staging b.txt stages its deletion, shown as STAGED, and leaves a.txt as it was.
        assertEquals(Map.of("a.txt", GitStatusKind.PARTIALLY_STAGED, "b.txt", GitStatusKind.STAGED),
                kinds(service.stage(repository, List.of("b.txt"))));
        // Unstaging both sets the index back to HEAD, leaving a.txt a plain modification and b.txt
        // a working-tree deletion.
        assertEquals(Map.of("a.txt", GitStatusKind.MODIFIED, "b.txt", GitStatusKind.DELETED),
                kinds(service.unstage(repository, List.of("a.txt", "b.txt"))));
    }

    @Test
    void panelStatusRollsChangesUpToDirectoriesAndMarksIgnoredPaths() throws Exception {
        Path repository = repository("work");
        // docs/guide.txt is committed and then edited, notes.txt is new, and build is ignored
        // through ignorePaths, which also creates .gitignore.
        commitFile(repository, "docs/guide.txt", "guide\n", "docs");
        write(repository, "docs/guide.txt", "changed\n");
        write(repository, "notes.txt", "notes\n");
        write(repository, "build/out.bin", "out\n");
        service.ignorePaths(repository, List.of("build"));
        Path docs = repository.resolve("docs");
        Path build = repository.resolve("build");
        Path notes = repository.resolve("notes.txt");
        Path gitignore = repository.resolve(".gitignore");

        GitStatusSnapshot snapshot = service.statusForDirectory(repository, List.of(docs, build, notes, gitignore), true);
        // docs itself is a directory with no change of its own; it reports MODIFIED because a file
        // under it changed.
        assertEquals(GitStatusKind.MODIFIED, snapshot.statusFor(docs).kind());
        assertEquals(GitStatusKind.IGNORED, snapshot.statusFor(build).kind());
        assertEquals(GitStatusKind.UNTRACKED, snapshot.statusFor(notes).kind());
        assertEquals(repository.toAbsolutePath().normalize(), snapshot.repositoryRoot());
        // Changes exist, so commit is allowed, but fetch is not, since this repository has no
        // remote.
        assertTrue(snapshot.actionState().canCommit());
        assertFalse(snapshot.actionState().canFetch());
        // A subdirectory listing reports its own rows against the same root.
        Path guide = docs.resolve("guide.txt");
        assertEquals(GitStatusKind.MODIFIED, service.statusForDirectory(docs, List.of(guide), true).statusFor(guide).kind());
        assertTrue(service.branchStatusForDirectory(docs).statuses().isEmpty());
        assertFalse(service.metadataWatchDirectories(docs).isEmpty());

        // Outside any repository the panel lookups give null or an empty list, while
        // repositoryStatus throws IOException.
        Path outside = Files.createDirectories(temp.resolve("plain"));
        assertNull(service.statusForDirectory(outside, List.of(), true));
        assertNull(service.branchStatusForDirectory(outside));
        assertTrue(service.metadataWatchDirectories(outside).isEmpty());
        assertThrows(IOException.class, () -> service.repositoryStatus(outside));
    }

    @Test
    void partialStageStagesOnlyTheChosenHunk() throws Exception {
        Path repository = repository("work");
        // Twelve lines with changes at b and k, far enough apart that the diff yields two hunks
        // instead of one.
        String lines = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl\n";
        commitFile(repository, "list.txt", lines, "list");
        write(repository, "list.txt", lines.replace("b\n", "B\n").replace("k\n", "K\n"));

        GitPartialStageFile file = service.partialStageFile(repository, "list.txt");
        assertEquals(2, file.hunks().size());
        assertEquals("@@ -1,5 +1,5 @@", file.hunks().get(0).header());
        assertTrue(file.hunks().get(0).preview().contains("-b\n+B\n"));

        // Staging only hunk 0 puts B in the index while K stays a working-tree change, so the file
        // is partially staged.
        GitRepositoryStatus status = service.stagePartialHunks(repository, "list.txt", List.of(0));
        assertEquals(Map.of("list.txt", GitStatusKind.PARTIALLY_STAGED), kinds(status));
        String staged = service.commit(repository, "first hunk").commitId();
        // The commit holds B but not K, and one hunk is left to stage.
        assertEquals(lines.replace("b\n", "B\n"), version(repository, staged, "list.txt"));
        assertEquals(1, service.partialStageFile(repository, "list.txt").hunks().size());
    }

    @Test
    void discardRestoresStagedContentAndIgnoreHidesUntrackedFiles() throws Exception {
        Path repository = repository("work");
        commitFile(repository, "a.txt", "a\n", "a");
        // a.txt ends with one version staged and a different one in the working tree; scratch.txt
        // is untracked.
        write(repository, "a.txt", "staged\n");
        service.stage(repository, List.of("a.txt"));
        write(repository, "a.txt", "unstaged\n");
        write(repository, "scratch.txt", "x\n");

        // Discarding takes a.txt back to its staged text, not to HEAD, and deletes the untracked
        // file, so a.txt is left simply staged.
        GitRepositoryStatus status = service.discardChanges(repository, List.of("a.txt", "scratch.txt"));
        assertEquals("staged\n", Files.readString(repository.resolve("a.txt")));
        assertFalse(Files.exists(repository.resolve("scratch.txt")));
        assertEquals(Map.of("a.txt", GitStatusKind.STAGED), kinds(status));

        // The brackets in this name are glob characters in gitignore syntax; the assertion still
        // expects the file hidden and only the new .gitignore listed as untracked.
        write(repository, "tmp[1].log", "log\n");
        status = service.ignorePaths(repository, List.of("tmp[1].log"));
        assertEquals(Map.of("a.txt", GitStatusKind.STAGED, ".gitignore", GitStatusKind.UNTRACKED), kinds(status));
    }

    @Test
    void amendReplacesHeadAndUndoKeepsTheChangesStaged() throws Exception {
        Path repository = repository("work");
        String first = commitFile(repository, "a.txt", "a\n", "first");
        String second = commitFile(repository, "b.txt", "b\n", "second");

        // Amend replaces the second commit with one carrying the new message and reports the
        // replaced id.
        GitAmendResult amended = service.amendCommit(repository, "second, reworded");
        assertEquals(second, amended.previousCommitId());
        assertEquals("second, reworded", service.headCommit(repository).message());

        // Undo moves HEAD from the amended commit back to the first one and keeps b.txt staged.
        GitUndoLastCommitResult undone = service.undoLastCommit(repository);
        assertEquals(amended.commitId(), undone.previousCommitId());
        assertEquals(first, undone.commitId());
        assertEquals(Map.of("b.txt", GitStatusKind.STAGED), kinds(undone.status()));
    }

    @Test
    void branchesAreCreatedCheckedOutMergedRebasedRenamedAndDeleted() throws Exception {
        Path repository = repository("work");
        commitFile(repository, "a.txt", "a\n", "base");
        // The default branch name is read from status rather than written into the test, since it
        // depends on git configuration.
        String main = service.repositoryStatus(repository).branchStatus().branchName();

        GitBranchList branches = service.createBranch(repository, "feature");
        // Branches are expected in name order; feature sorts before main or master.
        assertEquals(List.of("feature", main), branches.branches().stream().map(GitBranchInfo::name).toList());
        assertEquals("feature", service.checkoutBranch(repository, "feature").branchStatus().branchName());
        commitFile(repository, "f.txt", "f\n", "feature work");
        service.checkoutBranch(repository, main);
        commitFile(repository, "m.txt", "m\n", "main work");

        // Both branches gained a commit since they split, so the merge makes a commit with two
        // parents, the newest in history.
        GitMergeResult merge = service.mergeBranch(repository, "feature", false);
        assertEquals("Merged", merge.resultStatus());
        assertTrue(Files.exists(repository.resolve("f.txt")));
        assertEquals(2, service.history(repository).commits().getFirst().parentCount());

        service.createBranch(repository, "topic");
        service.checkoutBranch(repository, "topic");
        commitFile(repository, "t.txt", "t\n", "topic work");
        service.checkoutBranch(repository, main);
        commitFile(repository, "n.txt", "n\n", "more main work");
        service.checkoutBranch(repository, "topic");
        // topic lacks n.txt from main; after rebasing onto main it has it.
        GitRebaseResult rebase = service.rebaseOntoBranch(repository, main, false);
        assertEquals("topic", rebase.rebasedBranchName());
        assertTrue(Files.exists(repository.resolve("n.txt")));

        service.checkoutBranch(repository, main);
        branches = service.renameBranch(repository, "topic", "topic2");
        assertTrue(branches.branches().stream().anyMatch(branch -> branch.name().equals("topic2")));
        // topic2 is not merged into the current branch, so deleting it is refused.
        assertThrows(Exception.class, () -> service.deleteBranch(repository, "topic2"));
        branches = service.deleteBranch(repository, "feature");
        // Deleting the merged feature branch leaves main and topic2.
        assertEquals(List.of(main, "topic2"), branches.branches().stream().map(GitBranchInfo::name).toList());
    }

    @Test
    void mergeConflictIsResolvedWithEitherSideAndContinued() throws Exception {
        Path repository = repository("work");
        // Each file changes on both sides of a common base: a.txt and b.txt are edited
        // differently, and c.txt is deleted on other but edited on main, so all three conflict.
        commitFile(repository, "a.txt", "base\n", "base");
        commitFile(repository, "b.txt", "base\n", "base b");
        commitFile(repository, "c.txt", "base\n", "base c");
        String main = service.repositoryStatus(repository).branchStatus().branchName();
        service.createBranch(repository, "other");
        service.checkoutBranch(repository, "other");
        write(repository, "a.txt", "theirs\n");
        write(repository, "b.txt", "theirs\n");
        Files.delete(repository.resolve("c.txt"));
        service.stage(repository, List.of("a.txt", "b.txt", "c.txt"));
        service.commit(repository, "other change");
        service.checkoutBranch(repository, main);
        write(repository, "a.txt", "ours\n");
        write(repository, "b.txt", "ours\n");
        write(repository, "c.txt", "ours\n");
        service.stage(repository, List.of("a.txt", "b.txt", "c.txt"));
        service.commit(repository, "main change");

        GitMergeException conflict = assertThrows(GitMergeException.class,
                () -> service.mergeBranch(repository, "other", false));
        assertEquals(List.of("a.txt", "b.txt", "c.txt"), conflict.result().conflictPaths());
        // c.txt has no theirs content because the other branch deleted it.
        assertNull(service.conflictFile(repository, "c.txt").theirsContent());
        // Their side deleted c.txt, so taking it resolves the conflict by deleting the file.
        service.useConflictSide(repository, "c.txt", GitConflictSide.THEIRS);
        assertFalse(Files.exists(repository.resolve("c.txt")));
        GitConflictFile file = service.conflictFile(repository, "a.txt");
        assertEquals("base\n", file.baseContent());
        assertEquals("ours\n", file.oursContent());
        assertEquals("theirs\n", file.theirsContent());
        // The working tree copy holds conflict markers while the three sides are read separately.
        assertTrue(file.workingTreeContent().contains("<<<<<<<"));

        service.useConflictSide(repository, "a.txt", GitConflictSide.THEIRS);
        // One path is still conflicted, so continuing is refused with the remaining conflict.
        GitContinueException refused = assertThrows(GitContinueException.class, () -> service.continueOperation(repository));
        assertEquals(List.of("b.txt"), refused.result().conflictPaths());
        GitRepositoryStatus status = service.useConflictSide(repository, "b.txt", GitConflictSide.OURS);
        // With every path resolved the merge is still in progress, but it can now be continued.
        assertTrue(status.operationState().merge());
        assertTrue(service.continuableOperation(repository).continuable());

        // Continuing ends the merge with each file holding the side chosen for it.
        GitContinueResult result = service.continueOperation(repository);
        assertFalse(result.status().operationState().active());
        assertEquals("theirs\n", Files.readString(repository.resolve("a.txt")));
        assertEquals("ours\n", Files.readString(repository.resolve("b.txt")));
        assertFalse(service.continuableOperation(repository).continuable());
    }

    @Test
    void cherryPickRevertAndAbortOfAConflictedPick() throws Exception {
        Path repository = repository("work");
        commitFile(repository, "a.txt", "base\n", "base");
        String main = service.repositoryStatus(repository).branchStatus().branchName();
        service.createBranch(repository, "side");
        service.checkoutBranch(repository, "side");
        String added = commitFile(repository, "s.txt", "side\n", "add s");
        String edited = commitFile(repository, "a.txt", "side\n", "edit a");
        service.checkoutBranch(repository, main);
        // The history of main lists the side branch's commits, so they can be picked from it.
        assertTrue(service.history(repository).commits().stream().anyMatch(commit -> commit.commitId().equals(added)));

        // s.txt touches nothing on main, so the pick applies with status OK; reverting that pick
        // removes s.txt again.
        GitCherryPickResult pick = service.cherryPickCommit(repository, added);
        assertEquals("OK", pick.resultStatus());
        assertTrue(Files.exists(repository.resolve("s.txt")));
        GitRevertResult revert = service.revertCommit(repository, pick.cherryPickCommitId());
        assertFalse(revert.revertCommitId().isBlank());
        assertFalse(Files.exists(repository.resolve("s.txt")));

        // main now edits a.txt differently from the side branch, so picking that edit conflicts.
        commitFile(repository, "a.txt", "main\n", "edit a on main");
        GitCherryPickException conflict = assertThrows(GitCherryPickException.class,
                () -> service.cherryPickCommit(repository, edited));
        assertEquals(List.of("a.txt"), conflict.result().conflictPaths());
        GitAbortOperation operation = service.abortableOperation(repository);
        assertEquals("cherry-pick", operation.operationName());
        assertTrue(operation.abortable());
        // Abort puts back main's content and ends the pick; a second abort with nothing in
        // progress throws IOException.
        GitAbortResult aborted = service.abortOperation(repository);
        assertTrue(aborted.status().clean());
        assertFalse(aborted.status().operationState().active());
        assertEquals("main\n", Files.readString(repository.resolve("a.txt")));
        assertThrows(IOException.class, () -> service.abortOperation(repository));
    }

    @Test
    void rebaseConflictIsAborted() throws Exception {
        Path repository = repository("work");
        commitFile(repository, "a.txt", "base\n", "base");
        String main = service.repositoryStatus(repository).branchStatus().branchName();
        service.createBranch(repository, "topic");
        service.checkoutBranch(repository, "topic");
        String topicHead = commitFile(repository, "a.txt", "topic\n", "topic edit");
        service.checkoutBranch(repository, main);
        commitFile(repository, "a.txt", "main\n", "main edit");
        service.checkoutBranch(repository, "topic");

        GitRebaseException conflict = assertThrows(GitRebaseException.class,
                () -> service.rebaseOntoBranch(repository, main, false));
        assertEquals(List.of("a.txt"), conflict.result().conflictPaths());
        // The failed rebase stays in progress until it is aborted.
        assertTrue(service.repositoryStatus(repository).operationState().rebase());
        service.abortOperation(repository);
        // Abort puts the topic branch and its head commit back as they were before the rebase.
        assertEquals(topicHead, service.headCommit(repository).commitId());
        assertEquals("topic", service.repositoryStatus(repository).branchStatus().branchName());
    }

    @Test
    void stashesAreCreatedAppliedPoppedAndDropped() throws Exception {
        Path repository = repository("work");
        commitFile(repository, "a.txt", "a\n", "a");
        write(repository, "a.txt", "first\n");
        // The message holds an apostrophe and braces, which must come back unchanged at the end of
        // the stash message.
        service.createStash(repository, new GitStashCreateRequest("it's {first}", false));
        write(repository, "new.txt", "new\n");
        // This stash passes true, and afterwards the tree is not dirty, so the untracked new.txt
        // went into it.
        GitStashList stashes = service.createStash(repository, new GitStashCreateRequest("", true));
        assertEquals(2, stashes.stashes().size());
        assertFalse(stashes.dirty());
        // The newest stash is index 0, so the first one is now stash@{1}.
        assertTrue(stashes.stashes().get(1).message().endsWith(": it's {first}"));
        assertEquals("stash@{1}", stashes.stashes().get(1).ref());

        // Applying stash 0 with true also drops it, leaving one stash, and brings new.txt back.
        stashes = service.applyStash(repository, 0, true);
        assertEquals(1, stashes.stashes().size());
        assertEquals("new\n", Files.readString(repository.resolve("new.txt")));
        // a.txt is committed with other content, so applying the remaining stash, which edits
        // a.txt, fails; the exception still carries the repository status.
        write(repository, "a.txt", "conflicting\n");
        service.stage(repository, List.of("a.txt"));
        service.commit(repository, "conflicting");
        GitStashApplyException failure = assertThrows(GitStashApplyException.class,
                () -> service.applyStash(repository, 0, false));
        assertEquals(repository.toAbsolutePath().normalize(), failure.status().repositoryRoot());
        assertTrue(service.dropStash(repository, 0).empty());
    }

    @Test
    void historyFileHistoryBlameVersionsAndDiffs() throws Exception {
        Path repository = repository("work");
        String first = commitFile(repository, "a.txt", "one\n", "add a");
        commitFile(repository, "b.txt", "b\n", "add b");
        String third = commitFile(repository, "a.txt", "one\ntwo\n", "extend a");

        GitHistoryResult history = service.history(repository);
        // History is newest first, and each commit lists the files it touched, here a.txt with the
        // change type MODIFY.
        assertEquals(List.of("extend a", "add b", "add a"), history.commits().stream().map(GitHistoryCommit::summary).toList());
        assertEquals(List.of(new GitHistoryFile("a.txt", "a.txt", "MODIFY")), history.commits().getFirst().files());
        GitHistoryResult fileHistory = service.fileHistory(repository, repository.resolve("a.txt"));
        assertEquals("a.txt", fileHistory.pathFilter());
        // File history leaves out "add b", which did not touch a.txt.
        assertEquals(List.of(third, first), fileHistory.commits().stream().map(GitHistoryCommit::commitId).toList());

        List<GitBlameLine> blame = service.blame(repository, repository.resolve("a.txt")).lines();
        // Line one comes from the first commit and line two from the third.
        assertEquals(List.of(first, third), blame.stream().map(GitBlameLine::commitId).toList());
        assertEquals("two", blame.get(1).text());

        assertTrue(service.commitDiff(repository, third, "a.txt").text().contains("+two"));
        GitDiff compare = service.compareCommits(repository, first, third);
        // Comparing without a path includes b.txt; with a.txt as filter it does not.
        assertTrue(compare.text().contains("b/b.txt") && compare.text().contains("+two"));
        assertFalse(service.compareCommits(repository, first, third, "a.txt").text().contains("b.txt"));
        write(repository, "a.txt", "changed\n");
        assertTrue(service.diff(repository, "a.txt").text().contains("+changed"));

        assertEquals("one\n", version(repository, first, "a.txt"));
        // The restored file's path is returned and holds the first commit's text; asking for b.txt
        // at the first commit, before it existed, throws IOException.
        GitFileRestoreResult restored = service.restoreFileVersion(repository, first, "a.txt");
        assertEquals("one\n", Files.readString(restored.restoredPath()));
        assertThrows(IOException.class, () -> service.fileVersion(repository, first, "b.txt"));
    }

    @Test
    void resetMovesTheBranchToAListedRevision() throws Exception {
        Path repository = repository("work");
        String first = commitFile(repository, "a.txt", "one\n", "first");
        String second = commitFile(repository, "a.txt", "two\n", "second");
        service.createTag(repository, new GitTagCreateRequest("v1", ""));
        // Revisions are listed as HEAD, then the branch, then the tag.
        List<String> revisions = service.revisions(repository).refs().stream().map(GitRevisionRef::revision).toList();
        String main = service.repositoryStatus(repository).branchStatus().branchName();
        assertEquals(List.of("HEAD", main, "v1"), revisions);

        // A mixed reset moves the branch and index to first but keeps the working tree at "two",
        // so a.txt shows as modified.
        GitResetResult mixed = service.resetBranch(repository, first, GitResetMode.MIXED);
        assertEquals(second, mixed.previousCommitId());
        assertEquals(Map.of("a.txt", GitStatusKind.MODIFIED), kinds(mixed.status()));
        // v1 points at second, so this hard reset moves the branch back there and resets the tree,
        // leaving it clean.
        GitResetResult hard = service.resetBranch(repository, "v1", GitResetMode.HARD);
        assertEquals(second, hard.commitId());
        assertTrue(hard.status().clean());
    }

    @Test
    void remotesAreAddedRenamedAndRemoved() throws Exception {
        Path repository = repository("work");
        commitFile(repository, "a.txt", "a\n", "a");
        Path remote = bareRepository("remote.git");
        // The first request field is empty when adding; updateRemote below passes the current name
        // first and the new name second.
        service.addRemote(repository, new GitRemoteUpdateRequest("", "origin", remote.toUri().toString(), ""));
        // Pushing sets up the tracking that must follow the rename to upstream below.
        service.push(repository);
        // Adding a name that exists is refused and leaves that remote's address.
        assertThrows(IOException.class,
                () -> service.addRemote(repository, new GitRemoteUpdateRequest("", "origin", "file:///elsewhere", "")));
        assertEquals(remote.toUri().toString(), service.remotes(repository).remotes().getFirst().fetchUri());

        // Renaming to upstream with a separate push address returns the remote under its new name
        // with both addresses.
        GitRemoteList remotes = service.updateRemote(repository,
                new GitRemoteUpdateRequest("origin", "upstream", remote.toUri().toString(), "file:///push/elsewhere"));
        assertEquals(List.of(new GitRemoteInfo("upstream", remote.toUri().toString(), "file:///push/elsewhere")), remotes.remotes());
        String main = service.repositoryStatus(repository).branchStatus().branchName();
        // The branch's upstream and the remote-tracking branch both follow the rename.
        assertEquals("upstream/" + main, service.repositoryStatus(repository).branchStatus().upstreamName());
        assertTrue(service.branches(repository).branches().stream().anyMatch(branch -> branch.name().equals("upstream/" + main)));

        // Removing the only remote leaves no remotes and no remote-tracking branches.
        assertTrue(service.removeRemote(repository, "upstream").empty());
        assertTrue(service.branches(repository).branches().stream().noneMatch(GitBranchInfo::remote));
    }

    @Test
    void cloneFetchPullAndPushThroughABareRemote() throws Exception {
        Path remote = bareRepository("remote.git");
        Path first = repository("first");
        commitFile(first, "a.txt", "a\n", "a");
        service.addRemote(first, new GitRemoteUpdateRequest("", "origin", remote.toUri().toString(), ""));
        // The first push updates one ref and records origin as upstream.
        GitPushResult pushed = service.push(first);
        assertEquals(1, pushed.updateCount());
        assertTrue(pushed.status().branchStatus().hasUpstream());

        Path second = temp.resolve("second");
        GitCloneResult clone = service.cloneRepository(new GitCloneRequest(remote.toUri().toString(), second));
        assertEquals(second.toAbsolutePath().normalize(), clone.repositoryRoot());
        assertEquals("a\n", Files.readString(second.resolve("a.txt")));
        // The clone needs its own user so it can commit later.
        configureUser(second);

        commitFile(first, "b.txt", "b\n", "b");
        service.push(first);
        // After first pushes b.txt, fetching in second moves one tracking ref and leaves second
        // one commit behind.
        GitFetchResult fetch = service.fetch(second);
        assertEquals("origin", fetch.remoteName());
        assertEquals(1, fetch.trackingRefUpdateCount());
        assertEquals(1, service.repositoryStatus(second).branchStatus().behindCount());
        GitPullResult pull = service.pull(second, GitPullMode.MERGE);
        assertEquals("origin/" + pull.remoteBranchName(), pull.source());
        assertTrue(Files.exists(second.resolve("b.txt")));

        // Both repositories commit c.txt with different content; pushing from second is refused
        // because it is behind.
        commitFile(first, "c.txt", "first\n", "c from first");
        service.push(first);
        commitFile(second, "c.txt", "second\n", "c from second");
        assertThrows(IOException.class, () -> service.push(second));
        GitPullException conflict = assertThrows(GitPullException.class, () -> service.pull(second, GitPullMode.REBASE));
        assertEquals(List.of("c.txt"), conflict.result().conflictPaths());
        // During a rebase, OURS is the side being rebased onto, here the content pushed from
        // first.
        service.useConflictSide(second, "c.txt", GitConflictSide.OURS);
        // Taking the upstream side leaves the replayed commit empty, so continuing skips it.
        GitContinueResult continued = service.continueOperation(second);
        assertEquals("first\n", Files.readString(second.resolve("c.txt")));
        // After continuing, second contains first's commit and is no longer behind.
        assertEquals(0, continued.status().branchStatus().behindCount());
    }

    @Test
    void aTransportFailureQuotingAnObjectIdWith401IsNotAnAuthenticationFailure() {
        // The hex id in the message contains the digits 401; classification must return this very
        // exception, not an authentication failure.
        Exception failure = new IOException("Missing commit 3c4015e2a9b1");
        assertSame(failure, GitTransportFailures.classifyTransportFailure(failure));
    }

    @Test
    void tagsAndBranchesArePublishedFetchedAndDeletedOnTheRemote() throws Exception {
        Path remote = bareRepository("remote.git");
        Path first = repository("first");
        commitFile(first, "a.txt", "a\n", "a");
        service.addRemote(first, new GitRemoteUpdateRequest("", "origin", remote.toUri().toString(), ""));
        service.push(first);

        // Tag states trace: local only when created, up to date after pushing, remote only after
        // deleting the local tag, up to date after fetching it back, and local only once the
        // remote copy is deleted.
        GitTagList tags = service.createTag(first, new GitTagCreateRequest("v1", "release one"));
        GitTagEntry v1 = tags.tags().getFirst();
        assertTrue(v1.annotated());
        assertEquals(GitTagRemoteState.LOCAL_ONLY, v1.remoteState());
        assertEquals(GitTagRemoteState.UP_TO_DATE, service.pushTag(first, "v1").tags().getFirst().remoteState());
        assertEquals(GitTagRemoteState.REMOTE_ONLY, service.deleteTag(first, "v1").tags().getFirst().remoteState());
        assertEquals(GitTagRemoteState.UP_TO_DATE, service.fetchTag(first, "v1").tags().getFirst().remoteState());
        assertTrue(service.deleteRemoteTag(first, "v1").tags().stream().allMatch(tag -> tag.remoteState() == GitTagRemoteState.LOCAL_ONLY));

        service.createBranch(first, "feature");
        GitBranchList branches = service.pushBranch(first, "feature");
        assertTrue(branches.branches().stream().anyMatch(branch -> branch.name().equals("origin/feature")));
        Path second = temp.resolve("second");
        service.cloneRepository(new GitCloneRequest(remote.toUri().toString(), second));
        GitBranchInfo remoteFeature = service.branches(second).branches().stream()
                .filter(branch -> branch.name().equals("origin/feature")).findFirst().orElseThrow();
        // The remote branch reports feature as the local name it would be checked out under.
        assertEquals("feature", remoteFeature.localName());
        GitBranchList checkedOut = service.checkoutRemoteBranch(second, "origin/feature");
        assertEquals("origin/feature", checkedOut.branchStatus().upstreamName());

        // Deleting the branch on the remote removes its tracking branch, and the local feature
        // then reports its upstream as missing.
        branches = service.deleteRemoteBranch(first, "origin/feature");
        assertTrue(branches.branches().stream().noneMatch(branch -> branch.name().equals("origin/feature")));
        GitBranchInfo feature = branches.branches().stream().filter(branch -> branch.name().equals("feature")).findFirst().orElseThrow();
        assertTrue(feature.upstreamMissing());

        // An unreachable remote leaves the tags readable with the failure reported.
        service.updateRemote(first, new GitRemoteUpdateRequest("origin", "origin", temp.resolve("gone.git").toUri().toString(), ""));
        GitTagList unreachable = service.tags(first);
        assertTrue(unreachable.remoteFailed());
    }

    /**
     * Creates a non-bare repository through GitService and sets a user name and email so commits
     * succeed.
     */
    private Path repository(String name) throws Exception {
        Path directory = Files.createDirectories(temp.resolve(name));
        service.initRepository(directory);
        configureUser(directory);
        return directory;
    }

    /**
     * Bare repositories made directly with JGit serve as remotes.
     */
    private Path bareRepository(String name) throws Exception {
        Path directory = temp.resolve(name);
        Git.init().setBare(true).setDirectory(directory.toFile()).call().close();
        return directory;
    }

    /**
     * Writes the identity into the repository's own config and saves it.
     */
    private static void configureUser(Path directory) throws IOException {
        try (Git git = Git.open(directory.toFile())) {
            StoredConfig config = git.getRepository().getConfig();
            config.setString("user", null, "name", "Tester");
            config.setString("user", null, "email", "tester@example.com");
            config.save();
        }
    }

    /**
     * Writes, stages and commits one file, returning the new commit id.
     */
    private String commitFile(Path repository, String path, String content, String message) throws Exception {
        write(repository, path, content);
        service.stage(repository, List.of(path));
        return service.commit(repository, message).commitId();
    }

    /**
     * fileVersion writes the file's content at that commit to a path it returns; this reads the
     * path back.
     */
    private String version(Path repository, String commitId, String path) throws Exception {
        return Files.readString(service.fileVersion(repository, commitId, path).contentPath());
    }

    private static void write(Path repository, String path, String content) throws IOException {
        Path file = repository.resolve(path);
        // Creates parent folders so nested paths such as docs/guide.txt can be written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static Map<String, GitStatusKind> kinds(GitRepositoryStatus status) {
        // Collectors.toMap throws on a duplicate key, so this expects each path to appear once in
        // changes.
        return status.changes().stream().collect(Collectors.toMap(GitChange::path, GitChange::kind));
    }
}
