/*
 * Pushes freshly loaded items into the table model and item view, then brings location display,
 * pending navigation, selection, summary and focus back in line with the new rows, and reacts when
 * the panel gains or loses activity. applyLoadedItems runs in a fixed order: the model is replaced
 * and the item view notified first, and only then are location, navigation and selection restored
 * against the new rows. finishRefresh passes four restore callbacks to the refresh coordinator,
 * which decides when they run. Optional callbacks default to no-ops, and every public step ends by
 * notifying listeners of the state change.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.table.FileTableModel;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Применяет уже загруженные элементы к view панели и восстанавливает связанные UI-состояния.
 */
final class FilePanelRefreshViewSupport {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FileTableModel tableModel;
    private final FilePanelRefreshCoordinator refreshCoordinator;
    private final FilePanelRestoreSupport restoreSupport;
    private final FilePanelPresentationSupport presentationSupport;
    private final BooleanSupplier activeSupplier;
    private final BooleanSupplier pointerActivationPendingSupplier;
    private final Runnable requestPanelFocusNow;
    private final Runnable notifyStateChanged;
    private final Runnable itemViewItemsChanged;
    private final Runnable repaintPanel;

    FilePanelRefreshViewSupport(Supplier<FilePanelItemView> itemViewSupplier,
                                FileTableModel tableModel,
                                FilePanelRefreshCoordinator refreshCoordinator,
                                FilePanelRestoreSupport restoreSupport,
                                FilePanelPresentationSupport presentationSupport,
                                BooleanSupplier activeSupplier,
                                BooleanSupplier pointerActivationPendingSupplier,
                                Runnable requestPanelFocusNow,
                                Runnable notifyStateChanged,
                                Runnable itemViewItemsChanged,
                                Runnable repaintPanel) {
        this.itemViewSupplier = itemViewSupplier;
        this.tableModel = tableModel;
        this.refreshCoordinator = refreshCoordinator;
        this.restoreSupport = restoreSupport;
        this.presentationSupport = presentationSupport;
        this.activeSupplier = activeSupplier;
        this.pointerActivationPendingSupplier = pointerActivationPendingSupplier;
        // Null callbacks become empty lambdas so later run() calls need no null checks; the
        // suppliers and collaborators above get no such default and must be supplied.
        this.requestPanelFocusNow = requestPanelFocusNow == null ? () -> {
        } : requestPanelFocusNow;
        this.notifyStateChanged = notifyStateChanged == null ? () -> {
        } : notifyStateChanged;
        this.itemViewItemsChanged = itemViewItemsChanged == null ? () -> {
        } : itemViewItemsChanged;
        this.repaintPanel = repaintPanel == null ? () -> {
        } : repaintPanel;
    }

    void handleActiveStateChanged(boolean active) {
        FilePanelItemView itemView = itemView();
        if (itemView != null) {
            itemView.setActive(active);
        }
        // Losing activity drops any queued default-focus request. Gaining it repairs selection and
        // the current row only when no refresh is running and no pointer activation is pending.
        if (!active) {
            refreshCoordinator.clearPendingDefaultFocusRequest();
        } else if (!refreshCoordinator.inProgress() && !pointerActivationPendingSupplier.getAsBoolean()) {
            restoreSupport.ensureActivePanelSelection();
            restoreSupport.ensureCurrentRowPresent();
        }
        // Repainting comes after the selection repair so the painted state already includes it.
        if (itemView != null) {
            itemView.repaintView();
        }
        repaintPanel.run();
        notifyStateChanged.run();
    }

    void applyLoadedItems(List<FileItem> items, PanelLocation currentLocation) {
        tableModel.setItems(items);
        itemViewItemsChanged.run();
        presentationSupport.showCurrentLocation(currentLocation);
        // Navigation is applied before the selection update, so a cursor it places counts as a
        // valid current row, and ensureActivePanelSelection then leaves it alone when no
        // remembered keys match.
        restoreSupport.applyPendingNavigation(items);
        restoreSupport.updateSelectionAfterRefresh();
        FilePanelItemView itemView = itemView();
        // With an item view present the summary counts only its visible items, which can be fewer
        // than the loaded list; without one it falls back to all loaded items.
        presentationSupport.updateSummaryForLoadedItems(itemView == null ? items : itemView.visibleItems());
        // Queued on the Swing event queue, so the check runs only after the current event
        // finishes.
        restoreSupport.ensureActiveSelectionLater();
        notifyStateChanged.run();
    }

    void finishRefresh() {
        // The callbacks are, in order, remembered selection restore, remembered cursor restore,
        // focus restore and the deferred active-selection check; whether and when each runs is up
        // to the coordinator.
        refreshCoordinator.finish(
                restoreSupport::restoreRememberedSelectionIfPresent,
                restoreSupport::restoreRememberedCursorIfPresent,
                this::restoreFocusAfterRefreshIfNeeded,
                restoreSupport::ensureActiveSelectionLater
        );
        notifyStateChanged.run();
    }

    /**
     * Only the active panel takes focus after a refresh; an inactive panel returns without
     * requesting it.
     */
    private void restoreFocusAfterRefreshIfNeeded() {
        if (!activeSupplier.getAsBoolean()) {
            return;
        }
        requestPanelFocusNow.run();
    }

    /**
     * A null supplier yields no view, and callers treat that as an empty panel.
     */
    private FilePanelItemView itemView() {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }
}
