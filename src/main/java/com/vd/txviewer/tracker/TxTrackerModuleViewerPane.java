/*
 * Plays one tracker module through the IBXM player into a Java Sound line, inside a Swing panel
 * with transport buttons, a position slider and a volume control. The constructor builds the
 * controls and then calls initializeModule, which creates the player, measures the song and starts
 * playback. A daemon thread renders mix buffers under playbackLock, scales them by the slider
 * gain, packs them as 16-bit stereo and writes them to the line. On the event thread, a Swing
 * timer polls currentSample to move the slider and time label. Volume and navigation changes are
 * pushed out as new ViewerSettings, and close() stops the thread and releases the line.
 */
package com.vd.txviewer.tracker;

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
import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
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

public final class TxTrackerModuleViewerPane extends JPanel implements ViewerFocusTarget, ViewerContentSizePreference, ViewerPlaybackControl, AutoCloseable {
    private static final int ICON_SIZE = 18;
    /**
     * The player renders at this rate and the line is opened with the same rate, so SEEK_SAMPLES
     * and formatSamples both count in frames of this size.
     */
    private static final int SAMPLE_RATE = 48_000;

    /**
     * Resolution of the position slider: each step is 1/1000 of the song's length.
     */
    private static final int SLIDER_MAX = 1000;
    private static final int VOLUME_MAX = 100;
    private static final int VOLUME_STEP = 5;
    private static final int POSITION_REFRESH_MS = 50;
    /**
     * Ten seconds per rewind or forward press: 48000 * 10 = 480000 sample frames.
     */
    private static final int SEEK_SAMPLES = SAMPLE_RATE * 10;
    /**
     * Gain is (slider / 100) squared, so a slider at 50 plays at a gain of 0.25.
     */
    private static final double VOLUME_CURVE_EXPONENT = 2.0;

    private final ibxm.Module sourceModule;
    private final ViewerMessages messages;
    private final Consumer<ViewerSettings> settingsUpdater;
    private final ViewerPlaybackNavigation playbackNavigation;
    private final ViewerBackgroundControl backgroundControl;
    /**
     * Guards player access and currentSample updates that can come from the event thread and the
     * playback thread, and the check-then-start of the playback thread.
     */
    private final Object playbackLock = new Object();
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
     * Fires on the event thread every 50 ms while playback runs, redrawing the slider and time
     * label from currentSample.
     */
    private final Timer positionTimer = new Timer(POSITION_REFRESH_MS, event -> updatePositionFromPlayer());

    private ViewerSettings settings;
    private ibxm.Module module;
    private ibxm.IBXM player;
    private SourceDataLine line;
    private volatile Thread playbackThread;
    private volatile boolean playbackRequested;
    private volatile boolean closed;
    /**
     * Total song length in sample frames, never negative. A value of 0 disables slider mapping and
     * makes the playback loop exit at once.
     */
    private int durationSamples;
    /**
     * Advanced by the playback thread under playbackLock and read without the lock by the timer,
     * hence volatile.
     */
    private volatile int currentSample;
    /**
     * Set around programmatic slider moves so the slider listener does not treat them as a user
     * seek.
     */
    private boolean updatingSlider;
    /**
     * True while the user drags the position slider, so that timer updates don't pull the knob
     * away from the pointer.
     */
    private boolean sliderAdjusting;
    private boolean muted;
    /**
     * Volume restored when unmuting from a slider value of 0.
     */
    private int lastAudibleVolume = VOLUME_MAX;

    public TxTrackerModuleViewerPane(
            ibxm.Module module,
            ViewerSettings settings,
            Consumer<ViewerSettings> settingsUpdater,
            ViewerPlaybackNavigation playbackNavigation,
            ViewerBackgroundControl backgroundControl,
            ViewerMessages messages
    ) throws IOException {
        super(new BorderLayout(0, 10));
        this.sourceModule = module;
        // Each null argument is replaced by a default or a no-op, so later code never null-checks
        // these fields.
        this.settings = settings == null ? ViewerSettings.defaults() : settings;
        this.settingsUpdater = settingsUpdater == null ? ignored -> {
        } : settingsUpdater;
        this.playbackNavigation = playbackNavigation == null ? ViewerPlaybackNavigation.NONE : playbackNavigation;
        this.backgroundControl = backgroundControl == null ? ViewerBackgroundControl.NONE : backgroundControl;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // A stored volume of 0 starts the pane muted, and lastAudibleVolume then falls back to
        // 100.
        this.muted = this.settings.audioVolume() == 0;
        this.lastAudibleVolume = this.settings.audioVolume() > 0 ? this.settings.audioVolume() : VOLUME_MAX;

        this.rewindButton = iconButton(
                "icons/toolbar/audio/rewind.svg",
                this.messages.text("txviewer.audio.rewind"),
                () -> seekRelative(-SEEK_SAMPLES)
        );
        this.playPauseButton = iconButton(
                "icons/toolbar/audio/play.svg",
                this.messages.text("txviewer.audio.play"),
                this::togglePlayback
        );
        this.stopButton = iconButton(
                "icons/toolbar/audio/square.svg",
                this.messages.text("txviewer.audio.stop"),
                this::stopPlayback
        );
        this.forwardButton = iconButton(
                "icons/toolbar/audio/fast-forward.svg",
                this.messages.text("txviewer.audio.forward"),
                () -> seekRelative(SEEK_SAMPLES)
        );
        this.autoNextButton = toggleIconButton(
                "icons/toolbar/audio/list-music.svg",
                this.messages.text("txviewer.audio.auto_next"),
                this.settings.audioAutoNext(),
                this::toggleAutoNext
        );
        this.wrapToFirstButton = toggleIconButton(
                "icons/toolbar/audio/list-restart.svg",
                this.messages.text("txviewer.audio.wrap_to_first"),
                this.settings.audioWrapToFirst(),
                this::toggleWrapToFirst
        );
        this.backgroundButton = iconButton(
                "icons/toolbar/audio/send-to-back.svg",
                this.messages.text("dialog.operation_background"),
                this.backgroundControl::sendToBackground
        );
        this.volumeButton = iconButton(
                "icons/toolbar/audio/volume-2.svg",
                this.messages.text("txviewer.audio.mute"),
                this::toggleMute
        );

        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setFocusable(true);
        configureControls();
        add(content(), BorderLayout.CENTER);

        // Runs last because it enables the controls built above and starts playback at once.
        initializeModule();
    }

    @Override
    public javax.swing.JComponent preferredFocusTarget() {
        return this;
    }

    @Override
    public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
        // Ignores defaultContentSize and keeps the pane at least 560 pixels wide, using the
        // layout's natural height.
        Dimension contentSize = super.getPreferredSize();
        return new Dimension(Math.max(560, contentSize.width), contentSize.height);
    }

    @Override
    public void close() throws IOException {
        // Set first so the playback loop and any queued event-thread callbacks see it and skip
        // finishPlayback or stopLine.
        closed = true;
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        stopPlaybackThread();
        // The thread is stopped before the line is closed, so the loop is not left writing to a
        // closed line.
        closeLine();
    }

    String statusText() {
        return statusLabel.getText();
    }

    String timeText() {
        return timeLabel.getText();
    }

    private void configureControls() {
        setControlsEnabled(false);
        positionSlider.setValue(0);
        // Programmatic moves and unknown duration are ignored. While dragging, only the time label
        // follows the knob, and the seek happens once the drag is released.
        positionSlider.addChangeListener(event -> {
            if (updatingSlider || durationSamples <= 0) {
                return;
            }
            int target = sliderPositionSamples();
            setTime(target, durationSamples);
            if (positionSlider.getValueIsAdjusting()) {
                sliderAdjusting = true;
                return;
            }
            if (sliderAdjusting) {
                // Clearing the flag lets updatePositionFromPlayer drive the slider again.
                sliderAdjusting = false;
            }
            seekTo(target);
        });
        // Set before the listener is attached, so this initial value is not persisted back through
        // settingsUpdater.
        setVolumeSliderValue(settings.audioVolume());
        volumeSlider.setPreferredSize(new Dimension(88, 24));
        volumeSlider.setMinimumSize(new Dimension(72, 24));
        updateVolumeButton(isEffectivelyMuted());
        volumeSlider.addChangeListener(event -> handleVolumeSliderChanged());

        setStatus(messages.text("txviewer.module.loading"));
        setTime(0, 0);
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
        // The background button is shown only when the background control reports itself
        // available.
        if (backgroundControl.available()) {
            transportToolbar.add(backgroundButton);
        }
        transportToolbar.add(ViewerActionBar.separator());
        transportToolbar.add(timeLabel);

        JPanel volumeToolbar = ViewerActionBar.panel();
        // Trailing flow layout keeps the volume button and slider right-aligned in the east slot.
        volumeToolbar.setLayout(new java.awt.FlowLayout(FlowLayout.TRAILING, 6, 0));
        volumeToolbar.add(volumeButton);
        volumeToolbar.add(volumeSlider);

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.add(transportToolbar, BorderLayout.CENTER);
        row.add(volumeToolbar, BorderLayout.EAST);
        return row;
    }

    private void initializeModule() throws IOException {
        try {
            this.module = sourceModule;
            this.player = new ibxm.IBXM(module, SAMPLE_RATE);
            this.player.setInterpolation(1);
            // A negative duration from the player is treated as 0, which leaves the song
            // unplayable by the loop.
            this.durationSamples = Math.max(0, player.calculateSongDuration());
            setControlsEnabled(true);
            setTime(0, durationSamples);
            setStatus(readyStatusText());
            // A missing audio line does not throw here, because play reports
            // LineUnavailableException through showError.
            play();
        } catch (IllegalArgumentException | SecurityException ex) {
            closeLine();
            throw new IOException(messages.text("txviewer.module.error"), ex);
        }
    }

    @Override
    public void togglePlayback() {
        if (isPlaying()) {
            pausePlayback();
            return;
        }
        resumePlayback();
    }

    @Override
    public void pausePlayback() {
        // A no-op when nothing is playing, so a repeated pause does not reset the status text.
        if (isPlaying()) {
            pause();
        }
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

    private void adjustVolume(int delta) {
        if (!volumeSlider.isEnabled()) {
            return;
        }
        // Out-of-range results are clamped, e.g. 98 + 5 becomes 100. The slider's listener then
        // applies and persists the value.
        setVolumeSliderValue(volumeSlider.getValue() + delta);
    }

    private void play() {
        // Does nothing after close or a failed initialization. When playback stopped at the end of
        // the song, it first rewinds to 0 so play restarts the song.
        if (closed || player == null) {
            return;
        }
        if (durationSamples > 0 && currentSample >= durationSamples) {
            seekTo(0);
        }
        try {
            startPlaybackThread();
        } catch (LineUnavailableException ex) {
            showError(ex);
        }
    }

    private void pause() {
        // The player position is kept, so a later play resumes from here, unlike stopPlayback.
        stopPlaybackThread();
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        showPlayButton();
        setStatus(messages.text("txviewer.module.paused"));
        updatePositionFromPlayer();
    }

    private void stopPlayback() {
        stopPlaybackThread();
        backgroundControl.updatePlaybackActive(false);
        synchronized (playbackLock) {
            if (player != null) {
                // Rewinds the player itself as well as the counter, so the next play starts from
                // the beginning.
                player.setSequencePos(0);
            }
            currentSample = 0;
        }
        positionTimer.stop();
        showPlayButton();
        updateSliderForSample(0);
        setTime(0, durationSamples);
        setStatus(readyStatusText());
    }

    /**
     * Reached on the event thread after the loop drains a natural end. It resets to the start and
     * leaves the line open for reuse, then may auto-advance.
     */
    private void finishPlayback() {
        if (closed) {
            return;
        }
        playbackRequested = false;
        backgroundControl.updatePlaybackActive(false);
        stopLine();
        showPlayButton();
        positionTimer.stop();
        synchronized (playbackLock) {
            currentSample = 0;
            if (player != null) {
                player.setSequencePos(0);
            }
        }
        updateSliderForSample(0);
        setTime(0, durationSamples);
        setStatus(messages.text("txviewer.module.finished"));
        advancePlaybackAfterEnd();
    }

    /**
     * The sum may be negative or past the end, and seekTo clamps it. For example, at 5 s a rewind
     * gives 240000 - 480000, which becomes 0.
     */
    private void seekRelative(int deltaSamples) {
        seekTo(currentSample + deltaSamples);
    }

    private void seekTo(int requestedSample) {
        // Read before stopping the thread, because isPlaying is false afterward.
        boolean resume = isPlaying();
        stopPlaybackThread();
        int target = clampSamples(requestedSample);
        synchronized (playbackLock) {
            if (player != null) {
                // The player reports where it actually landed, which becomes the authoritative
                // position and may differ from the target.
                currentSample = player.seek(target);
            } else {
                currentSample = target;
            }
        }
        updateSliderForSample(currentSample);
        setTime(currentSample, durationSamples);
        if (resume) {
            play();
        }
    }

    private void startPlaybackThread() throws LineUnavailableException {
        synchronized (playbackLock) {
            // An existing live thread makes this a no-op, including the UI updates below, so at
            // most one render thread runs.
            if (playbackThread != null && playbackThread.isAlive()) {
                return;
            }
            // The line is opened lazily and reused across pause and resume. Only closeLine
            // releases it.
            ensureLineOpen();
            playbackRequested = true;
            line.start();
            playbackThread = new Thread(this::playbackLoop, "Tyrix IBXM player");
            // Daemon, so a still-running render thread does not keep the JVM alive.
            playbackThread.setDaemon(true);
            playbackThread.start();
        }
        backgroundControl.updatePlaybackActive(true);
        positionTimer.start();
        playPauseButton.setIcon(icon("icons/toolbar/audio/pause.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.pause"));
        setStatus(messages.text("txviewer.module.playing"));
        updatePositionFromPlayer();
    }

    private void playbackLoop() {
        int[] mixBuffer;
        synchronized (playbackLock) {
            // An empty buffer when no player exists. The loop then exits on its first check.
            mixBuffer = player == null ? new int[0] : new int[player.getMixBufferLength()];
        }
        // The mix buffer holds interleaved left/right ints and each becomes 2 bytes. The minimum
        // of 4 bytes leaves room for one stereo frame.
        byte[] audioBuffer = new byte[Math.max(4, mixBuffer.length * 2)];
        boolean ended = false;
        try {
            while (!closed && playbackRequested) {
                int frames;
                synchronized (playbackLock) {
                    if (player == null || durationSamples <= 0 || currentSample >= durationSamples) {
                        // Only reaching durationSamples counts as a natural end. A missing player
                        // or zero duration stops without finishPlayback.
                        ended = durationSamples > 0 && currentSample >= durationSamples;
                        break;
                    }
                    frames = player.getAudio(mixBuffer);
                    // A render that yields no frames is treated as the end of the song.
                    if (frames <= 0) {
                        ended = true;
                        break;
                    }
                    // Truncates the last chunk so currentSample never passes the duration: with
                    // 1000 total, 900 done and 256 rendered, only 100 are written.
                    frames = Math.min(frames, durationSamples - currentSample);
                    // Gain is read per chunk, so volume and mute changes take effect on the next
                    // buffer.
                    writeStereoSamples(mixBuffer, frames, effectiveGain(), audioBuffer);
                    currentSample += frames;
                }
                // The blocking write happens outside the lock, so seeks and stops on the event
                // thread can take playbackLock meanwhile. A null line here means closeLine has
                // run.
                SourceDataLine currentLine = line;
                if (currentLine == null || frames <= 0) {
                    break;
                }
                // Each frame is 4 bytes: two channels of two bytes each.
                currentLine.write(audioBuffer, 0, frames * 4);
            }
            SourceDataLine currentLine = line;
            if (ended && currentLine != null && !closed) {
                // Draining lets the buffered tail play out before finishPlayback resets the
                // position.
                currentLine.drain();
            }
        } finally {
            boolean playbackEnded = ended;
            Thread self = Thread.currentThread();
            // Swing state is only touched on the event thread. A natural end runs finishPlayback
            // unless pause, stop or seek has since released this thread; a stop request that
            // ended the loop just stops the line.
            SwingUtilities.invokeLater(() -> {
                if (playbackEnded && !closed && playbackThread == self) {
                    finishPlayback();
                } else if (!closed && !playbackRequested) {
                    stopLine();
                }
            });
        }
    }

    private void updatePositionFromPlayer() {
        if (sliderAdjusting) {
            return;
        }
        // currentSample is read without the lock. Clamping keeps a stale or overshooting value
        // inside the slider's range.
        int position = clampSamples(currentSample);
        updateSliderForSample(position);
        setTime(position, durationSamples);
    }

    private void updateSliderForSample(int sample) {
        if (durationSamples <= 0) {
            return;
        }
        // Maps samples to the 0..1000 scale: 480000 of 960000 samples gives 500.
        int value = (int) Math.round(sample / (double) durationSamples * SLIDER_MAX);
        updatingSlider = true;
        try {
            positionSlider.setValue(Math.max(0, Math.min(SLIDER_MAX, value)));
        } finally {
            updatingSlider = false;
        }
    }

    private int sliderPositionSamples() {
        if (durationSamples <= 0) {
            return 0;
        }
        // Inverse of updateSliderForSample: 250 of 1000 with 960000 total samples gives 240000.
        return clampSamples((int) Math.round(positionSlider.getValue() / (double) SLIDER_MAX * durationSamples));
    }

    private int clampSamples(int sample) {
        // Negative values become 0. With an unknown duration there is no upper bound.
        if (sample <= 0) {
            return 0;
        }
        return durationSamples <= 0 ? sample : Math.min(sample, durationSamples);
    }

    private void toggleMute() {
        // Muting only sets the flag and leaves the slider where it is. Unmuting from a slider at 0
        // restores the last audible volume, at least 1, and that slider change clears muted again.
        if (!muted && volumeSlider.getValue() != 0) {
            muted = true;
        } else {
            muted = false;
            if (volumeSlider.getValue() == 0) {
                setVolumeSliderValue(Math.max(1, lastAudibleVolume));
            }
        }
        updateVolumeButton(isEffectivelyMuted());
    }

    private void handleVolumeSliderChanged() {
        int value = volumeSlider.getValue();
        // Any move above 0 unmutes and becomes the restore point, and a move to 0 counts as
        // muting. The raw value is persisted either way, but muted itself is never stored.
        if (value > 0) {
            lastAudibleVolume = value;
            muted = false;
        } else {
            muted = true;
        }
        updateVolumeButton(isEffectivelyMuted());
        persistVolume(value);
    }

    private boolean isEffectivelyMuted() {
        return muted || volumeSlider.getValue() == 0;
    }

    private double effectiveGain() {
        // Muted gives silence even though the slider keeps its nonzero value.
        return isEffectivelyMuted() ? 0.0 : gainForVolumeSlider(volumeSlider.getValue());
    }

    private void setVolumeSliderValue(int value) {
        volumeSlider.setValue(Math.max(0, Math.min(VOLUME_MAX, value)));
    }

    static double gainForVolumeSlider(int value) {
        // The value is clamped by ViewerSettings before squaring: 100 gives 1.0, 50 gives 0.25, 0
        // gives 0.0.
        double normalized = ViewerSettings.clampAudioVolume(value) / (double) VOLUME_MAX;
        return Math.pow(normalized, VOLUME_CURVE_EXPONENT);
    }

    /**
     * Source holds interleaved left/right ints, and target needs frames * 4 bytes. Gain is clamped
     * to 0..1, then each sample is scaled, rounded and clamped to 16 bits: 40000 at gain 1.0
     * becomes 32767, written as 0xff, 0x7f.
     */
    static void writeStereoSamples(int[] source, int frames, double gain, byte[] target) {
        if (source == null || target == null || frames <= 0) {
            return;
        }
        double safeGain = Math.max(0.0, Math.min(1.0, gain));
        for (int frame = 0, in = 0, out = 0; frame < frames; frame++, in += 2, out += 4) {
            writeLittleEndian16(clampSample((int) Math.round(source[in] * safeGain)), target, out);
            writeLittleEndian16(clampSample((int) Math.round(source[in + 1] * safeGain)), target, out + 2);
        }
    }

    private static int clampSample(int sample) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }

    private static void writeLittleEndian16(int value, byte[] target, int offset) {
        // Low byte first, matching the line's little-endian format. Negative values keep their
        // two's-complement low 16 bits, so -1 becomes 0xff, 0xff.
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) ((value >>> 8) & 0xff);
    }

    private void persistVolume(int value) {
        int audioVolume = ViewerSettings.clampAudioVolume(value);
        // Unchanged values are not sent, so dragging across the same clamped value does not repeat
        // settings updates.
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
        // Takes the new state from the button the user just toggled and the other flag from
        // current settings.
        persistPlaybackNavigation(autoNextButton.isSelected(), settings.audioWrapToFirst());
    }

    private void toggleWrapToFirst() {
        persistPlaybackNavigation(settings.audioAutoNext(), wrapToFirstButton.isSelected());
    }

    private void persistPlaybackNavigation(boolean autoNext, boolean wrapToFirst) {
        // Skips the update when both flags already match the stored settings.
        if (settings.audioAutoNext() == autoNext && settings.audioWrapToFirst() == wrapToFirst) {
            return;
        }
        ViewerSettings updated = settings.withAudioAutoNext(autoNext).withAudioWrapToFirst(wrapToFirst);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    private void advancePlaybackAfterEnd() {
        if (closed || !settings.audioAutoNext()) {
            return;
        }
        // Only runs when auto-next is on. The wrap flag lets navigation go from the last item back
        // to the first.
        playbackNavigation.advanceToNext(settings.audioWrapToFirst());
    }

    private boolean isPlaying() {
        Thread thread = playbackThread;
        // Needs both the request flag and a live thread. After a natural end or a stop, either
        // condition makes this false.
        return playbackRequested && thread != null && thread.isAlive();
    }

    /**
     * The auto-next, wrap and background buttons are not in this list, so they stay usable even
     * after an error.
     */
    private void setControlsEnabled(boolean enabled) {
        rewindButton.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
        forwardButton.setEnabled(enabled);
        volumeButton.setEnabled(enabled);
        volumeSlider.setEnabled(enabled);
        positionSlider.setEnabled(enabled);
    }

    private void ensureLineOpen() throws LineUnavailableException {
        if (line != null && line.isOpen()) {
            return;
        }
        // 48 kHz, 16-bit, 2 channels, signed, little-endian: the layout writeStereoSamples
        // produces.
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        line = (SourceDataLine) AudioSystem.getLine(info);
        // 200 ms of 16-bit stereo audio
        line.open(format, 38400);
    }

    private void stopPlaybackThread() {
        // Clearing the flag and stopping the line lets the loop leave its while condition.
        playbackRequested = false;
        stopLine();
        Thread thread = playbackThread;
        // The join is skipped when called from the playback thread itself, which cannot wait for
        // itself. The wait is bounded at 500 ms, and an interrupt is re-flagged rather than
        // swallowed.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // Cleared even if the join timed out, so the old thread's queued callback sees
        // playbackThread != self and does not run finishPlayback.
        playbackThread = null;
    }

    private void stopLine() {
        SourceDataLine currentLine = line;
        if (currentLine == null) {
            return;
        }
        // Stops and discards buffered audio but keeps the line open for the next play.
        currentLine.stop();
        currentLine.flush();
    }

    private void closeLine() {
        SourceDataLine currentLine = line;
        // Nulled before closing so the playback loop's next read of line sees null and exits.
        line = null;
        if (currentLine != null) {
            currentLine.stop();
            currentLine.flush();
            currentLine.close();
        }
    }

    private void showError(Throwable throwable) {
        playbackRequested = false;
        backgroundControl.updatePlaybackActive(false);
        // Disables the transport and volume controls, leaving the pane in an error state. The
        // exception message is appended to the status only when it has text.
        setControlsEnabled(false);
        showPlayButton();
        String base = messages.text("txviewer.module.error");
        String detail = throwable == null ? "" : throwable.getMessage();
        setStatus(detail == null || detail.isBlank() ? base : base + " " + detail);
    }

    private void setStatus(String text) {
        statusLabel.setText(text == null ? "" : text);
    }

    private String readyStatusText() {
        String title = module == null ? "" : module.songName.strip();
        // An empty song name or "Blank" gives the plain ready text. Otherwise the stripped title
        // is appended after a dash.
        if (title.isEmpty() || "Blank".equals(title)) {
            return messages.text("txviewer.module.ready");
        }
        return messages.text("txviewer.module.ready") + " - " + title;
    }

    private void setTime(int positionSamples, int totalSamples) {
        timeLabel.setText(messages.text(
                "txviewer.audio.time",
                formatSamples(positionSamples),
                formatSamples(totalSamples)
        ));
    }

    private static String formatSamples(int samples) {
        // Zero or negative shows 0:00. Other values are truncated to whole seconds: 90 s gives
        // 1:30, and 178800000 samples (3725 s) gives 1:02:05.
        if (samples <= 0) {
            return "0:00";
        }
        long seconds = samples / SAMPLE_RATE;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainder = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainder);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, remainder);
    }

    private void showPlayButton() {
        playPauseButton.setIcon(icon("icons/toolbar/audio/play.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.play"));
    }

    private static JButton iconButton(String resourcePath, String tooltip, Runnable action) {
        JButton button = ViewerActionBar.button("", action);
        button.setIcon(icon(resourcePath));
        button.setToolTipText(tooltip);
        button.setPreferredSize(new Dimension(34, 30));
        button.setMinimumSize(new Dimension(34, 30));
        // Not focusable, so keyboard focus stays on the pane, which is its own preferred focus
        // target.
        button.setFocusable(false);
        return button;
    }

    private static JToggleButton toggleIconButton(String resourcePath, String tooltip, boolean selected, Runnable action) {
        JToggleButton button = new JToggleButton(icon(resourcePath));
        button.setToolTipText(tooltip);
        // The button shows only an icon, so the tooltip also serves as its accessible name.
        button.getAccessibleContext().setAccessibleName(tooltip);
        button.setSelected(selected);
        button.setPreferredSize(new Dimension(34, 30));
        button.setMinimumSize(new Dimension(34, 30));
        button.setFocusable(false);
        // Action listeners run after the selection has flipped, so the handlers read the new
        // isSelected state.
        button.addActionListener(event -> {
            if (action != null) {
                action.run();
            }
        });
        return button;
    }

    private static Icon icon(String resourcePath) {
        return new TrackerModuleSvgIcon(resourcePath);
    }

    /**
     * Wraps an 18-pixel FlatSVGIcon loaded through this class's loader, and recolors it on every
     * paint to follow the current theme and the component's enabled state.
     */
    private static final class TrackerModuleSvgIcon implements Icon {
        private final FlatSVGIcon delegate;

        private TrackerModuleSvgIcon(String resourcePath) {
            this.delegate = new FlatSVGIcon(
                    resourcePath,
                    ICON_SIZE,
                    ICON_SIZE,
                    TxTrackerModuleViewerPane.class.getClassLoader()
            );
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
            // Every SVG color becomes the theme color and keeps its own alpha scaled by the
            // target's alpha: source alpha 255 with target alpha 96 gives 96.
            FlatSVGIcon.ColorFilter filter = new FlatSVGIcon.ColorFilter(color -> {
                Color target = component != null && !component.isEnabled()
                        ? disabledIconColor(component)
                        : enabledIconColor(component);
                int alpha = Math.max(0, Math.min(255, Math.round(
                        color.getAlpha() * (target.getAlpha() / 255f)
                )));
                return new Color(target.getRed(), target.getGreen(), target.getBlue(), alpha);
            });
            delegate.setColorFilter(filter);
            delegate.paintIcon(component, graphics, x, y);
        }

        private static Color enabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.foreground");
            // Fallback chain: the look-and-feel button foreground, then the component's
            // foreground, then dark gray when there is no component.
            return color == null ? component == null ? Color.DARK_GRAY : component.getForeground() : color;
        }

        private static Color disabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.disabledText");
            if (color != null) {
                return color;
            }
            Color enabled = enabledIconColor(component);
            // Without a theme value for disabled text, the enabled color is used at alpha 96 so it
            // looks dimmed.
            return new Color(enabled.getRed(), enabled.getGreen(), enabled.getBlue(), 96);
        }
    }
}
