/*
 * Reads and writes Linux ACLs by running getfacl and setfacl, converting between their text and
 * the EntryAttributes entry model. readAclDetails runs getfacl and parses named user and group
 * lines into ALLOW entries. applyAclDetails converts entries to setfacl specs before any command
 * runs, then either replaces them in one setfacl call or clears the ACL when no specs remain.
 * Default ACL entries map to the FILE_INHERIT plus DIRECTORY_INHERIT flags on read, and either
 * flag maps back to a "d:" prefix on write.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.vfs.EntryAttributes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * POSIX ACL gateway that shells out to `getfacl`/`setfacl` on Linux.
 */
final class LinuxAclCommandBackend {
    /**
     * Computed once at class load. If either tool is not on PATH at that moment, every read
     * returns null and every apply does nothing for the life of the process.
     */
    private static final boolean AVAILABLE = PlatformSupport.isLinux()
            && executableExists("getfacl") && executableExists("setfacl");

    /**
     * Only these three permissions have a setfacl letter, and toLinuxPermissions rejects any entry
     * that holds another permission.
     */
    private static final Map<AclEntryPermission, Character> PERMISSION_TO_CHAR = Map.of(
            AclEntryPermission.READ_DATA, 'r',
            AclEntryPermission.WRITE_DATA, 'w',
            AclEntryPermission.EXECUTE, 'x'
    );

    /**
     * Returns null when the backend is unavailable, the path is null or the path does not exist.
     * NOFOLLOW_LINKS makes a dangling symlink count as existing. The details returned are always
     * marked editable.
     */
    EntryAttributes.AclDetails readAclDetails(Path path) throws IOException {
        if (!isAvailable() || path == null || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        // The -c option drops getfacl's comment header, though parseEntries skips lines starting
        // with '#' anyway.
        CommandResult result = run("getfacl", "-c", path.toString());
        if (result.exitCode() != 0) {
            throw new IOException(I18n.tr("error.acl_read_failed", result.stderr()));
        }
        return new EntryAttributes.AclDetails(parseEntries(result.stdout()), true);
    }

    /**
     * Replaces the whole ACL, so the result holds exactly the given entries. The entries are
     * converted first, so one that setfacl cannot express throws before anything changes. An empty
     * entry list leaves the path with no extended ACL entries.
     */
    void applyAclDetails(Path path, EntryAttributes.AclDetails aclDetails) throws IOException {
        if (!isAvailable() || path == null || aclDetails == null || !aclDetails.editable()) {
            return;
        }
        // If every entry is null or has a blank principal, no specs are produced and the path is
        // cleared rather than left unchanged.
        List<String> specs = toSetfaclSpecs(aclDetails.entries());
        if (specs.isEmpty()) {
            clearAcl(path);
            return;
        }
        // All entries go in one comma-joined -m argument, e.g. "u:alice:rw-,d:g:staff:r-x". The -b
        // in the same call removes the old entries, access and default, only once setfacl has
        // parsed the new ones, so an unknown user or group leaves the ACL as it was.
        CommandResult result = run("setfacl", "-b", "-m", String.join(",", specs), path.toString());
        if (result.exitCode() != 0) {
            throw new IOException(I18n.tr("error.acl_apply_failed", result.stderr()));
        }
    }

    boolean isAvailable() {
        return AVAILABLE;
    }

    /**
     * Only named user and group lines become entries. Lines such as "user::rw-", "mask::r--" and
     * "other::r--" are dropped because their principal is blank or their kind is neither user nor
     * group. For example, "default:group:staff:r-x" becomes a group entry for staff with
     * READ_DATA, EXECUTE and both inherit flags.
     */
    static List<EntryAttributes.AclEntryData> parseEntries(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        List<EntryAttributes.AclEntryData> entries = new ArrayList<>();
        // \R matches any line-break sequence, so CRLF output splits the same way as LF.
        for (String rawLine : text.split("\\R")) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            boolean defaultEntry = false;
            if (line.startsWith("default:")) {
                defaultEntry = true;
                line = line.substring("default:".length());
            }
            // With a limit of 3, any further colons stay in the permission part. A line with fewer
            // than three fields is skipped.
            String[] parts = line.split(":", 3);
            if (parts.length != 3) {
                continue;
            }
            String kind = parts[0].trim();
            String principal = parts[1].trim();
            String permissions = parts[2].trim();
            // && binds tighter than ||, so the line is skipped when the kind is neither user nor
            // group, or when the principal is blank.
            if (!"user".equals(kind) && !"group".equals(kind) || principal.isBlank()) {
                continue;
            }

            Set<AclEntryPermission> mappedPermissions = EnumSet.noneOf(AclEntryPermission.class);
            // Only the first three positions are examined. Trailing text after the rwx triple,
            // such as an effective-rights annotation, does not affect the result.
            if (permissions.length() > 0 && permissions.charAt(0) == 'r') {
                mappedPermissions.add(AclEntryPermission.READ_DATA);
            }
            if (permissions.length() > 1 && permissions.charAt(1) == 'w') {
                mappedPermissions.add(AclEntryPermission.WRITE_DATA);
            }
            if (permissions.length() > 2 && permissions.charAt(2) == 'x') {
                mappedPermissions.add(AclEntryPermission.EXECUTE);
            }

            Set<AclEntryFlag> flags = defaultEntry
                    ? EnumSet.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                    : EnumSet.noneOf(AclEntryFlag.class);

            // getfacl text carries no entry type, so every parsed entry is ALLOW.
            entries.add(new EntryAttributes.AclEntryData(
                    principal,
                    "group".equals(kind),
                    AclEntryType.ALLOW,
                    mappedPermissions,
                    flags));
        }
        return entries;
    }

    /**
     * Null entries and entries with a blank principal are skipped. The method throws on a
     * non-ALLOW type, on any extra tokens and on NO_PROPAGATE_INHERIT or INHERIT_ONLY, so it never
     * returns a partial list. For example, group staff with READ_DATA, EXECUTE and
     * DIRECTORY_INHERIT yields "d:g:staff:r-x".
     */
    static List<String> toSetfaclSpecs(List<EntryAttributes.AclEntryData> entries) throws IOException {
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        List<String> specs = new ArrayList<>();
        for (EntryAttributes.AclEntryData entry : entries) {
            if (entry == null || entry.principal().isBlank()) {
                continue;
            }
            if (entry.type() != AclEntryType.ALLOW) {
                throw new IOException(I18n.tr("error.acl_linux_allow_only"));
            }
            if (!entry.extraPermissions().isEmpty() || !entry.extraFlags().isEmpty()) {
                throw new IOException(I18n.tr("error.acl_linux_extra_tokens_unsupported"));
            }
            if (entry.flags().contains(AclEntryFlag.NO_PROPAGATE_INHERIT)
                    || entry.flags().contains(AclEntryFlag.INHERIT_ONLY)) {
                throw new IOException(I18n.tr("error.acl_linux_inheritance_flags_unsupported"));
            }
            String permissions = toLinuxPermissions(entry.permissions());
            // Either inherit flag alone is enough to make the spec a default entry.
            boolean defaultEntry = entry.flags().contains(AclEntryFlag.FILE_INHERIT)
                    || entry.flags().contains(AclEntryFlag.DIRECTORY_INHERIT);
            specs.add((defaultEntry ? "d:" : "")
                    + (entry.group() ? "g:" : "u:")
                    + entry.principal()
                    + ":"
                    + permissions);
        }
        return specs;
    }

    /**
     * Used only when there are no specs. On directories, a second call with -k removes the default
     * entries. If that call fails, the changes made by the first call have already taken effect.
     */
    private void clearAcl(Path path) throws IOException {
        CommandResult clearAccess = run("setfacl", "-b", path.toString());
        if (clearAccess.exitCode() != 0) {
            throw new IOException(I18n.tr("error.acl_clear_failed", clearAccess.stderr()));
        }
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            CommandResult clearDefault = run("setfacl", "-k", path.toString());
            if (clearDefault.exitCode() != 0) {
                throw new IOException(I18n.tr("error.acl_default_clear_failed", clearDefault.stderr()));
            }
        }
    }

    /**
     * Always produces exactly three characters, with '-' for each absent permission. For example,
     * {READ_DATA, EXECUTE} gives "r-x", and a null or empty set gives "---". Any other permission
     * throws, naming it in lower case, for example "append_data".
     */
    private static String toLinuxPermissions(Set<AclEntryPermission> permissions) throws IOException {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // is handled separately.
        Set<AclEntryPermission> normalized = permissions == null || permissions.isEmpty()
                ? EnumSet.noneOf(AclEntryPermission.class)
                : EnumSet.copyOf(permissions);
        for (AclEntryPermission permission : normalized) {
            if (!PERMISSION_TO_CHAR.containsKey(permission)) {
                throw new IOException(I18n.tr(
                        "error.acl_linux_permission_unsupported",
                        permission.name().toLowerCase(Locale.ROOT)));
            }
        }
        StringBuilder builder = new StringBuilder(3);
        builder.append(normalized.contains(AclEntryPermission.READ_DATA) ? 'r' : '-');
        builder.append(normalized.contains(AclEntryPermission.WRITE_DATA) ? 'w' : '-');
        builder.append(normalized.contains(AclEntryPermission.EXECUTE) ? 'x' : '-');
        return builder.toString();
    }

    /**
     * Looks in each PATH directory for a regular, executable file with the given name. A missing
     * or blank PATH counts as not found.
     */
    private static boolean executableExists(String command) {
        String path = System.getenv("PATH");
        if (path == null || path.isBlank()) {
            return false;
        }
        for (String entry : path.split(File.pathSeparator)) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            Path candidate = Path.of(entry, command);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The command is started directly with no shell, so a path containing spaces stays one
     * argument. All of stdout is read, then all of stderr, then the method waits for the exit code
     * and decodes both streams as UTF-8.
     */
    private static CommandResult run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).start();
        byte[] stdout;
        byte[] stderr;
        try (InputStream stdoutStream = process.getInputStream();
                InputStream stderrStream = process.getErrorStream()) {
            stdout = stdoutStream.readAllBytes();
            stderr = stderrStream.readAllBytes();
        }
        try {
            int exitCode = process.waitFor();
            return new CommandResult(
                    exitCode,
                    new String(stdout, StandardCharsets.UTF_8),
                    new String(stderr, StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before converting the interruption into an IOException,
            // so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IOException(I18n.tr("error.acl_command_interrupted"), ex);
        }
    }

    private record CommandResult(int exitCode, String stdout, String stderr) {
    }
}
