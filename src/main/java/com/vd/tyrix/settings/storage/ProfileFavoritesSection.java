/*
 * Exports saved favorite locations as a count plus favorites.N.id, provider_id and display_path
 * keys, and rebuilds the list from them on import. read takes each value as stored, so a missing
 * key gives null, and it replaces the stored favorites with the rebuilt list.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.favorites.FavoriteLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ProfileFavoritesSection implements ProfileSection {
    @Override
    public String id() {
        return "favorites";
    }

    @Override
    public void write(Properties payload, ProfileSectionContext context) {
        List<FavoriteLocation> favorites = FavoriteLocationPreferences.getFavorites();
        // The count written here is the only bound read uses; entries beyond it are skipped.
        payload.setProperty("favorites.count", String.valueOf(favorites.size()));
        for (int index = 0; index < favorites.size(); index++) {
            FavoriteLocation favorite = favorites.get(index);
            String prefix = "favorites." + index + ".";
            ProfileProperties.put(payload, prefix + "id", favorite.id());
            ProfileProperties.put(payload, prefix + "provider_id", favorite.providerId());
            ProfileProperties.put(payload, prefix + "display_path", favorite.displayPath());
        }
    }

    @Override
    public void clear(ProfileSectionContext context) {
        FavoriteLocationPreferences.clearFavorites();
    }

    @Override
    public void read(Properties payload, ProfileSectionContext context) {
        // The fallback is 0, so a payload without this key stores an empty list.
        int count = ProfileProperties.intValue(payload, "favorites.count", 0);
        List<FavoriteLocation> favorites = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String prefix = "favorites." + index + ".";
            favorites.add(new FavoriteLocation(
                    payload.getProperty(prefix + "id"),
                    payload.getProperty(prefix + "provider_id"),
                    payload.getProperty(prefix + "display_path")));
        }
        FavoriteLocationPreferences.setFavorites(favorites);
    }
}
