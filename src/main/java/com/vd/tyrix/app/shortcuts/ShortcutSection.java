/*
 * Ten section constants, each bound to a fixed key string that its constructor stores and labelKey
 * returns unchanged.
 */
package com.vd.tyrix.app.shortcuts;

public enum ShortcutSection {
    GLOBAL("dialog.keyboard_shortcuts_section_global"),
    EDITOR("dialog.keyboard_shortcuts_section_editor"),
    VIEWER("dialog.keyboard_shortcuts_section_viewer"),
    FILE_LIST("dialog.keyboard_shortcuts_section_file_list"),
    PANELS("dialog.keyboard_shortcuts_section_panels"),
    GIT("dialog.keyboard_shortcuts_section_git"),
    SSH_TERMINAL("dialog.keyboard_shortcuts_section_ssh_terminal"),
    ACTIVITY_CENTER("dialog.keyboard_shortcuts_section_activity_center"),
    PATH_BAR("dialog.keyboard_shortcuts_section_path_bar"),
    SEARCH_DIALOG("dialog.keyboard_shortcuts_section_search_dialog");

    /**
     * Set once per constant; the raw key is returned as is, and no text lookup happens in this
     * enum.
     */
    private final String labelKey;

    ShortcutSection(String labelKey) {
        this.labelKey = labelKey;
    }

    public String labelKey() {
        return labelKey;
    }
}
