/*
 * Carries one failure's title, message, stack trace and log path; null text becomes empty strings,
 * while a null log path stays null.
 */
package com.vd.tyrix.support;

import java.nio.file.Path;

public record SupportBundleFailureContext(
        String title,
        String message,
        String stackTrace,
        Path logFile
) {
    public SupportBundleFailureContext {
        title = title == null ? "" : title;
        message = message == null ? "" : message;
        stackTrace = stackTrace == null ? "" : stackTrace;
    }
}
