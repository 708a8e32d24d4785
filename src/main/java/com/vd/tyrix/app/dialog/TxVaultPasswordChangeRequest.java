/*
 * Carries the inputs for a password change. The compact constructor makes the keyfile path
 * absolute and stores private copies of both passwords, turning a null array into an empty one.
 * The accessors return fresh copies, and clear() zeroes only the stored arrays, not copies already
 * handed out.
 */
package com.vd.tyrix.app.dialog;

import java.nio.file.Path;
import java.util.Arrays;

public record TxVaultPasswordChangeRequest(Path currentKeyfilePath,
                                           char[] currentPassword,
                                           char[] newPassword) {
    public TxVaultPasswordChangeRequest {
        currentKeyfilePath = currentKeyfilePath == null ? null : currentKeyfilePath.toAbsolutePath().normalize();
        currentPassword = currentPassword == null ? new char[0] : Arrays.copyOf(currentPassword, currentPassword.length);
        newPassword = newPassword == null ? new char[0] : Arrays.copyOf(newPassword, newPassword.length);
    }

    public char[] currentPassword() {
        return Arrays.copyOf(currentPassword, currentPassword.length);
    }

    public char[] newPassword() {
        return Arrays.copyOf(newPassword, newPassword.length);
    }

    public void clear() {
        Arrays.fill(currentPassword, '\0');
        Arrays.fill(newPassword, '\0');
    }
}
