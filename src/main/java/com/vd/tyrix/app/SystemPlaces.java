/*
 * Builds the ordered list of quick-access folders: the home directory first, then the standard
 * folders for the current platform, then Google Drive, Dropbox and NFS candidates supplied by
 * helper classes. The public entry reads user.home and the process environment and checks each
 * folder with isVisibleDirectory; the package-private overloads take all of these as arguments so
 * they can be driven with fixed inputs. Every entry goes through addPlace, which drops null or
 * unavailable paths and any path whose absolute normalized form is already listed. The order of
 * the add calls therefore sets both the display order and which entry wins a duplicate.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.platform.PlatformSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class SystemPlaces {
    private SystemPlaces() {
    }

    /**
     * Returns an empty list when user.home is missing or blank. The XDG user-dirs file is read
     * only on Linux; other platforms pass an empty map.
     */
    public static List<Place> availablePlaces() {
        var home = userHome();
        if (home == null) {
            return List.of();
        }

        Map<String, String> environment = System.getenv();
        return availablePlaces(
            PlatformSupport.currentFamily(),
            home,
            environment,
            SystemPlaces::isVisibleDirectory,
            PlatformSupport.isLinux() ? loadXdgUserDirs(home, environment) : Map.of()
        );
    }

    /**
     * A null family is treated as OTHER, and that same value is passed to the three candidate
     * helpers. A null home or predicate returns an empty list before any helper is called.
     */
    static List<Place> availablePlaces(
        PlatformSupport.Family family,
        Path home,
        Map<String, String> environment,
        Predicate<Path> available,
        Map<String, String> xdgUserDirs
    ) {
        if (home == null || available == null) {
            return List.of();
        }

        PlatformSupport.Family effectiveFamily = family == null ? PlatformSupport.Family.OTHER : family;
        return availablePlaces(
            effectiveFamily,
            home,
            environment,
            available,
            xdgUserDirs,
            GoogleDriveDesktopPlaces.candidates(effectiveFamily, home, environment),
            DropboxDesktopPlaces.candidates(effectiveFamily, home, environment),
            NfsMountPlaces.candidates(effectiveFamily)
        );
    }

    /**
     * Core assembly step. It repeats the null check so callers of this overload directly get the
     * same empty-list result.
     */
    static List<Place> availablePlaces(
        PlatformSupport.Family family,
        Path home,
        Map<String, String> environment,
        Predicate<Path> available,
        Map<String, String> xdgUserDirs,
        List<GoogleDriveDesktopPlaces.Candidate> googleDriveCandidates,
        List<DropboxDesktopPlaces.Candidate> dropboxCandidates,
        List<NfsMountPlaces.Candidate> nfsCandidates
    ) {
        if (home == null || available == null) {
            return List.of();
        }

        List<Place> places = new ArrayList<>();
        Set<Path> seenPaths = new HashSet<>();
        // Home is added first so it claims its path. For example, XDG_DESKTOP_DIR="$HOME/" expands
        // to the home path, normalizes to the same key, and the desktop entry is dropped.
        addPlace(places, seenPaths, available, "home", "menu.place_home", home);

        PlatformSupport.Family effectiveFamily = family == null ? PlatformSupport.Family.OTHER : family;
        // Covers all four families, so exactly one platform block runs.
        switch (effectiveFamily) {
            case MAC_OS -> addMacPlaces(places, seenPaths, available, home);
            case WINDOWS -> addWindowsPlaces(places, seenPaths, available, home, environment);
            case LINUX -> addLinuxPlaces(places, seenPaths, available, home, xdgUserDirs);
            case OTHER -> addCommonPlaces(places, seenPaths, available, home);
        }
        // Cloud and NFS entries come after the platform folders, so a candidate whose path equals
        // a standard folder is skipped as a duplicate.
        addGoogleDrivePlaces(places, seenPaths, available, googleDriveCandidates);
        addDropboxPlaces(places, seenPaths, available, dropboxCandidates);
        addNfsPlaces(places, seenPaths, available, nfsCandidates);

        // List.copyOf hands callers an unmodifiable list.
        return List.copyOf(places);
    }

    private static void addMacPlaces(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        Path home
    ) {
        // macOS uses Movies where the other families use Videos.
        addPlace(places, seenPaths, available, "desktop", "menu.place_desktop", home.resolve("Desktop"));
        addPlace(places, seenPaths, available, "documents", "menu.place_documents", home.resolve("Documents"));
        addPlace(places, seenPaths, available, "downloads", "menu.place_downloads", home.resolve("Downloads"));
        addPlace(places, seenPaths, available, "pictures", "menu.place_pictures", home.resolve("Pictures"));
        addPlace(places, seenPaths, available, "music", "menu.place_music", home.resolve("Music"));
        addPlace(places, seenPaths, available, "movies", "menu.place_movies", home.resolve("Movies"));
        addPlace(places, seenPaths, available, "public", "menu.place_public", home.resolve("Public"));
        // The iCloud Drive folder sits inside the Library folder, so it is listed only if that
        // nested directory passes the availability test.
        addPlace(
            places,
            seenPaths,
            available,
            "icloud-drive",
            "menu.place_icloud_drive",
            home.resolve("Library").resolve("Mobile Documents").resolve("com~apple~CloudDocs")
        );
    }

    private static void addWindowsPlaces(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        Path home,
        Map<String, String> environment
    ) {
        addPlace(places, seenPaths, available, "desktop", "menu.place_desktop", home.resolve("Desktop"));
        addPlace(places, seenPaths, available, "documents", "menu.place_documents", home.resolve("Documents"));
        addPlace(places, seenPaths, available, "downloads", "menu.place_downloads", home.resolve("Downloads"));
        addPlace(places, seenPaths, available, "pictures", "menu.place_pictures", home.resolve("Pictures"));
        addPlace(places, seenPaths, available, "music", "menu.place_music", home.resolve("Music"));
        addPlace(places, seenPaths, available, "videos", "menu.place_videos", home.resolve("Videos"));
        // publicProfile can return null, which addPlace silently skips.
        addPlace(places, seenPaths, available, "public", "menu.place_public", publicProfile(home, environment));
        // OneDrive folders are added last among the Windows entries, so they lose to any earlier
        // folder with the same path.
        addOneDrivePlace(places, seenPaths, available, environment);
    }

    private static void addLinuxPlaces(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        Path home,
        Map<String, String> xdgUserDirs
    ) {
        // Each Linux folder comes from the user-dirs map when it is set, otherwise from the home
        // directory and the English fallback name. Linux alone also lists Templates.
        addPlace(places, seenPaths, available, "desktop", "menu.place_desktop", xdgPath(home, xdgUserDirs, "XDG_DESKTOP_DIR", "Desktop"));
        addPlace(places, seenPaths, available, "documents", "menu.place_documents", xdgPath(home, xdgUserDirs, "XDG_DOCUMENTS_DIR", "Documents"));
        addPlace(places, seenPaths, available, "downloads", "menu.place_downloads", xdgPath(home, xdgUserDirs, "XDG_DOWNLOAD_DIR", "Downloads"));
        addPlace(places, seenPaths, available, "pictures", "menu.place_pictures", xdgPath(home, xdgUserDirs, "XDG_PICTURES_DIR", "Pictures"));
        addPlace(places, seenPaths, available, "music", "menu.place_music", xdgPath(home, xdgUserDirs, "XDG_MUSIC_DIR", "Music"));
        addPlace(places, seenPaths, available, "videos", "menu.place_videos", xdgPath(home, xdgUserDirs, "XDG_VIDEOS_DIR", "Videos"));
        addPlace(places, seenPaths, available, "public", "menu.place_public", xdgPath(home, xdgUserDirs, "XDG_PUBLICSHARE_DIR", "Public"));
        addPlace(places, seenPaths, available, "templates", "menu.place_templates", xdgPath(home, xdgUserDirs, "XDG_TEMPLATES_DIR", "Templates"));
    }

    private static void addCommonPlaces(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        Path home
    ) {
        // The OTHER family gets six home subfolders and no Public entry.
        addPlace(places, seenPaths, available, "desktop", "menu.place_desktop", home.resolve("Desktop"));
        addPlace(places, seenPaths, available, "documents", "menu.place_documents", home.resolve("Documents"));
        addPlace(places, seenPaths, available, "downloads", "menu.place_downloads", home.resolve("Downloads"));
        addPlace(places, seenPaths, available, "pictures", "menu.place_pictures", home.resolve("Pictures"));
        addPlace(places, seenPaths, available, "music", "menu.place_music", home.resolve("Music"));
        addPlace(places, seenPaths, available, "videos", "menu.place_videos", home.resolve("Videos"));
    }

    private static void addOneDrivePlace(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        Map<String, String> environment
    ) {
        // Without environment variables, no OneDrive folder can be located.
        if (environment == null || environment.isEmpty()) {
            return;
        }

        // All three variables share the id "onedrive". If two of them point to the same folder,
        // only the first one survives deduplication. If they point to different folders, two
        // entries with the same id appear.
        addPlace(places, seenPaths, available, "onedrive", "menu.place_onedrive", environmentPath(environment, "OneDrive"));
        addPlace(places, seenPaths, available, "onedrive", "menu.place_onedrive", environmentPath(environment, "OneDriveCommercial"));
        addPlace(places, seenPaths, available, "onedrive", "menu.place_onedrive", environmentPath(environment, "OneDriveConsumer"));
    }

    private static void addGoogleDrivePlaces(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        List<GoogleDriveDesktopPlaces.Candidate> candidates
    ) {
        // The availability predicate is handed to the helper. The surviving candidates are then
        // added with an always-true predicate, so they are not tested again here.
        List<GoogleDriveDesktopPlaces.Candidate> availableGoogleDriveCandidates =
            GoogleDriveDesktopPlaces.availableCandidates(candidates, available);
        // A suffix is attached only when more than one candidate survives. The count is taken
        // before deduplication, so if one of two survivors is dropped as a duplicate, the other
        // still carries its suffix.
        boolean needsSuffix = availableGoogleDriveCandidates.size() > 1;
        for (GoogleDriveDesktopPlaces.Candidate candidate : availableGoogleDriveCandidates) {
            addPlace(
                places,
                seenPaths,
                ignored -> true,
                "google-drive",
                "menu.place_google_drive",
                candidate.path(),
                needsSuffix ? candidate.labelSuffixOrPath() : ""
            );
        }
    }

    private static void addDropboxPlaces(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        List<DropboxDesktopPlaces.Candidate> candidates
    ) {
        // Same scheme as Google Drive: filter through the helper, then suffix only when at least
        // two remain.
        List<DropboxDesktopPlaces.Candidate> availableDropboxCandidates =
            DropboxDesktopPlaces.availableCandidates(candidates, available);
        boolean needsSuffix = availableDropboxCandidates.size() > 1;
        for (DropboxDesktopPlaces.Candidate candidate : availableDropboxCandidates) {
            addPlace(
                places,
                seenPaths,
                ignored -> true,
                "dropbox",
                "menu.place_dropbox",
                candidate.path(),
                needsSuffix ? candidate.labelSuffixOrPath() : ""
            );
        }
    }

    private static void addNfsPlaces(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        List<NfsMountPlaces.Candidate> candidates
    ) {
        // Same scheme for NFS mounts, using the family-specific candidates.
        List<NfsMountPlaces.Candidate> availableNfsCandidates =
            NfsMountPlaces.availableCandidates(candidates, available);
        boolean needsSuffix = availableNfsCandidates.size() > 1;
        for (NfsMountPlaces.Candidate candidate : availableNfsCandidates) {
            addPlace(
                places,
                seenPaths,
                ignored -> true,
                "nfs",
                "menu.place_nfs",
                candidate.path(),
                needsSuffix ? candidate.labelSuffixOrPath() : ""
            );
        }
    }

    private static Path publicProfile(Path home, Map<String, String> environment) {
        Path fromEnvironment = environmentPath(environment, "PUBLIC");
        if (fromEnvironment != null) {
            return fromEnvironment;
        }
        Path usersDirectory = home == null ? null : home.getParent();
        return usersDirectory == null ? null : usersDirectory.resolve("Public");
    }

    /**
     * Returns null for a missing key, a blank value, or a value Path.of rejects.
     * InvalidPathException is a RuntimeException, so it is caught here.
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
     * A missing or blank entry falls back to home/fallbackName. Otherwise the configured string
     * has its home references expanded.
     */
    private static Path xdgPath(Path home, Map<String, String> xdgUserDirs, String key, String fallbackName) {
        String configured = xdgUserDirs == null ? null : xdgUserDirs.get(key);
        if (configured == null || configured.isBlank()) {
            return home.resolve(fallbackName);
        }
        return expandHome(home, configured);
    }

    /**
     * A missing file or an IOException yields an empty map, so every xdgPath call falls back to
     * the default folder name.
     */
    private static Map<String, String> loadXdgUserDirs(Path home, Map<String, String> environment) {
        Path configFile = xdgConfigHome(home, environment).resolve("user-dirs.dirs");
        if (!Files.isRegularFile(configFile)) {
            return Map.of();
        }

        try {
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            // Reads the file as shell-style KEY=value lines, skipping blank lines and lines
            // starting with #.
            for (String line : Files.readAllLines(configFile)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                int separator = trimmed.indexOf('=');
                // Skips lines with no '=' and lines that start with '=', since neither has a key.
                if (separator <= 0) {
                    continue;
                }
                String key = trimmed.substring(0, separator).trim();
                // For XDG_DOWNLOAD_DIR="$HOME/Downloads" the key is XDG_DOWNLOAD_DIR and the value
                // is $HOME/Downloads. A later line with the same key overwrites an earlier one.
                String value = unquote(trimmed.substring(separator + 1).trim());
                if (!key.isBlank() && !value.isBlank()) {
                    values.put(key, value);
                }
            }
            return Map.copyOf(values);
        } catch (IOException ignored) {
            return Map.of();
        }
    }

    /**
     * Uses XDG_CONFIG_HOME when it is set and parses, otherwise home/.config.
     */
    private static Path xdgConfigHome(Path home, Map<String, String> environment) {
        Path configured = environmentPath(environment, "XDG_CONFIG_HOME");
        return configured == null ? home.resolve(".config") : configured;
    }

    /**
     * Strips one matching pair of surrounding double or single quotes. Mismatched quotes and
     * strings shorter than two characters are returned unchanged. A value of "" becomes empty and
     * is then rejected by the isBlank check.
     */
    private static String unquote(String value) {
        if (value == null || value.length() < 2) {
            return value;
        }
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * A purely textual substitution of both $HOME and ${HOME}, e.g. "${HOME}/Pics" becomes
     * "/home/u/Pics". Other variables are left as literal text.
     */
    private static Path expandHome(Path home, String value) {
        String expanded = value
            .replace("$HOME", home.toString())
            .replace("${HOME}", home.toString());
        return Path.of(expanded);
    }

    /**
     * Convenience overload for entries that never need a label suffix.
     */
    private static void addPlace(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        String id,
        String labelKey,
        Path path
    ) {
        addPlace(places, seenPaths, available, id, labelKey, path, "");
    }

    private static void addPlace(
        List<Place> places,
        Set<Path> seenPaths,
        Predicate<Path> available,
        String id,
        String labelKey,
        Path path,
        String labelSuffix
    ) {
        // Availability is tested on the path as given, before it is made absolute.
        if (path == null || !available.test(path)) {
            return;
        }

        // Normalization is lexical: "a/./b" and "a/x/../b" collapse to one key, but symlinks are
        // not resolved. Relative paths resolve against the working directory. The stored Place
        // keeps the original path, not this key.
        Path normalizedPath = path.toAbsolutePath().normalize();
        // Set.add returns false for a key already seen, which is what keeps only the first entry
        // for each folder.
        if (seenPaths.add(normalizedPath)) {
            places.add(new Place(id, labelKey, path, labelSuffix));
        }
    }

    /**
     * Returns null for a missing or blank property, which makes the public entry return an empty
     * list.
     */
    private static Path userHome() {
        String home = System.getProperty("user.home");
        return home == null || home.isBlank() ? null : Path.of(home);
    }

    /**
     * The folder must exist as a directory and be readable; a null path is rejected before either
     * file check.
     */
    private static boolean isVisibleDirectory(Path path) {
        return path != null && Files.isDirectory(path) && Files.isReadable(path);
    }

    /**
     * An immutable menu entry: id, translation key for its label, the folder, and an optional
     * suffix that tells apart several entries of one kind.
     */
    public record Place(String id, String labelKey, Path path, String labelSuffix) {
        /**
         * Creates a place with no label suffix.
         */
        public Place(String id, String labelKey, Path path) {
            this(id, labelKey, path, "");
        }

        /**
         * Rejects a blank id or label key and a null path with IllegalArgumentException. It
         * lowercases the id with Locale.ROOT so the result does not depend on the default locale,
         * and turns a null suffix into "" while trimming any other suffix.
         */
        public Place {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("id must not be blank");
            }
            if (labelKey == null || labelKey.isBlank()) {
                throw new IllegalArgumentException("labelKey must not be blank");
            }
            if (path == null) {
                throw new IllegalArgumentException("path must not be null");
            }
            id = id.toLowerCase(Locale.ROOT);
            labelSuffix = labelSuffix == null ? "" : labelSuffix.trim();
        }
    }
}
