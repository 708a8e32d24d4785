/*
 * Wraps a settings payload in a password-encrypted envelope and unwraps it again, both held as
 * Properties. encrypt turns the payload into properties text and derives an AES key from the
 * password and a new random salt with PBKDF2-HMAC-SHA256. It then encrypts with AES-GCM under a
 * new 12-byte IV and stores the algorithm names, parameters and Base64 ciphertext as outer keys.
 * decrypt checks the outer header, decodes those keys, derives the key again, authenticates and
 * decrypts, then checks the payload header. Every decryption failure becomes one message key, so a
 * wrong password and a damaged file look alike to the caller.
 */
package com.vd.tyrix.settings.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members; the private constructor blocks instances.
 */
final class ProfileCrypto {
    static final String FILE_FORMAT_ID = "com.vd.tyrix.profile";
    /**
     * Readers accept this version or a lower one; a file declaring a higher version is rejected.
     */
    static final int FILE_FORMAT_VERSION = 1;
    static final String PAYLOAD_FORMAT_ID = "com.vd.tyrix.profile.payload";
    static final int PAYLOAD_VERSION = 1;
    /**
     * Every key derivation runs this many PBKDF2 rounds, so each encrypt or decrypt call pays that
     * cost once.
     */
    static final int KDF_ITERATIONS = 600_000;
    static final int KEY_BITS = 256;
    /**
     * decrypt refuses a file whose cipher.tag_bits differs from this value.
     */
    static final int GCM_TAG_BITS = 128;

    private static final int SALT_BYTES = 32;
    private static final int IV_BYTES = 12;
    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";

    /**
     * One shared generator supplies both salt and IV, and a new pair is drawn on every encrypt
     * call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private ProfileCrypto() {
    }

    /**
     * Checks the password before any random bytes are drawn or the payload is serialized. The salt
     * and IV reach the returned Properties only as Base64 copies, which is why the raw arrays can
     * be wiped in the finally block.
     */
    static Properties encrypt(Properties payload, char[] password) throws ProfileTransferException {
        validatePassword(password);
        Properties outer = new Properties();
        byte[] salt = randomBytes(SALT_BYTES);
        byte[] iv = randomBytes(IV_BYTES);
        try {
            byte[] plaintext = serialize(payload);
            byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, plaintext, password, salt, iv);
            outer.setProperty("format.id", FILE_FORMAT_ID);
            outer.setProperty("format.version", String.valueOf(FILE_FORMAT_VERSION));
            outer.setProperty("created_at", Instant.now().toString());
            outer.setProperty("kdf.algorithm", KDF_ALGORITHM);
            outer.setProperty("kdf.iterations", String.valueOf(KDF_ITERATIONS));
            outer.setProperty("kdf.salt", Base64.getEncoder().encodeToString(salt));
            outer.setProperty("cipher.algorithm", CIPHER_ALGORITHM);
            outer.setProperty("cipher.iv", Base64.getEncoder().encodeToString(iv));
            outer.setProperty("cipher.tag_bits", String.valueOf(GCM_TAG_BITS));
            outer.setProperty("payload", Base64.getEncoder().encodeToString(ciphertext));
            // Wipes the serialized plaintext once the ciphertext holds its content.
            Arrays.fill(plaintext, (byte) 0);
            return outer;
        } catch (GeneralSecurityException | IOException ex) {
            // Serialization or cipher errors surface as the export failure key, with the cause
            // kept.
            throw new ProfileTransferException("profile.export_failed", ex);
        } finally {
            Arrays.fill(salt, (byte) 0);
            Arrays.fill(iv, (byte) 0);
        }
    }

    /**
     * Inverse of encrypt: returns the inner payload only after the outer header, the GCM tag and
     * the payload header all pass.
     */
    static Properties decrypt(Properties outer, char[] password) throws ProfileTransferException {
        validatePassword(password);
        try {
            // Header problems throw ProfileTransferException, which the first catch below passes
            // through unchanged.
            validateOuterHeader(outer);
            int iterations = parseRequiredInt(outer, "kdf.iterations");
            int tagBits = parseRequiredInt(outer, "cipher.tag_bits");
            // An iteration count of zero or below, or any tag length other than 128 bits, is
            // refused before anything is decoded.
            if (iterations < 1 || tagBits != GCM_TAG_BITS) {
                throw invalidProfile();
            }
            byte[] salt = decodeRequired(outer, "kdf.salt");
            byte[] iv = decodeRequired(outer, "cipher.iv");
            byte[] ciphertext = decodeRequired(outer, "payload");
            // Stays null when cipher throws, so the finally block wipes it only when decryption
            // produced bytes.
            byte[] plaintext = null;
            try {
                // GCM checks the tag inside doFinal; a wrong password gives a different key, so
                // the tag check fails with AEADBadTagException.
                plaintext = cipher(Cipher.DECRYPT_MODE, ciphertext, password, salt, iv);
                Properties payload = deserialize(plaintext);
                validatePayloadHeader(payload);
                return payload;
            } finally {
                Arrays.fill(salt, (byte) 0);
                Arrays.fill(iv, (byte) 0);
                Arrays.fill(ciphertext, (byte) 0);
                if (plaintext != null) {
                    Arrays.fill(plaintext, (byte) 0);
                }
            }
        } catch (ProfileTransferException ex) {
            throw ex;
        } catch (AEADBadTagException ex) {
            throw invalidProfile();
        } catch (GeneralSecurityException | IOException | IllegalArgumentException ex) {
            throw invalidProfile();
        }
    }

    /**
     * Rejects null or fewer than 8 characters: a 7-character password fails and an 8-character one
     * passes. The characters themselves are not checked.
     */
    static void validatePassword(char[] password) throws ProfileTransferException {
        if (password == null || password.length < 8) {
            throw new ProfileTransferException("profile.password_too_short");
        }
    }

    /**
     * Starts a payload with the header keys that validatePayloadHeader expects on import; sections
     * add their own keys after these.
     */
    static Properties newPayload() {
        Properties payload = new Properties();
        payload.setProperty("payload.format.id", PAYLOAD_FORMAT_ID);
        payload.setProperty("payload.version", String.valueOf(PAYLOAD_VERSION));
        return payload;
    }

    /**
     * Requires the exact format id and algorithm names that encrypt writes, and a format.version
     * no higher than 1: a version of 0 passes and 2 fails. A missing or non-numeric version fails
     * through parseRequiredInt.
     */
    private static void validateOuterHeader(Properties outer) throws ProfileTransferException {
        if (outer == null
                || !FILE_FORMAT_ID.equals(outer.getProperty("format.id"))
                || parseRequiredInt(outer, "format.version") > FILE_FORMAT_VERSION
                || !KDF_ALGORITHM.equals(outer.getProperty("kdf.algorithm"))
                || !CIPHER_ALGORITHM.equals(outer.getProperty("cipher.algorithm"))) {
            throw invalidProfile();
        }
    }

    /**
     * Runs on decrypted, authenticated data, so a failure here means the key was right but the
     * content is not a known payload.
     */
    private static void validatePayloadHeader(Properties payload) throws ProfileTransferException {
        if (!PAYLOAD_FORMAT_ID.equals(payload.getProperty("payload.format.id"))
                || parseRequiredInt(payload, "payload.version") > PAYLOAD_VERSION) {
            throw invalidProfile();
        }
    }

    /**
     * Missing, blank or non-numeric values all become the invalid-profile error; surrounding
     * spaces are trimmed, so ' 1 ' reads as 1.
     */
    private static int parseRequiredInt(Properties properties, String key) throws ProfileTransferException {
        try {
            String value = properties.getProperty(key);
            if (value == null || value.isBlank()) {
                throw invalidProfile();
            }
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw invalidProfile();
        }
    }

    /**
     * Decodes with the basic Base64 alphabet; an absent or blank value, or characters outside that
     * alphabet, become the invalid-profile error.
     */
    private static byte[] decodeRequired(Properties properties, String key) throws ProfileTransferException {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            throw invalidProfile();
        }
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException ex) {
            throw invalidProfile();
        }
    }

    /**
     * Properties.store writes escaped ISO-8859-1 text with the comment line and a timestamp line;
     * deserialize reads it back with Properties.load.
     */
    private static byte[] serialize(Properties properties) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        properties.store(output, "Tyrix profile payload");
        return output.toByteArray();
    }

    private static Properties deserialize(byte[] bytes) throws IOException {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(bytes));
        return properties;
    }

    /**
     * Shared by both directions: encryption appends the 16-byte tag to its output, and decryption
     * verifies that tag and strips it.
     */
    private static byte[] cipher(
            int mode,
            byte[] input,
            char[] password,
            byte[] salt,
            byte[] iv
    ) throws GeneralSecurityException {
        // Derives the key again on every call from the given salt.
        SecretKey key = deriveKey(password, salt);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(mode, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        return cipher.doFinal(input);
    }

    /**
     * Runs PBKDF2 for a 256-bit key. SecretKeySpec copies the encoded bytes, so zeroing the array
     * afterward leaves the returned key intact. clearPassword wipes the spec's own copy of the
     * password even when derivation throws.
     */
    private static SecretKey deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, KDF_ITERATIONS, KEY_BITS);
        try {
            byte[] encoded = SecretKeyFactory.getInstance(KDF_ALGORITHM)
                    .generateSecret(spec)
                    .getEncoded();
            try {
                return new SecretKeySpec(encoded, "AES");
            } finally {
                Arrays.fill(encoded, (byte) 0);
            }
        } finally {
            spec.clearPassword();
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * One message key for every decode failure, so callers cannot tell a wrong password from a
     * malformed file.
     */
    private static ProfileTransferException invalidProfile() {
        return new ProfileTransferException("profile.invalid_or_wrong_password");
    }
}
