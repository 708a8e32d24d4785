/*
 * Commit and close pair for a group of entry changes; none() returns a shared enum singleton whose
 * commit and close do nothing.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public interface EntryMutationTransaction extends AutoCloseable {
    void commit() throws IOException;

    @Override
    void close() throws IOException;

    static EntryMutationTransaction none() {
        return NoOp.INSTANCE;
    }

    enum NoOp implements EntryMutationTransaction {
        INSTANCE;

        @Override
        public void commit() {
        }

        @Override
        public void close() {
        }
    }
}
