package com.vd.txeditor;

/**
 * The text of a document at one version, as handed to an {@link EditorLanguageService} after an
 * edit.
 */
public record EditorDocumentSnapshot(EditorDocumentId documentId, String text, int version) {
    public static EditorDocumentSnapshot from(EditorDocument document, String text, int version) {
        return new EditorDocumentSnapshot(document.id(), text, version);
    }
}
