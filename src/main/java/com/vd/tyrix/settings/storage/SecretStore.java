/*
 * Loads, saves and deletes secret strings by id, and reports whether storage is available.
 */
package com.vd.tyrix.settings.storage;

/**
 * Secret-storage abstraction.
 */
public interface SecretStore {

    String load(String secretId);

    void save(String secretId, String value);

    void delete(String secretId);

    boolean available();
}
