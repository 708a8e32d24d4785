/*
 * Holds optional facts about a volume: file system, mount point, disk model, volume name and extra
 * named parameters. Each string is trimmed and null becomes empty. Null parameters and those
 * missing a name or value are dropped, and the list is replaced by an unmodifiable one.
 */
package com.vd.tyrix.volumes;

import java.util.List;
import java.util.Objects;

public record VolumeDetails(
        String fileSystem,
        String mountPoint,
        String diskModel,
        String volumeName,
        List<VolumeDetails.Parameter> parameters
) {
    public VolumeDetails(String fileSystem, String mountPoint, String diskModel) {
        this(fileSystem, mountPoint, diskModel, "", List.of());
    }

    public VolumeDetails(String fileSystem, String mountPoint, String diskModel, List<Parameter> parameters) {
        this(fileSystem, mountPoint, diskModel, "", parameters);
    }

    public VolumeDetails {
        fileSystem = normalize(fileSystem);
        mountPoint = normalize(mountPoint);
        diskModel = normalize(diskModel);
        volumeName = normalize(volumeName);
        parameters = parameters == null
                ? List.of()
                : parameters.stream()
                        .filter(Objects::nonNull)
                        .filter(parameter -> !parameter.empty())
                        .toList();
    }

    /**
     * True only when all four strings are blank and no parameters are left after filtering.
     */
    public boolean empty() {
        return fileSystem.isBlank()
                && mountPoint.isBlank()
                && diskModel.isBlank()
                && volumeName.isBlank()
                && parameters.isEmpty();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public record Parameter(String section, String name, String value) {
        public Parameter {
            section = VolumeDetails.normalize(section);
            name = VolumeDetails.normalize(name);
            value = VolumeDetails.normalize(value);
        }

        boolean empty() {
            // A parameter counts as empty when its name or value is blank, while a blank section
            // is allowed.
            return name.isBlank() || value.isBlank();
        }
    }
}
