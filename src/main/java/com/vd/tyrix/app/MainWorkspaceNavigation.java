/*
 * Steps to the previous or next workspace in the fixed order FILES, EDITOR, TERMINAL, which
 * differs from the enum's declaration order. Navigation stops at both ends instead of wrapping
 * around.
 */
package com.vd.tyrix.app;

import java.util.List;

/**
 * Pure previous/next navigation order for the main workspaces.
 */
final class MainWorkspaceNavigation {

    private static final List<MainWorkspace> ORDER = List.of(
            MainWorkspace.FILES,
            MainWorkspace.EDITOR,
            MainWorkspace.TERMINAL
    );

    private MainWorkspaceNavigation() {
    }

    static MainWorkspace previous(MainWorkspace current) {
        return adjacent(current, -1);
    }

    static MainWorkspace next(MainWorkspace current) {
        return adjacent(current, 1);
    }

    private static MainWorkspace adjacent(MainWorkspace current, int direction) {
        int currentIndex = ORDER.indexOf(current);
        int targetIndex = currentIndex + direction;
        // For example, next(TERMINAL) gives index 2 + 1 = 3, which is not below the size of 3, so
        // TERMINAL is returned. A null or unlisted value has index -1 and is returned unchanged.
        if (currentIndex < 0 || targetIndex < 0 || targetIndex >= ORDER.size()) {
            return current;
        }
        return ORDER.get(targetIndex);
    }
}
