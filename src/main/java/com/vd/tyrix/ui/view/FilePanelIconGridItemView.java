/*
 * Shows file items as a wrapping grid of fixed-size cells in a JList, each cell a preview image
 * above a centered name of at most two lines. The list keeps no selection of its own: its
 * selection model drops interval changes, and the renderer asks the supplied predicates and
 * suppliers for the selected, current and active state. Thumbnails come from the provider, and
 * when one finishes loading its callback finds the item by stable key and repaints only that cell.
 * setVisibleItems notifies the provider and then refills the model, and the paging and row steps
 * come from how many cells fit in the visible area.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.TransferHandler;

final class FilePanelIconGridItemView implements FilePanelItemView {
    /**
     * Cells have a fixed size, so columnsPerRow and visibleRows can find the grid shape by
     * dividing the visible area by these values.
     */
    private static final int CELL_WIDTH = 132;
    private static final int CELL_HEIGHT = 122;
    private static final int PREVIEW_SIZE = 72;
    /**
     * Fallback file-type icons smaller than this are scaled up toward it, while thumbnails are
     * only ever shrunk.
     */
    private static final int FALLBACK_ICON_SIZE = 42;
    /**
     * Preferred height of the name strip under the preview; the name label gets no preferred width
     * of its own, so BorderLayout stretches it to the cell width.
     */
    private static final int NAME_HEIGHT = 34;

    private final DefaultListModel<FileItem> model = new DefaultListModel<>();
    private final JList<FileItem> list = new JList<>(model);
    private final FilePanelAppearanceSupport appearanceSupport;
    private final ThumbnailProvider thumbnailProvider;

    FilePanelIconGridItemView(FilePanelAppearanceSupport appearanceSupport,
                              ThumbnailProvider thumbnailProvider,
                              IntPredicate explicitlySelectedPredicate,
                              IntPredicate currentIndexPredicate,
                              BooleanSupplier activeSupplier,
                              BooleanSupplier pendingSelectionSupplier) {
        this.appearanceSupport = appearanceSupport == null ? new FilePanelAppearanceSupport() : appearanceSupport;
        // This no-op provider returns null for every item, so every cell falls back to the
        // enlarged file-type icon.
        this.thumbnailProvider = thumbnailProvider == null ? ((item, maxWidth, maxHeight, loadedCallback) -> null) : thumbnailProvider;
        this.list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, a row count of -1 lets the list's visible width decide how many
        // cells go on each row.
        this.list.setVisibleRowCount(-1);
        this.list.setFixedCellWidth(CELL_WIDTH);
        this.list.setFixedCellHeight(CELL_HEIGHT);
        // Because intervals are dropped, the list's isSelected flag does not drive the look of a
        // cell; highlighting comes only from the panel's predicates in the renderer.
        this.list.setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {
                // Selection is tracked by the panel; selection intervals set on the list are ignored.
            }
        });
        this.list.setCellRenderer(new IconGridCellRenderer(
                explicitlySelectedPredicate,
                currentIndexPredicate,
                activeSupplier == null ? () -> false : activeSupplier,
                pendingSelectionSupplier == null ? () -> false : pendingSelectionSupplier));
        // The list starts out unable to take focus, and setActive turns this on and off.
        this.list.setFocusable(false);
        this.list.setRequestFocusEnabled(false);
        // JList throws HeadlessException when drag is enabled in a headless environment, so drag
        // stays off there.
        this.list.setDragEnabled(!GraphicsEnvironment.isHeadless());
        // DropMode.ON makes the drop location name an existing cell, which dropViewIndex then
        // bounds-checks.
        this.list.setDropMode(DropMode.ON);
        // Tab and Shift+Tab reach the list as ordinary key events instead of moving focus.
        this.list.setFocusTraversalKeysEnabled(false);
    }

    @Override
    public JComponent component() {
        return list;
    }

    @Override
    public int itemCount() {
        return model.size();
    }

    @Override
    public FileItem itemAtViewIndex(int viewIndex) {
        return viewIndex >= 0 && viewIndex < model.size() ? model.get(viewIndex) : null;
    }

    @Override
    public int findViewIndexByStableKey(String stableKey) {
        if (stableKey == null) {
            return -1;
        }
        for (int i = 0; i < model.size(); i++) {
            FileItem item = model.get(i);
            if (item != null && stableKey.equals(item.stableKey())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int viewIndexAtPoint(Point point) {
        if (point == null) {
            return -1;
        }
        // locationToIndex returns the nearest cell even for empty space, such as the area to the
        // right of the last cell on a partial row, so the bounds check below turns such points
        // into -1.
        int index = list.locationToIndex(point);
        if (index < 0) {
            return -1;
        }
        Rectangle bounds = list.getCellBounds(index, index);
        return bounds != null && bounds.contains(point) ? index : -1;
    }

    @Override
    public int dropViewIndex(TransferHandler.TransferSupport support) {
        // Only JList drop locations are handled, and any index outside the model, such as a drop
        // past the last item, gives -1.
        if (support == null || !(support.getDropLocation() instanceof JList.DropLocation dropLocation)) {
            return -1;
        }
        int index = dropLocation.getIndex();
        return index >= 0 && index < model.size() ? index : -1;
    }

    @Override
    public int pageStep() {
        // Example: a 540x400 viewport gives 540/132 = 4 columns and 400/122 = 3 rows, so a page
        // moves 12 items; the max keeps a page at least one row.
        return Math.max(columnsPerRow(), columnsPerRow() * visibleRows());
    }

    @Override
    public int verticalStep() {
        // Moving one row up or down skips a whole row of columns.
        return columnsPerRow();
    }

    @Override
    public int horizontalStep() {
        return 1;
    }

    @Override
    public List<FileItem> visibleItems() {
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            FileItem item = model.get(i);
            if (item != null) {
                items.add(item);
            }
        }
        // Null entries are skipped, and the result is an unmodifiable copy.
        return List.copyOf(items);
    }

    void setVisibleItems(List<FileItem> items, PanelLocation location) {
        // The provider hears about the new items before the model is cleared, even when items is
        // null.
        thumbnailProvider.visibleItemsChanged(items, location);
        model.clear();
        if (items == null) {
            return;
        }
        // Null entries are skipped, so the model never holds null.
        for (FileItem item : items) {
            if (item != null) {
                model.addElement(item);
            }
        }
    }

    @Override
    public void scrollToViewIndex(int viewIndex) {
        if (viewIndex >= 0 && viewIndex < model.size()) {
            list.ensureIndexIsVisible(viewIndex);
        }
    }

    @Override
    public void repaintViewIndex(int viewIndex) {
        if (viewIndex < 0 || viewIndex >= model.size()) {
            return;
        }
        // Only this cell's rectangle is repainted, not the whole grid.
        Rectangle bounds = list.getCellBounds(viewIndex, viewIndex);
        if (bounds != null) {
            list.repaint(bounds);
        }
    }

    @Override
    public void repaintView() {
        list.repaint();
    }

    @Override
    public void setActive(boolean active) {
        // Focus is allowed only while the panel is active.
        list.setFocusable(active);
        list.setRequestFocusEnabled(active);
    }

    void setTransferHandler(TransferHandler transferHandler) {
        list.setTransferHandler(transferHandler);
    }

    /**
     * Prefers the list's visible width, falls back to the viewport's extent when the list has not
     * been laid out, and returns 1 when neither width is known.
     */
    private int columnsPerRow() {
        int cellWidth = Math.max(1, list.getFixedCellWidth());
        int extentWidth = Math.max(0, list.getVisibleRect().width);
        if (extentWidth <= 0 && list.getParent() instanceof JViewport viewport) {
            extentWidth = Math.max(0, viewport.getExtentSize().width);
        }
        if (extentWidth <= 0) {
            return 1;
        }
        return Math.max(1, extentWidth / cellWidth);
    }

    private int visibleRows() {
        int cellHeight = Math.max(1, list.getFixedCellHeight());
        int extentHeight = Math.max(0, list.getVisibleRect().height);
        if (extentHeight <= 0 && list.getParent() instanceof JViewport viewport) {
            extentHeight = Math.max(0, viewport.getExtentSize().height);
        }
        if (extentHeight <= 0) {
            // When no height is known yet, a default of three rows is assumed.
            return 3;
        }
        return Math.max(1, extentHeight / cellHeight);
    }

    private Icon previewIcon(FileItem item) {
        // The callback holds the stable key rather than an index, so a thumbnail that arrives late
        // repaints the item wherever it now sits, or nothing if it has gone.
        Icon thumbnail = thumbnailProvider.thumbnailFor(
                item,
                PREVIEW_SIZE,
                PREVIEW_SIZE,
                () -> repaintStableKey(item == null ? null : item.stableKey()));
        if (thumbnail != null) {
            // A thumbnail is only ever shrunk to fit; the file-type fallback is also allowed to
            // grow toward FALLBACK_ICON_SIZE.
            return new PreviewIcon(thumbnail, PREVIEW_SIZE, PREVIEW_SIZE, false);
        }
        return new PreviewIcon(appearanceSupport.fileTypeIconFor(item), PREVIEW_SIZE, PREVIEW_SIZE, true);
    }

    private void repaintStableKey(String stableKey) {
        int viewIndex = findViewIndexByStableKey(stableKey);
        if (viewIndex >= 0) {
            repaintViewIndex(viewIndex);
        }
    }

    @FunctionalInterface
    interface ThumbnailProvider {
        /**
         * Returning null makes the grid fall back to the file-type icon; loadedCallback lets the
         * provider ask for a repaint once a thumbnail is ready later.
         */
        Icon thumbnailFor(FileItem item,
                          int maxWidth,
                          int maxHeight,
                          Runnable loadedCallback);

        /**
         * Does nothing by default; setVisibleItems calls it each time the grid is refilled.
         */
        default void visibleItemsChanged(List<FileItem> items, PanelLocation location) {
        }
    }

    /**
     * A single renderer component is reused for every cell and fully reconfigured on each call, so
     * every property it sets must be set again for each cell.
     */
    private final class IconGridCellRenderer extends JPanel implements ListCellRenderer<FileItem> {
        private final JLabel previewLabel = new JLabel();
        private final CenteredFileNameLabel nameLabel = new CenteredFileNameLabel();
        private final IntPredicate explicitlySelectedPredicate;
        private final IntPredicate currentIndexPredicate;
        private final BooleanSupplier activeSupplier;
        private final BooleanSupplier pendingSelectionSupplier;

        private IconGridCellRenderer(IntPredicate explicitlySelectedPredicate,
                                     IntPredicate currentIndexPredicate,
                                     BooleanSupplier activeSupplier,
                                     BooleanSupplier pendingSelectionSupplier) {
            super(new BorderLayout(0, 4));
            this.explicitlySelectedPredicate = explicitlySelectedPredicate;
            this.currentIndexPredicate = currentIndexPredicate;
            this.activeSupplier = activeSupplier;
            this.pendingSelectionSupplier = pendingSelectionSupplier;
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(7, 6, 6, 6));

            previewLabel.setHorizontalAlignment(JLabel.CENTER);
            previewLabel.setVerticalAlignment(JLabel.CENTER);
            previewLabel.setPreferredSize(new Dimension(PREVIEW_SIZE, PREVIEW_SIZE));

            nameLabel.setPreferredSize(new Dimension(0, NAME_HEIGHT));
            // The name font is one point smaller than the label default, but never below 10.
            nameLabel.setFont(nameLabel.getFont().deriveFont(Math.max(10f, nameLabel.getFont().getSize2D() - 1f)));

            previewLabel.setOpaque(false);
            nameLabel.setOpaque(false);

            add(previewLabel, BorderLayout.CENTER);
            add(nameLabel, BorderLayout.SOUTH);
        }

        @Override
        public Component getListCellRendererComponent(
                JList<? extends FileItem> list,
                FileItem value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
            previewLabel.setIcon(previewIcon(value));
            nameLabel.setFileName(value == null ? "" : value.fileName());
            // The list's isSelected and cellHasFocus are ignored; the active look applies only
            // while the panel is active and no selection is pending.
            appearanceSupport.applyPreparedRendererColors(
                    this,
                    FilePanelIconGridItemView.this.list,
                    index,
                    explicitlySelectedPredicate != null && explicitlySelectedPredicate.test(index),
                    activeSupplier.getAsBoolean() && !pendingSelectionSupplier.getAsBoolean(),
                    currentIndexPredicate != null && currentIndexPredicate.test(index));
            // Copies the foreground set by applyPreparedRendererColors onto both labels so the
            // text and any icon tinting match the cell.
            previewLabel.setForeground(getForeground());
            nameLabel.setForeground(getForeground());
            return this;
        }
    }

    /**
     * Draws the file name itself instead of using JLabel text, so it can wrap and center the name;
     * setText is never called.
     */
    static final class CenteredFileNameLabel extends JLabel {
        private String fileName = "";

        void setFileName(String fileName) {
            this.fileName = fileName == null ? "" : fileName;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            if (fileName.isBlank() || getWidth() <= 0 || getHeight() <= 0) {
                return;
            }

            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setColor(getForeground());
                g2.setFont(getFont());
                FontMetrics metrics = g2.getFontMetrics();
                List<String> lines = wrappedLines(fileName, metrics, getWidth());
                int blockHeight = lines.size() * metrics.getHeight();
                // y is the first baseline; the block is centered vertically, and the max keeps the
                // top line from being clipped when the block is taller than the label.
                int y = Math.max(metrics.getAscent(), (getHeight() - blockHeight) / 2 + metrics.getAscent());
                for (String line : lines) {
                    // A line wider than the label starts at x = 0 rather than at a negative
                    // offset.
                    int x = Math.max(0, (getWidth() - metrics.stringWidth(line)) / 2);
                    g2.drawString(line, x, y);
                    y += metrics.getHeight();
                }
            } finally {
                g2.dispose();
            }
        }

        /**
         * Tries, in order, the most balanced split at a natural break, then the most balanced
         * split anywhere, then the longest prefix that fits; the result has at most two lines, and
         * only the second is shortened with an ellipsis.
         */
        static List<String> wrappedLines(String value, FontMetrics metrics, int maxWidth) {
            if (value == null || value.isBlank() || metrics == null || maxWidth <= 0) {
                return List.of();
            }
            if (metrics.stringWidth(value) <= maxWidth) {
                return List.of(value);
            }

            int split = balancedSplit(value, metrics, maxWidth, true);
            if (split < 0) {
                split = balancedSplit(value, metrics, maxWidth, false);
            }
            if (split < 0) {
                split = largestFittingPrefix(value, metrics, maxWidth);
            }
            // largestFittingPrefix returns 0 when even the first character is too wide, and then
            // the whole name becomes one ellipsized line.
            if (split <= 0 || split >= value.length()) {
                return List.of(ellipsize(value, metrics, maxWidth));
            }

            String first = value.substring(0, split).stripTrailing();
            String second = value.substring(split).stripLeading();
            return List.of(first, ellipsize(second, metrics, maxWidth));
        }

        private static int balancedSplit(
                String value,
                FontMetrics metrics,
                int maxWidth,
                boolean naturalBreakOnly) {
            // Among the split points where both trimmed halves fit, keeps the one whose widths
            // differ least; on a tie the earlier split wins because the comparison is strict.
            int bestSplit = -1;
            int bestDifference = Integer.MAX_VALUE;
            for (int i = 1; i < value.length(); i++) {
                if (naturalBreakOnly && !isNaturalBreak(value, i)) {
                    continue;
                }
                String first = value.substring(0, i).stripTrailing();
                String second = value.substring(i).stripLeading();
                int firstWidth = metrics.stringWidth(first);
                int secondWidth = metrics.stringWidth(second);
                if (first.isEmpty() || second.isEmpty() || firstWidth > maxWidth || secondWidth > maxWidth) {
                    continue;
                }
                int difference = Math.abs(firstWidth - secondWidth);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestSplit = i;
                }
            }
            return bestSplit;
        }

        /**
         * A break is allowed next to whitespace or right after '-', '_' or '.'; for example,
         * "photo_2.png" may split after "_" or after ".".
         */
        private static boolean isNaturalBreak(String value, int split) {
            char before = value.charAt(split - 1);
            char after = value.charAt(split);
            return Character.isWhitespace(before)
                    || Character.isWhitespace(after)
                    || before == '-'
                    || before == '_'
                    || before == '.';
        }

        /**
         * Returns the largest i whose prefix fits in maxWidth, or 0 if none does.
         */
        private static int largestFittingPrefix(String value, FontMetrics metrics, int maxWidth) {
            int split = 0;
            for (int i = 1; i < value.length(); i++) {
                if (metrics.stringWidth(value.substring(0, i)) > maxWidth) {
                    break;
                }
                split = i;
            }
            return split;
        }

        /**
         * Grows the prefix one character at a time while it fits in maxWidth minus the ellipsis
         * width; if not even the ellipsis fits, only the ellipsis is returned.
         */
        private static String ellipsize(String value, FontMetrics metrics, int maxWidth) {
            if (metrics.stringWidth(value) <= maxWidth) {
                return value;
            }
            String ellipsis = "…";
            int availableWidth = maxWidth - metrics.stringWidth(ellipsis);
            if (availableWidth <= 0) {
                return ellipsis;
            }
            int end = 0;
            while (end < value.length() && metrics.stringWidth(value.substring(0, end + 1)) <= availableWidth) {
                end++;
            }
            return value.substring(0, end) + ellipsis;
        }
    }

    /**
     * Always reports the fixed preview size, so every cell lays out the same, and paints the
     * delegate scaled and centered inside that box.
     */
    private record PreviewIcon(Icon delegate, int width, int height, boolean enlargeFallback) implements Icon {

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            if (delegate == null) {
                return;
            }

            int sourceWidth = Math.max(1, delegate.getIconWidth());
            int sourceHeight = Math.max(1, delegate.getIconHeight());

            int targetWidth = sourceWidth;
            int targetHeight = sourceHeight;

            // Example: a 16x16 icon gets scale min(42/16, 42/16) = 2.625 and becomes 42x42; icons
            // already at least 42 px keep their size because the scale is floored at 1.
            if (enlargeFallback) {
                double fallbackScale = Math.min(
                        (double) FALLBACK_ICON_SIZE / sourceWidth,
                        (double) FALLBACK_ICON_SIZE / sourceHeight);
                fallbackScale = Math.max(1d, fallbackScale);
                targetWidth = Math.max(1, (int) Math.round(sourceWidth * fallbackScale));
                targetHeight = Math.max(1, (int) Math.round(sourceHeight * fallbackScale));
            }

            // Only ever shrinks: a 144x96 thumbnail gets scale min(72/144, 72/96) = 0.5 and
            // becomes 72x48, drawn 12 px down from the top of the box.
            double fitScale = Math.min(
                    (double) width / targetWidth,
                    (double) height / targetHeight);
            fitScale = Math.min(1d, fitScale);
            targetWidth = Math.max(1, (int) Math.round(targetWidth * fitScale));
            targetHeight = Math.max(1, (int) Math.round(targetHeight * fitScale));

            int targetX = x + Math.max(0, (width - targetWidth) / 2);
            int targetY = y + Math.max(0, (height - targetHeight) / 2);

            // Icons whose size does not change are painted directly, with no buffer.
            if (targetWidth == sourceWidth && targetHeight == sourceHeight) {
                delegate.paintIcon(component, graphics, targetX, targetY);
                return;
            }

            // Otherwise the icon is painted at its own size into an ARGB buffer, and the buffer is
            // drawn scaled with bilinear interpolation.
            BufferedImage image = new BufferedImage(sourceWidth, sourceHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            Graphics2D imageGraphics = image.createGraphics();
            try {
                delegate.paintIcon(component, imageGraphics, 0, 0);
            } finally {
                imageGraphics.dispose();
            }

            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(image, targetX, targetY, targetWidth, targetHeight, null);
            } finally {
                g2.dispose();
            }
        }
    }
}
