/*
 * Derives which Git actions are enabled from repository facts: whether a repository and a HEAD
 * exist, whether HEAD has a parent or is detached, which remote actions have a remote, and any
 * in-progress operation. Each can method combines these flags; most actions that change commits or
 * branches are blocked while an operation is active, and canActiveOperation is true only while one
 * is active.
 */
package com.vd.tyrix.git;

/** UI-friendly Git action availability. */
public record GitRepositoryActionState(boolean repositoryAvailable,
                                       boolean hasHead,
                                       boolean headHasParent,
                                       boolean detached,
                                       boolean fetchRemoteAvailable,
                                       boolean pullRemoteAvailable,
                                       boolean pushRemoteAvailable,
                                       GitRepositoryOperationState operationState) {

    public GitRepositoryActionState {
        // A null operation state becomes an inactive one, so the can methods can call active()
        // without a null check.
        operationState = operationState == null ? GitRepositoryOperationState.none("") : operationState;
    }

    /**
     * All flags are false, so every can method returns false.
     */
    public static GitRepositoryActionState none() {
        return new GitRepositoryActionState(false, false, false, false, false, false, false,
                GitRepositoryOperationState.none(""));
    }

    public boolean canStatus()       { return repositoryAvailable; }
    public boolean canHistory()      { return repositoryAvailable && hasHead; }
    public boolean canBranches()     { return repositoryAvailable && hasHead && !operationState.active(); }
    public boolean canCommit()       { return repositoryAvailable && !operationState.active(); }
    public boolean canAmendCommit()  { return repositoryAvailable && hasHead && !operationState.active(); }
    /**
     * Undo needs a parent commit, e.g. a repository with a single commit cannot undo it.
     */
    public boolean canUndoLastCommit() { return repositoryAvailable && hasHead && headHasParent && !operationState.active(); }
    public boolean canResetBranch()  { return repositoryAvailable && hasHead && !detached && !operationState.active(); }
    public boolean canFetch()        { return repositoryAvailable && fetchRemoteAvailable; }
    public boolean canPull()         { return repositoryAvailable && hasHead && !detached && pullRemoteAvailable && !operationState.active(); }
    public boolean canPush()         { return repositoryAvailable && hasHead && !detached && pushRemoteAvailable && !operationState.active(); }
    public boolean canActiveOperation() { return repositoryAvailable && operationState.active(); }
}
