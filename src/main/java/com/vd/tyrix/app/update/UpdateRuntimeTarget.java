package com.vd.tyrix.app.update;

import com.vd.tyrix.platform.PlatformSupport;

import java.util.Locale;

/**
 * Runtime platform and architecture used to select one update artifact.
 *
 * @param platform platform id such as {@code windows}, {@code macos}, or {@code linux}
 * @param arch normalized architecture such as {@code x64} or {@code arm64}
 */
public record UpdateRuntimeTarget(String platform, String arch) {

    /**
     * Normalizes target ids to stable lower-case values.
     */
    public UpdateRuntimeTarget {
        // Null becomes "". Values are trimmed and lower-cased with ROOT, so the result does not
        // depend on the default locale.
        platform = normalize(platform);
        arch = normalize(arch);
    }

    /**
     * Detects the runtime target for the current JVM.
     *
     * @return current runtime target
     */
    public static UpdateRuntimeTarget current() {
        return new UpdateRuntimeTarget(currentPlatform(), currentArch());
    }

    private static String currentPlatform() {
        // The switch has no default. Adding a platform family constant breaks compilation until it
        // is mapped here.
        return switch (PlatformSupport.currentFamily()) {
            case WINDOWS -> "windows";
            case MAC_OS -> "macos";
            case LINUX -> "linux";
            case OTHER -> "other";
        };
    }

    private static String currentArch() {
        // Maps JVM names: x86_64 and amd64 become x64, and aarch64 and arm64 become arm64. Other
        // values pass through lower-cased. A missing property gives "unknown".
        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (osArch.equals("x86_64") || osArch.equals("amd64")) {
            return "x64";
        }
        if (osArch.equals("aarch64") || osArch.equals("arm64")) {
            return "arm64";
        }
        return osArch.isBlank() ? "unknown" : osArch;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
