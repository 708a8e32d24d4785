package com.vd.txviewer.audio;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.image.ImageEditSupport;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Plays the audio formats JavaFX media plays (MP3, WAV, AIFF, AAC) in the audio player pane. The
 * player needs a file: a local file is played where it is, any other source is copied to a
 * temporary file that the pane deletes when it closes.
 */
public final class AudioViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {
    private static final Set<String> AUDIO_EXTENSIONS = Set.of("mp3", "wav", "aif", "aiff", "m4a", "aac");
    private static final Set<String> AUDIO_TYPES = Set.of("audio/mpeg", "audio/wav", "audio/aiff");

    @Override
    public String id() {
        return "audio";
    }

    @Override
    public String displayName() {
        return "Audio player";
    }

    @Override
    public int priority() {
        return 90;
    }

    /** A probe that reads as text and carries no binary signature is refused, whatever its name. */
    @Override
    public boolean supports(ViewerProbe probe) {
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE || probe.likelyText() && !probe.likelyBinary()) {
            return false;
        }
        return AUDIO_TYPES.contains(probe.detectedType()) || AUDIO_EXTENSIONS.contains(probe.extension().toLowerCase(Locale.ROOT));
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        Optional<Path> localFile = ImageEditSupport.localPath(context.source());
        if (localFile.isPresent()) {
            return pane(context, localFile.get(), false);
        }
        if (!context.source().allowsTemporaryMaterialization()) {
            throw new IOException(context.messages().text("txviewer.audio.error"));
        }
        // The extension is kept, because the player picks its decoder by it.
        Path temporary = Files.createTempFile("tyrix-audio-", "." + context.probe().extension());
        try (InputStream input = context.source().openInput()) {
            Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
            return pane(context, temporary, true);
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(temporary);
            throw ex;
        }
    }

    private static JComponent pane(ViewerContext context, Path mediaPath, boolean deleteOnClose) {
        return new TxAudioViewerPane(
                mediaPath,
                deleteOnClose,
                context.settings(),
                context::persistSettings,
                context.playbackNavigation(),
                context.backgroundControl(),
                context.messages());
    }
}
