/*
 * Bridges an SSH PTY session to JediTerm. As the session listener, it queues stdout and stderr
 * chunks into an internal blocking stream that JediTerm reads through a charset decoder, while
 * keystrokes are written to the attached session. Only one session can ever be attached. Every
 * ending path funnels into closeOutput: close(), onClosed, onError, or attaching an already-closed
 * session. closeOutput records the exit status, marks the connector disconnected, ends the stream
 * and releases threads blocked in waitFor.
 */
package com.vd.tyrix.app.terminal.jediterm;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.vd.tyrix.app.terminal.SshTerminalSession;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ssh.SshPtyExitStatus;
import com.vd.tyrix.ssh.SshPtySessionListener;
import com.vd.tyrix.ssh.SshPtySize;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class SshJediTermConnector implements TtyConnector, SshPtySessionListener {
  private final Charset charset;
  private final TerminalOutputInputStream outputInputStream = new TerminalOutputInputStream();
  private final Reader outputReader;
  private final CountDownLatch closed = new CountDownLatch(1);
  private final AtomicReference<SshTerminalSession> session = new AtomicReference<>();
  private final AtomicBoolean connected = new AtomicBoolean(true);

  /**
   * Starts as a status with no exit code so waitFor always has a non-null object to inspect.
   */
  private volatile SshPtyExitStatus exitStatus = new SshPtyExitStatus(null, null);
  private volatile Throwable error;

  public SshJediTermConnector() {
    this(StandardCharsets.UTF_8);
  }

  public SshJediTermConnector(final Charset charset) {
    this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    this.outputReader = new InputStreamReader(outputInputStream, this.charset);
  }

  public Charset charset() {
    return charset;
  }

  public SshPtySessionListener listener() {
    return this;
  }

  /**
   * Attaching the same session again is a no-op, while attaching a different one after the first
   * throws. A session that is already closed ends the output at once so readers do not block
   * forever.
   */
  public void attach(final SshTerminalSession terminalSession) {
    final SshTerminalSession newSession = Objects.requireNonNull(terminalSession, "terminalSession");
    final SshTerminalSession current = session.get();
    if (current == newSession) {
      return;
    }
    // compareAndSet lets only one of two racing attach calls succeed.
    if (!session.compareAndSet(null, newSession)) {
      throw new IllegalStateException(I18n.tr("error.ssh_jediterm_already_attached"));
    }
    if (!newSession.isOpen()) {
      closeOutput(newSession.exitStatus());
    }
  }

  public SshTerminalSession session() {
    return session.get();
  }

  public Throwable error() {
    return error;
  }

  @Override
  public int read(final char[] buffer, final int offset, final int length) throws IOException {
    return outputReader.read(buffer, offset, length);
  }

  @Override
  public void write(final byte[] bytes) throws IOException {
    if (bytes == null || bytes.length == 0) {
      return;
    }
    // Unlike the local connector, writing while detached or closed raises an IOException instead
    // of dropping the bytes.
    attachedOpenSession().write(bytes);
  }

  @Override
  public void write(final String string) throws IOException {
    if (string == null || string.isEmpty()) {
      return;
    }
    write(string.getBytes(charset));
  }

  @Override
  public boolean isConnected() {
    final SshTerminalSession current = session.get();
    return connected.get() && current != null && current.isOpen();
  }

  @Override
  public void resize(final TermSize termSize) {
    if (termSize == null) {
      return;
    }
    resize(termSize.getColumns(), termSize.getRows());
  }

  /**
   * Blocks until closeOutput has run. It returns the remote exit code when one was reported,
   * otherwise 1 if any error was recorded, else 0. For example, a session closed with no code and
   * no error yields 0.
   */
  @Override
  public int waitFor() throws InterruptedException {
    closed.await();
    if (exitStatus.exitStatus() != null) {
      return exitStatus.exitStatus();
    }
    return error == null ? 0 : 1;
  }

  @Override
  public boolean ready() throws IOException {
    return outputReader.ready();
  }

  @Override
  public String getName() {
    final SshTerminalSession current = session.get();
    if (current != null && !current.title().isBlank()) {
      return current.title();
    }
    // Used while no session is attached or the session title is blank.
    return "SSH";
  }

  @Override
  public void close() {
    connected.set(false);
    final SshTerminalSession current = session.get();
    if (current != null) {
      try {
        current.close();
      } catch (final IOException ex) {
        recordError(ex);
      }
    }
    // The session's own exit status is taken after closing it. Even if close throws, the error is
    // recorded and the output stream is still ended.
    closeOutput(current == null ? exitStatus : current.exitStatus());
  }

  @Override
  public void onStdout(final byte[] data) {
    outputInputStream.append(data);
  }

  @Override
  public void onStderr(final byte[] data) {
    // stderr goes into the same stream as stdout, so both appear interleaved in arrival order.
    outputInputStream.append(data);
  }

  @Override
  public void onClosed(final SshPtyExitStatus status) {
    closeOutput(status);
  }

  @Override
  public void onError(final Throwable error) {
    recordError(error);
    // The last known exit status is kept, so waitFor falls back to the recorded error to choose 1.
    closeOutput(exitStatus);
  }

  /**
   * Non-positive sizes, a detached or closed session are ignored, and resize failures are recorded
   * rather than thrown to JediTerm.
   */
  private void resize(final int columns, final int rows) {
    if (columns < 1 || rows < 1) {
      return;
    }
    final SshTerminalSession current = session.get();
    if (current == null || !isConnected()) {
      return;
    }
    try {
      current.resize(new SshPtySize(columns, rows));
    } catch (final IOException ex) {
      recordError(ex);
    }
  }

  private SshTerminalSession attachedOpenSession() throws IOException {
    final SshTerminalSession current = session.get();
    if (current == null) {
      throw new IOException(I18n.tr("error.ssh_jediterm_not_attached"));
    }
    if (!isConnected()) {
      throw new IOException(I18n.tr("error.ssh_terminal_session_closed"));
    }
    return current;
  }

  /**
   * Safe to call repeatedly: a null status keeps the previous one, finish enqueues the end marker
   * once, and counting down a released latch has no effect.
   */
  private void closeOutput(final SshPtyExitStatus status) {
    if (status != null) {
      exitStatus = status;
    }
    connected.set(false);
    outputInputStream.finish();
    closed.countDown();
  }

  private void recordError(final Throwable throwable) {
    if (throwable != null) {
      error = throwable;
    }
  }

  /**
   * Unbounded queue of byte chunks filled by append and drained by blocking reads. END is an empty
   * array recognised by identity; since append never queues empty arrays, real data cannot be
   * mistaken for it.
   */
  private static final class TerminalOutputInputStream extends InputStream {
    private static final byte[] END = new byte[0];
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private final AtomicBoolean open = new AtomicBoolean(true);
    private byte[] current;
    private int position;
    private boolean endReached;

    void append(final byte[] data) {
      if (data == null || data.length == 0 || !open.get()) {
        return;
      }
      // The data is copied so later changes to the caller's array cannot alter queued output.
      chunks.offer(Arrays.copyOf(data, data.length));
    }

    void finish() {
      // getAndSet ensures END is queued at most once, and any append after finish is dropped.
      if (open.getAndSet(false)) {
        chunks.offer(END);
      }
    }

    @Override
    public int read() throws IOException {
      if (endReached) {
        return -1;
      }
      // Skips exhausted chunks and blocks in take until a new chunk or the END marker arrives.
      while (current == null || position >= current.length) {
        current = takeNextChunk();
        position = 0;
        if (current == END) {
          endReached = true;
          return -1;
        }
      }
      // Masking maps byte values to 0..255, so a 0xFF byte returns 255 rather than the -1
      // end-of-stream value.
      return current[position++] & 0xff;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
      // Blocks only for the first byte, then copies the rest of the current chunk without taking
      // another. With queued chunks of 3 and 5 bytes and length 8, the first call returns 3.
      Objects.checkFromIndexSize(offset, length, buffer.length);
      if (length == 0) {
        return 0;
      }
      final int first = read();
      if (first < 0) {
        return -1;
      }
      buffer[offset] = (byte) first;
      int count = 1;
      while (count < length && current != null && position < current.length) {
        buffer[offset + count] = current[position++];
        count++;
      }
      return count;
    }

    @Override
    public int available() {
      // Counts what remains of the current chunk plus every queued chunk except END, capped at
      // Integer.MAX_VALUE. Chunks appended while iterating may or may not be counted.
      long available = current == null ? 0 : Math.max(0, current.length - position);
      for (final byte[] chunk : chunks) {
        if (chunk != END) {
          available += chunk.length;
        }
      }
      return available > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) available;
    }

    @Override
    public void close() {
      finish();
    }

    private byte[] takeNextChunk() throws IOException {
      try {
        return chunks.take();
      } catch (final InterruptedException ex) {
        // The interrupt flag is restored before converting the interruption into an IOException
        // for the reader.
        Thread.currentThread().interrupt();
        throw new IOException(I18n.tr("error.ssh_terminal_output_interrupted"), ex);
      }
    }
  }
}
