/*
 * Contract for actions that can recompute their own enabled state.
 */
package com.vd.tyrix.app.actions;

public interface AvailabilityAwareAction {

    void refreshAvailability();
}
