/*
 * Holds the one Preferences node that all settings code reads and writes, plus helpers for
 * removing keys, normalizing stored paths and flushing or syncing node trees. PREFS starts as the
 * user node for the package of AppPreferences. openTestScope swaps it for a node in a fresh
 * in-memory tree, and closing the returned TestScope restores the previous node and clears the
 * test node. Both swaps run under the PreferenceStore class lock.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Shared preferences access for app settings and test isolation.
 */
final class PreferenceStore {
    private static final String TEST_NODE_ROOT = "/com/vd/tyrix/test-preferences";

    /**
     * Not final, so openTestScope and TestScope.close can swap it. Code that keeps its own
     * reference to the node goes on using the old node after a swap.
     */
    static Preferences PREFS = Preferences.userNodeForPackage(AppPreferences.class);

    private PreferenceStore() {
    }

    /**
     * The removals are followed by one flush, and a flush failure is logged rather than thrown.
     */
    static void clearKeys(List<String> keys) {
        for (String key : keys) {
            PREFS.remove(key);
        }
        try {
            PREFS.flush();
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.flush_failed", Map.of("operation", "clear_keys"), ex);
        }
    }

    /**
     * Examples: a blank path gives user.home. A missing relative path such as "a/../b" becomes the
     * absolute form of "b" under the working directory. An existing path resolves to its real
     * path, with symbolic links followed, and falls back to the absolute normalized form if that
     * fails. A string the file system rejects gives user.home.
     */
    static String normalizeStoredPath(String path) {
        if (path == null || path.isBlank()) {
            return System.getProperty("user.home");
        }

        try {
            Path candidate = Paths.get(path);
            if (!candidate.toFile().exists()) {
                return candidate.toAbsolutePath().normalize().toString();
            }

            try {
                return candidate.toRealPath().toString();
            } catch (IOException | SecurityException ignored) {
                return candidate.toAbsolutePath().normalize().toString();
            }
        } catch (InvalidPathException ex) {
            return System.getProperty("user.home");
        }
    }

    /**
     * Each call builds a new in-memory root, so a scope shares no data with the real store or with
     * other scopes.
     */
    static synchronized TestScope openTestScope(String scopeId) {
        String sanitizedScopeId = sanitizeScopeId(scopeId);
        Preferences original = PREFS;
        Preferences testRoot = new InMemoryPreferences(null, "");
        Preferences testNode = testRoot.node(TEST_NODE_ROOT + "/" + sanitizedScopeId);
        clearNodeContents(testNode);
        PREFS = testNode;
        return new TestScope(original, testNode);
    }

    /**
     * Children are flushed before the node itself, while syncTree below handles the node first and
     * then its children.
     */
    static void flushTree(Preferences node) throws BackingStoreException {
        if (node == null) {
            return;
        }
        for (String childName : node.childrenNames()) {
            flushTree(node.node(childName));
        }
        node.flush();
    }

    static void syncTree(Preferences node) throws BackingStoreException {
        if (node == null) {
            return;
        }
        node.sync();
        for (String childName : node.childrenNames()) {
            syncTree(node.node(childName));
        }
    }

    /**
     * A name-based UUID turns any id into a 36-character name without slashes, which fits as a
     * single node-name segment. The same id always maps to the same name.
     */
    private static String sanitizeScopeId(String scopeId) {
        if (scopeId == null || scopeId.isBlank()) {
            return "default";
        }
        return UUID.nameUUIDFromBytes(scopeId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Works depth-first: each child is emptied before removeNode is called on it, and the node is
     * flushed at the end. A BackingStoreException stops the walk and is logged with the node path.
     */
    private static void clearNodeContents(Preferences node) {
        try {
            for (String key : node.keys()) {
                node.remove(key);
            }
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                clearNodeContents(child);
                child.removeNode();
            }
            node.flush();
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn(
                    "prefs.node_clear_failed",
                    Map.of("operation", "clear_node_contents", "node", safeNodePath(node)),
                    ex);
        }
    }

    /**
     * Keeps the warning path from throwing while it builds its log details.
     */
    private static String safeNodePath(Preferences node) {
        try {
            return node == null ? "<null>" : node.absolutePath();
        } catch (RuntimeException ignored) {
            return "<unknown>";
        }
    }

    /**
     * Closing twice does nothing because of the closed flag. close restores the node that was
     * current at open time, so nested scopes must close in reverse order to end on the real node.
     */
    static final class TestScope implements AutoCloseable {
        private final Preferences original;
        private final Preferences testNode;
        private boolean closed;

        TestScope(Preferences original, Preferences testNode) {
            this.original = Objects.requireNonNull(original);
            this.testNode = Objects.requireNonNull(testNode);
        }

        @Override
        public void close() {
            // Uses the same lock as openTestScope, so a swap and a restore cannot interleave.
            synchronized (PreferenceStore.class) {
                if (closed) {
                    return;
                }
                PREFS = original;
                clearNodeContents(testNode);
                closed = true;
            }
        }
    }

    /**
     * Subclass of AbstractPreferences that keeps everything in maps and never touches the platform
     * store. Insertion-ordered maps make keys and child names come back in creation order.
     */
    private static final class InMemoryPreferences extends AbstractPreferences {
        private final Map<String, String> values = new LinkedHashMap<>();
        private final Map<String, InMemoryPreferences> children = new LinkedHashMap<>();

        private InMemoryPreferences(AbstractPreferences parent, String name) {
            super(parent, name);
        }

        @Override
        protected void putSpi(String key, String value) {
            values.put(key, value);
        }

        @Override
        protected String getSpi(String key) {
            return values.get(key);
        }

        @Override
        protected void removeSpi(String key) {
            values.remove(key);
        }

        @Override
        protected void removeNodeSpi() {
            // Also detaches this node from its parent's map, so the same name can later be created
            // again through childSpi.
            values.clear();
            children.clear();
            if (parent() instanceof InMemoryPreferences parentPreferences) {
                parentPreferences.children.remove(name());
            }
        }

        @Override
        protected String[] keysSpi() {
            return values.keySet().toArray(String[]::new);
        }

        @Override
        protected String[] childrenNamesSpi() {
            return children.keySet().toArray(String[]::new);
        }

        @Override
        protected AbstractPreferences childSpi(String name) {
            // computeIfAbsent returns the existing child for a known name, so repeated lookups
            // share one instance.
            return children.computeIfAbsent(name, child -> new InMemoryPreferences(this, child));
        }

        /**
         * There is no backing store, so sync and flush have nothing to do.
         */
        @Override
        protected void syncSpi() {
        }

        @Override
        protected void flushSpi() {
        }
    }
}
