/*
 * Copies presentation state from one menu bar onto another by matching menus and items by
 * position, not by name, and recurses into submenus. Extra menus or items on either side are left
 * untouched.
 */
package com.vd.tyrix.app;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Synchronizes one menu bar with another.
 *
 * <p>Copies labels, tooltips, mnemonics, accelerators, enablement, visibility and selection from the
 * source menu bar to the matching menus and items of the target menu bar.</p>
 */
final class MenuBarPresentationSynchronizer {

    private MenuBarPresentationSynchronizer() {
    }

    static void synchronize(JMenuBar target, JMenuBar source) {
        if (target == null || source == null) {
            return;
        }
        // For example, with 5 target menus and 3 source menus, only the first 3 are synchronized.
        int count = Math.min(target.getMenuCount(), source.getMenuCount());
        for (int index = 0; index < count; index++) {
            synchronizeMenu(target.getMenu(index), source.getMenu(index));
        }
    }

    private static void synchronizeMenu(JMenu target, JMenu source) {
        if (target == null || source == null) {
            return;
        }
        synchronizeItem(target, source);
        int count = Math.min(target.getItemCount(), source.getItemCount());
        for (int index = 0; index < count; index++) {
            JMenuItem targetItem = target.getItem(index);
            JMenuItem sourceItem = source.getItem(index);
            // Recurses only when both sides are submenus; a mismatched pair falls through to
            // synchronizeItem, which copies just the shared properties.
            if (targetItem instanceof JMenu targetSubmenu && sourceItem instanceof JMenu sourceSubmenu) {
                synchronizeMenu(targetSubmenu, sourceSubmenu);
            } else {
                synchronizeItem(targetItem, sourceItem);
            }
        }
    }

    private static void synchronizeItem(JMenuItem target, JMenuItem source) {
        if (target == null || source == null) {
            return;
        }
        target.setText(source.getText());
        target.setToolTipText(source.getToolTipText());
        target.setMnemonic(source.getMnemonic());
        target.setDisplayedMnemonicIndex(source.getDisplayedMnemonicIndex());
        // Skipped whenever either side is a JMenu, because Swing's JMenu.setAccelerator throws an
        // Error.
        if (!(target instanceof JMenu) && !(source instanceof JMenu)) {
            target.setAccelerator(source.getAccelerator());
        }
        target.setEnabled(source.isEnabled());
        target.setVisible(source.isVisible());
        // Copies the check state as well, which matters for check-box and radio items.
        target.setSelected(source.isSelected());
    }
}
