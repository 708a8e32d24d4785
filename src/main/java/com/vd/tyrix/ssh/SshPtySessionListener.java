/*
 * Callbacks for a PTY session's output, closure and errors; each one does nothing by default, as
 * NONE does.
 */
package com.vd.tyrix.ssh;

public interface SshPtySessionListener {

    SshPtySessionListener NONE = new SshPtySessionListener() {
    };

    default void onStdout(byte[] data) {
    }

    default void onStderr(byte[] data) {
    }

    default void onClosed(SshPtyExitStatus status) {
    }

    default void onError(Throwable error) {
    }
}
