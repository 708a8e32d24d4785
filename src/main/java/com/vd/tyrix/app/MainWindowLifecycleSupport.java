/*
 * Sizes and places a Swing frame from stored window preferences, then writes later size, location
 * and maximized changes back to them. Callers set the frame size from resolvePreferredWindowSize
 * before applyInitialWindowPlacement, because placement measures the frame's current size.
 * installLifecycleHooks forwards open and closing events and routes resize, move and state events
 * into the persist methods. A flag raised during initial placement makes those methods return
 * early, so events caused by placement do not overwrite the stored values. A stored location is
 * reused only if enough of the window falls on some screen's usable area, meaning its bounds minus
 * the screen insets.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.settings.storage.WindowPreferences;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

final class MainWindowLifecycleSupport {

    private final JFrame frame;
    private final Runnable openedAction;
    private final Runnable closingAction;
    private final Dimension minimumWindowSize;
    private final double defaultWindowWidthRatio;
    private final double defaultWindowHeightRatio;
    private final int screenMargin;
    private final int minimumVisibleArea;
    /**
     * True from the start of applyInitialWindowPlacement until the guard is released; while set,
     * every persist method returns without writing.
     */
    private boolean applyingInitialWindowPlacement;

    MainWindowLifecycleSupport(
            JFrame frame,
            Runnable openedAction,
            Runnable closingAction,
            Dimension minimumWindowSize,
            double defaultWindowWidthRatio,
            double defaultWindowHeightRatio,
            int screenMargin,
            int minimumVisibleArea
    ) {
        this.frame = frame;
        // Null actions become no-ops so the window listener can run them without checks.
        this.openedAction = openedAction == null ? () -> {
        } : openedAction;
        this.closingAction = closingAction == null ? () -> {
        } : closingAction;
        this.minimumWindowSize = minimumWindowSize == null ? new Dimension(1024, 640) : minimumWindowSize;
        this.defaultWindowWidthRatio = defaultWindowWidthRatio;
        this.defaultWindowHeightRatio = defaultWindowHeightRatio;
        this.screenMargin = screenMargin;
        this.minimumVisibleArea = minimumVisibleArea;
    }

    Dimension resolvePreferredWindowSize() {
        Rectangle bounds = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The upper limit is the usable screen minus the margin, but never below the minimum, so
        // clamp never gets an inverted range. With bounds 1920x1040, a margin of 80 and the
        // default minimum, maxWidth is 1840; a stored width of 2500 becomes 1840 and a stored 800
        // becomes 1024.
        int maxWidth = Math.max(minimumWindowSize.width, bounds.width - screenMargin);
        int maxHeight = Math.max(minimumWindowSize.height, bounds.height - screenMargin);
        if (WindowPreferences.hasStoredSize()) {
            return new Dimension(
                    clamp(WindowPreferences.getWidth(), minimumWindowSize.width, maxWidth),
                    clamp(WindowPreferences.getHeight(), minimumWindowSize.height, maxHeight)
            );
        }

        // Without a stored size, the ratio sets the size: a 0.75 width ratio on a 1920-wide area
        // gives 1440, which stays inside 1024 to 1840.
        int defaultWidth = clamp((int) Math.round(bounds.width * defaultWindowWidthRatio), minimumWindowSize.width, maxWidth);
        int defaultHeight = clamp((int) Math.round(bounds.height * defaultWindowHeightRatio), minimumWindowSize.height, maxHeight);
        return new Dimension(defaultWidth, defaultHeight);
    }

    void installLifecycleHooks() {
        frame.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                persistWindowSize();
            }

            @Override
            public void componentMoved(java.awt.event.ComponentEvent e) {
                persistWindowLocation();
            }
        });
        // The state listener saves the maximized flag, and on leaving maximized it also saves the
        // restored size and location.
        frame.addWindowStateListener(windowStateListener());
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                openedAction.run();
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                closingAction.run();
            }
        });
    }

    void applyInitialWindowPlacement() {
        applyingInitialWindowPlacement = true;
        try {
            if (WindowPreferences.isMaximized()) {
                // The frame is centered on the stored screen, or the frame's current one, keeping
                // its normal size, before maximizing so the window maximizes there.
                Rectangle screen = resolveInitialMaximizedBounds();
                // Math.max(0, ...) keeps the frame at the screen's top-left corner instead of a
                // negative offset when the frame is larger than the screen.
                frame.setLocation(screen.x + Math.max(0, (screen.width - frame.getWidth()) / 2),
                        screen.y + Math.max(0, (screen.height - frame.getHeight()) / 2));
                frame.setExtendedState(frame.getExtendedState() | java.awt.Frame.MAXIMIZED_BOTH);
                // Returning skips the stored location; the finally block still releases the guard.
                return;
            }
            Point storedLocation = resolveStoredWindowLocation();
            if (storedLocation != null) {
                frame.setLocation(storedLocation);
            } else {
                // A null argument centers the frame on the screen, used when no stored location is
                // usable.
                frame.setLocationRelativeTo(null);
            }
        } finally {
            releaseInitialWindowPlacementGuard();
        }
    }

    void persistWindowSize() {
        if (applyingInitialWindowPlacement) {
            return;
        }
        // A maximized size is not saved, so the stored size stays the normal, unmaximized one.
        if (isMaximized(frame.getExtendedState())) {
            return;
        }
        WindowPreferences.setSize(frame.getWidth(), frame.getHeight());
    }

    void persistWindowLocation() {
        if (applyingInitialWindowPlacement) {
            return;
        }
        // Moves made while the frame is not showing, such as during setup, are not recorded.
        if (!frame.isShowing() || isMaximized(frame.getExtendedState())) {
            return;
        }
        WindowPreferences.setLocation(frame.getX(), frame.getY());
    }

    void persistWindowState() {
        if (applyingInitialWindowPlacement) {
            return;
        }
        WindowPreferences.setMaximized(isMaximized(frame.getExtendedState()));
    }

    static boolean isMaximized(int extendedState) {
        // Any bit of MAXIMIZED_BOTH counts, so a window maximized only horizontally or only
        // vertically also reads as maximized.
        return (extendedState & java.awt.Frame.MAXIMIZED_BOTH) != 0;
    }

    private java.awt.event.WindowStateListener windowStateListener() {
        return event -> {
            persistWindowState();
            if (!isMaximized(event.getNewState())) {
                persistWindowSize();
                persistWindowLocation();
            }
        };
    }

    private void releaseInitialWindowPlacementGuard() {
        // On the EDT, keep the guard until events queued by the placement have been handled.
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> applyingInitialWindowPlacement = false);
        } else {
            applyingInitialWindowPlacement = false;
        }
    }

    /**
     * Falls back in order: the screen that holds the stored location, then the frame's current
     * configuration, then the environment's maximum window bounds.
     */
    private Rectangle resolveInitialMaximizedBounds() {
        GraphicsConfiguration configuration = resolveStoredWindowConfiguration();
        if (configuration == null) {
            configuration = frame.getGraphicsConfiguration();
        }
        if (configuration != null) {
            return visibleBounds(configuration);
        }
        return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    private Point resolveStoredWindowLocation() {
        if (!WindowPreferences.hasStoredLocation()) {
            return null;
        }
        Rectangle windowBounds = storedWindowBounds();
        // Yields null when no screen shows enough of the stored window, and the caller then
        // centers the frame.
        return resolveStoredWindowConfiguration() == null ? null : new Point(windowBounds.x, windowBounds.y);
    }

    private GraphicsConfiguration resolveStoredWindowConfiguration() {
        if (!WindowPreferences.hasStoredLocation()) {
            return null;
        }
        Rectangle windowBounds = storedWindowBounds();
        for (GraphicsDevice device : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration configuration = device.getDefaultConfiguration();
            // Disjoint rectangles give an intersection with a width or height of zero or less,
            // which fails the check below.
            Rectangle intersection = visibleBounds(configuration).intersection(windowBounds);
            // Both sides must reach the threshold: with minimumVisibleArea 100, an overlap of
            // 150x60 is rejected.
            if (intersection.width >= minimumVisibleArea && intersection.height >= minimumVisibleArea) {
                return configuration;
            }
        }
        return null;
    }

    private Rectangle storedWindowBounds() {
        // Takes the size from the frame, not from the preferences, so the frame must be sized
        // before placement is checked.
        return new Rectangle(WindowPreferences.getX(), WindowPreferences.getY(), frame.getWidth(), frame.getHeight());
    }

    private Rectangle visibleBounds(GraphicsConfiguration configuration) {
        // Works on a new Rectangle, so the inset adjustments below change only this local value.
        Rectangle bounds = new Rectangle(configuration.getBounds());
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        bounds.x += insets.left;
        bounds.y += insets.top;
        bounds.width -= insets.left + insets.right;
        bounds.height -= insets.top + insets.bottom;
        return bounds;
    }

    private static int clamp(int value, int minimum, int maximum) {
        // If minimum exceeds maximum, minimum wins; resolvePreferredWindowSize builds its ranges
        // so that this does not occur.
        return Math.max(minimum, Math.min(value, maximum));
    }
}
