/*
 * Tracks how many items and bytes of one file operation are done and sends each update to a
 * listener as an OperationProgress. A factory fixes the item and byte totals first: a source-tree
 * walk for transfers and deletes, plain sums for item lists and sync plans. The advance methods
 * then move the counters, and emit clamps the byte count, refreshes a smoothed bytes-per-second
 * estimate and notifies the listener. The rate depends on the nanoTime supplier, whose first
 * reading is the start of the warmup. No method synchronizes, so updates rely on calls made in
 * sequence.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class OperationProgressAccumulator {
    /**
     * A sample is measured only once at least this long has passed since the last one, so bursts
     * of tiny updates do not yield noisy rates.
     */
    private static final long RATE_SAMPLE_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Samples are recorded but not published until this long after construction, so bytesPerSecond
     * stays 0 for the first two seconds.
     */
    private static final long RATE_WARMUP_NANOS = TimeUnit.SECONDS.toNanos(2);
    /**
     * A sample spanning t nanoseconds moves the estimate by 1 - e^(-t/12s) of the gap, about 8%
     * for a one-second sample.
     */
    private static final long RATE_SMOOTHING_TIME_CONSTANT_NANOS = TimeUnit.SECONDS.toNanos(12);

    private final OperationType type;
    private final OperationProgressListener progressListener;
    private final int totalItems;
    private final long totalBytes;
    private final LongSupplier nanoTime;

    private int processedItems;
    private long processedBytes;
    /**
     * Both the warmup and the first smoothed value are measured from this construction-time
     * reading.
     */
    private final long rateStartNanos;
    private long lastRateSampleNanos;
    private long lastRateSampleBytes;
    /**
     * Stays 0 until the first published sample; resetRateSample sets it back to 0, so the next
     * published sample seeds it again.
     */
    private double smoothedBytesPerSecond;
    private long bytesPerSecond;

    private OperationProgressAccumulator(
        OperationType type,
        OperationProgressListener progressListener,
        int totalItems,
        long totalBytes
    ) {
        this(type, progressListener, totalItems, totalBytes, System::nanoTime);
    }

    private OperationProgressAccumulator(
        OperationType type,
        OperationProgressListener progressListener,
        int totalItems,
        long totalBytes,
        LongSupplier nanoTime
    ) {
        this.type = type;
        this.progressListener = progressListener;
        // The floor of 1 keeps totalItems a usable denominator when an empty or negative count is
        // passed.
        this.totalItems = Math.max(totalItems, 1);
        this.totalBytes = Math.max(totalBytes, 0L);
        this.nanoTime = nanoTime == null ? System::nanoTime : nanoTime;
        rateStartNanos = this.nanoTime.getAsLong();
        this.lastRateSampleNanos = rateStartNanos;
    }

    static OperationProgressAccumulator forTransfer(
        OperationType type,
        List<FileItem> sources,
        OperationProgressListener progressListener,
        OperationChildrenLister childrenLister,
        OperationRuntimeControl runtimeControl
    ) throws IOException {
        // Both timers start together and close around the same tree walk, so the countTotals and
        // total entries measure the same span.
        long totalStart = OperationDiagnostics.start();
        long totalsStart = OperationDiagnostics.start();
        OperationSourceTreeSnapshot snapshot = OperationSourceTreeBuilder.build(sources, childrenLister, runtimeControl);
        OperationDiagnostics.record("precalc.transfer.countTotals", totalsStart);
        OperationDiagnostics.record("precalc.transfer.total", totalStart);
        return forTransfer(type, snapshot, progressListener);
    }

    static OperationProgressAccumulator forTransfer(
        OperationType type,
        OperationSourceTreeSnapshot snapshot,
        OperationProgressListener progressListener
    ) {
        return forTransfer(type, snapshot, progressListener, System::nanoTime);
    }

    static OperationProgressAccumulator forTransfer(
        OperationType type,
        OperationSourceTreeSnapshot snapshot,
        OperationProgressListener progressListener,
        LongSupplier nanoTime
    ) {
        // A null snapshot becomes an empty one with one item and zero bytes, which matches the
        // snapshot record's own minimum.
        OperationSourceTreeSnapshot sanitizedSnapshot = snapshot == null
            ? new OperationSourceTreeSnapshot(List.of(), 1, 0L)
            : snapshot;
        return new OperationProgressAccumulator(
            type,
            progressListener,
            sanitizedSnapshot.itemCount(),
            sanitizedSnapshot.totalBytes(),
            nanoTime
        );
    }

    static OperationProgressAccumulator forDelete(
        List<FileItem> sources,
        OperationProgressListener progressListener,
        OperationChildrenLister childrenLister,
        OperationRuntimeControl runtimeControl
    ) throws IOException {
        return forDelete(sources, progressListener, childrenLister, runtimeControl, false);
    }

    static OperationProgressAccumulator forDelete(
        List<FileItem> sources,
        OperationProgressListener progressListener,
        OperationChildrenLister childrenLister,
        OperationRuntimeControl runtimeControl,
        boolean moveToTrash
    ) throws IOException {
        long totalStart = OperationDiagnostics.start();
        long totalsStart = OperationDiagnostics.start();
        OperationSourceTreeSnapshot snapshot = OperationSourceTreeBuilder.build(sources, childrenLister, runtimeControl);
        OperationDiagnostics.record("precalc.delete.countTotals", totalsStart);
        OperationDiagnostics.record("precalc.delete.total", totalStart);
        return forDelete(snapshot, progressListener, moveToTrash);
    }

    static OperationProgressAccumulator forDelete(
        OperationSourceTreeSnapshot snapshot,
        OperationProgressListener progressListener,
        boolean moveToTrash
    ) {
        OperationSourceTreeSnapshot sanitizedSnapshot = snapshot == null
            ? new OperationSourceTreeSnapshot(List.of(), 1, 0L)
            : snapshot;
        // Moving to trash treats each top-level source as one item, so a folder holding 40 files
        // counts as 1 item, not 41; the byte total still comes from the full walk.
        int totalItems = moveToTrash
            ? Math.max(sanitizedSnapshot.roots().size(), 1)
            : sanitizedSnapshot.itemCount();
        return new OperationProgressAccumulator(
            OperationType.DELETE,
            progressListener,
            totalItems,
            sanitizedSnapshot.totalBytes()
        );
    }

    static OperationProgressAccumulator forItems(
        OperationType type,
        List<FileItem> items,
        OperationProgressListener progressListener
    ) {
        List<FileItem> sanitizedItems = items == null ? List.of() : items;
        // Directories add no bytes and negative sizes count as 0; items are not expanded, so each
        // list entry, file or directory, is one item.
        long totalBytes = sanitizedItems.stream()
            .filter(item -> item != null && !item.directory())
            .mapToLong(item -> Math.max(item.sizeBytes(), 0L))
            .sum();
        return new OperationProgressAccumulator(type, progressListener, Math.max(sanitizedItems.size(), 1), totalBytes);
    }

    static OperationProgressAccumulator forSync(DirectorySyncPlan plan, OperationProgressListener progressListener) {
        List<DirectorySyncPlanRow> rows = plan == null ? List.of() : plan.rows();
        // Only rows whose action plans a change add bytes, but every row counts toward totalItems.
        long totalBytes = rows.stream()
            .filter(row -> row != null && row.action() != null && row.action().plannedChange())
            .mapToLong(OperationProgressAccumulator::syncSourceSize)
            .sum();
        return new OperationProgressAccumulator(
            OperationType.SYNC,
            progressListener,
            Math.max(rows.size(), 1),
            totalBytes
        );
    }

    /**
     * Listener that discards every update, with one item and zero bytes, for callers that need an
     * accumulator but no reporting.
     */
    static OperationProgressAccumulator noOp(OperationType type) {
        return new OperationProgressAccumulator(
            type,
            OperationProgressListener.noOp(),
            1,
            0L
        );
    }

    int totalItems() {
        return totalItems;
    }

    /**
     * Byte progress within the current item; zero or negative deltas are dropped without emitting.
     */
    void advanceBytes(String sourceLabel, String targetLabel, long byteDelta, String message) {
        if (byteDelta <= 0L) {
            return;
        }
        processedBytes += byteDelta;
        emit(sourceLabel, targetLabel, message);
    }

    /**
     * Finishes one item: the count rises even when byteDelta is zero or negative, and an update is
     * always emitted.
     */
    void advanceItem(String sourceLabel, String targetLabel, long byteDelta, String message) {
        processedItems++;
        processedBytes += Math.max(byteDelta, 0L);
        emit(sourceLabel, targetLabel, message);
    }

    void advanceBatch(String sourceLabel, String targetLabel, int itemDelta, long byteDelta, String message) {
        // The batch is dropped only when neither count moves; a negative part of a mixed batch
        // counts as 0.
        if (itemDelta <= 0 && byteDelta <= 0L) {
            return;
        }
        processedItems += Math.max(itemDelta, 0);
        processedBytes += Math.max(byteDelta, 0L);
        emit(sourceLabel, targetLabel, message);
    }

    private void emit(String sourceLabel, String targetLabel, String message) {
        // The clamped value drives both the rate and the report, so overshooting the precomputed
        // total never shows more than the total.
        long boundedProcessedBytes = boundedProcessedBytes();
        updateTransferRate(boundedProcessedBytes);
        progressListener.onProgress(new OperationProgress(
            type,
            sourceLabel,
            targetLabel,
            processedItems,
            totalItems,
            boundedProcessedBytes,
            totalBytes,
            bytesPerSecond,
            message
        ));
    }

    private long boundedProcessedBytes() {
        long nonNegativeBytes = Math.max(processedBytes, 0L);
        // With no known byte total there is no upper bound; otherwise, for example, a total of 100
        // and 150 processed reports 100.
        if (totalBytes <= 0L) {
            return nonNegativeBytes;
        }
        return Math.min(nonNegativeBytes, totalBytes);
    }

    private void updateTransferRate(long currentProcessedBytes) {
        // Until bytes move no sample starts, so the first sample window runs from construction.
        if (currentProcessedBytes <= 0L) {
            return;
        }
        long now = nanoTime.getAsLong();
        // A clock that did not advance or a byte count that went back invalidates the baseline;
        // the rate drops to 0 until a later full sample.
        if (now <= lastRateSampleNanos || currentProcessedBytes < lastRateSampleBytes) {
            resetRateSample(now, currentProcessedBytes);
            return;
        }

        long elapsedNanos = now - lastRateSampleNanos;
        long sampleByteDelta = currentProcessedBytes - lastRateSampleBytes;
        // A short window returns without moving the baseline, so the window keeps growing until it
        // spans a full second.
        if (sampleByteDelta <= 0L || elapsedNanos < RATE_SAMPLE_INTERVAL_NANOS) {
            return;
        }

        // For example, 5,000,000 bytes over 2,500,000,000 ns gives 2,000,000 bytes per second.
        double measuredRate = (sampleByteDelta * 1_000_000_000d) / elapsedNanos;
        // The baseline moves even during warmup, so the first published sample covers only the
        // time since the previous sample.
        recordRateSample(now, currentProcessedBytes);

        long elapsedSinceStartNanos = now - rateStartNanos;
        if (elapsedSinceStartNanos < RATE_WARMUP_NANOS) {
            return;
        }

        updateSmoothedRate(measuredRate, elapsedNanos, currentProcessedBytes, elapsedSinceStartNanos);
    }

    private void resetRateSample(long sampleNanos, long sampleBytes) {
        lastRateSampleNanos = sampleNanos;
        lastRateSampleBytes = sampleBytes;
        smoothedBytesPerSecond = 0d;
        bytesPerSecond = 0L;
    }

    private void recordRateSample(long sampleNanos, long sampleBytes) {
        lastRateSampleNanos = sampleNanos;
        lastRateSampleBytes = sampleBytes;
    }

    private void updateSmoothedRate(double measuredRate, long elapsedNanos, long currentProcessedBytes, long elapsedSinceStartNanos) {
        // The first estimate, and the first after a reset, is the average since construction, not
        // the last sample; 6,000,000 bytes after 3 s seeds 2,000,000 B/s.
        if (smoothedBytesPerSecond <= 0d) {
            smoothedBytesPerSecond = (currentProcessedBytes * 1_000_000_000d) / elapsedSinceStartNanos;
        } else {
            // With a 1 s sample alpha is about 0.08, so a smoothed 1,000,000 and a measured
            // 2,000,000 give about 1,080,000.
            double alpha = 1d - Math.exp(-(double) elapsedNanos / RATE_SMOOTHING_TIME_CONSTANT_NANOS);
            smoothedBytesPerSecond += alpha * (measuredRate - smoothedBytesPerSecond);
        }
        // Capped at Long.MAX_VALUE and floored at 1, so a published rate is never 0; only warmup
        // and resets leave it at 0.
        bytesPerSecond = Math.max(1L, Math.round(Math.min(smoothedBytesPerSecond, (double) Long.MAX_VALUE)));
    }

    /**
     * Missing entries and directories add no bytes; a file adds its size, with negative sizes
     * counted as 0.
     */
    private static long syncSourceSize(DirectorySyncPlanRow row) {
        DirectoryEntrySnapshot snapshot = syncSourceSnapshot(row);
        if (snapshot == null || snapshot.directory()) {
            return 0L;
        }
        return Math.max(snapshot.sizeBytes(), 0L);
    }

    private static DirectoryEntrySnapshot syncSourceSnapshot(DirectorySyncPlanRow row) {
        if (row == null || row.compareRow() == null) {
            return null;
        }
        // The source is the side copied from: actions that write the left side read the right
        // entry, and the other way round; any other action has no source.
        return switch (row.action()) {
            case COPY_FILE_TO_LEFT, CREATE_DIRECTORY_LEFT, UPDATE_LEFT -> row.compareRow().right();
            case COPY_FILE_TO_RIGHT, CREATE_DIRECTORY_RIGHT, UPDATE_RIGHT -> row.compareRow().left();
            default -> null;
        };
    }
}
