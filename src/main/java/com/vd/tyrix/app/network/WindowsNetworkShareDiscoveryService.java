/*
 * Lists Windows disk shares as network locations, and returns an empty list on other platforms or
 * after any runtime failure. A fresh Enumerator first adds the local computer's own shares through
 * NetShareEnum, then walks the network tree with the WNet enumeration calls, going depth-first
 * into container resources. Both sources feed one addShare, which drops duplicates by
 * case-insensitive UNC path and keeps the first-seen order. MAX_DEPTH and MAX_LOCATIONS bound the
 * walk.
 */
package com.vd.tyrix.app.network;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.LMShare;
import com.sun.jna.platform.win32.Mpr;
import com.sun.jna.platform.win32.Netapi32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winnetwk;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;
import com.vd.tyrix.platform.PlatformSupport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class WindowsNetworkShareDiscoveryService {
    /**
     * Depths 0 through 6 are enumerated, which is seven levels counting the root call.
     */
    private static final int MAX_DEPTH = 6;
    /**
     * Local shares are added before the walk without checking this cap, but they count toward it
     * once the network walk begins.
     */
    private static final int MAX_LOCATIONS = 300;
    /**
     * Starting size of the WNetEnumResource buffer. readNextResources grows it when Windows
     * reports a larger need.
     */
    private static final int INITIAL_BUFFER_BYTES = 64 * 1024;

    private WindowsNetworkShareDiscoveryService() {
    }

    /**
     * The platform check comes first, so ExtendedNetapi32 is only initialized, and Netapi32 only
     * loaded through it, on Windows. A RuntimeException discards anything already found.
     */
    public static List<NetworkLocation> discoverShares() {
        if (!PlatformSupport.isWindows()) {
            return List.of();
        }
        try {
            return new Enumerator().discover();
        } catch (RuntimeException ex) {
            return List.of();
        }
    }

    private static final class Enumerator {
        private final List<NetworkLocation> locations = new ArrayList<>();
        private final Set<String> seenShares = new LinkedHashSet<>();

        /**
         * Local shares go first, so when a network entry repeats one of them, the local display
         * name and remark are kept. The result is an unmodifiable copy.
         */
        private List<NetworkLocation> discover() {
            discoverLocalShares();
            enumerate(null, 0);
            return List.copyOf(locations);
        }

        private void discoverLocalShares() {
            PointerByReference bufferReference = new PointerByReference();
            IntByReference entriesRead = new IntByReference();
            IntByReference totalEntries = new IntByReference();
            IntByReference resumeHandle = new IntByReference();
            // Level 2 asks for SHARE_INFO_2 records of the local machine (null server), and a
            // preferred length of -1 lets the API allocate one buffer for all entries. The resume
            // handle is never used for a second call.
            int result = ExtendedNetapi32.INSTANCE.NetShareEnum(
                    null,
                    2,
                    bufferReference,
                    -1,
                    entriesRead,
                    totalEntries,
                    resumeHandle
            );
            if (result != WinError.ERROR_SUCCESS || entriesRead.getValue() <= 0 || bufferReference.getValue() == null) {
                return;
            }
            Pointer buffer = bufferReference.getValue();
            try {
                LMShare.SHARE_INFO_2 firstShare = new LMShare.SHARE_INFO_2(buffer);
                // toArray maps consecutive structures onto the one native buffer, and each read()
                // loads its fields before the finally block frees that buffer.
                LMShare.SHARE_INFO_2[] shares = (LMShare.SHARE_INFO_2[]) firstShare.toArray(entriesRead.getValue());
                String computerName = localComputerName();
                for (LMShare.SHARE_INFO_2 share : shares) {
                    share.read();
                    addIfLocalDiskShare(computerName, share);
                }
            } finally {
                // NetShareEnum allocated this buffer, so it is released with NetApiBufferFree even
                // if reading a record throws.
                Netapi32.INSTANCE.NetApiBufferFree(buffer);
            }
        }

        private void addIfLocalDiskShare(String computerName, LMShare.SHARE_INFO_2 share) {
            // Skip special shares (high bit) and anything that is not a disk tree (base type 0).
            if (computerName == null
                    || computerName.isBlank()
                    || share == null
                    || share.shi2_netname == null
                    || share.shi2_netname.isBlank()
                    || (share.shi2_type & 0x80000000) != 0
                    || baseShareType(share.shi2_type) != 0) {
                return;
            }
            String shareName = share.shi2_netname.trim();
            // Names ending in "$" are hidden shares and are left out. For computer "PC1" and share
            // "Docs", the entry becomes "\\PC1\Docs", shown as "PC1\Docs", with the remark as
            // details.
            if (shareName.endsWith("$")) {
                return;
            }
            String uncPath = "\\\\" + computerName + "\\" + shareName;
            String remark = share.shi2_remark == null ? "" : share.shi2_remark.trim();
            addShare(uncPath, displayName(uncPath), remark);
        }

        private void enumerate(Winnetwk.NETRESOURCE parent, int depth) {
            // The cap is checked on entry as well as in the loops, so a recursive call that starts
            // at the limit returns without opening an enumeration.
            if (depth > MAX_DEPTH || locations.size() >= MAX_LOCATIONS) {
                return;
            }
            WinNT.HANDLEByReference handleReference = new WinNT.HANDLEByReference();
            // Global network scope, disk resources only.
            int openResult = Mpr.INSTANCE.WNetOpenEnum(
                    2,
                    1,
                    0,
                    asReference(parent),
                    handleReference
            );
            if (openResult != WinError.ERROR_SUCCESS) {
                return;
            }

            WinNT.HANDLE handle = handleReference.getValue();
            try {
                // Requests batches until Windows reports no more items, an error or an empty batch
                // occurs, or the cap is reached.
                while (locations.size() < MAX_LOCATIONS) {
                    List<Winnetwk.NETRESOURCE> resources = readNextResources(handle);
                    if (resources == null || resources.isEmpty()) {
                        break;
                    }
                    for (Winnetwk.NETRESOURCE resource : resources) {
                        addIfShare(resource);
                        if (isContainer(resource)) {
                            // Depth-first: a container is walked completely before its next
                            // sibling, while this level's handle stays open.
                            enumerate(resource, depth + 1);
                        }
                        if (locations.size() >= MAX_LOCATIONS) {
                            break;
                        }
                    }
                }
            } finally {
                // Each opened handle is closed here, also when a recursive call throws.
                Mpr.INSTANCE.WNetCloseEnum(handle);
            }
        }

        private static Winnetwk.NETRESOURCE.ByReference asReference(Winnetwk.NETRESOURCE resource) {
            if (resource == null) {
                return null;
            }
            // write() copies the Java fields into the structure's native memory so the pointer
            // handed to WNetOpenEnum sees them.
            resource.write();
            return new Winnetwk.NETRESOURCE.ByReference(resource.getPointer());
        }

        private static List<Winnetwk.NETRESOURCE> readNextResources(WinNT.HANDLE handle) {
            int bufferBytes = INITIAL_BUFFER_BYTES;
            while (true) {
                Memory buffer = new Memory(bufferBytes);
                // An entry count of -1 requests as many entries as fit into the buffer.
                IntByReference entryCount = new IntByReference(-1);
                IntByReference bufferSize = new IntByReference(bufferBytes);
                int result = Mpr.INSTANCE.WNetEnumResource(handle, entryCount, buffer, bufferSize);
                if (result == WinError.ERROR_NO_MORE_ITEMS) {
                    return null;
                }
                // When Windows reports a larger required size, the loop retries with a buffer of
                // exactly that size. ERROR_MORE_DATA without a larger size falls through to the
                // error branch below.
                if (result == WinError.ERROR_MORE_DATA && bufferSize.getValue() > bufferBytes) {
                    bufferBytes = bufferSize.getValue();
                    continue;
                }
                // Any other error, or success with zero entries, returns an empty list, which
                // enumerate treats like the end of the enumeration.
                if (result != WinError.ERROR_SUCCESS || entryCount.getValue() <= 0) {
                    return List.of();
                }

                Winnetwk.NETRESOURCE firstResource = new Winnetwk.NETRESOURCE(buffer);
                Winnetwk.NETRESOURCE[] resourceArray = (Winnetwk.NETRESOURCE[]) firstResource.toArray(entryCount.getValue());
                List<Winnetwk.NETRESOURCE> resources = new ArrayList<>(resourceArray.length);
                for (Winnetwk.NETRESOURCE resource : resourceArray) {
                    resource.read();
                    // Each copy is a new structure with its own memory, so it stays usable after
                    // this Memory buffer is gone and can later be written back as a parent for
                    // recursion.
                    resources.add(copy(resource));
                }
                return resources;
            }
        }

        private static Winnetwk.NETRESOURCE copy(Winnetwk.NETRESOURCE source) {
            Winnetwk.NETRESOURCE copy = new Winnetwk.NETRESOURCE();
            copy.dwScope = source.dwScope;
            copy.dwType = source.dwType;
            copy.dwDisplayType = source.dwDisplayType;
            copy.dwUsage = source.dwUsage;
            copy.lpLocalName = source.lpLocalName;
            copy.lpRemoteName = source.lpRemoteName;
            copy.lpComment = source.lpComment;
            copy.lpProvider = source.lpProvider;
            return copy;
        }

        private void addIfShare(Winnetwk.NETRESOURCE resource) {
            String remoteName = normalizedRemoteName(resource);
            if (!isSharePath(remoteName)) {
                return;
            }
            addShare(remoteName, displayName(remoteName), details(resource));
        }

        /**
         * Drops duplicates regardless of case: "\\SRV\Docs" after "\\srv\docs" is skipped, and the
         * first entry's display name and details win.
         */
        private void addShare(String uncPath, String displayName, String details) {
            String key = uncPath.toLowerCase(Locale.ROOT);
            if (seenShares.add(key)) {
                locations.add(NetworkLocation.windowsShare(uncPath, displayName, details));
            }
        }

        private static boolean isContainer(Winnetwk.NETRESOURCE resource) {
            // Bit 2 marks a container resource that can be enumerated further.
            return resource != null && (resource.dwUsage & 2) != 0;
        }

        private static String normalizedRemoteName(Winnetwk.NETRESOURCE resource) {
            if (resource == null || resource.lpRemoteName == null) {
                return "";
            }
            String normalized = resource.lpRemoteName.trim().replace('/', '\\');
            while (normalized.endsWith("\\") && normalized.length() > 2) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            return normalized;
        }

        /**
         * Needs a server part and a non-empty part after it: "\\srv\docs" passes, while "\\srv",
         * "\\srv\" and "\\\docs" fail.
         */
        private static boolean isSharePath(String remoteName) {
            if (remoteName == null || !remoteName.startsWith("\\\\")) {
                return false;
            }
            String remainder = remoteName.substring(2);
            int separator = remainder.indexOf('\\');
            return separator > 0 && separator < remainder.length() - 1;
        }

        /**
         * Drops the leading "\\", so "\\srv\docs" is shown as "srv\docs". Null or very short names
         * pass through unchanged.
         */
        private static String displayName(String remoteName) {
            return remoteName == null || remoteName.length() <= 2
                    ? remoteName
                    : remoteName.substring(2);
        }

        /**
         * Prefers the network provider name over the resource comment as the details text.
         */
        private static String details(Winnetwk.NETRESOURCE resource) {
            if (resource == null) {
                return "";
            }
            if (resource.lpProvider != null && !resource.lpProvider.isBlank()) {
                return resource.lpProvider.trim();
            }
            if (resource.lpComment != null && !resource.lpComment.isBlank()) {
                return resource.lpComment.trim();
            }
            return "";
        }

        /**
         * Uses the COMPUTERNAME environment variable and falls back to the resolved host name. An
         * empty result makes addIfLocalDiskShare skip every local share.
         */
        private static String localComputerName() {
            String computerName = System.getenv("COMPUTERNAME");
            if (computerName != null && !computerName.isBlank()) {
                return computerName.trim();
            }
            try {
                String hostName = InetAddress.getLocalHost().getHostName();
                return hostName == null ? "" : hostName.trim();
            } catch (UnknownHostException ex) {
                return "";
            }
        }

        /**
         * Clears the high bit that addIfLocalDiskShare already tests and leaves the base type,
         * e.g. 0x80000000 gives 0.
         */
        private static int baseShareType(int shareType) {
            return shareType & Integer.MAX_VALUE;
        }
    }

    /**
     * Declares NetShareEnum with its buffer as a PointerByReference, and loads it with JNA's
     * default Windows options for string and function-name mapping.
     */
    interface ExtendedNetapi32 extends StdCallLibrary {
        ExtendedNetapi32 INSTANCE = Native.load("Netapi32", ExtendedNetapi32.class, W32APIOptions.DEFAULT_OPTIONS);

        int NetShareEnum(
                String servername,
                int level,
                PointerByReference bufptr,
                int prefmaxlen,
                IntByReference entriesread,
                IntByReference totalentries,
                IntByReference resume_handle
        );
    }
}
