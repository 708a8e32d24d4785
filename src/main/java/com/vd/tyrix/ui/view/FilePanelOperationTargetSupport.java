package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Operation-target support for <code>FilePanel</code>.
 *
 * <p>Responsibilities:
 *   <li>resolve explicit versus current operation targets</li>
 *   <li>expose selected paths without leaking panel internals</li>
 * </p>
 */
final class FilePanelOperationTargetSupport {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private final FilePanelSelectionSupport selectionSupport;
    private final IntSupplier currentViewRowSupplier;

    /**
     * Create operation-target support.
     *
     * @param itemViewSupplier current panel view backend
     * @param rowLookupSupport row lookup helper
     * @param selectionSupport explicit-selection helper
     * @param currentViewRowSupplier current panel-local cursor row
     */
    FilePanelOperationTargetSupport(
            Supplier<FilePanelItemView> itemViewSupplier,
            FilePanelRowLookupSupport rowLookupSupport,
            FilePanelSelectionSupport selectionSupport,
            IntSupplier currentViewRowSupplier
    ) {
        this.itemViewSupplier = itemViewSupplier;
        this.rowLookupSupport = rowLookupSupport;
        this.selectionSupport = selectionSupport;
        this.currentViewRowSupplier = currentViewRowSupplier;
    }

    /**
     * @return explicit selected paths
     */
    List<Path> selectedPaths() {
        return selectionSupport.selectedPaths();
    }

    /**
     * @return stable keys for current explicit selected rows
     */
    List<String> selectedStableKeys() {
        return selectionSupport.selectedStableKeys();
    }

    /**
     * @return explicitly selected items, or the current cursor item when nothing is selected
     */
    List<FileItem> operationTargetItems() {
        // Explicit selection and cursor row are never mixed; the cursor row is used only when
        // nothing is explicitly selected.
        List<FileItem> explicit = selectedItems();
        if (!explicit.isEmpty()) {
            return explicit;
        }
        FileItem current = currentOperationTargetItem();
        return current == null ? List.of() : List.of(current);
    }

    /**
     * @return operation-target paths for the current explicit or current panel cursor target
     */
    List<Path> operationTargetPaths() {
        // Unlike operationTargetItems, explicit paths come straight from the selection helper
        // without being matched against visible items.
        List<Path> explicit = selectedPaths();
        if (!explicit.isEmpty()) {
            return explicit;
        }
        Path current = currentOperationTargetPath();
        return current == null ? List.of() : List.of(current);
    }

    /**
     * @return target path of the row currently under the panel cursor
     */
    Path currentOperationTargetPath() {
        FileItem item = currentOperationTargetItem();
        return item == null ? null : item.path();
    }

    /**
     * @return row currently under the panel cursor, excluding the parent entry
     */
    FileItem currentOperationTargetItem() {
        FileItem item = rowLookupSupport.itemAtViewRow(itemView(), currentViewRowSupplier.getAsInt());
        // The parent entry is never an operation target, so a cursor on it yields an empty list.
        if (item == null || "..".equals(item.name())) {
            return null;
        }
        return item;
    }

    private List<FileItem> selectedItems() {
        List<FileItem> selected = new ArrayList<>();
        // A set gives constant-time lookups, and duplicate keys collapse.
        Set<String> selectedKeys = new HashSet<>(selectionSupport.selectedStableKeys());
        if (selectedKeys.isEmpty()) {
            return List.of();
        }
        FilePanelItemView itemView = itemView();
        if (itemView == null) {
            return List.of();
        }
        // The result follows view order, not selection order. Keys with no visible row are left
        // out.
        for (FileItem item : itemView.visibleItems()) {
            if (item == null || "..".equals(item.name()) || !selectedKeys.contains(item.stableKey())) {
                continue;
            }
            selected.add(item);
        }
        return selected;
    }

    private FilePanelItemView itemView() {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }
}
