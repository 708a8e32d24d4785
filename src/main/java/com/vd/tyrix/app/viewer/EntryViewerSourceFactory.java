/*
 * Turns a listing item into a ViewerSource in one of three shapes, chosen in create: a directory
 * summary with its child count, a local file read through the filesystem with seekable range
 * reads, or a file streamed from the entry's provider. The display path, the size and the
 * materialization flag are read once when the source is built. The anonymous sources then return
 * those captured values. Range reads on the streamed shape open a new provider stream and read
 * forward with skipUpTo.
 */
package com.vd.tyrix.app.viewer;

import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.EntryRef;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.OptionalLong;

/**
 * Builds viewer sources on top of VFS-aware {@link EntryRef} values.
 *
 * <p>Local regular files are read through a seekable channel; all other entries are streamed
 * from their provider.
 */
public final class EntryViewerSourceFactory {

  /**
   * Null items and items without an entry are rejected with a localized IOException. Directories
   * are checked before the local path, so a directory never reaches a file source. A file counts
   * as local only when it has a path that Files.isRegularFile accepts; otherwise it is streamed.
   */
  public ViewerSource create(final FileItem item) throws IOException {
    if (item == null || item.entry() == null) {
      throw new IOException(I18n.tr("error.text_viewer_invalid_source"));
    }
    if (item.directory()) {
      // The children are listed once, here, so the count stays fixed for as long as the returned
      // source is used.
      final int childCount = item.entry().provider().listChildren(item.entry(), true).size();
      return directorySource(item, childCount);
    }
    final Path localPath = item.path();
    if (localPath != null && Files.isRegularFile(localPath)) {
      return seekableFileSource(item, localPath);
    }
    return streamingFileSource(item);
  }

  private static ViewerSource directorySource(final FileItem item, final int childCount) {
    final EntryRef entry = item.entry();
    final String displayPath = entry.provider().displayEntryPath(entry);
    return new ViewerSource() {
      @Override public ViewerSourceKind kind() { return ViewerSourceKind.DIRECTORY; }
      @Override public String displayName() { return item.fileName(); }
      @Override public String displayPath() { return displayPath; }
      @Override public Map<String, String> metadata() {
        return Map.of("itemCount", Integer.toString(childCount));
      }
    };
  }

  private static ViewerSource seekableFileSource(final FileItem item, final Path path) {
    final EntryRef entry = item.entry();
    final String displayPath = entry.provider().displayEntryPath(entry);
    final OptionalLong size = sizeOf(item);
    return new ViewerSource() {
      @Override public ViewerSourceKind kind() { return ViewerSourceKind.FILE; }
      @Override public String displayName() { return item.fileName(); }
      @Override public String displayPath() { return displayPath; }
      @Override public OptionalLong size() { return size; }
      @Override public Map<String, String> metadata() {
        return Map.of("localPath", path.toString());
      }
      @Override public InputStream openInput() throws IOException {
        return Files.newInputStream(path, StandardOpenOption.READ);
      }
      @Override public boolean supportsRangeRead() { return true; }
      // Negative offsets clamp to 0. The channel is closed here only when positioning fails. On
      // success the returned stream wraps the channel, and closing that stream closes the channel.
      @Override public InputStream openInput(final long offset) throws IOException {
        final SeekableByteChannel channel =
            Files.newByteChannel(path, StandardOpenOption.READ);
        try {
          channel.position(Math.max(0L, offset));
          return Channels.newInputStream(channel);
        } catch (final IOException | RuntimeException ex) {
          channel.close();
          throw ex;
        }
      }
    };
  }

  private static ViewerSource streamingFileSource(final FileItem item) {
    final EntryRef entry = item.entry();
    final String displayPath = entry.provider().displayEntryPath(entry);
    final OptionalLong size = sizeOf(item);
    // Asked once with the INTERNAL_PROCESSING purpose. The same answer drives
    // allowsTemporaryMaterialization, supportsRangeRead and the offset branch below.
    final boolean allowsTemporaryMaterialization =
        entry.provider().allowsMaterialization(entry, EntryMaterializationPurpose.INTERNAL_PROCESSING);
    return new ViewerSource() {
      @Override public ViewerSourceKind kind() { return ViewerSourceKind.FILE; }
      @Override public String displayName() { return item.fileName(); }
      @Override public String displayPath() { return displayPath; }
      @Override public OptionalLong size() { return size; }
      @Override public boolean allowsTemporaryMaterialization() { return allowsTemporaryMaterialization; }
      @Override public InputStream openInput() throws IOException {
        return entry.provider().openInput(entry);
      }
      @Override public boolean supportsRangeRead() {
        // Range reads are only advertised when the entry cannot be materialized temporarily.
        return !allowsTemporaryMaterialization;
      }
      // A non-zero offset on a materializable entry is left to the interface's default method.
      // Otherwise a fresh provider stream is opened and read past up to the offset, with a
      // negative offset treated as 0. The stream is closed if skipping fails, so a failed call
      // leaves no open stream behind.
      @Override public InputStream openInput(final long offset) throws IOException {
        if (allowsTemporaryMaterialization && offset != 0L) {
          return ViewerSource.super.openInput(offset);
        }
        final InputStream input = openInput();
        try {
          skipUpTo(input, Math.max(0L, offset));
          return input;
        } catch (final IOException | RuntimeException ex) {
          input.close();
          throw ex;
        }
      }
    };
  }

  /**
   * Advances at most byteCount bytes. When skip returns 0, a single read tells progress from end
   * of stream. For example, asking for 5 bytes on a 3-byte stream where skip gives 3 leaves 2; the
   * next skip gives 0, read returns -1, and the method returns without throwing.
   */
  private static void skipUpTo(final InputStream input, final long byteCount) throws IOException {
    long remaining = byteCount;
    while (remaining > 0L) {
      final long skipped = input.skip(remaining);
      if (skipped > 0L) {
        remaining -= skipped;
        continue;
      }
      if (input.read() < 0) {
        return;
      }
      remaining--;
    }
  }

  /**
   * A negative sizeBytes means the size is unknown and becomes an empty OptionalLong, while 0
   * stays a known size of zero.
   */
  private static OptionalLong sizeOf(final FileItem item) {
    return item.sizeBytes() < 0L
        ? OptionalLong.empty()
        : OptionalLong.of(item.sizeBytes());
  }
}
