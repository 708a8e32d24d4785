/*
 * Turns panel and menu requests into JGit calls on a local repository and returns result records
 * that already contain the repository's state after the change. Each public method opens the
 * repository with open() inside try-with-resources, runs one or more commands, and then rebuilds
 * its answer through a shared helper: repositoryStatus, branches, tags, stashes or remotes. Remote
 * work passes through transport() so that credentials and error handling are applied in one place.
 * Merge, rebase, pull, cherry-pick, revert and continue fill in their result record before they
 * check for failure, so a thrown exception carries the same data a success would. Partial staging
 * chains partialStageHunks, applyEdits and lineStarts to build new index content without touching
 * the working tree.
 */
package com.vd.tyrix.git;

import com.vd.tyrix.i18n.I18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CherryPickResult;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RevertCommand;
import org.eclipse.jgit.api.StashCreateCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.StashApplyFailureException;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Runs the Git work of the file panels and the Version control menu on local repositories through
 * JGit. Every call opens the repository that holds the given directory and closes it again, so a
 * service instance keeps no state and may be used from any worker thread. Remote work goes through
 * GitCredentialProvider, and authentication failures come back as GitAuthenticationException.
 */
public final class GitService {
    /**
     * Commits read by one history request, newest first; each commit also lists its changed
     * files, so a long history is cut here rather than walked to its root.
     */
    private static final int HISTORY_LIMIT = 500;
    /**
     * Unchanged lines shown around each partial-stage hunk, as in a unified diff. Changes closer
     * together than twice this number fall into one hunk.
     */
    private static final int HUNK_CONTEXT_LINES = 3;
    /**
     * Length used by shortId; a 40-character object id becomes its first 7 characters. The same
     * cut names a detached HEAD in branchStatus.
     */
    private static final int SHORT_ID_LENGTH = 7;
    /**
     * Operation names produced by operationState. "apply" and "bisect" are reported too, but they
     * are not in this set, so they count as neither continuable nor, through the same third
     * argument, abortable.
     */
    private static final Set<String> CONTINUABLE_OPERATIONS = Set.of("merge", "rebase", "revert", "cherry-pick");

    /**
     * Opens the repository, delegates to the private overload, and closes the repository when the
     * try block ends.
     */
    public GitRepositoryStatus repositoryStatus(Path directory) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            return repositoryStatus(git);
        }
    }

    /**
     * Status of the visible rows of one panel directory. A directory row gets the strongest status
     * of the changed files below it. Returns null when the directory is not inside a repository
     * with a working tree, or when the repository cannot be read.
     */
    public GitStatusSnapshot statusForDirectory(Path directory, List<Path> visiblePaths, boolean includeFileStatuses) {
        // Outside a repository, open throws RepositoryNotFoundException, which is an IOException;
        // the catch below turns it into null.
        try (Git git = open(directory)) {
            // The root is absolute and normalized, so the startsWith and equals tests on
            // normalized visible paths below compare like with like.
            Path root = root(git.getRepository());
            Map<Path, GitFileStatus> statuses = new HashMap<>();
            if (includeFileStatuses) {
                StatusCommand command = git.status();
                // Limits the status scan to the panel's folder. For root /r and directory /r/src
                // this gives "src"; at the root itself it gives "", and no path is added, so the
                // whole repository is scanned.
                String relativeDirectory = repositoryPath(root, directory);
                if (!relativeDirectory.isEmpty()) {
                    command.addPath(relativeDirectory);
                }
                // The Status also supplies the ignored paths that visibleKind checks before
                // anything else.
                Status status = command.call();
                Map<String, GitStatusKind> kinds = statusKinds(status);
                // A null list counts as empty, so the snapshot still carries branch and operation
                // state.
                for (Path visiblePath : visiblePaths == null ? List.<Path>of() : visiblePaths) {
                    Path absolutePath = visiblePath.toAbsolutePath().normalize();
                    // Rows outside the working tree, such as a parent row that normalizes above
                    // the root, and the root itself get no entry.
                    if (absolutePath.startsWith(root) && !absolutePath.equals(root)) {
                        // Files.isDirectory decides whether visibleKind folds the changes below
                        // the path into the row.
                        statuses.put(absolutePath, new GitFileStatus(visibleKind(
                                repositoryPath(root, absolutePath), Files.isDirectory(absolutePath), kinds, status.getIgnoredNotInIndex())));
                    }
                }
            }
            // The map is empty when includeFileStatuses is false, so the same snapshot shape
            // serves branch-only refreshes.
            return snapshot(git.getRepository(), root, statuses);
        } catch (IOException | GitAPIException | RuntimeException ex) {
            // Every failure, runtime exceptions included, ends here, so callers see one null
            // result for "not a repository or unreadable".
            return null;
        }
    }

    /** Repository, branch and operation state without file statuses; null outside a repository. */
    public GitStatusSnapshot branchStatusForDirectory(Path directory) {
        // No Status is computed here, which is why GitAPIException is not in the catch list.
        try (Git git = open(directory)) {
            return snapshot(git.getRepository(), root(git.getRepository()), Map.of());
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * The Git metadata directory and its local branch heads, watched so the panel notices commits,
     * checkouts and index changes. Empty outside a repository.
     */
    public List<Path> metadataWatchDirectories(Path directory) {
        try (Git git = open(directory)) {
            // The metadata folder found by open, made absolute so that watchers compare it
            // reliably.
            Path gitDirectory = git.getRepository().getDirectory().toPath().toAbsolutePath().normalize();
            Path heads = gitDirectory.resolve("refs").resolve("heads");
            // refs/heads is watched only when it exists as a folder; otherwise only the metadata
            // folder itself is watched.
            return Files.isDirectory(heads) ? List.of(gitDirectory, heads) : List.of(gitDirectory);
        } catch (IOException | RuntimeException ex) {
            return List.of();
        }
    }

    public GitInitResult initRepository(Path directory) throws IOException, GitAPIException {
        // Git.init creates the repository in the directory; the returned Git is closed by the try
        // block after root and status have been read.
        try (Git git = Git.init().setDirectory(directory.toFile()).call()) {
            return new GitInitResult(root(git.getRepository()), repositoryStatus(git));
        }
    }

    public GitCloneResult cloneRepository(GitCloneRequest request) throws IOException, GitAPIException {
        // The clone runs through transport, so it gets the program's credentials, and an
        // authentication failure arrives as GitAuthenticationException.
        try (Git git = transport(Git.cloneRepository()
                .setURI(request.remoteUri())
                .setDirectory(request.targetDirectory().toFile()))) {
            return new GitCloneResult(root(git.getRepository()), request.remoteUri(), repositoryStatus(git));
        }
    }

    /** Stages new, changed and deleted files alike, and marks conflicted files as resolved. */
    public GitRepositoryStatus stage(Path repositoryRoot, List<String> paths) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // Every path in the list goes to one add command as a file pattern relative to the
            // working-tree root.
            git.add().addFilepatterns(paths).call();
            // Status is recomputed after the change, so the caller gets the new state without a
            // second request.
            return repositoryStatus(git);
        }
    }

    /** Puts the index entries back to HEAD; before the first commit they are dropped. */
    public GitRepositoryStatus unstage(Path repositoryRoot, List<String> paths) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // A reset with paths and no ref puts only these index entries back and leaves HEAD and
            // the working tree as they are.
            ResetCommand reset = git.reset();
            paths.forEach(reset::addPath);
            reset.call();
            return repositoryStatus(git);
        }
    }

    /**
     * Puts the working-tree files back to their staged content and deletes untracked files.
     * Staged changes are kept.
     */
    public GitRepositoryStatus discardChanges(Path repositoryRoot, List<String> paths) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            Path root = root(git.getRepository());
            // The index is read before any file is deleted. A path it does not contain (findEntry
            // < 0) is untracked, so checkout has nothing to restore it from and the file is
            // deleted directly.
            DirCache index = git.getRepository().readDirCache();
            List<String> trackedPaths = new ArrayList<>();
            for (String path : paths) {
                if (index.findEntry(path) < 0) {
                    Files.deleteIfExists(root.resolve(path));
                } else {
                    trackedPaths.add(path);
                }
            }
            // Checkout with paths and no start point copies the index content into the working
            // tree, which is why staged changes survive. The check skips the command when every
            // path was untracked.
            if (!trackedPaths.isEmpty()) {
                git.checkout().addPaths(trackedPaths).call();
            }
            return repositoryStatus(git);
        }
    }

    /** Appends an anchored pattern for each path to the repository's top-level .gitignore. */
    public GitRepositoryStatus ignorePaths(Path repositoryRoot, List<String> paths) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // The top-level .gitignore is used even when repositoryRoot names a subfolder of the
            // working tree.
            Path ignoreFile = root(git.getRepository()).resolve(Constants.DOT_GIT_IGNORE);
            // A missing file counts as empty, so the first pattern creates it.
            byte[] existing = Files.exists(ignoreFile) ? Files.readAllBytes(ignoreFile) : new byte[0];
            StringBuilder patterns = new StringBuilder();
            // Keeps the first new pattern off the existing last line: a file that ends in "build"
            // with no newline gets "\n/foo\n" appended, not "build/foo".
            if (existing.length > 0 && existing[existing.length - 1] != '\n') {
                patterns.append('\n');
            }
            // Each pattern begins with '/' so it matches only at the repository root. Example:
            // "a[1].txt" is written as "/a\[1\].txt".
            for (String path : paths) {
                // Glob characters and backslashes are escaped so the pattern names this path only.
                patterns.append('/').append(path.replaceAll("([\\[\\]*?\\\\])", "\\\\$1")).append('\n');
            }
            // CREATE with APPEND creates the file when it is missing and otherwise adds to its
            // end, so existing rules are not overwritten.
            Files.writeString(ignoreFile, patterns, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return repositoryStatus(git);
        }
    }

    /** The unstaged changes of one tracked file as unified-diff hunks, numbered from 0. */
    public GitPartialStageFile partialStageFile(Path repositoryRoot, String path) throws IOException {
        try (Git git = open(repositoryRoot)) {
            Path root = root(git.getRepository());
            // Only the display part of each hunk is returned; the edits stay internal to
            // stagePartialHunks.
            List<GitPartialStageHunk> hunks = partialStageHunks(git.getRepository(), path).stream()
                    .map(PartialStageHunk::hunk)
                    .toList();
            // The absolute path is resolved against the working-tree root so the caller can open
            // the file.
            return new GitPartialStageFile(root, path, root.resolve(path), hunks);
        }
    }

    /**
     * Writes the staged content of the file plus the chosen hunks into the index; the working tree
     * is left as it is. The hunks are computed again, so the indices refer to the file as it is now.
     */
    public GitRepositoryStatus stagePartialHunks(Path repositoryRoot, String path, List<Integer> hunkIndices)
            throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            // A set, so repeated indices stage a hunk only once; an index that matches no hunk is
            // ignored.
            Set<Integer> chosen = new HashSet<>(hunkIndices);
            List<Edit> edits = new ArrayList<>();
            // Hunks come in file order, so the collected edits stay in file order, which
            // applyEdits relies on.
            for (PartialStageHunk hunk : partialStageHunks(repository, path)) {
                if (chosen.contains(hunk.hunk().index())) {
                    edits.addAll(hunk.edits());
                }
            }
            // stagedContent throws FileNotFoundException for a path that is not in the index, so
            // only tracked files can be partly staged.
            byte[] staged = stagedContent(repository, path);
            // The working file is read again here, after the hunks were computed above; both reads
            // must see the same content for the edits to line up.
            byte[] working = Files.readAllBytes(root(repository).resolve(path));
            // Chosen edits take the working-tree lines, and every other region keeps the staged
            // lines.
            byte[] content = applyEdits(staged, working, edits);
            ObjectId blobId;
            // The blob is written and flushed into the object database before the index is pointed
            // at it.
            try (ObjectInserter inserter = repository.newObjectInserter()) {
                blobId = inserter.insert(Constants.OBJ_BLOB, content);
                inserter.flush();
            }
            // lockDirCache takes the index lock and reads the current index, so no other writer
            // can change it between the read and the commit.
            DirCache index = repository.lockDirCache();
            try {
                DirCacheEditor editor = index.editor();
                // The edit changes only the object id, length and timestamp of the path's entry.
                editor.add(new DirCacheEditor.PathEdit(path) {
                    @Override
                    public void apply(DirCacheEntry entry) {
                        entry.setObjectId(blobId);
                        entry.setLength(content.length);
                        // An old timestamp makes status compare the content with the working tree.
                        entry.setLastModified(Instant.EPOCH);
                    }
                });
                // Writes the edited index and releases the lock when it succeeds.
                editor.commit();
            } finally {
                // Releases the lock in the finally block as well, so a failing edit does not leave
                // the index locked.
                index.unlock();
            }
            return repositoryStatus(git);
        }
    }

    /** Every change of a path from HEAD to the working tree, staged or not. */
    public GitDiff diff(Path repositoryRoot, String path) throws IOException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            // The HEAD tree is compared directly with the working tree and the index is skipped,
            // so staged and unstaged changes appear as one diff. Before the first commit, headTree
            // is empty and every file appears as added.
            String text = diffText(repository, path,
                    formatter -> formatter.format(headTree(repository), new FileTreeIterator(repository)));
            return new GitDiff(root(repository), path, text);
        }
    }

    /** The change one commit made to one path, against its first parent. */
    public GitDiff commitDiff(Path repositoryRoot, String commitId, String path) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot); RevWalk walk = new RevWalk(git.getRepository())) {
            // The revision may be any expression that Repository.resolve accepts, such as
            // "HEAD~2"; an unknown one throws RefNotFoundException.
            RevCommit commit = walk.parseCommit(resolve(git.getRepository(), commitId));
            // A root commit has no parent; the formatter takes null as an empty side, so every
            // file appears as added.
            RevCommit parent = commit.getParentCount() > 0 ? commit.getParent(0) : null;
            String text = diffText(git.getRepository(), path, formatter -> formatter.format(parent, commit));
            return new GitDiff(root(git.getRepository()), path, text);
        }
    }

    public GitDiff compareCommits(Path repositoryRoot, String oldRevision, String newRevision)
            throws IOException, GitAPIException {
        // An empty filter means the whole difference between the two revisions.
        return compareCommits(repositoryRoot, oldRevision, newRevision, "");
    }

    /** The difference between two revisions, limited to pathFilter unless it is blank. */
    public GitDiff compareCommits(Path repositoryRoot, String oldRevision, String newRevision, String pathFilter)
            throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            // Both revisions are resolved before anything is formatted, so an unknown name fails
            // before any diff text is written.
            ObjectId oldId = resolve(repository, oldRevision);
            ObjectId newId = resolve(repository, newRevision);
            String text = diffText(repository, pathFilter, formatter -> formatter.format(oldId, newId));
            // Without a filter, the title names the range, for example "v1..v2".
            String title = pathFilter == null || pathFilter.isBlank() ? oldRevision + ".." + newRevision : pathFilter;
            return new GitDiff(root(repository), title, text);
        }
    }

    public GitCommitResult commit(Path repositoryRoot, String message) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // Commits the current index of the repository.
            RevCommit commit = git.commit().setMessage(message).call();
            return new GitCommitResult(root(git.getRepository()), commit.name(), repositoryStatus(git));
        }
    }

    /** Replaces HEAD with a commit of the current index and the new message. */
    public GitAmendResult amendCommit(Path repositoryRoot, String message) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // Read before the amend so that the result can name both the replaced commit and the
            // new one.
            String previousCommitId = headId(git.getRepository());
            RevCommit commit = git.commit().setAmend(true).setMessage(message).call();
            return new GitAmendResult(root(git.getRepository()), previousCommitId, commit.name(), repositoryStatus(git));
        }
    }

    /** Moves the branch back to the parent of HEAD and keeps the commit's changes staged. */
    public GitUndoLastCommitResult undoLastCommit(Path repositoryRoot) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            String previousCommitId = headId(git.getRepository());
            // A soft reset moves only the branch. With HEAD at C and parent B, the branch ends on
            // B, and C's changes stay in the index and the working tree.
            git.reset().setMode(ResetCommand.ResetType.SOFT).setRef(Constants.HEAD + "~1").call();
            return new GitUndoLastCommitResult(root(git.getRepository()), previousCommitId,
                    headId(git.getRepository()), GitResetMode.SOFT.name(), repositoryStatus(git));
        }
    }

    /** HEAD's id and full message; both empty while the branch has no commit. */
    public GitHeadCommit headCommit(Path directory) throws IOException {
        try (Git git = open(directory); RevWalk walk = new RevWalk(git.getRepository())) {
            Path root = root(git.getRepository());
            ObjectId head = git.getRepository().resolve(Constants.HEAD);
            // An unborn branch resolves HEAD to null, which gives the empty pair instead of a
            // parse failure.
            if (head == null) {
                return new GitHeadCommit(root, "", "");
            }
            RevCommit commit = walk.parseCommit(head);
            return new GitHeadCommit(root, commit.name(), commit.getFullMessage());
        }
    }

    public GitBranchList branches(Path directory) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            return branches(git);
        }
    }

    /** Creates a local branch at HEAD without switching to it. */
    public GitBranchList createBranch(Path repositoryRoot, String branchName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // With no start point given, branchCreate starts the branch at HEAD.
            git.branchCreate().setName(branchName).call();
            return branches(git);
        }
    }

    public GitBranchList checkoutBranch(Path repositoryRoot, String branchName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            git.checkout().setName(branchName).call();
            return branches(git);
        }
    }

    /**
     * Switches to the local branch of a remote branch such as "origin/feature", creating
     * "feature" to track it when it does not exist yet.
     */
    public GitBranchList checkoutRemoteBranch(Path repositoryRoot, String remoteBranchName)
            throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            // "origin/feature" with remote origin gives "feature"; when no remote prefixes the
            // name, the result is "".
            String localName = localBranchName(repository.getRemoteNames(), remoteBranchName);
            CheckoutCommand checkout = git.checkout().setName(localName);
            // When the local branch already exists, checkout only switches to it. Otherwise it is
            // created from refs/remotes/<name> and set to track that branch.
            if (repository.exactRef(Constants.R_HEADS + localName) == null) {
                checkout.setCreateBranch(true)
                        .setStartPoint(Constants.R_REMOTES + remoteBranchName)
                        .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
            }
            checkout.call();
            return branches(git);
        }
    }

    public GitBranchList renameBranch(Path repositoryRoot, String branchName, String newBranchName)
            throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            git.branchRename().setOldName(branchName).setNewName(newBranchName).call();
            return branches(git);
        }
    }

    /** Deletes a local branch; a branch that is not merged is refused, as by git branch -d. */
    public GitBranchList deleteBranch(Path repositoryRoot, String branchName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            git.branchDelete().setBranchNames(branchName).call();
            return branches(git);
        }
    }

    /** Deletes a branch such as "origin/feature" on its remote; the push drops its remote-tracking ref. */
    public GitBranchList deleteRemoteBranch(Path repositoryRoot, String remoteBranchName)
            throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            // The remote is the longest remote name that prefixes the branch name, so a remote
            // whose name contains '/' is matched correctly.
            String remoteName = remoteName(repository.getRemoteNames(), remoteBranchName);
            // A refspec with an empty source deletes the destination; for "origin/feature" the
            // push to origin is ":refs/heads/feature".
            push(git, remoteName, ":" + Constants.R_HEADS + localBranchName(repository.getRemoteNames(), remoteBranchName));
            return branches(git);
        }
    }

    /**
     * Merges a local or remote-tracking branch into the current branch and commits the result.
     * Conflicts and refused merges throw GitMergeException with the result attached.
     */
    public GitMergeResult mergeBranch(Path repositoryRoot, String branchName, boolean remoteBranch)
            throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            // The receiving branch is read before the merge, because a merge can move HEAD.
            String targetBranchName = repository.getBranch();
            // branchRef throws RefNotFoundException for an unknown name before the merge starts.
            MergeResult result = git.merge().include(branchRef(repository, branchName, remoteBranch)).call();
            // JGit gives a null conflict map when nothing conflicts; conflicting paths come back
            // sorted.
            List<String> conflictPaths = result.getConflicts() == null ? List.of() : sorted(result.getConflicts().keySet());
            // Built before the success check so that the thrown GitMergeException carries the same
            // data as a successful return.
            GitMergeResult mergeResult = new GitMergeResult(root(repository), branchName, remoteBranch, targetBranchName,
                    result.getMergeStatus().toString(),
                    result.getNewHead() == null ? "" : result.getNewHead().name(),
                    conflictPaths, repositoryStatus(git));
            if (!result.getMergeStatus().isSuccessful()) {
                // The message key tells conflicts apart from other refusals, such as a dirty
                // working tree.
                throw new GitMergeException(I18n.tr(conflictPaths.isEmpty()
                        ? "status.git_branch_merge_failed"
                        : "status.git_branch_merge_conflicts"), mergeResult);
            }
            return mergeResult;
        }
    }

    /**
     * Replays the current branch onto a local or remote-tracking branch. A rebase stopped by
     * conflicts, or refused, throws GitRebaseException with the result attached.
     */
    public GitRebaseResult rebaseOntoBranch(Path repositoryRoot, String branchName, boolean remoteBranch)
            throws IOException, GitAPIException, GitRebaseException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            String rebasedBranchName = repository.getBranch();
            // The upstream is passed by its full ref name, refs/heads/... or refs/remotes/..., as
            // branchRef found it.
            RebaseResult result = git.rebase().setUpstream(branchRef(repository, branchName, remoteBranch).getName()).call();
            // Conflict paths are read only when the rebase stopped; other outcomes give an empty
            // list.
            List<String> conflictPaths = rebaseConflicts(git, result);
            GitRebaseResult rebaseResult = new GitRebaseResult(root(repository), branchName, remoteBranch,
                    rebasedBranchName, result.getStatus().toString(), headId(repository), conflictPaths, repositoryStatus(git));
            if (!result.getStatus().isSuccessful()) {
                throw new GitRebaseException(I18n.tr(conflictPaths.isEmpty()
                        ? "status.git_branch_rebase_failed"
                        : "status.git_branch_rebase_conflicts"), rebaseResult);
            }
            return rebaseResult;
        }
    }

    /** Pushes a local branch, and makes the pushed branch its upstream when it has none. */
    public GitBranchList pushBranch(Path repositoryRoot, String branchName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // pushLocalBranch may also write upstream configuration, which the returned branch
            // list then shows.
            pushLocalBranch(git, branchName);
            return branches(git);
        }
    }

    /**
     * Local tags compared with the tags of the default remote. When the remote cannot be read, the
     * local tags come back with an UNKNOWN remote state and the failure text in remoteError.
     */
    public GitTagList tags(Path directory) throws IOException {
        try (Git git = open(directory)) {
            return tags(git);
        }
    }

    /** Creates an annotated tag at HEAD when a message is given, otherwise a lightweight one. */
    public GitTagList createTag(Path repositoryRoot, GitTagCreateRequest request) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // A blank message makes a lightweight tag, and then no message is passed at all.
            boolean annotated = !request.message().isBlank();
            git.tag().setName(request.name()).setAnnotated(annotated).setMessage(annotated ? request.message() : null).call();
            return tags(git);
        }
    }

    public GitTagList deleteTag(Path repositoryRoot, String tagName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // Only the local tag is removed; the remote copy stays.
            git.tagDelete().setTags(tagName).call();
            return tags(git);
        }
    }

    public GitTagList deleteRemoteTag(Path repositoryRoot, String tagName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // An empty refspec source deletes refs/tags/<name> on the default remote, for example
            // ":refs/tags/v1".
            push(git, defaultRemote(git.getRepository()), ":" + Constants.R_TAGS + tagName);
            return tags(git);
        }
    }

    public GitTagList pushTag(Path repositoryRoot, String tagName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // Pushes the tag under the same name, for example "refs/tags/v1:refs/tags/v1".
            push(git, defaultRemote(git.getRepository()), Constants.R_TAGS + tagName + ":" + Constants.R_TAGS + tagName);
            return tags(git);
        }
    }

    public GitTagList fetchTag(Path repositoryRoot, String tagName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // Fetches only this one tag into the local tags; the fetch result is not used, and
            // tags() reads the new state afterwards.
            transport(git.fetch()
                    .setRemote(defaultRemote(git.getRepository()))
                    .setRefSpecs(new RefSpec(Constants.R_TAGS + tagName + ":" + Constants.R_TAGS + tagName)));
            return tags(git);
        }
    }

    public GitStashList stashes(Path directory) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            return stashes(git);
        }
    }

    /** Stashes the changes, named "On branch: message" when a message is given. */
    public GitStashList createStash(Path repositoryRoot, GitStashCreateRequest request) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // Untracked files are stashed only when the request asks for it.
            StashCreateCommand command = git.stashCreate().setIncludeUntracked(request.includeUntracked());
            if (!request.message().isBlank()) {
                // The message is a MessageFormat pattern whose {0} is the branch name, so quotes
                // and braces of the user's text are escaped.
                command.setWorkingDirectoryMessage("On {0}: " + request.message().replace("'", "''").replace("{", "'{'"));
            }
            // The returned stash list is read fresh, with the new stash at index 0.
            command.call();
            return stashes(git);
        }
    }

    /**
     * Applies stash@{index}, then drops it when dropAfterApply is set. A conflicting apply throws
     * GitStashApplyException with the repository status, and the stash is kept.
     */
    public GitStashList applyStash(Path repositoryRoot, int index, boolean dropAfterApply)
            throws IOException, GitAPIException, GitStashApplyException {
        try (Git git = open(repositoryRoot)) {
            try {
                // Example: index 2 gives the ref "stash@{2}".
                git.stashApply().setStashRef(Constants.STASH + "@{" + index + "}").call();
            } catch (StashApplyFailureException failure) {
                // The repository status is attached, because a failed apply can leave files partly
                // changed; the drop below is never reached, so the stash is kept.
                throw new GitStashApplyException(failure.getMessage(), repositoryStatus(git), failure);
            }
            if (dropAfterApply) {
                // The drop uses the same index, and happens only after the apply above succeeded.
                git.stashDrop().setStashRef(index).call();
            }
            return stashes(git);
        }
    }

    public GitStashList dropStash(Path repositoryRoot, int index) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // Dropping renumbers the later stashes; the returned list shows the new numbers.
            git.stashDrop().setStashRef(index).call();
            return stashes(git);
        }
    }

    public GitRemoteList remotes(Path directory) throws IOException {
        try (Git git = open(directory)) {
            return remotes(git.getRepository());
        }
    }

    public GitRemoteList addRemote(Path repositoryRoot, GitRemoteUpdateRequest request) throws IOException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            // A name that already has a remote section is refused, so an existing remote is not
            // overwritten.
            if (repository.getConfig().getSubsections("remote").contains(request.name())) {
                throw new IOException(I18n.tr("error.git_remote_exists", request.name()));
            }
            // A RemoteConfig for an unused name starts empty, and writeRemote fills in URLs and
            // the default refspec.
            writeRemote(repository, remoteConfig(repository, request.name()), request);
            return remotes(repository);
        }
    }

    /**
     * Sets a remote's URLs and, when the name changes, renames it as git remote rename does: its
     * fetch refspecs, remote-tracking refs and the branches that track it follow the new name.
     */
    public GitRemoteList updateRemote(Path repositoryRoot, GitRemoteUpdateRequest request) throws IOException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            StoredConfig config = repository.getConfig();
            String originalName = request.originalName();
            // A blank new name keeps the original name, so only the URLs change.
            String name = request.name().isBlank() ? originalName : request.name();
            RemoteConfig remote = remoteConfig(repository, originalName);
            if (!name.equals(originalName)) {
                // The renamed remote starts empty and receives copies of the old fetch refspecs
                // below.
                RemoteConfig renamed = remoteConfig(repository, name);
                for (RefSpec spec : remote.getFetchRefSpecs()) {
                    renamed.addFetchRefSpec(new RefSpec(spec.toString().replace(
                            Constants.R_REMOTES + originalName + "/", Constants.R_REMOTES + name + "/")));
                }
                // These config changes are in memory only; writeRemote saves the config at the
                // end, so they reach the disk only if everything before it succeeds.
                config.unsetSection("remote", originalName);
                for (String branch : config.getSubsections("branch")) {
                    // Branches whose upstream remote was the old name now point to the new one.
                    if (originalName.equals(config.getString("branch", branch, "remote"))) {
                        config.setString("branch", branch, "remote", name);
                    }
                }
                String prefix = Constants.R_REMOTES + originalName + "/";
                // Each concrete tracking ref is moved under the new prefix, for example
                // refs/remotes/origin/main to refs/remotes/upstream/main.
                for (Ref ref : repository.getRefDatabase().getRefsByPrefix(prefix)) {
                    // Symbolic refs such as origin/HEAD are not renamed; the deleteRefs call below
                    // removes them with anything else still left under the old prefix.
                    if (!ref.isSymbolic()) {
                        repository.renameRef(ref.getName(), Constants.R_REMOTES + name + "/" + ref.getName().substring(prefix.length())).rename();
                    }
                }
                deleteRefs(repository, prefix);
                // From here on the renamed config is the one that receives the request's URLs.
                remote = renamed;
            }
            writeRemote(repository, remote, request);
            return remotes(repository);
        }
    }

    /** Removes a remote's configuration and its remote-tracking refs. */
    public GitRemoteList removeRemote(Path repositoryRoot, String remoteName) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            // remoteRemove drops the configuration; the tracking refs are deleted separately on
            // the next line.
            git.remoteRemove().setRemoteName(remoteName).call();
            deleteRefs(git.getRepository(), Constants.R_REMOTES + remoteName + "/");
            return remotes(git.getRepository());
        }
    }

    /** Fetches the current branch's remote, or origin, or the only remote there is. */
    public GitFetchResult fetch(Path directory) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            // May be "" when no remote applies, and the fetch then fails in JGit.
            String remoteName = defaultRemote(git.getRepository());
            FetchResult result = transport(git.fetch().setRemote(remoteName));
            // The count is the number of tracking refs the fetch updated.
            return new GitFetchResult(root(git.getRepository()), remoteName, result.getTrackingRefUpdates().size());
        }
    }

    /**
     * Fetches and merges or rebases the current branch's upstream. Conflicts and refused updates
     * throw GitPullException with the result attached.
     */
    public GitPullResult pull(Path directory, GitPullMode mode) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            Repository repository = git.getRepository();
            // A null mode means a merge pull.
            GitPullMode pullMode = mode == null ? GitPullMode.MERGE : mode;
            String branchName = repository.getBranch();
            // The upstream is read before the pull and reported by its short name; a branch
            // without one reports "".
            String merge = new BranchConfig(repository.getConfig(), branchName).getMerge();
            // The pull runs through transport, so an authentication failure during its fetch
            // arrives as GitAuthenticationException.
            PullResult result = transport(git.pull().setRebase(pullMode == GitPullMode.REBASE));
            String resultStatus = "";
            List<String> conflictPaths = List.of();
            // Only one of the two results is set, depending on the chosen mode; the status string
            // and conflicts come from that one.
            if (result.getRebaseResult() != null) {
                resultStatus = result.getRebaseResult().getStatus().toString();
                conflictPaths = rebaseConflicts(git, result.getRebaseResult());
            } else if (result.getMergeResult() != null) {
                resultStatus = result.getMergeResult().getMergeStatus().toString();
                conflictPaths = result.getMergeResult().getConflicts() == null
                        ? List.of() : sorted(result.getMergeResult().getConflicts().keySet());
            }
            // A pull without a fetch result reports 0 updated tracking refs.
            GitPullResult pullResult = new GitPullResult(root(repository), result.getFetchedFrom(), branchName,
                    merge == null ? "" : Repository.shortenRefName(merge), pullMode,
                    result.getFetchResult() == null ? 0 : result.getFetchResult().getTrackingRefUpdates().size(),
                    resultStatus, conflictPaths, repositoryStatus(git));
            // The exception carries the filled result, and its message key depends on whether any
            // conflicts were found.
            if (!result.isSuccessful()) {
                throw new GitPullException(I18n.tr(conflictPaths.isEmpty() ? "status.git_pull_failed" : "status.git_pull_conflicts"),
                        pullResult);
            }
            return pullResult;
        }
    }

    /** Pushes the current branch; see pushBranch. */
    public GitPushResult push(Path directory) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            Repository repository = git.getRepository();
            String branchName = repository.getBranch();
            // Pushes the checked-out branch, and on a first push also makes the pushed branch its
            // upstream.
            PushedBranch pushed = pushLocalBranch(git, branchName);
            return new GitPushResult(root(repository), pushed.remoteName(), branchName, pushed.remoteBranchName(),
                    pushed.updateCount(), repositoryStatus(git));
        }
    }

    public GitHistoryResult history(Path directory) throws IOException, GitAPIException {
        // A null target path means the whole history, across the local branches.
        return history(directory, null);
    }

    /** History of the commits that changed one file, each listing only that file. */
    public GitHistoryResult fileHistory(Path directory, Path targetPath) throws IOException, GitAPIException {
        return history(directory, targetPath);
    }

    /**
     * Copies a file as it was in a commit to a temporary file, which is deleted when the program
     * ends at the latest.
     */
    public GitFileVersion fileVersion(Path repositoryRoot, String commitId, String path) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            byte[] content = committedContent(git.getRepository(), commitId, path);
            // The file name is the part after the last '/'; a path with no '/' gives -1 + 1, which
            // is the whole path.
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            // The suffix keeps the original file name and its extension, for example
            // "tyrix-git-123-Main.java", so the file opens with the right editor.
            Path contentPath = Files.createTempFile("tyrix-git-", "-" + fileName);
            contentPath.toFile().deleteOnExit();
            Files.write(contentPath, content);
            return new GitFileVersion(root(git.getRepository()), commitId, path, contentPath, content.length);
        }
    }

    /** Overwrites the working-tree file with its content in a commit; the index is left alone. */
    public GitFileRestoreResult restoreFileVersion(Path repositoryRoot, String commitId, String path)
            throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            byte[] content = committedContent(git.getRepository(), commitId, path);
            Path restoredPath = root(git.getRepository()).resolve(path);
            // The file's folders may have been deleted together with it, so they are created again
            // first.
            Files.createDirectories(restoredPath.getParent());
            Files.write(restoredPath, content);
            return new GitFileRestoreResult(root(git.getRepository()), commitId, path, restoredPath, content.length);
        }
    }

    /** Line-by-line origin of a file; lines not committed yet have an empty commit id. */
    public GitBlameResult blame(Path directory, Path targetPath) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            Path root = root(git.getRepository());
            // JGit expects a path relative to the working-tree root, with '/' separators.
            String path = repositoryPath(root, targetPath);
            BlameResult result = git.blame().setFilePath(path).call();
            List<GitBlameLine> lines = new ArrayList<>();
            // A null result gives empty text, so the loop does not run and result is not
            // dereferenced.
            RawText contents = result == null ? RawText.EMPTY_TEXT : result.getResultContents();
            for (int line = 0; line < contents.size(); line++) {
                RevCommit commit = result.getSourceCommit(line);
                PersonIdent author = result.getSourceAuthor(line);
                // JGit counts lines from 0, and both the line number and the source line are
                // shifted to count from 1.
                lines.add(new GitBlameLine(line + 1,
                        commit == null ? "" : commit.name(),
                        author == null ? "" : author.getName(),
                        author == null ? "" : author.getEmailAddress(),
                        author == null ? Instant.EPOCH : author.getWhenAsInstant(),
                        result.getSourcePath(line),
                        result.getSourceLine(line) + 1,
                        contents.getString(line)));
            }
            return new GitBlameResult(root, path, lines);
        }
    }

    /** HEAD, then the local branches, remote-tracking branches and tags, by their short names. */
    public GitRevisionList revisions(Path directory) throws IOException {
        try (Git git = open(directory)) {
            Repository repository = git.getRepository();
            GitBranchStatus branchStatus = branchStatus(repository);
            List<GitRevisionRef> refs = new ArrayList<>();
            // HEAD is listed only when it resolves to a commit, so an unborn branch offers no HEAD
            // entry.
            if (repository.resolve(Constants.HEAD) != null) {
                refs.add(new GitRevisionRef(Constants.HEAD, Constants.HEAD, GitRevisionRefType.HEAD, false));
            }
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
                String name = Repository.shortenRefName(ref.getName());
                // Only the checked-out local branch is marked current; a detached HEAD marks none.
                refs.add(new GitRevisionRef(name, name, GitRevisionRefType.LOCAL_BRANCH,
                        !branchStatus.detached() && name.equals(branchStatus.branchName())));
            }
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_REMOTES)) {
                // Symbolic remote refs such as origin/HEAD are skipped so that each remote branch
                // appears once.
                if (!ref.isSymbolic()) {
                    String name = Repository.shortenRefName(ref.getName());
                    refs.add(new GitRevisionRef(name, name, GitRevisionRefType.REMOTE_BRANCH, false));
                }
            }
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_TAGS)) {
                String name = Repository.shortenRefName(ref.getName());
                refs.add(new GitRevisionRef(name, name, GitRevisionRefType.TAG, false));
            }
            return new GitRevisionList(root(repository), branchStatus, refs);
        }
    }

    public GitResetResult resetBranch(Path directory, String targetRevision, GitResetMode mode)
            throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            // A null mode means a mixed reset. ResetType.valueOf requires each GitResetMode
            // constant to have the same name as a JGit ResetType.
            GitResetMode resetMode = mode == null ? GitResetMode.MIXED : mode;
            // Read before the reset so that the result shows where the branch was and where it
            // moved to.
            String previousCommitId = headId(git.getRepository());
            git.reset().setRef(targetRevision).setMode(ResetCommand.ResetType.valueOf(resetMode.name())).call();
            return new GitResetResult(root(git.getRepository()), previousCommitId, headId(git.getRepository()),
                    resetMode, repositoryStatus(git));
        }
    }

    /** Applies one commit on HEAD; conflicts leave a cherry-pick in progress and throw. */
    public GitCherryPickResult cherryPickCommit(Path repositoryRoot, String commitId) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            ObjectId pickedId = resolve(git.getRepository(), commitId);
            CherryPickResult result = git.cherryPick().include(pickedId).call();
            // Conflicting paths are read from a new status only when JGit reports CONFLICTING.
            List<String> conflictPaths = result.getStatus() == CherryPickResult.CherryPickStatus.CONFLICTING
                    ? sorted(git.status().call().getConflicting()) : List.of();
            GitCherryPickResult pickResult = new GitCherryPickResult(root(git.getRepository()), pickedId.name(),
                    result.getNewHead() == null ? "" : result.getNewHead().name(),
                    result.getStatus().name(), conflictPaths, repositoryStatus(git));
            // Any outcome other than OK throws, conflicts and refusals alike, with the filled
            // result attached.
            if (result.getStatus() != CherryPickResult.CherryPickStatus.OK) {
                throw new GitCherryPickException(I18n.tr(conflictPaths.isEmpty()
                        ? "status.git_cherry_pick_failed" : "status.git_cherry_pick_conflicts"), pickResult);
            }
            return pickResult;
        }
    }

    /** Commits the inverse of one commit; conflicts leave a revert in progress and throw. */
    public GitRevertResult revertCommit(Path repositoryRoot, String commitId) throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            ObjectId revertedId = resolve(git.getRepository(), commitId);
            RevertCommand command = git.revert().include(revertedId);
            // JGit returns null instead of a commit when the revert cannot be completed.
            RevCommit commit = command.call();
            List<String> conflictPaths = command.getUnmergedPaths() == null ? List.of() : sorted(command.getUnmergedPaths());
            // Derived from the commit and the unmerged paths: a commit gives "OK", no commit with
            // unmerged paths gives "CONFLICTING", and no commit without them gives "FAILED".
            String resultStatus = commit != null ? "OK" : conflictPaths.isEmpty() ? "FAILED" : "CONFLICTING";
            GitRevertResult revertResult = new GitRevertResult(root(git.getRepository()), revertedId.name(),
                    commit == null ? "" : commit.name(), resultStatus, conflictPaths, repositoryStatus(git));
            if (commit == null) {
                throw new GitRevertException(I18n.tr(conflictPaths.isEmpty()
                        ? "status.git_revert_failed" : "status.git_revert_conflicts"), revertResult);
            }
            return revertResult;
        }
    }

    /** Base, ours and theirs content of a conflicted file from the index stages, null where absent. */
    public GitConflictFile conflictFile(Path repositoryRoot, String path) throws IOException {
        try (Git git = open(repositoryRoot)) {
            Repository repository = git.getRepository();
            Path absolutePath = root(repository).resolve(path);
            // Indexed by stage number; slot 0 is unused here, and slots 1 to 3 hold base, ours and
            // theirs.
            String[] stages = new String[DirCacheEntry.STAGE_3 + 1];
            DirCacheEntry[] entries = stageEntries(repository, path);
            for (int stage = DirCacheEntry.STAGE_1; stage <= DirCacheEntry.STAGE_3; stage++) {
                // A side with no stage entry, such as a file added on only one side, stays null.
                if (entries[stage] != null) {
                    // Index content is decoded as UTF-8 text.
                    stages[stage] = new String(repository.open(entries[stage].getObjectId()).getBytes(), StandardCharsets.UTF_8);
                }
            }
            // A file deleted from the working tree gives null, not an empty string.
            String workingTree = Files.isRegularFile(absolutePath)
                    ? new String(Files.readAllBytes(absolutePath), StandardCharsets.UTF_8) : null;
            return new GitConflictFile(root(repository), path, absolutePath, stages[DirCacheEntry.STAGE_1],
                    stages[DirCacheEntry.STAGE_2], stages[DirCacheEntry.STAGE_3], workingTree);
        }
    }

    /**
     * Resolves a conflicted file with one side's content and stages it. When that side deleted the
     * file, the resolution is the deletion.
     */
    public GitRepositoryStatus useConflictSide(Path repositoryRoot, String path, GitConflictSide side)
            throws IOException, GitAPIException {
        try (Git git = open(repositoryRoot)) {
            boolean theirs = side == GitConflictSide.THEIRS;
            // A missing stage for the chosen side means that side deleted the file, so the
            // deletion becomes the resolution.
            if (stageEntries(git.getRepository(), path)[theirs ? DirCacheEntry.STAGE_3 : DirCacheEntry.STAGE_2] == null) {
                Files.deleteIfExists(root(git.getRepository()).resolve(path));
            } else {
                // Otherwise checkout writes the chosen stage's content into the working tree.
                git.checkout().setStage(theirs ? CheckoutCommand.Stage.THEIRS : CheckoutCommand.Stage.OURS).addPath(path).call();
            }
            // add records the resolution in the index and replaces the conflict stages.
            git.add().addFilepattern(path).call();
            return repositoryStatus(git);
        }
    }

    public GitContinueOperation continuableOperation(Path directory) throws IOException {
        try (Git git = open(directory)) {
            GitRepositoryOperationState state = operationState(git.getRepository());
            return new GitContinueOperation(state.operationName(), state.stateName(),
                    CONTINUABLE_OPERATIONS.contains(state.operationName()));
        }
    }

    /**
     * Finishes a merge, cherry-pick or revert with a commit of the resolved index, or continues a
     * rebase. Conflicts still in the index, or a rebase that stops again, throw GitContinueException.
     */
    public GitContinueResult continueOperation(Path directory) throws IOException, GitAPIException, GitContinueException {
        try (Git git = open(directory)) {
            Repository repository = git.getRepository();
            Path root = root(repository);
            GitRepositoryOperationState state = operationState(repository);
            // The same state decides the answer as in continuableOperation, so both agree on what
            // can be continued.
            GitContinueOperation operation = new GitContinueOperation(state.operationName(), state.stateName(),
                    CONTINUABLE_OPERATIONS.contains(state.operationName()));
            if (!operation.continuable()) {
                // Without a continuable operation, the exception carries no result.
                throw new GitContinueException(I18n.tr("status.git_continue_none"), null);
            }
            // Conflicts are checked first; while any remain, no commit or rebase step runs and the
            // status stays "CONFLICTING".
            List<String> conflictPaths = sorted(git.status().call().getConflicting());
            String resultStatus = "CONFLICTING";
            if (conflictPaths.isEmpty() && state.rebase()) {
                // A rebase continues only when the index has no conflicts left.
                RebaseResult result = git.rebase().setOperation(RebaseCommand.Operation.CONTINUE).call();
                if (result.getStatus() == RebaseResult.Status.NOTHING_TO_COMMIT) {
                    // The resolution left the replayed commit empty, so nothing of it remains to
                    // apply: it is skipped, as git rebase --skip does, and the rebase goes on.
                    result = git.rebase().setOperation(RebaseCommand.Operation.SKIP).call();
                }
                resultStatus = result.getStatus().toString();
                conflictPaths = rebaseConflicts(git, result);
                // A successful rebase returns at once; a rebase that stopped again falls through
                // to the exception with its new conflicts.
                if (result.getStatus().isSuccessful()) {
                    return new GitContinueResult(root, operation, headId(repository), resultStatus, List.of(), repositoryStatus(git));
                }
            } else if (conflictPaths.isEmpty()) {
                // Merge, cherry-pick and revert are finished with the message the operation
                // prepared, or an empty message when none exists.
                String message = repository.readMergeCommitMsg();
                RevCommit commit = git.commit().setMessage(message == null ? "" : message).call();
                return new GitContinueResult(root, operation, commit.name(), "OK", List.of(), repositoryStatus(git));
            }
            // Reached when conflicts remain or the continued rebase did not succeed; the message
            // key depends on whether conflicts are listed.
            throw new GitContinueException(I18n.tr(conflictPaths.isEmpty() ? "status.git_continue_failed" : "status.git_continue_conflicts"),
                    new GitContinueResult(root, operation, headId(repository), resultStatus, conflictPaths, repositoryStatus(git)));
        }
    }

    public GitAbortOperation abortableOperation(Path directory) throws IOException {
        try (Git git = open(directory)) {
            GitRepositoryOperationState state = operationState(git.getRepository());
            return new GitAbortOperation(state.operationName(), state.stateName(),
                    CONTINUABLE_OPERATIONS.contains(state.operationName()));
        }
    }

    /**
     * Aborts a rebase, or ends a merge, cherry-pick or revert by resetting the working tree and
     * index hard to HEAD.
     */
    public GitAbortResult abortOperation(Path directory) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            Repository repository = git.getRepository();
            GitRepositoryOperationState state = operationState(repository);
            GitAbortOperation operation = new GitAbortOperation(state.operationName(), state.stateName(),
                    CONTINUABLE_OPERATIONS.contains(state.operationName()));
            // With no abortable operation, the call fails before anything is reset.
            if (!operation.abortable()) {
                throw new IOException(I18n.tr("status.git_abort_none"));
            }
            if (state.rebase()) {
                // A rebase is aborted through JGit, which puts back the branch as it was before
                // the rebase.
                git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
            } else {
                // A hard reset to HEAD throws away the working-tree and index changes of the
                // operation, conflict stages included.
                git.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();
            }
            return new GitAbortResult(root(repository), operation, repositoryStatus(git));
        }
    }

    /**
     * Opens the repository whose working tree holds the directory. Bare repositories have no files
     * to show, so they count as no repository.
     */
    private static Git open(Path directory) throws IOException {
        // findGitDir searches from the directory upward through its parents for the Git metadata.
        FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(directory.toFile());
        if (builder.getGitDir() == null) {
            throw new RepositoryNotFoundException(directory.toFile());
        }
        Repository repository = builder.setMustExist(true).build();
        if (repository.isBare()) {
            // The bare repository is closed before the throw, so it is not left open.
            repository.close();
            throw new RepositoryNotFoundException(directory.toFile());
        }
        // The true flag makes closing the Git also close the repository, which every
        // try-with-resources block here relies on.
        return new Git(repository, true);
    }

    private static Path root(Repository repository) {
        return repository.getWorkTree().toPath().toAbsolutePath().normalize();
    }

    /** The path relative to the working-tree root with "/" separators; "" for the root itself. */
    private static String repositoryPath(Path root, Path path) {
        // Example: root /r and path /r/src/A.java give "src/A.java"; on Windows the backslashes
        // become '/'.
        return root.relativize(path.toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
    }

    private static GitRepositoryStatus repositoryStatus(Git git) throws IOException, GitAPIException {
        Repository repository = git.getRepository();
        Path root = root(repository);
        List<GitChange> changes = new ArrayList<>();
        // statusKinds returns a map sorted by path, so the changes list is in path order.
        statusKinds(git.status().call()).forEach((path, kind) -> changes.add(new GitChange(path, root.resolve(path), kind)));
        // The fourth argument tells whether HEAD names a commit, which is false before the first
        // commit.
        return new GitRepositoryStatus(root, branchStatus(repository), operationState(repository),
                repository.resolve(Constants.HEAD) != null, changes);
    }

    /** One kind for each changed path, ignored files left out, sorted by path. */
    private static Map<String, GitStatusKind> statusKinds(Status status) {
        Map<String, GitStatusKind> kinds = new TreeMap<>();
        Set<String> unstaged = new HashSet<>(status.getModified());
        unstaged.addAll(status.getMissing());
        // Staged sets are handled first. A path that is also modified or missing in the working
        // tree becomes PARTIALLY_STAGED; for example, a path in both changed and modified.
        for (Set<String> staged : List.of(status.getAdded(), status.getChanged(), status.getRemoved())) {
            staged.forEach(path -> kinds.put(path, unstaged.contains(path) ? GitStatusKind.PARTIALLY_STAGED : GitStatusKind.STAGED));
        }
        // putIfAbsent keeps a staged kind already set, so the unstaged kinds fill in only paths
        // that are not staged.
        status.getModified().forEach(path -> kinds.putIfAbsent(path, GitStatusKind.MODIFIED));
        status.getMissing().forEach(path -> kinds.putIfAbsent(path, GitStatusKind.DELETED));
        status.getUntracked().forEach(path -> kinds.putIfAbsent(path, GitStatusKind.UNTRACKED));
        // put, not putIfAbsent: a conflict overrides every other kind a path may have.
        status.getConflicting().forEach(path -> kinds.put(path, GitStatusKind.CONFLICTED));
        return kinds;
    }

    /**
     * A path inside an ignored path is IGNORED. Otherwise a file has its own kind and a directory
     * the strongest kind of the changes below it; without any, the path is CLEAN.
     */
    private static GitStatusKind visibleKind(String path, boolean directory, Map<String, GitStatusKind> kinds,
                                             Set<String> ignoredPaths) {
        for (String ignoredPath : ignoredPaths) {
            // Example: an ignored "build" matches "build" and "build/out.txt" but not "builder";
            // the "/" keeps sibling names apart.
            if (path.equals(ignoredPath) || path.startsWith(ignoredPath + "/")) {
                return GitStatusKind.IGNORED;
            }
        }
        GitStatusKind kind = kinds.getOrDefault(path, GitStatusKind.CLEAN);
        if (directory) {
            for (Map.Entry<String, GitStatusKind> change : kinds.entrySet()) {
                // The "/" suffix keeps "src" from taking changes in "src2/x". Each change below
                // the folder is combined through GitStatusKind.stronger.
                if (change.getKey().startsWith(path + "/")) {
                    kind = GitStatusKind.stronger(kind, change.getValue());
                }
            }
        }
        return kind;
    }

    private static GitStatusSnapshot snapshot(Repository repository, Path root, Map<Path, GitFileStatus> statuses)
            throws IOException {
        GitBranchStatus branchStatus = branchStatus(repository);
        GitRepositoryOperationState operationState = operationState(repository);
        // HEAD is null before the first commit; only then is the parent check skipped.
        ObjectId head = repository.resolve(Constants.HEAD);
        boolean headHasParent = false;
        if (head != null) {
            try (RevWalk walk = new RevWalk(repository)) {
                // True when HEAD has at least one parent, so a root commit gives false.
                headHasParent = walk.parseCommit(head).getParentCount() > 0;
            }
        }
        // The same value fills both remote-related arguments of the action state.
        boolean remoteAvailable = !defaultRemote(repository).isEmpty();
        BranchConfig branchConfig = new BranchConfig(repository.getConfig(), branchStatus.branchName());
        // An upstream counts only on a branch, and only when both branch.<name>.remote and
        // branch.<name>.merge are set.
        boolean upstreamConfigured = !branchStatus.detached() && branchConfig.getRemote() != null && branchConfig.getMerge() != null;
        GitRepositoryActionState actionState = new GitRepositoryActionState(true, head != null, headHasParent,
                branchStatus.detached(), remoteAvailable, upstreamConfigured, remoteAvailable, operationState);
        return new GitStatusSnapshot(root, branchStatus.branchName(), branchStatus, operationState, actionState, statuses);
    }

    /**
     * The current branch with its upstream counts. A detached HEAD is named by its short commit
     * id; an upstream whose ref is missing is left out.
     */
    private static GitBranchStatus branchStatus(Repository repository) throws IOException {
        String fullBranch = repository.getFullBranch();
        // getFullBranch is null when HEAD cannot be read as a ref or id, which gives an empty,
        // attached status.
        if (fullBranch == null) {
            return new GitBranchStatus("", "", 0, 0, false);
        }
        if (!fullBranch.startsWith(Constants.R_HEADS)) {
            // A detached HEAD's full branch is the commit id, so shortId turns it into a
            // 7-character name.
            return new GitBranchStatus(shortId(fullBranch), "", 0, 0, true);
        }
        String branchName = Repository.shortenRefName(fullBranch);
        BranchTrackingStatus tracking = BranchTrackingStatus.of(repository, branchName);
        if (tracking == null) {
            return new GitBranchStatus(branchName, "", 0, 0, false);
        }
        return new GitBranchStatus(branchName, Repository.shortenRefName(tracking.getRemoteTrackingBranch()),
                tracking.getAheadCount(), tracking.getBehindCount(), false);
    }

    private static GitRepositoryOperationState operationState(Repository repository) {
        RepositoryState state = repository.getRepositoryState();
        // Every JGit state for the same operation is folded into one name; the full state name is
        // kept separately as stateName.
        String operationName = switch (state) {
            case MERGING, MERGING_RESOLVED -> "merge";
            case REBASING, REBASING_REBASING, REBASING_MERGE, REBASING_INTERACTIVE -> "rebase";
            case REVERTING, REVERTING_RESOLVED -> "revert";
            case CHERRY_PICKING, CHERRY_PICKING_RESOLVED -> "cherry-pick";
            case APPLY -> "apply";
            case BISECTING -> "bisect";
            default -> "";
        };
        // States not listed above, such as SAFE, give the empty "none" state.
        return operationName.isEmpty()
                ? GitRepositoryOperationState.none("")
                : new GitRepositoryOperationState(operationName, state.name(), true);
    }

    /** The current branch's remote, else origin, else the only remote; "" when none applies. */
    private static String defaultRemote(Repository repository) throws IOException {
        Set<String> remoteNames = repository.getRemoteNames();
        String branch = repository.getBranch();
        // A detached HEAD still has a branch string, the commit id, and its branch section usually
        // has no remote.
        String configured = branch == null ? null : new BranchConfig(repository.getConfig(), branch).getRemote();
        if (configured != null && remoteNames.contains(configured)) {
            return configured;
        }
        if (remoteNames.contains(Constants.DEFAULT_REMOTE_NAME)) {
            return Constants.DEFAULT_REMOTE_NAME;
        }
        // Example: with remotes {origin, upstream} and a current branch that tracks upstream, the
        // result is "upstream". With no tracking, it is origin. With remotes {fork}, it is fork.
        // With {a, b} and no origin, it is "".
        return remoteNames.size() == 1 ? remoteNames.iterator().next() : "";
    }

    private static GitBranchList branches(Git git) throws IOException, GitAPIException {
        Repository repository = git.getRepository();
        GitBranchStatus current = branchStatus(repository);
        List<GitBranchInfo> branches = new ArrayList<>();
        for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
            String name = Repository.shortenRefName(ref.getName());
            // The upstream ref name from branch config, for example refs/remotes/origin/main; null
            // when the branch tracks nothing.
            String tracking = new BranchConfig(repository.getConfig(), name).getRemoteTrackingBranch();
            // A configured upstream whose ref is gone is flagged, and its ahead and behind counts
            // are left at 0 instead of being computed.
            boolean upstreamMissing = tracking != null && repository.exactRef(tracking) == null;
            BranchTrackingStatus status = tracking == null || upstreamMissing ? null : BranchTrackingStatus.of(repository, name);
            branches.add(GitBranchInfo.local(name, !current.detached() && name.equals(current.branchName()),
                    tracking == null ? "" : Repository.shortenRefName(tracking),
                    status == null ? 0 : status.getAheadCount(),
                    status == null ? 0 : status.getBehindCount(),
                    upstreamMissing));
        }
        Set<String> remoteNames = repository.getRemoteNames();
        for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_REMOTES)) {
            if (!ref.isSymbolic()) {
                String name = Repository.shortenRefName(ref.getName());
                // Each remote branch carries the local name it would check out to, for example
                // "feature" for "origin/feature".
                branches.add(GitBranchInfo.remote(name, localBranchName(remoteNames, name)));
            }
        }
        boolean remoteAvailable = !defaultRemote(repository).isEmpty();
        // The uncommitted-changes flag needs a full status scan on each branch listing.
        return new GitBranchList(root(repository), current, branches, git.status().call().hasUncommittedChanges(),
                remoteAvailable, remoteAvailable);
    }

    /** "origin" for "origin/feature": the longest remote name that prefixes it, or "". */
    private static String remoteName(Set<String> remoteNames, String remoteBranchName) {
        // Example: with remotes "team" and "team/eu", the name "team/eu/main" gives "team/eu", the
        // longest match, so the local name becomes "main".
        return remoteNames.stream()
                .filter(name -> remoteBranchName.startsWith(name + "/"))
                .max(Comparator.comparingInt(String::length))
                .orElse("");
    }

    /** "feature" for "origin/feature", or "" when no remote prefixes it. */
    private static String localBranchName(Set<String> remoteNames, String remoteBranchName) {
        String remoteName = remoteName(remoteNames, remoteBranchName);
        // The +1 skips the '/' after the remote name.
        return remoteName.isEmpty() ? "" : remoteBranchName.substring(remoteName.length() + 1);
    }

    private static Ref branchRef(Repository repository, String branchName, boolean remoteBranch) throws IOException, GitAPIException {
        // The name is looked up exactly under refs/remotes/ or refs/heads/, so a partial or
        // ambiguous name is not guessed.
        Ref ref = repository.exactRef((remoteBranch ? Constants.R_REMOTES : Constants.R_HEADS) + branchName);
        if (ref == null) {
            // Uses JGit's own message so that the text matches other unresolved-ref errors.
            throw new RefNotFoundException(MessageFormat.format(JGitText.get().refNotResolved, branchName));
        }
        return ref;
    }

    private static ObjectId resolve(Repository repository, String revision) throws IOException, GitAPIException {
        // Repository.resolve returns null for an unknown revision; it is turned into
        // RefNotFoundException here, so callers never get a null id.
        ObjectId id = repository.resolve(revision);
        if (id == null) {
            throw new RefNotFoundException(MessageFormat.format(JGitText.get().refNotResolved, revision));
        }
        return id;
    }

    private static String headId(Repository repository) throws IOException {
        ObjectId head = repository.resolve(Constants.HEAD);
        // An unborn branch gives "", not a failure.
        return head == null ? "" : head.name();
    }

    private static String shortId(String objectId) {
        // Strings of 7 characters or fewer come back unchanged.
        return objectId.length() <= SHORT_ID_LENGTH ? objectId : objectId.substring(0, SHORT_ID_LENGTH);
    }

    /** The conflicted paths of a rebase that stopped on them; empty for any other outcome. */
    private static List<String> rebaseConflicts(Git git, RebaseResult result) throws GitAPIException {
        // Only STOPPED means conflicts are waiting; statuses such as FAILED give an empty list.
        return result.getStatus() == RebaseResult.Status.STOPPED ? sorted(git.status().call().getConflicting()) : List.of();
    }

    private static List<String> sorted(Collection<String> paths) {
        // The TreeSet sorts the paths and drops duplicates, and List.copyOf makes the result
        // unmodifiable.
        return List.copyOf(new TreeSet<>(paths));
    }

    /**
     * Runs a remote command with the program's credentials. Authentication failures become
     * GitAuthenticationException; other failures are rethrown as they are.
     */
    private static <C extends TransportCommand<C, T>, T> T transport(C command) throws GitAPIException, IOException {
        try {
            // A new credentials provider is set for each remote command, just before it runs.
            command.setCredentialsProvider(new GitCredentialProvider());
            return command.call();
        } catch (GitAPIException failure) {
            // Only a failure classified as authentication is replaced by that exception; any other
            // failure is rethrown unchanged.
            if (GitTransportFailures.classifyTransportFailure(failure) instanceof GitAuthenticationException authentication) {
                throw authentication;
            }
            throw failure;
        }
    }

    /** Pushes one refspec and counts the updated refs; a refused update fails the push. */
    private static int push(Git git, String remoteName, String refSpec) throws IOException, GitAPIException {
        int updateCount = 0;
        // One push can give several PushResults; the updates of all of them are counted and
        // checked.
        for (PushResult result : transport(git.push().setRemote(remoteName).setRefSpecs(new RefSpec(refSpec)))) {
            for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                // OK counts as an update, and UP_TO_DATE passes without counting.
                if (update.getStatus() == RemoteRefUpdate.Status.OK) {
                    updateCount++;
                } else if (update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                    // Any other status fails the whole push, for example "refs/heads/main:
                    // REJECTED_NONFASTFORWARD" followed by the server's message in parentheses
                    // when there is one.
                    throw new IOException(update.getRemoteName() + ": " + update.getStatus()
                            + (update.getMessage() == null ? "" : " (" + update.getMessage() + ")"));
                }
            }
        }
        return updateCount;
    }

    /**
     * What pushLocalBranch reports back to push(Path): the remote used, the branch name on it and
     * the count from push().
     */
    private record PushedBranch(String remoteName, String remoteBranchName, int updateCount) {
    }

    /**
     * Pushes a local branch to its upstream, or to the same name on the default remote, which then
     * becomes its upstream as with git push -u.
     */
    private static PushedBranch pushLocalBranch(Git git, String branchName) throws IOException, GitAPIException {
        StoredConfig config = git.getRepository().getConfig();
        BranchConfig branchConfig = new BranchConfig(config, branchName);
        // The remote comes from branch config when it is set, otherwise from defaultRemote.
        String remoteName = branchConfig.getRemote() == null ? defaultRemote(git.getRepository()) : branchConfig.getRemote();
        // Example: branch.main.merge = refs/heads/trunk pushes main to trunk; without a merge
        // entry the remote branch has the same name.
        String remoteBranchName = branchConfig.getMerge() == null ? branchName : Repository.shortenRefName(branchConfig.getMerge());
        // Example: "refs/heads/main:refs/heads/main".
        int updateCount = push(git, remoteName, Constants.R_HEADS + branchName + ":" + Constants.R_HEADS + remoteBranchName);
        // Reached only after push() returned, since a refused update throws, so an upstream is
        // written only for a push that succeeded.
        if (branchConfig.getMerge() == null) {
            config.setString("branch", branchName, "remote", remoteName);
            config.setString("branch", branchName, "merge", Constants.R_HEADS + branchName);
            // Saved at once, so the new upstream shows in the branch status right after.
            config.save();
        }
        return new PushedBranch(remoteName, remoteBranchName, updateCount);
    }

    /** Deletes every ref whose name starts with the prefix. */
    private static void deleteRefs(Repository repository, String prefix) throws IOException {
        for (Ref ref : repository.getRefDatabase().getRefsByPrefix(prefix)) {
            // The true detach flag makes a symbolic ref such as origin/HEAD delete itself and not
            // its target.
            RefUpdate update = repository.updateRef(ref.getName(), true);
            // Forced, so the delete goes ahead without the update's usual checks.
            update.setForceUpdate(true);
            update.delete();
        }
    }

    private static GitTagList tags(Git git) throws IOException {
        Repository repository = git.getRepository();
        List<GitTagEntry> localTags = new ArrayList<>();
        try (RevWalk walk = new RevWalk(repository)) {
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_TAGS)) {
                String name = Repository.shortenRefName(ref.getName());
                ObjectId id = ref.getObjectId();
                // parseAny returns the object the ref names: a tag object for an annotated tag,
                // often a commit for a lightweight one.
                RevObject object = walk.parseAny(id);
                if (object instanceof RevTag tag) {
                    PersonIdent tagger = tag.getTaggerIdent();
                    localTags.add(new GitTagEntry(name, id.name(), shortId(id.name()), true, tag.getFullMessage(),
                            tagger == null ? "" : tagger.getName(), tagger == null ? null : tagger.getWhenAsInstant()));
                } else {
                    // A lightweight tag on a commit takes the commit time; a tag on any other
                    // object has no time.
                    Instant time = object instanceof RevCommit commit ? Instant.ofEpochSecond(commit.getCommitTime()) : null;
                    localTags.add(new GitTagEntry(name, id.name(), shortId(id.name()), false, "", "", time));
                }
            }
        }
        Path root = root(repository);
        GitBranchStatus branchStatus = branchStatus(repository);
        String remoteName = defaultRemote(repository);
        // Without a remote, the list holds only local tags, and no network call is made.
        if (remoteName.isEmpty()) {
            return new GitTagList(root, branchStatus, localTags);
        }
        Map<String, ObjectId> remoteTags = new TreeMap<>();
        try {
            // ls-remote reads the remote's tags without fetching any objects.
            for (Ref ref : transport(git.lsRemote().setRemote(remoteName).setTags(true))) {
                // The peeled "^{}" entries are skipped, so each tag name keeps the id its ref
                // points to, the same kind of id that was read locally.
                if (ref.getName().startsWith(Constants.R_TAGS) && !ref.getName().endsWith("^{}")) {
                    remoteTags.put(Repository.shortenRefName(ref.getName()), ref.getObjectId());
                }
            }
        } catch (GitAPIException | IOException failure) {
            // The failure is classified first, and its message, or its class name when it has no
            // message, becomes remoteError.
            Exception classified = GitTransportFailures.classifyFetchFailure(failure);
            List<GitTagEntry> unknownTags = localTags.stream()
                    .map(tag -> tag.withRemote(remoteName, "", "", GitTagRemoteState.UNKNOWN))
                    .toList();
            return new GitTagList(root, branchStatus, unknownTags, remoteName,
                    Objects.toString(classified.getMessage(), classified.getClass().getSimpleName()));
        }
        List<GitTagEntry> tags = new ArrayList<>();
        for (GitTagEntry tag : localTags) {
            // Matched tags are removed from the map, so what is left afterward exists only on the
            // remote.
            ObjectId remoteId = remoteTags.remove(tag.name());
            // Example: v1 with the same id on both sides is UP_TO_DATE, v1 with different ids is
            // DIVERGED, and v1 missing on the remote is LOCAL_ONLY.
            tags.add(remoteId == null
                    ? tag.withRemote(remoteName, "", "", GitTagRemoteState.LOCAL_ONLY)
                    : tag.withRemote(remoteName, remoteId.name(), shortId(remoteId.name()),
                    remoteId.name().equals(tag.objectId()) ? GitTagRemoteState.UP_TO_DATE : GitTagRemoteState.DIVERGED));
        }
        // Tags left in the map exist only on the remote; they get empty local ids and no time.
        remoteTags.forEach((name, id) -> tags.add(new GitTagEntry(name, "", "", false, "", "", null,
                remoteName, id.name(), shortId(id.name()), GitTagRemoteState.REMOTE_ONLY)));
        // Local and remote-only tags are merged into one list sorted by name.
        tags.sort(Comparator.comparing(GitTagEntry::name));
        return new GitTagList(root, branchStatus, tags, remoteName, "");
    }

    private static GitStashList stashes(Git git) throws IOException, GitAPIException {
        List<GitStashEntry> stashes = new ArrayList<>();
        // stashList returns the newest stash first, so the position in the list is the n in
        // stash@{n}.
        for (RevCommit stash : git.stashList().call()) {
            int index = stashes.size();
            stashes.add(new GitStashEntry(index, Constants.STASH + "@{" + index + "}", stash.name(), shortId(stash.name()),
                    stash.getShortMessage(), stash.getAuthorIdent().getName(), Instant.ofEpochSecond(stash.getCommitTime())));
        }
        Repository repository = git.getRepository();
        // isClean also counts untracked files, so a folder with only new files reports that it has
        // changes.
        return new GitStashList(root(repository), branchStatus(repository), stashes, !git.status().call().isClean());
    }

    private static GitRemoteList remotes(Repository repository) throws IOException {
        List<GitRemoteInfo> remotes = new ArrayList<>();
        // The TreeSet puts the remotes in name order.
        for (String name : new TreeSet<>(repository.getRemoteNames())) {
            RemoteConfig remote = remoteConfig(repository, name);
            // Only the first fetch URL and the first push URL are shown; an empty one is "".
            remotes.add(new GitRemoteInfo(name,
                    remote.getURIs().isEmpty() ? "" : remote.getURIs().getFirst().toString(),
                    remote.getPushURIs().isEmpty() ? "" : remote.getPushURIs().getFirst().toString()));
        }
        return new GitRemoteList(root(repository), branchStatus(repository), remotes);
    }

    private static RemoteConfig remoteConfig(Repository repository, String name) throws IOException {
        try {
            return new RemoteConfig(repository.getConfig(), name);
        } catch (URISyntaxException ex) {
            // A malformed URL in the config is reported as an IOException with the parser's
            // message.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the remote's fetch and push URLs with the request's; a blank push URL leaves pushes
     * on the fetch URL. A remote without fetch refspecs gets the usual one for its branches.
     */
    private static void writeRemote(Repository repository, RemoteConfig remote, GitRemoteUpdateRequest request)
            throws IOException {
        try {
            // The lists are copied first because removeURI changes the list being iterated.
            List.copyOf(remote.getURIs()).forEach(remote::removeURI);
            List.copyOf(remote.getPushURIs()).forEach(remote::removePushURI);
            remote.addURI(new URIish(request.fetchUri()));
            if (!request.pushUri().isBlank()) {
                remote.addPushURI(new URIish(request.pushUri()));
            }
        } catch (URISyntaxException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        if (remote.getFetchRefSpecs().isEmpty()) {
            remote.addFetchRefSpec(new RefSpec("+" + Constants.R_HEADS + "*:" + Constants.R_REMOTES + remote.getName() + "/*"));
        }
        // update writes the RemoteConfig into the config in memory; save then writes the config,
        // and any other pending edits, to disk.
        remote.update(repository.getConfig());
        repository.getConfig().save();
    }

    private GitHistoryResult history(Path directory, Path targetPath) throws IOException, GitAPIException {
        try (Git git = open(directory)) {
            Repository repository = git.getRepository();
            Path root = root(repository);
            // "" means no path filter.
            String pathFilter = targetPath == null ? "" : repositoryPath(root, targetPath);
            List<GitHistoryCommit> commits = new ArrayList<>();
            // An unborn branch has no history, so the list stays empty and no walk runs.
            if (repository.resolve(Constants.HEAD) != null) {
                // The limit counts commits across all start points together, not per branch.
                LogCommand log = git.log().setMaxCount(HISTORY_LIMIT);
                if (!pathFilter.isEmpty()) {
                    // With a path and no start point added, the log walks from HEAD only and keeps
                    // commits that touched the path.
                    log.addPath(pathFilter);
                } else {
                    // The whole history also walks the other local branches, whose commits the
                    // history dialog offers to cherry-pick onto the current one.
                    log.add(repository.resolve(Constants.HEAD));
                    for (Ref branch : repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
                        log.add(branch.getObjectId());
                    }
                }
                // The formatter only scans for file entries and writes no text; the same path
                // filter limits each commit's file list to the target.
                try (DiffFormatter formatter = diffFormatter(repository, DisabledOutputStream.INSTANCE, pathFilter)) {
                    for (RevCommit commit : log.call()) {
                        List<GitHistoryFile> files = new ArrayList<>();
                        // Each commit is compared with its first parent only, and a root commit
                        // with an empty tree.
                        for (DiffEntry entry : formatter.scan(commit.getParentCount() > 0 ? commit.getParent(0) : null, commit)) {
                            boolean deleted = entry.getChangeType() == DiffEntry.ChangeType.DELETE;
                            // A deleted file is listed by its old path. An added file has "" as
                            // its old path, and a rename keeps both paths.
                            files.add(new GitHistoryFile(deleted ? entry.getOldPath() : entry.getNewPath(),
                                    entry.getChangeType() == DiffEntry.ChangeType.ADD ? "" : entry.getOldPath(),
                                    entry.getChangeType().name()));
                        }
                        List<String> parentIds = new ArrayList<>();
                        for (RevCommit parent : commit.getParents()) {
                            parentIds.add(parent.name());
                        }
                        PersonIdent author = commit.getAuthorIdent();
                        commits.add(new GitHistoryCommit(commit.name(), Instant.ofEpochSecond(commit.getCommitTime()),
                                author.getName(), author.getEmailAddress(), commit.getShortMessage(), commit.getFullMessage(),
                                commit.getParentCount(), parentIds, files));
                    }
                }
            }
            return new GitHistoryResult(root, branchStatus(repository), pathFilter, commits);
        }
    }

    private static DiffFormatter diffFormatter(Repository repository, OutputStream output, String pathFilter) {
        // Shared by diffText and history, so both detect renames and apply the same filter.
        DiffFormatter formatter = new DiffFormatter(output);
        formatter.setRepository(repository);
        formatter.setDetectRenames(true);
        // A null or blank filter leaves every path in.
        if (pathFilter != null && !pathFilter.isBlank()) {
            formatter.setPathFilter(PathFilter.create(pathFilter));
        }
        return formatter;
    }

    @FunctionalInterface
    private interface DiffWriter {
        void write(DiffFormatter formatter) throws IOException;
    }

    private static String diffText(Repository repository, String pathFilter, DiffWriter writer) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DiffFormatter formatter = diffFormatter(repository, output, pathFilter)) {
            writer.write(formatter);
            // Flushes the formatter into the byte buffer before it is closed and the text is read
            // after the try block.
            formatter.flush();
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private static AbstractTreeIterator headTree(Repository repository) throws IOException {
        // "HEAD^{tree}" resolves to the commit's tree; it is null before the first commit, and an
        // empty iterator then makes every file appear as added.
        ObjectId tree = repository.resolve(Constants.HEAD + "^{tree}");
        if (tree == null) {
            return new EmptyTreeIterator();
        }
        try (ObjectReader reader = repository.newObjectReader()) {
            // CanonicalTreeParser reads the tree while it is constructed, so the reader can be
            // closed when this block ends.
            return new CanonicalTreeParser(null, reader, tree);
        }
    }

    private static byte[] committedContent(Repository repository, String commitId, String path)
            throws IOException, GitAPIException {
        try (RevWalk walk = new RevWalk(repository);
             TreeWalk treeWalk = TreeWalk.forPath(repository, path, walk.parseCommit(resolve(repository, commitId)).getTree())) {
            if (treeWalk == null) {
                // A path missing from the commit is reported as FileNotFoundException with the
                // path as message.
                throw new FileNotFoundException(path);
            }
            return repository.open(treeWalk.getObjectId(0), Constants.OBJ_BLOB).getBytes();
        }
    }

    private static byte[] stagedContent(Repository repository, String path) throws IOException {
        // Looks the path up in the index at stage 0; an untracked or conflicted path has no such
        // entry and fails with FileNotFoundException.
        DirCacheEntry entry = repository.readDirCache().getEntry(path);
        if (entry == null) {
            throw new FileNotFoundException(path);
        }
        return repository.open(entry.getObjectId(), Constants.OBJ_BLOB).getBytes();
    }

    /** The index entries of a path by stage; a path without conflicts has only stage 0. */
    private static DirCacheEntry[] stageEntries(Repository repository, String path) throws IOException {
        DirCacheEntry[] entries = new DirCacheEntry[DirCacheEntry.STAGE_3 + 1];
        DirCache index = repository.readDirCache();
        // The whole index is scanned, because a conflicted path has several entries, one for each
        // stage.
        for (int entry = 0; entry < index.getEntryCount(); entry++) {
            if (index.getEntry(entry).getPathString().equals(path)) {
                // The stage number, 0 to 3, is the array slot, so later entries for the same stage
                // would overwrite earlier ones.
                entries[index.getEntry(entry).getStage()] = index.getEntry(entry);
            }
        }
        return entries;
    }

    /** A partial-stage hunk with the line edits that staging it applies to the index content. */
    private record PartialStageHunk(GitPartialStageHunk hunk, List<Edit> edits) {
    }

    /**
     * Groups the line edits from the staged to the working-tree content into unified-diff hunks,
     * joining edits whose unchanged gap is at most twice the context.
     */
    private static List<PartialStageHunk> partialStageHunks(Repository repository, String path) throws IOException {
        RawText staged = new RawText(stagedContent(repository, path));
        RawText working = new RawText(Files.readAllBytes(root(repository).resolve(path)));
        // Side A is the staged content and side B the working tree; the histogram algorithm
        // returns the edits in file order.
        EditList edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
                .diff(RawTextComparator.DEFAULT, staged, working);
        List<PartialStageHunk> hunks = new ArrayList<>();
        int first = 0;
        while (first < edits.size()) {
            int last = first;
            while (last + 1 < edits.size()
                    && edits.get(last + 1).getBeginA() - edits.get(last).getEndA() <= 2 * HUNK_CONTEXT_LINES) {
                last++;
            }
            List<Edit> group = List.copyOf(edits.subList(first, last + 1));
            int oldStart = Math.max(0, group.getFirst().getBeginA() - HUNK_CONTEXT_LINES);
            int oldEnd = Math.min(staged.size(), group.getLast().getEndA() + HUNK_CONTEXT_LINES);
            int newStart = Math.max(0, group.getFirst().getBeginB() - HUNK_CONTEXT_LINES);
            int newEnd = Math.min(working.size(), group.getLast().getEndB() + HUNK_CONTEXT_LINES);
            StringBuilder preview = new StringBuilder();
            int line = oldStart;
            for (Edit edit : group) {
                // Context before each edit runs from where the previous edit ended in the staged
                // text.
                appendLines(preview, ' ', staged, line, edit.getBeginA());
                appendLines(preview, '-', staged, edit.getBeginA(), edit.getEndA());
                // Added lines come from the working text, so line numbers here are on side B.
                appendLines(preview, '+', working, edit.getBeginB(), edit.getEndB());
                line = edit.getEndA();
            }
            // Trailing context runs up to the clamped end of the window.
            appendLines(preview, ' ', staged, line, oldEnd);
            // As in git, an empty side names the line before the hunk, and a non-empty one its
            // first line counted from 1.
            hunks.add(new PartialStageHunk(new GitPartialStageHunk(hunks.size(),
                    oldEnd > oldStart ? oldStart + 1 : oldStart, oldEnd - oldStart,
                    newEnd > newStart ? newStart + 1 : newStart, newEnd - newStart, preview.toString()), group));
            // The next hunk starts with the first edit that was not joined to this one.
            first = last + 1;
        }
        return hunks;
    }

    private static void appendLines(StringBuilder preview, char prefix, RawText text, int begin, int end) {
        // Each line is written with its prefix and a '\n', even when the file's last line has no
        // newline.
        for (int line = begin; line < end; line++) {
            preview.append(prefix).append(text.getString(line)).append('\n');
        }
    }

    /** The staged content with the given edits, in file order, replaced by working-tree lines. */
    private static byte[] applyEdits(byte[] staged, byte[] working, List<Edit> edits) {
        // Edit line numbers index these arrays; the extra final entry, the length, lets an edit
        // end at the last line.
        int[] stagedLines = lineStarts(staged);
        int[] workingLines = lineStarts(working);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int line = 0;
        for (Edit edit : edits) {
            // Copies the staged bytes unchanged from the end of the previous edit to the start of
            // this edit.
            content.write(staged, stagedLines[line], stagedLines[edit.getBeginA()] - stagedLines[line]);
            // Then copies the working-tree lines of this edit in place of the staged lines it
            // replaces.
            content.write(working, workingLines[edit.getBeginB()], workingLines[edit.getEndB()] - workingLines[edit.getBeginB()]);
            line = edit.getEndA();
        }
        // Whatever follows the last chosen edit keeps its staged content, including a last line
        // without '\n'.
        content.write(staged, stagedLines[line], staged.length - stagedLines[line]);
        return content.toByteArray();
    }

    /**
     * Start offsets of the lines, split after each '\n' as RawText splits them, followed by the
     * content length.
     */
    private static int[] lineStarts(byte[] content) {
        List<Integer> starts = new ArrayList<>();
        int start = 0;
        for (int offset = 0; offset < content.length; offset++) {
            // Splits after each '\n', so a "\r\n" line ending stays inside the line, as in
            // RawText.
            if (content[offset] == '\n') {
                starts.add(start);
                start = offset + 1;
            }
        }
        // A last line without a trailing '\n' still counts as a line.
        if (start < content.length) {
            starts.add(start);
        }
        // Examples: "a\nb" gives [0, 2, 3], "a\n" gives [0, 2], and an empty array gives [0].
        starts.add(content.length);
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }
}
