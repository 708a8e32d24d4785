/*
 * Tests the update check against a local HTTP server that serves a signed manifest for a
 * three-byte Linux x64 installer. That test covers finding a newer release, matching and
 * validating artifacts, current versions that are equal or cannot be parsed, a wrong signing key,
 * a 404 and a server that no longer listens. A second test checks how versions are ordered and
 * which version strings are rejected.
 */
package com.vd.tyrix.app.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.i18n.I18n;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.update.UpdateServerStandIn;

class UpdateControllerTest {

    @Test
    void checkAgainstTheUpdateServerFindsANewerSignedRelease(@TempDir Path directory) throws Exception {
        Path installer = Files.write(directory.resolve("tyrix-1.2.0.deb"), new byte[]{1, 2, 3});
        HttpClient client = HttpClient.newHttpClient();
        try (UpdateServerStandIn server = UpdateServerStandIn.start("1.2.0", installer, "linux", "x64", 0)) {
            UpdateManifestVerifier verifier = UpdateManifestVerifier.loadDefault();

            UpdateManifest manifest = UpdateController.findNewerRelease(client, server.manifestUri(), verifier, "1.0.0").orElseThrow();
            assertEquals("1.2.0", manifest.version());
            // The target says "Linux" where the server was started with "linux", so matching is
            // expected to ignore case.
            UpdateArtifact artifact = manifest.artifactFor(new UpdateRuntimeTarget("Linux", "x64")).orElseThrow();
            assertEquals(3L, artifact.size());
            // The expected hash is the hex SHA-256 of the same three bytes written to the
            // installer file.
            assertEquals(HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(new byte[]{1, 2, 3})),
                    artifact.sha256());
            // A universal installer serves every arch of its platform; a file name that is not plain
            // or a hash that is not SHA-256 is refused.
            String sha = artifact.sha256();
            UpdateArtifact universal = new UpdateArtifact("macOS", "Universal", "dmg", artifact.url(), "Tyrix.dmg", 0L, sha);
            assertTrue(universal.matches(new UpdateRuntimeTarget("macos", "arm64")));
            assertTrue(!universal.matches(new UpdateRuntimeTarget("linux", "arm64")));
            assertThrows(IllegalArgumentException.class,
                    () -> new UpdateArtifact("linux", "x64", "deb", artifact.url(), "../evil.deb", 0L, sha));
            assertThrows(IllegalArgumentException.class,
                    () -> new UpdateArtifact("linux", "x64", "deb", artifact.url(), "a.deb", 0L, "abc"));
            // An equal current version finds nothing, while "unknown", which cannot be parsed,
            // still gets the release offered.
            assertTrue(UpdateController.findNewerRelease(client, server.manifestUri(), verifier, "1.2.0").isEmpty());
            assertTrue(UpdateController.findNewerRelease(client, server.manifestUri(), verifier, "unknown").isPresent());

            // A freshly generated Ed25519 key cannot have signed the manifest, so verification
            // fails with UpdateException.
            UpdateManifestVerifier otherKey = new UpdateManifestVerifier(
                    KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic());
            assertThrows(UpdateException.class,
                    () -> UpdateController.findNewerRelease(client, server.manifestUri(), otherKey, "1.0.0"));
            UpdateEndpointException missing = assertThrows(UpdateEndpointException.class,
                    () -> UpdateController.findNewerRelease(client, URI.create(server.manifestUri() + "x"), verifier, "1.0.0"));
            assertEquals(404, missing.statusCode());

            // Once the server no longer listens, the failure says so in words.
            server.close();
            UpdateException unreachable = assertThrows(UpdateException.class, () -> UpdateController.findNewerRelease(
                    HttpClient.newHttpClient(), server.manifestUri(), verifier, "1.0.0"));
            // The message is the translated server_unreachable text, not a low-level connection
            // error.
            assertEquals(I18n.tr("update.error.server_unreachable"), unreachable.getMessage());
        }
    }

    @Test
    void versionsFollowSemanticVersionPrecedence() {
        // Each entry must sort before the next: prerelease before release, numeric identifiers
        // compared as numbers (beta.2 before beta.11), numeric before alphanumeric (alpha.1 before
        // alpha.beta), and build metadata ignored, so 1.0.0+build.5 sits after rc.1 as plain
        // 1.0.0.
        List<String> ordered = List.of("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2",
                "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0+build.5", "1.0.1", "1.10.0", "2.0.0");
        for (int index = 1; index < ordered.size(); index++) {
            assertTrue(SemanticVersion.parse(ordered.get(index - 1)).compareTo(SemanticVersion.parse(ordered.get(index))) < 0,
                    ordered.get(index));
        }
        assertEquals(0, SemanticVersion.parse("1.0.0+a").compareTo(SemanticVersion.parse("1.0.0+b")));
        // Rejected: only two components, a leading zero in a number or a numeric prerelease, a v
        // prefix, and an empty prerelease after the hyphen.
        for (String invalid : new String[]{"1.0", "01.0.0", "1.0.0-01", "v1.0.0", "1.0.0-"}) {
            assertThrows(IllegalArgumentException.class, () -> SemanticVersion.parse(invalid), invalid);
        }
    }
}
