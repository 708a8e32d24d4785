/*
 * Builds a panel's bottom summary text from its items and its selected stable keys. The first pass
 * counts files and directories, skipping "..", and sums sizes of files only. The second pass
 * resolves each selected key by a linear search, counting matches and adding file sizes, and
 * ignoring keys no longer in the list. With a selection, the selected size is shown in the same
 * unit as the total; otherwise the compact form is used.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.table.FileFormatters;

import java.util.List;

import javax.swing.JLabel;

/**
 * Полностью владеет нижним summary-компактом панели: selected/files/dirs/total без служебных заголовков.
 */
final class FilePanelSummarySupport {
    /**
     * Обновляет summary по текущим item-ам панели и explicit selection.
     */
    void updateSummary(JLabel summaryLabel, List<FileItem> items, List<String> selectedStableKeys) {
        long totalBytes = 0;
        long selectedBytes = 0;
        int selectedCount = 0;
        int fileCount = 0;
        int directoryCount = 0;
        for (FileItem item : items) {
            if ("..".equals(item.name())) {
                continue;
            }
            if (item.directory()) {
                directoryCount++;
            } else {
                fileCount++;
                totalBytes += item.sizeBytes();
            }
        }

        // Each key triggers a scan over all items. A key repeated in the list is counted and sized
        // once per occurrence.
        for (String selectedStableKey : selectedStableKeys) {
            FileItem selectedItem = findItemByStableKey(items, selectedStableKey);
            if (selectedItem == null) {
                continue;
            }
            selectedCount++;
            if (!selectedItem.directory()) {
                selectedBytes += selectedItem.sizeBytes();
            }
        }

        String totalDisplay = FileFormatters.formatSize(totalBytes);
        // selectedCount counts only keys that matched an item, so stale keys alone fall through to
        // the compact text.
        if (selectedCount > 0) {
            summaryLabel.setText(I18n.tr("status.panel_summary_selected", selectedCount, formatSelectedSize(selectedBytes, totalDisplay), fileCount, directoryCount, totalDisplay));
        } else {
            summaryLabel.setText(I18n.tr("status.panel_summary_compact", fileCount, directoryCount, totalDisplay));
        }
    }

    /**
     * Находит item по stable key для вычисления размера explicit selection.
     */
    private FileItem findItemByStableKey(List<FileItem> items, String stableKey) {
        for (FileItem item : items) {
            if (item != null && item.stableKey().equals(stableKey)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Форматирует размер selection в той же единице измерения, что и итоговый размер каталога.
     */
    private String formatSelectedSize(long selectedBytes, String totalDisplay) {
        // With zero selected bytes, a total text starting with "0" is reused as is; otherwise
        // formatSize(0L) gives a plain zero.
        if (selectedBytes == 0) {
            return totalDisplay.startsWith("0") ? totalDisplay : FileFormatters.formatSize(0L);
        }
        // The total text is split at its first space into number and unit. For example, a total
        // shown as "12.5 MB" gives the unit "MB", and the selected bytes are formatted in that
        // unit. Text without a space falls back to formatSize's own choice of unit.
        String[] parts = totalDisplay.split(" ", 2);
        if (parts.length != 2) {
            return FileFormatters.formatSize(selectedBytes);
        }
        String format = parts[1];
        return FileFormatters.formatSizeInUnit(selectedBytes, format);
    }
}
