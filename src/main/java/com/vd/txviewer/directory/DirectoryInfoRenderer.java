/*
 * Renders a directory source as a read-only, word-wrapped text block. It always shows the name,
 * and adds the path and the item count only when each one is non-blank. The renderer accepts only
 * probes whose source kind is DIRECTORY and builds the text from localized message keys. It then
 * places the text in a scroll pane that fixes the preferred content size and sends focus to the
 * text area.
 */
package com.vd.txviewer.directory;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class DirectoryInfoRenderer implements ViewerRenderer, ViewerContentSizePreference {
	public static final String ITEM_COUNT_METADATA = "itemCount";

	private static final Dimension DEFAULT_CONTENT_SIZE = new Dimension(560, 132);

	@Override
	public String id() {
		return "directory";
	}

	@Override
	public String displayName() {
		return "Directory";
	}

	@Override
	public int priority() {
		return 100;
	}

	@Override
	public boolean supports(ViewerProbe probe) {
		return probe != null && probe.sourceKind() == ViewerSourceKind.DIRECTORY;
	}

	@Override
	public JComponent createComponent(ViewerContext context) {
		// The item count is read from source metadata under ITEM_COUNT_METADATA; when the key is
		// absent, the empty default makes the item-count line drop out below.
		String itemCount = context.source().metadata().getOrDefault(ITEM_COUNT_METADATA, "");
		StringBuilder text = new StringBuilder();
		text.append(context.messages().text("txviewer.directory.name", context.source().displayName()));
		if (!context.source().displayPath().isBlank()) {
			text.append(System.lineSeparator()).append(context.messages().text("txviewer.directory.path", context.source().displayPath()));
		}
		if (!itemCount.isBlank()) {
			text.append(System.lineSeparator()).append(context.messages().text("txviewer.directory.item_count", itemCount));
		}

		JTextArea area = new JTextArea(text.toString());
		area.setEditable(false);
		area.setCaret(new InvisibleCaret());
		// Word wrapping works together with the pane's disabled horizontal scroll bar, so a long
		// path breaks onto new lines instead of widening the view.
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		return new DirectoryInfoPane(area);
	}

	@Override
	public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
		// A fresh copy is returned because Dimension is mutable and a caller could otherwise
		// change the shared constant; the passed default is ignored.
		return new Dimension(DEFAULT_CONTENT_SIZE);
	}

	private static final class DirectoryInfoPane extends JScrollPane implements ViewerContentSizePreference, ViewerFocusTarget {
		private final JTextArea area;

		private DirectoryInfoPane(JTextArea area) {
			super(area);
			this.area = area;
			setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		@Override
		public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
			return new Dimension(DEFAULT_CONTENT_SIZE);
		}

		@Override
		public JComponent preferredFocusTarget() {
			return area;
		}
	}
}
