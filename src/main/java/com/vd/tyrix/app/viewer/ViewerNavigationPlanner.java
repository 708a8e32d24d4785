/*
 * Builds the previous/next sequence for an open viewer from the surrounding listing. planFor looks
 * up the renderer selected for the currently open item. It then walks the listing and keeps only
 * items whose own probe selects the same renderer id, so navigation stays within one renderer.
 * Each other candidate gets a short-lived ViewerSource from the factory, which is probed and
 * closed at once. The current item is always in the result, either at its listing position or
 * prepended when the listing lacks it.
 */
package com.vd.tyrix.app.viewer;

import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRegistry;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSource;
import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builds matching viewer navigation plans from the current listing.
 */
public final class ViewerNavigationPlanner {

  private final EntryViewerSourceFactory sourceFactory;
  private final ViewerProbeService probeService;
  private final ViewerRegistry registry;

  public ViewerNavigationPlanner() {
    this(new EntryViewerSourceFactory(), new ViewerProbeService(), ViewerRegistries.defaults());
  }

  public ViewerNavigationPlanner(
      final EntryViewerSourceFactory sourceFactory,
      final ViewerProbeService probeService,
      final ViewerRegistry registry) {
    this.sourceFactory = Objects.requireNonNull(sourceFactory, "sourceFactory");
    this.probeService = Objects.requireNonNull(probeService, "probeService");
    this.registry = Objects.requireNonNull(registry, "registry");
  }

  /**
   * Uses the registry given to the constructor.
   */
  public ViewerNavigationPlan planFor(
      final FileItem currentItem,
      final ViewerOpenData currentOpenData,
      final List<FileItem> listedItems) throws IOException {
    return planFor(currentItem, currentOpenData, listedItems, registry);
  }

  /**
   * The registry parameter shadows the field and is passed on, so both the current renderer and
   * every candidate check use the caller's registry. Each navigable candidate other than the
   * current item is opened and probed, so the cost grows with the listing.
   */
  public ViewerNavigationPlan planFor(
      final FileItem currentItem,
      final ViewerOpenData currentOpenData,
      final List<FileItem> listedItems,
      final ViewerRegistry registry) throws IOException {
    Objects.requireNonNull(currentItem, "currentItem");
    Objects.requireNonNull(currentOpenData, "currentOpenData");
    Objects.requireNonNull(registry, "registry");
    final ViewerRenderer currentRenderer = registry.select(currentOpenData.probe()).renderer();
    final List<FileItem> candidates = listedItems == null ? List.of() : List.copyOf(listedItems);

    final List<FileItem> navigableItems = new ArrayList<>();
    int currentIndex = -1;
    for (final FileItem item : candidates) {
      if (!isNavigableCandidate(item)) {
        continue;
      }
      // The current slot gets the caller's instance rather than the listing's copy. If the listing
      // holds the same stable key more than once, each match adds it again and currentIndex ends
      // at the last one.
      if (sameItem(currentItem, item)) {
        currentIndex = navigableItems.size();
        navigableItems.add(currentItem);
        continue;
      }
      if (supportsRenderer(item, currentRenderer.id(), registry)) {
        navigableItems.add(item);
      }
    }
    // When the listing is empty, null or does not contain the current item, the item is prepended
    // at index 0 so the plan is never empty.
    if (currentIndex < 0) {
      currentIndex = 0;
      navigableItems.add(0, currentItem);
    }
    return new ViewerNavigationPlan(
        currentRenderer.id(),
        currentRenderer.displayName(),
        navigableItems,
        currentIndex);
  }

  /**
   * Any IOException or RuntimeException from building, probing or selecting counts as unsupported,
   * so one unreadable entry drops out of navigation instead of failing the whole plan. The source
   * is closed in every case.
   */
  private boolean supportsRenderer(final FileItem item, final String rendererId, final ViewerRegistry registry) {
    ViewerSource source = null;
    try {
      source = sourceFactory.create(item);
      final String itemRendererId = registry.select(probeService.probe(source)).renderer().id();
      return rendererId.equals(itemRendererId);
    } catch (final IOException | RuntimeException ignored) {
      return false;
    } finally {
      closeQuietly(source);
    }
  }

  private static boolean isNavigableCandidate(final FileItem item) {
    return item != null && item.entry() != null && !"..".equals(item.fileName());
  }

  /**
   * Checks identity first, then stableKey equality. A null on either side matches only another
   * null, through the identity check.
   */
  private static boolean sameItem(final FileItem first, final FileItem second) {
    if (first == second) {
      return true;
    }
    if (first == null || second == null) {
      return false;
    }
    return Objects.equals(first.stableKey(), second.stableKey());
  }

  /**
   * source is null when create threw, so there is nothing to close.
   */
  private static void closeQuietly(final ViewerSource source) {
    if (source == null) {
      return;
    }
    try {
      source.close();
    } catch (final IOException ignored) {
      // Close failures do not affect navigation planning.
    }
  }
}
