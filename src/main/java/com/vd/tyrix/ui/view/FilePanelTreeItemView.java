/*
 * Shows file items as an expandable tree inside a JTable, where root items come from setRootItems
 * and each folder's children are fetched lazily through a ChildLoader on a SwingWorker. Every node
 * ever created is indexed by its item's stable key in nodesByKey. The nodes that are visible are
 * flattened depth-first into rows, and that list is all the table model and the index-based
 * methods read. Expanded keys are remembered per location key, so leaving a location and returning
 * re-expands the same folders and reloads their children. The table's own selection is switched
 * off, and highlighting comes from predicates the owner passes in, evaluated row by row in
 * prepareRenderer.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.ui.table.FileTableColumn;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

final class FilePanelTreeItemView implements FilePanelItemView {
    /**
     * Pixels of indent per depth level. TreeNameRenderer and isExpanderPoint both use it, so the
     * drawn disclosure and its click zone stay aligned.
     */
    private static final int INDENT_WIDTH = 16;
    /**
     * Prefix width used only when the table gives no font metrics.
     */
    private static final int EXPANDER_WIDTH = 24;

    @FunctionalInterface
    interface ChildLoader {
        List<FileItem> load(FileItem item) throws IOException;
    }

    /**
     * Reads only from rows, so the row count and row indexes always follow the last rebuildRows
     * call.
     */
    private final TreeTableModel model = new TreeTableModel();
    private final JTable table;
    private final JScrollPane scrollPane;
    private final FilePanelAppearanceSupport appearanceSupport;
    private final FilePanelColumnSizingSupport columnSizingSupport;
    private final ChildLoader childLoader;
    private final Consumer<String> statusSink;
    private final Runnable rowsChanged;
    /**
     * A null predicate counts as false for every row in prepareRenderer.
     */
    private final IntPredicate explicitlySelectedPredicate;
    private final IntPredicate currentIndexPredicate;
    private final BooleanSupplier activeSupplier;
    private final BooleanSupplier pendingSelectionSupplier;
    /**
     * Expanded stable keys per location key. It is rewritten from expandedKeys on every expand,
     * collapse, failed load and location switch.
     */
    private final Map<String, Set<String>> expandedKeysByLocation = new HashMap<>();

    /**
     * Sorted top-level nodes of the current location.
     */
    private List<TreeNode> roots = List.of();
    /**
     * Visible nodes in depth-first order: a node, then its children if it is expanded and they are
     * loaded. Each view index in this class indexes this list.
     */
    private List<TreeNode> rows = List.of();
    /**
     * Every node built for the current roots, including loaded descendants of collapsed nodes. The
     * map is replaced with a new one rather than edited, so a running worker's done() always looks
     * keys up in the current map.
     */
    private Map<String, TreeNode> nodesByKey = Map.of();
    /**
     * Expanded keys for locationKey. createNodes reads them to set each new node's expanded flag.
     */
    private Set<String> expandedKeys = new LinkedHashSet<>();
    /**
     * A null location key is stored as the empty string, so this field is never null.
     */
    private String locationKey = "";

    /**
     * Null callbacks are replaced with no-ops, and null suppliers with ones returning false. With
     * a null childLoader, loadChildren returns at once, so an expanded folder shows no child rows.
     */
    FilePanelTreeItemView(FilePanelAppearanceSupport appearanceSupport,
                          FilePanelColumnSizingSupport columnSizingSupport,
                          JScrollPane scrollPane,
                          ChildLoader childLoader,
                          Consumer<String> statusSink,
                          Runnable rowsChanged,
                          IntPredicate explicitlySelectedPredicate,
                          IntPredicate currentIndexPredicate,
                          BooleanSupplier activeSupplier,
                          BooleanSupplier pendingSelectionSupplier) {
        this.appearanceSupport = appearanceSupport;
        this.columnSizingSupport = columnSizingSupport;
        this.scrollPane = scrollPane == null ? new JScrollPane() : scrollPane;
        this.childLoader = childLoader;
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
        this.rowsChanged = rowsChanged == null ? () -> {
        } : rowsChanged;
        this.explicitlySelectedPredicate = explicitlySelectedPredicate;
        this.currentIndexPredicate = currentIndexPredicate;
        this.activeSupplier = activeSupplier == null ? () -> false : activeSupplier;
        this.pendingSelectionSupplier = pendingSelectionSupplier == null ? () -> false : pendingSelectionSupplier;
        // Row selection is disabled in configureTable, so each cell's colours come from
        // appearanceSupport. It receives explicit selection, whether the view is active with no
        // selection pending, and whether the row is the current index.
        this.table = new JTable(model) {
            @Override
            public Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int column) {
                Component component = super.prepareRenderer(renderer, row, column);
                FilePanelTreeItemView.this.appearanceSupport.applyPreparedRendererColors(component,
                        this,
                        row,
                        FilePanelTreeItemView.this.explicitlySelectedPredicate != null
                                && FilePanelTreeItemView.this.explicitlySelectedPredicate.test(row),
                        FilePanelTreeItemView.this.activeSupplier.getAsBoolean()
                                && !FilePanelTreeItemView.this.pendingSelectionSupplier.getAsBoolean(),
                        FilePanelTreeItemView.this.currentIndexPredicate != null
                                && FilePanelTreeItemView.this.currentIndexPredicate.test(row));
                return component;
            }
        };
        configureTable();
    }

    @Override
    public javax.swing.JComponent component() {
        return table;
    }

    JTable table() {
        return table;
    }

    JScrollPane scrollPane() {
        return scrollPane;
    }

    @Override
    public int itemCount() {
        return rows.size();
    }

    @Override
    public FileItem itemAtViewIndex(int viewIndex) {
        TreeNode node = nodeAt(viewIndex);
        return node == null ? null : node.item;
    }

    @Override
    public int findViewIndexByStableKey(String stableKey) {
        if (stableKey == null) {
            return -1;
        }
        for (int index = 0; index < rows.size(); index++) {
            FileItem item = rows.get(index).item;
            if (item != null && stableKey.equals(item.stableKey())) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public int viewIndexAtPoint(java.awt.Point point) {
        // rowAtPoint already gives -1 below the last row.
        return point == null ? -1 : table.rowAtPoint(point);
    }

    @Override
    public int dropViewIndex(javax.swing.TransferHandler.TransferSupport support) {
        // Drop mode is ON, so this is the row dropped onto rather than an insertion gap.
        if (support != null && support.getDropLocation() instanceof javax.swing.JTable.DropLocation location) {
            return location.getRow();
        }
        return -1;
    }

    /**
     * Counts the whole rows that fit in the viewport. For example, a 480-pixel extent with
     * 24-pixel rows gives 20. Before layout both heights are 0, and it falls back to 10.
     */
    @Override
    public int pageStep() {
        int rowHeight = Math.max(1, table.getRowHeight());
        int extentHeight = Math.max(scrollPane.getViewport().getExtentSize().height,
                table.getVisibleRect().height);
        if (extentHeight <= 0) {
            return 10;
        }
        return Math.max(1, extentHeight / rowHeight);
    }

    @Override
    public int verticalStep() {
        return 1;
    }

    @Override
    public int horizontalStep() {
        return 1;
    }

    @Override
    public List<FileItem> visibleItems() {
        List<FileItem> items = new ArrayList<>();
        for (TreeNode row : rows) {
            if (row.item != null) {
                items.add(row.item);
            }
        }
        return List.copyOf(items);
    }

    @Override
    public void scrollToViewIndex(int viewIndex) {
        if (viewIndex >= 0 && viewIndex < rows.size()) {
            table.scrollRectToVisible(table.getCellRect(viewIndex, 0, true));
        }
    }

    @Override
    public void repaintViewIndex(int viewIndex) {
        if (viewIndex >= 0 && viewIndex < rows.size()) {
            // getCellRect covers only column 0, so the rectangle is widened to the full table
            // width to repaint every column of the row.
            Rectangle rowBounds = table.getCellRect(viewIndex, 0, true);
            rowBounds.x = 0;
            rowBounds.width = table.getWidth();
            table.repaint(rowBounds);
        }
    }

    @Override
    public void repaintView() {
        table.repaint();
    }

    @Override
    public void setActive(boolean active) {
        // Focus stays off after configureTable until the owner activates this view.
        table.setFocusable(active);
        table.setRequestFocusEnabled(active);
    }

    void setTransferHandler(javax.swing.TransferHandler transferHandler) {
        table.setTransferHandler(transferHandler);
    }

    void setRowHeight(int rowHeight) {
        // Clamped to at least 1 because JTable rejects row heights below 1.
        table.setRowHeight(Math.max(1, rowHeight));
    }

    /**
     * For the same location, previousNodes is the current map, so already loaded children are
     * rebuilt under the new roots and no reload is needed. For a new location, nothing is reused
     * and the saved expanded set for that location is loaded instead. restoreExpandedNodes then
     * starts loads for expanded folders whose children are not yet known. The initial rebuild here
     * fires the model change but does not run rowsChanged.
     */
    void setRootItems(List<FileItem> rootItems, String nextLocationKey) {
        String safeLocationKey = nextLocationKey == null ? "" : nextLocationKey;
        boolean sameLocation = safeLocationKey.equals(locationKey);
        if (!sameLocation) {
            // Must run before locationKey changes, because saveExpandedState files the set under
            // the current key.
            saveExpandedState();
            locationKey = safeLocationKey;
            expandedKeys = new LinkedHashSet<>(expandedKeysByLocation.getOrDefault(locationKey, Set.of()));
        }
        Map<String, TreeNode> previousNodes = sameLocation ? nodesByKey : Map.of();
        Map<String, TreeNode> nextNodes = new HashMap<>();
        List<TreeNode> nextRoots = createNodes(rootItems, null, 0, previousNodes, nextNodes);
        roots = nextRoots;
        nodesByKey = nextNodes;
        rebuildRows();
        model.fireTableDataChanged();
        restoreExpandedNodes();
    }

    /**
     * Returns true only when the click hit a disclosure zone and toggled it, so the caller can
     * skip its normal click handling.
     */
    boolean handleExpansionClick(Point point) {
        if (point == null) {
            return false;
        }
        int row = table.rowAtPoint(point);
        if (row < 0 || !isExpanderPoint(row, point)) {
            return false;
        }
        if (isExpanded(row)) {
            collapseRow(row);
        } else {
            expandRow(row);
        }
        return true;
    }

    /**
     * A null children list means never loaded, while an empty list means loaded with no entries,
     * so only the first expansion calls the loader. The key is saved before loading, so a location
     * switch during the load keeps it expanded.
     */
    boolean expandRow(int row) {
        TreeNode node = nodeAt(row);
        if (!canExpand(node)) {
            return false;
        }
        expandedKeys.add(node.key);
        node.expanded = true;
        saveExpandedState();
        if (node.children == null) {
            loadChildren(node);
        }
        rebuildAndNotify();
        return true;
    }

    /**
     * Children are kept, so expanding again shows the cached rows without another load.
     */
    boolean collapseRow(int row) {
        TreeNode node = nodeAt(row);
        if (node == null || !node.expanded) {
            return false;
        }
        expandedKeys.remove(node.key);
        node.expanded = false;
        saveExpandedState();
        rebuildAndNotify();
        return true;
    }

    boolean isExpanded(int row) {
        TreeNode node = nodeAt(row);
        return node != null && node.expanded;
    }

    boolean canExpand(int row) {
        return canExpand(nodeAt(row));
    }

    /**
     * An expanded node with loaded, non-empty children is always followed directly by its first
     * child in rows.
     */
    int firstChildViewIndex(int row) {
        TreeNode node = nodeAt(row);
        if (node == null || !node.expanded || node.children == null || node.children.isEmpty()) {
            return -1;
        }
        int current = rows.indexOf(node);
        return current >= 0 && current + 1 < rows.size()
                ? current + 1
                : -1;
    }

    /**
     * A child is visible only while its parent is expanded, so the parent is also in rows. indexOf
     * is a linear search.
     */
    int parentViewIndex(int row) {
        TreeNode node = nodeAt(row);
        if (node == null || node.parent == null) {
            return -1;
        }
        return rows.indexOf(node.parent);
    }

    /**
     * Selection and focus are off here. Highlighting comes from the predicates, and focus from
     * setActive. With focus traversal keys disabled, Tab reaches the table's own key handling.
     */
    private void configureTable() {
        table.setAutoCreateRowSorter(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setFillsViewportHeight(true);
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
        table.setFocusTraversalKeysEnabled(false);
        table.setDropMode(javax.swing.DropMode.ON);
        // setDragEnabled(true) throws HeadlessException in a headless environment, so drag is only
        // turned on when a display exists.
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            table.setDragEnabled(true);
        }
        installRenderers();
    }

    /**
     * Package-visible so it can be run again after the column model changes. Columns missing from
     * the view are simply skipped.
     */
    void installRenderers() {
        setRendererIfVisible(FileTableColumn.NAME, new TreeNameRenderer());
        setRendererIfVisible(FileTableColumn.EXTENSION, paddedRenderer(JLabel.LEFT, value -> String.valueOf(value)));
        setRendererIfVisible(FileTableColumn.SIZE, paddedRenderer(JLabel.RIGHT, value -> value instanceof Long size && size >= 0
                ? FileFormatters.formatSize(size)
                : ""));
        setRendererIfVisible(FileTableColumn.MODIFIED, paddedRenderer(JLabel.LEFT,
                value -> value instanceof Instant modifiedAt ? FileFormatters.formatModified(modifiedAt) : ""));
        setRendererIfVisible(FileTableColumn.ATTRIBUTES, paddedRenderer(JLabel.LEFT, value -> String.valueOf(value)));
        setRendererIfVisible(FileTableColumn.GIT, paddedRenderer(JLabel.CENTER, value -> String.valueOf(value)));
    }

    /**
     * Matches by model index because the view may reorder or hide columns.
     */
    private void setRendererIfVisible(FileTableColumn fileTableColumn, javax.swing.table.TableCellRenderer renderer) {
        for (int viewColumn = 0; viewColumn < table.getColumnModel().getColumnCount(); viewColumn++) {
            TableColumn column = table.getColumnModel().getColumn(viewColumn);
            if (column.getModelIndex() == fileTableColumn.index()) {
                column.setCellRenderer(renderer);
                return;
            }
        }
    }

    private DefaultTableCellRenderer paddedRenderer(int horizontalAlignment, CellFormatter formatter) {
        return new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                // hasFocus is passed as false so the look-and-feel focus border never appears. The
                // border is replaced just below in any case.
                super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                setHorizontalAlignment(horizontalAlignment);
                setOpaque(true);
                setBorder(BorderFactory.createEmptyBorder(0,
                        columnSizingSupport.cellHorizontalPadding(),
                        0,
                        columnSizingSupport.cellHorizontalPadding()));
                setText(formatter.format(value));
                // The renderer component is reused across cells, so any icon left from an earlier
                // call is cleared.
                setIcon(null);
                return this;
            }
        };
    }

    @FunctionalInterface
    private interface CellFormatter {
        String format(Object value);
    }

    /**
     * The hit zone starts at the same left offset as TreeNameRenderer's border, which is the
     * padding plus depth times INDENT_WIDTH. It spans the prefix width. For example, with a
     * padding of 4 and depth 2, it starts 36 pixels into the name cell.
     */
    private boolean isExpanderPoint(int row, Point point) {
        TreeNode node = nodeAt(row);
        if (!canExpand(node)) {
            return false;
        }
        Rectangle cell = table.getCellRect(row, modelColumnViewIndex(FileTableColumn.NAME), true);
        int left = cell.x + columnSizingSupport.cellHorizontalPadding() + node.depth * INDENT_WIDTH;
        return point.x >= left && point.x <= left + prefixWidthFor(node);
    }

    private int modelColumnViewIndex(FileTableColumn column) {
        for (int viewColumn = 0; viewColumn < table.getColumnModel().getColumnCount(); viewColumn++) {
            if (table.getColumnModel().getColumn(viewColumn).getModelIndex() == column.index()) {
                return viewColumn;
            }
        }
        // Falls back to the first view column when the NAME column is hidden.
        return 0;
    }

    /**
     * Iterates over a copy of the node map. It is called after setRootItems and after each
     * finished load, so expanded folders nested below other expanded folders load one level at a
     * time.
     */
    private void restoreExpandedNodes() {
        List<TreeNode> snapshot = new ArrayList<>(nodesByKey.values());
        for (TreeNode node : snapshot) {
            if (node == null || !node.expanded || !canExpand(node) || node.children != null || node.loading) {
                continue;
            }
            loadChildren(node);
        }
    }

    /**
     * The loading flag stops a second worker for the same node. The first rebuild shows the
     * loading dots while the worker runs.
     */
    private void loadChildren(TreeNode node) {
        if (node == null || node.loading || childLoader == null) {
            return;
        }
        node.loading = true;
        rebuildAndNotify();
        new SwingWorker<List<FileItem>, Void>() {
            @Override
            protected List<FileItem> doInBackground() throws IOException {
                return childLoader.load(node.item);
            }

            @Override
            protected void done() {
                // The node is looked up again by key because setRootItems may have replaced every
                // node during the load. A key missing from the current map means the result is
                // dropped. A key for a rebuilt node gets the children attached to that new node.
                TreeNode currentNode = nodesByKey.get(node.key);
                if (currentNode == null) {
                    return;
                }
                try {
                    List<FileItem> children = get();
                    // Copies the map so the new children can be added. Passing the current map as
                    // previousNodes also reuses any grandchildren loaded earlier under the same
                    // keys.
                    Map<String, TreeNode> nextNodes = new HashMap<>(nodesByKey);
                    currentNode.children = createNodes(children,
                            currentNode,
                            currentNode.depth + 1,
                            nodesByKey,
                            nextNodes);
                    nodesByKey = nextNodes;
                    currentNode.loading = false;
                    rebuildAndNotify();
                    restoreExpandedNodes();
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared.
                    Thread.currentThread().interrupt();
                    collapseFailedLoad(currentNode, I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    // Unwraps the loader's own exception so its message reaches the status line.
                    Throwable failure = ex.getCause() == null ? ex : ex.getCause();
                    collapseFailedLoad(currentNode, FilePanelTreeItemView.this.statusMessageFor(currentNode, failure));
                }
            }
        }.execute();
    }

    /**
     * Also removes the key from the expanded set, so restoreExpandedNodes does not retry a folder
     * that failed to load. A blank message is replaced with the provider's child-lookup text.
     */
    private void collapseFailedLoad(TreeNode currentNode, String message) {
        if (currentNode == null) {
            return;
        }
        currentNode.loading = false;
        currentNode.expanded = false;
        expandedKeys.remove(currentNode.key);
        saveExpandedState();
        rebuildAndNotify();
        statusSink.accept(message == null || message.isBlank()
                ? I18n.tr("error.provider_child_lookup_not_supported",
                currentNode.item.entry().providerId())
                : message);
    }

    private String statusMessageFor(TreeNode currentNode, Throwable failure) {
        String message = failure == null ? "" : failure.getMessage();
        if (message == null || message.isBlank()) {
            return I18n.tr("error.provider_child_lookup_not_supported",
                    currentNode.item.entry().providerId());
        }
        return message;
    }

    /**
     * Builds fresh nodes in default sort order and registers each in nextNodes. Nodes take their
     * expanded flag from expandedKeys and never start as loading. If previousNodes has loaded
     * children for a key, they are rebuilt recursively from those children's existing items, not
     * reloaded. When two items share a stable key, the later one replaces the earlier in
     * nextNodes.
     */
    private List<TreeNode> createNodes(List<FileItem> items,
                                       TreeNode parent,
                                       int depth,
                                       Map<String, TreeNode> previousNodes,
                                       Map<String, TreeNode> nextNodes) {
        if (items == null || items.isEmpty()) {
            return List.of();
        }
        List<TreeNode> result = new ArrayList<>();
        for (FileItem item : defaultSortedItems(items)) {
            if (item == null) {
                continue;
            }
            String key = item.stableKey();
            TreeNode node = new TreeNode(item, key, parent, depth);
            TreeNode previous = previousNodes.get(key);
            if (previous != null && previous.children != null) {
                node.children = createNodes(previous.children.stream().map(child -> child.item).toList(),
                        node,
                        depth + 1,
                        previousNodes,
                        nextNodes);
            }
            node.expanded = expandedKeys.contains(key);
            node.loading = false;
            result.add(node);
            nextNodes.put(key, node);
        }
        return List.copyOf(result);
    }

    private static List<FileItem> defaultSortedItems(List<FileItem> items) {
        return items.stream()
                .filter(Objects::nonNull)
                .sorted(defaultItemComparator())
                .toList();
    }

    /**
     * The order is "..", then directories, then files by extension, then name, file name and
     * stable key as the final tie-break, so equal-looking items still sort the same way every
     * time. For example, "..", folder "src", "b.json" and "a.txt" come out in that order, because
     * json sorts before txt.
     */
    private static Comparator<FileItem> defaultItemComparator() {
        return Comparator.comparingInt(FilePanelTreeItemView::parentSortRank)
                .thenComparingInt(item -> item.directory() ? 0 : 1)
                .thenComparing(item -> item.directory() ? "" : safeLower(item.extension()))
                .thenComparing(item -> safeLower(item.name()))
                .thenComparing(item -> safeLower(item.fileName()))
                .thenComparing(FilePanelTreeItemView::safeStableKey);
    }

    /**
     * Looks at name(), while canExpand tests fileName() for "..".
     */
    private static int parentSortRank(FileItem item) {
        return item != null && "..".equals(item.name()) ? 0 : 1;
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the user's locale.
     */
    private static String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static String safeStableKey(FileItem item) {
        return item == null ? "" : item.stableKey();
    }

    /**
     * The result is unmodifiable, so rows can only change by running this again.
     */
    private void rebuildRows() {
        List<TreeNode> nextRows = new ArrayList<>();
        for (TreeNode root : roots) {
            appendVisibleRows(nextRows, root);
        }
        rows = List.copyOf(nextRows);
    }

    private void appendVisibleRows(List<TreeNode> target, TreeNode node) {
        if (node == null) {
            return;
        }
        target.add(node);
        if (node.expanded && node.children != null) {
            for (TreeNode child : node.children) {
                appendVisibleRows(target, child);
            }
        }
    }

    /**
     * The usual step after any tree change: rows first, then the table, then the owner's callback,
     * which can read the new rows.
     */
    private void rebuildAndNotify() {
        rebuildRows();
        model.fireTableDataChanged();
        rowsChanged.run();
    }

    /**
     * Stores a copy, so later edits to expandedKeys do not change the saved set.
     */
    private void saveExpandedState() {
        expandedKeysByLocation.put(locationKey, new LinkedHashSet<>(expandedKeys));
    }

    private TreeNode nodeAt(int viewIndex) {
        return viewIndex >= 0 && viewIndex < rows.size() ? rows.get(viewIndex) : null;
    }

    /**
     * Only directories with an entry can expand, and "..", matched on fileName(), never can. Items
     * that fail this get a blank prefix and no disclosure.
     */
    private boolean canExpand(TreeNode node) {
        return node != null
                && node.item != null
                && node.item.directory()
                && node.item.entry() != null
                && !"..".equals(node.item.fileName());
    }

    /**
     * children is null until loaded and empty when loaded with no entries. createNodes skips null
     * items, so item is never null for a created node.
     */
    private static final class TreeNode {
        private final FileItem item;
        private final String key;
        private final TreeNode parent;
        private final int depth;
        private List<TreeNode> children;
        private boolean expanded;
        private boolean loading;

        private TreeNode(FileItem item, String key, TreeNode parent, int depth) {
            this.item = item;
            this.key = key;
            this.parent = parent;
            this.depth = depth;
        }
    }

    /**
     * Always exposes every FileTableColumn. Hidden columns are handled by the view's column model.
     */
    private final class TreeTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return FileTableColumn.values().length;
        }

        @Override
        public String getColumnName(int column) {
            return FileTableColumn.byIndex(column).title();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return FileTableColumn.byIndex(columnIndex).columnClass();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            TreeNode node = nodeAt(rowIndex);
            FileItem item = node == null ? null : node.item;
            // Out-of-range rows render as empty strings instead of failing.
            if (item == null) {
                return "";
            }
            return FileTableColumn.byIndex(columnIndex).valueOf(item);
        }
    }

    /**
     * The left border indents the row by depth. The icon then packs the disclosure prefix and the
     * file icon into one, so the name text starts after both.
     */
    private final class TreeNameRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            TreeNode node = nodeAt(row);
            FileItem item = node == null ? null : node.item;
            int depth = node == null ? 0 : node.depth;
            setHorizontalAlignment(JLabel.LEFT);
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(0,
                    columnSizingSupport.cellHorizontalPadding() + depth * INDENT_WIDTH,
                    0,
                    columnSizingSupport.cellHorizontalPadding()));
            Icon icon = appearanceSupport.fileTypeIconFor(item);
            setIcon(new TreeRowIcon(node, icon, prefixWidthFor(node)));
            // With no file icon the gap is 0, so the text sits right after the prefix area.
            setIconTextGap(icon == null ? 0 : 6);
            setText(item == null ? "" : item.name());
            return this;
        }
    }

    /**
     * Measures the text prefix in the table font only to reserve room for the drawn disclosure;
     * the text itself is never painted. All prefixes have four characters, but in a proportional
     * font their widths differ. For example, with a monospaced 7-pixel font each gives 28.
     */
    private int prefixWidthFor(TreeNode node) {
        FontMetrics metrics = table.getFontMetrics(table.getFont());
        return metrics == null ? EXPANDER_WIDTH : Math.max(1, metrics.stringWidth(prefixFor(node)));
    }

    private String prefixFor(TreeNode node) {
        if (!canExpand(node)) {
            return "    ";
        }
        if (node.loading) {
            return "[~] ";
        }
        return node.expanded ? "[-] " : "[+] ";
    }

    /**
     * Width is the prefix area plus the file icon, and height is at least 16, so rows without a
     * file icon still get a full-height disclosure area.
     */
    private final class TreeRowIcon implements Icon {
        private static final int DISCLOSURE_SIZE = 9;

        private final TreeNode node;
        private final Icon fileIcon;
        private final int prefixWidth;

        private TreeRowIcon(TreeNode node, Icon fileIcon, int prefixWidth) {
            this.node = node;
            this.fileIcon = fileIcon;
            this.prefixWidth = Math.max(1, prefixWidth);
        }

        @Override
        public int getIconWidth() {
            return prefixWidth + (fileIcon == null ? 0 : fileIcon.getIconWidth());
        }

        @Override
        public int getIconHeight() {
            return Math.max(16, fileIcon == null ? 0 : fileIcon.getIconHeight());
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            int height = getIconHeight();
            if (canExpand(node)) {
                paintDisclosure(component, graphics, x, y + height / 2);
            }
            if (fileIcon != null) {
                // Centers a shorter file icon within the combined height.
                int iconY = y + Math.max(0, (height - fileIcon.getIconHeight()) / 2);
                fileIcon.paintIcon(component, graphics, x + prefixWidth, iconY);
            }
        }

        private void paintDisclosure(Component component, Graphics graphics, int x, int centerY) {
            // Works on a copy of the Graphics so the antialiasing hint and colour don't leak into
            // the rest of the cell's painting. The copy is disposed in finally.
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(component == null ? java.awt.Color.GRAY : component.getForeground());
                // Centers the 9-pixel glyph in the prefix. For example, with a 28-pixel prefix it
                // starts (28-9)/2 = 9 pixels in.
                int left = x + Math.max(0, (prefixWidth - DISCLOSURE_SIZE) / 2);
                int top = centerY - DISCLOSURE_SIZE / 2;
                if (node.loading) {
                    // Three 2-pixel dots at offsets 0, 4 and 8, spanning 10 pixels around the
                    // centre line.
                    int dotY = centerY - 1;
                    int dotX = x + Math.max(0, (prefixWidth - DISCLOSURE_SIZE) / 2);
                    g2.fillOval(dotX, dotY, 2, 2);
                    g2.fillOval(dotX + 4, dotY, 2, 2);
                    g2.fillOval(dotX + 8, dotY, 2, 2);
                } else if (node.expanded) {
                    // Points down: a top edge from left to left+9 at top+2, with the tip at
                    // left+4, top+7.
                    int[] xPoints = {left, left + DISCLOSURE_SIZE, left + DISCLOSURE_SIZE / 2};
                    int[] yPoints = {top + 2, top + 2, top + DISCLOSURE_SIZE - 2};
                    g2.fillPolygon(xPoints, yPoints, 3);
                } else {
                    // Points right: a vertical edge at left+2 from top to top+9, with the tip at
                    // left+7, top+4.
                    int[] xPoints = {left + 2, left + 2, left + DISCLOSURE_SIZE - 2};
                    int[] yPoints = {top, top + DISCLOSURE_SIZE, top + DISCLOSURE_SIZE / 2};
                    g2.fillPolygon(xPoints, yPoints, 3);
                }
            } finally {
                g2.dispose();
            }
        }
    }
}
