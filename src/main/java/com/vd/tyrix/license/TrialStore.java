/*
 * Loads and saves a trial record, with load returning an Optional for the absent case.
 */
package com.vd.tyrix.license;

import java.util.Optional;

public interface TrialStore {

  Optional<TrialRecord> load();

  void save(TrialRecord record);
}
