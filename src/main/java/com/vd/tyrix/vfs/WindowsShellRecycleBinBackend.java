/*
 * Reads and acts on the Windows recycle bin through the Shell.Application COM object via JNA. Each
 * list, restore or delete call creates its own Factory, opens the recycle bin namespace, walks its
 * items by index, and disposes all COM objects in a finally block. Entries take their id from the
 * shell item's path, or from a composite of name, original path, deletion time and index. Restore
 * and delete re-enumerate the bin and invoke a shell verb on the first item with a matching id.
 * Individual property reads turn COM errors into defaults rather than failures.
 */
package com.vd.tyrix.vfs;

import com.sun.jna.platform.win32.COM.util.Factory;
import com.sun.jna.platform.win32.COM.util.IDispatch;
import com.sun.jna.platform.win32.COM.util.annotation.ComObject;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

final class WindowsShellRecycleBinBackend implements WindowsRecycleBinBackend {

	/**
	 * Special-folder id passed to the shell's NameSpace method to open the recycle bin.
	 */
	private static final int SSF_BITBUCKET = 10;
	/**
	 * Property keys read through the item's ExtendedProperty method.
	 */
	private static final String RECYCLE_DELETED_FROM = "System.Recycle.DeletedFrom";
	private static final String RECYCLE_DATE_DELETED = "System.Recycle.DateDeleted";

	@Override
	public boolean available() {
		return PlatformSupport.isWindows();
	}

	@Override
	public String unavailableMessage() {
		return I18n.tr("error.trash_not_supported");
	}

	@Override
	public List<WindowsRecycleBinEntry> list() throws IOException {
		// Off Windows this returns an empty list instead of throwing.
		if (!available()) {
			return List.of();
		}

		Factory factory = new Factory();
		try {
			IDispatch items = recycleBinItems(factory);
			if (items == null) {
				return List.of();
			}
			// The count is clamped to zero or more, so a bad Count value gives no iterations.
			int count = intValue(property(items, "Count"));
			List<WindowsRecycleBinEntry> entries = new ArrayList<>();
			for (int index = 0; index < count; index++) {
				IDispatch item = items.invokeMethod(IDispatch.class, "Item", index);
				WindowsRecycleBinEntry entry = entryFromShellItem(index, item);
				// Null items are dropped.
				if (entry != null && !entry.id().isBlank()) {
					entries.add(entry);
				}
			}
			return List.copyOf(entries);
		} catch (RuntimeException ex) {
			throw new IOException(I18n.tr("error.trash_unavailable"), ex);
		} finally {
			// Releases every COM object created through this factory, including on error.
			factory.disposeAll();
		}
	}

	@Override
	public boolean canRestore(String id) {
		return available() && id != null && !id.isBlank();
	}

	@Override
	public void restore(String id) throws IOException {
		if (!available()) {
			throw new IOException(I18n.tr("error.trash_not_supported"));
		}
		if (id == null || id.isBlank()) {
			throw new IOException(I18n.tr("error.trash_restore_not_supported"));
		}
		// Restore is refused for entries whose original location is unknown, before any verb runs.
		invokeEntryVerb(id, "undelete", entry -> {
			if (entry.originalPath().isEmpty()) {
				throw new IOException(I18n.tr("error.trash_restore_not_supported"));
			}
		}, I18n.tr("error.trash_restore_failed", id));
	}

	@Override
	public boolean canDelete(String id) {
		return available() && id != null && !id.isBlank();
	}

	@Override
	public void delete(String id) throws IOException {
		if (!available()) {
			throw new IOException(I18n.tr("error.trash_not_supported"));
		}
		if (id == null || id.isBlank()) {
			throw new IOException(I18n.tr("error.trash_delete_not_supported"));
		}
		invokeEntryVerb(id, "delete", ignored -> {
		}, I18n.tr("error.trash_delete_failed", id));
	}

	private static IDispatch recycleBinItems(Factory factory) {
		ShellApplication shell = factory.createObject(ShellApplication.class);
		IDispatch folder = shell.invokeMethod(IDispatch.class, "NameSpace", SSF_BITBUCKET);
		return folder == null ? null : folder.invokeMethod(IDispatch.class, "Items");
	}

	/**
	 * Only the first item with an equal id is acted on, and the validator runs before the verb.
	 * IOExceptions, such as validator refusals or the not-found case, pass through unchanged,
	 * while COM runtime errors are wrapped with failureMessage. Composite ids contain the
	 * enumeration index, so they only match an item at the same position.
	 */
	private void invokeEntryVerb(String id, String verb, EntryValidator validator, String failureMessage) throws IOException {
		Factory factory = new Factory();
		try {
			IDispatch items = recycleBinItems(factory);
			if (items == null) {
				throw new IOException(I18n.tr("error.trash_unavailable"));
			}
			int count = intValue(property(items, "Count"));
			for (int index = 0; index < count; index++) {
				IDispatch item = items.invokeMethod(IDispatch.class, "Item", index);
				WindowsRecycleBinEntry entry = entryFromShellItem(index, item);
				if (entry == null || !id.equals(entry.id())) {
					continue;
				}
				if (validator != null) {
					validator.validate(entry);
				}
				// Runs the named shell verb, such as "undelete" or "delete", on the matched item.
				item.invokeMethod(Object.class, "InvokeVerb", verb);
				return;
			}
			throw new IOException(I18n.tr("error.trash_unavailable"));
		} catch (IOException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw new IOException(failureMessage, ex);
		} finally {
			factory.disposeAll();
		}
	}

	private static WindowsRecycleBinEntry entryFromShellItem(int index, IDispatch item) {
		if (item == null) {
			return null;
		}
		String displayName = text(property(item, "Name"));
		String shellPath = text(property(item, "Path"));
		String deletedFrom = text(extendedProperty(item, RECYCLE_DELETED_FROM));
		Instant deletedAt = instant(extendedProperty(item, RECYCLE_DATE_DELETED));
		long sizeBytes = longValue(property(item, "Size"));
		boolean directory = booleanValue(property(item, "IsFolder"));
		Optional<Path> originalPath = originalPath(deletedFrom, displayName);
		// Example without a shell path: name "a.txt", original "C:\x\a.txt", unknown date and
		// index 2 give "a.txt|C:\x\a.txt|1970-01-01T00:00:00Z|2".
		String id = !shellPath.isBlank()
			? shellPath
			: displayName + "|" + originalPath.map(Path::toString).orElse("") + "|" + deletedAt + "|" + index;
		return new WindowsRecycleBinEntry(id, displayName, originalPath, deletedAt, sizeBytes, directory);
	}

	/**
	 * The original location is the folder it was deleted from, joined with the display name. A
	 * path that cannot be parsed gives empty.
	 */
	private static Optional<Path> originalPath(String deletedFrom, String displayName) {
		if (deletedFrom == null || deletedFrom.isBlank() || displayName == null || displayName.isBlank()) {
			return Optional.empty();
		}
		try {
			return Optional.of(Path.of(deletedFrom).resolve(displayName));
		} catch (InvalidPathException ex) {
			return Optional.empty();
		}
	}

	private static Object property(IDispatch dispatch, String name) {
		try {
			// Missing arguments and COM errors both yield null, which the converters below map to
			// defaults.
			return dispatch == null || name == null || name.isBlank() ? null : dispatch.getProperty(Object.class, name);
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private static Object extendedProperty(IDispatch dispatch, String name) {
		try {
			return dispatch == null || name == null || name.isBlank() ? null : dispatch.invokeMethod(Object.class, "ExtendedProperty", name);
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString().trim();
	}

	/**
	 * Negative numbers clamp to 0. Non-numeric text, including an empty string from null, gives 0.
	 */
	private static int intValue(Object value) {
		if (value instanceof Number number) {
			return Math.max(number.intValue(), 0);
		}
		try {
			return Math.max(Integer.parseInt(text(value)), 0);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static long longValue(Object value) {
		if (value instanceof Number number) {
			return Math.max(number.longValue(), 0L);
		}
		try {
			return Math.max(Long.parseLong(text(value)), 0L);
		} catch (NumberFormatException ex) {
			return 0L;
		}
	}

	private static boolean booleanValue(Object value) {
		if (value instanceof Boolean bool) {
			return bool;
		}
		String text = text(value);
		// Only "true" (any case) or "1" count as true.
		return "true".equalsIgnoreCase(text) || "1".equals(text);
	}

	/**
	 * Any other value type, or null, maps to EPOCH.
	 */
	private static Instant instant(Object value) {
		if (value instanceof Date date) {
			return date.toInstant();
		}
		if (value instanceof Instant instant) {
			return instant;
		}
		return Instant.EPOCH;
	}

	/**
	 * JNA creates this COM object by its ProgID.
	 */
	@ComObject(progId = "Shell.Application")
	private interface ShellApplication extends IDispatch {
	}

	/**
	 * Check run on the matched entry before its verb; throwing aborts the action.
	 */
	@FunctionalInterface
	private interface EntryValidator {
		void validate(WindowsRecycleBinEntry entry) throws IOException;
	}
}
