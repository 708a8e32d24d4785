/*
 * Builds the default license service from the persistent stores backed by the system secret store,
 * a UTC clock, a signed-license verifier and the configured status client. The machine identity
 * service supplies the machine id hash to the verifier and produces activation requests on demand.
 */
package com.vd.tyrix.license;

import com.vd.tyrix.settings.storage.PersistentLicenseStore;
import com.vd.tyrix.settings.storage.PersistentMachineIdentityStore;
import com.vd.tyrix.settings.storage.SystemSecretStore;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.function.Supplier;

public final class LicenseBootstrap {
    private LicenseBootstrap() {
    }

    public static LicenseService createDefaultService() {
        // The no-argument path uses platform and app-version suppliers that both return "".
        return createDefaultService(createDefaultMachineIdentityService(() -> "", () -> ""));
    }

    public static LicenseService createDefaultService(MachineIdentityService machineIdentityService) {
        PersistentLicenseStore store = new PersistentLicenseStore(SystemSecretStore.DEFAULT);
        // One PersistentLicenseStore instance is passed for three constructor parameters, so all
        // of them share the same persisted state.
        return new DefaultLicenseService(
                Clock.systemUTC(),
                store,
                store,
                SignedLicenseVerifier.loadDefaultOrNotConfigured(machineIdentityService == null ? "" : machineIdentityService.machineIdHash()),
                store,
                HttpLicenseStatusClient.fromConfiguration(),
                machineIdentityService == null ? () -> null : machineIdentityService::activationRequest);
    }

    public static LicenseActivationClient createDefaultActivationClient() {
        return HttpLicenseActivationClient.fromConfiguration();
    }

    public static MachineIdentityService createDefaultMachineIdentityService(Supplier<String> platformSupplier, Supplier<String> appVersionSupplier) {
        // Each call creates a new identity service with its own SecureRandom over a new persistent
        // store.
        return new DefaultMachineIdentityService(
                new PersistentMachineIdentityStore(SystemSecretStore.DEFAULT),
                Clock.systemUTC(),
                new SecureRandom(),
                platformSupplier,
                appVersionSupplier);
    }
}
