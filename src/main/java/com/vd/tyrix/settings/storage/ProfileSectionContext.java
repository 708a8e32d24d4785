/*
 * Hands sections a secret store, using the system default when given null.
 */
package com.vd.tyrix.settings.storage;

record ProfileSectionContext(SecretStore secretStore) {
    ProfileSectionContext {
        secretStore = secretStore == null ? SystemSecretStore.DEFAULT : secretStore;
    }
}
