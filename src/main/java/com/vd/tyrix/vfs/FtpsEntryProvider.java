/*
 * Sets up FtpEntryProvider for FTPS by passing it the ftps id and scheme, port 21, the FTPS label
 * and the transport from FtpTransport.explicitTlsSystem(). It also overrides the provider's spec
 * and exception factories. Specs built from separate fields always carry the ftps scheme, and
 * failures come back as FTPS-specific exception types.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.app.operations.RemoteSessionLogService;

import java.io.IOException;
import java.net.URI;

public final class FtpsEntryProvider extends FtpEntryProvider {

    public static final String ID = "ftps";

    public FtpsEntryProvider() {
        this(new RemoteSessionLogService());
    }

    public FtpsEntryProvider(RemoteSessionLogService remoteSessionLogService) {
        super(
                ID,
                "ftps",
                21,
                "FTPS",
                FtpTransport.explicitTlsSystem(),
                remoteSessionLogService
        );
    }

    /**
     * Accepts any transport, such as a substitute, and creates its own session log service.
     */
    public FtpsEntryProvider(FtpTransport transport) {
        super(
                ID,
                "ftps",
                21,
                "FTPS",
                transport,
                new RemoteSessionLogService()
        );
    }

    @Override
    protected FtpConnectionSpec connectionSpecFromUri(URI uri) {
        // Keeps the URI's own scheme, so an ftp URI yields a plain ftp spec here, unlike
        // buildConnectionSpec.
        return FtpConnectionSpec.fromUri(uri);
    }

    @Override
    protected FtpConnectionSpec buildConnectionSpec(String host, Integer port, String username, String password, String remotePath) {
        return new FtpConnectionSpec("ftps", host, port, username, password, remotePath);
    }

    @Override
    protected IOException authenticationException(String message, IOException cause) {
        return new FtpsAuthenticationException(message, cause);
    }

    @Override
    protected IOException timeoutException(String message, IOException cause) {
        return new FtpsConnectionTimeoutException(message, cause);
    }
}
