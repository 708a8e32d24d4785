/*
 * Lists the context menu entries, each with a fixed label key string. The declaration order fixes
 * ordinal() and the order that values() returns, so adding or reordering constants changes both.
 */
package com.vd.tyrix.settings.model;

public enum ContextMenuItemId {
    /**
     * Each key is "menu." followed by the constant name in lower case; for example
     * GO_TO_CONTAINING_FOLDER gives "menu.go_to_containing_folder". Nothing here builds the keys
     * from the names, so a typo in a string still compiles and goes unnoticed.
     */
    ENTER("menu.enter"),
    OPEN_EXTERNALLY("menu.open_externally"),
    EDIT_FILE("menu.edit_file"),
    GO_TO_CONTAINING_FOLDER("menu.go_to_containing_folder"),
    PREVIEW("menu.preview"),
    COMPARE_FILES_INTERNAL("menu.compare_files_internal"),
    COPY_TO_OTHER_PANEL("menu.copy_to_other_panel"),
    DUPLICATE_IN_PLACE("menu.duplicate_in_place"),
    MOVE_TO_OTHER_PANEL("menu.move_to_other_panel"),
    COPY_TO_CLIPBOARD("menu.copy_to_clipboard"),
    COPY_NAME_AND_PATH("menu.copy_name_and_path"),
    CUT("menu.cut"),
    PASTE("menu.paste"),
    RENAME("menu.rename"),
    BATCH_RENAME("menu.batch_rename"),
    NORMALIZE_FILENAMES("menu.normalize_filenames"),
    FILENAME_PORTABILITY_AUDIT("menu.filename_portability_audit"),
    CONVERT_TEXT_FILES("menu.convert_text_files"),
    DELETE("menu.delete"),
    RESTORE_FROM_TRASH("menu.restore_from_trash"),
    EDIT_ATTRIBUTES("menu.edit_attributes"),
    MODIFY_TIMESTAMPS("menu.modify_timestamps"),
    NEW_FILE("menu.new_file"),
    NEW_FOLDER("menu.new_folder"),
    COMPRESS("menu.compress"),
    EXTRACT_TO("menu.extract_to"),
    TEST_ARCHIVE("menu.test_archive"),
    DIRECTORY_SUMMARY("menu.directory_summary"),
    FIND_DUPLICATES("menu.find_duplicates"),
    GENERATE_CHECKSUM("menu.generate_checksum"),
    VERIFY_CHECKSUM("menu.verify_checksum"),
    GIT_FILE_HISTORY("menu.git_file_history"),
    GIT_BLAME("menu.git_blame"),
    SELECT_ALL("menu.select_all"),
    REVERSE_SELECTION("menu.reverse_selection"),
    SELECT_BY_WILDCARD("menu.select_by_wildcard"),
    UNSELECT_BY_WILDCARD("menu.unselect_by_wildcard"),
    UP("menu.up"),
    SEARCH("menu.search"),
    REFRESH("menu.refresh"),
    OPEN_TERMINAL_HERE("menu.open_terminal_here"),
    CHOOSE_VOLUME("menu.choose_volume"),
    VOLUME_DETAILS("menu.volume_details"),
    CHOOSE_FAVORITES("menu.choose_favorites"),
    SAME_FOLDER_IN_BOTH_WINDOWS("menu.same_folder_in_both_windows"),
    CONNECT_REMOTE("menu.connect_remote"),
    DISCONNECT_REMOTE("menu.disconnect_remote"),
    REMOTE_SESSION_LOG("menu.remote_session_log");
    /**
     * Set once for each constant when the enum class is initialized, and shared by every use of
     * that constant.
     */
    private final String labelKey;
    ContextMenuItemId(String labelKey) {
        this.labelKey = labelKey;
    }
    /**
     * Returns the stored key unchanged; no translation or lookup happens here.
     */
    public String labelKey() {
        return labelKey;
    }
}
