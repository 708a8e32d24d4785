/*
 * Lifecycle states of a terminal session; forgetClosedSessions drops CLOSED ones.
 */
package com.vd.tyrix.app.terminal;

public enum SshTerminalSessionState {
    OPEN,
    CLOSED
}
