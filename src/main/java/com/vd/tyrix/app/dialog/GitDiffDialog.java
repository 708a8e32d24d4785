/*
 * Shows a unified diff in a non-modal dialog and colours each line by kind. lineKind classifies a
 * line by its prefix alone. renderDiff walks the lines and counts down the old and new line totals
 * from each hunk header, so a body line such as "--- x" or "+++ y" inside a hunk is styled as
 * removed or added rather than as a file header. DiffTextPane keeps the text, renders it when
 * built, and re-renders after a look-and-feel change, restoring caret and scroll through
 * TextPaneState. Style colours are derived from the pane's current background, and Copy puts the
 * plain text on the clipboard.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.git.GitDiff;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class GitDiffDialog {
    private static final Dimension PREFERRED_SIZE = new Dimension(900, 540);
    /**
     * Group 1 is the old count and group 2 the new count; either is absent when omitted, which
     * means 1. "@@ -10,3 +10,4 @@" gives 3 and 4, and "@@ -5 +5,2 @@" gives 1 and 2. At most nine
     * digits keeps Integer.parseInt within int range.
     */
    private static final Pattern HUNK_HEADER = Pattern.compile("^@@ -\\d+(?:,(\\d{1,9}))? \\+\\d+(?:,(\\d{1,9}))? @@");

    private GitDiffDialog() {
    }

    static void show(Component parent, GitDiff diff) {
        if (diff == null) {
            return;
        }

        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(
            owner,
            I18n.tr("dialog.git_diff_title", diff.path()),
            Dialog.ModalityType.MODELESS
        );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The same string is rendered, copied and printed, so an empty diff copies the translated
        // message.
        String displayText = diff.empty() ? I18n.tr("dialog.git_diff_empty") : diff.text();
        JTextPane textPane = createDiffPane(displayText);
        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.setPreferredSize(PREFERRED_SIZE);

        JButton copyButton = new JButton(I18n.tr("button.copy"));
        copyButton.addActionListener(event -> copyToClipboard(displayText));

        DialogPrintTargets.registerText(dialog, textPane);

        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());

        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.add(DialogUi.cappedWidthLabel(I18n.tr("dialog.git_diff_repository", diff.repositoryRoot()), 680), BorderLayout.CENTER);
        footer.add(DialogUi.buttonRow(copyButton, closeButton), BorderLayout.EAST);

        dialog.setContentPane(DialogUi.contentPanel(null, scrollPane, footer));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> textPane);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * DiffTextPane renders in its constructor; the caret is then reset so the view opens at the
     * first line.
     */
    private static JTextPane createDiffPane(String text) {
        JTextPane textPane = new DiffTextPane(text);
        textPane.setEditable(false);
        textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textPane.getFont().getSize()));
        textPane.setCaretPosition(0);
        return textPane;
    }

    /**
     * All styles are rebuilt from the pane's current background and foreground on every call,
     * which is what lets a re-render follow a theme change.
     */
    private static void renderDiff(JTextPane textPane, String text) {
        StyledDocument document = textPane.getStyledDocument();
        SimpleAttributeSet plainStyle = style(textPane.getBackground(), textPane.getForeground(), false);
        SimpleAttributeSet fileHeaderStyle = style(blend(
            textPane.getBackground(),
            UiStateColors.diffFileHeader(),
            0.16f
        ), textPane.getForeground(), true);
        Color hunkColor = UiStateColors.diffHunkHeader();
        Color addedColor = UiStateColors.diffAddedLine();
        Color removedColor = UiStateColors.diffRemovedLine();
        Color metadataColor = UiStateColors.diffChangedLine();
        // Backgrounds mix 16–20% of the accent into the pane background; on dark backgrounds the
        // text uses the brighter accent.
        SimpleAttributeSet hunkStyle = style(
            blend(textPane.getBackground(), hunkColor, 0.18f),
            readableAccent(textPane.getBackground(), hunkColor, hunkColor.brighter()),
            true
        );
        SimpleAttributeSet addedStyle = style(
            blend(textPane.getBackground(), addedColor, 0.20f),
            readableAccent(textPane.getBackground(), addedColor, addedColor.brighter()),
            false
        );
        SimpleAttributeSet removedStyle = style(
            blend(textPane.getBackground(), removedColor, 0.20f),
            readableAccent(textPane.getBackground(), removedColor, removedColor.brighter()),
            false
        );
        SimpleAttributeSet metadataStyle = style(
            blend(textPane.getBackground(), metadataColor, 0.16f),
            textPane.getForeground(),
            false
        );

        // Hunk state: lines still expected on each side. For "@@ -1,2 +1,2 @@", the counts become
        // 2 and 2; "-a" makes old 1, "+b" makes new 1, and " c" makes both 0. A following "--- x"
        // is then a file header again.
        int oldRemaining = 0;
        int newRemaining = 0;
        for (String line : lines(text)) {
            LineKind kind = lineKind(line);
            // Counts may drop below zero when one side is exhausted first; only a positive count
            // keeps the hunk open.
            boolean inHunk = oldRemaining > 0 || newRemaining > 0;
            if (inHunk && line.startsWith("-")) {
                kind = LineKind.REMOVED;
                oldRemaining--;
            } else if (inHunk && line.startsWith("+")) {
                kind = LineKind.ADDED;
                newRemaining--;
            } else if (inHunk && (line.startsWith(" ") || line.isEmpty())) {
                oldRemaining--;
                newRemaining--;
            } else if (kind == LineKind.HUNK) {
                int[] counts = hunkCounts(line);
                oldRemaining = counts[0];
                newRemaining = counts[1];
            } else if (line.startsWith("diff --git ")) {
                oldRemaining = 0;
                newRemaining = 0;
            }
            appendLine(document, line, styleFor(
                kind,
                plainStyle,
                fileHeaderStyle,
                hunkStyle,
                addedStyle,
                removedStyle,
                metadataStyle
            ));
        }
    }

    private static SimpleAttributeSet styleFor(
        LineKind kind,
        SimpleAttributeSet plainStyle,
        SimpleAttributeSet fileHeaderStyle,
        SimpleAttributeSet hunkStyle,
        SimpleAttributeSet addedStyle,
        SimpleAttributeSet removedStyle,
        SimpleAttributeSet metadataStyle
    ) {
        // An exhaustive switch over the enum, so adding a LineKind without a case here fails to
        // compile.
        return switch (kind) {
            case FILE_HEADER -> fileHeaderStyle;
            case HUNK -> hunkStyle;
            case ADDED -> addedStyle;
            case REMOVED -> removedStyle;
            case METADATA -> metadataStyle;
            case CONTEXT, PLAIN -> plainStyle;
        };
    }

    /**
     * Check order matters: header prefixes come first, so "--- " and "+++ " are headers, not
     * removed or added lines; metadata is tested only after the "+" and "-" checks. A null line is
     * treated as empty and ends up PLAIN. Lines inside a hunk are reclassified by renderDiff.
     */
    static LineKind lineKind(String line) {
        String safeLine = line == null ? "" : line;
        if (safeLine.startsWith("diff --git ")
            || safeLine.startsWith("index ")
            || safeLine.startsWith("--- ")
            || safeLine.startsWith("+++ ")
            || safeLine.startsWith("new file ")
            || safeLine.startsWith("deleted file ")
            || safeLine.startsWith("similarity index ")
            || safeLine.startsWith("rename from ")
            || safeLine.startsWith("rename to ")
            || safeLine.startsWith("Binary files ")
            || startsWithI18nPrefix(safeLine, "git.diff.binary_files_differ", "", "")) {
            return LineKind.FILE_HEADER;
        }
        if (safeLine.startsWith("@@")) {
            return LineKind.HUNK;
        }
        if (safeLine.startsWith("+")) {
            return LineKind.ADDED;
        }
        if (safeLine.startsWith("-")) {
            return LineKind.REMOVED;
        }
        if (safeLine.startsWith("\\")
            || safeLine.startsWith("new directory")
            || safeLine.startsWith("Untracked directory:")
            || safeLine.startsWith(I18n.tr("git.diff.new_directory"))
            || startsWithI18nPrefix(safeLine, "git.diff.untracked_directory", "")
            || startsWithI18nPrefix(safeLine, "git.diff.file_too_large", 0)
            || startsWithI18nPrefix(safeLine, "git.diff.binary_file", 0)) {
            return LineKind.METADATA;
        }
        if (safeLine.startsWith(" ")) {
            return LineKind.CONTEXT;
        }
        return LineKind.PLAIN;
    }

    // Formats the message with marker placeholders and checks the line against the text before the first argument.
    private static boolean startsWithI18nPrefix(String line, String key, Object... markerArgs) {
        // The argument values are ignored; only their count matters, and every argument becomes
        // this NUL marker.
        String marker = "\0";
        // Cloned so the caller's varargs array is not overwritten.
        Object[] args = markerArgs == null ? new Object[0] : markerArgs.clone();
        for (int index = 0; index < args.length; index++) {
            args[index] = marker;
        }
        String formatted = I18n.tr(key, args);
        int markerIndex = formatted.indexOf(marker);
        // If the message has no argument, the whole formatted text is the prefix.
        String prefix = markerIndex < 0 ? formatted : formatted.substring(0, markerIndex);
        // A blank prefix, as when the message begins with an argument, never matches, rather than
        // matching every line.
        return !prefix.isBlank() && line.startsWith(prefix);
    }

    private static int[] hunkCounts(String line) {
        Matcher matcher = HUNK_HEADER.matcher(line);
        // lookingAt anchors at the start but allows trailing text after the closing "@@".
        if (!matcher.lookingAt()) {
            return new int[] {0, 0};
        }
        int oldCount = matcher.group(1) == null ? 1 : Integer.parseInt(matcher.group(1));
        int newCount = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2));
        return new int[] {oldCount, newCount};
    }

    private static List<String> lines(String text) {
        String safeText = text == null ? "" : text;
        // Empty or null text yields one empty line, so the document still gets a single line feed.
        // String.lines splits on \n, \r and \r\n and drops a trailing terminator.
        return safeText.isEmpty() ? List.of("") : safeText.lines().toList();
    }

    private static void appendLine(StyledDocument document, String text, SimpleAttributeSet style) {
        try {
            // Inserting at the current length cannot be out of range, so BadLocationException is
            // rethrown unchecked. Each line gets a line feed, so the document ends with one.
            document.insertString(document.getLength(), text + "\n", style);
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void clearDocument(StyledDocument document) {
        try {
            // Needed before every re-render; otherwise a second render would append a duplicate
            // copy of the diff.
            document.remove(0, document.getLength());
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A null colour is left unset, so the pane's own colour shows through.
     */
    private static SimpleAttributeSet style(Color background, Color foreground, boolean bold) {
        SimpleAttributeSet style = new SimpleAttributeSet();
        if (background != null) {
            StyleConstants.setBackground(style, background);
        }
        if (foreground != null) {
            StyleConstants.setForeground(style, foreground);
        }
        StyleConstants.setBold(style, bold);
        return style;
    }

    private static Color readableAccent(Color background, Color lightThemeColor, Color darkThemeColor) {
        return isDark(background) ? darkThemeColor : lightThemeColor;
    }

    /**
     * A weighted sum of the 0–255 channels using the Rec. 709 luma weights, below 128 counting as
     * dark. Pure blue gives about 18.4, so it is dark, and white gives 255. A null colour counts
     * as light.
     */
    private static boolean isDark(Color color) {
        if (color == null) {
            return false;
        }
        double luminance = (0.2126 * color.getRed()) + (0.7152 * color.getGreen()) + (0.0722 * color.getBlue());
        return luminance < 128;
    }

    /**
     * A linear per-channel mix with the ratio clamped to 0..1. With a white base, accent (0,128,0)
     * and ratio 0.2, the result is (204, 230, 204). A null base returns the accent unchanged.
     */
    private static Color blend(Color base, Color accent, float ratio) {
        if (base == null) {
            return accent;
        }
        float clampedRatio = Math.max(0f, Math.min(1f, ratio));
        float inverse = 1f - clampedRatio;
        int red = Math.round((base.getRed() * inverse) + (accent.getRed() * clampedRatio));
        int green = Math.round((base.getGreen() * inverse) + (accent.getGreen() * clampedRatio));
        int blue = Math.round((base.getBlue() * inverse) + (accent.getBlue() * clampedRatio));
        return new Color(red, green, blue);
    }

    private static void copyToClipboard(String text) {
        // Copies plain text only, without styling; no clipboard owner is registered.
        Toolkit.getDefaultToolkit()
            .getSystemClipboard()
            .setContents(new StringSelection(text == null ? "" : text), null);
    }

    enum LineKind {
        FILE_HEADER,
        HUNK,
        ADDED,
        REMOVED,
        METADATA,
        CONTEXT,
        PLAIN
    }

    /**
     * Tracks the viewport width only while the content's preferred width fits. Wider content keeps
     * its own width, so long lines scroll horizontally instead of wrapping. With no parent, it
     * does not track.
     */
    private static class NoWrapTextPane extends JTextPane {
        @Override
        public boolean getScrollableTracksViewportWidth() {
            Component parent = getParent();
            return parent != null && getUI().getPreferredSize(this).width <= parent.getSize().width;
        }
    }

    private static final class DiffTextPane extends NoWrapTextPane {
        private final String text;
        /**
         * False while JTextPane's constructor calls updateUI, because field initialisation has not
         * run yet. That call therefore skips capture and rendering while text is still null.
         */
        private boolean renderEnabled;

        private DiffTextPane(String text) {
            this.text = text == null ? "" : text;
            this.renderEnabled = true;
            rerender();
        }

        // Re-renders after a look-and-feel change so the styles follow the new theme colours.
        @Override
        public void updateUI() {
            // Caret and scroll are captured before the UI swap and restored only after the
            // deferred re-render has refilled the document.
            TextPaneState viewState = renderEnabled ? TextPaneState.capture(this) : null;
            super.updateUI();
            if (renderEnabled) {
                // Deferred to a later event, so renderDiff reads the pane's colours after the
                // current update call has returned.
                SwingUtilities.invokeLater(() -> {
                    rerender();
                    TextPaneState.restore(this, viewState);
                });
            }
        }

        private void rerender() {
            clearDocument(getStyledDocument());
            renderDiff(this, text);
        }
    }

    /**
     * The compact constructor copies the Point, so later changes to the viewport's point cannot
     * alter the saved state.
     */
    private record TextPaneState(int dot, int mark, Point viewPosition) {
        private TextPaneState {
            viewPosition = viewPosition == null ? null : new Point(viewPosition);
        }

        private static TextPaneState capture(JTextPane textPane) {
            if (textPane == null || textPane.getCaret() == null) {
                return null;
            }
            Point viewPosition = textPane.getParent() instanceof JViewport viewport
                ? viewport.getViewPosition()
                : null;
            return new TextPaneState(textPane.getCaret().getDot(), textPane.getCaret().getMark(), viewPosition);
        }

        private static void restore(JTextPane textPane, TextPaneState state) {
            if (textPane == null || textPane.getDocument() == null || state == null) {
                return;
            }
            int length = textPane.getDocument().getLength();
            // Both ends are clamped to the current document length, so a shorter document cannot
            // make setCaretPosition fail.
            int mark = Math.max(0, Math.min(state.mark(), length));
            int dot = Math.max(0, Math.min(state.dot(), length));
            if (mark == dot) {
                textPane.setCaretPosition(dot);
            } else {
                // Setting the mark first, then moving to the dot, restores the selection with its
                // original direction.
                textPane.setCaretPosition(mark);
                textPane.moveCaretPosition(dot);
            }
            // The scroll position is restored only while the pane still sits directly in a
            // viewport.
            if (state.viewPosition() != null && textPane.getParent() instanceof JViewport viewport) {
                viewport.setViewPosition(state.viewPosition());
            }
        }
    }
}
