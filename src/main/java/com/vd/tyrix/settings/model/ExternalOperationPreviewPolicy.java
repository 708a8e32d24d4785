package com.vd.tyrix.settings.model;

/**
 * How results should be handled after an external operation.
 */
public enum ExternalOperationPreviewPolicy {
    /**
     * DIRECT is used when no preview policy is given.
     */
    DIRECT,
    PREVIEW
}
