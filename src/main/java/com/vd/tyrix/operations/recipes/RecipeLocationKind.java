/*
 * Where a step's source or target comes from. Stored by name.
 */
package com.vd.tyrix.operations.recipes;

public enum RecipeLocationKind {
    SELECTED_ENTRIES,
    CURRENT_FOLDER,
    FIXED_LOCATION,
    SAVED_REMOTE_CONNECTION,
    OTHER_PANEL_FOLDER,
    TMP,
    PREVIOUS_RESULT
}
