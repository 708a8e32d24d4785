package com.vd.tyrix.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelActions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pattern prompt opened by numpad + on a panel, as MainWindowFilePanelActions wires it. */
class WildcardSelectionPromptServiceTest {
    @TempDir
    Path folder;

    @Test
    void theNumpadKeysCharacterDoesNotReplaceThePromptsPattern() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        AtomicReference<JFrame> frame = new AtomicReference<>();
        JTextField field = new JTextField();
        SwingUtilities.invokeAndWait(() -> {
            AtomicReference<FilePanel> panel = new AtomicReference<>();
            WildcardSelectionPromptService service = new WildcardSelectionPromptService(null, new AppDialogService() {
                @Override
                public String prompt(Component parent, Object message, String title, int messageType, Object initialValue) {
                    // The key's typed character, which follows its press, reaches the prompt's field.
                    field.setText((String) initialValue);
                    field.selectAll();
                    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '+'));
                    return null;
                }
            }, panel::get);
            panel.set(new FilePanel(folder, status -> { }, () -> { }, new FilePanelActions() {
                @Override
                public void selectByWildcard() {
                    service.selectMatchingEntries();
                }
            }));
            panel.get().setActive(true);
            frame.set(new JFrame());
            frame.get().add(panel.get());
            frame.get().add(field, BorderLayout.SOUTH);
            // A window that takes no focus lets the key reach the panel at once, not after focus arrives.
            frame.get().setFocusableWindowState(false);
            frame.get().pack();
            frame.get().setVisible(true);
            Component view = panel.get().defaultFocusOwner();
            view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ADD, '+'));
        });
        // Runs after a prompt put off to a later event as well.
        SwingUtilities.invokeAndWait(() -> frame.get().dispose());

        assertEquals("*.*", field.getText());
    }
}
