/*
 * Modal dialog that records one key combination for a named action and returns it only when the
 * user confirms with OK. The read-only capture field holds focus, and its key listener turns each
 * non-modifier key press into a KeyStroke, shows it and enables OK; a later press replaces the
 * earlier one. capture builds the dialog, shows it and blocks until the dialog is disposed, then
 * reads the confirmed flag and the captured shortcut; Cancel or closing the window yields null.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.shortcuts.ShortcutKeyStrokes;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

final class ShortcutCaptureDialog extends JDialog{

  private final JTextField captureField=new JTextField();
  private final JButton okButton=new JButton();
  private final JButton cancelButton=new JButton();

  private KeyStroke capturedShortcut;
  private boolean confirmed;

  private ShortcutCaptureDialog(Window owner,String actionLabel,KeyStroke currentShortcut){
    super(owner,I18n.tr("dialog.shortcut_capture_title"),ModalityType.DOCUMENT_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setResizable(false);

    JLabel message=new JLabel(I18n.tr("dialog.shortcut_capture_message",actionLabel));
    JLabel current=new JLabel(I18n.tr("dialog.shortcut_capture_current",
      currentShortcut==null?I18n.tr("settings.shortcuts.unassigned"):ShortcutKeyStrokes.display(currentShortcut)));
    captureField.setEditable(false);
    captureField.setFocusable(true);
    // Turning off focus traversal keys lets Tab and Shift+Tab reach the key listener so they can
    // be captured instead of moving focus.
    captureField.setFocusTraversalKeysEnabled(false);
    captureField.addKeyListener(new KeyAdapter(){
      @Override
      public void keyPressed(KeyEvent keyEvent){
        KeyStroke candidate=keyStrokeFor(keyEvent);
        if(candidate==null)return;
        capturedShortcut=candidate;
        captureField.setText(ShortcutKeyStrokes.display(candidate));
        okButton.setEnabled(true);
        // Consuming the event stops the press from being handled further, for example by key
        // bindings.
        keyEvent.consume();
      }
    });

    okButton.setText(I18n.tr("option_pane.ok"));
    // OK stays disabled until a key has been captured, so confirmed can only be set once
    // capturedShortcut is non-null.
    okButton.setEnabled(false);
    okButton.addActionListener(event->{
      confirmed=true;
      dispose();
    });
    cancelButton.setText(I18n.tr("option_pane.cancel"));
    cancelButton.addActionListener(event->dispose());

    JPanel center=new JPanel(new BorderLayout(0,8));
    center.add(message,BorderLayout.NORTH);
    center.add(captureField,BorderLayout.CENTER);
    center.add(current,BorderLayout.SOUTH);
    JPanel content=DialogUi.contentPanel(null,center,DialogUi.buttonRow(okButton,cancelButton));
    setContentPane(content);
    DialogUi.applyDialogChrome(this);
    pack();
    DialogUi.registerCloseOnEscape(this);
    FocusSupport.installDialogFocus(this,()->captureField);
  }

  static KeyStroke capture(Window owner,String actionLabel,KeyStroke currentShortcut){
    ShortcutCaptureDialog dialog=new ShortcutCaptureDialog(owner,actionLabel,currentShortcut);
    dialog.setLocationRelativeTo(owner);
    DialogUi.fitToScreen(dialog);
    dialog.setVisible(true);
    // Runs after setVisible returns, which for this modal dialog happens once the dialog is
    // disposed.
    return dialog.confirmed?dialog.capturedShortcut:null;
  }

  // Ignores presses of modifier keys alone
  private static KeyStroke keyStrokeFor(KeyEvent keyEvent){
    if(keyEvent==null||keyEvent.getID()!=KeyEvent.KEY_PRESSED)return null;
    int keyCode=keyEvent.getKeyCode();
    if(keyCode==KeyEvent.VK_ALT
      ||keyCode==KeyEvent.VK_ALT_GRAPH
      ||keyCode==KeyEvent.VK_CONTROL
      ||keyCode==KeyEvent.VK_META
      ||keyCode==KeyEvent.VK_SHIFT){
      return null;
    }
    // The keystroke keeps the event's modifiers: Ctrl+Shift+K becomes key code K with Control and
    // Shift held.
    return KeyStroke.getKeyStrokeForEvent(keyEvent);
  }
}
