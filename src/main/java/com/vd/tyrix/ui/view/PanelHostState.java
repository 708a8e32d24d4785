package com.vd.tyrix.ui.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab sessions of one panel side and the index of the active one (-1 without tabs). The list
 * is live: PanelHost and its session controller change and read the same list.
 */
final class PanelHostState {
    private final List<PanelTabSession> sessions = new ArrayList<>();
    private int activeTabIndex = -1;

    List<PanelTabSession> sessions() {
        return sessions;
    }

    int activeTabIndex() {
        return activeTabIndex;
    }

    void activeTabIndex(int activeTabIndex) {
        this.activeTabIndex = activeTabIndex;
    }

    /**
     * Null when no valid tab is active.
     */
    PanelTabSession activeSession() {
        return activeTabIndex >= 0 && activeTabIndex < sessions.size() ? sessions.get(activeTabIndex) : null;
    }

    int indexOfSession(PanelTabSession session) {
        return sessions.indexOf(session);
    }

    /**
     * -1 without tabs; otherwise the index limited to the existing tabs.
     */
    int clampTabIndex(int index) {
        return sessions.isEmpty() ? -1 : Math.max(0, Math.min(index, sessions.size() - 1));
    }

    void clear() {
        sessions.clear();
        activeTabIndex = -1;
    }

    /**
     * Hands the sessions over and leaves this state empty. Panels are not shut down.
     */
    HostSnapshot detach() {
        HostSnapshot snapshot = new HostSnapshot(List.copyOf(sessions), activeTabIndex);
        clear();
        return snapshot;
    }
}
