/*
 * Bundles what the viewer needs to open an item: the source, its probe result, whether image
 * editing starts on, and a callback for changes. The wither methods return copies with one field
 * replaced.
 */
package com.vd.tyrix.app.viewer;

import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerSource;

import java.util.Objects;

/**
 * Viewer source together with its probe and open options.
 */
public record ViewerOpenData(
    ViewerSource source,
    ViewerProbe probe,
    boolean initialImageEditMode,
    Runnable mutationCallback) {

  /**
   * Starts with edit mode off and no callback.
   */
  public ViewerOpenData(final ViewerSource source, final ViewerProbe probe) {
    this(source, probe, false, null);
  }

  /**
   * source and probe are required. A null callback becomes a no-op, so callers can run it without
   * a null check.
   */
  public ViewerOpenData {
    source = Objects.requireNonNull(source, "source");
    probe = Objects.requireNonNull(probe, "probe");
    mutationCallback = mutationCallback == null ? () -> {} : mutationCallback;
  }

  public ViewerOpenData withInitialImageEditMode(final boolean editMode) {
    return new ViewerOpenData(source, probe, editMode, mutationCallback);
  }

  public ViewerOpenData withMutationCallback(final Runnable callback) {
    return new ViewerOpenData(source, probe, initialImageEditMode, callback);
  }
}
