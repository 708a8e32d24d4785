/*
 * Persists favorite locations as child nodes named by each favorite's id, holding provider id,
 * display path and an order index. getFavorites syncs the node, rebuilds each favorite, keeps
 * those reporting valid and sorts them by order, then by display path. setFavorites replaces all
 * children with the given list.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.favorites.FavoriteLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class FavoriteLocationPreferences {

    private static final String NODE_FAVORITES = "favorite_locations";
    private static final String KEY_ORDER = "order";
    private static final String KEY_PROVIDER_ID = "provider_id";
    private static final String KEY_DISPLAY_PATH = "display_path";

    private FavoriteLocationPreferences() {}

    public static List<FavoriteLocation> getFavorites() {
        List<StoredFavorite> favorites = new ArrayList<>();
        Preferences node = favoritesNode();
        try {
            // A BackingStoreException here or while listing children makes the method return an
            // empty list, the same result as having no favorites.
            node.sync();
            for (String childName : node.childrenNames()) {
                Preferences child = node.node(childName);
                FavoriteLocation favorite = new FavoriteLocation(
                        childName,
                        child.get(KEY_PROVIDER_ID, ""),
                        child.get(KEY_DISPLAY_PATH, "")
                );
                if (favorite.valid()) {
                    // A missing order reads as Integer.MAX_VALUE, placing such entries last; ties
                    // are broken by display path ignoring case.
                    favorites.add(new StoredFavorite(favorite, child.getInt(KEY_ORDER, Integer.MAX_VALUE)));
                }
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.favorite_locations_read_failed", Map.of(), ex);
            return List.of();
        }

        return favorites.stream()
                .sorted(Comparator.comparingInt(StoredFavorite::order)
                        .thenComparing(stored -> stored.favorite().displayPath(), String.CASE_INSENSITIVE_ORDER))
                .map(StoredFavorite::favorite)
                .toList();
    }

    public static void setFavorites(List<FavoriteLocation> favorites) {
        Preferences node = favoritesNode();
        // Existing children are removed first, so the list passed in becomes the whole stored set;
        // null clears everything.
        clearFavoriteNodes(node);

        List<FavoriteLocation> sanitized = favorites == null
                ? List.of()
                : favorites.stream()
                        .filter(candidate -> candidate != null && candidate.valid())
                        .toList();

        for (int index = 0; index < sanitized.size(); index++) {
            FavoriteLocation favorite = sanitized.get(index);
            // The node name is the favorite's id, so entries sharing an id share one node and the
            // later one wins: ids x, y, x store x with order 2 and y with order 1.
            Preferences child = node.node(favorite.id());
            child.putInt(KEY_ORDER, index);
            child.put(KEY_PROVIDER_ID, favorite.providerId());
            child.put(KEY_DISPLAY_PATH, favorite.displayPath());
        }

        // Only the parent is flushed; Preferences.flush writes the node together with its
        // descendants.
        flush(node);
    }

    public static void clearFavorites() {
        Preferences node = favoritesNode();
        clearFavoriteNodes(node);
        flush(node);
    }

    private static Preferences favoritesNode() {
        return PreferenceStore.PREFS.node(NODE_FAVORITES);
    }

    private static void clearFavoriteNodes(Preferences node) {
        try {
            for (String childName : node.childrenNames()) {
                // A BackingStoreException ends the loop early and is only logged, so setFavorites
                // still goes on to write the new entries.
                node.node(childName).removeNode();
            }
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.favorite_locations_clear_failed", Map.of(), ex);
        }
    }

    private static void flush(Preferences node) {
        try {
            node.flush();
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.favorite_locations_flush_failed", Map.of(), ex);
        }
    }

    private record StoredFavorite(FavoriteLocation favorite, int order) {
    }
}
