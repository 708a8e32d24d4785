/*
 * Holds one lazily built editor workspace view and forwards menu-level commands and queries to it.
 * Color settings and the state-change listener are kept here, so values set before the view exists
 * are applied when view() first builds it. Most forwarding methods answer false or empty, or do
 * nothing, while no view exists; methods that call view() create it instead. Opening a file from
 * the chooser and creating a new draft both run on a SwingWorker background thread. Its done()
 * step runs on the Swing event thread, opens the result, shows and focuses the workspace, and
 * resets the status; on failure it shows an error dialog.
 */
package com.vd.tyrix.app.editor;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.settings.model.EditorColorSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.TabStripColors;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public final class TextEditorWorkspaceController {
  private final Component parent;
  private final AppDialogService dialogService;
  private final Consumer<String> statusSink;
  private final Runnable postSaveRefreshAction;

  /**
   * The same instance is handed to the view and is also used from the SwingWorker background
   * threads in openPath and createNewFile.
   */
  private final EntryTextEditorService editorService = new EntryTextEditorService();
  /**
   * Stays null until view() first runs, which is why each forwarding method checks it before use.
   */
  private TextEditorWorkspaceView editorView;
  /**
   * No-op defaults, so callers never need a null check before running these.
   */
  private Runnable workspacePresenter = () -> {};
  private Runnable stateChangeListener = () -> {};
  /**
   * Remembered here so colors set before the view exists can be applied when view() builds it;
   * later changes update both this field and the live view.
   */
  private EditorColorSettings editorColorSettings = EditorColorSettings.defaults();
  private TabStripColors tabStripColors = TabStripColors.darkDefaults();

  public TextEditorWorkspaceController(
      Component parent, AppDialogService dialogService, Consumer<String> statusSink) {
    // Delegates with a no-op post-save refresh, so newly created drafts trigger nothing extra
    // after saving.
    this(parent, dialogService, statusSink, () -> {});
  }

  public TextEditorWorkspaceController(
      Component parent,
      AppDialogService dialogService,
      Consumer<String> statusSink,
      Runnable postSaveRefreshAction) {
    this.parent = parent;
    // Null collaborators are swapped for a default dialog service, a status sink that drops
    // messages and a no-op refresh, so no later call needs a null check.
    this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
    this.statusSink = statusSink == null ? message -> {} : statusSink;
    this.postSaveRefreshAction = postSaveRefreshAction == null ? () -> {} : postSaveRefreshAction;
  }

  /**
   * A null document is ignored. Otherwise the view is created if needed, the document is opened
   * with its callback, and the workspace is presented and focused.
   */
  public void open(EntryEditorDocument document, Runnable savedCallback) {
    if (document == null) {
      return;
    }
    view().open(document, savedCallback);
    showEditorWorkspaceInternal();
  }

  public void showEditorWorkspace() {
    showEditorWorkspaceInternal();
  }

  public void openFromFileChooser() {
    Path path = dialogService.chooseOpenFile(parent, I18n.tr("menu.editor_open"), null, null);
    // A null path means the chooser was dismissed, so nothing is loaded.
    if (path == null) {
      return;
    }
    openPath(path);
  }

  public void createNewFile() {
    String fileName =
        dialogService.prompt(
            parent,
            I18n.tr("dialog.new_file_prompt"),
            I18n.tr("dialog.new_file_title"),
            JOptionPane.PLAIN_MESSAGE);
    // Cancelling the prompt (null) or entering only whitespace aborts. Any other name is passed on
    // untrimmed.
    if (fileName == null || fileName.isBlank()) {
      return;
    }
    createNewFile(fileName);
  }

  /**
   * Builds the view on first call, so embedding the component creates the workspace and sets the
   * status to ready.
   */
  public JComponent component() {
    return view();
  }

  public boolean hasOpenDocuments() {
    return editorView != null && editorView.hasOpenDocuments();
  }

  public boolean canSaveCurrentDocument() {
    return editorView != null && editorView.canSaveCurrentDocument();
  }

  public void saveCurrentDocument() {
    if (editorView != null) {
      editorView.saveCurrentDocument();
    }
  }

  public boolean canSaveCurrentDocumentAs() {
    return editorView != null && editorView.canSaveCurrentDocumentAs();
  }

  public void saveCurrentDocumentAs() {
    if (editorView != null) {
      editorView.saveCurrentDocumentAs();
    }
  }

  public boolean hasCurrentDocument() {
    return editorView != null && editorView.hasCurrentDocument();
  }

  public Optional<PrintTarget> currentPrintTarget() {
    return editorView == null ? Optional.empty() : editorView.currentPrintTarget();
  }

  public boolean canCopySelection() {
    return editorView != null && editorView.canCopySelection();
  }

  public void copySelection() {
    if (editorView != null) {
      editorView.copySelection();
    }
  }

  public boolean canCutSelection() {
    return editorView != null && editorView.canCutSelection();
  }

  public void cutSelection() {
    if (editorView != null) {
      editorView.cutSelection();
    }
  }

  public boolean canPasteClipboard() {
    return editorView != null && editorView.canPasteClipboard();
  }

  public void pasteClipboard() {
    if (editorView != null) {
      editorView.pasteClipboard();
    }
  }

  public boolean canUndo() {
    return editorView != null && editorView.canUndo();
  }

  public void undo() {
    if (editorView != null) {
      editorView.undo();
    }
  }

  public boolean canRedo() {
    return editorView != null && editorView.canRedo();
  }

  public void redo() {
    if (editorView != null) {
      editorView.redo();
    }
  }

  public void showFindDialog() {
    if (editorView != null) {
      editorView.showFindDialog();
    }
  }

  public void showReplaceDialog() {
    if (editorView != null) {
      editorView.showReplaceDialog();
    }
  }

  public void showGoToLineDialog() {
    if (editorView != null) {
      editorView.showGoToLineDialog();
    }
  }

  public boolean canCloseCurrentTab() {
    return editorView != null && editorView.canCloseCurrentTab();
  }

  public void closeCurrentTab() {
    if (editorView != null) {
      editorView.closeCurrentTab();
    }
  }

  public boolean canCloseOtherTabs() {
    return editorView != null && editorView.canCloseOtherTabs();
  }

  public void closeOtherTabs() {
    if (editorView != null) {
      editorView.closeOtherTabs();
    }
  }

  public boolean canCloseAllTabs() {
    return editorView != null && editorView.canCloseAllTabs();
  }

  public void closeAllTabs() {
    if (editorView != null) {
      editorView.closeAllTabs();
    }
  }

  /**
   * Unlike the guarded forwarding methods above, this and the two apply methods below call view()
   * and so create the workspace if it does not exist yet.
   */
  public void requestFocusInEditor() {
    view().requestEditorFocus();
  }

  public void applyEditorSettings(EditorSettings settings) {
    view().applyEditorSettings(settings);
  }

  public void applyEditorColors(EditorColorSettings colorSettings) {
    // A null argument resets to the defaults; the stored value is reused if the view is built
    // later.
    editorColorSettings = colorSettings == null ? EditorColorSettings.defaults() : colorSettings;
    if (editorView != null) {
      editorView.applyEditorColors(editorColorSettings);
    }
  }

  public void applyTabStripColors(TabStripColors colors) {
    tabStripColors = colors == null ? TabStripColors.darkDefaults() : colors;
    if (editorView != null) {
      editorView.applyTabStripColors(tabStripColors);
    }
  }

  public void applyShortcutSettings(ShortcutSettings settings) {
    view().applyShortcutSettings(settings);
  }

  public void setWorkspacePresenter(Runnable presenter) {
    workspacePresenter = presenter == null ? () -> {} : presenter;
  }

  public void setWindowStateChangeListener(Runnable listener) {
    // Stored even when no view exists; view() installs it on construction.
    stateChangeListener = listener == null ? () -> {} : listener;
    if (editorView != null) {
      editorView.setStateChangeListener(stateChangeListener);
    }
  }

  private void showEditorWorkspaceInternal() {
    // Called only so that editorView is non-null before it is dereferenced below. Focus is
    // requested after the presenter has run.
    view();
    workspacePresenter.run();
    editorView.requestEditorFocus();
  }

  private void openPath(Path path) {
    // Shows a loading status before the worker starts; every branch of done() replaces it with the
    // ready status.
    statusSink.accept(I18n.tr("status.editor_loading"));
    new SwingWorker<EntryEditorDocument, Void>() {
      @Override
      protected EntryEditorDocument doInBackground() throws IOException {
        // Runs off the event thread; an IOException here surfaces in done() as an
        // ExecutionException.
        return editorService.load(path);
      }

      @Override
      protected void done() {
        try {
          // get() returns the loaded document or rethrows the background failure wrapped in
          // ExecutionException.
          EntryEditorDocument document = get();
          // Documents loaded from disk get a no-op saved callback, whereas new drafts receive
          // postSaveRefreshAction.
          open(document, () -> {});
          statusSink.accept(I18n.tr("status.ready"));
        } catch (InterruptedException ex) {
          // Restores the interrupt flag that get() cleared by throwing.
          Thread.currentThread().interrupt();
          statusSink.accept(I18n.tr("status.ready"));
        } catch (CancellationException ignored) {
          statusSink.accept(I18n.tr("status.ready"));
        } catch (ExecutionException ex) {
          Throwable failure = ex.getCause();
          // Falls back to the localized message when there is no cause or the cause has no
          // message.
          String message =
              failure != null && failure.getMessage() != null
                  ? failure.getMessage()
                  : I18n.tr("error.editor_open_failed");
          dialogService.showMessage(
              parent, message, I18n.tr("dialog.editor_open_error"), JOptionPane.ERROR_MESSAGE);
          statusSink.accept(I18n.tr("status.ready"));
        }
      }
    }.execute();
  }

  private void createNewFile(String fileName) {
    statusSink.accept(I18n.tr("status.editor_creating_draft"));
    new SwingWorker<EntryEditorDocument, Void>() {
      @Override
      protected EntryEditorDocument doInBackground() throws IOException {
        // Runs off the event thread; failures come back through get() in done(), as in openPath.
        return editorService.createDraft(fileName);
      }

      @Override
      protected void done() {
        try {
          EntryEditorDocument document = get();
          // Drafts are opened with postSaveRefreshAction, so saving a new file runs the refresh
          // passed to the constructor.
          open(document, postSaveRefreshAction);
          statusSink.accept(I18n.tr("status.ready"));
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          statusSink.accept(I18n.tr("status.ready"));
        } catch (CancellationException ignored) {
          statusSink.accept(I18n.tr("status.ready"));
        } catch (ExecutionException ex) {
          Throwable failure = ex.getCause();
          String message =
              failure != null && failure.getMessage() != null
                  ? failure.getMessage()
                  : I18n.tr("error.editor_create_failed");
          dialogService.showMessage(
              parent, message, I18n.tr("dialog.new_file_error"), JOptionPane.ERROR_MESSAGE);
          statusSink.accept(I18n.tr("status.ready"));
        }
      }
    }.execute();
  }

  private TextEditorWorkspaceView view() {
    // Built at most once. The listener and stored colors are applied right after construction, so
    // settings made before the view existed still take effect.
    if (editorView == null) {
      editorView =
          new TextEditorWorkspaceView(parent, dialogService, editorService, statusSink);
      editorView.setStateChangeListener(stateChangeListener);
      editorView.applyTabStripColors(tabStripColors);
      editorView.applyEditorColors(editorColorSettings);
      statusSink.accept(I18n.tr("status.ready"));
    }
    return editorView;
  }
}
