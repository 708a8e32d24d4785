/*
 * Editions a license or trial snapshot can report, with NONE for unusable licenses.
 */
package com.vd.tyrix.license;

public enum Edition {
    NONE,
    TRIAL,
    PERSONAL,
    ENTERPRISE
}
