/*
 * Holds a saved location as an id, provider id and display path, trimming both text fields and
 * turning null into empty text on every construction.
 */
package com.vd.tyrix.favorites;

import java.util.Objects;
import java.util.UUID;

public record FavoriteLocation(String id, String providerId, String displayPath) {
    public FavoriteLocation {
        id = sanitizeId(id);
        providerId = providerId == null ? "" : providerId.trim();
        displayPath = displayPath == null ? "" : displayPath.trim();
    }

    public static FavoriteLocation create(String providerId, String displayPath) {
        return new FavoriteLocation(UUID.randomUUID().toString(), providerId, displayPath);
    }

    public boolean valid() {
        return !providerId.isBlank() && !displayPath.isBlank();
    }

    /**
     * Normalizes its arguments the same way the constructor does, so sameLocation(null, " x ")
     * matches a record built with "" and "x".
     */
    public boolean sameLocation(String providerId, String displayPath) {
        return Objects.equals(this.providerId, providerId == null ? "" : providerId.trim())
                && Objects.equals(this.displayPath, displayPath == null ? "" : displayPath.trim());
    }

    /**
     * A null, blank or slash-containing id is replaced with a fresh random UUID, so "a/b" yields a
     * new id while " fav1 " becomes "fav1".
     */
    private static String sanitizeId(String id) {
        if (id == null || id.isBlank() || id.indexOf('/') >= 0) {
            return UUID.randomUUID().toString();
        }
        return id.trim();
    }
}
