/*
 * Immutable recipe: an id, a name, ordered steps, the menus it is listed in, and an execution
 * mode. The constructor normalizes every component so none is null.
 */
package com.vd.tyrix.operations.recipes;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record RecipeDefinition(
        String id,
        String name,
        List<RecipeStep> steps,
        Set<RecipeDisplayContext> contexts,
        RecipeExecutionMode executionMode
) {
    /**
     * A blank id gets a new random UUID. Null contexts become an empty set. Contexts pass through
     * an EnumSet and then Set.copyOf, which gives an unmodifiable copy.
     */
    public RecipeDefinition {
        id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id.trim();
        name = name == null ? "" : name.trim();
        steps = steps == null ? List.of() : steps.stream().filter(Objects::nonNull).toList();
        EnumSet<RecipeDisplayContext> sanitizedContexts = EnumSet.noneOf(RecipeDisplayContext.class);
        if (contexts != null) {
            sanitizedContexts.addAll(contexts);
        }
        contexts = Set.copyOf(sanitizedContexts);
        executionMode = executionMode == null ? RecipeExecutionMode.FOREGROUND : executionMode;
    }

    /**
     * Listed in both menus, but not valid until it has a name and at least one step.
     */
    public static RecipeDefinition blank() {
        return new RecipeDefinition(null, "", List.of(),
                Set.of(RecipeDisplayContext.MAIN_MENU, RecipeDisplayContext.CONTEXT_MENU),
                RecipeExecutionMode.FOREGROUND);
    }

    /**
     * OperationRecipeSettings drops any recipe for which this is false.
     */
    public boolean valid() {
        return !name.isBlank() && !steps.isEmpty();
    }

    public boolean showInMainMenu() {
        return contexts.contains(RecipeDisplayContext.MAIN_MENU);
    }

    public boolean showInContextMenu() {
        return contexts.contains(RecipeDisplayContext.CONTEXT_MENU);
    }
}
