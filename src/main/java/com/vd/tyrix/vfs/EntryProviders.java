/*
 * Holds one shared instance of each provider, created once when the class initializes and exposed
 * through static accessors. It also routes input to the right provider. resolveLocation tests
 * typed text for remote URL schemes first, then trash keys, then archive display paths containing
 * "!", and finally falls back to a trash or local path. containerLocationForPath offers a
 * filesystem path to the container providers in a fixed order, and the first non-null answer wins.
 * The id predicates classify provider id strings. The sensitive-session helpers combine results
 * from only the zip, 7z, rar and vault providers.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.app.operations.RemoteSessionLogService;

import java.nio.file.Path;

public final class EntryProviders {
    /**
     * This field is declared first because Java runs static initializers in textual order. If it
     * were moved below the FTP, FTPS, SFTP or SMB fields, those constructors would receive null.
     */
    private static final RemoteSessionLogService REMOTE_SESSION_LOGS = new RemoteSessionLogService();
    /**
     * All callers get these same instances. The identity checks in EntryProvider, such as
     * entry.provider() == this, depend on this.
     */
    private static final LocalEntryProvider LOCAL = new LocalEntryProvider();
    private static final ZipEntryProvider ZIP = new ZipEntryProvider();
    private static final TarEntryProvider TAR = new TarEntryProvider();
    private static final SevenZEntryProvider SEVEN_Z = new SevenZEntryProvider();
    private static final DebEntryProvider DEB = new DebEntryProvider();
    private static final ArEntryProvider AR = new ArEntryProvider();
    private static final ArjEntryProvider ARJ = new ArjEntryProvider();
    private static final RarEntryProvider RAR = new RarEntryProvider();
    private static final CpioEntryProvider CPIO = new CpioEntryProvider();
    private static final RpmEntryProvider RPM = new RpmEntryProvider();
    private static final IsoEntryProvider ISO = new IsoEntryProvider();
    private static final CabEntryProvider CAB = new CabEntryProvider();
    private static final XarEntryProvider XAR = new XarEntryProvider();
    private static final CompressedFileEntryProvider COMPRESSED_FILE = new CompressedFileEntryProvider();
    private static final TxVaultEntryProvider TX_VAULT = new TxVaultEntryProvider();
    /**
     * FTP, FTPS, SFTP and SMB share the one log service. WebDAV and S3 are created without it.
     */
    private static final FtpEntryProvider FTP = new FtpEntryProvider(REMOTE_SESSION_LOGS);
    private static final FtpsEntryProvider FTPS = new FtpsEntryProvider(REMOTE_SESSION_LOGS);
    private static final SftpEntryProvider SFTP = new SftpEntryProvider(REMOTE_SESSION_LOGS);
    private static final SmbEntryProvider SMB = new SmbEntryProvider(REMOTE_SESSION_LOGS);
    private static final WebDavEntryProvider WEBDAV = new WebDavEntryProvider();
    private static final S3EntryProvider S3 = new S3EntryProvider();
    private static final SearchResultsEntryProvider SEARCH_RESULTS = new SearchResultsEntryProvider();
    private static final TrashEntryProvider TRASH = new TrashEntryProvider();

    private EntryProviders() {
    }

    public static LocalEntryProvider local() {
        return LOCAL;
    }

    public static ZipEntryProvider zip() {
        return ZIP;
    }

    public static TarEntryProvider tar() {
        return TAR;
    }

    public static SevenZEntryProvider sevenZ() {
        return SEVEN_Z;
    }

    public static DebEntryProvider deb() {
        return DEB;
    }

    public static ArEntryProvider ar() {
        return AR;
    }

    public static ArjEntryProvider arj() {
        return ARJ;
    }

    public static RarEntryProvider rar() {
        return RAR;
    }

    public static CpioEntryProvider cpio() {
        return CPIO;
    }

    public static RpmEntryProvider rpm() {
        return RPM;
    }

    public static IsoEntryProvider iso() {
        return ISO;
    }

    public static CabEntryProvider cab() {
        return CAB;
    }

    public static XarEntryProvider xar() {
        return XAR;
    }

    public static CompressedFileEntryProvider compressedFile() {
        return COMPRESSED_FILE;
    }

    public static TxVaultEntryProvider txVault() {
        return TX_VAULT;
    }

    public static FtpEntryProvider ftp() {
        return FTP;
    }

    public static FtpsEntryProvider ftps() {
        return FTPS;
    }

    public static SftpEntryProvider sftp() {
        return SFTP;
    }

    public static SmbEntryProvider smb() {
        return SMB;
    }

    public static WebDavEntryProvider webDav() {
        return WEBDAV;
    }

    public static S3EntryProvider s3() {
        return S3;
    }

    public static SearchResultsEntryProvider searchResults() {
        return SEARCH_RESULTS;
    }

    public static TrashEntryProvider trash() {
        return TRASH;
    }

    /**
     * Returns the same log service instance that was passed to the four remote providers above.
     */
    public static RemoteSessionLogService remoteSessionLogs() {
        return REMOTE_SESSION_LOGS;
    }

    public static boolean hasSensitiveSession(PanelLocation location) {
        // A null location yields false. Otherwise the question goes to the location's own
        // provider.
        return location != null && location.provider().hasSensitiveSession(location);
    }

    public static int sensitiveSessionCount() {
        // Only the zip, 7z, rar and vault providers are counted, so sessions held by any other
        // provider are not in this total.
        return zip().sensitiveSessionCount()
                + sevenZ().sensitiveSessionCount()
                + rar().sensitiveSessionCount()
                + txVault().sensitiveSessionCount();
    }

    public static int forgetSensitiveSessions() {
        // Each of the same four providers clears its sessions. The total of their returned counts
        // is reported.
        return zip().forgetSensitiveSessions()
                + sevenZ().forgetSensitiveSessions()
                + rar().forgetSensitiveSessions()
                + txVault().forgetSensitiveSessions();
    }

    public static PanelLocation locationForPath(Path path) {
        // Trash gets the first chance at the path. A null answer means the local provider builds
        // the location.
        PanelLocation trashLocation = trash().locationForPath(path);
        return trashLocation == null ? local().locationForPath(path) : trashLocation;
    }

    public static PanelLocation containerLocationForPath(Path path) {
        // Providers are tried in a fixed order, starting with the vault, and the first non-null
        // location is returned. If two providers could claim a path, the one tried earlier wins.
        PanelLocation vaultLocation = txVault().locationForVault(path);
        if (vaultLocation != null) {
            return vaultLocation;
        }
        PanelLocation zipLocation = zip().locationForArchive(path);
        if (zipLocation != null) {
            return zipLocation;
        }
        PanelLocation tarLocation = tar().locationForArchive(path);
        if (tarLocation != null) {
            return tarLocation;
        }
        PanelLocation sevenZipLocation = sevenZ().locationForArchive(path);
        if (sevenZipLocation != null) {
            return sevenZipLocation;
        }
        PanelLocation arjLocation = arj().locationForArchive(path);
        if (arjLocation != null) {
            return arjLocation;
        }
        PanelLocation rarLocation = rar().locationForArchive(path);
        if (rarLocation != null) {
            return rarLocation;
        }
        PanelLocation cpioLocation = cpio().locationForArchive(path);
        if (cpioLocation != null) {
            return cpioLocation;
        }
        PanelLocation rpmLocation = rpm().locationForArchive(path);
        if (rpmLocation != null) {
            return rpmLocation;
        }
        PanelLocation isoLocation = iso().locationForArchive(path);
        if (isoLocation != null) {
            return isoLocation;
        }
        PanelLocation cabLocation = cab().locationForArchive(path);
        if (cabLocation != null) {
            return cabLocation;
        }
        PanelLocation debLocation = deb().locationForArchive(path);
        if (debLocation != null) {
            return debLocation;
        }
        PanelLocation arLocation = ar().locationForArchive(path);
        if (arLocation != null) {
            return arLocation;
        }
        PanelLocation xarLocation = xar().locationForArchive(path);
        if (xarLocation != null) {
            return xarLocation;
        }
        // The compressed-file provider is tried last, and its answer is returned as-is. If no
        // provider claims the path, the result is null.
        return compressedFile().locationForCompressedFile(path);
    }

    public static boolean isContainerProviderId(String providerId) {
        // A null providerId yields false, because equals(null) is false for every id.
        return zip().id().equals(providerId)
                || tar().id().equals(providerId)
                || sevenZ().id().equals(providerId)
                || deb().id().equals(providerId)
                || ar().id().equals(providerId)
                || arj().id().equals(providerId)
                || rar().id().equals(providerId)
                || cpio().id().equals(providerId)
                || rpm().id().equals(providerId)
                || iso().id().equals(providerId)
                || cab().id().equals(providerId)
                || xar().id().equals(providerId)
                || txVault().id().equals(providerId)
                || compressedFile().id().equals(providerId);
    }

    /**
     * Covers exactly the six network providers: FTP, FTPS, SFTP, SMB, WebDAV and S3.
     */
    public static boolean isRemoteProviderId(String providerId) {
        return ftp().id().equals(providerId)
                || ftps().id().equals(providerId)
                || sftp().id().equals(providerId)
                || smb().id().equals(providerId)
                || webDav().id().equals(providerId)
                || s3().id().equals(providerId);
    }

    public static PanelLocation resolveLocation(String value) {
        return resolveLocation(value, null);
    }

    public static PanelLocation resolveLocation(String value, PanelLocation currentLocation) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String text = value.trim();
        if (text.regionMatches(true, 0, "ftp://", 0, 6)) {
            return ftp().locationFromEditedDisplayPath(text, currentLocation);
        }
        if (text.regionMatches(true, 0, "ftps://", 0, 7)) {
            return ftps().locationFromEditedDisplayPath(text, currentLocation);
        }
        if (text.regionMatches(true, 0, "sftp://", 0, 7)) {
            return sftp().locationFromEditedDisplayPath(text, currentLocation);
        }
        if (text.regionMatches(true, 0, "smb://", 0, 6)) {
            return smb().locationFromEditedDisplayPath(text, currentLocation);
        }
        if (text.regionMatches(true, 0, "s3://", 0, 5)) {
            return s3().locationFromEditedDisplayPath(text, currentLocation);
        }
        // Plain web URLs and the webdav scheme all go to the WebDAV provider.
        if (text.regionMatches(true, 0, "http://", 0, 7)
                || text.regionMatches(true, 0, "https://", 0, 8)
                || text.regionMatches(true, 0, "webdav://", 0, 9)) {
            return webDav().locationFromEditedDisplayPath(text, currentLocation);
        }
        // Compares the 6 characters of "trash:". The whole text is then parsed as a trash
        // persistence key, not as a path.
        if (text.regionMatches(true, 0, "trash:", 0, "trash".length() + 1)) {
            return trash().locationFromPersistenceKey(text);
        }
        // A "!" marks an archive display path. Here the vault is tried last, unlike in
        // containerLocationForPath. If no provider claims the text, it falls through to the path
        // lookup below.
        if (text.contains("!")) {
            PanelLocation zipLocation = zip().locationFromDisplayPath(text);
            if (zipLocation != null) {
                return zipLocation;
            }
            PanelLocation tarLocation = tar().locationFromDisplayPath(text);
            if (tarLocation != null) {
                return tarLocation;
            }
            PanelLocation sevenZipLocation = sevenZ().locationFromDisplayPath(text);
            if (sevenZipLocation != null) {
                return sevenZipLocation;
            }
            PanelLocation debLocation = deb().locationFromDisplayPath(text);
            if (debLocation != null) {
                return debLocation;
            }
            PanelLocation arLocation = ar().locationFromDisplayPath(text);
            if (arLocation != null) {
                return arLocation;
            }
            PanelLocation arjLocation = arj().locationFromDisplayPath(text);
            if (arjLocation != null) {
                return arjLocation;
            }
            PanelLocation rarLocation = rar().locationFromDisplayPath(text);
            if (rarLocation != null) {
                return rarLocation;
            }
            PanelLocation cpioLocation = cpio().locationFromDisplayPath(text);
            if (cpioLocation != null) {
                return cpioLocation;
            }
            PanelLocation rpmLocation = rpm().locationFromDisplayPath(text);
            if (rpmLocation != null) {
                return rpmLocation;
            }
            PanelLocation isoLocation = iso().locationFromDisplayPath(text);
            if (isoLocation != null) {
                return isoLocation;
            }
            PanelLocation cabLocation = cab().locationFromDisplayPath(text);
            if (cabLocation != null) {
                return cabLocation;
            }
            PanelLocation xarLocation = xar().locationFromDisplayPath(text);
            if (xarLocation != null) {
                return xarLocation;
            }
            PanelLocation compressedFileLocation = compressedFile().locationFromDisplayPath(text);
            if (compressedFileLocation != null) {
                return compressedFileLocation;
            }
            PanelLocation vaultLocation = txVault().locationFromDisplayPath(text);
            if (vaultLocation != null) {
                return vaultLocation;
            }
        }
        // Path.of throws InvalidPathException for text the platform cannot parse. A valid path
        // then goes to trash or local through locationForPath.
        return locationForPath(Path.of(text));
    }
}
