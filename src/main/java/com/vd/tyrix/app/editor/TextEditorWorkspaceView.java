/*
 * Hosts a tabbed text editor: each opened entry document gets a panel with an editor and a status
 * bar, added as a card to a CardLayout and listed in a tab strip. tabPanels holds the visible tab
 * order, editorTabs maps each panel to its per-tab state, and selectedTabPanel marks the active
 * one that most public commands act on. Saves run the service call on a SwingWorker and finish on
 * the event thread, and edits are refused while a tab's save is in flight. Closing a modified or
 * draft tab asks Save, Discard or Cancel, and every tab-strip rebuild notifies stateChangeListener
 * so outer menus can re-query the can* methods.
 */
package com.vd.tyrix.app.editor;

import com.vd.txeditor.EditorDocument;
import com.vd.txeditor.EditorSettings;
import com.vd.txeditor.swing.TxTextEditorComponent;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintablePrintTarget;
import com.vd.tyrix.print.TextReportPrintable;
import com.vd.tyrix.settings.model.EditorColorSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.view.StatusLabelStyle;
import com.vd.tyrix.ui.view.TyrixTabStrip;
import com.vd.tyrix.ui.view.WorkspaceContentStyle;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class TextEditorWorkspaceView extends JPanel {
    /**
     * Card name of the placeholder panel; removeTab switches back to it once the last tab is gone.
     */
    private static final String EMPTY_CARD_ID = "editor-empty";

    private final Component parent;
    private final AppDialogService dialogService;
    private final EntryTextEditorService editorService;
    private final Consumer<String> statusSink;
    private final TyrixTabStrip tabStrip = new TyrixTabStrip();
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final JPanel emptyPanel = new JPanel(new BorderLayout());
    private final JLabel emptyLabel = new JLabel(I18n.tr("workspace.editor_empty"), SwingConstants.CENTER);
    /**
     * Tab order as shown in the strip; an index into this list is what the strip callbacks
     * receive, so it must stay in step with the tabs passed to tabStrip.rebuild.
     */
    private final List<JPanel> tabPanels = new ArrayList<>();
    /**
     * Keyed by the same panels as tabPanels; containsKey is how a finished save worker tells
     * whether its tab was removed meanwhile.
     */
    private final Map<JPanel, EditorTab> editorTabs = new LinkedHashMap<>();

    /**
     * No-op by default so callers can invoke it without a null check; it runs after every strip
     * rebuild and when a save starts.
     */
    private Runnable stateChangeListener = () -> {};
    /**
     * Last applied settings; open() applies them to each new editor, and the apply* methods
     * replace them and push them to the open tabs.
     */
    private EditorSettings editorSettings = EditorSettings.defaults();
    private EditorColorSettings editorColorSettings = EditorColorSettings.defaults();
    private TabStripColors tabStripColors = TabStripColors.darkDefaults();
    private ShortcutSettings shortcutSettings = ShortcutSettings.defaults();
    /**
     * Only ever incremented, so a card id is never reused after its tab closes.
     */
    private int nextTabId;
    /**
     * Null only when no tab is open; selectTab sets it and removeTab clears or moves it.
     */
    private JPanel selectedTabPanel;

    TextEditorWorkspaceView(
            Component parent,
            AppDialogService dialogService,
            EntryTextEditorService editorService,
            Consumer<String> statusSink
    ) {
        super(new BorderLayout());
        this.parent = parent;
        // Null collaborators are replaced with a default service or a no-op sink, so later code
        // calls them without checks.
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.editorService = editorService == null ? new EntryTextEditorService() : editorService;
        this.statusSink = statusSink == null ? message -> {
        } : statusSink;
        configureView();
    }

    /**
     * A document whose id has a non-blank uri already shown in a tab just reselects that tab;
     * documents with no id or a blank uri always get a new tab, because findTabPanel returns null
     * for them.
     */
    void open(EntryEditorDocument document, Runnable savedCallback) {
        if (document == null || document.document() == null) {
            return;
        }
        JPanel existing = findTabPanel(document.document());
        if (existing != null) {
            selectTab(existing);
            return;
        }

        JPanel tabPanel = new JPanel(new BorderLayout());
        // Settings are applied before the listeners are attached, using whatever was last passed
        // to applyEditorSettings and applyEditorColors.
        TxTextEditorComponent editor = new TxTextEditorComponent(document.document());
        editor.applySettings(editorSettings);
        editor.applyColorSettings(editorColorSettings);
        JLabel statusLabel = new JLabel();
        EditorTab tab = new EditorTab(
                document,
                tabPanel,
                nextCardId(),
                editor,
                savedCallback == null ? () -> {} : savedCallback,
                statusLabel
        );
        // The save keystroke is bound to this specific panel, while find, replace and go-to-line
        // act on whichever tab is selected when the key fires.
        applyShortcutSettings(editor, tabPanel);
        // Editor changes refresh the strip title, which carries the dirty marker, and the status
        // label of this tab.
        editor.addStateChangeListener(() -> updateTabState(tabPanel));
        editor.addStatusChangeListener(() -> updateStatus(tabPanel));

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBorder(StatusLabelStyle.statusBarBorder());
        bottomPanel.add(statusLabel, BorderLayout.CENTER);
        tabPanel.add(editor, BorderLayout.CENTER);
        tabPanel.add(bottomPanel, BorderLayout.SOUTH);
        // The panel must be in tabPanels and cardPanel before selectTab, which returns early for
        // unknown panels and shows the card by its id.
        tabPanels.add(tabPanel);
        cardPanel.add(tabPanel, tab.cardId);
        editorTabs.put(tabPanel, tab);
        // Done after the status bar is added, because applyEditorTabChrome finds it through the
        // SOUTH slot of the panel's BorderLayout.
        applyEditorTabChrome(tab);
        updateStatus(tabPanel);
        selectTab(tabPanel);
    }

    boolean hasOpenDocuments() {
        return !tabPanels.isEmpty();
    }

    boolean canSaveCurrentDocument() {
        EditorTab tab = selectedTab();
        // A draft can be saved even when unmodified, since its save goes through the file chooser
        // in saveTabAs; nothing can be saved while a save is already running.
        return tab != null && (tab.editor.dirty() || isDraft(tab)) && !tab.saving;
    }

    boolean canSaveCurrentDocumentAs() {
        EditorTab tab = selectedTab();
        return tab != null && !tab.saving;
    }

    void saveCurrentDocument() {
        if (selectedTabPanel != null) {
            saveTab(selectedTabPanel, false);
        }
    }

    void saveCurrentDocumentAs() {
        if (selectedTabPanel != null) {
            saveTabAs(selectedTabPanel, false);
        }
    }

    boolean hasCurrentDocument() {
        return selectedTab() != null;
    }

    /**
     * Builds the print job from the editor text at call time; a blank file name selects the
     * generic title key instead of the one that embeds the name.
     */
    Optional<PrintTarget> currentPrintTarget() {
        EditorTab tab = selectedTab();
        if (tab == null || tab.editor == null || !tab.editor.hasDocument()) {
            return Optional.empty();
        }
        EditorDocument document = tab.editor.document();
        String title = document.fileName().isBlank()
                ? I18n.tr("print.editor_title")
                : I18n.tr("print.editor_document_title", document.fileName());
        return Optional.of(new PrintablePrintTarget(title, new TextReportPrintable(title, tab.editor.text())));
    }

    boolean canCopySelection() {
        EditorTab tab = selectedTab();
        // Copy leaves the text unchanged, so unlike cut it stays enabled during a save.
        return tab != null && tab.editor.hasSelection();
    }

    boolean canCutSelection() {
        EditorTab tab = selectedTab();
        // Cut, paste, undo, redo and replace all require that no save is running on the selected
        // tab; the matching action methods below repeat the check.
        return tab != null && tab.editor.hasSelection() && !tab.saving;
    }

    boolean canPasteClipboard() {
        EditorTab tab = selectedTab();
        return tab != null && !tab.saving;
    }

    boolean canUndo() {
        EditorTab tab = selectedTab();
        return tab != null && !tab.saving && tab.editor.canUndo();
    }

    boolean canRedo() {
        EditorTab tab = selectedTab();
        return tab != null && !tab.saving && tab.editor.canRedo();
    }

    void copySelection() {
        EditorTab tab = selectedTab();
        if (tab != null) {
            tab.editor.copySelection();
        }
    }

    void cutSelection() {
        EditorTab tab = selectedTab();
        if (tab != null && !tab.saving) {
            tab.editor.cutSelection();
        }
    }

    void pasteClipboard() {
        EditorTab tab = selectedTab();
        if (tab != null && !tab.saving) {
            tab.editor.pasteClipboard();
        }
    }

    void undo() {
        EditorTab tab = selectedTab();
        if (tab != null && !tab.saving) {
            tab.editor.undo();
        }
    }

    void redo() {
        EditorTab tab = selectedTab();
        if (tab != null && !tab.saving) {
            tab.editor.redo();
        }
    }

    void showFindDialog() {
        EditorTab tab = selectedTab();
        if (tab != null) {
            tab.editor.showFindDialog(this);
        }
    }

    void showReplaceDialog() {
        EditorTab tab = selectedTab();
        if (tab != null && !tab.saving) {
            tab.editor.showReplaceDialog(this);
        }
    }

    void showGoToLineDialog() {
        EditorTab tab = selectedTab();
        if (tab != null) {
            tab.editor.showGoToLineDialog(this);
        }
    }

    /**
     * Also false when the selected panel is no longer in editorTabs.
     */
    boolean canCloseCurrentTab() {
        return selectedTabPanel != null && editorTabs.containsKey(selectedTabPanel);
    }

    void closeCurrentTab() {
        if (selectedTabPanel != null) {
            closeTab(selectedTabPanel);
        }
    }

    boolean canCloseOtherTabs() {
        return selectedTabPanel != null
                && tabPanels.size() > 1
                && editorTabs.containsKey(selectedTabPanel);
    }

    /**
     * Iterates a copy because closeTab removes entries from tabPanels; the loop stops at the first
     * tab that stays open, so later tabs remain open too.
     */
    void closeOtherTabs() {
        if (selectedTabPanel == null) {
            return;
        }
        for (JPanel tabPanel : new ArrayList<>(tabPanels)) {
            if (tabPanel == selectedTabPanel) {
                continue;
            }
            // closeTab returns false for a tab that is saving, for Cancel, and also for Save,
            // because that tab closes only after its asynchronous save finishes.
            if (!closeTab(tabPanel)) {
                return;
            }
        }
    }

    boolean canCloseAllTabs() {
        return !tabPanels.isEmpty();
    }

    void closeAllTabs() {
        // Same stopping rule as closeOtherTabs: choosing Save for one modified tab ends the loop,
        // and that tab closes later when its save completes.
        for (JPanel tabPanel : new ArrayList<>(tabPanels)) {
            if (!closeTab(tabPanel)) {
                return;
            }
        }
    }

    /**
     * Null falls back to defaults; the value is kept for tabs opened later and pushed to every
     * open editor now.
     */
    void applyEditorSettings(EditorSettings settings) {
        editorSettings = settings == null ? EditorSettings.defaults() : settings;
        for (EditorTab tab : editorTabs.values()) {
            if (tab != null && tab.editor != null) {
                tab.editor.applySettings(editorSettings);
            }
        }
    }

    /**
     * The workspace background and empty-label colors also come from the editor colors, so the
     * chrome is reapplied here.
     */
    void applyEditorColors(EditorColorSettings colorSettings) {
        editorColorSettings = colorSettings == null ? EditorColorSettings.defaults() : colorSettings;
        for (EditorTab tab : editorTabs.values()) {
            if (tab != null && tab.editor != null) {
                tab.editor.applyColorSettings(editorColorSettings);
            }
        }
        applyEditorWorkspaceChrome();
    }

    void applyTabStripColors(TabStripColors colors) {
        tabStripColors = colors == null ? TabStripColors.darkDefaults() : colors;
        applyEditorWorkspaceChrome();
    }

    /**
     * Reinstalls the actions on every open editor so changed keystrokes take effect without
     * reopening tabs.
     */
    void applyShortcutSettings(ShortcutSettings settings) {
        shortcutSettings = settings == null ? ShortcutSettings.defaults() : settings;
        for (Map.Entry<JPanel, EditorTab> entry : editorTabs.entrySet()) {
            EditorTab tab = entry.getValue();
            if (tab != null && tab.editor != null) {
                applyShortcutSettings(tab.editor, entry.getKey());
            }
        }
    }

    /**
     * Called from open() for each new tab and from applyShortcutSettings for open ones; each
     * keystroke is the primary one configured for its ShortcutId.
     */
    private void applyShortcutSettings(TxTextEditorComponent editor, JPanel tabPanel) {
        if (editor == null || tabPanel == null) {
            return;
        }
        editor.installSaveAction(
                shortcutSettings.primaryKeyStroke(ShortcutId.EDITOR_SAVE),
                () -> saveTab(tabPanel, false)
        );
        editor.installFindAction(
                shortcutSettings.primaryKeyStroke(ShortcutId.EDITOR_FIND),
                this::showFindDialog
        );
        editor.installReplaceAction(
                shortcutSettings.primaryKeyStroke(ShortcutId.EDITOR_REPLACE),
                this::showReplaceDialog
        );
        editor.installGoToLineAction(
                shortcutSettings.primaryKeyStroke(ShortcutId.EDITOR_GO_TO_LINE),
                this::showGoToLineDialog
        );
    }

    /**
     * Deferred with invokeLater, so the selected tab is read when the task runs rather than when
     * it was queued; with no tab the view itself takes focus.
     */
    void requestEditorFocus() {
        SwingUtilities.invokeLater(() -> {
            EditorTab tab = selectedTab();
            if (tab != null) {
                tab.editor.requestEditorFocus();
            } else {
                requestFocusInWindow();
            }
        });
    }

    void setStateChangeListener(Runnable listener) {
        stateChangeListener = listener == null ? () -> {} : listener;
    }

    /**
     * CardLayout shows the first card added, so adding the empty panel here makes the placeholder
     * visible until a tab is selected; the initial rebuild passes an empty tab list with active
     * index -1.
     */
    private void configureView() {
        setMinimumSize(new Dimension(760, 420));
        setBorder(WorkspaceContentStyle.border());
        tabStrip.setForceHeaderVisible(true);
        tabStrip.setShowCloseButtonForSingleTab(true);
        tabStrip.setShowNewTabButton(false);
        add(tabStrip.header(), BorderLayout.NORTH);
        configureEmptyPanel();
        cardPanel.add(emptyPanel, EMPTY_CARD_ID);
        add(cardPanel, BorderLayout.CENTER);
        applyEditorWorkspaceChrome();
        rebuildTabStrip();
    }

    private void configureEmptyPanel() {
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        emptyPanel.add(emptyLabel, BorderLayout.CENTER);
    }

    /**
     * Backgrounds of the view, card panel and empty panel come from the editor background color,
     * so the area around editors matches them.
     */
    private void applyEditorWorkspaceChrome() {
        Color background = color(editorColorSettings.backgroundHex());
        Color foreground = color(editorColorSettings.foregroundHex());
        setBackground(background);
        cardPanel.setBackground(background);
        emptyPanel.setBackground(background);
        emptyLabel.setForeground(foreground);
        tabStrip.setColors(tabStripColors);
        for (EditorTab tab : editorTabs.values()) {
            applyEditorTabChrome(tab);
        }
    }

    private void applyEditorTabChrome(EditorTab tab) {
        if (tab == null || tab.panel == null) {
            return;
        }
        Color background = color(editorColorSettings.backgroundHex());
        Color foreground = color(editorColorSettings.foregroundHex());
        tab.panel.setBackground(background);

        // Relies on the tab panel using the BorderLayout it was created with in open(); the status
        // bar panel sits in its SOUTH slot.
        Component statusBar = ((BorderLayout) tab.panel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        if (statusBar instanceof JPanel statusPanel) {
            statusPanel.setOpaque(true);
            statusPanel.setBackground(background);
            statusPanel.setForeground(foreground);
        }
        if (tab.statusLabel != null) {
            // The shared status style is applied first and the foreground set after it, so the
            // editor foreground color wins over the style's color.
            StatusLabelStyle.apply(tab.statusLabel);
            tab.statusLabel.setForeground(foreground);
        }
    }

    /**
     * Color.decode parses decimal, octal or hex strings such as "#RRGGBB" and throws
     * NumberFormatException on malformed input, which would propagate out of the chrome methods.
     */
    private static Color color(String hex) {
        return Color.decode(hex);
    }

    /**
     * Matches open tabs by the uri of the document id; the first match in insertion order wins,
     * and a blank or missing uri never matches.
     */
    private JPanel findTabPanel(EditorDocument document) {
        String uri = document == null || document.id() == null ? "" : document.id().uri();
        if (uri.isBlank()) {
            return null;
        }
        for (Map.Entry<JPanel, EditorTab> entry : editorTabs.entrySet()) {
            EditorDocument candidate = entry.getValue().entryDocument.document();
            if (candidate != null && candidate.id() != null && uri.equals(candidate.id().uri())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Drafts are redirected to saveTabAs; an unmodified entry tab saves nothing and is only
     * removed when closing was requested; otherwise the text is written on a background thread.
     */
    private void saveTab(final JPanel tabPanel, final boolean closeAfterSave) {
        final EditorTab tab = editorTabs.get(tabPanel);
        if (tab == null || tab.saving) {
            return;
        }
        if (isDraft(tab)) {
            saveTabAs(tabPanel, closeAfterSave);
            return;
        }
        if (!tab.editor.dirty()) {
            if (closeAfterSave) {
                removeTab(tabPanel);
            }
            return;
        }
        // Setting saving first blocks further saves, closes and edits of this tab until done()
        // clears it.
        tab.saving = true;
        tab.statusLabel.setText(I18n.tr("status.editor_saving"));
        statusSink.accept(I18n.tr("status.editor_saving"));
        stateChangeListener.run();
        // The text is read on the event thread before the worker starts, so the background thread
        // works on a fixed string and never touches the Swing component.
        final String text = tab.editor.text();
        new SwingWorker<EntryEditorDocument, Void>() {
            @Override
            protected EntryEditorDocument doInBackground() throws IOException {
                editorService.save(tab.entryDocument, text);
                // The saved result is the same entry document with its text replaced by the text
                // that was written.
                return tab.entryDocument.withDocument(tab.entryDocument.document().withText(text));
            }

            @Override
            protected void done() {
                try {
                    EntryEditorDocument savedDocument = get();
                    tab.entryDocument = savedDocument;
                    tab.editor.markSaved(savedDocument.document());
                    // The caller's callback runs only after a successful save, after the editor
                    // has been marked saved.
                    tab.savedCallback.run();
                    statusSink.accept(I18n.tr("status.editor_saved"));
                    if (closeAfterSave) {
                        removeTab(tabPanel);
                    }
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (CancellationException ignored) {
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException exception) {
                    showSaveFailure(exception.getCause());
                    statusSink.accept(I18n.tr("status.ready"));
                } finally {
                    // When the tab was removed, for example by closeAfterSave above, the flag and
                    // refresh are skipped; otherwise saving is cleared even after a failure.
                    if (editorTabs.containsKey(tabPanel)) {
                        tab.saving = false;
                        updateTabState(tabPanel);
                    }
                }
            }
        }.execute();
    }

    /**
     * Drafts pick a local file path through the dialog service, entry-backed tabs are asked for a
     * new file name; exactly one of targetPath and targetFileName is set, and that decides which
     * service method runs.
     */
    private void saveTabAs(final JPanel tabPanel, final boolean closeAfterSave) {
        final EditorTab tab = editorTabs.get(tabPanel);
        if (tab == null || tab.saving) {
            return;
        }
        final String targetFileName;
        final Path targetPath;
        boolean draft = isDraft(tab);
        if (draft) {
            targetPath = dialogService.chooseSaveFile(parent, I18n.tr("menu.editor_save_as"), tab.entryDocument.document().fileName());
            targetFileName = null;
            // Cancelling either prompt returns before the saving flag is set, so the tab stays
            // editable and open.
            if (targetPath == null) {
                return;
            }
        } else {
            targetPath = null;
            targetFileName = promptSaveAsFileName(tab.entryDocument.document().fileName());
            if (targetFileName == null) {
                return;
            }
        }
        tab.saving = true;
        tab.statusLabel.setText(I18n.tr("status.editor_saving"));
        statusSink.accept(I18n.tr("status.editor_saving"));
        stateChangeListener.run();
        final String text = tab.editor.text();
        new SwingWorker<EntryEditorDocument, Void>() {
            @Override
            protected EntryEditorDocument doInBackground() throws IOException {
                return targetPath == null
                        ? editorService.saveAs(tab.entryDocument, targetFileName, text)
                        : editorService.saveAsLocalPath(tab.entryDocument, targetPath, text);
            }

            @Override
            protected void done() {
                try {
                    EntryEditorDocument savedDocument = get();
                    tab.entryDocument = savedDocument;
                    tab.editor.markSaved(savedDocument.document());
                    tab.savedCallback.run();
                    // Save As can change the file name, so the strip titles are rebuilt here,
                    // unlike in a plain save.
                    rebuildTabStrip();
                    statusSink.accept(I18n.tr("status.editor_saved"));
                    if (closeAfterSave) {
                        removeTab(tabPanel);
                    }
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (CancellationException ignored) {
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException exception) {
                    showSaveFailure(exception.getCause());
                    statusSink.accept(I18n.tr("status.ready"));
                } finally {
                    if (editorTabs.containsKey(tabPanel)) {
                        tab.saving = false;
                        updateTabState(tabPanel);
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns the trimmed name, or null when the dialog is cancelled, closed or the field is
     * blank, so callers treat null as cancel.
     */
    private String promptSaveAsFileName(String initialName) {
        JTextField fileNameField = new JTextField(initialName == null ? "" : initialName, 32);
        JPanel body = new JPanel(new BorderLayout(8, 0));
        body.add(new JLabel(I18n.tr("dialog.editor_save_as_name")), BorderLayout.WEST);
        body.add(fileNameField, BorderLayout.CENTER);

        JOptionPane optionPane = new JOptionPane(
                body,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION
        );
        JDialog dialog = optionPane.createDialog(this, I18n.tr("menu.editor_save_as"));
        DialogUi.applyDialogChrome(dialog);
        FocusSupport.installDialogFocus(dialog, () -> fileNameField);
        // The modal setVisible call below blocks, and this queued task runs inside the dialog's
        // event loop to focus the field and select the proposed name.
        SwingUtilities.invokeLater(() -> {
            fileNameField.requestFocusInWindow();
            fileNameField.selectAll();
        });
        dialog.setVisible(true);
        dialog.dispose();
        Object selected = optionPane.getValue();
        // OK and Cancel store an Integer; closing the window leaves a non-Integer or null value,
        // which is treated like Cancel.
        if (!(selected instanceof Integer value) || value != JOptionPane.OK_OPTION) {
            return null;
        }
        String fileName = fileNameField.getText();
        fileName = fileName == null ? "" : fileName.trim();
        return fileName.isBlank() ? null : fileName;
    }

    /**
     * Returns true only when the tab is gone now or was never known; false means it is still open
     * because it is saving, the user cancelled, or a save-then-close has started.
     */
    private boolean closeTab(JPanel tabPanel) {
        EditorTab tab = editorTabs.get(tabPanel);
        if (tab == null) {
            return true;
        }
        if (tab.saving) {
            return false;
        }
        // Unmodified entry-backed tabs close without asking; drafts always prompt, even when
        // empty.
        if (!tab.editor.dirty() && !isDraft(tab)) {
            removeTab(tabPanel);
            return true;
        }
        int result = confirmUnsavedChanges();
        if (result == 0) {
            saveTab(tabPanel, true);
            return false;
        }
        if (result == 1) {
            removeTab(tabPanel);
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the chosen button: 0 Save, 1 Discard, 2 Cancel; closing the dialog
     * matches no option and gives 2.
     */
    private int confirmUnsavedChanges() {
        Object[] options = {
                I18n.tr("button.save"),
                I18n.tr("button.discard"),
                I18n.tr("button.cancel")
        };
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("dialog.editor_unsaved_message"),
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                options,
                options[0]
        );
        JDialog confirmDialog = optionPane.createDialog(this, I18n.tr("dialog.editor_unsaved_title"));
        DialogUi.applyDialogChrome(confirmDialog);
        FocusSupport.installDialogFocus(confirmDialog, confirmDialog::getRootPane);
        confirmDialog.setVisible(true);
        confirmDialog.dispose();

        Object value = optionPane.getValue();
        for (int index = 0; index < options.length; index++) {
            if (options[index].equals(value)) {
                return index;
            }
        }
        return 2;
    }

    private void removeTab(JPanel tabPanel) {
        // The index and selection are captured before removal because both are needed to choose
        // the neighbouring tab afterwards.
        int removedIndex = tabPanels.indexOf(tabPanel);
        boolean selected = tabPanel == selectedTabPanel;
        EditorTab tab = editorTabs.remove(tabPanel);
        if (tab != null) {
            tab.editor.closeDocument();
        }
        tabPanels.remove(tabPanel);
        cardPanel.remove(tabPanel);
        // With no tabs left the strip is emptied, the placeholder card shown and listeners
        // notified directly, since selectTab is not reached.
        if (tabPanels.isEmpty()) {
            selectedTabPanel = null;
            rebuildTabStrip();
            cardLayout.show(cardPanel, EMPTY_CARD_ID);
            stateChangeListener.run();
            return;
        }
        if (selected) {
            // Selects the tab that moved into the removed slot, or the new last tab. Example: tabs
            // A, B, C with C selected at index 2; after removal the size is 2, min(2, 1) gives
            // index 1, so B is selected.
            int nextIndex = Math.max(0, Math.min(removedIndex, tabPanels.size() - 1));
            selectTab(tabPanels.get(nextIndex));
        } else {
            // Removing an unselected tab keeps the current selection; only the strip needs
            // refreshing.
            rebuildTabStrip();
        }
    }

    private void selectTab(JPanel tabPanel) {
        // Panels already removed are ignored, so stale strip callbacks cannot select them.
        if (tabPanel == null || !tabPanels.contains(tabPanel)) {
            return;
        }
        selectedTabPanel = tabPanel;
        EditorTab tab = editorTabs.get(tabPanel);
        if (tab != null) {
            cardLayout.show(cardPanel, tab.cardId);
        }
        rebuildTabStrip();
        updateStatus(tabPanel);
        requestEditorFocus();
    }

    /**
     * Ignores panels no longer tracked, which can happen when an editor listener fires after its
     * tab was removed.
     */
    private void updateTabState(JPanel tabPanel) {
        EditorTab tab = editorTabs.get(tabPanel);
        if (tab == null) {
            return;
        }
        rebuildTabStrip();
        updateStatus(tabPanel);
    }

    private void updateStatus(JPanel tabPanel) {
        EditorTab tab = editorTabs.get(tabPanel);
        if (tab == null || tab.statusLabel == null) {
            return;
        }
        TxTextEditorComponent.EditorStatus status = tab.editor.status();
        // Drafts always show the modified text, matching the asterisk given to them in the strip
        // title.
        tab.statusLabel.setText(I18n.tr(
                "dialog.editor_status",
                status.languageName(),
                status.charsetName(),
                status.lineSeparator().name(),
                status.line(),
                status.column(),
                status.dirty() || isDraft(tab) ? I18n.tr("dialog.editor_modified") : I18n.tr("dialog.editor_saved_state")
        ));
    }

    private void rebuildTabStrip() {
        // Each tab title gets " *" when the editor is dirty or the tab is a draft; a tab without
        // document data gets an empty entry so indices still line up with tabPanels.
        List<TyrixTabStrip.Tab> tabs = tabPanels.stream()
                .map(tabPanel -> {
                    EditorTab tab = editorTabs.get(tabPanel);
                    if (tab == null || tab.entryDocument == null || tab.entryDocument.document() == null) {
                        return new TyrixTabStrip.Tab("", "");
                    }
                    EditorDocument document = tab.entryDocument.document();
                    String title = document.fileName();
                    if (tab.editor.dirty() || isDraft(tab)) {
                        title = title + " *";
                    }
                    return new TyrixTabStrip.Tab(title, document.displayPath());
                })
                .toList();
        // Minus one tells the strip that no tab is active.
        int activeTabIndex = selectedTabPanel == null ? -1 : tabPanels.indexOf(selectedTabPanel);
        tabStrip.rebuild(tabs, activeTabIndex, true, new TyrixTabStrip.Callbacks() {
            @Override
            public void onSelectTab(int tabIndex, boolean requestActivation, boolean requestFocus) {
                // Indices are bounds-checked because the strip may report an index from before the
                // list changed.
                if (tabIndex >= 0 && tabIndex < tabPanels.size()) {
                    selectTab(tabPanels.get(tabIndex));
                }
            }

            @Override
            public void onCloseTab(int tabIndex) {
                if (tabIndex >= 0 && tabIndex < tabPanels.size()) {
                    closeTab(tabPanels.get(tabIndex));
                }
            }

            @Override
            public void onOpenNewTab() {
                // The strip has no new-tab button here.
            }

            @Override
            public void onCloseCurrentTab() {
                TextEditorWorkspaceView.this.closeCurrentTab();
            }

            @Override
            public boolean canCloseCurrentTab() {
                return TextEditorWorkspaceView.this.canCloseCurrentTab();
            }

            @Override
            public java.awt.Component focusRestoreTarget() {
                // Focus returns to the selected tab panel, or to the whole view when none is open.
                return selectedTabPanel == null ? TextEditorWorkspaceView.this : selectedTabPanel;
            }
        });
        stateChangeListener.run();
    }

    private void showSaveFailure(Throwable failure) {
        // The exception's own message is shown when present; a null failure or message falls back
        // to the generic save-failed text.
        String message = failure == null || failure.getMessage() == null
                ? I18n.tr("error.editor_save_failed")
                : failure.getMessage();
        dialogService.showMessage(parent, message, I18n.tr("dialog.editor_save_error"), JOptionPane.ERROR_MESSAGE);
    }

    private EditorTab selectedTab() {
        return selectedTabPanel == null ? null : editorTabs.get(selectedTabPanel);
    }

    /**
     * A tab counts as a draft when its document has no entry; drafts are saved through the local
     * file chooser and are always shown as modified.
     */
    private static boolean isDraft(EditorTab tab) {
        return tab != null && tab.entryDocument != null && tab.entryDocument.entry() == null;
    }

    /**
     * Produces ids such as editor-tab-0, editor-tab-1, which are unique within this view.
     */
    private String nextCardId() {
        return "editor-tab-" + nextTabId++;
    }

    /**
     * Per-tab state; entryDocument is replaced after each successful save, and saving is set and
     * cleared only on the event thread.
     */
    private static final class EditorTab {
        private EntryEditorDocument entryDocument;
        private final JPanel panel;
        private final String cardId;
        private final TxTextEditorComponent editor;
        private final Runnable savedCallback;
        private final JLabel statusLabel;
        private boolean saving;

        private EditorTab(
                EntryEditorDocument entryDocument,
                JPanel panel,
                String cardId,
                TxTextEditorComponent editor,
                Runnable savedCallback,
                JLabel statusLabel
        ) {
            this.entryDocument = entryDocument;
            this.panel = panel;
            this.cardId = cardId;
            this.editor = editor;
            // Null becomes a no-op so done() can run the callback without a check.
            this.savedCallback = savedCallback == null ? () -> {} : savedCallback;
            this.statusLabel = statusLabel;
        }
    }
}
