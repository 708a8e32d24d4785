/*
 * Describes one diff hunk by its old and new line ranges plus preview text.
 */
package com.vd.tyrix.git;

/** One unified-diff hunk from a tracked file diff. */
public record GitPartialStageHunk(int index, int oldStartLine, int oldLineCount,
                                  int newStartLine, int newLineCount, String preview) {
    public GitPartialStageHunk {
        preview = preview == null ? "" : preview;
    }

    /**
     * For example, old start 10 with count 3 and new start 10 with count 5 give "@@ -10,3 +10,5
     * @@".
     */
    public String header() {
        return "@@ -" + oldStartLine + "," + oldLineCount
                + " +" + newStartLine + "," + newLineCount + " @@";
    }
}
