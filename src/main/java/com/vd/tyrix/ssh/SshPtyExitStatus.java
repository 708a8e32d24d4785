/*
 * Remote exit code and signal of a PTY session; either may be absent.
 */
package com.vd.tyrix.ssh;

public record SshPtyExitStatus(Integer exitStatus, String exitSignal) {

    public boolean hasRemoteExitStatus() {
        return exitStatus != null || (exitSignal != null && !exitSignal.isBlank());
    }
}
