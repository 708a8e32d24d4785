/*
 * Defines a destination that a location can be written into, through lookup, directory creation,
 * file writes and attribute read and write. commit and close are optional hooks that default to
 * no-ops. providerBacked returns a stateless singleton that sends each call to the provider of the
 * directory or entry it is given. That singleton adds no buffering or commit step of its own.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;
import java.io.InputStream;

public interface EntryTransferTarget extends AutoCloseable {
    EntryRef findChild(PanelLocation directory, String childName) throws IOException;

    void createDirectory(PanelLocation directory, String name) throws IOException;

    void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException;

    EntryAttributes readAttributes(EntryRef entry) throws IOException;

    void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException;

    default void commit() throws IOException {
    }

    @Override
    default void close() throws IOException {
    }

    static EntryTransferTarget providerBacked() {
        return ProviderBacked.INSTANCE;
    }

    /**
     * Being an enum constant makes this a single shared stateless instance. It inherits the no-op
     * commit and close, so closing it in try-with-resources has no effect.
     */
    enum ProviderBacked implements EntryTransferTarget {
        INSTANCE;

        @Override
        public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
            // A null directory, or a null provider on it, causes a NullPointerException here and
            // in the other forwarding methods.
            return directory.provider().findChild(directory, childName);
        }

        @Override
        public void createDirectory(PanelLocation directory, String name) throws IOException {
            directory.provider().createDirectory(directory, name);
        }

        @Override
        public void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
            directory.provider().writeFile(directory, fileName, input);
        }

        @Override
        public EntryAttributes readAttributes(EntryRef entry) throws IOException {
            return entry.provider().readAttributes(entry);
        }

        @Override
        public void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException {
            entry.provider().applyAttributes(entry, attributes);
        }
    }
}
