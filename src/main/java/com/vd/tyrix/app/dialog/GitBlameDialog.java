/*
 * Shows a Git blame result in a modeless Swing dialog: show builds a read-only seven-column table
 * over a copy of the blame lines, adds a footer with the repository root and Copy and Close
 * buttons, then packs and displays it. The column order is repeated in the model's name and value
 * switches, the width array and copyText, so a change to one must be made in all four. Dates use
 * one shared formatter for both table cells and clipboard text.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitBlameLine;
import com.vd.tyrix.git.GitBlameResult;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/** Renders Git blame as an aligned table with line, commit, author, date and source metadata. */
final class GitBlameDialog {
	private static final Dimension PREFERRED_SIZE = new Dimension(1040, 560);
	/**
	 * The zone is required because an Instant has no calendar fields of its own, and formatting it
	 * with year or hour patterns would throw without one.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm")
			.withZone(ZoneId.systemDefault());

	private GitBlameDialog() {
	}

	/** Displays blame metadata in a modeless window. */
	static void show(Component parent, GitBlameResult blame) {
		// A null result opens no window at all.
		if (blame == null) {
			return;
		}
		Window owner = DialogUi.resolveOwner(parent);
		JDialog dialog = new JDialog(owner, I18n.tr("dialog.git_blame_title", blame.path()), Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		GitBlameTableModel model = new GitBlameTableModel(blame.lines());
		JTable table = new JTable(model);
		// With auto-resize off, the preferred widths below are kept as they are, and wide content
		// scrolls horizontally instead of shrinking every column.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, table.getFont().getSize()));
		// Adds 6 pixels of padding to the monospaced line height but never goes below the default
		// height: a 15-pixel font height gives rows of at least 21 pixels.
		table.setRowHeight(Math.max(table.getRowHeight(), table.getFontMetrics(table.getFont()).getHeight() + 6));
		configureColumns(table);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(PREFERRED_SIZE);
		JButton copyButton = new JButton(I18n.tr("button.copy"));
		// The text is rebuilt from the blame result on each click rather than read back from the
		// table.
		copyButton.addActionListener(event -> copyToClipboard(copyText(blame)));
		DialogPrintTargets.registerTable(dialog, table);
		JButton closeButton = new JButton(I18n.tr("button.close"));
		closeButton.addActionListener(event -> dialog.dispose());
		JPanel footer = new JPanel(new BorderLayout(8, 0));
		footer.add(DialogUi.cappedWidthLabel(I18n.tr("dialog.git_blame_repository", blame.repositoryRoot()), 720), BorderLayout.CENTER);
		footer.add(DialogUi.buttonRow(copyButton, closeButton), BorderLayout.EAST);
		dialog.setContentPane(DialogUi.contentPanel(null, scrollPane, footer));
		DialogUi.applyDialogChrome(dialog);
		DialogUi.registerCloseOnEscape(dialog);
		FocusSupport.installDialogFocus(dialog, () -> table);
		// Packing first gives the dialog its real size, so that centering on the parent and
		// fitting to the screen use that size.
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		DialogUi.fitToScreen(dialog);
		dialog.setVisible(true);
	}

	private static void configureColumns(JTable table) {
		// Pixel widths in model column order: line, commit, author, date, source path, source
		// line, content. The loop stops at whichever is shorter, the array or the column count.
		int[] widths = {64, 96, 160, 132, 220, 64, 520};
		for (int index = 0; index < widths.length && index < table.getColumnModel().getColumnCount(); index++) {
			table.getColumnModel().getColumn(index).setPreferredWidth(widths[index]);
		}
	}

	/** Builds tab-separated text for clipboard copying. */
	static String copyText(GitBlameResult blame) {
		// With no lines, the result is an empty string with no header row.
		if (blame == null || blame.lines().isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append(I18n.tr("git.blame.column.line"))
				.append('\t').append(I18n.tr("git.blame.column.commit"))
				.append('\t').append(I18n.tr("git.blame.column.author"))
				.append('\t').append(I18n.tr("git.blame.column.date"))
				.append('\t').append(I18n.tr("git.blame.column.source_path"))
				.append('\t').append(I18n.tr("git.blame.column.source_line"))
				.append('\t').append(I18n.tr("git.blame.column.content"));
		for (GitBlameLine line : blame.lines()) {
			// The separator is written before each row, so the text ends without a trailing
			// newline. Example: two lines give a header and two rows joined by two separators.
			builder.append(System.lineSeparator())
					.append(line.lineNumber()).append('\t')
					.append(line.shortCommitId()).append('\t')
					.append(line.authorName()).append('\t')
					.append(formatTime(line.authorTime())).append('\t')
					.append(line.sourcePath()).append('\t')
					.append(line.sourceLineNumber()).append('\t')
					.append(line.text());
		}
		return builder.toString();
	}

	private static String formatTime(java.time.Instant instant) {
		// A missing author time shows as a blank cell rather than failing.
		return instant == null ? "" : DATE_FORMATTER.format(instant);
	}

	private static void copyToClipboard(String text) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text == null ? "" : text), null);
	}

	private static final class GitBlameTableModel extends AbstractTableModel {
		private final java.util.List<GitBlameLine> lines;

		private GitBlameTableModel(java.util.List<GitBlameLine> lines) {
			// Copying keeps the rows fixed even if the caller later changes its list, and a null
			// list yields an empty table.
			this.lines = lines == null ? java.util.List.of() : java.util.List.copyOf(lines);
		}

		@Override
		public int getRowCount() {
			return lines.size();
		}

		@Override
		public int getColumnCount() {
			return 7;
		}

		@Override
		public String getColumnName(int column) {
			return switch (column) {
				case 0 -> I18n.tr("git.blame.column.line");
				case 1 -> I18n.tr("git.blame.column.commit");
				case 2 -> I18n.tr("git.blame.column.author");
				case 3 -> I18n.tr("git.blame.column.date");
				case 4 -> I18n.tr("git.blame.column.source_path");
				case 5 -> I18n.tr("git.blame.column.source_line");
				case 6 -> I18n.tr("git.blame.column.content");
				default -> "";
			};
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			GitBlameLine line = lines.get(rowIndex);
			return switch (columnIndex) {
				case 0 -> line.lineNumber();
				case 1 -> line.shortCommitId();
				case 2 -> line.authorName();
				case 3 -> formatTime(line.authorTime());
				case 4 -> line.sourcePath();
				case 5 -> line.sourceLineNumber();
				case 6 -> line.text();
				default -> "";
			};
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Reporting Integer for the line and source-line columns lets JTable use its number
			// renderer, which right-aligns them.
			return columnIndex == 0 || columnIndex == 5 ? Integer.class : String.class;
		}
	}
}
