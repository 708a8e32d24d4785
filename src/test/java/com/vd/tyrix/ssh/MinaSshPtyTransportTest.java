/*
 * Tests MinaSshPtyTransport and SshPtySessionService against an Apache SSHD server started on
 * loopback before each test and stopped after it. The tests cover running a remote shell, signing
 * in by password, RSA and Ed25519 keys or keyboard-interactive, writing known_hosts, and the
 * failure paths. These failures include a refused host key, a wrong or missing password, a key
 * refused without a password fallback, and a host-key prompt that outlasts the timeout. Each test
 * uses a known_hosts file in its own temporary folder, so host trust starts empty every time.
 */
package com.vd.tyrix.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.i18n.I18n;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinaSshPtyTransportTest {
    /**
     * Accepts any unknown host but refuses a host whose key has changed.
     */
    private static final SshHostKeyTrustPrompter TRUSTING = new SshHostKeyTrustPrompter() {
        @Override
        public boolean trustUnknownHost(String host, int port, String keyType, String fingerprint, Path knownHostsFile) {
            return true;
        }

        @Override
        public boolean trustModifiedHost(String host, int port, String keyType, String expected, String actual, Path knownHostsFile) {
            return false;
        }
    };

    @TempDir
    Path folder;

    private SshServer server;
    private KeyPair userKey;

    @BeforeEach
    void startServer() throws Exception {
        userKey = KeyUtils.generateKeyPair("ssh-rsa", 2048);
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((username, password, session) -> "alice".equals(username) && "secret".equals(password));
        server.setPublickeyAuthenticator((username, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Stops the server at once rather than waiting for open sessions.
        server.stop(true);
    }

    @Test
    void terminalSessionRunsTheRemoteShell() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CompletableFuture<SshPtyExitStatus> closed = new CompletableFuture<>();
        SshPtySession session = new SshPtySessionService().open(spec(SshAuthenticationMethod.PASSWORD, "secret", ""), options(TRUSTING),
                new SshPtySessionListener() {
                    @Override
                    public void onStdout(byte[] data) {
                        // Output arrives on a transport thread, so writes and the final read both
                        // lock the same stream.
                        synchronized (output) {
                            output.writeBytes(data);
                        }
                    }

                    @Override
                    public void onClosed(SshPtyExitStatus status) {
                        closed.complete(status);
                    }
                });

        assertTrue(session.isOpen());
        // Resizing before writing checks that a window change is accepted on an open session.
        session.resize(new SshPtySize(120, 40));
        // The typed line does not contain "hello-42", so finding it in the output proves the shell
        // evaluated 40 + 2. Exiting with 3 closes the session with that status.
        session.write("echo hello-$((40 + 2))\nexit 3\n");

        assertEquals(3, closed.get(20, TimeUnit.SECONDS).exitStatus());
        synchronized (output) {
            assertTrue(output.toString(StandardCharsets.UTF_8).contains("hello-42"));
        }
        assertTrue(Files.readString(folder.resolve("known_hosts")).contains("[127.0.0.1]:" + server.getPort()));
    }

    @Test
    void signsInWithAKeyAndAnInteractiveAnswer() throws Exception {
        Path keyFile = folder.resolve("id_rsa");
        // Writes the RSA user key as an unencrypted OpenSSH private-key file, since no options are
        // given.
        try (OutputStream keyOutput = Files.newOutputStream(keyFile)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "test", null, keyOutput);
        }
        try (ClientSession session = MinaSshPtyTransport.openSession(
                spec(SshAuthenticationMethod.PUBLIC_KEY, "", keyFile.toString()), options(TRUSTING))) {
            assertTrue(session.isAuthenticated());
        }
        // The options have no challenge handler, so the spec's password has to answer the server's
        // keyboard-interactive question.
        try (ClientSession session = MinaSshPtyTransport.openSession(
                spec(SshAuthenticationMethod.KEYBOARD_INTERACTIVE, "secret", ""), options(TRUSTING))) {
            assertTrue(session.isAuthenticated());
        }
    }

    @Test
    void signsInWithAnEd25519KeyToAnEd25519OnlyHost() throws Exception {
        // OpenSSH's default key type; Apache SSHD needs the EdDSA provider for it.
        KeyPair ed25519 = KeyUtils.generateKeyPair(KeyPairProvider.SSH_ED25519, 256);
        // The host offers only an Ed25519 host key and accepts only the matching Ed25519 user key.
        server.setKeyPairProvider(KeyPairProvider.wrap(ed25519));
        server.setPublickeyAuthenticator((username, key, session) -> KeyUtils.compareKeys(key, ed25519.getPublic()));
        Path keyFile = folder.resolve("id_ed25519");
        try (OutputStream keyOutput = Files.newOutputStream(keyFile)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(ed25519, "test", null, keyOutput);
        }
        try (ClientSession session = MinaSshPtyTransport.openSession(
                spec(SshAuthenticationMethod.PUBLIC_KEY, "", keyFile.toString()), options(TRUSTING))) {
            assertTrue(session.isAuthenticated());
        }
        // The accepted host key is recorded with the Ed25519 key type.
        assertTrue(Files.readString(folder.resolve("known_hosts")).contains(KeyPairProvider.SSH_ED25519));
    }

    @Test
    void refusedHostKeyAndWrongPasswordFail() throws Exception {
        // A rejecting prompter gives the localized rejection message and leaves no known_hosts
        // file behind.
        SshPtyException hostKey = assertThrows(SshPtyException.class, () -> MinaSshPtyTransport.openSession(
                spec(SshAuthenticationMethod.PASSWORD, "secret", ""), options(SshHostKeyTrustPrompter.REJECTING)));
        assertEquals(I18n.tr("error.ssh_host_key_rejected"), hostKey.getMessage());
        assertTrue(Files.notExists(folder.resolve("known_hosts")));
        // On the event thread, which prompts need, the unknown host is refused at once.
        SwingUtilities.invokeAndWait(() -> assertThrows(SshPtyException.class, () -> MinaSshPtyTransport.openSession(
                spec(SshAuthenticationMethod.PASSWORD, "secret", ""), options(TRUSTING))));

        AtomicInteger questions = new AtomicInteger();
        // The challenge handler counts its calls and returns null, which is how the user declines.
        SshPtyOptions declining = new SshPtyOptions("xterm", null, Map.of(), Duration.ofSeconds(15),
                folder.resolve("known_hosts"), TRUSTING, challenge -> {
                    questions.incrementAndGet();
                    return null;
                }, "", null);
        // The cause is kept as the underlying SshException.
        SshPtyException password = assertThrows(SshPtyException.class, () -> MinaSshPtyTransport.openSession(
                spec(SshAuthenticationMethod.PASSWORD, "wrong", ""), declining));
        assertInstanceOf(SshException.class, password.getCause());
        // A user who declines the server's question is not asked again.
        assertEquals(1, questions.get());
        // A tab restored without its password is refused like a wrong one.
        assertThrows(SshPtyException.class, () -> MinaSshPtyTransport.openSession(
                spec(SshAuthenticationMethod.PASSWORD, "", ""), options(TRUSTING)));

        // The sign-in keeps to the chosen method: a refused key is not followed by a password question.
        Path otherKey = folder.resolve("id_other");
        // This ECDSA key is not the one the server accepts.
        try (OutputStream keyOutput = Files.newOutputStream(otherKey)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(KeyUtils.generateKeyPair("ecdsa-sha2-nistp256", 256), "test", null, keyOutput);
        }
        // This handler would answer the server's question correctly, so the failure below shows
        // that no password question was asked after the key was refused.
        SshPtyOptions answering = new SshPtyOptions("xterm", null, Map.of(), Duration.ofSeconds(15),
                folder.resolve("known_hosts"), TRUSTING, challenge -> new String[] {"secret"}, "", null);
        assertThrows(SshPtyException.class, () -> MinaSshPtyTransport.openSession(
                spec(SshAuthenticationMethod.PUBLIC_KEY, "", otherKey.toString()), answering));
    }

    @Test
    void timeSpentInTheHostKeyPromptDoesNotCountAgainstTheTimeout() throws Exception {
        // The prompt takes 3 seconds, longer than the 2-second timeout below. The sign-in still
        // has to succeed, so time spent in the prompt is not counted.
        SshHostKeyTrustPrompter slowUser = new SshHostKeyTrustPrompter() {
            @Override
            public boolean trustUnknownHost(String host, int port, String keyType, String fingerprint, Path knownHostsFile) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                return true;
            }

            @Override
            public boolean trustModifiedHost(String host, int port, String keyType, String expected, String actual, Path knownHostsFile) {
                return false;
            }
        };
        SshPtyOptions options = new SshPtyOptions("xterm", null, Map.of(), Duration.ofSeconds(2),
                folder.resolve("known_hosts"), slowUser, null, "", null);
        try (ClientSession session = MinaSshPtyTransport.openSession(spec(SshAuthenticationMethod.PASSWORD, "secret", ""), options)) {
            assertTrue(session.isAuthenticated());
        }
    }

    private SshConnectionSpec spec(SshAuthenticationMethod method, String password, String keyPath) {
        // Connects to this test's server on loopback as the user the server accepts.
        return new SshConnectionSpec("127.0.0.1", server.getPort(), "alice", password, "", method, keyPath);
    }

    private SshPtyOptions options(SshHostKeyTrustPrompter hostKeyPrompter) {
        // Uses a 15-second timeout, LANG set to C and a known_hosts file in the temporary folder.
        return new SshPtyOptions("xterm", null, Map.of("LANG", "C"), Duration.ofSeconds(15),
                folder.resolve("known_hosts"), hostKeyPrompter, null, "", null);
    }
}
