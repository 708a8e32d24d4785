/*
 * Keeps saved WebDAV connections as child nodes of a "webdav_connections" node under
 * PreferenceStore.PREFS, one child per connection id with one string key per field.
 * getSavedConnections rebuilds WebDavSavedConnection records from those nodes, saveConnection
 * writes one node, and removeConnection and clearSavedConnections delete nodes, each write being
 * followed by a flush. Backing-store failures are logged through DiagnosticsLog and never thrown
 * to callers, so a failed read yields an empty list and a failed write only leaves a log entry.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.vfs.WebDavConnectionSpec;
import com.vd.tyrix.vfs.WebDavSavedConnection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class WebDavConnectionPreferences {
    private static final String NODE_WEBDAV_CONNECTIONS = "webdav_connections";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_SCHEME = "scheme";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_REMOTE_PATH = "remote_path";

    private WebDavConnectionPreferences() {
    }

    public static List<WebDavSavedConnection> getSavedConnections() {
        List<WebDavSavedConnection> connections = new ArrayList<>();
        // flushTree and syncTree run before childrenNames is read; a BackingStoreException from
        // any of these calls aborts the whole read.
        Preferences root = connectionsNode();
        try {
            PreferenceStore.flushTree(root);
            PreferenceStore.syncTree(root);
            for (String childName : root.childrenNames()) {
                Preferences child = root.node(childName);
                String displayName = child.get(KEY_DISPLAY_NAME, "").trim();
                // Entries without a display name or host are skipped, so a half-written or damaged
                // node never becomes a connection.
                if (displayName.isBlank()) {
                    continue;
                }
                String host = child.get(KEY_HOST, "");
                if (host.isBlank()) {
                    continue;
                }
                // An empty port stays null; unparsable text such as "80a" is logged and also
                // becomes null, so the connection is still listed rather than dropped.
                String portText = child.get(KEY_PORT, "");
                Integer port = null;
                if (!portText.isBlank()) {
                    try {
                        port = Integer.parseInt(portText);
                    } catch (NumberFormatException exception) {
                        DiagnosticsLog.warn(
                                "prefs.invalid_saved_port",
                                Map.of(
                                        "provider", "webdav",
                                        "connection_id", childName,
                                        "display_name", displayName,
                                        "saved_port", portText
                                ),
                                exception
                        );
                    }
                }
                // Missing scheme, username and remote path default to "https", "" and "/".
                connections.add(new WebDavSavedConnection(
                        childName,
                        displayName,
                        child.get(KEY_SCHEME, "https"),
                        host,
                        port,
                        child.get(KEY_USERNAME, ""),
                        child.get(KEY_REMOTE_PATH, "/")
                ));
            }
        } catch (BackingStoreException exception) {
            DiagnosticsLog.warn(
                    "prefs.saved_connections_read_failed",
                    Map.of("provider", "webdav"),
                    exception
            );
            // Connections read before the failure are discarded and an empty immutable list is
            // returned.
            return List.of();
        }
        // Sorted case-insensitively by displayLabel, so "beta" comes before "Gamma"; Stream.toList
        // gives an unmodifiable list.
        return connections.stream()
                .sorted(Comparator.comparing(WebDavSavedConnection::displayLabel, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The id returned by WebDavSavedConnection.from names the child node, so saving with an id
     * that already has a node overwrites its keys. A null port is written as "" so it reads back
     * as null. Flush failures are only logged, and the connection is returned either way.
     */
    public static WebDavSavedConnection saveConnection(String existingId, String displayName, WebDavConnectionSpec spec) {
        WebDavSavedConnection connection = WebDavSavedConnection.from(existingId, displayName, spec);
        Preferences root = connectionsNode();
        Preferences child = root.node(connection.id());
        child.put(KEY_DISPLAY_NAME, connection.displayName());
        child.put(KEY_SCHEME, connection.scheme());
        child.put(KEY_HOST, connection.host());
        child.put(KEY_PORT, connection.port() == null ? "" : String.valueOf(connection.port()));
        child.put(KEY_USERNAME, connection.username());
        child.put(KEY_REMOTE_PATH, connection.remotePath());
        flush(child);
        flush(root);
        return connection;
    }

    public static void removeConnection(String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        try {
            Preferences root = connectionsNode();
            // A blank or unknown id is a no-op, so removing the same connection twice is harmless.
            if (!root.nodeExists(id)) {
                return;
            }
            root.node(id).removeNode();
            flush(root);
            PreferenceStore.syncTree(root);
        } catch (BackingStoreException exception) {
            DiagnosticsLog.warn(
                    "prefs.saved_connection_remove_failed",
                    Map.of("provider", "webdav", "connection_id", id),
                    exception
            );
        }
    }

    public static void clearSavedConnections() {
        try {
            Preferences root = connectionsNode();
            // Every child node is removed, including incomplete ones that getSavedConnections
            // would skip.
            for (String childName : root.childrenNames()) {
                root.node(childName).removeNode();
            }
            flush(root);
            PreferenceStore.syncTree(root);
        } catch (BackingStoreException exception) {
            DiagnosticsLog.warn(
                    "prefs.saved_connections_clear_failed",
                    Map.of("provider", "webdav"),
                    exception
            );
        }
    }

    private static Preferences connectionsNode() {
        return PreferenceStore.PREFS.node(NODE_WEBDAV_CONNECTIONS);
    }

    /**
     * Shared by the write paths so a flush failure is logged under one event name instead of
     * thrown.
     */
    private static void flush(Preferences preferences) {
        try {
            PreferenceStore.flushTree(preferences);
        } catch (BackingStoreException exception) {
            DiagnosticsLog.warn(
                    "prefs.saved_connections_flush_failed",
                    Map.of("provider", "webdav"),
                    exception
            );
        }
    }
}
