/*
 * Shows a read-only, side-by-side view of a line comparison result, with one document line per
 * result row in each pane, colored and marked by row kind. While the documents are built, the
 * start offset of every row in each pane is recorded, along with the indices of the non-equal
 * rows, so that navigation can scroll both panes to the same row. The scrollbars of the two panes
 * mirror each other. Buttons, F7 and Shift+F7 step through the differences. When the left pane's
 * look and feel is updated, the caret and scroll state are captured, both documents are rebuilt
 * with the new colors, and the state is restored afterwards.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.compare.TextCompareService;
import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class TextCompareDialog {

	/**
	 * Action-map keys shared by every component that gets navigation bindings, so each component
	 * maps the keys to the same named actions.
	 */
	private static final String BIND_PREVIOUS_DIFFERENCE = "textCompare.previousDifference";
	private static final String BIND_NEXT_DIFFERENCE = "textCompare.nextDifference";

	private final Component parent;
	private final TextCompareService.CompareResult result;
	private final String title;
	private final Dimension preferredSize;
	/**
	 * Never null once the constructor has run.
	 */
	private final java.awt.Dialog.ModalityType modalityType;

	private final NoWrapTextPane leftPane = new NoWrapTextPane(true);
	private final NoWrapTextPane rightPane = new NoWrapTextPane(false);
	private final JScrollPane leftScrollPane = new JScrollPane(leftPane);
	private final JScrollPane rightScrollPane = new JScrollPane(rightPane);
	private final JLabel statusLabel = new JLabel();
	private final JButton previousButton = new JButton(I18n.tr("button.previous_difference"));
	private final JButton nextButton = new JButton(I18n.tr("button.next_difference"));
	private final JButton closeButton = new JButton(I18n.tr("button.close"));
	/**
	 * Indexed by result row: the document offset where that row's line starts in each pane.
	 */
	private final List<Integer> leftRowOffsets = new ArrayList<>();
	private final List<Integer> rightRowOffsets = new ArrayList<>();
	/**
	 * Result row indices of every non-EQUAL row, in row order.
	 */
	private final List<Integer> differenceRows = new ArrayList<>();

	/**
	 * Index into differenceRows, not a row index; one-based in the status text.
	 */
	private int currentDifferenceIndex;
	/**
	 * Re-entrancy guards; vertical and horizontal use separate flags so that syncing one axis
	 * never blocks the other.
	 */
	private boolean syncingVerticalScrollbars;
	private boolean syncingHorizontalScrollbars;
	/**
	 * Set only after the first populate, so a UI update that arrives before then skips the
	 * rebuild.
	 */
	private boolean documentsPopulated;

	private TextCompareDialog(Component parent, TextCompareService.CompareResult result, String title, Dimension preferredSize,
			java.awt.Dialog.ModalityType modalityType) {
		this.parent = parent;
		this.result = result;
		this.title = title;
		this.preferredSize = preferredSize;
		this.modalityType = modalityType == null ? java.awt.Dialog.ModalityType.MODELESS : modalityType;
	}

	static void show(Component parent, TextCompareService.CompareResult result, String title, Dimension preferredSize) {
		show(parent, result, title, preferredSize, java.awt.Dialog.ModalityType.MODELESS);
	}

	/**
	 * Returns silently, with no dialog, when the result is null or reports its text as not
	 * comparable.
	 */
	static void show(Component parent, TextCompareService.CompareResult result, String title, Dimension preferredSize,
			java.awt.Dialog.ModalityType modalityType) {
		if (result == null || !result.textComparable()) {
			return;
		}
		new TextCompareDialog(parent, result, title, preferredSize, modalityType).show();
	}

	/**
	 * Order matters here: the panes are filled and the offset lists are built before the bindings
	 * and buttons that read them are installed.
	 */
	private void show() {
		JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), title, modalityType);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		configureTextPane(leftPane);
		configureTextPane(rightPane);
		populateDocuments();
		documentsPopulated = true;
		installSynchronizedScrolling();
		installNavigationKeyBindings(dialog.getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW);
		installNavigationKeyBindings(leftPane, JComponent.WHEN_FOCUSED);
		installNavigationKeyBindings(rightPane, JComponent.WHEN_FOCUSED);

		JPanel leftPanel = new JPanel(new BorderLayout(0, 8));
		leftPanel.add(DialogUi.cappedWidthLabel(result.left().displayPath(), 520), BorderLayout.NORTH);
		leftPanel.add(leftScrollPane, BorderLayout.CENTER);

		JPanel rightPanel = new JPanel(new BorderLayout(0, 8));
		rightPanel.add(DialogUi.cappedWidthLabel(result.right().displayPath(), 520), BorderLayout.NORTH);
		rightPanel.add(rightScrollPane, BorderLayout.CENTER);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
		splitPane.setResizeWeight(0.5d);
		splitPane.setPreferredSize(preferredSize);

		// On an empty list jumpToDifference only scrolls to the top; these buttons are also
		// disabled in that case.
		previousButton.addActionListener(event -> jumpToDifference(currentDifferenceIndex - 1));
		nextButton.addActionListener(event -> jumpToDifference(currentDifferenceIndex + 1));
		DialogPrintTargets.registerTextReport(dialog, this::reportText);
		closeButton.addActionListener(event -> dialog.dispose());
		previousButton.setEnabled(!differenceRows.isEmpty());
		nextButton.setEnabled(!differenceRows.isEmpty());

		JPanel bottomPanel = new JPanel(new BorderLayout(8, 0));
		bottomPanel.add(statusLabel, BorderLayout.CENTER);
		bottomPanel.add(DialogUi.buttonRow(previousButton, nextButton, closeButton), BorderLayout.EAST);
		updateStatus();

		dialog.setContentPane(DialogUi.contentPanel(null, splitPane, bottomPanel));
		DialogUi.applyDialogChrome(dialog);
		DialogUi.registerCloseOnEscape(dialog);
		FocusSupport.installDialogFocus(dialog, () -> leftPane);
		// The first jump waits until the window opens, so the panes are laid out and the
		// offset-to-position lookup has geometry.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent event) {
				if (!differenceRows.isEmpty()) {
					jumpToDifference(0);
				} else {
					scrollToTop();
				}
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		DialogUi.fitToScreen(dialog);
		dialog.setVisible(true);
	}

	/**
	 * A monospaced font that keeps the pane's own size keeps the padded number columns and text
	 * aligned.
	 */
	private void configureTextPane(JTextPane textPane) {
		textPane.setEditable(false);
		textPane.setCaretPosition(0);
		textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textPane.getFont().getSize()));
		textPane.getCaret().setVisible(false);
		textPane.getCaret().setSelectionVisible(false);
	}

	/**
	 * Rebuilds both documents and all three index lists from scratch, so it can run again after a
	 * theme change. Offsets are read before each append, so each one is the start of that row. For
	 * a RIGHT_ONLY row at index 4, index 4 joins differenceRows. The left line gets a blank marker
	 * and the changed color, and the right line gets "+" and the added color.
	 */
	private void populateDocuments() {
		StyledDocument leftDocument = leftPane.getStyledDocument();
		StyledDocument rightDocument = rightPane.getStyledDocument();
		clearDocument(leftDocument);
		clearDocument(rightDocument);
		leftRowOffsets.clear();
		rightRowOffsets.clear();
		differenceRows.clear();

		// Every style takes its colors from the left pane, so both panes share one palette.
		SimpleAttributeSet equalStyle = createStyle(RowPalette.equalBackground(leftPane), leftPane.getForeground());
		SimpleAttributeSet differentStyle = createStyle(RowPalette.differentBackground(leftPane), leftPane.getForeground());
		SimpleAttributeSet leftOnlyStyle = createStyle(RowPalette.leftOnlyBackground(leftPane), leftPane.getForeground());
		SimpleAttributeSet rightOnlyStyle = createStyle(RowPalette.rightOnlyBackground(leftPane), leftPane.getForeground());
		// Number column width: 1234 lines gives 4 digits.
		int leftDigits = digits(result.left().lines().size());
		int rightDigits = digits(result.right().lines().size());

		for (int index = 0; index < result.rows().size(); index++) {
			TextCompareService.Row row = result.rows().get(index);
			leftRowOffsets.add(leftDocument.getLength());
			rightRowOffsets.add(rightDocument.getLength());
			if (row.kind() != TextCompareService.RowKind.EQUAL) {
				differenceRows.add(index);
			}
			SimpleAttributeSet leftStyle = switch (row.kind()) {
				case EQUAL -> equalStyle;
				case DIFFERENT, RIGHT_ONLY -> differentStyle;
				case LEFT_ONLY -> leftOnlyStyle;
			};
			SimpleAttributeSet rightStyle = switch (row.kind()) {
				case EQUAL -> equalStyle;
				case DIFFERENT, LEFT_ONLY -> differentStyle;
				case RIGHT_ONLY -> rightOnlyStyle;
			};
			appendLine(leftDocument, formatLine(row.leftLineNumber(), row.leftText(), leftDigits, markerForLeft(row.kind())), leftStyle);
			appendLine(rightDocument, formatLine(row.rightLineNumber(), row.rightText(), rightDigits, markerForRight(row.kind())), rightStyle);
		}
	}

	/**
	 * Keeps the current difference position across the rebuild by clamping it to the new list.
	 * With 3 differences and a saved index of 5, it becomes 2. Caret and scroll restoration is
	 * deferred to a later event so it runs after the UI update has finished. It is skipped if
	 * either pane is no longer displayable, for example once the dialog has been disposed.
	 */
	private void refreshDocumentsAfterUiUpdate(CompareViewState viewState) {
		if (!documentsPopulated) {
			return;
		}
		int requestedDifferenceIndex = currentDifferenceIndex;
		populateDocuments();
		currentDifferenceIndex = differenceRows.isEmpty() ? 0 : Math.max(0, Math.min(requestedDifferenceIndex, differenceRows.size() - 1));
		updateStatus();
		SwingUtilities.invokeLater(() -> {
			if (!leftPane.isDisplayable() || !rightPane.isDisplayable()) {
				return;
			}
			restoreTextPaneState(leftPane, leftScrollPane, viewState == null ? null : viewState.left());
			restoreTextPaneState(rightPane, rightScrollPane, viewState == null ? null : viewState.right());
		});
	}

	/**
	 * Each of the four bars copies its value to the matching bar of the other pane. Both documents
	 * hold exactly one line per row, so equal vertical values keep the same rows side by side.
	 */
	private void installSynchronizedScrolling() {
		JScrollBar leftVertical = leftScrollPane.getVerticalScrollBar();
		JScrollBar rightVertical = rightScrollPane.getVerticalScrollBar();
		JScrollBar leftHorizontal = leftScrollPane.getHorizontalScrollBar();
		JScrollBar rightHorizontal = rightScrollPane.getHorizontalScrollBar();

		leftVertical.addAdjustmentListener(event -> syncVerticalScrollBar(event.getValue(), rightVertical));
		rightVertical.addAdjustmentListener(event -> syncVerticalScrollBar(event.getValue(), leftVertical));
		leftHorizontal.addAdjustmentListener(event -> syncHorizontalScrollBar(event.getValue(), rightHorizontal));
		rightHorizontal.addAdjustmentListener(event -> syncHorizontalScrollBar(event.getValue(), leftHorizontal));
	}

	/**
	 * Setting the target fires its own listener, which would push the value back. The flag, plus
	 * the equal-value check, stops that echo.
	 */
	private void syncVerticalScrollBar(int value, JScrollBar target) {
		if (syncingVerticalScrollbars || target.getValue() == value) {
			return;
		}
		syncingVerticalScrollbars = true;
		try {
			target.setValue(value);
		} finally {
			syncingVerticalScrollbars = false;
		}
	}

	private void syncHorizontalScrollBar(int value, JScrollBar target) {
		if (syncingHorizontalScrollbars || target.getValue() == value) {
			return;
		}
		syncingHorizontalScrollbars = true;
		try {
			target.setValue(value);
		} finally {
			syncingHorizontalScrollbars = false;
		}
	}

	/**
	 * Shift+F7 goes back and F7 goes forward. The dialog gets them for the whole focused window
	 * and each pane gets them while it has focus.
	 */
	private void installNavigationKeyBindings(JComponent component, int condition) {
		bind(component, condition, BIND_PREVIOUS_DIFFERENCE, this::previousDifference, KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.SHIFT_DOWN_MASK));
		bind(component, condition, BIND_NEXT_DIFFERENCE, this::nextDifference, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
	}

	/**
	 * Every keystroke maps to the one name in the input map for the given condition, and the name
	 * maps to an action that runs the callback.
	 */
	private static void bind(JComponent component, int condition, String name, Runnable action, KeyStroke... keyStrokes) {
		for (KeyStroke keyStroke : keyStrokes) {
			component.getInputMap(condition).put(keyStroke, name);
		}
		component.getActionMap().put(name, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				action.run();
			}
		});
	}

	/**
	 * At index 0 the clamp keeps the first difference and re-scrolls to it; there is no
	 * wrap-around.
	 */
	private void previousDifference() {
		if (differenceRows.isEmpty()) {
			return;
		}
		jumpToDifference(currentDifferenceIndex - 1);
	}

	private void nextDifference() {
		if (differenceRows.isEmpty()) {
			return;
		}
		jumpToDifference(currentDifferenceIndex + 1);
	}

	/**
	 * Clamps instead of wrapping: stepping past the last difference stays on it. Both panes scroll
	 * using the same row's offset in each document.
	 */
	private void jumpToDifference(int requestedIndex) {
		if (differenceRows.isEmpty()) {
			scrollToTop();
			return;
		}
		int clampedIndex = Math.max(0, Math.min(requestedIndex, differenceRows.size() - 1));
		currentDifferenceIndex = clampedIndex;
		int rowIndex = differenceRows.get(clampedIndex);
		scrollRowIntoView(leftPane, leftScrollPane, leftRowOffsets.get(rowIndex));
		scrollRowIntoView(rightPane, rightScrollPane, rightRowOffsets.get(rowIndex));
		updateStatus();
	}

	/**
	 * The second setValue finds the other bar already at 0 through syncing, so it changes nothing.
	 */
	private void scrollToTop() {
		leftScrollPane.getVerticalScrollBar().setValue(0);
		rightScrollPane.getVerticalScrollBar().setValue(0);
		updateStatus();
	}

	/**
	 * The text gets the one-based position, the number of non-equal rows and the result's own
	 * difference count as separate arguments.
	 */
	private void updateStatus() {
		if (differenceRows.isEmpty()) {
			statusLabel.setText(I18n.tr("dialog.compare_files_internal_no_differences"));
			return;
		}
		statusLabel.setText(I18n.tr("dialog.compare_files_internal_difference_status",
				currentDifferenceIndex + 1,
				differenceRows.size(),
				result.differenceCount()));
	}

	/**
	 * Each appended line ends in a newline. Since the insert is always at the current length, a
	 * failure is turned into an unchecked exception.
	 */
	private static void appendLine(StyledDocument document, String text, SimpleAttributeSet style) {
		try {
			document.insertString(document.getLength(), text + "\n", style);
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void clearDocument(StyledDocument document) {
		try {
			document.remove(0, document.getLength());
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Places the row one third of the way down the viewport and resets the horizontal position to
	 * 0. With the row at y=600 and a viewport 300 high, the view moves to y=500. The caret offset
	 * is clamped, but the position lookup uses the raw offset, and the catch covers it.
	 */
	private static void scrollRowIntoView(JTextPane textPane, JScrollPane scrollPane, int offset) {
		textPane.setCaretPosition(Math.max(0, Math.min(offset, textPane.getDocument().getLength())));
		try {
			Rectangle2D bounds = textPane.modelToView2D(offset);
			if (bounds == null) {
				return;
			}
			Rectangle rectangle = bounds.getBounds();
			int targetY = Math.max(0, rectangle.y - (scrollPane.getViewport().getExtentSize().height / 3));
			scrollPane.getViewport().setViewPosition(new Point(0, targetY));
		} catch (BadLocationException ignored) {
			// Offset outside the document; the caret has already been placed.
		}
	}

	/**
	 * A null color adds no attribute, so the pane's own color shows through.
	 */
	private static SimpleAttributeSet createStyle(Color background, Color foreground) {
		SimpleAttributeSet style = new SimpleAttributeSet();
		if (background != null) {
			StyleConstants.setBackground(style, background);
		}
		if (foreground != null) {
			StyleConstants.setForeground(style, foreground);
		}
		return style;
	}

	/**
	 * Builds "marker, space, right-aligned number, ' | ', text". A line number of zero or below
	 * leaves the column blank. For "~", number 7, width 3 and "a\tb", the result is "~   7 | a
	 * b".
	 */
	private static String formatLine(int lineNumber, String text, int digits, String marker) {
		String lineNumberText = lineNumber <= 0 ? "" : Integer.toString(lineNumber);
		String paddedLineNumber = String.format("%" + Math.max(1, digits) + "s", lineNumberText);
		return marker + " " + paddedLineNumber + " | " + normalizeForDisplay(text);
	}

	/**
	 * Tabs become four spaces so that the tab stops cannot shift the columns; null becomes empty.
	 */
	private static String normalizeForDisplay(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		return text.replace("\t", "    ");
	}

	/**
	 * The left side marks removals with "-" and changes with "~"; the right side uses "+" and "~".
	 */
	private static String markerForLeft(TextCompareService.RowKind kind) {
		return switch (kind) {
			case EQUAL, RIGHT_ONLY -> " ";
			case DIFFERENT -> "~";
			case LEFT_ONLY -> "-";
		};
	}

	private static String markerForRight(TextCompareService.RowKind kind) {
		return switch (kind) {
			case EQUAL, LEFT_ONLY -> " ";
			case DIFFERENT -> "~";
			case RIGHT_ONLY -> "+";
		};
	}

	/**
	 * Plain-text report registered for printing. It has both paths, the current status text and a
	 * blank line, then one row per line with the left and right columns joined by a tab. The
	 * status reflects the navigation position at the time of the call, and trailing whitespace is
	 * stripped.
	 */
	private String reportText() {
		StringBuilder builder = new StringBuilder();
		builder.append(result.left().displayPath()).append(System.lineSeparator())
				.append(result.right().displayPath()).append(System.lineSeparator())
				.append(statusLabel.getText()).append(System.lineSeparator()).append(System.lineSeparator());
		int leftDigits = digits(result.left().lines().size());
		int rightDigits = digits(result.right().lines().size());
		for (TextCompareService.Row row : result.rows()) {
			builder.append(formatLine(row.leftLineNumber(), row.leftText(), leftDigits, markerForLeft(row.kind())))
					.append('\t')
					.append(formatLine(row.rightLineNumber(), row.rightText(), rightDigits, markerForRight(row.kind())))
					.append(System.lineSeparator());
		}
		return builder.toString().stripTrailing();
	}

	/**
	 * Zero lines still gives width 1; 100 lines gives 3.
	 */
	private static int digits(int lineCount) {
		return Integer.toString(Math.max(1, lineCount)).length();
	}

	private CompareViewState captureCompareViewState() {
		return new CompareViewState(captureTextPaneState(leftPane, leftScrollPane), captureTextPaneState(rightPane, rightScrollPane));
	}

	/**
	 * Returns null if any needed part is missing; restore then leaves that pane alone.
	 */
	private static TextPaneState captureTextPaneState(JTextPane textPane, JScrollPane scrollPane) {
		if (textPane == null || textPane.getCaret() == null || scrollPane == null || scrollPane.getViewport() == null) {
			return null;
		}
		return new TextPaneState(
				textPane.getCaret().getDot(),
				textPane.getCaret().getMark(),
				scrollPane.getViewport().getViewPosition());
	}

	/**
	 * Clamps the saved dot and mark into the new document length. With length 50, mark 60 and dot
	 * 40, the caret is set to 50 and moved to 40, which keeps a selection. The view position is
	 * restored as it was saved.
	 */
	private static void restoreTextPaneState(JTextPane textPane, JScrollPane scrollPane, TextPaneState state) {
		if (textPane == null || textPane.getDocument() == null || scrollPane == null || scrollPane.getViewport() == null || state == null) {
			return;
		}
		int length = textPane.getDocument().getLength();
		int mark = Math.max(0, Math.min(state.mark(), length));
		int dot = Math.max(0, Math.min(state.dot(), length));
		if (mark == dot) {
			textPane.setCaretPosition(dot);
		} else {
			textPane.setCaretPosition(mark);
			textPane.moveCaretPosition(dot);
		}
		scrollPane.getViewport().setViewPosition(state.viewPosition());
	}

	private record CompareViewState(TextPaneState left, TextPaneState right) {
	}

	private record TextPaneState(int dot, int mark, Point viewPosition) {

		/**
		 * Copies the point so that later changes to the original cannot alter the saved state;
		 * null becomes the origin.
		 */
		TextPaneState {
			viewPosition = viewPosition == null ? new Point(0, 0) : new Point(viewPosition);
		}
	}

	/**
	 * Backgrounds move 18% from the pane background toward an accent color. For a white base and a
	 * pure red accent, green and blue become round(255 × 0.82) = 209 and red stays 255. A null
	 * base returns the accent unchanged.
	 */
	private static final class RowPalette {

		static Color equalBackground(JTextPane textPane) {
			return textPane.getBackground();
		}

		static Color differentBackground(JTextPane textPane) {
			return blend(textPane.getBackground(), UiStateColors.diffChangedLine(), 0.18f);
		}

		static Color leftOnlyBackground(JTextPane textPane) {
			return blend(textPane.getBackground(), UiStateColors.diffRemovedLine(), 0.18f);
		}

		static Color rightOnlyBackground(JTextPane textPane) {
			return blend(textPane.getBackground(), UiStateColors.diffAddedLine(), 0.18f);
		}

		private static Color blend(Color base, Color accent, float ratio) {
			if (base == null) {
				return accent;
			}
			float clampedRatio = Math.max(0f, Math.min(1f, ratio));
			float inverse = 1f - clampedRatio;
			int red = Math.round((base.getRed() * inverse) + (accent.getRed() * clampedRatio));
			int green = Math.round((base.getGreen() * inverse) + (accent.getGreen() * clampedRatio));
			int blue = Math.round((base.getBlue() * inverse) + (accent.getBlue() * clampedRatio));
			return new Color(red, green, blue);
		}
	}

	/**
	 * Only the left pane is built with the refresh flag, so one UI update rebuilds both documents
	 * once, not twice.
	 */
	private final class NoWrapTextPane extends JTextPane {

		private final boolean refreshOwnerOnUiUpdate;

		private NoWrapTextPane(boolean refreshOwnerOnUiUpdate) {
			this.refreshOwnerOnUiUpdate = refreshOwnerOnUiUpdate;
		}

		/**
		 * State is captured before the UI delegate is replaced, and the documents are rebuilt
		 * afterwards so the styles pick up the new background colors.
		 */
		@Override
		public void updateUI() {
			CompareViewState viewState = refreshOwnerOnUiUpdate ? captureCompareViewState() : null;
			super.updateUI();
			if (refreshOwnerOnUiUpdate) {
				refreshDocumentsAfterUiUpdate(viewState);
			}
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			Component parent = getParent();
			return parent != null && getUI().getPreferredSize(this).width <= parent.getSize().width;
		}
	}
}
