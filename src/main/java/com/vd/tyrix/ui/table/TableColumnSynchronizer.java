package com.vd.tyrix.ui.table;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

/**
 * Keeps column widths of attached tables in step through a ColumnLayoutModel. A width the user
 * drags on one table's header is stored in the model and applied to every other table coupled to
 * that model, including tables attached by another synchronizer of the same model.
 */
public final class TableColumnSynchronizer {
    private final ColumnLayoutModel layoutModel;
    /**
     * Set while widths are pushed to the other tables, so their own change events are not echoed
     * back.
     */
    private boolean applying;

    public TableColumnSynchronizer(ColumnLayoutModel layoutModel) {
        this.layoutModel = layoutModel == null ? new ColumnLayoutModel() : layoutModel;
    }

    /**
     * Null tables, and tables coupled to the model already, are skipped.
     */
    public void attach(JTable... tables) {
        for (JTable table : tables) {
            if (table == null || !layoutModel.couple(table)) {
                continue;
            }
            table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                @Override
                public void columnAdded(TableColumnModelEvent e) {
                }

                @Override
                public void columnRemoved(TableColumnModelEvent e) {
                }

                @Override
                public void columnMoved(TableColumnModelEvent e) {
                }

                @Override
                public void columnMarginChanged(ChangeEvent e) {
                    // Only a header drag by the user has a resizing column; widths changed by
                    // layout are not shared.
                    TableColumn resizingColumn = table.getTableHeader() == null ? null : table.getTableHeader().getResizingColumn();
                    if (applying || resizingColumn == null) {
                        return;
                    }
                    storeWidths(table);
                    applying = true;
                    try {
                        for (JTable other : layoutModel.coupledTablesOtherThan(table)) {
                            applySavedLayout(other);
                        }
                    } finally {
                        applying = false;
                    }
                }

                @Override
                public void columnSelectionChanged(ListSelectionEvent e) {
                }
            });
        }
    }

    /**
     * Columns without a stored width, and columns pinned to a fixed width, keep their width.
     */
    public void applySavedLayout(JTable table) {
        if (table == null) {
            return;
        }
        for (int viewIndex = 0; viewIndex < table.getColumnModel().getColumnCount(); viewIndex++) {
            TableColumn column = table.getColumnModel().getColumn(viewIndex);
            int width = layoutModel.width(column.getModelIndex());
            if (width > 0 && column.getMinWidth() != column.getMaxWidth()) {
                column.setPreferredWidth(width);
                column.setWidth(width);
            }
        }
    }

    private void storeWidths(JTable table) {
        for (int viewIndex = 0; viewIndex < table.getColumnModel().getColumnCount(); viewIndex++) {
            TableColumn column = table.getColumnModel().getColumn(viewIndex);
            layoutModel.setWidth(column.getModelIndex(), column.getWidth());
        }
    }
}
