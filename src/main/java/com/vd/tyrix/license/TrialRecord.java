/*
 * Immutable trial state holding the start time, the latest observed time and a tampered flag that,
 * once set, stays set; each update returns a new record.
 */
package com.vd.tyrix.license;

import java.time.Instant;
import java.util.Objects;

public record TrialRecord(Instant startedAt, Instant lastSeenAt, boolean tampered) {

  public TrialRecord {
    Objects.requireNonNull(startedAt, "startedAt");
    lastSeenAt = lastSeenAt == null ? startedAt : lastSeenAt;
  }

  /**
   * Only moves forward: with lastSeenAt at T10, a value of T5 or null keeps T10, while T12 gives
   * T12.
   */
  public TrialRecord withLastSeenAt(Instant value) {
    var sanitized = value == null ? lastSeenAt : value;
    var effectiveLastSeen = sanitized.isAfter(lastSeenAt) ? sanitized : lastSeenAt;
    return new TrialRecord(startedAt, effectiveLastSeen, tampered);
  }

  public TrialRecord markTampered() {
    return new TrialRecord(startedAt, lastSeenAt, true);
  }
}
