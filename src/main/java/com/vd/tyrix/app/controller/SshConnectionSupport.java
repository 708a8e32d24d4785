/*
 * Builds RemoteConnectionPanel dialog state from saved SSH connections and a SecretStore. Saved
 * profiles are listed, and saving is offered, only when a secret store is present and available;
 * otherwise the list is empty. Connection fields go to the connections store while each password
 * is kept in the secret store under the saved connection's id, and loading rejoins them by that
 * id. Saving returns a fresh state that selects the entry just saved.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.RemoteConnectionPanel;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;

import java.util.List;

/**
 * Maps SSH connection persistence into generic remote-connection dialog state.
 */
final class SshConnectionSupport {
    private final SavedConnectionsStore<SshConnectionSpec, SshSavedConnection> store;

    SshConnectionSupport(SavedConnectionsStore<SshConnectionSpec, SshSavedConnection> store) {
        // A null store falls back to the default SSH store.
        this.store = store == null ? SavedConnectionsStore.sshDefaults() : store;
    }

    RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> initialDialogState(SecretStore secretStore) {
        boolean savingAvailable = secretStore != null && secretStore.available();
        // Starts with an empty spec, no selected connection and an empty display name.
        return new RemoteConnectionPanel.DialogState<>(
                SshConnectionSpec.empty(),
                savingAvailable,
                savedConnections(secretStore, savingAvailable),
                null,
                "");
    }

    RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> saveWithoutConnecting(
            RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> state,
            SecretStore secretStore) {
        // Returns the state unchanged when there is nothing to save or no usable secret store, so
        // nothing is written in that case.
        if (state == null || state.spec() == null || secretStore == null || !secretStore.available()) {
            return state;
        }
        // The currently selected id is passed, and the id the store returns is the one used for
        // the password and the new selection.
        SshSavedConnection savedConnection = store.save(state.selectedConnectionId(), state.displayName(), state.spec());
        secretStore.save(savedConnection.id(), state.spec().password());
        return new RemoteConnectionPanel.DialogState<>(
                state.spec(),
                true,
                savedConnections(secretStore, true),
                savedConnection.id(),
                savedConnection.displayName());
    }

    void removeSavedConnection(String id, SecretStore secretStore) {
        // Null or blank ids are ignored.
        if (id == null || id.isBlank()) {
            return;
        }
        store.remove(id);
        // The store entry is removed even when the secret store is unavailable; only the password
        // deletion is skipped then.
        if (secretStore != null && secretStore.available()) {
            secretStore.delete(id);
        }
    }

    List<RemoteConnectionPanel.SavedConnectionProfile<SshConnectionSpec, SshSavedConnection>> savedConnections(SecretStore secretStore) {
        boolean savingAvailable = secretStore != null && secretStore.available();
        return savedConnections(secretStore, savingAvailable);
    }

    private List<RemoteConnectionPanel.SavedConnectionProfile<SshConnectionSpec, SshSavedConnection>> savedConnections(
            SecretStore secretStore,
            boolean savingAvailable) {
        // Each saved connection is turned back into a spec with its password loaded from the
        // secret store by id.
        return savingAvailable
                ? store.load().stream()
                .map(connection -> new RemoteConnectionPanel.SavedConnectionProfile<>(connection, connection.toSpec(secretStore.load(connection.id()))))
                .toList()
                : List.of();
    }
}
