/*
 * Edits the text, hex and image viewer options through check boxes and two spinners, and carries
 * the font and audio values through unchanged. loadFrom copies a ViewerUiSettings into the
 * controls and into private fields. viewerSettings() reads them back into a new ViewerUiSettings.
 * updateTexts relabels and rebuilds the page without changing any value.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ViewerUiSettings;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class ViewerSettingsPanel extends JPanel {
    /**
     * Page size in KiB: starts at 64, range 4 to 1024, step 4.
     */
    private final JSpinner pageKilobytesSpinner = new JSpinner(new SpinnerNumberModel(64, 4, 1024, 4));
    /**
     * Starts at 16, range 8 to 32, step 1.
     */
    private final JSpinner hexBytesPerRowSpinner = new JSpinner(new SpinnerNumberModel(16, 8, 32, 1));
    private final JCheckBox textWrapCheckBox = new JCheckBox();
    private final JCheckBox showHexTextColumnCheckBox = new JCheckBox();
    private final JCheckBox showImageMetadataCheckBox = new JCheckBox();
    private final JPanel page = SettingsLayoutSupport.createPage();
    /**
     * Font and audio fields have no controls on this page; they keep the loaded values so
     * viewerSettings() can return them unchanged.
     */
    private String loadedFontFamily = ViewerUiSettings.defaultFontFamily();
    private int loadedFontSize = 13;
    private int audioVolume = 100;
    private boolean audioAutoNext;
    private boolean audioWrapToFirst;
    private boolean audioSpectrumEnabled = true;

    public ViewerSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);
        updateTexts();
    }

    public void updateTexts() {
        textWrapCheckBox.setText(I18n.tr("settings.viewer.text_wrap"));
        showHexTextColumnCheckBox.setText(I18n.tr("settings.viewer.show_hex_text_column"));
        showImageMetadataCheckBox.setText(I18n.tr("settings.viewer.show_image_metadata_panel"));
        // Clearing before re-adding the same components keeps repeated calls from duplicating
        // sections.
        page.removeAll();
        JPanel textForm = SettingsLayoutSupport.createFormColumn();
        textWrapCheckBox.setAlignmentX(0f);
        textForm.add(SettingsLayoutSupport.createStandaloneRow(textWrapCheckBox));
        textForm.add(SettingsLayoutSupport.createFormRow("settings.viewer.page_kib", pageKilobytesSpinner));
        page.add(SettingsLayoutSupport.createSection("settings.viewer.section.text", null, textForm));
        JPanel hexForm = SettingsLayoutSupport.createFormColumn();
        showHexTextColumnCheckBox.setAlignmentX(0f);
        hexForm.add(SettingsLayoutSupport.createStandaloneRow(showHexTextColumnCheckBox));
        hexForm.add(SettingsLayoutSupport.createFormRow("settings.viewer.hex_bytes_per_row", hexBytesPerRowSpinner));
        page.add(SettingsLayoutSupport.createSection("settings.viewer.section.hex", null, hexForm));
        JPanel imageForm = SettingsLayoutSupport.createFormColumn();
        showImageMetadataCheckBox.setAlignmentX(0f);
        imageForm.add(SettingsLayoutSupport.createStandaloneRow(showImageMetadataCheckBox));
        page.add(SettingsLayoutSupport.createSection("settings.viewer.section.image", null, imageForm));
        revalidate();
        repaint();
    }

    public void loadFrom(ViewerUiSettings settings) {
        // A null argument falls back to defaults, so every control and field gets a value.
        ViewerUiSettings sanitized = settings == null ? ViewerUiSettings.defaults() : settings;
        loadedFontFamily = sanitized.fontFamily();
        loadedFontSize = sanitized.fontSize();
        textWrapCheckBox.setSelected(sanitized.textWrap());
        pageKilobytesSpinner.setValue(sanitized.pageKilobytes());
        hexBytesPerRowSpinner.setValue(sanitized.hexBytesPerRow());
        showHexTextColumnCheckBox.setSelected(sanitized.showHexTextColumn());
        showImageMetadataCheckBox.setSelected(sanitized.showImageMetadata());
        audioVolume = sanitized.audioVolume();
        audioAutoNext = sanitized.audioAutoNext();
        audioWrapToFirst = sanitized.audioWrapToFirst();
        audioSpectrumEnabled = sanitized.audioSpectrumEnabled();
    }

    public ViewerUiSettings viewerSettings() {
        // Argument order differs from the page order: hex bytes per row is passed before page
        // size, and the spinner fallbacks 16 and 64 match the spinner models' initial values.
        return new ViewerUiSettings(
                loadedFontFamily,
                loadedFontSize,
                textWrapCheckBox.isSelected(),
                spinnerInt(hexBytesPerRowSpinner, 16),
                spinnerInt(pageKilobytesSpinner, 64),
                showHexTextColumnCheckBox.isSelected(),
                showImageMetadataCheckBox.isSelected(),
                audioVolume,
                audioAutoNext,
                audioWrapToFirst,
                audioSpectrumEnabled
        );
    }

    /**
     * Returns the value's intValue when it is a Number; for any other value, including null, it
     * returns the fallback.
     */
    private static int spinnerInt(JSpinner spinner, int fallback) {
        Object value = spinner.getValue();
        return value instanceof Number number ? number.intValue() : fallback;
    }
}
