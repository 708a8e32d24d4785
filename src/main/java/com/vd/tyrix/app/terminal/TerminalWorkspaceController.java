/*
 * Builds a single terminal workspace view only when first needed and keeps it for all later
 * requests. The first time the view is obtained, it restores the SSH tabs saved in preferences.
 * Each open method first checks its input and then asks the view to open a tab. It then shows the
 * workspace through a replaceable presenter callback and focuses the terminal. Query and close
 * methods do nothing while no view exists. persistState writes the saved SSH connection ids and
 * active tab index back to preferences, or clears them when no view was ever created.
 */
package com.vd.tyrix.app.terminal;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.SshHostKeyTrustDialogPrompter;
import com.vd.tyrix.app.dialog.SshKeyboardInteractiveDialogPrompter;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.settings.model.TerminalSettings;
import com.vd.tyrix.settings.storage.SshTerminalPreferences;
import com.vd.tyrix.settings.storage.SystemSecretStore;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.swing.JComponent;

public final class TerminalWorkspaceController {
  private final Component parent;
  private final AppDialogService dialogService;
  private final LocalTerminalSessionManager localSessionManager;
  private final SshTerminalSessionManager sshSessionManager;
  private final Supplier<TerminalSettings> terminalSettingsSupplier;
  private final Supplier<Path> defaultDirectorySupplier;
  private Runnable windowStateChangeListener = () -> {};
  private Runnable workspacePresenter = () -> {};
  private TabStripColors tabStripColors = TabStripColors.darkDefaults();
  private TerminalWorkspaceView terminalView;
  private boolean restoredPersistedSshTabs;

  /**
   * Null dependencies are replaced with defaults. The SSH manager receives suppliers rather than
   * prompter objects, and the lambdas read the parent and dialogService fields, which by then
   * already hold the null-replaced service.
   */
  public TerminalWorkspaceController(
      final Component parent,
      final AppDialogService dialogService,
      final RemoteSessionLogService remoteSessionLogService,
      final Supplier<TerminalSettings> terminalSettingsSupplier,
      final Supplier<Path> defaultDirectorySupplier) {
    this.parent = parent;
    this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
    this.localSessionManager = new LocalTerminalSessionManager();
    this.terminalSettingsSupplier =
        terminalSettingsSupplier == null ? TerminalSettings::defaults : terminalSettingsSupplier;
    this.defaultDirectorySupplier =
        defaultDirectorySupplier == null
            ? TerminalWorkspaceController::homeDirectory
            : defaultDirectorySupplier;
    this.sshSessionManager =
        new SshTerminalSessionManager(
            SystemSecretStore.DEFAULT,
            remoteSessionLogService == null ? new RemoteSessionLogService() : remoteSessionLogService,
            () -> new SshHostKeyTrustDialogPrompter(this.parent, this.dialogService),
            () -> new SshKeyboardInteractiveDialogPrompter(this.parent));
  }

  /**
   * The directory is validated before view() is called, so a missing or non-directory path throws
   * without creating the workspace.
   */
  public void openAt(final Path directory) throws IOException {
    final Path normalizedDirectory = normalizeDirectory(directory);
    view().openLocalAt(normalizedDirectory);
    showTerminalWorkspaceInternal();
  }

  /**
   * Only locations from the SFTP provider are accepted; null or any other provider throws before
   * the view is created.
   */
  public void openFromSftp(final PanelLocation location) throws IOException {
    if (location == null || !EntryProviders.sftp().id().equals(location.providerId())) {
      throw new IOException(I18n.tr("error.terminal_not_supported_here"));
    }
    view().openSshFromSftp(location);
    showTerminalWorkspaceInternal();
  }

  /**
   * A spec that cannot produce a URI is rejected before any tab is opened.
   */
  public void open(final SshConnectionSpec spec) throws IOException {
    if (spec == null || spec.toUri() == null) {
      throw new IOException(I18n.tr("error.invalid_ssh_connection"));
    }
    view().openSsh(spec);
    showTerminalWorkspaceInternal();
  }

  public void openSavedConnection(final String connectionId) throws IOException {
    if (!sshSessionManager.canRestoreSavedConnection(connectionId)) {
      throw new IOException(I18n.tr("error.invalid_ssh_connection"));
    }
    view().openSavedSshConnection(connectionId);
    showTerminalWorkspaceInternal();
  }

  /**
   * When the saved id cannot be restored, this delegates to open(fallbackSpec), which still throws
   * if the fallback is null or has no URI.
   */
  public void openSavedConnection(final String connectionId, final SshConnectionSpec fallbackSpec)
      throws IOException {
    if (sshSessionManager.canRestoreSavedConnection(connectionId)) {
      view().openSavedSshConnection(connectionId);
      showTerminalWorkspaceInternal();
      return;
    }
    open(fallbackSpec);
  }

  /**
   * Unlike component(), this never creates the view, so it reports false until something has
   * opened the workspace.
   */
  public boolean hasTerminalWindow() {
    return terminalView != null && terminalView.hasTabs();
  }

  public void showTerminalWindow() {
    showTerminalWorkspace();
  }

  public void showTerminalWorkspace() {
    showTerminalWorkspaceInternal();
  }

  /**
   * The first call creates the view, restores persisted SSH tabs and notifies the window-state
   * listener; later calls return the same instance.
   */
  public JComponent component() {
    return view();
  }

  /**
   * A null presenter becomes a no-op, so run() can always be called without a null check.
   */
  public void setWorkspacePresenter(final Runnable presenter) {
    workspacePresenter = presenter == null ? () -> {} : presenter;
  }

  public void setWindowStateChangeListener(final Runnable listener) {
    windowStateChangeListener = listener == null ? () -> {} : listener;
  }

  public void requestFocusInTerminal() {
    view().requestTerminalFocus();
  }

  public void openNewTab() {
    view().openLocalNewTab();
    showTerminalWorkspaceInternal();
  }

  /**
   * Reports true only once the view exists, even though openNewTab would create it on demand.
   */
  public boolean canOpenNewTab() {
    return terminalView != null;
  }

  public void reopenCurrentTab() {
    if (terminalView == null) {
      return;
    }
    // Focus is requested again after reopening so typing continues in the new tab.
    terminalView.reopenCurrentTab();
    terminalView.requestTerminalFocus();
  }

  public boolean canReopenCurrentTab() {
    return terminalView != null && terminalView.canReopenCurrentTab();
  }

  public void closeCurrentTab() {
    if (terminalView == null) {
      return;
    }
    terminalView.closeCurrentTab();
    terminalView.requestTerminalFocus();
  }

  public boolean canCloseCurrentTab() {
    return terminalView != null && terminalView.canCloseCurrentTab();
  }

  public void closeAllTabs() {
    if (terminalView == null) {
      return;
    }
    terminalView.closeAllTabs();
  }

  public boolean canCloseAllTabs() {
    return terminalView != null && terminalView.canCloseAllTabs();
  }

  public void closeAllSessions() {
    if (terminalView != null) {
      terminalView.closeAllSessions();
    }
  }

  /**
   * When the workspace was never opened in this run, the stored SSH tabs are cleared rather than
   * kept.
   */
  public void persistState() {
    if (terminalView == null) {
      SshTerminalPreferences.clear();
      return;
    }
    SshTerminalPreferences.setTabs(
        terminalView.persistentSavedSshConnectionIds(),
        terminalView.persistentActiveSshTabIndex());
  }

  /**
   * Only an existing view is updated; a view created later reads its settings through
   * terminalSettingsSupplier.
   */
  public void applyTerminalSettings(final TerminalSettings settings) {
    if (terminalView != null) {
      terminalView.applyTerminalSettings(settings);
    }
  }

  public void applyTabStripColors(final TabStripColors colors) {
    // The colors are cached so that a view created afterwards receives them in view().
    tabStripColors = colors == null ? TabStripColors.darkDefaults() : colors;
    if (terminalView != null) {
      terminalView.applyTabStripColors(tabStripColors);
    }
  }

  private void showTerminalWorkspaceInternal() {
    // Called for its side effect of guaranteeing terminalView is non-null before the presenter
    // runs and focus is requested.
    view();
    workspacePresenter.run();
    terminalView.requestTerminalFocus();
  }

  /**
   * The order is create, attach the state listener, apply cached colors, restore saved tabs, then
   * notify. The listener is therefore fired once per creation, after restored tabs exist.
   * Restoration is attempted on every call but guarded by a flag.
   */
  private TerminalWorkspaceView view() {
    boolean created = false;
    if (terminalView == null) {
      terminalView =
          new TerminalWorkspaceView(
              dialogService,
              localSessionManager,
              sshSessionManager,
              terminalSettingsSupplier,
              defaultDirectorySupplier);
      terminalView.setStateChangeListener(this::notifyWindowStateChanged);
      terminalView.applyTabStripColors(tabStripColors);
      created = true;
    }
    restorePersistedSshTabsIfNeeded();
    if (created) {
      notifyWindowStateChanged();
    }
    return terminalView;
  }

  private void restorePersistedSshTabsIfNeeded() {
    if (restoredPersistedSshTabs || terminalView == null) {
      return;
    }
    // The flag is set before restoring, so a failing restore or a re-entrant view() call cannot
    // restore the same tabs twice.
    restoredPersistedSshTabs = true;
    terminalView.restoreSavedSshConnectionTabs(
        SshTerminalPreferences.getConnectionIds(),
        SshTerminalPreferences.getActiveTab());
  }

  private void notifyWindowStateChanged() {
    windowStateChangeListener.run();
  }

  private static Path normalizeDirectory(final Path directory) throws IOException {
    if (directory == null || !Files.isDirectory(directory)) {
      throw new IOException(I18n.tr("error.invalid_destination"));
    }
    // A relative path is resolved against the working directory and redundant segments are
    // removed, e.g. /home/u/a/../b becomes /home/u/b.
    return directory.toAbsolutePath().normalize();
  }

  private static Path homeDirectory() {
    // If user.home is unset, "." resolves to the current working directory.
    return Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();
  }
}
