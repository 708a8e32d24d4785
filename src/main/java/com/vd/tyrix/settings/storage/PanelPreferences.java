/*
 * Stores each panel's open tabs, the per-tab sort and view-mode strings, each side's selected tab
 * index and the active panel as flat keys in the shared PreferenceStore.PREFS node. Tab data is
 * indexed by position: a count key holds the number of tabs, and each tab has one key per index
 * under a side's prefix, so left_tab_0, left_tab_sort_0 and left_tab_view_mode_0 describe the same
 * tab. Public getters and setters pick the left or right key set and delegate to shared private
 * helpers. Writers first delete the side's stored tab keys and then write the new count and
 * entries, so entries from a longer earlier list are dropped.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.ui.controller.PanelSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.BackingStoreException;

/**
 * Domain-facing helpers for persisted panel tabs and the active panel.
 */
public final class PanelPreferences {
    private static final String KEY_LEFT_TAB_COUNT = "left_tab_count";
    private static final String KEY_RIGHT_TAB_COUNT = "right_tab_count";
    private static final String KEY_LEFT_ACTIVE_TAB = "left_active_tab";
    private static final String KEY_RIGHT_ACTIVE_TAB = "right_active_tab";
    private static final String KEY_ACTIVE_PANEL = "active_panel";
    /**
     * Every other left-tab key starts with this prefix, including left_tab_count, left_tab_sort_
     * and left_tab_view_mode_ keys, and the right side works the same way. dynamicTabKeys and
     * clearTabKeys rely on that prefix match.
     */
    private static final String KEY_LEFT_TAB_PREFIX = "left_tab_";
    private static final String KEY_RIGHT_TAB_PREFIX = "right_tab_";
    private static final String KEY_LEFT_TAB_SORT_PREFIX = "left_tab_sort_";
    private static final String KEY_RIGHT_TAB_SORT_PREFIX = "right_tab_sort_";
    private static final String KEY_LEFT_TAB_VIEW_MODE_PREFIX = "left_tab_view_mode_";
    private static final String KEY_RIGHT_TAB_VIEW_MODE_PREFIX = "right_tab_view_mode_";

    private PanelPreferences() {
    }

    /**
     * Lists the fixed keys plus every tab key present at call time. Because the count keys also
     * match the tab prefixes, they can appear twice in the result.
     */
    static List<String> storedKeys() {
        List<String> keys = new ArrayList<>(List.of(
                KEY_LEFT_TAB_COUNT,
                KEY_RIGHT_TAB_COUNT,
                KEY_LEFT_ACTIVE_TAB,
                KEY_RIGHT_ACTIVE_TAB,
                KEY_ACTIVE_PANEL));
        keys.addAll(dynamicTabKeys());
        return keys;
    }

    /**
     * When nothing usable is stored, this falls back to a single entry holding the user.home
     * system property, so the list has at least one element.
     */
    public static List<String> getLeftLocations() {
        return getTabLocations(KEY_LEFT_TAB_COUNT, KEY_LEFT_TAB_PREFIX);
    }

    public static List<String> getLeftTabSortStates() {
        return getTabSortStates(KEY_LEFT_TAB_COUNT, KEY_LEFT_TAB_SORT_PREFIX);
    }

    public static List<String> getLeftTabViewModes() {
        return getTabStates(KEY_LEFT_TAB_COUNT, KEY_LEFT_TAB_VIEW_MODE_PREFIX);
    }

    /**
     * Index 0 exists because getTabLocations returns its fallback entry when nothing is stored.
     */
    public static String getLeftLocation() {
        return getLeftLocations().get(0);
    }

    public static List<String> getRightLocations() {
        return getTabLocations(KEY_RIGHT_TAB_COUNT, KEY_RIGHT_TAB_PREFIX);
    }

    public static List<String> getRightTabSortStates() {
        return getTabSortStates(KEY_RIGHT_TAB_COUNT, KEY_RIGHT_TAB_SORT_PREFIX);
    }

    public static List<String> getRightTabViewModes() {
        return getTabStates(KEY_RIGHT_TAB_COUNT, KEY_RIGHT_TAB_VIEW_MODE_PREFIX);
    }

    public static String getRightLocation() {
        return getRightLocations().get(0);
    }

    /**
     * Alias for getLeftLocation, so it returns the first stored tab location and reads no separate
     * key.
     */
    public static String getLeftPath() {
        return getLeftLocation();
    }

    public static String getRightPath() {
        return getRightLocation();
    }

    /**
     * Rewrites locations only. The clearing step also removes this side's sort and view-mode keys,
     * so afterwards those getters return "" for every tab.
     */
    public static void setLeftLocations(List<String> locations) {
        setTabLocations(KEY_LEFT_TAB_COUNT, KEY_LEFT_TAB_PREFIX, locations);
    }

    /**
     * Writes no view modes. Because setTabs clears first, any earlier view-mode keys for this side
     * are dropped.
     */
    public static void setLeftTabs(List<String> locations, List<String> sortStates) {
        setLeftTabs(locations, sortStates, List.of());
    }

    public static void setLeftTabs(List<String> locations, List<String> sortStates, List<String> viewModes) {
        setTabs(
                KEY_LEFT_TAB_COUNT,
                KEY_LEFT_TAB_PREFIX,
                KEY_LEFT_TAB_SORT_PREFIX,
                KEY_LEFT_TAB_VIEW_MODE_PREFIX,
                locations,
                sortStates,
                viewModes);
    }

    /**
     * Replaces the whole tab list with one tab. List.of throws on a null location.
     */
    public static void setLeftLocation(String location) {
        setLeftLocations(List.of(location));
    }

    public static void setRightLocations(List<String> locations) {
        setTabLocations(KEY_RIGHT_TAB_COUNT, KEY_RIGHT_TAB_PREFIX, locations);
    }

    public static void setRightTabs(List<String> locations, List<String> sortStates) {
        setRightTabs(locations, sortStates, List.of());
    }

    public static void setRightTabs(List<String> locations, List<String> sortStates, List<String> viewModes) {
        setTabs(
                KEY_RIGHT_TAB_COUNT,
                KEY_RIGHT_TAB_PREFIX,
                KEY_RIGHT_TAB_SORT_PREFIX,
                KEY_RIGHT_TAB_VIEW_MODE_PREFIX,
                locations,
                sortStates,
                viewModes);
    }

    public static void setRightLocation(String location) {
        setRightLocations(List.of(location));
    }

    public static void setLeftPath(String path) {
        setLeftLocation(path);
    }

    public static void setRightPath(String path) {
        setRightLocation(path);
    }

    /**
     * Defaults to 0 when unset. The index is not checked against the tab count here.
     */
    public static int getLeftActiveTab() {
        return PreferenceStore.PREFS.getInt(KEY_LEFT_ACTIVE_TAB, 0);
    }

    public static int getRightActiveTab() {
        return PreferenceStore.PREFS.getInt(KEY_RIGHT_ACTIVE_TAB, 0);
    }

    /**
     * Negative indices are clamped, so -1 is stored as 0. No upper bound is applied.
     */
    public static void setLeftActiveTab(int activeTabIndex) {
        PreferenceStore.PREFS.putInt(KEY_LEFT_ACTIVE_TAB, Math.max(0, activeTabIndex));
    }

    public static void setRightActiveTab(int activeTabIndex) {
        PreferenceStore.PREFS.putInt(KEY_RIGHT_ACTIVE_TAB, Math.max(0, activeTabIndex));
    }

    public static PanelSide getActivePanel() {
        // When nothing is stored, the left side's storage value is passed in as the default.
        return PanelSide.fromStorageValue(PreferenceStore.PREFS.get(KEY_ACTIVE_PANEL, PanelSide.LEFT.storageValue()));
    }

    public static void setActivePanel(PanelSide activePanel) {
        // A null panel is stored as LEFT.
        PreferenceStore.PREFS.put(KEY_ACTIVE_PANEL, activePanel == null ? PanelSide.LEFT.storageValue() : activePanel.storageValue());
    }

    /**
     * Reads indices 0 to count-1, treats a negative count as 0 and skips blank values, so gaps
     * shrink the list. Example: count 2, left_tab_0 is "/a" and left_tab_1 is missing, which gives
     * ["/a"].
     */
    private static List<String> getTabLocations(String countKey, String tabPrefix) {
        int tabCount = Math.max(0, PreferenceStore.PREFS.getInt(countKey, 0));
        List<String> stored = new ArrayList<>();
        for (int index = 0; index < tabCount; index++) {
            String key = tabPrefix + index;
            String value = PreferenceStore.PREFS.get(key, "");
            if (!value.isBlank()) {
                stored.add(value);
            }
        }
        if (!stored.isEmpty()) {
            return stored;
        }
        return List.of(System.getProperty("user.home"));
    }

    /**
     * Follows the same write path as setTabs but without sort or view-mode data. A null or empty
     * list stores one user.home tab. Each null or blank entry becomes user.home and the others are
     * trimmed, so the stored count equals the number of entries written.
     */
    private static void setTabLocations(String countKey, String tabPrefix, List<String> locations) {
        clearTabKeys(tabPrefix);
        List<String> storedLocations = locations == null || locations.isEmpty()
                ? List.of(System.getProperty("user.home"))
                : locations;
        PreferenceStore.PREFS.putInt(countKey, storedLocations.size());
        for (int index = 0; index < storedLocations.size(); index++) {
            String location = storedLocations.get(index);
            PreferenceStore.PREFS.put(
                    tabPrefix + index,
                    location == null || location.isBlank() ? System.getProperty("user.home") : location.trim());
        }
    }

    private static List<String> getTabSortStates(String countKey, String sortPrefix) {
        return getTabStates(countKey, sortPrefix);
    }

    /**
     * Returns one entry per stored index, using "" for missing keys. When the count is 0 or unset
     * it returns a single "", which pairs with the single fallback location. Unlike
     * getTabLocations it keeps blanks, so where a blank location was skipped the two lists differ
     * in length.
     */
    private static List<String> getTabStates(String countKey, String statePrefix) {
        int tabCount = Math.max(0, PreferenceStore.PREFS.getInt(countKey, 0));
        if (tabCount == 0) {
            return List.of("");
        }
        List<String> stored = new ArrayList<>();
        for (int index = 0; index < tabCount; index++) {
            stored.add(PreferenceStore.PREFS.get(statePrefix + index, ""));
        }
        return stored;
    }

    private static void setTabs(
            String countKey,
            String locationPrefix,
            String sortPrefix,
            String viewModePrefix,
            List<String> locations,
            List<String> sortStates,
            List<String> viewModes) {
        // Clearing first matters because sort and view-mode entries are written only when
        // non-blank. Without it, a tab with no sort state would read back whatever was last stored
        // at its index.
        clearTabKeys(locationPrefix);
        List<String> storedLocations = locations == null || locations.isEmpty()
                ? List.of(System.getProperty("user.home"))
                : locations;
        PreferenceStore.PREFS.putInt(countKey, storedLocations.size());
        for (int index = 0; index < storedLocations.size(); index++) {
            String location = storedLocations.get(index);
            PreferenceStore.PREFS.put(
                    locationPrefix + index,
                    location == null || location.isBlank() ? System.getProperty("user.home") : location.trim());
            // Short or null sortStates lists are allowed. With three locations and sortStates
            // ["name"], only the sort key for index 0 is written, and indices 1 and 2 read back as
            // "".
            String sortState = sortStates == null || index >= sortStates.size() ? "" : sortStates.get(index);
            if (sortState != null && !sortState.isBlank()) {
                PreferenceStore.PREFS.put(sortPrefix + index, sortState.trim());
            }
            String viewMode = viewModes == null || index >= viewModes.size() ? "" : viewModes.get(index);
            if (viewMode != null && !viewMode.isBlank()) {
                PreferenceStore.PREFS.put(viewModePrefix + index, viewMode.trim());
            }
        }
    }

    /**
     * Matches on prefix, so clearing "left_tab_" also removes left_tab_count and all left sort and
     * view-mode keys. The callers write the count again right after.
     */
    private static void clearTabKeys(String tabPrefix) {
        for (String key : dynamicTabKeys()) {
            if (key.startsWith(tabPrefix)) {
                PreferenceStore.PREFS.remove(key);
            }
        }
    }

    private static List<String> dynamicTabKeys() {
        try {
            // The sort is lexicographic, so left_tab_10 comes before left_tab_2.
            return Arrays.stream(PreferenceStore.PREFS.keys())
                    .filter(key -> key.startsWith(KEY_LEFT_TAB_PREFIX) || key.startsWith(KEY_RIGHT_TAB_PREFIX))
                    .sorted(Comparator.naturalOrder())
                    .toList();
        } catch (BackingStoreException ignored) {
            // If listing the keys fails, clearTabKeys removes nothing and storedKeys returns only
            // the fixed keys.
            return List.of();
        }
    }
}
