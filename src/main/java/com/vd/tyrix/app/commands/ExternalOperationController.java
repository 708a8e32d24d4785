/*
 * Runs user-defined external programs against the entries shown in the file panels. Settings
 * become one action per definition. Executing an action first takes a snapshot of the panels and
 * checks the definition against the active panel's target items. It then resolves its ${...}
 * placeholders into a program, argument list and working directory, exporting non-local entries to
 * temporary files where a real path is needed. A single command is started and not waited for;
 * otherwise the commands run one after another on a SwingWorker tracked by the activity job
 * manager, which captures exit codes and output for a report. Each PreparedCommand owns its
 * temporary exports, which are closed on failure, cancellation or completion, or released after a
 * delay when the process is only launched.
 */
package com.vd.tyrix.app.commands;

import com.vd.txvault.TxVaultSecurityMode;
import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.features.FeatureGate;
import com.vd.tyrix.app.features.FeatureGuard;
import com.vd.tyrix.app.features.FeatureId;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationFailureClassifier;
import com.vd.tyrix.operations.TemporaryEntryExporter;
import com.vd.tyrix.operations.TemporaryEntryExporter.ExportedPath;
import com.vd.tyrix.platform.MacApplicationBundleResolver;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.settings.model.ExternalOperationDefinition;
import com.vd.tyrix.settings.model.ExternalOperationPreviewPolicy;
import com.vd.tyrix.settings.model.ExternalOperationRunMode;
import com.vd.tyrix.settings.model.ExternalOperationSettings;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.EntryProviders;

import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Instances hold no per-run state: the only mutable field is the action list, and every
 * preparation builds its own contexts, so the same controller serves any number of concurrent or
 * repeated executions.
 */
public final class ExternalOperationController {
    /**
     * Group 1 is everything between "${" and the first "}", and it needs at least one character.
     * So "${}" is left as literal text, while "a${activeDir}b" yields the token "activeDir".
     * Tokens are trimmed by the callers before they are looked up.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");
    /**
     * The cap applies separately to stdout and to stderr, so each stream keeps at most 262144
     * bytes. Bytes past the cap are still read, to keep the pipe drained, but they are dropped and
     * the result is flagged as truncated.
     */
    private static final int OUTPUT_CAPTURE_LIMIT_BYTES = 256 * 1024;
    /**
     * A launch-only process is never waited for, so its exports cannot be closed when it ends.
     * They are handed to the exporter with this delay instead, leaving the program time to open
     * its input files.
     */
    private static final Duration DETACHED_EXPORT_CLEANUP_DELAY = Duration.ofMinutes(10);
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HHmmss");

    private final Component parent;
    /**
     * Every panel supplier is read again on each snapshot, so each preparation sees the panels as
     * they are at that moment rather than when the controller was built.
     */
    private final Supplier<FilePanel> activePanelSupplier;
    private final Supplier<FilePanel> passivePanelSupplier;
    private final Supplier<FilePanel> leftPanelSupplier;
    private final Supplier<FilePanel> rightPanelSupplier;
    private final ActivityJobManager activityJobManager;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    private final FeatureGate featureGate;
    private final FeatureGuard featureGuard;
    private final TemporaryEntryExporter temporaryEntryExporter = new TemporaryEntryExporter();

    /**
     * The whole list is replaced on each applySettings call, never changed in place. Readers on
     * any thread therefore see either the old list or the new one. The list is unmodifiable
     * because Stream.toList returns an unmodifiable list.
     */
    private volatile List<ExternalOperationAction> actions = List.of();

    /**
     * Convenience form with no feature restriction and no license registration action.
     */
    public ExternalOperationController(Component parent,
                                       Supplier<FilePanel> activePanelSupplier,
                                       Supplier<FilePanel> passivePanelSupplier,
                                       Supplier<FilePanel> leftPanelSupplier,
                                       Supplier<FilePanel> rightPanelSupplier,
                                       ActivityJobManager activityJobManager,
                                       AppDialogService dialogService,
                                       Consumer<String> statusSink) {
        this(parent, activePanelSupplier, passivePanelSupplier, leftPanelSupplier, rightPanelSupplier,
                activityJobManager, dialogService, statusSink, FeatureGate.unrestricted(), null);
    }

    public ExternalOperationController(Component parent,
                                       Supplier<FilePanel> activePanelSupplier,
                                       Supplier<FilePanel> passivePanelSupplier,
                                       Supplier<FilePanel> leftPanelSupplier,
                                       Supplier<FilePanel> rightPanelSupplier,
                                       ActivityJobManager activityJobManager,
                                       AppDialogService dialogService,
                                       Consumer<String> statusSink,
                                       FeatureGate featureGate,
                                       Runnable licenseRegistrationAction) {
        // Each null collaborator is replaced by an empty or default one: suppliers that yield
        // null, a status sink that discards its text, a fresh job manager and dialog service, and
        // an unrestricted gate. The rest of the class can then call them without null checks.
        this.parent = parent;
        this.activePanelSupplier = activePanelSupplier == null ? () -> null : activePanelSupplier;
        this.passivePanelSupplier = passivePanelSupplier == null ? () -> null : passivePanelSupplier;
        this.leftPanelSupplier = leftPanelSupplier == null ? () -> null : leftPanelSupplier;
        this.rightPanelSupplier = rightPanelSupplier == null ? () -> null : rightPanelSupplier;
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
        this.featureGate = featureGate == null ? FeatureGate.unrestricted() : featureGate;
        // The guard is built from the gate after its null default is applied, so execute and
        // integrationFeatureAvailable consult the same gate.
        this.featureGuard = new FeatureGuard(this.featureGate, parent, this.dialogService, licenseRegistrationAction);
    }

    /**
     * A null settings object falls back to the defaults, and null definitions are dropped. Each
     * remaining definition becomes an action bound to this controller, in settings order. The
     * availability of the new actions is refreshed at once, after the list has been published.
     */
    public void applySettings(ExternalOperationSettings settings) {
        ExternalOperationSettings effective = settings == null ? ExternalOperationSettings.defaults() : settings;
        this.actions = effective.operations().stream()
                .filter(Objects::nonNull)
                .map(definition -> new ExternalOperationAction(definition, this))
                .toList();
        refreshAvailability();
    }

    /**
     * Each of the three menu views filters the current list on every call, so menus built after
     * applySettings reflect the new definitions.
     */
    public List<Action> mainMenuActions() {
        return actions.stream()
                .filter(action -> action.definition().showInMainMenu())
                .map(action -> (Action) action)
                .toList();
    }

    public List<Action> contextMenuActions() {
        return actions.stream()
                .filter(action -> action.definition().showInContextMenu())
                .map(action -> (Action) action)
                .toList();
    }

    /**
     * Selects actions by whether they carry an accelerator key, not by any definition flag.
     */
    public List<Action> shortcutActions() {
        return actions.stream()
                .filter(action -> action.getValue(Action.ACCELERATOR_KEY) != null)
                .map(action -> (Action) action)
                .toList();
    }

    public void refreshAvailability() {
        actions.forEach(ExternalOperationAction::refreshAvailability);
    }

    /**
     * A dry run of prepare with prompts disabled. No dialog is shown, no entry is exported, prompt
     * placeholders resolve to "" and non-local entries resolve to their display paths. READY here
     * therefore does not guarantee that execute will succeed, since a prompt, an export or a
     * warning can still cancel or fail it.
     */
    boolean canExecute(ExternalOperationDefinition definition) {
        if (!integrationFeatureAvailable()) {
            return false;
        }
        return prepare(definition, false).state() == PreparationState.READY;
    }

    /**
     * Order matters. The feature guard comes first, then a full preparation with prompts and
     * exports, then the optional preview, then the launch. Every exit that does not hand the
     * operation to run or launchOnly closes its exports first.
     */
    void execute(ExternalOperationDefinition definition) {
        if (!featureGuard.require(FeatureId.INTEGRATIONS)) {
            return;
        }
        PreparationResult prepared = prepare(definition, true);
        if (prepared.state() == PreparationState.CANCELLED) {
            // Cancelled and invalid results carry no operation, so closeNow does nothing here;
            // prepareCommand has already closed the exports of any command left unfinished.
            prepared.closeNow();
            return;
        }
        if (prepared.state() != PreparationState.READY || prepared.operation() == null) {
            prepared.closeNow();
            showPreparationError(prepared);
            return;
        }
        PreparedOperation operation = prepared.operation();
        if (operation.definition().previewPolicy() == ExternalOperationPreviewPolicy.PREVIEW && !confirmPreview(operation)) {
            operation.closeNow();
            return;
        }
        // Per-entry mode, more than one command, or the activity-center flag sends the operation
        // through a tracked job that waits for exit codes. Otherwise the single command is started
        // and forgotten.
        if (operation.requiresActivityCenter()) {
            run(operation);
        } else {
            launchOnly(operation);
        }
    }

    boolean integrationFeatureAvailable() {
        return featureGate.canUse(FeatureId.INTEGRATIONS);
    }

    /**
     * Export failures carry a multi-line report, which goes into a scrollable dialog. Simple
     * validation errors have no report and use a plain message box.
     */
    private void showPreparationError(PreparationResult prepared) {
        if (prepared == null) {
            return;
        }
        if (prepared.reportText().isBlank()) {
            dialogService.showMessage(
                    parent,
                    prepared.message(),
                    I18n.tr("dialog.external_operation_error"),
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        dialogService.showScrollableText(
                parent,
                prepared.reportText(),
                I18n.tr("dialog.external_operation_error"),
                JOptionPane.ERROR_MESSAGE,
                null
        );
    }

    /**
     * Cheap static checks on the definition run first. Then come the panel snapshot, the selection
     * condition and the placeholder check, all before anything is prompted or exported. Only after
     * every check passes are commands built, and exceptions thrown while building them are mapped
     * to CANCELLED or INVALID.
     */
    private PreparationResult prepare(ExternalOperationDefinition definition, boolean allowPrompts) {
        if (definition == null) {
            return PreparationResult.invalid(I18n.tr("dialog.external_operation_invalid_definition"));
        }
        if (definition.name().isBlank()) {
            return PreparationResult.invalid(I18n.tr("dialog.external_operation_invalid_name"));
        }
        if (definition.program().isBlank()) {
            return PreparationResult.invalid(I18n.tr("dialog.external_operation_invalid_program"));
        }
        if (definition.contexts().isEmpty()) {
            return PreparationResult.invalid(I18n.tr("dialog.external_operation_invalid_contexts"));
        }

        // One snapshot serves every command of the operation, so a selection change while a prompt
        // is open does not alter later commands.
        InvocationContext context = snapshot();
        if (context.activePanel() == null) {
            return PreparationResult.invalid(I18n.tr("dialog.external_operation_unavailable"));
        }
        String conditionError = validateCondition(definition, context.targetItems());
        if (conditionError != null) {
            return PreparationResult.invalid(conditionError);
        }
        String placeholderError = validatePlaceholders(definition);
        if (placeholderError != null) {
            return PreparationResult.invalid(placeholderError);
        }

        // One map is shared by all commands of the operation, so each prompt label is asked once.
        // For example, a per-entry run over three files with ${prompt:Quality} shows a single
        // dialog and reuses its answer. When prompts are off, the immutable empty map is never
        // written, because resolvePlaceholder returns "" before it reaches computeIfAbsent.
        Map<String, String> promptValues = allowPrompts ? new LinkedHashMap<>() : Map.of();
        try {
            List<PreparedCommand> commands = definition.runMode() == ExternalOperationRunMode.PER_ENTRY
                    ? preparePerEntry(definition, context, promptValues, allowPrompts)
                    : List.of(prepareOnce(definition, context, promptValues, allowPrompts));
            return PreparationResult.ready(new PreparedOperation(definition, context, commands));
        } catch (PromptCancelledException cancelledException) {
            return PreparationResult.cancelled();
        } catch (PreparationFailedException failedException) {
            // Only failures that carry a report, such as export failures, get the long report; the
            // others show just their message.
            return PreparationResult.invalid(
                    failedException.getMessage(),
                    failedException.reportText().isBlank() ? "" : preparationFailureReport(definition, failedException)
            );
        }
    }

    /**
     * Builds one command per target item of the active panel, in panel order, with a counter
     * starting at 1. It works only for the per-entry run mode.
     */
    private List<PreparedCommand> preparePerEntry(ExternalOperationDefinition definition,
                                                  InvocationContext context,
                                                  Map<String, String> promptValues,
                                                  boolean allowPrompts) {
        List<PreparedCommand> commands = new ArrayList<>();
        int counter = 1;
        try {
            for (FileItem item : context.targetItems()) {
                commands.add(prepareCommand(definition, context, item, promptValues, allowPrompts, counter++));
            }
        } catch (RuntimeException ex) {
            // A later entry that fails or is cancelled leaves the earlier commands unowned, so
            // their exports are closed here.
            commands.forEach(PreparedCommand::closeNow);
            throw ex;
        }
        return List.copyOf(commands);
    }

    private PreparedCommand prepareOnce(ExternalOperationDefinition definition,
                                        InvocationContext context,
                                        Map<String, String> promptValues,
                                        boolean allowPrompts) {
        return prepareCommand(definition, context, null, promptValues, allowPrompts, 1);
    }

    /**
     * The output path is resolved before anything else, because the program, arguments and working
     * directory can reference ${outputPath} through the template context. The template context
     * keeps a reference to the exports list, so pathForItem adds each new export to it as it
     * happens.
     */
    private PreparedCommand prepareCommand(ExternalOperationDefinition definition,
                                           InvocationContext context,
                                           FileItem inputItem,
                                           Map<String, String> promptValues,
                                           boolean allowPrompts,
                                           int counter) {
        // Temporary exports made while resolving this command's placeholders. The PreparedCommand
        // built below owns them; until then any failure closes them.
        List<ExportedPath> exports = new ArrayList<>();
        try {
            CommandTemplateContext templateContext = new CommandTemplateContext(
                    context,
                    inputItem,
                    promptValues,
                    allowPrompts,
                    exports,
                    counter,
                    null
            );
            String outputPath = resolveOutputPath(definition, templateContext);
            templateContext = templateContext.withOutputPath(outputPath);
            String program = resolveScalarTemplate(definition.program(), templateContext);
            // A null program means some placeholder had no value; a blank one means the template
            // resolved to nothing. Both reject the command.
            if (program == null || program.isBlank()) {
                throw new PreparationFailedException(I18n.tr("dialog.external_operation_invalid_program"));
            }
            List<String> arguments = new ArrayList<>();
            for (String template : definition.arguments()) {
                if (template == null) {
                    continue;
                }
                // Only an argument that is exactly ${selectedPaths}, ignoring surrounding
                // whitespace, expands to one argument per target item. For example, three selected
                // files give three arguments, and an empty selection gives none.
                // validatePlaceholders already rejects the token anywhere else in an argument.
                if ("${selectedPaths}".equals(template.strip())) {
                    arguments.addAll(resolveSelectedPaths(templateContext));
                    continue;
                }
                String resolved = resolveScalarTemplate(template, templateContext);
                // A null result means some placeholder had no value.
                if (resolved == null) {
                    throw new PreparationFailedException(I18n.tr("dialog.external_operation_unavailable"));
                }
                arguments.add(resolved);
            }
            // With a blank template the process inherits the JVM's working directory. A template
            // that resolves to blank also leaves it unset, while an unresolved placeholder fails
            // the command.
            Path workingDirectory = null;
            if (!definition.workingDirectoryTemplate().isBlank()) {
                String resolved = resolveScalarTemplate(definition.workingDirectoryTemplate(), templateContext);
                if (resolved == null) {
                    throw new PreparationFailedException(I18n.tr("dialog.external_operation_unavailable"));
                }
                if (!resolved.isBlank()) {
                    workingDirectory = Path.of(resolved);
                }
            }
            // Normalization runs on the resolved program, so a placeholder that expands to an
            // application bundle is handled the same way as a literal one.
            PreparedLaunch launch = normalizeCommandForExecution(program, arguments);
            return new PreparedCommand(
                    definition,
                    context,
                    inputItem,
                    launch.program(),
                    launch.arguments(),
                    workingDirectory,
                    List.copyOf(exports),
                    outputPath
            );
        } catch (RuntimeException ex) {
            // A failure or a cancelled prompt leaves these exports with no owner.
            closeExports(exports);
            throw ex;
        }
    }

    private InvocationContext snapshot() {
        FilePanel activePanel = activePanelSupplier.get();
        FilePanel passivePanel = passivePanelSupplier.get();
        FilePanel leftPanel = leftPanelSupplier.get();
        FilePanel rightPanel = rightPanelSupplier.get();
        return new InvocationContext(
                activePanel,
                passivePanel,
                leftPanel,
                rightPanel,
                panelEntryTarget(activePanel),
                panelEntryTarget(passivePanel),
                panelEntryTarget(leftPanel),
                panelEntryTarget(rightPanel)
        );
    }

    /**
     * A missing panel gives an empty target. The explicit selection count comes from the panel's
     * selected keys, separately from its operation target items, so singlePanelItem can tell a
     * real selection from the item under the cursor.
     */
    private static PanelEntryTarget panelEntryTarget(FilePanel panel) {
        if (panel == null) {
            return PanelEntryTarget.empty();
        }
        List<FileItem> targetItems = panel.getOperationTargetItems();
        List<String> explicitSelection = panel.getSelectedStableKeys();
        return new PanelEntryTarget(
                targetItems == null ? List.of() : targetItems,
                panel.currentOperationTargetItem(),
                explicitSelection == null ? 0 : explicitSelection.size()
        );
    }

    /**
     * Returns the first failed rule as a message, or null when all pass. A maximum of 0 means no
     * upper limit. Directories are exempt from the extension filter. The item's extension is
     * lower-cased before the lookup, so the extension set matches only its lower-case entries.
     * Example: with minSelectionCount 1 and nothing selected, count 0 is below 1 and the minimum
     * message is returned.
     */
    private String validateCondition(ExternalOperationDefinition definition, List<FileItem> items) {
        int count = items == null ? 0 : items.size();
        if (count < definition.minSelectionCount()) {
            return I18n.tr("dialog.external_operation_condition_min_selection", definition.minSelectionCount());
        }
        if (definition.maxSelectionCount() > 0 && count > definition.maxSelectionCount()) {
            return I18n.tr("dialog.external_operation_condition_max_selection", definition.maxSelectionCount());
        }
        for (FileItem item : items == null ? List.<FileItem>of() : items) {
            if (item == null) {
                continue;
            }
            if (item.directory() && !definition.allowDirectories()) {
                return I18n.tr("dialog.external_operation_condition_no_directories");
            }
            if (!item.directory() && !definition.allowFiles()) {
                return I18n.tr("dialog.external_operation_condition_no_files");
            }
            if (!item.directory()
                    && !definition.extensions().isEmpty()
                    && !definition.extensions().contains(item.extension().toLowerCase(Locale.ROOT))) {
                return I18n.tr("dialog.external_operation_condition_extension");
            }
        }
        return null;
    }

    /**
     * Checks every template before anything is resolved, so a bad definition fails without
     * prompting or exporting. It rejects unknown tokens, input placeholders outside per-entry
     * mode, ${outputPath} without an output template, and ${selectedPaths} embedded inside a
     * longer argument. A null template is scanned as empty.
     */
    private String validatePlaceholders(ExternalOperationDefinition definition) {
        List<String> scalarTemplates = new ArrayList<>();
        scalarTemplates.add(definition.program());
        scalarTemplates.add(definition.workingDirectoryTemplate());
        scalarTemplates.add(definition.outputPathTemplate());
        scalarTemplates.addAll(definition.arguments());
        for (String template : scalarTemplates) {
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(template == null ? "" : template);
            while (matcher.find()) {
                String token = matcher.group(1) == null ? "" : matcher.group(1).trim();
                if (!isKnownPlaceholder(token)) {
                    return I18n.tr("dialog.external_operation_unknown_placeholder", token);
                }
                if (isPerEntryPlaceholder(token) && definition.runMode() != ExternalOperationRunMode.PER_ENTRY) {
                    return I18n.tr("dialog.external_operation_per_entry_placeholder");
                }
                if ("outputpath".equals(token.toLowerCase(Locale.ROOT)) && definition.outputPathTemplate().isBlank()) {
                    return I18n.tr("dialog.external_operation_output_template_required");
                }
            }
        }
        for (String argument : definition.arguments()) {
            if (argument == null) {
                continue;
            }
            if (argument.contains("${selectedPaths}") && !"${selectedPaths}".equals(argument.strip())) {
                return I18n.tr("dialog.external_operation_selected_paths_must_stand_alone");
            }
        }
        return null;
    }

    /**
     * A blank token such as "${ }" counts as known and resolves to "". The "prompt:" prefix is
     * case-sensitive and needs at least one character after the colon. All other names are matched
     * case-insensitively, so ${ActiveDir} and ${activedir} are the same.
     */
    private static boolean isKnownPlaceholder(String token) {
        if (token == null || token.isBlank()) {
            return true;
        }
        if (token.startsWith("prompt:")) {
            return token.length() > "prompt:".length();
        }
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "activedir", "activepath", "activename",
                    "inactivedir", "inactivepath", "inactivename",
                    "leftdir", "leftpath", "leftname",
                    "rightdir", "rightpath", "rightname",
                    "currentpath", "currentname",
                    "selectedpath1", "selectedpath2", "selectedpaths",
                    "inputpath", "inputdir", "inputname", "inputext",
                    "outputpath" -> true;
            default -> false;
        };
    }

    /**
     * Only the per-entry run mode sets an input item for each command, so these four placeholders
     * have nothing to read in the other mode.
     */
    private static boolean isPerEntryPlaceholder(String token) {
        String normalized = token == null ? "" : token.toLowerCase(Locale.ROOT);
        return normalized.equals("inputpath")
                || normalized.equals("inputdir")
                || normalized.equals("inputname")
                || normalized.equals("inputext");
    }

    /**
     * An empty selection yields no arguments at all rather than an empty one. With prompts on,
     * each non-local item is exported in turn. If any path is missing, the whole preparation
     * fails.
     */
    private List<String> resolveSelectedPaths(CommandTemplateContext context) {
        if (context == null || context.context().targetItems().isEmpty()) {
            return List.of();
        }
        List<String> paths = new ArrayList<>();
        for (FileItem item : context.context().targetItems()) {
            String path = pathForItem(item, context);
            if (path == null) {
                throw new PreparationFailedException(I18n.tr("dialog.external_operation_unavailable"));
            }
            paths.add(path);
        }
        return paths;
    }

    /**
     * A blank template or a blank result means the command has no output path (""). A relative
     * result is resolved against the active panel's current directory and normalized. For example,
     * "out/${inputName}.txt" with directory /data/docs and input a.png gives
     * /data/docs/out/a.png.txt. A relative path with no directory to resolve against fails
     * preparation.
     */
    private String resolveOutputPath(ExternalOperationDefinition definition, CommandTemplateContext context) {
        if (definition.outputPathTemplate().isBlank()) {
            return "";
        }
        String resolved = resolveScalarTemplate(definition.outputPathTemplate(), context);
        if (resolved == null || resolved.isBlank()) {
            return "";
        }
        Path output = Path.of(resolved);
        if (!output.isAbsolute()) {
            Path activeDirectory = currentDirectory(context.context().activePanel());
            if (activeDirectory == null) {
                throw new PreparationFailedException(I18n.tr("dialog.external_operation_output_requires_local_target"));
            }
            output = activeDirectory.resolve(output);
        }
        return output.normalize().toString();
    }

    /**
     * Literal text between matches is copied unchanged and each placeholder is replaced by its
     * value. For example, "--in=${inputPath}" becomes "--in=/data/a.txt". If any single
     * placeholder is unresolved, the whole template returns null rather than a partly filled
     * string, and the callers turn that into a failure.
     */
    private String resolveScalarTemplate(String template, CommandTemplateContext context) {
        if (template == null || template.isEmpty()) {
            return "";
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder resolved = new StringBuilder();
        int position = 0;
        while (matcher.find()) {
            resolved.append(template, position, matcher.start());
            String token = matcher.group(1) == null ? "" : matcher.group(1).trim();
            String value = resolvePlaceholder(token, context);
            if (value == null) {
                return null;
            }
            resolved.append(value);
            position = matcher.end();
        }
        resolved.append(template.substring(position));
        return resolved.toString();
    }

    private String resolvePlaceholder(String token, CommandTemplateContext templateContext) {
        if (token == null || token.isBlank()) {
            return "";
        }
        if (token.startsWith("prompt:")) {
            // The label is trimmed, so ${prompt: Name } and ${prompt:Name} share one cached
            // answer.
            String label = token.substring("prompt:".length()).trim();
            if (label.isBlank()) {
                return null;
            }
            if (!templateContext.allowPrompts()) {
                return "";
            }
            // If the dialog is cancelled, the exception leaves computeIfAbsent with no mapping
            // recorded, and it unwinds through prepareCommand, which closes any exports made so
            // far.
            return templateContext.promptValues().computeIfAbsent(label, promptLabel -> {
                String value = dialogService.prompt(
                        parent,
                        I18n.tr("dialog.external_operation_prompt_message", promptLabel),
                        I18n.tr("dialog.external_operation_prompt_title"),
                        JOptionPane.QUESTION_MESSAGE
                );
                if (value == null) {
                    throw new PromptCancelledException();
                }
                return value;
            });
        }
        // Unknown names and tokens whose source is missing all yield null, which marks the whole
        // template as unresolved.
        return switch (token.toLowerCase(Locale.ROOT)) {
            // Directory placeholders use the location's local path. A missing panel, location or
            // local path leaves the placeholder unresolved.
            case "activedir" -> pathString(currentDirectory(templateContext.context().activePanel()));
            case "inactivedir" -> pathString(currentDirectory(templateContext.context().passivePanel()));
            case "leftdir" -> pathString(currentDirectory(templateContext.context().leftPanel()));
            case "rightdir" -> pathString(currentDirectory(templateContext.context().rightPanel()));
            case "activepath" -> panelEntryPath(templateContext.context().activeTarget(), templateContext);
            case "inactivepath" -> panelEntryPath(templateContext.context().passiveTarget(), templateContext);
            case "leftpath" -> panelEntryPath(templateContext.context().leftTarget(), templateContext);
            case "rightpath" -> panelEntryPath(templateContext.context().rightTarget(), templateContext);
            case "activename" -> panelEntryName(templateContext.context().activeTarget());
            case "inactivename" -> panelEntryName(templateContext.context().passiveTarget());
            case "leftname" -> panelEntryName(templateContext.context().leftTarget());
            case "rightname" -> panelEntryName(templateContext.context().rightTarget());
            case "currentpath" -> pathForItem(templateContext.context().currentItem(), templateContext);
            case "currentname" -> currentName(templateContext.context());
            case "selectedpath1" -> indexedSelectedPath(templateContext, 0);
            case "selectedpath2" -> indexedSelectedPath(templateContext, 1);
            case "inputpath" -> pathForItem(templateContext.inputItem(), templateContext);
            case "inputdir" -> inputDirectory(templateContext);
            case "inputname" -> inputName(templateContext);
            case "inputext" -> inputExtension(templateContext);
            // An output path that resolved to blank returns null, so a reference to it fails
            // instead of producing an empty argument.
            case "outputpath" -> templateContext.outputPath().isBlank() ? null : templateContext.outputPath();
            default -> null;
        };
    }

    /**
     * The index is zero-based, so ${selectedPath1} reads item 0 and ${selectedPath2} reads item 1.
     * It returns null when the selection has too few items.
     */
    private String indexedSelectedPath(CommandTemplateContext context, int index) {
        if (context == null || context.context().targetItems().size() <= index) {
            return null;
        }
        return pathForItem(context.context().targetItems().get(index), context);
    }

    private String panelEntryPath(PanelEntryTarget target, CommandTemplateContext context) {
        FileItem item = singlePanelItem(target);
        return pathForItem(item, context);
    }

    private static String panelEntryName(PanelEntryTarget target) {
        FileItem item = singlePanelItem(target);
        return item == null ? null : item.fileName();
    }

    /**
     * Picks one entry for the panel placeholders. More than one explicitly selected entry is
     * ambiguous and fails preparation. Exactly one selected entry gives the first target item. No
     * selection falls back to the item under the cursor. The exception also occurs in canExecute
     * dry runs, where prepare reports it as INVALID.
     */
    private static FileItem singlePanelItem(PanelEntryTarget target) {
        if (target == null) {
            return null;
        }
        if (target.explicitSelectionCount() > 1) {
            throw new PreparationFailedException(I18n.tr("dialog.external_operation_unavailable"));
        }
        if (target.explicitSelectionCount() == 1) {
            return target.targetItems().isEmpty() ? null : target.targetItems().get(0);
        }
        return target.currentItem();
    }

    /**
     * Takes the parent of the resolved input path, which for an exported entry is the directory of
     * its temporary file. A path with no parent gives "" rather than failing.
     */
    private String inputDirectory(CommandTemplateContext context) {
        String path = pathForItem(context.inputItem(), context);
        if (path == null || path.isBlank()) {
            return null;
        }
        Path parentPath = Path.of(path).getParent();
        return parentPath == null ? "" : parentPath.toString();
    }

    private static String inputName(CommandTemplateContext context) {
        FileItem item = context == null ? null : context.inputItem();
        return item == null ? null : item.fileName();
    }

    private static String inputExtension(CommandTemplateContext context) {
        FileItem item = context == null ? null : context.inputItem();
        return item == null ? null : item.extension();
    }

    /**
     * Local items give their real path. Non-local items give only a display path while prompts are
     * off, so an availability check never exports anything. During execution they are exported to
     * a temporary file, which is registered in the template context so that it is closed along
     * with the command. Every export failure is rethrown as a PreparationFailedException that
     * carries a report; a declined export warning passes as a cancel.
     */
    private String pathForItem(FileItem item, CommandTemplateContext context) {
        if (item == null) {
            return null;
        }
        if (item.path() != null) {
            return item.path().toString();
        }
        if (!context.allowPrompts()) {
            return displayPath(item);
        }
        try {
            // The warning is asked separately for each protected item before it is exported;
            // declining stops the whole preparation.
            if (!confirmExternalExportIfNeeded(item)) {
                throw new PromptCancelledException();
            }
            ExportedPath exportedPath = temporaryEntryExporter.exportManaged(item, EntryMaterializationPurpose.USER_INITIATED_EXPORT);
            // The export is registered before the path is returned, so a failure later in the same
            // command still closes it.
            context.exports().add(exportedPath);
            return exportedPath.path().toString();
        } catch (PromptCancelledException ex) {
            throw ex;
        } catch (IOException | RuntimeException ex) {
            // An IOException raised while reading the entry's security mode is reported in the
            // same way as a failed export.
            throw new PreparationFailedException(userFacingFailureMessage(ex), externalExportFailureReport(item, ex));
        }
    }

    /**
     * Only entries in a TxVault in super-secure mode need confirmation. Every other entry is
     * exported without asking. Anything but an explicit Yes counts as declining.
     */
    private boolean confirmExternalExportIfNeeded(FileItem item) throws IOException {
        if (!isSuperSecureTxVaultItem(item)) {
            return true;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.txvault_external_open_warning_message"),
                I18n.tr("dialog.txvault_external_open_warning_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * The provider is compared by identity with the shared TxVault provider; entries from any
     * other provider return false before the security mode is read.
     */
    private static boolean isSuperSecureTxVaultItem(FileItem item) throws IOException {
        if (item == null || item.entry() == null || item.entry().provider() != EntryProviders.txVault()) {
            return false;
        }
        return EntryProviders.txVault().securityMode(item.entry()) == TxVaultSecurityMode.SUPER_SECURE;
    }

    /**
     * The report gives the failed input by its display path, then the user-facing reason,
     * separated by blank lines.
     */
    private static String externalExportFailureReport(FileItem item, Throwable failure) {
        StringBuilder builder = new StringBuilder();
        builder.append(I18n.tr("dialog.external_operation_input_export_failed"))
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append(I18n.tr("dialog.external_operation_input"))
                .append(": ")
                .append(displayPath(item))
                .append(System.lineSeparator())
                .append(I18n.tr("dialog.external_operation_reason"))
                .append(": ")
                .append(userFacingFailureMessage(failure));
        return builder.toString();
    }

    /**
     * Falls back from the real path to the provider's display path and then to the bare file name;
     * a null item gives "".
     */
    private static String displayPath(FileItem item) {
        if (item == null) {
            return "";
        }
        if (item.path() != null) {
            return item.path().toString();
        }
        if (item.entry() != null) {
            return item.entry().provider().displayEntryPath(item.entry());
        }
        return item.fileName();
    }

    private static Path currentDirectory(FilePanel panel) {
        if (panel == null || panel.getCurrentLocation() == null) {
            return null;
        }
        return panel.getCurrentLocation().localPath();
    }

    private static String currentName(InvocationContext context) {
        if (context == null || context.currentItem() == null) {
            return null;
        }
        return context.currentItem().fileName();
    }

    private static String pathString(Path path) {
        return path == null ? null : path.toString();
    }

    /**
     * Package-private and static, so it can be called without a controller. A blank program and
     * any RuntimeException, such as an invalid path string, return the input unchanged. On macOS,
     * an application bundle is started through /usr/bin/open when that exists, for example
     * "/Apps/Editor.app" with ["x"] becomes "/usr/bin/open" with ["-a", "/Apps/Editor.app", "x"].
     * Otherwise the resolver may swap in the bundle's inner executable; a null from it keeps the
     * original string, which ProcessBuilder then locates itself.
     */
    static PreparedLaunch normalizeCommandForExecution(String program, List<String> arguments) {
        List<String> safeArguments = arguments == null ? List.of() : List.copyOf(arguments);
        if (program == null || program.isBlank()) {
            return new PreparedLaunch(program, safeArguments);
        }
        try {
            // The path is trimmed and made absolute only to inspect it; every fallback returns the
            // untrimmed original string.
            Path programPath = Path.of(program.trim()).toAbsolutePath().normalize();
            if (PlatformSupport.isMacOs() && MacApplicationBundleResolver.isApplicationBundle(programPath)) {
                Path open = Path.of("/usr/bin/open");
                if (Files.isExecutable(open)) {
                    List<String> openArguments = new ArrayList<>();
                    openArguments.add("-a");
                    openArguments.add(programPath.toString());
                    openArguments.addAll(safeArguments);
                    return new PreparedLaunch(open.toString(), List.copyOf(openArguments));
                }
            }
            Path executable = MacApplicationBundleResolver.resolveExecutable(programPath);
            return executable == null
                    ? new PreparedLaunch(program, safeArguments)
                    : new PreparedLaunch(executable.toString(), safeArguments);
        } catch (RuntimeException ex) {
            return new PreparedLaunch(program, safeArguments);
        }
    }

    /**
     * The preview is read-only and its caret is placed at 0, so the dialog opens scrolled to the
     * first line. Only OK proceeds; Cancel or closing the dialog aborts.
     */
    private boolean confirmPreview(PreparedOperation operation) {
        JTextArea textArea = new JTextArea(operation.previewText());
        textArea.setEditable(false);
        textArea.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(760, 420));
        int choice = dialogService.confirm(
                parent,
                scrollPane,
                I18n.tr("dialog.external_operation_preview_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                textArea
        );
        return choice == JOptionPane.OK_OPTION;
    }

    /**
     * The job definition only describes the work. The job manager calls startWorker with its
     * context when it runs the job.
     */
    private void run(PreparedOperation operation) {
        statusSink.accept(I18n.tr("status.external_operation_started", operation.definition().name()));
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.COMMAND,
                operation.definition().name(),
                jobContext -> startWorker(jobContext, operation)
        ));
    }

    /**
     * Only the first command is used, which is enough because this path is taken only when there
     * is no per-entry mode and at most one command. Output is discarded, so the child can never
     * block on a full pipe, and the process is not awaited. "Finished" therefore means the process
     * started.
     */
    private void launchOnly(PreparedOperation operation) {
        PreparedCommand prepared = operation.commands().get(0);
        statusSink.accept(I18n.tr("status.external_operation_started", prepared.definition().name()));
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                ProcessBuilder processBuilder = new ProcessBuilder(buildCommandLine(prepared));
                if (prepared.workingDirectory() != null) {
                    processBuilder.directory(prepared.workingDirectory().toFile());
                }
                processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
                processBuilder.start();
                return null;
            }

            @Override
            protected void done() {
                // done runs on the event thread. Exports are released after the cleanup delay
                // rather than closed, because the started program may still be reading them.
                try {
                    get();
                    operation.releaseLater(temporaryEntryExporter);
                    applyRefreshPolicy(operation);
                    statusSink.accept(I18n.tr("status.external_operation_finished", prepared.definition().name()));
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    operation.closeNow();
                    statusSink.accept(I18n.tr("status.external_operation_cancelled", prepared.definition().name()));
                } catch (ExecutionException executionException) {
                    operation.closeNow();
                    Throwable cause = executionException.getCause() == null ? executionException : executionException.getCause();
                    statusSink.accept(I18n.tr("status.external_operation_failed", prepared.definition().name()));
                    showFailureReport(prepared, cause);
                }
            }
        };
        worker.execute();
    }

    /**
     * The cancel action is created before the worker and its processes exist. It reads the two
     * references when it is invoked, so it always targets the worker and whichever command is
     * running at that moment.
     */
    private void startWorker(ActivityJobContext jobContext, PreparedOperation operation) {
        AtomicReference<Process> processRef = new AtomicReference<>();
        AtomicReference<SwingWorker<OperationResult, Void>> workerRef = new AtomicReference<>();
        Runnable cancelAction = () -> cancelJob(jobContext, operation, processRef.get(), workerRef.get());
        jobContext.showRunningInBackground(
                I18n.tr("status.external_operation_running", operation.definition().name()),
                null,
                cancelAction
        );
        SwingWorker<OperationResult, Void> worker = new SwingWorker<>() {
            @Override
            protected OperationResult doInBackground() throws Exception {
                List<CommandResult> results = new ArrayList<>();
                int total = operation.commands().size();
                int index = 1;
                try {
                    for (PreparedCommand command : operation.commands()) {
                        // Cancellation is checked only between commands; stopping the running
                        // process is left to cancelJob.
                        if (isCancelled()) {
                            throw new CancellationException();
                        }
                        // Per-command progress is shown only for multi-command runs; a single
                        // command keeps the plain running message.
                        if (total > 1) {
                            jobContext.showRunningInBackground(
                                    I18n.tr("status.external_operation_running_progress", operation.definition().name(), index, total),
                                    null,
                                    cancelAction
                            );
                        }
                        try {
                            results.add(runCommand(command, processRef));
                        } catch (IOException | RuntimeException ex) {
                            // In once mode, a start failure aborts the worker and reaches
                            // handleWorkerCompletion as an ExecutionException. In per-entry mode
                            // it is recorded as a failed result and the remaining entries still
                            // run.
                            if (operation.definition().runMode() != ExternalOperationRunMode.PER_ENTRY) {
                                throw ex;
                            }
                            results.add(CommandResult.failedToStart(command, ex));
                        } finally {
                            // Each command's exports are closed as soon as its process ends or
                            // fails, and the process reference is cleared so that a later cancel
                            // does not target a finished process.
                            command.closeNow();
                            processRef.set(null);
                        }
                        index++;
                    }
                    return new OperationResult(operation, List.copyOf(results));
                } finally {
                    // The outer finally also runs when the loop is cut short, so exports of
                    // commands that never ran are closed as well.
                    operation.closeNow();
                }
            }

            @Override
            protected void done() {
                handleWorkerCompletion(jobContext, operation, this);
            }
        };
        workerRef.set(worker);
        worker.execute();
    }

    /**
     * Both output streams are drained by their own threads while the process runs, so a chatty
     * program cannot stall on a full pipe. The reader threads are joined after exit, so the
     * captured text is complete before it is read. A non-zero exit code is kept as data and marks
     * the result as failed rather than throwing.
     */
    private CommandResult runCommand(PreparedCommand prepared, AtomicReference<Process> processRef)
            throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder(buildCommandLine(prepared));
        if (prepared.workingDirectory() != null) {
            processBuilder.directory(prepared.workingDirectory().toFile());
        }
        Process process = processBuilder.start();
        processRef.set(process);
        OutputCapture stdout = OutputCapture.capture(process.getInputStream());
        OutputCapture stderr = OutputCapture.capture(process.getErrorStream());
        int exitCode = process.waitFor();
        stdout.await();
        stderr.await();
        return new CommandResult(
                prepared,
                exitCode,
                stdout.text(),
                stderr.text(),
                stdout.truncated() || stderr.truncated(),
                null
        );
    }

    /**
     * The process is first asked to stop and given 500 ms before it is killed forcibly. If the
     * wait is interrupted, it is killed forcibly at once. Cancelling the worker with interruption
     * also breaks a pending waitFor in runCommand. The exports are then closed right away instead
     * of waiting for the worker to unwind.
     */
    private void cancelJob(ActivityJobContext jobContext,
                           PreparedOperation operation,
                           Process process,
                           SwingWorker<OperationResult, Void> worker) {
        jobContext.showCancelling(I18n.tr("status.external_operation_cancelling", operation.definition().name()));
        if (process != null) {
            process.destroy();
            try {
                if (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }
        if (worker != null) {
            worker.cancel(true);
        }
        operation.closeNow();
    }

    /**
     * Runs on the event thread once the worker ends. Panels are refreshed whenever results exist,
     * failed or not. A clean run offers a report only when there is output to show; a run with any
     * failed command always offers one. A cancelled job is removed from the activity list rather
     * than shown as finished.
     */
    private void handleWorkerCompletion(ActivityJobContext jobContext,
                                        PreparedOperation operation,
                                        SwingWorker<OperationResult, Void> worker) {
        try {
            OperationResult result = worker.get();
            applyRefreshPolicy(result.operation());
            if (!result.hasFailures()) {
                statusSink.accept(I18n.tr("status.external_operation_finished", operation.definition().name()));
                jobContext.showCompleted(new ActivityJobOutcome(
                        I18n.tr("status.external_operation_complete", operation.definition().name()),
                        result.hasVisibleOutput() ? () -> showOperationReport(result, false) : null
                ));
                return;
            }
            statusSink.accept(I18n.tr("status.external_operation_failed", operation.definition().name()));
            jobContext.showFailed(new ActivityJobOutcome(
                    I18n.tr("status.external_operation_failed", operation.definition().name()),
                    () -> showOperationReport(result, true)
            ));
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            jobContext.remove();
            operation.closeNow();
            statusSink.accept(I18n.tr("status.external_operation_cancelled", operation.definition().name()));
        } catch (CancellationException cancellationException) {
            jobContext.remove();
            operation.closeNow();
            statusSink.accept(I18n.tr("status.external_operation_cancelled", operation.definition().name()));
        } catch (ExecutionException executionException) {
            operation.closeNow();
            // An ExecutionException carries the real failure as its cause; the wrapper is used
            // only when there is no cause.
            Throwable cause = executionException.getCause() == null ? executionException : executionException.getCause();
            statusSink.accept(I18n.tr("status.external_operation_failed", operation.definition().name()));
            jobContext.showFailed(new ActivityJobOutcome(
                    I18n.tr("status.external_operation_failed", operation.definition().name()),
                    () -> showFailureReport(operation.commands().isEmpty() ? null : operation.commands().get(0), cause)
            ));
        }
    }

    /**
     * Refreshes the panels captured in the snapshot, not the current ones, after the current event
     * handler returns. Any other refresh policy does nothing.
     */
    private void applyRefreshPolicy(PreparedOperation operation) {
        if (operation == null || operation.definition() == null) {
            return;
        }
        switch (operation.definition().refreshPolicy()) {
            case ACTIVE_PANEL -> SwingUtilities.invokeLater(() -> {
                if (operation.context().activePanel() != null) {
                    operation.context().activePanel().refresh();
                }
            });
            case BOTH_PANELS -> SwingUtilities.invokeLater(() -> {
                refreshPanel(operation.context().leftPanel());
                refreshPanel(operation.context().rightPanel());
            });
            default -> {
            }
        }
    }

    private static void refreshPanel(FilePanel panel) {
        if (panel != null) {
            panel.refresh();
        }
    }

    private void showOperationReport(OperationResult result, boolean failure) {
        String title = failure
                ? I18n.tr("dialog.external_operation_failure_title", result.operation().definition().name())
                : I18n.tr("dialog.external_operation_output_title", result.operation().definition().name());
        int messageType = failure ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        dialogService.showScrollableText(parent, result.reportText(), title, messageType, null);
    }

    /**
     * Used for failures that have no result list. With no command, only the error details are
     * shown and the title gets an empty name.
     */
    private void showFailureReport(PreparedCommand prepared, Throwable failure) {
        StringBuilder text = new StringBuilder();
        if (prepared != null) {
            text.append(I18n.tr("dialog.external_operation_command_line")).append(':').append(System.lineSeparator());
            appendCommand(text, prepared);
            if (prepared.workingDirectory() != null) {
                text.append(System.lineSeparator()).append(System.lineSeparator())
                        .append(I18n.tr("dialog.external_operation_working_directory")).append(':')
                        .append(System.lineSeparator())
                        .append(prepared.workingDirectory());
            }
            text.append(System.lineSeparator()).append(System.lineSeparator());
        }
        text.append(I18n.tr("dialog.external_operation_error_details")).append(':').append(System.lineSeparator());
        text.append(failure == null ? "" : String.valueOf(failure.getMessage()));
        dialogService.showScrollableText(
                parent,
                text.toString(),
                I18n.tr("dialog.external_operation_failure_title", prepared == null ? "" : prepared.definition().name()),
                JOptionPane.ERROR_MESSAGE,
                null
        );
    }

    /**
     * The program comes first, then each argument as its own element. ProcessBuilder passes them
     * to the OS without a shell, so arguments containing spaces need no quoting.
     */
    private static List<String> buildCommandLine(PreparedCommand prepared) {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(prepared.program());
        commandLine.addAll(prepared.arguments());
        return commandLine;
    }

    /**
     * Builds a heading, the operation name if it has one, and then the exception's report. When
     * the report is blank, the exception message is used instead.
     */
    private static String preparationFailureReport(ExternalOperationDefinition definition,
                                                   PreparationFailedException failure) {
        StringBuilder builder = new StringBuilder();
        builder.append(I18n.tr("dialog.external_operation_prepare_failed"));
        if (definition != null && !definition.name().isBlank()) {
            builder.append(System.lineSeparator())
                    .append(System.lineSeparator())
                    .append(I18n.tr("dialog.external_operation_name"))
                    .append(": ")
                    .append(definition.name());
        }
        String reportText = failure == null ? "" : failure.reportText();
        if (reportText == null || reportText.isBlank()) {
            reportText = failure == null ? "" : failure.getMessage();
        }
        if (reportText != null && !reportText.isBlank()) {
            builder.append(System.lineSeparator())
                    .append(System.lineSeparator())
                    .append(reportText.strip());
        }
        return builder.toString();
    }

    /**
     * Any failure that yields a null or blank user-facing message is shown as the generic
     * unknown-error text.
     */
    private static String userFacingFailureMessage(Throwable throwable) {
        Exception userFacing = OperationFailureClassifier.toUserFacingException(throwable);
        String message = userFacing == null ? null : userFacing.getMessage();
        return message == null || message.isBlank() ? I18n.tr("error.unknown_error") : message;
    }

    private enum PreparationState {
        READY,
        INVALID,
        CANCELLED
    }

    /**
     * Unchecked so that it can leave the computeIfAbsent lambda and the preparation loops
     * unchanged; prepare maps it to CANCELLED.
     */
    private static final class PromptCancelledException extends RuntimeException {
    }

    /**
     * A blank message falls back to the generic unavailable text. An empty reportText means a
     * plain error box is enough.
     */
    private static final class PreparationFailedException extends RuntimeException {
        private final String reportText;

        private PreparationFailedException(String message) {
            this(message, "");
        }

        private PreparationFailedException(String message, String reportText) {
            super(message == null || message.isBlank() ? I18n.tr("dialog.external_operation_unavailable") : message);
            this.reportText = reportText == null ? "" : reportText;
        }

        private String reportText() {
            return reportText;
        }
    }

    /**
     * Only a READY result holds an operation. The message and report are never null, so callers
     * can test them with isBlank directly.
     */
    private record PreparationResult(PreparationState state,
                                     PreparedOperation operation,
                                     String message,
                                     String reportText) {
        static PreparationResult ready(PreparedOperation operation) {
            return new PreparationResult(PreparationState.READY, operation, "", "");
        }

        static PreparationResult invalid(String message) {
            return invalid(message, "");
        }

        static PreparationResult invalid(String message, String reportText) {
            return new PreparationResult(
                    PreparationState.INVALID,
                    null,
                    message == null ? "" : message,
                    reportText == null ? "" : reportText
            );
        }

        static PreparationResult cancelled() {
            return new PreparationResult(PreparationState.CANCELLED, null, "", "");
        }

        void closeNow() {
            if (operation != null) {
                operation.closeNow();
            }
        }
    }

    /**
     * Selection-based placeholders and validation read only the active panel's target; the other
     * targets serve the side-specific placeholders.
     */
    private record InvocationContext(FilePanel activePanel,
                                     FilePanel passivePanel,
                                     FilePanel leftPanel,
                                     FilePanel rightPanel,
                                     PanelEntryTarget activeTarget,
                                     PanelEntryTarget passiveTarget,
                                     PanelEntryTarget leftTarget,
                                     PanelEntryTarget rightTarget) {
        private List<FileItem> targetItems() {
            return activeTarget == null ? List.of() : activeTarget.targetItems();
        }

        private FileItem currentItem() {
            return activeTarget == null ? null : activeTarget.currentItem();
        }
    }

    private record PanelEntryTarget(List<FileItem> targetItems,
                                    FileItem currentItem,
                                    int explicitSelectionCount) {
        /**
         * Null items are removed and a negative count is clamped to 0, so later code can index the
         * list and compare the count without guards.
         */
        private PanelEntryTarget {
            targetItems = targetItems == null ? List.of() : targetItems.stream().filter(Objects::nonNull).toList();
            explicitSelectionCount = Math.max(0, explicitSelectionCount);
        }

        private static PanelEntryTarget empty() {
            return new PanelEntryTarget(List.of(), null, 0);
        }
    }

    /**
     * The exports list is the same mutable list that prepareCommand owns. The counter holds the
     * command's one-based position in the operation.
     */
    private record CommandTemplateContext(InvocationContext context,
                                          FileItem inputItem,
                                          Map<String, String> promptValues,
                                          boolean allowPrompts,
                                          List<ExportedPath> exports,
                                          int counter,
                                          String outputPath) {
        /**
         * A null output path is stored as "", which the outputPath placeholder treats as having no
         * output.
         */
        private CommandTemplateContext withOutputPath(String outputPath) {
            return new CommandTemplateContext(context, inputItem, promptValues, allowPrompts, exports, counter,
                    outputPath == null ? "" : outputPath);
        }
    }

    private record PreparedOperation(ExternalOperationDefinition definition,
                                     InvocationContext context,
                                     List<PreparedCommand> commands) {
        /**
         * The per-entry check repeats the rule for the launch-only path, which always reads just
         * the first command.
         */
        boolean requiresActivityCenter() {
            return definition.showInActivityCenter()
                    || definition.runMode() == ExternalOperationRunMode.PER_ENTRY
                    || commands.size() > 1;
        }

        void closeNow() {
            for (PreparedCommand command : commands) {
                command.closeNow();
            }
        }

        void releaseLater(TemporaryEntryExporter exporter) {
            for (PreparedCommand command : commands) {
                command.releaseLater(exporter);
            }
        }

        /**
         * Arguments are numbered from 1 here, while failure reports number the full command line
         * from 0, with the program as [0]. A command with no arguments shows " -" after the label.
         * Commands are numbered only when there is more than one.
         */
        String previewText() {
            StringBuilder builder = new StringBuilder();
            builder.append(I18n.tr("dialog.external_operation_name")).append(": ").append(definition.name());
            builder.append(System.lineSeparator()).append(I18n.tr("dialog.external_operation_run_mode")).append(": ").append(definition.runMode());
            int index = 1;
            for (PreparedCommand command : commands) {
                builder.append(System.lineSeparator()).append(System.lineSeparator());
                if (commands.size() > 1) {
                    builder.append(index++).append(". ");
                }
                builder.append(I18n.tr("dialog.external_operation_program")).append(": ").append(command.program());
                builder.append(System.lineSeparator()).append(I18n.tr("dialog.external_operation_arguments")).append(':');
                if (command.arguments().isEmpty()) {
                    builder.append(" -");
                } else {
                    for (int argumentIndex = 0; argumentIndex < command.arguments().size(); argumentIndex++) {
                        builder.append(System.lineSeparator())
                                .append("  [").append(argumentIndex + 1).append("] ")
                                .append(command.arguments().get(argumentIndex));
                    }
                }
                if (command.workingDirectory() != null) {
                    builder.append(System.lineSeparator()).append(I18n.tr("dialog.external_operation_working_directory")).append(": ").append(command.workingDirectory());
                }
                if (!command.outputPath().isBlank()) {
                    builder.append(System.lineSeparator()).append(I18n.tr("dialog.external_operation_output")).append(": ").append(command.outputPath());
                }
            }
            return builder.toString();
        }
    }

    /**
     * Its exports list is an unmodifiable copy made when the command is built, so later changes to
     * the template context's list do not reach it.
     */
    private record PreparedCommand(ExternalOperationDefinition definition,
                                   InvocationContext context,
                                   FileItem inputItem,
                                   String program,
                                   List<String> arguments,
                                   Path workingDirectory,
                                   List<ExportedPath> exports,
                                   String outputPath) {
        void closeNow() {
            closeExports(exports);
        }

        /**
         * Without an exporter there is no delayed cleanup, so the exports are closed at once.
         */
        void releaseLater(TemporaryEntryExporter exporter) {
            if (exporter == null) {
                closeNow();
                return;
            }
            for (ExportedPath export : exports) {
                exporter.releaseLater(export, DETACHED_EXPORT_CLEANUP_DELAY);
            }
        }
    }

    /**
     * Holds the program and arguments after bundle normalization.
     */
    record PreparedLaunch(String program, List<String> arguments) {
    }

    /**
     * The summary counts successes over the total; for example, three commands with one failure
     * give "2/3".
     */
    private record OperationResult(PreparedOperation operation, List<CommandResult> commandResults) {
        boolean hasFailures() {
            return commandResults.stream().anyMatch(CommandResult::failed);
        }

        /**
         * Any failure counts as output, so a failed run always offers its report.
         */
        boolean hasVisibleOutput() {
            return hasFailures() || commandResults.stream().anyMatch(CommandResult::hasVisibleOutput);
        }

        String reportText() {
            StringBuilder builder = new StringBuilder();
            builder.append(I18n.tr("dialog.external_operation_name")).append(": ").append(operation.definition().name());
            builder.append(System.lineSeparator())
                    .append(I18n.tr("dialog.external_operation_summary")).append(": ")
                    .append(commandResults.size() - failedCount())
                    .append("/")
                    .append(commandResults.size());
            int index = 1;
            for (CommandResult result : commandResults) {
                builder.append(System.lineSeparator()).append(System.lineSeparator());
                if (commandResults.size() > 1) {
                    builder.append(index++).append(". ");
                }
                builder.append(result.reportText());
            }
            return builder.toString();
        }

        private long failedCount() {
            return commandResults.stream().filter(CommandResult::failed).count();
        }
    }

    /**
     * exitCode stays null when the process never started, and such a result always counts as
     * failed. Output that is only whitespace does not count as visible, but truncation alone does.
     */
    private record CommandResult(PreparedCommand prepared,
                                 Integer exitCode,
                                 String stdout,
                                 String stderr,
                                 boolean truncated,
                                 Throwable startFailure) {
        static CommandResult failedToStart(PreparedCommand prepared, Throwable failure) {
            return new CommandResult(prepared, null, "", "", false, failure);
        }

        boolean failed() {
            return startFailure != null || exitCode == null || exitCode != 0;
        }

        boolean hasVisibleOutput() {
            return (stdout != null && !stdout.isBlank()) || (stderr != null && !stderr.isBlank()) || truncated;
        }

        String reportText() {
            StringBuilder builder = new StringBuilder();
            builder.append(I18n.tr("dialog.external_operation_command_line")).append(':').append(System.lineSeparator());
            appendCommand(builder, prepared);
            if (prepared.workingDirectory() != null) {
                builder.append(System.lineSeparator()).append(System.lineSeparator())
                        .append(I18n.tr("dialog.external_operation_working_directory")).append(':')
                        .append(System.lineSeparator())
                        .append(prepared.workingDirectory());
            }
            if (prepared.inputItem() != null) {
                builder.append(System.lineSeparator()).append(System.lineSeparator())
                        .append(I18n.tr("dialog.external_operation_input")).append(": ")
                        .append(displayPath(prepared.inputItem()));
            }
            if (!prepared.outputPath().isBlank()) {
                builder.append(System.lineSeparator()).append(I18n.tr("dialog.external_operation_output")).append(": ")
                        .append(prepared.outputPath());
            }
            builder.append(System.lineSeparator()).append(System.lineSeparator())
                    .append(I18n.tr("dialog.external_operation_exit_code")).append(": ")
                    .append(exitCode == null ? "-" : exitCode);
            if (startFailure != null) {
                builder.append(System.lineSeparator()).append(System.lineSeparator())
                        .append(I18n.tr("dialog.external_operation_error_details")).append(':')
                        .append(System.lineSeparator())
                        .append(userFacingFailureMessage(startFailure));
            }
            if (stdout != null && !stdout.isBlank()) {
                builder.append(System.lineSeparator()).append(System.lineSeparator())
                        .append(I18n.tr("dialog.external_operation_stdout")).append(':')
                        .append(System.lineSeparator())
                        .append(stdout.stripTrailing());
            }
            if (stderr != null && !stderr.isBlank()) {
                builder.append(System.lineSeparator()).append(System.lineSeparator())
                        .append(I18n.tr("dialog.external_operation_stderr")).append(':')
                        .append(System.lineSeparator())
                        .append(stderr.stripTrailing());
            }
            if (truncated) {
                builder.append(System.lineSeparator()).append(System.lineSeparator())
                        .append(I18n.tr("dialog.external_operation_output_truncated"));
            }
            return builder.toString();
        }
    }

    /**
     * Lists the full command line one element per line, indexed from 0. For example, "tool" with
     * ["-v", "a.txt"] gives [0] tool, [1] -v, [2] a.txt.
     */
    private static void appendCommand(StringBuilder builder, PreparedCommand prepared) {
        List<String> commandLine = buildCommandLine(prepared);
        for (int i = 0; i < commandLine.size(); i++) {
            if (i > 0) {
                builder.append(System.lineSeparator());
            }
            builder.append("  [").append(i).append("] ").append(commandLine.get(i));
        }
    }

    /**
     * Null and empty lists are accepted, and null entries are skipped.
     */
    private static void closeExports(List<ExportedPath> exports) {
        if (exports == null || exports.isEmpty()) {
            return;
        }
        for (ExportedPath export : exports) {
            if (export != null) {
                export.close();
            }
        }
    }

    /**
     * Copies one process stream into a capped in-memory buffer on its own daemon thread, so a
     * reader still blocked on a stream never keeps the JVM alive.
     */
    private static final class OutputCapture implements Runnable {
        private final InputStream inputStream;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final Thread thread;
        private volatile boolean truncated;

        private OutputCapture(InputStream inputStream) {
            this.inputStream = inputStream;
            this.thread = new Thread(this, "tyrix-external-operation-output");
            this.thread.setDaemon(true);
        }

        static OutputCapture capture(InputStream inputStream) {
            OutputCapture capture = new OutputCapture(inputStream);
            capture.thread.start();
            return capture;
        }

        @Override
        public void run() {
            if (inputStream == null) {
                return;
            }
            byte[] chunk = new byte[4096];
            int read;
            // The stream is closed when reading ends. An IOException, such as the one raised when
            // a destroyed process closes its pipe, just ends the capture with what was read so
            // far.
            try (InputStream stream = inputStream) {
                while ((read = stream.read(chunk)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    // Example: with 262000 bytes kept and a 4096-byte read, remaining is 144, so
                    // 144 bytes are written and the stream is marked as truncated. Reads after
                    // that write nothing but keep the pipe drained.
                    int remaining = OUTPUT_CAPTURE_LIMIT_BYTES - buffer.size();
                    if (remaining > 0) {
                        buffer.write(chunk, 0, Math.min(read, remaining));
                    }
                    if (read > remaining) {
                        truncated = true;
                    }
                }
            } catch (IOException ignored) {
            }
        }

        /**
         * Joining the thread also makes its buffer writes and truncated flag visible to the
         * caller, so text() is read only after this returns.
         */
        void await() throws InterruptedException {
            thread.join();
        }

        /**
         * The bytes are decoded as UTF-8. A multi-byte character cut at the cap decodes to the
         * replacement character.
         */
        String text() {
            return buffer.toString(StandardCharsets.UTF_8);
        }

        boolean truncated() {
            return truncated;
        }
    }
}
