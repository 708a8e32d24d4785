/*
 * Holds at most one pending file operation selection: an operation type, a source location and the
 * stable keys of the chosen items. `store` always clears first, so a new selection replaces the
 * old one and releases its binding. `resolveSelection` binds the source location on first use
 * under an id unique to the stored contents, lists that location and maps the stored keys back to
 * current items. `clear` releases that binding. Every public method is synchronized on the
 * clipboard instance, and the change listener runs inside that lock.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FileOperationClipboard {
    /**
     * Null means empty; otherwise it owns the lazily made binding of the source location until
     * `clear` releases it.
     */
    private ClipboardContents contents;
    private Runnable changeListener = () -> {
    };

    /**
     * A null listener becomes a no-op, so `store` and `clear` can run it without checks.
     */
    public synchronized void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener == null ? () -> {
        } : changeListener;
    }

    /**
     * Invalid input still clears, so the clipboard ends empty; the listener then fires once from
     * `clear` only if something was held, and once more after valid contents are stored.
     */
    public synchronized void store(OperationType type, PanelLocation sourceLocation, List<String> stableKeys) {
        clear();
        if (type == null || sourceLocation == null || stableKeys == null || stableKeys.isEmpty()) {
            return;
        }
        contents = new ClipboardContents(type, sourceLocation, stableKeys);
        changeListener.run();
    }

    public synchronized boolean hasContents() {
        return contents != null;
    }

    public synchronized OperationType operationType() {
        return contents == null ? null : contents.type();
    }

    /**
     * Checks only that contents exist; it neither binds nor lists the source location.
     */
    public synchronized boolean canResolveCurrentContents() {
        return contents != null;
    }

    public synchronized void clear() {
        if (contents == null) {
            return;
        }
        // Release comes before nulling, since the binding is reachable only through `contents`.
        contents.release();
        contents = null;
        changeListener.run();
    }

    /**
     * Returns null when empty, and lets an IOException from binding or listing propagate. Items
     * come back in stored key order, and keys no longer listed are dropped: stored [a, b, c]
     * against a listing holding c and a gives [a, c].
     */
    public synchronized ResolvedSelection resolveSelection() throws IOException {
        if (contents == null) {
            return null;
        }

        PanelLocation sourceLocation = contents.retainedSourceLocation();
        List<FileItem> listedItems = sourceLocation.provider().list(sourceLocation, true);
        Map<String, FileItem> itemsByStableKey = new LinkedHashMap<>();
        for (FileItem item : listedItems) {
            // Null items, items without an entry and the ".." parent row are never matched against
            // stored keys.
            if (item == null || item.entry() == null || "..".equals(item.name())) {
                continue;
            }
            // If two listed items share a stable key, the later one overwrites the earlier.
            itemsByStableKey.put(item.stableKey(), item);
        }

        List<FileItem> resolvedItems = new ArrayList<>();
        for (String stableKey : contents.stableKeys()) {
            FileItem item = itemsByStableKey.get(stableKey);
            if (item != null) {
                resolvedItems.add(item);
            }
        }
        return new ResolvedSelection(contents.type(), sourceLocation, resolvedItems);
    }

    public record ResolvedSelection(OperationType type, PanelLocation sourceLocation, List<FileItem> items) {
        public ResolvedSelection {
            // Makes `items` an unmodifiable copy; `List.copyOf` throws on null elements, but
            // `resolveSelection` never adds nulls.
            items = List.copyOf(items);
        }
    }

    private static final class ClipboardContents {
        private final OperationType type;
        private final PanelLocation sourceLocation;
        private final List<String> stableKeys;
        private final String holderId;
        private PanelLocation retainedSourceLocation;

        private ClipboardContents(OperationType type, PanelLocation sourceLocation, List<String> stableKeys) {
            this.type = type;
            // A fresh holder id per stored selection keeps each selection's bind and release
            // paired to its own id.
            this.holderId = "clipboard-" + UUID.randomUUID();
            this.sourceLocation = sourceLocation;
            this.stableKeys = List.copyOf(stableKeys);
        }

        OperationType type() {
            return type;
        }

        List<String> stableKeys() {
            return stableKeys;
        }

        /**
         * Binds once and then reuses the result; if binding throws, the field stays null and the
         * next call tries again.
         */
        PanelLocation retainedSourceLocation() throws IOException {
            if (retainedSourceLocation == null) {
                retainedSourceLocation = sourceLocation.provider().bindLocationToPanel(sourceLocation, holderId);
            }
            return retainedSourceLocation;
        }

        /**
         * Does nothing if the location was never bound. Nulling the field afterwards makes a
         * second call a no-op.
         */
        void release() {
            if (retainedSourceLocation == null) {
                return;
            }
            retainedSourceLocation.provider().releaseLocation(retainedSourceLocation, holderId);
            retainedSourceLocation = null;
        }
    }
}
