/*
 * A single-method way to open an SSH PTY session from a connection spec, PTY options and a
 * listener.
 */
package com.vd.tyrix.app.terminal;

import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshPtyOptions;
import com.vd.tyrix.ssh.SshPtySession;
import com.vd.tyrix.ssh.SshPtySessionListener;
import com.vd.tyrix.ssh.SshPtySessionService;

import java.io.IOException;

@FunctionalInterface
interface SshTerminalPtyConnector {

    SshPtySession open(
            SshConnectionSpec connectionSpec,
            SshPtyOptions options,
            SshPtySessionListener listener
    ) throws IOException;

    /**
     * Each call makes its own SshPtySessionService, and the returned connector delegates to that
     * instance's open method.
     */
    static SshTerminalPtyConnector defaults() {
        SshPtySessionService service = new SshPtySessionService();
        return service::open;
    }
}
