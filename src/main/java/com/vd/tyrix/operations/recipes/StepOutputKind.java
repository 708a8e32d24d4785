/*
 * Kinds of output a step produces, used to check how steps chain.
 */
package com.vd.tyrix.operations.recipes;

public enum StepOutputKind {
    NONE,
    FILE,
    DIRECTORY,
    ENTRIES,
    LOCATION
}
