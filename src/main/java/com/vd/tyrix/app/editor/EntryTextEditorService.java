/*
 * Opens, creates and saves text files for the editor through whichever entry provider owns them,
 * pairing each EditorDocument with the EntryRef it belongs to. Loading checks the listed size,
 * reads no more than MAX_EDIT_BYTES, decodes with the codec, which supplies the charset and line
 * separator, and detects a language from the file name. Saving encodes with the document's own
 * charset and line separator and writes into the entry's parent location. The save-as variants
 * then look the written entry up again and build a new document one version higher. Codec failures
 * become localized IOExceptions through localize.
 */
package com.vd.tyrix.app.editor;

import com.vd.txeditor.EditorDocument;
import com.vd.txeditor.EditorDocumentId;
import com.vd.txeditor.EditorLanguageProfile;
import com.vd.txeditor.EditorLanguageRegistry;
import com.vd.txeditor.LineSeparator;
import com.vd.txeditor.TextDocumentCodec;
import com.vd.txeditor.TextDocumentException;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.FileNameValidator;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads and saves text files resolved through entry providers.
 *
 * <p>The service works with single files only; directories are rejected.</p>
 */
public final class EntryTextEditorService {
	// Upper size limit for files opened in the text editor.
	public static final long MAX_EDIT_BYTES = 10L * 1024L * 1024L;
	/**
	 * Readable form of MAX_EDIT_BYTES (10 × 1024 × 1024 = 10,485,760 bytes) used in error
	 * messages; the two must change together.
	 */
	public static final String MAX_EDIT_BYTES_DISPLAY = "10 MiB";

	/**
	 * Static, so every draft created in the process gets a distinct suffix, even when file names
	 * are equal.
	 */
	private static final AtomicLong DRAFT_ID_SEQUENCE = new AtomicLong();

	private final EditorLanguageRegistry languageRegistry;
	private final TextDocumentCodec codec;

	public EntryTextEditorService() {
		this(new EditorLanguageRegistry(), new TextDocumentCodec());
	}

	/**
	 * Null arguments fall back to fresh defaults, so both fields are never null.
	 */
	EntryTextEditorService(EditorLanguageRegistry languageRegistry, TextDocumentCodec codec) {
		this.languageRegistry = languageRegistry == null ? new EditorLanguageRegistry() : languageRegistry;
		this.codec = codec == null ? new TextDocumentCodec() : codec;
	}

	/**
	 * Rejects directories and over-limit files before opening any stream; the read itself is
	 * capped again, which covers files whose listed size is stale.
	 */
	public EntryEditorDocument load(FileItem item) throws IOException {
		if (item == null || item.entry() == null)
			throw new IOException(I18n.tr("error.single_selection_required"));
		if (item.directory())
			throw new IOException(I18n.tr("error.editor_directory_not_supported"));
		if (item.sizeBytes() > MAX_EDIT_BYTES)
			throw new IOException(I18n.tr("error.editor_file_too_large", MAX_EDIT_BYTES_DISPLAY));

		EntryRef entry = item.entry();
		byte[] bytes;
		// try-with-resources closes the provider stream before decoding starts, even if reading
		// fails.
		try (InputStream input = entry.provider().openInput(entry)) {
			bytes = readAllLimited(input);
		}

		// Only the extension is passed to the codec with the bytes; the language is detected from
		// the full file name.
		TextDocumentCodec.DecodedText decoded = decode(bytes, extension(item.fileName()));
		EditorLanguageProfile language = languageRegistry.detect(item.fileName());
		// The id combines a fixed source tag with the provider id and the entry's stable key;
		// newly loaded documents start at version 1.
		EditorDocument doc = new EditorDocument(
				EditorDocumentId.fromSource("tyrix", entry.providerId(), entry.stableKey()),
				item.fileName(),
				entry.provider().displayEntryPath(entry),
				decoded.charset(),
				decoded.lineSeparator(),
				language,
				decoded.text(),
				1);
		return new EntryEditorDocument(doc, entry);
	}

	/** Loads the file at a local path. */
	public EntryEditorDocument load(Path path) throws IOException {
		// Always resolves through the local provider, so the path must be on the local file
		// system.
		FileItem item = EntryProviders.local().fileItemForPath(path);
		if (item == null)
			throw new IOException(I18n.tr("error.editor_open_failed"));
		return load(item);
	}

	/**
	 * Fails when the name is already taken, creates the file from an empty stream, then fetches it
	 * with findChild to bind the new document to it. The content is empty, with UTF-8 and LF as
	 * defaults.
	 */
	public EntryEditorDocument createEmpty(PanelLocation directory, String fileName) throws IOException {
		if (directory == null || directory.provider() == null)
			throw new IOException(I18n.tr("error.editor_create_failed"));
		String safeFileName = FileNameValidator.requireValidName(fileName);
		if (directory.provider().findChild(directory, safeFileName) != null)
			throw new IOException(I18n.tr("error.target_already_exists", safeFileName));
		try (InputStream input = InputStream.nullInputStream()) {
			directory.provider().createFile(directory, safeFileName, input);
		}
		EntryRef entry = directory.provider().findChild(directory, safeFileName);
		if (entry == null)
			throw new IOException(I18n.tr("error.editor_create_failed"));
		EditorDocument doc = new EditorDocument(
				EditorDocumentId.fromSource("tyrix", entry.providerId(), entry.stableKey()),
				safeFileName,
				entry.provider().displayEntryPath(entry),
				StandardCharsets.UTF_8,
				LineSeparator.LF,
				languageRegistry.detect(safeFileName),
				"",
				1);
		return new EntryEditorDocument(doc, entry);
	}

	/**
	 * Creates an in-memory draft that is not yet attached to a file-manager entry.
	 */
	public EntryEditorDocument createDraft(String fileName) throws IOException {
		String safeFileName = FileNameValidator.requireValidName(fileName);
		// The suffix comes from incrementAndGet, which starts at 1: the first two drafts named
		// notes.txt get the keys notes.txt#1 and notes.txt#2.
		EditorDocument doc = new EditorDocument(
				EditorDocumentId.fromSource("tyrix-draft", "draft", safeFileName + "#" + DRAFT_ID_SEQUENCE.incrementAndGet()),
				safeFileName,
				I18n.tr("dialog.editor_unsaved_display_path", safeFileName),
				StandardCharsets.UTF_8,
				LineSeparator.LF,
				languageRegistry.detect(safeFileName),
				"",
				1);
		// A null entry marks a draft; save and saveAs reject it, so a draft can only be stored
		// through saveAsLocalPath.
		return new EntryEditorDocument(doc, null);
	}

	/**
	 * Overwrites the file named by the document's file name in the entry's parent; the id, version
	 * and entry are not changed.
	 */
	public void save(EntryEditorDocument entryDocument, String text) throws IOException {
		if (entryDocument == null || entryDocument.entry() == null || entryDocument.document() == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		EditorDocument doc = entryDocument.document();
		EntryRef entry = entryDocument.entry();
		PanelLocation parent = entry.provider().parentOf(entry);
		if (parent == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		byte[] bytes = encode(doc, text);
		try (InputStream input = new ByteArrayInputStream(bytes)) {
			entry.provider().writeFile(parent, doc.fileName(), input);
		}
	}

	/** Saves editor contents to a different file name inside the same directory. */
	public EntryEditorDocument saveAs(EntryEditorDocument entryDocument, String fileName, String text) throws IOException {
		if (entryDocument == null || entryDocument.entry() == null || entryDocument.document() == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		// The name is only trimmed and must be non-blank with no slash or backslash: " a.txt "
		// becomes "a.txt", and "sub/a.txt" is rejected.
		String safeFileName = fileName == null ? "" : fileName.trim();
		if (safeFileName.isBlank() || safeFileName.contains("/") || safeFileName.contains("\\"))
			throw new IOException(I18n.tr("error.invalid_name"));
		EntryRef sourceEntry = entryDocument.entry();
		PanelLocation parent = sourceEntry.provider().parentOf(sourceEntry);
		if (parent == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		// Encodes with the source document's charset and line separator, which the new document
		// keeps.
		byte[] bytes = encode(entryDocument.document(), text);
		try (InputStream input = new ByteArrayInputStream(bytes)) {
			sourceEntry.provider().writeFile(parent, safeFileName, input);
		}
		EntryRef newEntry = sourceEntry.provider().findChild(parent, safeFileName);
		if (newEntry == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		EditorDocument old = entryDocument.document();
		// The saved text becomes the new content, and the version goes up by one from the old
		// document.
		EditorDocument newDocument = new EditorDocument(
				EditorDocumentId.fromSource("tyrix", newEntry.providerId(), newEntry.stableKey()),
				safeFileName,
				newEntry.provider().displayEntryPath(newEntry),
				old.charset(),
				old.lineSeparator(),
				languageRegistry.detect(safeFileName),
				text,
				old.version() + 1);
		return entryDocument.withDocumentAndEntry(newDocument, newEntry);
	}

	/**
	 * Needs no entry, so it also stores drafts. For example, "docs/../a.txt" with the working
	 * directory /work normalizes to /work/a.txt, with the parent /work.
	 */
	public EntryEditorDocument saveAsLocalPath(EntryEditorDocument entryDocument, Path targetPath, String text) throws IOException {
		if (entryDocument == null || entryDocument.document() == null || targetPath == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		Path absolute = targetPath.toAbsolutePath().normalize();
		Path parentPath = absolute.getParent();
		if (parentPath == null || absolute.getFileName() == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		String safeFileName = FileNameValidator.requireValidName(absolute.getFileName().toString());
		PanelLocation parent = EntryProviders.local().locationForPath(parentPath);
		if (parent == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		byte[] bytes = encode(entryDocument.document(), text);
		try (InputStream input = new ByteArrayInputStream(bytes)) {
			EntryProviders.local().writeFile(parent, safeFileName, input);
		}
		EntryRef newEntry = EntryProviders.local().findChild(parent, safeFileName);
		if (newEntry == null)
			throw new IOException(I18n.tr("error.editor_save_failed"));
		EditorDocument old = entryDocument.document();
		EditorDocument newDocument = new EditorDocument(
				EditorDocumentId.fromSource("tyrix", newEntry.providerId(), newEntry.stableKey()),
				safeFileName,
				newEntry.provider().displayEntryPath(newEntry),
				old.charset(),
				old.lineSeparator(),
				languageRegistry.detect(safeFileName),
				text,
				old.version() + 1);
		return entryDocument.withDocumentAndEntry(newDocument, newEntry);
	}

	/**
	 * Any codec failure, including exceeding the size limit, is turned into a localized
	 * IOException.
	 */
	private byte[] readAllLimited(InputStream input) throws IOException {
		try {
			return TextDocumentCodec.readAllLimited(input, MAX_EDIT_BYTES);
		} catch (TextDocumentException ex) {
			throw localize(ex);
		}
	}

	private TextDocumentCodec.DecodedText decode(byte[] bytes, String extension) throws IOException {
		try {
			return codec.decode(bytes, extension);
		} catch (TextDocumentException ex) {
			throw localize(ex);
		}
	}

	private byte[] encode(EditorDocument document, String text) throws IOException {
		try {
			return codec.encode(text, document.charset(), document.lineSeparator());
		} catch (TextDocumentException ex) {
			throw localize(ex);
		}
	}

	/**
	 * Each case keeps the codec exception as the cause; SIZE_LIMIT reuses the message of the size
	 * check in load, so both limits read the same.
	 */
	private static IOException localize(TextDocumentException exception) {
		return switch (exception.reason()) {
			case BINARY -> new IOException(I18n.tr("error.editor_binary_file"), exception);
			case UNSUPPORTED_CHARSET -> new IOException(I18n.tr("error.editor_charset_unsupported"), exception);
			case ENCODE_FAILED -> new IOException(I18n.tr("error.editor_charset_encode", exception.detail()), exception);
			case SIZE_LIMIT -> new IOException(I18n.tr("error.editor_file_too_large", MAX_EDIT_BYTES_DISPLAY), exception);
		};
	}

	/**
	 * Takes the text after the last dot: "a.tar.gz" gives "gz", while "README" and "file." give
	 * "". A leading dot counts, so ".bashrc" gives "bashrc".
	 */
	private static String extension(String fileName) {
		String safeName = fileName == null ? "" : fileName.trim();
		int dot = safeName.lastIndexOf('.');
		if (dot < 0 || dot == safeName.length() - 1)
			return "";
		return safeName.substring(dot + 1);
	}
}
