package com.vd.txeditor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A text document open in the editor: its id, names, how its file is encoded (charset, line
 * separator), its language, its text and a version that grows with each change.
 */
public record EditorDocument(
        EditorDocumentId id,
        String fileName,
        String displayPath,
        Charset charset,
        LineSeparator lineSeparator,
        EditorLanguageProfile language,
        String text,
        int version
) {
    public EditorDocument {
        id = Objects.requireNonNull(id, "id");
        fileName = fileName == null ? "" : fileName;
        displayPath = displayPath == null ? fileName : displayPath;
        charset = charset == null ? StandardCharsets.UTF_8 : charset;
        lineSeparator = lineSeparator == null ? LineSeparator.LF : lineSeparator;
        language = language == null ? EditorLanguageProfile.PLAIN_TEXT : language;
        text = text == null ? "" : text;
    }

    /** The same document holding the given text; the version is kept. */
    public EditorDocument withText(String newText) {
        return new EditorDocument(id, fileName, displayPath, charset, lineSeparator, language, newText, version);
    }
}
