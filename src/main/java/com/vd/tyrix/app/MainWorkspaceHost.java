/*
 * A panel that stacks the workspaces as CardLayout cards, keyed by each enum constant's name, and
 * remembers one focus action for each workspace added. showWorkspace records the active workspace,
 * flips the card, notifies the listener and then moves focus, in that order. A workspace has to be
 * added with addWorkspace before it can actually be shown or focused.
 */
package com.vd.tyrix.app;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Hosts the three main-window workspaces in a CardLayout.
 *
 * <p>The host centralizes workspace switching and focus restoration.</p>
 */
final class MainWorkspaceHost extends JPanel {

    private final CardLayout layout = new CardLayout();
    /**
     * Also serves as the registry of added workspaces: containsWorkspace checks this map, not the
     * panel's children.
     */
    private final Map<MainWorkspace, Runnable> focusActions = new EnumMap<>(MainWorkspace.class);
    /**
     * Starts as FILES even if no FILES component has been added yet.
     */
    private MainWorkspace activeWorkspace = MainWorkspace.FILES;
    private Runnable workspaceChangeListener = () -> { };

    MainWorkspaceHost() {
        setLayout(layout);
    }

    void addWorkspace(MainWorkspace workspace, Component component, Runnable focusAction) {
        if (workspace == null || component == null) {
            return;
        }
        add(component, workspace.name());
        // With no focus action given, the component's own requestFocusInWindow is used instead.
        focusActions.put(workspace, focusAction == null ? component::requestFocusInWindow : focusAction);
    }

    void showWorkspace(MainWorkspace workspace) {
        if (workspace == null) {
            return;
        }
        // Recorded even for a workspace that was never added; in that case CardLayout.show finds
        // no card with that name and leaves the current card in place.
        activeWorkspace = workspace;
        layout.show(this, workspace.name());
        revalidate();
        repaint();
        // The listener runs after the card switch, so it already sees the new active workspace;
        // focus is requested last.
        workspaceChangeListener.run();
        requestWorkspaceFocus();
    }

    boolean isActive(MainWorkspace workspace) {
        return activeWorkspace == workspace;
    }

    boolean containsWorkspace(MainWorkspace workspace) {
        return focusActions.containsKey(workspace);
    }

    MainWorkspace activeWorkspace() {
        return activeWorkspace;
    }

    void requestWorkspaceFocus() {
        // A workspace that was never added has no entry here, so no focus request is made.
        Runnable focusAction = focusActions.get(activeWorkspace);
        if (focusAction != null) {
            focusAction.run();
        }
    }

    void setWorkspaceChangeListener(Runnable listener) {
        this.workspaceChangeListener = listener == null ? () -> { } : listener;
    }
}
