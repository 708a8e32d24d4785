/*
 * Runs real processes through ProcessCommandExecutor.DEFAULT. It checks that input is fed to the
 * process, that standard output, standard error and the exit code all come back, and how a missing
 * command is reported.
 */
package com.vd.tyrix.settings.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

/**
 * The test scripts use sh, so they are skipped on Windows.
 */
@DisabledOnOs(OS.WINDOWS)
class ProcessCommandExecutorTest {

    @Test
    void passesInputAndCollectsOutputExitCodeAndErrors() {
        // The script echoes its stdin back, writes "oops" to stderr and exits with 3. The
        // non-ASCII character checks that the text survives the round trip unchanged.
        CommandExecutor.CommandResult result = ProcessCommandExecutor.DEFAULT.run(
                List.of("sh", "-c", "cat; echo oops >&2; exit 3"), "s\u00e9cret");
        assertEquals(new CommandExecutor.CommandResult(3, "s\u00e9cret", "oops\n"), result);

        // A command that cannot be started gives exit code -1 instead of throwing.
        assertEquals(-1, ProcessCommandExecutor.DEFAULT.run(List.of("no-such-command-tyrix"), null).exitCode());
        assertTrue(ProcessCommandExecutor.DEFAULT.isCommandAvailable("sh"));
        assertFalse(ProcessCommandExecutor.DEFAULT.isCommandAvailable("no-such-command-tyrix"));
    }
}
