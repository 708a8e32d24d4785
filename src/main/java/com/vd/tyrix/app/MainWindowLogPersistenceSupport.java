/*
 * Loads, saves and clears the operation and remote-session logs through one store. The retention
 * days are read from the supplier on every call, so a changed setting applies to the next load or
 * save.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.operations.ApplicationLogStore;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;

import java.util.function.IntSupplier;

final class MainWindowLogPersistenceSupport {

    private final ApplicationLogStore applicationLogStore;
    private final OperationLogService operationLogService;
    private final RemoteSessionLogService remoteSessionLogService;
    private final IntSupplier retentionDaysSupplier;

    MainWindowLogPersistenceSupport(
            ApplicationLogStore applicationLogStore,
            OperationLogService operationLogService,
            RemoteSessionLogService remoteSessionLogService,
            IntSupplier retentionDaysSupplier
    ) {
        this.applicationLogStore = applicationLogStore;
        this.operationLogService = operationLogService;
        this.remoteSessionLogService = remoteSessionLogService;
        this.retentionDaysSupplier = retentionDaysSupplier;
    }

    void restoreLogs() {
        applicationLogStore.loadInto(operationLogService, remoteSessionLogService, retentionDaysSupplier.getAsInt());
    }

    void persistLogs() {
        applicationLogStore.save(operationLogService, remoteSessionLogService, retentionDaysSupplier.getAsInt());
    }

    void clearLogs() {
        operationLogService.clear();
        remoteSessionLogService.clear();
        // Saving right after clearing also writes the empty logs to the store, so a later
        // restoreLogs does not bring the old entries back.
        persistLogs();
    }
}
