/*
 * Edits one EditorDocument in an RSyntaxTextArea inside a scroll pane, keeping a dirty flag and a
 * version counter that rise on each text change. Every insert, remove or attribute change goes
 * through markChanged, which sends a full-text snapshot to the language service and then runs
 * state or status listeners; caret moves, undo, redo and successful replacements run them too. The
 * constructor reports the document opened, and closeDocument reports it closed once, after which
 * changes are no longer forwarded. Shortcuts are bound on both the panel and the text area, and
 * look-and-feel updates reapply colors while keeping caret, selection and scroll position.
 */
package com.vd.txeditor.swing;

import com.vd.txeditor.EditorDocument;
import com.vd.txeditor.EditorDocumentSnapshot;
import com.vd.txeditor.EditorLanguageService;
import com.vd.txeditor.EditorSettings;
import com.vd.txeditor.LineSeparator;
import com.vd.tyrix.settings.model.EditorColorSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

/**
 * RSyntaxTextArea 기반 텍스트 편집 화면이다.
 *
 * <p>문서별 인스턴스를 가지며, 문서 열기/변경/닫기는 {@link EditorLanguageService}에 전달한다.
 */
public final class TxTextEditorComponent extends JPanel {
	/**
	 * Never null: a null argument is replaced by the no-op service.
	 */
	private final EditorLanguageService languageService;
	private final RSyntaxTextArea textArea = new RSyntaxTextArea();
	private final RTextScrollPane scrollPane = new RTextScrollPane(textArea, true);
	/**
	 * Run before the status listeners by notifyStateChanged; status listeners can also run alone,
	 * for later edits and goToLine.
	 */
	private final List<Runnable> stateChangeListeners = new ArrayList<Runnable>();
	private final List<Runnable> statusChangeListeners = new ArrayList<Runnable>();
	/**
	 * Maps each action key to its bound keystroke so that rebinding can remove the old stroke from
	 * both input maps.
	 */
	private final Map<String, KeyStroke> installedShortcutKeys = new LinkedHashMap<String, KeyStroke>();

	private EditorDocument document;
	private EditorSettings settings = EditorSettings.defaults();
	private EditorColorSettings colorSettings;
	/**
	 * Starts at 1 or more, rises by one per document event and is never lowered by markSaved.
	 */
	private int documentVersion;
	private boolean dirty;
	/**
	 * Set once by closeDocument and never cleared.
	 */
	private boolean closed;

	/**
	 * Creates an editor using the default no-op language service.
	 *
	 * @param document the document to display
	 */
	public TxTextEditorComponent(EditorDocument document) {
		this(document, EditorLanguageService.NOOP);
	}

	/**
	 * Creates an editor bound to a concrete language service.
	 *
	 * @param document the document to display
	 * @param languageService the language service notified of document changes
	 */
	public TxTextEditorComponent(EditorDocument document, EditorLanguageService languageService) {
		super(new BorderLayout());
		this.document = Objects.requireNonNull(document, "document");
		// A document reporting version 0 starts at 1, so its first change is sent as version 2.
		this.documentVersion = Math.max(1, document.version());
		this.languageService = languageService == null ? EditorLanguageService.NOOP : languageService;
		configureTextArea();
		add(scrollPane, BorderLayout.CENTER);
		this.languageService.documentOpened(document);
	}

	public EditorDocument document() {
		return document;
	}

	public String text() {
		return textArea.getText();
	}

	public boolean dirty() {
		return dirty;
	}

	public boolean hasDocument() {
		// False after closeDocument even though the document field is still set.
		return !closed && document != null;
	}

	public boolean hasSelection() {
		return textArea.getSelectionStart() != textArea.getSelectionEnd();
	}

	public boolean canUndo() {
		return textArea.canUndo();
	}

	public boolean canRedo() {
		return textArea.canRedo();
	}

	public int currentLine() {
		return caretLine();
	}

	public int lineCount() {
		// Keeps the count at 1 or more, which goToLine uses as its upper bound.
		return Math.max(1, textArea.getLineCount());
	}

	public String selectedText() {
		String selected = textArea.getSelectedText();
		return selected == null ? "" : selected;
	}

	public EditorStatus status() {
		return new EditorStatus(document.language().displayName(), document.charset().displayName(),
				document.lineSeparator(), caretLine(), caretColumn(), dirty);
	}

	/**
	 * Marks the current buffer as saved and optionally replaces the document metadata.
	 *
	 * @param savedDocument saved document metadata, or {@code null} to keep current metadata
	 */
	public void markSaved(EditorDocument savedDocument) {
		if (savedDocument != null) {
			document = savedDocument;
			// Keeps the higher value: current version 7 with a saved version of 3 stays 7.
			documentVersion = Math.max(documentVersion, savedDocument.version());
			textArea.setSyntaxEditingStyle(document.language().syntaxStyle());
		}
		boolean previousDirty = dirty;
		dirty = false;
		// Clears undo history, so canUndo reports false until the next edit.
		textArea.discardAllEdits();
		// Saving a buffer that was already clean runs no listeners.
		if (previousDirty) {
			notifyStateChanged();
		}
	}

	/**
	 * Applies editor preferences such as font family/size, tab width and word wrap.
	 *
	 * @param newSettings editor settings to apply
	 */
	public void applySettings(EditorSettings newSettings) {
		settings = newSettings == null ? EditorSettings.defaults() : newSettings;
		textArea.setFont(new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize()));
		textArea.setTabSize(settings.tabSize());
		textArea.setLineWrap(settings.wordWrap());
		// Wraps at character boundaries rather than word boundaries when wrap is on.
		textArea.setWrapStyleWord(false);
		revalidate();
		repaint();
	}

	/**
	 * Applies editor color settings.
	 *
	 * @param newColorSettings editor color settings
	 */
	public void applyColorSettings(EditorColorSettings newColorSettings) {
		colorSettings = newColorSettings;
		// Passes false so the font in the current settings is not replaced by the UI default.
		applyEditorColors(false);
		revalidate();
		repaint();
	}

	public void addStateChangeListener(Runnable listener) {
		if (listener != null) {
			stateChangeListeners.add(listener);
		}
	}

	@Override
	public void updateUI() {
		// Taken before the look-and-feel update so the deferred refresh can restore caret,
		// selection and scroll position.
		TextViewState viewState = captureTextViewState();
		super.updateUI();
		refreshEditorColorsAfterUiUpdate(viewState);
	}

	public void addStatusChangeListener(Runnable listener) {
		if (listener != null) {
			statusChangeListeners.add(listener);
		}
	}

	public void installSaveAction(Runnable saveAction) {
		installSaveAction(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), saveAction);
	}

	public void installFindAction(Runnable findAction) {
		installFindAction(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), findAction);
	}

	public void installReplaceAction(Runnable replaceAction) {
		installReplaceAction(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK), replaceAction);
	}

	public void installGoToLineAction(Runnable goToLineAction) {
		installGoToLineAction(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK), goToLineAction);
	}

	/**
	 * Rebinding an action replaces its previous keystroke; a null keystroke or action only removes
	 * the binding.
	 */
	public void installSaveAction(KeyStroke keyStroke, Runnable saveAction) {
		bind("txeditor.save", keyStroke, saveAction);
	}

	public void installFindAction(KeyStroke keyStroke, Runnable findAction) {
		bind("txeditor.find", keyStroke, findAction);
	}

	public void installReplaceAction(KeyStroke keyStroke, Runnable replaceAction) {
		bind("txeditor.replace", keyStroke, replaceAction);
	}

	public void installGoToLineAction(KeyStroke keyStroke, Runnable goToLineAction) {
		bind("txeditor.gotoLine", keyStroke, goToLineAction);
	}

	public void copySelection() {
		textArea.copy();
	}

	public void cutSelection() {
		textArea.cut();
	}

	public void pasteClipboard() {
		textArea.paste();
	}

	public void undo() {
		if (textArea.canUndo()) {
			textArea.undoLastAction();
			notifyStateChanged();
		}
	}

	public void redo() {
		if (textArea.canRedo()) {
			textArea.redoLastAction();
			notifyStateChanged();
		}
	}

	public void showFindDialog(Component parent) {
		TxEditorSearchDialog.showFor(parent == null ? this : parent, this, false);
	}

	public void showReplaceDialog(Component parent) {
		TxEditorSearchDialog.showFor(parent == null ? this : parent, this, true);
	}

	public void showGoToLineDialog(Component parent) {
		TxEditorGoToLineDialog.showFor(parent == null ? this : parent, this);
	}

	public boolean findNext(SearchRequest request) {
		// The context always searches forward and marks every match.
		SearchResult result = SearchEngine.find(textArea, searchContext(request));
		return result != null && result.wasFound();
	}

	public boolean replaceNext(SearchRequest request) {
		SearchResult result = SearchEngine.replace(textArea, searchContext(request));
		boolean replaced = result != null && result.wasFound();
		if (replaced) {
			notifyStateChanged();
		}
		return replaced;
	}

	public int replaceAll(SearchRequest request) {
		SearchResult result = SearchEngine.replaceAll(textArea, searchContext(request));
		// A null result counts as zero replacements and runs no listeners.
		int count = result == null ? 0 : result.getCount();
		if (count > 0) {
			notifyStateChanged();
		}
		return count;
	}

	public boolean goToLine(int line) {
		if (line < 1 || line > lineCount()) {
			return false;
		}
		try {
			int offset = textArea.getLineStartOffset(line - 1);
			textArea.setCaretPosition(offset);
			textArea.requestFocusInWindow();
			notifyStatusChanged();
			return true;
		} catch (BadLocationException ex) {
			return false;
		}
	}

	public void requestEditorFocus() {
		// Deferred to a later event-dispatch turn rather than requested at once.
		SwingUtilities.invokeLater(() -> textArea.requestFocusInWindow());
	}

	public void closeDocument() {
		if (closed) {
			return;
		}
		closed = true;
		// Only the document id is passed; a second call returns early and reports nothing.
		languageService.documentClosed(document.id());
	}

	/**
	 * Configures RSyntaxTextArea defaults and document listeners.
	 */
	private void configureTextArea() {
		textArea.setSyntaxEditingStyle(document.language().syntaxStyle());
		textArea.setCodeFoldingEnabled(true);
		textArea.setAntiAliasingEnabled(true);
		textArea.setMarkOccurrences(true);
		textArea.setPaintTabLines(true);
		textArea.setTabsEmulated(false);
		// The text is loaded before the document listener is attached, so it neither marks the
		// buffer dirty nor raises the version.
		textArea.setText(document.text());
		textArea.setCaretPosition(0);
		// Clears the load from undo history, so undo cannot empty the editor.
		textArea.discardAllEdits();
		// Must precede applySettings: it may replace the font family and size with the UI default
		// monospaced font, which applySettings then puts on the text area.
		applyEditorColors();
		applySettings(settings);
		textArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				markChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				markChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				markChanged();
			}
		});
		// Every caret move runs both state and status listeners.
		textArea.addCaretListener(e -> notifyStateChanged());
	}

	private void applyEditorColors() {
		applyEditorColors(true);
	}

	/**
	 * Only the constructor path passes true; later color updates keep the font chosen through
	 * applySettings.
	 */
	private void applyEditorColors(boolean updateDefaultFont) {
		TxEditorColorScheme.apply(textArea, scrollPane, colorSettings);
		if (!updateDefaultFont) {
			return;
		}
		Font font = UIManager.getFont("monospaced.font");
		if (font != null) {
			// Takes the family and size from the UI font but keeps the current tab size and wrap
			// setting.
			settings = new EditorSettings(font.getFamily(), font.getSize(), settings.tabSize(), settings.wordWrap());
		}
	}

	private void refreshEditorColorsAfterUiUpdate(TextViewState viewState) {
		// JPanel's constructor calls updateUI before this class's field initializers run, so these
		// fields can still be null here.
		if (textArea == null || scrollPane == null) {
			return;
		}
		// Colors and view state are reapplied on a later event-dispatch turn, after updateUI has
		// returned.
		SwingUtilities.invokeLater(() -> {
			if (textArea == null || scrollPane == null) {
				return;
			}
			applyEditorColors(false);
			restoreTextViewState(viewState);
			revalidate();
			repaint();
		});
	}

	/**
	 * Returns null while fields are not yet set, which restoreTextViewState treats as nothing to
	 * restore.
	 */
	private TextViewState captureTextViewState() {
		if (textArea == null || scrollPane == null || scrollPane.getViewport() == null) {
			return null;
		}
		return new TextViewState(
				textArea.getCaret().getDot(),
				textArea.getCaret().getMark(),
				scrollPane.getViewport().getViewPosition());
	}

	private void restoreTextViewState(TextViewState state) {
		if (state == null || textArea.getDocument() == null || scrollPane.getViewport() == null) {
			return;
		}
		int length = textArea.getDocument().getLength();
		// Offsets are clamped to the current length: a dot of 120 in an 80-character document
		// becomes 80.
		int mark = Math.max(0, Math.min(state.mark(), length));
		int dot = Math.max(0, Math.min(state.dot(), length));
		if (mark == dot) {
			textArea.setCaretPosition(dot);
		} else {
			// Setting the mark first and then moving to the dot keeps the selection and its
			// direction.
			textArea.setCaretPosition(mark);
			textArea.moveCaretPosition(dot);
		}
		scrollPane.getViewport().setViewPosition(state.viewPosition());
	}

	private record TextViewState(int dot, int mark, Point viewPosition) {
		private TextViewState {
			// Copies the mutable Point and turns null into the origin.
			viewPosition = viewPosition == null ? new Point(0, 0) : new Point(viewPosition);
		}
	}

	/**
	 * Updates dirty/version state and forwards a document snapshot to the language service.
	 */
	private void markChanged() {
		if (closed) {
			return;
		}
		// Only the change from clean to dirty runs state listeners; later changes run status
		// listeners only.
		boolean firstDirtyChange = !dirty;
		dirty = true;
		documentVersion++;
		// Each change event sends the whole current text with the new version number.
		languageService.documentChanged(EditorDocumentSnapshot.from(document, textArea.getText(), documentVersion));
		if (firstDirtyChange) {
			notifyStateChanged();
		} else {
			notifyStatusChanged();
		}
	}

	private void bind(String key, KeyStroke keyStroke, Runnable action) {
		// Old bindings are removed from both components before new ones are added, so a key never
		// keeps two strokes.
		KeyStroke previousKeyStroke = installedShortcutKeys.remove(key);
		if (previousKeyStroke != null) {
			getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(previousKeyStroke);
			textArea.getInputMap(JComponent.WHEN_FOCUSED).remove(previousKeyStroke);
		}
		// Action map entries are removed even when no keystroke was bound before.
		getActionMap().remove(key);
		textArea.getActionMap().remove(key);
		if (keyStroke == null || action == null) {
			return;
		}
		AbstractAction swingAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				action.run();
			}
		};
		// The panel binding covers focus anywhere inside it; the text area's focused map is
		// checked first and so takes the stroke over the text area's own binding for it.
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, key);
		getActionMap().put(key, swingAction);
		textArea.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, key);
		textArea.getActionMap().put(key, swingAction);
		installedShortcutKeys.put(key, keyStroke);
	}

	private void notifyStateChanged() {
		// Iterates a copy so a listener that adds listeners does not disturb the loop.
		for (Runnable listener : List.copyOf(stateChangeListeners)) {
			listener.run();
		}
		notifyStatusChanged();
	}

	private void notifyStatusChanged() {
		for (Runnable listener : List.copyOf(statusChangeListeners)) {
			listener.run();
		}
	}

	/**
	 * Converts a UI-neutral search request into an RSyntaxTextArea search context.
	 */
	private SearchContext searchContext(SearchRequest request) {
		// A null request becomes an empty search with wrap on.
		SearchRequest safeRequest = request == null ? SearchRequest.empty() : request;
		SearchContext context = new SearchContext();
		context.setSearchFor(safeRequest.searchText());
		context.setReplaceWith(safeRequest.replaceText());
		context.setMatchCase(safeRequest.matchCase());
		context.setWholeWord(safeRequest.wholeWord());
		context.setRegularExpression(safeRequest.regex());
		context.setSearchWrap(safeRequest.wrap());
		context.setSearchForward(true);
		context.setMarkAll(true);
		return context;
	}

	private int caretLine() {
		try {
			return textArea.getLineOfOffset(textArea.getCaretPosition()) + 1;
		} catch (BadLocationException ex) {
			return 1;
		}
	}

	private int caretColumn() {
		try {
			int line = textArea.getLineOfOffset(textArea.getCaretPosition());
			// One-based column: a caret at offset 14 on a line starting at offset 10 gives column
			// 5.
			return textArea.getCaretPosition() - textArea.getLineStartOffset(line) + 1;
		} catch (BadLocationException ex) {
			return 1;
		}
	}

	/**
	 * Immutable snapshot of the editor status.
	 *
	 * @param languageName display name of the active language
	 * @param charsetName display name of the active charset
	 * @param lineSeparator active line separator
	 * @param line one-based caret line
	 * @param column one-based caret column
	 * @param dirty whether unsaved edits exist
	 */
	public record EditorStatus(String languageName, String charsetName, LineSeparator lineSeparator, int line, int column, boolean dirty) {
	}

	/**
	 * Search input converted by {@link #searchContext(SearchRequest)}.
	 */
	public record SearchRequest(String searchText, String replaceText, boolean matchCase, boolean wholeWord, boolean regex, boolean wrap) {
		/**
		 * Null texts become empty strings, so the search context never receives null.
		 */
		public SearchRequest {
			searchText = searchText == null ? "" : searchText;
			replaceText = replaceText == null ? "" : replaceText;
		}

		static SearchRequest empty() {
			return new SearchRequest("", "", false, false, false, true);
		}
	}
}
