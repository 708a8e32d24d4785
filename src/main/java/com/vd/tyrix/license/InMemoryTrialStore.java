/*
 * Keeps one trial record in a field. The no-argument constructor leaves it null, so load is empty
 * until save is called, and saving null empties it again.
 */
package com.vd.tyrix.license;

import java.util.Optional;

public final class InMemoryTrialStore implements TrialStore {
    private TrialRecord record;

    public InMemoryTrialStore() {
    }

    public InMemoryTrialStore(TrialRecord record) {
        this.record = record;
    }

    @Override
    public Optional<TrialRecord> load() {
        return Optional.ofNullable(record);
    }

    @Override
    public void save(TrialRecord record) {
        this.record = record;
    }
}
