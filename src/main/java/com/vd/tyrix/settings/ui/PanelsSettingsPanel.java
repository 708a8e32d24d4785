package com.vd.tyrix.settings.ui;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ContextMenuItemId;
import com.vd.tyrix.settings.model.ContextMenuSettings;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;

import java.awt.Component;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * File panel view options.
 */
public final class PanelsSettingsPanel extends JPanel {

    /**
     * Each array sets the display order of one context menu group. An id should appear in at most
     * one array, because a Swing component has only one parent. Adding the same box to a second
     * group would take it out of the first.
     */
    private static final ContextMenuItemId[] CONTEXT_MENU_OPEN_ITEMS = {
            ContextMenuItemId.ENTER,
            ContextMenuItemId.OPEN_EXTERNALLY,
            ContextMenuItemId.PREVIEW,
            ContextMenuItemId.COMPARE_FILES_INTERNAL
    };
    private static final ContextMenuItemId[] CONTEXT_MENU_FILE_OPERATION_ITEMS = {
            ContextMenuItemId.COPY_TO_OTHER_PANEL,
            ContextMenuItemId.DUPLICATE_IN_PLACE,
            ContextMenuItemId.MOVE_TO_OTHER_PANEL,
            ContextMenuItemId.COPY_TO_CLIPBOARD,
            ContextMenuItemId.COPY_NAME_AND_PATH,
            ContextMenuItemId.CUT,
            ContextMenuItemId.PASTE,
            ContextMenuItemId.RENAME,
            ContextMenuItemId.BATCH_RENAME,
            ContextMenuItemId.NORMALIZE_FILENAMES,
            ContextMenuItemId.CONVERT_TEXT_FILES,
            ContextMenuItemId.DELETE,
            ContextMenuItemId.RESTORE_FROM_TRASH,
            ContextMenuItemId.EDIT_ATTRIBUTES,
            ContextMenuItemId.NEW_FOLDER
    };
    private static final ContextMenuItemId[] CONTEXT_MENU_TOOL_ITEMS = {
            ContextMenuItemId.COMPRESS,
            ContextMenuItemId.EXTRACT_TO,
            ContextMenuItemId.TEST_ARCHIVE,
            ContextMenuItemId.DIRECTORY_SUMMARY,
            ContextMenuItemId.FIND_DUPLICATES,
            ContextMenuItemId.FILENAME_PORTABILITY_AUDIT,
            ContextMenuItemId.GENERATE_CHECKSUM,
            ContextMenuItemId.VERIFY_CHECKSUM,
            ContextMenuItemId.GIT_FILE_HISTORY,
            ContextMenuItemId.GIT_BLAME
    };
    private static final ContextMenuItemId[] CONTEXT_MENU_SELECTION_ITEMS = {
            ContextMenuItemId.SELECT_ALL,
            ContextMenuItemId.REVERSE_SELECTION,
            ContextMenuItemId.SELECT_BY_WILDCARD,
            ContextMenuItemId.UNSELECT_BY_WILDCARD
    };
    private static final ContextMenuItemId[] CONTEXT_MENU_NAVIGATION_ITEMS = {
            ContextMenuItemId.UP,
            ContextMenuItemId.SEARCH,
            ContextMenuItemId.REFRESH,
            ContextMenuItemId.OPEN_TERMINAL_HERE
    };
    private static final ContextMenuItemId[] CONTEXT_MENU_LOCATION_ITEMS = {
            ContextMenuItemId.CHOOSE_VOLUME,
            ContextMenuItemId.VOLUME_DETAILS,
            ContextMenuItemId.CHOOSE_FAVORITES,
            ContextMenuItemId.SAME_FOLDER_IN_BOTH_WINDOWS,
            ContextMenuItemId.CONNECT_REMOTE,
            ContextMenuItemId.DISCONNECT_REMOTE,
            ContextMenuItemId.REMOTE_SESSION_LOG
    };

    private final JCheckBox showHiddenFilesCheckBox = new JCheckBox();
    private final JCheckBox showFileTypeIconsCheckBox = new JCheckBox();
    private final JCheckBox gitOverlayEnabledCheckBox = new JCheckBox();
    private final JCheckBox colorGitStatusesCheckBox = new JCheckBox();
    private final JCheckBox detailsExtensionColumnCheckBox = new JCheckBox();
    private final JCheckBox detailsSizeColumnCheckBox = new JCheckBox();
    private final JCheckBox detailsModifiedColumnCheckBox = new JCheckBox();
    private final JCheckBox detailsAttributesColumnCheckBox = new JCheckBox();
    private final JCheckBox detailsGitColumnCheckBox = new JCheckBox();
    private final JCheckBox treeExtensionColumnCheckBox = new JCheckBox();
    private final JCheckBox treeSizeColumnCheckBox = new JCheckBox();
    private final JCheckBox treeModifiedColumnCheckBox = new JCheckBox();
    private final JCheckBox treeAttributesColumnCheckBox = new JCheckBox();
    private final JCheckBox treeGitColumnCheckBox = new JCheckBox();
    private final JCheckBox selectTransferredItemsCheckBox = new JCheckBox();
    private final JCheckBox activityCompletionSoundCheckBox = new JCheckBox();
    /**
     * The LinkedHashMap keeps enum declaration order for the text and load loops. Display order
     * comes from the group arrays.
     */
    private final Map<ContextMenuItemId, JCheckBox> contextMenuItemCheckBoxes = new LinkedHashMap<>();
    private final JPanel page = SettingsLayoutSupport.createPage();

    /**
     * Creates the panel-options settings panel.
     */
    public PanelsSettingsPanel() {
        // This panel only stacks the page vertically and stays transparent so the surrounding
        // dialog background shows through.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);
        // Every ContextMenuItemId gets a box, including ids that none of the group arrays lists.
        // Those boxes are never placed on the page, but loadFrom still sets them and
        // contextMenuSettings() still reads them, so their loaded state round-trips unchanged.
        // This loop must run before updateTexts(), because contextMenuGroup looks the boxes up in
        // this map.
        for (ContextMenuItemId itemId : ContextMenuItemId.values()) {
            contextMenuItemCheckBoxes.put(itemId, new JCheckBox());
        }
        // This ties the colour and Git column boxes to the overlay box for user clicks. Loading
        // code calls the same method directly, because setSelected does not fire this listener.
        gitOverlayEnabledCheckBox.addActionListener(event -> updateGitStatusColorControlState());
        // This builds the page once with the current locale. No selections are loaded until a
        // loadFrom call.
        updateTexts();
    }

    /**
     * Updates text from the current locale.
     */
    public void updateTexts() {
        showHiddenFilesCheckBox.setText(I18n.tr("menu.show_hidden_files"));
        showFileTypeIconsCheckBox.setText(I18n.tr("settings.panels.show_file_type_icons"));
        gitOverlayEnabledCheckBox.setText(I18n.tr("settings.panels.git_overlay_enabled"));
        colorGitStatusesCheckBox.setText(I18n.tr("settings.panels.color_git_statuses"));
        updateColumnTexts();
        selectTransferredItemsCheckBox.setText(I18n.tr("settings.panels.select_transferred_items_after_operation"));
        activityCompletionSoundCheckBox.setText(I18n.tr("settings.panels.activity_completion_sound_enabled"));
        for (Map.Entry<ContextMenuItemId, JCheckBox> entry : contextMenuItemCheckBoxes.entrySet()) {
            entry.getValue().setText(I18n.tr(entry.getKey().labelKey()));
        }
        // The whole page is rebuilt on each locale change. The checkbox instances are kept, so
        // selections survive. Section, group and column titles are created anew and pick up the
        // new texts.
        page.removeAll();
        JPanel visibilityBody = SettingsLayoutSupport.createFormColumn();
        showHiddenFilesCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        showFileTypeIconsCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        gitOverlayEnabledCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        colorGitStatusesCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        visibilityBody.add(SettingsLayoutSupport.createStandaloneRow(showHiddenFilesCheckBox));
        visibilityBody.add(SettingsLayoutSupport.createStandaloneRow(showFileTypeIconsCheckBox));
        // The section title is passed as a key, not as translated text.
        page.add(SettingsLayoutSupport.createSection(
                "settings.panels.section.visibility",
                null,
                visibilityBody));

        JPanel gitMarkersBody = SettingsLayoutSupport.createFormColumn();
        gitOverlayEnabledCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        colorGitStatusesCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        gitMarkersBody.add(SettingsLayoutSupport.createStandaloneRow(gitOverlayEnabledCheckBox));
        gitMarkersBody.add(SettingsLayoutSupport.createStandaloneRow(colorGitStatusesCheckBox));
        page.add(SettingsLayoutSupport.createSection(
                "settings.panels.section.git_markers",
                null,
                gitMarkersBody));

        JPanel columnsBody = SettingsLayoutSupport.createFormColumn();
        // Group titles are translated here, so each rebuild shows the current locale.
        columnsBody.add(columnGroup(
                I18n.tr("menu.view_details"),
                detailsExtensionColumnCheckBox,
                detailsSizeColumnCheckBox,
                detailsModifiedColumnCheckBox,
                detailsAttributesColumnCheckBox,
                detailsGitColumnCheckBox));
        columnsBody.add(columnGroup(
                I18n.tr("menu.view_tree"),
                treeExtensionColumnCheckBox,
                treeSizeColumnCheckBox,
                treeModifiedColumnCheckBox,
                treeAttributesColumnCheckBox,
                treeGitColumnCheckBox));
        page.add(SettingsLayoutSupport.createSection(
                "settings.panels.section.columns",
                null,
                columnsBody));

        JPanel operationBody = SettingsLayoutSupport.createFormColumn();
        selectTransferredItemsCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        activityCompletionSoundCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        operationBody.add(SettingsLayoutSupport.createStandaloneRow(selectTransferredItemsCheckBox));
        operationBody.add(SettingsLayoutSupport.createStandaloneRow(activityCompletionSoundCheckBox));
        page.add(SettingsLayoutSupport.createSection(
                "settings.panels.section.operations",
                null,
                operationBody));

        JPanel contextMenuBody = SettingsLayoutSupport.createFormColumn();
        contextMenuBody.add(contextMenuGroup("settings.panels.context_menu.group.open", CONTEXT_MENU_OPEN_ITEMS));
        contextMenuBody.add(contextMenuGroup("settings.panels.context_menu.group.file_operations", CONTEXT_MENU_FILE_OPERATION_ITEMS));
        contextMenuBody.add(contextMenuGroup("settings.panels.context_menu.group.tools", CONTEXT_MENU_TOOL_ITEMS));
        contextMenuBody.add(contextMenuGroup("settings.panels.context_menu.group.selection", CONTEXT_MENU_SELECTION_ITEMS));
        contextMenuBody.add(contextMenuGroup("settings.panels.context_menu.group.navigation", CONTEXT_MENU_NAVIGATION_ITEMS));
        contextMenuBody.add(contextMenuGroup("settings.panels.context_menu.group.locations", CONTEXT_MENU_LOCATION_ITEMS));
        page.add(SettingsLayoutSupport.createSection(
                "settings.panels.section.context_menu",
                null,
                contextMenuBody));
        // The page's children were replaced while it may already be showing, so layout and
        // painting must be redone.
        revalidate();
        repaint();
    }

    private void updateColumnTexts() {
        for (JCheckBox checkBox : columnCheckBoxes()) {
            String text;
            // The case numbers must follow the order of columnCheckBoxes() and of the five
            // parameters of columnGroup. Index 4, the git column, is reached through default.
            switch (columnCheckBoxIndex(checkBox)) {
                case 0:
                    text = I18n.tr("menu.column_extension");
                    break;
                case 1:
                    text = I18n.tr("menu.column_size");
                    break;
                case 2:
                    text = I18n.tr("menu.column_modified");
                    break;
                case 3:
                    text = I18n.tr("menu.column_attributes");
                    break;
                default:
                    text = I18n.tr("menu.column_git");
                    break;
            }
            checkBox.setText(text);
        }
    }

    /**
     * The five boxes must arrive as extension, size, modified, attributes, git, the order
     * updateColumnTexts assumes for labelling.
     */
    private JPanel columnGroup(String title,
                               JCheckBox extension,
                               JCheckBox size,
                               JCheckBox modified,
                               JCheckBox attributes,
                               JCheckBox git) {
        JPanel group = SettingsLayoutSupport.createFormColumn();
        JLabel titleLabel = new JLabel(title);
        // The bold font is derived from the label's own font, so size and family follow the look
        // and feel.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        group.add(SettingsLayoutSupport.createStandaloneRow(titleLabel));
        // List.of rejects null elements. All five boxes are final fields created at construction,
        // so none is null.
        for (JCheckBox checkBox : List.of(extension, size, modified, attributes, git)) {
            checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            group.add(SettingsLayoutSupport.createStandaloneRow(checkBox));
        }
        return group;
    }

    /**
     * The order here is the contract for columnCheckBoxIndex: five details boxes, then five tree
     * boxes, each as extension, size, modified, attributes, git.
     */
    private List<JCheckBox> columnCheckBoxes() {
        return List.of(
                detailsExtensionColumnCheckBox,
                detailsSizeColumnCheckBox,
                detailsModifiedColumnCheckBox,
                detailsAttributesColumnCheckBox,
                detailsGitColumnCheckBox,
                treeExtensionColumnCheckBox,
                treeSizeColumnCheckBox,
                treeModifiedColumnCheckBox,
                treeAttributesColumnCheckBox,
                treeGitColumnCheckBox);
    }

    private int columnCheckBoxIndex(JCheckBox checkBox) {
        // Both column lists hold five boxes in the same order, so the remainder maps a tree box
        // onto its details twin. For example, treeModifiedColumnCheckBox sits at index 7, and 7 %
        // 5 = 2 selects the "modified" label. A box outside the list gives -1, and -1 % 5 is -1 in
        // Java, which falls to the default (git) label.
        return columnCheckBoxes().indexOf(checkBox) % 5;
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles current hidden-file visibility
     */
    public void loadFrom(boolean showHiddenFiles) {
        // This is the shortest overload. It selects no transferred items, shows file type icons,
        // and takes the defaults of the longer chain: overlay on, Git colours on, default columns,
        // completion sound on, default context menu.
        loadFrom(showHiddenFiles, false, true);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     */
    public void loadFrom(boolean showHiddenFiles, boolean selectTransferredItemsAfterOperation) {
        loadFrom(showHiddenFiles, selectTransferredItemsAfterOperation, true);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons) {
        // Both the Git overlay and Git status colouring default to on.
        loadFrom(showHiddenFiles, selectTransferredItemsAfterOperation, showFileTypeIcons, true, true);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     * @param colorGitStatuses                    colors entries by Git status
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons,
                         boolean colorGitStatuses) {
        // The Git overlay defaults to on, whatever colorGitStatuses is.
        loadFrom(showHiddenFiles, selectTransferredItemsAfterOperation, showFileTypeIcons, true, colorGitStatuses);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     * @param gitOverlayEnabled                  enables the Git overlay
     * @param colorGitStatuses                    colors entries by Git status
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons,
                         boolean gitOverlayEnabled,
                         boolean colorGitStatuses) {
        // Details and tree views both start from default columns.
        loadFrom(showHiddenFiles,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                FilePanelColumnSettings.defaults(),
                FilePanelColumnSettings.defaults(),
                gitOverlayEnabled,
                colorGitStatuses);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     * @param filePanelColumns                   visible file panel columns
     * @param gitOverlayEnabled                  enables the Git overlay
     * @param colorGitStatuses                    colors entries by Git status
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons,
                         FilePanelColumnSettings filePanelColumns,
                         boolean gitOverlayEnabled,
                         boolean colorGitStatuses) {
        // Tree columns fall back to defaults and the completion sound to on.
        loadFrom(showHiddenFiles,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                FilePanelColumnSettings.defaults(),
                gitOverlayEnabled,
                colorGitStatuses,
                true);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     * @param filePanelColumns                   visible details-view file panel columns
     * @param treeFilePanelColumns               visible tree-view file panel columns
     * @param gitOverlayEnabled                  enables the Git overlay
     * @param colorGitStatuses                    colors entries by Git status
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons,
                         FilePanelColumnSettings filePanelColumns,
                         FilePanelColumnSettings treeFilePanelColumns,
                         boolean gitOverlayEnabled,
                         boolean colorGitStatuses) {
        // The completion sound defaults to on.
        loadFrom(showHiddenFiles,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                treeFilePanelColumns,
                gitOverlayEnabled,
                colorGitStatuses,
                true);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     * @param filePanelColumns                   visible file panel columns
     * @param gitOverlayEnabled                  enables the Git overlay
     * @param colorGitStatuses                    colors entries by Git status
     * @param activityCompletionSoundEnabled      plays a sound when an activity completes
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons,
                         FilePanelColumnSettings filePanelColumns,
                         boolean gitOverlayEnabled,
                         boolean colorGitStatuses,
                         boolean activityCompletionSoundEnabled) {
        // Tree columns fall back to defaults while the given details columns are kept.
        loadFrom(showHiddenFiles,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                FilePanelColumnSettings.defaults(),
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     * @param filePanelColumns                   visible details-view file panel columns
     * @param treeFilePanelColumns               visible tree-view file panel columns
     * @param gitOverlayEnabled                  enables the Git overlay
     * @param colorGitStatuses                    colors entries by Git status
     * @param activityCompletionSoundEnabled      plays a sound when an activity completes
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons,
                         FilePanelColumnSettings filePanelColumns,
                         FilePanelColumnSettings treeFilePanelColumns,
                         boolean gitOverlayEnabled,
                         boolean colorGitStatuses,
                         boolean activityCompletionSoundEnabled) {
        // The context menu falls back to defaults.
        loadFrom(showHiddenFiles,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                treeFilePanelColumns,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                ContextMenuSettings.defaults());
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     * @param filePanelColumns                   visible file panel columns
     * @param gitOverlayEnabled                  enables the Git overlay
     * @param colorGitStatuses                    colors entries by Git status
     * @param activityCompletionSoundEnabled      plays a sound when an activity completes
     * @param contextMenuSettings                 enabled file-list context menu items
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons,
                         FilePanelColumnSettings filePanelColumns,
                         boolean gitOverlayEnabled,
                         boolean colorGitStatuses,
                         boolean activityCompletionSoundEnabled,
                         ContextMenuSettings contextMenuSettings) {
        // Tree columns fall back to defaults. Every overload ends in the nine-argument form below.
        loadFrom(showHiddenFiles,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                FilePanelColumnSettings.defaults(),
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                contextMenuSettings);
    }

    /**
     * Loads current panel options.
     *
     * @param showHiddenFiles                    current hidden-file visibility
     * @param selectTransferredItemsAfterOperation selects transferred items after copy/move operations
     * @param showFileTypeIcons                   shows file type icons in file panels
     * @param filePanelColumns                   visible details-view file panel columns
     * @param treeFilePanelColumns               visible tree-view file panel columns
     * @param gitOverlayEnabled                  enables the Git overlay
     * @param colorGitStatuses                    colors entries by Git status
     * @param activityCompletionSoundEnabled      plays a sound when an activity completes
     * @param contextMenuSettings                 enabled file-list context menu items
     */
    public void loadFrom(boolean showHiddenFiles,
                         boolean selectTransferredItemsAfterOperation,
                         boolean showFileTypeIcons,
                         FilePanelColumnSettings filePanelColumns,
                         FilePanelColumnSettings treeFilePanelColumns,
                         boolean gitOverlayEnabled,
                         boolean colorGitStatuses,
                         boolean activityCompletionSoundEnabled,
                         ContextMenuSettings contextMenuSettings) {
        // Only the object parameters can be null. A null value falls back to defaults, so callers
        // may pass null for columns or context menu settings they do not have.
        FilePanelColumnSettings sanitizedColumns = filePanelColumns == null
                ? FilePanelColumnSettings.defaults()
                : filePanelColumns;
        FilePanelColumnSettings sanitizedTreeColumns = treeFilePanelColumns == null
                ? FilePanelColumnSettings.defaults()
                : treeFilePanelColumns;
        ContextMenuSettings sanitizedContextMenu = contextMenuSettings == null
                ? ContextMenuSettings.defaults()
                : contextMenuSettings;
        // Widget state is set in any order here. The Git enabled-state update must come last,
        // after the overlay box holds its new value.
        showHiddenFilesCheckBox.setSelected(showHiddenFiles);
        selectTransferredItemsCheckBox.setSelected(selectTransferredItemsAfterOperation);
        activityCompletionSoundCheckBox.setSelected(activityCompletionSoundEnabled);
        showFileTypeIconsCheckBox.setSelected(showFileTypeIcons);
        applyColumnSettings(sanitizedColumns,
                detailsExtensionColumnCheckBox,
                detailsSizeColumnCheckBox,
                detailsModifiedColumnCheckBox,
                detailsAttributesColumnCheckBox,
                detailsGitColumnCheckBox);
        applyColumnSettings(sanitizedTreeColumns,
                treeExtensionColumnCheckBox,
                treeSizeColumnCheckBox,
                treeModifiedColumnCheckBox,
                treeAttributesColumnCheckBox,
                treeGitColumnCheckBox);
        gitOverlayEnabledCheckBox.setSelected(gitOverlayEnabled);
        colorGitStatusesCheckBox.setSelected(colorGitStatuses);
        for (Map.Entry<ContextMenuItemId, JCheckBox> entry : contextMenuItemCheckBoxes.entrySet()) {
            entry.getValue().setSelected(sanitizedContextMenu.isEnabled(entry.getKey()));
        }
        // setSelected does not fire ActionListeners, so the listener added in the constructor does
        // not run while loading. This call brings the enabled state of the Git-dependent boxes in
        // line with the loaded overlay value.
        updateGitStatusColorControlState();
    }

    /**
     * Returns whether hidden files should be visible.
     *
     * @return whether hidden files should be visible
     */
    public boolean showHiddenFiles() {
        return showHiddenFilesCheckBox.isSelected();
    }

    /**
     * Returns whether transferred items should be selected after copy/move operations.
     *
     * @return whether transferred items should be selected after copy/move operations
     */
    public boolean selectTransferredItemsAfterOperation() {
        return selectTransferredItemsCheckBox.isSelected();
    }

    /**
     * Returns whether the activity completion sound is enabled.
     *
     * @return whether the activity completion sound is enabled
     */
    public boolean activityCompletionSoundEnabled() {
        return activityCompletionSoundCheckBox.isSelected();
    }

    /**
     * Returns whether file panels should show file type icons.
     *
     * @return whether file panels should show file type icons
     */
    public boolean showFileTypeIcons() {
        return showFileTypeIconsCheckBox.isSelected();
    }

    /**
     * Returns visible details-view file panel columns.
     *
     * @return visible details-view file panel columns
     */
    public FilePanelColumnSettings filePanelColumns() {
        // Builds a new settings object from the current details-view boxes on every call.
        return columnSettings(detailsExtensionColumnCheckBox,
                detailsSizeColumnCheckBox,
                detailsModifiedColumnCheckBox,
                detailsAttributesColumnCheckBox,
                detailsGitColumnCheckBox);
    }

    /**
     * Returns visible tree-view file panel columns.
     *
     * @return visible tree-view file panel columns
     */
    public FilePanelColumnSettings treeFilePanelColumns() {
        // Builds a new settings object from the current tree-view boxes on every call.
        return columnSettings(treeExtensionColumnCheckBox,
                treeSizeColumnCheckBox,
                treeModifiedColumnCheckBox,
                treeAttributesColumnCheckBox,
                treeGitColumnCheckBox);
    }

    /**
     * This is the inverse of columnSettings. Reading the boxes back right after this call gives
     * settings with the same five flags.
     */
    private static void applyColumnSettings(FilePanelColumnSettings settings,
                                            JCheckBox extension,
                                            JCheckBox size,
                                            JCheckBox modified,
                                            JCheckBox attributes,
                                            JCheckBox git) {
        extension.setSelected(settings.extension());
        size.setSelected(settings.size());
        modified.setSelected(settings.modified());
        attributes.setSelected(settings.attributes());
        git.setSelected(settings.git());
    }

    /**
     * The argument order of the FilePanelColumnSettings constructor is extension, size, modified,
     * attributes, git.
     */
    private static FilePanelColumnSettings columnSettings(JCheckBox extension,
                                                          JCheckBox size,
                                                          JCheckBox modified,
                                                          JCheckBox attributes,
                                                          JCheckBox git) {
        return new FilePanelColumnSettings(
                extension.isSelected(),
                size.isSelected(),
                modified.isSelected(),
                attributes.isSelected(),
                git.isSelected());
    }

    /**
     * Returns enabled file-list context menu items.
     *
     * @return enabled file-list context menu items
     */
    public ContextMenuSettings contextMenuSettings() {
        // defaults() only supplies the starting value. The map holds a box for every
        // ContextMenuItemId, so each id is overwritten with its box state. withEnabled returns the
        // settings to keep, so the result is reassigned on every step.
        ContextMenuSettings settings = ContextMenuSettings.defaults();
        for (Map.Entry<ContextMenuItemId, JCheckBox> entry : contextMenuItemCheckBoxes.entrySet()) {
            settings = settings.withEnabled(entry.getKey(), entry.getValue().isSelected());
        }
        return settings;
    }

    /**
     * Returns whether the Git overlay is enabled.
     *
     * @return whether the Git overlay is enabled
     */
    public boolean gitOverlayEnabled() {
        return gitOverlayEnabledCheckBox.isSelected();
    }

    /**
     * Returns whether entries should be colored by Git status.
     *
     * @return whether entries should be colored by Git status
     */
    public boolean colorGitStatuses() {
        return colorGitStatusesCheckBox.isSelected();
    }

    private void updateGitStatusColorControlState() {
        // A disabled box keeps its selected value, and the getters still return it. The overlay
        // setting only limits what the user can change here.
        colorGitStatusesCheckBox.setEnabled(gitOverlayEnabledCheckBox.isSelected());
        detailsGitColumnCheckBox.setEnabled(gitOverlayEnabledCheckBox.isSelected());
        treeGitColumnCheckBox.setEnabled(gitOverlayEnabledCheckBox.isSelected());
    }

    /**
     * This builds a bold title row followed by one row per listed item. The title key is
     * translated here, while columnGroup receives text that is already translated. A null array
     * yields a title-only group.
     */
    private JPanel contextMenuGroup(String titleKey, ContextMenuItemId[] itemIds) {
        JPanel group = SettingsLayoutSupport.createFormColumn();
        JLabel titleLabel = new JLabel(I18n.tr(titleKey));
        Font baseFont = titleLabel.getFont();
        titleLabel.setFont(baseFont.deriveFont(Font.BOLD));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        group.add(SettingsLayoutSupport.createStandaloneRow(titleLabel));
        // The title row is already added, so a null list still produces a labelled group.
        if (itemIds == null) {
            return group;
        }
        for (ContextMenuItemId itemId : itemIds) {
            JCheckBox checkBox = contextMenuItemCheckBoxes.get(itemId);
            // Every enum value has a box, so only a null element in the array leads to this skip.
            if (checkBox != null) {
                checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
                group.add(SettingsLayoutSupport.createStandaloneRow(checkBox));
            }
        }
        return group;
    }
}
