/*
 * Holds one resolved source or target of a recipe step. The value is a concrete entry list, a
 * panel location, a marker that says to use the previous step's result, or a temporary target.
 * Each factory method fills only the fields its case needs and leaves the rest empty, null or
 * false.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.recipes.RecipeLocationKind;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

record RecipeResolvedValue(
        RecipeLocationKind kind,
        String label,
        List<FileItem> entries,
        PanelLocation location,
        boolean previousResult,
        boolean temporary
) {
    /**
     * A null label becomes "" and entries become an immutable copy, so later changes to the
     * caller's list are not seen here; List.copyOf also rejects null elements.
     */
    RecipeResolvedValue {
        label = label == null ? "" : label;
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    static RecipeResolvedValue entries(RecipeLocationKind kind, String label, List<FileItem> entries) {
        return new RecipeResolvedValue(kind, label, entries, null, false, false);
    }

    static RecipeResolvedValue location(RecipeLocationKind kind, PanelLocation location) {
        return new RecipeResolvedValue(kind, displayPath(location), List.of(), location, false, false);
    }

    static RecipeResolvedValue previous(RecipeLocationKind kind) {
        return new RecipeResolvedValue(kind, "", List.of(), null, true, false);
    }

    static RecipeResolvedValue temporaryTarget() {
        return new RecipeResolvedValue(RecipeLocationKind.TMP, "tmp", List.of(), null, false, true);
    }

    /**
     * A null location or a blank display path yields "", which keeps the label non-null.
     */
    private static String displayPath(PanelLocation location) {
        return location == null || location.displayPath() == null || location.displayPath().isBlank()
                ? ""
                : location.displayPath();
    }
}
