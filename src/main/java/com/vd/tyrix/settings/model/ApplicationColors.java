/*
 * Holds a full application colour palette as 38 hex strings, and offers two ready-made palettes
 * built from the public DEFAULT_DARK_* and DEFAULT_LIGHT_* constants. Every way of building one,
 * both factories included, goes through the compact constructor. That constructor passes each
 * component to ColorSettingsSupport.normalizeHex together with the matching dark constant and
 * stores the result. The record is built by position, so four things must always list the 38 roles
 * in the same order: the component list, the normalization block, and the argument lists of
 * darkDefaults and lightDefaults.
 */
package com.vd.tyrix.settings.model;

/**
 * The component order is the signature of the positional constructor. Every component is a String,
 * so a call that swaps two arguments still compiles and silently gives a colour to the wrong role.
 * As a record it compares by value, so two palettes whose stored strings are equal after
 * normalization are equal and have the same hash code. It has no setters, so a changed palette
 * means building a new instance.
 */
public record ApplicationColors(
        String panelBackgroundHex,
        String labelForegroundHex,
        String disabledForegroundHex,
        String borderColorHex,
        String separatorColorHex,
        String toolbarBackgroundHex,
        String toolbarForegroundHex,
        String buttonBackgroundHex,
        String buttonForegroundHex,
        String inputBackgroundHex,
        String inputForegroundHex,
        String selectionBackgroundHex,
        String selectionForegroundHex,
        String toolbarSelectedIconHex,
        String activityRunningBadgeHex,
        String activityCompletedBadgeHex,
        String activityWarningBadgeHex,
        String activityErrorBadgeHex,
        String activityPausedBadgeHex,
        String gitUntrackedStatusHex,
        String gitIgnoredStatusHex,
        String gitCleanStatusHex,
        String gitModifiedStatusHex,
        String gitStagedStatusHex,
        String gitPartiallyStagedStatusHex,
        String gitDeletedStatusHex,
        String gitConflictedStatusHex,
        String diffFileHeaderHex,
        String diffHunkHeaderHex,
        String diffAddedLineHex,
        String diffRemovedLineHex,
        String diffChangedLineHex,
        String gitGraphLane1Hex,
        String gitGraphLane2Hex,
        String gitGraphLane3Hex,
        String gitGraphLane4Hex,
        String gitGraphLane5Hex,
        String validationErrorTextHex
) {

    /**
     * Dark-theme defaults, one per component, in component order. Several roles share one string;
     * for example #3B82F6 serves the selected toolbar icon, the running badge, the untracked
     * status, the hunk header and graph lane 1. Each role still has its own constant, so editing
     * one of them leaves the others as they are.
     */
    public static final String DEFAULT_DARK_PANEL_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_LABEL_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_DISABLED_FOREGROUND_HEX = "#8A8A8A";
    public static final String DEFAULT_DARK_BORDER_COLOR_HEX = "#424242";
    /**
     * The separator has the same value as the border here (#424242), and the same holds in the
     * light set (#D6D6D6). Each is still its own component and can be changed on its own.
     */
    public static final String DEFAULT_DARK_SEPARATOR_COLOR_HEX = "#424242";
    public static final String DEFAULT_DARK_TOOLBAR_BACKGROUND_HEX = "#1E1E1E";
    public static final String DEFAULT_DARK_TOOLBAR_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_BUTTON_BACKGROUND_HEX = "#333333";
    public static final String DEFAULT_DARK_BUTTON_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_INPUT_BACKGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_DARK_INPUT_FOREGROUND_HEX = "#F0F0F0";
    /**
     * The selection colours are the same strings in both sets: #0054CC behind #FFFFFF text.
     */
    public static final String DEFAULT_DARK_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_DARK_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    /**
     * In the dark set the selected toolbar icon uses #3B82F6, which differs from the selection
     * background. The light set reuses #0054CC for both.
     */
    public static final String DEFAULT_DARK_TOOLBAR_SELECTED_ICON_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_ACTIVITY_RUNNING_BADGE_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_ACTIVITY_COMPLETED_BADGE_HEX = "#3AA657";
    public static final String DEFAULT_DARK_ACTIVITY_WARNING_BADGE_HEX = "#D6A13D";
    public static final String DEFAULT_DARK_ACTIVITY_ERROR_BADGE_HEX = "#D14F4A";
    public static final String DEFAULT_DARK_ACTIVITY_PAUSED_BADGE_HEX = "#7A7A7A";
    public static final String DEFAULT_DARK_GIT_UNTRACKED_STATUS_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_GIT_IGNORED_STATUS_HEX = "#7A7A7A";
    public static final String DEFAULT_DARK_GIT_CLEAN_STATUS_HEX = "#7A7A7A";
    public static final String DEFAULT_DARK_GIT_MODIFIED_STATUS_HEX = "#D6A13D";
    public static final String DEFAULT_DARK_GIT_STAGED_STATUS_HEX = "#3AA657";
    /**
     * Partially staged has its own value, apart from the staged value #3AA657, so the two states
     * can be told apart. The light set does the same with #4C956C against #2E7D32.
     */
    public static final String DEFAULT_DARK_GIT_PARTIALLY_STAGED_STATUS_HEX = "#6DBB75";
    public static final String DEFAULT_DARK_GIT_DELETED_STATUS_HEX = "#D14F4A";
    /**
     * The conflicted status uses #F14C4C. It differs from #D14F4A, which is shared by the error
     * badge, the deleted status, removed diff lines, graph lane 3 and validation error text.
     */
    public static final String DEFAULT_DARK_GIT_CONFLICTED_STATUS_HEX = "#F14C4C";
    public static final String DEFAULT_DARK_DIFF_FILE_HEADER_HEX = "#7A7A7A";
    public static final String DEFAULT_DARK_DIFF_HUNK_HEADER_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_DIFF_ADDED_LINE_HEX = "#3AA657";
    public static final String DEFAULT_DARK_DIFF_REMOVED_LINE_HEX = "#D14F4A";
    public static final String DEFAULT_DARK_DIFF_CHANGED_LINE_HEX = "#D6A13D";
    /**
     * The five lane colours repeat the badge palette in this order: lane 1 is running, 2
     * completed, 3 error, 4 warning and 5 paused. The light set follows the same pattern.
     */
    public static final String DEFAULT_DARK_GIT_GRAPH_LANE_1_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_GIT_GRAPH_LANE_2_HEX = "#3AA657";
    public static final String DEFAULT_DARK_GIT_GRAPH_LANE_3_HEX = "#D14F4A";
    public static final String DEFAULT_DARK_GIT_GRAPH_LANE_4_HEX = "#D6A13D";
    public static final String DEFAULT_DARK_GIT_GRAPH_LANE_5_HEX = "#7A7A7A";
    public static final String DEFAULT_DARK_VALIDATION_ERROR_TEXT_HEX = "#D14F4A";

    /**
     * Light-theme defaults, in the same component order as the dark ones. Within this record only
     * lightDefaults reads them; the compact constructor refers only to the dark constants.
     */
    public static final String DEFAULT_LIGHT_PANEL_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_LABEL_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_DISABLED_FOREGROUND_HEX = "#737373";
    public static final String DEFAULT_LIGHT_BORDER_COLOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_SEPARATOR_COLOR_HEX = "#D6D6D6";
    /**
     * The light toolbar background is the same as the light panel background (#F5F5F5). In the
     * dark set the toolbar is #1E1E1E and the panel is #242424.
     */
    public static final String DEFAULT_LIGHT_TOOLBAR_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_TOOLBAR_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_BUTTON_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_BUTTON_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_INPUT_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_INPUT_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_TOOLBAR_SELECTED_ICON_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_ACTIVITY_RUNNING_BADGE_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_ACTIVITY_COMPLETED_BADGE_HEX = "#2E7D32";
    public static final String DEFAULT_LIGHT_ACTIVITY_WARNING_BADGE_HEX = "#9A6700";
    public static final String DEFAULT_LIGHT_ACTIVITY_ERROR_BADGE_HEX = "#C62828";
    public static final String DEFAULT_LIGHT_ACTIVITY_PAUSED_BADGE_HEX = "#6B7280";
    public static final String DEFAULT_LIGHT_GIT_UNTRACKED_STATUS_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_GIT_IGNORED_STATUS_HEX = "#6B7280";
    public static final String DEFAULT_LIGHT_GIT_CLEAN_STATUS_HEX = "#6B7280";
    public static final String DEFAULT_LIGHT_GIT_MODIFIED_STATUS_HEX = "#9A6700";
    public static final String DEFAULT_LIGHT_GIT_STAGED_STATUS_HEX = "#2E7D32";
    public static final String DEFAULT_LIGHT_GIT_PARTIALLY_STAGED_STATUS_HEX = "#4C956C";
    public static final String DEFAULT_LIGHT_GIT_DELETED_STATUS_HEX = "#C62828";
    public static final String DEFAULT_LIGHT_GIT_CONFLICTED_STATUS_HEX = "#B00020";
    public static final String DEFAULT_LIGHT_DIFF_FILE_HEADER_HEX = "#6B7280";
    public static final String DEFAULT_LIGHT_DIFF_HUNK_HEADER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_DIFF_ADDED_LINE_HEX = "#2E7D32";
    public static final String DEFAULT_LIGHT_DIFF_REMOVED_LINE_HEX = "#C62828";
    public static final String DEFAULT_LIGHT_DIFF_CHANGED_LINE_HEX = "#9A6700";
    public static final String DEFAULT_LIGHT_GIT_GRAPH_LANE_1_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_GIT_GRAPH_LANE_2_HEX = "#2E7D32";
    public static final String DEFAULT_LIGHT_GIT_GRAPH_LANE_3_HEX = "#C62828";
    public static final String DEFAULT_LIGHT_GIT_GRAPH_LANE_4_HEX = "#9A6700";
    public static final String DEFAULT_LIGHT_GIT_GRAPH_LANE_5_HEX = "#6B7280";
    public static final String DEFAULT_LIGHT_VALIDATION_ERROR_TEXT_HEX = "#C62828";

    /**
     * Compact constructor. Each assignment replaces the incoming parameter, and Java assigns the
     * fields from those parameters after the body ends, so each stored value is what normalizeHex
     * returned. The second argument is always the dark constant for that role, even when
     * lightDefaults is the caller.
     */
    public ApplicationColors {
        // The parameter is reassigned rather than this.panelBackgroundHex, because a compact
        // constructor may not write record fields itself. The fields take the final parameter
        // values once the body finishes.
        panelBackgroundHex = ColorSettingsSupport.normalizeHex(panelBackgroundHex, DEFAULT_DARK_PANEL_BACKGROUND_HEX);
        labelForegroundHex = ColorSettingsSupport.normalizeHex(labelForegroundHex, DEFAULT_DARK_LABEL_FOREGROUND_HEX);
        disabledForegroundHex = ColorSettingsSupport.normalizeHex(disabledForegroundHex, DEFAULT_DARK_DISABLED_FOREGROUND_HEX);
        borderColorHex = ColorSettingsSupport.normalizeHex(borderColorHex, DEFAULT_DARK_BORDER_COLOR_HEX);
        separatorColorHex = ColorSettingsSupport.normalizeHex(separatorColorHex, DEFAULT_DARK_SEPARATOR_COLOR_HEX);
        toolbarBackgroundHex = ColorSettingsSupport.normalizeHex(toolbarBackgroundHex, DEFAULT_DARK_TOOLBAR_BACKGROUND_HEX);
        toolbarForegroundHex = ColorSettingsSupport.normalizeHex(toolbarForegroundHex, DEFAULT_DARK_TOOLBAR_FOREGROUND_HEX);
        buttonBackgroundHex = ColorSettingsSupport.normalizeHex(buttonBackgroundHex, DEFAULT_DARK_BUTTON_BACKGROUND_HEX);
        buttonForegroundHex = ColorSettingsSupport.normalizeHex(buttonForegroundHex, DEFAULT_DARK_BUTTON_FOREGROUND_HEX);
        inputBackgroundHex = ColorSettingsSupport.normalizeHex(inputBackgroundHex, DEFAULT_DARK_INPUT_BACKGROUND_HEX);
        inputForegroundHex = ColorSettingsSupport.normalizeHex(inputForegroundHex, DEFAULT_DARK_INPUT_FOREGROUND_HEX);
        selectionBackgroundHex = ColorSettingsSupport.normalizeHex(selectionBackgroundHex, DEFAULT_DARK_SELECTION_BACKGROUND_HEX);
        selectionForegroundHex = ColorSettingsSupport.normalizeHex(selectionForegroundHex, DEFAULT_DARK_SELECTION_FOREGROUND_HEX);
        toolbarSelectedIconHex = ColorSettingsSupport.normalizeHex(toolbarSelectedIconHex, DEFAULT_DARK_TOOLBAR_SELECTED_ICON_HEX);
        activityRunningBadgeHex = ColorSettingsSupport.normalizeHex(activityRunningBadgeHex, DEFAULT_DARK_ACTIVITY_RUNNING_BADGE_HEX);
        activityCompletedBadgeHex = ColorSettingsSupport.normalizeHex(activityCompletedBadgeHex, DEFAULT_DARK_ACTIVITY_COMPLETED_BADGE_HEX);
        activityWarningBadgeHex = ColorSettingsSupport.normalizeHex(activityWarningBadgeHex, DEFAULT_DARK_ACTIVITY_WARNING_BADGE_HEX);
        activityErrorBadgeHex = ColorSettingsSupport.normalizeHex(activityErrorBadgeHex, DEFAULT_DARK_ACTIVITY_ERROR_BADGE_HEX);
        activityPausedBadgeHex = ColorSettingsSupport.normalizeHex(activityPausedBadgeHex, DEFAULT_DARK_ACTIVITY_PAUSED_BADGE_HEX);
        gitUntrackedStatusHex = ColorSettingsSupport.normalizeHex(gitUntrackedStatusHex, DEFAULT_DARK_GIT_UNTRACKED_STATUS_HEX);
        gitIgnoredStatusHex = ColorSettingsSupport.normalizeHex(gitIgnoredStatusHex, DEFAULT_DARK_GIT_IGNORED_STATUS_HEX);
        gitCleanStatusHex = ColorSettingsSupport.normalizeHex(gitCleanStatusHex, DEFAULT_DARK_GIT_CLEAN_STATUS_HEX);
        gitModifiedStatusHex = ColorSettingsSupport.normalizeHex(gitModifiedStatusHex, DEFAULT_DARK_GIT_MODIFIED_STATUS_HEX);
        gitStagedStatusHex = ColorSettingsSupport.normalizeHex(gitStagedStatusHex, DEFAULT_DARK_GIT_STAGED_STATUS_HEX);
        // The pairing is by role, not by position in a list. Pairing a component with a
        // neighbouring constant still compiles, so check each line against its component name.
        gitPartiallyStagedStatusHex = ColorSettingsSupport.normalizeHex(gitPartiallyStagedStatusHex, DEFAULT_DARK_GIT_PARTIALLY_STAGED_STATUS_HEX);
        gitDeletedStatusHex = ColorSettingsSupport.normalizeHex(gitDeletedStatusHex, DEFAULT_DARK_GIT_DELETED_STATUS_HEX);
        gitConflictedStatusHex = ColorSettingsSupport.normalizeHex(gitConflictedStatusHex, DEFAULT_DARK_GIT_CONFLICTED_STATUS_HEX);
        diffFileHeaderHex = ColorSettingsSupport.normalizeHex(diffFileHeaderHex, DEFAULT_DARK_DIFF_FILE_HEADER_HEX);
        diffHunkHeaderHex = ColorSettingsSupport.normalizeHex(diffHunkHeaderHex, DEFAULT_DARK_DIFF_HUNK_HEADER_HEX);
        diffAddedLineHex = ColorSettingsSupport.normalizeHex(diffAddedLineHex, DEFAULT_DARK_DIFF_ADDED_LINE_HEX);
        diffRemovedLineHex = ColorSettingsSupport.normalizeHex(diffRemovedLineHex, DEFAULT_DARK_DIFF_REMOVED_LINE_HEX);
        diffChangedLineHex = ColorSettingsSupport.normalizeHex(diffChangedLineHex, DEFAULT_DARK_DIFF_CHANGED_LINE_HEX);
        // A new component needs its own line here with its dark constant. Without that line the
        // field keeps the raw argument, because no normalization runs for it.
        gitGraphLane1Hex = ColorSettingsSupport.normalizeHex(gitGraphLane1Hex, DEFAULT_DARK_GIT_GRAPH_LANE_1_HEX);
        gitGraphLane2Hex = ColorSettingsSupport.normalizeHex(gitGraphLane2Hex, DEFAULT_DARK_GIT_GRAPH_LANE_2_HEX);
        gitGraphLane3Hex = ColorSettingsSupport.normalizeHex(gitGraphLane3Hex, DEFAULT_DARK_GIT_GRAPH_LANE_3_HEX);
        gitGraphLane4Hex = ColorSettingsSupport.normalizeHex(gitGraphLane4Hex, DEFAULT_DARK_GIT_GRAPH_LANE_4_HEX);
        gitGraphLane5Hex = ColorSettingsSupport.normalizeHex(gitGraphLane5Hex, DEFAULT_DARK_GIT_GRAPH_LANE_5_HEX);
        validationErrorTextHex = ColorSettingsSupport.normalizeHex(validationErrorTextHex, DEFAULT_DARK_VALIDATION_ERROR_TEXT_HEX);
    }

    /**
     * Builds the dark palette by passing every DEFAULT_DARK_* constant by position. Each value
     * still goes through normalizeHex in the compact constructor, here with itself as the second
     * argument. Each call returns a new instance.
     */
    public static ApplicationColors darkDefaults() {
        return new ApplicationColors(
                DEFAULT_DARK_PANEL_BACKGROUND_HEX,
                DEFAULT_DARK_LABEL_FOREGROUND_HEX,
                DEFAULT_DARK_DISABLED_FOREGROUND_HEX,
                DEFAULT_DARK_BORDER_COLOR_HEX,
                DEFAULT_DARK_SEPARATOR_COLOR_HEX,
                DEFAULT_DARK_TOOLBAR_BACKGROUND_HEX,
                DEFAULT_DARK_TOOLBAR_FOREGROUND_HEX,
                DEFAULT_DARK_BUTTON_BACKGROUND_HEX,
                DEFAULT_DARK_BUTTON_FOREGROUND_HEX,
                DEFAULT_DARK_INPUT_BACKGROUND_HEX,
                DEFAULT_DARK_INPUT_FOREGROUND_HEX,
                DEFAULT_DARK_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_SELECTION_FOREGROUND_HEX,
                DEFAULT_DARK_TOOLBAR_SELECTED_ICON_HEX,
                DEFAULT_DARK_ACTIVITY_RUNNING_BADGE_HEX,
                DEFAULT_DARK_ACTIVITY_COMPLETED_BADGE_HEX,
                DEFAULT_DARK_ACTIVITY_WARNING_BADGE_HEX,
                DEFAULT_DARK_ACTIVITY_ERROR_BADGE_HEX,
                DEFAULT_DARK_ACTIVITY_PAUSED_BADGE_HEX,
                DEFAULT_DARK_GIT_UNTRACKED_STATUS_HEX,
                DEFAULT_DARK_GIT_IGNORED_STATUS_HEX,
                DEFAULT_DARK_GIT_CLEAN_STATUS_HEX,
                DEFAULT_DARK_GIT_MODIFIED_STATUS_HEX,
                DEFAULT_DARK_GIT_STAGED_STATUS_HEX,
                DEFAULT_DARK_GIT_PARTIALLY_STAGED_STATUS_HEX,
                DEFAULT_DARK_GIT_DELETED_STATUS_HEX,
                DEFAULT_DARK_GIT_CONFLICTED_STATUS_HEX,
                DEFAULT_DARK_DIFF_FILE_HEADER_HEX,
                DEFAULT_DARK_DIFF_HUNK_HEADER_HEX,
                DEFAULT_DARK_DIFF_ADDED_LINE_HEX,
                DEFAULT_DARK_DIFF_REMOVED_LINE_HEX,
                DEFAULT_DARK_DIFF_CHANGED_LINE_HEX,
                DEFAULT_DARK_GIT_GRAPH_LANE_1_HEX,
                DEFAULT_DARK_GIT_GRAPH_LANE_2_HEX,
                DEFAULT_DARK_GIT_GRAPH_LANE_3_HEX,
                DEFAULT_DARK_GIT_GRAPH_LANE_4_HEX,
                DEFAULT_DARK_GIT_GRAPH_LANE_5_HEX,
                DEFAULT_DARK_VALIDATION_ERROR_TEXT_HEX
        );
    }

    /**
     * Builds the light palette the same way. Each light constant reaches normalizeHex together
     * with the dark constant for the same role; for example panelBackgroundHex gets #F5F5F5 with
     * #242424 as the second argument.
     */
    public static ApplicationColors lightDefaults() {
        return new ApplicationColors(
                DEFAULT_LIGHT_PANEL_BACKGROUND_HEX,
                DEFAULT_LIGHT_LABEL_FOREGROUND_HEX,
                DEFAULT_LIGHT_DISABLED_FOREGROUND_HEX,
                DEFAULT_LIGHT_BORDER_COLOR_HEX,
                DEFAULT_LIGHT_SEPARATOR_COLOR_HEX,
                DEFAULT_LIGHT_TOOLBAR_BACKGROUND_HEX,
                DEFAULT_LIGHT_TOOLBAR_FOREGROUND_HEX,
                DEFAULT_LIGHT_BUTTON_BACKGROUND_HEX,
                DEFAULT_LIGHT_BUTTON_FOREGROUND_HEX,
                DEFAULT_LIGHT_INPUT_BACKGROUND_HEX,
                DEFAULT_LIGHT_INPUT_FOREGROUND_HEX,
                DEFAULT_LIGHT_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_SELECTION_FOREGROUND_HEX,
                DEFAULT_LIGHT_TOOLBAR_SELECTED_ICON_HEX,
                DEFAULT_LIGHT_ACTIVITY_RUNNING_BADGE_HEX,
                DEFAULT_LIGHT_ACTIVITY_COMPLETED_BADGE_HEX,
                DEFAULT_LIGHT_ACTIVITY_WARNING_BADGE_HEX,
                DEFAULT_LIGHT_ACTIVITY_ERROR_BADGE_HEX,
                DEFAULT_LIGHT_ACTIVITY_PAUSED_BADGE_HEX,
                DEFAULT_LIGHT_GIT_UNTRACKED_STATUS_HEX,
                DEFAULT_LIGHT_GIT_IGNORED_STATUS_HEX,
                DEFAULT_LIGHT_GIT_CLEAN_STATUS_HEX,
                DEFAULT_LIGHT_GIT_MODIFIED_STATUS_HEX,
                DEFAULT_LIGHT_GIT_STAGED_STATUS_HEX,
                DEFAULT_LIGHT_GIT_PARTIALLY_STAGED_STATUS_HEX,
                DEFAULT_LIGHT_GIT_DELETED_STATUS_HEX,
                DEFAULT_LIGHT_GIT_CONFLICTED_STATUS_HEX,
                DEFAULT_LIGHT_DIFF_FILE_HEADER_HEX,
                DEFAULT_LIGHT_DIFF_HUNK_HEADER_HEX,
                DEFAULT_LIGHT_DIFF_ADDED_LINE_HEX,
                DEFAULT_LIGHT_DIFF_REMOVED_LINE_HEX,
                DEFAULT_LIGHT_DIFF_CHANGED_LINE_HEX,
                DEFAULT_LIGHT_GIT_GRAPH_LANE_1_HEX,
                DEFAULT_LIGHT_GIT_GRAPH_LANE_2_HEX,
                DEFAULT_LIGHT_GIT_GRAPH_LANE_3_HEX,
                DEFAULT_LIGHT_GIT_GRAPH_LANE_4_HEX,
                DEFAULT_LIGHT_GIT_GRAPH_LANE_5_HEX,
                DEFAULT_LIGHT_VALIDATION_ERROR_TEXT_HEX
        );
    }
}
