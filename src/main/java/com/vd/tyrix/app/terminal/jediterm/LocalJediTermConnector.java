/*
 * Adapts a local pty4j process to JediTerm's TtyConnector. Terminal output is read from the
 * process stdout through a reader decoding with the chosen charset. Input is encoded with the same
 * charset and written to stdin, and resizes become pty window sizes. The connector counts as
 * connected while its own flag is set and the process is still running. close clears the flag,
 * closes both streams and destroys the process if it has not exited.
 */
package com.vd.tyrix.app.terminal.jediterm;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.WinSize;
import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocalJediTermConnector implements TtyConnector {
  private final String name;
  private final PtyProcess process;
  private final Charset charset;
  private final Reader reader;
  private final OutputStream writer;
  private final AtomicBoolean connected = new AtomicBoolean(true);

  public LocalJediTermConnector(final String name, final PtyProcess process) {
    this(name, process, StandardCharsets.UTF_8);
  }

  public LocalJediTermConnector(
      final String name, final PtyProcess process, final Charset charset) {
    // A null or blank name falls back to the localized terminal label.
    this.name = name == null || name.isBlank() ? I18n.tr("workspace.terminal") : name;
    this.process = Objects.requireNonNull(process, "process");
    this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    this.reader = new InputStreamReader(process.getInputStream(), this.charset);
    this.writer = process.getOutputStream();
  }

  @Override
  public int read(final char[] buffer, final int offset, final int length) throws IOException {
    return reader.read(buffer, offset, length);
  }

  @Override
  public void write(final byte[] bytes) throws IOException {
    // Writes after close or process exit are dropped silently instead of raising an error.
    if (bytes == null || bytes.length == 0 || !isConnected()) {
      return;
    }
    writer.write(bytes);
    // Flushing after each write makes keystrokes reach the shell immediately rather than waiting
    // in a buffer.
    writer.flush();
  }

  @Override
  public void write(final String string) throws IOException {
    if (string == null || string.isEmpty()) {
      return;
    }
    // Text is encoded with the same charset the reader decodes with, so multi-byte characters
    // round-trip.
    write(string.getBytes(charset));
  }

  @Override
  public boolean isConnected() {
    return connected.get() && process.isRunning();
  }

  @Override
  public void resize(final TermSize termSize) {
    // Sizes below 1x1 and resizes after close are ignored; only the connector flag is checked, not
    // whether the process is still running.
    if (termSize == null
        || termSize.getColumns() < 1
        || termSize.getRows() < 1
        || !connected.get()) {
      return;
    }
    process.setWinSize(new WinSize(termSize.getColumns(), termSize.getRows()));
  }

  @Override
  public int waitFor() throws InterruptedException {
    return process.waitFor();
  }

  @Override
  public boolean ready() throws IOException {
    return reader.ready();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void close() {
    // The flag is cleared first so concurrent writes stop before the streams close. Each close
    // failure is swallowed so the process is still destroyed.
    connected.set(false);
    try {
      writer.close();
    } catch (final IOException ignored) {
      // Best-effort close.
    }
    try {
      reader.close();
    } catch (final IOException ignored) {
      // Best-effort close.
    }
    if (process.isRunning()) {
      process.destroy();
    }
  }
}
