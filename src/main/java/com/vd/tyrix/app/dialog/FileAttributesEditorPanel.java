/*
 * Builds a Swing form that shows one file-system entry's attributes and returns an edited copy:
 * path, owner and group text, plain attribute checkboxes, a 3 by 3 POSIX read/write/execute matrix
 * tied to octal and symbolic text, an ACL entry list and a modification-time spinner. The
 * constructor adds only the rows whose data is present, then calls setValues to fill every
 * control. values() reads the controls back into a new EntryAttributes, and permissionApplyScope()
 * reports how far a permission change should reach. The matrix, the octal field and the symbolic
 * field share one checkbox map and stay in step through listeners, with the syncingPosixControls
 * flag stopping one update from re-triggering another. ACL entries are kept in a nested list panel
 * that opens a second, modal form to add or edit a single entry.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.vfs.EntryAttributes;
import com.vd.tyrix.vfs.PermissionApplyScope;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Properties editor panel for owner/group text editing, attribute toggles,
 * the POSIX checkbox matrix (`rwx` / `rwx` / `rwx`), ACL entries and the
 * modification time.
 */
public final class FileAttributesEditorPanel extends JPanel {
    /**
     * Lower and upper bounds, in pixels, that alignSelectorWidths clamps the shared width of the
     * date spinner and the scope combo into.
     */
    private static final int COMPACT_CONTROL_MIN_WIDTH = 260;
    private static final int COMPACT_CONTROL_MAX_WIDTH = 340;
    /**
     * Pixel width applied both to every ACL list cell and to the list's scroll pane, which has its
     * horizontal scroll bar turned off, so the list keeps one width whatever the entry text.
     */
    private static final int ACL_LIST_FIXED_WIDTH = 520;
    /**
     * The nine POSIX toggle ids in owner, group, others order, each read, write, execute;
     * setValues walks them to enable or disable the matrix. Any toggle id starting with "posix."
     * is kept out of the plain toggle rows.
     */
    private static final List<String> POSIX_TOGGLE_IDS = List.of(
            "posix.ownerRead",
            "posix.ownerWrite",
            "posix.ownerExecute",
            "posix.groupRead",
            "posix.groupWrite",
            "posix.groupExecute",
            "posix.othersRead",
            "posix.othersWrite",
            "posix.othersExecute"
    );
    /**
     * Order of the ACL permission checkboxes in the entry form, built once when the class loads;
     * its contents depend on the platform, see createAclPermissionOrder.
     */
    private static final List<AclEntryPermission> ACL_PERMISSION_ORDER = createAclPermissionOrder();
    /**
     * Order of the ACL flag checkboxes; in the two-column grid FILE_INHERIT and
     * NO_PROPAGATE_INHERIT land in the first column.
     */
    private static final List<AclEntryFlag> ACL_FLAG_ORDER = List.of(
            AclEntryFlag.FILE_INHERIT,
            AclEntryFlag.DIRECTORY_INHERIT,
            AclEntryFlag.NO_PROPAGATE_INHERIT,
            AclEntryFlag.INHERIT_ONLY
    );

    /**
     * Every checkbox by toggle id, plain toggles first and then the nine matrix boxes. This
     * insertion order is the order of toggles in values(), and the POSIX helpers read and set bits
     * through this map.
     */
    private final Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();
    /**
     * Label key per toggle id, kept beside checkBoxes so values() can rebuild each Toggle; matrix
     * boxes with no matching incoming toggle get an empty key.
     */
    private final Map<String, String> toggleLabelKeys = new LinkedHashMap<>();
    /**
     * Holds a java.util.Date; values() converts it back to an Instant.
     */
    private final JSpinner modifiedAtSpinner = new JSpinner(new SpinnerDateModel());
    private JTextField ownerField;
    private JTextField groupField;
    private JTextField octalField;
    private JTextField symbolicField;
    private JComboBox<PermissionApplyScope> permissionApplyScopeCombo;
    private AclEditorPanel aclEditorPanel;
    /**
     * Last owner and group models passed in; values() reuses their editable flag, and returns them
     * unchanged when no text field was built for them.
     */
    private EntryAttributes.Principal ownerModel;
    private EntryAttributes.Principal groupModel;
    /**
     * ACL data returned as is when no ACL editor panel exists.
     */
    private EntryAttributes.AclDetails aclDetails;
    /**
     * Whether the octal field and the matrix accept input; set from the incoming PosixPermissions,
     * true when there are none, and it decides whether the apply-scope row is added.
     */
    private boolean posixPermissionsEditable;
    /**
     * True while code, not the user, writes the octal field or the checkboxes, so the document
     * listener and the checkbox handler return early instead of feeding the change back.
     */
    private boolean syncingPosixControls;

    /**
     * Treats the entry as a non-directory, so no apply-scope selector is built.
     */
    public FileAttributesEditorPanel(String pathDisplay, EntryAttributes values) {
        this(pathDisplay, values, false, false);
    }

    /**
     * The apply-scope combo is built only when directory and recursivePermissionsSupported are
     * both true. The row counter advances only for sections that are present, so the grid rows
     * stay contiguous.
     */
    public FileAttributesEditorPanel(String pathDisplay, EntryAttributes values, boolean directory, boolean recursivePermissionsSupported) {
        super(new GridBagLayout());
        // Dates are shown with the same pattern the file tables use.
        modifiedAtSpinner.setEditor(new JSpinner.DateEditor(modifiedAtSpinner, FileFormatters.timestampPattern()));
        modifiedAtSpinner.setName("attributes.modifiedAt");
        // One constraints object is reused for every row of the outer form.
        GridBagConstraints gbc = baseConstraints();
        int row = 0;

        addPathRow(pathDisplay, gbc, row++);
        // Owner and group rows appear only when the incoming model is non-null; otherwise the
        // field stays null and values() passes the null model through.
        ownerModel = values.owner();
        if (ownerModel != null) {
            ownerField = addTextFieldRow(gbc, row++, "dialog.attributes_owner", ownerModel.value(), ownerModel.editable(), "attributes.owner");
        }
        groupModel = values.group();
        if (groupModel != null) {
            groupField = addTextFieldRow(gbc, row++, "dialog.attributes_group", groupModel.value(), groupModel.editable(), "attributes.group");
        }
        // Toggles whose id starts with "posix." are drawn in the matrix instead, so only the
        // others get their own label-and-checkbox row; null toggles are skipped.
        List<EntryAttributes.Toggle> regularToggles = values.toggles().stream()
                .filter(toggle -> toggle != null && !isPosixToggle(toggle.id()))
                .toList();
        for (EntryAttributes.Toggle toggle : regularToggles) {
            addToggleRow(gbc, row++, toggle, true);
        }
        // The permissions section shows when either octal/symbolic data or at least one POSIX
        // toggle is present; with toggles alone the octal field starts empty until setValues
        // derives it from the boxes.
        boolean hasPosixSection = values.posixPermissions() != null
                || values.toggles().stream().anyMatch(toggle -> toggle != null && isPosixToggle(toggle.id()));
        if (hasPosixSection) {
            addPosixSection(gbc, row++, values, directory, recursivePermissionsSupported);
            // Must come after addPosixSection, which creates the combo and sets
            // posixPermissionsEditable; read-only permissions get no scope row.
            if (permissionApplyScopeCombo != null && posixPermissionsEditable) {
                addPermissionApplyRow(gbc, row++);
            }
        }
        aclDetails = values.aclDetails();
        if (aclDetails != null) {
            addAclSection(gbc, row++, aclDetails);
        }
        addModifiedAtRow(gbc, row++);

        // Runs after both the spinner and the optional combo exist so they can share one width.
        alignSelectorWidths();

        // Fills every control in one pass once all are built, including the enabled state of the
        // matrix and the derived octal and symbolic texts.
        setValues(values);
    }

    /**
     * Can also refresh an already built panel, but it updates only controls that exist, so a
     * section missing at construction stays missing. Toggles are applied first because the octal
     * and symbolic texts below may be derived from the checkboxes.
     */
    public void setValues(EntryAttributes values) {
        for (EntryAttributes.Toggle toggle : values.toggles()) {
            // Ids with no checkbox are ignored, since no control was built for them.
            JCheckBox checkBox = checkBoxes.get(toggle.id());
            if (checkBox != null) {
                checkBox.setSelected(toggle.selected());
            }
        }
        ownerModel = values.owner();
        if (ownerField != null && ownerModel != null) {
            ownerField.setText(ownerModel.value());
            ownerField.setEditable(ownerModel.editable());
        }
        groupModel = values.group();
        if (groupField != null && groupModel != null) {
            groupField.setText(groupModel.value());
            groupField.setEditable(groupModel.editable());
        }
        aclDetails = values.aclDetails();
        if (aclEditorPanel != null) {
            aclEditorPanel.setAclDetails(aclDetails);
        }
        setModifiedAt(values.modifiedAt());
        // octalField exists only when the permissions section was built, and symbolicField is
        // created together with it.
        if (octalField != null) {
            // With no PosixPermissions the texts are computed from the checkboxes just set; for
            // example owner rwx and group and others r-x give 755 and rwxr-xr-x.
            String octal = values.posixPermissions() == null
                    ? currentOctalPermissions()
                    : values.posixPermissions().octal();
            symbolicField.setText(values.posixPermissions() == null
                    ? currentSymbolicPermissions()
                    : values.posixPermissions().symbolic());
            // The guard keeps the document listener from pushing this text back into the
            // checkboxes, which already match the toggles. Because setText passes through
            // OctalDocumentFilter, a value that is not one to three digits 0 to 7 is refused and
            // the field keeps its previous text.
            syncingPosixControls = true;
            try {
                octalField.setText(octal);
            } finally {
                syncingPosixControls = false;
            }
            // Same rule as at construction: missing PosixPermissions count as editable.
            posixPermissionsEditable = values.posixPermissions() == null || values.posixPermissions().editable();
            octalField.setEditable(posixPermissionsEditable);
            for (String toggleId : POSIX_TOGGLE_IDS) {
                JCheckBox checkBox = checkBoxes.get(toggleId);
                if (checkBox != null) {
                    checkBox.setEnabled(posixPermissionsEditable);
                }
            }
        }
    }

    /**
     * modifiedAt must be non-null, since Date.from dereferences it.
     */
    public void setModifiedAt(Instant modifiedAt) {
        modifiedAtSpinner.setValue(Date.from(modifiedAt));
    }

    /**
     * Builds a new EntryAttributes from the current controls. When the octal field is editable its
     * trimmed text must be exactly three digits, otherwise an IllegalArgumentException with a
     * localized message is thrown; a read-only octal field is not checked. A valid octal is first
     * written into the checkboxes, so the call also changes the matrix.
     */
    public EntryAttributes values() {
        if (octalField != null && octalField.isEditable()) {
            String octal = octalField.getText() == null ? "" : octalField.getText().trim();
            if (octal.length() != 3) {
                throw new IllegalArgumentException(I18n.tr("error.attribute_permissions_octal"));
            }
            // Makes the typed octal the source for the toggles and texts built below; for example
            // "640" selects owner read and write and group read only.
            applyOctalToPosixCheckboxes(octal);
        }
        // One Toggle per checkbox in map order, so the nine matrix toggles are included whenever
        // the permissions section exists, even if none came in.
        List<EntryAttributes.Toggle> toggles = checkBoxes.entrySet().stream()
                .map(entry -> new EntryAttributes.Toggle(
                        entry.getKey(),
                        toggleLabelKeys.getOrDefault(entry.getKey(), ""),
                        entry.getValue().isSelected()
                ))
                .toList();
        // Both texts are recomputed from the checkboxes rather than read from the fields.
        EntryAttributes.PosixPermissions posixPermissions = octalField == null
                ? null
                : new EntryAttributes.PosixPermissions(currentOctalPermissions(), currentSymbolicPermissions(), posixPermissionsEditable);
        // Owner and group are rebuilt from the trimmed field text when a field exists; otherwise
        // the original model, possibly null, is returned. ACL data comes from the editor's current
        // list when the editor exists.
        return new EntryAttributes(
                toggles,
                ((Date) modifiedAtSpinner.getValue()).toInstant(),
                ownerField == null || ownerModel == null ? ownerModel : new EntryAttributes.Principal(ownerField.getText().trim(), ownerModel.editable()),
                groupField == null || groupModel == null ? groupModel : new EntryAttributes.Principal(groupField.getText().trim(), groupModel.editable()),
                posixPermissions,
                aclEditorPanel == null ? aclDetails : aclEditorPanel.values()
        );
    }

    /**
     * Returns THIS_ENTRY when no combo was built, that is for non-directories or without recursive
     * support, or when the selection is not a scope. With read-only permissions the combo is built
     * but never shown, so it keeps its first item, THIS_ENTRY.
     */
    public PermissionApplyScope permissionApplyScope() {
        if (permissionApplyScopeCombo == null) {
            return PermissionApplyScope.THIS_ENTRY;
        }
        Object selected = permissionApplyScopeCombo.getSelectedItem();
        return selected instanceof PermissionApplyScope scope ? scope : PermissionApplyScope.THIS_ENTRY;
    }

    /**
     * Each row method writes gridx, gridy, weightx and fill on the shared constraints, while
     * anchor and insets carry over from earlier rows. GridBagLayout copies the constraints on add,
     * so later changes don't move components already placed.
     */
    private void addPathRow(String pathDisplay, GridBagConstraints gbc, int row) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.attributes_path")), gbc);

        JTextField pathField = new JTextField(24);
        pathField.setName("attributes.path");
        pathField.setEditable(false);
        pathField.setText(pathDisplay == null ? "" : pathDisplay);
        // Caret at the start keeps the beginning of a long path visible; the tooltip shows the
        // full text and is cleared for a null or blank path.
        pathField.setCaretPosition(0);
        pathField.setToolTipText(pathDisplay == null || pathDisplay.isBlank() ? null : pathDisplay);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(pathField, gbc);
    }

    /**
     * Label in column 0 at its natural width, field in column 1 stretching horizontally; a null
     * value shows as empty text.
     */
    private JTextField addTextFieldRow(
            GridBagConstraints gbc,
            int row,
            String labelKey,
            String value,
            boolean editable,
            String fieldName
    ) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr(labelKey)), gbc);

        JTextField field = new JTextField(value == null ? "" : value);
        field.setEditable(editable);
        field.setName(fieldName);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(field, gbc);
        return field;
    }

    /**
     * Registers the checkbox and its label key so setValues and values() find them by toggle id;
     * with a duplicate id the maps keep only the later checkbox.
     */
    private void addToggleRow(GridBagConstraints gbc, int row, EntryAttributes.Toggle toggle, boolean editable) {
        JCheckBox checkBox = new JCheckBox();
        checkBox.setSelected(toggle.selected());
        checkBox.setEnabled(editable);
        checkBoxes.put(toggle.id(), checkBox);
        toggleLabelKeys.put(toggle.id(), toggle.labelKey());
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr(toggle.labelKey())), gbc);
        gbc.gridx = 1;
        add(checkBox, gbc);
    }

    /**
     * Wraps the matrix and the summary in one section in column 1, with its label at the top left.
     * It leaves anchor WEST and insets 8,4,4,8 on the shared constraints, so rows added afterwards
     * inherit those insets.
     */
    private void addPosixSection(GridBagConstraints gbc, int row, EntryAttributes values, boolean directory, boolean recursivePermissionsSupported) {
        JPanel section = new JPanel(new GridBagLayout());
        section.setOpaque(false);
        GridBagConstraints sectionGbc = new GridBagConstraints();
        sectionGbc.gridx = 0;
        sectionGbc.gridy = 0;
        sectionGbc.weightx = 1;
        sectionGbc.fill = GridBagConstraints.HORIZONTAL;
        sectionGbc.anchor = GridBagConstraints.WEST;
        sectionGbc.insets = new java.awt.Insets(0, 0, 6, 0);
        section.add(createPermissionsMainPanel(values), sectionGbc);
        // Created here but placed in the form only by addPermissionApplyRow, which the constructor
        // calls only when permissions are editable.
        permissionApplyScopeCombo = directory && recursivePermissionsSupported
                ? createPermissionApplyScopeCombo()
                : null;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new java.awt.Insets(8, 4, 4, 8);
        add(new JLabel(I18n.tr("dialog.attributes_permissions")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(8, 4, 4, 8);
        add(section, gbc);
    }

    /**
     * The matrix spans two grid rows at column 0 while the summary fills only the lower row of
     * column 1, with a 16 px top and 24 px left inset, so the summary starts below the matrix's
     * top edge.
     */
    private JPanel createPermissionsMainPanel(EntryAttributes values) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.gridheight = 2;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new java.awt.Insets(0, 0, 0, 0);
        panel.add(createPermissionsMatrixPanel(values), gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new java.awt.Insets(16, 24, 0, 0);
        panel.add(createPermissionsSummaryPanel(values), gbc);
        return panel;
    }

    /**
     * Creates the octal and symbolic fields, which setValues and values() rely on. It also sets
     * posixPermissionsEditable, which the constructor reads after addPosixSection returns.
     */
    private JPanel createPermissionsSummaryPanel(EntryAttributes values) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(0, 0, 8, 0);

        octalField = new JTextField(values.posixPermissions() == null ? "" : values.posixPermissions().octal(), 4);
        octalField.setName("attributes.permissions.octal");
        ((AbstractDocument) octalField.getDocument()).setDocumentFilter(new OctalDocumentFilter());
        symbolicField = new JTextField(values.posixPermissions() == null ? "" : values.posixPermissions().symbolic(), 9);
        symbolicField.setName("attributes.permissions.symbolic");
        // The symbolic text is only written by code, derived from the checkboxes.
        symbolicField.setEditable(false);
        posixPermissionsEditable = values.posixPermissions() == null || values.posixPermissions().editable();
        octalField.setEditable(posixPermissionsEditable);
        // Insert, remove and change events all go to updateFromOctalField, which ignores
        // incomplete values and changes made under the guard.
        octalField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateFromOctalField();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateFromOctalField();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateFromOctalField();
            }
        });
        String octalLabel = I18n.tr("dialog.attributes_permissions_octal_short");
        String symbolicLabel = I18n.tr("dialog.attributes_permissions_symbolic");
        // Both labels get the wider of the two preferred widths so the octal and symbolic fields
        // start at the same x.
        int summaryLabelWidth = Math.max(
                new JLabel(octalLabel).getPreferredSize().width,
                new JLabel(symbolicLabel).getPreferredSize().width
        );

        gbc.gridy = 0;
        panel.add(createSummaryRow(octalLabel, octalField, summaryLabelWidth), gbc);
        gbc.gridy = 1;
        gbc.insets = new java.awt.Insets(0, 0, 0, 0);
        panel.add(createSummaryRow(symbolicLabel, symbolicField, summaryLabelWidth), gbc);

        Dimension octalSize = octalField.getPreferredSize();
        Dimension symbolicSize = symbolicField.getPreferredSize();
        // Both fields get the same preferred width, 220 px or the symbolic field's own width if
        // larger, while each keeps its own height.
        int fieldWidth = Math.max(220, symbolicSize.width);
        octalField.setPreferredSize(new Dimension(fieldWidth, octalSize.height));
        symbolicField.setPreferredSize(new Dimension(fieldWidth, symbolicSize.height));
        return panel;
    }

    /**
     * Pins the label's preferred, minimum and maximum size to labelWidth; BorderLayout gives the
     * WEST component its preferred width, so the field in CENTER takes the rest. A labelWidth of
     * zero or less keeps the label's natural size.
     */
    private JPanel createSummaryRow(String label, JTextField field, int labelWidth) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        JLabel labelComponent = new JLabel(label);
        if (labelWidth > 0) {
            Dimension size = labelComponent.getPreferredSize();
            Dimension aligned = new Dimension(labelWidth, size.height);
            labelComponent.setPreferredSize(aligned);
            labelComponent.setMinimumSize(aligned);
            labelComponent.setMaximumSize(aligned);
        }
        row.add(labelComponent, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        return row;
    }

    /**
     * Lists the three scopes in this order, so THIS_ENTRY is selected at first.
     */
    private JComboBox<PermissionApplyScope> createPermissionApplyScopeCombo() {
        JComboBox<PermissionApplyScope> combo = new JComboBox<>(new PermissionApplyScope[]{
                PermissionApplyScope.THIS_ENTRY,
                PermissionApplyScope.DIRECT_CHILD_FILES,
                PermissionApplyScope.ALL_DESCENDANTS
        });
        combo.setName("attributes.permissions.applyScope");
        // Returns a fresh label with localized text for each scope and empty text for any other
        // value, including null.
        combo.setRenderer((list, value, index, isSelected, cellHasFocus) -> {
            String text = "";
            if (value == PermissionApplyScope.DIRECT_CHILD_FILES) {
                text = I18n.tr("dialog.attributes_permissions_scope_direct_files");
            } else if (value == PermissionApplyScope.ALL_DESCENDANTS) {
                text = I18n.tr("dialog.attributes_permissions_scope_all_descendants");
            } else if (value == PermissionApplyScope.THIS_ENTRY) {
                text = I18n.tr("dialog.attributes_permissions_scope_this_entry");
            }
            return new JLabel(text);
        });
        return combo;
    }

    /**
     * Wraps the combo so it keeps the preferred width set by alignSelectorWidths instead of
     * filling the column.
     */
    private void addPermissionApplyRow(GridBagConstraints gbc, int row) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.attributes_permissions_apply")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(createTrailingControlPanel(permissionApplyScopeCombo), gbc);
    }

    /**
     * Lays out a 4 by 4 grid: an empty corner, the read, write and execute headers across the top,
     * and one row each for owner, group and others. All nine checkboxes are built even if values
     * lacks their toggles, in which case they start unselected with an empty label key.
     */
    private JPanel createPermissionsMatrixPanel(EntryAttributes values) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new java.awt.Insets(2, 0, 2, 12);
        gbc.anchor = GridBagConstraints.CENTER;

        String[] rowKeys = {
                "dialog.attributes_owner",
                "dialog.attributes_group",
                "dialog.attributes_others"
        };
        String[] colKeys = {
                "dialog.attributes_read",
                "dialog.attributes_write",
                "dialog.attributes_execute"
        };
        String[][] toggleIds = {
                {"posix.ownerRead", "posix.ownerWrite", "posix.ownerExecute"},
                {"posix.groupRead", "posix.groupWrite", "posix.groupExecute"},
                {"posix.othersRead", "posix.othersWrite", "posix.othersExecute"}
        };

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(), gbc);
        for (int i = 0; i < colKeys.length; i++) {
            gbc.gridx = i + 1;
            gbc.weightx = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            panel.add(new JLabel(I18n.tr(colKeys[i]), JLabel.CENTER), gbc);
        }

        for (int rowIndex = 0; rowIndex < rowKeys.length; rowIndex++) {
            gbc.gridy = rowIndex + 1;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel(I18n.tr(rowKeys[rowIndex])), gbc);
            for (int colIndex = 0; colIndex < colKeys.length; colIndex++) {
                String toggleId = toggleIds[rowIndex][colIndex];
                EntryAttributes.Toggle toggle = findToggle(values.toggles(), toggleId);
                JCheckBox checkBox = new JCheckBox();
                checkBox.setName("attributes." + toggleId);
                checkBox.setSelected(toggle != null && toggle.selected());
                // The enabled state set here is applied again by setValues at the end of the
                // constructor, after posixPermissionsEditable has been set from these values.
                checkBox.setEnabled(posixPermissionsEditable);
                // ActionListener fires on user clicks and not on setSelected, so updates made by
                // applyOctalDigit don't reach this handler.
                checkBox.addActionListener(e -> updateFromPosixCheckboxes());
                checkBoxes.put(toggleId, checkBox);
                toggleLabelKeys.put(toggleId, toggle == null ? "" : toggle.labelKey());
                gbc.gridx = colIndex + 1;
                gbc.weightx = 0;
                gbc.anchor = GridBagConstraints.CENTER;
                panel.add(checkBox, gbc);
            }
        }

        // Glue in an extra column spanning all rows takes the spare width, keeping the checkboxes
        // packed at the left.
        gbc.gridx = colKeys.length + 1;
        gbc.gridy = 0;
        gbc.gridheight = rowKeys.length + 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new java.awt.Insets(0, 0, 0, 0);
        panel.add(Box.createHorizontalGlue(), gbc);
        return panel;
    }

    /**
     * The editor fills both directions; the anchor is reset to WEST afterwards so the
     * modified-time row is not placed at NORTHWEST.
     */
    private void addAclSection(GridBagConstraints gbc, int row, EntryAttributes.AclDetails acl) {
        aclEditorPanel = new AclEditorPanel(acl);
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(new JLabel(I18n.tr("dialog.attributes_acl")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(aclEditorPanel, gbc);
        gbc.anchor = GridBagConstraints.WEST;
    }

    private void addModifiedAtRow(GridBagConstraints gbc, int row) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.attributes_modified_at")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(createTrailingControlPanel(modifiedAtSpinner), gbc);
    }

    /**
     * Gives the spinner and the scope combo one preferred width: the larger of the two, clamped to
     * 260 to 340 px. For example a 180 px spinner and a 290 px combo both become 290; a 400 px
     * spinner alone becomes 340. Heights are kept.
     */
    private void alignSelectorWidths() {
        Dimension modifiedAtSize = modifiedAtSpinner.getPreferredSize();
        int width = modifiedAtSize.width;
        if (permissionApplyScopeCombo != null) {
            width = Math.max(width, permissionApplyScopeCombo.getPreferredSize().width);
        }
        width = Math.max(COMPACT_CONTROL_MIN_WIDTH, width);
        width = Math.min(COMPACT_CONTROL_MAX_WIDTH, width);
        modifiedAtSpinner.setPreferredSize(new Dimension(width, modifiedAtSize.height));
        if (permissionApplyScopeCombo != null) {
            Dimension scopeSize = permissionApplyScopeCombo.getPreferredSize();
            permissionApplyScopeCombo.setPreferredSize(new Dimension(width, scopeSize.height));
        }
    }

    /**
     * The control sits at its preferred size in column 0 and glue with weight 1 absorbs the rest,
     * so it doesn't stretch across the form.
     */
    private JPanel createTrailingControlPanel(java.awt.Component control) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(control, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createHorizontalGlue(), gbc);
        return panel;
    }

    /**
     * Skips changes made under the guard and incomplete text such as "7" or "75", so the
     * checkboxes change only once three digits are present; the filter guarantees those digits are
     * 0 to 7.
     */
    private void updateFromOctalField() {
        if (syncingPosixControls || octalField == null) {
            return;
        }
        String text = octalField.getText() == null ? "" : octalField.getText().trim();
        if (text.length() != 3) {
            return;
        }
        applyOctalToPosixCheckboxes(text);
    }

    /**
     * Handles user clicks in the matrix by rewriting the octal and symbolic text under the guard,
     * so the octal document listener doesn't reapply the same bits. For example checking group
     * write on 755 gives 775 and rwxrwxr-x.
     */
    private void updateFromPosixCheckboxes() {
        if (syncingPosixControls || octalField == null) {
            return;
        }
        syncingPosixControls = true;
        try {
            octalField.setText(currentOctalPermissions());
            symbolicField.setText(currentSymbolicPermissions());
        } finally {
            syncingPosixControls = false;
        }
    }

    /**
     * Sets all nine checkboxes from a three-digit string and refreshes the symbolic text, with the
     * guard held so the changes don't re-enter the listeners. Any length other than three is
     * ignored.
     */
    private void applyOctalToPosixCheckboxes(String octal) {
        if (octal == null || octal.length() != 3) {
            return;
        }
        syncingPosixControls = true;
        try {
            applyOctalDigit(octal.charAt(0), "posix.ownerRead", "posix.ownerWrite", "posix.ownerExecute");
            applyOctalDigit(octal.charAt(1), "posix.groupRead", "posix.groupWrite", "posix.groupExecute");
            applyOctalDigit(octal.charAt(2), "posix.othersRead", "posix.othersWrite", "posix.othersExecute");
            symbolicField.setText(currentSymbolicPermissions());
        } finally {
            syncingPosixControls = false;
        }
    }

    /**
     * Turns one character into its numeric value and tests bits 4, 2 and 1; for example '5' gives
     * read and execute without write. Callers pass text from the octal field, whose filter admits
     * only 0 to 7.
     */
    private void applyOctalDigit(char digit, String readId, String writeId, String executeId) {
        int value = digit - '0';
        setSelected(readId, (value & 4) != 0);
        setSelected(writeId, (value & 2) != 0);
        setSelected(executeId, (value & 1) != 0);
    }

    /**
     * Ids with no checkbox are ignored.
     */
    private void setSelected(String id, boolean selected) {
        javax.swing.AbstractButton button = checkBoxes.get(id);
        if (button != null) {
            button.setSelected(selected);
        }
    }

    /**
     * One digit per class, owner first; for example owner read and write, group read and nothing
     * for others give 640.
     */
    private String currentOctalPermissions() {
        return permissionDigit("posix.ownerRead", "posix.ownerWrite", "posix.ownerExecute")
                + permissionDigit("posix.groupRead", "posix.groupWrite", "posix.groupExecute")
                + permissionDigit("posix.othersRead", "posix.othersWrite", "posix.othersExecute");
    }

    /**
     * Adds 4 for read, 2 for write and 1 for execute, so read plus execute gives 5; a missing
     * checkbox counts as cleared.
     */
    private String permissionDigit(String readId, String writeId, String executeId) {
        int value = 0;
        if (selected(readId)) {
            value += 4;
        }
        if (selected(writeId)) {
            value += 2;
        }
        if (selected(executeId)) {
            value += 1;
        }
        return Integer.toString(value);
    }

    /**
     * Nine characters in rwx order per class with '-' for each cleared bit; 640 gives rw-r-----.
     */
    private String currentSymbolicPermissions() {
        return permissionChar("posix.ownerRead", 'r') + permissionChar("posix.ownerWrite", 'w') + permissionChar("posix.ownerExecute", 'x')
                + permissionChar("posix.groupRead", 'r') + permissionChar("posix.groupWrite", 'w') + permissionChar("posix.groupExecute", 'x')
                + permissionChar("posix.othersRead", 'r') + permissionChar("posix.othersWrite", 'w') + permissionChar("posix.othersExecute", 'x');
    }

    private String permissionChar(String id, char value) {
        return selected(id) ? Character.toString(value) : "-";
    }

    private boolean selected(String id) {
        JCheckBox checkBox = checkBoxes.get(id);
        return checkBox != null && checkBox.isSelected();
    }

    /**
     * Returns the first non-null toggle with the id, or null when the list is null or holds none.
     */
    private static EntryAttributes.Toggle findToggle(List<EntryAttributes.Toggle> toggles, String id) {
        if (toggles == null) {
            return null;
        }
        return toggles.stream()
                .filter(toggle -> toggle != null && id.equals(toggle.id()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The "posix." prefix decides whether a toggle goes into the matrix or gets its own row; a
     * null id is not POSIX.
     */
    private static boolean isPosixToggle(String id) {
        return id != null && id.startsWith("posix.");
    }

    /**
     * Keeps the octal text to at most three characters from 0 to 7 by building the text that would
     * result and applying the edit only when it qualifies; a rejected edit is dropped without
     * notice. With "75", typing 5 at the end gives "755" and is accepted, while typing 8, or any
     * fourth digit, is refused.
     */
    private static final class OctalDocumentFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            // Inserts go through replace with a zero-length range so one check covers both kinds
            // of edit.
            replace(fb, offset, 0, string, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            String replacement = text == null ? "" : text;
            String current = fb.getDocument().getText(0, fb.getDocument().getLength());
            // Splices the replacement into the current text at offset, dropping the replaced
            // length, so the result can be tested before it is committed.
            String candidate = current.substring(0, offset) + replacement + current.substring(offset + length);
            if (candidate.length() <= 3 && candidate.chars().allMatch(ch -> ch >= '0' && ch <= '7')) {
                super.replace(fb, offset, length, replacement, attrs);
            }
        }
    }

    /**
     * Localized label per entry type, used in list summaries and in the type combo.
     */
    private static String aclTypeLabel(AclEntryType type) {
        return switch (type) {
            case ALLOW -> I18n.tr("dialog.attributes_acl_type_allow");
            case DENY -> I18n.tr("dialog.attributes_acl_type_deny");
            case AUDIT -> I18n.tr("dialog.attributes_acl_type_audit");
            case ALARM -> I18n.tr("dialog.attributes_acl_type_alarm");
        };
    }

    /**
     * Localized label per permission, used for the checkbox texts in the entry form.
     */
    private static String aclPermissionLabel(AclEntryPermission permission) {
        return switch (permission) {
            case READ_DATA -> I18n.tr("dialog.attributes_acl_permission_read_data");
            case WRITE_DATA -> I18n.tr("dialog.attributes_acl_permission_write_data");
            case APPEND_DATA -> I18n.tr("dialog.attributes_acl_permission_append_data");
            case READ_NAMED_ATTRS -> I18n.tr("dialog.attributes_acl_permission_read_named_attrs");
            case WRITE_NAMED_ATTRS -> I18n.tr("dialog.attributes_acl_permission_write_named_attrs");
            case EXECUTE -> I18n.tr("dialog.attributes_acl_permission_execute");
            case DELETE_CHILD -> I18n.tr("dialog.attributes_acl_permission_delete_child");
            case READ_ATTRIBUTES -> I18n.tr("dialog.attributes_acl_permission_read_attributes");
            case WRITE_ATTRIBUTES -> I18n.tr("dialog.attributes_acl_permission_write_attributes");
            case DELETE -> I18n.tr("dialog.attributes_acl_permission_delete");
            case READ_ACL -> I18n.tr("dialog.attributes_acl_permission_read_acl");
            case WRITE_ACL -> I18n.tr("dialog.attributes_acl_permission_write_acl");
            case WRITE_OWNER -> I18n.tr("dialog.attributes_acl_permission_write_owner");
            case SYNCHRONIZE -> I18n.tr("dialog.attributes_acl_permission_synchronize");
        };
    }

    private static String aclFlagLabel(AclEntryFlag flag) {
        return switch (flag) {
            case FILE_INHERIT -> I18n.tr("dialog.attributes_acl_flag_file_inherit");
            case DIRECTORY_INHERIT -> I18n.tr("dialog.attributes_acl_flag_directory_inherit");
            case NO_PROPAGATE_INHERIT -> I18n.tr("dialog.attributes_acl_flag_no_propagate_inherit");
            case INHERIT_ONLY -> I18n.tr("dialog.attributes_acl_flag_inherit_only");
        };
    }

    /**
     * Builds the two-line HTML text of an ACL list cell: the bold type label and the principal,
     * with a group marker for groups, then a permission count and, only when there are any, a flag
     * count. Counts include the extra permission and flag strings, so READ_DATA, EXECUTE and one
     * extra string give a count of 3.
     */
    private static String aclEntrySummary(EntryAttributes.AclEntryData entry) {
        String principal = entry.principal();
        if (entry.group()) {
            principal += " (" + I18n.tr("dialog.attributes_acl_group_short") + ")";
        }
        List<String> permissionLabels = new ArrayList<>();
        permissionLabels.addAll(labels(entry.permissions(), FileAttributesEditorPanel::aclPermissionLabel));
        permissionLabels.addAll(entry.extraPermissions());

        List<String> flagLabels = new ArrayList<>();
        flagLabels.addAll(labels(entry.flags(), FileAttributesEditorPanel::aclFlagLabel));
        flagLabels.addAll(entry.extraFlags());

        List<String> meta = new ArrayList<>();
        meta.add(I18n.tr("dialog.attributes_acl_summary_permissions", permissionLabels.size()));
        if (!flagLabels.isEmpty()) {
            meta.add(I18n.tr("dialog.attributes_acl_summary_flags", flagLabels.size()));
        }
        return "<html><b>" + aclTypeLabel(entry.type()) + "</b>  " + principal + "<br>" + String.join(" | ", meta) + "</html>";
    }

    /**
     * Maps each enum value through the labeler in the set's iteration order; a null or empty set
     * gives an empty immutable list.
     */
    private static <E extends Enum<E>> List<String> labels(Set<E> values, Function<E, String> labeler) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<String> labels = new ArrayList<>();
        for (E value : values) {
            labels.add(labeler.apply(value));
        }
        return labels;
    }

    /**
     * Package-level access to the same immutable list the entry form uses.
     */
    static List<AclEntryPermission> aclPermissionOrderForPlatform() {
        return ACL_PERMISSION_ORDER;
    }

    /**
     * Lists permissions in a fixed display order and adds SYNCHRONIZE except on macOS, giving 13
     * or 14 entries; List.copyOf makes the result immutable.
     */
    private static List<AclEntryPermission> createAclPermissionOrder() {
        List<AclEntryPermission> permissions = new ArrayList<>(List.of(
                AclEntryPermission.READ_DATA,
                AclEntryPermission.WRITE_DATA,
                AclEntryPermission.APPEND_DATA,
                AclEntryPermission.READ_NAMED_ATTRS,
                AclEntryPermission.WRITE_NAMED_ATTRS,
                AclEntryPermission.EXECUTE,
                AclEntryPermission.DELETE_CHILD,
                AclEntryPermission.READ_ATTRIBUTES,
                AclEntryPermission.WRITE_ATTRIBUTES,
                AclEntryPermission.DELETE,
                AclEntryPermission.READ_ACL,
                AclEntryPermission.WRITE_ACL,
                AclEntryPermission.WRITE_OWNER
        ));
        if (!PlatformSupport.isMacOs()) {
            permissions.add(AclEntryPermission.SYNCHRONIZE);
        }
        return List.copyOf(permissions);
    }

    /**
     * Shows the ACL as a single-selection list of summaries backed by its own list model, and when
     * the ACL is editable adds buttons to add, edit, remove and reorder entries; values() returns
     * the entries in their current order.
     */
    private static final class AclEditorPanel extends JPanel {
        private final DefaultListModel<EntryAttributes.AclEntryData> model = new DefaultListModel<>();
        private final JList<EntryAttributes.AclEntryData> list = new JList<>(model);
        private final boolean editable;
        private final JButton editButton = new JButton(I18n.tr("dialog.attributes_acl_edit"));
        private final JButton removeButton = new JButton(I18n.tr("dialog.attributes_acl_remove"));
        private final JButton upButton = new JButton(I18n.tr("dialog.attributes_acl_up"));
        private final JButton downButton = new JButton(I18n.tr("dialog.attributes_acl_down"));
        /**
         * Names offered in the entry form's principal combo; replaced by each setAclDetails call.
         */
        private java.util.List<EntryAttributes.PrincipalCandidate> principalCandidates = java.util.List.of();

        private AclEditorPanel(EntryAttributes.AclDetails aclDetails) {
            super(new BorderLayout(0, 8));
            setOpaque(false);
            // A null or read-only ACL disables editing, and then no buttons are built at all.
            this.editable = aclDetails != null && aclDetails.editable();
            list.setName("attributes.acl");
            list.setFixedCellWidth(ACL_LIST_FIXED_WIDTH);
            // Shows between 3 and 6 rows following the entry count: 1 entry gives 3 rows, 5 give
            // 5, 10 give 6.
            list.setVisibleRowCount(Math.max(3, Math.min(6, aclDetails == null ? 3 : Math.max(3, aclDetails.entries().size()))));
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public java.awt.Component getListCellRendererComponent(
                        JList<?> list,
                        Object value,
                        int index,
                        boolean isSelected,
                        boolean cellHasFocus
                ) {
                    // The superclass call supplies selection and focus colors; only the text is
                    // replaced by the HTML summary.
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof EntryAttributes.AclEntryData entry) {
                        label.setText(aclEntrySummary(entry));
                    }
                    label.setToolTipText(null);
                    label.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 6, 4, 6));
                    return label;
                }
            });
            JScrollPane scrollPane = new JScrollPane(list);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            Dimension preferredSize = scrollPane.getPreferredSize();
            scrollPane.setPreferredSize(new Dimension(ACL_LIST_FIXED_WIDTH, preferredSize.height));
            add(scrollPane, BorderLayout.CENTER);
            setAclDetails(aclDetails);

            if (editable) {
                JButton addButton = new JButton(I18n.tr("dialog.attributes_acl_add"));
                addButton.setName("attributes.acl.add");
                editButton.setName("attributes.acl.edit");
                removeButton.setName("attributes.acl.remove");
                upButton.setName("attributes.acl.up");
                downButton.setName("attributes.acl.down");
                addButton.addActionListener(e -> addEntry());
                editButton.addActionListener(e -> editSelectedEntry());
                removeButton.addActionListener(e -> removeSelectedEntry());
                upButton.addActionListener(e -> moveSelection(-1));
                downButton.addActionListener(e -> moveSelection(1));
                // Selection changes drive the enabled state of edit, remove, up and down.
                list.addListSelectionListener(e -> refreshButtons());

                JPanel buttons = new JPanel(new GridBagLayout());
                buttons.setOpaque(false);
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.insets = new java.awt.Insets(0, 0, 6, 0);
                buttons.add(addButton, gbc);
                gbc.gridy++;
                buttons.add(editButton, gbc);
                gbc.gridy++;
                buttons.add(removeButton, gbc);
                gbc.gridy++;
                buttons.add(upButton, gbc);
                gbc.gridy++;
                gbc.insets = new java.awt.Insets(0, 0, 0, 0);
                buttons.add(downButton, gbc);
                add(buttons, BorderLayout.EAST);
                refreshButtons();
            }
        }

        /**
         * Replaces all entries and candidates and selects the first entry when any exist; a null
         * ACL clears the list.
         */
        private void setAclDetails(EntryAttributes.AclDetails aclDetails) {
            model.clear();
            principalCandidates = aclDetails == null ? java.util.List.of() : aclDetails.principalCandidates();
            if (aclDetails != null) {
                for (EntryAttributes.AclEntryData entry : aclDetails.entries()) {
                    model.addElement(entry);
                }
            }
            if (!model.isEmpty()) {
                list.setSelectedIndex(0);
            }
            refreshButtons();
        }

        /**
         * Copies the entries in the list's current order, keeping the original editable flag and
         * candidates.
         */
        private EntryAttributes.AclDetails values() {
            java.util.List<EntryAttributes.AclEntryData> entries = new java.util.ArrayList<>();
            for (int i = 0; i < model.size(); i++) {
                entries.add(model.get(i));
            }
            return new EntryAttributes.AclDetails(entries, editable, principalCandidates);
        }

        /**
         * A null result means the form was cancelled; a new entry goes to the end and becomes
         * selected.
         */
        private void addEntry() {
            EntryAttributes.AclEntryData entry = AclEntryEditorPanel.show(this, null, principalCandidates);
            if (entry == null) {
                return;
            }
            model.addElement(entry);
            list.setSelectedIndex(model.size() - 1);
        }

        /**
         * Does nothing without a selection; an edited entry replaces the old one in place and
         * stays selected.
         */
        private void editSelectedEntry() {
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            EntryAttributes.AclEntryData entry = AclEntryEditorPanel.show(this, model.get(index), principalCandidates);
            if (entry == null) {
                return;
            }
            model.set(index, entry);
            list.setSelectedIndex(index);
        }

        /**
         * Selection moves to the entry that took the removed one's place, or to the new last
         * entry; removing index 2 of 3 selects index 1.
         */
        private void removeSelectedEntry() {
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            model.remove(index);
            if (!model.isEmpty()) {
                list.setSelectedIndex(Math.min(index, model.size() - 1));
            }
        }

        /**
         * Swaps the selected entry with its neighbour by removing it and inserting it at index
         * plus delta; moves past either end are ignored. With four entries, moving index 1 down
         * removes it and reinserts it at 2, after the entry that was at 2.
         */
        private void moveSelection(int delta) {
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            int target = index + delta;
            if (target < 0 || target >= model.size()) {
                return;
            }
            EntryAttributes.AclEntryData entry = model.get(index);
            model.remove(index);
            model.add(target, entry);
            list.setSelectedIndex(target);
        }

        /**
         * Up is off on the first entry and down on the last; a read-only list has no buttons to
         * update.
         */
        private void refreshButtons() {
            if (!editable) {
                return;
            }
            int index = list.getSelectedIndex();
            boolean hasSelection = index >= 0;
            editButton.setEnabled(hasSelection);
            removeButton.setEnabled(hasSelection);
            upButton.setEnabled(hasSelection && index > 0);
            downButton.setEnabled(hasSelection && index < model.size() - 1);
        }
    }

    /**
     * Form for one ACL entry: principal combo that also takes free text, group checkbox, type
     * combo, and two-column checkbox grids for permissions and flags. Extra permission and flag
     * strings of the entry are not shown but are carried into the result unchanged.
     */
    private static final class AclEntryEditorPanel extends JPanel {
        private final JComboBox<EntryAttributes.PrincipalCandidate> principalCombo = new JComboBox<>();
        private final JCheckBox groupCheck = new JCheckBox(I18n.tr("dialog.attributes_acl_group"));
        /**
         * Starts with every type; setEntry replaces its model.
         */
        private final JComboBox<AclEntryType> typeCombo = new JComboBox<>(AclEntryType.values());
        /**
         * One checkbox per permission and per flag, filled by createCheckGrid; EnumMap iteration
         * follows enum declaration order.
         */
        private final Map<AclEntryPermission, JCheckBox> permissionBoxes = new EnumMap<>(AclEntryPermission.class);
        private final Map<AclEntryFlag, JCheckBox> flagBoxes = new EnumMap<>(AclEntryFlag.class);
        /**
         * Extra strings of the entry being edited, empty for a new entry.
         */
        private java.util.List<String> extraPermissions = java.util.List.of();
        private java.util.List<String> extraFlags = java.util.List.of();

        private AclEntryEditorPanel(
                EntryAttributes.AclEntryData initial,
                java.util.List<EntryAttributes.PrincipalCandidate> principalCandidates
        ) {
            super(new GridBagLayout());
            setOpaque(false);
            // Shows each type by its localized label.
            typeCombo.setRenderer((list, value, index, isSelected, cellHasFocus) -> new JLabel(value == null ? "" : aclTypeLabel(value)));
            // Editable so a principal not in the candidate list can be typed.
            principalCombo.setEditable(true);
            principalCombo.setEditor(new PrincipalCandidateComboBoxEditor());
            principalCombo.setName("attributes.acl.principal");
            principalCombo.setModel(new DefaultComboBoxModel<>(
                    principalCandidates == null
                            ? new EntryAttributes.PrincipalCandidate[0]
                            : principalCandidates.toArray(EntryAttributes.PrincipalCandidate[]::new)
            ));
            principalCombo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public java.awt.Component getListCellRendererComponent(
                        JList<?> list,
                        Object value,
                        int index,
                        boolean isSelected,
                        boolean cellHasFocus
                ) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof EntryAttributes.PrincipalCandidate candidate) {
                        label.setText(candidate.group()
                                ? candidate.value() + " (" + I18n.tr("dialog.attributes_acl_group").toLowerCase(java.util.Locale.ROOT) + ")"
                                : candidate.value());
                    }
                    return label;
                }
            });
            // Picking a candidate copies its group flag and puts its plain value in the editor;
            // typed text yields a String, not a candidate, so the group checkbox is left as the
            // user set it.
            principalCombo.addActionListener(e -> {
                Object selectedItem = principalCombo.getSelectedItem();
                if (selectedItem instanceof EntryAttributes.PrincipalCandidate candidate) {
                    groupCheck.setSelected(candidate.group());
                    setPrincipalText(candidate.value());
                }
            });
            // The widest first-column label across both grids, so the permission and flag grids
            // share one first-column width and their second columns line up.
            int aclGridFirstColumnWidth = Math.max(
                    firstColumnPreferredWidth(ACL_PERMISSION_ORDER, FileAttributesEditorPanel::aclPermissionLabel),
                    firstColumnPreferredWidth(ACL_FLAG_ORDER, FileAttributesEditorPanel::aclFlagLabel)
            );

            // Rows are principal, group checkbox under it, type, permissions grid and flags grid,
            // with labels in column 0 and controls in column 1.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new java.awt.Insets(4, 4, 4, 8);
            add(new JLabel(I18n.tr("dialog.attributes_acl_principal")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(principalCombo, gbc);

            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            add(groupCheck, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            add(new JLabel(I18n.tr("dialog.attributes_acl_type")), gbc);
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(typeCombo, gbc);

            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            add(new JLabel(I18n.tr("dialog.attributes_acl_permissions")), gbc);
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.NONE;
            add(createCheckGrid(ACL_PERMISSION_ORDER, permissionBoxes, FileAttributesEditorPanel::aclPermissionLabel, aclGridFirstColumnWidth), gbc);

            gbc.gridx = 0;
            gbc.gridy = 4;
            add(new JLabel(I18n.tr("dialog.attributes_acl_flags")), gbc);
            gbc.gridx = 1;
            add(createCheckGrid(ACL_FLAG_ORDER, flagBoxes, FileAttributesEditorPanel::aclFlagLabel, aclGridFirstColumnWidth), gbc);
            // Runs last because it selects combo items and sets checkboxes built above.
            setEntry(initial);
        }

        /**
         * Reads the editor text rather than the selected item, so typed text counts; the result is
         * trimmed and never null.
         */
        private String principalText() {
            Object editorItem = principalCombo.getEditor().getItem();
            return editorItem == null ? "" : editorItem.toString().trim();
        }

        private void setPrincipalText(String value) {
            principalCombo.getEditor().setItem(value == null ? "" : value);
        }

        /**
         * A candidate shows as its plain value; anything else uses its toString, and null becomes
         * empty text.
         */
        private static String principalEditorText(Object value) {
            if (value instanceof EntryAttributes.PrincipalCandidate candidate) {
                return candidate.value();
            }
            return value == null ? "" : value.toString();
        }

        /**
         * Keeps the editor holding plain text, so a chosen candidate appears as its value and
         * getItem returns a String.
         */
        private static final class PrincipalCandidateComboBoxEditor extends javax.swing.plaf.basic.BasicComboBoxEditor {
            @Override
            public void setItem(Object item) {
                super.setItem(principalEditorText(item));
            }

            @Override
            public Object getItem() {
                return principalEditorText(super.getItem());
            }
        }

        /**
         * Places checkboxes two per row in list order: index i goes to column i % 2, row i / 2, so
         * 14 permissions fill rows 0 to 6. A horizontal strut of firstColumnWidth in the first
         * free row under column 0 keeps that column at least that wide.
         */
        private <E extends Enum<E>> JPanel createCheckGrid(
                List<E> order,
                Map<E, JCheckBox> boxes,
                Function<E, String> labeler,
                int firstColumnWidth
        ) {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new java.awt.Insets(0, 0, 4, 12);
            int index = 0;
            for (E value : order) {
                JCheckBox box = new JCheckBox(labeler.apply(value));
                box.setOpaque(false);
                boxes.put(value, box);
                gbc.gridx = index % 2;
                gbc.gridy = index / 2;
                panel.add(box, gbc);
                index++;
            }
            if (firstColumnWidth > 0) {
                GridBagConstraints spacerConstraints = new GridBagConstraints();
                spacerConstraints.gridx = 0;
                // First row past the boxes, (size + 1) / 2 and at least 1; for example 7 for 13 or
                // 14 items and 2 for four flags.
                spacerConstraints.gridy = Math.max(1, (order.size() + 1) / 2);
                spacerConstraints.anchor = GridBagConstraints.WEST;
                spacerConstraints.insets = new java.awt.Insets(0, 0, 0, 12);
                panel.add(Box.createHorizontalStrut(firstColumnWidth), spacerConstraints);
            }
            return panel;
        }

        /**
         * Measures only the even-index items, the ones createCheckGrid puts in column 0, each in a
         * throwaway checkbox.
         */
        private <E extends Enum<E>> int firstColumnPreferredWidth(List<E> order, Function<E, String> labeler) {
            int width = 0;
            for (int index = 0; index < order.size(); index += 2) {
                JCheckBox checkBox = new JCheckBox(labeler.apply(order.get(index)));
                width = Math.max(width, checkBox.getPreferredSize().width);
            }
            return width;
        }

        /**
         * The type choices are narrowed to ALLOW and DENY, plus the entry's own type when it is
         * another one. A null entry selects ALLOW with an empty principal. The boxes start
         * unselected because each dialog builds a new panel.
         */
        private void setEntry(EntryAttributes.AclEntryData entry) {
            typeCombo.setModel(new DefaultComboBoxModel<>(new AclEntryType[]{AclEntryType.ALLOW, AclEntryType.DENY}));
            if (entry == null) {
                typeCombo.setSelectedItem(AclEntryType.ALLOW);
                setPrincipalText("");
                return;
            }
            // Looks for a candidate with the same group flag and exact value; selecting it fires
            // the combo's action listener, which sets the group box and the editor text.
            EntryAttributes.PrincipalCandidate matchingCandidate = null;
            javax.swing.ComboBoxModel<EntryAttributes.PrincipalCandidate> principalModel = principalCombo.getModel();
            for (int i = 0; i < principalModel.getSize(); i++) {
                EntryAttributes.PrincipalCandidate candidate = principalModel.getElementAt(i);
                if (candidate != null && candidate.group() == entry.group() && candidate.value().equals(entry.principal())) {
                    matchingCandidate = candidate;
                    break;
                }
            }
            if (matchingCandidate != null) {
                principalCombo.setSelectedItem(matchingCandidate);
            } else {
                // With no matching candidate the principal text goes straight into the editor.
                setPrincipalText(entry.principal());
            }
            groupCheck.setSelected(entry.group());
            // The cast holds because setEntry installed a DefaultComboBoxModel above.
            DefaultComboBoxModel<AclEntryType> typeModel = (DefaultComboBoxModel<AclEntryType>) typeCombo.getModel();
            // AUDIT or ALARM entries get their type appended so it can be shown and kept.
            if (entry.type() != null && typeModel.getIndexOf(entry.type()) < 0) {
                typeModel.addElement(entry.type());
            }
            typeCombo.setSelectedItem(entry.type());
            // Kept so value() returns them unchanged.
            extraPermissions = entry.extraPermissions();
            extraFlags = entry.extraFlags();
            // Permissions or flags with no checkbox here, such as SYNCHRONIZE on macOS, are
            // skipped, and value() builds its sets only from the checkboxes.
            for (AclEntryPermission permission : entry.permissions()) {
                JCheckBox checkBox = permissionBoxes.get(permission);
                if (checkBox != null) {
                    checkBox.setSelected(true);
                }
            }
            for (AclEntryFlag flag : entry.flags()) {
                JCheckBox checkBox = flagBoxes.get(flag);
                if (checkBox != null) {
                    checkBox.setSelected(true);
                }
            }
        }

        /**
         * A blank principal throws an IllegalArgumentException with a localized message, which the
         * OK handler shows while keeping the dialog open. The sets follow the EnumMap order of the
         * checkboxes, and a missing type falls back to ALLOW.
         */
        private EntryAttributes.AclEntryData value() {
            String principal = principalText();
            if (principal.isBlank()) {
                throw new IllegalArgumentException(I18n.tr("error.attribute_acl_principal"));
            }
            Set<AclEntryPermission> permissions = EnumSet.noneOf(AclEntryPermission.class);
            for (Map.Entry<AclEntryPermission, JCheckBox> entry : permissionBoxes.entrySet()) {
                if (entry.getValue().isSelected()) {
                    permissions.add(entry.getKey());
                }
            }
            Set<AclEntryFlag> flags = EnumSet.noneOf(AclEntryFlag.class);
            for (Map.Entry<AclEntryFlag, JCheckBox> entry : flagBoxes.entrySet()) {
                if (entry.getValue().isSelected()) {
                    flags.add(entry.getKey());
                }
            }
            AclEntryType type = (AclEntryType) typeCombo.getSelectedItem();
            return new EntryAttributes.AclEntryData(
                    principal,
                    groupCheck.isSelected(),
                    type == null ? AclEntryType.ALLOW : type,
                    permissions,
                    flags,
                    extraPermissions,
                    extraFlags
            );
        }

        /**
         * Opens the form in a document-modal dialog and returns the new entry, or null when it is
         * cancelled, escaped or closed. setVisible blocks until the dialog is disposed, after
         * which the result holder is read.
         */
        private static EntryAttributes.AclEntryData show(
                Component parent,
                EntryAttributes.AclEntryData initial,
                java.util.List<EntryAttributes.PrincipalCandidate> principalCandidates
        ) {
            AclEntryEditorPanel panel = new AclEntryEditorPanel(initial, principalCandidates);
            Window owner = DialogUi.resolveOwner(parent);
            String title = I18n.tr(initial == null ? "dialog.attributes_acl_add_title" : "dialog.attributes_acl_edit_title");
            // Document modality blocks input to the owner's window tree while this dialog is open.
            JDialog dialog = owner == null
                    ? new JDialog((Window) null, title, Dialog.ModalityType.DOCUMENT_MODAL)
                    : new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // A holder the listener lambdas can write; it stays null when the window is closed
            // through its frame.
            java.util.concurrent.atomic.AtomicReference<EntryAttributes.AclEntryData> result = new java.util.concurrent.atomic.AtomicReference<>();

            JButton okButton = new JButton(I18n.tr("button.ok"));
            okButton.addActionListener(e -> {
                try {
                    // value() runs before dispose, so a validation failure leaves the dialog open
                    // with an error message.
                    result.set(panel.value());
                    dialog.dispose();
                } catch (IllegalArgumentException ex) {
                    DialogUi.showMessageDialog(dialog, ex.getMessage(), I18n.tr("dialog.attributes_error"), javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            });

            JButton cancelButton = new JButton(I18n.tr("button.cancel"));
            // Cancel and Escape both leave a null result.
            cancelButton.addActionListener(e -> {
                result.set(null);
                dialog.dispose();
            });

            dialog.setContentPane(DialogUi.contentPanel(null, panel, DialogUi.buttonRow(cancelButton, okButton)));
            DialogUi.applyDialogChrome(dialog);
            DialogUi.registerCloseOnEscape(dialog, () -> {
                result.set(null);
                dialog.dispose();
            });
            // Initial focus goes to the principal combo.
            FocusSupport.installDialogFocus(dialog, () -> panel.principalCombo);
            // Enter triggers OK.
            dialog.getRootPane().setDefaultButton(okButton);
            // Pack first so placement and screen fitting use the real size.
            dialog.pack();
            // Without an owner window the dialog is centred on the parent component.
            dialog.setLocationRelativeTo(owner == null ? parent : owner);
            DialogUi.fitToScreen(dialog);
            dialog.setVisible(true);
            return result.get();
        }
    }

    /**
     * Starting constraints for the outer form; its 4,4,4,8 insets and WEST anchor carry into each
     * row until the permissions section changes them.
     */
    private static GridBagConstraints baseConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(4, 4, 4, 8);
        return gbc;
    }
}
