package com.vd.txeditor;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * A language the editor and the text viewer know, with the RSyntaxTextArea syntax style that
 * colours it.
 */
public record EditorLanguageProfile(String displayName, String syntaxStyle) {
    /** Text without highlighting; its style is "text/plain". */
    public static final EditorLanguageProfile PLAIN_TEXT =
            new EditorLanguageProfile("Plain Text", SyntaxConstants.SYNTAX_STYLE_NONE);
}
