package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

/**
 * Decides which locations a panel may open. canOpen only asks; requireOpen may also ask the user,
 * for example to unlock a feature, before it answers.
 */
public interface PanelLocationAccessPolicy {
    PanelLocationAccessPolicy ALLOW_ALL = new PanelLocationAccessPolicy() {
        @Override
        public boolean canOpen(PanelLocation location) {
            return true;
        }

        @Override
        public boolean requireOpen(PanelLocation location) {
            return true;
        }
    };

    boolean canOpen(PanelLocation location);

    boolean requireOpen(PanelLocation location);
}
