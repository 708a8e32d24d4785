/*
 * Supplies the container's cryptographic building blocks: random bytes, key derivation, HMAC and
 * two authenticated ciphers. unlockMaterial chains the derivations. It stretches the password with
 * Argon2id, hashes the keyfile in super-secure mode, and feeds both together with the vault UUID
 * into HKDF-SHA256 to produce a 32-byte key. The AES-GCM and XChaCha20-Poly1305 helpers wrap the
 * JCE and Tink ciphers and map decryption failures to the generic authentication exception.
 * unlockMaterial zeroes each intermediate secret array before it returns.
 */
package com.vd.txvault;

import com.google.crypto.tink.subtle.XChaCha20Poly1305;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.crypto.params.HKDFParameters;

final class TxVaultCrypto {
    static final int KEY_BYTES = 32;
    static final int GCM_TAG_BYTES = 16;
    static final int GCM_NONCE_BYTES = 12;
    static final int XCHACHA20_POLY1305_NONCE_BYTES = 24;
    static final int XCHACHA20_POLY1305_TAG_BYTES = 16;
    static final int SALT_BYTES = 32;
    static final int KEYFILE_BYTES = 32;
    /**
     * One shared generator serves randomBytes and generatedKeyfile.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private TxVaultCrypto() {}

    static byte[] randomBytes(int length) {
        byte[] value = new byte[length];
        RANDOM.nextBytes(value);
        return value;
    }

    static byte[] generatedKeyfile() {
        return randomBytes(KEYFILE_BYTES);
    }

    /**
     * The Argon2id output is fixed at KEY_BYTES (32) bytes. Memory, iterations and parallelism
     * come from the parameters record, and a null password is hashed as empty.
     */
    static byte[] derivePasswordMaterial(char[] password, byte[] salt, TxVaultKdfParameters parameters) {
        Argon2Parameters kdf = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withSalt(salt)
            .withMemoryAsKB(parameters.memoryKiB())
            .withIterations(parameters.iterations())
            .withParallelism(parameters.parallelism())
            .build();
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(kdf);
        byte[] result = new byte[KEY_BYTES];
        char[] safePassword = password == null ? new char[0] : password;
        generator.generateBytes(safePassword, result);
        return result;
    }

    static byte[] keyfileMaterial(byte[] keyfile, byte[] salt) throws TxVaultAuthenticationException {
        // A missing or empty keyfile raises the same generic authentication failure as a wrong
        // password.
        if (keyfile == null || keyfile.length == 0) {
            throw new TxVaultAuthenticationException();
        }
        try {
            // The salt is hashed before the keyfile, so the result is SHA-256(salt || keyfile),
            // always 32 bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(keyfile);
            return digest.digest();
        } catch (GeneralSecurityException exception) {
            throw new TxVaultAuthenticationException(exception);
        }
    }

    static byte[] unlockMaterial(
        TxVaultSecurityMode securityMode,
        TxVaultCredentials credentials,
        byte[] passwordSalt,
        byte[] keyfileSalt,
        TxVaultKdfParameters parameters,
        UUID vaultUuid
    )
        throws TxVaultAuthenticationException {
        char[] password = credentials == null ? new char[0] : credentials.passwordCopy();
        byte[] keyfile = credentials == null ? null : credentials.keyfileCopy();
        byte[] passwordMaterial = null;
        byte[] keyfileMaterial = null;
        byte[] input = null;
        try {
            passwordMaterial = derivePasswordMaterial(password, passwordSalt, parameters);
            // Only SUPER_SECURE mixes in the keyfile; other modes ignore any keyfile in the
            // credentials. The HKDF input is 32 + 32 + 16 = 80 bytes with a keyfile, or 32 + 16 =
            // 48 bytes without one.
            if (securityMode == TxVaultSecurityMode.SUPER_SECURE) {
                keyfileMaterial = keyfileMaterial(keyfile, keyfileSalt);
                input = TxVaultBinary.concat(passwordMaterial, keyfileMaterial, uuidBytes(vaultUuid));
            } else {
                input = TxVaultBinary.concat(passwordMaterial, uuidBytes(vaultUuid));
            }
            // The password salt also serves as the HKDF salt, and the fixed info label binds the
            // 32-byte output to this unlock derivation.
            return hkdf(input, passwordSalt, "txvault-v1-unlock", KEY_BYTES);
        } finally {
            // Each copy made above is wiped whether derivation succeeds or throws; the returned
            // key is not wiped here and belongs to the caller.
            Arrays.fill(password, '\0');
            if (keyfile != null) {
                Arrays.fill(keyfile, (byte) 0);
            }
            if (passwordMaterial != null) {
                Arrays.fill(passwordMaterial, (byte) 0);
            }
            if (keyfileMaterial != null) {
                Arrays.fill(keyfileMaterial, (byte) 0);
            }
            if (input != null) {
                Arrays.fill(input, (byte) 0);
            }
        }
    }

    static byte[] hkdf(byte[] keyMaterial, byte[] salt, String info, int outputBytes) {
        HKDFBytesGenerator generator = new HKDFBytesGenerator(new SHA256Digest());
        generator.init(new HKDFParameters(keyMaterial, salt, info.getBytes(StandardCharsets.UTF_8)));
        byte[] output = new byte[outputBytes];
        generator.generateBytes(output, 0, outputBytes);
        return output;
    }

    static byte[] hmacSha256(byte[] key, byte[] value) throws TxVaultAuthenticationException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(value);
        } catch (GeneralSecurityException exception) {
            throw new TxVaultAuthenticationException(exception);
        }
    }

    static byte[] encryptAesGcm(byte[] key, byte[] nonce, byte[] associatedData, byte[] plaintext)
        throws TxVaultException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length is given in bits, 16 * 8 = 128. The JCE appends the tag, so the
            // output is the plaintext length plus 16.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BYTES * Byte.SIZE, nonce));
            // Empty associated data is skipped, since GCM treats no AAD and empty AAD the same.
            if (associatedData != null && associatedData.length > 0) {
                cipher.updateAAD(associatedData);
            }
            return cipher.doFinal(plaintext == null ? new byte[0] : plaintext);
        } catch (GeneralSecurityException exception) {
            throw new TxVaultException("TxVault encryption failed.", exception);
        }
    }

    static byte[] decryptAesGcm(byte[] key, byte[] nonce, byte[] associatedData, byte[] ciphertextWithTag)
        throws TxVaultAuthenticationException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BYTES * Byte.SIZE, nonce));
            if (associatedData != null && associatedData.length > 0) {
                cipher.updateAAD(associatedData);
            }
            // A tag mismatch surfaces as AEADBadTagException, which is a GeneralSecurityException,
            // and is reported as an authentication failure.
            return cipher.doFinal(ciphertextWithTag == null ? new byte[0] : ciphertextWithTag);
        } catch (GeneralSecurityException exception) {
            throw new TxVaultAuthenticationException(exception);
        }
    }

    static EncryptedPayload encryptXChaCha20Poly1305(byte[] key, byte[] associatedData, byte[] plaintext)
        throws TxVaultException {
        try {
            // Tink picks a random nonce and returns nonce || ciphertext || tag. For a 10-byte
            // plaintext that is 50 bytes: nonce 0..24, ciphertext 24..34, tag 34..50.
            byte[] encrypted = new XChaCha20Poly1305(key).encrypt(plaintext == null ? new byte[0] : plaintext, associatedData);
            if (encrypted.length < XCHACHA20_POLY1305_NONCE_BYTES + XCHACHA20_POLY1305_TAG_BYTES) {
                throw new TxVaultException("TxVault encryption failed.");
            }
            int tagOffset = encrypted.length - XCHACHA20_POLY1305_TAG_BYTES;
            return new EncryptedPayload(
                Arrays.copyOf(encrypted, XCHACHA20_POLY1305_NONCE_BYTES),
                Arrays.copyOfRange(encrypted, XCHACHA20_POLY1305_NONCE_BYTES, tagOffset),
                Arrays.copyOfRange(encrypted, tagOffset, encrypted.length)
            );
        } catch (GeneralSecurityException exception) {
            throw new TxVaultException("TxVault encryption failed.", exception);
        }
    }

    static byte[] decryptXChaCha20Poly1305(byte[] key, byte[] nonce, byte[] associatedData, byte[] ciphertext, byte[] tag)
        throws TxVaultAuthenticationException {
        try {
            // Rebuilds the same nonce || ciphertext || tag layout that Tink produced when
            // encrypting.
            byte[] packed = TxVaultBinary.concat(nonce, ciphertext, tag);
            return new XChaCha20Poly1305(key).decrypt(packed, associatedData);
        } catch (GeneralSecurityException exception) {
            throw new TxVaultAuthenticationException(exception);
        }
    }

    static byte[] nonce(int type, long counter) {
        // Builds a 12-byte GCM nonce from 4 little-endian bytes of type followed by 8 bytes of
        // counter; type 1 with counter 2 gives 01 00 00 00 02 00 00 00 00 00 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(GCM_NONCE_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(type);
        buffer.putLong(counter);
        return buffer.array();
    }

    static byte[] uuidBytes(UUID uuid) {
        // A null UUID is encoded as sixteen zero bytes. Otherwise each half is written
        // little-endian, the most significant half first.
        UUID safe = uuid == null ? new UUID(0L, 0L) : uuid;
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(safe.getMostSignificantBits());
        buffer.putLong(safe.getLeastSignificantBits());
        return buffer.array();
    }

    static boolean constantTimeEquals(byte[] first, byte[] second) {
        // Unlike Arrays.equals, this comparison does not stop at the first differing byte, so
        // timing does not reveal where two values diverge.
        return MessageDigest.isEqual(first, second);
    }

    record EncryptedPayload(byte[] nonce, byte[] ciphertext, byte[] tag) {
        /**
         * Each array is cloned, so later changes to the arrays passed in do not alter the payload;
         * null becomes an empty array.
         */
        EncryptedPayload {
            nonce = nonce == null ? new byte[0] : nonce.clone();
            ciphertext = ciphertext == null ? new byte[0] : ciphertext.clone();
            tag = tag == null ? new byte[0] : tag.clone();
        }
    }
}
