package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Back/forward/jump history for a single panel tab.
 *
 * <p>It stores historical locations with their provider identity. Two locations
 * are treated as the same only when both provider id and display path match, so
 * history navigation restores the complete provider view, not only a path text.</p>
 */
final class PanelLocationHistory {
    /**
     * Each deque keeps its nearest entry at the tail: back runs oldest to newest, forward runs
     * farthest to nearest.
     */
    private final Deque<PanelLocation> backHistory = new ArrayDeque<>();
    private final Deque<PanelLocation> forwardHistory = new ArrayDeque<>();

    /**
     * @return true when backward navigation can restore an older location
     */
    boolean canNavigateBack() {
        return !backHistory.isEmpty();
    }

    /**
     * @return true when forward navigation can restore a newer location
     */
    boolean canNavigateForward() {
        return !forwardHistory.isEmpty();
    }

    /**
     * @return true when this tab has any back or forward history entries
     */
    boolean hasEntries() {
        return canNavigateBack() || canNavigateForward();
    }

    /**
     * @return the next backward location without removing it
     */
    PanelLocation peekBackLocation() {
        // Returns null when there is no back history.
        return backHistory.peekLast();
    }

    /**
     * @return the next forward location without removing it
     */
    PanelLocation peekForwardLocation() {
        return forwardHistory.peekLast();
    }

    /**
     * Records a new navigation away from the supplied location.
     *
     * <p>A new branch invalidates the forward stack because the user is no longer
     * following the previous forward location.</p>
     */
    void recordNewLocation(PanelLocation previousLocation) {
        if (previousLocation == null) {
            return;
        }
        // Only a repeat of the newest back entry is skipped; earlier repeats are kept.
        addLastDistinct(backHistory, previousLocation);
        forwardHistory.clear();
    }

    /**
     * Applies history transfers after backward navigation has been performed.
     */
    void completeBackNavigation(PanelLocation targetLocation, PanelLocation previousLocation) {
        // Removes the nearest match only, or nothing if the target is not in back history.
        removeLastMatching(backHistory, targetLocation);
        addLastDistinct(forwardHistory, previousLocation);
    }

    /**
     * Applies history transfers after forward navigation has been performed.
     */
    void completeForwardNavigation(PanelLocation targetLocation, PanelLocation previousLocation) {
        removeLastMatching(forwardHistory, targetLocation);
        addLastDistinct(backHistory, previousLocation);
    }

    /**
     * Applies history transfers after jumping to a known location from the location picker.
     */
    void completeLocationPickNavigation(PanelLocation targetLocation, PanelLocation previousLocation) {
        if (targetLocation == null) {
            return;
        }
        // Back history is searched first, so a location present in both stacks is resolved as a
        // backward jump.
        if (selectBackEntry(targetLocation, previousLocation)) {
            return;
        }
        if (selectForwardEntry(targetLocation, previousLocation)) {
            return;
        }
        // A target found in neither stack is handled like an ordinary new navigation and clears
        // forward history.
        recordNewLocation(previousLocation);
    }

    /**
     * @return history entries shown by the location picker, without duplicates
     */
    List<PanelLocationHistoryEntry> selectableLocationEntries() {
        List<PanelLocationHistoryEntry> entries = new ArrayList<>();
        List<PanelLocation> displayedLocations = new ArrayList<>();
        // Picker order is nearest back to oldest back, then nearest forward to farthest forward;
        // the first occurrence of each provider and path wins.
        addSelectableEntries(entries, displayedLocations, backHistory.descendingIterator());
        addSelectableEntries(entries, displayedLocations, forwardHistory.descendingIterator());
        // Unmodifiable snapshot; later history changes do not show up in it.
        return List.copyOf(entries);
    }

    /**
     * @return locations currently referenced by this history
     */
    List<PanelLocation> referencedLocations() {
        // Back entries come oldest first, then forward entries farthest first, in deque order.
        List<PanelLocation> locations = new ArrayList<>(backHistory);
        locations.addAll(forwardHistory);
        return List.copyOf(locations);
    }

    /**
     * Clears both back and forward history.
     */
    void clear() {
        backHistory.clear();
        forwardHistory.clear();
    }

    /**
     * Removes stored history locations matching the supplied predicate.
     *
     * @return true when at least one entry was removed
     */
    boolean removeIf(Predicate<PanelLocation> predicate) {
        if (predicate == null) {
            return false;
        }
        // Both deques are filtered before combining; a short-circuiting `||` would skip the
        // forward deque.
        boolean removedBack = removeIf(backHistory, predicate);
        boolean removedForward = removeIf(forwardHistory, predicate);
        return removedBack || removedForward;
    }

    /**
     * Example: back [A,B,C,D], current E, pick B: back becomes [A] and forward [E,D,C], so C is
     * next forward. Any earlier forward entries are dropped.
     */
    private boolean selectBackEntry(PanelLocation targetLocation, PanelLocation previousLocation) {
        List<PanelLocation> back = new ArrayList<>(backHistory);
        int targetIndex = indexOf(back, targetLocation);
        if (targetIndex < 0) {
            return false;
        }

        List<PanelLocation> newForward = new ArrayList<>();
        if (previousLocation != null) {
            newForward.add(previousLocation);
        }
        // The target itself is excluded; it becomes the current location.
        for (int i = back.size() - 1; i > targetIndex; i--) {
            addLastDistinct(newForward, back.get(i));
        }

        backHistory.clear();
        backHistory.addAll(back.subList(0, targetIndex));
        forwardHistory.clear();
        forwardHistory.addAll(newForward);
        return true;
    }

    /**
     * Example: forward [F1,F2,F3], current E, pick F2: E then F3 are appended to back, and forward
     * becomes [F1].
     */
    private boolean selectForwardEntry(PanelLocation targetLocation, PanelLocation previousLocation) {
        List<PanelLocation> forward = new ArrayList<>(forwardHistory);
        int targetIndex = indexOf(forward, targetLocation);
        if (targetIndex < 0) {
            return false;
        }

        addLastDistinct(backHistory, previousLocation);
        for (int i = forward.size() - 1; i > targetIndex; i--) {
            addLastDistinct(backHistory, forward.get(i));
        }
        forwardHistory.clear();
        forwardHistory.addAll(forward.subList(0, targetIndex));
        return true;
    }

    private static void addSelectableEntries(List<PanelLocationHistoryEntry> entries,
            List<PanelLocation> displayedLocations,
            Iterator<PanelLocation> iterator) {
        while (iterator.hasNext()) {
            PanelLocation location = iterator.next();
            if (location == null || containsSameLocation(displayedLocations, location)) {
                continue;
            }
            entries.add(new PanelLocationHistoryEntry(location));
            displayedLocations.add(location);
        }
    }

    private static boolean containsSameLocation(List<PanelLocation> locations, PanelLocation targetLocation) {
        if (locations == null || targetLocation == null) {
            return false;
        }
        for (PanelLocation location : locations) {
            if (sameLocation(location, targetLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An `equals` match is preferred over a provider-and-path match; within each pass the highest
     * index, the nearest entry, wins.
     */
    private static int indexOf(List<PanelLocation> locations, PanelLocation targetLocation) {
        for (int i = locations.size() - 1; i >= 0; i--) {
            if (sameLocationObject(locations.get(i), targetLocation)) {
                return i;
            }
        }
        for (int i = locations.size() - 1; i >= 0; i--) {
            if (sameLocation(locations.get(i), targetLocation)) {
                return i;
            }
        }
        return -1;
    }

    private static void addLastDistinct(Deque<PanelLocation> target, PanelLocation location) {
        if (location == null) {
            return;
        }
        // Compares only with the tail, so this suppresses consecutive duplicates only. On an empty
        // deque `peekLast` is null and the location is added.
        if (sameLocation(target.peekLast(), location)) {
            return;
        }
        target.addLast(location);
    }

    private static void addLastDistinct(List<PanelLocation> target, PanelLocation location) {
        if (location == null) {
            return;
        }
        if (!target.isEmpty() && sameLocation(target.get(target.size() - 1), location)) {
            return;
        }
        target.add(location);
    }

    /**
     * Removal can leave two matching entries next to each other; they are not merged.
     */
    private static boolean removeIf(Deque<PanelLocation> locations, Predicate<PanelLocation> predicate) {
        boolean removed = false;
        Iterator<PanelLocation> iterator = locations.iterator();
        while (iterator.hasNext()) {
            if (predicate.test(iterator.next())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Searches from the tail so the nearest entry is removed, trying an `equals` match before a
     * provider-and-path match.
     */
    private static void removeLastMatching(Deque<PanelLocation> locations, PanelLocation targetLocation) {
        Iterator<PanelLocation> iterator = locations.descendingIterator();
        while (iterator.hasNext()) {
            if (sameLocationObject(iterator.next(), targetLocation)) {
                iterator.remove();
                return;
            }
        }
        iterator = locations.descendingIterator();
        while (iterator.hasNext()) {
            if (sameLocation(iterator.next(), targetLocation)) {
                iterator.remove();
                return;
            }
        }
    }

    private static boolean sameLocationObject(PanelLocation left, PanelLocation right) {
        return left == right || Objects.equals(left, right);
    }

    /**
     * Two nulls match each other; one null matches nothing.
     */
    static boolean sameLocation(PanelLocation left, PanelLocation right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return Objects.equals(left.providerId(), right.providerId())
                && Objects.equals(left.displayPath(), right.displayPath());
    }
}
