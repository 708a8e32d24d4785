/*
 * Builds the sorted list of network places shown in the picker by merging three sources: network
 * volumes from the volume catalog, shares from a discovery supplier, and each saved remote
 * connection type from SavedConnectionService. listLocations pulls all three on every call and
 * drops entries without a usable id or name. It keeps the first entry seen for each id and orders
 * the result by kind, then name, then details. Discovery failures are absorbed so the other
 * sources still appear.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.network.NetworkLocation;
import com.vd.tyrix.app.network.NetworkLocationKind;
import com.vd.tyrix.app.network.WindowsNetworkShareDiscoveryService;
import com.vd.tyrix.volumes.VolumeCatalogService;
import com.vd.tyrix.volumes.VolumeKind;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

final class NetworkLocationCatalog {
    private final VolumeCatalogService volumeCatalogService;
    private final SavedConnectionService savedConnectionService;
    private final Supplier<List<NetworkLocation>> discoveredShareSupplier;

    NetworkLocationCatalog(VolumeCatalogService volumeCatalogService,
                           SavedConnectionService savedConnectionService) {
        // Production wiring uses Windows share discovery; the three-argument constructor lets a
        // different supplier be injected.
        this(volumeCatalogService, savedConnectionService, WindowsNetworkShareDiscoveryService::discoverShares);
    }

    NetworkLocationCatalog(VolumeCatalogService volumeCatalogService,
                           SavedConnectionService savedConnectionService,
                           Supplier<List<NetworkLocation>> discoveredShareSupplier) {
        this.volumeCatalogService = Objects.requireNonNull(volumeCatalogService, "volumeCatalogService");
        this.savedConnectionService = Objects.requireNonNull(savedConnectionService, "savedConnectionService");
        // A null supplier becomes List::of, so discovery simply contributes nothing.
        this.discoveredShareSupplier = discoveredShareSupplier == null ? List::of : discoveredShareSupplier;
    }

    List<NetworkLocation> listLocations() {
        // Sources are concatenated in this order and putIfAbsent keeps the first location per id,
        // so a mounted volume wins over a discovered share or saved connection with the same id;
        // LinkedHashMap preserves that encounter order until sorting.
        Map<String, NetworkLocation> deduplicated = Stream.of(
                        mountedNetworkVolumes(),
                        discoveredNetworkShares(),
                        savedRemoteConnections())
            .flatMap(stream -> stream)
            .filter(location -> location != null
                && !location.id().isBlank()
                && !location.displayName().isBlank())
            .collect(LinkedHashMap::new,
                (map, location) -> map.putIfAbsent(location.id(), location),
                Map::putAll);

        // Sort key is the kind bucket, then case-insensitive display name, then case-insensitive
        // details; two SFTP entries named "beta" and "Alpha" come out as "Alpha" then "beta"
        // because "alpha" sorts first.
        return deduplicated.values().stream()
            .sorted(Comparator.comparing(NetworkLocationCatalog::sortBucket)
                .thenComparing(location -> location.displayName().toLowerCase(Locale.ROOT))
                .thenComparing(location -> location.details().toLowerCase(Locale.ROOT)))
            .toList();
    }

    private Stream<NetworkLocation> mountedNetworkVolumes() {
        return volumeCatalogService.listVolumes().stream()
            .filter(volume -> volume.kind() == VolumeKind.NETWORK)
            .map(NetworkLocation::mountedVolume);
    }

    /**
     * Any RuntimeException from discovery, or a null list, yields an empty stream so the catalog
     * still lists mounted and saved locations.
     */
    private Stream<NetworkLocation> discoveredNetworkShares() {
        try {
            List<NetworkLocation> locations = discoveredShareSupplier.get();
            return locations == null ? Stream.empty() : locations.stream();
        } catch (RuntimeException ex) {
            return Stream.empty();
        }
    }

    /**
     * Maps each of the seven saved profile lists to locations of the matching kind, passing the
     * profile's account and spec; the concatenation order only matters for id deduplication, since
     * listLocations re-sorts afterwards.
     */
    private Stream<NetworkLocation> savedRemoteConnections() {
        Stream<NetworkLocation> ftpLocations = savedConnectionService.savedFtpConnections().stream()
            .map(profile -> NetworkLocation.ftp(profile.account(), profile.spec()));
        Stream<NetworkLocation> ftpsLocations = savedConnectionService.savedFtpsConnections().stream()
            .map(profile -> NetworkLocation.ftps(profile.account(), profile.spec()));
        Stream<NetworkLocation> sftpLocations = savedConnectionService.savedSftpConnections().stream()
            .map(profile -> NetworkLocation.sftp(profile.account(), profile.spec()));
        Stream<NetworkLocation> sshLocations = savedConnectionService.savedSshConnections().stream()
            .map(profile -> NetworkLocation.ssh(profile.account(), profile.spec()));
        Stream<NetworkLocation> smbLocations = savedConnectionService.savedSmbConnections().stream()
            .map(profile -> NetworkLocation.smb(profile.account(), profile.spec()));
        Stream<NetworkLocation> webDavLocations = savedConnectionService.savedWebDavConnections().stream()
            .map(profile -> NetworkLocation.webDav(profile.account(), profile.spec()));
        Stream<NetworkLocation> s3Locations = savedConnectionService.savedS3Connections().stream()
            .map(profile -> NetworkLocation.s3(profile.account(), profile.spec()));
        return Stream.of(ftpLocations, ftpsLocations, sftpLocations, sshLocations, smbLocations, webDavLocations, s3Locations)
            .flatMap(stream -> stream);
    }

    /**
     * Ranks kinds for display; a null location or kind gets Integer.MAX_VALUE and sorts after
     * everything else.
     */
    private static int sortBucket(NetworkLocation location) {
        NetworkLocationKind kind = location == null ? null : location.kind();
        if (kind == null) {
            return Integer.MAX_VALUE;
        }
        // As a switch expression with no default it must name every NetworkLocationKind constant,
        // so adding a kind means giving it a bucket here.
        return switch (kind) {
            case MOUNTED_VOLUME -> 0;
            case WINDOWS_SHARE -> 1;
            case FTP -> 2;
            case FTPS -> 3;
            case SFTP -> 4;
            case SSH -> 5;
            case SMB -> 6;
            case WEBDAV -> 7;
            case S3 -> 8;
        };
    }
}
