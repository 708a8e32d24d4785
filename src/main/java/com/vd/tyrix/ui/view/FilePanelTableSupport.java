/*
 * Sets up the file panel's JTable as a flat, non-selectable, drop-enabled table with a custom
 * TableRowSorter, hidden internal sort columns and a header that draws a sort triangle. The sorter
 * puts a PARENT_SORT ascending key in front of every key list it is given. A Boolean client
 * property on the table records whether the built-in default order (directory, extension, name) is
 * in effect, so the header, sortState and header clicks can tell it apart from a user choice.
 * Repeated clicks on one header go ascending, descending, then back to the default. configureTable
 * installs the sorter before running the caller's renderer, listener, key-binding and width
 * callbacks, and applyViewMode rebuilds the visible columns from the model whenever the mode or
 * column settings change.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.ui.table.FileTableColumn;
import com.vd.tyrix.ui.table.FileTableModel;
import com.vd.tyrix.ui.table.FileTableSortState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/** Swing table wiring for the file panel: sorting, visible columns and the sort indicator header. */
final class FilePanelTableSupport {
    /**
     * Client-property key whose TRUE value marks the default sort keys as active; an absent or
     * FALSE value means a user-chosen sort.
     */
    private static final String DEFAULT_SORT_ACTIVE_PROPERTY =
            FilePanelTableSupport.class.getName() + ".defaultSortActive";

    void configureTable(
            JTable table,
            FileTableModel tableModel,
            FilePanelDropSupport dropSupport,
            FilePanelActions actions,
            Runnable activationListener,
            Runnable installRenderers,
            Runnable installListeners,
            Runnable installKeyBindings,
            Runnable applyFixedColumnWidths) {
        // Automatic sorter creation is off because a custom sorter is installed further down.
        table.setAutoCreateRowSorter(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setFillsViewportHeight(true);
        // The table starts unable to take focus; it can be turned on later, e.g. through the item
        // view's setActive.
        table.setFocusable(false);
        table.setRequestFocusEnabled(false);
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setCellSelectionEnabled(false);
        table.setRowHeight(24);
        table.setShowGrid(false);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        // With traversal disabled and both traversal key sets emptied below, Tab and Shift+Tab
        // reach the table as ordinary key events instead of moving focus away.
        table.setFocusTraversalKeysEnabled(false);
        table.setTransferHandler(dropSupport.createTransferHandler(actions, activationListener));
        table.setDropMode(DropMode.ON);
        // setDragEnabled throws a HeadlessException in a headless environment, so dragging is only
        // enabled when a display exists.
        if (!GraphicsEnvironment.isHeadless()) {
            table.setDragEnabled(true);
        }
        Set<KeyStroke> emptyTraversalKeys = new HashSet<>();
        table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, emptyTraversalKeys);
        table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, emptyTraversalKeys);

        TableRowSorter<FileTableModel> sorter = new TableRowSorter<FileTableModel>(tableModel) {
            @Override
            public void setSortKeys(List<? extends SortKey> sortKeys) {
                // Every key list, including those set by this class, passes through the pinning,
                // so PARENT_SORT ascending always leads.
                super.setSortKeys(withPinnedParentSort(sortKeys));
            }

            @Override
            public void toggleSortOrder(int column) {
                // Clicks on the internal PARENT_SORT or DIRECTORY_SORT columns do nothing.
                if (isInternalSortColumn(column)) {
                    return;
                }
                boolean defaultSortActive = isDefaultSortActive(table);
                // While the default sort is active there is no visible key, so a click on any
                // column starts at ascending.
                SortKey visibleSortKey = defaultSortActive ? null : firstUserControlledSortKey(getSortKeys());
                SortOrder sortOrder = SortOrder.ASCENDING;
                if (visibleSortKey != null
                        && visibleSortKey.getColumn() == column
                        && visibleSortKey.getSortOrder() == SortOrder.ASCENDING) {
                    sortOrder = SortOrder.DESCENDING;
                }
                // A third click on the same column returns to the default sort
                if (visibleSortKey != null
                        && visibleSortKey.getColumn() == column
                        && visibleSortKey.getSortOrder() == SortOrder.DESCENDING) {
                    setDefaultSortActive(table, true);
                    setSortKeys(defaultSortKeys());
                    return;
                }

                // The clicked column becomes the primary key and earlier keys stay as
                // tie-breakers, e.g. from the default, clicking SIZE gives SIZE asc,
                // DIRECTORY_SORT asc, EXTENSION asc, NAME asc; PARENT_SORT is skipped here and
                // re-added in front by setSortKeys.
                List<SortKey> sortKeys = new ArrayList<>();
                sortKeys.add(new SortKey(column, sortOrder));
                for (SortKey sortKey : getSortKeys()) {
                    if (sortKey == null
                            || sortKey.getColumn() == FileTableColumn.PARENT_SORT.index()
                            || sortKey.getColumn() == column
                            || sortKey.getSortOrder() == SortOrder.UNSORTED) {
                        continue;
                    }
                    sortKeys.add(sortKey);
                }
                setDefaultSortActive(table, false);
                setSortKeys(sortKeys);
            }

            @Override
            public void modelStructureChanged() {
                // Keys and the default flag are captured before the base call, which resets the
                // sorter's state for the new structure; afterwards the comparators are reinstalled
                // and the saved order restored.
                List<SortKey> sortKeys = new ArrayList<>(getSortKeys());
                boolean defaultSortActive = isDefaultSortActive(table);
                super.modelStructureChanged();
                installColumnComparators(this);
                // An empty key list counts as the default sort, so the flag and the keys stay
                // consistent.
                setDefaultSortActive(table, defaultSortActive || sortKeys.isEmpty());
                setSortKeys(defaultSortActive || sortKeys.isEmpty() ? defaultSortKeys() : sortKeys);
            }

            // The parent entry always sorts first, ahead of any other key
            private List<SortKey> withPinnedParentSort(List<? extends SortKey> sortKeys) {
                List<SortKey> pinnedKeys = new ArrayList<>();
                pinnedKeys.add(new SortKey(FileTableColumn.PARENT_SORT.index(), SortOrder.ASCENDING));
                // A null list yields only the pinned parent key.
                if (sortKeys == null) {
                    return pinnedKeys;
                }
                for (SortKey sortKey : sortKeys) {
                    // Any caller-supplied PARENT_SORT key is dropped so it appears exactly once,
                    // always ascending, whatever order was asked for.
                    if (sortKey.getColumn() == FileTableColumn.PARENT_SORT.index()) {
                        continue;
                    }
                    pinnedKeys.add(sortKey);
                }
                return pinnedKeys;
            }
        };
        // Comparators are set before the sorter is attached and the first keys are applied, so the
        // first sort already uses them.
        installColumnComparators(sorter);
        table.setRowSorter(sorter);
        // The flag is set before the keys so the header repaint triggered by the sort change
        // already sees the default state and draws no indicator.
        setDefaultSortActive(table, true);
        sorter.setSortKeys(defaultSortKeys());
        // The internal sort columns stay in the model for sorting but are taken out of the column
        // model so they are never shown.
        hideInternalColumns(table);
        installSortIndicatorHeader(table, sorter);

        installRenderers.run();
        installListeners.run();
        installKeyBindings.run();
        applyFixedColumnWidths.run();
    }

    private void installColumnComparators(TableRowSorter<FileTableModel> sorter) {
        // Expects the model to return Long values for SIZE and Instant values for MODIFIED,
        // comparing them numerically and chronologically instead of by their text.
        sorter.setComparator(FileTableColumn.SIZE.index(), Comparator.comparingLong((Object value) -> (Long) value));
        sorter.setComparator(FileTableColumn.MODIFIED.index(), Comparator.comparing((Object value) -> (Instant) value));
    }

    FileTableSortState sortState(JTable table) {
        // With no table, no sorter or the default flag set, the default state is reported.
        if (table == null || table.getRowSorter() == null || isDefaultSortActive(table)) {
            return FileTableSortState.defaultSort();
        }
        // Only the first non-internal, sorted key is captured; secondary tie-breaker keys are not
        // part of the returned state.
        RowSorter.SortKey sortKey = firstUserControlledSortKey(table.getRowSorter().getSortKeys());
        if (sortKey == null) {
            return FileTableSortState.defaultSort();
        }
        return FileTableSortState.explicit(
                sortKey.getColumn(),
                sortKey.getSortOrder() == SortOrder.DESCENDING
                        ? FileTableSortState.Direction.DESCENDING
                        : FileTableSortState.Direction.ASCENDING);
    }

    void applySortState(JTable table, FileTableSortState sortState) {
        if (table == null || table.getRowSorter() == null) {
            return;
        }
        // A null state is treated the same as the default state.
        FileTableSortState effectiveSortState = sortState == null ? FileTableSortState.defaultSort() : sortState;
        if (effectiveSortState.isDefault()) {
            setDefaultSortActive(table, true);
            table.getRowSorter().setSortKeys(defaultSortKeys());
            return;
        }
        javax.swing.SortOrder sortOrder = effectiveSortState.direction() == FileTableSortState.Direction.DESCENDING
                ? javax.swing.SortOrder.DESCENDING
                : javax.swing.SortOrder.ASCENDING;
        setDefaultSortActive(table, false);
        // Restores a single key; the sorter's setSortKeys then puts PARENT_SORT in front of it,
        // and any earlier tie-breakers are discarded.
        table.getRowSorter().setSortKeys(java.util.List.of(
                new javax.swing.RowSorter.SortKey(effectiveSortState.columnIndex(), sortOrder)));
    }

    void applyViewMode(JTable table, FilePanelViewMode viewMode) {
        applyViewMode(table, viewMode, true);
    }

    void applyViewMode(JTable table, FilePanelViewMode viewMode, boolean showGitColumn) {
        applyViewMode(table, viewMode, showGitColumn, FilePanelColumnSettings.defaults());
    }

    void applyViewMode(
            JTable table,
            FilePanelViewMode viewMode,
            boolean showGitColumn,
            FilePanelColumnSettings filePanelColumns) {
        if (table == null) {
            return;
        }
        FilePanelViewMode effectiveViewMode = viewMode == null ? FilePanelViewMode.defaultMode() : viewMode;
        FilePanelColumnSettings effectiveColumns =
                filePanelColumns == null ? FilePanelColumnSettings.defaults() : filePanelColumns;

        // Columns are rebuilt from the model first so a column removed by an earlier call can
        // reappear when settings change; recreation also brings back the internal columns, so they
        // are hidden again at once.
        table.createDefaultColumnsFromModel();
        hideInternalColumns(table);
        // The simple list drops the extension, size, modified, attributes and git columns whatever
        // the column settings say, and hides the header with a zero preferred size so it takes no
        // space.
        if (effectiveViewMode == FilePanelViewMode.SIMPLE_LIST) {
            removeHiddenColumn(table, FileTableColumn.EXTENSION.index());
            removeHiddenColumn(table, FileTableColumn.SIZE.index());
            removeHiddenColumn(table, FileTableColumn.MODIFIED.index());
            removeHiddenColumn(table, FileTableColumn.ATTRIBUTES.index());
            removeHiddenColumn(table, FileTableColumn.GIT.index());
            table.getTableHeader().setVisible(false);
            table.getTableHeader().setPreferredSize(new Dimension(0, 0));
        } else {
            if (!effectiveColumns.extension()) {
                removeHiddenColumn(table, FileTableColumn.EXTENSION.index());
            }
            if (!effectiveColumns.size()) {
                removeHiddenColumn(table, FileTableColumn.SIZE.index());
            }
            if (!effectiveColumns.modified()) {
                removeHiddenColumn(table, FileTableColumn.MODIFIED.index());
            }
            if (!effectiveColumns.attributes()) {
                removeHiddenColumn(table, FileTableColumn.ATTRIBUTES.index());
            }
            // The git column is shown only when both the caller's flag and the column setting
            // allow it.
            if (!showGitColumn || !effectiveColumns.git()) {
                removeHiddenColumn(table, FileTableColumn.GIT.index());
            }
            table.getTableHeader().setVisible(true);
            // A null preferred size restores the header's computed size after the simple list
            // zeroed it.
            table.getTableHeader().setPreferredSize(null);
        }
    }

    private void installSortIndicatorHeader(JTable table, TableRowSorter<FileTableModel> sorter) {
        TableCellRenderer delegate = table.getTableHeader().getDefaultRenderer();
        table.getTableHeader().setDefaultRenderer(new VisibleSortHeaderRenderer(delegate));
        // The header is repainted on every sorter event so the triangle follows the current keys.
        sorter.addRowSorterListener(event -> table.getTableHeader().repaint());
    }

    /**
     * Builds a new list on each call: grouping by DIRECTORY_SORT, then extension, then name, all
     * ascending.
     */
    private List<javax.swing.RowSorter.SortKey> defaultSortKeys() {
        List<javax.swing.RowSorter.SortKey> sortKeys = new ArrayList<>();
        sortKeys.add(new javax.swing.RowSorter.SortKey(
                FileTableColumn.DIRECTORY_SORT.index(),
                SortOrder.ASCENDING));
        sortKeys.add(new javax.swing.RowSorter.SortKey(
                FileTableColumn.EXTENSION.index(),
                SortOrder.ASCENDING));
        sortKeys.add(new javax.swing.RowSorter.SortKey(
                FileTableColumn.NAME.index(),
                SortOrder.ASCENDING));
        return sortKeys;
    }

    private void removeHiddenColumn(JTable table, int modelIndex) {
        // Removes only the first column showing that model index and does nothing if none does, so
        // repeated calls are harmless.
        for (int viewIndex = 0; viewIndex < table.getColumnModel().getColumnCount(); viewIndex++) {
            TableColumn column = table.getColumnModel().getColumn(viewIndex);
            if (column.getModelIndex() == modelIndex) {
                table.removeColumn(column);
                return;
            }
        }
    }

    void hideInternalColumns(JTable table) {
        removeHiddenColumn(table, FileTableColumn.DIRECTORY_SORT.index());
        removeHiddenColumn(table, FileTableColumn.PARENT_SORT.index());
    }

    /**
     * Used by the header renderer: the indicator goes on the first sorted key whose column is
     * shown, e.g. with keys PARENT_SORT, EXTENSION asc, NAME asc and the extension column hidden,
     * PARENT_SORT and EXTENSION are skipped and NAME gets the triangle.
     */
    private static RowSorter.SortKey firstVisibleSortKey(JTable table) {
        if (table == null || table.getRowSorter() == null || isDefaultSortActive(table)) {
            return null;
        }
        for (RowSorter.SortKey sortKey : table.getRowSorter().getSortKeys()) {
            if (sortKey == null || sortKey.getSortOrder() == SortOrder.UNSORTED) {
                continue;
            }
            int modelColumn = sortKey.getColumn();
            if (isVisibleModelColumn(table, modelColumn)) {
                return sortKey;
            }
        }
        return null;
    }

    /**
     * Unlike firstVisibleSortKey, this ignores column visibility and skips only unsorted, null and
     * internal keys, so the user's chosen column is found even if it is currently hidden.
     */
    private static RowSorter.SortKey firstUserControlledSortKey(List<? extends javax.swing.RowSorter.SortKey> sortKeys) {
        for (javax.swing.RowSorter.SortKey sortKey : sortKeys) {
            if (sortKey == null
                    || sortKey.getSortOrder() == SortOrder.UNSORTED
                    || isInternalSortColumn(sortKey.getColumn())) {
                continue;
            }
            return sortKey;
        }
        return null;
    }

    private static boolean isInternalSortColumn(int modelColumn) {
        return modelColumn == FileTableColumn.PARENT_SORT.index()
                || modelColumn == FileTableColumn.DIRECTORY_SORT.index();
    }

    private static boolean isVisibleModelColumn(JTable table, int modelColumn) {
        for (int viewColumn = 0; viewColumn < table.getColumnModel().getColumnCount(); viewColumn++) {
            if (table.getColumnModel().getColumn(viewColumn).getModelIndex() == modelColumn) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDefaultSortActive(JTable table) {
        // A null table counts as being in the default sort.
        return table == null
                || Boolean.TRUE.equals(table.getClientProperty(DEFAULT_SORT_ACTIVE_PROPERTY));
    }

    private static void setDefaultSortActive(JTable table, boolean defaultSortActive) {
        // The boolean is boxed into a Boolean, which is what isDefaultSortActive compares against.
        table.putClientProperty(DEFAULT_SORT_ACTIVE_PROPERTY, defaultSortActive);
    }

    /**
     * Wraps the existing header renderer, keeping its look while centring the text and placing the
     * sort triangle after it.
     */
    private record VisibleSortHeaderRenderer(TableCellRenderer delegate) implements TableCellRenderer {
        private static final Icon ASCENDING_ICON = new SortIndicatorIcon(SortOrder.ASCENDING);
        private static final Icon DESCENDING_ICON = new SortIndicatorIcon(SortOrder.DESCENDING);

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            Component component = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (component instanceof JLabel label) {
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setHorizontalTextPosition(SwingConstants.LEADING);
                label.setIconTextGap(4);
                // The icon is cleared on every call because the delegate may hand back the same
                // label for every column, and a triangle from another column would otherwise
                // remain.
                label.setIcon(null);
                // The sort key holds a model column, so the header's view column is converted
                // before comparing.
                int modelColumn = table.convertColumnIndexToModel(column);
                RowSorter.SortKey visibleSortKey = firstVisibleSortKey(table);
                // A null header value is shown as empty text.
                String text = value == null ? "" : value.toString();
                if (visibleSortKey != null && visibleSortKey.getColumn() == modelColumn) {
                    label.setIcon(sortIndicator(visibleSortKey.getSortOrder()));
                }
                label.setText(text);
            }
            return component;
        }

        private static Icon sortIndicator(SortOrder sortOrder) {
            return sortOrder == SortOrder.DESCENDING ? DESCENDING_ICON : ASCENDING_ICON;
        }
    }

    private record SortIndicatorIcon(SortOrder sortOrder) implements Icon {
        /**
         * The triangle is 7 px wide and 5 px high, so the centre falls at x + 3 and the far
         * corners at x + 6 and y + 4.
         */
        private static final int WIDTH = 7;
        private static final int HEIGHT = 5;

        @Override
        public int getIconWidth() {
            return WIDTH;
        }

        @Override
        public int getIconHeight() {
            return HEIGHT;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Draws on a copy of the graphics context so the antialiasing hint and colour do not
            // leak into the caller's painting; the copy is released in the finally block.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            try {
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2D.setColor(indicatorColor(component));
                int centerX = x + WIDTH / 2;
                if (sortOrder == SortOrder.DESCENDING) {
                    // Descending points down, with its flat edge along y and its apex at (x + 3, y
                    // + 4); ascending mirrors it with the apex at the top.
                    graphics2D.fillPolygon(new int[] {x, x + WIDTH - 1, centerX}, new int[] {y, y, y + HEIGHT - 1}, 3);
                } else {
                    graphics2D.fillPolygon(
                            new int[] {centerX, x + WIDTH - 1, x},
                            new int[] {y, y + HEIGHT - 1, y + HEIGHT - 1},
                            3);
                }
            } finally {
                graphics2D.dispose();
            }
        }

        private static Color indicatorColor(Component component) {
            Color foreground = component == null ? null : component.getForeground();
            // A missing component or foreground falls back to gray.
            if (foreground == null) {
                foreground = Color.GRAY;
            }
            // Keeps the foreground's RGB with alpha 120 of 255, giving a partly transparent
            // triangle that is fainter than the header text.
            return new Color(
                    foreground.getRed(),
                    foreground.getGreen(),
                    foreground.getBlue(),
                    120);
        }
    }
}
