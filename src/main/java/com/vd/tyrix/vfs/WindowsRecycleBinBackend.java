/*
 * Defines recycle bin access: availability, listing, lookup by id, and optional restore and
 * delete. entry and restoreTarget are built on list. The defaults report restore and delete as
 * impossible and throw if they are called anyway. unavailable() returns a stub that lists nothing
 * and reports the trash as unsupported.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

interface WindowsRecycleBinBackend {

	boolean available();

	String unavailableMessage();

	List<WindowsRecycleBinEntry> list() throws IOException;

	/**
	 * A null or blank id returns empty without listing. Otherwise every lookup re-lists the whole
	 * bin and takes the first entry with an equal id.
	 */
	default Optional<WindowsRecycleBinEntry> entry(String id) throws IOException {
		if (id == null || id.isBlank()) {
			return Optional.empty();
		}
		return list().stream().filter(entry -> id.equals(entry.id())).findFirst();
	}

	default Optional<Path> restoreTarget(String id) throws IOException {
		return entry(id).flatMap(WindowsRecycleBinEntry::originalPath);
	}

	/**
	 * By default the answer is false, matching restore, which throws below.
	 */
	default boolean canRestore(String id) {
		return false;
	}

	default void restore(String id) throws IOException {
		throw new IOException(I18n.tr("error.trash_restore_not_supported"));
	}

	default boolean canDelete(String id) {
		return false;
	}

	default void delete(String id) throws IOException {
		throw new IOException(I18n.tr("error.trash_delete_not_supported"));
	}

	/**
	 * Returns a backend for platforms without a recycle bin; it inherits the refusing restore and
	 * delete defaults.
	 */
	static WindowsRecycleBinBackend unavailable() {
		return new WindowsRecycleBinBackend() {
			@Override
			public boolean available() {
				return false;
			}

			@Override
			public String unavailableMessage() {
				return I18n.tr("error.trash_not_supported");
			}

			@Override
			public List<WindowsRecycleBinEntry> list() {
				return List.of();
			}
		};
	}
}
