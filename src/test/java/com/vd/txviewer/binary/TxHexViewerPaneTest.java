/*
 * Checks that a hex viewer pane ignores a page load that finishes after a newer load was
 * requested. The page source blocks one read of offset 0 on a latch while every other read returns
 * at once, so jumping to the first page and then the last leaves the first load stalled. After the
 * last page shows, the latch opens, and the pane must still be at the last page's offset. Every
 * access to the pane runs on the Swing event thread through invokeAndWait.
 */
package com.vd.txviewer.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.txviewer.ViewerSettings;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.OptionalLong;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class TxHexViewerPaneTest {

    @Test
    void aSlowEarlierPageLoadDoesNotReplaceTheNewerPage() throws Exception {
        long size = 1_000_000L;
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch returned = new CountDownLatch(1);
        // The flag is armed only just before the two jumps, so reads made while the pane is built
        // are not held up, and getAndSet lets only one read block.
        AtomicBoolean armed = new AtomicBoolean();
        BinaryPageSource source = new BinaryPageSource() {
            @Override
            public BinaryPage readPage(long offset, int length) {
                if (offset == 0 && armed.getAndSet(false)) {
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    } finally {
                        returned.countDown();
                    }
                }
                // Pages are all zeros, since only the offset and size matter; near the end, the
                // length is clipped to the bytes left before 1,000,000.
                int count = (int) Math.min(length, size - offset);
                return new BinaryPage(new byte[count], offset, OptionalLong.of(size));
            }

            @Override
            public OptionalLong size() {
                return OptionalLong.of(size);
            }

            @Override
            public void close() {
            }
        };
        AtomicReference<TxHexViewerPane> pane = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The pane is built on the event thread, and its IOException is rethrown unchecked
                // because the Runnable cannot throw it.
                pane.set(new TxHexViewerPane(source, null, null));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            JComponent area = pane.get().preferredFocusTarget();
            armed.set(true);
            // Both actions run in one event-thread task, so the request for the last page is
            // issued while the read for the first page is still blocked.
            area.getActionMap().get("txHex.first").actionPerformed(new ActionEvent(area, 0, "first"));
            area.getActionMap().get("txHex.last").actionPerformed(new ActionEvent(area, 0, "last"));
        });
        // The last page starts one default page length before the end; a 4096-byte page would give
        // 995,904.
        long lastOffset = size - ViewerSettings.defaults().pageBytes();
        assertTrue(waitForOffset(pane.get(), lastOffset, 5000));
        release.countDown();
        // This waits until the stalled read has really returned, so its stale result is on its way
        // before the final check.
        assertTrue(returned.await(5, TimeUnit.SECONDS));
        // The first page's result may only arrive late; give it the time to land if it would.
        waitForOffset(pane.get(), 0, 1000);
        // The pane is still at the last page, so the late result for offset 0 was discarded.
        assertEquals(lastOffset, offsetOnEventThread(pane.get()));
    }

    /**
     * Polls every 10 ms until the deadline and returns whether the offset was seen; it does not
     * fail the test by itself.
     */
    private static boolean waitForOffset(TxHexViewerPane pane, long offset, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            if (offsetOnEventThread(pane) == offset) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static long offsetOnEventThread(TxHexViewerPane pane) throws Exception {
        AtomicReference<Long> offset = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> offset.set(pane.currentOffset()));
        return offset.get();
    }
}
