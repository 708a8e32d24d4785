package com.vd.tyrix.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.Supplier;

/**
 * Identifies this machine by a random secret made on first use and kept in the machine identity
 * store. Only the SHA-256 hash of the secret leaves this class.
 */
public final class DefaultMachineIdentityService implements MachineIdentityService {
    private static final String PRODUCT = "tyrix";
    private static final int SECRET_BYTES = 32;

    private final MachineIdentityStore store;
    private final Clock clock;
    private final SecureRandom random;
    private final Supplier<String> platformSupplier;
    private final Supplier<String> appVersionSupplier;
    private String machineSecret;

    public DefaultMachineIdentityService(MachineIdentityStore store, Clock clock, SecureRandom random,
                                         Supplier<String> platformSupplier, Supplier<String> appVersionSupplier) {
        this.store = store == null ? new InMemoryMachineIdentityStore() : store;
        this.clock = clock == null ? Clock.systemUTC() : clock;
        this.random = random == null ? new SecureRandom() : random;
        this.platformSupplier = platformSupplier == null ? () -> "" : platformSupplier;
        this.appVersionSupplier = appVersionSupplier == null ? () -> "" : appVersionSupplier;
    }

    /**
     * Lower-case hex SHA-256 of the machine secret, the same on every run that finds the stored
     * secret.
     */
    @Override
    public String machineIdHash() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(machineSecret().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public LicenseActivationRequest activationRequest() {
        return new LicenseActivationRequest(1, PRODUCT, machineIdHash(), platformSupplier.get(),
                appVersionSupplier.get(), clock.instant());
    }

    /**
     * A missing secret is made and saved once; it is kept here too, so the identity holds for this
     * run even if the store cannot keep it.
     */
    private synchronized String machineSecret() {
        if (machineSecret == null) {
            String stored = store.loadMachineSecret();
            if (stored == null || stored.isBlank()) {
                byte[] bytes = new byte[SECRET_BYTES];
                random.nextBytes(bytes);
                stored = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                store.saveMachineSecret(stored);
            }
            machineSecret = stored.trim();
        }
        return machineSecret;
    }
}
