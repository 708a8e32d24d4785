/*
 * Hides four editor commands in the default toolbar and checks the resulting layout, so that
 * hiding items leaves the separators in a sensible order.
 */
package com.vd.tyrix.settings.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vd.tyrix.app.actions.AppMenus.MenuContext;
import com.vd.tyrix.app.toolbar.ToolbarLayoutItem;

import java.util.List;

import org.junit.jupiter.api.Test;

class ToolbarSettingsTest {

    @Test
    void hiddenCommandsLeaveNoSeparatorAtTheEndOfTheToolbar() {
        ToolbarSettings settings = ToolbarSettings.defaults()
                .withVisible(MenuContext.EDITOR, "editorFind", false)
                .withVisible(MenuContext.EDITOR, "editorReplace", false)
                .withVisible(MenuContext.EDITOR, "editorGoToLine", false)
                .withVisible(MenuContext.EDITOR, "print", false);

        // Each layout item becomes its command key, and any other item becomes "|". The layout can
        // then be compared as a plain list of strings.
        List<String> layout = settings.layoutItems(MenuContext.EDITOR).stream()
                .map(item -> item.type() == ToolbarLayoutItem.Type.COMMAND ? item.command().commandKey() : "|")
                .toList();

        // The expected list ends with editorPaste and never has two "|" in a row, so the hidden
        // commands leave no trailing or doubled separator.
        assertEquals(List.of("editorNewFile", "editorOpen", "editorSave", "editorSaveAs", "|",
                "editorUndo", "editorRedo", "|", "editorCut", "editorCopy", "editorPaste"), layout);
    }
}
