/*
 * Kinds of network place; each one selects a matching rule in NetworkLocation.
 */
package com.vd.tyrix.app.network;

public enum NetworkLocationKind {
    MOUNTED_VOLUME,
    WINDOWS_SHARE,
    FTP,
    FTPS,
    SFTP,
    SSH,
    SMB,
    WEBDAV,
    S3
}
