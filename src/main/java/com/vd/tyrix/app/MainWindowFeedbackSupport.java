/*
 * Collects the main window's user feedback: toast status messages, error and about dialogs,
 * license registration, support bundle export and a keyboard shortcuts help dialog. Support bundle
 * export runs in up to three steps: an optional prompt for what to include, a save path chooser,
 * then the export itself. Either outcome of the export is reported both as a toast and as a
 * message dialog. For shortcut help, plain text from a supplier is parsed into header, entry and
 * blank lines. These are rendered into a styled text pane whose single tab stop aligns every
 * label, and the pane is sized between fixed minimums and a dialog maximum. All collaborators come
 * in through the constructor, and the two suppliers are swapped for defaults when null, so later
 * calls can use them without null checks.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.AppToastOverlay;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.license.LicenseActivationClient;
import com.vd.tyrix.license.LicenseService;
import com.vd.tyrix.license.MachineIdentityService;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.support.SupportBundleExporter;
import com.vd.tyrix.support.SupportBundleFailureContext;
import com.vd.tyrix.support.SupportBundleOptions;
import com.vd.tyrix.support.SupportBundleRequest;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Window;
import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

final class MainWindowFeedbackSupport {
    /**
     * Group 1 lazily takes the shortest prefix before the first run of two or more whitespace
     * characters, and group 2 takes the rest from its first non-whitespace character. Single
     * spaces inside a shortcut therefore survive: "Ctrl + S  Save" gives "Ctrl + S" and "Save".
     */
    private static final Pattern SHORTCUT_ROW_PATTERN = Pattern.compile("^(.*?)\\s{2,}(\\S.*)$");
    /**
     * Used as the link text, the tooltip and the address passed to the system browser, so all
     * three always agree.
     */
    private static final String TYRIX_HOMEPAGE = "https://homepage.example";
    /**
     * The two minimums and two paddings feed the shortcut dialog sizing in
     * showKeyboardShortcutsDialog, where the padded content size is raised to the minimum and then
     * capped by the owner's medium dialog size.
     */
    private static final int KEYBOARD_SHORTCUTS_MIN_WIDTH = 640;
    private static final int KEYBOARD_SHORTCUTS_MIN_HEIGHT = 460;
    private static final int KEYBOARD_SHORTCUTS_WIDTH_PADDING = 48;
    private static final int KEYBOARD_SHORTCUTS_HEIGHT_PADDING = 24;

    private final Component parent;
    private final AppToastOverlay toastOverlay;
    private final AppDialogService dialogService;
    /**
     * Read on every opening of the shortcut dialog, so the text reflects whatever the supplier
     * returns at that moment.
     */
    private final Supplier<String> keyboardShortcutsTextSupplier;
    private final Supplier<UiSettings> settingsSupplier;
    private final OperationLogService operationLogService;
    private final RemoteSessionLogService remoteSessionLogService;
    private final LicenseService licenseService;
    private final MachineIdentityService machineIdentityService;
    private final LicenseActivationClient licenseActivationClient;

    MainWindowFeedbackSupport(
            Component parent,
            AppToastOverlay toastOverlay,
            AppDialogService dialogService,
            Supplier<String> keyboardShortcutsTextSupplier,
            Supplier<UiSettings> settingsSupplier,
            OperationLogService operationLogService,
            RemoteSessionLogService remoteSessionLogService,
            LicenseService licenseService,
            MachineIdentityService machineIdentityService,
            LicenseActivationClient licenseActivationClient
    ) {
        this.parent = parent;
        this.toastOverlay = toastOverlay;
        this.dialogService = dialogService;
        // A null supplier becomes one yielding "", which parseShortcutHelp turns into an empty
        // line list instead of failing.
        this.keyboardShortcutsTextSupplier = keyboardShortcutsTextSupplier == null ? () -> "" : keyboardShortcutsTextSupplier;
        // With the default, the support bundle request receives null settings rather than a null
        // supplier causing an exception.
        this.settingsSupplier = settingsSupplier == null ? () -> null : settingsSupplier;
        this.operationLogService = operationLogService;
        this.remoteSessionLogService = remoteSessionLogService;
        this.licenseService = licenseService;
        this.machineIdentityService = machineIdentityService;
        this.licenseActivationClient = licenseActivationClient;
    }

    void showStatus(String message) {
        toastOverlay.showToast(message);
    }

    /**
     * The failure text is derived twice. The toast prefixes it with the title, while the dialog
     * shows it alone under the title.
     */
    void showError(String title, Exception exception) {
        showStatus(title + ": " + failureMessage(exception));
        dialogService.showMessage(parent, failureMessage(exception), title, JOptionPane.ERROR_MESSAGE);
    }

    void showAboutDialog() {
        dialogService.showMessage(
                parent,
                createAboutMessage(),
                I18n.tr("dialog.about_title"),
                JOptionPane.INFORMATION_MESSAGE,
                ApplicationIcons.aboutIcon()
        );
    }

    void showLicenseRegistrationDialog() {
        dialogService.showLicenseRegistration(parent, licenseService, machineIdentityService, licenseActivationClient);
    }

    /**
     * Cancelling either the options prompt or the save chooser ends the flow without a message,
     * and this path never attaches failure details.
     */
    void showSupportBundleDialog() {
        SupportBundleOptions options = promptSupportBundleOptions();
        if (options == null) {
            return;
        }
        Path target = chooseSupportBundleTarget();
        if (target == null) {
            return;
        }
        exportSupportBundle(target, options, null);
    }

    /**
     * Skips the options prompt and uses the default options, attaching the given failure details.
     * Null content yields a null context, making the result equivalent to a plain export with
     * defaults.
     */
    void showSupportBundleDialog(ApplicationFailureSupport.FailureDialogContent failureContent) {
        Path target = chooseSupportBundleTarget();
        if (target == null) {
            return;
        }
        exportSupportBundle(target, SupportBundleOptions.defaults(), failureContext(failureContent));
    }

    /**
     * All four check boxes start selected. Any result other than OK, including closing the dialog,
     * returns null, which callers treat as cancellation.
     */
    private SupportBundleOptions promptSupportBundleOptions() {
        JCheckBox includeSettings = new JCheckBox(I18n.tr("dialog.support_bundle_include_settings"), true);
        JCheckBox includeDiagnostics = new JCheckBox(I18n.tr("dialog.support_bundle_include_diagnostics"), true);
        JCheckBox includeOperationLogs = new JCheckBox(I18n.tr("dialog.support_bundle_include_operation_logs"), true);
        JCheckBox includeRemoteSessionLogs = new JCheckBox(I18n.tr("dialog.support_bundle_include_remote_logs"), true);

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JLabel(I18n.tr("dialog.support_bundle_message")));
        panel.add(Box.createVerticalStrut(10));
        panel.add(includeSettings);
        panel.add(includeDiagnostics);
        panel.add(includeOperationLogs);
        panel.add(includeRemoteSessionLogs);

        int result = dialogService.confirm(parent, panel, I18n.tr("dialog.support_bundle_title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }
        return new SupportBundleOptions(
                includeSettings.isSelected(),
                includeDiagnostics.isSelected(),
                includeOperationLogs.isSelected(),
                includeRemoteSessionLogs.isSelected()
        );
    }

    private Path chooseSupportBundleTarget() {
        // The timestamp has one-second resolution, so the proposed name looks like
        // tyrix-support-yyyyMMdd-HHmmss.zip, and two exports within the same second propose the
        // same name.
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
        return dialogService.chooseSaveTextFile(
                parent,
                I18n.tr("dialog.support_bundle_save_title"),
                "tyrix-support-" + timestamp + ".zip",
                I18n.tr("dialog.support_bundle_zip_files"),
                "zip"
        );
    }

    /**
     * Any exception, whether from building the request or from the export, is caught and shown in
     * both the toast and an error dialog. The success messages show the absolute target path.
     */
    private void exportSupportBundle(Path target, SupportBundleOptions options, SupportBundleFailureContext failureContext) {
        try {
            SupportBundleRequest request = new SupportBundleRequest(
                    settingsSupplier.get(),
                    operationLogService,
                    remoteSessionLogService,
                    failureContext,
                    options
            );
            new SupportBundleExporter().export(target, request);
            showStatus(I18n.tr("status.support_bundle_created", target.toAbsolutePath()));
            dialogService.showMessage(
                    parent,
                    I18n.tr("dialog.support_bundle_created_message", target.toAbsolutePath()),
                    I18n.tr("dialog.support_bundle_created_title"),
                    JOptionPane.INFORMATION_MESSAGE
            );
        } catch (Exception ex) {
            showStatus(I18n.tr("status.support_bundle_failed", failureMessage(ex)));
            dialogService.showMessage(
                    parent,
                    I18n.tr("dialog.support_bundle_failed_message", failureMessage(ex)),
                    I18n.tr("dialog.support_bundle_failed_title"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Copies the four failure fields one to one into the support bundle's own context type.
     */
    private static SupportBundleFailureContext failureContext(ApplicationFailureSupport.FailureDialogContent content) {
        if (content == null) {
            return null;
        }
        return new SupportBundleFailureContext(
                content.title(),
                content.message(),
                content.stackTrace(),
                content.logFile()
        );
    }

    /**
     * Stacks the version text, a homepage row and the footer text vertically, with 10-pixel gaps
     * between the three parts.
     */
    private JComponent createAboutMessage() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addAboutLines(panel, I18n.tr("dialog.about_message", AppMetadata.version()));
        panel.add(Box.createVerticalStrut(10));
        // A left-aligned FlowLayout with zero gaps keeps the label and link button flush on one
        // line, and LEFT_ALIGNMENT keeps the row in line with the label rows in the vertical
        // BoxLayout.
        JPanel homepageRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        homepageRow.setOpaque(false);
        homepageRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        homepageRow.add(new JLabel(I18n.tr("dialog.about_homepage_label") + " "));
        homepageRow.add(createHomepageButton());
        panel.add(homepageRow);
        panel.add(Box.createVerticalStrut(10));
        addAboutLines(panel, I18n.tr("dialog.about_footer"));
        return panel;
    }

    private static void addAboutLines(JPanel panel, String text) {
        // A plain-text JLabel does not break at newlines, so each line of the translated text,
        // split on any line break sequence, becomes its own label.
        for (String line : text.split("\\R")) {
            JLabel label = new JLabel(line);
            label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            panel.add(label);
        }
    }

    private JButton createHomepageButton() {
        // The HTML anchor only gives the text a link look; the empty href is never followed, and
        // clicks are handled by the action listener below.
        JButton button = new JButton("<html><a href=\"\">" + TYRIX_HOMEPAGE + "</a></html>");
        // Removing the border, margin, fill and focus painting leaves only the link text visible,
        // and the hand cursor signals that it is clickable.
        button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setOpaque(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setToolTipText(TYRIX_HOMEPAGE);
        button.addActionListener(event -> openHomepage());
        return button;
    }

    private void openHomepage() {
        try {
            // Browsing is checked as supported before the call. Both an unsupported desktop and a
            // failed browse are reported only as a toast, never as a dialog.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                showStatus(I18n.tr("status.open_homepage_failed", I18n.tr("error.open_homepage_not_supported")));
                return;
            }
            Desktop.getDesktop().browse(URI.create(TYRIX_HOMEPAGE));
        } catch (Exception ex) {
            showStatus(I18n.tr("status.open_homepage_failed", failureMessage(ex)));
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a
     * message-less NullPointerException shows as "NullPointerException". The exception itself must
     * not be null.
     */
    private static String failureMessage(Exception exception) {
        if (exception.getMessage() != null && !exception.getMessage().isBlank()) {
            return exception.getMessage();
        }
        return exception.getClass().getSimpleName();
    }

    void showKeyboardShortcutsDialog() {
        String text = keyboardShortcutsTextSupplier.get();
        JTextPane textPane = createKeyboardShortcutsPane(text);

        JScrollPane scrollPane = new JScrollPane(textPane);
        Window owner = DialogUi.resolveOwner(parent);
        Dimension contentPreferred = textPane.getPreferredSize();
        Dimension maximumSize = DialogUi.mediumDialogSize(owner);
        // Example: content 500 wide plus 48 padding is 548, raised to the 640 minimum. Content 900
        // wide gives 948, and if the maximum were 800 the result is 800, with the scroll pane
        // covering the rest. Height follows the same pattern with 24 padding and a 460 minimum.
        int preferredWidth = Math.min(maximumSize.width, Math.max(KEYBOARD_SHORTCUTS_MIN_WIDTH, contentPreferred.width + KEYBOARD_SHORTCUTS_WIDTH_PADDING));
        int preferredHeight = Math.min(maximumSize.height, Math.max(KEYBOARD_SHORTCUTS_MIN_HEIGHT, contentPreferred.height + KEYBOARD_SHORTCUTS_HEIGHT_PADDING));
        scrollPane.setPreferredSize(new Dimension(
                preferredWidth,
                preferredHeight
        ));

        JButton okButton = new JButton(I18n.tr("button.ok"));
        // Document modality blocks input to the owner's window hierarchy, and setVisible does not
        // return until the dialog is disposed by OK, the close button or Escape.
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.keyboard_shortcuts_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        okButton.addActionListener(event -> dialog.dispose());
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(true);
        dialog.setContentPane(DialogUi.contentPanel(
                null,
                scrollPane,
                DialogUi.buttonRow(okButton)
        ));
        // Makes Enter activate OK, while Escape closing is added separately by DialogUi.
        dialog.getRootPane().setDefaultButton(okButton);
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> okButton);
        // Order matters: pack sizes the dialog from the scroll pane's preferred size, then the
        // dialog is centred on the parent, and only then is it fitted to the screen so placement
        // is adjusted for the final size.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * The pane is read-only and not focusable, so focus stays on OK. It borrows the look and
     * feel's text area font and colours only where those are defined.
     */
    private JTextPane createKeyboardShortcutsPane(String text) {
        JTextPane textPane = new JTextPane();
        textPane.setEditable(false);
        textPane.setFocusable(false);
        textPane.setOpaque(true);

        Font defaultFont = UIManager.getFont("TextArea.font");
        if (defaultFont != null) {
            textPane.setFont(defaultFont);
        }
        Color background = UIManager.getColor("TextArea.background");
        if (background != null) {
            textPane.setBackground(background);
        }
        Color foreground = UIManager.getColor("TextArea.foreground");
        if (foreground != null) {
            textPane.setForeground(foreground);
        }

        List<ShortcutHelpLine> lines = parseShortcutHelp(text);
        renderShortcutHelp(textPane, lines);

        // Hiding the caret and selection and moving to position 0 makes the pane read as static
        // text that opens scrolled to the top.
        if (textPane.getCaret() != null) {
            textPane.getCaret().setVisible(false);
            textPane.getCaret().setSelectionVisible(false);
        }
        textPane.setCaretPosition(0);
        return textPane;
    }

    private void renderShortcutHelp(JTextPane textPane, List<ShortcutHelpLine> lines) {
        StyledDocument document = textPane.getStyledDocument();
        FontMetrics metrics = textPane.getFontMetrics(textPane.getFont());
        // The tab stop sits 24 pixels past the widest shortcut; for a widest shortcut of 96 pixels
        // the labels start at 120. With no entries the stop is at 24.
        int tabPosition = lines.stream()
                .filter(line -> line.kind() == ShortcutHelpLineKind.ENTRY)
                .map(ShortcutHelpLine::shortcut)
                .filter(shortcut -> shortcut != null && !shortcut.isBlank())
                .mapToInt(metrics::stringWidth)
                .max()
                .orElse(0) + 24;
        int maxHeaderWidth = lines.stream()
                .filter(line -> line.kind() == ShortcutHelpLineKind.HEADER)
                .map(ShortcutHelpLine::header)
                .filter(header -> header != null && !header.isBlank())
                .mapToInt(metrics::stringWidth)
                .max()
                .orElse(0);
        int maxLabelWidth = lines.stream()
                .filter(line -> line.kind() == ShortcutHelpLineKind.ENTRY)
                .map(ShortcutHelpLine::label)
                .filter(label -> label != null && !label.isBlank())
                .mapToInt(metrics::stringWidth)
                .max()
                .orElse(0);
        // Width covers the wider of the widest header and the tab position plus the widest label.
        // Height allows one font line per parsed line, but never less than one line; for example,
        // 20 lines at 16 pixels give 320.
        int preferredWidth = Math.max(maxHeaderWidth, tabPosition + maxLabelWidth);
        int preferredHeight = Math.max(metrics.getHeight(), lines.size() * metrics.getHeight());
        SimpleAttributeSet paragraphAttributes = new SimpleAttributeSet();
        // A single tab stop is enough because each entry has exactly one tab, between its shortcut
        // and its label.
        StyleConstants.setTabSet(paragraphAttributes, new TabSet(new TabStop[]{ new TabStop(tabPosition) }));

        try {
            for (ShortcutHelpLine line : lines) {
                switch (line.kind()) {
                    // Each piece is appended at the current document end with no character
                    // attributes, so it inherits the pane's font and colours.
                    case HEADER -> document.insertString(document.getLength(), line.header() + "\n", null);
                    case ENTRY -> document.insertString(
                            document.getLength(),
                            line.shortcut() + "\t" + line.label() + "\n",
                            null
                    );
                    case BLANK -> document.insertString(document.getLength(), "\n", null);
                }
            }
            // Paragraph attributes are applied once, after all the text exists, so that the tab
            // stop covers every paragraph. Passing false merges them into existing attributes
            // rather than replacing them.
            document.setParagraphAttributes(0, document.getLength(), paragraphAttributes, false);
            textPane.setPreferredSize(new Dimension(preferredWidth, preferredHeight));
        } catch (BadLocationException ex) {
            // The fallback shows the text unaligned and leaves the preferred size unset, so sizing
            // falls back to the pane's own calculation.
            textPane.setText(toPlainText(lines));
        }
    }

    /**
     * Blank input yields an empty list. Otherwise each line is classified: blank lines become
     * BLANK, lines without two leading spaces become headers, and indented lines become entries
     * when the pattern matches. An indented line such as "  Tools" becomes the header "Tools".
     */
    private static List<ShortcutHelpLine> parseShortcutHelp(String text) {
        List<ShortcutHelpLine> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }

        // The limit of -1 keeps trailing empty strings, so trailing blank lines are kept as BLANK
        // entries instead of being dropped by split.
        for (String line : text.split("\\R", -1)) {
            if (line.isBlank()) {
                lines.add(ShortcutHelpLine.blank());
                continue;
            }
            if (!line.startsWith("  ")) {
                lines.add(ShortcutHelpLine.header(line));
                continue;
            }

            // Indented rows hold a shortcut and its label separated by two or more spaces.
            String trimmed = line.stripLeading();
            Matcher matcher = SHORTCUT_ROW_PATTERN.matcher(trimmed);
            if (matcher.matches()) {
                lines.add(ShortcutHelpLine.entry(matcher.group(1).stripTrailing(), matcher.group(2)));
            } else {
                lines.add(ShortcutHelpLine.header(trimmed));
            }
        }
        return lines;
    }

    /**
     * Rebuilds the text with the system line separator, two spaces between a shortcut and its
     * label, and nothing for blank lines. Because a separator is added only once the builder is
     * non-empty, leading blank lines leave no trace in the output.
     */
    private static String toPlainText(List<ShortcutHelpLine> lines) {
        StringBuilder builder = new StringBuilder();
        for (ShortcutHelpLine line : lines) {
            if (builder.length() > 0) {
                builder.append(System.lineSeparator());
            }
            switch (line.kind()) {
                case HEADER -> builder.append(line.header());
                case ENTRY -> builder.append(line.shortcut()).append("  ").append(line.label());
                case BLANK -> {
                }
            }
        }
        return builder.toString();
    }

    void showPanelsRefreshedStatus() {
        showStatus(I18n.tr("status.panels_refreshed"));
    }

    /**
     * Decides which record fields are meaningful and how each line is rendered and measured.
     */
    private enum ShortcutHelpLineKind {
        HEADER,
        ENTRY,
        BLANK
    }

    /**
     * Only the fields belonging to the kind are set and the rest are null; the three factories are
     * the way this class builds each combination.
     */
    private record ShortcutHelpLine(
            ShortcutHelpLineKind kind,
            String header,
            String shortcut,
            String label
    ) {
        static ShortcutHelpLine header(String header) {
            return new ShortcutHelpLine(ShortcutHelpLineKind.HEADER, header, null, null);
        }

        static ShortcutHelpLine entry(String shortcut, String label) {
            return new ShortcutHelpLine(ShortcutHelpLineKind.ENTRY, null, shortcut, label);
        }

        static ShortcutHelpLine blank() {
            return new ShortcutHelpLine(ShortcutHelpLineKind.BLANK, null, null, null);
        }
    }
}
