/*
 * Bundles a recipe with its ordered, resolved steps and a flag telling whether any step writes to
 * a temporary target.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.operations.recipes.RecipeDefinition;

import java.util.List;

record RecipeRunPlan(
        RecipeDefinition recipe,
        List<RecipePlanStep> steps,
        boolean usesTemporaryTarget
) {
    RecipeRunPlan {
        steps = steps == null ? List.of() : List.copyOf(steps);
    }
}
