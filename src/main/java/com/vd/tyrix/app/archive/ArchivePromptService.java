/*
 * Shows the create-archive and extract-archive option dialogs and turns a confirmed form into a
 * request record. Each prompt loops: it shows a fresh options panel, returns null when the dialog
 * is cancelled, and on an IllegalArgumentException from the panel's getters shows the message as
 * an error and shows the form again. Because a new panel is built on each pass, a reopened form
 * starts again from the initial values.
 */
package com.vd.tyrix.app.archive;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.archive.ArchiveCreateOptions;
import com.vd.tyrix.operations.archive.ArchiveExtractOptions;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

public final class ArchivePromptService {
    private final AppDialogService dialogService;

    public ArchivePromptService(AppDialogService dialogService) {
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
    }

    public CreateArchiveRequest promptForCreateArchive(
            Component parent,
            String initialArchiveName,
            List<ArchiveTargetSideOption> targetSideOptions,
            ArchiveTargetSide initialTargetSide,
            boolean splitSupported
    ) {
        while (true) {
            ArchiveCompressOptionsPanel panel = new ArchiveCompressOptionsPanel(
                    initialArchiveName,
                    targetSideOptions,
                    initialTargetSide,
                    splitSupported
            );
            int choice = dialogService.confirm(
                    parent,
                    panel,
                    I18n.tr("dialog.archive_create_title"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE
            );
            // Any answer other than OK, including closing the window, ends the prompt with null.
            if (choice != JOptionPane.OK_OPTION) {
                return null;
            }
            try {
                // Validation failures in the panel getters surface as IllegalArgumentException;
                // the catch shows the message, and the loop then asks again.
                return new CreateArchiveRequest(panel.targetSide(), panel.archiveFileName(), panel.createOptions());
            } catch (IllegalArgumentException ex) {
                dialogService.showMessage(parent, ex.getMessage(), I18n.tr("dialog.archive_create_title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public ExtractArchiveRequest promptForExtract(
            Component parent,
            List<ArchiveTargetSideOption> targetSideOptions,
            ArchiveTargetSide initialTargetSide
    ) {
        while (true) {
            ArchiveExtractOptionsPanel panel = new ArchiveExtractOptionsPanel(targetSideOptions, initialTargetSide);
            int choice = dialogService.confirm(
                    parent,
                    panel,
                    I18n.tr("dialog.archive_extract_title"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE
            );
            if (choice != JOptionPane.OK_OPTION) {
                return null;
            }
            try {
                return new ExtractArchiveRequest(panel.targetSide(), panel.extractOptions());
            } catch (IllegalArgumentException ex) {
                dialogService.showMessage(parent, ex.getMessage(), I18n.tr("dialog.archive_extract_title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Result of a confirmed create prompt: the side to write to, the archive file name and the
     * compression options.
     */
    public record CreateArchiveRequest(
            ArchiveTargetSide targetSide,
            String archiveFileName,
            ArchiveCreateOptions options
    ) {
    }

    /**
     * Result of a confirmed extract prompt; its options carry a null password when the password
     * field was left empty.
     */
    public record ExtractArchiveRequest(
            ArchiveTargetSide targetSide,
            ArchiveExtractOptions options
    ) {
    }
}
