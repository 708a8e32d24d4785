/*
 * Checks that LocalShellCommandResolver for Linux leaves out a SHELL value that does not exist,
 * and that every command it still offers execs an executable shell.
 */
package com.vd.tyrix.app.terminal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.platform.PlatformSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LocalShellCommandResolverTest {
    @Test
    void shellsThatAreNotInstalledAreLeftOutSoTheNextOneStarts() {
        List<List<String>> commands = new LocalShellCommandResolver(PlatformSupport.Family.LINUX)
                .commands(Map.of("SHELL", "/no/such/shell"), Path.of("/"));
        assertFalse(commands.isEmpty());
        for (List<String> command : commands) {
            String script = command.get(2);
            assertFalse(script.contains("/no/such/shell"), script);
            // Each command's third element is taken as its script, and the shell path is cut
            // between "exec '" (six characters) and "' -i".
            String shell = script.substring(script.indexOf("exec '") + 6, script.lastIndexOf("' -i"));
            assertTrue(Files.isExecutable(Path.of(shell)), shell);
        }
    }
}
