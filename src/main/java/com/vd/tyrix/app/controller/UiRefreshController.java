package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.MacOsWindowChromeSupport;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.FilePanelDividerColors;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.ui.view.FilePanelSplitPaneStyle;
import com.vd.tyrix.ui.view.PanelHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Coordinates live UI refreshes that must not rebuild the window from scratch.
 */
public final class UiRefreshController {
    /**
     * Supplies the live Swing components needed for in-place UI refreshes.
     */
    public interface Target {
        JFrame frame();
        void setStatus(String status);
        PanelHost leftHost();
        PanelHost rightHost();
        AbstractButton backgroundOperationsButton();
        void applyLocalizedOptionPaneTexts();
        void rebuildChrome();
    }

    /**
     * Creates a refresh coordinator operating on the supplied target.
     *
     * @param target the live UI target
     */
    public UiRefreshController(Target target) {
        this.target = target;
    }

    /**
     * Reapplies localized texts across the frame and affected UI components.
     *
     * @param tableRowHeight the current file table row height
     * @param settings the active UI settings
     */
    public void rebuildLocalizedUi(int tableRowHeight, UiSettings settings) {
        target.frame().setTitle("Tyrix");
        target.applyLocalizedOptionPaneTexts();
        target.setStatus(I18n.tr("status.ready"));
        // Chrome is rebuilt before the window-tree update, so newly created menus and toolbars
        // also pick up the current look and feel.
        target.rebuildChrome();
        updateOpenWindowTrees(target.frame());
        updatePanelTexts();
        applyPanelAppearance(tableRowHeight, settings);
        target.backgroundOperationsButton().setToolTipText(I18n.tr("status.background_operation_button"));
        target.frame().revalidate();
        target.frame().repaint();
    }

    /**
     * Reapplies appearance-sensitive UI settings without disposing the main window.
     *
     * @param tableRowHeight the current file table row height
     * @param settings the active UI settings
     */
    public void refreshAppearance(int tableRowHeight, UiSettings settings) {
        // Window bounds, extended state and split-pane divider positions are captured before any
        // host or look-and-feel update, because the steps below re-lay out the frame. They are
        // reapplied after those steps.
        Rectangle windowBounds = target.frame().getBounds();
        int extendedState = target.frame().getExtendedState();
        java.util.List<SplitPaneDividerSnapshot> splitPaneDividers = captureSplitPaneDividers(target.frame());
        target.leftHost().setShowHiddenFiles(settings.showHiddenFiles());
        target.rightHost().setShowHiddenFiles(settings.showHiddenFiles());
        target.leftHost().setShowFileTypeIcons(settings.showFileTypeIcons());
        target.rightHost().setShowFileTypeIcons(settings.showFileTypeIcons());
        target.leftHost().setFilePanelColumns(settings.filePanelColumns(), settings.treeFilePanelColumns());
        target.rightHost().setFilePanelColumns(settings.filePanelColumns(), settings.treeFilePanelColumns());
        target.leftHost().setGitOverlayEnabled(settings.gitOverlayEnabled());
        target.rightHost().setGitOverlayEnabled(settings.gitOverlayEnabled());
        target.leftHost().setColorGitStatuses(settings.colorGitStatuses());
        target.rightHost().setColorGitStatuses(settings.colorGitStatuses());
        target.applyLocalizedOptionPaneTexts();
        target.rebuildChrome();
        updateOpenWindowTrees(target.frame());
        updatePanelTexts();
        applyPanelAppearance(tableRowHeight, settings);
        // Extended state is set after bounds, so it is the last window geometry applied.
        target.frame().setBounds(windowBounds);
        target.frame().setExtendedState(extendedState);
        // Dividers are restored after every layout-affecting step, so the captured pixel locations
        // are the last ones set.
        restoreSplitPaneDividers(splitPaneDividers);
        target.frame().revalidate();
        target.frame().repaint();
    }

    /**
     * Rebuilds menus and toolbars after shortcut changes without swapping the frame.
     */
    public void refreshShortcuts() {
        target.rebuildChrome();
        target.frame().revalidate();
        target.frame().repaint();
    }

    private void updatePanelTexts() {
        target.leftHost().updateTexts();
        target.rightHost().updateTexts();
    }

    private void applyPanelAppearance(int tableRowHeight, UiSettings settings) {
        // A null settings object falls back to defaults for the host and splitter appearance.
        UiSettings sanitized = settings == null ? UiSettings.defaults() : settings;
        target.leftHost().applyAppearance(tableRowHeight, sanitized.activeAppearance());
        target.rightHost().applyAppearance(tableRowHeight, sanitized.activeAppearance());
        applyFilePanelSplitPaneAppearance(sanitized.activeAppearance().filePanelDividerColors());
    }

    /**
     * Applies file-panel splitter colors to the JSplitPane that contains both
     * dual-panel hosts. No-op when no such split pane is found in the frame.
     */
    private void applyFilePanelSplitPaneAppearance(FilePanelDividerColors colors) {
        JSplitPane splitPane = findFilePanelSplitPane(target.frame(), target.leftHost(), target.rightHost());
        if (splitPane == null) {
            return;
        }
        com.vd.tyrix.ui.view.FilePanelSplitPaneStyle.apply(splitPane, colors);
    }

    /**
     * Depth-first search for the pane whose left and right components are exactly these two hosts,
     * compared by identity and in that order. A pane holding them swapped does not match. Returns
     * the first match, or null.
     */
    private static JSplitPane findFilePanelSplitPane(Component root, Component leftHost, Component rightHost) {
        if (root instanceof JSplitPane splitPane
                && splitPane.getLeftComponent() == leftHost
                && splitPane.getRightComponent() == rightHost) {
            return splitPane;
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                JSplitPane nested = findFilePanelSplitPane(child, leftHost, rightHost);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * The primary window is updated first, then every other displayable window. The loop skips the
     * primary so it is not updated twice, and it ignores windows that are disposed or were never
     * made displayable.
     */
    static void updateOpenWindowTrees(Window primaryWindow) {
        if (primaryWindow != null) {
            updateWindowTree(primaryWindow);
        }
        for (Window window : Window.getWindows()) {
            if (window == null || window == primaryWindow || !window.isDisplayable()) {
                continue;
            }
            updateWindowTree(window);
        }
    }

    private static void updateWindowTree(Window window) {
        // Swaps the UI delegates for the current look and feel. The explicit invalidate and
        // validate then recompute layout from the new delegates' sizes before repainting.
        SwingUtilities.updateComponentTreeUI(window);
        MacOsWindowChromeSupport.refreshWindowHeader(window);
        window.invalidate();
        window.validate();
        window.repaint();
    }

    private static java.util.List<SplitPaneDividerSnapshot> captureSplitPaneDividers(Component root) {
        java.util.List<SplitPaneDividerSnapshot> snapshots = new ArrayList<>();
        collectSplitPaneDividers(root, snapshots);
        return snapshots;
    }

    private static void collectSplitPaneDividers(Component component, java.util.List<SplitPaneDividerSnapshot> snapshots) {
        // A negative location means no divider position was recorded for that pane, so there is
        // nothing to restore. Panes at every depth are collected, not only the file-panel
        // splitter.
        if (component instanceof JSplitPane splitPane && splitPane.getDividerLocation() >= 0) {
            snapshots.add(new SplitPaneDividerSnapshot(splitPane, splitPane.getDividerLocation()));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collectSplitPaneDividers(child, snapshots);
            }
        }
    }

    private static void restoreSplitPaneDividers(java.util.List<SplitPaneDividerSnapshot> snapshots) {
        for (SplitPaneDividerSnapshot snapshot : snapshots) {
            snapshot.splitPane().setDividerLocation(snapshot.dividerLocation());
        }
    }

    private final Target target;

    /**
     * Captures one nested split-pane divider before a look-and-feel refresh.
     *
     * @param splitPane the nested split pane whose divider should be preserved
     * @param dividerLocation the divider position expressed in pixels
     */
    private record SplitPaneDividerSnapshot(JSplitPane splitPane, int dividerLocation) {
    }
}
