/*
 * Adapts the viewer's password callback to the shared modal prompt. It fills in the title, message
 * and label from the viewer's message bundle, or its defaults when none is given, and passes the
 * retry message through unchanged.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerPasswordPrompter;

import java.awt.Component;

final class PdfPasswordDialogPrompter implements ViewerPasswordPrompter {

    private final Component parent;

    PdfPasswordDialogPrompter(Component parent) {
        this.parent = parent;
    }

    @Override
    public char[] promptForPassword(String displayName, String retryMessage, ViewerMessages messages) {
        ViewerMessages effectiveMessages = messages == null ? ViewerMessages.defaults() : messages;
        return PasswordPromptDialog.prompt(
                parent,
                effectiveMessages.text("txviewer.pdf.password_title"),
                effectiveMessages.text("txviewer.pdf.password_message", safeDisplayName(displayName)),
                effectiveMessages.text("txviewer.pdf.password_label"),
                retryMessage
        );
    }

    /**
     * Null or blank names fall back to "PDF", so the message argument is never empty.
     */
    private static String safeDisplayName(String displayName) {
        return displayName == null || displayName.isBlank() ? "PDF" : displayName;
    }
}
