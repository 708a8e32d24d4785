/*
 * Pairs the active and passive panels; only the active one is required.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.ui.view.FilePanel;

record RecipeInvocationContext(FilePanel activePanel, FilePanel passivePanel) {
    boolean valid() {
        return activePanel != null;
    }
}
