/*
 * Supplies the callbacks behind a panel's Swing TransferHandler and owns the temporary exports a
 * drag creates. createTransferHandler passes dragPayload, dragPaths and dropDestination as method
 * references, so each drag reads the panel's current operation targets and each drop resolves its
 * row at that moment. dragPaths and dragPayload share the same filtered item list from
 * draggedItems. Each dragPaths call closes the previous drag's exports before making new ones, and
 * shutdown ends the exporter once the panel goes.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.TemporaryEntryExporter;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.TransferHandler;

/**
 * Drag and drop of one panel. A drag carries the operation targets; entries without a local path
 * are exported to temporary files so other applications can take them too. A drop on a directory
 * row goes into that directory, anywhere else into the panel's location.
 */
final class FilePanelDropSupport {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private final FilePanelState state;
    private final Supplier<List<FileItem>> operationTargetItemsSupplier;
    private final BooleanSupplier currentLocationSupportsMutation;
    private final Consumer<String> statusSink;
    private final TemporaryEntryExporter temporaryEntryExporter = new TemporaryEntryExporter();
    /**
     * Exports of the latest drag. They stay until the next drag starts or the panel shuts down,
     * because the receiving application may read them after the drop.
     */
    private List<TemporaryEntryExporter.ExportedPath> dragExports = List.of();

    FilePanelDropSupport(Supplier<FilePanelItemView> itemViewSupplier,
                         FilePanelRowLookupSupport rowLookupSupport,
                         FilePanelState state,
                         Supplier<List<FileItem>> operationTargetItemsSupplier,
                         BooleanSupplier currentLocationSupportsMutation,
                         Consumer<String> statusSink) {
        this.itemViewSupplier = itemViewSupplier;
        this.rowLookupSupport = rowLookupSupport;
        this.state = state;
        this.operationTargetItemsSupplier = operationTargetItemsSupplier;
        this.currentLocationSupportsMutation = currentLocationSupportsMutation;
        // A null sink becomes a no-op, so export failures can be reported without a null check.
        this.statusSink = statusSink == null ? ignored -> { } : statusSink;
    }

    TransferHandler createTransferHandler(FilePanelActions actions, Runnable activationListener) {
        // Drops run through actions.performDrop, and the mutation supplier is passed along so the
        // handler can ask about the current location each time.
        return new FilePanelTransferHandler(
                this::dragPayload,
                this::dragPaths,
                currentLocationSupportsMutation,
                this::dropDestination,
                actions::performDrop,
                activationListener,
                null
        );
    }

    void shutdown() {
        // The list is dropped before the exporter closes, so no later drag can close an export a
        // second time.
        dragExports = List.of();
        temporaryEntryExporter.close();
    }

    private FilePanelTransferHandler.DragPayload dragPayload() {
        List<FileItem> items = draggedItems();
        // An empty target list gives no payload, so nothing starts. The mutation flag is read once
        // here and travels with the payload.
        return items.isEmpty()
                ? null
                : new FilePanelTransferHandler.DragPayload(state.currentLocation(), items, currentLocationSupportsMutation.getAsBoolean());
    }

    private List<Path> dragPaths() {
        // The previous drag's files are closed first, because each drag replaces them all.
        dragExports.forEach(TemporaryEntryExporter.ExportedPath::close);
        List<TemporaryEntryExporter.ExportedPath> exports = new ArrayList<>();
        List<Path> paths = new ArrayList<>();
        for (FileItem item : draggedItems()) {
            // An item with a local path is handed over as that path and needs no export.
            if (item.path() != null) {
                paths.add(item.path());
                continue;
            }
            try {
                TemporaryEntryExporter.ExportedPath export =
                        temporaryEntryExporter.exportManaged(item, EntryMaterializationPurpose.USER_INITIATED_EXPORT);
                exports.add(export);
                paths.add(export.path());
            } catch (IOException | RuntimeException ex) {
                // The entry still moves between panels through the drag payload.
                statusSink.accept(ex.getMessage());
            }
        }
        // The copy is what shutdown and the next drag close.
        dragExports = List.copyOf(exports);
        return paths;
    }

    /**
     * The parent entry is never dragged.
     */
    private List<FileItem> draggedItems() {
        List<FileItem> items = operationTargetItemsSupplier.get();
        return items == null
                ? List.of()
                : items.stream().filter(item -> item != null && !"..".equals(item.name())).toList();
    }

    private PanelLocation dropDestination(TransferHandler.TransferSupport support) {
        FilePanelItemView itemView = itemViewSupplier.get();
        // A missing view, or a drop index with no item, leaves item null, and the drop then
        // targets the panel's location.
        FileItem item = itemView == null ? null : rowLookupSupport.itemAtViewRow(itemView, itemView.dropViewIndex(support));
        if (item == null || !item.directory()) {
            return state.currentLocation();
        }
        // A directory's own navigation target is used without asking its provider.
        if (item.navigationTarget() != null) {
            return item.navigationTarget();
        }
        try {
            // An item without an entry, or a provider that returns no location, also falls back to
            // the panel's location.
            PanelLocation location = item.entry() == null ? null : item.entry().provider().locationForEntry(item.entry());
            return location == null ? state.currentLocation() : location;
        } catch (IOException | RuntimeException ex) {
            // A provider failure does not abort the drop; it goes to the panel's location instead.
            return state.currentLocation();
        }
    }
}
