/*
 * Stores the machine secret in preferences and also in the secret store when one is available.
 * Reads prefer the secret-store copy, fall back to the preference value, and return "" when
 * neither has one. Secret-store errors are logged and treated as an empty result.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.license.MachineIdentityStore;

import java.util.Map;

/**
 * Keeps the local machine secret in the secret store with preferences as fallback.
 */
public final class PersistentMachineIdentityStore implements MachineIdentityStore {
    private static final String MACHINE_SECRET_KEY = "license.machine.secret";
    private static final String MACHINE_SECRET_SECRET_KEY = "tyrix.license.machine_secret";

    private final SecretStore secretStore;

    public PersistentMachineIdentityStore(SecretStore secretStore) {
        this.secretStore = secretStore;
    }

    @Override
    public String loadMachineSecret() {
        String secret = loadFromSecretStore();
        // A null from the store also counts as missing.
        if (secret != null && !secret.isBlank()) {
            return secret;
        }
        return PreferenceStore.PREFS.get(MACHINE_SECRET_KEY, "");
    }

    @Override
    public void saveMachineSecret(String secret) {
        // Null or blank input is ignored, so any existing secret stays in place. Other values are
        // trimmed and written to both stores.
        String normalizedSecret = secret == null ? "" : secret.trim();
        if (normalizedSecret.isBlank()) {
            return;
        }
        PreferenceStore.PREFS.put(MACHINE_SECRET_KEY, normalizedSecret);
        saveSecret(normalizedSecret);
    }

    private String loadFromSecretStore() {
        if (secretStore == null || !secretStore.available()) {
            return "";
        }
        try {
            return secretStore.load(MACHINE_SECRET_SECRET_KEY);
        } catch (RuntimeException ex) {
            DiagnosticsLog.warn("license.machine_secret_load_failed", Map.of(), ex);
            return "";
        }
    }

    private void saveSecret(String secret) {
        if (secretStore == null || !secretStore.available()) {
            return;
        }
        try {
            secretStore.save(MACHINE_SECRET_SECRET_KEY, secret);
        } catch (RuntimeException ex) {
            DiagnosticsLog.warn("license.machine_secret_save_failed", Map.of(), ex);
        }
    }
}
