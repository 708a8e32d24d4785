/*
 * Asks whether to trust a server host key that has no known-hosts entry or differs from its entry.
 * A true result accepts the key and false refuses it.
 */
package com.vd.tyrix.ssh;

import java.nio.file.Path;

public interface SshHostKeyTrustPrompter {

    /**
     * Refuses both unknown and changed host keys. The verifier and SshPtyOptions fall back to it
     * when no prompter is supplied.
     */
    SshHostKeyTrustPrompter REJECTING = new SshHostKeyTrustPrompter() {
        @Override
        public boolean trustUnknownHost(String host, int port, String keyType, String fingerprint, Path knownHostsFile) {
            return false;
        }

        @Override
        public boolean trustModifiedHost(String host, int port, String keyType, String expectedFingerprint, String actualFingerprint,
                Path knownHostsFile) {
            return false;
        }
    };

    boolean trustUnknownHost(String host, int port, String keyType, String fingerprint, Path knownHostsFile);

    boolean trustModifiedHost(String host, int port, String keyType, String expectedFingerprint, String actualFingerprint, Path knownHostsFile);
}
