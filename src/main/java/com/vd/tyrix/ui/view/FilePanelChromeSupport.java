/*
 * Builds the Swing bars around a file panel. The top bar holds the path field in the centre and
 * optional trailing controls on the right. The bottom status bar holds summary and quick-filter
 * labels on the left and storage info on the right. The trailing controls use a private layout
 * manager that right-aligns visible children in one row but sizes its height from all children, so
 * hiding a control shifts the others without changing the bar's height.
 */
package com.vd.tyrix.ui.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class FilePanelChromeSupport {

    private static final int TOP_BAR_TRAILING_HORIZONTAL_GAP = 4;
    private static final int TOP_BAR_TRAILING_VERTICAL_GAP = 0;

    /**
     * With a null trailing component only the path field is added, and it fills the whole width.
     */
    JPanel createTopBar(JComponent pathField, JComponent trailingComponent) {
        JPanel panel = new JPanel(new BorderLayout(4, 0));
        panel.add(pathField, BorderLayout.CENTER);
        if (trailingComponent != null) {
            panel.add(trailingComponent, BorderLayout.EAST);
        }
        return panel;
    }

    /**
     * Null entries and a null array are skipped, so callers may pass absent controls. The panel is
     * non-opaque so the top bar's background shows through.
     */
    JPanel createTopBarTrailing(JComponent... components) {
        JPanel panel = new JPanel(new StableTrailingLayout(TOP_BAR_TRAILING_HORIZONTAL_GAP, TOP_BAR_TRAILING_VERTICAL_GAP));
        panel.setOpaque(false);
        if (components == null) {
            return panel;
        }
        for (JComponent component : components) {
            if (component != null) {
                panel.add(component);
            }
        }
        return panel;
    }

    /**
     * Labels are added without null checks. The left group uses zero gaps so the summary and
     * quick-filter labels sit directly next to each other.
     */
    JPanel createBottomBar(JLabel summaryLabel, JLabel quickFilterLabel, JLabel storageInfoLabel) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(StatusLabelStyle.statusBarBorder());

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(summaryLabel);
        left.add(quickFilterLabel);

        panel.add(left, BorderLayout.WEST);
        panel.add(storageInfoLabel, BorderLayout.EAST);
        return panel;
    }

    /**
     * Places children left to right in add order as one right-aligned row. The add and remove
     * callbacks are empty because every call reads the parent's children directly instead of
     * tracking them.
     */
    private static final class StableTrailingLayout implements java.awt.LayoutManager {
        private final int horizontalGap;
        private final int verticalGap;

        private StableTrailingLayout(int horizontalGap, int verticalGap) {
            this.horizontalGap = Math.max(0, horizontalGap);
            this.verticalGap = Math.max(0, verticalGap);
        }

        @Override
        public void addLayoutComponent(String name, java.awt.Component comp) {
        }

        @Override
        public void removeLayoutComponent(java.awt.Component comp) {
        }

        @Override
        public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
            // Measurement and layout hold the AWT tree lock so the child list cannot change while
            // it is read.
            synchronized (parent.getTreeLock()) {
                return layoutSize(parent, true);
            }
        }

        @Override
        public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
            synchronized (parent.getTreeLock()) {
                return layoutSize(parent, false);
            }
        }

        /**
         * Uses preferred sizes only and never consults the parent's height, so children are not
         * stretched.
         */
        @Override
        public void layoutContainer(java.awt.Container parent) {
            synchronized (parent.getTreeLock()) {
                java.awt.Insets insets = parent.getInsets();
                java.util.List<java.awt.Component> visibleComponents = visibleComponents(parent);
                int rowWidth = rowWidth(visibleComponents, true);
                int anchorHeight = anchorHeight(visibleComponents, true);
                // Right-aligns the row. Example: parent width 200, zero insets, gap 4, visible
                // widths 20 and 30 give rowWidth 54 and x = 200 - 4 - 54 = 142. The children land
                // at 142 and 166, and the second ends at 196, four pixels from the edge.
                int x = parent.getWidth() - insets.right - horizontalGap - rowWidth;
                // When the parent is narrower than the row, x is pinned to the left inset plus the
                // gap, and the excess overflows past the right edge rather than the left.
                x = Math.max(insets.left + horizontalGap, x);
                int y = insets.top + verticalGap;
                for (java.awt.Component component : visibleComponents) {
                    java.awt.Dimension size = component.getPreferredSize();
                    // Centres each child on the height of the last visible child. A child taller
                    // than that anchor gets a negative offset clamped to zero and is top-aligned.
                    // Example: anchor 24 and child 16 give an offset of 4.
                    int componentY = y + Math.max(0, (anchorHeight - size.height) / 2);
                    component.setBounds(x, componentY, size.width, size.height);
                    x += size.width + horizontalGap;
                }
            }
        }

        /**
         * Width counts only visible children, but height comes from every child, hidden ones
         * included, so toggling visibility changes the bar's width but not its height.
         */
        private java.awt.Dimension layoutSize(java.awt.Container parent, boolean preferred) {
            java.awt.Insets insets = parent.getInsets();
            java.util.List<java.awt.Component> visibleComponents = visibleComponents(parent);
            int width = rowWidth(visibleComponents, preferred);
            int height = stableRowHeight(parent, preferred);
            return new java.awt.Dimension(
                    insets.left + insets.right + horizontalGap * 2 + width,
                    insets.top + insets.bottom + verticalGap * 2 + height);
        }

        private java.util.List<java.awt.Component> visibleComponents(java.awt.Container parent) {
            java.util.List<java.awt.Component> components = new java.util.ArrayList<>();
            for (java.awt.Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    components.add(component);
                }
            }
            return components;
        }

        private int rowWidth(java.util.List<java.awt.Component> components, boolean preferred) {
            int width = 0;
            for (java.awt.Component component : components) {
                java.awt.Dimension size = componentSize(component, preferred);
                width += size.width;
            }
            // Gaps go only between children, so a single child adds none; the two outer gaps are
            // added separately.
            if (components.size() > 1) {
                width += horizontalGap * (components.size() - 1);
            }
            return width;
        }

        /**
         * With no children the height is 0, and the bar collapses to its insets plus two vertical
         * gaps.
         */
        private int stableRowHeight(java.awt.Container parent, boolean preferred) {
            int height = 0;
            for (java.awt.Component component : parent.getComponents()) {
                java.awt.Dimension size = componentSize(component, preferred);
                height = Math.max(height, size.height);
            }
            return height;
        }

        private int anchorHeight(java.util.List<java.awt.Component> components, boolean preferred) {
            if (components.isEmpty()) {
                return 0;
            }
            // The last visible child is the vertical anchor; an empty row yields 0, with nothing
            // to place.
            java.awt.Component anchor = components.get(components.size() - 1);
            return componentSize(anchor, preferred).height;
        }

        private java.awt.Dimension componentSize(java.awt.Component component, boolean preferred) {
            return preferred ? component.getPreferredSize() : component.getMinimumSize();
        }
    }
}
