/*
 * Backs a settings page for editing fonts, sizes and a large set of hex colors, with two working
 * profiles, a light draft and a dark draft, of which the form shows one at a time. Edits live only
 * in the Swing widgets until saveFormIntoCurrentDraft copies the form into the draft named by
 * currentEditorMode. So the paths that switch profile through the selector, export, apply a theme
 * or return settings save first and then load the next draft back into the form. A theme library
 * list, backed by TyrixThemeLibraryPreferences, lets the user import theme files in a background
 * SwingWorker with a modal progress dialog, export the shown profile, apply a stored theme into a
 * draft, or delete one. Two color groups are not wired by hand: ColorRecordFields builds one field
 * per String component of a record type by reflection and derives translated labels from the
 * component names.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.dialog.TyrixFileChooser;
import com.vd.tyrix.app.theme.PlatformThemeResolver;
import com.vd.tyrix.app.theme.ThemeDefaultsResolver;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.settings.model.AppearanceProfiles;
import com.vd.tyrix.settings.model.AppearanceSettings;
import com.vd.tyrix.settings.model.ApplicationColors;
import com.vd.tyrix.settings.model.ChromeColors;
import com.vd.tyrix.settings.model.EditorColorSettings;
import com.vd.tyrix.settings.model.FilePanelColors;
import com.vd.tyrix.settings.model.FilePanelDividerColors;
import com.vd.tyrix.settings.model.MarkdownViewerColors;
import com.vd.tyrix.settings.model.SwingComponentColors;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.settings.model.TerminalColors;
import com.vd.tyrix.settings.model.UiThemeMode;
import com.vd.tyrix.settings.model.ViewerColors;
import com.vd.tyrix.settings.storage.TyrixThemeException;
import com.vd.tyrix.settings.storage.TyrixThemeLibraryPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Callers push settings in through a loadFrom overload and pull them back out through toSettings
 * or toAppearanceProfiles. The theme library, by contrast, is written directly through
 * TyrixThemeLibraryPreferences as soon as a file is imported or a theme is deleted, independent of
 * the drafts.
 */
public final class AppearanceSettingsPanel extends JPanel {
    /**
     * Target of the download button, opened in the desktop browser by openThemesPage; any failure
     * there ends in an error dialog rather than an exception.
     */
    private static final String THEMES_PAGE_URL = "https://app-themes.example/themes/";
    /**
     * Items are UiThemeMode values shown with translated labels by a custom renderer. Its action
     * listener drives profile switching unless synchronizingThemeSelection is set.
     */
    private final JComboBox<UiThemeMode> uiThemeModeComboBox = new JComboBox<>();
    /**
     * Entry 0 of this combo and of the three tool font combos is the translated "default" label,
     * not a font name; selectedFontFamily maps that entry back to an empty string.
     */
    private final JComboBox<String> fontFamilyComboBox = new JComboBox<>();
    /**
     * Tool combos map their default entry to a fixed fallback family constant instead of an empty
     * string; see selectedToolFontFamily and setSelectedToolFontFamily.
     */
    private final JComboBox<String> editorFontFamilyComboBox = new JComboBox<>();
    private final JComboBox<String> viewerFontFamilyComboBox = new JComboBox<>();
    private final JComboBox<String> terminalFontFamilyComboBox = new JComboBox<>();
    /**
     * SpinnerNumberModel arguments are initial value, minimum, maximum and step, so the UI font
     * size starts at 13 and moves by one between 10 and 24. loadEditorFromSettings replaces the
     * initial values as soon as a profile is loaded.
     */
    private final JSpinner fontSizeSpinner = new JSpinner(new SpinnerNumberModel(13, 10, 24, 1));
    private final JSpinner editorFontSizeSpinner = new JSpinner(new SpinnerNumberModel(13, 8, 48, 1));
    private final JSpinner viewerFontSizeSpinner = new JSpinner(new SpinnerNumberModel(13, 8, 36, 1));
    private final JSpinner terminalFontSizeSpinner = new JSpinner(new SpinnerNumberModel(13, 8, 36, 1));
    /**
     * Row height runs from 16 to 40, scroll bar width from 8 to 30 and header height from 18 to
     * 40, each in steps of one.
     */
    private final JSpinner filePanelRowHeightSpinner = new JSpinner(new SpinnerNumberModel(20, 16, 40, 1));
    private final JSpinner scrollBarWidthSpinner = new JSpinner(new SpinnerNumberModel(10, 8, 30, 1));
    private final JSpinner filePanelHeaderHeightSpinner = new JSpinner(new SpinnerNumberModel(25, 18, 40, 1));
    /**
     * Each color field holds "#RRGGBB" text and is painted in the color it names. Each maps
     * one-to-one to a record accessor in loadEditorFromSettings and to a constructor argument
     * position in the matching read method. Adding a color therefore means touching this list,
     * both of those methods, colorFields and the row list in updateTexts.
     */
    private final JTextField appPanelBackgroundField = new JTextField(10);
    private final JTextField appLabelForegroundField = new JTextField(10);
    private final JTextField appDisabledForegroundField = new JTextField(10);
    private final JTextField appBorderColorField = new JTextField(10);
    private final JTextField appSeparatorColorField = new JTextField(10);
    private final JTextField appToolbarBackgroundField = new JTextField(10);
    private final JTextField appToolbarForegroundField = new JTextField(10);
    private final JTextField appButtonBackgroundField = new JTextField(10);
    private final JTextField appButtonForegroundField = new JTextField(10);
    private final JTextField appInputBackgroundField = new JTextField(10);
    private final JTextField appInputForegroundField = new JTextField(10);
    private final JTextField appSelectionBackgroundField = new JTextField(10);
    private final JTextField appSelectionForegroundField = new JTextField(10);
    private final JTextField appToolbarSelectedIconField = new JTextField(10);
    private final JTextField appActivityRunningBadgeField = new JTextField(10);
    private final JTextField appActivityCompletedBadgeField = new JTextField(10);
    private final JTextField appActivityWarningBadgeField = new JTextField(10);
    private final JTextField appActivityErrorBadgeField = new JTextField(10);
    private final JTextField appActivityPausedBadgeField = new JTextField(10);
    private final JTextField appGitUntrackedStatusField = new JTextField(10);
    private final JTextField appGitIgnoredStatusField = new JTextField(10);
    private final JTextField appGitCleanStatusField = new JTextField(10);
    private final JTextField appGitModifiedStatusField = new JTextField(10);
    private final JTextField appGitStagedStatusField = new JTextField(10);
    private final JTextField appGitPartiallyStagedStatusField = new JTextField(10);
    private final JTextField appGitDeletedStatusField = new JTextField(10);
    private final JTextField appGitConflictedStatusField = new JTextField(10);
    private final JTextField appDiffFileHeaderField = new JTextField(10);
    private final JTextField appDiffHunkHeaderField = new JTextField(10);
    private final JTextField appDiffAddedLineField = new JTextField(10);
    private final JTextField appDiffRemovedLineField = new JTextField(10);
    private final JTextField appDiffChangedLineField = new JTextField(10);
    private final JTextField appGitGraphLane1Field = new JTextField(10);
    private final JTextField appGitGraphLane2Field = new JTextField(10);
    private final JTextField appGitGraphLane3Field = new JTextField(10);
    private final JTextField appGitGraphLane4Field = new JTextField(10);
    private final JTextField appGitGraphLane5Field = new JTextField(10);
    private final JTextField appValidationErrorTextField = new JTextField(10);
    private final JTextField tabStripBackgroundField = new JTextField(10);
    private final JTextField tabStripForegroundField = new JTextField(10);
    private final JTextField tabStripSelectionBackgroundField = new JTextField(10);
    private final JTextField tabStripBorderColorField = new JTextField(10);
    private final JTextField chromeBackgroundField = new JTextField(10);
    private final JTextField chromeForegroundField = new JTextField(10);
    private final JTextField chromeSeparatorField = new JTextField(10);
    private final JTextField filePanelBackgroundField = new JTextField(10);
    private final JTextField filePanelForegroundField = new JTextField(10);
    private final JTextField filePanelBorderColorField = new JTextField(10);
    private final JTextField explicitSelectionBackgroundField = new JTextField(10);
    private final JTextField explicitSelectionForegroundField = new JTextField(10);
    private final JTextField currentRowBackgroundField = new JTextField(10);
    private final JTextField currentRowForegroundField = new JTextField(10);
    private final JTextField filePanelHeaderSeparatorColorField = new JTextField(10);
    private final JTextField filePanelHeaderBackgroundField = new JTextField(10);
    private final JTextField filePanelHeaderForegroundField = new JTextField(10);
    private final JTextField filePanelPathBarBackgroundField = new JTextField(10);
    private final JTextField filePanelPathBarForegroundField = new JTextField(10);
    private final JTextField filePanelStatusBarBackgroundField = new JTextField(10);
    private final JTextField filePanelStatusBarForegroundField = new JTextField(10);
    private final JTextField filePanelDividerBackgroundField = new JTextField(10);
    private final JTextField viewerBackgroundField = new JTextField(10);
    private final JTextField viewerForegroundField = new JTextField(10);
    private final JTextField viewerSelectionBackgroundField = new JTextField(10);
    private final JTextField viewerSelectionForegroundField = new JTextField(10);
    private final JTextField viewerSearchResultBackgroundField = new JTextField(10);
    private final JTextField viewerToolbarBackgroundField = new JTextField(10);
    private final JTextField viewerToolbarForegroundField = new JTextField(10);
    private final JTextField viewerFooterBackgroundField = new JTextField(10);
    private final JTextField viewerFooterForegroundField = new JTextField(10);
    private final JTextField viewerSpectrumNormalLedField = new JTextField(10);
    private final JTextField viewerSpectrumWarningLedField = new JTextField(10);
    private final JTextField viewerSpectrumPeakLedField = new JTextField(10);
    private final JTextField terminalBackgroundField = new JTextField(10);
    private final JTextField terminalForegroundField = new JTextField(10);
    private final JTextField terminalCursorField = new JTextField(10);
    private final JTextField terminalSelectionBackgroundField = new JTextField(10);
    private final JTextField terminalSelectionForegroundField = new JTextField(10);
    private final JTextField terminalHyperlinkField = new JTextField(10);
    private final JTextField terminalAnsiBlackField = new JTextField(10);
    private final JTextField terminalAnsiRedField = new JTextField(10);
    private final JTextField terminalAnsiGreenField = new JTextField(10);
    private final JTextField terminalAnsiYellowField = new JTextField(10);
    private final JTextField terminalAnsiBlueField = new JTextField(10);
    private final JTextField terminalAnsiMagentaField = new JTextField(10);
    private final JTextField terminalAnsiCyanField = new JTextField(10);
    private final JTextField terminalAnsiWhiteField = new JTextField(10);
    private final JTextField terminalAnsiBrightBlackField = new JTextField(10);
    private final JTextField terminalAnsiBrightRedField = new JTextField(10);
    private final JTextField terminalAnsiBrightGreenField = new JTextField(10);
    private final JTextField terminalAnsiBrightYellowField = new JTextField(10);
    private final JTextField terminalAnsiBrightBlueField = new JTextField(10);
    private final JTextField terminalAnsiBrightMagentaField = new JTextField(10);
    private final JTextField terminalAnsiBrightCyanField = new JTextField(10);
    private final JTextField terminalAnsiBrightWhiteField = new JTextField(10);
    private final JTextField editorBackgroundField = new JTextField(10);
    private final JTextField editorForegroundField = new JTextField(10);
    private final JTextField editorCaretForegroundField = new JTextField(10);
    private final JTextField editorSelectionBackgroundField = new JTextField(10);
    private final JTextField editorSelectionForegroundField = new JTextField(10);
    private final JTextField editorCurrentLineBackgroundField = new JTextField(10);
    private final JTextField editorGutterBackgroundField = new JTextField(10);
    private final JTextField editorGutterForegroundField = new JTextField(10);
    private final JTextField editorGutterCurrentLineForegroundField = new JTextField(10);
    private final JTextField editorGutterBorderField = new JTextField(10);
    private final JTextField editorMarkAllBackgroundField = new JTextField(10);
    private final JTextField editorMarkOccurrenceBackgroundField = new JTextField(10);
    private final JTextField editorMatchedBracketBackgroundField = new JTextField(10);
    private final JTextField editorMatchedBracketBorderField = new JTextField(10);
    private final JTextField editorTabLineField = new JTextField(10);
    private final JTextField editorHyperlinkField = new JTextField(10);
    private final JTextField editorTokenCommentField = new JTextField(10);
    private final JTextField editorTokenKeywordField = new JTextField(10);
    private final JTextField editorTokenFunctionField = new JTextField(10);
    private final JTextField editorTokenStringField = new JTextField(10);
    private final JTextField editorTokenNumberField = new JTextField(10);
    private final JTextField editorTokenTypeField = new JTextField(10);
    private final JTextField editorTokenVariableField = new JTextField(10);
    private final JTextField editorTokenAnnotationField = new JTextField(10);
    private final JTextField editorTokenRegexField = new JTextField(10);
    private final JTextField editorTokenPreprocessorField = new JTextField(10);
    private final JTextField editorTokenMarkupField = new JTextField(10);
    private final JTextField editorTokenErrorField = new JTextField(10);
    /**
     * Built during field initialization, before the constructor body runs, so the labels of these
     * generated rows are translated once, in the language active when the panel is created.
     */
    private final ColorRecordFields swingComponentColorFields = new ColorRecordFields(SwingComponentColors.class, "");
    private final ColorRecordFields markdownViewerColorFields = new ColorRecordFields(MarkdownViewerColors.class, "");
    /**
     * Outer container that updateTexts empties and refills; the constructor adds it to this panel
     * once.
     */
    private final JPanel page = SettingsLayoutSupport.createPage();
    private final JButton resetButton = new JButton();
    private final JButton importThemeButton = new JButton();
    private final JButton exportThemeButton = new JButton();
    private final JButton applyThemeButton = new JButton();
    private final JButton deleteThemeButton = new JButton();
    private final JButton downloadThemesButton = new JButton();
    /**
     * After each reloadThemeList, index 0 holds the manual entry with no theme, and indexes from 1
     * hold library themes in the order getThemes returned them.
     */
    private final DefaultListModel<ThemeListItem> themeListModel = new DefaultListModel<>();
    private final JList<ThemeListItem> themeList = new JList<>(themeListModel);
    /**
     * Starts as a single space so the label reserves one text line's height before any hint is
     * set.
     */
    private final JLabel profileHintLabel = SettingsLayoutSupport.createHintLabel(" ");
    /**
     * When false, the hint label is never added to the page and updateProfileHint only writes a
     * blank into it.
     */
    private final boolean platformDefaultUsesMacProfileHint;
    private final ThemeDefaultsResolver themeDefaultsResolver = new ThemeDefaultsResolver();
    private final PlatformThemeResolver platformThemeResolver = new PlatformThemeResolver();
    /**
     * Reads and writes theme files; imported themes are then stored separately through
     * TyrixThemeLibraryPreferences.
     */
    private final com.vd.tyrix.settings.storage.TyrixThemeTransferService themeTransferService =
            new com.vd.tyrix.settings.storage.TyrixThemeTransferService();
    /**
     * Both callbacks default to no-ops, and their setters replace null with a no-op, so call sites
     * invoke them without null checks.
     */
    private Consumer<UiThemeMode> uiThemeModeChangeListener = mode -> {
    };
    private Runnable themeApplyHandler = () -> {
    };
    /**
     * Working copies of the two profiles. The form edits only one of them at a time, and the other
     * is held as is until the mode switches. PLATFORM_DEFAULT shares the light draft in both
     * storeDraft and draftFor.
     */
    private AppearanceSettings macLightDraft;
    private AppearanceSettings macDarkDraft;
    /**
     * The profile the form is bound to. It is null only until the constructor's updateTexts call
     * binds it, and saveFormIntoCurrentDraft does nothing while it is null.
     */
    private UiThemeMode currentEditorMode;
    /**
     * Set only around programmatic combo changes in setSelectedUiThemeModeInternal, so the combo's
     * action listener can tell them from user choices and skip saving and reloading.
     */
    private boolean synchronizingThemeSelection;

    /**
     * The public constructor derives the hint flag from the running platform; the package-private
     * overload lets the flag be forced.
     */
    public AppearanceSettingsPanel() {
        this(PlatformSupport.isMacOs());
    }

    AppearanceSettingsPanel(boolean platformDefaultUsesMacProfileHint) {
        this.platformDefaultUsesMacProfileHint = platformDefaultUsesMacProfileHint;
        // Defaults fill both drafts before any widget is populated, so the later updateTexts and
        // loadFrom calls always find non-null drafts.
        AppearanceProfiles defaultProfiles = themeDefaultsResolver.defaultProfiles();
        this.macLightDraft = defaultProfiles.macLight();
        this.macDarkDraft = defaultProfiles.macDark();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        // Mode items are added before the action listener is attached two lines below, so filling
        // the combo here does not run handleUiThemeModeSelectionChanged.
        initializeUiThemeModeChoices();
        initializeFontFamilyChoices();
        initializeFontFamilyChoices(editorFontFamilyComboBox);
        initializeFontFamilyChoices(viewerFontFamilyComboBox);
        initializeFontFamilyChoices(terminalFontFamilyComboBox);
        uiThemeModeComboBox.addActionListener(event -> handleUiThemeModeSelectionChanged());
        // The fields become read-only, so their text is only ever written by setColorField in
        // normalized "#RRGGBB" form, and readFormSettings passes that text through unchanged.
        for (JTextField field : colorFields()) {
            field.setEditable(false);
        }
        // Each library button delegates to one private handler; apply and delete start disabled
        // until a library theme is selected, via updateThemeButtonStates.
        resetButton.addActionListener(event -> resetCurrentProfileToDefaults());
        importThemeButton.addActionListener(event -> importThemeFromFile());
        exportThemeButton.addActionListener(event -> exportCurrentThemeToFile());
        applyThemeButton.addActionListener(event -> applySelectedTheme());
        deleteThemeButton.addActionListener(event -> deleteSelectedTheme());
        downloadThemesButton.addActionListener(event -> openThemesPage());
        themeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        themeList.setVisibleRowCount(5);
        themeList.setCellRenderer(new ThemeListCellRenderer());
        // Button states react only to the final selection event, not to the intermediate ones
        // fired while the user drags across rows.
        themeList.addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateThemeButtonStates();
            }
        });
        // The list is filled before the page exists; updateTexts reloads it again after building
        // the page, keeping the selection by id.
        reloadThemeList();
        add(page);
        // updateTexts builds every section and binds currentEditorMode. loadFrom then replaces
        // both drafts with defaults and shows the profile for the platform's default mode.
        updateTexts();
        loadFrom(defaultProfiles, UiThemeMode.defaultForCurrentPlatform());
    }

    /**
     * Keeps whatever mode the selector shows and places the given settings into that mode's
     * profile.
     */
    public void loadFrom(AppearanceSettings settings) {
        loadFrom(settings, selectedUiThemeMode());
    }

    public void loadFrom(AppearanceSettings settings, UiThemeMode uiThemeMode) {
        // The base is a fresh defaults object on every call, so earlier drafts are not inputs
        // here. withAppearanceFor receives the mode and whether the platform is dark to decide
        // where the settings go.
        boolean platformDark = platformThemeResolver.useDarkPlatformTheme();
        AppearanceProfiles profiles = themeDefaultsResolver.defaultProfiles()
                .withAppearanceFor(normalizeUiThemeMode(uiThemeMode), platformDark, settings);
        loadFrom(profiles, uiThemeMode);
    }

    /**
     * Replaces both drafts without saving the form first, so unsaved edits in the form are
     * discarded. A null argument falls back to the default profiles.
     */
    public void loadFrom(AppearanceProfiles appearanceProfiles, UiThemeMode uiThemeMode) {
        AppearanceProfiles sanitizedProfiles = appearanceProfiles == null ? themeDefaultsResolver.defaultProfiles() : appearanceProfiles;
        macLightDraft = sanitizedProfiles.macLight();
        macDarkDraft = sanitizedProfiles.macDark();
        UiThemeMode normalizedMode = normalizeUiThemeMode(uiThemeMode);
        // The combo is set quietly. Otherwise its listener would save the old form contents into
        // the freshly loaded draft and overwrite it.
        setSelectedUiThemeModeInternal(normalizedMode);
        // The resolved mode picks which draft the form edits. For PLATFORM_DEFAULT it depends on
        // the platform's dark setting at this moment.
        currentEditorMode = resolveConcreteEditorMode(normalizedMode);
        loadEditorFromSettings(draftFor(currentEditorMode));
        // The hint names the resolved profile, so it must follow the currentEditorMode update
        // above.
        updateProfileHint();
    }

    /**
     * Saves the visible form first so the returned pair includes unsaved edits to the shown
     * profile.
     */
    public AppearanceProfiles toAppearanceProfiles() {
        saveFormIntoCurrentDraft();
        return new AppearanceProfiles(macLightDraft, macDarkDraft);
    }

    /**
     * Returns only the profile the form edits. When no mode was ever bound, it resolves the
     * platform default instead of failing on a null switch.
     */
    public AppearanceSettings toSettings() {
        saveFormIntoCurrentDraft();
        return draftFor(currentEditorMode == null
                ? resolveConcreteEditorMode(UiThemeMode.defaultForCurrentPlatform())
                : currentEditorMode);
    }

    /**
     * Before the combo holds items, or whenever it holds something other than a mode, this reports
     * the platform default.
     */
    public UiThemeMode selectedUiThemeMode() {
        Object selectedItem = uiThemeModeComboBox.getSelectedItem();
        return selectedItem instanceof UiThemeMode uiThemeMode ? uiThemeMode : UiThemeMode.defaultForCurrentPlatform();
    }

    public void setUiThemeModeChangeListener(Consumer<UiThemeMode> uiThemeModeChangeListener) {
        // Null becomes a no-op consumer, so handleUiThemeModeSelectionChanged and applyTheme can
        // always call it.
        this.uiThemeModeChangeListener = uiThemeModeChangeListener == null ? mode -> {
        } : uiThemeModeChangeListener;
    }

    void setThemeApplyHandler(Runnable themeApplyHandler) {
        this.themeApplyHandler = themeApplyHandler == null ? () -> {
        } : themeApplyHandler;
    }

    /**
     * A null path becomes an empty list, which imports nothing and returns normally.
     */
    void importTheme(Path source) throws TyrixThemeException {
        importThemes(source == null ? List.of() : List.of(source));
    }

    /**
     * Synchronous variant that runs on the caller's thread with no progress dialog. For example,
     * with files A ok, B failing and C ok, both A and C are stored and the list is reloaded with C
     * selected before B's exception is thrown. A caller catching the exception still sees the
     * partial import.
     */
    int importThemes(List<Path> sources) throws TyrixThemeException {
        ThemeImportResult result = importThemeFiles(sources, null);
        if (result.importedCount() > 0) {
            reloadThemeList(result.libraryThemes(), result.selectedThemeId());
        }
        if (result.firstFailure() != null) {
            throw result.firstFailure();
        }
        return result.importedCount();
    }

    /**
     * Null entries are dropped first, so total counts only real paths; for [a, null, b] progress
     * is reported out of 2.
     */
    private ThemeImportResult importThemeFiles(List<Path> sources, Consumer<ThemeImportProgress> progressSink) {
        List<Path> sanitizedSources = sources == null ? List.of() : sources.stream()
                .filter(path -> path != null)
                .toList();
        if (sanitizedSources.isEmpty()) {
            // No files gives a zero result with no failure and an empty library list, without
            // touching preferences.
            return new ThemeImportResult(0, null, null, List.of());
        }
        String selectedThemeId = null;
        int importedCount = 0;
        TyrixThemeException firstFailure = null;
        int total = sanitizedSources.size();
        // Each file emits progress twice, before with index and after with index + 1; for three
        // files the sink sees 0/3, 1/3, 1/3, 2/3, 2/3, 3/3. A failing file does not stop the loop.
        for (int index = 0; index < total; index++) {
            Path source = sanitizedSources.get(index);
            if (progressSink != null) {
                progressSink.accept(new ThemeImportProgress(index, total, source));
            }
            try {
                // Each file is parsed and saved on its own. Only TyrixThemeException is caught
                // here, so any other exception ends the loop and propagates to the caller.
                com.vd.tyrix.settings.model.TyrixTheme theme = themeTransferService.importTheme(source);
                TyrixThemeLibraryPreferences.saveTheme(theme);
                // The last theme that imported successfully becomes the one selected after the
                // reload.
                selectedThemeId = theme.id();
                importedCount++;
            } catch (TyrixThemeException ex) {
                // Only the first exception is kept for reporting; later failures are dropped,
                // though their files still count as processed.
                if (firstFailure == null) {
                    firstFailure = ex;
                }
            }
            if (progressSink != null) {
                progressSink.accept(new ThemeImportProgress(index + 1, total, source));
            }
        }
        // The library is read once after the loop, and only if something was saved. In the
        // background import this read happens on the worker thread, and the list model is updated
        // later on the event thread.
        List<com.vd.tyrix.settings.model.TyrixTheme> libraryThemes = importedCount > 0
                ? TyrixThemeLibraryPreferences.getThemes()
                : List.of();
        return new ThemeImportResult(importedCount, selectedThemeId, firstFailure, libraryThemes);
    }

    /**
     * Export path without dialogs; currentThemeSnapshot saves the form first, and write errors
     * propagate as TyrixThemeException.
     */
    void exportCurrentTheme(Path target, String name) throws TyrixThemeException {
        com.vd.tyrix.settings.model.TyrixTheme theme = currentThemeSnapshot(name);
        themeTransferService.exportTheme(target, theme);
    }

    /**
     * Null or invalid themes are ignored. The form is saved before the theme's appearance
     * overwrites the draft for theme.mode(), so edits to a different profile survive.
     * currentEditorMode takes theme.mode() as is, without resolving it through the platform. The
     * listener receives that mode so its owner can switch to it.
     */
    void applyTheme(com.vd.tyrix.settings.model.TyrixTheme theme) {
        if (theme == null || !theme.valid()) {
            return;
        }
        saveFormIntoCurrentDraft();
        storeDraft(theme.mode(), theme.appearance());
        // Set quietly; the full switch is done by hand on the lines below, with the theme's
        // appearance rather than the old draft.
        setSelectedUiThemeModeInternal(theme.mode());
        currentEditorMode = theme.mode();
        loadEditorFromSettings(theme.appearance());
        updateProfileHint();
        uiThemeModeChangeListener.accept(theme.mode());
    }

    /**
     * Subtracts the manual entry at index 0; the clamp keeps the result at 0 if the model is
     * empty.
     */
    int importedThemeCount() {
        return Math.max(0, themeListModel.getSize() - 1);
    }

    /**
     * Exposes a row's rendered text, marker prefix included.
     */
    String themeListDisplayTextAt(int index) {
        ThemeListItem item = themeListModel.get(index);
        return displayTextForThemeItem(item);
    }

    /**
     * True only while both the main font combo and the reset button are enabled.
     */
    boolean customizationEnabled() {
        return fontFamilyComboBox.isEnabled() && resetButton.isEnabled();
    }

    /**
     * Constant true.
     */
    boolean themeSelectorVisible() {
        return true;
    }

    /**
     * Programmatic selection that still runs the full switch. The quiet setter suppresses the
     * listener, and the explicit call then saves, rebinds and notifies exactly once.
     */
    void selectUiThemeMode(UiThemeMode uiThemeMode) {
        setSelectedUiThemeModeInternal(normalizeUiThemeMode(uiThemeMode));
        handleUiThemeModeSelectionChanged();
    }

    /**
     * Order matters: the form must be saved into the old draft before currentEditorMode changes,
     * or the edits would land in the new draft or be lost. The listener is told the selected mode,
     * which may be PLATFORM_DEFAULT rather than the resolved one.
     */
    private void handleUiThemeModeSelectionChanged() {
        if (synchronizingThemeSelection) {
            return;
        }
        saveFormIntoCurrentDraft();
        currentEditorMode = resolveConcreteEditorMode(selectedUiThemeMode());
        loadEditorFromSettings(draftFor(currentEditorMode));
        updateProfileHint();
        uiThemeModeChangeListener.accept(selectedUiThemeMode());
    }

    /**
     * Example: with the dark profile shown and an editor font size of 16 in its draft, reset keeps
     * 16, the other fonts and sizes and the timestamp pattern, but takes every color group from
     * the dark defaults. Any other mode takes the light defaults. The form is not saved first, so
     * unsaved font changes in the form give way to the draft's values.
     */
    private void resetCurrentProfileToDefaults() {
        UiThemeMode editorMode = currentEditorMode == null
                ? resolveConcreteEditorMode(UiThemeMode.defaultForCurrentPlatform())
                : currentEditorMode;
        AppearanceSettings current = draftFor(editorMode);
        AppearanceSettings defaults = editorMode == UiThemeMode.DARK
                ? themeDefaultsResolver.macDarkDefaults()
                : themeDefaultsResolver.macLightDefaults();
        // Keeps fonts and sizes, resets only the colors
        AppearanceSettings updated = new AppearanceSettings(
                current.fontFamily(),
                current.fontSize(),
                current.editorFontFamily(),
                current.editorFontSize(),
                current.viewerFontFamily(),
                current.viewerFontSize(),
                current.terminalFontFamily(),
                current.terminalFontSize(),
                current.filePanelRowHeight(),
                current.scrollBarWidth(),
                current.filePanelHeaderHeight(),
                current.timestampPattern(),
                defaults.applicationColors(),
                defaults.swingComponentColors(),
                defaults.tabStripColors(),
                defaults.chromeColors(),
                defaults.filePanelColors(),
                defaults.filePanelDividerColors(),
                defaults.editorColors(),
                defaults.viewerColors(),
                defaults.markdownViewerColors(),
                defaults.terminalColors());
        // The rebuilt settings go into the draft first and are then shown, so draft and form agree
        // afterwards.
        storeDraft(editorMode, updated);
        loadEditorFromSettings(updated);
        updateProfileHint();
        // Repaints so the applied marker is recomputed against the reset colors.
        themeList.repaint();
    }

    /**
     * Saves first so the snapshot holds the form as shown. Falls back to resolving the selector
     * when nothing is bound.
     */
    private com.vd.tyrix.settings.model.TyrixTheme currentThemeSnapshot(String name) {
        saveFormIntoCurrentDraft();
        UiThemeMode editorMode = currentEditorMode == null
                ? resolveConcreteEditorMode(selectedUiThemeMode())
                : currentEditorMode;
        // The author is taken from the user.name system property, or an empty string if it is not
        // set.
        String author = System.getProperty("user.name", "");
        return com.vd.tyrix.settings.model.TyrixTheme.fromAppearance(name, author, editorMode, draftFor(editorMode));
    }

    /**
     * Multi-selection is allowed. The file list is read before the result is checked, but it is
     * ignored unless the dialog was approved and at least one file was chosen.
     */
    private void importThemeFromFile() {
        TyrixFileChooser chooser = new TyrixFileChooser();
        chooser.setDialogTitle(I18n.tr("settings.appearance.theme_import_title"));
        chooser.setFileFilter(themeFileFilter());
        chooser.setMultiSelectionEnabled(true);
        int result = chooser.showOpenDialog(dialogParent());
        List<Path> sources = selectedThemeFiles(chooser);
        if (result != TyrixFileChooser.APPROVE_OPTION || sources.isEmpty()) {
            return;
        }
        importThemesInBackground(sources);
    }

    /**
     * Disables the import button so a second import cannot start while this one runs; done()
     * enables it again on every outcome.
     */
    private void importThemesInBackground(List<Path> sources) {
        ThemeImportProgressDialog progressDialog = new ThemeImportProgressDialog(dialogParent(), sources.size());
        importThemeButton.setEnabled(false);
        SwingWorker<ThemeImportResult, ThemeImportProgress> worker = new SwingWorker<>() {
            @Override
            protected ThemeImportResult doInBackground() {
                return importThemeFiles(sources, progress -> publish(progress));
            }

            @Override
            protected void process(List<ThemeImportProgress> chunks) {
                if (chunks == null || chunks.isEmpty()) {
                    return;
                }
                progressDialog.update(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                progressDialog.close();
                importThemeButton.setEnabled(true);
                // get() returns the result, or wraps an exception thrown outside the per-file
                // catch in ExecutionException. Such a cause is shown as is when it is a
                // TyrixThemeException and as a generic import failure otherwise.
                try {
                    handleThemeImportResult(get());
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                    showThemeError("settings.appearance.theme_import_error",
                            new TyrixThemeException("theme.import_interrupted", ex));
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    if (cause instanceof TyrixThemeException themeException) {
                        showThemeError("settings.appearance.theme_import_error", themeException);
                    } else {
                        showThemeError("settings.appearance.theme_import_error",
                                new TyrixThemeException("theme.import_failed", cause));
                    }
                }
            }
        };
        // execute must come before show. The dialog is application-modal, so show() blocks this
        // event-thread call until done() disposes the dialog, while events, including process and
        // done, are pumped in the meantime.
        worker.execute();
        progressDialog.show();
    }

    /**
     * The list is reloaded even when a failure follows, so successfully imported files appear. If
     * any file failed, only the error is shown and the success message is skipped.
     */
    private void handleThemeImportResult(ThemeImportResult result) {
        if (result.importedCount() > 0) {
            reloadThemeList(result.libraryThemes(), result.selectedThemeId());
        }
        if (result.firstFailure() != null) {
            showThemeError("settings.appearance.theme_import_error", result.firstFailure());
            return;
        }
        // Exactly one file gets the singular message; any other count uses the counted form with
        // the number as argument.
        showThemeMessage(result.importedCount() == 1
                        ? I18n.tr("settings.appearance.theme_import_success")
                        : I18n.tr("settings.appearance.theme_import_success_count", result.importedCount()),
                I18n.tr("settings.appearance.theme_import_title"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The default name combines a translated prefix with the shown profile's translated label. A
     * null, empty or blank answer, including a cancelled prompt, stops the export before any file
     * dialog opens.
     */
    private void exportCurrentThemeToFile() {
        UiThemeMode editorMode = currentEditorMode == null
                ? resolveConcreteEditorMode(selectedUiThemeMode())
                : currentEditorMode;
        String defaultName = I18n.tr("settings.appearance.theme_default_name", I18n.tr(editorMode.labelKey()));
        String name = promptThemeName(defaultName);
        if (name == null || name.trim().isBlank()) {
            return;
        }
        // The snapshot is taken before the file dialog opens and supplies the file name suggested
        // in it.
        com.vd.tyrix.settings.model.TyrixTheme theme = currentThemeSnapshot(name);
        TyrixFileChooser chooser = new TyrixFileChooser();
        chooser.setDialogTitle(I18n.tr("settings.appearance.theme_export_title"));
        chooser.setFileFilter(themeFileFilter());
        chooser.setSelectedFile(new File(theme.suggestedFileName()));
        int result = chooser.showSaveDialog(dialogParent());
        // Cancelling, closing, or approving with no file leaves nothing written.
        if (result != TyrixFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return;
        }
        try {
            // The extension is appended when it is missing, so a user who types "dusk" writes
            // "dusk.tyrixtheme".
            Path target = ensureThemeExtension(chooser.getSelectedFile().toPath());
            themeTransferService.exportTheme(target, theme);
            showThemeMessage(I18n.tr("settings.appearance.theme_export_success"),
                    I18n.tr("settings.appearance.theme_export_title"),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (TyrixThemeException ex) {
            showThemeError("settings.appearance.theme_export_error", ex);
        }
    }

    /**
     * Only library entries can be applied; the manual entry at index 0 has no theme and is
     * ignored. The repaint moves the applied marker, and the handler then lets the owner react to
     * the new appearance.
     */
    private void applySelectedTheme() {
        ThemeListItem selected = themeList.getSelectedValue();
        if (selected == null || selected.theme() == null) {
            return;
        }
        applyTheme(selected.theme());
        themeList.repaint();
        themeApplyHandler.run();
    }

    /**
     * The theme name is shown in the confirmation. Any answer other than OK, including closing the
     * dialog, keeps the theme.
     */
    private void deleteSelectedTheme() {
        ThemeListItem selected = themeList.getSelectedValue();
        if (selected == null || selected.theme() == null) {
            return;
        }
        int result = showThemeConfirm(I18n.tr("settings.appearance.theme_delete_confirm_message", selected.theme().name()),
                I18n.tr("settings.appearance.theme_delete_confirm_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return;
        }
        TyrixThemeLibraryPreferences.deleteTheme(selected.theme().id());
        // The deleted id is no longer in the library, so the reload, which tries the previous
        // selection's id, falls back to index 0, the manual entry.
        reloadThemeList();
    }

    /**
     * Unsupported desktop browsing is turned into an IOException so it shares the error dialog
     * with browse failures. Runtime exceptions from the desktop API or URI creation are caught and
     * shown the same way.
     */
    private void openThemesPage() {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new IOException("Desktop browse is not supported");
            }
            Desktop.getDesktop().browse(URI.create(THEMES_PAGE_URL));
        } catch (IOException | RuntimeException ex) {
            showThemeMessage(I18n.tr("settings.appearance.theme_download_error", ex.getMessage()),
                    I18n.tr("settings.appearance.theme_error_title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void reloadThemeList() {
        reloadThemeList(null);
    }

    /**
     * An explicit id wins; otherwise the previously selected library theme stays selected if it
     * still exists. Having the manual entry selected yields no id, so index 0 is selected again.
     */
    private void reloadThemeList(String selectThemeId) {
        Object previousSelection = themeList.getSelectedValue();
        String selectedId = selectThemeId;
        if (selectedId == null && previousSelection instanceof ThemeListItem item && item.theme() != null) {
            selectedId = item.theme().id();
        }
        reloadThemeList(TyrixThemeLibraryPreferences.getThemes(), selectedId);
    }

    /**
     * Rebuilds the model from scratch with the manual entry first. selectionIndex starts at 0, so
     * a null or unknown id selects the manual entry, and with duplicate ids the last match wins.
     * The min guard keeps the index inside the model, which always holds at least the manual
     * entry.
     */
    private void reloadThemeList(List<com.vd.tyrix.settings.model.TyrixTheme> themes, String selectedId) {
        themeListModel.clear();
        themeListModel.addElement(ThemeListItem.current());
        int selectionIndex = 0;
        List<com.vd.tyrix.settings.model.TyrixTheme> safeThemes = themes == null ? List.of() : themes;
        for (com.vd.tyrix.settings.model.TyrixTheme theme : safeThemes) {
            themeListModel.addElement(ThemeListItem.imported(theme));
            if (theme.id().equals(selectedId)) {
                selectionIndex = themeListModel.size() - 1;
            }
        }
        themeList.setSelectedIndex(Math.min(selectionIndex, themeListModel.size() - 1));
        // Selection was set programmatically above, so button states are refreshed explicitly as
        // well.
        updateThemeButtonStates();
    }

    /**
     * Apply and delete act only on library themes, so both are disabled for the manual entry and
     * when nothing is selected.
     */
    private void updateThemeButtonStates() {
        ThemeListItem selected = themeList.getSelectedValue();
        boolean importedThemeSelected = selected != null && selected.theme() != null;
        applyThemeButton.setEnabled(importedThemeSelected);
        deleteThemeButton.setEnabled(importedThemeSelected);
    }

    /**
     * The manual entry is labelled with the translated manual-setup text. Library entries show the
     * name and the translated mode, joined by " - ". Applied items get a marker character and a
     * space, others two spaces, so the texts line up.
     */
    private String displayTextForThemeItem(ThemeListItem item) {
        if (item == null) {
            return "";
        }
        com.vd.tyrix.settings.model.TyrixTheme theme = item.theme();
        String text;
        if (theme == null) {
            text = I18n.tr("settings.appearance.theme_current_manual");
        } else {
            text = theme.name() + " - " + I18n.tr(theme.mode().labelKey());
        }
        return (isAppliedThemeItem(item) ? "\u2713 " : "  ") + text;
    }

    // The manual entry counts as applied when no imported theme matches the current form
    private boolean isAppliedThemeItem(ThemeListItem item) {
        if (item == null) {
            return false;
        }
        UiThemeMode editorMode = currentEditorMode == null
                ? resolveConcreteEditorMode(selectedUiThemeMode())
                : currentEditorMode;
        // This runs each time a cell is rendered, so the marker follows the form contents.
        AppearanceSettings current = currentEditorMode == null ? draftFor(editorMode) : readFormSettings();
        com.vd.tyrix.settings.model.TyrixTheme theme = item.theme();
        if (theme != null) {
            return theme.mode() == editorMode && theme.appearance().equals(current);
        }
        // The manual entry's answer is the negation of a scan over every library row, so at most
        // one kind of row, manual or matching library ones, is marked.
        return !hasImportedThemeMatching(editorMode, current);
    }

    /**
     * Scans the whole model, including index 0, whose null theme is skipped.
     */
    private boolean hasImportedThemeMatching(UiThemeMode editorMode, AppearanceSettings current) {
        for (int index = 0; index < themeListModel.size(); index++) {
            ThemeListItem item = themeListModel.get(index);
            com.vd.tyrix.settings.model.TyrixTheme theme = item.theme();
            if (theme != null && theme.mode() == editorMode && theme.appearance().equals(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multi-selection returns an array. When that is null or empty the single selected file is
     * tried, and no file at all gives an empty list.
     */
    private List<Path> selectedThemeFiles(TyrixFileChooser chooser) {
        if (chooser == null) {
            return List.of();
        }
        File[] selectedFiles = chooser.getSelectedFiles();
        if (selectedFiles != null && selectedFiles.length > 0) {
            return Arrays.stream(selectedFiles)
                    .map(File::toPath)
                    .toList();
        }
        File selectedFile = chooser.getSelectedFile();
        return selectedFile == null ? List.of() : List.of(selectedFile.toPath());
    }

    /**
     * Filters by the tyrixtheme extension with a translated description; used by both the import
     * and export dialogs.
     */
    private FileNameExtensionFilter themeFileFilter() {
        return new FileNameExtensionFilter(I18n.tr("settings.appearance.theme_file_description"), "tyrixtheme");
    }

    /**
     * The check ignores case, so "Dusk.TYRIXTHEME" is kept as is. Other names get the extension
     * appended as a sibling in the same directory. Null passes through unchanged.
     */
    private Path ensureThemeExtension(Path path) {
        if (path == null) {
            return null;
        }
        String fileName = path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".tyrixtheme")) {
            return path;
        }
        return path.resolveSibling(fileName + ".tyrixtheme");
    }

    private void showThemeError(String messageKey, Exception ex) {
        // The exception's message is a key, sometimes followed by ":" and the field it names.
        String[] key = ex.getMessage().split(":", 2);
        String reason = key.length == 1 ? I18n.tr(key[0]) : I18n.tr(key[0], key[1]);
        showThemeMessage(I18n.tr(messageKey, reason),
                I18n.tr("settings.appearance.theme_error_title"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The pane starts with defaultName as both initial selection and input value, so pressing OK
     * without typing returns it. Cancel, closing the dialog, or an uninitialized input value give
     * null.
     */
    private String promptThemeName(String defaultName) {
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("settings.appearance.theme_name_message"),
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION);
        optionPane.setWantsInput(true);
        optionPane.setInitialSelectionValue(defaultName);
        optionPane.setInputValue(defaultName);
        JDialog dialog = createThemeOptionPaneDialog(optionPane, I18n.tr("settings.appearance.theme_name_title"));
        // Asks the pane to focus its initial value before the modal dialog opens.
        optionPane.selectInitialValue();
        // Blocks until the dialog closes, since dialogs created by an option pane are modal;
        // dispose then releases it.
        dialog.setVisible(true);
        dialog.dispose();
        return selectedOption(optionPane.getValue()) == JOptionPane.OK_OPTION
                ? optionPane.getInputValue() == null || optionPane.getInputValue() == JOptionPane.UNINITIALIZED_VALUE
                ? null
                : optionPane.getInputValue().toString()
                : null;
    }

    /**
     * Shows a message with the default single button and returns once it is dismissed.
     */
    private void showThemeMessage(Object message, String title, int messageType) {
        JOptionPane optionPane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
        JDialog dialog = createThemeOptionPaneDialog(optionPane, title);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Returns the pressed button's option value, or CLOSED_OPTION when the dialog is closed
     * without pressing one.
     */
    private int showThemeConfirm(Object message, String title, int optionType, int messageType) {
        JOptionPane optionPane = new JOptionPane(message, messageType, optionType);
        JDialog dialog = createThemeOptionPaneDialog(optionPane, title);
        dialog.setVisible(true);
        dialog.dispose();
        return selectedOption(optionPane.getValue());
    }

    /**
     * Shared by every prompt in this class. It applies the application's dialog chrome, sizes the
     * dialog to its content and centres it on the owner, then lets DialogUi.fitToScreen adjust it.
     */
    private JDialog createThemeOptionPaneDialog(JOptionPane optionPane, String title) {
        Component parent = dialogParent();
        JDialog dialog = optionPane.createDialog(parent, title);
        DialogUi.applyDialogChrome(dialog);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        return dialog;
    }

    /**
     * Prefers the owning window; when the panel has none, for example before it is shown, the
     * panel itself serves as parent.
     */
    private Component dialogParent() {
        Window owner = DialogUi.resolveOwner(this);
        return owner == null ? this : owner;
    }

    /**
     * JOptionPane.getValue holds an Integer for a pressed button and something else, such as null,
     * when the dialog is closed; anything that is not an Integer counts as closed.
     */
    private static int selectedOption(Object value) {
        return value instanceof Integer selected ? selected : JOptionPane.CLOSED_OPTION;
    }

    /**
     * For a root path getFileName is null, so the whole path text is shown instead; a null path
     * gives an empty string.
     */
    private static String displayName(Path source) {
        if (source == null || source.getFileName() == null) {
            return source == null ? "" : source.toString();
        }
        return source.getFileName().toString();
    }

    /**
     * processed counts the files finished so far, out of total.
     */
    private record ThemeImportProgress(int processed, int total, Path source) {
    }

    /**
     * firstFailure is null on full success, and libraryThemes is empty unless at least one file
     * was imported.
     */
    private record ThemeImportResult(int importedCount, String selectedThemeId,
                                     TyrixThemeException firstFailure,
                                     List<com.vd.tyrix.settings.model.TyrixTheme> libraryThemes) {
    }

    /**
     * Modal dialog shown during a background import; the worker updates it through process and
     * closes it in done().
     */
    private static final class ThemeImportProgressDialog {
        /**
         * Fixed width shared by the status label's cap and the progress bar.
         */
        private static final int CONTENT_WIDTH = 560;

        private final JDialog dialog;
        private final JLabel statusLabel;
        private final JProgressBar progressBar;

        private ThemeImportProgressDialog(Component parent, int total) {
            Window owner = DialogUi.resolveOwner(parent);
            // Application-modal, so showing it blocks input to every other window until close().
            dialog = new JDialog(owner, I18n.tr("settings.appearance.theme_import_title"),
                    Dialog.ModalityType.APPLICATION_MODAL);
            statusLabel = DialogUi.cappedWidthLabel(I18n.tr("settings.appearance.theme_import_progress"), CONTENT_WIDTH);
            // A zero total would give a bar with no range, so one is the least maximum; the text
            // starts at 0 out of the same number.
            progressBar = new JProgressBar(0, Math.max(1, total));
            Dimension progressSize = progressBar.getPreferredSize();
            // Only the width is forced; the bar keeps its own preferred height, or 0 if it reports
            // none.
            progressBar.setPreferredSize(new Dimension(CONTENT_WIDTH, progressSize == null ? 0 : progressSize.height));
            progressBar.setStringPainted(true);
            progressBar.setValue(0);
            progressBar.setString("0/" + Math.max(1, total));
            JPanel content = DialogUi.contentPanel(statusLabel, DialogUi.progressBarPanel(progressBar), null);
            dialog.setContentPane(content);
            // The window's close button does nothing, so the dialog stays until done() closes it
            // after the import has finished.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            DialogUi.applyDialogChrome(dialog);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            DialogUi.fitToScreen(dialog);
        }

        /**
         * Called on the event thread, this blocks until close() disposes the dialog.
         */
        private void show() {
            dialog.setVisible(true);
        }

        /**
         * Clamps processed into 0..total, so processed 5 with total 3 shows 3/3 and a negative
         * count shows 0. The maximum is reset from each record, and the label names the file with
         * both counts.
         */
        private void update(ThemeImportProgress progress) {
            if (progress == null) {
                return;
            }
            int total = Math.max(1, progress.total());
            int processed = Math.max(0, Math.min(progress.processed(), total));
            progressBar.setMaximum(total);
            progressBar.setValue(processed);
            progressBar.setString(processed + "/" + total);
            DialogUi.setCappedWidthLabelText(statusLabel,
                    I18n.tr("settings.appearance.theme_import_progress_file",
                            AppearanceSettingsPanel.displayName(progress.source()),
                            processed,
                            total),
                    CONTENT_WIDTH);
        }

        private void close() {
            dialog.dispose();
        }
    }

    /**
     * No-op until a profile is bound. The repaint redraws the applied marker after the draft
     * changes.
     */
    private void saveFormIntoCurrentDraft() {
        if (currentEditorMode == null) {
            return;
        }
        storeDraft(currentEditorMode, readFormSettings());
        themeList.repaint();
    }

    /**
     * A null appearance is stored as AppearanceSettings.defaults(). PLATFORM_DEFAULT writes the
     * light draft, matching draftFor.
     */
    private void storeDraft(UiThemeMode editorMode, AppearanceSettings appearanceSettings) {
        AppearanceSettings sanitized = appearanceSettings == null ? AppearanceSettings.defaults() : appearanceSettings;
        switch (editorMode) {
            case LIGHT -> macLightDraft = sanitized;
            case DARK -> macDarkDraft = sanitized;
            case PLATFORM_DEFAULT -> macLightDraft = sanitized;
        }
    }

    /**
     * Mirror of storeDraft: PLATFORM_DEFAULT reads the light draft.
     */
    private AppearanceSettings draftFor(UiThemeMode editorMode) {
        return switch (editorMode) {
            case LIGHT -> macLightDraft;
            case DARK -> macDarkDraft;
            case PLATFORM_DEFAULT -> macLightDraft;
        };
    }

    /**
     * Null becomes the platform default before AppearanceProfiles resolves it, and the platform's
     * dark flag is queried anew on every call.
     */
    private UiThemeMode resolveConcreteEditorMode(UiThemeMode uiThemeMode) {
        return AppearanceProfiles.resolveConcreteMode(normalizeUiThemeMode(uiThemeMode), platformThemeResolver.useDarkPlatformTheme());
    }

    // Changes the combo box without triggering the selection handler
    private void setSelectedUiThemeModeInternal(UiThemeMode uiThemeMode) {
        // try/finally clears the flag even if a listener throws; left set, every later user choice
        // in the combo would be ignored.
        synchronizingThemeSelection = true;
        try {
            uiThemeModeComboBox.setSelectedItem(uiThemeMode);
        } finally {
            synchronizingThemeSelection = false;
        }
    }

    /**
     * Writes every widget from the settings, using AppearanceSettings.defaults() for null. Every
     * color goes through setColorField, which normalizes and paints it. The drafts are not
     * touched.
     */
    private void loadEditorFromSettings(AppearanceSettings settings) {
        AppearanceSettings sanitized = settings == null ? AppearanceSettings.defaults() : settings;
        // A blank UI family selects the default entry. Non-editable combos ignore setSelectedItem
        // for a value not in their list, so a family not installed here leaves the previous
        // selection in place.
        fontFamilyComboBox.setSelectedItem(sanitized.fontFamily().isBlank() ? defaultFontFamilyChoice() : sanitized.fontFamily());
        fontSizeSpinner.setValue(sanitized.fontSize());
        setSelectedToolFontFamily(editorFontFamilyComboBox, sanitized.editorFontFamily(), AppearanceSettings.DEFAULT_EDITOR_FONT_FAMILY);
        editorFontSizeSpinner.setValue(sanitized.editorFontSize());
        setSelectedToolFontFamily(viewerFontFamilyComboBox, sanitized.viewerFontFamily(), AppearanceSettings.DEFAULT_VIEWER_FONT_FAMILY);
        viewerFontSizeSpinner.setValue(sanitized.viewerFontSize());
        setSelectedToolFontFamily(terminalFontFamilyComboBox, sanitized.terminalFontFamily(), AppearanceSettings.DEFAULT_TERMINAL_FONT_FAMILY);
        terminalFontSizeSpinner.setValue(sanitized.terminalFontSize());
        // Each spinner value comes straight from the settings.
        filePanelRowHeightSpinner.setValue(sanitized.filePanelRowHeight());
        scrollBarWidthSpinner.setValue(sanitized.scrollBarWidth());
        filePanelHeaderHeightSpinner.setValue(sanitized.filePanelHeaderHeight());
        ApplicationColors applicationColors = sanitized.applicationColors();
        setColorField(appPanelBackgroundField, applicationColors.panelBackgroundHex());
        setColorField(appLabelForegroundField, applicationColors.labelForegroundHex());
        setColorField(appDisabledForegroundField, applicationColors.disabledForegroundHex());
        setColorField(appBorderColorField, applicationColors.borderColorHex());
        setColorField(appSeparatorColorField, applicationColors.separatorColorHex());
        setColorField(appToolbarBackgroundField, applicationColors.toolbarBackgroundHex());
        setColorField(appToolbarForegroundField, applicationColors.toolbarForegroundHex());
        setColorField(appButtonBackgroundField, applicationColors.buttonBackgroundHex());
        setColorField(appButtonForegroundField, applicationColors.buttonForegroundHex());
        setColorField(appInputBackgroundField, applicationColors.inputBackgroundHex());
        setColorField(appInputForegroundField, applicationColors.inputForegroundHex());
        setColorField(appSelectionBackgroundField, applicationColors.selectionBackgroundHex());
        setColorField(appSelectionForegroundField, applicationColors.selectionForegroundHex());
        setColorField(appToolbarSelectedIconField, applicationColors.toolbarSelectedIconHex());
        setColorField(appActivityRunningBadgeField, applicationColors.activityRunningBadgeHex());
        setColorField(appActivityCompletedBadgeField, applicationColors.activityCompletedBadgeHex());
        setColorField(appActivityWarningBadgeField, applicationColors.activityWarningBadgeHex());
        setColorField(appActivityErrorBadgeField, applicationColors.activityErrorBadgeHex());
        setColorField(appActivityPausedBadgeField, applicationColors.activityPausedBadgeHex());
        setColorField(appGitUntrackedStatusField, applicationColors.gitUntrackedStatusHex());
        setColorField(appGitIgnoredStatusField, applicationColors.gitIgnoredStatusHex());
        setColorField(appGitCleanStatusField, applicationColors.gitCleanStatusHex());
        setColorField(appGitModifiedStatusField, applicationColors.gitModifiedStatusHex());
        setColorField(appGitStagedStatusField, applicationColors.gitStagedStatusHex());
        setColorField(appGitPartiallyStagedStatusField, applicationColors.gitPartiallyStagedStatusHex());
        setColorField(appGitDeletedStatusField, applicationColors.gitDeletedStatusHex());
        setColorField(appGitConflictedStatusField, applicationColors.gitConflictedStatusHex());
        setColorField(appDiffFileHeaderField, applicationColors.diffFileHeaderHex());
        setColorField(appDiffHunkHeaderField, applicationColors.diffHunkHeaderHex());
        setColorField(appDiffAddedLineField, applicationColors.diffAddedLineHex());
        setColorField(appDiffRemovedLineField, applicationColors.diffRemovedLineHex());
        setColorField(appDiffChangedLineField, applicationColors.diffChangedLineHex());
        setColorField(appGitGraphLane1Field, applicationColors.gitGraphLane1Hex());
        setColorField(appGitGraphLane2Field, applicationColors.gitGraphLane2Hex());
        setColorField(appGitGraphLane3Field, applicationColors.gitGraphLane3Hex());
        setColorField(appGitGraphLane4Field, applicationColors.gitGraphLane4Hex());
        setColorField(appGitGraphLane5Field, applicationColors.gitGraphLane5Hex());
        setColorField(appValidationErrorTextField, applicationColors.validationErrorTextHex());
        // Reflection-backed group; load writes its components in record order.
        swingComponentColorFields.load(sanitized.swingComponentColors());
        TabStripColors tabStripColors = sanitized.tabStripColors();
        setColorField(tabStripBackgroundField, tabStripColors.backgroundHex());
        setColorField(tabStripForegroundField, tabStripColors.foregroundHex());
        setColorField(tabStripSelectionBackgroundField, tabStripColors.selectionBackgroundHex());
        setColorField(tabStripBorderColorField, tabStripColors.borderColorHex());
        ChromeColors chromeColors = sanitized.chromeColors();
        setColorField(chromeBackgroundField, chromeColors.backgroundHex());
        setColorField(chromeForegroundField, chromeColors.foregroundHex());
        setColorField(chromeSeparatorField, chromeColors.separatorHex());
        FilePanelColors filePanelColors = sanitized.filePanelColors();
        setColorField(filePanelBackgroundField, filePanelColors.backgroundHex());
        setColorField(filePanelForegroundField, filePanelColors.foregroundHex());
        setColorField(filePanelBorderColorField, filePanelColors.borderColorHex());
        setColorField(explicitSelectionBackgroundField, filePanelColors.explicitSelectionBackgroundHex());
        setColorField(explicitSelectionForegroundField, filePanelColors.explicitSelectionForegroundHex());
        setColorField(currentRowBackgroundField, filePanelColors.currentRowBackgroundHex());
        setColorField(currentRowForegroundField, filePanelColors.currentRowForegroundHex());
        setColorField(filePanelHeaderBackgroundField, filePanelColors.headerBackgroundHex());
        setColorField(filePanelHeaderForegroundField, filePanelColors.headerForegroundHex());
        setColorField(filePanelHeaderSeparatorColorField, filePanelColors.headerSeparatorColorHex());
        setColorField(filePanelPathBarBackgroundField, filePanelColors.pathBarBackgroundHex());
        setColorField(filePanelPathBarForegroundField, filePanelColors.pathBarForegroundHex());
        setColorField(filePanelStatusBarBackgroundField, filePanelColors.statusBarBackgroundHex());
        setColorField(filePanelStatusBarForegroundField, filePanelColors.statusBarForegroundHex());
        FilePanelDividerColors dividerColors = sanitized.filePanelDividerColors();
        setColorField(filePanelDividerBackgroundField, dividerColors.backgroundHex());
        ViewerColors viewerColors = sanitized.viewerColors();
        setColorField(viewerBackgroundField, viewerColors.backgroundHex());
        setColorField(viewerForegroundField, viewerColors.foregroundHex());
        setColorField(viewerSelectionBackgroundField, viewerColors.selectionBackgroundHex());
        setColorField(viewerSelectionForegroundField, viewerColors.selectionForegroundHex());
        setColorField(viewerSearchResultBackgroundField, viewerColors.searchResultBackgroundHex());
        setColorField(viewerToolbarBackgroundField, viewerColors.toolbarBackgroundHex());
        setColorField(viewerToolbarForegroundField, viewerColors.toolbarForegroundHex());
        setColorField(viewerFooterBackgroundField, viewerColors.footerBackgroundHex());
        setColorField(viewerFooterForegroundField, viewerColors.footerForegroundHex());
        setColorField(viewerSpectrumNormalLedField, viewerColors.spectrumNormalLedHex());
        setColorField(viewerSpectrumWarningLedField, viewerColors.spectrumWarningLedHex());
        setColorField(viewerSpectrumPeakLedField, viewerColors.spectrumPeakLedHex());
        // Same reflection path as the Swing component group, for the markdown viewer record.
        markdownViewerColorFields.load(sanitized.markdownViewerColors());
        TerminalColors terminalColors = sanitized.terminalColors();
        setColorField(terminalBackgroundField, terminalColors.backgroundHex());
        setColorField(terminalForegroundField, terminalColors.foregroundHex());
        setColorField(terminalCursorField, terminalColors.cursorHex());
        setColorField(terminalSelectionBackgroundField, terminalColors.selectionBackgroundHex());
        setColorField(terminalSelectionForegroundField, terminalColors.selectionForegroundHex());
        setColorField(terminalHyperlinkField, terminalColors.hyperlinkHex());
        setColorField(terminalAnsiBlackField, terminalColors.blackHex());
        setColorField(terminalAnsiRedField, terminalColors.redHex());
        setColorField(terminalAnsiGreenField, terminalColors.greenHex());
        setColorField(terminalAnsiYellowField, terminalColors.yellowHex());
        setColorField(terminalAnsiBlueField, terminalColors.blueHex());
        setColorField(terminalAnsiMagentaField, terminalColors.magentaHex());
        setColorField(terminalAnsiCyanField, terminalColors.cyanHex());
        setColorField(terminalAnsiWhiteField, terminalColors.whiteHex());
        setColorField(terminalAnsiBrightBlackField, terminalColors.brightBlackHex());
        setColorField(terminalAnsiBrightRedField, terminalColors.brightRedHex());
        setColorField(terminalAnsiBrightGreenField, terminalColors.brightGreenHex());
        setColorField(terminalAnsiBrightYellowField, terminalColors.brightYellowHex());
        setColorField(terminalAnsiBrightBlueField, terminalColors.brightBlueHex());
        setColorField(terminalAnsiBrightMagentaField, terminalColors.brightMagentaHex());
        setColorField(terminalAnsiBrightCyanField, terminalColors.brightCyanHex());
        setColorField(terminalAnsiBrightWhiteField, terminalColors.brightWhiteHex());
        EditorColorSettings editorColors = sanitized.editorColors();
        setColorField(editorBackgroundField, editorColors.backgroundHex());
        setColorField(editorForegroundField, editorColors.foregroundHex());
        setColorField(editorCaretForegroundField, editorColors.caretForegroundHex());
        setColorField(editorSelectionBackgroundField, editorColors.selectionBackgroundHex());
        setColorField(editorSelectionForegroundField, editorColors.selectionForegroundHex());
        setColorField(editorCurrentLineBackgroundField, editorColors.currentLineBackgroundHex());
        setColorField(editorGutterBackgroundField, editorColors.gutterBackgroundHex());
        setColorField(editorGutterForegroundField, editorColors.gutterForegroundHex());
        setColorField(editorGutterCurrentLineForegroundField, editorColors.gutterCurrentLineForegroundHex());
        setColorField(editorGutterBorderField, editorColors.gutterBorderHex());
        setColorField(editorMarkAllBackgroundField, editorColors.markAllBackgroundHex());
        setColorField(editorMarkOccurrenceBackgroundField, editorColors.markOccurrenceBackgroundHex());
        setColorField(editorMatchedBracketBackgroundField, editorColors.matchedBracketBackgroundHex());
        setColorField(editorMatchedBracketBorderField, editorColors.matchedBracketBorderHex());
        setColorField(editorTabLineField, editorColors.tabLineHex());
        setColorField(editorHyperlinkField, editorColors.hyperlinkHex());
        setColorField(editorTokenCommentField, editorColors.tokenCommentHex());
        setColorField(editorTokenKeywordField, editorColors.tokenKeywordHex());
        setColorField(editorTokenFunctionField, editorColors.tokenFunctionHex());
        setColorField(editorTokenStringField, editorColors.tokenStringHex());
        setColorField(editorTokenNumberField, editorColors.tokenNumberHex());
        setColorField(editorTokenTypeField, editorColors.tokenTypeHex());
        setColorField(editorTokenVariableField, editorColors.tokenVariableHex());
        setColorField(editorTokenAnnotationField, editorColors.tokenAnnotationHex());
        setColorField(editorTokenRegexField, editorColors.tokenRegexHex());
        setColorField(editorTokenPreprocessorField, editorColors.tokenPreprocessorHex());
        setColorField(editorTokenMarkupField, editorColors.tokenMarkupHex());
        setColorField(editorTokenErrorField, editorColors.tokenErrorHex());
        // Repaints so the applied marker follows the newly loaded values.
        themeList.repaint();
    }

    /**
     * Builds settings from the widgets. timestampPattern has no widget on this page, so it is
     * carried over from the bound draft, or from defaults before binding. The main font family
     * yields "" for the default entry, while tool families yield their fallback constants.
     */
    private AppearanceSettings readFormSettings() {
        AppearanceSettings currentDraft = currentEditorMode == null ? AppearanceSettings.defaults() : draftFor(currentEditorMode);
        return new AppearanceSettings(
                selectedFontFamily(),
                intValue(fontSizeSpinner),
                selectedToolFontFamily(editorFontFamilyComboBox, AppearanceSettings.DEFAULT_EDITOR_FONT_FAMILY),
                intValue(editorFontSizeSpinner),
                selectedToolFontFamily(viewerFontFamilyComboBox, AppearanceSettings.DEFAULT_VIEWER_FONT_FAMILY),
                intValue(viewerFontSizeSpinner),
                selectedToolFontFamily(terminalFontFamilyComboBox, AppearanceSettings.DEFAULT_TERMINAL_FONT_FAMILY),
                intValue(terminalFontSizeSpinner),
                intValue(filePanelRowHeightSpinner),
                intValue(scrollBarWidthSpinner),
                intValue(filePanelHeaderHeightSpinner),
                currentDraft.timestampPattern(),
                readApplicationColors(),
                readSwingComponentColors(),
                readTabStripColors(),
                readChromeColors(),
                readFilePanelColors(),
                readFilePanelDividerColors(),
                readEditorColors(),
                readViewerColors(),
                readMarkdownViewerColors(),
                readTerminalColors());
    }

    /**
     * Argument order must match the ApplicationColors constructor exactly. The texts are already
     * normalized hex because the fields are read-only.
     */
    private ApplicationColors readApplicationColors() {
        return new ApplicationColors(
                appPanelBackgroundField.getText(),
                appLabelForegroundField.getText(),
                appDisabledForegroundField.getText(),
                appBorderColorField.getText(),
                appSeparatorColorField.getText(),
                appToolbarBackgroundField.getText(),
                appToolbarForegroundField.getText(),
                appButtonBackgroundField.getText(),
                appButtonForegroundField.getText(),
                appInputBackgroundField.getText(),
                appInputForegroundField.getText(),
                appSelectionBackgroundField.getText(),
                appSelectionForegroundField.getText(),
                appToolbarSelectedIconField.getText(),
                appActivityRunningBadgeField.getText(),
                appActivityCompletedBadgeField.getText(),
                appActivityWarningBadgeField.getText(),
                appActivityErrorBadgeField.getText(),
                appActivityPausedBadgeField.getText(),
                appGitUntrackedStatusField.getText(),
                appGitIgnoredStatusField.getText(),
                appGitCleanStatusField.getText(),
                appGitModifiedStatusField.getText(),
                appGitStagedStatusField.getText(),
                appGitPartiallyStagedStatusField.getText(),
                appGitDeletedStatusField.getText(),
                appGitConflictedStatusField.getText(),
                appDiffFileHeaderField.getText(),
                appDiffHunkHeaderField.getText(),
                appDiffAddedLineField.getText(),
                appDiffRemovedLineField.getText(),
                appDiffChangedLineField.getText(),
                appGitGraphLane1Field.getText(),
                appGitGraphLane2Field.getText(),
                appGitGraphLane3Field.getText(),
                appGitGraphLane4Field.getText(),
                appGitGraphLane5Field.getText(),
                appValidationErrorTextField.getText());
    }

    /**
     * The reflection path checks that the requested class matches the one the field group was
     * built for.
     */
    private SwingComponentColors readSwingComponentColors() {
        return swingComponentColorFields.read(SwingComponentColors.class);
    }

    /**
     * Positional, like the other read methods: four texts in TabStripColors constructor order.
     */
    private TabStripColors readTabStripColors() {
        return new TabStripColors(
                tabStripBackgroundField.getText(),
                tabStripForegroundField.getText(),
                tabStripSelectionBackgroundField.getText(),
                tabStripBorderColorField.getText());
    }

    private ChromeColors readChromeColors() {
        return new ChromeColors(
                chromeBackgroundField.getText(),
                chromeForegroundField.getText(),
                chromeSeparatorField.getText());
    }

    /**
     * Argument positions follow the FilePanelColors constructor: the header separator is passed
     * before the header background here, while loadEditorFromSettings happens to set the header
     * background first.
     */
    private FilePanelColors readFilePanelColors() {
        return new FilePanelColors(
                filePanelBackgroundField.getText(),
                filePanelForegroundField.getText(),
                filePanelBorderColorField.getText(),
                explicitSelectionBackgroundField.getText(),
                explicitSelectionForegroundField.getText(),
                currentRowBackgroundField.getText(),
                currentRowForegroundField.getText(),
                filePanelHeaderSeparatorColorField.getText(),
                filePanelHeaderBackgroundField.getText(),
                filePanelHeaderForegroundField.getText(),
                filePanelPathBarBackgroundField.getText(),
                filePanelPathBarForegroundField.getText(),
                filePanelStatusBarBackgroundField.getText(),
                filePanelStatusBarForegroundField.getText());
    }

    /**
     * Single-color record, still built from the field text so it round-trips like the others.
     */
    private FilePanelDividerColors readFilePanelDividerColors() {
        return new FilePanelDividerColors(
                filePanelDividerBackgroundField.getText());
    }

    private ViewerColors readViewerColors() {
        return new ViewerColors(
                viewerBackgroundField.getText(),
                viewerForegroundField.getText(),
                viewerSelectionBackgroundField.getText(),
                viewerSelectionForegroundField.getText(),
                viewerSearchResultBackgroundField.getText(),
                viewerToolbarBackgroundField.getText(),
                viewerToolbarForegroundField.getText(),
                viewerFooterBackgroundField.getText(),
                viewerFooterForegroundField.getText(),
                viewerSpectrumNormalLedField.getText(),
                viewerSpectrumWarningLedField.getText(),
                viewerSpectrumPeakLedField.getText());
    }

    private MarkdownViewerColors readMarkdownViewerColors() {
        return markdownViewerColorFields.read(MarkdownViewerColors.class);
    }

    /**
     * The sixteen ANSI colors, black through bright white, follow the six base terminal colors in
     * constructor order.
     */
    private TerminalColors readTerminalColors() {
        return new TerminalColors(
                terminalBackgroundField.getText(),
                terminalForegroundField.getText(),
                terminalCursorField.getText(),
                terminalSelectionBackgroundField.getText(),
                terminalSelectionForegroundField.getText(),
                terminalHyperlinkField.getText(),
                terminalAnsiBlackField.getText(),
                terminalAnsiRedField.getText(),
                terminalAnsiGreenField.getText(),
                terminalAnsiYellowField.getText(),
                terminalAnsiBlueField.getText(),
                terminalAnsiMagentaField.getText(),
                terminalAnsiCyanField.getText(),
                terminalAnsiWhiteField.getText(),
                terminalAnsiBrightBlackField.getText(),
                terminalAnsiBrightRedField.getText(),
                terminalAnsiBrightGreenField.getText(),
                terminalAnsiBrightYellowField.getText(),
                terminalAnsiBrightBlueField.getText(),
                terminalAnsiBrightMagentaField.getText(),
                terminalAnsiBrightCyanField.getText(),
                terminalAnsiBrightWhiteField.getText());
    }

    /**
     * Sixteen base editor colors followed by twelve token colors, positionally matching
     * EditorColorSettings.
     */
    private EditorColorSettings readEditorColors() {
        return new EditorColorSettings(
                editorBackgroundField.getText(),
                editorForegroundField.getText(),
                editorCaretForegroundField.getText(),
                editorSelectionBackgroundField.getText(),
                editorSelectionForegroundField.getText(),
                editorCurrentLineBackgroundField.getText(),
                editorGutterBackgroundField.getText(),
                editorGutterForegroundField.getText(),
                editorGutterCurrentLineForegroundField.getText(),
                editorGutterBorderField.getText(),
                editorMarkAllBackgroundField.getText(),
                editorMarkOccurrenceBackgroundField.getText(),
                editorMatchedBracketBackgroundField.getText(),
                editorMatchedBracketBorderField.getText(),
                editorTabLineField.getText(),
                editorHyperlinkField.getText(),
                editorTokenCommentField.getText(),
                editorTokenKeywordField.getText(),
                editorTokenFunctionField.getText(),
                editorTokenStringField.getText(),
                editorTokenNumberField.getText(),
                editorTokenTypeField.getText(),
                editorTokenVariableField.getText(),
                editorTokenAnnotationField.getText(),
                editorTokenRegexField.getText(),
                editorTokenPreprocessorField.getText(),
                editorTokenMarkupField.getText(),
                editorTokenErrorField.getText());
    }

    /**
     * Spinner models here hold Integer values; going through Number keeps the cast general.
     */
    private int intValue(JSpinner spinner) {
        return ((Number) spinner.getValue()).intValue();
    }

    private <T> JPanel createComboRow(String labelKey, JComboBox<T> comboBox) {
        return SettingsLayoutSupport.createFormRow(labelKey, comboBox);
    }

    private JPanel createSpinnerRow(String labelKey, JSpinner spinner) {
        return SettingsLayoutSupport.createFormRow(labelKey, spinner);
    }

    /**
     * Translates the key at row creation; rows are recreated by updateTexts, so they follow
     * language changes.
     */
    private JPanel createColorRow(String labelKey, JTextField field) {
        return createColorRowLabel(I18n.tr(labelKey), field);
    }

    /**
     * Record-derived rows use the labels stored as map keys, which were translated when the group
     * was built.
     */
    private void addRecordColorRows(JPanel form, ColorRecordFields recordFields) {
        for (Map.Entry<String, JTextField> entry : recordFields.entries()) {
            form.add(createColorRowLabel(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * The label text also becomes the color chooser's title. The chooser button is not focusable,
     * so tabbing skips it, and its width is fixed at 36 while it keeps its natural height. Field
     * columns drop to 8 from the 10 given at creation.
     */
    private JPanel createColorRowLabel(String labelText, JTextField field) {
        JPanel editor = new JPanel(new BorderLayout(6, 0));
        editor.setOpaque(false);
        JButton chooseButton = new JButton("...");
        chooseButton.setFocusable(false);
        chooseButton.setMargin(new Insets(2, 6, 2, 6));
        chooseButton.setPreferredSize(new Dimension(36, chooseButton.getPreferredSize().height));
        chooseButton.addActionListener(event -> chooseColor(labelText, field));
        editor.add(chooseButton, BorderLayout.WEST);
        field.setColumns(8);
        editor.add(field, BorderLayout.CENTER);
        return SettingsLayoutSupport.createFormRowLabel(labelText, editor);
    }

    /**
     * Starts the chooser at the field's current color; cancelling returns null and leaves the
     * field unchanged.
     */
    private void chooseColor(String title, JTextField field) {
        Color initial = parseColor(field.getText());
        Color selected = DialogUi.showColorChooserDialog(this, title, initial);
        if (selected != null) {
            setColorField(field, selected);
        }
    }

    /**
     * Normalizes any text Color.decode accepts: "#1a2b3c" becomes "#1A2B3C" and "0xFF8000" becomes
     * "#FF8000", while unparsable text becomes "#FFFFFF".
     */
    private void setColorField(JTextField field, String hex) {
        setColorField(field, parseColor(hex));
    }

    private void setColorField(JTextField field, Color color) {
        // Alpha is dropped; only red, green and blue are written as two uppercase hex digits each.
        String hex = String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
        field.setText(hex);
        field.setBackground(color);
        // Keeps the text readable: dark backgrounds get white text, light ones black.
        field.setForeground(isDark(color) ? Color.WHITE : Color.BLACK);
    }

    /**
     * Unparsable input yields white instead of an error, so a bad stored color still loads.
     */
    private Color parseColor(String value) {
        try {
            return Color.decode(value);
        } catch (NumberFormatException ignored) {
            return Color.WHITE;
        }
    }

    // Perceived brightness with the usual luma weights
    private boolean isDark(Color color) {
        // Integer math on weights summing to 1000: pure red gives 255 * 299 / 1000 = 76, below
        // 140, so dark; (160, 160, 160) gives 160, so light. Mid grey at 128 still counts as dark.
        int brightness = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
        return brightness < 140;
    }

    /**
     * Collects every color field, the ones wired by hand first and then both reflection groups;
     * the constructor uses it to make them all read-only.
     */
    private List<JTextField> colorFields() {
        List<JTextField> fields = new ArrayList<>(List.of(
                appPanelBackgroundField,
                appLabelForegroundField,
                appDisabledForegroundField,
                appBorderColorField,
                appSeparatorColorField,
                appToolbarBackgroundField,
                appToolbarForegroundField,
                appButtonBackgroundField,
                appButtonForegroundField,
                appInputBackgroundField,
                appInputForegroundField,
                appSelectionBackgroundField,
                appSelectionForegroundField,
                appToolbarSelectedIconField,
                appActivityRunningBadgeField,
                appActivityCompletedBadgeField,
                appActivityWarningBadgeField,
                appActivityErrorBadgeField,
                appActivityPausedBadgeField,
                appGitUntrackedStatusField,
                appGitIgnoredStatusField,
                appGitCleanStatusField,
                appGitModifiedStatusField,
                appGitStagedStatusField,
                appGitPartiallyStagedStatusField,
                appGitDeletedStatusField,
                appGitConflictedStatusField,
                appDiffFileHeaderField,
                appDiffHunkHeaderField,
                appDiffAddedLineField,
                appDiffRemovedLineField,
                appDiffChangedLineField,
                appGitGraphLane1Field,
                appGitGraphLane2Field,
                appGitGraphLane3Field,
                appGitGraphLane4Field,
                appGitGraphLane5Field,
                appValidationErrorTextField,
                tabStripBackgroundField,
                tabStripForegroundField,
                tabStripSelectionBackgroundField,
                tabStripBorderColorField,
                chromeBackgroundField,
                chromeForegroundField,
                chromeSeparatorField,
                filePanelBackgroundField,
                filePanelForegroundField,
                filePanelBorderColorField,
                explicitSelectionBackgroundField,
                explicitSelectionForegroundField,
                currentRowBackgroundField,
                currentRowForegroundField,
                filePanelHeaderSeparatorColorField,
                filePanelHeaderBackgroundField,
                filePanelHeaderForegroundField,
                filePanelPathBarBackgroundField,
                filePanelPathBarForegroundField,
                filePanelStatusBarBackgroundField,
                filePanelStatusBarForegroundField,
                filePanelDividerBackgroundField,
                viewerBackgroundField,
                viewerForegroundField,
                viewerSelectionBackgroundField,
                viewerSelectionForegroundField,
                viewerSearchResultBackgroundField,
                viewerToolbarBackgroundField,
                viewerToolbarForegroundField,
                viewerFooterBackgroundField,
                viewerFooterForegroundField,
                viewerSpectrumNormalLedField,
                viewerSpectrumWarningLedField,
                viewerSpectrumPeakLedField,
                terminalBackgroundField,
                terminalForegroundField,
                terminalCursorField,
                terminalSelectionBackgroundField,
                terminalSelectionForegroundField,
                terminalHyperlinkField,
                terminalAnsiBlackField,
                terminalAnsiRedField,
                terminalAnsiGreenField,
                terminalAnsiYellowField,
                terminalAnsiBlueField,
                terminalAnsiMagentaField,
                terminalAnsiCyanField,
                terminalAnsiWhiteField,
                terminalAnsiBrightBlackField,
                terminalAnsiBrightRedField,
                terminalAnsiBrightGreenField,
                terminalAnsiBrightYellowField,
                terminalAnsiBrightBlueField,
                terminalAnsiBrightMagentaField,
                terminalAnsiBrightCyanField,
                terminalAnsiBrightWhiteField,
                editorBackgroundField,
                editorForegroundField,
                editorCaretForegroundField,
                editorSelectionBackgroundField,
                editorSelectionForegroundField,
                editorCurrentLineBackgroundField,
                editorGutterBackgroundField,
                editorGutterForegroundField,
                editorGutterCurrentLineForegroundField,
                editorGutterBorderField,
                editorMarkAllBackgroundField,
                editorMarkOccurrenceBackgroundField,
                editorMatchedBracketBackgroundField,
                editorMatchedBracketBorderField,
                editorTabLineField,
                editorHyperlinkField,
                editorTokenCommentField,
                editorTokenKeywordField,
                editorTokenFunctionField,
                editorTokenStringField,
                editorTokenNumberField,
                editorTokenTypeField,
                editorTokenVariableField,
                editorTokenAnnotationField,
                editorTokenRegexField,
                editorTokenPreprocessorField,
                editorTokenMarkupField,
                editorTokenErrorField
        ));
        // The reflection groups are appended last, so their fields are covered without being
        // listed by hand.
        fields.addAll(swingComponentColorFields.fields());
        fields.addAll(markdownViewerColorFields.fields());
        return fields;
    }

    /**
     * The main font combo is filled with the same list as the tool combos.
     */
    private void initializeFontFamilyChoices() {
        initializeFontFamilyChoices(fontFamilyComboBox);
    }

    /**
     * Entry 0 is the translated default label, followed by every installed family sorted ignoring
     * case. The combo must be empty first, or the entries would be appended twice; updateTexts
     * calls removeAllItems before refilling.
     */
    private void initializeFontFamilyChoices(JComboBox<String> comboBox) {
        comboBox.setEditable(false);
        comboBox.addItem(defaultFontFamilyChoice());
        Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(comboBox::addItem);
    }

    /**
     * Remembers the current choice before emptying the combo and restores it afterwards. On the
     * first call the combo is empty, so the platform default is restored. The renderer shows each
     * mode's translated label while the items stay mode values.
     */
    private void initializeUiThemeModeChoices() {
        UiThemeMode selectedMode = normalizeUiThemeMode(selectedUiThemeMode());
        uiThemeModeComboBox.removeAllItems();
        uiThemeModeComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof UiThemeMode uiThemeMode) {
                    label.setText(I18n.tr(uiThemeMode.labelKey()));
                }
                return label;
            }
        });
        // Only UiThemeMode.selectableModes() appear in the selector.
        for (UiThemeMode uiThemeMode : UiThemeMode.selectableModes()) {
            uiThemeModeComboBox.addItem(uiThemeMode);
        }
        uiThemeModeComboBox.setSelectedItem(selectedMode);
    }

    /**
     * Rebuilds the whole page in the current language. The form is saved and the font choices are
     * captured first, because the default entry is the translated label: after a language change
     * the old label would no longer match, so each combo is refilled and its choice reapplied.
     * Sections are then added in order, the theme list is reloaded and the bound profile is loaded
     * back into the form.
     */
    public void updateTexts() {
        saveFormIntoCurrentDraft();
        UiThemeMode selectedUiThemeMode = normalizeUiThemeMode(selectedUiThemeMode());
        String selectedFontFamily = selectedFontFamily();
        String selectedEditorFontFamily = selectedToolFontFamily(editorFontFamilyComboBox, AppearanceSettings.DEFAULT_EDITOR_FONT_FAMILY);
        String selectedViewerFontFamily = selectedToolFontFamily(viewerFontFamilyComboBox, AppearanceSettings.DEFAULT_VIEWER_FONT_FAMILY);
        String selectedTerminalFontFamily = selectedToolFontFamily(terminalFontFamilyComboBox, AppearanceSettings.DEFAULT_TERMINAL_FONT_FAMILY);
        // All rows are recreated below; the field and combo objects themselves are reused.
        page.removeAll();
        initializeUiThemeModeChoices();
        // Restores the captured mode quietly after the combo was refilled.
        setSelectedUiThemeModeInternal(selectedUiThemeMode);
        fontFamilyComboBox.removeAllItems();
        initializeFontFamilyChoices();
        // A blank family, meaning the default, selects the newly translated default entry.
        fontFamilyComboBox.setSelectedItem(selectedFontFamily.isBlank() ? defaultFontFamilyChoice() : selectedFontFamily);
        // Tool combos are refilled the same way and reselected through the fallback mapping.
        resetToolFontFamilyChoices(editorFontFamilyComboBox, selectedEditorFontFamily, AppearanceSettings.DEFAULT_EDITOR_FONT_FAMILY);
        resetToolFontFamilyChoices(viewerFontFamilyComboBox, selectedViewerFontFamily, AppearanceSettings.DEFAULT_VIEWER_FONT_FAMILY);
        resetToolFontFamilyChoices(terminalFontFamilyComboBox, selectedTerminalFontFamily, AppearanceSettings.DEFAULT_TERMINAL_FONT_FAMILY);

        JPanel lookAndFeelForm = SettingsLayoutSupport.createFormColumn();
        lookAndFeelForm.add(createComboRow("settings.appearance.theme_mode", uiThemeModeComboBox));
        // The hint row exists only when the flag is set; its bottom padding of 8 separates it from
        // the next section.
        if (platformDefaultUsesMacProfileHint) {
            profileHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
            lookAndFeelForm.add(profileHintLabel);
        }
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.look_and_feel", null, lookAndFeelForm));

        JPanel themeLibraryForm = SettingsLayoutSupport.createFormColumn();
        JScrollPane themeScrollPane = new JScrollPane(themeList);
        // The list viewport gets a fixed preferred size of 420 by 120.
        themeScrollPane.setPreferredSize(new Dimension(420, 120));
        SettingsLayoutSupport.preserveEditorWidth(themeScrollPane);
        themeLibraryForm.add(SettingsLayoutSupport.createStandaloneRow(themeScrollPane));
        JPanel themeButtonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        themeButtonRow.setOpaque(false);
        themeButtonRow.add(importThemeButton);
        themeButtonRow.add(exportThemeButton);
        themeButtonRow.add(applyThemeButton);
        themeButtonRow.add(deleteThemeButton);
        themeButtonRow.add(downloadThemesButton);
        themeLibraryForm.add(SettingsLayoutSupport.createStandaloneRow(themeButtonRow));
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.themes", null, themeLibraryForm));

        JPanel typographyForm = SettingsLayoutSupport.createFormColumn();
        typographyForm.add(createComboRow("settings.appearance.font_family", fontFamilyComboBox));
        typographyForm.add(createSpinnerRow("settings.appearance.font_size", fontSizeSpinner));
        typographyForm.add(createSpinnerRow("settings.appearance.scroll_bar_width", scrollBarWidthSpinner));
        typographyForm.add(createComboRow("settings.appearance.editor_font_family", editorFontFamilyComboBox));
        typographyForm.add(createSpinnerRow("settings.appearance.editor_font_size", editorFontSizeSpinner));
        typographyForm.add(createComboRow("settings.appearance.viewer_font_family", viewerFontFamilyComboBox));
        typographyForm.add(createSpinnerRow("settings.appearance.viewer_font_size", viewerFontSizeSpinner));
        typographyForm.add(createComboRow("settings.appearance.terminal_font_family", terminalFontFamilyComboBox));
        typographyForm.add(createSpinnerRow("settings.appearance.terminal_font_size", terminalFontSizeSpinner));
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.typography", null, typographyForm));

        JPanel applicationForm = SettingsLayoutSupport.createFormColumn();
        applicationForm.add(createColorRow("settings.appearance.application_panel_background", appPanelBackgroundField));
        applicationForm.add(createColorRow("settings.appearance.application_label_foreground", appLabelForegroundField));
        applicationForm.add(createColorRow("settings.appearance.application_disabled_foreground", appDisabledForegroundField));
        applicationForm.add(createColorRow("settings.appearance.application_border_color", appBorderColorField));
        applicationForm.add(createColorRow("settings.appearance.application_separator_color", appSeparatorColorField));
        applicationForm.add(createColorRow("settings.appearance.application_toolbar_background", appToolbarBackgroundField));
        applicationForm.add(createColorRow("settings.appearance.application_toolbar_foreground", appToolbarForegroundField));
        applicationForm.add(createColorRow("settings.appearance.application_button_background", appButtonBackgroundField));
        applicationForm.add(createColorRow("settings.appearance.application_button_foreground", appButtonForegroundField));
        applicationForm.add(createColorRow("settings.appearance.application_input_background", appInputBackgroundField));
        applicationForm.add(createColorRow("settings.appearance.application_input_foreground", appInputForegroundField));
        applicationForm.add(createColorRow("settings.appearance.application_selection_background", appSelectionBackgroundField));
        applicationForm.add(createColorRow("settings.appearance.application_selection_foreground", appSelectionForegroundField));
        // The reflection-generated Swing component colors join the application controls section
        // after the rows wired by hand.
        addRecordColorRows(applicationForm, swingComponentColorFields);
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.application_controls", null, applicationForm));

        JPanel indicatorForm = SettingsLayoutSupport.createFormColumn();
        indicatorForm.add(createColorRow("settings.appearance.indicator_toolbar_selected", appToolbarSelectedIconField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_activity_running", appActivityRunningBadgeField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_activity_completed", appActivityCompletedBadgeField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_activity_warning", appActivityWarningBadgeField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_activity_error", appActivityErrorBadgeField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_activity_paused", appActivityPausedBadgeField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_untracked", appGitUntrackedStatusField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_ignored", appGitIgnoredStatusField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_clean", appGitCleanStatusField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_modified", appGitModifiedStatusField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_staged", appGitStagedStatusField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_partially_staged", appGitPartiallyStagedStatusField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_deleted", appGitDeletedStatusField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_conflicted", appGitConflictedStatusField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_diff_file_header", appDiffFileHeaderField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_diff_hunk_header", appDiffHunkHeaderField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_diff_added_line", appDiffAddedLineField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_diff_removed_line", appDiffRemovedLineField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_diff_changed_line", appDiffChangedLineField));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_graph_lane_1", appGitGraphLane1Field));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_graph_lane_2", appGitGraphLane2Field));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_graph_lane_3", appGitGraphLane3Field));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_graph_lane_4", appGitGraphLane4Field));
        indicatorForm.add(createColorRow("settings.appearance.indicator_git_graph_lane_5", appGitGraphLane5Field));
        indicatorForm.add(createColorRow("settings.appearance.indicator_validation_error", appValidationErrorTextField));
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.indicator_colors", null, indicatorForm));

        JPanel tabStripForm = SettingsLayoutSupport.createFormColumn();
        tabStripForm.add(createColorRow("settings.appearance.tab_strip_background", tabStripBackgroundField));
        tabStripForm.add(createColorRow("settings.appearance.tab_strip_foreground", tabStripForegroundField));
        tabStripForm.add(createColorRow("settings.appearance.tab_strip_selection_background", tabStripSelectionBackgroundField));
        tabStripForm.add(createColorRow("settings.appearance.tab_strip_border_color", tabStripBorderColorField));
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.tab_strip", null, tabStripForm));

        JPanel chromeForm = SettingsLayoutSupport.createFormColumn();
        chromeForm.add(createColorRow("settings.appearance.chrome_background", chromeBackgroundField));
        chromeForm.add(createColorRow("settings.appearance.chrome_foreground", chromeForegroundField));
        chromeForm.add(createColorRow("settings.appearance.chrome_separator", chromeSeparatorField));
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.chrome", null, chromeForm));

        JPanel filePanelForm = SettingsLayoutSupport.createFormColumn();
        filePanelForm.add(createSpinnerRow("settings.appearance.file_panel_row_height", filePanelRowHeightSpinner));
        filePanelForm.add(createSpinnerRow("settings.appearance.file_panel_header_height", filePanelHeaderHeightSpinner));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_background", filePanelBackgroundField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_foreground", filePanelForegroundField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_border_color", filePanelBorderColorField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_header_background", filePanelHeaderBackgroundField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_header_foreground", filePanelHeaderForegroundField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_header_separator_color", filePanelHeaderSeparatorColorField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_path_bar_background", filePanelPathBarBackgroundField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_path_bar_foreground", filePanelPathBarForegroundField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_status_bar_background", filePanelStatusBarBackgroundField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_status_bar_foreground", filePanelStatusBarForegroundField));
        filePanelForm.add(createColorRow("settings.appearance.file_panel_divider_background", filePanelDividerBackgroundField));
        filePanelForm.add(createColorRow("settings.appearance.explicit_selection_background", explicitSelectionBackgroundField));
        filePanelForm.add(createColorRow("settings.appearance.explicit_selection_foreground", explicitSelectionForegroundField));
        filePanelForm.add(createColorRow("settings.appearance.current_row_background", currentRowBackgroundField));
        filePanelForm.add(createColorRow("settings.appearance.current_row_foreground", currentRowForegroundField));
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.panel_colors", null, filePanelForm));

        JPanel viewerForm = SettingsLayoutSupport.createFormColumn();
        viewerForm.add(createColorRow("settings.appearance.viewer_background", viewerBackgroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_foreground", viewerForegroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_selection_background", viewerSelectionBackgroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_selection_foreground", viewerSelectionForegroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_search_result_background", viewerSearchResultBackgroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_toolbar_background", viewerToolbarBackgroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_toolbar_foreground", viewerToolbarForegroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_footer_background", viewerFooterBackgroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_footer_foreground", viewerFooterForegroundField));
        viewerForm.add(createColorRow("settings.appearance.viewer_spectrum_normal_led", viewerSpectrumNormalLedField));
        viewerForm.add(createColorRow("settings.appearance.viewer_spectrum_warning_led", viewerSpectrumWarningLedField));
        viewerForm.add(createColorRow("settings.appearance.viewer_spectrum_peak_led", viewerSpectrumPeakLedField));
        page.add(SettingsLayoutSupport.createSection("settings.category.viewer", null, viewerForm));

        JPanel markdownViewerForm = SettingsLayoutSupport.createFormColumn();
        // This section holds only reflection-generated rows.
        addRecordColorRows(markdownViewerForm, markdownViewerColorFields);
        page.add(SettingsLayoutSupport.createSection("settings.appearance.section.markdown_viewer", null, markdownViewerForm));

        JPanel terminalBaseForm = SettingsLayoutSupport.createFormColumn();
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_background", terminalBackgroundField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_foreground", terminalForegroundField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_cursor", terminalCursorField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_selection_background", terminalSelectionBackgroundField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_selection_foreground", terminalSelectionForegroundField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_hyperlink", terminalHyperlinkField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_black", terminalAnsiBlackField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_red", terminalAnsiRedField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_green", terminalAnsiGreenField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_yellow", terminalAnsiYellowField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_blue", terminalAnsiBlueField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_magenta", terminalAnsiMagentaField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_cyan", terminalAnsiCyanField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_white", terminalAnsiWhiteField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_bright_black", terminalAnsiBrightBlackField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_bright_red", terminalAnsiBrightRedField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_bright_green", terminalAnsiBrightGreenField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_bright_yellow", terminalAnsiBrightYellowField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_bright_blue", terminalAnsiBrightBlueField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_bright_magenta", terminalAnsiBrightMagentaField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_bright_cyan", terminalAnsiBrightCyanField));
        terminalBaseForm.add(createColorRow("settings.appearance.terminal_ansi_bright_white", terminalAnsiBrightWhiteField));
        page.add(SettingsLayoutSupport.createSection("settings.category.terminal", null, terminalBaseForm));

        JPanel editorBaseColorsForm = SettingsLayoutSupport.createFormColumn();
        editorBaseColorsForm.add(createColorRow("settings.editor.color.background", editorBackgroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.foreground", editorForegroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.caret", editorCaretForegroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.selection_background", editorSelectionBackgroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.selection_foreground", editorSelectionForegroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.current_line", editorCurrentLineBackgroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.gutter_background", editorGutterBackgroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.gutter_foreground", editorGutterForegroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.gutter_current_line", editorGutterCurrentLineForegroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.gutter_border", editorGutterBorderField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.search", editorMarkAllBackgroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.occurrence", editorMarkOccurrenceBackgroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.bracket_background", editorMatchedBracketBackgroundField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.bracket_border", editorMatchedBracketBorderField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.tab_line", editorTabLineField));
        editorBaseColorsForm.add(createColorRow("settings.editor.color.hyperlink", editorHyperlinkField));
        page.add(SettingsLayoutSupport.createSection("settings.editor.section.base_colors", null, editorBaseColorsForm));

        JPanel syntaxColorsForm = SettingsLayoutSupport.createFormColumn();
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_comment", editorTokenCommentField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_keyword", editorTokenKeywordField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_function", editorTokenFunctionField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_string", editorTokenStringField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_number", editorTokenNumberField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_type", editorTokenTypeField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_variable", editorTokenVariableField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_annotation", editorTokenAnnotationField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_regex", editorTokenRegexField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_preprocessor", editorTokenPreprocessorField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_markup", editorTokenMarkupField));
        syntaxColorsForm.add(createColorRow("settings.editor.color.token_error", editorTokenErrorField));
        page.add(SettingsLayoutSupport.createSection("settings.editor.section.syntax_colors", null, syntaxColorsForm));

        // The reset button sits alone at the left below the last section.
        JPanel actionRow = new JPanel(new BorderLayout());
        actionRow.setOpaque(false);
        actionRow.setAlignmentX(LEFT_ALIGNMENT);
        actionRow.add(resetButton, BorderLayout.WEST);
        page.add(actionRow);
        // Button texts are set here, so they also follow language changes.
        resetButton.setText(I18n.tr("settings.appearance.reset_defaults"));
        importThemeButton.setText(I18n.tr("settings.appearance.theme_import"));
        exportThemeButton.setText(I18n.tr("settings.appearance.theme_export_current"));
        applyThemeButton.setText(I18n.tr("settings.appearance.theme_apply"));
        deleteThemeButton.setText(I18n.tr("settings.appearance.theme_delete"));
        downloadThemesButton.setText(I18n.tr("settings.appearance.theme_download"));
        // The reload keeps the previous selection by id.
        reloadThemeList();
        // Rebinds to the mode captured before the rebuild and reloads that draft. The form was
        // saved at the top, so it shows the same values after the rebuild.
        currentEditorMode = resolveConcreteEditorMode(selectedUiThemeMode);
        loadEditorFromSettings(draftFor(currentEditorMode));
        updateProfileHint();
        revalidate();
        repaint();
    }

    /**
     * Names the profile PLATFORM_DEFAULT resolved to, only when the flag is set and a profile is
     * bound; otherwise a single space keeps the label's line height.
     */
    private void updateProfileHint() {
        UiThemeMode selectedMode = normalizeUiThemeMode(selectedUiThemeMode());
        if (platformDefaultUsesMacProfileHint
                && selectedMode == UiThemeMode.PLATFORM_DEFAULT
                && currentEditorMode != null) {
            profileHintLabel.setText(I18n.tr("settings.appearance.platform_profile_hint", I18n.tr(currentEditorMode.labelKey())));
        } else {
            profileHintLabel.setText(" ");
        }
    }

    /**
     * The default entry or no selection means no family, returned as an empty string.
     */
    private String selectedFontFamily() {
        Object selectedItem = fontFamilyComboBox.getSelectedItem();
        if (selectedItem == null || defaultFontFamilyChoice().equals(selectedItem)) {
            return "";
        }
        return String.valueOf(selectedItem);
    }

    /**
     * Same mapping as selectedFontFamily, but to a per-tool fallback constant instead of an empty
     * string.
     */
    private String selectedToolFontFamily(JComboBox<String> comboBox, String fallback) {
        Object selectedItem = comboBox.getSelectedItem();
        if (selectedItem == null || defaultFontFamilyChoice().equals(selectedItem)) {
            return fallback;
        }
        return String.valueOf(selectedItem);
    }

    /**
     * Null or blank falls back. A family equal to the fallback shows as the default entry, so
     * reading it back gives the fallback again; other names are trimmed before selection.
     */
    private void setSelectedToolFontFamily(JComboBox<String> comboBox, String fontFamily, String fallback) {
        String normalized = fontFamily == null || fontFamily.isBlank() ? fallback : fontFamily.trim();
        comboBox.setSelectedItem(normalized.equals(fallback) ? defaultFontFamilyChoice() : normalized);
    }

    /**
     * Empties, refills and reselects a tool combo, as updateTexts needs after a language change.
     */
    private void resetToolFontFamilyChoices(JComboBox<String> comboBox, String selectedFontFamily, String fallback) {
        comboBox.removeAllItems();
        initializeFontFamilyChoices(comboBox);
        setSelectedToolFontFamily(comboBox, selectedFontFamily, fallback);
    }

    /**
     * Translated on each call, so it follows the current language; it is compared by value against
     * combo items.
     */
    private String defaultFontFamilyChoice() {
        return I18n.tr("settings.appearance.font_family_default");
    }

    /**
     * Null becomes the platform default; any other mode passes through.
     */
    private UiThemeMode normalizeUiThemeMode(UiThemeMode uiThemeMode) {
        return uiThemeMode == null ? UiThemeMode.defaultForCurrentPlatform() : uiThemeMode;
    }

    /**
     * A null theme marks the manual entry; the two factories name both cases.
     */
    private record ThemeListItem(com.vd.tyrix.settings.model.TyrixTheme theme) {
        static ThemeListItem current() {
            return new ThemeListItem(null);
        }

        static ThemeListItem imported(com.vd.tyrix.settings.model.TyrixTheme theme) {
            return new ThemeListItem(theme);
        }
    }

    /**
     * Clears any tooltip left on the reused renderer label and sets the display text with the
     * applied marker.
     */
    private final class ThemeListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            label.setToolTipText(null);
            if (value instanceof ThemeListItem item) {
                label.setText(displayTextForThemeItem(item));
            }
            return label;
        }
    }

    // One text field per component of a color record, read and written through reflection
    private final class ColorRecordFields {
        /**
         * Keyed by translated label in record component order. load and read both rely on that
         * order matching the record's components, which holds only while every label is distinct.
         */
        private final Class<? extends Record> type;
        private final Map<String, JTextField> fields = new LinkedHashMap<>();

        /**
         * labelPrefix is prepended to each label; both groups in this class pass an empty prefix.
         */
        ColorRecordFields(Class<? extends Record> type, String labelPrefix) {
            this.type = type;
            for (RecordComponent component : type.getRecordComponents()) {
                fields.put(labelPrefix + humanColorLabel(component.getName()), new JTextField(10));
            }
        }

        /**
         * Returns copies, so callers cannot change the map through them.
         */
        List<Map.Entry<String, JTextField>> entries() {
            return List.copyOf(fields.entrySet());
        }

        List<JTextField> fields() {
            return List.copyOf(fields.values());
        }

        /**
         * A null record loads the type's dark defaults. Fields and components are walked in step
         * by index.
         */
        void load(Record record) {
            Record effective = record == null ? defaultRecord() : record;
            RecordComponent[] components = type.getRecordComponents();
            int index = 0;
            for (JTextField field : fields.values()) {
                setColorField(field, stringComponentValue(effective, components[index]));
                index++;
            }
        }

        <T extends Record> T read(Class<T> requestedType) {
            // Rejects a different record type, whose constructor would not match the field values.
            if (!requestedType.equals(type)) {
                throw new IllegalArgumentException("Unexpected color record type: " + requestedType.getSimpleName());
            }
            // Values are collected in field order, which is record component order.
            String[] values = fields.values().stream()
                    .map(JTextField::getText)
                    .toArray(String[]::new);
            try {
                Class<?>[] parameterTypes = new Class<?>[values.length];
                Arrays.fill(parameterTypes, String.class);
                // Looks up a constructor taking one String per field, so every component of the
                // record must be a String; a missing or failing constructor surfaces as
                // IllegalStateException.
                Constructor<T> constructor = requestedType.getDeclaredConstructor(parameterTypes);
                return constructor.newInstance((Object[]) values);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Unable to read color settings for " + requestedType.getSimpleName(), ex);
            }
        }

        /**
         * Only the two record types used here have defaults; any other type throws.
         */
        private Record defaultRecord() {
            if (type == SwingComponentColors.class) {
                return SwingComponentColors.darkDefaults();
            }
            if (type == MarkdownViewerColors.class) {
                return MarkdownViewerColors.darkDefaults();
            }
            throw new IllegalStateException("Unsupported color record: " + type.getSimpleName());
        }
    }

    /**
     * Invokes the component's accessor and casts the result to String, which holds for these color
     * records.
     */
    private static String stringComponentValue(Record record, RecordComponent component) {
        try {
            return (String) component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Unable to read color component " + component.getName(), ex);
        }
    }

    // camelCase component name without the "Hex" suffix to snake_case
    private static String storageName(String componentName) {
        // Example: "selectionBackgroundHex" drops the suffix to "selectionBackground", then each
        // capital becomes an underscore plus its lower case, giving "selection_background". A
        // leading capital gets no underscore, so "Background" gives "background".
        String name = componentName.endsWith("Hex") ? componentName.substring(0, componentName.length() - 3) : componentName;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isUpperCase(ch)) {
                if (i > 0) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(ch));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Splits a component name into a group and a token and builds a translated label from both.
     * The first matching prefix wins, so longer prefixes such as "menuBar" come before "menu".
     * Matching is case-sensitive, so "scrollBar" and "scrollbar" map to different groups.
     */
    private static String humanColorLabel(String componentName) {
        String name = componentName.endsWith("Hex") ? componentName.substring(0, componentName.length() - 3) : componentName;
        String groupKey = "";
        String token = name;
        String[][] prefixes = {
                {"menuBar", "menu_bar"},
                {"popupMenu", "popup_menu"},
                {"checkBox", "check_box"},
                {"radioButton", "radio_button"},
                {"menu", "menu"},
                {"scrollBar", "scroll_bar"},
                {"spinner", "spinner"},
                {"slider", "slider"},
                {"progressBar", "progress_bar"},
                {"toolTip", "tool_tip"},
                {"tabbedPane", "tab"},
                {"splitPane", "splitter"},
                {"fileChooser", "file_chooser"},
                {"colorChooser", "color_chooser"},
                {"scrollbar", "markdown_scroll_bar"}
        };
        // For a component named menuBarBackgroundHex, the name becomes "menuBarBackground",
        // "menuBar" matches, the group key is menu_bar and the token "Background" yields the key
        // background. A name equal to a prefix, such as menuHex, leaves an empty token.
        for (String[] prefix : prefixes) {
            if (name.startsWith(prefix[0])) {
                groupKey = prefix[1];
                token = name.substring(prefix[0].length());
                break;
            }
        }
        // With no prefix the group is markdown_viewer and the whole name stays the token.
        if (groupKey.isBlank()) {
            groupKey = "markdown_viewer";
        }
        String group = I18n.tr("settings.appearance.generated.color_group." + groupKey);
        // An empty token returns the group label alone.
        if (token.isBlank()) {
            return group;
        }
        return I18n.tr("settings.appearance.generated.color_label", group, colorTokenLabel(groupKey, token));
    }

    /**
     * progress_bar has its own keys for foreground and both selection tokens; every other
     * combination uses the shared token keys.
     */
    private static String colorTokenLabel(String groupKey, String token) {
        String normalizedToken = normalizeColorToken(token);
        String tokenKey = storageName(normalizedToken);
        if ("progress_bar".equals(groupKey)
                && ("foreground".equals(tokenKey)
                || "selection_background".equals(tokenKey)
                || "selection_foreground".equals(tokenKey))) {
            return I18n.tr("settings.appearance.generated.color_token.progress_bar." + tokenKey);
        }
        return I18n.tr("settings.appearance.generated.color_token." + tokenKey);
    }

    /**
     * Capitalizes the first character, so a token cut after a prefix and a whole unprefixed name
     * take the same shape before storageName, which lowercases it again without a leading
     * underscore. Null or blank gives "".
     */
    private static String normalizeColorToken(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }
        if (Character.isUpperCase(token.charAt(0))) {
            return token;
        }
        return Character.toUpperCase(token.charAt(0)) + token.substring(1);
    }
}
