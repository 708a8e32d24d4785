/*
 * Shows a modeless window listing the repository's remotes (name, fetch URI and push URI) under a
 * branch line and a repository-root line. It lets the user add, edit or remove a remote through
 * three caller-supplied handlers. Each handler receives the request together with updateRemotes as
 * a callback. When the caller passes that callback a refreshed GitRemoteList, it replaces the
 * shared remotes field, reloads the table model and re-selects the previously selected remote by
 * name. Add and edit first open the modal editor built by showEditor, which returns a
 * GitRemoteUpdateRequest or null when the user cancels. While the push URI matches the fetch URI,
 * the editor keeps the push field mirroring the fetch field and sends the push URI as empty.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitBranchStatus;
import com.vd.tyrix.git.GitRemoteInfo;
import com.vd.tyrix.git.GitRemoteList;
import com.vd.tyrix.git.GitRemoteUpdateRequest;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Таблица remotes текущего Git-репозитория с действиями add/edit/remove.
 */
final class GitRemotesDialog {

    /**
     * Preferred size of the table's scroll pane, used by pack before fitToScreen adjusts the
     * window.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(860, 420);
    /**
     * The arrows are prefixed to the ahead and behind commit counts in the branch line built by
     * branchText.
     */
    private static final String AHEAD_MARKER = "\u2191";
    private static final String BEHIND_MARKER = "\u2193";

    /**
     * These column indices are shared by configureTable and RemoteTableModel, so getColumnName and
     * getValueAt must keep this order.
     */
    private static final int NAME_COLUMN = 0;
    private static final int FETCH_URI_COLUMN = 1;
    private static final int PUSH_URI_COLUMN = 2;

    private final Component parent;
    /**
     * Any handler may be null, which keeps its button disabled and turns its action into a no-op.
     */
    private final BiConsumer<GitRemoteUpdateRequest, Consumer<GitRemoteList>> addHandler;
    private final BiConsumer<GitRemoteUpdateRequest, Consumer<GitRemoteList>> updateHandler;
    private final BiConsumer<GitRemoteInfo, Consumer<GitRemoteList>> removeHandler;
    private final JLabel branchLabel = new JLabel();
    private final JLabel repositoryLabel = new JLabel();
    private final JLabel emptyLabel = new JLabel(I18n.tr("dialog.git_remotes_empty"));
    private final RemoteTableModel model = new RemoteTableModel(List.of());
    private final JTable table = new JTable(model);
    private final JButton addButton = new JButton(I18n.tr("button.git_remote_add"));
    private final JButton editButton = new JButton(I18n.tr("button.git_remote_edit"));
    private final JButton removeButton = new JButton(I18n.tr("button.remove"));
    private final JButton closeButton = new JButton(I18n.tr("button.close"));
    /**
     * The list currently shown; updateRemotes replaces it and ignores null.
     */
    private GitRemoteList remotes;
    /**
     * Assigned in show() and used as the owner of the editor dialog and by the close button.
     */
    private JDialog dialog;

    private GitRemotesDialog(Component parent,
                             GitRemoteList remotes,
                             BiConsumer<GitRemoteUpdateRequest, Consumer<GitRemoteList>> addHandler,
                             BiConsumer<GitRemoteUpdateRequest, Consumer<GitRemoteList>> updateHandler,
                             BiConsumer<GitRemoteInfo, Consumer<GitRemoteList>> removeHandler) {
        this.parent = parent;
        this.remotes = remotes;
        this.addHandler = addHandler;
        this.updateHandler = updateHandler;
        this.removeHandler = removeHandler;
    }

    /**
     * Открывает список remotes; без списка ничего не делает.
     */
    static void show(Component parent,
                     GitRemoteList remotes,
                     BiConsumer<GitRemoteUpdateRequest, Consumer<GitRemoteList>> addHandler,
                     BiConsumer<GitRemoteUpdateRequest, Consumer<GitRemoteList>> updateHandler,
                     BiConsumer<GitRemoteInfo, Consumer<GitRemoteList>> removeHandler) {
        // A null list opens no window at all.
        if (remotes == null) {
            return;
        }
        new GitRemotesDialog(parent, remotes, addHandler, updateHandler, removeHandler).show();
    }

    private void show() {
        Window owner = DialogUi.resolveOwner(parent);
        // Modeless, so the owner window stays usable while the list is open.
        dialog = new JDialog(owner, I18n.tr("dialog.git_remotes_title"), Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.add(branchLabel, BorderLayout.NORTH);
        JPanel repositoryPanel = new JPanel(new BorderLayout(0, 4));
        repositoryPanel.add(repositoryLabel, BorderLayout.NORTH);
        repositoryPanel.add(emptyLabel, BorderLayout.SOUTH);
        header.add(repositoryPanel, BorderLayout.SOUTH);

        configureTable();
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(PREFERRED_SIZE);

        addButton.addActionListener(event -> addRemote());
        editButton.addActionListener(event -> editSelectedRemote());
        removeButton.addActionListener(event -> removeSelectedRemote());
        DialogPrintTargets.registerTable(dialog, table);
        closeButton.addActionListener(event -> dialog.dispose());

        // Filling the labels and table before pack lets the window size itself to real content. No
        // row is selected yet, so the first row gets selected.
        updateRemotes(remotes);
        dialog.setContentPane(DialogUi.contentPanel(
            header,
            scrollPane,
            DialogUi.buttonRow(addButton, editButton, removeButton, closeButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Focus goes to the table when it has rows and otherwise to the add button.
        FocusSupport.installDialogFocusRestore(dialog, () -> table.getRowCount() > 0 ? table : addButton);
        // Enter activates Close rather than any of the remote actions.
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    private void configureTable() {
        // The row sorter makes view rows differ from model rows, which is why selectedRemote and
        // selectRemote convert indices.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(NAME_COLUMN).setPreferredWidth(150);
        table.getColumnModel().getColumn(NAME_COLUMN).setMaxWidth(220);
        table.getColumnModel().getColumn(FETCH_URI_COLUMN).setPreferredWidth(350);
        table.getColumnModel().getColumn(PUSH_URI_COLUMN).setPreferredWidth(350);
        table.getTableHeader().setReorderingAllowed(false);
        // Registered for Object.class so every column gets the tooltip renderer.
        table.setDefaultRenderer(Object.class, new TooltipCellRenderer());
        table.getSelectionModel().addListSelectionListener(event -> {
            // Adjusting events fire repeatedly while the mouse drags a selection, so buttons are
            // refreshed only once it settles.
            if (!event.getValueIsAdjusting()) {
                updateActionButtons();
            }
        });
    }

    private void updateRemotes(GitRemoteList updatedRemotes) {
        if (updatedRemotes == null) {
            return;
        }
        // The selected name is read before the model is reloaded, because the reload replaces the
        // rows the selection refers to.
        String selectedName = selectedRemoteName();
        remotes = updatedRemotes;
        // Both header labels are capped at 780 pixels wide.
        DialogUi.setCappedWidthLabelText(branchLabel, branchText(remotes.branchStatus()), 780);
        DialogUi.setCappedWidthLabelText(repositoryLabel, I18n.tr("dialog.git_status_repository", remotes.repositoryRoot()), 780);
        // The empty-state label is visible only when the list reports no remotes.
        emptyLabel.setVisible(remotes.empty());
        model.setRemotes(remotes.remotes());
        // Runs after setRemotes so the lookup searches the new rows.
        selectRemote(selectedName);
        // Buttons are refreshed last, because their enabled state depends on the selection just
        // restored.
        updateActionButtons();
    }

    private void selectRemote(String selectedName) {
        if (table.getRowCount() <= 0) {
            return;
        }
        // Falls back to model row 0 when the name is blank or no longer present, as after a remove
        // or rename. Under a sort, this may not be the top visible row.
        int modelRowToSelect = 0;
        if (selectedName != null && !selectedName.isBlank()) {
            // Example: with remotes [origin, upstream] and "upstream" selected before a refresh,
            // model row 1 is found and then converted to its view row.
            for (int modelRow = 0; modelRow < model.getRowCount(); modelRow++) {
                GitRemoteInfo remote = model.remoteAt(modelRow);
                if (remote != null && selectedName.equals(remote.name())) {
                    modelRowToSelect = modelRow;
                    break;
                }
            }
        }
        // The model row must be converted to a view row before selecting, because the sorter may
        // reorder rows. A negative result means the row is not visible, and then nothing is
        // selected.
        int viewRow = table.convertRowIndexToView(modelRowToSelect);
        if (viewRow >= 0) {
            table.setRowSelectionInterval(viewRow, viewRow);
        }
    }

    private void updateActionButtons() {
        GitRemoteInfo selectedRemote = selectedRemote();
        // Adding does not depend on a selection, only on a handler being present.
        addButton.setEnabled(addHandler != null);
        editButton.setEnabled(updateHandler != null && selectedRemote != null);
        removeButton.setEnabled(removeHandler != null && selectedRemote != null);
    }

    private void addRemote() {
        if (addHandler == null) {
            return;
        }
        // The editor is application-modal, so this call blocks until it closes. A null result
        // means the user cancelled.
        GitRemoteUpdateRequest request = showEditor(dialog, null);
        if (request != null) {
            // The handler is expected to call updateRemotes with the refreshed list once the
            // change is applied.
            addHandler.accept(request, this::updateRemotes);
        }
    }

    private void editSelectedRemote() {
        GitRemoteInfo selectedRemote = selectedRemote();
        if (updateHandler == null || selectedRemote == null) {
            return;
        }
        GitRemoteUpdateRequest request = showEditor(dialog, selectedRemote);
        if (request != null) {
            updateHandler.accept(request, this::updateRemotes);
        }
    }

    private void removeSelectedRemote() {
        GitRemoteInfo selectedRemote = selectedRemote();
        // Removal runs immediately for the selected row; no confirmation is shown here.
        if (removeHandler != null && selectedRemote != null) {
            removeHandler.accept(selectedRemote, this::updateRemotes);
        }
    }

    private GitRemoteInfo selectedRemote() {
        int viewRow = table.getSelectedRow();
        // Returns null when nothing is selected or when the view index is outside the current row
        // count.
        if (viewRow < 0 || viewRow >= table.getRowCount()) {
            return null;
        }
        return model.remoteAt(table.convertRowIndexToModel(viewRow));
    }

    private String selectedRemoteName() {
        GitRemoteInfo selected = selectedRemote();
        // Returns an empty string rather than null, which selectRemote treats as "no previous
        // selection".
        return selected == null ? "" : selected.name();
    }

    /**
     * A null remote means add mode, and the title, button text and empty initial fields follow
     * from that. The result goes through an AtomicReference because the OK lambda needs a final
     * holder. It is read after setVisible returns, which blocks for an application-modal dialog.
     */
    private static GitRemoteUpdateRequest showEditor(Component parent, GitRemoteInfo remote) {
        AtomicReference<GitRemoteUpdateRequest> result = new AtomicReference<>();
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner,
            I18n.tr(remote == null ? "dialog.git_remote_add_title" : "dialog.git_remote_edit_title"),
            Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JTextField nameField = new JTextField(remote == null ? "" : remote.name(), 28);
        JTextField fetchUriField = new JTextField(remote == null ? "" : remote.fetchUri(), 42);
        // True while the push field should mirror the fetch field, as when adding or when the
        // remote has no distinct push URI.
        AtomicBoolean implicitPushUri = new AtomicBoolean(implicitPushUri(remote));
        // Set while the push field is being rewritten by code. setText fires a remove and then an
        // insert, and the intermediate empty text would otherwise clear the mirroring flag.
        AtomicBoolean syncingPushUri = new AtomicBoolean();
        JTextField pushUriField = new JTextField(initialPushUriText(remote), 42);
        JButton okButton = new JButton(I18n.tr(remote == null ? "button.git_remote_add" : "button.save"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));

        JPanel form = new JPanel(new GridBagLayout());
        addRow(form, 0, I18n.tr("dialog.git_remote_name"), nameField);
        addRow(form, 1, I18n.tr("dialog.git_remote_fetch_url"), fetchUriField);
        addRow(form, 2, I18n.tr("dialog.git_remote_push_url"), pushUriField);

        DocumentListener validationListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                updateButton();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                updateButton();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                updateButton();
            }

            private void updateButton() {
                // OK is enabled only while both the name and the fetch URI contain non-whitespace
                // text. The push URI is optional.
                okButton.setEnabled(validRequest(nameField, fetchUriField));
                if (implicitPushUri.get()) {
                    syncingPushUri.set(true);
                    // Copies each fetch edit into the push field while mirroring is on. Example:
                    // typing "x" into fetch also makes the push field "x".
                    pushUriField.setText(fetchUriField.getText());
                    syncingPushUri.set(false);
                }
            }
        };
        DocumentListener pushUriListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                updateImplicitState();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                updateImplicitState();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                updateImplicitState();
            }

            private void updateImplicitState() {
                // Only user edits of the push field update the flag. Example: with fetch "a",
                // typing push "b" stops mirroring, and editing it back to "a" resumes it. Clearing
                // the push field stops mirroring, because "" differs from "a".
                if (!syncingPushUri.get()) {
                    implicitPushUri.set(sameUri(fetchUriField.getText(), pushUriField.getText()));
                }
            }
        };
        nameField.getDocument().addDocumentListener(validationListener);
        fetchUriField.getDocument().addDocumentListener(validationListener);
        pushUriField.getDocument().addDocumentListener(pushUriListener);
        // Sets the initial button state, so an edit-mode form with valid values starts enabled and
        // an empty add form starts disabled.
        okButton.setEnabled(validRequest(nameField, fetchUriField));
        okButton.addActionListener(event -> {
            // Passes the remote's previous name, or an empty string when adding, together with the
            // entered name and fetch URI as typed, untrimmed.
            result.set(new GitRemoteUpdateRequest(remote == null ? "" : remote.name(),
                    nameField.getText(), fetchUriField.getText(),
                    configuredPushUri(fetchUriField.getText(), pushUriField.getText())));
            dialog.dispose();
        });
        cancelButton.addActionListener(event -> dialog.dispose());

        dialog.setContentPane(DialogUi.contentPanel(null, form, DialogUi.buttonRow(okButton, cancelButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> nameField);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // Null when the dialog closed through Cancel, Escape or the window's close button, because
        // only OK sets the result.
        return result.get();
    }

    private static void addRow(JPanel form, int row, String labelText, Component field) {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.LINE_END;
        // Every row except the first gets an 8-pixel top gap, and labels keep an 8-pixel gap to
        // their field.
        labelConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 8);
        form.add(new JLabel(labelText), labelConstraints);

        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 1;
        fieldConstraints.gridy = row;
        fieldConstraints.weightx = 1;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 0);
        form.add(field, fieldConstraints);
    }

    private static boolean validRequest(JTextField nameField, JTextField fetchUriField) {
        return nameField != null
                && fetchUriField != null
                && !nameField.getText().trim().isBlank()
                && !fetchUriField.getText().trim().isBlank();
    }

    /**
     * Also true when the stored push URI is blank; this expects pushUri() to return non-null.
     */
    private static boolean implicitPushUri(GitRemoteInfo remote) {
        return remote == null
                || remote.pushUri().isBlank()
                || sameUri(remote.fetchUri(), remote.pushUri());
    }

    private static String initialPushUriText(GitRemoteInfo remote) {
        if (remote == null) {
            return "";
        }
        // Example: fetch "git@h:r" with a blank push URI shows "git@h:r" in the push field and
        // starts mirroring. A distinct push URI is shown as stored.
        return implicitPushUri(remote) ? remote.fetchUri() : remote.pushUri();
    }

    private static String configuredPushUri(String fetchUri, String pushUri) {
        // Example: fetch "u" and push " u " yield "". Fetch "u" and push "v" yield "v". A push
        // text of "" yields "" in either branch.
        return sameUri(fetchUri, pushUri) ? "" : safeText(pushUri);
    }

    private static boolean sameUri(String first, String second) {
        // Comparison is exact after trimming and turning null into "", so case and trailing
        // slashes still count.
        return safeText(first).equals(safeText(second));
    }

    private static String safeText(String text) {
        return text == null ? "" : text.trim();
    }

    private static String branchText(GitBranchStatus branchStatus) {
        // A null status or blank branch name still produces the branch line, with an empty value.
        if (branchStatus == null || branchStatus.branchName().isBlank()) {
            return I18n.tr("dialog.git_status_branch", "");
        }
        if (branchStatus.detached()) {
            // A detached head is shown through its own message without ahead or behind counts.
            return I18n.tr("dialog.git_status_branch", I18n.tr("git.branch.detached", branchStatus.branchName()));
        }
        StringBuilder value = new StringBuilder(branchStatus.branchName());
        // Zero counts are omitted. Example: "main" with ahead 2 and behind 0 gives "main ↑2", and
        // with behind 3 as well it gives "main ↑2 ↓3".
        if (branchStatus.aheadCount() > 0) {
            value.append(' ').append(AHEAD_MARKER).append(branchStatus.aheadCount());
        }
        if (branchStatus.behindCount() > 0) {
            value.append(' ').append(BEHIND_MARKER).append(branchStatus.behindCount());
        }
        return I18n.tr("dialog.git_status_branch", value);
    }

    /**
     * Holds an immutable copy of the list. List.copyOf throws NullPointerException if the list
     * contains a null element.
     */
    private static final class RemoteTableModel extends AbstractTableModel {

        private List<GitRemoteInfo> remotes;

        private RemoteTableModel(List<GitRemoteInfo> remotes) {
            this.remotes = remotes == null ? List.of() : List.copyOf(remotes);
        }

        void setRemotes(List<GitRemoteInfo> remotes) {
            this.remotes = remotes == null ? List.of() : List.copyOf(remotes);
            // Fires a full data change, so the table rebuilds its rows and the sorter re-sorts.
            fireTableDataChanged();
        }

        GitRemoteInfo remoteAt(int row) {
            // Out-of-range rows yield null instead of throwing, and getValueAt turns that into an
            // empty cell.
            return row < 0 || row >= remotes.size() ? null : remotes.get(row);
        }

        @Override
        public int getRowCount() {
            return remotes.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case NAME_COLUMN -> I18n.tr("dialog.git_remotes_column_name");
                case FETCH_URI_COLUMN -> I18n.tr("dialog.git_remotes_column_fetch_url");
                case PUSH_URI_COLUMN -> I18n.tr("dialog.git_remotes_column_push_url");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            GitRemoteInfo remote = remoteAt(rowIndex);
            if (remote == null) {
                return "";
            }
            return switch (columnIndex) {
                case NAME_COLUMN -> remote.name();
                case FETCH_URI_COLUMN -> remote.fetchUri();
                // The push column shows effectivePushUri, not the raw pushUri that the editor
                // reads.
                case PUSH_URI_COLUMN -> remote.effectivePushUri();
                default -> "";
            };
        }
    }

    /**
     * Adds the full cell text as a tooltip, so values cut off by the column width can still be
     * read.
     */
    private static final class TooltipCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean selected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            Component component = super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
            String text = value == null ? "" : value.toString();
            if (component instanceof JLabel label) {
                // A blank value sets the tooltip to null, which shows no tooltip instead of an
                // empty one.
                label.setToolTipText(text.isBlank() ? null : text);
            }
            return component;
        }
    }
}
