/*
 * Swing settings page for connection timeout, per-direction bandwidth limits, log retention days
 * and the automatic update check flag. Callers push values in with loadFrom and
 * setAutomaticUpdateChecks and read them back through the getters, most of which first commit text
 * still being typed in a spinner. Bandwidth limits are bytes per second outside the panel and
 * shown in the size system's medium input unit inside it, so the unit must be set before values
 * are converted in either direction. updateTexts rebuilds the page while reusing the same input
 * components, so their values survive a rebuild.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.SizeUnitSystem;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;

import java.awt.Component;
import java.awt.Dimension;
import java.text.ParseException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class ConnectionsSettingsPanel extends JPanel {
    /**
     * Spinner bounds: timeout 1 to 300 and retention 1 to 365; bandwidth 0 to 100000 in steps of
     * 0.5 of the displayed unit.
     */
    private final JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 300, 1));
    private final JSpinner logRetentionSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 365, 1));
    private final JSpinner downloadLimitSpinner = new JSpinner(new SpinnerNumberModel(0.0d, 0.0d, 100000.0d, 0.5d));
    private final JSpinner uploadLimitSpinner = new JSpinner(new SpinnerNumberModel(0.0d, 0.0d, 100000.0d, 0.5d));
    private final JLabel downloadLimitUnitLabel = new JLabel();
    private final JLabel uploadLimitUnitLabel = new JLabel();
    private final JCheckBox automaticUpdateChecksCheckBox = new JCheckBox();
    private final JPanel page = SettingsLayoutSupport.createPage();
    /**
     * bandwidthUnit is derived from sizeUnitSystem and drives both conversions and the "/s" unit
     * labels; loadFrom replaces both together.
     */
    private SizeUnitSystem sizeUnitSystem = SizeUnitSystem.defaultSystem();
    private SizeUnitSystem.SizeUnit bandwidthUnit = sizeUnitSystem.mediumInputUnit();

    public ConnectionsSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        // The number editor is installed before updateTexts so bandwidthEditor measures the
        // spinner with its final editor.
        configureBandwidthSpinner(downloadLimitSpinner);
        configureBandwidthSpinner(uploadLimitSpinner);
        add(page);
        updateTexts();
    }

    public void updateTexts() {
        // Clearing and re-adding every section lets section and row texts be rebuilt from their
        // keys on each call; the existing spinners and check box move into the new rows with their
        // values.
        page.removeAll();

        JPanel networkForm = SettingsLayoutSupport.createFormColumn();
        networkForm.add(SettingsLayoutSupport.createFormRow("settings.connections.connection_timeout", timeoutSpinner));
        page.add(SettingsLayoutSupport.createSection(
                "settings.connections.section.network",
                null,
                networkForm
        ));

        JPanel bandwidthForm = SettingsLayoutSupport.createFormColumn();
        bandwidthForm.add(SettingsLayoutSupport.createFormRow(
                "settings.connections.bandwidth_download",
                bandwidthEditor(downloadLimitSpinner, downloadLimitUnitLabel)
        ));
        bandwidthForm.add(SettingsLayoutSupport.createFormRow(
                "settings.connections.bandwidth_upload",
                bandwidthEditor(uploadLimitSpinner, uploadLimitUnitLabel)
        ));
        page.add(SettingsLayoutSupport.createSection(
                "settings.connections.section.bandwidth",
                "settings.connections.bandwidth_description",
                bandwidthForm
        ));

        JPanel logForm = SettingsLayoutSupport.createFormColumn();
        logForm.add(SettingsLayoutSupport.createFormRow("settings.connections.log_retention_days", logRetentionSpinner));
        page.add(SettingsLayoutSupport.createSection(
                "settings.connections.section.logging",
                null,
                logForm
        ));

        JPanel updateForm = SettingsLayoutSupport.createFormColumn();
        // Set here rather than in the constructor so each updateTexts call refreshes the
        // translated text.
        automaticUpdateChecksCheckBox.setText(I18n.tr("settings.updates.automatic_check"));
        automaticUpdateChecksCheckBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
        updateForm.add(SettingsLayoutSupport.createStandaloneRow(automaticUpdateChecksCheckBox));
        page.add(SettingsLayoutSupport.createSection(
                "settings.updates.section",
                null,
                updateForm
        ));

        refreshBandwidthUnitLabels();
        revalidate();
        repaint();
    }

    /**
     * Resets the bandwidth limits and unit system to their defaults.
     */
    public void loadFrom(int timeoutSeconds, int logRetentionDays) {
        loadFrom(timeoutSeconds, logRetentionDays, TransferBandwidthSettings.defaults(), SizeUnitSystem.defaultSystem());
    }

    /**
     * Timeout and retention are clamped into the spinner ranges, so 0 becomes 1 and 500 becomes
     * 300. Null settings or unit system fall back to defaults. The unit is set before the two
     * limits are converted, since toDisplayedUnitValue divides by it.
     */
    public void loadFrom(int timeoutSeconds, int logRetentionDays, TransferBandwidthSettings transferBandwidthSettings, SizeUnitSystem sizeUnitSystem) {
        timeoutSpinner.setValue(Math.max(1, Math.min(300, timeoutSeconds)));
        logRetentionSpinner.setValue(Math.max(1, Math.min(365, logRetentionDays)));
        this.sizeUnitSystem = sizeUnitSystem == null ? SizeUnitSystem.defaultSystem() : sizeUnitSystem;
        this.bandwidthUnit = this.sizeUnitSystem.mediumInputUnit();
        TransferBandwidthSettings sanitized = transferBandwidthSettings == null
                ? TransferBandwidthSettings.defaults()
                : transferBandwidthSettings;
        downloadLimitSpinner.setValue(toDisplayedUnitValue(sanitized.downloadBytesPerSecond()));
        uploadLimitSpinner.setValue(toDisplayedUnitValue(sanitized.uploadBytesPerSecond()));
        refreshBandwidthUnitLabels();
    }

    public void setAutomaticUpdateChecks(boolean automaticUpdateChecks) {
        automaticUpdateChecksCheckBox.setSelected(automaticUpdateChecks);
    }

    /**
     * Commits pending text first; if it does not parse, the previous value stays. The fallback 10
     * matches the spinner's initial value.
     */
    public int connectionTimeoutSeconds() {
        commitSpinnerEdit(timeoutSpinner);
        Object value = timeoutSpinner.getValue();
        return value instanceof Number number ? number.intValue() : 10;
    }

    public int logRetentionDays() {
        commitSpinnerEdit(logRetentionSpinner);
        Object value = logRetentionSpinner.getValue();
        return value instanceof Number number ? number.intValue() : 10;
    }

    public boolean automaticUpdateChecks() {
        return automaticUpdateChecksCheckBox.isSelected();
    }

    /**
     * Both spinners go through the comma-aware commit before conversion, so text typed but not yet
     * confirmed is included.
     */
    public TransferBandwidthSettings transferBandwidthSettings() {
        commitBandwidthSpinnerEdit(downloadLimitSpinner);
        commitBandwidthSpinnerEdit(uploadLimitSpinner);
        return new TransferBandwidthSettings(
                toBytesPerSecond(downloadLimitSpinner),
                toBytesPerSecond(uploadLimitSpinner)
        );
    }

    private static void configureBandwidthSpinner(JSpinner spinner) {
        // "0.##" shows at most two decimals, so 1.234 is displayed as "1.23".
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.##"));
    }

    private static void commitSpinnerEdit(JSpinner spinner) {
        try {
            spinner.commitEdit();
        } catch (ParseException ignored) {
        }
    }

    // Parses the typed text directly so a comma is accepted as decimal separator.
    private static void commitBandwidthSpinnerEdit(JSpinner spinner) {
        if (spinner.getEditor() instanceof JSpinner.DefaultEditor defaultEditor) {
            String text = defaultEditor.getTextField().getText();
            // Unedited text is only the rounded display of the current value, so the value is kept.
            if (text != null && text.equals(displayedText(defaultEditor.getTextField()))) {
                return;
            }
            if (text != null && !text.isBlank()) {
                try {
                    // A comma becomes a dot, so "1,5" is read as 1.5. A negative number is raised
                    // to 0 and one above the spinner maximum is lowered to it. Unparsable text
                    // falls through to the normal commit.
                    double parsed = Math.max(0d, Double.parseDouble(text.trim().replace(',', '.')));
                    if (spinner.getModel() instanceof SpinnerNumberModel model
                            && model.getMaximum() instanceof Number maximum) {
                        parsed = Math.min(parsed, maximum.doubleValue());
                    }
                    spinner.setValue(parsed);
                    return;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        commitSpinnerEdit(spinner);
    }

    private static String displayedText(JFormattedTextField field) {
        try {
            // Returns null when there is no formatter or the value cannot be formatted, so the
            // caller goes on to parse the typed text.
            return field.getFormatter() == null ? null : field.getFormatter().valueToString(field.getValue());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Width is at least 96 pixels and the maximum size equals the preferred size, so BoxLayout
     * does not stretch the spinner; the glue takes spare width so spinner and unit label stay at
     * the left.
     */
    private static JPanel bandwidthEditor(JSpinner spinner, JLabel unitLabel) {
        JPanel editor = new JPanel();
        editor.setOpaque(false);
        editor.setLayout(new BoxLayout(editor, BoxLayout.X_AXIS));
        Dimension preferredSize = spinner.getPreferredSize();
        spinner.setPreferredSize(new Dimension(Math.max(96, preferredSize.width), preferredSize.height));
        spinner.setMaximumSize(new Dimension(Math.max(96, preferredSize.width), preferredSize.height));
        editor.add(spinner);
        editor.add(Box.createHorizontalStrut(8));
        editor.add(unitLabel);
        editor.add(Box.createHorizontalGlue());
        editor.setAlignmentX(Component.LEFT_ALIGNMENT);
        return editor;
    }

    private void refreshBandwidthUnitLabels() {
        String label = bandwidthUnit.symbol() + "/s";
        downloadLimitUnitLabel.setText(label);
        uploadLimitUnitLabel.setText(label);
    }

    /**
     * Zero or negative shows as 0; otherwise bytes are divided by the unit size, so with a
     * 1000-byte unit 2500 B/s shows as 2.5.
     */
    private double toDisplayedUnitValue(long bytesPerSecond) {
        if (bytesPerSecond <= 0L) {
            return 0.0d;
        }
        return (double) bytesPerSecond / bandwidthUnit.bytes();
    }

    /**
     * Inverse of toDisplayedUnitValue: with a 1000-byte unit, 2.5 becomes 2500 B/s after rounding;
     * zero, negative or non-numeric values give 0.
     */
    private long toBytesPerSecond(JSpinner spinner) {
        Object value = spinner.getValue();
        double displayedValue = value instanceof Number number ? number.doubleValue() : 0.0d;
        if (displayedValue <= 0.0d) {
            return 0L;
        }
        return Math.max(0L, Math.round(displayedValue * bandwidthUnit.bytes()));
    }
}
