/*
 * Defines a load/save/remove contract for saved remote connections, typed by the connection spec
 * and the saved-account type built from it, plus static factories that return one implementation
 * per protocol. Each factory builds an anonymous adapter with no fields that forwards every call
 * to the static methods of the matching preferences class. All persisted state therefore lives in
 * those classes, and any number of adapters for one protocol work on the same data. Callers pick a
 * factory for their protocol, then use load to list accounts, save to store one under an id and
 * receive the resulting account, and remove to drop one by id.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.remote.SavedRemoteConnection;
import com.vd.tyrix.settings.storage.FtpConnectionPreferences;
import com.vd.tyrix.settings.storage.FtpsConnectionPreferences;
import com.vd.tyrix.settings.storage.S3ConnectionPreferences;
import com.vd.tyrix.settings.storage.SftpConnectionPreferences;
import com.vd.tyrix.settings.storage.SmbConnectionPreferences;
import com.vd.tyrix.settings.storage.SshConnectionPreferences;
import com.vd.tyrix.settings.storage.WebDavConnectionPreferences;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpSavedConnection;
import com.vd.tyrix.vfs.FtpsSavedConnection;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.S3SavedConnection;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;
import com.vd.tyrix.vfs.SmbConnectionSpec;
import com.vd.tyrix.vfs.SmbSavedConnection;
import com.vd.tyrix.vfs.WebDavConnectionSpec;
import com.vd.tyrix.vfs.WebDavSavedConnection;

import java.util.List;

/**
 * Persistence operations for saved remote connections, with one default store per protocol.
 */
interface SavedConnectionsStore<SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> {
    /**
     * Returns the saved accounts for this store's protocol. The default stores return the
     * preferences class's list unchanged, without copying or filtering it here.
     */
    List<ACCOUNT> load();

    /**
     * Stores the spec under the given id and display name, and returns the account object as the
     * store produced it. Callers should use that returned value rather than build their own
     * account.
     */
    ACCOUNT save(String id, String displayName, SPEC spec);

    /**
     * Deletes the saved connection with this id. The default stores pass the id straight through
     * and do no checks here.
     */
    void remove(String id);

    /**
     * Each call returns a new adapter, but the adapter holds no state, so repeated calls are
     * interchangeable and equality between adapters carries no meaning.
     */
    static SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpDefaults() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<FtpSavedConnection> load() {
                return FtpConnectionPreferences.getSavedConnections();
            }

            @Override
            public FtpSavedConnection save(String id, String displayName, FtpConnectionSpec spec) {
                return FtpConnectionPreferences.saveConnection(id, displayName, spec);
            }

            @Override
            public void remove(String id) {
                FtpConnectionPreferences.removeConnection(id);
            }
        };
    }

    /**
     * SFTP adapter. It follows the same forwarding pattern as the FTP one, backed by the SFTP
     * preferences class.
     */
    static SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpDefaults() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<SftpSavedConnection> load() {
                return SftpConnectionPreferences.getSavedConnections();
            }

            @Override
            public SftpSavedConnection save(String id, String displayName, SftpConnectionSpec spec) {
                return SftpConnectionPreferences.saveConnection(id, displayName, spec);
            }

            @Override
            public void remove(String id) {
                SftpConnectionPreferences.removeConnection(id);
            }
        };
    }

    /**
     * The SSH store is typed on the ssh package's spec and account types rather than the vfs ones,
     * but its forwarding works the same way.
     */
    static SavedConnectionsStore<SshConnectionSpec, SshSavedConnection> sshDefaults() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<SshSavedConnection> load() {
                return SshConnectionPreferences.getSavedConnections();
            }

            @Override
            public SshSavedConnection save(String id, String displayName, SshConnectionSpec spec) {
                return SshConnectionPreferences.saveConnection(id, displayName, spec);
            }

            @Override
            public void remove(String id) {
                SshConnectionPreferences.removeConnection(id);
            }
        };
    }

    /**
     * This store reuses FtpConnectionSpec as its spec type while producing FtpsSavedConnection
     * accounts. FTP and FTPS therefore share one spec shape but are persisted through separate
     * preferences classes, so an FTPS entry is not listed by ftpDefaults().load().
     */
    static SavedConnectionsStore<FtpConnectionSpec, FtpsSavedConnection> ftpsDefaults() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<FtpsSavedConnection> load() {
                return FtpsConnectionPreferences.getSavedConnections();
            }

            @Override
            public FtpsSavedConnection save(String id, String displayName, FtpConnectionSpec spec) {
                return FtpsConnectionPreferences.saveConnection(id, displayName, spec);
            }

            @Override
            public void remove(String id) {
                FtpsConnectionPreferences.removeConnection(id);
            }
        };
    }

    /**
     * SMB adapter, which forwards to the SMB preferences class.
     */
    static SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> smbDefaults() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<SmbSavedConnection> load() {
                return SmbConnectionPreferences.getSavedConnections();
            }

            @Override
            public SmbSavedConnection save(String id, String displayName, SmbConnectionSpec spec) {
                return SmbConnectionPreferences.saveConnection(id, displayName, spec);
            }

            @Override
            public void remove(String id) {
                SmbConnectionPreferences.removeConnection(id);
            }
        };
    }

    /**
     * WebDAV adapter, which forwards to the WebDAV preferences class.
     */
    static SavedConnectionsStore<WebDavConnectionSpec, WebDavSavedConnection> webDavDefaults() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<WebDavSavedConnection> load() {
                return WebDavConnectionPreferences.getSavedConnections();
            }

            @Override
            public WebDavSavedConnection save(String id, String displayName, WebDavConnectionSpec spec) {
                return WebDavConnectionPreferences.saveConnection(id, displayName, spec);
            }

            @Override
            public void remove(String id) {
                WebDavConnectionPreferences.removeConnection(id);
            }
        };
    }

    /**
     * S3 adapter, which forwards to the S3 preferences class. Like the others it keeps no cache,
     * so every load reads through to the preferences class again.
     */
    static SavedConnectionsStore<S3ConnectionSpec, S3SavedConnection> s3Defaults() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<S3SavedConnection> load() {
                return S3ConnectionPreferences.getSavedConnections();
            }

            @Override
            public S3SavedConnection save(String id, String displayName, S3ConnectionSpec spec) {
                return S3ConnectionPreferences.saveConnection(id, displayName, spec);
            }

            @Override
            public void remove(String id) {
                S3ConnectionPreferences.removeConnection(id);
            }
        };
    }
}
