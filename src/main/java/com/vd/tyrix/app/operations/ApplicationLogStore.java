/*
 * Moves the in-memory operation and session logs to and from one tab-separated text file. loadInto
 * parses every line, attaching each entry to the last session read before it, filters by the
 * retention cutoff and restores both services. save takes snapshots from the services, filters
 * them, escapes each field and writes the file. applyRetention filters the services in memory and
 * then saves. Every public method is synchronized, so loads, saves, retention passes and clears
 * never overlap, and I/O failures are logged through DiagnosticsLog rather than thrown.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.diagnostics.DiagnosticsLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the operation log and the remote session logs across starts in one UTF-8 text file,
 * ~/.tyrix/application-log.txt. Each line is one record of tab-separated fields: "O" for an
 * operation, "S" for a session and "E" for an entry of the session above it. Entries and sessions
 * older than the retention period are dropped on every load and save.
 */
public final class ApplicationLogStore {
    /**
     * The first field of each line; readRecord dispatches on it.
     */
    private static final String OPERATION = "O";
    private static final String SESSION = "S";
    private static final String SESSION_ENTRY = "E";

    /**
     * Falls back to the working directory when user.home is unset.
     */
    private final Path logFile = Path.of(System.getProperty("user.home", "."), ".tyrix", "application-log.txt");

    /**
     * A missing or unreadable file restores empty logs.
     */
    public synchronized void loadInto(
            OperationLogService operationLogService,
            RemoteSessionLogService remoteSessionLogService,
            int retentionDays
    ) {
        List<OperationLogEntry> operations = new ArrayList<>();
        List<SessionRecord> sessions = new ArrayList<>();
        // Without the file both lists stay empty, and both services are restored empty.
        if (Files.isRegularFile(logFile)) {
            try {
                // readAllLines reads the whole file before any line is parsed, so a read error
                // leaves both lists empty.
                for (String line : Files.readAllLines(logFile, StandardCharsets.UTF_8)) {
                    try {
                        // An unknown enum name, a bad timestamp or too few fields throws a
                        // RuntimeException here.
                        readRecord(line, operations, sessions);
                    } catch (RuntimeException damagedLine) {
                        // A damaged line is skipped; the rest of the log still loads.
                    }
                }
            } catch (IOException ex) {
                DiagnosticsLog.warn("log_store.load_failed", Map.of(), ex);
            }
        }
        Instant cutoff = cutoff(retentionDays);
        operationLogService.restore(keptOperations(operations, cutoff));
        // Each session is turned into a snapshot with a copy of its entries.
        remoteSessionLogService.restore(keptSessions(sessions.stream().map(SessionRecord::snapshot).toList(), cutoff));
    }

    public synchronized void save(
            OperationLogService operationLogService,
            RemoteSessionLogService remoteSessionLogService,
            int retentionDays
    ) {
        Instant cutoff = cutoff(retentionDays);
        List<String> lines = new ArrayList<>();
        for (OperationLogEntry entry : keptOperations(operationLogService.snapshotOldestFirst(), cutoff)) {
            // Type plus nine values gives the ten fields that readRecord requires for an
            // operation.
            lines.add(line(OPERATION, entry.timestamp(), entry.providerId(), entry.action().name(), entry.outcome().name(),
                    entry.source(), entry.target(), entry.message(), entry.detailsRef(), entry.reportText()));
        }
        for (RemoteSessionLogService.SessionSnapshot session : keptSessions(remoteSessionLogService.snapshotsOldestFirst(), cutoff)) {
            // Six fields in all; a missing completedAt is written as an empty field, which
            // readRecord reads back as null.
            lines.add(line(SESSION, session.id(), session.providerId(), session.endpoint(), session.startedAt(),
                    session.completedAt() == null ? "" : session.completedAt()));
            // Each session's entries come right after its line, which is how readRecord attaches
            // them to it.
            for (RemoteSessionLogService.SessionEntry entry : session.entries()) {
                lines.add(line(SESSION_ENTRY, entry.timestamp(), entry.kind().name(), entry.text()));
            }
        }
        try {
            // toAbsolutePath keeps getParent from returning null for a relative path.
            Files.createDirectories(logFile.toAbsolutePath().getParent());
            // Written beside the file and moved over it, so a failed write never leaves half a log.
            Path temporaryFile = logFile.resolveSibling(logFile.getFileName() + ".tmp");
            Files.write(temporaryFile, lines, StandardCharsets.UTF_8);
            Files.move(temporaryFile, logFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ex) {
            DiagnosticsLog.warn("log_store.save_failed", Map.of(), ex);
        }
    }

    /**
     * Drops what is older than the new period from both logs and saves the rest.
     */
    public synchronized void applyRetention(
            OperationLogService operationLogService,
            RemoteSessionLogService remoteSessionLogService,
            int retentionDays
    ) {
        Instant cutoff = cutoff(retentionDays);
        operationLogService.restore(keptOperations(operationLogService.snapshotOldestFirst(), cutoff));
        remoteSessionLogService.restore(keptSessions(remoteSessionLogService.snapshotsOldestFirst(), cutoff));
        // Saving filters again with the same days; this has no further effect on the lists just
        // restored.
        save(operationLogService, remoteSessionLogService, retentionDays);
    }

    /**
     * Deletes the stored logs; the logs in memory are left alone.
     */
    public synchronized void clear() {
        try {
            // Only the file is removed; a later save writes it again from memory.
            Files.deleteIfExists(logFile);
        } catch (IOException ex) {
            DiagnosticsLog.warn("log_store.clear_failed", Map.of(), ex);
        }
    }

    private static Instant cutoff(int retentionDays) {
        // Zero or negative days count as one, so 0 keeps the last 24 hours.
        return Instant.now().minus(Duration.ofDays(Math.max(1, retentionDays)));
    }

    private static List<OperationLogEntry> keptOperations(List<OperationLogEntry> entries, Instant cutoff) {
        // An entry stamped exactly at the cutoff is kept.
        return entries.stream().filter(entry -> !entry.timestamp().isBefore(cutoff)).toList();
    }

    /**
     * A session counts from its end, or from its start while it has none.
     */
    private static List<RemoteSessionLogService.SessionSnapshot> keptSessions(
            List<RemoteSessionLogService.SessionSnapshot> sessions,
            Instant cutoff
    ) {
        return sessions.stream()
                .filter(session -> !(session.completedAt() == null ? session.startedAt() : session.completedAt()).isBefore(cutoff))
                .toList();
    }

    /**
     * Lines of an unknown type are skipped; a damaged field throws.
     */
    private static void readRecord(String line, List<OperationLogEntry> operations, List<SessionRecord> sessions) {
        // The -1 keeps trailing empty fields, for example an open session line ending in an empty
        // completedAt; without it that line would split into 5 fields and fail the length check.
        // Escaping leaves no raw tab inside a value, so splitting on tabs is exact.
        String[] fields = line.split("\t", -1);
        for (int index = 0; index < fields.length; index++) {
            fields[index] = unescape(fields[index]);
        }
        // split always yields at least one field, and the length checks keep every index used
        // below in range.
        if (OPERATION.equals(fields[0]) && fields.length == 10) {
            operations.add(new OperationLogEntry(Instant.parse(fields[1]), fields[2], OperationLogAction.valueOf(fields[3]),
                    OperationLogOutcome.valueOf(fields[4]), fields[5], fields[6], fields[7], fields[8], fields[9]));
        } else if (SESSION.equals(fields[0]) && fields.length == 6) {
            sessions.add(new SessionRecord(fields[1], fields[2], fields[3], Instant.parse(fields[4]),
                    fields[5].isEmpty() ? null : Instant.parse(fields[5]), new ArrayList<>()));
        } else if (SESSION_ENTRY.equals(fields[0]) && fields.length == 4 && !sessions.isEmpty()) {
            sessions.getLast().entries().add(new RemoteSessionLogService.SessionEntry(
                    Instant.parse(fields[1]), RemoteSessionLogService.EntryKind.valueOf(fields[2]), fields[3]));
        }
    }

    private static String line(String type, Object... values) {
        StringBuilder line = new StringBuilder(type);
        for (Object value : values) {
            // A null value is written as an empty field, so it comes back as an empty string,
            // except for completedAt.
            line.append('\t').append(escape(value == null ? "" : value.toString()));
        }
        return line.toString();
    }

    private static String escape(String value) {
        // Backslashes are doubled first, so a value holding a backslash followed by t is written
        // as three characters and read back as those two, not as a tab.
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String value) {
        StringBuilder text = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // A lone backslash at the very end is kept as it stands.
            if (character != '\\' || index + 1 == value.length()) {
                text.append(character);
                continue;
            }
            char escaped = value.charAt(++index);
            text.append(switch (escaped) {
                case 't' -> '\t';
                case 'n' -> '\n';
                case 'r' -> '\r';
                // Any other escaped character, a backslash included, stands for itself.
                default -> escaped;
            });
        }
        return text.toString();
    }

    /**
     * Holds the entries in a mutable list while reading, so entry lines can be added to the last
     * session.
     */
    private record SessionRecord(
            String id,
            String providerId,
            String endpoint,
            Instant startedAt,
            Instant completedAt,
            List<RemoteSessionLogService.SessionEntry> entries
    ) {
        RemoteSessionLogService.SessionSnapshot snapshot() {
            return new RemoteSessionLogService.SessionSnapshot(id, providerId, endpoint, startedAt, completedAt, List.copyOf(entries));
        }
    }
}
