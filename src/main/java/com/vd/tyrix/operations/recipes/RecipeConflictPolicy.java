/*
 * Maps the recipe conflict choice to a ConflictStrategy. ASK maps to null, so callers must handle
 * a null strategy.
 */
package com.vd.tyrix.operations.recipes;

import com.vd.tyrix.operations.ConflictStrategy;

public enum RecipeConflictPolicy {
    ASK,
    OVERWRITE,
    SKIP,
    RENAME,
    CANCEL;

    public ConflictStrategy strategy() {
        return switch (this) {
            case ASK -> null;
            case OVERWRITE -> ConflictStrategy.OVERWRITE;
            case SKIP -> ConflictStrategy.SKIP;
            case RENAME -> ConflictStrategy.RENAME;
            case CANCEL -> ConflictStrategy.CANCEL;
        };
    }
}
