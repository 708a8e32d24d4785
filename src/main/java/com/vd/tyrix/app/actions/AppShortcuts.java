/*
 * Binds each registered action's accelerator keystroke to a Swing root pane's window-level input
 * map and action map. For a fixed set of command keys it also fires the action from a global
 * KeyEventDispatcher, which sees the key press before the focused component does. Call
 * registerActions to collect keystroke-to-action pairs, then install to publish them. Both install
 * and uninstall first undo whatever the previous install added. The dispatcher is registered with
 * the current KeyboardFocusManager only while at least one early shortcut is installed. It only
 * reacts to key presses from this root pane or from windows owned by its window.
 */
package com.vd.tyrix.app.actions;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class AppShortcuts {

    /**
     * Matched against each action's ACTION_COMMAND_KEY value during install. Matching actions are
     * also fired by the early dispatcher, so their key presses are handled before the focused
     * component receives them.
     */
    private static final Set<String> EARLY_DISPATCH_ACTION_KEYS = Set.of(
            "keyboardShortcuts",
            "showFilesWorkspace",
            "showPreviousWorkspace",
            "showNextWorkspace",
            "showEditorWindow",
            "showTerminalWindow",
            "print",
            "sendToBackground",
            "togglePlayback",
            "increasePlaybackVolume",
            "decreasePlaybackVolume",
            "previousPlaybackTrack",
            "nextPlaybackTrack",
            "sshNewTab",
            "sshReconnectTab",
            "sshCloseTab",
            "sshCloseAllTabs");

    private final JRootPane rootPane;
    /**
     * Filled by registerActions in insertion order. A later action with the same keystroke
     * replaces an earlier one.
     */
    private final Map<KeyStroke, Action> shortcuts = new LinkedHashMap<>();
    /**
     * Records what install put into the input map: keystroke to command string. clearInstalled
     * uses it to remove only bindings this class created.
     */
    private final Map<KeyStroke, String> installedShortcuts = new LinkedHashMap<>();
    /**
     * Subset of the installed shortcuts whose command key is in EARLY_DISPATCH_ACTION_KEYS. An
     * empty map means the dispatcher is not needed.
     */
    private final Map<KeyStroke, Action> earlyDispatchShortcuts = new LinkedHashMap<>();
    /**
     * Kept in a field so that the very same dispatcher object is passed to both
     * addKeyEventDispatcher and removeKeyEventDispatcher.
     */
    private final KeyEventDispatcher earlyShortcutDispatcher = this::dispatchEarlyShortcut;
    /**
     * Ensures the dispatcher is added at most once, and removed only after it was added.
     */
    private boolean earlyShortcutDispatcherInstalled;

    public AppShortcuts(JRootPane rootPane) {
        this.rootPane = rootPane;
    }

    /**
     * Replaces the whole keystroke table. Actions whose accelerator is absent or not a KeyStroke
     * are skipped. Nothing reaches the root pane until install runs.
     */
    public void registerActions(Iterable<Action> actions) {
        shortcuts.clear();
        for (Action action : actions) {
            Object acceleratorValue = action.getValue(Action.ACCELERATOR_KEY);
            if (acceleratorValue instanceof KeyStroke keyStroke) {
                shortcuts.put(keyStroke, action);
            }
        }
    }

    /**
     * Clearing first means a second install call does not leave bindings from the earlier action
     * set behind.
     */
    public void install() {
        clearInstalled();
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPane.getActionMap();
        for (Map.Entry<KeyStroke, Action> entry : shortcuts.entrySet()) {
            // String.valueOf turns a missing command key into the text "null". Every such action
            // then shares that action-map key, and the last one put wins.
            String actionKey = String.valueOf(entry.getValue().getValue(Action.ACTION_COMMAND_KEY));
            inputMap.put(entry.getKey(), actionKey);
            actionMap.put(actionKey, entry.getValue());
            installedShortcuts.put(entry.getKey(), actionKey);
            if (EARLY_DISPATCH_ACTION_KEYS.contains(actionKey)) {
                earlyDispatchShortcuts.put(entry.getKey(), entry.getValue());
            }
        }
        // Adds the dispatcher or removes it to match whether any early shortcuts exist after this
        // install.
        updateEarlyShortcutDispatcher();
    }

    /**
     * The registered table is kept, so a later install can publish the same shortcuts again.
     */
    public void uninstall() {
        clearInstalled();
    }

    /**
     * Returning true tells the focus manager the event is handled and stops further dispatch.
     * Returning false lets normal processing continue, where the input-map binding may still fire.
     * Only KEY_PRESSED events qualify, so the released and typed events for the same key pass
     * through untouched.
     */
    boolean dispatchEarlyShortcut(KeyEvent event) {
        if (event == null || event.getID() != KeyEvent.KEY_PRESSED || earlyDispatchShortcuts.isEmpty()) {
            return false;
        }

        if (!eventBelongsToRootPane(event)) {
            return false;
        }

        // For a pressed event, getKeyStrokeForEvent builds the keystroke from key code and
        // modifiers. An accelerator such as ctrl P therefore matches the press of P while ctrl is
        // held.
        Action action = earlyDispatchShortcuts.get(KeyStroke.getKeyStrokeForEvent(event));
        // A disabled or unknown shortcut is not consumed, leaving the key to the focused
        // component.
        if (action == null || !action.isEnabled()) {
            return false;
        }

        String actionKey = String.valueOf(action.getValue(Action.ACTION_COMMAND_KEY));
        // The ActionEvent carries the original source component, the command key, the event time
        // and its modifiers, mirroring what the input-map path would deliver.
        action.actionPerformed(new java.awt.event.ActionEvent(
                event.getSource(),
                java.awt.event.ActionEvent.ACTION_PERFORMED,
                actionKey,
                event.getWhen(),
                event.getModifiers()));
        return true;
    }

    /**
     * An input-map entry is removed only if it still maps to the command string this class stored.
     * A binding replaced by other code is left in place. Action-map entries are removed by command
     * key regardless. Emptying the early map and then updating the dispatcher unregisters the
     * dispatcher.
     */
    private void clearInstalled() {
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPane.getActionMap();
        // Collected into a set because several keystrokes can share one command key, and each key
        // needs removing only once.
        Set<String> actionKeys = new HashSet<>(installedShortcuts.values());
        for (Map.Entry<KeyStroke, String> entry : installedShortcuts.entrySet()) {
            Object currentAction = inputMap.get(entry.getKey());
            if (entry.getValue().equals(currentAction)) {
                inputMap.remove(entry.getKey());
            }
        }
        for (String actionKey : actionKeys) {
            actionMap.remove(actionKey);
        }
        installedShortcuts.clear();
        earlyDispatchShortcuts.clear();
        updateEarlyShortcutDispatcher();
    }

    /**
     * True when the source component sits in this root pane. Otherwise it is true when the
     * component's window is this root pane's window or is owned by it through any chain, such as a
     * dialog opened from the main frame. Sources that are not components return false.
     */
    private boolean eventBelongsToRootPane(KeyEvent event) {
        Object source = event.getSource();
        if (source instanceof Component component) {
            if (SwingUtilities.getRootPane(component) == rootPane) {
                return true;
            }
            // rootWindow is null while the root pane is not inside a window, and then only
            // components in the root pane itself qualify.
            java.awt.Window rootWindow = SwingUtilities.getWindowAncestor(rootPane);
            java.awt.Window eventWindow = SwingUtilities.getWindowAncestor(component);
            return rootWindow != null && ownedBy(eventWindow, rootWindow);
        }
        return false;
    }

    /**
     * Walks up the owner chain starting at window itself. A null window returns false at once.
     */
    private static boolean ownedBy(java.awt.Window window, java.awt.Window owner) {
        for (java.awt.Window current = window; current != null; current = current.getOwner()) {
            if (current == owner) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after every change to earlyDispatchShortcuts, keeping the registration in step with
     * whether that map is empty.
     */
    private void updateEarlyShortcutDispatcher() {
        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        if (earlyDispatchShortcuts.isEmpty()) {
            if (earlyShortcutDispatcherInstalled) {
                focusManager.removeKeyEventDispatcher(earlyShortcutDispatcher);
                earlyShortcutDispatcherInstalled = false;
            }
            return;
        }

        if (!earlyShortcutDispatcherInstalled) {
            focusManager.addKeyEventDispatcher(earlyShortcutDispatcher);
            earlyShortcutDispatcherInstalled = true;
        }
    }
}
