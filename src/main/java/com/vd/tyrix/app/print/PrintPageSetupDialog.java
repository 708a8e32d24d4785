/*
 * Runs a modal Swing dialog where the user picks paper size, orientation and margins, and returns
 * the result as a new PageFormat. show creates an instance from a private copy of the caller's
 * format and seeds the combos and spinners from it. showDialog builds the window and blocks until
 * it is closed. The OK handler calls buildPageFormat, which checks the margins and stores the
 * result in selectedFormat. The UI works in millimetres while Paper works in points, and
 * POINTS_PER_MM (72 points per 25.4 mm) converts between them.
 */
package com.vd.tyrix.app.print;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

final class PrintPageSetupDialog {
    private static final double POINTS_PER_MM = 2.834645669291339;
    /**
     * Measured in points (about 1.4 mm) on each side. For example, a paper 595 points wide matches
     * A4 (210 mm = 595.28 points), since the gap of 0.28 is within the tolerance.
     */
    private static final double SIZE_MATCH_TOLERANCE = 4.0;
    /**
     * Used when a margin read from the format is negative or not finite; 12.7 mm is 36 points.
     */
    private static final double DEFAULT_MARGIN_MM = 12.7;

    /**
     * Only read from, to seed the controls; buildPageFormat builds a fresh PageFormat instead of
     * editing this one.
     */
    private final PageFormat currentFormat;
    private final JComboBox<PaperPreset> paperCombo;
    private final JComboBox<OrientationOption> orientationCombo = new JComboBox<>(OrientationOption.values());
    private final JSpinner topMarginSpinner;
    private final JSpinner bottomMarginSpinner;
    private final JSpinner leftMarginSpinner;
    private final JSpinner rightMarginSpinner;
    private final JLabel statusLabel = new JLabel(" ");
    /**
     * Stays null unless OK produced a valid format, so cancelling or closing the window yields an
     * empty Optional.
     */
    private PageFormat selectedFormat;

    private PrintPageSetupDialog(PageFormat currentFormat) {
        // Must run first, because every following step reads from the copy rather than from the
        // caller's object.
        this.currentFormat = copyPageFormat(currentFormat);
        List<PaperPreset> presets = paperPresets(this.currentFormat);
        this.paperCombo = new JComboBox<>(presets.toArray(PaperPreset[]::new));
        // When no standard size matched, paperPresets added a custom entry made from this paper's
        // own size, so the search finds that entry.
        this.paperCombo.setSelectedItem(selectPreset(presets, this.currentFormat));
        this.orientationCombo.setSelectedItem(OrientationOption.from(this.currentFormat));
        this.topMarginSpinner = marginSpinner(topMarginMm(this.currentFormat));
        this.bottomMarginSpinner = marginSpinner(bottomMarginMm(this.currentFormat));
        this.leftMarginSpinner = marginSpinner(leftMarginMm(this.currentFormat));
        this.rightMarginSpinner = marginSpinner(rightMarginMm(this.currentFormat));
        this.statusLabel.setForeground(UiStateColors.validationErrorText());
    }

    /**
     * A null currentFormat is accepted and replaced by a default PageFormat during copying.
     */
    static Optional<PageFormat> show(Component parent, PageFormat currentFormat) {
        PrintPageSetupDialog pageSetup = new PrintPageSetupDialog(currentFormat);
        return pageSetup.showDialog(parent);
    }

    private Optional<PageFormat> showDialog(Component parent) {
        Window owner = DialogUi.resolveOwner(parent);
        // APPLICATION_MODAL makes setVisible(true) below block until a button handler disposes the
        // dialog.
        JDialog dialog = new JDialog(owner, I18n.tr("print.page_setup_title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JButton okButton = new JButton(I18n.tr("button.ok"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        okButton.addActionListener(event -> {
            PageFormat format = buildPageFormat();
            // On invalid margins the dialog stays open and shows the error, so the user can
            // correct them.
            if (format == null) {
                statusLabel.setText(I18n.tr("print.page_setup_invalid_margins"));
                return;
            }
            selectedFormat = format;
            dialog.dispose();
        });
        cancelButton.addActionListener(event -> dialog.dispose());

        JPanel bottom = new JPanel(new BorderLayout(8, 0));
        bottom.add(statusLabel, BorderLayout.CENTER);
        bottom.add(DialogUi.buttonRow(okButton, cancelButton), BorderLayout.EAST);

        dialog.setContentPane(DialogUi.contentPanel(null, formPanel(), bottom));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.pack();
        dialog.setMinimumSize(new Dimension(420, dialog.getPreferredSize().height));
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // Reached only after the modal dialog closes, when selectedFormat holds the OK result or
        // is still null.
        return Optional.ofNullable(selectedFormat);
    }

    /**
     * Builds a two-column grid with labels in column 0 and fields in column 1; row advances once
     * per label/field pair.
     */
    private JPanel formPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;

        int row = 0;
        addLabel(panel, gbc, row, I18n.tr("print.page_setup_paper"));
        addField(panel, gbc, row++, paperCombo);

        addLabel(panel, gbc, row, I18n.tr("print.page_setup_orientation"));
        addField(panel, gbc, row++, orientationCombo);

        gbc.gridx = 0;
        gbc.gridy = row++;
        // The margins heading spans both columns with a larger top gap. gridwidth and insets are
        // reset afterwards because the same constraints object is reused and the helpers do not
        // touch these two fields.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(14, 4, 4, 4);
        panel.add(new JLabel(I18n.tr("print.page_setup_margins")), gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(4, 4, 4, 4);

        addLabel(panel, gbc, row, I18n.tr("print.page_setup_top"));
        addField(panel, gbc, row++, topMarginSpinner);
        addLabel(panel, gbc, row, I18n.tr("print.page_setup_bottom"));
        addField(panel, gbc, row++, bottomMarginSpinner);
        addLabel(panel, gbc, row, I18n.tr("print.page_setup_left"));
        addField(panel, gbc, row++, leftMarginSpinner);
        addLabel(panel, gbc, row, I18n.tr("print.page_setup_right"));
        addField(panel, gbc, row, rightMarginSpinner);

        return panel;
    }

    /**
     * Sets only position, weight and fill; insets, anchor and gridwidth carry over from the
     * caller's constraints.
     */
    private static void addLabel(JPanel panel, GridBagConstraints gbc, int row, String text) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(text), gbc);
    }

    /**
     * weightx 1 and HORIZONTAL fill let the field column take any extra width while labels keep
     * their natural size.
     */
    private static void addField(JPanel panel, GridBagConstraints gbc, int row, Component field) {
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, gbc);
    }

    /**
     * Returns null when a combo has no selection, or when the margins leave zero or negative
     * printable width or height. For example, a custom paper 100 mm wide with left and right
     * margins of 50 mm each is rejected, because the two margins add up to the full width.
     */
    private PageFormat buildPageFormat() {
        PaperPreset preset = (PaperPreset) paperCombo.getSelectedItem();
        OrientationOption orientation = (OrientationOption) orientationCombo.getSelectedItem();
        if (preset == null || orientation == null) {
            return null;
        }

        double left = mmToPoints(numberValue(leftMarginSpinner));
        double right = mmToPoints(numberValue(rightMarginSpinner));
        double top = mmToPoints(numberValue(topMarginSpinner));
        double bottom = mmToPoints(numberValue(bottomMarginSpinner));
        if (left + right >= preset.widthPoints || top + bottom >= preset.heightPoints) {
            return null;
        }

        // Size and margins are set on the unrotated Paper, and orientation goes on the PageFormat,
        // so the margins refer to the paper's own sides.
        Paper paper = new Paper();
        paper.setSize(preset.widthPoints, preset.heightPoints);
        paper.setImageableArea(left, top,
                preset.widthPoints - left - right,
                preset.heightPoints - top - bottom);

        PageFormat format = new PageFormat();
        format.setPaper(paper);
        format.setOrientation(orientation.pageFormatOrientation);
        return format;
    }

    private static JSpinner marginSpinner(double value) {
        // Range is 0 to 100 mm in steps of 1 mm, shown with one decimal place.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(safeMargin(value), 0.0, 100.0, 1.0));
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.0"));
        spinner.setPreferredSize(new Dimension(92, spinner.getPreferredSize().height));
        return spinner;
    }

    private static double safeMargin(double value) {
        return Double.isFinite(value) && value >= 0 ? value : DEFAULT_MARGIN_MM;
    }

    private static double numberValue(JSpinner spinner) {
        Object value = spinner.getValue();
        // Falls back to 0 mm if the spinner ever holds a non-number.
        return value instanceof Number number ? number.doubleValue() : 0;
    }

    /**
     * Offers three fixed sizes, plus a localized custom entry only when the current paper matches
     * none of them. That entry's size is converted from points to mm and back to points by the
     * record constructor.
     */
    private static List<PaperPreset> paperPresets(PageFormat currentFormat) {
        List<PaperPreset> presets = new ArrayList<>();
        presets.add(new PaperPreset("A4", 210.0, 297.0));
        presets.add(new PaperPreset("Letter", 215.9, 279.4));
        presets.add(new PaperPreset("Legal", 215.9, 355.6));
        Paper paper = currentFormat.getPaper();
        if (selectPreset(presets, currentFormat) == null) {
            presets.add(new PaperPreset(I18n.tr("print.paper_custom"),
                    pointsToMm(paper.getWidth()),
                    pointsToMm(paper.getHeight())));
        }
        return presets;
    }

    /**
     * Returns the first preset whose width and height both fall within tolerance. Width is
     * compared only with width, so a paper with its sides swapped does not match.
     */
    private static PaperPreset selectPreset(List<PaperPreset> presets, PageFormat format) {
        Paper paper = format.getPaper();
        for (PaperPreset preset : presets) {
            if (Math.abs(preset.widthPoints - paper.getWidth()) <= SIZE_MATCH_TOLERANCE
                    && Math.abs(preset.heightPoints - paper.getHeight()) <= SIZE_MATCH_TOLERANCE) {
                return preset;
            }
        }
        return null;
    }

    private static PageFormat copyPageFormat(PageFormat source) {
        PageFormat safeSource = source == null ? new PageFormat() : source;
        // Cloning the Paper as well gives the copy its own Paper object, separate from the
        // source's.
        PageFormat copy = (PageFormat) safeSource.clone();
        copy.setPaper((Paper) safeSource.getPaper().clone());
        return copy;
    }

    private static double topMarginMm(PageFormat format) {
        return pointsToMm(format.getPaper().getImageableY());
    }

    private static double bottomMarginMm(PageFormat format) {
        Paper paper = format.getPaper();
        // The bottom margin is what remains below the imageable rectangle. For example, a
        // 792-point-high paper with imageable y 72 and height 648 gives 72 points, which is 25.4
        // mm.
        return pointsToMm(paper.getHeight() - paper.getImageableY() - paper.getImageableHeight());
    }

    private static double leftMarginMm(PageFormat format) {
        return pointsToMm(format.getPaper().getImageableX());
    }

    private static double rightMarginMm(PageFormat format) {
        Paper paper = format.getPaper();
        // The right margin is the paper width minus the imageable x and imageable width.
        return pointsToMm(paper.getWidth() - paper.getImageableX() - paper.getImageableWidth());
    }

    private static double mmToPoints(double mm) {
        return mm * POINTS_PER_MM;
    }

    private static double pointsToMm(double points) {
        return points / POINTS_PER_MM;
    }

    /**
     * Keeps millimetres for display and points for building the Paper. The three-argument
     * constructor derives the points from the millimetres.
     */
    private record PaperPreset(String name, double widthMm, double heightMm, double widthPoints, double heightPoints) {
        PaperPreset(String name, double widthMm, double heightMm) {
            this(name, widthMm, heightMm, mmToPoints(widthMm), mmToPoints(heightMm));
        }

        @Override
        public String toString() {
            // %.0f rounds for display, so Letter shows as 216 x 279 mm while its exact size is
            // kept in the fields.
            return "%s (%.0f x %.0f mm)".formatted(name, widthMm, heightMm);
        }
    }

    /**
     * Pairs a localized combo label with the matching PageFormat orientation constant.
     */
    private enum OrientationOption {
        PORTRAIT(I18n.tr("print.page_setup_portrait"), PageFormat.PORTRAIT),
        LANDSCAPE(I18n.tr("print.page_setup_landscape"), PageFormat.LANDSCAPE);

        private final String label;
        private final int pageFormatOrientation;

        OrientationOption(String label, int pageFormatOrientation) {
            this.label = label;
            this.pageFormatOrientation = pageFormatOrientation;
        }

        static OrientationOption from(PageFormat format) {
            // Any orientation other than LANDSCAPE, including a null format, maps to PORTRAIT.
            return format != null && format.getOrientation() == PageFormat.LANDSCAPE ? LANDSCAPE : PORTRAIT;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
