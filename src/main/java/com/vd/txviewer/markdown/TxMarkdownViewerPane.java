/*
 * Shows a Markdown document in a Swing panel that switches between the raw source in a read-only
 * text area and an HTML rendering, with a find bar, a status footer and print support. The
 * constructor parses the Markdown twice with CommonMark and the GFM tables extension: once into a
 * themed HTML page for the rendered view, and once into plain text through a visitor, which
 * rendered-mode search and printing use. A CardLayout holds both views, and setRenderedMode is the
 * one switch that moves the card, toggle buttons, search cursor and focus together. Search ignores
 * case, continues past the previous hit and wraps to the start.
 */
package com.vd.txviewer.markdown;

import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.SwingPrintTargets;
import com.vd.tyrix.settings.model.MarkdownViewerColors;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.DefaultUrlSanitizer;
import org.commonmark.renderer.html.HtmlRenderer;

public final class TxMarkdownViewerPane extends JPanel implements ViewerFocusTarget, PrintTargetProvider {
    private static final String RAW_CARD = "raw";
    private static final String RENDERED_CARD = "rendered";
    private final ViewerMessages messages;
    private final ViewerSettings settings;
    private final String markdown;
    /**
     * Not final because updateUI rebuilds the HTML whenever the look and feel changes.
     */
    private String renderedHtml;
    /**
     * Computed once in the constructor and never rebuilt, because theme changes do not affect it.
     */
    private final String renderedPlainText;
    private final JTextArea rawArea = new JTextArea();
    private final MarkdownRenderedView renderedView;
    private final JPanel cards = new JPanel(new CardLayout());
    private final JTextField searchField = new JTextField(18);
    private final JLabel statusLabel = new JLabel();
    private final JLabel encodingLabel = new JLabel();
    private final JToggleButton rawButton;
    private final JToggleButton renderedButton;
    /**
     * Search cursor: the offset of the last hit, or -1 when there is none. It only applies while
     * lastSearchText equals the current pattern.
     */
    private int lastSearchIndex = -1;
    private String lastSearchText = "";
    /**
     * Starts true, and the constructor also calls showRendered so the card, buttons and focus
     * match this flag.
     */
    private boolean renderedMode = true;

    public TxMarkdownViewerPane(String markdown, ViewerSettings settings, ViewerMessages messages,
            String encodingDisplayName) {
        super(new BorderLayout(0, 6));
        // Null settings and messages fall back to defaults and null markdown becomes "", so later
        // code never null-checks these fields.
        ViewerSettings effectiveSettings = settings == null ? ViewerSettings.defaults() : settings;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        this.settings = effectiveSettings;
        this.markdown = markdown == null ? "" : markdown;
        // The HTML must exist before renderedView is built, because the view receives it in its
        // constructor.
        this.renderedHtml = htmlDocument(this.markdown, effectiveSettings);
        this.renderedPlainText = plainTextDocument(this.markdown);
        String renderedBackground = effectiveSettings.markdownColors().backgroundHex();
        this.rawButton = toggleButton(this.messages.text("txviewer.markdown.text"), false);
        this.renderedButton = toggleButton(this.messages.text("txviewer.markdown.rendered"), true);
        Font contentFont = new Font(effectiveSettings.fontFamily(), Font.PLAIN, effectiveSettings.fontSize());
        // Link clicks go to openLink and the view's own find request goes to focusSearchField.
        this.renderedView = new MarkdownRenderedView(this.renderedHtml, renderedBackground, contentFont,
                TxMarkdownViewerPane::openLink, this::focusSearchField);
        configureRawArea(effectiveSettings);
        // Ctrl+F is bound on the view and on its inner focus component, so it works whichever of
        // them holds focus.
        installFindKey(this.renderedView);
        installFindKey(this.renderedView.focusComponent());

        // The toolbar is built first because it sets up the ButtonGroup and find bindings that
        // setRenderedMode later relies on.
        add(toolbar(), BorderLayout.NORTH);
        add(content(), BorderLayout.CENTER);
        add(footer(encodingDisplayName), BorderLayout.SOUTH);
        // Called last, so the card switch and focus request run only after every child component
        // exists.
        showRendered();
    }

    @Override
    public void updateUI() {
        // JPanel's constructor calls this before any field of this class is assigned, which is why
        // refreshRenderedTheme guards against nulls.
        super.updateUI();
        refreshRenderedTheme();
    }

    @Override
    public JComponent preferredFocusTarget() {
        // Follows the current mode: the rendered view's focus component or the raw text area.
        return activeFocusComponent();
    }

    @Override
    public Optional<PrintTarget> printTarget() {
        // In rendered mode this prints the plain-text form of the document, not the HTML.
        return Optional.of(SwingPrintTargets.text(messages.text("txviewer.markdown.print_title"), printTextComponent()));
    }

    public String rawText() {
        return rawArea.getText();
    }

    public String renderedHtml() {
        return renderedHtml;
    }

    public String renderedPlainText() {
        return renderedPlainText;
    }

    /**
     * Never returns null: an empty raw-mode selection comes back as "".
     */
    public String selectedText() {
        if (renderedMode) {
            return renderedView.selectedText();
        }
        String selection = rawArea.getSelectedText();
        return selection == null ? "" : selection;
    }

    public String statusText() {
        return statusLabel.getText();
    }

    public String encodingText() {
        return encodingLabel.getText();
    }

    public boolean renderedMode() {
        return renderedMode;
    }

    void showRawText() {
        setRenderedMode(false);
    }

    void showRenderedText() {
        setRenderedMode(true);
    }

    /**
     * Example: with lastSearchText "foo" and lastSearchIndex 10, a repeated "foo" starts at 13. If
     * nothing matches from there, the search restarts at 0, so a single match is found again. A
     * new pattern always starts at 0, because it differs from lastSearchText.
     */
    public boolean findText(String text) {
        String pattern = normalizeSearchText(text);
        // Blank or whitespace-only input moves focus to the search field instead of searching.
        if (pattern.isEmpty()) {
            focusSearchField();
            return false;
        }
        // The offsets found here refer to whichever text is searched, so rendered hits index into
        // renderedPlainText, not into the HTML.
        String searchable = renderedMode ? renderedPlainText : documentText(rawArea);
        int start = pattern.equals(lastSearchText) ? Math.max(0, lastSearchIndex + pattern.length()) : 0;
        int index = indexOf(searchable, pattern, start);
        // The wrap-around pass only runs when the first pass did not already start at 0.
        if (index < 0 && start > 0) {
            index = indexOf(searchable, pattern, 0);
        }
        if (index < 0) {
            statusLabel.setText(messages.text("txviewer.markdown.not_found"));
            // The pattern is remembered even on a miss, while lastSearchIndex keeps its old value.
            lastSearchText = pattern;
            return false;
        }
        lastSearchText = pattern;
        lastSearchIndex = index;
        if (renderedMode) {
            // The rendered view gets both the pattern and its offset in the plain text.
            renderedView.highlightText(pattern, lastSearchIndex);
        } else {
            rawArea.requestFocusInWindow();
            // The end of the selection is clamped to the document length, so a hit at the very end
            // cannot select past the text.
            rawArea.select(index, Math.min(rawArea.getDocument().getLength(), index + pattern.length()));
        }
        statusLabel.setText(messages.text("txviewer.markdown.found"));
        return true;
    }

    private void configureRawArea(ViewerSettings settings) {
        rawArea.setEditable(false);
        // Read-only with InvisibleCaret. When wrapping is on it breaks at any character, not at
        // word boundaries.
        rawArea.setCaret(new InvisibleCaret());
        rawArea.setLineWrap(settings.textWrap());
        rawArea.setWrapStyleWord(false);
        rawArea.setFont(new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize()));
        rawArea.setText(markdown);
        // Moving the caret to 0 keeps the scroll pane at the top after setText.
        rawArea.setCaretPosition(0);
        installFindKey(rawArea);
    }

    private JPanel toolbar() {
        JPanel toolbar = ViewerActionBar.panel();

        toolbar.add(rawButton);
        toolbar.add(renderedButton);
        // The ButtonGroup keeps exactly one mode button selected.
        ButtonGroup group = new ButtonGroup();
        group.add(rawButton);
        group.add(renderedButton);
        renderedButton.setSelected(true);

        toolbar.add(ViewerActionBar.separator());
        toolbar.add(new JLabel(messages.text("txviewer.markdown.find") + " "));
        // Enter in the field and the Find Next button both call findText with the field's text, so
        // pressing Enter again steps to the next hit.
        searchField.addActionListener(event -> findText(searchField.getText()));
        toolbar.add(searchField);
        toolbar.add(ViewerActionBar.button(messages.text("txviewer.markdown.find_next"),
                () -> findText(searchField.getText())));
        // The panel and the search field get Ctrl+F too, so the shortcut also works while focus is
        // in the toolbar.
        installFindKey(this);
        installFindKey(searchField);
        return toolbar;
    }

    private JToggleButton toggleButton(String text, boolean rendered) {
        JToggleButton button = new JToggleButton(text);
        // The mode each button selects is fixed when the button is created.
        button.addActionListener(event -> setRenderedMode(rendered));
        return button;
    }

    private JComponent content() {
        // Only the raw area is wrapped in a JScrollPane here. The rendered view is added as it is.
        cards.add(new JScrollPane(rawArea), RAW_CARD);
        // The card names must match those used in setRenderedMode, or CardLayout.show does
        // nothing.
        cards.add(renderedView, RENDERED_CARD);
        return cards;
    }

    private JComponent footer(String encodingDisplayName) {
        JPanel footer = new JPanel(new BorderLayout(8, 0));
        statusLabel.setText(messages.text("txviewer.markdown.status"));
        footer.add(statusLabel, BorderLayout.CENTER);
        // A null or blank encoding name is shown as "UTF-8".
        String safeEncoding = encodingDisplayName == null || encodingDisplayName.isBlank() ? "UTF-8" : encodingDisplayName;
        encodingLabel.setText(messages.text("txviewer.text.encoding", safeEncoding));
        footer.add(encodingLabel, BorderLayout.EAST);
        return footer;
    }

    private void showRendered() {
        setRenderedMode(true);
    }

    private JComponent activeFocusComponent() {
        return renderedMode ? renderedView.focusComponent() : rawArea;
    }

    private JTextComponent printTextComponent() {
        if (!renderedMode) {
            return rawArea;
        }
        // Builds a new read-only area holding the plain text on each call, so printing never
        // touches the rendered view.
        JTextArea area = new JTextArea(renderedPlainText);
        area.setEditable(false);
        area.setCaret(new InvisibleCaret());
        return area;
    }

    private void focusSearchField() {
        // Deferred with invokeLater so it runs after the current event, such as the Ctrl+F key
        // press, has finished. selectAll lets the next typed query replace the old one.
        SwingUtilities.invokeLater(() -> {
            searchField.requestFocusInWindow();
            searchField.selectAll();
        });
    }

    private void requestActiveFocusLater() {
        if (renderedMode) {
            renderedView.requestContentFocus();
        } else {
            // Raw-mode focus is deferred too, so it happens after the card switch has been laid
            // out.
            SwingUtilities.invokeLater(rawArea::requestFocusInWindow);
        }
    }

    private void refreshRenderedTheme() {
        // Every one of these is null when updateUI runs from the superclass constructor, so that
        // early call does nothing.
        if (renderedView == null || settings == null || markdown == null) {
            return;
        }
        // Regenerates the whole page from the current settings, including its palette and light or
        // dark color-scheme.
        renderedHtml = htmlDocument(markdown, settings);
        renderedView.refreshTheme(renderedHtml, settings.markdownColors().backgroundHex());
    }

    private void resetSearch() {
        // Offsets from one text do not apply to the other, so each mode switch clears the cursor.
        lastSearchIndex = -1;
        lastSearchText = "";
    }

    private void setRenderedMode(boolean rendered) {
        // The flag is set first because requestActiveFocusLater reads it to choose which component
        // gets focus.
        renderedMode = rendered;
        rawButton.setSelected(!rendered);
        renderedButton.setSelected(rendered);
        CardLayout layout = (CardLayout) cards.getLayout();
        layout.show(cards, rendered ? RENDERED_CARD : RAW_CARD);
        resetSearch();
        requestActiveFocusLater();
    }

    private void installFindKey(JComponent component) {
        // The same action key is bound in the WHEN_FOCUSED map and the WHEN_IN_FOCUSED_WINDOW map,
        // so Ctrl+F reaches focusSearchField from the component itself or from anywhere in its
        // window.
        component.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "txMarkdown.find");
        component.getActionMap().put("txMarkdown.find", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                focusSearchField();
            }
        });
        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "txMarkdown.find");
    }

    private static String htmlDocument(String markdown, ViewerSettings settings) {
        List<Extension> extensions = markdownExtensions();
        Parser parser = Parser.builder().extensions(extensions).build();
        // The renderer sanitizes URLs, and it uses the same extension list as the parser so tables
        // render as well as parse.
        HtmlRenderer renderer = HtmlRenderer.builder().extensions(extensions).sanitizeUrls(true).build();
        Node document = parser.parse(markdown == null ? "" : markdown);
        String body = renderer.render(document);
        // With null settings, the font size and family come from ViewerSettings.defaults() and the
        // palette from the dark default colours.
        int fontSize = settings == null ? ViewerSettings.defaults().fontSize() : settings.fontSize();
        String fontFamily = cssString(settings == null ? ViewerSettings.defaults().fontFamily() : settings.fontFamily());
        MarkdownPalette palette = MarkdownPalette.from(settings == null
                ? MarkdownViewerColors.darkDefaults()
                : settings.markdownColors());
        // The template is filled in order from the argument list, 24 slots in total. Adding a
        // coloured rule means inserting its argument at the same position. Literal percent signs
        // in the CSS are written as %%, and the body is passed as an argument, so percent signs in
        // the Markdown are not read as format specifiers.
        return """
                <!doctype html>
                <html>
                <head>
                  <style>
                    :root { color-scheme: %s; }
                    * { box-sizing: border-box; }
                    body {
                      margin: 0;
                      background: %s;
                      color: %s;
                      font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Helvetica, Arial, sans-serif;
                      font-size: %dpt;
                      line-height: 1.5;
                      overflow-x: hidden;
                    }
                    ::-webkit-scrollbar { width: 12px; height: 12px; }
                    ::-webkit-scrollbar-track { background: %s; }
                    ::-webkit-scrollbar-corner { background: %s; }
                    ::-webkit-scrollbar-thumb {
                      background: %s;
                      border: 3px solid %s;
                      border-radius: 999px;
                    }
                    ::-webkit-scrollbar-thumb:hover { background: %s; }
                    .markdown-body {
                      min-width: 200px;
                      max-width: 980px;
                      margin: 0 auto;
                      padding: 24px 32px;
                      overflow-wrap: break-word;
                    }
                    h1, h2, h3, h4, h5, h6 {
                      margin-top: 24px;
                      margin-bottom: 16px;
                      font-weight: 600;
                      line-height: 1.25;
                    }
                    h1 { padding-bottom: .3em; font-size: 2em; border-bottom: 1px solid %s; }
                    h2 { padding-bottom: .3em; font-size: 1.5em; border-bottom: 1px solid %s; }
                    h3 { font-size: 1.25em; }
                    h4 { font-size: 1em; }
                    h5 { font-size: .875em; }
                    h6 { font-size: .85em; color: %s; }
                    p, blockquote, ul, ol, dl, table, pre, details { margin-top: 0; margin-bottom: 16px; }
                    table {
                      display: block;
                      width: max-content;
                      max-width: 100%%;
                      overflow: auto;
                      border-spacing: 0;
                      border-collapse: collapse;
                    }
                    tr {
                      background-color: %s;
                      border-top: 1px solid %s;
                    }
                    tr:nth-child(2n) { background-color: %s; }
                    th, td {
                      padding: 6px 13px;
                      border: 1px solid %s;
                    }
                    th { font-weight: 600; }
                    blockquote {
                      padding: 0 1em;
                      color: %s;
                      border-left: .25em solid %s;
                    }
                    ul, ol { padding-left: 2em; }
                    li + li { margin-top: .25em; }
                    code, pre {
                      font-family: "%s", ui-monospace, SFMono-Regular, SF Mono, Consolas, "Liberation Mono", Menlo, monospace;
                    }
                    code {
                      padding: .2em .4em;
                      margin: 0;
                      font-size: 85%%;
                      white-space: break-spaces;
                      background-color: %s;
                      border-radius: 6px;
                    }
                    pre {
                      padding: 16px;
                      overflow: auto;
                      font-size: 85%%;
                      line-height: 1.45;
                      background-color: %s;
                      border-radius: 6px;
                    }
                    pre code {
                      display: inline;
                      max-width: auto;
                      padding: 0;
                      margin: 0;
                      overflow: visible;
                      line-height: inherit;
                      background-color: transparent;
                      border: 0;
                    }
                    a { color: %s; text-decoration: none; }
                    a:hover { text-decoration: underline; }
                    hr { height: .25em; padding: 0; margin: 24px 0; background-color: %s; border: 0; }
                  </style>
                </head>
                <body>
                <article class="markdown-body">
                %s
                </article>
                </body>
                </html>
                """.formatted(
                        palette.colorScheme(), palette.background(), palette.foreground(), fontSize,
                        palette.scrollbarTrack(), palette.scrollbarTrack(), palette.scrollbarThumb(),
                        palette.scrollbarTrack(), palette.scrollbarThumbHover(), palette.border(),
                        palette.border(), palette.mutedForeground(), palette.background(), palette.border(),
                        palette.subtleBackground(), palette.border(), palette.mutedForeground(), palette.border(),
                        fontFamily, palette.inlineCodeBackground(), palette.subtleBackground(), palette.link(),
                        palette.border(), body);
    }

    /**
     * The value lands inside double quotes in the CSS font-family, so quotes are escaped: My"Font
     * becomes My\"Font. A blank or null value becomes Monospaced.
     */
    private static String cssString(String value) {
        return (value == null || value.isBlank() ? "Monospaced" : value).replace("\"", "\\\"");
    }

    private static String plainTextDocument(String markdown) {
        // Uses a separate parser with the same extensions, so table text appears in the plain text
        // as well.
        Parser parser = Parser.builder().extensions(markdownExtensions()).build();
        Node document = parser.parse(markdown == null ? "" : markdown);
        PlainTextVisitor visitor = new PlainTextVisitor();
        document.accept(visitor);
        return visitor.text();
    }

    private static List<Extension> markdownExtensions() {
        // Shared by the parser and the renderer in htmlDocument and by plainTextDocument, so they
        // all agree on the syntax.
        return List.of(TablesExtension.create());
    }

    /**
     * One component per CSS colour role. colorScheme is derived from the background and is not
     * taken from the settings.
     */
    private record MarkdownPalette(String colorScheme, String background, String foreground,
            String mutedForeground, String border, String subtleBackground, String inlineCodeBackground,
            String link, String scrollbarTrack, String scrollbarThumb, String scrollbarThumbHover) {
        static MarkdownPalette from(MarkdownViewerColors colors) {
            // A null colour set falls back to the dark defaults.
            MarkdownViewerColors effective = colors == null ? MarkdownViewerColors.darkDefaults() : colors;
            return new MarkdownPalette(
                    colorScheme(effective.backgroundHex()), effective.backgroundHex(), effective.foregroundHex(),
                    effective.mutedForegroundHex(), effective.borderColorHex(), effective.subtleBackgroundHex(),
                    effective.inlineCodeBackgroundHex(), effective.linkHex(), effective.scrollbarTrackHex(),
                    effective.scrollbarThumbHex(), effective.scrollbarThumbHoverHex());
        }

        private static String colorScheme(String backgroundHex) {
            try {
                Color background = Color.decode(backgroundHex);
                // Perceived brightness of the background colour.
                int brightness = (background.getRed() * 299 + background.getGreen() * 587
                        + background.getBlue() * 114) / 1000;
                // Examples: #FFFFFF gives 255, so light. #1E1E1E gives 30, so dark. #808080 gives
                // 128, which is still dark because the cut-off is 140.
                return brightness < 140 ? "dark" : "light";
            } catch (RuntimeException ex) {
                return "dark";
            }
        }
    }

    private static String documentText(JTextComponent component) {
        // A missing component or document yields "", so the search code never gets null.
        if (component == null || component.getDocument() == null) {
            return "";
        }
        try {
            return component.getDocument().getText(0, component.getDocument().getLength());
        } catch (BadLocationException ex) {
            // If reading the Document fails, getText() is used instead, with null turned into "".
            return component.getText() == null ? "" : component.getText();
        }
    }

    private static String normalizeSearchText(String text) {
        // Trimming means "  foo " and "foo" count as the same pattern for the wrap logic.
        return text == null ? "" : text.trim();
    }

    private static int indexOf(String text, String pattern, int fromIndex) {
        // Both strings are lower-cased with Locale.ROOT so matching ignores case regardless of the
        // default locale. A negative start is clamped to 0.
        return text.toLowerCase(Locale.ROOT).indexOf(pattern.toLowerCase(Locale.ROOT), Math.max(0, fromIndex));
    }

    private static void openLink(String href) {
        // Nothing happens for blank links or when the platform has no Desktop support.
        if (href == null || href.isBlank() || !Desktop.isDesktopSupported()) {
            return;
        }
        // The href is passed through DefaultUrlSanitizer again here, and a blank result opens
        // nothing.
        String target = new DefaultUrlSanitizer().sanitizeLinkUrl(href);
        if (target == null || target.isBlank()) {
            return;
        }
        try {
            // URI.create rejects malformed targets with a runtime exception. That and any browse
            // IOException are ignored without any message.
            Desktop.getDesktop().browse(URI.create(target));
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Builds the searchable and printable text by walking the CommonMark tree. Block nodes are
     * separated by exactly one blank line, and inline nodes append their literal text.
     */
    private static final class PlainTextVisitor extends AbstractVisitor {
        private final StringBuilder builder = new StringBuilder();

        String text() {
            // Removes the trailing "\n\n" left by the last block.
            trimTrailingWhitespace();
            return builder.toString();
        }

        @Override
        public void visit(Text text) {
            builder.append(text.getLiteral());
        }

        @Override
        public void visit(Code code) {
            builder.append(code.getLiteral());
        }

        @Override
        public void visit(FencedCodeBlock fencedCodeBlock) {
            blockBreak();
            // The block is bracketed by breaks, and the literal's own trailing newline is trimmed
            // by the closing break.
            builder.append(fencedCodeBlock.getLiteral());
            blockBreak();
        }

        @Override
        public void visit(IndentedCodeBlock indentedCodeBlock) {
            blockBreak();
            builder.append(indentedCodeBlock.getLiteral());
            blockBreak();
        }

        @Override
        public void visit(SoftLineBreak softLineBreak) {
            // Soft breaks become newlines, so the plain text keeps the source's line layout.
            builder.append('\n');
        }

        @Override
        public void visit(HardLineBreak hardLineBreak) {
            builder.append('\n');
        }

        @Override
        public void visit(Paragraph paragraph) {
            // The children are visited before the break so that the paragraph's text comes first.
            visitChildren(paragraph);
            blockBreak();
        }

        @Override
        public void visit(Heading heading) {
            visitChildren(heading);
            blockBreak();
        }

        @Override
        public void visit(BulletList bulletList) {
            visitChildren(bulletList);
            blockBreak();
        }

        @Override
        public void visit(OrderedList orderedList) {
            visitChildren(orderedList);
            blockBreak();
        }

        @Override
        public void visit(ListItem listItem) {
            // Every item gets "- ", including items of ordered lists. Items are separated by the
            // block break of the paragraph inside each item, for example "- one\n\n- two".
            builder.append("- ");
            visitChildren(listItem);
        }

        @Override
        public void visit(BlockQuote blockQuote) {
            visitChildren(blockQuote);
            blockBreak();
        }

        @Override
        public void visit(Link link) {
            visitChildren(link);
            // The destination follows the link text, for example "see <page.md>". An empty
            // destination adds nothing.
            if (link.getDestination() != null && !link.getDestination().isBlank()) {
                builder.append(" <").append(link.getDestination()).append('>');
            }
        }

        @Override
        public void visit(ThematicBreak thematicBreak) {
            // A thematic break adds only separation and no rule characters.
            blockBreak();
        }

        @Override
        public void visit(HtmlBlock htmlBlock) {
            // Raw HTML block content is dropped, and only the block separation is kept.
            blockBreak();
        }

        @Override
        public void visit(HtmlInline htmlInline) {
            // Inline HTML contributes no plain text.
        }

        private void blockBreak() {
            // Trimming first makes repeated breaks collapse: a second blockBreak removes the
            // existing "\n\n" and adds it back once. The empty check keeps leading blocks from
            // producing blank lines at the start.
            trimTrailingWhitespace();
            if (!builder.isEmpty()) {
                builder.append("\n\n");
            }
        }

        private void trimTrailingWhitespace() {
            // Removes every trailing whitespace character, including spaces left before a break.
            while (!builder.isEmpty() && Character.isWhitespace(builder.charAt(builder.length() - 1))) {
                builder.setLength(builder.length() - 1);
            }
        }
    }

}
