/*
 * Current branch state: name, upstream, commits ahead and behind, and whether HEAD is detached.
 * Null names become empty and names are trimmed; negative counts are clamped to zero, so -3 is
 * stored as 0.
 */
package com.vd.tyrix.git;

public record GitBranchStatus(String branchName,
                              String upstreamName,
                              int aheadCount,
                              int behindCount,
                              boolean detached) {

    public GitBranchStatus {
        branchName = branchName == null ? "" : branchName.trim();
        upstreamName = upstreamName == null ? "" : upstreamName.trim();
        aheadCount = Math.max(0, aheadCount);
        behindCount = Math.max(0, behindCount);
    }

    public boolean hasUpstream() {
        return !upstreamName.isBlank();
    }
}
