package com.vd.tyrix.app.update;

import com.vd.tyrix.app.AppMetadata;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.settings.storage.UpdatePreferences;

import java.awt.Component;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Checks for updates from the Help menu and, while the settings allow it, automatically once a
 * day. A check fetches the manifest and its detached signature, verifies the signature with the
 * bundled public key, and offers a newer release for download, to be skipped, or for later. A
 * downloaded installer is handed to the platform's installer.
 */
public final class UpdateController {
    public static final String MANIFEST_URL_PROPERTY = "tyrix.update.manifest.url";
    public static final String MANIFEST_URL_ENV = "TYRIX_UPDATE_MANIFEST_URL";
    public static final String DEFAULT_MANIFEST_URL = "https://updates.example/v1/tyrix/stable/manifest.json";
    /**
     * The signature is served beside the manifest, at the manifest's address plus this suffix.
     */
    static final String SIGNATURE_SUFFIX = ".sig";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    private static final Duration AUTOMATIC_CHECK_INTERVAL = Duration.ofDays(1);
    /**
     * The first automatic check waits a little, so it does not compete with the start.
     */
    private static final Duration AUTOMATIC_CHECK_DELAY = Duration.ofMinutes(1);

    private final Component parent;
    private final AppDialogService dialogService;
    private final Supplier<UiSettings> settingsSupplier;
    private final Consumer<String> statusSink;
    private final ScheduledExecutorService executor;
    private final HttpClient httpClient;
    private final UpdateDownloader downloader;
    private final UpdateInstallerLauncher installerLauncher = new UpdateInstallerLauncher();
    private final AtomicBoolean checkRunning = new AtomicBoolean();
    private ScheduledFuture<?> scheduledCheck;

    public UpdateController(Component parent, AppDialogService dialogService, ActivityJobManager activityJobManager,
                            Supplier<UiSettings> settingsSupplier, Consumer<String> statusSink) {
        this.parent = parent;
        this.dialogService = dialogService;
        this.settingsSupplier = settingsSupplier == null ? () -> null : settingsSupplier;
        this.statusSink = statusSink == null ? message -> { } : statusSink;
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Tyrix update");
            thread.setDaemon(true);
            return thread;
        });
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(REQUEST_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.downloader = new UpdateDownloader(activityJobManager, executor, this::offerInstall, this::showDownloadFailure);
    }

    /**
     * Always reports the outcome, and offers a newer release even if it was skipped before.
     */
    public void checkForUpdatesManually() {
        startCheck(false);
    }

    /**
     * Plans the next automatic check a day after the last one, but not sooner than a minute from
     * now. Does nothing while automatic checks are switched off.
     */
    public synchronized void scheduleAutomaticCheck() {
        cancelScheduledAutomaticCheck();
        UiSettings settings = settingsSupplier.get();
        if (settings == null || !settings.automaticUpdateChecks() || executor.isShutdown()) {
            return;
        }
        Instant lastCheck = UpdatePreferences.lastAutomaticCheck();
        Duration untilDue = lastCheck == null
                ? Duration.ZERO
                : Duration.between(Instant.now(), lastCheck.plus(AUTOMATIC_CHECK_INTERVAL));
        long delayMillis = Math.max(AUTOMATIC_CHECK_DELAY.toMillis(), untilDue.toMillis());
        scheduledCheck = executor.schedule(() -> SwingUtilities.invokeLater(this::runAutomaticCheck),
                delayMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancelScheduledAutomaticCheck() {
        if (scheduledCheck != null) {
            scheduledCheck.cancel(false);
            scheduledCheck = null;
        }
    }

    public void shutdown() {
        cancelScheduledAutomaticCheck();
        executor.shutdownNow();
    }

    /**
     * Fetches and verifies the manifest, and returns it when its version is newer than the
     * current one. A current version that is not a semantic version (a build without version
     * metadata) counts as older than any release.
     *
     * @throws UpdateException if the server refuses, or the signature or the manifest is invalid
     */
    static Optional<UpdateManifest> findNewerRelease(HttpClient httpClient, URI manifestUri,
                                                     UpdateManifestVerifier verifier, String currentVersion)
            throws UpdateException, IOException, InterruptedException {
        byte[] manifestBytes = fetch(httpClient, manifestUri);
        byte[] signatureBytes = fetch(httpClient, URI.create(manifestUri + SIGNATURE_SUFFIX));
        verifier.verify(manifestBytes, signatureBytes);
        UpdateManifest manifest = new UpdateManifestParser().parse(manifestBytes);
        SemanticVersion current = parseOrNull(currentVersion);
        return current == null || SemanticVersion.parse(manifest.version()).compareTo(current) > 0
                ? Optional.of(manifest)
                : Optional.empty();
    }

    /**
     * A non-blank system property wins over the environment variable; neither gives the default.
     */
    static URI manifestUri() throws UpdateException {
        String value = System.getProperty(MANIFEST_URL_PROPERTY, "").trim();
        if (value.isBlank()) {
            String environmentValue = System.getenv(MANIFEST_URL_ENV);
            value = environmentValue == null || environmentValue.isBlank() ? DEFAULT_MANIFEST_URL : environmentValue.trim();
        }
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) {
                throw new IllegalArgumentException(value);
            }
            return uri;
        } catch (IllegalArgumentException exception) {
            throw new UpdateException(I18n.tr("update.error.manifest_url_invalid", value), exception);
        }
    }

    private static byte[] fetch(HttpClient httpClient, URI uri) throws UpdateException, IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT).GET().build();
        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (ConnectException exception) {
            // A refused or failed connection carries no message of its own.
            throw new UpdateException(I18n.tr("update.error.server_unreachable"), exception);
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new UpdateEndpointException(uri, response.statusCode());
        }
        return response.body();
    }

    private void runAutomaticCheck() {
        UiSettings settings = settingsSupplier.get();
        if (settings != null && settings.automaticUpdateChecks()) {
            startCheck(true);
        }
    }

    /**
     * One check at a time; the network part runs on the update thread and the outcome is shown
     * on the Swing thread.
     */
    private void startCheck(boolean automatic) {
        if (!checkRunning.compareAndSet(false, true)) {
            // An automatic check that meets a running one is planned again instead of lost.
            if (automatic) {
                scheduleAutomaticCheck();
            }
            return;
        }
        if (!automatic) {
            statusSink.accept(I18n.tr("update.status_checking"));
        }
        String currentVersion = AppMetadata.version();
        executor.execute(() -> {
            Optional<UpdateManifest> newer;
            try {
                newer = findNewerRelease(httpClient, manifestUri(), UpdateManifestVerifier.loadDefault(), currentVersion);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                checkRunning.set(false);
                return;
            } catch (UpdateException | IOException | RuntimeException exception) {
                SwingUtilities.invokeLater(() -> finishCheck(automatic, currentVersion, null, exception));
                return;
            }
            SwingUtilities.invokeLater(() -> finishCheck(automatic, currentVersion, newer, null));
        });
    }

    private void finishCheck(boolean automatic, String currentVersion, Optional<UpdateManifest> newer, Exception failure) {
        checkRunning.set(false);
        if (automatic) {
            // Recorded whatever the outcome, so a failing server is asked again a day later, not
            // at every start.
            UpdatePreferences.setLastAutomaticCheck(Instant.now());
            scheduleAutomaticCheck();
        }
        if (failure != null) {
            if (automatic) {
                DiagnosticsLog.warn("update.automatic_check_failed", Map.of(), failure);
                return;
            }
            String message = I18n.tr("update.check_failed", failure.getMessage() == null ? failure.toString() : failure.getMessage());
            statusSink.accept(message);
            dialogService.showMessage(parent, message, I18n.tr("menu.check_for_updates"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (newer.isEmpty()) {
            if (!automatic) {
                String message = I18n.tr("update.up_to_date", currentVersion);
                statusSink.accept(message);
                dialogService.showMessage(parent, message, I18n.tr("menu.check_for_updates"), JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        UpdateManifest manifest = newer.get();
        boolean supported = stillSupported(manifest, currentVersion);
        if (automatic && supported && manifest.version().equals(UpdatePreferences.skippedVersion())) {
            return;
        }
        offerUpdate(manifest, currentVersion, supported);
    }

    /**
     * A version below the manifest's minimum supported one may not skip the release.
     */
    private static boolean stillSupported(UpdateManifest manifest, String currentVersion) {
        String minimum = manifest.minimumSupportedVersion();
        SemanticVersion current = parseOrNull(currentVersion);
        return minimum == null || minimum.isBlank() || current == null
                || current.compareTo(SemanticVersion.parse(minimum)) >= 0;
    }

    private void offerUpdate(UpdateManifest manifest, String currentVersion, boolean skippable) {
        UpdateRuntimeTarget target = UpdateRuntimeTarget.current();
        Optional<UpdateArtifact> artifact = manifest.artifactFor(target);
        String message = I18n.tr("update.available_message", manifest.version(), currentVersion, manifest.releaseNotesUrl());
        if (artifact.isEmpty()) {
            message += "\n\n" + I18n.tr("update.no_installer", target.platform(), target.arch());
        }
        List<String> options = new ArrayList<>();
        String download = I18n.tr("update.option_download");
        String skip = I18n.tr("update.option_skip");
        if (artifact.isPresent()) {
            options.add(download);
        }
        if (skippable) {
            options.add(skip);
        }
        options.add(I18n.tr("button.close"));
        Object[] choices = options.toArray();
        int choice = dialogService.choose(parent, message, I18n.tr("menu.check_for_updates"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, choices, choices[0]);
        String chosen = choice >= 0 && choice < choices.length ? options.get(choice) : "";
        if (chosen.equals(download)) {
            downloader.download(manifest, artifact.get());
        } else if (chosen.equals(skip)) {
            UpdatePreferences.setSkippedVersion(manifest.version());
        }
    }

    private void offerInstall(UpdateArtifact artifact, Path installer) {
        Object[] choices = {
                I18n.tr("update.option_install"),
                I18n.tr("update.option_show_in_folder"),
                I18n.tr("button.close")
        };
        int choice = dialogService.choose(parent, I18n.tr("update.download_ready", installer.getFileName()),
                I18n.tr("menu.check_for_updates"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                choices, choices[0]);
        try {
            if (choice == 0) {
                installerLauncher.launch(installer);
            } else if (choice == 1) {
                installerLauncher.showInFolder(installer);
            }
        } catch (IOException exception) {
            dialogService.showMessage(parent,
                    I18n.tr("update.install_failed", exception.getMessage(), UpdateInstallerLauncher.platformInstallHint(artifact)),
                    I18n.tr("menu.check_for_updates"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void showDownloadFailure(Exception failure) {
        dialogService.showMessage(parent,
                I18n.tr("update.download_failed", failure.getMessage() == null ? failure.toString() : failure.getMessage()),
                I18n.tr("menu.check_for_updates"), JOptionPane.ERROR_MESSAGE);
    }

    private static SemanticVersion parseOrNull(String version) {
        try {
            return SemanticVersion.parse(version);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
