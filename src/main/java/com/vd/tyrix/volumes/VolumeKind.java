/*
 * Volume categories, listed by the catalog with SYSTEM first and NETWORK last.
 */
package com.vd.tyrix.volumes;

public enum VolumeKind {
    SYSTEM,
    INTERNAL,
    REMOVABLE,
    NETWORK
}
