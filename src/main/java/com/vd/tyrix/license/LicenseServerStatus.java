package com.vd.tyrix.license;

import java.util.Locale;

/**
 * A licence's state as the licence server reports it. The wire value is the lower-case name, for
 * example "machine_removed". UNKNOWN stands for a value that could not be read; it neither allows
 * nor withdraws the licence by itself.
 */
public enum LicenseServerStatus {
    ACTIVE,
    REFUNDED,
    SUSPENDED,
    REVOKED,
    MACHINE_REMOVED,
    UNKNOWN;

    /**
     * Trimmed and read in any case; null, blank and unknown values give UNKNOWN.
     */
    public static LicenseServerStatus fromWireValue(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        for (LicenseServerStatus status : values()) {
            if (status.name().equals(normalized)) {
                return status;
            }
        }
        return UNKNOWN;
    }

    public String wireValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean active() {
        return this == ACTIVE;
    }

    /**
     * A server verdict that withdraws the licence: every status but ACTIVE and UNKNOWN.
     */
    public boolean blocking() {
        return this != ACTIVE && this != UNKNOWN;
    }
}
