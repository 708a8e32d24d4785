/*
 * Claims MIDI files by detected type or extension. It then reads the whole file into a byte array
 * capped at maxBytes and passes the parsed sequence to a TxMidiViewerPane, together with the
 * settings, playback and background hooks from the context. Size is checked twice: once up front
 * from the declared size when one is known, and again while copying, so a source with no declared
 * size still stops at the cap. Parse and pane-construction failures reach callers as an
 * IOException carrying the localized MIDI error text.
 */
package com.vd.txviewer.midi;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;

import javax.sound.midi.InvalidMidiDataException;
import javax.swing.JComponent;

/** Reads a size-bounded MIDI file into memory and shows it in a Java Sound player pane. */
public final class MidiViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {
    /**
     * Default in-memory cap of 32 MiB, that is 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    static final long DEFAULT_MAX_STAGED_BYTES = 32L * 1024 * 1024;

    private static final Set<String> MIDI_EXTENSIONS = Set.of("mid", "midi");
    private static final Set<String> MIDI_TYPES = Set.of(
            "audio/mid",
            "audio/midi",
            "audio/x-mid",
            "audio/x-midi");

    private final long maxBytes;

    public MidiViewerRenderer() {
        this(DEFAULT_MAX_STAGED_BYTES);
    }

    /**
     * Package-private so a different cap can be set; a zero or negative cap is rejected at
     * construction.
     */
    MidiViewerRenderer(long maxBytes) {
        if (maxBytes <= 0L) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }
        this.maxBytes = maxBytes;
    }

    @Override
    public String id() {
        return "midi";
    }

    @Override
    public String displayName() {
        return "MIDI player";
    }

    @Override
    public int priority() {
        return 89;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE) {
            return false;
        }
        // Content that looks like text is declined unless the probe also flags it as binary, so a
        // plain-text file named .mid is not claimed.
        if (probe.likelyText() && !probe.likelyBinary()) {
            return false;
        }
        // A matching MIME type wins before the extension is consulted; both comparisons lower-case
        // with Locale.ROOT, so MID and mid behave alike.
        String detectedType = probe.detectedType().toLowerCase(Locale.ROOT);
        if (MIDI_TYPES.contains(detectedType)) {
            return true;
        }
        return MIDI_EXTENSIONS.contains(probe.extension().toLowerCase(Locale.ROOT));
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        // The full file is read before parsing, so an oversized source fails here with the
        // too_large message and never reaches the sequence loader.
        byte[] bytes = readBounded(context);
        try {
            return new TxMidiViewerPane(
                    TxMidiViewerPane.loadSequence(bytes),
                    context.settings(),
                    context::persistSettings,
                    context.playbackNavigation(),
                    context.backgroundControl(),
                    context.messages());
        } catch (InvalidMidiDataException exception) {
            throw new IOException(context.messages().text("txviewer.midi.error"), exception);
        } catch (RuntimeException exception) {
            throw new IOException(context.messages().text("txviewer.midi.error"), exception);
        }
    }

    private byte[] readBounded(ViewerContext context) throws IOException {
        // Fast rejection from the declared size; when no size is present this is skipped and the
        // running count below enforces the cap.
        if (context.source().size().isPresent()
                && context.source().size().getAsLong() > maxBytes) {
            throw new IOException(context.messages().text("txviewer.midi.too_large"));
        }
        try (InputStream input = context.source().openInput();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            long copied = 0L;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Counting before writing stops the copy as soon as the total passes the cap: with
                // the 32 MiB default, byte 33,554,433 triggers the error and the partial output is
                // discarded.
                copied += read;
                if (copied > maxBytes) {
                    throw new IOException(context.messages().text("txviewer.midi.too_large"));
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

}
