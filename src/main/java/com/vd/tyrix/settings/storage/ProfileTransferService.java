/*
 * Exports and imports the user profile as one encrypted file. Export has each section write its
 * keys into one payload in list order, encrypts it through ProfileCrypto and stores the envelope
 * as properties text. Import runs in two steps: prepareImport reads, decrypts and checks the file
 * without touching stored data. PreparedImport.apply then clears every section, reads every
 * section and flushes preferences.
 */
package com.vd.tyrix.settings.storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public final class ProfileTransferService {
    public static final String FILE_EXTENSION = "tyrixprofile";

    private final ProfileSectionContext context;
    private final List<ProfileSection> sections;

    public ProfileTransferService() {
        this(SystemSecretStore.DEFAULT);
    }

    public ProfileTransferService(SecretStore secretStore) {
        this(secretStore, ProfileSections.defaults());
    }

    ProfileTransferService(SecretStore secretStore, List<ProfileSection> sections) {
        // requireNonNull throws for a null store before the context's own null fallback can apply.
        this.context = new ProfileSectionContext(Objects.requireNonNull(secretStore));
        // Keeps an unmodifiable copy, so later changes to the caller's list do not reach this
        // service.
        this.sections = List.copyOf(Objects.requireNonNull(sections));
    }

    public void exportProfile(Path target, char[] password) throws ProfileTransferException {
        if (target == null) {
            throw new ProfileTransferException("profile.target_missing");
        }
        // The payload is built and encrypted before the file is opened, so a failure there leaves
        // the target untouched.
        Properties payload = buildPayload();
        Properties encrypted = ProfileCrypto.encrypt(payload, password);
        try (OutputStream output = Files.newOutputStream(target)) {
            encrypted.store(output, "Tyrix encrypted profile");
        } catch (Exception ex) {
            throw new ProfileTransferException("profile.export_failed", ex);
        }
    }

    public PreparedImport prepareImport(Path source, char[] password) throws ProfileTransferException {
        if (source == null) {
            throw new ProfileTransferException("profile.source_missing");
        }
        Properties encrypted = new Properties();
        try (InputStream input = Files.newInputStream(source)) {
            encrypted.load(input);
        } catch (Exception ex) {
            // An unreadable file shares the wrong-password key.
            throw new ProfileTransferException("profile.invalid_or_wrong_password", ex);
        }
        Properties payload = ProfileCrypto.decrypt(encrypted, password);
        // Refuses a profile holding non-empty secret values when the store is unavailable, before
        // anything is applied.
        if (containsSecrets(payload) && !context.secretStore().available()) {
            throw new ProfileTransferException("profile.secret_store_unavailable");
        }
        return new PreparedImport(payload);
    }

    private Properties buildPayload() throws ProfileTransferException {
        if (sections.stream().anyMatch(ProfileSection::requiresSecretStoreForExport)
                && !context.secretStore().available()) {
            throw new ProfileTransferException("profile.secret_store_unavailable");
        }
        Properties payload = ProfileCrypto.newPayload();
        payload.setProperty("sections.count", String.valueOf(sections.size()));
        for (int index = 0; index < sections.size(); index++) {
            ProfileSection section = sections.get(index);
            payload.setProperty("sections." + index + ".id", section.id());
            section.write(payload, context);
        }
        return payload;
    }

    private void applyImport(Properties payload) throws ProfileTransferException {
        // Every section is cleared before any is read, so imported data replaces the current data
        // instead of merging with it.
        for (ProfileSection section : sections) {
            section.clear(context);
        }
        for (ProfileSection section : sections) {
            section.read(payload, context);
        }
        try {
            PreferenceStore.flushTree(PreferenceStore.PREFS);
        } catch (Exception ex) {
            throw new ProfileTransferException("profile.import_failed", ex);
        }
    }

    /**
     * A key counts only when it ends with .secret and has a non-empty value: x.secret=abc counts,
     * and x.secret with an empty value does not.
     */
    private static boolean containsSecrets(Properties payload) {
        return payload.stringPropertyNames().stream()
                .anyMatch(key -> key.endsWith(".secret") && !payload.getProperty(key, "").isEmpty());
    }

    /**
     * Inner class, so apply runs against the sections and context of the service that prepared it.
     */
    public final class PreparedImport {
        private final Properties payload;
        /**
         * Set only after applyImport succeeds, so a second apply does nothing while a failed one
         * can be retried.
         */
        private boolean applied;

        private PreparedImport(Properties payload) {
            this.payload = payload;
        }

        public void apply() throws ProfileTransferException {
            if (applied) {
                return;
            }
            applyImport(payload);
            applied = true;
        }
    }
}
