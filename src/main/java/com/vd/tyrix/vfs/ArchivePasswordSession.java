/*
 * Holds at most one archive password under a lock, hands out copies, and zero-fills the old array
 * whenever it is replaced, cleared or closed. An empty array stands for no password, so
 * passwordCopy answers null then.
 */
package com.vd.tyrix.vfs;

import java.util.Arrays;

final class ArchivePasswordSession implements AutoCloseable {
    private char[] password = new char[0];

    synchronized char[] passwordCopy() {
        return password.length == 0 ? null : Arrays.copyOf(password, password.length);
    }

    synchronized void setPassword(char[] password) {
        clearPassword(this.password);
        // The caller's array is copied, so the caller still owns its array and must wipe it; a
        // null argument becomes the empty array.
        this.password = password == null ? new char[0] : Arrays.copyOf(password, password.length);
    }

    synchronized void clearPassword() {
        clearPassword(password);
        password = new char[0];
    }

    synchronized boolean hasPassword() {
        return password.length > 0;
    }

    synchronized boolean clearPasswordIfPresent() {
        boolean hadPassword = hasPassword();
        clearPassword();
        return hadPassword;
    }

    @Override
    public void close() {
        clearPassword();
    }

    static void clearPassword(char[] password) {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }
}
