/*
 * Turns a recipe into a run plan by resolving where each step reads from and writes to before
 * anything runs. plan walks the steps in order and hands each one the output kind of the step
 * before it, so a step may use the previous result only when its type accepts that kind. A missing
 * source defaults to the active panel's selection and a missing target to the passive panel's
 * folder. Stored and remote locations are resolved through the persistence service, and any value
 * that cannot be resolved aborts planning with a localized IOException.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.recipes.RecipeDefinition;
import com.vd.tyrix.operations.recipes.RecipeLocationSpec;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.operations.recipes.StepOutputKind;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryLocationPersistencePurpose;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class RecipeRunPlanner {
    private final PanelPersistenceService panelPersistenceService;

    /**
     * A null service is replaced by a new default instance, so the field is never null.
     */
    RecipeRunPlanner(PanelPersistenceService panelPersistenceService) {
        this.panelPersistenceService = panelPersistenceService == null
                ? new PanelPersistenceService()
                : panelPersistenceService;
    }

    /**
     * Fails fast on an invalid recipe or context, then returns one RecipePlanStep per recipe step.
     */
    RecipeRunPlan plan(RecipeDefinition recipe, RecipeInvocationContext context) throws IOException {
        if (recipe == null || !recipe.valid()) {
            throw new IOException(I18n.tr("recipe.error.invalid"));
        }
        if (context == null || !context.valid()) {
            throw new IOException(I18n.tr("recipe.error.no_active_panel"));
        }
        List<RecipePlanStep> steps = new ArrayList<>();
        // Stays null for the first step, which has no previous result; the step type's accepts
        // checks decide whether a previous-result reference is allowed then.
        StepOutputKind previousOutputKind = null;
        boolean usesTemporaryTarget = false;
        int index = 0;
        for (RecipeStep step : recipe.steps()) {
            // Incremented before use, so step numbers start at 1.
            index++;
            RecipeResolvedValue source = resolveSource(step, context, previousOutputKind);
            // A step type that needs no target gets a null target.
            RecipeResolvedValue target = step.type().requiresTarget()
                    ? resolveTarget(step, context, previousOutputKind)
                    : null;
            // Once any target is temporary the flag stays true for the rest of the loop.
            usesTemporaryTarget = usesTemporaryTarget || (target != null && target.temporary());
            steps.add(new RecipePlanStep(index, step, previousOutputKind, source, target));
            // Updated only after the step is recorded, so each step is checked against the output
            // kind of the step just before it and not its own.
            previousOutputKind = step.outputKind();
        }
        return new RecipeRunPlan(recipe, steps, usesTemporaryTarget);
    }

    private RecipeResolvedValue resolveSource(
            RecipeStep step,
            RecipeInvocationContext context,
            StepOutputKind previousOutputKind
    ) throws IOException {
        // A step without a source spec reads the active panel's selection.
        RecipeLocationSpec spec = step.source() == null ? RecipeLocationSpec.selectedEntries() : step.source();
        return switch (spec.kind()) {
            case SELECTED_ENTRIES -> {
                List<FileItem> entries = selectedEntries(context.activePanel());
                // An empty selection is an error, including one where every item was dropped for
                // lacking an entry.
                if (entries.isEmpty()) {
                    throw new IOException(I18n.tr("error.no_selection"));
                }
                yield RecipeResolvedValue.entries(spec.kind(), entryListLabel(entries), entries);
            }
            case CURRENT_FOLDER -> {
                // The current folder becomes a one-item entry list rather than a location.
                FileItem folder = itemForLocation(context.activePanel().getCurrentLocation());
                if (folder == null) {
                    throw new IOException(I18n.tr("error.invalid_source_generic"));
                }
                yield RecipeResolvedValue.entries(spec.kind(), folderLabel(folder), List.of(folder));
            }
            case FIXED_LOCATION -> {
                PanelLocation location = resolveFixedSourceLocation(step, spec);
                // A local path that is already gone leaves nothing to delete.
                if (step.type() == RecipeStepType.DELETE && location.localPath() != null && Files.notExists(location.localPath())) {
                    yield RecipeResolvedValue.entries(spec.kind(), location.displayPath(), List.of());
                }
                // Reached for non-delete steps, and for deletes whose path exists or is not local;
                // these need a real item.
                FileItem item = itemForLocation(location);
                if (item == null) {
                    throw new IOException(I18n.tr("error.invalid_source_generic"));
                }
                yield RecipeResolvedValue.entries(spec.kind(), folderLabel(item), List.of(item));
            }
            case SAVED_REMOTE_CONNECTION -> {
                PanelLocation location = resolveSavedRemoteConnection(spec);
                FileItem item = itemForLocation(location);
                if (item == null) {
                    throw new IOException(I18n.tr("error.invalid_source_generic"));
                }
                yield RecipeResolvedValue.entries(spec.kind(), folderLabel(item), List.of(item));
            }
            case PREVIOUS_RESULT -> {
                // Only compatibility is checked here; the returned value carries no entries or
                // location, just the previous-result flag.
                if (!step.type().acceptsPreviousSource(previousOutputKind)) {
                    throw new IOException(I18n.tr("recipe.error.previous_result_incompatible"));
                }
                yield RecipeResolvedValue.previous(spec.kind());
            }
            // These kinds are accepted only as targets, so as sources they are rejected.
            case OTHER_PANEL_FOLDER, TMP -> throw new IOException(I18n.tr("error.invalid_source_generic"));
        };
    }

    private PanelLocation resolveFixedSourceLocation(RecipeStep step, RecipeLocationSpec spec) throws IOException {
        // DELETE steps go through resolveStoredLocationReference and all other types through
        // resolveStoredLocation; both use the user-saved-reference purpose.
        PanelLocation location = step.type() == RecipeStepType.DELETE
                ? panelPersistenceService.resolveStoredLocationReference(
                spec.location(),
                EntryLocationPersistencePurpose.USER_SAVED_REFERENCE
        )
                : panelPersistenceService.resolveStoredLocation(
                spec.location(),
                EntryLocationPersistencePurpose.USER_SAVED_REFERENCE
        );
        if (location == null) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        return location;
    }

    private RecipeResolvedValue resolveTarget(
            RecipeStep step,
            RecipeInvocationContext context,
            StepOutputKind previousOutputKind
    ) throws IOException {
        // A step without a target spec writes to the passive panel's current folder.
        RecipeLocationSpec spec = step.target() == null ? RecipeLocationSpec.otherPanelFolder() : step.target();
        return switch (spec.kind()) {
            // A selection cannot serve as a destination.
            case SELECTED_ENTRIES -> throw new IOException(I18n.tr("error.invalid_destination"));
            case CURRENT_FOLDER -> RecipeResolvedValue.location(spec.kind(), requireLocation(context.activePanel()));
            case FIXED_LOCATION -> RecipeResolvedValue.location(spec.kind(), resolveStoredLocation(spec.location()));
            case SAVED_REMOTE_CONNECTION -> RecipeResolvedValue.location(spec.kind(), resolveSavedRemoteConnection(spec));
            case PREVIOUS_RESULT -> {
                if (!step.type().acceptsPreviousTarget(previousOutputKind)) {
                    throw new IOException(I18n.tr("recipe.error.previous_result_incompatible"));
                }
                yield RecipeResolvedValue.previous(spec.kind());
            }
            case OTHER_PANEL_FOLDER -> RecipeResolvedValue.location(spec.kind(), requireLocation(context.passivePanel()));
            // Resolves no location; the temporary flag is what makes plan set usesTemporaryTarget.
            case TMP -> RecipeResolvedValue.temporaryTarget();
        };
    }

    private List<FileItem> selectedEntries(FilePanel panel) {
        if (panel == null) {
            return List.of();
        }
        List<FileItem> entries = panel.getOperationTargetItems();
        // A null list becomes empty, and null items or items without an entry are dropped.
        return entries == null ? List.of() : entries.stream().filter(item -> item != null && item.entry() != null).toList();
    }

    /**
     * A missing panel or a panel without a current location both report an invalid destination.
     */
    private PanelLocation requireLocation(FilePanel panel) throws IOException {
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        if (location == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return location;
    }

    /**
     * Used for fixed targets; fixed sources use resolveFixedSourceLocation, which reports a source
     * error instead.
     */
    private PanelLocation resolveStoredLocation(String text) throws IOException {
        PanelLocation location = panelPersistenceService.resolveStoredLocation(text, EntryLocationPersistencePurpose.USER_SAVED_REFERENCE);
        if (location == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return location;
    }

    private PanelLocation resolveSavedRemoteConnection(RecipeLocationSpec spec) throws IOException {
        PanelLocation location = panelPersistenceService.resolveSavedRemoteConnectionLocation(
                spec.savedRemoteConnectionId(),
                spec.savedRemotePath()
        );
        if (location == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return location;
    }

    /**
     * Returns null when the location has no entry form. An existing local path gets its item from
     * the local provider; anything else gets an item built from the location with size 0 and the
     * current time.
     */
    private FileItem itemForLocation(PanelLocation location) {
        if (location == null || location.asEntry() == null) {
            return null;
        }
        if (location.localPath() != null && Files.exists(location.localPath())) {
            return EntryProviders.local().fileItemForPath(location.localPath());
        }
        String fileName = fileNameFrom(location.displayPath());
        return FileItem.from(location.asEntry(), location, fileName, 0L, Instant.now(), "", true);
    }

    /**
     * One entry yields its path; two or more yield the localized count message, so three entries
     * give the entry_count text with 3.
     */
    private static String entryListLabel(List<FileItem> entries) {
        if (entries == null || entries.isEmpty()) {
            return "";
        }
        if (entries.size() == 1) {
            return folderLabel(entries.get(0));
        }
        return I18n.tr("recipe.preview.entry_count", entries.size());
    }

    /**
     * Prefers the provider's display path, then the file name, then "".
     */
    private static String folderLabel(FileItem item) {
        if (item == null) {
            return "";
        }
        if (item.entry() != null) {
            String display = item.entry().provider().displayEntryPath(item.entry());
            if (display != null && !display.isBlank()) {
                return display;
            }
        }
        return item.fileName() == null ? "" : item.fileName();
    }

    /**
     * For example, "/data/report.txt" gives "report.txt", while "/data/" ends with its separator
     * and is returned whole, as is a name with no separator.
     */
    private static String fileNameFrom(String displayPath) {
        String text = displayPath == null ? "" : displayPath.trim();
        if (text.isBlank()) {
            return "";
        }
        // The later of the two separators counts, so both forward-slash and backslash paths work.
        int slash = Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\'));
        if (slash >= 0 && slash < text.length() - 1) {
            return text.substring(slash + 1);
        }
        return text;
    }
}
