package com.vd.tyrix.ui.view;

import java.util.List;

/** Snapshot of the host's tab sessions and its active tab index. */
record HostSnapshot(List<PanelTabSession> sessions, int activeTabIndex) {
}
