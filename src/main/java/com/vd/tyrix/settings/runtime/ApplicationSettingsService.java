/*
 * Defines the settings store contract: read the current value, replace it wholesale, and notify
 * listeners with the old value, the new value and the computed change set.
 */
package com.vd.tyrix.settings.runtime;

import com.vd.tyrix.settings.model.SettingsChangeSet;
import com.vd.tyrix.settings.model.UiSettings;

import java.util.Objects;
import java.util.function.UnaryOperator;

public interface ApplicationSettingsService {

    UiSettings current();

    SettingsChangeSet apply(UiSettings settings);

    /**
     * Passes current() into the updater and applies its result; no lock spans the two calls.
     */
    default SettingsChangeSet update(UnaryOperator<UiSettings> updater) {
        Objects.requireNonNull(updater, "updater");
        return apply(updater.apply(current()));
    }

    void addListener(SettingsListener listener);

    void removeListener(SettingsListener listener);

    @FunctionalInterface
    interface SettingsListener {
        void onSettingsChanged(UiSettings previousSettings, UiSettings currentSettings, SettingsChangeSet changeSet);
    }
}
