/*
 * Builds and shows a modeless Swing report of a duplicate-file search, with one table row per file
 * in each group (group number, group size, path), sorted by group number. Row selection drives the
 * rest: a selection listener recomputes the selected-files summary, the trash button's enabled
 * state and the group buttons, while the rule-based select commands map the planner's file sets
 * back onto view rows in contiguous ranges. One plain-text report feeds the copy, save and print
 * actions. Opening a row, a trash action that reports success, or Close disposes the dialog.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.DuplicateSearchService;
import com.vd.tyrix.operations.DuplicateSelectionPlanner;
import com.vd.tyrix.operations.DuplicateSelectionRule;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Shows duplicate groups as a flat table.
 */
final class DuplicateResultsDialog {
    /**
     * Produces only digits and one hyphen, so the default export name holds no colons or slashes.
     */
    private static final DateTimeFormatter EXPORT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Prevents instantiation. */
    private DuplicateResultsDialog() {
    }

    /**
     * Shows the duplicate-search report.
     *
     * @param dialogService dialog service for save, confirm, and toast interactions
     * @param parent owner component
     * @param result completed duplicate-search result
     * @param dialogTitle window title
     * @param preferredContentSize optional preferred dialog size
     * @param selectionHandler callback for opening a duplicate file in the main panel
     * @param enableMoveToTrash predicate for enabling trash action on a concrete set of selected files
     * @param moveToTrashAction callback for moving selected files to trash
     */
    static void show(
            AppDialogService dialogService,
            Component parent,
            DuplicateSearchService.DuplicateSearchResult result,
            String dialogTitle,
            Dimension preferredContentSize,
            Consumer<DuplicateSearchService.DuplicateFile> selectionHandler,
            Predicate<List<DuplicateSearchService.DuplicateFile>> enableMoveToTrash,
            Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashAction
    ) {
        // Rows are built once from the result; the model keeps its own immutable copy, so the
        // table contents never change while the dialog is open.
        DuplicateTableModel tableModel = new DuplicateTableModel(rows(result));
        JTable table = new JTable(tableModel);
        // The sorter created here is a TableRowSorter, which the pattern match below depends on;
        // from now on view and model indices can differ, so every row lookup converts view rows to
        // model rows.
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setFillsViewportHeight(true);
        // Columns are addressed by model index: 0 is group, 1 is size, 2 is path, matching
        // DuplicateTableModel.getColumnName.
        table.getColumnModel().getColumn(0).setPreferredWidth(70);
        table.getColumnModel().getColumn(1).setPreferredWidth(120);
        table.getColumnModel().getColumn(1).setCellRenderer(new SizeRenderer());
        table.getColumnModel().getColumn(2).setPreferredWidth(620);
        // Sorts ascending by group number; because column 0 reports Integer.class, group 10 sorts
        // after group 9 rather than after group 1.
        if (table.getRowSorter() instanceof TableRowSorter<?> sorter) {
            sorter.toggleSortOrder(0);
        }
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only double clicks open a row; a single click just changes the selection.
                if (event.getClickCount() == 2) {
                    openSelected(table, tableModel, selectionHandler);
                }
            }
        });
        // A WHEN_FOCUSED binding is consulted before JTable's own Enter binding and before the
        // root pane's default button, so Enter opens the selected file while the table has focus
        // and presses Close elsewhere.
        table.getInputMap(JTable.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "openSelectedDuplicate");
        table.getActionMap().put("openSelectedDuplicate", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openSelected(table, tableModel, selectionHandler);
            }
        });

        Window owner = DialogUi.resolveOwner(parent);
        JScrollPane scrollPane = new JScrollPane(table);
        // A null size falls back to the dialog helper's medium size for the owner window.
        scrollPane.setPreferredSize(preferredContentSize == null
                ? DialogUi.mediumDialogSize(owner)
                : preferredContentSize);

        JLabel summaryLabel = new JLabel(summaryText(result));
        // Starts with the "nothing selected" text; it is recomputed at the first update call and
        // on every settled selection change.
        JLabel selectionSummaryLabel = new JLabel(selectionSummaryText(List.of()));
        JLabel selectionRuleLabel = new JLabel(I18n.tr("dialog.duplicates_selection_rule"));
        // Starts on KEEP_FIRST and is only read when a select command runs, so changing the rule
        // alone does not change the selection.
        JComboBox<DuplicateSelectionRule> selectionRuleBox = selectionRuleBox();
        JButton selectDuplicatesButton = new JButton(I18n.tr("button.select"));
        JButton selectCurrentGroupButton = new JButton(I18n.tr("button.select_group"));
        JButton clearCurrentGroupButton = new JButton(I18n.tr("button.clear_group_selection"));
        JButton clearSelectionButton = new JButton(I18n.tr("button.clear_selection"));
        JButton moveToTrashButton = new JButton(I18n.tr("button.move_selected_to_trash"));
        JButton copyButton = new JButton(I18n.tr("button.copy_report"));
        JButton saveButton = new JButton(I18n.tr("button.save_report"));
        // The report text is rebuilt on each click rather than cached.
        copyButton.addActionListener(event -> copyToClipboard(reportText(result)));
        saveButton.addActionListener(event -> saveReport(dialogService, table, result));
        JButton closeButton = new JButton(I18n.tr("button.close"));
        selectDuplicatesButton.addActionListener(event -> {
            // Replaces the whole selection with the files the planner marks for removal across all
            // groups under the current rule; a null result yields an empty plan, which leaves
            // nothing selected.
            selectDuplicateRows(
                    table,
                    tableModel,
                    DuplicateSelectionPlanner.filesToRemove(
                            result == null ? List.of() : result.groups(),
                            selectedSelectionRule(selectionRuleBox)
                    )
            );
            // Called explicitly because the selection listener skips events while the model is
            // adjusting.
            updateSelectionActions(table, tableModel, selectionSummaryLabel, moveToTrashButton, enableMoveToTrash);
        });
        selectCurrentGroupButton.addActionListener(event -> {
            // The focused group comes from the first selected row, or the lead index when nothing
            // is selected; with neither, the click does nothing.
            DuplicateSearchService.DuplicateGroup currentGroup = currentGroup(table, tableModel);
            if (currentGroup == null) {
                return;
            }
            // Affects only the focused group: its rows are first removed from the selection, then
            // the planner's choice for that group alone is added, leaving other groups' selections
            // as they were.
            replaceCurrentGroupSelection(
                    table,
                    tableModel,
                    Set.copyOf(currentGroup.files()),
                    DuplicateSelectionPlanner.filesToRemove(List.of(currentGroup), selectedSelectionRule(selectionRuleBox))
            );
            updateSelectionActions(table, tableModel, selectionSummaryLabel, moveToTrashButton, enableMoveToTrash);
            updateGroupActions(table, tableModel, selectCurrentGroupButton, clearCurrentGroupButton);
        });
        clearCurrentGroupButton.addActionListener(event -> {
            DuplicateSearchService.DuplicateGroup currentGroup = currentGroup(table, tableModel);
            if (currentGroup == null) {
                return;
            }
            // Deselects every row of the focused group, including files the planner would keep.
            removeDuplicateRows(table, tableModel, Set.copyOf(currentGroup.files()));
            updateSelectionActions(table, tableModel, selectionSummaryLabel, moveToTrashButton, enableMoveToTrash);
            updateGroupActions(table, tableModel, selectCurrentGroupButton, clearCurrentGroupButton);
        });
        clearSelectionButton.addActionListener(event -> table.clearSelection());
        moveToTrashButton.addActionListener(event -> {
            // With no trash action the button is hidden, but the guard also covers a direct click
            // on the action.
            if (moveToTrashAction == null) {
                return;
            }
            List<DuplicateSearchService.DuplicateFile> selectedFiles = selectedFiles(table, tableModel);
            if (selectedFiles.isEmpty()) {
                return;
            }
            // Declining the confirmation leaves both the files and the dialog untouched.
            if (!confirmMoveToTrash(dialogService, table, selectedFiles)) {
                return;
            }
            // The dialog closes only when the action reports success; on false it stays open with
            // its selection intact.
            if (!moveToTrashAction.test(selectedFiles)) {
                return;
            }
            Window window = SwingUtilities.getWindowAncestor(table);
            if (window != null) {
                window.dispose();
            }
        });
        // Must run before the first updateSelectionActions call, because that method enables the
        // button only when it is visible.
        moveToTrashButton.setVisible(moveToTrashAction != null);
        updateSelectionActions(table, tableModel, selectionSummaryLabel, moveToTrashButton, enableMoveToTrash);
        updateGroupActions(table, tableModel, selectCurrentGroupButton, clearCurrentGroupButton);

        table.getSelectionModel().addListSelectionListener(event -> {
            // Skips intermediate events from drags and from the batched range changes, so
            // summaries and sizes are summed once per settled selection.
            if (!event.getValueIsAdjusting()) {
                updateSelectionActions(table, tableModel, selectionSummaryLabel, moveToTrashButton, enableMoveToTrash);
                updateGroupActions(table, tableModel, selectCurrentGroupButton, clearCurrentGroupButton);
            }
        });

        // Modeless, so the main window stays usable while the report is open; a blank or null
        // title uses the translated default.
        JDialog dialog = new JDialog(
                owner,
                dialogTitle == null || dialogTitle.isBlank() ? I18n.tr("dialog.duplicates_title") : dialogTitle,
                Dialog.ModalityType.MODELESS
        );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Passes a condition that the table has rows and a supplier that builds the report text
        // only when it is asked for.
        DialogPrintTargets.registerTextReportIf(
                dialog,
                () -> tableModel.getRowCount() > 0,
                () -> reportText(result)
        );
        closeButton.addActionListener(event -> dialog.dispose());
        // Layout from top to bottom: the summary, selection status and rule controls stacked, then
        // the scrolling table, then the action buttons.
        dialog.setContentPane(DialogUi.contentPanel(
                stack(
                        summaryLabel,
                        selectionSummaryLabel,
                        selectionControls(
                                selectionRuleLabel,
                                selectionRuleBox,
                                selectDuplicatesButton,
                                selectCurrentGroupButton,
                                clearCurrentGroupButton,
                                clearSelectionButton
                        )
                ),
                scrollPane,
                DialogUi.buttonRow(moveToTrashButton, copyButton, saveButton, closeButton)
        ));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // The supplier hands over the table, so focus lands on the rows rather than on the first
        // button.
        FocusSupport.installDialogFocus(dialog, () -> table);
        // Makes Enter close the dialog when focus is outside the table, where the table's own
        // Enter binding does not apply.
        dialog.getRootPane().setDefaultButton(closeButton);
        // Selects the first view row, which after sorting belongs to group 1; the selection
        // listener then fills in the status label and enables the group buttons.
        if (tableModel.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
        // Packing happens before positioning so the location is computed from the final size, and
        // fitToScreen runs last to shrink the dialog if it is too large for the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /** Creates a vertical panel with small spacing for summary and status rows. */
    private static JPanel stack(Component... components) {
        // GridLayout with zero rows and one column gives one full-width row per component, with 4
        // pixels between rows; every row gets the same height.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
        if (components == null) {
            return panel;
        }
        for (Component component : components) {
            if (component != null) {
                panel.add(component);
            }
        }
        return panel;
    }

    /** Opens the selected duplicate and closes the report. */
    private static void openSelected(
            JTable table,
            DuplicateTableModel tableModel,
            Consumer<DuplicateSearchService.DuplicateFile> selectionHandler
    ) {
        // Without a selected row, a handler or a model nothing happens and the dialog stays open.
        if (table == null || tableModel == null || selectionHandler == null || table.getSelectedRow() < 0) {
            return;
        }
        // getSelectedRow returns the lowest selected view index, so with several rows selected
        // only that one is opened.
        int selectedRow = table.convertRowIndexToModel(table.getSelectedRow());
        DuplicateRow row = tableModel.rowAt(selectedRow);
        if (row != null) {
            selectionHandler.accept(row.file());
        }
        Window window = SwingUtilities.getWindowAncestor(table);
        // The dialog closes even when no row is found for the index and the handler is never
        // called.
        if (window != null) {
            window.dispose();
        }
    }

    /**
     * Builds flat rows where each duplicate file is visible in its group.
     *
     * @param result duplicate-search result
     * @return rows for the table
     */
    private static List<DuplicateRow> rows(DuplicateSearchService.DuplicateSearchResult result) {
        if (result == null) {
            return List.of();
        }
        // Flattens groups in result order; for example groups of 3 and 2 files give five rows
        // numbered 1, 1, 1, 2, 2.
        List<DuplicateRow> rows = new ArrayList<>();
        int groupNumber = 1;
        for (DuplicateSearchService.DuplicateGroup group : result.groups()) {
            for (DuplicateSearchService.DuplicateFile file : group.files()) {
                rows.add(new DuplicateRow(groupNumber, group, file));
            }
            // Numbering is by group position, so it matches the group numbers printed in the
            // report text.
            groupNumber++;
        }
        return rows;
    }

    /** Creates the row that places temporary row-selection actions above the table. */
    private static JPanel selectionControls(Component... components) {
        // Left-aligned with 8 pixels between controls and no vertical gap, so the row stays as
        // tight as the summary lines above it.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        if (components == null) {
            return panel;
        }
        for (Component component : components) {
            if (component != null) {
                panel.add(component);
            }
        }
        return panel;
    }

    /** Creates the rule selector used before an explicit selection command. */
    private static JComboBox<DuplicateSelectionRule> selectionRuleBox() {
        JComboBox<DuplicateSelectionRule> comboBox = new JComboBox<>(DuplicateSelectionRule.values());
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus
            ) {
                // The super call sets colors, font and the default text first; only the text is
                // then replaced with the translated rule label.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof DuplicateSelectionRule rule) {
                    setText(selectionRuleText(rule));
                }
                return this;
            }
        });
        comboBox.setSelectedItem(DuplicateSelectionRule.KEEP_FIRST);
        return comboBox;
    }

    /** Asks the user to confirm the batch trash action. */
    private static boolean confirmMoveToTrash(
            AppDialogService dialogService,
            Component parent,
            List<DuplicateSearchService.DuplicateFile> selectedFiles
    ) {
        // With no dialog service or no files this returns true, so the caller continues without
        // asking.
        if (dialogService == null || selectedFiles == null || selectedFiles.isEmpty()) {
            return true;
        }
        // Null entries are skipped before summing, so the byte total covers only real files.
        long totalBytes = selectedFiles.stream()
                .filter(java.util.Objects::nonNull)
                .mapToLong(DuplicateSearchService.DuplicateFile::sizeBytes)
                .sum();
        int option = dialogService.confirm(
                parent,
                I18n.tr(
                        "dialog.duplicates_trash_confirm_message",
                        selectedFiles.size(),
                        FileFormatters.formatSize(totalBytes)
                ),
                I18n.tr("dialog.duplicates_trash_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        // Closing the prompt without choosing counts as no, since only YES_OPTION confirms.
        return option == JOptionPane.YES_OPTION;
    }

    /** Saves the current duplicate report as a plain-text file. */
    private static void saveReport(
            AppDialogService dialogService,
            JTable table,
            DuplicateSearchService.DuplicateSearchResult result
    ) {
        // A null result disables saving, although an empty report could otherwise still be
        // written.
        if (dialogService == null || table == null || result == null) {
            return;
        }
        Path target = dialogService.chooseSaveTextFile(
                table,
                I18n.tr("dialog.duplicates_export_title"),
                defaultExportFileName(),
                I18n.tr("dialog.duplicates_export_filter"),
                "txt"
        );
        // A null path means the user cancelled the chooser; nothing is written and no message
        // appears.
        if (target == null) {
            return;
        }
        try {
            // Save only after the user explicitly selected the destination path.
            Files.writeString(target, reportText(result), StandardCharsets.UTF_8);
            // The short "saved" notice is anchored to the report window and names only the file,
            // not its full path.
            Window window = SwingUtilities.getWindowAncestor(table);
            if (window != null) {
                dialogService.showTransientMessage(
                        window,
                        I18n.tr("status.duplicates_report_saved", target.getFileName())
                );
            }
        } catch (IOException ex) {
            // Write failures surface as a modal error carrying the exception message; the dialog
            // stays open so the user can try another path.
            dialogService.showMessage(
                    table,
                    ex.getMessage(),
                    I18n.tr("dialog.duplicates_export_error"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /** Builds the default filename without filesystem-specific separators. */
    private static String defaultExportFileName() {
        // Uses local time, so two saves within the same second propose the same name.
        return "tyrix-duplicates-" + EXPORT_TIMESTAMP.format(LocalDateTime.now()) + ".txt";
    }

    /** Returns the selected duplicate rule with a safe fallback. */
    private static DuplicateSelectionRule selectedSelectionRule(JComboBox<DuplicateSelectionRule> comboBox) {
        Object selected = comboBox == null ? null : comboBox.getSelectedItem();
        // Anything that is not a rule, including a null combo box or an empty selection, falls
        // back to KEEP_FIRST.
        return selected instanceof DuplicateSelectionRule rule ? rule : DuplicateSelectionRule.KEEP_FIRST;
    }

    /** Returns the group of the focused table row, if any. */
    private static DuplicateSearchService.DuplicateGroup currentGroup(JTable table, DuplicateTableModel tableModel) {
        if (table == null || tableModel == null) {
            return null;
        }
        // Prefers the lowest selected row; when the selection is empty, the lead index keeps the
        // group of the row last interacted with.
        int viewRow = table.getSelectedRow();
        if (viewRow < 0) {
            viewRow = table.getSelectionModel().getLeadSelectionIndex();
        }
        if (viewRow < 0) {
            return null;
        }
        // Conversion is needed because the planner and the model work with model rows while the
        // selection holds view rows.
        int modelRow = table.convertRowIndexToModel(viewRow);
        DuplicateRow row = tableModel.rowAt(modelRow);
        return row == null ? null : row.group();
    }

    /** Enables group selection controls only when a concrete group exists. */
    private static void updateGroupActions(
            JTable table,
            DuplicateTableModel tableModel,
            JButton selectCurrentGroupButton,
            JButton clearCurrentGroupButton
    ) {
        // Both buttons share one state: either there is a focused group or there is not.
        boolean hasGroup = currentGroup(table, tableModel) != null;
        if (selectCurrentGroupButton != null) {
            selectCurrentGroupButton.setEnabled(hasGroup);
        }
        if (clearCurrentGroupButton != null) {
            clearCurrentGroupButton.setEnabled(hasGroup);
        }
    }

    /** Returns the visible label for a duplicate-selection rule. */
    private static String selectionRuleText(DuplicateSelectionRule rule) {
        // The switch has no default, so a new rule constant without a label here fails to compile
        // instead of showing a blank entry.
        return switch (rule) {
            case KEEP_NEWEST -> I18n.tr("dialog.duplicates_selection_rule_newest");
            case KEEP_OLDEST -> I18n.tr("dialog.duplicates_selection_rule_oldest");
            case KEEP_SHORTEST_PATH -> I18n.tr("dialog.duplicates_selection_rule_shortest_path");
            case KEEP_FIRST -> I18n.tr("dialog.duplicates_selection_rule_first");
        };
    }

    /** Replaces the current table selection with known duplicate rows. */
    private static void selectDuplicateRows(
            JTable table,
            DuplicateTableModel tableModel,
            Set<DuplicateSearchService.DuplicateFile> filesToRemove
    ) {
        if (table == null || tableModel == null || filesToRemove == null) {
            return;
        }
        // clearFirst is true, so rows outside the plan are deselected rather than kept.
        applyDuplicateSelection(table, tableModel, filesToRemove, true, false);
    }

    @SuppressWarnings("unused")
    private static void addDuplicateRows(
            JTable table,
            DuplicateTableModel tableModel,
            Set<DuplicateSearchService.DuplicateFile> filesToRemove
    ) {
        if (table == null || tableModel == null || filesToRemove == null) {
            return;
        }
        applyDuplicateSelection(table, tableModel, filesToRemove, false, false);
    }

    /** Replaces the selection in the focused group and selects only planned duplicate files. */
    private static void replaceCurrentGroupSelection(
            JTable table,
            DuplicateTableModel tableModel,
            Set<DuplicateSearchService.DuplicateFile> filesInGroup,
            Set<DuplicateSearchService.DuplicateFile> filesToRemove
    ) {
        if (table == null || tableModel == null || filesInGroup == null || filesToRemove == null) {
            return;
        }
        ListSelectionModel selectionModel = table.getSelectionModel();
        // Holding the adjusting flag across both passes means listeners see one settled change
        // instead of one after the removal and another after the addition.
        selectionModel.setValueIsAdjusting(true);
        try {
            // The first pass removes every row of the group from the selection; the second adds
            // back only the planned files, so group rows outside the plan end up deselected.
            applyDuplicateSelection(table, tableModel, filesInGroup, false, true);
            applyDuplicateSelection(table, tableModel, filesToRemove, false, false);
        } finally {
            selectionModel.setValueIsAdjusting(false);
        }
    }

    /** Removes known duplicate rows from the current selection. */
    private static void removeDuplicateRows(
            JTable table,
            DuplicateTableModel tableModel,
            Set<DuplicateSearchService.DuplicateFile> filesToRemove
    ) {
        if (table == null || tableModel == null || filesToRemove == null) {
            return;
        }
        // Same walk as the select commands, but removeFromSelection is true and the selection is
        // not cleared first, so rows outside the set keep their state.
        applyDuplicateSelection(table, tableModel, filesToRemove, false, true);
    }

    /** Applies selection changes as contiguous ranges instead of one event per row. */
    private static void applyDuplicateSelection(
            JTable table,
            DuplicateTableModel tableModel,
            Set<DuplicateSearchService.DuplicateFile> filesToRemove,
            boolean clearFirst,
            boolean removeFromSelection
    ) {
        if (table == null || tableModel == null || filesToRemove == null) {
            return;
        }
        ListSelectionModel selectionModel = table.getSelectionModel();
        // Only the outermost caller toggles the adjusting flag; when replaceCurrentGroupSelection
        // already holds it, this call leaves it set so the combined change settles once.
        boolean ownsAdjustingState = !selectionModel.getValueIsAdjusting();
        if (ownsAdjustingState) {
            selectionModel.setValueIsAdjusting(true);
        }
        try {
            if (clearFirst) {
                selectionModel.clearSelection();
            }
            int rangeStart = -1;
            int rangeEnd = -1;
            // Walks view rows in display order, so ranges are contiguous in the sorted view even
            // when the matching model rows are scattered.
            for (int viewRow = 0; viewRow < table.getRowCount(); viewRow++) {
                int modelRow = table.convertRowIndexToModel(viewRow);
                DuplicateRow row = tableModel.rowAt(modelRow);
                // The set is checked by file, so the same file in another group, if the result
                // contained one, would match too.
                boolean selectionMatches = row != null && filesToRemove.contains(row.file());
                if (selectionMatches) {
                    if (rangeStart < 0) {
                        rangeStart = viewRow;
                        rangeEnd = viewRow;
                    } else if (viewRow == rangeEnd + 1) {
                        rangeEnd = viewRow;
                    } else {
                        // A match after a gap closes the previous range and opens a new one at
                        // this row.
                        applySelectionRange(selectionModel, rangeStart, rangeEnd, removeFromSelection);
                        rangeStart = viewRow;
                        rangeEnd = viewRow;
                    }
                } else {
                    // A non-matching row closes any open range, so the next match starts a fresh
                    // one.
                    if (rangeStart >= 0) {
                        applySelectionRange(selectionModel, rangeStart, rangeEnd, removeFromSelection);
                        rangeStart = -1;
                        rangeEnd = -1;
                    }
                }
            }
            // A range that is still open at the last row is applied here, since no later
            // non-matching row would close it.
            if (rangeStart >= 0) {
                applySelectionRange(selectionModel, rangeStart, rangeEnd, removeFromSelection);
            }
        } finally {
            if (ownsAdjustingState) {
                selectionModel.setValueIsAdjusting(false);
            }
        }
    }

    /** Adds one contiguous range to the selection or removes it. */
    private static void applySelectionRange(
            ListSelectionModel selectionModel,
            int start,
            int end,
            boolean removeFromSelection
    ) {
        // Rejects the -1 sentinels and reversed bounds instead of passing them to the selection
        // model.
        if (selectionModel == null || start < 0 || end < start) {
            return;
        }
        if (removeFromSelection) {
            // Both calls take inclusive view-row bounds, which matches how the ranges were
            // gathered.
            selectionModel.removeSelectionInterval(start, end);
        } else {
            selectionModel.addSelectionInterval(start, end);
        }
    }

    /** Returns the currently selected concrete files for batch trash actions. */
    private static List<DuplicateSearchService.DuplicateFile> selectedFiles(JTable table, DuplicateTableModel tableModel) {
        if (table == null || tableModel == null || table.getSelectedRowCount() <= 0) {
            return List.of();
        }
        List<DuplicateSearchService.DuplicateFile> files = new ArrayList<>();
        // getSelectedRows returns view indices in ascending order, so the resulting files follow
        // the on-screen order, not group order.
        for (int viewRow : table.getSelectedRows()) {
            int modelRow = table.convertRowIndexToModel(viewRow);
            DuplicateRow row = tableModel.rowAt(modelRow);
            if (row != null && row.file() != null) {
                files.add(row.file());
            }
        }
        // Returns an immutable list, so the predicate and the trash action receive a snapshot that
        // later selection changes cannot alter.
        return List.copyOf(files);
    }

    /** Updates the batch action state from the current row selection. */
    private static void updateSelectionActions(
            JTable table,
            DuplicateTableModel tableModel,
            JLabel selectionSummaryLabel,
            JButton moveToTrashButton,
            Predicate<List<DuplicateSearchService.DuplicateFile>> enableMoveToTrash
    ) {
        // The selection is converted to files once and then reused for both the label text and the
        // predicate.
        List<DuplicateSearchService.DuplicateFile> selectedFiles = selectedFiles(table, tableModel);
        if (selectionSummaryLabel != null) {
            selectionSummaryLabel.setText(selectionSummaryText(selectedFiles));
        }
        if (moveToTrashButton != null) {
            // Three conditions must all hold: the button is shown, at least one file is selected,
            // and the predicate, when one is given, accepts that exact list.
            moveToTrashButton.setEnabled(
                    moveToTrashButton.isVisible()
                            && !selectedFiles.isEmpty()
                            && (enableMoveToTrash == null || enableMoveToTrash.test(selectedFiles))
            );
        }
    }

    /** Builds the compact duplicate-summary line. */
    private static String summaryText(DuplicateSearchService.DuplicateSearchResult result) {
        if (result == null) {
            return "";
        }
        // The base line gives group count, duplicate file count and reclaimable size; the scan
        // line adds counts of scanned files, scanned directories, candidates and hashed files.
        String base = I18n.tr(
                "dialog.duplicates_summary",
                result.duplicateGroupCount(),
                result.duplicateFileCount(),
                FileFormatters.formatSize(result.reclaimableBytes())
        );
        String scan = I18n.tr(
                "dialog.duplicates_scan_summary",
                result.scannedFiles(),
                result.scannedDirectories(),
                result.candidateFiles(),
                result.hashedFiles()
        );
        // For an incomplete search a third segment lists inaccessible directories, unreadable
        // files and skipped repeated directories, so readers can tell the result is partial.
        if (result.complete()) {
            return base + "  " + scan;
        }
        return base + "  " + scan + "  " + I18n.tr(
                "dialog.duplicates_incomplete",
                result.inaccessibleDirectories(),
                result.unreadableFiles(),
                result.skippedRepeatedDirectories()
        );
    }

    /** Builds the batch-selection status line shown above the table. */
    private static String selectionSummaryText(List<DuplicateSearchService.DuplicateFile> selectedFiles) {
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return I18n.tr("dialog.duplicates_selection_none");
        }
        // Sums the sizes of the selected files themselves; for example, two selected 4-byte files
        // give a total of 8 bytes.
        long totalBytes = selectedFiles.stream()
                .filter(java.util.Objects::nonNull)
                .mapToLong(DuplicateSearchService.DuplicateFile::sizeBytes)
                .sum();
        return I18n.tr(
                "dialog.duplicates_selection_summary",
                selectedFiles.size(),
                FileFormatters.formatSize(totalBytes)
        );
    }

    /** Builds the plain-text report used by the copy, save and print actions. */
    private static String reportText(DuplicateSearchService.DuplicateSearchResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The summary line is followed by a blank line before the first group block.
        builder.append(summaryText(result)).append(System.lineSeparator()).append(System.lineSeparator());
        int groupNumber = 1;
        for (DuplicateSearchService.DuplicateGroup group : result.groups()) {
            // Each group header carries the group number, the shared size and the file count,
            // followed by one line per file indented by two spaces.
            builder.append(I18n.tr(
                    "dialog.duplicates_report_group",
                    groupNumber,
                    FileFormatters.formatSize(group.sizeBytes()),
                    group.files().size()
            )).append(System.lineSeparator());
            for (DuplicateSearchService.DuplicateFile file : group.files()) {
                builder.append("  ").append(file.displayPath()).append(System.lineSeparator());
            }
            builder.append(System.lineSeparator());
            groupNumber++;
        }
        // trim strips the blank line left after the last group as well as any surrounding
        // whitespace.
        return builder.toString().trim();
    }

    /** Copies text to the system clipboard. */
    private static void copyToClipboard(String text) {
        // No clipboard owner is registered, so the application is not told when another program
        // replaces the contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(text == null ? "" : text),
                null
        );
    }

    /** One table row for a single duplicate file. */
    private record DuplicateRow(
            int groupIndex,
            DuplicateSearchService.DuplicateGroup group,
            DuplicateSearchService.DuplicateFile file
    ) {
    }

    /** Table model over the flat duplicate rows. */
    private static final class DuplicateTableModel extends AbstractTableModel {
        /**
         * Rows are indexed by model row; every lookup from the table goes through
         * convertRowIndexToModel first.
         */
        private final List<DuplicateRow> rows;

        private DuplicateTableModel(List<DuplicateRow> rows) {
            // The list is copied so that changes to the caller's list cannot change row indices
            // behind the table.
            this.rows = rows == null ? List.of() : List.copyOf(rows);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> I18n.tr("dialog.duplicates_column_group");
                case 1 -> I18n.tr("dialog.duplicates_column_size");
                case 2 -> I18n.tr("dialog.duplicates_column_path");
                default -> "";
            };
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return switch (columnIndex) {
                case 0 -> Integer.class;
                // Long.class lets the sorter order the size column numerically, while SizeRenderer
                // handles the readable text.
                case 1 -> Long.class;
                default -> String.class;
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            DuplicateRow row = rowAt(rowIndex);
            if (row == null) {
                return "";
            }
            return switch (columnIndex) {
                case 0 -> row.groupIndex();
                // Shows the group's size for every file row, so all rows of one group show the
                // same value.
                case 1 -> row.group().sizeBytes();
                case 2 -> row.file().displayPath();
                default -> "";
            };
        }

        private DuplicateRow rowAt(int rowIndex) {
            // Out-of-range indices yield null, which the callers turn into no action or an empty
            // cell.
            return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
        }
    }

    /** Renders byte counts as readable sizes. */
    private static final class SizeRenderer extends DefaultTableCellRenderer {
        @Override
        protected void setValue(Object value) {
            // Anything that is not a number, including null, renders as an empty cell.
            if (value instanceof Number number) {
                setText(FileFormatters.formatSize(number.longValue()));
            } else {
                setText("");
            }
            // Alignment is set on every call because one renderer instance is reused for all cells
            // in the column.
            setHorizontalAlignment(SwingConstants.TRAILING);
        }
    }
}
