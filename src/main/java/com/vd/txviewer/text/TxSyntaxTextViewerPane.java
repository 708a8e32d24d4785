/*
 * Shows already-decoded text read-only in a syntax-highlighting text area, with a search toolbar
 * above it and a footer showing byte counts and encoding. findText searches forward without regard
 * to case, starting from the caret or from the end of the previous match for the same text, so
 * repeated Enter or Find Next presses step through the matches. updateUI saves the caret,
 * selection and scroll position before the look-and-feel refresh, then reapplies the color scheme
 * and restores them on a later event-dispatch turn. Ctrl+F is bound at three levels so it moves
 * focus to the search field from anywhere in the window.
 */
package com.vd.txviewer.text;

import com.vd.txeditor.EditorLanguageProfile;
import com.vd.txeditor.swing.TxEditorColorScheme;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.SwingPrintTargets;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public final class TxSyntaxTextViewerPane extends JPanel implements ViewerFocusTarget, PrintTargetProvider, AutoCloseable {
    private final ViewerMessages messages;
    private final long byteLength;
    private final RSyntaxTextArea area = new RSyntaxTextArea();
    private final RTextScrollPane scrollPane = new RTextScrollPane(area, false);
    private final JTextField searchField = new JTextField(18);
    private final JLabel statusLabel = new JLabel();
    private final JLabel encodingLabel = new JLabel();
    /**
     * Bounds of the last successful match; -1 means no match has been recorded yet.
     */
    private String lastSearchText = "";
    private int lastSearchStart = -1;
    private int lastSearchEnd = -1;

    public TxSyntaxTextViewerPane(
            String text,
            EditorLanguageProfile language,
            ViewerSettings settings,
            ViewerMessages messages,
            String encodingDisplayName,
            long byteLength
    ) {
        super(new BorderLayout(0, 6));
        // Null settings or messages fall back to defaults, so later code never null-checks them.
        ViewerSettings effectiveSettings = settings == null ? ViewerSettings.defaults() : settings;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // Negative byte lengths are clamped to zero so the status line never shows a negative
        // size.
        this.byteLength = Math.max(0L, byteLength);

        configureTextArea(text, language, effectiveSettings);
        configureToolbar();

        add(createToolbar(), BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(footer(encodingDisplayName), BorderLayout.SOUTH);
        // The window-level binding covers focus elsewhere in the window, and the per-component
        // bindings cover the text area and search field themselves.
        installSearchKeyBindings(this, JComponent.WHEN_IN_FOCUSED_WINDOW);
        installSearchKeyBindings(area, JComponent.WHEN_FOCUSED);
        installSearchKeyBindings(searchField, JComponent.WHEN_FOCUSED);
        updateStatus();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // focusSearchField defers its request and checks isDisplayable, so calling it here, once
        // the pane joins a displayable hierarchy, is what makes the first focus land.
        focusSearchField();
    }

    public String displayedText() {
        return area.getText();
    }

    public String selectedText() {
        String selection = area.getSelectedText();
        return selection == null ? "" : selection;
    }

    public String statusText() {
        return statusLabel.getText();
    }

    public String encodingText() {
        return encodingLabel.getText();
    }

    @Override
    public Optional<PrintTarget> printTarget() {
        return Optional.of(
                SwingPrintTargets.text(
                        messages.text("txviewer.text.print_title"),
                        area
                )
        );
    }

    @Override
    public JComponent preferredFocusTarget() {
        return searchField;
    }

    public boolean findText(String text) {
        String pattern = normalizeSearchText(text);
        // An empty query searches nothing and only returns focus to the field.
        if (pattern.isEmpty()) {
            focusSearchField();
            return false;
        }

        int start = nextSearchStart(pattern);
        int offset = indexOfIgnoringCase(area.getText(), pattern, start);
        if (offset < 0) {
            statusLabel.setText(messages.text("txviewer.text.not_found"));
            return false;
        }

        // The end is clamped to the document length as a guard, although a match found in the text
        // always fits.
        int end = Math.min(area.getDocument().getLength(), offset + pattern.length());
        area.requestFocusInWindow();
        area.select(offset, end);
        // Recording the match lets the next call with the same text continue after it. For
        // "abcabc", searching "ABC" selects 0..3, then 3..6, and then reports not found, since the
        // search does not wrap.
        lastSearchText = pattern;
        lastSearchStart = offset;
        lastSearchEnd = end;
        // Resets the status line, which may still hold a not-found message from an earlier search.
        updateStatus();
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public void updateUI() {
        // State is captured before super.updateUI because installing a new UI delegate can reset
        // the caret and viewport.
        TextViewState viewState = captureTextViewState();

        super.updateUI();

        refreshTextAreaColorsAfterUiUpdate(viewState);
    }

    private void configureTextArea(String text, EditorLanguageProfile language, ViewerSettings settings) {
        area.setSyntaxEditingStyle(language == null ? SyntaxConstants.SYNTAX_STYLE_NONE : language.syntaxStyle());
        area.setCodeFoldingEnabled(false);
        area.setAntiAliasingEnabled(true);
        area.setMarkOccurrences(false);
        area.setPaintTabLines(true);
        area.setTabsEmulated(false);
        area.setEditable(false);
        area.setLineWrap(settings.textWrap());
        area.setWrapStyleWord(false);
        area.setFont(new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize()));
        area.setText(text == null ? "" : text);
        area.setCaret(new InvisibleCaret());

        TxEditorColorScheme.apply(area, scrollPane);

        area.setHighlightCurrentLine(false);
        area.setCaretPosition(0);
        area.discardAllEdits();
    }


    private void refreshTextAreaColorsAfterUiUpdate(TextViewState viewState) {
        // updateUI is also called from the JPanel constructor, before the fields are assigned
        if (area == null || scrollPane == null) {
            return;
        }

        // Deferred so the color scheme is reapplied after the current look-and-feel update has
        // finished rather than during it.
        SwingUtilities.invokeLater(() -> {
            if (area == null || scrollPane == null) {
                return;
            }

            TxEditorColorScheme.apply(area, scrollPane);
            area.setHighlightCurrentLine(false);
            restoreTextViewState(viewState);
            revalidate();
            repaint();
        });
    }

    private TextViewState captureTextViewState() {
        // Returns null during the constructor-time call, before fields exist, or when there is no
        // viewport; restoreTextViewState then does nothing.
        if (area == null || scrollPane == null || scrollPane.getViewport() == null) {
            return null;
        }

        return new TextViewState(
                area.getCaret().getDot(),
                area.getCaret().getMark(),
                scrollPane.getViewport().getViewPosition()
        );
    }

    private void restoreTextViewState(TextViewState state) {
        if (state == null || area.getDocument() == null || scrollPane.getViewport() == null) {
            return;
        }

        int documentLength = area.getDocument().getLength();
        // Both positions are clamped to the current document length, so a stored dot of 500 in a
        // 120-character document becomes 120.
        int mark = Math.max(0, Math.min(state.mark(), documentLength));
        int dot = Math.max(0, Math.min(state.dot(), documentLength));

        if (mark == dot) {
            area.setCaretPosition(dot);
        } else {
            // Placing the caret at the mark and then moving it to the dot rebuilds the selection
            // with its original direction.
            area.setCaretPosition(mark);
            area.moveCaretPosition(dot);
        }

        scrollPane.getViewport().setViewPosition(state.viewPosition());
    }

    /**
     * The compact constructor copies the Point so later viewport moves cannot change the saved
     * position; null becomes the origin.
     */
    private record TextViewState(
            int dot,
            int mark,
            Point viewPosition
    ) {
        private TextViewState {
            viewPosition = viewPosition == null ? new Point(0, 0) : new Point(viewPosition);
        }
    }


    private void configureToolbar() {
        // Enter in the search field runs the same search as the Find Next button.
        searchField.addActionListener(event -> findText(searchField.getText()));
    }

    private JPanel createToolbar() {
        JPanel toolbar = ViewerActionBar.panel();
        toolbar.add(new JLabel(messages.text("txviewer.text.find") + " "));
        toolbar.add(searchField);
        toolbar.add(ViewerActionBar.button(
                messages.text("txviewer.text.find_next"),
                () -> findText(searchField.getText())
        ));
        return toolbar;
    }

    private JPanel footer(String encodingDisplayName) {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.add(statusLabel, BorderLayout.CENTER);

        // A null or blank encoding name is shown as UTF-8.
        String safeEncoding = encodingDisplayName == null || encodingDisplayName.isBlank()
                ? "UTF-8"
                : encodingDisplayName;
        encodingLabel.setText(messages.text("txviewer.text.encoding", safeEncoding));
        panel.add(encodingLabel, BorderLayout.EAST);
        return panel;
    }

    private void updateStatus() {
        // The whole text is always shown, so the status reports bytes 1 through byteLength of
        // byteLength, or starts at 0 for empty content.
        long displayStart = byteLength <= 0L ? 0L : 1L;
        statusLabel.setText(messages.text(
                "txviewer.text.status_known",
                displayStart,
                byteLength,
                byteLength
        ));
    }

    private void installSearchKeyBindings(JComponent component, int condition) {
        bind(component, condition, "txSyntaxText.find", this::focusSearchField,
                KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
    }

    private void focusSearchField() {
        SwingUtilities.invokeLater(() -> {
            if (isDisplayable()) {
                searchField.requestFocusInWindow();
                searchField.selectAll();
            }
        });
    }

    private String normalizeSearchText(String text) {
        return text == null ? "" : text;
    }

    private int nextSearchStart(String pattern) {
        // Uses the end of the last match only when the query equals the previous one ignoring
        // case; otherwise the search starts at the caret, which the constructor places at 0.
        if (pattern.equalsIgnoreCase(lastSearchText)
                && lastSearchStart >= 0
                && lastSearchEnd >= lastSearchStart) {
            return Math.min(area.getDocument().getLength(), lastSearchEnd);
        }
        return Math.max(0, area.getCaretPosition());
    }

    private static int indexOfIgnoringCase(String text, String pattern, int fromIndex) {
        if (pattern.isEmpty()) {
            return Math.max(0, fromIndex);
        }
        int safeFromIndex = Math.max(0, fromIndex);
        // When the pattern is longer than the text, the limit is negative, the loop never runs and
        // -1 is returned. For text length 6 and pattern length 3, the last index tried is 3.
        int limit = text.length() - pattern.length();
        for (int index = safeFromIndex; index <= limit; index++) {
            if (text.regionMatches(true, index, pattern, 0, pattern.length())) {
                return index;
            }
        }
        return -1;
    }

    private static void bind(
            JComponent component,
            int condition,
            String name,
            Runnable action,
            KeyStroke... strokes
    ) {
        // The action is stored under the given name and each key stroke is mapped to that name in
        // the input map chosen by condition, so the same binding works at any focus level.
        component.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
        for (KeyStroke stroke : strokes) {
            component.getInputMap(condition).put(stroke, name);
        }
    }
}
