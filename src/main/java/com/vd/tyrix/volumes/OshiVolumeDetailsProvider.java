/*
 * Builds volume details for a root path from OSHI system data. detailsFor picks the OS file store
 * whose mount equals or most deeply contains the path. It then scans hardware disks for a
 * partition tied to that store by mount point or device identifier, and takes type, mount, model
 * and name from the pair. Zero-argument get/is methods on the store, disk and partition are read
 * by reflection into labelled parameters grouped by section. Runtime and linkage failures give an
 * empty result instead of propagating.
 */
package com.vd.tyrix.volumes;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.software.os.OSFileStore;

final class OshiVolumeDetailsProvider implements VolumeDetailsProvider {
    private static final String FILE_STORE_SECTION = "OS file store";
    private static final String DISK_SECTION = "Disk";
    private static final String PARTITION_SECTION = "Partition";

    private final SystemInfo systemInfo;

    OshiVolumeDetailsProvider() {
        this(new SystemInfo());
    }

    OshiVolumeDetailsProvider(SystemInfo systemInfo) {
        // A null argument falls back to a fresh SystemInfo, so systemInfo is never null for the
        // lookups below.
        this.systemInfo = systemInfo != null ? systemInfo : new SystemInfo();
    }

    @Override
    public Optional<VolumeDetails> detailsFor(Path rootPath) {
        if (rootPath == null) {
            return Optional.empty();
        }

        // LinkageError is caught alongside RuntimeException, so library or native loading problems
        // also end as no result rather than escaping to the caller.
        try {
            OSFileStore fileStore = matchingFileStore(rootPath).orElse(null);
            if (fileStore == null) {
                return Optional.empty();
            }

            // The store's own mount wins; the caller's path string is used only when the store
            // reports a blank mount.
            String mountPoint = firstNonBlank(fileStore.getMount(), rootPath.toString());
            DiskMatch diskMatch = diskMatchFor(fileStore, mountPoint).orElse(null);
            String diskModel = diskMatch == null ? "" : firstNonBlank(diskMatch.disk().getModel(), diskMatch.disk().getName());
            // The name falls back from the store label to the store name to the partition label;
            // for example, a blank label and name "sda1" gives "sda1".
            String volumeName = firstNonBlank(
                    fileStore.getLabel(),
                    firstNonBlank(fileStore.getName(), diskMatch == null ? "" : diskMatch.partition().getLabel()));
            List<VolumeDetails.Parameter> parameters = parametersFor(fileStore, diskMatch);
            VolumeDetails details = new VolumeDetails(
                    fileStore.getType(),
                    mountPoint,
                    diskModel,
                    volumeName,
                    parameters);
            // A details object that reports itself empty is dropped, so callers see the same
            // result as when nothing matched.
            return details.empty() ? Optional.empty() : Optional.of(details);
        } catch (RuntimeException | LinkageError ex) {
            return Optional.empty();
        }
    }

    private Optional<OSFileStore> matchingFileStore(Path rootPath) {
        // Both sides go through normalizePath. With mounts "/" and "/home", a root of "/home/user"
        // has no exact match, prefixes both "/" and "/home/", and takes "/home" as the longer
        // mount.
        String normalizedRoot = normalizePath(rootPath.toString());
        List<OSFileStore> stores = systemInfo.getOperatingSystem()
                .getFileSystem()
                .getFileStores(false);

        // Exact mount match first, otherwise the longest mount that contains the root path.
        return stores.stream()
                .filter(store -> store != null && !normalizePath(store.getMount()).isBlank())
                .filter(store -> normalizedRoot.equals(normalizePath(store.getMount())))
                .findFirst()
                .or(() -> stores.stream()
                        .filter(store -> store != null && !normalizePath(store.getMount()).isBlank())
                        .filter(store -> normalizedRoot.startsWith(ensureTrailingSeparator(normalizePath(store.getMount()))))
                        .max(Comparator.comparingInt(store -> normalizePath(store.getMount()).length())));
    }

    /**
     * The first partition that matches wins, scanning disks and partitions in the order OSHI
     * returns them; null disks are skipped.
     */
    private Optional<DiskMatch> diskMatchFor(OSFileStore fileStore, String mountPoint) {
        String fileStoreVolume = normalizeDevice(fileStore.getVolume());
        String fileStoreLogicalVolume = normalizeDevice(fileStore.getLogicalVolume());
        String normalizedMount = normalizePath(mountPoint);

        for (HWDiskStore disk : systemInfo.getHardware().getDiskStores()) {
            if (disk == null) {
                continue;
            }
            for (HWPartition partition : disk.getPartitions()) {
                if (partitionMatches(partition, normalizedMount, fileStoreVolume, fileStoreLogicalVolume)) {
                    return Optional.of(new DiskMatch(disk, partition));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Sections come out in a fixed order: file store, then disk, then partition. The disk's
     * Partitions property is excluded because the matched partition already gets its own section.
     */
    private static List<VolumeDetails.Parameter> parametersFor(OSFileStore fileStore, DiskMatch diskMatch) {
        List<VolumeDetails.Parameter> parameters = new ArrayList<>();
        collectProperties(parameters, FILE_STORE_SECTION, fileStore, Set.of());
        if (diskMatch != null) {
            collectProperties(parameters, DISK_SECTION, diskMatch.disk(), Set.of("Partitions"));
            collectProperties(parameters, PARTITION_SECTION, diskMatch.partition(), Set.of());
        }
        return parameters;
    }

    private static void collectProperties(
            List<VolumeDetails.Parameter> target,
            String section,
            Object source,
            Set<String> excludedProperties
    ) {
        if (target == null || source == null) {
            return;
        }

        // Names are sorted and deduplicated, so a get and an is method that map to the same name
        // invoke only the first one seen.
        Set<String> seenProperties = new LinkedHashSet<>();
        Set<String> excluded = excludedProperties == null ? Set.of() : excludedProperties;
        Arrays.stream(source.getClass().getMethods())
                .filter(method -> Modifier.isPublic(method.getModifiers()))
                .filter(method -> method.getParameterCount() == 0)
                .filter(method -> method.getReturnType() != void.class)
                .map(method -> new PropertyMethod(propertyName(method), method))
                .filter(property -> property.name() != null && !property.name().isBlank())
                .filter(property -> !excluded.contains(property.name()))
                .sorted(Comparator.comparing(PropertyMethod::name))
                .forEach(property -> {
                    if (!seenProperties.add(property.name())) {
                        return;
                    }
                    String value = invokeProperty(source, property.method());
                    // Blank values, including those from failed or null getters, add no parameter.
                    if (!value.isBlank()) {
                        target.add(new VolumeDetails.Parameter(
                                section,
                                humanizePropertyName(property.name()),
                                value));
                    }
                });
    }

    /**
     * Strips the get or is prefix, for example isRemovable gives "Removable". getClass and a bare
     * "get" or "is" give "", which collectProperties filters out.
     */
    private static String propertyName(Method method) {
        String name = method == null ? "" : method.getName();
        if ("getClass".equals(name)) {
            return "";
        }
        if (name.startsWith("get") && name.length() > 3) {
            return name.substring(3);
        }
        if (name.startsWith("is") && name.length() > 2) {
            return name.substring(2);
        }
        return "";
    }

    private static String invokeProperty(Object source, Method method) {
        // A failing getter becomes a blank value, so one bad property does not drop the rest of
        // the section.
        try {
            return formatValue(method.invoke(source));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return "";
        }
    }

    /**
     * Collections are reported as a count only, for example three elements give "3 items" and one
     * gives "1 item". Array elements are trimmed, blanks are dropped, and the rest are joined with
     * ", ". Null and empty values give "".
     */
    private static String formatValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Collection<?> collection) {
            if (collection.isEmpty()) {
                return "";
            }
            return collection.size() + " item" + (collection.size() == 1 ? "" : "s");
        }
        Class<?> valueClass = value.getClass();
        if (valueClass.isArray()) {
            int length = Array.getLength(value);
            if (length == 0) {
                return "";
            }
            List<String> values = new ArrayList<>();
            for (int index = 0; index < length; index++) {
                String item = String.valueOf(Array.get(value, index)).trim();
                if (!item.isBlank()) {
                    values.add(item);
                }
            }
            return String.join(", ", values);
        }
        return String.valueOf(value).trim();
    }

    /**
     * Inserts a space before each capital that follows a lowercase letter or digit, so
     * "LogicalVolume" becomes "Logical Volume". A name of "Uuid" is shown as "UUID".
     */
    private static String humanizePropertyName(String name) {
        if (name == null || name.isBlank()) {
            return "";
        }
        return name.trim()
                .replace("UUID", "Uuid")
                .replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ")
                .replace("Uuid", "UUID");
    }

    private static boolean partitionMatches(
            HWPartition partition,
            String normalizedMount,
            String fileStoreVolume,
            String fileStoreLogicalVolume
    ) {
        if (partition == null) {
            return false;
        }

        // A matching non-blank mount point is enough. Otherwise the store's volume or logical
        // volume must equal the partition's identification, name or UUID after device
        // normalization.
        String partitionMount = normalizePath(partition.getMountPoint());
        if (!normalizedMount.isBlank() && normalizedMount.equals(partitionMount)) {
            return true;
        }

        String partitionId = normalizeDevice(partition.getIdentification());
        String partitionName = normalizeDevice(partition.getName());
        String partitionUuid = normalizeDevice(partition.getUuid());
        return matchesDevice(fileStoreVolume, partitionId, partitionName, partitionUuid)
                || matchesDevice(fileStoreLogicalVolume, partitionId, partitionName, partitionUuid);
    }

    private static boolean matchesDevice(String needle, String... candidates) {
        // A blank needle never matches, so two blank identifiers are not treated as the same
        // device.
        if (needle == null || needle.isBlank()) {
            return false;
        }
        for (String candidate : candidates) {
            if (needle.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizePath(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // Backslashes become slashes, trailing slashes are trimmed but a lone "/" is kept, and the
        // result is lowercased; "C:\" becomes "c:".
        String normalized = value.trim().replace('\\', '/');
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private static String ensureTrailingSeparator(String value) {
        // The trailing slash keeps a mount of "/home" from matching a root of "/homework".
        return value.endsWith("/") ? value : value + "/";
    }

    private static String normalizeDevice(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // Lowercases the value and drops a leading "/dev/", so "/dev/sda1" and "SDA1" both become
        // "sda1".
        String normalized = value.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/dev/")) {
            normalized = normalized.substring("/dev/".length());
        }
        return normalized;
    }

    /**
     * The result is always trimmed and never null; it is "" when both inputs are null or blank.
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first.trim();
        }
        return second == null ? "" : second.trim();
    }

    private record DiskMatch(HWDiskStore disk, HWPartition partition) {
    }

    private record PropertyMethod(String name, Method method) {
    }
}
