/*
 * Builds and shows a modeless window with two tabs: a table of directory compare rows and a
 * preview of the sync plan derived from them. Compare rows go into DirectoryCompareTableModel,
 * which can hide equal entries. The same result goes through syncPlanForState into
 * DirectorySyncPlanTableModel, which tracks ticked planned changes by relative path and, through
 * selectedPlan, builds the reduced plan handed to the caller's predicate. Every control change
 * sends a SyncViewState snapshot to a caller-supplied sink. Presets kept in
 * DirectorySyncPresetPreferences restore direction, mode and filter. A shared AtomicBoolean stops
 * combo listeners from rebuilding the plan while combos are being set in code.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.DirectoryCompareResult;
import com.vd.tyrix.operations.DirectoryCompareRow;
import com.vd.tyrix.operations.DirectoryCompareStatus;
import com.vd.tyrix.operations.DirectoryCompareSummary;
import com.vd.tyrix.operations.DirectoryEntrySnapshot;
import com.vd.tyrix.operations.DirectorySyncAction;
import com.vd.tyrix.operations.DirectorySyncDirection;
import com.vd.tyrix.operations.DirectorySyncMode;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.operations.DirectorySyncPlanRow;
import com.vd.tyrix.operations.DirectorySyncPlanService;
import com.vd.tyrix.operations.DirectorySyncPlanSummary;
import com.vd.tyrix.operations.DirectorySyncPreset;
import com.vd.tyrix.operations.DirectorySyncPresetOptions;
import com.vd.tyrix.settings.storage.DirectorySyncPresetPreferences;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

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
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Modeless compare result viewer with a sync plan preview.
 */
final class DirectoryCompareDialog {
    /**
     * Preferred viewport size for both tables; dialog.pack() uses it to size the window before it
     * is fitted to the screen.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(860, 480);
    /**
     * Sentinel first entry of the preset combo meaning that no preset is chosen. The renderer
     * shows a translated label for it, and selectedSyncPresetName maps it to a blank name.
     */
    private static final String NO_PRESET_VALUE = "";

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private DirectoryCompareDialog() {
    }

    /**
     * With no sync handler the apply button stays disabled, because canRunSync requires a non-null
     * handler.
     */
    static void show(Component parent, DirectoryCompareResult result) {
        show(parent, result, null);
    }

    /**
     * With no recompare handler the recompare button is created disabled.
     */
    static void show(Component parent, DirectoryCompareResult result, Predicate<DirectorySyncPlan> syncPlanHandler) {
        show(parent, result, syncPlanHandler, null);
    }

    /**
     * Uses the default view state and a no-op sink, so view changes made by the user are not
     * reported anywhere.
     */
    static void show(
            Component parent,
            DirectoryCompareResult result,
            Predicate<DirectorySyncPlan> syncPlanHandler,
            Runnable recompareHandler
    ) {
        show(parent, result, syncPlanHandler, recompareHandler, SyncViewState.defaultState(), state -> {
        });
    }

    /**
     * Wires every control through lambdas that capture local state, then shows the window. The
     * sync predicate decides whether the window closes: true disposes it, false leaves it open.
     */
    static void show(
            Component parent,
            DirectoryCompareResult result,
            Predicate<DirectorySyncPlan> syncPlanHandler,
            Runnable recompareHandler,
            SyncViewState initialSyncViewState,
            Consumer<SyncViewState> syncViewStateSink
    ) {
        // A null initial state falls back to LEFT_TO_RIGHT, UPDATE, filter ALL, the differences
        // tab and only-differences on.
        SyncViewState syncViewState = initialSyncViewState == null ? SyncViewState.defaultState() : initialSyncViewState;
        // Replaces a null sink with a no-op, so the listeners below can call stateSink.accept
        // without null checks.
        Consumer<SyncViewState> stateSink = syncViewStateSink == null ? state -> {
        } : syncViewStateSink;
        // A null result yields an empty table instead of a failure; the other helpers also treat a
        // null result as empty.
        DirectoryCompareTableModel model = new DirectoryCompareTableModel(result == null ? List.of() : result.rows());
        // The model starts in only-differences mode, so this call rebuilds the rows only when the
        // saved state says false.
        model.setOnlyDifferences(syncViewState.onlyDifferences());
        JTable table = new JTable(model);
        // Sorting stays off because selected view indexes from getSelectedRow are passed straight
        // to the model's rowAt. That lookup is correct only while view order and model order are
        // the same.
        table.setAutoCreateRowSorter(false);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // compareRowDetailText(null) returns an empty string, so the label starts empty and hidden
        // until a conflict or inaccessible row is selected.
        JLabel compareDetailLabel = new JLabel(compareRowDetailText(null));
        compareDetailLabel.setVisible(false);
        JCheckBox onlyDifferences = new JCheckBox(
                I18n.tr("dialog.directory_compare_only_differences"),
                syncViewState.onlyDifferences()
        );
        onlyDifferences.setToolTipText(null);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(PREFERRED_SIZE);
        // Ignores intermediate events while a selection drag is in progress and refreshes the
        // detail once the selection settles.
        table.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateCompareDetail(model, compareDetailLabel, table);
            }
        });

        JPanel comparePanel = new JPanel(new BorderLayout(0, 8));
        comparePanel.add(onlyDifferences, BorderLayout.NORTH);
        comparePanel.add(scrollPane, BorderLayout.CENTER);
        comparePanel.add(compareDetailLabel, BorderLayout.SOUTH);

        // One service instance serves both the initial plan and every rebuild triggered by the
        // direction and mode combos.
        DirectorySyncPlanService syncPlanService = new DirectorySyncPlanService();
        // Only direction and mode shape the plan. The filter in the state affects just which rows
        // the table model shows.
        DirectorySyncPlan initialPlan = syncPlanForState(syncPlanService, result, syncViewState);
        DirectorySyncPlanTableModel syncPlanModel = new DirectorySyncPlanTableModel(initialPlan);
        // The constructor already filtered with ALL, so this rebuilds the visible rows only when
        // the saved filter differs.
        syncPlanModel.setFilter(syncViewState.filter());
        JButton syncButton = new JButton(I18n.tr("dialog.directory_sync_apply"));
        // setPlan ticks every planned change, so the button starts enabled whenever a handler
        // exists and the plan has at least one planned change.
        syncButton.setEnabled(canRunSync(syncPlanModel.selectedPlan(), syncPlanHandler));

        JTable syncPlanTable = new JTable(syncPlanModel);
        syncPlanTable.setAutoCreateRowSorter(false);
        syncPlanTable.setFillsViewportHeight(true);
        syncPlanTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane syncPlanScrollPane = new JScrollPane(syncPlanTable);
        syncPlanScrollPane.setPreferredSize(PREFERRED_SIZE);

        JTabbedPane tabs = new JTabbedPane();
        // The summary label contrasts ticked counts with whole-plan counts from the start, before
        // any model event fires.
        JLabel syncPlanSummaryLabel = new JLabel(syncPlanSummaryText(initialPlan, syncPlanModel.selectedPlan()));
        JLabel syncPlanDetailLabel = new JLabel(syncPlanDetailText(initialPlan, null));
        // With no row selected the detail text is only the plan-wide conflict hint, so the label
        // starts hidden when the plan has no conflicts.
        syncPlanDetailLabel.setVisible(!syncPlanDetailLabel.getText().isBlank());
        JButton selectVisibleButton = new JButton(I18n.tr("dialog.directory_sync_select_visible"));
        JButton deselectVisibleButton = new JButton(I18n.tr("dialog.directory_sync_deselect_visible"));
        // Both bulk buttons act only on rows visible under the current filter; hidden rows keep
        // their tick state.
        selectVisibleButton.addActionListener(event -> syncPlanModel.setVisiblePlannedRowsSelected(true));
        deselectVisibleButton.addActionListener(event -> syncPlanModel.setVisiblePlannedRowsSelected(false));
        // Every model event (a tick toggle, a bulk change, a filter change or a plan replacement)
        // refreshes the summary, the apply button, both bulk buttons and the detail label, so they
        // never show a stale selection.
        syncPlanModel.addTableModelListener(event -> {
            updateSyncPlanState(syncPlanModel, syncPlanSummaryLabel, syncButton, syncPlanHandler);
            updateSyncPlanSelectionButtons(syncPlanModel, selectVisibleButton, deselectVisibleButton);
            updateSyncPlanDetail(syncPlanModel, syncPlanDetailLabel, syncPlanTable);
        });
        // Keeps the detail label in step with the selected plan row, showing conflict or deletion
        // text for that row.
        syncPlanTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateSyncPlanDetail(syncPlanModel, syncPlanDetailLabel, syncPlanTable);
            }
        });

        // The items are records, so they compare equal by direction. This lets setSelectedItem
        // match a freshly built DirectionOption against the entries in the combo.
        JComboBox<DirectionOption> directionBox = new JComboBox<>(new DirectionOption[]{
                new DirectionOption(DirectorySyncDirection.LEFT_TO_RIGHT),
                new DirectionOption(DirectorySyncDirection.RIGHT_TO_LEFT)
        });
        // JComboBox selects the equal entry. A direction matching neither option leaves the first
        // entry, LEFT_TO_RIGHT, selected.
        directionBox.setSelectedItem(new DirectionOption(syncViewState.direction()));
        directionBox.setToolTipText(null);
        JComboBox<ModeOption> modeBox = new JComboBox<>(new ModeOption[]{
                new ModeOption(DirectorySyncMode.UPDATE),
                new ModeOption(DirectorySyncMode.MIRROR)
        });
        // Mode matching works the same way; an unmatched mode leaves UPDATE selected.
        modeBox.setSelectedItem(new ModeOption(syncViewState.mode()));
        modeBox.setToolTipText(null);

        // The combo holds the enum constants themselves, and their toString supplies the
        // translated labels.
        JComboBox<SyncPlanFilterOption> syncPlanFilterBox = new JComboBox<>(SyncPlanFilterOption.values());
        syncPlanFilterBox.setSelectedItem(syncViewState.filter());
        syncPlanFilterBox.setToolTipText(null);
        // A mutable holder the lambdas can capture. Save and delete replace its list with a fresh
        // read from preferences.
        AtomicReference<List<DirectorySyncPreset>> syncPresets = new AtomicReference<>(DirectorySyncPresetPreferences.getPresets());
        // Set while combos are changed in code so their action listeners skip the rebuild that
        // user input would trigger.
        AtomicBoolean loadingSyncPreset = new AtomicBoolean(false);
        JComboBox<String> syncPresetCombo = new JComboBox<>();
        JButton saveSyncPresetButton = new JButton(I18n.tr("button.save"));
        JButton deleteSyncPresetButton = new JButton(I18n.tr("button.delete"));
        // The initial load selects the sentinel, so no preset is applied when the window opens.
        reloadSyncPresetCombo(syncPresetCombo, syncPresets.get(), NO_PRESET_VALUE, loadingSyncPreset);

        // Rebuilds the plan from the direction and mode combos. The model filter follows the filter
        // combo, and the plan reset re-ticks every planned change. State goes to the
        // sink last so it reflects the finished update.
        Runnable updatePlanFromControls = () -> {
            // A null selection becomes a null field, which the SyncViewState compact constructor
            // replaces with its default.
            DirectionOption selectedOption = (DirectionOption) directionBox.getSelectedItem();
            ModeOption selectedMode = (ModeOption) modeBox.getSelectedItem();
            DirectorySyncPlan plan = syncPlanForState(
                    syncPlanService,
                    result,
                    new SyncViewState(
                            selectedOption == null ? null : selectedOption.direction(),
                            selectedMode == null ? null : selectedMode.mode(),
                            (SyncPlanFilterOption) syncPlanFilterBox.getSelectedItem()
                    )
            );
            // Setting the filter before the plan means setPlan filters the new rows once with the
            // current choice.
            syncPlanModel.setFilter((SyncPlanFilterOption) syncPlanFilterBox.getSelectedItem());
            // Replacing the plan discards earlier ticks and ticks every planned change of the new
            // plan again.
            syncPlanModel.setPlan(plan);
            updateSyncPlanState(syncPlanModel, syncPlanSummaryLabel, syncButton, syncPlanHandler);
            // setPlan fires a full data change, which makes JTable clear its selection. Selecting
            // the first row again gives the detail label a row to describe.
            selectFirstRow(syncPlanTable);
            updateSyncPlanDetail(syncPlanModel, syncPlanDetailLabel, syncPlanTable);
            // Reports the state only after the plan, table and labels are updated, so a sink
            // reading the state sees the finished view.
            stateSink.accept(currentSyncViewState(directionBox, modeBox, syncPlanFilterBox, tabs, onlyDifferences));
        };
        // A change made while a preset or the preset list is being loaded is skipped.
        // applySyncPresetOptions runs one rebuild itself after setting all combos.
        directionBox.addActionListener(event -> {
            if (!loadingSyncPreset.get()) {
                updatePlanFromControls.run();
            }
        });
        modeBox.addActionListener(event -> {
            if (!loadingSyncPreset.get()) {
                updatePlanFromControls.run();
            }
        });
        // A filter change only re-filters the visible rows. The plan and the ticks stay, because
        // setFilter never touches the tick set.
        syncPlanFilterBox.addActionListener(event -> {
            if (loadingSyncPreset.get()) {
                return;
            }
            SyncPlanFilterOption selectedFilter = (SyncPlanFilterOption) syncPlanFilterBox.getSelectedItem();
            // A null selection counts as ALL, matching the model's own null handling.
            syncPlanModel.setFilter(selectedFilter == null ? SyncPlanFilterOption.ALL : selectedFilter);
            selectFirstRow(syncPlanTable);
            updateSyncPlanDetail(syncPlanModel, syncPlanDetailLabel, syncPlanTable);
            stateSink.accept(currentSyncViewState(directionBox, modeBox, syncPlanFilterBox, tabs, onlyDifferences));
        });
        // Picking the sentinel resolves to a null preset, which leaves the controls untouched but
        // still refreshes the delete button.
        syncPresetCombo.addActionListener(event -> {
            if (loadingSyncPreset.get()) {
                return;
            }
            DirectorySyncPreset preset = selectedSyncPreset(syncPresetCombo, syncPresets.get());
            updateSyncPresetButtonState(syncPresetCombo, syncPresets.get(), deleteSyncPresetButton);
            if (preset != null) {
                // Sets direction, mode and filter with the guard raised, then runs a single
                // rebuild instead of one per combo.
                applySyncPresetOptions(
                        preset.options(),
                        directionBox,
                        modeBox,
                        syncPlanFilterBox,
                        loadingSyncPreset,
                        updatePlanFromControls
                );
            }
        });
        // The preset options are read from the combos when the button is clicked, because the
        // lambda evaluates its arguments on each click.
        saveSyncPresetButton.addActionListener(event -> saveCurrentSyncPreset(
                dialogParent(syncPlanTable),
                syncPresetCombo,
                syncPresets,
                currentSyncPresetOptions(directionBox, modeBox, syncPlanFilterBox),
                loadingSyncPreset,
                deleteSyncPresetButton
        ));
        // Deletion asks for confirmation and then reloads the list, leaving the sentinel selected.
        deleteSyncPresetButton.addActionListener(event -> deleteSelectedSyncPreset(
                dialogParent(syncPlanTable),
                syncPresetCombo,
                syncPresets,
                loadingSyncPreset,
                deleteSyncPresetButton
        ));
        // The sentinel is selected at this point, so the delete button starts disabled.
        updateSyncPresetButtonState(syncPresetCombo, syncPresets.get(), deleteSyncPresetButton);
        // Swapping the row set fires a full data change that clears the selection. The first row
        // is selected again before the detail label is refreshed.
        onlyDifferences.addActionListener(event -> {
            model.setOnlyDifferences(onlyDifferences.isSelected());
            selectFirstRow(table);
            updateCompareDetail(model, compareDetailLabel, table);
            stateSink.accept(currentSyncViewState(directionBox, modeBox, syncPlanFilterBox, tabs, onlyDifferences));
        });

        JPanel directionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        directionPanel.add(new JLabel(I18n.tr("dialog.directory_sync_direction")));
        directionPanel.add(directionBox);
        directionPanel.add(new JLabel(I18n.tr("dialog.directory_sync_mode")));
        directionPanel.add(modeBox);
        directionPanel.add(new JLabel(I18n.tr("dialog.directory_sync_filter")));
        directionPanel.add(syncPlanFilterBox);
        directionPanel.add(selectVisibleButton);
        directionPanel.add(deselectVisibleButton);
        // Sets the initial enabled state; the model listener handles only later events.
        updateSyncPlanSelectionButtons(syncPlanModel, selectVisibleButton, deselectVisibleButton);
        JPanel syncPresetPanel = syncPresetPanel(syncPresetCombo, saveSyncPresetButton, deleteSyncPresetButton);
        JPanel syncControlPanel = new JPanel(new BorderLayout(0, 6));
        syncControlPanel.add(syncPresetPanel, BorderLayout.NORTH);
        syncControlPanel.add(directionPanel, BorderLayout.CENTER);

        JPanel syncPlanHeader = new JPanel(new BorderLayout(0, 8));
        syncPlanHeader.add(syncControlPanel, BorderLayout.NORTH);
        syncPlanHeader.add(syncPlanSummaryLabel, BorderLayout.CENTER);
        syncPlanHeader.add(syncPlanDetailLabel, BorderLayout.SOUTH);

        JPanel syncPlanPanel = new JPanel(new BorderLayout(0, 8));
        syncPlanPanel.add(syncPlanHeader, BorderLayout.NORTH);
        syncPlanPanel.add(syncPlanScrollPane, BorderLayout.CENTER);
        tabs.addTab(I18n.tr("dialog.directory_compare_tab_results"), comparePanel);
        tabs.addTab(I18n.tr("dialog.directory_compare_tab_sync_plan"), syncPlanPanel);
        // Restores the saved tab. SyncResultTab indexes must match the addTab order above: 0 is
        // results, 1 is the sync plan.
        tabs.setSelectedIndex(syncViewState.activeTab().tabIndex());
        // A tab switch reports the new state and moves focus to the table of the tab that is now
        // showing.
        tabs.addChangeListener(event -> {
            stateSink.accept(currentSyncViewState(directionBox, modeBox, syncPlanFilterBox, tabs, onlyDifferences));
            FocusSupport.requestFocusLater(() -> focusOwnerForSelectedTab(tabs, table, syncPlanTable));
        });

        JLabel summaryLabel = new JLabel(summaryText(result));

        JPanel header = new JPanel(new BorderLayout(0, 8));
        header.add(new JLabel(rootText(result)), BorderLayout.NORTH);
        header.add(summaryLabel, BorderLayout.CENTER);

        // Modeless, so the owner window stays usable while the results are open.
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.directory_compare_title"), Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JButton recompareButton = new JButton(I18n.tr("dialog.directory_compare_recompare"));
        // Disabled without a handler; the listener checks again so a click does nothing in that
        // case.
        recompareButton.setEnabled(recompareHandler != null);
        recompareButton.addActionListener(event -> {
            if (recompareHandler == null) {
                return;
            }
            // Saves the view before disposing, so the recompare run can reopen with the same tab,
            // filter and options. The handler runs only after this window is gone.
            stateSink.accept(currentSyncViewState(directionBox, modeBox, syncPlanFilterBox, tabs, onlyDifferences));
            dialog.dispose();
            recompareHandler.run();
        });
        JButton copyReportButton = new JButton(I18n.tr("dialog.directory_compare_copy_report"));
        copyReportButton.addActionListener(event -> copyReportToClipboard(result));
        // Printing uses the same text as the clipboard copy. It is built through a supplier, so
        // the text is produced when printing is requested.
        DialogPrintTargets.registerTextReport(dialog, () -> reportText(result));
        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());
        // Sends the state before calling the handler. The handler receives only the ticked subset
        // of the plan, and a false return keeps the window open.
        syncButton.addActionListener(event -> {
            stateSink.accept(currentSyncViewState(directionBox, modeBox, syncPlanFilterBox, tabs, onlyDifferences));
            if (syncPlanHandler != null && syncPlanHandler.test(syncPlanModel.selectedPlan())) {
                dialog.dispose();
            }
        });

        dialog.setContentPane(DialogUi.contentPanel(
                header,
                tabs,
                DialogUi.buttonRow(recompareButton, copyReportButton, syncButton, closeButton)
        ));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> focusOwnerForSelectedTab(tabs, table, syncPlanTable));
        // Selecting the first rows fires the selection listeners, which fill both detail labels.
        selectFirstRow(table);
        selectFirstRow(syncPlanTable);
        // Covers an empty sync plan table, where no selection event fires and the plan-wide
        // conflict hint would otherwise be missing.
        updateSyncPlanDetail(syncPlanModel, syncPlanDetailLabel, syncPlanTable);
        // Packs first so the size is known before the window is centred on the parent and fitted
        // to the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Does nothing for a null or empty table, which leaves nothing selected.
     */
    private static void selectFirstRow(JTable table) {
        if (table != null && table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Returns an empty string for a null result, and a missing root shows as an empty path.
     */
    private static String rootText(DirectoryCompareResult result) {
        if (result == null) {
            return "";
        }
        return I18n.tr(
                "dialog.directory_compare_roots",
                result.leftRoot() == null ? "" : result.leftRoot().displayPath(),
                result.rightRoot() == null ? "" : result.rightRoot().displayPath()
        );
    }

    /**
     * A null result formats with an all-zero summary, so the message still renders with its seven
     * counts.
     */
    private static String summaryText(DirectoryCompareResult result) {
        DirectoryCompareSummary summary = result == null
                ? new DirectoryCompareSummary(0, 0, 0, 0, 0, 0, 0, 0)
                : result.summary();
        return I18n.tr(
                "dialog.directory_compare_summary",
                summary.differences(),
                summary.onlyLeft(),
                summary.onlyRight(),
                summary.different(),
                summary.typeConflicts(),
                summary.inaccessible(),
                summary.equal()
        );
    }

    /**
     * Ticked planned changes and ticked deletions come from the selected subset; the total
     * planned, skipped, conflict and inaccessible counts come from the full plan. For example,
     * with 5 planned changes and 2 of them unticked, the first two values read 3 and 5.
     */
    private static String syncPlanSummaryText(DirectorySyncPlan plan, DirectorySyncPlan selectedPlan) {
        DirectorySyncPlanSummary fullSummary = plan == null
                ? new DirectorySyncPlanSummary(0, 0, 0, 0, 0)
                : plan.summary();
        DirectorySyncPlanSummary selectedSummary = selectedPlan == null
                ? new DirectorySyncPlanSummary(0, 0, 0, 0, 0)
                : selectedPlan.summary();
        return I18n.tr(
                "dialog.directory_sync_plan_selection_summary",
                selectedSummary.plannedChanges(),
                fullSummary.plannedChanges(),
                fullSummary.skipped(),
                fullSummary.conflicts(),
                fullSummary.inaccessible(),
                selectedSummary.deletions()
        );
    }

    /**
     * Writes the title, roots, summary, a blank line, a tab-separated header of seven columns (the
     * six table columns plus a detail column), then one line per compare row. Every row is written
     * regardless of the only-differences checkbox, and the final line separator is stripped.
     */
    static String reportText(DirectoryCompareResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        report.append(I18n.tr("dialog.directory_compare_title")).append(System.lineSeparator());
        report.append(rootText(result)).append(System.lineSeparator());
        report.append(summaryText(result)).append(System.lineSeparator()).append(System.lineSeparator());
        report.append(String.join("\t",
                I18n.tr("dialog.directory_compare_column_status"),
                I18n.tr("dialog.directory_compare_column_path"),
                I18n.tr("dialog.directory_compare_column_left_size"),
                I18n.tr("dialog.directory_compare_column_right_size"),
                I18n.tr("dialog.directory_compare_column_left_modified"),
                I18n.tr("dialog.directory_compare_column_right_modified"),
                I18n.tr("dialog.directory_compare_column_detail")
        )).append(System.lineSeparator());
        for (DirectoryCompareRow row : result.rows()) {
            report.append(DirectoryCompareTableModel.statusText(row.status())).append('\t')
                    .append(row.relativePath()).append('\t')
                    .append(DirectoryCompareTableModel.sizeText(row.left())).append('\t')
                    .append(DirectoryCompareTableModel.sizeText(row.right())).append('\t')
                    .append(DirectoryCompareTableModel.modifiedText(row.left())).append('\t')
                    .append(DirectoryCompareTableModel.modifiedText(row.right())).append('\t')
                    .append(compareRowDetailText(row)).append(System.lineSeparator());
        }
        return report.toString().stripTrailing();
    }

    /**
     * A blank report, as produced for a null result, leaves the clipboard untouched. The null
     * owner means no callback runs when the clipboard content is replaced.
     */
    private static void copyReportToClipboard(DirectoryCompareResult result) {
        String report = reportText(result);
        if (report.isBlank()) {
            return;
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(report), null);
    }

    private static JPanel syncPresetPanel(
            JComboBox<String> presetCombo,
            JButton savePresetButton,
            JButton deletePresetButton
    ) {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.add(new JLabel(I18n.tr("dialog.directory_sync_preset")), BorderLayout.WEST);
        panel.add(presetCombo, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttons.add(savePresetButton);
        buttons.add(deletePresetButton);
        panel.add(buttons, BorderLayout.EAST);
        return panel;
    }

    /**
     * Prefills the prompt with the selected preset's name, or with a translated default name, and
     * stores the current options under the entered name.
     */
    private static void saveCurrentSyncPreset(
            Component parent,
            JComboBox<String> presetCombo,
            AtomicReference<List<DirectorySyncPreset>> presets,
            DirectorySyncPresetOptions options,
            AtomicBoolean loadingPreset,
            JButton deletePresetButton
    ) {
        String initialName = selectedSyncPresetName(presetCombo);
        if (initialName.isBlank()) {
            initialName = I18n.tr("dialog.directory_sync_default_preset_name");
        }
        String presetName = promptSyncPresetName(parent, initialName);
        // Cancelling or entering only whitespace aborts without writing anything.
        if (presetName == null || presetName.isBlank()) {
            return;
        }
        DirectorySyncPreset preset = new DirectorySyncPreset(presetName, options);
        DirectorySyncPresetPreferences.savePreset(preset);
        // Reloads the list from preferences instead of editing the local list, so the combo shows
        // what was actually stored.
        presets.set(DirectorySyncPresetPreferences.getPresets());
        // Runs under the guard and selects the saved name, so the selection does not re-apply
        // options that already match the controls.
        reloadSyncPresetCombo(presetCombo, presets.get(), preset.name(), loadingPreset);
        updateSyncPresetButtonState(presetCombo, presets.get(), deletePresetButton);
    }

    private static void deleteSelectedSyncPreset(
            Component parent,
            JComboBox<String> presetCombo,
            AtomicReference<List<DirectorySyncPreset>> presets,
            AtomicBoolean loadingPreset,
            JButton deletePresetButton
    ) {
        String selectedName = selectedSyncPresetName(presetCombo);
        // With the sentinel selected there is nothing to delete.
        if (selectedName.isBlank()) {
            return;
        }
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("dialog.directory_sync_delete_preset_confirm", selectedName),
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION
        );
        // The option pane dialog is modal, so setVisible blocks until the user answers; the chosen
        // value is read after it returns.
        JDialog dialog = createOptionPaneDialog(parent, optionPane, I18n.tr("dialog.directory_sync_delete_preset_title"));
        dialog.setVisible(true);
        dialog.dispose();
        // Closing the window or choosing Cancel counts as not confirmed, because selectedOption
        // maps anything else to CLOSED_OPTION.
        if (selectedOption(optionPane) != JOptionPane.OK_OPTION) {
            return;
        }
        DirectorySyncPresetPreferences.deletePreset(selectedName);
        presets.set(DirectorySyncPresetPreferences.getPresets());
        reloadSyncPresetCombo(presetCombo, presets.get(), NO_PRESET_VALUE, loadingPreset);
        updateSyncPresetButtonState(presetCombo, presets.get(), deletePresetButton);
    }

    /**
     * Returns the trimmed input, or null when the user cancels, closes the prompt or never commits
     * a value.
     */
    private static String promptSyncPresetName(Component parent, String initialName) {
        String effectiveInitialName = initialName == null ? "" : initialName;
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("dialog.directory_sync_preset_name"),
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION
        );
        // Input mode adds a text field, which the initial selection and input value prefill with
        // the suggested name.
        optionPane.setWantsInput(true);
        optionPane.setInitialSelectionValue(effectiveInitialName);
        optionPane.setInputValue(effectiveInitialName);
        JDialog dialog = createOptionPaneDialog(parent, optionPane, I18n.tr("dialog.directory_sync_save_preset_title"));
        // Called after the dialog exists, so the initial value is selected inside the created
        // dialog.
        optionPane.selectInitialValue();
        dialog.setVisible(true);
        dialog.dispose();
        if (selectedOption(optionPane) != JOptionPane.OK_OPTION) {
            return null;
        }
        Object inputValue = optionPane.getInputValue();
        // getInputValue can return the UNINITIALIZED_VALUE sentinel when no input was committed;
        // that case is treated like a cancel.
        return inputValue == null || inputValue == JOptionPane.UNINITIALIZED_VALUE
                ? null
                : inputValue.toString().trim();
    }

    /**
     * A null options object falls back to the defaults. The guard stays raised while all three
     * combos change, and the finally block lowers it even if a selection throws. A single rebuild
     * follows.
     */
    private static void applySyncPresetOptions(
            DirectorySyncPresetOptions options,
            JComboBox<DirectionOption> directionBox,
            JComboBox<ModeOption> modeBox,
            JComboBox<SyncPlanFilterOption> filterBox,
            AtomicBoolean loadingPreset,
            Runnable updatePlanFromControls
    ) {
        DirectorySyncPresetOptions safeOptions = options == null ? DirectorySyncPresetOptions.defaults() : options;
        loadingPreset.set(true);
        try {
            if (directionBox != null) {
                directionBox.setSelectedItem(new DirectionOption(safeOptions.direction()));
            }
            if (modeBox != null) {
                modeBox.setSelectedItem(new ModeOption(safeOptions.mode()));
            }
            if (filterBox != null) {
                // A blank or unknown filter name falls back to ALL through syncPlanFilterOption.
                filterBox.setSelectedItem(syncPlanFilterOption(safeOptions.filterName()));
            }
        } finally {
            loadingPreset.set(false);
        }
        if (updatePlanFromControls != null) {
            updatePlanFromControls.run();
        }
    }

    /**
     * The filter is stored by enum constant name rather than by its translated label, so it
     * survives a change of language and maps back through valueOf.
     */
    private static DirectorySyncPresetOptions currentSyncPresetOptions(
            JComboBox<DirectionOption> directionBox,
            JComboBox<ModeOption> modeBox,
            JComboBox<SyncPlanFilterOption> filterBox
    ) {
        DirectionOption selectedDirection = directionBox == null ? null : (DirectionOption) directionBox.getSelectedItem();
        ModeOption selectedMode = modeBox == null ? null : (ModeOption) modeBox.getSelectedItem();
        SyncPlanFilterOption selectedFilter = filterBox == null ? null : (SyncPlanFilterOption) filterBox.getSelectedItem();
        return new DirectorySyncPresetOptions(
                selectedDirection == null ? null : selectedDirection.direction(),
                selectedMode == null ? null : selectedMode.mode(),
                selectedFilter == null ? "" : selectedFilter.name()
        );
    }

    /**
     * Rebuilds the combo model with the sentinel first and the preset names after it in list
     * order. Replacing the model and setting the selection both fire action events, which the
     * guard suppresses.
     */
    private static void reloadSyncPresetCombo(
            JComboBox<String> combo,
            List<DirectorySyncPreset> presets,
            String selectedName,
            AtomicBoolean loadingPreset
    ) {
        if (combo == null) {
            return;
        }
        loadingPreset.set(true);
        try {
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
            model.addElement(NO_PRESET_VALUE);
            if (presets != null) {
                for (DirectorySyncPreset preset : presets) {
                    model.addElement(preset.name());
                }
            }
            combo.setModel(model);
            // The renderer shows the sentinel as translated text and every other entry as its
            // name.
            combo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(
                        JList<?> list,
                        Object value,
                        int index,
                        boolean isSelected,
                        boolean cellHasFocus
                ) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setText(Objects.equals(value, NO_PRESET_VALUE)
                            ? I18n.tr("dialog.directory_sync_no_preset")
                            : String.valueOf(value));
                    return this;
                }
            });
            // A name missing from the new model leaves the model's first element, the sentinel,
            // selected, because a non-editable combo ignores unknown items.
            combo.setSelectedItem(selectedName == null || selectedName.isBlank() ? NO_PRESET_VALUE : selectedName);
        } finally {
            loadingPreset.set(false);
        }
    }

    /**
     * Looks presets up by exact name; when names repeat, the first match in list order wins.
     */
    private static DirectorySyncPreset selectedSyncPreset(JComboBox<String> combo, List<DirectorySyncPreset> presets) {
        String selectedName = selectedSyncPresetName(combo);
        if (selectedName.isBlank() || presets == null) {
            return null;
        }
        return presets.stream()
                .filter(preset -> preset.name().equals(selectedName))
                .findFirst()
                .orElse(null);
    }

    /**
     * The name is trimmed; a non-String selection or the sentinel yields an empty string.
     */
    private static String selectedSyncPresetName(JComboBox<String> combo) {
        Object selected = combo == null ? null : combo.getSelectedItem();
        String selectedName = selected instanceof String value ? value.trim() : "";
        return NO_PRESET_VALUE.equals(selectedName) ? "" : selectedName;
    }

    /**
     * Delete is enabled only when the selected name resolves to a stored preset.
     */
    private static void updateSyncPresetButtonState(
            JComboBox<String> presetCombo,
            List<DirectorySyncPreset> presets,
            JButton deletePresetButton
    ) {
        if (deletePresetButton != null) {
            deletePresetButton.setEnabled(selectedSyncPreset(presetCombo, presets) != null);
        }
    }

    /**
     * Falls back to ALL for blank names and for names that are not constants. For example, "
     * DELETIONS " trims to DELETIONS, while "deletions" fails the case-sensitive valueOf and
     * becomes ALL.
     */
    private static SyncPlanFilterOption syncPlanFilterOption(String name) {
        if (name == null || name.isBlank()) {
            return SyncPlanFilterOption.ALL;
        }
        try {
            return SyncPlanFilterOption.valueOf(name.trim());
        } catch (IllegalArgumentException ex) {
            return SyncPlanFilterOption.ALL;
        }
    }

    /**
     * Resolves the window that holds the component so option dialogs are owned by and centred over
     * it.
     */
    private static Component dialogParent(Component component) {
        return component == null ? null : SwingUtilities.getWindowAncestor(component);
    }

    /**
     * Applies the shared chrome and Escape handling, then packs again before positioning so the
     * size matches the final content.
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
     * The pane's value is an Integer only when a button was pressed; null or any other value is
     * reported as CLOSED_OPTION.
     */
    private static int selectedOption(JOptionPane optionPane) {
        Object value = optionPane == null ? null : optionPane.getValue();
        return value instanceof Integer selected ? selected : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Only type conflicts and inaccessible statuses get a detail; every other status yields an
     * empty string, which hides the label.
     */
    static String compareRowDetailText(DirectoryCompareRow row) {
        if (row == null || row.status() == null) {
            return "";
        }
        return switch (row.status()) {
            case TYPE_CONFLICT -> I18n.tr(
                    "dialog.directory_compare_type_conflict_detail",
                    snapshotTypeText(row.left()),
                    snapshotTypeText(row.right())
            );
            case LEFT_INACCESSIBLE -> I18n.tr(
                    "dialog.directory_compare_inaccessible_detail_left",
                    scanErrorText(row.left())
            );
            case RIGHT_INACCESSIBLE -> I18n.tr(
                    "dialog.directory_compare_inaccessible_detail_right",
                    scanErrorText(row.right())
            );
            case INACCESSIBLE -> I18n.tr(
                    "dialog.directory_compare_inaccessible_detail_both",
                    scanErrorText(row.left()),
                    scanErrorText(row.right())
            );
            default -> "";
        };
    }

    /**
     * The row's own text takes precedence: a conflict names both entry types, and a deletion shows
     * a warning. Otherwise, including when no row is selected, the plan-wide conflict hint appears
     * when the conflict count is above zero; else the text is empty.
     */
    static String syncPlanDetailText(DirectorySyncPlan plan, DirectorySyncPlanRow row) {
        if (row != null && row.action() == DirectorySyncAction.CONFLICT) {
            return I18n.tr(
                    "dialog.directory_sync_conflict_detail",
                    snapshotTypeText(row.compareRow().left()),
                    snapshotTypeText(row.compareRow().right())
            );
        }
        if (row != null && row.action() != null && row.action().deletion()) {
            return I18n.tr("dialog.directory_sync_delete_detail");
        }
        DirectorySyncPlanSummary summary = plan == null ? null : plan.summary();
        return summary != null && summary.conflicts() > 0
                ? I18n.tr("dialog.directory_sync_conflict_hint", summary.conflicts())
                : "";
    }

    /**
     * A null snapshot means that side has no entry and shows the "missing" label.
     */
    private static String snapshotTypeText(DirectoryEntrySnapshot snapshot) {
        if (snapshot == null) {
            return I18n.tr("dialog.directory_sync_type_missing");
        }
        return I18n.tr(snapshot.directory()
                ? "dialog.directory_sync_type_directory"
                : "dialog.directory_sync_type_file");
    }

    /**
     * Shows a translated unknown-error text when the side has no snapshot or the scan error is
     * blank.
     */
    private static String scanErrorText(DirectoryEntrySnapshot snapshot) {
        return snapshot == null || snapshot.scanError() == null || snapshot.scanError().isBlank()
                ? I18n.tr("dialog.directory_compare_inaccessible_unknown")
                : snapshot.scanError();
    }

    /**
     * Toggling the label's visibility changes the panel layout, so the parent is revalidated and
     * repainted to take or release the space.
     */
    private static void updateCompareDetail(
            DirectoryCompareTableModel model,
            JLabel detailLabel,
            JTable table
    ) {
        if (detailLabel == null) {
            return;
        }
        // No selection gives -1, which rowAt maps to null and compareRowDetailText maps to an
        // empty, hidden label.
        int selectedRow = table == null ? -1 : table.getSelectedRow();
        DirectoryCompareRow row = model == null ? null : model.rowAt(selectedRow);
        String detailText = compareRowDetailText(row);
        detailLabel.setText(detailText);
        detailLabel.setVisible(!detailText.isBlank());
        if (detailLabel.getParent() != null) {
            detailLabel.getParent().revalidate();
            detailLabel.getParent().repaint();
        }
    }

    /**
     * The summary compares the full plan with its ticked subset, and the apply button follows the
     * subset's planned-change count.
     */
    private static void updateSyncPlanState(
            DirectorySyncPlanTableModel model,
            JLabel summaryLabel,
            JButton syncButton,
            Predicate<DirectorySyncPlan> syncPlanHandler
    ) {
        DirectorySyncPlan selectedPlan = model == null ? null : model.selectedPlan();
        if (summaryLabel != null) {
            summaryLabel.setText(syncPlanSummaryText(model == null ? null : model.plan(), selectedPlan));
        }
        if (syncButton != null) {
            syncButton.setEnabled(canRunSync(selectedPlan, syncPlanHandler));
        }
    }

    /**
     * Each bulk button is enabled only when pressing it would change at least one visible planned
     * row.
     */
    private static void updateSyncPlanSelectionButtons(
            DirectorySyncPlanTableModel model,
            JButton selectVisibleButton,
            JButton deselectVisibleButton
    ) {
        if (selectVisibleButton != null) {
            selectVisibleButton.setEnabled(model != null && model.hasVisibleUnselectedPlannedRows());
        }
        if (deselectVisibleButton != null) {
            deselectVisibleButton.setEnabled(model != null && model.hasVisibleSelectedPlannedRows());
        }
    }

    private static void updateSyncPlanDetail(
            DirectorySyncPlanTableModel model,
            JLabel detailLabel,
            JTable table
    ) {
        if (detailLabel == null) {
            return;
        }
        int selectedRow = table == null ? -1 : table.getSelectedRow();
        DirectorySyncPlanRow row = model == null ? null : model.rowAt(selectedRow);
        String detailText = syncPlanDetailText(model == null ? null : model.plan(), row);
        detailLabel.setText(detailText);
        detailLabel.setVisible(!detailText.isBlank());
        if (detailLabel.getParent() != null) {
            detailLabel.getParent().revalidate();
            detailLabel.getParent().repaint();
        }
    }

    /**
     * Counts planned changes in the ticked subset, so unticking every row disables the apply
     * button.
     */
    private static boolean canRunSync(DirectorySyncPlan plan, Predicate<DirectorySyncPlan> syncPlanHandler) {
        return syncPlanHandler != null
                && plan != null
                && plan.summary().plannedChanges() > 0;
    }

    /**
     * Null service and null state fall back to a new service and the default state. The filter in
     * the state is not passed to the planner.
     */
    static DirectorySyncPlan syncPlanForState(
            DirectorySyncPlanService syncPlanService,
            DirectoryCompareResult result,
            SyncViewState state
    ) {
        SyncViewState effectiveState = state == null ? SyncViewState.defaultState() : state;
        DirectorySyncPlanService effectiveService = syncPlanService == null
                ? new DirectorySyncPlanService()
                : syncPlanService;
        return effectiveService.plan(result, effectiveState.direction(), effectiveState.mode());
    }

    /**
     * Limits which plan rows the table shows; toString supplies the translated combo label.
     */
    enum SyncPlanFilterOption {
        ALL("dialog.directory_sync_filter_all"),
        PLANNED_CHANGES("dialog.directory_sync_filter_planned_changes"),
        DELETIONS("dialog.directory_sync_filter_deletions"),
        PROBLEMS("dialog.directory_sync_filter_problems");

        private final String labelKey;

        SyncPlanFilterOption(String labelKey) {
            this.labelKey = labelKey;
        }

        /**
         * Null rows and rows without an action match no filter, not even ALL. PROBLEMS covers both
         * conflicts and inaccessible entries.
         */
        boolean matches(DirectorySyncPlanRow row) {
            if (row == null || row.action() == null) {
                return false;
            }
            return switch (this) {
                case ALL -> true;
                case PLANNED_CHANGES -> row.action().plannedChange();
                case DELETIONS -> row.action().deletion();
                case PROBLEMS -> row.action().conflict() || row.action().inaccessible();
            };
        }

        @Override
        public String toString() {
            return I18n.tr(labelKey);
        }
    }

    /**
     * allRows is an immutable copy of the compare rows, differenceRows is precomputed once, and
     * rows is the mutable list the table actually shows.
     */
    static final class DirectoryCompareTableModel extends AbstractTableModel {
        private final List<DirectoryCompareRow> allRows;
        private final List<DirectoryCompareRow> differenceRows;
        private final List<DirectoryCompareRow> rows;
        /**
         * Starts true to match the constructor filling rows with differenceRows;
         * setOnlyDifferences relies on this to skip no-op calls.
         */
        private boolean onlyDifferences = true;

        private DirectoryCompareTableModel(List<DirectoryCompareRow> rows) {
            this.allRows = rows == null ? List.of() : List.copyOf(rows);
            this.differenceRows = differenceRows(allRows);
            this.rows = new ArrayList<>(differenceRows);
        }

        /**
         * Swaps the visible list between the precomputed sets and fires a full data change, which
         * also clears the table's selection.
         */
        void setOnlyDifferences(boolean onlyDifferences) {
            if (this.onlyDifferences == onlyDifferences) {
                return;
            }
            this.onlyDifferences = onlyDifferences;
            rows.clear();
            rows.addAll(onlyDifferences ? differenceRows : allRows);
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 6;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> I18n.tr("dialog.directory_compare_column_status");
                case 1 -> I18n.tr("dialog.directory_compare_column_path");
                case 2 -> I18n.tr("dialog.directory_compare_column_left_size");
                case 3 -> I18n.tr("dialog.directory_compare_column_right_size");
                case 4 -> I18n.tr("dialog.directory_compare_column_left_modified");
                case 5 -> I18n.tr("dialog.directory_compare_column_right_modified");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            DirectoryCompareRow row = rowAt(rowIndex);
            if (row == null) {
                return "";
            }
            return switch (columnIndex) {
                case 0 -> statusText(row.status());
                case 1 -> row.relativePath();
                case 2 -> sizeText(row.left());
                case 3 -> sizeText(row.right());
                case 4 -> modifiedText(row.left());
                case 5 -> modifiedText(row.right());
                default -> "";
            };
        }

        /**
         * Out-of-range indexes, including -1 for no selection, return null instead of throwing.
         */
        DirectoryCompareRow rowAt(int rowIndex) {
            return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
        }

        /**
         * Keeps rows whose status reports a difference and drops null rows.
         */
        private static List<DirectoryCompareRow> differenceRows(List<DirectoryCompareRow> rows) {
            if (rows == null || rows.isEmpty()) {
                return List.of();
            }
            return rows.stream()
                    .filter(row -> row != null && row.status().difference())
                    .toList();
        }

        private static String statusText(DirectoryCompareStatus status) {
            return status == null ? "" : I18n.tr(status.labelKey());
        }

        /**
         * Directories and missing entries show an empty size; only file snapshots are formatted.
         */
        static String sizeText(DirectoryEntrySnapshot snapshot) {
            return snapshot == null || snapshot.directory()
                    ? ""
                    : FileFormatters.formatSize(snapshot.sizeBytes());
        }

        /**
         * A missing snapshot passes a null instant on to the formatter.
         */
        static String modifiedText(DirectoryEntrySnapshot snapshot) {
            Instant modifiedAt = snapshot == null ? null : snapshot.modifiedAt();
            return FileFormatters.formatModified(modifiedAt);
        }
    }

    /**
     * allRows holds the full plan, rows the filtered view, and selectedRows the ticked relative
     * paths. Because ticks are keyed by path, they survive filter changes, and rows that share a
     * path share one tick.
     */
    static final class DirectorySyncPlanTableModel extends AbstractTableModel {
        private final List<DirectorySyncPlanRow> allRows = new ArrayList<>();
        private final List<DirectorySyncPlanRow> rows = new ArrayList<>();
        private final Set<String> selectedRows = new LinkedHashSet<>();
        private SyncPlanFilterOption filter = SyncPlanFilterOption.ALL;
        private DirectorySyncPlan plan;

        DirectorySyncPlanTableModel(DirectorySyncPlan plan) {
            setPlan(plan);
        }

        /**
         * Replacing the plan resets the ticks, so every planned change starts ticked and unplanned
         * rows are never ticked.
         */
        void setPlan(DirectorySyncPlan plan) {
            this.plan = plan;
            allRows.clear();
            rows.clear();
            selectedRows.clear();
            if (plan != null) {
                allRows.addAll(plan.rows());
            }
            allRows.stream()
                    .filter(row -> row != null && row.action().plannedChange())
                    .map(DirectorySyncPlanTableModel::rowKey)
                    .forEach(selectedRows::add);
            applyFilter();
            fireTableDataChanged();
        }

        void setFilter(SyncPlanFilterOption filter) {
            SyncPlanFilterOption effectiveFilter = filter == null ? SyncPlanFilterOption.ALL : filter;
            if (this.filter == effectiveFilter) {
                return;
            }
            this.filter = effectiveFilter;
            applyFilter();
            fireTableDataChanged();
        }

        /**
         * Only planned rows in the filtered view change. One update event spans every visible row
         * when at least one tick changed, and Math.max stops the end index from dropping below
         * zero.
         */
        void setVisiblePlannedRowsSelected(boolean selected) {
            boolean changed = false;
            for (DirectorySyncPlanRow row : rows) {
                if (row == null || row.action() == null || !row.action().plannedChange()) {
                    continue;
                }
                String rowKey = rowKey(row);
                changed |= selected ? selectedRows.add(rowKey) : selectedRows.remove(rowKey);
            }
            if (changed) {
                fireTableRowsUpdated(0, Math.max(0, rows.size() - 1));
            }
        }

        /**
         * Enables deselect when any visible planned row is ticked.
         */
        boolean hasVisibleSelectedPlannedRows() {
            return rows.stream()
                    .filter(row -> row != null && row.action() != null && row.action().plannedChange())
                    .anyMatch(row -> selectedRows.contains(rowKey(row)));
        }

        /**
         * Enables select when any visible planned row is unticked.
         */
        boolean hasVisibleUnselectedPlannedRows() {
            return rows.stream()
                    .filter(row -> row != null && row.action() != null && row.action().plannedChange())
                    .anyMatch(row -> !selectedRows.contains(rowKey(row)));
        }

        DirectorySyncPlan plan() {
            return plan;
        }

        /**
         * Builds a new plan holding only ticked planned rows, in plan order. The final flag is
         * true only in MIRROR mode with every planned row ticked. For example, in MIRROR mode with
         * 3 planned rows all ticked, unplanned validation rows are kept too; untick one and the
         * flag turns false, leaving only validation rows for ticked paths or for entries under
         * ticked deletions.
         */
        DirectorySyncPlan selectedPlan() {
            if (plan == null) {
                return null;
            }
            boolean mirrorSnapshotValidation = plan.mode() == DirectorySyncMode.MIRROR && allPlannedRowsSelected();
            return new DirectorySyncPlan(
                    plan.direction(),
                    plan.mode(),
                    plan.leftRoot(),
                    plan.rightRoot(),
                    allRows.stream()
                            .filter(row -> row != null && row.action().plannedChange() && selectedRows.contains(rowKey(row)))
                            .toList(),
                    plan.validationRows().stream()
                            .filter(row -> row != null && selectedForValidation(row, mirrorSnapshotValidation))
                            .toList(),
                    mirrorSnapshotValidation
            );
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> I18n.tr("dialog.directory_sync_column_apply");
                case 1 -> I18n.tr("dialog.directory_sync_column_action");
                case 2 -> I18n.tr("dialog.directory_sync_column_path");
                case 3 -> I18n.tr("dialog.directory_sync_column_compare_status");
                default -> "";
            };
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Declaring Boolean for the apply column makes JTable render and edit it as a
            // checkbox.
            return columnIndex == 0 ? Boolean.class : String.class;
        }

        /**
         * Only the apply cell of a planned change can be toggled; other rows show a fixed unticked
         * box.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            DirectorySyncPlanRow row = rowAt(rowIndex);
            return columnIndex == 0 && row != null && row.action().plannedChange();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            DirectorySyncPlanRow row = rowAt(rowIndex);
            if (row == null) {
                return "";
            }
            return switch (columnIndex) {
                // Rows that are not planned changes always read false, even if their path appears
                // in the tick set.
                case 0 -> row.action().plannedChange() && selectedRows.contains(rowKey(row));
                case 1 -> actionText(row.action());
                case 2 -> row.relativePath();
                case 3 -> DirectoryCompareTableModel.statusText(row.compareStatus());
                default -> "";
            };
        }

        /**
         * Ignores writes to other columns and to unplanned rows. The row update event makes the
         * model listener refresh the summary and buttons.
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            DirectorySyncPlanRow row = rowAt(rowIndex);
            if (columnIndex != 0 || row == null || !row.action().plannedChange()) {
                return;
            }
            if (Boolean.TRUE.equals(value)) {
                selectedRows.add(rowKey(row));
            } else {
                selectedRows.remove(rowKey(row));
            }
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        DirectorySyncPlanRow rowAt(int rowIndex) {
            return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
        }

        /**
         * Rebuilds the view from allRows in plan order using the current filter.
         */
        private void applyFilter() {
            rows.clear();
            rows.addAll(allRows.stream()
                    .filter(row -> filter.matches(row))
                    .toList());
        }

        private static String actionText(DirectorySyncAction action) {
            return action == null ? "" : I18n.tr(action.labelKey());
        }

        /**
         * A validation row is kept when mirror snapshot validation is on and the row is not a
         * planned change, when its own path is ticked, or when it is a deletion under a ticked
         * deletion. For example, with the deletion "a" ticked, the deletion "a/b" is kept even if
         * "a/b" itself is unticked.
         */
        private boolean selectedForValidation(DirectorySyncPlanRow row, boolean mirrorSnapshotValidation) {
            if (mirrorSnapshotValidation && !row.action().plannedChange()) {
                return true;
            }
            if (selectedRows.contains(rowKey(row))) {
                return true;
            }
            return row.action().deletion() && selectedDeleteAncestor(row.relativePath());
        }

        /**
         * Returns false when the plan has no planned rows, so an empty plan never enables mirror
         * snapshot validation.
         */
        private boolean allPlannedRowsSelected() {
            boolean hasPlannedRows = false;
            for (DirectorySyncPlanRow row : allRows) {
                if (row == null || row.action() == null || !row.action().plannedChange()) {
                    continue;
                }
                hasPlannedRows = true;
                if (!selectedRows.contains(rowKey(row))) {
                    return false;
                }
            }
            return hasPlannedRows;
        }

        /**
         * Matches only at a "/" boundary: "a/b" counts as under a ticked deletion "a", but "ab/c"
         * does not, and a path never counts as its own ancestor.
         */
        private boolean selectedDeleteAncestor(String relativePath) {
            if (relativePath == null || relativePath.isBlank()) {
                return false;
            }
            return allRows.stream()
                    .filter(row -> row != null && row.action() != null && row.action().deletion())
                    .filter(row -> selectedRows.contains(rowKey(row)))
                    .anyMatch(row -> !relativePath.equals(row.relativePath())
                            && relativePath.startsWith(row.relativePath() + "/"));
        }

        /**
         * The tick key is the relative path; a null row maps to an empty key.
         */
        private static String rowKey(DirectorySyncPlanRow row) {
            return row == null ? "" : row.relativePath();
        }
    }

    /**
     * Wraps a direction with a translated label for the combo; record equality lets
     * setSelectedItem match a new instance.
     */
    private record DirectionOption(DirectorySyncDirection direction) {
        @Override
        public String toString() {
            return direction == null ? "" : I18n.tr(direction.labelKey());
        }
    }

    /**
     * Wraps a mode the same way so a new instance selects the matching entry.
     */
    private record ModeOption(DirectorySyncMode mode) {
        @Override
        public String toString() {
            return mode == null ? "" : I18n.tr(mode.labelKey());
        }
    }

    /**
     * Reads the current controls into a state. Null combos or selections become nulls that the
     * record replaces with defaults, and a missing checkbox counts as only-differences on.
     */
    private static SyncViewState currentSyncViewState(
            JComboBox<DirectionOption> directionBox,
            JComboBox<ModeOption> modeBox,
            JComboBox<SyncPlanFilterOption> filterBox,
            JTabbedPane tabs,
            JCheckBox onlyDifferences
    ) {
        DirectionOption selectedDirection = directionBox == null ? null : (DirectionOption) directionBox.getSelectedItem();
        ModeOption selectedMode = modeBox == null ? null : (ModeOption) modeBox.getSelectedItem();
        SyncPlanFilterOption selectedFilter = filterBox == null ? null : (SyncPlanFilterOption) filterBox.getSelectedItem();
        return new SyncViewState(
                selectedDirection == null ? null : selectedDirection.direction(),
                selectedMode == null ? null : selectedMode.mode(),
                selectedFilter,
                SyncResultTab.fromIndex(tabs == null ? 0 : tabs.getSelectedIndex()),
                onlyDifferences == null || onlyDifferences.isSelected()
        );
    }

    /**
     * The enum indexes must match the order in which show adds the tabs.
     */
    enum SyncResultTab {
        DIFFERENCES(0),
        SYNC_PREVIEW(1);

        private final int tabIndex;

        SyncResultTab(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        int tabIndex() {
            return tabIndex;
        }

        /**
         * Any index other than 1, including -1 when no tab is selected, maps to DIFFERENCES.
         */
        static SyncResultTab fromIndex(int tabIndex) {
            return tabIndex == SYNC_PREVIEW.tabIndex ? SYNC_PREVIEW : DIFFERENCES;
        }
    }

    /**
     * Carries the view settings that the sink receives and that a later show call can restore. The
     * compact constructor replaces null enums with defaults, so readers never see null.
     */
    record SyncViewState(
            DirectorySyncDirection direction,
            DirectorySyncMode mode,
            SyncPlanFilterOption filter,
            SyncResultTab activeTab,
            boolean onlyDifferences
    ) {
        /**
         * The short constructors default to the differences tab with only-differences on.
         */
        SyncViewState(DirectorySyncDirection direction, DirectorySyncMode mode, SyncPlanFilterOption filter) {
            this(direction, mode, filter, SyncResultTab.DIFFERENCES);
        }

        SyncViewState(DirectorySyncDirection direction, DirectorySyncMode mode, SyncPlanFilterOption filter, SyncResultTab activeTab) {
            this(direction, mode, filter, activeTab, true);
        }

        SyncViewState {
            direction = direction == null ? DirectorySyncDirection.LEFT_TO_RIGHT : direction;
            mode = mode == null ? DirectorySyncMode.UPDATE : mode;
            filter = filter == null ? SyncPlanFilterOption.ALL : filter;
            activeTab = activeTab == null ? SyncResultTab.DIFFERENCES : activeTab;
        }

        static SyncViewState defaultState() {
            return new SyncViewState(null, null, null, null, true);
        }
    }

    /**
     * Picks the component for the showing tab: the sync plan table for the preview tab, otherwise
     * the compare table.
     */
    static Component focusOwnerForSelectedTab(JTabbedPane tabs, Component compareFocusOwner, Component syncPlanFocusOwner) {
        return SyncResultTab.fromIndex(tabs == null ? 0 : tabs.getSelectedIndex()) == SyncResultTab.SYNC_PREVIEW
                ? syncPlanFocusOwner
                : compareFocusOwner;
    }
}
