/*
 * Builds a list of places where the Google Drive desktop app may have mounted its files, then
 * narrows that list to usable, distinct folders. Generic sources are tried first: a "Google Drive"
 * folder under the home directory and two environment variables. These are followed by macOS
 * CloudStorage folders, or by Windows registry mount points and drive roots whose shell labels
 * mention Google Drive. Callers pass the result of candidates to availableCandidates with an
 * existence test. That step drops null or unavailable paths and merges entries that resolve to the
 * same folder, keeping list order.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.platform.PlatformSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

/**
 * Locates local mount points used by the Google Drive desktop app.
 */
final class GoogleDriveDesktopPlaces {
    /**
     * Run through runCommand as "reg query <key> /v DefaultMountPoint", and only when the process
     * really runs on Windows.
     */
    private static final String REGISTRY_COMMAND = "reg"; // NOI18N
    private static final String DEFAULT_MOUNT_POINT_VALUE = "DefaultMountPoint"; // NOI18N
    /**
     * Queried in this order, so a user-level (HKCU) mount point appears before machine-wide and
     * policy values in the candidate list.
     */
    private static final List<String> WINDOWS_REGISTRY_KEYS = List.of(
            "HKCU\\Software\\Google\\DriveFS", // NOI18N
            "HKLM\\Software\\Google\\DriveFS", // NOI18N
            "HKLM\\Software\\Policies\\Google\\DriveFS"); // NOI18N
    /**
     * Matches a reg query output line whose columns are the value name, REG_SZ or REG_EXPAND_SZ,
     * and the data. Because "." stops at line terminators, group 1 captures the data only up to
     * the end of its own line.
     */
    private static final Pattern WINDOWS_REGISTRY_STRING_VALUE = Pattern.compile(
            "(?i)\\bDefaultMountPoint\\b\\s+REG_(?:SZ|EXPAND_SZ)\\s+(.+)"); // NOI18N
    /**
     * Matches a %NAME% token with a non-empty name, as used in REG_EXPAND_SZ data.
     */
    private static final Pattern WINDOWS_ENVIRONMENT_VARIABLE = Pattern.compile("%([^%]+)%"); // NOI18N
    /**
     * Bounds how long each registry query may run; a slower process is killed and counts as no
     * result.
     */
    private static final long COMMAND_TIMEOUT_MILLIS = 750L;

    private GoogleDriveDesktopPlaces() {
    }

    /**
     * Entries built from missing environment variables carry a null path and are left for
     * availableCandidates to drop. The Windows branch also checks the real OS, so passing WINDOWS
     * elsewhere never launches reg or touches drive roots, whereas the macOS branch only needs a
     * home directory.
     */
    static List<Candidate> candidates(PlatformSupport.Family family, Path home, Map<String, String> environment) {
        List<Candidate> candidates = new ArrayList<>();
        if (home != null) {
            candidates.add(new Candidate(home.resolve("Google Drive"), "")); // NOI18N
        }
        candidates.add(new Candidate(environmentPath(environment, "GOOGLE_DRIVE"), "")); // NOI18N
        candidates.add(new Candidate(environmentPath(environment, "GOOGLE_DRIVE_PATH"), "")); // NOI18N

        // A null family is treated as OTHER, which adds nothing beyond the three generic entries.
        PlatformSupport.Family effectiveFamily = family == null ? PlatformSupport.Family.OTHER : family;
        if (effectiveFamily == PlatformSupport.Family.MAC_OS && home != null) {
            candidates.addAll(macCloudStorageCandidates(home));
        } else if (effectiveFamily == PlatformSupport.Family.WINDOWS && PlatformSupport.isWindows()) {
            candidates.addAll(windowsRegistryCandidates(environment));
            candidates.addAll(windowsShellRootCandidates());
        }
        return candidates;
    }

    /**
     * Keeps each folder at the position where it was first seen. A later duplicate replaces it
     * only when it brings a label and the kept entry has none. For example, if "~/Google Drive"
     * links to "~/Library/CloudStorage/GoogleDrive-work", the second entry, labelled "work", takes
     * slot 0. A null list or predicate yields an empty list.
     */
    static List<Candidate> availableCandidates(List<Candidate> candidates, Predicate<Path> available) {
        if (candidates == null || candidates.isEmpty() || available == null) {
            return List.of();
        }
        List<Candidate> result = new ArrayList<>();
        // Filled in step with result, so an index into seen also addresses the matching entry in
        // result.
        List<Path> seen = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.path() == null || !available.test(candidate.path())) {
                continue;
            }
            Path key = canonicalPath(candidate.path());
            int existingIndex = seen.indexOf(key);
            if (existingIndex < 0) {
                seen.add(key);
                result.add(candidate);
            } else if (candidateHasBetterLabel(candidate, result.get(existingIndex))) {
                result.set(existingIndex, candidate);
            }
        }
        return result;
    }

    /**
     * toRealPath resolves links but needs the path to exist. When it fails, the absolute
     * normalized form is used, so unresolvable duplicates still compare by spelling.
     */
    private static Path canonicalPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException | RuntimeException ex) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * Only a blank-to-labelled swap counts as better; between two labelled duplicates the first
     * one stays.
     */
    private static boolean candidateHasBetterLabel(Candidate candidate, Candidate existing) {
        return candidate != null && existing != null
                && !candidate.labelSuffix().isBlank()
                && existing.labelSuffix().isBlank();
    }

    /**
     * Sorting by name, case-insensitively, makes the order independent of how the directory
     * happens to list its children. A missing folder or a listing error yields no candidates.
     */
    private static List<Candidate> macCloudStorageCandidates(Path home) {
        Path cloudStorage = home.resolve("Library").resolve("CloudStorage"); // NOI18N
        if (!Files.isDirectory(cloudStorage)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(cloudStorage)) {
            return children
                    .filter(GoogleDriveDesktopPlaces::isGoogleDriveCloudStorageName)
                    .sorted(Comparator.comparing(
                            path -> path.getFileName() == null ? "" : path.getFileName().toString(),
                            String.CASE_INSENSITIVE_ORDER))
                    .map(path -> new Candidate(path, cloudStorageLabelSuffix(path)))
                    .toList();
        } catch (IOException | SecurityException ignored) {
            return List.of();
        }
    }

    /**
     * A key that is absent or makes reg exit with an error adds nothing. The same path found under
     * several keys is added each time and merged later by availableCandidates.
     */
    private static List<Candidate> windowsRegistryCandidates(Map<String, String> environment) {
        List<Candidate> candidates = new ArrayList<>();
        for (String key : WINDOWS_REGISTRY_KEYS) {
            windowsRegistryValue(key, DEFAULT_MOUNT_POINT_VALUE)
                    .map(output -> parseWindowsDefaultMountPoints(output, environment))
                    .ifPresent(paths -> paths.forEach(path -> candidates.add(new Candidate(path, ""))));
        }
        return candidates;
    }

    /**
     * Every matching line yields a path, so output that lists several DefaultMountPoint values
     * produces several candidates.
     */
    static List<Path> parseWindowsDefaultMountPoints(String output, Map<String, String> environment) {
        if (output == null || output.isBlank()) {
            return List.of();
        }
        List<Path> paths = new ArrayList<>();
        Matcher matcher = WINDOWS_REGISTRY_STRING_VALUE.matcher(output);
        while (matcher.find()) {
            expandWindowsPath(matcher.group(1), environment).ifPresent(paths::add);
        }
        return paths;
    }

    /**
     * Variables are expanded after trimming. For instance, "%USERPROFILE%\GDrive" with USERPROFILE
     * set to "C:\Users\me" becomes "C:\Users\me\GDrive". Text that Path.of rejects gives an empty
     * result instead of an exception.
     */
    static Optional<Path> expandWindowsPath(String value, Map<String, String> environment) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String expanded = expandWindowsEnvironmentVariables(value.trim(), environment);
        // A bare drive letter such as "G:" is turned into the drive root.
        if (expanded.matches("(?i)^[a-z]:$")) {
            expanded += "\\";
        }
        try {
            return Optional.of(Path.of(expanded));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    private static Optional<String> windowsRegistryValue(String key, String valueName) {
        return runCommand(REGISTRY_COMMAND, "query", key, "/v", valueName); // NOI18N
    }

    /**
     * A drive root qualifies when its shell display name or type description contains "google
     * drive" in any case. If FileSystemView throws partway through, whichever label was already
     * read is still checked.
     */
    private static List<Candidate> windowsShellRootCandidates() {
        File[] roots = File.listRoots();
        if (roots == null || roots.length == 0) {
            return List.of();
        }
        FileSystemView fileSystemView = FileSystemView.getFileSystemView();
        List<Candidate> candidates = new ArrayList<>();
        for (File root : roots) {
            if (root == null) {
                continue;
            }
            String displayName = ""; // NOI18N
            String typeDescription = ""; // NOI18N
            try {
                displayName = fileSystemView.getSystemDisplayName(root);
                typeDescription = fileSystemView.getSystemTypeDescription(root);
            } catch (RuntimeException ignored) {
            }
            if (isGoogleDriveShellLabel(displayName) || isGoogleDriveShellLabel(typeDescription)) {
                candidates.add(new Candidate(root.toPath(), ""));
            }
        }
        return candidates;
    }

    /**
     * Accepts a folder named exactly "GoogleDrive" or one starting with "GoogleDrive-", ignoring
     * case.
     */
    private static boolean isGoogleDriveCloudStorageName(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString();
        return name.equalsIgnoreCase("GoogleDrive") // NOI18N
                || name.regionMatches(true, 0, "GoogleDrive-", 0, "GoogleDrive-".length()); // NOI18N
    }

    /**
     * "GoogleDrive-work" gives "work", while a plain "GoogleDrive" or any other name gives a blank
     * suffix.
     */
    private static String cloudStorageLabelSuffix(Path path) {
        if (path == null || path.getFileName() == null) {
            return ""; // NOI18N
        }
        String name = path.getFileName().toString();
        String prefix = "GoogleDrive-"; // NOI18N
        if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return name.substring(prefix.length()).trim();
        }
        return ""; // NOI18N
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the user's locale.
     */
    private static boolean isGoogleDriveShellLabel(String label) {
        return label != null
                && label.toLowerCase(Locale.ROOT).contains("google drive"); // NOI18N
    }

    /**
     * Unknown variables are left as written, so "%NOPE%\x" stays unchanged. quoteReplacement keeps
     * backslashes and dollar signs in values from being read as group references.
     */
    private static String expandWindowsEnvironmentVariables(String value, Map<String, String> environment) {
        if (value == null || value.isBlank()) {
            return value;
        }
        Matcher matcher = WINDOWS_ENVIRONMENT_VARIABLE.matcher(value);
        StringBuilder expanded = new StringBuilder();
        while (matcher.find()) {
            String replacement = environmentValue(environment, matcher.group(1)).orElse(matcher.group());
            matcher.appendReplacement(expanded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(expanded);
        return expanded.toString();
    }

    /**
     * An exact-case lookup comes first and is returned even when its value is blank. The
     * case-insensitive fallback mirrors Windows variable names and skips blank values.
     */
    private static Optional<String> environmentValue(Map<String, String> environment, String key) {
        if (environment == null || key == null || key.isBlank()) {
            return Optional.empty();
        }
        String exact = environment.get(key);
        if (exact != null) {
            return Optional.of(exact);
        }
        return environment.entrySet().stream()
                .filter(entry -> key.equalsIgnoreCase(entry.getKey()))
                .map(Map.Entry::getValue)
                .filter(value -> value != null && !value.isBlank())
                .findFirst();
    }

    /**
     * Unlike environmentValue, this does only an exact-case lookup; a missing, blank or unparsable
     * value gives null.
     */
    private static Path environmentPath(Map<String, String> environment, String key) {
        if (environment == null || key == null) {
            return null;
        }
        String value = environment.get(key);
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Path.of(value);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Standard error is merged into the output, which is read only after the process exits. A
     * timeout, start failure or nonzero exit code all give an empty result, and an interrupt
     * restores the thread's interrupted flag.
     */
    private static Optional<String> runCommand(String... command) {
        Process process = null;
        try {
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            if (!process.waitFor(COMMAND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return process.exitValue() == 0 ? Optional.of(output) : Optional.empty();
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return Optional.empty();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * The compact constructor turns a null label into a blank one and trims it; path itself may be
     * null.
     */
    record Candidate(Path path, String labelSuffix) {
        Candidate {
            labelSuffix = labelSuffix == null ? "" : labelSuffix.trim(); // NOI18N
        }

        /**
         * Display text for a candidate: its label if it has one, otherwise the path string, or an
         * empty string when both are missing.
         */
        String labelSuffixOrPath() {
            if (!labelSuffix.isBlank()) {
                return labelSuffix;
            }
            return path == null ? "" : path.toString(); // NOI18N
        }
    }
}
