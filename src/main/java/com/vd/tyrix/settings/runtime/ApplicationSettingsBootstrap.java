/*
 * Assembles the startup settings from storage and a language code, then hands them to an in-memory
 * settings service that persists through the configured writer. A stored language code wins when
 * present. Otherwise one is derived from the default locale and written back, so later starts find
 * it stored.
 */
package com.vd.tyrix.settings.runtime;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.settings.storage.AppPreferences;
import com.vd.tyrix.settings.storage.UiBehaviorPreferences;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ApplicationSettingsBootstrap {

    private final Supplier<UiSettings> settingsLoader;
    private final Consumer<UiSettings> settingsWriter;
    private final Supplier<String> storedLanguageCodeSupplier;
    private final Consumer<String> storedLanguageCodeWriter;
    private final Supplier<Locale> defaultLocaleSupplier;

    public ApplicationSettingsBootstrap() {
        this(AppPreferences::loadUiSettings,
                AppPreferences::saveUiSettings,
                UiBehaviorPreferences::getLanguageCode,
                UiBehaviorPreferences::setLanguageCode,
                Locale::getDefault);
    }

    /**
     * Package-private seam for injecting suppliers and writers; each null argument is replaced by
     * a default that loads UiSettings.defaults, writes nothing, reads an empty code or uses
     * Locale.getDefault.
     */
    ApplicationSettingsBootstrap(
            Supplier<UiSettings> settingsLoader,
            Consumer<UiSettings> settingsWriter,
            Supplier<String> storedLanguageCodeSupplier,
            Consumer<String> storedLanguageCodeWriter,
            Supplier<Locale> defaultLocaleSupplier) {
        this.settingsLoader = settingsLoader == null ? UiSettings::defaults : settingsLoader;
        this.settingsWriter = settingsWriter == null ? ignored -> { } : settingsWriter;
        this.storedLanguageCodeSupplier = storedLanguageCodeSupplier == null ? () -> "" : storedLanguageCodeSupplier;
        this.storedLanguageCodeWriter = storedLanguageCodeWriter == null ? ignored -> { } : storedLanguageCodeWriter;
        this.defaultLocaleSupplier = defaultLocaleSupplier == null ? Locale::getDefault : defaultLocaleSupplier;
    }

    /**
     * Reads storage afresh on every call, so each call yields a separate service with its own
     * state and listeners.
     */
    public ApplicationSettingsService createSettingsService() {
        return new InMemoryApplicationSettingsService(loadInitialSettings(), settingsWriter);
    }

    public UiSettings loadInitialSettings() {
        UiSettings storedSettings = settingsLoader.get();
        UiSettings effectiveSettings = storedSettings == null ? UiSettings.defaults() : storedSettings;
        // A code made only of whitespace counts as absent and leads to locale resolution rather
        // than an empty language.
        String storedLanguageCode = trimToNull(storedLanguageCodeSupplier.get());
        if (storedLanguageCode != null) {
            return effectiveSettings.withLanguageCode(storedLanguageCode);
        }

        // Writing the resolved code here means the next call takes the stored-code branch,
        // provided the writer actually persists it.
        String resolvedLanguage = I18n.resolveSupportedLanguageCode(null, defaultLocaleSupplier.get());
        storedLanguageCodeWriter.accept(resolvedLanguage);
        return effectiveSettings.withLanguageCode(resolvedLanguage);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
