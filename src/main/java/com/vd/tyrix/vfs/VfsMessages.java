/*
 * Package-private static helpers that turn each error case into localized text by passing a fixed
 * message key to I18n.tr, along with a protocol name for the remote connection and URI cases. The
 * private constructor keeps the class from being instantiated.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.i18n.I18n;

final class VfsMessages {
    private VfsMessages() {
    }

    static String invalidConnection(String protocolName) {
        return I18n.tr("error.remote_connection_invalid", protocolName);
    }

    static String invalidSource() {
        return I18n.tr("error.invalid_source_generic");
    }

    static String invalidDestination() {
        return I18n.tr("error.invalid_destination");
    }

    static String remotePathNotDirectory() {
        return I18n.tr("error.remote_path_not_directory");
    }

    static String usernameRequired() {
        return I18n.tr("error.username_required");
    }

    static String smbShareRequired() {
        return I18n.tr("error.smb_share_missing");
    }

    static String smbEntryNotFound() {
        return I18n.tr("error.smb_entry_not_found");
    }

    static String webDavCopyNotSupported() {
        return I18n.tr("error.webdav_copy_not_supported");
    }

    static String webDavInvalidResponse() {
        return I18n.tr("error.webdav_invalid_response");
    }

    static String webDavInvalidUri() {
        return I18n.tr("error.webdav_invalid_uri");
    }

    static String remoteUriInvalid(String protocolName) {
        return I18n.tr("error.remote_uri_invalid", protocolName);
    }

    static String ftpClientUnavailable() {
        return I18n.tr("error.ftp_client_unavailable");
    }
}
