/*
 * Fills Swing's UIManager defaults with translated text from I18n for the buttons of JOptionPane
 * and for the titles, buttons, tooltips, labels, view menu and column headers of JFileChooser.
 * Dialogs read these defaults when they are built, so apply must run after the language is set and
 * before such dialogs are created; dialogs already on screen keep their old text.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.i18n.I18n;

import javax.swing.UIManager;

/**
 * Holds no state, so every call to apply simply looks up and stores the same set of translations
 * again.
 */
final class OptionPaneLocalizationSupport {
    /**
     * Each translation is stored under several key forms, the plain "Text" key, the
     * "textAndMnemonic" key, and for many the tooltip or accessible-name keys. Each look-and-feel
     * reads its own forms, so one text covers all of them.
     */
    void apply() {
        // These four keys are the standard button captions for yes, no, ok and cancel in
        // JOptionPane dialogs.
        UIManager.put("OptionPane.yesButtonText", I18n.tr("option_pane.yes"));
        UIManager.put("OptionPane.noButtonText", I18n.tr("option_pane.no"));
        UIManager.put("OptionPane.okButtonText", I18n.tr("option_pane.ok"));
        UIManager.put("OptionPane.cancelButtonText", I18n.tr("option_pane.cancel"));
        // The open and save keys each serve as both the dialog title and the confirm button
        // caption, so a title always matches its button.
        UIManager.put("FileChooser.openDialogTitleText", I18n.tr("file_chooser.open"));
        UIManager.put("FileChooser.saveDialogTitleText", I18n.tr("file_chooser.save"));
        UIManager.put("FileChooser.openButtonText", I18n.tr("file_chooser.open"));
        UIManager.put("FileChooser.openButton.textAndMnemonic", I18n.tr("file_chooser.open"));
        UIManager.put("FileChooser.openButtonToolTipText", I18n.tr("file_chooser.open"));
        UIManager.put("FileChooser.openButtonToolTip.textAndMnemonic", I18n.tr("file_chooser.open"));
        UIManager.put("FileChooser.saveButtonText", I18n.tr("file_chooser.save"));
        UIManager.put("FileChooser.saveButton.textAndMnemonic", I18n.tr("file_chooser.save"));
        UIManager.put("FileChooser.saveButtonToolTipText", I18n.tr("file_chooser.save"));
        UIManager.put("FileChooser.saveButtonToolTip.textAndMnemonic", I18n.tr("file_chooser.save"));
        UIManager.put("FileChooser.updateButtonText", I18n.tr("file_chooser.update"));
        UIManager.put("FileChooser.updateButton.textAndMnemonic", I18n.tr("file_chooser.update"));
        UIManager.put("FileChooser.updateButtonToolTipText", I18n.tr("file_chooser.update"));
        UIManager.put("FileChooser.updateButtonToolTip.textAndMnemonic", I18n.tr("file_chooser.update"));
        UIManager.put("FileChooser.helpButtonText", I18n.tr("file_chooser.help"));
        UIManager.put("FileChooser.helpButton.textAndMnemonic", I18n.tr("file_chooser.help"));
        UIManager.put("FileChooser.helpButtonToolTipText", I18n.tr("file_chooser.help"));
        UIManager.put("FileChooser.helpButtonToolTip.textAndMnemonic", I18n.tr("file_chooser.help"));
        UIManager.put("FileChooser.directoryOpenButtonText", I18n.tr("file_chooser.directory_open"));
        UIManager.put("FileChooser.directoryOpenButton.textAndMnemonic", I18n.tr("file_chooser.directory_open"));
        UIManager.put("FileChooser.directoryOpenButtonToolTipText", I18n.tr("file_chooser.directory_open"));
        UIManager.put("FileChooser.directoryOpenButtonToolTip.textAndMnemonic", I18n.tr("file_chooser.directory_open"));
        // The chooser's cancel button reuses the option-pane cancel key, so both dialog kinds show
        // the same word for cancel.
        UIManager.put("FileChooser.cancelButtonText", I18n.tr("option_pane.cancel"));
        UIManager.put("FileChooser.cancelButton.textAndMnemonic", I18n.tr("option_pane.cancel"));
        UIManager.put("FileChooser.cancelButtonToolTipText", I18n.tr("option_pane.cancel"));
        UIManager.put("FileChooser.cancelButtonToolTip.textAndMnemonic", I18n.tr("option_pane.cancel"));
        // These are the captions next to the folder combo box, the name field and the file-type
        // filter, plus the name of the filter that accepts all files.
        UIManager.put("FileChooser.lookInLabelText", I18n.tr("file_chooser.look_in"));
        UIManager.put("FileChooser.lookInLabel.textAndMnemonic", I18n.tr("file_chooser.look_in"));
        UIManager.put("FileChooser.saveInLabelText", I18n.tr("file_chooser.save_in"));
        UIManager.put("FileChooser.saveInLabel.textAndMnemonic", I18n.tr("file_chooser.save_in"));
        UIManager.put("FileChooser.fileNameLabelText", I18n.tr("file_chooser.file_name"));
        UIManager.put("FileChooser.fileNameLabel.textAndMnemonic", I18n.tr("file_chooser.file_name"));
        UIManager.put("FileChooser.folderNameLabelText", I18n.tr("file_chooser.folder_name"));
        UIManager.put("FileChooser.folderNameLabel.textAndMnemonic", I18n.tr("file_chooser.folder_name"));
        UIManager.put("FileChooser.filesOfTypeLabelText", I18n.tr("file_chooser.files_of_type"));
        UIManager.put("FileChooser.filesOfTypeLabel.textAndMnemonic", I18n.tr("file_chooser.files_of_type"));
        UIManager.put("FileChooser.acceptAllFileFilterText", I18n.tr("file_chooser.all_files"));
        UIManager.put("FileChooser.acceptAllFileFilter.textAndMnemonic", I18n.tr("file_chooser.all_files"));
        // The toolbar buttons show only icons, so their tooltips and accessible names are the only
        // text a user or a screen reader gets for them.
        UIManager.put("FileChooser.upFolderToolTipText", I18n.tr("file_chooser.up_folder"));
        UIManager.put("FileChooser.upFolderToolTip.textAndMnemonic", I18n.tr("file_chooser.up_folder"));
        UIManager.put("FileChooser.upFolderAccessibleName", I18n.tr("file_chooser.up_folder"));
        UIManager.put("FileChooser.homeFolderToolTipText", I18n.tr("file_chooser.home_folder"));
        UIManager.put("FileChooser.homeFolderToolTip.textAndMnemonic", I18n.tr("file_chooser.home_folder"));
        UIManager.put("FileChooser.homeFolderAccessibleName", I18n.tr("file_chooser.home_folder"));
        UIManager.put("FileChooser.newFolderToolTipText", I18n.tr("file_chooser.new_folder"));
        UIManager.put("FileChooser.newFolderToolTip.textAndMnemonic", I18n.tr("file_chooser.new_folder"));
        UIManager.put("FileChooser.newFolderAccessibleName", I18n.tr("file_chooser.new_folder"));
        UIManager.put("FileChooser.newFolderButtonText", I18n.tr("file_chooser.new_folder"));
        UIManager.put("FileChooser.newFolderButton.textAndMnemonic", I18n.tr("file_chooser.new_folder"));
        UIManager.put("FileChooser.listViewButtonToolTipText", I18n.tr("file_chooser.list_view"));
        UIManager.put("FileChooser.listViewButtonToolTip.textAndMnemonic", I18n.tr("file_chooser.list_view"));
        UIManager.put("FileChooser.listViewButtonAccessibleName", I18n.tr("file_chooser.list_view"));
        UIManager.put("FileChooser.detailsViewButtonToolTipText", I18n.tr("file_chooser.details_view"));
        UIManager.put("FileChooser.detailsViewButtonToolTip.textAndMnemonic", I18n.tr("file_chooser.details_view"));
        UIManager.put("FileChooser.detailsViewButtonAccessibleName", I18n.tr("file_chooser.details_view"));
        // These captions label the chooser's view submenu and its actions; refresh, new folder,
        // list view and details view share their keys with the matching toolbar buttons.
        UIManager.put("FileChooser.viewMenuLabelText", I18n.tr("file_chooser.view"));
        UIManager.put("FileChooser.viewMenuLabel.textAndMnemonic", I18n.tr("file_chooser.view"));
        UIManager.put("FileChooser.refreshActionLabelText", I18n.tr("file_chooser.refresh"));
        UIManager.put("FileChooser.refreshActionLabel.textAndMnemonic", I18n.tr("file_chooser.refresh"));
        UIManager.put("FileChooser.newFolderActionLabelText", I18n.tr("file_chooser.new_folder"));
        UIManager.put("FileChooser.newFolderActionLabel.textAndMnemonic", I18n.tr("file_chooser.new_folder"));
        UIManager.put("FileChooser.listViewActionLabelText", I18n.tr("file_chooser.list_view"));
        UIManager.put("FileChooser.listViewActionLabel.textAndMnemonic", I18n.tr("file_chooser.list_view"));
        UIManager.put("FileChooser.detailsViewActionLabelText", I18n.tr("file_chooser.details_view"));
        UIManager.put("FileChooser.detailsViewActionLabel.textAndMnemonic", I18n.tr("file_chooser.details_view"));
        // These are the column headers of the details view. Only the name header also gets a
        // textAndMnemonic form; size, type, modified and attributes are set through their "Text"
        // keys alone.
        UIManager.put("FileChooser.fileNameHeaderText", I18n.tr("file_chooser.header_name"));
        UIManager.put("FileChooser.fileNameHeader.textAndMnemonic", I18n.tr("file_chooser.header_name"));
        UIManager.put("FileChooser.fileSizeHeaderText", I18n.tr("file_chooser.header_size"));
        UIManager.put("FileChooser.fileTypeHeaderText", I18n.tr("file_chooser.header_type"));
        UIManager.put("FileChooser.fileDateHeaderText", I18n.tr("file_chooser.header_modified"));
        UIManager.put("FileChooser.fileAttrHeaderText", I18n.tr("file_chooser.header_attributes"));
    }
}
