/*
 * Edits terminal options: four behaviour checkboxes, plus two compatibility checkboxes and a
 * scrollback spinner. loadFrom copies a TerminalSettings into the controls, and terminalSettings()
 * builds a new one from their current state. Font family and size have no control here. They are
 * kept from the last loadFrom and passed through unchanged, so reading the settings back does not
 * lose them. updateTexts sets the labels and rebuilds both sections; it can be called again after
 * a language change.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.TerminalSettings;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class TerminalSettingsPanel extends JPanel {

    /**
     * Starts at 5000 lines, allows 100 to 200000, and steps by 100 per arrow click.
     */
    private final JSpinner scrollbackLinesSpinner = new JSpinner(new SpinnerNumberModel(5000, 100, 200_000, 100));
    private final JCheckBox copyOnSelectCheckBox = new JCheckBox();
    private final JCheckBox pasteOnMiddleMouseClickCheckBox = new JCheckBox();
    private final JCheckBox audibleBellCheckBox = new JCheckBox();
    private final JCheckBox cursorBlinkingCheckBox = new JCheckBox();
    private final JCheckBox altSendsEscapeCheckBox = new JCheckBox();
    private final JCheckBox mouseReportingCheckBox = new JCheckBox();
    private final JPanel page = SettingsLayoutSupport.createPage();
    /**
     * Not shown in this panel and only passed through to terminalSettings(). They hold the
     * defaults (13 for the size) until loadFrom runs.
     */
    private String loadedFontFamily = TerminalSettings.defaultFontFamily();
    private int loadedFontSize = 13;

    public TerminalSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);
        updateTexts();
    }

    public void updateTexts() {
        copyOnSelectCheckBox.setText(I18n.tr("settings.terminal.copy_on_select"));
        pasteOnMiddleMouseClickCheckBox.setText(I18n.tr("settings.terminal.paste_on_middle_mouse_click"));
        audibleBellCheckBox.setText(I18n.tr("settings.terminal.audible_bell"));
        cursorBlinkingCheckBox.setText(I18n.tr("settings.terminal.cursor_blinking"));
        altSendsEscapeCheckBox.setText(I18n.tr("settings.terminal.alt_sends_escape"));
        mouseReportingCheckBox.setText(I18n.tr("settings.terminal.mouse_reporting"));

        // The page is emptied before the sections are added again, so repeated calls replace the
        // layout instead of duplicating it.
        page.removeAll();
        JPanel behaviorForm = SettingsLayoutSupport.createFormColumn();
        copyOnSelectCheckBox.setAlignmentX(LEFT_ALIGNMENT);
        pasteOnMiddleMouseClickCheckBox.setAlignmentX(LEFT_ALIGNMENT);
        audibleBellCheckBox.setAlignmentX(LEFT_ALIGNMENT);
        cursorBlinkingCheckBox.setAlignmentX(LEFT_ALIGNMENT);
        behaviorForm.add(SettingsLayoutSupport.createStandaloneRow(copyOnSelectCheckBox));
        behaviorForm.add(SettingsLayoutSupport.createStandaloneRow(pasteOnMiddleMouseClickCheckBox));
        behaviorForm.add(SettingsLayoutSupport.createStandaloneRow(audibleBellCheckBox));
        behaviorForm.add(SettingsLayoutSupport.createStandaloneRow(cursorBlinkingCheckBox));
        page.add(SettingsLayoutSupport.createSection("settings.terminal.section.behavior", null, behaviorForm));

        JPanel compatibilityForm = SettingsLayoutSupport.createFormColumn();
        altSendsEscapeCheckBox.setAlignmentX(LEFT_ALIGNMENT);
        mouseReportingCheckBox.setAlignmentX(LEFT_ALIGNMENT);
        compatibilityForm.add(SettingsLayoutSupport.createStandaloneRow(altSendsEscapeCheckBox));
        compatibilityForm.add(SettingsLayoutSupport.createStandaloneRow(mouseReportingCheckBox));
        compatibilityForm.add(SettingsLayoutSupport.createFormRow("settings.terminal.scrollback_lines", scrollbackLinesSpinner));

        page.add(SettingsLayoutSupport.createSection("settings.terminal.section.compatibility", null, compatibilityForm));
        revalidate();
        repaint();
    }

    public void loadFrom(TerminalSettings settings) {
        // Null input falls back to the defaults, so every control gets a defined value.
        TerminalSettings sanitized = settings == null ? TerminalSettings.defaults() : settings;
        loadedFontFamily = sanitized.fontFamily();
        loadedFontSize = sanitized.fontSize();
        scrollbackLinesSpinner.setValue(sanitized.scrollbackLines());
        copyOnSelectCheckBox.setSelected(sanitized.copyOnSelect());
        pasteOnMiddleMouseClickCheckBox.setSelected(sanitized.pasteOnMiddleMouseClick());
        audibleBellCheckBox.setSelected(sanitized.audibleBell());
        cursorBlinkingCheckBox.setSelected(sanitized.cursorBlinking());
        altSendsEscapeCheckBox.setSelected(sanitized.altSendsEscape());
        mouseReportingCheckBox.setSelected(sanitized.mouseReporting());
    }

    public TerminalSettings terminalSettings() {
        return new TerminalSettings(
                loadedFontFamily,
                loadedFontSize,
                spinnerInt(scrollbackLinesSpinner, 5000),
                copyOnSelectCheckBox.isSelected(),
                pasteOnMiddleMouseClickCheckBox.isSelected(),
                audibleBellCheckBox.isSelected(),
                cursorBlinkingCheckBox.isSelected(),
                altSendsEscapeCheckBox.isSelected(),
                mouseReportingCheckBox.isSelected());
    }

    /**
     * Returns the spinner value as an int when it is a Number, otherwise the fallback. For
     * example, an Integer 2500 gives 2500.
     */
    private static int spinnerInt(JSpinner spinner, int fallback) {
        Object value = spinner.getValue();
        return value instanceof Number number ? number.intValue() : fallback;
    }
}
