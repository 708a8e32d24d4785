/*
 * Interactive SSH PTY session that sends bytes or text to the remote side, resizes the terminal,
 * reports whether it is open and its exit status, and closes.
 */
package com.vd.tyrix.ssh;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Sessione interattiva aperta dalla home remota con un canal PTY.
 */
public interface SshPtySession extends AutoCloseable {

    void write(byte[] data) throws IOException;

    default void write(String text) throws IOException {
        write(text, StandardCharsets.UTF_8);
    }

    /**
     * Null or empty text sends nothing. A null charset falls back to UTF-8, which the one-argument
     * overload also uses.
     */
    default void write(String text, Charset charset) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        Charset effectiveCharset = charset == null ? StandardCharsets.UTF_8 : charset;
        write(text.getBytes(effectiveCharset));
    }

    void resize(SshPtySize size) throws IOException;

    boolean isOpen();

    SshPtyExitStatus exitStatus();

    @Override
    void close() throws IOException;
}
