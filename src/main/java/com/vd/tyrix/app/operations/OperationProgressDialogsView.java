/*
 * Describes the calls the operation flow makes to a progress window: show it, feed it snapshots
 * and states, swap its button actions, and hide or restore it.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.operations.OperationExecutionState;
import com.vd.tyrix.operations.OperationProgress;

import javax.swing.JFrame;

public interface OperationProgressDialogsView {

    void showProgressDialog(JFrame owner,
                            String title,
                            boolean determinate,
                            Runnable pauseAction,
                            Runnable backgroundAction,
                            Runnable cancelAction,
                            OperationExecutionState initialState);

    void update(OperationProgress progress, OperationExecutionState state);

    /**
     * A default no-op, so an implementation that cannot swap its actions may ignore this call.
     */
    default void updateControls(Runnable pauseAction,
                                Runnable backgroundAction,
                                Runnable cancelAction,
                                OperationExecutionState state) {
    }

    void hideProgressDialog();

    /**
     * Hides the window without ending it; restoreFromBackground shows it again.
     */
    void sendToBackground();

    void restoreFromBackground(OperationExecutionState state);
}
