/*
 * Shows a delimited-text preview as a non-editable JTable above a footer that carries a row,
 * column and delimiter summary plus the encoding name. The constructor replaces a null preview,
 * settings or messages with empty or default ones, builds the table, and then adds the content and
 * the footer. A preview with no rows and no columns shows a centered message instead of the table.
 * The table is the focus target and the print source, and the Left and Right arrows scroll it
 * sideways. The accessors read back what the table and labels display.
 */
package com.vd.txviewer.table;

import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.SwingPrintTargets;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Swing table viewer for delimited text.
 */
public final class TxDelimitedTableViewerPane extends JPanel implements ViewerFocusTarget, PrintTargetProvider {
    /**
     * Built in the constructor even for an empty preview, so the accessors, printing and focus can
     * always use it.
     */
    private final JTable table;
    private final JLabel infoLabel = new JLabel();
    private final JLabel encodingLabel = new JLabel();

    public TxDelimitedTableViewerPane(DelimitedTablePreview preview,
                                      ViewerSettings settings,
                                      ViewerMessages messages,
                                      String encodingDisplayName) {
        super(new BorderLayout(0, 6));
        DelimitedTablePreview safePreview = preview == null
                ? new DelimitedTablePreview(List.of(), 0, DelimitedTableDelimiter.COMMA, false)
                : preview;
        ViewerSettings effectiveSettings = settings == null ? ViewerSettings.defaults() : settings;
        ViewerMessages effectiveMessages = messages == null ? ViewerMessages.defaults() : messages;
        // The table must exist before content() runs, because content wraps this.table in the
        // scroll pane.
        this.table = createTable(safePreview, effectiveSettings, effectiveMessages);
        add(content(safePreview, effectiveMessages), BorderLayout.CENTER);
        add(footer(safePreview, effectiveMessages, encodingDisplayName), BorderLayout.SOUTH);
    }

    public int displayedRowCount() {
        return table.getRowCount();
    }

    public int displayedColumnCount() {
        return table.getColumnCount();
    }

    /**
     * Reads a value through the view; a null cell comes back as empty text. Indices are not
     * checked here.
     */
    public String cellText(int row, int column) {
        Object value = table.getValueAt(row, column);
        return value == null ? "" : value.toString();
    }

    public String infoText() {
        return infoLabel.getText();
    }

    public String encodingText() {
        return encodingLabel.getText();
    }

    @Override
    public Optional<PrintTarget> printTarget() {
        // An empty table offers no print target; otherwise the target is built from the summary
        // text and the table.
        if (table.getRowCount() <= 0) {
            return Optional.empty();
        }
        return Optional.of(SwingPrintTargets.table(infoLabel.getText(), table));
    }

    @Override
    public JComponent preferredFocusTarget() {
        return table;
    }

    private JComponent content(DelimitedTablePreview preview, ViewerMessages messages) {
        // Only a preview with neither rows nor columns counts as empty. Rows of zero cells still
        // produce a zero-column table.
        if (preview.rowCount() == 0 && preview.columnCount() == 0) {
            JLabel emptyLabel = new JLabel(messages.text("txviewer.table.empty"), JLabel.CENTER);
            emptyLabel.setBorder(BorderFactory.createEmptyBorder(24, 12, 24, 12));
            return emptyLabel;
        }
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // The arrow bindings are installed only when the table sits in a scroll pane.
        installHorizontalArrowScrolling(table, scrollPane);
        return scrollPane;
    }

    private JComponent footer(DelimitedTablePreview preview, ViewerMessages messages, String encodingDisplayName) {
        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        // The delimiter's keySuffix builds the message key; for example, SEMICOLON looks up
        // txviewer.table.delimiter_semicolon.
        String delimiterName = messages.text("txviewer.table.delimiter_" + preview.delimiter().keySuffix());
        // Both summary keys receive the same arguments: row count, column count and delimiter
        // name.
        String summaryKey = preview.truncated() ? "txviewer.table.summary_truncated" : "txviewer.table.summary";
        infoLabel.setText(messages.text(summaryKey, preview.rowCount(), preview.columnCount(), delimiterName));
        footer.add(infoLabel, BorderLayout.WEST);
        // A null or blank encoding name falls back to UTF-8, for display only.
        String safeEncoding = encodingDisplayName == null || encodingDisplayName.isBlank() ? "UTF-8" : encodingDisplayName;
        encodingLabel.setText(messages.text("txviewer.text.encoding", safeEncoding));
        footer.add(encodingLabel, BorderLayout.EAST);
        return footer;
    }

    /**
     * Column headers are numbered from 1 through the txviewer.table.column message. Cells are
     * copied into a rectangular array, and short rows are padded with empty strings; for example,
     * with columnCount 3, the row {a, b} becomes a, b, "".
     */
    private static JTable createTable(DelimitedTablePreview preview, ViewerSettings settings, ViewerMessages messages) {
        // rows() clones every row on each call, so the list is fetched once here rather than once
        // per row.
        List<String[]> rows = preview.rows();
        String[] columnNames = new String[preview.columnCount()];
        for (int index = 0; index < columnNames.length; index++) {
            columnNames[index] = messages.text("txviewer.table.column", index + 1);
        }
        Object[][] data = new Object[preview.rowCount()][preview.columnCount()];
        for (int rowIndex = 0; rowIndex < preview.rowCount(); rowIndex++) {
            String[] row = rows.get(rowIndex);
            for (int columnIndex = 0; columnIndex < preview.columnCount(); columnIndex++) {
                data[rowIndex][columnIndex] = columnIndex < row.length ? row[columnIndex] : "";
            }
        }
        // Editing is refused for every cell, so the model's data only ever comes from the preview.
        DefaultTableModel model = new DefaultTableModel(data, columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(model);
        table.setFillsViewportHeight(true);
        // Auto-resize is off, so columns keep their preferred width and wide tables scroll
        // horizontally instead of squeezing.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        Font font = new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize());
        table.setFont(font);
        table.getTableHeader().setFont(font);
        // Row height is the font size plus 8 pixels, e.g. 22 for a 14-point font, but never less
        // than the default height.
        table.setRowHeight(Math.max(table.getRowHeight(), settings.fontSize() + 8));
        for (int index = 0; index < table.getColumnModel().getColumnCount(); index++) {
            TableColumn column = table.getColumnModel().getColumn(index);
            // Each column is eight times the font size wide, with a minimum of 120; a font size of
            // 12 gives 120 and a size of 18 gives 144.
            column.setPreferredWidth(Math.max(120, settings.fontSize() * 8));
        }
        return table;
    }

    private static void installHorizontalArrowScrolling(JTable table, JScrollPane scrollPane) {
        bindHorizontalScroll(table, scrollPane, "txviewer.table.scrollLeft", -1, KeyEvent.VK_LEFT);
        bindHorizontalScroll(table, scrollPane, "txviewer.table.scrollRight", 1, KeyEvent.VK_RIGHT);
    }

    private static void bindHorizontalScroll(JTable table, JScrollPane scrollPane, String actionName, int direction, int keyCode) {
        // Bound in the WHEN_FOCUSED map, so these keys act only while the table itself has focus.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(keyCode, 0), actionName);
        table.getActionMap().put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Rectangle visible = table.getVisibleRect();
                // The step is three widths of 'm' in the table font, with a minimum of 24 pixels;
                // an 'm' 10 pixels wide gives 30.
                int unit = Math.max(24, table.getFontMetrics(table.getFont()).charWidth('m') * 3);
                // Only the left edge is clamped here, so scrolling left from x 10 with a step of
                // 30 lands at 0.
                int targetX = Math.max(0, visible.x + (direction * unit));
                table.scrollRectToVisible(new Rectangle(targetX, visible.y, visible.width, visible.height));
                if (scrollPane.getHorizontalScrollBar() != null) {
                    scrollPane.getHorizontalScrollBar().setValue(targetX);
                }
            }
        });
    }
}
