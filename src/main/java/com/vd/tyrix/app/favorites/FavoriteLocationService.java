/*
 * Reads and writes the ordered favorite list held in preferences. Each change reloads the whole
 * list, builds an updated copy and writes it back in full. A panel location is matched to a
 * favorite by provider id plus the trimmed persistence key its provider produces; favorites are
 * matched to each other by id. Every change returns a FavoriteChange whose status names the case
 * that happened, with the affected favorite or null. resolve maps a favorite back to a location
 * and rejects it if the provider differs.
 */
package com.vd.tyrix.app.favorites;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.favorites.FavoriteLocation;
import com.vd.tyrix.settings.storage.FavoriteLocationPreferences;
import com.vd.tyrix.vfs.EntryLocationPersistencePurpose;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Manages the favorite locations stored in the preferences. */
public final class FavoriteLocationService {
  private final PanelPersistenceService panelPersistenceService;

  public FavoriteLocationService(PanelPersistenceService panelPersistenceService) {
    // A null argument is replaced by a new default persistence service.
    this.panelPersistenceService =
        panelPersistenceService == null ? new PanelPersistenceService() : panelPersistenceService;
  }

  public List<FavoriteLocation> favorites() {
    return FavoriteLocationPreferences.getFavorites();
  }

  public boolean canSave(PanelLocation location) {
    // Savable only with a non-blank persistence key and the persistence service's approval.
    if (location == null || persistenceKey(location).isBlank()) {
      return false;
    }
    return panelPersistenceService.canPersistLocation(location);
  }

  public boolean isFavorite(PanelLocation location) {
    return findFavorite(location) != null;
  }

  /**
   * An unsavable location yields UNAVAILABLE, and a match yields ALREADY_EXISTS with the stored
   * entry, so duplicates are never written. New favorites are appended at the end.
   */
  public FavoriteChange add(PanelLocation location) {
    if (!canSave(location)) {
      return new FavoriteChange(FavoriteChangeStatus.UNAVAILABLE, null);
    }
    FavoriteLocation existing = findFavorite(location);
    if (existing != null) {
      return new FavoriteChange(FavoriteChangeStatus.ALREADY_EXISTS, existing);
    }

    FavoriteLocation favorite =
        FavoriteLocation.create(location.providerId(), persistenceKey(location));
    List<FavoriteLocation> updated = new ArrayList<>(favorites());
    updated.add(favorite);
    FavoriteLocationPreferences.setFavorites(updated);
    return new FavoriteChange(FavoriteChangeStatus.ADDED, favorite);
  }

  public FavoriteChange remove(PanelLocation location) {
    // If no favorite matches the location, existing is null and the overload below reports
    // NOT_FOUND.
    FavoriteLocation existing = findFavorite(location);
    return remove(existing);
  }

  public FavoriteChange remove(FavoriteLocation favorite) {
    // Looked up again by id in the stored list, so a stale copy from the caller still works; every
    // stored entry with that id is removed.
    FavoriteLocation existing = findFavorite(favorite);
    if (existing == null) {
      return new FavoriteChange(FavoriteChangeStatus.NOT_FOUND, null);
    }
    List<FavoriteLocation> updated =
        favorites().stream()
            .filter(candidate -> !Objects.equals(candidate.id(), existing.id()))
            .toList();
    FavoriteLocationPreferences.setFavorites(updated);
    return new FavoriteChange(FavoriteChangeStatus.REMOVED, existing);
  }

  /**
   * Swaps the favorite with the entry offset places away. With [A, B, C], moving B by +1 gives [A,
   * C, B] and MOVED; moving C by +1 targets index 3, so UNCHANGED is returned and nothing is
   * written. A by +2 swaps the two ends, giving [C, B, A].
   */
  public FavoriteChange move(FavoriteLocation favorite, int offset) {
    List<FavoriteLocation> updated = new ArrayList<>(favorites());
    int index = indexOfFavorite(updated, favorite);
    if (index < 0) {
      return new FavoriteChange(FavoriteChangeStatus.NOT_FOUND, null);
    }
    int targetIndex = index + offset;
    if (targetIndex < 0 || targetIndex >= updated.size()) {
      return new FavoriteChange(FavoriteChangeStatus.UNCHANGED, updated.get(index));
    }
    Collections.swap(updated, index, targetIndex);
    FavoriteLocationPreferences.setFavorites(updated);
    return new FavoriteChange(FavoriteChangeStatus.MOVED, updated.get(targetIndex));
  }

  public PanelLocation resolve(FavoriteLocation favorite) {
    if (favorite == null || !favorite.valid()) {
      return null;
    }
    // The favorite's display path is passed as the stored reference string and resolved as a
    // user-saved reference.
    PanelLocation location =
        panelPersistenceService.resolveStoredLocation(
            favorite.displayPath(), EntryLocationPersistencePurpose.USER_SAVED_REFERENCE);
    // A location that cannot be resolved, or that now belongs to a different provider, is rejected
    // as null.
    if (location == null || !Objects.equals(location.providerId(), favorite.providerId())) {
      return null;
    }
    return location;
  }

  private FavoriteLocation findFavorite(PanelLocation location) {
    String key = persistenceKey(location);
    // Null locations and blank keys match nothing, which keeps isFavorite false for them.
    if (location == null || key.isBlank()) {
      return null;
    }
    return favorites().stream()
        .filter(favorite -> favorite.sameLocation(location.providerId(), key))
        .findFirst()
        .orElse(null);
  }

  private static String persistenceKey(PanelLocation location) {
    if (location == null) {
      return "";
    }
    try {
      String key = location.provider().persistenceKey(location);
      return key == null ? "" : key.trim();
    } catch (RuntimeException ex) {
      return "";
    }
  }

  private FavoriteLocation findFavorite(FavoriteLocation favorite) {
    List<FavoriteLocation> currentFavorites = favorites();
    int index = indexOfFavorite(currentFavorites, favorite);
    return index < 0 ? null : currentFavorites.get(index);
  }

  /**
   * Linear scan by id that skips null entries; returns -1 for a null list or favorite, or when
   * nothing matches.
   */
  private int indexOfFavorite(List<FavoriteLocation> favorites, FavoriteLocation favorite) {
    if (favorites == null || favorite == null) {
      return -1;
    }
    for (int index = 0; index < favorites.size(); index++) {
      FavoriteLocation candidate = favorites.get(index);
      if (candidate != null && Objects.equals(candidate.id(), favorite.id())) {
        return index;
      }
    }
    return -1;
  }

  public enum FavoriteChangeStatus {
    ADDED,
    ALREADY_EXISTS,
    REMOVED,
    MOVED,
    UNCHANGED,
    NOT_FOUND,
    UNAVAILABLE
  }

  /**
   * The favorite is null for NOT_FOUND and UNAVAILABLE.
   */
  public record FavoriteChange(FavoriteChangeStatus status, FavoriteLocation favorite) {}
}
