package com.vd.tyrix.ui.view;

import com.vd.tyrix.settings.model.TabStripColors;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * The tab header of one panel side: a TyrixTabStrip showing one tab per session, titled by the
 * session and with its location as tooltip. The header's new-tab button opens a duplicate of the
 * active tab.
 */
final class PanelHostTabStrip {
    private final TyrixTabStrip tabStrip = new TyrixTabStrip();

    JPanel header() {
        return tabStrip.header();
    }

    void setUiActionRunner(Consumer<Runnable> uiActionRunner) {
        tabStrip.setUiActionRunner(uiActionRunner);
    }

    void setVisibilityChangeListener(Runnable visibilityChangeListener) {
        tabStrip.setVisibilityChangeListener(visibilityChangeListener);
    }

    void setForceHeaderVisible(boolean forceHeaderVisible) {
        tabStrip.setForceHeaderVisible(forceHeaderVisible);
    }

    void setColors(TabStripColors colors) {
        tabStrip.setColors(colors);
    }

    void rebuild(List<PanelTabSession> sessions, int activeTabIndex, boolean hostActive, Callbacks callbacks) {
        tabStrip.rebuild(
                sessions.stream()
                        .map(session -> new TyrixTabStrip.Tab(session.title(), session.persistedLocation()))
                        .toList(),
                activeTabIndex,
                hostActive,
                callbacks
        );
    }

    interface Callbacks extends TyrixTabStrip.Callbacks {
        void onOpenDuplicateActiveTab();

        @Override
        default void onOpenNewTab() {
            onOpenDuplicateActiveTab();
        }
    }
}
