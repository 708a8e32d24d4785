/*
 * Connects a Swing file panel to drag and drop. On export it asks its suppliers for an
 * in-application payload (source location, items, move flag) and a list of paths, and wraps them
 * in a transferable that offers a JVM-local flavor, the standard file-list flavor, or both. On
 * import it accepts only drops onto a destination returned by the resolver whose provider supports
 * mutation. An internal payload takes precedence over a file list, and either way the items go to
 * the drop handler with a copy-or-move decision. Optional listeners are run when an import starts
 * and when an export ends.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag-and-drop handler for file panels.
 */
final class FilePanelTransferHandler extends TransferHandler
{
    /**
     * A JVM-local object-reference flavor passes the payload object itself within this JVM; other
     * applications can only use the file list.
     */
    private static final DataFlavor DRAG_PAYLOAD_FLAVOR = createFlavor();

    private final Supplier<DragPayload> dragPayloadSupplier;
    private final Supplier<List<Path>> dragPathsSupplier;
    private final BooleanSupplier sourceMoveSupportedSupplier;
    private final DropDestinationResolver dropDestinationResolver;
    private final DropHandler dropHandler;
    private final Runnable activationListener;
    private final Runnable exportDoneListener;

    FilePanelTransferHandler(
            final Supplier<DragPayload> dragPayloadSupplier,
            final Supplier<List<Path>> dragPathsSupplier,
            final BooleanSupplier sourceMoveSupportedSupplier,
            final DropDestinationResolver dropDestinationResolver,
            final DropHandler dropHandler,
            final Runnable activationListener,
            final Runnable exportDoneListener)
    {
        this.dragPayloadSupplier = dragPayloadSupplier;
        this.dragPathsSupplier = dragPathsSupplier;
        this.sourceMoveSupportedSupplier = sourceMoveSupportedSupplier;
        this.dropDestinationResolver = dropDestinationResolver;
        this.dropHandler = dropHandler;
        // Null listeners become no-ops, so importData and exportDone can call run() without null
        // checks.
        this.activationListener = activationListener == null ? () -> {
        } : activationListener;
        this.exportDoneListener = exportDoneListener == null ? () -> {
        } : exportDoneListener;
    }

    @Override
    protected Transferable createTransferable(final JComponent component)
    {
        // Both suppliers are asked on every drag; when there is no payload and no paths the result
        // is null, meaning nothing is exported.
        final DragPayload payload = dragPayloadSupplier.get();
        final List<Path> dragPaths = dragPathsSupplier.get();
        return createTransferable(payload, dragPaths);
    }

    @Override
    public int getSourceActions(final JComponent component)
    {
        // Move is offered only when the supplier reports that the source can move its items;
        // otherwise drags are copy-only.
        return sourceMoveSupportedSupplier.getAsBoolean() ? COPY_OR_MOVE : COPY;
    }

    /**
     * Rejects non-drop transfers such as paste, transfers that offer neither flavor, and
     * destinations that are null or whose provider lacks the MUTATE capability.
     */
    @Override
    public boolean canImport(final TransferSupport support)
    {
        if (!support.isDrop()) {
            return false;
        }
        final boolean internalDrop = support.isDataFlavorSupported(DRAG_PAYLOAD_FLAVOR);
        final boolean externalFileDrop = support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        if (!internalDrop && !externalFileDrop) {
            return false;
        }

        final PanelLocation destination = dropDestinationResolver.resolve(support);
        if (destination == null || !destination.provider().supports(destination, EntryCapability.MUTATE)) {
            return false;
        }

        // Asks Swing to show where the drop will land while the drag is over an accepted target.
        support.setShowDropLocation(true);
        return true;
    }

    @Override
    public boolean importData(final TransferSupport support)
    {
        // Applies the same acceptance rules as canImport.
        if (!canImport(support)) {
            return false;
        }

        // The destination is resolved again here, because canImport does not keep its result.
        final PanelLocation destination = dropDestinationResolver.resolve(support);
        if (destination == null) {
            return false;
        }

        // Runs before the handler, so the activation happens before the drop is processed.
        activationListener.run();

        // When both flavors are offered, as for a drag from a panel that also supplied paths, the
        // internal payload wins and keeps its source location.
        if (support.isDataFlavorSupported(DRAG_PAYLOAD_FLAVOR)) {
            final DragPayload payload;
            try {
                payload = (DragPayload) support.getTransferable().getTransferData(DRAG_PAYLOAD_FLAVOR);
            }
            catch (final UnsupportedFlavorException | IOException ex) {
                return false;
            }
            if (payload == null || payload.items().isEmpty()) {
                return false;
            }

            // Moves only when the user chose MOVE and the payload allows it; otherwise the drop is
            // a copy.
            final boolean move = support.getDropAction() == MOVE && payload.moveSupported();
            dropHandler.drop(payload.sourceLocation(), payload.items(), destination, move);
            return true;
        }

        // Outside files are turned into local items. They are handed over with a null source
        // location, since there is no panel location for them, and the move follows the drop
        // action alone.
        final List<Path> externalPaths = externalPaths(support.getTransferable());
        final List<FileItem> externalItems = localItemsForPaths(externalPaths);
        if (externalItems.isEmpty()) {
            return false;
        }

        final boolean move = support.getDropAction() == MOVE;
        dropHandler.drop(null, externalItems, destination, move);
        return true;
    }

    @Override
    protected void exportDone(final JComponent source, final Transferable data, final int action)
    {
        exportDoneListener.run();
    }

    /**
     * The compact constructor stores an unmodifiable copy of the items, so later changes to the
     * caller's list do not affect a drag in progress. List.copyOf throws NullPointerException for
     * a null list or null elements.
     */
    record DragPayload(
            PanelLocation sourceLocation,
            List<FileItem> items,
            boolean moveSupported)
    {
        DragPayload
        {
            items = List.copyOf(items);
        }
    }

    @FunctionalInterface
    interface DropDestinationResolver
    {
        PanelLocation resolve(TransferSupport support);
    }

    @FunctionalInterface
    interface DropHandler
    {
        void drop(
                PanelLocation sourceLocation,
                List<FileItem> items,
                PanelLocation destination,
                boolean move);
    }

    /**
     * A ClassNotFoundException here would fail class initialisation; it is rethrown as
     * IllegalStateException.
     */
    private static DataFlavor createFlavor()
    {
        try {
            return new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" + DragPayload.class.getName());
        }
        catch (final ClassNotFoundException ex) {
            throw new IllegalStateException("Drag payload flavor initialization failed.", ex);
        }
    }

    /**
     * Returns null when there is neither a payload nor any path; null entries are removed from the
     * path list.
     */
    static Transferable createTransferable(final DragPayload payload, final List<Path> externalFiles)
    {
        if (payload == null && (externalFiles == null || externalFiles.isEmpty())) {
            return null;
        }
        return new DragPayloadTransferable(payload, sanitizeExternalFiles(externalFiles));
    }

    /**
     * Reads File entries from a file-list transfer as paths. Returns an empty list when the flavor
     * is missing, the data is not a List, or reading fails; non-File elements are skipped.
     */
    static List<Path> externalPaths(final Transferable transferable)
    {
        if (transferable == null || !transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return List.of();
        }
        try {
            final Object data = transferable.getTransferData(DataFlavor.javaFileListFlavor);
            if (!(data instanceof final List<?> rawFiles)) {
                return List.of();
            }
            final List<Path> paths = new ArrayList<>();
            for (final Object rawFile : rawFiles) {
                if (rawFile instanceof final File file) {
                    paths.add(file.toPath());
                }
            }
            return List.copyOf(paths);
        }
        catch (final UnsupportedFlavorException | IOException ex) {
            return List.of();
        }
    }

    /**
     * Looks up each path through the local entry provider, drops paths for which it returns null,
     * and returns an unmodifiable list.
     */
    static List<FileItem> localItemsForPaths(final List<Path> paths)
    {
        if (paths == null || paths.isEmpty()) {
            return List.of();
        }

        final List<FileItem> items = new ArrayList<>();
        for (final Path path : paths) {
            final FileItem item = EntryProviders.local().fileItemForPath(path);
            if (item != null) {
                items.add(item);
            }
        }
        return List.copyOf(items);
    }

    private static List<Path> sanitizeExternalFiles(final List<Path> externalFiles)
    {
        if (externalFiles == null || externalFiles.isEmpty()) {
            return List.of();
        }

        final List<Path> paths = new ArrayList<>();
        for (final Path externalFile : externalFiles) {
            if (externalFile != null) {
                paths.add(externalFile);
            }
        }
        return List.copyOf(paths);
    }

    /**
     * Offers only the flavors whose data is present. createTransferable never builds an instance
     * with both parts empty, so at least one flavor is always backed by data.
     */
    private record DragPayloadTransferable(DragPayload payload, List<Path> externalFiles) implements Transferable
    {
        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            if (payload != null && !externalFiles.isEmpty()) {
                return new DataFlavor[]{DRAG_PAYLOAD_FLAVOR, DataFlavor.javaFileListFlavor};
            }
            if (payload != null) {
                return new DataFlavor[]{DRAG_PAYLOAD_FLAVOR};
            }
            return new DataFlavor[]{DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(final DataFlavor flavor)
        {
            return (payload != null && DRAG_PAYLOAD_FLAVOR.equals(flavor))
                    || (!externalFiles.isEmpty() && DataFlavor.javaFileListFlavor.equals(flavor));
        }

        @Override
        public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            if (DRAG_PAYLOAD_FLAVOR.equals(flavor)) {
                return payload;
            }
            // The file-list flavor expects java.io.File objects, so the stored paths are converted
            // back on each request.
            return externalFiles.stream().map(Path::toFile).toList();
        }
    }
}
