/*
 * Checks an SSH server's host key against a known-hosts file with Apache SSHD's default verifier
 * and routes its two interactive cases to an SshHostKeyTrustPrompter. A key with no entry goes to
 * PromptingDelegate, which the superclass holds as its delegate verifier. A key that differs from
 * its entry goes to PromptingModifiedAcceptor. Each helper records a failure message when the
 * prompter refuses, and failureMessage() reports the changed-key message before the unknown-key
 * one. The file's parent directories are created before the superclass writes an accepted key.
 */
package com.vd.tyrix.ssh;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.remote.RemoteConnectionLogSink;

import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Collection;

import org.apache.sshd.client.config.hosts.KnownHostEntry;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.ModifiedServerKeyAcceptor;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.KeyUtils;

public final class SshKnownHostsServerKeyVerifier extends DefaultKnownHostsServerKeyVerifier {

    /**
     * This is the same instance passed to the superclass as its delegate, kept so failureMessage()
     * can read the unknown-key outcome.
     */
    private final PromptingDelegate delegate;

    /**
     * This is the instance registered as the superclass's modified-key acceptor, kept so
     * failureMessage() can read the changed-key outcome.
     */
    private final PromptingModifiedAcceptor modifiedAcceptor;

    static {
        // Applies the global SSHD security-provider setting once, when this class is first
        // initialized, before any verifier is built.
        SshSecurityConfiguration.configureSshd();
    }

    public SshKnownHostsServerKeyVerifier(
            String host,
            int port,
            Path knownHostsFile,
            RemoteConnectionLogSink logSink,
            SshHostKeyTrustPrompter prompter
    ) {
        // Both helpers get the same host, port, file, log sink and prompter, so their prompts and
        // log lines describe the same target.
        this(
                new PromptingDelegate(host, port, knownHostsFile, logSink, prompter),
                new PromptingModifiedAcceptor(host, port, knownHostsFile, logSink, prompter),
                knownHostsFile
        );
    }

    private SshKnownHostsServerKeyVerifier(
            PromptingDelegate delegate,
            PromptingModifiedAcceptor modifiedAcceptor,
            Path knownHostsFile
    ) {
        super(
                delegate,
                strictKnownHostsPermissionChecks(),
                knownHostsFile
        );
        this.delegate = delegate;
        this.modifiedAcceptor = modifiedAcceptor;
        // Without this call a key that differs from its known-hosts entry would never reach the
        // prompter.
        setModifiedServerKeyAcceptor(modifiedAcceptor);
    }

    /**
     * Returns false on Windows and true elsewhere. The value is passed to the superclass as its
     * strict-permission-check flag for the known-hosts file.
     */
    static boolean strictKnownHostsPermissionChecks() {
        return !PlatformSupport.isWindows();
    }

    /**
     * Returns an empty string when neither helper has recorded a refusal. A changed-key refusal
     * wins when both are set.
     */
    public String failureMessage() {
        String modifiedFailure = modifiedAcceptor.failureMessage();
        if (!modifiedFailure.isBlank()) {
            return modifiedFailure;
        }
        return delegate.failureMessage();
    }

    @Override
    protected KnownHostEntry updateKnownHostsFile(
            ClientSession clientSession,
            SocketAddress remoteAddress,
            PublicKey serverKey,
            Path file,
            Collection<KnownHostsServerKeyVerifier.HostEntryPair> knownHosts
    ) throws Exception {
        // A null file, or a bare file name with no parent, skips directory creation. Otherwise
        // missing directories are created so the superclass's write can succeed on a first
        // connection.
        if (file != null && file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        return super.updateKnownHostsFile(clientSession, remoteAddress, serverKey, file, knownHosts);
    }

    /**
     * Handles host keys with no known-hosts entry. It logs the key type and fingerprint, asks the
     * prompter, and records the outcome for failureMessage().
     */
    private static final class PromptingDelegate implements ServerKeyVerifier {

        private final String host;

        private final int port;

        private final Path knownHostsFile;

        private final RemoteConnectionLogSink logSink;

        private final SshHostKeyTrustPrompter prompter;

        /**
         * This is volatile because it is written during key verification and read later by
         * failureMessage(), possibly from another thread. An empty value means no refusal.
         */
        private volatile String failureMessage = "";

        private PromptingDelegate(
                String host,
                int port,
                Path knownHostsFile,
                RemoteConnectionLogSink logSink,
                SshHostKeyTrustPrompter prompter
        ) {
            this.host = host;
            this.port = port;
            this.knownHostsFile = knownHostsFile;
            // A null log sink falls back to no-op logging, and a null prompter falls back to
            // REJECTING, so a missing prompter refuses unknown keys.
            this.logSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
            this.prompter = prompter == null ? SshHostKeyTrustPrompter.REJECTING : prompter;
        }

        @Override
        public boolean verifyServerKey(ClientSession clientSession, SocketAddress remoteAddress, PublicKey serverKey) {
            String keyType = KeyUtils.getKeyType(serverKey);
            String fingerprint = KeyUtils.getFingerPrint(serverKey);
            logSink.info(I18n.tr("log.ssh_host_key_unknown_presented", keyType, fingerprint));
            boolean accepted = prompter.trustUnknownHost(host, port, keyType, fingerprint, knownHostsFile);
            if (accepted) {
                // Clears a refusal left by an earlier check, so a later success doesn't report a
                // stale failure.
                failureMessage = "";
                logSink.info(I18n.tr("log.ssh_host_key_unknown_accepted"));
                return true;
            }
            failureMessage = I18n.tr("error.ssh_host_key_rejected");
            logSink.error(I18n.tr("log.ssh_host_key_unknown_rejected"));
            return false;
        }

        String failureMessage() {
            return failureMessage == null ? "" : failureMessage;
        }
    }

    /**
     * Handles a key that differs from its stored entry. It logs both fingerprints as an error,
     * asks the prompter, and records the outcome for failureMessage().
     */
    private static final class PromptingModifiedAcceptor implements ModifiedServerKeyAcceptor {

        private final String host;

        private final int port;

        private final Path knownHostsFile;

        private final RemoteConnectionLogSink logSink;

        private final SshHostKeyTrustPrompter prompter;

        private volatile String failureMessage = "";

        private PromptingModifiedAcceptor(
                String host,
                int port,
                Path knownHostsFile,
                RemoteConnectionLogSink logSink,
                SshHostKeyTrustPrompter prompter
        ) {
            this.host = host;
            this.port = port;
            this.knownHostsFile = knownHostsFile;
            this.logSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
            this.prompter = prompter == null ? SshHostKeyTrustPrompter.REJECTING : prompter;
        }

        @Override
        public boolean acceptModifiedServerKey(
                ClientSession clientSession,
                SocketAddress remoteAddress,
                KnownHostEntry entry,
                PublicKey expected,
                PublicKey actual
        ) {
            // The type is taken from the new key, since that is the key the prompter decides on.
            String keyType = KeyUtils.getKeyType(actual);
            String expectedFingerprint = KeyUtils.getFingerPrint(expected);
            String actualFingerprint = KeyUtils.getFingerPrint(actual);
            logSink.error(I18n.tr("log.ssh_host_key_mismatch", expectedFingerprint, actualFingerprint));
            boolean accepted = prompter.trustModifiedHost(
                    host,
                    port,
                    keyType,
                    expectedFingerprint,
                    actualFingerprint,
                    knownHostsFile
            );
            if (accepted) {
                // Clears a refusal left by an earlier check, as the unknown-key path does.
                failureMessage = "";
                logSink.info(I18n.tr("log.ssh_host_key_modified_accepted"));
                return true;
            }
            failureMessage = I18n.tr("error.ssh_host_key_changed_rejected");
            logSink.error(I18n.tr("log.ssh_host_key_modified_rejected"));
            return false;
        }

        String failureMessage() {
            return failureMessage == null ? "" : failureMessage;
        }
    }
}
