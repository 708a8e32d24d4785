/*
 * Keeps each saved S3 connection as a child of the s3_connections preference node, named by the
 * connection id, with one entry per field. getSavedConnections refreshes the node and rebuilds a
 * connection from every child that has both a display name and a host. It returns them sorted by
 * display label, ignoring case. saveConnection writes all fields of the connection built from a
 * spec, then flushes the child before the parent. Remove and clear delete child nodes, and every
 * backing-store failure is logged rather than thrown.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.S3SavedConnection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import static com.vd.tyrix.settings.storage.PreferenceStore.PREFS;
import static com.vd.tyrix.settings.storage.PreferenceStore.flushTree;
import static com.vd.tyrix.settings.storage.PreferenceStore.syncTree;

/**
 * Persists saved S3 connection metadata in a Preferences node.
 */
public final class S3ConnectionPreferences {

    /**
     * Looked up under the shared root node; its children are the saved connections, one per id.
     */
    private static final String NODE_S3_CONNECTIONS = "s3_connections";

    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_ENDPOINT_SCHEME = "endpoint_scheme";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_REMOTE_PATH = "remote_path";
    private static final String KEY_REGION = "region";
    private static final String KEY_PATH_STYLE_ACCESS = "path_style_access";

    private S3ConnectionPreferences() {
    }

    /**
     * Calls flushTree and then syncTree on the node before listing its children. Returns an
     * immutable list, or an empty list when the backing store fails at any point, so a failed read
     * never yields a partial result.
     */
    public static List<S3SavedConnection> getSavedConnections() {
        List<S3SavedConnection> result = new ArrayList<>();
        Preferences prefs = connectionsNode();
        try {
            flushTree(prefs);
            syncTree(prefs);
            for (String childName : prefs.childrenNames()) {
                Preferences child = prefs.node(childName);
                String displayName = child.get(KEY_DISPLAY_NAME, "").trim();
                String host = child.get(KEY_HOST, "");
                // The display name is trimmed before the blank check but the host is not, so a
                // host of "  " is still skipped. A child missing either field is left out
                // entirely.
                if (displayName.isBlank() || host.isBlank()) {
                    continue;
                }
                String rawPort = child.get(KEY_PORT, "");
                Integer port = null;
                // An empty port means none was saved and stays null. An unparseable one such as
                // "80a" is logged and also left null, so the rest of the connection still loads.
                if (!rawPort.isBlank()) {
                    try {
                        port = Integer.parseInt(rawPort);
                    } catch (NumberFormatException ex) {
                        DiagnosticsLog.warn("prefs.invalid_saved_port", Map.of(
                                "provider", "s3",
                                "connection_id", childName,
                                "display_name", displayName,
                                "saved_port", rawPort), ex);
                    }
                }
                // Absent keys fall back to https, an empty username and region, and remote path
                // "/". Path-style access defaults to what S3ConnectionSpec derives from the host,
                // and getBoolean also uses that default when the stored text is neither true nor
                // false.
                result.add(new S3SavedConnection(
                        childName,
                        displayName,
                        child.get(KEY_ENDPOINT_SCHEME, "https"),
                        host,
                        port,
                        child.get(KEY_USERNAME, ""),
                        child.get(KEY_REMOTE_PATH, "/"),
                        child.get(KEY_REGION, ""),
                        child.getBoolean(KEY_PATH_STYLE_ACCESS, S3ConnectionSpec.defaultPathStyleAccess(host))));
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_read_failed", Map.of("provider", "s3"), ex);
            return List.of();
        }
        // The stream sort is stable, so connections with equal labels keep the order that
        // childrenNames returned.
        return result.stream()
                .sorted(Comparator.comparing(S3SavedConnection::displayLabel, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The id comes from S3SavedConnection.from given existingId. Because node() creates a missing
     * child, saving under an id that is already stored overwrites its keys in place.
     */
    public static S3SavedConnection saveConnection(String existingId, String displayName, S3ConnectionSpec spec) {
        S3SavedConnection connection = S3SavedConnection.from(existingId, displayName, spec);
        Preferences prefs = connectionsNode();
        Preferences child = prefs.node(connection.id());
        child.put(KEY_DISPLAY_NAME, connection.displayName());
        child.put(KEY_ENDPOINT_SCHEME, connection.endpointScheme());
        child.put(KEY_HOST, connection.host());
        // A null port is written as an empty string, which getSavedConnections reads back as null.
        child.put(KEY_PORT, connection.port() == null ? "" : String.valueOf(connection.port()));
        child.put(KEY_USERNAME, connection.username());
        child.put(KEY_REMOTE_PATH, connection.remotePath());
        child.put(KEY_REGION, connection.region());
        child.putBoolean(KEY_PATH_STYLE_ACCESS, connection.pathStyleAccess());
        // Flush failures are only logged, so the returned connection may not have reached the
        // backing store.
        flush(child);
        flush(prefs);
        return connection;
    }

    /**
     * Null or blank ids are ignored. Checking nodeExists first avoids node() creating an empty
     * child only to remove it.
     */
    public static void removeConnection(String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        try {
            Preferences prefs = connectionsNode();
            if (prefs.nodeExists(id)) {
                prefs.node(id).removeNode();
                flush(prefs);
                syncTree(prefs);
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connection_remove_failed", Map.of(
                    "provider", "s3",
                    "connection_id", id), ex);
        }
    }

    /**
     * Removes every child but keeps the connections node itself. If removal fails part way, the
     * failure is logged and the remaining children stay.
     */
    public static void clearSavedConnections() {
        try {
            Preferences prefs = connectionsNode();
            for (String childName : prefs.childrenNames()) {
                prefs.node(childName).removeNode();
            }
            flush(prefs);
            syncTree(prefs);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_clear_failed", Map.of("provider", "s3"), ex);
        }
    }

    private static Preferences connectionsNode() {
        return PREFS.node(NODE_S3_CONNECTIONS);
    }

    /**
     * Lets the write paths log a flushTree failure instead of propagating BackingStoreException.
     */
    private static void flush(Preferences prefs) {
        try {
            flushTree(prefs);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_flush_failed", Map.of("provider", "s3"), ex);
        }
    }

}
