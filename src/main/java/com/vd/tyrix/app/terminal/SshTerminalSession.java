/*
 * Wraps one SSH PTY session with fixed descriptive fields, an OPEN/CLOSED state and a close
 * observer. Writes and resizes reach the PTY only while the state is OPEN and the PTY itself
 * reports open. The state moves from OPEN to CLOSED at most once, through markClosed, which stamps
 * closedAt and hands an exit status to the observer. close() closes the PTY and then calls
 * markClosed, and package code may call markClosed directly. snapshot copies the fields and
 * current state into a value object.
 */
package com.vd.tyrix.app.terminal;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ssh.SshPtyExitStatus;
import com.vd.tyrix.ssh.SshPtySession;
import com.vd.tyrix.ssh.SshPtySize;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class SshTerminalSession implements AutoCloseable {

    private final String id;
    private final String title;
    private final String endpoint;
    private final String detailsRef;
    private final Instant startedAt;
    private final SshPtySession ptySession;
    private final Consumer<SshPtyExitStatus> closeObserver;
    /**
     * Starts OPEN and changes only through the compare-and-set in markClosed, so concurrent
     * closers agree on a single transition.
     */
    private final AtomicReference<SshTerminalSessionState> state = new AtomicReference<>(SshTerminalSessionState.OPEN);

    /**
     * Null until markClosed wins the transition; volatile so other threads see the timestamp.
     */
    private volatile Instant closedAt;

    SshTerminalSession(
            String id,
            String title,
            String endpoint,
            String detailsRef,
            Instant startedAt,
            SshPtySession ptySession,
            Consumer<SshPtyExitStatus> closeObserver
    ) {
        // Null text fields become empty strings, so the accessors and snapshot never return null
        // for them.
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        this.endpoint = endpoint == null ? "" : endpoint;
        this.detailsRef = detailsRef == null ? "" : detailsRef;
        this.startedAt = startedAt == null ? Instant.now() : startedAt;
        // May be null; the session then never counts as open, and write and resize always fail.
        this.ptySession = ptySession;
        // A null observer becomes a no-op, so markClosed can call it without a check.
        this.closeObserver = closeObserver == null ? status -> {} : closeObserver;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String endpoint() {
        return endpoint;
    }

    public String detailsRef() {
        return detailsRef;
    }

    public Instant startedAt() {
        return startedAt;
    }

    public Instant closedAt() {
        return closedAt;
    }

    public SshTerminalSessionState state() {
        return state.get();
    }

    public boolean isOpen() {
        // All three must hold: a session not yet marked CLOSED still fails here once the PTY
        // reports itself closed.
        return state() == SshTerminalSessionState.OPEN && ptySession != null && ptySession.isOpen();
    }

    public void write(byte[] data) throws IOException {
        ensureOpen();
        ptySession.write(data);
    }

    public void write(String text) throws IOException {
        write(text, StandardCharsets.UTF_8);
    }

    public void write(String text, Charset charset) throws IOException {
        // Null or empty text returns before ensureOpen, so it succeeds silently even on a closed
        // session.
        if (text == null || text.isEmpty()) {
            return;
        }
        Charset effectiveCharset = charset == null ? StandardCharsets.UTF_8 : charset;
        // A null charset falls back to UTF-8 before encoding.
        write(text.getBytes(effectiveCharset));
    }

    public void resize(SshPtySize size) throws IOException {
        ensureOpen();
        ptySession.resize(size);
    }

    public SshPtyExitStatus exitStatus() {
        // With no PTY, reports an exit status whose two fields are both null.
        return ptySession == null ? new SshPtyExitStatus(null, null) : ptySession.exitStatus();
    }

    public SshTerminalSessionSnapshot snapshot() {
        return new SshTerminalSessionSnapshot(id, title, endpoint, detailsRef, state(), startedAt, closedAt);
    }

    @Override
    public void close() throws IOException {
        // Repeated close calls after the transition do nothing and throw nothing.
        if (state() == SshTerminalSessionState.CLOSED) {
            return;
        }
        IOException failure = null;
        try {
            if (ptySession != null) {
                ptySession.close();
            }
        } catch (IOException ex) {
            failure = ex;
        } finally {
            // Runs even when the PTY close throws, so the state still becomes CLOSED and the
            // observer still fires before the failure is rethrown.
            markClosed(exitStatus());
        }
        if (failure != null) {
            throw failure;
        }
    }

    boolean markClosed(SshPtyExitStatus exitStatus) {
        // Only the call that flips OPEN to CLOSED sets closedAt and notifies; every later call
        // returns false.
        if (state.compareAndSet(SshTerminalSessionState.OPEN, SshTerminalSessionState.CLOSED)) {
            closedAt = Instant.now();
            // A null status is replaced by the PTY's own exit status, or by the all-null status
            // when there is no PTY.
            closeObserver.accept(exitStatus == null ? exitStatus() : exitStatus);
            return true;
        }
        return false;
    }

    private void ensureOpen() throws IOException {
        if (!isOpen()) {
            // Raised for a session already marked closed, a session with no PTY, or one whose PTY
            // reports closed.
            throw new IOException(I18n.tr("error.ssh_terminal_session_closed"));
        }
    }
}
