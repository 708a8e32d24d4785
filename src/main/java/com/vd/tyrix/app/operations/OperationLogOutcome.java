/*
 * Outcome categories for operation log entries, each with a translation key that label() resolves
 * through I18n on every call.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;

public enum OperationLogOutcome {
    SUCCESS("log.outcome.success"),
    WARNING("log.outcome.warning"),
    FAILURE("log.outcome.failure"),
    INFO("log.outcome.info");

    private final String i18nKey;

    OperationLogOutcome(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public String label() {
        return I18n.tr(i18nKey);
    }
}
