/*
 * Lists the license states that a snapshot can report.
 */
package com.vd.tyrix.license;

public enum LicenseState {
    UNREGISTERED,
    TRIAL_ACTIVE,
    TRIAL_EXPIRED,
    PERSONAL,
    ENTERPRISE,
    MACHINE_REMOVED,
    INVALID_LICENSE
}
