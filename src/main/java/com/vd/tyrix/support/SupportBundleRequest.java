/*
 * Groups the inputs for one export: settings, two log services and a failure context, each of
 * which the exporter accepts as null. A null options value becomes the all-on defaults.
 */
package com.vd.tyrix.support;

import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.settings.model.UiSettings;

public record SupportBundleRequest(
        UiSettings settings,
        OperationLogService operationLogService,
        RemoteSessionLogService remoteSessionLogService,
        SupportBundleFailureContext failureContext,
        SupportBundleOptions options
) {
    public SupportBundleRequest {
        if (options == null) {
            options = SupportBundleOptions.defaults();
        }
    }
}
