package com.vd.tyrix.ssh;

import java.util.Locale;

/**
 * How an SSH or SFTP connection signs in. The order is the order the connection dialog offers.
 */
public enum SshAuthenticationMethod {
    PASSWORD,
    PUBLIC_KEY,
    KEYBOARD_INTERACTIVE,
    AGENT;

    /**
     * The lower-case name, for example "public_key", as written to preferences and profiles.
     */
    public String storageValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Case and surrounding spaces are ignored. Null, blank or unknown values give PASSWORD, so an
     * entry saved without a method still loads.
     */
    public static SshAuthenticationMethod fromStorageValue(String value) {
        String normalized = value == null ? "" : value.trim();
        for (SshAuthenticationMethod method : values()) {
            if (method.storageValue().equalsIgnoreCase(normalized)) {
                return method;
            }
        }
        return PASSWORD;
    }
}
