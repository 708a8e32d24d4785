package com.vd.tyrix.ssh;

import com.vd.tyrix.i18n.I18n;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.sshd.agent.SshAgent;
import org.apache.sshd.agent.SshAgentFactory;
import org.apache.sshd.agent.SshAgentServer;
import org.apache.sshd.agent.common.AbstractAgentProxy;
import org.apache.sshd.agent.local.AgentServerProxy;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.FactoryManager;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.channel.PtyChannelConfiguration;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.future.SshFuture;
import org.apache.sshd.common.future.VerifiableFuture;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.core.CoreModuleProperties;

/**
 * The default transport: an interactive shell with a PTY over Apache MINA SSHD. Every connection
 * runs on an SSH client of its own, so the host-key verifier and the prompters belong to that one
 * connection, and closing the session stops its client.
 */
public final class MinaSshPtyTransport implements SshPtyTransport {

    @Override
    public SshPtySession open(SshConnectionSpec spec, SshPtyOptions options, SshPtySessionListener listener) throws IOException {
        ClientSession session = openSession(spec, options);
        try {
            PtyChannelConfiguration pty = new PtyChannelConfiguration();
            pty.setPtyType(options.terminalType());
            pty.setPtyColumns(options.size().columns());
            pty.setPtyLines(options.size().rows());
            pty.setPtyWidth(options.size().widthPixels());
            pty.setPtyHeight(options.size().heightPixels());
            ChannelShell shell = session.createShellChannel(pty, options.environment());
            shell.setOut(new ForwardingOutputStream(listener::onStdout));
            shell.setErr(new ForwardingOutputStream(listener::onStderr));
            session.addSessionListener(new SessionListener() {
                @Override
                public void sessionException(Session failedSession, Throwable error) {
                    listener.onError(error);
                }
            });
            completed(shell.open(), options.timeout(), endpoint(spec));
            MinaSshPtySession ptySession = new MinaSshPtySession(session, shell);
            // The exit status arrives before the channel closes, so the listener sees it.
            shell.addCloseFutureListener(future -> {
                listener.onClosed(ptySession.exitStatus());
                session.close(false);
            });
            return ptySession;
        } catch (IOException | RuntimeException ex) {
            session.close(true);
            throw ex;
        }
    }

    /**
     * Connects and signs in with the spec's method, checking the host key against the options'
     * known-hosts file and asking the options' prompters. The SFTP panels sign in the same way.
     * Failures are SshPtyExceptions: timeouts are SshPtyTimeoutExceptions, a refused host key
     * carries the verifier's message, and a refused sign-in keeps the library's failure as its
     * cause.
     */
    public static ClientSession openSession(SshConnectionSpec spec, SshPtyOptions options) throws IOException {
        // Prompts are shown on the event thread, so a sign-in that waits on that thread refuses
        // them at once instead of waiting for an answer that cannot come.
        if (EventQueue.isDispatchThread()) {
            options = options.withHostKeyTrustPrompter(null).withKeyboardInteractivePrompter(null);
        }
        String endpoint = endpoint(spec);
        PromptActivity prompts = new PromptActivity();
        SshHostKeyTrustPrompter hostKeyPrompter = options.hostKeyTrustPrompter();
        SshKnownHostsServerKeyVerifier verifier = new SshKnownHostsServerKeyVerifier(
                spec.host(), spec.effectivePort(), options.knownHostsFile(), options.logSink(), new SshHostKeyTrustPrompter() {
                    @Override
                    public boolean trustUnknownHost(String host, int port, String keyType, String fingerprint, Path knownHostsFile) {
                        return prompts.during(() -> hostKeyPrompter.trustUnknownHost(host, port, keyType, fingerprint, knownHostsFile));
                    }

                    @Override
                    public boolean trustModifiedHost(String host, int port, String keyType, String expected, String actual, Path knownHostsFile) {
                        return prompts.during(() -> hostKeyPrompter.trustModifiedHost(host, port, keyType, expected, actual, knownHostsFile));
                    }
                });
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(verifier);
        if (spec.authenticationMethod() == SshAuthenticationMethod.AGENT) {
            client.setAgentFactory(new SocketAgentFactory(agentSocketPath(options)));
        }
        // Set on the client, because a session reads its sign-in methods as it is created.
        CoreModuleProperties.PREFERRED_AUTHS.set(client, switch (spec.authenticationMethod()) {
            case PASSWORD -> "password,keyboard-interactive";
            case PUBLIC_KEY, AGENT -> "publickey";
            case KEYBOARD_INTERACTIVE -> "keyboard-interactive";
        });
        client.start();
        ClientSession session;
        try {
            session = completed(client.connect(spec.username(), spec.host(), spec.effectivePort()), options.timeout(), endpoint)
                    .getSession();
        } catch (SshPtyException ex) {
            client.close(true);
            throw ex;
        } catch (IOException ex) {
            client.close(true);
            throw new SshPtyException(I18n.tr("error.ssh_connection_failed", rootCauseMessage(ex)), ex);
        }
        session.addCloseFutureListener(future -> client.close(true));
        try {
            prepareAuthentication(session, spec, options, prompts);
            AuthFuture auth = session.auth();
            // The time the user spends answering a host-key or sign-in prompt does not count.
            while (!auth.await(options.timeout())) {
                if (!prompts.activeSinceLastCheck()) {
                    throw new SshPtyTimeoutException(I18n.tr("error.ssh_connection_timed_out", endpoint), new TimeoutException(endpoint));
                }
            }
            if (!auth.isSuccess()) {
                // A refused host key ends the key exchange, which fails the sign-in as well.
                String hostKeyFailure = verifier.failureMessage();
                if (!hostKeyFailure.isBlank()) {
                    throw new SshPtyException(hostKeyFailure);
                }
                Throwable failure = auth.getException();
                throw new SshPtyException(I18n.tr("error.ssh_authentication_failed", rootCauseMessage(failure)), failure);
            }
            return session;
        } catch (IOException | RuntimeException ex) {
            session.close(true);
            throw ex;
        }
    }

    /**
     * Gives the session the spec's password or key. With keyboard-interactive, the password field
     * holds the response to the first single-prompt challenge; later challenges go to the
     * prompter, which declines by returning null.
     */
    private static void prepareAuthentication(ClientSession session, SshConnectionSpec spec, SshPtyOptions options, PromptActivity activity)
            throws IOException {
        // The library takes no empty password; without one the sign-in goes on to the prompter.
        if (spec.authenticationMethod() == SshAuthenticationMethod.PASSWORD && !spec.password().isEmpty()) {
            session.addPasswordIdentity(spec.password());
        }
        if (spec.authenticationMethod() == SshAuthenticationMethod.PUBLIC_KEY) {
            Path keyPath = Path.of(spec.privateKeyPath());
            try (InputStream keyInput = Files.newInputStream(keyPath)) {
                FilePasswordProvider passphrase = spec.password().isEmpty()
                        ? FilePasswordProvider.EMPTY
                        : FilePasswordProvider.of(spec.password());
                for (KeyPair keyPair : SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName(keyPath.toString()), keyInput, passphrase)) {
                    session.addPublicKeyIdentity(keyPair);
                }
            } catch (GeneralSecurityException ex) {
                throw new SshPtyException(I18n.tr("error.ssh_authentication_failed", rootCauseMessage(ex)), ex);
            }
        }
        String initialResponse = spec.authenticationMethod() == SshAuthenticationMethod.KEYBOARD_INTERACTIVE ? spec.password() : "";
        SshKeyboardInteractivePrompter prompter = options.keyboardInteractivePrompter();
        session.setUserInteraction(new UserInteraction() {
            private boolean initialResponseUsed = initialResponse.isEmpty();
            private boolean declined;

            @Override
            public String[] interactive(ClientSession clientSession, String name, String instruction, String language,
                    String[] prompt, boolean[] echo) {
                if (prompt == null || prompt.length == 0) {
                    return new String[0];
                }
                if (!initialResponseUsed && prompt.length == 1) {
                    initialResponseUsed = true;
                    return new String[] {initialResponse};
                }
                SshKeyboardInteractivePrompter.Prompt[] prompts = new SshKeyboardInteractivePrompter.Prompt[prompt.length];
                for (int index = 0; index < prompt.length; index++) {
                    prompts[index] = new SshKeyboardInteractivePrompter.Prompt(prompt[index], echo != null && index < echo.length && echo[index]);
                }
                SshKeyboardInteractivePrompter.Challenge challenge = new SshKeyboardInteractivePrompter.Challenge(
                        spec.host(), spec.effectivePort(), spec.username(), name, instruction, language, prompts);
                String[] answers = activity.during(() -> prompter.prompt(challenge));
                declined = answers == null;
                return answers;
            }

            /**
             * Once the user declines a challenge, the library's further tries ask no more.
             */
            @Override
            public boolean isInteractionAllowed(ClientSession clientSession) {
                return !declined;
            }

            /**
             * A server asking for a new password is declined; the connection dialog offers no
             * password change.
             */
            @Override
            public String getUpdatedPassword(ClientSession clientSession, String prompt, String language) {
                return null;
            }
        });
    }

    /**
     * The options' socket path wins; otherwise the SSH_AUTH_SOCK environment variable names the
     * agent.
     */
    private static String agentSocketPath(SshPtyOptions options) throws SshPtyException {
        String socketPath = options.agentSocketPath().isBlank()
                ? System.getenv(SshAgent.SSH_AUTHSOCKET_ENV_NAME)
                : options.agentSocketPath();
        if (socketPath == null || socketPath.isBlank()) {
            throw new SshPtyException(I18n.tr("error.ssh_authentication_failed", SshAgent.SSH_AUTHSOCKET_ENV_NAME));
        }
        return socketPath;
    }

    /**
     * Waits up to the timeout, then reports the future's own failure, if any.
     */
    private static <F extends SshFuture<F> & VerifiableFuture<F>> F completed(F future, Duration timeout, String endpoint)
            throws IOException {
        if (!future.await(timeout)) {
            throw new SshPtyTimeoutException(I18n.tr("error.ssh_connection_timed_out", endpoint), new TimeoutException(endpoint));
        }
        return future.verify();
    }

    private static String endpoint(SshConnectionSpec spec) {
        String authority = spec.username().isBlank() ? spec.host() : spec.username() + "@" + spec.host();
        return authority + ":" + spec.effectivePort();
    }

    private static String rootCauseMessage(Throwable error) {
        Throwable cause = error;
        while (cause != null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause == null || cause.getMessage() == null || cause.getMessage().isBlank()
                ? (error == null ? "" : error.getClass().getSimpleName())
                : cause.getMessage();
    }

    /**
     * Tells whether a prompt was open, or answered, since the last check.
     */
    private static final class PromptActivity {
        private final AtomicInteger open = new AtomicInteger();
        private final AtomicBoolean seen = new AtomicBoolean();

        <T> T during(Supplier<T> prompt) {
            open.incrementAndGet();
            seen.set(true);
            try {
                return prompt.get();
            } finally {
                open.decrementAndGet();
                seen.set(true);
            }
        }

        boolean activeSinceLastCheck() {
            return seen.getAndSet(false) || open.get() > 0;
        }
    }

    /**
     * Hands every chunk the channel writes to the listener as a copy of its own.
     */
    private static final class ForwardingOutputStream extends OutputStream {
        private final Consumer<byte[]> sink;

        private ForwardingOutputStream(Consumer<byte[]> sink) {
            this.sink = sink;
        }

        @Override
        public void write(int value) {
            sink.accept(new byte[] {(byte) value});
        }

        @Override
        public void write(byte[] data, int offset, int length) {
            sink.accept(Arrays.copyOfRange(data, offset, offset + length));
        }
    }

    private static final class MinaSshPtySession implements SshPtySession {
        private final ClientSession session;

        private final ChannelShell shell;

        private MinaSshPtySession(ClientSession session, ChannelShell shell) {
            this.session = session;
            this.shell = shell;
        }

        @Override
        public void write(byte[] data) throws IOException {
            if (data == null || data.length == 0) {
                return;
            }
            OutputStream input = shell.getInvertedIn();
            input.write(data);
            input.flush();
        }

        @Override
        public void resize(SshPtySize size) throws IOException {
            shell.sendWindowChange(size.columns(), size.rows(), size.heightPixels(), size.widthPixels());
        }

        @Override
        public boolean isOpen() {
            return shell.isOpen() && !shell.isClosing();
        }

        @Override
        public SshPtyExitStatus exitStatus() {
            return new SshPtyExitStatus(shell.getExitStatus(), shell.getExitSignal());
        }

        /**
         * Closes the channel and the session gracefully without waiting; the client stops once
         * the session is closed.
         */
        @Override
        public void close() {
            shell.close(false);
            session.close(false);
        }
    }

    /**
     * Lets public-key sign-in use the keys of a running SSH agent. No agent is forwarded to the
     * server.
     */
    private record SocketAgentFactory(String socketPath) implements SshAgentFactory {
        @Override
        public List<ChannelFactory> getChannelForwardingFactories(FactoryManager manager) {
            return List.of();
        }

        @Override
        public SshAgent createClient(Session session, FactoryManager manager) throws IOException {
            return new SocketAgent(socketPath);
        }

        @Override
        public SshAgentServer createServer(ConnectionService service) throws IOException {
            return new AgentServerProxy(service);
        }
    }

    /**
     * Talks the agent protocol over the agent's Unix domain socket: each request is written with
     * its length prefix, and the reply is read back as one length-prefixed message.
     */
    private static final class SocketAgent extends AbstractAgentProxy {
        private final SocketChannel channel;

        private SocketAgent(String socketPath) throws IOException {
            super(null);
            channel = SocketChannel.open(UnixDomainSocketAddress.of(socketPath));
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        protected synchronized Buffer request(Buffer buffer) throws IOException {
            ByteBuffer request = ByteBuffer.wrap(buffer.array(), buffer.rpos(), buffer.available());
            while (request.hasRemaining()) {
                channel.write(request);
            }
            ByteBuffer length = readFully(ByteBuffer.allocate(Integer.BYTES));
            return new ByteArrayBuffer(readFully(ByteBuffer.allocate(length.getInt(0))).array());
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                channel.close();
            }
        }

        private ByteBuffer readFully(ByteBuffer target) throws IOException {
            while (target.hasRemaining()) {
                if (channel.read(target) < 0) {
                    throw new IOException(I18n.tr("error.ssh_authentication_failed", SshAgent.SSH_AUTHSOCKET_ENV_NAME));
                }
            }
            return target;
        }
    }
}
