package com.vd.tyrix.app.terminal;

import java.time.Instant;

/**
 * UI-neutral metadata of an SSH terminal session.
 */
public record SshTerminalSessionSnapshot(
        String id,
        String title,
        String endpoint,
        String detailsRef,
        SshTerminalSessionState state,
        Instant startedAt,
        Instant closedAt) {
}
