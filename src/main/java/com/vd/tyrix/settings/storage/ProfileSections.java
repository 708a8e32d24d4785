/*
 * Builds the default section list; its order sets the export order and the order in which sections
 * are cleared and then read on import.
 */
package com.vd.tyrix.settings.storage;

import java.util.List;

final class ProfileSections {
    private ProfileSections() {
    }

    static List<ProfileSection> defaults() {
        return List.of(
                new ProfileSettingsSection(),
                new ProfileFavoritesSection(),
                new ProfileConnectionsSection(),
                new ProfileArchiveCreatePresetsSection(),
                new ProfileBatchRenamePresetsSection(),
                new ProfileSearchPresetsSection(),
                new ProfileDirectorySyncPresetsSection());
    }
}
