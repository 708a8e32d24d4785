/*
 * Moves file selections between the app and the system clipboard. store turns FileItems into local
 * paths, exporting entries without one to temporary files, then publishes them through a
 * NativeFileClipboardWriter (an osascript script on macOS by default) or as a
 * FileListTransferable. The instance remembers the stored paths, whether it still owns the
 * clipboard, and the exports backing those paths; lost ownership, a differing re-read or shutdown
 * closes the exports. Reading turns a file list or file URIs on the clipboard back into local
 * FileItems.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.TemporaryEntryExporter;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.EntryProviders;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class SystemFileClipboard implements ClipboardOwner {
    private static final DataFlavor URI_LIST_FLAVOR = createUriListFlavor();

    /**
     * Null when no system clipboard is reachable; store, storePaths, hasContents and
     * isOwnedByTyrix then do nothing or return false.
     */
    private final Clipboard clipboard;
    private final TemporaryEntryExporter temporaryEntryExporter;
    private final boolean includeTextFlavors;
    private final NativeFileClipboardWriter nativeFileClipboardWriter;
    /**
     * A no-op default spares null checks; it runs after each successful store and after ownership
     * is lost.
     */
    private Runnable changeListener = () -> {
    };
    /**
     * Set by a store and cleared by failure, lost ownership or a differing re-read;
     * clipboardExports keeps the temporary files behind lastStoredPaths open meanwhile.
     */
    private boolean ownedByTyrix;
    private List<Path> lastStoredPaths = List.of();
    private List<TemporaryEntryExporter.ExportedPath> clipboardExports = List.of();

    /**
     * On macOS text flavors are dropped and osascript replaces setContents; elsewhere file list,
     * URI list and plain text are offered.
     */
    public SystemFileClipboard() {
        this(
            resolveSystemClipboard(),
            new TemporaryEntryExporter(),
            !PlatformSupport.isMacOs(),
            PlatformSupport.isMacOs() ? SystemFileClipboard::storeNativeMacClipboard : null
        );
    }

    /**
     * Keeps the platform text-flavor default but always writes through setContents.
     */
    SystemFileClipboard(Clipboard clipboard, TemporaryEntryExporter temporaryEntryExporter) {
        this(clipboard, temporaryEntryExporter, !PlatformSupport.isMacOs(), null);
    }

    SystemFileClipboard(Clipboard clipboard, TemporaryEntryExporter temporaryEntryExporter, boolean includeTextFlavors) {
        this(clipboard, temporaryEntryExporter, includeTextFlavors, null);
    }

    SystemFileClipboard(
        Clipboard clipboard,
        TemporaryEntryExporter temporaryEntryExporter,
        boolean includeTextFlavors,
        NativeFileClipboardWriter nativeFileClipboardWriter
    ) {
        this.clipboard = clipboard;
        this.temporaryEntryExporter = temporaryEntryExporter == null ? new TemporaryEntryExporter() : temporaryEntryExporter;
        this.includeTextFlavors = includeTextFlavors;
        this.nativeFileClipboardWriter = nativeFileClipboardWriter;
    }

    public synchronized void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener == null ? () -> {
        } : changeListener;
    }

    public synchronized boolean isAvailable() {
        return clipboard != null;
    }

    // Re-checks the clipboard, since another application may have replaced its contents.
    public synchronized boolean isOwnedByTyrix() {
        if (clipboard == null || !ownedByTyrix || lastStoredPaths.isEmpty()) {
            return false;
        }
        // Unreadable contents leave the flag as is; different paths or a read failure drop the
        // remembered paths and close their exports. Native-writer contents never register this
        // object as owner, so only this re-check notices when they are replaced.
        try {
            ResolvedPaths resolvedPaths = resolvePathsFromClipboard();
            if (resolvedPaths.readable()) {
                ownedByTyrix = samePaths(lastStoredPaths, resolvedPaths.paths());
                if (!ownedByTyrix) {
                    clearOwnedClipboardState();
                }
            }
        } catch (IOException ignored) {
            clearOwnedClipboardState();
        }
        return ownedByTyrix;
    }

    /**
     * Unowned clipboards count any file paths found, and a read failure counts as empty.
     */
    public synchronized boolean hasContents() {
        if (isOwnedByTyrix()) {
            return !lastStoredPaths.isEmpty();
        }
        if (clipboard == null) {
            return false;
        }
        try {
            return !resolvePathsFromClipboard().paths().isEmpty();
        } catch (IOException ignored) {
            return false;
        }
    }

    public synchronized void store(List<FileItem> items) throws IOException {
        if (clipboard == null) {
            return;
        }
        MaterializedPaths materializedPaths = materializePaths(items);
        if (materializedPaths.paths().isEmpty()) {
            materializedPaths.close();
            return;
        }
        storeMaterializedPaths(materializedPaths);
    }

    synchronized void storePaths(List<Path> paths) throws IOException {
        if (clipboard == null || paths == null || paths.isEmpty()) {
            return;
        }
        storeMaterializedPaths(new MaterializedPaths(List.copyOf(paths), List.of()));
    }

    synchronized void storeMaterializedPaths(MaterializedPaths materializedPaths) throws IOException {
        List<Path> paths = materializedPaths.paths();
        // Previous exports close only after the new contents are written; on failure they stay in
        // clipboardExports and the new exports are closed instead.
        List<TemporaryEntryExporter.ExportedPath> previousExports = clipboardExports;
        try {
            lastStoredPaths = List.copyOf(paths);
            ownedByTyrix = true;
            if (nativeFileClipboardWriter != null) {
                nativeFileClipboardWriter.store(paths);
            } else {
                clipboard.setContents(
                    new FileListTransferable(paths, includeTextFlavors),
                    this
                );
            }
            changeListener.run();
            clipboardExports = materializedPaths.exports();
            closeExports(previousExports);
        } catch (IllegalStateException ex) {
            materializedPaths.close();
            ownedByTyrix = false;
            lastStoredPaths = List.of();
            throw new IOException(I18n.tr("error.clipboard_unavailable"), ex);
        } catch (IOException ex) {
            materializedPaths.close();
            ownedByTyrix = false;
            lastStoredPaths = List.of();
            throw ex;
        }
    }

    /**
     * True as soon as one item has an entry but no local path, skipping the same items
     * materializePaths skips; it reads no instance state, so it takes no lock.
     */
    boolean requiresMaterialization(List<FileItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (FileItem item : items) {
            if (item == null || item.entry() == null || item.path() != null || "..".equals(item.fileName())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Owned contents come from the remembered paths, which may be temporary export files; paths
     * the local provider cannot turn into an item are left out.
     */
    public synchronized List<FileItem> resolveSelection() throws IOException {
        if (isOwnedByTyrix()) {
            return localItemsForPaths(lastStoredPaths);
        }
        return localItemsForPaths(resolvePathsFromClipboard().paths());
    }

    /**
     * State and exports are dropped under the lock; the listener runs after the monitor is
     * released.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        synchronized (this) {
            clearOwnedClipboardState();
        }
        changeListener.run();
    }

    public synchronized void shutdown() {
        closeClipboardExports();
        temporaryEntryExporter.close();
    }

    /**
     * readable is false with no contents or no supported flavor and true once a flavor was read,
     * even with no paths; isOwnedByTyrix leaves its state alone in the false case. URI text is
     * tried only without the Java file list, whose non-File elements are skipped.
     */
    private ResolvedPaths resolvePathsFromClipboard() throws IOException {
        Transferable contents;
        try {
            contents = clipboard.getContents(null);
        } catch (IllegalStateException ex) {
            throw new IOException(I18n.tr("error.clipboard_unavailable"), ex);
        }
        if (contents == null) {
            return new ResolvedPaths(List.of(), false);
        }
        if (contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try {
                Object data = contents.getTransferData(DataFlavor.javaFileListFlavor);
                if (!(data instanceof List<?> rawFiles)) {
                    return new ResolvedPaths(List.of(), true);
                }
                List<Path> paths = new ArrayList<>();
                for (Object rawFile : rawFiles) {
                    if (rawFile instanceof File file) {
                        paths.add(file.toPath());
                    }
                }
                return new ResolvedPaths(List.copyOf(paths), true);
            } catch (UnsupportedFlavorException ignored) {
                return new ResolvedPaths(List.of(), true);
            }
        }
        return resolveUriList(contents);
    }

    /**
     * URI-list text beats plain text. Blank and # lines are skipped, unparseable ones or ones
     * Path.of rejects are ignored, and only file-scheme URIs become paths: "# note", a file URI
     * for /tmp/a.txt and an http URI yield just /tmp/a.txt.
     */
    private ResolvedPaths resolveUriList(Transferable contents) throws IOException {
        if (contents == null) {
            return new ResolvedPaths(List.of(), false);
        }
        boolean supportsUriText = contents.isDataFlavorSupported(URI_LIST_FLAVOR)
            || contents.isDataFlavorSupported(DataFlavor.stringFlavor);
        if (!supportsUriText) {
            return new ResolvedPaths(List.of(), false);
        }
        try {
            Object data = contents.isDataFlavorSupported(URI_LIST_FLAVOR)
                ? contents.getTransferData(URI_LIST_FLAVOR)
                : contents.getTransferData(DataFlavor.stringFlavor);
            if (!(data instanceof String raw)) {
                return new ResolvedPaths(List.of(), true);
            }
            List<Path> paths = new ArrayList<>();
            for (String line : raw.split("\\R")) {
                String candidate = line == null ? "" : line.trim();
                if (candidate.isEmpty() || candidate.startsWith("#")) {
                    continue;
                }
                try {
                    URI uri = new URI(candidate);
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        paths.add(Path.of(uri));
                    }
                } catch (URISyntaxException | IllegalArgumentException ignored) {
                }
            }
            return new ResolvedPaths(List.copyOf(paths), true);
        } catch (UnsupportedFlavorException ignored) {
            return new ResolvedPaths(List.of(), true);
        }
    }

    /**
     * Keeps item order and uses local paths as they are. If an export fails, those already made
     * are closed before rethrowing, so the caller gets all exports or none.
     */
    MaterializedPaths materializePaths(List<FileItem> items) throws IOException {
        if (items == null || items.isEmpty()) {
            return new MaterializedPaths(List.of(), List.of());
        }
        List<Path> paths = new ArrayList<>();
        List<TemporaryEntryExporter.ExportedPath> exports = new ArrayList<>();
        try {
            for (FileItem item : items) {
                if (item == null || item.entry() == null || "..".equals(item.fileName())) {
                    continue;
                }
                if (item.path() != null) {
                    paths.add(item.path());
                    continue;
                }
                // Entries without a local path are exported to temporary files first.
                TemporaryEntryExporter.ExportedPath exportedPath = temporaryEntryExporter.exportManaged(
                    item,
                    EntryMaterializationPurpose.USER_INITIATED_EXPORT
                );
                exports.add(exportedPath);
                paths.add(exportedPath.path());
            }
        } catch (IOException | RuntimeException ex) {
            closeExports(exports);
            throw ex;
        }
        return new MaterializedPaths(List.copyOf(paths), List.copyOf(exports));
    }

    private void closeClipboardExports() {
        closeExports(clipboardExports);
        clipboardExports = List.of();
    }

    private void clearOwnedClipboardState() {
        ownedByTyrix = false;
        lastStoredPaths = List.of();
        closeClipboardExports();
    }

    private static void closeExports(List<TemporaryEntryExporter.ExportedPath> exports) {
        if (exports == null || exports.isEmpty()) {
            return;
        }
        for (TemporaryEntryExporter.ExportedPath export : exports) {
            if (export != null) {
                export.close();
            }
        }
    }

    private static List<FileItem> localItemsForPaths(List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return List.of();
        }
        List<FileItem> items = new ArrayList<>();
        for (Path path : paths) {
            FileItem item = EntryProviders.local().fileItemForPath(path);
            if (item != null) {
                items.add(item);
            }
        }
        return List.copyOf(items);
    }

    private static java.awt.datatransfer.Clipboard resolveSystemClipboard() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (HeadlessException | IllegalStateException ex) {
            return null;
        }
    }

    /**
     * Order-sensitive over absolute normalized forms: /tmp/x/../a matches /tmp/a, but the same two
     * files swapped do not.
     */
    private static boolean samePaths(List<Path> expected, List<Path> actual) {
        if (expected.size() != actual.size()) {
            return false;
        }
        for (int i = 0; i < expected.size(); i++) {
            if (!normalize(expected.get(i)).equals(normalize(actual.get(i)))) {
                return false;
            }
        }
        return true;
    }

    private static Path normalize(Path path) {
        return path == null ? null : path.toAbsolutePath().normalize();
    }

    /**
     * A start failure or non-zero exit becomes an IOException, the latter carrying stderr when
     * there is any; an interrupt restores the thread's flag before throwing.
     */
    private static void storeNativeMacClipboard(List<Path> paths) throws IOException {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        Process process;
        try {
            process = new ProcessBuilder("osascript", "-e", appleScriptObjcFor(paths)).start();
        } catch (IOException ex) {
            throw new IOException(I18n.tr("error.clipboard_macos_access_failed"), ex);
        }
        try {
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                String stderr = new String(process.getErrorStream().readAllBytes()).trim();
                throw new IOException(stderr.isBlank() ? I18n.tr("error.clipboard_macos_update_failed") : stderr);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(I18n.tr("error.clipboard_macos_update_interrupted"), ex);
        }
    }

    /**
     * The script clears the general pasteboard and writes one NSURL per absolute path, raising an
     * error if writeObjects reports false.
     */
    static String appleScriptObjcFor(List<Path> paths) {
        String urls = paths.stream()
            .map(path -> "current application's |NSURL|'s fileURLWithPath:\"" + escapeAppleScript(path.toAbsolutePath().toString()) + "\"")
            .reduce((left, right) -> left + ", " + right)
            .orElse("");
        return String.join(
            "\n",
            "use framework \"AppKit\"",
            "use scripting additions",
            "set pb to current application's NSPasteboard's generalPasteboard()",
            "pb's clearContents()",
            "set fileUrls to {" + urls + "}",
            "set ok to pb's writeObjects:fileUrls",
            "if (ok as boolean) is false then error \"Failed to update macOS clipboard.\""
        );
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
     * again: a"b\c becomes a\"b\\c.
     */
    private static String escapeAppleScript(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static DataFlavor createUriListFlavor() {
        try {
            return new DataFlavor("text/uri-list;class=java.lang.String");
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("URI list flavor initialization failed.", ex);
        }
    }

    /**
     * The file list always comes as File objects; with text flavors on, both text flavors return
     * the same ASCII file-URI lines joined by the platform line separator.
     */
    private record FileListTransferable(List<Path> paths, boolean includeTextFlavors) implements Transferable {
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            if (!includeTextFlavors) {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }
            return new DataFlavor[]{DataFlavor.javaFileListFlavor, URI_LIST_FLAVOR, DataFlavor.stringFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                return true;
            }
            if (!includeTextFlavors) {
                return false;
            }
            return URI_LIST_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            if (URI_LIST_FLAVOR.equals(flavor)) {
                return uriListText(paths);
            }
            if (DataFlavor.stringFlavor.equals(flavor)) {
                return uriListText(paths);
            }
            return paths.stream().map(Path::toFile).toList();
        }

        private static String uriListText(List<Path> paths) {
            return paths.stream()
                .map(path -> path.toUri().toASCIIString())
                .reduce((left, right) -> left + System.lineSeparator() + right)
                .orElse("");
        }
    }

    private record ResolvedPaths(List<Path> paths, boolean readable) {
    }

    /**
     * Null lists become empty; close releases only the temporary exports.
     */
    record MaterializedPaths(List<Path> paths, List<TemporaryEntryExporter.ExportedPath> exports) implements AutoCloseable {
        MaterializedPaths {
            paths = paths == null ? List.of() : List.copyOf(paths);
            exports = exports == null ? List.of() : List.copyOf(exports);
        }

        @Override
        public void close() {
            closeExports(exports);
        }
    }

    /**
     * When set, store hands this the paths instead of calling setContents, so no owner callback is
     * registered.
     */
    @FunctionalInterface
    interface NativeFileClipboardWriter {
        void store(List<Path> paths) throws IOException;
    }
}
