package com.vd.tyrix.operations;

/**
 * One progress update of a running operation. Labels and message may be null; a zero total means
 * the total is not known.
 */
public record OperationProgress(
    OperationType type,
    String sourceLabel,
    String targetLabel,
    int processedItems,
    int totalItems,
    long processedBytes,
    long totalBytes,
    long bytesPerSecond,
    String message
) {
    /**
     * Without a measured rate the transfer speed is 0.
     */
    public OperationProgress(
        OperationType type,
        String sourceLabel,
        String targetLabel,
        int processedItems,
        int totalItems,
        long processedBytes,
        long totalBytes,
        String message
    ) {
        this(type, sourceLabel, targetLabel, processedItems, totalItems, processedBytes, totalBytes, 0L, message);
    }
}
