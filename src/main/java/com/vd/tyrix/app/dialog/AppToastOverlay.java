/*
 * Shows a short message in a small rounded box at the bottom-right of a window as its glass pane,
 * then hides it after 2.8 seconds. showToast sets the label, makes the overlay visible and
 * restarts a one-shot timer, always on the event dispatch thread. The bottom margin is read again
 * from a supplier on each show, so callers can keep the toast clear of a footer. Colors come from
 * the current Look and Feel's panel and label colors and are reapplied whenever updateUI runs.
 */
package com.vd.tyrix.app.dialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.IntSupplier;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class AppToastOverlay extends JPanel {
    private static final int HORIZONTAL_MARGIN = 16;
    private static final int VERTICAL_MARGIN = 16;
    private final JLabel messageLabel = new JLabel("", SwingConstants.CENTER);
    private final JPanel toast = new JPanel(new GridBagLayout());
    private final GridBagConstraints toastConstraints = new GridBagConstraints();
    private final Timer hideTimer;
    /**
     * Never null: the setter swaps a null argument for this same zero supplier.
     */
    private IntSupplier reservedBottomInsetSupplier = () -> 0;

    public AppToastOverlay() {
        super(new GridBagLayout());
        setOpaque(false);
        toast.setOpaque(true);
        applyToastColors();
        toast.add(messageLabel);
        toastConstraints.gridx = 0;
        toastConstraints.gridy = 0;
        toastConstraints.weightx = 1;
        toastConstraints.weighty = 1;
        toastConstraints.anchor = GridBagConstraints.SOUTHEAST;
        refreshToastInsets();
        add(toast, toastConstraints);
        // One-shot timer; because showToast restarts it, each new message stays up a full 2800 ms
        // from the latest call.
        hideTimer = new Timer(2800, event -> setVisible(false));
        hideTimer.setRepeats(false);
        setVisible(false);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Reapplies colors after a Look and Feel change so the toast follows the new
        // Panel.background.
        applyToastColors();
    }

    public void installOn(JRootPane rootPane) {
        // Replaces whatever glass pane the root pane had; showing and hiding then go through this
        // component's setVisible.
        rootPane.setGlassPane(this);
    }

    public void setReservedBottomInsetSupplier(IntSupplier reservedBottomInsetSupplier) {
        this.reservedBottomInsetSupplier = reservedBottomInsetSupplier == null ? () -> 0 : reservedBottomInsetSupplier;
        refreshToastInsets();
        revalidate();
    }

    public void showToast(String message) {
        // Blank messages are dropped, leaving any toast already on screen and its timer as they
        // are.
        if (message == null || message.isBlank()) {
            return;
        }
        Runnable action = () -> {
            refreshToastInsets();
            messageLabel.setText(message);
            setVisible(true);
            revalidate();
            repaint();
            hideTimer.restart();
        };
        // Swing state must change on the event dispatch thread, so calls from other threads are
        // queued there.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }

    private void refreshToastInsets() {
        // Negative supplier values count as zero; e.g. a supplier returning 30 gives a bottom
        // inset of 16 + 30 = 46.
        int reservedBottomInset = Math.max(0, reservedBottomInsetSupplier.getAsInt());
        toastConstraints.insets = new Insets(0, 0, VERTICAL_MARGIN + reservedBottomInset, HORIZONTAL_MARGIN);
        if (toast != null && getLayout() instanceof GridBagLayout layout) {
            // GridBagLayout keeps its own copy of the constraints, so changing
            // toastConstraints.insets alone would not move the toast.
            layout.setConstraints(toast, toastConstraints);
        }
    }

    private void applyToastColors() {
        // updateUI() runs from the superclass constructor before the fields are set
        if (toast == null || messageLabel == null) {
            return;
        }
        Color panelBackground = resolveColor("Panel.background", Color.WHITE);
        Color labelForeground = resolveColor("Label.foreground", Color.BLACK);
        boolean darkTheme = isDark(panelBackground);
        // Dark themes darken the panel color 24% toward black at alpha 235; light ones lift it 84%
        // toward white at alpha 245, e.g. 238 becomes round(238 * 0.16 + 255 * 0.84) = 252.
        Color toastBackground = darkTheme
                ? withAlpha(blend(panelBackground, Color.BLACK, 0.24f), 235)
                : withAlpha(blend(panelBackground, Color.WHITE, 0.84f), 245);
        // A small mix toward the text color gives a border that stays just visible on either
        // theme.
        Color toastBorder = darkTheme
                ? blend(panelBackground, labelForeground, 0.13f)
                : blend(panelBackground, labelForeground, 0.11f);
        toast.setBackground(toastBackground);
        toast.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(toastBorder, 1, true),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));
        messageLabel.setForeground(labelForeground);
    }

    private static Color resolveColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    private static boolean isDark(Color color) {
        if (color == null) {
            return false;
        }
        // Weighted brightness on 0–255 channels; e.g. (60, 63, 65) gives 12.76 + 45.06 + 4.69 =
        // 62.5, below 128, so dark.
        double luminance = 0.2126d * color.getRed() + 0.7152d * color.getGreen() + 0.0722d * color.getBlue();
        return luminance < 128.0d;
    }

    private static Color blend(Color base, Color accent, float accentWeight) {
        if (base == null) {
            return accent;
        }
        if (accent == null) {
            return base;
        }
        // The weight is clamped to 0..1; the result is opaque because neither input's alpha is
        // carried over.
        float sanitizedWeight = Math.max(0f, Math.min(1f, accentWeight));
        float baseWeight = 1f - sanitizedWeight;
        return new Color(
                Math.round(base.getRed() * baseWeight + accent.getRed() * sanitizedWeight),
                Math.round(base.getGreen() * baseWeight + accent.getGreen() * sanitizedWeight),
                Math.round(base.getBlue() * baseWeight + accent.getBlue() * sanitizedWeight));
    }

    private static Color withAlpha(Color color, int alpha) {
        if (color == null) {
            return null;
        }
        // Alpha is clamped to the 0..255 range that Color accepts.
        int sanitizedAlpha = Math.max(0, Math.min(255, alpha));
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), sanitizedAlpha);
    }
}
