/*
 * Receives progress updates; noOp returns a listener that ignores them.
 */
package com.vd.tyrix.operations;

@FunctionalInterface
public interface OperationProgressListener {
    void onProgress(OperationProgress progress);

    static OperationProgressListener noOp() {
        return progress -> {
                // Intentional no-op callback.
        };
    }
}
