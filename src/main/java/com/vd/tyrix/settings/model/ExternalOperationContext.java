package com.vd.tyrix.settings.model;

/**
 * Contexts where a user-defined external operation may appear.
 */
public enum ExternalOperationContext {
    /**
     * blank() starts with only this context, and showInMainMenu checks for it.
     */
    MAIN_MENU,
    CONTEXT_MENU
}
