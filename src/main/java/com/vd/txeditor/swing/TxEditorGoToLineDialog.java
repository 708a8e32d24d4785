/*
 * A Go to Line dialog asks for a line number through a spinner bounded by the editor's line count
 * and starts at the caret's current line. showFor builds the dialog, which blocks its caller as an
 * application-modal window. Pressing Go, or Enter through the default button, passes the spinner
 * value to the editor's goToLine. The dialog closes only when that call succeeds; otherwise an
 * error appears in the status row below the spinner.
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Package-private Go to Line dialog for the editor component.
 */
final class TxEditorGoToLineDialog extends JDialog {
  private final TxTextEditorComponent editor;
  private final JSpinner lineSpinner;
  /**
   * A single space rather than empty text keeps the status row's height reserved in pack(), so
   * showing an error later does not resize the dialog.
   */
  private final JLabel statusLabel = new JLabel(" ");

  private TxEditorGoToLineDialog(Component parent, TxTextEditorComponent editor) {
    super(
        ownerOf(parent),
        TxEditorMessages.tr("txeditor.goto_line.title"),
        ModalityType.APPLICATION_MODAL);
    this.editor = editor;
    // SpinnerNumberModel throws IllegalArgumentException when the initial value lies outside
    // min..max, so currentLine() must fall in 1..max(1, lineCount()); an empty editor reporting 0
    // lines still gets the range 1..1.
    this.lineSpinner =
        new JSpinner(new SpinnerNumberModel(editor.currentLine(), 1, Math.max(1, editor.lineCount()), 1));
    configure();
  }

  static void showFor(Component parent, TxTextEditorComponent editor) {
    if (editor == null) {
      return;
    }
    TxEditorGoToLineDialog dialog = new TxEditorGoToLineDialog(parent, editor);
    // With a null parent, setLocationRelativeTo centers the dialog on the screen.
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
    pack();
    // Deferred because the modal setVisible in showFor runs after construction; the queued request
    // executes once the dialog is showing and can take focus.
    SwingUtilities.invokeLater(lineSpinner::requestFocusInWindow);
  }

  private JPanel formPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(3, 3, 3, 3);
    gbc.anchor = GridBagConstraints.WEST;

    gbc.gridx = 0;
    gbc.gridy = 0;
    panel.add(new JLabel(TxEditorMessages.tr("txeditor.goto_line.prompt")), gbc);

    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel.add(lineSpinner, gbc);

    gbc.gridy = 1;
    gbc.gridx = 1;
    panel.add(statusLabel, gbc);
    return panel;
  }

  private JPanel buttonPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    JButton goButton = new JButton(TxEditorMessages.tr("txeditor.button.go"));
    goButton.addActionListener(event -> goToLine());
    JButton cancelButton = new JButton(TxEditorMessages.tr("txeditor.button.cancel"));
    cancelButton.addActionListener(event -> dispose());
    panel.add(goButton);
    panel.add(cancelButton);
    getRootPane().setDefaultButton(goButton);
    return panel;
  }

  private void goToLine() {
    Object commitValue = lineSpinner.getValue();
    // A value that is not a Number becomes -1 instead of causing a cast failure, and whatever
    // goToLine does with it decides between closing and showing the error.
    int line = commitValue instanceof Number number ? number.intValue() : -1;
    if (!editor.goToLine(line)) {
      statusLabel.setText(TxEditorMessages.tr("txeditor.error.invalid_line"));
      return;
    }
    dispose();
  }

  private static Window ownerOf(Component parent) {
    // A null parent, or a parent not inside any window, yields a null owner and an unowned dialog.
    return parent == null ? null : SwingUtilities.getWindowAncestor(parent);
  }
}
