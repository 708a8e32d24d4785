/*
 * Shows a SQLite database preview as a Swing panel: a list of data objects on the left, tabs with
 * the selected object's rows and schema on the right, and a footer with a selection info line and
 * a count summary. The constructor configures the shared widgets, builds the layout, then selects
 * the first object, which reaches updateSelection through the list listener. updateSelection
 * replaces the table model, schema text and info label together, so they always describe the same
 * object. With no data objects the content area is one centred label, and the constructor calls
 * updateSelection(null) directly. The public getters read back what is displayed.
 */
package com.vd.txviewer.sqlite;

import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.SwingPrintTargets;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public final class TxSqliteViewerPane extends JPanel implements ViewerFocusTarget, PrintTargetProvider {
    private final SqliteDatabasePreview preview;
    private final ViewerMessages messages;
    private final ViewerSettings settings;
    /**
     * Only used as the number shown in the info label when a preview is truncated; rows are not
     * cut here.
     */
    private final int maxRows;
    private final JList<SqliteObject> objectList = new JList<>();
    private final JTable rowTable = new JTable();
    private final JTextArea schemaArea = new JTextArea();
    private final JLabel infoLabel = new JLabel();
    private final JLabel summaryLabel = new JLabel();

    public TxSqliteViewerPane(
            SqliteDatabasePreview preview,
            ViewerSettings settings,
            ViewerMessages messages,
            int maxRows) {
        super(new BorderLayout(0, 6));
        // A null preview becomes an empty one, so no later code has to null-check preview.
        this.preview = preview == null
                ? new SqliteDatabasePreview(List.of(), List.of(), Map.of())
                : preview;
        this.settings = settings == null ? ViewerSettings.defaults() : settings;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // Zero or negative limits become 1.
        this.maxRows = Math.max(1, maxRows);
        // Widgets are configured before content() wraps them, and the list model must be filled
        // before setSelectedIndex below.
        configureList();
        configureTable();
        configureSchemaArea();
        add(content(), BorderLayout.CENTER);
        add(footer(), BorderLayout.SOUTH);
        // setSelectedIndex(0) fires the listener from configureList, which calls updateSelection
        // for the first object; with an empty list no event would come, so the else branch fills
        // the texts directly.
        if (!this.preview.dataObjects().isEmpty()) {
            objectList.setSelectedIndex(0);
        } else {
            updateSelection(null);
        }
    }

    @Override
    public JComponent preferredFocusTarget() {
        return rowTable;
    }

    /**
     * Counts every schema object, while tableCount counts only the listed data objects, so the two
     * can differ.
     */
    public int objectCount() {
        return preview.schemaObjects().size();
    }

    public int tableCount() {
        return preview.dataObjects().size();
    }

    /**
     * Returns an empty string when nothing is selected.
     */
    public String selectedObjectName() {
        SqliteObject object = objectList.getSelectedValue();
        return object == null ? "" : object.name();
    }

    public int displayedRowCount() {
        return rowTable.getRowCount();
    }

    public int displayedColumnCount() {
        return rowTable.getColumnCount();
    }

    /**
     * Null cells read as an empty string.
     */
    public String cellText(int row, int column) {
        Object value = rowTable.getValueAt(row, column);
        return value == null ? "" : value.toString();
    }

    public String schemaText() {
        return schemaArea.getText();
    }

    public String infoText() {
        return infoLabel.getText();
    }

    public String summaryText() {
        return summaryLabel.getText();
    }

    @Override
    public Optional<PrintTarget> printTarget() {
        // Prefers the rows table, titled with the info label text, then non-blank schema text; a
        // failed preview has no rows but schema text with the error, so the schema is printed.
        if (rowTable.getRowCount() > 0) {
            return Optional.of(SwingPrintTargets.table(infoLabel.getText(), rowTable));
        }
        if (!schemaArea.getText().isBlank()) {
            return Optional.of(SwingPrintTargets.text(messages.text("txviewer.sqlite.schema"), schemaArea));
        }
        return Optional.empty();
    }

    private JComponent content() {
        // In this case the list, table and schema area are never added to the panel, but
        // updateSelection still fills them, so the getters keep working.
        if (preview.dataObjects().isEmpty()) {
            JLabel empty = new JLabel(messages.text("txviewer.sqlite.empty"), SwingConstants.CENTER);
            empty.setBorder(BorderFactory.createEmptyBorder(24, 12, 24, 12));
            return empty;
        }
        JScrollPane listScrollPane = new JScrollPane(objectList);
        listScrollPane.setBorder(BorderFactory.createTitledBorder(messages.text("txviewer.sqlite.tables")));
        JScrollPane tableScrollPane = new JScrollPane(rowTable);
        tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Columns keep fixed widths (auto-resize is off), so wide tables need horizontal arrow-key
        // scrolling.
        installHorizontalArrowScrolling(rowTable, tableScrollPane);
        JScrollPane schemaScrollPane = new JScrollPane(schemaArea);
        schemaScrollPane.setBorder(BorderFactory.createEmptyBorder());
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(messages.text("txviewer.sqlite.rows"), tableScrollPane);
        tabs.addTab(messages.text("txviewer.sqlite.schema"), schemaScrollPane);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScrollPane, tabs);
        // The list gets 22% of any extra width and the tabs the rest.
        splitPane.setResizeWeight(0.22);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        return splitPane;
    }

    private JComponent footer() {
        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        // Set once at construction: data object count first, then schema object count.
        summaryLabel.setText(messages.text(
                "txviewer.sqlite.summary",
                preview.dataObjects().size(),
                preview.schemaObjects().size()));
        footer.add(infoLabel, BorderLayout.CENTER);
        footer.add(summaryLabel, BorderLayout.EAST);
        return footer;
    }

    private void configureList() {
        DefaultListModel<SqliteObject> model = new DefaultListModel<>();
        for (SqliteObject object : preview.dataObjects()) {
            model.addElement(object);
        }
        objectList.setModel(model);
        objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectList.setFont(new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize()));
        // Ignores intermediate adjusting events so the table model is rebuilt only once per
        // finished selection change.
        objectList.addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateSelection(objectList.getSelectedValue());
            }
        });
    }

    private void configureTable() {
        Font font = new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize());
        rowTable.setFont(font);
        rowTable.getTableHeader().setFont(font);
        rowTable.setFillsViewportHeight(true);
        // Off so the widths from configureColumnWidths hold and a horizontal scrollbar appears
        // instead of squeezing columns.
        rowTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // At least font size plus 8 pixels, for example 22 for a 14-point font, unless the default
        // height is already taller.
        rowTable.setRowHeight(Math.max(rowTable.getRowHeight(), settings.fontSize() + 8));
    }

    private void configureSchemaArea() {
        schemaArea.setEditable(false);
        schemaArea.setCaret(new InvisibleCaret());
        schemaArea.setLineWrap(false);
        schemaArea.setFont(new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize()));
    }

    private void updateSelection(SqliteObject object) {
        SqliteTablePreview tablePreview = preview.previewFor(object);
        // No preview for the selection: empty table, the SQL of all schema objects, and the empty
        // message.
        if (tablePreview == null) {
            rowTable.setModel(new DefaultTableModel());
            schemaArea.setText(allSchemaText());
            infoLabel.setText(messages.text("txviewer.sqlite.empty"));
            return;
        }
        // A failed preview shows no rows; the error goes both into the info label and below the
        // schema text.
        if (tablePreview.failed()) {
            rowTable.setModel(new DefaultTableModel());
            schemaArea.setText(schemaWithPreviewError(tablePreview));
            // Moves the caret back to the start after replacing the text, so the view begins at
            // the top.
            schemaArea.setCaretPosition(0);
            infoLabel.setText(messages.text(
                    "txviewer.sqlite.preview_failed",
                    object.name(),
                    tablePreview.error()));
            return;
        }
        rowTable.setModel(tableModel(tablePreview));
        // Must run after setModel, because setting a model rebuilds the table columns and discards
        // earlier widths.
        configureColumnWidths();
        schemaArea.setText(tablePreview.schema());
        schemaArea.setCaretPosition(0);
        // A type of "view" in any letter case picks the view message; every other type uses the
        // table message.
        String key = object.type().equalsIgnoreCase("view")
                ? "txviewer.sqlite.selected_view"
                : "txviewer.sqlite.selected_table";
        // For example, an untruncated preview of 250 rows shows "250", while a truncated one shows
        // the first-rows message with maxRows.
        String rowLimit = tablePreview.truncated()
                ? messages.text("txviewer.sqlite.first_rows", maxRows)
                : Integer.toString(tablePreview.rows().size());
        infoLabel.setText(messages.text(key, object.name(), tablePreview.rows().size(), rowLimit));
    }

    /**
     * Builds a read-only model; rows shorter than the column list are padded with null, which
     * formatCell turns into the null text, and extra values beyond the columns are dropped.
     */
    private DefaultTableModel tableModel(SqliteTablePreview tablePreview) {
        String[] columnNames = tablePreview.columns().toArray(String[]::new);
        Object[][] data = new Object[tablePreview.rows().size()][columnNames.length];
        for (int rowIndex = 0; rowIndex < tablePreview.rows().size(); rowIndex++) {
            List<Object> row = tablePreview.rows().get(rowIndex);
            for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
                Object value = columnIndex < row.size() ? row.get(columnIndex) : null;
                data[rowIndex][columnIndex] = formatCell(value);
            }
        }
        return new DefaultTableModel(data, columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    /**
     * Null becomes the localized null text, a byte array becomes a message with its length (say 16
     * for a 16-byte blob), and all other values pass through unchanged.
     */
    private Object formatCell(Object value) {
        if (value == null) {
            return messages.text("txviewer.sqlite.null_value");
        }
        if (value instanceof byte[] bytes) {
            return messages.text("txviewer.sqlite.binary_value", bytes.length);
        }
        return value;
    }

    private void configureColumnWidths() {
        for (int index = 0; index < rowTable.getColumnModel().getColumnCount(); index++) {
            TableColumn column = rowTable.getColumnModel().getColumn(index);
            // Every column gets the same width: 120 for a 12-point font, 140 for a 14-point font.
            column.setPreferredWidth(Math.max(120, settings.fontSize() * 10));
        }
    }

    /**
     * Joins the non-blank SQL of all schema objects with a blank line between statements.
     */
    private String allSchemaText() {
        return preview.schemaObjects().stream()
                .map(SqliteObject::sql)
                .filter(sql -> sql != null && !sql.isBlank())
                .collect(Collectors.joining(System.lineSeparator() + System.lineSeparator()));
    }

    private String schemaWithPreviewError(SqliteTablePreview tablePreview) {
        String error = messages.text(
                "txviewer.sqlite.preview_failed",
                tablePreview.object().name(),
                tablePreview.error());
        // With no schema only the error is shown; otherwise the schema, a blank line, then the
        // error.
        if (tablePreview.schema().isBlank()) {
            return error;
        }
        return tablePreview.schema() + System.lineSeparator() + System.lineSeparator() + error;
    }

    /**
     * Bindings in the WHEN_FOCUSED map are consulted before the table's own ancestor bindings, so
     * Left and Right scroll the view instead of moving the cell selection.
     */
    private static void installHorizontalArrowScrolling(JTable table, JScrollPane scrollPane) {
        bindHorizontalScroll(table, scrollPane, "txviewer.sqlite.scrollLeft", -1, KeyEvent.VK_LEFT);
        bindHorizontalScroll(table, scrollPane, "txviewer.sqlite.scrollRight", 1, KeyEvent.VK_RIGHT);
    }

    private static void bindHorizontalScroll(
            JTable table,
            JScrollPane scrollPane,
            String actionName,
            int direction,
            int keyCode) {
        table.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(keyCode, 0),
                actionName);
        table.getActionMap().put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Rectangle visible = table.getVisibleRect();
                // One step is three widths of 'm' but at least 24 pixels; for example, a 10-pixel
                // 'm' gives 30.
                int unit = Math.max(24, table.getFontMetrics(table.getFont()).charWidth('m') * 3);
                // Clamped at 0 on the left; the scrollbar's model limits the right side.
                int targetX = Math.max(0, visible.x + direction * unit);
                table.scrollRectToVisible(new Rectangle(targetX, visible.y, visible.width, visible.height));
                // Also sets the scrollbar so the view's left edge lands exactly on targetX.
                if (scrollPane.getHorizontalScrollBar() != null) {
                    scrollPane.getHorizontalScrollBar().setValue(targetX);
                }
            }
        });
    }
}
