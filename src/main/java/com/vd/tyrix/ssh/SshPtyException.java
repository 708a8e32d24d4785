/*
 * Checked I/O exception for PTY session failures, including connection settings rejected before
 * any connection is opened.
 */
package com.vd.tyrix.ssh;

import java.io.IOException;

/**
 * Errore della sessione PTY SSH.
 */
public class SshPtyException extends IOException {

    public SshPtyException(String message) {
        super(message);
    }

    public SshPtyException(String message, Throwable cause) {
        super(message, cause);
    }
}
