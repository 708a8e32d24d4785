/*
 * Menus a recipe can appear in, stored by constant name.
 */
package com.vd.tyrix.operations.recipes;

public enum RecipeDisplayContext {
    MAIN_MENU,
    CONTEXT_MENU
}
