package com.vd.tyrix.ui.focus;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Static helpers that defer focus changes to a later event-queue turn and restore the previous
 * owner after dialogs and popups close.
 */
public final class FocusSupport {
    /**
     * When set, this replaces SwingUtilities.invokeLater so tests can run deferred focus work
     * directly.
     */
    private static Consumer<Runnable> laterExecutorForTesting;

    private FocusSupport() {
    }

    /**
     * Requests focus only when the component is currently focusable.
     */
    public static void requestFocus(Component component) {
        if (component == null || !component.isFocusable()) {
            return;
        }
        // requestFocus can move focus across windows, while requestFocusInWindow acts only within
        // the focused window. Both are issued, and combo boxes also get grabFocus.
        component.requestFocus();
        component.requestFocusInWindow();
        if (component instanceof JComboBox<?> comboBox) {
            comboBox.grabFocus();
        }
    }

    /**
     * Resolves the requested focus target after the current event queue turn and applies the same
     * focusability checks as {@link #requestFocus(Component)}.
     */
    public static void requestFocusLater(Supplier<? extends Component> focusOwnerSupplier) {
        if (focusOwnerSupplier == null) {
            return;
        }
        // The supplier is called on the deferred turn, not now, so it can return a component that
        // only becomes available by then. A null result is ignored.
        runLater(() -> requestFocus(focusOwnerSupplier.get()));
    }

    static void setLaterExecutorForTesting(Consumer<Runnable> executor) {
        laterExecutorForTesting = executor;
    }

    static void resetLaterExecutorForTesting() {
        laterExecutorForTesting = null;
    }

    private static void runLater(Runnable runnable) {
        // Read once, so a reset cannot switch executors between the check and the call.
        Consumer<Runnable> executor = laterExecutorForTesting;
        if (executor != null) {
            executor.accept(runnable);
            return;
        }
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Moves focus into a dialog when it becomes visible.
     *
     * <p>The supplier is resolved lazily, after the dialog has been shown.</p>
     */
    public static void installDialogFocus(JDialog dialog, Supplier<? extends Component> defaultFocusOwnerSupplier) {
        // Passes a null restore fallback. On hide, the previous owner is still restored when it
        // can take focus, and nothing is focused otherwise.
        installDialogFocus(dialog, defaultFocusOwnerSupplier, null, null);
    }

    /**
     * Remembers the current owner when a dialog opens and restores it with a fallback after the
     * dialog is hidden.
     */
    public static void installDialogFocusRestore(JDialog dialog, Supplier<? extends Component> restoreFallbackSupplier) {
        if (dialog == null) {
            return;
        }
        // Each call adds another listener with its own remembered owner. A later show overwrites
        // that owner.
        AtomicReference<Component> previousFocusOwner = new AtomicReference<>();
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                previousFocusOwner.set(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                requestFocusLater(() -> restoreFocusOwner(previousFocusOwner.get(), restoreFallbackSupplier));
            }
        });
    }

    /**
     * Moves focus into a dialog when it becomes visible, preferring the override target and falling
     * back to the default one when the override is unavailable.
     */
    public static void installDialogFocus(
            JDialog dialog,
            Supplier<? extends Component> defaultFocusOwnerSupplier,
            Supplier<? extends Component> initialFocusOverrideSupplier
    ) {
        installDialogFocus(dialog, defaultFocusOwnerSupplier, initialFocusOverrideSupplier, null);
    }

    /**
     * Moves focus into a dialog when it becomes visible, prefers the supplied override target, and
     * restores the previous focus owner with a fallback after the dialog is hidden.
     */
    public static void installDialogFocus(
            JDialog dialog,
            Supplier<? extends Component> defaultFocusOwnerSupplier,
            Supplier<? extends Component> initialFocusOverrideSupplier,
            Supplier<? extends Component> restoreFallbackSupplier
    ) {
        // Without a default supplier nothing is installed, even when an override or fallback is
        // given.
        if (dialog == null || defaultFocusOwnerSupplier == null) {
            return;
        }
        AtomicReference<Component> previousFocusOwner = new AtomicReference<>();
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Read before the deferred focus request below runs, so that request cannot yet
                // have changed it.
                previousFocusOwner.set(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
                requestFocusLater(() -> preferredFocusOwner(
                        initialFocusOverrideSupplier,
                        defaultFocusOwnerSupplier
                ));
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                requestFocusLater(() -> restoreFocusOwner(previousFocusOwner.get(), restoreFallbackSupplier));
            }
        });
    }

    /**
     * Restores focus back to the component that had focus before the popup became visible.
     */
    public static void installPopupFocus(JPopupMenu popupMenu, Supplier<? extends Component> restoreFallbackSupplier) {
        installPopupFocus(popupMenu, null, restoreFallbackSupplier, null);
    }

    /**
     * Remembers the previous owner when a popup opens, optionally focuses an explicit target once
     * the popup becomes visible, and restores focus when the popup is cancelled or closed.
     */
    public static void installPopupFocus(
            JPopupMenu popupMenu,
            Supplier<? extends Component> initialFocusOwnerSupplier,
            Supplier<? extends Component> restoreFallbackSupplier
    ) {
        installPopupFocus(popupMenu, initialFocusOwnerSupplier, restoreFallbackSupplier, null);
    }

    /**
     * Remembers the previous owner when a popup opens, optionally focuses an explicit target once
     * the popup becomes visible, and restores focus only when callers still allow it.
     */
    public static void installPopupFocus(
            JPopupMenu popupMenu,
            Supplier<? extends Component> initialFocusOwnerSupplier,
            Supplier<? extends Component> restoreFallbackSupplier,
            BooleanSupplier restoreEnabledSupplier
    ) {
        if (popupMenu == null) {
            return;
        }
        popupMenu.addPopupMenuListener(createPopupFocusListener(
                initialFocusOwnerSupplier,
                restoreFallbackSupplier,
                restoreEnabledSupplier
        ));
    }

    static PopupMenuListener createPopupFocusListener(
            Supplier<? extends Component> initialFocusOwnerSupplier,
            Supplier<? extends Component> restoreFallbackSupplier,
            BooleanSupplier restoreEnabledSupplier
    ) {
        return createPopupFocusListener(
                initialFocusOwnerSupplier,
                restoreFallbackSupplier,
                restoreEnabledSupplier,
                () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()
        );
    }

    /**
     * The focus-owner supplier is a parameter so tests can replace the KeyboardFocusManager
     * lookup.
     */
    static PopupMenuListener createPopupFocusListener(
            Supplier<? extends Component> initialFocusOwnerSupplier,
            Supplier<? extends Component> restoreFallbackSupplier,
            BooleanSupplier restoreEnabledSupplier,
            Supplier<? extends Component> currentFocusOwnerSupplier
    ) {
        AtomicReference<Component> previousFocusOwner = new AtomicReference<>();
        return new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Remembered at open time, while the initial target is focused on a later turn.
                previousFocusOwner.set(resolve(currentFocusOwnerSupplier));
                if (initialFocusOwnerSupplier != null) {
                    requestFocusLater(initialFocusOwnerSupplier);
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Checked when the popup hides, not when the deferred restore runs.
                if (!shouldRestorePopupFocus(restoreEnabledSupplier)) {
                    return;
                }
                requestFocusLater(() -> restoreFocusOwner(previousFocusOwner.get(), restoreFallbackSupplier));
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                if (!shouldRestorePopupFocus(restoreEnabledSupplier)) {
                    return;
                }
                requestFocusLater(() -> restoreFocusOwner(previousFocusOwner.get(), restoreFallbackSupplier));
            }
        };
    }

    /**
     * The override is used whenever it is non-null, without a visibility check. Only a null
     * override falls back to the default.
     */
    private static Component preferredFocusOwner(
            Supplier<? extends Component> initialFocusOverrideSupplier,
            Supplier<? extends Component> defaultFocusOwnerSupplier
    ) {
        Component override = resolve(initialFocusOverrideSupplier);
        if (override != null) {
            return override;
        }
        return resolve(defaultFocusOwnerSupplier);
    }

    /**
     * The previous owner wins only if it is still displayable, showing, enabled and focusable. The
     * fallback gets no such check, and a null fallback leaves focus unchanged.
     */
    private static Component restoreFocusOwner(
            Component previousFocusOwner,
            Supplier<? extends Component> restoreFallbackSupplier
    ) {
        if (isRestorable(previousFocusOwner)) {
            return previousFocusOwner;
        }
        return resolve(restoreFallbackSupplier);
    }

    private static Component resolve(Supplier<? extends Component> supplier) {
        return supplier == null ? null : supplier.get();
    }

    private static boolean isShowing(Component component) {
        return component != null && component.isDisplayable() && component.isShowing();
    }

    private static boolean isRestorable(Component component) {
        return isShowing(component) && component.isEnabled() && component.isFocusable();
    }

    private static boolean shouldRestorePopupFocus(BooleanSupplier restoreEnabledSupplier) {
        // A null supplier means restoring is always allowed.
        return restoreEnabledSupplier == null || restoreEnabledSupplier.getAsBoolean();
    }
}
