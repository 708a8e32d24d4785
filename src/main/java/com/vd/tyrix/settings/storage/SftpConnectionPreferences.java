/*
 * Keeps each saved SFTP connection as a child of the sftp_connections preference node, named by
 * the connection id. The authentication method is stored as its storage value and the private key
 * as a path. getSavedConnections refreshes the node, rebuilds a connection from every child with
 * both a display name and a host, and sorts the list by display label, ignoring case.
 * saveConnection writes every field and flushes the child before the parent. Remove and clear
 * delete child nodes, and backing-store failures are logged rather than thrown.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.ssh.SshAuthenticationMethod;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;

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
 * Persists saved SFTP connection metadata in a Preferences node.
 */
public final class SftpConnectionPreferences {

    /**
     * Looked up under the shared root node; each child is one saved connection, named by its id.
     */
    private static final String NODE_SFTP_CONNECTIONS = "sftp_connections";

    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_REMOTE_PATH = "remote_path";
    private static final String KEY_AUTHENTICATION_METHOD = "authentication_method";
    private static final String KEY_PRIVATE_KEY_PATH = "private_key_path";

    private SftpConnectionPreferences() {
    }

    /**
     * Runs flushTree and then syncTree before listing children. Returns an immutable sorted list,
     * or an empty list if the backing store fails anywhere in the loop.
     */
    public static List<SftpSavedConnection> getSavedConnections() {
        List<SftpSavedConnection> result = new ArrayList<>();
        Preferences prefs = connectionsNode();
        try {
            flushTree(prefs);
            syncTree(prefs);
            for (String childName : prefs.childrenNames()) {
                Preferences child = prefs.node(childName);
                String displayName = child.get(KEY_DISPLAY_NAME, "").trim();
                String host = child.get(KEY_HOST, "");
                // The display name is checked after trimming and the host as stored, since a
                // whitespace-only host is blank anyway. A child missing either is skipped.
                if (displayName.isBlank() || host.isBlank()) {
                    continue;
                }
                String rawPort = child.get(KEY_PORT, "");
                Integer port = null;
                // An empty port stays null. A non-numeric value such as "22x" is logged and also
                // becomes null, so the connection still loads.
                if (!rawPort.isBlank()) {
                    try {
                        port = Integer.parseInt(rawPort);
                    } catch (NumberFormatException ex) {
                        DiagnosticsLog.warn("prefs.invalid_saved_port", Map.of(
                                "provider", "sftp",
                                "connection_id", childName,
                                "display_name", displayName,
                                "saved_port", rawPort), ex);
                    }
                }
                // Missing keys default to an empty username, remote path "/" and an empty private
                // key path. An absent authentication method reaches fromStorageValue as an empty
                // string, so whatever that method returns for empty input is used.
                result.add(new SftpSavedConnection(
                        childName,
                        displayName,
                        host,
                        port,
                        child.get(KEY_USERNAME, ""),
                        child.get(KEY_REMOTE_PATH, "/"),
                        SshAuthenticationMethod.fromStorageValue(child.get(KEY_AUTHENTICATION_METHOD, "")),
                        child.get(KEY_PRIVATE_KEY_PATH, "")));
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_read_failed", Map.of("provider", "sftp"), ex);
            return List.of();
        }
        // Equal labels keep their childrenNames order, because the stream sort is stable.
        return result.stream()
                .sorted(Comparator.comparing(SftpSavedConnection::displayLabel, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * SftpSavedConnection.from decides the id from existingId. node() creates the child when it is
     * missing, so saving under a stored id overwrites it key by key.
     */
    public static SftpSavedConnection saveConnection(String existingId, String displayName, SftpConnectionSpec spec) {
        SftpSavedConnection connection = SftpSavedConnection.from(existingId, displayName, spec);
        Preferences prefs = connectionsNode();
        Preferences child = prefs.node(connection.id());
        child.put(KEY_DISPLAY_NAME, connection.displayName());
        child.put(KEY_HOST, connection.host());
        // A null port is stored as an empty string, which the reader turns back into null.
        child.put(KEY_PORT, connection.port() == null ? "" : String.valueOf(connection.port()));
        child.put(KEY_USERNAME, connection.username());
        child.put(KEY_REMOTE_PATH, connection.remotePath());
        // Written through storageValue so that fromStorageValue can map it back on read.
        child.put(KEY_AUTHENTICATION_METHOD, connection.authenticationMethod().storageValue());
        child.put(KEY_PRIVATE_KEY_PATH, connection.privateKeyPath());
        // A flush failure is only logged, so the returned connection may not have reached the
        // backing store.
        flush(child);
        flush(prefs);
        return connection;
    }

    /**
     * Ignores null or blank ids. The nodeExists check stops node() from creating an empty child
     * that would then be removed.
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
                    "provider", "sftp",
                    "connection_id", id), ex);
        }
    }

    /**
     * Deletes every child but keeps the connections node. A failure part way is logged and leaves
     * the remaining children in place.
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
            DiagnosticsLog.warn("prefs.saved_connections_clear_failed", Map.of("provider", "sftp"), ex);
        }
    }

    private static Preferences connectionsNode() {
        return PREFS.node(NODE_SFTP_CONNECTIONS);
    }

    /**
     * Lets save, remove and clear log a flushTree failure instead of propagating it.
     */
    private static void flush(Preferences prefs) {
        try {
            flushTree(prefs);
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.saved_connections_flush_failed", Map.of("provider", "sftp"), ex);
        }
    }

}
