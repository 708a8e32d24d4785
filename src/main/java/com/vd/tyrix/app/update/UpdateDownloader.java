/*
 * Fetches one update installer as a background activity job: it streams the response into a
 * temporary file in the update cache, computes its SHA-256 and reports percentage progress, then
 * checks hash and size before renaming the file to its final name. download submits the job. Its
 * body installs a cancel action and hands runDownload to the executor. A per-job AtomicBoolean is
 * the only link between that cancel action and the read loop. Success and failure each end by
 * updating the job and scheduling the matching handler on the Swing thread; cancellation only
 * updates the job.
 */
package com.vd.tyrix.app.update;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.SwingUtilities;

/**
 * Downloads selected installers and verifies size/hash before they can be opened.
 */
final class UpdateDownloader {

    /**
     * Serves as the client's connect timeout and as the per-request timeout set in downloadToTemp.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    private static final int BUFFER_SIZE = 64 * 1024;

    private final ActivityJobManager activityJobManager;
    private final ExecutorService executor;
    private final HttpClient httpClient;
    private final BiConsumer<UpdateArtifact, Path> completionHandler;
    private final Consumer<Exception> failureHandler;

    /**
     * @param activityJobManager activity job manager
     * @param executor background executor
     * @param completionHandler called on the Swing thread after verification
     * @param failureHandler called on the Swing thread after download failure
     */
    UpdateDownloader(
        ActivityJobManager activityJobManager,
        ExecutorService executor,
        BiConsumer<UpdateArtifact, Path> completionHandler,
        Consumer<Exception> failureHandler
    ) {
        this.activityJobManager = activityJobManager;
        this.executor = executor;
        // Redirect.NORMAL follows redirects except those from HTTPS to HTTP.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(REQUEST_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        // Null handlers become no-ops so runDownload can call them without checks.
        this.completionHandler = completionHandler == null ? (artifact, path) -> { } : completionHandler;
        this.failureHandler = failureHandler == null ? exception -> { } : failureHandler;
    }

    /**
     * Starts one download job for the selected artifact.
     *
     * @param manifest update manifest
     * @param artifact selected artifact
     */
    void download(UpdateManifest manifest, UpdateArtifact artifact) {
        if (manifest == null || artifact == null) {
            return;
        }
        activityJobManager.submit(new ActivityJobDefinition(
            ActivityJobKind.UPDATE,
            I18n.tr("activity.update_download_title", manifest.version()),
            context -> startDownload(context, manifest, artifact)
        ));
    }

    private void startDownload(ActivityJobContext context, UpdateManifest manifest, UpdateArtifact artifact) {
        // Written by the cancel action and read by the loop on the executor thread; AtomicBoolean
        // makes the write visible across threads.
        AtomicBoolean cancelRequested = new AtomicBoolean(false);
        Runnable cancelAction = () -> {
            cancelRequested.set(true);
            context.showCancelling(I18n.tr("activity.update_download_cancelling", manifest.version()));
        };
        // The cancel action only sets the flag. downloadToTemp checks it before each read, so a
        // read that is already blocked is not interrupted.
        context.showRunningInBackground(I18n.tr("activity.update_download_title", manifest.version()), null, cancelAction);
        // The job body returns at once; all network and file work runs on the executor.
        executor.submit(() -> runDownload(context, manifest, artifact, cancelRequested));
    }

    private void runDownload(
        ActivityJobContext context,
        UpdateManifest manifest,
        UpdateArtifact artifact,
        AtomicBoolean cancelRequested
    ) {
        // Stays null if resolving or creating the cache directory fails, and deleteQuietly accepts
        // null.
        Path tempInstaller = null;
        try {
            Path cacheDirectory = UpdateCache.directory();
            Files.createDirectories(cacheDirectory);
            Path installer = cacheDirectory.resolve(artifact.fileName());
            // The temporary file sits beside the final one, so the later move stays within one
            // directory.
            tempInstaller = cacheDirectory.resolve(artifact.fileName() + ".tmp");
            DownloadResult result = downloadToTemp(
                artifact.url(),
                tempInstaller,
                artifact.size(),
                cancelRequested,
                percent -> context.setTitle(I18n.tr("activity.update_download_progress", manifest.version(), percent))
            );
            // The hash is checked first, so a download of the wrong length normally fails as a
            // hash mismatch. A size of 0, which the parser uses when size is absent, skips the
            // size check.
            verifyDigest(artifact, result.sha256());
            if (artifact.size() > 0 && result.bytesRead() != artifact.size()) {
                throw new UpdateException(I18n.tr("update.error.size_mismatch"));
            }
            moveVerifiedInstaller(tempInstaller, installer);
            Path completedInstaller = installer;
            context.showCompleted(new ActivityJobOutcome(
                I18n.tr("activity.update_download_completed", manifest.version()),
                () -> completionHandler.accept(artifact, completedInstaller)
            ));
            // The handler is attached to the outcome and also scheduled on the Swing thread now,
            // as the constructor contract states.
            SwingUtilities.invokeLater(() -> completionHandler.accept(artifact, completedInstaller));
        } catch (UpdateCancelledException exception) {
            // Cancellation removes the partial file and shows a cancelled state with no action;
            // the failure handler is not called.
            deleteQuietly(tempInstaller);
            context.showFailed(new ActivityJobOutcome(
                I18n.tr("activity.update_download_cancelled", manifest.version()),
                null
            ));
        } catch (Exception exception) {
            // HTTP status, hash, size and I/O errors all land here. The partial file is removed,
            // and the exception goes to the failure handler both through the outcome and directly
            // on the Swing thread.
            deleteQuietly(tempInstaller);
            context.showFailed(new ActivityJobOutcome(
                I18n.tr("activity.update_download_failed", manifest.version()),
                () -> failureHandler.accept(exception)
            ));
            SwingUtilities.invokeLater(() -> failureHandler.accept(exception));
        }
    }

    private DownloadResult downloadToTemp(
        URI url,
        Path target,
        long expectedSize,
        AtomicBoolean cancelRequested,
        IntConsumer progressHandler
    ) throws IOException, InterruptedException, UpdateException, UpdateCancelledException {
        HttpRequest request = HttpRequest.newBuilder(url)
            .timeout(REQUEST_TIMEOUT)
            .GET()
            .build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        if (statusCode < 200 || statusCode >= 300) {
            // Only 2xx responses are read. The body is closed before throwing so the connection is
            // released.
            response.body().close();
            throw new UpdateException(I18n.tr("update.error.download_http_status", statusCode));
        }
        MessageDigest digest = sha256Digest();
        long bytesRead = 0;
        int lastProgressPercent = -1;
        // Both streams are closed before the result is returned, so the file is complete when it
        // is hashed-checked and moved.
        try (InputStream body = response.body(); OutputStream output = Files.newOutputStream(target)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                if (cancelRequested.get()) {
                    throw new UpdateCancelledException();
                }
                int read = body.read(buffer);
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                bytesRead += read;
                if (expectedSize > 0) {
                    // Example: expectedSize 1,000,000 and bytesRead 65,536 give 6553600 / 1000000
                    // = 6 percent. The min caps the value at 100 if more bytes arrive than
                    // expected. Comparing with lastProgressPercent reports each value once, not
                    // once per chunk.
                    int progressPercent = (int) Math.min(100L, bytesRead * 100L / expectedSize);
                    if (progressPercent != lastProgressPercent) {
                        lastProgressPercent = progressPercent;
                        progressHandler.accept(progressPercent);
                    }
                }
            }
        }
        // HexFormat.of() yields lowercase hex; verifyDigest ignores case, so the manifest may use
        // either case.
        return new DownloadResult(bytesRead, HexFormat.of().formatHex(digest.digest()));
    }

    private static MessageDigest sha256Digest() throws UpdateException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new UpdateException(I18n.tr("update.error.sha256_unavailable"), exception);
        }
    }

    private static void verifyDigest(UpdateArtifact artifact, String actualSha256) throws UpdateException {
        if (!artifact.sha256().equalsIgnoreCase(actualSha256)) {
            throw new UpdateException(I18n.tr("update.error.hash_mismatch"));
        }
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            // 清理失败不影响已经下载失败的错误展示。
        }
    }

    private static void moveVerifiedInstaller(Path source, Path target) throws IOException {
        try {
            // Tries an atomic replacing move first and falls back to a plain replacing move when
            // the file system cannot do it atomically. Either way, an older installer with the
            // same name is replaced.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 下载过程的校验结果。
     *
     * @param bytesRead 实际读取字节数
     * @param sha256  实际 SHA-256
     */
    private record DownloadResult(long bytesRead, String sha256) {
    }

    /**
     * A separate checked type lets runDownload report a user cancel as cancelled rather than
     * failed.
     */
    private static final class UpdateCancelledException extends Exception {
    }
}
