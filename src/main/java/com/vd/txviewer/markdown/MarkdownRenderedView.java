/*
 * Shows HTML rendered from Markdown in a read-only, scrollable JEditorPane with a configurable
 * background. Activated hyperlinks go to a supplied link consumer, and Ctrl+F runs a deferred find
 * callback. The constructor normalizes null inputs and builds the pane once, and refreshTheme
 * later swaps the HTML and background and reloads that same pane. highlightText searches the
 * document's plain text case-insensitively and selects a match, preferring the requested offset,
 * then a later match, then the first one. The volatile html and backgroundColor fields are the
 * state that reloadContent reads on every load.
 */
package com.vd.txviewer.markdown;

import com.vd.txviewer.swing.InvisibleCaret;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

final class MarkdownRenderedView extends JPanel {
    private volatile String html;
    private volatile String backgroundColor;
    /**
     * Set as the pane's font; with HONOR_DISPLAY_PROPERTIES enabled the pane uses it for text the
     * HTML does not style itself.
     */
    private final Font fallbackFont;
    private final Consumer<String> linkOpener;
    private final Runnable findAction;
    private final JEditorPane editorPane = new JEditorPane();
    private final JScrollPane scrollPane = new JScrollPane(editorPane);

    MarkdownRenderedView(
            String html,
            String backgroundColor,
            Font fallbackFont,
            Consumer<String> linkOpener,
            Runnable findAction) {
        super(new BorderLayout());
        this.html = html == null ? "" : html;
        this.backgroundColor = sanitizeBackgroundColor(backgroundColor);
        this.fallbackFont = fallbackFont == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 13) : fallbackFont;
        // No-op defaults let the hyperlink listener and the find action call these without null
        // checks.
        this.linkOpener = linkOpener == null ? link -> {
        } : linkOpener;
        this.findAction = findAction == null ? () -> {
        } : findAction;

        // The panel shares the content background so no other color shows around the scroll pane.
        setBackground(awtColor(this.backgroundColor));
        setOpaque(true);
        installEditorPane();
    }

    JComponent focusComponent() {
        return editorPane;
    }

    String selectedText() {
        String selection = editorPane.getSelectedText();
        // Callers always get a string; an empty selection yields "" rather than null.
        return selection == null ? "" : selection;
    }

    void refreshTheme(String newHtml, String newBackgroundColor) {
        html = newHtml == null ? "" : newHtml;
        backgroundColor = sanitizeBackgroundColor(newBackgroundColor);
        setBackground(awtColor(backgroundColor));
        // Reloading replaces the whole document and moves the caret back to offset 0, so any
        // selection or scroll position is lost.
        reloadContent();
        revalidate();
        repaint();
    }

    void highlightText(String pattern, int requestedIndex) {
        String selectedText = pattern == null ? "" : pattern;
        // Blank or null patterns leave the current selection untouched.
        if (selectedText.isBlank()) {
            return;
        }
        String searchable = documentText(editorPane);
        int index = matchingIndex(searchable, selectedText, requestedIndex);
        if (index < 0) {
            return;
        }
        editorPane.requestFocusInWindow();
        // The end offset is clamped to the document length so select never goes past the last
        // character.
        editorPane.select(index, Math.min(editorPane.getDocument().getLength(), index + selectedText.length()));
    }

    void requestContentFocus() {
        SwingUtilities.invokeLater(editorPane::requestFocusInWindow);
    }

    private void installEditorPane() {
        editorPane.setEditable(false);
        editorPane.setCaret(new InvisibleCaret());
        editorPane.setContentType("text/html");
        editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        editorPane.setFont(fallbackFont);
        editorPane.addHyperlinkListener(event -> {
            if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                return;
            }
            // getURL is null when the href cannot form a URL, such as a relative link with no
            // base, so the raw href text is passed on instead.
            String href = event.getURL() == null ? event.getDescription() : event.getURL().toExternalForm();
            linkOpener.accept(href);
        });
        installFindKey(editorPane);
        reloadContent();
        add(scrollPane, BorderLayout.CENTER);
    }

    private void reloadContent() {
        Color background = awtColor(backgroundColor);
        editorPane.setBackground(background);
        editorPane.setText(html);
        // setText can leave the view away from the top, so the caret is reset to start at the
        // beginning.
        editorPane.setCaretPosition(0);
        scrollPane.setBackground(background);
        // The viewport is colored too; otherwise space below short content would show the default
        // viewport color.
        scrollPane.getViewport().setBackground(background);
    }

    private void installFindKey(JComponent component) {
        component.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "txMarkdown.find");
        component.getActionMap().put("txMarkdown.find", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Deferred so the find callback runs after the key event has finished dispatching.
                SwingUtilities.invokeLater(findAction);
            }
        });
    }

    /**
     * Color.decode parses numeric forms such as "#1e1e1e"; color names like "white" throw
     * NumberFormatException and fall back to white.
     */
    static Color awtColor(String cssColor) {
        try {
            return Color.decode(cssColor);
        } catch (NumberFormatException ignored) {
            return Color.WHITE;
        }
    }

    private static String sanitizeBackgroundColor(String cssColor) {
        return cssColor == null || cssColor.isBlank() ? "#ffffff" : cssColor;
    }

    /**
     * Example with text "Foo foo" and pattern "foo": requestedIndex 4 matches in place and returns
     * 4; requestedIndex 2 searches forward and returns 4; requestedIndex 5 finds nothing ahead and
     * wraps to the first match, 0.
     */
    private static int matchingIndex(String searchable, String pattern, int requestedIndex) {
        if (searchable == null || searchable.isBlank() || pattern == null || pattern.isBlank()) {
            return -1;
        }
        String lowerSearchable = searchable.toLowerCase(Locale.ROOT);
        String lowerPattern = pattern.toLowerCase(Locale.ROOT);
        // Clamps the requested offset into 0..length so regionMatches and indexOf get a valid
        // start.
        int safeRequestedIndex = Math.max(0, Math.min(requestedIndex, lowerSearchable.length()));
        if (safeRequestedIndex + lowerPattern.length() <= lowerSearchable.length()
                && lowerSearchable.regionMatches(safeRequestedIndex, lowerPattern, 0, lowerPattern.length())) {
            return safeRequestedIndex;
        }
        int index = lowerSearchable.indexOf(lowerPattern, safeRequestedIndex);
        if (index >= 0) {
            return index;
        }
        return lowerSearchable.indexOf(lowerPattern);
    }

    private static String documentText(JTextComponent component) {
        if (component == null || component.getDocument() == null) {
            return "";
        }
        try {
            // Reads the Document's text rather than the HTML source, so offsets line up with the
            // offsets select expects.
            return component.getDocument().getText(0, component.getDocument().getLength());
        } catch (BadLocationException ignored) {
            return component.getText() == null ? "" : component.getText();
        }
    }
}
