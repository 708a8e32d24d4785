package com.vd.txvault;

/**
 * Storage accounting of an open container, as TxVaultStore.storageReport() measures it.
 *
 * @param sizeMode container size mode
 * @param outerSize current outer storage file size in bytes
 * @param fixedOuterSize fixed outer size, 0 for a variable container
 * @param logicalUsedBytes end of the last byte in use
 * @param livePlaintextBytes sum of the files' plaintext sizes
 * @param liveExtentBytes sum of the live encrypted extent records
 * @param activeMetadataBytes encrypted length of the active metadata copy
 * @param previousMetadataBytes encrypted length of the previous metadata copy
 * @param freeExtentBytes bytes of all free extents
 * @param reusableFreeExtentBytes bytes of the free extents that can be written again
 * @param pendingFreeExtentBytes bytes of the free extents still held by the previous metadata
 * @param freeExtentCount number of free extents
 * @param reusableFreeExtentCount number of reusable free extents
 * @param untrackedTailBytes bytes of the file past the logical end
 */
public record TxVaultStorageReport(
        TxVaultSizeMode sizeMode,
        long outerSize,
        long fixedOuterSize,
        long logicalUsedBytes,
        long livePlaintextBytes,
        long liveExtentBytes,
        long activeMetadataBytes,
        long previousMetadataBytes,
        long freeExtentBytes,
        long reusableFreeExtentBytes,
        long pendingFreeExtentBytes,
        int freeExtentCount,
        int reusableFreeExtentCount,
        long untrackedTailBytes
) {
    /**
     * Both metadata copies, saturating at Long.MAX_VALUE.
     */
    public long metadataBytes() {
        long total = activeMetadataBytes + previousMetadataBytes;
        return total < activeMetadataBytes ? Long.MAX_VALUE : total;
    }
}
