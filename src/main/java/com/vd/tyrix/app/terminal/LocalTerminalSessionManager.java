/*
 * Starts an interactive local shell in a pseudo-terminal for a chosen directory. open checks the
 * directory, builds an environment from the JVM's, asks the resolver for candidate commands and
 * starts them in order until one pty process launches. The first success is wrapped in a connector
 * and returned as a session. If none starts, it throws an IOException that carries the last launch
 * failure.
 */
package com.vd.tyrix.app.terminal;

import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.vd.tyrix.app.terminal.jediterm.LocalJediTermConnector;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LocalTerminalSessionManager {

    /**
     * Initial pty size, 120 columns by 30 rows, handed to the builder before any resize.
     */
    private static final int INITIAL_COLUMNS = 120;
    private static final int INITIAL_ROWS = 30;

    private final LocalShellCommandResolver commandResolver;
    private final PlatformSupport.Family family;

    LocalTerminalSessionManager() {
        this(new LocalShellCommandResolver(), PlatformSupport.currentFamily());
    }

    LocalTerminalSessionManager(LocalShellCommandResolver commandResolver, PlatformSupport.Family family) {
        // Null arguments fall back to a default resolver and to OTHER, matching the resolver's own
        // null handling.
        this.commandResolver = commandResolver == null ? new LocalShellCommandResolver() : commandResolver;
        this.family = family == null ? PlatformSupport.Family.OTHER : family;
    }

    LocalTerminalSession open(Path directory) throws IOException {
        Path normalizedDirectory = normalizeDirectory(directory);
        Map<String, String> environment = terminalEnvironment(normalizedDirectory);
        List<List<String>> commands = commandResolver.commands(environment, normalizedDirectory);
        // An empty list means the family is unsupported (OTHER), so this is reported separately
        // from a launch failure.
        if (commands.isEmpty()) {
            throw new IOException(I18n.tr("error.open_terminal_not_supported"));
        }

        IOException lastFailure = null;
        // Only IOException from the builder or connector moves on to the next candidate; any other
        // exception escapes at once.
        for (List<String> command : commands) {
            try {
                PtyProcess process = createProcess(normalizedDirectory, environment, command);
                LocalJediTermConnector connector = new LocalJediTermConnector(title(normalizedDirectory), process);
                return new LocalTerminalSession(normalizedDirectory, title(normalizedDirectory), connector);
            } catch (IOException ex) {
                lastFailure = ex;
            }
        }

        // The message includes the directory and the last candidate's error text, and that
        // exception is kept as the cause.
        throw new IOException(
                I18n.tr("error.open_terminal_failed", normalizedDirectory, lastFailure == null ? "" : lastFailure.getMessage()),
                lastFailure
        );
    }

    private PtyProcess createProcess(Path directory, Map<String, String> environment, List<String> command) throws IOException {
        PtyProcessBuilder builder = new PtyProcessBuilder()
                .setCommand(command.toArray(String[]::new))
                .setDirectory(directory.toString())
                .setEnvironment(environment)
                .setRedirectErrorStream(true)
                .setInitialColumns(INITIAL_COLUMNS)
                .setInitialRows(INITIAL_ROWS);
        // Only on Windows: switches on ConPTY and ANSI colour handling in the pty library.
        if (family == PlatformSupport.Family.WINDOWS) {
            builder.setWindowsAnsiColorEnabled(true);
            builder.setUseWinConPty(true);
        }
        return builder.start();
    }

    private static Map<String, String> terminalEnvironment(Path directory) {
        // Works on a copy, so the JVM's environment is untouched; putIfAbsent keeps any TERM or
        // COLORTERM the user already set.
        Map<String, String> environment = new HashMap<>(System.getenv());
        environment.putIfAbsent("TERM", "xterm-256color");
        environment.putIfAbsent("COLORTERM", "truecolor");
        if (directory != null) {
            // PWD is always overwritten so it names the directory the shell starts in, not the
            // JVM's working directory.
            environment.put("PWD", directory.toString());
        }
        return environment;
    }

    private static Path normalizeDirectory(Path directory) throws IOException {
        // Rejects null and anything that is not an existing directory, including a missing path,
        // before any shell is tried.
        if (directory == null || !Files.isDirectory(directory)) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return directory.toAbsolutePath().normalize();
    }

    private static String title(Path directory) {
        if (directory == null) {
            return I18n.tr("workspace.terminal");
        }
        Path name = directory.getFileName();
        // A root path has no file name, so / gives the title "/", while /home/user/project gives
        // "project".
        return name == null ? directory.toString() : name.toString();
    }
}
