/*
 * Shows a read-only hex dump of a BinaryPageSource one page at a time, with offset jumps, text and
 * hex searches and keyboard paging. Every read goes through readPage, and showPage then updates
 * currentPage, currentOffset, the text area, the offset field, the status line and the scroll
 * position together. The public load and find methods read on the caller's thread and let
 * IOException escape. Toolbar and key actions instead run SwingWorkers tagged with
 * latestPageRequest, so only the newest request's result is shown. The lastSearch fields let a
 * repeated search continue past the previous hit.
 */
package com.vd.txviewer.binary;

import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.txviewer.swing.ViewerContentSizePreference;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.SwingPrintTargets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ExecutionException;
import java.util.function.LongConsumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Closing the pane closes the page source it was given.
 */
public final class TxHexViewerPane extends JPanel implements AutoCloseable, ViewerFocusTarget,
		PrintTargetProvider, ViewerContentSizePreference {
	/**
	 * Lower bound for the width reported by preferredViewerContentSize, unless the caller's
	 * available width is smaller still.
	 */
	private static final int MIN_VIEWER_CONTENT_WIDTH = 520;
	/**
	 * Added to the text area's preferred width to leave room around the dump, such as the scroll
	 * bar and borders.
	 */
	private static final int CONTENT_HORIZONTAL_MARGIN = 42;

	private final BinaryPageSource source;
	private final ViewerSettings settings;
	private final ViewerMessages messages;

	/**
	 * Holds the formatted rows of the current page only; it is the focus owner that the navigation
	 * key bindings depend on.
	 */
	private final JTextArea area = new JTextArea();
	/**
	 * Wraps the area so it stays top-centred when the viewport is wider than the dump.
	 */
	private final CenteredViewportPanel centeredView = new CenteredViewportPanel(area);
	private final JScrollPane scrollPane = new JScrollPane(centeredView);
	private final JPanel toolbarPanel;
	private final JTextField offsetField = new JTextField(12);
	private final JTextField searchField = new JTextField(16);
	private final JLabel statusLabel = new JLabel();

	/**
	 * Start offset of the displayed page, taken from the page itself; repeated searches compare it
	 * with lastSearchOffset.
	 */
	private long currentOffset;
	/**
	 * Empty placeholder, so that currentPage is never null before the first page is read.
	 */
	private BinaryPage currentPage = new BinaryPage(new byte[0], 0L, OptionalLong.empty());
	private SearchMode lastSearchMode;
	private String lastSearchText = "";
	private byte[] lastSearchPattern = new byte[0];
	/**
	 * -1 means no hit is remembered, so the next search starts at the current page.
	 */
	private long lastSearchOffset = -1;
	/**
	 * Incremented for each async request; a worker whose number no longer matches drops its
	 * result.
	 */
	private long latestPageRequest;

	/**
	 * Null settings or messages fall back to the defaults. The first page is read synchronously,
	 * so an IOException from the source aborts construction.
	 */
	public TxHexViewerPane(BinaryPageSource source, ViewerSettings settings, ViewerMessages messages)
			throws IOException {
		super(new BorderLayout());
		this.source = source;
		this.settings = settings == null ? ViewerSettings.defaults() : settings;
		this.messages = messages == null ? ViewerMessages.defaults() : messages;
		area.setEditable(false);
		area.setCaret(new InvisibleCaret());
		area.setFont(new Font(this.settings.fontFamily(), Font.PLAIN, this.settings.fontSize()));
		configureToolbar();
		toolbarPanel = createToolbar();
		// Must follow createToolbar, because it dereferences toolbarPanel and recolours the
		// children already added to it.
		applyColors();
		add(toolbarPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
		// WHEN_FOCUSED bindings fire only while the area has focus, which is why focus is
		// requested again on addNotify and after each scroll.
		installNavigationKeyBindings(area, WHEN_FOCUSED);
		loadPage(0);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Deferred because the component has only just been attached and cannot take focus yet.
		requestAreaFocusLater();
	}

	public long currentOffset() {
		return currentOffset;
	}

	/**
	 * Negative offsets are clamped to 0 by readPage; the new page is shown from its top.
	 */
	public void loadPage(long offset) throws IOException {
		showPage(readPage(offset), ViewPosition.TOP);
	}

	private BinaryPage readPage(long offset) throws IOException {
		return source.readPage(Math.max(0, offset), settings.pageBytes());
	}

	/**
	 * currentOffset comes from the page returned, not the offset requested, so later navigation
	 * and search-repeat checks use what is actually on screen.
	 */
	private void showPage(BinaryPage page, ViewPosition viewPosition) {
		currentPage = page;
		currentOffset = page.startOffset();
		List<HexRow> rows = HexFormatter.formatRows(page, settings.hexBytesPerRow());
		area.setText(format(rows));
		offsetField.setText(Long.toString(currentOffset));
		updateStatus();
		scrollTo(viewPosition);
	}

	public void loadFirstPage() throws IOException {
		loadPage(0);
	}

	public void loadPreviousPage() throws IOException {
		// Steps back one page size, clamped at 0. For example, start 100 with pageBytes 4096 reads
		// from 0. The page opens at its bottom so reading continues upward.
		showPage(readPage(Math.max(0, currentPage.startOffset() - settings.pageBytes())), ViewPosition.BOTTOM);
	}

	public void loadNextPage() throws IOException {
		// The non-empty check stops an empty page that still reports hasNext from reloading the
		// same offset.
		if (currentPage.hasNext()
				&& currentPage.endOffset() > currentPage.startOffset()) {
			loadPage(currentPage.endOffset());
		}
	}

	public void loadLastPage() throws IOException {
		BinaryPage page = source.readLastPage(settings.pageBytes());
		showPage(page, ViewPosition.BOTTOM);
	}

	/**
	 * Bad offset text only sets the status line; read failures still propagate.
	 */
	public void goToOffset(String offsetText) throws IOException {
		try {
			loadPage(HexOffsetParser.parse(offsetText));
		} catch (IllegalArgumentException ex) {
			statusLabel.setText(messages.text("txviewer.hex.invalid_offset"));
		}
	}

	/**
	 * Null is searched as the empty string. If the current page starts at the previous hit for the
	 * same text, the search starts just past that hit.
	 */
	public boolean findText(String text) throws IOException {
		String pattern = text == null ? "" : text;
		OptionalLong result = findTextCircular(pattern, nextTextSearchStart(pattern));
		return loadSearchResult(result, offset -> rememberTextSearch(pattern, offset));
	}

	/**
	 * Returns false with a status message when the pattern does not parse, before any read.
	 */
	public boolean findHex(String hex) throws IOException {
		byte[] pattern;
		try {
			pattern = HexPatternParser.parse(hex);
		} catch (IllegalArgumentException ex) {
			statusLabel.setText(messages.text("txviewer.hex.invalid_hex_pattern"));
			return false;
		}
		OptionalLong result = findHexCircular(pattern, nextHexSearchStart(pattern));
		return loadSearchResult(result, offset -> rememberHexSearch(pattern, offset));
	}

	public String displayedText() {
		return area.getText();
	}

	public String statusText() {
		return statusLabel.getText();
	}

	@Override
	public Optional<PrintTarget> printTarget() {
		// Built from the text area, whose content is the formatted current page.
		return Optional.of(SwingPrintTargets.text(
				messages.text("txviewer.hex.print_title"),
				area));
	}

	@Override
	public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
		Dimension fallback = defaultContentSize == null
				? getPreferredSize()
				: new Dimension(defaultContentSize);
		int maxWidth = Math.max(1, fallback.width);
		int minWidth = Math.min(maxWidth, MIN_VIEWER_CONTENT_WIDTH);
		int targetWidth = Math.max(
				toolbarPreferredWidth(),
				areaPreferredWidth() + CONTENT_HORIZONTAL_MARGIN);
		int width = Math.max(minWidth, Math.min(maxWidth, targetWidth));
		return new Dimension(width, Math.max(1, fallback.height));
	}

	@Override
	public JComponent preferredFocusTarget() {
		return area;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	private void configureToolbar() {
		// Enter in either field starts the same async actions as the matching toolbar buttons.
		offsetField.addActionListener(e -> goToOffsetAsync(offsetField.getText()));
		searchField.addActionListener(e -> findTextAsync(searchField.getText()));
	}

	/**
	 * Find Text and Find Hex both read the one search field; only the button chosen decides how
	 * its text is interpreted.
	 */
	private JPanel createToolbar() {
		JPanel toolbar = ViewerActionBar.panel();
		toolbar.setLayout(new FlowLayout(FlowLayout.CENTER, 6, 0));
		toolbar.add(new JLabel(messages.text("txviewer.hex.offset") + " "));
		toolbar.add(offsetField);
		toolbar.add(ViewerActionBar.button(messages.text("txviewer.hex.go"),
				() -> goToOffsetAsync(offsetField.getText())));
		toolbar.add(ViewerActionBar.separator());
		toolbar.add(searchField);
		toolbar.add(ViewerActionBar.button(messages.text("txviewer.hex.find_text"),
				() -> findTextAsync(searchField.getText())));
		toolbar.add(ViewerActionBar.button(messages.text("txviewer.hex.find_hex"),
				() -> findHexAsync(searchField.getText())));
		return toolbar;
	}

	/**
	 * Color.decode throws NumberFormatException on a malformed colour string, which escapes from
	 * the constructor. Only toolbar children that already exist are recoloured.
	 */
	private void applyColors() {
		Color background = color(settings.colors().backgroundHex());
		Color foreground = color(settings.colors().foregroundHex());
		area.setBackground(background);
		area.setForeground(foreground);
		area.setSelectionColor(color(settings.colors().selectionBackgroundHex()));
		area.setSelectedTextColor(color(settings.colors().selectionForegroundHex()));
		centeredView.setOpaque(true);
		centeredView.setBackground(background);
		scrollPane.setBackground(background);
		scrollPane.getViewport().setBackground(background);
		toolbarPanel.setOpaque(true);
		toolbarPanel.setBackground(color(settings.colors().toolbarBackgroundHex()));
		for (Component child : toolbarPanel.getComponents()) {
			child.setForeground(color(settings.colors().toolbarForegroundHex()));
		}
		statusLabel.setOpaque(true);
		statusLabel.setBackground(color(settings.colors().footerBackgroundHex()));
		statusLabel.setForeground(color(settings.colors().footerForegroundHex()));
	}

	/**
	 * A missing toolbar or preferred size counts as width 0.
	 */
	private int toolbarPreferredWidth() {
		Dimension preferredSize = toolbarPanel == null ? null : toolbarPanel.getPreferredSize();
		return Math.max(0, preferredSize == null ? 0 : preferredSize.width);
	}

	private int areaPreferredWidth() {
		Dimension preferredSize = area.getPreferredSize();
		return Math.max(0, preferredSize == null ? 0 : preferredSize.width);
	}

	private void loadPageAsync(long offset) {
		loadPageAsync(offset, ViewPosition.TOP);
	}

	private void loadPageAsync(long offset, ViewPosition viewPosition) {
		runPageWorker(() -> readPage(offset), viewPosition);
	}

	private void loadLastPageAsync() {
		runPageWorker(() -> source.readLastPage(settings.pageBytes()), ViewPosition.BOTTOM);
	}

	/**
	 * Parsing happens on the event thread before any worker starts. Invalid input therefore
	 * reports at once and leaves latestPageRequest unchanged, so a load already in flight can
	 * still be shown.
	 */
	private void goToOffsetAsync(String offsetText) {
		long offset;
		try {
			offset = HexOffsetParser.parse(offsetText);
		} catch (IllegalArgumentException ex) {
			statusLabel.setText(messages.text("txviewer.hex.invalid_offset"));
			return;
		}
		loadPageAsync(offset);
	}

	private void findTextAsync(String text) {
		String pattern = text == null ? "" : text;
		// The start is taken here on the event thread, as the worker must not read the pane's state.
		long startOffset = nextTextSearchStart(pattern);
		runSearchWorker(
				() -> findTextCircular(pattern, startOffset),
				offset -> rememberTextSearch(pattern, offset));
	}

	private void findHexAsync(String hex) {
		byte[] pattern;
		try {
			pattern = HexPatternParser.parse(hex);
		} catch (IllegalArgumentException ex) {
			statusLabel.setText(messages.text("txviewer.hex.invalid_hex_pattern"));
			return;
		}
		long startOffset = nextHexSearchStart(pattern);
		runSearchWorker(() -> findHexCircular(pattern, startOffset), offset -> rememberHexSearch(pattern, offset));
	}

	/**
	 * Both the search and the read of the hit's page run in the background. An empty result
	 * becomes a null page, which done() reports as not found.
	 */
	private void runSearchWorker(IoSearchAction action, LongConsumer foundHandler) {
		runPageWorker(() -> {
			OptionalLong result = action.run();
			if (result.isEmpty()) {
				return null;
			}
			return readPage(result.getAsLong());
		}, true, ViewPosition.TOP, foundHandler);
	}

	/**
	 * Plain page loads need no follow-up, so the handler does nothing.
	 */
	private void runPageWorker(IoPageAction action, ViewPosition viewPosition) {
		runPageWorker(action, false, viewPosition, offset -> {
		});
	}

	// Runs the page action off the EDT; a null page means "not found" for searches and a failure otherwise.
	private void runPageWorker(IoPageAction action, boolean search, ViewPosition viewPosition,
			LongConsumer loadedHandler) {
		// The loading text stays until this or a newer request replaces it in done().
		statusLabel.setText(messages.text("txviewer.loading"));
		// Workers may finish out of order; only the latest request may show its result.
		long request = ++latestPageRequest;
		new SwingWorker<BinaryPage, Void>() {
			@Override
			protected BinaryPage doInBackground() throws IOException {
				return action.run();
			}

			@Override
			protected void done() {
				// A superseded worker returns without touching the status line, so the newer
				// request's message stands.
				if (request != latestPageRequest) {
					return;
				}
				try {
					BinaryPage page = get();
					if (page == null) {
						statusLabel.setText(messages.text(search ? "txviewer.hex.not_found" : "txviewer.failed"));
						return;
					}
					showPage(page, viewPosition);
					// Runs after showPage, so a search hit is remembered with the start offset of
					// the page actually shown.
					loadedHandler.accept(page.startOffset());
				} catch (InterruptedException ex) {
					// Restores the interrupt flag that get() cleared.
					Thread.currentThread().interrupt();
				} catch (Exception ex) {
					// get() wraps worker failures in ExecutionException; unwrapping shows the
					// IOException's own message, and a missing or blank message falls back to the
					// generic failure text.
					Throwable cause = ex instanceof ExecutionException
							&& ex.getCause() != null
							? ex.getCause()
							: ex;
					statusLabel.setText(cause.getMessage() == null || cause.getMessage().isBlank()
							? messages.text("txviewer.failed")
							: cause.getMessage());
				}
			}
		}.execute();
	}

	/**
	 * Synchronous counterpart of the search worker's completion: not found sets the status line,
	 * otherwise the hit's page is shown and the hit is recorded.
	 */
	private boolean loadSearchResult(OptionalLong result, LongConsumer foundHandler) throws IOException {
		if (result.isEmpty()) {
			statusLabel.setText(messages.text("txviewer.hex.not_found"));
			return false;
		}
		long offset = result.getAsLong();
		showPage(readPage(offset), ViewPosition.TOP);
		foundHandler.accept(offset);
		return true;
	}

	/**
	 * The case-insensitive search is paired with the case-insensitive pattern comparison in
	 * nextTextSearchStart. The page size is passed along as the search's read size.
	 */
	private OptionalLong findTextCircular(String pattern, long startOffset) throws IOException {
		return findCircular(startOffset, offset -> BinarySearch.findTextIgnoringCase(
				source,
				pattern,
				offset,
				settings.pageBytes()));
	}

	private OptionalLong findHexCircular(byte[] pattern, long startOffset) throws IOException {
		return findCircular(startOffset, offset -> BinarySearch.find(
				source,
				pattern,
				offset,
				settings.pageBytes()));
	}

	// Searches from the start offset and wraps around to the beginning if nothing was found.
	private OptionalLong findCircular(long startOffset, OffsetSearchAction action) throws IOException {
		// A start of 0 already covers the whole source, so the second pass only runs after a later
		// start; it can find a match that lies before startOffset.
		OptionalLong result = action.run(startOffset);
		if (result.isEmpty() && startOffset > 0) {
			result = action.run(0);
		}
		return result;
	}

	/**
	 * Repeats only when the same text, compared ignoring case, was last found and the view still
	 * starts at that hit. The step is the UTF-8 length, for example "abc" found at 200 continues
	 * at 203. An empty pattern steps 1, so the search never restarts on the same byte.
	 */
	private long nextTextSearchStart(String pattern) {
		if (lastSearchMode == SearchMode.TEXT
				&& pattern.equalsIgnoreCase(lastSearchText)
				&& lastSearchOffset >= 0
				&& currentOffset == lastSearchOffset) {
			return lastSearchOffset + Math.max(1, pattern.getBytes(StandardCharsets.UTF_8).length);
		}
		return nextSearchStart();
	}

	/**
	 * Example: a 2-byte pattern found at 4096 continues at 4098 while the view still starts there;
	 * otherwise the search starts at the current page.
	 */
	private long nextHexSearchStart(byte[] pattern) {
		if (lastSearchMode == SearchMode.HEX
				&& Arrays.equals(pattern, lastSearchPattern)
				&& lastSearchOffset >= 0
				&& currentOffset == lastSearchOffset) {
			return lastSearchOffset + Math.max(1, pattern.length);
		}
		return nextSearchStart();
	}

	private long nextSearchStart() {
		return Math.max(0, currentOffset);
	}

	private void rememberTextSearch(String pattern, long offset) {
		// Recording one mode clears the other mode's pattern, so switching between text and hex
		// never reuses a stale start.
		lastSearchMode = SearchMode.TEXT;
		lastSearchText = pattern == null ? "" : pattern;
		lastSearchPattern = new byte[0];
		lastSearchOffset = offset;
	}

	private void rememberHexSearch(byte[] pattern, long offset) {
		lastSearchMode = SearchMode.HEX;
		lastSearchText = "";
		// Stores a copy, so later changes to the caller's array cannot change the remembered
		// pattern.
		lastSearchPattern = pattern == null ? new byte[0] : pattern.clone();
		lastSearchOffset = offset;
	}

	private void updateStatus() {
		long endOffset = currentPage.endOffset();
		// Chooses the message with the total byte count only when the page reports the total as
		// known.
		if (currentPage.totalKnown()) {
			statusLabel.setText(messages.text("txviewer.hex.status_known", currentPage.startOffset(), endOffset, currentPage.totalBytes().getAsLong()));
		} else {
			statusLabel.setText(messages.text("txviewer.hex.status_unknown", currentPage.startOffset(), endOffset));
		}
	}

	/**
	 * The caret moves now. The scroll bar is set in a later event, after the new text has changed
	 * the view's size, and not at all if the pane is no longer displayable.
	 */
	private void scrollTo(ViewPosition viewPosition) {
		if (viewPosition == ViewPosition.BOTTOM) {
			area.setCaretPosition(area.getDocument().getLength());
		} else {
			area.setCaretPosition(0);
		}
		SwingUtilities.invokeLater(() -> {
			if (!isDisplayable()) {
				return;
			}
			JScrollBar bar = scrollPane.getVerticalScrollBar();
			if (viewPosition == ViewPosition.BOTTOM) {
				bar.setValue(bar.getMaximum() - bar.getVisibleAmount());
			} else {
				bar.setValue(bar.getMinimum());
			}
			area.requestFocusInWindow();
		});
	}

	private void requestAreaFocusLater() {
		SwingUtilities.invokeLater(() -> {
			if (isDisplayable()) {
				area.requestFocusInWindow();
			}
		});
	}

	/**
	 * Home jumps to the first page and End to the last, with or without Ctrl. Page Up or Left and
	 * Up step backward; Page Down or Right and Down step forward.
	 */
	private void installNavigationKeyBindings(JComponent component, int condition) {
		bind(component, condition, "txHex.first", () -> loadPageAsync(0),
				KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK));
		bind(component, condition, "txHex.last", this::loadLastPageAsync,
				KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK));
		bind(component, condition, "txHex.previousBlock", this::navigateBackwardBlock,
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
		bind(component, condition, "txHex.previousUnit", this::navigateBackwardUnit,
				KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		bind(component, condition, "txHex.nextBlock", this::navigateForwardBlock,
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
		bind(component, condition, "txHex.nextUnit", this::navigateForwardUnit,
				KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
	}

	/**
	 * Scrolls inside the current page first. Only at the top, and when a previous page exists,
	 * does it load that page scrolled to its bottom.
	 */
	private void navigateBackwardBlock() {
		if (!scrollByBlock(-1) && currentPage.hasPrevious()) {
			loadPageAsync(Math.max(0, currentPage.startOffset() - settings.pageBytes()), ViewPosition.BOTTOM);
		}
	}

	/**
	 * Scrolls first; at the bottom it loads the next page, unless there is none or the current
	 * page is empty.
	 */
	private void navigateForwardBlock() {
		if (!scrollByBlock(1)
				&& currentPage.hasNext()
				&& currentPage.endOffset() > currentPage.startOffset()) {
			loadPageAsync(currentPage.endOffset());
		}
	}

	private void navigateBackwardUnit() {
		if (!scrollByUnit(-1) && currentPage.hasPrevious()) {
			loadPageAsync(Math.max(0, currentPage.startOffset() - settings.pageBytes()), ViewPosition.BOTTOM);
		}
	}

	private void navigateForwardUnit() {
		if (!scrollByUnit(1)
				&& currentPage.hasNext()
				&& currentPage.endOffset() > currentPage.startOffset()) {
			loadPageAsync(currentPage.endOffset());
		}
	}

	private boolean scrollByBlock(int direction) {
		return scrollBy(direction, true);
	}

	private boolean scrollByUnit(int direction) {
		return scrollBy(direction, false);
	}

	// Returns false when the scroll bar is already at the edge, so the caller can load the adjacent page.
	private boolean scrollBy(int direction, boolean block) {
		// maximum is the highest value that still shows the bottom of the view. When the content
		// fits, maximum <= minimum and the key moves to the adjacent page instead.
		JScrollBar bar = scrollPane.getVerticalScrollBar();
		int minimum = bar.getMinimum();
		int maximum = bar.getMaximum() - bar.getVisibleAmount();
		int value = bar.getValue();
		if (maximum <= minimum) {
			return false;
		}
		if (direction > 0) {
			if (value >= maximum) {
				return false;
			}
			int increment = block ? bar.getBlockIncrement(direction) : bar.getUnitIncrement(direction);
			// At least one unit so a zero increment still moves the bar, clamped at the edge. For
			// example, value 900, maximum 1000 and block 384 give 1000, and the next press returns
			// false.
			bar.setValue(Math.min(maximum, value + Math.max(1, increment)));
			return true;
		}
		if (value <= minimum) {
			return false;
		}
		int increment = block ? bar.getBlockIncrement(direction) : bar.getUnitIncrement(direction);
		bar.setValue(Math.max(minimum, value - Math.max(1, increment)));
		return true;
	}

	/**
	 * Every keystroke maps to the same action name, and that name maps to one action that runs the
	 * given Runnable.
	 */
	private static void bind(JComponent component, int condition, String name, Runnable action, KeyStroke... keyStrokes) {
		for (KeyStroke keyStroke : keyStrokes) {
			component.getInputMap(condition).put(keyStroke, name);
		}
		component.getActionMap().put(name, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
	}

	/**
	 * An empty page shows a message instead of rows. The capacity guess allows 96 characters per
	 * row, and each row ends with the platform line separator.
	 */
	private String format(List<HexRow> rows) {
		if (rows.isEmpty()) {
			return messages.text("txviewer.hex.empty");
		}
		StringBuilder builder = new StringBuilder(rows.size() * 96);
		for (HexRow row : rows) {
			builder.append(row.offsetText()).append("  ").append(row.hexText());
			if (settings.showHexTextColumn()) {
				builder.append("  ").append(row.text());
			}
			builder.append(System.lineSeparator());
		}
		return builder.toString();
	}

	private Color color(String hex) {
		return Color.decode(hex);
	}

	private enum ViewPosition {
		TOP,
		BOTTOM
	}

	private enum SearchMode {
		TEXT,
		HEX
	}

	@FunctionalInterface
	private interface IoPageAction {
		BinaryPage run() throws IOException;
	}

	@FunctionalInterface
	private interface IoSearchAction {
		OptionalLong run() throws IOException;
	}

	@FunctionalInterface
	private interface OffsetSearchAction {
		OptionalLong run(long offset) throws IOException;
	}

	/**
	 * The GridBag cell with full weights and a NORTH anchor keeps the content top-aligned and
	 * horizontally centred in any extra viewport space.
	 */
	static final class CenteredViewportPanel extends JPanel implements Scrollable {
		private final JComponent content;

		CenteredViewportPanel(JComponent content) {
			super(new GridBagLayout());
			this.content = content;
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.anchor = GridBagConstraints.NORTH;
			add(content, constraints);
			setOpaque(false);
		}

		@Override
		public Dimension getPreferredSize() {
			// Uses the content's size so the scroll pane scrolls exactly the dump's extent.
			return content.getPreferredSize();
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// One unit scrolls 16 pixels whatever the font size.
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// One block is the visible extent minus 16 pixels of overlap, with a minimum of 16.
			// For example, a 400-pixel-high view scrolls 384.
			return orientation == javax.swing.SwingConstants.VERTICAL
					? Math.max(visibleRect.height - 16, 16)
					: Math.max(visibleRect.width - 16, 16);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracks the width only when the viewport is wider than the content, so the panel
			// stretches and centres it; a narrower viewport gets horizontal scrolling.
			if (getParent() instanceof JViewport viewport) {
				return viewport.getWidth() > content.getPreferredSize().width;
			}
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Never tracks the height, so tall pages scroll vertically instead of being squeezed.
			return false;
		}
	}
}
