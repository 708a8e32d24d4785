/*
 * Saves and restores the main window's size, position, maximized state and main divider ratio in
 * PreferenceStore.PREFS. Each getter returns a sentinel when nothing usable is stored, and the
 * matching has... method tests for that sentinel, so callers should check it before applying a
 * value.
 */
package com.vd.tyrix.settings.storage;

import java.util.List;

public final class WindowPreferences {
    private static final String KEY_WINDOW_WIDTH = "window_width";
    private static final String KEY_WINDOW_HEIGHT = "window_height";
    private static final String KEY_WINDOW_X = "window_x";
    private static final String KEY_WINDOW_Y = "window_y";
    private static final String KEY_WINDOW_MAXIMIZED = "window_maximized";
    private static final String KEY_MAIN_DIVIDER_RATIO = "main_divider_ratio";

    private WindowPreferences() {
    }

    static List<String> storedKeys() {
        return List.of(
                KEY_WINDOW_WIDTH,
                KEY_WINDOW_HEIGHT,
                KEY_WINDOW_X,
                KEY_WINDOW_Y,
                KEY_WINDOW_MAXIMIZED,
                KEY_MAIN_DIVIDER_RATIO
        );
    }

    /**
     * -1 means no stored width; hasStoredSize treats any width or height of zero or less as
     * absent.
     */
    public static int getWidth() {
        return PreferenceStore.PREFS.getInt(KEY_WINDOW_WIDTH, -1);
    }

    public static int getHeight() {
        return PreferenceStore.PREFS.getInt(KEY_WINDOW_HEIGHT, -1);
    }

    public static boolean hasStoredSize() {
        return getWidth() > 0 && getHeight() > 0;
    }

    public static void setSize(int width, int height) {
        PreferenceStore.PREFS.putInt(KEY_WINDOW_WIDTH, width);
        PreferenceStore.PREFS.putInt(KEY_WINDOW_HEIGHT, height);
    }

    /**
     * Integer.MIN_VALUE marks an absent position because negative coordinates can be real
     * positions, for example on a monitor left of the primary one.
     */
    public static int getX() {
        return PreferenceStore.PREFS.getInt(KEY_WINDOW_X, Integer.MIN_VALUE);
    }

    public static int getY() {
        return PreferenceStore.PREFS.getInt(KEY_WINDOW_Y, Integer.MIN_VALUE);
    }

    public static boolean hasStoredLocation() {
        return getX() != Integer.MIN_VALUE && getY() != Integer.MIN_VALUE;
    }

    public static void setLocation(int x, int y) {
        PreferenceStore.PREFS.putInt(KEY_WINDOW_X, x);
        PreferenceStore.PREFS.putInt(KEY_WINDOW_Y, y);
    }

    public static boolean isMaximized() {
        return PreferenceStore.PREFS.getBoolean(KEY_WINDOW_MAXIMIZED, false);
    }

    public static void setMaximized(boolean maximized) {
        PreferenceStore.PREFS.putBoolean(KEY_WINDOW_MAXIMIZED, maximized);
    }

    /**
     * A stored value outside the open range (0, 1), such as 1.0 or NaN, reads back as -1.
     */
    public static double getMainDividerRatio() {
        double ratio = PreferenceStore.PREFS.getDouble(KEY_MAIN_DIVIDER_RATIO, -1d);
        return validDividerRatio(ratio) ? ratio : -1d;
    }

    public static boolean hasMainDividerRatio() {
        return validDividerRatio(getMainDividerRatio());
    }

    /**
     * Invalid ratios remove the key rather than being stored, so 0.35 is kept while 0 or 1.2
     * clears any earlier ratio.
     */
    public static void setMainDividerRatio(double ratio) {
        if (!validDividerRatio(ratio)) {
            PreferenceStore.PREFS.remove(KEY_MAIN_DIVIDER_RATIO);
            return;
        }
        PreferenceStore.PREFS.putDouble(KEY_MAIN_DIVIDER_RATIO, ratio);
    }

    private static boolean validDividerRatio(double ratio) {
        return Double.isFinite(ratio) && ratio > 0d && ratio < 1d;
    }
}
