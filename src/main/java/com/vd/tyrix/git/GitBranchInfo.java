/*
 * Describes one branch, local or remote, with its tracking upstream and ahead/behind counts. The
 * canonical constructor turns null names into empty strings, trims all three names and clamps
 * negative counts to zero. The local factories leave localName empty and mark the branch as not
 * remote; remote() marks it remote, never current, and gives it no upstream and zero counts.
 */
package com.vd.tyrix.git;

public record GitBranchInfo(String name,
                            boolean current,
                            boolean remote,
                            String localName,
                            String upstreamName,
                            int aheadCount,
                            int behindCount,
                            boolean upstreamMissing) {

    public GitBranchInfo {
        name = name == null ? "" : name.trim();
        localName = localName == null ? "" : localName.trim();
        upstreamName = upstreamName == null ? "" : upstreamName.trim();
        aheadCount = Math.max(0, aheadCount);
        behindCount = Math.max(0, behindCount);
    }

    /**
     * Same result as local(name, current): a local branch with no upstream and zero counts.
     */
    public GitBranchInfo(String name, boolean current) {
        this(name, current, false, "", "", 0, 0, false);
    }

    public static GitBranchInfo local(String name, boolean current) {
        return local(name, current, "", 0, 0, false);
    }

    public static GitBranchInfo local(String name,
                                      boolean current,
                                      String upstreamName,
                                      int aheadCount,
                                      int behindCount,
                                      boolean upstreamMissing) {
        return new GitBranchInfo(name, current, false, "", upstreamName, aheadCount, behindCount, upstreamMissing);
    }

    public static GitBranchInfo remote(String name, String localName) {
        return new GitBranchInfo(name, false, true, localName, "", 0, 0, false);
    }

    /**
     * Checks only the upstream name; aheadCount and behindCount are not consulted.
     */
    public boolean hasUpstream() {
        return !upstreamName.isBlank();
    }
}
