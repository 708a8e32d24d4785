package com.vd.tyrix.app.controller;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ssh.SshConnectionSpec;

import java.io.IOException;

/**
 * Opens an interactive terminal session against an SSH endpoint.
 *
 * <p>{@link #UNSUPPORTED} reports that opening a terminal is not supported.
 */
@FunctionalInterface
public interface SshTerminalLauncher {
    /**
     * Every call fails with an IOException carrying a localized message.
     */
    SshTerminalLauncher UNSUPPORTED = spec -> {
        throw new IOException(I18n.tr("error.open_terminal_not_supported"));
    };

    /**
     * Opens a terminal for the supplied connection specification without an associated saved-profile identity.
     */
    void open(SshConnectionSpec spec) throws IOException;

    /**
     * Opens a terminal for a saved connection identified by its id. By default this opens the supplied fallback spec.
     */
    default void openSavedConnection(String connectionId, SshConnectionSpec fallbackSpec) throws IOException {
        // The default ignores connectionId and opens only the fallback spec.
        open(fallbackSpec);
    }
}
