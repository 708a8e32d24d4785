/*
 * Checks that operating system names map to platform families, with unknown and null names falling
 * to OTHER. It also checks that an application bundle's executable is found under Contents/MacOS,
 * either by the bundle's own name or by the name its Info.plist gives.
 */
package com.vd.tyrix.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class PlatformSupportTest {

    @Test
    void mapsOperatingSystemNamesToFamilies() {
        // Both the product name and the kernel name map to MAC_OS.
        assertEquals(PlatformSupport.Family.MAC_OS, PlatformSupport.family("Mac OS X"));
        assertEquals(PlatformSupport.Family.MAC_OS, PlatformSupport.family("Darwin"));
        assertEquals(PlatformSupport.Family.WINDOWS, PlatformSupport.family("Windows 11"));
        assertEquals(PlatformSupport.Family.LINUX, PlatformSupport.family("Linux"));
        assertEquals(PlatformSupport.Family.OTHER, PlatformSupport.family("FreeBSD"));
        // A null name does not throw and gives OTHER.
        assertEquals(PlatformSupport.Family.OTHER, PlatformSupport.family(null));
    }

    /**
     * Skipped on Windows because the helper sets POSIX permissions.
     */
    @Test
    @DisabledOnOs(OS.WINDOWS)
    void resolvesTheExecutableNamedByTheBundleOrItsOwnName(@TempDir Path root) throws Exception {
        Path bundle = Files.createDirectories(root.resolve("Viewer.app"));
        Path macOs = Files.createDirectories(bundle.resolve("Contents").resolve("MacOS"));
        Path byName = executable(macOs.resolve("Viewer"));
        // With no Info.plist, the executable is the file in Contents/MacOS named after the bundle
        // without .app.
        assertEquals(byName, MacApplicationBundleResolver.resolveExecutable(bundle));

        Files.writeString(bundle.resolve("Contents").resolve("Info.plist"),
                "<plist><dict><key>CFBundleExecutable</key>\n<string>viewer-bin</string></dict></plist>");
        Path fromPlist = executable(macOs.resolve("viewer-bin"));
        // Once Info.plist names an executable under CFBundleExecutable, that name wins over the
        // bundle's own name.
        assertEquals(fromPlist, MacApplicationBundleResolver.resolveExecutable(bundle));

        // A directory that is not a bundle, here the MacOS folder itself, resolves to null.
        assertNull(MacApplicationBundleResolver.resolveExecutable(macOs));
    }

    /**
     * Writes a minimal shell script and sets rwxr-xr-x so the file is executable.
     */
    private static Path executable(Path path) throws Exception {
        Files.writeString(path, "#!/bin/sh\n");
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-xr-x"));
        return path;
    }
}
