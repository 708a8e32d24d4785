package com.vd.txviewer;

/** Asks the user for the password of an encrypted document. */
@FunctionalInterface
public interface ViewerPasswordPrompter {
    /** Used when nobody can be asked: every request is answered as cancelled. */
    ViewerPasswordPrompter REJECTING = (displayName, retryMessage, messages) -> null;

    /**
     * Returns the password, or null or an empty array when the user cancels. retryMessage is null
     * on the first request and tells why the previous password failed on later ones.
     */
    char[] promptForPassword(String displayName, String retryMessage, ViewerMessages messages);
}
