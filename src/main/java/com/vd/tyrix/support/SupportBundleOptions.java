/*
 * Four switches choosing which optional sections the exporter writes; defaults() turns every
 * section on.
 */
package com.vd.tyrix.support;

public record SupportBundleOptions(
        boolean includeSettings,
        boolean includeDiagnosticsLogs,
        boolean includeOperationLogs,
        boolean includeRemoteSessionLogs
) {
    public static SupportBundleOptions defaults() {
        return new SupportBundleOptions(true, true, true, true);
    }
}
