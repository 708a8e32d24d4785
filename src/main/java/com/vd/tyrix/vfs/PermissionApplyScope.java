/*
 * Reach of a permission change: entry only, direct child files, or all descendants.
 */
package com.vd.tyrix.vfs;

public enum PermissionApplyScope {
    THIS_ENTRY,
    DIRECT_CHILD_FILES,
    ALL_DESCENDANTS
}
