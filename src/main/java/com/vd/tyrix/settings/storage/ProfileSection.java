/*
 * Contract for one exportable group of data: write adds keys to the payload, clear empties its
 * store, and read restores from the payload.
 */
package com.vd.tyrix.settings.storage;

import java.util.Properties;

interface ProfileSection {
    String id();

    default boolean requiresSecretStoreForExport() {
        return false;
    }

    void write(Properties payload, ProfileSectionContext context) throws ProfileTransferException;

    void clear(ProfileSectionContext context);

    void read(Properties payload, ProfileSectionContext context) throws ProfileTransferException;
}
