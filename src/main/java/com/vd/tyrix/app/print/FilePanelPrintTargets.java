/*
 * Builds a plain-text printable report of a file panel's items: the selection if there is one,
 * otherwise every visible item. The report has a title, an optional location line, an item count
 * and a blank line, followed by a five-column table from TableReport. All of it is wrapped in a
 * PrintablePrintTarget carrying the same title.
 */
package com.vd.tyrix.app.print;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintablePrintTarget;
import com.vd.tyrix.print.TableReport;
import com.vd.tyrix.print.TextReportPrintable;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class FilePanelPrintTargets {
    private FilePanelPrintTargets() {
    }

    public static Optional<PrintTarget> from(FilePanel panel) {
        if (panel == null) {
            return Optional.empty();
        }
        // Operation targets are fetched only when stable keys are selected. If that still yields
        // no items, the report falls back to the visible items like an unselected panel.
        List<FileItem> selected = panel.getSelectedStableKeys().isEmpty()
                ? List.of()
                : panel.getOperationTargetItems();
        boolean selection = !selected.isEmpty();
        List<FileItem> items = selection ? selected : panel.visibleItems();
        // An empty panel gives no target at all rather than a report with only headers.
        if (items.isEmpty()) {
            return Optional.empty();
        }

        PanelLocation location = panel.getCurrentLocation();
        // A null location becomes an empty path, and a blank path drops the location line below.
        String displayPath = location == null ? "" : location.displayPath();
        String title = selection
                ? I18n.tr("print.file_selection_title")
                : I18n.tr("print.file_list_title");
        List<String> lines = new ArrayList<>();
        lines.add(title);
        if (!displayPath.isBlank()) {
            lines.add(I18n.tr("print.location", displayPath));
        }
        lines.add(I18n.tr("print.item_count", items.size()));
        // The blank line separates the header lines from the table.
        lines.add("");
        lines.addAll(TableReport.lines(
                List.of(
                        I18n.tr("table.name"),
                        I18n.tr("table.extension"),
                        I18n.tr("table.size"),
                        I18n.tr("table.modified"),
                        I18n.tr("table.attributes")
                ),
                items.stream().map(FilePanelPrintTargets::row).toList()
        ));
        return Optional.of(new PrintablePrintTarget(title, new TextReportPrintable(title, lines)));
    }

    private static List<String> row(FileItem item) {
        // A null item becomes an all-blank row, so the table keeps exactly one row per item.
        if (item == null) {
            return List.of("", "", "", "", "");
        }
        // Directories get an empty size cell instead of a formatted byte count.
        String size = item.directory() ? "" : FileFormatters.formatSize(item.sizeBytes());
        return List.of(
                safe(item.fileName()),
                safe(item.extension()),
                size,
                FileFormatters.formatModified(item.modifiedAt()),
                safe(item.attributes())
        );
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
