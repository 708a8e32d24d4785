package com.vd.tyrix.app.update;

import com.vd.tyrix.platform.PlatformSupport;

import java.nio.file.Path;

/**
 * Where downloaded installers are kept, in the platform's cache folder: ~/Library/Caches on
 * macOS, LOCALAPPDATA on Windows and XDG_CACHE_HOME (or ~/.cache) elsewhere.
 */
final class UpdateCache {

    private UpdateCache() {
    }

    static Path directory() {
        String home = System.getProperty("user.home", ".");
        if (PlatformSupport.isMacOs()) {
            return Path.of(home, "Library", "Caches", "Tyrix", "updates");
        }
        if (PlatformSupport.isWindows()) {
            String localAppData = System.getenv("LOCALAPPDATA");
            return localAppData == null || localAppData.isBlank()
                    ? Path.of(home, "AppData", "Local", "Tyrix", "Cache", "updates")
                    : Path.of(localAppData, "Tyrix", "Cache", "updates");
        }
        String xdgCacheHome = System.getenv("XDG_CACHE_HOME");
        Path cacheRoot = xdgCacheHome == null || xdgCacheHome.isBlank() ? Path.of(home, ".cache") : Path.of(xdgCacheHome);
        return cacheRoot.resolve("tyrix").resolve("updates");
    }
}
