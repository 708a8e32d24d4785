/*
 * Opens interactive SSH PTY terminals from saved SSH connections, SFTP panel locations or explicit
 * specs, and keeps each opened session in an insertion-ordered registry keyed by a random UUID.
 * Every public open path funnels into the private open method. It clears the remote path, starts a
 * remote-session log entry, connects through the PTY connector with prompters and the log sink
 * attached, and registers the session only after the connection succeeds. Passwords come from the
 * secret store, keyed by saved connection id; an SFTP spec without a password borrows the secret
 * of a saved SFTP connection with the same host, port and user. The session map is guarded by the
 * manager's monitor, while closeAll closes sessions outside it.
 */
package com.vd.tyrix.app.terminal;

import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.settings.storage.SftpConnectionPreferences;
import com.vd.tyrix.settings.storage.SshConnectionPreferences;
import com.vd.tyrix.settings.storage.SystemSecretStore;
import com.vd.tyrix.ssh.SshAuthenticationMethod;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshHostKeyTrustPrompter;
import com.vd.tyrix.ssh.SshKeyboardInteractivePrompter;
import com.vd.tyrix.ssh.SshPtyExitStatus;
import com.vd.tyrix.ssh.SshPtyOptions;
import com.vd.tyrix.ssh.SshPtySession;
import com.vd.tyrix.ssh.SshPtySessionListener;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Application-level owner for interactive SSH terminal sessions.
 *
 * <p>
 * Turns saved SSH or SFTP settings into PTY connections, logs the terminal lifecycle and
 * tracks sessions independently from their UI tabs.
 * </p>
 */
public final class SshTerminalSessionManager {

    public static final String PROVIDER_ID = "ssh";

    private final SshTerminalPtyConnector ptyConnector;
    private final SecretStore secretStore;
    private final RemoteSessionLogService remoteSessionLogService;
    /**
     * Saved connection lists are read afresh on every lookup, so edits to saved connections take
     * effect without rebuilding the manager.
     */
    private final Supplier<List<SshSavedConnection>> sshSavedConnectionsSupplier;
    private final Supplier<List<SftpSavedConnection>> sftpSavedConnectionsSupplier;
    /**
     * Resolved at each open rather than once, so the prompter in use is whatever the supplier
     * returns at connect time; a null result falls back to REJECTING in terminalOptions.
     */
    private final Supplier<SshHostKeyTrustPrompter> hostKeyTrustPrompterSupplier;
    private final Supplier<SshKeyboardInteractivePrompter> keyboardInteractivePrompterSupplier;
    /**
     * Insertion order makes sessions() and snapshots() list sessions in opening order; every
     * access holds this manager's monitor, and closed sessions stay here until
     * forgetClosedSessions runs.
     */
    private final Map<String, SshTerminalSession> sessions = new LinkedHashMap<>();

    /**
     * Both prompters default to REJECTING, so unknown host keys and keyboard-interactive
     * challenges fail unless a caller supplies prompters.
     */
    public SshTerminalSessionManager() {
        this(SystemSecretStore.DEFAULT, EntryProviders.remoteSessionLogs(), () -> SshHostKeyTrustPrompter.REJECTING, () -> SshKeyboardInteractivePrompter.REJECTING);
    }

    public SshTerminalSessionManager(
            SecretStore secretStore,
            RemoteSessionLogService remoteSessionLogService,
            Supplier<SshHostKeyTrustPrompter> hostKeyTrustPrompterSupplier) {
        this(secretStore, remoteSessionLogService, hostKeyTrustPrompterSupplier, () -> SshKeyboardInteractivePrompter.REJECTING);
    }

    public SshTerminalSessionManager(
            SecretStore secretStore,
            RemoteSessionLogService remoteSessionLogService,
            Supplier<SshHostKeyTrustPrompter> hostKeyTrustPrompterSupplier,
            Supplier<SshKeyboardInteractivePrompter> keyboardInteractivePrompterSupplier) {
        this(
                SshTerminalPtyConnector.defaults(),
                secretStore,
                remoteSessionLogService,
                SshConnectionPreferences::getSavedConnections,
                SftpConnectionPreferences::getSavedConnections,
                hostKeyTrustPrompterSupplier,
                keyboardInteractivePrompterSupplier);
    }

    /**
     * Every null argument is replaced by the same default the public constructors use, so no field
     * is ever null afterwards.
     */
    SshTerminalSessionManager(
            SshTerminalPtyConnector ptyConnector,
            SecretStore secretStore,
            RemoteSessionLogService remoteSessionLogService,
            Supplier<List<SshSavedConnection>> sshSavedConnectionsSupplier,
            Supplier<List<SftpSavedConnection>> sftpSavedConnectionsSupplier,
            Supplier<SshHostKeyTrustPrompter> hostKeyTrustPrompterSupplier,
            Supplier<SshKeyboardInteractivePrompter> keyboardInteractivePrompterSupplier) {
        this.ptyConnector = ptyConnector == null ? SshTerminalPtyConnector.defaults() : ptyConnector;
        this.secretStore = secretStore == null ? SystemSecretStore.DEFAULT : secretStore;
        this.remoteSessionLogService = remoteSessionLogService == null ? new RemoteSessionLogService() : remoteSessionLogService;
        this.sshSavedConnectionsSupplier = sshSavedConnectionsSupplier == null
                ? SshConnectionPreferences::getSavedConnections
                : sshSavedConnectionsSupplier;
        this.sftpSavedConnectionsSupplier = sftpSavedConnectionsSupplier == null
                ? SftpConnectionPreferences::getSavedConnections
                : sftpSavedConnectionsSupplier;
        this.hostKeyTrustPrompterSupplier = hostKeyTrustPrompterSupplier == null
                ? () -> SshHostKeyTrustPrompter.REJECTING
                : hostKeyTrustPrompterSupplier;
        this.keyboardInteractivePrompterSupplier = keyboardInteractivePrompterSupplier == null
                ? () -> SshKeyboardInteractivePrompter.REJECTING
                : keyboardInteractivePrompterSupplier;
    }

    public SshTerminalSession openSavedConnection(String connectionId) throws IOException {
        return openSavedConnection(connectionId, null, null);
    }

    /**
     * Throws SshTerminalException when the id is blank or not among saved SSH connections. The
     * password is read from the secret store under the connection's id and is "" when the store is
     * unavailable or holds nothing; a blank display name falls back to the derived
     * user@host[:port] title.
     */
    public SshTerminalSession openSavedConnection(
            String connectionId,
            SshPtyOptions options,
            SshPtySessionListener listener) throws IOException {
        SshSavedConnection savedConnection = savedSshConnection(connectionId);
        String password = loadSecret(savedConnection.id());
        SshConnectionSpec spec = savedConnection.toSpec(password);
        String title = savedConnection.displayName().isBlank() ? terminalTitle(spec) : savedConnection.displayName();
        return open(spec, title, options, listener);
    }

    /**
     * Agent authentication needs no stored secret, so it is always restorable; any other method
     * needs an available store holding a non-blank secret for the id.
     */
    public boolean canRestoreSavedConnection(String connectionId) {
        SshSavedConnection savedConnection = findSavedSshConnection(connectionId);
        if (savedConnection == null) {
            return false;
        }
        if (savedConnection.authenticationMethod() == SshAuthenticationMethod.AGENT) {
            return true;
        }
        return secretStore.available() && !loadSecret(savedConnection.id()).isBlank();
    }

    /**
     * Returns "" for an unknown or blank id; the fallback title is built from a spec with an empty
     * password, so no secret is read.
     */
    public String savedConnectionTitle(String connectionId) {
        SshSavedConnection savedConnection = findSavedSshConnection(connectionId);
        if (savedConnection == null) {
            return "";
        }
        return savedConnection.displayName().isBlank()
                ? terminalTitle(savedConnection.toSpec(""))
                : savedConnection.displayName();
    }

    public SshTerminalSession open(SshConnectionSpec spec) throws IOException {
        return open(spec, null, null, null);
    }

    /**
     * The title is derived from the spec, e.g. user "bob", host "h", port 2222 gives "bob@h:2222".
     */
    public SshTerminalSession open(SshConnectionSpec spec, SshPtyOptions options, SshPtySessionListener listener)
            throws IOException {
        return open(spec, terminalTitle(spec), options, listener);
    }

    public SshTerminalSession openFromSftp(PanelLocation location) throws IOException {
        return openFromSftp(location, null, null);
    }

    /**
     * Only a location whose provider id equals the SFTP provider's id is converted; any other
     * location, including null, throws SshTerminalException.
     */
    public SshTerminalSession openFromSftp(
            PanelLocation location,
            SshPtyOptions options,
            SshPtySessionListener listener) throws IOException {
        SftpConnectionSpec spec = location != null && EntryProviders.sftp().id().equals(location.providerId())
                ? EntryProviders.sftp().connectionSpec(location)
                : null;
        if (spec == null) {
            throw new SshTerminalException(I18n.tr("error.ssh_terminal_sftp_location_required"));
        }
        return openFromSftp(spec, options, listener);
    }

    public SshTerminalSession openFromSftp(SftpConnectionSpec spec) throws IOException {
        return openFromSftp(spec, null, null);
    }

    /**
     * A blank password in the spec is replaced by a saved SFTP secret for the same account. The
     * remote path is set to "" here and cleared again by homeStartSpec.
     */
    public SshTerminalSession openFromSftp(
            SftpConnectionSpec spec,
            SshPtyOptions options,
            SshPtySessionListener listener) throws IOException {
        if (spec == null) {
            throw new SshTerminalException(I18n.tr("error.ssh_terminal_sftp_settings_required"));
        }
        String password = spec.password().isBlank() ? sftpSavedPassword(spec) : spec.password();
        SshConnectionSpec sshSpec = new SshConnectionSpec(
                spec.host(),
                spec.port(),
                spec.username(),
                password,
                "",
                spec.authenticationMethod(),
                spec.privateKeyPath());
        return open(sshSpec, terminalTitle(sshSpec), options, listener);
    }

    /**
     * Returns an unmodifiable copy, so callers can iterate without holding the manager's monitor.
     */
    public synchronized List<SshTerminalSession> sessions() {
        return List.copyOf(sessions.values());
    }

    /**
     * All snapshots are taken under the monitor, giving one consistent view of every registered
     * session.
     */
    public synchronized List<SshTerminalSessionSnapshot> snapshots() {
        return sessions.values()
                .stream()
                .map(SshTerminalSession::snapshot)
                .toList();
    }

    public synchronized SshTerminalSession session(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return null;
        }
        return sessions.get(sessionId);
    }

    /**
     * Removes only sessions in state CLOSED; open sessions stay registered.
     */
    public synchronized void forgetClosedSessions() {
        sessions.values().removeIf(session -> session.state() == SshTerminalSessionState.CLOSED);
    }

    /**
     * The session list is copied under the monitor and each session is closed outside it, so no
     * close runs while the monitor is held. Every session gets a close attempt; the first
     * IOException is thrown after the loop with later ones attached as suppressed. Closed sessions
     * stay in the registry.
     */
    public void closeAll() throws IOException {
        List<SshTerminalSession> currentSessions;
        synchronized (this) {
            currentSessions = new ArrayList<>(sessions.values());
        }
        IOException failure = null;
        for (SshTerminalSession session : currentSessions) {
            try {
                session.close();
            } catch (IOException ex) {
                if (failure == null) {
                    failure = ex;
                } else {
                    failure.addSuppressed(ex);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * The log entry starts before connecting so a failed connect is logged against it; on failure
     * the entry is completed, the exception is rethrown and nothing is registered. On success the
     * session's close callback logs the exit and completes the entry.
     */
    private SshTerminalSession open(
            SshConnectionSpec spec,
            String title,
            SshPtyOptions options,
            SshPtySessionListener listener) throws IOException {
        SshConnectionSpec terminalSpec = homeStartSpec(spec);
        String endpoint = displayEndpoint(terminalSpec);
        String detailsRef = remoteSessionLogService.startSession(PROVIDER_ID, endpoint);
        RemoteConnectionLogSink logSink = remoteSessionLogService.sinkFor(detailsRef);
        logSink.info(I18n.tr("log.ssh_terminal_session_opening", endpoint));

        // The listener is built before the session exists, so it reaches the session through this
        // reference; a close reported before the reference is set finds null and is not forwarded.
        AtomicReference<SshTerminalSession> sessionRef = new AtomicReference<>();
        SshPtySessionListener lifecycleListener = lifecycleListener(sessionRef, listener, logSink);
        try {
            SshPtySession ptySession = ptyConnector.open(
                    terminalSpec,
                    terminalOptions(options, logSink),
                    lifecycleListener);
            // The id is a random UUID string; a null or blank title falls back to the title
            // derived from the path-cleared spec.
            SshTerminalSession terminalSession = new SshTerminalSession(
                    UUID.randomUUID().toString(),
                    title == null || title.isBlank() ? terminalTitle(terminalSpec) : title,
                    endpoint,
                    detailsRef,
                    Instant.now(),
                    ptySession,
                    status -> closeSession(detailsRef, logSink, status));
            // Set before registering so lifecycle callbacks arriving from now on can mark this
            // session closed.
            sessionRef.set(terminalSession);
            synchronized (this) {
                sessions.put(terminalSession.id(), terminalSession);
            }
            logSink.info(I18n.tr("log.ssh_terminal_session_opened"));
            return terminalSession;
        } catch (IOException | RuntimeException ex) {
            logSink.error(I18n.tr("log.ssh_terminal_session_failed", failureMessage(ex)));
            remoteSessionLogService.completeSession(detailsRef);
            throw ex;
        }
    }

    /**
     * Caller options are kept except that both prompters and the log sink are always overwritten
     * with the manager's own.
     */
    private SshPtyOptions terminalOptions(SshPtyOptions options, RemoteConnectionLogSink logSink) {
        SshPtyOptions base = options == null ? SshPtyOptions.defaults() : options;
        SshHostKeyTrustPrompter prompter = hostKeyTrustPrompterSupplier.get();
        SshKeyboardInteractivePrompter keyboardPrompter = keyboardInteractivePrompterSupplier.get();
        return base
                .withHostKeyTrustPrompter(prompter == null ? SshHostKeyTrustPrompter.REJECTING : prompter)
                .withKeyboardInteractivePrompter(keyboardPrompter == null
                        ? SshKeyboardInteractivePrompter.REJECTING
                        : keyboardPrompter)
                .withLogSink(logSink);
    }

    private SshPtySessionListener lifecycleListener(
            AtomicReference<SshTerminalSession> sessionRef,
            SshPtySessionListener delegate,
            RemoteConnectionLogSink logSink) {
        SshPtySessionListener effectiveDelegate = delegate == null ? SshPtySessionListener.NONE : delegate;
        return new SshPtySessionListener() {
            @Override
            public void onStdout(byte[] data) {
                effectiveDelegate.onStdout(data);
            }

            @Override
            public void onStderr(byte[] data) {
                effectiveDelegate.onStderr(data);
            }

            @Override
            public void onClosed(SshPtyExitStatus status) {
                // The delegate hears onClosed only when the session is already set and markClosed
                // returns true.
                SshTerminalSession session = sessionRef.get();
                boolean newlyClosed = session != null && session.markClosed(status);
                if (newlyClosed) {
                    effectiveDelegate.onClosed(status);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors are written to the session log before being forwarded, and the session is
                // not marked closed here.
                logSink.error(I18n.tr("log.ssh_terminal_session_error", failureMessage(error)));
                effectiveDelegate.onError(error);
            }
        };
    }

    /**
     * Runs as the session's close callback. With a remote exit status the message carries
     * exitStatusText, e.g. "0" or a signal name; otherwise a plain closed message is logged.
     * Either way the log entry is then completed.
     */
    private void closeSession(String detailsRef, RemoteConnectionLogSink logSink, SshPtyExitStatus status) {
        if (status != null && status.hasRemoteExitStatus()) {
            logSink.info(I18n.tr("log.ssh_terminal_session_closed_with_status", exitStatusText(status)));
        } else {
            logSink.info(I18n.tr("log.ssh_terminal_session_closed"));
        }
        remoteSessionLogService.completeSession(detailsRef);
    }

    /**
     * Distinguishes a blank id from an unknown one so each gets its own error message.
     */
    private SshSavedConnection savedSshConnection(String connectionId) throws SshTerminalException {
        SshSavedConnection savedConnection = findSavedSshConnection(connectionId);
        if (savedConnection != null) {
            return savedConnection;
        }
        if (connectionId == null || connectionId.isBlank()) {
            throw new SshTerminalException(I18n.tr("error.ssh_saved_connection_id_required"));
        }
        throw new SshTerminalException(I18n.tr("error.ssh_saved_connection_not_found"));
    }

    /**
     * Returns the first saved connection whose id equals the argument exactly, or null for a blank
     * id or no match.
     */
    private SshSavedConnection findSavedSshConnection(String connectionId) {
        if (connectionId == null || connectionId.isBlank()) {
            return null;
        }
        return sshSavedConnectionsSupplier.get()
                .stream()
                .filter(connection -> connectionId.equals(connection.id()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Accounts match by host ignoring case, by port with null meaning 22, and by username exactly.
     * The first matching saved account decides, because loadSecret never returns null; its secret
     * may be "".
     */
    private String sftpSavedPassword(SftpConnectionSpec spec) {
        if (spec == null || !secretStore.available()) {
            return "";
        }
        return sftpSavedConnectionsSupplier.get()
                .stream()
                .filter(savedConnection -> sameSftpAccount(savedConnection.toSpec(""), spec))
                .map(savedConnection -> loadSecret(savedConnection.id()))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("");
    }

    /**
     * A null or blank key or an unavailable store yields "", and a null load result also becomes
     * "", so callers never see null.
     */
    private String loadSecret(String key) {
        if (key == null || key.isBlank() || !secretStore.available()) {
            return "";
        }
        String secret = secretStore.load(key);
        return secret == null ? "" : secret;
    }

    /**
     * Throws SshTerminalException for a null spec; all other fields are copied unchanged.
     */
    private static SshConnectionSpec homeStartSpec(SshConnectionSpec spec) throws SshTerminalException {
        if (spec == null) {
            throw new SshTerminalException(I18n.tr("error.ssh_connection_settings_required"));
        }
        // Clear the remote path so the terminal starts in the server-side home directory.
        return new SshConnectionSpec(
                spec.host(),
                spec.port(),
                spec.username(),
                spec.password(),
                "",
                spec.authenticationMethod(),
                spec.privateKeyPath());
    }

    private static boolean sameSftpAccount(SftpConnectionSpec left, SftpConnectionSpec right) {
        return left != null
                && right != null
                && left.host().equalsIgnoreCase(right.host())
                && effectiveSftpPort(left) == effectiveSftpPort(right)
                && left.username().equals(right.username());
    }

    /**
     * A null port counts as 22, so a spec with port 22 and one with no port match the same
     * account.
     */
    private static int effectiveSftpPort(SftpConnectionSpec spec) {
        return spec.port() == null ? 22 : spec.port();
    }

    /**
     * User "bob", host "h", port 22 gives "bob@h"; blank user and port 2222 gives "h:2222"; a
     * blank host gives "SSH".
     */
    private static String terminalTitle(SshConnectionSpec spec) {
        if (spec == null || spec.host().isBlank()) {
            return "SSH";
        }
        String title = spec.username().isBlank() ? spec.host() : spec.username() + "@" + spec.host();
        if (spec.port() != null && spec.port() != 22) {
            title = title + ":" + spec.port();
        }
        return title;
    }

    /**
     * Uses the seven-argument URI constructor: port -1 and null user or path are left out of the
     * result. If construction fails, for example on a non-absolute path, the lower-cased title is
     * returned instead, e.g. "bob@h:2222".
     */
    private static String displayEndpoint(SshConnectionSpec spec) {
        if (spec == null || spec.host().isBlank()) {
            return "";
        }
        try {
            URI uri = new URI(
                    PROVIDER_ID,
                    spec.username().isBlank() ? null : spec.username(),
                    spec.host(),
                    spec.port() == null ? -1 : spec.port(),
                    spec.remotePath().isBlank() ? null : spec.remotePath(),
                    null,
                    null);
            return uri.toString();
        } catch (Exception ex) {
            return terminalTitle(spec).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A throwable without a message is named by its simple class name, e.g. "EOFException"; a null
     * throwable gives the localized unknown-error text.
     */
    private static String failureMessage(Throwable error) {
        if (error == null) {
            return I18n.tr("error.unknown_error");
        }
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            return error.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * A numeric exit status wins over a signal name; with neither, the localized unknown label is
     * returned.
     */
    private static String exitStatusText(SshPtyExitStatus status) {
        if (status == null) {
            return I18n.tr("label.unknown");
        }
        if (status.exitStatus() != null) {
            return Integer.toString(status.exitStatus());
        }
        if (status.exitSignal() != null && !status.exitSignal().isBlank()) {
            return status.exitSignal();
        }
        return I18n.tr("label.unknown");
    }
}
