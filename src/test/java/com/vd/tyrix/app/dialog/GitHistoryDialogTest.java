/*
 * Creates a Git repository with one commit, adds an uncommitted file and asks GitService for that
 * file's history. It then opens GitHistoryDialog on the event thread and collects the text of
 * every JTextArea in each showing dialog. The only text expected is the localized empty-history
 * message, so a file without commits must show nothing else.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.git.GitService;
import com.vd.tyrix.i18n.I18n;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class GitHistoryDialogTest {
    @TempDir
    Path folder;

    @Test
    void fileHistoryOfAFileWithNoCommitsShowsTheEmptyText() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        try (Git git = Git.init().setDirectory(folder.toFile()).call()) {
            Files.writeString(folder.resolve("a.txt"), "a\n");
            git.add().addFilepattern("a.txt").call();
            // Signing is off and author and committer are set explicitly, so the commit does not
            // depend on the user's Git configuration.
            git.commit().setMessage("a").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").setSign(false).call();
        }
        Path file = Files.writeString(folder.resolve("new.txt"), "new\n");
        GitHistoryResult history = new GitService().fileHistory(folder, file);
        List<String> texts = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            GitHistoryDialog.show(null, history, (commit, changedFile) -> { });
            // Still inside the same event-thread call, the dialog is found among the open windows
            // and disposed after its texts are read.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    collectTexts(dialog, texts);
                    dialog.dispose();
                }
            }
        });
        assertEquals(List.of(I18n.tr("dialog.git_file_history_empty")), texts);
    }

    /**
     * Recursive walk; the children of a JTextArea itself are not visited.
     */
    private static void collectTexts(Container container, List<String> texts) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextArea area) {
                texts.add(area.getText());
            } else if (component instanceof Container child) {
                collectTexts(child, texts);
            }
        }
    }
}
