/*
 * Keeps saved FTPS connections as child nodes named by connection id, each holding display name,
 * host, port text, username and remote path. Reading refreshes the node through PreferenceStore,
 * turns each usable child into a connection and sorts the results by display label. Saving writes
 * or overwrites one child, and removal or clearing deletes children before flushing and syncing.
 * Every log entry carries the provider tag "ftps".
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpsSavedConnection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class FtpsConnectionPreferences {

    private static final String NODE_FTPS_CONNECTIONS = "ftps_connections";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_REMOTE_PATH = "remote_path";

    private FtpsConnectionPreferences() {}

    public static List<FtpsSavedConnection> getSavedConnections() {
        List<FtpsSavedConnection> connections = new ArrayList<>();
        Preferences node = connectionsNode();
        try {
            PreferenceStore.flushTree(node);
            PreferenceStore.syncTree(node);
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                // The display name is trimmed before the blank check; the host is checked
                // untrimmed, and children failing either check are dropped silently.
                String displayName = child.get(KEY_DISPLAY_NAME, "").trim();
                if (displayName.isBlank()) {
                    continue;
                }
                String host = child.get(KEY_HOST, "");
                if (host.isBlank()) {
                    continue;
                }
                // An empty port text gives a null port. Unparsable text such as "990x" is logged
                // with the connection id and raw value, and the port stays null while the entry is
                // still returned.
                String portText = child.get(KEY_PORT, "");
                Integer port = null;
                if (!portText.isBlank()) {
                    try {
                        port = Integer.parseInt(portText);
                    } catch (NumberFormatException ex) {
                        DiagnosticsLog.warn("prefs.invalid_saved_port", Map.of(
                                "provider", "ftps",
                                "connection_id", childName,
                                "display_name", displayName,
                                "saved_port", portText
                        ), ex);
                    }
                }
                connections.add(new FtpsSavedConnection(
                        childName,
                        displayName,
                        host,
                        port,
                        child.get(KEY_USERNAME, ""),
                        child.get(KEY_REMOTE_PATH, "/")
                ));
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_read_failed", Map.of("provider", "ftps"), ex);
            return List.of();
        }
        // Ordering comes only from the display label compared case-insensitively; nothing stores a
        // position.
        return connections.stream()
                .sorted(Comparator.comparing(FtpsSavedConnection::displayLabel, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public static FtpsSavedConnection saveConnection(String existingId, String displayName, FtpConnectionSpec spec) {
        FtpsSavedConnection connection = FtpsSavedConnection.from(existingId, displayName, spec);
        Preferences node = connectionsNode();
        // node(id) creates the child if needed, so an existing id has its values replaced rather
        // than gaining a second entry.
        Preferences child = node.node(connection.id());
        child.put(KEY_DISPLAY_NAME, connection.displayName());
        child.put(KEY_HOST, connection.host());
        // Writing "" for a null port lets the read path restore null instead of failing on
        // parseInt.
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
            // node(id) alone would create an empty child, so existence is checked first; ids that
            // are null or blank never reach this point.
            if (node.nodeExists(id)) {
                node.node(id).removeNode();
                flush(node);
                PreferenceStore.syncTree(node);
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connection_remove_failed", Map.of("provider", "ftps", "connection_id", id), ex);
        }
    }

    public static void clearSavedConnections() {
        try {
            Preferences node = connectionsNode();
            for (String childName : node.childrenNames()) {
                // If removeNode throws, later children stay, and the flush and sync after the loop
                // do not run; the exception is logged only.
                node.node(childName).removeNode();
            }
            flush(node);
            PreferenceStore.syncTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_clear_failed", Map.of("provider", "ftps"), ex);
        }
    }

    private static Preferences connectionsNode() {
        return PreferenceStore.PREFS.node(NODE_FTPS_CONNECTIONS);
    }

    private static void flush(Preferences node) {
        try {
            PreferenceStore.flushTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_flush_failed", Map.of("provider", "ftps"), ex);
        }
    }
}
