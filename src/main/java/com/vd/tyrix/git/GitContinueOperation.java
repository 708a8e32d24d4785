/*
 * A Git operation in progress and whether it can be continued; names are trimmed and null becomes
 * empty.
 */
package com.vd.tyrix.git;

public record GitContinueOperation(String operationName, String stateName, boolean continuable) {

    public GitContinueOperation {
        operationName = operationName == null ? "" : operationName.trim();
        stateName = stateName == null ? "" : stateName.trim();
    }
}
