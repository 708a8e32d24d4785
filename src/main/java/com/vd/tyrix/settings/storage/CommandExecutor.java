/*
 * Runs an external command with given input, returning exit code and output, and checks whether a
 * command exists.
 */
package com.vd.tyrix.settings.storage;

import java.util.List;

interface CommandExecutor {
    CommandResult run(List<String> command, String input);

    boolean isCommandAvailable(String command);

    record CommandResult(int exitCode, String stdout, String stderr) {
    }
}
