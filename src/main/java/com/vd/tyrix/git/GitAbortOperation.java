/*
 * Describes a Git operation and whether it can be aborted; null names become empty strings and the
 * rest are trimmed.
 */
package com.vd.tyrix.git;

public record GitAbortOperation(String operationName, String stateName, boolean abortable) {

    public GitAbortOperation {
        operationName = operationName == null ? "" : operationName.trim();
        stateName = stateName == null ? "" : stateName.trim();
    }
}
