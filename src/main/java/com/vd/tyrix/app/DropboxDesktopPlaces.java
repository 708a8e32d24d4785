/*
 * Builds an ordered list of possible Dropbox folders, then filters it down to usable, distinct
 * entries. candidates gathers the home Dropbox folder, three environment variables, account paths
 * read from info.json files in several per-user locations, and on macOS the Dropbox entries under
 * Library/CloudStorage; it does not check whether they exist. availableCandidates applies a
 * caller-supplied test and collapses entries that resolve to the same real path, keeping a
 * labelled duplicate over an unlabelled one. A label is a localized account name, a raw account
 * key or a CloudStorage suffix.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.util.SimpleJsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Locates Dropbox desktop-client folders from well-known locations, environment variables and local metadata. */
final class DropboxDesktopPlaces {
    private DropboxDesktopPlaces() {
    }

    static List<Candidate> candidates(
        PlatformSupport.Family family,
        Path home,
        Map<String, String> environment
    ) {
        List<Candidate> candidates = new ArrayList<>();
        if (home != null) {
            candidates.add(new Candidate(home.resolve("Dropbox"), ""));
        }

        // environmentPath returns null for a missing or invalid value, so these candidates can
        // hold a null path; availableCandidates skips such entries.
        candidates.add(new Candidate(environmentPath(environment, "DROPBOX_PATH"), ""));
        candidates.add(new Candidate(environmentPath(environment, "DROPBOX_FOLDER"), ""));
        candidates.add(new Candidate(environmentPath(environment, "DROPBOX"), ""));

        infoJsonPaths(home, environment).stream()
            .map(DropboxDesktopPlaces::infoJsonCandidates)
            .flatMap(Collection::stream)
            .forEach(candidates::add);

        // A null family is treated as OTHER, so only the generic locations are used.
        PlatformSupport.Family effectiveFamily = family == null ? PlatformSupport.Family.OTHER : family;
        if (effectiveFamily == PlatformSupport.Family.MAC_OS && home != null) {
            candidates.addAll(macCloudStorageCandidates(home));
        }
        return candidates;
    }

    static List<Candidate> availableCandidates(
        List<Candidate> candidates,
        Predicate<Path> available
    ) {
        if (candidates == null || candidates.isEmpty() || available == null) {
            return List.of();
        }
        // A list rather than a set keeps first-seen order and lets a later duplicate replace an
        // earlier one at the same index.
        List<Candidate> result = new ArrayList<>();
        List<Path> seen = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.path() == null || !available.test(candidate.path())) {
                continue;
            }
            // Duplicates are keyed by real path, so a symlink and its target count as one folder.
            // A path that cannot be resolved falls back to its absolute normalized form.
            Path key = canonicalPath(candidate.path());
            int existingIndex = seen.indexOf(key);
            if (existingIndex < 0) {
                seen.add(key);
                result.add(candidate);
                continue;
            }
            // Example: home/Dropbox with no label, then the same folder from info.json labelled
            // Personal; the labelled entry replaces the first in place. When both duplicates have
            // labels, the first one is kept.
            if (candidateHasBetterLabel(candidate, result.get(existingIndex))) {
                result.set(existingIndex, candidate);
            }
        }
        return result;
    }

    /**
     * Expects a top-level object whose values are account objects with a string "path". Non-object
     * values and missing or blank paths are skipped, and unparseable or non-object JSON gives an
     * empty list.
     */
    static List<Candidate> parseInfoJson(String json) {
        Object parsed;
        try {
            parsed = SimpleJsonParser.parse(json);
        } catch (IllegalArgumentException ex) {
            return List.of();
        }
        if (!(parsed instanceof Map<?, ?> root)) {
            return List.of();
        }

        List<Candidate> candidates = new ArrayList<>();
        for (Map.Entry<?, ?> entry : root.entrySet()) {
            if (!(entry.getValue() instanceof Map<?, ?> account)) {
                continue;
            }
            Object path = account.get("path");
            if (!(path instanceof String pathString) || pathString.isBlank()) {
                continue;
            }
            candidates.add(new Candidate(Path.of(pathString), accountLabel(entry.getKey())));
        }
        return candidates;
    }

    private static List<Candidate> infoJsonCandidates(Path infoJsonPath) {
        if (infoJsonPath == null || !Files.isRegularFile(infoJsonPath)) {
            return List.of();
        }
        try {
            return parseInfoJson(Files.readString(infoJsonPath));
        } catch (IOException | RuntimeException ex) {
            return List.of();
        }
    }

    private static List<Path> infoJsonPaths(Path home, Map<String, String> environment) {
        // The set drops a repeat, such as APPDATA pointing at the Roaming folder already derived
        // from home, while keeping insertion order.
        Set<Path> paths = new LinkedHashSet<>();
        if (home != null) {
            paths.add(home.resolve(".dropbox").resolve("info.json"));
            paths.add(home.resolve("Library").resolve("Application Support").resolve("Dropbox").resolve("info.json"));
            paths.add(home.resolve("AppData").resolve("Roaming").resolve("Dropbox").resolve("info.json"));
            paths.add(home.resolve("AppData").resolve("Local").resolve("Dropbox").resolve("info.json"));
        }

        addInfoJsonPath(paths, environmentPath(environment, "APPDATA"));
        addInfoJsonPath(paths, environmentPath(environment, "LOCALAPPDATA"));
        return List.copyOf(paths);
    }

    private static void addInfoJsonPath(Set<Path> paths, Path parent) {
        if (paths == null || parent == null) {
            return;
        }
        paths.add(parent.resolve("Dropbox").resolve("info.json"));
    }

    private static List<Candidate> macCloudStorageCandidates(Path home) {
        Path cloudStorage = home.resolve("Library").resolve("CloudStorage");
        if (!Files.isDirectory(cloudStorage)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(cloudStorage)) {
            // Keeps "Dropbox" or any name starting with "Dropbox-", compared case-insensitively,
            // and sorts by name ignoring case so the order is stable.
            return children
                .filter(DropboxDesktopPlaces::isDropboxCloudStorageName)
                .sorted(Comparator.comparing(
                    path -> path.getFileName() == null ? "" : path.getFileName().toString(),
                    String.CASE_INSENSITIVE_ORDER
                ))
                .map(path -> new Candidate(path, cloudStorageLabelSuffix(path)))
                .toList();
        } catch (IOException | SecurityException ignored) {
            return List.of();
        }
    }

    private static boolean isDropboxCloudStorageName(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString();
        return "Dropbox".equalsIgnoreCase(name) || name.regionMatches(true, 0, "Dropbox-", 0, "Dropbox-".length());
    }

    /**
     * For "Dropbox-Work" this returns "Work"; a plain "Dropbox" gives an empty suffix.
     */
    private static String cloudStorageLabelSuffix(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String name = path.getFileName().toString();
        String prefix = "Dropbox-";
        if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return name.substring(prefix.length()).trim();
        }
        return "";
    }

    /**
     * After trimming and lowercasing, "personal" maps to a localized personal name and "business"
     * or "team" to a localized business name. Any other non-blank key is kept, trimmed, as
     * written.
     */
    private static String accountLabel(Object key) {
        if (!(key instanceof String value) || value.isBlank()) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("personal".equals(normalized)) {
            return I18n.tr("menu.cloud_account_personal");
        }
        if ("business".equals(normalized) || "team".equals(normalized)) {
            return I18n.tr("menu.cloud_account_business");
        }
        return value.trim();
    }

    private static Path canonicalPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException | RuntimeException ex) {
            return path.toAbsolutePath().normalize();
        }
    }

    private static boolean candidateHasBetterLabel(Candidate candidate, Candidate existing) {
        return candidate != null
            && existing != null
            && !candidate.labelSuffix().isBlank()
            && existing.labelSuffix().isBlank();
    }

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

    record Candidate(Path path, String labelSuffix) {
        /**
         * Null labels become empty and others are trimmed, so labelSuffix() is not null.
         */
        Candidate {
            labelSuffix = labelSuffix == null ? "" : labelSuffix.trim();
        }

        /**
         * Returns the suffix when it has text, otherwise the path text, or an empty string when
         * the path is null.
         */
        String labelSuffixOrPath() {
            if (!labelSuffix.isBlank()) {
                return labelSuffix;
            }
            return path == null ? "" : path.toString();
        }
    }
}
