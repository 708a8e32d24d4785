/*
 * Checks that a minimal tracker module opens in the module viewer showing its play time, and that
 * unreadable bytes are refused with the viewer's own message. Each test wraps a temporary file in
 * a ViewerContext much as the application does: a source from the local provider, its probe,
 * default settings and messages, and empty or rejecting hooks for everything else. The first test
 * is skipped when no 16-bit stereo 48 kHz output line exists, and it closes the pane in finally so
 * the pane is released even when the assertion fails.
 */
package com.vd.txviewer.tracker;

import com.vd.txviewer.ViewerBackgroundControl;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerPasswordPrompter;
import com.vd.txviewer.ViewerPlaybackNavigation;
import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.ViewerSource;
import com.vd.tyrix.app.viewer.EntryViewerSourceFactory;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.vfs.EntryProviders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JComponent;
import javax.swing.JLabel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class TrackerModuleViewerRendererTest {
    @TempDir
    Path directory;

    @Test
    void modFileOpensInTheModuleViewerWithItsLength() throws Exception {
        // The viewer starts playing as soon as it opens, so it needs a sound output.
        assumeTrue(AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class,
                new AudioFormat(48_000, 16, 2, true, false))), "needs a sound output");
        // One pattern of 64 rows at the default speed 6 and tempo 125 lasts 7.68 seconds.
        byte[] mod = new byte[1084 + 1024];
        // The title sits at offset 0; every sample header and pattern byte stays zero.
        byte[] title = "Test Song".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(title, 0, mod, 0, title.length);
        // Byte 950 holds the song length, one order position, and the order table after it stays
        // zero, so that position plays pattern 0.
        mod[950] = 1;
        mod[951] = 127;
        System.arraycopy("M.K.".getBytes(StandardCharsets.US_ASCII), 0, mod, 1080, 4);
        // The .mod name and the M.K. tag give the probe what it needs to pick the module renderer.
        ViewerContext context = context(Files.write(directory.resolve("song.mod"), mod));

        ViewerRenderer renderer = ViewerRegistries.defaults().select(context.probe()).renderer();
        assertEquals("tracker-module", renderer.id());
        JComponent pane = renderer.createComponent(context);
        try {
            // Collects the text of every JLabel in the pane's tree.
            List<String> texts = labels(pane, new ArrayList<>());
            // 64 rows × 6 ticks × 20 ms per tick at tempo 125 gives 7.68 s; the label shows whole
            // seconds, so 0:07, next to a position of 0:00.
            assertTrue(texts.contains(I18n.tr("txviewer.audio.time", "0:00", "0:07")), texts.toString());
        } finally {
            ((TxTrackerModuleViewerPane) pane).close();
        }
    }

    @Test
    void unreadableModuleIsRefusedWithTheViewersMessage() throws Exception {
        ViewerContext context = context(Files.write(directory.resolve("broken.mod"), new byte[] {1, 2, 3}));

        // Three bytes are too short for a module header; calling the renderer directly checks its
        // error rather than the registry's choice.
        IOException error = assertThrows(IOException.class, () -> new TrackerModuleViewerRenderer().createComponent(context));
        // The message must be the localized viewer text, not the underlying parser's error.
        assertEquals(I18n.tr("txviewer.module.error"), error.getMessage());
    }

    /**
     * The context has a rejecting password prompter, no playback navigation, no background
     * control, an empty settings callback and an empty final action.
     */
    private static ViewerContext context(Path file) throws IOException {
        ViewerSource source = new EntryViewerSourceFactory().create(EntryProviders.local().fileItemForPath(file));
        return new ViewerContext(source, new ViewerProbeService().probe(source), ViewerSettings.defaults(),
                ViewerMessages.defaults(), settings -> { }, ViewerPasswordPrompter.REJECTING,
                ViewerPlaybackNavigation.NONE, ViewerBackgroundControl.NONE, false, () -> { });
    }

    /**
     * Walks the component tree depth first, adding each label's text to the shared list, and
     * returns that list so calls can be chained.
     */
    private static List<String> labels(Component component, List<String> texts) {
        if (component instanceof JLabel label) {
            texts.add(label.getText());
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                labels(child, texts);
            }
        }
        return texts;
    }
}
