/*
 * Wraps one configured external operation as a Swing action that runs it through the controller.
 * The constructor swaps a null definition for a blank one, keys the action command on the
 * definition id and starts disabled. The action stays disabled until refreshAvailability runs,
 * which checks the controller's feature flag first and then whether this definition can run. The
 * tooltip switches between the operation name and a licence notice.
 */
package com.vd.tyrix.app.commands;

import com.vd.tyrix.app.actions.AvailabilityAwareAction;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ExternalOperationDefinition;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Swing action adapter for a configured external operation.
 */
final class ExternalOperationAction extends AbstractAction implements AvailabilityAwareAction {
    private final ExternalOperationDefinition definition;
    private final ExternalOperationController controller;

    ExternalOperationAction(
            ExternalOperationDefinition definition,
            ExternalOperationController controller) {
        // The superclass call has to come first, so the null check is repeated here rather than
        // using the blank fallback assigned below.
        super(definition == null ? "" : definition.name());
        this.definition = definition == null ? ExternalOperationDefinition.blank() : definition;
        this.controller = controller;
        putValue(Action.ACTION_COMMAND_KEY, "externalOperation:" + this.definition.id());
        putValue(Action.ACCELERATOR_KEY, this.definition.shortcutKeyStroke());
        putValue(Action.SHORT_DESCRIPTION, this.definition.name());
        setEnabled(false);
    }

    ExternalOperationDefinition definition() {
        return definition;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        controller.execute(definition);
    }

    @Override
    public void refreshAvailability() {
        // A missing feature overrides everything else: the action is disabled and canExecute is
        // never asked.
        if (!controller.integrationFeatureAvailable()) {
            setEnabled(false);
            putValue(Action.SHORT_DESCRIPTION, I18n.tr("license.feature_required.tooltip"));
            return;
        }
        // Restores the name tooltip in case an earlier refresh replaced it with the licence
        // notice.
        putValue(Action.SHORT_DESCRIPTION, definition.name());
        setEnabled(controller.canExecute(definition));
    }
}
