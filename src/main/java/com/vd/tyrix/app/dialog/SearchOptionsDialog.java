package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.EntrySearchService;
import com.vd.tyrix.operations.SearchPreset;
import com.vd.tyrix.operations.SearchPresetOptions;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.storage.SearchPresetPreferences;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class SearchOptionsDialog
{
   private static final String NO_PRESET_VALUE = "\u0000";

   private SearchOptionsDialog()
   {
   }

   public static Options show(final Component parent, final Options initialOptions, final Availability availability)
   {
      return show(parent, initialOptions, availability, ShortcutSettings.defaults());
   }

   public static Options show(final Component parent, final Options initialOptions, final Availability availability, final ShortcutSettings shortcutSettings)
   {
      final Options initial = initialOptions == null ? Options.defaults() : initialOptions;
      final Availability effectiveAvailability = availability == null ? Availability.allUnavailable() : availability;
      final ShortcutSettings effectiveShortcuts = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;
      final AtomicReference<Options> result = new AtomicReference<>();
      final AtomicReference<List<SearchPreset>> presets = new AtomicReference<>(SearchPresetPreferences.getPresets());
      final AtomicBoolean loadingPreset = new AtomicBoolean(false);
      final KeyStroke contentShortcut = effectiveShortcuts.primaryKeyStroke(ShortcutId.SEARCH_TOGGLE_CONTENT);
      final KeyStroke archivesShortcut = effectiveShortcuts.primaryKeyStroke(ShortcutId.SEARCH_TOGGLE_ARCHIVES);

      final JTextField nameField = new JTextField(initial.namePattern(), 28);
      final JCheckBox currentFolderBox = checkBox("dialog.search_scope_current_folder", initial.currentFolder(), effectiveAvailability.currentFolder());
      final JCheckBox documentsBox = checkBox("dialog.search_scope_documents", initial.documents(), effectiveAvailability.documents());
      final JCheckBox downloadsBox = checkBox("dialog.search_scope_downloads", initial.downloads(), effectiveAvailability.downloads());
      final JCheckBox desktopBox = checkBox("dialog.search_scope_desktop", initial.desktop(), effectiveAvailability.desktop());
      final JCheckBox homeBox = checkBox("dialog.search_scope_home", initial.home(), effectiveAvailability.home());
      final JCheckBox currentDriveBox = checkBox("dialog.search_scope_current_drive", initial.currentDrive(), effectiveAvailability.currentDrive());
      final JCheckBox allLocalDrivesBox = checkBox("dialog.search_scope_all_local_drives", initial.allLocalDrives(), effectiveAvailability.allLocalDrives());
      final JRadioButton wildcardModeButton = new JRadioButton(I18n.tr("dialog.search_mode_wildcard"));
      final JRadioButton regexModeButton = new JRadioButton(I18n.tr("dialog.search_mode_regex"));
      final ButtonGroup modeGroup = new ButtonGroup();
      modeGroup.add(wildcardModeButton);
      modeGroup.add(regexModeButton);
      if (initial.patternMode() == EntrySearchService.PatternMode.REGEX)
         regexModeButton.setSelected(true);
      else
         wildcardModeButton.setSelected(true);
      final JCheckBox caseSensitiveBox = new JCheckBox(I18n.tr("dialog.search_case_sensitive"), initial.caseSensitive());
      final JCheckBox contentBox = new JCheckBox(I18n.tr("dialog.search_content_enabled", shortcutDisplay(effectiveShortcuts, ShortcutId.SEARCH_TOGGLE_CONTENT)), initial.contentSearchEnabled());
      final JTextField contentField = new JTextField(initial.contentText(), 28);
      final JCheckBox archivesBox = new JCheckBox(I18n.tr("dialog.search_include_archives", shortcutDisplay(effectiveShortcuts, ShortcutId.SEARCH_TOGGLE_ARCHIVES)), initial.includeArchives());
      final JComboBox<EntrySearchService.EntryTypeFilter> typeFilterCombo = new JComboBox<>(EntrySearchService.EntryTypeFilter.values());
      typeFilterCombo.setSelectedItem(initial.typeFilter());
      typeFilterCombo.setRenderer((list, value, index, isSelected, cellHasFocus) ->
         new DefaultListCellRenderer().getListCellRendererComponent(list, typeFilterText(value == null ? EntrySearchService.EntryTypeFilter.ANY : value), index, isSelected, cellHasFocus)
      );
      final JTextField minSizeField = new JTextField(initial.minSizeText(), 12);
      final JTextField maxSizeField = new JTextField(initial.maxSizeText(), 12);
      final JTextField modifiedFromField = new JTextField(initial.modifiedFromText(), 12);
      final JTextField modifiedToField = new JTextField(initial.modifiedToText(), 12);
      final JTextField maxDepthField = new JTextField(initial.maxDepthText(), 8);
      final JTextArea excludePatternsArea = new JTextArea(initial.excludePatternsText(), 2, 28);
      excludePatternsArea.setLineWrap(true);
      excludePatternsArea.setWrapStyleWord(false);
      final JScrollPane excludeScrollPane = new JScrollPane(excludePatternsArea);
      final JComboBox<String> presetCombo = new JComboBox<>();
      reloadPresetCombo(presetCombo, presets.get(), NO_PRESET_VALUE);
      final JButton savePresetButton = new JButton(I18n.tr("button.save"));
      final JButton deletePresetButton = new JButton(I18n.tr("button.delete"));
      final JButton searchButton = new JButton(I18n.tr("button.search"));
      final JButton cancelButton = new JButton(I18n.tr("button.cancel"));
      final JPanel buttons = DialogUi.buttonRow(searchButton, cancelButton);

      final JPanel form = formPanel(
         presetCombo,
         savePresetButton,
         deletePresetButton,
         nameField,
         currentFolderBox,
         documentsBox,
         downloadsBox,
         desktopBox,
         homeBox,
         currentDriveBox,
         allLocalDrivesBox,
         wildcardModeButton,
         regexModeButton,
         caseSensitiveBox,
         contentBox,
         contentField,
         archivesBox,
         typeFilterCombo,
         minSizeField,
         maxSizeField,
         modifiedFromField,
         modifiedToField,
         maxDepthField,
         excludeScrollPane
      );
      final JScrollPane formScrollPane = new JScrollPane(form, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      formScrollPane.setBorder(BorderFactory.createEmptyBorder());
      formScrollPane.getVerticalScrollBar().setUnitIncrement(16);
      formScrollPane.getViewport().setPreferredSize(form.getPreferredSize());

      final JDialog dialog = new JDialog(resolveOwner(parent), I18n.tr("dialog.search"), Dialog.ModalityType.DOCUMENT_MODAL);
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      dialog.setContentPane(DialogUi.contentPanel(null, formScrollPane, buttons));
      dialog.getRootPane().setDefaultButton(searchButton);
      DialogUi.applyDialogChrome(dialog);
      DialogUi.registerCloseOnEscape(dialog, () -> {
         result.set(null);
         dialog.dispose();
      });
      FocusSupport.installDialogFocus(dialog, () -> nameField);

      final Runnable refreshState = () -> {
         contentField.setEnabled(contentBox.isSelected());
         deletePresetButton.setEnabled(selectedPreset(presetCombo, presets.get()) != null);
         final boolean hasScopeSelection = hasSelectedScope(
            currentFolderBox,
            documentsBox,
            downloadsBox,
            desktopBox,
            homeBox,
            currentDriveBox,
            allLocalDrivesBox
         );
         final boolean hasCriterion = buildOptions(
            nameField,
            currentFolderBox,
            documentsBox,
            downloadsBox,
            desktopBox,
            homeBox,
            currentDriveBox,
            allLocalDrivesBox,
            contentBox,
            contentField,
            archivesBox,
            wildcardModeButton,
            caseSensitiveBox,
            typeFilterCombo,
            minSizeField,
            maxSizeField,
            modifiedFromField,
            modifiedToField,
            excludePatternsArea,
            maxDepthField
         ).hasCriteria();
         searchButton.setEnabled(hasScopeSelection && hasCriterion);
      };
      final Runnable afterContentToggle = () -> {
         refreshState.run();
         if (contentBox.isSelected())
         {
            contentField.requestFocusInWindow();
            contentField.selectAll();
         }
      };

      installToggleShortcut(dialog.getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW, contentBox, contentShortcut, afterContentToggle);
      installToggleShortcut(nameField, JComponent.WHEN_FOCUSED, contentBox, contentShortcut, afterContentToggle);
      installToggleShortcut(contentField, JComponent.WHEN_FOCUSED, contentBox, contentShortcut, afterContentToggle);
      installToggleShortcut(dialog.getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW, archivesBox, archivesShortcut, refreshState);
      installToggleShortcut(nameField, JComponent.WHEN_FOCUSED, archivesBox, archivesShortcut, refreshState);
      installToggleShortcut(contentField, JComponent.WHEN_FOCUSED, archivesBox, archivesShortcut, refreshState);

      final DocumentListener documentListener = new SimpleDocumentListener(refreshState);
      for (final JTextField field : List.of(nameField, contentField, minSizeField, maxSizeField, modifiedFromField, modifiedToField, maxDepthField))
         field.getDocument().addDocumentListener(documentListener);
      excludePatternsArea.getDocument().addDocumentListener(documentListener);
      contentBox.addActionListener(event -> refreshState.run());
      archivesBox.addActionListener(event -> refreshState.run());
      wildcardModeButton.addActionListener(event -> refreshState.run());
      regexModeButton.addActionListener(event -> refreshState.run());
      typeFilterCombo.addActionListener(event -> refreshState.run());
      for (final JCheckBox scopeBox : new JCheckBox[] {currentFolderBox, documentsBox, downloadsBox, desktopBox, homeBox, currentDriveBox, allLocalDrivesBox})
         scopeBox.addActionListener(event -> refreshState.run());

      presetCombo.addActionListener(event -> {
         if (loadingPreset.get())
            return;
         final SearchPreset preset = selectedPreset(presetCombo, presets.get());
         if (preset == null)
            return;
         loadingPreset.set(true);
         try
         {
            applyOptions(
               Options.fromPresetOptions(preset.options()),
               nameField,
               currentFolderBox,
               documentsBox,
               downloadsBox,
               desktopBox,
               homeBox,
               currentDriveBox,
               allLocalDrivesBox,
               wildcardModeButton,
               regexModeButton,
               caseSensitiveBox,
               contentBox,
               contentField,
               archivesBox,
               typeFilterCombo,
               minSizeField,
               maxSizeField,
               modifiedFromField,
               modifiedToField,
               excludePatternsArea,
               maxDepthField
            );
         }
         finally
         {
            loadingPreset.set(false);
         }
         refreshState.run();
      });
      savePresetButton.addActionListener(event -> {
         final Options current = buildOptions(
            nameField,
            currentFolderBox,
            documentsBox,
            downloadsBox,
            desktopBox,
            homeBox,
            currentDriveBox,
            allLocalDrivesBox,
            contentBox,
            contentField,
            archivesBox,
            wildcardModeButton,
            caseSensitiveBox,
            typeFilterCombo,
            minSizeField,
            maxSizeField,
            modifiedFromField,
            modifiedToField,
            excludePatternsArea,
            maxDepthField
         );
         final String selectedName = selectedPresetName(presetCombo);
         final String initialName = selectedName == null || selectedName.isBlank() || NO_PRESET_VALUE.equals(selectedName)
            ? I18n.tr("dialog.search_default_preset_name")
            : selectedName;
         final String presetName = promptPresetName(dialog, initialName);
         if (presetName == null || presetName.isBlank())
            return;
         final SearchPreset preset = new SearchPreset(presetName, current.toPresetOptions());
         SearchPresetPreferences.savePreset(preset);
         presets.set(SearchPresetPreferences.getPresets());
         reloadPresetCombo(presetCombo, presets.get(), preset.name());
         refreshState.run();
      });
      deletePresetButton.addActionListener(event -> {
         final String selectedName = selectedPresetName(presetCombo);
         if (selectedName == null || selectedName.isBlank() || NO_PRESET_VALUE.equals(selectedName))
            return;
         final int choice = DialogUi.showConfirmDialog(
            dialog,
            I18n.tr("dialog.search_delete_preset_confirm", selectedName),
            I18n.tr("dialog.search_delete_preset_title"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE
         );
         if (choice != JOptionPane.OK_OPTION)
            return;
         SearchPresetPreferences.deletePreset(selectedName);
         presets.set(SearchPresetPreferences.getPresets());
         reloadPresetCombo(presetCombo, presets.get(), NO_PRESET_VALUE);
         refreshState.run();
      });
      searchButton.addActionListener(event -> {
         final Options options = buildOptions(
            nameField,
            currentFolderBox,
            documentsBox,
            downloadsBox,
            desktopBox,
            homeBox,
            currentDriveBox,
            allLocalDrivesBox,
            contentBox,
            contentField,
            archivesBox,
            wildcardModeButton,
            caseSensitiveBox,
            typeFilterCombo,
            minSizeField,
            maxSizeField,
            modifiedFromField,
            modifiedToField,
            excludePatternsArea,
            maxDepthField
         );
         result.set(options);
         dialog.dispose();
      });
      cancelButton.addActionListener(event -> {
         result.set(null);
         dialog.dispose();
      });

      refreshState.run();
      dialog.pack();
      dialog.setLocationRelativeTo(parent);
      DialogUi.fitToScreen(dialog);
      dialog.setVisible(true);
      return result.get();
   }

   private static JPanel formPanel(
      final JComboBox<String> presetCombo,
      final JButton savePresetButton,
      final JButton deletePresetButton,
      final JTextField nameField,
      final JCheckBox currentFolderBox,
      final JCheckBox documentsBox,
      final JCheckBox downloadsBox,
      final JCheckBox desktopBox,
      final JCheckBox homeBox,
      final JCheckBox currentDriveBox,
      final JCheckBox allLocalDrivesBox,
      final JRadioButton wildcardModeButton,
      final JRadioButton regexModeButton,
      final JCheckBox caseSensitiveBox,
      final JCheckBox contentBox,
      final JTextField contentField,
      final JCheckBox archivesBox,
      final JComboBox<EntrySearchService.EntryTypeFilter> typeFilterCombo,
      final JTextField minSizeField,
      final JTextField maxSizeField,
      final JTextField modifiedFromField,
      final JTextField modifiedToField,
      final JTextField maxDepthField,
      final JScrollPane excludePatternsScrollPane
   )
   {
      final JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 14));
      final GridBagConstraints constraints = new GridBagConstraints();
      constraints.insets = new Insets(4, 4, 4, 4);
      constraints.anchor = GridBagConstraints.WEST;
      constraints.gridx = 0;
      constraints.gridy = 0;

      panel.add(new JLabel(I18n.tr("dialog.search_preset")), constraints);
      final JPanel presetPanel = new JPanel(new BorderLayout(8, 0));
      presetPanel.add(presetCombo, BorderLayout.CENTER);
      final JPanel presetButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
      presetButtons.add(savePresetButton);
      presetButtons.add(deletePresetButton);
      presetPanel.add(presetButtons, BorderLayout.EAST);
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(presetPanel, constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weightx = 0.0d;
      constraints.fill = GridBagConstraints.NONE;
      panel.add(new JLabel(I18n.tr("dialog.search_name_pattern")), constraints);
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(nameField, constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(new JLabel(I18n.tr("dialog.search_mode")), constraints);
      final JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
      modePanel.add(wildcardModeButton);
      modePanel.add(regexModeButton);
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(modePanel, constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.gridwidth = 2;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(caseSensitiveBox, constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.gridwidth = 2;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(new JLabel(I18n.tr("dialog.search_scope_title")), constraints);

      constraints.gridy++;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(scopePanel(
         currentFolderBox,
         documentsBox,
         downloadsBox,
         desktopBox,
         homeBox,
         currentDriveBox,
         allLocalDrivesBox
      ), constraints);

      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(contentBox, constraints);

      constraints.gridy++;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(contentField, constraints);

      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(archivesBox, constraints);

      constraints.gridy++;
      panel.add(new JLabel(I18n.tr("dialog.search_filters_title")), constraints);

      constraints.gridy++;
      constraints.gridwidth = 1;
      panel.add(new JLabel(I18n.tr("dialog.search_type_filter")), constraints);
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(typeFilterCombo, constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(new JLabel(I18n.tr("dialog.search_size_range")), constraints);
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(horizontalFieldsWithHint(minSizeField, I18n.tr("dialog.search_size_range_separator"), maxSizeField, I18n.tr("dialog.search_size_hint")), constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(new JLabel(I18n.tr("dialog.search_modified_range")), constraints);
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(horizontalFieldsWithHint(modifiedFromField, I18n.tr("dialog.search_size_range_separator"), modifiedToField, I18n.tr("dialog.search_modified_hint")), constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(new JLabel(I18n.tr("dialog.search_max_depth")), constraints);
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      panel.add(maxDepthField, constraints);

      constraints.gridx = 1;
      constraints.gridy++;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      panel.add(hintLabel(I18n.tr("dialog.search_max_depth_hint")), constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      panel.add(new JLabel(I18n.tr("dialog.search_exclude_patterns")), constraints);
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0d;
      constraints.weighty = 1.0d;
      panel.add(excludePatternsScrollPane, constraints);

      constraints.gridx = 1;
      constraints.gridy++;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weighty = 0.0d;
      panel.add(hintLabel(I18n.tr("dialog.search_exclude_patterns_hint")), constraints);
      return panel;
   }

   private static JPanel scopePanel(final JCheckBox... scopeBoxes)
   {
      final JPanel panel = new JPanel(new GridLayout(0, 2, 24, 4));
      if (scopeBoxes != null)
      {
         for (final JCheckBox scopeBox : scopeBoxes)
         {
            if (scopeBox != null)
               panel.add(scopeBox);
         }
      }
      return panel;
   }

   private static JPanel horizontalFields(final JComponent left, final String separator, final JComponent right)
   {
      final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      panel.add(left);
      panel.add(Box.createHorizontalStrut(8));
      panel.add(new JLabel(separator));
      panel.add(Box.createHorizontalStrut(8));
      panel.add(right);
      return panel;
   }

   private static JPanel horizontalFieldsWithHint(final JComponent left, final String separator, final JComponent right, final String hintText)
   {
      final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      panel.add(left);
      panel.add(Box.createHorizontalStrut(8));
      panel.add(new JLabel(separator));
      panel.add(Box.createHorizontalStrut(8));
      panel.add(right);
      panel.add(Box.createHorizontalStrut(8));
      panel.add(hintLabel(hintText));
      return panel;
   }

   private static JLabel hintLabel(final String text)
   {
      final JLabel label = new JLabel(text);
      final Font font = label.getFont();
      label.setFont(font.deriveFont(font.getSize2D() - 1.0f));
      return label;
   }

   private static JCheckBox checkBox(final String key, final boolean selected, final boolean enabled)
   {
      final JCheckBox checkBox = new JCheckBox(I18n.tr(key), selected && enabled);
      checkBox.setEnabled(enabled);
      return checkBox;
   }

   private static String shortcutDisplay(final ShortcutSettings shortcutSettings, final ShortcutId shortcutId)
   {
      final String displayText = shortcutSettings == null ? "" : shortcutSettings.displayText(shortcutId);
      return displayText == null || displayText.isBlank() ? I18n.tr("settings.shortcuts.unassigned") : displayText;
   }

   private static String typeFilterText(final EntrySearchService.EntryTypeFilter typeFilter)
   {
      return switch (typeFilter == null ? EntrySearchService.EntryTypeFilter.ANY : typeFilter)
      {
         case ANY -> I18n.tr("dialog.search_type_any");
         case FILES -> I18n.tr("dialog.search_type_files");
         case DIRECTORIES -> I18n.tr("dialog.search_type_directories");
         case ARCHIVES -> I18n.tr("dialog.search_type_archives");
      };
   }

   private static Options buildOptions(
      final JTextField nameField,
      final JCheckBox currentFolderBox,
      final JCheckBox documentsBox,
      final JCheckBox downloadsBox,
      final JCheckBox desktopBox,
      final JCheckBox homeBox,
      final JCheckBox currentDriveBox,
      final JCheckBox allLocalDrivesBox,
      final JCheckBox contentBox,
      final JTextField contentField,
      final JCheckBox archivesBox,
      final JRadioButton wildcardModeButton,
      final JCheckBox caseSensitiveBox,
      final JComboBox<EntrySearchService.EntryTypeFilter> typeFilterCombo,
      final JTextField minSizeField,
      final JTextField maxSizeField,
      final JTextField modifiedFromField,
      final JTextField modifiedToField,
      final JTextArea excludePatternsArea,
      final JTextField maxDepthField
   )
   {
      final EntrySearchService.EntryTypeFilter typeFilter = typeFilterCombo.getSelectedItem() instanceof EntrySearchService.EntryTypeFilter selected
         ? selected
         : EntrySearchService.EntryTypeFilter.ANY;
      return new Options(
         nameField.getText(),
         currentFolderBox.isSelected(),
         documentsBox.isSelected(),
         downloadsBox.isSelected(),
         desktopBox.isSelected(),
         homeBox.isSelected(),
         currentDriveBox.isSelected(),
         allLocalDrivesBox.isSelected(),
         contentBox.isSelected(),
         contentField.getText(),
         archivesBox.isSelected(),
         wildcardModeButton.isSelected() ? EntrySearchService.PatternMode.WILDCARD : EntrySearchService.PatternMode.REGEX,
         caseSensitiveBox.isSelected(),
         typeFilter,
         minSizeField.getText(),
         maxSizeField.getText(),
         modifiedFromField.getText(),
         modifiedToField.getText(),
         excludePatternsArea.getText(),
         maxDepthField.getText()
      );
   }

   private static void applyOptions(
      final Options options,
      final JTextField nameField,
      final JCheckBox currentFolderBox,
      final JCheckBox documentsBox,
      final JCheckBox downloadsBox,
      final JCheckBox desktopBox,
      final JCheckBox homeBox,
      final JCheckBox currentDriveBox,
      final JCheckBox allLocalDrivesBox,
      final JRadioButton wildcardModeButton,
      final JRadioButton regexModeButton,
      final JCheckBox caseSensitiveBox,
      final JCheckBox contentBox,
      final JTextField contentField,
      final JCheckBox archivesBox,
      final JComboBox<EntrySearchService.EntryTypeFilter> typeFilterCombo,
      final JTextField minSizeField,
      final JTextField maxSizeField,
      final JTextField modifiedFromField,
      final JTextField modifiedToField,
      final JTextArea excludePatternsArea,
      final JTextField maxDepthField
   )
   {
      final Options safeOptions = options == null ? Options.defaults() : options;
      nameField.setText(safeOptions.namePattern());
      currentFolderBox.setSelected(currentFolderBox.isEnabled() && safeOptions.currentFolder());
      documentsBox.setSelected(documentsBox.isEnabled() && safeOptions.documents());
      downloadsBox.setSelected(downloadsBox.isEnabled() && safeOptions.downloads());
      desktopBox.setSelected(desktopBox.isEnabled() && safeOptions.desktop());
      homeBox.setSelected(homeBox.isEnabled() && safeOptions.home());
      currentDriveBox.setSelected(currentDriveBox.isEnabled() && safeOptions.currentDrive());
      allLocalDrivesBox.setSelected(allLocalDrivesBox.isEnabled() && safeOptions.allLocalDrives());
      if (safeOptions.patternMode() == EntrySearchService.PatternMode.REGEX)
         regexModeButton.setSelected(true);
      else
         wildcardModeButton.setSelected(true);
      caseSensitiveBox.setSelected(safeOptions.caseSensitive());
      contentBox.setSelected(safeOptions.contentSearchEnabled());
      contentField.setText(safeOptions.contentText());
      archivesBox.setSelected(safeOptions.includeArchives());
      typeFilterCombo.setSelectedItem(safeOptions.typeFilter());
      minSizeField.setText(safeOptions.minSizeText());
      maxSizeField.setText(safeOptions.maxSizeText());
      modifiedFromField.setText(safeOptions.modifiedFromText());
      modifiedToField.setText(safeOptions.modifiedToText());
      excludePatternsArea.setText(safeOptions.excludePatternsText());
      maxDepthField.setText(safeOptions.maxDepthText());
   }

   private static void reloadPresetCombo(final JComboBox<String> combo, final List<SearchPreset> presets, final String selectedName)
   {
      final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
      model.addElement(NO_PRESET_VALUE);
      if (presets != null)
      {
         for (final SearchPreset preset : presets)
            model.addElement(preset.name());
      }
      combo.setModel(model);
      combo.setRenderer(new DefaultListCellRenderer()
      {
         @Override
         public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
         {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(NO_PRESET_VALUE.equals(value) ? I18n.tr("dialog.search_no_preset") : String.valueOf(value));
            return this;
         }
      });
      combo.setSelectedItem(selectedName == null || selectedName.isBlank() ? NO_PRESET_VALUE : selectedName);
   }

   private static SearchPreset selectedPreset(final JComboBox<String> combo, final List<SearchPreset> presets)
   {
      final String selectedName = selectedPresetName(combo);
      if (selectedName == null || selectedName.isBlank() || NO_PRESET_VALUE.equals(selectedName) || presets == null)
         return null;
      return presets.stream().filter(preset -> preset.name().equals(selectedName)).findFirst().orElse(null);
   }

   private static String selectedPresetName(final JComboBox<String> combo)
   {
      final Object selected = combo == null ? null : combo.getSelectedItem();
      return selected == null ? null : selected.toString();
   }

   private static String promptPresetName(final Component parent, final String initialName)
   {
      final String response = DialogUi.showInputDialog(
         parent,
         I18n.tr("dialog.search_preset_name"),
         I18n.tr("dialog.search_save_preset_title"),
         JOptionPane.PLAIN_MESSAGE,
         initialName
      );
      return response == null ? null : response.trim();
   }

   static void installToggleShortcut(
      final JComponent target,
      final int inputMapCondition,
      final JCheckBox checkBox,
      final KeyStroke keyStroke,
      final Runnable afterToggle
   )
   {
      if (target == null || checkBox == null || keyStroke == null)
         return;
      final String actionKey = SearchOptionsDialog.class.getName() + ".toggle." + keyStroke;
      target.getInputMap(inputMapCondition).put(keyStroke, actionKey);
      target.getActionMap().put(actionKey, new AbstractAction()
      {
         @Override
         public void actionPerformed(final ActionEvent event)
         {
            if (!checkBox.isEnabled())
               return;
            checkBox.setSelected(!checkBox.isSelected());
            if (afterToggle != null)
               afterToggle.run();
         }
      });
   }

   private static boolean hasSelectedScope(final JCheckBox... checkBoxes)
   {
      for (final JCheckBox checkBox : checkBoxes)
      {
         if (checkBox.isEnabled() && checkBox.isSelected())
            return true;
      }
      return false;
   }

   private static Window resolveOwner(final Component parent)
   {
      return DialogUi.resolveOwner(parent);
   }

   public record Options(
      String namePattern,
      boolean currentFolder,
      boolean documents,
      boolean downloads,
      boolean desktop,
      boolean home,
      boolean currentDrive,
      boolean allLocalDrives,
      boolean contentSearchEnabled,
      String contentText,
      boolean includeArchives,
      EntrySearchService.PatternMode patternMode,
      boolean caseSensitive,
      EntrySearchService.EntryTypeFilter typeFilter,
      String minSizeText,
      String maxSizeText,
      String modifiedFromText,
      String modifiedToText,
      String excludePatternsText,
      String maxDepthText
   )
   {
      public Options
      {
         namePattern = normalize(namePattern);
         contentText = contentText == null ? "" : contentText;
         contentSearchEnabled = contentSearchEnabled && !contentText.isBlank();
         patternMode = patternMode == null ? EntrySearchService.PatternMode.WILDCARD : patternMode;
         typeFilter = typeFilter == null ? EntrySearchService.EntryTypeFilter.ANY : typeFilter;
         minSizeText = normalize(minSizeText);
         maxSizeText = normalize(maxSizeText);
         modifiedFromText = normalize(modifiedFromText);
         modifiedToText = normalize(modifiedToText);
         excludePatternsText = excludePatternsText == null ? "" : excludePatternsText;
         maxDepthText = normalize(maxDepthText);
      }

      public Options(
         final String namePattern,
         final boolean currentFolder,
         final boolean documents,
         final boolean downloads,
         final boolean desktop,
         final boolean home,
         final boolean currentDrive,
         final boolean allLocalDrives,
         final boolean contentSearchEnabled,
         final String contentText,
         final boolean includeArchives,
         final EntrySearchService.PatternMode patternMode
      )
      {
         this(
            namePattern,
            currentFolder,
            documents,
            downloads,
            desktop,
            home,
            currentDrive,
            allLocalDrives,
            contentSearchEnabled,
            contentText,
            includeArchives,
            patternMode,
            false,
            EntrySearchService.EntryTypeFilter.ANY,
            "",
            "",
            "",
            "",
            "",
            ""
         );
      }

      public Options(
         final String namePattern,
         final boolean currentFolder,
         final boolean documents,
         final boolean downloads,
         final boolean desktop,
         final boolean home,
         final boolean currentDrive,
         final boolean allLocalDrives,
         final boolean contentSearchEnabled,
         final String contentText,
         final boolean includeArchives,
         final EntrySearchService.PatternMode patternMode,
         final EntrySearchService.EntryTypeFilter typeFilter,
         final String minSizeText,
         final String maxSizeText,
         final String modifiedFromText,
         final String modifiedToText,
         final String excludePatternsText,
         final String maxDepthText
      )
      {
         this(
            namePattern,
            currentFolder,
            documents,
            downloads,
            desktop,
            home,
            currentDrive,
            allLocalDrives,
            contentSearchEnabled,
            contentText,
            includeArchives,
            patternMode,
            false,
            typeFilter,
            minSizeText,
            maxSizeText,
            modifiedFromText,
            modifiedToText,
            excludePatternsText,
            maxDepthText
         );
      }

      public static Options defaults()
      {
         return fromPresetOptions(SearchPresetOptions.defaults());
      }

      public SearchPresetOptions toPresetOptions()
      {
         return new SearchPresetOptions(
            namePattern,
            currentFolder,
            documents,
            downloads,
            desktop,
            home,
            currentDrive,
            allLocalDrives,
            contentSearchEnabled,
            contentText,
            includeArchives,
            patternMode,
            caseSensitive,
            typeFilter,
            minSizeText,
            maxSizeText,
            modifiedFromText,
            modifiedToText,
            excludePatternsText,
            maxDepthText
         );
      }

      public boolean hasCriteria()
      {
         return toPresetOptions().hasCriteria();
      }

      public static Options fromPresetOptions(final SearchPresetOptions options)
      {
         final SearchPresetOptions safeOptions = options == null ? SearchPresetOptions.defaults() : options;
         return new Options(
            safeOptions.namePattern(),
            safeOptions.currentFolder(),
            safeOptions.documents(),
            safeOptions.downloads(),
            safeOptions.desktop(),
            safeOptions.home(),
            safeOptions.currentDrive(),
            safeOptions.allLocalDrives(),
            safeOptions.contentSearchEnabled(),
            safeOptions.contentText(),
            safeOptions.includeArchives(),
            safeOptions.patternMode(),
            safeOptions.caseSensitive(),
            safeOptions.typeFilter(),
            safeOptions.minSizeText(),
            safeOptions.maxSizeText(),
            safeOptions.modifiedFromText(),
            safeOptions.modifiedToText(),
            safeOptions.excludePatternsText(),
            safeOptions.maxDepthText()
         );
      }

      private static String normalize(final String value)
      {
         return value == null ? "" : value.trim();
      }
   }

   public record Availability(
      boolean currentFolder,
      boolean documents,
      boolean downloads,
      boolean desktop,
      boolean home,
      boolean currentDrive,
      boolean allLocalDrives
   )
   {
      public static Availability allUnavailable()
      {
         return new Availability(false, false, false, false, false, false, false);
      }
   }

   private static final class SimpleDocumentListener implements DocumentListener
   {
      private final Runnable action;

      private SimpleDocumentListener(final Runnable action)
      {
         this.action = action == null ? () -> { } : action;
      }

      @Override
      public void insertUpdate(final DocumentEvent event)
      {
         action.run();
      }

      @Override
      public void removeUpdate(final DocumentEvent event)
      {
         action.run();
      }

      @Override
      public void changedUpdate(final DocumentEvent event)
      {
         action.run();
      }
   }
}
