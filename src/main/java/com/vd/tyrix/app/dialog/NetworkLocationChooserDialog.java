/*
 * Builds and runs a modal Swing chooser that lists network locations and returns the one the user
 * picks, or null when the user cancels. show drops null or blank-named entries, preselects a
 * clamped index, and wires the Open button, double-click and Enter to one shared open action; on
 * Windows an extra button opens a second modal prompt for a typed share path. Each dialog writes
 * its outcome into a small holder object from its listeners, and the caller reads it once
 * setVisible returns, because a modal dialog's setVisible blocks until the dialog is disposed.
 * currentIndex and the renderer use the same filtered numbering as show, so the current entry is
 * marked in the right row.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.network.NetworkLocation;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public final class NetworkLocationChooserDialog {
    private static final Dimension PREFERRED_SIZE = new Dimension(460, 320);

    private NetworkLocationChooserDialog() {
    }

    public static NetworkLocation show(Component parent,
                                       String title,
                                       List<NetworkLocation> locations,
                                       int selectedIndex,
                                       int currentIndex) {
        // The indices passed in must count entries in this filtered list, not in the raw input:
        // for [A, null, B], index 1 means B.
        List<NetworkLocation> effectiveLocations = locations == null
                ? List.of()
                : locations.stream()
                .filter(location -> location != null && !location.displayName().isBlank())
                .toList();
        JList<NetworkLocation> list = new JList<>(effectiveLocations.toArray(NetworkLocation[]::new));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new NetworkLocationRenderer(currentIndex));
        if (!effectiveLocations.isEmpty()) {
            // Clamping keeps an out-of-range request usable: with 3 entries, selectedIndex -1
            // becomes 0 and 7 becomes 2.
            int clampedIndex = Math.max(0, Math.min(effectiveLocations.size() - 1, selectedIndex));
            list.setSelectedIndex(clampedIndex);
            list.ensureIndexIsVisible(clampedIndex);
        }

        JButton openButton = new JButton(I18n.tr("button.open"));
        JButton manualPathButton = new JButton(I18n.tr("button.network_path"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        manualPathButton.setVisible(PlatformSupport.isWindows());
        // A single space rather than an empty string keeps the label at text height, so later
        // error text does not have to grow the footer.
        JLabel statusLabel = new JLabel(effectiveLocations.isEmpty() ? I18n.tr("dialog.network_locations_empty") : " ");

        JPanel footer = new JPanel(new BorderLayout(12, 0));
        footer.add(statusLabel, BorderLayout.CENTER);
        footer.add(DialogUi.buttonRow(manualPathButton, openButton, cancelButton), BorderLayout.EAST);

        ResultHolder resultHolder = new ResultHolder();
        // Shared by the Open button, double-click and Enter; with nothing selected it returns
        // early and the dialog stays open.
        Runnable openSelected = () -> {
            NetworkLocation selected = list.getSelectedValue();
            if (selected == null) {
                return;
            }
            resultHolder.location = selected;
            Window window = SwingUtilities.getWindowAncestor(list);
            if (window != null) {
                window.dispose();
            }
        };

        manualPathButton.addActionListener(e -> {
            String uncPath = promptForNetworkPath(SwingUtilities.getWindowAncestor(manualPathButton));
            // Null means the prompt was cancelled or left blank, so the chooser simply stays open.
            if (uncPath == null) {
                return;
            }
            // windowsShare rejects a malformed path with IllegalArgumentException; the chooser
            // then stays open and shows the error in the status label instead of closing.
            try {
                resultHolder.location = NetworkLocation.windowsShare(
                        uncPath,
                        null,
                        I18n.tr("dialog.network_location_manual_details"));
                Window window = SwingUtilities.getWindowAncestor(manualPathButton);
                if (window != null) {
                    window.dispose();
                }
            } catch (IllegalArgumentException ex) {
                statusLabel.setText(I18n.tr("dialog.network_path_invalid"));
            }
        });
        openButton.addActionListener(e -> openSelected.run());
        cancelButton.addActionListener(e -> {
            // Clearing the result here makes show return null, the same as Escape or closing the
            // window.
            resultHolder.location = null;
            Window window = SwingUtilities.getWindowAncestor(cancelButton);
            if (window != null) {
                window.dispose();
            }
        });
        list.addListSelectionListener(event -> openButton.setEnabled(list.getSelectedValue() != null));
        // The listener only reacts to later changes, and the initial selection was set before it
        // was added, so the starting state must be applied by hand.
        openButton.setEnabled(list.getSelectedValue() != null);

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only an exact double-click with the left button opens, so a triple-click or a
                // right-button double-click does nothing.
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                    openSelected.run();
                }
            }
        });
        // Binding Enter on the list itself makes it open the highlighted entry while the list has
        // focus.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "openSelectedNetworkLocation");
        list.getActionMap().put("openSelectedNetworkLocation", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openSelected.run();
            }
        });

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(PREFERRED_SIZE);

        // Because of the modality type, setVisible below blocks until one of the handlers disposes
        // the dialog; DISPOSE_ON_CLOSE leaves the result unset, so closing the window also returns
        // null.
        JDialog dialog = new JDialog(resolveOwner(parent), title, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(true);
        dialog.setContentPane(DialogUi.contentPanel(null, scrollPane, footer));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog, () -> {
            resultHolder.location = null;
            dialog.dispose();
        });
        FocusSupport.installDialogFocus(dialog, () -> list);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // Read only after the modal dialog has closed, so it holds whichever handler ran last.
        return resultHolder.location;
    }

    /**
     * Shows a small modal prompt and returns the entered text trimmed, or null on Cancel, Escape,
     * window close or blank input.
     */
    private static String promptForNetworkPath(Component parent) {
        JTextField pathField = new JTextField(32);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.add(new JLabel(I18n.tr("dialog.network_path_prompt")), BorderLayout.NORTH);
        panel.add(pathField, BorderLayout.CENTER);

        JButton openButton = new JButton(I18n.tr("button.open"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        ResultHolder resultHolder = new ResultHolder();

        JDialog dialog = new JDialog(resolveOwner(parent), I18n.tr("dialog.network_path_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        // Stores the raw text; trimming and the blank check happen after the dialog returns.
        Runnable accept = () -> {
            resultHolder.path = pathField.getText();
            dialog.dispose();
        };
        openButton.addActionListener(e -> accept.run());
        cancelButton.addActionListener(e -> {
            resultHolder.path = null;
            dialog.dispose();
        });
        pathField.addActionListener(e -> accept.run());

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        dialog.setContentPane(DialogUi.contentPanel(null, panel, DialogUi.buttonRow(openButton, cancelButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog, () -> {
            resultHolder.path = null;
            dialog.dispose();
        });
        FocusSupport.installDialogFocus(dialog, () -> pathField);
        // The default button lets Enter accept the prompt even when focus is not in the text
        // field.
        dialog.getRootPane().setDefaultButton(openButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);

        // For example "  abc " is returned as "abc", while "   " trims to empty and yields null.
        if (resultHolder.path == null) {
            return null;
        }
        String trimmedPath = resultHolder.path.trim();
        return trimmedPath.isEmpty() ? null : trimmedPath;
    }

    /**
     * Returns the position of the first match among the entries that show displays, or -1 when
     * nothing matches or any argument is null or empty.
     */
    public static int currentIndex(List<NetworkLocation> locations, PanelLocation currentLocation) {
        if (locations == null || locations.isEmpty() || currentLocation == null) {
            return -1;
        }
        // shownIndex counts only entries that pass the same filter as show, so for [null, A, B]
        // with B matching the result is 1, not 2.
        int shownIndex = 0;
        for (int index = 0; index < locations.size(); index++) {
            NetworkLocation location = locations.get(index);
            if (location == null || location.displayName().isBlank()) {
                continue;
            }
            if (location.matches(currentLocation)) {
                return shownIndex;
            }
            shownIndex++;
        }
        return -1;
    }

    /**
     * Joins the kind label, the details when not blank, and the current marker with a bullet
     * separator; for an SFTP entry with details and current set this gives three parts, and for a
     * null location an empty string.
     */
    public static String secondaryText(NetworkLocation location, boolean current) {
        if (location == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        // The switch has no default branch, so each kind the code handles needs its own translated
        // label here.
        parts.add(switch (location.kind()) {
            case MOUNTED_VOLUME -> I18n.tr("dialog.network_location_kind_mounted_volume");
            case WINDOWS_SHARE -> I18n.tr("dialog.network_location_kind_windows_share");
            case FTP -> I18n.tr("dialog.network_location_kind_ftp");
            case FTPS -> I18n.tr("dialog.network_location_kind_ftps");
            case SFTP -> I18n.tr("dialog.network_location_kind_sftp");
            case SSH -> I18n.tr("dialog.network_location_kind_ssh");
            case SMB -> I18n.tr("dialog.network_location_kind_smb");
            case WEBDAV -> I18n.tr("dialog.network_location_kind_webdav");
            case S3 -> I18n.tr("dialog.network_location_kind_s3");
        });
        if (!location.details().isBlank()) {
            parts.add(location.details());
        }
        if (current) {
            parts.add(I18n.tr("dialog.network_location_current_marker"));
        }
        return String.join(" \u2022 ", parts);
    }

    private static Window resolveOwner(Component parent) {
        return DialogUi.resolveOwner(parent);
    }

    /**
     * Lambdas cannot assign enclosing local variables, so the handlers write into this mutable
     * holder; show uses location and the path prompt uses path.
     */
    private static final class ResultHolder {
        private NetworkLocation location;
        private String path;
    }

    private static final class NetworkLocationRenderer extends DefaultListCellRenderer {
        /**
         * In the filtered numbering used by show; -1 matches no row, so no entry is marked
         * current.
         */
        private final int currentIndex;

        private NetworkLocationRenderer(int currentIndex) {
            this.currentIndex = currentIndex;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // The superclass call applies selection and focus colors and a default border, which
            // the code below then overrides for location values.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The one renderer instance is reused for every row, so any tooltip is cleared before
            // each cell.
            setToolTipText(null);
            if (value instanceof NetworkLocation location) {
                // Swing renders text starting with "<html>" as markup, so both lines are escaped
                // to keep characters such as < or & in names from being read as tags.
                setText("<html>" + escapeHtml(location.displayName())
                        + "<br><span style='font-size:small;'>"
                        + escapeHtml(secondaryText(location, index == currentIndex))
                        + "</span></html>");
                setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            }
            return this;
        }
    }

    /**
     * The ampersand is replaced first so the entities added for < and > are not escaped again:
     * "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
