/*
 * Carries the preference values for the keys that UiBehaviorPreferences and AppearancePreferences
 * report, prefixed with settings.; keys with no stored value are left out of the payload.
 */
package com.vd.tyrix.settings.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ProfileSettingsSection implements ProfileSection {
    @Override
    public String id() {
        return "settings";
    }

    @Override
    public void write(Properties payload, ProfileSectionContext context) {
        List<String> keys = storedProfileKeys();
        // Counts the known keys, not the values written, so it can exceed the number of settings.
        // keys actually present.
        payload.setProperty("settings.count", String.valueOf(keys.size()));
        for (String key : keys) {
            String value = PreferenceStore.PREFS.get(key, null);
            if (value != null) {
                payload.setProperty("settings." + key, value);
            }
        }
    }

    @Override
    public void clear(ProfileSectionContext context) {
        PreferenceStore.clearKeys(storedProfileKeys());
    }

    @Override
    public void read(Properties payload, ProfileSectionContext context) {
        for (String key : storedProfileKeys()) {
            String propertyKey = "settings." + key;
            // Only keys present in the payload are put back; clear has already removed all known
            // keys, so one absent here stays unset.
            if (payload.containsKey(propertyKey)) {
                PreferenceStore.PREFS.put(key, payload.getProperty(propertyKey));
            }
        }
    }

    private static List<String> storedProfileKeys() {
        List<String> keys = new ArrayList<>();
        keys.addAll(UiBehaviorPreferences.storedKeys());
        keys.addAll(AppearancePreferences.storedKeys());
        return keys;
    }
}
