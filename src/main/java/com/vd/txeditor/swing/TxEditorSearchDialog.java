/*
 * A Find or Replace dialog builds one SearchRequest per button click from the text fields and the
 * four option boxes, then hands it to the editor's findNext, replaceNext or replaceAll. The
 * replaceMode flag, fixed at construction, decides both the title and whether the replacement row
 * and the two replace buttons exist. The dialog is modeless, so the editor stays usable while it
 * is open, and each showFor call creates a new dialog. Results and regex syntax errors are
 * reported in the status label, and the dialog stays open after every action until Close is
 * pressed.
 */
package com.vd.txeditor.swing;

import com.vd.txeditor.TxEditorMessages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.function.Supplier;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Package-private Find/Replace dialog for the editor component.
 */
final class TxEditorSearchDialog extends JDialog {
  private final TxTextEditorComponent editor;
  private final boolean replaceMode;
  private final JTextField searchField = new JTextField(32);
  private final JTextField replaceField = new JTextField(32);
  private final JCheckBox matchCaseCheckBox = new JCheckBox();
  private final JCheckBox wholeWordCheckBox = new JCheckBox();
  private final JCheckBox regexCheckBox = new JCheckBox();
  private final JCheckBox wrapCheckBox = new JCheckBox();
  /**
   * The single space reserves the status row's height during pack(), so later messages do not
   * change the layout.
   */
  private final JLabel statusLabel = new JLabel(" ");
  /**
   * Kept as a field, unlike the other buttons, because configure() makes it the root pane's
   * default button, so Enter triggers Find Next.
   */
  private final JButton findButton = new JButton();

  private TxEditorSearchDialog(Component parent, TxTextEditorComponent editor, boolean replaceMode) {
    super(
        ownerOf(parent),
        TxEditorMessages.tr(replaceMode ? "txeditor.replace.title" : "txeditor.find.title"),
        ModalityType.MODELESS);
    this.editor = editor;
    this.replaceMode = replaceMode;
    configure();
  }

  static void showFor(Component parent, TxTextEditorComponent editor, boolean replaceMode) {
    if (editor == null) {
      return;
    }
    TxEditorSearchDialog dialog = new TxEditorSearchDialog(parent, editor, replaceMode);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  private void configure() {
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    JPanel content = new JPanel(new BorderLayout(8, 8));
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    content.add(formPanel(), BorderLayout.CENTER);
    content.add(buttonPanel(), BorderLayout.SOUTH);
    setContentPane(content);

    TxEditorDialogSupport.customize(this);
    TxEditorDialogSupport.registerCloseOnEscape(this);
    getRootPane().setDefaultButton(findButton);
    pack();

    String selected = editor.selectedText();
    // Pre-fills the query only from a non-blank selection on a single line, since the search field
    // is a one-line JTextField; this also relies on selectedText() never returning null.
    if (!selected.isBlank() && !selected.contains("\n") && !selected.contains("\r")) {
      searchField.setText(selected);
    }
    // Wrap-around starts switched on; the other three options start off.
    wrapCheckBox.setSelected(true);
    SwingUtilities.invokeLater(
        () -> {
          // Deferred until the dialog is showing so that focus and the select-all take effect;
          // with the text selected, typing replaces any pre-filled query.
          searchField.requestFocusInWindow();
          searchField.selectAll();
        });
  }

  private JPanel formPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(3, 3, 3, 3);
    gbc.anchor = GridBagConstraints.WEST;

    // One GridBagConstraints is reused for every row; each add stores a copy, so fill and weightx
    // must be reset wherever a row differs. In find mode the option boxes fill rows 1 to 4 and the
    // status row 5; replace mode inserts the replacement row at 1 and shifts them to 2 to 6.
    gbc.gridy = 0;
    gbc.gridx = 0;
    panel.add(new JLabel(TxEditorMessages.tr(replaceMode ? "txeditor.replace.query" : "txeditor.find.query")), gbc);

    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1d;
    panel.add(searchField, gbc);

    if (replaceMode) {
      gbc.gridy++;
      gbc.gridx = 0;
      // Resetting to no fill and zero weight keeps the label at its preferred width, so only
      // column 1 grows when the dialog widens.
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0d;
      panel.add(new JLabel(TxEditorMessages.tr("txeditor.replace.with")), gbc);

      gbc.gridx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1d;
      panel.add(replaceField, gbc);
    }

    matchCaseCheckBox.setText(TxEditorMessages.tr("txeditor.option.match_case"));
    wholeWordCheckBox.setText(TxEditorMessages.tr("txeditor.option.whole_word"));
    regexCheckBox.setText(TxEditorMessages.tr("txeditor.option.regex"));
    wrapCheckBox.setText(TxEditorMessages.tr("txeditor.option.wrap"));

    gbc.gridy++;
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0d;
    panel.add(matchCaseCheckBox, gbc);
    gbc.gridy++;
    panel.add(wholeWordCheckBox, gbc);
    gbc.gridy++;
    panel.add(regexCheckBox, gbc);
    gbc.gridy++;
    panel.add(wrapCheckBox, gbc);
    gbc.gridy++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel.add(statusLabel, gbc);
    return panel;
  }

  private JPanel buttonPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    findButton.setText(TxEditorMessages.tr("txeditor.button.find_next"));
    findButton.addActionListener(event -> findNext());
    panel.add(findButton);

    if (replaceMode) {
      JButton replaceButton = new JButton(TxEditorMessages.tr("txeditor.button.replace"));
      replaceButton.addActionListener(event -> replaceCurrent());
      JButton replaceAllButton = new JButton(TxEditorMessages.tr("txeditor.button.replace_all"));
      replaceAllButton.addActionListener(event -> replaceAll());
      panel.add(replaceButton);
      panel.add(replaceAllButton);
    }

    JButton closeButton = new JButton(TxEditorMessages.tr("txeditor.button.close"));
    closeButton.addActionListener(event -> dispose());
    panel.add(closeButton);
    return panel;
  }

  private void findNext() {
    try {
      // Find Next never uses the replacement, so it supplies an empty string instead of reading
      // the replace field, which is hidden in find mode.
      boolean found = editor.findNext(searchRequest(() -> ""));
      statusLabel.setText(found ? " " : TxEditorMessages.tr("txeditor.status.not_found"));
    } catch (PatternSyntaxException ex) {
      statusLabel.setText(TxEditorMessages.tr("txeditor.error.invalid_regex"));
    }
  }

  private void replaceCurrent() {
    try {
      // The replacement text is read at click time, so edits made between clicks apply to the next
      // replacement.
      boolean replaced = editor.replaceNext(searchRequest(replaceField::getText));
      statusLabel.setText(
          replaced
              ? TxEditorMessages.tr("txeditor.status.replaced")
              : TxEditorMessages.tr("txeditor.status.not_found"));
    } catch (PatternSyntaxException ex) {
      statusLabel.setText(TxEditorMessages.tr("txeditor.error.invalid_regex"));
    }
  }

  private void replaceAll() {
    try {
      int count = editor.replaceAll(searchRequest(replaceField::getText));
      statusLabel.setText(
          count <= 0
              ? TxEditorMessages.tr("txeditor.status.not_found")
              : TxEditorMessages.tr("txeditor.status.replaced_count", count));
    } catch (PatternSyntaxException ex) {
      statusLabel.setText(TxEditorMessages.tr("txeditor.error.invalid_regex"));
    }
  }

  private TxTextEditorComponent.SearchRequest searchRequest(Supplier<String> replacementSupplier) {
    return new TxTextEditorComponent.SearchRequest(
        searchField.getText(),
        replacementSupplier == null ? "" : replacementSupplier.get(),
        matchCaseCheckBox.isSelected(),
        wholeWordCheckBox.isSelected(),
        regexCheckBox.isSelected(),
        wrapCheckBox.isSelected());
  }

  private static Window ownerOf(Component parent) {
    return parent == null ? null : SwingUtilities.getWindowAncestor(parent);
  }
}
