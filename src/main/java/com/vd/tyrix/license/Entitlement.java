/*
 * Feature flags that a license snapshot can grant, each one enabled separately.
 */
package com.vd.tyrix.license;

public enum Entitlement {
    BASIC_FILE_MANAGEMENT,
    PERSONAL_FEATURES,
    MANAGED_POLICY,
    ENTERPRISE_AUDIT
}
