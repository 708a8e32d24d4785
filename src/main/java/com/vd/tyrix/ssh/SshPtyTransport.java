/*
 * Opens a PTY session; the service always passes it validated, non-null arguments.
 */
package com.vd.tyrix.ssh;

import java.io.IOException;

interface SshPtyTransport {

    SshPtySession open(SshConnectionSpec spec, SshPtyOptions options, SshPtySessionListener listener) throws IOException;
}
