/*
 * Drives the export and import of a password-protected profile file through dialogs. Export asks
 * for a password, then a save path, then hands both to ProfileTransferService. Import picks a
 * file, asks for its password and lets the service prepare the import. It then offers an optional
 * backup export of the current profile, and only after that applies the prepared import and
 * reloads UI settings into the settings service. Each password array is zeroed in a finally block
 * whether the flow returns early, succeeds or throws.
 */
package com.vd.tyrix.app.profile;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.ProfilePasswordDialog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.runtime.ApplicationSettingsService;
import com.vd.tyrix.settings.storage.AppPreferences;
import com.vd.tyrix.settings.storage.ProfileTransferException;
import com.vd.tyrix.settings.storage.ProfileTransferService;

import java.awt.Component;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JOptionPane;

public final class ProfileTransferController {

    /**
     * May be null; it is only passed on as the owner of dialogs.
     */
    private final Component parent;
    private final AppDialogService dialogService;
    private final ProfileTransferService profileTransferService;
    private final ApplicationSettingsService settingsService;

    public ProfileTransferController(
            Component parent,
            AppDialogService dialogService,
            ProfileTransferService profileTransferService,
            ApplicationSettingsService settingsService
    ) {
        this.parent = parent;
        this.dialogService = Objects.requireNonNull(dialogService);
        this.profileTransferService = Objects.requireNonNull(profileTransferService);
        this.settingsService = Objects.requireNonNull(settingsService);
    }

    /**
     * Cancelling the password dialog returns null and ends the flow before any file dialog opens.
     * Cancelling the save dialog returns inside the try, so the finally still zeroes the password.
     * Service failures are shown in an error dialog rather than propagated.
     */
    public void exportProfile() {
        char[] password = promptExportPassword(
                I18n.tr("dialog.profile_export_password_title"),
                I18n.tr("dialog.profile_export_password_message"),
                I18n.tr("button.export")
        );
        if (password == null) {
            return;
        }
        try {
            Path target = dialogService.chooseSaveTextFile(
                    parent,
                    I18n.tr("dialog.profile_export_file_title"),
                    suggestedFileName(),
                    I18n.tr("dialog.profile_file_description"),
                    "tyrixprofile"
            );
            if (target == null) {
                return;
            }
            profileTransferService.exportProfile(target, password);
            dialogService.showMessage(
                    parent,
                    I18n.tr("dialog.profile_export_success"),
                    I18n.tr("dialog.profile_export_success_title"),
                    JOptionPane.INFORMATION_MESSAGE
            );
        } catch (ProfileTransferException ex) {
            showError(ex);
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    public void importProfile() {
        Path source = dialogService.chooseOpenFile(
                parent,
                I18n.tr("dialog.profile_import_file_title"),
                I18n.tr("dialog.profile_file_description"),
                "tyrixprofile"
        );
        if (source == null) {
            return;
        }
        // The file is chosen before the password here, the reverse of export, and false is passed
        // where promptExportPassword passes true.
        char[] importPassword = ProfilePasswordDialog.prompt(
                parent,
                I18n.tr("dialog.profile_import_password_title"),
                I18n.tr("dialog.profile_import_password_message"),
                false,
                I18n.tr("button.import")
        );
        if (importPassword == null) {
            return;
        }
        try {
            // Preparing runs before the backup question, so a failure here reaches showError
            // without asking for a backup or applying anything.
            ProfileTransferService.PreparedImport preparedImport = profileTransferService.prepareImport(source, importPassword);
            // A cancelled backup ends the import without applying it. A failed backup export
            // throws ProfileTransferException, which also skips apply.
            if (!handleOptionalBackup()) {
                return;
            }
            preparedImport.apply();
            // Reloads UI settings from preferences after apply, so the running settings service
            // gets the imported values.
            settingsService.apply(AppPreferences.loadUiSettings());
            dialogService.showMessage(
                    parent,
                    I18n.tr("dialog.profile_import_success"),
                    I18n.tr("dialog.profile_import_success_title"),
                    JOptionPane.INFORMATION_MESSAGE
            );
        } catch (ProfileTransferException ex) {
            showError(ex);
        } finally {
            Arrays.fill(importPassword, '\0');
        }
    }

    /**
     * Returns true to go on with the import and false to cancel it. Choice 0 makes a backup, 2 or
     * a closed dialog cancels, and any other value, such as 1, proceeds without a backup.
     */
    private boolean handleOptionalBackup() throws ProfileTransferException {
        Object[] options = {
                I18n.tr("button.profile_backup"),
                I18n.tr("button.import_without_backup"),
                I18n.tr("button.cancel")
        };
        int choice = dialogService.choose(
                parent,
                I18n.tr("dialog.profile_import_backup_message"),
                I18n.tr("dialog.profile_import_backup_title"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                options,
                options[0]
        );
        if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) {
            return false;
        }
        if (choice != 0) {
            return true;
        }

        char[] backupPassword = promptExportPassword(
                I18n.tr("dialog.profile_backup_password_title"),
                I18n.tr("dialog.profile_backup_password_message"),
                I18n.tr("button.save")
        );
        if (backupPassword == null) {
            return false;
        }
        try {
            Path target = dialogService.chooseSaveTextFile(
                    parent,
                    I18n.tr("dialog.profile_backup_file_title"),
                    "tyrix-profile-backup-" + LocalDate.now() + ".tyrixprofile",
                    I18n.tr("dialog.profile_file_description"),
                    "tyrixprofile"
            );
            if (target == null) {
                return false;
            }
            // An exception here propagates to importProfile after the finally zeroes the backup
            // password.
            profileTransferService.exportProfile(target, backupPassword);
            return true;
        } finally {
            Arrays.fill(backupPassword, '\0');
        }
    }

    private char[] promptExportPassword(String title, String message, String acceptLabel) {
        return ProfilePasswordDialog.prompt(parent, title, message, true, acceptLabel);
    }

    /**
     * The exception message is passed through I18n.tr, so it is looked up as a translation key.
     */
    private void showError(ProfileTransferException ex) {
        dialogService.showMessage(
                parent,
                I18n.tr(ex.getMessage()),
                I18n.tr("dialog.profile_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Uses today's date in ISO year-month-day form, the same pattern the backup file name uses
     * with a different prefix.
     */
    private static String suggestedFileName() {
        return "tyrix-profile-" + LocalDate.now() + ".tyrixprofile";
    }
}
