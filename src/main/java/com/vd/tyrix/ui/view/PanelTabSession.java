package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

import java.util.Objects;
import java.util.UUID;

/**
 * UI-only session data for one open panel tab.
 *
 * <p>A session keeps the panel itself, its history and a small amount of transient
 * UI state such as the title and a pending history navigation.</p>
 */
final class PanelTabSession {
    private static final String DEFAULT_TAB_TITLE = "...";

    /**
     * A random value is generated per session, so two tabs with the same location still get
     * distinct card ids.
     */
    private final String cardId = UUID.randomUUID().toString();
    private final FilePanel panel;
    private final ActivationRelay activationRelay;
    private final PanelLocationHistory history = new PanelLocationHistory();
    private PanelLocation currentLocation;
    private String title = DEFAULT_TAB_TITLE;
    /**
     * Null when no history navigation is pending.
     */
    private PendingHistoryNavigation pendingNavigation;

    PanelTabSession(FilePanel panel, ActivationRelay activationRelay) {
        this.panel = Objects.requireNonNull(panel, "panel");
        this.activationRelay = Objects.requireNonNull(activationRelay, "activationRelay");
        // Taken once from the panel; afterwards this changes only through the setter.
        this.currentLocation = panel.getCurrentLocation();
    }

    String cardId() {
        return cardId;
    }

    FilePanel panel() {
        return panel;
    }

    ActivationRelay activationRelay() {
        return activationRelay;
    }

    PanelLocationHistory history() {
        return history;
    }

    PanelLocation currentLocation() {
        return currentLocation;
    }

    void currentLocation(PanelLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * @return current tab title, never blank
     */
    String title() {
        return title;
    }

    /**
     * Stores a normalized tab title. Blank values fall back to the default marker.
     */
    void title(String title) {
        // Null, empty and whitespace-only titles all become the default marker, so the getter
        // never returns blank.
        this.title = title == null || title.isBlank() ? DEFAULT_TAB_TITLE : title;
    }

    PendingHistoryNavigation pendingNavigation() {
        return pendingNavigation;
    }

    void pendingNavigation(PendingHistoryNavigation pendingNavigation) {
        this.pendingNavigation = pendingNavigation;
    }

    /**
     * @return the current display path, or the user home directory when there is none
     */
    String persistedLocation() {
        // A missing location, or a null or blank display path, falls back to the user's home
        // directory.
        if (currentLocation != null && currentLocation.displayPath() != null && !currentLocation.displayPath().isBlank()) {
            return currentLocation.displayPath();
        }
        return System.getProperty("user.home");
    }
}
