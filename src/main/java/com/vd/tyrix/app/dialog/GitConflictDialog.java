/*
 * Builds and shows a non-modal dialog for one file in a Git merge conflict, with read-only
 * monospaced tabs for the working tree, ours, theirs and base versions of its content. The two
 * resolution buttons pass the chosen side to the caller's handler and then dispose the dialog.
 * With no handler, both buttons are disabled. Printing is wired through a supplier, so each print
 * request uses whichever tab is selected at that moment.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitConflictFile;
import com.vd.tyrix.git.GitConflictSide;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.SwingPrintTargets;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;

final class GitConflictDialog {
    /**
     * Applied to the tab pane rather than the dialog, so pack() sizes the dialog around it plus
     * the header and footer.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(920, 560);

    private GitConflictDialog() {
    }

    /**
     * Does nothing when conflictFile is null; resolutionHandler may be null, in which case only
     * viewing and closing are possible.
     */
    static void show(Component parent, GitConflictFile conflictFile, Consumer<GitConflictSide> resolutionHandler) {
        if (conflictFile == null) {
            return;
        }

        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(
            owner,
            I18n.tr("dialog.git_conflict_title", conflictFile.path()),
            Dialog.ModalityType.MODELESS
        );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
        JLabel pathLabel = DialogUi.cappedWidthLabel(
            I18n.tr("dialog.git_conflict_path", conflictFile.path()),
            820
        );
        JLabel repositoryLabel = DialogUi.cappedWidthLabel(
            I18n.tr("dialog.git_conflict_repository", conflictFile.repositoryRoot()),
            820
        );
        header.add(pathLabel);
        header.add(repositoryLabel);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(I18n.tr("dialog.git_conflict_tab_working_tree"), scrollPane(conflictFile.workingTreeContent()));
        tabs.addTab(I18n.tr("dialog.git_conflict_tab_ours"), scrollPane(conflictFile.oursContent()));
        tabs.addTab(I18n.tr("dialog.git_conflict_tab_theirs"), scrollPane(conflictFile.theirsContent()));
        tabs.addTab(I18n.tr("dialog.git_conflict_tab_base"), scrollPane(conflictFile.baseContent()));
        tabs.setPreferredSize(PREFERRED_SIZE);

        JButton useOursButton = new JButton(I18n.tr("button.git_use_ours"));
        // Disabled when there is no handler; the null check inside the listener still guards the
        // call.
        useOursButton.setEnabled(resolutionHandler != null);
        useOursButton.addActionListener(event -> {
            if (resolutionHandler != null) {
                resolutionHandler.accept(GitConflictSide.OURS);
            }
            // Runs after the handler, so if the handler throws, the dialog stays open.
            dialog.dispose();
        });

        JButton useTheirsButton = new JButton(I18n.tr("button.git_use_theirs"));
        useTheirsButton.setEnabled(resolutionHandler != null);
        useTheirsButton.addActionListener(event -> {
            if (resolutionHandler != null) {
                resolutionHandler.accept(GitConflictSide.THEIRS);
            }
            dialog.dispose();
        });

        // A supplier rather than a fixed target, so switching tabs changes what gets printed.
        DialogPrintTargets.register(dialog, () -> selectedTabTarget(dialog, tabs));

        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());

        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.add(DialogUi.cappedWidthLabel(I18n.tr("dialog.git_conflict_hint"), 560), BorderLayout.CENTER);
        footer.add(DialogUi.buttonRow(useOursButton, useTheirsButton, closeButton), BorderLayout.EAST);

        dialog.setContentPane(DialogUi.contentPanel(header, tabs, footer));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> tabs);
        // Enter triggers Close rather than either resolution button.
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Each tab gets its own read-only text area inside a scroll pane; selectedTabTarget relies on
     * exactly this nesting.
     */
    private static JScrollPane scrollPane(String content) {
        JTextArea textArea = new JTextArea(displayContent(content));
        textArea.setEditable(false);
        textArea.setLineWrap(false);
        textArea.setWrapStyleWord(false);
        // Switches to a monospaced family while keeping the look-and-feel's font size.
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
        textArea.setCaretPosition(0);

        return new JScrollPane(textArea);
    }

    /**
     * A null side, such as a missing base version, shows a translated placeholder instead of an
     * empty tab.
     */
    private static String displayContent(String content) {
        return content == null
            ? I18n.tr("dialog.git_conflict_content_missing")
            : content;
    }

    private static Optional<PrintTarget> selectedTabTarget(JDialog dialog, JTabbedPane tabs) {
        if (dialog == null || tabs == null || tabs.getSelectedIndex() < 0) {
            return Optional.empty();
        }
        // Any tab not shaped as scroll pane, then viewport, then text area yields no target
        // instead of failing.
        if (!(tabs.getSelectedComponent() instanceof JScrollPane scrollPane)
            || !(scrollPane.getViewport() instanceof JViewport viewport)
            || !(viewport.getView() instanceof JTextArea textArea)) {
            return Optional.empty();
        }
        // For example, the dialog title, then " - ", then the selected tab's title.
        String title = dialog.getTitle() + " - " + tabs.getTitleAt(tabs.getSelectedIndex());
        return Optional.of(SwingPrintTargets.text(title, textArea));
    }
}
