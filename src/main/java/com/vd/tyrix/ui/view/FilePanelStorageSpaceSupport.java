/*
 * Shows or hides the panel's free-space label for a PanelLocation. updateStorageSpace asks the
 * location's provider through storageSpace, which turns a null location, a null provider, an
 * IOException or any RuntimeException into an empty Optional. An empty result blanks and hides the
 * label; otherwise the label shows the usable and total sizes and the tooltip adds the used size.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.filesystem.StorageSpaceInfo;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.Optional;

import javax.swing.JLabel;

/**
 * Обновляет строку свободного места панели по данным текущего PanelLocation.
 */
final class FilePanelStorageSpaceSupport {
    /**
     * Обновляет label свободного места или скрывает его, если данные недоступны.
     */
    void updateStorageSpace(JLabel storageInfoLabel, PanelLocation location) {
        Optional<StorageSpaceInfo> storageSpace = storageSpace(location);
        if (storageSpace.isEmpty()) {
            clear(storageInfoLabel);
            return;
        }

        StorageSpaceInfo info = storageSpace.get();
        String total = FileFormatters.formatSize(info.totalBytes());
        String usable = FileFormatters.formatSize(info.usableBytes());
        String used = FileFormatters.formatSize(info.usedBytes());
        // Argument order matters to the translation keys: the label gets usable then total, the
        // tooltip gets usable, used, then total.
        storageInfoLabel.setText(I18n.tr("status.storage_space", usable, total));
        storageInfoLabel.setToolTipText(I18n.tr("status.storage_space_tooltip", usable, used, total));
        storageInfoLabel.setVisible(true);
    }

    /**
     * Ошибки местоположения или временно недоступного носителя безопасно скрывают строку.
     */
    private Optional<StorageSpaceInfo> storageSpace(PanelLocation location) {
        if (location == null || location.provider() == null) {
            return Optional.empty();
        }
        try {
            return location.provider().storageSpace(location);
        } catch (IOException | RuntimeException ex) {
            // A failed query just hides the line on the next update instead of surfacing an error.
            return Optional.empty();
        }
    }

    /**
     * Очищает текст и tooltip скрываемой строки.
     */
    private void clear(JLabel storageInfoLabel) {
        // Setting the tooltip to null removes it entirely rather than leaving an empty tooltip.
        storageInfoLabel.setText("");
        storageInfoLabel.setToolTipText(null);
        storageInfoLabel.setVisible(false);
    }
}
