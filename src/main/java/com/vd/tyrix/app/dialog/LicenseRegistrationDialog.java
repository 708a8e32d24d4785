/*
 * Builds the modal license registration window and its sub-dialogs on top of a LicenseService. The
 * main dialog shows a details panel rebuilt from a LicenseSnapshot and a button row whose visible
 * actions follow the snapshot's state. Online activation sends a key through the activation client
 * on a SwingWorker. Offline activation registers a pasted token or an imported file. Either path
 * then pushes the new snapshot back into the main dialog's details host, button row and status
 * label, which are passed down as parameters rather than held in fields. The same snapshot
 * predicates decide which buttons appear and whether a registration counts as success, and every
 * content change repacks the owning window to fit the screen.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.license.Edition;
import com.vd.tyrix.license.Entitlement;
import com.vd.tyrix.license.LicenseActivationClient;
import com.vd.tyrix.license.LicenseService;
import com.vd.tyrix.license.LicenseSnapshot;
import com.vd.tyrix.license.LicenseState;
import com.vd.tyrix.license.MachineIdentityService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Static-only helper: nothing is kept between calls, and each dialog's state lives in the
 * components and lambdas created inside show and the sub-dialog methods.
 */
final class LicenseRegistrationDialog {
    /**
     * Insets for the label column only: the 14-pixel right gap separates a label from its value,
     * while value cells use their own insets with no right gap.
     */
    private static final Insets ROW_INSETS = new Insets(4, 0, 4, 14);
    /**
     * Floor for the details panel's preferred width so short values don't make the dialog narrow;
     * a panel preferring 300 px is widened to 420, one preferring 500 keeps 500.
     */
    private static final int MIN_CONTENT_WIDTH = 420;
    private static final String OFFLINE_ACTIVATION_URL = "https://license.vendor.example/offline-activation";
    /**
     * System property read on every purchaseUrl call, so changing it at runtime affects the next
     * tooltip or click.
     */
    private static final String PURCHASE_URL_PROPERTY = "tyrix.license.purchase.url";
    /**
     * Fallback used when the property is unset or trims to blank.
     */
    private static final String DEFAULT_PURCHASE_URL = "https://vendor.example/buy/";

    /**
     * Not instantiable; all entry points are static.
     */
    private LicenseRegistrationDialog() {
    }

    /**
     * Entry point; because the dialog is application-modal, setVisible at the end blocks the
     * caller until the dialog is disposed. A null service shows only a read-only unregistered view
     * with no actions.
     */
    static void show(Component parent, LicenseService licenseService, MachineIdentityService machineIdentityService,
                     LicenseActivationClient licenseActivationClient) {
        if (licenseService == null) {
            showReadOnly(parent, LicenseSnapshot.unregistered());
            return;
        }
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.license_registration_title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel detailsHost = new JPanel(new BorderLayout());
        detailsHost.setOpaque(false);
        // Runs synchronously before any window exists, so the dialog appears only after this call
        // returns; its snapshot seeds both the details and the button visibility.
        LicenseSnapshot initialSnapshot = licenseService.refreshOnlineStatus();
        // detailsHost is not yet inside a window here, so repackContainingWindow finds no ancestor
        // and does nothing; the pack below does the first sizing.
        refreshDetails(detailsHost, initialSnapshot);
        // A single space gives the label one line of height up front, so the layout doesn't jump
        // when the first status message arrives.
        JLabel statusLabel = new JLabel(" ");

        JButton buy = new JButton(I18n.tr("button.license_purchase"));
        JButton activateOnline = new JButton(I18n.tr("button.license_activate_online"));
        JButton activateOffline = new JButton(I18n.tr("button.license_activate_offline"));
        JButton removeLicense = new JButton(I18n.tr("button.license_remove"));
        JButton close = new JButton(I18n.tr("button.close"));
        // The row must exist before updateActionButtons so hidden buttons collapse inside it and
        // the row can be revalidated.
        JPanel actionButtonRow = DialogUi.buttonRow(buy, activateOnline, activateOffline, removeLicense, close);
        updateActionButtons(actionButtonRow, buy, activateOnline, activateOffline, removeLicense, initialSnapshot);

        buy.addActionListener(event -> openPurchasePage(statusLabel));
        // The main dialog's details host, status label and buttons are handed to the sub-dialog so
        // a successful activation there updates this window directly.
        activateOnline.addActionListener(event -> showOnlineActivationDialog(dialog, licenseService,
                machineIdentityService, licenseActivationClient, detailsHost, statusLabel, actionButtonRow, buy,
                activateOnline, activateOffline, removeLicense));
        activateOffline.addActionListener(event -> showOfflineActivationDialog(dialog, licenseService,
                machineIdentityService, detailsHost, statusLabel, actionButtonRow, buy, activateOnline, activateOffline,
                removeLicense));
        // Removal asks for confirmation first; clearLicenseToken returns the post-removal
        // snapshot, which then drives both the details and the button set, so Remove hides itself
        // when the new state no longer allows it.
        removeLicense.addActionListener(event -> {
            if (!confirmRemoveLicense(dialog)) {
                return;
            }
            LicenseSnapshot snapshot = licenseService.clearLicenseToken();
            refreshDetails(detailsHost, snapshot);
            updateActionButtons(actionButtonRow, buy, activateOnline, activateOffline, removeLicense, snapshot);
            statusLabel.setText(I18n.tr("status.license_removed"));
        });
        close.addActionListener(event -> dialog.dispose());

        JPanel content = createContent(detailsHost, statusLabel);
        dialog.setContentPane(DialogUi.contentPanel(null, content, actionButtonRow));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Enter closes the main dialog, so no license action fires by accident.
        dialog.getRootPane().setDefaultButton(close);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // Blocks here until close, Escape or window close disposes the dialog.
        dialog.setVisible(true);
    }

    /**
     * Nested modal window owned by the main dialog's window; it only collects the key and wires
     * the activate button, leaving all checks and the network call to activateOnline.
     */
    private static void showOnlineActivationDialog(Component parent, LicenseService licenseService,
                                                   MachineIdentityService machineIdentityService,
                                                   LicenseActivationClient licenseActivationClient,
                                                   JPanel detailsHost, JLabel mainStatusLabel,
                                                   JPanel mainActionButtonRow, JButton mainBuyButton,
                                                   JButton mainActivateOnlineButton,
                                                   JButton mainActivateOfflineButton,
                                                   JButton mainRemoveLicenseButton) {
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.license_online_activation_title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Sized for 36 columns; the key is read and trimmed only when Activate is pressed.
        JTextField activationKeyField = new JTextField(36);
        JLabel statusLabel = new JLabel(" ");

        JButton activate = new JButton(I18n.tr("button.license_activate_online"));
        JButton close = new JButton(I18n.tr("button.close"));
        // The sub-dialog itself is passed in so activateOnline can dispose it on success and leave
        // it open on any failure.
        activate.addActionListener(event -> activateOnline(licenseService, machineIdentityService,
                licenseActivationClient, detailsHost, activationKeyField, statusLabel, mainStatusLabel, activate, close,
                mainActionButtonRow, mainBuyButton, mainActivateOnlineButton, mainActivateOfflineButton,
                mainRemoveLicenseButton, dialog));
        close.addActionListener(event -> dialog.dispose());

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setOpaque(false);
        panel.add(createActivationPanel(activationKeyField), BorderLayout.NORTH);
        panel.add(statusLabel, BorderLayout.SOUTH);
        dialog.setContentPane(DialogUi.contentPanel(null, panel, DialogUi.buttonRow(activate, close)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Enter submits the key, so a pasted key can be sent straight from the text field.
        dialog.getRootPane().setDefaultButton(activate);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Offline path: the user takes the displayed page address and activation request elsewhere,
     * then pastes the returned token or imports it from a file.
     */
    private static void showOfflineActivationDialog(Component parent, LicenseService licenseService,
                                                    MachineIdentityService machineIdentityService,
                                                    JPanel detailsHost, JLabel mainStatusLabel,
                                                    JPanel mainActionButtonRow, JButton mainBuyButton,
                                                    JButton mainActivateOnlineButton,
                                                    JButton mainActivateOfflineButton,
                                                    JButton mainRemoveLicenseButton) {
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.license_offline_activation_title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Read-only so the address can be selected and copied but not edited; the copy and open
        // buttons use the constant, not this field's text.
        JTextField activationUrl = new JTextField(OFFLINE_ACTIVATION_URL, 38);
        activationUrl.setEditable(false);
        // The request JSON is computed once when the dialog opens; it is blank when there is no
        // identity service or building the request threw.
        JTextArea activationRequest = new JTextArea(activationRequestText(machineIdentityService), 5, 52);
        activationRequest.setEditable(false);
        activationRequest.setLineWrap(true);
        activationRequest.setWrapStyleWord(true);

        JTextArea tokenArea = new JTextArea(6, 52);
        tokenArea.setLineWrap(true);
        tokenArea.setWrapStyleWord(true);
        JLabel statusLabel = new JLabel(" ");

        JButton activate = new JButton(I18n.tr("button.license_activate"));
        JButton importLicense = new JButton(I18n.tr("button.license_import"));
        JButton close = new JButton(I18n.tr("button.close"));
        JButton activationPage = new JButton(I18n.tr("button.license_open_offline_activation_page"));
        JButton copyUrl = new JButton(I18n.tr("button.license_copy_offline_activation_url"));
        JButton copyRequest = new JButton(I18n.tr("button.license_copy_activation_request"));
        // With no request available the copy button is disabled and a status is shown, but token
        // entry and file import stay usable.
        if (activationRequest.getText().isBlank()) {
            statusLabel.setText(I18n.tr("error.license_activation_request_unavailable"));
        }
        copyRequest.setEnabled(!activationRequest.getText().isBlank());
        activationPage.addActionListener(event -> openOfflineActivationPage(statusLabel));
        copyUrl.addActionListener(event -> copyOfflineActivationUrl(statusLabel));
        copyRequest.addActionListener(event -> copyActivationRequest(activationRequest, statusLabel));
        // registerToken updates the details and this sub-dialog's status itself and returns null
        // on blank or rejected input, which keeps the window open with the error; only on success
        // are the main buttons and status updated and the sub-dialog closed.
        activate.addActionListener(event -> {
            LicenseSnapshot snapshot = registerToken(licenseService, detailsHost, tokenArea, statusLabel,
                    tokenArea.getText());
            if (snapshot != null) {
                updateAfterLicenseChange(mainActionButtonRow, mainBuyButton, mainActivateOnlineButton,
                        mainActivateOfflineButton, mainRemoveLicenseButton, mainStatusLabel,
                        I18n.tr("status.license_activated_offline"), snapshot);
                dialog.dispose();
            }
        });
        // Same success rule as Activate: a null result (cancelled chooser, read error or rejected
        // token) leaves the dialog open.
        importLicense.addActionListener(event -> {
            LicenseSnapshot snapshot = importLicenseFile(dialog, licenseService, detailsHost, statusLabel);
            if (snapshot != null) {
                updateAfterLicenseChange(mainActionButtonRow, mainBuyButton, mainActivateOnlineButton,
                        mainActivateOfflineButton, mainRemoveLicenseButton, mainStatusLabel,
                        I18n.tr("status.license_imported"), snapshot);
                dialog.dispose();
            }
        });
        close.addActionListener(event -> dialog.dispose());

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setOpaque(false);
        // Address row and request area are stacked in the north so the token area in the center
        // takes any extra height when the dialog is resized.
        JPanel offlineManualPanel = new JPanel(new BorderLayout(0, 10));
        offlineManualPanel.setOpaque(false);
        offlineManualPanel.add(createOfflineActivationPagePanel(activationUrl, activationPage, copyUrl),
                BorderLayout.NORTH);
        offlineManualPanel.add(createActivationRequestPanel(activationRequest, copyRequest), BorderLayout.CENTER);
        panel.add(offlineManualPanel, BorderLayout.NORTH);
        panel.add(createTokenPanel(tokenArea), BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);
        dialog.setContentPane(DialogUi.contentPanel(null, panel, DialogUi.buttonRow(activate, importLicense, close)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.getRootPane().setDefaultButton(activate);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Validates input on the event thread, then runs the network activation and token registration
     * on a SwingWorker and applies the outcome in done().
     */
    private static void activateOnline(LicenseService licenseService, MachineIdentityService machineIdentityService,
                                       LicenseActivationClient licenseActivationClient, JPanel detailsHost,
                                       JTextField activationKeyField, JLabel statusLabel, JLabel mainStatusLabel,
                                       JButton activate, JButton close, JPanel mainActionButtonRow,
                                       JButton mainBuyButton, JButton mainActivateOnlineButton,
                                       JButton mainActivateOfflineButton, JButton mainRemoveLicenseButton,
                                       JDialog activationDialog) {
        // The key is trimmed, so a key of only spaces is rejected as empty rather than sent.
        String activationKey = activationKeyField.getText() == null ? "" : activationKeyField.getText().trim();
        if (activationKey.isBlank()) {
            statusLabel.setText(I18n.tr("error.license_activation_key_empty"));
            return;
        }
        // Checks run in this order, so an empty key is reported before a missing identity service
        // or an unconfigured client.
        if (machineIdentityService == null) {
            statusLabel.setText(I18n.tr("error.license_activation_request_unavailable"));
            return;
        }
        if (licenseActivationClient == null || !licenseActivationClient.available()) {
            statusLabel.setText(I18n.tr("error.license_online_activation_not_configured"));
            return;
        }

        // Activate and Close are disabled while the request runs so a second activation can't
        // start from the button or the Enter key.
        setRegistrationButtonsEnabled(false, activate, close);
        statusLabel.setText(I18n.tr("status.license_activation_in_progress"));
        SwingWorker<LicenseSnapshot, Void> worker = new SwingWorker<>() {
            @Override
            protected LicenseSnapshot doInBackground() throws Exception {
                String licenseToken = licenseActivationClient.activate(activationKey,
                        machineIdentityService.activationRequest());
                return licenseService.registerLicenseToken(licenseToken);
            }

            @Override
            protected void done() {
                // Re-enabled before inspecting the result, so every outcome, including exceptions,
                // leaves the buttons usable.
                setRegistrationButtonsEnabled(true, activate, close);
                try {
                    // done() runs after the background work has finished, so get() returns at once
                    // with the snapshot or throws the wrapped failure.
                    LicenseSnapshot snapshot = get();
                    // Details and main buttons are refreshed even when the token is rejected,
                    // since registration may still have changed the stored state.
                    refreshDetails(detailsHost, snapshot);
                    updateActionButtons(mainActionButtonRow, mainBuyButton, mainActivateOnlineButton,
                            mainActivateOfflineButton, mainRemoveLicenseButton, snapshot);
                    // Rejection keeps the sub-dialog open with the key still in the field; a blank
                    // snapshot message falls back to the generic unknown-error text.
                    if (!usablePaidLicense(snapshot)) {
                        statusLabel.setText(I18n.tr("error.license_activation_token_rejected",
                                snapshot.message().isBlank() ? I18n.tr("error.unknown_error") : snapshot.message()));
                        return;
                    }
                    // Success clears the key, reports on both the main and sub-dialog labels, and
                    // closes the sub-dialog.
                    activationKeyField.setText("");
                    mainStatusLabel.setText(I18n.tr("status.license_activated_online"));
                    statusLabel.setText(I18n.tr("status.license_activated_online"));
                    activationDialog.dispose();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    statusLabel.setText(I18n.tr("error.license_activation_failed", exception.getMessage()));
                } catch (ExecutionException exception) {
                    // Prefers the cause's message, because the wrapper's own message mostly
                    // repeats the cause; a null message becomes an empty argument.
                    Throwable cause = exception.getCause();
                    String message = cause == null ? exception.getMessage() : cause.getMessage();
                    statusLabel.setText(I18n.tr("error.license_activation_failed", message == null ? "" : message));
                }
            }
        };
        worker.execute();
    }

    /**
     * Null entries are skipped, so callers can pass buttons that may not exist.
     */
    private static void setRegistrationButtonsEnabled(boolean enabled, JButton... buttons) {
        for (JButton button : buttons) {
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Returns true only when Remove was pressed; Cancel or any other way of closing leaves the
     * holder false.
     */
    private static boolean confirmRemoveLicense(Component parent) {
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.license_remove_confirm_title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Holder so the button listener can record the choice for the modal caller.
        boolean[] confirmed = {false};

        // A read-only, unfocusable, transparent text area serves as a wrapped multi-line message.
        JTextArea message = new JTextArea(I18n.tr("dialog.license_remove_confirm_message"), 4, 44);
        message.setEditable(false);
        message.setFocusable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setOpaque(false);

        JButton remove = new JButton(I18n.tr("button.remove"));
        JButton cancel = new JButton(I18n.tr("button.cancel"));
        remove.addActionListener(event -> {
            confirmed[0] = true;
            dialog.dispose();
        });
        cancel.addActionListener(event -> dialog.dispose());

        dialog.setContentPane(DialogUi.contentPanel(null, message, DialogUi.buttonRow(remove, cancel)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Cancel is the default button so pressing Enter never removes the license.
        dialog.getRootPane().setDefaultButton(cancel);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // Read after setVisible returns, which for this modal dialog is after it has been
        // disposed, so the choice is final.
        return confirmed[0];
    }

    /**
     * Returns the request as JSON, or an empty string when there is no service or building it
     * throws a RuntimeException; the offline dialog treats empty as unavailable.
     */
    private static String activationRequestText(MachineIdentityService machineIdentityService) {
        if (machineIdentityService == null) {
            return "";
        }
        try {
            return machineIdentityService.activationRequest().toJson();
        } catch (RuntimeException exception) {
            return "";
        }
    }

    /**
     * Copies the text area's current content; a blank request reports unavailability instead of
     * putting an empty string on the clipboard.
     */
    private static void copyActivationRequest(JTextArea activationRequest, JLabel statusLabel) {
        String text = activationRequest == null ? "" : activationRequest.getText();
        if (text.isBlank()) {
            statusLabel.setText(I18n.tr("error.license_activation_request_unavailable"));
            return;
        }
        // The success text is translated up front, while the failure is passed as a key because it
        // still needs the exception message filled in.
        copyTextToClipboard(text, statusLabel,
                I18n.tr("status.license_activation_request_copied"),
                "error.license_activation_request_failed");
    }

    private static void copyOfflineActivationUrl(JLabel statusLabel) {
        copyTextToClipboard(OFFLINE_ACTIVATION_URL, statusLabel,
                I18n.tr("status.license_offline_activation_url_copied"),
                "error.license_offline_activation_url_copy_failed");
    }

    /**
     * Catches RuntimeException, which covers the IllegalStateException thrown when the system
     * clipboard is unavailable and the HeadlessException of a headless environment.
     */
    private static void copyTextToClipboard(String text, JLabel statusLabel, String successMessage,
                                            String failureKey) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(text == null ? "" : text), null);
            statusLabel.setText(successMessage);
        } catch (RuntimeException exception) {
            statusLabel.setText(I18n.tr(failureKey,
                    exception.getMessage() == null ? "" : exception.getMessage()));
        }
    }

    private static void openOfflineActivationPage(JLabel statusLabel) {
        openPage(OFFLINE_ACTIVATION_URL, statusLabel,
                I18n.tr("status.license_offline_activation_page_opened"),
                "error.license_offline_activation_page_open_unavailable",
                "error.license_offline_activation_page_open_failed");
    }

    private static void openPurchasePage(JLabel statusLabel) {
        openPage(purchaseUrl(), statusLabel,
                I18n.tr("status.license_purchase_page_opened"),
                "error.license_purchase_page_open_unavailable",
                "error.license_purchase_page_open_failed");
    }

    /**
     * Three outcomes: browsing unsupported shows the unsupported key, a successful browse shows
     * the success text, and any IOException or RuntimeException shows the failed key with its
     * message.
     */
    private static void openPage(String url, JLabel statusLabel, String successMessage,
                                 String unsupportedKey, String failedKey) {
        try {
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                statusLabel.setText(I18n.tr(unsupportedKey));
                return;
            }
            // URI.create throws IllegalArgumentException on a malformed address, such as a bad
            // configured purchase URL, and that lands in the catch below.
            Desktop.getDesktop().browse(URI.create(url));
            statusLabel.setText(successMessage);
        } catch (IOException | RuntimeException exception) {
            statusLabel.setText(I18n.tr(failedKey, exception.getMessage() == null ? "" : exception.getMessage()));
        }
    }

    /**
     * A non-blank system property wins; unset or whitespace falls back to the default. For
     * example, a property of "  " trims to "" and yields the default.
     */
    private static String purchaseUrl() {
        String configuredUrl = System.getProperty(PURCHASE_URL_PROPERTY, DEFAULT_PURCHASE_URL);
        String value = configuredUrl == null ? "" : configuredUrl.trim();
        return value.isBlank() ? DEFAULT_PURCHASE_URL : value;
    }

    /**
     * Fallback view with no license service: only the details and a Close button, so nothing can
     * change the license.
     */
    private static void showReadOnly(Component parent, LicenseSnapshot snapshot) {
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.license_registration_title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JButton close = new JButton(I18n.tr("button.close"));
        close.addActionListener(event -> dialog.dispose());
        JPanel details = createDetailsPanel(snapshot);
        Dimension preferred = details.getPreferredSize();
        // Same width floor as refreshDetails, so both views are sized alike.
        details.setPreferredSize(new Dimension(Math.max(MIN_CONTENT_WIDTH, preferred.width), preferred.height));
        dialog.setContentPane(DialogUi.contentPanel(null, details, DialogUi.buttonRow(close)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.getRootPane().setDefaultButton(close);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Details in the north and status in the south with a 12-pixel gap; the host keeps its place
     * when refreshDetails swaps its child.
     */
    private static JPanel createContent(JPanel detailsHost, JLabel statusLabel) {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setOpaque(false);
        panel.add(detailsHost, BorderLayout.NORTH);
        panel.add(statusLabel, BorderLayout.SOUTH);
        return panel;
    }

    private static JPanel createActivationPanel(JTextField activationKeyField) {
        JPanel activation = new JPanel(new BorderLayout(0, 6));
        activation.setOpaque(false);
        activation.add(new JLabel(I18n.tr("dialog.license_activation_key")), BorderLayout.NORTH);
        activation.add(activationKeyField, BorderLayout.CENTER);
        return activation;
    }

    /**
     * The address field fills the row's center so it stretches with the dialog, while the open and
     * copy buttons stay at their preferred size on the east.
     */
    private static JPanel createOfflineActivationPagePanel(JTextField activationUrl, JButton openPage, JButton copyUrl) {
        JPanel activation = new JPanel(new BorderLayout(0, 6));
        activation.setOpaque(false);
        activation.add(new JLabel(I18n.tr("dialog.license_offline_activation_url")), BorderLayout.NORTH);
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.add(activationUrl, BorderLayout.CENTER);
        row.add(DialogUi.buttonRow(openPage, copyUrl), BorderLayout.EAST);
        activation.add(row, BorderLayout.CENTER);
        return activation;
    }

    /**
     * Header row puts the label on the left and the copy button on the right, above a scrollable
     * request area.
     */
    private static JPanel createActivationRequestPanel(JTextArea activationRequest, JButton copy) {
        JPanel request = new JPanel(new BorderLayout(0, 6));
        request.setOpaque(false);
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.add(new JLabel(I18n.tr("dialog.license_activation_request")), BorderLayout.WEST);
        header.add(copy, BorderLayout.EAST);
        request.add(header, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(activationRequest);
        scrollPane.setBorder(BorderFactory.createEtchedBorder());
        request.add(scrollPane, BorderLayout.CENTER);
        return request;
    }

    private static JPanel createTokenPanel(JTextArea tokenArea) {
        JPanel token = new JPanel(new BorderLayout(0, 6));
        token.setOpaque(false);
        token.add(new JLabel(I18n.tr("dialog.license_offline_token")), BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(tokenArea);
        scrollPane.setBorder(BorderFactory.createEtchedBorder());
        token.add(scrollPane, BorderLayout.CENTER);
        return token;
    }

    /**
     * Replaces the host's single child with a freshly built panel; a null snapshot shows as
     * unregistered. revalidate and repaint are needed after removeAll and add on a visible
     * container, and the repack lets the window grow or shrink with the row count.
     */
    private static void refreshDetails(JPanel detailsHost, LicenseSnapshot snapshot) {
        JPanel details = createDetailsPanel(snapshot == null ? LicenseSnapshot.unregistered() : snapshot);
        Dimension preferred = details.getPreferredSize();
        details.setPreferredSize(new Dimension(Math.max(MIN_CONTENT_WIDTH, preferred.width), preferred.height));
        detailsHost.removeAll();
        detailsHost.add(details, BorderLayout.CENTER);
        detailsHost.revalidate();
        detailsHost.repaint();
        repackContainingWindow(detailsHost);
    }

    /**
     * Returns the snapshot only for a usable paid license and null otherwise. A blank token is
     * rejected before the service is called, while a non-blank token is passed untrimmed; the text
     * area is cleared after any registration attempt.
     */
    private static LicenseSnapshot registerToken(LicenseService licenseService, JPanel detailsHost, JTextArea tokenArea,
                                                 JLabel statusLabel, String token) {
        if (token == null || token.isBlank()) {
            statusLabel.setText(I18n.tr("error.license_token_empty"));
            return null;
        }
        LicenseSnapshot snapshot = licenseService.registerLicenseToken(token);
        tokenArea.setText("");
        refreshDetails(detailsHost, snapshot);
        if (!usablePaidLicense(snapshot)) {
            statusLabel.setText(I18n.tr("error.license_activation_token_rejected",
                    snapshot.message().isBlank() ? stateLabel(snapshot.state()) : snapshot.message()));
            return null;
        }
        statusLabel.setText(I18n.tr("status.license_activated_offline"));
        return snapshot;
    }

    /**
     * Returns null when the chooser is cancelled (no status change), when reading fails, or when
     * the token is rejected; only a usable paid license yields a snapshot.
     */
    private static LicenseSnapshot importLicenseFile(Component parent, LicenseService licenseService,
                                                     JPanel detailsHost, JLabel statusLabel) {
        JFileChooser chooser = new TyrixFileChooser();
        // The filter only narrows what is listed; the whole content of the chosen file is read and
        // registered as the token without trimming.
        chooser.setFileFilter(new FileNameExtensionFilter(
                I18n.tr("dialog.license_file_filter"), "license", "lic", "txt"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        Path file = chooser.getSelectedFile().toPath();
        try {
            // Reads the file as UTF-8; content that is not valid UTF-8 throws a
            // MalformedInputException, which is an IOException and is reported below.
            String token = Files.readString(file);
            LicenseSnapshot snapshot = licenseService.registerLicenseToken(token);
            refreshDetails(detailsHost, snapshot);
            if (!usablePaidLicense(snapshot)) {
                statusLabel.setText(I18n.tr("error.license_activation_token_rejected",
                        snapshot.message().isBlank() ? stateLabel(snapshot.state()) : snapshot.message()));
                return null;
            }
            statusLabel.setText(I18n.tr("status.license_imported"));
            return snapshot;
        } catch (IOException exception) {
            statusLabel.setText(I18n.tr("error.license_import_failed", exception.getMessage()));
            return null;
        }
    }

    /**
     * Syncs the main dialog after a sub-dialog success; the details were already refreshed by the
     * caller's registration step.
     */
    private static void updateAfterLicenseChange(JPanel actionButtonRow, JButton buyButton,
                                                 JButton activateOnlineButton, JButton activateOfflineButton,
                                                 JButton removeLicenseButton, JLabel statusLabel,
                                                 String message, LicenseSnapshot snapshot) {
        updateActionButtons(actionButtonRow, buyButton, activateOnlineButton, activateOfflineButton,
                removeLicenseButton, snapshot);
        statusLabel.setText(message);
    }

    /**
     * Buttons are hidden as well as disabled, so the row only offers actions the snapshot allows.
     * For example, INVALID_LICENSE shows Buy and Remove but hides both activation buttons, while
     * TRIAL_ACTIVE shows Buy and activation but not Remove.
     */
    static void updateActionButtons(JPanel actionButtonRow, JButton buyButton, JButton activateOnlineButton,
                                    JButton activateOfflineButton, JButton removeLicenseButton,
                                    LicenseSnapshot snapshot) {
        boolean showBuy = canPurchaseLicense(snapshot);
        boolean showActivation = canActivate(snapshot);
        boolean showRemove = canRemoveLicense(snapshot);
        if (buyButton != null) {
            buyButton.setVisible(showBuy);
            buyButton.setEnabled(showBuy);
            // The tooltip always shows the current purchase address, re-read from the system
            // property on each update.
            buyButton.setToolTipText(purchaseUrl());
        }
        if (activateOnlineButton != null) {
            // Activation buttons only toggle visibility, so one that becomes visible again has the
            // enabled state it had before.
            activateOnlineButton.setVisible(showActivation);
        }
        if (activateOfflineButton != null) {
            activateOfflineButton.setVisible(showActivation);
        }
        if (removeLicenseButton != null) {
            removeLicenseButton.setVisible(showRemove);
            removeLicenseButton.setEnabled(showRemove);
        }
        // The row is repacked so hiding or showing buttons resizes the dialog instead of leaving
        // gaps.
        if (actionButtonRow != null) {
            actionButtonRow.revalidate();
            actionButtonRow.repaint();
            repackContainingWindow(actionButtonRow);
        }
    }

    /**
     * Buying stays offered until the license is a usable PERSONAL or ENTERPRISE one, so it also
     * shows for trial, removed and invalid states.
     */
    static boolean canPurchaseLicense(LicenseSnapshot snapshot) {
        return !usablePaidLicense(snapshot);
    }

    /**
     * A null snapshot or state is treated as activatable. Paid, removed-machine and invalid states
     * hide activation, leaving Remove as their way back.
     */
    private static boolean canActivate(LicenseSnapshot snapshot) {
        if (snapshot == null || snapshot.state() == null) {
            return true;
        }
        return snapshot.state() == LicenseState.UNREGISTERED
                || snapshot.state() == LicenseState.TRIAL_ACTIVE
                || snapshot.state() == LicenseState.TRIAL_EXPIRED;
    }

    /**
     * A null snapshot or state gives false. Apart from the listed states, any snapshot with a
     * non-blank license id is removable; isBlank is called directly on licenseId(), so a snapshot
     * with a state must carry a non-null id.
     */
    private static boolean canRemoveLicense(LicenseSnapshot snapshot) {
        if (snapshot == null || snapshot.state() == null) {
            return false;
        }
        return snapshot.state() == LicenseState.PERSONAL
                || snapshot.state() == LicenseState.ENTERPRISE
                || snapshot.state() == LicenseState.MACHINE_REMOVED
                || snapshot.state() == LicenseState.INVALID_LICENSE
                || !snapshot.licenseId().isBlank();
    }

    /**
     * Only PERSONAL and ENTERPRISE count as success for activation and import; a token that
     * registers into any other state, trial included, is reported as rejected.
     */
    private static boolean usablePaidLicense(LicenseSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        }
        return snapshot.state() == LicenseState.PERSONAL || snapshot.state() == LicenseState.ENTERPRISE;
    }

    /**
     * Does nothing before the component sits in a window, which is why the calls made during
     * construction leave sizing to the later pack.
     */
    private static void repackContainingWindow(Component component) {
        Window window = component == null ? null : SwingUtilities.getWindowAncestor(component);
        if (window == null) {
            return;
        }
        window.pack();
        DialogUi.fitToScreen(window);
    }

    /**
     * Rows are added in a fixed order with a running grid index, and the state row is always
     * first. For example, an active trial with no license id, no maintenance date, no enterprise
     * flag and an empty message yields two rows: state and trial end.
     */
    private static JPanel createDetailsPanel(LicenseSnapshot snapshot) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        int row = 0;
        // Each addRow returns the next free row index, so optional rows never leave empty grid
        // rows.
        row = addRow(panel, row, I18n.tr("dialog.license_state"), stateLabel(snapshot.state()));
        if (trialSnapshot(snapshot)) {
            row = addRow(panel, row, I18n.tr("dialog.license_trial_ends"),
                    formatInstant(snapshot.trialExpiresAt()));
        }
        if (!snapshot.licenseId().isBlank()) {
            row = addRow(panel, row, I18n.tr("dialog.license_license_id"), snapshot.licenseId());
        }
        if (snapshot.maintenanceUntil() != null) {
            row = addRow(panel, row, I18n.tr("dialog.license_maintenance_until"),
                    formatInstant(snapshot.maintenanceUntil()));
        }
        // Enterprise snapshots add two rows showing whether the audit and managed-policy
        // entitlements are usable.
        if (snapshot.enterprise()) {
            row = addRow(panel, row, I18n.tr("dialog.license_enterprise_capabilities"),
                    availability(snapshot.canUse(Entitlement.ENTERPRISE_AUDIT)));
            row = addRow(panel, row, I18n.tr("dialog.license_managed_settings"),
                    availability(snapshot.canUse(Entitlement.MANAGED_POLICY)));
        }
        if (!snapshot.message().isBlank()) {
            // Last possible row, so the returned index isn't kept.
            addRow(panel, row, I18n.tr("dialog.license_note"), snapshot.message());
        }
        return panel;
    }

    /**
     * Label in column 0 and value in column 1. Only the value has weightx 1 and horizontal fill,
     * so extra width goes to the values and labels keep their natural width. Returns row + 1 for
     * the next call.
     */
    private static int addRow(JPanel panel, int row, String label, String value) {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.WEST;
        labelConstraints.insets = ROW_INSETS;
        panel.add(new JLabel(label), labelConstraints);

        GridBagConstraints valueConstraints = new GridBagConstraints();
        valueConstraints.gridx = 1;
        valueConstraints.gridy = row;
        valueConstraints.weightx = 1;
        valueConstraints.fill = GridBagConstraints.HORIZONTAL;
        valueConstraints.anchor = GridBagConstraints.WEST;
        // No right inset on values, so they reach the panel's edge.
        valueConstraints.insets = new Insets(4, 0, 4, 0);
        panel.add(new JLabel(value), valueConstraints);
        return row + 1;
    }

    private static String availability(boolean available) {
        return I18n.tr(available ? "dialog.license_available" : "dialog.license_not_available");
    }

    /**
     * Trial rows show when either the edition or the state says trial, so a TRIAL edition in
     * another state still gets its trial end date shown.
     */
    private static boolean trialSnapshot(LicenseSnapshot snapshot) {
        return snapshot.edition() == Edition.TRIAL
                || snapshot.state() == LicenseState.TRIAL_ACTIVE
                || snapshot.state() == LicenseState.TRIAL_EXPIRED;
    }

    /**
     * A null instant shows a "not applicable" text rather than failing; otherwise it uses a medium
     * date-time style in the UI language's locale and the system time zone.
     */
    private static String formatInstant(Instant instant) {
        if (instant == null) {
            return I18n.tr("dialog.license_not_applicable");
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withLocale(I18n.currentLanguage().locale())
                .withZone(ZoneId.systemDefault());
        return formatter.format(instant);
    }

    /**
     * Builds the translation key from the enum name; for example, TRIAL_EXPIRED becomes
     * "license.state.trial_expired", and a null state is labelled as unregistered.
     */
    private static String stateLabel(LicenseState value) {
        LicenseState safeValue = value == null ? LicenseState.UNREGISTERED : value;
        return I18n.tr("license.state." + key(safeValue));
    }

    private static String key(Enum<?> value) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, where a Turkish
        // locale would turn "I" into a dotless i and break the key.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
