/*
 * Decides whether a probed file is a MOD, S3M or XM tracker module and, if so, builds a player
 * pane for it. supports accepts only file sources that do not look purely textual, matching first
 * the detected media type and then the file extension. createComponent reads the whole source into
 * memory under a byte ceiling, parses it with ibxm.Module, and passes the result to the pane along
 * with the context's settings, navigation, background control and messages. Oversized input and
 * parse failures surface as IOException with a localized message.
 */
package com.vd.txviewer.tracker;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;

/** Implements the TXViewer renderer callback for tracker module players. */
public final class TrackerModuleViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {

  /** Default staging ceiling for module bytes submitted to IBXM. */
  static final long DEFAULT_MAX_STAGED_BYTES = 32L * 1024L * 1024L;

  private static final Set<String> MODULE_EXTENSIONS = Set.of("mod", "s3m", "xm");
  private static final Set<String> MODULE_TYPES =
      Set.of("audio/x-mod", "audio/x-s3m", "audio/x-xm");

  /**
   * Upper bound in bytes that readBounded will buffer; the constructor guarantees it is positive.
   */
  private final long maxBytes;

  /** Creates a renderer with the default pre-IBXM staging limit. */
  public TrackerModuleViewerRenderer() {
    this(DEFAULT_MAX_STAGED_BYTES);
  }

  /**
   * Package-private so a smaller ceiling can be set; zero or negative values are rejected.
   */
  TrackerModuleViewerRenderer(long maxBytes) {
    if (maxBytes <= 0L) {
      throw new IllegalArgumentException("maxBytes must be positive");
    }
    this.maxBytes = maxBytes;
  }

  @Override
  public String id() {
    return "tracker-module";
  }

  @Override
  public String displayName() {
    return "Module player";
  }

  @Override
  public int priority() {
    return 90;
  }

  @Override
  public boolean supports(ViewerProbe probe) {
    if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE) {
      return false;
    }
    // A probe flagged as both text and binary still passes; only text without binary is rejected.
    if (probe.likelyText() && !probe.likelyBinary()) {
      return false;
    }
    String detectedType = probe.detectedType().toLowerCase(Locale.ROOT);
    if (MODULE_TYPES.contains(detectedType)) {
      return true;
    }
    // Comparison is case-insensitive, so an extension "XM" lowercases to "xm" and matches.
    return MODULE_EXTENSIONS.contains(probe.extension().toLowerCase(Locale.ROOT));
  }

  @Override
  public JComponent createComponent(ViewerContext context) throws IOException {
    try {
      return new TxTrackerModuleViewerPane(
          new ibxm.Module(new ByteArrayInputStream(readBounded(context))),
          context.settings(),
          context::persistSettings,
          context.playbackNavigation(),
          context.backgroundControl(),
          context.messages());
    } catch (IllegalArgumentException | SecurityException ex) {
      // IllegalArgumentException and SecurityException raised while parsing or building the pane
      // are rethrown as IOException, keeping the original as the cause.
      throw new IOException(context.messages().text("txviewer.module.error"), ex);
    }
  }

  private byte[] readBounded(ViewerContext context) throws IOException {
    // A known size fails fast before any bytes are read; an unknown size falls through to the
    // streaming count below.
    if (context.source().size().isPresent()
        && context.source().size().getAsLong() > maxBytes) {
      throw new IOException(context.messages().text("txviewer.module.too_large"));
    }

    try (InputStream input = context.source().openInput();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[32 * 1024];
      long copied = 0L;
      int read;
      while ((read = input.read(buffer)) >= 0) {
        copied += read;
        // The count is checked before writing, so output never holds more than maxBytes; with the
        // 32 MiB default, exactly 32 MiB passes and one more byte fails.
        if (copied > maxBytes) {
          throw new IOException(context.messages().text("txviewer.module.too_large"));
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }
}
