/*
 * Resolves the colors used for the toolbar, activity badges, git status, diffs, graph lanes and
 * validation text from the Swing UIManager. Each accessor tries an application-specific key first,
 * then look-and-feel keys in order. When none of them is set, it returns a fixed fallback color,
 * so every accessor returns a non-null color. A theme can override any single color by putting a
 * value under its public key constant.
 */
package com.vd.tyrix.app.theme;

import java.awt.Color;

import javax.swing.UIManager;

public final class UiStateColors {
    /**
     * Keys are read with UIManager.getColor, so a value stored under one of these names takes
     * effect only if it is a Color.
     */
    public static final String TOOLBAR_SELECTED_ICON_KEY = "Tyrix.toolbar.selectedIcon";
    public static final String ACTIVITY_RUNNING_BADGE_KEY = "Tyrix.activity.runningBadge";
    public static final String ACTIVITY_COMPLETED_BADGE_KEY = "Tyrix.activity.completedBadge";
    public static final String ACTIVITY_WARNING_BADGE_KEY = "Tyrix.activity.warningBadge";
    public static final String ACTIVITY_ERROR_BADGE_KEY = "Tyrix.activity.errorBadge";
    public static final String ACTIVITY_PAUSED_BADGE_KEY = "Tyrix.activity.pausedBadge";
    public static final String GIT_UNTRACKED_STATUS_KEY = "Tyrix.git.status.untracked";
    public static final String GIT_IGNORED_STATUS_KEY = "Tyrix.git.status.ignored";
    public static final String GIT_CLEAN_STATUS_KEY = "Tyrix.git.status.clean";
    public static final String GIT_MODIFIED_STATUS_KEY = "Tyrix.git.status.modified";
    public static final String GIT_STAGED_STATUS_KEY = "Tyrix.git.status.staged";
    public static final String GIT_PARTIALLY_STAGED_STATUS_KEY = "Tyrix.git.status.partiallyStaged";
    public static final String GIT_DELETED_STATUS_KEY = "Tyrix.git.status.deleted";
    public static final String GIT_CONFLICTED_STATUS_KEY = "Tyrix.git.status.conflicted";
    public static final String DIFF_FILE_HEADER_KEY = "Tyrix.diff.fileHeader";
    public static final String DIFF_HUNK_HEADER_KEY = "Tyrix.diff.hunkHeader";
    public static final String DIFF_ADDED_LINE_KEY = "Tyrix.diff.addedLine";
    public static final String DIFF_REMOVED_LINE_KEY = "Tyrix.diff.removedLine";
    public static final String DIFF_CHANGED_LINE_KEY = "Tyrix.diff.changedLine";
    public static final String GIT_GRAPH_LANE_1_KEY = "Tyrix.git.graph.lane1";
    public static final String GIT_GRAPH_LANE_2_KEY = "Tyrix.git.graph.lane2";
    public static final String GIT_GRAPH_LANE_3_KEY = "Tyrix.git.graph.lane3";
    public static final String GIT_GRAPH_LANE_4_KEY = "Tyrix.git.graph.lane4";
    public static final String GIT_GRAPH_LANE_5_KEY = "Tyrix.git.graph.lane5";
    public static final String VALIDATION_ERROR_TEXT_KEY = "Tyrix.validation.errorText";

    /**
     * Holds only static members, so it is not instantiated.
     */
    private UiStateColors() {
    }

    public static Color toolbarSelectedIcon() {
        // The application key wins over the accent color, which wins over Actions.Blue and then
        // the default button background.
        return firstColor(new Color(0x3B82F6), TOOLBAR_SELECTED_ICON_KEY, "Component.accentColor", "Actions.Blue", "Button.default.background");
    }

    public static Color activityRunningBadge() {
        return firstColor(new Color(0x3B82F6), ACTIVITY_RUNNING_BADGE_KEY, "Component.accentColor", "Actions.Blue");
    }

    public static Color activityCompletedBadge() {
        return firstColor(new Color(0x3AA657), ACTIVITY_COMPLETED_BADGE_KEY, "Actions.Green");
    }

    public static Color activityWarningBadge() {
        return firstColor(new Color(0xD6A13D), ACTIVITY_WARNING_BADGE_KEY, "Actions.Yellow");
    }

    public static Color activityErrorBadge() {
        // Tries Actions.Red before the two component error border colors.
        return firstColor(new Color(0xD14F4A), ACTIVITY_ERROR_BADGE_KEY, "Actions.Red", "Component.error.focusedBorderColor", "Component.error.borderColor");
    }

    public static Color activityPausedBadge() {
        return firstColor(new Color(0x7A7A7A), ACTIVITY_PAUSED_BADGE_KEY, "Actions.Grey", "Actions.GreyInline");
    }

    public static Color gitUntrackedStatus() {
        return firstColor(new Color(0x3B82F6), GIT_UNTRACKED_STATUS_KEY, "Actions.Blue", "Component.accentColor");
    }

    public static Color gitIgnoredStatus() {
        return firstColor(new Color(0x7A7A7A), GIT_IGNORED_STATUS_KEY, "Actions.Grey", "Actions.GreyInline");
    }

    public static Color gitCleanStatus() {
        // Clean files use the same look-and-feel keys and fallback as ignored files but their own
        // application key, so a theme can tell the two apart.
        return firstColor(new Color(0x7A7A7A), GIT_CLEAN_STATUS_KEY, "Actions.Grey", "Actions.GreyInline");
    }

    public static Color gitModifiedStatus() {
        return firstColor(new Color(0xD6A13D), GIT_MODIFIED_STATUS_KEY, "Actions.Yellow");
    }

    public static Color gitStagedStatus() {
        return firstColor(new Color(0x3AA657), GIT_STAGED_STATUS_KEY, "Actions.Green");
    }

    public static Color gitPartiallyStagedStatus() {
        // Partially staged uses the same Actions.Green key as staged but has its own fallback, so
        // the two differ only when Actions.Green is not set.
        return firstColor(new Color(0x6DBB75), GIT_PARTIALLY_STAGED_STATUS_KEY, "Actions.Green");
    }

    public static Color gitDeletedStatus() {
        return firstColor(new Color(0xD14F4A), GIT_DELETED_STATUS_KEY, "Actions.Red");
    }

    public static Color gitConflictedStatus() {
        // Conflicted differs from deleted only in its fallback and its extra error border keys.
        return firstColor(new Color(0xF14C4C), GIT_CONFLICTED_STATUS_KEY, "Actions.Red", "Component.error.focusedBorderColor", "Component.error.borderColor");
    }

    public static Color diffFileHeader() {
        return firstColor(new Color(0x7A7A7A), DIFF_FILE_HEADER_KEY, "Actions.Grey", "Actions.GreyInline");
    }

    public static Color diffHunkHeader() {
        return firstColor(new Color(0x3B82F6), DIFF_HUNK_HEADER_KEY, "Actions.Blue", "Component.accentColor");
    }

    public static Color diffAddedLine() {
        return firstColor(new Color(0x3AA657), DIFF_ADDED_LINE_KEY, "Actions.Green");
    }

    public static Color diffRemovedLine() {
        return firstColor(new Color(0xD14F4A), DIFF_REMOVED_LINE_KEY, "Actions.Red");
    }

    public static Color diffChangedLine() {
        return firstColor(new Color(0xD6A13D), DIFF_CHANGED_LINE_KEY, "Actions.Yellow");
    }

    public static Color gitGraphLane(int index) {
        // floorMod cycles lanes through five colors and keeps negative indices in range: index 7
        // maps to case 2 (lane 3) and index -1 to the default branch (lane 5).
        return switch (Math.floorMod(index, 5)) {
            case 0 -> firstColor(new Color(0x3B82F6), GIT_GRAPH_LANE_1_KEY, "Actions.Blue", "Component.accentColor");
            case 1 -> firstColor(new Color(0x3AA657), GIT_GRAPH_LANE_2_KEY, "Actions.Green");
            case 2 -> firstColor(new Color(0xD14F4A), GIT_GRAPH_LANE_3_KEY, "Actions.Red");
            case 3 -> firstColor(new Color(0xD6A13D), GIT_GRAPH_LANE_4_KEY, "Actions.Yellow");
            default -> firstColor(new Color(0x7A7A7A), GIT_GRAPH_LANE_5_KEY, "Actions.Grey", "Actions.GreyInline");
        };
    }

    public static Color validationErrorText() {
        // Unlike the badge and diff colors, validation text prefers the component error border
        // colors and uses Actions.Red only after them.
        return firstColor(new Color(0xD14F4A), VALIDATION_ERROR_TEXT_KEY, "Component.error.focusedBorderColor", "Component.error.borderColor", "Actions.Red");
    }

    public static Color firstColor(Color fallback, String... keys) {
        // A null key array skips the lookup and returns the fallback; otherwise the first key with
        // a Color value wins and later keys are not read, so key order sets priority.
        if (keys != null) {
            for (String key : keys) {
                Color color = UIManager.getColor(key);
                if (color != null) {
                    return color;
                }
            }
        }
        // The fallback is returned as passed, so a null fallback gives null.
        return fallback;
    }
}
