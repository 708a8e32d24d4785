/*
 * Builds one support object per remote protocol (FTP, FTPS, SFTP, SSH, SMB, WebDAV, S3) and hands
 * them out, together with the prompters that open the remote-connection dialog. Each support wraps
 * a saved-connections store, and every protocol except SSH also gets a connection verifier. The
 * convenience constructors all end in the sixteen-argument constructor, some through the
 * fourteen-argument one. That constructor replaces each null argument with a default: a new dialog
 * service, the system secret store, the protocol's default store or the controller's default
 * verifier. Dialog callbacks, initial dialog state and saved-profile lists all go back through the
 * same supports and the one shared secret store.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.RemoteConnectionDialog;
import com.vd.tyrix.app.dialog.RemoteConnectionPanel;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.remote.SavedRemoteConnection;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.settings.storage.SystemSecretStore;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpSavedConnection;
import com.vd.tyrix.vfs.FtpsSavedConnection;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.S3SavedConnection;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;
import com.vd.tyrix.vfs.SmbConnectionSpec;
import com.vd.tyrix.vfs.SmbSavedConnection;
import com.vd.tyrix.vfs.WebDavConnectionSpec;
import com.vd.tyrix.vfs.WebDavSavedConnection;

import java.util.List;

final class SavedConnectionService {
	private final AppDialogService dialogService;
	/**
	 * Never null after construction. Every support call passes this same store, so the secrets
	 * that saving, listing and removing profiles use all come from one place.
	 */
	private final SecretStore secretStore;
	private final RemoteProtocolSupport<FtpConnectionSpec, FtpSavedConnection> ftpSupport;
	private final RemoteProtocolSupport<FtpConnectionSpec, FtpsSavedConnection> ftpsSupport;
	private final RemoteProtocolSupport<SftpConnectionSpec, SftpSavedConnection> sftpSupport;
	/**
	 * Built from a store alone, with no verifier. Its initial state and saved list use their own
	 * methods, which take no file panel.
	 */
	private final SshConnectionSupport sshSupport;
	private final RemoteProtocolSupport<SmbConnectionSpec, SmbSavedConnection> smbSupport;
	private final RemoteProtocolSupport<WebDavConnectionSpec, WebDavSavedConnection> webDavSupport;
	private final RemoteProtocolSupport<S3ConnectionSpec, S3SavedConnection> s3Support;
	/**
	 * Either the injected prompter or one built by the main constructor that opens the general
	 * connection dialog.
	 */
	private final RemoteConnectionPrompter remoteConnectionPrompter;
	/**
	 * Same instance as remoteConnectionPrompter when a prompter is injected; otherwise it opens
	 * the dialog through the SSH entry point.
	 */
	private final RemoteConnectionPrompter sshConnectionPrompter;

	/**
	 * Delegates to the fourteen-argument constructor with empty stores for FTPS, SSH, SMB and
	 * WebDAV, so those protocols list no saved profiles. FTPS still gets the default FTPS
	 * verifier. The WebDAV verifier arrives as null, so the main constructor substitutes the
	 * default one.
	 */
	SavedConnectionService(
			final AppDialogService dialogService,
			final SecretStore secretStore,
			final SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
			final SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
			final ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
			final ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
			final RemoteConnectionPrompter remoteConnectionPrompter) {
		// SMB gets a no-op verifier here; the S3 store and verifier fall back to defaults.
		this(
			dialogService,
			secretStore,
			ftpSavedConnectionsStore,
			SavedConnectionService.emptyStore(),
			sftpSavedConnectionsStore,
			SavedConnectionService.emptyStore(),
			SavedConnectionService.emptyStore(),
			SavedConnectionService.emptyStore(),
			ftpConnectionVerifier,
			DirectoryNavigationController.ftpsVerifier(),
			sftpConnectionVerifier,
			spec -> { },
			null,
			remoteConnectionPrompter);
	}

	/**
	 * Takes real SMB and WebDAV stores and verifiers. FTPS and SSH stay on empty stores, and S3
	 * falls to its defaults through the fourteen-argument constructor.
	 */
	SavedConnectionService(
			final AppDialogService dialogService,
			final SecretStore secretStore,
			final SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
			final SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
			final SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> smbSavedConnectionsStore,
			final SavedConnectionsStore<WebDavConnectionSpec, WebDavSavedConnection> webDavSavedConnectionsStore,
			final ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
			final ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
			final ConnectionVerifier<SmbConnectionSpec> smbConnectionVerifier,
			final ConnectionVerifier<WebDavConnectionSpec> webDavConnectionVerifier,
			final RemoteConnectionPrompter remoteConnectionPrompter) {
		this(
			dialogService,
			secretStore,
			ftpSavedConnectionsStore,
			SavedConnectionService.emptyStore(),
			sftpSavedConnectionsStore,
			SavedConnectionService.emptyStore(),
			smbSavedConnectionsStore,
			webDavSavedConnectionsStore,
			ftpConnectionVerifier,
			DirectoryNavigationController.ftpsVerifier(),
			sftpConnectionVerifier,
			smbConnectionVerifier,
			webDavConnectionVerifier,
			remoteConnectionPrompter);
	}

	/**
	 * Passing null for WebDAV differs from passing emptyStore(). Null makes the main constructor
	 * load SavedConnectionsStore.webDavDefaults() and the default WebDAV verifier, while FTPS and
	 * SSH get empty stores that list nothing.
	 */
	SavedConnectionService(
			final AppDialogService dialogService,
			final SecretStore secretStore,
			final SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
			final SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
			final SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> smbSavedConnectionsStore,
			final ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
			final ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
			final ConnectionVerifier<SmbConnectionSpec> smbConnectionVerifier,
			final RemoteConnectionPrompter remoteConnectionPrompter) {
		this(
				dialogService,
				secretStore,
				ftpSavedConnectionsStore,
				SavedConnectionService.emptyStore(),
				sftpSavedConnectionsStore,
				SavedConnectionService.emptyStore(),
				smbSavedConnectionsStore,
				null,
				ftpConnectionVerifier,
				DirectoryNavigationController.ftpsVerifier(),
				sftpConnectionVerifier,
				smbConnectionVerifier,
				null,
				remoteConnectionPrompter);
	}

	/**
	 * Fills the S3 store and verifier with null, so the main constructor picks
	 * SavedConnectionsStore.s3Defaults() and DirectoryNavigationController.s3Verifier().
	 */
	SavedConnectionService(
			final AppDialogService dialogService,
			final SecretStore secretStore,
			final SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
			final SavedConnectionsStore<FtpConnectionSpec, FtpsSavedConnection> ftpsSavedConnectionsStore,
			final SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
			final SavedConnectionsStore<SshConnectionSpec, SshSavedConnection> sshSavedConnectionsStore,
			final SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> smbSavedConnectionsStore,
			final SavedConnectionsStore<WebDavConnectionSpec, WebDavSavedConnection> webDavSavedConnectionsStore,
			final ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
			final ConnectionVerifier<FtpConnectionSpec> ftpsConnectionVerifier,
			final ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
			final ConnectionVerifier<SmbConnectionSpec> smbConnectionVerifier,
			final ConnectionVerifier<WebDavConnectionSpec> webDavConnectionVerifier,
			final RemoteConnectionPrompter remoteConnectionPrompter) {
		this(
				dialogService,
				secretStore,
				ftpSavedConnectionsStore,
				ftpsSavedConnectionsStore,
				sftpSavedConnectionsStore,
				sshSavedConnectionsStore,
				smbSavedConnectionsStore,
				webDavSavedConnectionsStore,
				null,
				ftpConnectionVerifier,
				ftpsConnectionVerifier,
				sftpConnectionVerifier,
				smbConnectionVerifier,
				webDavConnectionVerifier,
				null,
				remoteConnectionPrompter);
	}

	/**
	 * Every argument may be null. Each null is resolved to a default before use, so all support
	 * fields end up non-null whichever constructor was called.
	 */
	SavedConnectionService(
				final AppDialogService dialogService,
				final SecretStore secretStore,
				final SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
				final SavedConnectionsStore<FtpConnectionSpec, FtpsSavedConnection> ftpsSavedConnectionsStore,
				final SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
				final SavedConnectionsStore<SshConnectionSpec, SshSavedConnection> sshSavedConnectionsStore,
				final SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> smbSavedConnectionsStore,
				final SavedConnectionsStore<WebDavConnectionSpec, WebDavSavedConnection> webDavSavedConnectionsStore,
				final SavedConnectionsStore<S3ConnectionSpec, S3SavedConnection> s3SavedConnectionsStore,
				final ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
				final ConnectionVerifier<FtpConnectionSpec> ftpsConnectionVerifier,
				final ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
				final ConnectionVerifier<SmbConnectionSpec> smbConnectionVerifier,
				final ConnectionVerifier<WebDavConnectionSpec> webDavConnectionVerifier,
				final ConnectionVerifier<S3ConnectionSpec> s3ConnectionVerifier,
				final RemoteConnectionPrompter remoteConnectionPrompter) {
		// The resolved services are kept in fields because the prompter lambdas below read
		// this.dialogService and this.secretStore rather than the raw parameters.
		this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
		this.secretStore = secretStore == null ? SystemSecretStore.DEFAULT : secretStore;
		final var effectiveFtpStore = ftpSavedConnectionsStore == null ? SavedConnectionsStore.ftpDefaults() : ftpSavedConnectionsStore;
		final var effectiveFtpsStore = ftpsSavedConnectionsStore == null ? SavedConnectionsStore.ftpsDefaults() : ftpsSavedConnectionsStore;
		final var effectiveSftpStore = sftpSavedConnectionsStore == null ? SavedConnectionsStore.sftpDefaults() : sftpSavedConnectionsStore;
		final var effectiveSshStore = sshSavedConnectionsStore == null ? SavedConnectionsStore.sshDefaults() : sshSavedConnectionsStore;
		final var effectiveSmbStore = smbSavedConnectionsStore == null ? SavedConnectionsStore.smbDefaults() : smbSavedConnectionsStore;
		final var effectiveWebDavStore = webDavSavedConnectionsStore == null ? SavedConnectionsStore.webDavDefaults() : webDavSavedConnectionsStore;
		final var effectiveS3Store = s3SavedConnectionsStore == null ? SavedConnectionsStore.s3Defaults() : s3SavedConnectionsStore;
		// Verifier defaults come from DirectoryNavigationController, one static factory per
		// protocol.
		final var effectiveFtpVerifier = ftpConnectionVerifier == null ? DirectoryNavigationController.ftpVerifier() : ftpConnectionVerifier;
		final var effectiveFtpsVerifier = ftpsConnectionVerifier == null ? DirectoryNavigationController.ftpsVerifier() : ftpsConnectionVerifier;
		final var effectiveSftpVerifier = sftpConnectionVerifier == null ? DirectoryNavigationController.sftpVerifier() : sftpConnectionVerifier;
		final var effectiveSmbVerifier = smbConnectionVerifier == null ? DirectoryNavigationController.smbVerifier() : smbConnectionVerifier;
		final var effectiveWebDavVerifier = webDavConnectionVerifier == null ? DirectoryNavigationController.webDavVerifier() : webDavConnectionVerifier;
		final var effectiveS3Verifier = s3ConnectionVerifier == null ? DirectoryNavigationController.s3Verifier() : s3ConnectionVerifier;
		// Each protocol pairs its resolved store with its resolved verifier. FTP and FTPS share
		// the FtpConnectionSpec type but are kept as separate supports with separate stores.
		this.ftpSupport = RemoteProtocolSupport.ftp(
			effectiveFtpStore,
			effectiveFtpVerifier);
		this.ftpsSupport = RemoteProtocolSupport.ftps(
			effectiveFtpsStore,
			effectiveFtpsVerifier);
		this.sftpSupport = RemoteProtocolSupport.sftp(
			effectiveSftpStore,
			effectiveSftpVerifier);
		// SSH takes only the store; no SSH verifier exists among the parameters.
		this.sshSupport = new SshConnectionSupport(effectiveSshStore);
		this.smbSupport = RemoteProtocolSupport.smb(
			effectiveSmbStore,
			effectiveSmbVerifier);
		this.webDavSupport = RemoteProtocolSupport.webDav(
			effectiveWebDavStore,
			effectiveWebDavVerifier);
		this.s3Support = RemoteProtocolSupport.s3(
			effectiveS3Store,
			effectiveS3Verifier);
		// With no injected prompter, two dialog prompters are built. Their delete and
		// save-without-connecting callbacks each route an id or dialog state to the matching
		// protocol's support along with the shared secret store. The lambdas read the fields
		// through this when the dialog calls them, which happens after construction, so every
		// support is already assigned.
		if (remoteConnectionPrompter == null) {
			this.remoteConnectionPrompter = (parent, initial) -> RemoteConnectionDialog.prompt(
				parent,
				this.dialogService,
				initial,
				id -> this.ftpSupport.removeSavedConnection(id, this.secretStore),
				id -> this.ftpsSupport.removeSavedConnection(id, this.secretStore),
				id -> this.sftpSupport.removeSavedConnection(id, this.secretStore),
				id -> this.sshSupport.removeSavedConnection(id, this.secretStore),
				id -> this.smbSupport.removeSavedConnection(id, this.secretStore),
				id -> this.webDavSupport.removeSavedConnection(id, this.secretStore),
				id -> this.s3Support.removeSavedConnection(id, this.secretStore),
				state -> this.ftpSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.ftpsSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.sftpSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.sshSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.smbSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.webDavSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.s3Support.saveWithoutConnecting(state, this.secretStore));
			// Passes exactly the same fourteen callbacks as the general prompter. The only
			// difference is the promptSsh entry point, so deleting or saving any protocol's
			// profile behaves the same from either dialog.
			this.sshConnectionPrompter = (parent, initial) -> RemoteConnectionDialog.promptSsh(
				parent,
				this.dialogService,
				initial,
				id -> this.ftpSupport.removeSavedConnection(id, this.secretStore),
				id -> this.ftpsSupport.removeSavedConnection(id, this.secretStore),
				id -> this.sftpSupport.removeSavedConnection(id, this.secretStore),
				id -> this.sshSupport.removeSavedConnection(id, this.secretStore),
				id -> this.smbSupport.removeSavedConnection(id, this.secretStore),
				id -> this.webDavSupport.removeSavedConnection(id, this.secretStore),
				id -> this.s3Support.removeSavedConnection(id, this.secretStore),
				state -> this.ftpSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.ftpsSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.sftpSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.sshSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.smbSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.webDavSupport.saveWithoutConnecting(state, this.secretStore),
				state -> this.s3Support.saveWithoutConnecting(state, this.secretStore));
		} else {
			// An injected prompter serves both the general and the SSH request, so sshPrompter()
			// returns the same object as prompter().
			this.remoteConnectionPrompter = remoteConnectionPrompter;
			this.sshConnectionPrompter = remoteConnectionPrompter;
		}
	}

	/**
	 * Builds the dialog's starting state. The preselected protocol follows the active panel's
	 * current location, and every protocol's section is filled from its support.
	 */
	RemoteConnectionDialog.DialogState initialDialogState(final FilePanel activePanel) {
		// Starts from the dialog's default protocol, which stays in place when the panel or its
		// location is null or when the provider id matches none of the checks below.
		var protocol = RemoteConnectionDialog.defaultProtocol();
		// Compares the location's provider id against each entry provider's id in turn; the first
		// match wins. For example, a panel browsing an SFTP location yields Protocol.SFTP. SSH has
		// no check here, so it is never preselected from a location.
		if (activePanel != null && activePanel.getCurrentLocation() != null) {
			if (activePanel.getCurrentLocation().providerId().equals(EntryProviders.ftp().id())) {
				protocol = RemoteConnectionDialog.Protocol.FTP;
			} else if (activePanel.getCurrentLocation().providerId().equals(EntryProviders.ftps().id())) {
				protocol = RemoteConnectionDialog.Protocol.FTPS;
			} else if (activePanel.getCurrentLocation().providerId().equals(EntryProviders.sftp().id())) {
				protocol = RemoteConnectionDialog.Protocol.SFTP;
			} else if (activePanel.getCurrentLocation().providerId().equals(EntryProviders.smb().id())) {
				protocol = RemoteConnectionDialog.Protocol.SMB;
			} else if (activePanel.getCurrentLocation().providerId().equals(EntryProviders.webDav().id())) {
				protocol = RemoteConnectionDialog.Protocol.WEBDAV;
			} else if (activePanel.getCurrentLocation().providerId().equals(EntryProviders.s3().id())) {
				protocol = RemoteConnectionDialog.Protocol.S3;
			}
		}
		// Each protocol's section is computed regardless of the chosen protocol. All supports
		// except SSH receive the panel, and SSH's state depends only on the secret store.
		return new RemoteConnectionDialog.DialogState(
			protocol,
			this.ftpSupport.initialDialogState(activePanel, this.secretStore),
			this.ftpsSupport.initialDialogState(activePanel, this.secretStore),
			this.sftpSupport.initialDialogState(activePanel, this.secretStore),
			this.sshSupport.initialDialogState(this.secretStore),
			this.smbSupport.initialDialogState(activePanel, this.secretStore),
			this.webDavSupport.initialDialogState(activePanel, this.secretStore),
			this.s3Support.initialDialogState(activePanel, this.secretStore));
	}

	/**
	 * Returns the prompter resolved in the constructor; it is never null.
	 */
	RemoteConnectionPrompter prompter() {
		return this.remoteConnectionPrompter;
	}

	RemoteConnectionPrompter sshPrompter() {
		return this.sshConnectionPrompter;
	}

	/**
	 * The accessors return the shared support instances. Saving or removing through them changes
	 * the same stores the dialog callbacks use.
	 */
	RemoteProtocolSupport<FtpConnectionSpec, FtpSavedConnection> ftpSupport() {
		return this.ftpSupport;
	}

	RemoteProtocolSupport<FtpConnectionSpec, FtpsSavedConnection> ftpsSupport() {
		return this.ftpsSupport;
	}

	RemoteProtocolSupport<SftpConnectionSpec, SftpSavedConnection> sftpSupport() {
		return this.sftpSupport;
	}

	SshConnectionSupport sshSupport() {
		return this.sshSupport;
	}

	RemoteProtocolSupport<SmbConnectionSpec, SmbSavedConnection> smbSupport() {
		return this.smbSupport;
	}

	RemoteProtocolSupport<WebDavConnectionSpec, WebDavSavedConnection> webDavSupport() {
		return this.webDavSupport;
	}

	RemoteProtocolSupport<S3ConnectionSpec, S3SavedConnection> s3Support() {
		return this.s3Support;
	}

	/**
	 * Passes a null panel so the state does not depend on any current location, then keeps only
	 * the saved profiles from it. The same pattern applies to FTPS, SFTP, SMB, WebDAV and S3
	 * below.
	 */
	List<RemoteConnectionPanel.SavedConnectionProfile<FtpConnectionSpec, FtpSavedConnection>> savedFtpConnections() {
		return this.ftpSupport.initialDialogState(null, this.secretStore).savedConnections();
	}

	List<RemoteConnectionPanel.SavedConnectionProfile<FtpConnectionSpec, FtpsSavedConnection>> savedFtpsConnections() {
		return this.ftpsSupport.initialDialogState(null, this.secretStore).savedConnections();
	}

	List<RemoteConnectionPanel.SavedConnectionProfile<SftpConnectionSpec, SftpSavedConnection>> savedSftpConnections() {
		return this.sftpSupport.initialDialogState(null, this.secretStore).savedConnections();
	}

	/**
	 * SSH exposes its saved profiles directly instead of going through an initial dialog state.
	 */
	List<RemoteConnectionPanel.SavedConnectionProfile<SshConnectionSpec, SshSavedConnection>> savedSshConnections() {
		return this.sshSupport.savedConnections(this.secretStore);
	}

	List<RemoteConnectionPanel.SavedConnectionProfile<SmbConnectionSpec, SmbSavedConnection>> savedSmbConnections() {
		return this.smbSupport.initialDialogState(null, this.secretStore).savedConnections();
	}

	List<RemoteConnectionPanel.SavedConnectionProfile<WebDavConnectionSpec, WebDavSavedConnection>> savedWebDavConnections() {
		return this.webDavSupport.initialDialogState(null, this.secretStore).savedConnections();
	}

	List<RemoteConnectionPanel.SavedConnectionProfile<S3ConnectionSpec, S3SavedConnection>> savedS3Connections() {
		return this.s3Support.initialDialogState(null, this.secretStore).savedConnections();
	}

	/**
	 * A store that never holds connections. The convenience constructors use it for protocols
	 * their callers do not supply.
	 */
	private static <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> SavedConnectionsStore<SPEC, ACCOUNT> emptyStore() {
		return new SavedConnectionsStore<>() {
			@Override
			public List<ACCOUNT> load() {
				// Returns an empty list, so dialogs and saved-profile lists show nothing for that
				// protocol.
				return List.of();
			}

			@Override
			public ACCOUNT save(final String existingId, final String displayName, final SPEC spec) {
				// Saving through an empty store throws UnsupportedOperationException. A
				// save-without-connecting request for such a protocol therefore fails instead of
				// storing a profile.
				throw new UnsupportedOperationException();
			}

			@Override
			public void remove(final String id) {
				// Removal also throws UnsupportedOperationException. No listed profile can exist
				// here, since load returns an empty list.
				throw new UnsupportedOperationException();
			}
		};
	}
}
