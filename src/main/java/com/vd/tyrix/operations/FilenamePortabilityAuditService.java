/*
 * Audits selected file items and, recursively, their directory trees for names that would cause
 * problems on other file systems, and collects findings without changing anything. All public
 * entry points lead to auditPeerGroups. It first checks each top-level peer group for
 * case-insensitive collisions, then audits every root and walks directories depth-first through
 * each entry's provider. A private Accumulator is shared across the walk and gathers issues and
 * counters, while a set of directory keys stops a directory from being listed twice. Cancellation
 * is polled before each item and directory and aborts with InterruptedIOException, and the issues
 * are sorted before they are returned in an immutable AuditResult.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryRef;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Checks selected names and trees for filename portability problems.
 *
 * <p>The audit walks the selected model items, classifies names and returns user-readable findings
 * with suggested replacement names, but does not rename or delete anything.</p>
 */
public final class FilenamePortabilityAuditService {

    /**
     * Counted in code points, not UTF-16 chars, and used both to flag NAME_TOO_LONG and to cap the
     * length of suggested names.
     */
    private static final int MAX_PORTABLE_NAME_CODE_POINTS = 255;
    /**
     * Compared against the code-point length of the provider's display path, so it measures the
     * path as shown, not bytes on disk.
     */
    private static final int WINDOWS_LEGACY_PATH_LIMIT = 260;

    /**
     * Matched against the upper-cased text before the first dot after trailing spaces and dots are
     * trimmed, so "con.txt" and "Nul. " both match.
     */
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    public AuditResult audit(List<FileItem> roots) throws IOException {
        // Uses the roots themselves as the only peer group and a supplier that never requests
        // cancellation.
        return audit(roots, roots, () -> false);
    }

    public AuditResult audit(List<FileItem> roots, List<FileItem> topLevelPeers,
                             BooleanSupplier cancellationRequested) throws IOException {
        // A null peer list becomes an empty group list, which auditPeerGroups treats as "use the
        // roots as the peer group".
        return auditPeerGroups(roots, topLevelPeers == null ? List.of() : List.of(topLevelPeers),
                cancellationRequested);
    }

    /**
     * Each inner list is checked for collisions on its own, so names in different groups never
     * collide with each other.
     */
    public AuditResult auditWithPeerGroups(List<FileItem> roots, List<List<FileItem>> topLevelPeerGroups,
                                           BooleanSupplier cancellationRequested) throws IOException {
        return auditPeerGroups(roots, topLevelPeerGroups, cancellationRequested);
    }

    private AuditResult auditPeerGroups(List<FileItem> roots, List<List<FileItem>> topLevelPeerGroups,
                                        BooleanSupplier cancellationRequested) throws IOException {
        // Nulls, items without an entry and ".." parent links are dropped before both collision
        // reporting and the walk.
        List<FileItem> safeRoots = roots == null
                ? List.of()
                : roots.stream()
                .filter(item -> item != null && item.entry() != null && !"..".equals(item.fileName()))
                .toList();
        // Peer-group collisions are reported only for these selected roots, although unselected
        // peers still take part in the matching; if no roots survive filtering, null is passed
        // instead and every colliding peer is reported.
        Set<String> rootKeys = safeRoots.stream()
                .map(FileItem::stableKey)
                .collect(Collectors.toCollection(HashSet::new));
        Accumulator accumulator = new Accumulator();
        Set<String> visitedDirectories = new HashSet<>();

        // A null or empty group list falls back to the filtered roots as a single group.
        List<List<FileItem>> peerGroups = topLevelPeerGroups == null || topLevelPeerGroups.isEmpty()
                ? List.of(safeRoots)
                : topLevelPeerGroups;
        for (List<FileItem> peers : peerGroups) {
            addCaseCollisions(accumulator.issues, peers, rootKeys.isEmpty() ? null : rootKeys);
        }
        // Roots are handled in list order and each directory root is walked depth-first; a
        // directory that was already listed is not listed again and only raises the skip counter.
        for (FileItem root : safeRoots) {
            ensureNotCancelled(cancellationRequested);
            auditItem(accumulator, root);
            if (root.directory()) {
                visitDirectory(root, accumulator, visitedDirectories, cancellationRequested);
            }
        }
        // Sorting makes the report independent of traversal order: by path ignoring case, then by
        // IssueKind declaration order, then by details.
        accumulator.issues.sort(Comparator
                .comparing(FilenamePortabilityIssue::path, Comparator.nullsFirst(String::compareToIgnoreCase))
                .thenComparing(issue -> issue.kind().ordinal())
                .thenComparing(FilenamePortabilityIssue::details, Comparator.nullsFirst(String::compareToIgnoreCase)));
        return new AuditResult(List.copyOf(accumulator.issues), accumulator.scannedFiles,
                accumulator.scannedDirectories, accumulator.skippedRepeatedDirectories);
    }

    /**
     * A listing failure becomes a READ_FAILED issue on that directory and the walk moves on to its
     * siblings, while cancellation propagates as InterruptedIOException.
     */
    private static void visitDirectory(FileItem directory, Accumulator accumulator,
                                       Set<String> visitedDirectories,
                                       BooleanSupplier cancellationRequested) throws IOException {
        ensureNotCancelled(cancellationRequested);
        EntryRef entry = directory.entry();
        String directoryKey = directoryKey(entry);
        // The key is recorded before listing, so a link loop that leads back to an ancestor stops
        // here instead of recursing forever.
        if (!visitedDirectories.add(directoryKey)) {
            accumulator.skippedRepeatedDirectories++;
            return;
        }

        List<FileItem> children;
        try {
            children = entry.provider().listChildren(entry, true);
        } catch (IOException ex) {
            accumulator.issues.add(issue(directory, IssueKind.READ_FAILED, failureMessage(ex), ""));
            return;
        } catch (RuntimeException ex) {
            accumulator.issues.add(issue(directory, IssueKind.READ_FAILED, failureMessage(ex), ""));
            return;
        }

        // Within walked directories every colliding sibling is reported, with no root filter.
        addCaseCollisions(accumulator.issues, children, null);
        for (FileItem child : children) {
            ensureNotCancelled(cancellationRequested);
            if (child == null || child.entry() == null || "..".equals(child.fileName())) {
                continue;
            }
            auditItem(accumulator, child);
            if (child.directory()) {
                visitDirectory(child, accumulator, visitedDirectories, cancellationRequested);
            }
        }
    }

    /**
     * Counts the item, then runs each check independently, so one name can yield several issues
     * that all carry the same suggested name, which is computed once.
     */
    private static void auditItem(Accumulator accumulator, FileItem item) {
        if (item.directory()) {
            accumulator.scannedDirectories++;
        } else {
            accumulator.scannedFiles++;
        }
        String name = safeName(item);
        String suggestedName = suggestedName(name, item.directory());

        if (hasForbiddenCharacter(name)) {
            accumulator.issues.add(issue(item, IssueKind.WINDOWS_FORBIDDEN_CHARACTER,
                    unsafeCharacters(name), suggestedName));
        }
        if (hasControlCharacter(name)) {
            accumulator.issues.add(issue(item, IssueKind.CONTROL_CHARACTER,
                    controlCharacters(name), suggestedName));
        }
        if (hasTrailingSpaceOrDot(name)) {
            accumulator.issues.add(issue(item, IssueKind.TRAILING_SPACE_OR_DOT, "", suggestedName));
        }
        if (isWindowsReservedName(name)) {
            accumulator.issues.add(issue(item, IssueKind.WINDOWS_RESERVED_NAME,
                    reservedBaseName(name), suggestedName));
        }
        // For example, a name holding "e" followed by a combining acute accent differs from its
        // composed NFC form and is flagged.
        if (!Normalizer.isNormalized(name, Normalizer.Form.NFC)) {
            accumulator.issues.add(issue(item, IssueKind.UNICODE_NOT_NFC, "", suggestedName));
        }
        // Counting code points means a name made of 200 emoji, 400 UTF-16 chars, is still within
        // the limit.
        if (name.codePointCount(0, name.length()) > MAX_PORTABLE_NAME_CODE_POINTS) {
            accumulator.issues.add(issue(item, IssueKind.NAME_TOO_LONG,
                    Integer.toString(name.codePointCount(0, name.length())), suggestedName));
        }
        String path = displayPath(item);
        // Path issues get an empty suggestion, because the suggested name only covers this item's
        // own name.
        if (path.codePointCount(0, path.length()) > WINDOWS_LEGACY_PATH_LIMIT) {
            accumulator.issues.add(issue(item, IssueKind.PATH_TOO_LONG,
                    Integer.toString(path.codePointCount(0, path.length())), ""));
        }
    }

    /**
     * Groups peers by their NFC-normalized, lower-cased name and reports each member of any group
     * of two or more, limited to reportOnlyKeys when that set is given. Example: "Readme.md" and
     * "README.md" both map to "readme.md", and each gets a CASE_INSENSITIVE_COLLISION issue with
     * details "Readme.md, README.md".
     */
    private static void addCaseCollisions(List<FilenamePortabilityIssue> issues, List<FileItem> peers,
                                          Set<String> reportOnlyKeys) {
        if (peers == null || peers.size() < 2) {
            return;
        }
        // LinkedHashMap keeps first-seen order, so the details list names in peer order.
        Map<String, List<FileItem>> byPortableName = new LinkedHashMap<>();
        for (FileItem peer : peers) {
            if (peer == null || peer.entry() == null || "..".equals(peer.fileName())) {
                continue;
            }
            byPortableName.computeIfAbsent(caseCollisionKey(safeName(peer)), ignored -> new ArrayList<>())
                    .add(peer);
        }
        for (List<FileItem> group : byPortableName.values()) {
            if (group.size() < 2) {
                continue;
            }
            // distinct lists identical spellings only once, for example when the same name appears
            // twice in the peer list.
            String details = group.stream()
                    .map(FilenamePortabilityAuditService::safeName)
                    .distinct()
                    .collect(Collectors.joining(", "));
            for (FileItem item : group) {
                if (reportOnlyKeys != null && !reportOnlyKeys.contains(item.stableKey())) {
                    continue;
                }
                issues.add(issue(item, IssueKind.CASE_INSENSITIVE_COLLISION, details, ""));
            }
        }
    }

    private static String caseCollisionKey(String name) {
        // Locale.ROOT keeps lower-casing independent of the default locale, for instance the
        // Turkish dotless i rules.
        return Normalizer.normalize(name, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    /**
     * The suggestion is blanked when it equals the current name, so only a real rename is offered;
     * "CON" keeps "CON_", but a name whose only issue is a collision gets "".
     */
    private static FilenamePortabilityIssue issue(FileItem item, IssueKind kind, String details,
                                                  String suggestedName) {
        return new FilenamePortabilityIssue(
                displayPath(item),
                safeName(item),
                kind,
                details == null ? "" : details,
                suggestedName == null || suggestedName.equals(safeName(item)) ? "" : suggestedName);
    }

    /**
     * Scans UTF-16 chars; every forbidden character is ASCII, so surrogate halves never match.
     */
    private static boolean hasForbiddenCharacter(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (isForbiddenCharacter(name.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isForbiddenCharacter(char character) {
        return switch (character) {
            case '<', '>', ':', '"', '/', '\\', '|', '?', '*' -> true;
            default -> false;
        };
    }

    private static boolean hasControlCharacter(String name) {
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            // Covers C0 controls and DEL only; the C1 range 0x80 to 0x9F is not counted.
            if (character < 0x20 || character == 0x7F) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTrailingSpaceOrDot(String name) {
        return !name.isEmpty() && (name.endsWith(" ") || name.endsWith("."));
    }

    private static boolean isWindowsReservedName(String name) {
        return WINDOWS_RESERVED_NAMES.contains(reservedBaseName(name));
    }

    private static String reservedBaseName(String name) {
        // Example: "LPT1.log. " trims to "LPT1.log", whose base before the first dot is "LPT1".
        String trimmed = trimTrailingSpacesAndDots(name == null ? "" : name);
        int dot = trimmed.indexOf('.');
        String base = dot < 0 ? trimmed : trimmed.substring(0, dot);
        return base.toUpperCase(Locale.ROOT);
    }

    private static String trimTrailingSpacesAndDots(String value) {
        int end = value.length();
        while (end > 0) {
            char character = value.charAt(end - 1);
            if (character != ' ' && character != '.') {
                break;
            }
            end--;
        }
        return value.substring(0, end);
    }

    private static String unsafeCharacters(String name) {
        // LinkedHashSet lists each offending character once in first-seen order, so "a?b?c:" gives
        // "? :".
        Set<String> characters = new LinkedHashSet<>();
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            if (isForbiddenCharacter(character)) {
                characters.add(Character.toString(character));
            }
        }
        return String.join(" ", characters);
    }

    private static String controlCharacters(String name) {
        Set<String> characters = new LinkedHashSet<>();
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            if (character < 0x20 || character == 0x7F) {
                // Shown as a code point, for example a tab becomes "U+0009".
                characters.add("U+" + String.format(Locale.ROOT, "%04X", (int) character));
            }
        }
        return String.join(" ", characters);
    }

    /**
     * The order of steps matters: control characters, tabs included, become '-' before whitespace
     * runs collapse, and the reserved-name check runs on the trimmed result. Example: "con.txt "
     * trims to "con.txt" and becomes "con_.txt", while "a:b" becomes "a-b".
     */
    private static String suggestedName(String name, boolean directory) {
        String result = Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFC);
        result = replaceUnsafeAndControlCharacters(result);
        result = result.replaceAll("\\s+", " ");
        result = trimEdgeSpacesAndDots(result);
        // A name made only of dots or spaces, such as "...", trims to empty and becomes "_".
        if (result.isBlank()) {
            result = "_";
        }
        result = avoidWindowsReservedName(result);
        return shortenName(result, directory);
    }

    private static String replaceUnsafeAndControlCharacters(String value) {
        StringBuilder builder = new StringBuilder(value == null ? "" : value);
        for (int i = 0; i < builder.length(); i++) {
            char character = builder.charAt(i);
            if (isForbiddenCharacter(character) || character < 0x20 || character == 0x7F) {
                builder.setCharAt(i, '-');
            }
        }
        return builder.toString();
    }

    private static String trimEdgeSpacesAndDots(String value) {
        String result = value == null ? "" : value.strip();
        int start = 0;
        int end = result.length();
        // The loops strip dots and whitespace in any mix at both ends, so ". .name. ." becomes
        // "name".
        while (start < end && (result.charAt(start) == '.' || Character.isWhitespace(result.charAt(start)))) {
            start++;
        }
        while (end > start && (result.charAt(end - 1) == '.' || Character.isWhitespace(result.charAt(end - 1)))) {
            end--;
        }
        return result.substring(start, end);
    }

    private static String avoidWindowsReservedName(String name) {
        if (!isWindowsReservedName(name)) {
            return name;
        }
        int dot = name.indexOf('.');
        // With no dot the underscore is appended ("NUL" becomes "NUL_"); otherwise it goes before
        // the first dot ("com1.tar.gz" becomes "com1_.tar.gz").
        if (dot <= 0) {
            return name + "_";
        }
        return name.substring(0, dot) + "_" + name.substring(dot);
    }

    /**
     * Files keep the extension after the last dot, while directories, dotless names, names whose
     * only dot leads and names ending in a dot are cut plainly.
     */
    private static String shortenName(String name, boolean directory) {
        if (name.codePointCount(0, name.length()) <= MAX_PORTABLE_NAME_CODE_POINTS) {
            return name;
        }
        if (directory) {
            return takeCodePoints(name, MAX_PORTABLE_NAME_CODE_POINTS);
        }
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return takeCodePoints(name, MAX_PORTABLE_NAME_CODE_POINTS);
        }
        String base = name.substring(0, dot);
        String extension = name.substring(dot);
        int extensionPoints = extension.codePointCount(0, extension.length());
        // Example: a 300-code-point base plus ".txt" gives baseLimit 251, so 251 + 4 = 255; an
        // extension of 255 or more leaves baseLimit 1, and the outer cut then trims the extension
        // itself.
        int baseLimit = Math.max(1, MAX_PORTABLE_NAME_CODE_POINTS - extensionPoints);
        return takeCodePoints(takeCodePoints(base, baseLimit) + extension, MAX_PORTABLE_NAME_CODE_POINTS);
    }

    private static String takeCodePoints(String value, int limit) {
        if (value.codePointCount(0, value.length()) <= limit) {
            return value;
        }
        // offsetByCodePoints keeps surrogate pairs together, so the cut never splits one.
        int end = value.offsetByCodePoints(0, Math.max(0, limit));
        return value.substring(0, end);
    }

    private static String safeName(FileItem item) {
        return item == null || item.fileName() == null ? "" : item.fileName();
    }

    /**
     * Uses the provider's display path when there is an entry, otherwise the local path, and
     * otherwise the bare name.
     */
    private static String displayPath(FileItem item) {
        if (item == null) {
            return "";
        }
        EntryRef entry = item.entry();
        if (entry != null) {
            return entry.provider().displayEntryPath(entry);
        }
        Path path = item.path();
        return path == null ? safeName(item) : path.toString();
    }

    /**
     * Provider id plus real path lets links and differently spelled paths to the same local
     * directory share one key; if resolving fails, the absolute normalized path is used, and
     * non-local entries use the entry's stable key.
     */
    private static String directoryKey(EntryRef entry) {
        Path localPath = entry.localPath();
        if (localPath != null) {
            try {
                return entry.providerId() + ":" + localPath.toRealPath();
            } catch (IOException | RuntimeException ignored) {
                return entry.providerId() + ":" + localPath.toAbsolutePath().normalize();
            }
        }
        return entry.providerId() + ":" + entry.stableKey();
    }

    private static void ensureNotCancelled(BooleanSupplier cancellationRequested) throws InterruptedIOException {
        // Thread interruption is honoured as well as the supplier, and the exception carries a
        // localized message.
        if (Thread.currentThread().isInterrupted()
                || cancellationRequested != null && cancellationRequested.getAsBoolean()) {
            throw new InterruptedIOException(I18n.tr("dialog.operation_cancelled"));
        }
    }

    private static String failureMessage(Throwable failure) {
        if (failure == null) {
            return "";
        }
        String message = failure.getMessage();
        // Falls back to the exception's simple class name so a READ_FAILED issue never has empty
        // details.
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }

    public record AuditResult(List<FilenamePortabilityIssue> issues,
                              long scannedFiles,
                              long scannedDirectories,
                              long skippedRepeatedDirectories) {
        public AuditResult {
            // Replaces null with an empty list and copies the list so the record cannot change
            // afterwards.
            issues = issues == null ? List.of() : List.copyOf(issues);
        }

        public boolean hasIssues() {
            return !issues.isEmpty();
        }
    }

    public record FilenamePortabilityIssue(String path,
                                           String fileName,
                                           IssueKind kind,
                                           String details,
                                           String suggestedName) {
        public FilenamePortabilityIssue {
            // Nulls become empty strings so display code can call isBlank without null checks.
            path = path == null ? "" : path;
            fileName = fileName == null ? "" : fileName;
            details = details == null ? "" : details;
            suggestedName = suggestedName == null ? "" : suggestedName;
        }

        public String localizedKind() {
            return I18n.tr(kind.labelKey());
        }

        public String localizedMessage() {
            // details is passed as a format argument only when it is not blank.
            return details.isBlank() ? I18n.tr(kind.messageKey()) : I18n.tr(kind.messageKey(), details);
        }
    }

    /**
     * Declaration order is the second sort key for issues, so reordering constants changes the
     * order of the report.
     */
    public enum IssueKind {
        WINDOWS_FORBIDDEN_CHARACTER("dialog.filename_portability_issue_forbidden_character",
                "dialog.filename_portability_issue_forbidden_character_message"),
        CONTROL_CHARACTER("dialog.filename_portability_issue_control_character",
                "dialog.filename_portability_issue_control_character_message"),
        TRAILING_SPACE_OR_DOT("dialog.filename_portability_issue_trailing_space_or_dot",
                "dialog.filename_portability_issue_trailing_space_or_dot_message"),
        WINDOWS_RESERVED_NAME("dialog.filename_portability_issue_reserved_name",
                "dialog.filename_portability_issue_reserved_name_message"),
        UNICODE_NOT_NFC("dialog.filename_portability_issue_unicode_not_nfc",
                "dialog.filename_portability_issue_unicode_not_nfc_message"),
        NAME_TOO_LONG("dialog.filename_portability_issue_name_too_long",
                "dialog.filename_portability_issue_name_too_long_message"),
        PATH_TOO_LONG("dialog.filename_portability_issue_path_too_long",
                "dialog.filename_portability_issue_path_too_long_message"),
        CASE_INSENSITIVE_COLLISION("dialog.filename_portability_issue_case_collision",
                "dialog.filename_portability_issue_case_collision_message"),
        READ_FAILED("dialog.filename_portability_issue_read_failed",
                "dialog.filename_portability_issue_read_failed_message");

        private final String labelKey;
        private final String messageKey;

        IssueKind(String labelKey, String messageKey) {
            this.labelKey = labelKey;
            this.messageKey = messageKey;
        }

        public String labelKey() {
            return labelKey;
        }

        public String messageKey() {
            return messageKey;
        }
    }

    /**
     * Created fresh for each audit call, so the service keeps no state between runs.
     */
    private static final class Accumulator {
        private final List<FilenamePortabilityIssue> issues = new ArrayList<>();
        private long scannedFiles;
        private long scannedDirectories;
        private long skippedRepeatedDirectories;
    }
}
