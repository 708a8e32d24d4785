/*
 * Asks the user for a vault password, where a null answer means the prompt was declined and
 * REJECTING always declines. The default promptForCredentials wraps the answer as basic
 * credentials and then zero-fills the char array, even when building the credentials throws.
 */
package com.vd.tyrix.vfs;

import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultSecurityMode;

import java.nio.file.Path;
import java.util.Arrays;

public interface TxVaultPasswordPrompter {
    TxVaultPasswordPrompter REJECTING = (vaultPath, retryMessage) -> null;

    char[] promptForPassword(Path vaultPath, String retryMessage);

    default TxVaultCredentials promptForCredentials(Path vaultPath, TxVaultSecurityMode securityMode, String retryMessage) {
        char[] password = promptForPassword(vaultPath, retryMessage);
        if (password == null) {
            return null;
        }
        try {
            return TxVaultCredentials.basic(password);
        } finally {
            Arrays.fill(password, '\0');
        }
    }
}
