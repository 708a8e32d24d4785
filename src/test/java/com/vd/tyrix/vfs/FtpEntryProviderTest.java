/*
 * Tests FtpEntryProvider against a scripted FTP server on the loopback address. startServer opens
 * a control socket and a passive data socket. A daemon thread answers each command line from a
 * fixed table and records every line in commands. LIST replies also push a one-line Unix listing
 * over the data socket. One test checks that a refused store fails without deleting the remote
 * file, the other that a folder with a single child resolves as a folder.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FtpEntryProviderTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * The list is synchronized because the server thread appends to it while the test thread reads
     * it in the assertion.
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    @Test
    void refusedOverwriteKeepsTheExistingRemoteFile() throws Exception {
        try (ServerSocket control = startServer()) {
            FtpEntryProvider ftp = new FtpEntryProvider();
            PanelLocation docs = ftp.locationFromConnection(
                    new FtpConnectionSpec(LOOPBACK.getHostAddress(), control.getLocalPort(), "alice", "secret", "/docs"));
            // The server answers every STOR with 552, so writeFile must throw.
            assertThrows(IOException.class, () -> ftp.writeFile(docs, "a.txt", new ByteArrayInputStream(new byte[] {1})));
        }
        // The command log must show no DELE of the target after the failed store.
        assertFalse(commands.contains("DELE a.txt"), commands.toString());
    }

    @Test
    void folderWithOneChildIsFoundAsTheFolder() throws Exception {
        try (ServerSocket control = startServer()) {
            FtpEntryProvider ftp = new FtpEntryProvider();
            PanelLocation docs = ftp.locationFromConnection(
                    new FtpConnectionSpec(LOOPBACK.getHostAddress(), control.getLocalPort(), "alice", "secret", "/docs"));
            // The resolved path ends in a slash, as folder paths do, even though listing sub
            // returns the single file x.
            assertEquals("/docs/sub/", ((FtpEntryProvider.FtpHandle) ftp.findChild(docs, "sub").handle()).uri().getPath());
        }
    }

    /**
     * A server without MLST whose /docs holds the folder sub, which holds the one file x; every
     * store is refused as if the disk were full.
     */
    private ServerSocket startServer() throws IOException {
        // Port 0 lets the system pick free ports for both sockets.
        ServerSocket control = new ServerSocket(0, 5, LOOPBACK);
        ServerSocket data = new ServerSocket(0, 5, LOOPBACK);
        Thread thread = new Thread(() -> {
            try (data) {
                // Accepts one control connection after another until the test closes the control
                // socket, which makes accept throw and ends the thread.
                while (true) {
                    try (Socket socket = control.accept();
                         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                         PrintStream out = new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                        out.print("220 ready\r\n");
                        // A session ends on QUIT or when the client closes the connection.
                        for (String line; (line = in.readLine()) != null && !line.equals("QUIT"); ) {
                            commands.add(line);
                            String verb = line.split(" ")[0];
                            if (verb.equals("LIST")) {
                                out.print("150 listing\r\n");
                                try (Socket listing = data.accept(); OutputStream body = listing.getOutputStream()) {
                                    // A LIST line ending in sub gets the file x, and any other
                                    // LIST gets the folder sub, so /docs appears to hold only sub.
                                    body.write((line.endsWith("sub") ? "-rw-r--r-- 1 u g 1 Jan 01 2020 x\r\n"
                                            : "drwxr-xr-x 1 u g 0 Jan 01 2020 sub\r\n").getBytes(StandardCharsets.UTF_8));
                                }
                            }
                            // For LIST, the 150 reply and the data transfer are sent before this
                            // closing 226 reply.
                            out.print(switch (verb) {
                                case "USER" -> "331 password\r\n";
                                // The passive reply writes the address with commas and the port as
                                // two bytes: port 50000 becomes 195,80 because 195 × 256 + 80 =
                                // 50000.
                                case "PASV" -> "227 Passive (" + LOOPBACK.getHostAddress().replace('.', ',') + "," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")\r\n";
                                case "SYST" -> "215 UNIX Type: L8\r\n";
                                // Refusing FEAT leaves the client without MLST, so listings go
                                // through LIST.
                                case "FEAT" -> "502 no features\r\n";
                                case "STOR" -> "552 disk full\r\n";
                                case "LIST" -> "226 done\r\n";
                                default -> "250 ok\r\n";
                            });
                        }
                        out.print("221 bye\r\n");
                    }
                }
            } catch (IOException closed) {
                // The test closed the control socket.
            }
        });
        // A daemon thread cannot keep the test JVM alive if a session hangs.
        thread.setDaemon(true);
        thread.start();
        return control;
    }
}
