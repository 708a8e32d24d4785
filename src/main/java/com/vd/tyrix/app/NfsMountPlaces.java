/*
 * Finds the local mount points of NFS file systems and turns each into a Candidate: a path plus a
 * label suffix holding the remote source or a store description. On Linux, candidates reads the
 * kernel mount tables and runs the mount command only if those give nothing. On macOS and other
 * systems it parses mount output lines in either the "type T (options)" form or the "(T, options)"
 * form. On Windows it joins root drives whose labels mention nfs with parsed mount output.
 * availableCandidates then keeps entries that pass the caller's predicate and merges those
 * resolving to the same real path; most failures along the way yield empty lists.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.platform.PlatformSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

final class NfsMountPlaces {
    private static final String MOUNT_COMMAND = "mount";
    /**
     * A mount command still running after 750 ms is killed and yields no candidates.
     */
    private static final long COMMAND_TIMEOUT_MILLIS = 750L;
    /**
     * Group 1 is a drive letter with its colon and group 2 the rest of the line, so "Z:
     * \\host\share   UID=0" gives "Z:" and "\\host\share   UID=0".
     */
    private static final Pattern WINDOWS_MOUNT_LINE =
            Pattern.compile("^\\s*([A-Za-z]:)\\s+(.+)$");

    private NfsMountPlaces() {
    }

    static List<Candidate> candidates(PlatformSupport.Family family) {
        // A null family falls through to OTHER, which runs the mount command.
        PlatformSupport.Family effectiveFamily = family == null ? PlatformSupport.Family.OTHER : family;
        return switch (effectiveFamily) {
            case LINUX -> linuxCandidates();
            case MAC_OS -> unixMountCommandCandidates();
            case WINDOWS -> windowsCandidates();
            case OTHER -> unixMountCommandCandidates();
        };
    }

    /**
     * Candidates with a null path or that fail the predicate are dropped, and the order of first
     * appearance is kept. seen and result grow together, so an index in seen points at the
     * matching entry in result. A later duplicate takes over that slot only when it has a label
     * and the kept one has none; between two labelled duplicates the first wins.
     */
    static List<Candidate> availableCandidates(List<Candidate> candidates,
                                               Predicate<Path> available) {
        if (candidates == null || candidates.isEmpty() || available == null) {
            return List.of();
        }
        List<Candidate> result = new ArrayList<>();
        List<Path> seen = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.path() == null) {
                continue;
            }
            if (!available.test(candidate.path())) {
                continue;
            }
            // Resolving links merges two paths that lead to one mount; a path that cannot be
            // resolved falls back to its absolute, normalized form.
            Path key = canonicalPath(candidate.path());
            int existingIndex = seen.indexOf(key);
            if (existingIndex >= 0) {
                if (candidateHasBetterLabel(candidate, result.get(existingIndex))) {
                    result.set(existingIndex, candidate);
                }
                continue;
            }
            seen.add(key);
            result.add(candidate);
        }
        return result;
    }

    /**
     * Fields are split on whitespace as source, mount point and type. "srv:/exp /mnt/data nfs4 rw
     * 0 0" gives path /mnt/data with label srv:/exp. The kernel table writes spaces inside fields
     * as octal escapes, which is why a plain split works and the fields are decoded afterward.
     */
    static List<Candidate> parseProcMounts(String output) {
        if (output == null || output.isBlank()) {
            return List.of();
        }
        List<Candidate> candidates = new ArrayList<>();
        for (String line : output.lines().toList()) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] fields = trimmed.split("\\s+");
            if (fields.length < 3 || !isNfsFileSystemType(fields[2])) {
                continue;
            }
            addCandidate(candidates, unescapeMountField(fields[1]), unescapeMountField(fields[0]));
        }
        return candidates;
    }

    static List<Candidate> parseUnixMountOutput(String output) {
        if (output == null || output.isBlank()) {
            return List.of();
        }
        List<Candidate> candidates = new ArrayList<>();
        for (String line : output.lines().toList()) {
            // The stricter "on ... type ... (" form is tried first; the parenthesis-type form is
            // only a fallback for lines that do not fit it.
            Candidate candidate = parseLinuxMountCommandLine(line);
            if (candidate == null) {
                candidate = parseBsdMountCommandLine(line);
            }
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    static List<Candidate> parseWindowsMountOutput(String output) {
        if (output == null || output.isBlank()) {
            return List.of();
        }
        List<Candidate> candidates = new ArrayList<>();
        for (String line : output.lines().toList()) {
            String trimmed = line.trim();
            // Blank lines, dash rule lines and the header row starting with "Local" are skipped
            // before matching. The regex allows leading spaces, so the untrimmed line is matched.
            if (trimmed.isEmpty()
                    || trimmed.startsWith("-")
                    || trimmed.toLowerCase(Locale.ROOT).startsWith("local")) {
                continue;
            }
            Matcher matcher = WINDOWS_MOUNT_LINE.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            String local = matcher.group(1).trim();
            String remoteAndProperties = matcher.group(2).trim();
            String remote = firstColumn(remoteAndProperties);
            // A backslash is appended so "Z:" becomes the root path "Z:\".
            addCandidate(candidates, local + "\\", remote);
        }
        return candidates;
    }

    private static List<Candidate> linuxCandidates() {
        // The mount command runs only when no mount table could be read or none listed an NFS
        // entry.
        List<Candidate> procCandidates = procMountCandidates();
        if (!procCandidates.isEmpty()) {
            return procCandidates;
        }
        return unixMountCommandCandidates();
    }

    private static List<Candidate> procMountCandidates() {
        // /proc/self/mounts is tried first. /proc/mounts is read only if the first file is
        // missing, cannot be read or has no NFS entries.
        for (Path path : List.of(Path.of("/proc/self/mounts"), Path.of("/proc/mounts"))) {
            if (!Files.isRegularFile(path)) {
                continue;
            }
            try {
                List<Candidate> candidates = parseProcMounts(Files.readString(path));
                if (!candidates.isEmpty()) {
                    return candidates;
                }
            } catch (IOException | RuntimeException ignored) {
                // try the next source
            }
        }
        return List.of();
    }

    private static List<Candidate> unixMountCommandCandidates() {
        return runCommand(MOUNT_COMMAND)
                .map(NfsMountPlaces::parseUnixMountOutput)
                .orElseGet(List::of);
    }

    private static List<Candidate> windowsCandidates() {
        // Root drives come before the mount output. Their labels are never blank, because one of
        // the three texts had to contain "nfs", so a mount-output duplicate of the same drive
        // cannot replace them in availableCandidates.
        List<Candidate> candidates = new ArrayList<>(windowsRootCandidates());
        runCommand(MOUNT_COMMAND)
                .map(NfsMountPlaces::parseWindowsMountOutput)
                .ifPresent(candidates::addAll);
        return candidates;
    }

    private static List<Candidate> windowsRootCandidates() {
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
            Path path = root.toPath();
            String fileStoreLabel = fileStoreLabel(path);
            String displayName = "";
            String typeDescription = "";
            try {
                displayName = fileSystemView.getSystemDisplayName(root);
                typeDescription = fileSystemView.getSystemTypeDescription(root);
            } catch (RuntimeException ignored) {
                // Best-effort Windows labels only.
            }
            // The check ignores case, and any of the three texts may match. The label prefers the
            // file store text, then the type description, then the display name.
            if (containsNfs(fileStoreLabel) || containsNfs(displayName) || containsNfs(typeDescription)) {
                addCandidate(candidates, path.toString(),
                        firstNonBlank(fileStoreLabel, typeDescription, displayName));
            }
        }
        return candidates;
    }

    /**
     * For "srv:/exp on /mnt/x type nfs4 (rw)" this gives source srv:/exp, mount point /mnt/x and
     * type nfs4. Each search starts after the last marker, and the +4 and +6 skip the lengths of "
     * on " and " type ". A line that starts with " on " has no source and is rejected.
     */
    private static Candidate parseLinuxMountCommandLine(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        int onIndex = line.indexOf(" on ");
        if (onIndex <= 0) {
            return null;
        }
        int typeIndex = line.indexOf(" type ", onIndex + 4);
        if (typeIndex < 0) {
            return null;
        }
        int optionsIndex = line.indexOf(" (", typeIndex + 6);
        if (optionsIndex < 0) {
            return null;
        }
        String source = line.substring(0, onIndex).trim();
        String mountPoint = line.substring(onIndex + 4, typeIndex).trim();
        String fileSystemType = line.substring(typeIndex + 6, optionsIndex).trim();
        if (!isNfsFileSystemType(fileSystemType)) {
            return null;
        }
        return candidate(mountPoint, source);
    }

    /**
     * For "srv:/exp on /Volumes/x (nfs, nodev)" the type is the first comma-separated value inside
     * the last parenthesis. Using the last " (" keeps a mount point that itself contains " ("
     * whole.
     */
    private static Candidate parseBsdMountCommandLine(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        int onIndex = line.indexOf(" on ");
        int detailsStart = line.lastIndexOf(" (");
        if (onIndex <= 0 || detailsStart <= onIndex) {
            return null;
        }
        int detailsEnd = line.indexOf(')', detailsStart + 2);
        if (detailsEnd < 0) {
            return null;
        }
        String details = line.substring(detailsStart + 2, detailsEnd);
        String fileSystemType = firstCommaSeparatedValue(details);
        if (!isNfsFileSystemType(fileSystemType)) {
            return null;
        }
        String source = line.substring(0, onIndex).trim();
        String mountPoint = line.substring(onIndex + 4, detailsStart).trim();
        return candidate(mountPoint, source);
    }

    private static void addCandidate(List<Candidate> candidates, String mountPoint, String labelSuffix) {
        Candidate candidate = candidate(mountPoint, labelSuffix);
        if (candidate != null) {
            candidates.add(candidate);
        }
    }

    /**
     * Returns null for a blank mount point or one that Path.of rejects, so bad lines are skipped
     * rather than thrown.
     */
    private static Candidate candidate(String mountPoint, String labelSuffix) {
        if (mountPoint == null || mountPoint.isBlank()) {
            return null;
        }
        try {
            return new Candidate(Path.of(mountPoint), labelSuffix);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String firstCommaSeparatedValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        int separator = value.indexOf(',');
        return (separator < 0 ? value : value.substring(0, separator)).trim();
    }

    /**
     * Columns are split on runs of two or more spaces, so single spaces inside a remote name
     * survive. "\\host\my share   UID=0" gives "\\host\my share".
     */
    private static String firstColumn(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String[] columns = value.trim().split("\\s{2,}", 2);
        return columns.length == 0 ? "" : columns[0].trim();
    }

    /**
     * The prefix match ignores case and accepts nfs, nfs4 and any other type starting with those
     * letters.
     */
    private static boolean isNfsFileSystemType(String type) {
        return type != null
                && type.toLowerCase(Locale.ROOT).startsWith("nfs");
    }

    /**
     * A backslash followed by exactly three octal digits becomes one character; "\040" is octal
     * 40, which is 32, a space. Any other backslash is copied unchanged.
     */
    private static String unescapeMountField(String value) {
        if (value == null || value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current == '\\' && i + 3 < value.length()
                    && isOctalDigit(value.charAt(i + 1))
                    && isOctalDigit(value.charAt(i + 2))
                    && isOctalDigit(value.charAt(i + 3))) {
                String octal = value.substring(i + 1, i + 4);
                result.append((char) Integer.parseInt(octal, 8));
                i += 3;
                continue;
            }
            result.append(current);
        }
        return result.toString();
    }

    private static boolean isOctalDigit(char value) {
        return value >= '0' && value <= '7';
    }

    private static String fileStoreLabel(Path path) {
        if (path == null) {
            return "";
        }
        try {
            FileStore fileStore = Files.getFileStore(path);
            // Name and type are joined by a space and trimmed, so an empty name still leaves the
            // type.
            return (fileStore.name() + " " + fileStore.type()).trim();
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    private static boolean containsNfs(String value) {
        return value != null && value.toLowerCase(Locale.ROOT).contains("nfs");
    }

    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static Path canonicalPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException | RuntimeException ignored) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * Only a label that is not blank replacing a blank one counts as better.
     */
    private static boolean candidateHasBetterLabel(Candidate candidate, Candidate existing) {
        return candidate != null
                && existing != null
                && !candidate.labelSuffix().isBlank()
                && existing.labelSuffix().isBlank();
    }

    /**
     * Output and errors go together into a temporary file instead of a pipe, so nothing has to
     * read them while waiting. A timeout, non-zero exit, I/O error or interrupt all give an empty
     * result. On an interrupt, the thread's interrupt flag is set again for callers.
     */
    private static Optional<String> runCommand(String... command) {
        Process process = null;
        Path outputFile = null;
        try {
            outputFile = Files.createTempFile("nfs-mounts", ".txt");
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(outputFile.toFile())
                    .start();
            if (!process.waitFor(COMMAND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            String output = new String(Files.readAllBytes(outputFile), StandardCharsets.UTF_8).trim();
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
            // If the temporary file cannot be deleted now, it is marked for deletion when the JVM
            // exits.
            if (outputFile != null) {
                try {
                    Files.deleteIfExists(outputFile);
                } catch (IOException ignored) {
                    outputFile.toFile().deleteOnExit();
                }
            }
        }
    }

    /**
     * The compact constructor turns a null label into an empty string and trims it, so
     * labelSuffix() is never null and the blank checks elsewhere need no null test.
     */
    record Candidate(Path path, String labelSuffix) {
        Candidate {
            labelSuffix = labelSuffix == null ? "" : labelSuffix.trim();
        }

        String labelSuffixOrPath() {
            if (!labelSuffix.isBlank()) {
                return labelSuffix;
            }
            return path == null ? "" : path.toString();
        }
    }
}
