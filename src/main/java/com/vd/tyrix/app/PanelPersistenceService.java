package com.vd.tyrix.app;

import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.remote.SavedRemoteConnection;
import com.vd.tyrix.settings.storage.FtpConnectionPreferences;
import com.vd.tyrix.settings.storage.FtpsConnectionPreferences;
import com.vd.tyrix.settings.storage.PanelPreferences;
import com.vd.tyrix.settings.storage.S3ConnectionPreferences;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.settings.storage.SftpConnectionPreferences;
import com.vd.tyrix.settings.storage.SmbConnectionPreferences;
import com.vd.tyrix.settings.storage.SystemSecretStore;
import com.vd.tyrix.settings.storage.WebDavConnectionPreferences;
import com.vd.tyrix.ui.controller.PanelSide;
import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.EntryLocationPersistencePurpose;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Saves the tabs of both panel sides and the active side, and brings them back at the next start.
 * Also resolves stored location texts for favorites and recipes, and the saved remote connections
 * a recipe can name.
 */
public final class PanelPersistenceService {

    public PanelStartState loadStartState() {
        return new PanelStartState(
                sideStartState(
                        PanelPreferences.getLeftLocations(),
                        PanelPreferences.getLeftTabSortStates(),
                        PanelPreferences.getLeftTabViewModes(),
                        PanelPreferences.getLeftActiveTab()),
                sideStartState(
                        PanelPreferences.getRightLocations(),
                        PanelPreferences.getRightTabSortStates(),
                        PanelPreferences.getRightTabViewModes(),
                        PanelPreferences.getRightActiveTab()),
                PanelPreferences.getActivePanel());
    }

    public void persist(PanelHost leftHost, PanelHost rightHost, PanelSide activePanelSide) {
        if (leftHost != null) {
            PanelHost.PersistedTabs tabs = leftHost.persistedTabs();
            PanelPreferences.setLeftTabs(tabs.locations(), sortStateValues(tabs), viewModeValues(tabs));
            PanelPreferences.setLeftActiveTab(tabs.activeTabIndex());
        }
        if (rightHost != null) {
            PanelHost.PersistedTabs tabs = rightHost.persistedTabs();
            PanelPreferences.setRightTabs(tabs.locations(), sortStateValues(tabs), viewModeValues(tabs));
            PanelPreferences.setRightActiveTab(tabs.activeTabIndex());
        }
        PanelPreferences.setActivePanel(activePanelSide);
    }

    /**
     * Whether the location can be saved as a favorite or recipe reference.
     */
    public boolean canPersistLocation(PanelLocation location) {
        return location != null
                && location.provider().persistsLocation(location, EntryLocationPersistencePurpose.USER_SAVED_REFERENCE);
    }

    /**
     * Null for text that names no location, or one its provider does not keep for this purpose.
     */
    public PanelLocation resolveStoredLocation(String text, EntryLocationPersistencePurpose purpose) {
        PanelLocation location = resolveStoredLocationReference(text, purpose);
        // A local reference must still be a directory to be opened as a location.
        if (location != null && location.localPath() != null && !Files.isDirectory(location.localPath())) {
            return null;
        }
        return location;
    }

    /**
     * Like resolveStoredLocation, but the text may also name a file or a path that is gone, as a
     * delete step does.
     */
    public PanelLocation resolveStoredLocationReference(String text, EntryLocationPersistencePurpose purpose) {
        try {
            PanelLocation location = EntryProviders.resolveLocation(text);
            return location != null && location.provider().persistsLocation(location, purpose) ? location : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Every saved FTP, FTPS, SFTP, SMB, WebDAV and S3 connection, in that order.
     */
    public List<SavedRemoteConnectionLocation> savedRemoteConnectionLocations() {
        return savedRemoteConnections().stream()
                .map(saved -> new SavedRemoteConnectionLocation(saved.account().id(), saved.providerId(), saved.account().displayLabel()))
                .toList();
    }

    /**
     * Connects the location of a saved connection, with the password from the secret store. A
     * blank path opens the connection's own folder; another path is taken from the server root
     * when it starts with "/", else from that folder. Null for an unknown id.
     */
    public PanelLocation resolveSavedRemoteConnectionLocation(String connectionId, String remotePath) {
        String id = connectionId == null ? "" : connectionId.trim();
        for (SavedRemoteConnectionSource<?> saved : savedRemoteConnections()) {
            if (!saved.account().id().equals(id)) {
                continue;
            }
            try {
                PanelLocation base = saved.location(password(id));
                if (base == null || remotePath == null || remotePath.isBlank()) {
                    return base;
                }
                URI target = URI.create(base.displayPath()).resolve(new URI(null, null, remotePath.trim(), null));
                return EntryProviders.resolveLocation(target.toString(), base);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    private PanelSideStartState sideStartState(
            List<String> locations,
            List<String> sortStates,
            List<String> viewModes,
            int activeTabIndex
    ) {
        List<PanelLocation> tabLocations = new ArrayList<>();
        List<FileTableSortState> tabSortStates = new ArrayList<>();
        List<FilePanelViewMode> tabViewModes = new ArrayList<>();
        int restoredActiveTabIndex = 0;
        for (int index = 0; index < locations.size(); index++) {
            PanelLocation location = resolveStoredLocationReference(locations.get(index), EntryLocationPersistencePurpose.SESSION_RESTORE);
            // A tab whose location can no longer be resolved is left out.
            if (location == null) {
                continue;
            }
            if (index <= activeTabIndex) {
                restoredActiveTabIndex = tabLocations.size();
            }
            tabLocations.add(location);
            tabSortStates.add(FileTableSortState.fromStorageValue(index < sortStates.size() ? sortStates.get(index) : ""));
            tabViewModes.add(FilePanelViewMode.fromStorageValue(index < viewModes.size() ? viewModes.get(index) : ""));
        }
        return new PanelSideStartState(tabLocations, tabSortStates, tabViewModes, restoredActiveTabIndex);
    }

    private static List<String> sortStateValues(PanelHost.PersistedTabs tabs) {
        return tabs.sortStates().stream().map(FileTableSortState::storageValue).toList();
    }

    private static List<String> viewModeValues(PanelHost.PersistedTabs tabs) {
        return tabs.viewModes().stream().map(FilePanelViewMode::storageValue).toList();
    }

    private static String password(String connectionId) {
        SecretStore secretStore = SystemSecretStore.DEFAULT;
        String password = secretStore.available() ? secretStore.load(connectionId) : null;
        return password == null ? "" : password;
    }

    private static List<SavedRemoteConnectionSource<?>> savedRemoteConnections() {
        List<SavedRemoteConnectionSource<?>> connections = new ArrayList<>();
        addSaved(connections, EntryProviders.ftp().id(), FtpConnectionPreferences.getSavedConnections(), EntryProviders.ftp()::locationFromConnection);
        addSaved(connections, EntryProviders.ftps().id(), FtpsConnectionPreferences.getSavedConnections(), EntryProviders.ftps()::locationFromConnection);
        addSaved(connections, EntryProviders.sftp().id(), SftpConnectionPreferences.getSavedConnections(), EntryProviders.sftp()::locationFromConnection);
        addSaved(connections, EntryProviders.smb().id(), SmbConnectionPreferences.getSavedConnections(), EntryProviders.smb()::locationFromConnection);
        addSaved(connections, EntryProviders.webDav().id(), WebDavConnectionPreferences.getSavedConnections(), EntryProviders.webDav()::locationFromConnection);
        addSaved(connections, EntryProviders.s3().id(), S3ConnectionPreferences.getSavedConnections(), EntryProviders.s3()::locationFromConnection);
        return connections;
    }

    private static <SPEC extends RemoteConnectionSpec> void addSaved(
            List<SavedRemoteConnectionSource<?>> connections,
            String providerId,
            List<? extends SavedRemoteConnection<SPEC>> accounts,
            Function<SPEC, PanelLocation> locationFactory
    ) {
        for (SavedRemoteConnection<SPEC> account : accounts) {
            connections.add(new SavedRemoteConnectionSource<>(providerId, account, locationFactory));
        }
    }

    private record SavedRemoteConnectionSource<SPEC extends RemoteConnectionSpec>(
            String providerId,
            SavedRemoteConnection<SPEC> account,
            Function<SPEC, PanelLocation> locationFactory
    ) {
        PanelLocation location(String password) {
            return locationFactory.apply(account.toSpec(password));
        }
    }

    public record PanelStartState(
            PanelSideStartState leftState,
            PanelSideStartState rightState,
            PanelSide activePanelSide
    ) {
    }

    /**
     * The restorable tabs of one side, with one sort state and view mode per tab.
     */
    public record PanelSideStartState(
            List<PanelLocation> tabLocations,
            List<FileTableSortState> tabSortStates,
            List<FilePanelViewMode> tabViewModes,
            int activeTabIndex
    ) {
    }

    /**
     * A saved remote connection as a recipe shows it: its id, provider and label.
     */
    public record SavedRemoteConnectionLocation(String id, String providerId, String label) {
    }
}
