/*
 * Renames a folder through the FTP, WebDAV and SMB providers, each built over a proxy transport,
 * and checks that every rename target stays in the folder's parent. transport answers list with
 * one fixed entry and records the URI passed as the second rename argument. The assertion then
 * compares the three recorded paths in call order. A second test checks that an FTP
 * machine-listing name given as a full path is cut down to its last segment.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vd.tyrix.model.FileItem;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.Test;

class RemoteFolderRenameTest {
    private final List<URI> renameTargets = new ArrayList<>();

    @Test
    void renamedFolderStaysInItsParent() throws Exception {
        FtpEntryProvider ftp = new FtpEntryProvider(transport(FtpEntryProvider.FtpTransport.class,
                new FtpEntryProvider.FtpListEntry("sub", true, 0, Instant.EPOCH, "")));
        renameSub(ftp, ftp.locationFromConnection(new FtpConnectionSpec("example.test", 21, "alice", "secret", "/docs")));

        WebDavEntryProvider webDav = new WebDavEntryProvider(transport(WebDavEntryProvider.WebDavTransport.class,
                new WebDavEntryProvider.WebDavListEntry("sub", true, 0, Instant.EPOCH, "")));
        renameSub(webDav, webDav.locationFromConnection(new WebDavConnectionSpec("example.test", 443, "alice", "secret", "/docs")));

        SmbEntryProvider smb = new SmbEntryProvider(transport(SmbEntryProvider.SmbTransport.class,
                new SmbEntryProvider.SmbListEntry("sub", true, 0, Instant.EPOCH, "", false)));
        renameSub(smb, smb.locationFromConnection(new SmbConnectionSpec("example.test", 445, "alice", "secret", "/share/docs")));

        // Each target keeps the parent path and ends with a slash: /docs/renamed/ for FTP and
        // WebDAV, /share/docs/renamed/ for SMB.
        assertEquals(List.of("/docs/renamed/", "/docs/renamed/", "/share/docs/renamed/"),
                renameTargets.stream().map(URI::getPath).toList());
    }

    @Test
    void machineListingPathNamesTheEntryByItsLastSegment() {
        FTPFile file = new FTPFile();
        file.setName("/docs/sub");
        assertEquals("sub", FtpEntryProvider.CommonsNetFtpTransport.fromFtpFile(file).name());
    }

    private void renameSub(EntryProvider provider, PanelLocation docs) throws Exception {
        // The entry is looked up through list, so rename receives the provider's own entry for
        // sub.
        FileItem sub = provider.list(docs, false).stream()
                .filter(item -> item.fileName().equals("sub"))
                .findFirst()
                .orElseThrow();
        provider.rename(sub.entry(), "renamed");
    }

    /**
     * Lists the one entry in every folder and records each rename's target.
     */
    private <T> T transport(Class<T> type, Object entry) {
        // Calls other than list and rename return null, and the second rename argument is taken as
        // the target URI.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("list")) {
                return List.of(entry);
            }
            if (method.getName().equals("rename")) {
                renameTargets.add((URI) args[1]);
            }
            return null;
        }));
    }
}
