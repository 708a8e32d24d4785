/*
 * Keeps trial, license-token and server-status data in PreferenceStore.PREFS, and mirrors the
 * trial record into an optional SecretStore. Trial reads load both copies and combine them, taking
 * the earlier start, the later last-seen time and the tampered flag if either copy has it. Trial
 * writes go to preferences first and then to the secret store, whose failures are logged but not
 * thrown. Instants are stored as ISO-8601 text from Instant.toString, and missing or unparsable
 * text reads back as null.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.license.LicenseServerStatus;
import com.vd.tyrix.license.LicenseStatusRecord;
import com.vd.tyrix.license.LicenseStatusStore;
import com.vd.tyrix.license.LicenseStore;
import com.vd.tyrix.license.TrialRecord;
import com.vd.tyrix.license.TrialStore;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Optional;

/**
 * Persists trial state using preferences as the base store and secret storage as an additional hint.
 */
public final class PersistentLicenseStore implements TrialStore, LicenseStore, LicenseStatusStore {
    private static final String LICENSE_TOKEN_KEY = "license.token";
    private static final String STATUS_LICENSE_ID_KEY = "license.status.license_id";
    private static final String STATUS_VALUE_KEY = "license.status.value";
    private static final String STATUS_CHECKED_AT_KEY = "license.status.checked_at";
    private static final String STATUS_NEXT_CHECK_AFTER_KEY = "license.status.next_check_after";
    private static final String STATUS_OFFLINE_GRACE_UNTIL_KEY = "license.status.offline_grace_until";

    private static final String TRIAL_STARTED_KEY = "license.trial.started_at";
    private static final String TRIAL_LAST_SEEN_KEY = "license.trial.last_seen_at";
    private static final String TRIAL_TAMPERED_KEY = "license.trial.tampered";
    private static final String TRIAL_SECRET_KEY = "tyrix.license.trial";

    private final SecretStore secretStore;

    public PersistentLicenseStore(SecretStore secretStore) {
        this.secretStore = secretStore;
    }

    @Override
    public Optional<TrialRecord> load() {
        // Either copy alone is enough. A copy counts as absent when its start time is missing or
        // unparsable, or when the secret store is unavailable or fails.
        TrialRecord preferencesRecord = loadFromPreferences();
        TrialRecord secretRecord = loadFromSecretStore();
        if (preferencesRecord == null) {
            return Optional.ofNullable(secretRecord);
        }
        if (secretRecord == null) {
            return Optional.of(preferencesRecord);
        }
        // Example: preferences hold start T2 and last-seen L1, while the secret copy holds an
        // earlier start T1 and a later last-seen L2. The merged record is T1, L2.
        return Optional.of(merge(preferencesRecord, secretRecord));
    }

    @Override
    public void save(TrialRecord record) {
        if (record == null) {
            return;
        }
        // Preferences are written before the secret copy, so a secret-store failure still leaves
        // the preference copy updated.
        PreferenceStore.PREFS.put(TRIAL_STARTED_KEY, record.startedAt().toString());
        PreferenceStore.PREFS.put(TRIAL_LAST_SEEN_KEY, record.lastSeenAt().toString());
        PreferenceStore.PREFS.putBoolean(TRIAL_TAMPERED_KEY, record.tampered());
        saveSecret(record);
    }

    @Override
    public String loadLicenseToken() {
        return PreferenceStore.PREFS.get(LICENSE_TOKEN_KEY, "");
    }

    @Override
    public void saveLicenseToken(String token) {
        // A null, empty or whitespace-only token removes the stored token instead of storing an
        // empty value. Any other token is stored trimmed.
        String normalizedToken = token == null ? "" : token.trim();
        if (normalizedToken.isBlank()) {
            clearLicenseToken();
            return;
        }
        PreferenceStore.PREFS.put(LICENSE_TOKEN_KEY, normalizedToken);
    }

    @Override
    public void clearLicenseToken() {
        PreferenceStore.PREFS.remove(LICENSE_TOKEN_KEY);
    }

    @Override
    public Optional<LicenseStatusRecord> loadLicenseStatus() {
        // A record needs both a license id and a parseable checked_at time. The next-check and
        // grace times become null when they are absent or invalid.
        String licenseId = PreferenceStore.PREFS.get(STATUS_LICENSE_ID_KEY, "");
        if (licenseId.isBlank()) {
            return Optional.empty();
        }
        Instant checkedAt = parseInstant(PreferenceStore.PREFS.get(STATUS_CHECKED_AT_KEY, ""));
        if (checkedAt == null) {
            return Optional.empty();
        }
        LicenseServerStatus status = LicenseServerStatus.fromWireValue(PreferenceStore.PREFS.get(STATUS_VALUE_KEY, ""));
        return Optional.of(new LicenseStatusRecord(
                licenseId,
                status,
                checkedAt,
                parseInstant(PreferenceStore.PREFS.get(STATUS_NEXT_CHECK_AFTER_KEY, "")),
                parseInstant(PreferenceStore.PREFS.get(STATUS_OFFLINE_GRACE_UNTIL_KEY, ""))));
    }

    @Override
    public void saveLicenseStatus(LicenseStatusRecord status) {
        // An incomplete record clears every status key, so a partial set is never left behind or
        // mixed with older values.
        if (status == null || status.licenseId().isBlank() || status.checkedAt() == null) {
            clearLicenseStatus();
            return;
        }
        PreferenceStore.PREFS.put(STATUS_LICENSE_ID_KEY, status.licenseId());
        PreferenceStore.PREFS.put(STATUS_VALUE_KEY, status.status().wireValue());
        PreferenceStore.PREFS.put(STATUS_CHECKED_AT_KEY, status.checkedAt().toString());
        // putInstant removes the key for a null time, so an older next-check or grace value is not
        // read back with the new status.
        putInstant(STATUS_NEXT_CHECK_AFTER_KEY, status.nextCheckAfter());
        putInstant(STATUS_OFFLINE_GRACE_UNTIL_KEY, status.offlineGraceUntil());
    }

    @Override
    public void clearLicenseStatus() {
        PreferenceStore.PREFS.remove(STATUS_LICENSE_ID_KEY);
        PreferenceStore.PREFS.remove(STATUS_VALUE_KEY);
        PreferenceStore.PREFS.remove(STATUS_CHECKED_AT_KEY);
        PreferenceStore.PREFS.remove(STATUS_NEXT_CHECK_AFTER_KEY);
        PreferenceStore.PREFS.remove(STATUS_OFFLINE_GRACE_UNTIL_KEY);
    }

    private TrialRecord loadFromPreferences() {
        // Only the start time decides whether a record exists. The tampered flag defaults to
        // false.
        var startedAt = parseInstant(PreferenceStore.PREFS.get(TRIAL_STARTED_KEY, ""));
        var lastSeenAt = parseInstant(PreferenceStore.PREFS.get(TRIAL_LAST_SEEN_KEY, ""));
        boolean tampered = PreferenceStore.PREFS.getBoolean(TRIAL_TAMPERED_KEY, false);
        if (startedAt == null) {
            return null;
        }
        return new TrialRecord(startedAt, lastSeenAt, tampered);
    }

    private TrialRecord loadFromSecretStore() {
        // Secret-store failures are logged and read as having no secret copy, so load falls back
        // to the preference copy.
        if (secretStore == null || !secretStore.available()) {
            return null;
        }
        try {
            return decodeTrialRecord(secretStore.load(TRIAL_SECRET_KEY));
        } catch (RuntimeException ex) {
            DiagnosticsLog.warn("license.trial_secret_load_failed", Map.of(), ex);
            return null;
        }
    }

    private void saveSecret(TrialRecord record) {
        if (secretStore == null || !secretStore.available()) {
            return;
        }
        try {
            secretStore.save(TRIAL_SECRET_KEY, encodeTrialRecord(record));
        } catch (RuntimeException ex) {
            DiagnosticsLog.warn("license.trial_secret_save_failed", Map.of(), ex);
        }
    }

    private static TrialRecord merge(TrialRecord first, TrialRecord second) {
        var startedAt = first.startedAt().isBefore(second.startedAt()) ? first.startedAt() : second.startedAt();
        var lastSeenAt = first.lastSeenAt().isAfter(second.lastSeenAt()) ? first.lastSeenAt() : second.lastSeenAt();
        return new TrialRecord(startedAt, lastSeenAt, first.tampered() || second.tampered());
    }

    private static String encodeTrialRecord(TrialRecord record) {
        // The layout is three lines: start instant, last-seen instant, then true or false.
        // decodeTrialRecord reads the same layout.
        return record.startedAt() + "\n" + record.lastSeenAt() + "\n" + record.tampered();
    }

    private static void putInstant(String key, Instant value) {
        if (value == null) {
            PreferenceStore.PREFS.remove(key);
            return;
        }
        PreferenceStore.PREFS.put(key, value.toString());
    }

    private static TrialRecord decodeTrialRecord(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // \R matches any line break, so CRLF text also splits, and a limit of -1 keeps trailing
        // empty parts. At least two parts are required, and a missing third part means not
        // tampered. Boolean.parseBoolean treats only "true", in any letter case, as true.
        String[] parts = value.split("\\R", -1);
        if (parts.length < 2) {
            return null;
        }
        var startedAt = parseInstant(parts[0]);
        var lastSeenAt = parseInstant(parts[1]);
        if (startedAt == null) {
            return null;
        }
        boolean tampered = parts.length >= 3 && Boolean.parseBoolean(parts[2]);
        return new TrialRecord(startedAt, lastSeenAt, tampered);
    }

    /**
     * Trims before parsing. Blank or non-ISO-8601 text yields null instead of throwing.
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value.trim());
        } catch (DateTimeParseException ex) {
            return null;
        }
    }
}
