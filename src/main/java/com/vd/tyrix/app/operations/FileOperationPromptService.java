/*
 * Shows the Swing dialogs around file operations: confirmations for delete, trash restore, copy or
 * move, and directory sync; per-entry conflict prompts; target-name entry; and reports after an
 * operation. Every dialog goes through the injected AppDialogService, and all texts come from I18n
 * keys. Each conflict resolver keeps an "apply to all" answer in its own AtomicReference, so later
 * conflicts in the same operation normally reuse it without asking again. A compare option appears
 * only after setConflictCompareHandler has supplied a handler and both conflicting items are
 * non-directory files. The conflict prompt repeats until the user picks something other than
 * compare.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.ConflictStrategy;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.operations.DirectorySyncPlanSummary;
import com.vd.tyrix.operations.EntryConflictResolution;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.FileNameValidator;
import com.vd.tyrix.operations.OperationFailure;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class FileOperationPromptService {
    private final AppDialogService dialogService;
    /**
     * Read by compareAvailable and called from inside the resolver loops. Volatile so a handler
     * set on one thread is visible to dialogs running on another. Null hides the compare option.
     */
    private volatile ConflictCompareHandler conflictCompareHandler;

    public FileOperationPromptService(AppDialogService dialogService) {
        this.dialogService = dialogService;
    }

    private FileOperationPromptService() {
        this(new AppDialogService());
    }

    public void showMessage(Component parent, Object message, String title, int messageType) {
        dialogService.showMessage(parent, message, title, messageType);
    }

    /**
     * A count of zero or less shows a warning and returns false without asking. Otherwise the
     * trash flag picks the message key, and only YES returns true.
     */
    public boolean confirmDeleteCount(Component parent, int sourceCount, boolean useTrash) {
        if (sourceCount <= 0) {
            dialogService.showMessage(parent, I18n.tr("error.no_selection"), I18n.tr("dialog.delete_error"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        int choice = dialogService.confirm(
                parent,
                I18n.tr(useTrash ? "dialog.delete_confirm_trash_message" : "dialog.delete_confirm_message", sourceCount),
                I18n.tr("dialog.delete_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * The switch expression has no default branch, so it must name every OperationType constant,
     * as errorTitleFor must too.
     */
    private String titleFor(OperationType type) {
        return switch (type) {
            case COPY -> I18n.tr("dialog.copy_title");
            case MOVE -> I18n.tr("dialog.move_title");
            case DELETE -> I18n.tr("dialog.delete_confirm_title");
            case RESTORE -> I18n.tr("dialog.trash_restore_title");
            case SYNC -> I18n.tr("dialog.sync_title");
            case TIMESTAMP -> I18n.tr("dialog.timestamp_title");
        };
    }

    private String errorTitleFor(OperationType type) {
        return switch (type) {
            case COPY -> I18n.tr("dialog.copy_error");
            case MOVE -> I18n.tr("dialog.move_error");
            case DELETE -> I18n.tr("dialog.delete_error");
            case RESTORE -> I18n.tr("dialog.trash_restore_error");
            case SYNC -> I18n.tr("dialog.sync_error");
            case TIMESTAMP -> I18n.tr("dialog.timestamp_error");
        };
    }

    /**
     * Same guard as confirmDeleteCount, but with an OK/Cancel dialog, so only OK counts as
     * consent.
     */
    public boolean confirmRestoreFromTrashCount(Component parent, int sourceCount) {
        if (sourceCount <= 0) {
            dialogService.showMessage(parent, I18n.tr("error.no_selection"), I18n.tr("dialog.trash_restore_title"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.trash_restore_confirm_message", sourceCount),
                I18n.tr("dialog.trash_restore_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE
        );
        return choice == JOptionPane.OK_OPTION;
    }

    /**
     * Returns null when nothing is selected, the destination is null, the name prompt is cancelled
     * or rejected, or the confirmation is not OK. Any type other than COPY uses the move message
     * keys.
     */
    public EntryCopyMoveDecision confirmCopyOrMove(
            Component parent,
            OperationType type,
            List<FileItem> sources,
            PanelLocation destinationDirectory
    ) {
        if (sources == null || sources.isEmpty()) {
            dialogService.showMessage(parent, I18n.tr("error.no_selection"), titleFor(type), JOptionPane.WARNING_MESSAGE);
            return null;
        }
        if (destinationDirectory == null) {
            dialogService.showMessage(parent, I18n.tr("error.invalid_destination"), titleFor(type), JOptionPane.WARNING_MESSAGE);
            return null;
        }

        String singleTargetName = null;
        // With exactly one source, the user may rename the target first. The dialog preselects the
        // name without its extension, and a null result means the prompt was cancelled or the name
        // failed validation.
        if (sources.size() == 1) {
            singleTargetName = askTargetName(parent, type, destinationDirectory.displayPath(), sources.get(0));
            if (singleTargetName == null) {
                return null;
            }
        }

        StringBuilder message = new StringBuilder();
        // The single-item message shows the source name, the chosen name and the destination.
        // Several items show only a count and the destination.
        if (sources.size() == 1 && singleTargetName != null) {
            message.append(I18n.tr(
                    type == OperationType.COPY ? "dialog.copy_confirm_single_message" : "dialog.move_confirm_single_message",
                    sources.get(0).fileName(),
                    singleTargetName,
                    destinationDirectory.displayPath()
            ));
        } else {
            message.append(I18n.tr(
                    type == OperationType.COPY ? "dialog.copy_confirm_message" : "dialog.move_confirm_message",
                    sources.size(),
                    destinationDirectory.displayPath()
            ));
        }

        int choice = dialogService.confirm(
                parent,
                message.toString(),
                titleFor(type),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE
        );
        if (choice != JOptionPane.OK_OPTION) {
            return null;
        }
        // singleTargetName stays null when several sources were selected, so callers keep each
        // source's own name.
        return new EntryCopyMoveDecision(destinationDirectory, singleTargetName);
    }

    /**
     * A null plan, a null summary or zero planned changes shows an info message and returns false,
     * so the user is never asked to confirm a no-op.
     */
    public boolean confirmDirectorySync(Component parent, DirectorySyncPlan plan) {
        DirectorySyncPlanSummary summary = plan == null ? null : plan.summary();
        if (summary == null || summary.plannedChanges() <= 0) {
            dialogService.showMessage(
                    parent,
                    I18n.tr("dialog.directory_sync_no_changes"),
                    I18n.tr("dialog.sync_title"),
                    JOptionPane.INFORMATION_MESSAGE
            );
            return false;
        }
        // A missing direction or mode becomes an empty label rather than a lookup of a null key.
        String directionLabel = plan.direction() == null ? "" : I18n.tr(plan.direction().labelKey());
        String modeLabel = plan.mode() == null ? "" : I18n.tr(plan.mode().labelKey());
        String sourceRoot = displayPath(plan.sourceRoot());
        String targetRoot = displayPath(plan.targetRoot());
        // All nine values are passed in the same order whichever key is chosen. The template for
        // each key decides which of them it shows.
        String messageKey = summary.deletions() > 0
                ? "dialog.directory_sync_confirm_message_with_deletions"
                : "dialog.directory_sync_confirm_message";
        int choice = dialogService.confirm(
                parent,
                I18n.tr(messageKey,
                summary.plannedChanges(),
                directionLabel,
                summary.skipped(),
                summary.conflicts(),
                summary.inaccessible(),
                summary.deletions(),
                modeLabel,
                sourceRoot,
                targetRoot),
                I18n.tr("dialog.directory_sync_confirm_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        return choice == JOptionPane.OK_OPTION;
    }

    /**
     * Gives "-" for a null location or for a null or blank display path, so the confirmation never
     * shows an empty root.
     */
    private static String displayPath(PanelLocation location) {
        if (location == null || location.displayPath() == null || location.displayPath().isBlank()) {
            return "-";
        }
        return location.displayPath();
    }

    /**
     * The choice is compared with YES_OPTION, which is 0, the index of the recompare option.
     * Close, or any other returned value such as a dismissed dialog, yields false.
     */
    public boolean confirmDirectorySyncPreviewStale(Component parent, String message, String title) {
        Object[] options = new Object[]{
                I18n.tr("dialog.directory_compare_recompare"),
                I18n.tr("button.close")
        };
        int choice = dialogService.choose(
                parent,
                message == null ? "" : message,
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                options,
                options[0]
        );
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Passing null removes the compare option from later conflict prompts.
     */
    public void setConflictCompareHandler(ConflictCompareHandler handler) {
        this.conflictCompareHandler = handler;
    }

    /**
     * Each call creates a fresh memory for "apply to all", so an answer given during one operation
     * never carries over into another.
     */
    public EntryConflictResolver createEntryConflictResolver(Component parent) {
        AtomicReference<EntryConflictResolution> rememberedResolution = new AtomicReference<>();
        return new EntryConflictResolver() {
            @Override
            public EntryConflictResolution resolve(OperationType type, String sourceLabel, String targetLabel, String suggestedTargetName) {
                // Passing null items turns off compare, because compareAvailable needs both items.
                return resolve(type, null, null, sourceLabel, targetLabel, suggestedTargetName);
            }

            @Override
            public EntryConflictResolution resolve(
                    OperationType type,
                    FileItem sourceItem,
                    FileItem targetItem,
                    String sourceLabel,
                    String targetLabel,
                    String suggestedTargetName
            ) {
                // An answer remembered from an earlier conflict skips the dialog entirely.
                EntryConflictResolution reused = reusableResolution(rememberedResolution.get(), suggestedTargetName);
                if (reused != null) {
                    return reused;
                }

                JPanel panel = new JPanel(new BorderLayout(8, 8));
                JPanel text = new JPanel(new GridLayout(0, 1, 4, 4));
                text.add(new JLabel(I18n.tr("dialog.conflict_message", sourceLabel)));
                text.add(new JLabel(I18n.tr("dialog.source_label", sourceLabel)));
                text.add(new JLabel(I18n.tr("dialog.destination_label", targetLabel)));
                panel.add(text, BorderLayout.CENTER);

                JCheckBox applyToAllBox = new JCheckBox(I18n.tr("dialog.conflict_apply_all"));
                panel.add(applyToAllBox, BorderLayout.SOUTH);

                // Option indices are overwrite 0, skip 1 and rename 2, then compare 3 when it is
                // available, with cancel last. The switch below depends on this order.
                boolean compareAvailable = compareAvailable(sourceItem, targetItem);
                int choice;
                // The same panel is reused on every pass, so the apply-to-all checkbox keeps its
                // state across compare rounds.
                while (true) {
                    List<Object> options = new ArrayList<>();
                    options.add(I18n.tr("dialog.conflict_overwrite"));
                    options.add(I18n.tr("dialog.conflict_skip"));
                    options.add(I18n.tr("dialog.conflict_rename"));
                    if (compareAvailable) {
                        options.add(I18n.tr("dialog.conflict_compare"));
                    }
                    options.add(I18n.tr("dialog.conflict_cancel"));

                    choice = dialogService.choose(
                            parent,
                            panel,
                            titleFor(type),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            options.toArray(),
                            options.get(0)
                    );
                    // Without compare, index 3 is cancel, so the loop may only repeat when compare
                    // is on the list. Any other choice ends the loop.
                    if (!compareAvailable || choice != 3) {
                        break;
                    }
                    // After comparing, the conflict prompt is shown again.
                    conflictCompareHandler.compare(sourceItem, targetItem);
                }

                // Any value other than 0 to 2 cancels. This includes the cancel index and values
                // outside the option list. A cancel is never remembered for all entries.
                EntryConflictResolution resolution = switch (choice) {
                    case 0 -> new EntryConflictResolution(ConflictStrategy.OVERWRITE, null, applyToAllBox.isSelected());
                    case 1 -> new EntryConflictResolution(ConflictStrategy.SKIP, null, applyToAllBox.isSelected());
                    // If the user cancels the rename prompt or types an invalid name, the whole
                    // operation is cancelled rather than this entry being skipped.
                    case 2 -> promptEntryRename(parent, type, targetLabel, suggestedTargetName, applyToAllBox.isSelected());
                    default -> new EntryConflictResolution(ConflictStrategy.CANCEL, null, false);
                };
                // Only answers marked apply-to-all are stored. A stored rename can be replaced
                // when a later conflict has no suggested name and prompts again.
                if (resolution != null && resolution.applyToAll()) {
                    rememberedResolution.set(resolution);
                }
                return resolution;
            }
        };
    }

    /**
     * Unlike the copy/move resolver, this one offers no overwrite, and it offers rename only when
     * a non-blank suggested name exists. It has its own apply-to-all memory.
     */
    public EntryConflictResolver createRestoreConflictResolver(Component parent) {
        AtomicReference<EntryConflictResolution> rememberedResolution = new AtomicReference<>();
        return new EntryConflictResolver() {
            @Override
            public EntryConflictResolution resolve(OperationType type, String sourceLabel, String targetLabel, String suggestedTargetName) {
                return resolve(type, null, null, sourceLabel, targetLabel, suggestedTargetName);
            }

            @Override
            public EntryConflictResolution resolve(
                    OperationType type,
                    FileItem sourceItem,
                    FileItem targetItem,
                    String sourceLabel,
                    String targetLabel,
                    String suggestedTargetName
            ) {
                EntryConflictResolution reused = reusableResolution(rememberedResolution.get(), suggestedTargetName);
                if (reused != null) {
                    return reused;
                }

                JPanel panel = new JPanel(new BorderLayout(8, 8));
                JPanel text = new JPanel(new GridLayout(0, 1, 4, 4));
                text.add(new JLabel(I18n.tr("dialog.restore_conflict_message", sourceLabel)));
                text.add(new JLabel(I18n.tr("dialog.destination_label", targetLabel)));
                panel.add(text, BorderLayout.CENTER);

                JCheckBox applyToAllBox = new JCheckBox(I18n.tr("dialog.conflict_apply_all"));
                panel.add(applyToAllBox, BorderLayout.SOUTH);

                boolean renameAvailable = suggestedTargetName != null && !suggestedTargetName.isBlank();
                boolean compareAvailable = compareAvailable(sourceItem, targetItem);
                int choice;
                // With rename, the order is rename 0, skip 1, compare 2 if available, then cancel.
                // Without rename, it is skip 0, compare 1 if available, then cancel.
                while (true) {
                    List<Object> options = new ArrayList<>();
                    if (renameAvailable) {
                        options.add(I18n.tr("dialog.restore_conflict_rename"));
                    }
                    options.add(I18n.tr("dialog.conflict_skip"));
                    if (compareAvailable) {
                        options.add(I18n.tr("dialog.conflict_compare"));
                    }
                    options.add(I18n.tr("dialog.conflict_cancel"));

                    choice = dialogService.choose(
                            parent,
                            panel,
                            titleFor(OperationType.RESTORE),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            options.toArray(),
                            options.get(0)
                    );
                    if (!compareAvailable) {
                        break;
                    }

                    // Example: with rename offered, compare sits at 2; without rename, it sits at
                    // 1. Choosing it shows the comparison and then repeats the prompt.
                    int compareIndex = renameAvailable ? 2 : 1;
                    if (choice != compareIndex) {
                        break;
                    }
                    // After comparing, the conflict prompt is shown again.
                    conflictCompareHandler.compare(sourceItem, targetItem);
                }

                EntryConflictResolution resolution;
                // The compare index never gets this far because the loop only exits on other
                // choices, so each branch maps only the real answers and treats everything else as
                // cancel.
                if (renameAvailable) {
                    resolution = switch (choice) {
                        case 0 -> promptEntryRename(parent, OperationType.RESTORE, targetLabel, suggestedTargetName, applyToAllBox.isSelected());
                        case 1 -> new EntryConflictResolution(ConflictStrategy.SKIP, null, applyToAllBox.isSelected());
                        default -> new EntryConflictResolution(ConflictStrategy.CANCEL, null, false);
                    };
                } else {
                    resolution = switch (choice) {
                        case 0 -> new EntryConflictResolution(ConflictStrategy.SKIP, null, applyToAllBox.isSelected());
                        default -> new EntryConflictResolution(ConflictStrategy.CANCEL, null, false);
                    };
                }
                if (resolution != null && resolution.applyToAll()) {
                    rememberedResolution.set(resolution);
                }
                return resolution;
            }
        };
    }

    /**
     * Runs on the caller's thread while a conflict prompt is open. The prompt is shown again after
     * it returns.
     */
    @FunctionalInterface
    public interface ConflictCompareHandler {
        void compare(FileItem sourceItem, FileItem targetItem);
    }

    /**
     * Compare needs a registered handler and two non-directory items. The four-argument resolve
     * overloads pass null items, so they never offer it.
     */
    private boolean compareAvailable(FileItem sourceItem, FileItem targetItem) {
        return conflictCompareHandler != null
                && sourceItem != null
                && targetItem != null
                && !sourceItem.directory()
                && !targetItem.directory();
    }

    /**
     * A remembered rename is not reused verbatim: each conflict gets its own suggested name. For
     * example, after a user typed "final.txt" with apply-to-all, a later conflict suggesting "b
     * (1).txt" resolves to RENAME "b (1).txt". A blank suggestion returns null, which makes the
     * caller prompt again. Other strategies are copied unchanged.
     */
    private EntryConflictResolution reusableResolution(EntryConflictResolution remembered, String suggestedTargetName) {
        if (remembered == null || !remembered.applyToAll()) {
            return null;
        }
        if (remembered.strategy() == ConflictStrategy.RENAME) {
            if (suggestedTargetName == null || suggestedTargetName.isBlank()) {
                return null;
            }
            return new EntryConflictResolution(ConflictStrategy.RENAME, suggestedTargetName, true);
        }
        return new EntryConflictResolution(remembered.strategy(), remembered.targetName(), true);
    }

    /**
     * Same report without a retry option; the return value is dropped.
     */
    public void showOperationSummary(Component parent, OperationResult result) {
        showOperationSummary(parent, result, false);
    }

    /**
     * Returns false, with no dialog, for a null result or one without issues. Otherwise it returns
     * what the chosen dialog returns, which for single-item issues is true only when Retry was
     * picked.
     */
    public boolean showOperationSummary(Component parent, OperationResult result, boolean retryAvailable) {
        if (result == null || !result.hasIssues()) {
            return false;
        }

        if (!result.shouldShowIssueSummary()) {
            // Results that don't call for a full summary get a short single-item message instead.
            return showSingleItemIssue(parent, result, retryAvailable);
        }

        String report = OperationResultReportFormatter.format(result);
        // A partial result gets a warning with the generic report title. A full failure or an
        // aborted run gets an error styled with the operation's own error title.
        String title = (!result.isFullFailure() && !result.aborted())
                ? I18n.tr("dialog.operation_report_title")
                : errorTitleFor(result.type());
        int messageType = (!result.isFullFailure() && !result.aborted())
                ? JOptionPane.WARNING_MESSAGE
                : JOptionPane.ERROR_MESSAGE;
        Dimension preferredSize = new Dimension(640, 420);
        return dialogService.showOperationReport(parent, report, title, messageType, preferredSize, retryAvailable);
    }

    /**
     * A single failure shows its trimmed path label above the failure message. A single skip shows
     * the skipped label above a fixed localized text. Any other result shows nothing and returns
     * false.
     */
    private boolean showSingleItemIssue(Component parent, OperationResult result, boolean retryAvailable) {
        if (result.isSingleFailure() && !result.failures().isEmpty()) {
            OperationFailure failure = result.failures().getFirst();
            String label = failure.pathLabel() == null ? "" : failure.pathLabel().trim();
            String message = label.isBlank()
                    ? failure.message()
                    : label + System.lineSeparator() + failure.message();
            return showSingleIssueMessage(parent, message, errorTitleFor(result.type()), JOptionPane.ERROR_MESSAGE, retryAvailable);
        }
        if (result.isSingleSkipped()) {
            String label = result.skippedItems().isEmpty() ? "" : result.skippedItems().getFirst().trim();
            String skippedText = I18n.tr("log.operation_skipped_item");
            String message = label.isBlank() ? skippedText : label + System.lineSeparator() + skippedText;
            return showSingleIssueMessage(parent, message, titleFor(result.type()), JOptionPane.WARNING_MESSAGE, retryAvailable);
        }
        return false;
    }

    /**
     * Without retry, a plain message is shown and false returned. With retry, Retry is option 0,
     * so only that choice matches YES_OPTION and returns true.
     */
    private boolean showSingleIssueMessage(Component parent, String message, String title, int messageType, boolean retryAvailable) {
        if (!retryAvailable) {
            dialogService.showMessage(parent, message, title, messageType);
            return false;
        }

        Object[] options = new Object[] {
                I18n.tr("dialog.operation_report_retry"),
                I18n.tr("button.close")
        };
        int choice = dialogService.choose(
                parent,
                message,
                title,
                JOptionPane.DEFAULT_OPTION,
                messageType,
                options,
                options[0]
        );
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * A null name, meaning the prompt was cancelled or rejected, becomes a CANCEL that is never
     * applied to all. An accepted name is trimmed before use.
     */
    private EntryConflictResolution promptEntryRename(
            Component parent,
            OperationType type,
            String targetLabel,
            String suggestedTargetName,
            boolean applyToAll
    ) {
        String renamed = askTargetName(parent, type, targetLabel, suggestedTargetName);
        if (renamed == null) {
            return new EntryConflictResolution(ConflictStrategy.CANCEL, null, false);
        }
        return new EntryConflictResolution(ConflictStrategy.RENAME, renamed.trim(), applyToAll);
    }

    /**
     * The default name is the file name. The preselected range follows the item's display name, so
     * see the FileItem overload of targetNameSelectionEnd.
     */
    private String askTargetName(Component parent, OperationType type, String destinationLabel, FileItem source) {
        String defaultName = source == null ? "" : source.fileName();
        return askTargetName(parent, type, destinationLabel, defaultName, targetNameSelectionEnd(source, defaultName));
    }

    /**
     * Used for conflict renames. The preselection stops before the last extension of the suggested
     * name.
     */
    private String askTargetName(Component parent, OperationType type, String destinationLabel, String defaultName) {
        return askTargetName(parent, type, destinationLabel, defaultName, targetNameSelectionEnd(defaultName));
    }

    /**
     * A name rejected by FileNameValidator shows the validator's message and returns null without
     * reopening the prompt, so the caller treats it like Cancel.
     */
    private String askTargetName(
            Component parent,
            OperationType type,
            String destinationLabel,
            String defaultName,
            int selectionEnd
    ) {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.add(new JLabel(I18n.tr("dialog.destination_directory_label", destinationLabel)));
        fields.add(new JLabel(I18n.tr("dialog.target_name_label")));
        JTextField targetNameField = new JTextField(defaultName, 28);
        installInitialTargetNameSelection(targetNameField, selectionEnd);
        fields.add(targetNameField);
        panel.add(fields, BorderLayout.CENTER);

        int choice = dialogService.confirm(
                parent,
                panel,
                titleFor(type),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                targetNameField
        );
        if (choice != JOptionPane.OK_OPTION) {
            return null;
        }

        String value = targetNameField.getText();
        try {
            return FileNameValidator.requireValidName(value);
        } catch (IOException ex) {
            dialogService.showMessage(parent, ex.getMessage(), titleFor(type), JOptionPane.WARNING_MESSAGE);
            return null;
        }
    }

    /**
     * When the source has a non-blank display name, that many characters are selected, capped at
     * the target length. For example, a 5-character display name with the target "photo.jpg"
     * selects 5 characters, while a 3-character target selects 3.
     */
    static int targetNameSelectionEnd(FileItem source, String targetName) {
        String safeTargetName = targetName == null ? "" : targetName;
        String displayName = source == null ? null : source.name();
        if (displayName != null && !displayName.isBlank()) {
            return Math.min(displayName.length(), safeTargetName.length());
        }
        return targetNameSelectionEnd(safeTargetName);
    }

    /**
     * Selects up to the last dot only when that dot is neither first nor last. So "report.txt"
     * gives 6, "a.b.c" gives 3, and both ".bashrc" and "name." select the whole text (7 and 5).
     */
    static int targetNameSelectionEnd(String targetName) {
        String safeTargetName = targetName == null ? "" : targetName;
        int dot = safeTargetName.lastIndexOf('.');
        if (dot > 0 && dot < safeTargetName.length() - 1) {
            return dot;
        }
        return safeTargetName.length();
    }

    private static void installInitialTargetNameSelection(JTextField field, int selectionEnd) {
        if (field == null) {
            return;
        }
        // The end is clamped to the range from 0 to the text length, so a stale or oversized value
        // cannot make setSelectionEnd go past the document.
        int end = Math.max(0, Math.min(selectionEnd, field.getDocument().getLength()));
        selectTargetNameRange(field, end);
        // The range is applied once more on the first focus gain only. Later focus gains leave
        // whatever selection the user made.
        field.addFocusListener(new FocusAdapter() {
            private boolean selected;

            @Override
            public void focusGained(FocusEvent event) {
                if (selected) {
                    return;
                }
                selected = true;
                selectTargetNameRange(field, end);
            }
        });
    }

    private static void selectTargetNameRange(JTextField field, int selectionEnd) {
        field.setSelectionStart(0);
        field.setSelectionEnd(selectionEnd);
    }

    /**
     * singleTargetName is null unless exactly one source was confirmed.
     */
    public record EntryCopyMoveDecision(PanelLocation destinationDirectory, String singleTargetName) {
    }
}
