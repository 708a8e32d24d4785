/*
 * Prefixes each key with "license.error." before the I18n lookup, so "activation_key_empty" is
 * looked up as "license.error.activation_key_empty".
 */
package com.vd.tyrix.license;

import com.vd.tyrix.i18n.I18n;

final class LicenseMessages {
    private LicenseMessages() {
    }

    static String tr(String key, Object... args) {
        return I18n.tr("license.error." + key, args);
    }
}
