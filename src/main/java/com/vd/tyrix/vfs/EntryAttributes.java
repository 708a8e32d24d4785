/*
 * Immutable record of the attributes kept for one entry: toggles, modification time, and optional
 * owner, group, POSIX permission and ACL parts. The two-argument constructor leaves the optional
 * parts null. The compact constructors turn null lists and strings into empty ones and copy
 * collections, so later changes to a caller's lists do not reach the record. Only the modification
 * time, the toggle id and label key, and the ACL entry type are required, and each fails with
 * NullPointerException when null.
 */
package com.vd.tyrix.vfs;

import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record EntryAttributes(
        List<Toggle> toggles,
        Instant modifiedAt,
        Principal owner,
        Principal group,
        PosixPermissions posixPermissions,
        AclDetails aclDetails) {

    public EntryAttributes(List<Toggle> toggles, Instant modifiedAt) {
        this(toggles, modifiedAt, null, null, null, null);
    }

    /**
     * List.copyOf also throws NullPointerException when the toggle list holds a null element.
     */
    public EntryAttributes {
        toggles = toggles == null ? List.of() : List.copyOf(toggles);
        Objects.requireNonNull(modifiedAt, "modifiedAt");
    }

    /**
     * Copies every other part unchanged; a null time fails in the compact constructor.
     */
    public EntryAttributes withModifiedAt(Instant nextModifiedAt) {
        return new EntryAttributes(
                toggles,
                nextModifiedAt,
                owner,
                group,
                posixPermissions,
                aclDetails);
    }

    public record Toggle(String id, String labelKey, boolean selected) {
        public Toggle {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(labelKey, "labelKey");
        }
    }

    public record Principal(String value, boolean editable) {
        public Principal {
            value = value == null ? "" : value;
        }
    }

    /**
     * The octal and symbolic forms are stored as given and are not checked against each other.
     */
    public record PosixPermissions(String octal, String symbolic, boolean editable) {
        public PosixPermissions {
            octal = octal == null ? "" : octal;
            symbolic = symbolic == null ? "" : symbolic;
        }
    }

    public record AclDetails(
            List<AclEntryData> entries,
            boolean editable,
            List<PrincipalCandidate> principalCandidates) {

        public AclDetails(List<AclEntryData> entries, boolean editable) {
            this(entries, editable, List.of());
        }

        /**
         * A missing candidate list is stored as empty, the same value the two-argument constructor
         * passes.
         */
        public AclDetails {
            entries = entries == null ? List.of() : List.copyOf(entries);
            principalCandidates = principalCandidates == null ? List.of() : List.copyOf(principalCandidates);
        }
    }

    public record PrincipalCandidate(String value, boolean group) {
        public PrincipalCandidate {
            value = value == null ? "" : value;
        }
    }

    public record AclEntryData(
            String principal,
            boolean group,
            AclEntryType type,
            Set<AclEntryPermission> permissions,
            Set<AclEntryFlag> flags,
            List<String> extraPermissions,
            List<String> extraFlags) {

        public AclEntryData(
                String principal,
                boolean group,
                AclEntryType type,
                Set<AclEntryPermission> permissions,
                Set<AclEntryFlag> flags) {
            this(principal, group, type, permissions, flags, List.of(), List.of());
        }

        /**
         * EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
         * itself an EnumSet, so empty or null sets take the noneOf branch. Non-empty sets are
         * copied into new EnumSets.
         */
        public AclEntryData {
            principal = principal == null ? "" : principal;
            Objects.requireNonNull(type, "type");
            permissions = permissions == null || permissions.isEmpty()
                    ? EnumSet.noneOf(AclEntryPermission.class)
                    : EnumSet.copyOf(permissions);
            flags = flags == null || flags.isEmpty()
                    ? EnumSet.noneOf(AclEntryFlag.class)
                    : EnumSet.copyOf(flags);
            extraPermissions = extraPermissions == null ? List.of() : List.copyOf(extraPermissions);
            extraFlags = extraFlags == null ? List.of() : List.copyOf(extraFlags);
        }
    }
}
