/*
 * Answers SSH host-key trust questions by showing a warning choice through AppDialogService with
 * two labelled options, a confirm label and Cancel, with Cancel as the initial choice. One case
 * covers a host with no stored key and the other covers a host whose key differs from the stored
 * one; the changed-key message shows both fingerprints. Each method returns true only when choose
 * returns YES_OPTION, and any other value counts as refusal.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ssh.SshHostKeyTrustPrompter;

import java.awt.Component;
import java.nio.file.Path;

import javax.swing.JOptionPane;

/**
 * Swing prompt for SSH host-key trust decisions.
 */
public final class SshHostKeyTrustDialogPrompter implements SshHostKeyTrustPrompter {
    private final Component parent;
    private final AppDialogService dialogService;

    public SshHostKeyTrustDialogPrompter(Component parent, AppDialogService dialogService) {
        this.parent = parent;
        // A null service is replaced by a default instance, so the prompt methods never
        // dereference null.
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
    }

    @Override
    public boolean trustUnknownHost(String host, int port, String keyType, String fingerprint, Path knownHostsFile) {
        String trustText = I18n.tr("button.ssh_host_key_trust");
        String cancelText = I18n.tr("button.cancel");
        // YES_OPTION is 0, which is the position of the confirm label in the options array, so the
        // order of that array must stay in step with this check.
        return dialogService.choose(
                parent,
                I18n.tr(
                        "dialog.ssh_host_key_unknown_message",
                        host,
                        Integer.toString(port),
                        keyType,
                        fingerprint,
                        knownHostsDisplayPath(knownHostsFile)
                ),
                I18n.tr("dialog.ssh_host_key_unknown_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                new Object[] {trustText, cancelText},
                cancelText
        ) == JOptionPane.YES_OPTION;
    }

    @Override
    public boolean trustModifiedHost(
            String host,
            int port,
            String keyType,
            String expectedFingerprint,
            String actualFingerprint,
            Path knownHostsFile
    ) {
        String replaceText = I18n.tr("button.ssh_host_key_replace");
        String cancelText = I18n.tr("button.cancel");
        // The message passes the expected and actual fingerprints in that order, so both can be
        // compared side by side.
        return dialogService.choose(
                parent,
                I18n.tr(
                        "dialog.ssh_host_key_changed_message",
                        host,
                        Integer.toString(port),
                        keyType,
                        expectedFingerprint,
                        actualFingerprint,
                        knownHostsDisplayPath(knownHostsFile)
                ),
                I18n.tr("dialog.ssh_host_key_changed_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                new Object[] {replaceText, cancelText},
                cancelText
        ) == JOptionPane.YES_OPTION;
    }

    private static String knownHostsDisplayPath(Path knownHostsFile) {
        // A null path is shown as the usual per-user known_hosts location; this value is used only
        // for display text.
        return knownHostsFile == null ? "~/.ssh/known_hosts" : knownHostsFile.toString();
    }
}
