/*
 * Gives tests hooks around container mutations. Each thread has its own observer, called after an
 * event, and its own write interceptor, asked before a write. Both default to no-op instances.
 */
package com.vd.txvault;

import java.nio.channels.FileChannel;

final class TxVaultMutationProbe {
    /**
     * Thread-local, so hooks installed by one test thread do not affect writes on other threads.
     */
    private static final ThreadLocal<Observer> OBSERVER = ThreadLocal.withInitial(() -> Observer.NONE);
    private static final ThreadLocal<WriteInterceptor> WRITE_INTERCEPTOR =
            ThreadLocal.withInitial(() -> WriteInterceptor.NONE);

    private TxVaultMutationProbe() {}

    static void after(Event event, long offset, long length) throws java.io.IOException {
        OBSERVER.get().after(event, offset, length);
    }

    /**
     * Passes the pending write to the current interceptor; the default NONE returns false.
     */
    static boolean beforeWrite(
            Event event,
            FileChannel channel,
            long offset,
            byte[] data) throws java.io.IOException {
        return WRITE_INTERCEPTOR.get().beforeWrite(event, channel, offset, data);
    }

    /**
     * Swaps in the observer (null means NONE) and returns a handle that restores the previous one.
     * Closing it on the same thread, for example with try-with-resources, unwinds nested installs
     * in order.
     */
    static AutoCloseable installForTesting(Observer nextObserver) {
        Observer previous = OBSERVER.get();
        OBSERVER.set(nextObserver == null ? Observer.NONE : nextObserver);
        return () -> OBSERVER.set(previous);
    }

    /**
     * Works the same way as installForTesting, but for the write interceptor.
     */
    static AutoCloseable installWriteInterceptorForTesting(WriteInterceptor nextInterceptor) {
        WriteInterceptor previous = WRITE_INTERCEPTOR.get();
        WRITE_INTERCEPTOR.set(nextInterceptor == null ? WriteInterceptor.NONE : nextInterceptor);
        return () -> WRITE_INTERCEPTOR.set(previous);
    }

    /**
     * Names the write and force steps for data records, metadata records, each header copy, and
     * tail truncation.
     */
    enum Event {
        DATA_RECORD_WRITE,
        DATA_RECORD_FORCE,
        METADATA_RECORD_WRITE,
        METADATA_RECORD_FORCE,
        SECONDARY_HEADER_WRITE,
        SECONDARY_HEADER_FORCE,
        PRIMARY_HEADER_WRITE,
        PRIMARY_HEADER_FORCE,
        TAIL_TRUNCATE,
        TAIL_TRUNCATE_FORCE
    }

    @FunctionalInterface
    interface Observer {
        /**
         * Does nothing, so after() costs only a thread-local lookup when no test observer is
         * installed.
         */
        Observer NONE = (event, offset, length) -> {
        };

        void after(Event event, long offset, long length) throws java.io.IOException;
    }

    @FunctionalInterface
    interface WriteInterceptor {
        WriteInterceptor NONE = (event, channel, offset, data) -> false;

        boolean beforeWrite(Event event, FileChannel channel, long offset, byte[] data)
                throws java.io.IOException;
    }
}
