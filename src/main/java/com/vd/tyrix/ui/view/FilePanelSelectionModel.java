/*
 * Holds the explicitly selected stable keys in insertion order, plus an optional range anchor key
 * used for interval selection. Adding or replacing keys clears the anchor, only extendInterval
 * sets it, and it is cleared whenever the set ends up empty. add, remove and replaceWith ignore
 * null keys; the list-based methods store whatever keys the list holds.
 */
package com.vd.tyrix.ui.view;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Источник истины для выбранных элементов и якоря диапазонного выделения текущей панели.
 */
final class FilePanelSelectionModel {
    private final LinkedHashSet<String> explicitSelectionKeys = new LinkedHashSet<>();
    private String rangeAnchorKey;

    boolean isEmpty() {
        return explicitSelectionKeys.isEmpty();
    }

    boolean contains(String stableKey) {
        return stableKey != null && explicitSelectionKeys.contains(stableKey);
    }

    String rangeAnchorKey() {
        return rangeAnchorKey;
    }

    void clearRangeAnchor() {
        rangeAnchorKey = null;
    }

    /**
     * Returns true when keys or just an anchor existed, so a lone anchor counts as something
     * cleared.
     */
    boolean clear() {
        boolean hadSelection = !explicitSelectionKeys.isEmpty() || rangeAnchorKey != null;
        explicitSelectionKeys.clear();
        rangeAnchorKey = null;
        return hadSelection;
    }

    void replaceWith(String stableKey) {
        explicitSelectionKeys.clear();
        if (stableKey != null) {
            explicitSelectionKeys.add(stableKey);
        }
        rangeAnchorKey = null;
    }

    boolean add(String stableKey) {
        if (stableKey == null) {
            return false;
        }
        // The anchor is reset even when the key was already present and changed is false.
        boolean changed = explicitSelectionKeys.add(stableKey);
        rangeAnchorKey = null;
        return changed;
    }

    boolean remove(String stableKey) {
        if (stableKey == null) {
            return false;
        }
        // Removing a key keeps the anchor unless the set becomes empty, so the anchor may name a
        // key that is no longer selected.
        boolean removed = explicitSelectionKeys.remove(stableKey);
        if (!removed) {
            return false;
        }
        if (explicitSelectionKeys.isEmpty()) {
            rangeAnchorKey = null;
        }
        return true;
    }

    void replaceWithKeys(List<String> stableKeys) {
        explicitSelectionKeys.clear();
        explicitSelectionKeys.addAll(stableKeys == null ? List.of() : stableKeys);
        rangeAnchorKey = null;
    }

    void addAll(List<String> stableKeys) {
        if (stableKeys == null || stableKeys.isEmpty()) {
            return;
        }
        explicitSelectionKeys.addAll(stableKeys);
        rangeAnchorKey = null;
    }

    /**
     * A non-additive call replaces the set. Interval [c, d, e] with no fallback selects those keys
     * and anchors at c; with fallback a the anchor is a even though a is not selected. An empty
     * interval in non-additive mode leaves both set and anchor empty.
     */
    void extendInterval(List<String> intervalKeys, String fallbackAnchorKey, boolean additive) {
        if (!additive) {
            explicitSelectionKeys.clear();
        }
        explicitSelectionKeys.addAll(intervalKeys);
        rangeAnchorKey = fallbackAnchorKey != null
                ? fallbackAnchorKey
                : (intervalKeys.isEmpty() ? null : intervalKeys.get(0));
        if (explicitSelectionKeys.isEmpty()) {
            rangeAnchorKey = null;
        }
    }
}
