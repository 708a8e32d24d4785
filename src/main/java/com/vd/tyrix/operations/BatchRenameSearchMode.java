/*
 * Chooses literal or regular-expression matching for batch-rename search text.
 */
package com.vd.tyrix.operations;

public enum BatchRenameSearchMode {
    LITERAL,
    REGEX
}
