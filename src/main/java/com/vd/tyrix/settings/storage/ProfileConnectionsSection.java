/*
 * Moves saved remote connections of seven providers (FTP, FTPS, SFTP, SSH, SMB, WebDAV, S3)
 * between the per-provider preference stores, a SecretStore and a flat Properties map. write gives
 * each provider a connections.<provider>.count key plus connections.<provider>.<index>.<field>
 * entries, and copies each connection's secret out of the store by its id into a secret field.
 * read goes the other way: it saves each connection through the provider's preferences, then puts
 * the exported secret back into the store under the id that the save returned. clear must delete
 * the store entries for all saved ids before clearing the provider lists, since those ids are
 * taken from the lists.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.ssh.SshAuthenticationMethod;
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
import java.util.Properties;
import java.util.stream.Stream;

final class ProfileConnectionsSection implements ProfileSection {
    @Override
    public String id() {
        // Matches the first segment of every key this section writes and reads.
        return "connections";
    }

    @Override
    public boolean requiresSecretStoreForExport() {
        // Export needs the secret store only when at least one connection exists in any provider,
        // because write loads one secret per connection. With none saved, write still emits seven
        // count keys of 0 but makes no load call.
        return savedConnectionCount() > 0;
    }

    @Override
    public void write(Properties properties, ProfileSectionContext context) {
        // Each provider string becomes the second key segment and has to match the one read passes
        // for that provider; otherwise the imported count falls back to 0 and those connections
        // are skipped.
        writeFtpConnections(properties, "ftp", FtpConnectionPreferences.getSavedConnections(), context.secretStore());
        writeFtpsConnections(properties, "ftps", FtpsConnectionPreferences.getSavedConnections(), context.secretStore());
        writeSftpConnections(properties, "sftp", SftpConnectionPreferences.getSavedConnections(), context.secretStore());
        writeSshConnections(properties, "ssh", SshConnectionPreferences.getSavedConnections(), context.secretStore());
        writeSmbConnections(properties, "smb", SmbConnectionPreferences.getSavedConnections(), context.secretStore());
        writeWebDavConnections(properties, "webdav", WebDavConnectionPreferences.getSavedConnections(), context.secretStore());
        writeS3Connections(properties, "s3", S3ConnectionPreferences.getSavedConnections(), context.secretStore());
    }

    @Override
    public void clear(ProfileSectionContext context) {
        // Secrets go first because deleteConnectionSecrets collects ids from the saved connection
        // lists, which the clear calls below empty.
        deleteConnectionSecrets(context.secretStore());
        FtpConnectionPreferences.clearSavedConnections();
        FtpsConnectionPreferences.clearSavedConnections();
        SftpConnectionPreferences.clearSavedConnections();
        SshConnectionPreferences.clearSavedConnections();
        SmbConnectionPreferences.clearSavedConnections();
        WebDavConnectionPreferences.clearSavedConnections();
        S3ConnectionPreferences.clearSavedConnections();
    }

    @Override
    public void read(Properties properties, ProfileSectionContext context) {
        // Each provider is read independently, and one whose count key is missing contributes
        // nothing because its count falls back to 0.
        readFtpConnections(properties, "ftp", context.secretStore());
        readFtpsConnections(properties, "ftps", context.secretStore());
        readSftpConnections(properties, "sftp", context.secretStore());
        readSshConnections(properties, "ssh", context.secretStore());
        readSmbConnections(properties, "smb", context.secretStore());
        readWebDavConnections(properties, "webdav", context.secretStore());
        readS3Connections(properties, "s3", context.secretStore());
    }

    /**
     * Builds one stream of ids per provider, flattens them with an identity flatMap, and deletes
     * the secret stored under each id.
     */
    private static void deleteConnectionSecrets(SecretStore secretStore) {
        Stream.of(
                        FtpConnectionPreferences.getSavedConnections().stream().map(FtpSavedConnection::id),
                        FtpsConnectionPreferences.getSavedConnections().stream().map(FtpsSavedConnection::id),
                        SftpConnectionPreferences.getSavedConnections().stream().map(SftpSavedConnection::id),
                        SshConnectionPreferences.getSavedConnections().stream().map(SshSavedConnection::id),
                        SmbConnectionPreferences.getSavedConnections().stream().map(SmbSavedConnection::id),
                        WebDavConnectionPreferences.getSavedConnections().stream().map(WebDavSavedConnection::id),
                        S3ConnectionPreferences.getSavedConnections().stream().map(S3SavedConnection::id))
                .flatMap(identifiers -> identifiers)
                .forEach(secretStore::delete);
    }

    private static void writeFtpConnections(
            Properties properties,
            String provider,
            List<FtpSavedConnection> connections,
            SecretStore secretStore) {
        // The count precedes the indexed groups so that readFtpConnections knows how many to
        // expect; an empty list writes 0 and no groups.
        properties.setProperty("connections." + provider + ".count", String.valueOf(connections.size()));
        for (int index = 0; index < connections.size(); index++) {
            FtpSavedConnection connection = connections.get(index);
            String prefix = connectionPrefix(provider, index);
            writeCommonConnection(
                    properties,
                    prefix,
                    connection.id(),
                    connection.displayName(),
                    connection.host(),
                    connection.port(),
                    connection.username(),
                    connection.remotePath());
            // The secret comes from the secret store keyed by the connection id, not from the
            // connection record; read later puts it back under the id returned by saveConnection.
            ProfileProperties.put(properties, prefix + "secret", secretStore.load(connection.id()));
        }
    }

    private static void writeFtpsConnections(
            Properties properties,
            String provider,
            List<FtpsSavedConnection> connections,
            SecretStore secretStore) {
        properties.setProperty("connections." + provider + ".count", String.valueOf(connections.size()));
        for (int index = 0; index < connections.size(); index++) {
            FtpsSavedConnection connection = connections.get(index);
            String prefix = connectionPrefix(provider, index);
            writeCommonConnection(
                    properties,
                    prefix,
                    connection.id(),
                    connection.displayName(),
                    connection.host(),
                    connection.port(),
                    connection.username(),
                    connection.remotePath());
            ProfileProperties.put(properties, prefix + "secret", secretStore.load(connection.id()));
        }
    }

    private static void writeSftpConnections(
            Properties properties,
            String provider,
            List<SftpSavedConnection> connections,
            SecretStore secretStore) {
        properties.setProperty("connections." + provider + ".count", String.valueOf(connections.size()));
        for (int index = 0; index < connections.size(); index++) {
            SftpSavedConnection connection = connections.get(index);
            String prefix = connectionPrefix(provider, index);
            writeCommonConnection(
                    properties,
                    prefix,
                    connection.id(),
                    connection.displayName(),
                    connection.host(),
                    connection.port(),
                    connection.username(),
                    connection.remotePath());
            // SFTP adds the authentication method as its storage value, which readSftpConnections
            // decodes with SshAuthenticationMethod.fromStorageValue, followed by the private key
            // path.
            ProfileProperties.put(
                    properties,
                    prefix + "authentication_method",
                    connection.authenticationMethod().storageValue());
            ProfileProperties.put(properties, prefix + "private_key_path", connection.privateKeyPath());
            ProfileProperties.put(properties, prefix + "secret", secretStore.load(connection.id()));
        }
    }

    private static void writeSshConnections(
            Properties properties,
            String provider,
            List<SshSavedConnection> connections,
            SecretStore secretStore) {
        properties.setProperty("connections." + provider + ".count", String.valueOf(connections.size()));
        for (int index = 0; index < connections.size(); index++) {
            SshSavedConnection connection = connections.get(index);
            String prefix = connectionPrefix(provider, index);
            // SSH writes its shared fields inline instead of through writeCommonConnection, using
            // the same key names.
            ProfileProperties.put(properties, prefix + "id", connection.id());
            ProfileProperties.put(properties, prefix + "display_name", connection.displayName());
            ProfileProperties.put(properties, prefix + "host", connection.host());
            // A null port is stored as an empty string, the same encoding that
            // writeCommonConnection uses.
            ProfileProperties.put(
                    properties,
                    prefix + "port",
                    connection.port() == null ? "" : String.valueOf(connection.port()));
            ProfileProperties.put(properties, prefix + "username", connection.username());
            ProfileProperties.put(
                    properties,
                    prefix + "authentication_method",
                    connection.authenticationMethod().storageValue());
            ProfileProperties.put(properties, prefix + "private_key_path", connection.privateKeyPath());
            ProfileProperties.put(properties, prefix + "secret", secretStore.load(connection.id()));
        }
    }

    private static void writeSmbConnections(
            Properties properties,
            String provider,
            List<SmbSavedConnection> connections,
            SecretStore secretStore) {
        properties.setProperty("connections." + provider + ".count", String.valueOf(connections.size()));
        for (int index = 0; index < connections.size(); index++) {
            SmbSavedConnection connection = connections.get(index);
            String prefix = connectionPrefix(provider, index);
            writeCommonConnection(
                    properties,
                    prefix,
                    connection.id(),
                    connection.displayName(),
                    connection.host(),
                    connection.port(),
                    connection.username(),
                    connection.remotePath());
            ProfileProperties.put(properties, prefix + "secret", secretStore.load(connection.id()));
        }
    }

    private static void writeWebDavConnections(
            Properties properties,
            String provider,
            List<WebDavSavedConnection> connections,
            SecretStore secretStore) {
        properties.setProperty("connections." + provider + ".count", String.valueOf(connections.size()));
        for (int index = 0; index < connections.size(); index++) {
            WebDavSavedConnection connection = connections.get(index);
            String prefix = connectionPrefix(provider, index);
            writeCommonConnection(
                    properties,
                    prefix,
                    connection.id(),
                    connection.displayName(),
                    connection.host(),
                    connection.port(),
                    connection.username(),
                    connection.remotePath());
            // WebDAV also keeps its scheme, which readWebDavConnections passes as the first spec
            // argument.
            ProfileProperties.put(properties, prefix + "scheme", connection.scheme());
            ProfileProperties.put(properties, prefix + "secret", secretStore.load(connection.id()));
        }
    }

    private static void writeS3Connections(
            Properties properties,
            String provider,
            List<S3SavedConnection> connections,
            SecretStore secretStore) {
        // S3 writes the six common fields and then adds its endpoint scheme, region and path-style
        // flag before the secret.
        properties.setProperty("connections." + provider + ".count", String.valueOf(connections.size()));
        for (int index = 0; index < connections.size(); index++) {
            S3SavedConnection connection = connections.get(index);
            String prefix = connectionPrefix(provider, index);
            writeCommonConnection(
                    properties,
                    prefix,
                    connection.id(),
                    connection.displayName(),
                    connection.host(),
                    connection.port(),
                    connection.username(),
                    connection.remotePath());
            ProfileProperties.put(properties, prefix + "endpoint_scheme", connection.endpointScheme());
            ProfileProperties.put(properties, prefix + "region", connection.region());
            // String.valueOf on the boolean gives "true" or "false", which readS3Connections
            // parses back with Boolean.parseBoolean.
            ProfileProperties.put(properties, prefix + "path_style_access", String.valueOf(connection.pathStyleAccess()));
            ProfileProperties.put(properties, prefix + "secret", secretStore.load(connection.id()));
        }
    }

    private static void readFtpConnections(Properties properties, String provider, SecretStore secretStore) {
        // A fallback of 0 skips this provider entirely when the profile has no count key for it.
        int count = ProfileProperties.intValue(properties, "connections." + provider + ".count", 0);
        for (int index = 0; index < count; index++) {
            String prefix = connectionPrefix(provider, index);
            // Each read method passes an empty string right after the username in the spec; the
            // exported secret travels separately into the secret store instead.
            FtpSavedConnection saved = FtpConnectionPreferences.saveConnection(
                    properties.getProperty(prefix + "id"),
                    properties.getProperty(prefix + "display_name"),
                    new FtpConnectionSpec(
                            properties.getProperty(prefix + "host"),
                            ProfileProperties.intObject(properties, prefix + "port"),
                            properties.getProperty(prefix + "username"),
                            "",
                            properties.getProperty(prefix + "remote_path")));
            // The secret is saved under saved.id(), the id the preferences returned, so it stays
            // tied to the stored connection even if that id differs from the exported one.
            saveSecret(secretStore, saved.id(), properties.getProperty(prefix + "secret"));
        }
    }

    private static void readFtpsConnections(Properties properties, String provider, SecretStore secretStore) {
        int count = ProfileProperties.intValue(properties, "connections." + provider + ".count", 0);
        for (int index = 0; index < count; index++) {
            String prefix = connectionPrefix(provider, index);
            // FTPS reuses FtpConnectionSpec with the fixed scheme "ftps" as its first argument,
            // and the remaining fields follow the FTP layout.
            FtpsSavedConnection saved = FtpsConnectionPreferences.saveConnection(
                    properties.getProperty(prefix + "id"),
                    properties.getProperty(prefix + "display_name"),
                    new FtpConnectionSpec(
                            "ftps",
                            properties.getProperty(prefix + "host"),
                            ProfileProperties.intObject(properties, prefix + "port"),
                            properties.getProperty(prefix + "username"),
                            "",
                            properties.getProperty(prefix + "remote_path")));
            saveSecret(secretStore, saved.id(), properties.getProperty(prefix + "secret"));
        }
    }

    private static void readSftpConnections(Properties properties, String provider, SecretStore secretStore) {
        int count = ProfileProperties.intValue(properties, "connections." + provider + ".count", 0);
        for (int index = 0; index < count; index++) {
            String prefix = connectionPrefix(provider, index);
            // SFTP adds the decoded authentication method and the private key path after the
            // common fields.
            SftpSavedConnection saved = SftpConnectionPreferences.saveConnection(
                    properties.getProperty(prefix + "id"),
                    properties.getProperty(prefix + "display_name"),
                    new SftpConnectionSpec(
                            properties.getProperty(prefix + "host"),
                            ProfileProperties.intObject(properties, prefix + "port"),
                            properties.getProperty(prefix + "username"),
                            "",
                            properties.getProperty(prefix + "remote_path"),
                            SshAuthenticationMethod.fromStorageValue(properties.getProperty(prefix + "authentication_method")),
                            properties.getProperty(prefix + "private_key_path")));
            saveSecret(secretStore, saved.id(), properties.getProperty(prefix + "secret"));
        }
    }

    private static void readSshConnections(Properties properties, String provider, SecretStore secretStore) {
        int count = ProfileProperties.intValue(properties, "connections." + provider + ".count", 0);
        for (int index = 0; index < count; index++) {
            String prefix = connectionPrefix(provider, index);
            // SshConnectionSpec is given the same argument order as SftpConnectionSpec here.
            SshSavedConnection saved = SshConnectionPreferences.saveConnection(
                    properties.getProperty(prefix + "id"),
                    properties.getProperty(prefix + "display_name"),
                    new SshConnectionSpec(
                            properties.getProperty(prefix + "host"),
                            ProfileProperties.intObject(properties, prefix + "port"),
                            properties.getProperty(prefix + "username"),
                            "",
                            properties.getProperty(prefix + "remote_path"),
                            SshAuthenticationMethod.fromStorageValue(properties.getProperty(prefix + "authentication_method")),
                            properties.getProperty(prefix + "private_key_path")));
            saveSecret(secretStore, saved.id(), properties.getProperty(prefix + "secret"));
        }
    }

    private static void readSmbConnections(Properties properties, String provider, SecretStore secretStore) {
        int count = ProfileProperties.intValue(properties, "connections." + provider + ".count", 0);
        for (int index = 0; index < count; index++) {
            String prefix = connectionPrefix(provider, index);
            SmbSavedConnection saved = SmbConnectionPreferences.saveConnection(
                    properties.getProperty(prefix + "id"),
                    properties.getProperty(prefix + "display_name"),
                    new SmbConnectionSpec(
                            properties.getProperty(prefix + "host"),
                            ProfileProperties.intObject(properties, prefix + "port"),
                            properties.getProperty(prefix + "username"),
                            "",
                            properties.getProperty(prefix + "remote_path")));
            saveSecret(secretStore, saved.id(), properties.getProperty(prefix + "secret"));
        }
    }

    private static void readWebDavConnections(Properties properties, String provider, SecretStore secretStore) {
        int count = ProfileProperties.intValue(properties, "connections." + provider + ".count", 0);
        for (int index = 0; index < count; index++) {
            String prefix = connectionPrefix(provider, index);
            // The scheme is looked up first because WebDavConnectionSpec takes it as its first
            // argument.
            WebDavSavedConnection saved = WebDavConnectionPreferences.saveConnection(
                    properties.getProperty(prefix + "id"),
                    properties.getProperty(prefix + "display_name"),
                    new WebDavConnectionSpec(
                            properties.getProperty(prefix + "scheme"),
                            properties.getProperty(prefix + "host"),
                            ProfileProperties.intObject(properties, prefix + "port"),
                            properties.getProperty(prefix + "username"),
                            "",
                            properties.getProperty(prefix + "remote_path")));
            saveSecret(secretStore, saved.id(), properties.getProperty(prefix + "secret"));
        }
    }

    private static void readS3Connections(Properties properties, String provider, SecretStore secretStore) {
        int count = ProfileProperties.intValue(properties, "connections." + provider + ".count", 0);
        for (int index = 0; index < count; index++) {
            String prefix = connectionPrefix(provider, index);
            // A missing path_style_access key defaults to "true". Any stored text other than a
            // case-insensitive "true" parses as false, so "TRUE" gives true and "yes" gives false.
            S3SavedConnection saved = S3ConnectionPreferences.saveConnection(
                    properties.getProperty(prefix + "id"),
                    properties.getProperty(prefix + "display_name"),
                    new S3ConnectionSpec(
                            properties.getProperty(prefix + "endpoint_scheme"),
                            properties.getProperty(prefix + "host"),
                            ProfileProperties.intObject(properties, prefix + "port"),
                            properties.getProperty(prefix + "username"),
                            "",
                            properties.getProperty(prefix + "remote_path"),
                            properties.getProperty(prefix + "region"),
                            Boolean.parseBoolean(properties.getProperty(prefix + "path_style_access", "true"))));
            saveSecret(secretStore, saved.id(), properties.getProperty(prefix + "secret"));
        }
    }

    /**
     * Writes the six key names shared by most providers: id, display_name, host, port, username
     * and remote_path. A null port becomes an empty string.
     */
    private static void writeCommonConnection(
            Properties properties,
            String prefix,
            String id,
            String displayName,
            String host,
            Integer port,
            String username,
            String remotePath) {
        ProfileProperties.put(properties, prefix + "id", id);
        ProfileProperties.put(properties, prefix + "display_name", displayName);
        ProfileProperties.put(properties, prefix + "host", host);
        ProfileProperties.put(properties, prefix + "port", port == null ? "" : String.valueOf(port));
        ProfileProperties.put(properties, prefix + "username", username);
        ProfileProperties.put(properties, prefix + "remote_path", remotePath);
    }

    /**
     * Counts saved connections across all seven providers; requiresSecretStoreForExport only
     * checks whether the total is above zero.
     */
    private static int savedConnectionCount() {
        return FtpConnectionPreferences.getSavedConnections().size()
                + FtpsConnectionPreferences.getSavedConnections().size()
                + SftpConnectionPreferences.getSavedConnections().size()
                + SshConnectionPreferences.getSavedConnections().size()
                + SmbConnectionPreferences.getSavedConnections().size()
                + WebDavConnectionPreferences.getSavedConnections().size()
                + S3ConnectionPreferences.getSavedConnections().size();
    }

    /**
     * Skips null and empty secrets, so a connection exported without a secret, or a profile
     * missing the key, triggers no save for that id.
     */
    private static void saveSecret(SecretStore secretStore, String key, String secret) {
        if (secret != null && !secret.isEmpty()) {
            secretStore.save(key, secret);
        }
    }

    /**
     * Builds the per-connection key prefix, which callers extend with field names: for example
     * ("sftp", 2) gives "connections.sftp.2.", and adding "host" gives "connections.sftp.2.host".
     */
    private static String connectionPrefix(String provider, int index) {
        return "connections." + provider + "." + index + ".";
    }
}
