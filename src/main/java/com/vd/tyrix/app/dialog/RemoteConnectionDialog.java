/*
 * Builds the remote-connection chooser. A protocol combo box picks one of seven
 * RemoteConnectionPanel cards in a CardLayout, and each panel keeps its own draft and calls the
 * remover and saver functions the caller passes in. The static prompt methods build this panel and
 * show it in an application-modal JDialog. They return a DialogState snapshot of every panel once
 * Connect passes validation; otherwise the result stays null. Panel state changes and protocol
 * switches recompute whether Save and Delete are enabled, which only takes effect while showDialog
 * has set the ActionButtons holder.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpSavedConnection;
import com.vd.tyrix.vfs.FtpsSavedConnection;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.S3SavedConnection;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;
import com.vd.tyrix.vfs.SmbConnectionSpec;
import com.vd.tyrix.vfs.SmbSavedConnection;
import com.vd.tyrix.vfs.WebDavConnectionSpec;
import com.vd.tyrix.vfs.WebDavSavedConnection;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The dialog content is a JPanel rather than a window; showDialog wraps this instance in a JDialog
 * together with the button row.
 */
public final class RemoteConnectionDialog extends JPanel {
    /**
     * Card names tie each panel added to cardPanel to the name picked in updateProtocolCard, so
     * both places must use the same constant for a protocol.
     */
    private static final String FTP_CARD = "ftp";
    private static final String FTPS_CARD = "ftps";
    private static final String SFTP_CARD = "sftp";
    private static final String SSH_CARD = "ssh";
    private static final String SMB_CARD = "smb";
    private static final String WEBDAV_CARD = "webdav";
    private static final String S3_CARD = "s3";
    /**
     * Used when the combo box holds no Protocol and when a DialogState is built with a null
     * protocol.
     */
    private static final Protocol DEFAULT_PROTOCOL = Protocol.SFTP;

    /**
     * Items are Protocol constants; the combo shows each through Protocol.toString, which returns
     * the translated label.
     */
    private final JComboBox<Protocol> protocolComboBox;
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final RemoteConnectionPanel<FtpConnectionSpec, FtpSavedConnection> ftpPanel;
    private final RemoteConnectionPanel<FtpConnectionSpec, FtpsSavedConnection> ftpsPanel;
    private final RemoteConnectionPanel<SftpConnectionSpec, SftpSavedConnection> sftpPanel;
    private final RemoteConnectionPanel<SshConnectionSpec, SshSavedConnection> sshPanel;
    private final RemoteConnectionPanel<SmbConnectionSpec, SmbSavedConnection> smbPanel;
    private final RemoteConnectionPanel<WebDavConnectionSpec, WebDavSavedConnection> webDavPanel;
    private final RemoteConnectionPanel<S3ConnectionSpec, S3SavedConnection> s3Panel;
    /**
     * Non-null only while showDialog is running; before that and after the dialog closes it is
     * null, so updateActionButtons does nothing then.
     */
    private ActionButtons actionButtons;

    /**
     * Builds all seven panels, even when the combo offers fewer protocols, so snapshotState always
     * has a state for every protocol.
     */
    private RemoteConnectionDialog(
        AppDialogService dialogService,
        Protocol[] availableProtocols,
        DialogState initial,
        Consumer<String> ftpSavedConnectionRemover,
        Consumer<String> ftpsSavedConnectionRemover,
        Consumer<String> sftpSavedConnectionRemover,
        Consumer<String> sshSavedConnectionRemover,
        Consumer<String> smbSavedConnectionRemover,
        Consumer<String> webDavSavedConnectionRemover,
        Consumer<String> s3SavedConnectionRemover,
        Function<RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection>, RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection>> ftpSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection>, RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection>> ftpsSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection>, RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection>> sftpSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection>, RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection>> sshSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection>, RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection>> smbSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection>, RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection>> webDavSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection>, RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection>> s3SavedConnectionSaver
    ) {
        super(new GridBagLayout());

        // A null initial state falls back to empty(), which selects SFTP and gives every panel an
        // empty state.
        DialogState effectiveInitial = initial == null ? DialogState.empty() : initial;
        // The combo box starts with its first offered protocol selected; setSelectedItem below may
        // then move it to the initial protocol.
        this.protocolComboBox = new JComboBox<>(effectiveProtocols(availableProtocols));
        this.ftpPanel = new RemoteConnectionPanel<>(
            RemoteConnectionPanels.FTP_CONFIG,
            effectiveInitial.ftpState(),
            ftpSavedConnectionRemover,
            ftpSavedConnectionSaver
        );
        this.ftpsPanel = new RemoteConnectionPanel<>(
            RemoteConnectionPanels.FTPS_CONFIG,
            effectiveInitial.ftpsState(),
            ftpsSavedConnectionRemover,
            ftpsSavedConnectionSaver
        );
        this.sftpPanel = new RemoteConnectionPanel<>(
            RemoteConnectionPanels.SFTP_CONFIG,
            effectiveInitial.sftpState(),
            sftpSavedConnectionRemover,
            sftpSavedConnectionSaver
        );
        this.sshPanel = new RemoteConnectionPanel<>(
            RemoteConnectionPanels.SSH_CONFIG,
            effectiveInitial.sshState(),
            sshSavedConnectionRemover,
            sshSavedConnectionSaver
        );
        this.smbPanel = new RemoteConnectionPanel<>(
            RemoteConnectionPanels.SMB_CONFIG,
            effectiveInitial.smbState(),
            smbSavedConnectionRemover,
            smbSavedConnectionSaver
        );
        this.webDavPanel = new RemoteConnectionPanel<>(
            RemoteConnectionPanels.WEBDAV_CONFIG,
            effectiveInitial.webDavState(),
            webDavSavedConnectionRemover,
            webDavSavedConnectionSaver
        );
        this.s3Panel = new RemoteConnectionPanel<>(
            RemoteConnectionPanels.S3_CONFIG,
            effectiveInitial.s3State(),
            s3SavedConnectionRemover,
            s3SavedConnectionSaver
        );
        // Any edit inside a panel refreshes Save and Delete; during construction these calls
        // return at once because actionButtons is still null.
        this.ftpPanel.setStateChangeListener(this::updateActionButtons);
        this.ftpsPanel.setStateChangeListener(this::updateActionButtons);
        this.sftpPanel.setStateChangeListener(this::updateActionButtons);
        this.sshPanel.setStateChangeListener(this::updateActionButtons);
        this.smbPanel.setStateChangeListener(this::updateActionButtons);
        this.webDavPanel.setStateChangeListener(this::updateActionButtons);
        this.s3Panel.setStateChangeListener(this::updateActionButtons);

        JLabel protocolLabel = new JLabel(I18n.tr("dialog.remote_connection_protocol"));
        // The protocol label is widened to the widest label among the protocol label and all seven
        // panels' label columns. Its width is fixed with setPreferredSize, so the combo box starts
        // at the same x on every card.
        int labelWidth = Math.max(
            protocolLabel.getPreferredSize().width,
            Math.max(
                ftpPanel.labelColumnWidth(),
                Math.max(
                    ftpsPanel.labelColumnWidth(),
                    Math.max(
                        sftpPanel.labelColumnWidth(),
                        Math.max(
                            sshPanel.labelColumnWidth(),
                            Math.max(
                                smbPanel.labelColumnWidth(),
                                Math.max(webDavPanel.labelColumnWidth(), s3Panel.labelColumnWidth())
                            )
                        )
                    )
                )
            )
        );
        // Only the width is changed; the label keeps its natural preferred height.
        Dimension labelSize = protocolLabel.getPreferredSize();
        protocolLabel.setPreferredSize(new Dimension(labelWidth, labelSize.height));

        // The listener is attached before the initial selection is set, so a selection change
        // fires updateProtocolCard. At that point no cards are added yet, so showing a card has no
        // visible effect.
        protocolComboBox.addActionListener(e -> updateProtocolCard());
        // The combo box is not editable, so an initial protocol that is not among the offered
        // items leaves the first item selected. For example, promptSsh with an SFTP initial state
        // still shows SSH.
        protocolComboBox.setSelectedItem(effectiveInitial.protocol());

        // Each card is registered under the name that updateProtocolCard passes to
        // CardLayout.show.
        cardPanel.add(ftpPanel, FTP_CARD);
        cardPanel.add(ftpsPanel, FTPS_CARD);
        cardPanel.add(sftpPanel, SFTP_CARD);
        cardPanel.add(sshPanel, SSH_CARD);
        cardPanel.add(smbPanel, SMB_CARD);
        cardPanel.add(webDavPanel, WEBDAV_CARD);
        cardPanel.add(s3Panel, S3_CARD);

        // Row 0 holds the label and the horizontally stretching combo box; row 1 holds the card
        // panel.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 4, 4, 8);
        add(protocolLabel, gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(4, 4, 4, 8);
        add(protocolComboBox, gbc);

        // The card panel spans both columns and takes all extra height and width, with no insets,
        // so the panels set their own spacing.
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        add(cardPanel, gbc);

        // Called explicitly because the event from setSelectedItem ran before the cards existed,
        // and no event fires at all when the selection did not change.
        updateProtocolCard();
        // Must run after updateProtocolCard, which clears validation feedback on every panel and
        // would otherwise erase the initial error.
        applyInitialFeedback(effectiveInitial);
    }

    /**
     * Offers every protocol; passing null to promptWithProtocols makes effectiveProtocols supply
     * the full list.
     */
    public static DialogState prompt(
        Component parent,
        AppDialogService dialogService,
        DialogState initial,
        Consumer<String> ftpSavedConnectionRemover,
        Consumer<String> ftpsSavedConnectionRemover,
        Consumer<String> sftpSavedConnectionRemover,
        Consumer<String> sshSavedConnectionRemover,
        Consumer<String> smbSavedConnectionRemover,
        Consumer<String> webDavSavedConnectionRemover,
        Consumer<String> s3SavedConnectionRemover,
        Function<RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection>, RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection>> ftpSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection>, RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection>> ftpsSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection>, RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection>> sftpSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection>, RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection>> sshSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection>, RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection>> smbSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection>, RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection>> webDavSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection>, RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection>> s3SavedConnectionSaver
    ) {
        return promptWithProtocols(
            null,
            parent,
            dialogService,
            initial,
            ftpSavedConnectionRemover,
            ftpsSavedConnectionRemover,
            sftpSavedConnectionRemover,
            sshSavedConnectionRemover,
            smbSavedConnectionRemover,
            webDavSavedConnectionRemover,
            s3SavedConnectionRemover,
            ftpSavedConnectionSaver,
            ftpsSavedConnectionSaver,
            sftpSavedConnectionSaver,
            sshSavedConnectionSaver,
            smbSavedConnectionSaver,
            webDavSavedConnectionSaver,
            s3SavedConnectionSaver
        );
    }

    /**
     * Limits the combo box to SSH only, while the initial state and callbacks for the other
     * protocols are still passed through unchanged.
     */
    public static DialogState promptSsh(
        Component parent,
        AppDialogService dialogService,
        DialogState initial,
        Consumer<String> ftpSavedConnectionRemover,
        Consumer<String> ftpsSavedConnectionRemover,
        Consumer<String> sftpSavedConnectionRemover,
        Consumer<String> sshSavedConnectionRemover,
        Consumer<String> smbSavedConnectionRemover,
        Consumer<String> webDavSavedConnectionRemover,
        Consumer<String> s3SavedConnectionRemover,
        Function<RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection>, RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection>> ftpSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection>, RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection>> ftpsSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection>, RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection>> sftpSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection>, RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection>> sshSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection>, RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection>> smbSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection>, RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection>> webDavSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection>, RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection>> s3SavedConnectionSaver
    ) {
        return promptWithProtocols(
            new Protocol[]{Protocol.SSH},
            parent,
            dialogService,
            initial,
            ftpSavedConnectionRemover,
            ftpsSavedConnectionRemover,
            sftpSavedConnectionRemover,
            sshSavedConnectionRemover,
            smbSavedConnectionRemover,
            webDavSavedConnectionRemover,
            s3SavedConnectionRemover,
            ftpSavedConnectionSaver,
            ftpsSavedConnectionSaver,
            sftpSavedConnectionSaver,
            sshSavedConnectionSaver,
            smbSavedConnectionSaver,
            webDavSavedConnectionSaver,
            s3SavedConnectionSaver
        );
    }

    /**
     * Shared path of both public prompts: builds the panel with the given protocol list and blocks
     * in showDialog until the modal dialog closes.
     */
    private static DialogState promptWithProtocols(
        Protocol[] availableProtocols,
        Component parent,
        AppDialogService dialogService,
        DialogState initial,
        Consumer<String> ftpSavedConnectionRemover,
        Consumer<String> ftpsSavedConnectionRemover,
        Consumer<String> sftpSavedConnectionRemover,
        Consumer<String> sshSavedConnectionRemover,
        Consumer<String> smbSavedConnectionRemover,
        Consumer<String> webDavSavedConnectionRemover,
        Consumer<String> s3SavedConnectionRemover,
        Function<RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection>, RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection>> ftpSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection>, RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection>> ftpsSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection>, RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection>> sftpSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection>, RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection>> sshSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection>, RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection>> smbSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection>, RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection>> webDavSavedConnectionSaver,
        Function<RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection>, RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection>> s3SavedConnectionSaver
    ) {
        DialogState draft = initial == null ? DialogState.empty() : initial;
        RemoteConnectionDialog dialog = new RemoteConnectionDialog(
            dialogService,
            availableProtocols,
            draft,
            ftpSavedConnectionRemover,
            ftpsSavedConnectionRemover,
            sftpSavedConnectionRemover,
            sshSavedConnectionRemover,
            smbSavedConnectionRemover,
            webDavSavedConnectionRemover,
            s3SavedConnectionRemover,
            ftpSavedConnectionSaver,
            ftpsSavedConnectionSaver,
            sftpSavedConnectionSaver,
            sshSavedConnectionSaver,
            smbSavedConnectionSaver,
            webDavSavedConnectionSaver,
            s3SavedConnectionSaver
        );
        // Returns null unless Connect succeeded, because showDialog only fills its result on that
        // path.
        return dialog.showDialog(parent, I18n.tr("dialog.remote_connection_title"));
    }

    /**
     * A null or empty array yields all seven protocols in this display order, so with a full list
     * SFTP is first and is selected when no other initial protocol applies.
     */
    private static Protocol[] effectiveProtocols(Protocol[] protocols) {
        return protocols == null || protocols.length == 0
            ? new Protocol[]{Protocol.SFTP, Protocol.SSH, Protocol.S3, Protocol.FTPS, Protocol.FTP, Protocol.SMB, Protocol.WEBDAV}
            : protocols;
    }

    public static Protocol defaultProtocol() {
        return DEFAULT_PROTOCOL;
    }

    /**
     * Falls back to SFTP when the combo box has no Protocol selected, so callers never get null.
     */
    Protocol selectedProtocol() {
        Object selectedItem = protocolComboBox.getSelectedItem();
        return selectedItem instanceof Protocol protocol ? protocol : defaultProtocol();
    }

    /**
     * Uses the eight-state constructor, so the snapshot carries no prompt feedback: every feedback
     * field is null.
     */
    DialogState snapshotState() {
        return new DialogState(
            selectedProtocol(),
            ftpPanel.snapshotState(),
            ftpsPanel.snapshotState(),
            sftpPanel.snapshotState(),
            sshPanel.snapshotState(),
            smbPanel.snapshotState(),
            webDavPanel.snapshotState(),
            s3Panel.snapshotState()
        );
    }

    /**
     * Both switches here and in currentPanel list every Protocol constant, so a new constant also
     * needs a card, a panel and a branch in each switch. Switching protocol clears feedback on all
     * panels, so an error shown on one card does not remain when the user returns to it.
     */
    private void updateProtocolCard() {
        cardLayout.show(cardPanel, switch (selectedProtocol()) {
            case FTP -> FTP_CARD;
            case FTPS -> FTPS_CARD;
            case SFTP -> SFTP_CARD;
            case SSH -> SSH_CARD;
            case SMB -> SMB_CARD;
            case WEBDAV -> WEBDAV_CARD;
            case S3 -> S3_CARD;
        });
        ftpPanel.clearValidationFeedback();
        ftpsPanel.clearValidationFeedback();
        sftpPanel.clearValidationFeedback();
        sshPanel.clearValidationFeedback();
        smbPanel.clearValidationFeedback();
        webDavPanel.clearValidationFeedback();
        s3Panel.clearValidationFeedback();
        updateActionButtons();
    }

    /**
     * The focus support installed in showDialog calls this, so focus starts on the protocol combo
     * box.
     */
    Component defaultFocusOwner() {
        return protocolComboBox;
    }

    /**
     * Buttons are created here rather than in the constructor, so they only exist while a dialog
     * is open.
     */
    private DialogState showDialog(Component parent, String title) {
        JDialog dialog = new JDialog(
            DialogUi.resolveOwner(parent),
            title,
            Dialog.ModalityType.APPLICATION_MODAL
        );
        JButton saveButton = new JButton(I18n.tr("button.save"));
        JButton deleteButton = new JButton(I18n.tr("button.delete"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        JButton connectButton = new JButton(I18n.tr("button.connect"));

        saveButton.addActionListener(e -> currentPanel().saveCurrentConnection());
        deleteButton.addActionListener(e -> currentPanel().forgetSelectedConnection());
        // A one-element array is used because the listener lambdas can only capture effectively
        // final locals, yet must set the result.
        final DialogState[] result = new DialogState[1];
        cancelButton.addActionListener(e -> dialog.dispose());
        // Connect runs in three stages. First, the panel's own validation error is revealed and
        // the dialog stays open. Next, a snapshot whose selected spec has a null URI shows the
        // protocol's invalid-connection message. Only after both checks pass is the draft stored
        // and the dialog disposed.
        connectButton.addActionListener(e -> {
            RemoteConnectionPanel<?, ?> panel = currentPanel();
            panel.clearValidationFeedback();
            if (panel.revealCurrentValidationError()) {
                return;
            }
            DialogState draft = snapshotState();
            if (draft.selectedProtocolState().toUri() == null) {
                panel.showConnectionError(I18n.tr(draft.protocol().invalidConnectionKey()));
                return;
            }
            result[0] = draft;
            dialog.dispose();
        });

        JPanel buttons = DialogUi.buttonRow(
            saveButton,
            deleteButton,
            cancelButton,
            connectButton
        );

        JPanel content = DialogUi.contentPanel(null, this, buttons);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(content);
        DialogUi.applyDialogChrome(dialog);
        // Pressing Enter triggers Connect.
        dialog.getRootPane().setDefaultButton(connectButton);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, this::defaultFocusOwner);
        // The holder must be set before updateActionButtons runs, or the first enable and disable
        // pass would be skipped.
        actionButtons = new ActionButtons(saveButton, deleteButton);
        updateActionButtons();
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // Blocks until the modal dialog is disposed; after that the holder is cleared so later
        // panel events no longer touch these buttons.
        dialog.setVisible(true);
        actionButtons = null;
        return result[0];
    }

    /**
     * Maps the combo selection to its panel, using the same fallback as selectedProtocol.
     */
    private RemoteConnectionPanel<?, ?> currentPanel() {
        return switch (selectedProtocol()) {
            case FTP -> ftpPanel;
            case FTPS -> ftpsPanel;
            case SFTP -> sftpPanel;
            case SSH -> sshPanel;
            case SMB -> smbPanel;
            case WEBDAV -> webDavPanel;
            case S3 -> s3Panel;
        };
    }

    /**
     * Only the selected protocol's feedback is shown; feedback stored for other protocols is
     * ignored. A missing or blank message shows nothing.
     */
    private void applyInitialFeedback(DialogState state) {
        if (state == null) {
            return;
        }
        PromptFeedback feedback = state.selectedProtocolFeedback();
        if (feedback == null || feedback.message() == null || feedback.message().isBlank()) {
            return;
        }
        // PASSWORD feedback goes to the password field; GENERAL goes to the connection error area.
        if (feedback.target() == FeedbackTarget.PASSWORD) {
            currentPanel().showPasswordError(feedback.message());
        } else {
            currentPanel().showConnectionError(feedback.message());
        }
    }

    /**
     * Save and Delete enablement depends only on the panel currently shown.
     */
    private void updateActionButtons() {
        if (actionButtons == null) {
            return;
        }
        actionButtons.saveButton().setEnabled(currentPanel().canSaveCurrentConnection());
        actionButtons.deleteButton().setEnabled(currentPanel().canForgetSelectedConnection());
    }

    /**
     * Each constant carries an i18n key for its combo label and a key for the message shown when
     * its spec yields no URI.
     */
    public enum Protocol {
        FTP("dialog.remote_connection_protocol_ftp", "error.invalid_ftp_connection"),
        FTPS("dialog.remote_connection_protocol_ftps", "error.invalid_ftps_connection"),
        SFTP("dialog.remote_connection_protocol_sftp", "error.invalid_sftp_connection"),
        SSH("dialog.remote_connection_protocol_ssh", "error.invalid_ssh_connection"),
        SMB("dialog.remote_connection_protocol_smb", "error.invalid_smb_connection"),
        WEBDAV("dialog.remote_connection_protocol_webdav", "error.invalid_webdav_connection"),
        S3("dialog.remote_connection_protocol_s3", "error.invalid_s3_connection");

        private final String labelKey;
        private final String invalidConnectionKey;

        Protocol(String labelKey, String invalidConnectionKey) {
            this.labelKey = labelKey;
            this.invalidConnectionKey = invalidConnectionKey;
        }

        String invalidConnectionKey() {
            return invalidConnectionKey;
        }

        /**
         * The translated label is what the combo box displays for each item.
         */
        @Override
        public String toString() {
            return I18n.tr(labelKey);
        }
    }

    /**
     * Holds the selected protocol, one panel state per protocol, and optional feedback per
     * protocol for reopening the dialog with an error shown.
     */
    public record DialogState(
        Protocol protocol,
        RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection> ftpState,
        RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection> ftpsState,
        RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection> sftpState,
        RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> sshState,
        RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection> smbState,
        RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection> webDavState,
        RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection> s3State,
        PromptFeedback ftpFeedback,
        PromptFeedback ftpsFeedback,
        PromptFeedback sftpFeedback,
        PromptFeedback sshFeedback,
        PromptFeedback smbFeedback,
        PromptFeedback webDavFeedback,
        PromptFeedback s3Feedback
    ) {
        /**
         * The shorter constructors pass null for the states they omit, and the compact constructor
         * then turns those nulls into empty panel states.
         */
        public DialogState(
            Protocol protocol,
            RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection> ftpState,
            RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection> sftpState
        ) {
            // Chains through the seven-state and eight-state constructors, ending with all
            // feedback set to null.
            this(protocol, ftpState, null, sftpState, null, null, null);
        }

        public DialogState(
            Protocol protocol,
            RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection> ftpState,
            RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection> sftpState,
            RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection> smbState
        ) {
            this(protocol, ftpState, null, sftpState, null, smbState, null);
        }

        public DialogState(
            Protocol protocol,
            RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection> ftpState,
            RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection> ftpsState,
            RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection> sftpState,
            RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection> smbState,
            RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection> webDavState
        ) {
            this(protocol, ftpState, ftpsState, sftpState, null, smbState, webDavState, null);
        }

        public DialogState(
            Protocol protocol,
            RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection> ftpState,
            RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection> ftpsState,
            RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection> sftpState,
            RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> sshState,
            RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection> smbState,
            RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection> webDavState
        ) {
            this(protocol, ftpState, ftpsState, sftpState, sshState, smbState, webDavState, null);
        }

        public DialogState(
            Protocol protocol,
            RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection> ftpState,
            RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection> ftpsState,
            RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection> sftpState,
            RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> sshState,
            RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection> smbState,
            RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection> webDavState,
            RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection> s3State
        ) {
            // Passes null for all seven feedback fields.
            this(protocol, ftpState, ftpsState, sftpState, sshState, smbState, webDavState, s3State, null, null, null, null, null, null, null);
        }

        /**
         * Normalizes only protocol and panel states; feedback fields may stay null, and
         * selectedProtocolFeedback can return null.
         */
        public DialogState {
            protocol = protocol == null ? defaultProtocol() : protocol;
            ftpState = ftpState == null ? RemoteConnectionPanels.emptyFtpState() : ftpState;
            ftpsState = ftpsState == null ? RemoteConnectionPanels.emptyFtpsState() : ftpsState;
            sftpState = sftpState == null ? RemoteConnectionPanels.emptySftpState() : sftpState;
            sshState = sshState == null ? RemoteConnectionPanels.emptySshState() : sshState;
            smbState = smbState == null ? RemoteConnectionPanels.emptySmbState() : smbState;
            webDavState = webDavState == null ? RemoteConnectionPanels.emptyWebDavState() : webDavState;
            s3State = s3State == null ? RemoteConnectionPanels.emptyS3State() : s3State;
        }

        public static DialogState empty() {
            return new DialogState(
                defaultProtocol(),
                RemoteConnectionPanels.emptyFtpState(),
                RemoteConnectionPanels.emptyFtpsState(),
                RemoteConnectionPanels.emptySftpState(),
                RemoteConnectionPanels.emptySshState(),
                RemoteConnectionPanels.emptySmbState(),
                RemoteConnectionPanels.emptyWebDavState(),
                RemoteConnectionPanels.emptyS3State()
            );
        }

        /**
         * Always non-null in practice for the record itself, since the compact constructor fills
         * every panel state; the spec inside still comes from that state.
         */
        public RemoteConnectionSpec selectedProtocolState() {
            return switch (protocol) {
                case FTP -> ftpState.spec();
                case FTPS -> ftpsState.spec();
                case SFTP -> sftpState.spec();
                case SSH -> sshState.spec();
                case SMB -> smbState.spec();
                case WEBDAV -> webDavState.spec();
                case S3 -> s3State.spec();
            };
        }

        /**
         * Returns the feedback for the selected protocol only, which may be null.
         */
        public PromptFeedback selectedProtocolFeedback() {
            return switch (protocol) {
                case FTP -> ftpFeedback;
                case FTPS -> ftpsFeedback;
                case SFTP -> sftpFeedback;
                case SSH -> sshFeedback;
                case SMB -> smbFeedback;
                case WEBDAV -> webDavFeedback;
                case S3 -> s3Feedback;
            };
        }

        /**
         * Keeps at most one feedback entry. For example, withPromptFeedback(SSH, f) sets
         * sshFeedback to f and the other six to null, dropping any earlier feedback. A null
         * targetProtocol clears all seven.
         */
        public DialogState withPromptFeedback(Protocol targetProtocol, PromptFeedback feedback) {
            return new DialogState(
                protocol,
                ftpState,
                ftpsState,
                sftpState,
                sshState,
                smbState,
                webDavState,
                s3State,
                targetProtocol == Protocol.FTP ? feedback : null,
                targetProtocol == Protocol.FTPS ? feedback : null,
                targetProtocol == Protocol.SFTP ? feedback : null,
                targetProtocol == Protocol.SSH ? feedback : null,
                targetProtocol == Protocol.SMB ? feedback : null,
                targetProtocol == Protocol.WEBDAV ? feedback : null,
                targetProtocol == Protocol.S3 ? feedback : null
            );
        }
    }

    public enum FeedbackTarget {
        PASSWORD,
        GENERAL
    }

    /**
     * A null target is stored as GENERAL, so applyInitialFeedback treats it as a connection error.
     */
    public record PromptFeedback(String message, FeedbackTarget target) {
        public PromptFeedback {
            target = target == null ? FeedbackTarget.GENERAL : target;
        }

        public static PromptFeedback password(String message) {
            return new PromptFeedback(message, FeedbackTarget.PASSWORD);
        }
    }

    /**
     * Lets updateActionButtons reach the two buttons showDialog creates without keeping them as
     * fields.
     */
    private record ActionButtons(JButton saveButton, JButton deleteButton) {
    }
}
