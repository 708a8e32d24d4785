package com.vd.tyrix.settings.storage;

/**
 * Lets tests of other packages run against in-memory preferences instead of the user's own.
 */
public final class PreferenceTestScopes {
    private PreferenceTestScopes() {
    }

    public static AutoCloseable open(String scopeId) {
        return PreferenceStore.openTestScope(scopeId);
    }
}
