/*
 * Builds and repaints a horizontal tab header as a Swing panel, for an owner that supplies tab
 * titles, the active index and a set of callbacks. Each rebuild call stores a snapshot of its
 * arguments and renders every tab panel again from scratch. A later colour change or look-and-feel
 * update re-renders from that stored snapshot on the event queue. The tabs sit in a scroll pane
 * with no scroll bars; arrow buttons appear only while the strip overflows and the active tab is
 * scrolled into view after layout. Every user action reaches the callbacks through a replaceable
 * runner, and a listener is told whenever the header's visibility flips.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class TyrixTabStrip {
    /**
     * Shown in place of a blank title, and also used as the ellipsis appended to titles that are
     * cut short.
     */
    private static final String DEFAULT_TAB_TITLE = "...";
    /**
     * Every tab's width is clamped to the range set by this and the next constant, whatever the
     * title's length.
     */
    private static final int MIN_TAB_WIDTH = 96;
    private static final int MAX_TAB_WIDTH = 180;
    /**
     * Applied on each side of the title, so a tab's width includes twice this value.
     */
    private static final int TAB_HORIZONTAL_PADDING = 12;
    private static final int TAB_CLOSE_SPACE = 18;
    private static final int TAB_GAP = 6;
    private static final int TAB_ACCENT_HEIGHT = 2;
    /**
     * Horizontal pixels moved per click of an arrow button, before clamping to the scrollable
     * range.
     */
    private static final int TAB_SCROLL_STEP = 132;
    private static final int TAB_CLOSE_BUTTON_SIZE = 18;

    /**
     * Holds tab panels in a horizontal BoxLayout, with a gap strut between each pair, so tab k is
     * always child 2k.
     */
    private final JPanel tabStrip = new JPanel();
    /**
     * The initializer reads tabStrip, which works only because that field is declared, and so
     * initialized, on the line above.
     */
    private final JScrollPane tabScrollPane = createTabScrollPane();
    private final JButton scrollLeftButton = new JButton("‹");
    private final JButton scrollRightButton = new JButton("›");
    private final JButton newTabButton = new JButton("+");

    /**
     * Snapshot of the last rebuild call, replayed when colours or the look and feel change. Before
     * the first rebuild it is empty, so a replay renders no tabs.
     */
    private List<Tab> lastTabs = List.of();
    private int lastActiveTabIndex = -1;
    private boolean lastHostActive;
    private Callbacks lastCallbacks;
    /**
     * Stays false until configureLayout ends, so updateUI calls made while the fields are still
     * being built do not render.
     */
    private boolean layoutConfigured;

    /**
     * JPanel's constructor calls updateUI, and later look-and-feel changes call it again. Each
     * call asks for a deferred re-render so the tabs pick up the new defaults.
     */
    private final JPanel tabHeader = new JPanel(new BorderLayout(6, 0)) {
        @Override
        public void updateUI() {
            super.updateUI();
            refreshTabsAfterUiUpdate();
        }
    };
    private final JPanel tabHeaderControls = new JPanel();

    /**
     * Every tab action passes through this runner. The default runs the action inline on the
     * calling thread.
     */
    private Consumer<Runnable> uiActionRunner = Runnable::run;
    private Runnable visibilityChangeListener = () -> {
    };
    /**
     * Shows the header even with a single tab. Like the close-button flag below, it takes effect
     * on the next render, not at once.
     */
    private boolean forceHeaderVisible;
    private boolean showCloseButtonForSingleTab;
    private boolean showNewTabButton = true;
    /**
     * True when there is more than one tab, ignoring the force flag. A change in it also notifies
     * the visibility listener.
     */
    private boolean preferredHeaderVisible;
    /**
     * A null override makes rendering fall back to the look-and-feel colours.
     */
    private Color backgroundOverride;
    private Color foregroundOverride;
    private Color selectionBackgroundOverride;
    private Color borderColorOverride;

    public TyrixTabStrip() {
        configureLayout();
    }

    public JPanel header() {
        return tabHeader;
    }

    /**
     * Null restores inline execution, so the runner is never null once this has been called.
     */
    public void setUiActionRunner(Consumer<Runnable> uiActionRunner) {
        this.uiActionRunner = uiActionRunner == null ? Runnable::run : uiActionRunner;
    }

    public void setVisibilityChangeListener(Runnable visibilityChangeListener) {
        this.visibilityChangeListener = visibilityChangeListener == null ? () -> {
        } : visibilityChangeListener;
    }

    public void setForceHeaderVisible(boolean forceHeaderVisible) {
        this.forceHeaderVisible = forceHeaderVisible;
    }

    public void setShowCloseButtonForSingleTab(boolean showCloseButtonForSingleTab) {
        this.showCloseButtonForSingleTab = showCloseButtonForSingleTab;
    }

    /**
     * Takes effect at once. Each render also hides the button while the header itself is hidden.
     */
    public void setShowNewTabButton(boolean showNewTabButton) {
        this.showNewTabButton = showNewTabButton;
        newTabButton.setVisible(showNewTabButton);
    }

    /**
     * Clears any border override, so the border falls back to a softened look-and-feel colour.
     */
    public void setColors(Color background, Color foreground, Color selectionBackground) {
        setColors(background, foreground, selectionBackground, null);
    }

    /**
     * The re-render is deferred to the event queue and uses the last rebuild's tabs, so a caller
     * sees the new colours only after the current event finishes.
     */
    public void setColors(Color background, Color foreground, Color selectionBackground, Color borderColor) {
        backgroundOverride = background;
        foregroundOverride = foreground;
        selectionBackgroundOverride = selectionBackground;
        borderColorOverride = borderColor;
        refreshTabsAfterUiUpdate();
    }

    /**
     * Null settings mean the dark defaults. Each hex that fails to decode is replaced by the
     * literal beside it.
     */
    public void setColors(TabStripColors colors) {
        TabStripColors effective = colors == null ? TabStripColors.darkDefaults() : colors;
        setColors(color(effective.backgroundHex(), "#1E1E1E"), color(effective.foregroundHex(), "#F0F0F0"),
                color(effective.selectionBackgroundHex(), "#0054CC"), color(effective.borderColorHex(), "#424242"));
    }

    /**
     * A null list is treated as empty. The list is copied, so later changes to the caller's list
     * do not reach a deferred re-render, while callbacks are kept by reference.
     */
    public void rebuild(List<Tab> tabs, int activeTabIndex, boolean hostActive, Callbacks callbacks) {
        List<Tab> effectiveTabs = tabs == null ? List.of() : tabs;
        lastTabs = List.copyOf(effectiveTabs);
        lastActiveTabIndex = activeTabIndex;
        lastHostActive = hostActive;
        lastCallbacks = callbacks;
        renderTabs(effectiveTabs, activeTabIndex, hostActive, callbacks);
    }

    /**
     * Rebuilds every tab panel instead of updating existing ones. The gap struts mean
     * tabComponentAt depends on this loop's add order.
     */
    private void renderTabs(List<Tab> effectiveTabs, int activeTabIndex, boolean hostActive, Callbacks callbacks) {
        // The new-tab button has one listener installed at construction, so the current callbacks
        // are stored on the button and looked up when it is clicked.
        newTabButton.putClientProperty(Callbacks.class, callbacks);
        tabStrip.removeAll();
        // Both visibility updates run before any tabs are added, and their change flags decide at
        // the end whether the listener is called.
        boolean preferredHeaderVisibilityChanged = updatePreferredTabHeaderVisibility(effectiveTabs);
        boolean headerVisibilityChanged = updateTabHeaderVisibility(effectiveTabs);
        Color highlight = selectionBackgroundOverride == null
                ? resolveColor("List.selectionBackground", UIManager.getColor("Button.select"))
                : selectionBackgroundOverride;
        Color surface = backgroundOverride == null
                ? resolveColor("Panel.background", UIManager.getColor("Button.background"))
                : backgroundOverride;
        Color text = foregroundOverride == null
                ? resolveColor("Label.foreground", UIManager.getColor("Button.foreground"))
                : foregroundOverride;
        // Without an override, the border is the look-and-feel border colour pulled toward the
        // surface, keeping 32 percent of the border colour and 68 percent of the surface.
        Color border = borderColorOverride == null
                ? soften(resolveColor("Component.borderColor", UIManager.getColor("Separator.foreground")), surface, 0.32F)
                : borderColorOverride;
        // The hostActive test here only matters if this colour is used while the host is inactive.
        // The loop picks it only when the host is active, giving 30 percent highlight against 14
        // percent for the passive colour.
        Color activeSelectedBackground = blend(surface, highlight, hostActive ? 0.30F : 0.16F);
        Color passiveSelectedBackground = blend(surface, highlight, 0.14F);
        Color activeAccent = blend(surface, highlight, 0.78F);
        Color inactiveAccent = blend(surface, highlight, 0.42F);
        applyHeaderColors(surface, text);
        for (int index = 0; index < effectiveTabs.size(); index++) {
            Tab tab = effectiveTabs.get(index);
            boolean selected = index == activeTabIndex;
            boolean selectedAndActive = hostActive && selected;
            // Unselected tabs use the plain surface. A selected tab is tinted more strongly when
            // the host is active.
            Color background = selected ? hostActive ? activeSelectedBackground : passiveSelectedBackground : surface;
            Color foreground = text;
            // For an unselected tab the accent strip takes the tab's own background, so no line
            // shows.
            Color accentColor = selected ? selectedAndActive ? activeAccent : inactiveAccent : background;
            JPanel tabItem = new JPanel(new BorderLayout(0, 0));
            tabItem.setOpaque(true);
            tabItem.setBackground(background);
            tabItem.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(border == null ? Color.GRAY : border, 1),
                    BorderFactory.createEmptyBorder(0, 0, 0, 0)
            ));
            tabItem.setAlignmentY(Component.TOP_ALIGNMENT);

            JPanel tabContent = new JPanel(new BorderLayout(4, 0));
            tabContent.setOpaque(false);
            tabContent.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 6));
            // The button handles its own mouse events, so clicks on the title go through its
            // action listener. The press handlers installed below cover the padding and the accent
            // strip around it.
            JButton selectButton = new JButton(tab.title());
            selectButton.setFocusable(false);
            selectButton.setOpaque(false);
            selectButton.setContentAreaFilled(false);
            selectButton.setBorder(BorderFactory.createEmptyBorder());
            selectButton.setForeground(foreground);
            selectButton.setHorizontalAlignment(SwingConstants.LEFT);
            selectButton.setFont(selectButton.getFont().deriveFont(Font.PLAIN));
            selectButton.setToolTipText(tab.tooltip());
            // Copied into an effectively final local so the lambdas can capture the index of this
            // pass.
            int tabIndex = index;
            selectButton.addActionListener(e -> runUiAction(() -> {
                // Callbacks may be null, in which case clicks do nothing.
                if (callbacks != null) {
                    callbacks.onSelectTab(tabIndex, true, true);
                }
            }));
            tabContent.add(selectButton, BorderLayout.CENTER);

            // A lone tab gets a close button only when the flag allows it.
            boolean closable = effectiveTabs.size() > 1 || showCloseButtonForSingleTab;
            if (closable) {
                JButton closeButton = createCloseButton(foreground, background, highlight);
                closeButton.addActionListener(e -> runUiAction(() -> {
                    if (callbacks != null) {
                        callbacks.onCloseTab(tabIndex);
                    }
                }));
                tabContent.add(closeButton, BorderLayout.EAST);
            }
            FontMetrics metrics = selectButton.getFontMetrics(selectButton.getFont());
            // Example: a title 50 pixels wide with a close button gives 50 + 24 + 18 = 92, raised
            // to 96. The text width is then 96 - 24 - 18 = 54, so the title fits without cutting.
            int preferredWidth = preferredTabWidth(metrics, tab.title(), closable);
            // Example: a title 200 pixels wide gives 242, clamped to 180, leaving 138 pixels of
            // text, so the title is ellipsized. The floor of 24 pixels keeps a sliver of text even
            // if the constants change.
            int textWidth = Math.max(24, preferredWidth - (TAB_HORIZONTAL_PADDING * 2) - (closable ? TAB_CLOSE_SPACE : 0));
            selectButton.setText(ellipsizeTitle(metrics, tab.title(), textWidth));
            // The height is the content's height plus the accent strip, and it is measured after
            // the close button is added.
            Dimension preferredSize = new Dimension(preferredWidth, tabContent.getPreferredSize().height + TAB_ACCENT_HEIGHT);

            JPanel accent = new JPanel();
            accent.setOpaque(true);
            accent.setBackground(accentColor);
            accent.setPreferredSize(new Dimension(preferredWidth, TAB_ACCENT_HEIGHT));
            // Installed on all three layers, so a press anywhere in the tab outside the buttons
            // selects it.
            installTabSelection(tabItem, tabIndex, callbacks);
            installTabSelection(tabContent, tabIndex, callbacks);
            installTabSelection(accent, tabIndex, callbacks);
            installTabHeaderPopup(tabItem, callbacks);
            installTabHeaderPopup(tabContent, callbacks);
            installTabHeaderPopup(accent, callbacks);
            tabItem.add(tabContent, BorderLayout.CENTER);
            tabItem.add(accent, BorderLayout.SOUTH);
            tabItem.setPreferredSize(preferredSize);
            // The maximum size is set equal to the preferred size so the BoxLayout does not
            // stretch tabs to fill spare width.
            tabItem.setMaximumSize(preferredSize);
            tabStrip.add(tabItem);
            if (index < effectiveTabs.size() - 1) {
                tabStrip.add(Box.createHorizontalStrut(TAB_GAP));
            }
        }
        tabStrip.revalidate();
        tabStrip.repaint();
        tabHeader.revalidate();
        tabHeader.repaint();
        // The button stays hidden while the header is hidden, even when showNewTabButton is true.
        newTabButton.setVisible(showNewTabButton && tabHeader.isVisible());
        // Deferred because the new tab panels have no bounds until the layout pass that the
        // revalidate calls above schedule.
        ensureActiveTabVisibleLater(activeTabIndex);
        updateOverflowControlsVisibility();
        if (headerVisibilityChanged || preferredHeaderVisibilityChanged) {
            visibilityChangeListener.run();
        }
    }

    private void configureLayout() {
        tabStrip.setLayout(new javax.swing.BoxLayout(tabStrip, javax.swing.BoxLayout.X_AXIS));
        tabStrip.setOpaque(false);
        tabScrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Both scroll bars are off and wheel scrolling is disabled, so the view moves only by the
        // arrow buttons or by scrollRectToVisible.
        tabScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        tabScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        tabScrollPane.setWheelScrollingEnabled(false);
        tabScrollPane.setOpaque(false);
        tabScrollPane.getViewport().setOpaque(false);
        tabHeader.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        tabHeader.add(tabScrollPane, BorderLayout.CENTER);
        // These containers get null callbacks, so a popup opened on them uses the last rebuild's
        // callbacks at the time of the click.
        installTabHeaderPopup(tabHeader, null);
        installTabHeaderPopup(tabStrip, null);
        installTabHeaderPopup(tabScrollPane.getViewport(), null);

        configureHeaderButton(scrollLeftButton, 6);
        // The left button passes a negative step, and scrollTabViewport clamps the result to the
        // scrollable range.
        scrollLeftButton.addActionListener(e -> scrollTabViewport(-TAB_SCROLL_STEP));
        configureHeaderButton(scrollRightButton, 6);
        scrollRightButton.addActionListener(e -> scrollTabViewport(TAB_SCROLL_STEP));
        configureHeaderButton(newTabButton, 8);
        newTabButton.addActionListener(e -> runUiAction(() -> {
            Callbacks callbacks = (Callbacks) newTabButton.getClientProperty(Callbacks.class);
            if (callbacks != null) {
                callbacks.onOpenNewTab();
            }
        }));

        tabHeaderControls.setOpaque(false);
        tabHeaderControls.setLayout(new javax.swing.BoxLayout(tabHeaderControls, javax.swing.BoxLayout.X_AXIS));
        tabHeaderControls.add(scrollLeftButton);
        tabHeaderControls.add(Box.createHorizontalStrut(4));
        tabHeaderControls.add(scrollRightButton);
        tabHeaderControls.add(Box.createHorizontalStrut(4));
        tabHeaderControls.add(newTabButton);
        tabHeader.add(tabHeaderControls, BorderLayout.EAST);

        JViewport viewport = tabScrollPane.getViewport();
        // The viewport position, the scroll pane size and the strip size can each change on their
        // own, and any change can show or hide an arrow, so all three are watched.
        viewport.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                updateOverflowControlsVisibility();
            }
        });
        tabScrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                updateOverflowControlsVisibility();
            }
        });
        tabStrip.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                updateOverflowControlsVisibility();
            }
        });
        layoutConfigured = true;
    }

    /**
     * The header is made opaque so the chosen surface colour fills the area around the tabs.
     */
    private void applyHeaderColors(Color header, Color foreground) {
        tabHeader.setOpaque(true);
        tabHeader.setBackground(header);
        tabHeader.setForeground(foreground);
        tabHeaderControls.setBackground(header);
        tabHeaderControls.setForeground(foreground);
        tabScrollPane.setBackground(header);
        tabScrollPane.setForeground(foreground);
        tabScrollPane.getViewport().setBackground(header);
        tabStrip.setBackground(header);
        scrollLeftButton.setForeground(foreground);
        scrollRightButton.setForeground(foreground);
        newTabButton.setForeground(foreground);
    }

    private void refreshTabsAfterUiUpdate() {
        // updateUI can fire from the header's constructor, before the layout exists
        if (!layoutConfigured || lastTabs == null) {
            return;
        }
        // Deferred so that rendering happens after the current updateUI or setColors call has
        // returned. The checks are repeated because state may change before the task runs.
        SwingUtilities.invokeLater(() -> {
            if (layoutConfigured && lastTabs != null) {
                renderTabs(lastTabs, lastActiveTabIndex, lastHostActive, lastCallbacks);
            }
        });
    }

    private void configureHeaderButton(JButton button, int horizontalMargin) {
        button.setFocusable(false);
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorder(BorderFactory.createEmptyBorder());
        // Only the horizontal margin differs between the arrow buttons and the new-tab button.
        button.setMargin(new Insets(2, horizontalMargin, 2, horizontalMargin));
    }

    private JScrollPane createTabScrollPane() {
        // The preferred and minimum widths are reported as zero, so the BorderLayout centre takes
        // only the space left over by the controls. Wide tab rows then scroll instead of pushing
        // the controls out of view.
        return new JScrollPane(tabStrip) {
            @Override
            public Dimension getPreferredSize() {
                return clampHeaderWidth(super.getPreferredSize());
            }

            @Override
            public Dimension getMinimumSize() {
                return clampHeaderWidth(super.getMinimumSize());
            }

            private Dimension clampHeaderWidth(Dimension size) {
                if (size == null) {
                    return new Dimension(0, 0);
                }
                return new Dimension(0, size.height);
            }
        };
    }

    private JButton createCloseButton(Color foreground, Color background, Color highlight) {
        // Hover and pressed fills are the tab background mixed with 22 and 34 percent of the
        // highlight.
        Color hoverBackground = blend(background, highlight, 0.22F);
        Color pressedBackground = blend(background, highlight, 0.34F);
        JButton closeButton = new JButton("×") {
            @Override
            protected void paintComponent(Graphics graphics) {
                // Works on a copy of the graphics context and disposes it, so the antialiasing and
                // stroke settings do not reach other painting.
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                ButtonModel model = getModel();
                int centerX = getWidth() / 2;
                int centerY = getHeight() / 2;
                if (model.isRollover() || model.isPressed() || model.isArmed()) {
                    // On the 18-pixel button the circle is 18 - 2 = 16 pixels wide. A smaller
                    // button still gets at least 10.
                    int diameter = Math.max(10, Math.min(getWidth(), getHeight()) - 2);
                    int x = centerX - diameter / 2;
                    int y = centerY - diameter / 2;
                    g2.setColor(model.isPressed() || model.isArmed() ? pressedBackground : hoverBackground);
                    g2.fillOval(x, y, diameter, diameter);
                }
                g2.setColor(getForeground());
                g2.setStroke(new BasicStroke(1.5F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Each arm of the cross reaches 3 pixels from the centre, drawing a 6-pixel X
                // whatever the button size.
                int half = 3;
                g2.drawLine(centerX - half, centerY - half, centerX + half, centerY + half);
                g2.drawLine(centerX - half, centerY + half, centerX + half, centerY - half);
                g2.dispose();
            }
        };
        closeButton.setFocusable(false);
        closeButton.setOpaque(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setBorder(BorderFactory.createEmptyBorder());
        closeButton.setForeground(foreground);
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.setRolloverEnabled(true);
        closeButton.setPreferredSize(new Dimension(TAB_CLOSE_BUTTON_SIZE, TAB_CLOSE_BUTTON_SIZE));
        // Setting the minimum equal to the preferred size keeps the BorderLayout from shrinking
        // the button below 18 by 18.
        closeButton.setMinimumSize(closeButton.getPreferredSize());
        return closeButton;
    }

    /**
     * Returns whether the value changed, and records the new value as it does so.
     */
    private boolean updatePreferredTabHeaderVisibility(List<Tab> tabs) {
        boolean preferredVisible = tabs.size() > 1;
        boolean changed = preferredHeaderVisible != preferredVisible;
        preferredHeaderVisible = preferredVisible;
        return changed;
    }

    private boolean updateTabHeaderVisibility(List<Tab> tabs) {
        // With force on and a single tab, the header shows while the preferred visibility stays
        // false.
        boolean visible = tabs.size() > 1 || forceHeaderVisible;
        boolean previousVisible = tabHeader.isVisible();
        tabHeader.setVisible(visible);
        tabHeaderControls.setVisible(visible);
        if (!visible) {
            // Resetting the view to the left edge means a header shown again later starts at the
            // first tab.
            tabScrollPane.getViewport().setViewPosition(new Point(0, 0));
        }
        return previousVisible != visible;
    }

    private void ensureActiveTabVisibleLater(int activeTabIndex) {
        SwingUtilities.invokeLater(() -> ensureActiveTabVisible(activeTabIndex));
    }

    private void ensureActiveTabVisible(int activeTabIndex) {
        Component selectedTab = tabComponentAt(activeTabIndex);
        // A negative or out-of-range index scrolls nothing, though the arrow state is still
        // refreshed.
        if (selectedTab == null) {
            updateOverflowControlsVisibility();
            return;
        }
        Rectangle bounds = selectedTab.getBounds();
        // Zero-sized bounds mean layout has not run yet, so scrolling is skipped to avoid jumping
        // to the origin.
        if (bounds.width > 0 && bounds.height > 0) {
            tabStrip.scrollRectToVisible(bounds);
        }
        updateOverflowControlsVisibility();
    }

    private void scrollTabViewport(int deltaX) {
        JViewport viewport = tabScrollPane.getViewport();
        if (viewport == null) {
            return;
        }
        Point viewPosition = viewport.getViewPosition();
        // Example: a 1000-pixel strip in a 400-pixel viewport gives maxX 600. From x = 520 a right
        // step of 132 would reach 652 and is clamped to 600.
        int maxX = Math.max(0, tabStrip.getWidth() - viewport.getExtentSize().width);
        int nextX = Math.max(0, Math.min(maxX, viewPosition.x + deltaX));
        // At either end the step changes nothing, so there is no extra repositioning or arrow
        // update.
        if (nextX == viewPosition.x) {
            return;
        }
        viewport.setViewPosition(new Point(nextX, viewPosition.y));
        updateOverflowControlsVisibility();
    }

    private void updateOverflowControlsVisibility() {
        boolean headerVisible = tabHeader.isVisible();
        if (!headerVisible) {
            scrollLeftButton.setVisible(false);
            scrollRightButton.setVisible(false);
            return;
        }
        JViewport viewport = tabScrollPane.getViewport();
        if (viewport == null) {
            scrollLeftButton.setVisible(false);
            scrollRightButton.setVisible(false);
            return;
        }
        int extentWidth = viewport.getExtentSize().width;
        // Before the viewport is laid out its extent can be zero, so the scroll pane's own width
        // is used instead.
        if (extentWidth <= 0) {
            extentWidth = tabScrollPane.getWidth();
        }
        int viewWidth = tabStrip.getPreferredSize().width;
        // Overflow requires the strip to be more than one pixel wider than the extent. Example:
        // with an extent of 400, a 401-pixel strip does not overflow and a 402-pixel one does.
        boolean overflowing = extentWidth > 0 && viewWidth > extentWidth + 1;
        int viewX = viewport.getViewPosition().x;
        int maxX = Math.max(0, viewWidth - extentWidth);
        // Each arrow shows only while there is room to scroll in its direction, so at the left
        // edge only the right arrow appears.
        scrollLeftButton.setVisible(overflowing && viewX > 0);
        scrollRightButton.setVisible(overflowing && viewX < maxX);
    }

    private void installTabHeaderPopup(Component component, Callbacks callbacks) {
        if (component == null) {
            return;
        }
        // Both press and release are checked because the popup trigger comes with either one,
        // depending on the platform.
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                maybeShowTabPopup(event, callbacks);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                maybeShowTabPopup(event, callbacks);
            }
        });
    }

    private void installTabSelection(Component component, int tabIndex, Callbacks callbacks) {
        if (component == null) {
            return;
        }
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                maybeSelectTab(event, tabIndex, callbacks);
            }
        });
    }

    private void maybeSelectTab(MouseEvent event, int tabIndex, Callbacks callbacks) {
        // Presses that are consumed, popup triggers, or made with Control held never select. Only
        // the left button selects.
        if (callbacks == null || event == null || event.isConsumed() || event.isPopupTrigger() || event.isControlDown()) {
            return;
        }
        if (SwingUtilities.isLeftMouseButton(event)) {
            // The press handler always passes true for both flags, just as the title button's
            // action does.
            runUiAction(() -> callbacks.onSelectTab(tabIndex, true, true));
        }
    }

    private void maybeShowTabPopup(MouseEvent event, Callbacks componentCallbacks) {
        // Listeners on the header containers pass null and get the snapshot callbacks. Listeners
        // on tab panels pass the callbacks captured at render time.
        Callbacks callbacks = componentCallbacks == null ? lastCallbacks : componentCallbacks;
        // No popup appears while the header is hidden or before any callbacks are known.
        if (callbacks == null || event == null || !event.isPopupTrigger() || !tabHeader.isVisible()) {
            return;
        }
        JPopupMenu popupMenu = new JPopupMenu();
        // The popup is handed the callbacks' focus-restore target as a method reference, so it is
        // read when needed rather than now.
        FocusSupport.installPopupFocus(popupMenu, callbacks::focusRestoreTarget);
        JMenuItem newTabItem = new JMenuItem(I18n.tr("menu.new_tab"));
        newTabItem.addActionListener(e -> runUiAction(callbacks::onOpenNewTab));
        popupMenu.add(newTabItem);
        // The reconnect item is added only when the callbacks allow it. The close item is always
        // present but disabled when closing is not allowed.
        if (callbacks.canReconnectCurrentTab()) {
            JMenuItem reconnectTabItem = new JMenuItem(I18n.tr("menu.reconnect_tab"));
            reconnectTabItem.addActionListener(e -> runUiAction(callbacks::onReconnectCurrentTab));
            popupMenu.add(reconnectTabItem);
        }
        JMenuItem closeTabItem = new JMenuItem(I18n.tr("menu.close_tab"));
        closeTabItem.setEnabled(callbacks.canCloseCurrentTab());
        closeTabItem.addActionListener(e -> runUiAction(callbacks::onCloseCurrentTab));
        popupMenu.add(closeTabItem);
        popupMenu.show(event.getComponent(), event.getX(), event.getY());
    }

    private Component tabComponentAt(int activeTabIndex) {
        if (activeTabIndex < 0) {
            return null;
        }
        // tabs alternate with gap struts in the strip
        int componentIndex = activeTabIndex * 2;
        Component[] components = tabStrip.getComponents();
        if (componentIndex < 0 || componentIndex >= components.length) {
            return null;
        }
        return components[componentIndex];
    }

    private void runUiAction(Runnable action) {
        Consumer<Runnable> runner = uiActionRunner == null ? Runnable::run : uiActionRunner;
        // A null action becomes a no-op, so the runner always receives a runnable.
        runner.accept(action == null ? () -> {
        } : action);
    }

    private static int preferredTabWidth(FontMetrics metrics, String title, boolean closable) {
        // Null metrics or a null title count as zero text width, so the result falls to the
        // 96-pixel minimum.
        int contentWidth = (metrics == null ? 0 : metrics.stringWidth(title == null ? "" : title))
                + (TAB_HORIZONTAL_PADDING * 2)
                + (closable ? TAB_CLOSE_SPACE : 0);
        return Math.max(MIN_TAB_WIDTH, Math.min(MAX_TAB_WIDTH, contentWidth));
    }

    private static String ellipsizeTitle(FontMetrics metrics, String title, int availableWidth) {
        // Blank or unmeasurable titles become the ellipsis alone.
        if (metrics == null || title == null || title.isBlank()) {
            return DEFAULT_TAB_TITLE;
        }
        if (metrics.stringWidth(title) <= availableWidth) {
            return title;
        }
        String ellipsis = DEFAULT_TAB_TITLE;
        int ellipsisWidth = metrics.stringWidth(ellipsis);
        int end = title.length();
        // Removes one character at a time until the prefix plus the ellipsis fits. Each pass
        // measures the string again, so the cost grows with the square of the title length.
        while (end > 1 && metrics.stringWidth(title.substring(0, end)) + ellipsisWidth > availableWidth) {
            end--;
        }
        // When not even the first character fits with the ellipsis, only the ellipsis is shown.
        if (end <= 1) {
            return ellipsis;
        }
        return title.substring(0, end) + ellipsis;
    }

    /**
     * A per-channel linear mix: alpha 0 returns base and 1 returns accent, with alpha clamped into
     * that range. Example: black and (200, 100, 0) at 0.3 give (60, 30, 0). The result is always
     * opaque, and a null on one side returns the other.
     */
    private static Color blend(Color base, Color accent, float alpha) {
        if (base == null) {
            return accent;
        }
        if (accent == null) {
            return base;
        }
        float clampedAlpha = Math.max(0.0F, Math.min(1.0F, alpha));
        float baseWeight = 1.0F - clampedAlpha;
        return new Color(
                Math.round(base.getRed() * baseWeight + accent.getRed() * clampedAlpha),
                Math.round(base.getGreen() * baseWeight + accent.getGreen() * clampedAlpha),
                Math.round(base.getBlue() * baseWeight + accent.getBlue() * clampedAlpha)
        );
    }

    private static Color soften(Color color, Color reference, float alpha) {
        // Note the argument swap: alpha here is the share kept from color, with the rest taken
        // from reference. A null reference returns the color itself.
        return blend(reference == null ? color : reference, color, alpha);
    }

    /**
     * Used for look-and-feel keys that a given theme may not define.
     */
    private static Color resolveColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    private static Color color(String hex, String fallback) {
        try {
            // Any runtime exception from decoding, such as a malformed string, falls back to the
            // literal given by the caller.
            return Color.decode(hex);
        } catch (RuntimeException ex) {
            return Color.decode(fallback);
        }
    }

    public record Tab(String title, String tooltip) {
        public Tab {
            // Blank or null titles become the ellipsis text, so a tab never has an empty label.
            title = title == null || title.isBlank() ? DEFAULT_TAB_TITLE : title;
        }
    }

    /**
     * Implemented by the owner of the strip. The strip only calls these methods, inside the UI
     * action runner, and never changes tab state itself.
     */
    public interface Callbacks {
        /**
         * Every call from the strip passes true for both flags.
         */
        void onSelectTab(int tabIndex, boolean connectIfNeeded, boolean focusActiveTab);

        void onCloseTab(int tabIndex);

        void onOpenNewTab();

        void onCloseCurrentTab();

        boolean canCloseCurrentTab();

        /**
         * The default no-op, paired with the false default below, keeps the reconnect item out of
         * the popup.
         */
        default void onReconnectCurrentTab() {
        }

        default boolean canReconnectCurrentTab() {
            return false;
        }

        /**
         * Handed to the popup's focus support when a context menu opens.
         */
        Component focusRestoreTarget();
    }
}
