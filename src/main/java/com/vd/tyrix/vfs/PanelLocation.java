/*
 * Immutable record of a panel location: provider, provider-specific handle, display path, local
 * path and entry form; provider, displayPath and asEntry must be non-null.
 */
package com.vd.tyrix.vfs;

import java.nio.file.Path;
import java.util.Objects;

public record PanelLocation(
        EntryProvider provider,
        Object handle,
        String displayPath,
        Path localPath,
        EntryRef asEntry) {
    public PanelLocation {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(displayPath, "displayPath");
        Objects.requireNonNull(asEntry, "asEntry");
    }

    public String providerId() {
        return provider.id();
    }
}
