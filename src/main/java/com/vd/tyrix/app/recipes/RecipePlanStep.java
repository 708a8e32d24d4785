/*
 * Holds one planned step with its position, the previous output kind, and resolved source and
 * target.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.StepOutputKind;

record RecipePlanStep(
        int index,
        RecipeStep step,
        StepOutputKind previousOutputKind,
        RecipeResolvedValue source,
        RecipeResolvedValue target
) {
}
