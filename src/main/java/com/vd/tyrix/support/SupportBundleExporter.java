/*
 * Builds a support ZIP on local disk from an optional request. README, manifest and system entries
 * come first, then a failure report if one is given. After that come the settings, operation log,
 * remote session log and diagnostics sections, each turned on by the request's options. Every
 * entry goes through writeEntry, which shares one set of used names across the export so no two
 * entries clash. Free text passes through the redactor and then truncate or shorten, and log lists
 * are first cut to their newest items by latest, so both content and size stay bounded.
 */
package com.vd.tyrix.support;

import com.vd.tyrix.app.AppMetadata;
import com.vd.tyrix.app.actions.AppMenus;
import com.vd.tyrix.app.operations.OperationLogEntry;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.settings.model.TerminalSettings;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;
import com.vd.tyrix.settings.model.UiSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates a local, redacted support ZIP without uploading or sending it.
 */
public final class SupportBundleExporter {
    /**
     * Newest operation log entries kept in operation-log.jsonl; older ones are only counted in the
     * summary.
     */
    static final int MAX_OPERATION_ENTRIES = 2_000;
    /**
     * Upper bound on report files; when the kept entries hold more reports than this, the oldest
     * surplus is skipped.
     */
    static final int MAX_OPERATION_REPORTS = 30;
    /**
     * Newest remote sessions exported, one file each.
     */
    static final int MAX_REMOTE_SESSIONS = 20;
    /**
     * Newest entries kept per session file, before the whole file is also cut to MAX_TEXT_CHARS.
     */
    static final int MAX_REMOTE_SESSION_ENTRIES = 800;

    /**
     * Longest value of a single JSON field before shorten cuts it and appends a truncated marker.
     */
    private static final int MAX_FIELD_CHARS = 4_000;
    /**
     * Character limit that truncate enforces on each long text entry: reports, stack traces, log
     * files and session files.
     */
    private static final int MAX_TEXT_CHARS = 120_000;
    /**
     * Number of most recently modified diagnostics files read.
     */
    private static final int MAX_DIAGNOSTIC_FILES = 6;
    /**
     * Share of the retained characters taken from the start of an over-long text; the other three
     * quarters come from its end.
     */
    private static final double TRUNCATED_TEXT_HEAD_RATIO = 0.25;

    private final SupportBundleRedactor redactor;

    public SupportBundleExporter() {
        this(new SupportBundleRedactor());
    }

    SupportBundleExporter(SupportBundleRedactor redactor) {
        // A null redactor falls back to the default one built from the JVM's home and user name,
        // so every later call has a redactor to use.
        this.redactor = redactor == null ? new SupportBundleRedactor() : redactor;
    }

    /**
     * Throws IllegalArgumentException for a null target; IO failures while writing propagate to
     * the caller.
     */
    public void export(Path targetZip, SupportBundleRequest request) throws IOException {
        if (targetZip == null) {
            throw new IllegalArgumentException("targetZip must not be null");
        }
        // With a null request, the bundle has README, manifest and system entries,
        // settings=unavailable and an empty operation-log.jsonl. The diagnostics section is added
        // too, because the default options switch every section on.
        SupportBundleRequest effectiveRequest = request == null
                ? new SupportBundleRequest(null, null, null, null, SupportBundleOptions.defaults())
                : request;
        // Making the path absolute first gives a bare name such as bundle.zip the working
        // directory as its parent, which is created if missing.
        Path parent = targetZip.toAbsolutePath().normalize().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // Names written so far; uniqueEntryName adds to it so a repeated name gets a numbered
        // suffix instead of a duplicate entry, which ZipOutputStream rejects.
        Set<String> usedEntries = new TreeSet<>();
        // Entry names are encoded as UTF-8; closing the stream when this block exits writes the
        // ZIP central directory that completes the archive.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(targetZip), StandardCharsets.UTF_8)) {
            writeEntry(zip, usedEntries, "README.txt", readmeText());
            writeEntry(zip, usedEntries, "manifest.txt", manifestText());
            writeEntry(zip, usedEntries, "system.txt", systemText());
            // Runs outside the option checks, so a failure context is included whatever the
            // options say.
            writeFailureContext(zip, usedEntries, effectiveRequest.failureContext());
            if (effectiveRequest.options().includeSettings()) {
                writeEntry(zip, usedEntries, "settings.txt", settingsText(effectiveRequest.settings()));
            }
            if (effectiveRequest.options().includeOperationLogs()) {
                writeOperationLogs(zip, usedEntries, effectiveRequest);
            }
            if (effectiveRequest.options().includeRemoteSessionLogs()) {
                writeRemoteSessionLogs(zip, usedEntries, effectiveRequest);
            }
            if (effectiveRequest.options().includeDiagnosticsLogs()) {
                writeDiagnosticsLogs(zip, usedEntries);
            }
        }
    }

    private String readmeText() {
        return """
                Tyrix support bundle

                This archive is generated locally and is not sent automatically.
                Secrets, license tokens, activation tokens and local user-home paths are redacted before export.
                Large logs are exported with count and size limits so the bundle stays practical to send by email.
                You can open and review the ZIP before sending it to support.
                """;
    }

    private String manifestText() {
        // Map.of has no defined iteration order, so these four lines can appear in any order; each
        // value still passes through redactValue.
        return lines(Map.of(
                "generatedAt", DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
                "appVersion", AppMetadata.version(),
                "debugBuild", String.valueOf(AppMetadata.debugBuild()),
                "bundleFormat", "1"
        ));
    }

    private String systemText() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("app.version", AppMetadata.version());
        values.put("app.debugBuild", String.valueOf(AppMetadata.debugBuild()));
        // Missing system properties become empty values rather than the text null.
        values.put("os.name", System.getProperty("os.name", ""));
        values.put("os.version", System.getProperty("os.version", ""));
        values.put("os.arch", System.getProperty("os.arch", ""));
        values.put("java.version", System.getProperty("java.version", ""));
        values.put("java.vendor", System.getProperty("java.vendor", ""));
        values.put("java.vm.name", System.getProperty("java.vm.name", ""));
        values.put("user.language", System.getProperty("user.language", ""));
        values.put("user.country", System.getProperty("user.country", ""));
        values.put("availableProcessors", String.valueOf(Runtime.getRuntime().availableProcessors()));
        values.put("maxMemoryBytes", String.valueOf(Runtime.getRuntime().maxMemory()));
        return lines(values);
    }

    private String settingsText(UiSettings settings) {
        // With no settings the entry is still written and says so, rather than being left out.
        if (settings == null) {
            return "settings=unavailable\n";
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("languageCode", settings.languageCode());
        values.put("uiThemeMode", String.valueOf(settings.uiThemeMode()));
        values.put("showHiddenFiles", String.valueOf(settings.showHiddenFiles()));
        values.put("connectionTimeoutSeconds", String.valueOf(settings.connectionTimeoutSeconds()));
        values.put("logRetentionDays", String.valueOf(settings.logRetentionDays()));
        values.put("selectTransferredItemsAfterOperation", String.valueOf(settings.selectTransferredItemsAfterOperation()));
        values.put("showFileTypeIcons", String.valueOf(settings.showFileTypeIcons()));
        values.put("gitOverlayEnabled", String.valueOf(settings.gitOverlayEnabled()));
        values.put("colorGitStatuses", String.valueOf(settings.colorGitStatuses()));
        values.put("activityCompletionSoundEnabled", String.valueOf(settings.activityCompletionSoundEnabled()));
        values.put("automaticUpdateChecks", String.valueOf(settings.automaticUpdateChecks()));
        values.put("sizeUnitSystem", String.valueOf(settings.sizeUnitSystem()));
        values.put("showToolbar", String.valueOf(settings.showToolbar()));
        // Terminal and bandwidth keys carry their own prefixes, so they cannot overwrite top-level
        // keys in this map; a null sub-settings object adds no keys.
        values.putAll(terminalValues(settings.terminalSettings()));
        values.putAll(transferBandwidthValues(settings.transferBandwidthSettings()));
        values.put("toolbar.files.visibleCommands", toolbarCommands(settings, AppMenus.MenuContext.FILES));
        values.put("toolbar.editor.visibleCommands", toolbarCommands(settings, AppMenus.MenuContext.EDITOR));
        values.put("toolbar.terminal.visibleCommands", toolbarCommands(settings, AppMenus.MenuContext.TERMINAL));
        // Only the number of external operations is exported, not their definitions.
        values.put("externalOperations.count", String.valueOf(settings.externalOperations().operations().size()));
        return lines(values);
    }

    private Map<String, String> terminalValues(TerminalSettings settings) {
        Map<String, String> values = new LinkedHashMap<>();
        if (settings == null) {
            return values;
        }
        values.put("terminal.fontFamily", settings.fontFamily());
        values.put("terminal.fontSize", String.valueOf(settings.fontSize()));
        values.put("terminal.scrollbackLines", String.valueOf(settings.scrollbackLines()));
        values.put("terminal.copyOnSelect", String.valueOf(settings.copyOnSelect()));
        values.put("terminal.pasteOnMiddleMouseClick", String.valueOf(settings.pasteOnMiddleMouseClick()));
        values.put("terminal.audibleBell", String.valueOf(settings.audibleBell()));
        values.put("terminal.cursorBlinking", String.valueOf(settings.cursorBlinking()));
        values.put("terminal.altSendsEscape", String.valueOf(settings.altSendsEscape()));
        values.put("terminal.mouseReporting", String.valueOf(settings.mouseReporting()));
        return values;
    }

    private Map<String, String> transferBandwidthValues(TransferBandwidthSettings settings) {
        Map<String, String> values = new LinkedHashMap<>();
        if (settings == null) {
            return values;
        }
        values.put("transfer.downloadBytesPerSecond", String.valueOf(settings.downloadBytesPerSecond()));
        values.put("transfer.uploadBytesPerSecond", String.valueOf(settings.uploadBytesPerSecond()));
        return values;
    }

    private String toolbarCommands(UiSettings settings, AppMenus.MenuContext context) {
        // Visible command keys for one toolbar context joined by commas, so two keys k1 and k2
        // give k1,k2; an empty list gives an empty value.
        return String.join(",", settings.toolbarSettings().visibleCommandKeys(context));
    }

    private void writeFailureContext(
            ZipOutputStream zip,
            Set<String> usedEntries,
            SupportBundleFailureContext failureContext
    ) throws IOException {
        if (failureContext == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("title", failureContext.title());
        values.put("message", failureContext.message());
        // A null log path is written as an empty value; a set path goes through redactValue in
        // lines, so a home directory inside it becomes ${HOME}.
        values.put("logFile", failureContext.logFile() == null ? "" : failureContext.logFile().toString());
        // The stack trace follows the key lines as free text, so it gets the text redaction rules
        // and the MAX_TEXT_CHARS limit instead of being a single value.
        String text = lines(values)
                + "\nstackTrace:\n"
                + redactAndLimit(failureContext.stackTrace());
        writeEntry(zip, usedEntries, "failure/failure.txt", text);
        // The log file is copied only when it exists as a regular file; a read failure here
        // propagates and ends the export.
        if (failureContext.logFile() != null && Files.isRegularFile(failureContext.logFile())) {
            writeEntry(zip, usedEntries, "failure/log.txt", redactAndLimit(
                    Files.readString(failureContext.logFile(), StandardCharsets.UTF_8)));
        }
    }

    private void writeOperationLogs(
            ZipOutputStream zip,
            Set<String> usedEntries,
            SupportBundleRequest request
    ) throws IOException {
        if (request.operationLogService() == null) {
            // Without a service an empty operation-log.jsonl is still written, but no summary and
            // no reports.
            writeEntry(zip, usedEntries, "operation-log.jsonl", "");
            return;
        }
        List<OperationLogEntry> allEntries = request.operationLogService().snapshotOldestFirst();
        // Entries arrive oldest first and latest keeps the tail, so with 2,500 entries the newest
        // 2,000 (indexes 500 to 2,499) are exported.
        List<OperationLogEntry> exportedEntries = latest(allEntries, MAX_OPERATION_ENTRIES);
        writeEntry(
                zip,
                usedEntries,
                "operation-log-summary.txt",
                lines(Map.of(
                        "totalEntries", String.valueOf(allEntries.size()),
                        "exportedEntries", String.valueOf(exportedEntries.size()),
                        "maxExportedEntries", String.valueOf(MAX_OPERATION_ENTRIES),
                        "maxExportedReports", String.valueOf(MAX_OPERATION_REPORTS),
                        "maxTextCharactersPerReport", String.valueOf(MAX_TEXT_CHARS)
                ))
        );
        StringBuilder jsonLines = new StringBuilder();
        int reportIndex = 1;
        // Number of oldest report-bearing entries to pass over so at most MAX_OPERATION_REPORTS
        // reports are written: 50 reports in the window give 20 to skip, 12 give 0.
        long reportsToSkip = Math.max(0L,
                exportedEntries.stream().filter(OperationLogEntry::hasReport).count() - MAX_OPERATION_REPORTS);
        for (OperationLogEntry entry : exportedEntries) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("timestamp", String.valueOf(entry.timestamp()));
            fields.put("provider", entry.providerId());
            fields.put("action", entry.action().name());
            fields.put("outcome", entry.outcome().name());
            fields.put("source", entry.source());
            fields.put("target", entry.target());
            fields.put("message", entry.message());
            fields.put("hasRemoteSessionLog", String.valueOf(entry.hasDetailsRef()));
            fields.put("hasReport", String.valueOf(entry.hasReport()));
            jsonLines.append(jsonLine(fields)).append('\n');
            // Reports are numbered by how many have been written, not by entry position. With 50
            // report entries in the window, report-1 to report-30 come from the newest 30.
            if (entry.hasReport() && reportsToSkip > 0) {
                reportsToSkip--;
            } else if (entry.hasReport() && reportIndex <= MAX_OPERATION_REPORTS) {
                writeEntry(
                        zip,
                        usedEntries,
                        "operation-reports/report-" + reportIndex + ".txt",
                        redactAndLimit(entry.reportText())
                );
                reportIndex++;
            }
        }
        // The JSON lines are buffered and written after all report entries, because a ZIP stream
        // holds only one open entry at a time.
        writeEntry(zip, usedEntries, "operation-log.jsonl", jsonLines.toString());
    }

    private void writeRemoteSessionLogs(
            ZipOutputStream zip,
            Set<String> usedEntries,
            SupportBundleRequest request
    ) throws IOException {
        // Unlike the operation log, a missing session service leaves this section out entirely,
        // summary included.
        if (request.remoteSessionLogService() == null) {
            return;
        }
        List<RemoteSessionLogService.SessionSnapshot> allSessions =
                request.remoteSessionLogService().snapshotsOldestFirst();
        List<RemoteSessionLogService.SessionSnapshot> exportedSessions =
                latest(allSessions, MAX_REMOTE_SESSIONS);
        writeEntry(
                zip,
                usedEntries,
                "remote-session-log-summary.txt",
                lines(Map.of(
                        "totalSessions", String.valueOf(allSessions.size()),
                        "exportedSessions", String.valueOf(exportedSessions.size()),
                        "maxExportedSessions", String.valueOf(MAX_REMOTE_SESSIONS),
                        "maxEntriesPerSession", String.valueOf(MAX_REMOTE_SESSION_ENTRIES),
                        "maxTextCharactersPerSession", String.valueOf(MAX_TEXT_CHARS)
                ))
        );
        int sessionIndex = 1;
        for (RemoteSessionLogService.SessionSnapshot session : exportedSessions) {
            StringBuilder builder = new StringBuilder();
            // Header fields go through redact directly rather than lines, so key-name redaction
            // does not apply here; timestamps are printed as they are.
            builder.append("id=").append(redactor.redact(session.id())).append('\n');
            builder.append("provider=").append(redactor.redact(session.providerId())).append('\n');
            builder.append("endpoint=").append(redactor.redact(session.endpoint())).append('\n');
            builder.append("startedAt=").append(session.startedAt()).append('\n');
            builder.append("completedAt=").append(session.completedAt()).append('\n');
            builder.append("totalEntries=").append(session.entries().size()).append('\n');
            // States the kept count up front; the same limit is applied by latest to the entries
            // written below.
            builder.append("exportedEntries=")
                    .append(Math.min(session.entries().size(), MAX_REMOTE_SESSION_ENTRIES))
                    .append('\n');
            builder.append('\n');
            for (RemoteSessionLogService.SessionEntry entry
                    : latest(session.entries(), MAX_REMOTE_SESSION_ENTRIES)) {
                builder.append(entry.timestamp())
                        .append(' ')
                        .append(entry.kind() == null ? "" : entry.kind().prefix())
                        .append(' ')
                        .append(redactor.redact(entry.text()))
                        .append('\n');
            }
            writeEntry(
                    zip,
                    usedEntries,
                    "remote-session-logs/session-" + sessionIndex + ".txt",
                    truncate(builder.toString())
            );
            sessionIndex++;
        }
    }

    private void writeDiagnosticsLogs(ZipOutputStream zip, Set<String> usedEntries) throws IOException {
        Path directory = DiagnosticsLog.defaultLogDirectory();
        // A missing directory is reported by a note entry instead of failing the export.
        if (!Files.isDirectory(directory)) {
            writeEntry(zip, usedEntries, "diagnostics/diagnostics-log-directory.txt",
                    "No diagnostics log directory found.\n");
            return;
        }
        List<Path> files;
        // The listing stream is closed by try-with-resources; an error listing the directory
        // propagates out of export.
        try (Stream<Path> stream = Files.list(directory)) {
            files = stream
                    .filter(Files::isRegularFile)
                    .sorted((left, right) -> lastModified(right).compareTo(lastModified(left)))
                    .limit(MAX_DIAGNOSTIC_FILES)
                    .toList();
        }
        if (files.isEmpty()) {
            writeEntry(zip, usedEntries, "diagnostics/diagnostics-log-directory.txt",
                    "No diagnostics log files found.\n");
            return;
        }
        int index = 1;
        for (Path file : files) {
            // A read failure on one file is recorded as a note naming the exception type, and the
            // loop moves on to the next file.
            try {
                writeEntry(
                        zip,
                        usedEntries,
                        "diagnostics/diagnostics-" + index + ".log",
                        redactAndLimit(Files.readString(file, StandardCharsets.UTF_8))
                );
            } catch (IOException ex) {
                writeEntry(
                        zip,
                        usedEntries,
                        "diagnostics/diagnostics-" + index + "-unavailable.txt",
                        "Diagnostics log could not be read: " + ex.getClass().getSimpleName() + "\n"
                );
            }
            // The index advances on failures too, so number 3 always belongs to the third newest
            // file, whether as a log or as an unavailable note.
            index++;
        }
    }

    private static FileTime lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException ignored) {
            // Unreadable times map to the epoch instead of throwing, because this is called from
            // the comparator inside a stream sort.
            return FileTime.fromMillis(0L);
        }
    }

    private String lines(Map<String, String> values) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.append(entry.getKey())
                    .append('=')
                    .append(redactor.redactValue(entry.getKey(), entry.getValue()))
                    .append('\n');
        }
        return builder.toString();
    }

    private String jsonLine(Map<String, String> fields) {
        StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append('"')
                    .append(jsonEscape(entry.getKey()))
                    .append('"')
                    .append(':')
                    .append('"')
                    .append(jsonEscape(shorten(redactor.redactValue(entry.getKey(), entry.getValue()),
                            MAX_FIELD_CHARS)))
                    .append('"');
        }
        return builder.append('}').toString();
    }

    private static String jsonEscape(String value) {
        // Null and empty both give an empty string, so a missing value appears as an empty JSON
        // string.
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\' -> builder.append("\\\\");
                case '"' -> builder.append("\\\"");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    // Other control characters below 0x20 use a four-digit hex escape, so char 1
                    // is written as a backslash, u and 0001.
                    if (ch < 0x20) {
                        builder.append(String.format("\\u%04x", (int) ch));
                    } else {
                        builder.append(ch);
                    }
                }
            }
        }
        return builder.toString();
    }

    private String redactAndLimit(String text) {
        return truncate(redactor.redact(text));
    }

    private static String truncate(String text) {
        String effectiveText = text == null ? "" : text;
        // Text within the limit, including null turned empty, is returned unchanged.
        if (effectiveText.length() <= MAX_TEXT_CHARS) {
            return effectiveText;
        }
        String marker = "\n\n<truncated middle; kept beginning and end>\n\n";
        int retainedChars = Math.max(0, MAX_TEXT_CHARS - marker.length());
        // With the 46-character marker, 119,954 characters are kept: Math.round(119,954 x 0.25) =
        // 29,989 from the start and 89,965 from the end, giving exactly 120,000.
        int headChars = (int) Math.round(retainedChars * TRUNCATED_TEXT_HEAD_RATIO);
        int tailChars = retainedChars - headChars;
        return effectiveText.substring(0, headChars)
                + marker
                + effectiveText.substring(effectiveText.length() - tailChars);
    }

    private static String shorten(String text, int maxChars) {
        String effectiveText = text == null ? "" : text;
        if (effectiveText.length() <= maxChars) {
            return effectiveText;
        }
        // Keeps the first maxChars characters and appends <truncated>, so a 5,000-character value
        // becomes 4,000 characters plus the marker.
        return effectiveText.substring(0, maxChars) + "<truncated>";
    }

    private static <T> List<T> latest(List<T> values, int maxEntries) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        if (values.size() <= maxEntries) {
            // A list within the limit is returned as the same object; only a longer one is copied
            // into an immutable list.
            return values;
        }
        // Keeps the last maxEntries items: 25 sessions with a limit of 20 keep indexes 5 to 24.
        return List.copyOf(values.subList(values.size() - maxEntries, values.size()));
    }

    private static void writeEntry(
            ZipOutputStream zip,
            Set<String> usedEntries,
            String name,
            String content
    ) throws IOException {
        // The name is made unique before the entry is opened; null content writes an empty entry.
        String entryName = uniqueEntryName(usedEntries, name);
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String uniqueEntryName(Set<String> usedEntries, String name) {
        // A null or blank name becomes entry.txt.
        String effectiveName = name == null || name.isBlank() ? "entry.txt" : name;
        if (usedEntries.add(effectiveName)) {
            return effectiveName;
        }
        int dot = effectiveName.lastIndexOf('.');
        // The suffix starts at the last dot; a name with no dot, or whose last dot is its first
        // character, gets the number at the end, so .env becomes .env-2.
        String prefix = dot <= 0 ? effectiveName : effectiveName.substring(0, dot);
        String suffix = dot <= 0 ? "" : effectiveName.substring(dot);
        // Numbering starts at 2 and climbs until a free name is found, so a third report.txt
        // becomes report-3.txt.
        int index = 2;
        while (true) {
            String candidate = prefix + "-" + index + suffix;
            if (usedEntries.add(candidate)) {
                return candidate;
            }
            index++;
        }
    }
}
