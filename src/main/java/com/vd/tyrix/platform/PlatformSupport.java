package com.vd.tyrix.platform;

import java.util.Locale;

/**
 * Tells which operating system family the program runs on. The family is read once from the
 * "os.name" system property; family(String) maps any other OS name the same way.
 */
public final class PlatformSupport {

    public enum Family {
        WINDOWS,
        MAC_OS,
        LINUX,
        OTHER
    }

    private static final Family CURRENT = family(System.getProperty("os.name", ""));

    private PlatformSupport() {
    }

    /**
     * Matching ignores case. "Mac OS X" and "Darwin" give MAC_OS, names starting with "Windows"
     * give WINDOWS and names containing "linux" give LINUX. Null, blank and any other name give
     * OTHER. Mac is tested first because "darwin" contains "win".
     */
    public static Family family(String osName) {
        String normalized = osName == null ? "" : osName.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("mac") || normalized.contains("darwin")) {
            return Family.MAC_OS;
        }
        if (normalized.startsWith("windows")) {
            return Family.WINDOWS;
        }
        if (normalized.contains("linux")) {
            return Family.LINUX;
        }
        return Family.OTHER;
    }

    public static Family currentFamily() {
        return CURRENT;
    }

    public static boolean isWindows() {
        return CURRENT == Family.WINDOWS;
    }

    public static boolean isMacOs() {
        return CURRENT == Family.MAC_OS;
    }

    public static boolean isLinux() {
        return CURRENT == Family.LINUX;
    }
}
