/*
 * Keeps a panel's path text field read-only until the user asks to edit it, then switches it into
 * a temporary edit mode whose result is handed to a navigation callback. The constructor stores
 * callbacks for the displayed path, editability, navigation, status messages, focus restoring and
 * location history. configure() must run once before use, because it installs the listeners and
 * the popup menu. Within the controller, the editing flag decides how focus, mouse, Enter and
 * Escape events behave. beginEdit() sets the flag, and endEdit() is the one place that clears it
 * and returns the field to its read-only look.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Controller for the panel path field and compact location-history button.
 *
 * <p>Outside edit mode the field is read-only, not focusable and keeps its caret
 * and selection hidden. The path can be copied or edited through the path field
 * context menu, or edited by double-clicking the field. The compact dropdown
 * button to the right runs the location-history action.</p>
 */
final class FilePanelPathFieldController {
    /**
     * One stateless icon instance is shared by every controller, because painting takes all of its
     * position and colour from the arguments passed to it.
     */
    private static final Icon LOCATION_HISTORY_ICON = new DownArrowIcon();

    private final JTextField pathField;
    private final JButton locationHistoryButton;
    private final Runnable activationListener;
    private final Supplier<String> currentDisplayPathSupplier;
    private final Supplier<Boolean> editablePathSupplier;
    private final Function<String, Boolean> navigateToLocationText;
    private final Consumer<String> statusSink;
    private final Runnable restoreDefaultFocusAction;
    private final Supplier<? extends Component> restoreDefaultFocusOwnerSupplier;
    private final Runnable showLocationHistoryAction;
    private final BooleanSupplier canShowLocationHistorySupplier;
    private final JMenuItem copyPathItem = new JMenuItem();
    private final JMenuItem editPathItem = new JMenuItem();

    /**
     * True only between a successful beginEdit() and the next endEdit(); while it is set the field
     * is focusable, editable and opaque, and shows its caret.
     */
    private boolean editing;
    /**
     * Set while the deferred edit started from the popup is pending, so the popup focus helper
     * does not take focus back as the menu closes.
     */
    private boolean suppressPopupFocusRestore;

    FilePanelPathFieldController(JTextField pathField,
                                 JButton locationHistoryButton,
                                 Runnable activationListener,
                                 Supplier<String> currentDisplayPathSupplier,
                                 Supplier<Boolean> editablePathSupplier,
                                 Function<String, Boolean> navigateToLocationText,
                                 Consumer<String> statusSink,
                                 Runnable restoreDefaultFocusAction,
                                 Runnable showLocationHistoryAction,
                                 BooleanSupplier canShowLocationHistorySupplier) {
        // Uses a supplier that returns null as the focus-owner supplier, so callers of this
        // shorter form give no component to restore focus to.
        this(pathField,
                locationHistoryButton,
                activationListener,
                currentDisplayPathSupplier,
                editablePathSupplier,
                navigateToLocationText,
                statusSink,
                restoreDefaultFocusAction,
                () -> null,
                showLocationHistoryAction,
                canShowLocationHistorySupplier);
    }

    FilePanelPathFieldController(JTextField pathField,
                                 JButton locationHistoryButton,
                                 Runnable activationListener,
                                 Supplier<String> currentDisplayPathSupplier,
                                 Supplier<Boolean> editablePathSupplier,
                                 Function<String, Boolean> navigateToLocationText,
                                 Consumer<String> statusSink,
                                 Runnable restoreDefaultFocusAction,
                                 Supplier<? extends Component> restoreDefaultFocusOwnerSupplier,
                                 Runnable showLocationHistoryAction,
                                 BooleanSupplier canShowLocationHistorySupplier) {
        this.pathField = pathField;
        this.locationHistoryButton = locationHistoryButton;
        this.activationListener = activationListener;
        this.currentDisplayPathSupplier = currentDisplayPathSupplier;
        this.editablePathSupplier = editablePathSupplier;
        this.navigateToLocationText = navigateToLocationText;
        this.statusSink = statusSink;
        // Null callbacks are replaced with no-op or false-returning lambdas, so later code can
        // call them without checks; the other callbacks are not guarded and must be non-null.
        this.restoreDefaultFocusAction = restoreDefaultFocusAction == null ? () -> { } : restoreDefaultFocusAction;
        this.restoreDefaultFocusOwnerSupplier = restoreDefaultFocusOwnerSupplier == null ? () -> null : restoreDefaultFocusOwnerSupplier;
        this.showLocationHistoryAction = showLocationHistoryAction == null ? () -> { } : showLocationHistoryAction;
        this.canShowLocationHistorySupplier = canShowLocationHistorySupplier == null ? () -> false : canShowLocationHistorySupplier;
    }

    /**
     * Adds listeners on each call, so a second call would register them twice and run each handler
     * twice.
     */
    void configure() {
        configureLocationHistoryButton();
        pathField.setEditable(false);
        pathField.setFocusable(false);
        applyReadOnlyCaretState();
        pathField.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        pathField.setOpaque(false);

        // Enter fires the field's action, but commitEdit() returns at once unless edit mode is
        // active.
        pathField.addActionListener(event -> commitEdit());
        pathField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                // In edit mode, gaining focus selects the whole path so typing replaces it;
                // otherwise the activation callback runs and the caret is hidden again.
                if (editing) {
                    pathField.selectAll();
                } else {
                    activationListener.run();
                    applyReadOnlyCaretState();
                }
            }

            @Override
            public void focusLost(FocusEvent event) {
                // Losing focus during an edit discards it without moving focus, because focus has
                // already gone somewhere else.
                if (editing) {
                    cancelEdit();
                } else {
                    applyReadOnlyCaretState();
                }
            }
        });
        pathField.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // The caret is hidden in a later event-queue task, so the hiding happens after
                // this mouse event has been fully handled.
                hideReadOnlyCaretLater();
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                hideReadOnlyCaretLater();
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // Only a left double-click starts editing; every other click just re-hides the
                // caret.
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                    beginEdit();
                } else {
                    hideReadOnlyCaretLater();
                }
            }
        });
        // Escape cancels the edit and also calls the default-focus action, unlike a focus loss,
        // which cancels without moving focus.
        pathField.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "cancelPathEdit");
        pathField.getActionMap().put("cancelPathEdit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                cancelEdit(true);
            }
        });

        copyPathItem.addActionListener(event -> copyCurrentPathToClipboard());
        editPathItem.addActionListener(event -> {
            // The flag goes up before the menu closes, and beginEdit() is deferred until after
            // that close is handled; the finally block clears the flag even if beginEdit() throws.
            suppressPopupFocusRestore = true;
            SwingUtilities.invokeLater(() -> {
                try {
                    beginEdit();
                } finally {
                    suppressPopupFocusRestore = false;
                }
            });
        });

        JPopupMenu pathPopup = new JPopupMenu();
        pathPopup.add(copyPathItem);
        pathPopup.add(editPathItem);
        pathPopup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                // Edit Path is enabled again each time the menu opens, and only when the supplier
                // returns TRUE; null or FALSE disables it.
                editPathItem.setEnabled(Boolean.TRUE.equals(editablePathSupplier.get()));
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                // No-op.
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent event) {
                // No-op.
            }
        });
        // The last argument is a check that turns false while an edit from the menu is pending.
        FocusSupport.installPopupFocus(
                pathPopup,
                null,
                restoreDefaultFocusOwnerSupplier,
                () -> !suppressPopupFocusRestore);
        pathField.setComponentPopupMenu(pathPopup);

        // Menu texts and the button state are applied once here, and refreshed later through
        // updateTexts() and refreshActionState().
        updateTexts();
        refreshActionState();
    }

    void updateTexts() {
        copyPathItem.setText(I18n.tr("menu.copy_path"));
        editPathItem.setText(I18n.tr("menu.edit_path"));
        // The history button is optional, so every use of it is guarded against null.
        if (locationHistoryButton != null) {
            String locationHistoryText = I18n.tr("menu.location_history");
            locationHistoryButton.setToolTipText(locationHistoryText);
            locationHistoryButton.getAccessibleContext().setAccessibleName(locationHistoryText);
        }
    }

    JTextField component() {
        return pathField;
    }


    /**
     * A null path leaves the current text unchanged but still refreshes the button and caret
     * state.
     */
    void showPath(String pathText) {
        if (pathText != null) {
            pathField.setText(pathText);
        }
        refreshActionState();
    }

    void refreshActionState() {
        if (locationHistoryButton != null) {
            locationHistoryButton.setEnabled(canShowLocationHistorySupplier.getAsBoolean());
        }
        // During an edit the caret must stay visible, so the read-only caret state is applied only
        // outside edit mode.
        if (!editing) {
            applyReadOnlyCaretState();
        }
    }

    void beginEdit() {
        // Does nothing unless the editable supplier returns TRUE. The field is made focusable
        // before requestFocus, since Swing does not give focus to a component that cannot be
        // focused.
        if (!Boolean.TRUE.equals(editablePathSupplier.get())) {
            return;
        }
        activationListener.run();
        editing = true;
        pathField.setFocusable(true);
        pathField.setEditable(true);
        pathField.setOpaque(true);
        applyEditingCaretState();
        FocusSupport.requestFocus(pathField);
        pathField.selectAll();
    }

    private void commitEdit() {
        if (!editing) {
            return;
        }
        // The text is trimmed before use, so "  /tmp  " is navigated as "/tmp". endEdit() runs
        // before navigation, so the field is read-only again whatever the outcome.
        String enteredPath = pathField.getText() == null ? "" : pathField.getText().trim();
        endEdit();
        // A blank entry navigates nowhere; it just restores the displayed path and default focus.
        if (enteredPath.isBlank()) {
            showPath(currentDisplayPathSupplier.get());
            restoreDefaultFocusAction.run();
            return;
        }
        try {
            // A false result or any exception restores the previous path and reports an invalid
            // destination. A null result also ends up here, because unboxing null throws inside
            // the try.
            if (!navigateToLocationText.apply(enteredPath)) {
                showPath(currentDisplayPathSupplier.get());
                statusSink.accept(I18n.tr("error.invalid_destination"));
            }
        } catch (Exception exception) {
            showPath(currentDisplayPathSupplier.get());
            statusSink.accept(I18n.tr("error.invalid_destination"));
        }
        // Default focus is restored after every non-blank commit, whether or not navigation
        // succeeded.
        restoreDefaultFocusAction.run();
    }

    private void cancelEdit() {
        cancelEdit(false);
    }

    /**
     * Does nothing outside edit mode, so a focus loss after a commit does not revert the text a
     * second time.
     */
    private void cancelEdit(boolean restoreDefaultFocus) {
        if (!editing) {
            return;
        }
        endEdit();
        showPath(currentDisplayPathSupplier.get());
        if (restoreDefaultFocus) {
            restoreDefaultFocusAction.run();
        }
    }

    /**
     * This is the only path that clears the editing flag, and it resets focusability, editability,
     * opacity and the caret together.
     */
    private void endEdit() {
        editing = false;
        pathField.setEditable(false);
        pathField.setFocusable(false);
        pathField.setOpaque(false);
        applyReadOnlyCaretState();
    }

    private void applyEditingCaretState() {
        pathField.getCaret().setVisible(true);
        pathField.getCaret().setSelectionVisible(true);
    }

    private void applyReadOnlyCaretState() {
        pathField.getCaret().setVisible(false);
        pathField.getCaret().setSelectionVisible(false);
    }

    /**
     * The deferred task checks the flag again, because an edit may have started before the task
     * runs.
     */
    private void hideReadOnlyCaretLater() {
        if (editing) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (!editing) {
                applyReadOnlyCaretState();
            }
        });
    }

    private void copyCurrentPathToClipboard() {
        String pathText = currentDisplayPathSupplier.get();
        // A null or blank path copies nothing and shows no status message.
        if (pathText == null || pathText.isBlank()) {
            return;
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(pathText), null);
        statusSink.accept(I18n.tr("status.path_copied"));
    }

    private void configureLocationHistoryButton() {
        if (locationHistoryButton == null) {
            return;
        }
        // The button shows only the arrow icon; its label comes from the tooltip and accessible
        // name set in updateTexts().
        locationHistoryButton.setText("");
        locationHistoryButton.setIcon(LOCATION_HISTORY_ICON);
        locationHistoryButton.setFocusable(false);
        locationHistoryButton.setMargin(new Insets(0, 6, 0, 6));
        locationHistoryButton.addActionListener(event -> showLocationHistoryAction.run());
    }

    /**
     * Fills a triangle pointing down inside a 10 by 10 box. At origin (0,0) its corners are (1,3),
     * (8,3) and (5,8), where 5 is WIDTH / 2.
     */
    private static final class DownArrowIcon implements Icon {
        private static final int WIDTH = 10;
        private static final int HEIGHT = 10;

        private static final int ARROW_LEFT = 1;
        private static final int ARROW_RIGHT = 8;
        private static final int ARROW_TOP = 3;
        private static final int ARROW_BOTTOM = 8;

        @Override
        public int getIconWidth() {
            return WIDTH;
        }

        @Override
        public int getIconHeight() {
            return HEIGHT;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Drawing uses a copy of the graphics context, so the antialiasing hint and colour do
            // not leak to the caller; the copy is disposed in finally.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            try {
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2D.setColor(iconColor(component));
                graphics2D.fillPolygon(
                        new int[] {x + ARROW_LEFT, x + ARROW_RIGHT, x + (WIDTH / 2)},
                        new int[] {y + ARROW_TOP, y + ARROW_TOP, y + ARROW_BOTTOM},
                        3);
            } finally {
                graphics2D.dispose();
            }
        }

        private static Color iconColor(Component component) {
            Color foreground = component == null ? null : component.getForeground();
            if (foreground == null) {
                foreground = Color.GRAY;
            }
            // The component's foreground, or gray if it has none, is drawn with alpha 160 when the
            // component is enabled or absent and 80 when it is disabled, so a disabled button
            // shows a fainter arrow.
            int alpha = component == null || component.isEnabled() ? 160 : 80;
            return new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), alpha);
        }
    }
}
