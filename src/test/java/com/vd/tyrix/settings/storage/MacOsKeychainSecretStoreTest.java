/*
 * Checks that MacOsKeychainSecretStore never puts the secret in the command's arguments. The whole
 * request must be written to the executor's standard input instead.
 */
package com.vd.tyrix.settings.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MacOsKeychainSecretStoreTest {

    @Test
    void savePassesTheSecretOnStdinAndNotInTheCommandLine() {
        List<List<String>> commands = new ArrayList<>();
        List<String> inputs = new ArrayList<>();
        CommandExecutor recording = new CommandExecutor() {
            @Override
            public CommandResult run(List<String> command, String input) {
                commands.add(command);
                inputs.add(input);
                return new CommandResult(0, "", "");
            }

            @Override
            public boolean isCommandAvailable(String command) {
                return true;
            }
        };

        // The key contains quotes and the secret contains a space and a newline, so both the
        // quoting and the way the secret is carried are exercised.
        new MacOsKeychainSecretStore(recording).save("ftp \"home\"", "pa ss\nword");

        // The recorded arguments, joined with spaces, must not contain any part of the secret.
        assertFalse(String.join(" ", commands.get(0)).contains("pa ss"));
        // The input is a single request line ending in a newline. The account name is wrapped in
        // quotes and its inner quotes are backslash-escaped, and the secret does not appear as
        // plain text.
        assertEquals("add-generic-password -U -s com.vd.tyrix.ftp -a \"ftp \\\"home\\\"\" -X 70612073730a776f7264\n",
                inputs.get(0));
    }
}
