/*
 * Holds a process-wide hook applied to the editor's dialogs, plus a helper that makes Escape close
 * a dialog. The hook defaults to a no-op, and setDialogCustomizer(null) restores that no-op, so
 * customize never calls a null customizer.
 */
package com.vd.txeditor.swing;

import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public final class TxEditorDialogSupport {
    private static volatile DialogCustomizer dialogCustomizer = dialog -> {
    };

    private TxEditorDialogSupport() {
    }

    public static void setDialogCustomizer(DialogCustomizer customizer) {
        dialogCustomizer = customizer == null ? dialog -> {
        } : customizer;
    }

    static void customize(JDialog dialog) {
        dialogCustomizer.customize(Objects.requireNonNull(dialog, "dialog"));
    }

    /**
     * Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape disposes the dialog
     * whichever child holds focus.
     */
    static void registerCloseOnEscape(JDialog dialog) {
        JDialog safeDialog = Objects.requireNonNull(dialog, "dialog");
        safeDialog.getRootPane().registerKeyboardAction(
                e -> safeDialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    @FunctionalInterface
    public interface DialogCustomizer {
        void customize(JDialog dialog);
    }
}
