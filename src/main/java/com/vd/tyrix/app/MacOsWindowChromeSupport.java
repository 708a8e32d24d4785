/*
 * Sets up Swing windows for a unified macOS title bar and builds the in-content header that
 * replaces the hidden native title. configure sets the three apple.awt root-pane properties, and
 * wrapWindowContent then places a header panel above the content. The header takes its colours
 * from the shared chromeColors when it is built and again in refreshWindowHeader. A property
 * listener keeps its label in step with the window title, and a frame can toggle maximized on a
 * left double-click. Marker client properties let refreshWindowHeader find the header and label
 * later by searching the component tree.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.settings.model.ChromeColors;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.settings.model.UiThemeMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class MacOsWindowChromeSupport {

    /**
     * Root-pane client properties read by the macOS JDK: the first two make the title bar
     * transparent and let content run beneath it, and the third controls whether the native title
     * text is drawn.
     */
    public static final String TRANSPARENT_TITLE_BAR_PROPERTY = "apple.awt.transparentTitleBar";
    public static final String FULL_WINDOW_CONTENT_PROPERTY = "apple.awt.fullWindowContent";
    public static final String WINDOW_TITLE_VISIBLE_PROPERTY = "apple.awt.windowTitleVisible";

    /**
     * Marker keys put on the header panel by createWindowHeader; findHeader and findHeaderLabel
     * look for these same keys, so both sides must use them unchanged.
     */
    private static final String WINDOW_HEADER_PROPERTY = "tyrix.windowHeader";
    private static final String WINDOW_HEADER_LABEL_PROPERTY = "tyrix.windowHeaderLabel";
    /**
     * Blank width kept at both edges of the header and returned as the toolbar inset, so content
     * clears the window buttons and the centred title stays balanced.
     */
    private static final int TRAFFIC_LIGHTS_SAFE_AREA_WIDTH = 78;
    private static final int HEADER_VERTICAL_PADDING = 5;
    private static final int HEADER_HORIZONTAL_PADDING = 8;

    /**
     * Shared by all windows and read each time a header is styled; volatile so the next styling
     * call sees a value set on another thread. Headers already built keep their old colours until
     * refreshWindowHeader restyles them.
     */
    private static volatile ChromeColors chromeColors = ChromeColors.darkDefaults();

    private MacOsWindowChromeSupport() {
    }

    public static boolean usesUnifiedWindowChrome(UiSettings settings) {
        return usesUnifiedWindowChrome(settings, PlatformSupport.isMacOs());
    }

    /**
     * True only on macOS with non-null settings whose effective theme mode is one of the three
     * accepted by supportsUnifiedMacChrome; any other mode keeps the standard title bar.
     */
    public static boolean usesUnifiedWindowChrome(UiSettings settings, boolean macOs) {
        return macOs && settings != null && supportsUnifiedMacChrome(settings.effectiveUiThemeMode());
    }

    public static boolean usesUnifiedWindowChromeNow() {
        return usesUnifiedWindowChrome(UIManager.getLookAndFeel(), PlatformSupport.isMacOs());
    }

    /**
     * Decides from the installed look-and-feel rather than from settings, by checking whether its
     * class name contains "FlatMac"; a null look-and-feel or a non-macOS platform gives false.
     */
    public static boolean usesUnifiedWindowChrome(LookAndFeel lookAndFeel, boolean macOs) {
        if (!macOs || lookAndFeel == null) {
            return false;
        }
        return lookAndFeel.getClass().getName().contains("FlatMac");
    }

    private static boolean supportsUnifiedMacChrome(UiThemeMode themeMode) {
        return themeMode == UiThemeMode.PLATFORM_DEFAULT
                || themeMode == UiThemeMode.LIGHT
                || themeMode == UiThemeMode.DARK;
    }

    public static void configure(JFrame frame, UiSettings settings) {
        if (frame == null) {
            return;
        }
        configure(frame.getRootPane(), usesUnifiedWindowChrome(settings));
    }

    /**
     * Dialogs follow the look-and-feel installed at call time rather than UiSettings, so they get
     * unified chrome only while that look-and-feel matches.
     */
    public static void configure(JDialog dialog) {
        if (dialog == null) {
            return;
        }
        configure(dialog.getRootPane(), usesUnifiedWindowChromeNow());
    }

    public static void configure(JRootPane rootPane, boolean unifiedWindowChrome) {
        if (rootPane == null) {
            return;
        }
        // All three properties are always set, to TRUE or FALSE, so a later call with the opposite
        // flag reverts an earlier one; the native title is hidden exactly when unified chrome is
        // on, because the header draws it instead.
        rootPane.putClientProperty(TRANSPARENT_TITLE_BAR_PROPERTY, unifiedWindowChrome ? Boolean.TRUE : Boolean.FALSE);
        rootPane.putClientProperty(FULL_WINDOW_CONTENT_PROPERTY, unifiedWindowChrome ? Boolean.TRUE : Boolean.FALSE);
        rootPane.putClientProperty(WINDOW_TITLE_VISIBLE_PROPERTY, unifiedWindowChrome ? Boolean.FALSE : Boolean.TRUE);
    }

    public static int toolbarLeadingInset(boolean unifiedWindowChrome) {
        return unifiedWindowChrome ? TRAFFIC_LIGHTS_SAFE_AREA_WIDTH : 0;
    }

    public static void setChromeColors(ChromeColors colors) {
        // Null falls back to the dark defaults, so the resolve methods never read a null colour
        // set.
        chromeColors = colors != null ? colors : ChromeColors.darkDefaults();
    }

    /**
     * Equal struts west and east keep the bold label centred over the window. Double-click
     * maximize is added only for a JFrame, on both the panel and the label.
     */
    static JPanel createWindowHeader(Window window, boolean enableFrameDoubleClickMaximize) {
        JPanel header = new JPanel(new BorderLayout());
        applyHeaderPresentation(header);

        JLabel titleLabel = new JLabel(resolveWindowTitle(window));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        applyHeaderLabelPresentation(titleLabel);

        header.add(Box.createHorizontalStrut(TRAFFIC_LIGHTS_SAFE_AREA_WIDTH), BorderLayout.WEST);
        header.add(titleLabel, BorderLayout.CENTER);
        header.add(Box.createHorizontalStrut(TRAFFIC_LIGHTS_SAFE_AREA_WIDTH), BorderLayout.EAST);
        header.putClientProperty(WINDOW_HEADER_PROPERTY, Boolean.TRUE);
        header.putClientProperty(WINDOW_HEADER_LABEL_PROPERTY, titleLabel);

        if (enableFrameDoubleClickMaximize && window instanceof JFrame frame) {
            installFrameDoubleClick(header, frame);
            installFrameDoubleClick(titleLabel, frame);
        }

        installTitleSync(window, titleLabel);
        return header;
    }

    public static JComponent wrapWindowContent(Window window, JComponent content, boolean unifiedWindowChrome,
                                               boolean enableFrameDoubleClickMaximize) {
        // Without unified chrome, or with null content, the content is returned unchanged and no
        // header is built.
        if (!unifiedWindowChrome || content == null) {
            return content;
        }

        // The shell copies the content's opacity and background, so the area around the header
        // looks as it did before wrapping.
        JPanel shell = new JPanel(new BorderLayout());
        shell.setOpaque(content.isOpaque());
        shell.setBackground(content.getBackground());
        shell.add(createWindowHeader(window, enableFrameDoubleClickMaximize), BorderLayout.NORTH);
        shell.add(content, BorderLayout.CENTER);
        return shell;
    }

    /**
     * Only a JDialog whose content pane is a JComponent is handled; if no marked header or label
     * is found, the matching step is skipped.
     */
    public static void refreshWindowHeader(Window window) {
        if (!(window instanceof JDialog dialog)
                || !(dialog.getContentPane() instanceof JComponent content)) {
            return;
        }

        Object header = findHeader(content);
        if (header instanceof JPanel headerPanel) {
            applyHeaderPresentation(headerPanel);
        }

        Object label = findHeaderLabel(content);
        if (label instanceof JLabel titleLabel) {
            applyHeaderLabelPresentation(titleLabel);
            titleLabel.setText(resolveWindowTitle(window));
        }
    }

    private static void applyHeaderPresentation(JPanel header) {
        if (header == null) {
            return;
        }
        header.setOpaque(true);
        header.setBackground(resolveHeaderBackground());
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, resolveHeaderSeparator()),
                BorderFactory.createEmptyBorder(
                        HEADER_VERTICAL_PADDING,
                        HEADER_HORIZONTAL_PADDING,
                        HEADER_VERTICAL_PADDING,
                        HEADER_HORIZONTAL_PADDING)
        ));
    }

    private static void applyHeaderLabelPresentation(JLabel titleLabel) {
        if (titleLabel == null) {
            return;
        }
        titleLabel.setForeground(resolveHeaderForeground());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    }

    /**
     * Depth-first search in child order that returns the first component carrying the header
     * marker, not the marker value itself; returns null when none is found.
     */
    private static Object findHeader(JComponent component) {
        Object header = component.getClientProperty(WINDOW_HEADER_PROPERTY);
        if (header != null) {
            return component;
        }
        for (Component child : component.getComponents()) {
            if (child instanceof JComponent jComponent) {
                Object nested = findHeader(jComponent);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk, but returns the label object stored under the label marker.
     */
    private static Object findHeaderLabel(JComponent component) {
        Object label = component.getClientProperty(WINDOW_HEADER_LABEL_PROPERTY);
        if (label != null) {
            return label;
        }
        for (Component child : component.getComponents()) {
            if (child instanceof JComponent jComponent) {
                Object nested = findHeaderLabel(jComponent);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Each call adds a new "title" listener that captures the label, so a later setTitle updates
     * the header text; windows that are neither a Frame nor a Dialog get no sync.
     */
    private static void installTitleSync(Window window, JLabel titleLabel) {
        if (window instanceof Frame frame) {
            frame.addPropertyChangeListener("title", event -> titleLabel.setText(resolveWindowTitle(frame)));
        } else if (window instanceof Dialog dialog) {
            dialog.addPropertyChangeListener("title", event -> titleLabel.setText(resolveWindowTitle(dialog)));
        }
    }

    private static void installFrameDoubleClick(JComponent component, JFrame frame) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Acts only on a left-button click whose count is exactly 2 on a resizable frame.
                if (!SwingUtilities.isLeftMouseButton(event) || event.getClickCount() != 2 || !frame.isResizable()) {
                    return;
                }
                toggleMaximized(frame);
            }
        });
    }

    private static void toggleMaximized(JFrame frame) {
        // Example: horizontal-only maximize (2) AND MAXIMIZED_BOTH (6) gives 2, not 6, so the
        // frame becomes 2|6 = 6; from 6 it goes back to NORMAL, which also clears any other state
        // bits.
        int extendedState = frame.getExtendedState();
        boolean maximized = (extendedState & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
        frame.setExtendedState(maximized
                ? Frame.NORMAL
                : (extendedState | Frame.MAXIMIZED_BOTH));
    }

    private static String resolveWindowTitle(Window window) {
        if (window instanceof Frame frame) {
            return frame.getTitle();
        }
        if (window instanceof Dialog dialog) {
            return dialog.getTitle();
        }
        return "";
    }

    /**
     * Color.decode throws NumberFormatException on a malformed hex string, which would abort the
     * styling call.
     */
    private static Color resolveHeaderBackground() {
        return Color.decode(chromeColors.backgroundHex());
    }

    private static Color resolveHeaderForeground() {
        return Color.decode(chromeColors.foregroundHex());
    }

    private static Color resolveHeaderSeparator() {
        return Color.decode(chromeColors.separatorHex());
    }
}
