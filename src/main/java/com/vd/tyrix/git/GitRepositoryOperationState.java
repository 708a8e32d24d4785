/*
 * Names an in-progress repository operation and its state text, with an active flag; the name is
 * compared against fixed Git operation names to tell merge, rebase, revert and cherry-pick apart.
 */
package com.vd.tyrix.git;

/** Repository operation descriptor for UI action coordination. */
public record GitRepositoryOperationState(String operationName,
                                          String stateName,
                                          boolean active) {

    public GitRepositoryOperationState {
        operationName = operationName == null ? "" : operationName.trim();
        stateName = stateName == null ? "" : stateName.trim();
    }

    /**
     * Builds an inactive state with no operation name.
     */
    public static GitRepositoryOperationState none(String stateName) {
        return new GitRepositoryOperationState("", stateName, false);
    }

    public boolean merge() {
        return "merge".equals(operationName);
    }

    public boolean rebase() {
        return "rebase".equals(operationName);
    }

    public boolean revert() {
        return "revert".equals(operationName);
    }

    public boolean cherryPick() {
        return "cherry-pick".equals(operationName);
    }
}
