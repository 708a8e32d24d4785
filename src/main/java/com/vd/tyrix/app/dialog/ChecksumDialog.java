/*
 * Builds three application-modal Swing dialogs for checksum work: choosing an algorithm to
 * generate with, choosing which matching checksum file to verify against, and showing a text
 * report. Because each dialog is modal, setVisible(true) blocks until the dialog is disposed. The
 * choice dialogs' button listeners store the pick in an AtomicReference, which the method reads
 * once setVisible returns, so cancelling or closing the window yields null. The report dialog also
 * registers its text with DialogPrintTargets so it can be printed as well as copied.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.EntryChecksumService;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public final class ChecksumDialog {
    /**
     * Carries the algorithm picked in the generate dialog; an instance exists only when the
     * generate button was pressed.
     */
    public record GenerateRequest(EntryChecksumService.ChecksumAlgorithm algorithm) {}

    private ChecksumDialog() {
    }

    static GenerateRequest showGenerateRequest(Component parent,
                                               String targetLabel,
                                               boolean multipleFiles) {
        // A holder the button lambda can write to, since locals captured by lambdas must be
        // effectively final; it stays null unless the generate button fires.
        AtomicReference<GenerateRequest> result = new AtomicReference<>();
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(
            owner,
            I18n.tr("dialog.checksum_generate_title"),
            Dialog.ModalityType.APPLICATION_MODAL
        );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The plural message key is used when several files are targeted; targetLabel is passed to
        // either key as its argument.
        String targetMessage = multipleFiles
            ? I18n.tr("dialog.checksum_files", targetLabel)
            : I18n.tr("dialog.checksum_file", targetLabel);
        JLabel fileLabel = DialogUi.cappedWidthLabel(targetMessage, 680);

        JComboBox<EntryChecksumService.ChecksumAlgorithm> algorithmBox =
            new JComboBox<>(EntryChecksumService.ChecksumAlgorithm.values());
        // SHA-256 is preselected, so pressing Enter straight away requests SHA-256.
        algorithmBox.setSelectedItem(EntryChecksumService.ChecksumAlgorithm.SHA_256);

        JPanel center = new JPanel(new BorderLayout(8, 8));
        center.add(new JLabel(I18n.tr("dialog.checksum_algorithm_label")), BorderLayout.NORTH);
        center.add(algorithmBox, BorderLayout.CENTER);

        JButton generateButton = new JButton(I18n.tr("button.save"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));

        generateButton.addActionListener(e -> {
            // The cast holds because the box was filled only with ChecksumAlgorithm values.
            result.set(new GenerateRequest((EntryChecksumService.ChecksumAlgorithm) algorithmBox.getSelectedItem()));
            dialog.dispose();
        });
        cancelButton.addActionListener(e -> dialog.dispose());

        dialog.setContentPane(
            DialogUi.contentPanel(fileLabel, center, DialogUi.buttonRow(generateButton, cancelButton))
        );
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocusRestore(dialog, () -> generateButton);
        // Making generate the default button lets Enter confirm the dialog.
        dialog.getRootPane().setDefaultButton(generateButton);
        // The dialog is packed before positioning, so it is centred using its final size, and it
        // is fitted to the screen after centring.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // Null means the user cancelled or closed the dialog without pressing generate.
        return result.get();
    }

    static EntryChecksumService.ChecksumFileMatch chooseChecksumFile(
        Component parent,
        String fileName,
        List<EntryChecksumService.ChecksumFileMatch> matches
    ) {
        // With nothing to choose from, no dialog is shown, and the caller gets the same null as a
        // cancel.
        if (matches == null || matches.isEmpty()) {
            return null;
        }

        AtomicReference<EntryChecksumService.ChecksumFileMatch> result = new AtomicReference<>();
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(
            owner,
            I18n.tr("dialog.checksum_choose_title"),
            Dialog.ModalityType.APPLICATION_MODAL
        );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel fileLabel = DialogUi.cappedWidthLabel(I18n.tr("dialog.checksum_choose_message", fileName), 680);
        // The matches keep their list order, and the combo box starts with the first match
        // selected.
        JComboBox<EntryChecksumService.ChecksumFileMatch> matchBox =
            new JComboBox<>(matches.toArray(EntryChecksumService.ChecksumFileMatch[]::new));
        matchBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
            ) {
                // The super call supplies selection colours and a default text; only the text is
                // then replaced.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // For example, a match whose checksumFileName is "data.sha256" shows as
                // "data.sha256 (" followed by its algorithm's display name and ")"; a null value
                // keeps the default text.
                if (value instanceof EntryChecksumService.ChecksumFileMatch match) {
                    setText(match.checksumFileName() + " (" + match.algorithm().displayName() + ")");
                }
                return this;
            }
        });

        JButton verifyButton = new JButton(I18n.tr("button.verify"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        verifyButton.addActionListener(e -> {
            // The result is whatever is selected when verify is pressed, normally the first match
            // unless the user changed it.
            result.set((EntryChecksumService.ChecksumFileMatch) matchBox.getSelectedItem());
            dialog.dispose();
        });
        cancelButton.addActionListener(e -> dialog.dispose());

        JPanel center = new JPanel(new BorderLayout(8, 8));
        center.add(matchBox, BorderLayout.CENTER);

        dialog.setContentPane(
            DialogUi.contentPanel(fileLabel, center, DialogUi.buttonRow(verifyButton, cancelButton))
        );
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocusRestore(dialog, () -> verifyButton);
        dialog.getRootPane().setDefaultButton(verifyButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        return result.get();
    }

    static void showResult(Component parent,
                           String text,
                           String title,
                           int messageType,
                           Dimension preferredSize) {
        // Null text becomes empty, so the text area, the copy button and the print target all
        // receive a string.
        String report = text == null ? "" : text;
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(
            owner,
            title == null || title.isBlank() ? I18n.tr("dialog.checksum_title") : title,
            Dialog.ModalityType.APPLICATION_MODAL
        );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JTextArea textArea = new JTextArea(report);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Setting the caret back to the start makes the scroll pane open at the top of a long
        // report rather than at its end.
        textArea.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(textArea);
        // Without an explicit size, the scroll pane takes a medium size derived from the owner
        // window.
        scrollPane.setPreferredSize(preferredSize == null ? DialogUi.mediumDialogSize(owner) : preferredSize);

        JPanel center = new JPanel(new BorderLayout(12, 0));
        // Only the four standard JOptionPane message types get an icon; any other value, such as
        // PLAIN_MESSAGE, leaves out the icon column.
        Icon icon = iconFor(messageType);
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            center.add(iconLabel, BorderLayout.WEST);
        }
        center.add(scrollPane, BorderLayout.CENTER);

        JButton copyButton = new JButton(I18n.tr("button.copy"));
        copyButton.addActionListener(e -> copyToClipboard(report));
        // The print target reads the same non-null report string that the copy button uses.
        DialogPrintTargets.registerTextReport(dialog, () -> report);
        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(e -> dialog.dispose());

        // No header label is passed, so the panel holds just the icon, the report and the buttons.
        dialog.setContentPane(
            DialogUi.contentPanel(null, center, DialogUi.buttonRow(copyButton, closeButton))
        );
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocusRestore(dialog, () -> closeButton);
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // The call blocks until the modal report dialog is closed.
        dialog.setVisible(true);
    }

    private static void copyToClipboard(String text) {
        Toolkit.getDefaultToolkit()
            .getSystemClipboard()
            .setContents(new StringSelection(text == null ? "" : text), null);
    }

    /**
     * Maps a JOptionPane message type to the current look-and-feel icon; an unknown type, or a
     * look and feel lacking that key, gives null.
     */
    private static Icon iconFor(int messageType) {
        return switch (messageType) {
            case JOptionPane.ERROR_MESSAGE -> UIManager.getIcon("OptionPane.errorIcon");
            case JOptionPane.WARNING_MESSAGE -> UIManager.getIcon("OptionPane.warningIcon");
            case JOptionPane.QUESTION_MESSAGE -> UIManager.getIcon("OptionPane.questionIcon");
            case JOptionPane.INFORMATION_MESSAGE -> UIManager.getIcon("OptionPane.informationIcon");
            default -> null;
        };
    }
}
