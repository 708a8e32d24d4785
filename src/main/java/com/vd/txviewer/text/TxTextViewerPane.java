/*
 * Shows a byte source as decoded text one page at a time in a read-only Swing text area, with
 * paging keys and case-insensitive search. The constructor builds the toolbar, text area and
 * footer, installs the key bindings, then reads and shows the first page on the calling thread.
 * Later page moves and toolbar searches run on SwingWorker instances. Only the newest worker is
 * kept in the worker field, and a newer request cancels the older one, whose done() then drops its
 * result. The loading flag blocks navigation while a worker runs, and closed stops further loads
 * after close().
 */
package com.vd.txviewer.text;

import com.vd.txtext.TextCharsetDetector;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.binary.BinaryPage;
import com.vd.txviewer.binary.BinaryPageSource;
import com.vd.txviewer.binary.BinarySearch;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.SwingPrintTargets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class TxTextViewerPane extends JPanel implements AutoCloseable, ViewerFocusTarget, PrintTargetProvider{

	/**
	 * Where the view lands after a page is shown. TOP is used for moving forward and for search
	 * hits; BOTTOM is used when stepping back, so reading continues from the end of the earlier
	 * page.
	 */
	private enum ViewPosition {
		TOP,
		BOTTOM
	}

	/**
	 * Lets a page read that throws IOException be passed as a lambda into loadPage and run inside
	 * doInBackground.
	 */
	@FunctionalInterface
	private interface PageLoader {
		BinaryPage load() throws IOException;
	}

	private final BinaryPageSource source;
	private final ViewerSettings settings;
	private final ViewerMessages messages;
	private final Charset charset;
	private final String encodingDisplayName;
	private final JTextArea area = new JTextArea();
	private final JScrollPane scrollPane = new JScrollPane(area);
	private final JTextField searchField = new JTextField(18);
	private final JLabel statusLabel = new JLabel();
	private final JLabel encodingLabel = new JLabel();

	/**
	 * The page on screen. It is null only until the constructor's first showPage, and the goTo
	 * methods return early while it is null.
	 */
	private BinaryPage currentPage;
	/**
	 * Holds the most recently started worker. Each done() compares itself with this field, so a
	 * superseded worker's result is ignored; done() clears the field in its finally block.
	 */
	private SwingWorker<?, Void> worker;
	/**
	 * Set from the start of a load or background search until that worker's done() runs; the goTo
	 * and navigate methods do nothing while it is set.
	 */
	private boolean loading;
	private boolean closed;
	/**
	 * Pattern and start offset of the last hit shown, with -1 meaning no hit yet. nextSearchStart
	 * uses both to continue past that hit.
	 */
	private String lastSearchText = "";
	private long lastSearchOffset = -1;

	/**
	 * Decodes and labels the text as UTF-8.
	 */
	public TxTextViewerPane(BinaryPageSource source, ViewerSettings settings, ViewerMessages messages) throws IOException{
		this(source, settings, messages, StandardCharsets.UTF_8, StandardCharsets.UTF_8.name());
	}

	public TxTextViewerPane(BinaryPageSource source, ViewerSettings settings, ViewerMessages messages, Charset charset) throws IOException{
		// A null charset is labelled with the UTF-8 name, matching the fallback in the main
		// constructor.
		this(source, settings, messages, charset, charset == null ? StandardCharsets.UTF_8.name() : charset.name());
	}

	/**
	 * Main constructor. Null settings and messages fall back to their defaults, and a null or
	 * blank display name falls back to the charset name. Any IOException from reading the first
	 * page escapes from here.
	 */
	public TxTextViewerPane(BinaryPageSource source, ViewerSettings settings, ViewerMessages messages, Charset charset, String encodingDisplayName) throws IOException{
		super(new BorderLayout(0, 6));
		this.source = source;
		this.settings = settings == null ? ViewerSettings.defaults() : settings;
		this.messages = messages == null ? ViewerMessages.defaults() : messages;
		this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
		this.encodingDisplayName = encodingDisplayName == null || encodingDisplayName.isBlank() ? this.charset.name() : encodingDisplayName;

		area.setEditable(false);
		area.setCaret(new InvisibleCaret());
		area.setLineWrap(this.settings.textWrap());
		area.setWrapStyleWord(false);
		area.setFont(new Font(this.settings.fontFamily(), Font.PLAIN, this.settings.fontSize()));

		configureToolbar();
		JPanel toolbar = createToolbar();
		applyColors(toolbar);

		add(toolbar, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		add(footer(), BorderLayout.SOUTH);
		// The panel's WHEN_IN_FOCUSED_WINDOW bindings react while any component of the window has
		// focus; the area also gets WHEN_FOCUSED copies of the same actions.
		installNavigationKeyBindings(this, WHEN_IN_FOCUSED_WINDOW);
		installNavigationKeyBindings(area, WHEN_FOCUSED);
		installSearchKeyBindings(this, WHEN_IN_FOCUSED_WINDOW);
		installSearchKeyBindings(area, WHEN_FOCUSED);
		// Ctrl+F is bound on the search field too, so pressing it there reselects the field's
		// text.
		installSearchKeyBindings(searchField, WHEN_FOCUSED);

		// This first read happens synchronously, without a worker or the loading flag.
		showPage(source.readPage(0, this.settings.pageBytes()), ViewPosition.TOP);
	}

	@Override
	public void addNotify(){
		// Once the pane becomes displayable, focus goes to the search field; focusSearchField
		// defers this with invokeLater.
		super.addNotify();
		focusSearchField();
	}

	public String displayedText(){
		return area.getText();
	}

	public String statusText(){
		return statusLabel.getText();
	}

	public String selectedText(){
		return area.getSelectedText();
	}

	public String encodingText(){
		return encodingLabel.getText();
	}

	@Override
	public Optional<PrintTarget> printTarget(){
		return Optional.of(SwingPrintTargets.text(messages.text("txviewer.text.print_title"), area));
	}

	@Override
	public JComponent preferredFocusTarget(){
		return searchField;
	}

	public long currentOffset(){
		return currentPage == null ? 0 : currentPage.startOffset();
	}

	/**
	 * Searches and reads the hit page synchronously on the calling thread and returns whether a
	 * match was found. Unlike findTextAsync, it neither cancels a running worker nor sets loading.
	 * An empty or null pattern only focuses the field and returns false.
	 */
	public boolean findText(String text) throws IOException{
		String pattern = normalizeSearchText(text);
		if(pattern.isEmpty()){
			focusSearchField();
			return false;
		}
		OptionalLong result = BinarySearch.findTextIgnoringCase(source, pattern, charset, nextSearchStart(pattern), settings.pageBytes());
		return loadSearchResult(pattern, result);
	}

	@Override
	public void close() throws IOException{
		// Set first, so that any done() running afterwards returns without touching the UI.
		// cancel(true) may interrupt a read in progress before the source is closed.
		closed = true;
		SwingWorker<?, Void> currentWorker = worker;
		if(currentWorker != null){
			currentWorker.cancel(true);
		}
		source.close();
	}

	private void configureToolbar(){
		// Pressing Enter in the field runs the same search as the Find Next button.
		searchField.addActionListener(event -> findTextAsync(searchField.getText()));
	}

	private JPanel createToolbar(){
		JPanel toolbar = ViewerActionBar.panel();
		toolbar.add(new JLabel(messages.text("txviewer.text.find") + " "));
		toolbar.add(searchField);
		toolbar.add(ViewerActionBar.button(messages.text("txviewer.text.find_next"), () -> findTextAsync(searchField.getText())));
		return toolbar;
	}

	private JPanel footer(){
		JPanel panel = new JPanel(new BorderLayout(8, 0));
		panel.add(statusLabel, BorderLayout.CENTER);
		encodingLabel.setText(messages.text("txviewer.text.encoding", encodingDisplayName));
		panel.add(encodingLabel, BorderLayout.EAST);
		panel.setOpaque(true);
		panel.setBackground(color(settings.colors().footerBackgroundHex()));
		statusLabel.setForeground(color(settings.colors().footerForegroundHex()));
		encodingLabel.setForeground(color(settings.colors().footerForegroundHex()));
		return panel;
	}

	private void applyColors(JPanel toolbar){
		Color background = color(settings.colors().backgroundHex());
		Color foreground = color(settings.colors().foregroundHex());
		area.setBackground(background);
		area.setForeground(foreground);
		area.setSelectionColor(color(settings.colors().selectionBackgroundHex()));
		area.setSelectedTextColor(color(settings.colors().selectionForegroundHex()));
		scrollPane.setBackground(background);
		scrollPane.getViewport().setBackground(background);
		if(toolbar != null){
			toolbar.setOpaque(true);
			toolbar.setBackground(color(settings.colors().toolbarBackgroundHex()));
			// Only the toolbar's direct children get the toolbar foreground colour.
			for(Component child : toolbar.getComponents()){
				child.setForeground(color(settings.colors().toolbarForegroundHex()));
			}
		}
	}

	private void goToFirstPage(){
		if(loading || currentPage == null){
			return;
		}
		// On the first page, this only scrolls to the top instead of reading page 0 again.
		if(currentPage.hasPrevious()){
			loadPage(() -> source.readPage(0, settings.pageBytes()), ViewPosition.TOP);
		}else{
			scrollTo(ViewPosition.TOP);
		}
	}

	private void goToPreviousPage(ViewPosition viewPosition){
		if(loading || currentPage == null || !currentPage.hasPrevious()){
			return;
		}
		// Example: a start of 10000 with pageBytes 4096 reads from 5904. A start of 3000 clamps to
		// 0, so that earlier page can repeat bytes from the current one.
		long offset = Math.max(0, currentPage.startOffset() - settings.pageBytes());
		loadPage(() -> source.readPage(offset, settings.pageBytes()), viewPosition);
	}

	private void goToNextPage(){
		if(loading || currentPage == null || !currentPage.hasNext()){
			return;
		}
		// The next page is read from the current page's endOffset.
		loadPage(() -> source.readPage(currentPage.endOffset(), settings.pageBytes()), ViewPosition.TOP);
	}

	private void goToLastPage(){
		if(loading || currentPage == null){
			return;
		}
		OptionalLong lastOffset = source.lastPageOffset(settings.pageBytes());
		// When the source reports a last-page offset and the current page already starts there,
		// the view only scrolls down. Otherwise, including when the offset is unknown,
		// readLastPage fetches the page and it is shown at the bottom.
		if(lastOffset.isPresent() && currentPage.startOffset() == lastOffset.getAsLong()){
			scrollTo(ViewPosition.BOTTOM);
			return;
		}
		loadPage(() -> source.readLastPage(settings.pageBytes()), ViewPosition.BOTTOM);
	}

	/**
	 * Does nothing after close. It cancels any running worker, sets loading, and runs the loader
	 * on a background thread; done() then runs on the event thread and shows either the page or
	 * the failure.
	 */
	private void loadPage(PageLoader loader, ViewPosition viewPosition){
		if(closed){
			return;
		}
		SwingWorker<?, Void> previousWorker = worker;
		if(previousWorker != null){
			previousWorker.cancel(true);
		}
		setLoading(true);
		worker = new SwingWorker<BinaryPage, Void>(){
			@Override
			protected BinaryPage doInBackground() throws IOException{
				return loader.load();
			}

			@Override
			protected void done(){
				// A cancelled or replaced worker still reaches done(). Returning here leaves
				// worker and loading as the newer request set them.
				if(closed || this != worker){
					return;
				}
				try{
					showPage(get(), viewPosition);
				}catch(InterruptedException ex){
					Thread.currentThread().interrupt();
				}catch(ExecutionException ex){
					// The IOException thrown by the loader arrives wrapped, so its cause is what
					// gets shown.
					showFailure(ex.getCause());
				}finally{
					// Runs whether the page was shown or failed, which ends the loading state.
					worker = null;
					setLoading(false);
				}
			}
		};
		worker.execute();
	}

	private void findTextAsync(String text){
		String pattern = normalizeSearchText(text);
		// An empty pattern, or a closed pane, only refocuses the field.
		if(pattern.isEmpty() || closed){
			focusSearchField();
			return;
		}
		SwingWorker<?, Void> previousWorker = worker;
		if(previousWorker != null){
			previousWorker.cancel(true);
		}
		setLoading(true);
		worker = new SwingWorker<SearchResult, Void>(){
			@Override
			protected SearchResult doInBackground() throws IOException{
				// The background thread both finds the match and reads the page that starts at it,
				// so the event thread only has to display the result.
				OptionalLong result = BinarySearch.findTextIgnoringCase(source, pattern, charset, nextSearchStart(pattern), settings.pageBytes());
				if(result.isEmpty()){
					// notFound carries a null page, which is what SearchResult.found() tests.
					return SearchResult.notFound(pattern);
				}
				long offset = result.getAsLong();
				return SearchResult.found(pattern, offset, source.readPage(offset, settings.pageBytes()));
			}

			@Override
			protected void done(){
				if(closed || this != worker){
					return;
				}
				try{
					showSearchResult(get());
				}catch(InterruptedException ex){
					Thread.currentThread().interrupt();
				}catch(ExecutionException ex){
					showFailure(ex.getCause());
				}finally{
					worker = null;
					setLoading(false);
				}
			}
		};
		worker.execute();
	}

	private void showPage(BinaryPage page, ViewPosition viewPosition){
		currentPage = page;
		// The whole page is decoded with the pane's charset and replaces the area's text.
		area.setText(TextCharsetDetector.decode(page.bytes(), charset));
		updateStatus(page);
		scrollTo(viewPosition);
		// Focus moves to the area after every page, so its WHEN_FOCUSED arrow and page keys work
		// straight away.
		requestAreaFocusLater();
	}

	private void showSearchResult(SearchResult result){
		// On a miss only the status changes. The page and the last hit stay as they were, so the
		// next search starts from the same place.
		if(!result.found()){
			statusLabel.setText(messages.text("txviewer.text.not_found"));
			return;
		}
		showPage(result.page(), ViewPosition.TOP);
		// The hit page starts at the match, so the match sits at the start of the text. The first
		// pattern.length() characters are selected, clamped to the document; for example, "abc" on
		// a 2-character page selects 0 to 2.
		int selectionEnd = Math.min(area.getDocument().getLength(), result.pattern().length());
		area.select(0, selectionEnd);
		// Remembered so that repeating the same pattern continues after this hit.
		lastSearchText = result.pattern();
		lastSearchOffset = result.offset();
	}

	private void showFailure(Throwable failure){
		// Falls back to the generic failure text when the exception has no usable message.
		String message = failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
			? messages.text("txviewer.failed")
			: failure.getMessage();
		// The error text replaces the page text, but currentPage is unchanged, so navigation
		// continues from the last good page.
		area.setText(message);
		area.setCaretPosition(0);
		statusLabel.setText(messages.text("txviewer.failed"));
		requestAreaFocusLater();
	}

	private void setLoading(boolean loading){
		this.loading = loading;
		// Only the loading text is set here. The status is replaced later by updateStatus, the
		// not-found text or the failed text.
		if(loading){
			statusLabel.setText(messages.text("txviewer.loading"));
		}
	}

	private void updateStatus(BinaryPage page){
		// The status shows a 1-based inclusive range: a page covering bytes 0 to 4096 reads as 1
		// to 4096, and an empty page starts at 0.
		long displayStart = page.endOffset() <= page.startOffset() ? 0 : page.startOffset() + 1;
		// totalBytes is read only when totalKnown says it is present.
		if(page.totalKnown()){
			statusLabel.setText(messages.text(
				"txviewer.text.status_known",
				displayStart,
				page.endOffset(),
				page.totalBytes().getAsLong()
			));
		}else{
			statusLabel.setText(messages.text(
				"txviewer.text.status_unknown",
				displayStart,
				page.endOffset()
			));
		}
	}

	/**
	 * The caret moves immediately. The scrollbar is set in a later event with invokeLater, and
	 * that step is skipped if the pane is no longer displayable.
	 */
	private void scrollTo(ViewPosition viewPosition){
		if(viewPosition == ViewPosition.BOTTOM){
			area.setCaretPosition(area.getDocument().getLength());
		}else{
			area.setCaretPosition(0);
		}
		SwingUtilities.invokeLater(() -> {
			if(!isDisplayable()){
				return;
			}
			JScrollBar bar = scrollPane.getVerticalScrollBar();
			if(viewPosition == ViewPosition.BOTTOM){
				// Maximum minus the visible amount is the largest value the scrollbar holds when
				// scrolled to the end.
				bar.setValue(bar.getMaximum() - bar.getVisibleAmount());
			}else{
				bar.setValue(bar.getMinimum());
			}
		});
	}

	private void requestAreaFocusLater(){
		SwingUtilities.invokeLater(() -> {
			if(isDisplayable()){
				area.requestFocusInWindow();
			}
		});
	}

	private void focusSearchField(){
		SwingUtilities.invokeLater(() -> {
			if(isDisplayable()){
				searchField.requestFocusInWindow();
				searchField.selectAll();
			}
		});
	}

	private void installNavigationKeyBindings(JComponent component, int condition){
		// Home and End jump to the first or last page. PageUp/Left and PageDown/Right move by a
		// block, and Up/Down move by a unit. Block and unit moves change page only when the
		// scrollbar cannot move further.
		bind(component, condition, "txText.first", this::goToFirstPage, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK));
		bind(component, condition, "txText.last", this::goToLastPage, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK));
		bind(component, condition, "txText.previousBlock", this::navigateBackwardBlock, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
		bind(component, condition, "txText.previousUnit", this::navigateBackwardUnit, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		bind(component, condition, "txText.nextBlock", this::navigateForwardBlock, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
		bind(component, condition, "txText.nextUnit", this::navigateForwardUnit, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
	}

	private void installSearchKeyBindings(JComponent component, int condition){
		bind(component, condition, "txText.find", this::focusSearchField, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
	}

	private String normalizeSearchText(String text){
		return text == null ? "" : text;
	}

	private long nextSearchStart(String pattern){
		// Continues past the last hit only when the pattern matches it ignoring case, a hit
		// exists, and the shown page still starts at that hit. The step is the pattern's length in
		// bytes of the charset, so a UTF-8 "é" found at 100 resumes at 102. Otherwise the search
		// starts at the current page's start.
		if(pattern.equalsIgnoreCase(lastSearchText) && lastSearchOffset >= 0 && currentPage != null && currentPage.startOffset() == lastSearchOffset){
			return lastSearchOffset + pattern.getBytes(charset).length;
		}
		return currentOffset();
	}

	/**
	 * Used by findText, which reads the hit page on the calling thread.
	 */
	private boolean loadSearchResult(String pattern, OptionalLong result) throws IOException{
		if(result.isEmpty()){
			statusLabel.setText(messages.text("txviewer.text.not_found"));
			return false;
		}
		long offset = result.getAsLong();
		showSearchResult(SearchResult.found(pattern, offset, source.readPage(offset, settings.pageBytes())));
		return true;
	}

	/**
	 * Scrolls within the page first. At the top, it loads the previous page and shows its bottom,
	 * so reading backwards stays continuous.
	 */
	private void navigateBackwardBlock(){
		if(loading || scrollByBlock(-1)){
			return;
		}
		goToPreviousPage(ViewPosition.BOTTOM);
	}

	/**
	 * Scrolls within the page first, and opens the next page only once the bottom is reached.
	 */
	private void navigateForwardBlock(){
		if(loading || scrollByBlock(1)){
			return;
		}
		goToNextPage();
	}

	private void navigateBackwardUnit(){
		if(loading || scrollByUnit(-1)){
			return;
		}
		goToPreviousPage(ViewPosition.BOTTOM);
	}

	private void navigateForwardUnit(){
		if(loading || scrollByUnit(1)){
			return;
		}
		goToNextPage();
	}

	private boolean scrollByBlock(int direction){
		return scrollBy(direction, true);
	}

	private boolean scrollByUnit(int direction){
		return scrollBy(direction, false);
	}

	/**
	 * Returns true when the scrollbar moved. It returns false when the content fits (maximum not
	 * above minimum) or the bar is already at the limit in that direction, which callers treat as
	 * the signal to change page. Each step is at least 1. Example: with a maximum of 500 and a
	 * block of 300, values go 0, 300, 500, then false.
	 */
	private boolean scrollBy(int direction, boolean block){
		JScrollBar bar = scrollPane.getVerticalScrollBar();
		int minimum = bar.getMinimum();
		int maximum = bar.getMaximum() - bar.getVisibleAmount();
		int value = bar.getValue();
		if(maximum <= minimum){
			return false;
		}
		if(direction > 0){
			if(value >= maximum){
				return false;
			}
			int increment = block ? bar.getBlockIncrement(direction) : bar.getUnitIncrement(direction);
			bar.setValue(Math.min(maximum, value + Math.max(1, increment)));
			return true;
		}
		if(value <= minimum){
			return false;
		}
		int increment = block ? bar.getBlockIncrement(direction) : bar.getUnitIncrement(direction);
		bar.setValue(Math.max(minimum, value - Math.max(1, increment)));
		return true;
	}

	/**
	 * Color.decode throws NumberFormatException for malformed settings, and during construction
	 * that error escapes the constructor.
	 */
	private Color color(String hex){
		return Color.decode(hex);
	}

	/**
	 * A miss has offset -1 and a null page; found() checks the page, not the offset.
	 */
	private record SearchResult(String pattern, long offset, BinaryPage page) {
		private static SearchResult found(String pattern, long offset, BinaryPage page){
			return new SearchResult(pattern, offset, page);
		}

		private static SearchResult notFound(String pattern){
			return new SearchResult(pattern, -1, null);
		}

		private boolean found(){
			return page != null;
		}
	}

	/**
	 * Registers the action under the name in the component's ActionMap and maps each stroke to
	 * that name in the InputMap for the condition. Reusing a name on the same component replaces
	 * its action.
	 */
	private static void bind(JComponent component, int condition, String name, Runnable action, KeyStroke... strokes){
		component.getActionMap().put(name, new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				action.run();
			}
		});
		for(KeyStroke stroke : strokes){
			component.getInputMap(condition).put(stroke, name);
		}
	}
}
