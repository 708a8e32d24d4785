/*
 * Builds the sorted list of top-level volumes shown to the user and passes eject requests to a
 * platform backend. A backend lists raw roots: on macOS, / plus the directories under /Volumes;
 * elsewhere, the JVM file roots, classified by Windows drive type or FileStore type. listVolumes
 * resolves each root to a real path and keeps only the first entry for each path. It then replaces
 * the storage space with a live FileStore reading, and the details with the provider's result when
 * there is one. It may also swap the display name for the provider's volume name, then sorts by
 * kind, drive letter or name, and path.
 */
package com.vd.tyrix.volumes;

import com.sun.jna.platform.win32.Kernel32;
import com.vd.tyrix.filesystem.StorageSpaceInfo;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

/**
 * Loads normalized top-level filesystem roots.
 *
 * <p>macOS lists {@code /} plus the directories under {@code /Volumes}. Windows and other non-macOS
 * desktops fall back to Java file roots plus drive type and network FileStore metadata probes.
 */
public final class VolumeCatalogService {
    /**
     * Matches a bare drive root after trimming: a letter, a colon and at most one slash or
     * backslash. So "C:", "C:\" and "c:/" match, but "C:\Users" does not; group 1 is the letter.
     */
    private static final Pattern WINDOWS_DRIVE_ROOT = Pattern.compile("^([A-Za-z]):(?:\\\\|/)?$");
    /**
     * Finds "(X:)" anywhere in a label, e.g. "Local Disk (D:)" gives D. The leading .* is greedy,
     * so "A (C:) B (E:)" gives the last letter, E.
     */
    private static final Pattern WINDOWS_DRIVE_IN_LABEL = Pattern.compile(".*\\(([A-Za-z]):\\).*");
    private final VolumeBackend backend;
    /**
     * Never null after construction, because a null argument becomes EMPTY, and detailsFor then
     * keeps the backend's own details.
     */
    private final VolumeDetailsProvider detailsProvider;

    /**
     * Picks the macOS backend or the file-roots fallback from the current platform.
     */
    public VolumeCatalogService() {
        this(createDefaultBackend());
    }

    public VolumeCatalogService(VolumeBackend backend) {
        this(backend, new OshiVolumeDetailsProvider());
    }

    /**
     * A null backend fails at once with NullPointerException, while a null provider is accepted.
     */
    VolumeCatalogService(VolumeBackend backend, VolumeDetailsProvider detailsProvider) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.detailsProvider = detailsProvider == null ? VolumeDetailsProvider.EMPTY : detailsProvider;
    }

    public List<VolumeDescriptor> listVolumes() {
        // Keyed by normalized path, and putIfAbsent keeps the first backend entry per path. A
        // symlink and its target therefore collapse into one entry that carries the first one's id
        // and kind.
        Map<Path, VolumeDescriptor> deduplicated = new LinkedHashMap<>();
        for (VolumeDescriptor volume : backend.listVolumes()) {
            // Null entries and entries without a root are skipped, so normalize never sees null
            // here.
            if (volume == null || volume.rootPath() == null) {
                continue;
            }
            Path normalized = normalize(volume.rootPath());
            // Details are resolved first because displayNameFor reads them to decide whether to
            // use the provider's volume name.
            VolumeDetails details = detailsFor(normalized, volume.details());
            deduplicated.putIfAbsent(normalized, new VolumeDescriptor(
                    volume.id(),
                    normalized,
                    displayNameFor(normalized, volume.effectiveDisplayName(), details),
                    volume.kind(),
                    volume.ejectSupported(),
                    volume.available(),
                    storageSpaceFor(normalized, volume.storageSpace()),
                    details
            ));
        }
        // Buckets come first (SYSTEM, INTERNAL, REMOVABLE, NETWORK), then the logical key, then
        // the case-insensitive display name. The case-insensitive path is the last tie-breaker.
        return deduplicated.values().stream()
                .sorted(Comparator
                        .comparing(VolumeCatalogService::sortBucket)
                        .thenComparing(VolumeCatalogService::logicalSortKey)
                        .thenComparing(volume -> volume.effectiveDisplayName().toLowerCase(Locale.ROOT))
                        .thenComparing(volume -> volume.rootPath().toString().toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * The backend decides what is supported and which errors to throw; the descriptor is passed on
     * unchanged.
     */
    public void eject(VolumeDescriptor volume) throws IOException {
        backend.eject(volume);
    }

    public boolean forceEjectSupported(VolumeDescriptor volume) {
        return backend.forceEjectSupported(volume);
    }

    public void forceEject(VolumeDescriptor volume) throws IOException {
        backend.forceEject(volume);
    }

    /**
     * The switch has no default, so adding a VolumeKind constant stops compilation until it gets a
     * bucket here.
     */
    private static int sortBucket(VolumeDescriptor volume) {
        return switch (volume.kind()) {
            case SYSTEM -> 0;
            case INTERNAL -> 1;
            case REMOVABLE -> 2;
            case NETWORK -> 3;
        };
    }

    /**
     * On Windows, "C:\" gives "drive:c". Names without a letter use the lowercased name instead,
     * so within a bucket "data" sorts before "drive:c" because 'a' < 'r'.
     */
    private static String logicalSortKey(VolumeDescriptor volume) {
        if (PlatformSupport.isWindows()) {
            // Sort drives by letter, taken from the root path (C:\) or from a label such as "Disk (C:)".
            Optional<Character> driveLetter = windowsDriveLetter(volume.rootPath().toString())
                    .or(() -> windowsDriveLetter(volume.effectiveDisplayName()));
            if (driveLetter.isPresent()) {
                return "drive:" + Character.toLowerCase(driveLetter.get());
            }
        }
        return volume.effectiveDisplayName().toLowerCase(Locale.ROOT);
    }

    /**
     * Tries the bare-root form before the label form. The letter is returned in its original case,
     * and callers lowercase it.
     */
    private static Optional<Character> windowsDriveLetter(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        String trimmed = text.trim();
        Matcher rootMatcher = WINDOWS_DRIVE_ROOT.matcher(trimmed);
        if (rootMatcher.matches()) {
            return Optional.of(rootMatcher.group(1).charAt(0));
        }
        Matcher labelMatcher = WINDOWS_DRIVE_IN_LABEL.matcher(trimmed);
        if (labelMatcher.matches()) {
            return Optional.of(labelMatcher.group(1).charAt(0));
        }
        return Optional.empty();
    }

    /**
     * toRealPath resolves symlinks and needs the path to exist. When it throws, the path is only
     * made absolute and lexically normalized, so an unreachable root is still listed instead of
     * dropped.
     */
    private static Path normalize(Path rootPath) {
        if (rootPath == null) {
            return null;
        }
        try {
            return rootPath.toRealPath().normalize();
        } catch (IOException ignored) {
            return rootPath.toAbsolutePath().normalize();
        }
    }

    private static StorageSpaceInfo storageSpaceFor(Path rootPath, StorageSpaceInfo fallback) {
        if (rootPath == null) {
            return fallback;
        }
        try {
            FileStore fileStore = Files.getFileStore(rootPath);
            long totalBytes = fileStore.getTotalSpace();
            long usableBytes = fileStore.getUsableSpace();
            // A zero or negative total, or a negative usable count, is taken as no reading. The
            // fallback, which may be null, is kept.
            if (totalBytes <= 0L || usableBytes < 0L) {
                return fallback;
            }
            return new StorageSpaceInfo(totalBytes, usableBytes);
        } catch (IOException | RuntimeException ex) {
            // Storage space is optional metadata; keep the backend's value when the store can't be read.
            return fallback;
        }
    }

    /**
     * Any result from the provider wins, even one whose fields are all blank; the fallback may be
     * null.
     */
    private VolumeDetails detailsFor(Path rootPath, VolumeDetails fallback) {
        return detailsProvider.detailsFor(rootPath)
                .orElse(fallback);
    }

    /**
     * The provider's volume name is used only when its mount point matches this root and the name
     * is not itself a path or device. E.g. root /Volumes/Data with mount point "/Volumes/Data/"
     * and name "Data" gives "Data", while the name "/dev/disk2s1" keeps the fallback.
     */
    private static String displayNameFor(Path rootPath, String fallback, VolumeDetails details) {
        if (details != null
                && isSamePathText(rootPath, details.mountPoint())
                && isHumanDisplayName(details.volumeName(), rootPath, details.mountPoint())) {
            return details.volumeName();
        }
        return fallback;
    }

    /**
     * Compares text, not filesystem identity: case is ignored, backslashes become slashes and
     * trailing slashes are dropped, so "C:\" and "c:/" both become "c:".
     */
    private static boolean isSamePathText(Path rootPath, String candidate) {
        if (rootPath == null || candidate == null || candidate.isBlank()) {
            return false;
        }
        return normalizeDisplayNameCandidate(rootPath.toString())
                .equals(normalizeDisplayNameCandidate(candidate));
    }

    /**
     * Rejects blank names, names equal to the root or mount point, /dev/ names, \\.\ device paths
     * and bare drive roots such as "D:".
     */
    private static boolean isHumanDisplayName(String candidate, Path rootPath, String mountPoint) {
        if (candidate == null || candidate.isBlank()) {
            return false;
        }
        String trimmed = candidate.trim();
        String normalizedCandidate = normalizeDisplayNameCandidate(trimmed);
        if (normalizedCandidate.isBlank()) {
            return false;
        }
        if (normalizedCandidate.equals(normalizeDisplayNameCandidate(rootPath == null ? "" : rootPath.toString()))) {
            return false;
        }
        if (normalizedCandidate.equals(normalizeDisplayNameCandidate(mountPoint))) {
            return false;
        }
        // Backslashes are already turned into slashes, so a \\.\ device path shows up as //./
        return !normalizedCandidate.startsWith("/dev/")
                && !normalizedCandidate.startsWith("//./")
                && !WINDOWS_DRIVE_ROOT.matcher(trimmed).matches();
    }

    private static String normalizeDisplayNameCandidate(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String normalized = value.trim().replace('\\', '/');
        // The loop stops at one character, so "/" stays "/". For example, " \Server\Share\ "
        // becomes "//server/share".
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * {@code true} when a FileStore type or name looks like a network filesystem such as SMB, CIFS,
     * AFP, NFS, WebDAV, SSHFS or NCPFS.
     */
    public static boolean isNetworkFileStoreType(String storeType) {
        if (storeType == null || storeType.isBlank()) {
            return false;
        }
        String normalized = storeType.toLowerCase(Locale.ROOT);
        // These are substring tests, so store types such as "smbfs" or "fuse.sshfs" also count as
        // network.
        return normalized.contains("smb")
                || normalized.contains("cifs")
                || normalized.contains("afp")
                || normalized.contains("nfs")
                || normalized.contains("webdav")
                || normalized.contains("davfs")
                || normalized.contains("sshfs")
                || normalized.contains("ncpfs");
    }

    /**
     * A match on either the store type or the store name marks the root as network-backed.
     */
    private static boolean isNetworkFileStore(Path rootPath) {
        if (rootPath == null) {
            return false;
        }
        try {
            FileStore fileStore = Files.getFileStore(rootPath);
            return isNetworkFileStoreType(fileStore.type()) || isNetworkFileStoreType(fileStore.name());
        } catch (IOException | RuntimeException ex) {
            // A store that can't be read is not treated as network-backed.
            return false;
        }
    }

    static VolumeBackend createDefaultBackend() {
        return PlatformSupport.isMacOs() ? new MacVolumeBackend() : new FallbackVolumeBackend();
    }

    /**
     * The Swing shell name is preferred when it is non-blank. Otherwise the last path element is
     * used, or the whole path for roots such as / or C:\, which have no file name.
     */
    private static String displayNameFor(Path rootPath) {
        try {
            String systemDisplayName = FileSystemView.getFileSystemView().getSystemDisplayName(rootPath.toFile());
            if (systemDisplayName != null && !systemDisplayName.isBlank()) {
                return systemDisplayName;
            }
        } catch (RuntimeException ignored) {
            // Display metadata is best-effort; fall back to the path's own name.
        }

        Path fileName = rootPath.getFileName();
        return fileName == null ? rootPath.toString() : fileName.toString();
    }

    /**
     * Lists JVM file roots; used on every platform other than macOS.
     */
    static final class FallbackVolumeBackend implements VolumeBackend {
        /**
         * Never null; maps a root to a kind when the platform can tell, else empty.
         */
        private final Function<Path, Optional<VolumeKind>> platformRootKindDetector;

        FallbackVolumeBackend() {
            this(VolumeCatalogService::detectPlatformRootKind);
        }

        /**
         * A null detector becomes one that always answers empty, leaving only the "/" check and
         * the FileStore probe.
         */
        FallbackVolumeBackend(Function<Path, Optional<VolumeKind>> platformRootKindDetector) {
            this.platformRootKindDetector = platformRootKindDetector == null
                    ? rootPath -> Optional.empty()
                    : platformRootKindDetector;
        }

        @Override
        public List<VolumeDescriptor> listVolumes() {
            // A null or empty array gives an empty list instead of failing.
            File[] roots = File.listRoots();
            if (roots == null || roots.length == 0) {
                return List.of();
            }
            return Arrays.stream(roots)
                    .map(File::toPath)
                    .map(this::toDescriptor)
                    .toList();
        }

        /**
         * The id is "volume:" plus the normalized path. Eject is never offered and the root is
         * always reported as available, and the kind is worked out from the root as listed.
         */
        private VolumeDescriptor toDescriptor(Path rootPath) {
            Path normalized = VolumeCatalogService.normalize(rootPath);
            return new VolumeDescriptor(
                    "volume:" + normalized,
                    normalized,
                    VolumeCatalogService.displayNameFor(normalized),
                    kindForFallbackRoot(rootPath, platformRootKindDetector),
                    false,
                    true
            );
        }

        /**
         * The checks run in order: a literal "/" is SYSTEM, then the platform detector, then the
         * network FileStore probe, and INTERNAL otherwise. E.g. Windows Z:\ with drive type 4
         * gives NETWORK without probing its store.
         */
        static VolumeKind kindForFallbackRoot(Path rootPath, Function<Path, Optional<VolumeKind>> platformRootKindDetector) {
            if ("/".equals(rootPath.toString())) {
                return VolumeKind.SYSTEM;
            }
            Optional<VolumeKind> platformKind = platformRootKindDetector == null
                    ? Optional.empty()
                    : platformRootKindDetector.apply(rootPath);
            if (platformKind.isPresent()) {
                return platformKind.get();
            }
            return isNetworkFileStore(rootPath) ? VolumeKind.NETWORK : VolumeKind.INTERNAL;
        }
    }

    /**
     * Only Windows roots are classified here; elsewhere the empty result leaves the FileStore
     * probe to decide.
     */
    private static Optional<VolumeKind> detectPlatformRootKind(Path rootPath) {
        if (rootPath == null) {
            return Optional.empty();
        }
        if (PlatformSupport.isWindows()) {
            return windowsDriveType(rootPath).flatMap(VolumeCatalogService::kindForWindowsDriveType);
        }
        return Optional.empty();
    }

    private static Optional<Integer> windowsDriveType(Path rootPath) {
        // Forward slashes are turned into backslashes so "C:/" and "C:" both end up as "C:\" for
        // the native call.
        String root = rootPath.toString().replace('/', '\\');
        if (root.isBlank()) {
            return Optional.empty();
        }
        try {
            // GetDriveType expects the root with a trailing backslash, such as C:\.
            return Optional.of(Kernel32.INSTANCE.GetDriveType(root.endsWith("\\") ? root : root + "\\"));
        } catch (RuntimeException | UnsatisfiedLinkError ignored) {
            // Drive classification is best-effort and must never prevent root enumeration.
            return Optional.empty();
        }
    }

    /**
     * Any drive type not listed gives empty, so kindForFallbackRoot falls through to the FileStore
     * probe.
     */
    private static Optional<VolumeKind> kindForWindowsDriveType(int driveType) {
        // 2 removable, 3 fixed, 4 remote, 5 CD-ROM, 6 RAM disk
        return switch (driveType) {
            case 2, 5 -> Optional.of(VolumeKind.REMOVABLE);
            case 3, 6 -> Optional.of(VolumeKind.INTERNAL);
            case 4 -> Optional.of(VolumeKind.NETWORK);
            default -> Optional.empty();
        };
    }

    /**
     * macOS mounted-volume backend.
     *
     * <p>The first entry is always {@code /}; every other directory under {@code /Volumes} is
     * treated as a mount point.
     */
    static final class MacVolumeBackend implements VolumeBackend {
        private static final Path ROOT = Path.of("/");
        private static final Path VOLUMES = Path.of("/Volumes");

        /**
         * / is always added first, even when /Volumes can't be read. Files.isDirectory follows
         * symlinks, so an entry that resolves to / becomes / in toDescriptor, and listVolumes then
         * merges it into the first SYSTEM entry.
         */
        @Override
        public List<VolumeDescriptor> listVolumes() {
            List<Path> roots = new ArrayList<>();
            roots.add(ROOT);
            if (Files.isDirectory(VOLUMES)) {
                try (Stream<Path> stream = Files.list(VOLUMES)) {
                    stream.filter(Files::isDirectory).forEach(roots::add);
                } catch (IOException ignored) {
                    // An unreadable /Volumes still leaves the system root listed.
                }
            }
            return roots.stream()
                    .map(this::toDescriptor)
                    .toList();
        }

        @Override
        public void eject(VolumeDescriptor volume) throws IOException {
            if (volume == null || !volume.ejectSupported()) {
                throw new IOException(I18n.tr("error.volume_eject_not_supported"));
            }
            IOException ejectFailure = tryDiskUtil("eject", volume.rootPath().toString());
            if (ejectFailure == null) {
                return;
            }
            IOException unmountFailure = tryDiskUtil("unmount", volume.rootPath().toString());
            if (unmountFailure == null) {
                return;
            }
            throw unmountFailure;
        }

        @Override
        public boolean forceEjectSupported(VolumeDescriptor volume) {
            return volume != null && volume.ejectSupported();
        }

        @Override
        public void forceEject(VolumeDescriptor volume) throws IOException {
            if (!forceEjectSupported(volume)) {
                throw new IOException(I18n.tr("error.volume_force_eject_not_supported"));
            }
            IOException forceUnmountFailure = tryDiskUtil("unmount", "force", volume.rootPath().toString());
            if (forceUnmountFailure == null) {
                return;
            }
            throw forceUnmountFailure;
        }

        /**
         * / is SYSTEM, a network store is NETWORK, and any other mount under /Volumes is REMOVABLE
         * whatever its hardware. Every root except / can be ejected.
         */
        private VolumeDescriptor toDescriptor(Path rootPath) {
            Path normalized = VolumeCatalogService.normalize(rootPath);
            boolean systemRoot = ROOT.equals(normalized);
            VolumeKind kind = systemRoot
                    ? VolumeKind.SYSTEM
                    : VolumeCatalogService.isNetworkFileStore(normalized)
                            ? VolumeKind.NETWORK
                            : VolumeKind.REMOVABLE;
            return new VolumeDescriptor(
                    "volume:" + normalized,
                    normalized,
                    VolumeCatalogService.displayNameFor(normalized),
                    kind,
                    !systemRoot,
                    true
            );
        }

        /**
         * Returns null on success, or the failure as an IOException instead of throwing it, so
         * eject can try a second command. Error output is merged into standard output.
         */
        private static IOException tryDiskUtil(String... arguments) {
            Process process = null;
            try {
                List<String> command = new ArrayList<>();
                command.add("diskutil");
                command.addAll(Arrays.asList(arguments));
                process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .start();
                // The output is read fully before waitFor, so the child can't block on a full pipe
                // while this thread waits for it to exit.
                byte[] outputBytes = process.getInputStream().readAllBytes();
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    return null;
                }
                String output = new String(outputBytes, StandardCharsets.UTF_8).trim();
                // On a non-zero exit the message is diskutil's trimmed output, or the exit code
                // when it printed nothing.
                return new IOException(output.isBlank()
                        ? "diskutil failed with exit code " + exitCode
                        : output);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers still see the interruption.
                Thread.currentThread().interrupt();
                return new IOException("diskutil was interrupted.", ex);
            } catch (IOException ex) {
                return ex;
            } finally {
                if (process != null) {
                    // Runs on every path, so a child is not left running when reading or waiting
                    // throws.
                    process.destroy();
                }
            }
        }
    }
}
