/*
 * Edits the text editor's tab size and word wrap, and rebuilds its one section whenever
 * updateTexts runs. Font family and size come in through loadFrom and go back out unchanged in
 * editorSettings(), because this panel has no control for them.
 */
package com.vd.tyrix.settings.ui;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.i18n.I18n;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class TextEditorSettingsPanel extends JPanel {

    /**
     * Tab size starts at 4, allows 1 to 16, and steps by 1.
     */
    private final JSpinner tabSizeSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 16, 1));
    private final JCheckBox wordWrapCheckBox = new JCheckBox();
    private final JPanel page = SettingsLayoutSupport.createPage();
    /**
     * Passed through untouched. These hold the defaults (13 for the size) until loadFrom supplies
     * real values.
     */
    private String loadedFontFamily = EditorSettings.defaultFontFamily();
    private int loadedFontSize = 13;

    public TextEditorSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);
        updateTexts();
    }

    public void updateTexts() {
        wordWrapCheckBox.setText(I18n.tr("settings.editor.word_wrap"));

        page.removeAll();
        JPanel behaviorForm = SettingsLayoutSupport.createFormColumn();
        wordWrapCheckBox.setAlignmentX(LEFT_ALIGNMENT);
        behaviorForm.add(SettingsLayoutSupport.createFormRow("settings.editor.tab_size", tabSizeSpinner));
        behaviorForm.add(SettingsLayoutSupport.createStandaloneRow(wordWrapCheckBox));

        page.add(SettingsLayoutSupport.createSection("settings.editor.section.behavior", null, behaviorForm));
        revalidate();
        repaint();
    }

    public void loadFrom(EditorSettings settings) {
        // A null argument falls back to the defaults before any control is set.
        EditorSettings sanitized = settings == null ? EditorSettings.defaults() : settings;
        loadedFontFamily = sanitized.fontFamily();
        loadedFontSize = sanitized.fontSize();
        tabSizeSpinner.setValue(sanitized.tabSize());
        wordWrapCheckBox.setSelected(sanitized.wordWrap());
    }

    public EditorSettings editorSettings() {
        return new EditorSettings(
                loadedFontFamily,
                loadedFontSize,
                spinnerInt(tabSizeSpinner, 4),
                wordWrapCheckBox.isSelected());
    }

    private static int spinnerInt(JSpinner spinner, int fallback) {
        Object value = spinner.getValue();
        return value instanceof Number number ? number.intValue() : fallback;
    }
}
