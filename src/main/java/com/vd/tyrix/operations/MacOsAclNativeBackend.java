/*
 * Reads and writes macOS extended ACLs through libc acl functions loaded with JNA, converting
 * between the acl text format and EntryAttributes entries. readAclDetails fetches the ACL of the
 * path itself, renders it to text and parses it. applyAclDetails builds text from entries,
 * resolving each principal to a UUID and a numeric id, parses that text into a native ACL and sets
 * it on the path. Native ACL and text pointers are released with acl_free in finally blocks.
 * Unrecognized permission and flag tokens are kept as extra strings, so they survive a read
 * followed by a write.
 */
package com.vd.tyrix.operations;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.SystemB;
import com.sun.jna.ptr.LongByReference;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.vfs.EntryAttributes;

import java.io.IOException;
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
import java.util.Set;

/**
 * Native macOS ACL backend backed by POSIX.1e acl APIs.
 */
final class MacOsAclNativeBackend {
    /**
     * Passed to both acl_get_link_np and acl_set_link_np, so reads and writes address the same
     * ACL.
     */
    private static final int ACL_TYPE_EXTENDED = 0x00000100;
    /**
     * Together with ERRNO_ATTRIBUTE_NOT_FOUND, these are the errno values that readAclDetails
     * treats as "no ACL" rather than as a failure.
     */
    private static final int ERRNO_NO_SUCH_FILE = 2;
    private static final int ERRNO_ATTRIBUTE_NOT_FOUND = 93;

    /**
     * Non-null only on macOS. isAvailable and PrincipalIdentity.resolve both check it before any
     * native call is made.
     */
    private static final NativeBridge LIB = PlatformSupport.isMacOs()
            ? Native.load("c", NativeBridge.class)
            : null;

    /**
     * Returns null when the backend is unavailable or the path is null. Returns empty, editable
     * details when the path exists but has no ACL. The link variant of the call matches the
     * NOFOLLOW_LINKS existence check below.
     */
    EntryAttributes.AclDetails readAclDetails(Path path) throws IOException {
        if (!isAvailable() || path == null) {
            return null;
        }
        Pointer acl = LIB.acl_get_link_np(path.toString(), ACL_TYPE_EXTENDED);
        if (isNull(acl)) {
            int errno = Native.getLastError();
            // A null result counts as an empty ACL only if the path exists and errno is 0 or one
            // of the two listed values. A missing path, or any other errno, throws with that errno
            // in the message.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                    || (errno != 0 && errno != ERRNO_NO_SUCH_FILE && errno != ERRNO_ATTRIBUTE_NOT_FOUND)) {
                throw new IOException(I18n.tr("error.acl_read_failed_errno", errno));
            }
            return new EntryAttributes.AclDetails(List.of(), true);
        }
        try {
            LongByReference length = new LongByReference();
            Pointer textPointer = LIB.acl_to_text(acl, length);
            if (isNull(textPointer)) {
                // A null text pointer from a non-null ACL is reported as an empty ACL rather than
                // an error.
                return new EntryAttributes.AclDetails(List.of(), true);
            }
            try {
                String text = textPointer.getString(0);
                return new EntryAttributes.AclDetails(parseAclText(text), true);
            } finally {
                // The text buffer is freed in the inner finally, so it is released before the
                // outer finally frees the ACL.
                LIB.acl_free(textPointer);
            }
        } finally {
            LIB.acl_free(acl);
        }
    }

    /**
     * Replaces the ACL with exactly the given entries. Building the text resolves every principal
     * first, so an unknown user or group throws before any native ACL is created. A nonzero result
     * from acl_set_link_np throws without an errno detail.
     */
    void applyAclDetails(Path path, EntryAttributes.AclDetails aclDetails) throws IOException {
        if (!isAvailable() || path == null || aclDetails == null || !aclDetails.editable()) {
            return;
        }
        String aclText = toAclText(aclDetails.entries());
        Pointer acl = LIB.acl_from_text(aclText);
        if (isNull(acl)) {
            throw new IOException(I18n.tr("error.acl_text_convert_failed"));
        }
        try {
            if (LIB.acl_set_link_np(path.toString(), ACL_TYPE_EXTENDED, acl) != 0) {
                throw new IOException(I18n.tr("error.acl_apply_failed_without_detail"));
            }
        } finally {
            LIB.acl_free(acl);
        }
    }

    boolean isAvailable() {
        return LIB != null;
    }

    /**
     * Each entry line has six colon-separated fields: kind, UUID, name, numeric id, type with
     * flags, and permissions. For example, "group:U:staff:20:allow,file_inherit:read,search" gives
     * group staff, ALLOW, FILE_INHERIT, READ_DATA and EXECUTE. Only the name is kept; the UUID and
     * id are recomputed when writing.
     */
    static List<EntryAttributes.AclEntryData> parseAclText(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        List<EntryAttributes.AclEntryData> entries = new ArrayList<>();
        for (String rawLine : text.split("\\R")) {
            String line = rawLine == null ? "" : rawLine.trim();
            // Lines starting with "!#" are header lines, such as the "!#acl 1" line that toAclText
            // writes.
            if (line.isBlank() || line.startsWith("!#")) {
                continue;
            }
            // With a limit of 6, any further colons stay in the permission field. A line with
            // fewer than six fields is skipped.
            String[] parts = line.split(":", 6);
            if (parts.length < 6) {
                continue;
            }
            // Any kind other than "group", in any case, is treated as a user entry.
            boolean group = "group".equalsIgnoreCase(parts[0]);
            String principal = parts[2];
            List<String> typeAndFlags = splitTokens(parts[4]);
            // A missing or unrecognized type token becomes ALLOW.
            AclEntryType type = parseType(typeAndFlags.isEmpty() ? "" : typeAndFlags.get(0));
            Set<AclEntryFlag> flags = EnumSet.noneOf(AclEntryFlag.class);
            List<String> extraFlags = new ArrayList<>();
            // The first token is the type and the rest are flags. Unknown flags are kept verbatim
            // in extraFlags so they can be written back.
            for (int i = 1; i < typeAndFlags.size(); i++) {
                AclEntryFlag flag = parseFlag(typeAndFlags.get(i));
                if (flag != null) {
                    flags.add(flag);
                } else {
                    extraFlags.add(typeAndFlags.get(i));
                }
            }
            Set<AclEntryPermission> permissions = EnumSet.noneOf(AclEntryPermission.class);
            List<String> extraPermissions = new ArrayList<>();
            // "read" and "list" both map to READ_DATA, and "execute" and "search" both map to
            // EXECUTE. Writing back always emits "read" and "execute".
            for (String token : splitTokens(parts[5])) {
                AclEntryPermission permission = parsePermission(token);
                if (permission != null) {
                    permissions.add(permission);
                } else {
                    extraPermissions.add(token);
                }
            }
            entries.add(new EntryAttributes.AclEntryData(
                    principal,
                    group,
                    type,
                    permissions,
                    flags,
                    extraPermissions,
                    extraFlags));
        }
        return entries;
    }

    /**
     * Starts with the "!#acl 1" header and writes one line per entry, as
     * kind:uuid:name:id:type[,flags]:permissions. For example, user alice with ALLOW, FILE_INHERIT
     * and {READ_DATA, WRITE_DATA} becomes "user:<uuid>:alice:<uid>:allow,file_inherit:read,write".
     * A null or empty list yields only the header.
     */
    static String toAclText(List<EntryAttributes.AclEntryData> entries) throws IOException {
        StringBuilder builder = new StringBuilder("!#acl 1\n");
        if (entries == null) {
            return builder.toString();
        }
        for (EntryAttributes.AclEntryData entry : entries) {
            if (entry == null || entry.principal().isBlank()) {
                continue;
            }
            // Throws for an unknown name or a failed UUID lookup, which aborts the whole
            // conversion before any native call.
            PrincipalIdentity identity = PrincipalIdentity.resolve(entry.principal(), entry.group());
            builder.append(entry.group() ? "group:" : "user:")
                    .append(identity.uuid())
                    .append(':')
                    .append(entry.principal())
                    .append(':')
                    .append(identity.numericId())
                    .append(':')
                    .append(typeToken(entry.type()));
            // Extra tokens are written before the typed ones, both for flags and for permissions.
            for (String flag : entry.extraFlags()) {
                if (flag != null && !flag.isBlank()) {
                    builder.append(',').append(flag);
                }
            }
            for (String flag : typedFlagTokens(entry.flags())) {
                builder.append(',').append(flag);
            }
            builder.append(':');
            List<String> permissionTokens = new ArrayList<>(entry.extraPermissions());
            permissionTokens.addAll(typedPermissionTokens(entry.permissions()));
            builder.append(String.join(",", permissionTokens));
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * Splits on commas, trims each token and drops empty ones, so "read, ,write" gives [read,
     * write].
     */
    private static List<String> splitTokens(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<String> tokens = new ArrayList<>();
        for (String token : value.split(",")) {
            String normalized = token == null ? "" : token.trim();
            if (!normalized.isBlank()) {
                tokens.add(normalized);
            }
        }
        return tokens;
    }

    private static AclEntryType parseType(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "allow" -> AclEntryType.ALLOW;
            case "deny" -> AclEntryType.DENY;
            case "audit" -> AclEntryType.AUDIT;
            case "alarm" -> AclEntryType.ALARM;
            default -> AclEntryType.ALLOW;
        };
    }

    private static String typeToken(AclEntryType type) throws IOException {
        // A null type is written as "allow", matching how parseType defaults unknown types.
        return switch (type == null ? AclEntryType.ALLOW : type) {
            case ALLOW -> "allow";
            case DENY -> "deny";
            case AUDIT -> "audit";
            case ALARM -> "alarm";
        };
    }

    /**
     * Returns null for tokens it does not know, so parseAclText can keep them as extra flags.
     * limit_inherit pairs with NO_PROPAGATE_INHERIT and only_inherit pairs with INHERIT_ONLY.
     */
    private static AclEntryFlag parseFlag(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "file_inherit" -> AclEntryFlag.FILE_INHERIT;
            case "directory_inherit" -> AclEntryFlag.DIRECTORY_INHERIT;
            case "limit_inherit" -> AclEntryFlag.NO_PROPAGATE_INHERIT;
            case "only_inherit" -> AclEntryFlag.INHERIT_ONLY;
            default -> null;
        };
    }

    /**
     * Emits tokens in a fixed order, independent of the set's iteration order.
     */
    private static List<String> typedFlagTokens(Set<AclEntryFlag> flags) {
        if (flags == null || flags.isEmpty()) {
            return List.of();
        }
        List<String> tokens = new ArrayList<>();
        if (flags.contains(AclEntryFlag.FILE_INHERIT)) {
            tokens.add("file_inherit");
        }
        if (flags.contains(AclEntryFlag.DIRECTORY_INHERIT)) {
            tokens.add("directory_inherit");
        }
        if (flags.contains(AclEntryFlag.NO_PROPAGATE_INHERIT)) {
            tokens.add("limit_inherit");
        }
        if (flags.contains(AclEntryFlag.INHERIT_ONLY)) {
            tokens.add("only_inherit");
        }
        return tokens;
    }

    /**
     * Returns null for unknown tokens, so parseAclText keeps them as extra permissions.
     */
    private static AclEntryPermission parsePermission(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "read", "list" -> AclEntryPermission.READ_DATA;
            case "write" -> AclEntryPermission.WRITE_DATA;
            case "append" -> AclEntryPermission.APPEND_DATA;
            case "readextattr" -> AclEntryPermission.READ_NAMED_ATTRS;
            case "writeextattr" -> AclEntryPermission.WRITE_NAMED_ATTRS;
            case "execute", "search" -> AclEntryPermission.EXECUTE;
            case "delete_child" -> AclEntryPermission.DELETE_CHILD;
            case "readattr" -> AclEntryPermission.READ_ATTRIBUTES;
            case "writeattr" -> AclEntryPermission.WRITE_ATTRIBUTES;
            case "delete" -> AclEntryPermission.DELETE;
            case "readsecurity" -> AclEntryPermission.READ_ACL;
            case "writesecurity" -> AclEntryPermission.WRITE_ACL;
            case "chown" -> AclEntryPermission.WRITE_OWNER;
            default -> null;
        };
    }

    /**
     * Emits one token per permission in a fixed order, always using the primary name of any alias
     * pair.
     */
    private static List<String> typedPermissionTokens(Set<AclEntryPermission> permissions) {
        if (permissions == null || permissions.isEmpty()) {
            return List.of();
        }
        List<String> tokens = new ArrayList<>();
        if (permissions.contains(AclEntryPermission.READ_DATA)) {
            tokens.add("read");
        }
        if (permissions.contains(AclEntryPermission.WRITE_DATA)) {
            tokens.add("write");
        }
        if (permissions.contains(AclEntryPermission.APPEND_DATA)) {
            tokens.add("append");
        }
        if (permissions.contains(AclEntryPermission.READ_NAMED_ATTRS)) {
            tokens.add("readextattr");
        }
        if (permissions.contains(AclEntryPermission.WRITE_NAMED_ATTRS)) {
            tokens.add("writeextattr");
        }
        if (permissions.contains(AclEntryPermission.EXECUTE)) {
            tokens.add("execute");
        }
        if (permissions.contains(AclEntryPermission.DELETE_CHILD)) {
            tokens.add("delete_child");
        }
        if (permissions.contains(AclEntryPermission.READ_ATTRIBUTES)) {
            tokens.add("readattr");
        }
        if (permissions.contains(AclEntryPermission.WRITE_ATTRIBUTES)) {
            tokens.add("writeattr");
        }
        if (permissions.contains(AclEntryPermission.DELETE)) {
            tokens.add("delete");
        }
        if (permissions.contains(AclEntryPermission.READ_ACL)) {
            tokens.add("readsecurity");
        }
        if (permissions.contains(AclEntryPermission.WRITE_ACL)) {
            tokens.add("writesecurity");
        }
        if (permissions.contains(AclEntryPermission.WRITE_OWNER)) {
            tokens.add("chown");
        }
        return tokens;
    }

    /**
     * Treats both a Java null and a pointer whose address is zero as a null native result.
     */
    private static boolean isNull(Pointer pointer) {
        return pointer == null || Pointer.nativeValue(pointer) == 0L;
    }

    private record PrincipalIdentity(String uuid, int numericId) {
        /**
         * Looks up the name with getgrnam or getpwnam, then converts the numeric id into a 16-byte
         * UUID with mbr_gid_to_uuid or mbr_uid_to_uuid. Throws if the bridge is absent, the name
         * is unknown or the conversion returns nonzero.
         */
        private static PrincipalIdentity resolve(String name, boolean group) throws IOException {
            if (LIB == null) {
                throw new IOException(I18n.tr("error.acl_native_bridge_unavailable"));
            }
            byte[] uuid = new byte[16];
            if (group) {
                SystemB.Group info = LIB.getgrnam(name);
                if (info == null) {
                    throw new IOException(I18n.tr("error.acl_unknown_group", name));
                }
                int rc = LIB.mbr_gid_to_uuid(info.gr_gid, uuid);
                if (rc != 0) {
                    throw new IOException(I18n.tr("error.acl_group_uuid_resolve_failed", name));
                }
                return new PrincipalIdentity(formatUuid(uuid), info.gr_gid);
            }

            SystemB.Passwd info = LIB.getpwnam(name);
            if (info == null) {
                throw new IOException(I18n.tr("error.acl_unknown_user", name));
            }
            int rc = LIB.mbr_uid_to_uuid(info.pw_uid, uuid);
            if (rc != 0) {
                throw new IOException(I18n.tr("error.acl_user_uuid_resolve_failed", name));
            }
            return new PrincipalIdentity(formatUuid(uuid), info.pw_uid);
        }

        /**
         * Formats the bytes in the upper-case 8-4-4-4-12 hex layout. Masking with 0xFF stops sign
         * extension, so byte -1 prints as "FF" rather than "FFFFFFFF". Input that is not exactly
         * 16 bytes yields an empty string.
         */
        private static String formatUuid(byte[] bytes) {
            if (bytes == null || bytes.length != 16) {
                return "";
            }
            return String.format(
                    Locale.ROOT,
                    "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                    bytes[0] & 0xFF,
                    bytes[1] & 0xFF,
                    bytes[2] & 0xFF,
                    bytes[3] & 0xFF,
                    bytes[4] & 0xFF,
                    bytes[5] & 0xFF,
                    bytes[6] & 0xFF,
                    bytes[7] & 0xFF,
                    bytes[8] & 0xFF,
                    bytes[9] & 0xFF,
                    bytes[10] & 0xFF,
                    bytes[11] & 0xFF,
                    bytes[12] & 0xFF,
                    bytes[13] & 0xFF,
                    bytes[14] & 0xFF,
                    bytes[15] & 0xFF);
        }
    }

    /**
     * JNA binds each method to the libc symbol with the same name, so names and parameter types
     * must match the C declarations.
     */
    private interface NativeBridge extends Library {
        Pointer acl_get_link_np(String path, int type);

        Pointer acl_to_text(Pointer acl, LongByReference length);

        Pointer acl_from_text(String buffer);

        int acl_set_link_np(String path, int type, Pointer acl);

        int acl_free(Pointer acl);

        SystemB.Passwd getpwnam(String name);

        SystemB.Group getgrnam(String name);

        int mbr_uid_to_uuid(int uid, byte[] uuid);

        int mbr_gid_to_uuid(int gid, byte[] uuid);
    }
}
