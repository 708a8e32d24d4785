/*
 * Shows a modal settings dialog with a category list on the left and one scrollable page per
 * category, stacked in a CardLayout. Picking a list entry shows the card whose key is the same
 * category id. setSettings loads a UiSettings into every page and stores it as the applied
 * baseline. getEditedSettings reads all pages back into a new UiSettings. OK and Apply send that
 * value to the apply handler and diff it against the baseline. When Apply changes the language or
 * the effective appearance, the dialog records its category, location and size, asks to be
 * reopened, and disposes itself.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.theme.PlatformThemeResolver;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.AppearanceProfiles;
import com.vd.tyrix.settings.model.AppearanceSettings;
import com.vd.tyrix.settings.model.SettingsChangeSet;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class SettingsDialog extends JDialog implements SettingsDialogView {

    /**
     * Category ids serve as both CardLayout keys and SettingsCategory ids, so each id must be the
     * same in createSectionPanels and updateTexts.
     */
    private static final String CATEGORY_GENERAL = "general";
    private static final String CATEGORY_APPEARANCE = "appearance";
    private static final String CATEGORY_PANELS = "panels";
    private static final String CATEGORY_TOOLBAR = "toolbar";
    private static final String CATEGORY_SHORTCUTS = "shortcuts";
    private static final String CATEGORY_EXTERNAL_OPERATIONS = "external_operations";
    private static final String CATEGORY_RECIPES = "recipes";
    private static final String CATEGORY_CONNECTIONS = "connections";
    private static final String CATEGORY_TERMINAL = "terminal";
    private static final String CATEGORY_VIEWER = "viewer";
    private static final String CATEGORY_EDITOR = "editor";

    private final GeneralSettingsPanel generalPanel = new GeneralSettingsPanel();
    private final AppearanceSettingsPanel appearancePanel = new AppearanceSettingsPanel();
    private final PanelsSettingsPanel panelsPanel = new PanelsSettingsPanel();
    private final ToolbarSettingsPanel toolbarPanel = new ToolbarSettingsPanel();
    /**
     * Assigned in the constructor rather than inline because it needs the
     * focusMenuShortcutAvailable argument.
     */
    private final ShortcutsSettingsPanel shortcutsPanel;
    private final ExternalOperationsSettingsPanel externalOperationsPanel = new ExternalOperationsSettingsPanel();
    private final RecipesSettingsPanel recipesPanel = new RecipesSettingsPanel();
    private final ConnectionsSettingsPanel connectionsPanel = new ConnectionsSettingsPanel();
    private final TerminalSettingsPanel terminalPanel = new TerminalSettingsPanel();
    private final ViewerSettingsPanel viewerPanel = new ViewerSettingsPanel();
    private final TextEditorSettingsPanel editorPanel = new TextEditorSettingsPanel();
    private final JPanel cards = new JPanel(new CardLayout());
    private final JList<SettingsCategory> categoryList = new JList<>();
    private final DefaultListModel<SettingsCategory> categoryModel = new DefaultListModel<>();
    private final JButton okButton = new JButton();
    private final JButton applyButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JScrollPane categoryScrollPane;
    /**
     * Holds every page scroll pane so their borders and viewport backgrounds can be reset after a
     * theme change.
     */
    private final List<JScrollPane> sectionScrollPanes = new ArrayList<>();
    private final JPanel footerPanel;
    private final PlatformThemeResolver platformThemeResolver = new PlatformThemeResolver();
    /**
     * A no-op default, so applyChanges can call the handler before setApplyHandler has been used.
     */
    private Consumer<UiSettings> applyHandler = settings -> {
    };

    /**
     * Baseline for SettingsChangeSet.between; it moves forward on each apply, so later applies
     * compare against the last applied value.
     */
    private UiSettings appliedSettings = UiSettings.defaults();
    /**
     * Set only by a refreshing Apply and cleared by OK; the owner reads it through shouldReopen
     * after the dialog is disposed.
     */
    private boolean reopenRequested;
    private DialogReopenState reopenState = DialogReopenState.empty();

    public SettingsDialog(Frame owner) {
        this(owner, true);
    }

    public SettingsDialog(Frame owner, boolean focusMenuShortcutAvailable) {
        super(owner, I18n.tr("settings.title"), true);
        this.shortcutsPanel = new ShortcutsSettingsPanel(focusMenuShortcutAvailable);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        configureCategoryList();
        // Iterates in LinkedHashMap insertion order, which fixes the order the cards are added in.
        createSectionPanels().forEach((id, panel) -> {
            // The shortcuts page gets a scroll pane that fills the page; every other page uses the
            // standard page scroll pane.
            JScrollPane sectionScrollPane = CATEGORY_SHORTCUTS.equals(id)
                    ? SettingsLayoutSupport.createFillingPageScrollPane(panel)
                    : SettingsLayoutSupport.createPageScrollPane(panel);
            configureSectionScrollPane(sectionScrollPane);
            sectionScrollPanes.add(sectionScrollPane);
            cards.add(sectionScrollPane, id);
        });
        // Built after the cards because createScrollPane matches the category list by identity to
        // add its outline border and background.
        categoryScrollPane = createScrollPane(categoryList);
        categoryScrollPane.setFocusable(false);
        categoryScrollPane.setRequestFocusEnabled(false);
        // A height of 0 leaves the height to the layout, while the list column keeps a fixed 220
        // px width.
        categoryScrollPane.setPreferredSize(new Dimension(220, 0));
        categoryScrollPane.setMinimumSize(new Dimension(220, 0));
        okButton.addActionListener(event -> applyAndClose());
        applyButton.addActionListener(event -> applyWithoutClosing());
        cancelButton.addActionListener(event -> dispose());
        // A theme change made in the appearance page goes through the same path as the Apply
        // button, so it can also trigger a reopen.
        appearancePanel.setThemeApplyHandler(this::applyWithoutClosing);
        var buttonPanel = DialogUi.buttonRow(okButton, applyButton, cancelButton);
        footerPanel = SettingsLayoutSupport.createPageFooter(buttonPanel);

        // Installs the content pane before updateTexts fills the category model, and before pack
        // measures the dialog.
        rebuildDialogContent();
        DialogUi.registerCloseOnEscape(this);
        FocusSupport.installDialogFocus(this, this::defaultFocusOwner);
        updateTexts();
        pack();
        // Uses the packed size as the floor, so the user cannot shrink the dialog below its
        // natural layout.
        setMinimumSize(getSize());
    }

    @Override
    public void setApplyHandler(Consumer<UiSettings> applyHandler) {
        // A null handler is replaced with a no-op instead of being stored.
        this.applyHandler = applyHandler == null ? settings -> {
        } : applyHandler;
    }

    @Override
    public void setSettings(UiSettings settings) {
        // A null value is replaced with UiSettings.defaults(), so every page loads from a non-null
        // value.
        UiSettings sanitizedSettings = settings == null ? UiSettings.defaults() : settings;
        generalPanel.loadFrom(
                sanitizedSettings.languageCode(),
                sanitizedSettings.sizeUnitSystem(),
                sanitizedSettings.activeAppearance().timestampPattern()
        );
        // Gets all appearance profiles together with the theme mode, so it can edit both the light
        // and dark profiles.
        appearancePanel.loadFrom(sanitizedSettings.appearanceProfiles(), sanitizedSettings.uiThemeMode());
        panelsPanel.loadFrom(
                sanitizedSettings.showHiddenFiles(),
                sanitizedSettings.selectTransferredItemsAfterOperation(),
                sanitizedSettings.showFileTypeIcons(),
                sanitizedSettings.filePanelColumns(),
                sanitizedSettings.treeFilePanelColumns(),
                sanitizedSettings.gitOverlayEnabled(),
                sanitizedSettings.colorGitStatuses(),
                sanitizedSettings.activityCompletionSoundEnabled(),
                sanitizedSettings.contextMenuSettings()
        );
        toolbarPanel.loadFrom(sanitizedSettings.showToolbar(), sanitizedSettings.toolbarSettings());
        shortcutsPanel.loadFrom(sanitizedSettings.shortcuts());
        // Takes a supplier of the current shortcut settings instead of a snapshot, so it can see
        // edits made on the shortcuts page.
        externalOperationsPanel.loadFrom(sanitizedSettings.externalOperations(), shortcutsPanel::shortcutSettings);
        recipesPanel.loadFrom(sanitizedSettings.operationRecipes());
        connectionsPanel.loadFrom(
                sanitizedSettings.connectionTimeoutSeconds(),
                sanitizedSettings.logRetentionDays(),
                sanitizedSettings.transferBandwidthSettings(),
                sanitizedSettings.sizeUnitSystem()
        );
        connectionsPanel.setAutomaticUpdateChecks(sanitizedSettings.automaticUpdateChecks());
        terminalPanel.loadFrom(sanitizedSettings.terminalSettings());
        viewerPanel.loadFrom(sanitizedSettings.viewerSettings());
        editorPanel.loadFrom(sanitizedSettings.editorSettings());
        // Stored only after every page has loaded, so later diffs compare against exactly what the
        // pages were filled from.
        appliedSettings = sanitizedSettings;
        // Pages may have grown while loading, so the dialog repacks, raises its minimum size and
        // fits itself back on screen.
        pack();
        setMinimumSize(getSize());
        DialogUi.fitToScreen(this);
    }

    /**
     * Builds the settings only from the current page state, and no side effects occur.
     */
    public UiSettings getEditedSettings() {
        // The timestamp pattern is edited on the general page but stored in the appearance
        // profiles, so it is copied into both of them.
        var appearanceProfiles = withTimestampPattern(
                appearancePanel.toAppearanceProfiles(),
                generalPanel.timestampPattern()
        );
        // Picks the profile the user would see now: the theme mode chooses light or dark, and the
        // platform's dark flag decides the automatic case.
        var activeAppearance = appearanceProfiles.forUiThemeMode(
                appearancePanel.selectedUiThemeMode(),
                platformThemeResolver.useDarkPlatformTheme()
        );
        // Arguments are positional and must follow the UiSettings constructor order. Terminal,
        // editor and viewer settings take their font family and size from the active appearance
        // profile, not from their own pages.
        return new UiSettings(
                appearanceProfiles,
                appearancePanel.selectedUiThemeMode(),
                panelsPanel.showHiddenFiles(),
                generalPanel.selectedLanguageCode(),
                connectionsPanel.connectionTimeoutSeconds(),
                connectionsPanel.logRetentionDays(),
                shortcutsPanel.shortcutSettings(),
                externalOperationsPanel.externalOperationSettings(),
                panelsPanel.selectTransferredItemsAfterOperation(),
                panelsPanel.showFileTypeIcons(),
                panelsPanel.filePanelColumns(),
                panelsPanel.contextMenuSettings(),
                panelsPanel.gitOverlayEnabled(),
                panelsPanel.colorGitStatuses(),
                panelsPanel.activityCompletionSoundEnabled(),
                connectionsPanel.automaticUpdateChecks(),
                generalPanel.selectedSizeUnitSystem(),
                terminalPanel.terminalSettings().withTypography(
                        activeAppearance.terminalFontFamily(),
                        activeAppearance.terminalFontSize()
                ),
                editorPanel.editorSettings().withTypography(
                        activeAppearance.editorFontFamily(),
                        activeAppearance.editorFontSize()
                ),
                viewerPanel.viewerSettings().withTypography(
                        activeAppearance.viewerFontFamily(),
                        activeAppearance.viewerFontSize()
                ),
                connectionsPanel.transferBandwidthSettings(),
                toolbarPanel.showToolbar(),
                toolbarPanel.toolbarSettings(),
                recipesPanel.operationRecipeSettings(),
                panelsPanel.treeFilePanelColumns()
        );
    }

    private void configureCategoryList() {
        categoryList.setModel(categoryModel);
        categoryList.setFocusable(true);
        categoryList.setRequestFocusEnabled(true);
        categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        categoryList.setCellRenderer(new CategoryRenderer());
        updateCategoryListMetrics();
        var background = UIManager.getColor("Panel.background");
        if (background != null) {
            categoryList.setBackground(background);
        }
        categoryList.setOpaque(true);
        // Intermediate adjusting events are skipped so the card switches once per selection. A
        // null selection, such as while updateTexts clears the model, leaves the current card
        // showing.
        categoryList.addListSelectionListener(event -> {
            if (event.getValueIsAdjusting()) {
                return;
            }
            SettingsCategory selected = categoryList.getSelectedValue();
            if (selected != null) {
                ((CardLayout) cards.getLayout()).show(cards, selected.id());
            }
        });
        // Runs before updateTexts has filled the model. The real first selection comes from
        // updateTexts, where the index Math.max(-1, 0) = 0 selects the general page.
        categoryList.setSelectedIndex(0);
    }

    private Map<String, JPanel> createSectionPanels() {
        Map<String, JPanel> sections = new LinkedHashMap<>();
        sections.put(CATEGORY_GENERAL, generalPanel);
        sections.put(CATEGORY_APPEARANCE, appearancePanel);
        sections.put(CATEGORY_PANELS, panelsPanel);
        sections.put(CATEGORY_TOOLBAR, toolbarPanel);
        sections.put(CATEGORY_SHORTCUTS, shortcutsPanel);
        sections.put(CATEGORY_EXTERNAL_OPERATIONS, externalOperationsPanel);
        sections.put(CATEGORY_RECIPES, recipesPanel);
        sections.put(CATEGORY_CONNECTIONS, connectionsPanel);
        sections.put(CATEGORY_TERMINAL, terminalPanel);
        sections.put(CATEGORY_VIEWER, viewerPanel);
        sections.put(CATEGORY_EDITOR, editorPanel);
        return sections;
    }

    /**
     * Builds new profiles instead of editing in place. A null input becomes profiles constructed
     * from two nulls before the pattern is applied to macLight and macDark.
     */
    private static AppearanceProfiles withTimestampPattern(
            AppearanceProfiles appearanceProfiles,
            String timestampPattern
    ) {
        AppearanceProfiles sanitizedProfiles = appearanceProfiles == null ? new AppearanceProfiles(null, null) : appearanceProfiles;
        return new AppearanceProfiles(
                sanitizedProfiles.macLight().withTimestampPattern(timestampPattern),
                sanitizedProfiles.macDark().withTimestampPattern(timestampPattern)
        );
    }

    private JScrollPane createScrollPane(Component view) {
        JScrollPane scrollPane = new JScrollPane(view);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Scrolls 16 px per wheel notch or arrow click instead of the Swing default.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        // Only the category list gets the outline border and a viewport background that matches
        // the list.
        if (view == categoryList) {
            scrollPane.setBorder(SettingsLayoutSupport.createOutlineBorder());
            Color background = categoryList.getBackground();
            if (background == null) {
                background = UIManager.getColor("Panel.background");
            }
            if (background != null) {
                scrollPane.getViewport().setBackground(background);
            }
        }
        return scrollPane;
    }

    private void applyAndClose() {
        // Cleared first so OK never leaves a pending reopen from an earlier Apply, even when this
        // apply changes the language or appearance.
        clearDialogReopenRequest();
        applyChanges();
        dispose();
    }

    private void applyWithoutClosing() {
        // The dialog closes only when the dialog's own text or look changed; otherwise Apply
        // leaves it open as it is.
        if (applyChanges()) {
            requestDialogReopen();
            dispose();
        }
    }

    private boolean applyChanges() {
        UiSettings editedSettings = getEditedSettings();
        // The diff must be taken before appliedSettings is overwritten, or it would always compare
        // a value with itself.
        SettingsChangeSet changeSet = SettingsChangeSet.between(appliedSettings, editedSettings);
        applyHandler.accept(editedSettings);
        appliedSettings = editedSettings;
        return requiresDialogUiRefresh(changeSet);
    }

    /**
     * Only language and effective appearance changes alter the dialog's own labels and colors, so
     * only these need a rebuilt dialog.
     */
    private static boolean requiresDialogUiRefresh(SettingsChangeSet changeSet) {
        return changeSet.languageChanged() || changeSet.effectiveAppearanceChanged();
    }

    /**
     * Package-private and passed to FocusSupport as the supplier of the component that gets
     * initial focus.
     */
    Component defaultFocusOwner() {
        return categoryList;
    }

    @Override
    public void fitToScreen() {
        DialogUi.fitToScreen(this);
    }

    @Override
    public void restoreDialogReopenState(DialogReopenState state) {
        if (state == null || !state.hasState()) {
            return;
        }
        selectCategory(state.selectedCategoryId());
        Dimension size = state.size();
        if (size != null) {
            setSize(size);
        }
        Point location = state.location();
        if (location != null) {
            setLocation(location);
        }
    }

    @Override
    public boolean shouldReopen() {
        return reopenRequested;
    }

    @Override
    public DialogReopenState dialogReopenState() {
        return reopenState;
    }

    private void requestDialogReopen() {
        reopenRequested = true;
        // Captures where the user was, so a reopened dialog can return to the same page, position
        // and size.
        reopenState = new DialogReopenState(selectedCategoryId(), getLocation(), getSize());
    }

    private void clearDialogReopenRequest() {
        reopenRequested = false;
        reopenState = DialogReopenState.empty();
    }

    /**
     * toString returns the localized label, which the default list renderer shows as the cell
     * text.
     */
    private record SettingsCategory(String id, String label) {

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Rebuilds the dialog in place after a language or theme change. The size is kept at least as
     * large as before. For example, a previous 900x600 with a packed 820x640 becomes 900x640,
     * restored at the previous location and then fitted to the screen.
     */
    private void refreshDialogUi() {
        updateTexts();
        rebuildDialogContent();
        SwingUtilities.updateComponentTreeUI(this);
        DialogUi.refreshDialogChrome(this);
        refreshThemeDependentChrome();
        shortcutsPanel.refreshUiMetrics();
        updateCategoryListMetrics();
        Point previousLocation = getLocation();
        Dimension previousSize = getSize();
        pack();
        Dimension packedSize = getSize();
        setMinimumSize(packedSize);
        setSize(
                Math.max(previousSize.width, packedSize.width),
                Math.max(previousSize.height, packedSize.height)
        );
        setLocation(previousLocation);
        DialogUi.fitToScreen(this);
        revalidate();
        repaint();
    }

    private String selectedCategoryId() {
        SettingsCategory selected = categoryList.getSelectedValue();
        // Falls back to the appearance page when nothing is selected.
        return selected == null ? CATEGORY_APPEARANCE : selected.id();
    }

    private void selectCategory(String categoryId) {
        // Null or blank ids are ignored, and an id not found in the model leaves the selection
        // unchanged.
        if (categoryId == null || categoryId.isBlank()) {
            return;
        }
        for (int index = 0; index < categoryModel.size(); index++) {
            SettingsCategory category = categoryModel.get(index);
            if (categoryId.equals(category.id())) {
                categoryList.setSelectedIndex(index);
                return;
            }
        }
    }

    private void rebuildDialogContent() {
        // Wraps the same category scroll pane, cards and footer in a new content pane, so page
        // state survives a rebuild.
        setContentPane(DialogUi.contentPanel(null, buildShell(), footerPanel));
        DialogUi.applyDialogChrome(this);
    }

    private JPanel buildShell() {
        // A 12 px horizontal gap separates the category column from the pages.
        JPanel shell = new JPanel(new BorderLayout(12, 0));
        shell.add(categoryScrollPane, BorderLayout.WEST);
        shell.add(cards, BorderLayout.CENTER);
        return shell;
    }

    private void updateTexts() {
        setTitle(I18n.tr("settings.title"));
        DialogUi.refreshDialogChrome(this);
        // Remembers the selection by index before clearing. For example, index 4 (shortcuts) is
        // reselected after relabeling, and no selection (-1) becomes 0.
        int selectedIndex = Math.max(categoryList.getSelectedIndex(), 0);
        // The model is rebuilt because the labels come from I18n.tr at the time of the call. The
        // order must match createSectionPanels so that indexes keep pointing at the same
        // categories.
        categoryModel.clear();
        categoryModel.addElement(new SettingsCategory(CATEGORY_GENERAL, I18n.tr("settings.category.general")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_APPEARANCE, I18n.tr("settings.category.appearance")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_PANELS, I18n.tr("settings.category.panels")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_TOOLBAR, I18n.tr("settings.category.toolbar")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_SHORTCUTS, I18n.tr("settings.category.shortcuts")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_EXTERNAL_OPERATIONS, I18n.tr("settings.category.external_operations")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_RECIPES, I18n.tr("settings.category.recipes")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_CONNECTIONS, I18n.tr("settings.category.connections")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_TERMINAL, I18n.tr("settings.category.terminal")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_VIEWER, I18n.tr("settings.category.viewer")));
        categoryModel.addElement(new SettingsCategory(CATEGORY_EDITOR, I18n.tr("settings.category.editor")));
        if (!categoryModel.isEmpty()) {
            // Clamps the index to the last entry. With 11 categories, that is index 10.
            categoryList.setSelectedIndex(Math.min(selectedIndex, categoryModel.size() - 1));
        }
        okButton.setText(I18n.tr("option_pane.ok"));
        applyButton.setText(I18n.tr("settings.button.apply"));
        cancelButton.setText(I18n.tr("option_pane.cancel"));
        // Each page relabels its own controls. Adding a page means adding it here, in
        // createSectionPanels, and in the category list above.
        generalPanel.updateTexts();
        appearancePanel.updateTexts();
        panelsPanel.updateTexts();
        toolbarPanel.updateTexts();
        shortcutsPanel.updateTexts();
        externalOperationsPanel.updateTexts();
        recipesPanel.updateTexts();
        connectionsPanel.updateTexts();
        terminalPanel.updateTexts();
        viewerPanel.updateTexts();
        editorPanel.updateTexts();
    }

    /**
     * Reapplies the colors and borders that were set from UIManager values, since a look-and-feel
     * update can replace them.
     */
    private void refreshThemeDependentChrome() {
        syncCategoryListBackground();
        syncCategoryViewportBackground();
        updateCategoryScrollPaneBorder();
        updateSectionScrollPaneChrome();
        footerPanel.setBorder(SettingsLayoutSupport.createPageFooterBorder());
    }

    private void updateCategoryListMetrics() {
        // Uses the font height plus 16 px, with a floor of 40. A 17 px font gives max(40, 33) =
        // 40, and a 30 px font gives 46.
        int cellHeight = Math.max(40, categoryList.getFontMetrics(categoryList.getFont()).getHeight() + 16);
        categoryList.setFixedCellHeight(cellHeight);
    }

    private void updateCategoryScrollPaneBorder() {
        categoryScrollPane.setBorder(SettingsLayoutSupport.createOutlineBorder());
    }

    private void updateSectionScrollPaneChrome() {
        for (JScrollPane sectionScrollPane : sectionScrollPanes) {
            configureSectionScrollPane(sectionScrollPane);
        }
    }

    private void configureSectionScrollPane(JScrollPane scrollPane) {
        if (scrollPane == null) {
            return;
        }
        // Removes the scroll pane and viewport borders, so a page sits flush, and paints the
        // viewport in the panel background.
        scrollPane.setBorder(null);
        scrollPane.setViewportBorder(null);
        Color background = UIManager.getColor("Panel.background");
        if (background != null) {
            scrollPane.getViewport().setBackground(background);
        }
    }

    private void syncCategoryListBackground() {
        Color background = UIManager.getColor("Panel.background");
        if (background != null) {
            categoryList.setBackground(background);
        }
    }

    private void syncCategoryViewportBackground() {
        // Prefers the list's own background so the area below the last cell matches the cells.
        // Panel.background is the fallback.
        Color background = categoryList.getBackground();
        if (background == null) {
            background = UIManager.getColor("Panel.background");
        }
        if (background != null) {
            categoryScrollPane.getViewport().setBackground(background);
        }
    }

    private final class CategoryRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
        ) {
            // Reuses the default renderer's JLabel and then overrides its padding, font weight and
            // colors.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            label.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
            label.setHorizontalAlignment(JLabel.LEFT);
            // Bold marks the selected category. deriveFont with a style keeps the current family
            // and size.
            label.setFont(label.getFont().deriveFont(isSelected ? Font.BOLD : Font.PLAIN));
            label.setOpaque(true);
            Color panelBackground = UIManager.getColor("Panel.background");
            Color selectedBackground = UIManager.getColor("List.selectionBackground");
            Color selectedForeground = UIManager.getColor("List.selectionForeground");
            // Look-and-feel colors are used first and the list's own colors are the fallback.
            // Unselected cells use the panel background so the list blends into the dialog.
            label.setBackground(isSelected
                    ? (selectedBackground == null ? list.getSelectionBackground() : selectedBackground)
                    : (panelBackground == null ? list.getBackground() : panelBackground));
            label.setForeground(isSelected
                    ? (selectedForeground == null ? list.getSelectionForeground() : selectedForeground)
                    : list.getForeground());
            return label;
        }
    }
}
