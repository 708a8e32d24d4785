/*
 * Wraps a FeatureGate with a prompt to activate a license. require returns true at once when the
 * gate allows the feature. Otherwise it shows a warning dialog with two options and returns false,
 * even when the user picks activate. Null arguments are replaced by defaults: an unrestricted
 * gate, a new dialog service and a no-op action, so a guard built with a null gate never blocks.
 */
package com.vd.tyrix.app.features;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Asks the user to activate a license when a gated feature is unavailable. */
public final class FeatureGuard {
    private final FeatureGate featureGate;
    private final Component parent;
    private final AppDialogService dialogService;
    private final Runnable licenseRegistrationAction;

    public FeatureGuard(
            FeatureGate featureGate,
            Component parent,
            AppDialogService dialogService,
            Runnable licenseRegistrationAction
    ) {
        this.featureGate = featureGate == null ? FeatureGate.unrestricted() : featureGate;
        this.parent = parent;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.licenseRegistrationAction = licenseRegistrationAction == null ? () -> { } : licenseRegistrationAction;
    }

    public boolean canUse(FeatureId featureId) {
        return featureGate.canUse(featureId);
    }

    public boolean require(FeatureId featureId) {
        if (canUse(featureId)) {
            return true;
        }
        Object[] options = new Object[]{
                I18n.tr("license.feature_required.activate"),
                I18n.tr("license.feature_required.close")
        };
        int choice = dialogService.choose(
                parent,
                I18n.tr("license.feature_required.message"),
                I18n.tr("license.feature_required.title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                options,
                options[0]
        );
        // Index 0 is the activate option. Picking close or dismissing the dialog gives another
        // value and skips registration.
        if (choice == 0) {
            licenseRegistrationAction.run();
        }
        // Stays false after the registration action runs, so the caller must check again once a
        // license is active.
        return false;
    }
}
