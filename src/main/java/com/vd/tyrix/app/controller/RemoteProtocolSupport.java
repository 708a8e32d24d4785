/*
 * Gathers everything one remote protocol needs so controller code can handle FTP, SFTP, FTPS, SMB,
 * WebDAV and S3 connections the same way. Each static factory binds a protocol to its
 * saved-connection store, verifier, entry-provider functions for reading a spec from a panel
 * location and building a location from a spec, its failure exception types and its message keys.
 * initialDialogState builds the dialog's starting state from the active panel and the saved
 * profiles. saveWithoutConnecting stores the account in the connection store and the password in
 * the SecretStore under the account id. removeSavedConnection deletes both, and connect hands a
 * spec to the verifier together with the location factory.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.RemoteConnectionDialog;
import com.vd.tyrix.app.dialog.RemoteConnectionPanel;
import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.remote.SavedRemoteConnection;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.FtpAuthenticationException;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpConnectionTimeoutException;
import com.vd.tyrix.vfs.FtpSavedConnection;
import com.vd.tyrix.vfs.FtpsAuthenticationException;
import com.vd.tyrix.vfs.FtpsConnectionTimeoutException;
import com.vd.tyrix.vfs.FtpsSavedConnection;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.S3AuthenticationException;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.S3ConnectionTimeoutException;
import com.vd.tyrix.vfs.S3SavedConnection;
import com.vd.tyrix.vfs.SftpAuthenticationException;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpConnectionTimeoutException;
import com.vd.tyrix.vfs.SftpSavedConnection;
import com.vd.tyrix.vfs.SmbAuthenticationException;
import com.vd.tyrix.vfs.SmbConnectionSpec;
import com.vd.tyrix.vfs.SmbConnectionTimeoutException;
import com.vd.tyrix.vfs.SmbSavedConnection;
import com.vd.tyrix.vfs.WebDavAuthenticationException;
import com.vd.tyrix.vfs.WebDavConnectionSpec;
import com.vd.tyrix.vfs.WebDavConnectionTimeoutException;
import com.vd.tyrix.vfs.WebDavSavedConnection;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * SPEC is the live connection description the dialog edits; ACCOUNT is its stored form, which
 * turns back into a SPEC through toSpec once given the password from the SecretStore. Every field
 * is final, so an instance does not change after its factory builds it.
 */
final class RemoteProtocolSupport<SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> {
    private final RemoteConnectionDialog.Protocol protocol;
    private final String providerId;
    private final SavedConnectionsStore<SPEC, ACCOUNT> store;
    private final ConnectionVerifier<SPEC> verifier;
    private final Function<PanelLocation, SPEC> currentSpecResolver;
    private final Supplier<SPEC> emptySpecSupplier;
    private final Function<SPEC, PanelLocation> locationFactory;
    /**
     * Not used inside this class; callers read it through authenticationType() to tell an
     * authentication failure apart from other IOExceptions.
     */
    private final Class<? extends IOException> authenticationType;
    private final Class<? extends IOException> timeoutType;
    /**
     * Both keys are plain strings handed out unchanged by their accessors; the protocol name is
     * part of each key.
     */
    private final String connectingMessageKey;
    private final String invalidConnectionKey;

    /**
     * Private, so the static factories below are the only way to build an instance, and each one
     * fixes a consistent set of protocol pieces.
     */
    private RemoteProtocolSupport(RemoteConnectionDialog.Protocol protocol, String providerId,
                                  SavedConnectionsStore<SPEC, ACCOUNT> store, ConnectionVerifier<SPEC> verifier,
                                  Function<PanelLocation, SPEC> currentSpecResolver,
                                  Supplier<SPEC> emptySpecSupplier,
                                  Function<SPEC, PanelLocation> locationFactory,
                                  Class<? extends IOException> authenticationType,
                                  Class<? extends IOException> timeoutType,
                                  String connectingMessageKey,
                                  String invalidConnectionKey) {
        this.protocol = protocol;
        this.providerId = providerId;
        this.store = store;
        this.verifier = verifier;
        this.currentSpecResolver = currentSpecResolver;
        this.emptySpecSupplier = emptySpecSupplier;
        this.locationFactory = locationFactory;
        this.authenticationType = authenticationType;
        this.timeoutType = timeoutType;
        this.connectingMessageKey = connectingMessageKey;
        this.invalidConnectionKey = invalidConnectionKey;
    }

    /**
     * The lambdas call EntryProviders.ftp() each time they run instead of capturing a provider
     * once; the other factories follow the same pattern for their own protocols.
     */
    static RemoteProtocolSupport<FtpConnectionSpec, FtpSavedConnection> ftp(SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> store,
                                                                            ConnectionVerifier<FtpConnectionSpec> verifier) {
        return new RemoteProtocolSupport<>(RemoteConnectionDialog.Protocol.FTP,
                EntryProviders.ftp().id(),
                store,
                verifier,
                location -> EntryProviders.ftp().connectionSpec(location),
                FtpConnectionSpec::empty,
                spec -> EntryProviders.ftp().locationFromConnection(spec),
                FtpAuthenticationException.class,
                FtpConnectionTimeoutException.class,
                "dialog.ftp_connection_connecting",
                "error.invalid_ftp_connection");
    }

    static RemoteProtocolSupport<SftpConnectionSpec, SftpSavedConnection> sftp(SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> store,
                                                                               ConnectionVerifier<SftpConnectionSpec> verifier) {
        return new RemoteProtocolSupport<>(RemoteConnectionDialog.Protocol.SFTP,
                EntryProviders.sftp().id(),
                store,
                verifier,
                location -> EntryProviders.sftp().connectionSpec(location),
                SftpConnectionSpec::empty,
                spec -> EntryProviders.sftp().locationFromConnection(spec),
                SftpAuthenticationException.class,
                SftpConnectionTimeoutException.class,
                "dialog.sftp_connection_connecting",
                "error.invalid_sftp_connection");
    }

    /**
     * FTPS reuses FtpConnectionSpec and differs from FTP only in its saved type, its provider and
     * exceptions, and an empty spec built with the "ftps" argument.
     */
    static RemoteProtocolSupport<FtpConnectionSpec, FtpsSavedConnection> ftps(SavedConnectionsStore<FtpConnectionSpec, FtpsSavedConnection> store,
                                                                              ConnectionVerifier<FtpConnectionSpec> verifier) {
        return new RemoteProtocolSupport<>(RemoteConnectionDialog.Protocol.FTPS,
                EntryProviders.ftps().id(),
                store,
                verifier,
                location -> EntryProviders.ftps().connectionSpec(location),
                () -> FtpConnectionSpec.empty("ftps"),
                spec -> EntryProviders.ftps().locationFromConnection(spec),
                FtpsAuthenticationException.class,
                FtpsConnectionTimeoutException.class,
                "dialog.ftps_connection_connecting",
                "error.invalid_ftps_connection");
    }

    static RemoteProtocolSupport<SmbConnectionSpec, SmbSavedConnection> smb(SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> store,
                                                                            ConnectionVerifier<SmbConnectionSpec> verifier) {
        return new RemoteProtocolSupport<>(RemoteConnectionDialog.Protocol.SMB,
                EntryProviders.smb().id(),
                store,
                verifier,
                location -> EntryProviders.smb().connectionSpec(location),
                SmbConnectionSpec::empty,
                spec -> EntryProviders.smb().locationFromConnection(spec),
                SmbAuthenticationException.class,
                SmbConnectionTimeoutException.class,
                "dialog.smb_connection_connecting",
                "error.invalid_smb_connection");
    }

    static RemoteProtocolSupport<WebDavConnectionSpec, WebDavSavedConnection> webDav(SavedConnectionsStore<WebDavConnectionSpec, WebDavSavedConnection> store,
                                                                                     ConnectionVerifier<WebDavConnectionSpec> verifier) {
        return new RemoteProtocolSupport<>(RemoteConnectionDialog.Protocol.WEBDAV,
                EntryProviders.webDav().id(),
                store,
                verifier,
                location -> EntryProviders.webDav().connectionSpec(location),
                WebDavConnectionSpec::empty,
                spec -> EntryProviders.webDav().locationFromConnection(spec),
                WebDavAuthenticationException.class,
                WebDavConnectionTimeoutException.class,
                "dialog.webdav_connection_connecting",
                "error.invalid_webdav_connection");
    }

    static RemoteProtocolSupport<S3ConnectionSpec, S3SavedConnection> s3(SavedConnectionsStore<S3ConnectionSpec, S3SavedConnection> store,
                                                                         ConnectionVerifier<S3ConnectionSpec> verifier) {
        return new RemoteProtocolSupport<>(RemoteConnectionDialog.Protocol.S3,
                EntryProviders.s3().id(),
                store,
                verifier,
                location -> EntryProviders.s3().connectionSpec(location),
                S3ConnectionSpec::empty,
                spec -> EntryProviders.s3().locationFromConnection(spec),
                S3AuthenticationException.class,
                S3ConnectionTimeoutException.class,
                "dialog.s3_connection_connecting",
                "error.invalid_s3_connection");
    }

    /**
     * Works out the starting dialog state. If the active panel is null, the result is an empty
     * spec with no selection. Otherwise the panel's current location is resolved to a spec and
     * compared with each saved profile through sameRemoteAccount. The first match supplies the
     * selected id and display name. Passwords play no part in matching.
     */
    RemoteConnectionPanel.DialogState<SPEC, ACCOUNT> initialDialogState(FilePanel activePanel, SecretStore secretStore) {
        boolean savingAvailable = secretStore.available();
        List<RemoteConnectionPanel.SavedConnectionProfile<SPEC, ACCOUNT>> savedConnections = savedConnections(secretStore, savingAvailable);
        if (activePanel == null) {
            // A null selected id together with an empty display name stands for "no saved
            // connection selected".
            return new RemoteConnectionPanel.DialogState<>(emptySpecSupplier.get(), savingAvailable, savedConnections, null, "");
        }
        // The resolver may return null, and that case is handled below by falling back to an empty
        // spec and leaving nothing selected.
        SPEC currentSpec = currentSpecResolver.apply(activePanel.getCurrentLocation());
        RemoteConnectionPanel.SavedConnectionProfile<SPEC, ACCOUNT> matchedProfile = currentSpec == null
                ? null
                : savedConnections.stream()
                .filter(profile -> sameRemoteAccount(profile.spec(), currentSpec))
                .findFirst()
                .orElse(null);
        return new RemoteConnectionPanel.DialogState<>(
                currentSpec == null ? emptySpecSupplier.get() : currentSpec,
                savingAvailable,
                savedConnections,
                matchedProfile == null ? null : matchedProfile.account().id(),
                matchedProfile == null ? "" : matchedProfile.account().displayName());
    }

    /**
     * Returns the given state unchanged when it or its spec is null, or when the secret store is
     * unavailable, so no account is written unless its password can be written too.
     */
    RemoteConnectionPanel.DialogState<SPEC, ACCOUNT> saveWithoutConnecting(RemoteConnectionPanel.DialogState<SPEC, ACCOUNT> state,
                                                                          SecretStore secretStore) {
        if (state == null || state.spec() == null || !secretStore.available()) {
            return state;
        }
        // The account has to be saved first, because the password is keyed by the id the store
        // returns. The store also receives the currently selected id, which may be null.
        ACCOUNT savedConnection = store.save(state.selectedConnectionId(), state.displayName(), state.spec());
        secretStore.save(savedConnection.id(), state.spec().password());
        // The profile list is reloaded so the saved entry appears with its stored name, and it is
        // then marked as the selection.
        return new RemoteConnectionPanel.DialogState<>(
                state.spec(),
                true,
                savedConnections(secretStore, true),
                savedConnection.id(),
                savedConnection.displayName());
    }

    /**
     * A null or blank id does nothing. Otherwise the store entry is always removed, but the stored
     * password is deleted only when the secret store is available.
     */
    void removeSavedConnection(String id, SecretStore secretStore) {
        if (id == null || id.isBlank()) {
            return;
        }
        store.remove(id);
        if (secretStore.available()) {
            secretStore.delete(id);
        }
    }

    RemoteConnectionDialog.Protocol protocol() {
        return protocol;
    }

    ConnectionVerifier<SPEC> verifier() {
        return verifier;
    }

    /**
     * Passes locationFactory along so the verifier can turn the spec into the PanelLocation that
     * this method returns; any IOException from the verifier propagates to the caller.
     */
    PanelLocation connect(SPEC spec, String panelId, String detailsRef, RemoteConnectionLogSink logSink) throws IOException {
        return verifier.connect(spec, panelId, detailsRef, logSink, locationFactory);
    }

    String providerId() {
        return providerId;
    }

    Function<SPEC, PanelLocation> locationFactory() {
        return locationFactory;
    }

    Class<? extends IOException> authenticationType() {
        return authenticationType;
    }

    Class<? extends IOException> timeoutType() {
        return timeoutType;
    }

    String connectingMessageKey() {
        return connectingMessageKey;
    }

    String invalidConnectionKey() {
        return invalidConnectionKey;
    }

    /**
     * Each profile pairs a stored account with the spec rebuilt from it and its password loaded by
     * account id. When saving is unavailable, the result is an empty list and the secret store is
     * not read at all.
     */
    private List<RemoteConnectionPanel.SavedConnectionProfile<SPEC, ACCOUNT>> savedConnections(SecretStore secretStore,
                                                                                               boolean savingAvailable) {
        return savingAvailable
                ? store.load().stream()
                .map(connection -> new RemoteConnectionPanel.SavedConnectionProfile<>(connection,
                        connection.toSpec(secretStore.load(connection.id()))))
                .toList()
                : List.of();
    }

    /**
     * Identifies one account while ignoring the password. Hosts compare without regard to case,
     * usernames and paths compare exactly, and ports compare after defaults are applied. For
     * example, an sftp spec with a null port matches one with port 22, because both resolve to 22.
     * The left spec's host, username and remotePath are dereferenced without null checks.
     */
    private static boolean sameRemoteAccount(RemoteConnectionSpec left, RemoteConnectionSpec right) {
        return left != null
                && right != null
                && sameScheme(left, right)
                && left.host().equalsIgnoreCase(right.host())
                && effectivePort(left) == effectivePort(right)
                && left.username().equals(right.username())
                && left.remotePath().equals(right.remotePath())
                && sameProviderOptions(left, right);
    }

    /**
     * Only applies when both specs are S3: then the endpoint scheme and region must match
     * regardless of case, and path-style access must be equal. Any other pairing, including a mix
     * of types, passes this check.
     */
    private static boolean sameProviderOptions(RemoteConnectionSpec left, RemoteConnectionSpec right) {
        if (left instanceof S3ConnectionSpec leftS3 && right instanceof S3ConnectionSpec rightS3) {
            return leftS3.endpointScheme().equalsIgnoreCase(rightS3.endpointScheme())
                    && leftS3.region().equalsIgnoreCase(rightS3.region())
                    && leftS3.pathStyleAccess() == rightS3.pathStyleAccess();
        }
        return true;
    }

    private static boolean sameScheme(RemoteConnectionSpec left, RemoteConnectionSpec right) {
        // A spec without a URI counts as having an empty scheme, so two such specs pass this
        // check.
        String leftScheme = left.toUri() == null ? "" : left.toUri().getScheme();
        String rightScheme = right.toUri() == null ? "" : right.toUri().getScheme();
        return leftScheme.equalsIgnoreCase(rightScheme);
    }

    /**
     * An explicit port always wins. Without one, the port comes from the URI scheme's default, for
     * example "HTTPS" is lowercased to "https" and gives 443. An unknown scheme gives -1, so two
     * specs with unknown schemes and no ports compare equal here.
     */
    private static int effectivePort(RemoteConnectionSpec spec) {
        if (spec == null) {
            return -1;
        }
        if (spec.port() != null) {
            return spec.port();
        }
        String scheme = spec.toUri() == null ? "" : spec.toUri().getScheme();
        // A null scheme becomes "" because a switch on a null String throws; Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        return switch (scheme == null ? "" : scheme.toLowerCase(Locale.ROOT)) {
            case "ftp", "ftps" -> 21;
            case "ssh", "sftp" -> 22;
            case "smb" -> 445;
            case "s3" -> 443;
            case "http" -> 80;
            case "https" -> 443;
            default -> -1;
        };
    }
}
