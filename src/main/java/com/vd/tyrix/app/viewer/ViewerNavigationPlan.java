/*
 * Holds the navigation state for one viewer: the renderer all items share, the ordered items, and
 * which of them is shown. The constructor copies the list and requires it to be non-empty with an
 * in-range index, so currentItem and the other accessors need no checks of their own.
 */
package com.vd.tyrix.app.viewer;

import com.vd.tyrix.model.FileItem;

import java.util.List;
import java.util.Objects;

/**
 * Resolved viewer navigation sequence for the currently active viewer instance.
 */
public record ViewerNavigationPlan(
    String rendererId,
    String rendererDisplayName,
    List<FileItem> items,
    int currentIndex) {

  /**
   * rendererId is required, while a null display name falls back to the id. A null item list
   * becomes empty and is then rejected like an empty one.
   */
  public ViewerNavigationPlan(
      final String rendererId,
      final String rendererDisplayName,
      final List<FileItem> items,
      final int currentIndex) {
    this.rendererId = Objects.requireNonNull(rendererId, "rendererId");
    this.rendererDisplayName = Objects.requireNonNullElse(rendererDisplayName, rendererId);
    this.items = List.copyOf(items == null ? List.of() : items);
    if (this.items.isEmpty()) {
      throw new IllegalArgumentException("Navigation items must not be empty.");
    }
    if (currentIndex < 0 || currentIndex >= this.items.size()) {
      throw new IllegalArgumentException("Current index is out of range.");
    }
    this.currentIndex = currentIndex;
  }

  public int totalCount() {
    return items.size();
  }

  /**
   * One-based for display: index 0 gives position 1 of totalCount.
   */
  public int currentPosition() {
    return currentIndex + 1;
  }

  public boolean hasPrevious() {
    return currentIndex > 0;
  }

  /**
   * With 3 items, index 2 gives 3 < 3, so the last item has no next.
   */
  public boolean hasNext() {
    return currentIndex + 1 < items.size();
  }

  public FileItem currentItem() {
    return items.get(currentIndex);
  }

  public FileItem itemAt(final int index) {
    return items.get(index);
  }
}
