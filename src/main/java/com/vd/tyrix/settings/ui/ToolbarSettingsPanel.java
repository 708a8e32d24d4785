/*
 * Builds a settings page where the user picks which customizable toolbar commands are visible in
 * each menu context, and whether the toolbar and its settings button are shown. The constructor
 * creates one check box per command and three section buttons per context, held in
 * insertion-ordered maps keyed by MenuContext. updateTexts relabels these components and rebuilds
 * the page from them. loadFrom pushes stored settings into the check boxes and keeps the loaded
 * ToolbarSettings as a base. toolbarSettings() then applies each check box's state to that base,
 * so the reset and select buttons change only check boxes until that method is read.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.actions.AppMenus.MenuContext;
import com.vd.tyrix.app.toolbar.ToolbarCommand;
import com.vd.tyrix.app.toolbar.ToolbarCommandCatalog;
import com.vd.tyrix.app.toolbar.ToolbarLayoutItem;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ToolbarSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public final class ToolbarSettingsPanel extends JPanel {
    private final JCheckBox showToolbarCheckBox = new JCheckBox();
    private final JCheckBox showSettingsButtonCheckBox = new JCheckBox();
    private final JButton resetToolbarButton = new JButton();
    private final Map<MenuContext, JButton> selectAllButtons = new LinkedHashMap<>();
    private final Map<MenuContext, JButton> selectNoneButtons = new LinkedHashMap<>();
    private final Map<MenuContext, JButton> resetSectionButtons = new LinkedHashMap<>();
    /**
     * Per context, maps command key to its check box; the insertion order from
     * createCommandCheckBoxes puts default-layout commands first, and it is also the order the
     * rows are laid out.
     */
    private final Map<MenuContext, Map<String, JCheckBox>> toolbarCommandCheckBoxes = new LinkedHashMap<>();
    private final JPanel page = SettingsLayoutSupport.createPage();
    /**
     * Base value that toolbarSettings() edits, so settings the panel has no control for are
     * carried over from the last load rather than reset.
     */
    private ToolbarSettings toolbarSettings = ToolbarSettings.defaults();

    public ToolbarSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);
        for (MenuContext context : MenuContext.values()) {
            // Check boxes are created once here; updateTexts only relabels and re-adds them, so
            // their selection survives a later call to updateTexts.
            toolbarCommandCheckBoxes.put(context, createCommandCheckBoxes(context));
            JButton selectAllButton = new JButton();
            JButton selectNoneButton = new JButton();
            JButton resetSectionButton = new JButton();
            selectAllButton.addActionListener(event -> selectAllCommands(context));
            selectNoneButton.addActionListener(event -> selectNoCommands(context));
            resetSectionButton.addActionListener(event -> resetCommandsToDefaults(context));
            selectAllButtons.put(context, selectAllButton);
            selectNoneButtons.put(context, selectNoneButton);
            resetSectionButtons.put(context, resetSectionButton);
        }
        // Resets every context's check boxes and the settings-button check box, and replaces the
        // stored base with defaults; the show-toolbar check box is left as it is.
        resetToolbarButton.addActionListener(event -> loadToolbarSettings(ToolbarSettings.defaults()));
        updateTexts();
    }

    /**
     * Safe to call again, for example after the language changes: it relabels, then clears and
     * rebuilds the page from the existing components, so selections are kept.
     */
    public void updateTexts() {
        showToolbarCheckBox.setText(I18n.tr("settings.toolbar.show_toolbar"));
        showSettingsButtonCheckBox.setText(I18n.tr("settings.toolbar.show_settings_button"));
        resetToolbarButton.setText(I18n.tr("settings.toolbar.reset_defaults"));
        for (MenuContext context : MenuContext.values()) {
            setButtonText(selectAllButtons, context, "settings.toolbar.select_all");
            setButtonText(selectNoneButtons, context, "settings.toolbar.select_none");
            setButtonText(resetSectionButtons, context, "settings.toolbar.reset_section_defaults");
        }
        for (Map.Entry<MenuContext, Map<String, JCheckBox>> contextEntry : toolbarCommandCheckBoxes.entrySet()) {
            for (Map.Entry<String, JCheckBox> commandEntry : contextEntry.getValue().entrySet()) {
                ToolbarCommand command = ToolbarCommandCatalog.command(commandEntry.getKey());
                // Keys without a catalog entry keep their previous label, which is empty on the
                // first call.
                if (command != null) {
                    commandEntry.getValue().setText(I18n.tr(command.labelKey()));
                }
            }
        }
        // Clearing first stops repeated calls from stacking duplicate sections.
        page.removeAll();
        JPanel generalBody = SettingsLayoutSupport.createFormColumn();
        showToolbarCheckBox.setAlignmentX(0f);
        showSettingsButtonCheckBox.setAlignmentX(0f);
        generalBody.add(SettingsLayoutSupport.createStandaloneRow(showToolbarCheckBox));
        generalBody.add(SettingsLayoutSupport.createStandaloneRow(showSettingsButtonCheckBox));
        page.add(SettingsLayoutSupport.createSection("settings.toolbar.section.general", null, generalBody));
        // Only the FILES, EDITOR and TERMINAL contexts get a section; check boxes of any other
        // MenuContext value are still read by toolbarSettings() but are not shown.
        page.add(SettingsLayoutSupport.createSection("settings.toolbar.section.files", null,
                toolbarCommandBody(MenuContext.FILES)));
        page.add(SettingsLayoutSupport.createSection("settings.toolbar.section.editor", null,
                toolbarCommandBody(MenuContext.EDITOR)));
        page.add(SettingsLayoutSupport.createSection("settings.toolbar.section.terminal", null,
                toolbarCommandBody(MenuContext.TERMINAL)));
        JPanel actionRow = new JPanel(new BorderLayout());
        actionRow.setOpaque(false);
        actionRow.setAlignmentX(0f);
        actionRow.add(resetToolbarButton, BorderLayout.WEST);
        page.add(actionRow);
        revalidate();
        repaint();
    }

    /**
     * The show-toolbar flag lives only in its check box and is not part of ToolbarSettings.
     */
    public void loadFrom(boolean showToolbar, ToolbarSettings toolbarSettings) {
        showToolbarCheckBox.setSelected(showToolbar);
        loadToolbarSettings(toolbarSettings);
    }

    public boolean showToolbar() {
        return showToolbarCheckBox.isSelected();
    }

    /**
     * Starts from the last loaded settings, falling back to defaults if null, and applies
     * withVisible once per check box, then the settings-button flag; unchecking one EDITOR command
     * changes only that context and key.
     */
    public ToolbarSettings toolbarSettings() {
        ToolbarSettings editedSettings = toolbarSettings == null ? ToolbarSettings.defaults() : toolbarSettings;
        for (Map.Entry<MenuContext, Map<String, JCheckBox>> contextEntry : toolbarCommandCheckBoxes.entrySet()) {
            MenuContext context = contextEntry.getKey();
            for (Map.Entry<String, JCheckBox> commandEntry : contextEntry.getValue().entrySet()) {
                editedSettings = editedSettings.withVisible(context, commandEntry.getKey(), commandEntry.getValue().isSelected());
            }
        }
        return editedSettings.withShowSettingsButton(showSettingsButtonCheckBox.isSelected());
    }

    /**
     * False both when the context has no map and when the key is absent from it.
     */
    boolean hasCommandCheckbox(MenuContext context, String commandKey) {
        Map<String, JCheckBox> checkBoxes = toolbarCommandCheckBoxes.get(context);
        return checkBoxes != null && checkBoxes.containsKey(commandKey);
    }

    void selectAllCommands(MenuContext context) {
        setAllCommandSelection(context, true);
    }

    void selectNoCommands(MenuContext context) {
        setAllCommandSelection(context, false);
    }

    /**
     * Changes only this context's check boxes; the stored base and other contexts are untouched,
     * and a key unknown to the catalog passes a null command to isVisible.
     */
    void resetCommandsToDefaults(MenuContext context) {
        Map<String, JCheckBox> checkBoxes = toolbarCommandCheckBoxes.get(context);
        if (checkBoxes == null) {
            return;
        }
        ToolbarSettings defaultSettings = ToolbarSettings.defaults();
        for (Map.Entry<String, JCheckBox> entry : checkBoxes.entrySet()) {
            ToolbarCommand command = ToolbarCommandCatalog.command(entry.getKey());
            entry.getValue().setSelected(defaultSettings.isVisible(context, command));
        }
    }

    /**
     * Two passes: first the customizable commands in default-layout order, skipping layout items
     * that are not commands; then any other customizable command available in this context is
     * appended. The containsKey check keeps a command already placed by the first pass from being
     * added twice.
     */
    private static Map<String, JCheckBox> createCommandCheckBoxes(MenuContext context) {
        Map<String, JCheckBox> checkBoxesByCommand = new LinkedHashMap<>();
        for (ToolbarLayoutItem item : ToolbarCommandCatalog.defaultLayout(context)) {
            if (item.type() == ToolbarLayoutItem.Type.COMMAND) {
                ToolbarCommand command = item.command();
                if (command.customizable()) {
                    checkBoxesByCommand.put(command.commandKey(), new JCheckBox());
                }
            }
        }
        for (ToolbarCommand command : ToolbarCommandCatalog.commands()) {
            if (command.customizable() && command.availableIn(context) && !checkBoxesByCommand.containsKey(command.commandKey())) {
                checkBoxesByCommand.put(command.commandKey(), new JCheckBox());
            }
        }
        return checkBoxesByCommand;
    }

    /**
     * The action row comes first, followed by one row per check box in map order.
     */
    private JPanel toolbarCommandBody(MenuContext context) {
        JPanel body = SettingsLayoutSupport.createFormColumn();
        body.add(toolbarActionRow(context));
        Map<String, JCheckBox> checkBoxes = toolbarCommandCheckBoxes.get(context);
        if (checkBoxes == null) {
            return body;
        }
        for (JCheckBox checkBox : checkBoxes.values()) {
            checkBox.setAlignmentX(0f);
            body.add(SettingsLayoutSupport.createStandaloneRow(checkBox));
        }
        return body;
    }

    private JPanel toolbarActionRow(MenuContext context) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(false);
        row.setAlignmentX(0f);
        // The 8-pixel bottom gap separates the buttons from the first check box; FlowLayout adds 8
        // pixels between buttons.
        row.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        JButton selectAllButton = selectAllButtons.get(context);
        JButton selectNoneButton = selectNoneButtons.get(context);
        JButton resetSectionButton = resetSectionButtons.get(context);
        if (selectAllButton != null) {
            row.add(selectAllButton);
        }
        if (selectNoneButton != null) {
            row.add(selectNoneButton);
        }
        if (resetSectionButton != null) {
            row.add(resetSectionButton);
        }
        return row;
    }

    /**
     * A null argument becomes defaults; the result is stored as the base for toolbarSettings(),
     * and each check box shows isVisible for its own context and command.
     */
    private void loadToolbarSettings(ToolbarSettings settings) {
        ToolbarSettings sanitizedSettings = settings == null ? ToolbarSettings.defaults() : settings;
        toolbarSettings = sanitizedSettings;
        showSettingsButtonCheckBox.setSelected(sanitizedSettings.showSettingsButton());
        for (Map.Entry<MenuContext, Map<String, JCheckBox>> contextEntry : toolbarCommandCheckBoxes.entrySet()) {
            MenuContext context = contextEntry.getKey();
            for (Map.Entry<String, JCheckBox> commandEntry : contextEntry.getValue().entrySet()) {
                ToolbarCommand command = ToolbarCommandCatalog.command(commandEntry.getKey());
                commandEntry.getValue().setSelected(sanitizedSettings.isVisible(context, command));
            }
        }
    }

    /**
     * Shared by select-all and select-none; a context without check boxes is a no-op.
     */
    private void setAllCommandSelection(MenuContext context, boolean selected) {
        Map<String, JCheckBox> checkBoxes = toolbarCommandCheckBoxes.get(context);
        if (checkBoxes == null) {
            return;
        }
        for (JCheckBox checkBox : checkBoxes.values()) {
            checkBox.setSelected(selected);
        }
    }

    /**
     * Contexts with no button in the given map are skipped.
     */
    private static void setButtonText(Map<MenuContext, JButton> buttons, MenuContext context, String textKey) {
        JButton button = buttons.get(context);
        if (button != null) {
            button.setText(I18n.tr(textKey));
        }
    }
}
