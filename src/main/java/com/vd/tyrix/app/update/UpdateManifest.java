package com.vd.tyrix.app.update;

import com.vd.tyrix.i18n.I18n;

import java.net.URI;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * update metadata returned by the remote update endpoint.
 *
 * @param schemaVersion metadata schema version; current runtime supports version {@code 1}
 * @param channel update channel, such as {@code stable}
 * @param version target release version
 * @param releasedAt release time in UTC; use {@code null} when unavailable
 * @param minimumSupportedVersion minimum supported version; may be {@code null}
 * @param releaseNotesUrl release notes URL
 * @param artifacts available installers for the target release
 */
public record UpdateManifest(
        int schemaVersion,
        String channel,
        String version,
        Instant releasedAt,
        String minimumSupportedVersion,
        URI releaseNotesUrl,
        List<UpdateArtifact> artifacts
) {

    /**
     * Normalizes and validates the metadata shape.
     */
    public UpdateManifest {
        // Only schema 1 is accepted. Other schemas are rejected whole rather than partly read.
        if (schemaVersion != 1) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_schema_unsupported", schemaVersion));
        }
        if (channel == null || channel.isBlank()) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_channel_required"));
        }
        // Called only to reject a malformed version. The parsed value is discarded and the string
        // is stored as given.
        SemanticVersion.parse(version);
        // A blank minimumSupportedVersion is treated as absent but kept as given.
        if (minimumSupportedVersion != null && !minimumSupportedVersion.isBlank()) {
            SemanticVersion.parse(minimumSupportedVersion);
        }
        if (releaseNotesUrl == null || !releaseNotesUrl.isAbsolute()) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_release_notes_url_absolute"));
        }
        // List.copyOf makes the record immutable and rejects null elements. A null list becomes
        // empty and then fails the check below.
        artifacts = artifacts == null ? List.of() : List.copyOf(artifacts);
        if (artifacts.isEmpty()) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_artifact_required"));
        }
    }

    /**
     * Finds the best artifact for one runtime target.
     *
     * @param target current runtime platform and architecture
     * @return matching artifact, preferring same architecture when present
     */
    public Optional<UpdateArtifact> artifactFor(UpdateRuntimeTarget target) {
        // The sort is stable on an ordered stream. An exact arch match wins, and ties keep
        // manifest order. Any other artifact that matches() accepts is chosen only when no exact
        // arch is present.
        return artifacts.stream()
                .filter(artifact -> artifact.matches(target))
                .sorted(Comparator.comparing(artifact -> artifact.arch().equals(target.arch()) ? 0 : 1))
                .findFirst();
    }
}
