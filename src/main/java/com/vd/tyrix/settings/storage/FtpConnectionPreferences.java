/*
 * Keeps saved FTP connections as child nodes named by connection id, each holding display name,
 * host, port text, username and remote path. getSavedConnections refreshes the node through
 * PreferenceStore, rebuilds a connection from each usable child and returns them sorted by display
 * label. saveConnection writes or overwrites a single child. removeConnection and
 * clearSavedConnections delete children, then flush the node and sync it again.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpSavedConnection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class FtpConnectionPreferences {

    private static final String NODE_FTP_CONNECTIONS = "ftp_connections";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_REMOTE_PATH = "remote_path";

    private FtpConnectionPreferences() {}

    public static List<FtpSavedConnection> getSavedConnections() {
        List<FtpSavedConnection> connections = new ArrayList<>();
        Preferences node = connectionsNode();
        try {
            PreferenceStore.flushTree(node);
            PreferenceStore.syncTree(node);
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                // A child whose trimmed display name or whose host is blank is skipped without any
                // log entry.
                String displayName = child.get(KEY_DISPLAY_NAME, "").trim();
                if (displayName.isBlank()) {
                    continue;
                }
                String host = child.get(KEY_HOST, "");
                if (host.isBlank()) {
                    continue;
                }
                // The port is stored as text. Empty means no port; text that Integer.parseInt
                // rejects, such as "21a", is logged and also leaves the port null, but the
                // connection is still kept.
                String portText = child.get(KEY_PORT, "");
                Integer port = null;
                if (!portText.isBlank()) {
                    try {
                        port = Integer.parseInt(portText);
                    } catch (NumberFormatException ex) {
                        DiagnosticsLog.warn("prefs.invalid_saved_port", Map.of(
                                "provider", "ftp",
                                "connection_id", childName,
                                "display_name", displayName,
                                "saved_port", portText
                        ), ex);
                    }
                }
                connections.add(new FtpSavedConnection(
                        childName,
                        displayName,
                        host,
                        port,
                        child.get(KEY_USERNAME, ""),
                        child.get(KEY_REMOTE_PATH, "/")
                ));
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_read_failed", Map.of("provider", "ftp"), ex);
            return List.of();
        }
        // No order key is stored, so the result is sorted only by display label, ignoring case.
        return connections.stream()
                .sorted(Comparator.comparing(FtpSavedConnection::displayLabel, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public static FtpSavedConnection saveConnection(String existingId, String displayName, FtpConnectionSpec spec) {
        FtpSavedConnection connection = FtpSavedConnection.from(existingId, displayName, spec);
        Preferences node = connectionsNode();
        // Preferences.node creates the child when absent and reuses it otherwise, so saving under
        // an existing id overwrites that connection's keys in place.
        Preferences child = node.node(connection.id());
        child.put(KEY_DISPLAY_NAME, connection.displayName());
        child.put(KEY_HOST, connection.host());
        // A null port is written as an empty string, which getSavedConnections reads back as a
        // null port.
        child.put(KEY_PORT, connection.port() == null ? "" : String.valueOf(connection.port()));
        child.put(KEY_USERNAME, connection.username());
        child.put(KEY_REMOTE_PATH, connection.remotePath());
        flush(child);
        flush(node);
        return connection;
    }

    public static void removeConnection(String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        try {
            Preferences node = connectionsNode();
            // Null or blank ids were already rejected; checking existence first matters because
            // node(id) would create an empty child for an unknown id.
            if (node.nodeExists(id)) {
                node.node(id).removeNode();
                flush(node);
                PreferenceStore.syncTree(node);
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connection_remove_failed", Map.of("provider", "ftp", "connection_id", id), ex);
        }
    }

    public static void clearSavedConnections() {
        try {
            Preferences node = connectionsNode();
            for (String childName : node.childrenNames()) {
                // A BackingStoreException stops the loop partway; it is logged rather than thrown,
                // and the flush and sync after the loop are skipped.
                node.node(childName).removeNode();
            }
            flush(node);
            PreferenceStore.syncTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_clear_failed", Map.of("provider", "ftp"), ex);
        }
    }

    private static Preferences connectionsNode() {
        return PreferenceStore.PREFS.node(NODE_FTP_CONNECTIONS);
    }

    private static void flush(Preferences node) {
        try {
            PreferenceStore.flushTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_flush_failed", Map.of("provider", "ftp"), ex);
        }
    }
}
