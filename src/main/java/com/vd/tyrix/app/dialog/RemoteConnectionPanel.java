/*
 * Provides a reusable Swing form for editing one remote connection, with an optional combo of
 * saved connections above the fields. A DialogState is pushed into the fields by replaceState and
 * applyState, and the applyingState flag hides those programmatic edits from the field and combo
 * listeners. User edits clear any shown validation message and notify the owner through
 * stateChangeListener. Every read of the form goes through draft(), which copies the field texts
 * into an immutable Draft that validates them and builds a SPEC through the factories held in
 * Config. Saving and forgetting a connection are delegated to callbacks supplied by the owner.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.remote.SavedRemoteConnection;
import com.vd.tyrix.ssh.SshAuthenticationMethod;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Generic over the connection spec type and the saved account type that wraps it. Which optional
 * rows appear is decided once, in the constructor, from the Config flags.
 */
public class RemoteConnectionPanel<SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>>
        extends JPanel {

    /**
     * Client property key put on the field named by a validation failure; clearFieldOutlines
     * resets it to null on every field before each new failure is shown.
     */
    private static final String OUTLINE_PROPERTY = "JComponent.outline";
    private static final String ERROR_OUTLINE_VALUE = "error";
    private final Config<SPEC, ACCOUNT> config;

    /**
     * After populateSavedConnections, index 0 always holds the placeholder option with a null
     * connection and saved options follow, which is why the lookup loops start at 1.
     */
    private final DefaultComboBoxModel<SavedConnectionOption<SPEC, ACCOUNT>> savedConnectionsModel = new DefaultComboBoxModel<>();
    private final JComboBox<SavedConnectionOption<SPEC, ACCOUNT>> savedConnectionsComboBox = new JComboBox<>(savedConnectionsModel);
    private final JTextField displayNameField = new JTextField();
    private final JTextField hostField = new JTextField();
    private final JTextField portField = new JTextField();
    private final JTextField usernameField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();
    private final JTextField remotePathField = new JTextField();
    private final JTextField extraTextField = new JTextField();
    private final JCheckBox booleanOptionCheckBox = new JCheckBox();
    private final JComboBox<SshAuthenticationMethod> authenticationMethodComboBox = new JComboBox<>(SshAuthenticationMethod.values());
    private final JTextField privateKeyPathField = new JTextField();
    /**
     * A non-editable, non-focusable, transparent text area used as a wrapping label; it stays
     * hidden until a validation failure is shown.
     */
    private final JTextArea validationLabel = new JTextArea();
    /**
     * Receives the account id of the connection being forgotten; the constructor replaces null
     * with a no-op, so it is never null.
     */
    private final Consumer<String> savedConnectionRemover;
    /**
     * May be null; then canSaveCurrentConnection is false and saveCurrentConnection does nothing.
     * Returning null from it aborts the save without touching the form.
     */
    private final Function<DialogState<SPEC, ACCOUNT>, DialogState<SPEC, ACCOUNT>> savedConnectionSaver;
    /**
     * Taken once from the initial state; states applied later do not change it, and emptyState
     * calls pass it through.
     */
    private final boolean savingAvailable;
    /**
     * Stays null until the password row is built, but replaceState already runs
     * updateAuthenticationFields before the rows exist, hence the null checks there.
     */
    private JLabel passwordLabel;
    /**
     * Stays null when authentication is hidden, because that row is never built.
     */
    private JLabel privateKeyPathLabel;
    private Component privateKeyPathRow;
    /**
     * Widest preferred width seen among the row labels, updated by addLabeledRow and exposed
     * through labelColumnWidth.
     */
    private int measuredLabelColumnWidth;

    /**
     * True while state is being pushed into the fields programmatically; the document, checkbox
     * and combo listeners return early when it is set, so a fill does not clear feedback or notify
     * once per field.
     */
    private boolean applyingState;
    /**
     * Starts as a no-op, so notifyStateChanged can run before an owner registers a listener.
     */
    private Runnable stateChangeListener = () -> {
    };

    RemoteConnectionPanel(Config<SPEC, ACCOUNT> config, DialogState<SPEC, ACCOUNT> initial) {
        this(config, initial, null, null);
    }

    RemoteConnectionPanel(Config<SPEC, ACCOUNT> config, DialogState<SPEC, ACCOUNT> initial,
                          Consumer<String> savedConnectionRemover) {
        this(config, initial, savedConnectionRemover, null);
    }

    RemoteConnectionPanel(Config<SPEC, ACCOUNT> config, DialogState<SPEC, ACCOUNT> initial,
                          Consumer<String> savedConnectionRemover,
                          Function<DialogState<SPEC, ACCOUNT>, DialogState<SPEC, ACCOUNT>> savedConnectionSaver) {
        super(new GridBagLayout());
        this.config = config;
        // A null initial state becomes an empty state with saving available and no saved
        // connections.
        DialogState<SPEC, ACCOUNT> effectiveInitial = initial == null ? emptyState(config) : initial;
        this.savedConnectionRemover = savedConnectionRemover == null ? ignored -> {
        } : savedConnectionRemover;
        this.savedConnectionSaver = savedConnectionSaver;
        this.savingAvailable = effectiveInitial.savingAvailable();

        // Column counts only set preferred widths; the grid layout still stretches each field
        // horizontally.
        hostField.setColumns(22);
        displayNameField.setColumns(22);
        portField.setColumns(6);
        usernameField.setColumns(14);
        passwordField.setColumns(14);
        remotePathField.setColumns(22);
        extraTextField.setColumns(22);
        privateKeyPathField.setColumns(22);
        // Shows the localized label from authenticationMethodLabel instead of the enum constant
        // name.
        authenticationMethodComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof SshAuthenticationMethod method) {
                    setText(authenticationMethodLabel(method));
                }
                return this;
            }
        });
        // Matches the message width to the display name field so the text wraps at about the same
        // width as the fields.
        validationLabel.setColumns(displayNameField.getColumns());
        validationLabel.setLineWrap(true);
        validationLabel.setWrapStyleWord(true);
        validationLabel.setEditable(false);
        validationLabel.setFocusable(false);
        validationLabel.setOpaque(false);
        // Resolved once at construction, so a later look-and-feel change does not recolor the
        // message.
        validationLabel.setForeground(resolveValidationColor());
        validationLabel.setFont(validationLabel.getFont().deriveFont(Font.BOLD));
        validationLabel.setVisible(false);

        // Runs before any listener is installed, so filling the fields and preselecting a combo
        // entry cannot trigger applySavedConnectionSelection or the document listeners.
        replaceState(effectiveInitial);
        installStateChangeListeners();

        // A user pick loads that connection, or an empty form for the placeholder, into the
        // fields; programmatic selections made while applyingState is true are ignored.
        savedConnectionsComboBox.addActionListener(event -> {
            if (applyingState) {
                return;
            }
            SavedConnectionOption<SPEC, ACCOUNT> selected = selectedOption();
            applySavedConnectionSelection(selected);
            notifyStateChanged();
        });

        // One constraints object is shared by every row; addLabeledRow moves gridy down by one per
        // row.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 4, 4, 8);

        addLabeledRow(gbc, config.savedAccountKey(), buildSavedAccountRow());
        addLabeledRow(gbc, config.accountNameKey(), displayNameField);
        addLabeledRow(gbc, config.hostKey(), hostField);
        addLabeledRow(gbc, config.portKey(), portField);
        addLabeledRow(gbc, config.usernameKey(), usernameField);
        // The authentication method and key path rows go above the password row, whose label
        // becomes a passphrase or initial response label depending on the method.
        if (config.authenticationVisible()) {
            addLabeledRow(gbc, config.authenticationMethodKey(), authenticationMethodComboBox);
            privateKeyPathLabel = addLabeledRow(gbc, config.privateKeyPathKey(), buildPrivateKeyPathRow());
        }
        passwordLabel = addLabeledRow(gbc, config.passwordKey(), passwordField);
        if (config.pathVisible()) {
            addLabeledRow(gbc, config.pathKey(), remotePathField);
        }
        if (config.extraTextVisible()) {
            addLabeledRow(gbc, config.extraTextKey(), extraTextField);
        }
        if (config.booleanOptionVisible()) {
            addLabeledRow(gbc, config.booleanOptionKey(), booleanOptionCheckBox);
        }
        // Repeated now that passwordLabel and the key path row exist, because the call inside
        // replaceState ran while they were still null.
        updateAuthenticationFields();

        // Puts the validation message in the field column of the row after the last labeled row,
        // with no bottom or side insets.
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(4, 0, 0, 0);
        add(validationLabel, gbc);
    }

    String portText() {
        return portField.getText();
    }

    Component defaultFocusOwner() {
        // Focus starts on the saved connection combo only when saving is possible; otherwise the
        // combo is disabled and focus goes to the host field.
        return savingAvailable ? savedConnectionsComboBox : hostField;
    }

    int labelColumnWidth() {
        return measuredLabelColumnWidth;
    }

    /**
     * Computes the message without showing it or touching outlines and focus; null means the
     * fields pass validation.
     */
    String currentValidationError() {
        ValidationFailure validationFailure = draft().validate();
        return validationFailure == null ? null : validationFailure.message();
    }

    /**
     * Same as currentValidationError but also requires a display name, via validateForSaving.
     */
    String currentSaveValidationError() {
        ValidationFailure validationFailure = draft().validateForSaving();
        return validationFailure == null ? null : validationFailure.message();
    }

    /**
     * Goes through toSpec, which parses the port text directly, so this expects the port text to
     * be blank or a valid integer.
     */
    DialogState<SPEC, ACCOUNT> snapshotState() {
        return draft().toState();
    }

    boolean canSaveCurrentConnection() {
        // All three conditions must hold: saving available, a saver supplied, and the form passing
        // the save validation including the display name.
        return savingAvailable && savedConnectionSaver != null && currentSaveValidationError() == null;
    }

    boolean canForgetSelectedConnection() {
        SavedConnectionOption<SPEC, ACCOUNT> selected = selectedOption();
        // The placeholder entry has a null connection, so it can never be forgotten.
        return savingAvailable && selected != null && selected.connection() != null;
    }

    /**
     * Returns true when a failure was shown; on success it also clears any earlier message.
     */
    boolean revealCurrentValidationError() {
        return revealValidationFailure(draft().validate());
    }

    boolean revealCurrentSaveValidationError() {
        return revealValidationFailure(draft().validateForSaving());
    }

    void showConnectionError(String message) {
        // A null or blank message clears the feedback; a failure with no target outlines nothing
        // and sends focus to the default owner.
        showValidationFailure(message == null || message.isBlank() ? null : new ValidationFailure(message, null));
    }

    /**
     * Targets the password field, so showValidationFailure outlines it, focuses it and selects its
     * whole content.
     */
    void showPasswordError(String message) {
        showValidationFailure(message == null || message.isBlank()
                ? null
                : new ValidationFailure(message, ValidationTarget.PASSWORD));
    }

    void clearValidationFeedback() {
        showValidationFailure(null);
    }

    /**
     * The accessors below hand out the live components that the panel itself reads and fills.
     */
    JTextArea validationLabel() {
        return validationLabel;
    }

    JTextField displayNameField() {
        return displayNameField;
    }

    JTextField hostField() {
        return hostField;
    }

    JTextField portField() {
        return portField;
    }

    JTextField usernameField() {
        return usernameField;
    }

    JPasswordField passwordField() {
        return passwordField;
    }

    JComboBox<SshAuthenticationMethod> authenticationMethodComboBox() {
        return authenticationMethodComboBox;
    }

    JTextField privateKeyPathField() {
        return privateKeyPathField;
    }

    void setStateChangeListener(Runnable stateChangeListener) {
        // Runs the new listener at once so the owner can sync with the current state without
        // waiting for an edit.
        this.stateChangeListener = stateChangeListener == null ? () -> {
        } : stateChangeListener;
        notifyStateChanged();
    }

    /**
     * Validates for saving first, so a missing display name is shown on its field and stops the
     * save. The saver gets the current draft as a state and returns the state to show next;
     * replaceState then repopulates the combo from that state's saved list and reselects by its id
     * or spec.
     */
    void saveCurrentConnection() {
        if (!savingAvailable || savedConnectionSaver == null) {
            return;
        }
        if (revealCurrentSaveValidationError()) {
            return;
        }
        DialogState<SPEC, ACCOUNT> savedState = savedConnectionSaver.apply(draft().toSavedState());
        if (savedState == null) {
            return;
        }
        replaceState(savedState);
        focusDefaultField();
    }

    /**
     * Calls the remover with the account id, drops the option from the combo, selects the
     * placeholder and then explicitly resets the fields to an empty state that keeps
     * savingAvailable.
     */
    void forgetSelectedConnection() {
        SavedConnectionOption<SPEC, ACCOUNT> selected = selectedOption();
        if (selected == null || selected.connection() == null) {
            return;
        }
        savedConnectionRemover.accept(selected.connection().account().id());
        savedConnectionsModel.removeElement(selected);
        savedConnectionsComboBox.setSelectedIndex(0);
        applyState(emptyState(config, savingAvailable));
        clearValidationFeedback();
        notifyStateChanged();
        focusDefaultField();
    }

    /**
     * Rebuilds the whole model: the localized placeholder first, then one option per saved profile
     * in the given order.
     */
    private void populateSavedConnections(List<SavedConnectionProfile<SPEC, ACCOUNT>> savedConnections) {
        savedConnectionsModel.removeAllElements();
        savedConnectionsModel.addElement(SavedConnectionOption.newConnection(config.newAccountKey()));
        for (SavedConnectionProfile<SPEC, ACCOUNT> connection : savedConnections) {
            savedConnectionsModel.addElement(SavedConnectionOption.saved(connection));
        }
    }

    private Component buildSavedAccountRow() {
        return savedConnectionsComboBox;
    }

    /**
     * The field and its browse button share one row panel, stored so updateAuthenticationFields
     * can show or hide both together.
     */
    private Component buildPrivateKeyPathRow() {
        JButton browseButton = new JButton(I18n.tr("button.browse"));
        browseButton.addActionListener(event -> choosePrivateKeyPath());

        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.add(privateKeyPathField, BorderLayout.CENTER);
        row.add(browseButton, BorderLayout.EAST);
        privateKeyPathRow = row;
        return row;
    }

    /**
     * Starts the chooser at the current path when one is typed. On approval the absolute path is
     * written into the field, which goes through the document listener and so clears feedback and
     * notifies the owner.
     */
    private void choosePrivateKeyPath() {
        JFileChooser chooser = new TyrixFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String current = privateKeyPathField.getText();
        if (current != null && !current.isBlank()) {
            chooser.setSelectedFile(Path.of(current.trim()).toFile());
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION
                && chooser.getSelectedFile() != null) {
            privateKeyPathField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Picks the combo entry in three steps: a saved option whose account id equals
     * selectedConnectionId; otherwise the first saved option whose spec sameAccount judges equal
     * to spec; otherwise the placeholder. For example, with no id and a spec that sameAccount
     * matches to the option at index 2, index 2 is selected.
     */
    private void preselectSavedConnection(String selectedConnectionId, SPEC spec) {
        if (selectedConnectionId != null) {
            for (int i = 1; i < savedConnectionsModel.getSize(); i++) {
                SavedConnectionOption<SPEC, ACCOUNT> option = savedConnectionsModel.getElementAt(i);
                if (option.connection() != null && selectedConnectionId.equals(option.connection().account().id())) {
                    savedConnectionsComboBox.setSelectedIndex(i);
                    return;
                }
            }
        }
        if (spec == null) {
            savedConnectionsComboBox.setSelectedIndex(0);
            return;
        }
        for (int i = 1; i < savedConnectionsModel.getSize(); i++) {
            SavedConnectionOption<SPEC, ACCOUNT> option = savedConnectionsModel.getElementAt(i);
            if (option.connection() != null && config.sameAccount().test(option.connection().spec(), spec)) {
                savedConnectionsComboBox.setSelectedIndex(i);
                return;
            }
        }
        savedConnectionsComboBox.setSelectedIndex(0);
    }

    /**
     * Adds a label in column 0 and the component in column 1 of the current row, records the label
     * width and advances to the next row. The label is returned so the caller can change its text
     * or visibility later.
     */
    private JLabel addLabeledRow(GridBagConstraints gbc, String labelKey, Component component) {
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        JLabel label = new JLabel(I18n.tr(labelKey));
        measuredLabelColumnWidth = Math.max(measuredLabelColumnWidth, label.getPreferredSize().width);
        add(label, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(component, gbc);

        gbc.gridy++;
        return label;
    }

    /**
     * The tooltip is set only when saving is unavailable; since savingAvailable never changes
     * after construction, it never needs clearing.
     */
    private void updateSavedConnectionActions() {
        savedConnectionsComboBox.setEnabled(savingAvailable);
        if (!savingAvailable) {
            savedConnectionsComboBox.setToolTipText(I18n.tr(config.secureStorageUnavailableKey()));
        }
    }

    /**
     * Everything inside runs with applyingState set, so the combo and field listeners stay quiet;
     * the owner is notified once at the end. The combo is populated before preselection because
     * preselection searches the new model.
     */
    private void replaceState(DialogState<SPEC, ACCOUNT> state) {
        runWithStateApplication(() -> {
            populateSavedConnections(state.savedConnections());
            applyState(state);
            preselectSavedConnection(state.selectedConnectionId(), state.spec());
            updateSavedConnectionActions();
            clearValidationFeedback();
        });
        notifyStateChanged();
    }

    /**
     * The placeholder maps to an empty form; a saved option maps to its stored spec and display
     * name, together with the current saved list and its account id.
     */
    private void applySavedConnectionSelection(SavedConnectionOption<SPEC, ACCOUNT> selected) {
        if (selected == null) {
            return;
        }
        DialogState<SPEC, ACCOUNT> state;
        if (selected.connection() == null) {
            state = emptyState(config, savingAvailable);
        } else {
            state = new DialogState<>(selected.connection().spec(), savingAvailable, snapshotSavedConnections(),
                    selected.connection().account().id(), selected.connection().account().displayName());
        }
        runWithStateApplication(() -> applyState(state));
    }

    /**
     * Restores the previous flag value instead of false, so nested use keeps the outer call
     * suppressed; the finally block resets it even when the action throws.
     */
    private void runWithStateApplication(Runnable action) {
        boolean previousApplyingState = applyingState;
        applyingState = true;
        try {
            action.run();
        } finally {
            applyingState = previousApplyingState;
        }
    }

    /**
     * A null state or a null spec falls back to the Config's empty spec. The password is written
     * before updateAuthenticationFields runs, so for AGENT that call clears it again.
     */
    private void applyState(DialogState<SPEC, ACCOUNT> state) {
        SPEC effectiveSpec = state == null || state.spec() == null ? config.emptySpecSupplier().get() : state.spec();
        // DialogState's compact constructor already turns a null display name into an empty
        // string.
        displayNameField.setText(state == null ? "" : state.displayName());
        hostField.setText(hostFieldText(effectiveSpec));
        portField.setText(portFieldText(effectiveSpec));
        usernameField.setText(effectiveSpec.username());
        passwordField.setText(effectiveSpec.password());
        remotePathField.setText(effectiveSpec.remotePath());
        extraTextField.setText(extraText(effectiveSpec));
        booleanOptionCheckBox.setSelected(booleanOption(effectiveSpec));
        authenticationMethodComboBox.setSelectedItem(authenticationMethod(effectiveSpec));
        privateKeyPathField.setText(privateKeyPath(effectiveSpec));
        updateAuthenticationFields();
        clearValidationFeedback();
    }

    /**
     * PUBLIC_KEY relabels the password as a passphrase and shows the key path row;
     * KEYBOARD_INTERACTIVE relabels it as the initial response; AGENT hides and empties the
     * password; PASSWORD keeps the plain label. With authentication hidden it returns at once,
     * leaving the plain password row.
     */
    private void updateAuthenticationFields() {
        if (!config.authenticationVisible()) {
            return;
        }
        SshAuthenticationMethod method = selectedAuthenticationMethod();
        boolean publicKey = method == SshAuthenticationMethod.PUBLIC_KEY;
        boolean agent = method == SshAuthenticationMethod.AGENT;
        boolean keyboardInteractive = method == SshAuthenticationMethod.KEYBOARD_INTERACTIVE;
        if (passwordLabel != null) {
            passwordLabel.setText(I18n.tr(publicKey
                    ? config.passphraseKey()
                    : keyboardInteractive
                    ? config.keyboardInteractiveInitialResponseKey()
                    : config.passwordKey()));
            passwordLabel.setVisible(!agent);
        }
        passwordField.setVisible(!agent);
        // Clearing under AGENT keeps a stale password out of the draft; outside a state
        // application this fires the document listener like a user edit.
        if (agent) {
            passwordField.setText("");
        }
        if (privateKeyPathLabel != null) {
            privateKeyPathLabel.setVisible(publicKey);
        }
        if (privateKeyPathRow != null) {
            privateKeyPathRow.setVisible(publicKey);
        }
        // Needed because rows change visibility, which alters the grid's layout.
        revalidate();
        repaint();
    }

    private SshAuthenticationMethod selectedAuthenticationMethod() {
        Object selected = authenticationMethodComboBox.getSelectedItem();
        // Falls back to PASSWORD when the combo has no selection.
        return selected instanceof SshAuthenticationMethod method ? method : SshAuthenticationMethod.PASSWORD;
    }

    /**
     * PASSWORD is the default when there is no resolver, no spec, or the resolver returns null.
     */
    private SshAuthenticationMethod authenticationMethod(SPEC spec) {
        Function<SPEC, SshAuthenticationMethod> resolver = config.authenticationMethodResolver();
        SshAuthenticationMethod method = resolver == null || spec == null ? null : resolver.apply(spec);
        return method == null ? SshAuthenticationMethod.PASSWORD : method;
    }

    private String privateKeyPath(SPEC spec) {
        Function<SPEC, String> resolver = config.privateKeyPathResolver();
        // Each resolver helper below turns a missing resolver, a null spec or a null result into a
        // neutral value: an empty string or false.
        String path = resolver == null || spec == null ? "" : resolver.apply(spec);
        return path == null ? "" : path;
    }

    private String extraText(SPEC spec) {
        Function<SPEC, String> resolver = config.extraTextResolver();
        String value = resolver == null || spec == null ? "" : resolver.apply(spec);
        return value == null ? "" : value;
    }

    private boolean booleanOption(SPEC spec) {
        Function<SPEC, Boolean> resolver = config.booleanOptionResolver();
        // A null Boolean from the resolver also counts as false, through Boolean.TRUE.equals.
        Boolean value = resolver == null || spec == null ? Boolean.FALSE : resolver.apply(spec);
        return Boolean.TRUE.equals(value);
    }

    /**
     * The shorter Config constructors supply spec.host() here; a null result shows as an empty
     * field.
     */
    private String hostFieldText(SPEC spec) {
        Function<SPEC, String> formatter = config.hostFieldTextFormatter();
        String text = formatter == null ? null : formatter.apply(spec);
        return text == null ? "" : text;
    }

    /**
     * An explicit port in the spec wins; otherwise the per-spec resolver, or the fixed defaultPort
     * when none is set. For example, with a null spec port and a resolver returning 21, the field
     * shows "21".
     */
    private String portFieldText(SPEC spec) {
        if (spec != null && spec.port() != null) {
            return String.valueOf(spec.port());
        }
        ToIntFunction<SPEC> resolver = config.defaultPortResolver();
        return String.valueOf(resolver == null ? config.defaultPort() : resolver.applyAsInt(spec));
    }

    private void focusDefaultField() {
        FocusSupport.requestFocus(defaultFocusOwner());
    }

    /**
     * Takes a fresh copy of every field on each call, so callers always see current input. Under
     * AGENT the password is sent as an empty string whatever the hidden field holds.
     */
    private Draft<SPEC, ACCOUNT> draft() {
        return new Draft<>(
                config,
                displayNameField.getText(),
                hostField.getText(),
                portField.getText(),
                usernameField.getText(),
                selectedAuthenticationMethod() == SshAuthenticationMethod.AGENT ? "" : new String(passwordField.getPassword()),
                remotePathField.getText(),
                extraTextField.getText(),
                booleanOptionCheckBox.isSelected(),
                selectedAuthenticationMethod(),
                privateKeyPathField.getText(),
                savingAvailable,
                snapshotSavedConnections(),
                selectedConnectionId()
        );
    }

    private String selectedConnectionId() {
        SavedConnectionOption<SPEC, ACCOUNT> selected = selectedOption();
        return selected == null || selected.connection() == null ? null : selected.connection().account().id();
    }

    @SuppressWarnings("unchecked")
    private SavedConnectionOption<SPEC, ACCOUNT> selectedOption() {
        // The combo model holds only SavedConnectionOption values, so the cast of the Object
        // selection is sound here.
        return (SavedConnectionOption<SPEC, ACCOUNT>) savedConnectionsComboBox.getSelectedItem();
    }

    /**
     * Skips the placeholder and returns an unmodifiable copy, so later model changes do not reach
     * a state built from it.
     */
    private List<SavedConnectionProfile<SPEC, ACCOUNT>> snapshotSavedConnections() {
        ArrayList<SavedConnectionProfile<SPEC, ACCOUNT>> savedConnections = new ArrayList<>();
        for (int i = 0; i < savedConnectionsModel.getSize(); i++) {
            SavedConnectionOption<SPEC, ACCOUNT> option = savedConnectionsModel.getElementAt(i);
            if (option.connection() != null) {
                savedConnections.add(option.connection());
            }
        }
        return List.copyOf(savedConnections);
    }

    private static <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> DialogState<SPEC, ACCOUNT> emptyState(
            Config<SPEC, ACCOUNT> config) {
        return emptyState(config, true);
    }

    private static <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> DialogState<SPEC, ACCOUNT> emptyState(
            Config<SPEC, ACCOUNT> config, boolean savingAvailable) {
        // Empty spec from the Config, no saved connections, no selected id and an empty display
        // name.
        return new DialogState<>(config.emptySpecSupplier().get(), savingAvailable, List.of(), null, "");
    }

    /**
     * Returns true when a failure was shown and false after clearing, so callers can stop on true.
     */
    private boolean revealValidationFailure(ValidationFailure validationFailure) {
        if (validationFailure == null) {
            clearValidationFeedback();
            return false;
        }
        showValidationFailure(validationFailure);
        return true;
    }

    /**
     * Outlines are cleared first, so at most one field is outlined at a time. Clearing also resets
     * the preferred size, so a hidden label does not keep the height of an old message.
     */
    private void showValidationFailure(ValidationFailure validationFailure) {
        clearFieldOutlines();
        if (validationFailure == null) {
            validationLabel.setText("");
            validationLabel.setVisible(false);
            validationLabel.setPreferredSize(null);
            revalidate();
            repaint();
            return;
        }

        validationLabel.setText(validationFailure.message());
        updateValidationLabelPreferredSize();
        validationLabel.setVisible(true);
        JComponent target = componentFor(validationFailure.target());
        if (target != null) {
            target.putClientProperty(OUTLINE_PROPERTY, ERROR_OUTLINE_VALUE);
            FocusSupport.requestFocus(target);
            // Selecting the whole password lets the user retype it without clearing it by hand
            // first.
            if (target instanceof JPasswordField passwordTarget) {
                passwordTarget.selectAll();
            }
        } else {
            // A failure without a field, such as the invalid connection message, still moves focus
            // to a useful component.
            FocusSupport.requestFocus(defaultFocusOwner());
        }
        revalidate();
        repaint();
    }

    /**
     * Sizes the message to the host field's width, or its preferred width before the first layout.
     * Setting a very tall size of that width lets the text area compute its wrapped height, which
     * is then pinned as the preferred height. For example, at 240 pixels wide a message wrapping
     * to two lines gets a preferred size of 240 by two line heights.
     */
    private void updateValidationLabelPreferredSize() {
        int width = hostField.getWidth();
        if (width <= 0) {
            width = hostField.getPreferredSize().width;
        }
        // With no usable width, the text area falls back to its own unwrapped preferred size.
        if (width <= 0) {
            validationLabel.setPreferredSize(null);
            return;
        }
        validationLabel.setSize(new Dimension(width, Short.MAX_VALUE));
        Dimension preferredSize = validationLabel.getPreferredSize();
        validationLabel.setPreferredSize(new Dimension(width, preferredSize.height));
    }

    /**
     * Covers each component that componentFor can return, so no outline survives a new failure or
     * a clear.
     */
    private void clearFieldOutlines() {
        displayNameField.putClientProperty(OUTLINE_PROPERTY, null);
        hostField.putClientProperty(OUTLINE_PROPERTY, null);
        portField.putClientProperty(OUTLINE_PROPERTY, null);
        usernameField.putClientProperty(OUTLINE_PROPERTY, null);
        passwordField.putClientProperty(OUTLINE_PROPERTY, null);
        remotePathField.putClientProperty(OUTLINE_PROPERTY, null);
        extraTextField.putClientProperty(OUTLINE_PROPERTY, null);
        booleanOptionCheckBox.putClientProperty(OUTLINE_PROPERTY, null);
        authenticationMethodComboBox.putClientProperty(OUTLINE_PROPERTY, null);
        privateKeyPathField.putClientProperty(OUTLINE_PROPERTY, null);
    }

    /**
     * A null target maps to no component, which the caller treats as focus on the default owner.
     */
    private JComponent componentFor(ValidationTarget target) {
        if (target == null) {
            return null;
        }
        return switch (target) {
            case DISPLAY_NAME -> displayNameField;
            case HOST -> hostField;
            case PORT -> portField;
            case USERNAME -> usernameField;
            case PASSWORD -> passwordField;
            case PATH -> remotePathField;
            case EXTRA_TEXT -> extraTextField;
            case BOOLEAN_OPTION -> booleanOptionCheckBox;
            case AUTHENTICATION_METHOD -> authenticationMethodComboBox;
            case PRIVATE_KEY_PATH -> privateKeyPathField;
        };
    }

    /**
     * Tries the UIManager keys in order and uses the first color found; UiStateColors supplies the
     * color when none is set.
     */
    private static Color resolveValidationColor() {
        Color uiColor = firstColor("Component.error.focusedBorderColor", "Component.error.borderColor", "Actions.Red");
        return uiColor != null ? uiColor : UiStateColors.validationErrorText();
    }

    private static Color firstColor(String... keys) {
        for (String key : keys) {
            Color color = UIManager.getColor(key);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    private static String authenticationMethodLabel(SshAuthenticationMethod method) {
        // The switch covers every enum constant, so each method gets a translated label.
        String key = switch (method) {
            case PUBLIC_KEY -> "dialog.ssh_auth_method_public_key";
            case AGENT -> "dialog.ssh_auth_method_agent";
            case KEYBOARD_INTERACTIVE -> "dialog.ssh_auth_method_keyboard_interactive";
            case PASSWORD -> "dialog.ssh_auth_method_password";
        };
        return I18n.tr(key);
    }

    /**
     * The String keys are message keys passed to I18n.tr. Optional features are switched off by
     * null: authentication rows by a null authenticationMethodResolver, the extra text and
     * checkbox rows by null keys, and the username check by a null usernameRequiredKey.
     */
    record Config<SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>>(
            String titleKey,
            String savedAccountKey,
            String newAccountKey,
            String accountNameKey,
            String hostKey,
            String portKey,
            String usernameKey,
            String passwordKey,
            String pathKey,
            String secureStorageUnavailableKey,
            String invalidConnectionKey,
            String accountNameRequiredKey,
            String hostRequiredKey,
            String usernameRequiredKey,
            String portInvalidKey,
            int defaultPort,
            Supplier<SPEC> emptySpecSupplier,
            SpecFactory<SPEC> specFactory,
            BiPredicate<SPEC, SPEC> sameAccount,
            Function<SPEC, ValidationFailure> additionalValidation,
            Function<SPEC, String> hostFieldTextFormatter,
            ToIntFunction<SPEC> defaultPortResolver,
            boolean pathVisible,
            String authenticationMethodKey,
            String privateKeyPathKey,
            String passphraseKey,
            String privateKeyPathRequiredKey,
            String keyboardInteractiveInitialResponseKey,
            Function<SPEC, SshAuthenticationMethod> authenticationMethodResolver,
            Function<SPEC, String> privateKeyPathResolver,
            AuthenticationSpecFactory<SPEC> authenticationSpecFactory,
            String extraTextKey,
            Function<SPEC, String> extraTextResolver,
            String booleanOptionKey,
            Function<SPEC, Boolean> booleanOptionResolver,
            OptionSpecFactory<SPEC> optionSpecFactory
    ) {
        // Shortest form: the host comes from spec.host(), the default port is the constant
        // defaultPort, the path row is shown, and authentication, extra text and the checkbox are
        // all off.
        Config(String titleKey, String savedAccountKey, String newAccountKey, String accountNameKey,
               String hostKey, String portKey, String usernameKey, String passwordKey, String pathKey,
               String secureStorageUnavailableKey, String invalidConnectionKey,
               String accountNameRequiredKey, String hostRequiredKey, String usernameRequiredKey,
               String portInvalidKey,
               int defaultPort, Supplier<SPEC> emptySpecSupplier, SpecFactory<SPEC> specFactory,
               BiPredicate<SPEC, SPEC> sameAccount, Function<SPEC, ValidationFailure> additionalValidation) {
            this(titleKey, savedAccountKey, newAccountKey, accountNameKey, hostKey, portKey, usernameKey,
                    passwordKey, pathKey, secureStorageUnavailableKey, invalidConnectionKey, accountNameRequiredKey,
                    hostRequiredKey, usernameRequiredKey, portInvalidKey, defaultPort, emptySpecSupplier, specFactory,
                    sameAccount, additionalValidation, spec -> spec == null ? "" : spec.host(), spec -> defaultPort,
                    true, null, null, null, null, null, null, null, null, null,
                    null, null, null, null);
        }

        // Like the shortest form, but with a custom host text formatter and per-spec default port.
        Config(String titleKey, String savedAccountKey, String newAccountKey, String accountNameKey,
               String hostKey, String portKey, String usernameKey, String passwordKey, String pathKey,
               String secureStorageUnavailableKey, String invalidConnectionKey,
               String accountNameRequiredKey, String hostRequiredKey, String usernameRequiredKey,
               String portInvalidKey,
               int defaultPort, Supplier<SPEC> emptySpecSupplier, SpecFactory<SPEC> specFactory,
               BiPredicate<SPEC, SPEC> sameAccount, Function<SPEC, ValidationFailure> additionalValidation,
               Function<SPEC, String> hostFieldTextFormatter, ToIntFunction<SPEC> defaultPortResolver) {
            this(titleKey, savedAccountKey, newAccountKey, accountNameKey, hostKey, portKey, usernameKey,
                    passwordKey, pathKey, secureStorageUnavailableKey, invalidConnectionKey, accountNameRequiredKey,
                    hostRequiredKey, usernameRequiredKey, portInvalidKey, defaultPort, emptySpecSupplier, specFactory,
                    sameAccount, additionalValidation, hostFieldTextFormatter, defaultPortResolver,
                    true, null, null, null, null, null, null, null, null, null,
                    null, null, null, null);
        }

        // Like the shortest form, but lets the caller hide the remote path row.
        Config(String titleKey, String savedAccountKey, String newAccountKey, String accountNameKey,
               String hostKey, String portKey, String usernameKey, String passwordKey, String pathKey,
               String secureStorageUnavailableKey, String invalidConnectionKey,
               String accountNameRequiredKey, String hostRequiredKey, String usernameRequiredKey,
               String portInvalidKey,
               int defaultPort, Supplier<SPEC> emptySpecSupplier, SpecFactory<SPEC> specFactory,
               BiPredicate<SPEC, SPEC> sameAccount, Function<SPEC, ValidationFailure> additionalValidation,
               boolean pathVisible) {
            this(titleKey, savedAccountKey, newAccountKey, accountNameKey, hostKey, portKey, usernameKey,
                    passwordKey, pathKey, secureStorageUnavailableKey, invalidConnectionKey, accountNameRequiredKey,
                    hostRequiredKey, usernameRequiredKey, portInvalidKey, defaultPort, emptySpecSupplier, specFactory,
                    sameAccount, additionalValidation, spec -> spec == null ? "" : spec.host(), spec -> defaultPort,
                    pathVisible, null, null, null, null, null, null, null, null, null,
                    null, null, null, null);
        }

        // Keyed on the resolver rather than the label key, so a Config with a resolver but a null
        // label key still gets the row.
        boolean authenticationVisible() {
            return authenticationMethodResolver != null;
        }

        boolean extraTextVisible() {
            return extraTextKey != null;
        }

        boolean booleanOptionVisible() {
            return booleanOptionKey != null;
        }
    }

    /**
     * Builds the base spec from the plain fields; port is null when the port text was blank.
     */
    interface SpecFactory<SPEC extends RemoteConnectionSpec> {
        SPEC create(String host, Integer port, String username, String password, String remotePath);
    }

    /**
     * Builds a spec from an existing one plus the authentication choice; called only when
     * authentication is visible.
     */
    interface AuthenticationSpecFactory<SPEC extends RemoteConnectionSpec> {
        SPEC create(SPEC baseSpec, SshAuthenticationMethod authenticationMethod, String privateKeyPath);
    }

    /**
     * Builds a spec from an existing one plus the extra text and checkbox value.
     */
    interface OptionSpecFactory<SPEC extends RemoteConnectionSpec> {
        SPEC create(SPEC baseSpec, String extraText, boolean booleanOption);
    }

    public record DialogState<SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>>(
            SPEC spec,
            boolean savingAvailable,
            List<SavedConnectionProfile<SPEC, ACCOUNT>> savedConnections,
            String selectedConnectionId,
            String displayName
    ) {
        public DialogState {
            // Normalizes on construction: the saved list becomes an unmodifiable copy, never null,
            // and the display name is never null.
            savedConnections = savedConnections == null ? List.of() : List.copyOf(savedConnections);
            displayName = displayName == null ? "" : displayName;
        }
    }

    public record SavedConnectionProfile<SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>>(
            ACCOUNT account,
            SPEC spec
    ) {
        /**
         * Delegates to the account, so the combo text follows the account's own display label.
         */
        String label() {
            return account.displayLabel();
        }
    }

    /**
     * A null connection marks the placeholder entry. toString supplies the text the combo's
     * default renderer shows.
     */
    private record SavedConnectionOption<SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>>(
            String label,
            SavedConnectionProfile<SPEC, ACCOUNT> connection
    ) {
        static <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> SavedConnectionOption<SPEC, ACCOUNT> newConnection(
                String key) {
            return new SavedConnectionOption<>(I18n.tr(key), null);
        }

        static <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> SavedConnectionOption<SPEC, ACCOUNT> saved(
                SavedConnectionProfile<SPEC, ACCOUNT> connection) {
            return new SavedConnectionOption<>(connection.label(), connection);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Names the field a validation failure refers to; componentFor maps each constant to its
     * component.
     */
    enum ValidationTarget {
        DISPLAY_NAME,
        HOST,
        PORT,
        USERNAME,
        PASSWORD,
        PATH,
        EXTRA_TEXT,
        BOOLEAN_OPTION,
        AUTHENTICATION_METHOD,
        PRIVATE_KEY_PATH
    }

    /**
     * A null target means the failure is not tied to any one field.
     */
    record ValidationFailure(String message, ValidationTarget target) {
    }

    /**
     * Immutable snapshot of the form's inputs, with port kept as raw text so validation can report
     * bad input instead of failing to parse.
     */
    private record Draft<SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>>(
            Config<SPEC, ACCOUNT> config,
            String displayName,
            String host,
            String portText,
            String username,
            String password,
            String remotePath,
            String extraText,
            boolean booleanOption,
            SshAuthenticationMethod authenticationMethod,
            String privateKeyPath,
            boolean savingAvailable,
            List<SavedConnectionProfile<SPEC, ACCOUNT>> savedConnections,
            String selectedConnectionId
    ) {
        /**
         * Builds a Draft from a state without a panel, using the same Config resolvers; with a
         * null spec the fields are empty, the path is "/" and the method is PASSWORD.
         */
        static <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> Draft<SPEC, ACCOUNT> from(
                DialogState<SPEC, ACCOUNT> state,
                Config<SPEC, ACCOUNT> config
        ) {
            DialogState<SPEC, ACCOUNT> effectiveState = state == null ? RemoteConnectionPanel.emptyState(config) : state;
            return new Draft<>(
                    config,
                    effectiveState.displayName(),
                    effectiveState.spec() == null ? "" : effectiveState.spec().host(),
                    effectiveState.spec() == null || effectiveState.spec().port() == null
                            ? ""
                            : String.valueOf(effectiveState.spec().port()),
                    effectiveState.spec() == null ? "" : effectiveState.spec().username(),
                    effectiveState.spec() == null ? "" : effectiveState.spec().password(),
                    effectiveState.spec() == null ? "/" : effectiveState.spec().remotePath(),
                    config.extraTextResolver() == null || effectiveState.spec() == null
                            ? ""
                            : config.extraTextResolver().apply(effectiveState.spec()),
                    config.booleanOptionResolver() != null && effectiveState.spec() != null
                            && Boolean.TRUE.equals(config.booleanOptionResolver().apply(effectiveState.spec())),
                    config.authenticationMethodResolver() == null || effectiveState.spec() == null
                            ? SshAuthenticationMethod.PASSWORD
                            : config.authenticationMethodResolver().apply(effectiveState.spec()),
                    config.privateKeyPathResolver() == null || effectiveState.spec() == null
                            ? ""
                            : config.privateKeyPathResolver().apply(effectiveState.spec()),
                    effectiveState.savingAvailable(),
                    effectiveState.savedConnections(),
                    effectiveState.selectedConnectionId()
            );
        }

        ValidationFailure validate() {
            return validateConnectionFields();
        }

        ValidationFailure validateForSaving() {
            // The display name is checked before any connection field, so a blank name is reported
            // first.
            if (displayName == null || displayName.trim().isBlank()) {
                return new ValidationFailure(I18n.tr(config.accountNameRequiredKey()), ValidationTarget.DISPLAY_NAME);
            }
            return validateConnectionFields();
        }

        /**
         * Checks run in a fixed order and the first failure wins: host, username (only when a
         * username key is set), key path (only for PUBLIC_KEY with authentication shown), port,
         * the Config's extra check on the built spec, then a null URI. A blank port is allowed and
         * becomes null; " 8080 " parses to 8080, while "70000" or "abc" fails on PORT.
         */
        private ValidationFailure validateConnectionFields() {
            if (host == null || host.trim().isBlank()) {
                return new ValidationFailure(I18n.tr(config.hostRequiredKey()), ValidationTarget.HOST);
            }
            if (config.usernameRequiredKey() != null && (username == null || username.trim().isBlank())) {
                return new ValidationFailure(I18n.tr(config.usernameRequiredKey()), ValidationTarget.USERNAME);
            }
            if (config.authenticationVisible()
                    && authenticationMethod == SshAuthenticationMethod.PUBLIC_KEY
                    && (privateKeyPath == null || privateKeyPath.trim().isBlank())) {
                return new ValidationFailure(I18n.tr(config.privateKeyPathRequiredKey()),
                        ValidationTarget.PRIVATE_KEY_PATH);
            }
            Integer parsedPort = null;
            if (portText != null && !portText.isBlank()) {
                try {
                    parsedPort = Integer.parseInt(portText.trim());
                    if (parsedPort < 1 || parsedPort > 65535) {
                        return new ValidationFailure(I18n.tr(config.portInvalidKey()), ValidationTarget.PORT);
                    }
                } catch (NumberFormatException ex) {
                    return new ValidationFailure(I18n.tr(config.portInvalidKey()), ValidationTarget.PORT);
                }
            }
            // The port is proven valid before this call, so buildSpec never gets an out-of-range
            // value here.
            SPEC spec = buildSpec(parsedPort);
            if (config.additionalValidation() != null) {
                ValidationFailure validationFailure = config.additionalValidation().apply(spec);
                if (validationFailure != null) {
                    return validationFailure;
                }
            }
            // A spec that cannot form a URI is reported with a generic message and no target
            // field.
            if (spec.toUri() == null) {
                return new ValidationFailure(I18n.tr(config.invalidConnectionKey()), null);
            }
            return null;
        }

        /**
         * Parses without catching, so non-numeric port text throws NumberFormatException; callers
         * should validate first.
         */
        SPEC toSpec() {
            Integer port = null;
            if (portText != null && !portText.isBlank()) {
                port = Integer.parseInt(portText.trim());
            }
            return buildSpec(port);
        }

        /**
         * Layers the spec in up to three steps: the base from SpecFactory, then authentication
         * when shown and a factory exists, then options when an option factory exists. A null
         * method is passed on as PASSWORD.
         */
        private SPEC buildSpec(Integer port) {
            SPEC spec = config.specFactory().create(
                    host,
                    port,
                    username,
                    password,
                    remotePath
            );
            if (config.authenticationVisible() && config.authenticationSpecFactory() != null) {
                spec = config.authenticationSpecFactory()
                        .create(spec,
                                authenticationMethod == null ? SshAuthenticationMethod.PASSWORD : authenticationMethod,
                                privateKeyPath);
            }
            if (config.optionSpecFactory() != null) {
                spec = config.optionSpecFactory().create(spec, extraText, booleanOption);
            }
            return spec;
        }

        DialogState<SPEC, ACCOUNT> toState() {
            return new DialogState<>(toSpec(), savingAvailable, savedConnections, selectedConnectionId, displayName);
        }

        DialogState<SPEC, ACCOUNT> toSavedState() {
            // Builds the same state as toState; it is the entry used for the saver callback.
            return new DialogState<>(toSpec(), savingAvailable, savedConnections, selectedConnectionId, displayName);
        }

        /**
         * When validation fails, the spec is built with no port instead of parsing the port text,
         * so it cannot throw on bad port input.
         */
        DialogState<SPEC, ACCOUNT> toStateOrDefault() {
            return validate() == null
                    ? toState()
                    : new DialogState<>(buildSpec(null), savingAvailable, savedConnections, selectedConnectionId, displayName);
        }
    }

    private void installStateChangeListeners() {
        // One listener is shared by all eight text fields; edits made during a state application
        // are ignored.
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                handleFieldEdited();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                handleFieldEdited();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                handleFieldEdited();
            }

            private void handleFieldEdited() {
                if (applyingState) {
                    return;
                }
                clearValidationFeedback();
                notifyStateChanged();
            }
        };
        displayNameField.getDocument().addDocumentListener(listener);
        hostField.getDocument().addDocumentListener(listener);
        portField.getDocument().addDocumentListener(listener);
        usernameField.getDocument().addDocumentListener(listener);
        passwordField.getDocument().addDocumentListener(listener);
        remotePathField.getDocument().addDocumentListener(listener);
        extraTextField.getDocument().addDocumentListener(listener);
        privateKeyPathField.getDocument().addDocumentListener(listener);
        booleanOptionCheckBox.addActionListener(event -> {
            if (applyingState) {
                return;
            }
            clearValidationFeedback();
            notifyStateChanged();
        });
        // Visibility is refreshed before the applyingState check, so the password and key path
        // rows follow even a programmatic method change.
        authenticationMethodComboBox.addActionListener(event -> {
            updateAuthenticationFields();
            if (applyingState) {
                return;
            }
            clearValidationFeedback();
            notifyStateChanged();
        });
    }

    private void notifyStateChanged() {
        // Refreshes the saved connection combo's enabled state before the owner's listener runs.
        updateSavedConnectionActions();
        stateChangeListener.run();
    }
}
