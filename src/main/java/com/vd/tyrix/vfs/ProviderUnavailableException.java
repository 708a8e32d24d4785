/*
 * IOException signalling that a named provider cannot be reached, with a localized message from
 * the remote-connection-unavailable key; a null name is stored as empty.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;

public final class ProviderUnavailableException extends IOException {
    private final String providerName;

    public ProviderUnavailableException(String providerName) {
        super(I18n.tr("error.remote_connection_unavailable", providerName));
        this.providerName = providerName == null ? "" : providerName;
    }

    public String providerName() {
        return providerName;
    }
}
