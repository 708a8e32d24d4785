/*
 * Accumulates per-key operation timings in memory when profiling is switched on. A caller takes a
 * marker from start and later passes it with a key to record. record adds the elapsed nanoseconds
 * and bumps a count under that key. snapshot reads both maps into TimingSample values, and reset
 * clears them.
 */
package com.vd.tyrix.diagnostics;

import com.vd.tyrix.app.AppMetadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Lightweight opt-in operation timing counters.
 *
 * <p>The counters accumulate in memory until {@link #reset()} is called. Timing is only recorded
 * when {@link #enabled()} is true; otherwise {@link #start()} returns a marker that
 * {@link #record(String, long)} ignores.</p>
 */
public final class OperationDiagnostics {

  public static final String ENABLED_PROPERTY = "tyrix.operation.profile";

  /**
   * Marker returned by start when profiling is off; record treats it as a request to do nothing.
   */
  private static final long DISABLED_START = Long.MIN_VALUE;
  private static final ConcurrentHashMap<String, LongAdder> TOTAL_NANOS = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, LongAdder> COUNTS = new ConcurrentHashMap<>();

  private OperationDiagnostics() {
  }

  public static boolean enabled() {
    return AppMetadata.debugBuild() && Boolean.getBoolean(ENABLED_PROPERTY);
  }

  public static long start() {
    return enabled() ? System.nanoTime() : DISABLED_START;
  }

  /**
   * Does not recheck enabled(), so a marker from an enabled start is still recorded if profiling
   * is switched off afterwards. A negative elapsed time is clamped to 0.
   */
  public static void record(final String key, final long startNanos) {
    if (key == null || key.isBlank() || startNanos == DISABLED_START) {
      return;
    }
    final long elapsed = Math.max(System.nanoTime() - startNanos, 0L);
    TOTAL_NANOS.computeIfAbsent(key, ignored -> new LongAdder()).add(elapsed);
    COUNTS.computeIfAbsent(key, ignored -> new LongAdder()).increment();
  }

  public static void reset() {
    TOTAL_NANOS.clear();
    COUNTS.clear();
  }

  /**
   * Keys come from TOTAL_NANOS, and a key without a count reads as 0. The returned map is a new
   * map of the current sums.
   */
  public static Map<String, TimingSample> snapshot() {
    final Map<String, TimingSample> snapshot = new LinkedHashMap<>();
    TOTAL_NANOS.forEach((key, total) -> {
      final long totalNanos = total.sum();
      final long count = COUNTS.getOrDefault(key, new LongAdder()).sum();
      snapshot.put(key, new TimingSample(totalNanos, count));
    });
    return snapshot;
  }

  /** One exported operation sample. */
  public record TimingSample(long totalNanos, long count) {
    public double totalMillis() {
      return totalNanos / 1_000_000.0d;
    }

    /**
     * For example, 3_000_000 total nanos over 2 calls gives 3.0 total and 1.5 average millis. Zero
     * calls give 0.0 instead of dividing by zero.
     */
    public double averageMillis() {
      return count <= 0L ? 0.0d : totalMillis() / count;
    }
  }
}
