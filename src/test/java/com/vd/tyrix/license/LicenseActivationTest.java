/*
 * Checks three parts of licensing. An activation call the server refuses must leave the trial
 * snapshot as it was. A machine identity kept in a store must give the same hash to later services
 * and serialize to JSON with escaping intact. Server status words must parse leniently into
 * statuses with fixed blocking and active flags. Each test builds its objects by hand from
 * in-memory stores and one fixed clock, so every test starts from a fresh state.
 */
package com.vd.tyrix.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.util.SimpleJsonParser;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.license.LicenseServerStandIn;

class LicenseActivationTest {

    /**
     * Fixed at one instant in UTC, so the trial state and the generatedAt field of activation
     * requests are the same on every run.
     */
    private static final Clock CLOCK = Clock.fixed(Instant.parse("2025-01-01T00:00:00Z"), ZoneOffset.UTC);

    @Test
    void activationRefusedByTheServerLeavesTheTrialAsItWas() throws Exception {
        InMemoryMachineIdentityStore identityStore = new InMemoryMachineIdentityStore();
        // Platform and version come from suppliers, so the test pins them without reading the real
        // system.
        MachineIdentityService identity = new DefaultMachineIdentityService(
                identityStore, CLOCK, new SecureRandom(), () -> "linux", () -> "1.0.0");
        // With the signed-license verifier and the status client both not configured, the fresh
        // service starts in TRIAL_ACTIVE, which the next lines assert before activation is tried.
        LicenseService licenseService = new DefaultLicenseService(CLOCK, new InMemoryTrialStore(), new InMemoryLicenseStore(),
                SignedLicenseVerifier.loadDefaultOrNotConfigured(identity.machineIdHash()), new InMemoryLicenseStore(),
                LicenseStatusClient.notConfigured(), identity::activationRequest);
        LicenseSnapshot before = licenseService.current();
        assertEquals(LicenseState.TRIAL_ACTIVE, before.state());

        try (LicenseServerStandIn server = LicenseServerStandIn.start(0)) {
            LicenseActivationClient client = new HttpLicenseActivationClient(server.activationUri());
            assertThrows(IOException.class, () -> client.activate("TYRIX-KEY-0001", identity.activationRequest()));
        }

        // Snapshot equality covers the state and every other field, so any change left behind by
        // the refused call fails here.
        assertEquals(before, licenseService.current());
    }

    @Test
    void machineIdentityIsKeptAcrossRunsAndSentAsJson() {
        InMemoryMachineIdentityStore store = new InMemoryMachineIdentityStore();
        // A second service built on the same store must reproduce this hash, which is how keeping
        // the identity across runs is checked.
        String hash = new DefaultMachineIdentityService(store, CLOCK, new SecureRandom(), () -> "", () -> "").machineIdHash();
        LicenseActivationRequest request = new DefaultMachineIdentityService(
                store, CLOCK, new SecureRandom(), () -> "mac\"os", () -> "2.0.0").activationRequest();

        assertTrue(hash.matches("[0-9a-f]{64}"));
        // The stored machine secret must not appear inside the hash derived from it.
        assertFalse(hash.contains(store.loadMachineSecret()));
        Map<?, ?> json = (Map<?, ?>) SimpleJsonParser.parse(request.toJson());
        assertEquals(hash, json.get("machineIdHash"));
        // The embedded quote survives toJson and parsing only if it was escaped.
        assertEquals("mac\"os", json.get("platform"));
        assertEquals(CLOCK.instant().toString(), json.get("generatedAt"));
    }

    @Test
    void onlyKnownWithdrawingServerStatusesBlock() {
        // Leading and trailing spaces and mixed case are accepted, while wireValue gives back the
        // lowercase form.
        assertEquals(LicenseServerStatus.MACHINE_REMOVED, LicenseServerStatus.fromWireValue(" Machine_Removed "));
        assertEquals("machine_removed", LicenseServerStatus.MACHINE_REMOVED.wireValue());
        assertEquals(LicenseServerStatus.UNKNOWN, LicenseServerStatus.fromWireValue("paused"));
        assertTrue(LicenseServerStatus.REVOKED.blocking());
        assertFalse(LicenseServerStatus.UNKNOWN.blocking());
        assertFalse(LicenseServerStatus.ACTIVE.blocking());
        assertFalse(LicenseServerStatus.UNKNOWN.active());
    }
}
