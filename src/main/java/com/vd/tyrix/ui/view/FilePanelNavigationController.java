package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Navigation/opening helper for <code>FilePanel</code>.
 *
 * <p>Responsibilities:
 *   <li>navigate selected/current entries</li>
 *   <li>open the current/selected entry externally</li>
 *   <li>jump from search-results rows to the containing folder</li>
 * </p>
 */
final class FilePanelNavigationController {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private final FilePanelState state;
    private final FilePanelActions actions;
    private final Consumer<String> statusSink;
    private final IntSupplier currentViewRowSupplier;
    private final Supplier<List<FileItem>> operationTargetItemsSupplier;
    private final Supplier<PanelLocation> currentLocationSupplier;
    private final Runnable clearRememberedNavigationState;
    private final Consumer<PanelLocation> navigateToLocation;

    /**
     * Create navigation controller.
     *
     * @param itemViewSupplier current panel view backend
     * @param rowLookupSupport row lookup helper
     * @param state panel state model
     * @param actions panel actions
     * @param statusSink status sink
     * @param currentViewRowSupplier current panel-local cursor row
     * @param operationTargetItemsSupplier selected/current operation-target items
     * @param currentLocationSupplier current panel location
     * @param clearRememberedNavigationState callback that clears pending restore state before replacing the browser
     *                                      model for forward navigation
     * @param navigateToLocation callback used to apply one navigation request
     */
    FilePanelNavigationController(
            Supplier<FilePanelItemView> itemViewSupplier,
            FilePanelRowLookupSupport rowLookupSupport,
            FilePanelState state,
            FilePanelActions actions,
            Consumer<String> statusSink,
            IntSupplier currentViewRowSupplier,
            Supplier<List<FileItem>> operationTargetItemsSupplier,
            Supplier<PanelLocation> currentLocationSupplier,
            Runnable clearRememberedNavigationState,
            Consumer<PanelLocation> navigateToLocation
    ) {
        this.itemViewSupplier = itemViewSupplier;
        this.rowLookupSupport = rowLookupSupport;
        this.state = state;
        this.actions = actions;
        this.statusSink = statusSink;
        this.currentViewRowSupplier = currentViewRowSupplier;
        this.operationTargetItemsSupplier = operationTargetItemsSupplier;
        this.currentLocationSupplier = currentLocationSupplier;
        this.clearRememberedNavigationState = clearRememberedNavigationState;
        this.navigateToLocation = navigateToLocation;
    }

    /**
     * Navigate into the row under the current cursor, if any.
     */
    void navigateSelectedEntry() {
        // A negative row means there is no cursor row, so nothing happens.
        int selected = currentViewRowSupplier.getAsInt();
        if (selected >= 0) {
            navigateEntryAtViewRow(selected);
        }
    }

    /**
     * Navigate into one specific row of the current panel view.
     *
     * @param viewRow target row in the current panel view
     */
    void navigateEntryAtViewRow(int viewRow) {
        FileItem item = rowLookupSupport.itemAtViewRow(itemView(), viewRow);
        if (item == null) {
            return;
        }
        // A navigation target takes precedence over the entry's own directory handling.
        if (item.navigationTarget() != null) {
            // Going up does not clear the remembered state, so the pending restore still applies
            // in the parent.
            if ("..".equals(item.name())) {
                state.prepareNavigateUp();
            } else {
                // Forward navigation prepares state first, then drops remembered restore state,
                // and only then navigates.
                state.prepareEnterDirectory();
                clearRememberedNavigationState.run();
            }
            navigateToLocation.accept(item.navigationTarget());
            return;
        }
        // Plain files, and directories without an entry, only report a status.
        if (!item.directory() || item.entry() == null) {
            statusSink.accept(I18n.tr("error.navigate_not_supported_here"));
            return;
        }
        try {
            // A null location falls through to the generic status after the try block.
            PanelLocation childLocation = item.entry().provider().locationForEntry(item.entry());
            if (childLocation != null) {
                state.prepareEnterDirectory();
                clearRememberedNavigationState.run();
                navigateToLocation.accept(childLocation);
                return;
            }
        } catch (UnsupportedOperationException ex) {
            // Provider does not support directory navigation for this entry.
            statusSink.accept(I18n.tr("error.navigate_not_supported_here"));
            return;
        } catch (IOException ex) {
            // The provider's message is shown as it stands; a null or blank one falls back to the
            // generic text.
            String localized = ex.getMessage();
            statusSink.accept(localized == null || localized.isBlank()
                    ? I18n.tr("error.navigate_not_supported_here")
                    : localized);
            return;
        }
        statusSink.accept(I18n.tr("error.navigate_not_supported_here"));
    }

    /**
     * @return <code>true</code> when the current cursor row points to a navigable directory or search-results located entry
     */
    boolean canNavigateCurrentRow() {
        FileItem item = rowLookupSupport.itemAtViewRow(itemView(), currentViewRowSupplier.getAsInt());
        // This uses the same checks as navigateEntryAtViewRow. The provider may still return no
        // location or throw when navigation is attempted.
        return item != null && (item.navigationTarget() != null || (item.directory() && item.entry() != null));
    }

    /**
     * Open the containing folder for one search-results row and focus the matched entry there.
     */
    void goToContainingFolder() {
        FileItem item = singleContainingFolderTarget();
        if (item == null) {
            return;
        }
        try {
            PanelLocation parentLocation = item.entry().provider().parentOf(item.entry());
            if (parentLocation == null) {
                statusSink.accept(I18n.tr("error.navigate_not_supported_here"));
                return;
            }
            // The reveal is prepared before navigating, so the matched entry is focused once the
            // parent is shown.
            state.prepareReveal(item.entry(), true);
            navigateToLocation.accept(parentLocation);
        } catch (UnsupportedOperationException ex) {
            statusSink.accept(I18n.tr("error.navigate_not_supported_here"));
        } catch (IOException ex) {
            String localized = ex.getMessage();
            statusSink.accept(localized == null || localized.isBlank()
                    ? I18n.tr("error.navigate_not_supported_here")
                    : localized);
        }
    }

    /**
     * @return <code>true</code> when the current search-results selection has exactly one containing-folder target
     */
    boolean canGoToContainingFolder() {
        return singleContainingFolderTarget() != null;
    }

    /**
     * Open the current/selected file externally using the current provider capabilities.
     */
    void openSelectionExternally() {
        FileItem item = singleExternalOpenTarget();
        if (item == null) {
            return;
        }
        if (canOpenExternally(item)) {
            actions.openEntry(item);
            return;
        }
        statusSink.accept(I18n.tr("error.open_not_supported_here"));
    }

    private FileItem singleExternalOpenTarget() {
        List<FileItem> selectedItems = operationTargetItemsSupplier.get();
        // Zero or several targets leave nothing to open, and no status is shown.
        if (selectedItems.size() != 1) {
            return null;
        }
        FileItem item = selectedItems.get(0);
        return canOpenExternally(item) ? item : null;
    }

    private boolean canOpenExternally(FileItem item) {
        if (item == null || item.entry() == null) {
            return false;
        }
        PanelLocation currentLocation = currentLocationSupplier.get();
        // When the current location allows external open, every entry qualifies. Otherwise the
        // item's own provider decides.
        if (currentLocation != null && currentLocation.provider().supports(currentLocation, EntryCapability.EXTERNAL_OPEN)) {
            return true;
        }
        PanelLocation locationForCapability = currentLocationOrItemLocation(item);
        return locationForCapability != null
                && item.entry().provider().supports(locationForCapability, EntryCapability.EXTERNAL_OPEN);
    }

    private PanelLocation currentLocationOrItemLocation(FileItem item) {
        if (item == null || item.entry() == null) {
            return currentLocationSupplier.get();
        }
        PanelLocation currentLocation = currentLocationSupplier.get();
        // The current location is reused only for the same provider instance. Otherwise the item's
        // navigation target is used, and a null target means it cannot be opened.
        return currentLocation != null && currentLocation.provider() == item.entry().provider()
                ? currentLocation
                : item.navigationTarget();
    }

    private FileItem singleContainingFolderTarget() {
        // Only search-results rows have a separate containing folder to jump to.
        if (!isSearchResultsLocation()) {
            return null;
        }
        List<FileItem> selectedItems = operationTargetItemsSupplier.get();
        if (selectedItems.size() != 1) {
            return null;
        }
        FileItem item = selectedItems.get(0);
        // Rows without an entry have no provider to ask for a parent.
        return item == null || item.entry() == null ? null : item;
    }

    private boolean isSearchResultsLocation() {
        PanelLocation location = currentLocationSupplier.get();
        // Search results are recognised by the identity of the shared search-results provider.
        return location != null && location.provider() == EntryProviders.searchResults();
    }

    private FilePanelItemView itemView() {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }
}
