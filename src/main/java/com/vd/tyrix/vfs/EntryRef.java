/*
 * Identifies one entry by its owning provider, an opaque provider handle, a required stable key
 * and an optional local path.
 */
package com.vd.tyrix.vfs;

import java.nio.file.Path;
import java.util.Objects;

public record EntryRef(EntryProvider provider, Object handle, String stableKey, Path localPath) {
    public EntryRef {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(stableKey, "stableKey");
    }

    public String providerId() {
        return provider.id();
    }
}
