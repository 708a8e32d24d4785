/*
 * Outcome of a verification: a result is valid exactly when it holds a license, and its failure
 * message is always trimmed and never null, so invalid(null) gives an invalid result with empty
 * text.
 */
package com.vd.tyrix.license;

import java.util.Objects;

public record LicenseVerificationResult(VerifiedLicense license, String failureMessage) {

  public LicenseVerificationResult {
    failureMessage = failureMessage == null ? "" : failureMessage.trim();
  }

  public static LicenseVerificationResult valid(VerifiedLicense license) {
    return new LicenseVerificationResult(Objects.requireNonNull(license, "license"), "");
  }

  public static LicenseVerificationResult invalid(String failureMessage) {
    return new LicenseVerificationResult(null, failureMessage);
  }

  public boolean valid() {
    return license != null;
  }
}
