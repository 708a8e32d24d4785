package com.vd.tyrix.ui.view;

import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup menu component for location history.
 *
 * <p>This class only displays entries and forwards the selected entry to a callback,
 * which keeps popup rendering separate from navigation.</p>
 */
final class PanelLocationHistoryPopup {
    private PanelLocationHistoryPopup() {
    }

    /**
     * Shows a floating location-history menu below the supplied invoker component.
     *
     * <p>Popup focus handling is installed through {@link FocusSupport} with the
     * restore-focus owner supplied by the caller.</p>
     */
    static void show(Component invoker,
            List<PanelLocationHistoryEntry> entries,
            Consumer<PanelLocationHistoryEntry> selectionAction,
            Supplier<? extends Component> restoreFocusOwnerSupplier) {
        // Swing refuses to show a popup for an invoker that is not on screen, so nothing is shown
        // then.
        if (invoker == null || entries == null || entries.isEmpty() || !invoker.isShowing()) {
            return;
        }
        JPopupMenu popupMenu = new JPopupMenu();
        FocusSupport.installPopupFocus(popupMenu, restoreFocusOwnerSupplier);
        for (PanelLocationHistoryEntry entry : entries) {
            // Entries without a location are skipped and get no menu item.
            if (entry == null || entry.location() == null) {
                continue;
            }
            JMenuItem item = new JMenuItem(entry.displayPath());
            // The listener captures this exact entry instance and passes it to the callback.
            item.addActionListener(event -> {
                if (selectionAction != null) {
                    selectionAction.accept(entry);
                }
            });
            popupMenu.add(item);
        }
        // Every entry may have been skipped; an empty popup is never shown.
        if (popupMenu.getComponentCount() > 0) {
            // A y offset equal to the invoker height puts the popup's top edge at the invoker's
            // bottom.
            popupMenu.show(invoker, 0, invoker.getHeight());
        }
    }
}
