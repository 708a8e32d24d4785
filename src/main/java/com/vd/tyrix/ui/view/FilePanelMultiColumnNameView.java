/*
 * Shows the panel's file items as names in fixed-width columns of one JList that fill top to
 * bottom, then left to right. setVisibleItems loads the model, and each view index is simply the
 * model index, so lookups, scrolling and repaints all check that range first. Highlighting for
 * selection, the cursor and the active state comes from the predicates and suppliers given to the
 * constructor and is applied in the renderer. Swing's own list selection is set aside for that
 * reason. Page and horizontal moves step by the number of rows that fit in one column.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.TransferHandler;

/**
 * Fixed-width multi-column file-panel view backend.
 *
 * <p>Notes:
 *   <li>this backend uses one Swing <code>JList</code> with vertical layout wrap</li>
 *   <li>the list fills columns top-to-bottom and left-to-right for table-like horizontal scrolling</li>
 *   <li>this remains UI-only and does not own provider/browser state</li>
 * </p>
 */
final class FilePanelMultiColumnNameView implements FilePanelItemView {
    /**
     * Every column has this width, so the number of columns depends only on the item count and the
     * rows per column.
     */
    private static final int CELL_WIDTH = 220;

    private final DefaultListModel<FileItem> model = new DefaultListModel<>();
    private final JList<FileItem> list = new JList<>(model);

    /**
     * The predicates receive view indexes, which are the same as model indexes here; any null
     * predicate or supplier makes its flag false.
     */
    FilePanelMultiColumnNameView(
            FilePanelAppearanceSupport appearanceSupport,
            FilePanelColumnSizingSupport columnSizingSupport,
            IntPredicate explicitlySelectedPredicate,
            IntPredicate currentIndexPredicate,
            BooleanSupplier activeSupplier,
            BooleanSupplier pendingSelectionSupplier
    ) {
        list.setLayoutOrientation(JList.VERTICAL_WRAP);
        // With vertical wrap, a visible row count of zero or less lets Swing fit as many rows into
        // each column as the available height allows.
        list.setVisibleRowCount(0);
        list.setFixedCellWidth(CELL_WIDTH);
        list.setFixedCellHeight(24);
        // setSelectionInterval does nothing here, so selection made through it never reaches
        // Swing's model; highlighting comes only from the renderer.
        list.setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {
                // Selection visuals are owned by the panel model/renderer, not by Swing's built-in list selection.
            }
        });
        list.setCellRenderer(createRenderer(
                appearanceSupport,
                columnSizingSupport,
                explicitlySelectedPredicate,
                currentIndexPredicate,
                activeSupplier,
                pendingSelectionSupplier
        ));
        // The list starts non-focusable; setActive switches focus on and off as the panel gains or
        // loses its active state.
        list.setFocusable(false);
        list.setRequestFocusEnabled(false);
        // Swing throws HeadlessException when drag is enabled in a headless environment, so drag
        // is enabled only when a display exists.
        list.setDragEnabled(!GraphicsEnvironment.isHeadless());
        list.setDropMode(DropMode.ON);
        list.setFocusTraversalKeysEnabled(false);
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
        return viewIndex < 0 || viewIndex >= model.size() ? null : model.get(viewIndex);
    }

    @Override
    public int findViewIndexByStableKey(String stableKey) {
        if (stableKey == null) {
            return -1;
        }
        for (int index = 0; index < model.size(); index++) {
            FileItem item = model.get(index);
            if (item != null && stableKey.equals(item.stableKey())) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public int viewIndexAtPoint(Point point) {
        if (point == null) {
            return -1;
        }
        // locationToIndex returns the nearest cell even for empty space, such as below the last
        // item of a short final column. The bounds check turns such points into -1.
        int index = list.locationToIndex(point);
        if (index < 0) {
            return -1;
        }
        Rectangle bounds = list.getCellBounds(index, index);
        return bounds != null && bounds.contains(point) ? index : -1;
    }

    @Override
    public int dropViewIndex(TransferHandler.TransferSupport support) {
        // Any drop location that is not a list location, or a missing support object, counts as no
        // target row.
        if (support == null || !(support.getDropLocation() instanceof JList.DropLocation dropLocation)) {
            return -1;
        }
        return dropLocation.getIndex();
    }

    @Override
    public int pageStep() {
        return rowsPerColumn();
    }

    @Override
    public int verticalStep() {
        return 1;
    }

    @Override
    public int horizontalStep() {
        // One horizontal step moves one whole column: with 20 rows per column, index 5 becomes
        // index 25 in the next column.
        return rowsPerColumn();
    }

    @Override
    public List<FileItem> visibleItems() {
        List<FileItem> items = new ArrayList<>();
        for (int index = 0; index < model.size(); index++) {
            FileItem item = model.get(index);
            if (item != null) {
                items.add(item);
            }
        }
        // The result is an unmodifiable snapshot, so later model changes do not affect a list
        // already returned.
        return List.copyOf(items);
    }

    void setVisibleItems(List<FileItem> items) {
        // The model is cleared first, so a null list leaves the view empty rather than keeping
        // stale rows; null items are dropped, which shifts the indexes after them.
        model.clear();
        if (items == null) {
            return;
        }
        for (FileItem item : items) {
            if (item != null) {
                model.addElement(item);
            }
        }
    }

    @Override
    public void scrollToViewIndex(int viewIndex) {
        if (viewIndex < 0 || viewIndex >= model.size()) {
            return;
        }
        list.ensureIndexIsVisible(viewIndex);
    }

    @Override
    public void repaintViewIndex(int viewIndex) {
        if (viewIndex < 0 || viewIndex >= model.size()) {
            return;
        }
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
        list.setFocusable(active);
        list.setRequestFocusEnabled(active);
    }

    void setTransferHandler(TransferHandler transferHandler) {
        list.setTransferHandler(transferHandler);
    }

    void setRowHeight(int rowHeight) {
        // Heights below 1 are raised to 1, which keeps the division in rowsPerColumn from ever
        // dividing by zero.
        list.setFixedCellHeight(Math.max(1, rowHeight));
    }

    int rowsPerColumn() {
        // A fixed cell height is used when set; otherwise the font line height is used.
        int rowHeight = Math.max(1, list.getFixedCellHeight() > 0 ? list.getFixedCellHeight() : list.getFontMetrics(list.getFont()).getHeight());
        int extentHeight = Math.max(0, list.getVisibleRect().height);
        // Before the list has been laid out its visible rect can be empty, so the enclosing
        // viewport's extent is tried next.
        if (extentHeight <= 0 && list.getParent() instanceof JViewport viewport) {
            extentHeight = Math.max(0, viewport.getExtentSize().height);
        }
        if (extentHeight <= 0) {
            // Ten rows is used when no height is known yet.
            return 10;
        }
        // For example, a 480-pixel extent with 24-pixel rows gives 20 rows; a 10-pixel extent
        // gives 0, which is raised to 1.
        return Math.max(1, extentHeight / rowHeight);
    }

    private ListCellRenderer<? super FileItem> createRenderer(
            FilePanelAppearanceSupport appearanceSupport,
            FilePanelColumnSizingSupport columnSizingSupport,
            IntPredicate explicitlySelectedPredicate,
            IntPredicate currentIndexPredicate,
            BooleanSupplier activeSupplier,
            BooleanSupplier pendingSelectionSupplier
    ) {
        DefaultListCellRenderer delegate = new DefaultListCellRenderer();
        return (list, value, index, isSelected, cellHasFocus) -> {
            // Passing false for both selected and focus keeps the default renderer's own highlight
            // out, so only applyPreparedRendererColors decides the colors.
            Component component = delegate.getListCellRendererComponent(
                    list,
                    itemText(value),
                    index,
                    false,
                    false
            );
            if (component instanceof JLabel label) {
                label.setBorder(BorderFactory.createEmptyBorder(
                        0,
                        columnSizingSupport.cellHorizontalPadding(),
                        0,
                        columnSizingSupport.cellHorizontalPadding()
                ));
                label.setIcon(appearanceSupport.fileTypeIconFor(value));
                // Without an icon the gap is 0, so the text is not pushed right by unused space.
                label.setIconTextGap(label.getIcon() == null ? 0 : 6);
            }
            appearanceSupport.applyPreparedRendererColors(
                    component,
                    list,
                    index,
                    explicitlySelectedPredicate != null && explicitlySelectedPredicate.test(index),
                    activeSupplier != null
                            && activeSupplier.getAsBoolean()
                            && (pendingSelectionSupplier == null || !pendingSelectionSupplier.getAsBoolean()),
                    currentIndexPredicate != null && currentIndexPredicate.test(index)
            );
            return component;
        };
    }

    private static String itemText(FileItem item) {
        // A null item renders as an empty label.
        return item == null ? "" : item.fileName();
    }
}
