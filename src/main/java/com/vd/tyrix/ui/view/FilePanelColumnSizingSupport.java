/*
 * Computes file-table column widths from the current table and header fonts. Fixed-width columns
 * get one locked width: the wider of a sample string and the header title. The extension column
 * gets a user-resizable width between fixed bounds, taken from a stored preference or, if none is
 * stored, from a font-based default. applyFixedColumnWidths is the entry point for both kinds and
 * skips columns the table does not show.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.ui.table.FileTableColumn;

import java.awt.FontMetrics;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

final class FilePanelColumnSizingSupport {

    private static final int FIXED_COLUMN_PADDING = 6;
    private static final int CELL_HORIZONTAL_PADDING = 4;
    private static final int EXTENSION_COLUMN_MIN_WIDTH = 56;
    private static final int EXTENSION_COLUMN_MAX_WIDTH = 220;
    private static final String EXTENSION_WIDTH_SAMPLE = "WWWWWWWW";

    int cellHorizontalPadding() {
        return CELL_HORIZONTAL_PADDING;
    }

    void applyFixedColumnWidths(JTable table, Path samplePath) {
        for (FileTableColumn column : FileTableColumn.values()) {
            // Skips columns the column model does not show, so hidden columns do not shift the
            // widths onto their neighbours.
            if (column.hasFixedWidth() && table.convertColumnIndexToView(column.index()) >= 0) {
                setFixedColumnWidth(table, column, samplePath);
            }
        }
        // Runs after the fixed columns, so its width and bounds win for the extension column.
        applyManagedExtensionColumnWidth(table);
    }

    int defaultExtensionColumnWidth(JTable table) {
        FontMetrics tableMetrics = table.getFontMetrics(table.getFont());
        JTableHeader header = table.getTableHeader();
        FontMetrics headerMetrics = header.getFontMetrics(header.getFont());
        int headerWidth = headerMetrics.stringWidth(FileTableColumn.EXTENSION.title());
        int sampleWidth = tableMetrics.stringWidth(EXTENSION_WIDTH_SAMPLE) + (CELL_HORIZONTAL_PADDING * 2);
        // Example: a 30 px header and a 60 px sample plus 8 padding give 68, plus 6 is 74, which
        // lies inside the bounds and is returned unchanged.
        return clampExtensionColumnWidth(Math.max(headerWidth, sampleWidth) + FIXED_COLUMN_PADDING);
    }

    int clampExtensionColumnWidth(int width) {
        // Example: 300 becomes 220 and 40 becomes 56; zero or negative input also yields 56.
        return Math.max(EXTENSION_COLUMN_MIN_WIDTH, Math.min(width, EXTENSION_COLUMN_MAX_WIDTH));
    }

    private void setFixedColumnWidth(JTable table, FileTableColumn fileTableColumn, Path samplePath) {
        TableColumn column = table.getColumnModel().getColumn(table.convertColumnIndexToView(fileTableColumn.index()));
        int width = computeFixedColumnWidth(table, fileTableColumn, samplePath);
        // Setting minimum, maximum and preferred to one value locks the column against user
        // dragging and table auto-resize; setWidth applies it immediately.
        column.setMinWidth(width);
        column.setMaxWidth(width);
        column.setPreferredWidth(width);
        column.setWidth(width);
    }

    private int computeFixedColumnWidth(JTable table, FileTableColumn fileTableColumn, Path samplePath) {
        FontMetrics tableMetrics = table.getFontMetrics(table.getFont());
        JTableHeader header = table.getTableHeader();
        FontMetrics headerMetrics = header.getFontMetrics(header.getFont());

        int cellWidth = fixedColumnWidth(fileTableColumn, tableMetrics, samplePath);
        int headerWidth = headerMetrics.stringWidth(fileTableColumn.title());
        // Only the cell measurement gets the 8 extra pixels. Example: a 100 px size sample and a
        // 40 px title give max(108, 40) + 6 = 114.
        int extraPadding = fileTableColumn == FileTableColumn.SIZE || fileTableColumn == FileTableColumn.MODIFIED
                ? 8
                : 0;
        return Math.max(cellWidth + extraPadding, headerWidth) + FIXED_COLUMN_PADDING;
    }

    private int fixedColumnWidth(FileTableColumn fileTableColumn, FontMetrics metrics, Path samplePath) {
        // Takes the widest of several formatter samples, so the width fits whichever renders
        // widest in the current font.
        if (fileTableColumn == FileTableColumn.SIZE) {
            int maxWidth = 0;
            for (String sample : com.vd.tyrix.ui.table.FileFormatters.widestSizeDisplaySamples()) {
                maxWidth = Math.max(maxWidth, metrics.stringWidth(sample));
            }
            return maxWidth;
        }
        return metrics.stringWidth(fixedColumnWidthSample(fileTableColumn, samplePath));
    }

    private String fixedColumnWidthSample(FileTableColumn fileTableColumn, Path samplePath) {
        // A sample defined on the column itself takes precedence over the cases below.
        if (fileTableColumn.fixedWidthSample() != null) {
            return fileTableColumn.fixedWidthSample();
        }
        return switch (fileTableColumn) {
            case SIZE -> "";
            case MODIFIED -> com.vd.tyrix.ui.table.FileFormatters.widestTimestampSample();
            case ATTRIBUTES -> widestAttributeSample(samplePath);
            default -> "";
        };
    }

    private String widestAttributeSample(Path samplePath) {
        // Chooses the sample by which attribute view the path's file system supports, DOS before
        // POSIX. A null path, or support for neither view, falls back to the generic sample.
        if (samplePath != null) {
            if (java.nio.file.Files.getFileAttributeView(samplePath, DosFileAttributeView.class) != null) {
                return "D RO H A S LNK";
            }
            if (java.nio.file.Files.getFileAttributeView(samplePath, PosixFileAttributeView.class) != null) {
                return "drwxrwxrwx LNK";
            }
        }
        return "D R W X H LNK";
    }

    private void applyManagedExtensionColumnWidth(JTable table) {
        int extensionViewIndex = table.convertColumnIndexToView(FileTableColumn.EXTENSION.index());
        // A hidden extension column needs no sizing, and the preference is not read.
        if (extensionViewIndex < 0) {
            return;
        }
        TableColumn extensionColumn = table.getColumnModel().getColumn(extensionViewIndex);
        final int storedWidth = com.vd.tyrix.settings.storage.UiBehaviorPreferences.getFilePanelExtensionColumnWidth();
        // A stored width of zero or less means none was saved and selects the default; a positive
        // value is clamped into range.
        int width = storedWidth > 0
                ? clampExtensionColumnWidth(storedWidth)
                : defaultExtensionColumnWidth(table);
        // Unlike fixed columns, the minimum and maximum span a range, so the user can still resize
        // this column between 56 and 220 pixels.
        extensionColumn.setMinWidth(EXTENSION_COLUMN_MIN_WIDTH);
        extensionColumn.setMaxWidth(EXTENSION_COLUMN_MAX_WIDTH);
        extensionColumn.setPreferredWidth(width);
        extensionColumn.setWidth(width);
    }

}
