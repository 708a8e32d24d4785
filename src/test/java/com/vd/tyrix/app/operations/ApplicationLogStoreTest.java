/*
 * Tests that ApplicationLogStore saves operation and remote session logs to a text file and reads
 * them back. It also tests that a retention limit drops old entries and that clear removes the
 * file. The store is built while user.home points at a JUnit temp folder, so its file lands at
 * .tyrix/application-log.txt inside that folder. The last argument of save, loadInto and
 * applyRetention is the retention limit; at 2, an entry three days old is dropped.
 */
package com.vd.tyrix.app.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationLogStoreTest {

    @Test
    void logsSavedAtExitComeBackAtTheNextStart(@TempDir Path directory) throws Exception {
        Path logFile = directory.resolve(".tyrix/application-log.txt");
        OperationLogService operations = new OperationLogService();
        RemoteSessionLogService sessions = new RemoteSessionLogService();
        // The arguments hold a tab, a newline and a backslash, so the round trip checks that these
        // characters survive the line-by-line file.
        operations.log("local", OperationLogAction.COPY, OperationLogOutcome.SUCCESS, "/a\tb", "/c", "two\nlines", "ref", "report \\ text");
        // A session is started, given one command and completed, so a finished session is saved
        // together with the operation entry.
        String sessionId = sessions.startSession("ftp", "ftp://host/");
        sessions.sinkFor(sessionId).command("LIST");
        sessions.completeSession(sessionId);
        storeUnder(directory).save(operations, sessions, 10);
        // A damaged line is skipped without losing the rest.
        Files.writeString(logFile, "O\tnot-a-time\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);

        OperationLogService restoredOperations = new OperationLogService();
        RemoteSessionLogService restoredSessions = new RemoteSessionLogService();
        // Loading into fresh services must give equal entries and snapshots even though the
        // damaged line was appended to the file.
        storeUnder(directory).loadInto(restoredOperations, restoredSessions, 10);

        assertEquals(operations.entries(), restoredOperations.entries());
        assertEquals(sessions.snapshotsOldestFirst(), restoredSessions.snapshotsOldestFirst());
    }

    @Test
    void retentionDropsOlderEntriesAndClearDeletesTheStoredLog(@TempDir Path directory) {
        ApplicationLogStore store = storeUnder(directory);
        OperationLogService operations = new OperationLogService();
        RemoteSessionLogService sessions = new RemoteSessionLogService();
        OperationLogEntry recent = new OperationLogEntry(Instant.now(), "local", OperationLogAction.DELETE, OperationLogOutcome.SUCCESS, "/x", "", "deleted");
        operations.restore(List.of(
                new OperationLogEntry(Instant.now().minus(Duration.ofDays(3)), "local", OperationLogAction.MOVE, OperationLogOutcome.SUCCESS, "/a", "/b", "moved"),
                recent));

        // With a limit of 2, the entry stamped three days ago goes and the one stamped now stays,
        // both in memory and in the file read back next.
        store.applyRetention(operations, sessions, 2);
        assertEquals(List.of(recent), operations.entries());
        OperationLogService restored = new OperationLogService();
        store.loadInto(restored, new RemoteSessionLogService(), 2);
        assertEquals(List.of(recent), restored.entries());

        // After clear the file is gone, and loading into the same service leaves it empty, so
        // loadInto replaces entries rather than adding to them.
        store.clear();
        store.loadInto(restored, new RemoteSessionLogService(), 2);
        assertFalse(Files.exists(directory.resolve(".tyrix/application-log.txt")));
        assertEquals(List.of(), restored.entries());
    }

    /**
     * The store keeps its file in the user's home, so the home is pointed at the test's folder.
     */
    private static ApplicationLogStore storeUnder(Path home) {
        // The old value is put back in finally so the change does not outlast construction; the
        // test relies on the store reading user.home when it is constructed.
        String previousHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            return new ApplicationLogStore();
        } finally {
            System.setProperty("user.home", previousHome);
        }
    }
}
