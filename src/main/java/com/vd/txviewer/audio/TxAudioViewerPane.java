/*
 * Plays a local audio file through a JavaFX MediaPlayer while the whole user interface is Swing: a
 * hidden, zero-size JFXPanel brings up the JavaFX runtime so that Platform.runLater works. The
 * constructor builds the toolbar, the metadata grid, the position slider, the status line and the
 * spectrum panel, then schedules creation of the player on the JavaFX thread. Once the player is
 * ready, the controls are enabled and playback starts by itself. Player callbacks run on the
 * JavaFX thread and pass every widget update to the Swing event thread through invokeLater, so the
 * volatile fields (player, closed, duration and the playback clock) are the state read from both
 * threads. Seeks record a pending target so that stale position reports do not snap the slider
 * back, and changes to volume, spectrum and auto-next are written back through the settings
 * consumer. close stops and disposes the player and can delete the file afterwards.
 */
package com.vd.txviewer.audio;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.vd.txviewer.ViewerBackgroundControl;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerPlaybackControl;
import com.vd.txviewer.ViewerPlaybackNavigation;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.MapChangeListener;
import javafx.embed.swing.JFXPanel;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Audio player panel backed by JavaFX MediaPlayer inside a Swing host.
 */
public final class TxAudioViewerPane extends JPanel implements ViewerFocusTarget, ViewerContentSizePreference, ViewerPlaybackControl, AutoCloseable {
    private static final int ICON_SIZE = 18;
    /**
     * Resolution of the position slider: a value v maps to duration * v / 1000, so 250 on a
     * four-minute track means 60 seconds.
     */
    private static final int SLIDER_MAX = 1000;
    /**
     * The volume slider runs from 0 to this value, and increaseVolume and decreaseVolume move it
     * by VOLUME_STEP.
     */
    private static final int VOLUME_MAX = 100;
    private static final int VOLUME_STEP = 5;
    /**
     * Period of the spectrum timer in milliseconds, about 30 redraws a second.
     */
    private static final int SPECTRUM_REFRESH_MS = 33;
    /**
     * The normalized slider value is squared to get the player gain, so slider 50 gives 0.25 and
     * slider 100 gives 1.0.
     */
    private static final double VOLUME_CURVE_EXPONENT = 2.0;
    private static final double SEEK_SECONDS = 10.0;

    private final Path mediaPath;
    /**
     * When true, the media file is deleted once the player has been disposed, or right away if no
     * player was ever created.
     */
    private final boolean deleteOnClose;
    private final ViewerMessages messages;
    private final Consumer<ViewerSettings> settingsUpdater;
    private final ViewerPlaybackNavigation playbackNavigation;
    private final ViewerBackgroundControl backgroundControl;
    /**
     * Reads levels from the file directly, apart from the player; the code treats a null analyzer
     * as having no spectrum.
     */
    private final TxAudioSpectrumAnalyzer spectrumAnalyzer;

    private final JButton rewindButton;
    private final JButton playPauseButton;
    private final JButton stopButton;
    private final JButton forwardButton;
    private final JToggleButton spectrumButton;
    private final JToggleButton autoNextButton;
    private final JToggleButton wrapToFirstButton;
    private final JButton backgroundButton;
    private final JSlider positionSlider = new JSlider(0, SLIDER_MAX, 0);
    private final JButton volumeButton;
    private final JSlider volumeSlider = new JSlider(0, VOLUME_MAX, VOLUME_MAX);
    private final JPanel metadataPanel = new JPanel(new GridBagLayout());
    private final JLabel titleMetadataLabel = new JLabel();
    private final JLabel artistMetadataLabel = new JLabel();
    private final JLabel albumMetadataLabel = new JLabel();
    private final JTextArea titleMetadataValue = new JTextArea();
    private final JTextArea artistMetadataValue = new JTextArea();
    private final JTextArea albumMetadataValue = new JTextArea();
    private final JLabel timeLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    private final TxAudioSpectrumPanel spectrumPanel = new TxAudioSpectrumPanel();
    /**
     * Fires on the Swing event thread and redraws only while the spectrum is enabled and the
     * playback clock is running.
     */
    private final Timer spectrumTimer = new Timer(SPECTRUM_REFRESH_MS, event -> updateSpectrumFromPlaybackClock());
    /**
     * Kept invisible at zero size; creating it starts the JavaFX runtime that the player needs.
     */
    private final JFXPanel fxPanel;

    /**
     * Stored by toolbarRow and content for the compact width calculation; null before content()
     * has run.
     */
    private JPanel toolbarRowPanel;
    private JPanel centerPanel;
    /**
     * Replaced by an updated copy on each persisted change, so later reads see the latest toggles
     * and volume.
     */
    private ViewerSettings settings;
    /**
     * Written on the JavaFX thread when the player is built; stays null if building the media
     * throws. Actions copy it into a local before scheduling work.
     */
    private volatile MediaPlayer player;
    /**
     * Set by close; late JavaFX and Swing callbacks check it and do nothing.
     */
    private volatile boolean closed;
    /**
     * True while the code moves the position slider itself, so the slider listener does not read
     * it as a user seek.
     */
    private volatile boolean updatingSlider;
    /**
     * UNKNOWN until playerReady stores the media duration.
     */
    private volatile Duration duration = Duration.UNKNOWN;
    /**
     * The playback clock is the last known position in milliseconds plus the System.nanoTime at
     * which it was recorded; the spectrum adds the time elapsed since then.
     */
    private volatile double playbackClockMillis;
    private volatile long playbackClockNanos;
    /**
     * True from onPlaying until pause, stop or close; it gates both extrapolation and spectrum
     * redraws.
     */
    private volatile boolean spectrumClockRunning;
    /**
     * Set while the user drags the position slider, so that reports from the player do not fight
     * the drag.
     */
    private boolean sliderAdjusting;
    /**
     * Target of a seek the player has not reached yet; read and written on the Swing event thread.
     */
    private Duration pendingSeekTime;
    private boolean muted;
    /**
     * Volume restored when unmuting from a slider at zero.
     */
    private int lastAudibleVolume = VOLUME_MAX;

    /**
     * Create the panel and start loading media.
     */
    public TxAudioViewerPane(
            Path mediaPath,
            boolean deleteOnClose,
            ViewerSettings settings,
            Consumer<ViewerSettings> settingsUpdater,
            ViewerPlaybackNavigation playbackNavigation,
            ViewerBackgroundControl backgroundControl,
            ViewerMessages messages) {
        super(new BorderLayout(0, 10));
        this.mediaPath = mediaPath;
        this.deleteOnClose = deleteOnClose;
        // Null settings fall back to defaults; all later reads assume a non-null value.
        this.settings = settings == null ? ViewerSettings.defaults() : settings;
        this.spectrumPanel.applyColors(this.settings.colors());
        // A no-op consumer lets the persist methods call accept without a null check.
        this.settingsUpdater = settingsUpdater == null ? ignored -> { } : settingsUpdater;
        this.playbackNavigation = playbackNavigation == null ? ViewerPlaybackNavigation.NONE : playbackNavigation;
        this.backgroundControl = backgroundControl == null ? ViewerBackgroundControl.NONE : backgroundControl;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // A saved volume of 0 starts muted and keeps 100 as the level to restore; a saved 40
        // starts unmuted with 40 as the last audible level.
        this.muted = this.settings.audioVolume() == 0;
        this.lastAudibleVolume = this.settings.audioVolume() > 0 ? this.settings.audioVolume() : VOLUME_MAX;
        // Buttons are wired here but start disabled (see configureControls) until the player
        // reports ready.
        this.rewindButton = iconButton("icons/toolbar/audio/rewind.svg", this.messages.text("txviewer.audio.rewind"), () -> seekRelative(-SEEK_SECONDS));
        this.playPauseButton = iconButton("icons/toolbar/audio/play.svg", this.messages.text("txviewer.audio.play"), this::togglePlayback);
        this.stopButton = iconButton("icons/toolbar/audio/square.svg", this.messages.text("txviewer.audio.stop"), this::stopPlayback);
        this.forwardButton = iconButton("icons/toolbar/audio/fast-forward.svg", this.messages.text("txviewer.audio.forward"), () -> seekRelative(SEEK_SECONDS));
        this.spectrumButton = toggleIconButton("icons/toolbar/audio/audio-lines.svg", this.messages.text("txviewer.audio.spectrum"), this.settings.audioSpectrumEnabled(), this::toggleSpectrum);
        this.autoNextButton = toggleIconButton("icons/toolbar/audio/list-music.svg", this.messages.text("txviewer.audio.auto_next"), this.settings.audioAutoNext(), this::toggleAutoNext);
        this.wrapToFirstButton = toggleIconButton("icons/toolbar/audio/list-restart.svg", this.messages.text("txviewer.audio.wrap_to_first"), this.settings.audioWrapToFirst(), this::toggleWrapToFirst);
        this.backgroundButton = iconButton("icons/toolbar/audio/send-to-back.svg", this.messages.text("dialog.operation_background"), this.backgroundControl::sendToBackground);
        this.volumeButton = iconButton("icons/toolbar/audio/volume-2.svg", this.messages.text("txviewer.audio.mute"), this::toggleMute);
        this.spectrumAnalyzer = TxAudioSpectrumAnalyzer.open(mediaPath);
        this.fxPanel = new JFXPanel();
        // Stops the JavaFX runtime from shutting down when its last window closes, since this pane
        // opens no JavaFX windows of its own.
        Platform.setImplicitExit(false);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setFocusable(true);

        // Controls and layout must exist before initializePlayer, because its callbacks post
        // updates to these widgets.
        configureControls();
        add(content(), BorderLayout.CENTER);
        initializePlayer();
    }

    @Override
    public JComponent preferredFocusTarget() {
        return this;
    }

    @Override
    public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
        // Height comes from the normal preferred size, width from the compact calculation; the
        // default size passed in is not used.
        Dimension contentSize = getPreferredSize();
        int width = compactPreferredWidth();
        return new Dimension(width, contentSize.height);
    }

    /**
     * Takes the widest of the toolbar row, the slider and status area and the metadata grid (at
     * least 1), rounds it up through the spectrum panel's width alignment, then adds the left and
     * right insets.
     */
    private int compactPreferredWidth() {
        Insets insets = getInsets();
        int width = 1;
        if (toolbarRowPanel != null) {
            width = Math.max(width, toolbarRowPanel.getPreferredSize().width);
        }
        if (centerPanel != null) {
            width = Math.max(width, centerPanel.getPreferredSize().width);
        }
        width = Math.max(width, compactMetadataWidth());
        width = TxAudioSpectrumPanel.alignedWidthAtLeast(width);
        return width + insets.left + insets.right;
    }

    /**
     * Label column + 8 px gap (matching the label's right inset in addMetadataRow) + value width
     * held between 220 and 360 + 4 px for the panel's 2 px side borders. A 500 px title counts as
     * 360 and a 100 px one as 220; a hidden panel counts as 0.
     */
    private int compactMetadataWidth() {
        if (!metadataPanel.isVisible()) {
            return 0;
        }
        int labelWidth = Math.max(titleMetadataLabel.getPreferredSize().width,
                Math.max(artistMetadataLabel.getPreferredSize().width, albumMetadataLabel.getPreferredSize().width));
        int valueWidth = Math.max(metadataTextWidth(titleMetadataValue),
                Math.max(metadataTextWidth(artistMetadataValue), metadataTextWidth(albumMetadataValue)));
        int compactValueWidth = Math.max(220, Math.min(360, valueWidth));
        return labelWidth + 8 + compactValueWidth + 4;
    }

    /**
     * Measures the widest line of text; splitting with limit -1 keeps trailing empty lines, which
     * measure 0. Hidden or blank areas count as 0.
     */
    private static int metadataTextWidth(JTextArea area) {
        if (area == null || !area.isVisible() || area.getText() == null || area.getText().isBlank()) {
            return 0;
        }
        FontMetrics metrics = area.getFontMetrics(area.getFont());
        int width = 0;
        for (String line : area.getText().split("\\R", -1)) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        return width;
    }

    @Override
    public void close() throws IOException {
        // Set first so that in-flight JavaFX and Swing callbacks stop touching the widgets and the
        // player.
        closed = true;
        spectrumClockRunning = false;
        if (spectrumAnalyzer != null) {
            spectrumAnalyzer.close();
        }
        backgroundControl.updatePlaybackActive(false);
        // The timer belongs to the Swing event thread, so it is stopped there rather than on the
        // calling thread.
        SwingUtilities.invokeLater(spectrumTimer::stop);
        MediaPlayer currentPlayer = player;
        // The player is stopped and disposed on the JavaFX thread, and the file is deleted only
        // after that. If there is no player yet, the file goes now; a later initializePlayer sees
        // closed and returns.
        if (currentPlayer != null) {
            Platform.runLater(() -> {
                currentPlayer.stop();
                currentPlayer.dispose();
                deleteTemporaryFile();
            });
        } else {
            deleteTemporaryFile();
        }
    }

    String statusText() {
        return statusLabel.getText();
    }

    String timeText() {
        return timeLabel.getText();
    }

    /**
     * Every transport and volume control starts disabled until playerReady, and the position
     * slider stays disabled for media without a positive known duration.
     */
    private void configureControls() {
        rewindButton.setEnabled(false);
        playPauseButton.setEnabled(false);
        stopButton.setEnabled(false);
        forwardButton.setEnabled(false);
        volumeButton.setEnabled(false);
        positionSlider.setEnabled(false);
        positionSlider.setValue(0);
        spectrumPanel.setVisible(spectrumButton.isSelected());
        positionSlider.addChangeListener(event -> {
            // Ignores changes made by updateSliderForTime.
            if (updatingSlider) {
                return;
            }
            // During a drag, the time label only previews the slider position and any pending seek
            // is dropped; the real seek happens once the value settles.
            if (positionSlider.getValueIsAdjusting()) {
                sliderAdjusting = true;
                pendingSeekTime = null;
                setTime(sliderDuration(), duration);
                return;
            }
            if (sliderAdjusting) {
                sliderAdjusting = false;
            }
            // Runs on release after a drag and also on a single click or keyboard change, each of
            // which seeks.
            seekToSliderPosition();
        });
        volumeSlider.setEnabled(false);
        // Set before the listener is added, so the initial value does not trigger applyVolume or
        // persistVolume.
        setVolumeSliderValue(settings.audioVolume());
        volumeSlider.setPreferredSize(new Dimension(88, 24));
        volumeSlider.setMinimumSize(new Dimension(72, 24));
        updateVolumeButton(isEffectivelyMuted());
        volumeSlider.addChangeListener(event -> handleVolumeSliderChanged());
        configureMetadataPanel();
        fxPanel.setVisible(false);
        fxPanel.setPreferredSize(new Dimension(0, 0));
        setStatus(messages.text("txviewer.audio.loading"));
        // Shows zero against an unknown duration, which formatTime renders as --:--.
        setTime(Duration.ZERO, Duration.UNKNOWN);
    }

    /**
     * The panel stays hidden until setMetadata finds at least one title, artist or album value.
     */
    private void configureMetadataPanel() {
        metadataPanel.setOpaque(false);
        metadataPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        metadataPanel.setVisible(false);
        titleMetadataLabel.setText(metadataLabelText("txviewer.audio.track_title"));
        artistMetadataLabel.setText(metadataLabelText("txviewer.audio.artist"));
        albumMetadataLabel.setText(metadataLabelText("txviewer.audio.album"));
        configureMetadataLabel(titleMetadataLabel);
        configureMetadataLabel(artistMetadataLabel);
        configureMetadataLabel(albumMetadataLabel);
        // Gives all three labels the width of the widest as both preferred and minimum size, so
        // the value column lines up and labels do not shrink.
        applyMetadataLabelWidth(titleMetadataLabel, artistMetadataLabel, albumMetadataLabel);
        configureMetadataValue(titleMetadataValue);
        configureMetadataValue(artistMetadataValue);
        configureMetadataValue(albumMetadataValue);
        addMetadataRow(0, titleMetadataLabel, titleMetadataValue);
        addMetadataRow(1, artistMetadataLabel, artistMetadataValue);
        addMetadataRow(2, albumMetadataLabel, albumMetadataValue);
    }

    /**
     * The top area stacks the toolbar over the metadata; the slider and status sit in the center,
     * the spectrum at the bottom and the hidden JavaFX panel at the east edge.
     */
    private JPanel content() {
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        JPanel top = new JPanel(new BorderLayout(0, 6));
        top.add(toolbarRow(), BorderLayout.NORTH);
        top.add(metadataPanel, BorderLayout.SOUTH);
        centerPanel = new JPanel(new BorderLayout(8, 0));
        centerPanel.add(positionSlider, BorderLayout.CENTER);
        centerPanel.add(statusLabel, BorderLayout.SOUTH);
        panel.add(top, BorderLayout.NORTH);
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(spectrumPanel, BorderLayout.SOUTH);
        panel.add(fxPanel, BorderLayout.EAST);
        return panel;
    }

    /**
     * Transport buttons and toggles fill the row, with the background button only when
     * backgroundControl reports it available; the volume controls align to the right edge.
     */
    private JPanel toolbarRow() {
        JPanel transportToolbar = ViewerActionBar.panel();
        transportToolbar.add(rewindButton);
        transportToolbar.add(playPauseButton);
        transportToolbar.add(stopButton);
        transportToolbar.add(forwardButton);
        transportToolbar.add(ViewerActionBar.separator());
        transportToolbar.add(spectrumButton);
        transportToolbar.add(autoNextButton);
        transportToolbar.add(wrapToFirstButton);
        if (backgroundControl.available()) {
            transportToolbar.add(backgroundButton);
        }
        transportToolbar.add(ViewerActionBar.separator());
        transportToolbar.add(timeLabel);

        JPanel volumeToolbar = ViewerActionBar.panel();
        volumeToolbar.setLayout(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        volumeToolbar.add(volumeButton);
        volumeToolbar.add(volumeSlider);

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.add(transportToolbar, BorderLayout.CENTER);
        row.add(volumeToolbar, BorderLayout.EAST);
        toolbarRowPanel = row;
        return row;
    }

    /**
     * Everything inside runs on the JavaFX thread; media creation failures such as an unsupported
     * file are RuntimeExceptions that end up in the status line.
     */
    private void initializePlayer() {
        Platform.runLater(() -> {
            if (closed) {
                return;
            }
            try {
                Media media = new Media(mediaPath.toUri().toString());
                // Metadata can arrive in pieces; each change republishes a copy of the whole map.
                media.getMetadata().addListener((MapChangeListener<Object, Object>) change -> updateMetadata(media));
                MediaPlayer mediaPlayer = new MediaPlayer(media);
                // Published before the handlers are attached, so Swing actions can reach the
                // player; they stay harmless while controls are disabled.
                player = mediaPlayer;
                // Applies the slider volume and mute state chosen before the player existed.
                mediaPlayer.setVolume(volumeLevel());
                mediaPlayer.setMute(isEffectivelyMuted());
                // close may have run while the player was being built; disposing here skips
                // handler setup, and deleteIfExists tolerates the file already being gone.
                if (closed) {
                    mediaPlayer.dispose();
                    deleteTemporaryFile();
                    return;
                }
                // Metadata is read again at ready time, and the Swing thread enables the controls
                // and starts playback.
                mediaPlayer.setOnReady(() -> {
                    updateMetadata(media);
                    SwingUtilities.invokeLater(() -> playerReady(media.getDuration()));
                });
                // Fires often during playback; updatePosition refreshes the clock and posts the
                // label and slider update.
                mediaPlayer.currentTimeProperty().addListener((ObservableValue<? extends Duration> observable, Duration oldValue, Duration newValue) -> updatePosition(newValue));
                mediaPlayer.setOnPlaying(() -> {
                    backgroundControl.updatePlaybackActive(true);
                    // The clock is rebased on the current time before the running flag is set, so
                    // the first timer tick extrapolates from the right position.
                    recordPlaybackClock(mediaPlayer.getCurrentTime());
                    spectrumClockRunning = true;
                    SwingUtilities.invokeLater(() -> {
                        if (isSpectrumEnabled() && spectrumAnalyzer != null) {
                            startSpectrumTimer();
                        }
                        playPauseButton.setIcon(icon("icons/toolbar/audio/pause.svg"));
                        playPauseButton.setToolTipText(messages.text("txviewer.audio.pause"));
                        setStatus(messages.text("txviewer.audio.playing"));
                    });
                });
                mediaPlayer.setOnPaused(() -> {
                    backgroundControl.updatePlaybackActive(false);
                    spectrumClockRunning = false;
                    SwingUtilities.invokeLater(() -> {
                        stopSpectrumTimer();
                        showPlayButton();
                        setStatus(messages.text("txviewer.audio.paused"));
                        // Clears the bars so a paused track does not show frozen levels.
                        spectrumPanel.clear();
                    });
                });
                mediaPlayer.setOnStopped(() -> {
                    backgroundControl.updatePlaybackActive(false);
                    spectrumClockRunning = false;
                    SwingUtilities.invokeLater(() -> {
                        stopSpectrumTimer();
                        showPlayButton();
                        // A stopped player is back at the start, so the time label and slider are
                        // reset to zero.
                        updatePosition(Duration.ZERO);
                        setStatus(messages.text("txviewer.audio.ready"));
                        spectrumPanel.clear();
                    });
                });
                mediaPlayer.setOnEndOfMedia(() -> {
                    backgroundControl.updatePlaybackActive(false);
                    // Stopping rewinds and fires onStopped; the auto-next decision is then made on
                    // the Swing thread.
                    mediaPlayer.stop();
                    SwingUtilities.invokeLater(this::advancePlaybackAfterEnd);
                });
                mediaPlayer.setOnError(() -> showError(mediaPlayer.getError()));
                media.setOnError(() -> showError(media.getError()));
            } catch (RuntimeException ex) {
                showError(ex);
            }
        });
    }

    /**
     * Runs on the Swing event thread. The position slider is enabled only for a known, finite,
     * positive duration, so streams of unknown length cannot be slider-seeked; playback then
     * starts at once.
     */
    private void playerReady(Duration mediaDuration) {
        if (closed) {
            return;
        }
        duration = mediaDuration == null ? Duration.UNKNOWN : mediaDuration;
        rewindButton.setEnabled(true);
        playPauseButton.setEnabled(true);
        stopButton.setEnabled(true);
        forwardButton.setEnabled(true);
        volumeButton.setEnabled(true);
        volumeSlider.setEnabled(true);
        positionSlider.setEnabled(!duration.isUnknown() && !duration.isIndefinite() && duration.toMillis() > 0);
        setTime(Duration.ZERO, duration);
        startPlayback();
    }

    /**
     * The status is read on the JavaFX thread; any state other than PLAYING (ready, paused,
     * stopped) leads to play.
     */
    @Override
    public void togglePlayback() {
        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        Platform.runLater(() -> {
            MediaPlayer.Status status = currentPlayer.getStatus();
            if (status == MediaPlayer.Status.PLAYING) {
                pausePlayer(currentPlayer);
            } else {
                playPlayer(currentPlayer);
            }
        });
    }

    @Override
    public void pausePlayback() {
        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        Platform.runLater(() -> pausePlayer(currentPlayer));
    }

    @Override
    public void resumePlayback() {
        startPlayback();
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
     * Does nothing until the player is ready. The slider listener then applies and saves the new
     * value, and setVolumeSliderValue clamps it, so 98 + 5 becomes 100.
     */
    private void adjustVolume(int delta) {
        if (!volumeSlider.isEnabled()) {
            return;
        }
        setVolumeSliderValue(volumeSlider.getValue() + delta);
    }

    /**
     * Marks playback active right away, before the player confirms; onPlaying reports it again
     * once play really starts.
     */
    private void startPlayback() {
        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        Platform.runLater(() -> playPlayer(currentPlayer));
        backgroundControl.updatePlaybackActive(true);
    }

    private void playPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.play();
        }
    }

    private void pausePlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
            mediaPlayer.pause();
        }
    }

    /**
     * The icon, position and status reset happens in the onStopped handler.
     */
    private void stopPlayback() {
        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        Platform.runLater(currentPlayer::stop);
        backgroundControl.updatePlaybackActive(false);
    }

    /**
     * The target is computed on the JavaFX thread from the player's own clock and clamped to the
     * media: at 0:05, rewinding gives 0:00, and at 3:55 of 4:00, forwarding gives 4:00.
     */
    private void seekRelative(double seconds) {
        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        Platform.runLater(() -> {
            Duration current = currentPlayer.getCurrentTime();
            Duration target = current == null ? Duration.ZERO : current.add(Duration.seconds(seconds));
            Duration mediaDuration = currentPlayer.getMedia() == null ? Duration.UNKNOWN : currentPlayer.getMedia().getDuration();
            Duration clampedTarget = clamp(target, mediaDuration);
            // Posted before the seek so the pending target is in place and reports arriving
            // mid-seek do not pull the slider back.
            SwingUtilities.invokeLater(() -> markPendingSeek(clampedTarget));
            currentPlayer.seek(clampedTarget);
            dropPendingSeekIfStopped(currentPlayer);
        });
    }

    /**
     * Runs on the Swing thread from the slider listener; it needs a known duration to turn the
     * slider value into a time.
     */
    private void seekToSliderPosition() {
        MediaPlayer currentPlayer = player;
        Duration currentDuration = duration;
        if (currentPlayer == null || currentDuration == null || currentDuration.isUnknown() || currentDuration.isIndefinite()) {
            return;
        }
        Duration target = sliderDuration();
        markPendingSeek(target);
        Platform.runLater(() -> {
            currentPlayer.seek(target);
            dropPendingSeekIfStopped(currentPlayer);
        });
    }

    /**
     * Runs on the JavaFX thread. A stopped player ignores seeks, so the pending target is dropped
     * and the controls are reset to the player's actual position.
     */
    private void dropPendingSeekIfStopped(MediaPlayer mediaPlayer) {
        if (mediaPlayer.getStatus() == MediaPlayer.Status.STOPPED) {
            SwingUtilities.invokeLater(() -> pendingSeekTime = null);
            updatePosition(mediaPlayer.getCurrentTime());
        }
    }

    /**
     * Called from the JavaFX time listener and from Swing code alike; the clock is recorded at
     * once, and the widgets are updated later on the Swing thread.
     */
    private void updatePosition(Duration currentTime) {
        Duration safeTime = currentTime == null ? Duration.ZERO : currentTime;
        recordPlaybackClock(safeTime);
        SwingUtilities.invokeLater(() -> {
            if (closed) {
                return;
            }
            Duration currentDuration = duration;
            // A drag in progress keeps control of the slider.
            if (sliderAdjusting) {
                return;
            }
            // Until the player reports a time within 750 ms of the pending target, the target is
            // shown instead: with 60 s pending, a report of 5.2 s still shows 1:00, and a report
            // of 60.3 s clears the pending seek.
            if (pendingSeekTime != null && !closeTo(safeTime, pendingSeekTime)) {
                setTime(pendingSeekTime, currentDuration);
                return;
            }
            pendingSeekTime = null;
            if (currentDuration != null && !currentDuration.isUnknown() && !currentDuration.isIndefinite() && currentDuration.toMillis() > 0) {
                updateSliderForTime(safeTime, currentDuration);
            }
            setTime(safeTime, currentDuration);
        });
    }

    /**
     * Timer tick: asks the analyzer for levels at the extrapolated position rather than waiting
     * for the player's coarser time reports.
     */
    private void updateSpectrumFromPlaybackClock() {
        if (closed || !isSpectrumEnabled() || !spectrumClockRunning || spectrumAnalyzer == null) {
            return;
        }
        spectrumPanel.updateLevels(spectrumAnalyzer.levelsAt(extrapolatedPlaybackTime()));
    }

    /**
     * Safe to call repeatedly; the timer is started only once and only while the spectrum toggle
     * is selected.
     */
    private void startSpectrumTimer() {
        if (!isSpectrumEnabled()) {
            return;
        }
        if (!spectrumTimer.isRunning()) {
            spectrumTimer.start();
        }
    }

    private void stopSpectrumTimer() {
        if (spectrumTimer.isRunning()) {
            spectrumTimer.stop();
        }
    }

    private boolean isSpectrumEnabled() {
        return spectrumButton.isSelected();
    }

    /**
     * Unknown or indefinite times count as zero.
     */
    private void recordPlaybackClock(Duration time) {
        Duration safeTime = time == null || time.isUnknown() || time.isIndefinite() ? Duration.ZERO : time;
        playbackClockMillis = safeTime.toMillis();
        playbackClockNanos = System.nanoTime();
    }

    /**
     * While playing, adds the milliseconds elapsed since the last record, so 12000 ms recorded 40
     * ms ago gives 12040 ms; the result is clamped to the media duration. nanos stays 0 until a
     * clock is first recorded.
     */
    private Duration extrapolatedPlaybackTime() {
        double millis = playbackClockMillis;
        long nanos = playbackClockNanos;
        if (spectrumClockRunning && nanos > 0) {
            millis += Math.max(0, System.nanoTime() - nanos) / 1_000_000.0;
        }
        return clamp(Duration.millis(millis), duration);
    }

    /**
     * May be called from any thread. Transport and volume controls are disabled, but the spectrum,
     * auto-next and wrap toggles stay usable.
     */
    private void showError(Throwable throwable) {
        SwingUtilities.invokeLater(() -> {
            playPauseButton.setEnabled(false);
            stopButton.setEnabled(false);
            rewindButton.setEnabled(false);
            forwardButton.setEnabled(false);
            volumeButton.setEnabled(false);
            volumeSlider.setEnabled(false);
            positionSlider.setEnabled(false);
            spectrumPanel.clear();
            backgroundControl.updatePlaybackActive(false);
            setStatus(errorMessage(throwable));
        });
    }

    /**
     * Appends the throwable's message to the localized base text only when that message is
     * non-blank.
     */
    private String errorMessage(Throwable throwable) {
        String base = messages.text("txviewer.audio.error");
        String detail = throwable == null ? "" : throwable.getMessage();
        return detail == null || detail.isBlank() ? base : base + " " + detail;
    }

    private void setStatus(String text) {
        statusLabel.setText(text == null ? "" : text);
    }

    private void updateMetadata(Media media) {
        // Copied on the JavaFX thread so the Swing side reads a snapshot instead of the live
        // observable map.
        Map<String, Object> metadata = media == null ? Map.of() : Map.copyOf(media.getMetadata());
        SwingUtilities.invokeLater(() -> setMetadata(metadata));
    }

    /**
     * Each row shows only when its value exists, and the panel hides when none do; the window is
     * repacked because the height changes.
     */
    private void setMetadata(Map<String, Object> metadata) {
        boolean hasTitle = setMetadataRow(titleMetadataLabel, titleMetadataValue, metadataValue(metadata, "title"));
        boolean hasArtist = setMetadataRow(artistMetadataLabel, artistMetadataValue, metadataValue(metadata, "artist"));
        boolean hasAlbum = setMetadataRow(albumMetadataLabel, albumMetadataValue, metadataValue(metadata, "album"));
        metadataPanel.setVisible(hasTitle || hasArtist || hasAlbum);
        revalidate();
        repaint();
        packWindowToPreferredSize();
    }

    private void setTime(Duration currentTime, Duration mediaDuration) {
        timeLabel.setText(messages.text("txviewer.audio.time", formatTime(currentTime), formatTime(mediaDuration)));
    }

    /**
     * Maps the slider value onto the duration: for 4:00 (240000 ms), slider 250 gives 60000 ms. An
     * unknown duration gives zero.
     */
    private Duration sliderDuration() {
        Duration currentDuration = duration;
        if (currentDuration == null || currentDuration.isUnknown() || currentDuration.isIndefinite()) {
            return Duration.ZERO;
        }
        double millis = currentDuration.toMillis() * positionSlider.getValue() / (double) SLIDER_MAX;
        return clamp(Duration.millis(millis), currentDuration);
    }

    /**
     * Moves the slider and label to the target at once and holds them there until updatePosition
     * sees the player arrive.
     */
    private void markPendingSeek(Duration target) {
        Duration currentDuration = duration;
        Duration safeTarget = clamp(target, currentDuration);
        pendingSeekTime = safeTarget;
        updateSliderForTime(safeTarget, currentDuration);
        setTime(safeTarget, currentDuration);
    }

    /**
     * The fraction is clamped to [0, 1] and rounded: 60 s of 240 s gives 0.25, which is slider
     * 250. The finally block clears the flag even if setValue throws.
     */
    private void updateSliderForTime(Duration time, Duration mediaDuration) {
        if (mediaDuration == null || mediaDuration.isUnknown() || mediaDuration.isIndefinite() || mediaDuration.toMillis() <= 0) {
            return;
        }
        double position = Math.min(1.0, Math.max(0.0, time.toMillis() / mediaDuration.toMillis()));
        int value = (int) Math.round(position * SLIDER_MAX);
        updatingSlider = true;
        try {
            positionSlider.setValue(value);
        } finally {
            updatingSlider = false;
        }
    }

    private void showPlayButton() {
        playPauseButton.setIcon(icon("icons/toolbar/audio/play.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.play"));
    }

    /**
     * Unmuted with a non-zero slider becomes muted, leaving the slider alone so unmuting restores
     * it. Otherwise it unmutes, and a slider at zero is raised to the last audible level (at least
     * 1), which also fires the slider listener.
     */
    private void toggleMute() {
        if (!muted && volumeSlider.getValue() != 0) {
            muted = true;
        } else {
            muted = false;
            if (volumeSlider.getValue() == 0) {
                setVolumeSliderValue(Math.max(1, lastAudibleVolume));
            }
        }
        applyVolume();
    }

    /**
     * Any non-zero value both remembers the level and cancels mute, and zero counts as mute. Only
     * the slider value is saved, so the mute button alone leaves the saved volume unchanged.
     */
    private void handleVolumeSliderChanged() {
        int value = volumeSlider.getValue();
        if (value > 0) {
            lastAudibleVolume = value;
            muted = false;
        } else {
            muted = true;
        }
        applyVolume();
        persistVolume(value);
    }

    /**
     * Values are read on the Swing thread and applied on the JavaFX thread; before the player
     * exists only the button icon changes, since initializePlayer applies the current values when
     * it builds the player.
     */
    private void applyVolume() {
        MediaPlayer currentPlayer = player;
        boolean effectiveMuted = isEffectivelyMuted();
        double volume = volumeLevel();
        updateVolumeButton(effectiveMuted);
        if (currentPlayer == null) {
            return;
        }
        Platform.runLater(() -> {
            currentPlayer.setVolume(volume);
            currentPlayer.setMute(effectiveMuted);
        });
    }

    private boolean isEffectivelyMuted() {
        return muted || volumeSlider.getValue() == 0;
    }

    private double volumeLevel() {
        return gainForVolumeSlider(volumeSlider.getValue());
    }

    /**
     * Clamps to 0..100 before setting, so 105 becomes 100 and -5 becomes 0.
     */
    private void setVolumeSliderValue(int value) {
        volumeSlider.setValue(Math.max(0, Math.min(VOLUME_MAX, value)));
    }

    /**
     * Slider 50 gives 0.5 squared = 0.25 gain; slider 100 gives 1.0.
     */
    static double gainForVolumeSlider(int value) {
        double normalized = ViewerSettings.clampAudioVolume(value) / (double) VOLUME_MAX;
        return Math.pow(normalized, VOLUME_CURVE_EXPONENT);
    }

    /**
     * Builds one "Label: value" line per present field in title, artist, album order; with only
     * title and album present the result has two lines and no trailing newline.
     */
    static String metadataText(Map<String, Object> metadata, ViewerMessages messages) {
        ViewerMessages safeMessages = messages == null ? ViewerMessages.defaults() : messages;
        String title = metadataValue(metadata, "title");
        String artist = metadataValue(metadata, "artist");
        String album = metadataValue(metadata, "album");
        StringBuilder builder = new StringBuilder();
        appendMetadata(builder, safeMessages.text("txviewer.audio.track_title"), title);
        appendMetadata(builder, safeMessages.text("txviewer.audio.artist"), artist);
        appendMetadata(builder, safeMessages.text("txviewer.audio.album"), album);
        return builder.toString();
    }

    /**
     * Rebuilds from the text areas; hidden rows hold empty text, so they drop out.
     */
    String metadataText() {
        return metadataText(Map.of(
                "title", titleMetadataValue.getText(),
                "artist", artistMetadataValue.getText(),
                "album", albumMetadataValue.getText()), messages);
    }

    private static void appendMetadata(StringBuilder builder, String label, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        if (!builder.isEmpty()) {
            builder.append('\n');
        }
        builder.append(label).append(": ").append(value);
    }

    /**
     * Non-string or blank values become null, and others are trimmed.
     */
    private static String metadataValue(Map<String, Object> metadata, String key) {
        Object value = metadata == null ? null : metadata.get(key);
        if (!(value instanceof String text)) {
            return null;
        }
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static void configureMetadataLabel(JLabel label) {
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setVerticalAlignment(SwingConstants.TOP);
    }

    /**
     * The colon is added here because the grid labels show no separator of their own.
     */
    private String metadataLabelText(String key) {
        return messages.text(key) + ":";
    }

    private static void applyMetadataLabelWidth(JLabel... labels) {
        int width = 0;
        for (JLabel label : labels) {
            width = Math.max(width, label.getPreferredSize().width);
        }
        for (JLabel label : labels) {
            Dimension preferredSize = label.getPreferredSize();
            Dimension fixedSize = new Dimension(width, preferredSize.height);
            label.setPreferredSize(fixedSize);
            label.setMinimumSize(fixedSize);
        }
    }

    /**
     * Read-only, unfocusable, transparent text that wraps at word boundaries; the invisible caret
     * hides the cursor.
     */
    private static void configureMetadataValue(JTextArea area) {
        area.setEditable(false);
        area.setCaret(new InvisibleCaret());
        area.setFocusable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * The label sits in column 0 anchored top-right with an 8 px gap, and the value in column 1
     * takes all extra width. Rows after the first get 3 px of top spacing.
     */
    private void addMetadataRow(int row, JLabel label, JTextArea value) {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.insets = new Insets(row == 0 ? 0 : 3, 0, 0, 8);
        labelConstraints.anchor = GridBagConstraints.NORTHEAST;
        labelConstraints.fill = GridBagConstraints.HORIZONTAL;
        metadataPanel.add(label, labelConstraints);

        GridBagConstraints valueConstraints = new GridBagConstraints();
        valueConstraints.gridx = 1;
        valueConstraints.gridy = row;
        valueConstraints.insets = new Insets(row == 0 ? 0 : 3, 0, 0, 0);
        valueConstraints.anchor = GridBagConstraints.NORTHWEST;
        valueConstraints.fill = GridBagConstraints.HORIZONTAL;
        valueConstraints.weightx = 1.0;
        metadataPanel.add(value, valueConstraints);
    }

    /**
     * Hidden rows are cleared to empty text so metadataText skips them.
     */
    private static boolean setMetadataRow(JLabel label, JTextArea valueArea, String value) {
        boolean visible = value != null && !value.isBlank();
        label.setVisible(visible);
        valueArea.setVisible(visible);
        valueArea.setText(visible ? value : "");
        return visible;
    }

    private void updateVolumeButton(boolean effectiveMuted) {
        volumeButton.setIcon(icon(effectiveMuted ? "icons/toolbar/audio/volume-x.svg" : "icons/toolbar/audio/volume-2.svg"));
        volumeButton.setToolTipText(messages.text(effectiveMuted ? "txviewer.audio.unmute" : "txviewer.audio.mute"));
    }

    /**
     * Shows or hides the bars, starts the timer only if audio is playing, saves the choice and
     * repacks because the pane height changes.
     */
    private void toggleSpectrum() {
        boolean enabled = spectrumButton.isSelected();
        spectrumPanel.setVisible(enabled);
        if (enabled) {
            startSpectrumIfPlaybackRunning();
        } else {
            stopSpectrumTimer();
            spectrumPanel.clear();
        }
        persistSpectrumEnabled(enabled);
        revalidate();
        repaint();
        packWindowToPreferredSize();
    }

    /**
     * The player status is checked on the JavaFX thread, and the clock is rebased on the player's
     * current time before the timer starts on the Swing thread.
     */
    private void startSpectrumIfPlaybackRunning() {
        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        Platform.runLater(() -> {
            if (currentPlayer.getStatus() != MediaPlayer.Status.PLAYING) {
                return;
            }
            recordPlaybackClock(currentPlayer.getCurrentTime());
            spectrumClockRunning = true;
            SwingUtilities.invokeLater(() -> {
                if (!closed && isSpectrumEnabled() && spectrumAnalyzer != null) {
                    startSpectrumTimer();
                }
            });
        });
    }

    /**
     * Skips the consumer when the value did not change.
     */
    private void persistSpectrumEnabled(boolean enabled) {
        if (settings.audioSpectrumEnabled() == enabled) {
            return;
        }
        ViewerSettings updated = settings.withAudioSpectrumEnabled(enabled);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    /**
     * Each toggle reads the other flag from the current settings so that both are saved together.
     */
    private void toggleAutoNext() {
        persistPlaybackNavigation(autoNextButton.isSelected(), settings.audioWrapToFirst());
    }

    private void toggleWrapToFirst() {
        persistPlaybackNavigation(settings.audioAutoNext(), wrapToFirstButton.isSelected());
    }

    private void persistPlaybackNavigation(boolean autoNext, boolean wrapToFirst) {
        if (settings.audioAutoNext() == autoNext && settings.audioWrapToFirst() == wrapToFirst) {
            return;
        }
        ViewerSettings updated = settings.withAudioAutoNext(autoNext).withAudioWrapToFirst(wrapToFirst);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    /**
     * Runs after end of media; navigation happens only with auto-next on, passing whether to wrap
     * to the first item.
     */
    private void advancePlaybackAfterEnd() {
        if (!closed && settings.audioAutoNext()) {
            playbackNavigation.advanceToNext(settings.audioWrapToFirst());
        }
    }

    /**
     * The value is clamped through ViewerSettings before comparing, so an unchanged clamped volume
     * is not saved again.
     */
    private void persistVolume(int value) {
        int audioVolume = ViewerSettings.clampAudioVolume(value);
        if (settings.audioVolume() == audioVolume) {
            return;
        }
        ViewerSettings updated = settings.withAudioVolume(audioVolume);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    /**
     * Null or negative gives zero; without a known upper bound the target passes through, and
     * otherwise anything past the end becomes the duration.
     */
    private static Duration clamp(Duration target, Duration mediaDuration) {
        if (target == null || target.lessThan(Duration.ZERO)) {
            return Duration.ZERO;
        }
        if (mediaDuration == null || mediaDuration.isUnknown() || mediaDuration.isIndefinite()) {
            return target;
        }
        return target.greaterThan(mediaDuration) ? mediaDuration : target;
    }

    /**
     * The 750 ms tolerance decides when a pending seek counts as reached.
     */
    private static boolean closeTo(Duration left, Duration right) {
        if (left == null || right == null) {
            return false;
        }
        return Math.abs(left.toMillis() - right.toMillis()) <= 750.0;
    }

    /**
     * Rounds to the nearest second and adds an hours field only when needed: 65 s gives 1:05, and
     * 3725.4 s gives 1:02:05.
     */
    private static String formatTime(Duration duration) {
        if (duration == null || duration.isUnknown() || duration.isIndefinite()) {
            return "--:--";
        }
        long totalSeconds = Math.max(0, Math.round(duration.toSeconds()));
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /**
     * Deletion failures are ignored, so close never fails because of the file.
     */
    private void deleteTemporaryFile() {
        if (!deleteOnClose) {
            return;
        }
        try {
            Files.deleteIfExists(mediaPath);
        } catch (IOException ignored) {
        }
    }

    private void packWindowToPreferredSize() {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            packWindowPreservingCenter(window);
        }
    }

    /**
     * A hidden window is simply packed. A visible one keeps its center: at x=100 with width 400
     * the center is 300, so after growing to 500 it moves to x=50.
     */
    private static void packWindowPreservingCenter(Window window) {
        if (!window.isVisible()) {
            window.invalidate();
            window.pack();
            return;
        }
        Point center = new Point(window.getX() + window.getWidth() / 2, window.getY() + window.getHeight() / 2);
        window.invalidate();
        window.pack();
        window.setLocation(center.x - window.getWidth() / 2, center.y - window.getHeight() / 2);
    }

    /**
     * Fixed 34x30 size and no focus, so clicks leave keyboard focus on the pane.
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

    /**
     * The tooltip also serves as the accessible name, because the button shows only an icon.
     */
    private static JToggleButton toggleIconButton(String resourcePath, String tooltip, boolean selected, Runnable action) {
        JToggleButton button = new JToggleButton(icon(resourcePath));
        button.setToolTipText(tooltip);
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

    private static Icon icon(String resourcePath) {
        return new AudioSvgIcon(resourcePath);
    }

    /**
     * Icon that recolors every SVG color at paint time to the button foreground, or the disabled
     * color when the component is disabled.
     */
    private static final class AudioSvgIcon implements Icon {
        private final FlatSVGIcon delegate;

        private AudioSvgIcon(String resourcePath) {
            this.delegate = new FlatSVGIcon(resourcePath, ICON_SIZE, ICON_SIZE, TxAudioViewerPane.class.getClassLoader());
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
            // Keeps the source shape's transparency scaled by the target alpha: source alpha 255
            // with target 96 gives 96, and source 128 with target 255 gives 128.
            FlatSVGIcon.ColorFilter filter = new FlatSVGIcon.ColorFilter(color -> {
                // A null component is painted as enabled.
                Color target = component == null || component.isEnabled() ? enabledIconColor(component) : disabledIconColor(component);
                int alpha = Math.max(0, Math.min(255, Math.round(color.getAlpha() * (target.getAlpha() / 255.0f))));
                return new Color(target.getRed(), target.getGreen(), target.getBlue(), alpha);
            });
            delegate.setColorFilter(filter);
            delegate.paintIcon(component, graphics, x, y);
        }

        /**
         * Prefers the look-and-feel button foreground, then the component foreground, then dark
         * gray.
         */
        private static Color enabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.foreground");
            return color == null ? (component == null ? Color.DARK_GRAY : component.getForeground()) : color;
        }

        /**
         * Without a look-and-feel disabled color, uses the enabled color at alpha 96.
         */
        private static Color disabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.disabledText");
            if (color != null) {
                return color;
            }
            Color enabled = enabledIconColor(component);
            return new Color(enabled.getRed(), enabled.getGreen(), enabled.getBlue(), 96);
        }
    }
}
