/*
 * Settings page for the interface language, the size unit system and the timestamp pattern.
 * loadFrom pushes stored values into the controls with fallbacks, and selectedLanguageCode,
 * selectedSizeUnitSystem and timestampPattern read them back. updateTexts runs from the
 * constructor and again to refresh labels: it saves the current choices, rebuilds both combo
 * models and renderers with translated labels, restores the choices and recreates the layout.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.i18n.LanguageOption;
import com.vd.tyrix.settings.model.AppearanceSettings;
import com.vd.tyrix.settings.model.SizeUnitSystem;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class GeneralSettingsPanel extends JPanel {
    private final JComboBox<LanguageOption> languageComboBox = new JComboBox<>();
    private final JComboBox<SizeUnitSystem> sizeUnitSystemComboBox = new JComboBox<>();
    private final JTextField timestampPatternField = new JTextField(16);
    private final JPanel page = SettingsLayoutSupport.createPage();

    public GeneralSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);
        updateTexts();
    }

    /**
     * An unknown language code falls back to the current language, a null unit system to the
     * default system, and a null pattern to the default timestamp pattern.
     */
    public void loadFrom(String languageCode, SizeUnitSystem sizeUnitSystem, String timestampPattern) {
        loadLanguageSelection(languageCode);
        sizeUnitSystemComboBox.setSelectedItem(sizeUnitSystem == null ? SizeUnitSystem.defaultSystem() : sizeUnitSystem);
        timestampPatternField.setText(timestampPattern == null ? AppearanceSettings.DEFAULT_TIMESTAMP_PATTERN : timestampPattern);
    }

    public String selectedLanguageCode() {
        LanguageOption selected = (LanguageOption) languageComboBox.getSelectedItem();
        // When nothing is selected, as on the first updateTexts before any model is set, the code
        // of the current application language is returned.
        return selected == null ? I18n.currentLanguage().code() : selected.code();
    }

    public SizeUnitSystem selectedSizeUnitSystem() {
        Object selectedItem = sizeUnitSystemComboBox.getSelectedItem();
        // The pattern match also covers an empty selection, which gives the default system.
        return selectedItem instanceof SizeUnitSystem sizeUnitSystem ? sizeUnitSystem : SizeUnitSystem.defaultSystem();
    }

    public String timestampPattern() {
        return timestampPatternField.getText();
    }

    public void updateTexts() {
        // The current values are captured first because replacing the language model and removing
        // all unit items clears the selections.
        String selectedLanguageCode = selectedLanguageCode();
        SizeUnitSystem selectedSizeUnitSystem = selectedSizeUnitSystem();
        String timestampPattern = timestampPattern();

        page.removeAll();
        initializeLanguageChoices();
        loadLanguageSelection(selectedLanguageCode);
        initializeSizeUnitSystemChoices();
        sizeUnitSystemComboBox.setSelectedItem(selectedSizeUnitSystem);
        timestampPatternField.setText(timestampPattern);

        JPanel languageForm = SettingsLayoutSupport.createFormColumn();
        languageForm.add(SettingsLayoutSupport.createFormRow("menu.language", languageComboBox));
        page.add(SettingsLayoutSupport.createSection("settings.general.section.application", null, languageForm));

        JPanel formattingForm = SettingsLayoutSupport.createFormColumn();
        formattingForm.add(SettingsLayoutSupport.createFormRow("settings.general.size_unit_system", sizeUnitSystemComboBox));
        // Keeps a width of at least 16 columns without shrinking a field that was set wider.
        timestampPatternField.setColumns(Math.max(timestampPatternField.getColumns(), 16));
        formattingForm.add(SettingsLayoutSupport.createFormRow("settings.general.timestamp_pattern", timestampPatternField));
        page.add(SettingsLayoutSupport.createSection("settings.general.section.formatting", null, formattingForm));
        revalidate();
        repaint();
    }

    private void initializeLanguageChoices() {
        languageComboBox.setModel(new DefaultComboBoxModel<>(I18n.availableLanguages().toArray(LanguageOption[]::new)));
        // Shows each language by its display name; a value that is not a LanguageOption, such as
        // null, renders as empty text.
        languageComboBox.setRenderer((list, value, index, isSelected, cellHasFocus) -> {
            LanguageOption languageOption = value instanceof LanguageOption ? value : null;
            return new DefaultListCellRenderer().getListCellRendererComponent(
                    list,
                    languageOption == null ? "" : I18n.displayName(languageOption),
                    index,
                    isSelected,
                    cellHasFocus
            );
        });
        // Fixes the width at 220 pixels while keeping the height the combo box computes.
        languageComboBox.setPreferredSize(new Dimension(220, languageComboBox.getPreferredSize().height));
    }

    private void loadLanguageSelection(String languageCode) {
        // Codes match case-insensitively and the first match wins. A null or unknown code matches
        // nothing and selects the current language.
        LanguageOption selected = I18n.availableLanguages().stream()
                .filter(language -> language.code().equalsIgnoreCase(languageCode))
                .findFirst()
                .orElse(I18n.currentLanguage());
        languageComboBox.setSelectedItem(selected);
    }

    private void initializeSizeUnitSystemChoices() {
        // Old items are cleared so that repeated calls do not add the unit systems twice.
        sizeUnitSystemComboBox.removeAllItems();
        sizeUnitSystemComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The parent renderer applies the selection colours and focus; only the text is
                // then replaced with the translated label.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof SizeUnitSystem sizeUnitSystem) {
                    label.setText(I18n.tr(sizeUnitSystem.labelKey()));
                }
                return label;
            }
        });
        for (SizeUnitSystem sizeUnitSystem : SizeUnitSystem.values()) {
            sizeUnitSystemComboBox.addItem(sizeUnitSystem);
        }
    }
}
