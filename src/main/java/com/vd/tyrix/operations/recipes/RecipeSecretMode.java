/*
 * Whether a step's secret is prompted for or stored. Unknown stored names read as PROMPT.
 */
package com.vd.tyrix.operations.recipes;

public enum RecipeSecretMode {
    PROMPT,
    STORED
}
