/*
 * Two revisions to compare; null values become empty and both are trimmed.
 */
package com.vd.tyrix.git;

public record GitCompareRefsRequest(String oldRevision, String newRevision) {

    public GitCompareRefsRequest {
        oldRevision = oldRevision == null ? "" : oldRevision.trim();
        newRevision = newRevision == null ? "" : newRevision.trim();
    }
}
