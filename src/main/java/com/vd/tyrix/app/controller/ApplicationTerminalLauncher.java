/*
 * Routes terminal requests so that SFTP panel locations open in the terminal workspace and
 * everything else goes through a local launcher. The public constructor wires that local launcher
 * to the same workspace controller's openAt, while the package-private constructor accepts any
 * launcher and falls back to UNSUPPORTED when given null. Path requests always go to the local
 * launcher.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

public final class ApplicationTerminalLauncher implements FileEntryActionsController.TerminalLauncher {
    private final FileEntryActionsController.TerminalLauncher localLauncher;
    private final TerminalWorkspaceController terminalWorkspaceController;

    public ApplicationTerminalLauncher(TerminalWorkspaceController terminalWorkspaceController) {
        // requireNonNull runs before the method reference is bound, so a null controller fails
        // with the named message rather than a bare NullPointerException.
        this(Objects.requireNonNull(terminalWorkspaceController, "terminalWorkspaceController")::openAt,
                terminalWorkspaceController);
    }

    ApplicationTerminalLauncher(FileEntryActionsController.TerminalLauncher localLauncher,
            TerminalWorkspaceController terminalWorkspaceController) {
        this.localLauncher = localLauncher == null ? FileEntryActionsController.TerminalLauncher.UNSUPPORTED
                : localLauncher;
        this.terminalWorkspaceController = Objects.requireNonNull(terminalWorkspaceController, "terminalWorkspaceController");
    }

    @Override
    public void openAt(Path directory) throws IOException {
        localLauncher.openAt(directory);
    }

    @Override
    public void openAt(PanelLocation location) throws IOException {
        // Only a non-null location whose provider id matches the SFTP provider is handled here;
        // null locations and every other provider go to the interface's default
        // openAt(PanelLocation).
        if (location != null && EntryProviders.sftp().id().equals(location.providerId())) {
            terminalWorkspaceController.openFromSftp(location);
            return;
        }
        FileEntryActionsController.TerminalLauncher.super.openAt(location);
    }
}
