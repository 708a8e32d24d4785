/*
 * Stores saved SSH connections as child nodes of one preferences node, one child per connection
 * id, each holding string values for display name, host, port, username, authentication method and
 * private key path. Reading walks the children, skips entries with a blank display name or host,
 * and returns the rest sorted case-insensitively by display label. Saving writes every key of one
 * child and flushes it. Removing and clearing delete child nodes, then flush and sync. Storage
 * errors are logged to DiagnosticsLog and become an empty result or a no-op; they are not thrown.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.ssh.SshAuthenticationMethod;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class SshConnectionPreferences {
    private static final String NODE_SSH_CONNECTIONS = "ssh_connections";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_AUTHENTICATION_METHOD = "authentication_method";
    private static final String KEY_PRIVATE_KEY_PATH = "private_key_path";

    private SshConnectionPreferences() {
    }

    /**
     * Builds the list in child-name order and sorts only at the end. A blank port stays null, and
     * an unparsable port is logged and also left null, so one bad port does not drop the entry.
     * Example: port text "22x" logs a warning and yields port null.
     */
    public static List<SshSavedConnection> getSavedConnections() {
        List<SshSavedConnection> connections = new ArrayList<>();
        Preferences node = connectionsNode();
        try {
            PreferenceStore.flushTree(node);
            PreferenceStore.syncTree(node);
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                // The display name is trimmed before its blank check but the host is not; if
                // either is blank the child is skipped without logging.
                String displayName = child.get(KEY_DISPLAY_NAME, "").trim();
                if (displayName.isBlank()) {
                    continue;
                }
                String host = child.get(KEY_HOST, "");
                if (host.isBlank()) {
                    continue;
                }
                String portText = child.get(KEY_PORT, "");
                Integer port = null;
                if (!portText.isBlank()) {
                    try {
                        port = Integer.parseInt(portText);
                    } catch (NumberFormatException ex) {
                        DiagnosticsLog.warn("prefs.invalid_saved_port", Map.of(
                                "provider", "ssh",
                                "connection_id", childName,
                                "display_name", displayName,
                                "saved_port", portText
                        ), ex);
                    }
                }
                connections.add(new SshSavedConnection(
                        childName,
                        displayName,
                        host,
                        port,
                        child.get(KEY_USERNAME, ""),
                        SshAuthenticationMethod.fromStorageValue(child.get(KEY_AUTHENTICATION_METHOD, "")),
                        child.get(KEY_PRIVATE_KEY_PATH, "")
                ));
            }
        } catch (BackingStoreException ex) {
            // A BackingStoreException throws away the entries read so far, so callers get either a
            // full list or an empty one, never part of the list.
            DiagnosticsLog.warn("prefs.saved_connections_read_failed", Map.of("provider", "ssh"), ex);
            return List.of();
        }
        return connections.stream()
                .sorted(Comparator.comparing(SshSavedConnection::displayLabel, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * SshSavedConnection.from supplies the id and field values. node(id) creates the child if it
     * is absent, so saving with an existing id overwrites its keys in place. A null port is
     * written as an empty string, which getSavedConnections reads back as null.
     */
    public static SshSavedConnection saveConnection(String existingId, String displayName, SshConnectionSpec spec) {
        SshSavedConnection connection = SshSavedConnection.from(existingId, displayName, spec);
        Preferences node = connectionsNode();
        Preferences child = node.node(connection.id());
        child.put(KEY_DISPLAY_NAME, connection.displayName());
        child.put(KEY_HOST, connection.host());
        child.put(KEY_PORT, connection.port() == null ? "" : String.valueOf(connection.port()));
        child.put(KEY_USERNAME, connection.username());
        child.put(KEY_AUTHENTICATION_METHOD, connection.authenticationMethod().storageValue());
        child.put(KEY_PRIVATE_KEY_PATH, connection.privateKeyPath());
        // Flush failures are only logged, so the returned connection may not have reached the
        // backing store.
        flush(child);
        flush(node);
        return connection;
    }

    public static void removeConnection(String id) {
        // A null or blank id is a no-op, not an error.
        if (id == null || id.isBlank()) {
            return;
        }
        try {
            Preferences node = connectionsNode();
            // The nodeExists check keeps node(id) from creating an empty child for an unknown id.
            if (node.nodeExists(id)) {
                node.node(id).removeNode();
                flush(node);
                PreferenceStore.syncTree(node);
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connection_remove_failed", Map.of(
                    "provider", "ssh",
                    "connection_id", id
            ), ex);
        }
    }

    /**
     * Removes every child but keeps the parent node itself; if a removal throws, the warning is
     * logged and the remaining children stay in place.
     */
    public static void clearSavedConnections() {
        try {
            Preferences node = connectionsNode();
            for (String childName : node.childrenNames()) {
                node.node(childName).removeNode();
            }
            flush(node);
            PreferenceStore.syncTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_clear_failed", Map.of("provider", "ssh"), ex);
        }
    }

    private static Preferences connectionsNode() {
        return PreferenceStore.PREFS.node(NODE_SSH_CONNECTIONS);
    }

    private static void flush(Preferences node) {
        try {
            PreferenceStore.flushTree(node);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_flush_failed", Map.of("provider", "ssh"), ex);
        }
    }
}
