/*
 * Verifies Ed25519-signed license tokens of the form prefix.payload.signature, where both parts
 * after the prefix are base64url and the signature covers the prefix, a dot and the encoded
 * payload. The static loaders build a verifier from a PEM public key found through a system
 * property, then an environment variable, then a bundled classpath resource, and turn load
 * failures into verifiers that report invalid. verify normalizes the token, checks its shape and
 * signature, and only then decodes and parses the JSON payload into a VerifiedLicense. Rejections
 * travel as IllegalArgumentException with a localized message, which verify turns into an invalid
 * result.
 */
package com.vd.tyrix.license;

import com.vd.tyrix.util.SimpleJsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SignedLicenseVerifier implements LicenseVerifier {

  /**
   * First dot-separated segment of a token and part of the signed bytes; a token with any other
   * first segment fails the format check.
   */
  static final String TOKEN_PREFIX = "TYRIX-LICENSE-v1";
  public static final String PUBLIC_KEY_PATH_PROPERTY = "tyrix.license.public_key.path";
  public static final String PUBLIC_KEY_PATH_ENV = "TYRIX_LICENSE_PUBLIC_KEY_PATH";
  private static final String DEFAULT_PUBLIC_KEY_RESOURCE =
      "/license/tyrix-license-public-key.pem";

  private final PublicKey publicKey;
  /**
   * Trimmed and never null; blank means tokens are not machine-bound and the machineIdHash field
   * becomes optional.
   */
  private final String expectedMachineIdHash;

  public SignedLicenseVerifier(PublicKey publicKey) {
    this(publicKey, "");
  }

  public SignedLicenseVerifier(PublicKey publicKey, String expectedMachineIdHash) {
    this.publicKey = Objects.requireNonNull(publicKey, "publicKey");
    this.expectedMachineIdHash = expectedMachineIdHash == null ? "" : expectedMachineIdHash.trim();
  }

  public static LicenseVerifier loadDefaultOrNotConfigured() {
    return loadDefaultOrNotConfigured("");
  }

  /**
   * Read failures and malformed keys become verifiers that return the error on each verify call
   * instead of throwing here. A configured path that fails is not retried against the bundled
   * resource; only a missing resource yields notConfigured.
   */
  public static LicenseVerifier loadDefaultOrNotConfigured(String expectedMachineIdHash) {
    var configuredPublicKeyPath = configuredPublicKeyPath();
    if (!configuredPublicKeyPath.isBlank()) {
      try {
        var pem = Files.readString(Path.of(configuredPublicKeyPath));
        return new SignedLicenseVerifier(parsePublicKey(pem), expectedMachineIdHash);
      } catch (IOException ex) {
        return (token, now) ->
            LicenseVerificationResult.invalid(
                LicenseMessages.tr("public_key_read_failed"));
      } catch (IllegalArgumentException ex) {
        return (token, now) -> LicenseVerificationResult.invalid(ex.getMessage());
      }
    }
    // Try-with-resources closes the stream; getResourceAsStream returns null when the resource is
    // not on the classpath.
    try (InputStream input =
        SignedLicenseVerifier.class.getResourceAsStream(DEFAULT_PUBLIC_KEY_RESOURCE)) {
      if (input == null) {
        return LicenseVerifier.notConfigured();
      }
      var pem = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      return new SignedLicenseVerifier(parsePublicKey(pem), expectedMachineIdHash);
    } catch (IOException ex) {
      return (token, now) ->
          LicenseVerificationResult.invalid(
              LicenseMessages.tr("public_key_read_failed"));
    } catch (IllegalArgumentException ex) {
      return (token, now) -> LicenseVerificationResult.invalid(ex.getMessage());
    }
  }

  /**
   * The system property wins over the environment variable; both are trimmed, and an empty result
   * means no explicit path.
   */
  private static String configuredPublicKeyPath() {
    var property = System.getProperty(PUBLIC_KEY_PATH_PROPERTY, "").trim();
    if (!property.isBlank()) {
      return property;
    }
    var environment = System.getenv(PUBLIC_KEY_PATH_ENV);
    return environment == null ? "" : environment.trim();
  }

  @Override
  public LicenseVerificationResult verify(String token, Instant now) {
    try {
      var compactToken = normalizeToken(token);
      // Limit -1 keeps trailing empty segments, so "TYRIX-LICENSE-v1.abc." splits into three parts
      // with an empty signature, which decodeBase64Url then rejects.
      var parts = compactToken.split("\\.", -1);
      if (parts.length != 3 || !TOKEN_PREFIX.equals(parts[0])) {
        return LicenseVerificationResult.invalid(LicenseMessages.tr("token_format_unsupported"));
      }

      var signatureBytes = decodeBase64Url(parts[2], LicenseMessages.tr("signature_base64_invalid"));
      // The signed input is the prefix, a dot and the payload text exactly as it appears in the
      // token, not the decoded JSON.
      var signedBytes = (TOKEN_PREFIX + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
      if (!validSignature(signedBytes, signatureBytes)) {
        return LicenseVerificationResult.invalid(LicenseMessages.tr("signature_invalid"));
      }

      var payloadBytes = decodeBase64Url(parts[1], LicenseMessages.tr("payload_base64_invalid"));
      return LicenseVerificationResult.valid(parsePayload(payloadBytes));
    } catch (IllegalArgumentException ex) {
      // Carries the localized text set by whichever helper rejected the token.
      return LicenseVerificationResult.invalid(ex.getMessage());
    } catch (GeneralSecurityException ex) {
      // Covers failures inside the signature engine, such as an unavailable Ed25519 algorithm,
      // reported with one generic message.
      return LicenseVerificationResult.invalid(
          LicenseMessages.tr("signature_verification_failed"));
    }
  }

  /**
   * Accepts a PEM block or bare base64 of an X.509-encoded Ed25519 key; the header lines and all
   * whitespace are removed, then the standard (not URL-safe) alphabet decodes it. Bad base64 and
   * keys KeyFactory rejects both become IllegalArgumentException with the public_key_invalid
   * message.
   */
  static PublicKey parsePublicKey(String pem) {
    if (pem == null || pem.isBlank()) {
      throw new IllegalArgumentException(LicenseMessages.tr("public_key_empty"));
    }
    var base64 =
        pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s+", "");
    try {
      var keyBytes = Base64.getDecoder().decode(base64);
      return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(keyBytes));
    } catch (IllegalArgumentException | GeneralSecurityException ex) {
      throw new IllegalArgumentException(LicenseMessages.tr("public_key_invalid"), ex);
    }
  }

  private boolean validSignature(byte[] signedBytes, byte[] signatureBytes)
      throws GeneralSecurityException {
    // A fresh Signature per call, so no engine state is shared between verify calls.
    var signature = Signature.getInstance("Ed25519");
    signature.initVerify(publicKey);
    signature.update(signedBytes);
    return signature.verify(signatureBytes);
  }

  /**
   * Strips the armor lines and all whitespace, then drops any text before the first
   * prefix-and-dot. Example: "Key: TYRIX-LICENSE-v1.abc.def" becomes
   * "Key:TYRIX-LICENSE-v1.abc.def", the prefix is found at index 4, and "TYRIX-LICENSE-v1.abc.def"
   * is returned. Without the prefix the text comes back unchanged and fails the format check.
   */
  private static String normalizeToken(String token) {
    if (token == null || token.isBlank()) {
      throw new IllegalArgumentException(LicenseMessages.tr("token_empty"));
    }
    var normalized =
        token
            .replace("-----BEGIN TYRIX LICENSE-----", "")
            .replace("-----END TYRIX LICENSE-----", "")
            .replaceAll("\\s+", "");
    var tokenStart = normalized.indexOf(TOKEN_PREFIX + ".");
    if (tokenStart > 0) {
      normalized = normalized.substring(tokenStart);
    }
    return normalized;
  }

  /**
   * Uses the URL-safe alphabet, which decodes with or without padding; blank input and invalid
   * characters both raise the caller's message.
   */
  private static byte[] decodeBase64Url(String value, String failureMessage) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(failureMessage);
    }
    try {
      return Base64.getUrlDecoder().decode(value);
    } catch (IllegalArgumentException ex) {
      throw new IllegalArgumentException(failureMessage, ex);
    }
  }

  /**
   * Checks run in a fixed order: object root, version exactly 1, edition PERSONAL or ENTERPRISE,
   * machine binding, then the remaining fields; the first failure is what verify reports.
   * customerName, the two instants and entitlements are optional, and machineIdHash is required
   * only when this verifier expects one.
   */
  private VerifiedLicense parsePayload(byte[] payloadBytes) {
    var root =
        SimpleJsonParser.parse(new String(payloadBytes, StandardCharsets.UTF_8));
    if (!(root instanceof Map<?, ?> payload)) {
      throw new IllegalArgumentException(LicenseMessages.tr("payload_object_required"));
    }
    if (intField(payload, "version") != 1) {
      throw new IllegalArgumentException(LicenseMessages.tr("payload_version_unsupported"));
    }
    var edition = editionField(payload, "edition");
    // Other Edition constants parse but are rejected here.
    if (edition != Edition.PERSONAL && edition != Edition.ENTERPRISE) {
      throw new IllegalArgumentException(LicenseMessages.tr("edition_unsupported"));
    }
    verifyMachineBinding(payload);
    var licenseId = stringField(payload, "licenseId", true);
    return new VerifiedLicense(
        edition,
        licenseId,
        stringField(payload, "customerName", false),
        stringField(payload, "machineIdHash", !expectedMachineIdHash.isBlank()),
        instantField(payload, "validFrom"),
        instantField(payload, "maintenanceUntil"),
        entitlementSet(payload.get("entitlements")));
  }

  /**
   * Exact, case-sensitive comparison of trimmed values; an unbound verifier skips the check, so
   * any machineIdHash in the payload is accepted.
   */
  private void verifyMachineBinding(Map<?, ?> payload) {
    if (expectedMachineIdHash.isBlank()) {
      return;
    }
    var machineIdHash = stringField(payload, "machineIdHash", true);
    if (!expectedMachineIdHash.equals(machineIdHash)) {
      throw new IllegalArgumentException(LicenseMessages.tr("other_machine"));
    }
  }

  /**
   * JSON numbers arrive here as BigDecimal; intValueExact accepts 1 or 1.0 but rejects 1.5 and
   * values outside int range. A missing key or a string such as "1" also fails with the
   * integer_field message.
   */
  private static int intField(Map<?, ?> payload, String key) {
    var value = payload.get(key);
    if (value instanceof BigDecimal number) {
      try {
        return number.intValueExact();
      } catch (ArithmeticException ex) {
        throw new IllegalArgumentException(
            LicenseMessages.tr("integer_field", key),
            ex);
      }
    }
    throw new IllegalArgumentException(
        LicenseMessages.tr("integer_field", key));
  }

  /**
   * Matching ignores case and separators via enumName, so "personal" gives PERSONAL; unknown names
   * fail with edition_unsupported.
   */
  private static Edition editionField(Map<?, ?> payload, String key) {
    var value = stringField(payload, key, true);
    try {
      return Edition.valueOf(enumName(value));
    } catch (IllegalArgumentException ex) {
      throw new IllegalArgumentException(
          LicenseMessages.tr("edition_unsupported"),
          ex);
    }
  }

  /**
   * A present value must be a string even when optional, so a number is rejected. Returns the
   * trimmed text, or empty text for an absent optional key; a required key fails when absent or
   * blank.
   */
  private static String stringField(Map<?, ?> payload, String key, boolean required) {
    var value = payload.get(key);
    if (value == null) {
      if (required) {
        throw new IllegalArgumentException(LicenseMessages.tr("required_field", key));
      }
      return "";
    }
    if (value instanceof String text) {
      var trimmed = text.trim();
      if (required && trimmed.isBlank()) {
        throw new IllegalArgumentException(LicenseMessages.tr("required_field", key));
      }
      return trimmed;
    }
    throw new IllegalArgumentException(
        LicenseMessages.tr("string_field", key));
  }

  /**
   * Missing or blank values give null; other strings are trimmed and must parse with
   * Instant.parse, and non-string values are rejected.
   */
  private static Instant instantField(Map<?, ?> payload, String key) {
    var value = payload.get(key);
    if (value == null) {
      return null;
    }
    if (value instanceof String text) {
      if (text.isBlank()) {
        return null;
      }
      try {
        return Instant.parse(text.trim());
      } catch (DateTimeParseException ex) {
        throw new IllegalArgumentException(
            LicenseMessages.tr("instant_field", key),
            ex);
      }
    }
    throw new IllegalArgumentException(
        LicenseMessages.tr("instant_field", key));
  }

  /**
   * Absent entitlements give an empty set; present ones must be an array of strings naming
   * Entitlement constants after enumName. Duplicates collapse in the EnumSet, and the result is an
   * unmodifiable copy.
   */
  private static Set<Entitlement> entitlementSet(Object value) {
    if (value == null) {
      return Set.of();
    }
    if (!(value instanceof List<?> entries)) {
      throw new IllegalArgumentException(LicenseMessages.tr("entitlements_array"));
    }
    EnumSet<Entitlement> entitlements = EnumSet.noneOf(Entitlement.class);
    for (Object entry : entries) {
      if (!(entry instanceof String entitlementName)) {
        throw new IllegalArgumentException(LicenseMessages.tr("entitlement_string"));
      }
      try {
        entitlements.add(Entitlement.valueOf(enumName(entitlementName)));
      } catch (IllegalArgumentException ex) {
        throw new IllegalArgumentException(
            LicenseMessages.tr("entitlement_unsupported", entitlementName),
            ex);
      }
    }
    return Set.copyOf(entitlements);
  }

  /**
   * Turns hyphens and spaces into underscores and upper-cases with the root locale, so "some-name
   * x" becomes "SOME_NAME_X" whatever the default locale.
   */
  private static String enumName(String value) {
    return value.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
  }
}
