package com.vd.txvault;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class TxVaultMetadata {
    static final long ROOT_OBJECT_ID = 1L;
    static final int DEFAULT_CHUNK_SIZE = 1024 * 1024;
    static final int FREE_REASON_DATA = 1;
    static final int FREE_REASON_METADATA = 2;

    private static final String MAGIC = "TXVMDPL";
    private static final int VERSION = 1;
    private static final int TYPE_DIRECTORY = 1;
    private static final int TYPE_FILE = 2;

    long generation;
    long nextObjectId;
    long nextExtentId;
    final int chunkSize;
    final long createdTimeMillis;
    long modifiedTimeMillis;
    final Map<Long, ObjectRecord> objects = new LinkedHashMap<>();
    final Map<Long, ExtentRecord> extents = new LinkedHashMap<>();
    final List<FreeExtentRecord> freeExtents = new ArrayList<>();

    private TxVaultMetadata(
        long generation,
        long nextObjectId,
        long nextExtentId,
        int chunkSize,
        long createdTimeMillis,
        long modifiedTimeMillis
    ) {
        this.generation = generation;
        this.nextObjectId = nextObjectId;
        this.nextExtentId = nextExtentId;
        this.chunkSize = chunkSize;
        this.createdTimeMillis = createdTimeMillis;
        this.modifiedTimeMillis = modifiedTimeMillis;
    }

    static TxVaultMetadata initial() {
        long now = System.currentTimeMillis();
        TxVaultMetadata metadata = new TxVaultMetadata(1L, 2L, 1L, DEFAULT_CHUNK_SIZE, now, now);
        metadata.objects.put(ROOT_OBJECT_ID, new ObjectRecord(
            ROOT_OBJECT_ID,
            0L,
            TYPE_DIRECTORY,
            "",
            0L,
            now,
            now,
            now,
            0,
            1L,
            List.of()
        ));
        return metadata;
    }

    static TxVaultMetadata parse(byte[] bytes) throws TxVaultFormatException {
        TxVaultBinary.Reader reader = new TxVaultBinary.Reader(bytes);
        String magic = reader.fixedAscii(8);
        if (!MAGIC.equals(magic)) {
            throw new TxVaultFormatException("Invalid TxVault metadata magic.");
        }
        int version = reader.u16();
        if (version != VERSION) {
            throw new TxVaultFormatException("Unsupported TxVault metadata version.");
        }

        TxVaultMetadata metadata = new TxVaultMetadata(
            reader.u64(),
            reader.u64(),
            reader.u64(),
            Math.toIntExact(reader.u32()),
            reader.i64(),
            reader.i64()
        );

        long objectCount = reader.u32();
        for (long i = 0; i < objectCount; i++) {
            ObjectRecord object = ObjectRecord.parse(reader);
            metadata.objects.put(object.objectId(), object);
        }

        long extentCount = reader.u32();
        for (long i = 0; i < extentCount; i++) {
            ExtentRecord extent = ExtentRecord.parse(reader);
            metadata.extents.put(extent.extentId(), extent);
        }

        long freeCount = reader.u32();
        for (long i = 0; i < freeCount; i++) {
            metadata.freeExtents.add(FreeExtentRecord.parse(reader));
        }

        if (reader.hasRemaining()) {
            throw new TxVaultFormatException("Invalid TxVault metadata length.");
        }
        metadata.validateBasic();
        return metadata;
    }

    byte[] serialize() {
        TxVaultBinary.Writer writer = new TxVaultBinary.Writer();
        writer.fixedAscii(MAGIC, 8);
        writer.u16(VERSION);
        writer.u64(generation);
        writer.u64(nextObjectId);
        writer.u64(nextExtentId);
        writer.u32(chunkSize);
        writer.i64(createdTimeMillis);
        writer.i64(modifiedTimeMillis);
        writer.u32(objects.size());
        objects.values().stream()
            .sorted(Comparator.comparingLong(ObjectRecord::objectId))
            .forEach(object -> object.write(writer));
        writer.u32(extents.size());
        extents.values().stream()
            .sorted(Comparator.comparingLong(ExtentRecord::extentId))
            .forEach(extent -> extent.write(writer));
        writer.u32(freeExtents.size());
        freeExtents.forEach(free -> free.write(writer));
        return writer.toByteArray();
    }

    TxVaultMetadata copy() throws TxVaultFormatException {
        return parse(serialize());
    }

    List<ObjectRecord> childrenOf(String directoryPath) throws TxVaultException {
        long parentId = requireDirectory(directoryPath);
        // Directories first, then case-insensitive by name.
        return objects.values().stream()
            .filter(object -> object.parentObjectId() == parentId)
            .sorted(Comparator.comparing((ObjectRecord object) -> object.objectType() != TYPE_DIRECTORY)
                .thenComparing(object -> object.name().toLowerCase(Locale.ROOT)))
            .toList();
    }

    ObjectRecord requireObject(String path) throws TxVaultException {
        ObjectRecord object = objectAt(path);
        if (object == null) {
            throw new TxVaultNotFoundException("TxVault entry does not exist.");
        }
        return object;
    }

    ObjectRecord objectAt(String path) throws TxVaultFormatException {
        String normalized = normalizePath(path);
        if ("/".equals(normalized)) {
            return objects.get(ROOT_OBJECT_ID);
        }
        long current = ROOT_OBJECT_ID;
        for (String part : normalized.substring(1).split("/")) {
            ObjectRecord child = childByName(current, part);
            if (child == null) {
                return null;
            }
            current = child.objectId();
        }
        return objects.get(current);
    }

    long requireDirectory(String path) throws TxVaultException {
        ObjectRecord object = requireObject(path);
        if (object.objectType() != TYPE_DIRECTORY) {
            throw new TxVaultException("TxVault path is not a directory.");
        }
        return object.objectId();
    }

    ObjectRecord addDirectory(String parentPath, String name) throws TxVaultException {
        long parentId = requireDirectory(parentPath);
        String safeName = normalizeName(name);
        if (childByName(parentId, safeName) != null) {
            throw new TxVaultException("TxVault entry already exists.");
        }
        long now = System.currentTimeMillis();
        ObjectRecord object = new ObjectRecord(
            nextObjectId++,
            parentId,
            TYPE_DIRECTORY,
            safeName,
            0L,
            now,
            now,
            now,
            0,
            1L,
            List.of()
        );
        objects.put(object.objectId(), object);
        touch();
        return object;
    }

    ObjectRecord prepareFileObject(String parentPath, String name) throws TxVaultException {
        long parentId = requireDirectory(parentPath);
        String safeName = normalizeName(name);
        ObjectRecord existing = childByName(parentId, safeName);
        if (existing != null && existing.objectType() == TYPE_DIRECTORY) {
            throw new TxVaultException("TxVault target is a directory.");
        }

        long now = System.currentTimeMillis();
        if (existing != null) {
            // Overwrite: release old extents and bump the content generation.
            removeFileExtents(existing);
            ObjectRecord replacement = existing.withContent(List.of(), 0L, existing.contentGeneration() + 1L, now);
            objects.put(replacement.objectId(), replacement);
            return replacement;
        }

        ObjectRecord created = new ObjectRecord(
            nextObjectId++,
            parentId,
            TYPE_FILE,
            safeName,
            0L,
            now,
            now,
            now,
            0,
            1L,
            List.of()
        );
        objects.put(created.objectId(), created);
        return created;
    }

    void finishFileObject(long objectId, long size, List<Long> extentIds, long modifiedTimeMillis) throws TxVaultException {
        ObjectRecord existing = objects.get(objectId);
        if (existing == null || existing.objectType() != TYPE_FILE) {
            throw new TxVaultException("TxVault file disappeared during write.");
        }
        objects.put(objectId, existing.withContent(extentIds, size, existing.contentGeneration(), modifiedTimeMillis));
        touch();
    }

    ExtentRecord addExtent(
        long objectId,
        long fileOffset,
        int plaintextLength,
        long recordOffset,
        long recordLength,
        long chunkIndex,
        long contentGeneration
    ) {
        ExtentRecord extent = new ExtentRecord(
            nextExtentId++,
            objectId,
            fileOffset,
            plaintextLength,
            recordOffset,
            recordLength,
            chunkIndex,
            contentGeneration
        );
        extents.put(extent.extentId(), extent);
        return extent;
    }

    // Best-fit search among free extents freed before the given metadata generation.
    FreeExtentRecord allocateReusableFreeExtent(long requestedLength, long previousMetadataGeneration) {
        if (requestedLength <= 0L || previousMetadataGeneration <= 0L) {
            return null;
        }

        int selectedIndex = -1;
        FreeExtentRecord selected = null;
        for (int i = 0; i < freeExtents.size(); i++) {
            FreeExtentRecord candidate = freeExtents.get(i);
            if (candidate.length() < requestedLength || candidate.generation() >= previousMetadataGeneration) {
                continue;
            }
            if (selected == null || candidate.length() < selected.length()) {
                selected = candidate;
                selectedIndex = i;
            }
        }
        if (selected == null) {
            return null;
        }

        freeExtents.remove(selectedIndex);
        long remainingLength = selected.length() - requestedLength;
        if (remainingLength > 0L) {
            freeExtents.add(new FreeExtentRecord(
                selected.offset() + requestedLength,
                remainingLength,
                selected.generation(),
                selected.reason()
            ));
        }
        touch();
        return new FreeExtentRecord(
            selected.offset(),
            requestedLength,
            selected.generation(),
            selected.reason()
        );
    }

    FreeExtentRecord allocateReusableFreeExtentAt(long requestedOffset, long requestedLength, long previousMetadataGeneration) {
        if (requestedOffset <= 0L || requestedLength <= 0L || previousMetadataGeneration <= 0L) {
            return null;
        }
        long requestedEnd = requestedOffset + requestedLength;
        if (requestedEnd < requestedOffset) {
            return null;
        }

        for (int i = 0; i < freeExtents.size(); i++) {
            FreeExtentRecord candidate = freeExtents.get(i);
            long candidateEnd = saturatedEnd(candidate);
            if (candidate.generation() >= previousMetadataGeneration
                || requestedOffset < candidate.offset()
                || requestedEnd > candidateEnd) {
                continue;
            }

            freeExtents.remove(i);
            if (requestedOffset > candidate.offset()) {
                freeExtents.add(new FreeExtentRecord(
                    candidate.offset(),
                    requestedOffset - candidate.offset(),
                    candidate.generation(),
                    candidate.reason()
                ));
            }
            if (requestedEnd < candidateEnd) {
                freeExtents.add(new FreeExtentRecord(
                    requestedEnd,
                    candidateEnd - requestedEnd,
                    candidate.generation(),
                    candidate.reason()
                ));
            }
            touch();
            return new FreeExtentRecord(
                requestedOffset,
                requestedLength,
                candidate.generation(),
                candidate.reason()
            );
        }
        return null;
    }

    boolean allocateReusableFreeRangeAt(long requestedOffset, long requestedLength, long previousMetadataGeneration) {
        if (requestedOffset <= 0L || requestedLength <= 0L || previousMetadataGeneration <= 0L) {
            return false;
        }
        long requestedEnd = requestedOffset + requestedLength;
        if (requestedEnd < requestedOffset) {
            return false;
        }

        List<FreeExtentRecord> sorted = freeExtents.stream()
            .filter(free -> free != null && free.length() > 0L)
            .sorted(Comparator.comparingLong(FreeExtentRecord::offset))
            .toList();

        // The whole range must be covered contiguously by reusable free extents.
        long coveredUntil = requestedOffset;
        for (FreeExtentRecord candidate : sorted) {
            long candidateEnd = saturatedEnd(candidate);
            if (candidateEnd <= coveredUntil) {
                continue;
            }
            if (candidate.offset() > coveredUntil) {
                break;
            }
            if (candidate.generation() >= previousMetadataGeneration) {
                return false;
            }
            coveredUntil = Math.min(candidateEnd, requestedEnd);
            if (coveredUntil >= requestedEnd) {
                break;
            }
        }
        if (coveredUntil < requestedEnd) {
            return false;
        }

        List<FreeExtentRecord> retained = new ArrayList<>();
        for (FreeExtentRecord candidate : freeExtents) {
            long candidateEnd = saturatedEnd(candidate);
            if (candidateEnd <= requestedOffset || candidate.offset() >= requestedEnd) {
                retained.add(candidate);
                continue;
            }
            if (candidate.offset() < requestedOffset) {
                retained.add(new FreeExtentRecord(
                    candidate.offset(),
                    requestedOffset - candidate.offset(),
                    candidate.generation(),
                    candidate.reason()
                ));
            }
            if (candidateEnd > requestedEnd) {
                retained.add(new FreeExtentRecord(
                    requestedEnd,
                    candidateEnd - requestedEnd,
                    candidate.generation(),
                    candidate.reason()
                ));
            }
        }
        freeExtents.clear();
        freeExtents.addAll(retained);
        normalizeFreeExtents();
        touch();
        return true;
    }

    void addFreeExtent(long offset, long length, long generation, int reason) {
        if (offset <= 0L || length <= 0L) {
            return;
        }
        freeExtents.add(new FreeExtentRecord(offset, length, generation, reason));
    }

    void replaceExtent(ExtentRecord source, ExtentRecord replacement) throws TxVaultFormatException {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(replacement, "replacement");
        if (replacement.objectId() != source.objectId()
            || replacement.fileOffset() != source.fileOffset()
            || replacement.contentGeneration() != source.contentGeneration()
            || replacement.plaintextLength() != source.plaintextLength()
            || replacement.recordLength() <= 0L) {
            throw new TxVaultFormatException("Invalid TxVault defrag replacement extent.");
        }
        ObjectRecord object = objects.get(source.objectId());
        if (object == null || !object.file()) {
            throw new TxVaultFormatException("Missing TxVault defrag source object.");
        }

        List<Long> extentRefs = new ArrayList<>(object.extentRefs());
        boolean replaced = false;
        for (int i = 0; i < extentRefs.size(); i++) {
            if (extentRefs.get(i) == source.extentId()) {
                extentRefs.set(i, replacement.extentId());
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            throw new TxVaultFormatException("Missing TxVault defrag source extent reference.");
        }

        extents.remove(source.extentId());
        extents.put(replacement.extentId(), replacement);
        objects.put(object.objectId(), object.withExtentRefs(extentRefs));
        addFreeExtent(source.recordOffset(), source.recordLength(), generation, FREE_REASON_DATA);
        touch();
    }

    long allocateExtentId() {
        return nextExtentId++;
    }

    // Sorts free extents and merges overlapping ones, or adjacent ones with equal generation and reason.
    void normalizeFreeExtents() {
        if (freeExtents.size() < 2) {
            return;
        }
        List<FreeExtentRecord> sorted = freeExtents.stream()
            .filter(free -> free != null && free.offset() > 0L && free.length() > 0L)
            .sorted(Comparator.comparingLong(FreeExtentRecord::offset))
            .toList();
        freeExtents.clear();

        FreeExtentRecord current = null;
        for (FreeExtentRecord next : sorted) {
            if (current == null) {
                current = next;
                continue;
            }
            long currentEnd = saturatedEnd(current);
            long nextEnd = saturatedEnd(next);
            boolean overlaps = next.offset() < currentEnd;
            boolean adjacentSameSafety = next.offset() == currentEnd
                && next.generation() == current.generation()
                && next.reason() == current.reason();
            if (!overlaps && !adjacentSameSafety) {
                freeExtents.add(current);
                current = next;
                continue;
            }
            current = new FreeExtentRecord(
                current.offset(),
                Math.max(currentEnd, nextEnd) - current.offset(),
                Math.max(current.generation(), next.generation()),
                current.reason()
            );
        }
        if (current != null) {
            freeExtents.add(current);
        }
    }

    void delete(String path) throws TxVaultException {
        ObjectRecord object = requireObject(path);
        if (object.objectId() == ROOT_OBJECT_ID) {
            throw new TxVaultException("Cannot delete TxVault root.");
        }
        deleteObjectRecursive(object.objectId());
        touch();
    }

    void rename(String path, String newName) throws TxVaultException {
        ObjectRecord object = requireObject(path);
        if (object.objectId() == ROOT_OBJECT_ID) {
            throw new TxVaultException("Cannot rename TxVault root.");
        }
        String safeName = normalizeName(newName);
        ObjectRecord collision = childByName(object.parentObjectId(), safeName);
        if (collision != null && collision.objectId() != object.objectId()) {
            throw new TxVaultException("TxVault entry already exists.");
        }
        objects.put(object.objectId(), object.withName(safeName, System.currentTimeMillis()));
        touch();
    }

    void updateAttributes(String path, long modifiedTimeMillis, int attributes) throws TxVaultException {
        ObjectRecord object = requireObject(path);
        objects.put(object.objectId(), object.withAttributes(modifiedTimeMillis, attributes));
        touch();
    }

    void move(String path, String targetParentPath, String newName) throws TxVaultException {
        ObjectRecord object = requireObject(path);
        if (object.objectId() == ROOT_OBJECT_ID) {
            throw new TxVaultException("Cannot move TxVault root.");
        }
        long targetParentId = requireDirectory(targetParentPath);
        if (object.directory() && isDescendantOf(targetParentId, object.objectId())) {
            throw new TxVaultException("Cannot move a TxVault directory into itself.");
        }
        String safeName = newName == null || newName.isBlank() ? object.name() : normalizeName(newName);
        ObjectRecord collision = childByName(targetParentId, safeName);
        if (collision != null && collision.objectId() != object.objectId()) {
            throw new TxVaultException("TxVault entry already exists.");
        }
        objects.put(object.objectId(), object.withParentAndName(targetParentId, safeName, System.currentTimeMillis()));
        touch();
    }

    String pathOf(long objectId) throws TxVaultFormatException {
        ObjectRecord object = objects.get(objectId);
        if (object == null) {
            throw new TxVaultFormatException("Missing TxVault object.");
        }
        if (object.objectId() == ROOT_OBJECT_ID) {
            return "/";
        }

        List<String> names = new ArrayList<>();
        ObjectRecord current = object;
        while (current.objectId() != ROOT_OBJECT_ID) {
            names.add(current.name());
            current = objects.get(current.parentObjectId());
            if (current == null) {
                throw new TxVaultFormatException("Broken TxVault parent chain.");
            }
        }

        StringBuilder builder = new StringBuilder();
        for (int i = names.size() - 1; i >= 0; i--) {
            builder.append('/').append(names.get(i));
        }
        return builder.toString();
    }

    List<ExtentRecord> extentsFor(ObjectRecord object) throws TxVaultFormatException {
        List<ExtentRecord> result = new ArrayList<>();
        for (Long extentId : object.extentRefs()) {
            ExtentRecord extent = extents.get(extentId);
            if (extent == null) {
                throw new TxVaultFormatException("Missing TxVault extent.");
            }
            result.add(extent);
        }
        result.sort(Comparator.comparingLong(ExtentRecord::fileOffset));
        return result;
    }

    void validateBasic() throws TxVaultFormatException {
        ObjectRecord root = objects.get(ROOT_OBJECT_ID);
        if (root == null || root.objectType() != TYPE_DIRECTORY || root.parentObjectId() != 0L) {
            throw new TxVaultFormatException("Invalid TxVault root object.");
        }
        Set<Long> seenExtents = new HashSet<>();
        for (ObjectRecord object : objects.values()) {
            if (object.objectId() != ROOT_OBJECT_ID && !objects.containsKey(object.parentObjectId())) {
                throw new TxVaultFormatException("Missing TxVault parent object.");
            }
            for (Long extentId : object.extentRefs()) {
                if (!seenExtents.add(extentId)) {
                    throw new TxVaultFormatException("Duplicate TxVault extent reference.");
                }
                if (!extents.containsKey(extentId)) {
                    throw new TxVaultFormatException("Missing TxVault extent reference.");
                }
            }
        }
    }

    private void deleteObjectRecursive(long objectId) {
        List<Long> children = objects.values().stream()
            .filter(object -> object.parentObjectId() == objectId)
            .map(ObjectRecord::objectId)
            .toList();
        for (Long child : children) {
            deleteObjectRecursive(child);
        }
        ObjectRecord object = objects.remove(objectId);
        if (object != null && object.objectType() == TYPE_FILE) {
            removeFileExtents(object);
        }
    }

    private void removeFileExtents(ObjectRecord object) {
        for (Long extentId : object.extentRefs()) {
            ExtentRecord extent = extents.remove(extentId);
            if (extent != null) {
                addFreeExtent(extent.recordOffset(), extent.recordLength(), generation, FREE_REASON_DATA);
            }
        }
    }

    private ObjectRecord childByName(long parentId, String name) {
        return objects.values().stream()
            .filter(object -> object.parentObjectId() == parentId && Objects.equals(object.name(), name))
            .findFirst()
            .orElse(null);
    }

    private boolean isDescendantOf(long possibleDescendantId, long ancestorId) {
        long currentId = possibleDescendantId;
        while (currentId != 0L) {
            if (currentId == ancestorId) {
                return true;
            }
            ObjectRecord current = objects.get(currentId);
            if (current == null) {
                return false;
            }
            currentId = current.parentObjectId();
        }
        return false;
    }

    private void touch() {
        modifiedTimeMillis = System.currentTimeMillis();
    }

    // End offset of a free extent, clamped to Long.MAX_VALUE on overflow.
    private static long saturatedEnd(FreeExtentRecord free) {
        long end = free.offset() + free.length();
        return end < free.offset() ? Long.MAX_VALUE : end;
    }

    static String normalizePath(String path) throws TxVaultFormatException {
        if (path == null || path.isBlank() || "/".equals(path)) {
            return "/";
        }
        String normalized = path.replace('\\', '/').trim();
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if ("/".equals(normalized)) {
            return normalized;
        }
        for (String part : normalized.substring(1).split("/")) {
            normalizeName(part);
        }
        return normalized;
    }

    static String normalizeName(String name) throws TxVaultFormatException {
        String safe = name == null ? "" : name.trim();
        if (safe.isBlank() || ".".equals(safe) || "..".equals(safe)
            || safe.indexOf('/') >= 0
            || safe.indexOf('\\') >= 0
            || safe.indexOf('\u0000') >= 0) {
            throw new TxVaultFormatException("Invalid TxVault item name.");
        }
        return safe;
    }

    record ObjectRecord(
        long objectId,
        long parentObjectId,
        int objectType,
        String name,
        long size,
        long createdTimeMillis,
        long modifiedTimeMillis,
        long accessedTimeMillis,
        int attributes,
        long contentGeneration,
        List<Long> extentRefs
    ) {
        ObjectRecord {
            name = name == null ? "" : name;
            attributes = TxVaultAttributeFlags.normalize(attributes);
            extentRefs = extentRefs == null ? List.of() : List.copyOf(extentRefs);
        }

        static ObjectRecord parse(TxVaultBinary.Reader reader) throws TxVaultFormatException {
            long objectId = reader.u64();
            long parentId = reader.u64();
            int type = reader.u8();
            String name = reader.stringU16();
            long size = reader.u64();
            long created = reader.i64();
            long modified = reader.i64();
            long accessed = reader.i64();
            int attributes = Math.toIntExact(reader.u32());
            long contentGeneration = reader.u64();
            long extentCount = reader.u32();
            List<Long> extentRefs = new ArrayList<>();
            for (long i = 0; i < extentCount; i++) {
                extentRefs.add(reader.u64());
            }
            return new ObjectRecord(
                objectId,
                parentId,
                type,
                name,
                size,
                created,
                modified,
                accessed,
                attributes,
                contentGeneration,
                extentRefs
            );
        }

        void write(TxVaultBinary.Writer writer) {
            writer.u64(objectId);
            writer.u64(parentObjectId);
            writer.u8(objectType);
            writer.stringU16(name);
            writer.u64(size);
            writer.i64(createdTimeMillis);
            writer.i64(modifiedTimeMillis);
            writer.i64(accessedTimeMillis);
            writer.u32(attributes);
            writer.u64(contentGeneration);
            writer.u32(extentRefs.size());
            extentRefs.forEach(writer::u64);
        }

        boolean directory() {
            return objectType == TYPE_DIRECTORY;
        }

        boolean file() {
            return objectType == TYPE_FILE;
        }

        TxVaultEntry toEntry(String path) {
            return new TxVaultEntry(
                path,
                objectId == ROOT_OBJECT_ID ? "" : name,
                directory(),
                size,
                Instant.ofEpochMilli(createdTimeMillis),
                Instant.ofEpochMilli(modifiedTimeMillis),
                Instant.ofEpochMilli(accessedTimeMillis),
                attributes
            );
        }

        ObjectRecord withContent(List<Long> extentIds, long size, long contentGeneration, long modifiedTimeMillis) {
            return new ObjectRecord(
                objectId,
                parentObjectId,
                objectType,
                name,
                size,
                createdTimeMillis,
                modifiedTimeMillis,
                modifiedTimeMillis,
                attributes,
                contentGeneration,
                extentIds
            );
        }

        ObjectRecord withName(String newName, long modifiedTimeMillis) {
            return new ObjectRecord(
                objectId,
                parentObjectId,
                objectType,
                newName,
                size,
                createdTimeMillis,
                modifiedTimeMillis,
                accessedTimeMillis,
                attributes,
                contentGeneration,
                extentRefs
            );
        }

        ObjectRecord withParentAndName(long newParentObjectId, String newName, long modifiedTimeMillis) {
            return new ObjectRecord(
                objectId,
                newParentObjectId,
                objectType,
                newName,
                size,
                createdTimeMillis,
                modifiedTimeMillis,
                accessedTimeMillis,
                attributes,
                contentGeneration,
                extentRefs
            );
        }

        ObjectRecord withAttributes(long newModifiedTimeMillis, int newAttributes) {
            return new ObjectRecord(
                objectId,
                parentObjectId,
                objectType,
                name,
                size,
                createdTimeMillis,
                newModifiedTimeMillis,
                accessedTimeMillis,
                newAttributes,
                contentGeneration,
                extentRefs
            );
        }

        ObjectRecord withExtentRefs(List<Long> newExtentRefs) {
            return new ObjectRecord(
                objectId,
                parentObjectId,
                objectType,
                name,
                size,
                createdTimeMillis,
                modifiedTimeMillis,
                accessedTimeMillis,
                attributes,
                contentGeneration,
                newExtentRefs
            );
        }
    }

    record ExtentRecord(
        long extentId,
        long objectId,
        long fileOffset,
        int plaintextLength,
        long recordOffset,
        long recordLength,
        long chunkIndex,
        long contentGeneration
    ) {
        static ExtentRecord parse(TxVaultBinary.Reader reader) throws TxVaultFormatException {
            return new ExtentRecord(
                reader.u64(),
                reader.u64(),
                reader.u64(),
                Math.toIntExact(reader.u32()),
                reader.u64(),
                reader.u64(),
                reader.u64(),
                reader.u64()
            );
        }

        void write(TxVaultBinary.Writer writer) {
            writer.u64(extentId);
            writer.u64(objectId);
            writer.u64(fileOffset);
            writer.u32(plaintextLength);
            writer.u64(recordOffset);
            writer.u64(recordLength);
            writer.u64(chunkIndex);
            writer.u64(contentGeneration);
        }
    }

    record FreeExtentRecord(
        long offset,
        long length,
        long generation,
        int reason
    ) {
        static FreeExtentRecord parse(TxVaultBinary.Reader reader) throws TxVaultFormatException {
            return new FreeExtentRecord(
                reader.u64(),
                reader.u64(),
                reader.u64(),
                reader.u8()
            );
        }

        void write(TxVaultBinary.Writer writer) {
            writer.u64(offset);
            writer.u64(length);
            writer.u64(generation);
            writer.u8(reason);
        }
    }
}
