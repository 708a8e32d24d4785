/*
 * Opens RecipeEditorDialog for a recipe with one vault step that refers to a stored secret. The
 * test then removes that step and cancels, and checks that the dialog returns null and the secret
 * is still in the store. The dialog runs on the event thread, while the test thread waits for it
 * to appear and then drives its components through invokeAndWait.
 */
package com.vd.tyrix.settings.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.archive.ArchiveFormat;
import com.vd.tyrix.operations.recipes.RecipeConflictPolicy;
import com.vd.tyrix.operations.recipes.RecipeDefinition;
import com.vd.tyrix.operations.recipes.RecipeDisplayContext;
import com.vd.tyrix.operations.recipes.RecipeExecutionMode;
import com.vd.tyrix.operations.recipes.RecipeLocationSpec;
import com.vd.tyrix.operations.recipes.RecipeSecretMode;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.settings.storage.SecretStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RecipeEditorDialogTest {
    @Test
    void cancellingAfterRemovingAStepKeepsItsStoredSecret() throws Exception {
        // A real dialog must be shown, so the test is skipped without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        Map<String, String> secrets = new HashMap<>();
        secrets.put("vault-key", "password");
        // The map already holds the secret under "vault-key", the id the step below refers to.
        SecretStore store = new SecretStore() {
            public String load(String secretId) { return secrets.get(secretId); }
            public void save(String secretId, String value) { secrets.put(secretId, value); }
            public void delete(String secretId) { secrets.remove(secretId); }
            public boolean available() { return true; }
        };
        // With RecipeSecretMode.STORED and "vault-key", this step depends on the stored secret.
        RecipeStep vaultStep = new RecipeStep(null, RecipeStepType.TXVAULT, RecipeLocationSpec.selectedEntries(),
                RecipeLocationSpec.otherPanelFolder(), RecipeConflictPolicy.ASK, null, ArchiveFormat.ZIP,
                RecipeSecretMode.STORED, "vault-key", null, null, false, false);
        RecipeDefinition recipe = new RecipeDefinition(null, "Backup", List.of(vaultStep),
                Set.of(RecipeDisplayContext.MAIN_MENU), RecipeExecutionMode.FOREGROUND);

        CompletableFuture<RecipeDefinition> result = new CompletableFuture<>();
        // edit shows the dialog and returns its result only once the dialog closes, so it runs
        // later on the event thread. The future hands that result to the test thread.
        SwingUtilities.invokeLater(() -> result.complete(RecipeEditorDialog.edit(null, recipe, List.of(), store)));
        Window dialog = null;
        // Polls up to 100 times, 100 ms apart, which gives about 10 seconds for a showing
        // RecipeEditorDialog to appear.
        for (int attempt = 0; attempt < 100 && dialog == null; attempt++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof RecipeEditorDialog && window.isShowing()) {
                    dialog = window;
                }
            }
        }
        assertNotNull(dialog);
        Window shown = dialog;
        // All Swing actions run on the event thread, in order: select the first step row, remove
        // it, then cancel.
        SwingUtilities.invokeAndWait(() -> {
            find(shown, JTable.class, null).setRowSelectionInterval(0, 0);
            find(shown, AbstractButton.class, I18n.tr("settings.recipes.step.remove")).doClick();
            find(shown, AbstractButton.class, I18n.tr("option_pane.cancel")).doClick();
        });

        // Cancelling makes edit return null.
        assertNull(result.get(10, TimeUnit.SECONDS));
        // Removing the step inside a cancelled edit does not delete the secret it used.
        assertEquals("password", secrets.get("vault-key"));
    }

    /**
     * Searches depth-first from root, checking root before its children, and returns the first
     * component of the given type. When text is given, the component must also have that button
     * text, and it is cast to AbstractButton, so text should be passed only for button types.
     */
    private static <T extends Component> T find(Component root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
