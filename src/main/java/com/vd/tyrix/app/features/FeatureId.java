package com.vd.tyrix.app.features;

/**
 * Features whose use can be restricted by the license.
 */
public enum FeatureId {
    /**
     * FeatureGate checks these only for null, so all share one license test.
     */
    REMOTE_PROVIDERS,
    SSH_TERMINAL,
    BACKGROUND_OPERATIONS,
    BATCH_TOOLS,
    OPERATION_SEQUENCES,
    COMPARE_SYNC,
    GIT,
    INTEGRATIONS,
    ADVANCED_TOOLS
}
