/*
 * Exports a profile that holds one saved SFTP connection and its stored password. It then wipes
 * both the preferences and the secrets, imports the profile again, and checks that the
 * connection's remote folder and password come back. The SecretStore is an in-memory map, and a
 * preference test scope keeps the user's own settings untouched.
 */
package com.vd.tyrix.settings.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vd.tyrix.ssh.SshAuthenticationMethod;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileConnectionsSectionTest {
    @TempDir
    Path folder;

    @Test
    void importedProfileBringsBackSavedSftpConnectionWithFolderAndPassword() throws Exception {
        Map<String, String> secrets = new HashMap<>();
        // The map-backed store lets the test inspect and clear secrets directly.
        SecretStore secretStore = new SecretStore() {
            @Override
            public String load(String key) {
                return secrets.get(key);
            }

            @Override
            public void save(String key, String secret) {
                secrets.put(key, secret);
            }

            @Override
            public void delete(String key) {
                secrets.remove(key);
            }

            @Override
            public boolean available() {
                return true;
            }
        };
        // The scope is closed by try-with-resources, so the in-memory preferences are dropped even
        // if an assertion fails.
        try (AutoCloseable scope = PreferenceTestScopes.open("profile-connections")) {
            SftpSavedConnection saved = SftpConnectionPreferences.saveConnection(null, "box",
                    new SftpConnectionSpec("example.test", 2222, "alice", "", "/docs", SshAuthenticationMethod.PASSWORD, ""));
            // The password is stored under the saved connection's id, which is how the exported
            // profile can find it.
            secretStore.save(saved.id(), "secret");
            // The service is built with only the connections section, so nothing else goes into
            // the profile file.
            ProfileTransferService service = new ProfileTransferService(secretStore, List.of(new ProfileConnectionsSection()));
            Path profile = folder.resolve("profile.tyrixprofile");
            // The same password is passed to prepareImport below.
            service.exportProfile(profile, "profile-password".toCharArray());
            // Both the saved connections and the secrets are cleared, so anything found afterwards
            // can only have come from the profile file.
            SftpConnectionPreferences.clearSavedConnections();
            secrets.clear();

            // The import works in two steps: prepareImport reads the file, and apply writes its
            // contents back.
            service.prepareImport(profile, "profile-password".toCharArray()).apply();

            SftpSavedConnection imported = SftpConnectionPreferences.getSavedConnections().getFirst();
            assertEquals("/docs", imported.remotePath());
            // The secret is looked up by the imported connection's id, not by the one saved before
            // the export.
            assertEquals("secret", secrets.get(imported.id()));
        }
    }
}
