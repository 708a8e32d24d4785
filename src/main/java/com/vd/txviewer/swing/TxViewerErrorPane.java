package com.vd.txviewer.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Scrollable error pane used by [TxViewerComponent] when rendering cannot start.
 */
public final class TxViewerErrorPane extends JPanel {
	/**
	 * Creates a read-only error display for the supplied message.
	 *
	 * @param message message to show to the user
	 */
	public TxViewerErrorPane(String message) {
		super(new BorderLayout());
		// A null message shows as an empty area.
		JTextArea area = new JTextArea(message == null ? "" : message);
		area.setEditable(false);
		area.setCaret(new InvisibleCaret());
		// Word wrapping keeps long messages within the width, so they scroll only vertically.
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		add(new JScrollPane(area), BorderLayout.CENTER);
	}
}
