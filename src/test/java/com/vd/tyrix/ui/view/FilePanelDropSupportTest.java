/*
 * Checks that dragging from a file panel exports only real entries. A panel state points at a
 * temporary folder, and the item supplier offers the parent entry plus one file. The transfer
 * handler built from the drop support is exported to a private clipboard. The resulting
 * transferable is then read twice: once as the panel's own drag payload and once as a plain Java
 * file list.
 */
package com.vd.tyrix.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.vfs.EntryProviders;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePanelDropSupportTest {

    @Test
    void dragCarriesTheOperationTargetsWithoutTheParentEntry(@TempDir Path directory) throws Exception {
        Path report = Files.writeString(directory.resolve("report.txt"), "text");
        FilePanelState state = new FilePanelState();
        state.setCurrentLocation(EntryProviders.local().locationForPath(directory));
        FileItem reportItem = EntryProviders.local().fileItemForPath(report);
        // The item supplier returns the parent entry first, and every exported form checked below
        // must leave it out.
        FilePanelDropSupport dropSupport = new FilePanelDropSupport(() -> null, new FilePanelRowLookupSupport(), state,
                () -> List.of(FileItem.parent(null, null), reportItem), () -> true, null);
        // An anonymous FilePanelActions with no overrides is enough here, because only the export
        // side of the handler is exercised.
        TransferHandler handler = dropSupport.createTransferHandler(new FilePanelActions() { }, () -> { });
        Clipboard clipboard = new Clipboard("drag");

        assertEquals(TransferHandler.COPY_OR_MOVE, handler.getSourceActions(new JTable()));
        // Exporting to a private Clipboard goes through the handler's export path without a drag
        // gesture and without touching the system clipboard.
        handler.exportToClipboard(new JTable(), clipboard, TransferHandler.COPY);
        Transferable transferable = clipboard.getContents(null);

        FilePanelTransferHandler.DragPayload payload =
                (FilePanelTransferHandler.DragPayload) transferable.getTransferData(transferable.getTransferDataFlavors()[0]);
        assertEquals(List.of(reportItem), payload.items());
        assertEquals(state.currentLocation(), payload.sourceLocation());
        assertTrue(payload.moveSupported());
        assertEquals(List.of(report.toFile()), (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor));
        dropSupport.shutdown();
    }
}
