/*
 * Supplies viewer pages by offset and is closed when the viewer closes; by default pages load in
 * the background and no last-page offset is known.
 */
package com.vd.tyrix.app.dialog;

import java.io.IOException;
import java.util.OptionalLong;

public interface TextViewerPageSource extends AutoCloseable {

    TextViewerPage readPage(long offset) throws IOException;

    default TextViewerPage readLastPage() throws IOException {
        return readPage(lastPageOffset().orElse(0));
    }

    default boolean canLoadInitialPageSynchronously() {
        return false;
    }

    default OptionalLong lastPageOffset() {
        return OptionalLong.empty();
    }

    @Override
    void close() throws IOException;
}
