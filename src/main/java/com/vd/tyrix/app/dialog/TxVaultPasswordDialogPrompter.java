/*
 * Adapts the TxVaultPasswordPrompter interface to the Swing dialog. Both methods forward to
 * TxVaultPasswordDialog's static prompts, passing the stored parent component as the owner and
 * location anchor.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultSecurityMode;
import com.vd.tyrix.vfs.TxVaultPasswordPrompter;

import java.awt.Component;
import java.nio.file.Path;

/**
 * UI-backed password prompter for TxVault vaults.
 */
public final class TxVaultPasswordDialogPrompter implements TxVaultPasswordPrompter {
    /**
     * May be null; the dialog code uses it both to find the owner window and to position the
     * dialog.
     */
    private final Component parent;

    public TxVaultPasswordDialogPrompter(Component parent) {
        this.parent = parent;
    }

    @Override
    public char[] promptForPassword(Path vaultPath, String retryMessage) {
        return TxVaultPasswordDialog.prompt(parent, vaultPath, retryMessage);
    }

    @Override
    public TxVaultCredentials promptForCredentials(Path vaultPath, TxVaultSecurityMode securityMode, String retryMessage) {
        return TxVaultPasswordDialog.promptCredentials(parent, vaultPath, securityMode, retryMessage);
    }
}
