/*
 * Rules that decide which file in each duplicate group is kept from removal.
 */
package com.vd.tyrix.operations;

public enum DuplicateSelectionRule {
    KEEP_FIRST,
    KEEP_NEWEST,
    KEEP_OLDEST,
    KEEP_SHORTEST_PATH
}
