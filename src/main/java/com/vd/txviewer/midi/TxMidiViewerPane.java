/*
 * Shows a Swing panel that plays a MIDI `Sequence` through the Java Sound sequencer and
 * synthesizer, with transport buttons, a position slider, a volume control and status and time
 * labels. The constructor builds the controls, lays them out, then opens the devices and starts
 * playback. Sequencer output goes through `VolumeScalingReceiver`, which rewrites channel volume
 * messages using a gain taken from the volume slider. A 50 ms Swing timer moves the slider and
 * time label, and an end-of-track event resets playback and may ask the navigation to advance.
 * Volume, auto-next and wrap choices are saved through `settingsUpdater`, and `close()` releases
 * the MIDI devices.
 */
package com.vd.txviewer.midi;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.vd.txviewer.ViewerBackgroundControl;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerPlaybackControl;
import com.vd.txviewer.ViewerPlaybackNavigation;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Implements the viewer interfaces for focus, sizing and keyboard playback, and `AutoCloseable` so
 * the owner can release the sequencer and synthesizer.
 */
public final class TxMidiViewerPane extends JPanel
        implements ViewerFocusTarget, ViewerContentSizePreference, ViewerPlaybackControl, AutoCloseable {
    private static final int ICON_SIZE = 18;
    private static final int MIN_VIEWER_WIDTH = 560;
    /**
     * Position slider resolution, so each slider step is 1/1000 of the track duration.
     */
    private static final int SLIDER_MAX = 1000;
    private static final int VOLUME_MAX = 100;
    private static final int VOLUME_STEP = 5;
    private static final int POSITION_REFRESH_MS = 50;
    /**
     * Volume slider value maps to gain as (value/100)^2, so slider 50 gives gain 0.25.
     */
    private static final double VOLUME_CURVE_EXPONENT = 2.0;
    /** Step size for rewind/forward buttons, in microseconds. */
    private static final long SEEK_MICROS = 10_000_000L;
    private static final long MAX_NORMALIZED_FORMAT_TWO_BYTES = 32L * 1024L * 1024L;
    /**
     * Controller number 7 is the standard MIDI channel volume controller.
     */
    private static final int MIDI_VOLUME_CONTROLLER = 7;
    private static final int MIDI_MAX_VOLUME = 127;

    private final Sequence sequence;
    private final ViewerMessages messages;
    private final Consumer<ViewerSettings> settingsUpdater;
    private final ViewerPlaybackNavigation playbackNavigation;
    private final ViewerBackgroundControl backgroundControl;
    private final JButton rewindButton;
    private final JButton playPauseButton;
    private final JButton stopButton;
    private final JButton forwardButton;
    private final JToggleButton autoNextButton;
    private final JToggleButton wrapToFirstButton;
    private final JButton backgroundButton;
    private final JButton volumeButton;
    private final JSlider positionSlider = new JSlider(0, SLIDER_MAX, 0);
    private final JSlider volumeSlider = new JSlider(0, VOLUME_MAX, VOLUME_MAX);
    private final JLabel timeLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    /**
     * Fires on the Event Dispatch Thread while playback runs and polls the sequencer position.
     */
    private final Timer positionTimer = new Timer(POSITION_REFRESH_MS, event -> updatePositionFromSequencer());

    private ViewerSettings settings;
    private Sequencer sequencer;
    private Synthesizer synthesizer;
    private Transmitter transmitter;
    private VolumeScalingReceiver scalingReceiver;
    private Receiver receiver;
    private long durationMicros;
    private boolean closed;
    /**
     * True while code moves the position slider, so its change listener does not treat the move as
     * a user seek.
     */
    private boolean updatingSlider;
    /**
     * True while the user drags the position slider; suppresses timer updates and defers the seek
     * until release.
     */
    private boolean sliderAdjusting;
    private boolean muted;
    /**
     * The level restored when unmuting from a slider value of zero.
     */
    private int lastAudibleVolume = VOLUME_MAX;
    /**
     * Volatile because it is written on the EDT and read through the gain supplier by whichever
     * thread delivers sequencer messages.
     */
    private volatile double outputGain = 1.0;

    /**
     * Null collaborators are replaced by defaults or `NONE` objects. Throws `IOException` if MIDI
     * cannot be opened, and otherwise starts playing at once.
     */
    public TxMidiViewerPane(
            Sequence sequence,
            ViewerSettings settings,
            Consumer<ViewerSettings> settingsUpdater,
            ViewerPlaybackNavigation playbackNavigation,
            ViewerBackgroundControl backgroundControl,
            ViewerMessages messages
    ) throws IOException {
        super(new BorderLayout(0, 10));
        this.sequence = sequence;
        this.settings = settings == null ? ViewerSettings.defaults() : settings;
        this.settingsUpdater = settingsUpdater == null ? ignored -> {
        } : settingsUpdater;
        this.playbackNavigation = playbackNavigation == null ? ViewerPlaybackNavigation.NONE : playbackNavigation;
        this.backgroundControl = backgroundControl == null ? ViewerBackgroundControl.NONE : backgroundControl;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // A stored volume of 0 starts muted, and `lastAudibleVolume` falls back to 100 so unmuting
        // still has a level to restore.
        this.muted = this.settings.audioVolume() == 0;
        this.lastAudibleVolume = this.settings.audioVolume() > 0 ? this.settings.audioVolume() : VOLUME_MAX;
        this.rewindButton = iconButton("icons/toolbar/audio/rewind.svg",
                this.messages.text("txviewer.audio.rewind"), () -> seekRelative(-SEEK_MICROS));
        this.playPauseButton = iconButton("icons/toolbar/audio/play.svg",
                this.messages.text("txviewer.audio.play"), this::togglePlayback);
        this.stopButton = iconButton("icons/toolbar/audio/square.svg",
                this.messages.text("txviewer.audio.stop"), this::stopPlayback);
        this.forwardButton = iconButton("icons/toolbar/audio/fast-forward.svg",
                this.messages.text("txviewer.audio.forward"), () -> seekRelative(SEEK_MICROS));
        this.autoNextButton = toggleIconButton("icons/toolbar/audio/list-music.svg",
                this.messages.text("txviewer.audio.auto_next"),
                this.settings.audioAutoNext(), this::toggleAutoNext);
        this.wrapToFirstButton = toggleIconButton("icons/toolbar/audio/list-restart.svg",
                this.messages.text("txviewer.audio.wrap_to_first"),
                this.settings.audioWrapToFirst(), this::toggleWrapToFirst);
        this.backgroundButton = iconButton("icons/toolbar/audio/send-to-back.svg",
                this.messages.text("dialog.operation_background"),
                this.backgroundControl::sendToBackground);
        this.volumeButton = iconButton("icons/toolbar/audio/volume-2.svg",
                this.messages.text("txviewer.audio.mute"), this::toggleMute);

        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setFocusable(true);
        configureControls();
        add(content(), BorderLayout.CENTER);
        // Runs last because it enables controls, applies volume and calls `play()`, which all use
        // the buttons and labels built above.
        initializeMidi();
    }

    @Override
    public JComponent preferredFocusTarget() {
        return this;
    }

    @Override
    public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
        Dimension contentSize = super.getPreferredSize();
        Dimension minimumSize = minimumViewerContentSize(defaultContentSize);
        int width = Math.max(minimumSize.width, contentSize.width);
        return new Dimension(width, contentSize.height);
    }

    /**
     * Ignores the argument and always returns 560×118.
     */
    static Dimension minimumViewerContentSize(Dimension defaultContentSize) {
        return new Dimension(MIN_VIEWER_WIDTH, 118);
    }

    @Override
    public void close() throws IOException {
        // Set first so a queued `finishPlayback` or a later `play` does nothing. The timer stops
        // so it cannot poll after the sequencer is released.
        closed = true;
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        closeMidi();
    }

    /**
     * Package-private read access to the current status label text.
     */
    String statusText() {
        return statusLabel.getText();
    }

    String timeText() {
        return timeLabel.getText();
    }

    private void configureControls() {
        // Controls stay disabled until `initializeMidi` opens the devices successfully.
        setControlsEnabled(false);
        positionSlider.setValue(0);
        // Ignores programmatic moves and unknown duration. During a drag it only updates the time
        // label, and it seeks once on release. For example, with a 120 s track, dragging to 500
        // shows 1:00 and seeks to 60 s on release.
        positionSlider.addChangeListener(event -> {
            if (updatingSlider || durationMicros <= 0L) {
                return;
            }
            long target = sliderPositionMicros();
            setTime(target, durationMicros);
            if (positionSlider.getValueIsAdjusting()) {
                sliderAdjusting = true;
            } else if (sliderAdjusting) {
                sliderAdjusting = false;
                seekTo(target);
            } else {
                seekTo(target);
            }
        });
        // Set before the volume listener is added, so the initial value is neither handled as a
        // change nor persisted.
        setVolumeSliderValue(settings.audioVolume());
        volumeSlider.setPreferredSize(new Dimension(88, 24));
        volumeSlider.setMinimumSize(new Dimension(72, 24));
        updateVolumeButton(isEffectivelyMuted());
        volumeSlider.addChangeListener(event -> handleVolumeSliderChanged());
        setStatus(messages.text("txviewer.midi.loading"));
        setTime(0L, 0L);
    }

    private JPanel content() {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(toolbarRow(), BorderLayout.NORTH);
        panel.add(positionSlider, BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel toolbarRow() {
        JPanel transportToolbar = ViewerActionBar.panel();
        transportToolbar.add(rewindButton);
        transportToolbar.add(playPauseButton);
        transportToolbar.add(stopButton);
        transportToolbar.add(forwardButton);
        transportToolbar.add(ViewerActionBar.separator());
        transportToolbar.add(autoNextButton);
        transportToolbar.add(wrapToFirstButton);
        // The background button is added only when the control reports that it is available.
        if (backgroundControl.available()) {
            transportToolbar.add(backgroundButton);
        }
        transportToolbar.add(ViewerActionBar.separator());
        transportToolbar.add(timeLabel);

        JPanel volumeToolbar = ViewerActionBar.panel();
        // Trailing flow keeps the volume button and slider right-aligned in the east slot.
        volumeToolbar.setLayout(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        volumeToolbar.add(volumeButton);
        volumeToolbar.add(volumeSlider);

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.add(transportToolbar, BorderLayout.CENTER);
        row.add(volumeToolbar, BorderLayout.EAST);
        return row;
    }

    private void initializeMidi() throws IOException {
        try {
            // `false` gets a sequencer not linked to the default synthesizer, so all output
            // reaches the synthesizer only through the transmitter and scaling receiver below.
            // Otherwise the gain would be bypassed.
            sequencer = MidiSystem.getSequencer(false);
            if (sequencer == null) {
                throw new MidiUnavailableException("MIDI sequencer is not available.");
            }
            synthesizer = MidiSystem.getSynthesizer();
            sequencer.open();
            synthesizer.open();

            transmitter = sequencer.getTransmitter();
            // The supplier reads `outputGain` on each message, so volume changes take effect
            // without rebuilding the chain.
            scalingReceiver = new VolumeScalingReceiver(synthesizer.getReceiver(), () -> outputGain);
            receiver = scalingReceiver;
            transmitter.setReceiver(receiver);
            sequencer.setSequence(sequence);
            sequencer.addMetaEventListener(endOfTrackListener());

            // Negative lengths become 0. A zero duration disables slider seeking and upper
            // clamping elsewhere.
            durationMicros = Math.max(0L, sequencer.getMicrosecondLength());
            setControlsEnabled(true);
            // Pushes the scaled volume to all 16 channels before the first note plays.
            applyVolume();
            setTime(0L, durationMicros);
            play();
        } catch (InvalidMidiDataException | MidiUnavailableException | SecurityException ex) {
            closeMidi();
            throw new IOException(messages.text("txviewer.midi.error"), ex);
        }
    }

    private MetaEventListener endOfTrackListener() {
        return message -> {
            // Meta type 0x2F is the standard MIDI end-of-track event. The listener runs on a
            // sequencer thread, so UI work is posted to the EDT.
            if (message != null && message.getType() == 0x2F) {
                SwingUtilities.invokeLater(this::finishPlayback);
            }
        };
    }

    /**
     * Reads the whole file into memory and parses it with the byte-array overload.
     */
    static Sequence loadSequence(Path path) throws IOException, InvalidMidiDataException {
        return loadSequence(Files.readAllBytes(path));
    }

    /**
     * Null input is treated as an empty array. If the normal parse fails, it tries the format-2
     * workaround, and rethrows the original exception when that does not apply.
     */
    static Sequence loadSequence(byte[] bytes) throws InvalidMidiDataException, IOException {
        byte[] safeBytes = bytes == null ? new byte[0] : bytes;
        try {
            return MidiSystem.getSequence(new ByteArrayInputStream(safeBytes));
        } catch (InvalidMidiDataException failure) {
            Sequence normalized = loadSingleTrackFormatTwoSequence(safeBytes);
            if (normalized != null) {
                return normalized;
            }
            throw failure;
        }
    }

    /**
     * Returns null when the file is too large or is not a single-track format-2 file. It edits a
     * copy so the caller's array is unchanged.
     */
    private static Sequence loadSingleTrackFormatTwoSequence(byte[] bytes) throws InvalidMidiDataException, IOException {
        if (bytes.length > MAX_NORMALIZED_FORMAT_TWO_BYTES || !isSingleTrackFormatTwoMidi(bytes)) {
            return null;
        }

        byte[] normalized = Arrays.copyOf(bytes, bytes.length);
        if (normalized.length < 10) {
            return null;
        }
        // Bytes 8–9 of the MThd header hold the format number. Zeroing them relabels the lone
        // track as format 0, which the second parse reads.
        normalized[8] = 0;
        normalized[9] = 0;
        return MidiSystem.getSequence(new ByteArrayInputStream(normalized));
    }

    private static boolean isSingleTrackFormatTwoMidi(byte[] bytes) {
        // Checks only the 14-byte header: "MThd", a header length of at least 6, format 2 at
        // offset 8, and one track at offset 10.
        byte[] header = bytes == null ? new byte[0] : Arrays.copyOf(bytes, Math.min(bytes.length, 14));
        if (header.length < 14 || !startsWithAscii(header, "MThd")) {
            return false;
        }
        return unsignedInt(header, 4) >= 6L
                && unsignedShort(header, 8) == 2
                && unsignedShort(header, 10) == 1;
    }

    private static boolean startsWithAscii(byte[] bytes, String text) {
        if (bytes == null || text == null || bytes.length < text.length()) {
            return false;
        }
        for (int index = 0; index < text.length(); index++) {
            // Masks the byte to 0–255 before comparing it with the character code.
            if ((bytes[index] & 0xff) != text.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Big-endian 32-bit read into a long so values of 2^31 and above stay positive, e.g. 00 00 00
     * 06 gives 6.
     */
    private static long unsignedInt(byte[] bytes, int offset) {
        return ((long) (bytes[offset] & 0xff) << 24)
                | ((long) (bytes[offset + 1] & 0xff) << 16)
                | ((long) (bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    /**
     * Big-endian 16-bit read, e.g. 00 02 gives 2.
     */
    private static int unsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    @Override
    public void togglePlayback() {
        Sequencer currentSequencer = sequencer;
        if (currentSequencer == null) {
            return;
        }
        if (currentSequencer.isRunning()) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    @Override
    public void pausePlayback() {
        Sequencer currentSequencer = sequencer;
        if (currentSequencer == null || !currentSequencer.isRunning()) {
            return;
        }
        pause();
    }

    @Override
    public void resumePlayback() {
        play();
    }

    @Override
    public void increaseVolume() {
        adjustVolume(VOLUME_STEP);
    }

    @Override
    public void decreaseVolume() {
        adjustVolume(-VOLUME_STEP);
    }

    /**
     * A disabled slider means MIDI is not ready. The new value is clamped to 0–100, and the
     * slider's listener handles mute state and persistence.
     */
    private void adjustVolume(int delta) {
        if (!volumeSlider.isEnabled()) {
            return;
        }
        setVolumeSliderValue(volumeSlider.getValue() + delta);
    }

    private void play() {
        Sequencer currentSequencer = sequencer;
        if (currentSequencer == null || closed) {
            return;
        }
        // A position at or past the end is reset to 0 before starting, so pressing play after the
        // end replays the track.
        if (durationMicros > 0L && currentSequencer.getMicrosecondPosition() >= durationMicros) {
            currentSequencer.setMicrosecondPosition(0L);
        }
        // Re-sends the scaled channel volumes before starting.
        applyVolume();
        currentSequencer.start();
        backgroundControl.updatePlaybackActive(true);
        positionTimer.start();
        playPauseButton.setIcon(icon("icons/toolbar/audio/pause.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.pause"));
        setStatus(messages.text("txviewer.midi.playing"));
        // Updates the slider and label at once instead of waiting up to 50 ms for the timer.
        updatePositionFromSequencer();
    }

    /**
     * Stops without moving the position, so resume continues from the same point.
     */
    private void pause() {
        Sequencer currentSequencer = sequencer;
        if (currentSequencer == null) {
            return;
        }
        currentSequencer.stop();
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        showPlayButton();
        setStatus(messages.text("txviewer.midi.paused"));
        updatePositionFromSequencer();
    }

    /**
     * Rewinds to 0 and shows the ready status. Unlike `finishPlayback`, it never triggers
     * auto-advance.
     */
    private void stopPlayback() {
        Sequencer currentSequencer = sequencer;
        if (currentSequencer == null) {
            return;
        }
        currentSequencer.stop();
        backgroundControl.updatePlaybackActive(false);
        currentSequencer.setMicrosecondPosition(0L);
        positionTimer.stop();
        showPlayButton();
        updateSliderForTime(0L);
        setTime(0L, durationMicros);
        setStatus(messages.text("txviewer.midi.ready"));
    }

    /**
     * Reached through `invokeLater` from the end-of-track listener. The `closed` check covers a
     * close that ran between the event and this call.
     */
    private void finishPlayback() {
        if (closed) {
            return;
        }
        Sequencer currentSequencer = sequencer;
        if (currentSequencer == null) {
            return;
        }
        currentSequencer.stop();
        backgroundControl.updatePlaybackActive(false);
        currentSequencer.setMicrosecondPosition(0L);
        positionTimer.stop();
        showPlayButton();
        updateSliderForTime(0L);
        setTime(0L, durationMicros);
        setStatus(messages.text("txviewer.midi.finished"));
        advancePlaybackAfterEnd();
    }

    /**
     * Moves by ±10 s from the current sequencer position, e.g. rewinding at 5 s asks for -5 s,
     * which `clampMicros` turns into 0.
     */
    private void seekRelative(long deltaMicros) {
        Sequencer currentSequencer = sequencer;
        if (currentSequencer == null) {
            return;
        }
        seekTo(currentSequencer.getMicrosecondPosition() + deltaMicros);
    }

    private void seekTo(long requestedMicros) {
        Sequencer currentSequencer = sequencer;
        if (currentSequencer == null) {
            return;
        }
        // Clamps into 0..duration, then sets the position, re-sends the scaled volume on all 16
        // channels and syncs the slider and label.
        long targetMicros = clampMicros(requestedMicros);
        currentSequencer.setMicrosecondPosition(targetMicros);
        applyVolume();
        updateSliderForTime(targetMicros);
        setTime(targetMicros, durationMicros);
    }

    private void updatePositionFromSequencer() {
        Sequencer currentSequencer = sequencer;
        // Skipped while the user drags, so the timer does not pull the thumb back under the
        // cursor.
        if (currentSequencer == null || sliderAdjusting) {
            return;
        }
        long positionMicros = clampMicros(currentSequencer.getMicrosecondPosition());
        updateSliderForTime(positionMicros);
        setTime(positionMicros, durationMicros);
    }

    private void updateSliderForTime(long positionMicros) {
        if (durationMicros <= 0L) {
            return;
        }
        // Maps time to slider steps, e.g. 30 s of 120 s gives 0.25 × 1000 = 250. The flag is
        // cleared in `finally`, so the listener guard can never stay stuck on.
        int value = (int) Math.round((double) positionMicros / durationMicros * SLIDER_MAX);
        updatingSlider = true;
        try {
            positionSlider.setValue(Math.max(0, Math.min(SLIDER_MAX, value)));
        } finally {
            updatingSlider = false;
        }
    }

    private long sliderPositionMicros() {
        if (durationMicros <= 0L) {
            return 0L;
        }
        // The inverse of `updateSliderForTime`, e.g. 250 of 1000 on a 120 s track gives 30 s.
        return Math.round((positionSlider.getValue() / (double) SLIDER_MAX) * durationMicros);
    }

    /**
     * Negative values become 0. With no known duration only that lower bound applies; otherwise
     * the result is capped at the duration.
     */
    private long clampMicros(long micros) {
        if (micros <= 0L) {
            return 0L;
        }
        if (durationMicros <= 0L) {
            return micros;
        }
        return Math.min(micros, durationMicros);
    }

    private void toggleMute() {
        // An audible state mutes. Otherwise it unmutes, and if the slider sits at 0 it restores
        // `lastAudibleVolume` (at least 1). Muting through the button leaves the slider and the
        // saved volume unchanged.
        if (!muted && volumeSlider.getValue() != 0) {
            muted = true;
        } else {
            muted = false;
            if (volumeSlider.getValue() == 0) {
                // Setting the slider fires `handleVolumeSliderChanged`, which clears `muted` and
                // persists the restored level.
                setVolumeSliderValue(Math.max(1, lastAudibleVolume));
            }
        }
        applyVolume();
    }

    private void handleVolumeSliderChanged() {
        int value = volumeSlider.getValue();
        // A slider value of 0 counts as muted, and any positive value unmutes and becomes the
        // level to restore.
        if (value > 0) {
            lastAudibleVolume = value;
            muted = false;
        } else {
            muted = true;
        }
        applyVolume();
        // Runs on every slider change, including drag steps; `persistVolume` skips values already
        // saved.
        persistVolume(value);
    }

    private void applyVolume() {
        updateVolumeButton(isEffectivelyMuted());
        // The gain is 0 when muted or at slider 0, and otherwise follows the squared curve. It is
        // then pushed at once to every channel.
        outputGain = isEffectivelyMuted() ? 0.0 : gainForVolumeSlider(volumeSlider.getValue());
        VolumeScalingReceiver currentReceiver = scalingReceiver;
        if (currentReceiver != null) {
            currentReceiver.applyCurrentGain();
        }
    }

    private boolean isEffectivelyMuted() {
        return muted || volumeSlider.getValue() == 0;
    }

    private void setVolumeSliderValue(int value) {
        volumeSlider.setValue(Math.max(0, Math.min(VOLUME_MAX, value)));
    }

    static double gainForVolumeSlider(int value) {
        // Clamps through `ViewerSettings.clampAudioVolume`, then squares the fraction, e.g. 70
        // gives 0.7² = 0.49.
        double normalized = ViewerSettings.clampAudioVolume(value) / (double) VOLUME_MAX;
        return Math.pow(normalized, VOLUME_CURVE_EXPONENT);
    }

    static int scaleMidiValue(int value, double gain) {
        // Clamps the value to 0–127 and the gain to 0–1, then rounds, e.g. value 100 at gain 0.49
        // gives 49.
        int safeValue = Math.max(0, Math.min(MIDI_MAX_VOLUME, value));
        double safeGain = Math.max(0.0, Math.min(1.0, gain));
        return Math.max(0, Math.min(MIDI_MAX_VOLUME, (int) Math.round(safeValue * safeGain)));
    }

    private void persistVolume(int value) {
        int audioVolume = ViewerSettings.clampAudioVolume(value);
        // Unchanged values are skipped, so the updater runs only for real changes. Settings are
        // replaced before the callback sees them.
        if (settings.audioVolume() == audioVolume) {
            return;
        }
        ViewerSettings updated = settings.withAudioVolume(audioVolume);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    private void updateVolumeButton(boolean effectiveMuted) {
        volumeButton.setIcon(icon(effectiveMuted ? "icons/toolbar/audio/volume-x.svg" : "icons/toolbar/audio/volume-2.svg"));
        volumeButton.setToolTipText(messages.text(effectiveMuted ? "txviewer.audio.unmute" : "txviewer.audio.mute"));
    }

    private void toggleAutoNext() {
        // Reads the button's new selected state after the click and keeps the current wrap
        // setting.
        persistPlaybackNavigation(autoNextButton.isSelected(), settings.audioWrapToFirst());
    }

    private void toggleWrapToFirst() {
        persistPlaybackNavigation(settings.audioAutoNext(), wrapToFirstButton.isSelected());
    }

    private void persistPlaybackNavigation(boolean autoNext, boolean wrapToFirst) {
        // Returns early when nothing changed; otherwise it builds a new settings object with both
        // flags and hands it to the updater.
        if (settings.audioAutoNext() == autoNext && settings.audioWrapToFirst() == wrapToFirst) {
            return;
        }
        ViewerSettings updated = settings.withAudioAutoNext(autoNext).withAudioWrapToFirst(wrapToFirst);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    private void advancePlaybackAfterEnd() {
        // Passes the wrap choice so navigation can decide whether to continue from the first item
        // after the last.
        if (!closed && settings.audioAutoNext()) {
            playbackNavigation.advanceToNext(settings.audioWrapToFirst());
        }
    }

    private void setControlsEnabled(boolean enabled) {
        // Auto-next, wrap and background buttons are not listed here, so they stay usable even
        // when MIDI fails to open.
        rewindButton.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
        forwardButton.setEnabled(enabled);
        volumeButton.setEnabled(enabled);
        volumeSlider.setEnabled(enabled);
        positionSlider.setEnabled(enabled);
    }

    private void setStatus(String text) {
        statusLabel.setText(text == null ? "" : text);
    }

    private void setTime(long positionMicros, long totalMicros) {
        // Formats through the localized "txviewer.audio.time" pattern with position and total as
        // its two arguments.
        timeLabel.setText(messages.text("txviewer.audio.time",
                formatMicros(positionMicros),
                formatMicros(totalMicros)));
    }

    /**
     * Truncates to whole seconds and adds an hours field only when needed, e.g. 65 s gives 1:05
     * and 3725 s gives 1:02:05.
     */
    private static String formatMicros(long micros) {
        if (micros <= 0L) {
            return "0:00";
        }
        long seconds = micros / 1_000_000L;
        long hours = seconds / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long remainder = seconds % 60L;
        if (hours > 0L) {
            return String.format("%d:%02d:%02d", hours, minutes, remainder);
        }
        return String.format("%d:%02d", minutes, remainder);
    }

    private void showPlayButton() {
        playPauseButton.setIcon(icon("icons/toolbar/audio/play.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.play"));
    }

    private void closeMidi() {
        // Also called after a failed `initializeMidi`, so each device is checked for null. Fields
        // are cleared so later calls do nothing.
        backgroundControl.updatePlaybackActive(false);
        if (sequencer != null) {
            sequencer.stop();
        }
        if (transmitter != null) {
            transmitter.close();
            transmitter = null;
        }
        // Closing the scaling receiver also closes the synthesizer receiver it wraps.
        if (receiver != null) {
            receiver.close();
            receiver = null;
        }
        scalingReceiver = null;
        if (sequencer != null) {
            sequencer.close();
            sequencer = null;
        }
        if (synthesizer != null) {
            synthesizer.close();
            synthesizer = null;
        }
    }

    /**
     * Not focusable, so clicks leave keyboard focus on the pane for its playback shortcuts.
     */
    private static JButton iconButton(String resourcePath, String tooltip, Runnable action) {
        JButton button = ViewerActionBar.button("", action);
        button.setIcon(icon(resourcePath));
        button.setToolTipText(tooltip);
        button.setPreferredSize(new Dimension(34, 30));
        button.setMinimumSize(new Dimension(34, 30));
        button.setFocusable(false);
        return button;
    }

    private static JToggleButton toggleIconButton(String resourcePath, String tooltip, boolean selected, Runnable action) {
        JToggleButton button = new JToggleButton(icon(resourcePath));
        button.setToolTipText(tooltip);
        // The button has only an icon, so the tooltip text doubles as its accessible name.
        button.getAccessibleContext().setAccessibleName(tooltip);
        button.setSelected(selected);
        button.setPreferredSize(new Dimension(34, 30));
        button.setMinimumSize(new Dimension(34, 30));
        button.setFocusable(false);
        button.addActionListener(event -> {
            if (action != null) {
                action.run();
            }
        });
        return button;
    }

    /**
     * Creates a new recolouring icon on each call, e.g. each time the play and pause icons swap.
     */
    private static Icon icon(String resourcePath) {
        return new MidiSvgIcon(resourcePath);
    }

    /**
     * Passes every message through unchanged except channel volume (CC 7). For that it records the
     * file's level per channel and forwards a copy scaled by the current gain. All 16 channels
     * start at 127, so the gain applies even before the file sends any volume message.
     */
    static final class VolumeScalingReceiver implements Receiver {
        private final Receiver delegate;
        private final DoubleSupplier gainSupplier;
        private final int[] channelVolumes = new int[16];
        private boolean closed;

        VolumeScalingReceiver(Receiver delegate, DoubleSupplier gainSupplier) {
            this.delegate = delegate;
            this.gainSupplier = gainSupplier == null ? () -> 1.0 : gainSupplier;
            Arrays.fill(channelVolumes, MIDI_MAX_VOLUME);
        }

        @Override
        public void send(MidiMessage message, long timeStamp) {
            // Once closed, incoming messages are dropped instead of forwarded.
            if (closed || delegate == null) {
                return;
            }
            delegate.send(scaledMessage(message), timeStamp);
        }

        @Override
        public void close() {
            closed = true;
            if (delegate != null) {
                delegate.close();
            }
        }

        private MidiMessage scaledMessage(MidiMessage message) {
            // Non-short messages, such as SysEx and meta messages, are forwarded untouched.
            if (!(message instanceof ShortMessage shortMessage)) {
                return message;
            }

            int command = shortMessage.getCommand();
            int data1 = shortMessage.getData1();
            int data2 = shortMessage.getData2();
            if (command != ShortMessage.CONTROL_CHANGE || data1 != MIDI_VOLUME_CONTROLLER) {
                return message;
            }

            // Stores the unscaled level so later gain changes rescale from the file's value. For
            // example, file 100 at gain 0.25 sends 25, and gain 1 later re-sends 100.
            channelVolumes[shortMessage.getChannel()] = Math.max(0, Math.min(MIDI_MAX_VOLUME, data2));
            return shortMessage(
                    command,
                    shortMessage.getChannel(),
                    data1,
                    scaleMidiValue(data2, gainSupplier.getAsDouble()));
        }

        void applyCurrentGain() {
            if (closed || delegate == null) {
                return;
            }
            for (int channel = 0; channel < channelVolumes.length; channel++) {
                // A timestamp of -1 tells Java Sound the message has no time stamp, so the
                // receiver processes it as soon as it arrives.
                delegate.send(shortMessage(
                        ShortMessage.CONTROL_CHANGE,
                        channel,
                        MIDI_VOLUME_CONTROLLER,
                        scaleMidiValue(channelVolumes[channel], gainSupplier.getAsDouble())), -1L);
            }
        }

        /**
         * Wraps the checked exception as unchecked; the data bytes passed here are already clamped
         * to 0–127.
         */
        private static ShortMessage shortMessage(int command, int channel, int data1, int data2) {
            try {
                return new ShortMessage(command, channel, data1, data2);
            } catch (InvalidMidiDataException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
    }

    /**
     * Wraps a FlatLaf SVG icon scaled to 18×18 and recolours it on every paint, using the theme's
     * button foreground or disabled colour.
     */
    private static final class MidiSvgIcon implements Icon {
        private final FlatSVGIcon delegate;

        private MidiSvgIcon(String resourcePath) {
            this.delegate = new FlatSVGIcon(resourcePath, ICON_SIZE, ICON_SIZE, TxMidiViewerPane.class.getClassLoader());
        }

        @Override
        public int getIconWidth() {
            return delegate.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return delegate.getIconHeight();
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Maps every source colour to the target RGB and scales its alpha, e.g. source alpha
            // 255 with target alpha 96 gives 96.
            FlatSVGIcon.ColorFilter filter = new FlatSVGIcon.ColorFilter(source -> {
                Color target = component != null && !component.isEnabled()
                        ? disabledIconColor(component)
                        : enabledIconColor(component);
                int alpha = Math.max(0, Math.min(255, Math.round(source.getAlpha() * (target.getAlpha() / 255f))));
                return new Color(target.getRed(), target.getGreen(), target.getBlue(), alpha);
            });
            // The filter is rebuilt on each paint, so the colour follows the component's current
            // enabled state.
            delegate.setColorFilter(filter);
            delegate.paintIcon(component, graphics, x, y);
        }

        private static Color enabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.foreground");
            // Prefers the look-and-feel value, then the component's foreground, then dark gray
            // when there is no component.
            return color == null ? (component == null ? Color.DARK_GRAY : component.getForeground()) : color;
        }

        private static Color disabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.disabledText");
            if (color != null) {
                return color;
            }
            // Without a theme disabled colour, it uses the enabled colour at alpha 96, a
            // semi-transparent version.
            Color enabled = enabledIconColor(component);
            return new Color(enabled.getRed(), enabled.getGreen(), enabled.getBlue(), 96);
        }
    }
}
