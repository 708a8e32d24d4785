package com.vd.tyrix.app.dialog;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * A file chooser whose dialog has the application's window chrome and fits on the screen, like
 * the other dialogs.
 */
public final class TyrixFileChooser extends JFileChooser {

    public TyrixFileChooser() {
        super();
    }

    /**
     * Null starts in the user's default directory.
     */
    public TyrixFileChooser(File currentDirectory) {
        super(currentDirectory);
    }

    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        JDialog dialog = super.createDialog(parent);
        DialogUi.applyDialogChrome(dialog);
        // Packed again because the chrome may wrap the content in a header.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        return dialog;
    }
}
