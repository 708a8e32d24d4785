package com.vd.tyrix.ssh;

import org.apache.sshd.common.util.security.SecurityUtils;

/**
 * Applica scelte globali di security provider per Apache SSHD.
 */
public final class SshSecurityConfiguration {

    private SshSecurityConfiguration() {
    }

    public static void configureSshd() {
        // Keeps Apache SSHD from registering the BC security provider.
        SecurityUtils.setAPrioriDisabledProvider("BC", true);
    }
}
