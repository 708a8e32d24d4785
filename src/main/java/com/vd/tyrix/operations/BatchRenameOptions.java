/*
 * Holds the batch-rename settings and normalizes them on construction, so the plan can read every
 * field without null checks. The pattern is trimmed, null texts become empty, and null modes fall
 * back to literal search and unchanged case.
 */
package com.vd.tyrix.operations;

public record BatchRenameOptions(
        String pattern,
        boolean preserveFileExtensions,
        String searchText,
        String replacementText,
        BatchRenameSearchMode searchMode,
        BatchRenameCaseMode caseMode
) {
    public static final String DEFAULT_PATTERN = BatchRenamePlan.DEFAULT_PATTERN;

    public BatchRenameOptions {
        pattern = pattern == null ? "" : pattern.trim();
        searchText = searchText == null ? "" : searchText;
        replacementText = replacementText == null ? "" : replacementText;
        searchMode = searchMode == null ? BatchRenameSearchMode.LITERAL : searchMode;
        caseMode = caseMode == null ? BatchRenameCaseMode.NONE : caseMode;
    }

    public static BatchRenameOptions defaults() {
        return new BatchRenameOptions(DEFAULT_PATTERN, true, "", "", BatchRenameSearchMode.LITERAL, BatchRenameCaseMode.NONE);
    }
}
