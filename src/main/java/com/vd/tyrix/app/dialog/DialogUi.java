/*
 * Builds, decorates, sizes and places Swing dialogs so they share one layout, chrome and on-screen
 * behaviour. Panel helpers give padded border layouts, right-aligned button rows, fixed-height
 * progress bars and width-capped labels. Every modal option-pane and color-chooser dialog follows
 * the same path: create it, apply chrome through MacOsWindowChromeSupport, pack, centre on the
 * parent, then clamp its size and position to the usable area of the monitor found for the window.
 * The sizing helpers take a fraction of that same usable area, with a minimum floor. Owner
 * resolution prefers the active window when it belongs to the parent's window chain.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.MacOsWindowChromeSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class DialogUi {
    private static final int CONTENT_GAP = 10;
    private static final int CONTENT_PADDING = 12;
    private static final int BUTTON_GAP = 8;
    /**
     * Taken off every edge by inset, so the usable area shrinks by 24 pixels in each dimension.
     */
    private static final int DIALOG_SCREEN_MARGIN = 12;
    private static final int PROGRESS_BAR_HEIGHT = 22;
    /**
     * Paired with LARGE_DIALOG_MINIMUM_SIZE in largeDialogSize; for example, a usable width of
     * 1896 gives round(1896 * 0.82) = 1555.
     */
    public static final double LARGE_DIALOG_SCREEN_FRACTION = 0.82d;
    public static final double MEDIUM_DIALOG_SCREEN_FRACTION = 0.68d;
    public static final Dimension LARGE_DIALOG_MINIMUM_SIZE = new Dimension(900, 620);
    public static final Dimension MEDIUM_DIALOG_MINIMUM_SIZE = new Dimension(760, 420);

    private DialogUi() {
    }

    /**
     * Buttons are added in argument order and aligned right with an 8 pixel horizontal gap and no
     * vertical gap; a null array or null entries are skipped.
     */
    public static JPanel buttonRow(AbstractButton... buttons) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, BUTTON_GAP, 0));
        if (buttons != null) {
            for (AbstractButton button : buttons) {
                if (button != null) {
                    row.add(button);
                }
            }
        }
        return row;
    }

    /**
     * A null component leaves its border region empty, so callers can omit a header or footer.
     */
    public static JPanel contentPanel(Component north, Component center, Component south) {
        JPanel content = new JPanel(new BorderLayout(0, CONTENT_GAP));
        content.setBorder(BorderFactory.createEmptyBorder(CONTENT_PADDING, CONTENT_PADDING, CONTENT_PADDING, CONTENT_PADDING));
        if (north != null) {
            content.add(north, BorderLayout.NORTH);
        }
        if (center != null) {
            content.add(center, BorderLayout.CENTER);
        }
        if (south != null) {
            content.add(south, BorderLayout.SOUTH);
        }
        return content;
    }

    /**
     * Pins minimum, preferred and maximum height to the same value while keeping the natural width
     * (at least 1). Minimum width 0 and unbounded maximum width let layouts shrink or stretch the
     * bar horizontally without changing its height.
     */
    public static void normalizeProgressBar(JProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }
        Dimension preferred = progressBar.getPreferredSize();
        int width = Math.max(1, preferred == null ? 0 : preferred.width);
        Dimension fixed = new Dimension(width, progressBarHeight());
        progressBar.setMinimumSize(new Dimension(0, progressBarHeight()));
        progressBar.setPreferredSize(fixed);
        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, progressBarHeight()));
    }

    /**
     * A weightx of 1 with horizontal fill stretches the bar across the host's full width; the
     * fixed height keeps it from growing vertically.
     */
    public static JPanel progressBarPanel(JProgressBar progressBar) {
        normalizeProgressBar(progressBar);
        JPanel host = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        host.add(progressBar, c);
        return host;
    }

    static int progressBarHeight() {
        return PROGRESS_BAR_HEIGHT;
    }

    public static JLabel cappedWidthLabel(String text, int maxWidth) {
        JLabel label = new JLabel();
        setCappedWidthLabelText(label, text, maxWidth);
        return label;
    }

    /**
     * Width becomes min(natural width, maxWidth), never below 1, and a maxWidth of zero or less
     * counts as 1. The full text goes into the tooltip only when it was cut: natural 420 with max
     * 300 gives width 300 and a tooltip, while natural 200 gives width 200 and clears the tooltip.
     * A null text counts as the empty string.
     */
    public static void setCappedWidthLabelText(JLabel label, String text, int maxWidth) {
        if (label == null) {
            return;
        }
        String safeText = text == null ? "" : text;
        // Clearing the earlier fixed sizes first makes getPreferredSize report the natural size of
        // the new text rather than the old capped size.
        label.setPreferredSize(null);
        label.setMaximumSize(null);
        label.setText(safeText);
        Dimension preferred = label.getPreferredSize();
        int width = Math.max(1, Math.min(preferred.width, Math.max(1, maxWidth)));
        Dimension fixed = new Dimension(width, preferred.height);
        label.setPreferredSize(fixed);
        label.setMaximumSize(fixed);
        label.setToolTipText(preferred.width > width ? safeText : null);
    }

    /**
     * Reads the current unified-chrome state; the package-private overload lets that flag be
     * supplied directly.
     */
    public static void applyDialogChrome(JDialog dialog) {
        applyDialogChrome(dialog, MacOsWindowChromeSupport.usesUnifiedWindowChromeNow());
    }

    static void applyDialogChrome(JDialog dialog, boolean unifiedWindowChrome) {
        if (dialog == null) {
            return;
        }
        // Hides the window icon in the title bar before the root pane is configured.
        dialog.getRootPane().putClientProperty("JRootPane.titleBarShowIcon", Boolean.FALSE);
        MacOsWindowChromeSupport.configure(dialog.getRootPane(), unifiedWindowChrome);
        // The content pane is wrapped only when it is a JComponent; any other content pane is left
        // in place.
        if (dialog.getContentPane() instanceof JComponent contentPane) {
            dialog.setContentPane(MacOsWindowChromeSupport.wrapWindowContent(dialog, contentPane, unifiedWindowChrome, false));
        }
    }

    public static void refreshDialogChrome(JDialog dialog) {
        MacOsWindowChromeSupport.refreshWindowHeader(dialog);
    }

    /**
     * JOptionPane.createDialog returns a modal dialog, so setVisible blocks until the user closes
     * it and dispose then runs.
     */
    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
        JDialog dialog = createOptionPaneDialog(parent, pane, title);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Returns the Integer option the pane recorded, or CLOSED_OPTION when the dialog was closed
     * without choosing a button.
     */
    public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
        JOptionPane pane = new JOptionPane(message, messageType, optionType);
        JDialog dialog = createOptionPaneDialog(parent, pane, title);
        dialog.setVisible(true);
        dialog.dispose();
        return selectedOption(pane.getValue());
    }

    /**
     * Returns null on cancel, on close, or when no input was set; otherwise it returns the input's
     * toString.
     */
    public static String showInputDialog(Component parent, Object message, String title, int messageType, Object initialValue) {
        JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION);
        pane.setWantsInput(true);
        if (initialValue != null) {
            // The value is set as both the initial selection and the current input, so pressing OK
            // without edits returns it.
            pane.setInitialSelectionValue(initialValue);
            pane.setInputValue(initialValue);
        }
        JDialog dialog = createOptionPaneDialog(parent, pane, title);
        // Called after the dialog is built and before it is shown, so the input component receives
        // initial focus.
        pane.selectInitialValue();
        dialog.setVisible(true);
        dialog.dispose();
        if (selectedOption(pane.getValue()) != JOptionPane.OK_OPTION) {
            return null;
        }
        Object value = pane.getInputValue();
        return value == null || value == JOptionPane.UNINITIALIZED_VALUE ? null : value.toString();
    }

    public static Color showColorChooserDialog(Component parent, String title, Color initialColor) {
        // White is used when no initial color is given.
        JColorChooser chooser = new JColorChooser(initialColor == null ? Color.WHITE : initialColor);
        AtomicReference<Color> selectedColor = new AtomicReference<>();
        // The OK listener stores the chooser's color and Cancel stores null; closing the window
        // fires neither, so the reference stays null. The dialog is modal, so setVisible blocks
        // and get() reads the final choice.
        JDialog dialog = JColorChooser.createDialog(
                parent,
                title,
                true,
                chooser,
                event -> selectedColor.set(chooser.getColor()),
                event -> selectedColor.set(null)
        );
        applyDialogChrome(dialog);
        prepareDialog(dialog, parent);
        dialog.setVisible(true);
        return selectedColor.get();
    }

    /**
     * Returns the prepared dialog without showing it; the caller shows and disposes it.
     */
    public static JDialog createOptionPaneDialog(Component parent, JOptionPane pane, String title) {
        JDialog dialog = pane.createDialog(parent, title);
        applyDialogChrome(dialog);
        prepareDialog(dialog, parent);
        return dialog;
    }

    public static Window resolveOwner(Component parent) {
        return resolveOwner(parent, () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
    }

    /**
     * Example: the parent sits in a main frame and the active window is a dialog owned by that
     * frame. The owner walk reaches the frame, so the dialog is returned and the new one stacks
     * above it. An unrelated or hidden active window falls back to the parent's own window. The
     * supplier may be null.
     */
    static Window resolveOwner(Component parent, Supplier<? extends Window> activeWindowSupplier) {
        Window explicitOwner = explicitOwner(parent);
        Window activeWindow = activeWindowSupplier == null ? null : activeWindowSupplier.get();
        return isUsableActiveOwner(activeWindow, explicitOwner) ? activeWindow : explicitOwner;
    }

    /**
     * A parent that is itself a Window is used directly; otherwise its window ancestor is used, or
     * null when the parent is null.
     */
    private static Window explicitOwner(Component parent) {
        if (parent instanceof Window window) {
            return window;
        }
        return parent == null ? null : SwingUtilities.getWindowAncestor(parent);
    }

    private static boolean isUsableActiveOwner(Window activeWindow, Window explicitOwner) {
        if (activeWindow == null || !activeWindow.isShowing()) {
            return false;
        }
        // With no explicit owner, any showing active window is accepted.
        if (explicitOwner == null) {
            return true;
        }
        // Walks up the owner chain from the active window, so indirect ownership also counts.
        for (Window current = activeWindow; current != null; current = current.getOwner()) {
            if (current == explicitOwner) {
                return true;
            }
        }
        return false;
    }

    /**
     * JOptionPane stores an Integer for its standard buttons; any other value, including null
     * after a window close, maps to CLOSED_OPTION.
     */
    private static int selectedOption(Object value) {
        return value instanceof Integer selected ? selected : JOptionPane.CLOSED_OPTION;
    }

    private static void prepareDialog(JDialog dialog, Component parent) {
        if (dialog == null) {
            return;
        }
        // Order matters: pack gives the real size, centring needs that size, and fitToScreen then
        // corrects any overflow that the centring caused.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        fitToScreen(dialog);
    }

    /**
     * Example with usable bounds (12, 12, 1896, 1016): a 2000x900 window at (-50, 300) becomes
     * 1896 wide, keeps height 900, and moves to x 12 (maxX = 12) and y 128 (maxY = 12 + 1016 -
     * 900).
     */
    public static void fitToScreen(Window window) {
        if (window == null) {
            return;
        }
        Rectangle usableBounds = resolveUsableScreenBounds(window);
        if (usableBounds.width <= 0 || usableBounds.height <= 0) {
            return;
        }
        Dimension minimumSize = window.getMinimumSize();
        // A negative minimum counts as 0, and a minimum larger than the usable area is capped to
        // it.
        int minWidth = minimumSize == null ? 0 : Math.min(Math.max(minimumSize.width, 0), usableBounds.width);
        int minHeight = minimumSize == null ? 0 : Math.min(Math.max(minimumSize.height, 0), usableBounds.height);
        if (minimumSize != null && (minimumSize.width != minWidth || minimumSize.height != minHeight)) {
            // Lowering the minimum first is required because Window.setSize raises any size below
            // the minimum, which would undo the clamp.
            window.setMinimumSize(new Dimension(minWidth, minHeight));
        }
        // The lower bound is at least 1, so a window with zero size still gets a visible size.
        int targetWidth = clamp(window.getWidth(), Math.max(1, minWidth), usableBounds.width);
        int targetHeight = clamp(window.getHeight(), Math.max(1, minHeight), usableBounds.height);
        window.setSize(targetWidth, targetHeight);
        int maxX = usableBounds.x + usableBounds.width - targetWidth;
        int maxY = usableBounds.y + usableBounds.height - targetHeight;
        window.setLocation(clamp(window.getX(), usableBounds.x, maxX), clamp(window.getY(), usableBounds.y, maxY));
    }

    /**
     * The fraction is bounded to [0.05, 1], and the result is never below the sanitized minimum,
     * even when that minimum exceeds the screen. It returns the minimum in a headless environment
     * or when the usable area is empty. Example: 1896x1016 at 0.68 gives 1289x691, which the
     * medium minimum raises to 1289x691 → width 1289, height max(420, 691) = 691.
     */
    public static Dimension screenRelativeSize(Window window, double fraction, Dimension minimumSize) {
        Dimension safeMinimum = sanitizedMinimumSize(minimumSize);
        try {
            Rectangle usableBounds = resolveUsableScreenBounds(window);
            if (usableBounds.width <= 0 || usableBounds.height <= 0) {
                return safeMinimum;
            }
            double boundedFraction = Math.max(0.05d, Math.min(1d, fraction));
            int width = Math.max(safeMinimum.width, (int) Math.round(usableBounds.width * boundedFraction));
            int height = Math.max(safeMinimum.height, (int) Math.round(usableBounds.height * boundedFraction));
            return new Dimension(width, height);
        } catch (HeadlessException ignored) {
            return safeMinimum;
        }
    }

    public static Dimension largeDialogSize(Window window) {
        return screenRelativeSize(window, LARGE_DIALOG_SCREEN_FRACTION, LARGE_DIALOG_MINIMUM_SIZE);
    }

    public static Dimension mediumDialogSize(Window window) {
        return screenRelativeSize(window, MEDIUM_DIALOG_SCREEN_FRACTION, MEDIUM_DIALOG_MINIMUM_SIZE);
    }

    /**
     * Without an explicit action, Escape disposes the dialog.
     */
    public static void registerCloseOnEscape(JDialog dialog) {
        registerCloseOnEscape(dialog, dialog == null ? null : dialog::dispose);
    }

    public static void registerCloseOnEscape(JDialog dialog, Runnable action) {
        if (dialog == null || action == null) {
            return;
        }
        // WHEN_IN_FOCUSED_WINDOW fires the action whichever component in the dialog has focus.
        dialog.getRootPane().registerKeyboardAction(
                event -> action.run(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );
    }

    /**
     * Takes the monitor bounds minus the system screen insets, such as a taskbar or menu bar, then
     * the dialog margin. When no configuration is found, it falls back to the environment's
     * maximum window bounds with the same margin.
     */
    private static Rectangle resolveUsableScreenBounds(Window window) {
        GraphicsConfiguration configuration = resolveGraphicsConfiguration(window);
        if (configuration == null) {
            Rectangle fallback = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            return inset(fallback, DIALOG_SCREEN_MARGIN);
        }

        Rectangle bounds = new Rectangle(configuration.getBounds());
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        bounds.x += screenInsets.left;
        bounds.y += screenInsets.top;
        bounds.width -= screenInsets.left + screenInsets.right;
        bounds.height -= screenInsets.top + screenInsets.bottom;
        return inset(bounds, DIALOG_SCREEN_MARGIN);
    }

    /**
     * Tries, in order: the screen device whose default configuration contains the window's
     * reference point, the window's own configuration, the owner's configuration, and finally the
     * default screen device.
     */
    private static GraphicsConfiguration resolveGraphicsConfiguration(Window window) {
        if (window != null) {
            Point reference = resolveReferencePoint(window);
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                GraphicsConfiguration configuration = device.getDefaultConfiguration();
                if (configuration != null && configuration.getBounds().contains(reference)) {
                    return configuration;
                }
            }
            if (window.getGraphicsConfiguration() != null) {
                return window.getGraphicsConfiguration();
            }
            if (window.getOwner() != null && window.getOwner().getGraphicsConfiguration() != null) {
                return window.getOwner().getGraphicsConfiguration();
            }
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }

    /**
     * Uses the window's centre when it has area, else the owner's centre, else the centre of the
     * maximum window bounds. This lets a window that has not been packed resolve to its owner's
     * monitor.
     */
    private static Point resolveReferencePoint(Window window) {
        Rectangle bounds = window.getBounds();
        if (bounds.width > 0 && bounds.height > 0) {
            return new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
        }
        Window owner = window.getOwner();
        if (owner != null) {
            Rectangle ownerBounds = owner.getBounds();
            if (ownerBounds.width > 0 && ownerBounds.height > 0) {
                return new Point(ownerBounds.x + ownerBounds.width / 2, ownerBounds.y + ownerBounds.height / 2);
            }
        }
        Rectangle fallback = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return new Point(fallback.x + fallback.width / 2, fallback.y + fallback.height / 2);
    }

    /**
     * Example: (0, 0, 1920, 1040) with inset 12 becomes (12, 12, 1896, 1016). Width and height
     * never fall below 1, and a null rectangle yields an empty one.
     */
    private static Rectangle inset(Rectangle bounds, int inset) {
        if (bounds == null) {
            return new Rectangle();
        }
        int horizontalInset = Math.max(0, inset * 2);
        int verticalInset = Math.max(0, inset * 2);
        int width = Math.max(1, bounds.width - horizontalInset);
        int height = Math.max(1, bounds.height - verticalInset);
        return new Rectangle(bounds.x + inset, bounds.y + inset, width, height);
    }

    private static int clamp(int value, int minimum, int maximum) {
        // When the range is inverted, the minimum wins rather than the maximum.
        if (maximum < minimum) {
            return minimum;
        }
        return Math.max(minimum, Math.min(value, maximum));
    }

    /**
     * A null minimum becomes 1x1, and any width or height below 1 is raised to 1.
     */
    private static Dimension sanitizedMinimumSize(Dimension minimumSize) {
        if (minimumSize == null) {
            return new Dimension(1, 1);
        }
        return new Dimension(Math.max(1, minimumSize.width), Math.max(1, minimumSize.height));
    }
}
