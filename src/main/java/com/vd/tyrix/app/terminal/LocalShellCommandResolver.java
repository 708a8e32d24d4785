/*
 * Builds the ordered list of shell command lines to try when starting a local terminal in a given
 * directory, chosen by platform family. On Windows it always offers three candidates. On macOS and
 * Linux it offers $SHELL and then fixed shells, each wrapped in a /bin/sh -lc line that changes
 * into the directory first. Families outside these get an empty list. Path and executable strings
 * are quoted for the target shell so spaces and quote characters reach it literally.
 */
package com.vd.tyrix.app.terminal;

import com.vd.tyrix.platform.PlatformSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LocalShellCommandResolver {

    private final PlatformSupport.Family family;

    LocalShellCommandResolver() {
        this(PlatformSupport.currentFamily());
    }

    LocalShellCommandResolver(PlatformSupport.Family family) {
        // A null family falls back to OTHER, which makes commands return an empty list.
        this.family = family == null ? PlatformSupport.Family.OTHER : family;
    }

    /**
     * Returns candidates in preference order; the environment is read only for SHELL on Unix
     * families.
     */
    List<List<String>> commands(Map<String, String> environment, Path directory) {
        return switch (family) {
            case WINDOWS -> windowsCommands(directory);
            case MAC_OS, LINUX -> unixCommands(environment, directory);
            case OTHER -> List.of();
        };
    }

    private static List<List<String>> windowsCommands(Path directory) {
        String absoluteDirectory = directory == null ? "" : directory.toAbsolutePath().normalize().toString();
        // Unlike the Unix branch, nothing is checked for existence here, so all three lines are
        // always returned: pwsh first, then Windows PowerShell, then cmd.
        return List.of(
                List.of("pwsh.exe", "-NoLogo", "-NoExit", "-Command", "Set-Location -LiteralPath " + quoteForPowerShell(absoluteDirectory)),
                List.of("powershell.exe", "-NoLogo", "-NoExit", "-Command", "Set-Location -LiteralPath " + quoteForPowerShell(absoluteDirectory)),
                List.of("cmd.exe", "/K", "cd /d " + quoteForCmd(absoluteDirectory))
        );
    }

    private static List<List<String>> unixCommands(Map<String, String> environment, Path directory) {
        List<List<String>> commands = new ArrayList<>();
        // $SHELL is tried first; addUnixCommand skips any shell that is unset, blank or not installed.
        String shell = environment == null ? null : environment.get("SHELL");
        addUnixCommand(commands, shell, directory);
        addUnixCommand(commands, "/bin/zsh", directory);
        addUnixCommand(commands, "/bin/bash", directory);
        addUnixCommand(commands, "/bin/sh", directory);
        // Immutable result; it is empty when none of the four shells is an executable file.
        return List.copyOf(commands);
    }

    private static void addUnixCommand(List<List<String>> commands, String executable, Path directory) {
        // The sh wrapper always starts, so a shell that is not installed must be left out here for
        // the caller to reach the next one.
        if (executable == null || executable.isBlank() || !Files.isExecutable(Path.of(executable))) {
            return;
        }
        String absoluteDirectory = directory == null ? "" : directory.toAbsolutePath().normalize().toString();
        // Example: directory /tmp/my dir and shell /bin/zsh give cd '/tmp/my dir' && exec
        // '/bin/zsh' -i, so the shell replaces the wrapper and runs interactive in that directory.
        String command = "cd " + quoteForPosix(absoluteDirectory) + " && exec " + quoteForPosix(executable) + " -i";
        List<String> argv = List.of("/bin/sh", "-lc", command);
        // Drops duplicates: when SHELL is /bin/bash, the later fixed /bin/bash entry adds nothing.
        if (!commands.contains(argv)) {
            commands.add(argv);
        }
    }

    // Embedded single quotes close the quoted run, are emitted inside double quotes, then reopen it.
    private static String quoteForPosix(String value) {
        String safe = value == null ? "" : value;
        // Example: it's becomes 'it'"'"'s'.
        return "'" + safe.replace("'", "'\"'\"'") + "'";
    }

    private static String quoteForPowerShell(String value) {
        String safe = value == null ? "" : value;
        // PowerShell single-quoted strings escape a quote by doubling it, so O'Neil becomes
        // 'O''Neil'.
        return "'" + safe.replace("'", "''") + "'";
    }

    private static String quoteForCmd(String value) {
        String safe = value == null ? "" : value;
        // Embedded double quotes are doubled inside the surrounding double quotes.
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }
}
