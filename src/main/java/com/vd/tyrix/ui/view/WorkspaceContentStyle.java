package com.vd.tyrix.ui.view;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Shared styling for top-level workspace content areas.
 */
public final class WorkspaceContentStyle {
    private WorkspaceContentStyle() {
    }

    /**
     * Returns the empty border used around workspace content areas.
     */
    public static Border border() {
        // Zero insets on every side, so content sits flush against its container.
        return BorderFactory.createEmptyBorder(0, 0, 0, 0);
    }
}
