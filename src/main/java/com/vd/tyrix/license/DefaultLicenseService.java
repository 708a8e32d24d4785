/*
 * Decides which edition and feature entitlements the application has, based either on a stored
 * license token or on a trial record. A stored token is verified locally. When a status client is
 * configured, the license's server status is also checked periodically, and a cached status record
 * decides between an online check, a replayed verdict and an offline grace period. Without a
 * token, a trial starts on first use and is guarded against the clock being set back. The latest
 * LicenseSnapshot is cached in a volatile field. The public methods that write stores or the
 * snapshot are synchronized, while current() reads without locking.
 */
package com.vd.tyrix.license;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public final class DefaultLicenseService implements LicenseService {
    public static final Duration DEFAULT_TRIAL_DURATION = Duration.ofDays(14);
    public static final Duration DEFAULT_STATUS_RETRY_INTERVAL = Duration.ofDays(1);
    public static final Duration DEFAULT_OFFLINE_STATUS_GRACE = Duration.ofDays(30);
    /**
     * A backwards clock jump larger than this, measured against the last recorded time, marks the
     * trial as tampered; smaller drift is tolerated.
     */
    private static final Duration CLOCK_ROLLBACK_GRACE = Duration.ofMinutes(5);

    private final Clock clock;
    private final TrialStore trialStore;
    private final LicenseStore licenseStore;
    private final LicenseVerifier licenseVerifier;
    private final LicenseStatusStore licenseStatusStore;
    private final LicenseStatusClient licenseStatusClient;
    private final Supplier<LicenseActivationRequest> statusRequestSupplier;
    private final Duration trialDuration;
    private final Duration statusRetryInterval;
    private final Duration offlineStatusGrace;
    /**
     * Starts unregistered so the first current() call always performs a full refresh.
     */
    private volatile LicenseSnapshot current = LicenseSnapshot.unregistered();

    public DefaultLicenseService(Clock clock, TrialStore trialStore, LicenseStore licenseStore, LicenseVerifier licenseVerifier) {
        this(clock, trialStore, licenseStore, licenseVerifier, DEFAULT_TRIAL_DURATION);
    }

    public DefaultLicenseService(Clock clock, TrialStore trialStore, LicenseStore licenseStore,
                                 LicenseVerifier licenseVerifier, Duration trialDuration) {
        // With no explicit status store, a license store that also implements LicenseStatusStore
        // is reused for status records. The status client is the notConfigured one, and the
        // request supplier yields null.
        this(clock, trialStore, licenseStore, licenseVerifier, statusStoreFrom(licenseStore),
                LicenseStatusClient.notConfigured(), () -> null, trialDuration, DEFAULT_STATUS_RETRY_INTERVAL,
                DEFAULT_OFFLINE_STATUS_GRACE);
    }

    public DefaultLicenseService(Clock clock, TrialStore trialStore, LicenseStore licenseStore,
                                 LicenseVerifier licenseVerifier, LicenseStatusStore licenseStatusStore,
                                 LicenseStatusClient licenseStatusClient,
                                 Supplier<LicenseActivationRequest> statusRequestSupplier) {
        this(clock, trialStore, licenseStore, licenseVerifier, licenseStatusStore, licenseStatusClient,
                statusRequestSupplier, DEFAULT_TRIAL_DURATION, DEFAULT_STATUS_RETRY_INTERVAL,
                DEFAULT_OFFLINE_STATUS_GRACE);
    }

    DefaultLicenseService(Clock clock, TrialStore trialStore, LicenseStore licenseStore,
                          LicenseVerifier licenseVerifier, LicenseStatusStore licenseStatusStore,
                          LicenseStatusClient licenseStatusClient, Supplier<LicenseActivationRequest> statusRequestSupplier,
                          Duration trialDuration, Duration statusRetryInterval, Duration offlineStatusGrace) {
        // Null collaborators other than the two stores get defaults. Durations that are null, zero
        // or negative fall back to the public defaults, so a trialDuration of Duration.ZERO
        // becomes 14 days.
        this.clock = clock == null ? Clock.systemDefaultZone() : clock;
        this.trialStore = Objects.requireNonNull(trialStore, "trialStore");
        this.licenseStore = Objects.requireNonNull(licenseStore, "licenseStore");
        this.licenseVerifier = licenseVerifier == null ? LicenseVerifier.notConfigured() : licenseVerifier;
        this.licenseStatusStore = licenseStatusStore == null ? new InMemoryLicenseStore() : licenseStatusStore;
        this.licenseStatusClient = licenseStatusClient == null ? LicenseStatusClient.notConfigured() : licenseStatusClient;
        this.statusRequestSupplier = statusRequestSupplier == null ? () -> null : statusRequestSupplier;
        this.trialDuration = trialDuration == null || trialDuration.isNegative() || trialDuration.isZero()
                ? DEFAULT_TRIAL_DURATION : trialDuration;
        this.statusRetryInterval = statusRetryInterval == null || statusRetryInterval.isNegative() || statusRetryInterval.isZero()
                ? DEFAULT_STATUS_RETRY_INTERVAL : statusRetryInterval;
        this.offlineStatusGrace = offlineStatusGrace == null || offlineStatusGrace.isNegative() || offlineStatusGrace.isZero()
                ? DEFAULT_OFFLINE_STATUS_GRACE : offlineStatusGrace;
    }

    @Override
    public LicenseSnapshot current() {
        LicenseSnapshot snapshot = current;
        // Only an active trial is re-checked against the clock here; any other resolved state is
        // returned as cached until refresh or refreshOnlineStatus runs.
        if (snapshot.state() != LicenseState.UNREGISTERED && !cachedTrialExpired(snapshot)) {
            return snapshot;
        }
        return refresh();
    }

    @Override
    public synchronized LicenseSnapshot refresh() {
        return refresh(false);
    }

    @Override
    public synchronized LicenseSnapshot refreshOnlineStatus() {
        // Asks the status server even when the cached record says the next check is not due yet.
        return refresh(true);
    }

    /**
     * A non-blank stored token always takes precedence over the trial. Once the token is cleared,
     * the trial continues from its saved record rather than starting over.
     */
    private LicenseSnapshot refresh(boolean forceStatusCheck) {
        Instant now = clock.instant();
        String token = licenseStore.loadLicenseToken();
        if (token != null && !token.isBlank()) {
            current = snapshotForLicenseToken(token, now, forceStatusCheck);
            return current;
        }

        current = snapshotForTrial(now);
        return current;
    }

    @Override
    public synchronized LicenseSnapshot registerLicenseToken(String token) {
        // A null or blank token counts as a request to remove the license.
        String normalizedToken = token == null ? "" : token.trim();
        if (normalizedToken.isBlank()) {
            return clearLicenseToken();
        }
        // The old status record is dropped first so the next refresh finds none and, with a
        // configured client, queries the server for the new license.
        licenseStatusStore.clearLicenseStatus();
        licenseStore.saveLicenseToken(normalizedToken);
        return refresh();
    }

    @Override
    public synchronized LicenseSnapshot clearLicenseToken() {
        licenseStore.clearLicenseToken();
        licenseStatusStore.clearLicenseStatus();
        // Reset before refreshing so that, if refresh throws, current() still sees an unregistered
        // snapshot and tries again.
        current = LicenseSnapshot.unregistered();
        return refresh();
    }

    private LicenseSnapshot snapshotForLicenseToken(String token, Instant now, boolean forceStatusCheck) {
        // A null verification result ends, like an invalid one, in INVALID_LICENSE with only basic
        // file management.
        LicenseVerificationResult verification = licenseVerifier.verify(token, now);
        if (verification != null && verification.valid()) {
            VerifiedLicense license = verification.license();
            if (!licenseUsableNow(license, now)) {
                return new LicenseSnapshot(LicenseState.INVALID_LICENSE, Edition.NONE, null, null,
                        license == null ? "" : license.licenseId(),
                        license == null ? "" : license.customerName(),
                        license == null ? null : license.maintenanceUntil(),
                        restrictedEntitlements(),
                        LicenseMessages.tr("date_invalid"));
            }
            // Server status is consulted only after the local checks pass, so a rejected token
            // never causes a status request.
            LicenseStatusDecision statusDecision = statusDecision(license, now, forceStatusCheck);
            if (!statusDecision.usable()) {
                return new LicenseSnapshot(statusDecision.state(), Edition.NONE, null, null,
                        license.licenseId(), license.customerName(), license.maintenanceUntil(),
                        restrictedEntitlements(), statusDecision.message());
            }
            LicenseState state = license.edition() == Edition.ENTERPRISE
                    ? LicenseState.ENTERPRISE
                    : LicenseState.PERSONAL;
            return new LicenseSnapshot(state, license.edition(), null, null, license.licenseId(),
                    license.customerName(), license.maintenanceUntil(), effectiveEntitlements(license), "");
        }

        return new LicenseSnapshot(LicenseState.INVALID_LICENSE, Edition.NONE, null, null, "", "", null,
                restrictedEntitlements(), verification == null ? "" : verification.failureMessage());
    }

    /**
     * The trial counts as expired from the exact expiry instant onward, matching the
     * now.isBefore(expiresAt) test in snapshotForTrial.
     */
    private boolean cachedTrialExpired(LicenseSnapshot snapshot) {
        return snapshot != null
                && snapshot.state() == LicenseState.TRIAL_ACTIVE
                && snapshot.trialExpiresAt() != null
                && !clock.instant().isBefore(snapshot.trialExpiresAt());
    }

    private LicenseSnapshot snapshotForTrial(Instant now) {
        // The first run creates a record starting now. The record is saved on every trial refresh
        // so that lastSeenAt keeps moving forward.
        TrialRecord record = trialStore.load().orElseGet(() -> new TrialRecord(now, now, false));
        // If lastSeenAt is 10:00 and now is 09:50, then 09:55 is before 10:00 and the trial is
        // marked tampered. If now is 09:58, then 10:03 is not before 10:00, so the time is
        // accepted and becomes the new lastSeenAt.
        boolean clockMovedBack = now.plus(CLOCK_ROLLBACK_GRACE).isBefore(record.lastSeenAt());
        TrialRecord updated = clockMovedBack ? record.markTampered() : record.withLastSeenAt(now);
        trialStore.save(updated);

        Instant expiresAt = updated.startedAt().plus(trialDuration);
        // A tampered record ends the trial even before expiresAt. With 14 days, an untampered
        // trial on day 3 is TRIAL_ACTIVE, while on day 14 it is TRIAL_EXPIRED.
        LicenseState state = !updated.tampered() && now.isBefore(expiresAt)
                ? LicenseState.TRIAL_ACTIVE
                : LicenseState.TRIAL_EXPIRED;
        // An active trial grants all four entitlements; an expired one keeps only basic file
        // management.
        Set<Entitlement> entitlements = state == LicenseState.TRIAL_ACTIVE
                ? trialEntitlements()
                : restrictedEntitlements();
        return new LicenseSnapshot(state, Edition.TRIAL, updated.startedAt(), expiresAt, "", "", null, entitlements,
                updated.tampered() ? LicenseMessages.tr("trial_clock_validation_failed") : "");
    }

    private static boolean licenseUsableNow(VerifiedLicense license, Instant now) {
        if (license == null) {
            return false;
        }
        // Only PERSONAL and ENTERPRISE are usable from a token, so a TRIAL, NONE or null edition
        // fails here.
        if (license.edition() != Edition.PERSONAL && license.edition() != Edition.ENTERPRISE) {
            return false;
        }
        // A null validFrom imposes no start limit.
        if (license.validFrom() != null && now.isBefore(license.validFrom())) {
            return false;
        }
        return true;
    }

    private LicenseStatusDecision statusDecision(VerifiedLicense license, Instant now, boolean forceStatusCheck) {
        // Without a configured client or a license id, the license is allowed with no status check
        // and no record written.
        if (!licenseStatusClient.configured()
                || license == null
                || license.licenseId().isBlank()) {
            return LicenseStatusDecision.allow();
        }

        LicenseStatusRecord cached = cachedStatusFor(license.licenseId());
        // A check is due when forced, when no record exists for this license id, or once now
        // reaches nextCheckAfter.
        boolean due = forceStatusCheck
                || cached == null
                || cached.nextCheckAfter() == null
                || !now.isBefore(cached.nextCheckAfter());
        if (!due) {
            // Between checks the cached verdict is replayed without contacting the server.
            return cached.status().blocking()
                    ? LicenseStatusDecision.blocked(stateForServerStatus(cached.status()), messageForServerStatus(cached.status()))
                    : LicenseStatusDecision.allow();
        }

        try {
            LicenseStatusRequest request = LicenseStatusRequest.from(license, statusRequestSupplier.get(), now);
            LicenseStatusCheckResult result = licenseStatusClient.check(request);
            // The fresh result is saved whatever its status, so it sets the next due time and
            // feeds later offline decisions.
            licenseStatusStore.saveLicenseStatus(result.toRecord(license.licenseId()));
            if (result.status().active()) {
                return LicenseStatusDecision.allow();
            }
            return LicenseStatusDecision.blocked(stateForServerStatus(result.status()),
                    messageForServerStatus(result.status()));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before falling back to the offline decision.
            Thread.currentThread().interrupt();
            return offlineStatusDecision(license, cached, now);
        } catch (RuntimeException | IOException ex) {
            return offlineStatusDecision(license, cached, now);
        }
    }

    private LicenseStatusDecision offlineStatusDecision(VerifiedLicense license, LicenseStatusRecord cached, Instant now) {
        // A cached blocking status stays in force while the server cannot be reached.
        if (cached != null && cached.status().blocking()) {
            return LicenseStatusDecision.blocked(stateForServerStatus(cached.status()),
                    messageForServerStatus(cached.status()));
        }

        // The grace deadline is set at the first failure and then kept from the record. With 30
        // days, a first failure on day 0 sets day 30 and later failures keep it, so from day 30
        // the license is blocked unless a check succeeds.
        Instant offlineGraceUntil = cached == null || cached.offlineGraceUntil() == null
                ? now.plus(offlineStatusGrace)
                : cached.offlineGraceUntil();
        Instant checkedAt = cached == null || cached.checkedAt() == null ? now : cached.checkedAt();
        // With no record yet, ACTIVE is stored so the grace period applies instead of an immediate
        // block.
        LicenseServerStatus status = cached == null ? LicenseServerStatus.ACTIVE : cached.status();
        // Pushes the next due time one retry interval ahead so offline refreshes do not try the
        // server on every call.
        licenseStatusStore.saveLicenseStatus(new LicenseStatusRecord(
                license.licenseId(), status, checkedAt, now.plus(statusRetryInterval), offlineGraceUntil));
        if (!now.isBefore(offlineGraceUntil)) {
            return LicenseStatusDecision.blocked(LicenseState.INVALID_LICENSE,
                    LicenseMessages.tr("status_check_required"));
        }
        return LicenseStatusDecision.allow();
    }

    private LicenseStatusRecord cachedStatusFor(String licenseId) {
        Optional<LicenseStatusRecord> cached = licenseStatusStore.loadLicenseStatus();
        // Only a single status record is stored, and one belonging to a different license id is
        // treated as absent.
        return cached.filter(status -> status.belongsTo(licenseId)).orElse(null);
    }

    private static LicenseStatusStore statusStoreFrom(LicenseStore licenseStore) {
        return licenseStore instanceof LicenseStatusStore statusStore
                ? statusStore
                : new InMemoryLicenseStore();
    }

    private static String messageForServerStatus(LicenseServerStatus status) {
        // Any status without a dedicated case gets the generic inactive message.
        return switch (status) {
            case REFUNDED -> LicenseMessages.tr("status_refunded");
            case SUSPENDED -> LicenseMessages.tr("status_suspended");
            case REVOKED -> LicenseMessages.tr("status_revoked");
            case MACHINE_REMOVED -> LicenseMessages.tr("status_machine_removed");
            default -> LicenseMessages.tr("status_inactive");
        };
    }

    private static LicenseState stateForServerStatus(LicenseServerStatus status) {
        // Only MACHINE_REMOVED has its own state; every other blocking status becomes
        // INVALID_LICENSE.
        return status == LicenseServerStatus.MACHINE_REMOVED
                ? LicenseState.MACHINE_REMOVED
                : LicenseState.INVALID_LICENSE;
    }

    private static Set<Entitlement> effectiveEntitlements(VerifiedLicense license) {
        // Starts from basic file management, adds the edition's entitlements, then adds any listed
        // in the license. A PERSONAL license that lists ENTERPRISE_AUDIT yields basic file
        // management, personal features and enterprise audit.
        EnumSet<Entitlement> entitlements = EnumSet.copyOf(restrictedEntitlements());
        if (license == null || license.edition() == null) {
            return Set.copyOf(entitlements);
        }

        if (license.edition() == Edition.PERSONAL || license.edition() == Edition.ENTERPRISE) {
            entitlements.add(Entitlement.PERSONAL_FEATURES);
        }
        if (license.edition() == Edition.ENTERPRISE) {
            entitlements.add(Entitlement.MANAGED_POLICY);
            entitlements.add(Entitlement.ENTERPRISE_AUDIT);
        }
        entitlements.addAll(license.entitlements());
        return Set.copyOf(entitlements);
    }

    private static Set<Entitlement> trialEntitlements() {
        return Set.of(
                Entitlement.BASIC_FILE_MANAGEMENT,
                Entitlement.PERSONAL_FEATURES,
                Entitlement.MANAGED_POLICY,
                Entitlement.ENTERPRISE_AUDIT
        );
    }

    private static Set<Entitlement> restrictedEntitlements() {
        return Set.of(Entitlement.BASIC_FILE_MANAGEMENT);
    }

    private record LicenseStatusDecision(boolean usable, LicenseState state, String message) {
        private static LicenseStatusDecision allow() {
            return new LicenseStatusDecision(true, null, "");
        }

        private static LicenseStatusDecision blocked(LicenseState state, String message) {
            // A null state falls back to INVALID_LICENSE so a blocked decision always carries a
            // state.
            return new LicenseStatusDecision(false, state == null ? LicenseState.INVALID_LICENSE : state, message);
        }
    }

}
