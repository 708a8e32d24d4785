/*
 * Decides whether license-gated features may be used by asking a boolean supplier on every call,
 * so a change in the license shows up on the next query without building a new gate. A
 * license-backed gate grants full access during an active trial or when the snapshot allows the
 * personal-features entitlement. Every non-null feature id gets the same answer. canUseLocation
 * lets local locations through and checks only remote providers.
 */
package com.vd.tyrix.app.features;

import com.vd.tyrix.license.Entitlement;
import com.vd.tyrix.license.LicenseService;
import com.vd.tyrix.license.LicenseSnapshot;
import com.vd.tyrix.license.LicenseState;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Resolves feature access from the current license snapshot.
 */
public final class FeatureGate {
    private static final FeatureGate UNRESTRICTED = new FeatureGate(() -> true);

    private final Supplier<Boolean> fullAccessSupplier;

    private FeatureGate(Supplier<Boolean> fullAccessSupplier) {
        // A null supplier falls back to one that always answers false, which leaves every feature
        // restricted.
        this.fullAccessSupplier = fullAccessSupplier == null ? () -> false : fullAccessSupplier;
    }

    public static FeatureGate forLicenseService(LicenseService licenseService) {
        Objects.requireNonNull(licenseService, "licenseService");
        return new FeatureGate(() -> fullAccess(licenseService.current()));
    }

    public static FeatureGate unrestricted() {
        return UNRESTRICTED;
    }

    public boolean canUse(FeatureId featureId) {
        if (featureId == null) {
            return false;
        }
        // Boolean.TRUE.equals treats a null answer from the supplier as no access instead of
        // throwing on unboxing.
        return Boolean.TRUE.equals(fullAccessSupplier.get());
    }

    public boolean restricted() {
        return !Boolean.TRUE.equals(fullAccessSupplier.get());
    }

    public boolean canUseLocation(PanelLocation location) {
        return location == null
                || !EntryProviders.isRemoteProviderId(location.providerId())
                || canUse(FeatureId.REMOTE_PROVIDERS);
    }

    static boolean fullAccess(LicenseSnapshot snapshot) {
        return snapshot != null
                && (snapshot.state() == LicenseState.TRIAL_ACTIVE
                || snapshot.canUse(Entitlement.PERSONAL_FEATURES));
    }
}
