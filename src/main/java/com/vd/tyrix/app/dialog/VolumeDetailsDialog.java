/*
 * Builds a document-modal, read-only table of section, property and value rows that describe one
 * volume, and lets the user copy those rows as text. show turns the volume into rows through
 * rowsFor and wraps them in a table model. It then sizes the scroll pane from the column widths
 * and row count, and assembles the dialog with the DialogUi helpers before making it visible.
 * rowsFor starts with the general rows, then adds storage and provider rows only when the
 * descriptor supplies them. The copy button reads the same row list that the table renders.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.filesystem.StorageSpaceInfo;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.volumes.VolumeDescriptor;
import com.vd.tyrix.volumes.VolumeDetails;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Small read-only table dialog with static details for one volume.
 */
public final class VolumeDetailsDialog {
	/**
	 * Lower bounds and extra room used by preferredSize; the owner's medium dialog size still caps
	 * the result, so a small owner wins over these minimums.
	 */
	private static final int MIN_WIDTH = 640;
	private static final int MIN_HEIGHT = 320;
	private static final int WIDTH_PADDING = 36;
	private static final int HEIGHT_PADDING = 24;

	private VolumeDetailsDialog() {
	}

	/**
	 * Shows details for {@code volume} modally and centered on {@code parent}.
	 *
	 * @param parent dialog owner, may be {@code null}
	 * @param volume volume to describe, may be {@code null}
	 */
	public static void show(Window parent, VolumeDescriptor volume) {
		// A null volume shows no dialog at all rather than an empty one.
		if (volume == null)
			return;

		VolumeDetailsTableModel model = new VolumeDetailsTableModel(rowsFor(volume));
		JTable table = new JTable(model);
		// The table is display-only: focus and every kind of selection are switched off, so clicks
		// never highlight cells.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFocusable(false);
		table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(false);
		table.setCellSelectionEnabled(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		// Must run before preferredSize, which sums these preferred widths to pick the dialog
		// width.
		configureColumns(table.getColumnModel());

		JScrollPane scrollPane = new JScrollPane(table);
		// The resolved owner is used only to bound the size; the dialog itself is created with,
		// and centered on, the given parent.
		Window owner = DialogUi.resolveOwner(parent);
		scrollPane.setPreferredSize(preferredSize(owner, table));

		JLabel titleLabel = new JLabel(volume.effectiveDisplayName());
		JButton copyButton = new JButton(I18n.tr("button.copy"));
		JButton closeButton = new JButton(I18n.tr("button.close"));
		// DOCUMENT_MODAL blocks input to the windows of the parent's document, and setVisible
		// below does not return until the dialog is closed.
		final javax.swing.JDialog dialog = new javax.swing.JDialog(parent, I18n.tr("dialog.volume_details_title"),
				Dialog.ModalityType.DOCUMENT_MODAL);
		DialogPrintTargets.registerTable(dialog, table);
		// Copies the model's list, which is exactly what the table shows, in the same order.
		copyButton.addActionListener(e -> copyRowsToClipboard(model.rows));
		closeButton.addActionListener(e -> dialog.dispose());
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(true);
		dialog.setContentPane(DialogUi.contentPanel(titleLabel, scrollPane,
				DialogUi.buttonRow(copyButton, closeButton)));
		DialogUi.applyDialogChrome(dialog);
		DialogUi.registerCloseOnEscape(dialog);
		// Initial focus goes to the copy button, because the table cannot take focus.
		FocusSupport.installDialogFocus(dialog, () -> copyButton);
		// pack must come before centering, so that the location is computed from the final size;
		// fitToScreen then adjusts the packed, centered dialog.
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		DialogUi.fitToScreen(dialog);
		dialog.setVisible(true);
	}

	/**
	 * Returns an immutable empty list for null and otherwise a new list in display order: general,
	 * storage, provider. Rows with a null or blank property or value are dropped by add, so any
	 * section can end up shorter than listed.
	 */
	static List<DetailRow> rowsFor(VolumeDescriptor volume) {
		if (volume == null)
			return List.of();

		List<DetailRow> rows = new java.util.ArrayList<>();
		String general = I18n.tr("dialog.volume_details_section_general");
		add(rows, general, I18n.tr("dialog.volume_details_name"), volume.effectiveDisplayName());
		add(rows, general, I18n.tr("dialog.volume_details_id"), volume.id());
		add(rows, general, I18n.tr("dialog.volume_details_root_path"), volume.rootPath().toString());
		add(rows, general, I18n.tr("dialog.volume_details_kind"), kindLabel(volume));
		add(rows, general, I18n.tr("dialog.volume_details_available"), booleanText(volume.available()));
		add(rows, general, I18n.tr("dialog.volume_details_eject_supported"), booleanText(volume.ejectSupported()));

		// Both groups are optional; a descriptor without space info or details yields only the
		// general rows.
		volume.storageSpaceInfo().ifPresent(storage -> addStorageRows(rows, storage));
		volume.detailsInfo().ifPresent(details -> addProviderRows(rows, details));
		return rows;
	}

	private static void addStorageRows(List<DetailRow> rows, StorageSpaceInfo storage) {
		String section = I18n.tr("dialog.volume_details_section_storage");
		add(rows, section, I18n.tr("dialog.volume_details_total_space"), byteText(storage.totalBytes()));
		add(rows, section, I18n.tr("dialog.volume_details_usable_space"), byteText(storage.usableBytes()));
		add(rows, section, I18n.tr("dialog.volume_details_used_space"), byteText(storage.usedBytes()));
	}

	/**
	 * The fixed filesystem, mount point and disk model rows are used only when the parameter list
	 * is empty; otherwise only the parameters are listed, so the two sources are never mixed.
	 */
	private static void addProviderRows(List<DetailRow> rows, VolumeDetails details) {
		if (details.parameters().isEmpty()) {
			String section = I18n.tr("dialog.volume_details_section_provider");
			add(rows, section, I18n.tr("dialog.volume_details_filesystem"), details.fileSystem());
			add(rows, section, I18n.tr("dialog.volume_details_mount_point"), details.mountPoint());
			add(rows, section, I18n.tr("dialog.volume_details_disk_model"), details.diskModel());
			return;
		}
		for (VolumeDetails.Parameter parameter : details.parameters()) {
			// Each parameter may carry its own section heading; a null or blank one falls back to
			// the generic provider heading.
			add(rows, sectionLabel(parameter.section()), parameter.name(), parameter.value());
		}
	}

	private static String sectionLabel(String section) {
		return section == null || section.isBlank() ? I18n.tr("dialog.volume_details_section_provider") : section;
	}

	private static String kindLabel(VolumeDescriptor volume) {
		// A switch expression over the enum with no default, so adding a kind stops compilation
		// here until a label is added.
		return switch (volume.kind()) {
			case SYSTEM -> I18n.tr("dialog.volume_kind_system");
			case INTERNAL -> I18n.tr("dialog.volume_kind_internal");
			case REMOVABLE -> I18n.tr("dialog.volume_kind_removable");
			case NETWORK -> I18n.tr("dialog.volume_kind_network");
		};
	}

	private static String booleanText(boolean value) {
		return I18n.tr(value ? "dialog.volume_details_yes" : "dialog.volume_details_no");
	}

	private static String byteText(long bytes) {
		// Keeps the exact count next to the formatted size; for 1536 the text ends with " (1536
		// B)", whatever rounding formatSize applies.
		return FileFormatters.formatSize(bytes) + " (" + bytes + " B)";
	}

	private static void add(List<DetailRow> rows, String section, String property, String value) {
		// Drops rows whose property or value is null or blank; a null section is accepted and
		// shows as an empty cell.
		if (rows == null || property == null || property.isBlank() || value == null || value.isBlank())
			return;
		rows.add(new DetailRow(section, property, value));
	}

	private static void configureColumns(TableColumnModel columns) {
		// Preferred widths total 680; preferredSize adds 36 of padding to get 716, unless the
		// medium dialog size is narrower.
		columns.getColumn(0).setPreferredWidth(140);
		columns.getColumn(1).setPreferredWidth(190);
		columns.getColumn(2).setPreferredWidth(350);
	}

	private static Dimension preferredSize(Window owner, JTable table) {
		Dimension maximumSize = DialogUi.mediumDialogSize(owner);
		TableColumnModel columns = table.getColumnModel();
		int tableWidth = 0;
		for (int index = 0; index < columns.getColumnCount(); index++) {
			tableWidth += columns.getColumn(index).getPreferredWidth();
		}
		int preferredWidth = Math.min(maximumSize.width, Math.max(MIN_WIDTH, tableWidth + WIDTH_PADDING));

		// The header is null if it was removed from the table, and then counts as zero height.
		int headerHeight = table.getTableHeader() == null ? 0 : table.getTableHeader().getPreferredSize().height;
		// For example, 9 rows of height 16 under a 24-pixel header give 168; adding 24 makes 192,
		// which MIN_HEIGHT raises to 320.
		int preferredTableHeight = headerHeight + (table.getRowCount() * table.getRowHeight());
		int preferredHeight = Math.min(maximumSize.height, Math.max(MIN_HEIGHT, preferredTableHeight + HEIGHT_PADDING));
		return new Dimension(preferredWidth, preferredHeight);
	}

	private static void copyRowsToClipboard(List<DetailRow> rows) {
		// No clipboard owner is passed, so nothing is told when another program replaces the
		// contents.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(toClipboardText(rows)), null);
	}

	/**
	 * Puts each run of rows with the same section under a "Section:" heading, with a blank line
	 * between runs. For example, (General, Name, A), (General, Id, B), (Storage, Total, X) give
	 * "General:", "Name: A", "Id: B", a blank line, "Storage:", "Total: X", each line ending with
	 * the platform separator. A section that appears again after another one gets a second
	 * heading.
	 */
	private static String toClipboardText(List<DetailRow> rows) {
		if (rows == null || rows.isEmpty())
			return "";
		StringBuilder builder = new StringBuilder();
		String currentSection = null;
		for (DetailRow row : rows) {
			if (row == null)
				continue;
			if (currentSection == null || !currentSection.equals(row.section())) {
				if (builder.length() > 0)
					builder.append(System.lineSeparator()).append(System.lineSeparator());
				currentSection = row.section();
				builder.append(currentSection == null ? "" : currentSection).append(':')
						.append(System.lineSeparator());
			}
			builder.append(row.property()).append(": ").append(row.value()).append(System.lineSeparator());
		}
		return builder.toString();
	}

	/**
	 * The section is repeated on every row; toClipboardText compares it between neighbours to find
	 * group boundaries.
	 */
	record DetailRow(String section, String property, String value) {
	}

	/**
	 * Read-only: there is no setValueAt override, and AbstractTableModel's isCellEditable returns
	 * false.
	 */
	private static final class VolumeDetailsTableModel extends AbstractTableModel {
		private final List<DetailRow> rows;

		private VolumeDetailsTableModel(List<DetailRow> rows) {
			// A null list becomes an immutable empty list, so getRowCount never sees null.
			this.rows = rows == null ? List.of() : rows;
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			// Fixed at three columns, which matches the indexes 0 to 2 that configureColumns sets.
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			return switch (column) {
			case 0 -> I18n.tr("dialog.volume_details_column_section");
			case 1 -> I18n.tr("dialog.volume_details_column_property");
			case 2 -> I18n.tr("dialog.volume_details_column_value");
			default -> "";
			};
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			DetailRow row = rows.get(rowIndex);
			return switch (columnIndex) {
			case 0 -> row.section();
			case 1 -> row.property();
			case 2 -> row.value();
			default -> "";
			};
		}
	}
}
