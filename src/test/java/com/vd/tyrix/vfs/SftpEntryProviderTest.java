/*
 * Starts an Apache MINA SSHD server with an SFTP subsystem on a temporary folder before each test
 * and stops it after each test, then drives SftpEntryProvider against it over the loopback
 * address. The provider keeps its known-hosts file in the same temporary folder and gets a
 * prompter that accepts new host keys, so connecting needs no dialog. One test browses, reads and
 * changes files and opens a second panel's connection; the other checks the errors that verifying
 * a connection reports.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.ssh.SshHostKeyTrustPrompter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SftpEntryProviderTest {
    @TempDir
    Path folder;

    private SshServer server;
    private SftpEntryProvider provider;

    @BeforeEach
    void startServer() throws Exception {
        Files.createDirectories(folder.resolve("root/docs"));
        Files.writeString(folder.resolve("root/docs/readme.txt"), "hello sftp");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; spec() reads the real one back from the started
        // server.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the password is checked, so the user name in spec() can be anything.
        server.setPasswordAuthenticator((username, password, session) -> "secret".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // root becomes the SFTP root: remote / is root, and /docs holds readme.txt.
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.resolve("root")));
        server.start();
        provider = new SftpEntryProvider(new RemoteSessionLogService(), folder.resolve("known_hosts"));
        provider.setHostKeyTrustPrompter(new SshHostKeyTrustPrompter() {
            @Override
            public boolean trustUnknownHost(String host, int port, String keyType, String fingerprint, Path knownHostsFile) {
                // New keys are accepted so each freshly generated server key can be stored without
                // asking.
                return true;
            }

            @Override
            public boolean trustModifiedHost(String host, int port, String keyType, String expected, String actual, Path knownHostsFile) {
                return false;
            }
        });
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop(true);
    }

    @Test
    void connectedPanelBrowsesAndChangesTheServer() throws Exception {
        PanelLocation root = provider.connect(spec("secret", "/"), "left", "", RemoteConnectionLogSink.NONE);
        // The root listing has no parent entry, unlike the docs listing below, which starts with
        // "..".
        assertEquals(List.of("docs"), names(provider.list(root, false)));

        PanelLocation docs = provider.childDirectoryLocation(root, "docs");
        FileItem readme = provider.list(docs, false).stream().filter(item -> !item.directory()).findFirst().orElseThrow();
        // "hello sftp" is ten bytes in UTF-8.
        assertEquals(10, readme.sizeBytes());
        try (InputStream input = provider.openInput(readme.entry())) {
            assertEquals("hello sftp", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }

        provider.createDirectory(docs, "new");
        provider.writeFile(docs, "data.bin", new ByteArrayInputStream(new byte[] {1, 2, 3}));
        provider.rename(provider.findChild(docs, "data.bin"), "moved.bin");
        provider.delete(provider.findChild(docs, "readme.txt"));
        // By name, moved.bin would sort before new, so the expected order shows directories listed
        // ahead of files.
        assertEquals(List.of("..", "new", "moved.bin"), names(provider.list(docs, false)));
        assertTrue(provider.findChild(docs, "new").handle() instanceof SftpEntryProvider.SftpHandle handle && handle.isDirectory());
        assertNull(provider.findChild(docs, "readme.txt"));
        // The size is read from the server's folder on disk, showing that the three written bytes
        // reached it.
        assertEquals(3, Files.size(folder.resolve("root/docs/moved.bin")));

        // Another panel gets a connection of its own; releasing it leaves the first one working.
        PanelLocation other = provider.bindLocationToPanel(docs, "right");
        assertFalse(provider.sameConnection(docs, other));
        provider.releaseLocation(other, "right");
        assertFalse(provider.canReuseLocationHandle(other));
        // The three entries are the parent entry, new and moved.bin.
        assertEquals(3, provider.list(docs, false).size());
    }

    @Test
    void verificationReportsRefusedPasswordAndFilePath() {
        assertThrows(SftpAuthenticationException.class, () -> provider.verifyConnection(spec("wrong", "/")));
        // A path naming a file gives a plain IOException carrying
        // VfsMessages.remotePathNotDirectory().
        IOException notDirectory = assertThrows(IOException.class, () -> provider.verifyConnection(spec("secret", "/docs/readme.txt")));
        assertEquals(VfsMessages.remotePathNotDirectory(), notDirectory.getMessage());
    }

    private SftpConnectionSpec spec(String password, String path) {
        return new SftpConnectionSpec("127.0.0.1", server.getPort(), "alice", password, path);
    }

    private static List<String> names(List<FileItem> items) {
        return items.stream().map(FileItem::fileName).toList();
    }
}
