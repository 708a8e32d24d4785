/*
 * Builds and shows a document-modal list of favorites with open, move up, move down, remove and
 * close buttons. The list is filled from the supplier on every refresh, so after a move or remove
 * handler runs, the re-read supplier must already reflect that change for the list to update.
 * Selection survives a refresh by matching ids, or by falling back to the previous position.
 * Opening an entry calls the open handler and then disposes the dialog, and show returns once the
 * dialog is gone.
 */
package com.vd.tyrix.app.favorites;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.favorites.FavoriteLocation;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

final class FavoriteLocationsDialog {

    /**
     * Initial size of the list's scroll area, applied before the dialog is packed.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(560, 320);

    private FavoriteLocationsDialog() {
    }

    static void show(Component parent, Supplier<List<FavoriteLocation>> favoritesSupplier,
                     Consumer<FavoriteLocation> openHandler, Consumer<FavoriteLocation> removeHandler,
                     BiConsumer<FavoriteLocation, Integer> moveHandler) {
        // Null arguments become an empty list or no-op handlers, so the button actions never check
        // for null.
        Supplier<List<FavoriteLocation>> safeSupplier = favoritesSupplier == null ? List::of : favoritesSupplier;
        Consumer<FavoriteLocation> safeOpenHandler = openHandler == null ? favorite -> {
        } : openHandler;
        Consumer<FavoriteLocation> safeRemoveHandler = removeHandler == null ? favorite -> {
        } : removeHandler;
        BiConsumer<FavoriteLocation, Integer> safeMoveHandler = moveHandler == null ? (favorite, offset) -> {
        } : moveHandler;

        DefaultListModel<FavoriteLocation> model = new DefaultListModel<>();
        JList<FavoriteLocation> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new FavoriteRenderer());

        // A single space rather than empty text keeps the label's line height, so the layout does
        // not jump when the empty message appears.
        JLabel emptyLabel = new JLabel(" ", JLabel.LEFT);
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

        JButton openButton = new JButton(I18n.tr("button.open"));
        JButton moveUpButton = new JButton(I18n.tr("button.move_up"));
        JButton moveDownButton = new JButton(I18n.tr("button.move_down"));
        JButton removeButton = new JButton(I18n.tr("button.remove"));
        JButton closeButton = new JButton(I18n.tr("button.close"));

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(PREFERRED_SIZE);

        // DOCUMENT_MODAL makes setVisible block until the dialog is disposed, so show does not
        // return while the dialog is open.
        JDialog dialog = new JDialog(resolveOwner(parent), I18n.tr("dialog.favorites_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Runnable updateButtonState = () -> updateButtonState(list, openButton, moveUpButton, moveDownButton, removeButton);
        // Reloads the list, keeping the current selection or its position when it is gone
        Runnable refresh = () -> refreshList(model, list, safeSupplier.get(), list.getSelectedValue(), list.getSelectedIndex(), emptyLabel, updateButtonState);

        // Open, double click and Enter all go through openSelected, so each closes the dialog the
        // same way.
        openButton.addActionListener(event -> openSelected(dialog, list, safeOpenHandler));
        moveUpButton.addActionListener(event -> moveSelected(list, -1, safeMoveHandler, refresh));
        moveDownButton.addActionListener(event -> moveSelected(list, 1, safeMoveHandler, refresh));
        removeButton.addActionListener(event -> removeSelected(list, safeRemoveHandler, refresh));
        closeButton.addActionListener(event -> dialog.dispose());
        // Button state follows every selection change, including the selection set by refreshList.
        list.addListSelectionListener(event -> updateButtonState.run());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                    openSelected(dialog, list, safeOpenHandler);
                }
            }
        });
        // Enter is bound only while the list itself has focus.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "openSelectedFavorite");
        list.getActionMap().put("openSelectedFavorite", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openSelected(dialog, list, safeOpenHandler);
            }
        });

        dialog.setContentPane(DialogUi.contentPanel(
                emptyLabel,
                scrollPane,
                DialogUi.buttonRow(openButton, moveUpButton, moveDownButton, removeButton, closeButton)
        ));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> list);

        // On the first fill nothing is selected, so the fallback index is -1; Math.min(-1, size -
        // 1) gives -1, which Math.max clamps to 0, so the first entry starts selected.
        refresh.run();
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    private static void refreshList(DefaultListModel<FavoriteLocation> model, JList<FavoriteLocation> list,
                                    List<FavoriteLocation> favorites, FavoriteLocation preferredSelection,
                                    int fallbackIndex, JLabel emptyLabel, Runnable updateButtonState) {
        List<FavoriteLocation> safe = favorites == null ? List.of() : favorites;
        model.clear();
        for (FavoriteLocation favorite : safe) {
            // Null and invalid entries are skipped, so model indexes can differ from the
            // supplier's list; handlers receive the favorite object, never an index.
            if (favorite != null && favorite.valid()) {
                model.addElement(favorite);
            }
        }
        // After a move the same favorite is found by id at its new index and stays selected.
        int selectedIndex = findIndex(model, preferredSelection);
        if (selectedIndex < 0 && model.getSize() > 0) {
            // If the selected favorite is gone, its old index is reused and clamped: removing
            // index 4 of 5 leaves 4 items and selects index 3, while removing index 1 selects the
            // entry that slid into index 1.
            selectedIndex = Math.max(0, Math.min(fallbackIndex, model.getSize() - 1));
        }
        if (selectedIndex >= 0) {
            list.setSelectedIndex(selectedIndex);
            list.ensureIndexIsVisible(selectedIndex);
        } else {
            list.clearSelection();
        }
        emptyLabel.setText(model.isEmpty() ? I18n.tr("dialog.favorites_empty") : " ");
        updateButtonState.run();
    }

    private static void updateButtonState(JList<FavoriteLocation> list, JButton openButton, JButton moveUpButton,
                                          JButton moveDownButton, JButton removeButton) {
        int selectedIndex = list.getSelectedIndex();
        // The index is checked against the model size as well, so a stale index can't enable the
        // buttons.
        boolean hasSelection = selectedIndex >= 0 && selectedIndex < list.getModel().getSize();
        openButton.setEnabled(hasSelection);
        // Up is disabled on the first row and down on the last, so with a single entry both are
        // off.
        moveUpButton.setEnabled(hasSelection && selectedIndex > 0);
        moveDownButton.setEnabled(hasSelection && selectedIndex < list.getModel().getSize() - 1);
        removeButton.setEnabled(hasSelection);
    }

    private static void openSelected(JDialog dialog, JList<FavoriteLocation> list, Consumer<FavoriteLocation> openHandler) {
        FavoriteLocation selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        // The dialog closes whatever the handler does, so the handler must report a failed open
        // itself.
        openHandler.accept(selected);
        dialog.dispose();
    }

    private static void moveSelected(JList<FavoriteLocation> list, int offset, BiConsumer<FavoriteLocation, Integer> moveHandler,
                                     Runnable refresh) {
        FavoriteLocation selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        moveHandler.accept(selected, offset);
        refresh.run();
    }

    private static void removeSelected(JList<FavoriteLocation> list, Consumer<FavoriteLocation> removeHandler, Runnable refresh) {
        FavoriteLocation selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        removeHandler.accept(selected);
        refresh.run();
    }

    private static int findIndex(DefaultListModel<FavoriteLocation> model, FavoriteLocation favorite) {
        if (favorite == null) {
            return -1;
        }
        for (int index = 0; index < model.getSize(); index++) {
            // Entries match on id, not on object equality, so a reloaded instance with the same id
            // counts as the same favorite.
            if (Objects.equals(model.get(index).id(), favorite.id())) {
                return index;
            }
        }
        return -1;
    }

    private static Window resolveOwner(Component parent) {
        return DialogUi.resolveOwner(parent);
    }

    private static final class FavoriteRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets the selection colors and focus border; the tooltip is cleared
            // because one renderer instance paints every cell.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setToolTipText(null);
            if (value instanceof FavoriteLocation favorite) {
                // Favorites show their display path and get extra padding, while any other value
                // keeps the superclass text and border.
                setText(favorite.displayPath());
                setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            }
            return this;
        }
    }
}
