/*
 * Checks two things about S3 locations: that a connection turned into a persistence key leaves the
 * password out yet restores the endpoint, user, path, region and path-style flag, and that a file
 * panel opened on a bucket offers the remote disconnect and session-log actions.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.actions.FileActionAvailability;
import com.vd.tyrix.ui.view.FilePanel;

import java.net.URI;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class S3EntryProviderTest {
    @Test
    void storedLocationRestoresTheEndpointWithoutTheSecret() {
        // Built in layers as the connection dialog does: host field, then region and path style.
        S3ConnectionSpec typed = new S3ConnectionSpec("http://minio.local:9000", 443, "AKID", "secret", "photos/2024");
        // The five-argument spec has no region or path-style setting, so its fields are copied
        // into the full constructor with a region and path style turned off, and the key must
        // carry both.
        S3ConnectionSpec spec = new S3ConnectionSpec(typed.endpointScheme(), typed.host(), typed.port(), typed.username(),
                typed.password(), typed.remotePath(), "eu-west-1", false);

        String key = EntryProviders.s3().persistenceKey(EntryProviders.s3().locationFromConnection(spec));
        assertFalse(key.contains("secret"));

        S3ConnectionSpec restored = EntryProviders.s3().connectionSpec(EntryProviders.resolveLocation(key));
        assertEquals(URI.create("http://minio.local:9000"), restored.endpointUri());
        assertEquals("AKID", restored.username());
        // The path typed without slashes comes back with a leading and a trailing one.
        assertEquals("/photos/2024/", restored.remotePath());
        assertEquals("eu-west-1", restored.region());
        assertFalse(restored.pathStyleAccess());
    }

    @Test
    void panelOnABucketCanBeDisconnectedAndShowsItsSessionLog() throws Exception {
        PanelLocation bucket = EntryProviders.s3().locationFromConnection(
                new S3ConnectionSpec("http://localhost:1", 1, "AKID", "secret", "photos"));
        // On the event thread, so the failing listing cannot move the panel away before the check.
        SwingUtilities.invokeAndWait(() -> {
            FilePanel panel = new FilePanel(bucket, status -> { }, () -> { });
            assertTrue(FileActionAvailability.canDisconnectRemote(panel));
            assertTrue(FileActionAvailability.canShowRemoteSessionLog(panel));
        });
    }
}
