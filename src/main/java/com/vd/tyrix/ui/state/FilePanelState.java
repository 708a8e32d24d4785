package com.vd.tyrix.ui.state;

import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.LocalEntryProvider;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What one file panel shows and where it is going: the current location, the last local location,
 * the navigation waiting for the next listing, and the selection and cursor remembered by stable
 * key so they can be found again after a reload.
 */
public final class FilePanelState {
    private PanelLocation currentLocation;
    private PanelLocation lastLocalLocation;
    private PendingNavigation pendingNavigation;
    private List<String> rememberedSelectionKeys = List.of();
    private String rememberedCursorKey;

    public PanelLocation currentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(PanelLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * Null when there is no location or it has no local path.
     */
    public Path currentPath() {
        return currentLocation == null ? null : currentLocation.localPath();
    }

    public PanelLocation lastLocalLocation() {
        return lastLocalLocation;
    }

    /**
     * Only a location with a local path is remembered; otherwise the earlier one is kept.
     */
    public void rememberLastLocalLocation() {
        if (currentLocation != null && currentLocation.localPath() != null) {
            lastLocalLocation = currentLocation;
        }
    }

    /**
     * Going up puts the cursor on the directory that is being left.
     */
    public void prepareNavigateUp() {
        pendingNavigation = currentLocation == null ? null : new PendingNavigation(currentLocation.asEntry(), true);
    }

    /**
     * Entering a directory puts the cursor on its parent entry.
     */
    public void prepareEnterDirectory() {
        pendingNavigation = PendingNavigation.parentEntry();
    }

    /**
     * A null entry leaves nothing pending.
     */
    public void prepareReveal(EntryRef entry, boolean cursorOnly) {
        pendingNavigation = entry == null ? null : new PendingNavigation(entry, cursorOnly);
    }

    /**
     * Returns the pending navigation, or null, and clears it.
     */
    public PendingNavigation consumePendingNavigation() {
        PendingNavigation navigation = pendingNavigation;
        pendingNavigation = null;
        return navigation;
    }

    /**
     * Local paths are turned into the local provider's stable keys.
     */
    public void rememberSelection(List<Path> paths) {
        List<String> keys = new ArrayList<>();
        for (Path path : paths == null ? List.<Path>of() : paths) {
            String key = path == null ? null : LocalEntryProvider.stableKeyFor(path);
            if (key != null) {
                keys.add(key);
            }
        }
        rememberSelectionKeys(keys);
    }

    public void rememberSelectionKeys(List<String> keys) {
        rememberedSelectionKeys = keys == null ? List.of() : keys.stream().filter(Objects::nonNull).toList();
    }

    public void rememberCursor(Path path) {
        rememberCursorKey(path == null ? null : LocalEntryProvider.stableKeyFor(path));
    }

    /**
     * Null forgets the cursor.
     */
    public void rememberCursorKey(String stableKey) {
        rememberedCursorKey = stableKey;
    }

    public List<String> rememberedSelectionKeys() {
        return rememberedSelectionKeys;
    }

    public String rememberedCursorKey() {
        return rememberedCursorKey;
    }
}
