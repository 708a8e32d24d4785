package com.vd.tyrix.app.editor;

import com.vd.txeditor.EditorDocument;
import com.vd.tyrix.vfs.EntryRef;

import java.util.Objects;

/**
 * Editor document bound to a file-manager entry; the entry is {@code null}
 * for unsaved drafts.
 */
public record EntryEditorDocument(EditorDocument document, EntryRef entry) {
	public EntryEditorDocument {
		// Only the document is required; entry stays null for drafts.
		document = Objects.requireNonNull(document, "document");
	}

	public EntryEditorDocument withDocument(EditorDocument newDocument) {
		// A null argument keeps the current value, so these copies can never clear the entry back
		// to null or drop the document.
		return new EntryEditorDocument(newDocument == null ? document : newDocument, entry);
	}

	public EntryEditorDocument withDocumentAndEntry(EditorDocument newDocument, EntryRef newEntry) {
		return new EntryEditorDocument(newDocument == null ? document : newDocument,
				newEntry == null ? entry : newEntry);
	}
}
