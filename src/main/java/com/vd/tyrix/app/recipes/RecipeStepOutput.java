/*
 * Describes what a recipe step produced, tagged by kind: entries, a single file, a directory, a
 * location, or nothing.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.recipes.StepOutputKind;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

record RecipeStepOutput(
        StepOutputKind kind,
        List<FileItem> entries,
        PanelLocation location
) {
    /**
     * A shared instance for steps that produce nothing.
     */
    static final RecipeStepOutput NONE = new RecipeStepOutput(StepOutputKind.NONE, List.of(), null);

    /**
     * A null kind becomes NONE and the entries become an immutable copy.
     */
    RecipeStepOutput {
        kind = kind == null ? StepOutputKind.NONE : kind;
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    static RecipeStepOutput entries(List<FileItem> entries) {
        return new RecipeStepOutput(StepOutputKind.ENTRIES, entries, null);
    }

    static RecipeStepOutput file(FileItem item) {
        // A null item still yields kind FILE, only with an empty entry list, rather than NONE.
        return new RecipeStepOutput(StepOutputKind.FILE, item == null ? List.of() : List.of(item), null);
    }

    static RecipeStepOutput directory(PanelLocation location) {
        return new RecipeStepOutput(StepOutputKind.DIRECTORY, List.of(), location);
    }

    static RecipeStepOutput location(PanelLocation location) {
        return new RecipeStepOutput(StepOutputKind.LOCATION, List.of(), location);
    }
}
