/*
 * Validates connection settings and opens a PTY session through an SshPtyTransport, which is
 * MinaSshPtyTransport by default. Null options become defaults and a null listener becomes the
 * no-op listener, so the transport never receives null arguments. Invalid settings throw
 * SshPtyException before the transport is called.
 */
package com.vd.tyrix.ssh;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;

public final class SshPtySessionService {

    private final SshPtyTransport transport;

    public SshPtySessionService() {
        this(new MinaSshPtyTransport());
    }

    /**
     * Package-private so another transport can be supplied; a null transport falls back to
     * MinaSshPtyTransport.
     */
    SshPtySessionService(SshPtyTransport transport) {
        this.transport = transport == null ? new MinaSshPtyTransport() : transport;
    }

    public SshPtySession open(SshConnectionSpec spec, SshPtyOptions options, SshPtySessionListener listener) throws IOException {
        SshConnectionSpec effectiveSpec = validateSpec(spec);
        SshPtyOptions effectiveOptions = options == null ? SshPtyOptions.defaults() : options;
        SshPtySessionListener effectiveListener = listener == null ? SshPtySessionListener.NONE : listener;
        return transport.open(effectiveSpec, effectiveOptions, effectiveListener);
    }

    /**
     * Checks run in order: settings present, host, username, key path for public-key auth, a
     * supported method, and a home-directory start. The first failure wins, so a blank host and a
     * blank username report only the host.
     */
    private static SshConnectionSpec validateSpec(SshConnectionSpec spec) throws SshPtyException {
        if (spec == null) {
            throw new SshPtyException(I18n.tr("error.ssh_connection_settings_required"));
        }
        if (spec.host().isBlank()) {
            throw new SshPtyException(I18n.tr("error.ssh_host_required"));
        }
        if (spec.username().isBlank()) {
            throw new SshPtyException(I18n.tr("error.ssh_username_required"));
        }
        if (spec.authenticationMethod() == SshAuthenticationMethod.PUBLIC_KEY && spec.privateKeyPath().isBlank()) {
            throw new SshPtyException(I18n.tr("error.ssh_private_key_required"));
        }
        if (spec.authenticationMethod() != SshAuthenticationMethod.PASSWORD
                && spec.authenticationMethod() != SshAuthenticationMethod.PUBLIC_KEY
                && spec.authenticationMethod() != SshAuthenticationMethod.AGENT
                && spec.authenticationMethod() != SshAuthenticationMethod.KEYBOARD_INTERACTIVE) {
            throw new SshPtyException(I18n.tr("error.ssh_authentication_method_unsupported"));
        }
        if (!spec.startsInHome()) {
            throw new SshPtyException(I18n.tr("error.ssh_pty_home_start_only"));
        }
        return spec;
    }
}
