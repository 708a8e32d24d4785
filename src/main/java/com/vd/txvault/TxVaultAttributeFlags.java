package com.vd.txvault;

/**
 * Portable TxVault attribute flags.
 *
 * <p>They do not preserve Unix modes or operating-system security ACLs. They only describe a few
 * portable facts about an encrypted entry.</p>
 */
public final class TxVaultAttributeFlags {
    /** Entry is read-only. */
    public static final int READONLY = 0b001;

    /** Entry should be hidden in user-facing views when the implementation supports it. */
    public static final int HIDDEN = 0b010;

    /** Entry should be marked executable. */
    public static final int EXECUTABLE = 0b100;

    /** Bitmask containing every supported portable TxVault flag. */
    public static final int PORTABLE_MASK = READONLY | HIDDEN | EXECUTABLE;

    private TxVaultAttributeFlags() {
        // Utility class.
    }

    /**
     * Removes unsupported flags from a loose integer value.
     *
     * @param value raw flags value
     * @return supported flags only
     */
    public static int normalize(int value) {
        // Keeps only the three portable flag bits, so 0b1011 normalizes to 0b011.
        return value & PORTABLE_MASK;
    }

    /**
     * Reports whether a single supported flag is set.
     *
     * @param flags loose flags value
     * @param flag one supported flag
     * @return {@code true} when the flag is set
     */
    public static boolean has(int flags, int flag) {
        // Checks the normalized flags, so a bit outside PORTABLE_MASK always reports false.
        return (normalize(flags) & flag) != 0;
    }

    /**
     * Returns flags with one supported flag enabled or disabled.
     *
     * @param flags existing flags
     * @param flag one supported flag
     * @param enabled whether to enable the flag
     * @return updated flags
     */
    public static int with(int flags, int flag, boolean enabled) {
        int normalized = normalize(flags);
        // Other supported bits keep their values. Unsupported bits already in flags are dropped.
        return enabled ? normalized | flag : normalized & ~flag;
    }
}
