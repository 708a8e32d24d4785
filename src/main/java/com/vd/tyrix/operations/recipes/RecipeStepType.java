/*
 * Each step type declares the output kind it produces, and which output kinds of a previous step
 * it accepts as its source and as its target. An empty target set means the type takes no target
 * at all. RecipeStep relies on this through requiresTarget to discard targets. The two accept
 * methods let callers check whether one step can feed the next.
 */
package com.vd.tyrix.operations.recipes;

import java.util.EnumSet;
import java.util.Set;

public enum RecipeStepType {
    COPY(StepOutputKind.ENTRIES,
            EnumSet.of(StepOutputKind.FILE, StepOutputKind.DIRECTORY, StepOutputKind.ENTRIES),
            EnumSet.of(StepOutputKind.DIRECTORY, StepOutputKind.LOCATION)),
    ARCHIVE(StepOutputKind.FILE,
            EnumSet.of(StepOutputKind.FILE, StepOutputKind.DIRECTORY, StepOutputKind.ENTRIES),
            EnumSet.of(StepOutputKind.DIRECTORY, StepOutputKind.LOCATION)),
    TXVAULT(StepOutputKind.FILE,
            EnumSet.of(StepOutputKind.FILE, StepOutputKind.DIRECTORY, StepOutputKind.ENTRIES),
            EnumSet.of(StepOutputKind.DIRECTORY, StepOutputKind.LOCATION)),
    EXTRACT(StepOutputKind.ENTRIES,
            EnumSet.of(StepOutputKind.FILE),
            EnumSet.of(StepOutputKind.DIRECTORY, StepOutputKind.LOCATION)),
    RENAME(StepOutputKind.ENTRIES,
            EnumSet.of(StepOutputKind.FILE, StepOutputKind.DIRECTORY, StepOutputKind.ENTRIES),
            EnumSet.noneOf(StepOutputKind.class)),
    TIMESTAMP(StepOutputKind.ENTRIES,
            EnumSet.of(StepOutputKind.FILE, StepOutputKind.DIRECTORY, StepOutputKind.ENTRIES),
            EnumSet.noneOf(StepOutputKind.class)),
    DELETE(StepOutputKind.NONE,
            EnumSet.of(StepOutputKind.FILE, StepOutputKind.DIRECTORY, StepOutputKind.ENTRIES),
            EnumSet.noneOf(StepOutputKind.class));

    private final StepOutputKind outputKind;
    private final Set<StepOutputKind> acceptedSourceOutputs;
    private final Set<StepOutputKind> acceptedTargetOutputs;

    /**
     * A null output kind becomes NONE. Both sets are copied into unmodifiable sets.
     */
    RecipeStepType(StepOutputKind outputKind,
                   Set<StepOutputKind> acceptedSourceOutputs,
                   Set<StepOutputKind> acceptedTargetOutputs) {
        this.outputKind = outputKind == null ? StepOutputKind.NONE : outputKind;
        this.acceptedSourceOutputs = Set.copyOf(acceptedSourceOutputs);
        this.acceptedTargetOutputs = Set.copyOf(acceptedTargetOutputs);
    }

    public StepOutputKind outputKind() {
        return outputKind;
    }

    public boolean requiresTarget() {
        return !acceptedTargetOutputs.isEmpty();
    }

    /**
     * A null previous output is never accepted. Example: EXTRACT accepts only FILE, so it can
     * follow ARCHIVE (FILE) but not COPY (ENTRIES).
     */
    public boolean acceptsPreviousSource(StepOutputKind previousOutput) {
        return previousOutput != null && acceptedSourceOutputs.contains(previousOutput);
    }

    /**
     * Only DIRECTORY and LOCATION outputs are accepted, and only by types that take a target.
     */
    public boolean acceptsPreviousTarget(StepOutputKind previousOutput) {
        return previousOutput != null && acceptedTargetOutputs.contains(previousOutput);
    }
}
