package com.vd.tyrix.app;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.function.Supplier;
import javax.swing.JOptionPane;

/**
 * Asks for a wildcard pattern and selects or unselects the matching entries in the active file
 * panel.
 */
final class WildcardSelectionPromptService {
    private final Component parent;
    private final AppDialogService dialogService;
    private final Supplier<FilePanel> activePanelSupplier;

    /**
     * The panel is looked up on each prompt, so the pattern applies to whichever panel is active
     * at that moment.
     */
    WildcardSelectionPromptService(Component parent, AppDialogService dialogService, Supplier<FilePanel> activePanelSupplier) {
        this.parent = parent;
        this.dialogService = dialogService;
        this.activePanelSupplier = activePanelSupplier;
    }

    void selectMatchingEntries() {
        prompt(true);
    }

    void unselectMatchingEntries() {
        prompt(false);
    }

    /**
     * With no active panel, no dialog is shown. Cancelling (null) leaves the selection untouched.
     * An empty answer is passed on as is. The dialog is pre-filled with "*.*". A character typed
     * before the next key press belongs to the numpad key that asked for the dialog, so it is
     * swallowed and does not replace "*.*".
     */
    private void prompt(boolean selectMatchingEntries) {
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel == null) {
            return;
        }

        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        focusManager.addKeyEventDispatcher(new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() != KeyEvent.KEY_RELEASED) {
                    focusManager.removeKeyEventDispatcher(this);
                }
                return e.getID() == KeyEvent.KEY_TYPED;
            }
        });
        String wildcard = dialogService.prompt(
            parent,
            I18n.tr(selectMatchingEntries ? "dialog.select_by_wildcard_prompt" : "dialog.unselect_by_wildcard_prompt"),
            I18n.tr(selectMatchingEntries ? "dialog.select_by_wildcard_title" : "dialog.unselect_by_wildcard_title"),
            JOptionPane.QUESTION_MESSAGE,
            "*.*"
        );
        if (wildcard == null) {
            return;
        }

        activePanel.adjustSelectionByWildcard(wildcard, selectMatchingEntries);
    }
}
