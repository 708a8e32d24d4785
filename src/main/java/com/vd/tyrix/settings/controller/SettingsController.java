/*
 * Opens the settings dialog and rebuilds it as often as a closed dialog asks to be reopened. Each
 * pass creates a fresh dialog from the factory, loads the current settings from the supplier,
 * wires the apply handler, positions it over the owner frame and restores the reopen state
 * captured from the previous dialog before showing it. The constructors differ only in how each
 * dialog is created.
 */
package com.vd.tyrix.settings.controller;

import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.settings.ui.SettingsDialog;
import com.vd.tyrix.settings.ui.SettingsDialogView;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;

public final class SettingsController {
    /**
     * Builds one dialog per pass of openSettings; the package-private constructor lets code in
     * this package supply its own.
     */
    @FunctionalInterface
    interface SettingsDialogFactory {
        SettingsDialogView create(JFrame owner);
    }

    private final JFrame owner;
    private final Supplier<UiSettings> settingsSupplier;
    private final Consumer<UiSettings> applyHandler;
    private final SettingsDialogFactory dialogFactory;

    public SettingsController(JFrame owner,
                              Supplier<UiSettings> settingsSupplier,
                              Consumer<UiSettings> applyHandler) {
        this(owner, settingsSupplier, applyHandler, SettingsDialog::new);
    }

    public SettingsController(JFrame owner,
                              Supplier<UiSettings> settingsSupplier,
                              Consumer<UiSettings> applyHandler,
                              boolean focusMenuShortcutAvailable) {
        // Every dialog this controller creates receives the same focusMenuShortcutAvailable flag.
        this(owner, settingsSupplier, applyHandler, dialogOwner ->
                new SettingsDialog(dialogOwner, focusMenuShortcutAvailable));
    }

    SettingsController(JFrame owner,
                       Supplier<UiSettings> settingsSupplier,
                       Consumer<UiSettings> applyHandler,
                       SettingsDialogFactory dialogFactory) {
        this.owner = owner;
        this.settingsSupplier = settingsSupplier;
        this.applyHandler = applyHandler;
        this.dialogFactory = dialogFactory;
    }

    public void openSettings() {
        // The first pass restores an empty state and later passes restore what the previous dialog
        // reported; the loop ends once a dialog's shouldReopen returns false.
        SettingsDialogView.DialogReopenState reopenState = SettingsDialogView.DialogReopenState.empty();
        boolean reopen;
        do {
            SettingsDialogView dialog = dialogFactory.create(owner);
            dialog.setSettings(settingsSupplier.get());
            dialog.setApplyHandler(applyHandler);
            dialog.setLocationRelativeTo(owner);
            dialog.restoreDialogReopenState(reopenState);
            dialog.fitToScreen();
            dialog.setVisible(true);
            reopen = dialog.shouldReopen();
            reopenState = dialog.dialogReopenState();
        } while (reopen);
    }
}
