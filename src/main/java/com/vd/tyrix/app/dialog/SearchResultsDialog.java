/*
 * Builds and shows a modeless window that lists search results, each drawn as a bold name over a
 * shortened, HTML-escaped parent path, with the full path as its tooltip. A double click or Enter
 * on the list passes the selected result to the selection handler and then disposes the window.
 * The optional left and right new-tab buttons run their action and then dispose the dialog. The
 * same results feed a tab-separated text report, which is registered as a print target only while
 * the list is non-empty. show builds everything, preselects the first row, and only then packs,
 * positions and displays the dialog.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.EntrySearchService;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Modeless dialog that lists search results with their parent paths and hands
 * the activated result to a selection handler.
 */
final class SearchResultsDialog {
    private SearchResultsDialog() {
    }

    static void show(
            Component parent,
            List<EntrySearchService.SearchResult> results,
            String title,
            Dimension preferredSize,
            Consumer<EntrySearchService.SearchResult> selectionHandler,
            Runnable openInLeftNewTabAction,
            Runnable openInRightNewTabAction
    ) {
        // The rows are fixed to the array taken here, while the print report reads the results
        // list itself whenever it is invoked.
        JList<EntrySearchService.SearchResult> list = new JList<>(results.toArray(EntrySearchService.SearchResult[]::new));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new SearchResultRenderer());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click count of exactly 2 opens the result, so a single click just selects
                // and a triple click does nothing.
                if (e.getClickCount() == 2) {
                    openSelectedResult(list, selectionHandler);
                }
            }
        });
        // Enter is bound only while the list has focus, and it goes through the same helper as a
        // double click, so both paths share the null checks and the closing step.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "openSelectedResult");
        list.getActionMap().put("openSelectedResult", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSelectedResult(list, selectionHandler);
            }
        });

        Window owner = DialogUi.resolveOwner(parent);
        JScrollPane scrollPane = new JScrollPane(list);
        // A null size falls back to a medium size derived from the owner window.
        scrollPane.setPreferredSize(preferredSize == null ? DialogUi.mediumDialogSize(owner) : preferredSize);

        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JButton openInLeftNewTabButton = new JButton(I18n.tr("dialog.search_open_in_left_new_tab"));
        openInLeftNewTabButton.addActionListener(event -> runAndClose(dialog, openInLeftNewTabAction));
        // The button is hidden when its action is null; runAndClose also tolerates a null action,
        // so a click would only close the dialog.
        openInLeftNewTabButton.setVisible(openInLeftNewTabAction != null);

        JButton openInRightNewTabButton = new JButton(I18n.tr("dialog.search_open_in_right_new_tab"));
        openInRightNewTabButton.addActionListener(event -> runAndClose(dialog, openInRightNewTabAction));
        openInRightNewTabButton.setVisible(openInRightNewTabAction != null);

        DialogPrintTargets.registerTextReportIf(dialog, () -> !results.isEmpty(), () -> reportText(results));

        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());

        dialog.setContentPane(DialogUi.contentPanel(
                null,
                scrollPane,
                DialogUi.buttonRow(openInLeftNewTabButton, openInRightNewTabButton, closeButton)
        ));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> list);

        // The first row is preselected so that Enter works at once; with no results nothing is
        // selected and openSelectedResult returns early.
        if (!results.isEmpty()) {
            list.setSelectedIndex(0);
            list.ensureIndexIsVisible(0);
        }

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Screen fitting runs after centring so that it can pull back a dialog that the centring
        // pushed partly off screen.
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * The action runs before disposal, and the dialog is disposed even when the action is null.
     */
    private static void runAndClose(JDialog dialog, Runnable action) {
        if (action != null) {
            action.run();
        }
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /**
     * Returns without effect when there is no handler or no selected row; otherwise it calls the
     * handler first and then disposes the window that contains the list, which here is the dialog.
     */
    private static void openSelectedResult(
            JList<EntrySearchService.SearchResult> list,
            Consumer<EntrySearchService.SearchResult> selectionHandler
    ) {
        if (selectionHandler == null) {
            return;
        }
        EntrySearchService.SearchResult selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        selectionHandler.accept(selected);
        Window window = SwingUtilities.getWindowAncestor(list);
        if (window != null) {
            window.dispose();
        }
    }

    /**
     * Keeps the default label colours and borders for selection and focus, then swaps in two-line
     * HTML text; values that are not SearchResult keep the default text.
     */
    private static final class SearchResultRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
        ) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof EntrySearchService.SearchResult result) {
                String parentPath = result.parentDisplayPath();
                // Both parts are escaped so that a name or path containing < or & is shown
                // literally instead of being parsed as markup.
                setText("<html><b>" + escapeHtml(result.name()) + "</b><br>"
                        + "<span style='font-size:small;'>" + escapeHtml(compactPath(parentPath)) + "</span></html>");
                setToolTipText(parentPath);
            }
            return this;
        }
    }

    /**
     * Returns a compact parent-folder hint for search rows. Short paths remain
     * untouched, while long paths keep both ends so users can still recognize the
     * location.
     */
    private static String compactPath(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        int maxLength = 64;
        // A path of exactly 64 characters is still returned whole.
        if (trimmed.length() <= maxLength) {
            return trimmed;
        }
        int separatorLength = 3;
        // keep = (64 - 3) / 2 = 30, so a 100-character path becomes its first 30 characters,
        // "...", and its last 30, which is 63 characters in all.
        int keep = (maxLength - separatorLength) / 2;
        return trimmed.substring(0, keep) + "..." + trimmed.substring(trimmed.length() - keep);
    }

    /**
     * Writes one line per non-null result as the name, a tab, then the parent path; a null or
     * empty list gives "". stripTrailing removes the final line separator, along with any
     * whitespace at the end of the last path.
     */
    private static String reportText(List<EntrySearchService.SearchResult> results) {
        if (results == null || results.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (EntrySearchService.SearchResult result : results) {
            if (result == null) {
                continue;
            }
            builder.append(result.name())
                    .append('\t')
                    .append(result.parentDisplayPath())
                    .append(System.lineSeparator());
        }
        return builder.toString().stripTrailing();
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The & is replaced first so that the & in entities produced by the later replacements is
        // not escaped a second time.
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
