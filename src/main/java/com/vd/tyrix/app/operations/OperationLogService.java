/*
 * Keeps the in-memory operation log and tells registered listeners after each change. Every read
 * and change of the entry list runs under the instance lock. Listeners are called on the caller's
 * thread while that lock is still held, and each one gets a new newest-first copy. Entries are
 * stored oldest first: entries() reverses them for display, while snapshotOldestFirst() keeps
 * storage order, so passing its list back to restore() keeps the order.
 */
package com.vd.tyrix.app.operations;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OperationLogService {
    private final List<OperationLogEntry> entries = new ArrayList<>();
    /**
     * Copy-on-write lets listeners be added or removed without the lock, even from inside a
     * callback, while notification is iterating.
     */
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();

    public synchronized void log(String providerId, OperationLogAction action, OperationLogOutcome outcome,
                                 String source, String target, String message) {
        log(providerId, action, outcome, source, target, message, "");
    }

    public synchronized void log(String providerId, OperationLogAction action, OperationLogOutcome outcome,
                                 String source, String target, String message, String detailsRef) {
        log(providerId, action, outcome, source, target, message, detailsRef, "");
    }

    /**
     * The timestamp is always taken here at call time. Null arguments are normalized by the
     * entry's constructor.
     */
    public synchronized void log(String providerId, OperationLogAction action, OperationLogOutcome outcome,
                                 String source, String target, String message, String detailsRef, String reportText) {
        entries.add(new OperationLogEntry(
                Instant.now(),
                providerId,
                action,
                outcome,
                source,
                target,
                message,
                detailsRef,
                reportText));
        notifyListeners();
    }

    public synchronized List<OperationLogEntry> entries() {
        List<OperationLogEntry> copy = new ArrayList<>(entries);
        Collections.reverse(copy);
        return copy;
    }

    public synchronized List<OperationLogEntry> snapshotOldestFirst() {
        // An unmodifiable copy in storage order, oldest first.
        return List.copyOf(entries);
    }

    /**
     * Always notifies listeners, even if the log was empty and stays empty; a null or empty list
     * just clears the log.
     */
    public synchronized void restore(List<OperationLogEntry> restoredEntries) {
        entries.clear();
        if (restoredEntries != null && !restoredEntries.isEmpty()) {
            entries.addAll(restoredEntries);
        }
        notifyListeners();
    }

    /**
     * Returns early on an empty log, so listeners hear nothing when nothing changes.
     */
    public synchronized void clear() {
        if (entries.isEmpty()) {
            return;
        }
        entries.clear();
        notifyListeners();
    }

    public void addListener(LogListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(LogListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only called from synchronized methods, so the snapshot and all callbacks happen under the
     * lock.
     */
    private void notifyListeners() {
        List<OperationLogEntry> snapshot = entries();
        for (LogListener listener : listeners) {
            listener.onLogChanged(snapshot);
        }
    }

    @FunctionalInterface
    public interface LogListener {
        void onLogChanged(List<OperationLogEntry> entries);
    }
}
