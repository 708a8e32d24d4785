/*
 * Carries a run's message and report text, with null turned into empty strings.
 */
package com.vd.tyrix.app.recipes;

record RecipeRunResult(String message, String reportText) {
    RecipeRunResult {
        message = message == null ? "" : message;
        reportText = reportText == null ? "" : reportText;
    }
}
