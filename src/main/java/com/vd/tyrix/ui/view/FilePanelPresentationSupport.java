/*
 * Pushes panel state into the Swing components: row height and look for the table, path text
 * through the path field controller, and the selection summary label. Each method reads the
 * current model or selection when it is called and rebuilds the result fresh, with nothing cached.
 * updateTexts() is the heavy path for a language change: it rebuilds table columns and texts, then
 * revalidates and repaints in a fixed order.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.table.FileTableModel;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

final class FilePanelPresentationSupport {
    private final JTable table;
    private final JScrollPane scrollPane;
    private final JLabel summaryLabel;
    private final FileTableModel tableModel;
    private final FilePanelAppearanceSupport appearanceSupport;
    private final FilePanelSummarySupport summarySupport;
    private final FilePanelSelectionSupport selectionSupport;
    private final FilePanelPathFieldController pathFieldController;
    private final Runnable hideInternalColumns;
    private final Runnable revalidatePanel;
    private final Runnable repaintPanel;

    FilePanelPresentationSupport(JTable table,
                                 JScrollPane scrollPane,
                                 JLabel summaryLabel,
                                 FileTableModel tableModel,
                                 FilePanelAppearanceSupport appearanceSupport,
                                 FilePanelSummarySupport summarySupport,
                                 FilePanelSelectionSupport selectionSupport,
                                 FilePanelPathFieldController pathFieldController,
                                 Runnable hideInternalColumns,
                                 Runnable revalidatePanel,
                                 Runnable repaintPanel) {
        this.table = table;
        this.scrollPane = scrollPane;
        this.summaryLabel = summaryLabel;
        this.tableModel = tableModel;
        this.appearanceSupport = appearanceSupport;
        this.summarySupport = summarySupport;
        this.selectionSupport = selectionSupport;
        this.pathFieldController = pathFieldController;
        // Null panel callbacks become no-ops. The other constructor arguments are used without
        // null checks.
        this.hideInternalColumns = hideInternalColumns == null ? () -> { } : hideInternalColumns;
        this.revalidatePanel = revalidatePanel == null ? () -> { } : revalidatePanel;
        this.repaintPanel = repaintPanel == null ? () -> { } : repaintPanel;
    }

    /**
     * Row height is set before the appearance is applied, and revalidate runs before repaint, so
     * painting uses the new layout.
     */
    void applyAppearance(int tableRowHeight) {
        table.setRowHeight(tableRowHeight);
        appearanceSupport.applyPanelAppearance(table, scrollPane, summaryLabel);
        revalidatePanel.run();
        repaintPanel.run();
    }

    /**
     * The structure change goes first, because JTable rebuilds its columns from the model when it
     * creates them automatically. The column layout, renderers and fixed widths are applied
     * afterwards, so they are not lost. installRenderers and applyFixedColumnWidths must be
     * non-null.
     */
    void updateTexts(int tableRowHeight,
                     Runnable applyVisibleColumnLayout,
                     Runnable installRenderers,
                     Runnable applyFixedColumnWidths) {
        tableModel.fireTableStructureChanged();
        // With no layout callback, the panel still hides its internal columns after the rebuild.
        if (applyVisibleColumnLayout == null) {
            hideInternalColumns.run();
        } else {
            applyVisibleColumnLayout.run();
        }
        installRenderers.run();
        applyFixedColumnWidths.run();
        table.setRowHeight(tableRowHeight);
        appearanceSupport.applyPanelAppearance(table, scrollPane, summaryLabel);
        pathFieldController.updateTexts();
        pathFieldController.component().revalidate();
        summaryLabel.revalidate();
        table.getTableHeader().revalidate();
        refreshSummary();
        revalidatePanel.run();
        repaintPanel.run();
    }

    void showCurrentLocation(PanelLocation currentLocation) {
        // A null location clears the field with an empty string, whereas passing null directly to
        // showPath would keep the old text.
        pathFieldController.showPath(currentLocation == null ? "" : currentLocation.displayPath());
    }

    void refreshSummary() {
        // The summary combines every non-null table item with the selected stable keys.
        summarySupport.updateSummary(summaryLabel, tableModelItems(), selectionSupport.selectedStableKeys());
    }

    void refreshSummaryAndRepaintTable() {
        refreshSummary();
        table.repaint();
    }

    /**
     * Uses the item list passed in instead of the table model, so the summary can reflect items
     * before they reach the model.
     */
    void updateSummaryForLoadedItems(List<FileItem> items) {
        summarySupport.updateSummary(summaryLabel, items, selectionSupport.selectedStableKeys());
    }

    /**
     * Null rows from the model are skipped, so the summary counts only real items.
     */
    private List<FileItem> tableModelItems() {
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            FileItem item = tableModel.getItemAt(i);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
