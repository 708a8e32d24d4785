/*
 * Contract for checking a license token at a given instant; notConfigured returns a verifier that
 * rejects every token.
 */
package com.vd.tyrix.license;

import java.time.Instant;

@FunctionalInterface
public interface LicenseVerifier {

  LicenseVerificationResult verify(String token, Instant now);

  static LicenseVerifier notConfigured() {
    return (token, now) ->
        LicenseVerificationResult.invalid(LicenseMessages.tr("verification_not_configured"));
  }
}
