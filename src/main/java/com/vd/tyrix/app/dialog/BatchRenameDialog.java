/*
 * Shows a modal Swing dialog that turns the user's rename settings into a BatchRenamePlan,
 * previews it live, and hands the plan back only when the user confirms one that can run. The
 * public show method builds every control and wires each input to a single refresh runnable. That
 * runnable rebuilds the plan from the current field values and stores it in the preview table
 * model, which the rename button later reads back. Presets are loaded from preferences into a
 * shared holder that the combo, save and delete handlers read, and that list is reloaded from
 * preferences after each save or delete. The preset-name prompt, delete confirmation and token
 * help are nested modal dialogs opened from the main one.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.BatchRenameCaseMode;
import com.vd.tyrix.operations.BatchRenameOptions;
import com.vd.tyrix.operations.BatchRenamePlan;
import com.vd.tyrix.operations.BatchRenamePreset;
import com.vd.tyrix.operations.BatchRenameSearchMode;
import com.vd.tyrix.settings.storage.BatchRenamePresetPreferences;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

/**
 * Static-only entry point with a private constructor; all state for one dialog session lives in
 * local variables of show and is captured by the listener lambdas.
 */
public final class BatchRenameDialog {
    /**
     * Preferred size of the preview scroll pane, which pack uses when sizing the dialog.
     */
    private static final Dimension PREVIEW_SIZE = new Dimension(820, 360);
    /**
     * Sentinel combo entry that stands for no selected preset; the renderer installed in
     * reloadPresetCombo shows a localized label in its place.
     */
    private static final String NO_PRESET_VALUE = "";

    private BatchRenameDialog() {
    }

    /**
     * Convenience overload that wraps a plain list of existing items in a single peer context and
     * delegates to the main show.
     */
    public static BatchRenamePlan show(Component parent, List<FileItem> sourceItems, List<FileItem> existingItems) {
        return show(parent, sourceItems, BatchRenamePlan.PeerContext.single(existingItems));
    }

    /**
     * Blocks until the dialog closes; returns null for empty or null input, Cancel, Escape or
     * window close, and otherwise the executable plan that the preview last displayed.
     */
    public static BatchRenamePlan show(
            Component parent,
            List<FileItem> sourceItems,
            BatchRenamePlan.PeerContext peerContext
    ) {
        if (sourceItems == null || sourceItems.isEmpty()) {
            return null;
        }

        // The lambdas need final holders they can still update: result is written by the rename
        // handler and read after setVisible returns, and presets is replaced after each save or
        // delete.
        AtomicReference<BatchRenamePlan> result = new AtomicReference<>();
        AtomicReference<List<BatchRenamePreset>> presets =
                new AtomicReference<>(BatchRenamePresetPreferences.getPresets());
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.batch_rename_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JTextField patternField = new JTextField("[N]", 28);
        JTextField searchField = new JTextField(16);
        JTextField replacementField = new JTextField(16);
        JCheckBox regexBox = new JCheckBox(I18n.tr("dialog.batch_rename_regex"));
        JCheckBox preserveExtensionBox = new JCheckBox(I18n.tr("dialog.batch_rename_preserve_extension"), true);
        JComboBox<BatchRenameCaseMode> caseModeCombo = caseModeCombo();
        JComboBox<String> presetCombo = new JComboBox<>();
        // The combo is filled before its action listener is attached at the
        // presetCombo.addActionListener call, so this initial selection cannot apply any preset
        // options.
        reloadPresetCombo(presetCombo, presets.get(), NO_PRESET_VALUE);
        JLabel statusLabel = new JLabel();
        PreviewTableModel tableModel = new PreviewTableModel();
        JTable previewTable = new JTable(tableModel);
        previewTable.setFillsViewportHeight(true);
        previewTable.setAutoCreateRowSorter(false);
        JButton savePresetButton = new JButton(I18n.tr("button.save"));
        JButton deletePresetButton = new JButton(I18n.tr("button.delete"));
        JButton tokenHelpButton = new JButton(I18n.tr("dialog.batch_rename_tokens_button"));
        JButton renameButton = new JButton(I18n.tr("button.rename"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));

        // Rebuilds the whole plan from the controls on every call. Status text: an executable plan
        // shows the changed count; otherwise any invalid row gives "not ready"; otherwise all rows
        // are valid but nothing would change, so "no changes" is shown.
        Runnable refreshPreview = () -> {
            BatchRenamePlan plan = BatchRenamePlan.create(
                    sourceItems,
                    peerContext,
                    readOptions(patternField, preserveExtensionBox, searchField, replacementField, regexBox, caseModeCombo)
            );
            tableModel.setPlan(plan);
            // Keeping the button disabled stops Enter from confirming a plan that cannot run,
            // because this is also the root pane's default button.
            renameButton.setEnabled(plan.executable());
            if (plan.executable()) {
                statusLabel.setText(I18n.tr("dialog.batch_rename_ready", plan.changedCount()));
            } else if (plan.rows().stream().anyMatch(row -> !row.valid())) {
                statusLabel.setText(I18n.tr("dialog.batch_rename_not_ready"));
            } else {
                statusLabel.setText(I18n.tr("dialog.batch_rename_no_changes"));
            }
        };

        // One listener is shared by the three text documents, so each keystroke recomputes the
        // full plan. A setText call can fire both a remove and an insert, which gives more than
        // one refresh.
        DocumentListener refreshDocumentListener = documentListener(refreshPreview);
        patternField.getDocument().addDocumentListener(refreshDocumentListener);
        searchField.getDocument().addDocumentListener(refreshDocumentListener);
        replacementField.getDocument().addDocumentListener(refreshDocumentListener);
        preserveExtensionBox.addActionListener(event -> refreshPreview.run());
        regexBox.addActionListener(event -> refreshPreview.run());
        caseModeCombo.addActionListener(event -> refreshPreview.run());
        // Only a selection matching a loaded preset name changes the fields; choosing the
        // no-preset entry leaves the current settings as they are.
        presetCombo.addActionListener(event -> {
            BatchRenamePreset preset = selectedPreset(presetCombo, presets.get());
            if (preset != null) {
                // Each setter inside applyOptions fires its own listener and causes intermediate
                // previews; the explicit run after it makes sure the final combined options are
                // shown.
                applyOptions(preset.options(), patternField, preserveExtensionBox, searchField, replacementField, regexBox, caseModeCombo);
                refreshPreview.run();
            }
        });
        // Saves the current settings under a name the user confirms. The prompt is pre-filled with
        // the selected preset's name or a localized default. A blank name or a cancelled prompt
        // aborts without saving.
        savePresetButton.addActionListener(event -> {
            BatchRenameOptions options = readOptions(patternField, preserveExtensionBox, searchField, replacementField, regexBox, caseModeCombo);
            String selectedName = selectedPresetName(presetCombo);
            String initialName = selectedName.isBlank()
                    ? I18n.tr("dialog.batch_rename_default_preset_name")
                    : selectedName;
            String presetName = promptPresetName(dialog, initialName);
            if (presetName == null || presetName.isBlank()) {
                return;
            }
            BatchRenamePreset preset = new BatchRenamePreset(presetName, options);
            BatchRenamePresetPreferences.savePreset(preset);
            // Re-reads the list from preferences instead of adding the preset locally, so the
            // combo shows exactly what storage now holds, whatever savePreset does with an
            // existing name.
            presets.set(BatchRenamePresetPreferences.getPresets());
            reloadPresetCombo(presetCombo, presets.get(), preset.name());
        });
        // Deletes the selected preset only after an OK confirmation, then resets the combo to the
        // no-preset entry. The fields keep their current values.
        deletePresetButton.addActionListener(event -> {
            String selectedName = selectedPresetName(presetCombo);
            if (selectedName.isBlank()) {
                return;
            }
            int answer = confirmPresetDelete(dialog, selectedName);
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
            BatchRenamePresetPreferences.deletePreset(selectedName);
            presets.set(BatchRenamePresetPreferences.getPresets());
            reloadPresetCombo(presetCombo, presets.get(), NO_PRESET_VALUE);
        });
        tokenHelpButton.addActionListener(event -> showTokenHelpDialog(dialog, patternField));
        // Uses the plan already held by the table model, so the returned plan is exactly what the
        // preview shows. The executable check guards against the button firing while no runnable
        // plan is present.
        renameButton.addActionListener(event -> {
            BatchRenamePlan candidate = tableModel.plan();
            if (candidate != null && candidate.executable()) {
                result.set(candidate);
                dialog.dispose();
            }
        });
        cancelButton.addActionListener(event -> dialog.dispose());

        JPanel controls = controlsPanel(
                presetCombo,
                savePresetButton,
                deletePresetButton,
                patternField,
                tokenHelpButton,
                searchField,
                replacementField,
                regexBox,
                caseModeCombo,
                preserveExtensionBox
        );
        // The controls go in the center of a wrapper panel that has an 8-pixel vertical gap.
        JPanel north = new JPanel(new BorderLayout(0, 8));
        north.add(controls, BorderLayout.CENTER);

        // Status text takes the remaining width, and the action buttons sit at the right edge.
        JPanel south = new JPanel(new BorderLayout(8, 0));
        south.add(statusLabel, BorderLayout.CENTER);
        south.add(DialogUi.buttonRow(renameButton, cancelButton), BorderLayout.EAST);

        JScrollPane scrollPane = new JScrollPane(previewTable);
        scrollPane.setPreferredSize(PREVIEW_SIZE);
        dialog.setContentPane(DialogUi.contentPanel(north, scrollPane, south));

        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.getRootPane().setDefaultButton(renameButton);
        // Initial keyboard focus goes to the pattern field, the most likely first edit.
        FocusSupport.installDialogFocus(dialog, () -> patternField);
        // The first preview is computed before pack so the table rows and status text are in place
        // when the dialog is sized; the Rename button's enabled state is also set here.
        refreshPreview.run();
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // For this modal dialog the call blocks until a handler or Escape disposes it. Only then
        // is result read.
        dialog.setVisible(true);
        return result.get();
    }

    /**
     * Uses a hand-built JOptionPane so the shared chrome, Escape and focus-restore helpers apply.
     * Returns the typed text, or null on Cancel, close or an uncommitted input value; a null
     * initial name becomes empty text.
     */
    private static String promptPresetName(Component parent, String initialName) {
        String effectiveInitialName = initialName == null ? "" : initialName;
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("dialog.batch_rename_preset_name"),
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION
        );
        optionPane.setWantsInput(true);
        optionPane.setInitialSelectionValue(effectiveInitialName);
        optionPane.setInputValue(effectiveInitialName);

        JDialog dialog = createOptionPaneDialog(parent, optionPane, I18n.tr("dialog.batch_rename_save_preset_title"));
        // Asks the pane to put focus on its input field once the dialog is shown, so the
        // pre-filled name can be edited right away.
        optionPane.selectInitialValue();
        dialog.setVisible(true);
        dialog.dispose();

        // Only an explicit OK counts. Cancel returns CANCEL_OPTION, and a closed window or a
        // missing value is mapped to CLOSED_OPTION by selectedOption.
        if (selectedOption(optionPane) != JOptionPane.OK_OPTION) {
            return null;
        }
        Object inputValue = optionPane.getInputValue();
        // UNINITIALIZED_VALUE is what the pane reports when no input value was committed, so it is
        // treated like a cancel.
        if (inputValue == null || inputValue == JOptionPane.UNINITIALIZED_VALUE) {
            return null;
        }
        return inputValue.toString();
    }

    /**
     * Returns OK_OPTION, CANCEL_OPTION or CLOSED_OPTION; the caller deletes only on OK_OPTION.
     */
    private static int confirmPresetDelete(Component parent, String selectedName) {
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("dialog.batch_rename_delete_preset_confirm", selectedName),
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION
        );
        JDialog dialog = createOptionPaneDialog(parent, optionPane, I18n.tr("dialog.batch_rename_delete_preset_title"));
        dialog.setVisible(true);
        dialog.dispose();
        return selectedOption(optionPane);
    }

    /**
     * Shared setup for option-pane dialogs: focus comes back to the default button, the common
     * chrome is applied, and Escape closes the dialog. It is sized and centered on the parent, but
     * the caller must still show it and dispose it.
     */
    private static JDialog createOptionPaneDialog(Component parent, JOptionPane optionPane, String title) {
        JDialog dialog = optionPane.createDialog(parent, title);
        FocusSupport.installDialogFocusRestore(dialog, () -> dialog.getRootPane().getDefaultButton());
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        return dialog;
    }

    /**
     * A pane's value is an Integer only when one of its option buttons was pressed; null, the
     * uninitialized marker, or a null pane all collapse to CLOSED_OPTION.
     */
    private static int selectedOption(JOptionPane optionPane) {
        Object value = optionPane == null ? null : optionPane.getValue();
        return value instanceof Integer selected ? selected : JOptionPane.CLOSED_OPTION;
    }

    /**
     * All three document event kinds trigger the same refresh, so inserts, removals and attribute
     * changes are handled alike.
     */
    private static DocumentListener documentListener(Runnable refreshPreview) {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                refreshPreview.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                refreshPreview.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                refreshPreview.run();
            }
        };
    }

    /**
     * Snapshot of the controls as an options value. The regex checkbox maps to REGEX or LITERAL
     * search, and a selection that is not a case mode falls back to NONE.
     */
    private static BatchRenameOptions readOptions(
            JTextField patternField,
            JCheckBox preserveExtensionBox,
            JTextField searchField,
            JTextField replacementField,
            JCheckBox regexBox,
            JComboBox<BatchRenameCaseMode> caseModeCombo
    ) {
        Object selectedCaseMode = caseModeCombo.getSelectedItem();
        return new BatchRenameOptions(
                patternField.getText(),
                preserveExtensionBox.isSelected(),
                searchField.getText(),
                replacementField.getText(),
                regexBox.isSelected() ? BatchRenameSearchMode.REGEX : BatchRenameSearchMode.LITERAL,
                selectedCaseMode instanceof BatchRenameCaseMode mode ? mode : BatchRenameCaseMode.NONE
        );
    }

    /**
     * Inverse of readOptions. Null options are replaced by the defaults, so clearing a preset
     * resets every control instead of throwing.
     */
    private static void applyOptions(
            BatchRenameOptions options,
            JTextField patternField,
            JCheckBox preserveExtensionBox,
            JTextField searchField,
            JTextField replacementField,
            JCheckBox regexBox,
            JComboBox<BatchRenameCaseMode> caseModeCombo
    ) {
        BatchRenameOptions effectiveOptions = options == null ? BatchRenameOptions.defaults() : options;
        patternField.setText(effectiveOptions.pattern());
        preserveExtensionBox.setSelected(effectiveOptions.preserveFileExtensions());
        searchField.setText(effectiveOptions.searchText());
        replacementField.setText(effectiveOptions.replacementText());
        regexBox.setSelected(effectiveOptions.searchMode() == BatchRenameSearchMode.REGEX);
        caseModeCombo.setSelectedItem(effectiveOptions.caseMode());
    }

    /**
     * Four-column grid. Row 0 holds the preset label, combo and save/delete buttons. Row 1 has the
     * pattern field across columns 1 and 2 with token help in column 3. Row 2 pairs search and
     * replacement. Row 3 pairs regex with case mode. Row 4 holds preserve-extension across all
     * four columns.
     */
    private static JPanel controlsPanel(
            JComboBox<String> presetCombo,
            JButton savePresetButton,
            JButton deletePresetButton,
            JTextField patternField,
            JButton tokenHelpButton,
            JTextField searchField,
            JTextField replacementField,
            JCheckBox regexBox,
            JComboBox<BatchRenameCaseMode> caseModeCombo,
            JCheckBox preserveExtensionBox
    ) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = constraints(0, 0);
        panel.add(new JLabel(I18n.tr("dialog.batch_rename_preset")), constraints);

        constraints = constraints(1, 0);
        // Weight plus horizontal fill let the combo absorb the extra width when the dialog is
        // resized.
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(presetCombo, constraints);

        constraints = constraints(2, 0);
        panel.add(savePresetButton, constraints);

        constraints = constraints(3, 0);
        panel.add(deletePresetButton, constraints);

        constraints = constraints(0, 1);
        panel.add(new JLabel(I18n.tr("dialog.batch_rename_pattern")), constraints);

        constraints = constraints(1, 1);
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Spanning two columns lines the pattern field up with the preset combo and the save
        // button above it.
        constraints.gridwidth = 2;
        panel.add(patternField, constraints);

        constraints = constraints(3, 1);
        panel.add(tokenHelpButton, constraints);

        constraints = constraints(0, 2);
        panel.add(new JLabel(I18n.tr("dialog.batch_rename_search")), constraints);

        constraints = constraints(1, 2);
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(searchField, constraints);

        constraints = constraints(2, 2);
        panel.add(new JLabel(I18n.tr("dialog.batch_rename_replacement")), constraints);

        constraints = constraints(3, 2);
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(replacementField, constraints);

        constraints = constraints(0, 3);
        // The regex checkbox spans the label and search columns so the case-mode pair starts in
        // column 2, under the replacement label.
        constraints.gridwidth = 2;
        panel.add(regexBox, constraints);

        constraints = constraints(2, 3);
        panel.add(new JLabel(I18n.tr("dialog.batch_rename_case_mode")), constraints);

        constraints = constraints(3, 3);
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(caseModeCombo, constraints);

        constraints = constraints(0, 4);
        constraints.gridwidth = 4;
        panel.add(preserveExtensionBox, constraints);
        return panel;
    }

    /**
     * Nested modal help window. While it is open, its token buttons insert text into the pattern
     * field, which fires the document listener, so the preview behind it updates at once.
     */
    private static void showTokenHelpDialog(Component parent, JTextField patternField) {
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.batch_rename_tokens_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());

        // No north component, the token table in the center, and a single Close button in the
        // south.
        dialog.setContentPane(DialogUi.contentPanel(null, tokenHelpPanel(patternField), DialogUi.buttonRow(closeButton)));

        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Builds the token reference as section headers and button/description rows in a two-column
     * grid. Each add method returns the next free row index, and that index is passed on to the
     * next call.
     */
    private static JPanel tokenHelpPanel(JTextField patternField) {
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JPanel tokens = new JPanel(new GridBagLayout());
        int row = 0;
        row = addTokenSection(tokens, row, "dialog.batch_rename_tokens_group_name");
        row = addTokenRow(tokens, row, "[N]", "dialog.batch_rename_tokens_name_full", patternField);
        row = addTokenRow(tokens, row, "[N#-#]", "dialog.batch_rename_tokens_name_range", patternField);
        row = addTokenRow(tokens, row, "[N#-]", "dialog.batch_rename_tokens_name_from", patternField);
        row = addTokenRow(tokens, row, "[N-#]", "dialog.batch_rename_tokens_name_to", patternField);

        row = addTokenSection(tokens, row, "dialog.batch_rename_tokens_group_extension");
        row = addTokenRow(tokens, row, "[E]", "dialog.batch_rename_tokens_extension_full", patternField);
        row = addTokenRow(tokens, row, "[E#-#]", "dialog.batch_rename_tokens_extension_range", patternField);
        row = addTokenRow(tokens, row, "[E#-]", "dialog.batch_rename_tokens_extension_from", patternField);
        row = addTokenRow(tokens, row, "[E-#]", "dialog.batch_rename_tokens_extension_to", patternField);

        row = addTokenSection(tokens, row, "dialog.batch_rename_tokens_group_counter");
        row = addTokenRow(tokens, row, "[C]", "dialog.batch_rename_tokens_counter_default", patternField);
        row = addTokenRow(tokens, row, "[C(#,#)]", "dialog.batch_rename_tokens_counter_custom", patternField);

        row = addTokenSection(tokens, row, "dialog.batch_rename_tokens_group_datetime");
        row = addTokenRow(tokens, row, "[DM(format)]", "dialog.batch_rename_tokens_date_modified", patternField);
        row = addTokenRow(tokens, row, "[TM(format)]", "dialog.batch_rename_tokens_time_modified", patternField);
        row = addTokenRow(tokens, row, "[DC(format)]", "dialog.batch_rename_tokens_date_current", patternField);
        // The returned row index is dropped because no row follows the last one.
        addTokenRow(tokens, row, "[TC(format)]", "dialog.batch_rename_tokens_time_current", patternField);

        panel.add(tokens, BorderLayout.CENTER);
        panel.add(new JLabel(I18n.tr("dialog.batch_rename_tokens_note")), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Bold header spanning both columns. Example: at row 0 the top inset is 0, so the first header
     * sits flush; later headers get a 10-pixel gap above them to separate groups.
     */
    private static int addTokenSection(JPanel panel, int row, String labelKey) {
        GridBagConstraints constraints = tokenConstraints(0, row);
        constraints.gridwidth = 2;
        constraints.insets = new Insets(row == 0 ? 0 : 10, 0, 3, 0);
        JLabel label = new JLabel(I18n.tr(labelKey));
        label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD));
        panel.add(label, constraints);
        return row + 1;
    }

    /**
     * Adds a monospaced button labeled with the literal token, which inserts that token into the
     * pattern field, and a description label that stretches across the remaining width.
     */
    private static int addTokenRow(
            JPanel panel,
            int row,
            String token,
            String descriptionKey,
            JTextField patternField
    ) {
        GridBagConstraints tokenConstraints = tokenConstraints(0, row);
        tokenConstraints.insets = new Insets(2, 0, 2, 18);
        JButton tokenButton = new JButton(token);
        tokenButton.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, tokenButton.getFont().getSize()));
        tokenButton.setMargin(new Insets(1, 6, 1, 6));
        tokenButton.addActionListener(event -> insertToken(patternField, token));
        panel.add(tokenButton, tokenConstraints);

        GridBagConstraints descriptionConstraints = tokenConstraints(1, row);
        descriptionConstraints.weightx = 1;
        descriptionConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JLabel(I18n.tr(descriptionKey)), descriptionConstraints);
        return row + 1;
    }

    /**
     * Replaces the pattern field's current selection with the token, or inserts it at the caret
     * when nothing is selected. Example: text "abc" with "b" selected (start 1, end 2) and token
     * "[E]" gives "a" + "[E]" + "c" = "a[E]c", with the caret at 1 + 3 = 4.
     */
    private static void insertToken(JTextField patternField, String token) {
        if (patternField == null || token == null || token.isEmpty()) {
            return;
        }
        // Min and max put the bounds in order whichever way the selection was made.
        int start = Math.min(patternField.getSelectionStart(), patternField.getSelectionEnd());
        int end = Math.max(patternField.getSelectionStart(), patternField.getSelectionEnd());
        String text = patternField.getText();
        String currentText = text == null ? "" : text;
        // Clamping keeps both bounds inside the text and safeEnd at or after safeStart, so the
        // substring calls cannot throw.
        int safeStart = Math.max(0, Math.min(start, currentText.length()));
        int safeEnd = Math.max(safeStart, Math.min(end, currentText.length()));
        String updatedText = currentText.substring(0, safeStart) + token + currentText.substring(safeEnd);
        // Setting the text fires the document listener, which refreshes the preview.
        patternField.setText(updatedText);
        patternField.setCaretPosition(safeStart + token.length());
    }

    /**
     * Like constraints but without default insets, so callers set spacing for headers and rows on
     * their own.
     */
    private static GridBagConstraints tokenConstraints(int x, int y) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = x;
        constraints.gridy = y;
        return constraints;
    }

    /**
     * Grid cells are left-anchored, with 6 pixels below and 8 to the right, giving even row and
     * column gaps in the controls panel.
     */
    private static GridBagConstraints constraints(int x, int y) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 6, 8);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = x;
        constraints.gridy = y;
        return constraints;
    }

    /**
     * The model holds the enum values themselves, so readOptions can read the selection back as a
     * case mode. The renderer only changes the displayed text to each mode's localized label.
     */
    private static JComboBox<BatchRenameCaseMode> caseModeCombo() {
        JComboBox<BatchRenameCaseMode> combo = new JComboBox<>(BatchRenameCaseMode.values());
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus
            ) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof BatchRenameCaseMode mode) {
                    setText(I18n.tr(mode.labelKey()));
                }
                return this;
            }
        });
        return combo;
    }

    /**
     * Replaces the whole model each time: the sentinel comes first, then preset names in the order
     * preferences returned them. A null name selects the sentinel. On this non-editable combo a
     * name not in the list does not become the selection, so the first entry, the sentinel, stays
     * selected.
     */
    private static void reloadPresetCombo(JComboBox<String> combo, List<BatchRenamePreset> presets, String selectedName) {
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        model.addElement(NO_PRESET_VALUE);
        for (BatchRenamePreset preset : presets) {
            model.addElement(preset.name());
        }
        combo.setModel(model);
        // The renderer is installed again on every reload, replacing the previous one; only the
        // sentinel's text is swapped for the localized "no preset" label.
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus
            ) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (Objects.equals(value, NO_PRESET_VALUE)) {
                    setText(I18n.tr("dialog.batch_rename_no_preset"));
                }
                return this;
            }
        });
        combo.setSelectedItem(selectedName == null ? NO_PRESET_VALUE : selectedName);
    }

    /**
     * Returns the first loaded preset whose name equals the trimmed selection exactly, case
     * included; returns null for a blank selection or a name that no longer exists.
     */
    private static BatchRenamePreset selectedPreset(JComboBox<String> combo, List<BatchRenamePreset> presets) {
        String selectedName = selectedPresetName(combo);
        if (selectedName.isBlank()) {
            return null;
        }
        return presets.stream()
                .filter(preset -> preset.name().equals(selectedName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Trims the selection and returns an empty string for anything that is not a String, so
     * callers can rely on isBlank instead of null checks.
     */
    private static String selectedPresetName(JComboBox<String> combo) {
        Object selected = combo.getSelectedItem();
        return selected instanceof String value ? value.trim() : "";
    }

    /**
     * Read-only table adapter over the current plan, with one row per plan row and columns for
     * current name, target name and status. It is also where the rename handler reads the
     * confirmed plan.
     */
    private static final class PreviewTableModel extends AbstractTableModel {
        /**
         * Headers are translated once, when the model is built.
         */
        private final String[] columns = {
                I18n.tr("dialog.batch_rename_column_original"),
                I18n.tr("dialog.batch_rename_column_new"),
                I18n.tr("dialog.batch_rename_column_status")
        };
        /**
         * Starts with an empty placeholder plan so the table can query row counts before the first
         * refresh.
         */
        private BatchRenamePlan plan = BatchRenamePlan.create(List.of(), List.of(), BatchRenameOptions.defaults());

        void setPlan(BatchRenamePlan plan) {
            // A null plan is replaced by the empty placeholder, so getRowCount and getValueAt
            // always have a plan to read. A full data-changed event is fired because the row count
            // can change on each refresh.
            this.plan = plan == null ? BatchRenamePlan.create(List.of(), List.of(), BatchRenameOptions.defaults()) : plan;
            fireTableDataChanged();
        }

        BatchRenamePlan plan() {
            return plan;
        }

        @Override
        public int getRowCount() {
            return plan.rows().size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Reads straight from the plan's row list. Column 0 is the current name, 1 the target
            // name and 2 the status.
            BatchRenamePlan.Row row = plan.rows().get(rowIndex);
            return switch (columnIndex) {
                case 0 -> row.currentName();
                case 1 -> row.targetName();
                case 2 -> row.status();
                default -> "";
            };
        }
    }
}
