package com.vd.tyrix.app;

/**
 * The three workspaces that the main window can display.
 *
 * <p>Each workspace carries the localization key of its label.</p>
 */
enum MainWorkspace {
    /**
     * Declaration order is not navigation order. MainWorkspaceNavigation keeps its own order.
     */
    FILES("workspace.files"),
    TERMINAL("workspace.terminal"),
    EDITOR("workspace.editor");

    private final String labelKey;

    MainWorkspace(String labelKey) {
        this.labelKey = labelKey;
    }

    String labelKey() {
        return labelKey;
    }
}
