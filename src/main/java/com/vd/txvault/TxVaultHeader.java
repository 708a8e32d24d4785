/*
 * Builds, serializes, parses and authenticates the fixed-size vault header, and wraps the master
 * key inside it. create and rewrap draw fresh salts and a nonce, turn credentials into unlock
 * material, derive a wrap key from it with HKDF, and AES-GCM encrypt the master key. serialize
 * writes the fields, zero-pads them and puts an HMAC-SHA256 tag, keyed from the same unlock
 * material, in the last 32 bytes. parseAndOpen runs the steps in reverse: format checks, unlock
 * material, tag check, then unwrap. Fields are final and each update returns a new header with
 * headerGeneration one higher.
 */
package com.vd.txvault;

import java.util.UUID;

final class TxVaultHeader {
    /**
     * Every serialized header is exactly this many bytes; the last AUTH_TAG_BYTES hold the tag, so
     * the fields may use at most 4096 - 32 = 4064 bytes.
     */
    static final int COPY_SIZE = 4096;
    static final int AUTH_TAG_BYTES = 32;
    static final int MAJOR_VERSION = 1;
    static final int MINOR_VERSION = 0;
    static final int KDF_ARGON2ID = 1;
    static final byte[] MAGIC = {
            (byte) 'T', (byte) 'X', (byte) 'V', (byte) 'A', (byte) 'U', (byte) 'L', (byte) 'T', 0
    };

    /**
     * Starts at 1 in create and goes up by one in nextGeneration, rewrap and withSizeMode.
     */
    final long headerGeneration;
    final UUID vaultUuid;
    final TxVaultSecurityMode securityMode;
    final TxVaultSizeMode sizeMode;
    final long flags;
    final TxVaultKdfParameters kdfParameters;
    final byte[] passwordSalt;
    final byte[] keyfileSalt;
    final byte[] keyWrapNonce;
    final byte[] wrappedMasterKey;
    /**
     * Active and previous metadata pointers: nextGeneration moves the active triple into the
     * previous slots, so the header always points at the newest metadata and the one before it.
     */
    final long activeMetadataOffset;
    final long activeMetadataLength;
    final long activeMetadataGeneration;
    final long previousMetadataOffset;
    final long previousMetadataLength;
    final long previousMetadataGeneration;
    final long fixedOuterSize;

    private TxVaultHeader(
            long headerGeneration,
            UUID vaultUuid,
            TxVaultSecurityMode securityMode,
            TxVaultSizeMode sizeMode,
            long flags,
            TxVaultKdfParameters kdfParameters,
            byte[] passwordSalt,
            byte[] keyfileSalt,
            byte[] keyWrapNonce,
            byte[] wrappedMasterKey,
            long activeMetadataOffset,
            long activeMetadataLength,
            long activeMetadataGeneration,
            long previousMetadataOffset,
            long previousMetadataLength,
            long previousMetadataGeneration,
            long fixedOuterSize) {
        this.headerGeneration = headerGeneration;
        this.vaultUuid = vaultUuid;
        this.securityMode = securityMode;
        this.sizeMode = sizeMode;
        this.flags = flags;
        this.kdfParameters = kdfParameters;
        // Null arrays become empty arrays, and non-null ones are copied, so later changes to the
        // caller's array do not reach the header.
        this.passwordSalt = passwordSalt == null ? new byte[0] : java.util.Arrays.copyOf(passwordSalt, passwordSalt.length);
        this.keyfileSalt = keyfileSalt == null ? new byte[0] : java.util.Arrays.copyOf(keyfileSalt, keyfileSalt.length);
        this.keyWrapNonce = keyWrapNonce == null ? new byte[0] : java.util.Arrays.copyOf(keyWrapNonce, keyWrapNonce.length);
        this.wrappedMasterKey = wrappedMasterKey == null ? new byte[0] : java.util.Arrays.copyOf(wrappedMasterKey, wrappedMasterKey.length);
        this.activeMetadataOffset = activeMetadataOffset;
        this.activeMetadataLength = activeMetadataLength;
        this.activeMetadataGeneration = activeMetadataGeneration;
        this.previousMetadataOffset = previousMetadataOffset;
        this.previousMetadataLength = previousMetadataLength;
        this.previousMetadataGeneration = previousMetadataGeneration;
        this.fixedOuterSize = fixedOuterSize;
    }

    /**
     * Creates a first-generation header: generation 1, flags 0, active metadata generation 1, and
     * all previous-metadata fields 0. The returned unlock material is needed to serialize this
     * header and is not zeroed here; the caller owns it.
     */
    static Created create(
            UUID vaultUuid,
            TxVaultSecurityMode securityMode,
            TxVaultSizeMode sizeMode,
            TxVaultKdfParameters kdfParameters,
            TxVaultCredentials credentials,
            byte[] masterKey,
            long metadataOffset,
            long metadataLength,
            long fixedOuterSize) throws TxVaultException {
        byte[] passwordSalt = TxVaultCrypto.randomBytes(TxVaultCrypto.SALT_BYTES);
        // Only SUPER_SECURE gets a keyfile salt; BASIC gets an empty array, which parse requires,
        // because it rejects a BASIC header that has a keyfile salt.
        byte[] keyfileSalt = securityMode == TxVaultSecurityMode.SUPER_SECURE
                ? TxVaultCrypto.randomBytes(TxVaultCrypto.SALT_BYTES)
                : new byte[0];
        byte[] unlockMaterial = TxVaultCrypto.unlockMaterial(
                securityMode,
                credentials,
                passwordSalt,
                keyfileSalt,
                kdfParameters,
                vaultUuid);
        byte[] keyWrapNonce = TxVaultCrypto.randomBytes(TxVaultCrypto.GCM_NONCE_BYTES);
        // The wrap key is zeroed in the finally block even if encryption throws, so it never
        // outlives this call.
        byte[] wrapKey = wrapKey(unlockMaterial, vaultUuid);
        byte[] wrappedMasterKey;
        try {
            wrappedMasterKey = TxVaultCrypto.encryptAesGcm(
                    wrapKey,
                    keyWrapNonce,
                    keyWrapAssociatedData(vaultUuid, securityMode),
                    masterKey);
        } finally {
            java.util.Arrays.fill(wrapKey, (byte) 0);
        }

        TxVaultHeader header = new TxVaultHeader(
                1L,
                vaultUuid,
                securityMode,
                sizeMode,
                0L,
                kdfParameters,
                passwordSalt,
                keyfileSalt,
                keyWrapNonce,
                wrappedMasterKey,
                metadataOffset,
                metadataLength,
                1L,
                0L,
                0L,
                0L,
                fixedOuterSize);
        return new Created(header, unlockMaterial);
    }

    /**
     * Rotates the metadata pointers while keeping all key material. For example, if active is
     * (offset 8192, length 500, generation 5) and the call passes (12288, 600, 6), the result has
     * active (12288, 600, 6), previous (8192, 500, 5), and headerGeneration one higher. The salts
     * and wrapped key are reused, so the existing unlock material still serializes the new header
     * correctly.
     */
    TxVaultHeader nextGeneration(
            long metadataOffset,
            long metadataLength,
            long metadataGeneration) {
        return new TxVaultHeader(
                headerGeneration + 1,
                vaultUuid,
                securityMode,
                sizeMode,
                flags,
                kdfParameters,
                passwordSalt,
                keyfileSalt,
                keyWrapNonce,
                wrappedMasterKey,
                metadataOffset,
                metadataLength,
                metadataGeneration,
                activeMetadataOffset,
                activeMetadataLength,
                activeMetadataGeneration,
                fixedOuterSize);
    }

    /**
     * Re-wraps the same master key under new credentials with fresh salts and a fresh nonce, so
     * data encrypted under the master key stays readable. A null mode becomes BASIC and null KDF
     * parameters keep the current ones. The header must then be serialized with the returned
     * unlock material, because the old material no longer matches the new salts and tag.
     */
    Created rewrap(
            TxVaultSecurityMode newSecurityMode,
            TxVaultCredentials newCredentials,
            TxVaultKdfParameters newKdfParameters,
            byte[] masterKey) throws TxVaultException {
        TxVaultSecurityMode safeSecurityMode = newSecurityMode == null
                ? TxVaultSecurityMode.BASIC
                : newSecurityMode;
        TxVaultKdfParameters safeKdfParameters = newKdfParameters == null
                ? kdfParameters
                : newKdfParameters;
        byte[] passwordSalt = TxVaultCrypto.randomBytes(TxVaultCrypto.SALT_BYTES);
        byte[] keyfileSalt = safeSecurityMode == TxVaultSecurityMode.SUPER_SECURE
                ? TxVaultCrypto.randomBytes(TxVaultCrypto.SALT_BYTES)
                : new byte[0];
        byte[] unlockMaterial = TxVaultCrypto.unlockMaterial(
                safeSecurityMode,
                newCredentials,
                passwordSalt,
                keyfileSalt,
                safeKdfParameters,
                vaultUuid);
        byte[] keyWrapNonce = TxVaultCrypto.randomBytes(TxVaultCrypto.GCM_NONCE_BYTES);
        byte[] wrapKey = wrapKey(unlockMaterial, vaultUuid);
        byte[] wrappedMasterKey;
        try {
            wrappedMasterKey = TxVaultCrypto.encryptAesGcm(
                    wrapKey,
                    keyWrapNonce,
                    keyWrapAssociatedData(vaultUuid, safeSecurityMode),
                    masterKey);
        } finally {
            java.util.Arrays.fill(wrapKey, (byte) 0);
        }

        TxVaultHeader header = new TxVaultHeader(
                headerGeneration + 1L,
                vaultUuid,
                safeSecurityMode,
                sizeMode,
                flags,
                safeKdfParameters,
                passwordSalt,
                keyfileSalt,
                keyWrapNonce,
                wrappedMasterKey,
                activeMetadataOffset,
                activeMetadataLength,
                activeMetadataGeneration,
                previousMetadataOffset,
                previousMetadataLength,
                previousMetadataGeneration,
                fixedOuterSize);
        return new Created(header, unlockMaterial);
    }

    /**
     * A null mode becomes VARIABLE. The outer size is kept, and clamped to at least 0, only for
     * FIXED; for example (VARIABLE, 1000) stores 0 and (FIXED, -5) stores 0.
     */
    TxVaultHeader withSizeMode(TxVaultSizeMode newSizeMode, long newFixedOuterSize) {
        TxVaultSizeMode safeSizeMode = newSizeMode == null ? TxVaultSizeMode.VARIABLE : newSizeMode;
        long safeFixedOuterSize = safeSizeMode == TxVaultSizeMode.FIXED
                ? Math.max(0L, newFixedOuterSize)
                : 0L;
        return new TxVaultHeader(
                headerGeneration + 1L,
                vaultUuid,
                securityMode,
                safeSizeMode,
                flags,
                kdfParameters,
                passwordSalt,
                keyfileSalt,
                keyWrapNonce,
                wrappedMasterKey,
                activeMetadataOffset,
                activeMetadataLength,
                activeMetadataGeneration,
                previousMetadataOffset,
                previousMetadataLength,
                previousMetadataGeneration,
                safeFixedOuterSize);
    }

    /**
     * The unlock material must be the one this header's salts and KDF parameters produce, or
     * parseAndOpen will reject the tag.
     */
    byte[] serialize(byte[] unlockMaterial) throws TxVaultAuthenticationException {
        byte[] header = serializeWithoutAuth();
        byte[] authKey = headerAuthKey(unlockMaterial, vaultUuid);
        byte[] tag;
        try {
            // The tag covers all of the first 4064 bytes, including the zero padding after the
            // fields, so any change to the padding also fails verification.
            tag = TxVaultCrypto.hmacSha256(authKey, java.util.Arrays.copyOf(header, COPY_SIZE - AUTH_TAG_BYTES));
        } finally {
            java.util.Arrays.fill(authKey, (byte) 0);
        }
        System.arraycopy(tag, 0, header, COPY_SIZE - AUTH_TAG_BYTES, AUTH_TAG_BYTES);
        return header;
    }

    /**
     * Format checks run first, so malformed input fails before the costly KDF. The tag is then
     * checked before any unwrap is tried, so wrong credentials usually surface as
     * TxVaultAuthenticationException at the tag check. On success the caller receives and owns
     * both the master key and the unlock material.
     */
    static Opened parseAndOpen(byte[] data, TxVaultCredentials credentials)
            throws TxVaultException {
        Parsed parsed = parse(data);
        byte[] unlockMaterial = TxVaultCrypto.unlockMaterial(
                parsed.header.securityMode,
                credentials,
                parsed.header.passwordSalt,
                parsed.header.keyfileSalt,
                parsed.header.kdfParameters,
                parsed.header.vaultUuid);
        // Tells the outer finally whether the unlock material was handed to the caller; on every
        // failure path it is zeroed instead.
        boolean success = false;
        try {
            byte[] headerAuthKey = headerAuthKey(unlockMaterial, parsed.header.vaultUuid);
            byte[] expectedTag = null;
            try {
                expectedTag = TxVaultCrypto.hmacSha256(
                        headerAuthKey,
                        java.util.Arrays.copyOf(parsed.serializedWithoutAuth, COPY_SIZE - AUTH_TAG_BYTES));
                // Uses a constant-time comparison, so the time taken does not depend on how many
                // leading tag bytes match.
                if (!TxVaultCrypto.constantTimeEquals(expectedTag, parsed.authTag)) {
                    throw new TxVaultAuthenticationException();
                }
            } finally {
                java.util.Arrays.fill(headerAuthKey, (byte) 0);
                if (expectedTag != null) {
                    java.util.Arrays.fill(expectedTag, (byte) 0);
                }
            }
            // Unwrapping happens only after the tag check has passed.
            byte[] wrapKey = wrapKey(unlockMaterial, parsed.header.vaultUuid);
            byte[] masterKey;
            try {
                masterKey = TxVaultCrypto.decryptAesGcm(
                        wrapKey,
                        parsed.header.keyWrapNonce,
                        keyWrapAssociatedData(parsed.header.vaultUuid, parsed.header.securityMode),
                        parsed.header.wrappedMasterKey);
            } finally {
                java.util.Arrays.fill(wrapKey, (byte) 0);
            }
            success = true;
            return new Opened(parsed.header, masterKey, unlockMaterial);
        } finally {
            if (!success) {
                java.util.Arrays.fill(unlockMaterial, (byte) 0);
            }
        }
    }

    /**
     * Parses without credentials and without checking the tag, so the returned values are
     * unauthenticated.
     */
    static TxVaultHeaderInfo probe(byte[] data) throws TxVaultFormatException {
        TxVaultHeader header = parse(data).header();
        return new TxVaultHeaderInfo(
                header.headerGeneration,
                header.vaultUuid,
                header.securityMode,
                header.sizeMode,
                header.fixedOuterSize);
    }

    /**
     * Reads fields in exactly the order serializeWithoutAuth writes them, so any layout change
     * must be made in both methods.
     */
    private static Parsed parse(byte[] data) throws TxVaultFormatException {
        // A null array or any length other than 4096 is rejected before reading.
        if (data == null || data.length != COPY_SIZE) {
            throw new TxVaultFormatException("Invalid TxVault header length.");
        }
        TxVaultBinary.Reader reader = new TxVaultBinary.Reader(data);
        byte[] magic = reader.bytes(MAGIC.length);
        if (!java.util.Arrays.equals(MAGIC, magic)) {
            throw new TxVaultFormatException("Invalid TxVault magic.");
        }
        int major = reader.u16();
        int minor = reader.u16();
        if (major != MAJOR_VERSION || minor != MINOR_VERSION) {
            throw new TxVaultFormatException("Unsupported TxVault version.");
        }
        long headerSize = reader.u32();
        if (headerSize != COPY_SIZE) {
            throw new TxVaultFormatException("Unsupported TxVault header size.");
        }
        long headerGeneration = reader.u64();
        UUID vaultUuid = new UUID(reader.u64(), reader.u64());
        TxVaultSecurityMode securityMode = TxVaultSecurityMode.fromCode(reader.u8());
        TxVaultSizeMode sizeMode = TxVaultSizeMode.fromCode(reader.u8());
        long flags = reader.u64();
        // This 32-bit field is read and discarded; serializeWithoutAuth writes 65536 here, and
        // parse never checks it.
        reader.u32();
        int kdfType = reader.u16();
        if (kdfType != KDF_ARGON2ID) {
            throw new TxVaultFormatException("Unsupported TxVault KDF.");
        }
        // Values above Integer.MAX_VALUE make toIntExact throw ArithmeticException. Values below
        // the minimums make the record throw IllegalArgumentException. Neither is a
        // TxVaultFormatException.
        TxVaultKdfParameters kdfParameters = new TxVaultKdfParameters(
                Math.toIntExact(reader.u32()),
                Math.toIntExact(reader.u32()),
                Math.toIntExact(reader.u32()));
        byte[] passwordSalt = reader.bytesU16();
        byte[] keyfileSalt = reader.bytesU16();
        byte[] keyWrapNonce = reader.bytesU16();
        byte[] wrappedMasterKey = reader.bytesU16();
        long activeMetadataOffset = reader.u64();
        long activeMetadataLength = reader.u64();
        long activeMetadataGeneration = reader.u64();
        long previousMetadataOffset = reader.u64();
        long previousMetadataLength = reader.u64();
        long previousMetadataGeneration = reader.u64();
        long fixedOuterSize = reader.u64();
        // The password salt and wrapped key must be non-empty, and the nonce must be exactly the
        // GCM nonce length.
        if (passwordSalt.length == 0
                || keyWrapNonce.length != TxVaultCrypto.GCM_NONCE_BYTES
                || wrappedMasterKey.length == 0) {
            throw new TxVaultFormatException("Invalid TxVault header crypto fields.");
        }
        // Keyfile salt presence must match the mode: required for SUPER_SECURE and forbidden for
        // BASIC.
        if (securityMode == TxVaultSecurityMode.SUPER_SECURE && keyfileSalt.length == 0) {
            throw new TxVaultFormatException("Invalid TxVault keyfile salt.");
        }
        if (securityMode == TxVaultSecurityMode.BASIC && keyfileSalt.length != 0) {
            throw new TxVaultFormatException("Unexpected TxVault keyfile salt.");
        }
        // The tag is taken from the last 32 bytes. The copy has those bytes zeroed so that it
        // matches the buffer serialize hashed.
        byte[] authTag = java.util.Arrays.copyOfRange(data, COPY_SIZE - AUTH_TAG_BYTES, COPY_SIZE);
        byte[] serializedWithoutAuth = java.util.Arrays.copyOf(data, COPY_SIZE);
        java.util.Arrays.fill(
                serializedWithoutAuth,
                COPY_SIZE - AUTH_TAG_BYTES,
                COPY_SIZE,
                (byte) 0);
        TxVaultHeader header = new TxVaultHeader(
                headerGeneration,
                vaultUuid,
                securityMode,
                sizeMode,
                flags,
                kdfParameters,
                passwordSalt,
                keyfileSalt,
                keyWrapNonce,
                wrappedMasterKey,
                activeMetadataOffset,
                activeMetadataLength,
                activeMetadataGeneration,
                previousMetadataOffset,
                previousMetadataLength,
                previousMetadataGeneration,
                fixedOuterSize);
        return new Parsed(header, serializedWithoutAuth, authTag);
    }

    /**
     * Writes the fields into a zeroed 4096-byte buffer and leaves the tag area empty. It throws
     * IllegalStateException if the fields need more than 4064 bytes, for example when salts or the
     * wrapped key are very long.
     */
    private byte[] serializeWithoutAuth() {
        TxVaultBinary.Writer writer = new TxVaultBinary.Writer();
        writer.bytes(MAGIC);
        writer.u16(MAJOR_VERSION);
        writer.u16(MINOR_VERSION);
        writer.u32(COPY_SIZE);
        writer.u64(headerGeneration);
        writer.u64(vaultUuid.getMostSignificantBits());
        writer.u64(vaultUuid.getLeastSignificantBits());
        writer.u8(securityMode.code());
        writer.u8(sizeMode.code());
        writer.u64(flags);
        writer.u32(65536);
        writer.u16(KDF_ARGON2ID);
        writer.u32(kdfParameters.memoryKiB());
        writer.u32(kdfParameters.iterations());
        writer.u32(kdfParameters.parallelism());
        writer.bytesU16(passwordSalt);
        writer.bytesU16(keyfileSalt);
        writer.bytesU16(keyWrapNonce);
        writer.bytesU16(wrappedMasterKey);
        writer.u64(activeMetadataOffset);
        writer.u64(activeMetadataLength);
        writer.u64(activeMetadataGeneration);
        writer.u64(previousMetadataOffset);
        writer.u64(previousMetadataLength);
        writer.u64(previousMetadataGeneration);
        writer.u64(fixedOuterSize);
        byte[] used = writer.toByteArray();
        if (used.length > COPY_SIZE - AUTH_TAG_BYTES) {
            throw new IllegalStateException("TxVault header exceeded fixed header size.");
        }
        byte[] header = new byte[COPY_SIZE];
        System.arraycopy(used, 0, header, 0, used.length);
        return header;
    }

    /**
     * HKDF with the vault UUID as salt and its own info string. Its output differs from
     * headerAuthKey's, so the wrap key and the header MAC key are never the same.
     */
    private static byte[] wrapKey(byte[] unlockMaterial, UUID vaultUuid) {
        return TxVaultCrypto.hkdf(
                unlockMaterial,
                TxVaultCrypto.uuidBytes(vaultUuid),
                "txvault-v1-master-wrap",
                TxVaultCrypto.KEY_BYTES);
    }

    private static byte[] headerAuthKey(byte[] unlockMaterial, UUID vaultUuid) {
        return TxVaultCrypto.hkdf(
                unlockMaterial,
                TxVaultCrypto.uuidBytes(vaultUuid),
                "txvault-v1-header-auth",
                TxVaultCrypto.KEY_BYTES);
    }

    /**
     * Uses the enum constant name, so renaming a security mode changes the associated data and
     * stops existing headers from unwrapping.
     */
    private static byte[] keyWrapAssociatedData(UUID vaultUuid, TxVaultSecurityMode securityMode) {
        return ("txvault-v1-master-key:" + vaultUuid + ":" + securityMode.name())
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Keeps the zero-tagged copy and the stored tag next to the header, so parseAndOpen can check
     * the tag after deriving keys.
     */
    private record Parsed(TxVaultHeader header, byte[] serializedWithoutAuth, byte[] authTag) {}

    /**
     * The unlock material is returned unzeroed and becomes the caller's to use and wipe.
     */
    record Created(TxVaultHeader header, byte[] unlockMaterial) {}

    /**
     * Holds the master key and unlock material handed over on success; the caller owns both and is
     * responsible for wiping them.
     */
    record Opened(TxVaultHeader header, byte[] masterKey, byte[] unlockMaterial) {}
}
