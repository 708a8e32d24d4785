/*
 * Opens a non-modal, read-only window showing the recorded transcript of one remote session. The
 * window has a header naming the provider and endpoint, a monospaced text area with one
 * timestamped line per entry, and Copy and Close buttons. show builds the window from a snapshot
 * and returns without waiting for it to close. The formatting helpers turn the snapshot into the
 * header and transcript strings.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class RemoteSessionLogDialog {
    private RemoteSessionLogDialog() {
    }

    /**
     * A null snapshot opens nothing. Each call creates its own modeless dialog, which is disposed
     * rather than hidden when closed.
     */
    static void show(Component parent, RemoteSessionLogService.SessionSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.remote_session_log_title"), Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel metaLabel = new JLabel(formatMeta(snapshot));

        JTextArea textArea = new JTextArea(formatTranscript(snapshot));
        textArea.setEditable(false);
        textArea.setLineWrap(false);
        textArea.setWrapStyleWord(false);
        Font baseFont = textArea.getFont();
        // Keeps the current font size but switches to monospaced, so timestamps and kind prefixes
        // line up from line to line.
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, baseFont.getSize()));
        // Puts the caret, and with it the initial scroll position, at the start of the transcript.
        textArea.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(DialogUi.mediumDialogSize(owner));

        JButton copyButton = new JButton(I18n.tr("button.copy"));
        // Copies the text area's full contents, including the empty-log message when there are no
        // entries, to the system clipboard.
        copyButton.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(textArea.getText()), null));
        DialogPrintTargets.registerText(dialog, textArea);

        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(e -> dialog.dispose());

        JPanel buttons = DialogUi.buttonRow(copyButton, closeButton);
        JPanel content = DialogUi.contentPanel(metaLabel, scrollPane, buttons);
        dialog.setContentPane(content);
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> textArea);
        // pack runs before positioning, so setLocationRelativeTo and the screen fitting work with
        // the final size.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Each entry becomes its timestamp, kind prefix and text, separated by single spaces and ended
     * with the platform line separator. With no entries the builder stays empty, and the
     * translated empty-log message is returned instead.
     */
    private static String formatTranscript(RemoteSessionLogService.SessionSnapshot snapshot) {
        StringBuilder builder = new StringBuilder();
        for (RemoteSessionLogService.SessionEntry entry : snapshot.entries()) {
            builder.append(FileFormatters.formatTimestamp(entry.timestamp()))
                    .append(' ')
                    .append(entry.kind().prefix())
                    .append(' ')
                    .append(entry.text())
                    .append(System.lineSeparator());
        }
        if (builder.length() == 0) {
            builder.append(I18n.tr("dialog.remote_session_log_empty"));
        }
        return builder.toString();
    }

    /**
     * Returns just the provider label when the endpoint is null or blank. Otherwise it returns
     * "label | endpoint" with the endpoint trimmed.
     */
    private static String formatMeta(RemoteSessionLogService.SessionSnapshot snapshot) {
        if (snapshot == null) {
            return "";
        }
        String provider = providerLabel(snapshot.providerId());
        String endpoint = snapshot.endpoint() == null ? "" : snapshot.endpoint().trim();
        if (endpoint.isBlank()) {
            return provider;
        }
        return provider + " | " + endpoint;
    }

    /**
     * Known ids map to translated labels by exact, case-sensitive match, so "FTP" is shown raw. A
     * null or blank id falls back to the log.provider.app label, and any unlisted id is displayed
     * as given.
     */
    private static String providerLabel(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            return I18n.tr("log.provider.app");
        }
        return switch (providerId) {
            case "local" -> I18n.tr("log.provider.local");
            case "ftp" -> I18n.tr("log.provider.ftp");
            case "ssh" -> I18n.tr("log.provider.ssh");
            case "sftp" -> I18n.tr("log.provider.sftp");
            case "smb" -> I18n.tr("log.provider.smb");
            case "webdav" -> I18n.tr("log.provider.webdav");
            case "s3" -> I18n.tr("log.provider.s3");
            case "zip" -> I18n.tr("log.provider.zip");
            case "tar" -> I18n.tr("log.provider.tar");
            case "ar" -> I18n.tr("log.provider.ar");
            case "xar" -> I18n.tr("log.provider.xar");
            case "compressed" -> I18n.tr("log.provider.compressed");
            case "mixed" -> I18n.tr("log.provider.mixed");
            default -> providerId;
        };
    }
}
