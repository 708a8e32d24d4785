/*
 * Keeps the settings in a field guarded by this object's monitor. On each real change it persists
 * the new value and then notifies listeners outside the lock.
 */
package com.vd.tyrix.settings.runtime;

import com.vd.tyrix.settings.model.SettingsChangeSet;
import com.vd.tyrix.settings.model.UiSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class InMemoryApplicationSettingsService implements ApplicationSettingsService {

    private final Consumer<UiSettings> persistenceWriter;
    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<>();
    private UiSettings currentSettings;

    public InMemoryApplicationSettingsService(UiSettings initialSettings,
                                              Consumer<UiSettings> persistenceWriter) {
        this.currentSettings = initialSettings == null ? UiSettings.defaults() : initialSettings;
        this.persistenceWriter = persistenceWriter == null ? ignored -> { } : persistenceWriter;
    }

    @Override
    public synchronized UiSettings current() {
        return currentSettings;
    }

    @Override
    public SettingsChangeSet apply(UiSettings settings) {
        // A null argument means reset to UiSettings.defaults(), and like any other value it is
        // compared against the current one first.
        UiSettings sanitizedSettings = settings == null ? UiSettings.defaults() : settings;
        UiSettings previousSettings;
        SettingsChangeSet changeSet;
        synchronized (this) {
            previousSettings = currentSettings;
            changeSet = SettingsChangeSet.between(previousSettings, sanitizedSettings);
            // An unchanged value returns early, with no write and no notification.
            if (!changeSet.hasAnyChange()) {
                return changeSet;
            }
            currentSettings = sanitizedSettings;
        }

        // Runs after the monitor is released, so a listener may call current() or apply() without
        // blocking on it; an exception from the writer or a listener leaves the new value in place
        // and skips the steps after it.
        persistenceWriter.accept(sanitizedSettings);
        List<SettingsListener> snapshot = new ArrayList<>(listeners);
        for (SettingsListener listener : snapshot) {
            listener.onSettingsChanged(previousSettings, sanitizedSettings, changeSet);
        }
        return changeSet;
    }

    @Override
    public void addListener(SettingsListener listener) {
        // Null listeners are dropped, while a listener added twice is notified twice, and
        // removeListener removes one entry per call.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(SettingsListener listener) {
        listeners.remove(listener);
    }
}
