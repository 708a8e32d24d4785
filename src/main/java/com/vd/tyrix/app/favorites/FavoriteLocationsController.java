/*
 * Connects the active file panel to a favorites service, reporting each outcome through a status
 * callback and opening favorites in a panel. Every action reads the panel from the supplier at
 * call time, asks the service to add, remove or move an entry, and turns the returned change
 * status into a localized message. The change callback runs only when the service reports ADDED,
 * REMOVED or MOVED. Opening resolves a favorite to a location, hands it to the opener, and focuses
 * the panel's table only when the opener reports success.
 */
package com.vd.tyrix.app.favorites;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.favorites.FavoriteLocation;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class FavoriteLocationsController {

    /**
     * Returns true when navigation succeeded; a false result makes openFavorite skip focusing the
     * target panel.
     */
    @FunctionalInterface
    public interface LocationOpener {
        boolean open(FilePanel panel, PanelLocation location);
    }

    private final Component parent;
    private final Supplier<FilePanel> activePanelSupplier;
    private final Consumer<String> statusSink;
    private final Runnable favoritesChangedAction;
    private final FavoriteLocationService service;
    private final LocationOpener locationOpener;

    /**
     * The default opener delegates to the panel's own navigation and treats a null panel as
     * failure.
     */
    public FavoriteLocationsController(Component parent, PanelPersistenceService persistenceService, Supplier<FilePanel> activePanelSupplier,
                                       Consumer<String> statusSink, Runnable favoritesChangedAction) {
        this(
                parent,
                persistenceService,
                activePanelSupplier,
                statusSink,
                favoritesChangedAction,
                (target, location) -> target != null && target.navigateToLocation(location)
        );
    }

    public FavoriteLocationsController(Component parent, PanelPersistenceService persistenceService, Supplier<FilePanel> activePanelSupplier,
                                       Consumer<String> statusSink, Runnable favoritesChangedAction, LocationOpener locationOpener) {
        this.parent = parent;
        // A missing supplier, sink or change action becomes a no-op, so the rest of the class
        // calls them without null checks.
        this.activePanelSupplier = activePanelSupplier == null ? () -> null : activePanelSupplier;
        this.statusSink = statusSink == null ? message -> {
        } : statusSink;
        this.favoritesChangedAction = favoritesChangedAction == null ? () -> {
        } : favoritesChangedAction;
        // Each controller builds and owns its own service instance over the given persistence
        // service.
        this.service = new FavoriteLocationService(persistenceService);
        // Unlike the other callbacks the opener is required, because openFavorite calls it
        // unconditionally.
        this.locationOpener = Objects.requireNonNull(locationOpener, "locationOpener");
    }

    public boolean canAddCurrentLocation() {
        FilePanel active = activePanelSupplier.get();
        PanelLocation location = active == null ? null : active.getCurrentLocation();
        // Adding is allowed only when the service accepts the location and it is not already a
        // favorite; with no active panel the location passed is null.
        return service.canSave(location) && !service.isFavorite(location);
    }

    public boolean canRemoveCurrentLocation() {
        FilePanel active = activePanelSupplier.get();
        return active != null && service.isFavorite(active.getCurrentLocation());
    }

    public void chooseFavoritesForPanel(FilePanel targetPanel, String dialogTitle) {
        if (targetPanel == null) {
            return;
        }
        List<FavoriteLocation> favorites = service.favorites();
        if (favorites.isEmpty()) {
            statusSink.accept(I18n.tr("status.favorites_empty"));
            return;
        }
        // A negative current index means no favorite matches the panel's location; the initial
        // selection then falls back to the first entry, while the raw index is still passed to the
        // chooser.
        int currentIndex = FavoriteLocationChooserDialog.currentIndex(favorites, targetPanel.getCurrentLocation());
        int selectedIndex = currentIndex >= 0 ? currentIndex : 0;
        FavoriteLocation selected = FavoriteLocationChooserDialog.show(
                parent,
                dialogTitle == null || dialogTitle.isBlank() ? I18n.tr("dialog.choose_panel_favorites_title") : dialogTitle,
                favorites,
                selectedIndex,
                currentIndex
        );
        if (selected == null) {
            return;
        }
        openFavorite(targetPanel, selected);
    }

    /**
     * Favorites the service cannot resolve are dropped, so the result can be shorter than the
     * stored list; order is kept and the list is unmodifiable.
     */
    public List<PanelLocation> resolvedFavoriteLocations() {
        return service.favorites().stream()
                .map(service::resolve)
                .filter(Objects::nonNull)
                .toList();
    }

    public void manageFavorites() {
        // The open callback reads the active panel when the user opens an entry, not when the
        // dialog is shown.
        FavoriteLocationsDialog.show(
                parent,
                service::favorites,
                favorite -> openFavorite(activePanelSupplier.get(), favorite),
                this::removeFavorite,
                this::moveFavorite
        );
    }

    public void addCurrentLocation() {
        FilePanel active = activePanelSupplier.get();
        PanelLocation location = active == null ? null : active.getCurrentLocation();
        FavoriteLocationService.FavoriteChange change = service.add(location);
        // Only ADDED fires the change action; ALREADY_EXISTS reports the existing favorite's path,
        // and other statuses are ignored.
        switch (change.status()) {
            case ADDED -> {
                statusSink.accept(I18n.tr("status.favorite_added", change.favorite().displayPath()));
                favoritesChangedAction.run();
            }
            case ALREADY_EXISTS -> statusSink.accept(I18n.tr("status.favorite_already_exists", change.favorite().displayPath()));
            case UNAVAILABLE -> statusSink.accept(I18n.tr("status.favorite_unavailable"));
            default -> {
            }
        }
    }

    public void removeCurrentLocation() {
        FilePanel active = activePanelSupplier.get();
        PanelLocation location = active == null ? null : active.getCurrentLocation();
        FavoriteLocationService.FavoriteChange change = service.remove(location);
        // Any status other than REMOVED or NOT_FOUND is reported as unavailable.
        switch (change.status()) {
            case REMOVED -> {
                statusSink.accept(I18n.tr("status.favorite_removed", change.favorite().displayPath()));
                favoritesChangedAction.run();
            }
            case NOT_FOUND -> statusSink.accept(I18n.tr("status.favorite_not_found"));
            default -> statusSink.accept(I18n.tr("status.favorite_unavailable"));
        }
    }

    /**
     * Unlike removeCurrentLocation, this reports nothing when removal fails; the dialog reloads
     * its list afterwards either way.
     */
    private void removeFavorite(FavoriteLocation favorite) {
        FavoriteLocationService.FavoriteChange change = service.remove(favorite);
        if (change.status() == FavoriteLocationService.FavoriteChangeStatus.REMOVED) {
            statusSink.accept(I18n.tr("status.favorite_removed", change.favorite().displayPath()));
            favoritesChangedAction.run();
        }
    }

    /**
     * The dialog passes -1 for up and 1 for down; only a MOVED result counts as a change.
     */
    private void moveFavorite(FavoriteLocation favorite, int offset) {
        FavoriteLocationService.FavoriteChange change = service.move(favorite, offset);
        if (change.status() == FavoriteLocationService.FavoriteChangeStatus.MOVED) {
            favoritesChangedAction.run();
        }
    }

    private void openFavorite(FilePanel targetPanel, FavoriteLocation favorite) {
        if (targetPanel == null) {
            // A null favorite is reported with an empty path argument.
            statusSink.accept(I18n.tr("status.favorite_open_failed", favorite == null ? "" : favorite.displayPath()));
            return;
        }
        PanelLocation location = service.resolve(favorite);
        if (location == null) {
            statusSink.accept(I18n.tr("status.favorite_open_failed", favorite.displayPath()));
            return;
        }
        // On failure no message is added here and the panel keeps its current focus.
        if (!locationOpener.open(targetPanel, location)) {
            return;
        }
        targetPanel.requestTableFocus();
    }
}
