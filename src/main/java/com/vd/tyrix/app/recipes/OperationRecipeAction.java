/*
 * Wraps one recipe definition as a Swing action that runs it through the controller, and enables
 * itself only when the controller reports the feature available and the recipe executable.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.app.actions.AvailabilityAwareAction;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.recipes.RecipeDefinition;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class OperationRecipeAction extends AbstractAction implements AvailabilityAwareAction {

    private final RecipeDefinition definition;
    private final OperationRecipeController controller;

    OperationRecipeAction(RecipeDefinition definition, OperationRecipeController controller) {
        super(definition == null ? "" : definition.name());
        this.definition = definition;
        this.controller = controller;
        refreshAvailability();
    }

    RecipeDefinition definition() {
        return definition;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (controller != null) {
            controller.execute(definition);
        }
    }

    @Override
    public void refreshAvailability() {
        // Without a controller or the operation-sequence feature, the action is disabled and its
        // tooltip says a license is required; otherwise the tooltip shows the recipe name.
        if (controller == null || !controller.operationSequenceFeatureAvailable()) {
            setEnabled(false);
            putValue(SHORT_DESCRIPTION, I18n.tr("license.feature_required.tooltip"));
            return;
        }
        putValue(SHORT_DESCRIPTION, definition == null ? "" : definition.name());
        setEnabled(controller != null && controller.canExecute(definition));
    }
}
