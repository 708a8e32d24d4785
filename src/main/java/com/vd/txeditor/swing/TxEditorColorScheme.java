/*
 * Derives a full editor palette from one background color and applies it to an RSyntaxTextArea,
 * its scroll pane and its gutter. apply resolves the background first, from configured hex strings
 * when EditorColorSettings is given and otherwise from UIManager keys, and judges light or dark
 * from its luminance. It then derives the other colors from that background, the foreground and an
 * accent by blending. Text-like colors pass through ensureContrast, which nudges them toward black
 * or white until they reach a contrast ratio against their background. Translucent inputs are
 * flattened onto a background, so every color set on the components is opaque.
 */
package com.vd.txeditor.swing;

import com.vd.tyrix.settings.model.EditorColorSettings;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;

public final class TxEditorColorScheme {
    /**
     * The background pair is chosen by defaultBackground from the look-and-feel flag; the
     * foreground pair serves as a text fallback chosen by the resolved background's lightness.
     */
    private static final Color LIGHT_BACKGROUND = new Color(0xFFFFFF);
    private static final Color LIGHT_FOREGROUND = new Color(0x1F2328);
    private static final Color DARK_BACKGROUND = new Color(0x181818);
    private static final Color DARK_FOREGROUND = new Color(0xF0F0F0);
    /**
     * Minimum ratios for ensureContrast: 4.5 for ordinary text, caret, selection text, hyperlinks
     * and most token colors; 3.2 for comments, gutter line numbers and the matched-bracket border.
     */
    private static final double NORMAL_TEXT_CONTRAST = 4.5;
    private static final double MUTED_TEXT_CONTRAST = 3.2;

    private TxEditorColorScheme() {
    }

    /**
     * With no settings, every color comes from look-and-feel keys or from the built-in blends and
     * defaults.
     */
    public static void apply(RSyntaxTextArea area, RTextScrollPane sp) {
        apply(area, sp, null);
    }

    /**
     * Background is resolved first because the dark flag, the fallbacks and most blends depend on
     * it; foreground and accent must exist before the colors blended from them. The UIManager keys
     * after each fallback are read only when colorSettings is null. When settings are present, a
     * blank or unparsable hex uses the given default instead.
     */
    public static void apply(RSyntaxTextArea area, RTextScrollPane sp, EditorColorSettings colorSettings) {
        // When TextArea.background is unset, a dark FlatLaf-style flag tries Panel.background next
        // and any other look-and-feel tries TextPane.background; if none yields a color,
        // defaultBackground is used.
        Color background = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.backgroundHex(),
                defaultBackground(),
                "TextArea.background",
                isFlatLafDark() ? "Panel.background" : "TextPane.background"
        );
        // Lightness is judged on the resolved background rather than the look-and-feel flag, so a
        // light configured background under a dark theme still gets light-mode defaults and token
        // colors.
        boolean dark = isDark(background);
        Color fallbackForeground = dark ? DARK_FOREGROUND : LIGHT_FOREGROUND;
        Color foreground = ensureContrast(
                configuredColor(
                        colorSettings,
                        colorSettings == null ? null : colorSettings.foregroundHex(),
                        fallbackForeground,
                        "TextArea.foreground",
                        "TextPane.foreground",
                        "Label.foreground"
                ),
                background,
                NORMAL_TEXT_CONTRAST
        );
        // Accent is never painted directly; it only seeds the selection, occurrence, bracket and
        // armed-fold blends and the bracket-border default.
        Color accent = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.matchedBracketBorderHex(),
                dark ? new Color(0x58A6FF) : new Color(0x0054CC),
                "Component.accentColor",
                "Button.default.background",
                "TextArea.selectionBackground"
        );
        // This overload takes the background, so a translucent look-and-feel selection color is
        // composited over the editor background. Without one, the default mixes the background 55%
        // (dark) or 35% (light) toward the accent.
        Color selectionBackground = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.selectionBackgroundHex(),
                blend(background, accent, dark ? 0.55 : 0.35),
                background,
                "TextArea.selectionBackground",
                "TextPane.selectionBackground"
        );
        // White is the default selection text; against a light selection background,
        // ensureContrast darkens it until the ratio reaches 4.5.
        Color selectionForeground = ensureContrast(
                configuredColor(
                        colorSettings,
                        colorSettings == null ? null : colorSettings.selectionForegroundHex(),
                        Color.WHITE,
                        "TextArea.selectionForeground",
                        "TextPane.selectionForeground"
                ),
                selectionBackground,
                NORMAL_TEXT_CONTRAST
        );
        // The caret defaults to the already contrast-checked foreground.
        Color caretColor = ensureContrast(
                configuredColor(
                        colorSettings,
                        colorSettings == null ? null : colorSettings.caretForegroundHex(),
                        foreground,
                        "TextArea.caretForeground",
                        "TextPane.caretForeground"
                ),
                background,
                NORMAL_TEXT_CONTRAST
        );
        // These calls name no UIManager keys, so without settings they always use the faint blend.
        // For example, a white background mixed with foreground 0x1F2328 at 0.05 gives red
        // round(255*0.95 + 31*0.05) = 244.
        Color currentLine = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.currentLineBackgroundHex(),
                blend(background, foreground, dark ? 0.08 : 0.05),
                background
        );
        Color gutterBackground = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.gutterBackgroundHex(),
                blend(background, foreground, dark ? 0.04 : 0.03),
                background
        );
        // Line numbers default to a 45% mix of foreground toward background and only need the
        // muted ratio against the gutter. The current line number defaults to the full foreground
        // and keeps the 4.5 ratio.
        Color gutterForeground = ensureContrast(
                configuredColor(
                        colorSettings,
                        colorSettings == null ? null : colorSettings.gutterForegroundHex(),
                        blend(foreground, background, 0.45)
                ),
                gutterBackground,
                MUTED_TEXT_CONTRAST
        );
        Color gutterCurrentForeground = ensureContrast(
                configuredColor(
                        colorSettings,
                        colorSettings == null ? null : colorSettings.gutterCurrentLineForegroundHex(),
                        foreground
                ),
                gutterBackground,
                NORMAL_TEXT_CONTRAST
        );
        // Also drawn as the scroll pane's one-pixel bottom border below.
        Color gutterBorder = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.gutterBorderHex(),
                blend(background, foreground, dark ? 0.28 : 0.18),
                background,
                "Separator.foreground"
        );
        // The default blends a fixed color into the background, 38% on dark and 24% on light.
        Color markAllBackground = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.markAllBackgroundHex(),
                blend(background, new Color(0xF2C94C), dark ? 0.38 : 0.24),
                background
        );
        Color markOccurrences = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.markOccurrenceBackgroundHex(),
                blend(background, accent, dark ? 0.36 : 0.22),
                background
        );
        Color matchedBracketBackground = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.matchedBracketBackgroundHex(),
                blend(background, accent, dark ? 0.42 : 0.20),
                background
        );
        // The border is checked against the editor background, not the bracket fill, using the
        // muted ratio.
        Color matchedBracketBorder = ensureContrast(
                configuredColor(
                        colorSettings,
                        colorSettings == null ? null : colorSettings.matchedBracketBorderHex(),
                        accent
                ),
                background,
                MUTED_TEXT_CONTRAST
        );
        Color tabLine = configuredColor(
                colorSettings,
                colorSettings == null ? null : colorSettings.tabLineHex(),
                blend(background, foreground, dark ? 0.18 : 0.12),
                background
        );
        // The link defaults differ by lightness and still pass the 4.5 check.
        Color hyperlink = ensureContrast(
                configuredColor(
                        colorSettings,
                        colorSettings == null ? null : colorSettings.hyperlinkHex(),
                        dark ? new Color(0x79C0FF) : new Color(0x0969DA)
                ),
                background,
                NORMAL_TEXT_CONTRAST
        );

        area.setBackground(background);
        area.setForeground(foreground);
        area.setCaretColor(caretColor);
        area.setSelectionColor(selectionBackground);
        area.setSelectedTextColor(selectionForeground);
        // Without this flag, the selected-text color set just above would not be used for selected
        // text.
        area.setUseSelectedTextColor(true);
        area.setHighlightSecondaryLanguages(false);
        area.setCurrentLineHighlightColor(currentLine);
        area.setHighlightCurrentLine(true);
        area.setFadeCurrentLineHighlight(false);
        area.setMarkAllHighlightColor(markAllBackground);
        area.setMarkOccurrencesColor(markOccurrences);
        area.setMatchedBracketBGColor(matchedBracketBackground);
        area.setMatchedBracketBorderColor(matchedBracketBorder);
        area.setTabLineColor(tabLine);
        area.setHyperlinkForeground(hyperlink);
        area.setSyntaxScheme(syntaxScheme(area, background, foreground, dark, colorSettings));

        // The viewport is painted too, so the area beyond the last line shows the editor
        // background.
        sp.setBackground(background);
        sp.getViewport().setBackground(background);
        sp.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, gutterBorder));

        // Fold and icon-row backgrounds reuse the gutter background so the margin is one color;
        // only the armed fold area gets an accent tint.
        Gutter gutter = sp.getGutter();
        gutter.setBackground(gutterBackground);
        gutter.setLineNumberColor(gutterForeground);
        gutter.setCurrentLineNumberColor(gutterCurrentForeground);
        gutter.setBorderColor(gutterBorder);
        gutter.setFoldBackground(gutterBackground);
        gutter.setArmedFoldBackground(blend(gutterBackground, accent, dark ? 0.28 : 0.14));
        gutter.setFoldIndicatorBackground(gutterBackground);
        gutter.setFoldIndicatorForeground(gutterForeground);
        gutter.setFoldIndicatorArmedForeground(gutterCurrentForeground);
        gutter.setIconRowHeaderInheritsGutterBackground(true);
    }

    /**
     * Styles a clone of the area's current scheme rather than the scheme the area holds. Each
     * listed token type gets a palette color, and plain-text types such as identifiers and
     * operators take the foreground. Token types not listed keep whatever the clone holds.
     */
    private static SyntaxScheme syntaxScheme(
            RSyntaxTextArea area,
            Color background,
            Color foreground,
            boolean dark,
            EditorColorSettings colorSettings
    ) {
        SyntaxScheme scheme = (SyntaxScheme) area.getSyntaxScheme().clone();
        TokenPalette palette = tokenPalette(background, foreground, dark, colorSettings);
        style(scheme, Token.NULL, foreground);
        style(scheme, Token.IDENTIFIER, foreground);
        style(scheme, Token.WHITESPACE, foreground);
        style(scheme, Token.SEPARATOR, foreground);
        style(scheme, Token.OPERATOR, foreground);
        style(scheme, Token.COMMENT_EOL, palette.comment);
        style(scheme, Token.COMMENT_MULTILINE, palette.comment);
        style(scheme, Token.COMMENT_DOCUMENTATION, palette.comment);
        style(scheme, Token.COMMENT_KEYWORD, palette.preprocessor);
        style(scheme, Token.COMMENT_MARKUP, palette.markup);
        style(scheme, Token.RESERVED_WORD, palette.keyword);
        style(scheme, Token.RESERVED_WORD_2, palette.keyword);
        style(scheme, Token.LITERAL_BOOLEAN, palette.keyword);
        style(scheme, Token.FUNCTION, palette.function);
        style(scheme, Token.LITERAL_NUMBER_DECIMAL_INT, palette.number);
        style(scheme, Token.LITERAL_NUMBER_FLOAT, palette.number);
        style(scheme, Token.LITERAL_NUMBER_HEXADECIMAL, palette.number);
        style(scheme, Token.LITERAL_STRING_DOUBLE_QUOTE, palette.string);
        style(scheme, Token.LITERAL_CHAR, palette.string);
        style(scheme, Token.LITERAL_BACKQUOTE, palette.string);
        style(scheme, Token.REGEX, palette.regex);
        style(scheme, Token.DATA_TYPE, palette.type);
        style(scheme, Token.VARIABLE, palette.variable);
        style(scheme, Token.ANNOTATION, palette.annotation);
        style(scheme, Token.PREPROCESSOR, palette.preprocessor);
        style(scheme, Token.MARKUP_TAG_DELIMITER, palette.markup);
        style(scheme, Token.MARKUP_TAG_NAME, palette.markup);
        style(scheme, Token.MARKUP_TAG_ATTRIBUTE, palette.variable);
        style(scheme, Token.MARKUP_TAG_ATTRIBUTE_VALUE, palette.string);
        style(scheme, Token.MARKUP_COMMENT, palette.comment);
        style(scheme, Token.MARKUP_DTD, palette.preprocessor);
        style(scheme, Token.MARKUP_PROCESSING_INSTRUCTION, palette.preprocessor);
        style(scheme, Token.MARKUP_CDATA_DELIMITER, palette.markup);
        style(scheme, Token.MARKUP_CDATA, palette.string);
        style(scheme, Token.MARKUP_ENTITY_REFERENCE, palette.annotation);
        style(scheme, Token.ERROR_IDENTIFIER, palette.error);
        style(scheme, Token.ERROR_NUMBER_FORMAT, palette.error);
        style(scheme, Token.ERROR_STRING_DOUBLE, palette.error);
        style(scheme, Token.ERROR_CHAR, palette.error);
        return scheme;
    }

    /**
     * Each role comes from its configured hex or a built-in light or dark default, then is pushed
     * to contrast against the editor background. Comments use the muted 3.2 ratio and every other
     * role uses 4.5. Without settings the look-and-feel is not consulted, so token colors depend
     * only on the dark flag.
     */
    private static TokenPalette tokenPalette(
            Color background,
            Color foreground,
            boolean dark,
            EditorColorSettings colorSettings
    ) {
        Color comment = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenCommentHex(), dark ? 0x8B949E : 0x6A737D);
        Color keyword = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenKeywordHex(), dark ? 0x79C0FF : 0x0969DA);
        Color function = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenFunctionHex(), dark ? 0xD2A8FF : 0x8250DF);
        Color string = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenStringHex(), dark ? 0xA5D6FF : 0x0A3069);
        Color number = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenNumberHex(), dark ? 0x79C0FF : 0x0550AE);
        Color type = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenTypeHex(), dark ? 0x7EE787 : 0x116329);
        Color variable = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenVariableHex(), dark ? 0xFFA657 : 0x953800);
        Color annotation = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenAnnotationHex(), dark ? 0xFF7B72 : 0xCF222E);
        Color regex = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenRegexHex(), dark ? 0xF2CC60 : 0x7D4E00);
        Color preprocessor = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenPreprocessorHex(), dark ? 0xFF7B72 : 0xCF222E);
        Color markup = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenMarkupHex(), dark ? 0x7EE787 : 0x116329);
        Color error = configuredTokenColor(colorSettings, colorSettings == null ? null : colorSettings.tokenErrorHex(), dark ? 0xFFA198 : 0xD1242F);
        return new TokenPalette(
                ensureContrast(comment, background, MUTED_TEXT_CONTRAST),
                ensureContrast(keyword, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(function, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(string, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(number, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(type, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(variable, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(annotation, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(regex, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(preprocessor, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(markup, background, NORMAL_TEXT_CONTRAST),
                ensureContrast(error, background, NORMAL_TEXT_CONTRAST)
        );
    }

    /**
     * Token types outside the scheme's style count are skipped instead of indexed. An existing
     * style keeps its background, font and underline and changes only its foreground; an empty
     * slot gets a new style with no background.
     */
    private static void style(SyntaxScheme scheme, int tokenType, Color foreground) {
        if (tokenType < 0 || tokenType >= scheme.getStyleCount()) {
            return;
        }
        Style current = scheme.getStyle(tokenType);
        Style replacement = current == null
                ? new Style(foreground, null)
                : new Style(foreground, current.background, current.font, current.underline);
        scheme.setStyle(tokenType, replacement);
    }

    /**
     * A null settings object yields the built-in default whatever colorHex holds.
     */
    private static Color configuredTokenColor(
            EditorColorSettings colorSettings,
            String colorHex,
            int defaultRgb
    ) {
        return color(colorSettings == null ? null : colorHex, new Color(defaultRgb));
    }

    /**
     * Without settings, the first non-null UIManager color among laf is made opaque by compositing
     * it over fallback, and an empty laf list means fallback directly. With settings the
     * look-and-feel is ignored.
     */
    private static Color configuredColor(
            EditorColorSettings colorSettings,
            String colorHex,
            Color fallback,
            String... laf
    ) {
        if (colorSettings != null) {
            return color(colorHex, fallback);
        }
        return opaque(firstColor(laf), fallback);
    }

    /**
     * Same choice as the overload above, but a translucent result is composited over background
     * instead of over the fallback.
     */
    private static Color configuredColor(
            EditorColorSettings colorSettings,
            String colorHex,
            Color fallback,
            Color background,
            String... laf
    ) {
        if (colorSettings != null) {
            return opaque(color(colorHex, fallback), fallback, background);
        }
        return opaque(firstColor(laf), fallback, background);
    }

    /**
     * Blank, missing or unparsable strings fall back. Color.decode accepts forms such as #RRGGBB,
     * 0x-prefixed hex and plain decimal, and always yields an opaque color.
     */
    private static Color color(String colorHex, Color fallback) {
        if (colorHex == null || colorHex.isBlank()) {
            return fallback;
        }
        try {
            return Color.decode(colorHex);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Blank keys are skipped. Null means no key mapped to a color, and the callers turn that into
     * their fallback.
     */
    private static Color firstColor(String... keys) {
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            Color color = UIManager.getColor(key);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    private static Color opaque(Color color, Color fallback) {
        return opaque(color, fallback, fallback);
    }

    /**
     * Resolution order is color, then fallback, then defaultBackground, so the result is never
     * null. A fully opaque color is copied as plain RGB; otherwise its channels are
     * alpha-composited over background. For example, red 255 at alpha 128 over black gives
     * round(255*0.502) = 128.
     */
    private static Color opaque(Color color, Color fallback, Color background) {
        Color result = color == null ? fallback : color;
        if (result == null) {
            result = defaultBackground();
        }
        if (result.getAlpha() >= 255) {
            return new Color(result.getRed(), result.getGreen(), result.getBlue());
        }
        Color base = background == null ? defaultBackground() : background;
        double alpha = result.getAlpha() / 255.0;
        int red = clamp((int) Math.round(result.getRed() * alpha + base.getRed() * (1.0 - alpha)));
        int green = clamp((int) Math.round(result.getGreen() * alpha + base.getGreen() * (1.0 - alpha)));
        int blue = clamp((int) Math.round(result.getBlue() * alpha + base.getBlue() * (1.0 - alpha)));
        return new Color(red, green, blue);
    }

    /**
     * Each of at most 16 steps moves the color 16% toward white on a dark base or toward black on
     * a light one, stopping once the ratio is met. After the last step it returns what it reached,
     * even if the ratio is still short. For example, gray 0x808080 on white has ratio about 3.95;
     * one step gives 0x6C6C6C at about 5.25, which stops a 4.5 target. A null color starts from
     * the default foreground.
     */
    private static Color ensureContrast(Color color, Color background, double minContrast) {
        Color candidate = opaque(color, isDark(background) ? DARK_FOREGROUND : LIGHT_FOREGROUND);
        Color base = opaque(background, defaultBackground());
        Color target = isDark(base) ? Color.WHITE : Color.BLACK;
        for (int step = 0; step < 16 && contrastRatio(candidate, base) < minContrast; step++) {
            candidate = blend(candidate, target, 0.16);
        }
        return candidate;
    }

    /**
     * Adding 0.05 to each luminance keeps the ratio between 1 for equal colors and 21 for black on
     * white. Argument order does not matter.
     */
    private static double contrastRatio(Color first, Color second) {
        double firstLum = relativeLuminance(first);
        double secondLum = relativeLuminance(second);
        double lighter = Math.max(firstLum, secondLum);
        double darker = Math.min(firstLum, secondLum);
        return (lighter + 0.05) / (darker + 0.05);
    }

    /**
     * Returns 0 to 1 for 8-bit channels, with green carrying most of the weight.
     */
    private static double relativeLuminance(Color color) {
        double r = linear(color.getRed() / 255.0);
        double g = linear(color.getGreen() / 255.0);
        double b = linear(color.getBlue() / 255.0);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /**
     * Undoes the sRGB transfer curve: small values are divided linearly, larger ones follow the
     * 2.4 power. For example, 128/255 ≈ 0.502 maps to about 0.216.
     */
    private static double linear(double channel) {
        return channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    /**
     * Ratio 0 returns base and 1 returns overlay, and out-of-range ratios are clamped. A
     * translucent overlay is first flattened onto the base. For example, white blended toward
     * black at 0.05 gives 242 per channel.
     */
    private static Color blend(Color base, Color overlay, double ratio) {
        double clamped = Math.max(0.0, Math.min(1.0, ratio));
        Color safeBase = opaque(base, defaultBackground());
        Color safeOverlay = opaque(overlay, safeBase);
        int red = clamp((int) Math.round(safeBase.getRed() * (1.0 - clamped) + safeOverlay.getRed() * clamped));
        int green = clamp((int) Math.round(safeBase.getGreen() * (1.0 - clamped) + safeOverlay.getGreen() * clamped));
        int blue = clamp((int) Math.round(safeBase.getBlue() * (1.0 - clamped) + safeOverlay.getBlue() * clamped));
        return new Color(red, green, blue);
    }

    /**
     * The cutoff is 0.42 relative luminance: 0x181818 (about 0.009) counts as dark and white (1.0)
     * as light. A null color is judged by defaultBackground.
     */
    private static boolean isDark(Color color) {
        return relativeLuminance(opaque(color, defaultBackground())) < 0.42;
    }

    /**
     * Only a Boolean true under laf.dark counts as dark; a missing key or any other value means
     * light.
     */
    private static boolean isFlatLafDark() {
        Object value = UIManager.get("laf.dark");
        return value instanceof Boolean dark && dark;
    }

    /**
     * Last-resort surface for opaque, blend and isDark; it follows the look-and-feel flag, never a
     * configured color.
     */
    private static Color defaultBackground() {
        return isFlatLafDark() ? DARK_BACKGROUND : LIGHT_BACKGROUND;
    }

    /**
     * Keeps rounded channel sums within 0..255 before they reach the Color constructor, which
     * rejects values outside that range.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Resolved foreground per token role, read only by syntaxScheme; several token types share one
     * role, such as all numeric literals sharing number.
     */
    private record TokenPalette(
            Color comment,
            Color keyword,
            Color function,
            Color string,
            Color number,
            Color type,
            Color variable,
            Color annotation,
            Color regex,
            Color preprocessor,
            Color markup,
            Color error
    ) {
    }
}
