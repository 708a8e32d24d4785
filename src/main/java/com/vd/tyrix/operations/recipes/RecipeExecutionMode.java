/*
 * Stored by name. Unknown stored names are read as FOREGROUND.
 */
package com.vd.tyrix.operations.recipes;

public enum RecipeExecutionMode {
    FOREGROUND,
    BACKGROUND
}
