package com.vd.tyrix.app.update;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies the remote update metadata signature with the baked-in release public key.
 */
public final class UpdateManifestVerifier {

    /**
     * An absolute classpath path, resolved from the root rather than from this class's package.
     */
    private static final String DEFAULT_PUBLIC_KEY_RESOURCE = "/update/tyrix-update-public-key.pem";

    private final PublicKey publicKey;

    /**
     * Creates a verifier with one explicit Ed25519 public key.
     *
     * @param publicKey Ed25519 public key
     */
    public UpdateManifestVerifier(PublicKey publicKey) {
        // A null key is rejected here. A key that is not Ed25519 only fails later at initVerify,
        // where it is wrapped as a verify failure.
        if (publicKey == null) {
            throw new IllegalArgumentException(I18n.tr("update.error.public_key_required"));
        }
        this.publicKey = publicKey;
    }

    /**
     * Loads the verifier from the public key resource packaged with application resources.
     *
     * @return verifier using the bundled public key
     * @throws UpdateException if the bundled public key is missing or invalid
     */
    public static UpdateManifestVerifier loadDefault() throws UpdateException {
        try (InputStream input = UpdateManifestVerifier.class.getResourceAsStream(DEFAULT_PUBLIC_KEY_RESOURCE)) {
            if (input == null) {
                throw new UpdateException(I18n.tr("update.error.public_key_missing"));
            }
            return new UpdateManifestVerifier(parsePublicKey(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException exception) {
            throw new UpdateException(I18n.tr("update.error.public_key_read_failed"), exception);
        }
    }

    /**
     * Verifies one metadata document and its detached Base64 signature.
     *
     * @param manifestBytes UTF-8 manifest JSON bytes
     * @param signatureBytes detached Base64 signature bytes
     * @throws UpdateException if the manifest or signature is invalid
     */
    public void verify(byte[] manifestBytes, byte[] signatureBytes) throws UpdateException {
        // The signature covers these exact bytes. Any re-encoding of the manifest before this call
        // makes verification fail.
        if (manifestBytes == null || manifestBytes.length == 0) {
            throw new UpdateException(I18n.tr("update.error.manifest_empty"));
        }
        if (signatureBytes == null || signatureBytes.length == 0) {
            throw new UpdateException(I18n.tr("update.error.manifest_signature_missing"));
        }
        // Decoding happens outside the try, so Base64 errors keep their own message.
        byte[] decodedSignature = decodeSignature(signatureBytes);
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(publicKey);
            signature.update(manifestBytes);
            // A false result and a thrown GeneralSecurityException get different messages.
            if (!signature.verify(decodedSignature)) {
                throw new UpdateException(I18n.tr("update.error.manifest_signature_invalid"));
            }
        } catch (GeneralSecurityException exception) {
            throw new UpdateException(I18n.tr("update.error.manifest_signature_verify_failed"), exception);
        }
    }

    /**
     * Parses an X.509 PEM public key used by Tyrix.
     *
     * @param pem PEM public key text
     * @return parsed Ed25519 public key
     * @throws UpdateException if the public key is invalid
     */
    static PublicKey parsePublicKey(String pem) throws UpdateException {
        if (pem == null || pem.isBlank()) {
            throw new UpdateException(I18n.tr("update.error.public_key_empty"));
        }
        // Only the PUBLIC KEY armor lines and whitespace are removed. Any other label text stays
        // in and makes the Base64 decode fail.
        String base64 = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s+", "");
        try {
            byte[] encoded = Base64.getDecoder().decode(base64);
            // The decoded bytes must be DER SubjectPublicKeyInfo, as X509EncodedKeySpec expects.
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (IllegalArgumentException | GeneralSecurityException exception) {
            throw new UpdateException(I18n.tr("update.error.public_key_invalid"), exception);
        }
    }

    private static byte[] decodeSignature(byte[] signatureBytes) throws UpdateException {
        // The text is trimmed and then read by the MIME decoder, which skips line breaks and other
        // non-alphabet characters. Wrapped or newline-terminated signature files therefore still
        // decode.
        String signatureText = new String(signatureBytes, StandardCharsets.UTF_8).trim();
        try {
            return Base64.getMimeDecoder().decode(signatureText);
        } catch (IllegalArgumentException exception) {
            throw new UpdateException(I18n.tr("update.error.manifest_signature_base64_invalid"), exception);
        }
    }
}
