package com.vd.txeditor;

/**
 * Told by the editor when a document opens, changes and closes, so a language tool can follow
 * the text.
 */
public interface EditorLanguageService {
    /** The service an editor uses when none is given: it takes the calls and does nothing. */
    EditorLanguageService NOOP = new EditorLanguageService() {
        @Override
        public void documentOpened(EditorDocument document) {
        }

        @Override
        public void documentChanged(EditorDocumentSnapshot snapshot) {
        }

        @Override
        public void documentClosed(EditorDocumentId documentId) {
        }
    };

    void documentOpened(EditorDocument document);

    void documentChanged(EditorDocumentSnapshot snapshot);

    void documentClosed(EditorDocumentId documentId);
}
