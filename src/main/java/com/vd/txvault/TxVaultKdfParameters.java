/*
 * Holds and enforces the Argon2id cost settings, rejecting any value below the version 1 minimums.
 */
package com.vd.txvault;

/**
 * Parameters for TxVault's password or keyfile-derived key material.
 */
public record TxVaultKdfParameters(int memoryKiB, int iterations, int parallelism) {
    /**
     * 262,144 KiB is 256 MiB of memory per derivation.
     */
    public static final int MIN_MEMORY_KIB = 262_144;
    public static final int MIN_ITERATIONS = 3;
    public static final int MIN_PARALLELISM = 1;

    /**
     * Any value below its minimum throws IllegalArgumentException, so every instance meets the
     * floors, including those parsed from a header.
     */
    public TxVaultKdfParameters {
        if (memoryKiB < MIN_MEMORY_KIB) {
            throw new IllegalArgumentException("TxVault Argon2id memory is below the V1 minimum.");
        }
        if (iterations < MIN_ITERATIONS) {
            throw new IllegalArgumentException("TxVault Argon2id iterations are below the V1 minimum.");
        }
        if (parallelism < MIN_PARALLELISM) {
            throw new IllegalArgumentException("TxVault Argon2id parallelism is below the V1 minimum.");
        }
    }

    public static TxVaultKdfParameters minimum() {
        return new TxVaultKdfParameters(MIN_MEMORY_KIB, MIN_ITERATIONS, MIN_PARALLELISM);
    }
}
